/*
 * Computes rate of change of the close prices over the parameter's day interval, exposed as Roc
 * and a second list, RAvg. calculate resets the "Roc" label, then TiMath.rateOfChange fills both
 * lists.
 */
package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.RocParameter;

import java.util.ArrayList;
import java.util.List;

public class RocIndicator extends BaseIndicator {
    public RocParameter parameter;
    private ArrayList<Double>[] outputs;
    private String[] subTiNames = {"Roc", "RAvg"};

    public RocIndicator(RocParameter parameter) {
        this.outputs = new ArrayList[2];
        this.parameter = parameter;
    }

    @Override
    public List[] calculate() {
        if (this.parameter == null || this.data == null || this.data.getClose() == null) {
            return null;
        }
        this.parameter.RemovePara("Roc");
        // An interval of 12 labels the line "12 ROC".
        this.parameter.setPara("Roc", this.parameter.getDayInterval() + " " + "ROC", "Roc");
        List<Double> closes = this.data.getClose();
        ArrayList<Double> roc = new ArrayList();
        ArrayList<Double> mAvg = new ArrayList();
        // No result is read from this call, so both slots are replaced on every run with whatever
        // the call left in the lists.
        TiMath.rateOfChange(closes, roc, mAvg, this.parameter.getDayInterval());
        this.outputs[0] = roc;
        this.outputs[1] = mAvg;
        return this.outputs;
    }

    @Override
    public TiParameter getParameter() {
        return this.parameter;
    }

    @Override
    public String[] getSubTiNames() {
        // Non-empty parameter names replace the defaults and persist over them.
        String[] temp = this.parameter.getSubTiName();
        if (temp != null && temp.length > 0) {
            this.subTiNames = temp;
        }
        return this.subTiNames;
    }
}
