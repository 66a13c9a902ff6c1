/*
 * Computes momentum of the close prices over the parameter's day interval, plus a second list
 * named mAvg, and exposes both as Mom and mAvg. calculate resets the "Mom" label, then
 * TiMath.momentum fills both lists.
 */
package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.MomParameter;

import java.util.ArrayList;
import java.util.List;

public class MomIndicator extends BaseIndicator {
    public MomParameter parameter;
    private ArrayList<Double>[] outputs;
    private String[] subTiNames = {"Mom", "mAvg"};

    public MomIndicator(MomParameter parameter) {
        this.outputs = new ArrayList[2];
        this.parameter = parameter;
    }

    @Override
    public List[] calculate() {
        if (this.parameter == null || this.data == null || this.data.getClose() == null) {
            return null;
        }
        this.parameter.RemovePara("Mom");
        // The label embeds the interval, so an interval of 10 reads "10 MOM".
        this.parameter.setPara("Mom", this.parameter.getDayInterval() + " " + "MOM", "Mom");
        List<Double> closes = this.data.getClose();
        ArrayList<Double> mom = new ArrayList();
        ArrayList<Double> mAvg = new ArrayList();
        boolean ok = TiMath.momentum(closes, mom, mAvg, this.parameter.getDayInterval());
        // Failure leaves both slots holding earlier results or null.
        if (ok) {
            this.outputs[0] = mom;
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
        // Parameter names, when non-empty, replace the defaults and persist over them.
        String[] temp = this.parameter.getSubTiName();
        if (temp != null && temp.length > 0) {
            this.subTiNames = temp;
        }
        return this.subTiNames;
    }
}
