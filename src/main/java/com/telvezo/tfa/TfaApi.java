/*
 * Sends two-factor, TOTP, password-extension, system-parameter and support-phone requests to HTTP
 * endpoints, each on a new background thread, and passes the raw response string back through the
 * caller's Handler. Most methods fill the host into a URL template from
 * ServerSession.brokerDomain, map an empty body to a null payload, post through HttpHelper, and
 * then send a Message whose what code tells the handler which request answered. The two static
 * timestamps are written from worker threads and record when a login status or TFA login request
 * ran. Because every call starts its own thread, replies can reach the handler in any order, so
 * the what code is the only way to match them.
 */
package com.telvezo.tfa;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import app.net.HttpHelper;
import app.server.ServerSession;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import app.quote4.AppLogger;

public class TfaApi {

    /**
     * Log tag for every method except obtainCsPhone, which passes the same text as a literal.
     */
    private static final String TAG = "TFAAPI";

    // Timestamp of the last login status request
    public static long loginStatusTime = 0;

    // Timestamp of the last TFA login request
    public static long tfaLoginTime = 0;

    /**
     * If body is empty, no body is sent. body must not be null, since body.equals would throw on the
     * worker thread and no message would be posted.
     */
    public static void sendLoginStatus(final String id, final String body, final Handler handler) {
        // A fresh thread per call means nothing is pooled or queued, so two quick calls run in
        // parallel and their messages may arrive in either order.
        new Thread() {
            @Override
            public void run() {
                // ServerSession.brokerDomain is read when the thread runs, not when this method is
                // called, so a change in between picks the new host.
                String url = "https://[DOMAIN].trading.example/i/loginStatus".replace("[DOMAIN]", ServerSession.brokerDomain);

                Message msg = new Message();
                String payload = body.equals("") ? null : body;

                AppLogger.debug(TAG, new StringBuilder().append(id).append(" sendLoginStatus: ").append(url).toString());

                // This is the only request here sent through postForm; the others use
                // postWithCookies, postMessage or getPipeDelimited.
                String resp = HttpHelper.postForm(url, payload, false);

                // Set after the response returns, so it marks when the request finished, not when
                // it started (compare tfaLoginTime, which is set before its post).
                loginStatusTime = TfaCommonUtils.currentTimestamp();

                // Each method uses its own what code (71, 69, 68, 65, 67, 3, 72, 2, 1, 73, 123,
                // 70), so the handler can switch on it; a new method needs a code not already in
                // that set.
                msg.what = 71;
                AppLogger.debug(TAG, new StringBuilder().append("").append(id).append(" receiveLoginStatus").toString());
                msg.obj = resp;
                // sendMessage queues the Message on the Handler's Looper, so the response is
                // handled on that Handler's thread, not on this worker.
                handler.sendMessage(msg);
            }

        }.start();
    }

