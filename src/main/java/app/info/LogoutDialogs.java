/*
 * Drives logout and lost-connection prompts on the main screen. Each dialog button ends in
 * finishLogout, which either sends a LogoutRequest to the server or runs logoutSession to clear
 * local session state and restart MainActivity. Two static fields are shared by every method:
 * loadingDialog, the single progress dialog, and logoutConfirmed, which a dialog listener sets
 * before calling finishLogout. While ServerSession.tfaRegistrationOpen is true, dialogs are built
 * on MQS.mainFragmentManagerHolder instead of MQS.mainActivity, and some buttons also finish that
 * activity.
 */
package app.info;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.talrotia.android.MainActivity;
import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.LogoutRequest;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.OrderTypeStruct;
import com.telvezo.tfa.TfaCommonUtils;
import com.telvezo.ticket.BidAskTicketContainer;

import java.util.HashMap;

import message.AppLog;
import app.net.AlarmScheduler;
import app.net.PollingScheduler;
import app.server.ServerSession;
import app.server.StreamingManager;
import app.trade.TradeConnection;

public class LogoutDialogs
{
	/**
	 * One progress dialog shared by showLoading and dismissLoading; it is created lazily on
	 * MQS.mainActivity and set back to null after a dismiss, so the next showLoading builds a
	 * fresh one.
	 */
	static ProgressDialog loadingDialog = null;
	/**
	 * Read by finishLogout to choose between a server logout and a local one; only the confirm
	 * button of showLogoutConfirm sets it to true, while logoutSession and the error dialog set it
	 * to false.
	 */
	public static boolean logoutConfirmed = false;

	public static void logout()
	{
		// Same as logoutSession(true), so the activity is restarted.
		logoutSession(true);
	}

	/**
	 * restart activity param : true - restart
	 */
	public static void logoutSession(boolean restartActivity)
	{
		// Clearing the flag first keeps a later finishLogout from sending another server logout
		// without a new confirmation.
		logoutConfirmed = false;
		ServerSession.cancelTimer();

		Runnable companyInfoRefresh = new Runnable()
		{
			@Override
			public void run()
			{
				ServerSession.refreshCompanyInfo(MQS.appContext);
			}
		};
		// The company-info refresh runs on the thread pool, so this method does not wait for it.
		MQS.threadPool20.submit(companyInfoRefresh);
		dismissLoading();
		AppLog.logWriter = null;
		StreamingManager.release(); // the next login's startClient builds a new client and session
		// Only the mechanism matching the running SDK is cancelled: the polling scheduler on
		// Android O and later, the alarm on older versions.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
			PollingScheduler.cancelPolling(MQS.appContext);
		else
			AlarmScheduler.cancelAlarm(MQS.appContext);
		// restart the activity
		if (restartActivity)
		{
			Intent i = new Intent();
			i.putExtra("loginState", false);
			i.putExtra("userType", 0);
			// The intent targets MainActivity with loginState false and userType 0; the old
			// activity is finished and the new one is started from that same instance.
			i.setClass(MQS.mainActivity, MainActivity.class);
			MQS.mainActivity.finish();
			MQS.mainActivity.startActivity(i);
		}

		//clean common data
		BidAskTicketContainer.currentMarket = 0;
		// The shared account fields are cleared after the restart request; the clear() calls
		// expect these collections to be non-null.
		ServerSession.selectedAccount = null;
		ServerSession.presetLoginName = null;
		ServerSession.clientCode = null;
		ServerSession.accountIds.clear();
		ServerSession.accountCurrencies.clear();
		ServerSession.accountSettleCurrencies.clear();

		TfaCommonUtils.appForeground = true;
		// Drops the stored "Set-Cookie" preference together with the other session values.
		TfaCommonUtils.removePref(MQS.appContext, "Set-Cookie");
		OrderTypeStruct.cleanOrderTypeData();
	}

