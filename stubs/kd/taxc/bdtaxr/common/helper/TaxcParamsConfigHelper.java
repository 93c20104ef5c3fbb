// Stand-in for the tax common library (not part of the product): parameters, from stored tctb_params_config records.
package kd.taxc.bdtaxr.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxcParamsConfigHelper {
    public static String queryParamsConfig(String number) {
        DynamicObject param = QueryServiceHelper.queryOne("tctb_params_config", "value", new QFilter("number", "=", number).toArray());
        return param == null ? null : param.getString("value");
    }
}