    public static void sendTfaLogin(final String body, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                // The stored Set-Cookie preference is removed before the login post, and this
                // happens on the worker thread, not when sendTfaLogin is called.
                TfaCommonUtils.removePref(MQS.appContext, "Set-Cookie");

                String url = "https://[DOMAIN].trading.example/i/tfaLogin".replace("[DOMAIN]", ServerSession.brokerDomain);

                Message msg = new Message();
                String payload = body.equals("") ? null : body;

                AppLogger.debug(TAG, new StringBuilder().append("sendTFALogin: ").append(url).toString());

                // Recorded before the post, so it holds the start time even if the request then
                // fails or stalls.
                tfaLoginTime = TfaCommonUtils.currentTimestamp();

                // postWithCookies returns the response text that is then handed to the handler as
                // msg.obj.
                String resp = HttpHelper.postWithCookies(url, payload);

                msg.what = 69;
                AppLogger.debug(TAG, new StringBuilder().append("receiveTFALogin").toString());
                msg.obj = resp;
                handler.sendMessage(msg);
            }

        }.start();
    }

    public static void sendTfaRevoke(final String body, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                String url = "https://[DOMAIN].trading.example/i/tfaRevoke".replace("[DOMAIN]", ServerSession.brokerDomain);

                Message msg = new Message();
                String payload = body.equals("") ? null : body;

                AppLogger.debug(TAG, new StringBuilder().append("sendTFARevoke: ").append(url).toString());

                String resp = HttpHelper.postWithCookies(url, payload);

                msg.what = 68;
                AppLogger.debug(TAG, new StringBuilder().append("receiveTFARevoke").toString());
                msg.obj = resp;
                handler.sendMessage(msg);
            }

        }.start();
    }

    public static void sendTotpAuth(final String tag, final String body, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                String url = tag.replace("[DOMAIN]", ServerSession.brokerDomain);

                Message msg = new Message();

                // Same rule as the other methods: an empty body becomes a null payload, and a null
                // body throws here before any message is sent.
                String payload = body.equals("") ? null : body;

                AppLogger.debug(TAG, new StringBuilder().append("sendTOTPAuth: ").append(url).toString());
                String resp = HttpHelper.postWithCookies(url, payload);

                msg.what = 65;
                AppLogger.debug(TAG, new StringBuilder().append("receiveTOTPAuth").toString());
                msg.obj = resp;
                handler.sendMessage(msg);
            }

        }.start();
    }

    public static void sendTotpLogin(final String body, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                // Like sendTfaLogin, this clears the stored Set-Cookie preference before posting
                // the login request.
                TfaCommonUtils.removePref(MQS.appContext, "Set-Cookie");

                String url = "https://[DOMAIN].trading.example/i/totpLogin".replace("[DOMAIN]", ServerSession.brokerDomain);

                Message msg = new Message();
                String payload = body.equals("") ? null : body;

                AppLogger.debug(TAG, new StringBuilder().append("sendTOTPLogin: ").append(url).toString());

                String resp = HttpHelper.postWithCookies(url, payload);

                msg.what = 67;
                AppLogger.debug(TAG, new StringBuilder().append("receiveTOTPLogin").toString());
                msg.obj = resp;
                handler.sendMessage(msg);
            }

        }.start();
    }

    public static void sendTotpRegister(final String body, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                String url = "https://[DOMAIN].trading.example/i/totpRegister".replace("[DOMAIN]", ServerSession.brokerDomain);

                Message msg = new Message();
                String payload = body.equals("") ? null : body;

                AppLogger.debug(TAG, new StringBuilder().append("sendTOTPRegister: ").append(url).toString());

                String resp = HttpHelper.postWithCookies(url, payload);

                // Codes 1 to 3 go to userInfo, start-registration and register, so a handler
                // shared with the other requests must keep these small numbers apart from the
                // larger ones.
                msg.what = 3;
                AppLogger.debug(TAG, new StringBuilder().append("receiveTOTPRegister").toString());
                msg.obj = resp;
                handler.sendMessage(msg);
            }

        }.start();
    }

    public static void sendTotpResend(final String body, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                String url = "https://[DOMAIN].trading.example/i/totpResend".replace("[DOMAIN]", ServerSession.brokerDomain);

                Message msg = new Message();
                String payload = body.equals("") ? null : body;

                AppLogger.debug(TAG, new StringBuilder().append("sendTOTPResend: ").append(url).toString());

                String resp = HttpHelper.postWithCookies(url, payload);

                msg.what = 72;
                AppLogger.debug(TAG, new StringBuilder().append("receiveTOTPResend").toString());
                msg.obj = resp;
                handler.sendMessage(msg);
            }

        }.start();
    }

    public static void sendTotpStartRegister(final String body, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                String url = "https://[DOMAIN].trading.example/i/totpStartRegistration".replace("[DOMAIN]", ServerSession.brokerDomain);

                Message msg = new Message();
                String payload = body.equals("") ? null : body;

                AppLogger.debug(TAG, new StringBuilder().append("sendTOTPStartRegister: ").append(url).toString());

                String resp = HttpHelper.postWithCookies(url, payload);

                msg.what = 2;
                AppLogger.debug(TAG, new StringBuilder().append("receiveTOTPStartRegister").toString());
                msg.obj = resp;
                handler.sendMessage(msg);
            }

        }.start();
    }

    public static void sendTotpUserInfo(final String body, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                String url = "https://[DOMAIN].trading.example/i/userInfo".replace("[DOMAIN]", ServerSession.brokerDomain);

                Message msg = new Message();
                String payload = body.equals("") ? null : body;

                AppLogger.debug(TAG, new StringBuilder().append("sendTOTPUserInfo: ").append(url).toString());

                String resp = HttpHelper.postWithCookies(url, payload);

                msg.what = 1;
                AppLogger.debug(TAG, new StringBuilder().append("receiveTOTPUserInfo").toString());
                msg.obj = resp;
                handler.sendMessage(msg);
            }

        }.start();
    }

    public static void sendPasswordExpiryExtension(final String body, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                String url = "https://" + ServerSession.brokerDomain + ".trading.example/i/passwdExt";

                Message msg = new Message();
                String payload = body.equals("") ? null : body;

                AppLogger.debug(TAG, new StringBuilder().append("sendPasswordExpiryExtension: ").append(url).toString());

                String resp = HttpHelper.postWithCookies(url, payload);

                msg.what = 73;
                AppLogger.debug(TAG, new StringBuilder().append("receivePasswordExpiryExtension").toString());
                msg.obj = resp;
                handler.sendMessage(msg);
            }

        }.start();
    }

    /**
     * The host comes from the argument, not from ServerSession.brokerDomain, so the caller chooses
     * which broker domain is queried.
     */
    public static void sendSysParam(final String brokerDomain, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                // Uses the argument, so a null brokerDomain throws in replace on this thread and
                // no message is posted.
                String url = "https://[DOMAIN].trading.example/i/sysParam".replace("[DOMAIN]", brokerDomain);

                Message msg = new Message();
                // The payload is fixed and never empty, so unlike the other methods there is no
                // body argument and no null mapping.
                String payload = "paramIds=2001";

                // The payload is logged along with the URL, because it is a constant and not
                // caller data.
                AppLogger.debug(TAG, new StringBuilder().append("sendSysParam: ").append(url).append("|").append(payload).toString());

                // Sent through postMessage, so this request does not go through postWithCookies
                // like the login and TOTP calls.
                String resp = HttpHelper.postMessage(url, payload);

                msg.what = 123;
                // Unlike the other methods, this logs the full response text, not just that a
                // response arrived.
                AppLogger.debug(TAG, new StringBuilder().append("receiveSysParam: ").append(resp).toString());
                msg.obj = resp;
                handler.sendMessage(msg);
            }

        }.start();
    }

    public static void obtainCsPhone(final Resources resources, final String username, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                // The URL pattern comes from a string resource and receives username twice, once
                // per format argument; String.format ignores arguments beyond those the pattern
                // uses, and throws if the pattern asks for more than two.
                String url = String.format(resources.getString(R.string.tfa_get_CS_phone_number_url), username, username);

                Message msg = new Message();

                // Uses the literal tag text, which matches TAG.
                AppLogger.debug("TFAAPI", new StringBuilder().append("obtainCSPhone: ").append(url).toString());
                // This is the only GET-style call here: it has no body, and getPipeDelimited
                // returns the text that becomes msg.obj.
                String resp = HttpHelper.getPipeDelimited(url);

                msg.what = 70;
                AppLogger.debug("TFAAPI", new StringBuilder().append("obtainCSPhone: ").append(resp).toString());
                msg.obj = resp;
                handler.sendMessage(msg);
            }

        }.start();
    }
}
