/*
 * Keeps the app's in-memory trading state as static maps of trades, orders, accounts, portfolios
 * and cached reply messages, plus lists of exchange rates and clients. Update methods store each
 * incoming record under a string key, and the read methods return copies, sorted lists or
 * per-exchange summaries. Each map has its own read-write lock, taken by every method that touches
 * that map. Replacing an order first compares it with the stored one and posts phone notifications
 * for status, fill, amend and cancel changes.
 */
package app.trade;

import android.content.Context;
import android.content.res.Resources;

import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.AccountResponse;
import com.telvezo.nstd.msg.Client;
import com.telvezo.nstd.msg.ExRates;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.Order;
import com.telvezo.nstd.msg.OrderBookResponse;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.nstd.msg.PortfolioResponse;
import com.telvezo.nstd.msg.Trade;
import com.telvezo.nstd.msg.TradeBookResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.net.AlertNotifier;
import app.quote4.AppLogger;
import app.quote4.TradeConfig;

public class TradeStorage {
    /**
     * Overwritten on every updatePortfolio call, so these two hold the quantities of the most
     * recently stored portfolio, whatever its client or security.
     */
    private static long onHandQty = 0;
    private static long osBuyExchQty = 0;
    /**
     * One lock per map, so work on orders never waits on work on trades or accounts; each method
     * takes only the lock of the map it touches.
     */
    private static final ReentrantReadWriteLock tradeLock = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock orderLock = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock accountLock = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock portfolioLock = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock messageLock = new ReentrantReadWriteLock();


    /**
     * Keys are plain concatenations of record fields with no separator, for example exchange "HK"
     * and trade ref "123" give "HK123".
     */
    private static Map<String, Trade> trades = new HashMap<String, Trade>();
    private static Map<String, Order> orders = new HashMap<String, Order>();
    private static Map<String, Account> accounts = new HashMap<String, Account>();
    private static Map<String, Portfolio> portfolios = new HashMap<String, Portfolio>();
    private static Map<String, MsgBase> messages = new HashMap<String, MsgBase>();
    /**
     * These two lists are replaced wholesale by setExRates and setClients and are not guarded by
     * any of the locks above.
     */
    private static List<ExRates> exRates = new ArrayList<ExRates>();
    private static List<Client> clients = new ArrayList<Client>();

    /**
     * When keep is true the rate at position is replaced; otherwise it is removed, and later
     * entries shift down by one index. position must be within the list bounds.
     */
    public static void updateExRate(int position, ExRates exRate, boolean keep) {
        if (keep) {
            exRates.set(position, exRate);
        } else {
            exRates.remove(position);
        }
    }

    public static void updateAccount(Account a) {
        accountLock.writeLock().lock();
        try {
            // The key comes from the account itself; any earlier account under the same key is
            // replaced, and the log line marks that replacement.
            String key = a.getKey();
            if (accounts.get(key) != null) {
                AppLogger.log("TradeStorage", String.format(Locale.getDefault(), "Account[%s] updated.", key));
            }
            accounts.put(key, a);
        } finally {
            accountLock.writeLock().unlock();
        }
    }

    public static void addExRate(ExRates e) {
        exRates.add(e);
    }

    public static void cacheMessage(String replyKey, MsgBase msg) {
        messageLock.writeLock().lock();
        try {
            // The first message stored for a reply key wins; later messages with the same key are
            // dropped until clearAll empties the map.
            if (!messages.containsKey(replyKey)) {
                messages.put(replyKey, msg);
            }
        } finally {
            messageLock.writeLock().unlock();
        }
    }


    public static void updateOrder(Order o) {
        orderLock.writeLock().lock();
        try {
            // Orders are keyed by exchange id plus original order id, so a later report for the
            // same order replaces the earlier one.
            String key = o.getExchangeId() + o.getOrigOrderId();
            if (orders.get(key) != null) {
                // trigger order alert
                notifyOrderChanges(orders.get(key), o);

                AppLogger.log("TradeStorage", String.format(Locale.getDefault(), "Order[%s] updated.", key));
            }

            orders.put(key, o);
        } finally {
            orderLock.writeLock().unlock();
        }
    }

