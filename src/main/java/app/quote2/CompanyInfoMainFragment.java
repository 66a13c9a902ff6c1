/*
 * Puts a scrolling company-information menu of seven pages above a WebView and keeps one page
 * selected and loaded. initViews reads the menu TextViews in child order and gives each index a
 * URL from resources. Taps, onResume and message 201 all call selectMenu, which highlights the
 * item, appends the stock code as stored to its URL and loads it. Once the item has a width,
 * selectMenu also scrolls the menu so the item is in view. onCreateView runs initViews while
 * enabled is false, and setUserVisibleHint waits on that flag in a thread before sending 201, so
 * the reload comes after the views exist.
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
 * Shows a scrolling menu of company pages. Tapping an item loads its URL, with the current stock code
 * appended, into the WebView. Menu index i, menuUrls[i] and the onClick ids must stay in the same
 * order.
 */
public class CompanyInfoMainFragment extends RefreshContentFragment implements
		View.OnClickListener {
	private View rootView;

	private LinearLayout menuContainer;
	private TextView menuItems[];
	private String menuUrls[];
	/**
	 * -1 until the first selection; highlightMenu skips clearing when it sees that value, and
	 * onResume then opens item 0.
	 */
	private int selectedIndex;

	private CustomHorizontalScrollView scrollMenu;
	private ImageView leftArrow;
	private ImageView rightArrow;

	private MyWebView webView;

	/**
	 * Stock code used in the last URL; it is recomputed on each selectMenu call.
	 */
	private String urlSuffix = "";

	/**
	 * Builds the URL by plain concatenation of menuUrls[position] and the code; position must be a
	 * valid index into menuUrls.
	 */
	private void loadPage(int position, String marketType) {
		String url = menuUrls[position] + marketType;

		if (url != null && !url.equals("")) {
			webView.loadUrl(url);
		}
	}

	private void selectMenu(final int position) {
		// An unset current stock code falls back to "1" before the URL is built.
		if (MQS.currentStockCode == null) {
			MQS.currentStockCode = "1";
			MQS.refreshShFlag();
		}

		// The code is used as stored; no prefix is removed before it is appended.
		urlSuffix = MQS.currentStockCode;

		// highlightMenu must run before selectedIndex changes, because it clears the background of
		// the index that is still stored.
		highlightMenu(position);
		loadPage(position, urlSuffix);

		View selectedView = menuItems[position];
		selectedIndex = position;

		// An item that has not been laid out yet has no width, so scrolling is skipped and only
		// the page load happens.
		if (selectedView.getWidth() <= 0) {
			return;
		}

		// Both bounds are the scroll view's edges shifted by the scroll offset and less the arrow
		// width, in the same coordinates as the item's left and right.
		int visibleLeft = scrollMenu.getLeft() + scrollMenu.getScrollX() -leftArrow.getWidth();
		int visibleRight = scrollMenu.getRight() + scrollMenu.getScrollX() -leftArrow.getWidth();

		if (visibleLeft > selectedView.getLeft() || selectedView.getRight() > visibleRight) {
			if (selectedView.getLeft() < visibleLeft) {
				// Brings the item's left edge to visibleLeft. For example, a scroll of 200,
				// visibleLeft 180 and an item left of 100 give a scroll to 120.
				scrollMenu.scrollTo(selectedView.getLeft() - visibleLeft + scrollMenu.getScrollX(), 0);

			} else if (visibleRight < selectedView.getRight()) {
				// Scrolls by the overflow. For example, with a scroll of 0, visibleRight 500 and a
				// right edge of 560, it scrolls to 60.
				scrollMenu.scrollTo(selectedView.getRight() - visibleRight + scrollMenu.getScrollX() , 0);

			}
		}
	}

	private void highlightMenu(int position) {
		// Clears the old item first, unless nothing was selected (-1).
		int pos = selectedIndex;
		if (pos != -1) {
			menuItems[pos].setBackgroundResource(R.color.transparent);
		}

		menuItems[position].setBackgroundResource(R.drawable.company_info_menu_selected);

		selectedIndex = position;
	}

	/**
	 * Applies the selected or transparent background to every item from selectedIndex, so the
	 * highlight is right again after resume.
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
		// The stored height is an int, so the scaled value loses any fraction.
		scrollLineParams.height *= MQS.defaultScale;
		scrollLine.setLayoutParams(scrollLineParams);

		menuContainer = (LinearLayout) rootView.findViewById(R.id.scroll_ll);
		scrollMenu = (CustomHorizontalScrollView) rootView
				.findViewById(R.id.scrollmenu);
		leftArrow = (ImageView) rootView.findViewById(R.id.scrollmenu_left);
		rightArrow = (ImageView) rootView.findViewById(R.id.scrollmenu_right);
		scrollMenu.setIv_left(leftArrow);
		scrollMenu.setIv_right(rightArrow);
		// Only the left arrow's starting visibility is set here; the right arrow's is decided in
		// the posted check below.
		leftArrow.setVisibility(View.INVISIBLE);
		leftArrow.setOnClickListener(this);
		rightArrow.setOnClickListener(this);

		// The menu size comes from the layout; the seven URL assignments below need at least seven
		// children.
		int len = menuContainer.getChildCount();
		menuItems = new TextView[len];

		for (int i = 0; i < len; i++) {
			menuItems[i] = (TextView) menuContainer.getChildAt(i);
			menuItems[i].setOnClickListener(this);
		}

		selectedIndex = -1;

		// Seven URLs, in the same order as the onClick cases that pass indexes 0 to 6.
		menuUrls = new String[len];
		menuUrls[0] = MQS.appResources.getString(R.string.company_profile_url);
		menuUrls[1] = MQS.appResources.getString(R.string.business_review_url);
		menuUrls[2] = MQS.appResources.getString(R.string.financial_ratio_url);
		menuUrls[3] = MQS.appResources.getString(R.string.profit_loss_url);
		menuUrls[4] = MQS.appResources.getString(R.string.financial_position_url);
		menuUrls[5] = MQS.appResources.getString(R.string.short_sell_url);
		menuUrls[6] = MQS.appResources.getString(R.string.profit_estimation_url);

		// Runs after layout, so the scroll range counts all the items; the right arrow shows only
		// when the content is at least as wide as the screen.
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
		// Links load inside this WebView, and returning true keeps the system from handling them.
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
		// Message 201 comes from the setUserVisibleHint thread and reloads the current selection.
		if (msg.what == 201) {
			selectMenu(selectedIndex);
		}
	}

	@Override
	public void onClick(View view) {

		int id = view.getId();
		// Menu ids map to URL indexes; the arrow ids scroll the menu instead of selecting an item.
		switch (id) {
		case R.id.company_profile:
			this.selectMenu(0);
			break;
		case R.id.business_review:
			this.selectMenu(1);
			break;
		case R.id.financial_ratio:
			this.selectMenu(2);
			break;
		case R.id.profit_loss:
			this.selectMenu(3);
			break;
		case R.id.financial_position:
			this.selectMenu(4);
			break;
		case R.id.short_sell:
			this.selectMenu(5);
			break;
		case R.id.profit_estimation:
			this.selectMenu(6);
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
		// enabled is false while the views are being built; the thread in setUserVisibleHint waits
		// for it to become true.
		this.enabled = false;

		rootView = inflater.inflate(R.layout.quote_company_info_main, null, false);
		initViews();

		this.enabled = true;

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		refreshMenuHighlight();

		// With no earlier selection, the first resume opens item 0.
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
			this.stopped = true;

			new Thread() {
				@Override
				public void run() {
					// Sleeps in 100 ms steps until onCreateView has set enabled, then asks
					// msgHandler for message 201.
					while (!CompanyInfoMainFragment.this.enabled) {
						try {
							sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					CompanyInfoMainFragment.this.msgHandler.sendEmptyMessage(201);
				}
			}.start();

		} else {
			// stopped follows visibility: true while shown and false while hidden.
			this.stopped = false;
		}
	}
}
