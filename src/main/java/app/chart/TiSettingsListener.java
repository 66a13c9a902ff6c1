/*
 * Callback interface through which chart settings changes are reported. TiMenuPopup calls
 * onParamAdded and onParamRemoved, passing true for overlay indicators and false for sub
 * indicators.
 */
package app.chart;

import com.talrotia.chart.ui.ti.TiParameter;

import java.util.HashMap;

import app.chart.indicator.PriceSeries;

public interface TiSettingsListener {
	void onSeriesUpdated(IndicatorSettings settings, int fromIndex, boolean shouldScroll);
	void onReset();
	void onIntervalChanged(String interval);
	void onSeriesChanged(IndicatorSettings settings, PriceSeries series);
	void onScaleRangeChanged(double start, double end);
	
	void onSymbolChanged(String symbol);
	void onChartTypeChanged(String chartType);
	void onParamAdded(boolean isMainOverlay, TiParameter param);
	void onParamRemoved(boolean isMainOverlay, TiParameter param);
	
	void onHighlightChanged(double index, double price);
	void onExtrasChanged(IndicatorSettings settings, HashMap<String,String> extras);
}
