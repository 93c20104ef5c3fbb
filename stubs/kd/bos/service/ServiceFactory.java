// Stand-in for the host platform's API (not part of the product): platform services by interface; the code rule gives numbers from the store's sequence.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.host.DataStore;

public class ServiceFactory {
    public static Object getService(Class<?> type) {
        if (type == ICodeRuleService.class) {
            return (ICodeRuleService) (entity, bill, orgId) -> String.format("CR%06d", DataStore.get().nextCodeNumber());
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
