/*
 * Exercises the invoice list form in three areas. It checks how invoice type 0 and type 1 set up
 * the filter columns and buttons, and how the register button checks the selection and opens the
 * register dialog. It also checks how the unregister button clears stored registration fields.
 * Actions go through click, which selects rows, presses a button and settles the host; results are
 * read from messages, the current form, stored rim_invoice rows and the bill list's refresh count.
 */
package kd.taxc.til.formplugin.inputtransferout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.til.TestHost;

class InvoiceListPluginTest {
    private final FormHost host = TestHost.start("registration.json");

    private HostView list(Object invoiceType) {
        // The invoice type reaches the list as a custom parameter.
        return host.open("til_invoice_list", Collections.singletonMap("invoicetype", invoiceType), null);
    }

    /** Selects invoices, clicks a list button and ends the action as the host does. */
    private void click(HostView list, String key, Object... ids) {
        list.select(ids);
        list.click(key);
        host.settle();
    }

    private List<Object> dialogInvoiceIds() {
        // Ids of the rows in the register dialog's entry, used to see which selected invoices
        // reached it.
        return host.current().getModel().getEntryEntity("entryentity").stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    @Test
    void invoiceTypeZeroKeepsTypeColumnAndHidesRegisterButtons() {
        HostView overview = list(0);
        List<String> columns = overview.getFilterColumns().stream().map(FilterColumn::getFieldName).collect(Collectors.toList());
        assertTrue(columns.contains("invoice_type.name"));
        // With type 0 the first two filter columns default to "100".
        assertEquals("100", overview.getFilterColumns().get(0).getDefaultValue());
        assertEquals("100", overview.getFilterColumns().get(1).getDefaultValue());
        assertFalse(overview.getStates().get("registered.visible"));
        assertFalse(overview.getStates().get("generatevoucher.visible"));

        // Type 1 drops the invoice type column and shows the register and voucher buttons.
        HostView single = list(1);
        assertFalse(single.getFilterColumns().stream().anyMatch(c -> "invoice_type.name".equals(c.getFieldName())));
        assertTrue(single.getStates().get("registered.visible"));
        assertTrue(single.getStates().get("generatevoucher.visible"));
    }

    @Test
    void registerOpensTheDialogWithTheSelectionAndExitRefreshesTheList() {
        HostView list = list(1);
        click(list, "registered", 1, 2);
        HostView dialog = host.current();
        assertEquals("til_transfer_register", dialog.getEntityId());
        assertEquals(2, dialogInvoiceIds().size());
        // For this selection the dialog receives a reason parameter of notempty.
        assertEquals("notempty", dialog.getFormShowParameter().getCustomParam("reason"));
        dialog.click("exit");
        assertTrue(dialog.isClosed());
        // Exiting the dialog refreshes the list exactly once.
        assertEquals(1, ((BillList) list.getControl("billlistap")).getRefreshCount());
    }

    @Test
    void refusedSelectionsOpenNothingOnOk() {
        HostView list = list(1);
        // Each pair joins invoice 1 with an invoice the list refuses. An OK-only confirm appears,
        // and answering it leaves the list current.
        for (Object[] selection : new Object[][]{{1, 9}, {1, 3}, {5, 1}}) {
            click(list, "registered", selection);
            assertTrue(TestHost.last(host).contains("confirm(OK)"), TestHost.last(host));
            host.answer(MessageBoxResult.Yes);
            assertEquals(list, host.current());
        }
        // Messages collect across the loop, so index 2 is the confirm for the {5, 1} pair.
        assertTrue(host.messages().get(2).contains("红字发票:044005-5"));
    }

    @Test
    void registeredAndDeclaredInvoicesAskFirst() {
        HostView list = list(1);
        // Invoice 6 is registered and 7 is in a declared period. The confirm counts one registered
        // invoice and names 044007-7. No keeps the list current; Yes opens the dialog with 6 and 1
        // only.
        click(list, "registered", 6, 7, 1);
        String confirm = TestHost.last(host);
        assertTrue(confirm.contains("confirm(OKCancel)") && confirm.contains("044007-7") && confirm.contains("存在1条发票已登记"), confirm);
        host.answer(MessageBoxResult.No);
        assertEquals(list, host.current());

        click(list, "registered", 6, 7, 1);
        host.answer(MessageBoxResult.Yes);
        assertEquals(2, dialogInvoiceIds().size());
        assertFalse(dialogInvoiceIds().contains(7L));
    }

    @Test
    void unregisterClearsRegisteredInvoicesAndNamesTheDeclaredOnes() {
        HostView list = list(1);
        click(list, "unregistered", 6, 7, 1);
        // Invoice 1 counts as a success with nothing to cancel, and 7 fails with its code, number
        // and period named.
        assertTrue(TestHost.last(host).contains("成功2条（其中1条发票未登记转出，无需取消），失败1条。"), TestHost.last(host));
        assertTrue(TestHost.last(host).contains("发票代码：044007，发票号码：7") && TestHost.last(host).contains("2026-09"));
        // Ordered by id, so index 0 is invoice 6 and index 1 is invoice 7.
        DynamicObjectCollection stored = QueryServiceHelper.query("rim_invoice",
                "id,real_output_amount,real_transferdate,output_type,output_signtype", new QFilter("id", "in", new Object[]{6, 7}).toArray(), "id");
        DynamicObject cleared = stored.get(0);
        assertEquals(0, BigDecimal.ZERO.compareTo(cleared.getBigDecimal("real_output_amount")));
        assertNull(cleared.get("real_transferdate"));
        // Cleared text fields read back as empty strings.
        assertEquals("", cleared.getString("output_type"));
        assertEquals("", cleared.getString("output_signtype"));
        assertEquals("1", stored.get(1).getString("output_type"));
        assertEquals(1, ((BillList) list.getControl("billlistap")).getRefreshCount());

        // With only unregistered invoices selected, just a tip is shown.
        click(list, "unregistered", 1);
        assertTrue(TestHost.last(host).endsWith("tip: 所选发票未进行转出登记，无需取消。"));
    }
}
