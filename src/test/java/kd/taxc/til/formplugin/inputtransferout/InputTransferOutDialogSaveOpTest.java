/*
 * Runs the register dialog's save operation and reads the invoices back from rim_invoice to check
 * what was written or refused. host.settle() finishes the pending action before stored data is
 * read.
 */
package kd.taxc.til.formplugin.inputtransferout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.TestHost;

class InputTransferOutDialogSaveOpTest {
    private final FormHost host = TestHost.start("registration.json");

    private HostView register(Object... ids) {
        return InputTransferOutDialogPluginTest.register(host, ids);
    }

    /**
     * Reads the registration fields the save writes onto one invoice.
     */
    private DynamicObject invoice(long id) {
        return QueryServiceHelper.queryOne("rim_invoice", "real_output_amount,real_transferdate,output_signtype,output_type,outputtypebasedata",
                new QFilter("id", "=", id).toArray());
    }

    @Test
    void saveCopiesEachRowsResultOntoItsInvoice() {
        HostView dialog = register(1, 2);
        // A period of 2026-10-20 with mode 2 at rate 13 gives invoice 2 its 30.00 row amount.
        dialog.getModel().setValue("transferperiod", "2026-10-20");
        dialog.getModel().setValue("radiogroup", "2");
        dialog.getModel().setValue("signrate", 13);
        dialog.click("save");
        host.settle();
        DynamicObject saved = invoice(2);
        assertEquals(0, new BigDecimal("30.00").compareTo(saved.getBigDecimal("real_output_amount")));
        // The stored date is the first day of the period's month, 2026-10-01, not the day entered.
        assertEquals(DateUtils.stringToDate("2026-10-01"), saved.getDate("real_transferdate"));
        assertEquals("1", saved.getString("output_signtype"));
        assertEquals("1", saved.getString("output_type"));
        assertEquals(31L, saved.getLong("outputtypebasedata"));
    }

    @Test
    void saveIsRefusedForARowWithoutTaxOrgAndForADeclaredPeriod() {
        // Invoice 8 has no tax org, so the operation fails and the error names its invoice code
        // and number.
        HostView dialog = register(8, 1);
        assertFalse(dialog.invokeOperation("save").isSuccess());
        assertTrue(host.messages().contains("[til_transfer_register] error: 发票代码:“044008” 发票号码:“8” 的税务组织为空"));

        dialog = register(1);
        // Org 华南公司 has a return past draft for 2026-09, so the save is refused with the org and
        // the month in the error.
        dialog.getModel().setValue("transferperiod", "2026-09-10");
        assertFalse(dialog.invokeOperation("save").isSuccess());
        assertTrue(host.messages().contains("[til_transfer_register] error: “华南公司”在“2026-09”的申报表非暂存状态，不支持转出登记，请重新勾选"));
        host.settle();
        // After the refusal, invoice 1's stored amount is still zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(invoice(1).getBigDecimal("real_output_amount")));
    }
}
