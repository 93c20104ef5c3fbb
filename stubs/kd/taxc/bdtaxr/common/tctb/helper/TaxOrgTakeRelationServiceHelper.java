// Stand-in for the tax common library (not part of the product): the same take relation under the library's other package.
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.Date;
import java.util.List;

public class TaxOrgTakeRelationServiceHelper {
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date start, Date end) {
        return kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(taxOrgIds, start, end);
    }
}
