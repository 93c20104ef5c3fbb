/*
 * Tests the detail dialog that bill 900's "viewandmodify" button opens. It covers the detail rows
 * and their sum, the two adjustment cards, how save reacts to edits, and how row links open a
 * source list. JUnit builds a new test instance for each test, so every test gets its own host
 * loaded from proportion.json and its own view of bill 900. page() clicks the button and returns
 * the host's current view, so each call opens a fresh dialog. Card values are compared as one
 * space-joined string of origin, adjustment, total and remark.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.taxc.til.TestHost;

class TilAccountingDetailsFormPluginTest {
    private final FormHost host = TestHost.start("proportion.json");
    private final HostView bill = TransferOutProportionFormPluginTest.bill(host, 900);

    private HostView page() {
        bill.click("viewandmodify");
        return host.current();
    }

    /** The card row: origin adjustment total remark. */
    private static String card(HostView page, int row) {
        // Reads one row of the card entry by index: row 0 is the rule card and row 1 the manual
        // card.
        DynamicObject card = page.getModel().getEntryRowEntity("entryentitycard", row);
        return String.join(" ", card.getString("cardoriginamount"), card.getString("cardadjustamount"),
                card.getString("cardtotalamount"), card.getString("cardtzsm"));
    }

    @Test
    void detailRowsTheirSumAndTheRuleAndManualCards() {
        HostView page = page();
        assertEquals("[进项 100, 进项2 30]", page.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("bizname") + " " + r.getString("fetchamount")).collect(Collectors.toList()).toString());
        // The sum is 137, which is more than the two listed rows (100 + 30); the extra 7 counts
        // toward sumamount but does not appear as a row of entryentity.
        assertEquals(100 + 7 + 30, page.getModel().getDataEntity().getInt("sumamount"));
        // The rule card starts from the 137 sum, adds the adjustment of 8 and shows a total of
        // 145.
        assertEquals("137 8 145 新", card(page, 0));
        // The manual card has no origin, so its total equals its adjustment of -2.
        assertEquals("0 -2 -2 手工", card(page, 1));
        // The adjusted sum adds the card totals: 145 + (-2) = 143.
        assertEquals(143, page.getModel().getDataEntity().getInt("adjustsumamount"));
    }

    @Test
    void adjustmentAndTotalFollowEachOtherAndTheAdjustedSum() {
        HostView page = page();
        // Setting the adjustment recomputes the total: 137 + 20 = 157.
        page.getModel().setValue("cardadjustamount", 20, 0);
        assertEquals("137 20 157 新", card(page, 0));
        // Setting the total works the other way and derives the adjustment: 10 - 0 = 10.
        page.getModel().setValue("cardtotalamount", 10, 1);
        assertEquals("0 10 10 手工", card(page, 1));
        // The new adjusted sum is 157 + 10 = 167.
        assertEquals(167, page.getModel().getDataEntity().getInt("adjustsumamount"));
    }

    @Test
    void saveOnlyClosesWithoutEditRefusesAChangedCardWithoutRemarkElseHandsBack() {
        // Saving an untouched dialog only closes it: the bill is the only view left and nothing is
        // cached as pending records.
        page().click("save");
        host.settle();
        assertEquals("[til_proportion_bill]", host.openViews().toString());
        assertNull(bill.getPageCache().get("adjustRecords_viewandmodify"));

        HostView page = page();
        // With card 0's remark cleared, save must refuse. It gives exactly one required-remark
        // message, turns only row 0's remark cell red and leaves the dialog open.
        page.getModel().setValue("cardtzsm", "", 0);
        page.click("save");
        host.settle();
        assertEquals(1, host.messages().stream().filter(m -> m.contains("调整说明为必填项")).count());
        Map<String, Object> states = ((CardEntry) page.getControl("entryentitycard")).getChildStates();
        assertEquals("red black", ((Map<?, ?>) states.get("0.cardtzsm.custom")).get("fc") + " " + ((Map<?, ?>) states.get("1.cardtzsm.custom")).get("fc"));
        assertFalse(page.isClosed());

        // With a new adjustment and a remark, save closes the dialog. It writes 137 + 20 - 2 = 155
        // to the bill and caches the pending record under the button's key.
        page.getModel().setValue("cardadjustamount", 20, 0);
        page.getModel().setValue("cardtzsm", "改", 0);
        page.click("save");
        host.settle();
        assertTrue(page.isClosed());
        assertEquals(137 + 20 - 2, ((BigDecimal) bill.getModel().getValue("unablededucttax")).intValue());
        assertTrue(bill.getPageCache().get("adjustRecords_viewandmodify").contains("\"tzszh\":20"));
    }

    @Test
    void aRowLinkOpensTheSourceListWithTheRowsParamsAndPeriodOrTipsWithoutEntityName() {
        HostView page = page();
        // Row 0's link opens the draft detail list and passes that row's parameters. The period
        // 2026-10 becomes its first and last day.
        page.link(0);
        HostView source = host.current();
        assertEquals("tcvat_draft_detail_list", source.getEntityId());
        Map<String, Object> p = source.getFormShowParameter().getCustomParams();
        assertEquals("tcvat_income_detail 71 amount 2026-10 unablededucttax 100 til_proportion_bill_info", p.get("entityname") + " "
                + p.get("datasourceid") + " " + p.get("amountName") + " " + p.get("taxperiod") + " " + p.get("fieldName") + " " + p.get("orgid") + " " + p.get("entityType"));
        assertEquals("2026-10-01 2026-10-31", p.get("startDate") + " " + p.get("endDate"));
        source.close();
        // Row 1 has no data-source entity name, so no list opens and a tip appears on the detail
        // page instead.
        page.link(1);
        assertEquals("[til_proportion_bill_list] tip: 无法获取数据源实体名称。", TestHost.last(host));
    }
}
