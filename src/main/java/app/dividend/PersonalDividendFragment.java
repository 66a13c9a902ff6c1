/*
 * Looks up the dividend records of one stock code, loading them on a background thread and showing
 * the code, the stock name and the rows. The code is held in the static dividendType. It changes
 * through onCodeEntered, called by the keyboard popup or by DividendMainFragment after voice
 * input. loadData bumps a sequence number, clears the shown data and starts a fetch. The fetch
 * thread drops its result if a newer load has started; otherwise it stores the name and rows and
 * posts message 0, which onMessage renders. The search bar views belong to DividendMainFragment
 * and are reached through its static fields, so that fragment's views must exist before this one
 * builds its own.
 */
package app.dividend;

import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.adapters.DividendAdapter;
import app.fragment.RefreshContentFragment;
import app.quote.parser.JsonPageParser;
import app.server.ServerSession;
import quote.QuoteItem;
import app.quote4.StockFormatter;
import ui.keyboard.KeyboardPopup;

/**
 * My dividend stock fragment
 */
public class PersonalDividendFragment extends RefreshContentFragment implements View.OnClickListener, KeyboardPopup.KeyboardListener {

    private LayoutInflater inflater;

    private View contentView, microphoneButton;
    private ImageView searchButton;
    private LinearLayout loadingLayout, contentLayout;

    private ListView listView;
    private TransTextView codeNameView;

    private DividendAdapter adapter;
    /**
     * Cleared at the start of each load and replaced by the parsed rows when a load is accepted.
     */
    private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();

    /**
     * Set in onCreateView; DividendMainFragment reaches this fragment through it to deliver voice
     * results.
     */
    public static PersonalDividendFragment current;
    /**
     * Stock code sent with each request; "1" until a code is entered.
     */
    public static String dividendType = "1";

    private KeyboardPopup searchPopup;

    /**
     * Set by DividendMainFragment.startVoiceInput and cleared when its result is handled.
     */
    public boolean listening = false;

    private String stockName;

    /**
     * Counts started loads; each fetch thread keeps the value it was given and compares it when
     * done.
     */
    private int loadSeq = 0;

    private void loadData() {
        loadingLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        final int seq;
        synchronized (this) {
            // Incremented under the same lock the fetch thread takes, so a thread never stores
            // results after a newer load has cleared the data.
            seq = ++loadSeq;
            dataList.clear();
            stockName = "";
        }

        Thread thd = new Thread() {
            public void run() {
                super.run();
                String url = MQS.appResources.getString(R.string.dividend_personal) + dividendType;
                String content = ServerSession.fetchUrlWithBrace(url);

                JsonPageParser parser = new JsonPageParser();
                ArrayList<Object> rets = parser.parseCodeList(content);

                synchronized (PersonalDividendFragment.this) {
                    // For example, if loads 1 and 2 overlap and load 1 returns last, seq is 1 but
                    // loadSeq is 2, so its rows are dropped and no message is posted.
                    if (seq != loadSeq) return;
                    // Entry 1 is the stock name and entry 2 the rows; with fewer entries the name
                    // and list stay empty, but message 0 is still posted.
                    if (rets.size() >= 3) {
                        stockName = (String) rets.get(1);
                        dataList = (ArrayList<HashMap<String, Object>>) rets.get(2);
                    }
                }
                msgHandler.sendEmptyMessage(0);
            }
        };
        thd.start();
    }

    private void initViews() {
        loadingLayout = (LinearLayout) contentView.findViewById(R.id.fullscreen_loading_style);
        contentLayout = (LinearLayout) contentView.findViewById(R.id.diviend_content_ll);
        codeNameView = (TransTextView) contentView.findViewById(R.id.code_name);

        listView = (ListView) contentView.findViewById(R.id.dividend_list); // 数据列表
        microphoneButton = (View) contentView.findViewById(R.id.microphone);// 麦克风button
        searchButton = (ImageView) contentView.findViewById(R.id.dividend_search);// 搜索button

        adapter = new DividendAdapter(inflater, true);

        listView.setAdapter(adapter);
        MQS.hideSoftInput(DividendMainFragment.popupEdit);

        microphoneButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        // These views come from DividendMainFragment, so its initViews must have run before this
        // fragment is created.
        DividendMainFragment.popupEdit.setOnClickListener(this);
        DividendMainFragment.voiceButton.setOnClickListener(this);
        DividendMainFragment.backButton.setOnClickListener(this);
        DividendMainFragment.brokerShadeBar.setOnClickListener(this);
    }

    private void toggleSearch(boolean show) {
        if (show) {
            DividendMainFragment.titleBar.setVisibility(View.GONE);
            DividendMainFragment.popupBar.setVisibility(View.VISIBLE);
            DividendMainFragment.brokerShadeBar.setVisibility(View.VISIBLE);

            // A new popup is made each time search opens, bound to the shared edit field.
            searchPopup = new KeyboardPopup(this, DividendMainFragment.popupEdit, false, true);

            DividendMainFragment.popupEdit.requestFocus();
            searchPopup.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
        } else {
            DividendMainFragment.titleBar.setVisibility(View.VISIBLE);
            DividendMainFragment.popupBar.setVisibility(View.GONE);
            DividendMainFragment.brokerShadeBar.setVisibility(View.GONE);

            DividendMainFragment.popupEdit.setText("");
            // Null until search has been opened once.
            if (searchPopup != null) searchPopup.dismiss();
        }
    }

    @Override
    public void onCodeEntered(String code) {
        // Replaces the code for all later loads, including the ones made on resume.
        dividendType = code;
        loadData();
    }

    @Override
    public void onDataReceived(List<QuoteItem> records) {
    }

    @Override
    public void onMessage(Message msg) {
        loadingLayout.setVisibility(View.GONE);
        if (msg.what == 0) {
            // The header shows the formatted code, a tab and the name from the last accepted load.
            codeNameView.setText(StockFormatter.padToFiveDigitsStr(dividendType) + "\t " + stockName);
            contentLayout.setVisibility(View.VISIBLE);
            adapter.updateItems(dataList);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both microphone buttons start recognition through DividendMainFragment, whose result
            // comes back through onCodeEntered.
            case R.id.microphone:
            case R.id.popup_voice:
                DividendMainFragment.currentInstance.startVoiceInput();
                break;
            case R.id.dividend_search:
                // Registered only while search is open; needsRefresh releases the back handler again.
                backHandler.setBackHandlerFragment(this);
                toggleSearch(true);
                break;
            // Tapping the shade or the back button closes search.
            case R.id.broker_popup_shade_other:
            case R.id.popup_back:
                toggleSearch(false);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        current = this;
        this.inflater = inflater;
        contentView = inflater.inflate(R.layout.dividend_content, null, false);

        initViews();

        loadingLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        return contentView;
    }

    @Override
    public void onDismiss() {
        // Closing the popup by any other means also restores the title bar.
        toggleSearch(false);
    }

    @Override
    public boolean needsRefresh() {
        // Search is closed and the back handler released before every refresh.
        toggleSearch(false);
        backHandler.setBackHandlerFragment(null);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the rows always match the current code.
        loadData();
    }
}
