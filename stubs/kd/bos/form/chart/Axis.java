// Stand-in for the host platform's API (not part of the product): a chart axis: its name, kind, categories, bounds and properties.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        props.put("name", name);
        props.put("type", type);
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void setCategorys(List<String> categories) {
        props.put("categories", categories);
    }

    public void setMax(Number max) {
        props.put("max", max);
    }

    public void setMin(Number min) {
        props.put("min", min);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
