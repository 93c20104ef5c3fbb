/*
 * Drives the register dialog through the test form host. Each test opens the invoice list with
 * invoice type 1, selects invoices by id, clicks the register button, then reads the dialog's
 * model values and control states. All amounts come from registration.json. JUnit makes a new
 * instance per test, so each test starts its own host and no change carries over.
 */
package kd.taxc.til.formplugin.inputtransferout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.TestHost;

class InputTransferOutDialogPluginTest {
    private final FormHost host = TestHost.start("registration.json");

    /** Registers invoices from the invoice list; the register dialog it opens. */
    static HostView register(FormHost host, Object... ids) {
        HostView list = host.open("til_invoice_list", Collections.singletonMap("invoicetype", 1), null);
        list.select(ids);
        list.click("registered");
        return host.current();
    }

    private HostView register(Object... ids) {
        return register(host, ids);
    }

    private static void assertAmount(String expected, Object actual) {
        // Compares with compareTo so scale is ignored: 390 matches 390.00.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " != " + actual);
    }

    @Test
    void dialogListsTheInvoicesWithTotalsAndThePresetType() {
        // For invoices 1 and 2, deduct tax totals 390, and actual tax starts equal to the pre-pay
        // tax of 351.27. In the default mode the transfer type, the row amounts and the rate are
        // all locked.
        HostView dialog = register(1, 2);
        IDataModel model = dialog.getModel();
        assertAmount("390", model.getValue("deducttax"));
        assertAmount("351.27", model.getValue("perpaytax"));
        assertAmount("351.27", model.getValue("actualtax"));
        assertAmount("120.50", model.getValue("real_output_amount", 0));
        assertEquals(31L, ((DynamicObject) model.getValue("transfertypebasedata")).getPkValue());
        assertEquals(31L, ((DynamicObject) model.getValue("outputtypebasedata", 1)).getPkValue());
        // States are keyed as field.property, with a row-index prefix for entry fields.
        assertFalse(dialog.getStates().get("transfertypebasedata.enable"));
        assertFalse(dialog.getStates().get("1:real_output_amount.enable"));
        assertFalse(dialog.getStates().get("signrate.enable"));
    }

    @Test
    void signRateScalesActualTaxAndEveryRowHalfUp() {
        IDataModel model = register(1, 2).getModel();
        model.setValue("radiogroup", "2");
        // At rate 13, 351.27 × 0.13 = 45.6651, which rounds to 45.67. Row 0's 120.50 × 0.13 =
        // 15.665 becomes 15.67, a result only half-up rounding gives.
        model.setValue("signrate", 13);
        assertAmount("45.67", model.getValue("actualtax"));
        assertAmount("15.67", model.getValue("real_output_amount", 0));
        assertAmount("30.00", model.getValue("real_output_amount", 1));
    }

    @Test
    void byHandRowsAreCappedAtTheirBaseAmount() {
        HostView dialog = register(1, 2);
        IDataModel model = dialog.getModel();
        // Mode 3 unlocks the row amounts for typing.
        model.setValue("radiogroup", "3");
        assertTrue(dialog.getStates().get("0:real_output_amount.enable"));
        // 121 exceeds row 0's base amount of 120.50, so it is refused with a tip and the row is
        // set back to 0.
        model.setValue("real_output_amount", 121, 0);
        assertTrue(TestHost.last(host).contains("tip: 输入的实际转出税额最大不得超过【转出金额】"));
        assertAmount("0", model.getValue("real_output_amount", 0));
        model.setValue("real_output_amount", 100, 0);
        // With row 0 at 100, the actual tax of 330.77 is the row sum: 100 plus row 1's 230.77.
        assertAmount("330.77", model.getValue("actualtax"));
    }

    @Test
    void blankReasonsUseTheEffectiveTaxForRowsAndCaps() {
        // Invoices 3 and 4 give a pre-pay tax of 105 and a row 1 amount of 40, and no transfer
        // type is preset.
        IDataModel model = register(3, 4).getModel();
        assertAmount("105", model.getValue("perpaytax"));
        assertAmount("40", model.getValue("real_output_amount", 1));
        assertNull(model.getValue("transfertypebasedata"));
        model.setValue("radiogroup", "3");
        model.setValue("real_output_amount", 61, 0);
        assertAmount("61", model.getValue("real_output_amount", 0));
        // 61 passes, but 66 exceeds the row's deduct tax, a different cap from the base-amount
        // one. The row goes back to 0, leaving row 1's 40 as the whole actual tax.
        model.setValue("real_output_amount", 66, 0);
        assertTrue(TestHost.last(host).contains("tip: 输入的实际转出税额大于抵扣税额"));
        assertAmount("0", model.getValue("real_output_amount", 0));
        assertAmount("40", model.getValue("actualtax"));
    }

    @Test
    void registerTypeTwoZeroesAndLocksRowsAndResetsTheMode() {
        HostView dialog = register(1, 2);
        IDataModel model = dialog.getModel();
        model.setValue("radiogroup", "3");
        // Register type 2 resets the mode to 1, sets each row's sign type to 2, clears the output
        // type, zeroes and locks the amounts, and hides the transfer type.
        model.setValue("registertype", "2");
        assertEquals("1", model.getValue("radiogroup"));
        assertEquals("2", model.getValue("output_signtype", 0));
        assertNull(model.getValue("outputtypebasedata", 0));
        assertAmount("0", model.getValue("real_output_amount", 1));
        assertFalse(dialog.getStates().get("1:real_output_amount.enable"));
        assertFalse(dialog.getStates().get("transfertypebasedata.visible"));
    }

    @Test
    void periodGoesToEveryRowAndLimitsTheTransferTypes() {
        HostView dialog = register(1, 2);
        // A period is copied into each row's real_transferdate and narrows the transfer-type F7 to
        // the single type 31.
        dialog.getModel().setValue("transferperiod", "2026-10-20");
        assertEquals(DateUtils.stringToDate("2026-10-20"), dialog.getModel().getValue("real_transferdate", 1));
        List<DynamicObject> types = dialog.f7("transfertypebasedata", 0);
        assertEquals(1, types.size());
        assertEquals(31L, types.get(0).getPkValue());

        // Clearing the period leaves the F7 with no list and shows a tip.
        dialog.getModel().setValue("transferperiod", null);
        assertNull(dialog.f7("transfertypebasedata", 0));
        assertTrue(TestHost.last(host).endsWith("tip: 暂无数据，请调整转出税期。"));
    }

    @Test
    void closingReturnsCloseToTheList() {
        HostView dialog = register(1);
        // Closing without saving still hands close back to the caller.
        dialog.close();
        assertEquals("close", dialog.getReturnData());
    }
}
