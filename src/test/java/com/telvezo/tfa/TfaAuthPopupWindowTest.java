/*
 * Starts a web login at the StandIn HTTP server, which answers with a randomAuthKey and keeps the
 * login pending, then shows TfaAuthPopupWindow with the login-status JSON the server holds for
 * this device. Pressing the external authorize button must show the success dialog. Polling the
 * same endpoint with the key must then report the login as approved.
 */
package com.telvezo.tfa;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.server.ServerSession;
import stubs.AccountHandlers;
import stubs.StandIn;

/** A login on the web waits for approval; "Authorize" on the phone's popup approves it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TfaAuthPopupWindowTest {

    @Test
    public void authorizingApprovesTheWaitingWebLogin() throws Exception {
        Context app = TfaTestSupport.login();
        TfaTestSupport.registerDevice(app);
        // The form is URL-encoded by hand, %20 standing for the space.
        String key = post("loginId=" + TfaTestSupport.LOGIN + "&os=Windows&browser=Chrome&locationInfo=Hong%20Kong")
                .replaceAll(".*\"randomAuthKey\":\"([A-Z]+)\".*", "$1");

        // the loginStatus reply that MainActivity hands to showTfaPopup
        JsonObject status = AccountHandlers.pendingWebLogin(TfaCommonUtils.hashToBase64(ServerSession.userId));
        status.addProperty("returnCode", "0");
        // The status time is set to now before the popup reads the reply.
        TfaApi.loginStatusTime = TfaCommonUtils.currentTimestamp();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TfaAuthPopupWindow popup = new TfaAuthPopupWindow(activity);
        popup.setAnchorView(activity.getWindow().getDecorView());
        popup.show(status.toString());
        // rootView is private in the popup, so it is read by reflection.
        View root = ReflectionHelpers.getField(popup, "rootView");
        TfaTestSupport.await(() -> root.findViewById(R.id.tfa_authorize_userAgent).getVisibility() == View.VISIBLE);
        assertEquals("Windows", ((android.widget.TextView) root.findViewById(R.id.tfa_authorize_userAgent_os)).getText().toString());

        root.findViewById(R.id.tfa_auth_external_auth_button).performClick();
        TfaTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.tfa_auth_external_loginsuccess_title),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Posting only the key asks for the login's status; [a-z]* lets an empty status come out
        // as "".
        assertEquals("approved", post("randomAuthKey=" + key).replaceAll(".*\"status\":\"([a-z]*)\".*", "$1"));
    }

    /**
     * Posts a form to /i/webLogin on the StandIn HTTP server and returns the reply body decoded as
     * UTF-8; setDoOutput makes HttpURLConnection send a POST.
     */
    private static String post(String form) throws Exception {
        int port = StandIn.start().httpServer.getAddress().getPort();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/i/webLogin").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
