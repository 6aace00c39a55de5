/*
 * Prices a utility bill from meter readings by adding billed elements one at a time and then
 * applying fees, rebates and a surcharge. Each addMonthlyTariff, addDualReading or
 * addTripleReading call appends detail and summary rows for one element. Electricity goes into
 * total, gas into cumulativeTotal, and electricity consumption is summed for the fee and rebate
 * rules. computeDisplayTotal then folds in gas, the fixed and extra fees, rebate and levy, adds
 * the surcharge and returns the formatted grand total. Tier thresholds are scaled in place per
 * call, so resetTariffs and reset must run before the next bill.
 */
package com.meldazo.facturesonelgaz;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

class BillCalculator {


    // Declaring the different VAT tiers available
    private final double[] taxRates = new double[]{0.09, 0.19};

    //one summary row per element of the bill
    List<String[]> summaryRows = new ArrayList<>();
    //detail rows of the tariffs table, each element ends with an empty row
    ArrayList<String[]> detailRows = new ArrayList<>();

    //default price is 50 DA
    int fixedFee = 50;
    //extra fee depending on the accumulated consumption
    int extraFee = 0;
    //when set, the fixed fee is multiplied by 4
    boolean isExempt = false;
    //enables the extra fee
    boolean isHousehold = false;
    //accumulated electricity consumption
    double totalConsumption = 0;
    //rebate is applied in certain cases where the price is diminished depending on the amount consumption
    double rebate = 0;
    //levy added to the price if the user belongs to a particular category
    double levy = 0;
    //bills with gas
    boolean isNonHouseholdGas = false;

    /**
     * Both formats use the default locale; the fraction digits are set only inside the add*
     * methods, so a total formatted before any element is added uses the NumberFormat defaults.
     */
    private NumberFormat moneyFormat = NumberFormat.getInstance();
    private NumberFormat numberFormat = NumberFormat.getInstance();



    //total price of a bill
    private double total = 0;
    //total price including the surcharge
    private double grandTotal = 0;

    //consumption of each meter register
    private double[] consumption = new double[]{0, 0, 0};

    /**
     * Set by setPeriodFromDays; it multiplies the electricity base in computeBase and the fixed
     * fee in setExempt, independently of the duration passed to addMonthlyTariff.
     */
    private int period = 3;
    /**
     * Per-month defaults that addMonthlyTariff multiplies in place; resetTariffs restores exactly
     * these values.
     */
    private double tier0Size = 41.666666666666664;
    private double tierLimitA = 375.0;
    private double tierLimitB = 458.3333333333333;
    private double tierLimitC = 1666.666666666667;
    private double tierWidth = 250;
    private double taxedBase = 26.22;
    //fixed gas charge
    private double gasCharge = 28.5;
    /**
     * The taxed amount of the most recent electricity element, kept only to add it to total.
     */
    private double lastBillAmount = 0;
    /**
     * Running sum of taxed gas elements, added into total by computeBill.
     */
    private double cumulativeTotal = 0;
    /**
     * Cost of the most recently added electricity element including its untaxed base; computeBill
     * takes the percentage rebates from it, so earlier elements do not count.
     */
    private double energyCost = 0;
    /**
     * Fraction of an element's energy cost taxed at 9%; the rest is taxed at 19%.
     */
    private double lowTierShare;
    /**
     * Set by computeSurcharge and read by computeTotal.
     */
    private int surcharge;
    private double baseAmount;


    //adjust energy measurement in some specific cases where the meter
    //cycles back from the beginning
    private int adjustReading(int oldValue, int newValue) {
        // Returns the reading the caller subtracts oldValue from. A rollover is assumed only when
        // the new reading has fewer digits and the old one has more than three digits and starts
        // with 9. Example: old 9990, new 15 gives "1" + "00" + "15" = 10015, so consumption is 25.
        String value1 = String.valueOf(oldValue);
        String value2 = String.valueOf(newValue);

        // Any other drop in the reading returns oldValue, so the caller computes zero consumption.
        if (newValue < oldValue) {
            if (value2.length() < value1.length()
                    & value1.length() > 3
                    & value1.charAt(0) == '9') {
                int charDiff = value1.length() - value2.length();
                StringBuilder buffer = new StringBuilder("1");
                for (int i = 0; i < charDiff; i++) {
                    buffer.append("0");
                }
                buffer.append(value2);
                oldValue = Integer.parseInt(buffer.toString());
            }
        } else {
            oldValue = newValue;
        }
        return oldValue;
    }

