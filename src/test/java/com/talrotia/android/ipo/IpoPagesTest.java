/*
 * Drives the IPO page inside a test host activity: open() swaps a new IPOMainFM into the host's
 * main content and drains the main looper, and the tests then poll views with waitFor and count
 * until the lists fill. The host and page fields and the static helpers are package-private so
 * that EipoTest can reuse setUp, open and the polling. setUp must run before open, because open
 * uses the host it builds. The one test walks the calendar, then the upcoming list, then the
 * latest list.
 */
package com.talrotia.android.ipo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.telvezo.ssplus.android.huajin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.quote2.QuotePagesTest;

/** The IPO page (MainActivity menu 12) with its calendar and lists, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IpoPagesTest {

    /**
     * Package-private so EipoTest can read them after reusing setUp and open.
     */
    QuotePagesTest.Host host;
    IPOMainFM page;

    @Before
    public void setUp() throws Exception {
        host = QuotePagesTest.Host.start();
    }

    /** Shows the page as MainActivity does for menu 12. */
    void open() {
        // Each open builds a fresh fragment, so a page reference taken before a second open points
        // to the replaced one.
        page = new IPOMainFM();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, page).commitNow();
        idle();
    }

    /**
     * Runs only what is already queued on the main looper. Work on other threads is not waited
     * for, which is why waitFor also sleeps between rounds.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for at most 200 rounds of idle plus a 50 ms sleep, about 10 seconds. The condition is
     * checked once more in the assert, so a success on the last round still passes, and a failure
     * reports what.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Gives 0 for null, for a view that is not a ListView and for a list without an adapter, so
     * callers can poll before the list exists.
     */
    static int count(View list) {
        return list instanceof ListView && ((ListView) list).getAdapter() != null ? ((ListView) list).getAdapter().getCount() : 0;
    }

    @Test
    public void calendarUpcomingAndLatestLists() throws Exception {
        open();
        // The calendar's items are date strings in yyyy/MM/dd form, compared below with today's
        // date.
        ListView calendar = host.findViewById(R.id.data_list);
        waitFor("calendar rows", () -> count(calendar) > 0);
        // DEMO TECH's application starts today, the first IPO date of this month.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), calendar.getAdapter().getItem(0));

        host.findViewById(R.id.list_ll).performClick();
        idle();
        // The wait passes only once the content fragment is a NewsFragment whose list holds
        // exactly two rows.
        waitFor("upcoming list", () -> page.contentFragment instanceof ui.ipo.NewsFragment
                && count(page.contentFragment.getView().findViewById(R.id.data_list)) == 2);
        ListView upcoming = page.contentFragment.getView().findViewById(R.id.data_list);
        assertEquals("DEMO TECH", ((Map<?, ?>) upcoming.getAdapter().getItem(0)).get("name"));

        host.findViewById(R.id.ipo_latest).performClick();
        idle();
        waitFor("latest list", () -> count(host.findViewById(R.id.ipo_latest_list)) == 2);
        // Row values are strings. The percent change is checked as (nominal / 3.2 - 1) * 100
        // within 0.01; for example, a nominal of 3.52 gives 10.0.
        Map<?, ?> first = (Map<?, ?>) ((ListView) host.findViewById(R.id.ipo_latest_list)).getAdapter().getItem(0);
        assertEquals("09996", first.get("code"));
        // the change of its price against the offer price, 3.20
        assertEquals((Double.parseDouble((String) first.get("nominal")) / 3.2 - 1) * 100, Double.parseDouble((String) first.get("percenchange")), 0.01);
    }
}
