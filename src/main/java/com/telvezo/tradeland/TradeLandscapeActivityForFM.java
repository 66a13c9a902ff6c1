/*
 * Shows the landscape trade fragment full-screen and closes itself when the device is turned back
 * toward portrait. onCreate sets the shared MQS.isLandscapeOpen flag and puts a TradeLandscapeFM
 * into trade_land_main_view. onResume posts a one-second delayed message. Its handler turns the
 * orientation listener on, unless AppSettings.landscapeChartMode is "1", and marks the activity
 * ready. onPause cancels that message and turns the listener off, and the back key is ignored
 * until the first delayed message has run.
 */
package com.telvezo.tradeland;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.server.AppSettings;
import app.fragment.BaseFragment;

public class TradeLandscapeActivityForFM extends FragmentActivity implements BaseFragment.BackHandlerInterface {
    OrientationListener orientationListener;
    boolean orientationReady = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    	
        setContentView(R.layout.trade_land_main);
        // isLandscapeOpen stays on for this activity's lifetime; the orientation listener only finishes
        // the activity while it is on, and onDestroy switches it off.
        MQS.isLandscapeOpen = true;
        

        orientationListener = new OrientationListener(this,SensorManager.SENSOR_DELAY_NORMAL);
        if(!orientationListener.canDetectOrientation())
            Toast.makeText(this, "Can't Detect Orientation!", Toast.LENGTH_LONG).show();

        TradeLandscapeFM fragment = new TradeLandscapeFM();
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.trade_land_main_view, fragment, "tradeLand");
        transaction.commit(); 
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        MQS.isLandscapeOpen = false;
    	pollHandler.removeMessages(0);
    }

    @Override
    public void setBackHandlerFragment(BaseFragment backHandlerFragment) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
            if(event.getAction()==KeyEvent.ACTION_DOWN){
            	// Returns without calling super, so a back press before the handler first runs is
            	// swallowed; orientationReady is never set back to false, so this only applies
            	// once per activity.
            	if(!orientationReady)
            		return false;            	
            	this.finish();
            }
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
        
		// Runs once per resume; onPause and onDestroy remove it if the activity leaves within the
		// second.
		pollHandler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		pollHandler.removeMessages(0);
		setOrientationEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * handleMessage and the listener toggling run on that thread.
     */
    Handler pollHandler = new Handler() {
    	public void handleMessage (Message msg) {
    		if ("1".equals(AppSettings.landscapeChartMode))
    	        setOrientationEnabled(false);
    		else
    	        setOrientationEnabled(true);
    		orientationReady = true;
    	}
    };
    
    private void setOrientationEnabled (boolean isEnabled) {
        if (orientationListener != null) {
        	if (isEnabled)
        		orientationListener.enable();
        	else
        		orientationListener.disable();
        }
    }

    
    public class OrientationListener extends OrientationEventListener{
        public OrientationListener(Context context, int rate) {
            super(context, rate);
        }
    
        public void onOrientationChanged(int orientation) {
            // Angles 45 to 135 and 225 to 315 count as landscape and are ignored, as is -1
            // (ORIENTATION_UNKNOWN, device lying flat); any other angle lies within 45 degrees of
            // 0 or 180 and closes the activity.
            if ((orientation >= 45 && orientation <= 135) || (orientation >= 225 && orientation <= 315) || orientation < 0)
                return;
            if(!MQS.isLandscapeOpen)
                return;
            finish();
        }
    }
}
