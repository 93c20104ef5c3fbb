// Stand-in for the tax common library (not part of the product): a pool task that saves data entities.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PartitionSaveTask implements Runnable {
    private final List<DynamicObject> dataEntities;

    public PartitionSaveTask(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }

    @Override
    public void run() {
        SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
    }
}
