// Stand-in for the host platform's API (not part of the product): listens to an entry grid's data binding.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EventObject e) {
    }
}
