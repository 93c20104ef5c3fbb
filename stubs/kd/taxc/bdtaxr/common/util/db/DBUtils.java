// Stand-in for the tax common library (not part of the product): ids for new rows, from the store's one sequence.
package kd.taxc.bdtaxr.common.util.db;

import kd.bos.host.DataStore;

public class DBUtils {
    public static long getLongId(String table) {
        return DataStore.get().nextId();
    }
}
