/*
 * Shows the quote screen for one stock: a title bar with its code and name, a search bar with
 * keyboard and voice input, and a ViewPager whose pages depend on MQS.isShMarket and the A-share
 * mode. onResume and onCodeEntered call requestQuotes, which requests fields for
 * MQS.currentStockCode. onDataReceived passes each batch through handleQuoteUpdates, which sets
 * the name and reminder, and then forwards the batch to the current page and the index bar.
 * Message 1000 redraws the title. Message 1992 either refreshes the current page or rebuilds the
 * pages through setupPages when the market flag has changed. The current page, held in
 * contentFragment, receives the refresh messages sent by the button and the timer.
 */
package app.quote2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.adapters.IndexPagerAdapter;
import app.dividend.DividendMainFragment;
import app.dividend.PersonalDividendFragment;
import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import app.pricealert.PriceAlertFragment;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.quote4.StockFormatter;
import app.ranking.QuoteHelper;
import app.server.AppSettings;
import app.server.ServerSession;
import app.server.StockListRepository;
import com.talrotia.android.MenuFragment;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import ui.keyboard.KeyboardPopup;

/**
 * The KeyboardPopup.KeyboardListener calls onCodeEntered and onDismiss from the search keyboard.
 * One onClick method serves most views of the layout and dispatches on the view id.
 */
public class QuoteMainFragment3 extends BaseFragment implements KeyboardPopup.KeyboardListener, View.OnClickListener {

    /**
     * Computed once, when the class loads, from the MQS scale factors, and truncated by the int
     * cast; with both factors at 1.0 it is 19.
     */
    public static final int titleTextSize = (int) (19 * MQS.textScale * MQS.defaultScale);

    /**
     * These static view fields are reassigned in bindViews, so they always point at the views of
     * the most recently created instance.
     */
    public static ImageView dualQuoteImage;
    public static ImageView refreshImage;
    public static ImageView searchImage;
    public static RelativeLayout searchLayout;
    public static ImageView addPortfolioImage;
    public static ImageView alertImage;
    public static Button zoomInButton;
    public static Button zoomOutButton;
    public static Button newsReturnButton;

    public static TransTextView realtimeTipsText;
    public static TransTextView quoteUpdateDateText;
    public static Button snsButton;
    private ImageView ahFlagImage;
    /**
     * Set in onCreateView, so it refers to the most recently created instance.
     */
    public static QuoteMainFragment3 instance;

    private PopupWindow alertPopup;

    /**
     * Index into pageFragments. The pager listener updates it, onCreateView resets it to 0, and
     * setupPages resets it to 0 when the market flag has changed.
     */
    public int currentPage = 0;

    public FrameLayout newsContentFrame;
    private LinearLayout pageIndicatorLayout;
    private TransTextView popupBackText;
    private TransTextView codeNameText;
    private ViewPager viewPager;
    public static TransTextView dataSourceText;

    private LinearLayout popupBar;
    public List<Fragment> pageFragments;
    public IndexPagerAdapter pagerAdapter;
    private RelativeLayout titleBar;
    private EditText popupEditText;
    private ImageView popupVoiceImage;
    private LinearLayout brokerPopupShade;
    private PortfolioAddPopup addPortfolioPopup;
    public static View microphoneView;
    /**
     * Market flag seen when the pages were last built. Message 1992 compares it with
     * MQS.isShMarket to decide whether setupPages must rebuild the pages.
     */
    private boolean lastMarketFlag;
    /**
     * Set by onCodeEntered so that the next onResume keeps the lastMarketFlag recorded before the
     * code change, instead of overwriting it with the new flag.
     */
    private boolean keepMarketFlag = false;
    /**
     * Codes of the last request. onPause and onCodeEntered pass them, with requestFieldKeys, to
     * unsubscribeQuotes. clearSearchState empties the list, so after each requestQuotes it holds
     * only the current code.
     */
    private List<String> requestCodes = new ArrayList<>();
    private List<String> requestFieldKeys;
    /**
     * Fields requested for every code. handleQuoteUpdates only rebuilds the name when at least one
     * of them arrives.
     */
    private String[] baseFieldKeys = {"2", "3", "4"};
    private String quoteName = "";
    /**
     * Built from field 315 or field 223; null hides the tip bar in message 1000.
     * reminderTapEnabled decides whether the tip opens the dividend menu.
     */
    private String reminderText;
    private boolean reminderTapEnabled;
    /**
     * Set on resume and on code entry. Message 1992 rebuilds the pages after a market change only
     * while this flag is true, and then clears it.
     */
    private boolean needsReload = true;
    /**
     * True between startVoiceSearch and its result, so onActivityResult handles a recognition only
     * when this fragment started it.
     */
    private boolean voiceSearchPending = false;

    private KeyboardPopup searchPopup;
    private View rootView;
    /**
     * -1 equals Activity.RESULT_OK, so only a successful recognition is processed.
     */
    private int speechResultCode = -1;

