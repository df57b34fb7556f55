/*
 * Runs one continuation step for a ContinuationListener. If the input task was canceled, the
 * result task is marked canceled; otherwise the continuation's then output, or the exception it
 * throws, is written to the result task.
 */
package app.tasks;

final class CallTaskRunnable implements Runnable {
    final ContinuationListener owner;
    final Task task;

    CallTaskRunnable(ContinuationListener owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    public final void run() {
        if (this.task.isCanceled()) {
            ContinuationListener.getResultTask(this.owner).trySetCanceled();
        } else {
            Object result;
            try {
                result = ContinuationListener.getContinuation(this.owner).then(this.task);
            } catch (TaskExecutionException e) {
                // TaskExecutionException is unwrapped so the result task holds the underlying
                // Exception; a cause that is null or an Error leaves the wrapper itself.
                if (e.getCause() instanceof Exception) {
                    ContinuationListener.getResultTask(this.owner).setException((Exception)e.getCause());
                } else {
                    ContinuationListener.getResultTask(this.owner).setException(e);
                }

                // Returning here keeps setResult from also running after an exception was set.
                return;
            } catch (Exception e) {
                ContinuationListener.getResultTask(this.owner).setException(e);
                return;
            }

            ContinuationListener.getResultTask(this.owner).setResult(result);
        }
    }
}
