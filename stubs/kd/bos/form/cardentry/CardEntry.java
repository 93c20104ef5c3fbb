// Stand-in for the host platform's API (not part of the product): a card entry: its chosen card and the per-row enable, visible and custom properties
// of its fields.
package kd.bos.form.cardentry;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private int selectedCard = -1;
    private final Map<String, Object> childStates = new TreeMap<>();

    public void selectCard(int row) {
        selectedCard = row;
    }

    public int getSelectedCard() {
        return selectedCard;
    }

    public void selectRowsChanged(List<Integer> rows, List<Integer> oldRows) {
        selectRows(rows.stream().mapToInt(Integer::intValue).toArray());
    }

    public void setChildEnable(boolean enable, int row, String... keys) {
        for (String key : keys) {
            childStates.put(row + "." + key + ".enable", enable);
        }
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            childStates.put(row + "." + key + ".visible", visible);
        }
    }

    public void setCustomProperties(String entryKey, int row, Map<String, Object> properties) {
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            childStates.put(row + "." + property.getKey() + ".custom", property.getValue());
        }
    }

    /** row.field.state -> value, as the card entry was last told. */
    public Map<String, Object> getChildStates() {
        return childStates;
    }
}
