/*
 * Runs a stock quote screen with a code and name header, an index bar, a news panel and a pager of
 * three detail pages, where the page set depends on the market flag MQS.isShMarket. A code comes
 * from the keyboard popup or from speech recognition and goes through onCodeEntered, which updates
 * MQS.currentStockCode, refreshes the market flag and starts a background name lookup. Background
 * threads and parseQuoteGroups post message 1000 to redraw the header and message 1992 to rebuild
 * the pages or refresh the current one, and onMessage handles both. State is shared through static
 * fields and MQS, and the flags lastShMarket, keepLastShMarket and reloadFragment decide when a
 * market switch forces a page rebuild.
 */
package app.quote2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.adapters.IndexPagerAdapter;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import ui.keyboard.KeyboardPopup;
import app.quote4.StockFormatter;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.ranking.QuoteHelper;
import app.server.ServerSession;
import app.server.StockListRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for its own views and as the keyboard popup's listener, so typed
 * codes arrive in onCodeEntered and popup dismissal arrives in onDismiss.
 */
public class QuoteMainFragment2 extends BaseFragment implements View.OnClickListener, KeyboardPopup.KeyboardListener {
    /**
     * Points at the most recently created view of this fragment, assigned in onCreateView.
     */
    public static QuoteMainFragment2 instance;
    /**
     * These static view fields are filled in initViews, so they refer to the layout inflated most
     * recently.
     */
    public static ImageView quoteSearchIcon;
    public static View microphoneView;
    public static RelativeLayout searchBar;
    public static Button newsReturnButton;
    public static Button zoomInButton;
    public static Button zoomOutButton;
    public static Button snsButton;
    public static ImageView refreshIcon;
    public static ImageView addPortfolioIcon;
    /**
     * Parsed result of the last fetchQuoteName request, written from a background thread; its "hs"
     * map holds the names and an optional quote count.
     */
    public static HashMap<String, Object> quoteData;//简要数据
    /**
     * Null means no code has been chosen yet, and loadQuoteName then does nothing.
     */
    public static String currentCode;//当前code
    public static TransTextView quoteUpdateDateView;
    public static TransTextView tipsBarView;
    /**
     * Starts as "" so the equals checks in message 1000 and in the add-to-portfolio click have a
     * value before any lookup finishes.
     */
    private static String quoteName = "";
    /**
     * Reminder text taken from field 315; while null, message 1000 shows the realtime text
     * instead, and loadQuoteName resets it to null before each lookup.
     */
    private static String tipText;
    /**
     * Holds the Chinese name at index 0 and the English name at index 1 after fetchQuoteName; it
     * is locked on itself because a background thread writes it and resolveQuoteName reads it.
     */
    private static ArrayList<String> nameList = new ArrayList<>();
    public FrameLayout newsContainer;
    RefreshContentFragment newsFragment;
    private View view;
    private LinearLayout popupBar, brokerShade;
    private RelativeLayout titleBar;
    private EditText editText;
    private ImageView voiceView, ahShareView;
    private TransTextView quoteDetailView, dataFromNetView, popupBack;
    private KeyboardPopup popupWindow;
    private ViewPager pager;
    private LinearLayout pageControl;
    private RefreshContentFragment indexBarFragment;
    /**
     * Outside the SH market, loadQuoteName only runs a lookup while this is true; entering a code
     * or pressing refresh sets it.
     */
    private boolean isValidCode;
    /**
     * Message number that opens the count alert dialog in onMessage.
     */
    private final int DIALOG_COUNT_ALERT_DISPLAY = 999;
    /**
     * Allows one page rebuild per market change; set by onResume and onCodeEntered and cleared by
     * message 1992 after it rebuilds.
     */
    private boolean reloadFragment = true;
    /**
     * Market flag the current pages were built for, compared with MQS.isShMarket in message 1992.
     */
    private boolean lastShMarket;
    /**
     * Set by onCodeEntered so the next onResume, which for a voice result runs after
     * onActivityResult, keeps the lastShMarket value that onCodeEntered recorded.
     */
    private boolean keepLastShMarket = false;
    /**
     * True only between launching the recognizer and handling its first matching result.
     */
    private boolean isRecording;
    /**
     * Index of the selected page; fragmentReset keeps it unless the market has changed.
     */
    public int currentPage = 0;
    private int speechResultCode = -1;

