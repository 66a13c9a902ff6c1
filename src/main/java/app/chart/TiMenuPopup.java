/*
 * Shows a popup menu of technical indicators and routes each tap to a TiSettingsListener. The
 * constructor inflates the menu layout and highlights every indicator already present in the
 * overlay list or the sub list. It then attaches one shared click handler to all twelve item
 * views. Overlay items replace one another, with one highlighted view tracked across taps. Sub
 * items toggle on and off between one and four entries. The popup only clears the overlay list
 * itself, so the sub list changes only if the listener updates the list it was given.
 */
package app.chart;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.talrotia.chart.ui.ti.TiParameter;
import com.telvezo.ssplus.android.huajin.R;

import java.util.List;

import chart2.DefaultIndicators;

public class TiMenuPopup extends PopupWindow {
	protected View highlightedView;

	public TiMenuPopup(final Context context, final List<TiParameter> mainParams, final List<TiParameter> subParams, final TiSettingsListener listener, final DefaultIndicators.IndicatorSet indicators){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View container = inflater.inflate(R.layout.chart_ti_menu, null);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setFocusable(true);
		this.setContentView(container);
		
		
		// One listener serves every item and maps the view id to an indicator from the supplied
		// set; an id outside the switch leaves param null and overlay false.
		View.OnClickListener itemListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TiParameter param=null;
				boolean overlay = false;
				switch(v.getId()){
				// Sub
				case R.id.tiTvDMI: param=indicators.dmi; break;
				case R.id.tiTvMACD: param=indicators.macd; break;
				case R.id.tiTvOBV: param=indicators.obv; break;
				case R.id.tiTvROC: param=indicators.roc; break;
				case R.id.tiTvRSI: param=indicators.sri; break;
				case R.id.tiTvSTC: param=indicators.stc; break;
				case R.id.tiTvSTCL: param=indicators.stcSecond; break;
				case R.id.tiTvVOL: param=indicators.vol; break;
				case R.id.tiTvWILL: param=indicators.williams; break;
				// Overlay
				case R.id.tiTvBB: param=indicators.bBoll; overlay = true; break;
				case R.id.tiTvSAR: param=indicators.sar; overlay = true; break;
				case R.id.tiTvMA: param=indicators.ma; overlay = true; break;
				}
				

				if(overlay){
					// Do nothing if it is already in overlay params
					if(containsParam(mainParams, param))
						return;
					// Overlays are exclusive, so the list is emptied and the listener is expected
					// to add the new one; the old highlight moves to the tapped view.
					mainParams.clear();
					if(highlightedView!=null)
						highlightedView.setBackgroundDrawable(null);
					highlightedView = v;
					highlightedView.setBackgroundResource(R.drawable.roundrect_bg);
					listener.onParamAdded(true, param);
				} else {
					if(containsParam(subParams, param)){
						// At least one sub indicator is kept: with one entry left, tapping it
						// again does nothing.
						if(subParams.size() <= 1)
							return;
						listener.onParamRemoved(false, param);
						v.setBackgroundDrawable(null);
					} else if(subParams.size() < 4){	// At most 4 sub indicators
						listener.onParamAdded(false, param);
						v.setBackgroundResource(R.drawable.roundrect_bg);
					}else{
						Toast.makeText(context, context.getResources().getString(R.string.chart_warnTiMain_Fulled), 300).show();
					}
				}
			}
		};
		
		// Matching uses reference equality against the indicator set, and unknown entries are
		// skipped by continue. If several overlays are present, each one is highlighted, but
		// highlightedView ends as the last match.
		for(int i=0;i<mainParams.size();i++){
			if(mainParams.get(i)==indicators.ma){
				highlightedView = container.findViewById(R.id.tiTvMA);
			}else if(mainParams.get(i)==indicators.sar){
				highlightedView = container.findViewById(R.id.tiTvSAR);
			}else if(mainParams.get(i)==indicators.bBoll){
				highlightedView = container.findViewById(R.id.tiTvBB);
			} else {
				continue;
			}
			highlightedView.setBackgroundResource(R.drawable.roundrect_bg);
		}
		
		for(int i=0;i<subParams.size();i++){
			int id;
			if(subParams.get(i)==indicators.dmi){
				id = R.id.tiTvDMI; 
			}else if(subParams.get(i)==indicators.macd){
				id = R.id.tiTvMACD; 
			}else if(subParams.get(i)==indicators.obv){
				id = R.id.tiTvOBV; 
			}else if(subParams.get(i)==indicators.sri){
				id = R.id.tiTvRSI; 
			}else if(subParams.get(i)==indicators.roc){
				id = R.id.tiTvROC; 
			}else if(subParams.get(i)==indicators.stc){
				id = R.id.tiTvSTC; 
			}else if(subParams.get(i)==indicators.stcSecond){
				id = R.id.tiTvSTCL; 
			}else if(subParams.get(i)==indicators.vol){
				id = R.id.tiTvVOL; 
			}else if(subParams.get(i)==indicators.williams){
				id = R.id.tiTvWILL; 
			} else {
				continue;
			}
			container.findViewById(id).setBackgroundResource(R.drawable.roundrect_bg);
		}
		

		// Each id here must exist in the chart_ti_menu layout, since findViewById's result is used
		// without a null check.
		final int[] ids = new int[]{R.id.tiTvMA, R.id.tiTvSAR, R.id.tiTvBB, R.id.tiTvDMI, R.id.tiTvMACD, R.id.tiTvOBV, R.id.tiTvROC, R.id.tiTvRSI, R.id.tiTvSTC, R.id.tiTvSTCL, R.id.tiTvVOL, R.id.tiTvWILL };
		for (int i=0;i<ids.length;i++) {
			View v = container.findViewById(ids[i]);
			v.setOnClickListener(itemListener);
		}
	}
	/**
	 * Uses List.contains, which compares with equals, while the constructor's highlighting loops
	 * compare by reference.
	 */
	protected boolean containsParam(List<TiParameter> ps, TiParameter p){
		return ps.contains(p);
	}
}
