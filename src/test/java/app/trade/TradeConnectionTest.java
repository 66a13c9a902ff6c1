package app.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import app.fragment.BaseFragment;
import app.server.ServerSession;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocket;
import com.talrotia.android.ShellRun;
import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.CancelOrderRequest;
import com.telvezo.nstd.msg.ConnectionUpdate;
import com.telvezo.nstd.msg.ModifyOrderRequest;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.NewOrderRequest;
import com.telvezo.nstd.msg.NewOrderResponse;
import com.telvezo.nstd.msg.Order;
import com.telvezo.nstd.msg.Portfolio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import quote.QuoteItem;
import stubs.AccountHandlers;
import stubs.StandIn;

/** The trading link through TradeConnection against the stand-in trading server (stubs.TradingHandlers). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TradeConnectionTest {

    /** Collects what TradeConnection hands to a registered page. */
    public static class Recorder extends BaseFragment {
        /**
         * Messages in arrival order; reply() returns the first match.
         */
        final List<MsgBase> got = new ArrayList<>();

        @Override
        protected void processMessage(MsgBase msg) {
            got.add(msg);
        }

        @Override
        public void onDataReceived(List<QuoteItem> list) {
        }

        @Override
        public void onMessage(Message message) {
        }

        <T extends MsgBase> T reply(Class<T> type, String msgRef) {
            for (MsgBase m : got) {
                // A reply is matched by type and by the msgRef of the request it answers.
                if (type.isInstance(m) && msgRef.equals(m.getMsgRef())) return type.cast(m);
            }
            // Null until the reply arrives, which the polling awaits rely on.
            return null;
        }
    }

    private final Recorder page = new Recorder();

    @Before
    public void connect() throws Exception {
        StandIn.start();
        MQS.appContext = RuntimeEnvironment.getApplication();
        MQS.appResources = MQS.appContext.getResources();
        ShellRun.tradingSession();
        // Pages register before the login connects, as LoginFragment does.
        for (String type : new String[]{"newOrder", "modOrder", "cancelOrder", "connection"}) {
            // Registration precedes connectTrading so the page is listed before any reply arrives.
            TradeConnection.register(type, page);
        }
        ShellRun.connectTrading();
        TradeConnection.startSession();
        // Accounts arrive asynchronously, so setup polls for up to 10 s.
        await(() -> !TradeStorage.getAccounts().isEmpty());
    }

    @After
    public void close() throws Exception {
        ShellRun.closeTrading();
    }

    @Test
    public void connectGetsAccounts() {
        assertTrue(TradeConnection.isConnected());
        assertTrue(TradeConnection.accountInfoPending);
        // cash() gives NaN when no HKD account A001 was stored.
        assertFalse(Double.isNaN(cash()));
        assertTrue(TradeStorage.getAccounts().stream().anyMatch(a -> a.getAccId().equals("M001") && a.getAccType().equals("M")));
    }

    @Test
    public void placedOrderShowsInOrderBook() {
        NewOrderResponse reply = place(order("B", 1.0, 100, "Y"));
        assertTrue(reply.isSuccessful());
        // A buy at 1.0 is expected to rest with status Q and its full 100 outstanding, unlike the
        // 10000.0 buy below.
        Order o = await(reply.getOrigOrderId(), "Q");
        assertEquals("00700", o.getSecId());
        assertEquals(100, o.getOsQty());
    }

    @Test
    public void crossingOrderFillsAndChangesPortfolio() {
        long before = held("00700");
        double cash = cash();
        NewOrderResponse reply = place(order("B", 10000.0, 10, "Y"));
        assertTrue(reply.isSuccessful());
        Order o = await(reply.getOrigOrderId(), "F");
        assertEquals(10, o.getFillQty());
        // The holding updates separately from the order status, so it is awaited on its own.
        await(() -> held("00700") == before + 10);
        assertTrue(cash() < cash);
    }

    @Test
    public void cancelledOrderIsCancelled() {
        String id = place(order("B", 1.0, 100, "Y")).getOrigOrderId();
        await(id, "Q");
        CancelOrderRequest cancel = new CancelOrderRequest();
        cancel.setSessionId(ServerSession.sessionParams.get("sessionId"));
        cancel.setOrigOrderId(id);
        TradeConnection.sendMessage(cancel);
        // A cancelled order reaches status CN with nothing outstanding.
        assertEquals(0, await(id, "CN").getOsQty());
    }

    @Test
    public void modifiedOrderTakesNewPriceAndQty() {
        String id = place(order("B", 1.0, 100, "Y")).getOrigOrderId();
        await(id, "Q");
        ModifyOrderRequest mod = new ModifyOrderRequest();
        mod.setSessionId(ServerSession.sessionParams.get("sessionId"));
        mod.setOrigOrderId(id);
        mod.setPrice(2.0);
        mod.setQty(200);
        mod.setConsiderationWarning("Y");
        TradeConnection.sendMessage(mod);
        // The stored price is text, hence the parse after the quantity has changed.
        await(() -> find(id) != null && find(id).getQty() == 200);
        assertEquals(2.0, Double.parseDouble(find(id).getPrice()), 1e-9);
    }

    @Test
    public void considerationAboveLimitIsAskedAndResentWithWarningN() {
        NewOrderRequest big = order("B", 100.0, 10000, "Y");
        NewOrderResponse first = place(big);
        // 100.0 × 10000 = 1,000,000 with warning "Y" returns -100, an exchange rate and no order
        // id.
        assertEquals("-100", first.getReturnCode());
        assertEquals(1.0, first.getExRate(), 1e-9);
        assertEquals(null, first.getOrigOrderId());
        // As the tickets do: the same request again, flagged "N".
        big.setConsiderationWarning("N");
        NewOrderResponse second = place(big);
        assertTrue(second.isSuccessful());
        await(second.getOrigOrderId(), "Q");
    }

    @Test
    public void unpinnedCertificateIsRefusedWhenPinningIsOn() {
        // The current link is reset and the page re-registered for connection updates, so the
        // update that connect produces reaches it.
        TradeConnection.resetConnection();
        ServerSession.useSsl = false;
        TradeConnection.register("connection", page);
        // Cleared so that get(0) below is the first message after this connect.
        page.got.clear();
        TradeConnection.connect();
        await(() -> !page.got.isEmpty());
        // The connection update reports -1 and the link stays down.
        assertEquals("-1", ((ConnectionUpdate) page.got.get(0)).getReturnCode());
        assertFalse(TradeConnection.isConnected());
    }

    /** A heartbeat sent ahead of the link's one resume is answered -3 after that resume's reply: the session stays ready for the login. */
    @Test
    public void lateHeartbeatRefusalLeavesTheSessionReady() throws Exception {
        // Starts the thread that takes the queued heartbeat replies.
        TradeConnection.startResponseThread();
        TradeConnection.checkMsgAndNotify("{\"msgType\":\"heartbeat\",\"msgRef\":\"1\",\"returnCode\":\"-3\",\"returnMsg\":\"\"}");
        Thread.sleep(2500); // the heartbeat thread takes its messages once a second
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal left sessionReady true.
        assertTrue(TradeConnection.sessionReady.get());
    }

    /** A heartbeat's -3 handled after the logout closed the link sends nothing: the next login's link resumes its own session. */
    @Test
    public void refusalAfterLogoutLeavesTheNextLoginItsResume() throws Exception {
        TradeConnection.startResponseThread();
        AccountHandlers.sessions.remove(ServerSession.sessionParams.get("sessionId")); // the logout ends the session
        ShellRun.closeTrading(); // and closes the link
        TradeConnection.checkMsgAndNotify("{\"msgType\":\"heartbeat\",\"msgRef\":\"15\",\"returnCode\":\"-3\",\"returnMsg\":\"\"}");
        Thread.sleep(2500); // the heartbeat thread takes its messages once a second
        shadowOf(Looper.getMainLooper()).idle();
        ShellRun.tradingSession();
        TradeConnection.connect();
        // The new link's resume must set sessionReady within the 10 s limit.
        await(() -> TradeConnection.sessionReady.get());
    }

    /** A reset link whose close is reported late, on another thread, neither holds up the next link nor closes it. */
    @Test
    public void lateCloseOfAResetLinkLeavesTheNextLinkAlone() throws Exception {
        // Reflection reads the private static current WebSocket so its close callback can be
        // wrapped.
        java.lang.reflect.Field field = TradeConnection.class.getDeclaredField("webSocket");
        field.setAccessible(true);
        WebSocket old = (WebSocket) field.get(null);
        CompletedCallback closed = old.getClosedCallback();
        Thread late = new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            closed.onCompleted(null);
        });
        // The link's own close handler now runs 1 s late on another thread, after the next link is
        // up.
        old.setClosedCallback(ex -> late.start());
        TradeConnection.resetConnection();
        TradeConnection.register("connection", page);
        page.got.clear();
        ShellRun.tradingSession();
        ShellRun.connectTrading();
        // Joining ensures the delayed close handler has finished before the checks.
        late.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TradeConnection.isConnected());
        // The late close posted no connection update and left the new link connected.
        assertTrue(page.got.isEmpty());
    }

    /**
     * Builds an order on account A001 for 00700 on HKG; only side, price, quantity and warning
     * vary.
     */
    private NewOrderRequest order(String side, double price, int qty, String warning) {
        NewOrderRequest r = new NewOrderRequest();
        r.setSessionId(ServerSession.sessionParams.get("sessionId"));
        r.setAccId("A001");
        r.setClientId("A001");
        r.setAccType("C");
        r.setOrderSide(side);
        r.setOrderType("L");
        r.setPrice(price);
        r.setQty(qty);
        r.setExchangeId("HKG");
        r.setSecId("00700");
        r.setConsiderationWarning(warning);
        r.setSettleCcy("");
        return r;
    }

    private NewOrderResponse place(NewOrderRequest r) {
        TradeConnection.sendMessage(r);
        // The request's msgRef is what the matching reply carries.
        String ref = r.getMsgRef();
        await(() -> page.reply(NewOrderResponse.class, ref) != null);
        return page.reply(NewOrderResponse.class, ref);
    }

    private static Order find(String id) {
        for (Order o : TradeStorage.getOrders()) {
            if (o.getOrigOrderId().equals(id)) return o;
        }
        return null;
    }

    /**
     * Both find calls re-read TradeStorage, so the order returned is the latest stored one.
     */
    private static Order await(String id, String status) {
        await(() -> find(id) != null && status.equals(find(id).getStatus()));
        return find(id);
    }

    private static long held(String secId) {
        for (Portfolio p : TradeStorage.getPortfolios()) {
            // Counts only account A001's holding, and 0 when none is stored.
            if (p.getSecId().equals(secId) && "A001".equals(p.getAccId())) return p.getOnHandQty();
        }
        return 0;
    }

    private static double cash() {
        for (Account a : TradeStorage.getAccounts()) {
            if (a.getAccId().equals("A001") && a.getCcy().equals("HKD")) return a.getCashBal();
        }
        return Double.NaN;
    }

    /** Runs the main looper (where TradeConnection handles what arrives) until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // Deadline 10 s from now; past it the test fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs what was posted to the main looper, where TradeConnection handles
            // arriving messages.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause lets the network and response threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
