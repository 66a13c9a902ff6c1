/*
 * Shows either a general order ticket or an A-share ticket in main_view, under an account
 * selector. onCreateView inflates the layout, and initViews wires the account picker and hides
 * that area unless the ASHG market is enabled. switchMode then chooses the A-share mode when
 * MainActivity carries a flagged pending jump longer than five characters, and the general ticket
 * otherwise. Visibility changes resume the current child, or pause both children if they exist.
 */
package com.telvezo.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.talrotia.android.MainActivity;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;

import java.util.ArrayList;

import quote.QuoteItem2;
import app.quote3.AShareQuoteFragment;
import app.popup.AccountListPopup;
import app.server.ServerSession;

public class BidAskTicketMainFM extends AShareQuoteFragment {

	@Override
	public void refreshView() {
		// Passes the refresh to the shown child. Nothing happens before switchMode has run.
		if(currentFragment!=null)
			currentFragment.refreshView();
	}
	
	@Override
	public void updateQuotes(ArrayList<QuoteItem2> quotes) {
	}

	
	ImageView separatorView;
	RelativeLayout accountLayout;
	protected TextView accountIdView;
	AccountListPopup accountPicker;
	
	/**
	 * Taken from the displayed account text rather than from ServerSession.
	 */
	public String getAccountId(){
		return this.accountIdView.getText().toString();
	}

	
	View rootView;
	
	AShareQuoteFragment currentFragment;
	
	BidAskTicketFM ticketFragment=null;
	BidAskChinaTicketFM chinaFragment=null;

	/**
	 * Starts at -1 so that the first switchMode call never matches the current mode and always
	 * shows a fragment.
	 */
	int currentMode = -1;
	public final int modeTicket=0;
	public final int modeChina=1;

	void initViews(){
		this.separatorView = (ImageView) this.rootView.findViewById(R.id.separator);
		this.accountLayout = (RelativeLayout) this.rootView.findViewById(R.id.rl_acc);
		
		this.accountIdView = (TextView) this.rootView.findViewById(R.id.sp_acc_id);
		TextView accTextView = (TextView) this.rootView.findViewById(R.id.tv_acc_no);
		Util.initAccountView(this.accountIdView);

		this.accountPicker = new AccountListPopup(getActivity());

		// A picked account is stored in ServerSession.selectedAccount and displayed. Unlike the
		// container, no ticket is reset here.
		this.accountPicker.setListener(new AccountListPopup.OnAccountSelectListener() {
			
			@Override
			public void onAccountSelected(String accountId) {
				ServerSession.selectedAccount=accountId;
				accountIdView.setText(accountId);
			}
		});
		
		this.accountIdView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				accountPicker.show(accountIdView, accountIdView.getText().toString(),ServerSession.accountIds);
			}
		});
		Util.fillAccountText(this.accountIdView);
		// Filled after the listeners are set, then copied into the tv_acc_no label.
		accTextView.setText(accountIdView.getText().toString());

		// The account area and its separator are shown only when the ASHG market is enabled.
		if(!Util.isMarketEnabled("ASHG")){
			this.separatorView.setVisibility(View.GONE);
			this.accountLayout.setVisibility(View.GONE);
		}else{
			this.separatorView.setVisibility(View.VISIBLE);
			this.accountLayout.setVisibility(View.VISIBLE);
		}
	}
	
	void initExtras(){
		
	}
	
	/**
	 * The same mode is a no-op. Each fragment is created once and reused, and the shown one
	 * becomes MQS.currentFragment. Any other value only updates currentMode.
	 */
	public void switchMode(int _mode){
		if(this.currentMode==_mode)
			return;
		
		AShareQuoteFragment fragment = null;
		FragmentTransaction ft = null;
		switch(_mode){
			case modeTicket:
				if(ticketFragment==null){
					ticketFragment=new BidAskTicketFM();
				}
				MQS.currentFragment = ticketFragment;
				fragment = ticketFragment;
				currentFragment=ticketFragment;
				ft = getChildFragmentManager().beginTransaction();
				// replace removes whatever child main_view held before. The cached fragment is
				// attached again when its mode returns.
				ft.replace(R.id.main_view, fragment).commit();
				break;
				
			case modeChina:
				if(chinaFragment==null){
					chinaFragment=new BidAskChinaTicketFM();
				}
				MQS.currentFragment = chinaFragment;
				fragment = chinaFragment;
				currentFragment=chinaFragment;
				ft = getChildFragmentManager().beginTransaction();
				ft.replace(R.id.main_view, fragment).commit();
				break;
		}
		
		currentMode=_mode;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so root layout parameters from the XML are not applied
		// against the container.
		this.rootView = inflater.inflate(R.layout.order_ticket_main_view,null);
		initViews();
		initExtras();

		
		boolean bAShareOnly = false;
		MainActivity mainActivity = (MainActivity)getActivity();
		if(mainActivity!=null){
			// The A-share-only start needs a non-null, non-empty pendingJump, pendingFlag set and
			// a jump longer than 5 characters. For example, a 6-character jump with the flag set
			// qualifies.
			if((mainActivity.pendingJump!=null)&&(!mainActivity.pendingJump.equals(""))){
				if(mainActivity.pendingFlag&&(mainActivity.pendingJump.length()>5))
					bAShareOnly = true;
			}
		}
		
		
		switchMode(bAShareOnly ? modeChina : modeTicket);
		return this.rootView;
	}
	

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Ignored until switchMode has set currentFragment. When hidden, both cached children are
		// paused directly, whichever of them is showing.
		if(currentFragment!=null){
			if(isVisibleToUser){
				currentFragment.onResume();
				Util.refreshAccountText(this.accountIdView, null);
			}
			else{
				if(ticketFragment != null)
					ticketFragment.onPause();
				if(chinaFragment != null)
					chinaFragment.onPause();
			}
		}

	}

	
	
}
