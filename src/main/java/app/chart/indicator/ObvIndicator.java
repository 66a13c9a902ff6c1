/*
 * Computes on-balance volume from closes, highs, lows and volumes, with a weighted mode taken from
 * the parameter's bWc flag. It exposes one output named Obv, and TiMath.onBalanceVolume fills that
 * single list.
 */
package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.ObvParameter;

import java.util.ArrayList;
import java.util.List;

public class ObvIndicator extends BaseIndicator {
    public ObvParameter parameter;
    private ArrayList<Double>[] outputs;
    private String[] subTiNames = {"Obv"};

    public ObvIndicator(ObvParameter parameter) {
        this.outputs = new ArrayList[1];
        this.parameter = parameter;
    }

    @Override
    public List[] calculate() {
        // Opens must hold at least one bar, which rejects an empty series even though opens are
        // not passed to the calculation.
        if (this.parameter == null || this.data == null || this.data.getClose() == null || this.data.getOpen() == null || this.data.getOpen().size() < 1) {
            return null;
        }
        String weighted = "";
        // The label gains "(Weighted)" when bWc is set, giving "OBV(Weighted)".
        if (this.parameter.getbWc()) {
            weighted = "(Weighted)";
        }
        this.parameter.RemovePara("Obv");
        this.parameter.setPara("Obv", "OBV" + weighted, "Obv");
        boolean bWc = this.parameter.getbWc();
        List<Double> closes = this.data.getClose();
        List<Double> highs = this.data.getHigh();
        List<Double> lows = this.data.getLow();
        List<Long> volumes = this.data.getVolumes();
        ArrayList<Double> obv = new ArrayList();
        boolean ok = TiMath.onBalanceVolume(closes, highs, lows, volumes, obv, bWc);
        // Without success the slot keeps its earlier list or null.
        if (ok) {
            this.outputs[0] = obv;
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
