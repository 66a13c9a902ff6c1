/*
 * Exercises MyGeoLocation, which adds a WebView to the given layout, loads the geolocation asset
 * page and exposes a JavaScript bridge named AndroidFund. The first test calls the bridge as the
 * page's script would and checks that the position reaches the handler on the main looper as
 * message 72 carrying "lat|lng" text. The second calls reverse geocoding for a position with no
 * address and passes if that returns without throwing.
 */
package com.telvezo.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The login's location comes from the asset page through the AndroidFund bridge as "lat|lng". */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyGeoLocationTest {

    @Test
    public void pagePositionReachesTheLoginHandler() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RelativeLayout group = new RelativeLayout(activity);
        // A one-element array lets the anonymous handler store its result, since captured locals
        // must be effectively final.
        Message[] got = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) takes a copy, because the looper recycles the original once
                // handleMessage returns.
                got[0] = Message.obtain(msg);
            }
        };
        MyGeoLocation.usedHTMLToGeoLocation(activity, group, handler);
        // The WebView is the first child MyGeoLocation added to the layout.
        WebView web = (WebView) group.getChildAt(0);
        assertEquals(MyGeoLocation.URL, shadowOf(web).getLastLoadedUrl());
        // Confirms the asset page really calls this bridge method, so invoking it directly below
        // matches what the page does.
        try (InputStream page = activity.getAssets().open("geolocation.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("AndroidFund.getLatitudeAndLongitude("));
        }

        Object bridge = shadowOf(web).getJavascriptInterface("AndroidFund");
        // Called by reflection with primitive double parameters, the way the JavaScript call
        // arrives.
        ReflectionHelpers.callInstanceMethod(bridge, "getLatitudeAndLongitude",
                ReflectionHelpers.ClassParameter.from(double.class, 22.3), ReflectionHelpers.ClassParameter.from(double.class, 114.2));
        // The bridge posts to the handler; idling the main looper runs handleMessage before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(72, got[0].what);
        // Example: 22.3 and 114.2 joined by a bar give "22.3|114.2".
        assertEquals("22.3|114.2", got[0].obj);
    }

    /** A page asking for the address of a position that has none gets no answer and no exception on the bridge. */
    @Test
    public void reverseGeocodingOfAPositionWithNoAddressReturns() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RelativeLayout group = new RelativeLayout(activity);
        MyGeoLocation.usedHTMLToGeoLocation(activity, group, new Handler(Looper.getMainLooper()));
        Object bridge = shadowOf((WebView) group.getChildAt(0)).getJavascriptInterface("AndroidFund");
        // No assertion: a return without an exception is the pass.
        ReflectionHelpers.callInstanceMethod(bridge, "reverseGeocoding",
                ReflectionHelpers.ClassParameter.from(double.class, 0.0), ReflectionHelpers.ClassParameter.from(double.class, 0.0));
    }
}
