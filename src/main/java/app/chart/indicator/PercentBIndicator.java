/*
 * Computes Bollinger %B from highs, lows and closes over the parameter's band days and
 * standard-deviation count, and exposes a single output named %B. TiMath.bollingerBands fills five
 * lists in one call.
 */
package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.PBParameter;

import java.util.ArrayList;
import java.util.List;

public class PercentBIndicator extends BaseIndicator {
    public PBParameter parameter;
    private ArrayList<Double>[] outputs;
    private String[] subTiNames = {"%B"};

    public PercentBIndicator(PBParameter parameter) {
        this.outputs = new ArrayList[1];
        this.parameter = parameter;
    }

    @Override
    public List[] calculate() {
        // High and low lists of different length return null before any label is changed.
        if (this.parameter == null || this.data == null || this.data.getHigh() == null || this.data.getLow() == null || this.data.getHigh().size() != this.data.getLow().size()) {
            return null;
        }
        this.parameter.RemovePara("PB");
        this.parameter.setPara("PB", "%B:", "%B");
        int days = this.parameter.getBollDays();
        double std = this.parameter.getNoStdDev();
        List<Double> highs = this.data.getHigh();
        List<Double> lows = this.data.getLow();
        List<Double> closes = this.data.getClose();
        // The band lists are filled by the call below. Only percentB is kept afterwards.
        ArrayList<Double> upper = new ArrayList();
        ArrayList<Double> middle = new ArrayList();
        ArrayList<Double> percentB = new ArrayList();
        ArrayList<Double> bandWidth = new ArrayList();
        ArrayList<Double> lower = new ArrayList();
        // Unlike the indicators that test a success flag, this one replaces the slot on every run
        // with whatever the call left in percentB.
        TiMath.bollingerBands(highs, lows, closes, days, std, upper, middle, percentB, bandWidth, lower);
        this.outputs[0] = percentB;
        return this.outputs;
    }

    @Override
    public TiParameter getParameter() {
        return this.parameter;
    }

    @Override
    public String[] getSubTiNames() {
        // Non-empty parameter names replace the default and persist.
        String[] temp = this.parameter.getSubTiName();
        if (temp != null && temp.length > 0) {
            this.subTiNames = temp;
        }
        return this.subTiNames;
    }
}
