/*
 * Drives the logged-in trade screens under Robolectric by clicking views, filling popup tickets
 * and answering dialogs. Before each test, StandIn is started, demo logs in through Welcome and
 * MainActivity, and menu entry 11 opens TradeMenuFragment. Outcomes are read from TradeStorage's
 * static orders, trades and portfolios, from the rows the list adapters render, and from posted
 * notifications. Asynchronous replies are waited for through await, which idles the main looper in
 * 100 ms steps until a condition holds or 30 s pass. Statics such as MQS, ServerSession,
 * AppSettings and TradeStorage outlive each test, so @After closes trading and resets the
 * language.
 */
package ui.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableString;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.view.OrientationEventListener;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.orderdetail.OrderDetailsFragment;
import app.server.ServerSession;
import app.trade.TradeConnection;
import app.trade.TradeStorage;

import com.talrotia.android.MainActivity;
import com.talrotia.android.MenuFragment;
import com.talrotia.android.ShellRun;
import com.talrotia.android.StartAndLoginTest;
import com.talrotia.android.Welcome;
import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.Order;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.nstd.msg.UpdateResponse;
import com.telvezo.orderbook.OrderBookFM;
import com.telvezo.rtquote.RTQuoteActivityForFM;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.OrderStruct;
import com.telvezo.ticket.BidAskChinaTicketForQuoteFM;
import com.telvezo.ticket.BidAskGlobalTicketFM;
import com.telvezo.ticket.BidAskTicketForQuoteFM;
import com.telvezo.tradeland.TradeLandscapeActivityForFM;
import com.telvezo.tradeland.TradeLandscapeFM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StandIn;

