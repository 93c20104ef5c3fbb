/*
 * Checks the adjustment-history tab of bill 900's detail dialog after one pending adjustment that
 * has not been saved. The history must list the stored and pending records together, and its close
 * button must close the whole dialog.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.taxc.til.TestHost;

class TilDraftEditFormPluginTest {
    private final FormHost host = TestHost.start("proportion.json");

    @Test
    void historyShowsStoredAndPendingRecordsOldestFirstAndItsCloseClosesTheDialog() {
        HostView bill = TransferOutProportionFormPluginTest.bill(host, 900);
        TransferOutProportionFormPluginTest.adjust(host, bill, "viewandmodify", 20, "改");
        bill.click("viewandmodify");
        // The pending records reach the dialog through its custom parameters, under the same key
        // the bill's page cache uses.
        assertTrue(host.current().getParentView().getFormShowParameter().getCustomParams().containsKey("adjustRecords_viewandmodify"));
        host.current().getParentView().selectTab("tabap_adjust_record");
        HostView history = host.current();
        // The stored records come first, oldest first, and the pending one comes last.
        assertEquals("[旧 5, 手工 -2, 新 8, 改 20]", history.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("tzsm") + " " + r.getString("tzszh")).collect(Collectors.toList()).toString());
        history.click("close");
        assertEquals("[til_proportion_bill]", host.openViews().toString());
    }
}
