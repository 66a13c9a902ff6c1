/*
 * Computes MACD lines from close prices and exposes four outputs, MACD1, MACD2, Diff and Zero.
 * calculate refreshes the parameter's "Macd" labels, then lets TiMath.macd fill four empty lists
 * using the two MACD periods and the Diff period.
 */
package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.MacdParameter;

import java.util.ArrayList;
import java.util.List;

public class MacdIndicator extends BaseIndicator {
    public MacdParameter parameter;
    private ArrayList<Double>[] outputs;
    private String[] subTiNames = {"MACD1", "MACD2", "Diff", "Zero"};

    public MacdIndicator(MacdParameter parameter) {
        this.outputs = new ArrayList[4];
        this.parameter = parameter;
    }

    @Override
    public List[] calculate() {
        // High and low lists must be present, even though only the closes reach TiMath.macd.
        if (this.parameter == null || this.data == null || this.data.getHigh() == null || this.data.getLow() == null || this.data.getClose() == null) {
            return null;
        }
        this.parameter.RemovePara("Macd");
        this.parameter.setPara("Macd", "MACD1:", "MACD1");
        this.parameter.setPara("Macd", "MACD2:", "MACD2");
        this.parameter.setPara("Macd", "Diff:", "Diff");
        // The entry with an empty name is a title; for periods 12, 26 and 9 it reads "12&26/9
        // MACD".
        this.parameter.setPara("Macd", this.parameter.getMacd1() + "&" + this.parameter.getMacd2() + "/" + this.parameter.getDiff() + " " + "MACD", "");
        List<Double> closes = this.data.getClose();
        List<Double> highs = this.data.getHigh();
        List<Double> lows = this.data.getLow();
        ArrayList<Double> macd1 = new ArrayList();
        ArrayList<Double> macd2 = new ArrayList();
        ArrayList<Double> diff = new ArrayList();
        ArrayList<Double> zero = new ArrayList();
        boolean ok = TiMath.macd(closes, macd1, macd2, diff, zero, this.parameter.getMacd1(), this.parameter.getMacd2(), this.parameter.getDiff());
        // The four slots are replaced only on success; otherwise earlier results or nulls are
        // returned.
        if (ok) {
            this.outputs[0] = macd1;
            this.outputs[1] = macd2;
            this.outputs[2] = diff;
            this.outputs[3] = zero;
        }
        return this.outputs;
    }

    @Override
    public TiParameter getParameter() {
        return this.parameter;
    }

    @Override
    public String[] getSubTiNames() {
        // Non-empty parameter names replace the defaults and persist in the field.
        String[] temp = this.parameter.getSubTiName();
        if (temp != null && temp.length > 0) {
            this.subTiNames = temp;
        }
        return this.subTiNames;
    }
}