    //compute basePrice eT residential tariffs
    private void computeBase(double pmd, double s0, double e0) {
        // Example: pmd 3, s0 4.37, e0 0 and period 3 give 39.33, and 42.87 after the 9% tax.
        baseAmount = (e0 + (pmd * s0)) * period;
        taxedBase = baseAmount * 1.09;
    }


    private void setExempt(boolean exempt) {
        isExempt = exempt;
        // This multiplies the current fixedFee, so it relies on each add* call having set fixedFee
        // back to 50; calling computeBill twice compounds it. Example: non-household gas, period 3
        // gives 50 × 4 × 3 = 600.
        if (isExempt | isNonHouseholdGas) fixedFee = 4 * fixedFee;
        // With period 0, from a stay of under 15 days, the fixed fee becomes 0.
        fixedFee = period * fixedFee;
    }

    //extra surcharge added based on the accumulated consumption
    private void updateSurcharge(boolean nonHousehold, boolean exemption) {
        isExempt = exemption;
        // If isHousehold is false and no exemption applies, extraFee keeps its previous value.
        if (isExempt || nonHousehold) {
            extraFee = 0;
        } else {
            if (isHousehold) {
                double c = totalConsumption;
                if (c < 70) {
                    extraFee = 0;
                } else {
                    if (c < 190) {
                        extraFee = 25;
                    } else if (c < 390) {
                        extraFee = 50;
                    } else {
                        extraFee = 100;
                    }
                }
            }
        }
    }

    //LA LOGIQUE DE LA CALCULATION DE LA FACTURE

    //compute the basePrice of energy eT a specific details
    private void computeBill(boolean nonHousehold, boolean exemption, boolean halfFee,
                             boolean southSupport, boolean highPlateauSupport, boolean tax) {
        // A non-household bill never gets the extra fee.
        updateSurcharge(nonHousehold, exemption);
        // updateSurcharge and setExempt must run first, because halving works on the fee setExempt
        // has already scaled.
        setExempt(exemption);
        // Integer division: a fee of 600 becomes 300, and 75 becomes 37.
        if (halfFee) {
            fixedFee = fixedFee / 2;
        }
        //rebates based on the user for certain cases
        if (southSupport) {
            rebate = nonHousehold ? 0.25 * energyCost : 0.65 * energyCost;
        } else if (highPlateauSupport) {
            if (nonHousehold) {
                rebate = 0.10 * energyCost;
            } else {
                // Example: a household consumption of 200 gives 2.71676 × 75 = 203.757. At 375 the
                // formula would give 679.19, which is the flat value used from there on. At 125 or
                // below no rebate is set.
                if (totalConsumption > 125 && totalConsumption < 375) {
                    rebate = 2.7167600000000003 * (totalConsumption - 125);
                } else if (totalConsumption >= 375) {
                    rebate = 679.190;
                }
            }
        }
        //levy applied based on the user
        levy = tax ? 966.240 : 0;
        // Each call adds cumulativeTotal, the fees and the levy into total again, so it is run
        // once per bill after reset and after all elements are added.
        total = total - rebate + cumulativeTotal + fixedFee + extraFee + levy;
    }


    private void computeTotal(boolean nonHousehold, boolean exemption, boolean halfFee,
                              boolean southSupport, boolean highPlateauSupport, boolean levy) {
        computeBill(nonHousehold, exemption, halfFee, southSupport, highPlateauSupport, levy);
        // Reads the total just updated by computeBill, so the order of these two calls matters.
        computeSurcharge();
        grandTotal = total + surcharge;
    }


    /**
     * Entry point for the final figure; the flags select exemption, half fee, regional rebates and
     * the levy.
     */
    String computeDisplayTotal(boolean nonHousehold, boolean exemption, boolean halfFee,
                               boolean southSupport, boolean highPlateauSupport, boolean levy) {
        computeTotal(nonHousehold, exemption, halfFee, southSupport, highPlateauSupport, levy);
        return moneyFormat.format(grandTotal);
    }

    /**
     * Clears only the money accumulators; the rows, totalConsumption, isHousehold,
     * isNonHouseholdGas, extraFee and the scaled tariffs stay as they are.
     */
    void reset() {
        total = 0f;
        cumulativeTotal = 0f;
        rebate = 0f;
        levy = 0f;
    }

