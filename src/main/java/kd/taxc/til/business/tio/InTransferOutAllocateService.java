package kd.taxc.til.business.tio;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 进项转出分摊取数
 */
public class InTransferOutAllocateService {
    /**
     * The income summary rows of the bill row's org for the month of its transfer date, the
     * period matched as a "yyyy-MM" string on taxperiod.
     */
    public static DynamicObjectCollection getIncomeSummary(DynamicObject row) {
        Date date = row.getDate("transferdate");
        QFilter orgFilter = new QFilter("org", "=", row.getLong("org"));
        QFilter taxPeriodFilter = new QFilter("taxperiod", "=", DateUtils.getLastDateOfMonthStr(date, "yyyy-MM"));
        return QueryServiceHelper.query("tcvat_account_summary", "taxmethodtype,taxamount",
                new QFilter[]{orgFilter, taxPeriodFilter});
    }
}
