/*
 * Keeps one WebSocket link to the trading server for the whole app through static state. Outgoing
 * requests are numbered and turned into JSON by sendMessage, then held in pendingMessages until
 * flushPendingMessages can send them on a connected socket. Incoming text is posted to the main
 * looper. There it is parsed into the class MessageRegistry names and handled by type: logout,
 * force logout, connection loss, rate updates or session resume. It is then cached in TradeStorage
 * and handed to the fragments and activities registered for that type. connect must open the link
 * before queued requests and the ResumeSessionRequest can go out, and the reset methods tear that
 * state down again.
 */
package app.trade;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import app.fragment.TradeFragActivity;
import app.info.LogoutDialogs;
import app.net.AlertNotifier;
import app.net.HeartbeatThread;
import app.quote4.AppLogger;
import app.server.ServerSession;

import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.AccountRequest;
import com.telvezo.nstd.msg.AccountResponse;
import com.telvezo.nstd.msg.ChangePasswordRequest;
import com.telvezo.nstd.msg.ClientInfoRequest;
import com.telvezo.nstd.msg.ClientInfoResponse;
import com.telvezo.nstd.msg.ConnectionUpdate;
import com.telvezo.nstd.msg.ExChangeRateRequest;
import com.telvezo.nstd.msg.ExChangeRateResponse;
import com.telvezo.nstd.msg.ExRateUpdateResponse;
import com.telvezo.nstd.msg.ExRates;
import com.telvezo.nstd.msg.ForceUserLogout;
import com.telvezo.nstd.msg.LogoutResponse;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.NewOrderExclusionStrategy;
import com.telvezo.nstd.msg.NewOrderRequest;
import com.telvezo.nstd.msg.Order;
import com.telvezo.nstd.msg.OrderBookRequest;
import com.telvezo.nstd.msg.OrderBookResponse;
import com.telvezo.nstd.msg.OrderHistRequest;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.nstd.msg.PortfolioRequest;
import com.telvezo.nstd.msg.PortfolioResponse;
import com.telvezo.nstd.msg.ResponseMsg;
import com.telvezo.nstd.msg.ResumeSessionRequest;
import com.telvezo.nstd.msg.ResumeSessionResponse;
import com.telvezo.nstd.msg.Trade;
import com.telvezo.nstd.msg.TradeBookRequest;
import com.telvezo.nstd.msg.TradeBookResponse;
import com.telvezo.nstd.msg.ZalteFenRequest;
import com.telvezo.nstd.msg.UpdateResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.tfa.TfaCommonUtils;
import com.telvezo.util.Util;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.koushikdutta.async.http.WebSocket;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Every member is static, so each caller in the process shares the same socket, queue, flags and
 * registrations.
 */
public class TradeConnection {

    /**
     * Source of msgRef values: each sent message takes the next value, so the first after a reset
     * is 1, because both reset methods set this back to 0.
     */
    private static AtomicInteger msgRefCounter = new AtomicInteger(0);
    /**
     * Highest msgRef seen in a response so far. checkMsgRef compares each new one against it and
     * only logs replies that are not newer.
     */
    private static AtomicInteger lastMsgRef = new AtomicInteger(0);

    /**
     * Claimed with getAndSet in connect so only one attempt runs at a time. The connect callback
     * and the close callback clear it again.
     */
    private static AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * True from a successful connect until the close callback or a reset. While it is false,
     * flushPendingMessages leaves every message queued.
     */
    private static AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Set by the reset methods just before they close the socket. The close callback consumes it
     * to tell a requested close from a lost link.
     */
    private static AtomicBoolean closeRequested = new AtomicBoolean(false);
    public static AtomicBoolean sessionReady = new AtomicBoolean(false);
    public static AtomicBoolean initialResume = new AtomicBoolean(true);
    public static AtomicBoolean connectionLost = new AtomicBoolean(false);
    public static AtomicBoolean reconnecting = new AtomicBoolean(false);
    /**
     * handleLogout reads this to choose between resetWithoutFragments plus logoutSession, and
     * resetConnection plus logout.
     */
    public static boolean logoutPending = false;
    /**
     * Set by handleForceLogout. The next handleConnectionUpdate consumes it and returns early, so
     * no reconnect follows a forced logout.
     */
    private static AtomicBoolean forceLogoutPending = new AtomicBoolean(false);
    /**
     * Guards pendingMessages, which holds JSON strings in the order sendMessage produced them.
     */
    private static final ReentrantLock queueLock = new ReentrantLock();
    private static List<String> pendingMessages = new ArrayList<>();
    /**
     * Guards both registration maps. Each map is keyed by msgType and holds the receivers for that
     * type.
     */
    private static final ReentrantLock fragmentLock = new ReentrantLock();
    private static Map<String, List<Fragment>> fragmentsByType = new HashMap<>();
    private static Map<String, List<TradeFragActivity>> listenersByType = new HashMap<>();
    /**
     * Receives each tradeUpdate as a freshly parsed UpdateResponse. connect starts it the first
     * time it runs.
     */
    private static AlertNotifier tradeUpdateHandler = new AlertNotifier();
    /**
     * Receives every dispatched message as a ResponseMsg, but only while its thread is alive.
     * startResponseThread starts it.
     */
    private static HeartbeatThread responseDispatcher = new HeartbeatThread();
    /**
     * Shared instance for incoming JSON and synthetic connection messages. sendMessage builds its
     * own per call.
     */
    private static final Gson gson = new Gson();
    /**
     * One-shot permit for resumeSession. connect re-arms it on each successful open.
     */
    public static AtomicBoolean sessionResumePending = new AtomicBoolean(true);
    /**
     * startSession sets this to true, and register2 sets it back to false when a fragment
     * registers for portfolio.
     */
    public static boolean initialized = false;

