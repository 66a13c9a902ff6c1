/*
 * Streaming variant of the watchlist screen, with the same tab strip, type toggle, search popup
 * and voice lookup as WatchlistFragment, but keeping the current page, index bar and several views
 * in public static fields. onIndexChanged picks the page for tabs 2 and 3 by whether MQS reports
 * ASHARE_STREAMING, and AppSettings.pushMode "1" relabels tabs and shows an add-portfolio icon.
 * Quote lists given to onDataReceived are posted to both the current page and the index bar.
 * MQS.currentFragment is pointed at this fragment on view creation and on every resume.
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
import app.quote2.IndexBarFragment2;
import app.server.AppSettings;
import app.server.StockListRepository;
import quote.QuoteItem;
import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import ui.keyboard.KeyboardPopup;

public class WatchlistStreamingFragment extends BaseFragment implements View.OnClickListener, KeyboardPopup.KeyboardListener {
    /**
     * These static views are reassigned on each initViews and read by the static setEditMode;
     * onDestroyView nulls only editWatchIcon.
     */
    public static ImageView refreshIcon;
    public static ImageView editWatchIcon;
    public static ImageView addPortfolioIcon;
    public static TransTextView editFinishText;
    public static boolean editMode;
    ImageView stockSearchIcon;
    ImageView popupVoiceIcon;
    private View rootView;
    private KeyboardPopup searchPopup;
    private Button changeTypeButton;
    private TransTextView recentSearchTitle, portfolioTitle, aRecentSearchTitle, aPortfolioTitle;
    private RelativeLayout titleBar;
    private LinearLayout popupBar;
    private LinearLayout popupShade;
    private EditText popupEdit;
    private TransTextView popupBack;
    private int resultOkCode = Activity.RESULT_OK;

    /**
     * Set only when the recognizer is launched; onActivityResult reads a speech result only while
     * true and clears it first.
     */
    private boolean speechPending = false;
    /**
     * Static so the refresh click and onDataReceived reach them; currentPage is replaced with a
     * new instance on every tab change.
     */
    public static RefreshContentFragment indexBar;
    public static RefreshContentFragment currentPage;
    private int selectedTab = -1;
    /**
     * Fixed order: 0 recent search, 1 portfolio, 2 A recent search, 3 A portfolio; the index is
     * what selectTab stores in MQS.stepSize.
     */
    private TransTextView[] tabTitles = new TransTextView[4];
    private boolean aShareMode = false;
    /**
     * Mirrors the last index handled by onIndexChanged, starting at -1; onDestroyView does not
     * reset it.
     */
    public static int currentTabIndex = -1;
    public static ImageView voiceIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MQS.currentFragment = this;
        rootView = inflater.inflate(R.layout.watchlist_main_layout, null, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        // rootView was assigned from inflate just before; when it is null every lookup and
        // listener below is skipped.
        if (rootView != null) {
            changeTypeButton = (Button) rootView.findViewById(R.id.btn_change_type);
            // hide the A share switch when A shares are not available
            if (MQS.getAShareType() == MQS.AShare_Type.ASHARE_NONE) {
                changeTypeButton.setVisibility(View.GONE);
            }
            recentSearchTitle = (TransTextView) rootView.findViewById(R.id.title_recent_search);
            portfolioTitle = (TransTextView) rootView.findViewById(R.id.title_portfolio);
            aRecentSearchTitle = (TransTextView) rootView.findViewById(R.id.title_a_recent_search);
            aPortfolioTitle = (TransTextView) rootView.findViewById(R.id.title_a_portfolio);
            voiceIcon = (ImageView) rootView.findViewById(R.id.popup_voice);
            tabTitles[0] = recentSearchTitle;
            tabTitles[1] = portfolioTitle;
            tabTitles[2] = aRecentSearchTitle;
            tabTitles[3] = aPortfolioTitle;
            // With pushMode "1" the portfolio tab takes the title_portfolio text, and the A
            // portfolio tab is relabeled only when the A share type is ASHARE_STREAMING; otherwise
            // the layout's text stays.
            if (AppSettings.pushMode.equals("1")) {
                portfolioTitle.setText(MQS.appResources.getString(R.string.title_portfolio));
                if (MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING) {
                    aPortfolioTitle.setText(MQS.appResources.getString(R.string.ashare_portfolio_list));
                }
            }
            stockSearchIcon = (ImageView) rootView.findViewById(R.id.stock_search);
            editWatchIcon = (ImageView) rootView.findViewById(R.id.edit_mywatch);
            refreshIcon = (ImageView) rootView.findViewById(R.id.refresh);
            editFinishText = (TransTextView) rootView.findViewById(R.id.edit_finish);
            titleBar = (RelativeLayout) rootView.findViewById(R.id.title_bar);
            addPortfolioIcon = (ImageView) rootView.findViewById(R.id.add_protfolio);
            popupBar = (LinearLayout) rootView.findViewById(R.id.popup_bar);
            popupShade = (LinearLayout) rootView.findViewById(R.id.popup_shade_other);
            popupEdit = (EditText) rootView.findViewById(R.id.popup_edit);
            // Called once on popupEdit during setup, before any KeyboardPopup exists.
            MQS.hideSoftInput(popupEdit);
            popupVoiceIcon = (ImageView) rootView.findViewById(R.id.popup_voice);
            popupBack = (TransTextView) rootView.findViewById(R.id.popup_back);
            // Always an IndexBarFragment2, kept in the static indexBar so onDataReceived can post
            // to its handler.
            indexBar = new IndexBarFragment2();
            MQS.switchChildFragment(this, R.id.indexbar_content, indexBar);
            stockSearchIcon.setOnClickListener(WatchlistStreamingFragment.this);
            refreshIcon.setOnClickListener(WatchlistStreamingFragment.this);
            popupShade.setOnClickListener(WatchlistStreamingFragment.this);
            popupEdit.setOnClickListener(WatchlistStreamingFragment.this);
            popupVoiceIcon.setOnClickListener(WatchlistStreamingFragment.this);
            popupBack.setOnClickListener(WatchlistStreamingFragment.this);
            changeTypeButton.setOnClickListener(WatchlistStreamingFragment.this);
            recentSearchTitle.setOnClickListener(WatchlistStreamingFragment.this);
            portfolioTitle.setOnClickListener(WatchlistStreamingFragment.this);
            aRecentSearchTitle.setOnClickListener(WatchlistStreamingFragment.this);
            aPortfolioTitle.setOnClickListener(WatchlistStreamingFragment.this);
            voiceIcon.setOnClickListener(WatchlistStreamingFragment.this);
            // A stored index of 2 or more means an A tab was last selected, e.g. stepSize 2 shows
            // tabs 2 and 3 and sets aShareMode.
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
            // selectedTab is -1 here on a fresh fragment or after onDestroyView, so the stored
            // tab's page is always rebuilt.
            selectTab(MQS.stepSize);
        }
    }

    /**
     * Returns early on the already selected index; otherwise stores it locally and in
     * MQS.stepSize, highlights it and lets onIndexChanged replace the page.
     */
    private void selectTab(int index) {
        if (index == selectedTab) return;
        selectedTab = index;
        MQS.stepSize = index;
        QuoteHelper.setTabSelected(tabTitles, selectedTab);
        onIndexChanged(selectedTab);
    }

    /**
     * Showing creates a new KeyboardPopup each time and anchors it at the bottom of this
     * fragment's view; hiding restores the title bar and dismisses only the last popup, with the
     * null check covering a hide before any show.
     */
    private void showSearchPopup(boolean isShow) {
        if (isShow) {
            titleBar.setVisibility(View.GONE);
            popupBar.setVisibility(View.VISIBLE);
            popupShade.setVisibility(View.VISIBLE);
            searchPopup = new KeyboardPopup(this, popupEdit, false, false);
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
     * With no activity for ACTION_RECOGNIZE_SPEECH a toast is shown and speechPending stays false;
     * otherwise the flag is set before launching with request code 1234, the code onActivityResult
     * checks.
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
                // Registering as back handler routes the next back press to isBackHandled, which
                // closes the search bar.
                backHandler.setBackHandlerFragment(this);
                showSearchPopup(true);
                break;
            case R.id.refresh:
                // Uses the static currentPage and indexBar set by onIndexChanged and initViews.
                currentPage.onCodeChanged("");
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
            case R.id.btn_change_type:
                // editMode is not cleared here; onIndexChanged clears it when selectTab goes on to
                // switch pages. The index moves by 2, e.g. tab 0 becomes 2.
                int index;
                aShareMode = !aShareMode;
                if (aShareMode) {
                    changeTypeButton.setBackgroundResource(R.drawable.tabs_a_share);
                    tabTitles[0].setVisibility(View.GONE);
                    tabTitles[1].setVisibility(View.GONE);
                    tabTitles[2].setVisibility(View.VISIBLE);
                    tabTitles[3].setVisibility(View.VISIBLE);
                    index = MQS.stepSize + 2; //跳到对应的A股分页
                } else {
                    changeTypeButton.setBackgroundResource(R.drawable.tabs_h_share);
                    tabTitles[0].setVisibility(View.VISIBLE);
                    tabTitles[1].setVisibility(View.VISIBLE);
                    tabTitles[2].setVisibility(View.GONE);
                    tabTitles[3].setVisibility(View.GONE);
                    index = MQS.stepSize - 2; //跳到对应的H股分页
                }
                selectTab(index);
                break;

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
     * Entering edit mode hides the edit and add-portfolio icons and shows the finish text. Leaving
     * it shows the edit icon; the add icon is shown with pushMode "1", and when isShowPortfolio is
     * true it also needs ASHARE_STREAMING. This branch never hides the add icon, so when the
     * conditions fail it keeps its earlier visibility.
     */
    public static void setEditMode(boolean isMode, boolean isShowPortfolio) {
        editMode = isMode;
        if (editMode) {
            editWatchIcon.setVisibility(View.GONE);
            editFinishText.setVisibility(View.VISIBLE);
            addPortfolioIcon.setVisibility(View.GONE);
        } else {
            editWatchIcon.setVisibility(View.VISIBLE);
            editFinishText.setVisibility(View.GONE);
            if (!isShowPortfolio) {
                if (AppSettings.pushMode.equals("1")) {
                    addPortfolioIcon.setVisibility(View.VISIBLE);
                }
            } else {
                if (AppSettings.pushMode.equals("1") && MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING) {
                    addPortfolioIcon.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override
    public void onCodeEntered(String code) {
        MQS.currentStockCode = code;
        MQS.refreshShFlag();
        MQS.isAutoScroll = MQS.isDelayedUser();
        MenuFragment.switchMenu(22);
    }

    @Override
    public void onDataReceived(List<QuoteItem> quoteList) {
        int size = quoteList.size();
        if (size != 0) {
            RefreshContentFragment fragment = currentPage;
            if (fragment != null) {
                Handler handler = fragment.msgHandler;
                // The same list object goes into both messages.
                handler.sendMessage(Message.obtain(handler, 756934658, quoteList));
            }
            if (indexBar != null) {
                Handler handler = indexBar.msgHandler;
                handler.sendMessage(Message.obtain(handler, 756934658, quoteList));
            }
        }
    }

    @Override
    public void onMessage(Message msg) {
    }


    @Override
    public void onIndexChanged(int index) {
        // Every tab change leaves edit mode, and each case hides the finish text and the add icon
        // before deciding what to show.
        editMode = false;
        switch (index) {
            // Tabs 0 and 1 do not depend on the A share type; tab 1 shows the edit icon and shows
            // the add icon only with pushMode "1".
            case 0:
                currentTabIndex = 0;
                editWatchIcon.setVisibility(View.GONE);
                editFinishText.setVisibility(View.GONE);
                addPortfolioIcon.setVisibility(View.GONE);
                currentPage = new WatchListFragment3();
                break;
            case 1:
                currentTabIndex = 1;
                editWatchIcon.setVisibility(View.VISIBLE);
                editFinishText.setVisibility(View.GONE);
                addPortfolioIcon.setVisibility(View.GONE);
                if (AppSettings.pushMode.equals("1")) {
                    addPortfolioIcon.setVisibility(View.VISIBLE);
                }
                currentPage = new PortfolioFragment2();
                break;
            // Under ASHARE_STREAMING tab 2 uses RecentSearchFragment; otherwise
            // SearchHistoryFragment, with the refresh icon made visible.
            case 2:
                currentTabIndex = 2;
                editWatchIcon.setVisibility(View.GONE);
                editFinishText.setVisibility(View.GONE);
                addPortfolioIcon.setVisibility(View.GONE);
                if (MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING) {
                    currentPage = new RecentSearchFragment();
                } else {
                    refreshIcon.setVisibility(View.VISIBLE);
                    currentPage = new SearchHistoryFragment();
                }
                break;
            // Under ASHARE_STREAMING tab 3 uses PortfolioFragment, with the add icon when pushMode
            // is "1"; otherwise WatchListEditFragment and a visible refresh icon. No case hides
            // refreshIcon, so once shown it stays visible for later tabs in this view.
            case 3:
                currentTabIndex = 3;
                editWatchIcon.setVisibility(View.VISIBLE);
                editFinishText.setVisibility(View.GONE);
                addPortfolioIcon.setVisibility(View.GONE);
                if (MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING) {
                    if (AppSettings.pushMode.equals("1")) {
                        addPortfolioIcon.setVisibility(View.VISIBLE);
                    }
                    currentPage = new PortfolioFragment();
                } else {
                    currentPage = new WatchListEditFragment();
                    refreshIcon.setVisibility(View.VISIBLE);
                }

                break;

        }
        // An index outside 0–3 sets no new page, so the previous currentPage is switched in again.
        MQS.switchChildFragment(this, R.id.watchlist_content, currentPage);
    }

    @Override
    public boolean isBackHandled() {
        // Always returns true, consuming the back press, and unregisters so later back presses go
        // elsewhere.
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
                // speechPending is already cleared, so an OK result with another request code
                // still uses up the pending speech request.
                if (requestCode == 1234 && resultCode == resultOkCode) {
                    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first result is used and only space characters are stripped, e.g.
                    // "0 0 7 0 0" becomes "00700".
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

            // Only a stored code leads on to switchMenu(22); failed lookups stay on this screen.
            if (codeChosen) {
                MQS.isAutoScroll = MQS.isDelayedUser();
                MenuFragment.switchMenu(22);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // selectedTab back to -1 forces the next initViews to rebuild the page; currentPage,
        // indexBar, currentTabIndex and every static view except editWatchIcon keep their values.
        speechPending = false;
        selectedTab = -1;
        aShareMode = false;
        editMode = false;
        editWatchIcon = null;
    }

    @Override
    public void onDismiss() {
        showSearchPopup(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reassigned on every resume, not only on view creation, so MQS.currentFragment refers to this
        // fragment while it is resumed.
        MQS.currentFragment=this;

    }

}
