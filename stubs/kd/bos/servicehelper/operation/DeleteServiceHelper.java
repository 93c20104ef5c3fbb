// Stand-in for the host platform's API (not part of the product): deletes stored rows that pass a filter.
package kd.bos.servicehelper.operation;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static void delete(String entity, QFilter[] filters) {
        DataStore.get().delete(entity, filters);
    }
}
