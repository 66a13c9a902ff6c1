/*
 * Shows a full-screen popup that asks the user to approve or reject a login from another device,
 * using a TOTP code. show() builds the views and listeners once, then posts the request payload to
 * AuthHandler. The handler fills in the requesting device's OS, browser and location, and stores
 * randomAuthKey. Approving, or submitting the PIN, runs verifyTotp, which derives a TOTP and posts
 * it through TfaApi. The handler then shows the outcome. A CountDownTimer closes the popup at the
 * request's expiry, and the dismiss listener cancels that timer.
 */
package com.telvezo.tfa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import json.JsonResponse;
import app.server.ServerSession;
import app.totp.TotpGenerator;
import app.trade.AesCipher;
import app.trade.ReturnCodeMessages;
import app.quote4.AppLogger;

import com.telvezo.ssplus.android.huajin.R;

import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;

import org.json.JSONException;

/**
 * PopupWindow for TFA cross-device authorization.
 */
public class TfaAuthPopupWindow implements View.OnClickListener {

	/**
	 * Endpoint that verifyTotp sends its form-encoded TOTP authorization to.
	 */
	private static final String AUTHORIZE_URL = "https://[DOMAIN].broker.example/i/totpAuthByTokenDevice";

	private Context context;

	private PopupWindow popupWindow;
	private View rootView;
	private RelativeLayout rootLayout;
	private LinearLayout confirmGroup;
	private LinearLayout pinCodeGroup;
	private Button authButton;
	private Button rejectButton;
	private ProgressBar loadingProgress;
	private LinearLayout userAgentLayout;
	private ImageView userAgentIcon;
	private TextView osText;
	private TextView deviceText;
	private TextView locationText;
	private EditText pinEditText;
	private Button forgetPinButton;

	/**
	 * Set by AuthHandler from the request details (what 71); it stays empty if verifyTotp runs
	 * before that message is handled.
	 */
	private String randomAuthKey = "";
	/**
	 * Filled only by handler message 70; forgetPinButton stays disabled until then, so the call
	 * dialog never reads it unset through that button.
	 */
	private String csHotline;

	/**
	 * Holds this popup only weakly, so messages that arrive after the popup is collected are
	 * dropped.
	 */
	private AuthHandler handler = new AuthHandler(this);

	private View anchorView;
	private CountDownTimer timeoutTimer;

	public TfaAuthPopupWindow(Context context) {
		this.context = context;
	}

