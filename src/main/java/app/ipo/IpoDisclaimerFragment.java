/*
 * Shows the IPO disclaimer page and loads its text for the current language from app-private
 * storage, first downloading a fresh copy when the server version in latestVersion differs from
 * the version stored for this login. initViews reads the arguments and preferences, links the
 * agreement checkbox to the confirm button, and calls loadDisclaimerText. A download runs on a
 * worker thread and posts a status string to statusHandler, whose showStatus either reads the
 * local file or falls back to the layout's content view. Confirming sends an IPODisclaimerRequest
 * through TradeConnection, and the "ipoDisclaimer" reply arriving in processMessage either swaps
 * in the subscription page or shows an error dialog.
 */
package app.ipo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talrotia.android.ipo.IPOMainFM;
import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.IPODisclaimerRequest;
import com.telvezo.nstd.msg.IPODisclaimerResponse;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.ssplus.android.huajin.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import app.fragment.BaseFragment;
import quote.QuoteItem;
import app.server.ServerSession;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import app.quote4.AppLogger;

public class IpoDisclaimerFragment extends BaseFragment {
	/**
	 * A value of -1 means no server version is known, and loadDisclaimerText then shows the
	 * content view without reading or downloading anything.
	 */
	public static int latestVersion = -1;

	private final String tag = "EIPODisclaimerDialog";

	Bundle args;

	IPOMainFM mainFragment;
	IpoSubscriptionFragment applyFragment;
	private ViewFlipper flipper;
	View rootView;
	Button confirmButton;
	CheckBox agreeAllCheckBox;

	TextView contentView;
	ProgressBar loadingBar;

	String ipoId = "";
	String accountId = "";
	String sessionId = null;

	private String fileName;
	/**
	 * Version last saved for this login and language, or -1 when none is stored.
	 */
	private int oldVersion;

	private SharedPreferences prefs;
	public String loginId;

	private TextView downloadView;

