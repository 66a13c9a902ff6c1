/*
 * Shows one news article inside the quote screen's news panel: the text is fetched on a background
 * thread and the headline, time and body are rendered on the main thread. loadNews reads the
 * article id from NewsPageState, bumps a generation counter and starts a fetch; only the newest
 * fetch stores its map in newsData, and onMessage case 1 then fills the views. Zoom buttons step
 * the shared NewsPageState font level and text size, and the sns button opens a mail-share popup.
 * Tapping a symbol in the body opens an order ticket, whose responses arrive through onQuoteEvent,
 * are queued and are drained on the handler. Which main fragment's panel and buttons are used
 * depends on login state and user type, branched the same way in each method.
 */
package app.quote2;

import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import app.fragment.RefreshContentFragment;
import app.news.NewsPageState;
import quote.QuoteItem;
import app.quote.parser.RecordParser;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;
import app.server.ServerSession;

import com.talrotia.components.TextView_newsContent;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.ticket.BidAskTicketForQuoteFM;

import java.util.HashMap;
import java.util.List;

public class NewsContentFragment extends RefreshContentFragment implements View.OnClickListener, QuoteListener {
	/**
	 * Overwritten in onCreateView, so it points at the most recently created view's fragment.
	 */
	public static NewsContentFragment instance;
	private View rootView;
	private LinearLayout newsContentLayout, loadingLayout;
	private TextView timeView, headlineView;
	private TextView_newsContent contentView;
	private String headline, content;
	private PopupWindow snsPopup;
	private LayoutInflater inflater;
	private HashMap<String, Object> newsData;
	private ScrollView scrollView;
	private String newsId, newsUrl;
	/**
	 * Counts loadNews calls; a fetch thread stores its result only if its captured value still
	 * equals this, so a slow older request cannot overwrite a newer article.
	 */
	private int loadGeneration;
	/**
	 * Static, so it is shared by all instances: onQuoteEvent fills it and the handler drains it.
	 */
	public static TaskQueue messageQueue = new TaskQueue();
	/**
	 * Created lazily in openTicket and set back to null when its popup is dismissed, which is why
	 * the handler checks for null.
	 */
	BidAskTicketForQuoteFM ticketFragment;

