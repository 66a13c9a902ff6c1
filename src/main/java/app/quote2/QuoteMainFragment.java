/*
 * Drives the single-stock quote screen: a title bar with the current code and name, a search bar
 * with a keyboard popup or voice input for entering a new code, an index bar and news frame as
 * child fragments, and a three-page ViewPager whose pages depend on MQS.isShMarket. A new or
 * resumed code goes through requestQuoteName, whose worker thread posts message 1000 to show the
 * name and 1992 to refresh the shown page or rebuild the pager. Incoming search data also sets the
 * name and is forwarded to the shown page. The code, market flag and current fragment live in
 * static MQS fields, which onResume or onCodeEntered set before requestQuoteName runs.
 */
package app.quote2;

import android.app.Activity;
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
import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import app.ranking.QuoteHelper;
import app.server.ServerSession;
import app.server.StockListRepository;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import app.quote.QuoteGroup;
import app.quote.QuoteField;
import quote.QuoteItem;
import app.quote4.StockFormatter;
import ui.keyboard.KeyboardPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuoteMainFragment extends BaseFragment implements View.OnClickListener, KeyboardPopup.KeyboardListener {

	/**
	 * Set to the most recently created view's instance in onCreateView, so it is overwritten each
	 * time a new one is built.
	 */
	public static QuoteMainFragment currentInstance;
	private View rootView;
	private ViewPager pager;
	private KeyboardPopup searchPopup;
	/**
	 * True after onResume or onCodeEntered; the 1992 handler rebuilds the pager on a market change
	 * only while this is set, then clears it, so a second 1992 for the same change does nothing.
	 */
	private boolean needsReload = true;
	/**
	 * Set only when the recognizer is launched; onActivityResult ignores results unless it is set,
	 * and clears it after one use.
	 */
	private boolean voiceRequested = false;

	/**
	 * These public static view fields are reassigned in bindViews, so they always point at the
	 * views of the last inflated instance.
	 */
	public static Button newsReturnButton;
	public static Button zoomInButton;
	public static Button zoomOutButton;
	public static Button snsButton;
	public static ImageView quoteSearchView;
	public static ImageView refreshView;
	public static ImageView addPortfolioView;

	public int currentPage = 0;
	public FrameLayout newsContentFrame;
	public List<Fragment> pageFragments;

	private TransTextView dataSourceTipView;
	public static TransTextView updateDateView;
	public static RelativeLayout searchBar;
	public static View microphoneView;
	private int speechResultCode = Activity.RESULT_OK; // standard voice recognition result code
	private LinearLayout pageIndicator;
	private RelativeLayout titleBar;
	private LinearLayout popupBar;
	private LinearLayout brokerShadeView;
	private EditText searchEdit;
	private ImageView voiceView;
	private TransTextView popupBackView;
	private ImageView ahFlagView; // A/H share flag.
	public IndexPagerAdapter pagerAdapter;
	private TransTextView codeNameView;
	/**
	 * Starts empty; the title text, the search-history call and the add-to-watchlist check all
	 * treat an empty name as "no valid quote".
	 */
	private String quoteName = ""; // quote code name.
	/**
	 * Text for the realtime tip; null means the default realtime string is shown for the SH
	 * market.
	 */
	private String realtimeName;
	private TransTextView rtTipsView;
	
    RefreshContentFragment newsFragment;
	private RefreshContentFragment indexBarFragment;

	/**
	 * Launches speech recognition with request code 1234 only if at least one activity can handle
	 * the recognize-speech intent; otherwise a toast is shown and no result will arrive.
	 */
	private void startVoiceSearch() {
		// check if a voice recognition app is available.
		PackageManager pm = MQS.mainActivity.getPackageManager();

		// handles the operation required detected speech input and converts it to text.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			voiceRequested = true;
			Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, MQS.appResources.getString(R.string.recognition_lanage));
			startActivityForResult(voiceIntent, 1234);
		} else {
			Toast.makeText(MQS.appContext, R.string.recognition_cannotUse, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * requesting quote name for the bar.
	 */
	private void requestQuoteName() {
		// Shows the placeholder text and drops the old realtime tip so nothing from the previous
		// code stays visible while the lookup runs.
		codeNameView.setText(MQS.appResources.getString(R.string.quote_codename));
		realtimeName = null;

		new Thread() {
			@Override
			public void run() {
				// For the non-SH market the name is fetched synchronously on this worker thread;
				// for the SH market no name is set here and no 1000 is sent, so the name only
				// appears once applySearchResults parses incoming data.
				if (!MQS.isShMarket) {
					// a name that arrives after another code was entered is not that code's
					String code = MQS.currentStockCode;
					String name = MQS.getStockName(code);
					if (code.equals(MQS.currentStockCode)) quoteName = name;
					messageHandler.sendEmptyMessage(1000);
				} else {
					if (MQS.isShMarket) {
						ServerSession.fetchAllMarketTimes(
								MQS.appResources.getString(R.string.ashare_quote_name),
								MQS.currentStockCode);
					}
				}
				// Sent in both branches, after any 1000, so the page refresh or pager rebuild
				// follows the name lookup.
				messageHandler.sendEmptyMessage(1992);
			}
		}.start();
	}

	/**
	 * Parses the quote name from the search result data.
	 */
	private void applySearchResults(List<QuoteItem> data) {
		// Only QuoteGroup items with at least one field are examined; a field matches when its
		// code equals the current code after both pass through StockFormatter.formatCode, so
		// differently formatted forms of one code still match.
		for (QuoteItem quoteItem : data) {
			if (!(quoteItem instanceof QuoteGroup)) {
				continue;
			}
			QuoteGroup group = (QuoteGroup) quoteItem;

			if(group.getCount()>0){
				for(QuoteField transaction: group.getFields()){
					String key=transaction.getCode();
					if(StockFormatter.formatCode(MQS.currentStockCode).equals(StockFormatter.formatCode(key))){
						Map<String,Object> fields = transaction.getValues();
						// A name is taken only when the key is non-empty and at least one of
						// fields "2", "3" or "4" is present; all three values go to
						// pickLocalizedNameThree.
						if (key != null && !"".equals(key) && (fields.containsKey("2") || fields.containsKey("3") || fields.containsKey("4"))) {
							quoteName = MQS.pickLocalizedNameThree(fields.get("2"),
							fields.get("3"), fields.get("4"));

							// A non-null "315" value is prefixed to the name, with a separating
							// space only for English; for example prefix "X" and name "Foo" give
							// "X Foo" in English and "XFoo" otherwise. The same value feeds the
							// realtime tip text.
							if(fields.containsKey("315")){
								if( fields.get("315")!=null ){
									String codeWithoutRealTime = fields.get("315").toString();
									quoteName = (MQS.isLanguage("en") ?  codeWithoutRealTime+" " : codeWithoutRealTime) + quoteName;
									realtimeName = QuoteHelper.getReminderText(codeWithoutRealTime);
								}
							}

							// Message 1000 is sent once a name is parsed, whether or not a "315"
							// field exists.
							messageHandler.sendEmptyMessage(1000);
						}
					}
				}
			}
		}
    }

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case 1000: // quote name ready
			// The A/H flag and the realtime tip are only shown for the SH market; for other
			// markets rtTipsView is left as it was.
			ahFlagView.setVisibility(MQS.isShMarket?View.VISIBLE:View.GONE);
			String contentText="";
			String displayCode=MQS.currentStockCode;
			if( MQS.isShMarket) {
				// SH codes lose their "SH." prefix before formatShCode; the title is the formatted
				// code, two spaces, then the name, so an empty name still shows the code alone.
				displayCode=StockFormatter.formatShCode(displayCode.replace("SH.",""));
				if(realtimeName!=null){
					rtTipsView.setText(realtimeName);
				}
				else
					rtTipsView.setText(MQS.appResources.getString(R.string.realtime));
			}
			else
				displayCode=StockFormatter.formatCode(displayCode);

			contentText+=displayCode+"  ";

			contentText+=quoteName;
			codeNameView.setText(contentText);
			// Only codes that resolved to a name are added to the search history.
			if (!quoteName.equals("")) {
				MQS.addSearchHistory(MQS.currentStockCode);
			}
			break;
		case 1992: // quote request finished
			// Ignored unless this fragment is still MQS.currentFragment, since the worker thread
			// may finish after another screen took over.
			if(MQS.currentFragment == this){
				// Same market: the current page is told to refresh with message 201, or the pager
				// is built if no page exists yet. Different market: pages are rebuilt once, and
				// lastShMarket is updated only after setupPager so it can still see the change and
				// reset to page 0.
				if (lastShMarket == MQS.isShMarket) {
					if(contentFragment != null){
						contentFragment.msgHandler.sendEmptyMessage(201);
					}else{
						setupPager();
					}
				} else if (needsReload) { 
					setupPager();
					needsReload = false;
					lastShMarket = MQS.isShMarket;
				}
			}
			break;
		}
	}
	
	@Override
	public boolean isBackHandled() {
        // Closing search and unregistering the back handler together; returning true marks the
        // back press as consumed.
        showSearch(false);
        backHandler.setBackHandlerFragment(null);
		return true;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1234) { // check request code is your request code
			if (resultCode == speechResultCode && voiceRequested) {
				voiceRequested = false;
				// get and store data matches from recognition activity.
				List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				// remove space in the string.
				String spokenCode = matches.get(0).replaceAll("[ ]", "");
				// Spaces are stripped, then a numeric result is normalised by parsing, e.g. "00
				// 700" becomes "700". Numbers longer than five digits, e.g. "123456", are thrown
				// into the keyword path, as are non-numeric phrases.
				String resolvedCode = "";
				try {
					// recognize number.
					int numericCode = Integer.parseInt(spokenCode);
					spokenCode = String.valueOf(numericCode);
					resolvedCode = spokenCode;
					if (resolvedCode.length() > 5) {
						throw new Exception();
					}
				} catch (Exception e) {
					// keyword
					if (spokenCode == null || spokenCode.equals("")) {
						// An empty phrase makes parseInt throw and ends here with no toast and no
						// navigation.
						return;
					}

					// Keyword lookup falls back to hkCodeOf, then cnCodeOf; if all three give null
					// or empty, a toast is shown and no code is opened.
					resolvedCode = StockListRepository.keywordToCode(spokenCode);
					if (resolvedCode == null || resolvedCode.equals("")) {
						resolvedCode = StockListRepository.hkCodeOf(spokenCode);
						if (resolvedCode == null || resolvedCode.equals("")) {
							resolvedCode = StockListRepository.cnCodeOf(spokenCode);
							if (resolvedCode == null || resolvedCode.equals("")) {
								resolvedCode = "";
								Toast.makeText(MQS.appContext, R.string.recognition_cannotRecoding,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}

				// to Quote page
				if (!resolvedCode.equals("")) {
					onCodeEntered(resolvedCode);
				}
			}
		}
	}
	@Override
	public void onCodeEntered(String cleanCode){
		// lastShMarket must be captured before refreshShFlag, so the 1992 handler can tell whether the
		// new code switched markets.
		lastShMarket = MQS.isShMarket;
		// Stops the onResume that may follow from overwriting lastShMarket, which must still hold
		// the market from before this code.
		keepLastShMarket = true;
		MQS.currentStockCode = cleanCode;
		MQS.refreshShFlag();
		// Forces the 1992 handler to rebuild the pager if the new code is in the other market.
		needsReload = true;
		requestQuoteName();
	}
	/**
	 * Bind the views after inflate.
	 */
	private void bindViews() {
		newsContentFrame = (FrameLayout)rootView.findViewById(R.id.news_content_frame);
		newsReturnButton = (Button)rootView.findViewById(R.id.news_return);
		zoomInButton = (Button)rootView.findViewById(R.id.btn_zoomin);
		zoomOutButton = (Button)rootView.findViewById(R.id.btn_zoomout);
		snsButton = (Button)rootView.findViewById(R.id.btn_sns);
		
		searchBar = (RelativeLayout)rootView.findViewById(R.id.search_rl);
		quoteSearchView = (ImageView)rootView.findViewById(R.id.quote_search);
		microphoneView = rootView.findViewById(R.id.microphone);
		addPortfolioView = (ImageView)rootView.findViewById(R.id.add_protfolio);
		refreshView = (ImageView)rootView.findViewById(R.id.refresh);
		
		codeNameView = (TransTextView)rootView.findViewById(R.id.codename);
		rtTipsView = (TransTextView)rootView.findViewById(R.id.rt_tips_bar);
		updateDateView = (TransTextView)rootView.findViewById(R.id.tip_quote_updateDate);
		dataSourceTipView = (TransTextView) rootView.findViewById(R.id.tips_datafrometnet2);
		
		titleBar = (RelativeLayout)rootView.findViewById(R.id.title_bar);
		popupBar = (LinearLayout)rootView.findViewById(R.id.popup_bar);
		
		brokerShadeView = (LinearLayout)rootView.findViewById(R.id.broker_popup_shade_other);
		
		searchEdit = (EditText)rootView.findViewById(R.id.popup_edit);
		MQS.hideSoftInput(searchEdit);
		voiceView = (ImageView)rootView.findViewById(R.id.popup_voice);
		ahFlagView = (ImageView)rootView.findViewById(R.id.ah_flag);
		
		newsContentFrame.setOnClickListener(this);
		newsContentFrame.setVisibility(View.GONE);
		final LinearLayout codeNameBar = (LinearLayout)rootView.findViewById(R.id.codename_bar);
		// Runs after layout so the bar's height is known; the flag is sized to that height with
		// width scaled by 1.0882353, e.g. a height of 68 gives a width of 74.
		codeNameBar.post(new Runnable() {
			
			@Override
			public void run() {
				int height = codeNameBar.getHeight();
				android.view.ViewGroup.LayoutParams lp = ahFlagView.getLayoutParams();
				lp.height = height;
				lp.width = (int) (height * 1.0882353f);
				ahFlagView.setLayoutParams(lp);
			}
		});

		popupBackView = (TransTextView)rootView.findViewById(R.id.popup_back);
		pager = (ViewPager) rootView.findViewById(R.id.viewpager);
		// With three pages, a limit of two keeps every page alive whichever page is shown.
		pager.setOffscreenPageLimit(2);
		searchEdit.setOnClickListener(this);
		voiceView.setOnClickListener(this);
		popupBackView.setOnClickListener(this);
		brokerShadeView.setOnClickListener(this);
		refreshView.setOnClickListener(this);

		// code panel 
		quoteSearchView.setOnClickListener(this);
		microphoneView.setOnClickListener(this);
		addPortfolioView.setOnClickListener(this);

		pageIndicator = (LinearLayout)rootView.findViewById(R.id.pageControl);
		codeNameView.setText(MQS.appResources.getString(R.string.quote_codename));
	}
	
	/**
	 * Rebuilds one dot per page, highlighting the selected one, and makes that page
	 * contentFragment, the target for refresh message 201 and forwarded data; the cast fails at
	 * runtime if a page is not a RefreshContentFragment.
	 */
	private void updatePageIndicator(int selected) {
		pageIndicator.removeAllViews();
		for (int i = 0; i < pageFragments.size(); i ++) {
			ImageView indicator  = new ImageView(MQS.mainActivity);
			indicator.setImageResource((selected == i)?R.drawable.page_indicator_focused:R.drawable.page_indicator);
			pageIndicator.addView(indicator);
		}
		contentFragment = (RefreshContentFragment) pageFragments.get(selected);
	}
	/**
	 * Keeps currentPage in step with swipes so showSearch and later rebuilds use the page the user
	 * is on.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			currentPage = position;
			updatePageIndicator(position);
		}
	};
	/**
	 * pager setup
	 */
	private boolean lastShMarket;
	private boolean keepLastShMarket = false;
	private void setupPager() {
		// A market switch returns to the first page, because the old index refers to a different
		// set of pages.
		if (MQS.isShMarket != lastShMarket) {
			currentPage = 0;
			MQS.isLandscapeAllowed = true;
		}
		
		//setup page fragments according to market type(0-ET market, 1-SH market)
		pageFragments = new ArrayList<Fragment>();
		if (!MQS.isShMarket) {
			dataSourceTipView.setVisibility(View.VISIBLE);
			pageFragments.add(new QuoteFragment3());
			pageFragments.add(new NewsFragment());
			pageFragments.add(new CompanyInfoMainFragment());
		} else if (MQS.isShMarket) {
			dataSourceTipView.setVisibility(View.GONE);
			pageFragments.add(new QuoteFragment());
			pageFragments.add(new QuoteDepthFragment());
			pageFragments.add(new CompanyInfoAShareFragment());
		}
		//container for symbol fragments  
		pagerAdapter = new IndexPagerAdapter(this, getChildFragmentManager(),pageFragments);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(pageChangeListener);
		pager.setCurrentItem(currentPage);
		updatePageIndicator(currentPage);
	}
	/**
	 * Shows or hides the search bar and its keyboard popup.
	 */
	private void showSearch(boolean show) {
		if (show) {
			titleBar.setVisibility(View.GONE);
			popupBar.setVisibility(View.VISIBLE);
			brokerShadeView.setVisibility(View.VISIBLE);
			
			// A new KeyboardPopup is made each time search opens; its dismissal calls onDismiss,
			// which hides the search bar again.
			searchPopup = new KeyboardPopup(this, searchEdit, true,false);
			searchEdit.requestFocus();
			searchPopup.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
		} else {
			titleBar.setVisibility(View.VISIBLE);
			popupBar.setVisibility(View.GONE);
			brokerShadeView.setVisibility(View.GONE);
			// Closing clears typed text so the next opening starts empty.
			searchEdit.setText("");

			if (searchPopup != null) {
				searchPopup.dismiss();
			}
		}
		
		// In both directions the page on screen is asked to restart refreshing, guarded against an
		// index past the page list.
		if (pageFragments != null && pageFragments.size() > currentPage && pageFragments.get(currentPage) instanceof RefreshContentFragment) {
			((RefreshContentFragment)pageFragments.get(currentPage)).onStartRefresh();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.quote_search:
			backHandler.setBackHandlerFragment(this);
			showSearch(true);
			break;			
		case R.id.microphone:
		case R.id.popup_voice:
			startVoiceSearch();
			break;
		case R.id.broker_popup_shade_other:
		case R.id.popup_back:
			showSearch(false);
			break;
		case R.id.add_protfolio:
			AlertDialog.Builder addDialog = new AlertDialog.Builder(MQS.mainActivity);
			// Adding needs a resolved name; the per-market history list is then checked for the
			// code and for the cap of 20, e.g. with 19 entries one more is allowed, and at 20 the
			// limit message appears instead.
			if (quoteName != null && !quoteName.equals("")) {
				List<String> historyCodes = MQS.getHistoryList(MQS.isShMarket);
				if (historyCodes.contains(MQS.currentStockCode)) {
					addDialog.setTitle(null)
					.setMessage(MQS.appResources.getString(R.string.code_exist))
					.setCancelable(false)
					.setPositiveButton(MQS.appResources.getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
				} else if (historyCodes.size() < 20) {
					addDialog.setTitle(MQS.appResources.getString(R.string.add))
					.setMessage(MQS.appResources.getString(R.string.add_confirm))
					.setCancelable(false)
					.setPositiveButton(MQS.appResources.getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							MQS.addWatchListEntry(MQS.currentStockCode, MQS.isShMarket);

						}
					}).setNegativeButton(MQS.appResources.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
				} else {
					addDialog.setTitle(null)
					.setMessage(MQS.appResources.getString(R.string.max_code_reach))
					.setCancelable(false)
					.setPositiveButton(MQS.appResources.getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
				}
			} else {
				addDialog.setTitle(null)
				.setMessage(MQS.appResources.getString(R.string.invalid_cannot_add))
				.setCancelable(false)
				.setPositiveButton(MQS.appResources.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
			}
			addDialog.create().show();
			break;
			
		case R.id.refresh:
			// Stops the index bar's refresh, then reruns the name lookup, whose 1992 message
			// refreshes the current page.
			indexBarFragment.onStopRefresh();
			requestQuoteName();
			break;
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		// Each new view starts on the first page with landscape allowed; onPause and onDestroyView
		// turn landscape off again.
		currentPage = 0;
		MQS.isLandscapeAllowed = true;
		currentInstance = this;
		rootView = inflater.inflate(R.layout.quote_main, null,false);
		bindViews();
		
		// The index bar type depends on MQS.isPriceAlertEnabled; both child fragments go into
		// their containers in the inflated layout.
		indexBarFragment = MQS.isPriceAlertEnabled? new IndexBarBasicFragment() : new IndexBarFragment();
		newsFragment = new NewsContentFragment();
		MQS.addChildFragment(this, R.id.indexbar_content, indexBarFragment);
		MQS.addChildFragment(this, R.id.news_content_frame, newsFragment);
		
		
		return rootView;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MQS.isLandscapeAllowed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		needsReload = true;
		MQS.isLandscapeAllowed = true;
		// lastShMarket is refreshed on resume unless onCodeEntered just set it, and the flag is
		// cleared so only one resume is skipped.
		if (!keepLastShMarket) {
			lastShMarket = MQS.isShMarket;
		}
		keepLastShMarket = false;
		// An empty code falls back to "1" so the lookup and market flag always have a code to work
		// with.
		if(TextUtils.isEmpty(MQS.currentStockCode)){
			MQS.currentStockCode ="1";
		}
		MQS.refreshShFlag();
		
		// Registering as the current fragment before the lookup lets the 1992 handler accept the
		// result.
		MQS.currentFragment = this;
		requestQuoteName();
	}
	@Override
	public void onPause() {
		super.onPause();
		MQS.isLandscapeAllowed = false;
	}

	@Override
	public void onDismiss() {
		showSearch(false);
	}

	@Override
	public void onDataReceived(List<QuoteItem> data) {
		// An empty list is ignored; otherwise the name is parsed first, then the same list is
		// passed to the page on screen under message code 756934658.
		if(data.size() != 0){
			applySearchResults(data);
			if(contentFragment != null){
				contentFragment.msgHandler.sendMessage(Message.obtain(contentFragment.msgHandler, 756934658, data));
			}
		}
	}

}
