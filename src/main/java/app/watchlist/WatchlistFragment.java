/*
 * Hosts the watchlist screen: an index bar child at the top and one of four list pages below,
 * chosen by a tab strip that shows either tabs 0–1 or tabs 2–3 and is flipped by a type button.
 * The chosen tab is kept in MQS.stepSize, so initViews restores it when the view is rebuilt, and
 * selectTab keeps the highlight, the page and the stored index in step. A search bar with a
 * keyboard popup replaces the title bar on demand. A typed or spoken stock code is written to
 * MQS.currentStockCode before MenuFragment.switchMenu(22) is called.
 */
package app.watchlist;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talrotia.android.MenuFragment;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.List;

import app.ranking.QuoteHelper;
import app.quote2.IndexBarBasicFragment;
import app.quote2.IndexBarFragment;
import app.server.StockListRepository;
import quote.QuoteItem;
import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import ui.keyboard.KeyboardPopup;

public class WatchlistFragment extends BaseFragment implements View.OnClickListener, KeyboardPopup.KeyboardListener {
    /**
     * These three statics let setEditMode run without an instance; the two view fields are
     * overwritten on every initViews, so they always point at the most recently built view.
     */
    public static ImageView editWatchIcon;
    public static TransTextView editFinishText;
    /**
     * Set by setEditMode and cleared by the type toggle and by onDestroyView.
     */
    public static boolean editMode;
    private View rootView;
    private ImageView stockSearchIcon;
    ImageView refreshIcon;
    private KeyboardPopup searchPopup;
    private RelativeLayout titleBar;
    private LinearLayout popupBar;
    private LinearLayout popupShade;
    ImageView popupVoiceIcon;
    private EditText popupEdit;
    private TransTextView popupBack;
    private Button changeTypeButton;
    private TransTextView recentSearchTitle, portfolioTitle, aRecentSearchTitle,aPortfolioTitle;
    /**
     * Holds Activity.RESULT_OK; onActivityResult compares resultCode with it in addition to its
     * outer RESULT_OK check.
     */
    private int resultOkCode = Activity.RESULT_OK;
    /**
     * Set only when the recognizer is actually launched; onActivityResult reads a speech result
     * only while this is true and clears it before anything else.
     */
    private boolean speechPending = false;
    private RefreshContentFragment indexBar;
    /**
     * -1 means no tab chosen yet; because selectTab returns early on an unchanged index,
     * onDestroyView resets this so the next initViews still builds a page.
     */
    private int selectedTab = -1;
    /**
     * Index order is fixed: 0 recent search, 1 portfolio, 2 A recent search, 3 A portfolio; the
     * same index is passed to selectTab, stored in MQS.stepSize and used by onIndexChanged.
     */
    private TransTextView[] tabTitles = new TransTextView[4];
    /**
     * True while tabs 2 and 3 are the visible pair.
     */
    private boolean aShareMode = false;
    public static ImageView voiceIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MQS.currentFragment = this;
        // rootView must be assigned before initViews, since every view lookup there goes through
        // it.
        rootView = inflater.inflate(R.layout.watchlist_main_layout, null, false);
        initViews();
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    private void initViews() {
        stockSearchIcon = (ImageView) rootView.findViewById(R.id.stock_search);
        changeTypeButton = (Button) rootView.findViewById(R.id.btn_change_type);
        // The type button is hidden when logged out or when MQS reports ASHARE_NONE; its click
        // listener is still attached below.
        if (!MQS.loginState || MQS.getAShareType() == MQS.AShare_Type.ASHARE_NONE) {
            changeTypeButton.setVisibility(View.GONE);
        }
        recentSearchTitle = (TransTextView) rootView.findViewById(R.id.title_recent_search);
        portfolioTitle = (TransTextView) rootView.findViewById(R.id.title_portfolio);
        aRecentSearchTitle = (TransTextView) rootView.findViewById(R.id.title_a_recent_search);
        aPortfolioTitle = (TransTextView) rootView.findViewById(R.id.title_a_portfolio);
        tabTitles[0] = recentSearchTitle;
        tabTitles[1] = portfolioTitle;
        tabTitles[2] = aRecentSearchTitle;
        tabTitles[3] = aPortfolioTitle;
        changeTypeButton.setOnClickListener(WatchlistFragment.this);
        stockSearchIcon.setOnClickListener(WatchlistFragment.this);
        recentSearchTitle.setOnClickListener(WatchlistFragment.this);
        portfolioTitle.setOnClickListener(WatchlistFragment.this);
        aRecentSearchTitle.setOnClickListener(this);
        aPortfolioTitle.setOnClickListener(this);
        editWatchIcon = (ImageView) rootView.findViewById(R.id.edit_mywatch);
        refreshIcon = (ImageView) rootView.findViewById(R.id.refresh);
        editFinishText = (TransTextView) rootView.findViewById(R.id.edit_finish);
        titleBar = (RelativeLayout) rootView.findViewById(R.id.title_bar);
        popupBar = (LinearLayout) rootView.findViewById(R.id.popup_bar);
        popupShade = (LinearLayout) rootView.findViewById(R.id.popup_shade_other);
        popupEdit = (EditText) rootView.findViewById(R.id.popup_edit);
        // popupVoiceIcon and voiceIcon are both looked up by the popup_voice id, so they hold the
        // same view and its listener is set twice with the same target.
        popupVoiceIcon = (ImageView) rootView.findViewById(R.id.popup_voice);
        popupBack = (TransTextView) rootView.findViewById(R.id.popup_back);
        voiceIcon = (ImageView) rootView.findViewById(R.id.popup_voice);
        // The index bar class depends on MQS.isPriceAlertEnabled; the refresh click calls
        // onStopRefresh on whichever was chosen.
        indexBar = MQS.isPriceAlertEnabled ? new IndexBarBasicFragment() : new IndexBarFragment();
        MQS.switchChildFragment(this, R.id.indexbar_content, indexBar);
        refreshIcon.setOnClickListener(WatchlistFragment.this);
        popupShade.setOnClickListener(WatchlistFragment.this);
        popupEdit.setOnClickListener(WatchlistFragment.this);
        popupVoiceIcon.setOnClickListener(WatchlistFragment.this);
        popupBack.setOnClickListener(WatchlistFragment.this);
        voiceIcon.setOnClickListener(WatchlistFragment.this);
        // A stored index of 2 or more means an A tab was last selected, e.g. stepSize 3 gives
        // aShareMode true and shows tabs 2 and 3.
        if (MQS.stepSize >= 2) {
            aShareMode = true;
        } else {
            aShareMode = false;
        }
        if (aShareMode) {
            changeTypeButton.setBackgroundResource(R.drawable.tabs_a_share);
            tabTitles[0].setVisibility(View.GONE);
            tabTitles[1].setVisibility(View.GONE);
            tabTitles[2].setVisibility(View.VISIBLE);
            tabTitles[3].setVisibility(View.VISIBLE);
        } else {
            changeTypeButton.setBackgroundResource(R.drawable.tabs_h_share);
            tabTitles[0].setVisibility(View.VISIBLE);
            tabTitles[1].setVisibility(View.VISIBLE);
            tabTitles[2].setVisibility(View.GONE);
            tabTitles[3].setVisibility(View.GONE);
        }
        // selectedTab is -1 at this point on a fresh fragment or after onDestroyView, so this call
        // is not skipped and recreates the page for the stored tab.
        selectTab(MQS.stepSize);
    }

