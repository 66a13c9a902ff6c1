/*
 * Copies the attached bar volumes into doubles through TiMath.volume, adds their simple moving
 * average when the parameter asks for it, and stores both in a two-slot array that every call
 * reuses.
 */
package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.VolParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Produces the volume and its moving average, in that order, as VolPainter reads them.
 */
public class VolumeCalculator extends BaseIndicator {
    public VolParameter parameter;
    private ArrayList<Double>[] outputs;
    private String[] subTiNames = {"Vol", "VSma"};

    public VolumeCalculator(VolParameter parameter) {
        this.outputs = new ArrayList[2];
        this.parameter = parameter;
    }

    @Override
    public List[] calculate() {
        // Past this check TiMath.volume always succeeds, because it fails only on missing volumes.
        if (this.parameter == null || this.data == null || this.data.getVolumes() == null) {
            return null;
        }
        int sma = this.parameter.getSmaDay();
        this.parameter.RemovePara("Vol");
        this.parameter.setPara("Vol", "VOL", "Vol");
        // With a period of 5 the average reads "5-SMA".
        this.parameter.setPara("Vol", sma + "-SMA", "VSma");
        ArrayList<Double> vol = new ArrayList();
        ArrayList<Double> mAvg = new ArrayList();
        // A missing volume becomes 0.0. With showSma off, mAvg stays an empty list, and with a
        // period of 0 or less it is all nulls.
        boolean ok = TiMath.volume(this.data.getVolumes(), vol, mAvg, this.parameter.getShowSma(), sma);
        if (ok) {
            this.outputs[0] = vol;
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
