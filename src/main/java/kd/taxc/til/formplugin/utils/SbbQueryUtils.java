package kd.taxc.til.formplugin.utils;

import java.util.Collections;
import java.util.Date;

import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.formplugin.inputtransferout.InputTransferOutDialogSaveOp;

/**
 * 申报表查询
 */
public class SbbQueryUtils {
    /**
     * Whether the org has a general-taxpayer VAT return past draft whose period covers the month
     * of the date, the same test the register dialog's save makes.
     */
    public static boolean existsSbb(Long orgId, Date transferDate) {
        return !InputTransferOutDialogSaveOp.queryZzsSbb(Collections.singletonList(String.valueOf(orgId)), "zzsybnsr",
                DateUtils.getFirstDateOfMonth(transferDate)).isEmpty();
    }
}
