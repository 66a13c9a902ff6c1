/*
 * Computes a fast or slow stochastic from closes, highs and lows and exposes two outputs named %K
 * and %D. Type 1 selects the fast form through TiMath.stochastic with the KDay and DDay settings.
 * Any other type selects TiMath.slowStochastic with the pKDay and pDDay settings. Labels are
 * rebuilt on each call before the chosen branch runs.
 */
package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.StcParameter;

import java.util.ArrayList;
import java.util.List;

public class StochasticIndicator extends BaseIndicator {
    public StcParameter parameter;
    private ArrayList<Double>[] outputs;
    private String[] subTiNames = {"%K", "%D"};

    public StochasticIndicator(StcParameter parameter) {
        this.outputs = new ArrayList[2];
        this.parameter = parameter;
    }

    @Override
    public List[] calculate() {
        if (this.parameter == null || this.data == null || this.data.getHigh() == null || this.data.getLow() == null || this.data.getClose() == null) {
            return null;
        }
        this.parameter.RemovePara("Stc");
        List<Double> closes = this.data.getClose();
        List<Double> highs = this.data.getHigh();
        List<Double> lows = this.data.getLow();
        ArrayList<Double> sk = new ArrayList();
        ArrayList<Double> sd = new ArrayList();
        // sds is filled only in the slow branch.
        ArrayList<Double> sds = new ArrayList();
        if (this.parameter.getType() == 1) {
            // With pKDay 14 and pDDay 3 the labels read "14%K" and "3%D"; the entry with an empty
            // name is the title "STC".
            this.parameter.setPara("Stc", this.parameter.getpKDay() + "%K", "%K");
            this.parameter.setPara("Stc", this.parameter.getpDDay() + "%D", "%D");
            this.parameter.setPara("Stc", "STC", "");
            boolean ok = TiMath.stochastic(closes, highs, lows, sk, sd, this.parameter.getKDay(), this.parameter.getDDay());
            // Each branch replaces the slots only on success, so a failed call returns earlier
            // results or nulls.
            if (ok) {
                this.outputs[0] = sk;
                this.outputs[1] = sd;
            }
        } else {
            this.parameter.setPara("Stc", this.parameter.getpKDay() + "%SK", "%K");
            this.parameter.setPara("Stc", this.parameter.getpDDay() + "%SD", "%D");
            this.parameter.setPara("Stc", "STC" + "(Slow)", "");
            // In the slow form sk is computed but not output. Slot 0 takes sd and slot 1 takes
            // sds, shown under the "%K" and "%D" names.
            boolean ok = TiMath.slowStochastic(closes, highs, lows, sk, sd, sds, this.parameter.getpKDay(), this.parameter.getpDDay());
            if (ok) {
                this.outputs[0] = sd;
                this.outputs[1] = sds;
            }
        }
        return this.outputs;
    }

    @Override
    public TiParameter getParameter() {
        return this.parameter;
    }

    @Override
    public String[] getSubTiNames() {
        // Non-empty parameter names replace the defaults and persist.
        String[] temp = this.parameter.getSubTiName();
        if (temp != null && temp.length > 0) {
            this.subTiNames = temp;
        }
        return this.subTiNames;
    }
}
