/*
 * A Runnable that hands one finished Task to whatever listener its CompleteListener holds at the
 * moment it runs, reading both the lock and the listener through static accessors on
 * CompleteListener rather than through fields of its own.
 */
package app.tasks;

final class OnCompleteRunnable implements Runnable {
    final CompleteListener owner;
    final Task task;

    OnCompleteRunnable(CompleteListener owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    public final void run() {
        // The listener is checked and called under the owner's lock, so one cleared before this
        // runs is skipped.
        synchronized(CompleteListener.getLock(this.owner)) {
            if (CompleteListener.getListener(this.owner) != null) {
                CompleteListener.getListener(this.owner).onComplete(this.task);
            }

        }
    }
}
