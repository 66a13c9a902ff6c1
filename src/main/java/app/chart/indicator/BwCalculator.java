/*
 * Runs the Bollinger calculation of TiMath on the attached closes and keeps only its bandwidth
 * series, (upper - lower) / middle per bar, in a one-slot array that every call reuses.
 */
package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.BWParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Produces only the bandwidth series from the Bollinger calculation.
 */
public class BwCalculator extends BaseIndicator {
    public BWParameter parameter;
    /**
     * The single slot is returned as the same array each time and holds the last bandwidth list
     * that was computed.
     */
    private ArrayList<Double>[] outputs;
    private String[] subTiNames = {"BW"};

    public BwCalculator(BWParameter parameter) {
        this.outputs = new ArrayList[1];
        this.parameter = parameter;
    }

    @Override
    public List[] calculate() {
        if (this.parameter == null || this.data == null || this.data.getHigh() == null || this.data.getLow() == null || this.data.getClose() == null) {
            return null;
        }
        this.parameter.RemovePara("BW");
        this.parameter.setPara("BW", "BW:", "BW");
        // The band lists are filled by the call below. Only bandWidth is kept afterwards.
        ArrayList<Double> upper = new ArrayList();
        ArrayList<Double> middle = new ArrayList();
        ArrayList<Double> percentB = new ArrayList();
        ArrayList<Double> bandWidth = new ArrayList();
        ArrayList<Double> lower = new ArrayList();
        // With the inputs present this fails only when bollDays is zero or less; bandwidth is null
        // until bollDays bars exist, and 0 where the average is 0.
        boolean ok = TiMath.bollingerBands(this.data.getHigh(), this.data.getLow(), this.data.getClose(), this.parameter.getBollDays(), this.parameter.getNoStdDev(), upper, middle, percentB, bandWidth, lower);
        if (ok) {
            this.outputs[0] = bandWidth;
        }
        // A failed call leaves the earlier bandwidth in place, or null before any success.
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
