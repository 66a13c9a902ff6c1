package app.depth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.talrotia.android.MainActivity;
import com.talrotia.android.ShellRun;
import com.talrotia.components.TransTextView;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.function.Supplier;

/** The futures page (menu 4, logged in with streaming): index header, contract rows, then the depth page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the menu's GradientTextDrawable draws real bitmaps
public class FuturesPageTest {

    @Test
    public void headerContractsAndDepthAreShown() throws Exception {
        MainActivity main = loggedIn();
        View page = futuresPage(main);
        View header = page.findViewById(R.id.header);
        // the index (HSIS.HSI, previous close 19850.5) and the first contract row (HSI, first month)
        assertEquals(19850, number(await(() -> text(header, R.id.nominal))), 100);
        View row = await(() -> page.findViewById(R.id.include1));
        assertEquals(19860, number(await(() -> text(row, R.id.nominal))), 100);
        assertTrue(text(row, R.id.month), text(row, R.id.month).startsWith("FHSI1"));
        // the row's premium chart is built on the first visit, with the contract's sessions from the static data (18)
        await(() -> ((android.view.ViewGroup) row.findViewById(R.id.mini_chart)).getChildAt(0) instanceof PremiumChartView ? true : null);
        assertTrue(app.chart.indicator.IndicatorUtils.getChartKey("HSI.2612") != null);

        page.findViewById(R.id.btn_depth).performClick();
        View top = await(() -> page.findViewById(R.id.include_left_cell));
        double bid = number(await(() -> text(top, R.id.bid)));
        double ask = number(text(top, R.id.ask));
        assertTrue(bid + " < " + ask, bid > 19000 && bid < ask);
        View bottom = page.findViewById(R.id.include_left_bottom);
        assertTrue(number(await(() -> text(bottom, R.id.value_left_4))) < bid);
        // the VHS futures (the spinner's fifth option): its first month's contract, VHS.2612 (previous close 22.65)
        ((android.widget.Spinner) page.findViewById(R.id.spinner1)).setSelection(4);
        assertEquals(22.65, number(await(() -> {
            String vhsBid = text(page.findViewById(R.id.include_left_cell), R.id.bid);
            return vhsBid != null && number(vhsBid) < 100 ? vhsBid : null;
        })), 2);
    }

    @Test
    public void leavingThePageDropsTheContractRowsSubscriptions() throws Exception {
        MainActivity main = loggedIn();
        View page = futuresPage(main);
        View row = await(() -> page.findViewById(R.id.include1));
        await(() -> text(row, R.id.nominal));
        java.util.Map<String, Integer> counts = app.server.StreamingManager.client.getCommandSender().subscriptionCounts.get("HSI.2612");
        assertTrue(String.valueOf(counts), counts.get("34") > 0);
        // another menu: the futures page pauses, and the first contract's last price is no longer subscribed
        com.talrotia.android.MenuFragment.switchMenu(15); // Settings
        await(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof FuturesFragment2 ? null : true);
        idle();
        assertEquals(String.valueOf(counts), 0, (int) counts.get("34"));
        // back on the page, it is subscribed again
        main.changeMainMenu2(4);
        await(() -> counts.get("34") > 0 ? true : null);
    }

    /** demo / demo1234 logged in from the home page. */
    private static MainActivity loggedIn() throws Exception {
        MainActivity out = ShellRun.start("demo");
        out.changeMainMenu2(0);
        idle();
        out.findViewById(R.id.home_login).performClick();
        await(() -> out.findViewById(R.id.et_username));
        ((EditText) out.findViewById(R.id.et_username)).setText("demo");
        ((EditText) out.findViewById(R.id.et_password)).setText("demo1234");
        out.findViewById(R.id.btn_confirm).performClick();
        return ShellRun.follow(false);
    }

    /** Menu 4's page, once its view is made. */
    private static View futuresPage(MainActivity main) throws Exception {
        main.changeMainMenu2(4);
        return await(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof FuturesFragment2
                ? main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView() : null);
    }

    private static String text(View parent, int id) {
        String t = ((TransTextView) parent.findViewById(id)).getText();
        return t == null || t.trim().isEmpty() ? null : t;
    }

    private static double number(String text) {
        return Double.parseDouble(text.replace(",", "").trim());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            T v = value.get();
            if (v != null) {
                return v;
            }
            idle();
            Thread.sleep(50);
        }
        throw new AssertionError("not shown in 30 s");
    }
}
