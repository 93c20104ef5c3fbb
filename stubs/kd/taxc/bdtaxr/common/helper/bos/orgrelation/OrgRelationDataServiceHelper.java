// Stand-in for the tax common library (not part of the product): relations between accounting and tax orgs, from stored
// bos_org_orgrelation records of the relation type orgunit2tax (from an accounting org to a tax org).
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class OrgRelationDataServiceHelper {
    public static TaxResult<List<Long>> getTaxcOrgIdByAccountingOrgId(long accountingOrgId) {
        return getTaxcOrgIdByAccountingOrgIds(Collections.singletonList(accountingOrgId));
    }

    public static TaxResult<List<Long>> getTaxcOrgIdByAccountingOrgIds(List<Long> accountingOrgIds) {
        return TaxResult.success(related("fromorg", accountingOrgIds, "toorg"));
    }

    public static TaxResult<List<Long>> getAccountingOrgIdByTaxcOrgIds(List<Long> taxOrgIds) {
        return TaxResult.success(related("toorg", taxOrgIds, "fromorg"));
    }

    private static List<Long> related(String side, List<Long> orgIds, String otherSide) {
        QFilter filter = new QFilter("typerelation.number", "=", "orgunit2tax").and(side, "in", orgIds);
        return QueryServiceHelper.query("bos_org_orgrelation", otherSide, filter.toArray()).stream()
                .map(r -> r.getLong(otherSide)).distinct().collect(Collectors.toList());
    }
}