    /**
     * Null until fragmentReset first runs, which toggleSearch checks before touching a page.
     */
    public List<Fragment> pageFragments;
    public IndexPagerAdapter indexPagerAdapter;

    /**
     * Builds three new pages for the current market, installs them in a new adapter, restores
     * currentPage and redraws the dots. Outside the SH market it also fills the tips bar from the
     * server quote count: "0" shows the R.string.dl15min text, while for example "12" shows the
     * quotecount text followed by 12.
     */
    private void fragmentReset() {
        // The market flag has changed since lastShMarket was last recorded, and the two markets have
        // different page sets, so go back to the first page.
        if (MQS.isShMarket != lastShMarket) {
            //参数修改初始化
            currentPage = 0;
            MQS.isLandscapeAllowed = true;
        }
        pageFragments = new ArrayList<>();
        if (MQS.isShMarket) {
            //各市場的热门报价和新闻,内容不一样,分开
            if (MQS.isShMarket) {
                pageFragments.add(new QuoteFragment());
                pageFragments.add(new QuoteDepthFragment());
                pageFragments.add(new CompanyInfoAShareFragment());
            }
        } else {
            String quoteCount = ServerSession.getQuoteCount();
            if (quoteCount.equals("0"))
                tipsBarView.setText(MQS.appResources.getString(R.string.dl15min));
            else
                tipsBarView.setText(MQS.appResources.getString(R.string.quotecount) + quoteCount);
            pageFragments.add(new QuoteRealtimeFragment());
            pageFragments.add(new NewsFragment());
            pageFragments.add(new CompanyInfoMainFragment());
        }
        // A new adapter is made for every new page list so the pager shows the pages just built.
        indexPagerAdapter = new IndexPagerAdapter(this, getChildFragmentManager(), pageFragments);
        pager.setAdapter(indexPagerAdapter);
        pager.setOnPageChangeListener(pageListener);
        // updateIndicator is called directly so the dots and contentFragment are set even when the
        // pager fires no page-selected callback.
        pager.setCurrentItem(currentPage);
        updateIndicator(currentPage);
    }

