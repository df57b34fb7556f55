/*
 * Producer side of a Task: it owns one TaskImpl, hands it out through getTask, and completes it
 * through the set and trySet methods, each of which delegates to that same object.
 */
package app.tasks;

public class TaskCompletionSource<TResult> {
    private final TaskImpl<TResult> task = new TaskImpl();

    public Task<TResult> getTask() {
        return this.task;
    }

    public void setException(Exception exception) {
        TaskImpl<TResult> task = this.task;
        task.setException(exception);
    }

    public void setResult(TResult result) {
        TaskImpl<TResult> task = this.task;
        task.setResult(result);
    }

    /**
     * The try variants return TaskImpl's boolean, while setException and setResult return nothing.
     */
    public boolean trySetException(Exception exception) {
        TaskImpl<TResult> task = this.task;
        return task.trySetException(exception);
    }

    public boolean trySetResult(TResult result) {
        TaskImpl<TResult> task = this.task;
        return task.trySetResult(result);
    }
}
