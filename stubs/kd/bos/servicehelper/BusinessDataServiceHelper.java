// Stand-in for the host platform's API (not part of the product): loads whole data entities from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return DataStore.get().load(entity, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return DataStore.get().load(type.getName(), new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
