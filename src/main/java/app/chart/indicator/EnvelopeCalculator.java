package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.EnvParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes upper, middle and lower envelopes from close only. High and low are checked but never
 * read.
 */
public class EnvelopeCalculator extends BaseIndicator {

    /**
     * Every call returns this same array.
     */
    private ArrayList[] outputSeries = new ArrayList[3];
    private String[] seriesNames = { "Upper BB", "Middle BB", "Lower BB" };
    public EnvParameter parameter;

    public EnvelopeCalculator(EnvParameter parameter) {
        this.parameter = parameter;
    }

    @Override
    public List[] calculate() {
        if (parameter == null || data == null || data.getHigh() == null
            || data.getLow() == null || data.getClose() == null) {
            return null;
        }
        parameter.RemovePara("Env");
        parameter.setPara("Env", "Envelopes ", "");
        parameter.setPara("Env", "Upper BB:", "Upper BB");
        parameter.setPara("Env", "Middle BB:", "Middle BB");
        parameter.setPara("Env", "Lower BB:", "Lower BB");
        List<Double> close = data.getClose();
        ArrayList<Double> res0 = new ArrayList<>();
        ArrayList<Double> res1 = new ArrayList<>();
        ArrayList<Double> res2 = new ArrayList<>();
        // When computeEnvelope reports failure, the slots keep the previous call's lists, or null
        // on the first call.
        if (TiMath.computeEnvelope(close, res0, res1, res2,
            parameter.getEma(), parameter.getEnv())) {
            outputSeries[0] = res0;
            outputSeries[1] = res1;
            outputSeries[2] = res2;
        }
        return outputSeries;
    }

    @Override
    public TiParameter getParameter() {
        return parameter;
    }

    @Override
    public String[] getSubTiNames() {
        String[] names = parameter.getSubTiName();
        // Names from the parameter replace the defaults and stay replaced.
        if (names != null && names.length > 0) {
            seriesNames = names;
        }
        return seriesNames;
    }

}