    /**
     * Maps days to billing months: under 15 gives 0, 15–44 gives 1, 45–74 gives 2, 75–104 gives 3.
     * Example: 60 days gives 2. From 105 days on, period is left unchanged.
     */
    void setPeriodFromDays(long days) {
        if (days >= 15) {
            if (days >= 45) {
                if (days >= 75) {
                    if (days < 105) {
                        period = 3;
                    }
                } else {
                    period = 2;
                }
            } else {
                period = 1;
            }
        } else {
            period = 0;
        }
    }

    /**
     * Bills one single-register element (electricity M54/NM54 or gas M23/NM23) over duration
     * months; other names only scale the tiers and compute the consumption.
     */
    void addMonthlyTariff(String elementName, int newVal, int oldVal, int duration, double gasCoefficient, double pmd) {
        moneyFormat.setMaximumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(0);
        // A duration of 0 still scales the thresholds by 1, but the gas charge below multiplies by
        // the raw duration and so becomes 0.
        int scale = duration == 0 ? 1 : duration;

        //adjust ranges of electricity thresholds based on consumption period
        tier0Size *= scale;
        tierWidth *= scale;
        tierLimitA *= scale;
        tierLimitB *= scale;
        tierLimitC *= scale;
        int value0 = adjustReading(oldVal, newVal);

        // Consumption is the possibly rollover-adjusted reading minus the old one.
        consumption[0] = value0 - oldVal;
        switch (elementName) {
            // Household electricity in four bands. Example with duration 3 and 300 kWh: 300 lies
            // between 250 and 1000, so the vector is [125, 125, 50, 0]. The first two bands are
            // taxed at 9% and the rest at 19%.
            case "M54":
                totalConsumption += consumption[0];
                fixedFee = 50;
                isHousehold = true;
                computeBase(pmd, 4.37, 0);

                double eA = 1.7787;
                double eB = 4.1789;
                double eC = 4.8120;
                double eD = 5.4796;
                double[] consumptionVector = {0, 0, 0, 0};
                if (consumption[0] < tier0Size) {
                    consumptionVector[0] = consumption[0];
                } else if (consumption[0] < 2 * tier0Size) {
                    consumptionVector[0] = tier0Size;
                    consumptionVector[1] = consumption[0] - tier0Size;
                } else if (consumption[0] < 2 * tier0Size + tierWidth) {
                    consumptionVector[0] = tier0Size;
                    consumptionVector[1] = tier0Size;
                    consumptionVector[2] = consumption[0] - (2 * tier0Size);
                } else {
                    consumptionVector[0] = tier0Size;
                    consumptionVector[1] = tier0Size;
                    consumptionVector[2] = tierWidth;
                    consumptionVector[3] = consumption[0] - (2 * tier0Size + tierWidth);
                }
                // The untaxed base is added so rebates apply to the base as well; the billed
                // amount below uses taxedBase instead.
                energyCost = consumptionVector[0] * eA + consumptionVector[1] * eB + consumptionVector[2] * eC
                        + consumptionVector[3] * eD;
                energyCost += baseAmount;
                detailRows.add(new String[]{numberFormat.format(consumptionVector[0]), "1.7787",
                        taxRates[0] * 100 + " %", moneyFormat.format(consumptionVector[0] * eA * 1.09)});
                detailRows.add(new String[]{numberFormat.format(consumptionVector[1]), "4.1789",
                        taxRates[0] * 100 + " %", moneyFormat.format(consumptionVector[1] * eB * 1.09)});
                detailRows.add(new String[]{numberFormat.format(consumptionVector[2]), "4.8120",
                        taxRates[1] * 100 + " %", moneyFormat.format(consumptionVector[2] * eC * 1.19)});
                detailRows.add(new String[]{numberFormat.format(consumptionVector[3]), "5.4796",
                        taxRates[1] * 100 + " %", moneyFormat.format(consumptionVector[3] * eD * 1.19)});

                detailRows.add(new String[]{});

                summaryRows.add(new String[]{elementName, numberFormat.format(consumption[0]) + " kwh",
                        moneyFormat.format(taxedBase),
                        moneyFormat.format(consumptionVector[0] * eA * 1.09 + consumptionVector[1] * eB
                                * 1.09
                                + consumptionVector[2] * eC * 1.19
                                + consumptionVector[3] * eD * 1.19
                                + taxedBase)});

                // The same sum as the summary's last column, kept unformatted to add to total.
                lastBillAmount = consumptionVector[0] * eA * 1.09 + consumptionVector[1] * eB
                        * 1.09
                        + consumptionVector[2] * eC * 1.19
                        + consumptionVector[3] * eD * 1.19
                        + taxedBase;
                total += lastBillAmount;

                break;
            case "NM54":
                totalConsumption += consumption[0];
                fixedFee = 50;
                computeBase(pmd, 4.37, 0);
                eB = 4.1789;
                eC = 4.8120;
                eD = 5.4796;
                consumptionVector = new double[]{0, 0, 0, 0};
                // Unlike M54 there is no 1.7787 tier, so the first two bands are billed together
                // at 4.1789; isHousehold is not set.
                if (consumption[0] < tier0Size * 2) {
                    // Example with duration 3 and 300 kWh: 300 is at least 250, so the vector is
                    // [250, 50, 0].
                    consumptionVector[0] = consumption[0];
                } else if (consumption[0] < 2 * tier0Size + tierWidth) {
                    consumptionVector[0] = 2 * tier0Size;
                    consumptionVector[1] = consumption[0] - (2 * tier0Size);
                } else {
                    consumptionVector[0] = 2 * tier0Size;
                    consumptionVector[1] = tierWidth;
                    consumptionVector[2] = consumption[0] - (2 * tier0Size + tierWidth);
                }
                energyCost = consumptionVector[0] * eB + consumptionVector[1] * eC + consumptionVector[2] * eD;
                energyCost += baseAmount;
                detailRows.add(new String[]{numberFormat.format(consumptionVector[0]), "4.1789",
                        taxRates[0] * 100 + " %", moneyFormat.format(consumptionVector[0] * eB * 1.09)});
                detailRows.add(new String[]{numberFormat.format(consumptionVector[1]), "4.8120",
                        taxRates[1] * 100 + " %", moneyFormat.format(consumptionVector[1] * eC * 1.19)});
                detailRows.add(new String[]{numberFormat.format(consumptionVector[2]), "5.4796",
                        taxRates[1] * 100 + " %", moneyFormat.format(consumptionVector[2] * eD * 1.19)});

                detailRows.add(new String[]{});

                summaryRows.add(new String[]{elementName, numberFormat.format(consumption[0]) + " kwh",
                        moneyFormat.format(taxedBase),
                        moneyFormat.format(consumptionVector[0] * eB * 1.09
                                + consumptionVector[1] * eC * 1.19
                                + consumptionVector[2] * eD * 1.19
                                + taxedBase)});

                lastBillAmount = consumptionVector[0] * eB * 1.09
                        + consumptionVector[1] * eC * 1.19
                        + consumptionVector[2] * eD * 1.19
                        + taxedBase;
                total += lastBillAmount;

                break;
            case "M23":
                fixedFee = 50;
                // The gas charge is multiplied in place, so it also compounds across calls until
                // resetTariffs. Example: duration 3 gives 28.5 × 3 × 1.09 = 93.195.
                gasCharge = gasCharge * duration * 1.09;
                consumptionVector = new double[]{0, 0, 0, 0};
                double t = 0.1682;
                double tA = 0.32450;
                double tB = 0.40250;
                double tC = 0.45990;

                String before = numberFormat.format(consumption[0]);
                // gasCoefficient converts the metered volume into the unit the gas tiers use, and
                // the summary shows both values, before and after.
                consumption[0] = consumption[0] * gasCoefficient;
                // With duration 3 the limits are 1125, 1375 and 5000, so a converted 3000 fills
                // [1125, 1375, 500, 0].
                if (consumption[0] < tierLimitA) {
                    consumptionVector[0] = consumption[0];
                } else if (consumption[0] < tierLimitA + tierLimitB) {
                    consumptionVector[0] = tierLimitA;
                    consumptionVector[1] = consumption[0] - tierLimitA;
                } else if (consumption[0] < tierLimitA + tierLimitB + tierLimitC) {
                    consumptionVector[0] = tierLimitA;
                    consumptionVector[1] = tierLimitB;
                    consumptionVector[2] = consumption[0] - (tierLimitA + tierLimitB);
                } else {
                    consumptionVector[0] = tierLimitA;
                    consumptionVector[1] = tierLimitB;
                    consumptionVector[2] = tierLimitC;
                    consumptionVector[3] = consumption[0] - (tierLimitA + tierLimitB + tierLimitC);
                }
                detailRows.add(new String[]{numberFormat.format(consumptionVector[0]), "0.1682",
                        taxRates[0] * 100 + " %", moneyFormat.format(consumptionVector[0] * t * 1.09)});
                detailRows.add(new String[]{numberFormat.format(consumptionVector[1]), "0.3245",
                        taxRates[0] * 100 + " %", moneyFormat.format(consumptionVector[1] * tA * 1.09)});
                detailRows.add(new String[]{numberFormat.format(consumptionVector[2]), "0.4025",
                        taxRates[1] * 100 + " %", moneyFormat.format(consumptionVector[2] * tB * 1.19)});
                detailRows.add(new String[]{numberFormat.format(consumptionVector[3]), "0.4599",
                        taxRates[1] * 100 + " %", moneyFormat.format(consumptionVector[3] * tC * 1.19)});
                detailRows.add(new String[]{});

                summaryRows.add(new String[]{elementName,
                        before + " m3-" + numberFormat.format(consumption[0]) + " th",
                        moneyFormat.format(gasCharge),
                        moneyFormat.format(consumptionVector[0] * t * 1.09
                                + consumptionVector[1] * tA * 1.09
                                + consumptionVector[2] * tB * 1.19
                                + consumptionVector[3] * tC * 1.19
                                + gasCharge)});

                // Gas goes into cumulativeTotal, not total, and never into totalConsumption or
                // energyCost, so it affects neither extraFee nor the rebates.
                cumulativeTotal += consumptionVector[0] * t * 1.09
                        + consumptionVector[1] * tA * 1.09
                        + consumptionVector[2] * tB * 1.19
                        + consumptionVector[3] * tC * 1.19
                        + gasCharge;

                break;
            case "NM23":
                fixedFee = 50;
                // isNonHouseholdGas makes setExempt quadruple the fixed fee for the whole bill,
                // even with no exemption.
                isNonHouseholdGas = true;
                // Compounds in place like the M23 charge.
                gasCharge = gasCharge * duration * 1.09;
                consumptionVector = new double[]{0, 0, 0};
                tA = 0.32450;
                tB = 0.40250;
                tC = 0.45990;

                before = numberFormat.format(consumption[0]);
                consumption[0] = consumption[0] * gasCoefficient;
                // The first band is filled to tierLimitA + tierLimitB even when the converted
                // consumption is smaller.
                if (consumption[0] < tierLimitA + tierLimitB) {
                    consumptionVector[0] = tierLimitA + tierLimitB;
                } else if (consumption[0] < tierLimitA + tierLimitB + tierLimitC) {
                    consumptionVector[0] = tierLimitA + tierLimitB;
                    consumptionVector[1] = consumption[0] - (tierLimitA + tierLimitB);
                } else {
                    consumptionVector[0] = tierLimitA + tierLimitB;
                    consumptionVector[1] = tierLimitC;
                    consumptionVector[2] = consumption[0] - (tierLimitA + tierLimitB + tierLimitC);
                }
                detailRows.add(new String[]{numberFormat.format(consumptionVector[0]), "0.3245",
                        taxRates[0] * 100 + " %", moneyFormat.format(consumptionVector[0] * tA * 1.09)});
                detailRows.add(new String[]{numberFormat.format(consumptionVector[1]), "0.4025",
                        taxRates[1] * 100 + " %", moneyFormat.format(consumptionVector[1] * tB * 1.19)});
                detailRows.add(new String[]{numberFormat.format(consumptionVector[2]), "0.4599",
                        taxRates[1] * 100 + " %", moneyFormat.format(consumptionVector[2] * tC * 1.19)});
                detailRows.add(new String[]{});

                summaryRows.add(new String[]{elementName, before + "m3-" + numberFormat.format(consumption[0]) + " th",
                        moneyFormat.format(gasCharge),
                        moneyFormat.format(consumptionVector[0] * tA * 1.09
                                + consumptionVector[1] * tB * 1.19
                                + consumptionVector[2] * tC * 1.19
                                + gasCharge)});

                cumulativeTotal += consumptionVector[0] * tA * 1.09
                        + consumptionVector[1] * tB * 1.19
                        + consumptionVector[2] * tC * 1.19
                        + gasCharge;

                break;
        }
    }

