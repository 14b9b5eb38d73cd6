package com.jp.shotdocs.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Convenient class that allows execute non-blocking tasks.
 */
public class Async {
	
    /**
     * Executes non-blocking tasks.
     * 
     * @param task
     *          Runnable to be executed.
     */
    public static void execute(Runnable task) {
        // Each call creates its own single-thread executor, so separate tasks never share a thread
        // or a queue.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(task);
        service.shutdown();
    }
}
