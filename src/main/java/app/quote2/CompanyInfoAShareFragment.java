/*
 * Puts a horizontally scrolling A-share menu above a WebView and keeps one item selected and
 * loaded. onCreateView inflates the layout and runs initViews while enabled is false. initViews
 * reads the menu TextViews in child order and gives each index a URL from resources. A tap,
 * onResume or message 201 all go through selectMenu, which calls highlightMenu, builds the URL
 * with the stock code and scrolls the item into view. setUserVisibleHint starts a thread that
 * waits for enabled before it sends 201, so the reload always runs after the views exist.
 */
package app.quote2;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrotia.components.CustomHorizontalScrollView;
import com.talrotia.components.MyWebView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import quote.QuoteItem;
import app.fragment.RefreshContentFragment;

import java.util.List;

/**
 * Shows a horizontally scrolling menu of A-share company pages. Tapping an item loads its URL,
 * with the current stock code appended, into the WebView. Menu index i, menuUrls[i] and the
 * onClick ids must stay in the same order.
 */
public class CompanyInfoAShareFragment extends RefreshContentFragment implements
		View.OnClickListener {
	private View rootView;

	private LinearLayout menuContainer;
	/**
	 * Filled by initViews from the container's children in layout order, so index i is the i-th
	 * child and must match menuUrls[i].
	 */
	private TextView menuItems[];
	private String menuUrls[];
	/**
	 * -1 means no item has been selected yet; highlightMenu and onResume both test for that value.
	 */
	private int selectedIndex;

	/**
	 * The two arrow views below are handed to this scroll view through setIv_left and setIv_right,
	 * and onClick also scrolls it one step for each arrow tap.
	 */
	private CustomHorizontalScrollView scrollMenu;
	private ImageView leftArrow;
	private ImageView rightArrow;

	private MyWebView webView;

	/**
	 * Holds the stock code used in the last URL; it is recomputed on every selectMenu call.
	 */
	private String urlSuffix = "";

	/**
	 * The stock code is appended with no separator. position must be a valid index into menuUrls.
	 */
	private void loadPage(int position, String marketType) {
		String url = menuUrls[position] + marketType;

		if (url != null && !url.equals("")) {
			webView.loadUrl(url);
		}
	}

	private void selectMenu(final int position) {
		// Without a current stock code, the default stock code is used, so the replace below never sees
		// null.
		if (MQS.currentStockCode == null) {
			MQS.currentStockCode = MQS.defaultStockCode;
			MQS.refreshShFlag();
		}

		// strip the "SH." prefix
		urlSuffix = MQS.currentStockCode;
		urlSuffix = urlSuffix.replace("SH.", "");

		// highlightMenu reads the old selectedIndex to clear its background, so it must run before
		// selectedIndex takes the new position.
		highlightMenu(position);
		loadPage(position, urlSuffix);

		View selectedView = menuItems[position];
		selectedIndex = position;

		// A width of 0 means the item has not been laid out, as can happen on the first onResume;
		// the page is already loading, so only the scroll step is skipped.
		if (selectedView.getWidth() <= 0) {
			return;
		}

		// Both bounds are in the menu content's coordinates: the scroll view's own edge plus the
		// current scroll offset, less the arrow's width.
		int visibleLeft = scrollMenu.getLeft() + scrollMenu.getScrollX() -leftArrow.getWidth();
		int visibleRight = scrollMenu.getRight() + scrollMenu.getScrollX() -leftArrow.getWidth();

		if (visibleLeft > selectedView.getLeft() || selectedView.getRight() > visibleRight) {
			if (selectedView.getLeft() < visibleLeft) {
				// Aligns the item's left edge with visibleLeft. For example, a scroll view left of
				// 30, a scroll of 200 and an arrow width of 50 give visibleLeft 180; an item left
				// of 100 then scrolls to 100 - 180 + 200 = 120.
				scrollMenu.scrollTo(selectedView.getLeft() - visibleLeft + scrollMenu.getScrollX(), 0);

			} else if (visibleRight < selectedView.getRight()) {
				// This scrolls just far enough to show the item's right edge. For example, with a
				// scroll of 0, visibleRight 500 and an item right edge of 560, it scrolls to 60.
				scrollMenu.scrollTo(selectedView.getRight() - visibleRight + scrollMenu.getScrollX(), 0);

			}
		}
	}

	private void highlightMenu(int position) {
		// On the first call selectedIndex is -1, so there is no old highlight to clear.
		int pos = selectedIndex;
		if (pos != -1) {
			menuItems[pos].setBackgroundResource(R.color.transparent);
		}

		menuItems[position].setBackgroundResource(R.drawable.company_info_menu_selected);

		selectedIndex = position;
	}

	/**
	 * Rebuilds every item's background from selectedIndex alone, so all items agree with it after
	 * the view comes back in onResume.
	 */
	private void refreshMenuHighlight() {
		for (int i = 0; i < menuItems.length; i++) {
			if (i == selectedIndex) {
				menuItems[i].setBackgroundResource(R.drawable.company_info_menu_selected);

			} else {
				menuItems[i].setBackgroundResource(R.color.transparent);
			}
		}
	}

	private void initViews() {

		RelativeLayout scrollLine = (RelativeLayout) rootView
				.findViewById(R.id.scroll_line);
		ViewGroup.LayoutParams scrollLineParams = scrollLine.getLayoutParams();
		// The strip height is multiplied by the app-wide scale; the result is stored in an int, so
		// any fraction is dropped.
		scrollLineParams.height *= MQS.defaultScale;
		scrollLine.setLayoutParams(scrollLineParams);

		menuContainer = (LinearLayout) rootView.findViewById(R.id.scroll_ll);
		scrollMenu = (CustomHorizontalScrollView) rootView
				.findViewById(R.id.scrollmenu);
		leftArrow = (ImageView) rootView.findViewById(R.id.scrollmenu_left);
		rightArrow = (ImageView) rootView.findViewById(R.id.scrollmenu_right);
		scrollMenu.setIv_left(leftArrow);
		scrollMenu.setIv_right(rightArrow);

		leftArrow.setVisibility(View.INVISIBLE);
		rightArrow.setVisibility(View.VISIBLE);
		leftArrow.setOnClickListener(this);
		rightArrow.setOnClickListener(this);
		// The item count comes from the layout. The six fixed URL assignments below need at least
		// six children, or they throw.
		int len = menuContainer.getChildCount();
		menuItems = new TextView[len];

		for (int i = 0; i < len; i++) {
			menuItems[i] = (TextView) menuContainer.getChildAt(i);
			menuItems[i].setOnClickListener(this);
		}

		selectedIndex = -1;

		menuUrls = new String[len];
		menuUrls[0] = MQS.appResources.getString(R.string.ashare_company_profile_url);
		menuUrls[1] = MQS.appResources.getString(R.string.ashare_dividend_url);
		menuUrls[2] = MQS.appResources.getString(R.string.ashare_profit_loss_url);
		menuUrls[3] = MQS.appResources.getString(R.string.ashare_financial_position_url);
		menuUrls[4] = MQS.appResources.getString(R.string.ashare_cashflow_url);
		menuUrls[5] = MQS.appResources.getString(R.string.ashare_financial_ratio_url);


		// Posted so the check runs after layout, when computeHorizontalScrollRange reflects the
		// measured items. The right arrow stays visible only if the content is at least as wide as
		// the screen.
		rootView.post(new Runnable() {

			@Override
			public void run() {

				if(MQS.screenWidth <= scrollMenu.computeHorizontalScrollRange()){
					rightArrow.setVisibility(View.VISIBLE);
				}else{
					rightArrow.setVisibility(View.INVISIBLE);
				}
			}
		});


		// WebView
		webView = (MyWebView) rootView.findViewById(R.id.mywebview);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(false);
		// Every link is loaded in this same WebView, and returning true stops the system from
		// handling the link itself.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}



			@Override
			public void onPageFinished(WebView view, String url) {}
		});
	}

	@Override
	public void onDataReceived(List<QuoteItem> itemList) {
	}

	@Override
	public void onMessage(Message msg) {
		// Message 201 is sent by the thread in setUserVisibleHint; it reloads the page for the
		// current selection.
		if (msg.what == 201) {
			selectMenu(selectedIndex);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		// Each menu id selects the index of its URL in menuUrls; the two arrow ids scroll the menu
		// one step instead.
		switch (id) {
		case R.id.company_profile:
			this.selectMenu(0);
			break;
		case R.id.dividend_records:
			this.selectMenu(1);
			break;
		case R.id.profit_loss:
			this.selectMenu(2);
			break;
		case R.id.financial_position:
			this.selectMenu(3);
			break;
		case R.id.cash_flow:
			this.selectMenu(4);
			break;
		case R.id.financial_ratio:
			this.selectMenu(5);
			break;
		case R.id.scrollmenu_left:
			scrollMenu.arrowScroll(View.FOCUS_LEFT);
			break;
		case R.id.scrollmenu_right:
			scrollMenu.arrowScroll(View.FOCUS_RIGHT);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// setUserVisibleHint's thread polls enabled, so keeping it false until initViews returns
		// stops message 201 from arriving before the views exist.
		this.enabled = false;

		// init rootView
		rootView = inflater.inflate(R.layout.quote_company_info_ashare, null, false);

		initViews();

		this.enabled = true;

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		refreshMenuHighlight();

		// The first resume has no selection yet, so it opens item 0.
		int pos = selectedIndex;
		if (pos == -1) {
			pos = 0;
		}

		selectMenu(pos);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			// stopped is true while the fragment is visible to the user and false when it is
			// hidden.
			this.stopped = true;

			// Polls enabled every 100 ms, so a visibility hint that arrives before onCreateView
			// has finished waits for the views, and then sends 201 through msgHandler.
			new Thread() {
				@Override
				public void run() {
					while (!CompanyInfoAShareFragment.this.enabled) {
						try {
							sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					CompanyInfoAShareFragment.this.msgHandler.sendEmptyMessage(201);
				}
			}.start();

		} else {
			this.stopped = false;
		}
	}

}
