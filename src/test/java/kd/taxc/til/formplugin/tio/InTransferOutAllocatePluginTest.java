/*
 * Tests the til_in_transfer_out_allocate dialog, opened over the transfer-out list with a type and
 * bill ids. In "edit" mode each row gets project income, total income from the summary, a rate of
 * project income over total income, and an allocated amount. Ok checks the rows, saves the bills
 * with their allocate state and refreshes the parent list. In "look" mode the stored rows are
 * shown in a locked grid, with the rate formatted as a percent. Each test opens a new list view as
 * the dialog's parent.
 */
package kd.taxc.til.formplugin.tio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.til.TestHost;

class InTransferOutAllocatePluginTest {
    private final FormHost host = TestHost.start("tio.json");
    /**
     * Kept as the parent so tests can count its list refreshes.
     */
    private final HostView list = host.open("til_in_transfer_out_list", Collections.emptyMap(), null);

    private HostView allocate(String type, Long... pkids) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("pkids", Arrays.asList(pkids));
        return host.open("til_in_transfer_out_allocate", params, list);
    }

    /** A grid row's project income, total income, rate and allocated amount. */
    private static String row(IDataModel model, int row) {
        StringBuilder s = new StringBuilder();
        for (String key : new String[]{"projectamount", "sumincome", "rate", "allocateamount"}) {
            // stripTrailingZeros makes the output independent of scale, so 0.2000 prints as "0.2"
            // and 200.00 as "200".
            s.append(((BigDecimal) model.getValue(key, row)).stripTrailingZeros().toPlainString()).append(' ');
        }
        return s.toString().trim();
    }

    private static DynamicObject bill(long id) {
        // Loads the stored bill by id to check what ok saved.
        return BusinessDataServiceHelper.load("til_in_transfer_out_bill", "id", new QFilter("id", "=", id).toArray())[0];
    }

    @Test
    void editTakesIncomeFromTheSummaryAndOkSavesTheBills() {
        HostView view = allocate("edit", 1L, 2L, 3L);
        IDataModel model = view.getModel();
        // Three bills give four rows. Rates are 200/1000 = 0.2 and 300/1000 = 0.3.
        assertEquals("200 1000 0.2 200", row(model, 0));
        assertEquals("300 1000 0.3 300", row(model, 1));
        // Rows 2 and 3 share the rates of rows 1 and 0 but get 90 and 10, so the amount does not
        // follow from the rate alone.
        assertEquals("300 1000 0.3 90", row(model, 2));
        assertEquals("200 1000 0.2 10", row(model, 3));
        assertEquals(InTransferOutAllocatePlugin.SIMPLE_TAX, ((DynamicObject) model.getValue("typebasedata", 1)).getPkValue());
        view.click("btnok");

        assertTrue(view.isClosed());
        // Ok refreshes the parent list exactly once.
        assertEquals(1, ((BillList) list.getControl("billlistap")).getRefreshCount());
        DynamicObject bill = bill(1);
        assertEquals("3", bill.getString("allocatestate"));
        DynamicObject second = bill.getDynamicObjectCollection("entryentity").get(1);
        assertEquals(InTransferOutAllocatePlugin.SIMPLE_TAX, second.getLong("typebasedata"));
        assertEquals("300 1000 300", second.getBigDecimal("projectamount").toPlainString() + " "
                + second.getBigDecimal("sumincome").toPlainString() + " " + second.getBigDecimal("amount").stripTrailingZeros().toPlainString());
        assertEquals("3", bill(3).getString("allocatestate"));
    }

    @Test
    void lookShowsTheStoredRowAsAPercentInALockedGrid() {
        HostView view = allocate("look", 4L);
        IDataModel model = view.getModel();
        // 100/300 is kept to four places as 0.3333, and the amount shows as 333.3.
        assertEquals("100 300 0.3333 333.3", row(model, 0));
        assertEquals("x", model.getValue("type", 0));
        assertEquals(31L, ((DynamicObject) model.getValue("typebasedata", 0)).getPkValue());
        EntryGrid grid = view.getControl("entryentity");
        // Runs the grid's package-data listeners by hand on the rate cell to get its display text.
        PackageDataEvent e = new PackageDataEvent(view.getControl("rate"), model.getEntryRowEntity("entryentity", 0));
        grid.getPackageDataListeners().forEach(l -> l.packageData(e));
        // The 0.3333 rate is displayed as 33.33%.
        assertEquals("33.33%", e.getFormatValue());
        assertFalse(view.getStates().get("entryentity.enable"));
    }

    @Test
    void editsRecomputeRateAndAmountAndIncomeAboveTheTotalIsRolledBack() {
        IDataModel model = allocate("edit", 1L).getModel();
        // Editing project income recomputes the rate and amount: 150/1000 = 0.15 and 150.
        model.setValue("projectamount", 150, 0);
        assertEquals("150 1000 0.15 150", row(model, 0));
        // Editing total income does the same: 300/900 = 0.3333 and 333.3.
        model.setValue("sumincome", 900, 1);
        assertEquals("300 900 0.3333 333.3", row(model, 1));
        // Project income of 1200 exceeds the 900 total, so the edit is refused and the row goes
        // back to its earlier values.
        model.setValue("projectamount", 1200, 1);
        assertEquals("[til_in_transfer_out_allocate] error: 分摊税额应小于等于本次登记税额，请修改数据", TestHost.last(host));
        assertEquals("300 900 0.3333 333.3", row(model, 1));
    }

    @Test
    void okRefusesRowsNotAboveZeroNamingTheirSeq() {
        HostView view = allocate("edit", 1L, 2L, 3L);
        view.getModel().setValue("projectamount", 0, 1);
        view.getModel().setValue("projectamount", -5, 3);
        view.click("btnok");
        // Rows whose project income is 0 or negative are named by their 1-based seq.
        assertEquals("[til_in_transfer_out_allocate] error: 第2,4行项目收入应该大于0，请修改数据", TestHost.last(host));
        view.getModel().setValue("projectamount", 5, 1);
        view.getModel().setValue("projectamount", 5, 3);
        // A zero total income on row 3 is refused the same way.
        view.getModel().setValue("sumincome", 0, 2);
        view.click("btnok");
        assertEquals("[til_in_transfer_out_allocate] error: 第3行收入总额应该大于0，请修改数据", TestHost.last(host));
        assertFalse(view.isClosed());
        // A refused ok keeps the dialog open and leaves bill 1's allocate state at "2".
        assertEquals("2", bill(1).getString("allocatestate"));
    }
}