    private Timer updateTimer;
    private TimerTask updateTask;
    /**
     * Sent to the current page in onCodeEntered after the old code has been unsubscribed.
     */
    private final int quoteRefreshCode = 1001;

    RefreshContentFragment newsFragment;
    private IndexBarFragment2 indexBarFragment;
    public int quoteLevel;

    // Sizes the A/H flag to the height of the code name bar
    class AhFlagResizer implements Runnable {
        AhFlagResizer() {
        }

        /**
         * Posted from bindViews so that it runs after layout, when the bar has a real height. The
         * width keeps a fixed ratio to the height: a height of 34 px gives a width of 37 px.
         */
        public void run() {
            int height = codeNameTitleBar.getHeight();
            ViewGroup.LayoutParams imgParams = ahFlagImage.getLayoutParams();
            imgParams.height = height;
            imgParams.width = (int) (height * 1.0882353f);
            ahFlagImage.setLayoutParams(imgParams);
        }
    }
    public QuoteMainFragment3() {

    }

    /**
     * Keeps currentPage and the indicator dots in step with swipes. Through updatePageIndicator it
     * also changes which page receives refresh messages.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            updatePageIndicator(position);
        }
    };
    private LinearLayout codeNameTitleBar;

    /**
     * Rebuilds the dot row on every call, with one ImageView per page and the focused image at
     * index. It also makes that page contentFragment, so every page must be a
     * RefreshContentFragment.
     */
    private void updatePageIndicator(int index) {
        pageIndicatorLayout.removeAllViews();
        for(int i = 0;i < pageFragments.size();i++){
            ImageView indicatorImage = new ImageView(MQS.mainActivity);
            if(index == i)
                indicatorImage.setImageResource(R.drawable.page_indicator_focused);
            else
                indicatorImage.setImageResource(R.drawable.page_indicator);
            pageIndicatorLayout.addView(indicatorImage);
        }
        // From here on, the refresh button, the timer task, message 1992 and onDataReceived all
        // address this page.
        contentFragment = (RefreshContentFragment) pageFragments.get(index);
    }

