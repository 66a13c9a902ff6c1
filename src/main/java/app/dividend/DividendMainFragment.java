/*
 * Hosts the two dividend tabs, swapping in a list fragment or a personal lookup fragment as the
 * child content, and handles speech input for the lookup fragment. onCreateView stores this
 * instance in a static field and publishes the search bar views through static fields that
 * PersonalDividendFragment wires up. It then opens the tab named by pendingTab. startVoiceInput
 * launches the platform speech recognizer with request code 1234. onActivityResult turns the
 * spoken text into a stock code and passes it to PersonalDividendFragment.current. The listening
 * flag on that fragment is set before the recognizer starts and cleared when its result is taken.
 */
package app.dividend;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.List;

import app.fragment.BaseFragment;
import app.ranking.QuoteHelper;
import app.server.StockListRepository;
import quote.QuoteItem;

/**
 * Dividend fragment
 */
public class DividendMainFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Matches Activity.RESULT_OK, which is -1.
     */
    private int resultOk = -1;
    /**
     * Tab to open on the next onCreateView; it is reset to 0 afterwards, so the list tab is the
     * default.
     */
    public static int pendingTab;

    /**
     * Set in onCreateView; PersonalDividendFragment uses it to start voice input.
     */
    public static DividendMainFragment currentInstance;

    private View rootView;
    private TransTextView latestTab, personalTab;
    private TransTextView[] tabViews;

    public static RelativeLayout titleBar;
    public static LinearLayout popupBar, brokerShadeBar;
    public static EditText popupEdit;
    public static ImageView voiceButton;
    public static TransTextView backButton;


    private int currentTab;

    private void initViews() {
        latestTab = (TransTextView) rootView.findViewById(R.id.dividend_latest);
        personalTab = (TransTextView) rootView.findViewById(R.id.dividend_personal);

        tabViews = new TransTextView[] { latestTab, personalTab };

        titleBar = (RelativeLayout) rootView.findViewById(R.id.title_bar);
        popupBar = (LinearLayout) rootView.findViewById(R.id.popup_bar);
        brokerShadeBar = (LinearLayout) rootView.findViewById(R.id.broker_popup_shade_other);

        popupEdit = (EditText) rootView.findViewById(R.id.popup_edit);
        voiceButton = (ImageView) rootView.findViewById(R.id.popup_voice);
        backButton = (TransTextView) rootView.findViewById(R.id.popup_back);

        latestTab.setOnClickListener(this);
        personalTab.setOnClickListener(this);

        QuoteHelper.setTabSelected(tabViews, pendingTab);
    }

    @Override
    public void onDataReceived(List<QuoteItem> records) {
    }

    @Override
    public void onMessage(Message msg) {
    }


    @Override
    public void onIndexChanged(int index) {
        // Re-selecting the visible tab does nothing, which keeps its fragment and the data it has
        // loaded.
        if (currentTab == index) return;

        // Only 0 and 1 create a fragment; any other index keeps the previous contentFragment but
        // still records the index and switches to it.
        switch (index) { // 切换Fragment
            case 0:
                contentFragment = new DividendListFragment();
                break;
            case 1:
                contentFragment = new PersonalDividendFragment();
                break;
        }
        currentTab = index;

        // 替换ContentFragment
        MQS.switchChildFragment(this, R.id.dividend_main_content, contentFragment);
    }

    // 处理录音
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts only the result of the recognizer started by startVoiceInput, and only while the
        // lookup fragment is waiting for it.
        if (requestCode == 1234 && resultCode == resultOk && PersonalDividendFragment.current.listening) { // 录音成功
            PersonalDividendFragment.current.listening = false;
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String value = matches.get(0);
            // Spaces are removed from the first recognized phrase, so "0 0 7 0 0" becomes "00700".
            String code = value.replaceAll("[ ]", "");
            try {
                // A purely numeric phrase is normalized by parsing, so "00700" becomes "700"; more
                // than five digits goes to the lookups below by throwing, and "0123456" continues
                // there as "123456".
                int num = Integer.parseInt(code);
                code = String.valueOf(num);
                if (code.length() > 5) {
                    throw new Exception();
                }
            } catch (Exception e) {
                if (code == null || code.equals("")) {
                    code = "";
                } else {
                    // Text that is not a short number is tried as a keyword, then as a Hong Kong
                    // code, then as a mainland code; the first non-empty answer wins, and if all
                    // three fail a toast is shown and no code is passed on.
                    String tempCode = StockListRepository.keywordToCode(code);
                    if (tempCode == null || tempCode.equals("")) {
                        tempCode = StockListRepository.hkCodeOf(code);
                        if (tempCode == null || tempCode.equals("")) {
                            tempCode = StockListRepository.cnCodeOf(code);
                            if (tempCode == null || tempCode.equals("")) {
                                code = "";
                                Toast.makeText(MQS.appContext,
                                        R.string.recognition_cannotRecoding,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                code = tempCode;
                            }
                        } else {
                            code = tempCode;
                        }
                    } else {
                        code = tempCode;
                    }
                }
            }
            if (!code.equals("")) {
                PersonalDividendFragment.current.onCodeEntered(code);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int pos = -1;

        // Highlights the tapped tab before switching; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.dividend_latest:
                pos = 0;
                QuoteHelper.setTabSelected(tabViews, pos);
                break;
            case R.id.dividend_personal:
                pos = 1;
                QuoteHelper.setTabSelected(tabViews, pos);
                break;
            default:
                return;
        }

        onIndexChanged(pos); // 切换Tab
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentInstance = this;
        MQS.currentFragment = this;

        rootView = inflater.inflate(R.layout.dividend_main, null, false);
        initViews();

        // -1 matches no tab, so the onIndexChanged call below always switches in a fragment.
        currentTab = -1;

        // Opening the list tab resets the lookup code to "1"; opening the lookup tab directly
        // keeps the code already set.
        if(pendingTab == 0){
            PersonalDividendFragment.dividendType = "1";
        }
        onIndexChanged(pendingTab);
        pendingTab = 0;

        return rootView;
    }

    // 自定义录音
    public void startVoiceInput() {
        PackageManager pm = MQS.mainActivity.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        // Starts recognition only if some installed activity handles the speech intent; otherwise
        // a toast reports that voice input cannot be used.
        if (activities.size() != 0) {
            // Set before starting so that onActivityResult accepts the returned text.
            PersonalDividendFragment.current.listening = true;
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                    MQS.appResources.getString(R.string.recognition_lanage));
            startActivityForResult(intent, 1234);
        } else {
            Toast.makeText(MQS.appContext,
                    R.string.recognition_cannotUse, Toast.LENGTH_LONG).show();
        }
    }
}
