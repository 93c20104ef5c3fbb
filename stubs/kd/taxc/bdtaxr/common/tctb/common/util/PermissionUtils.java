// Stand-in for the tax common library (not part of the product): permitted and default orgs (every org is permitted in the stand-in).
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class PermissionUtils {
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return getAllPermOrgs(view.getFormShowParameter().getAppId(), view.getEntityId(), "");
    }

    public static HasPermOrgResult getAllPermOrgs(String appId, String entity, String permItem) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "10", appId, entity, permItem);
    }

    /**
     * The default org of a view type for the current org: for "10" (accounting) the org itself when
     * it is an accounting org; for "40" (tax) the org itself when it is a usable tax main, else the
     * first tax org it relates to. 0 when there is none.
     */
    public static long getDefaultOrgId(IFormView view, String orgViewType, Long orgId) {
        if ("10".equals(orgViewType)) {
            QFilter accounting = new QFilter("id", "=", orgId).and("fisaccounting", "=", true);
            return QueryServiceHelper.exists("bos_org", accounting.toArray()) ? orgId : 0L;
        }
        if (TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()) {
            return orgId;
        }
        List<Long> related = OrgRelationDataServiceHelper.getTaxcOrgIdByAccountingOrgId(orgId).getData();
        return related.isEmpty() ? 0L : related.get(0);
    }
}
