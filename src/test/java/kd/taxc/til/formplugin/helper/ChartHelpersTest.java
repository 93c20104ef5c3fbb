/*
 * Draws both chart helpers over four months and checks the category labels, the data points and
 * the y-axis bounds each chart ends up with.
 */
package kd.taxc.til.formplugin.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.chart.PointLineChart;

class ChartHelpersTest {
    private final List<String> months = Arrays.asList("2026-01", "2026-02", "2026-03", "2026-04");
    /**
     * 0.00 has scale 2, so it is not equal to BigDecimal.ZERO under equals. The expected null at
     * index 1 therefore shows that zero is found by numeric value.
     */
    private final List<BigDecimal> taxes = Arrays.asList(new BigDecimal("12.5"), new BigDecimal("0.00"),
            new BigDecimal("0.75"), new BigDecimal("-0.4"));

    @Test
    void outTotalChartDrawsTheMonthsAndLeavesOutOnlyZeroPoints() {
        PointLineChart chart = new PointLineChart();
        new IncomeOutTotalChartHelper().drawChart(chart, months, taxes);
        assertTrue(chart.toString().contains("categories=" + months));
        // Only the zero becomes null; the fraction 0.75 and the negative -0.4 stay as points.
        assertArrayEquals(new Number[]{taxes.get(0), null, taxes.get(2), taxes.get(3)}, chart.getSeries().get(0).getData());
    }

    @Test
    void incomeChartsDrawTaxesAndCountsLeavingOutOnlyZeroPointsOnAnAxisThatHoldsThemAll() {
        PointLineChart tax = new PointLineChart();
        PointLineChart count = new PointLineChart();
        new PointIncomeChartHelper().drawChart(tax, count, months, taxes, Arrays.asList(3, 0, 1, 12));
        assertArrayEquals(new Number[]{taxes.get(0), null, taxes.get(2), taxes.get(3)}, tax.getSeries().get(0).getData());
        assertArrayEquals(new Number[]{3, null, 1, 12}, count.getSeries().get(0).getData());
        assertTrue(count.toString().contains("categories=" + months));
        // The tax axis spans the smallest to the largest amount. The count axis bottom is 0.0 even
        // though the zero count is left out as a point, and both bounds print as doubles, for
        // example 12.0.
        assertTrue(tax.toString().contains("max=12.5, min=-0.4"), tax.toString());
        assertTrue(count.toString().contains("max=12.0, min=0.0"), count.toString());
    }
}
