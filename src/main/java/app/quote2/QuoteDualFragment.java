/*
 * Runs the dual quote screen: a title bar with single-quote, refresh and search controls above two
 * child fragments, an index bar and a quote list, added in onCreateView. onDataReceived passes
 * each non-empty quote list to both children under the same message code. In refresh modes "2" and
 * "3", onResume schedules message 201 to the list every 3 or 5 seconds until onPause. Message 1010
 * opens a search bar with a KeyboardPopup. Codes typed there or found by speech recognition reach
 * the list as message 2014 through onCodeEntered. The shade, the back button, the back key and
 * dismissal of the popup all close the search.
 */
package app.quote2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.Gravity;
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

import app.server.AppSettings;
import app.server.StockListRepository;
import quote.QuoteItem;
import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import ui.keyboard.KeyboardPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class QuoteDualFragment extends BaseFragment implements View.OnClickListener, KeyboardPopup.KeyboardListener {

	/**
	 * Static reference that onCreateView sets to the most recently created instance.
	 */
	public static QuoteDualFragment currentInstance = null;
	
	private View rootView;
	private ImageView singleQuoteButton;
	private ImageView refreshButton;

	private RefreshContentFragment indexBarFragment;
	private RefreshContentFragment quoteListFragment;

	private RelativeLayout titleBar;
	private LinearLayout popupBar;
	private LinearLayout shadeView;
	private EditText popupEdit;
	private ImageView popupVoiceButton;
	private TransTextView popupBackButton;
	private KeyboardPopup searchPopup;

	/**
	 * startTimerTask creates a fresh timer and task, onResume schedules them, and cancelTimerTask
	 * cancels both and sets them to null.
	 */
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * 标记已经调用过语音识别 等结果
	 */
	private boolean isAnimating=false;
	/**
	 * 语音识别结果返回达resultCode 
	 */
	private int resultCode =-1;

	/**
	 * The null checks let this run when nothing is scheduled, as it does at the start of
	 * startTimerTask.
	 */
	private void cancelTimerTask() {
		if(timerTask != null){
			timerTask.cancel();
			timerTask = null;
		}
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}

	
	/**
	 * Only builds a daemon Timer and a task that sends 201 to the quote list; the caller must
	 * schedule it, as onResume does with a 3000 or 5000 ms period.
	 */
	private void startTimerTask() {
		cancelTimerTask();
		timer = new Timer(true);
		timerTask = new TimerTask() {

			@Override
			public void run() {
				quoteListFragment.msgHandler.sendEmptyMessage(201);
			}
		};
	}
	
	private void initViews() {
		singleQuoteButton = (ImageView) rootView
				.findViewById(R.id.single_quote);
		refreshButton = (ImageView) rootView.findViewById(R.id.refresh);

		titleBar = (RelativeLayout) rootView.findViewById(R.id.title_bar);
		popupBar = (LinearLayout) rootView.findViewById(R.id.popup_bar);
		shadeView = (LinearLayout) rootView
				.findViewById(R.id.broker_popup_shade_other);
		popupEdit = (EditText) rootView.findViewById(R.id.popup_edit);
		MQS.hideSoftInput(popupEdit);
		
		popupVoiceButton = (ImageView) rootView.findViewById(R.id.popup_voice);
		popupBackButton = (TransTextView) rootView.findViewById(R.id.popup_back);
		
		singleQuoteButton.setOnClickListener(this);
		// Refresh mode "0" shows a manual refresh button wired to onClick; every other mode hides
		// it.
		if(AppSettings.refreshMode.equals("0")) {
			refreshButton.setVisibility(View.VISIBLE);
			refreshButton.setOnClickListener(this);
		}else {
			refreshButton.setVisibility(View.GONE);
		}
		
		popupEdit.setOnClickListener(this);
		popupVoiceButton.setOnClickListener(this);
		popupBackButton.setOnClickListener(this);
		
		shadeView.setOnClickListener(this);
		
	}

	/**
	 * Opening swaps the title bar for the search bar and shade and shows a keyboard popup at the
	 * bottom. Closing reverses this, clears the text and dismisses any popup. In both cases the
	 * quote list is asked to start refreshing.
	 */
	private void showSearchPopup(boolean show) {
		if (show) {
			titleBar.setVisibility(View.GONE);
			popupBar.setVisibility(View.VISIBLE);
			shadeView.setVisibility(View.VISIBLE);
			// A new popup is created on each open, so searchPopup refers only to the latest one.
			searchPopup = new KeyboardPopup(this, popupEdit, false, true);
			popupEdit.requestFocus();
			searchPopup.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
		} else {
			titleBar.setVisibility(View.VISIBLE);
			popupBar.setVisibility(View.GONE);
			shadeView.setVisibility(View.GONE);
			popupEdit.setText("");
			if (null != searchPopup) {
				searchPopup.dismiss();
			}
		}
		quoteListFragment.onStartRefresh();
	}
	
	private void startVoiceRecognitionActivity() {
        // check for an activity that handles speech recognition
        PackageManager pm = MQS.mainActivity.getPackageManager();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        @SuppressWarnings("rawtypes")
		List activities = pm.queryIntentActivities(intent, 0 );

        // With no app to handle speech recognition, only a toast is shown. Otherwise isAnimating
        // is set, and onActivityResult accepts request 1234 only while it is set.
        if (activities.size() == 0)
        {
        	Toast.makeText(MQS.appContext, R.string.recognition_cannotUse, Toast.LENGTH_LONG).show();
        }
        else
        {
        	isAnimating = true;
        	Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        	voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        	voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, MQS.appResources.getString(R.string.recognition_lanage)); // 提示
        	startActivityForResult(voiceIntent, 1234);
        }
    }
	
	/**
	 * Sends the code to the quote list as message 2014, with the code in obj.
	 */
	@Override
	public void onCodeEntered(String code) {
		Message m = new Message();
		m.what=2014;
		m.obj=code;
		this.quoteListFragment.msgHandler.sendMessage(m);
	}

	@Override
	public void onDataReceived(List<QuoteItem> itemList) {
		// Empty lists are dropped. Otherwise the global pending flag is set and both children
		// receive the same list under the same message code.
		if (itemList.size() != 0) {
			MQS.isQuoteDataPending = true;
			// The children are assigned only in onCreateView, so each one is checked before use.
			if (this.quoteListFragment != null) {
				quoteListFragment.msgHandler.sendMessage(Message.obtain(quoteListFragment.msgHandler,756934658, itemList));
			}

			if (this.indexBarFragment != null) {
				indexBarFragment.msgHandler.sendMessage(Message.obtain(indexBarFragment.msgHandler,756934658, itemList));
			}
		}
	}

	@Override
	public void onMessage(Message msg) {
		int what = msg.what;

		// 1010 registers this fragment as the back handler and opens the search. isBackHandled
		// unregisters it.
		if (what == 1010) {
			backHandler.setBackHandlerFragment(this);
			this.showSearchPopup(true);
		}
	}
	
	@Override
	public boolean isBackHandled()
    {
    	// Closes the search, clears the back handler and returns true, so the back key is consumed
    	// once.
    	this.showSearchPopup(false);
    	backHandler.setBackHandlerFragment(null);
        return true;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)  
    {  
		// this.resultCode is -1 (RESULT_OK)
        if (requestCode == 1234 && resultCode == this.resultCode && isAnimating )  
        {  
        	isAnimating = false;  
            // Only the first recognition result is used, with its spaces removed.
            ArrayList thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);  
            String codeValue = (String)thingsYouSaid.get(0);
            codeValue = codeValue.replaceAll("[ ]", "");
            // A number of up to five digits is kept in normalized form; for example "00123" parses
            // to 123 and becomes "123". A non-number, or a number of six or more digits, goes to
            // the catch and is looked up as a name.
            try{
            	//detect if it can be scan as number
            	int intValue = Integer.parseInt(codeValue);
            	codeValue = String.valueOf(intValue);
            	if(codeValue.length() > 5){
            		throw  new  Exception();
            	}
            }catch(Exception ex){
            	// The three lookups run in order and the first non-empty result wins; if none
            	// matches, a toast is shown and the code is cleared. A blank result is cleared
            	// without lookup.
            	if(codeValue != null && !codeValue.equals("")){
	            	String codeTemp = "";
	            	
	            	// try each name lookup in turn
	            	codeTemp = StockListRepository.keywordToCode(codeValue);
	            	if(codeTemp != null && !codeTemp.equals("")){
	            		codeValue = codeTemp;
	            	}else{
	            		codeTemp = StockListRepository.hkCodeOf(codeValue);
	            		if(codeTemp != null && !codeTemp.equals("")){
	            			codeValue = codeTemp;
	            		}else{
	            			codeTemp = StockListRepository.cnCodeOf(codeValue);
	            			if(codeTemp != null && !codeTemp.equals("")){
	            				codeValue = codeTemp;
	            			}else{
	            				Toast.makeText(MQS.appContext, R.string.recognition_cannotRecoding, Toast.LENGTH_LONG).show();
	            				codeValue = "";
	            			}
	            		}
	            		
	            	}
            	}else{
            		codeValue = "";
            	}
            }
            
            // Nothing is sent for an empty code, which covers failed lookups and blank speech.
            if(!codeValue.equals("")) {
            	this.onCodeEntered(codeValue);
            }
        }  
    }  

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.single_quote:
			// Replaces this whole screen in main_content with a new QuoteMainFragment3.
			MQS.replaceFragment(MQS.mainActivity,R.id.main_content, new QuoteMainFragment3());
			break;
		case R.id.broker_popup_shade_other:
		case R.id.popup_back:
			this.showSearchPopup(false);
			break;
		case R.id.popup_voice:
			startVoiceRecognitionActivity();
			break;
		case R.id.refresh:
			// A manual refresh sends the same message 201 that the timer sends.
			quoteListFragment.msgHandler
					.sendEmptyMessage(201);
			break;

		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		currentInstance = this;
		rootView = inflater.inflate(R.layout.quote_dual, null, false);
		initViews();

		// New children are created on each onCreateView and added to their containers;
		// onDataReceived, the timer and the search reach them through these fields.
		quoteListFragment = new DualQuoteFragment();

		indexBarFragment = new IndexBarFragment2();
		MQS.addChildFragment(this, R.id.indexbar_content,indexBarFragment);
		MQS.addChildFragment(this, R.id.content, quoteListFragment);

		return rootView;
	}

	@Override
	public void onDismiss() {
		this.showSearchPopup(false);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Only modes "2" and "3" start a timer in onResume, so only they cancel it here.
		if(AppSettings.refreshMode.equals("2") || AppSettings.refreshMode.equals("3")) {
			cancelTimerTask();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		MQS.currentFragment=this;
		// A delay of 0 sends the first 201 at once, then one every 3 s in mode "2" or every 5 s in
		// mode "3".
		if(AppSettings.refreshMode.equals("2")) {
			this.startTimerTask();
			timer.scheduleAtFixedRate(timerTask, 0, 3000);
		}else if(AppSettings.refreshMode.equals("3")) {
			this.startTimerTask();
			timer.scheduleAtFixedRate(timerTask, 0, 5000);
		}
		
	}

}
