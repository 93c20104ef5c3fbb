// Stand-in for the host platform's API (not part of the product): a tab with its pages, the current one first until another is chosen.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<String> pages = new ArrayList<>();
    private String currentTab;
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public List<String> getPages() {
        return pages;
    }

    public String getCurrentTab() {
        return currentTab != null ? currentTab : pages.isEmpty() ? null : pages.get(0);
    }

    public void activeTab(String page) {
        this.currentTab = page;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return listeners;
    }
}
