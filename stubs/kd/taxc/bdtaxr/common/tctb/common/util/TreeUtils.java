// Stand-in for the tax common library (not part of the product): org lists.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {
    /** The permitted orgs (all of them with all-org permission), by number. */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult permittedOrgs, boolean enabledOnly) {
        QFilter filter = permittedOrgs.hasAllOrgPerm() ? null : new QFilter("id", "in", permittedOrgs.getHasPermOrgs());
        return QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{filter}, "number");
    }
}