    /**
     * Builds the page list and the toolbar state for the current market and mode, then binds a new
     * adapter and restores currentPage. The refresh icon shows only in refresh mode "0", except in
     * the A-share bmp branch, which always shows it.
     */
    private void setupPages(){
        refreshImage.setOnClickListener(this);
        if(AppSettings.refreshMode.equals("0"))
            refreshImage.setVisibility(View.VISIBLE);
        else
            refreshImage.setVisibility(View.GONE);

        // A market change since the last build resets the pager to the first page, because the
        // page sets differ in size and content.
        if(MQS.isShMarket != lastMarketFlag){
            currentPage = 0;
            MQS.isLandscapeAllowed = true;
        }
        pageFragments = new ArrayList<>();

        // The non-A-share branch has five pages. With setOffscreenPageLimit(4) from bindViews, all
        // five stay alive while any one of them is shown.
        if(!MQS.isShMarket){
            dualQuoteImage.setVisibility(View.VISIBLE);
            quoteUpdateDateText.setVisibility(View.GONE);
            dataSourceText.setVisibility(View.VISIBLE);

            // In push mode "1", this fragment's onClick handles the add icon and toggles
            // PortfolioAddPopup. Otherwise a confirmation dialog adds the code to
            // watchListHistory.
            if (AppSettings.pushMode.equals("1"))
                addPortfolioImage.setOnClickListener(this);
            else
                addPortfolioImage.setOnClickListener(new FavouriteAddClickListener());

            pageFragments.add(new QuoteFragment4());
            pageFragments.add(new QuoteQueueFragment2());
            pageFragments.add(new QuoteBrokerFragment());
            pageFragments.add(new NewsFragment());
            pageFragments.add(new CompanyInfoMainFragment());
        }else if(MQS.isShMarket){
            dualQuoteImage.setVisibility(View.GONE);
            if (MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING) {
                // AShare streaming mode
                quoteUpdateDateText.setVisibility(View.GONE);
                dataSourceText.setVisibility(View.VISIBLE);

                if (AppSettings.pushMode.equals("1"))
                    addPortfolioImage.setOnClickListener(this);
                else
                    addPortfolioImage.setOnClickListener(new WatchlistAddClickListener());

                pageFragments.add(new QuoteFragment2());
                pageFragments.add(new QuoteQueueFragment());
                pageFragments.add(new CompanyInfoAShareFragment());
            } else {
                // AShare bmp mode
                refreshImage.setVisibility(View.VISIBLE);
                quoteUpdateDateText.setVisibility(View.VISIBLE);
                dataSourceText.setVisibility(View.GONE);
                // The bmp branch always uses the A-share watch list dialog, whatever the push
                // mode.
                addPortfolioImage.setOnClickListener(new WatchlistAddClickListener());

                pageFragments.add(new QuoteFragment());
                pageFragments.add(new QuoteDepthFragment());
                pageFragments.add(new CompanyInfoAShareFragment());
            }
        }

        // The adapter and listener are replaced on every rebuild. updatePageIndicator then sets
        // contentFragment from the new list.
        pagerAdapter = new IndexPagerAdapter(this, getChildFragmentManager(), pageFragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setCurrentItem(currentPage);
        updatePageIndicator(currentPage);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The voice icon in the search bar and the microphone view start the same recognition.
            case R.id.popup_voice:
                startVoiceSearch();
                break;
            case R.id.microphone:
                startVoiceSearch();
                break;
            case R.id.quote_search:
                // Registers this fragment as the back handler, so that the next back press reaches
                // isBackHandled and closes the search bar.
                backHandler.setBackHandlerFragment(this);
                toggleSearch(true);
                break;
            case R.id.dual_quote:
                MQS.replaceFragment(MQS.mainActivity, R.id.main_content, new QuoteDualFragment());
                break;
            case R.id.alert:
                // At 20 or more alerts a toast is shown instead of the popup. A negative count,
                // meaning not yet loaded (bindViews calls loadPriceAlertCount in that case), does
                // nothing.
                if(MQS.priceAlertCount >= 20){
                    Toast.makeText(MQS.appContext, R.string.alert_msg_limit, Toast.LENGTH_SHORT).show();
                    break;
                }
                if(MQS.priceAlertCount >= 0){
                    alertPopup = PriceAlertFragment.showPopup(alertPopup, 0, null,
                            MQS.currentStockCode, quoteName, null, null, 'A');
                    if(alertPopup != null && alertPopup.isShowing()){
                        LinearLayout callPriceRow = (LinearLayout) alertPopup.getContentView().findViewById(R.id.tb_callprice);
                        // The call-price row appears only when quoteLevel is 2.
                        callPriceRow.setVisibility(quoteLevel == 2 ? View.VISIBLE : View.GONE);
                    }
                }
                break;
            case R.id.add_protfolio:
                // Acts as a toggle: a showing popup is dismissed. Otherwise the popup is created
                // on first use and shown for the current code and name.
                if(addPortfolioPopup != null){
                    if (addPortfolioPopup.isShowing()) {
                        addPortfolioPopup.dismiss();
                        break;
                    }
                }else
                    addPortfolioPopup = new PortfolioAddPopup();
                addPortfolioPopup.showForCode(MQS.currentStockCode, quoteName, MQS.isShMarket);
                break;
            case R.id.broker_popup_shade_other:
            case R.id.popup_back:
                // dismiss search popup
                toggleSearch(false);
                break;
            case R.id.refresh:
                // Stops the index bar's own refresh before the current page receives message 201.
                indexBarFragment.onStopRefresh();
                if(contentFragment != null)
                    contentFragment.msgHandler.sendEmptyMessage(201);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset state held from an earlier view of this fragment: the popup, the page index and
        // the landscape permission.
        addPortfolioPopup = null;
        currentPage = 0;
        MQS.isLandscapeAllowed = true;
        instance = this;

        // Inflated without a parent; the returned view becomes the fragment's root.
        View view = inflater.inflate(R.layout.quote_main, null, false);
        rootView = view;
        bindViews();

        indexBarFragment = new IndexBarFragment2();
        newsFragment = new NewsContentFragment();
        // The index bar and the news frame are child fragments that persist across page rebuilds,
        // unlike the pager pages.
        MQS.switchChildFragment(this, R.id.indexbar_content, indexBarFragment);
        MQS.switchChildFragment(this, R.id.news_content_frame, newsFragment);

        // Asks onMessage to build or refresh the pages once the message is handled. onMessage
        // ignores it unless MQS.currentFragment is this fragment.
        messageHandler.sendEmptyMessage(1992);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Landscape is allowed only while this screen exists; setupPages and onCreateView set the
        // flag back to true.
        MQS.isLandscapeAllowed = false;
    }

    @Override
    public void onDismiss() {
        toggleSearch(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Refresh modes "2" and "3" are the two that onResume schedules a timer for.
        if(AppSettings.refreshMode.equals("2") || AppSettings.refreshMode.equals("3")){
            cancelUpdateTimer();
        }
        // Only the non-A-share and streaming modes subscribe through sendQuoteRequest, so only
        // they unsubscribe here.
        if (MQS.isShMarket == false || MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING) {
            unsubscribeQuotes(requestCodes, requestFieldKeys);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the next message 1992 rebuild the pages if the market flag changed while paused.
        needsReload = true;
        if (!keepMarketFlag) {
            lastMarketFlag = MQS.isShMarket;
        }
        keepMarketFlag = false;
        // An empty code falls back to "1" before refreshShFlag derives the market flag from it.
        if (TextUtils.isEmpty(MQS.currentStockCode))
            MQS.currentStockCode = "1";
        MQS.refreshShFlag();
        MQS.currentFragment = this;
        // AppSettings.refreshMode "2" refreshes the page every 3000 ms and "3" every 5000 ms. The first run
        // is immediate. onPause cancels both.
        if(AppSettings.refreshMode.equals("2")){
            startUpdateTimer();
            updateTimer.scheduleAtFixedRate(updateTask, 0, 3000);
        }else if(AppSettings.refreshMode.equals("3")){
            startUpdateTimer();
            updateTimer.scheduleAtFixedRate(updateTask, 0, 5000);
        }
        // Clears the old name and reminder and asks for the current code's fields.
        requestQuotes();
    }

    @Override
    public boolean isBackHandled() {
        // Always consumes the back press and releases the back handler, so only one back press is
        // taken per opening of the search bar.
        toggleSearch(false);
        backHandler.setBackHandlerFragment(null);
        return true;
    }

    /**
     * Shows or hides the search bar with its keyboard popup, then asks the
     * current page to refresh.
     */
    private void toggleSearch(boolean showSearch) {
        if (showSearch) {
            titleBar.setVisibility(View.GONE);
            popupBar.setVisibility(View.VISIBLE);
            brokerPopupShade.setVisibility(View.VISIBLE);
            // A new KeyboardPopup is made on every opening. Its callbacks come back to
            // onCodeEntered and onDismiss.
            searchPopup = new KeyboardPopup(this, popupEditText, true, false);

            popupEditText.requestFocus();
            searchPopup.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
        } else {
            titleBar.setVisibility(View.VISIBLE);
            popupBar.setVisibility(View.GONE);
            brokerPopupShade.setVisibility(View.GONE);
            // Clearing the text means the next opening starts empty.
            popupEditText.setText("");
            if (searchPopup != null) {
                searchPopup.dismiss();
            }
        }
        RefreshContentFragment quoteContent = (RefreshContentFragment) pageFragments.get(currentPage);
        quoteContent.onStartRefresh();
    }

    /**
     * Only QuoteGroup items with fields are read. Each field is kept only if its code matches
     * MQS.currentStockCode: exactly in the A-share market, and after padToFiveDigitsStr on both
     * sides otherwise, so "5" and "00005" compare equal if that method pads them to the same
     * string.
     */
    private void handleQuoteUpdates(List<QuoteItem> updates) {
        for (int updateIndex = 0; updateIndex < updates.size(); updateIndex++) {
            QuoteItem baseItem = updates.get(updateIndex);
            if ((baseItem instanceof QuoteGroup)) {
                QuoteGroup groupItem = (QuoteGroup) baseItem;
                if (groupItem.getCount() > 0) {
                    Iterator fieldIterator = groupItem.getFields().iterator();
                    while (fieldIterator.hasNext()) {
                        QuoteField currentQuote = (QuoteField) fieldIterator.next();
                        String codeFromDelta = currentQuote.getCode();
                        if (MQS.isShMarket) {
                            if (codeFromDelta == null || !codeFromDelta.equals(MQS.currentStockCode))
                                continue;
                        }else if (!StockFormatter.padToFiveDigitsStr(MQS.currentStockCode)
                                .equals(StockFormatter.padToFiveDigitsStr(codeFromDelta)))
                            continue;
                        Map<String, Object> fieldSet = currentQuote.getFieldMap();

                        if (codeFromDelta == null || "".equals(codeFromDelta))
                            continue;
                        // Fields 2, 3 and 4 are the base keys requested in requestQuotes. A field
                        // set without any of them leaves the name and reminder unchanged.
                        if (fieldSet.containsKey("2") || fieldSet.containsKey("3") || fieldSet.containsKey("4")) {
                            // The name is rebuilt from fields 2, 3 and 4 through
                            // MQS.pickLocalizedNameThree. Field 315, when not null, is prefixed to
                            // it, with a space only in English: exchange text "X" and name "N"
                            // give "X N".
                            quoteName = MQS.pickLocalizedNameThree(
                                    fieldSet.get("2"), fieldSet.get("3"), fieldSet.get("4"));
                            String prefix;
                            String exch = "";
                            if (fieldSet.containsKey("315")) {
                                if (fieldSet.get("315") != null) {
                                    String exchange = fieldSet.get("315").toString();
                                    prefix = MQS.isLanguage("en") ? exchange + " " : exchange;
                                    quoteName = prefix + quoteName;
                                    reminderText = QuoteHelper.getReminderText(exchange);
                                }
                            }
                            // When both fields are present, field 223 is read after field 315, so
                            // its reminder replaces the one from QuoteHelper.
                            if (fieldSet.containsKey("223") && fieldSet.get("223") != null) {
                                if (fieldSet.get("223") != null) {
                                    exch = fieldSet.get("223").toString();
                                }
                                reminderText = buildReminderText(exch);
                            }
                            // Message 1000 redraws the title first; message 1992 then refreshes or
                            // rebuilds the pages.
                            if (fieldSet.containsKey("315") || fieldSet.containsKey("223")) {
                                messageHandler.sendEmptyMessage(1000);
                                messageHandler.sendEmptyMessage(1992);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDataReceived(List<QuoteItem> updates) {
        // An empty batch returns early, leaving the pending flag and both handlers untouched.
        if(updates.size() == 0) return;
        // isQuoteDataPending stays true until onMessage resets it to false at the end of every message.
        MQS.isQuoteDataPending = true;
        handleQuoteUpdates(updates);
        if (contentFragment != null) {
            // The current page gets the original list. The index bar gets its own copy (a shallow
            // ArrayList copy), so the two receivers do not share one list object.
            contentFragment.msgHandler.sendMessage(Message.obtain(contentFragment.msgHandler, 756934658, updates));
        }
        List<QuoteItem> indexUpdates = new ArrayList<>(updates);
        if (indexBarFragment != null)
            indexBarFragment.msgHandler.sendMessage(Message.obtain(indexBarFragment.msgHandler, 756934658, indexUpdates));

    }

    /**
     * Expects "days|type|x" text, of which only the first two parts are read; 100 marks a missing
     * value and yields null. "3|1|x" in English gives "3 <tranday>  <exdate>", with two spaces,
     * because the English branch adds one after the day word and one before the category. "3|1|"
     * gives null: split drops the trailing empty string, which leaves two parts.
     */
    private String buildReminderText(String rightText) {
        Resources res = MQS.appResources;
        int exDay = 100;
        int exType = 100;

        // Reset on every call, even when the result is null. Only type 4 turns the tap off below.
        reminderTapEnabled = true;

        if (rightText != null && !rightText.equals("")) {
            String parts[] = rightText.split("\\|");
            if (parts.length != 3) {
                exType = 100;
                exDay = 100;
            } else {
                if (parts[0] == null || parts[0].equals(""))
                    exDay = 100;
                else
                    exDay = Integer.valueOf(parts[0]);

                // exType 1:ExDate 2:PayDate 3:DividendDate 4:ResultsAnnouncementDate
                if (parts[1] == null || parts[1].equals(""))
                    exType = 100;
                else
                    exType = Integer.valueOf(parts[1]);
            }
        }
        if(exDay == 100 || exType == 100){
            return null;
        }

        String exCat = "";
        // A type outside 1 to 4 leaves exCat empty, so the result holds only the day text.
        switch (exType) {
            case 1:
                exCat = res.getString(R.string.reminder_exdate);
                break;
            case 2:
                exCat = res.getString(R.string.reminder_paydate);
                break;
            case 3:
                exCat = res.getString(R.string.reminder_dividend);
                break;
            case 4:
                exCat = res.getString(R.string.reminder_results);
                reminderTapEnabled = false;
                break;
        }

        String exDateString = "";
        // Day counts of 2 or more show the number, 1 shows "next trading day", 0 shows "today",
        // and negative counts show "latest".
        if (exDay >= 2) {
            String day = res.getString(R.string.reminder_tranday);
            if (MQS.isLanguage("en")) {
                exDateString += exDay + " " + day + " ";
            } else {
                exDateString += exDay + day;
            }
        } else if (exDay == 1) {
            exDateString += res.getString(R.string.reminder_nexttranday);
        } else if (exDay == 0) {
            exDateString += res.getString(R.string.reminder_today);
        } else if (exDay < 0) {
            exDateString += res.getString(R.string.reminder_latest);
        }
        if (MQS.isLanguage("en"))
            exDateString += " ";
        exDateString += exCat;
        return exDateString;
    }

    @Override
    public void onCodeEntered(String quoteCode) {
        // Records the market flag of the old code before refreshShFlag may change it.
        // keepMarketFlag stops the following onResume from overwriting it, so message 1992 can
        // detect a switch between markets and rebuild the pages.
        lastMarketFlag = MQS.isShMarket;
        keepMarketFlag = true;
        MQS.currentStockCode = quoteCode;
        MQS.refreshShFlag();

        // Unsubscribing must happen before requestQuotes, because clearSearchState empties
        // requestCodes, the list this call uses.
        if (MQS.isShMarket == false || MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING) {
            unsubscribeQuotes(requestCodes, requestFieldKeys);
            if(contentFragment != null)
                contentFragment.msgHandler.sendEmptyMessage(quoteRefreshCode);
        }
        needsReload = true;
        requestQuotes();
    }

    /**
     * Clears the previous code's name, reminder and request codes before a new request.
     */
    public void requestQuotes() {
        clearSearchState();
        // In bmp mode the data comes from ServerSession.fetchAllMarketTimes on a new background
        // thread, and requestCodes and requestFieldKeys stay untouched.
        if (MQS.isShMarket && MQS.getAShareType() == MQS.AShare_Type.ASHARE_BMP) {
            new Thread() {
                public void run() {
                    ServerSession.fetchAllMarketTimes(MQS.appResources.getString(R.string.ashare_quote_name), MQS.currentStockCode);
                };
            }.start();
        } else {
            // Builds the base fields plus one market-specific field: 315 for A-shares and 223
            // otherwise. These are the fields handleQuoteUpdates reads for the prefix and the
            // reminder.
            requestFieldKeys = new ArrayList<>();
            for (String key : baseFieldKeys)
                requestFieldKeys.add(key);
            if (MQS.isShMarket) {
                requestCodes.add(MQS.currentStockCode);
                requestFieldKeys.add("315");
            } else {
                requestCodes.add(MQS.currentStockCode);
                requestFieldKeys.add("223");
            }
            // Refresh mode "1" passes "2" as the last argument; every other mode passes "1".
            if (AppSettings.refreshMode.equals("1"))
                sendQuoteRequest(requestCodes, requestFieldKeys, "2");
            else
                sendQuoteRequest(requestCodes, requestFieldKeys, "1");
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 1992:
                // Ignored unless this fragment is the current fragment, which onResume sets, and
                // still attached: a page that replaces it need not take MQS.currentFragment over.
                if(MQS.currentFragment != this || !isAdded())
                    break;
                // With the same market, an existing page is refreshed with message 201. Pages are
                // built only when none exist yet.
                if (lastMarketFlag == MQS.isShMarket) {
                    if(contentFragment != null){
                        contentFragment.msgHandler.sendEmptyMessage(201);
                    }else{
                        setupPages();
                    }
                } else if (needsReload) {
                    setupPages();
                    needsReload = false;
                    lastMarketFlag = MQS.isShMarket;
                }
                break;
            case 1000:
                // The title code is formatted per market. A-share codes lose any "SH." prefix and
                // are padded to six digits; other codes are padded to five. The alert icon shows
                // only outside the A-share market, and only while the news frame is hidden.
                ahFlagImage.setVisibility(MQS.isShMarket ? View.VISIBLE : View.GONE);
                String code = MQS.currentStockCode;
                if (MQS.isShMarket) {
                    code = code.replace("SH.", "");
                    code = StockFormatter.padToSixDigits(code);
                    alertImage.setVisibility(View.GONE);
                } else {
                    code = StockFormatter.padToFiveDigitsStr(code);
                    alertImage.setVisibility( newsContentFrame.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    alertImage.setOnClickListener(this);
                }
                codeNameText.setText(code + "  " + quoteName);
                // A code enters the search history only once a name has arrived for it.
                if (!quoteName.equals(""))
                    MQS.addSearchHistory(MQS.currentStockCode);
                if (reminderText != null) {
                    realtimeTipsText.setText(reminderText);
                    realtimeTipsText.setVisibility(View.VISIBLE);
                    // The tip opens the dividend menu only outside the A-share market and when the
                    // reminder type is not 4. Otherwise its underline and click handler are
                    // removed.
                    if (MQS.isShMarket || !reminderTapEnabled) {
                        realtimeTipsText.setBottomlineText(false);
                        realtimeTipsText.setOnClickListener(null);
                    } else {
                        realtimeTipsText.setBottomlineText(true);
                        realtimeTipsText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DividendMainFragment.pendingTab = 1;
                                PersonalDividendFragment.dividendType = MQS.currentStockCode;
                                MenuFragment.switchMenu(8);
                            }
                        });
                    }
                } else if (!MQS.isShMarket ||
                        MQS.getAShareType() != MQS.AShare_Type.ASHARE_BMP) {
                    realtimeTipsText.setVisibility(View.GONE);
                } else {
                    realtimeTipsText.setVisibility(View.VISIBLE);
                    realtimeTipsText.setText(MQS.appResources.getString(R.string.realtime));
                }
                break;
            case 1010:
                Toast.makeText(MQS.appContext, R.string.alert_msg_success_add, Toast.LENGTH_SHORT).show();
                break;
            case 1009:
                Toast.makeText(MQS.appContext, R.string.alert_msg_fail_add, Toast.LENGTH_SHORT).show();
                break;
            case 1011:
                Toast.makeText(MQS.appContext, R.string.alert_msg_limitnum, Toast.LENGTH_SHORT).show();
                break;
        }
        // Runs after every message, including ignored ones, and ends the pending state set in
        // onDataReceived.
        MQS.isQuoteDataPending = false;
    }

    private void startVoiceSearch() {
        @SuppressWarnings("deprecation")
        List<?> recognizers = MQS.mainActivity.getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (recognizers.size() != 0) {
            voiceSearchPending = true;
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, MQS.appResources.getString(R.string.recognition_lanage));
            // The request code 1234 is matched again in onActivityResult.
            startActivityForResult(intent, 1234);
        } else {
            Toast.makeText(MQS.appContext, R.string.recognition_cannotUse, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234 && resultCode == speechResultCode && voiceSearchPending) {
            voiceSearchPending = false;
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Spaces are removed from the first match. A numeric result is re-stringified, which
            // drops leading zeros ("00123" becomes "123"). A number longer than 5 digits, or any
            // non-numeric text, goes to the catch block and is looked up by keyword, then as an HK
            // code, then as a CN code.
            String quoteIdVoice = matches.get(0).replaceAll("[ ]", "");
            try {
                int quoteId = Integer.parseInt(quoteIdVoice);
                quoteIdVoice = String.valueOf(quoteId);
                if (quoteIdVoice.length() > 5)
                    throw new Exception();
            } catch (Exception e) {
                if (quoteIdVoice != null && !quoteIdVoice.equals("")) {
                    String quoteCode = StockListRepository.keywordToCode(quoteIdVoice);
                    if (quoteCode == null || quoteCode.equals(""))
                        quoteCode = StockListRepository.hkCodeOf(quoteIdVoice);
                    if (quoteCode == null || quoteCode.equals("")) {
                        quoteCode = StockListRepository.cnCodeOf(quoteIdVoice);
                        if (quoteCode == null || quoteCode.equals("")) {
                            quoteIdVoice = "";
                            // When no lookup finds a code, a toast is shown and quoteIdVoice
                            // becomes empty, so onCodeEntered is skipped.
                            Toast.makeText(MQS.appContext, R.string.recognition_cannotRecoding, Toast.LENGTH_LONG).show();
                        } else {
                            quoteIdVoice = quoteCode;
                        }
                    } else {
                        quoteIdVoice = quoteCode;
                    }
                } else {
                    quoteIdVoice = "";
                }
            }
            if (!quoteIdVoice.equals("")) {
                // A recognized code goes through the same path as a typed code.
                onCodeEntered(quoteIdVoice);
            }
        }
    }

    /**
     * Checks run in order: no name yet, code already in the A-share watch list, list at 20 or
     * more. Only when all pass does the dialog offer to add the code on confirm.
     */
    private class WatchlistAddClickListener implements View.OnClickListener {

        public WatchlistAddClickListener() {

        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(MQS.mainActivity);
            if (quoteName == null || quoteName.equals("")) {
                aBuilder.setTitle(null)
                        .setMessage(MQS.appResources.getString(R.string.invalid_cannot_add)).setCancelable(false)
                        .setPositiveButton(MQS.appResources.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
            } else if (MQS.aShareWatchList.contains(MQS.currentStockCode)) {
                aBuilder.setTitle(null)
                        .setMessage(MQS.appResources.getString(R.string.code_exist)).setCancelable(false)
                        .setPositiveButton(MQS.appResources.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
            } else if (MQS.aShareWatchList.size() >= 20) {
                aBuilder.setTitle(null)
                        .setMessage(MQS.appResources.getString(R.string.max_code_reach)).setCancelable(false)
                        .setPositiveButton(MQS.appResources.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
            } else {
                aBuilder.setTitle(MQS.appResources.getString(R.string.add))
                        .setMessage(MQS.appResources.getString(R.string.add_confirm)).setCancelable(false)
                        .setPositiveButton(MQS.appResources.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        MQS.addAShareWatchList(MQS.currentStockCode);
                                    }
                                })
                        .setNegativeButton(MQS.appResources.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
            }
            aBuilder.create().show();
        }
    }

    /**
     * Same checks as WatchlistAddClickListener, applied to watchListHistory. The entry is stored
     * together with the current market flag.
     */
    private class FavouriteAddClickListener implements View.OnClickListener {

        public FavouriteAddClickListener() {

        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(MQS.mainActivity);
            if (quoteName == null || quoteName.equals("")) {
                aBuilder.setTitle(null)
                        .setMessage(MQS.appResources.getString(R.string.invalid_cannot_add)).setCancelable(false)
                        .setPositiveButton(MQS.appResources.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
            } else if (MQS.watchListHistory.contains(MQS.currentStockCode)) {
                aBuilder.setTitle(null)
                        .setMessage(MQS.appResources.getString(R.string.code_exist)).setCancelable(false)
                        .setPositiveButton(MQS.appResources.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
            } else if (MQS.watchListHistory.size() >= 20) {
                aBuilder.setTitle(null)
                        .setMessage(MQS.appResources.getString(R.string.max_code_reach)).setCancelable(false)
                        .setPositiveButton(MQS.appResources.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
            } else {
                aBuilder.setTitle(MQS.appResources.getString(R.string.add))
                        .setMessage(MQS.appResources.getString(R.string.add_confirm)).setCancelable(false)
                        .setPositiveButton(MQS.appResources.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        MQS.addWatchListEntry(MQS.currentStockCode, MQS.isShMarket);
                                    }
                                })
                        .setNegativeButton(MQS.appResources.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
            }
            aBuilder.create().show();
        }
    }

    /**
     * Called at the start of requestQuotes, so a name or reminder from the previous code cannot
     * appear beside the new one.
     */
    private void clearSearchState() {
        requestCodes.clear();
        quoteName = "";
        reminderText = null;
    }

    /**
     * Can be called when nothing is scheduled; both fields end null either way.
     */
    private void cancelUpdateTimer() {
        if(updateTask != null){
            updateTask.cancel();
            updateTask = null;
        }
        if(updateTimer != null){
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Cancels any earlier timer first, so at most one runs. The caller schedules updateTask at its
     * chosen period. Timer(true) uses a daemon thread, and the task only posts message 201 to the
     * current page's handler.
     */
    private void startUpdateTimer() {
        cancelUpdateTimer();
        updateTimer = new Timer(true);
        updateTask = new TimerTask() {
            @Override
            public void run() {
                if(contentFragment != null)
                    contentFragment.msgHandler.sendEmptyMessage(201);
            }
        };
    }

    private void bindViews() {
        // Assigns the static view fields from the new root, hides the news frame and the refresh
        // icon until setupPages sets them, and wires the shared onClick.
        newsContentFrame = rootView.findViewById(R.id.news_content_frame);
        newsReturnButton = rootView.findViewById(R.id.news_return);
        zoomInButton = (Button) rootView.findViewById(R.id.btn_zoomin);
        zoomOutButton = (Button) rootView.findViewById(R.id.btn_zoomout);
        snsButton = (Button) rootView.findViewById(R.id.btn_sns);
        searchLayout = rootView.findViewById(R.id.search_rl);
        searchImage = (ImageView) rootView.findViewById(R.id.quote_search);
        microphoneView = rootView.findViewById(R.id.microphone);
        alertImage = (ImageView) rootView.findViewById(R.id.alert);
        addPortfolioImage = (ImageView) rootView.findViewById(R.id.add_protfolio);
        dualQuoteImage = (ImageView) rootView.findViewById(R.id.dual_quote);
        refreshImage = (ImageView) rootView.findViewById(R.id.refresh);
        codeNameText = (TransTextView) rootView.findViewById(R.id.codename);
        realtimeTipsText = (TransTextView) rootView.findViewById(R.id.rt_tips_bar);
        quoteUpdateDateText = (TransTextView) rootView.findViewById(R.id.tip_quote_updateDate);
        dataSourceText = (TransTextView) rootView.findViewById(R.id.tips_datafrometnet2);
        titleBar = (RelativeLayout) rootView.findViewById(R.id.title_bar);

        popupBar = (LinearLayout) rootView.findViewById(R.id.popup_bar);
        brokerPopupShade = (LinearLayout) rootView.findViewById(R.id.broker_popup_shade_other);
        popupEditText = (EditText) rootView.findViewById(R.id.popup_edit);
        // Text comes from KeyboardPopup, so the soft keyboard is kept hidden for this field.
        MQS.hideSoftInput(popupEditText);
        popupVoiceImage = (ImageView) rootView.findViewById(R.id.popup_voice);
        ahFlagImage = (ImageView) rootView.findViewById(R.id.ah_flag);
        newsContentFrame.setOnClickListener(this);
        // The news frame starts hidden, which lets message 1000 show the alert icon.
        newsContentFrame.setVisibility(View.GONE);
        refreshImage.setVisibility(View.GONE);

        codeNameTitleBar = (LinearLayout) rootView.findViewById(R.id.codename_bar);
        codeNameTitleBar.post(new AhFlagResizer());

        popupBackText = (TransTextView) rootView.findViewById(R.id.popup_back);
        realtimeTipsText.setVisibility(View.GONE);
        quoteUpdateDateText.setVisibility(View.GONE);
        dataSourceText.setVisibility(View.VISIBLE);

        popupEditText.setOnClickListener(this);
        popupVoiceImage.setOnClickListener(this);
        popupBackText.setOnClickListener(this);
        brokerPopupShade.setOnClickListener(this);
        searchImage.setOnClickListener(this);
        microphoneView.setOnClickListener(this);
        dualQuoteImage.setOnClickListener(this);

        pageIndicatorLayout = (LinearLayout) rootView.findViewById(R.id.pageControl);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // A limit of 4 keeps all five pages of the largest page set attached.
        viewPager.setOffscreenPageLimit(4);

        codeNameText.setText(MQS.appResources.getString(R.string.quote_codename));
        // A negative count means not loaded yet; the alert button does nothing until
        // loadPriceAlertCount has set a count of 0 or more.
        if(MQS.priceAlertCount < 0){
            MQS.loadPriceAlertCount();
        }
    }
}
