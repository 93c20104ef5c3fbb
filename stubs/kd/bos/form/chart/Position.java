// Stand-in for the host platform's API (not part of the product): a side of a chart.
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom
}
