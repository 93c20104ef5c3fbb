// Stand-in for the host platform's API (not part of the product): the kind of a chart axis.
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