    /**
     * Returns early when index equals selectedTab, so tapping the highlighted tab does not rebuild
     * the page. Otherwise it stores the index both locally and in MQS.stepSize, highlights the tab
     * through QuoteHelper.setTabSelected and lets onIndexChanged replace the page.
     */
    private void selectTab(int index) {
        if (index == selectedTab) return;
        selectedTab = index;
        MQS.stepSize = index;
        QuoteHelper.setTabSelected(tabTitles, selectedTab);
        onIndexChanged(selectedTab);
    }

    /**
     * Showing swaps the title bar for the search bar and shade, creates a fresh KeyboardPopup
     * bound to popupEdit on each call, focuses the edit field and anchors the popup at the bottom
     * of this fragment's view. Hiding restores the title bar and dismisses only the last popup
     * created; the null check covers a hide before any show.
     */
    private void showSearchPopup(boolean isShow) {
        if (isShow) {
            titleBar.setVisibility(View.GONE);
            popupBar.setVisibility(View.VISIBLE);
            popupShade.setVisibility(View.VISIBLE);
            searchPopup = new KeyboardPopup(this, popupEdit,false,false);
            popupEdit.requestFocus();
            searchPopup.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
        } else {
            titleBar.setVisibility(View.VISIBLE);
            popupBar.setVisibility(View.GONE);
            popupShade.setVisibility(View.GONE);
            if (searchPopup != null) {
                searchPopup.dismiss();
            }
        }
    }