    public static void updatePortfolio(Portfolio p) {
        portfolioLock.writeLock().lock();
        try {
            String key = p.getClientId() + p.getSecId();

            // Copied before the key check, so a first-time portfolio sets these values too.
            onHandQty = p.getOnHandQty();
            osBuyExchQty = p.getOsBuyExchQty();

            if (portfolios.get(key) != null) {
                AppLogger.log("TradeStorage", String.format(Locale.getDefault(), "clientID [%s] portfolio [%s] updated.", p.getClientId(), p.getSecId()));
            }

            portfolios.put(key, p);
        } finally {
            portfolioLock.writeLock().unlock();
        }
    }

    public static void updateTrade(Trade t) {
        tradeLock.writeLock().lock();
        try {
            String key = t.getExchangeId() + t.getTradeRef();
            if (trades.get(key) != null) {
                // The old and new trades are logged as JSON only when a trade under the same
                // exchange id and trade ref is replaced; a new trade is stored silently.
                Gson g = new Gson();
                String oldValue = g.toJson(trades.get(key));
                String newValue = g.toJson(t);
                AppLogger.log("TradeStorage", String.format(Locale.getDefault(), "Trade[%s] changed from [%s] to [%s]", t.getTradeRef(), oldValue, newValue));
            }

            trades.put(key, t);
        } finally {
            tradeLock.writeLock().unlock();
        }
    }

    public static void clearAll() {
        // Each map is cleared under its own lock in turn, so a reader can briefly see trades
        // already empty while orders are still full; the exchange-rate and client lists are left
        // as they are.
        clearUnder(tradeLock, trades);
        clearUnder(orderLock, orders);
        clearUnder(accountLock, accounts);
        clearUnder(portfolioLock, portfolios);
        clearUnder(messageLock, messages);
    }

