// Stand-in for the host platform's API (not part of the product): listens to tab changes.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
