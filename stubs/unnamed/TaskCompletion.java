package unnamed;

/**
 * Stand-in for the task library's completion callback: finishes a task with a result or a
 * failure.
 */
public interface TaskCompletion<T> {
    void setResult(T result);

    void setException(Exception exception);
}