    /** Empties the map, if any, while holding the lock's write lock. */
    private static void clearUnder(ReentrantReadWriteLock lock, Map<String, ?> map) {
        lock.writeLock().lock();
        try {
            if (map != null)
                map.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    // sent alerts
    private static void notifyOrderChanges(Order oldOrder, Order newOrder) {
        // Old and new status, request type and request status drive the checks below; the
        // remaining fields only fill the message text.
        String oldStatus = oldOrder.getStatus();
        String status = newOrder.getStatus();
        String oldRequestType = oldOrder.getRequestType();
        String requestType = newOrder.getRequestType();
        String oldRequestStatus = oldOrder.getRequestStatus();
        String requestStatus = newOrder.getRequestStatus();

        String orderSide = newOrder.getOrderSide();
        String exchangeId = newOrder.getExchangeId();
        String secId = newOrder.getSecId();
        String qty = Util.formatIntText(newOrder.getQty());
        String ccy = newOrder.getCcy();
        String sharePrice = newOrder.getPrice();
        String execQty = Util.formatIntText(newOrder.getFillQty());
        String osQty = Util.formatIntText(newOrder.getOsQty());
        String orderId = newOrder.getOrigOrderId();

        Context c = MQS.appContext;
        String appName = c.getString(R.string.app_name);
        Resources res = c.getResources();

        // Looks for a string resource named "notify_" plus the exchange id; getIdentifier returns
        // 0 when none exists, and then the raw exchange id is shown.
        int strId = res.getIdentifier("notify_" + exchangeId, "string", c.getPackageName());
        if (strId > 0) {
            exchangeId = res.getString(strId);
        }

        // order success
        if (status.equals("Q") && !oldStatus.equals("Q")) {
            // Fields in order: side label, exchange, security, quantity, currency and price,
            // outcome label, filled quantity with its label, outstanding quantity with its label,
            // then the order id label and id.
            String message = String.format(Locale.getDefault(), "%s #%s.%s %s @%s%s %s; %s/%s %s/%s [%s %s]",
                    res.getString(orderSide.equals("B") ? R.string.notify_order_side_buy : R.string.notify_order_side_sell),
                    exchangeId,
                    secId,
                    qty,
                    ccy,
                    sharePrice,
                    res.getString(R.string.notify_order_success),
                    execQty,
                    res.getString(R.string.notify_msg_filled),
                    osQty,
                    res.getString(R.string.notify_msg_queue),
                    res.getString(R.string.notify_msg_orderId),
                    orderId
            );
            AlertNotifier.showNotification(appName, message);
        }

        // order reject
        if (status.equals("Rej") && !oldStatus.equals("Rej")) {
            String message = String.format(Locale.getDefault(), "%s #%s.%s %s @%s%s %s; %s/%s %s/%s [%s %s]",
                    res.getString(orderSide.equals("B") ? R.string.notify_order_side_buy : R.string.notify_order_side_sell),
                    exchangeId,
                    secId,
                    qty,
                    ccy,
                    sharePrice,
                    res.getString(R.string.notify_order_reject),
                    execQty,
                    res.getString(R.string.notify_msg_filled),
                    osQty,
                    res.getString(R.string.notify_msg_queue),
                    res.getString(R.string.notify_msg_orderId),
                    orderId
            );
            AlertNotifier.showNotification(appName, message);
        }

        // Any rise in filled quantity posts an alert, for example 0 to 500 or 500 to 1000; this
        // message has no outcome label, so the format has one fewer placeholder.
        if (newOrder.getFillQty() > oldOrder.getFillQty()) {
            String message = String.format(Locale.getDefault(), "%s #%s.%s %s @%s%s; %s/%s %s/%s [%s %s]",
                    res.getString(orderSide.equals("B") ? R.string.notify_order_side_buy : R.string.notify_order_side_sell),
                    exchangeId,
                    secId,
                    qty,
                    ccy,
                    sharePrice,
                    execQty,
                    res.getString(R.string.notify_msg_filled),
                    osQty,
                    res.getString(R.string.notify_msg_queue),
                    res.getString(R.string.notify_msg_orderId),
                    orderId
            );
            AlertNotifier.showNotification(appName, message);
        }

        //amend order success
        if (requestType.equals(oldRequestType) && (requestType.equals("A_MOD") || requestType.equals("A_CC_MOD") || requestType.equals("A_OM_MOD"))) {
            if (requestStatus.equals("Acpt") && !oldRequestStatus.equals("Acpt")) {
                String message = String.format(Locale.getDefault(), "%s #%s.%s %s @%s%s %s; %s/%s %s/%s [%s %s]",
                        res.getString(orderSide.equals("B") ? R.string.notify_order_side_buy : R.string.notify_order_side_sell),
                        exchangeId,
                        secId,
                        qty,
                        ccy,
                        sharePrice,
                        res.getString(R.string.notify_modify_success),
                        execQty,
                        res.getString(R.string.notify_msg_filled),
                        osQty,
                        res.getString(R.string.notify_msg_queue),
                        res.getString(R.string.notify_msg_orderId),
                        orderId
                );
                AlertNotifier.showNotification(appName, message);
            }
        }

        //amend order fail
        if (requestType.equals(oldRequestType) && (requestType.equals("A_MOD") || requestType.equals("A_CC_MOD") || requestType.equals("A_OM_MOD"))) {
            // Posts only on the move from a non-rejected request status into "Rej" or "SRej";
            // going from "Rej" to "SRej" posts nothing.
            if (!oldRequestStatus.equals("Rej") && !oldRequestStatus.equals("SRej")) {
                if (requestStatus.equals("Rej") || requestStatus.equals("SRej")) {
                    String message = String.format(Locale.getDefault(), "%s #%s.%s %s @%s%s %s; %s/%s %s/%s [%s %s]",
                            res.getString(orderSide.equals("B") ? R.string.notify_order_side_buy : R.string.notify_order_side_sell),
                            exchangeId,
                            secId,
                            qty,
                            ccy,
                            sharePrice,
                            res.getString(R.string.notify_modify_fail),
                            execQty,
                            res.getString(R.string.notify_msg_filled),
                            osQty,
                            res.getString(R.string.notify_msg_queue),
                            res.getString(R.string.notify_msg_orderId),
                            orderId
                    );
                    AlertNotifier.showNotification(appName, message);
                }
            }
        }

        //cancel order success
        if (requestType.equals(oldRequestType) && (requestType.equals("A_CNL") || requestType.equals("A_OBO_CNL") || requestType.equals("A_OBO_MCNL") || requestType.equals("A_TCNL"))) {
            if (requestStatus.equals("Acpt") && !oldRequestStatus.equals("Acpt")) {
                String message = String.format(Locale.getDefault(), "%s #%s.%s %s @%s%s %s; %s/%s %s/%s [%s %s]",
                        res.getString(orderSide.equals("B") ? R.string.notify_order_side_buy : R.string.notify_order_side_sell),
                        exchangeId,
                        secId,
                        qty,
                        ccy,
                        sharePrice,
                        res.getString(R.string.notify_cancel_success),
                        execQty,
                        res.getString(R.string.notify_msg_filled),
                        osQty,
                        res.getString(R.string.notify_msg_queue),
                        res.getString(R.string.notify_msg_orderId),
                        orderId
                );
                AlertNotifier.showNotification(appName, message);
            }
        }

        //cancel order fail
        if (requestType.equals(oldRequestType) && (requestType.equals("A_CNL") || requestType.equals("A_OBO_CNL") || requestType.equals("A_OBO_MCNL") || requestType.equals("A_TCNL"))) {
            // As with amend failure, an alert is posted only on the first move into "Rej" or
            // "SRej".
            if (!oldRequestStatus.equals("Rej") && !oldRequestStatus.equals("SRej")) {
                if (requestStatus.equals("Rej") || requestStatus.equals("SRej")) {
                    String message = String.format(Locale.getDefault(), "%s #%s.%s %s @%s%s %s; %s/%s %s/%s [%s %s]",
                            res.getString(orderSide.equals("B") ? R.string.notify_order_side_buy : R.string.notify_order_side_sell),
                            exchangeId,
                            secId,
                            qty,
                            ccy,
                            sharePrice,
                            res.getString(R.string.notify_cancel_fail),
                            execQty,
                            res.getString(R.string.notify_msg_filled),
                            osQty,
                            res.getString(R.string.notify_msg_queue),
                            res.getString(R.string.notify_msg_orderId),
                            orderId
                    );
                    AlertNotifier.showNotification(appName, message);
                }
            }
        }


    }


    // --- get methods ---
    public static Account getHkdAccount(String clientId) {
        accountLock.readLock().lock();
        try {
            // Looks up the key built from the client id and "HKD"; this differs from getAccount,
            // which builds its key from the account id and the client id.
            String key = clientId + "HKD";
            Account stored = accounts.get(key);
            Account copy = null;
            if (stored != null) {
                // Returns a new Account holding the nine copied fields, so changes made by the
                // caller do not reach the stored account; returns null when none is stored.
                copy = new Account();
                copy.setAccId(stored.getAccId());
                copy.setAccType(stored.getAccType());
                copy.setCcy(stored.getCcy());
                copy.setClientId(stored.getClientId());
                copy.setCurrentBal(stored.getCurrentBal());
                copy.setCurrentBalAdj(stored.getCurrentBalAdj());
                copy.setDepositAmt(stored.getDepositAmt());
                copy.setPurchasePower(stored.getPurchasePower());
                copy.setTradingLimit(stored.getTradingLimit());
            }
            return copy;
        } finally {
            accountLock.readLock().unlock();
        }
    }

    public static Account getAccount(String accId, String clientId) {
        accountLock.readLock().lock();
        try {
            String key = accId + clientId;
            Account stored = accounts.get(key);

            Account copy = null;
            if (stored != null) {
                // Same field-by-field copy as getHkdAccount, made under the read lock so the
                // stored account cannot be replaced midway.
                copy = new Account();
                copy.setAccId(stored.getAccId());
                copy.setAccType(stored.getAccType());
                copy.setCcy(stored.getCcy());
                copy.setClientId(stored.getClientId());
                copy.setCurrentBal(stored.getCurrentBal());
                copy.setCurrentBalAdj(stored.getCurrentBalAdj());
                copy.setDepositAmt(stored.getDepositAmt());
                copy.setPurchasePower(stored.getPurchasePower());
                copy.setTradingLimit(stored.getTradingLimit());
            }
            return copy;
        } finally {
            accountLock.readLock().unlock();
        }
    }

    public static List<Account> getAccounts() {
        List<Account> result = new ArrayList<Account>();
        accountLock.readLock().lock();
        try {
            // The list is new but holds the stored Account objects themselves, in the map's
            // unspecified order.
            result.addAll(accounts.values());
        } finally {
            accountLock.readLock().unlock();
        }
        return result;
    }

    public static AccountResponse buildAccountResponse() {
        AccountResponse response = new AccountResponse();
        response.setAccounts(getAccounts());
        return response;
    }

    public static List<Client> getClients() {
        // Returns the stored list itself, so a caller that edits it changes what every other
        // caller sees.
        return clients;
    }

    public static List<ExRates> getExRates() {
        return exRates;
    }

    public static MsgBase getMessage(String replyKey) {
        messageLock.readLock().lock();
        try {
            // Returns null both when the key is missing and when a null message was stored under
            // it.
            return messages.containsKey(replyKey) ? messages.get(replyKey) : null;
        } finally {
            messageLock.readLock().unlock();
        }
    }

    public static Map<String, String> getLastOrderIds() {
        Map<String, String> result = new HashMap<String, String>();

        // Takes the write lock although it only reads, so no other order reader or writer runs
        // during the scan.
        orderLock.writeLock().lock();
        try {
            for (Map.Entry<String, Order> pair : orders.entrySet()) {
                Order order = pair.getValue();
                String exchangeId = order.getExchangeId();
                String orderId = order.getOrigOrderId();
                // The first order seen for an exchange is taken as is; later ones replace it only
                // when larger as numbers, for example ids "105", "98", "110" on one exchange leave
                // "110".
                if (!result.containsKey(exchangeId)) {
                    result.put(exchangeId, orderId);
                } else {
                    String lastOrderId = result.get(exchangeId);
                    try {
                        boolean isGreaterThan = Long.valueOf(orderId) > Long.valueOf(lastOrderId);
                        if (isGreaterThan) {
                            result.put(exchangeId, orderId);  // set to new max orderId
                        }
                    } catch (NumberFormatException e) {
                        AppLogger.log("TradeStorage", "Error parsing orderId[" + orderId + "], lastOrderId[" + lastOrderId + "] " + e.getMessage());
                    }
                }
            }
        } finally {
            orderLock.writeLock().unlock();
        }

        return result;
    }

    public static OrderBookResponse buildOrderBookResponse() {
        OrderBookResponse response = new OrderBookResponse();
        response.setOrders(getOrders());
        return response;
    }

    public static List<Order> getOrders() {
        List<Order> result = new ArrayList<Order>();
        orderLock.readLock().lock();
        try {
            result.addAll(orders.values());
            // Sorted by the natural ordering of Order, so Order must be Comparable or this throws
            // ClassCastException.
            Collections.sort(result);
        } finally {
            orderLock.readLock().unlock();
        }
        return result;
    }

    public static Map<String, String> getActiveOrderIds() {
        Map<String, String> result = new HashMap<String, String>();
        Map<String, ArrayList<String>> idsByExchange = new HashMap<String, ArrayList<String>>();


        // As in getLastOrderIds, the write lock excludes readers for the duration of the grouping
        // pass.
        orderLock.writeLock().lock();
        try {
            for (Map.Entry<String, Order> pair : orders.entrySet()) {
                Order order = pair.getValue();
                String exchangeId = order.getExchangeId();
                String orderId = order.getOrigOrderId();
                // Only orders whose status is one of TradeConfig.stateCodes are collected, grouped
                // by exchange; exchanges with no such order are absent from the result.
                if (TradeConfig.stateCodes.contains(order.getStatus())) {
                    ArrayList<String> exchangeIds = null;
                    if (!idsByExchange.containsKey(exchangeId)) {
                        exchangeIds = new ArrayList<String>();
                        idsByExchange.put(exchangeId, exchangeIds);
                    } else {
                        exchangeIds = idsByExchange.get(exchangeId);
                    }
                    exchangeIds.add(orderId);
                }
            }
        } finally {
            orderLock.writeLock().unlock();
        }

        // join the order ids of each exchange with ", "
        for (Map.Entry<String, ArrayList<String>> pair : idsByExchange.entrySet()) {
            ArrayList<String> exchangeIds = pair.getValue();
            String joinedIds = "";
            for (int i = 0; i < exchangeIds.size(); i++) {
                joinedIds += exchangeIds.get(i);
                if (i + 1 != exchangeIds.size()) {
                    joinedIds += ", ";
                }
            }
            result.put(pair.getKey(), joinedIds);
        }

        return result;
    }

    public static List<Portfolio> getPortfolios() {
        List<Portfolio> result = new ArrayList<Portfolio>();
        portfolioLock.readLock().lock();
        try {
            // A new list of the stored Portfolio objects in unspecified order, taken under the
            // read lock so no update lands midway.
            result.addAll(portfolios.values());
        } finally {
            portfolioLock.readLock().unlock();
        }
        return result;
    }

    public static PortfolioResponse buildPortfolioResponse() {
        PortfolioResponse response = new PortfolioResponse();
        response.setPortfolios(getPortfolios());
        return response;
    }

    public static double getExRate(String ccy) {
        // Falls back to 1 when the list is null, when ccy is "HKD" or when no entry matches; ccy
        // must not be null, since ccy.equals is called on it.
        double rate = 1;
        if (exRates == null)
            return rate;
        if (ccy.equals("HKD"))
            return rate;
        for (int i = 0; i < exRates.size(); i++) {
            // Returns the rate of the first entry whose source currency matches, for example "USD"
            // with a USD entry of 7.8 gives 7.8; later duplicates are never read.
            if (ccy.equals(exRates.get(i).getFromCcy())) {
                rate = exRates.get(i).getExRate();
                return rate;
            }
        }
        return rate;
    }


    public static TradeBookResponse buildTradeBookResponse() {
        TradeBookResponse response = new TradeBookResponse();
        response.setTrades(getTrades());
        return response;
    }

    public static List<Trade> getTrades() {
        List<Trade> result = new ArrayList<Trade>();
        tradeLock.readLock().lock();
        try {
            result.addAll(trades.values());
            // Sorted by Trade's natural ordering under the read lock, so the result reflects one
            // consistent state of the map.
            Collections.sort(result);
        } finally {
            tradeLock.readLock().unlock();
        }
        return result;
    }

    // --- set response ---
    public static void setClients(List<Client> clients) {
        // Replaces the list reference without copying, so later changes the caller makes to its
        // list show up here, and getClients returns that same list.
        TradeStorage.clients = clients;
    }

    public static void setExRates(List<ExRates> exRates) {
        // After this, addExRate and updateExRate work on the caller's list; a null list is handled
        // by getExRate but makes addExRate and updateExRate throw NullPointerException.
        TradeStorage.exRates = exRates;
    }

}