    //滑动监听
    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps currentPage in step with swipes so a later fragmentReset or toggleSearch uses
            // the page the user is on.
            currentPage = position;
            updateIndicator(position);
        }
    };

    //改变页面滑动状态
    private void updateIndicator(int currentPage) {
        // Rebuilds one dot per page, using the focused drawable for the selected index; with three
        // pages and currentPage 1 the dots are plain, focused, plain.
        pageControl.removeAllViews();
        for (int i = 0; i < pageFragments.size(); i++) {
            ImageView pageView = new ImageView(MQS.mainActivity);
            if (currentPage == i) {
                pageView.setImageResource(R.drawable.page_indicator_focused);
            } else {
                pageView.setImageResource(R.drawable.page_indicator);
            }

            pageControl.addView(pageView);
        }
        // The cast needs every page to be a RefreshContentFragment; contentFragment is where
        // onDataReceived and message 1992 send their messages.
        contentFragment = (RefreshContentFragment) pageFragments.get(currentPage);
    }

    /**
     * Starts on page 0. In the SH market, or when MQS.isAutoScroll is set, MQS.currentStockCode is
     * taken as a valid code; otherwise no code is set. Clearing isAutoScroll means it affects only
     * one creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        currentPage = 0;
        MQS.isLandscapeAllowed = true;
        instance = this;
        if (MQS.isShMarket || MQS.isAutoScroll) {
            currentCode = MQS.currentStockCode;
            isValidCode = true;
            MQS.isAutoScroll = false;
        } else {
            currentCode = null;
            isValidCode = false;
        }
        // initViews must run before loadQuoteName, which writes to quoteDetailView.
        view = inflater.inflate(R.layout.quote_main, null, false);
        initViews();
        // With price alerts enabled the basic index bar is used instead of the full one.
        if (MQS.isPriceAlertEnabled) {
            indexBarFragment = new IndexBarBasicFragment();
        } else {
            indexBarFragment = new IndexBarFragment();
        }
        newsFragment = new NewsContentFragment();
        MQS.addChildFragment(this, R.id.indexbar_content,
                indexBarFragment);
        MQS.addChildFragment(this, R.id.news_content_frame, newsFragment);

        // Starts the name lookup at once when the code is usable; without a code it returns early.
        loadQuoteName();
        // Message 1992 builds the pages or refreshes them. It does anything only once this
        // fragment is MQS.currentFragment, which onResume sets.
        messageHandler.sendEmptyMessage(1992);

        return view;
    }

    /**
     * Landscape is allowed only while this screen is showing; onCreateView and onResume turn it
     * back on.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MQS.isLandscapeAllowed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        MQS.isLandscapeAllowed = false;
    }

    /**
     * Runs on every return to the screen and arms one page rebuild, which message 1992 performs
     * only if the market flag differs from lastShMarket.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadFragment = true;
        MQS.isLandscapeAllowed = true;
        // lastShMarket is captured before refreshShFlag, so a market change made by that call shows up
        // as lastShMarket != MQS.isShMarket in message 1992.
        if (!keepLastShMarket) {
            lastShMarket = MQS.isShMarket;
        }
        keepLastShMarket = false;
        // An empty code is replaced with "1" so refreshShFlag and later requests always have a
        // code.
        if (TextUtils.isEmpty(MQS.currentStockCode)) {
            MQS.currentStockCode = "1";
        }
        MQS.refreshShFlag();

        // Set last; from here on message 1992 acts instead of being ignored.
        MQS.currentFragment = this;
    }

    //创建一个新启动的Thread读取行情信息
    private void loadQuoteName() {
        if (currentCode == null)
            return;
        if (!MQS.isShMarket) {
            if (!isValidCode)
                return;
        }

        quoteDetailView.setText(MQS.appResources.getString(R.string.quote_codename));
        // Cleared so a reminder from the previous code is not shown for the new one.
        tipText = null;
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Outside the SH market fetchQuoteName starts its own thread; in the SH market the
                // lookup goes through ServerSession.fetchAllMarketTimes with the A-share quote
                // name text and the current code.
                if (!MQS.isShMarket) {
                    fetchQuoteName();
                } else if (MQS.isShMarket) {
                    ServerSession.fetchAllMarketTimes(MQS.appResources.getString(R.string.ashare_quote_name), MQS.currentStockCode);
                }
            }
        };
        thread.start();
    }

    /**
     * Requests the quote for MQS.currentStockCode, read when the thread runs, with lang "schi"
     * when the language is "sc" and "chi" otherwise. For code "5" in "sc" the query ends
     * "&code=5&lang=schi&feed=true". On success it stores the names, then posts 1000 to redraw the
     * header and 1992 to build or refresh the pages.
     */
    public void fetchQuoteName() {
        String lang = MQS.isLanguage("sc") ? "schi" : "chi";

        Thread thread = new Thread() {
            @Override
            public void run() {
                String url = ServerSession.quoteUrl + "?LOGIN_TIMESTAMP=" + ServerSession.loginTimestamp + "&code=" + MQS.currentStockCode + "&lang=" + lang + "&feed=true";
                QuoteJsonParser parser = new QuoteJsonParser();
                quoteData = parser.parseQuote(ServerSession.httpGetString(url).toString());
                if (quoteData != null) {
                    HashMap<String, Object> hs = (HashMap<String, Object>) quoteData.get("hs");
                    //港股,把这个传过去
                    if (hs.containsKey("quotecount")) {
                        ServerSession.setQuoteCount((String) hs.get("quotecount"));
                    }
                    // Names are added in Chinese then English order because resolveQuoteName reads
                    // them by index; calling it while holding the lock works because Java monitors
                    // are reentrant.
                    synchronized (nameList) {
                        nameList.clear();
                        nameList.add((String) hs.get("name"));
                        nameList.add((String) hs.get("nameeng"));
                        resolveQuoteName();
                    }
                    messageHandler.sendEmptyMessage(1000);
                    messageHandler.sendEmptyMessage(1992);
                }
            }
        };
        thread.start();
    }

    /**
     * Called by the keyboard popup and by onActivityResult. lastShMarket is recorded before
     * refreshShFlag so that message 1992 can detect a market switch caused by the new code.
     */
    @Override
    public void onCodeEntered(String code) {
        // As in onResume, lastShMarket is recorded before refreshShFlag so that a switch between
        // markets is detected.
        lastShMarket = MQS.isShMarket;
        keepLastShMarket = true;
        currentCode = code;
        MQS.currentStockCode = code;
        MQS.refreshShFlag();
        // Outside the SH market the news page is pointed at the new code.
        if (!MQS.isShMarket)
            if (NewsFragment.current != null)
                NewsFragment.current.stockCode = currentCode;
        reloadFragment = true;
        isValidCode = true;
        loadQuoteName();
    }

    /**
     * Empty updates are ignored. Names are read from the items first, then the same list goes to
     * the current page as message 756934658 with the items as its object.
     */
    @Override
    public void onDataReceived(List<QuoteItem> items) {
        if (items.size() != 0) {
            parseQuoteGroups(items);
            if (contentFragment != null) {
                contentFragment.msgHandler.sendMessage(Message.obtain(contentFragment.msgHandler, 756934658, items));
            }
        }
    }

    /**
     * Looks only at QuoteGroup items and only at fields whose code matches the current code after
     * both go through StockFormatter.padToFiveDigitsStr. Keys "2", "3" and "4" give the name
     * through MQS.pickLocalizedNameThree, and key "315" gives a reminder that is put in front of
     * the name.
     */
    private void parseQuoteGroups(List<QuoteItem> items) {
        for (Iterator<QuoteItem> it = items.iterator(); it.hasNext(); ) {
            QuoteItem item = it.next();
            if (item instanceof QuoteGroup) {
                QuoteGroup quoteGroup = (QuoteGroup) item;
                if (quoteGroup.getFieldCount() > 0) {
                    List<QuoteField> fields = quoteGroup.getFields();
                    for (Iterator<QuoteField> itt = fields.iterator(); itt.hasNext(); ) {
                        QuoteField quoteField = itt.next();
                        String code = quoteField.getCode();
                        if (!StockFormatter.padToFiveDigitsStr(MQS.currentStockCode).equals(StockFormatter.padToFiveDigitsStr(code)))
                            continue;
                        Map<String, Object> fieldValues = quoteField.getValues();

                        if (code != null && !"".equals(code)) {
                            //更新得到的名字
                            boolean hasKey = fieldValues.containsKey("2") || fieldValues.containsKey("3") || fieldValues.containsKey("4");
                            if (hasKey) {
                                quoteName = MQS.pickLocalizedNameThree(fieldValues.get("2"), fieldValues.get("3"), fieldValues.get("4"));
                                hasKey = fieldValues.containsKey("315");
                                // Messages 1000 and 1992 are posted only when key 315 is present,
                                // even if its value is null.
                                if (hasKey) {
                                    String remind;
                                    if (fieldValues.get("315") != null) {
                                        remind = fieldValues.get("315").toString();
                                        // With reminder "X" and name "ABC", English gives "X ABC"
                                        // and other languages give "XABC".
                                        if (MQS.isLanguage("en"))
                                            quoteName = remind + " " + quoteName;
                                        else
                                            quoteName = remind + quoteName;
                                        tipText = QuoteHelper.getReminderText(remind);
                                    }
                                    messageHandler.sendEmptyMessage(1000);
                                    messageHandler.sendEmptyMessage(1992);
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Copies both names while holding the lock, then chooses outside it. English uses the English
     * name or "". Other languages use the Chinese name, then the English name, then "". An empty
     * list leaves quoteName unchanged.
     */
    private void resolveQuoteName() {
        String chineseName;
        String englishName;
        synchronized (nameList) {
            if (nameList.size() == 0)
                return;
            chineseName = nameList.get(0);
            englishName = nameList.get(1);
        }
        if (MQS.isLanguage("en")) {
            if (englishName == null)
                englishName = "";
            quoteName = englishName;
        } else {
            if (chineseName == null) {
                if (englishName == null)
                    chineseName = "";
                else
                    chineseName = englishName;
            }
            quoteName = chineseName;
        }
    }

    /**
     * Closes the search bar, stops receiving back presses and always returns true, so the back
     * press goes no further.
     */
    @Override
    public boolean isBackHandled() {
        toggleSearch(false);
        backHandler.setBackHandlerFragment(null);
        return true;
    }

    private void initViews() {
        newsContainer = (FrameLayout) view.findViewById(R.id.news_content_frame);
        newsReturnButton = (Button) view.findViewById(R.id.news_return);
        zoomInButton = (Button) view.findViewById(R.id.btn_zoomin);
        zoomOutButton = (Button) view.findViewById(R.id.btn_zoomout);
        snsButton = (Button) view.findViewById(R.id.btn_sns);
        searchBar = (RelativeLayout) view.findViewById(R.id.search_rl);
        quoteSearchIcon = (ImageView) view.findViewById(R.id.quote_search);
        microphoneView = view.findViewById(R.id.microphone);
        addPortfolioIcon = (ImageView) view.findViewById(R.id.add_protfolio);//添加到查询
        refreshIcon = (ImageView) view.findViewById(R.id.refresh);
        quoteDetailView = (TransTextView) view.findViewById(R.id.codename);
        tipsBarView = (TransTextView) view.findViewById(R.id.rt_tips_bar);
        // The header is prefilled from nameList only when a code is set but has not been
        // validated.
        if (currentCode == null || isValidCode) {
        } else {
            resolveQuoteName();
            quoteDetailView.setText(StockFormatter.padToFiveDigitsStr(currentCode) + "  " + quoteName);
        }
        tipsBarView.setText("");
        quoteUpdateDateView = (TransTextView) view.findViewById(R.id.tip_quote_updateDate);
        dataFromNetView = (TransTextView) view.findViewById(R.id.tips_datafrometnet2);
        dataFromNetView.setVisibility(View.GONE);
        titleBar = (RelativeLayout) view.findViewById(R.id.title_bar);
        popupBar = (LinearLayout) view.findViewById(R.id.popup_bar);
        brokerShade = (LinearLayout) view.findViewById(R.id.broker_popup_shade_other);
        editText = (EditText) view.findViewById(R.id.popup_edit);

        MQS.hideSoftInput(editText);
        voiceView = (ImageView) view.findViewById(R.id.popup_voice);
        ahShareView = (ImageView) view.findViewById(R.id.ah_flag);
        newsContainer.setOnClickListener(this);
        newsContainer.setVisibility(View.GONE);
        final LinearLayout codenameBar = (LinearLayout) view.findViewById(R.id.codename_bar);
        // The bar's height is known only after layout, so the sizing runs in a posted task; the
        // flag keeps a 37:34 ratio, so a height of 68 gives a width of 74.
        codenameBar.post(new Runnable() {
            @Override
            public void run() {
                int h = codenameBar.getHeight();
                ViewGroup.LayoutParams lp = ahShareView.getLayoutParams();
                lp.height = h;
                lp.width = (int) (h * (37.0f / 34));
                ahShareView.setLayoutParams(lp);
            }
        });
        popupBack = (TransTextView) view.findViewById(R.id.popup_back);
        pager = (ViewPager) view.findViewById(R.id.viewpager);
        // With a limit of 2, each of the three pages stays within range of any selected page, so
        // none is destroyed while swiping.
        pager.setOffscreenPageLimit(2);//缓存Fragment

        editText.setOnClickListener(this);
        voiceView.setOnClickListener(this);
        popupBack.setOnClickListener(this);
        brokerShade.setOnClickListener(this);
        refreshIcon.setOnClickListener(this);
        quoteSearchIcon.setOnClickListener(this);
        microphoneView.setOnClickListener(this);
        addPortfolioIcon.setOnClickListener(this);
        pageControl = (LinearLayout) view.findViewById(R.id.pageControl);
    }


    /**
     * Tapping the shade or the back text closes search. The search icon opens it and registers
     * this fragment for back presses. Refresh stops the index bar's refresh and reloads the name.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.broker_popup_shade_other:
            case R.id.popup_back:
                toggleSearch(false);
                break;

            case R.id.quote_search: //通过点击放大镜切换popup的状态
                backHandler.setBackHandlerFragment(this);
                toggleSearch(true);
                break;

            case R.id.microphone:
            case R.id.popup_voice:
                startVoiceSearch();
                break;

            case R.id.refresh: //点击刷新后
                indexBarFragment.onStopRefresh();//先停止刷新
                if (currentCode != null) {
                    isValidCode = true;
                }
                loadQuoteName();//再去重新请求数据
                break;

            // A non-empty quoteName shows that the current code was resolved. The code is then
            // rejected if it is already in this market's history list, added after confirmation if
            // the list has fewer than 20 entries, and refused otherwise; 19 entries still allow
            // one more and 20 do not.
            case R.id.add_protfolio:
                AlertDialog.Builder builder = new AlertDialog.Builder(MQS.mainActivity);
                if (quoteName != null && !quoteName.equals("")) {
                    if (MQS.getHistoryList(MQS.isShMarket).contains(MQS.currentStockCode)) {
                        builder.setTitle(null)
                                .setMessage(MQS.appResources.getString(R.string.code_exist))//代码已存在。
                                .setCancelable(false).setPositiveButton(MQS.appResources.getString(R.string.confirm), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    } else if (MQS.getHistoryList(MQS.isShMarket).size() < 20) {
                        builder.setTitle(MQS.appResources.getString(R.string.add))//添加
                                .setMessage(MQS.appResources.getString(R.string.add_confirm))// "新增？"
                                .setCancelable(false).setPositiveButton(MQS.appResources.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MQS.addWatchListEntry(MQS.currentStockCode, MQS.isShMarket);
                                    }

                                }).setNegativeButton(MQS.appResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    } else {
                        builder.setTitle(null)
                                .setMessage(MQS.appResources.getString(R.string.max_code_reach))//最多只可新增20个代码。
                                .setCancelable(false)
                                .setPositiveButton(MQS.appResources.getString(R.string.confirm), new DialogInterface.OnClickListener() {//确定

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    }
                } else {
                    builder.setTitle(null)
                            .setMessage(MQS.appResources.getString(R.string.invalid_cannot_add))//不正确的代码，无法新增。
                            .setCancelable(false)
                            .setPositiveButton(MQS.appResources.getString(R.string.confirm), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
                builder.create().show();
                break;
        }
    }

    /**
     * Opening hides the title bar, shows the popup bar and shade, and shows a new KeyboardPopup at
     * the bottom of this view. Closing reverses this, clears the text and dismisses the popup.
     * Both ways the current page, if it exists in the list, gets onStartRefresh.
     */
    private void toggleSearch(boolean appear) {
        if (appear) {
            titleBar.setVisibility(View.GONE);

            popupBar.setVisibility(View.VISIBLE);
            brokerShade.setVisibility(View.VISIBLE);

            popupWindow = new KeyboardPopup(this, editText, true, false);
            editText.requestFocus();
            popupWindow.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);

        } else {

            titleBar.setVisibility(View.VISIBLE);//搜索框显示状态
            popupBar.setVisibility(View.GONE);
            brokerShade.setVisibility(View.GONE);
            editText.setText("");
            if (popupWindow != null)
                popupWindow.dismiss();
        }
        if (pageFragments != null) {
            if (pageFragments.size() > currentPage) {
                if (pageFragments.get(currentPage) instanceof RefreshContentFragment)
                    ((RefreshContentFragment) pageFragments.get(currentPage)).onStartRefresh();
            }
        }
    }

    /**
     * Launches speech recognition only if some activity handles the recognize-speech intent;
     * otherwise it shows a toast and changes nothing.
     */
    private void startVoiceSearch() {
        final PackageManager pm = MQS.mainActivity.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0) {
            isRecording = true;
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, MQS.appResources.getString(R.string.recognition_lanage));
            // Request code 1234 is matched in onActivityResult. isRecording makes sure only a
            // result from this launch is used.
            startActivityForResult(intent, 1234);
        } else {
            Toast.makeText(MQS.appContext, R.string.recognition_cannotUse, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The field speechResultCode stays -1, which equals Activity.RESULT_OK, so only successful
        // recognitions pass.
        if (requestCode == 1234 && resultCode == this.speechResultCode && isRecording) {
            isRecording = false;
            //取得语音的字符
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String spokenCode = results.get(0);
            // Spaces are removed and a numeric result is normalised, so "00 700" becomes "00700"
            // and then "700". A result that parses but has more than five digits, such as
            // "123456", or that overflows int or is not a number, falls through to the name
            // lookups.
            spokenCode = spokenCode.replaceAll("[ ]", "");
            try {
                int numericCode = Integer.parseInt(spokenCode);
                spokenCode = String.valueOf(numericCode);
                if (spokenCode.length() > 5) {
                    throw new Exception();
                }
            } catch (Exception e) {
                if (spokenCode == null || spokenCode.equals("")) {
                    spokenCode = "";
                } else {
                    // Name lookups are tried in order: keyword, Hong Kong code, then mainland
                    // code; if all fail, a toast is shown and the code stays empty, so
                    // onCodeEntered is not called.
                    String codeFromName = StockListRepository.keywordToCode(spokenCode);
                    if (codeFromName == null || codeFromName.equals("")) {
                        codeFromName = StockListRepository.hkCodeOf(spokenCode);
                        if (codeFromName == null || codeFromName.equals("")) {
                            codeFromName = StockListRepository.cnCodeOf(spokenCode);
                            if (codeFromName == null || codeFromName.equals("")) {
                                Toast.makeText(MQS.appContext, R.string.recognition_cannotRecoding, Toast.LENGTH_LONG).show();
                                codeFromName = "";
                            }
                        }
                    }
                    spokenCode = codeFromName;
                }
            }
            final String code = spokenCode;
            if (!code.equals("")) {
                onCodeEntered(code);
            }
        }
    }

    /**
     * Handles the count alert, the header redraw and the page rebuild or refresh messages.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case DIALOG_COUNT_ALERT_DISPLAY:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(null)
                        .setMessage(getResources().getText(R.string.count_alert))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getText(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                break;
            case 1000: //更改主题头的消息
                // The A-share flag shows only in the SH market. There the "SH." prefix is stripped
                // and the rest goes through StockFormatter.padToSixDigits; other markets use
                // padToFiveDigitsStr and show the quote count, or the R.string.dl15min text when
                // it is "0".
                ahShareView.setVisibility(MQS.isShMarket ? View.VISIBLE : View.GONE);
                String displayCode = "";
                if (MQS.isShMarket) {
                    displayCode = MQS.currentStockCode.replace("SH.", "");
                    displayCode = StockFormatter.padToSixDigits(displayCode);
                    if (tipText != null) {
                        tipsBarView.setText(tipText);
                    } else {
                        tipsBarView.setText(MQS.appResources.getString(R.string.realtime));
                    }
                } else {
                    displayCode = StockFormatter.padToFiveDigitsStr(MQS.currentStockCode);
                    String quoteCount = ServerSession.getQuoteCount();
                    if (!quoteCount.equals("0"))
                        tipsBarView.setText(MQS.appResources.getString(R.string.quotecount) + quoteCount);
                    else
                        tipsBarView.setText(MQS.appResources.getString(R.string.dl15min));
                }
                quoteDetailView.setText(displayCode + "  " + quoteName);//名字的显示
                // Only codes that resolved to a non-empty name are saved to search history.
                if (!quoteName.equals("")) {
                    MQS.addSearchHistory(MQS.currentStockCode);
                }
                break;

            case 1992: //重新载入页面或刷新当前页面
                // With the market unchanged, the current page is asked to refresh with message
                // 201, or the pages are built if none exist yet. After a market change nothing
                // happens unless reloadFragment allows a rebuild.
                if (MQS.currentFragment == this) {
                    boolean market = MQS.isShMarket;
                    if (lastShMarket == market) {
                        if (contentFragment != null) {
                            contentFragment.msgHandler.sendEmptyMessage(201);
                        } else {
                            fragmentReset();
                        }
                    } else {
                        // After a market change, pages are rebuilt once and lastShMarket takes the new
                        // market, so later 1992 messages refresh the current page.
                        if (reloadFragment) {
                            fragmentReset();
                            reloadFragment = false;
                            lastShMarket = MQS.isShMarket;
                        }
                    }
                }
                break;

        }
    }

    /**
     * When the keyboard popup is dismissed, the search bar closes and the title bar returns.
     */
    @Override
    public void onDismiss() {
        toggleSearch(false);
    }


    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public QuoteMainFragment2() {
    }

}