	/**
	 * The "call now" button uses ACTION_CALL, which dials straight away rather than opening the
	 * dialer. The confirm button does nothing and just closes the dialog.
	 */
	private void showCallCsDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false)
			.setTitle(R.string.tfa_common_callcs_title)
			.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setPositiveButton(R.string.tfa_common_callcs_callnow, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent dialPhoneNumber = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + csHotline));
					context.startActivity(dialPhoneNumber);
				}
			});

		AlertDialog alertDialog = builder.create();

		// The message is set after create() so the hotline number can be appended to the localized
		// text.
		alertDialog.setMessage(context.getString(R.string.tfa_common_callcs_content) + csHotline);
		alertDialog.show();
	}

	/**
	 * Only onFinish matters, since onTick is empty. At expiry it closes a popup that is still
	 * showing and tells the user the wait timed out. The dismiss listener cancels the timer, so a
	 * popup closed earlier gets no late timeout alert.
	 */
	private void startTimeoutTimer(long timeoutMillis) {
		timeoutTimer = new CountDownTimer(timeoutMillis, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				AppLogger.log("TFAAuthPopupWindow", "TFAAuthPopupWindow Auth TimeOut!");

				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				TfaCommonUtils.showAlertDialog(
						context,
						context.getString(R.string.tfa_auth_wait_timeout),
						context.getString(R.string.tfa_auth_wait_timeout_content),
						null);
			}
		}.start();
	}

	/**
	 * Returns expiryTime minus currentTime from the payload, as text. For example, expiryTime
	 * "500" and currentTime "380" give "120". If the JSON can't be read, the result is "-1".
	 */
	private String calculateRemainingTime(String messagePayload) {
		long remainingSeconds = -1;
		try {
			JsonResponse messageObject = new JsonResponse(messagePayload);
			String currentTime = messageObject.getValue("currentTime");
			String loginTime = messageObject.getValue("expiryTime");
			remainingSeconds = Long.parseLong(loginTime) - Long.parseLong(currentTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(remainingSeconds);
	}

	/**
	 * Sets up listeners for the popup window views after creation.
	 */
	private void setupListeners() {
		// Consuming BACK keeps the popup open, so the user has to approve, reject or wait for the
		// timeout.
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Keyboard back button: ignore it
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});

		// Tapping the background moves focus to rootLayout and away from pinEditText, whose focus
		// listener then hides the keyboard. Returning false lets the touch carry on to child
		// views.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() == R.id.tfa_authorize_root) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						rootLayout.setFocusable(true);
						rootLayout.setFocusableInTouchMode(true);
						rootLayout.requestFocus();
					}
				}
				return false;
			}
		});

		pinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					TfaCommonUtils.hideSoftKeyboard(context, rootView, null);
				} else {
					TfaCommonUtils.showSoftKeyboard(context, pinEditText, null);
				}
			}
		});
		pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_DOWN == event.getAction()))) {
					// An empty PIN returns false, so the action isn't consumed and no verification
					// or error is shown.
					if (pinEditText.getText().length() == 0) {
						return false;
					} else {
						TfaCommonUtils.hideSoftKeyboard(context, rootView, null);
					}
					String inputText = pinEditText.getText().toString();
					try {
						// The typed PIN must equal, exactly, the value decrypted from
						// ServerSession.userId, brokerDomain and the stored "userID" preference.
						String msk = AesCipher.decrypt(ServerSession.userId + "|" + ServerSession.brokerDomain, TfaCommonUtils.getPref(context, "userID"));
						if (inputText.equals(msk)) {
							verifyTotp(msk);
						} else {
							TfaCommonUtils.showAlertDialog(
									context,
									context.getString(R.string.tfa_auth_external_loginfailed_title),
									context.getString(R.string.tfa_auth_external_loginfailed_content),
									null);
							// The wrong PIN is cleared so the user can retype it.
							pinEditText.setText(null);
						}
					} catch (Exception e) {
						e.printStackTrace();
						TfaCommonUtils.showAlertDialog(
								context,
								context.getString(R.string.tfa_auth_external_loginfailed_title),
								context.getString(R.string.tfa_auth_external_loginfailed_content),
								null);
						pinEditText.setText(null);
					}
					return true;
				}
				return false;
			}
		});

		// Resetting here means the next show() starts on the confirm buttons with an empty PIN
		// field, whatever state the popup was closed in.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				resetPinInput();
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
				}
			}
		});

		authButton.setOnClickListener(this);
		rejectButton.setOnClickListener(this);
		forgetPinButton.setOnClickListener(this);
	}

	/**
	 * Initializes the popup window view references and color settings.
	 */
	private void initViews() {
		// Views are inflated only once per context. refreshContext clears rootView and popupWindow
		// to force a rebuild.
		if (rootView == null) {
			rootView = LayoutInflater.from(context).inflate(R.layout.tfa_authorize_view, null);
			rootLayout = rootView.findViewById(R.id.tfa_authorize_root);

			LinearLayout internalRootLayout = rootView.findViewById(R.id.tfa_auth_internal_root);
			TfaCommonUtils.setDrawableColor(context, internalRootLayout.getBackground(), R.color.white);

			confirmGroup = rootView.findViewById(R.id.tfa_auth_external_confirmGroup);
			pinCodeGroup = rootView.findViewById(R.id.tfa_auth_external_pinCodeGroup);
			TfaCommonUtils.setDrawableColor(context, pinCodeGroup.getBackground(), R.color.white);

			authButton = rootView.findViewById(R.id.tfa_auth_external_auth_button);
			TfaCommonUtils.setDrawableColor(context, authButton.getBackground(), R.color.tfa_positive_button_color);

			rejectButton = rootView.findViewById(R.id.tfa_auth_external_reject_button);
			TfaCommonUtils.setDrawableColor(context, rejectButton.getBackground(), R.color.tfa_negative_button_color);

			loadingProgress = rootView.findViewById(R.id.tfa_authorize_loading);
			userAgentLayout = rootView.findViewById(R.id.tfa_authorize_userAgent);
			userAgentIcon = rootView.findViewById(R.id.tfa_authorize_userAgent_icon);
			osText = rootView.findViewById(R.id.tfa_authorize_userAgent_os);
			deviceText = rootView.findViewById(R.id.tfa_authorize_userAgent_device);
			locationText = rootView.findViewById(R.id.tfa_authorize_locationInfo);

			pinEditText = rootView.findViewById(R.id.tfa_auth_external_edit);
			TfaCommonUtils.setDrawableColor(context, pinEditText.getBackground(), R.color.tfa_auth_text_color);
			forgetPinButton = rootView.findViewById(R.id.tfa_auth_external_forget_msk_button);
			// Kept disabled until message 70 supplies the hotline for the call dialog.
			forgetPinButton.setEnabled(false);
		}

		if (popupWindow == null) {
			// The focusable window lets pinEditText receive keyboard input. Not touchable outside,
			// it can't be closed by tapping beyond it.
			popupWindow = new PopupWindow(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(false);
			popupWindow.setAnimationStyle(R.style.AnimationPopupWindow);
		}

		rootView.setFocusable(true);
		rootView.setFocusableInTouchMode(true);
	}

	private void resetPinInput() {
		confirmGroup.setVisibility(View.VISIBLE);
		pinCodeGroup.setVisibility(View.GONE);
		pinEditText.setText(null);
	}

	/**
	 * The msk argument is replaced by a fresh decryption, so the empty string from the approve
	 * button acts the same as a verified PIN. The decrypted key feeds buildSecurityPayload, which
	 * decrypts the stored mobile security key, and the TOTP is generated from that. On
	 * GeneralSecurityException, totp and deviceToken stay empty and the request is still sent. The
	 * handler passed to TfaApi receives the result.
	 */
	private void verifyTotp(String msk) {
		String totp = "";
		String selectedDeviceId = "";
		String randomAuthKeyValue = randomAuthKey;

		try {
			msk = AesCipher.decrypt(ServerSession.userId + "|" + ServerSession.brokerDomain, TfaCommonUtils.getPref(context, "userID"));
			String encryptMobileSecurityKey = TfaCommonUtils.buildSecurityPayload(context, msk);
			String deSecurityKey = AesCipher.decrypt(encryptMobileSecurityKey, TfaCommonUtils.getPref(context, "AfterEncryptMobileSecurityKey"));
			totp = TotpGenerator.generateTotp(deSecurityKey);
			selectedDeviceId = TfaCommonUtils.getDeviceId();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}

		String serverUrl = AUTHORIZE_URL;
		// Values are joined into the body as they are, with no encoding added here.
		String postData = "totp=" + totp +
				"&deviceId=" + TfaCommonUtils.hashToUrlSafe(ServerSession.userId) +
				"&deviceToken=" + selectedDeviceId +
				"&randomAuthKey=" + randomAuthKeyValue;

		TfaApi.sendTotpAuth(serverUrl, postData, handler);
	}

	public void setAnchorView(View anchorView) {
		this.anchorView = anchorView;
	}

	/**
	 * initViews must run before setupListeners, because the listeners attach to the views it
	 * creates. The payload is posted rather than applied directly, so the device details fill in
	 * on a later pass of the handler's looper. Without stored credentials the popup is not shown,
	 * although the message is still posted. The timer starts only when this call actually opens
	 * the window. Its length comes from TfaApi.loginStatusTime and the remaining seconds.
	 */
	public void show(String messagePayload) {
		initViews();
		setupListeners();
		sendHandlerMessage(messagePayload);

		if (TfaCommonUtils.hasStoredCredentials(context)) {
			if (popupWindow != null && !popupWindow.isShowing()) {
				popupWindow.showAsDropDown(anchorView, 0, 0);

				String remainingTime = calculateRemainingTime(messagePayload);
				long timeoutMs = TfaCommonUtils.timeDifference(TfaApi.loginStatusTime, remainingTime);
				startTimeoutTimer(timeoutMs);
			}
		}
	}

	/**
	 * Only below Android N (API 24) does this drop the views and window and adopt the new context,
	 * so the next show() inflates again. On newer versions the original context is kept.
	 */
	public void refreshContext(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			rootView = null;
			popupWindow = null;
			this.context = context;
		}
	}

	public void sendHandlerMessage(String messagePayload) {
		Message msg = new Message();
		// authorization request details
		msg.what = 71;
		msg.obj = messagePayload;
		handler.sendMessage(msg);
	}

	/**
	 * Handles action buttons in the TFA popup.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The button is disabled until a result message (65) re-enables it, so a double tap
			// can't send two requests.
			case R.id.tfa_auth_external_auth_button: {
				authButton.setEnabled(false);
				String msk = "";
				verifyTotp(msk);
				break;
			}
			case R.id.tfa_auth_external_reject_button: {
				dismiss();
				break;
			}
			case R.id.tfa_auth_external_forget_msk_button:
				showCallCsDialog(context);
				break;
		}
	}

	public void dismiss() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public boolean isShowing() {
		return popupWindow != null && popupWindow.isShowing();
	}

	/**
	 * Every message's obj is parsed as JSON before the switch. Malformed text is logged and the
	 * message is ignored.
	 */
	private static class AuthHandler extends Handler {
		private final WeakReference<TfaAuthPopupWindow> popupRef;

		private AuthHandler(TfaAuthPopupWindow popup) {
			popupRef = new WeakReference<>(popup);
		}

		@Override
		public void handleMessage(Message msg) {
			TfaAuthPopupWindow popup = popupRef.get();
			if (popup == null) {
				return;
			}
			String responseMessage = (String) msg.obj;
			try {
				JsonResponse messageObject = new JsonResponse(responseMessage);
				switch (msg.what) {
					// authorization request details
					case 71:
						// The spinner is swapped for the device panel whether or not the request
						// succeeded.
						popup.loadingProgress.setVisibility(View.GONE);
						popup.userAgentLayout.setVisibility(View.VISIBLE);
						String statusCode = messageObject.getValue("returnCode");

						if (statusCode != null && statusCode.equals("0")) {
							if (TfaCommonUtils.pendingFlag) {
								String location = "";
								String latitude = "";
								String longitude = "";
								if (messageObject.hasKey("locationInfo")) {
									location = messageObject.getValue("locationInfo");
								}
								if (messageObject.hasKey("latitude")) {
									latitude = messageObject.getValue("latitude");
								}
								if (messageObject.hasKey("longitude")) {
									longitude = messageObject.getValue("longitude");
								}
								// When no locationInfo text is given, the location is
								// reverse-geocoded from the latitude and longitude. These stay
								// empty if their keys are missing.
								if (location.equals("")) {
									location = MyGeoLocation.reverseCoordinate(popup.context, latitude, longitude);
								}
								popup.locationText.setText(location);
							}

							popup.osText.setText(messageObject.getValue("os"));
							popup.deviceText.setText(messageObject.getValue("browser"));
							popup.randomAuthKey = messageObject.getValue("randomAuthKey");

							// An empty or "Unknown" OS shows the Android icon and "Unknown" text,
							// then returns early, skipping the icon choice below.
							if (messageObject.getValue("os").trim().equals("")
									|| messageObject.getValue("os").equals("Unknown")) {
								popup.userAgentIcon.setBackgroundResource(R.drawable.tfa_auth_android);
								popup.osText.setText("Unknown");
								popup.deviceText.setText("Unknown");
								if (TfaCommonUtils.pendingFlag) {
									popup.locationText.setText("Unknown");
								}
								return;
							}

							// The first match wins. An OS containing "Android" takes precedence
							// over the iPhone or iPad browser checks, and anything else shows the
							// computer icon.
							if (messageObject.getValue("os").contains("Android")) {
								popup.userAgentIcon.setBackgroundResource(R.drawable.tfa_auth_android);
							} else if (messageObject.getValue("os").contains("IOS")
									|| messageObject.getValue("browser").contains("iPhone")
									|| messageObject.getValue("browser").contains("iPad")) {
								popup.userAgentIcon.setBackgroundResource(R.drawable.tfa_auth_iphone);
							} else {
								popup.userAgentIcon.setBackgroundResource(R.drawable.tfa_auth_computer);
							}
						} else {
							popup.userAgentIcon.setBackgroundResource(R.drawable.tfa_auth_android);
							popup.osText.setText("Unknown");
							popup.deviceText.setText("Unknown");
							if (TfaCommonUtils.pendingFlag) {
								popup.locationText.setText("Unknown");
							}
						}
						break;
					// TOTP authorization result
					case 65:
						popup.authButton.setEnabled(true);
						String authenReturnCode = messageObject.getValue("returnCode");
						// Only "0" and "-7" close the popup, once the user acknowledges the
						// dialog. Other codes show a resolved message, clear the PIN and leave the
						// popup open for another try.
						if (authenReturnCode.equals("0")) {
							// Cancelled here so the timeout alert can't appear on top of the
							// success dialog.
							popup.timeoutTimer.cancel();
							TfaCommonUtils.showAlertDialog(popup.context,
									popup.context.getString(R.string.tfa_auth_external_loginsuccess_title),
									popup.context.getString(R.string.tfa_auth_external_loginsuccess_content),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											popup.dismiss();
										}
									}
							);
						} else if (authenReturnCode.equals("-7")) {
							TfaCommonUtils.showAlertDialog(popup.context,
									popup.context.getString(R.string.tfa_common_error_title),
									popup.context.getString(R.string.returncode_n7),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											popup.dismiss();
										}
									}
							);
						} else {
							String msgType = messageObject.getValue("msgType");
							String returnMsg = messageObject.getValue("returnMsg");
							// Picks a localized message for this msgType and code, with the
							// server's returnMsg passed in as well.
							returnMsg = ReturnCodeMessages.resolveMessage(msgType, authenReturnCode, popup.context.getResources(), returnMsg);
							TfaCommonUtils.showAlertDialog(popup.context,
									popup.context.getString(R.string.tfa_common_error_title),
									returnMsg,
									null
							);
							popup.pinEditText.setText(null);
						}
						break;

					// customer service hotline
					case 70:
						popup.csHotline = messageObject.getValue("cs_hotline");
						popup.forgetPinButton.setEnabled(true);
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
