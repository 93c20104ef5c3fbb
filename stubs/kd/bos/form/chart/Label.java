// Stand-in for the host platform's API (not part of the product): the point labels of a chart series.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Label {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public void setShow(boolean show) {
        props.put("show", show);
    }

    public void setColor(String color) {
        props.put("color", color);
    }

    @Override
    public String toString() {
        return props.toString();
    }
}
