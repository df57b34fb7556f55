package app.tasks;

final class OnSuccessRunnable implements Runnable {
    final SuccessListener owner;
    final Task task;

    OnSuccessRunnable(SuccessListener owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    public final void run() {
        synchronized(SuccessListener.getLock(this.owner)) {
            if (SuccessListener.getListener(this.owner) != null) {
                // Posted by SuccessListener only for successful tasks, so the result is read from
                // a finished task.
                SuccessListener.getListener(this.owner).onSuccess(this.task.getResult());
            }

        }
    }
}
