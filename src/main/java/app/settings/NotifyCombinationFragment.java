/*
 * Shows and edits the list of stock codes the user is registered to be notified about, and keeps
 * it in step with a server's monitor add, delete and select URLs. Background tasks on
 * MQS.threadPool20 make the requests and post results to msgHandler, and onMessage updates codes,
 * names and the adapter. refreshCodes looks up names for a list of codes, and MSG_LOADED then
 * copies both lists into savedCodes and savedNames so MSG_RESTORE can roll back. Single codes are
 * added through AddCodePopup, rows are removed in edit mode, and a chooser replaces the server
 * list with either the history watch list or a synced portfolio. Message codes 1 and 2 open and
 * close a progress dialog.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import quote.QuoteItem;
import app.quote.parser.ResultParser;

import app.server.ServerSession;

import app.fragment.RefreshContentFragment;
import app.market.MarketMainFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.quote4.StockFormatter;

public class NotifyCombinationFragment extends RefreshContentFragment{
    private LayoutInflater inflater;

    private SharedPreferences preferences;

    private View rootView;
    private ListView listView;
    private CodeAdapter adapter;
    private Button returnButton, editButton, addButton ,inAddButton;
    private ArrayList<String> names;
    private EditText codeEdit;

    private ProgressDialog progressDialog;

    /**
     * Codes shown as rows; getCount reads this field, so reassigning it (as handleSelection and
     * MSG_RESTORE do) takes effect on the next notifyDataSetChanged. names must stay index-aligned
     * with it.
     */
    ArrayList<String> codes = new ArrayList<String>();
    List<String> codeList = new ArrayList<String>(); 
    
    AddCodePopup addPopup;
    /**
     * Snapshot of codes and names taken on each MSG_LOADED, copied back by MSG_RESTORE when a
     * server delete does not succeed.
     */
    private ArrayList<String> savedCodes;
    private ArrayList<String> savedNames;
    private boolean editing = false;

    /**
     * Query fragments rebuilt by each add, delete or refresh call; the background tasks read these
     * fields when they run, not when they are submitted.
     */
    String codesParam, syncUrl, syncParams,removeCodesParam,addCodesParam;
    String[] selectItems;
    int selectedOption = 0;

    /**
     * Codes whose rows were removed during edit mode, sent to the server in one deleteCodes call
     * when edit mode ends.
     */
    private ArrayList<String> removedCodes = new ArrayList<String>();
    /**
     * One-shot flag: set by MSG_ADDED so the next refreshCodes appends to the existing rows
     * instead of rebuilding them, and cleared by that call.
     */
    private boolean appendMode = false;
    ResultParser jsonParser = new ResultParser();

    // Messages 1 and 2 show and close the progress dialog
    private final int MSG_LOADED = 1000, MSG_SELECT_LOADED = 1001, MSG_FAILED = 1002 , MSG_SUCCESS = 1003,MSG_RESTORE = 1004, MSG_REMOVED = 1005,
			MSG_REFRESH = 1006,MSG_RELOAD = 1007 , MSG_FETCH = 1008, MSG_NO_CODE = 1009,MSG_ADDED = 1010
			,MSG_EMPTY = 1011;
	/**
	 * Built once when the fragment is created, so the push key and account id are those current at
	 * that moment; comma-joined codes are appended after "&stock=".
	 */
	String deleteUrl = MQS.appResources.getString(R.string.monitor_del) + "?pid="
			+ MQS.pushFcmKey + "&uid="+ServerSession.accountId +"&stock=";
	String addUrl = MQS.appResources.getString(R.string.monitor_add) + "?pid="
			+ MQS.pushFcmKey + "&uid="+ServerSession.accountId +"&stock=";

    /**
     * Turns each code into an int and back, so ["5","00700"] gives codesParam "5,700," with a
     * trailing comma. An empty or null list only refreshes the view and closes the dialog through
     * MSG_EMPTY.
     */
    private void refreshCodes(ArrayList<String> codesValue) {

        if (codesValue == null || codesValue.size() == 0) {
        	msgHandler.sendEmptyMessage(MSG_EMPTY);
        } else {
    		codesParam = "";
    		for (String code : codesValue) {
				codesParam += Integer.parseInt(code) + ",";
			}
            // The copy matters because callers such as MSG_SELECT_LOADED pass the codes field
            // itself, which the UI-thread step clears before addAll; without it the list would be
            // emptied.
            final ArrayList<String> codesCopy = new ArrayList<String>(codesValue);

    		// Captured before the worker runs, so a later appendMode change cannot affect this
    		// refresh.
    		final boolean keepRows = appendMode;
    		appendMode = false;

            MQS.threadPool20.submit(new Runnable() {
                @Override
                public void run() {
                    // Names are fetched on the worker thread; the lists change on the UI thread.
                    // getView fills text only while both sizes match.
                    final ArrayList<String> loadedNames = new ArrayList<String>(MQS.getPortfolioNames(codesParam));
                    MQS.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!keepRows){
                                codes.clear();
                                names.clear();
                            }
                            codes.addAll(codesCopy);
                            names.addAll(loadedNames);
                            msgHandler.sendEmptyMessage(MSG_LOADED);
                        }
                    });
                }
            });
		}

    }

    private void initSyncParams() {
        syncUrl = MQS.appResources.getString(R.string.sync_porfolio);
        syncParams = "&uid="+ServerSession.accountId+
                "&token="+ServerSession.accessToken;
    }

    /**
     * Builds the chooser options, binds the buttons and attaches the adapter; names must already
     * exist because the adapter reads it.
     */
    private void bindViews(View v) {
    	// Index 0 is the portfolio option for every user; index 1 exists only for streaming users,
    	// matching the cases in handleSelection.
    	if(MQS.isStreamingUser()){
    		selectItems = new String[]{MQS.appResources.getString(R.string.menu_portfolio),
					MQS.appResources.getString(R.string.notification_iq_oirftolio)};
    	}else
    		selectItems = new String[]{MQS.appResources.getString(R.string.menu_portfolio)};

    	preferences = MQS.appContext.getSharedPreferences("WitchSElect", Context.MODE_PRIVATE);
    	
        adapter = new CodeAdapter(inflater);

        listView = (ListView) v.findViewById(R.id.list);

        returnButton = (Button) v.findViewById(R.id.returnbutton);
        editButton = (Button) v.findViewById(R.id.editor);
        addButton = (Button) v.findViewById(R.id.add);
        inAddButton =  (Button) v.findViewById(R.id.inadd);

        // Entering edit mode starts a fresh removedCodes; leaving it sends them with index -1,
        // which MSG_REMOVED treats as an edit-mode delete rather than a list switch.
        editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				editing = !editing;
				if (editing) {

					editButton.setText(MQS.appResources
							.getString(R.string.alert_done));

					removedCodes.clear();
					adapter.notifyDataSetChanged();
				} else {
					editButton.setText(MQS.appResources
							.getString(R.string.notification_edit));

					deleteCodes(removedCodes,-1);
				}

			}
		});

		// A new popup is built on each tap; its constructor sets the codeEdit field that
		// saveClickListener reads.
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addPopup = new AddCodePopup(MQS.mainActivity, saveClickListener);
				addPopup.showAtLocation(listView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		
		// After the user picks a source and confirms, every current code is deleted on the server;
		// only if that succeeds does MSG_REMOVED load the chosen source and store the choice under
		// "whichSelect".
		inAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (preferences != null) {
					selectedOption = preferences.getInt("whichSelect", 0);
				}
				// A stored -1 is shown as option 1 checked.
				int checkedItem = selectedOption == -1 ? 1 : selectedOption;
				new AlertDialog.Builder(MQS.mainActivity)
						.setTitle(null).setSingleChoiceItems(selectItems, checkedItem, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, final int which) {															
									new AlertDialog.Builder(MQS.mainActivity)
									.setTitle(R.string.checkversion_title)
									.setMessage(R.string.alert_msg)
									.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					    				@Override
					    				public void onClick(DialogInterface dialog, int whichButton) {
					    					msgHandler.sendEmptyMessage(1);											
											deleteCodes(codes,which);
					    				}
					    			})
					    			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					    				@Override
					    				public void onClick(DialogInterface dialog, int whichButton) {
					    					
					    				}
					    			}).show();
								// The chooser closes as soon as the confirm dialog appears;
								// cancelling the confirm dialog leaves the list and server
								// unchanged.
								dialog.dismiss();
							}
						}).setCancelable(true).show();				

			}

		});

        returnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	
            	MQS.replaceFragment(MQS.mainActivity, R.id.main_content, new MarketMainFragment());
            }
        });

        listView.setAdapter(adapter);
    }

    public NotifyCombinationFragment() {

    }
    
    /**
     * Strips leading zeros and joins the codes with no trailing comma, so ["00005","00700"] gives
     * "5,700". A null or empty list still sends the request with nothing after "&stock=".
     */
    public void addCodes(final ArrayList<String> stockCodes){	    	
		addCodesParam = "";
    	if(stockCodes != null && stockCodes.size() > 0) {
    		int size = stockCodes.size();
			for(int i = 0; i < size; i++){
				addCodesParam += i == size - 1 	? 
						stockCodes.get(i).replaceAll("^(0+)", "")
					  : stockCodes.get(i).replaceAll("^(0+)", "") + ",";
			}
		}


		MQS.threadPool20.submit(new Runnable() {
			@Override
			public void run() {
				// On resultCode "0" the names are loaded through refreshCodes, which itself moves
				// to the UI thread; an empty parse result ends the task without posting any
				// message.
				String json = ServerSession.fetchUrlWithBrace(addUrl+addCodesParam);
				if (json != null && !json.equals("")) {
					ResultParser resultParser = new ResultParser();
					HashMap<String, String> resultFields = resultParser.parseResultCode(json);

					if (resultFields == null || resultFields.size() == 0) {
						return;
					}
					String resultCode = resultFields.get("resultCode");
					if (resultCode != null && resultCode.equals("0")) {
						refreshCodes(stockCodes);
						return;
					}
				}

				msgHandler.sendEmptyMessage(MSG_FAILED);
			}
		});
    }
    
    /**
     * Uses the same joining as addCodes. index travels as arg1: -1 for an edit-mode delete, or the
     * chooser position to load once the server list is cleared.
     */
    public void  deleteCodes(ArrayList<String> stockCodes, final int  index){
    	removeCodesParam = "";
    	if(stockCodes != null && stockCodes.size() > 0) {
    		int size = stockCodes.size();
			for(int i = 0;i < size ;i++) {	
				removeCodesParam += i == size -1  
					? stockCodes.get(i).replaceAll("^(0+)", "") : stockCodes.get(i).replaceAll("^(0+)", "") +",";				
			}
		}
    	
    	MQS.threadPool20.submit(new Runnable() {
			@Override
			public void run() {				
				String json = ServerSession.fetchUrlWithBrace(deleteUrl+removeCodesParam);
				Message message = new Message();
				message.arg1 = index;
				if (json != null && !json.equals("")) {
					ResultParser resultParser = new ResultParser();
					HashMap<String, String> resultFields = resultParser.parseResultCode(json);

					if (resultFields == null || resultFields.size() == 0) {
						return;
					}
					String resultCode = resultFields.get("resultCode");
					if (resultCode != null && resultCode.equals("0")) {
						message.what = MSG_REMOVED;
						msgHandler.sendMessage(message);
						return;
					}
				}
				// sendEmptyMessage leaves arg1 at 0, so this path always passes MSG_RESTORE's arg1
				// check and rolls the list back to the snapshot.
				msgHandler.sendEmptyMessage(MSG_RESTORE);
			}
		});
	}

	/**
	 * syncParams begins with "&", so it follows the fixed "?cpcode=1" query. Codes are appended,
	 * not replaced, so the caller clears first. MSG_FETCH adds them on the UI thread, then
	 * registers them.
	 */
	public void fetchCodes(final String url, final String urlParams) {
		MQS.threadPool20.submit(new Runnable() {
			@Override
			public void run() {
				ArrayList list = (ArrayList) ServerSession.fetchList(url + "?cpcode=1" + urlParams);
				ArrayList<String> codesFromList = new ResultParser().extractCodes(list);
				msgHandler.obtainMessage(MSG_FETCH, codesFromList).sendToTarget();
			}
		});
	}

	/**
	 * Called only after the server list was cleared. Position 0 copies MQS.watchListHistory and
	 * registers it with addCodes; position 1 empties the rows at once and fetches the synced
	 * portfolio, whose codes MSG_FETCH then registers.
	 */
	public void handleSelection(int position) {
		switch (position) {
		case 0:

			if(!codes.isEmpty()){
				codes.clear();
			}
			if(!names.isEmpty()){
				names.clear();
			}
			// A clone, so later row removals do not change the history list.
			codes= (ArrayList<String>) MQS.watchListHistory.clone();
			addCodes(codes);

			break;
		case 1:
			// For a non-streaming user there is no break here, so option 1 falls through to case 2,
			// which only closes the progress dialog.
			if (MQS.isStreamingUser()) {

				if (!codes.isEmpty()) {
					codes.clear();
				}
				if (!names.isEmpty()) {
					names.clear();
				}
				adapter.notifyDataSetChanged();
				fetchCodes(syncUrl, syncParams);

				break;
			}
		case 2:
			msgHandler.sendEmptyMessage(2);
			break;
		}
	}

	private class CodeItemHolder {
		TextView codeText,nameText;
		ImageButton deleteButton;
	}
    
    /**
     * Rows are indexed by position into codes and names; getItem and getItemId both return the
     * position.
     */
    class CodeAdapter extends BaseAdapter {    
    	private LayoutInflater inflater;
    	
    	public CodeAdapter(LayoutInflater inflater){
    		this.inflater = inflater;
    	}
    	    	
        @Override
        public int getCount() {
            return codes.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
        	CodeItemHolder holder;
        	        	
            if (view == null) {
                view = inflater.inflate(R.layout.notify_list, null);
                holder = new CodeItemHolder();
                holder.deleteButton = (ImageButton) view.findViewById(R.id.image1);    
                holder.codeText = (TextView) view.findViewById(R.id.text_code);
                holder.nameText = (TextView) view.findViewById(R.id.text_codename);
                view.setTag(holder);
            }else
            	holder = (CodeItemHolder) view.getTag();
            
            // Recycled views are updated on every bind, so delete buttons follow the current edit
            // state.
            holder.deleteButton.setVisibility(editing ? View.VISIBLE : View.GONE);

            // When the sizes differ, a recycled row keeps the text it last showed.
            if(codes != null && names != null && codes.size() == names.size()) {
				holder.codeText.setText(StockFormatter
							.padToFiveDigitsStr(codes.get(position)));

				holder.nameText.setText(names.get(position));

			}


			// Removes the same index from both lists to keep them aligned; the server is not
			// contacted until edit mode ends.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removedCodes.add(codes.get(position).toString());
					codes.remove(position);
                    names.remove(position);
                    adapter.notifyDataSetChanged();
				}
			});

            return view;
        }
    }
    
    /**
     * The popup is dismissed for either button, since both route here; only the save button goes
     * on to validate and send.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener(){
		public void onClick(View view) {
			addPopup.dismiss();
			if (view.getId() == R.id.alert_save) {

				String codeText = codeEdit.getText().toString().trim();

				// Empty input and input longer than five characters are rejected with a toast
				// before any parsing.
				if (codeText == null || codeText.length() == 0) {
					Toast.makeText(
							MQS.mainActivity,
							MQS.appResources
									.getString(R.string.code_empty),
							Toast.LENGTH_LONG).show();
					return;
				} else if (codeText.length() > 5) {
					Toast.makeText(
							MQS.mainActivity,
							MQS.appResources
									.getString(R.string.code_bad),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Leading zeros vanish here, e.g. "00700" becomes 700, which is also the value
				// sent to the server.
				final int code = Integer.parseInt(codeText);

				Iterator<String> codeIterator = codes.iterator();
				boolean exist = false;

				while (codeIterator.hasNext()) {

					// Compares as ints, so 700 matches an existing "00700" and is reported as
					// already present.
					int existingCode = Integer.parseInt(codeIterator.next());
					if (existingCode == code) {
						exist = true;
						break;
					}
				}

				if (exist) {
					Toast.makeText(
							MQS.mainActivity,
							MQS.appResources
									.getString(R.string.notification_haved_code),
							Toast.LENGTH_LONG).show();

					return;
				}
				// The code travels as arg1 and the raw reply as obj so MSG_ADDED can parse it; an
				// empty reply goes through MSG_NO_CODE to the failure toast.
				MQS.threadPool20.submit(new Runnable() {

					@Override
					public void run() {
						msgHandler.sendEmptyMessage(1);
						String json = ServerSession.fetchUrlWithBrace(addUrl+code);
						Message message = new Message();						
						if (json == null || json.equals("")) {
							msgHandler.sendEmptyMessage(MSG_NO_CODE);
						}else{
							message.arg1 = code;
							message.obj = json;
							message.what = MSG_ADDED;
							msgHandler.sendMessage(message);
						}					
						
					}

				});
			}
		}
	};

    /**
     * Leaving the page replaces this fragment with the market page, and true is always returned.
     */
    @Override
    public boolean needsRefresh() {
    	MQS.replaceFragment(MQS.mainActivity, R.id.main_content, new MarketMainFragment());
        return true;
    }

    @Override public void onDataReceived(List<QuoteItem> quoteItems) {}

	/**
	 * The lists are created before bindViews because the adapter reads names, and initSyncParams
	 * runs first so a later portfolio fetch has its URL.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.notify_combination, null);
		names = new ArrayList<String>();
		savedNames = new ArrayList<String>();
		savedCodes = new ArrayList<String>();
		initSyncParams();
		bindViews(rootView);
		return rootView;
	}
    
	/**
	 * Every resume reloads the registered codes from the server; an empty reply just closes the
	 * progress dialog.
	 */
	@Override
	public void onResume() {
		super.onResume();

		MQS.threadPool20.submit(new Runnable() {
			@Override
			public void run() {

				msgHandler.sendEmptyMessage(1);

				String url = MQS.appResources.getString(R.string.monitor_select) + "?pid="
						+ MQS.pushFcmKey + "&uid="+ServerSession.accountId;
				String json = ServerSession.fetchUrlWithBrace(url);
				Message message = new Message();				
				if (json == null || json.equals("")) {
					msgHandler.sendEmptyMessage(2);
				} else {

					message.obj = json;
					message.what = MSG_SELECT_LOADED;
					msgHandler.sendMessage(message);

				}
			}
		});

	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case 2:
			// close the progress dialog
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception ex) {

			}
			break;
		// -1 marks an edit-mode delete: the removals already applied locally become final. Any
		// other value is a chooser position, loaded and then stored as the saved choice.
		case MSG_REMOVED:
			if (msg.arg1 == -1) {
				removedCodes.clear();
				adapter.notifyDataSetChanged();

				msgHandler.sendEmptyMessage(MSG_SUCCESS);
				return;
			}

			handleSelection(msg.arg1);

			preferences.edit().putInt("whichSelect", msg.arg1).commit();
			break;
		// On success the new code is appended through refreshCodes with appendMode set, so
		// existing rows are kept and only its name is fetched.
		case MSG_ADDED:{
			String json = (String) msg.obj;
			HashMap<String, String> resultFields = jsonParser.parseResultCode(json);

			if (resultFields == null || resultFields.size() == 0) {
				return;
			}

			String resultCode = resultFields.get("resultCode");
			if (resultCode != null && resultCode.equals("0")) {

				ArrayList<String> addedCodes = new ArrayList<String>();
				addedCodes.add(msg.arg1+"");
				appendMode = true;
				refreshCodes(addedCodes);

				msgHandler.sendEmptyMessage(MSG_SUCCESS);

			} else {
				msgHandler.sendEmptyMessage(MSG_FAILED);
			}
			return;
		}
		case 1:
			// show the progress dialog
			progressDialog = new ProgressDialog(MQS.mainActivity);
			progressDialog.setCancelable(true);
			progressDialog
					.setMessage(MQS.appResources
							.getString(R.string.notification_update));
			progressDialog.show();
			break;
		// Clones are used so later row removals do not alter the snapshot.
		case MSG_RESTORE:
			if(msg.arg1 ==0){
				codes = (ArrayList<String>) savedCodes.clone();
				names = (ArrayList<String>) savedNames.clone();

				adapter.notifyDataSetChanged();
			}
			msgHandler.sendEmptyMessage(MSG_FAILED);
			break;
		// Appends the fetched codes to codes (already emptied by handleSelection) and registers
		// the whole list on the server.
		case MSG_FETCH:
			if (msg.obj != null) {
				codes.addAll((ArrayList<String>) msg.obj);
			}
			addCodes(codes);
			break;
		case MSG_SUCCESS:
			msgHandler.sendEmptyMessage(2);
			Toast.makeText(MQS.mainActivity, R.string.notification_success, Toast.LENGTH_LONG).show();

			break;
		case MSG_FAILED:
			msgHandler.sendEmptyMessage(2);
			Toast.makeText(MQS.mainActivity, R.string.notification_failure, Toast.LENGTH_LONG).show();
			break;
		// The snapshot is taken only here, after names have loaded, so a restore always returns a
		// matched pair of lists.
		case MSG_LOADED:
			msgHandler.sendEmptyMessage(2);
			if(!savedCodes.isEmpty()){
				savedCodes.clear();
			}
			if(!savedNames.isEmpty()){
				savedNames.clear();
			}
			savedCodes.addAll(codes);
			savedNames.addAll(names);			
			adapter.notifyDataSetChanged();
			break;
		case MSG_EMPTY:
			adapter.notifyDataSetChanged();
			msgHandler.sendEmptyMessage(2);
			break;
		case MSG_NO_CODE:
			msgHandler.sendEmptyMessage(MSG_FAILED);
			break;
		case MSG_REFRESH:
			codes.clear();
			names.clear();
			adapter.notifyDataSetChanged();
			msgHandler.sendEmptyMessage(2);
			break;
		// Codes are normalised through Integer.valueOf, so "00700" becomes "700", and duplicates
		// after normalising are dropped; a code that fails to parse is skipped.
		case MSG_SELECT_LOADED: {
			String json = (String) msg.obj;
			HashMap<String, Object> resultList = jsonParser.parseResultList(json);

			if (resultList == null || resultList.size() == 0) {
				return;
			}

			String resultCode = resultList.get("resultCode").toString();
			if (resultCode != null && resultCode.equals("0")) {
				ArrayList<String> result = (ArrayList<String>) resultList.get("result");
				codes.clear();
				for(String code : result){
					String plainCode = null;
					try {
						plainCode = "" + Integer.valueOf(code);
						if (!codes.contains(plainCode)) {
							codes.add(plainCode);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// At this point names still hold the previous entries, so rows show text only once
				// refreshCodes has rebuilt both lists.
				adapter.notifyDataSetChanged();
				if (codes != null && codes.size() > 0) {
					refreshCodes(codes);
					return;
				}
			}
			msgHandler.sendEmptyMessage(2);
			break;
		}
		case MSG_RELOAD:
			refreshCodes(codes);
			break;

		}
	}

	/**
	 * Bottom-anchored, full-width popup holding the code entry field; it writes the fragment's
	 * codeEdit so the save listener can read the typed text.
	 */
	public class AddCodePopup extends PopupWindow {

		private Button saveButton, closeButton;
		private View contentView;

		public AddCodePopup(Activity activity, View.OnClickListener buttonListener) {
			super(activity);
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			contentView = inflater.inflate(R.layout.alert_dialog, null);
			codeEdit = (EditText) contentView.findViewById(R.id.ed_code);
			saveButton = (Button) contentView.findViewById(R.id.alert_save);
			closeButton = (Button) contentView.findViewById(R.id.alert_close);
			closeButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					dismiss();
				}
			});
			saveButton.setOnClickListener(buttonListener);
			// This replaces the listener set just above, so a close tap goes through
			// buttonListener.
			closeButton.setOnClickListener(buttonListener);

			setContentView(contentView);
			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			setFocusable(true);
			setAnimationStyle(R.style.AnimBottom);
			setBackgroundDrawable(new ColorDrawable(0xb0000000));
			// A touch released above the top of pop_layout closes the popup; returning true
			// consumes every touch on the content view.
			contentView.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {

					int popupTop = contentView.findViewById(R.id.pop_layout)
							.getTop();
					int touchY = (int) event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (touchY < popupTop) {
							dismiss();
						}
					}
					return true;
				}
			});
		}
	}


	
}
