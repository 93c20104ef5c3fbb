/*
 * Runs one set of four months through both chart helpers and prints each chart's text. The tax
 * amounts include zero, a fraction and a negative. The income helper also takes invoice counts, so
 * it fills a tax chart and a count chart from the same months.
 */
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.chart.PointLineChart;
import kd.taxc.til.formplugin.helper.IncomeOutTotalChartHelper;
import kd.taxc.til.formplugin.helper.PointIncomeChartHelper;

/** Draws both chart helpers on stand-in line charts and prints what each chart holds. */
public class ChartExample {
    public static void main(String[] args) {
        List<String> months = Arrays.asList("2026-01", "2026-02", "2026-03", "2026-04");
        // The tests expect a zero amount to be left out as a point, while the fraction and the
        // negative stay.
        List<BigDecimal> taxes = Arrays.asList(new BigDecimal("1200.50"), BigDecimal.ZERO, new BigDecimal("0.75"), new BigDecimal("-0.4"));
        List<Integer> counts = Arrays.asList(3, 0, 1, 12);

        PointLineChart outTotal = new PointLineChart();
        new IncomeOutTotalChartHelper().drawChart(outTotal, months, taxes);
        System.out.println("IncomeOutTotalChartHelper:\n" + outTotal);

        PointLineChart tax = new PointLineChart();
        PointLineChart count = new PointLineChart();
        new PointIncomeChartHelper().drawChart(tax, count, months, taxes, counts);
        System.out.println("\nPointIncomeChartHelper, taxes:\n" + tax + "\n\nPointIncomeChartHelper, invoice counts:\n" + count);
    }
}
