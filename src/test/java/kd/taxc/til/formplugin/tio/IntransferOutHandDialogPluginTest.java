/*
 * Drives the manual-entry dialog for transfer-out bills through a test host built from tio.json.
 * The list form is opened first so each dialog has it as its parent. Each test sets values on the
 * dialog's model, then clicks btnok or asks for F7 lists. It then checks the saved bills and their
 * entry rows, the list's refresh count and the last message the host recorded. Messages read
 * "[form] level: text", and the bracketed form shows whether a message went to the list or stayed
 * on the dialog.
 */
package kd.taxc.til.formplugin.tio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.TestHost;

class IntransferOutHandDialogPluginTest {
    /**
     * JUnit Jupiter creates a new test instance for each method by default, so every test starts
     * its own host and list form.
     */
    private final FormHost host = TestHost.start("tio.json");
    private final HostView list = host.open("til_in_transfer_out_list", Collections.emptyMap(), null);

    /**
     * Opens a fresh dialog on each call, parented to the list so a save can refresh that list and
     * report success on it.
     */
    private HostView dialog() {
        return host.open("til_in_transfer_out_hand", Collections.emptyMap(), list);
    }

    /** The bills the dialog saved (the data file's bills have no number). */
    private DynamicObject[] saved() {
        return BusinessDataServiceHelper.load("til_in_transfer_out_bill", "id", new QFilter("billno", "is not null", null).toArray());
    }

    @Test
    void okSavesANumberedBillAndRefreshesTheList() {
        HostView dialog = dialog();
        IDataModel model = dialog.getModel();
        // The org is preset before any value is set: with the data file's context the dialog
        // already holds org 100.
        assertEquals(100L, ((DynamicObject) model.getValue("org")).getPkValue());
        // A mid-month date: the saved transferdate is expected cut to the first of the month, so
        // 2026-10-15 becomes 2026-10-01.
        model.setValue("transferdate", "2026-10-15");
        model.setValue("checkorg", 200);
        model.setValue("signtaxamount", "-123.45");
        model.setValue("mark", "手工");
        model.setValue("projecttype", "4");
        model.setValue("typebasedata", 31);
        dialog.click("btnok");

        // After one OK this is the only numbered bill, and CR000001 is expected as the first
        // number given out.
        DynamicObject bill = saved()[0];
        assertEquals("CR000001", bill.getString("billno"));
        assertEquals(100L, bill.getLong("org"));
        assertEquals(200L, bill.getLong("checkorg"));
        assertEquals("手工", bill.getString("mark"));
        // compareTo rather than equals, so a stored scale such as -123.450 still matches.
        assertEquals(0, new BigDecimal("-123.45").compareTo(bill.getBigDecimal("signamount")));
        assertEquals(DateUtils.stringToDate("2026-10-01"), bill.getDate("transferdate"));
        // Five fixed fields checked in one string: data source 2, bill status C, project type 1,
        // allocate state 1 and invoice sign type 2.
        assertEquals("2,C,1,1,2", String.join(",", bill.getString("datasource"), bill.getString("billstatus"),
                bill.getString("projecttype"), bill.getString("allocatestate"), bill.getString("invoicesigntype")));
        // With the default sign type the dialog writes a single row carrying the chosen type and
        // the full signed amount.
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(1, bill.getDynamicObjectCollection("entryentity").size());
        assertEquals(31L, row.getLong("typebasedata"));
        assertEquals(0, new BigDecimal("-123.45").compareTo(row.getBigDecimal("amount")));
        // The save refreshes the list's BillList exactly once.
        assertEquals(1, ((BillList) list.getControl("billlistap")).getRefreshCount());
        assertEquals("[til_in_transfer_out_list] success: 登记成功", TestHost.last(host));
        assertTrue(dialog.isClosed());
    }

