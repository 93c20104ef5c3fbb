// Stand-in for the tax common library (not part of the product): combined tax main queries (every org is permitted in the stand-in).
package kd.taxc.bdtaxr.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcCombineDataServiceHelper {
    /** The orgs of audited, enabled tax mains that are taxpayers. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(long userId, String appId, String entity, String permItem) {
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", "1").and("istaxpayer", "=", true);
        return TaxResult.success(QueryServiceHelper.query("tctb_tax_main", "org", filter.toArray()).stream()
                .map(r -> r.getLong("org")).collect(Collectors.toList()));
    }
}
