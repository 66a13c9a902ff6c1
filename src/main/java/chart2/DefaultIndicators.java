/*
 * Builds an IndicatorSet with a freshly constructed parameter object for each indicator it knows.
 * It keeps two stochastic parameters: stc is switched to type 1 and stcSecond keeps its
 * constructor default. The protected constructor limits direct construction to this package and
 * subclasses, so other callers go through createDefault.
 */
package chart2;

import com.talrotia.chart.ui.ti.parameter.BBollParameter;
import com.talrotia.chart.ui.ti.parameter.DmiParameter;
import com.talrotia.chart.ui.ti.parameter.MaParameter;
import com.talrotia.chart.ui.ti.parameter.MacdParameter;
import com.talrotia.chart.ui.ti.parameter.ObvParameter;
import com.talrotia.chart.ui.ti.parameter.RocParameter;
import com.talrotia.chart.ui.ti.parameter.SarParameter;
import com.talrotia.chart.ui.ti.parameter.SriParameter;
import com.talrotia.chart.ui.ti.parameter.StcParameter;
import com.talrotia.chart.ui.ti.parameter.VolParameter;
import com.talrotia.chart.ui.ti.parameter.WillianParameter;

public class DefaultIndicators {

    public static IndicatorSet createDefault() {
        IndicatorSet set = new IndicatorSet();
        set.ma = new MaParameter();
        set.bBoll = new BBollParameter();
        set.sar = new SarParameter();
        set.dmi = new DmiParameter();
        set.macd = new MacdParameter();
        set.obv = new ObvParameter();
        set.roc = new RocParameter();
        set.sri = new SriParameter();
        set.stc = new StcParameter(); set.stc.setType(1);
        set.stcSecond = new StcParameter();
        set.vol = new VolParameter();
        set.williams = new WillianParameter();

        return set;
    }
    /**
     * A plain holder with public mutable fields; callers read and replace parameters directly.
     */
    public static class IndicatorSet {
        public MaParameter ma;
        public BBollParameter bBoll;
        public SarParameter sar;
        public DmiParameter dmi;
        public MacdParameter macd;
        public ObvParameter obv;
        public RocParameter roc;
        public SriParameter sri;
        public StcParameter stc;
        public StcParameter stcSecond;
        public VolParameter vol;
        public WillianParameter williams;
        protected IndicatorSet() {}
    }
}
