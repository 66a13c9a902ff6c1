/*
 * Shows the company website in a WebView. It works like the about-us page, differing only in its
 * title and address strings. initViews passes the WebView, the fullscreen layout and the website
 * address to WebViewLoader.setupWebView. The return button and needsRefresh both go back to the
 * home fragment; quote messages and quote data are ignored.
 */
package app.info;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import quote.QuoteItem;
import app.fragment.RefreshContentFragment;

import java.util.List;

public class WebsiteFragment extends RefreshContentFragment {
	private View rootView;
	private WebView webView;
	TextView titleView;
	Button returnButton;
	RelativeLayout fullscreenLayout;

	@Override
	public void onMessage(Message message) {

	}

	@Override
	public void onDataReceived(List<QuoteItem> quoteItems) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.website,null);
		initViews(rootView);
		return rootView;
	}

	private void initViews(View view){
		webView = view.findViewById(R.id.myWebView);
		titleView = (TextView) view.findViewById(R.id.title_one);
		titleView.setText(MQS.appResources.getString(R.string.menu_website));
		fullscreenLayout = (RelativeLayout) view.findViewById(R.id.fullscreen_linearlayout);
		// The address comes from the website string resource, so only resources need to change to
		// point elsewhere.
		WebViewLoader.setupWebView(webView, fullscreenLayout, MQS.appResources.getString(R.string.website));
		returnButton = (Button) view.findViewById(R.id.newsContent_returnbutton);
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MQS.showHomeFragment();
			}
		});
	}

	/**
	 * Navigating home is a side effect of this query and happens before true is returned, so
	 * checking for a refresh always leaves the page.
	 */
	@Override
	public boolean needsRefresh() {
		MQS.showHomeFragment();
		return true;
	}
}
