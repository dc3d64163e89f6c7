// Stand-in for the host platform's thread pools: named pools of daemon threads in process. A task run once goes to
// a shared pool (the request context is the host's one, seen by every thread); the runner lets the tasks running
// come to rest before the client's polls and before it ends (awaitQuiet).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
    private static final AtomicInteger RUNNING = new AtomicInteger();
    private static final ExecutorService ONCE = java.util.concurrent.Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "once");
        thread.setDaemon(true);
        return thread;
    });

    /** Runs the task once in the background. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RUNNING.incrementAndGet();
        ONCE.execute(() -> {
            try {
                task.run();
            } finally {
                RUNNING.decrementAndGet();
            }
        });
    }

    /** Waits until no task run once is running, at most the time given; whether none is. */
    public static boolean awaitQuiet(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (RUNNING.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return RUNNING.get() == 0;
    }

    /** A pool of the core size whose threads end after a minute idle; tasks beyond it wait their turn. */
    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor pool = new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), task -> {
                Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /** Runs the task once on a thread of its own, named by the task, with the request context of the caller. */}
