/*
 * Checks the fund in/out, corporate action and statement web tabs in a bare host activity. Each
 * test first calls session(), which fills shared static state (app context and resources, domain,
 * session parameters, account ids, client list) and builds the host; the fragments are created or
 * attached only after that. The tests read the shadow WebView's last loaded URL and its WebView
 * and chrome clients. prompt() plays a page calling prompt("initData") through the chrome client
 * and returns the answer, so the tests can compare the JSON for the fund URL with the null answer
 * for another origin. The remaining tests check WebSettings file access, the refresh link override
 * and a KitKat file pick.
 */
package com.telvezo.fundInOut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import androidx.fragment.app.FragmentActivity;

import app.fragment.BaseFragment;
import app.server.ServerSession;
import app.trade.TradeStorage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrotia.global.MQS;
import com.telvezo.corporate.CorporateFragment;
import com.telvezo.eStatement.eStatementFragment;
import com.telvezo.nstd.msg.Client;
import com.telvezo.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.HashMap;

/** The fund in/out tab loads the broker's page and answers its prompt("initData") for that site only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FundInOutFragmentTest {

    /** Hosts the page as MainActivity does (a BaseFragment needs a back handler). */
    public static class Host extends FragmentActivity implements BaseFragment.BackHandlerInterface {
        /**
         * Left empty: the host only has to satisfy the interface that a BaseFragment needs.
         */
        @Override
        public void setBackHandlerFragment(BaseFragment fragment) {
        }
    }

    @Test
    public void fundPageGetsTheSessionsInitData() {
        // Called before the fragment exists, so the static session state is in place when the page
        // reads it.
        FragmentActivity activity = session();
        FundInOutFragment page = FundInOutFragment.newInstance(null);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The hint is set after the commit, and the load URL is asserted only after this call.
        page.setUserVisibleHint(true);
        assertEquals("https://demo.telvezo.com.hk/i/acctrans/main", shadowOf(page.webView).getLastLoadedUrl());

        // The answer is a JSON object whose clientId and sessionId are the values session() put
        // into ServerSession.sessionParams.
        JsonObject data = JsonParser.parseString(prompt(page, page.fundUrl)).getAsJsonObject();
        assertEquals("A001", data.get("clientId").getAsString());
        assertEquals("S-fund", data.get("sessionId").getAsString());
        assertEquals("https://demo.telvezo.com.hk", data.get("baseURL").getAsString());
        // A prompt from any other origin leaves the result without a string, so prompt() gives
        // null.
        assertNull(prompt(page, "https://other.example/i/acctrans/main"));
    }

    /** The trade menu's pager marks a web tab visible before the tab's view exists. */
    @Test
    public void webTabsMarkedVisibleBeforeTheirViewLoadTheirPage() {
        FragmentActivity activity = session();
        FundInOutFragment fund = FundInOutFragment.newInstance(null);
        CorporateFragment corporate = new CorporateFragment();
        eStatementFragment statement = new eStatementFragment();
        // The hints are set while none of the three views exists yet. After commitNow, each
        // WebView has still loaded its page.
        fund.setUserVisibleHint(true);
        corporate.setUserVisibleHint(true);
        statement.setUserVisibleHint(true);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fund)
                .add(android.R.id.content, corporate).add(android.R.id.content, statement).commitNow();
        assertEquals("https://demo.telvezo.com.hk/i/acctrans/main", shadowOf(fund.webView).getLastLoadedUrl());
        assertEquals("https://demo.broker.example/i/corpaction/main", shadowOf(corporate.webView).getLastLoadedUrl());
        assertEquals("https://demo.broker.example/i/estmt/main", shadowOf(statement.webView).getLastLoadedUrl());
    }

    /** The statement and corporate-action tabs load https pages only: a file page gets no file or cross-origin reads. */
    @Test
    public void statementAndCorporateTabsGiveFilePagesNoFileAccess() {
        FragmentActivity activity = session();
        CorporateFragment corporate = new CorporateFragment();
        eStatementFragment statement = new eStatementFragment();
        // No visible hint is set here, so the settings are checked as the fragments leave them
        // once their views are built.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, corporate)
                .add(android.R.id.content, statement).commitNow();
        // File access, file-URL access and universal access from file URLs must all be false on
        // both WebViews.
        for (WebSettings settings : new WebSettings[] {corporate.webView.getSettings(), statement.webView.getSettings()}) {
            assertFalse(settings.getAllowFileAccess());
            assertFalse(settings.getAllowFileAccessFromFileURLs());
            assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        }
    }

    /** The page's refresh link reloads the fund page in place of its own load. */
    @Test
    public void refreshLinkReloadsTheFundPageInstead() {
        FundInOutFragment page = FundInOutFragment.newInstance(null);
        session().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "mobile://refresh"));
        assertEquals(page.fundUrl, shadowOf(page.webView).getLastLoadedUrl());
    }

    /** On API 19 a picked file whose uri resolves to no path uploads nothing (no crash). */
    @Test
    public void kitKatPickOfAFileWithNoPathUploadsNothing() {
        FundInOutFragment page = FundInOutFragment.newInstance(null);
        session().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // sdkVersion is changed only after the commit, so the page loads as usual and only the
        // result handling below takes the KitKat branch.
        page.sdkVersion = Build.VERSION_CODES.KITKAT;
        // The URL loaded before the pick is kept so the test can show the pick triggered no new
        // load.
        String loaded = shadowOf(page.webView).getLastLoadedUrl();
        // Request code 321 with RESULT_OK and a content uri that resolves to no file path. The
        // assert below expects no new load and no exception.
        page.onActivityResult(321, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files.example/gone.pdf")));
        assertEquals(loaded, shadowOf(page.webView).getLastLoadedUrl());
    }

    /**
     * Resets the static state shared by all tests before building the host.
     */
    private static FragmentActivity session() {
        MQS.appContext = RuntimeEnvironment.getApplication();
        MQS.appResources = MQS.appContext.getResources();
        Util.setDomain("demo");
        // A fresh map and a cleared account list keep values from earlier tests out; the only
        // account is A001.
        ServerSession.sessionParams = new HashMap<>();
        ServerSession.sessionParams.put("sessionId", "S-fund");
        ServerSession.sessionParams.put("clientId", "A001");
        ServerSession.accountIds.clear();
        ServerSession.accountIds.add("A001");
        Client client = new Client();
        client.setClientId("A001");
        // TradeStorage gets a single client, with the same id as the session's clientId.
        TradeStorage.setClients(Collections.singletonList(client));
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * Plays the page calling prompt("initData") from the given URL, with "" as the default value.
     */
    private static String prompt(FundInOutFragment page, String url) {
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        // The JsPromptResult is built reflectively around a receiver that does nothing, so a
        // confirm or cancel by the chrome client goes nowhere.
        JsPromptResult result = ReflectionHelpers.callConstructor(JsPromptResult.class,
                ClassParameter.from(JsResult.ResultReceiver.class, (JsResult.ResultReceiver) r -> { }));
        chrome.onJsPrompt(page.webView, url, "initData", "", result);
        // The string result is read reflectively; it stays null unless the chrome client confirmed
        // the prompt with a value.
        return ReflectionHelpers.callInstanceMethod(result, "getStringResult");
    }
}
