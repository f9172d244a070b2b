package com.facebook.biddingkit.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The library's executors. The general one grows as needed, so a task that waits on another never
 * starves it; the scheduled one runs the bid requests of the auctions.
 */
public class MultiAsyncTaskExecutor {
    /**
     * At most 8 scheduled tasks run at once; any more wait in the queue.
     */
    private static final int SCHEDULED_POOL_SIZE = 8;

    /**
     * Threads are created on demand and reused; a thread idle for 60 s ends.
     */
    public static final Executor GENERAL_EXECUTOR = Executors.newCachedThreadPool();
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR =
            Executors.newScheduledThreadPool(SCHEDULED_POOL_SIZE);
}