	/**
	 * Shows a non-cancelable confirmation; confirm sets logoutConfirmed to true, so finishLogout
	 * sends a LogoutRequest when sessionParams exist, and cancel leaves all state as it is.
	 */
	public static void showLogoutConfirm()
	{
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				logoutConfirmed = true;
				finishLogout();
			}
		};

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				//do nothing
			}
		};

		(new AlertDialog.Builder(MQS.mainActivity)).setTitle(MQS.appResources.getString(R.string.message)).setMessage(MQS.appResources.getString(R.string.logout_logout_req))
				.setPositiveButton(MQS.appResources.getString(R.string.confirm), confirmListener)
				.setNegativeButton(MQS.appResources.getString(R.string.cancel), cancelListener).setCancelable(false).create().show();
	}

	public static void dismissLoading()
	{
		// The dialog is dismissed and dropped only when it is showing; one that exists but is
		// hidden stays and is reused by showLoading.
		if (loadingDialog != null && loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Either confirm button sets logoutConfirmed to false, so finishLogout takes the local
	 * logoutSession path and sends no LogoutRequest.
	 */
	public static void showErrorDialog(String message)
	{
		DialogInterface.OnClickListener errorListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				logoutConfirmed = false;
				finishLogout();
			}
		};
		// When tfaRegistrationOpen is set, the dialog belongs to mainFragmentManagerHolder, and that
		// activity is finished after logout.
		if (ServerSession.tfaRegistrationOpen)
		{
			(new AlertDialog.Builder(MQS.mainFragmentManagerHolder)).setTitle(MQS.appResources.getString(R.string.message)).setMessage(message)
					.setPositiveButton(MQS.appResources.getString(R.string.confirm), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							logoutConfirmed = false;
							finishLogout();
							// The holder activity is finished only after finishLogout has run.
							MQS.mainFragmentManagerHolder.finish();
						}
					}).setCancelable(false).create().show();
		}
		else
		{
			(new AlertDialog.Builder(MQS.mainActivity)).setTitle(MQS.appResources.getString(R.string.message)).setMessage(message)
					.setPositiveButton(MQS.appResources.getString(R.string.confirm), errorListener).setCancelable(false).create().show();
		}
	}

	/**
	 * With logoutConfirmed true and sessionParams set, only sendLogoutRequest runs, and this
	 * method does not call logoutSession; in every other case the local logout with an activity
	 * restart runs.
	 */
	public static void finishLogout()
	{
		// a confirmed logout with a live session tells the server first
		if (logoutConfirmed && ServerSession.sessionParams != null)
			sendLogoutRequest();
		else
			logout();
	}

	public static void showReconnectDialog(String message)
	{
		if (ServerSession.tfaRegistrationOpen)
		{

			DialogInterface.OnClickListener reconnListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Only the tfaRegistrationOpen branch sets initialResume before it reconnects.
					TradeConnection.initialResume.set(true);
					// initialResume is set before connect() so that the connection attempt sees
					// it.
					TradeConnection.connect();
					// Reuses the shared progress dialog, or creates it on MQS.mainActivity, with
					// the reconnecting text.
					showLoading(R.string.connection_reconnecting);
				}
			};

			DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Does not change logoutConfirmed, so the result depends on what the flag
					// holds when the button is pressed.
					finishLogout();
					MQS.mainFragmentManagerHolder.finish();
				}
			};

			(new AlertDialog.Builder(MQS.mainFragmentManagerHolder)).setTitle(MQS.appResources.getString(R.string.message)).setMessage(message)
					.setPositiveButton(MQS.appResources.getString(R.string.connection_recon), reconnListener)
					.setNegativeButton(MQS.appResources.getString(R.string.menu_logout), logoutListener).setCancelable(false).create().show();
		}
		else
		{
			DialogInterface.OnClickListener reconnListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					TradeConnection.connect();
					showLoading(R.string.connection_reconnecting);
				}
			};

			DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finishLogout();
				}
			};

			(new AlertDialog.Builder(MQS.mainActivity)).setTitle(MQS.appResources.getString(R.string.message)).setMessage(message)
					.setPositiveButton(MQS.appResources.getString(R.string.connection_recon), reconnListener)
					.setNegativeButton(MQS.appResources.getString(R.string.menu_logout), logoutListener).setCancelable(false).create().show();
		}
	}

	/**
	 * Sends a LogoutRequest carrying the "sessionId" entry of ServerSession.sessionParams; with no
	 * params it sends nothing, and a missing key is sent as null.
	 */
	public static void sendLogoutRequest()
	{
		HashMap<String, String> sessionParams = ServerSession.sessionParams;
		if (sessionParams == null)
			return;

		String sessionId = sessionParams.get("sessionId");

		LogoutRequest msg = new LogoutRequest();
		msg.setSessionId(sessionId);
		TradeConnection.sendMessage(msg);
	}

	/** Login form reset: no loading dialog stays over the form. */
	public static void resetLoginUi()
	{
		dismissLoading();
	}

	/**
	 * A messageId of 0 falls back to R.string.loading. For example, showLoading(0) followed by
	 * showLoading(R.string.connection_reconnecting) leaves one dialog showing the reconnecting
	 * text, and show() is called only the first time.
	 */
	public static void showLoading(int messageId)
	{
		if (messageId == 0)
			messageId = R.string.loading;

		if (loadingDialog == null)
		{
			loadingDialog = new ProgressDialog(MQS.mainActivity);
			loadingDialog.setCancelable(false);
		}
		loadingDialog.setMessage(MQS.appContext.getResources().getString(messageId));
		if (!loadingDialog.isShowing())
			loadingDialog.show();
	}

}
