// Stand-in for the host platform's API (not part of the product): a list's grid; it counts its refreshes.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    private int refreshCount;

    public void refresh() {
        refreshCount++;
    }

    public void refreshData() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
