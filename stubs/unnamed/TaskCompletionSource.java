package unnamed;

/**
 * Stand-in for the task library's TaskCompletionSource: getTask() is its task, setException(e)
 * fails it and setResult(r) completes it. Only the first outcome counts.
 */
public class TaskCompletionSource<T> implements TaskCompletion<T> {
    private final Task<T> task = new Task<>();

    public Task<T> getTask() {
        return task;
    }

    @Override
    public void setResult(T result) {
        task.future.complete(result);
    }

    @Override
    public void setException(Exception exception) {
        task.future.completeExceptionally(exception);
    }
}