    //works for both household and non-household dual tariffs
    void addDualReading(String elementName, int newReading1, int newReading2, int oldReading1, int oldReading2, double pmd) {
        // Bills a two-register electricity element; the band split comes from the combined
        // consumption rather than duration-scaled tiers.
        moneyFormat.setMaximumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(0);
        // adjustReading takes the earlier reading first, then the current one.
        int value0 = adjustReading(oldReading1, newReading1);
        consumption[0] = value0 - oldReading1;
        int value1 = adjustReading(oldReading2, newReading2);
        consumption[1] = value1 - oldReading2;

        // Example: registers of 600 and 400 give a combined 1000, so lowTierShare is 250 / 1000 =
        // 0.25. Below 250 the whole cost is taxed at 9%.
        if (consumption[0] + consumption[1] < 250) {
            lowTierShare = 1;
        } else {
            lowTierShare = 250 / (consumption[0] + consumption[1]);
        }

        fixedFee = 50;
        // Accumulated before the switch, so an unrecognised name still adds its consumption and
        // resets fixedFee.
        totalConsumption = totalConsumption + consumption[0] + consumption[1];
        switch (elementName) {
            // No break: M53 sets isHousehold and then bills exactly as NM53.
            case "M53":
                isHousehold = true;
            case "NM53":
                computeBase(pmd, 14.81, 66.4);

                double tH = 4.8698;
                double tB = 1.2050;
                // Example for M53 with 600 and 400: 600 × 4.8698 + 400 × 1.205 = 3403.88.
                energyCost = consumption[0] * tH + consumption[1] * tB;

                // Both amount columns split the combined cost of both registers by lowTierShare,
                // not by register. With the example, 0.25 × 3403.88 × 1.09 ≈ 927.56 and 0.75 ×
                // 3403.88 × 1.19 ≈ 3037.96.
                detailRows.add(new String[]{numberFormat.format(consumption[0]), "4.8698",
                        numberFormat.format(taxRates[0] * 100) + " %",
                        moneyFormat.format(energyCost * lowTierShare * 1.09)});

                detailRows.add(new String[]{numberFormat.format(consumption[1]), "1.2050",
                        numberFormat.format(taxRates[1] * 100) + " %",
                        moneyFormat.format(energyCost * (1 - lowTierShare) * 1.19)});

                detailRows.add(new String[]{});
                summaryRows.add(new String[]{elementName, numberFormat.format(consumption[0] + consumption[1]) + " kwh",
                        moneyFormat.format(taxedBase),
                        moneyFormat.format(energyCost * lowTierShare * 1.09 +
                                energyCost * (1 - lowTierShare) * 1.19 + taxedBase)});

                lastBillAmount = energyCost * lowTierShare * 1.09 +
                        energyCost * (1 - lowTierShare) * 1.19 + taxedBase;
                // The base is added only after lastBillAmount is taken, so it feeds the rebates
                // without being billed twice.
                energyCost += baseAmount;
                total += lastBillAmount;

                break;
            // No break: M52 sets isHousehold and then bills exactly as NM52.
            case "M52":
                isHousehold = true;
            case "NM52":
                // Same flow as M53/NM53 with a higher demand charge and other unit prices.
                computeBase(pmd, 29.85, 66.4);
                double tHP = 8.1147;
                double tHC = 1.7807;
                energyCost = consumption[0] * tHP + consumption[1] * tHC;

                detailRows.add(new String[]{numberFormat.format(consumption[0]), "8.1147",
                        numberFormat.format(taxRates[0] * 100) + " %",
                        moneyFormat.format(energyCost * lowTierShare * 1.09)});

                detailRows.add(new String[]{numberFormat.format(consumption[1]), "1.7807",
                        numberFormat.format(taxRates[1] * 100) + " %",
                        moneyFormat.format(energyCost * (1 - lowTierShare) * 1.19)});

                detailRows.add(new String[]{});
                summaryRows.add(new String[]{elementName, numberFormat.format(consumption[0] + consumption[1]) + " kwh",
                        moneyFormat.format(taxedBase),
                        moneyFormat.format(energyCost * lowTierShare * 1.09 +
                                energyCost * (1 - lowTierShare) * 1.19 + taxedBase)});

                lastBillAmount = energyCost * lowTierShare * 1.09 +
                        energyCost * (1 - lowTierShare) * 1.19 + taxedBase;
                energyCost += baseAmount;
                total += lastBillAmount;

                break;
        }
    }

