/*
 * Draws one line chart of an amount per month on a platform PointLineChart, with months on a
 * horizontal category axis and amounts on a vertical value axis. drawChart hands the chart and
 * lists to loadPointLineChart, which builds both axes, adds one grey series, sets margins and
 * legend position, and finally refreshes the chart. Months and amounts are matched by position,
 * and months whose amount equals zero are left without a point.
 */
package kd.taxc.til.formplugin.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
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
 * 进项转出税额折线图绘制辅助类
 *
 */
public class IncomeOutTotalChartHelper {

    /**
     * Always returns null, so callers get nothing back and see the result only on the refreshed
     * chart.
     */
    public Map<String, List> drawChart(PointLineChart pointLineChart,
        List<String> monthList,
        List<BigDecimal> totalHJDkseList) {
        // The type argument "1" is not read anywhere in loadPointLineChart.
        loadPointLineChart(pointLineChart, monthList, totalHJDkseList,"1");
        return null;
    }

    private void loadPointLineChart(PointLineChart pointLineChart,
        List<String> monthList,
        List<BigDecimal> totalHJDkseList,
        String type) {

        // True puts the category axis on x, and the negated flag puts the value axis on y.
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
        textstyle.put("fontSize", 14);
        axislabel.put("textStyle", textstyle);
        categoryAxis.setPropValue("axisLabel", axislabel);

        // monthList is passed as the value axis's categories as well as the category axis's.
        Axis valueAxis = createValueAxis(pointLineChart, "", monthList,!isX);
        Map<String, Object> yAxisnametextstyle = Maps.newHashMap();
        yAxisnametextstyle.put("color", "#000000");
        yAxisnametextstyle.put("fontSize", 16);
        valueAxis.setPropValue("nameTextStyle", yAxisnametextstyle);

        categoryAxis.setCategorys(monthList);
        // 进项转出税额
        createLineSeries(pointLineChart,
            ResManager.loadKDString("进项转出税额", "IncomeOutTotalChartHelper_0", "taxc-til", new Object[0]),
            totalHJDkseList.toArray(new Number[0]), "#666666");

        // Margins and legend offset are set before refresh so the chart redraws with them in one
        // pass.
        pointLineChart.setMargin(Position.right, "80px");
        pointLineChart.setMargin(Position.top, "80px");
        pointLineChart.setMargin(Position.left, "80px");
        pointLineChart.setLegendPropValue("top", "8%");

        // Comes after all axis and series setup, since nothing configured later is part of this
        // redraw.
        pointLineChart.refresh();
    }

    /**
     * Ticks on the category axis are hidden; only the month labels appear along it.
     */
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

    /**
     * The value axis keeps its labels visible and draws dotted light-grey split lines across the
     * plot.
     */
    private Axis createValueAxis(PointLineChart pointLineChart, String name, List<String> dimensions, boolean isx) {
        Axis axis = null;
        if (isx) {
            axis = pointLineChart.createXAxis(name, AxisType.value);
        } else {
            axis = pointLineChart.createYAxis(name, AxisType.value);
        }
        axis.setCategorys(dimensions);

        Map<String, Object> axisTick = Maps.newHashMap();
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);

        Map<String, Object> splitLine = Maps.newHashMap();
        Map<String, Object> lineStyle = Maps.newHashMap();
        Map<String, Object> axisLabel = Maps.newHashMap();
        axisLabel.put("show", Boolean.TRUE);
        axis.setPropValue("axisLabel", axisLabel);
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);

        return axis;
    }

    /**
     * The values array is changed in place; drawChart passes a fresh array from toArray, so the
     * caller's list is not altered.
     */
    private void createLineSeries(PointLineChart pointLineChart, String name, Number[] values, String color) {
        LineSeries lineSeries = pointLineChart.createSeries(name);
        Label label = new Label();
        label.setShow(false);
        label.setColor("#666666");
        lineSeries.setLabel(label);

        lineSeries.setItemColor(color);
        // 值为0的点不显示
        for (int i = 0; i < values.length; i++) {
            Number n = values[i];
            // Only a value equal to 0 is blanked. A null element throws NullPointerException.
            if (n.doubleValue() == 0) {
                // For example [1200.50, 0.00, 300] becomes [1200.50, null, 300], so the second
                // month shows a gap instead of a point at zero.
                values[i] = null;
            }
        }

        // The series takes the array after zeros are blanked, so the null entries reach the chart.
        lineSeries.setData(values);
    }
}