/**
 * The trade menu (MainActivity menu 11) and the quick ticket, logged in as the stand-in
 * user demo (client A001, also its cash account, 2,000 of 00005 held) against the trading stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the menu's GradientTextDrawable draws real bitmaps
public class TradePagesTest {
    /**
     * The logged-in MainActivity. login() replaces it, so helpers always read the current field.
     */
    private MainActivity main;
    /**
     * Controller of the logged-in MainActivity, kept so the landscape test can pause, stop and
     * restart it around the landscape activity.
     */
    private ActivityController<MainActivity> mainController;
    /**
     * The trade menu. The helpers use its pages as: 0 the tickets, 1 the order book (OrderBookFM),
     * 2 the holdings and 3 today's trades.
     */
    private TradeMenuFragment trade;

    /**
     * Order matters here: StandIn runs first, the saved registration and the notification
     * permission are in place before Welcome is built, and the trade menu is opened only once the
     * logged-in menu exists.
     */
    @Before
    public void openTradeMenu() throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granted so that order notifications get posted; notified() later reads them from the
        // shadow NotificationManager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // commit() writes synchronously, so reg_data is already in PrefsETradeEp when Welcome is
        // built on the next line.
        app.getSharedPreferences("PrefsETradeEp", Context.MODE_PRIVATE).edit().putString("reg_data", "demo").commit();
        // Welcome's request to start MainActivity is the intent that login() picks up.
        Robolectric.buildActivity(Welcome.class).setup();
        login("demo1234");
        // The radio button with id 11 exists only after the logged-in menu has been built.
        await(() -> MenuFragment.menuRadioGroup.findViewById(11) != null);
        MenuFragment.menuRadioGroup.findViewById(11).performClick();
        await(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof TradeMenuFragment);
        trade = (TradeMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Accounts arrive after login; tickets and chooseAccount pick from them, so the tests
        // start only once at least one account is stored.
        await(() -> !TradeStorage.getAccounts().isEmpty());
    }

    /**
     * Runs after every test, pass or fail. The language goes back to "0" because
     * globalOrderFromSearchGoesOutWithItsMarket switches it to "2".
     */
    @After
    public void closeTradingSession() throws Exception {
        ShellRun.closeTrading(); // statics outlive the test; a new test logs in afresh
        app.info.LogoutDialogs.dismissLoading(); // a static loading dialog on this test's window
        app.server.AppSettings.language = "0"; // nor this test's language
    }

    /**
     * A buy at 1.0 stays unfilled, so its row shows status Q; the tests that need a fill buy at
     * 500.0 instead.
     */
    @Test
    public void hkOrderFromTicketShowsInOrderBook() throws Exception {
        // placeHk returns the order's OrigOrderId, which the order book rows carry as their ref
        // number.
        String ref = placeHk("B", 1.0, 100);
        trade.selectPage(1);
        await(() -> row(ref) != null);
        assertEquals("Q", row(ref).getStatus());
        assertEquals(100, row(ref).getOrderQty());
    }

    /** The menu's own HK ticket looks up the code the user types when the field loses focus, in the user's language, and holds its price to the stock's tick. */
    @Test
    public void hkTicketLooksUpTheTypedCode() throws Exception {
        // Page 0's own HK ticket is used here, not a popup quick ticket.
        View ticket = trade.pages.get(0).getView();
        EditText code = (EditText) ticket.findViewById(R.id.EditTextStockCode);
        // requestFocus succeeds only on a focusable, shown field, so together with the height
        // check this proves the page was laid out.
        assertTrue("the code field is not on screen", code.isShown() && code.getHeight() > 0 && code.requestFocus());
        code.setText("941"); // a code no page here follows yet, so the ticket's own snapshot (with its spread table) comes first
        // Moving focus away from the code field is what triggers the lookup of 941.
        ticket.findViewById(R.id.EditTextPrice).requestFocus();
        // The test passes only when the looked-up name appears, in the default language "0".
        await(() -> "中國移動".equals(((TextView) ticket.findViewById(R.id.TextView_StockName)).getText().toString()));
        ((EditText) ticket.findViewById(R.id.EditTextPrice)).setText("72.13"); // off the 0.05 tick
        ((EditText) ticket.findViewById(R.id.EditTextPrice)).getText().append(new SpannableString(".")); // a keyboard's text is a spannable
        // The appended second point is refused, so the price text stays as typed.
        assertEquals("72.13", ((EditText) ticket.findViewById(R.id.EditTextPrice)).getText().toString());
        ((EditText) ticket.findViewById(R.id.EditTextQty)).setText("500");
        // 72.13 is not a multiple of the 0.05 tick (72.10 and 72.15 are), so the bid/ask button
        // shows the invalid-price toast instead of a confirmation.
        ticket.findViewById(R.id.Btn_BidAsk).performClick();
        assertEquals(main.getString(R.string.OrdTicket_invalid_price), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The HK ticket's keypad types over the digit selected in the quantity and leaves the cursor after it. */
    @Test
    public void hkKeypadTypesOverTheSelectedDigit() throws Exception {
        // The keypad opens as the latest popup window, so latestTicket() returns it rather than a
        // ticket.
        EditText qty = (EditText) trade.pages.get(0).getView().findViewById(R.id.EditTextQty);
        assertTrue(qty.requestFocus()); // the keypad opens
        qty.setText("2,500");
        qty.setSelection(2, 3); // the 5
        // Trace: dig7 replaces the selected 5, giving 2,700 with the cursor after the 7; dig5 then
        // inserts there, giving 2,7500, regrouped as 27,500.
        latestTicket().getContentView().findViewById(R.id.dig7).performClick();
        latestTicket().getContentView().findViewById(R.id.dig5).performClick();
        assertEquals("27,500", qty.getText().toString());
    }

    @Test
    public void aShareOrderGoesOutAsAshg() throws Exception {
        // The A-share ticket is created on the order book page and opened over main;
        // submitAndConfirm then finds it as the latest popup.
        BidAskChinaTicketForQuoteFM ticket = BidAskChinaTicketForQuoteFM.newInstance(orderBook());
        ticket.openTicket(ticketIntent("600000", "ASHG", "CNY", "B", 1.0, 100, "N", null), main);
        String ref = submitAndConfirm();
        // The exchange id goes out unchanged from the intent, and the order type comes back as L.
        assertEquals("ASHG", order(ref).getExchangeId());
        assertEquals("L", order(ref).getOrderType());
    }

    /**
     * Places a global order on the ticket page: the market is switched to global, a code is
     * searched, and the order is checked first in its confirmation dialog, then in TradeStorage
     * and in its order book row.
     */
    @Test
    public void globalOrderFromSearchGoesOutWithItsMarket() throws Exception {
        app.server.AppSettings.language = "2"; // English: Order status then shows the security info's English name
        Fragment tickets = trade.pages.get(0);
        // The global ticket is a child fragment added after the click, so the test waits until it
        // is found and visible.
        tickets.getView().findViewById(R.id.market_global).performClick();
        await(() -> globalTicket(tickets) != null && globalTicket(tickets).isVisible());
        View ticket = globalTicket(tickets).getView();
        // The account picker is looked up on the whole ticket page's view, which contains the
        // child ticket.
        chooseAccount(tickets.getView(), "A001");
        AutoCompleteTextView code = (AutoCompleteTextView) ticket.findViewById(R.id.EditTextStockCode);
        code.setText("AMZ"); // searched in the market spinner's market, USA
        // Search results fill the field's adapter asynchronously.
        await(() -> code.getAdapter().getCount() > 0);
        code.onEditorAction(EditorInfo.IME_ACTION_DONE); // takes the first match
        ((EditText) ticket.findViewById(R.id.EditTextPrice)).setText("200");
        ((EditText) ticket.findViewById(R.id.EditTextQty)).setText("10");
        // The order count is taken before sending so that the wait below sees the new order
        // arrive.
        int before = TradeStorage.getOrders().size();
        ticket.findViewById(R.id.Btn_Reset).performClick(); // the ask button
        // The confirmation must repeat the ticket's stock name and show the amount prefixed with
        // the currency USD.
        AlertDialog shown = dialog(d -> d.findViewById(R.id.ConfirmView_Layout_Root) != null);
        assertEquals(((TextView) ticket.findViewById(R.id.TextView_StockName)).getText().toString(), ((TextView) shown.findViewById(R.id.StockName_Val)).getText().toString());
        assertTrue(((TextView) shown.findViewById(R.id.Amount_Val)).getText().toString().startsWith("USD"));
        confirm();
        await(() -> TradeStorage.getOrders().size() > before);
        // newestRef picks the largest OrigOrderId, which is taken to be the order just placed.
        Order placed = order(newestRef());
        await(() -> row(placed.getOrigOrderId()) != null);
        await(() -> ((TextView) rowView(placed.getOrigOrderId()).findViewById(R.id.tv_stock_name)).getText().length() > 0); // Order status asks the name and currency
        View shownRow = rowView(placed.getOrigOrderId());
        assertEquals(((TextView) ticket.findViewById(R.id.TextView_StockName)).getText().toString(), ((TextView) shownRow.findViewById(R.id.tv_stock_name)).getText().toString());
        assertEquals("USD", ((TextView) shownRow.findViewById(R.id.tv_order_stockCcy)).getText().toString());
        // USA comes from the market spinner, AMZN is the first search match, S comes from pressing
        // the ask button, and the settlement currency is USD.
        assertEquals("USA", placed.getExchangeId());
        assertEquals("AMZN", placed.getSecId());
        assertEquals("S", placed.getOrderSide());
        assertEquals("USD", placed.getSettleCcy());
    }

    @Test
    public void considerationAboveLimitAsksThenResends() throws Exception {
        // 10,000 at 100.0 is a consideration of 1,000,000 HKD, which brings up the warning.
        ticket().initFromIntent(ticketIntent("700", "HKG", "HKD", "B", 100.0, 10000, "N", null), main);
        submit();
        confirm();
        // The first reply is -100: the dialog shows the amount, continue resends with warning N.
        AlertDialog warning = dialog(d -> d.findViewById(R.id.Consideration_Warning) != null);
        // The amount may be shown with grouping commas, so these are stripped before looking for
        // 1000000.
        assertTrue(((TextView) warning.findViewById(R.id.Consideraction_Order)).getText().toString().replace(",", "").contains("1000000"));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the resent order reaches TradeStorage, found by its quantity of 10000.
        await(() -> TradeStorage.getOrders().stream().anyMatch(o -> o.getQty() == 10000));
    }

    /** A buy above a margin account's buying power asks to go for approval; sent, it waits for it (W). */
    @Test
    public void marginOrderAboveBuyingPowerGoesForApproval() throws Exception {
        // 2,000 at 380 comes to 760,000 HKD, enough for the consideration warning and above M001's
        // buying power.
        buyPastTheConsiderationWarning("M001", 2000);
        // The shadow's title may be null, so String.valueOf turns it into text before the 20008
        // check.
        AlertDialog approval = dialog(d -> String.valueOf(shadowOf(d).getTitle()).contains("20008"));
        approval.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the approval dialog stores the order under M001 with status W.
        await(() -> TradeStorage.getOrders().stream().anyMatch(o -> "M001".equals(o.getAccId()) && "W".equals(o.getStatus())));
    }

    /** A buy above a cash account's buying power is rejected, and the rejection is notified. */
    @Test
    public void orderAboveBuyingPowerIsRejected() throws Exception {
        // 4,000 at 380 comes to 1,520,000 HKD on the cash account A001.
        buyPastTheConsiderationWarning("A001", 4000);
        // The rejected order is told apart from the others by its quantity, 4000, and its status
        // Rej.
        await(() -> TradeStorage.getOrders().stream().anyMatch(o -> o.getQty() == 4000 && "Rej".equals(o.getStatus())));
        await(() -> notified(main.getString(R.string.notify_order_reject)));
    }

    @Test
    public void cancelFromOrderBookCancelsTheOrder() throws Exception {
        String ref = placeHk("B", 1.0, 100);
        trade.selectPage(1);
        await(() -> row(ref) != null);
        // The cancel button is clicked on a freshly built view of the order's row.
        rowView(ref).findViewById(R.id.btn_cancel).performClick();
        // Whatever alert dialog shows next is taken, which is the cancel confirmation.
        dialog(d -> true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stored order switches to status CN once the cancel reply is processed.
        await(() -> "CN".equals(order(ref).getStatus()));
        await(() -> notified(main.getString(R.string.notify_cancel_success)));
    }

    @Test
    public void modifyFromOrderBookChangesPriceAndQty() throws Exception {
        String ref = placeHk("B", 1.0, 100);
        trade.selectPage(1);
        await(() -> row(ref) != null);
        rowView(ref).findViewById(R.id.btn_modify).performClick();
        // The modify ticket opens as a popup filled from the order; only its quantity changes,
        // from 100 to 200.
        PopupWindow ticket = latestTicket();
        ((EditText) ticket.getContentView().findViewById(R.id.EditTextQty)).setText("200");
        ticket.getContentView().findViewById(R.id.Btn_BidAsk).performClick();
        confirm();
        // A modify keeps the ref, so order(ref) shows the new quantity once the reply is stored.
        await(() -> order(ref).getQty() == 200);
        await(() -> notified(main.getString(R.string.notify_modify_success)));
    }

    /**
     * The quote button of the HK and of the A-share modify ticket (opened from the order book) opens the
     * price picker on the order's stock; the ask tapped there fills the ticket.
     */
    @Test
    public void quoteButtonPicksTheTicketsPrice() throws Exception {
        String hk = placeHk("B", 1.0, 100);
        // The A-share order is placed before the order book page is selected, so both orders are
        // in its rows.
        BidAskChinaTicketForQuoteFM.newInstance(orderBook()).openTicket(ticketIntent("600000", "ASHG", "CNY", "B", 1.0, 100, "N", null), main);
        String aShare = submitAndConfirm();
        trade.selectPage(1);
        // The same steps run for the HK order and then for the A-share order.
        for (String ref : new String[] {hk, aShare}) {
            await(() -> row(ref) != null);
            rowView(ref).findViewById(R.id.btn_modify).performClick();
            PopupWindow ticket = latestTicket();
            ticket.getContentView().findViewById(R.id.Btn_RTQuote).performClick();
            // Robolectric only records startActivity, so started() catches the quote button's
            // intent and the picker is built from it.
            ActivityController<RTQuoteActivityForFM> picker = Robolectric.buildActivity(RTQuoteActivityForFM.class, started(RTQuoteActivityForFM.class)).setup();
            assertTrue(picker.get().getWindow().isFloating()); // a window its fragment places over the ticket, not a screen
            TextView ask = picker.get().findViewById(R.id.btn_askPrice);
            // The ask price text stays empty until a quote for the order's stock arrives.
            await(() -> ask.getText().length() > 0);
            ask.performClick();
            // Tapping a price finishes the picker at once.
            assertTrue(picker.get().isFinishing());
            // The picker is run down to destroyed before the ticket's price is read.
            picker.pause().stop().destroy();
            EditText price = ticket.getContentView().findViewById(R.id.EditTextPrice);
            // The ask text may carry grouping commas, so both prices are compared as numbers
            // within 0.0005.
            assertEquals(Double.parseDouble(ask.getText().toString().replace(",", "")), Double.parseDouble(price.getText().toString()), 0.0005);
            // The popup is dismissed so that the next loop's latestTicket() finds the A-share
            // ticket.
            ticket.dismiss();
        }
    }

    /** A price tapped in the picker fills the ticket even when the next quote comes while the picker closes. */
    @Test
    public void pickedPriceOutlastsTheNextQuote() throws Exception {
        String hk = placeHk("B", 1.0, 100);
        trade.selectPage(1);
        await(() -> row(hk) != null);
        rowView(hk).findViewById(R.id.btn_modify).performClick();
        PopupWindow ticket = latestTicket();
        ticket.getContentView().findViewById(R.id.Btn_RTQuote).performClick();
        // The picker is built from the intent the quote button sent.
        ActivityController<RTQuoteActivityForFM> picker = Robolectric.buildActivity(RTQuoteActivityForFM.class, started(RTQuoteActivityForFM.class)).setup();
        TextView ask = picker.get().findViewById(R.id.btn_askPrice);
        await(() -> ask.getText().length() > 0);
        String picked = ask.getText().toString();
        ask.performClick();
        await(() -> !ask.getText().toString().equals(picked)); // the stock's next quote
        // The picker closes only after the next quote has changed the ask on screen, so the ticket
        // must hold the picked price, not the latest one.
        picker.pause().stop().destroy();
        EditText price = ticket.getContentView().findViewById(R.id.EditTextPrice);
        assertEquals(Double.parseDouble(picked.replace(",", "")), Double.parseDouble(price.getText().toString()), 0.0005);
    }

    /** The trade menu's landscape button opens the landscape trade screen, whose own button closes it. */
    @Test
    public void landscapeButtonOpensTheLandscapeTradeScreen() throws Exception {
        main.findViewById(R.id.trade_landscape_btn).performClick();
        // The screen is built from the intent the trade_landscape_btn click sent.
        FragmentActivity land = Robolectric.buildActivity(TradeLandscapeActivityForFM.class, started(TradeLandscapeActivityForFM.class)).setup().get();
        assertTrue(land.getSupportFragmentManager().findFragmentByTag("tradeLand") instanceof TradeLandscapeFM);
        land.findViewById(R.id.trade_landscape_btn).performClick();
        // The landscape screen's own button finishes it.
        assertTrue(land.isFinishing());
    }

    @Test
    public void orderDetailShowsTheFill() throws Exception {
        // A buy at 500.0 is filled (status F), unlike the 1.0 buys.
        String ref = placeHk("B", 500.0, 100);
        await(() -> "F".equals(order(ref).getStatus()));
        await(() -> notified("[FF]") && notified("100/" + main.getString(R.string.notify_msg_filled))); // the fill's two notices
        trade.selectPage(1);
        await(() -> row(ref) != null);
        // Clicking the row puts OrderDetailsFragment into the trade menu's child container
        // order_detail_main.
        rowView(ref).performClick();
        await(() -> trade.getChildFragmentManager().findFragmentById(R.id.order_detail_main) instanceof OrderDetailsFragment);
        View detail = trade.getChildFragmentManager().findFragmentById(R.id.order_detail_main).getView();
        // The detail is filled in asynchronously; the ref shown means it belongs to this order.
        await(() -> ref.equals(((TextView) detail.findViewById(R.id.tv_orderdetail_refno)).getText().toString()));
        // The no-trades row is hidden, so the fill is listed.
        assertEquals(View.GONE, detail.findViewById(R.id.tr_tradedetail_transnothing).getVisibility());
        OrderDetailsFragment page = (OrderDetailsFragment) trade.getChildFragmentManager().findFragmentById(R.id.order_detail_main);
        page.loadArguments(page.getArguments()); // as on each start: the trades are asked for afresh
        UpdateResponse fill = new UpdateResponse(); // and a fill comes in before the trade book's answer
        fill.setMsgType("tradeUpdate");
        // The fill is the stored trade with this order's OrigOrderId; get() fails the test if
        // there is none.
        fill.setTrade(TradeStorage.getTrades().stream().filter(t -> ref.equals(t.getOrigOrderId())).findFirst().get());
        page.processMessage(fill);
        // The early fill must still leave the no-trades row hidden while the trade book's answer
        // is pending.
        assertEquals(View.GONE, detail.findViewById(R.id.tr_tradedetail_transnothing).getVisibility());
    }

    /** The holdings list the fills; their A-share remark gives the minutes of delay the A-share quote search gives, the HK one the stream's (0). */
    @Test
    public void portfolioShowsHoldingAfterFill() throws Exception {
        // held() counts A001's on-hand quantity, 0 when there is no holding yet.
        long before = held("00700");
        placeHk("B", 500.0, 100);
        // The A-share buy at 10.0 follows the HK buy at 500.0, and the holdings should then hold
        // both.
        BidAskChinaTicketForQuoteFM.newInstance(orderBook()).openTicket(ticketIntent("600000", "ASHG", "CNY", "B", 10.0, 100, "N", null), main);
        submitAndConfirm();
        // The HK holding must rise by exactly 100; the A-share holding only needs to exist.
        await(() -> held("00700") == before + 100 && held("600000") > 0);
        trade.selectPage(2);
        ListView list = (ListView) trade.pages.get(2).getView().findViewById(R.id.lv_client_portfolio);
        // The list may show the HK code as 700 or as 00700.
        await(() -> texts(list.getAdapter()).contains("700") || texts(list.getAdapter()).contains("00700"));
        // The A-share remark is the delay text followed by 15.
        await(() -> texts(list.getAdapter()).contains(main.getString(R.string.portfoliocontroller_ashare_delay_info1) + "15"));
        // The HK remark puts " 0" between its two strings.
        await(() -> texts(list.getAdapter()).contains(main.getString(R.string.portfoliocontroller_delay_info1) + " 0" + main.getString(R.string.portfoliocontroller_delay_info2)));
    }

    @Test
    public void todaysTradesListTheFill() throws Exception {
        String ref = placeHk("B", 500.0, 100);
        await(() -> "F".equals(order(ref).getStatus()));
        trade.selectPage(3);
        ListView list = (ListView) trade.pages.get(3).getView().findViewById(R.id.lv_trade_hist);
        // The adapter is null until the trade history loads; the fill's row contains the order's
        // ref.
        await(() -> list.getAdapter() != null && texts(list.getAdapter()).contains(ref));
    }

    /** A long press on a row of the order book or of today's trades makes its page the one a closing context menu recolours. */
    @Test
    public void closingTheRowMenuRecoloursThePage() throws Exception {
        // The long presses change MQS.currentFragment, so the menu's current fragment is saved
        // here and put back at the end.
        app.fragment.BaseFragment shown = MQS.currentFragment;
        for (int page : new int[] {1, 3}) {
            trade.selectPage(page);
            // Page 1 lists the order book in lv_trade_sts, and page 3 lists today's trades in
            // lv_trade_hist.
            ListView list = (ListView) trade.pages.get(page).getView().findViewById(page == 1 ? R.id.lv_trade_sts : R.id.lv_trade_hist);
            // The listener is called directly with a null view at position 0 and id 0, so the list
            // needs no rows.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            // Closing the context menu recolours the page; the check is only that the page's view
            // then has a background.
            main.onContextMenuClosed(null);
            assertNotNull(trade.pages.get(page).getView().getBackground());
        }
        MQS.currentFragment = shown; // the page the menu left, not one of its tabs
    }

    @Test
    public void changePasswordFromSettingsChecksTheOldOne() throws Exception {
        // Menu entry 15 opens the settings page holding the change-password button.
        MenuFragment.menuRadioGroup.findViewById(15).performClick();
        await(() -> main.findViewById(R.id.btn_modifyPwd) != null);
        changePassword("wrong-old", "newpass99");
        // A wrong old password brings up a refusal dialog.
        AlertDialog refused = dialog(d -> true);
        refused.dismiss();
        // The password popup is still showing after the refusal, so the next changePassword reuses
        // it rather than opening another.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        changePassword("demo1234", "newpass99");
        // SettingsFragment's listener shows the success dialog (the stand-in took the old one).
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != refused && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // the app started again, the login takes the new password
        ShellRun.closeTrading();
        Robolectric.buildActivity(Welcome.class).setup();
        login("newpass99");
        await(() -> MenuFragment.menuRadioGroup.findViewById(15) != null);
        MenuFragment.menuRadioGroup.findViewById(15).performClick();
        await(() -> main.findViewById(R.id.btn_modifyPwd) != null);
        // The last dialog is saved so that the wait below can tell a new answer from it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The password is changed back to demo1234, the one openTradeMenu logs in with.
        changePassword("newpass99", "demo1234");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** From the logged-out MainActivity just started, logs demo in with the password and runs the logged-in MainActivity. */
    private void login(String password) throws Exception {
        // The first MainActivity is built from the start intent Welcome or closeTrading left; its
        // login form is ready once home_login exists.
        main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        await(() -> main.findViewById(R.id.home_login) != null);
        StartAndLoginTest.login(main, "demo", password);
        // A successful login starts MainActivity again; that second instance and its controller
        // become main and mainController.
        mainController = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        main = mainController.get();
    }

    /** With the landscape chart on (Settings), the phone turned on the trade page opens the landscape trade page listing the order, and the holdings on its Holdings tab with the streamed nominal and market value; upright closes it, and the quotes go to the trade page again. */
    @Test
    public void landscapeTradePageListsTheOrders() throws Exception {
        String ref = placeHk("B", 1.0, 100);
        MenuFragment.menuRadioGroup.findViewById(15).performClick();
        // The chart-mode spinner exists only after the settings page has been drawn.
        await(() -> main.findViewById(R.id.setting_chart_mode) != null);
        ((Spinner) main.findViewById(R.id.setting_chart_mode)).setSelection(0); // Landscape chart: On
        // The turn opens the landscape page only from the trade page, so the test waits until the
        // trade menu is current.
        MenuFragment.menuRadioGroup.findViewById(11).performClick();
        await(() -> MQS.currentFragment instanceof TradeMenuFragment);
        MainActivity.orientationListener.onOrientationChanged(90); // as the sensor reports a turn
        // The landscape activity is created but set up only after main is paused and stopped, as
        // when one activity covers another on a device.
        ActivityController<TradeLandscapeActivityForFM> land = Robolectric.buildActivity(TradeLandscapeActivityForFM.class, started(TradeLandscapeActivityForFM.class));
        mainController.pause().stop();
        land.setup();
        ListView orders = (ListView) land.get().findViewById(R.id.lv_trade_landscape_orderbook);
        // The order placed at the start must be among the landscape order book's rows.
        await(() -> texts(orders.getAdapter()).contains(ref));
        land.get().findViewById(R.id.tv_tab_5).performClick(); // Holdings
        ListView holdings = (ListView) land.get().findViewById(R.id.lv_client_portfolio);
        // The test waits until the Holdings tab's list is shown and contains the holding 00005.
        await(() -> holdings.isShown() && texts(holdings.getAdapter()).contains("00005"));
        await(() -> { // 00005's nominal as streamed, and its market value, 2,000 of it, formatted
            // texts() joins every TextView in row order with '|', so the part after "00005|" holds
            // that row's fields.
            String[] row = texts(holdings.getAdapter()).split("00005\\|")[1].split("\\|"); // name, on hand, sellable, nominal, market value
            // A nominal of "0" means no quote has streamed yet. For example, a nominal of 40.5
            // with 2,000 held must show 81,000.00, matching the pattern and 40.5 × 2000 within
            // 0.005.
            return !row[3].equals("0") && row[4].matches("\\d{1,3}(,\\d{3})*\\.\\d\\d") && Math.abs(Double.parseDouble(row[4].replace(",", "")) - Double.parseDouble(row[3]) * 2000) < 0.005;
        });

        // The landscape activity's orientation listener is a private field, so it is read by
        // reflection.
        Field listener = TradeLandscapeActivityForFM.class.getDeclaredField("orientationListener");
        listener.setAccessible(true);
        ((OrientationEventListener) listener.get(land.get())).onOrientationChanged(0); // upright
        assertTrue(land.get().isFinishing());
        // The activities follow a device's order: landscape paused, main restarted and resumed,
        // queued work run, then landscape stopped and destroyed.
        land.pause();
        mainController.restart().start().resume();
        idle(); // the quotes queued for the landscape page (its holdings' now) arrive before it is destroyed, as on a device
        land.stop().destroy();
        // The trade fragment is read again from main after the restart.
        trade = (TradeMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        placeHk("B", 1.0, 100); // the order book's replies go to the trade page alone
        long end = System.currentTimeMillis() + 5000; // streamed quotes arrive meanwhile
        while (System.currentTimeMillis() < end) idle();
        // After five seconds of replies and quotes, the current fragment must still belong to main
        // and not to the destroyed landscape activity.
        assertTrue(MQS.currentFragment.getActivity() == main);
    }

    // --- the user's steps ---

    private String placeHk(String side, double price, long qty) throws Exception {
        // Action N with no REF_NO makes a new order; initFromIntent opens the ticket popup that
        // submitAndConfirm then works.
        ticket().initFromIntent(ticketIntent("700", "HKG", "HKD", side, price, qty, "N", null), main);
        return submitAndConfirm();
    }

    /**
     * Each call makes a new quick ticket on the order book page.
     */
    private BidAskTicketForQuoteFM ticket() {
        return BidAskTicketForQuoteFM.newInstance(orderBook());
    }

    /** A buy of 700 at 380 from the account, sent on past the consideration warning its amount brings up. */
    private void buyPastTheConsiderationWarning(String account, int qty) throws Exception {
        // Any account change is left to submit(account), since chooseAccount decides the account.
        ticket().initFromIntent(ticketIntent("700", "HKG", "HKD", "B", 380.0, qty, "N", null), main);
        submit(account);
        confirm();
        dialog(d -> d.findViewById(R.id.Consideration_Warning) != null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The order count is taken before sending so that the wait ends only once the new order is
     * stored.
     */
    private String submitAndConfirm() throws Exception {
        int before = TradeStorage.getOrders().size();
        submit();
        confirm();
        await(() -> TradeStorage.getOrders().size() > before);
        return newestRef();
    }

    /**
     * The order list must not be empty. Refs are compared as strings, where "12" ranks above "09"
     * but below "9", so refs of one length compare as numbers do.
     */
    private static String newestRef() {
        Order newest = TradeStorage.getOrders().get(0);
        for (Order o : TradeStorage.getOrders()) {
            if (o.getOrigOrderId().compareTo(newest.getOrigOrderId()) > 0) newest = o;
        }
        return newest.getOrigOrderId();
    }

    private void submit() throws Exception {
        submit("A001");
    }

    private void submit(String account) throws Exception {
        // The ticket is the latest popup; idle() lets it finish building before its account field
        // is read.
        PopupWindow ticket = latestTicket();
        idle();
        chooseAccount(ticket.getContentView(), account);
        ticket.getContentView().findViewById(R.id.Btn_BidAsk).performClick();
    }

    /** A new order goes to the account picked in the ticket (a quick ticket's ACCOUNT extra counts only from the portfolio). */
    private void chooseAccount(View ticket, String account) throws Exception {
        TextView shown = (TextView) ticket.findViewById(R.id.sp_acc_id);
        // Nothing is done when the ticket has no shown account field or already shows this
        // account.
        if (shown == null || !shown.isShown() || account.equals(shown.getText().toString())) return;
        shown.performClick();
        // The account list opens as a new popup, and its rows follow ServerSession.accountIds, so
        // the account's index there is its position.
        ListView accounts = (ListView) latestTicket().getContentView().findViewById(R.id.account_list_view);
        int position = ServerSession.accountIds.indexOf(account);
        accounts.performItemClick(null, position, position);
        idle();
    }

    /**
     * Either of the two confirmation layouts is accepted, and its positive button is pressed.
     */
    private void confirm() throws Exception {
        dialog(d -> d.findViewById(R.id.ConfirmView_Layout_Root) != null || d.findViewById(R.id.BidAsk_Val) != null)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void changePassword(String oldPwd, String newPwd) throws Exception {
        PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A password popup that is still showing, as after a refusal, is reused; otherwise the
        // button opens a new one.
        if (shown == null || !shown.isShowing()) main.findViewById(R.id.btn_modifyPwd).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.old_login_pwd_edittext)).setText(oldPwd);
        ((EditText) popup.getContentView().findViewById(R.id.new_login_pwd_edittext)).setText(newPwd);
        ((EditText) popup.getContentView().findViewById(R.id.new_login_pwd_confirm_edittext)).setText(newPwd);
        // The new password goes into both the new and the confirm fields, then confirm is pressed;
        // idle() lets the answer be processed.
        popup.getContentView().findViewById(R.id.change_pwd_confirm).performClick();
        idle();
    }

    /**
     * Builds the extras a ticket reads. ACCOUNT is always A001 and SRC is srcDefault, and REF_NO
     * is added only when a ref is given.
     */
    private static Intent ticketIntent(String code, String exchange, String ccy, String side, double price, long qty, String action, String ref) {
        Bundle b = new Bundle();
        b.putString("STOCK_CODE", code);
        b.putString("BID_ASK", side);
        b.putDouble("PRICE", price);
        b.putLong("QTY", qty);
        b.putString("ORDER_ACTION", action);
        if (ref != null) b.putString("REF_NO", ref);
        b.putString("EXCHANGE_CODE", exchange);
        b.putString("CURRENCY", ccy);
        b.putString("ACCOUNT", "A001");
        b.putString("SRC", BidAskTicketForQuoteFM.srcDefault);
        return new Intent().putExtras(b);
    }

    // --- what the screen and the stores show ---

    private static Fragment globalTicket(Fragment tickets) {
        // Returns the first BidAskGlobalTicketFM among the ticket page's children, or null until
        // it has been added.
        for (Fragment f : tickets.getChildFragmentManager().getFragments()) {
            if (f instanceof BidAskGlobalTicketFM) return f;
        }
        return null;
    }

    private OrderBookFM orderBook() {
        return (OrderBookFM) trade.pages.get(1);
    }

    private ListAdapter orderRows() {
        // The order book's rows come from lv_trade_sts's adapter, which may be null before the
        // book loads.
        ListView list = (ListView) orderBook().getView().findViewById(R.id.lv_trade_sts);
        return list.getAdapter();
    }

    /**
     * Returns null when there is no adapter yet or no row with the ref, so await can poll it.
     */
    private OrderStruct row(String ref) {
        ListAdapter rows = orderRows();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            Object item = rows.getItem(i);
            if (item instanceof OrderStruct && ref.equals(((OrderStruct) item).getRefNumber())) return (OrderStruct) item;
        }
        return null;
    }

    /**
     * Builds a fresh view of the matching row from the adapter, not the one on screen, and throws
     * AssertionError when there is no such row.
     */
    private View rowView(String ref) {
        ListAdapter rows = orderRows();
        ListView list = (ListView) orderBook().getView().findViewById(R.id.lv_trade_sts);
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItem(i);
            if (item instanceof OrderStruct && ref.equals(((OrderStruct) item).getRefNumber())) return rows.getView(i, null, list);
        }
        throw new AssertionError("no row " + ref);
    }

    /**
     * Matches on OrigOrderId, and returns null when no stored order has it.
     */
    private static Order order(String ref) {
        for (Order o : TradeStorage.getOrders()) {
            if (o.getOrigOrderId().equals(ref)) return o;
        }
        return null;
    }

    /** Has a trade notification with this word been shown? */
    private static boolean notified(String word) {
        android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing text becomes "null" through String.valueOf rather than throwing.
        return shadowOf(nm).getAllNotifications().stream().anyMatch(n -> String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).contains(word));
    }

    private static long held(String secId) {
        for (Portfolio p : TradeStorage.getPortfolios()) {
            // Only A001's holdings count; 0 is returned when the security is not held.
            if (p.getSecId().equals(secId) && "A001".equals(p.getAccId())) return p.getOnHandQty();
        }
        return 0;
    }

    /**
     * Renders each row with no convertView or parent, and appends each TextView's text plus '|'
     * depth-first, so a row reads like "00005|name|...".
     */
    private static String texts(ListAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            collect(row, sb);
        }
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
        }
    }

    /**
     * Returns whichever popup was shown last: a ticket, the keypad or the account list.
     */
    private static PopupWindow latestTicket() throws Exception {
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private interface DialogTest {
        boolean accept(AlertDialog d);
    }

    /**
     * ProgressDialogs are skipped so that a loading dialog is never taken for the dialog wanted;
     * after the wait, the latest dialog is read again and returned.
     */
    private static AlertDialog dialog(DialogTest test) throws Exception {
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog) && test.accept(d);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Polls Robolectric's started-activity queue for up to 90 s, idling between checks. Intents
     * for other activities are taken off the queue and dropped.
     */
    private static Intent started(Class<?> activity) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) return i;
            Thread.sleep(50);
        }
        throw new AssertionError(activity.getSimpleName() + " was not started");
    }

    /**
     * The condition is checked before each idle, so one already true returns at once; after 30 s
     * the test fails with "timed out".
     */
    private static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(50);
        }
    }

    private static void idle() {
        // Moves the main looper's clock on by 100 ms, running every task due in that time, delayed
        // ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
