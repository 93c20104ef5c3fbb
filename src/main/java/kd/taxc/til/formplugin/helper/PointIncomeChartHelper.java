/*
 * Draws the same monthly figures as two platform line charts, one for amounts and one for invoice
 * counts, sharing the same month categories. drawChart calls loadPointLineChart twice with type
 * "1" and "2"; each call picks the matching list, sizes a hidden value axis around those values,
 * adds one grey series and refreshes that chart. Values are matched to months by position, zero
 * values are left without a point, and tooltips are turned off on both charts.
 */
package kd.taxc.til.formplugin.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;

/**
 * 税期折线图绘制辅助类
 *
 */
public class PointIncomeChartHelper {

    /**
     * Five fixed entries for the value axis, matching the 0 to 4 range that createValueAxis sets at the least.
     */
    private static final List<String> TYPES = Arrays.asList("0", "1", "2", "3", "4");

    /**
     * Always returns null; both charts are updated in place instead.
     */
    public Map<String, List> drawChart(PointLineChart pointLineChart,
        PointLineChart countLineChart,
        List<String> monthList,
        List<BigDecimal> totalHJDkseList,
        List<Integer> fpTotalList) {
        loadPointLineChart(pointLineChart, monthList, totalHJDkseList,fpTotalList,"1");
        // Both calls share monthList, so the two charts show the same months in the same order.
        loadPointLineChart(countLineChart, monthList, totalHJDkseList,fpTotalList,"2");
        return null;
    }

    private void loadPointLineChart(PointLineChart pointLineChart,
        List<String> monthList,
        List<BigDecimal> totalHJDkseList,
        List<Integer> fpTotalList,
        String type) {

        boolean isX = true;

        Axis categoryAxis = createCategoryAxis(pointLineChart, "", isX);
        Map<String, Object> nametextstyle = Maps.newHashMap();
        nametextstyle.put("color", "#000000");
        nametextstyle.put("fontSize", 16);
        categoryAxis.setPropValue("nameTextStyle", nametextstyle);
        categoryAxis.setPropValue("nameLocation", "end");
        categoryAxis.setPropValue("position", "bottom");

        Map<String, Object> axislabel = Maps.newHashMap();
        Map<String, Object> textstyle = Maps.newHashMap();
        textstyle.put("color", "#000000");
        textstyle.put("fontSize", "16");
        axislabel.put("textStyle", textstyle);
        categoryAxis.setPropValue("axisLabel", axislabel);

        categoryAxis.setCategorys(monthList);

        // 类型为"1"时取税额数据，否则取发票数量数据
        Number[] values = "1".equalsIgnoreCase(type) ? totalHJDkseList.toArray(new Number[0]) : fpTotalList.toArray(new Integer[0]);
        // The axis is built before the series on purpose: createValueAxis reads every element with
        // doubleValue, while createLineSeries later writes null over zeros in this same array, so
        // the reverse order would throw NullPointerException.
        createValueAxis(pointLineChart, ResManager.loadKDString("万元", "PointIncomeChartHelper_0", "taxc-til", new Object[0]), TYPES,!isX, values);

        createLineSeries(pointLineChart,
            ResManager.loadKDString("税期", "PointIncomeChartHelper_1", "taxc-til", new Object[0]),
                values, "#666666");

        pointLineChart.setMargin(Position.right, "80px");
        pointLineChart.setMargin(Position.top, "80px");
        pointLineChart.setMargin(Position.left, "80px");
        pointLineChart.setLegendPropValue("top", "8%");
        // Tooltips are off, and the value axis hides its labels, so this chart shows no numbers on
        // hover or along the side.
        pointLineChart.setShowTooltip(false);
        pointLineChart.refresh();
    }

    private Axis createCategoryAxis(PointLineChart pointLineChart, String name, boolean isx) {
        Axis axis = null;
        if (isx) {
            axis = pointLineChart.createXAxis(name, AxisType.category);
        } else {
            axis = pointLineChart.createYAxis(name, AxisType.category);
        }

        Map<String, Object> axisTick = Maps.newHashMap();
        axisTick.put("interval", 0);
        axisTick.put("show", Boolean.FALSE);
        axisTick.put("grid", Position.left);
        axis.setPropValue("axisTick", axisTick);

        return axis;
    }

    private Axis createValueAxis(PointLineChart pointLineChart, String name, List<String> dimensions, boolean isx, Number[] values) {
        Axis axis = null;
        if (isx) {
            axis = pointLineChart.createXAxis(name, AxisType.value);
        } else {
            axis = pointLineChart.createYAxis(name, AxisType.value);
        }

        // The scale runs from 0 to 4, widened to take in every value, such as 12 invoices or a
        // negative amount, so that no point lies outside the axis.
        DoubleSummaryStatistics range = Arrays.stream(values).mapToDouble(Number::doubleValue).summaryStatistics();
        // With an empty array the statistics report a max of negative infinity and a min of
        // positive infinity, so the axis falls back to exactly 0 to 4; counts [3, 12, 0] give 0 to
        // 12.
        axis.setMax(Math.max(4, range.getMax()));
        axis.setMin(Math.min(0, range.getMin()));
        // TYPES supplies the five fixed entries to the value axis regardless of which list is
        // drawn.
        axis.setCategorys(dimensions);

        Map<String, Object> axisTick = Maps.newHashMap();
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);

        Map<String, Object> splitLine = Maps.newHashMap();
        Map<String, Object> lineStyle = Maps.newHashMap();
        Map<String, Object> axisLabel = Maps.newHashMap();
        // Axis labels are hidden, so the range set above only shapes the line and is never shown
        // as numbers.
        axisLabel.put("show", Boolean.FALSE);
        axis.setPropValue("axisLabel", axisLabel);
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);

        return axis;
    }

    private void createLineSeries(PointLineChart pointLineChart, String name, Number[] values, String color) {
        LineSeries lineSeries = pointLineChart.createSeries(name);
        Label label = new Label();
        label.setShow(false);
        label.setColor("#666666");
        lineSeries.setLabel(label);

        lineSeries.setItemColor(color);
        // 值为0的点不显示
        for (int i = 0; i < values.length; i++) {
            // An Integer array from the count list is written through this Number array; storing
            // null into it is allowed.
            Number n = values[i];
            // Only a value equal to 0 is blanked, for counts and amounts alike, and a null element
            // throws NullPointerException.
            if (n.doubleValue() == 0) {
                values[i] = null;
            }
        }

        // The series receives the array after zeros become null, leaving gaps at those months.
        lineSeries.setData(values);
    }

}
