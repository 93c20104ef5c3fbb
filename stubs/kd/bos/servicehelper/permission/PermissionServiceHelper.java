// Stand-in for the host platform's API (not part of the product): the permission service, a plain stand-in in which every org is permitted.
package kd.bos.servicehelper.permission;

import kd.bos.host.DataStore;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entity, String permItem) {
        return new HasPermOrgResult(true, DataStore.get().ids("bos_org"));
    }
}
