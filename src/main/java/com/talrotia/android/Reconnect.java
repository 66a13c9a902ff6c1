/*
 * Re-establishes the streaming connection in a dialog-style activity and reports the outcome to
 * its caller through setResult. onCreate first releases the stream client and closes the old
 * session's connection on the UI thread. It then starts reconnectThread, which refreshes the SSIP
 * token, restarts the client and polls every 5 seconds. The thread reports back through handler:
 * message 1 returns RESULT_OK, and message 0 opens a fail dialog whose button returns
 * RESULT_CANCELED. The back key interrupts the thread and returns RESULT_FIRST_USER.
 */
package com.talrotia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.server.AppSettings;
import app.server.ServerSession;
import app.server.StreamingManager;
import message.AppLog;

public class Reconnect extends Activity {
	/**
	 * One budget shared by both polling loops: for example, two token retries leave one wait for
	 * the client, so together they wait at most 3 × 5 = 15 seconds.
	 */
	private int retryCount;
	Intent resultIntent;
	Thread reconnectThread;
	public AlertDialog failDialog;
	
	/**
	 * Built on the UI thread, so handleMessage runs there and can show dialogs that the worker
	 * thread cannot show itself.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showFailDialog();
				break;
			case 1:
				setResult(RESULT_OK, resultIntent);
				finish();
				MQS.isReconnecting = false;
				break;
			}
		}
	};
	
	private void showFailDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(MQS.appResources.getString(R.string.reconnect_fail)).setCancelable(false)
				.setNegativeButton(MQS.appResources.getString(R.string.confirm_border), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						failDialog.dismiss();
						reconnectThread.interrupt();
						setResult(RESULT_CANCELED, resultIntent);
						finish();						
					}
				});
		
		failDialog = builder.create();
		failDialog.show();
	}

    @Override
    protected void attachBaseContext(Context base) {
    	base = LocaleContextWrapper.wrapContext(base, AppSettings.getLocale());
        super.attachBaseContext(base);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reconnect);
		retryCount = 0;
		// Touches outside the window do not close it, so the activity ends only through one of the
		// result paths.
		setFinishOnTouchOutside(false);
		resultIntent = getIntent();
		
		{
			// Stop the streaming client and wait for it before reconnecting
			Thread releaseThread = new Thread(){
				@Override
				public void run() {
					StreamingManager.release(); // so that startClient below builds a new client and session
				}
			};
			releaseThread.start();
			try {
				// Blocks the UI thread until release returns, so the session read below reflects
				// the released state.
				releaseThread.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			AppLog session = StreamingManager.session;
			if (session != null) {
				session.getConnection().closeConnection();
			}
		}
		reconnectThread = new Thread(){

			@Override
			public void run() {
				// An unknown status on the first attempt ends at once with RESULT_CANCELED and
				// skips all retries.
				if(ServerSession.refreshSsipToken() == ServerSession.statusUnknown){
	    			setResult(RESULT_CANCELED, resultIntent);
	    			finish();
	    			return;
	    		}
				// Each check calls refreshSsipToken again, so the refresh is retried every 5
				// seconds until it returns statusOk, the thread is interrupted or three retries
				// are used.
				while(!this.isInterrupted()&& ServerSession.refreshSsipToken()!=ServerSession.statusOk &&retryCount<3){
					try {
						retryCount ++;
						Thread.sleep(1000 * 5);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
				// Runs even after the token retries run out; the loop below then gets no waits and
				// the result depends on the first isActive check.
				StreamingManager.startClient();
				while(!this.isInterrupted() && !StreamingManager.isActive()&&retryCount<3){
					try {
						retryCount ++;
						Thread.sleep(1000 * 5);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
				// An inactive stream posts 0, which shows the fail dialog; an active one posts 1,
				// which returns RESULT_OK.
				if(this.isInterrupted()){
					return;
				}
				if(!StreamingManager.isActive()){
					handler.sendEmptyMessage(0);
				}else{
					handler.sendEmptyMessage(1);
				}
			}
			
		};
		reconnectThread.start();
		
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	int action = event.getKeyCode();
        switch (action) {
            case KeyEvent.KEYCODE_BACK: {
                // An interrupt during sleep throws, so the thread returns without posting a
                // message, and no later result replaces this one.
                reconnectThread.interrupt();
                setResult(RESULT_FIRST_USER, resultIntent);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
