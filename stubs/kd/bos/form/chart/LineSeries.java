// Stand-in for the host platform's API (not part of the product): a line of a chart: its name, color, label and points.
package kd.bos.form.chart;

import java.util.Arrays;

public class LineSeries {
    private final String name;
    private String itemColor;
    private Label label;
    private Number[] data = new Number[0];

    public LineSeries(String name) {
        this.name = name;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public Number[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return name + " color=" + itemColor + " label=" + label + " data=" + Arrays.toString(data);
    }
}
