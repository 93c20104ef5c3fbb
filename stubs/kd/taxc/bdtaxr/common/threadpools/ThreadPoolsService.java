// Stand-in for the tax common library (not part of the product): the pool service; tasks run on the host's pool.
package kd.taxc.bdtaxr.common.threadpools;

import kd.bos.host.Tasks;

public class ThreadPoolsService {
    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    public boolean submit(Runnable task) {
        Tasks.submit(task);
        return true;
    }
}
