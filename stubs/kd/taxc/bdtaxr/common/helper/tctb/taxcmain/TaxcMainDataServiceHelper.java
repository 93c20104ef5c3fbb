// Stand-in for the tax common library (not part of the product): tax mains, from stored tctb_tax_main records.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {
    /** Whether the org has an audited (status C), enabled tax main. */
    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        QFilter filter = new QFilter("org", "=", orgId).and("status", "=", "C").and("enable", "=", "1");
        return TaxResult.success(QueryServiceHelper.exists("tctb_tax_main", filter.toArray()));
    }
}
