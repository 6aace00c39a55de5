/*
 * Exercises BillCalculator as plain JUnit, with no Android runtime. Each test feeds readings
 * through addMonthlyTariff, addDualReading or addTripleReading, then reads the formatted strings
 * left in detailRows and summaryRows, or the numeric fee fields after computeDisplayTotal. The
 * default locale is forced to US so grouping commas and decimal points are predictable, and
 * restored afterwards for the rest of the JVM. Rows accumulate across calls in one test, so
 * expected indexes depend on how many rows earlier calls produced.
 */
package com.meldazo.facturesonelgaz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Locale;

/** The rules the estimate rests on: tiers, meter rollover, period bands, fees and the stamp duty. */
public class BillCalculatorTest {
    private final Locale locale = Locale.getDefault();
    private BillCalculator calculator;

    @Before
    public void englishNumbers() {
        Locale.setDefault(Locale.US);
        // Created after the locale is set, so each test starts with empty rows and US number
        // formatting.
        calculator = new BillCalculator();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Collects column 0, the tier quantity, of count consecutive detail rows starting at index
     * from.
     */
    private String[] quantities(int from, int count) {
        String[] cells = new String[count];
        for (int i = 0; i < count; i++) {
            // detailRows keeps growing across resetTariffs, so callers pass the running offset:
            // M54 fills rows 0 to 4 and NM54 rows 5 to 8. M23 then fills 9 to 13, so NM23 starts
            // at 14.
            cells[i] = calculator.detailRows.get(from + i)[0];
        }
        return cells;
    }

    @Test
    public void tiersScaleWithThePeriodAndDifferByTariff() {
        // M54 over 3 months: 125, 125, then 750 wide, then the rest.
        calculator.addMonthlyTariff("M54", 1300, 1000, 3, 1.0, 6);
        // 1300 − 1000 = 300 kWh over 3 months fills two 125-wide tiers (250) and leaves 50 for the
        // third.
        assertArrayEquals(new String[]{"125", "125", "50", "0"}, quantities(0, 4));
        assertEquals("300 kwh", calculator.summaryRows.get(0)[1]);
        assertEquals("85.74", calculator.summaryRows.get(0)[2]);

        // NM54 bills the first two bands together.
        calculator.resetTariffs();
        calculator.addMonthlyTariff("NM54", 1300, 1000, 3, 1.0, 6);
        // NM54 shows its combined first band as a single 250 row, then the same 50 remainder.
        assertArrayEquals(new String[]{"250", "50", "0"}, quantities(5, 3));

        // Gas limits are widths of successive tiers, after the coefficient: 200 m3 × 10 = 2000 th.
        calculator.resetTariffs();
        calculator.addMonthlyTariff("M23", 300, 100, 3, 10, 1.0);
        // (300 − 100) × 10 = 2000 th: the first tier takes 1,125 and the second the remaining 875,
        // with US grouping commas.
        assertArrayEquals(new String[]{"1,125", "875", "0", "0"}, quantities(9, 4));
        // summaryRows also survives resetTariffs: M54 is row 0 and NM54 row 1, so M23 is row 2,
        // and its label joins volume and energy.
        assertEquals("200 m3-2,000 th", calculator.summaryRows.get(2)[1]);
        assertEquals("93.2", calculator.summaryRows.get(2)[2]);

        // NM23 bills at least the whole first slot.
        calculator.resetTariffs();
        calculator.addMonthlyTariff("NM23", 110, 100, 3, 10, 1.0);
        // (110 − 100) × 10 = 100 th, yet the first row bills 2,500, so the whole first slot is
        // charged however small the use.
        assertArrayEquals(new String[]{"2,500", "0", "0"}, quantities(14, 3));
    }

    @Test
    public void aRolledOverMeterCountsOnAndALowerReadingCountsZero() {
        // Old 9990, new 15: the meter wrapped past 9999, so the use is 10000 − 9990 + 15 = 25.
        calculator.addMonthlyTariff("M54", 15, 9990, 3, 1.0, 0);
        assertEquals("25 kwh", calculator.summaryRows.get(0)[1]);

        calculator.resetTariffs();
        calculator.addMonthlyTariff("M54", 400, 500, 3, 1.0, 0);
        // Old 500, new 400 is not taken as a rollover, so the use is 0 rather than negative;
        // summary row 1 because row 0 is kept from the call above.
        assertEquals("0 kwh", calculator.summaryRows.get(1)[1]);

        // Each register of a dual meter is adjusted on its own: 9950 → 50 is 100, 300 → 200 is 0.
        calculator.addDualReading("M53", 50, 200, 9950, 300, 0);
        // The two registers' uses are summed into one summary row: 100 + 0 = 100.
        assertEquals("100 kwh", calculator.summaryRows.get(2)[1]);
    }

    @Test
    public void periodBandsFollowTheDayCount() {
        // Each pair is a day count and the period it must give, placed on both sides of each edge
        // (14/15, 44/45, 74/75) so every boundary is checked.
        long[][] bands = {{14, 0}, {15, 1}, {44, 1}, {45, 2}, {74, 2}, {75, 3}, {104, 3}};
        for (long[] band : bands) {
            calculator.setPeriodFromDays(band[0]);
            assertEquals("days " + band[0], band[1], calculator.getPeriod());
        }
        calculator.setPeriodFromDays(30);
        calculator.setPeriodFromDays(105);
        // 105 falls outside every band, and the period stays 1, the value the 30-day call just
        // set, so an out-of-range count leaves the previous period unchanged.
        assertEquals(1, calculator.getPeriod());
    }

    @Test
    public void stampDutyHasAFloorABandAPerHundredRateAndACap() {
        calculator.addMonthlyTariff("M54", 10, 0, 1, 1.0, 0);
        // 10 kWh gives an amount under the floor, so no duty is charged.
        assertEquals("0", calculator.computeSurcharge());

        calculator.reset();
        calculator.addMonthlyTariff("M54", 20, 0, 1, 1.0, 0);
        // 20 kWh lands in the band that pays a flat 5.
        assertEquals("5", calculator.computeSurcharge());

        // 5106.43 gives 51 plus 1 for the remainder.
        calculator.reset();
        calculator.resetTariffs();
        calculator.addMonthlyTariff("M54", 1000, 0, 3, 1.0, 0);
        assertEquals("52", calculator.computeSurcharge());

        calculator.reset();
        calculator.addMonthlyTariff("M54", 100000, 0, 1, 1.0, 0);
        // A very large reading shows the duty stops at 2500 however high the amount.
        assertEquals("2500", calculator.computeSurcharge());
    }

    @Test
    public void feesFollowConsumptionTariffsAndOptions() {
        // 200 kWh on a household M51 meter earns the 50 extra fee on the first estimate.
        calculator.addTripleReading("M51", 150, 40, 10, 0, 0, 0, 0);
        calculator.computeDisplayTotal(false, false, false, false, false, false);
        // The three registers add up: 150 + 40 + 10 = 200.
        assertEquals(200, calculator.totalConsumption, 0);
        assertEquals(50, calculator.extraFee);
        assertEquals(150, calculator.fixedFee);

        // A non-household gas tariff quadruples the fixed fee; the daira option halves it; a
        // non-household bill gets no extra fee.
        calculator = new BillCalculator();
        calculator.addMonthlyTariff("M54", 200, 0, 3, 1.0, 0);
        calculator.addMonthlyTariff("NM23", 10, 0, 3, 1.0, 1.0);
        calculator.computeDisplayTotal(true, false, true, false, false, false);
        // The 150 fixed fee quadrupled to 600, then halved by the daira option, gives 300.
        assertEquals(300, calculator.fixedFee);
        assertEquals(0, calculator.extraFee);

        // Support in the high plateaux: 2.71676 per kWh above 125, and the levy when asked.
        calculator = new BillCalculator();
        calculator.addMonthlyTariff("M54", 200, 0, 3, 1.0, 0);
        calculator.computeDisplayTotal(false, false, false, false, true, true);
        // (200 − 125) × 2.71676 = 75 × 2.71676 = 203.757.
        assertEquals(203.757, calculator.rebate, 0.001);
        assertEquals(966.24, calculator.levy, 0);

        // At 375 kWh the slope meets the cap.
        calculator = new BillCalculator();
        calculator.addMonthlyTariff("M54", 375, 0, 3, 1.0, 0);
        calculator.computeDisplayTotal(false, false, false, false, true, false);
        // (375 − 125) × 2.71676 = 250 × 2.71676 = 679.19, the point where the slope reaches the
        // cap.
        assertEquals(679.19, calculator.rebate, 0.001);
    }
}
