/*
 * Computes up to five moving averages of the close prices over the parameter's five day counts and
 * exposes them as Sma1 to Sma5. calculate first rewrites the parameter's "Sma" labels to match the
 * chosen average type. It then passes the closes, five empty lists and all settings to
 * TiMath.movingAverages, which fills the lists. getSubTiNames supplies the names that
 * BaseIndicator.buildResult pairs with each output slot.
 */
package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.MaParameter;

import java.util.ArrayList;
import java.util.List;

public class MaIndicator extends BaseIndicator {
    public MaParameter parameter;
    private List<Double>[] outputs;
    private String[] subTiNames = {"Sma1", "Sma2", "Sma3", "Sma4", "Sma5"};

    public MaIndicator(MaParameter parameter) {
        // Five slots, one per average; they stay null until a calculation succeeds.
        this.outputs = new ArrayList[5];
        this.parameter = parameter;
    }

    @Override
    public List[] calculate() {
        if (this.parameter == null || this.data == null || this.data.getClose() == null) {
            return null;
        }
        // Old labels are cleared so repeated calls do not pile up entries. Types 0, 1 and 2 label
        // the lines SMA, EMA and WMA; for example, day1 of 10 with type 1 gives "10-EMA" for Sma1.
        // Any other type leaves no labels.
        this.parameter.RemovePara("Sma");
        if (this.parameter.getType() == 0) {
            this.parameter.setPara("Sma", this.parameter.getDay1() + "-SMA", "Sma1");
            this.parameter.setPara("Sma", this.parameter.getDay2() + "-SMA", "Sma2");
            this.parameter.setPara("Sma", this.parameter.getDay3() + "-SMA", "Sma3");
            this.parameter.setPara("Sma", this.parameter.getDay4() + "-SMA", "Sma4");
            this.parameter.setPara("Sma", this.parameter.getDay5() + "-SMA", "Sma5");
        } else if (this.parameter.getType() == 1) {
            this.parameter.setPara("Sma", this.parameter.getDay1() + "-EMA", "Sma1");
            this.parameter.setPara("Sma", this.parameter.getDay2() + "-EMA", "Sma2");
            this.parameter.setPara("Sma", this.parameter.getDay3() + "-EMA", "Sma3");
            this.parameter.setPara("Sma", this.parameter.getDay4() + "-EMA", "Sma4");
            this.parameter.setPara("Sma", this.parameter.getDay5() + "-EMA", "Sma5");
        } else if (this.parameter.getType() == 2) {
            this.parameter.setPara("Sma", this.parameter.getDay1() + "-WMA", "Sma1");
            this.parameter.setPara("Sma", this.parameter.getDay2() + "-WMA", "Sma2");
            this.parameter.setPara("Sma", this.parameter.getDay3() + "-WMA", "Sma3");
            this.parameter.setPara("Sma", this.parameter.getDay4() + "-WMA", "Sma4");
            this.parameter.setPara("Sma", this.parameter.getDay5() + "-WMA", "Sma5");
        }
        List<Double> closes = this.data.getClose();
        List<Double> sma1 = new ArrayList();
        List<Double> sma2 = new ArrayList();
        List<Double> sma3 = new ArrayList();
        List<Double> sma4 = new ArrayList();
        List<Double> sma5 = new ArrayList();
        boolean ok = TiMath.movingAverages(closes, sma1, sma2, sma3, sma4, sma5, this.parameter.getDay1(), this.parameter.getDay2(), this.parameter.getDay3(), this.parameter.getDay4(), this.parameter.getDay5(), this.parameter.getType(), this.parameter.getSma1(), this.parameter.getSma2(), this.parameter.getSma3(), this.parameter.getSma4(), this.parameter.getSma5());
        // On failure the slots keep whatever an earlier successful call stored, so the returned
        // array may hold earlier or null lists.
        if (ok) {
            this.outputs[0] = sma1;
            this.outputs[1] = sma2;
            this.outputs[2] = sma3;
            this.outputs[3] = sma4;
            this.outputs[4] = sma5;
        }
        return this.outputs;
    }

    @Override
    public TiParameter getParameter() {
        return this.parameter;
    }

    @Override
    public String[] getSubTiNames() {
        // A non-empty name array from the parameter replaces the defaults and is kept in the field
        // for later calls; otherwise the last stored names are returned.
        String[] temp = this.parameter.getSubTiName();
        if (temp != null && temp.length > 0) {
            this.subTiNames = temp;
        }
        return this.subTiNames;
    }
}
