// Stand-in for the host platform's API (not part of the product): listens before a basedata list is shown.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
