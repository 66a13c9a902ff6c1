/*
 * Builds the settings screen: onCreateView inflates the layout, arms the one-shot skip flags and
 * hands the view to initViews. initViews binds each spinner to its adapter, restores the spinner
 * positions from AppSettings and attaches listeners. Every spinner listener writes all seven
 * positions back through AppSettings.saveLanguageSettings, taking its own new position and reading
 * the other six from the spinners, so the spinners themselves are the state the listeners share. A
 * language change also re-registers push, notifies the trade side when logged in and rebuilds the
 * screen. Password-change replies arrive through processMessage and go to the ChangePasswordPopup
 * that initViews creates.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrotia.android.MainActivity;
import com.talrotia.android.MenuFragment;
import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.ChangePasswordResponse;
import com.telvezo.nstd.msg.ModSettingsRequest;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.ssplus.android.TalrotiaFirebaseCloudMessagingService;
import com.telvezo.ssplus.android.huajin.R;

import app.info.LogoutDialogs;
import app.popup.ChangePasswordPopup;
import app.push.PushRegistrar;
import app.quote4.TradeConfig;
import app.ranking.QuoteHelper;
import app.server.AppSettings;
import app.server.ServerSession;
import app.trade.TradeConnection;
import app.fragment.RefreshContentFragment;
import quote.QuoteItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsFragment extends RefreshContentFragment {
    /**
     * One flag per spinner, set true by resetSkipFlags and cleared by that spinner's listener on
     * its first callback. While a flag is true, the callback returns without saving anything.
     */
    boolean skipLanguageEvent;
    boolean skipColorEvent;
    boolean skipUpdateEvent;
    boolean skipPlusMinusEvent;
    boolean skipTimeoutEvent;
    boolean skipPortfolioEvent;
    boolean skipChartModeEvent;
    /**
     * Kept from onCreateView so the disclaimer button can inflate its dialog body later, long
     * after view creation.
     */
    private LayoutInflater layoutInflater;

    /**
     * Option rows whose visibility is switched by setAccountOptionsVisible; timeoutOptionView is
     * instead hidden at the end of initViews and not touched again in this class.
     */
    private View portfolioOptionView, plusMinusOptionView, updateOptionView, timeoutOptionView;

    private Spinner languageSpinner;
    private Spinner colorSpinner;
    private Spinner plusMinusSpinner;
    private Spinner updateSpinner;
    private Spinner portfolioSpinner;
    private Spinner timeoutSpinner;

    private Spinner chartModeSpinner;
    /**
     * Reused for six spinners in turn, so after initViews it refers to the timeout adapter. The
     * chart-mode spinner uses a separate local adapter.
     */
    private ArrayAdapter<CharSequence> spinnerAdapter;

    private Button logoutButton;
    private Button disclaimerButton;
    private Button modifyPasswordButton;
    private Button removeEpidButton;
    private Button newsReturnButton;

    private TextView portfolioTextView, timeoutTextView, updateTitleView;
    private View rootView;
    
    @Override
    protected void processMessage(MsgBase response) {
        // Only the changePwd type is handled; any other message type is ignored. The cast expects
        // a changePwd message to be a ChangePasswordResponse, and passwordController must already
        // exist, which initViews ensures once the view has been created.
        String msgName = response.getMsgType();
        if(msgName.equals("changePwd")){    		
            passwordController.handleResponse((ChangePasswordResponse) response);    		
        }            
    }
    
    /**
     * The account buttons take the argument as given, but the plus/minus row ignores it and
     * follows MQS.isShSymbol alone, so that row can show while logged out. Example: logged out,
     * isShSymbol true and a streaming user gives plus/minus VISIBLE, update and portfolio GONE,
     * and logout, disclaimer and modify-password GONE.
     */
    private void setAccountOptionsVisible(int visibility) {
    	if (MQS.isShSymbol){
    		plusMinusOptionView.setVisibility(View.VISIBLE);
    	}else{
    		plusMinusOptionView.setVisibility(View.GONE);
    	}
        // The update and portfolio rows need both a streaming user and a VISIBLE request.
        // Otherwise they are hidden.
        if (MQS.isStreamingUser() && visibility == View.VISIBLE) {
            updateOptionView.setVisibility(View.VISIBLE);
            portfolioOptionView.setVisibility(View.VISIBLE);
        } else {
            updateOptionView.setVisibility(View.GONE);
            portfolioOptionView.setVisibility(View.GONE);
        }
        logoutButton.setVisibility(visibility);
        disclaimerButton.setVisibility(visibility);
        modifyPasswordButton.setVisibility(visibility);
    }
    
    // Each spinner fires a selection event when it is first set up; these flags make that first event be ignored.
    private void  resetSkipFlags() {
        skipLanguageEvent =true;
        skipColorEvent =true;
        skipPlusMinusEvent =true;
        skipPortfolioEvent=true;
        skipUpdateEvent=true;
        skipTimeoutEvent=true;
        skipChartModeEvent=true;
    }
    
    @Override
    public void onDetach() { 
        super.onDetach();
    	// Removes this fragment from TradeConnection's changePwd registrations when it detaches,
    	// after the superclass has run its own detach step.
    	TradeConnection.unregister("changePwd", this);    	
    }
    
    /**
     * Created at most once per fragment instance: initViews runs on every onCreateView and keeps
     * an existing popup and its listener instead of building new ones.
     */
    ChangePasswordPopup passwordController;
    /**
     * Anchor view handed to the password popup's show call; assigned in initViews.
     */
    View topLineView;
    private void initViews(View view){
        languageSpinner=(Spinner) view.findViewById(R.id.setting_language);
        colorSpinner=(Spinner) view.findViewById(R.id.setting_color);
        plusMinusSpinner=(Spinner) view.findViewById(R.id.setting_plusandminus);
        updateSpinner=(Spinner) view.findViewById(R.id.setting_update);
        logoutButton=(Button) view.findViewById(R.id.setting_logout);
        disclaimerButton=(Button) view.findViewById(R.id.setting_disclaimer);
        modifyPasswordButton=(Button) view.findViewById(R.id.btn_modifyPwd);
        updateTitleView=(TextView) view.findViewById(R.id.setting_update_title);
        portfolioSpinner=(Spinner) view.findViewById(R.id.setting_portfolio);
        timeoutSpinner=(Spinner) view.findViewById(R.id.setting_timeout);

        timeoutTextView = (TextView)view.findViewById(R.id.setting_timeout_textview);
        portfolioTextView = (TextView)view.findViewById(R.id.setting_portfolio_textview);
        chartModeSpinner=(Spinner) view.findViewById(R.id.setting_chart_mode);
        ((TextView) view.findViewById(R.id.setting_version)).setText(MQS.appVersion);
        
        // In UAT sessions the broker domain (upper-cased), the company code and the base of
        // camsUrl are filled in and the UAT block is shown; otherwise the whole block is hidden.
        if(ServerSession.isUat){
            ((TextView) view.findViewById(R.id.setting_domain)).setText(ServerSession.brokerDomain.toUpperCase());
            ((TextView) view.findViewById(R.id.setting_companyCode)).setText(ServerSession.companyCode);
            ((TextView) view.findViewById(R.id.setting_quoteUrl)).setText(extractBaseUrl(ServerSession.camsUrl));
            (view.findViewById(R.id.setting_UATInfo)).setVisibility(View.VISIBLE);
        } else{
            (view.findViewById(R.id.setting_UATInfo)).setVisibility(View.GONE);
        }
        // Each of the six string-array spinners gets simple_spinner_item for its closed view and
        // myspinner_item for its drop-down. The adapters are built from MQS.currentActivity, not
        // from the fragment's own context.
        spinnerAdapter = ArrayAdapter.createFromResource(MQS.currentActivity, R.array.setting_language, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.myspinner_item);
        languageSpinner.setAdapter(spinnerAdapter);
        spinnerAdapter = ArrayAdapter.createFromResource(MQS.currentActivity, R.array.setting_color, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.myspinner_item);
        colorSpinner.setAdapter(spinnerAdapter);
        spinnerAdapter = ArrayAdapter.createFromResource(MQS.currentActivity, R.array.setting_plusandminus, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.myspinner_item);
        plusMinusSpinner.setAdapter(spinnerAdapter);
        spinnerAdapter = ArrayAdapter.createFromResource(MQS.currentActivity, R.array.setting_update, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.myspinner_item);
        updateSpinner.setAdapter(spinnerAdapter);
        spinnerAdapter = ArrayAdapter.createFromResource(MQS.currentActivity, R.array.setting_portfolio, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.myspinner_item);
        portfolioSpinner.setAdapter(spinnerAdapter);
        spinnerAdapter = ArrayAdapter.createFromResource(MQS.currentActivity, R.array.setting_timeout, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.myspinner_item);
        timeoutSpinner.setAdapter(spinnerAdapter);
        topLineView = (View) view.findViewById(R.id.top_line);
        String[] chartModes= MQS.resources.getStringArray(R.array.setting_chart_mode);
        // Only the first two chart-mode strings are used, so the array needs at least two entries
        // or the index 1 access throws.
        SpannableString[] chartSpinnerString= new SpannableString[]{new SpannableString(chartModes[0]),new SpannableString(chartModes[1])};
        // The bracketed part of the second entry is shown in a smaller font.
        int start= chartModes[1].indexOf("(");
        int end=chartModes[1].length();
        // The int constructor of AbsoluteSizeSpan measures in pixels. With textScale 1.5 the size
        // is 15.0, which the cast turns into 15 px.
        float textSize = MQS.textScale *10;
        chartSpinnerString[1].setSpan(new AbsoluteSizeSpan((int) textSize),start ,end , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        ArrayAdapter adapter = new ArrayAdapter(MQS.currentActivity, R.layout.myspinner4portfolio, chartSpinnerString);
        adapter.setDropDownViewResource(R.layout.myspinner_item);
        chartModeSpinner.setAdapter(adapter);  
        
        // The string settings are parsed with Integer.parseInt, so a non-numeric stored value
        // throws NumberFormatException here; pageStyle is already an int. These selections are
        // made before the listeners are attached.
        languageSpinner.setSelection(Integer.parseInt(AppSettings.language));
        colorSpinner.setSelection(Integer.parseInt(AppSettings.displayMode));
        updateSpinner.setSelection(Integer.parseInt(AppSettings.refreshSetting));
        portfolioSpinner.setSelection(Integer.parseInt(AppSettings.pushMode));
        plusMinusSpinner.setSelection(Integer.parseInt(AppSettings.landscapeChartMode));
        timeoutSpinner.setSelection(AppSettings.pageStyle);
        chartModeSpinner.setSelection(Integer.parseInt(AppSettings.refreshMode));
        
        removeEpidButton = (Button) view.findViewById(R.id.remove_epid);

        if(passwordController==null){
        	passwordController = new ChangePasswordPopup(this);
        	passwordController.setListener(new ChangePasswordPopup.OnPasswordChangeListener(){
				@Override
				public void onResult(int negButtonPressed) {
					// A result of 0 counts as a successful change. A non-cancelable dialog is then
					// shown, and only its confirm button clears the static
					// ChangePasswordPopup.passwordChanged flag.
					if(negButtonPressed==0){
			            new AlertDialog.Builder(getActivity())
			            .setTitle(R.string.firstlogin_message_title)
			            .setMessage(getResources().getString(R.string.changepwdviewcontroller_alert_success_chgpwd))
			            .setNegativeButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {                    
			                @Override
			                public void onClick(DialogInterface dialog, int which) {                         
			                	ChangePasswordPopup.passwordChanged = false;
			                }
			            }).setCancelable(false)
			            .show();
					}
				}      	
            });
        }
        
        
            // Unlike the other spinners, a language change does more than save: it applies the
            // language, resets cached reminder texts, rebuilds the menu and restarts the screen.
            // The old language code is read before applyLanguage so that resubscribeTopics at the
            // end receives the previous value.
            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id) {
                	if(skipLanguageEvent){
                		skipLanguageEvent=false;
                		return;
                	}
                    Log.e("setting_language onItemSelected", "yes");
                    String oldLangCode = AppSettings.getLanguageCode();
                    AppSettings.applyLanguage(MQS.appContext, position);
                    // All seven positions are saved in one call. This listener puts its new
                    // position in the first slot and reads the rest from their spinners. Every
                    // listener uses the same order: language, color, update, plus/minus, timeout,
                    // portfolio, chart mode.
                    AppSettings.saveLanguageSettings(position, colorSpinner.getSelectedItemPosition(), updateSpinner.getSelectedItemPosition(),
                        plusMinusSpinner.getSelectedItemPosition(), timeoutSpinner.getSelectedItemPosition(), portfolioSpinner.getSelectedItemPosition(),
                        chartModeSpinner.getSelectedItemPosition());


                    QuoteHelper.reminderTexts = null;

                    // Push unregistration runs on a new thread, so the UI thread goes on without
                    // waiting. The thread is never joined and may still be running when the screen
                    // restarts below.
                    new Thread() {
                        @Override
                        public void run() {
                            PushRegistrar.unregisterDevice(MQS.appContext, MQS.pushToken);
                        }
                    }.start();

                    MenuFragment.rebuildMenu();

                    // The trade side is told of the change only when logged in, through a
                    // ModSettingsRequest keyed "lang".
                    if (MQS.loginState) {
                        ModSettingsRequest setModeReq = new ModSettingsRequest();
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("lang", TradeConfig.getTradeMode());
                        setModeReq.setSettings(map);
                        setModeReq.setSessionId(ServerSession.sessionParams.get("sessionId"));
                        TradeConnection.sendMessage(setModeReq);
                    }
                    // On Android N and later, settingsLoaded and notificationsLoaded are set
                    // first, then the current activity is finished and relaunched with a fresh
                    // Intent for its own class. On older versions only this fragment is replaced
                    // by a new SettingsFragment in R.id.main_content, and
                    // tfaManager.refreshContext is called with the activity. Either way a new view
                    // goes through onCreateView, which resets the skip flags.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        AppSettings.settingsLoaded = true;
                        AppSettings.notificationsLoaded = true;
                        MQS.currentActivity.finish();
                        Intent i = new Intent(MQS.appContext, MQS.currentActivity.getClass());
                        MQS.currentActivity.startActivity(i);
                    } else {
                        MQS.replaceFragment(MQS.currentActivity, R.id.main_content, new SettingsFragment());
						((MainActivity) getActivity()).tfaManager.refreshContext(((MainActivity) getActivity()));
                    }
                    TalrotiaFirebaseCloudMessagingService.resubscribeTopics(oldLangCode);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // The color, plus/minus, update, portfolio and timeout listeners only persist the
                // combined positions; none of them applies its change to the UI here.
                if(skipColorEvent){
            		skipColorEvent=false;
            		return;
            	}
                Log.e("setting_color onItemSelected", "yes");
                AppSettings.saveLanguageSettings(languageSpinner.getSelectedItemPosition(), position, updateSpinner.getSelectedItemPosition(),
                        plusMinusSpinner.getSelectedItemPosition(), timeoutSpinner.getSelectedItemPosition(), portfolioSpinner.getSelectedItemPosition(), chartModeSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        plusMinusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                if(skipPlusMinusEvent){
            		skipPlusMinusEvent=false;
            		return;
            	}
                Log.e("setting_plusandminus onItemSelected", "yes");
                AppSettings.saveLanguageSettings(languageSpinner.getSelectedItemPosition(), colorSpinner.getSelectedItemPosition(), updateSpinner.getSelectedItemPosition(),
                        position, timeoutSpinner.getSelectedItemPosition(), portfolioSpinner.getSelectedItemPosition(), chartModeSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        updateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                if(skipUpdateEvent){
            		skipUpdateEvent=false;
            		return;
            	}
                AppSettings.saveLanguageSettings(languageSpinner.getSelectedItemPosition(), colorSpinner.getSelectedItemPosition(), position,
                    plusMinusSpinner.getSelectedItemPosition(), timeoutSpinner.getSelectedItemPosition(), portfolioSpinner.getSelectedItemPosition(), chartModeSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        portfolioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                if(skipPortfolioEvent){
            		skipPortfolioEvent=false;
            		return;
            	}
                AppSettings.saveLanguageSettings(languageSpinner.getSelectedItemPosition(), colorSpinner.getSelectedItemPosition(),
                    updateSpinner.getSelectedItemPosition(), plusMinusSpinner.getSelectedItemPosition(), timeoutSpinner.getSelectedItemPosition(), position, chartModeSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        timeoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                if(skipTimeoutEvent){
            		skipTimeoutEvent=false;
            		return;
            	}
                Log.e("setting_plusandminus onItemSelected", "yes");
                AppSettings.saveLanguageSettings(languageSpinner.getSelectedItemPosition(), colorSpinner.getSelectedItemPosition(), updateSpinner.getSelectedItemPosition(),
                    plusMinusSpinner.getSelectedItemPosition(), position, portfolioSpinner.getSelectedItemPosition(), chartModeSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        chartModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
            	if(skipChartModeEvent){
            		skipChartModeEvent=false;
            		return;
            	}
            	// Position 0 turns orientation listening on and any other position turns it off.
            	// This runs before the save, so the orientation change is already in effect if
            	// saving throws.
            	MainActivity.setOrientationListening(position == 0 ? true : false);
                AppSettings.saveLanguageSettings(languageSpinner.getSelectedItemPosition(), colorSpinner.getSelectedItemPosition(),
                    updateSpinner.getSelectedItemPosition(), plusMinusSpinner.getSelectedItemPosition(), timeoutSpinner.getSelectedItemPosition(), portfolioSpinner.getSelectedItemPosition(), position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        disclaimerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new disclaimer view is inflated with a null parent on each click, so every
                // dialog gets its own copy. The confirm button's handler is empty, and the dialog
                // closes through AlertDialog's standard dismissal.
                View vDisclaimer = layoutInflater.inflate(R.layout.disclaimer, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(MQS.currentActivity);
                builder.setTitle(MQS.resources.getString(R.string.setting_disclaimer)).setCancelable(true)                              
                        .setIcon(R.drawable.ic_launcher_nstd2)
                        .setPositiveButton(MQS.resources.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {                            
                            }
                        })
                        .setView(vDisclaimer);
                AlertDialog alert = builder.create();
                alert.show();
            }

        });
        logoutButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The logout confirmation is handed to LogoutDialogs; this listener changes no
                // state itself.
                LogoutDialogs.showLogoutConfirm();
            }

        });

        // The return button leaves settings for the market screen, as needsRefresh also does.
        newsReturnButton = (Button)view.findViewById(R.id.newsContent_returnbutton);
        newsReturnButton.setOnClickListener(new View.OnClickListener() {
        
        	public void onClick(View v) {
	        	MQS.showMarketFragment();
	        }
        
        });
        
        modifyPasswordButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            	
            	// topLineView is passed to show for the popup; it is set in initViews before this
            	// listener can fire.
            	passwordController.show(true, topLineView);
            }
            
        });
        
        removeEpidButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the stored registration through AppSettings, passing the hosting
                // activity.
                AppSettings.clearRegistration(getActivity());
            }
        });

        // These rows are looked up last, so setAccountOptionsVisible can only run after these
        // assignments; an earlier call would dereference null fields.
        plusMinusOptionView = view.findViewById(R.id.setting_plusandminus_option);
        portfolioOptionView = view.findViewById(R.id.setting_portfolio_option);
        updateOptionView = view.findViewById(R.id.setting_update_option);
        timeoutOptionView = view.findViewById(R.id.setting_timeout_option);
        // The timeout row stays hidden, although its spinner is still filled and its listener
        // still saves.
        timeoutOptionView.setVisibility(View.GONE);

        if (MQS.loginState) {
            setAccountOptionsVisible(View.VISIBLE);
        } else {
            setAccountOptionsVisible(View.GONE);
        }

    }
    // Returns the part of the URL before its third slash, upper-cased.
    public String extractBaseUrl(String url) {        
        int slashCount = 0;        
        int thirdSlashIndex = url.length();        
        for (int i = 0; i < url.length(); i++) {            
        	if (url.charAt(i) == '/') {                
        		slashCount++;                
        		if (slashCount == 3) {                    
        			thirdSlashIndex = i;                    
        			break; 
        		} 
        	} 
        }                
        return url.substring(0, thirdSlashIndex).toUpperCase();
    }   
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The inflater is kept for the disclaimer dialog. The layout is inflated with a null
        // parent, so container is not used.
        this.layoutInflater = inflater;
        rootView = layoutInflater.inflate(R.layout.setting, null);
        // The flags are reset before initViews attaches listeners, so each new view ignores its
        // spinners' first callbacks, including the view built after a language change.
        resetSkipFlags();
        initViews(rootView);
        return rootView;
    }

    /**
     * Quote updates are ignored because this screen shows no quote data.
     */
    @Override
    public void onDataReceived(List<QuoteItem> quoteItems) {
    }


    /**
     * Each call switches to the market screen as a side effect and then returns true.
     */
    @Override
    public boolean needsRefresh() {
        MQS.showMarketFragment();
        return true;
    }
 
	/**
	 * Handler messages are ignored here; password replies come through processMessage instead.
	 */
	@Override	
	public void onMessage(Message msg) {
	}

}
