/*
 * Shows the promotion web page. onCreateView inflates the website layout, and bindViews sets the
 * title, hands the WebView to WebViewLoader with the promotion string resource as the URL, and
 * sends the return button to the home fragment. The quote and message callbacks do nothing, and
 * needsRefresh also navigates home.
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

import java.util.List;

import quote.QuoteItem;
import app.fragment.RefreshContentFragment;

public class PromotionFragment extends RefreshContentFragment 
{
	private View rootView;
	private WebView webView;
	RelativeLayout fullscreenLayout;
	TextView titleView;
	Button returnButton;

	private void bindViews(View view)
	{
		webView = (WebView) view.findViewById(R.id.myWebView);
		
		titleView = (TextView) view.findViewById(R.id.title_one);
		titleView.setText(MQS.appResources.getString(R.string.home_promotion));
		
        fullscreenLayout= (RelativeLayout) view.findViewById(R.id.fullscreen_linearlayout);
        
        // fullscreenLayout serves as the loading view: it is shown while a page loads and hidden
        // when the page finishes.
        WebViewLoader.setupWebView(webView, fullscreenLayout, (MQS.appResources.getString(R.string.promotion)));
        
        returnButton = (Button) view.findViewById(R.id.newsContent_returnbutton);
        returnButton.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View view)
			{
				MQS.showHomeFragment();
			}
        });
        
	}
	
	@Override
	public void onMessage(Message message)
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		rootView = inflater.inflate(R.layout.website, null);
		bindViews(rootView);
		
		return rootView;
	}

	@Override
	public boolean needsRefresh()
	{
		// A refresh request does not reload the page; it switches to the home fragment and reports
		// true.
		MQS.showHomeFragment();
		return true;
	}

	@Override
	public void onDataReceived(List<QuoteItem> quoteItems)
	{	
	}

}
