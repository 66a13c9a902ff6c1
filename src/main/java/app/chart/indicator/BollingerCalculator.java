/*
 * Turns the closes of the attached data into three Bollinger band series through
 * TiMath.bollingerBands and keeps them in a three-slot array that every call reuses. calculate
 * must run before its output is read, and getSubTiNames prefers names set on the parameter over
 * the built-in ones.
 */
package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.BBollParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Produces the lower, middle and upper Bollinger bands, in the order BollPainter draws them.
 */
public class BollingerCalculator extends BaseIndicator {
    public BBollParameter parameter;
    /**
     * Slots 0, 1 and 2 hold the lower, middle and upper lists, and the same array is returned on
     * every call.
     */
    private ArrayList<Double>[] outputs;
    private String[] subTiNames = {"Lower BB", "Middle BB", "Upper BB"};

    public BollingerCalculator(BBollParameter parameter) {
        this.outputs = new ArrayList[3];
        this.parameter = parameter;
    }

    @Override
    public List[] calculate() {
        if (this.parameter == null || this.data == null || this.data.getHigh() == null || this.data.getLow() == null || this.data.getClose() == null) {
            return null;
        }
        // The BB labels are rebuilt on each call from the current days and deviations.
        this.parameter.RemovePara("BB");
        // With 20 days and 2.0 deviations the label is "20/2.0 BB".
        this.parameter.setPara("BB", this.parameter.getBollDays() + "/" + this.parameter.getNoStdDev() + " " + "BB", "");
        this.parameter.setPara("BB", "Upper BB:", "Upper BB");
        this.parameter.setPara("BB", "Middle BB:", "Middle BB");
        this.parameter.setPara("BB", "Lower BB:", "Lower BB");
        ArrayList<Double> upper = new ArrayList();
        ArrayList<Double> middle = new ArrayList();
        ArrayList<Double> percentB = new ArrayList();
        ArrayList<Double> bandWidth = new ArrayList();
        ArrayList<Double> lower = new ArrayList();
        // The inputs are checked for null above, so false here means bollDays is zero or less;
        // percentB and bandWidth are computed but dropped.
        boolean ok = TiMath.bollingerBands(this.data.getHigh(), this.data.getLow(), this.data.getClose(), this.parameter.getBollDays(), this.parameter.getNoStdDev(), upper, middle, percentB, bandWidth, lower);
        if (ok) {
            this.outputs[0] = lower;
            this.outputs[1] = middle;
            this.outputs[2] = upper;
        }
        // A failed call leaves the slots with the previous call's lists, or nulls on the first
        // call.
        return this.outputs;
    }

    @Override
    public TiParameter getParameter() {
        return this.parameter;
    }

    @Override
    public String[] getSubTiNames() {
        String[] temp = this.parameter.getSubTiName();
        if (temp != null && temp.length > 0) {
            this.subTiNames = temp;
        }
        return this.subTiNames;
    }
}
