package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.PBParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Produces only the %B series from the Bollinger calculation.
 */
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
        // Highs and lows must have the same length. Closes are not checked here.
        if (this.parameter == null || this.data == null || this.data.getHigh() == null || this.data.getLow() == null || this.data.getHigh().size() != this.data.getLow().size()) {
            return null;
        }
        this.parameter.RemovePara("PB");
        this.parameter.setPara("PB", "%B:", "%B");
        int days = this.parameter.getBollDays();
        double std = this.parameter.getNoStdDev();
        List<Double> _highs = this.data.getHigh();
        List<Double> _lows = this.data.getLow();
        List<Double> _closes = this.data.getClose();
        // The band lists are filled by the call below. Only _percentB is kept afterwards.
        ArrayList<Double> _upper = new ArrayList();
        ArrayList<Double> _exp = new ArrayList();
        ArrayList<Double> _lower = new ArrayList();
        ArrayList<Double> _percentB = new ArrayList();
        ArrayList<Double> _top = new ArrayList();
        ArrayList<Double> _bottom = new ArrayList();
        TiMath.bollingerBands(_highs, _lows, _closes, days, std, _upper, _exp, _percentB, _top, _bottom);
        // outputs[0] is replaced on every run, even when the list is empty, because no success
        // flag is checked.
        this.outputs[0] = _percentB;
        return this.outputs;
    }

    @Override
    public TiParameter getParameter() {
        return this.parameter;
    }

    @Override
    public String[] getSubTiNames() {
        // Non-empty names from the parameter replace the defaults and stay in the field.
        String[] temp = this.parameter.getSubTiName();
        if (temp != null && temp.length > 0) {
            this.subTiNames = temp;
        }
        return this.subTiNames;
    }
}
