/*
 * Checks that "viewandmodify1" opens a tabbed dialog for the totalsales field. The dialog's
 * parameters come from the bill, and its detail tab embeds the list page. Switching tabs opens
 * each tab's page only once.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.taxc.til.TestHost;

class TilEditSelectFormPluginTest {
    private final FormHost host = TestHost.start("proportion.json");

    @Test
    void aButtonOpensTheDialogWithItsFieldAndEachTabPageOnce() {
        HostView bill = TransferOutProportionFormPluginTest.bill(host, 900);
        // The amount passed to the dialog is the field's current value, so it is set to 1000
        // first.
        bill.getModel().setValue("totalsales", 1000);
        bill.click("viewandmodify1");
        HostView page = host.current();
        HostView dialog = page.getParentView();
        Map<String, Object> params = dialog.getFormShowParameter().getCustomParams();
        // The parameters carry the caption, amount 1000, org 100, the bill id 900 as parentId, and
        // the period with its month's first and last days.
        assertEquals("til_proportion_bill_form totalsales 进项转出比例分摊明细-全部销售额 1000 100 900 2026-10 2026-10-01 2026-10-31",
                String.join(" ", dialog.getEntityId(), (String) params.get("fieldName"), (String) params.get("customCaption"),
                        ((BigDecimal) params.get("amount")).toPlainString(), params.get("orgId").toString(), (String) params.get("parentId"),
                        (String) params.get("taxperiod"), (String) params.get("startDate"), (String) params.get("endDate")));
        assertEquals("til_proportion_bill_list", page.getEntityId());
        // The embedded list's sum starts from the passed amount of 1000.
        assertEquals(1000, page.getModel().getDataEntity().getInt("sumamount"));

        dialog.selectTab("tabap_adjust_record");
        assertEquals("til_draft_edit_list", host.current().getEntityId());
        // Going back to the record tab reuses its page, so the open views hold one page of each
        // kind.
        dialog.selectTab("tabap_data_detail");
        dialog.selectTab("tabap_adjust_record");
        assertEquals("[til_proportion_bill, til_proportion_bill_form, til_proportion_bill_list, til_draft_edit_list]", host.openViews().toString());
    }
}
