package com.nearme.game.sdk.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs request tasks, each at once on a thread of its own: they block while waiting for the service */
public final class GCExecutor {
    /**
     * A cached pool starts a thread for each concurrent task and reuses idle ones, so no request
     * waits behind a blocked one.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public void execute(Runnable task) {
        pool.execute(task);
    }
}
