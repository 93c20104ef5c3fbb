// Stand-in for the tax common library (not part of the product): org checks. The licence check always refuses: it shows the refusal
// and answers true (the org is without licence).
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

public class OrgCheckUtil {
    public static Boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String categoryCode) {
        view.showErrorNotification(TaxcLicenseCheckDataServiceHelper.REFUSED);
        return Boolean.TRUE;
    }

    /** The org if it is among the permitted ones, else the first permitted one, else null. */
    public static Long setDefaultOrg(Object view, Long orgId, DynamicObjectCollection permittedOrgs) {
        for (DynamicObject org : permittedOrgs) {
            if (org.getLong("id") == orgId) {
                return orgId;
            }
        }
        return permittedOrgs.isEmpty() ? null : permittedOrgs.get(0).getLong("id");
    }
}
