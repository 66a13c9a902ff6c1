package com.talrotia.chart.ui.ti.parameter;

import com.talrotia.chart.ui.ti.TiParameter;

/**
 * Settings for five moving-average lines. The defaults are 10, 20, 50, 100 and 250 days, with the
 * first four flags true and the fifth false. Each dayN pairs with smaN by index.
 */
public class MaParameter extends TiParameter {
    /**
     * The MA Day1 interval.
     */
    int day1 = 10;

    /**
     * The MA Day2 interval.
     */
    int day2 = 20;

    /**
     * The MA Day3 interval.
     */
    int day3 = 50;

    /**
     * The MA Day4 interval.
     */
    int day4 = 100;

    /**
     * The MA Day5 interval.
     */
    int day5 = 250;

    /**
     * The MA type.
     */
    int type = 0;


    /**
     * Flag N goes with dayN, and only sma5 starts false.
     */
    boolean sma1 = true;
    boolean sma2 = true;
    boolean sma3 = true;
    boolean sma4 = true;
    boolean sma5 = false;

    /**
     * Constructor.
     */
    public MaParameter() {
    }

    /**
     * Constructor.
     *
     * @param maDay1 Day interval.
     * @param maDay2 Day interval.
     * @param maDay3 Day interval.
     * @param maDay4 Day interval.
     * @param maDay5 Day interval.
     * @param maType MA type.
     * @param isSMA1 Day1 SMA.
     * @param isSMA2 Day2 SMA.
     * @param isSMA3 Day3 SMA.
     * @param isSMA4 Day4 SMA.
     * @param isSMA5 Day5 SMA.
     */
    public MaParameter(int maDay1, int maDay2, int maDay3, int maDay4, int maDay5, int maType, boolean isSMA1, boolean isSMA2, boolean isSMA3, boolean isSMA4, boolean isSMA5) {
        // The arguments are the five days, then the type, then the five flags. Swapping an int and
        // a boolean fails to compile, but swapping two days does not.
        setDay1(maDay1);
        setDay2(maDay2);
        setDay3(maDay3);
        setDay4(maDay4);
        setDay5(maDay5);
        setType(maType);
        setSma1(isSMA1);
        setSma2(isSMA2);
        setSma3(isSMA3);
        setSma4(isSMA4);
        setSma5(isSMA5);
    }

    public int getDay1() {
        return day1;
    }

    public int getDay2() {
        return day2;
    }

    public int getDay3() {
        return day3;
    }

    public int getDay4() {
        return day4;
    }

    public int getDay5() {
        return day5;
    }


    public boolean getSma1() {
        return sma1;
    }

    public boolean getSma2() {
        return sma2;
    }

    public boolean getSma3() {
        return sma3;
    }

    public boolean getSma4() {
        return sma4;
    }

    public boolean getSma5() {
        return sma5;
    }

    public int getType() {
        return type;
    }

    public void setDay1(int maDay1) {
        this.day1 = maDay1;
    }

    public void setDay2(int maDay2) {
        this.day2 = maDay2;
    }

    public void setDay3(int maDay3) {
        this.day3 = maDay3;
    }

    public void setDay4(int maDay4) {
        this.day4 = maDay4;
    }

    public void setDay5(int maDay5) {
        this.day5 = maDay5;
    }

    public void setSma1(boolean isSMA1) {
        this.sma1 = isSMA1;
    }

    public void setSma2(boolean isSMA2) {
        this.sma2 = isSMA2;
    }

    public void setSma3(boolean isSMA3) {
        this.sma3 = isSMA3;
    }

    public void setSma4(boolean isSMA4) {
        this.sma4 = isSMA4;
    }

    public void setSma5(boolean isSMA5) {
        this.sma5 = isSMA5;
    }

    public void setType(int maType) {
        this.type = maType;
    }
}
