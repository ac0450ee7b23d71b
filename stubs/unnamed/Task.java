package unnamed;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the task library's Task: the outcome of background work, set once by its
 * TaskCompletionSource and awaited with Tasks.await.
 */
public class Task<T> {
    final CompletableFuture<T> future = new CompletableFuture<>();
}
