package app.chart;

import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.network.http.HTTPConnectController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chart.indicator.IndicatorUtils;
import app.chart.indicator.PriceSeries;

/**
 * Holds the indicator state for one chart. Changing the symbol or the period id resets the derived
 * view state: highlight to NaN, point index to -1, series to null and scale range to 0..1.
 */
public class IndicatorSettings {
	private String chartType;
	private List<TiParameter> overlayParams;
	private List<TiParameter> subParams;

	private String indexId;
	private String symbol;
	private PriceSeries series;

	private double[] highlight = {Double.NaN, Double.NaN};
	private double[] scaleRange = {0, 0};

	private int pointIndex = -1;
	private HashMap<String, String> extras;
	private boolean futureFlag = false;

	public ArrayList<Map<String, Object>> records = new ArrayList<Map<String, Object>>();	

	public List<TiParameter> getOverlayParams() {
		return overlayParams;
	}
	public void setOverlayParams(List<TiParameter> params) {
		this.overlayParams = params;
	}
	public List<TiParameter> getSubParams() {
		return subParams;
	}
	public void setSubParams(List<TiParameter> params) {
		this.subParams = params;
	}
	public String getIndexId() {
		return indexId;
	}
	public void setIndexId(String indexId) {
		// Index charts use their own set of period ids
		if(indexId!=this.indexId || indexId!=null && !indexId.equals(this.indexId)){
			// The chart type comes from the symbol already held, not a new one. Index charts get
			// I103-I105 in place of I100-I102, and other charts get the reverse.
			HTTPConnectController.ReqTypeOfChart c = ChartHelper.getChartType(this.symbol);

			if(HTTPConnectController.ReqTypeOfChart.Index.equals(c)) {
				if("I100".equals(indexId))
					indexId = "I103";
				else if("I101".equals(indexId))
					indexId = "I104";
				else if("I102".equals(indexId))
					indexId = "I105";
			} else {
				if("I103".equals(indexId))
					indexId = "I100";
				else if("I104".equals(indexId))
					indexId = "I101";
				else if("I105".equals(indexId))
					indexId = "I102";
			}

			this.indexId = indexId;

			// The range, selected point and series belong to the old period, so they are cleared.
			// NaN marks no highlight and -1 marks no selected point.
			setHighlight(Double.NaN, Double.NaN);
			setPointIndex(-1);
			setSeries(null);
			setScaleRange(0, 1);
		}
	}

	public String getChartType() {
		return chartType;
	}
	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public String getSymbol() {
		return symbol;
	}
	public void setSymbol(String symbol) {
		if(symbol!=this.symbol || symbol!=null && !symbol.equals(this.symbol)) {
			// Cleared on a changed symbol. Only a future code sets it again below.
			futureFlag = false;
			HTTPConnectController.ReqTypeOfChart c = ChartHelper.getChartType(symbol);

			if (HTTPConnectController.ReqTypeOfChart.Future.equals(c)) {
				// This assignment inside the condition is intended. For future codes a long period
				// is replaced by I60. The field is written directly, so setIndexId's mapping is
				// not applied here.
				if (futureFlag = isFutureCode(symbol)) {
					String tempId = getIndexId();
					indexId = IndicatorUtils.isLongPeriod(tempId) ? "I60" : tempId;
				}
			} else if (HTTPConnectController.ReqTypeOfChart.Index.equals(c)) {
				// Same mapping as in setIndexId, but keyed on the type of the new symbol.
				String tempId = getIndexId();
				if("I100".equals(tempId))
					tempId = "I103";
				else if("I101".equals(tempId))
					tempId = "I104";
				else if("I102".equals(tempId))
					tempId = "I105";
				indexId = tempId;
			} else {
				String tempId = getIndexId();
				if("I103".equals(tempId))
					tempId = "I100";
				else if("I104".equals(tempId))
					tempId = "I101";
				else if("I105".equals(tempId))
					tempId = "I102";
				indexId = tempId;
			}

			this.symbol = symbol;
			// Extras belong to the previous symbol.
			this.extras = null;

			setHighlight(Double.NaN, Double.NaN);
			setPointIndex(-1);
			setSeries(null);
			setScaleRange(0, 1);
		}
	}

	public double[] getHighlight() {
		return highlight;
	}
	/**
	 * Writes into the existing array, so an array already returned by getHighlight sees the new
	 * values.
	 */
	public void setHighlight(double index, double price) {
		this.highlight[0] = index;
		this.highlight[1] = price;
	}

	public PriceSeries getSeries() {
		return series;
	}
	public void setSeries(PriceSeries series) {
		this.series = series;
	}

	public void setPointIndex(int index){
		this.pointIndex = index;
	}

	public int getPointIndex(){
		return this.pointIndex;
	}

	public double[] getScaleRange() {
		return scaleRange;
	}

	public void setScaleRange(double min, double max) {
		this.scaleRange[0] = min;
		this.scaleRange[1] = max;
	}

	private boolean isFutureCode(String symbol) {
		String code = ChartHelper.toDisplayCode(symbol);
		// && binds tighter than ||, so a null code still reaches isNextMonthContract. A code
		// counts as a future code when it ends with "*" or that call returns 1.
		if (code != null && code.endsWith("*") || 1 == ChartHelper.isNextMonthContract(code)) {
			return true;
		}
		return false;
	}

	public boolean isFuture() {
		return futureFlag;
	}
}
