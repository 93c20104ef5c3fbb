// Host stand-in (not part of the product): the thread pool behind the tax library's pool service;
// the host waits for its tasks before it reports.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class Tasks {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "host-pool");
        thread.setDaemon(true);
        return thread;
    });
    private static final List<Future<?>> PENDING = new ArrayList<>();

    public static synchronized void submit(Runnable task) {
        PENDING.add(POOL.submit(task));
    }

    /** Waits for every task submitted so far; a task's failure is thrown here. */
    public static void await() {
        while (true) {
            Future<?> next;
            synchronized (Tasks.class) {
                if (PENDING.isEmpty()) {
                    return;
                }
                next = PENDING.remove(0);
            }
            try {
                next.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException("pool task failed", e.getCause());
            }
        }
    }

}
