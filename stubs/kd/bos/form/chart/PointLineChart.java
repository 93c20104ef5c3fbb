// Stand-in for the host platform's API (not part of the product): a line chart control that keeps what it is drawn with: axes, series, margins,
// legend, tooltip.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class PointLineChart extends Control {
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<LineSeries> series = new ArrayList<>();
    private final Map<Position, String> margins = new LinkedHashMap<>();
    private final Map<String, Object> legend = new LinkedHashMap<>();
    private boolean showTooltip = true;
    private int refreshCount;

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public LineSeries createSeries(String name) {
        LineSeries line = new LineSeries(name);
        series.add(line);
        return line;
    }

    public List<LineSeries> getSeries() {
        return series;
    }

    public void setMargin(Position position, String value) {
        margins.put(position, value);
    }

    public void setLegendPropValue(String key, Object value) {
        legend.put(key, value);
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    /**
     * Here refresh only counts its calls for toString, whereas the platform's chart control sends
     * the axes and series built so far to the client to redraw the chart.
     */
    public void refresh() {
        refreshCount++;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        xAxes.forEach(a -> s.append("x axis: ").append(a.getProps()).append('\n'));
        yAxes.forEach(a -> s.append("y axis: ").append(a.getProps()).append('\n'));
        series.forEach(l -> s.append("series: ").append(l).append('\n'));
        return s.append("margins: ").append(margins).append(" legend: ").append(legend)
                .append(" tooltip: ").append(showTooltip).append(" refreshed: ").append(refreshCount).toString();
    }
}