    //works for both household and non-household bills
    void addTripleReading(String elementName, int newReading1, int newReading2, int newReading3, int oldReading1, int oldReading2, int oldReading3, double pmd) {
        // Bills a three-register electricity element; any name is billed, and only M51 marks the
        // bill as household.
        moneyFormat.setMaximumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(0);

        fixedFee = 50;
        if (elementName.equals("M51")) {
            isHousehold = true;
        }
        int value0 = adjustReading(oldReading1, newReading1);
        consumption[0] = value0 - oldReading1;
        int value1 = adjustReading(oldReading2, newReading2);
        consumption[1] = value1 - oldReading2;
        int value2 = adjustReading(oldReading3, newReading3);
        consumption[2] = value2 - oldReading3;
        //accumulates the consumption of these readings
        totalConsumption = totalConsumption + consumption[0] + consumption[1] + consumption[2];

        // Same 250 split as addDualReading over the sum of all three registers.
        if (consumption[0] + consumption[1] + consumption[2] < 250) {
            lowTierShare = 1;
        } else {
            lowTierShare = 250 / (consumption[0] + consumption[1] + consumption[2]);
        }

        // The base uses a larger fixed term than the dual tariffs.
        computeBase(pmd, 29.85, 286.44);
        double tHP = 2.1645;
        double tHC = 1.2050;
        double tHPointe = 8.1147;
        energyCost = consumption[0] * tHP + consumption[1] * tHC + consumption[2] * tHPointe;

        detailRows.add(new String[]{numberFormat.format(consumption[0]), "2.1645",
                numberFormat.format(taxRates[0] * 100) + " %",
                moneyFormat.format(energyCost * lowTierShare * 1.09)});

        detailRows.add(new String[]{numberFormat.format(consumption[1]), "1.2050",
                numberFormat.format(taxRates[1] * 100) + " %",
                moneyFormat.format(energyCost * (1 - lowTierShare) * 1.19)});

        // The third register has no rate or amount of its own, because its cost is already inside
        // the two split rows above.
        detailRows.add(new String[]{numberFormat.format(consumption[2]), "8.1147", "", ""});
        detailRows.add(new String[]{});

        summaryRows.add(new String[]{elementName, numberFormat.format(consumption[0] + consumption[1] + consumption[2]) + " kwh",
                moneyFormat.format(taxedBase),
                moneyFormat.format(energyCost * lowTierShare * 1.09 +
                        energyCost * (1 - lowTierShare) * 1.19 + taxedBase)});

        // The taxed cost plus taxedBase; as in addDualReading, the base is added to energyCost
        // only afterwards.
        lastBillAmount = energyCost * lowTierShare * 1.09 +
                energyCost * (1 - lowTierShare) * 1.19 + taxedBase;
        energyCost += baseAmount;
        total += lastBillAmount;
    }

