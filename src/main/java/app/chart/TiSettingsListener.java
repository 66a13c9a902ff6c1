package app.chart;

import com.talrotia.chart.ui.ti.TiParameter;

import java.util.HashMap;

import app.chart.indicator.PriceSeries;

/**
 * Receives indicator settings changes. isMainOverlay true means the overlay list and false means
 * the sub-indicator list.
 */
public interface TiSettingsListener {
	void onIndexChanged(IndicatorSettings settings, int majorIndex, boolean isFuture);
	void onReset();
	void onSymbolChanged(String symbol);
	void onSeriesChanged(IndicatorSettings settings, PriceSeries series);
	void onPriceRangeChanged(double op, double hp);
	
	void onTitleChanged(String title);
	void onIndexIdChanged(String id);
	void onParamAdded(boolean isMainOverlay, TiParameter param);
	void onParamRemoved(boolean isMainOverlay, TiParameter param);
	
	void onScaleRangeChanged(double min, double max);
	void onExtrasChanged(IndicatorSettings settings, HashMap<String,String> extras);
}
