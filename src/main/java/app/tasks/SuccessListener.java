/*
 * Delivers a successful task's result to an OnSuccessListener through an executor. onTaskCompleted
 * skips unsuccessful tasks, checks under the lock that a listener exists, and posts an
 * OnSuccessRunnable, which checks again under the same lock before calling onSuccess.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class SuccessListener<TResult> implements TaskCompletionListener<TResult> {
    private final Executor executor;
    @Nullable
    @GuardedBy("mLock")
    private OnSuccessListener<? super TResult> listener;
    private final Object lock = new Object();

    public SuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * These static accessors let OnSuccessRunnable reach the private listener and lock.
     */
    static OnSuccessListener getListener(SuccessListener owner) {
        return owner.listener;
    }

    static Object getLock(SuccessListener owner) {
        return owner.lock;
    }

    @Override
    public final void onTaskCompleted(Task<TResult> task) {
        // Tasks that are not successful are skipped here; FailureListener handles failures.
        if (task.isSuccessful()) {
            synchronized(this.lock) {
                if (this.listener == null) {
                    return;
                }
            }

            this.executor.execute(new OnSuccessRunnable(this, task));
        }
    }
}
