/*
 * Computes Williams %R from the attached closes, highs and lows with TiMath.williamsR, adds an
 * optional simple average of it, and returns both in a two-slot array that every call reuses.
 */
package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.WillianParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Produces Williams %R and its moving average, in that order.
 */
public class WilliamsCalculator extends BaseIndicator {
    public WillianParameter parameter;
    private ArrayList<Double>[] outputs;
    private String[] subTiNames = {"Will", "WSma"};

    public WilliamsCalculator(WillianParameter parameter) {
        this.outputs = new ArrayList[2];
        this.parameter = parameter;
    }

    @Override
    public List[] calculate() {
        if (this.parameter == null || this.data == null || this.data.getHigh() == null || this.data.getLow() == null || this.data.getClose() == null) {
            return null;
        }
        // The same period feeds both the label and the calculation, so the two always match.
        int sma = this.parameter.getSmaDay();
        this.parameter.RemovePara("Will");
        // With 14 days the label is "14 WILL %R".
        this.parameter.setPara("Will", this.parameter.getN_diff() + " " + "WILL %R", "Will");
        this.parameter.setPara("Will", sma + "-SMA", "WSma");
        ArrayList<Double> will = new ArrayList();
        ArrayList<Double> mAvg = new ArrayList();
        // All three inputs are checked above, so this always returns true. Values run from 0 to
        // -100 and are all null when N_diff is zero or less; mAvg stays empty when showSma is off.
        boolean ok = TiMath.williamsR(this.data.getClose(), this.data.getHigh(), this.data.getLow(), will, mAvg, this.parameter.getN_diff(), this.parameter.getShowSma(), sma);
        if (ok) {
            this.outputs[0] = will;
            this.outputs[1] = mAvg;
        }
        return this.outputs;
    }

    @Override
    public TiParameter getParameter() {
        return this.parameter;
    }

    @Override
    public String[] getSubTiNames() {
        String[] temp = this.parameter.getSubTiName();
        // A non-empty name list from the parameter replaces the defaults and stays in the field.
        if (temp != null && temp.length > 0) {
            this.subTiNames = temp;
        }
        return this.subTiNames;
    }
}
