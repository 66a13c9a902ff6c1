/*
 * Computes parabolic SAR from highs and lows using the parameter's max and min speed, exposed as
 * one output named Sar. TiMath.parabolicSar fills the list, given a bar count taken from highs.
 */
package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.SarParameter;

import java.util.ArrayList;
import java.util.List;

public class SarIndicator extends BaseIndicator {
    public SarParameter parameter;
    private ArrayList<Double>[] outputs;
    private String[] subTiNames = {"Sar"};

    public SarIndicator(SarParameter parameter) {
        this.outputs = new ArrayList[1];
        this.parameter = parameter;
    }

    @Override
    public List[] calculate() {
        // Equal high and low lengths are required, since highs.size() is passed as the bar count
        // for both lists.
        if (this.parameter == null || this.data == null || this.data.getHigh() == null || this.data.getLow() == null || this.data.getHigh().size() != this.data.getLow().size()) {
            return null;
        }
        this.parameter.RemovePara("Sar");
        this.parameter.setPara("Sar", "SAR:", "Sar");
        double maxSpeed = this.parameter.getMaxSpeed();
        double minSpeed = this.parameter.getMinSpeed();
        List<Double> highs = this.data.getHigh();
        List<Double> lows = this.data.getLow();
        ArrayList<Double> sar = new ArrayList();
        // No result is read from this call, so the slot is replaced on every run.
        TiMath.parabolicSar(maxSpeed, minSpeed, highs, lows, sar, highs.size());
        this.outputs[0] = sar;
        return this.outputs;
    }

    @Override
    public TiParameter getParameter() {
        return this.parameter;
    }

    @Override
    public String[] getSubTiNames() {
        // Non-empty names replace the default and persist.
        String[] temp = this.parameter.getSubTiName();
        if (temp != null && temp.length > 0) {
            this.subTiNames = temp;
        }
        return this.subTiNames;
    }
}
