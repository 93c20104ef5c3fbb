// Stand-in for the host platform's API (not part of the product): listens to grid links.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