    /**
     * Before computeDisplayTotal this is only the taxed electricity; afterwards it holds
     * everything but the surcharge.
     */
    String getFormattedTotal() {
        return moneyFormat.format(total);
    }

    int getPeriod() {
        return period;
    }

    /**
     * Restores the per-month thresholds and the base and gas charges that addMonthlyTariff scales
     * in place; it leaves period as it is.
     */
    void resetTariffs() {
        tier0Size = 41.666666666666664;
        tierLimitA = 375.0;
        tierLimitB = 458.3333333333333;
        tierLimitC = 1666.666666666667;
        tierWidth = 250;
        taxedBase = 26.22;
        gasCharge = 28.5;
    }

    //surcharge computed from the bill total, capped at 2500
    String computeSurcharge() {
        // Totals under 20 carry no surcharge, and totals above 20 up to 500 carry a flat 5.
        if (total < 20) {
            surcharge = 0;
        } else if (total > 20 && total <= 500) {
            surcharge = 5;
        } else {
            // One unit per started hundred. Example: 1234.5 gives 12, and the remainder 34.5
            // raises it to 13.
            surcharge = (int) (total / 100);
            if (total % 100 > 0) {
                surcharge += 1;
            }
        }
        // The cap is reached for totals above 249,900.
        if (surcharge > 2500) surcharge = 2500;
        return String.valueOf(surcharge);
    }

}
