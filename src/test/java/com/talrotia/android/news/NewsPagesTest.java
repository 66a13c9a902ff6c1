/*
 * Runs the news page in a test host activity: setUp fixes the static screen width and commits
 * NewsMainFM, and each test then taps through views and polls until the lists or the article show
 * the expected texts. rows(), headlineOf and shownHeadline look views up afresh on every call,
 * because the list and the article view change as the page switches content. One test goes from a
 * category list to an article and its mail share. The other goes from the columnist list to one
 * columnist's comments and a comment article.
 */
package com.talrotia.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.function.BooleanSupplier;

import app.quote2.QuotePagesTest;

/** The news page (MainActivity menu 5) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NewsPagesTest {

    private QuotePagesTest.Host host;

    @Before
    public void setUp() throws Exception {
        host = QuotePagesTest.Host.start();
        // MQS.screenWidth is static state shared across tests. It is set before the commit, so the
        // page the commit builds sees 480.
        MQS.screenWidth = 480;
        // As MainActivity does for menu 5.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new NewsMainFM()).commitNow();
        // commitNow attaches the fragment at once, but work it posts to the main looper still
        // needs this idle.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Same polling as IpoPagesTest: up to 200 rounds of idle and a 50 ms sleep, with a final check
     * in the assert.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Finds the first view with this id in the host, which can be a different list after each tap,
     * so callers do not keep the result.
     */
    private ListView list() {
        return host.findViewById(R.id.data_list);
    }

    /**
     * A null, adapterless or hidden list counts as empty, so a wait for n rows does not pass on a
     * list that has been hidden behind another view.
     */
    private int rows() {
        ListView list = list();
        return list == null || list.getAdapter() == null || list.getVisibility() != View.VISIBLE ? 0 : list.getAdapter().getCount();
    }

    /**
     * Each row item is a map, and its "headline" entry holds the row's headline.
     */
    private Object headlineOf(int row) {
        return ((Map<?, ?>) list().getAdapter().getItem(row)).get("headline");
    }

    /** The headline of the article page, "" while none is shown. */
    private String shownHeadline() {
        // isShown is false if the article or any ancestor is hidden, so a stale headline in a
        // hidden article reads as "".
        View article = host.findViewById(R.id.news_content);
        return article == null || !article.isShown() ? "" : ((TextView) article.findViewById(R.id.headline)).getText().toString();
    }

    @Test
    public void categoryListArticleAndShare() throws Exception {
        waitFor("editor's choice", () -> rows() == 2 && "Hong Kong stocks open higher".equals(headlineOf(0)));

        host.findViewById(R.id.scrollmenu_News_ipo).performClick();
        idle();
        waitFor("IPO news", () -> rows() == 2 && "DEMO TECH opens its offer today".equals(headlineOf(0)));

        // Passes a null row view with position 0 and id 0, so the list's item listener must work
        // from the position alone.
        list().performItemClick(null, 0, 0);
        idle();
        waitFor("article", () -> shownHeadline().equals("DEMO TECH opens its offer today"));

        host.findViewById(R.id.btn_sns).performClick();
        idle();
        // The share button opens a popup window; its mail button is pressed from the latest
        // popup's content view.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_mail).performClick();
        // The started activity is a chooser, and the mail intent with subject and text sits inside
        // it as EXTRA_INTENT.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("DEMO TECH opens its offer today", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("DEMO TECH (09999) opens its public offer"));
    }

    @Test
    public void columnistComments() throws Exception {
        host.findViewById(R.id.news_comment).performClick();
        idle();
        // The columnist list is expected to hold four rows, with the first row's author checked
        // next.
        waitFor("newest comments", () -> rows() == 4);
        assertEquals("SHEKSIR", ((Map<?, ?>) list().getAdapter().getItem(0)).get("author"));

        list().performItemClick(null, 0, 0);
        idle();
        // After the tap, the list holds that columnist's two comments, and the comment gallery
        // must be visible before the wait passes.
        waitFor("Shek Sir's comments", () -> rows() == 2 && host.findViewById(R.id.comment_gallery).getVisibility() == View.VISIBLE);
        assertEquals("3002", ((Map<?, ?>) list().getAdapter().getItem(1)).get("newsid"));

        // Position 1 and id 1 open the second comment, whose newsid was checked above.
        list().performItemClick(null, 1, 1);
        idle();
        waitFor("comment article", () -> shownHeadline().equals("《Shek Sir》Where the value is"));
        assertEquals(View.VISIBLE, host.findViewById(R.id.content_image).getVisibility());
    }
}
