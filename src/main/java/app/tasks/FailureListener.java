/*
 * Forwards a completed task's failure to an OnFailureListener on a chosen executor.
 * onTaskCompleted skips tasks that are successful or canceled, checks under the lock that a
 * listener exists, then posts an OnFailureRunnable, which checks again under the same lock before
 * calling onFailure.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class FailureListener<TResult> implements TaskCompletionListener<TResult> {
    private final Executor executor;
    @Nullable
    @GuardedBy("mLock")
    private OnFailureListener listener;
    private final Object lock = new Object();

    public FailureListener(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * These static accessors let OnFailureRunnable reach the private listener and lock.
     */
    static OnFailureListener getListener(FailureListener owner) {
        return owner.listener;
    }

    static Object getLock(FailureListener owner) {
        return owner.lock;
    }

    @Override
    public final void onTaskCompleted(Task<TResult> task) {
        if (!task.isSuccessful() && !task.isCanceled()) {
            synchronized(this.lock) {
                // With no listener nothing is posted; the runnable repeats this check under the
                // lock when it runs.
                if (this.listener == null) {
                    return;
                }
            }

            this.executor.execute(new OnFailureRunnable(this, task));
        }
    }
}