	/**
	 * Status strings from the download thread arrive here, and handling stops if the fragment is
	 * no longer attached, because showStatus touches views.
	 */
	public Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) return;
			String result = (String) msg.obj;
			showStatus(result);
		}
	};

	/**
	 * mainFragment is set directly rather than through the arguments, so a page the system
	 * recreates lacks it until onCreateView restores it.
	 */
	public static IpoDisclaimerFragment newInstance(Bundle args, IPOMainFM mainFrag) {
		IpoDisclaimerFragment fragment = new IpoDisclaimerFragment();
		fragment.mainFragment = mainFrag;
		fragment.setArguments(args);
		return fragment;
	}

	public IpoDisclaimerFragment() {
	}

	/**
	 * Reads loginId + "_" + fileName, joins the lines with CRLF and hands the text to showStatus.
	 * A missing file is rethrown so callers can fall back to the content view, while other read
	 * errors append a failure marker instead.
	 */
	private void readDisclaimerFile(String fileName) throws FileNotFoundException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			FileInputStream input = getActivity().openFileInput(loginId + "_" + fileName);
			reader = new BufferedReader(new InputStreamReader(input));
			String temp = null;
			while ((temp = reader.readLine()) != null) {
				sb.append(temp);
				sb.append("\r\n");
			}
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
			throw fe;
		} catch (Exception e) {
			sb.append("readDisclaimerFileFailed");
			AppLogger.debug(tag, "read File Exception!");
			e.printStackTrace();
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		showStatus(sb.toString());
	}

	/**
	 * For example, language "sc" gives "ipo_disclaimer_SC.txt". The "TC" and "SC" substrings are
	 * later used to choose the preference key for the version.
	 */
	private String disclaimerFileName() {
		if (MQS.isLanguage("sc"))
			return "ipo_disclaimer_" + "SC.txt";
		else if (MQS.isLanguage("tc"))
			return "ipo_disclaimer_" + "TC.txt";
		else
			return "ipo_disclaimer_" + "EN.txt";
	}

	/**
	 * Shows the disclaimer text, or the fallback content when loading failed.
	 */
	private void showStatus(String result) {
		if (result.equals("loadDisclaimerFail") || result.equals("readDisclaimerFileFailed")) {
			showContentView();
			return;
		} else if ((result.equals("readDisclaimerLocal") || result.equals("loadOk"))) {
			try {
				readDisclaimerFile(fileName);
			} catch (FileNotFoundException fe) {
				//readfile fail
				showContentView();
			}
			return;//read disclaimer
		}

		// Any other string is the disclaimer text itself, which is shown in downloadView.
		contentView.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		downloadView.setText(result);
	}

	private void showContentView() {
		contentView.setVisibility(View.VISIBLE);
		downloadView.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
	}

	private void loadDisclaimerText(String fileName) {
		AppLogger.debug(tag, "newVersion:" + latestVersion + ",oldVersion:" + oldVersion);

		if (getActivity() == null) return;
		// With latestVersion 5 and oldVersion 3 the file is downloaded. With 5 and 5 the local
		// copy is read, and with -1 the content view is shown.
		if (latestVersion != -1 && latestVersion != oldVersion) {
			downloadDisclaimer(fileName);
		} else if (latestVersion == -1) {
			showContentView();
		} else {
			try {
				readDisclaimerFile(fileName);
			} catch (FileNotFoundException fe) {
				//readfile fail
				showContentView();
				fe.printStackTrace();
			}
		}
	}

	private void onDisclaimerResponse(IPODisclaimerResponse msg) {
		// Return code "0" means the server accepted the agreement.
		if (msg.getReturnCode().equals("0")) {
			Animation leftInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in);
			flipper.setInAnimation(leftInAnim);
			Animation rightOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out);
			flipper.setOutAnimation(rightOutAnim);


			applyFragment = IpoSubscriptionFragment.newInstance(args, mainFragment);
			flipper.showPrevious();

			// The subscription page replaces this one, built from the same arguments.
			mainFragment.replaceFragment(this, applyFragment);
		} else {
			showErrorDialog(ReturnCodeMessages.getNoTradeMessage(msg.getReturnCode(),
					MQS.appResources, msg.getReturnMsg()));
		}
	}

	private void initViews() {
		// find views
		flipper = (ViewFlipper) rootView.findViewById(R.id.eipo_sub_viewFlipper);
		agreeAllCheckBox = (CheckBox) rootView.findViewById(R.id.eipodisclaimer_agreement_checkBox_all);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);
		contentView = (TextView) rootView.findViewById(R.id.eipodisclaimer_textview_content);
		downloadView = (TextView) rootView.findViewById(R.id.disclaimer_download);

		// arguments passed in
		args = getArguments();
		// Arguments must be present with these keys, so the fragment has to be created through
		// newInstance or recreated with them.
		ipoId = args.getString("ipoId");
		accountId = args.getString("accountId");

		prefs = getActivity().getSharedPreferences("PrefsETradeEp", Context.MODE_PRIVATE);
		fileName = disclaimerFileName();
		// With no stored login the prefix becomes "error", and both the file and the version key
		// are named with it.
		loginId = prefs.getString("LoginEp", "error");

		// The version key follows the file's language, which is why the file names must keep their
		// "TC" and "SC" parts.
		if (fileName.contains("TC"))
			oldVersion = prefs.getInt(loginId + "_" + ServerSession.ipoTcKey, -1);
		else if (fileName.contains("SC"))
			oldVersion = prefs.getInt(loginId + "_" + ServerSession.ipoScKey, -1);
		else
			oldVersion = prefs.getInt(loginId + "_" + ServerSession.ipoEnKey, -1);

		// set title
		mainFragment.setTitle(R.string.eipodisclaimer_title);
		confirmButton = (Button) rootView.findViewById(R.id.eipodisclaimer_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// submit agreement / data
				if (agreeAllCheckBox.isChecked()) {
					submitAgreement();
				}

			}
		});

		// Confirm stays disabled and grey until the checkbox is ticked, and the click handler
		// checks the box again before sending.
		confirmButton.setEnabled(false);
		CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//set confirm button grey if isChecked == false
				if (isChecked) {
					confirmButton.setEnabled(true);
					confirmButton.setTextColor(getResources().getColor(R.color.black));
				} else {
					confirmButton.setEnabled(false);
					confirmButton.setTextColor(getResources().getColor(R.color.gray));
				}
			}
		};
		agreeAllCheckBox.setOnCheckedChangeListener(checkedListener);

		loadDisclaimerText(fileName);
	}

	private void downloadDisclaimer(final String fileName) {
		String downloadUrl = ServerSession.disclaimerBaseUrl + fileName;
		AppLogger.info(tag, "download disclaimer file:" + downloadUrl);
		// The application context is captured so the worker thread does not hold on to the
		// activity.
		final Context appContext = getActivity().getApplicationContext();
		// Network and file I/O run off the UI thread. The outcome is posted as a status string to
		// statusHandler, whose handleMessage expects msg.obj to be a String.
		Thread t = new Thread() {
			@Override
			public void run() {
				// Starts as the failure marker and is replaced only after a file has been saved
				// and renamed.
				StringBuffer result = new StringBuffer("loadDisclaimerFail");
				final String urlString = downloadUrl;

				URL url = null;
				InputStream input = null;
				BufferedReader reader = null;
				BufferedWriter writer = null;
				HttpURLConnection conn = null;

				// up to three attempts
				int attempt = 0;
				while (attempt < 3) {
					attempt++;
					try {
						url = new URL(urlString);
						conn = (HttpURLConnection) url.openConnection();
						// Each attempt waits up to 30 s to connect and 60 s for reads.
						conn.setConnectTimeout(30000);
						conn.setReadTimeout(60000);
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							// Data is written to a ".tmp" file and renamed afterwards, so a
							// partial download never replaces the file that readDisclaimerFile
							// opens.
							FileOutputStream output = appContext.openFileOutput(loginId + "_" + fileName + ".tmp", Context.MODE_PRIVATE);
							writer = new BufferedWriter(new OutputStreamWriter(output));
							input = conn.getInputStream();
							reader = new BufferedReader(new InputStreamReader(input));
							String temp = null;
							while ((temp = reader.readLine()) != null) {
								writer.write(temp, 0, temp.length());
								writer.write("\r\n");
							}
							writer.flush();
							writer.close();
							File target = appContext.getFileStreamPath(loginId + "_" + fileName);
							if (!appContext.getFileStreamPath(loginId + "_" + fileName + ".tmp").renameTo(target)) {
								throw new IOException("rename disclaimer file failed");
							}
							// Saves latestVersion, or 0 when it is -1, as the local version, so a
							// later visit with the same server version reads the cached copy.
							if (fileName.contains("TC"))
								prefs.edit().putInt(loginId + "_" + ServerSession.ipoTcKey, (latestVersion == -1) ? 0 : latestVersion).apply();
							else if (fileName.contains("SC"))
								prefs.edit().putInt(loginId + "_" + ServerSession.ipoScKey, (latestVersion == -1) ? 0 : latestVersion).apply();
							else
								prefs.edit().putInt(loginId + "_" + ServerSession.ipoEnKey, (latestVersion == -1) ? 0 : latestVersion).apply();

							result.setLength(0);
							result.append("loadOk");
							// A successful attempt stops the retries; a non-200 reply or an
							// exception moves on to the next of the three attempts.
							break;
						} else {
							AppLogger.info(tag, "download disclaimer file fail for retCode:" + conn.getResponseCode());
						}
					} catch (Exception e) {
						AppLogger.debug(tag, "downLoad Exception!");
						e.printStackTrace();
					} finally {
						// The connection and writer are released after every attempt, whether it
						// succeeded or not.
						if (conn != null) {
							conn.disconnect();
						}
						if (writer != null) {
							try {
								writer.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				// After all attempts fail, the cached file decides whether showStatus reads it or
				// falls back to the content view.
				if (result.toString().equals("loadOk")) {
					//success
				} else {
					result.setLength(0);
					try {
						FileInputStream cached = appContext.openFileInput(loginId + "_" + fileName);
						try {
							// available() is used here as a non-empty test for the cached file.
							if (cached.available() != 0) {
								result.append("readDisclaimerLocal");
							} else {
								result.append("readDisclaimerFileFailed");
							}
						} finally {
							cached.close();
						}
					} catch (FileNotFoundException e) {
						result.append("readDisclaimerFileFailed");
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The status string goes to statusHandler so that the view changes happen on the
				// handler's thread.
				Message msg = Message.obtain();
				msg.obj = result.toString();
				statusHandler.sendMessage(msg);
			}
		};
		t.start();
	}

	public void resetAgreement() {
		agreeAllCheckBox.setChecked(false);
	}

	/**
	 * sessionId is the value read in the latest onResume.
	 */
	void submitAgreement() {
		// submit agreement / data
		IPODisclaimerRequest request = new IPODisclaimerRequest();
		request.setSessionId(sessionId);
		request.setIpoId(ipoId);
		request.setClientId(accountId);
		TradeConnection.sendMessage(request);
		// Disabling confirm blocks repeat submissions, and only a new checkbox change enables it
		// again.
		confirmButton.setEnabled(false);
	}

	void showErrorDialog(String errorMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(MQS.appResources.getText(R.string.eipoalert_title_fail));
		builder.setMessage(errorMsg);
		// The dialog cannot be dismissed without its button, which resets the checkbox and closes
		// the page.
		builder.setCancelable(false);
		builder.setPositiveButton(MQS.appResources.getText(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resetAgreement();
				mainFragment.hideFragment();
			}
		});
		builder.create().show();
	}

	@Override
	public void onDataReceived(List<QuoteItem> list) {

	}

	@Override
	public void onMessage(Message msg) {

	}

	@Override
	protected void processMessage(MsgBase msg) {
		// Only replies of type "ipoDisclaimer" are handled, and these are cast to
		// IPODisclaimerResponse.
		if (msg.getMsgType().equals("ipoDisclaimer")) {
			onDisclaimerResponse((IPODisclaimerResponse) msg);
		}
	}

	@Override
	public boolean isBackHandled() {
		resetAgreement();
		mainFragment.hideFragment();
		// Returning true marks the back press as handled, after the agreement is cleared and the
		// page is hidden.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backHandler.setBackHandlerFragment(this);
		// Registration lasts until onDetach, which clears the back handler and unregisters this
		// page.
		TradeConnection.register2("ipoDisclaimer", this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.ipo_disclaimer, null);
		// A page the system recreates (after a rotation) has no mainFragment from newInstance.
		if (mainFragment == null) mainFragment = IPOMainFM.forRecreated(this);
		initViews();

		// returnButton is shared static state, and each new view of this page replaces its
		// listener with one that closes this page.
		IPOMainFM.returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetAgreement();
				mainFragment.hideFragment();
			}
		});

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		backHandler.setBackHandlerFragment(null);
		TradeConnection.unregister("ipoDisclaimer", this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The session is read again on every resume so that a request uses the current session.
		sessionId = ServerSession.sessionParams.get("sessionId");
	}
}
