/*
 * Shows one news article fetched from the server and lets the user resize its body text, share it
 * by mail, and open an order ticket from a stock code tapped in the body. onResume calls loadNews,
 * which fetches and parses the record on a background thread and signals msgHandler; onMessage
 * then fills the time, headline and body and wires the host page's return, zoom and share buttons
 * to onClick. The article id, time, text size, font step and originating page all come from static
 * NewsPageState fields set by the list and the menu. Order responses arrive through onQuoteEvent,
 * are queued in the static quoteQueue and are drained on the UI thread by uiHandler into the open
 * ticket.
 */
package app.news;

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
import android.widget.TextView;

import app.fragment.RefreshContentFragment;
import app.quote.parser.RecordParser;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;
import app.server.ServerSession;

import com.talrotia.android.ipo.IPOMainFM;
import com.talrotia.android.news.NewsMainFM;
import com.talrotia.components.TextView_newsContent;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.ticket.BidAskTicketForQuoteFM;

import quote.QuoteItem;

import java.util.HashMap;
import java.util.List;

/*
 * News with content.
 */
public class NewsContentFM extends RefreshContentFragment implements View.OnClickListener, QuoteListener {

    /**
     * Built lazily on the first share tap and reused for later taps.
     */
    private PopupWindow shareMenu;
    private ImageView contentImage;
    private TextView timeView;
    private TextView headlineView;
    private TextView_newsContent contentView;
    private LinearLayout loadingLayout;
    private LinearLayout contentLayout;
    private String newsUrl;
    /**
     * Prefix joined with newsId to form the request parameter, so id "123" gives "newsid=123".
     */
    private String newsIdParam = "newsid=";
    private String newsId;
    /**
     * Parsed record written by the load thread; onMessage reads its "headline" and "content" keys.
     */
    private HashMap<String, Object> newsData;
    /**
     * headline and content are kept so the mail share sends the text that was last shown.
     */
    private String headline;
    private String content;
    private LayoutInflater inflater;
    /**
     * Indexed by NewsPageState.selectedIndex in onMessage; the array has 19 entries, so only
     * indexes 0 to 18 are valid.
     */
    private int[] buttonDrawables = {
            R.drawable.iphone3_shek_button, R.drawable.iphone3_taodong_button,
            R.drawable.iphone3_benny_button, R.drawable.iphone3_benny_button,

            R.drawable.iphone3_david_button, R.drawable.iphone3_dennislaw_button,
            R.drawable.iphone3_majun_button, R.drawable.iphone3_ronald_button,

            R.drawable.iphone3_sjkwok_button, R.drawable.iphone3_markto_button,
            R.drawable.iphone3_wslai_button, R.drawable.iphone3_simonlam_button,
            R.drawable.iphone3_conita_button, R.drawable.iphone3_kenny_button,

            R.drawable.iphone3_mcsun_button, R.drawable.iphone3_wlchan_button,
            R.drawable.iphone3_qqzheng_button, R.drawable.iphone3_mwcheung_button,
            R.drawable.iphone3_ymwong_button
    };
    /**
     * Current order ticket; the dismiss listener sets it to null and openTicketOrder rebuilds it.
     */
    BidAskTicketForQuoteFM ticketFM;