    @Test
    void orgIsPresetFromTheCurrentOrgOrItsTaxOrg() {
        // RequestContext is static, so each set here changes the org that later dialogs see:
        // context org 200 presets org 100, and context org 300 leaves no org and gives an error.
        RequestContext.set(new RequestContext(1, "张三", 200));
        assertEquals(100L, ((DynamicObject) dialog().getModel().getValue("org")).getPkValue());
        RequestContext.set(new RequestContext(1, "张三", 300));
        assertNull(dialog().getModel().getValue("org"));
        assertEquals("[til_in_transfer_out_hand] error: 未找到可用的税务组织。", TestHost.last(host));
    }

    @Test
    void okRefusesAMissingOrUnusableOrgAndADeclaredPeriod() {
        HostView dialog = dialog();
        // Three refusals in turn on the same dialog, each checked by its message: no org, org 400
        // that is not usable, then a date in September 2026, a period that already has a
        // declaration.
        dialog.getModel().setValue("org", null);
        dialog.click("btnok");
        assertEquals("[til_in_transfer_out_hand] error: 税务组织不能为空。", TestHost.last(host));
        dialog.getModel().setValue("org", 400);
        dialog.click("btnok");
        assertEquals("[til_in_transfer_out_hand] error: 当前税务组织未审核或不可用，无法执行当前操作。", TestHost.last(host));
        dialog.getModel().setValue("org", 100);
        dialog.getModel().setValue("transferdate", "2026-09-20");
        dialog.click("btnok");
        assertEquals("[til_in_transfer_out_hand] error: 当前选中的“转出所属税期2026年9月”已存在申报记录，请重新选择。", TestHost.last(host));
        // None of the three clicks saved a bill or closed the dialog.
        assertEquals(0, saved().length);
        assertFalse(dialog.isClosed());
    }

    @Test
    void otherSignTypesSaveRowsByProjectTypeWithoutAmounts() {
        // Each pass opens a new dialog because OK closes the previous one, so host.current() is
        // the dialog just opened.
        for (String projectType : new String[]{"4", "3"}) {
            IDataModel model = dialog().getModel();
            // With sign type 2 the entered type 31 and amount 50 do not reach the rows.
            model.setValue("signtype", "2");
            model.setValue("projecttype", projectType);
            model.setValue("signtaxamount", 50);
            model.setValue("typebasedata", 31);
            host.current().click("btnok");
        }
        DynamicObject[] bills = saved();
        // bills[0] is expected to be the first save, with project type 4: it keeps the header
        // amount 50 but gets two rows, seq 1 and 2, with no type and a zero amount.
        assertEquals("2", bills[0].getString("allocatestate"));
        assertEquals(0, new BigDecimal("50").compareTo(bills[0].getBigDecimal("signamount")));
        List<String> rows = bills[0].getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getInt("seq") + ":" + r.getLong("typebasedata") + ":" + r.getBigDecimal("amount").signum())
                .collect(Collectors.toList());
        assertEquals("[1:0:0, 2:0:0]", rows.toString());
        // Project type 3 gives a single row.
        assertEquals(1, bills[1].getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void f7ListsTheOrgsAndOnlyTypesValidOnTheTransferDate() {
        HostView dialog = dialog();
        // The org and check-org F7 lists both give four orgs.
        assertEquals(4, dialog.f7("org", 0).size());
        assertEquals(4, dialog.f7("checkorg", 0).size());
        // On 2020-06-15 only types 31 and 32 are valid. Without a date the F7 gives null and a tip
        // asking for a period.
        dialog.getModel().setValue("transferdate", "2020-06-15");
        List<Object> types = dialog.f7("typebasedata", 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals("[31, 32]", types.toString());
        dialog.getModel().setValue("transferdate", null);
        assertNull(dialog.f7("typebasedata", 0));
        assertEquals("[til_in_transfer_out_hand] tip: 暂无数据，请调整转出所属税期。", TestHost.last(host));
    }
}
