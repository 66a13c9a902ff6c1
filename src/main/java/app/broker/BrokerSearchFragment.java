/*
 * Search screen that hosts a quote index bar and a content fragment, and lets the user choose a
 * code by keyboard popup, by a code list dialog, or by speech. Tapping the search button registers
 * the fragment as back handler and swaps the title bar for a popup bar, whose spinner switches
 * between code mode and broker mode. Each selection ends by sending a Message with a "code" string
 * to contentFragment.msgHandler. Keyboard entries go out as 1004, dialog picks as 1005, and spoken
 * input as 1005 in broker mode and 1004 otherwise. The dialog and voice search wait for the static
 * dataLoaded flag, which is set once a background thread started in onCreate has sorted the three
 * shared MQS lists by name. Non-empty quote batches given to onDataReceived are forwarded to the
 * index bar.
 */
package app.broker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import app.fragment.BaseFragment;
import quote.QuoteItem;
import app.quote2.IndexBarFragment2;
import app.quote4.CharStrokeCounter;
import app.server.StockListRepository;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import ui.keyboard.KeyboardPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BrokerSearchFragment extends BaseFragment implements View.OnClickListener, KeyboardPopup.KeyboardListener {
    /**
     * Checked row of the code dialog, kept across openings so the last pick stays checked;
     * initViews resets it to 0.
     */
    private int selectedIndex;
    private ImageView brokerSearchButton, voiceButton, refreshButton;
    private RelativeLayout titleBar;
    private LinearLayout popupBar, popupShade;
    /**
     * Static, so it refers to the title view of whichever instance ran initViews most recently.
     */
    public static TransTextView titleView;
    private EditText searchEdit;
    private Spinner codeSpinner;
    private View rootView, micButton;
    private TransTextView backButton;
    /**
     * True when the spinner is on its second entry. It makes the edit box open the list dialog
     * instead of the keyboard, and makes spoken text match names in the MQS lists and go out as
     * 1005.
     */
    private boolean brokerMode;
    /**
     * Rebuilt on each setPopupVisible(true); dismiss and show calls elsewhere act on the latest
     * one.
     */
    private KeyboardPopup popupWindow;
    private IndexBarFragment2 listPresenter;
    /**
     * Static: once a sort succeeds, later instances skip it, and voice search and the broker
     * dialog stay off until it is true.
     */
    private static boolean dataLoaded = false;

    private boolean speechPending = false;
    /**
     * Only read here, never reassigned; its -1 equals Activity.RESULT_OK, so onActivityResult
     * accepts only successful recognitions.
     */
    private int pendingRequestCode = -1;

    private void startVoiceRecognition() {
        PackageManager pm = MQS.mainActivity.getPackageManager();
        // Checks that some activity can handle the speech intent; with none, launching it would
        // throw ActivityNotFoundException, so a toast is shown instead.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            Toast.makeText(MQS.appContext, R.string.recognition_cannotUse, Toast.LENGTH_LONG).show();
        } else {
            // Set before launching and cleared in onDestroy, so a result arriving after the
            // fragment was destroyed is ignored.
            speechPending = true;
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, MQS.appResources.getString(R.string.recognition_lanage));
            // Request code 1234 is the value onActivityResult checks before reading the results.
            startActivityForResult(intent, 1234);

        }
    }

    private void initViews() {
        // Every view creation starts in code mode with the first dialog row checked.
        brokerMode = false;
        selectedIndex = 0;
        titleView = (TransTextView) rootView.findViewById(R.id.broker_title);
        micButton = rootView.findViewById(R.id.microphone);
        brokerSearchButton = (ImageView) rootView.findViewById(R.id.broker_search);
        refreshButton = (ImageView) rootView.findViewById(R.id.refresh);
        titleBar = (RelativeLayout) rootView.findViewById(R.id.title_bar);
        popupBar = (LinearLayout) rootView.findViewById(R.id.popup_bar);
        popupShade = (LinearLayout) rootView.findViewById(R.id.broker_popup_shade_other);
        codeSpinner = (Spinner) rootView.findViewById(R.id.popup_spinner);
        codeSpinner.setVisibility(View.VISIBLE);
        searchEdit = (EditText) rootView.findViewById(R.id.popup_edit);
        MQS.hideSoftInput(searchEdit);
        voiceButton = (ImageView) rootView.findViewById(R.id.popup_voice);
        backButton = (TransTextView) rootView.findViewById(R.id.popup_back);
        searchEdit.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        micButton.setOnClickListener(this);
        brokerSearchButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        popupShade.setOnClickListener(this);

        // Spinner entries: index 0 is code mode and index 1 is broker mode; the listener below
        // maps the position onto brokerMode.
        String data[] = new String[2];
        data[0] = MQS.appResources.getString(R.string.broker_stocks);
        data[1] = MQS.appResources.getString(R.string.broker_brokers);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(MQS.mainActivity, R.layout.futures_spinner, data);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        codeSpinner.setAdapter(modeAdapter);
        codeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (arg2 == 0) {
                    brokerMode = false;
                } else {
                    brokerMode = true;
                    // Switching to broker mode clears typed text and closes the keyboard popup,
                    // because in this mode a tap on the edit box opens the list dialog instead.
                    searchEdit.setText("");
                    popupWindow.dismiss();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    private void showCodeDialog() {
        ArrayList<String[]> list = null;

        // The list shown depends on the app language: "tc" uses sectionList, "sc" uses marketList,
        // and any other language uses indexList.
        if (MQS.isLanguage("tc")) {
            list = MQS.sectionList;
        } else if (MQS.isLanguage("sc")) {
            list = MQS.marketList;
        } else {
            list = MQS.indexList;
        }
        int listSize = list.size();
        String[] token = new String[listSize];
        // Dialog rows show each entry's name at index 1; a click sends the code at index 0 of the
        // same row.
        for (int i = 0; i < listSize; ++i)
            token[i] = list.get(i)[1];

        // Final copy so the anonymous click listener can read the list chosen above.
        final ArrayList<String[]> clist = list;
        AlertDialog.Builder builder = new AlertDialog.Builder(MQS.mainActivity);
        builder.setTitle(null)
                .setSingleChoiceItems(token, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Remembered so the next dialog opens with this row checked.
                        selectedIndex = which;
                        Bundle bundle = new Bundle();
                        Message msg = new Message();
                        bundle.putString("code", clist.get(which)[0]);
                        msg.setData(bundle);
                        // Dialog picks always go out as 1005, the same value spoken names use in
                        // broker mode.
                        msg.what = 1005;
                        contentFragment.msgHandler.sendMessage(msg);

                        dialog.dismiss();

                        // Closing the popup bar also clears the edit text and dismisses the
                        // keyboard popup.
                        setPopupVisible(false);
                    }
                })
                .setCancelable(true)
                .show();
    }

    private void setPopupVisible(boolean visible) {
        if (visible) {
            titleBar.setVisibility(View.GONE);
            popupBar.setVisibility(View.VISIBLE);
            popupShade.setVisibility(View.VISIBLE);
            // The spinner follows the current mode, so reopening keeps broker mode: true selects
            // row 1, false selects row 0.
            codeSpinner.setSelection((brokerMode) ? 1 : 0);
            // A new keyboard popup bound to searchEdit is built every time the bar opens; onClick
            // later shows or hides this instance.
            popupWindow = new KeyboardPopup(this, searchEdit, false, true);
        } else {
            titleBar.setVisibility(View.VISIBLE);
            popupBar.setVisibility(View.GONE);
            popupShade.setVisibility(View.GONE);
            searchEdit.setText("");
            // Null until the popup bar has been opened once.
            if (popupWindow != null)
                popupWindow.dismiss();
        }
    }

    @Override
    public void onCodeEntered(String code) {
        Bundle bundle = new Bundle();
        Message msg = new Message();
        bundle.putString("code", code);
        msg.setData(bundle);
        // Keyboard input always goes out as 1004, whatever brokerMode is, and the popup bar then
        // closes.
        msg.what = 1004;
        contentFragment.msgHandler.sendMessage(msg);
        setPopupVisible(false);
    }

    @Override
    public void onMessage(Message msg) {
    }

    /**
     * Back is always consumed here: the popup closes and the back handler is released.
     */
    @Override
    public boolean isBackHandled() {
        setPopupVisible(false);
        backHandler.setBackHandlerFragment(null);
        return true;
    }

    @Override
    public void onDataReceived(List<QuoteItem> data) {
        // Empty batches are dropped. A non-empty batch raises MQS.isQuoteDataPending and goes to
        // the index bar's handler as the message object.
        if (data.size() != 0) {
            MQS.isQuoteDataPending = true;
            // listPresenter is only set in onCreateView, so a batch that arrives earlier sets the
            // flag but is not forwarded.
            if (listPresenter != null) {
                listPresenter.msgHandler.sendMessage(Message.obtain(listPresenter.msgHandler, 756934658, data));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Three conditions must all hold: the request code from startVoiceRecognition, a
        // successful result, and a launch not cancelled by onDestroy. Clearing speechPending means
        // each launch is handled at most once.
        if (requestCode == 1234 && resultCode == pendingRequestCode && speechPending) {
            speechPending = false;
            ArrayList<String> names = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the recognizer's first candidate is used.
            String spokenText = names.get(0);
            String code = "";
            boolean found = false;
            // Spaces are removed, so "0 0 7 0 0" becomes "00700" before parsing.
            spokenText = spokenText.replaceAll("[ ]", "");
            try {
                // A numeric utterance is normalized through parseInt, which drops leading zeros:
                // "00700" becomes "700" and is used as the code. Text that does not parse throws,
                // and name lookup then runs on the unchanged text.
                spokenText = String.valueOf(Integer.parseInt(spokenText));
                // For example, "1234567" has seven digits, so it goes to name lookup with
                // spokenText already normalized.
                if (spokenText.length() > 5) throw new Exception(); // force find by name
                code = spokenText;
                found = true;
            } catch (Exception e) { // find by name
                // Code mode tries three lookups in order: keywordToCode, then hkCodeOf, then
                // cnCodeOf. The first non-null, non-empty result becomes the code.
                if (!brokerMode) {
                    String matchedCode = "";
                    if (spokenText != null && !spokenText.equals("")) {
                        matchedCode = StockListRepository.keywordToCode(spokenText);

                        if (matchedCode == null || matchedCode.equals("")) {
                            matchedCode = StockListRepository.hkCodeOf(spokenText);
                            if (matchedCode == null || matchedCode.equals("")) {
                                matchedCode = StockListRepository.cnCodeOf(spokenText);
                                if (matchedCode != null && !matchedCode.equals("")) {
                                    code = matchedCode;
                                    found = true;
                                }
                            } else {
                                code = matchedCode;
                                found = true;
                            }
                        } else {
                            code = matchedCode;
                            found = true;
                        }
                    }
                } else {
                    // Broker mode compares the whole spoken text with entry names at index 1 in
                    // sectionList, then marketList, then indexList. The first exact match supplies
                    // its code from index 0.
                    int listSize = MQS.sectionList.size();
                    String[] tokenList = new String[listSize];
                    boolean foundInList = false;
                    for (int i = 0; i < listSize; ++i) {
                        tokenList[i] = MQS.sectionList.get(i)[1];
                        if (spokenText.equals(tokenList[i])) {
                            found = true;
                            foundInList = true;
                            code = MQS.sectionList.get(i)[0];
                            break;
                        }
                    }
                    if (!foundInList) {
                        listSize = MQS.marketList.size();
                        tokenList = new String[listSize];
                        for (int i = 0; i < listSize; ++i) {
                            tokenList[i] = MQS.marketList.get(i)[1];
                            if (spokenText.equals(tokenList[i])) {
                                found = true;
                                foundInList = true;
                                code = MQS.marketList.get(i)[0];
                                break;
                            }
                        }
                    }
                    if (!foundInList) {
                        listSize = MQS.indexList.size();
                        tokenList = new String[listSize];
                        for (int i = 0; i < listSize; ++i) {
                            tokenList[i] = MQS.indexList.get(i)[1];
                            if (spokenText.equals(tokenList[i])) {
                                found = true;
                                code = MQS.indexList.get(i)[0];
                                break;
                            }
                        }
                    }
                }
            }
            // A found code goes to the content fragment as 1005 in broker mode and as 1004
            // otherwise; a miss shows a toast instead.
            if (found) {
                Bundle bundle = new Bundle();
                bundle.putString("code", code);

                Message msg = new Message();
                msg.setData(bundle);
                msg.what = brokerMode ? 1005 : 1004;
                contentFragment.msgHandler.sendMessage(msg);
            } else {
                Toast.makeText(MQS.appContext, R.string.recognition_cannotRecoding, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popup_back:
            case R.id.broker_popup_shade_other:
                setPopupVisible(false);
                break;
            case R.id.popup_edit:
                if (brokerMode) {
                    // Until the sort started in onCreate finishes, taps on the edit box in broker
                    // mode do nothing.
                    if (dataLoaded)
                        showCodeDialog();
                } else {
                    // In code mode each tap toggles the keyboard popup at the bottom of this
                    // fragment's view.
                    if (popupWindow.isShowing())
                        popupWindow.dismiss();
                    else
                        popupWindow.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
                }
                break;
            case R.id.broker_search:
                // Registered before showing, so the next back press reaches isBackHandled, which
                // closes the bar and unregisters this fragment.
                backHandler.setBackHandlerFragment(this);
                setPopupVisible(true);
                break;
            case R.id.refresh:
                // Stops the index bar's refresh, then sends the empty message 1002 to the content
                // fragment.
                listPresenter.onStopRefresh();
                contentFragment.msgHandler.sendEmptyMessage(1002);
                break;
            case R.id.popup_voice:
            case R.id.microphone:
                // Voice search, like the broker dialog, waits for dataLoaded.
                if (dataLoaded) {
                    startVoiceRecognition();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sorting runs on a background thread and sets dataLoaded only when all three MQS lists
        // exist. If any list is null the flag stays false, and the next onCreate tries again.
        if (!dataLoaded) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    NameComparator comparator = new NameComparator();
                    if (MQS.sectionList != null && MQS.marketList != null && MQS.indexList != null) {
                        Collections.sort(MQS.sectionList, comparator);
                        Collections.sort(MQS.marketList, comparator);
                        Collections.sort(MQS.indexList, comparator);
                        dataLoaded = true;
                    }
                }
            };
            thread.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // QuoteBatcher posts batches to MQS.currentFragment.messageHandler, so this fragment receives
        // them from now on.
        MQS.currentFragment = this;
        rootView = inflater.inflate(R.layout.broker_main, null, false);
        initViews();
        // Both child fragments are created anew on every view creation; the click handlers and
        // onDataReceived reach them through these fields.
        contentFragment = new BrokerFragment();
        listPresenter = new IndexBarFragment2();

        MQS.addChildFragment(this, R.id.indexbar_content, listPresenter);
        MQS.addChildFragment(this, R.id.broker_trans, contentFragment);
        return rootView;
    }

    @Override
    public void onDismiss() {
        // Closes the keyboard popup created by the last setPopupVisible(true).
        popupWindow.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        speechPending = false;
    }

    /**
     * Orders entries by name (entry[1]). At the first differing character, both having a stroke
     * count of zero or more orders by stroke count, otherwise by code point. Equal stroke counts
     * order by code point. On a shared prefix the shorter name comes first: "AB" before "ABC" gives
     * -1.
     */
    public class NameComparator implements Comparator<String[]> {
        @Override
        public int compare(String[] arg0, String[] arg1) {
            String name0 = arg0[1].toString();
            String name1 = arg1[1].toString();

            for (int i = 0; i < name0.length() && i < name1.length(); i++) {
                int c0 = name0.codePointAt(i);
                int c1 = name1.codePointAt(i);
                if (c0 != c1) {
                    if (CharStrokeCounter.getStrokeCount(c0) >= 0
                            && CharStrokeCounter.getStrokeCount(c1) >= 0) {
                        if (CharStrokeCounter.getStrokeCount(c0) != CharStrokeCounter.getStrokeCount(c1)) {
                            return CharStrokeCounter.getStrokeCount(c0)
                                    - CharStrokeCounter.getStrokeCount(c1);
                        }
                        return c0 - c1;
                    } else {
                        return c0 - c1;
                    }
                }
            }
            return name0.length() - name1.length();
        }
    }
}
