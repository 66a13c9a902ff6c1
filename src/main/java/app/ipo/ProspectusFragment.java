package app.ipo;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talrotia.android.ipo.IPOMainFM;
import com.telvezo.ssplus.android.huajin.R;

import java.util.List;

import app.fragment.BaseFragment;
import app.info.WebViewLoader;
import quote.QuoteItem;

/**
 * Shows a prospectus that is not a PDF in a web view over the IPO page. The URL comes in the
 * arguments under "eipo_prospectus_url"; return and back close it.
 */
public class ProspectusFragment extends BaseFragment {

	IPOMainFM mainFragment;

	public static ProspectusFragment newInstance(IPOMainFM mainFragment) {
		ProspectusFragment fragment = new ProspectusFragment();
		fragment.mainFragment = mainFragment;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backHandler.setBackHandlerFragment(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.eipo_prospectus, null);
		// A page the system recreates (after a rotation) has no mainFragment from newInstance.
		if (mainFragment == null) mainFragment = IPOMainFM.forRecreated(this);
		WebView webView = (WebView) rootView.findViewById(R.id.prospectus_webview);
		WebViewLoader.setupWebView(webView, rootView.findViewById(R.id.fullscreen_loading_style),
				getArguments().getString("eipo_prospectus_url"));
		mainFragment.setTitle(R.string.eiposubscription_button_prospectus);
		IPOMainFM.returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainFragment.hideFragment();
			}
		});
		return rootView;
	}

	@Override
	public boolean isBackHandled() {
		mainFragment.hideFragment();
		return true;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		backHandler.setBackHandlerFragment(null);
	}

	@Override
	public void onDataReceived(List<QuoteItem> list) {
	}

	@Override
	public void onMessage(Message msg) {
	}
}
