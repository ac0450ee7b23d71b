package unnamed;

/**
 * Stand-in for the task library's TaskCompletionSource: b() is its task, c(e) fails it and d(r)
 * completes it. Only the first outcome counts.
 */
public class TaskCompletionSource<T> implements TaskCompletion<T> {
    private final Task<T> task = new Task<>();

    public Task<T> b() {
        return task;
    }

    public void c(Exception exception) {
        task.future.completeExceptionally(exception);
    }

    public void d(T result) {
        task.future.complete(result);
    }

    @Override
    public void setResult(T result) {
        d(result);
    }

    @Override
    public void setException(Exception exception) {
        c(exception);
    }
}
