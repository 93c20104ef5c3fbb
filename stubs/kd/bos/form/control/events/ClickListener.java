// Stand-in for the host platform's API (not part of the product): listens to control clicks.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject e);
}
