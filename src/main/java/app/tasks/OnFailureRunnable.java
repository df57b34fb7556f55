package app.tasks;

import app.util.Preconditions;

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
                // checkNotNull requires the task to hold an exception. FailureListener posts this
                // only for tasks neither successful nor canceled.
                FailureListener.getListener(this.owner).onFailure(Preconditions.checkNotNull(this.task.getException()));
            }

        }
    }
}
