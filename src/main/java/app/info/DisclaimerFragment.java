/*
 * Shows a broker disclaimer in the current language and blocks the menu until the user confirms.
 * onCreateView reads the version of the disclaimer last stored for this broker and language, then
 * checkVersion compares it with the static latestVersion. The result is to read the cached file,
 * show the built-in trade notice, or download a new copy on a worker thread. The thread reports a
 * status token through messageHandler, and showResult turns each token into UI state. The confirm
 * button stays disabled until one of these paths finishes, and it then opens nextFragment or
 * switches the menu.
 */
package app.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.server.ServerSession;
import com.talrotia.android.MainActivity;
import com.talrotia.android.MenuFragment;
import com.talrotia.global.MQS;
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

import app.quote4.AppLogger;

public class DisclaimerFragment extends androidx.fragment.app.Fragment {
	/**
	 * Set to ServerSession.brokerDomain in onCreateView; it prefixes the preference keys and the
	 * cached file names, so each broker keeps its own disclaimer and version.
	 */
	public String keyPrefix;
		/**
		 * Shared by all instances; -1 makes checkVersion skip both cache and download and show the
		 * trade notice.
		 */
		public static int latestVersion = -1;
	private SharedPreferences prefs;
	private String disclaimerFileName;
	private int oldVersion;
	private Button confirmButton;
	private CheckBox isShowCheckBox;
	private LinearLayout isShowBox;
	private TextView downloadStatus;
	private ProgressBar loadingBar;
	private TextView tradeNotice;
	private TextView tradeNoticeExtra;
	private View rootView;
	private LoginFragment nextFragment = null;
	/**
	 * Set through newInstance before the view exists; onCreateView uses it to show or hide the
	 * "don't show again" box.
	 */
	boolean showIsShowBox = true;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.disclaimer1, null);
		downloadStatus = rootView.findViewById(R.id.disclaimer_download);
		tradeNotice = rootView.findViewById(R.id.disclaimer_trade);
		tradeNoticeExtra = rootView.findViewById(R.id.disclaimer_trade1);
		isShowCheckBox = (CheckBox) rootView.findViewById(R.id.is_show);
		isShowBox = (LinearLayout)rootView.findViewById(R.id.isShow_box);
		isShowBox.setVisibility(showIsShowBox ? View.VISIBLE:View.GONE);
		confirmButton = (Button) rootView.findViewById(R.id.disclaimer1_confirm);
		// Enabled again only by showResult or showNoticeState, so the user cannot leave before
		// something is shown.
		confirmButton.setEnabled(false);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);
		prefs = getActivity().getSharedPreferences("PrefsETradeEp", Context.MODE_PRIVATE);

		disclaimerFileName = getDisclaimerFileName();
		keyPrefix = ServerSession.brokerDomain;
		// Version of the disclaimer stored last time for this language
		if (disclaimerFileName.contains("TC")) {
			oldVersion = prefs.getInt(keyPrefix + "_" + ServerSession.langTc, -1);
		} else if (disclaimerFileName.contains("SC")) {
			oldVersion = prefs.getInt(keyPrefix + "_" + ServerSession.langSc, -1);
		} else {
			oldVersion = prefs.getInt(keyPrefix + "_" + ServerSession.langEn, -1);
		}
		// Runs before the trade-notice check below, so a notice state set synchronously here is
		// still hidden when hideTradeNotice is true.
		checkVersion(disclaimerFileName);
		((MainActivity)getActivity()).setMenuVisible(false);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is saved only when the box is shown and ticked; its key joins the
				// broker prefix, "isShowDisclaimer" and the login id from the session.
				if(isShowBox.getVisibility() == View.VISIBLE  && isShowCheckBox.isChecked()) {
					String loginId = ServerSession.sessionParams.get("loginId");
					prefs.edit().putInt(keyPrefix + "isShowDisclaimer" + loginId, 1).apply();
				}
				FragmentTransaction transaction = MQS.mainActivity.getSupportFragmentManager().beginTransaction();
				transaction.remove(DisclaimerFragment.this);
				// With no next fragment, the menu switch replaces navigation; otherwise the login
				// fragment takes over main_content in the same transaction that removes this one.
				if(nextFragment == null){
					MenuFragment.switchMenu(12);
				}
				else
					transaction.replace(R.id.main_content, nextFragment);
				((MainActivity)getActivity()).setMenuVisible(true);
				confirmButton.setVisibility(View.GONE);
				transaction.commit();
			}
		});
		if (LoginFragment.hideTradeNotice){
			AppLogger.debug("Quinn","hide trade msg");
			tradeNotice.setVisibility(View.INVISIBLE);
		}
		return rootView;
	}

	/**
	 * Factory that sets both fields before the fragment is attached, so onCreateView already sees
	 * them.
	 */
	public static DisclaimerFragment newInstance(LoginFragment nextFragment,boolean showIsShowBox) {
		DisclaimerFragment fragment = new DisclaimerFragment();
		fragment.showIsShowBox = showIsShowBox;
		fragment.nextFragment = nextFragment;
		return fragment;
	}
	/**
	 * Three outcomes: a known version equal to the stored one reads the cached file, falling back
	 * to the notice when the file is missing; -1 shows the notice; any other known version
	 * downloads again.
	 */
	private void checkVersion(String disclaimerFileName) {
		AppLogger.error("DisclaimerDialog",
				"newVersion:" + latestVersion + ",oldVersion:" + oldVersion);

		if (getActivity() == null) {
			return;
		}

		if (latestVersion != -1 && latestVersion == oldVersion) {
			try {
				readLocalDisclaimer(disclaimerFileName);
			} catch (FileNotFoundException e) {
				showNoticeState();
				e.printStackTrace();
			}
			return;
		} else if (latestVersion == -1) {
			showNoticeState();
			return;
		}

		downloadDisclaimer(disclaimerFileName);
	}
	
	/**
	 * Receives the status token posted by the download thread; the getActivity check drops results
	 * that arrive after the fragment has been detached.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return;
			}
			String resultString = (String) msg.obj;
			showResult(resultString);
		}
	};

	/**
	 * Tokens "loadDisclaimerFail" and "readDisclaimerFileFailed" show the notice;
	 * "readDisclaimerLocal" and "loadOk" reread the cached file, which calls back here with its
	 * contents. Any other string is treated as disclaimer text, hides both notices and the
	 * spinner, and enables confirm, so an empty string yields a blank status with confirm enabled.
	 */
	private void showResult(String resultString) {
		if (resultString.equals("loadDisclaimerFail")
				|| resultString.equals("readDisclaimerFileFailed")) {
			showNoticeState();
		} else if (resultString.equals("readDisclaimerLocal")
				|| resultString.equals("loadOk")) {
			try {
				readLocalDisclaimer(disclaimerFileName);
			} catch (FileNotFoundException e) {
				showNoticeState();
			}
		} else {
			tradeNoticeExtra.setVisibility(View.GONE);
			tradeNotice.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
			downloadStatus.setText(resultString);
			confirmButton.setEnabled(true);
		}
	}

	private void showNoticeState() {
		tradeNoticeExtra.setVisibility(View.VISIBLE);
		tradeNotice.setVisibility(View.VISIBLE);
		downloadStatus.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		confirmButton.setEnabled(true);
	}

	/**
	 * Reads the cached file line by line and passes the text to showResult. A missing file is
	 * rethrown so callers can fall back to the notice. Other read errors append
	 * "readDisclaimerFileFailed", which equals that token only when nothing was read yet.
	 */
	private void readLocalDisclaimer(String fileName)
			throws FileNotFoundException {
		StringBuffer sb = new StringBuffer();
		FileInputStream inputStream = null;
		BufferedReader bufferedReader = null;
		try {
			// The cache name is the broker prefix, "_" and the file name, the same name
			// downloadDisclaimer renames its temporary file to.
			inputStream = getActivity().openFileInput(keyPrefix + "_" + fileName);
			bufferedReader = new BufferedReader(new InputStreamReader(
					inputStream));
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			sb.append("readDisclaimerFileFailed");
			AppLogger.error("DisclaimerDialog", "read File Exception!");
			e.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		showResult(sb.toString());
	}

	/**
	 * Runs the network work on a plain thread and always ends by posting one token to
	 * messageHandler, which performs the UI update.
	 */
	private void downloadDisclaimer(final String disclaimerFile) {
		final String disclaimerUrl = (ServerSession.disclaimerBaseUrl + disclaimerFile);
		AppLogger.debug("DisclaimerDialog", "download disclaimer file:" + disclaimerUrl);
		final Context appContext = getActivity().getApplicationContext();

		new Thread() {
			@Override
			public void run() {
				// Starts as the failure token, so running out of retries without a break leaves it
				// in place.
				StringBuffer msgBuffer = new StringBuffer("loadDisclaimerFail");
				int retryCount = 0;
				// Try the download up to three times
				while (retryCount < 3) {
					HttpURLConnection conn = null;
					BufferedWriter bw = null;
					retryCount++;

					try {
						conn = (HttpURLConnection) new URL(disclaimerUrl).openConnection();

						conn.setConnectTimeout(30000);
						conn.setReadTimeout(60000);

						int retCode = conn.getResponseCode();
						// A non-OK code moves to the next attempt; the finally block still
						// disconnects, and the attempt counts toward the three.
						if (retCode != HttpURLConnection.HTTP_OK) {
                            AppLogger.debug("DisclaimerDialog",
									"download disclaimer file fail for retCode:" + retCode);
							continue;
						}

						final String cacheName = keyPrefix + "_" + disclaimerFile;
						FileOutputStream os = appContext.openFileOutput(
								cacheName + ".tmp", 0);
						bw = new BufferedWriter(new OutputStreamWriter(os));

						String line = "";
						InputStream is = conn.getInputStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(is));
						while ((line = br.readLine()) != null) {
							bw.write(line, 0, line.length());
							bw.write("\n");
						}

						bw.flush();
						bw.close();
						File tmpFile = appContext.getFileStreamPath(cacheName + ".tmp");
						if (!tmpFile.renameTo(appContext.getFileStreamPath(cacheName))) {
							throw new IOException("rename failed");
						}

						// Stored only after the rename succeeds, so the saved version always
						// matches a file on disk; commit writes synchronously, which is acceptable
						// here on the worker thread.
						if (disclaimerFile.contains("TC")) {
							prefs.edit()
									.putInt(keyPrefix + "_" + ServerSession.langTc,
											latestVersion == -1 ? 0 : latestVersion)
									.commit();
						}
						else if (disclaimerFile.contains("SC")) {
							prefs.edit()
									.putInt(keyPrefix + "_" + ServerSession.langSc,
											latestVersion == -1 ? 0 : latestVersion)
									.commit();
						} else {
							prefs.edit()
									.putInt(keyPrefix + "_" + ServerSession.langEn,
											latestVersion == -1 ? 0 : latestVersion)
									.commit();
						}
						msgBuffer.setLength(0);
						msgBuffer.append("loadOk");
						break;
					} catch (Exception e) {
						AppLogger.error("DisclaimerDialog", "downLoad Exception!");
						e.printStackTrace();
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
						if (bw != null) {
							try {
								bw.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				// After all attempts fail, an existing non-empty cache gives
				// "readDisclaimerLocal"; an empty or missing cache gives
				// "readDisclaimerFileFailed". Another IOException leaves the buffer empty, which
				// showResult shows as blank text.
				if (!msgBuffer.toString().equals("loadOk")) {
					msgBuffer.setLength(0);
					try {
						FileInputStream cached = appContext.openFileInput(keyPrefix + "_" + disclaimerFile);
						try {
							if (cached.available() != 0) {
								msgBuffer.append("readDisclaimerLocal");
							} else {
								msgBuffer.append("readDisclaimerFileFailed");
							}
						} finally {
							cached.close();
						}
					} catch (FileNotFoundException e) {
						msgBuffer.append("readDisclaimerFileFailed");
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Message message = Message.obtain();
				message.obj = msgBuffer.toString();
				messageHandler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Simplified Chinese is checked first, then Traditional; every other language gets the English
	 * file.
	 */
	private String getDisclaimerFileName() {
		if (MQS.isLanguage("sc")) {
			return "disclaimer_SC.txt";
		} else if (MQS.isLanguage("tc")) {
			return "disclaimer_TC.txt";
		}
		return "disclaimer_EN.txt";
	}
}