    /**
     * Static, so it is shared by every instance; onQuoteEvent fills it and uiHandler empties it.
     */
    public static TaskQueue quoteQueue = new TaskQueue();

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.news_content, null, false);
        initViews();

        return rootView;
    }


    private void initViews() {
        contentLayout = (LinearLayout) rootView.findViewById(R.id.news_content);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
        contentImage = (ImageView) rootView.findViewById(R.id.content_image);
        timeView = (TextView) rootView.findViewById(R.id.time);
        headlineView = (TextView) rootView.findViewById(R.id.headline);
        contentView = (TextView_newsContent) rootView.findViewById(R.id.content);
        // getTextSize returns pixels, which are divided by MQS.textScale and multiplied by
        // MQS.defaultScale; for example 30 px with textScale 1.5 and defaultScale 2 gives 40.
        timeView.setTextSize(timeView.getTextSize() / MQS.textScale * MQS.defaultScale);
        headlineView.setTextSize(headlineView.getTextSize() / MQS.textScale * MQS.defaultScale);
        // Runs before the body is sized so the zoom icons match the current font step.
        updateFontButtons();

        // The body size comes from the shared NewsPageState.textSize, so a zoom level carries over
        // to the next article.
        contentView.setTextSize(NewsPageState.textSize);
        contentImage.setVisibility(View.GONE);
        // newsId is captured once here, so each later resume reloads this same article.
        newsUrl = MQS.appResources.getString(R.string.newscontent);
        newsId = NewsPageState.newsId;

        // Created up front; openTicketOrder builds a new one if the previous ticket was dismissed.
        ticketFM = BidAskTicketForQuoteFM.newInstance(this);
        // Called when a stock code in the body is tapped; it builds extras for a floating,
        // real-time ticket with the tapped code and nominal price, then opens it.
        contentView.setNewsContentCallBack(new TextView_newsContent.NewsContentCallback() {
            @Override
            public void onClick(String stockCode, double nominalPrice) {
                Bundle bundle = new Bundle();
                bundle.putString("STOCK_CODE", stockCode);
                bundle.putBoolean("NEWS_CONTENT", true);
                bundle.putBoolean("SET_NOMINAL_PRICE", false);
                bundle.putString("ALLOW_ACTION", "C");
                bundle.putDouble("PRICE", nominalPrice);
                bundle.putBoolean("FLOAT_WIN", true);
                bundle.putBoolean("RT_QUOTE", true);
                bundle.putString("ORDER_ACTION", "N");
                bundle.putString("SRC", BidAskTicketForQuoteFM.srcOrderFour);
                bundle.putBoolean("ISFOCUS", true);
                openTicketOrder(bundle);
            }
        }); // set NewsContentCallback end
    }


    @Override
    public void onMessage(Message msg) {
        // The loading view is hidden whatever the result, but content is shown only on success, so
        // a failed fetch leaves both layouts hidden.
        loadingLayout.setVisibility(View.GONE);

        // Requires message 0, a parsed record and a headline key.
        if (msg.what == 0 && newsData != null && newsData.get("headline") != null) {
            // lastNewsIndex selects the host: 1 is NewsMainFM and 2 is IPOMainFM. The host's
            // static buttons are pointed at this fragment so their clicks reach onClick; any other
            // value wires nothing.
            switch (NewsPageState.lastNewsIndex) {
                case 1: // News Main
                    NewsMainFM.returnButton.setOnClickListener(this);
                    NewsMainFM.zoomInButton.setOnClickListener(this);
                    NewsMainFM.zoomOutButton.setOnClickListener(this);
                    NewsMainFM.snsButton.setOnClickListener(this);
                    NewsMainFM.returnButton.setVisibility(View.VISIBLE);
                    NewsMainFM.functionButtons.setVisibility(View.VISIBLE);
                    // The banner image appears only when lastCommentIndex is 2, and selectedIndex
                    // chooses it.
                    if (NewsPageState.lastCommentIndex == 2) {
                        contentImage.setVisibility(View.VISIBLE);
                        contentImage.setImageResource(buttonDrawables[NewsPageState.selectedIndex]);
                    }
                    break;
                case 2: // IPO News Main
                    IPOMainFM.returnButton.setOnClickListener(this);
                    IPOMainFM.zoomInButton.setOnClickListener(this);
                    IPOMainFM.zoomOutButton.setOnClickListener(this);
                    IPOMainFM.snsButton.setOnClickListener(this);
                    IPOMainFM.returnButton.setVisibility(View.VISIBLE);
                    IPOMainFM.functionButtons.setVisibility(View.VISIBLE);
                    break;
            }
            contentLayout.setVisibility(View.VISIBLE);
            // The time comes from the value the list stored at tap time, not from the fetched
            // record.
            timeView.setText(NewsPageState.newsTime);
            headline = (String) newsData.get("headline");
            content = (String) newsData.get("content");
            headlineView.setText(headline);
            contentView.setText(content);
        }
    }

    private void loadNews() {
        loadingLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        // The network call runs off the UI thread, and its result crosses back through msgHandler
        // so that views are touched only in onMessage.
        new Thread() {
            public void run() {
                RecordParser parser = new RecordParser();
                String url = newsUrl;
                String param = newsIdParam + newsId;
                // The first line of the response is parsed into a single key/value map.
                String responseText = ServerSession.fetchFirstLine(url, param);
                newsData = parser.parseObject(responseText);
                msgHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    //++ Implementation for onClick method ++
    @Override
    public void onClick(View view) {
        // Dispatches on view id, including the host pages' buttons that onMessage wired to this
        // listener.
        switch (view.getId()) {
            case R.id.btn_sns:
                showShareMenu();
                break;
            case R.id.btn_zoomin:
                zoomIn();
                break;
            case R.id.btn_zoomout:
                zoomOut();
                break;
            case R.id.ipo_news_return:
                // Goes to the same tab that needsRefresh uses for the IPO page.
                IPOMainFM.instance.switchPage(3);
                break;
            case R.id.news_return:
                // lastCommentIndex picks the destination: 1 shows the list child of NewsMenuFM,
                // while 2 and 3 switch NewsMainFM to the page with the same number. Any other
                // value does nothing.
                switch (NewsPageState.lastCommentIndex) {
                    case 1:
                        NewsMenuFM.instance.showChildFragment(0);
                        break;
                    case 2:
                        NewsMainFM.instance.switchPage(2);
                        break;
                    case 3:
                        NewsMainFM.instance.switchPage(3);
                        break;
                }
                break;
        }
    }
    //-- Implementation for onClick method --

    @Override
    public void onResume() {
        super.onResume();
        // Refetches the article on every resume.
        loadNews();
    }

    // Returns to the page the news was opened from.
    @Override
    public boolean needsRefresh() {
        // Follows the same navigation as the return buttons and always returns true.
        switch (NewsPageState.lastNewsIndex) {
            case 1: // News Main
                switch (NewsPageState.lastCommentIndex) {
                    case 1:
                        NewsMenuFM.instance.showChildFragment(0);
                        break;
                    case 2:
                        NewsMainFM.instance.switchPage(2);
                        break;
                    case 3:
                        NewsMainFM.instance.switchPage(3);
                        break;
                }
                break;
            case 2: // IPO News Main
                IPOMainFM.instance.switchPage(3);
                break;
        }
        return true;
    }


    /**
     * fontScaleBase runs from -1 to 1. At -1 zoom-out gets font_small02 and zoom-in gets
     * font_large; at 1 zoom-in gets font_large02; at 0 both buttons use their normal icons.
     */
    private void updateFontButtons() {
        switch (NewsPageState.lastNewsIndex) {
            case 1: // News Main
                if (NewsPageState.fontScaleBase == -1) {
                    NewsMainFM.zoomInButton.setBackgroundResource(R.drawable.font_large);
                    NewsMainFM.zoomOutButton.setBackgroundResource(R.drawable.font_small02);
                } else {
                    if (NewsPageState.fontScaleBase == 1) {
                        NewsMainFM.zoomInButton.setBackgroundResource(R.drawable.font_large02);
                    } else {
                        NewsMainFM.zoomInButton.setBackgroundResource(R.drawable.font_large);
                    }
                    NewsMainFM.zoomOutButton.setBackgroundResource(R.drawable.font_small);
                }
                break;
            case 2: // IPO News Main
                if (NewsPageState.fontScaleBase == -1) {
                    IPOMainFM.zoomInButton.setBackgroundResource(R.drawable.font_large);
                    IPOMainFM.zoomOutButton.setBackgroundResource(R.drawable.font_small02);
                } else {
                    if (NewsPageState.fontScaleBase == 1) {
                        IPOMainFM.zoomInButton.setBackgroundResource(R.drawable.font_large02);
                    } else {
                        IPOMainFM.zoomInButton.setBackgroundResource(R.drawable.font_large);
                    }
                    IPOMainFM.zoomOutButton.setBackgroundResource(R.drawable.font_small);
                }
                break;
        }
    }

    private void zoomIn() {
        // Caps the step at 1, so with the floor of -1 there are at most three sizes. Each step
        // adds 3 × defaultScale, so a defaultScale of 2 changes the size by 6.
        if (NewsPageState.fontScaleBase >= 1) {
            return;
        }
        // The counter is incremented before updateFontButtons so the icons reflect the new step.
        NewsPageState.fontScaleBase++;
        updateFontButtons();


        // Adjust font size by adding 3 scaled units to textSize.
        NewsPageState.textSize = NewsPageState.textSize + 3 * MQS.defaultScale;

        contentView.setTextSize(NewsPageState.textSize);
    }


    private void zoomOut() {
        // Mirrors zoomIn with a floor of -1; each step subtracts 3 × defaultScale.
        if (NewsPageState.fontScaleBase <= -1) {
            return;
        }
        NewsPageState.fontScaleBase--;
        updateFontButtons();

        // Adjust font size by reducing 3 scaled units from textSize.
        NewsPageState.textSize = NewsPageState.textSize - 3 * MQS.defaultScale;

        contentView.setTextSize(NewsPageState.textSize);
    }


    private void showShareMenu() {
        // The popup and its listener are built once and kept in shareMenu.
        if (shareMenu == null) {
            View popupMenu = inflater.inflate(R.layout.popup_sns, null);
            ImageView facebookButton = (ImageView) popupMenu.findViewById(R.id.btn_facebook);
            ImageView twitterButton = (ImageView) popupMenu.findViewById(R.id.btn_twitter);
            ImageView mailButton = (ImageView) popupMenu.findViewById(R.id.btn_mail);

            // Hiding these two buttons leaves mail as the only visible share option.
            facebookButton.setVisibility(View.GONE);
            twitterButton.setVisibility(View.GONE);

            // Setting an onClickListener to listen for clicks on SNS buttons
            View.OnClickListener snsClickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    // Dismisses first on any button; only the mail id triggers an action.
                    shareMenu.dismiss();
                    if (view.getId() == R.id.btn_mail) {
                        // The message/rfc822 type limits the chooser to email apps. The subject is
                        // the headline, and the body is the article text followed by a download
                        // note from resources.
                        Intent mailIntent = new Intent(Intent.ACTION_SEND);
                        mailIntent.setType("message/rfc822");
                        mailIntent.putExtra(Intent.EXTRA_SUBJECT, headline);
                        String mailText = NewsContentFM.this.content + MQS.appResources.getString(R.string.sns_download);
                        mailIntent.putExtra(Intent.EXTRA_TEXT, mailText);
                        startActivity(Intent.createChooser(mailIntent, "Select email application."));
                    }
                }
            };
            facebookButton.setOnClickListener(snsClickListener);
            twitterButton.setOnClickListener(snsClickListener);
            mailButton.setOnClickListener(snsClickListener);
            // Focusable popup; the background drawable lets a touch outside the popup dismiss it.
            shareMenu = new PopupWindow(popupMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            shareMenu.setBackgroundDrawable(new PaintDrawable());
        }


        // Show SNS popup menu
        switch (NewsPageState.lastNewsIndex) {
            // Anchored below the host's share button; for a lastNewsIndex other than 1 or 2 the
            // popup is never shown.
            case 1: // News Main
                shareMenu.showAsDropDown(NewsMainFM.snsButton);
                break;
            case 2: // IPO News Main
                shareMenu.showAsDropDown(IPOMainFM.snsButton);
                break;
        }
    }


    /**
     * Ignores quote lists; this fragment reacts only to order responses through onQuoteEvent.
     */
    @Override
    public void onDataReceived(List<QuoteItem> items) {
    }


    /**
     * Wraps the extras in an Intent because the ticket reads its settings through initFromIntent;
     * a null ticket is recreated first.
     */
    void openTicketOrder(Bundle extras) {
        Intent intent = new Intent();
        intent.putExtras(extras);

        if (ticketFM == null)
            ticketFM = BidAskTicketForQuoteFM.newInstance(this);
        ticketFM.initFromIntent(intent, getActivity());
        // On dismiss the keypad is closed, MQS.currentFragment is pointed back at NewsMainFM.instance,
        // and ticketFM is cleared, so the next tap builds a new ticket.
        ticketFM.mainPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ticketFM.dismissKeypadPopup();
                MQS.currentFragment = NewsMainFM.instance;
                ticketFM = null;
            }
        });
    }

    /**
     * Drains the whole queue per message. A response whose code equals the ticket's pending buy id
     * is handled as a new-order result, and one matching the last trade id shows the order
     * confirmation with the fetched charge. Both cases re-enable submit; other responses, or any
     * response while no ticket is open, are dropped.
     */
    public Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // An earlier message may already have drained every queued response.
            if (quoteQueue.size() == 0) return;
            while (quoteQueue.size() > 0) {
                ApiResponse response = quoteQueue.poll();


                if (ticketFM != null && ticketFM.getPendingBuyId() == response.getCode()) {
                    ticketFM.setSubmitEnabled(true);
                    ticketFM.handleNewOrderResult(response.getBody());
                } else if (ticketFM != null && ticketFM.getLastTradeId() == response.getCode()) {
                    ticketFM.setSubmitEnabled(true);
                    ticketFM.showOrderConfirm(ticketFM.fetchOrderCharge(response.getBody()));
                }

            }
        }
    };

    @Override
    public void onQuoteEvent(ApiResponse response) {
        // Queues the response, then posts a message so it is processed on the handler's thread;
        // one message may end up handling several responses.
        quoteQueue.push(response);
        uiHandler.sendMessage(uiHandler.obtainMessage());

    }
}
