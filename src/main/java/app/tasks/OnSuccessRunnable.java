package app.tasks;

import app.util.Preconditions;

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
                // checkNotNull requires the task to hold an exception. SuccessListener posts this
                // only for tasks neither successful nor canceled.
                SuccessListener.getListener(this.owner).onFailure(Preconditions.checkNotNull(this.task.getException()));
            }

        }
    }
}