    /**
     * startSession, changePassword and requestTradingData refresh this from
     * ServerSession.sessionParams. requestAccountInfo and the history requests reuse whatever
     * value was last copied.
     */
    private static String sessionId;
    /**
     * Volatile because the socket's callback thread writes it and the reset methods and the close
     * callback read it. The close callback compares its own socket against it.
     */
    private static volatile WebSocket webSocket;

    // Base64 SHA-256 hashes of the accepted server public keys.
    private static final String[] serverKeys = new String[]{
            "iJ7Y1IbH3/w3hM4OzAB+nQVc85Ryu6n8uCrcV9rHRCI",
            "hETpgVvaLC0bvcGG3t0cuqiHvr4XyP2MTwCiqhgRWwU",
            "aCrwcx6t6PxKDHGXcsnXM0bde0wy6At0DdG/KdBgvJo"
    };

    /**
     * Moves each received string onto the main looper. checkMsgAndNotify, every handler and all
     * fragment dispatch therefore run there one message at a time, in arrival order.
     */
    private static Handler webSocketHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            checkMsgAndNotify((String)msg.obj);
        }
    };

    /**
     * Posts resumeSession to the main looper so it runs after anything already queued there,
     * including the flush done in the connect callback.
     */
    private static Handler resumeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            resumeSession();
        }
    };

    /**
     * Set when startSession asks for the accounts; the login page takes the first accountInfo
     * reply while it is set.
     */
    public static volatile boolean accountInfoPending = false;

    /**
     * Sends six requests in this order: accounts, order book, trade book, portfolio, exchange
     * rates, client info. If the link is not yet connected they wait in the queue and go out in
     * that order once it is. The AccountRequest asks for all currencies consolidated.
     */
    public static void startSession() {
        initialized = true;
        accountInfoPending = true;
        sessionId = ServerSession.sessionParams.get("sessionId");
        AccountRequest req = new AccountRequest();
        req.setSessionId(sessionId);
        req.setConsolidateCcy("ALL");
        sendMessage(req);

        OrderBookRequest obr = new OrderBookRequest();
        obr.setSessionId(sessionId);
        sendMessage(obr);

        TradeBookRequest tbr = new TradeBookRequest();
        tbr.setSessionId(sessionId);
        sendMessage(tbr);

        PortfolioRequest pr = new PortfolioRequest();
        pr.setSessionId(sessionId);
        sendMessage(pr);

        ExChangeRateRequest exchangeRateRequest = new ExChangeRateRequest();
        exchangeRateRequest.setSessionId(sessionId);
        sendMessage(exchangeRateRequest);

        ClientInfoRequest clientInfoRequest = new ClientInfoRequest();
        clientInfoRequest.setClientId("");
        clientInfoRequest.setSessionId(sessionId);
        sendMessage(clientInfoRequest);
    }

    /**
     * The new password comes first in the argument list, the reverse of the order in which the
     * setters are called.
     */
    public static void changePassword(String newPwd, String oldPwd) {
        ChangePasswordRequest r = new ChangePasswordRequest();
        r.setOldPwd(oldPwd);
        r.setNewPwd(newPwd);
        sessionId = ServerSession.sessionParams.get("sessionId");
        r.setSessionId(sessionId);
        sendMessage(r);
    }

    /**
     * Runs after a resume that is not the first one. The OrderBookRequest here also carries
     * TradeStorage's last and active order ids. No account or client info is requested.
     */
    public static void requestTradingData() {
        sessionId = ServerSession.sessionParams.get("sessionId");
        OrderBookRequest obr = new OrderBookRequest();
        obr.setSessionId(sessionId);
        obr.setFromOrderId(TradeStorage.getLastOrderIds());
        obr.setOsOrderId(TradeStorage.getActiveOrderIds());
        sendMessage(obr);

        TradeBookRequest tbr = new TradeBookRequest();
        tbr.setSessionId(sessionId);
        sendMessage(tbr);

        PortfolioRequest pr = new PortfolioRequest();
        pr.setSessionId(sessionId);
        sendMessage(pr);

        ExChangeRateRequest exchangeRateRequest = new ExChangeRateRequest();
        exchangeRateRequest.setSessionId(sessionId);
        sendMessage(exchangeRateRequest);
    }

    /**
     * getAndSet lets at most one ResumeSessionRequest go out until the next connect re-arms the
     * flag; sessionReady is cleared only when that one goes, so it stays false until
     * handleResumeSession sees a successful response. If sessionParams itself is null, the catch
     * leaves both ids empty and nothing is sent.
     */
    public static void resumeSession() {
        if (!sessionResumePending.getAndSet(false)) {
            return;
        }
        sessionReady.set(false);

        String loginId = "";
        String newSessionId = "";
        try {
            loginId = ServerSession.sessionParams.get("loginId");
            newSessionId = ServerSession.sessionParams.get("sessionId");
        } catch (NullPointerException ex) {
            AppLogger.warn("TradeConnection", "resumeSession, ConnectionTool.loginDataMap is null, " + ex);
        }
        // The device id sent is the Base64 hash of ServerSession.userId as made by
        // TfaCommonUtils.hashToBase64.
        String deviceId = TfaCommonUtils.hashToBase64(ServerSession.userId);
        // When no session id is available nothing is sent. The permit is still consumed and
        // sessionReady stays false.
        if (!newSessionId.equals("")) {
            // The loading dialog is shown only while logged in, matching the dismissLoading in
            // handleResumeSession.
            if(MQS.loginState)
                LogoutDialogs.showLoading(0);
            ResumeSessionRequest rsr = new ResumeSessionRequest();
            rsr.setSessionId(newSessionId);
            rsr.setLoginId(loginId);
            rsr.setDeviceId(deviceId);
            sendMessage(rsr);
        }
    }

    /**
     * Synchronized so that msgRef numbering and the order of entries in the queue agree when
     * several threads send at once.
     */
    public static synchronized void sendMessage(MsgBase msg) {
        msg.setMsgRef(String.valueOf(msgRefCounter.incrementAndGet()));
        Gson gson = null;
        // The && short-circuits, so the cast to NewOrderRequest only happens for newOrder
        // messages. A new order with an empty good-till date is serialized with
        // NewOrderExclusionStrategy, and every other message with a plain Gson.
        if (msg.getMsgType().equals("newOrder") && ((NewOrderRequest) msg).getGoodtillDate().equals("")) {
            GsonBuilder builder = new GsonBuilder();
            builder.setExclusionStrategies(new NewOrderExclusionStrategy());
            gson = builder.create();
        }
        else {
            gson = new Gson();
        }
        String jsonData = gson.toJson(msg);
        AppLogger.verbose("TradeConnection", String.format(Locale.getDefault(), "[%s] sent, %s", msg.getMsgType(), jsonData));
        // The message is always queued first and then flushed. While disconnected it stays queued
        // until the connect callback flushes it or a reset clears it.
        queueLock.lock();
        try {
            pendingMessages.add(jsonData);
        }
        finally {
            queueLock.unlock();
        }
        flushPendingMessages();
    }

    /**
     * Uses the stored sessionId as it is, without re-reading sessionParams.
     */
    public static void requestAccountInfo(String clientId) {
        AccountRequest req = new AccountRequest();
        req.setSessionId(sessionId);
        req.setClientId(clientId);
        req.setConsolidateCcy("ALL");
        sendMessage(req);
    }

    /**
     * Builds a ConnectionUpdate and posts it to webSocketHandler as if the server had sent it. It
     * then goes through checkMsgAndNotify, handleConnectionUpdate and any fragments registered for
     * "connection". The connect code uses "-1" for a failed connect or a close before connecting
     * and "-2" for a lost link.
     */
    public static void sendConnectionUpdate(String tradeConnectRes) {
        ResponseMsg connectUpdateResponse = new ConnectionUpdate();
        connectUpdateResponse.setReturnCode(tradeConnectRes);
        String jsonData = gson.toJson(connectUpdateResponse);
        Message msg = webSocketHandler.obtainMessage();
        msg.obj = jsonData;
        webSocketHandler.sendMessage(msg);
    }

    /**
     * Pages hold a fixed 16 entries, and pageIndex is passed through unchanged.
     */
    public static void requestOrderHistory(String startDate, String endDate, String clientId, int pageIndex) {
        OrderHistRequest ohr = new OrderHistRequest();
        ohr.setClientId(clientId);
        ohr.setPage(pageIndex);
        ohr.setDateFrom(startDate);
        ohr.setDateTo(endDate);
        ohr.setPageSize(16);
        ohr.setSessionId(sessionId);
        sendMessage(ohr);
    }

    /**
     * sessionReady is left to resumeSession: the -3 of a heartbeat sent ahead of the link's one
     * resume can come after that resume's reply and sends nothing, so clearing it here left the
     * login waiting for it.
     */
    public static void scheduleResumeSession() {
        Message msg = resumeHandler.obtainMessage();
        resumeHandler.sendMessage(msg);
    }

    private static void dispatchToListener(TradeFragActivity listener, MsgBase msg) {
        listener.enqueueMessage(msg);
    }

    /**
     * A fragment that is neither RefreshContentFragment nor BaseFragment receives nothing.
     * RefreshContentFragment is tested first.
     */
    private static void dispatchToFragment(Fragment fragment, MsgBase msg) {
        if (fragment instanceof RefreshContentFragment) {
            RefreshContentFragment b = (RefreshContentFragment) fragment;
            b.enqueueMessage(msg);
        } else if (fragment instanceof BaseFragment) {
            BaseFragment f = (BaseFragment) fragment;
            f.enqueueMessage(msg);
        }
    }

    /**
     * Mirrors requestOrderHistory, using a ZalteFenRequest with the same fixed page size of 16.
     */
    public static void requestTradeHistory(String startDate, String endDate, String clientId, int pageIndex) {
        ZalteFenRequest thr = new ZalteFenRequest();
        thr.setClientId(clientId);
        thr.setPage(pageIndex);
        thr.setDateFrom(startDate);
        thr.setDateTo(endDate);
        thr.setPageSize(16);
        thr.setSessionId(sessionId);
        sendMessage(thr);
    }

    /**
     * Starts the dispatcher only if its thread is not alive, so repeated calls during one run
     * start it once.
     */
    public static void startResponseThread() {
        if (!responseDispatcher.isAlive()) {
            responseDispatcher.start();
        }
    }

    /**
     * Removes the fragment from the list for this one type only. The tradeUpdate entry that
     * register2 adds for the book types stays until it is unregistered separately. The cast holds
     * because register2 always creates ArrayList values.
     */
    public static void unregister(String msgType, Fragment fragment) {
        fragmentLock.lock();
        try {
            if(fragmentsByType != null) {
                if(fragmentsByType.get(msgType) != null) {
                    ArrayList<Fragment> interested = (ArrayList<Fragment>) fragmentsByType.get(msgType);
                    if(interested.contains(fragment)) {
                        interested.remove(fragment);
                    }
                }
            }
        }
        finally {
            fragmentLock.unlock();
        }
    }

    /**
     * Brings TradeStorage up to date before checkMsgAndNotify dispatches, so snapshots built from
     * storage include this message. The orderBook, accountInfo and portfolio branches call size()
     * on the list directly, so those replies need a list; tradeBook accepts a missing list. Null
     * elements are logged and skipped.
     */
    protected static void cacheResponseData(MsgBase msg) {
        String msgType = msg.getMsgType();

        if (msgType.equals("orderBook")) {
            List<Order> orders = ((OrderBookResponse) msg).getOrders();
            for (int j = 0; j < orders.size(); j++) {
                Order order = orders.get(j);
                if (order != null) {
                    TradeStorage.updateOrder(order);
                }
                else {
                    AppLogger.warn("TradeConnection", String.format(Locale.getDefault(), "OrderBookResponse has null order."));
                }
            }
        }

        if (msgType.equals("accountInfo")) {
            List<Account> accounts = ((AccountResponse) msg).getAccounts();
            for (int j = 0; j < accounts.size(); j++) {
                Account account = accounts.get(j);
                if (account != null) {
                    TradeStorage.updateAccount(account);
                }
                else {
                    AppLogger.warn("TradeConnection", String.format(Locale.getDefault(), "AccountInfoResponse has null Account."));
                }
            }
        }

        if (msgType.equals("portfolio")) {
            List<Portfolio> portfolios = ((PortfolioResponse) msg).getPortfolios();
            for (int j = 0; j < portfolios.size(); j++) {
                Portfolio p = portfolios.get(j);
                if (p != null) {
                    TradeStorage.updatePortfolio(p);
                }
                else {
                    AppLogger.warn("TradeConnection", String.format(Locale.getDefault(), "PortfolioResponse has null profolio."));
                }
            }
        }

        if (msgType.equals("tradeBook")) {
            List<Trade> trades = ((TradeBookResponse) msg).getTrades();
            if (trades != null) {
                for (int j = 0; j < trades.size(); j++) {
                    Trade trade = trades.get(j);
                    if (trade != null) {
                        TradeStorage.updateTrade(trade);
                    }
                    else {
                        AppLogger.warn("TradeConnection", String.format(Locale.getDefault(), "TradeBookResponse has null trade."));
                    }
                }
            }
        }

        // Each part of a trade update is optional and is applied only when present, so one update
        // may touch any mix of portfolio, order, trade and accounts.
        if (msgType.equals("tradeUpdate")) {
            UpdateResponse r = (UpdateResponse) msg;
            Portfolio p = r.getPortfolio();
            if(p != null) {
                TradeStorage.updatePortfolio(p);
            }
            Order o = r.getOrder();
            if(o != null) {
                TradeStorage.updateOrder(o);
            }
            Trade t = r.getTrade();
            if (t != null) {
                TradeStorage.updateTrade(t);
            }
            List<Account> accounts = r.getAccounts();
            if(accounts != null) {
                for (int j = 0; j < accounts.size(); j++) {
                    Account account = accounts.get(j);
                    if (account != null) {
                        TradeStorage.updateAccount(account);
                    }
                }
            }
            else {
                System.out.println("EMPTYYYYYYY!!!!!");
            }
        }

        // The stored rate list is emptied and then replaced wholesale by the reply's list, unlike
        // exRateUpdate, which merges.
        if (msgType.equals("exRate")) {
            ExChangeRateResponse r = (ExChangeRateResponse) msg;
            List<ExRates> exRates = null;
            if(TradeStorage.getExRates() != null) {
                TradeStorage.getExRates().clear();
            }
            exRates = r.getExRates();
            TradeStorage.setExRates(exRates);
        }

        // Client info is replaced the same way: the old list is cleared, then the reply's list is
        // stored.
        if (msgType.equals("clientInfo")) {
            ClientInfoResponse response = (ClientInfoResponse) msg;
            if(TradeStorage.getClients() != null) {
                TradeStorage.getClients().clear();
            }
            TradeStorage.setClients(response.getClients());
        }
    }

    /**
     * Only logs, and never drops a message. An unparsable msgRef becomes 0, which can never exceed
     * lastRef, so it is always logged as old. Example: lastRef 5, and replies 5 or 3 are logged,
     * while 6 is stored as the new last.
     */
    private static void checkMsgRef(String value) {
        int currRef = 0;
        try {
            currRef = Integer.valueOf(value);
        }
        catch (NumberFormatException e) {
            AppLogger.warn("TradeConnection", "newMsgRef [" + value + "] is not parsable.");
        }
        int lastRef = lastMsgRef.get();
        if (lastRef >= currRef) {
            AppLogger.warn("TradeConnection", String.format(Locale.getDefault(), "Old message received! Last msgRef [%d], just received [%d]", lastRef, currRef));
        }
        else {
            lastMsgRef.set(currRef);
        }
    }

    /**
     * A registration counts as present when the "PrefsETradeEp" preferences file holds a
     * "reg_data" key.
     */
    static boolean hasRegistration(Context context) {
        return context.getSharedPreferences("PrefsETradeEp", 0).contains("reg_data");
    }

    /**
     * closeRequested is set before closing, so the close callback neither reports a connection
     * update nor discards anything. The link counts as closed at once: its close callback may run
     * later on the socket's thread, and a connect() in between opens a new link. All fragment and
     * listener registrations are dropped. The next msgRef restarts at 1.
     */
    public static void resetConnection() {
        clearPendingMessages();
        lastMsgRef.set(0);
        fragmentLock.lock();
        try {
            fragmentsByType.clear();
            listenersByType.clear();
        }
        finally {
            fragmentLock.unlock();
        }
        closeRequested.set(true);
        connected.set(false);
        sessionReady.set(false);
        reconnecting.set(false);
        try {
            if (webSocket != null) {
                webSocket.close();
                webSocket = null;
            }
        }
        catch (Exception e) {
            AppLogger.warn("TradeConnection", "Websocket close exception:" + e.getMessage());
        }

        TradeStorage.clearAll();
        clearPendingMessages();
        msgRefCounter.set(0);
    }

    public static void clearPendingMessages() {
        queueLock.lock();
        try {
            pendingMessages.clear();
        }
        finally {
            queueLock.unlock();
        }
    }

    /**
     * Does the same teardown as resetConnection but keeps fragment and listener registrations.
     * Screens subscribed before a pending logout therefore stay subscribed.
     */
    public static void resetWithoutFragments() {
        clearPendingMessages();
        lastMsgRef.set(0);
        closeRequested.set(true);
        connected.set(false);
        sessionReady.set(false);
        reconnecting.set(false);

        try {
            if (webSocket != null) {
                webSocket.close();
                webSocket = null;
            }
        }
        catch (Exception e) {
            AppLogger.warn("TradeConnection", "Websocket close exception:" + e.getMessage());
        }

        TradeStorage.clearAll();
        clearPendingMessages();
        msgRefCounter.set(0);
    }

    public static void connect() {
        // The trade update thread is started on the first connect, even when a connection is
        // already open.
        if (!tradeUpdateHandler.isAlive()) {
            tradeUpdateHandler.start();
        }

        // Returns when already connected. Otherwise getAndSet both tests and claims the attempt,
        // so a second caller during an attempt returns too.
        if (connected.get() || connecting.getAndSet(true)) {
            return;
        }

        String hostUrl = ServerSession.tradeSocketUrl;
        AppLogger.verbose("TradeConnection", "Connecting to [" + hostUrl + "] ...");

        // Uses the library's shared default client, so the SSL context set below applies to that
        // whole client.
        AsyncHttpClient httpClient = AsyncHttpClient.getDefaultInstance();
        AsyncHttpClient.WebSocketConnectCallback connectCallback = new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket socket) {
                connecting.set(false);

                String msg;
                if (ex == null && socket != null) {
                    msg = "Connect successful.";
                    AppLogger.verbose("TradeConnection", msg);

                    // Stored before the callbacks are attached, so the close callback's identity
                    // check can match this socket.
                    webSocket = socket;

                    WebSocket.StringCallback messageCallback = new WebSocket.StringCallback() {
                        @Override
                        public void onStringAvailable(String s) {
                            AppLogger.verbose("TradeConnection", "webSocket message received: " + s);
                            Message msg = webSocketHandler.obtainMessage();
                            // The copy detaches the posted object from the string the library
                            // handed over.
                            msg.obj = new String(s);
                            webSocketHandler.sendMessage(msg);
                        }
                    };
                    webSocket.setStringCallback(messageCallback);

                    CompletedCallback closeCallback = new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            AppLogger.verbose("TradeConnection", "Socket closed");
                            if (ex != null) {
                                AppLogger.verbose("TradeConnection", "WebSocketConnectCallback: " + ex);
                            }
                            // A link that resetConnection dropped, or that a newer one replaced, changes nothing.
                            if (socket != webSocket) {
                                return;
                            }

                            //In case of a forced close, closeRequested = true, do not report a connection update.
                            if (!closeRequested.getAndSet(false)) {
                                String tradeConnectRes;
                                // A link that had been connected reports "-2" and drops anything
                                // still queued. A link that never counted as connected reports
                                // "-1".
                                if (connected.getAndSet(false)) {
                                    clearPendingMessages();
                                    tradeConnectRes = "-2";
                                } else {
                                    tradeConnectRes = "-1";
                                }
                                sendConnectionUpdate(tradeConnectRes);
                            }
                            // Clearing both flags lets the next connect start a fresh attempt.
                            connecting.set(false);
                            connected.set(false);
                        }
                    };
                    webSocket.setClosedCallback(closeCallback);

                    // Order matters here. connected must be true before flushing, because
                    // flushPendingMessages returns early otherwise. closeRequested is cleared so a
                    // later close is reported. The resume is posted after the flush, so messages
                    // queued before the connect go out ahead of the ResumeSessionRequest. The resume
                    // is re-armed here, not at the close, so one asked for while no link is open (a
                    // late heartbeat -3) neither queues the previous session's id nor takes this one's.
                    connected.set(true);
                    closeRequested.set(false);
                    flushPendingMessages();
                    sessionResumePending.set(true);
                    scheduleResumeSession();
                    msg = "Opened";
                } else {
                    // A failed connect reports "-1" through the same path as a closed link, so
                    // handleConnectionUpdate decides whether to retry.
                    sendConnectionUpdate("-1");
                    String s = ((ex != null) ? ("WebSocketConnectCallback: " + ex) : "WebSocketConnectCallback, socket is null.");
                    AppLogger.verbose("TradeConnection", s);
                    msg = "Connect failed.";
                }

                AppLogger.verbose("TradeConnection", msg);
            }
        };

        // Use SSL
        SSLContext sslContext = createSslContext();
        // A new context is built and installed on every connect.
        httpClient.getSSLSocketMiddleware().setSSLContext(sslContext);

        // Below API level 21 the security provider is installed first and the context is set again
        // on the client.
        if (Build.VERSION.SDK_INT < 21) {
            Context context = MQS.appContext;
            applyTlsProvider(context, httpClient);
        }

        // No subprotocol is requested.
        httpClient.websocket(hostUrl, (String) null, connectCallback);
    }

    /**
     * Returns null if TLSv1.2 is not available or init fails; the exception is only printed.
     */
    public static SSLContext createSslContext() {
        SSLContext sslContext = null;
        TrustManager[] myTrustManager = new TrustManager[]{
                new X509TrustManager() {

                    @Override
                    public void checkClientTrusted(
                            java.security.cert.X509Certificate[] chain,
                            String authType) throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(
                            java.security.cert.X509Certificate[] chain,
                            String authType) throws CertificateException {
                        // The pinning branch runs when ServerSession.useSsl is false (see
                        // verifyServerChain). An empty chain is rejected.
                        if (!ServerSession.useSsl) {
                            if (!verifyServerChain(chain)) {
                                throw new CertificateException("Invalid certificate");
                            }
                        } else {
                            // Without pinning, fall back to the platform's default chain validation.
                            try {
                                // The first X509TrustManager from the platform's default factory
                                // decides. Its exception rejects the chain, and its normal return
                                // accepts it.
                                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                factory.init((KeyStore) null);
                                for (TrustManager manager : factory.getTrustManagers()) {
                                    if (manager instanceof X509TrustManager) {
                                        ((X509TrustManager) manager).checkServerTrusted(chain, authType);
                                        return;
                                    }
                                }
                            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                                throw new CertificateException(e);
                            }
                            // Reached only when the default factory offers no X509TrustManager.
                            throw new CertificateException("No default trust manager");
                        }
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        // No issuers are advertised to the peer.
                        return new X509Certificate[0];
                    }
                }
        };

        try {
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, myTrustManager, new SecureRandom());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    /**
     * Parses twice: first as MsgBase just to read msgType, then into the concrete class that
     * MessageRegistry maps that type to. Returns null when the type is missing or unknown, and
     * checkMsgAndNotify then drops the message.
     */
    public static MsgBase parseMessage(String jsonData) {
        Gson gson = new Gson();
        MsgBase msg = gson.fromJson(jsonData, MsgBase.class);
        String msgType = msg.getMsgType();
        if (msgType == null) {
            AppLogger.warn("TradeConnection", "Response msg type is null.");
            return null;
        }
        AppLogger.verbose("TradeConnection", String.format(Locale.getDefault(), "[%s] received, %s", msgType, jsonData));
        Class<?> c = MessageRegistry.getMessageClass(msgType);
        if (c == null) {
            AppLogger.warn("TradeConnection", "Unidentified message type [" + msgType + "]!");
            return null;
        }
        return (MsgBase) gson.fromJson(jsonData, c);
    }

    /**
     * Any exception from the provider install or from setting the context is printed and
     * swallowed, so the context set earlier stays in place.
     */
    public static void applyTlsProvider(Context context, AsyncHttpClient httpClient) {
        try {
            // Google Play services updates the security provider if needed
            ProviderInstaller.installIfNeeded(context);
            SSLContext sslContext;
            sslContext = createSslContext();
            if (sslContext != null) {
                httpClient.getSSLSocketMiddleware().setSSLContext(sslContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends queued messages in FIFO order while holding queueLock, so sendMessage cannot append in
     * the middle of a flush. An exception from send ends the loop, and the messages still in the
     * list wait for the next flush.
     */
    public static void flushPendingMessages() {
        if (!connected.get()) {
            return;
        }
        queueLock.lock();
        try {
            while (pendingMessages.size() > 0) {
                String jsonData = pendingMessages.remove(0);
                webSocket.send(jsonData);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            queueLock.unlock();
        }
    }

    /**
     * A pending forced logout consumes the flag and stops here, so no reconnect starts.
     * Reconnecting only happens when logged in or when tfaRegistrationOpen is set. The first update starts
     * one reconnect, or only marks connectionLost if the app is in the background. Updates that
     * arrive while reconnecting is set just show the message. In the other modes the session is
     * logged out only when a registration exists.
     */
    private static void handleConnectionUpdate(ConnectionUpdate msg) {
        // "-1" maps to the connection-failed text and "-2" to the connection-lost text. Any other
        // code leaves the message empty.
        String disconnectMessage = "";
        if (msg.getReturnCode().equals("-1"))
            disconnectMessage = MQS.appResources.getString(R.string.connection_fail);
        else if(msg.getReturnCode().equals("-2"))
            disconnectMessage = MQS.appResources.getString(R.string.connection_lost);

        //stop reconnecting when force logout pending
        if (forceLogoutPending.getAndSet(false))
            return;

        if (MQS.loginState || ServerSession.tfaRegistrationOpen){
            if (!reconnecting.get()) {
                reconnecting.set(true);
                if(Util.isAppInForeground(MQS.appContext))
                {
                    if(ServerSession.tfaRegistrationOpen)
                    {
                        initialResume.set(true);
                    }
                    connect();
                    LogoutDialogs.showLoading(R.string.connection_reconnecting);
                }else {
                    connectionLost.set(true);
                }
            }
            else {
                LogoutDialogs.showReconnectDialog(disconnectMessage);
            }
        }
        else{
            // When not logged in and no registration is stored, the update is ignored.
            if (hasRegistration(MQS.appContext)) {
                LogoutDialogs.logoutSession(false);
            }
            else {
                return;
            }
        }
    }

    /**
     * keep is true only when remove is "N"; any other value, "Y" included, leaves it false. An
     * unknown currency is appended only when keep is true, and only after the whole stored list
     * has been scanned. With an empty stored list the inner loop never runs, so nothing is added.
     * Example: stored [USD, EUR] plus an update for JPY with "N" finds no match by j = 1, so JPY
     * is appended.
     */
    private static void handleExRateUpdate(ExRateUpdateResponse msg) {
        List<ExRates> exRates = msg.getExRates();
        Boolean keep = false;
        List<ExRates> existingExRates = TradeStorage.getExRates();

        // Any other value of remove, or "Y", leaves keep false, as the method comment states.
        if(msg.getRemove().equals("N")){
            keep = true;
        }
        else if(msg.getRemove().equals("Y")){
            keep = false;
        }

        for(int i=0;i<exRates.size();i++){
            ExRates latestExRate = exRates.get(i);
            for(int j=0;j<existingExRates.size();j++){
                if(latestExRate.getFromCcy().equals(existingExRates.get(j).getFromCcy())){
                    TradeStorage.updateExRate(j, latestExRate, keep);
                    break;
                }
                else if( j == existingExRates.size()-1  &&  keep) {
                    TradeStorage.addExRate(latestExRate);
                    break;
                }
            }
        }
    }

    /**
     * Compares the server's ids with the local "accountId" and "sessionId" entries. A mismatch is
     * only logged, and the logout goes ahead either way.
     */
    private static void handleForceLogout(ForceUserLogout msg){
        String loginId = "";
        String sessionId = "";
        try {
            loginId = ServerSession.sessionParams.get("accountId");
            sessionId = ServerSession.sessionParams.get("sessionId");
        } catch (NullPointerException ex) {
            AppLogger.warn("TradeConnection", "handleForceLogout, ConnectionTool.loginDataMap is null, " + ex);
        }
        // Set before the reset so that the next connection update handled is swallowed instead of
        // starting a reconnect.
        forceLogoutPending.set(true);
        if(!msg.getLoginId().equals(loginId))
            AppLogger.verbose("TradeConnection", String.format(Locale.getDefault(), "Force logout, local loginId[%s] not match with [%s]", loginId, msg.getLoginId()));
        if(!msg.getSessionId().equals(sessionId))
            AppLogger.verbose("TradeConnection", String.format(Locale.getDefault(), "Force logout, local sessionId[%s] not match with [%s]", sessionId, msg.getSessionId()));
        resetConnection();
        // The error text is resolved from the message type and return code, with the server's own
        // message passed along.
        String errMsg = ReturnCodeMessages.resolveMessage(msg.getMsgType(), msg.getReturnCode(),MQS.appResources, msg.getReturnMsg());
        LogoutDialogs.showErrorDialog(errMsg);
    }

    /**
     * With logoutPending set, the connection is reset but registrations are kept and the flag is
     * cleared before logging the session out. Otherwise everything is reset and the app is logged
     * out.
     */
    private static void handleLogout(LogoutResponse resp) {
        if(logoutPending){
            resetWithoutFragments();
            logoutPending = false;
            LogoutDialogs.logoutSession(false);
        }
        else {
            resetConnection();
            LogoutDialogs.logout();
        }
    }

    /**
     * Processing order: parse, then special handling by type, then the msgRef check, dispatcher
     * hand-off, resume handling, caching and finally fragment and listener dispatch. forceLogout
     * and logout return early, so registered fragments never receive them.
     */
    public static void checkMsgAndNotify(String jsonData) {
        MsgBase msg = parseMessage(jsonData);
        if (msg == null) {
            return;
        }

        String msgType = msg.getMsgType();
        if (msgType.equals("forceLogout")) {
            handleForceLogout((ForceUserLogout)msg);
            return;
        }
        else if (msgType.equals("logout")) {
            handleLogout((LogoutResponse) msg);
            return;
        }
        if (msgType.equals("tradeUpdate")) {
            // The trade update thread gets its own freshly parsed object, separate from the msg
            // that is cached and dispatched below.
            tradeUpdateHandler.enqueue(gson.fromJson(jsonData, UpdateResponse.class));
        }
        else if (msgType.equals("connection")) {
            handleConnectionUpdate((ConnectionUpdate) msg);
        }
        else if (msgType.equals("exRateUpdate")) {
            handleExRateUpdate((ExRateUpdateResponse) msg);
        }
        else if(msgType.equals("totpAuth")){

        }
        else {
            // Only ordinary replies take part in the msgRef order check. tradeUpdate, connection,
            // exRateUpdate and totpAuth are skipped.
            checkMsgRef(msg.getMsgRef());
        }

        // The dispatcher gets a separate ResponseMsg copy of every message that reaches this
        // point, tradeUpdate included.
        if (responseDispatcher.isAlive()) {
            responseDispatcher.enqueue(gson.fromJson(jsonData, ResponseMsg.class));
        }

        // The resume is handled after the dispatcher hand-off and before caching, so sessionReady
        // is already set when fragments receive the reply.
        if (msgType.equals("resumeSession"))
        {
            handleResumeSession((ResumeSessionResponse) msg);
        }

        cacheResponseData(msg);
        if (msgType.equals("orderBook")) {
            // Fragments registered for orderBook receive the full book built from TradeStorage
            // instead of the message just received.
            msg = TradeStorage.buildOrderBookResponse();
        }

        // Dispatch runs while holding fragmentLock, so register, unregister and the reset methods
        // wait until every receiver has been handed the message.
        fragmentLock.lock();
        try {
            List<Fragment> interested = fragmentsByType.get(msgType);
            if (interested != null) {
                for (int x = 0; x < interested.size(); x++) {
                    Fragment f = interested.get(x);
                    dispatchToFragment(f, msg);
                }
            }

            List<TradeFragActivity> listeners = listenersByType.get(msgType);
            if (listeners != null) {
                for (int x = 0; x < listeners.size(); x++) {
                    TradeFragActivity a = listeners.get(x);
                    dispatchToListener(a, msg);
                }
            }
        }
        finally {
            fragmentLock.unlock();
        }
    }

    /**
     * A successful resume while initialResume is still true only marks the session ready. Later
     * successful resumes also fetch trading data again. A failed resume leaves sessionReady false.
     */
    private static void handleResumeSession(ResumeSessionResponse msg){
        if(MQS.loginState)
            LogoutDialogs.dismissLoading();
        if(msg.isSuccessful()){
            sessionReady.set(true);
            // getAndSet clears initialResume on the first successful resume, so only the later
            // ones refetch trading data.
            if(!initialResume.getAndSet(false)){
                requestTradingData();
            }
        }
    }

    public static boolean isConnected() {
        return connected.get();
    }

    /**
     * True when the chain reaches a certificate whose key hash is in serverKeys, each certificate
     * before it being signed by the next one.
     */
    public static boolean verifyServerChain(X509Certificate[] chain) throws CertificateException {
        // Example with the chain [leaf, intermediate, root]: i = 0 checks the leaf's key hash. i =
        // 1 first verifies that the leaf is signed by the intermediate's key, then checks the
        // intermediate's hash. A failed signature check at any step returns false at once.
        for (int i = 0; i < chain.length; i++) {
            if (i > 0) {
                try {
                    chain[i - 1].verify(chain[i].getPublicKey());
                } catch (GeneralSecurityException e) {
                    return false;
                }
            }
            if (verifyServerCertificate(chain[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hashes the certificate's encoded public key with SHA-256, Base64-encodes it without padding,
     * strips newlines, and compares the result with each entry of serverKeys.
     */
    public static boolean verifyServerCertificate(X509Certificate cert) throws CertificateException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            byte[] sha256keyHashBytes = digest.digest(cert.getPublicKey().getEncoded());
            sha256keyHashBytes = Base64.encode(sha256keyHashBytes, Base64.NO_PADDING);

            String sha256encodedKeyHash = new String(sha256keyHashBytes).replaceAll("\n", "");

            for (String key : serverKeys){
                AppLogger.verbose("TradeConnection", "serverKey:" + sha256encodedKeyHash);
                if (sha256encodedKeyHash.equals(key)) {
                    return true;
                }
            }
        }
        catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }

        return false;
    }

    /**
     * Delegates straight to register2.
     */
    public static void register(String msgType, Fragment f) {
        register2(msgType, f);
    }

    /**
     * An unknown type is only logged, and the fragment is still registered. Adding the same
     * fragment twice is ignored. For tradeBook, orderBook, accountInfo and portfolio, the fragment
     * immediately receives a snapshot built from TradeStorage and is also subscribed to
     * tradeUpdate. All of this happens while fragmentLock is held.
     */
    public static void register2(String msgType, Fragment f) {
        if (!MessageRegistry.isKnownMessage(msgType)) {
            AppLogger.warn("TradeConnection", String.format(Locale.getDefault(), "register(): Undefined msgType [%s] received from [%s]", msgType, f.toString()));
        }

        fragmentLock.lock();
        try {
            if (fragmentsByType.get(msgType) == null) {
                fragmentsByType.put(msgType, new ArrayList<Fragment>());
            }
            List<Fragment> list = fragmentsByType.get(msgType);
            if (!list.contains(f)) {
                list.add(f);
            }

            MsgBase cached = null;
            boolean registerTradeUpdate = false;

            if (msgType.equals("tradeBook")) {
                cached = TradeStorage.buildTradeBookResponse();
                registerTradeUpdate = true;
            }
            else if (msgType.equals("orderBook")) {
                cached = TradeStorage.buildOrderBookResponse();
                registerTradeUpdate = true;
            }
            else if (msgType.equals("accountInfo")) {
                cached = TradeStorage.buildAccountResponse();
                registerTradeUpdate = true;
            }
            else if (msgType.equals("portfolio")) {
                cached = TradeStorage.buildPortfolioResponse();
                registerTradeUpdate = true;
                // Registering for portfolio clears the flag that startSession set.
                initialized = false;
            }

            if (cached != null) {
                dispatchToFragment(f, cached);
            }

            if (registerTradeUpdate) {
                if (fragmentsByType.get("tradeUpdate") == null) {
                    fragmentsByType.put("tradeUpdate", new ArrayList<Fragment>());
                }
                List<Fragment> l = fragmentsByType.get("tradeUpdate");
                if (!l.contains(f)) {
                    l.add(f);
                }
            }
        } finally {
            fragmentLock.unlock();
        }
    }
}
