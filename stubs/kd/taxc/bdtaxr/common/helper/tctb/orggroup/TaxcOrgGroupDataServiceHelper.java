// Stand-in for the tax common library (not part of the product): org groups, from stored tctb_org_group records whose org rows
// (orgrow) name the org and how it declares.
package kd.taxc.bdtaxr.common.helper.tctb.orggroup;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgGroupDataServiceHelper {
    /** The group rows of the org for the tax type whose validity covers the dates. */
    public static TaxResult<DynamicObjectCollection> queryOrgGroupByOrgIdAndTaxTypeWithValidDate(Long orgId, String taxType, Date start, Date end) {
        QFilter filter = new QFilter("orgrow.org", "=", orgId).and("taxtype", "=", taxType)
                .and("startdate", "<=", start).and(new QFilter("enddate", ">=", end).or(new QFilter("enddate", "is null", null)));
        return TaxResult.success(QueryServiceHelper.query("tctb_org_group", "id,orgrow.org,orgrow.declaration", filter.toArray()));
    }
}
