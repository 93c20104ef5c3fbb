// Stand-in for the host platform's API (not part of the product): calls into other applications' services. Stand-ins for the VAT app's services:
// TransferOutProportionService.getAmount sums the bill's til_proportion_bill_info fetch amounts by
// fetch item; the income engines are plain and give no income.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Map<String, BigDecimal> result = new HashMap<>();
        if ("TransferOutProportionService".equals(service)) {
            Map<?, ?> params = (Map<?, ?>) args[0];
            QFilter bill = new QFilter("sbbid", "=", params.get("billId"));
            for (DynamicObject row : QueryServiceHelper.query("til_proportion_bill_info", "fetchitemnumber,fetchamount", bill.toArray())) {
                result.merge(row.getString("fetchitemnumber"), row.getBigDecimal("fetchamount"), BigDecimal::add);
            }
        }
        return result;
    }
}
