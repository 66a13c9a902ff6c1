/*
 * Handles Firebase Cloud Messaging callbacks and keeps this app's topic subscriptions in step with
 * its language code. Topics are named key_languageCode. resubscribeTopics moves them from an old
 * suffix to the current one through unsubscribeTopic and subscribeTopic, using MQS.loginState and
 * the AppSettings notify flags to choose which topics move. An incoming message is handed to
 * LoginFragment.showNotification. A new token retires earlier registrations through PushRegistrar,
 * is saved in PrefAll and MQS.pushToken, and is then registered through ServerSession.
 */
package com.telvezo.ssplus.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.info.LoginFragment;

import app.push.PushRegistrar;

import app.server.ServerSession;
import app.server.AppSettings;

import app.quote4.AppLogger;

public final class TalrotiaFirebaseCloudMessagingService extends FirebaseMessagingService {

	/**
	 * Drops each topic under oldSuffix, then subscribes it again under the current
	 * language code. Outside A-share mode, 001 and 002 are always redone. In A-share mode a topic
	 * is redone only when its setting ends with "0".
	 */
	public static void resubscribeTopics(String oldSuffix) {
		// MQS.loginState picks the branch; when it is false, 001 and 002 move to the new suffix
		// without any setting being checked.
		if (!MQS.loginState) {
			unsubscribeTopic("001", oldSuffix);
			unsubscribeTopic("002", oldSuffix);
			subscribeTopic("001");
			subscribeTopic("002");
		} else {
			// Each flag is tested on its own, so any subset of the four topics may move. A topic
			// whose setting doesn't end in "0" keeps its oldSuffix subscription and gets no new
			// one. notifyVolume drives 002 and notifyChange drives 001.
			if (AppSettings.notifyVolume.endsWith("0")) {
				unsubscribeTopic("002", oldSuffix);
				subscribeTopic("002");
			}
			if (AppSettings.notifyChange.endsWith("0")) {
				unsubscribeTopic("001", oldSuffix);
				subscribeTopic("001");
			}
			if (AppSettings.notifyNews.endsWith("0")) {
				unsubscribeTopic("103", oldSuffix);
				subscribeTopic("103");
			}
			if (AppSettings.notifyExtra.endsWith("0")) {
				unsubscribeTopic("104", oldSuffix);
				subscribeTopic("104");
			}
		}
	}

	/**
	 * The topic name joins key and code, so key 001 with code en gives 001_en. Only an exception
	 * thrown by the call itself is caught; a later failure of the Task that subscribeToTopic
	 * returns is not observed here.
	 */
	public static void subscribeTopic(String key) {
		String suffix = AppSettings.getLanguageCode();
		try {
			AppLogger.info("FCM", "subscribeTopic = " + key + "_" + suffix);
			FirebaseMessaging.getInstance().subscribeToTopic(key + "_" + suffix);
		} catch (Exception exception) {
			AppLogger.error("FCM", "Error : " + key + "_" + suffix);
		}
	}

	/**
	 * Unlike subscribeTopic, the suffix is passed in, so a topic named under an earlier language
	 * code can still be dropped.
	 */
	public static void unsubscribeTopic(String key, String suffix) {

		try {
			AppLogger.info("FCM", "UnsubscribeTopic = " + key + "_" + suffix);
			FirebaseMessaging.getInstance().unsubscribeFromTopic(key + "_" + suffix);
		} catch (Exception exception) {
			AppLogger.error("FCM", "Error : " + key + "_" + suffix);
		}
	}

	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		AppLogger.info("FCM", "messagReceived! ");

		// These stay empty when there is no notification part, while Map.get gives null for any
		// data key the message lacks.
		String msg = "", refId = "", typeId = "", message = "", color = "";

		if (remoteMessage.getNotification() != null) {
			msg = remoteMessage.getNotification().getBody();
			color = remoteMessage.getNotification().getColor();
			AppLogger.info("FCM", "received message1 : " + remoteMessage.getNotification().getBody());
		}
		if (remoteMessage.getData() != null) {
			refId = remoteMessage.getData().get("refId");
			typeId = remoteMessage.getData().get("typeId");
			message = remoteMessage.getData().get("message");
			AppLogger.info("FCM", "received message2 : " + remoteMessage.getData().toString());
		}
		AppLogger.info("FCM", "message = " + msg + "," + refId + "," + typeId + "," + message);
		Bundle args = new Bundle();
		args.putString("app_name", getResources().getString(R.string.app_name));
		args.putInt("my_fcm_icon", R.drawable.ic_launcher_iq);
		args.putString("typeId", typeId);
		args.putString("refId", refId);
		args.putString("color", color);

		LoginFragment.showNotification(MQS.appContext, remoteMessage);

	}

	@Override
	public void onMessageSent(String msgId) {
		super.onMessageSent(msgId);
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		AppLogger.info("FCM", "token =" + token);
		String registrationId = "";
		// Both stored ids are read before the new token is written, so the previous FCM id is
		// still there to compare against. Mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = getSharedPreferences("PrefAll", 0);
		registrationId = prefs.getString("registrationId", "");
		String registrationIdFcm = prefs.getString("registrationId_fcm", "");
		// An empty or null token changes nothing: nothing is deleted, stored or sent.
		if (!TextUtils.isEmpty(token)) {
			if (!TextUtils.isEmpty(registrationId)) {
				PushRegistrar.deleteDevice(this, registrationId, false);
			}

			// A repeated callback with an unchanged token deletes nothing before it re-registers.
			if (!TextUtils.isEmpty(registrationIdFcm) && !registrationIdFcm.equals(token)) {
				PushRegistrar.deleteDevice(this, registrationIdFcm, true);
			}

			prefs.edit().putString("registrationId_fcm", token).apply();
			MQS.pushToken = token; // the token a login sends

			ServerSession.registerPushToken(MQS.appContext, token);

		}

	}

	@Override
	public void onSendError(String msgId, Exception e) {
		super.onSendError(msgId, e);
	}

}
