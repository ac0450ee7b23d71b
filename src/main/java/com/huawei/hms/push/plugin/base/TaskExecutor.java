package com.huawei.hms.push.plugin.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务执行器: runs the library's requests in the background, one worker thread, in the order
 * given.
 */
public final class TaskExecutor {
    /**
     * The single worker means requests never overlap and always run in submission order.
     * Example.await depends on this.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