	// Hands queued order responses to the open ticket
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (messageQueue.size() == 0)
				return;
			// Drains every queued response in one pass, so the first message consumes all pending
			// pushes. A code matching the pending buy id goes to the new-order result, and one
			// matching the last trade id shows the order confirm with its charge. Both re-enable
			// submit; any other response is dropped.
			while (messageQueue.size() > 0) {
				ApiResponse response = messageQueue.poll();
				if (ticketFragment != null && ticketFragment.getPendingBuyId() == response.getCode()) {
					ticketFragment.setSubmitEnabled(true);
					ticketFragment.handleNewOrderResult(response.getBody());
				} else if (ticketFragment != null && ticketFragment.getLastTradeId() == response.getCode()) {
					ticketFragment.setSubmitEnabled(true);
					ticketFragment.showOrderConfirm(ticketFragment.fetchOrderCharge(response.getBody()));
				}

			}
		}
	};

	/**
	 * Blanks the previous article so it is not seen while the next one loads; used by onMessage
	 * case 201.
	 */
	private void clearText() {
		timeView.setText("");
		headlineView.setText("");
		contentView.setText("");
	}

	private void loadNews() {
		// Only load while the news panel is not gone
		boolean newsPanelVisible = false;
		// Not logged in uses QuoteMainFragment's frame. Logged in picks QuoteMainFragment3 for
		// streaming users, QuoteMainFragment2's newsContainer for delayed users, and otherwise
		// QuoteMainFragment.
		if (!MQS.loginState) {
			if (QuoteMainFragment.currentInstance.newsContentFrame.getVisibility() != View.GONE) {
				newsPanelVisible = true;
			}
		} else {
			if (MQS.isStreamingUser()) {
				if (QuoteMainFragment3.instance.newsContentFrame.getVisibility() != View.GONE) {
					newsPanelVisible = true;
				}
			} else if (MQS.isDelayedUser()) {
				if (QuoteMainFragment2.instance.newsContainer.getVisibility() != View.GONE) {
					newsPanelVisible = true;
				}
			} else {
				if (QuoteMainFragment.currentInstance.newsContentFrame.getVisibility() != View.GONE) {
					newsPanelVisible = true;
				}
			}
		}
		if (!newsPanelVisible) {
			return;
		}

		// Registers for quote responses so onQuoteEvent receives order results; needsRefresh
		// unregisters it when the panel closes.
		QuoteDispatcher.setListener(this);
		loadingLayout.setVisibility(View.VISIBLE);
		newsContentLayout.setVisibility(View.GONE);
		// The id is read here on the calling thread, so the request uses the id current at call
		// time even if NewsPageState changes before the thread runs.
		newsId = NewsPageState.newsId;
		scrollView.smoothScrollTo(0, 0);
		final int generation;
		// The thread compares under the same monitor, so the increment and the check never
		// interleave. Example: loads A then B get generations 1 and 2; if A's fetch finishes after
		// B started, 1 != 2 and A's result is discarded.
		synchronized (this) {
			generation = ++loadGeneration;
		}
		(new Thread() {
			@Override
			public void run() {
				// Network and parsing run off the main thread; the resulting map is expected to
				// carry the "headline" and "content" keys read in onMessage.
				HashMap<String, Object> result = new RecordParser().parseObject(ServerSession.fetchUrlWithBrace(newsUrl + "?newsid=" + newsId));
				synchronized (NewsContentFragment.this) {
					if (generation != loadGeneration)
						return;
					newsData = result;
				}
				// Signals completion with what 1; onMessage case 1 reads newsData and updates the
				// views.
				msgHandler.sendEmptyMessage(1);
			}
		}).start();
	}

	private void initViews() {
		newsContentLayout = (LinearLayout) rootView.findViewById(R.id.news_content);
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
		timeView = (TextView) rootView.findViewById(R.id.time);
		headlineView = (TextView) rootView.findViewById(R.id.headline);
		// getTextSize returns pixels and setTextSize takes sp, so the size is rescaled by both
		// factors. Example: 30 px with textScale 2 and defaultScale 1.5 gives 22.5.
		timeView.setTextSize(timeView.getTextSize() / MQS.textScale * MQS.defaultScale);
		headlineView.setTextSize(headlineView.getTextSize() / MQS.textScale * MQS.defaultScale);
		contentView = (TextView_newsContent) rootView.findViewById(R.id.content);

		scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);

		// The buttons are static fields of the active main fragment, so clicks reach whichever
		// instance wired them most recently.
		if (MQS.loginState) {
			if (MQS.isStreamingUser()) {
				QuoteMainFragment3.zoomInButton.setOnClickListener(this);
				QuoteMainFragment3.zoomOutButton.setOnClickListener(this);
				QuoteMainFragment3.snsButton.setOnClickListener(this);
				QuoteMainFragment3.newsReturnButton.setOnClickListener(this);
			} else if (MQS.isDelayedUser()){
				QuoteMainFragment2.zoomInButton.setOnClickListener(this);
				QuoteMainFragment2.zoomOutButton.setOnClickListener(this);
				QuoteMainFragment2.snsButton.setOnClickListener(this);
				QuoteMainFragment2.newsReturnButton.setOnClickListener(this);
			} else {
				QuoteMainFragment.zoomInButton.setOnClickListener(this);
				QuoteMainFragment.zoomOutButton.setOnClickListener(this);
				QuoteMainFragment.snsButton.setOnClickListener(this);
				QuoteMainFragment.newsReturnButton.setOnClickListener(this);
			}
		} else {
			QuoteMainFragment.zoomInButton.setOnClickListener(this);
			QuoteMainFragment.zoomOutButton.setOnClickListener(this);
			QuoteMainFragment.snsButton.setOnClickListener(this);
			QuoteMainFragment.newsReturnButton.setOnClickListener(this);
		}

		updateFontButtons();
		// Taken from NewsPageState so the zoom level survives reloads and new instances.
		contentView.setTextSize(NewsPageState.textSize);
		newsUrl = MQS.appResources.getString(R.string.newsurl_dl_content);
		// Receives the symbol and reference price tapped in the article body and opens a ticket
		// prefilled with them.
		contentView.setNewsContentCallBack(new TextView_newsContent.NewsContentCallback() {
			@Override
			public void onClick(String symbol, double ref) {
				Bundle bundle = new Bundle();
				bundle.putString("STOCK_CODE", symbol);
				bundle.putBoolean ("NEWS_CONTENT", true);
				bundle.putBoolean("SET_NOMINAL_PRICE", false);
				bundle.putString("ALLOW_ACTION", "C");
				bundle.putDouble("PRICE", ref);
				bundle.putBoolean("FLOAT_WIN", true);
				bundle.putBoolean("RT_QUOTE", true);
				bundle.putString("ORDER_ACTION", "N");
				bundle.putString("SRC", BidAskTicketForQuoteFM.srcOrderFour);
				bundle.putBoolean("ISFOCUS", true);
				openTicket(bundle);
			}
		});
	}

	/**
	 * A fontScaleBase of -1 (the minimum) shows the font_small02 variant, 1 (the maximum) shows
	 * font_large02, and any other value shows the plain pair.
	 */
	private void updateFontButtons() {
		if (!MQS.loginState) {
			if (NewsPageState.fontScaleBase == -1) {
				QuoteMainFragment.zoomInButton.setBackgroundResource(R.drawable.font_large);
				QuoteMainFragment.zoomOutButton.setBackgroundResource(R.drawable.font_small02);
			} else if (NewsPageState.fontScaleBase == 1) {
				QuoteMainFragment.zoomInButton.setBackgroundResource(R.drawable.font_large02);
				QuoteMainFragment.zoomOutButton.setBackgroundResource(R.drawable.font_small);
			} else {
				QuoteMainFragment.zoomInButton.setBackgroundResource(R.drawable.font_large);
				QuoteMainFragment.zoomOutButton.setBackgroundResource(R.drawable.font_small);
			}
		} else {
			if (MQS.isStreamingUser()) {
				if (NewsPageState.fontScaleBase == -1) {
					QuoteMainFragment3.zoomInButton.setBackgroundResource(R.drawable.font_large);
					QuoteMainFragment3.zoomOutButton.setBackgroundResource(R.drawable.font_small02);
				} else if (NewsPageState.fontScaleBase == 1) {
					QuoteMainFragment3.zoomInButton.setBackgroundResource(R.drawable.font_large02);
					QuoteMainFragment3.zoomOutButton.setBackgroundResource(R.drawable.font_small);
				} else {
					QuoteMainFragment3.zoomInButton.setBackgroundResource(R.drawable.font_large);
					QuoteMainFragment3.zoomOutButton.setBackgroundResource(R.drawable.font_small);
				}
			} else if (MQS.isDelayedUser()) {
				if (NewsPageState.fontScaleBase == -1) {
					QuoteMainFragment2.zoomInButton.setBackgroundResource(R.drawable.font_large);
					QuoteMainFragment2.zoomOutButton.setBackgroundResource(R.drawable.font_small02);
				} else if (NewsPageState.fontScaleBase == 1) {
					QuoteMainFragment2.zoomInButton.setBackgroundResource(R.drawable.font_large02);
					QuoteMainFragment2.zoomOutButton.setBackgroundResource(R.drawable.font_small);
				} else {
					QuoteMainFragment2.zoomInButton.setBackgroundResource(R.drawable.font_large);
					QuoteMainFragment2.zoomOutButton.setBackgroundResource(R.drawable.font_small);
				}
			} else {
				if (NewsPageState.fontScaleBase == -1) {
					QuoteMainFragment.zoomInButton.setBackgroundResource(R.drawable.font_large);
					QuoteMainFragment.zoomOutButton.setBackgroundResource(R.drawable.font_small02);
				} else if (NewsPageState.fontScaleBase == 1) {
					QuoteMainFragment.zoomInButton.setBackgroundResource(R.drawable.font_large02);
					QuoteMainFragment.zoomOutButton.setBackgroundResource(R.drawable.font_small);
				} else {
					QuoteMainFragment.zoomInButton.setBackgroundResource(R.drawable.font_large);
					QuoteMainFragment.zoomOutButton.setBackgroundResource(R.drawable.font_small);
				}
			}
		}
	}

	/**
	 * The popup is built once and reused. Facebook and Twitter are hidden and have no switch case,
	 * so mail is the only action; each tap dismisses the popup first.
	 */
	private void showSnsPopup() {
		if (snsPopup == null) {
			View popupView = inflater.inflate(R.layout.popup_sns, null);
			ImageView facebookButton = (ImageView) popupView.findViewById(R.id.btn_facebook);
			ImageView twitterButton = (ImageView) popupView.findViewById(R.id.btn_twitter);
			ImageView mailButton = (ImageView) popupView.findViewById(R.id.btn_mail);
			facebookButton.setVisibility(View.GONE);
			twitterButton.setVisibility(View.GONE);
			View.OnClickListener snsClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					snsPopup.dismiss();
					switch (v.getId()) {
					case R.id.btn_mail:
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);

						// The rfc822 type limits the chooser to mail apps. The subject is the
						// headline, and the body is the article text followed by the download
						// string.
						intent.setType("message/rfc822");
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, headline);
						intent.putExtra(android.content.Intent.EXTRA_TEXT, content + MQS.appResources.getString(R.string.sns_download));

						NewsContentFragment.this.startActivity(Intent.createChooser(intent, "Select email application."));
						break;
					}
				}
			};

			facebookButton.setOnClickListener(snsClickListener);
			twitterButton.setOnClickListener(snsClickListener);
			mailButton.setOnClickListener(snsClickListener);

			// Focusable, and given a background so that a touch outside the popup dismisses it.
			snsPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			snsPopup.setBackgroundDrawable(new PaintDrawable());
		}

		if (MQS.loginState) {
			if (MQS.isStreamingUser()) {
				snsPopup.showAsDropDown(QuoteMainFragment3.snsButton);
			} else if (MQS.isDelayedUser()) {
				snsPopup.showAsDropDown(QuoteMainFragment2.snsButton);
			} else {
				snsPopup.showAsDropDown(QuoteMainFragment.snsButton);
			}
		} else {
			snsPopup.showAsDropDown(QuoteMainFragment.snsButton);
		}
	}

	/**
	 * fontScaleBase stays within -1..1, giving three levels. Each step adds defaultScale * 3 to
	 * the text size, for example 16 to 19 when defaultScale is 1, and zoomOut reverses it.
	 */
	private void zoomIn() {
		if (NewsPageState.fontScaleBase >= 1) return;
		NewsPageState.fontScaleBase++;
		updateFontButtons();

		NewsPageState.textSize += MQS.defaultScale * 3.0F;
		contentView.setTextSize(NewsPageState.textSize);
	}

	private void zoomOut() {
		if (NewsPageState.fontScaleBase <= -1) return;
		NewsPageState.fontScaleBase--;
		updateFontButtons();

		NewsPageState.textSize -= MQS.defaultScale * 3.0F;
		contentView.setTextSize(NewsPageState.textSize);
	}

	/**
	 * Reuses an open ticket if one exists and re-initialises it from the bundle.
	 */
	void openTicket(Bundle bundle) {
		Intent intent = new Intent();
		intent.putExtras(bundle);
		if (ticketFragment == null)
			ticketFragment = BidAskTicketForQuoteFM.newInstance(this);
		ticketFragment.initFromIntent(intent, getActivity());
		// On dismiss, currentFragment goes back to the main quote fragment and the ticket
		// reference is cleared, so later responses are no longer routed to it.
		ticketFragment.mainPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Restores MQS.currentFragment to the main quote fragment for the current user type.
				MQS.currentFragment = MQS.isStreamingUser() ? QuoteMainFragment3.instance : (MQS.isDelayedUser() ? QuoteMainFragment2.instance : QuoteMainFragment.currentInstance);
				ticketFragment = null;
			}
		});
	}

	@Override
	public void onQuoteEvent(ApiResponse response) {
		// Queues the response and posts a message, so the ticket is handled on the handler's
		// thread, the one that built this fragment.
		messageQueue.push(response);
		handler.sendMessage(handler.obtainMessage());
	}

	/**
	 * Quote lists are ignored here; only order responses matter.
	 */
	@Override
	public void onDataReceived(List<QuoteItem> items) {

	}


	@Override
	public void onMessage(Message message) {
		// Hidden before the switch, so it also clears when case 1 returns early without a
		// headline, leaving the content layout gone.
		loadingLayout.setVisibility(View.GONE);
		switch (message.what) {
		case 1: // News data loaded
			if (newsData == null || newsData.get("headline") == null) return;
			newsContentLayout.setVisibility(View.VISIBLE);
			timeView.setText(NewsPageState.newsTime);
			headline = (String) newsData.get("headline");
			content = (String) newsData.get("content");
			headlineView.setText(headline);
			contentView.setText(content);
			break;
		// The panel is made visible before loadNews, because loadNews returns without loading
		// while the panel is gone.
		case 201:
			clearText();
			View topLayout = null;
			if (MQS.loginState) {
				if (MQS.isStreamingUser()) {
					topLayout = QuoteMainFragment3.instance.newsContentFrame;
				} else if (MQS.isDelayedUser()){
					topLayout = QuoteMainFragment2.instance.newsContainer;
				} else {
					topLayout = QuoteMainFragment.currentInstance.newsContentFrame;
				}
			} else {
				topLayout = QuoteMainFragment.currentInstance.newsContentFrame;
			}
			topLayout.setVisibility(View.VISIBLE);
			loadNews();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_zoomin:
			zoomIn();
			break;
		case R.id.btn_zoomout:
			zoomOut();
			break;
		case R.id.btn_sns:
			showSnsPopup();
			break;
		case R.id.news_return:
			// needsRefresh closes the panel and restores the news list.
			needsRefresh();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		instance = this;
		this.inflater = inflater;
		// Inflated without attaching to the container; the fragment framework adds the returned
		// view.
		rootView = inflater.inflate(R.layout.news_content, null, false);
		initViews();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume; this does nothing while the news panel is gone.
		loadNews();
	}

	@Override
	public boolean needsRefresh() {
		QuoteDispatcher.setListener(null);
		if (NewsFragment.current != null)
			NewsFragment.current.setPanelVisible(true);
		View topLayout = null;
		if (!MQS.loginState) {
			if (QuoteMainFragment.currentInstance.newsContentFrame.getVisibility() == View.GONE) {
				return false;
			} else {
				topLayout = QuoteMainFragment.currentInstance.newsContentFrame;
			}
		} else {
			if (MQS.isStreamingUser()) {
				if (QuoteMainFragment3.instance.newsContentFrame.getVisibility() == View.GONE) {
					return false;
				} else {
					topLayout = QuoteMainFragment3.instance.newsContentFrame;
				}
			} else if (MQS.isDelayedUser()) {
				if (QuoteMainFragment2.instance.newsContainer.getVisibility() == View.GONE) {
					return false;
				} else {
					topLayout = QuoteMainFragment2.instance.newsContainer;
				}
			} else {
				if (QuoteMainFragment.currentInstance.newsContentFrame.getVisibility() == View.GONE) {
					return false;
				} else {
					topLayout = QuoteMainFragment.currentInstance.newsContentFrame;
				}
			}
		}
		topLayout.setVisibility(View.GONE);
		return true;
	}
}
