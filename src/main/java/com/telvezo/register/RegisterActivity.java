/*
 * Lets the app start only once a registration is stored, and otherwise runs a one-screen device
 * registration. The click handler reads the code, hashes a device id and posts both from a
 * background thread. A Handler on the main looper brings the reply back for the UI: success saves
 * the domain and moves on, failure shows a message and re-enables the button. openWelcome passes
 * on the launch extras and finishes this activity, so Back does not return to it.
 */
package com.telvezo.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrotia.android.Welcome;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.tfa.TfaCommonUtils;

import org.json.JSONException;

import app.net.HttpHelper;
import app.server.ServerSession;
import json.JsonObject;

/**
 * The register screen, where the app starts: a device registered with a broker (PrefsETradeEp
 * "reg_data", the broker's domain) goes on to Welcome. Otherwise the user enters the broker's code
 * and the device registers at https://[DOMAIN].broker.example/mobile/reg/; a reply with returnCode
 * 0 stores the registration.
 */
public class RegisterActivity extends Activity {

	/**
	 * [DOMAIN] is replaced by the trimmed, lower-cased code the user typed.
	 */
	private static final String REG_URL = "https://[DOMAIN].broker.example/mobile/reg/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences prefs = getSharedPreferences("PrefsETradeEp", Context.MODE_PRIVATE);
		// Returns before setContentView, so a registered device never inflates the register
		// layout.
		if (prefs.contains("reg_data")) {
			openWelcome();
			return;
		}
		setContentView(R.layout.register);
		ServerSession.loadLoginUrls(); // use_ssl: how the registration server is checked
		final EditText codeInput = (EditText) findViewById(R.id.register_code);
		final TextView messageView = (TextView) findViewById(R.id.register_msg);
		final Handler handler = new Handler(Looper.getMainLooper());
		findViewById(R.id.register_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View button) {
				// For example, " ABC " becomes "abc". An empty result does nothing and leaves the
				// button enabled.
				final String domain = codeInput.getText().toString().trim().toLowerCase();
				if (domain.isEmpty()) {
					return;
				}
				// Disabled so a second tap cannot start a second request while one is in flight.
				// Only the failure path enables it again.
				button.setEnabled(false);
				String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				// When ANDROID_ID is null or empty, the fixed text "TAB" is hashed instead, so
				// every such device sends the same id.
				final String deviceId = TfaCommonUtils.hashToUrlSafe(TextUtils.isEmpty(androidId) ? "TAB" : androidId);
				new Thread() {
					public void run() {
						// Runs on the new thread because Android forbids network calls on the main
						// thread.
						final String reply = HttpHelper.postMessage(REG_URL.replace("[DOMAIN]", domain), "deviceId=" + deviceId + "&channel=MA");
						// Views may only be touched on the main thread, so the reply is handled
						// there.
						handler.post(new Runnable() {
							public void run() {
								if (isRegistered(reply)) {
									// commit writes synchronously, so the stored domain is on disk
									// before Welcome opens.
									prefs.edit().putString("reg_data", domain).commit();
									openWelcome();
								} else {
									messageView.setText(R.string.register_failed);
									button.setEnabled(true);
								}
							}
						});
					}
				}.start();
			}
		});
	}

	/**
	 * Success requires a JSON reply whose returnCode reads as "0". Text that is not JSON, or a
	 * reply without returnCode, raises JSONException and counts as failure.
	 */
	private static boolean isRegistered(String reply) {
		try {
			return "0".equals(new JsonObject(reply).getString("returnCode"));
		} catch (JSONException e) {
			return false;
		}
	}

	private void openWelcome() {
		Intent intent = new Intent(this, Welcome.class);
		// Whatever this activity was launched with is passed on to Welcome.
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		finish();
	}
}
