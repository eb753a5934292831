package com.ralvalor.aircert.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs card work off the calling thread. Each instance has its own thread, so a task may give it a
 * Looper once.
 */
public class ChipExecutorService {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "chip");
        thread.setDaemon(true);
        return thread;
    });

    public void exe(Runnable runnable) {
        executor.execute(runnable);
    }
}
