/*
 * Shows a news list for the current stock inside a quote screen and switches the host screen's
 * header between quote controls and news-detail controls. Loading is driven by message 201 on
 * msgHandler, sent once the view exists after the fragment becomes visible. loadNews then fetches
 * and parses on a background thread and posts message 1, and onMessage fills the adapter and
 * restores any saved scroll position. Tapping an item stores its id and time in NewsPageState,
 * signals the host's news fragment and flips the header into detail mode; the host is chosen from
 * login state and the streaming or delayed mode.
 */
package app.quote2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.adapters.NewsAdapter;
import quote.QuoteItem;
import app.fragment.RefreshContentFragment;
import app.news.NewsPageState;
import app.quote.parser.RecordParser;
import app.server.AppSettings;
import app.server.ServerSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewsFragment extends RefreshContentFragment {

	/**
	 * Most recently created instance, set in onCreateView.
	 */
	public static NewsFragment current;
	private LayoutInflater inflater;
	private NewsAdapter adapter;
	private View rootView;
	private ListView listView;
	private LinearLayout loadingLayout;
	private LinearLayout contentLayout;
	
	private ArrayList<HashMap<String, Object>> newsItems;
	public String stockCode;
	/**
	 * Scroll state saved when an item is tapped; the next successful list load restores it and
	 * then clears it.
	 */
	private Parcelable listState;
	/**
	 * Set by the loading thread to the URL for the user's mode; the stock code is appended as the
	 * code query parameter.
	 */
	public String newsUrl = "";
	/**
	 * For a delayed-quote user the code comes from QuoteMainFragment2.currentCode, and nothing loads
	 * while it is null. In other modes MQS.currentStockCode is used as the code.
	 */
	private void loadNews() {
		if (!MQS.isDelayedUser()) {
			stockCode = MQS.currentStockCode;
		}else {
			stockCode =QuoteMainFragment2.currentCode ;
			if(stockCode == null) return;
		}
		
		loadingLayout.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.GONE);
		
		// The network fetch and parsing run off the UI thread. Views are touched only after
		// message 1 reaches the handler. A streaming user gets the rt URL with the content-list
		// parser; every other mode uses the dl URL with the object-list parser.
		new Thread() { public void run() {
			RecordParser parser = new RecordParser();
			if (MQS.isStreamingUser()) {				
				newsUrl = MQS.appResources.getString(R.string.newsurl_rt);
				newsItems = parser.parseContentList(ServerSession.fetchUrlWithBrace(newsUrl+"?code=" + stockCode));
			} else {
				newsUrl = MQS.appResources.getString(R.string.newsurl_dl);
				newsItems = parser.parseObjectList  (ServerSession.fetchUrlWithBrace(newsUrl+"?code=" + stockCode));
			}
			// Message 1 is posted even when the parser returned null; onMessage then leaves the
			// loading view showing.
			msgHandler.sendEmptyMessage(1);
		}}.start();
	}
	
	private void initViews() {
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
		contentLayout = (LinearLayout) rootView.findViewById(R.id.data_ll);
		listView = (ListView) rootView.findViewById(R.id.data_list);
		adapter = new NewsAdapter(inflater);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(position);
					// Values are cast to String; a missing key stores null, and a value of another
					// type throws ClassCastException, which the catch below prints.
					NewsPageState.newsId   = (String) item.get("newsid");
					NewsPageState.newsTime = (String) item.get("timestamp");
					listState = listView.onSaveInstanceState();					
					// Picks the host the same way setPanelVisible does: logged out, or logged in
					// but neither streaming nor delayed, uses QuoteMainFragment; otherwise
					// QuoteMainFragment3 or QuoteMainFragment2.
					Handler h =  (!MQS.loginState ? QuoteMainFragment.currentInstance.newsFragment.msgHandler 
							: MQS.isStreamingUser() ? QuoteMainFragment3.instance.newsFragment.msgHandler
							: MQS.isDelayedUser() ? QuoteMainFragment2.instance.newsFragment.msgHandler
							: QuoteMainFragment.currentInstance.newsFragment.msgHandler );
					h.sendEmptyMessage(201);
					setPanelVisible(false);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		});
	}

	@Override
	public void onMessage( Message msg) {
		switch (msg.what) {
		case 1:
			// A null list leaves the loading view up and content hidden until a later load
			// succeeds.
			if (newsItems == null) break;
			loadingLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
			adapter.setItems(newsItems);
			listView.setAdapter(adapter);	
			// Restoring after setAdapter returns the list to the position saved at the last item
			// tap; clearing it means later loads keep no saved position.
			if (listState != null) {
				listView.onRestoreInstanceState(listState);
				listState = null;
			}
			break;

		// Posted by the waiting thread in setUserVisibleHint, so loadNews runs on the handler's
		// thread.
		case 201:
			loadNews();
			break;
		}
	}
	
	@Override
	public void onDataReceived(List<QuoteItem> list) {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
		current = this;
		// enabled stays false while views are inflated and wired, so the thread in
		// setUserVisibleHint cannot post 201 before loadingLayout and listView exist.
		enabled = false;
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.news, null, false);
		initViews();
		enabled = true;
		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			stopped = true;
			
			// wait until the view has been created, then load the news
	        new Thread() { public void run() {
	        	// Polls every 100 ms because setUserVisibleHint can run before onCreateView has
	        	// built the views.
	        	while (!enabled) try { Thread.sleep(100); } catch (Exception e) { e.printStackTrace(); }
	        	msgHandler.sendEmptyMessage(201);
	        }}.start();
	        
		} else stopped = false;
	}
	

	/**
	 * true shows the quote header controls and hides the news-detail controls (return, zoom,
	 * share); false does the reverse. The mode decides which host fragment's static views are
	 * changed. The refresh control appears only when AppSettings.refreshMode is "0".
	 */
	public void setPanelVisible(boolean toShowNews) {
		// Logged-out users get the QuoteMainFragment controls; here refreshView follows toShowNews
		// without the refreshMode check the other two hosts apply.
		if (!MQS.loginState) {
			QuoteMainFragment.searchBar.setVisibility(toShowNews ? View.VISIBLE : View.GONE);
			QuoteMainFragment.addPortfolioView.setVisibility(toShowNews ? View.VISIBLE : View.GONE);
			QuoteMainFragment.refreshView.setVisibility(toShowNews ? View.VISIBLE : View.GONE);
			QuoteMainFragment.newsReturnButton.setVisibility(toShowNews ? View.GONE : View.VISIBLE);
			QuoteMainFragment.zoomInButton.setVisibility(toShowNews ? View.GONE : View.VISIBLE);
			QuoteMainFragment.zoomOutButton.setVisibility(toShowNews ? View.GONE : View.VISIBLE);
			QuoteMainFragment.snsButton.setVisibility(toShowNews ? View.GONE : View.VISIBLE);			
		} else {
			if (MQS.isStreamingUser()) {
				QuoteMainFragment3.dualQuoteImage.setVisibility(toShowNews ? View.VISIBLE : View.GONE);
				QuoteMainFragment3.searchLayout.setVisibility( toShowNews ? View.VISIBLE : View.GONE);
				QuoteMainFragment3.alertImage.setVisibility(toShowNews ? View.VISIBLE : View.GONE);
				QuoteMainFragment3.addPortfolioImage.setVisibility(toShowNews ? View.VISIBLE : View.GONE);
				QuoteMainFragment3.refreshImage.setVisibility(toShowNews && AppSettings.refreshMode.equals("0") ? View.VISIBLE : View.GONE);
			
				QuoteMainFragment3.newsReturnButton.setVisibility(toShowNews ? View.GONE : View.VISIBLE);
				QuoteMainFragment3.zoomInButton.setVisibility(toShowNews ? View.GONE : View.VISIBLE);
				QuoteMainFragment3.zoomOutButton.setVisibility(toShowNews ? View.GONE : View.VISIBLE);
				QuoteMainFragment3.snsButton.setVisibility(toShowNews ? View.GONE : View.VISIBLE);
			} else if (MQS.isDelayedUser()){
				QuoteMainFragment2.searchBar.setVisibility(toShowNews ? View.VISIBLE : View.GONE);
				QuoteMainFragment2.addPortfolioIcon.setVisibility(toShowNews ? View.VISIBLE : View.GONE);
				QuoteMainFragment2.refreshIcon.setVisibility(toShowNews && AppSettings.refreshMode.equals("0") ? View.VISIBLE : View.GONE);
				QuoteMainFragment2.newsReturnButton.setVisibility(toShowNews ? View.GONE : View.VISIBLE);
				QuoteMainFragment2.zoomInButton.setVisibility(toShowNews ? View.GONE : View.VISIBLE);
				QuoteMainFragment2.zoomOutButton.setVisibility(toShowNews ? View.GONE : View.VISIBLE);
				QuoteMainFragment2.snsButton.setVisibility(toShowNews ? View.GONE : View.VISIBLE);
			} else {
				// Logged-in users who are neither streaming nor delayed get the same
				// QuoteMainFragment changes as logged-out users.
				QuoteMainFragment.searchBar.setVisibility(toShowNews ? View.VISIBLE : View.GONE);
				QuoteMainFragment.addPortfolioView.setVisibility(toShowNews ? View.VISIBLE : View.GONE);
				QuoteMainFragment.refreshView.setVisibility(toShowNews ? View.VISIBLE : View.GONE);
				QuoteMainFragment.newsReturnButton.setVisibility(toShowNews ? View.GONE : View.VISIBLE);
				QuoteMainFragment.zoomInButton.setVisibility(toShowNews ? View.GONE : View.VISIBLE);
				QuoteMainFragment.zoomOutButton.setVisibility(toShowNews ? View.GONE : View.VISIBLE);
				QuoteMainFragment.snsButton.setVisibility(toShowNews ? View.GONE : View.VISIBLE);
			}			
		}
	}	
}
