/*
 * Tests the til_invoice_date_confirm dialog, opened over the invoice list with the selected
 * invoice ids and an item key. The key invoicearrivedsign hides the sign date and writes the
 * arrived date, arriver and arrived status to the chosen tdm_invoice_input rows. Any other key,
 * null included, hides the arrived date and writes the receipt date, receiver and sign status.
 * Invoices that were not chosen keep empty statuses.
 */
package kd.taxc.til.formplugin.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.TestHost;

class InvoiceDateConfirmPluginTest {
    /**
     * The six invoice fields the tests read back after a save.
     */
    private static final String FIELDS = "invoicearriveddate,invoicearriveder,invoicearrivedstatus,receiptdate,receipter,signstatus";
    private final FormHost host = TestHost.start("dialogs.json");

    /**
     * Opens the invoice list first so the dialog has a parent to report to.
     */
    private HostView confirm(String itemKey, Object... rows) {
        HostView list = host.open("til_invoice_input_list", new HashMap<>(), null);
        Map<String, Object> params = new HashMap<>();
        params.put("selectrows", Arrays.asList(rows));
        params.put("itemkey", itemKey);
        return host.open("til_invoice_date_confirm", params, list);
    }

    private static DynamicObject invoice(long id) {
        return QueryServiceHelper.queryOne("tdm_invoice_input", FIELDS, new QFilter("id", "=", id).toArray());
    }

    @Test
    void arrivedSignWritesTheArrivedFieldsOfTheChosenRowsAndTellsTheParent() {
        HostView dialog = confirm("invoicearrivedsign", 1L, 3L);
        assertFalse(dialog.getStates().get("signdate.visible"));
        dialog.getModel().setValue("arriveddate", "2026-07-15");
        dialog.click("save");
        assertTrue(dialog.isClosed());
        // The success message goes to the parent list, not to the closed dialog.
        assertEquals("[til_invoice_input_list] success: 操作成功。", TestHost.last(host));
        DynamicObject arrived = invoice(3);
        assertEquals("2026-07-15", DateUtils.format(arrived.getDate("invoicearriveddate"), "yyyy-MM-dd"));
        assertEquals("张三", arrived.getString("invoicearriveder"));
        assertEquals("1", arrived.getString("invoicearrivedstatus"));
        // An arrived sign leaves the sign status empty.
        assertEquals("", arrived.getString("signstatus"));
        // Invoice 2 was not chosen, so its status is still empty.
        assertEquals("", invoice(2).getString("invoicearrivedstatus"));
    }

    @Test
    void anyOtherItemKeyShowsAndWritesTheSignDate() {
        // A null item key takes the sign-date path.
        HostView dialog = confirm(null, 2L);
        assertFalse(dialog.getStates().get("arriveddate.visible"));
        dialog.getModel().setValue("signdate", "2026-07-20");
        dialog.click("save");
        DynamicObject signed = invoice(2);
        assertEquals("2026-07-20", DateUtils.format(signed.getDate("receiptdate"), "yyyy-MM-dd"));
        assertEquals("张三", signed.getString("receipter"));
        assertEquals("1", signed.getString("signstatus"));
        assertEquals("", signed.getString("invoicearrivedstatus"));
        // Invoice 1 was not chosen, so it is not signed.
        assertEquals("", invoice(1).getString("signstatus"));
    }
}
