/*
 * Tests the proportion bill form: recomputing the draft when the transfer-out type or date
 * changes, manual registration, the org licence check, save, and recalc. Each test has its own
 * host loaded from proportion.json. bill() builds the view of a stored bill, adjust() saves one
 * card adjustment through the detail dialog into the bill's page cache, and storedAdjustments()
 * counts the stored records of a bill. Amounts are checked as 137 origin plus the chosen
 * adjustments, for example 137 + 8 - 2 = 143.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.TestHost;

class TransferOutProportionFormPluginTest {
    private final FormHost host = TestHost.start("proportion.json");

    /** The bill's licence gate refuses every open: the view of a stored bill is built behind it. */
    static HostView bill(FormHost host, long id) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("til_proportion_bill");
        HostView bill = new HostView(host, p, null);
        bill.start(id);
        return bill;
    }

    /** Opens the detail dialog of a button, sets an adjustment of card row 0 and saves it back to the bill. */
    static void adjust(FormHost host, HostView bill, String button, int amount, String remark) {
        bill.click(button);
        HostView page = host.current();
        page.getModel().setValue("cardadjustamount", amount, 0);
        page.getModel().setValue("cardtzsm", remark, 0);
        page.click("save");
        host.settle();
    }

    /**
     * Counts the rows in til_draft_fetch_edit_list whose draftid is the bill id.
     */
    static int storedAdjustments(long billId) {
        return QueryServiceHelper.query("til_draft_fetch_edit_list", "id", new QFilter("draftid", "=", billId).toArray()).size();
    }

    /**
     * compareTo ignores scale, so 137 matches 137.00, which BigDecimal.equals would reject.
     */
    private static void assertAmounts(HostView bill, int unablededucttax, int totalsales, int projectsales) {
        assertEquals(0, BigDecimal.valueOf(unablededucttax).compareTo((BigDecimal) bill.getModel().getValue("unablededucttax")));
        assertEquals(0, BigDecimal.valueOf(totalsales).compareTo((BigDecimal) bill.getModel().getValue("totalsales")));
        assertEquals(0, BigDecimal.valueOf(projectsales).compareTo((BigDecimal) bill.getModel().getValue("projectsales")));
    }

    @Test
    void typeChangeRunsTheDraftWithTheNewestAdjustmentOfEachType() {
        HostView bill = bill(host, 900);
        // Changing the type reruns the draft. It takes the newest adjustment of each kind (8
        // rather than the older 5, plus the manual -2) and then clears the stored records.
        bill.getModel().setValue("transferouttype", 32);
        assertAmounts(bill, 137 + 8 - 2, 1000, 400);
        assertEquals("[til_proportion_bill] success: 重新取数成功。", TestHost.last(host));
        assertEquals(0, storedAdjustments(900));
    }

    @Test
    void theTypesRuleDecidesWhetherIncomeIsReadAndTheOrgsGroupWhere() throws Exception {
        // The draft's parameter log goes to System.err only while host.log is set. It is captured
        // here and split on the log marker, so runs[1..3] are the three runs in order.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setProperty("host.log", "true");
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            HostView bill = bill(host, 900);
            bill.getModel().setValue("transferouttype", 32);
            bill.getModel().setValue("transferouttype", 31);
            bill(host, 901).getModel().setValue("transferouttype", 31);
        } finally {
            // Restoring stderr and clearing the property keeps later tests from logging.
            System.setErr(err);
            System.clearProperty("host.log");
        }
        String[] runs = log.toString("UTF-8").split("进项转出比例分摊参数");
        // Type 32 reads no income, so the map is empty.
        assertTrue(runs[1].contains("incomeamount={},"));
        // Type 31 on bill 900 reads income.
        assertTrue(runs[2].contains("incomeamount={taxamount=207, mstaxamount=20, jyzstaxamount=150, ckmsamount=7}"));
        // Bill 901's org gives different income sums under the same type.
        assertTrue(runs[3].contains("incomeamount={taxamount=60, mstaxamount=60, jyzstaxamount=0, ckmsamount=0}"));
    }

    @Test
    void draftTakesAPendingAdjustmentNewerThanTheStoredOneThenClearsBoth() {
        HostView bill = bill(host, 900);
        // The pending adjustment of 20 is newer than the stored 8, so the draft uses it: 137 + 20
        // - 2 = 155. Afterwards both the cache and the stored records are emptied.
        adjust(host, bill, "viewandmodify", 20, "改");
        bill.getModel().setValue("transferouttype", 32);
        assertAmounts(bill, 137 + 20 - 2, 1000, 400);
        assertNull(bill.getPageCache().get("adjustRecords_viewandmodify"));
        assertEquals(0, storedAdjustments(900));
    }

    @Test
    void aDatePickedMidMonthBecomesTheFirstAndRunsTheDraftOnce() {
        HostView bill = bill(host, 900);
        // A mid-month date is moved to the first of its month. The draft still reruns only once,
        // as the single success message shows.
        bill.getModel().setValue("transferoutdate", "2026-11-15");
        assertEquals(DateUtils.stringToDate("2026-11-01"), bill.getModel().getValue("transferoutdate"));
        assertEquals(1, host.messages().stream().filter(m -> m.endsWith("重新取数成功。")).count());
    }

    @Test
    void manualRegistrationKeepsTheAmountsResetZeroesThemAndSwitchingOffReruns() {
        HostView bill = bill(host, 900);
        bill.getModel().setValue("transferouttype", 32);
        // While manual registration is on, type and date changes leave the 143 from the earlier
        // run untouched.
        bill.getModel().setValue("manualregiste", true);
        bill.getModel().setValue("transferouttype", 31);
        bill.getModel().setValue("transferoutdate", "2026-11-15");
        assertAmounts(bill, 143, 1000, 400);
        // Reset sets all three amounts to zero.
        bill.click("reset");
        assertAmounts(bill, 0, 0, 0);
        // Turning manual registration off reruns the draft. The first run cleared the stored
        // adjustments, so only the 137 origin remains.
        bill.getModel().setValue("manualregiste", false);
        assertAmounts(bill, 137, 1000, 400);
    }

    @Test
    void orgChangeIsRefusedByTheLicenceAndAccountOrgF7FollowsTheOrg() {
        HostView bill = bill(host, 900);
        // For org 100, the account-org F7 offers exactly one org, 200.
        assertEquals(200L, bill.f7("accountorg", 0).get(0).getPkValue());
        assertEquals(1, bill.f7("accountorg", 0).size());
        // The licence refuses the org change and empties the field, so the account-org F7 then
        // refuses with an error asking for a tax org first.
        bill.getModel().setValue("org", 200);
        assertNull(bill.getModel().getValue("org"));
        assertTrue(TestHost.last(host).startsWith("[til_proportion_bill] error: 许可校验未通过"));
        assertNull(bill.f7("accountorg", 0));
        assertEquals("[til_proportion_bill] error: 请先选择税务组织", TestHost.last(host));
    }

    @Test
    void saveWritesCallbackInfoAndIsRefusedForAnUnusableOrgWhichKeepsPendingRecordsUntilRecalc() {
        // Callback rows are put in the tcvat app cache under "B" plus the bill id, and save copies
        // them into callbackinfo as JSON. They are removed right after the check.
        AppCache.get("tcvat").put("B900", Collections.singletonList(Collections.singletonMap("row", 1)));
        HostView bill = bill(host, 900);
        assertTrue(bill.invokeOperation("save").isSuccess());
        assertEquals("[{\"row\":1}]", bill.getModel().getValue("callbackinfo"));
        AppCache.get("tcvat").remove("B900");

        HostView other = bill(host, 901);
        // Bill 901's org is unusable, so save fails. Its pending record with amount 5 stays in the
        // cache and nothing is stored.
        adjust(host, other, "viewandmodify1", 5, "补");
        assertFalse(other.invokeOperation("save").isSuccess());
        assertEquals("[til_proportion_bill] error: 当前税务组织未审核或不可用，无法执行当前操作。", TestHost.last(host));
        assertTrue(other.getPageCache().get("adjustRecords_viewandmodify1").contains("\"tzszh\":5"));
        assertEquals(0, storedAdjustments(901));

        // Recalc resets bill 900 to the unadjusted amounts and leaves it with no stored
        // adjustments.
        bill.invokeOperation("recalc");
        assertAmounts(bill, 137, 1000, 400);
        assertEquals(0, storedAdjustments(900));
        assertEquals("[til_proportion_bill] success: 重置台账成功。", TestHost.last(host));
    }
}
