/*
 * Tests the submit operation on proportion bills. A bill that is unique by org, period and type
 * can be submitted twice and ends in status B. Submit is refused when the org or type is missing,
 * and when another bill already has the same org, period and type.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.taxc.til.TestHost;

class TransferProportionSubmitOpTest {
    /**
     * The expected text of the missing org/type refusal.
     */
    private static final String REQUIRED = "[til_proportion_bill] error: 税务组织和进项转出类型不能为空。";
    private final FormHost host = TestHost.start("proportion.json");

    @Test
    void aUniqueBillSubmitsAndSubmitsAgain() {
        HostView bill = TransferOutProportionFormPluginTest.bill(host, 900);
        assertTrue(bill.invokeOperation("submit").isSuccess());
        assertTrue(bill.invokeOperation("submit").isSuccess());
        assertEquals("B", bill.getModel().getValue("billstatus"));
    }

    @Test
    void submitRefusesAMissingTypeOrOrgAndASecondBillOfTheSameOrgDateAndType() {
        HostView bill = TransferOutProportionFormPluginTest.bill(host, 902);
        // Bill 902 has no type, so submit is refused with the required-field error.
        assertFalse(bill.invokeOperation("submit").isSuccess());
        assertTrue(host.messages().contains(REQUIRED));
        // Once type 31 is set, bill 902 clashes with an existing bill on org, period and type.
        bill.getModel().setValue("transferouttype", 31);
        assertFalse(bill.invokeOperation("submit").isSuccess());
        assertTrue(host.messages().contains("[til_proportion_bill] error: ““税务组织”、“转出税期”、“进项转出类型”” 的组合值重复，请至少修改一项。"));

        // Clearing the messages makes the next contains check prove that a new required-field
        // error was raised for bill 901.
        host.messages().clear();
        HostView other = TransferOutProportionFormPluginTest.bill(host, 901);
        // Setting org 400 on bill 901 leads to the same required-field refusal.
        other.getModel().setValue("org", 400);
        assertFalse(other.invokeOperation("submit").isSuccess());
        assertTrue(host.messages().contains(REQUIRED));
    }
}