    /**
     * Asks the package manager whether any activity handles ACTION_RECOGNIZE_SPEECH; with none, a
     * toast is shown and speechPending stays false. Otherwise speechPending is set before
     * launching with request code 1234, which onActivityResult checks.
     */
    private void startVoiceRecognition() {
        PackageManager pm = MQS.mainActivity.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0) {
            speechPending = true;
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, MQS.appResources.getString(R.string.recognition_lanage));
            startActivityForResult(intent, 1234);
        } else {
            Toast.makeText(MQS.appContext, R.string.recognition_cannotUse, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.stock_search:
                // Registering as back handler first means a back press goes to isBackHandled,
                // which closes the search bar and unregisters.
                backHandler.setBackHandlerFragment(this);
                showSearchPopup(true);
                break;
            case R.id.refresh:
                contentFragment.onCodeChanged("");
                indexBar.onStopRefresh();
                break;
            case R.id.popup_shade_other:
                showSearchPopup(false);
                break;
            case R.id.popup_back:
                showSearchPopup(false);
                break;
            case R.id.popup_voice:
                startVoiceRecognition();
                break;
            // Edit mode is cleared, the other tab pair is shown and the stored index moves by 2 to
            // the matching tab, e.g. tab 1 becomes 3 when switching to A, tab 2 becomes 0 when
            // switching back. MQS.stepSize is read before selectTab overwrites it.
            case R.id.btn_change_type:
                editMode = false;
                int index;
                aShareMode = !aShareMode;
                if (aShareMode) {
                    changeTypeButton.setBackgroundResource(R.drawable.tabs_a_share);
                    tabTitles[0].setVisibility(View.GONE);
                    tabTitles[1].setVisibility(View.GONE);
                    tabTitles[2].setVisibility(View.VISIBLE);
                    tabTitles[3].setVisibility(View.VISIBLE);
                    index = MQS.stepSize + 2;
                } else {
                    changeTypeButton.setBackgroundResource(R.drawable.tabs_h_share);
                    tabTitles[0].setVisibility(View.VISIBLE);
                    tabTitles[1].setVisibility(View.VISIBLE);
                    tabTitles[2].setVisibility(View.GONE);
                    tabTitles[3].setVisibility(View.GONE);
                    index = MQS.stepSize - 2;
                }
                selectTab(index);
                break;
            // Each title maps to a fixed index whatever the current mode.
            case R.id.title_recent_search:
                selectTab(0);
                break;
            case R.id.title_portfolio:
                selectTab(1);
                break;
            case R.id.title_a_recent_search:
                selectTab(2);
                break;
            case R.id.title_a_portfolio:
                selectTab(3);
                break;
        }
    }

    /**
     * Entering edit mode shows the finish text in place of the edit icon and leaving it does the
     * reverse, acting on the views held in the static fields.
     */
    public static void setEditMode(boolean isMode) {
        editMode = isMode;
        if (editMode) {
            editWatchIcon.setVisibility(View.GONE);
            editFinishText.setVisibility(View.VISIBLE);
        } else {
            editWatchIcon.setVisibility(View.VISIBLE);
            editFinishText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCodeEntered(String code) {
        MQS.currentStockCode = code;
        MQS.refreshShFlag();
        MQS.isAutoScroll = MQS.isDelayedUser();
        MenuFragment.switchMenu(22);
    }

    /**
     * Empty lists are dropped. A non-empty list sets MQS.isQuoteDataPending and is posted to the current
     * page's handler; nothing is posted while no page exists.
     */
    @Override
    public void onDataReceived(List<QuoteItem> quoteList) {
        int size = quoteList.size();
        if (size != 0) {
            MQS.isQuoteDataPending = true;
            RefreshContentFragment fragment = contentFragment;
            if (fragment != null) {
                Handler handler = fragment.msgHandler;
                // The list itself travels as the message object with what value 756934658, the
                // same value the streaming fragment posts.
                handler.sendMessage(Message.obtain(handler, 756934658, quoteList));
            }
        }
    }

    @Override
    public void onMessage(Message msg) {
    }

    @Override
    public void onIndexChanged(int index) {

        // Each index 0–3 creates a new page instance, so switching tabs discards the old page;
        // only tabs 1 and 3 show the edit icon and the finish text always starts hidden. Any other
        // index leaves contentFragment unchanged before it is switched in.
        switch (index) {
            case 0:
                editWatchIcon.setVisibility(View.GONE);
                editFinishText.setVisibility(View.GONE);
                contentFragment = new RecentSearchFragment2();
                break;
            case 1:
                editWatchIcon.setVisibility(View.VISIBLE);
                editFinishText.setVisibility(View.GONE);
                contentFragment = new WatchListFragment2();
                break;
            case 2:
                editWatchIcon.setVisibility(View.GONE);
                editFinishText.setVisibility(View.GONE);
                contentFragment = new SearchHistoryFragment();
                break;
            case 3:
                editWatchIcon.setVisibility(View.VISIBLE);
                editFinishText.setVisibility(View.GONE);
                contentFragment = new WatchListEditFragment();
                break;

        }
        MQS.switchChildFragment(this, R.id.watchlist_content, contentFragment);
    }

    @Override
    public boolean isBackHandled() {
        // Always returns true, so the back press is consumed; clearing the registration lets later
        // back presses go elsewhere.
        showSearchPopup(false);
        backHandler.setBackHandlerFragment(null);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            boolean codeChosen = false;
            if (speechPending) {
                speechPending = false;
                // speechPending is cleared before the request code is checked, so any OK result
                // arriving after a launch uses up the flag.
                if (requestCode == 1234 && resultCode == resultOkCode) {
                    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first result is used and only space characters are removed, e.g. "7
                    // 0 0" becomes "700".
                    String spokenText = results.get(0).replaceAll("[ ]", "");
                    try {
                        // a spoken number is used as the stock code directly
                        spokenText = String.valueOf(Integer.parseInt(spokenText));
                        MQS.currentStockCode = spokenText;
                        codeChosen = true;
                    } catch (Exception e) {
                        if (spokenText != null && !spokenText.equals("")) {
                            String code = StockListRepository.keywordToCode(spokenText);
                            if (code == null || code.equals("")) {
                                code = StockListRepository.hkCodeOf(spokenText);
                                if (code == null || code.equals("")) {
                                    String cnCode = StockListRepository.cnCodeOf(spokenText);
                                    if (cnCode != null && !cnCode.equals("")) {
                                        MQS.currentStockCode = cnCode;
                                        codeChosen = true;
                                    } else {
                                        Toast.makeText(MQS.appContext, R.string.recognition_cannotRecoding,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    MQS.currentStockCode = code;
                                    codeChosen = true;
                                }
                            } else {
                                MQS.currentStockCode = code;
                                codeChosen = true;
                            }
                        }
                    }
                }
            }

            // Runs only when a code was chosen.
            if (codeChosen) {
                MQS.isAutoScroll = MQS.isDelayedUser();
                MenuFragment.switchMenu(22);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting selectedTab to -1 makes the next initViews rebuild the page; editMode is
        // static, so it is cleared here rather than kept across views.
        speechPending = false;
        selectedTab = -1;
        contentFragment = null;
        aShareMode = false;
        editMode = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss() {
        // Closing the popup from the keyboard side runs the same hide path as the back and shade
        // clicks.
        showSearchPopup(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
