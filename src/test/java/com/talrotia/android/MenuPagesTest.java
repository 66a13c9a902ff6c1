package com.talrotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import app.model.StockQuote;
import app.quote2.QuoteBrokerFragment;
import app.watchlist.PortfolioFragment;
import stubs.Instruments;
import stubs.MarketHandlers;
import stubs.WatchlistHandlers;

/**
 * The quote, market, watch-list and holdings pages reached from the
 * bottom menu by the stand-in users: demo (HK streaming, A shares without streaming) and ashare
 * (A-share streaming).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the menu's GradientTextDrawable draws real bitmaps
public class MenuPagesTest {
    private static final int[] DIGITS = {R.id.keyboard_0, R.id.keyboard_1, R.id.keyboard_2, R.id.keyboard_3, R.id.keyboard_4,
            R.id.keyboard_5, R.id.keyboard_6, R.id.keyboard_7, R.id.keyboard_8, R.id.keyboard_9};
    private MainActivity main;

    private void open(String loginId, String password) throws Exception {
        StartAndLoginTest.login(ShellRun.start("demo"), loginId, password);
        main = ShellRun.follow(false);
    }

    private void menu(int id) throws Exception {
        ShellRun.await(() -> MenuFragment.menuRadioGroup.findViewById(id) != null);
        MenuFragment.menuRadioGroup.findViewById(id).performClick();
        ShellRun.idle();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        ShellRun.idle();
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Types the code on the keypad that the search icon opens. */
    private void enter(int searchIcon, String code) {
        tap(searchIcon);
        View keys = popup();
        for (char c : code.toCharArray()) keys.findViewById(DIGITS[c - '0']).performClick();
        keys.findViewById(R.id.keyboard_search).performClick();
        ShellRun.idle();
    }

    /** Types the code on the quote page and waits until its first page shows the code's price. */
    private void quote(String code) throws Exception {
        enter(R.id.quote_search, code);
        ShellRun.await(() -> {
            Fragment first = ((app.fragment.BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)).contentFragment;
            return MQS.currentStockCode.endsWith(code) && first != null && first.getView() != null
                    && !((TransTextView) first.getView().findViewById(R.id.nominal)).getText().isEmpty();
        });
    }

    /** The quote page's add icon without holdings sync, confirmed; tapped again while the code's name has not come. */
    private void addToWatchList() throws Exception {
        ShellRun.await(() -> {
            tap(R.id.add_protfolio);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            boolean ready = shadowOf(dialog).getMessage().toString().equals(main.getString(R.string.add_confirm));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return ready;
        });
        ShellRun.idle();
    }

    /** The quick ticket that the quote page's bid icon opens. */
    private View bidTicket() {
        ((app.fragment.BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)).contentFragment.getView().findViewById(R.id.image_bid).performClick();
        ShellRun.idle();
        return popup();
    }

    /** The ticket's code, name and lot as the stand-in holds them for that code. */
    private String ticketHeader(String code) {
        return String.format("%05d", Integer.parseInt(code)) + " " + Instruments.table().value(code, "2") + " " + Instruments.table().value(code, "84") + " / " + main.getString(R.string.OrdTicket_Lot);
    }

    /** Reads the screen until the stand-in has moved that code's price three times. */
    private static void whileMoving(String code, Runnable read) throws Exception {
        AtomicInteger moves = new AtomicInteger();
        Consumer<Instruments.Instrument> counter = in -> moves.addAndGet(in == Instruments.table().find(code) ? 1 : 0);
        Instruments.table().addListener(counter);
        try {
            ShellRun.await(() -> {
                read.run();
                return moves.get() >= 3;
            });
        } finally {
            Instruments.table().removeListener(counter);
        }
    }

    /** Every code, name and lot the ticket shows, from its quote on, while another code moves; then Close. */
    private Set<String> ticketHeadersWhileMoving(View ticket, String otherCode) throws Exception {
        TextView code = ticket.findViewById(R.id.StockCodeValue), name = ticket.findViewById(R.id.StockNameValue), lot = ticket.findViewById(R.id.TextView_Lot);
        ShellRun.await(() -> lot.length() > 0);
        Set<String> shown = new LinkedHashSet<>();
        whileMoving(otherCode, () -> shown.add(code.getText() + " " + name.getText() + " " + lot.getText()));
        ticket.findViewById(R.id.Btn_Reset).performClick(); // Close
        ShellRun.idle();
        return shown;
    }

    /** The fragment of that class among the shown page's children. */
    private <T extends Fragment> T child(Class<T> type) {
        List<Fragment> all = new ArrayList<>(main.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (type.isInstance(all.get(i)) && all.get(i).isAdded()) return type.cast(all.get(i));
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        return null;
    }

    /** The texts of each row of the list (as its adapter makes the rows), once a row shows that column. */
    private List<List<String>> rows(int listId, int column) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        ShellRun.await(() -> {
            rows.clear();
            ListView list = main.findViewById(listId);
            for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) rows.add(texts(row(listId, i)));
            return rows.stream().anyMatch(r -> r.size() > column && !r.get(column).isEmpty());
        });
        return rows;
    }

    private View row(int listId, int i) {
        ListView list = main.findViewById(listId);
        return list.getAdapter().getView(i, null, list);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TransTextView && v.getVisibility() == View.VISIBLE) out.add(((TransTextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void hkStreamingUserSeesQuoteMarketAndAShareValues() throws Exception {
        open("demo", "demo1234");
        menu(22);
        quote("1");
        whileMoving("1", () -> { }); // 00001 shown a while
        quote("700");
        // the quick ticket keeps its own code's name and lot while the code shown before (00001) moves
        assertEquals(Collections.singleton(ticketHeader("700")), ticketHeadersWhileMoving(bidTicket(), "1"));
        // the broker queue page takes the streamed change (field 40) without a crash
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        ShellRun.await(() -> child(QuoteBrokerFragment.class) != null
                && !((TransTextView) child(QuoteBrokerFragment.class).getView().findViewById(R.id.updown_num)).getText().isEmpty());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
        quote("5");
        // and while the code of the ticket closed before (00700) moves
        assertEquals(Collections.singleton(ticketHeader("5")), ticketHeadersWhileMoving(bidTicket(), "700"));
        // a user with no alerts gets the alert popup (a loaded empty list counts 0)
        ShellRun.await(() -> MQS.priceAlertCount == 0);
        tap(R.id.alert);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // a code the stream doesn't hold shows without figures, not as the stock before it
        enter(R.id.quote_search, "99998");
        ShellRun.await(() -> ((TransTextView) main.findViewById(R.id.codename)).getText().trim().equals("99998")
                && ((TransTextView) ((app.fragment.BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)).contentFragment.getView().findViewById(R.id.nominal)).getText().isEmpty());

        // the logged-in indexes show the last value, the A/H rows the premium
        menu(6);
        assertTrue(rows(R.id.market_indexes_listview, 1).stream().anyMatch(index -> index.get(1).matches("[0-9]+\\.[0-9]{2}")));
        tap(R.id.scrollmenu_Market_ah);
        // the premium is the H price in CNY (at the stand-in's rates now) over the A price, not the A share's change,
        // pushed again as the H price or the rate moves (six samples 1.5 s apart)
        for (int i = 0; i < 6; i++) {
            Thread.sleep(i == 0 ? 0 : 1500);
            long settle = System.currentTimeMillis() + 500; // a tick's pushes take a moment to reach the screen
            List<String> ah;
            double expected;
            do {
                ShellRun.idle();
                ah = rows(R.id.market_ah_listview, 3).get(0);
                double rate = stubs.Instruments.table().find("FOREX.USD/CNY").nominal() / stubs.Instruments.table().find("FOREX.USD/HKD").nominal();
                expected = (Double.parseDouble(ah.get(1)) * rate / Double.parseDouble(ah.get(2)) - 1) * 100;
            } while (Math.abs(expected - Double.parseDouble(ah.get(3).replace("%", ""))) > 0.02 && System.currentTimeMillis() < settle);
            assertTrue(ah.get(3).matches("[+-]?[0-9]+\\.[0-9]{3}%"));
            assertEquals(ah.toString(), expected, Double.parseDouble(ah.get(3).replace("%", "")), 0.02);
        }
        // flows under a million keep their digits ($762,000, not $762)
        menu(7);
        tap(R.id.broker_search);
        enter(R.id.popup_edit, "700");
        tap(R.id.broker_5buy);
        for (List<String> broker : rows(R.id.broker_list, 2)) assertTrue(broker.toString(), broker.get(2).matches("\\$([0-9.]+[MB]|[0-9]{1,3}(,[0-9]{3})+)"));

        // a page (Settings) that replaces the quote page before it built its pages leaves its 1992 unanswered
        MenuFragment.menuRadioGroup.findViewById(22).performClick();
        menu(15);

        // the A-share pages without streaming; the A-share list shows each code's price and change
        assertTrue(ShellRun.menuIds().contains(1111));
        menu(22);
        quote("600000");
        ShellRun.await(() -> ((TransTextView) main.findViewById(R.id.codename)).getText().startsWith("600000 ")); // the header follows the typed code
        addToWatchList();
        menu(1);
        tap(R.id.btn_change_type);
        tap(R.id.title_a_portfolio);
        List<String> pudong = rows(R.id.listView, 4).get(0);
        assertTrue(pudong.toString(), pudong.get(0).equals("600000") && !pudong.get(1).isEmpty()
                && pudong.get(2).matches("[0-9]+\\.[0-9]{3}") && pudong.get(4).matches("\\([+-]?[0-9.]+%\\)"));
    }

    @Test
    public void aShareStreamingUserSeesHoldingsAndAhValues() throws Exception {
        open("ashare", "ashare1234");
        WatchlistHandlers.current.holdings.keySet().removeIf(uid -> uid.contains("ashare")); // an earlier run's holdings
        menu(22);
        for (String code : new String[] {"700", "600000", "601318"}) {
            quote(code);
            addToWatchList();
        }
        // without holdings sync: a deleted row leaves the A-share list, the HK list stays
        menu(1);
        tap(R.id.btn_change_type);
        tap(R.id.title_a_portfolio);
        rows(R.id.listView, 0);
        tap(R.id.edit_mywatch);
        ListView list = main.findViewById(R.id.listView);
        list.layout(0, 0, 480, 2000);
        list.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        tap(R.id.edit_finish);
        assertEquals(Arrays.asList("SH.601318"), MQS.aShareWatchList);
        assertEquals(Arrays.asList("700"), MQS.watchListHistory);

        // with holdings sync: the fee typed is the fee sent
        menu(15);
        ((Spinner) main.findViewById(R.id.setting_portfolio)).setSelection(1);
        ShellRun.idle();
        menu(22);
        quote("600000");
        tap(R.id.add_protfolio);
        View form = popup();
        ((EditText) form.findViewById(R.id.holdingshares)).setText("1000");
        ((EditText) form.findViewById(R.id.avgprice)).setText("10");
        ((EditText) form.findViewById(R.id.fee)).setText("5");
        form.findViewById(R.id.save).performClick();
        ShellRun.await(() -> WatchlistHandlers.current.holdings.values().stream().flatMap(List::stream).anyMatch(h -> h.code.equals("SH.600000")));
        WatchlistHandlers.Holding held = WatchlistHandlers.current.holdings.values().stream().flatMap(List::stream).filter(h -> h.code.equals("SH.600000")).findFirst().get();
        assertEquals(5.0, Double.parseDouble(held.fee), 0);
        // the holding's market value and P/L at the streamed price
        menu(1);
        tap(R.id.btn_change_type);
        tap(R.id.title_a_portfolio);
        ShellRun.await(() -> PortfolioFragment.stockEntries.containsKey("SH.600000") && !PortfolioFragment.stockEntries.get("SH.600000").getPl().isEmpty());
        StockQuote pudong = PortfolioFragment.stockEntries.get("SH.600000");
        double last = Double.parseDouble(pudong.getLast());
        assertEquals(last * 1000, Double.parseDouble(pudong.getMarketValue()), 0.001);
        assertEquals(last * 1000 - 10000 - 5, Double.parseDouble(pudong.getPl()), 0.001);

        // the streaming A-share pages stay; the A/H rows show both prices and the premium
        menu(1111);
        tap(R.id.ah);
        List<String> ah = rows(R.id.industry_top20_list, 3).get(0);
        assertTrue(ah.toString(), ah.get(1).matches("[0-9.]+") && ah.get(2).matches("[0-9.]+") && ah.get(3).endsWith("%"));
        // the quota page shows each quota's share left (its bar and figures take the balance and the quota)
        tap(R.id.quota);
        ShellRun.await(() -> main.findViewById(R.id.dialy_of_total) != null && ((TransTextView) main.findViewById(R.id.dialy_of_total)).getText().endsWith("%"));
        TransTextView time = ((View) main.findViewById(R.id.north_ly).getParent()).findViewById(R.id.time); // the streamed page fills no time line: none shows blank
        assertTrue(time.getVisibility() != View.VISIBLE || time.getText().length() > 0);
    }

    /** With holdings sync, an A-share holding deletion the server refuses (another device of the user
     * deleted it first) brings the row back, and a tap on it opens or closes its figures. */
    @Test
    public void refusedAShareHoldingDeletionKeepsTheRow() throws Exception {
        open("ashare", "ashare1234");
        WatchlistHandlers.current.holdings.keySet().removeIf(uid -> uid.contains("ashare")); // an earlier run's holdings
        menu(15);
        ((Spinner) main.findViewById(R.id.setting_portfolio)).setSelection(1);
        ShellRun.idle();
        menu(22);
        quote("601318"); // not 600000: the holdings kept statically from another case refuse a second add
        tap(R.id.add_protfolio);
        View form = popup();
        ((EditText) form.findViewById(R.id.holdingshares)).setText("1000");
        ((EditText) form.findViewById(R.id.avgprice)).setText("10");
        form.findViewById(R.id.save).performClick();
        ShellRun.await(() -> WatchlistHandlers.current.holdings.entrySet().stream().anyMatch(held -> held.getKey().contains("ashare") && !held.getValue().isEmpty()));
        menu(1);
        tap(R.id.btn_change_type);
        tap(R.id.title_a_portfolio);
        rows(R.id.listView, 0);

        WatchlistHandlers.current.holdings.keySet().removeIf(uid -> uid.contains("ashare")); // the other device deletes it
        tap(R.id.edit_mywatch);
        ListView list = main.findViewById(R.id.listView);
        list.layout(0, 0, 480, 2000);
        list.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        tap(R.id.edit_finish);
        ShellRun.await(() -> main.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()));
        ShellRun.await(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // opens or closes the row's figures
    }

    @Test
    public void industryTapOpensTheRankingOfItsStocks() throws Exception {
        main = ShellRun.start("demo");
        menu(13);
        // a (Hong Kong) industry of the rising or falling list opens the ranking on that industry's stocks
        ShellRun.await(() -> !main.findViewById(R.id.fullscreen_loading_style).isShown());
        int list = ((ListView) main.findViewById(R.id.industry_up_list)).getAdapter().getCount() > 0 ? R.id.industry_up_list : R.id.industry_down_list;
        String industry = rows(list, 0).get(0).get(0);
        row(list, 0).findViewById(R.id.left_stock).performClick();
        ShellRun.idle();
        assertEquals(industry, ((Spinner) main.findViewById(R.id.industrytop20_spinner)).getSelectedItem());
        List<String> codes = rows(R.id.industry_top20_list, 0).stream().map(r -> r.get(0)).sorted().collect(Collectors.toList());
        assertEquals(MarketHandlers.universe(MQS.tappedIndustryCode).stream().map(in -> in.code).sorted().collect(Collectors.toList()), codes);
    }

    @Test
    public void childOfAPageTheMenuLeftIsAddedWithoutThrowing() throws Exception {
        main = ShellRun.start("demo");
        Fragment left = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        menu(13);
        // the page the menu left has no activity: MQS points it back at the main one before the child transaction
        MQS.addChildFragment(left, R.id.main_content, new Fragment());
        assertEquals(main, left.getActivity());
    }
}
