/*
 * Computes RSI of the close prices over the parameter's day count, with an optional moving average
 * of it, exposed as Rsi and RSma. calculate reads the settings, rewrites the "Rsi" labels and lets
 * TiMath.rsi fill both lists.
 */
package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.SriParameter;

import java.util.ArrayList;
import java.util.List;

public class RsiIndicator extends BaseIndicator {
    public SriParameter parameter;
    private ArrayList<Double>[] outputs;
    private String[] subTiNames = {"Rsi", "RSma"};

    public RsiIndicator(SriParameter parameter) {
        this.outputs = new ArrayList[2];
        this.parameter = parameter;
    }

    @Override
    public List[] calculate() {
        // At least one open must exist, which rejects an empty series even though opens are not
        // used in the calculation.
        if (this.parameter == null || this.data == null || this.data.getClose() == null || this.data.getOpen() == null || this.data.getOpen().size() < 1) {
            return null;
        }
        int day = this.parameter.getDay();
        boolean bSma = this.parameter.getShowSma();
        int sma = this.parameter.getSmaDay();
        this.parameter.RemovePara("Rsi");
        this.parameter.setPara("Rsi", this.parameter.getDay() + " " + "RSI", "Rsi");
        // The RSma label is set even when showSma is off; with an sma of 9 it reads "9-SMA".
        this.parameter.setPara("Rsi", sma + "-SMA", "RSma");
        List<Double> closes = this.data.getClose();
        ArrayList<Double> rsi = new ArrayList();
        ArrayList<Double> mAvg = new ArrayList();
        boolean ok = TiMath.rsi(closes, rsi, mAvg, bSma, day, sma);
        // Failure leaves earlier results or nulls in the slots.
        if (ok) {
            this.outputs[0] = rsi;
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
        if (temp != null && temp.length > 0) {
            this.subTiNames = temp;
        }
        return this.subTiNames;
    }
}
