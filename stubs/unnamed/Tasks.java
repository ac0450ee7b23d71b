package unnamed;

import java.util.concurrent.ExecutionException;

/**
 * Stand-in for the task library's Tasks: await(task) waits for the task and returns its result, or
 * throws an ExecutionException whose cause is the failure.
 */
public final class Tasks {
    /**
     * This stub waits on any thread, unlike the task library's await, which throws when called on
     * the main thread.
     */
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        return task.future.get();
    }
}
