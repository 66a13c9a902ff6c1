/*
 * Computes the DMI indicator from the high, low and close lists of the series set on the base
 * class, and also registers the label rows the chart shows for it on the parameter. calculate()
 * hands the three price lists to TiMath.computeDmi, which fills four result lists. It then returns
 * them in a four-slot array ordered +DI, -DI, ADX, ADXR, where the ADXR slot is null unless the
 * parameter enables it.
 */
package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.DmiParameter;

import java.util.ArrayList;
import java.util.List;

public class DmiCalculator extends BaseIndicator {

    public DmiParameter parameter;
    /**
     * The same array object is returned by every calculate() call, so a caller holding an earlier
     * result sees later results in it.
     */
    private ArrayList outputSeries[] = new ArrayList[4];
    /**
     * Default labels, used until the parameter supplies its own names.
     */
    private String seriesNames[] = {"+DI", "-DI", "ADX", "ADXR"};

    public DmiCalculator(DmiParameter parameter) {
        this.parameter = parameter;
    }

    @Override
    public List[] calculate() {
        // Any missing input yields null instead of an array, and that null is stored as this
        // parameter's result by IndicatorUtils.calculate.
        if (parameter == null || data == null || data.getHigh() == null
            || data.getLow() == null || data.getClose() == null) {
            return null;
        }
        // Existing "Dmi" rows are cleared first, so repeated calculations do not pile up duplicate
        // labels.
        parameter.RemovePara("Dmi");
        parameter.setPara("Dmi", "+DI:", "+DI");
        parameter.setPara("Dmi", "-DI:", "-DI");
        parameter.setPara("Dmi", "ADX:", "ADX");
        if (parameter.getShowADXR()) {
            parameter.setPara("Dmi", "ADXR:", "ADXR");
        }
        StringBuilder builder = new StringBuilder();
        // Builds the title row from the interval, so an interval of 14 gives "14 DMI".
        builder.append(parameter.getDayInterval()).append(" DMI");
        parameter.setPara("Dmi", builder.toString(), "");
        List<Double> close = data.getClose();
        List<Double> highs = data.getHigh();
        List<Double> lows = data.getLow();
        ArrayList<Double> pDI = new ArrayList<>();
        ArrayList<Double> mDI = new ArrayList<>();
        ArrayList<Double> adx = new ArrayList<>();
        ArrayList<Double> adxr = new ArrayList<>();
        TiMath.computeDmi(close, highs, lows, pDI, mDI, adx, adxr,
            parameter.getDayInterval());
        outputSeries[0] = pDI;
        outputSeries[1] = mDI;
        outputSeries[2] = adx;
        if (parameter.getShowADXR()) {
            outputSeries[3] = adxr;
        } else {
            // Clearing the slot is needed because the array is reused, and a stale ADXR list would
            // otherwise survive after ADXR is turned off.
            outputSeries[3] = null;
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
            // Once custom names replace the defaults, a later empty or null answer keeps the last
            // names instead of restoring the defaults.
            seriesNames = names;
        }
        return seriesNames;
    }
}
