/*
 * Checks that saving bill 900 after an adjustment moves the pending record from the bill's page
 * cache into til_draft_fetch_edit_list. It also checks that reopening the dialog reads the record
 * back.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.til.TestHost;

class TilDraftDrillServiceTest {
    private final FormHost host = TestHost.start("proportion.json");

    @Test
    void billSaveStoresThePendingRecordsAndTheDialogReadsThemBack() {
        HostView bill = TransferOutProportionFormPluginTest.bill(host, 900);
        TransferOutProportionFormPluginTest.adjust(host, bill, "viewandmodify", 20, "改");
        bill.invokeOperation("save");
        // Once the save succeeds, the cached pending records are gone.
        assertNull(bill.getPageCache().get("adjustRecords_viewandmodify"));
        // Filtering by bill id and remark picks out the record that this save just stored.
        DynamicObject stored = QueryServiceHelper.queryOne("til_draft_fetch_edit_list",
                "adjusttype,taxorg,tzszq,tzszh,tzsm,originamount,rowcode,datastatus,creator",
                new QFilter("draftid", "=", 900).and("tzsm", "=", "改").toArray());
        // The stored record holds the before and after amounts (8 and 20) and the 137 origin,
        // alongside org 100 and the row code.
        assertEquals("1 100 8 20 137 unablededucttax 1 1", String.join(" ", stored.getString("adjusttype"), stored.getString("taxorg"),
                stored.getString("tzszq"), stored.getString("tzszh"), stored.getString("originamount"), stored.getString("rowcode"),
                stored.getString("datastatus"), stored.getString("creator")));
        // After the save, bill 900 has four stored records.
        assertEquals(4, TransferOutProportionFormPluginTest.storedAdjustments(900));

        bill.click("viewandmodify");
        // The reopened rule card shows the stored adjustment of 20.
        assertEquals(20, host.current().getModel().getEntryRowEntity("entryentitycard", 0).getInt("cardadjustamount"));
    }
}
