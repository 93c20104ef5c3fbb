// Stand-in for the tax common library (not part of the product): the accounting orgs tax orgs take their data from, from stored
// tctb_org_take_relation records valid over the dates.
package kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TaxOrgTakeRelationServiceHelper {
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date start, Date end) {
        QFilter filter = new QFilter("taxorg", "in", taxOrgIds).and("startdate", "<=", start)
                .and(new QFilter("enddate", ">=", DateUtils.getDayFirst(end)).or(new QFilter("enddate", "is null", null)));
        return QueryServiceHelper.query("tctb_org_take_relation", "org", filter.toArray(), "org").stream()
                .map(r -> r.getLong("org")).distinct().collect(Collectors.toList());
    }
}
