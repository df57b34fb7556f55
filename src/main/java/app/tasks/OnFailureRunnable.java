package app.tasks;

final class OnFailureRunnable implements Runnable {
    final FailureListener owner;
    final Task task;

    OnFailureRunnable(FailureListener owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    public final void run() {
        synchronized(FailureListener.getLock(this.owner)) {
            if (FailureListener.getListener(this.owner) != null) {
                // Posted by FailureListener only for successful tasks, so the result is read from
                // a finished task.
                FailureListener.getListener(this.owner).onSuccess(this.task.getResult());
            }

        }
    }
}
