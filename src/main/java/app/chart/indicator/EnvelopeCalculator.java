/*
 * Computes an envelope of three bands (upper, middle, lower) around the close list of the series
 * set on the base class. It passes the EMA length and envelope width from the parameter to
 * TiMath.computeEnvelope. It first resets the "Env" label rows on the parameter, then returns a
 * three-slot array of result lists.
 */
package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.EnvParameter;

import java.util.ArrayList;
import java.util.List;

public class EnvelopeCalculator extends BaseIndicator {

    /**
     * The array is reused across calls, and its slots change only when computeEnvelope reports
     * success.
     */
    private ArrayList[] outputSeries = new ArrayList[3];
    private String[] seriesNames = { "Upper BB", "Middle BB", "Lower BB" };
    public EnvParameter parameter;

    public EnvelopeCalculator(EnvParameter parameter) {
        this.parameter = parameter;
    }

    @Override
    public List[] calculate() {
        // High and low are checked even though only the close list is read below.
        if (parameter == null || data == null || data.getHigh() == null
            || data.getLow() == null || data.getClose() == null) {
            return null;
        }
        // Clears the old "Env" rows before adding them again, so labels are not duplicated on
        // recalculation.
        parameter.RemovePara("Env");
        parameter.setPara("Env", "Envelopes ", "");
        parameter.setPara("Env", "Upper BB:", "Upper BB");
        parameter.setPara("Env", "Middle BB:", "Middle BB");
        parameter.setPara("Env", "Lower BB:", "Lower BB");
        List<Double> close = data.getClose();
        ArrayList<Double> upper = new ArrayList<>();
        ArrayList<Double> middle = new ArrayList<>();
        ArrayList<Double> lower = new ArrayList<>();
        // On a false result the slots are left as they were: null on the first call, or the
        // previous successful lists after that.
        if (TiMath.computeEnvelope(close, upper, middle, lower,
            parameter.getEma(), parameter.getEnv())) {
            outputSeries[0] = upper;
            outputSeries[1] = middle;
            outputSeries[2] = lower;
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
        if (names != null && names.length > 0) {
            seriesNames = names;
        }
        return seriesNames;
    }

}
