/*
 * Content fragment whose message handling follows visibility. visible turns true in onResume and
 * false in onDestroyView, and msgHandler delivers to onDataReceived or onMessage only while it is
 * true. enqueueMessage queues MsgBase objects under a lock, and refreshHandler drains them into
 * processMessage whatever the visibility. While resumed, the fragment registers itself with the
 * hosting activity through BackHandlerInterface. hasSubscription filters by the field lists per
 * code in subscriptionMap, and the quote helpers pass requests to the command sender of
 * StreamingManager.client.
 */
package app.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import message.AppLog;
import app.quote4.AppLogger;
import quote.QuoteItem;
import app.server.AppSettings;
import app.server.ServerSession;
import app.server.StreamingManager;
import app.tcp.TcpConnectController;

import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.MsgBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class RefreshContentFragment extends Fragment {
    /**
     * Static, so every instance shares one map. It is a plain HashMap with no locking.
     */
    public static Map<String, Map<String, List<String>>> sharedSubscriptions = new HashMap();
    protected List<String> subscribedCodes;
    protected BackHandlerInterface backHandler;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    protected List<MsgBase> pendingMessages = new ArrayList();
    public List<String> updateCodes = new ArrayList();
    public Map<String, Object> extras = new HashMap();
    protected boolean stopped = false;
    /**
     * Maps a code to the field names wanted for it. hasSubscription reads it, and a null or empty
     * map accepts every code.
     */
    public Map<String, List<String>> subscriptionMap = new HashMap();
    public boolean enabled = false;
    /**
     * Runs on the Looper of the thread that constructed the fragment. Messages that do not carry
     * the quote-list code go to onMessage while visible and are dropped otherwise, with no
     * queueing.
     */
    public Handler msgHandler = new Handler() {
        @Override // android.os.Handler
        public void handleMessage(Message message) {
            // This code marks messages whose obj is a list of quote items
            if (message.what != 756934658) {
                if (!RefreshContentFragment.this.isInactive()) {
                    RefreshContentFragment.this.onMessage(message);
                    return;
                }
                return;
            }
            try {
                // An empty list, or one arriving while the fragment is not visible, is not
                // delivered and resets MQS.isQuoteDataPending instead. A null or non-list obj throws and
                // is caught below.
                if (!RefreshContentFragment.this.isInactive() && ((List) message.obj).size() > 0) {
                    RefreshContentFragment.this.onDataReceived((List) message.obj);
                } else {
                    MQS.isQuoteDataPending = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /** The name the futures page uses for msgHandler. */
    public Handler uiHandler = msgHandler;
    /**
     * onPause does not clear it, so messages are still delivered between onPause and
     * onDestroyView.
     */
    public boolean visible = false;
    /**
     * Same drain as in BaseFragment. It does not check visible, so queued MsgBase objects are
     * processed even while the fragment is hidden.
     */
    public Handler refreshHandler = new Handler() {
        @Override // android.os.Handler
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Drain every queued message on the handler's thread
            while (true) {
                MsgBase msgBase = RefreshContentFragment.this.pollMessage();
                if (msgBase != null) {
                    // getWhen is the uptime at which the signal was due, so the log shows how long
                    // the message waited before the drain.
                    AppLogger.trace("RefreshContentFragment", "handleMessage (1) from " + (SystemClock.uptimeMillis() - message.getWhen()) + "ms ago, msg: " + msgBase.getMsgType());
                    try {
                        RefreshContentFragment.this.processMessage(msgBase);
                    } catch (Exception e) {
                        AppLogger.error("msgHandler error: {}", msgBase.getMsgType());
                        e.printStackTrace(System.out);
                    }
                    AppLogger.trace("RefreshContentFragment", "handleMessage (2) from " + (SystemClock.uptimeMillis() - message.getWhen()) + "ms ago, msg: " + msgBase.getMsgType());
                } else {
                    return;
                }
            }
        }
    };

    public interface BackHandlerInterface {
        void setBackHandlerFragment(RefreshContentFragment refreshContentFragment);
    }

    public boolean needsRefresh() {
        return false;
    }

    public abstract void onDataReceived(List<QuoteItem> list);

    public abstract void onMessage(Message message);

    public void onStartRefresh() {
    }

    public void onStopRefresh() {
    }

    private boolean isInactive() {
        return !this.visible;
    }

    protected void processMessage(MsgBase msgBase) {
    }

    /**
     * Returns the oldest message or null. Null ends the refreshHandler loop.
     */
    private MsgBase pollMessage() {
        this.lock.writeLock().lock();
        try {
            return this.pendingMessages.size() > 0 ? this.pendingMessages.remove(0) : null;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public void enqueueMessage(MsgBase msgBase) {
        this.lock.writeLock().lock();
        try {
            this.pendingMessages.add(msgBase);
        } finally {
            this.lock.writeLock().unlock();
        }
        // Posts after unlocking. Extra signals from a burst of enqueues find the list already
        // drained and return.
        this.refreshHandler.sendMessage(this.refreshHandler.obtainMessage());
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        AppLogger.debug("RefreshContentFragment", this + ":onCreate");
        super.onCreate(bundle);
        // Throws ClassCastException when the host does not implement BackHandlerInterface, because
        // onPause and onResume call backHandler.
        if (getActivity() instanceof BackHandlerInterface) {
            this.backHandler = (BackHandlerInterface) getActivity();
            return;
        }
        throw new ClassCastException("Hosting activity must implement BackHandlerInterface");
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        AppLogger.debug("RefreshContentFragment", this + ":onCreateView");
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroy() {
        super.onDestroy();
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        AppLogger.debug("RefreshContentFragment", this + ":onDestoryView");
        super.onDestroyView();
        // Reset after super.onDestroyView, so messages arriving after the view is gone are dropped
        // by msgHandler.
        this.visible = false;
    }

    @Override // androidx.fragment.app.Fragment
    public void onDetach() {
        super.onDetach();
    }

    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        AppLogger.debug("RefreshContentFragment", this + ":onPause");
        super.onPause();
        // Clears the host's registration with null whatever fragment set it. A fragment that
        // pauses after another has resumed leaves the host with no registered fragment.
        this.backHandler.setBackHandlerFragment(null);
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        AppLogger.debug("RefreshContentFragment", this + ":onResume");
        super.onResume();
        this.backHandler.setBackHandlerFragment(this);
        // Set after the host registration, which makes this fragment the host's current one while
        // resumed.
        this.visible = true;
    }

    @Override // androidx.fragment.app.Fragment
    public void onStart() {
        AppLogger.debug("RefreshContentFragment", this + ":onStart");
        super.onStart();
    }

    @Override // androidx.fragment.app.Fragment
    public void onStop() {
        AppLogger.debug("RefreshContentFragment", this + ":onStop");
        super.onStop();
    }

    public void onCodeChanged(String code) {
    }

    // An empty subscription map accepts everything
    public boolean hasSubscription(String code, List<String> fields) {
        Map<String, List<String>> map = this.subscriptionMap;
        if (map == null || map.size() <= 0) {
            return true;
        }
        if (!this.subscriptionMap.containsKey(code)) {
            return false;
        }
        for (int i = 0; i < fields.size(); i++) {
            String field = fields.get(i);
            try {
                if (this.subscriptionMap.get(code).contains(field)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void unsubscribeQuotes(List<String> codes, List<String> fields) {
        if (!AppSettings.refreshMode.equals("1")) {
            return;
        }
        if (codes != null && codes.size() > 0 && fields != null && fields.size() > 0) {
            TcpConnectController tcpConnectController = StreamingManager.client;
            if (tcpConnectController == null || tcpConnectController.getCommandSender() == null) {
                return;
            }
            StreamingManager.client.getCommandSender().updateSubscription(codes, fields);
            // Empties the caller's list after the request is sent, so a caller must not pass a
            // list it still needs. An unmodifiable list throws here after sending.
            codes.clear();
        }
    }

    public void sendQuoteRequest(List<String> codes, List<String> fields, String itemCode) {
        // Null codes or fields, or empty codes, return quietly before the session check. Empty
        // fields pass here and are stopped at the client check below.
        if (codes != null && codes.size() != 0 && fields != null) {
            List codeList = new ArrayList(codes);
            List fieldList = new ArrayList(fields);
            // A session that is not ready is logged and the request is not retried here.
            if (!ServerSession.isSessionReady()) {
                AppLog.write(1, this + "sendQuoteRequest()");
                return;
            }
            TcpConnectController tcpConnectController = StreamingManager.client;
            if (tcpConnectController == null || tcpConnectController.getCommandSender() == null || codeList.size() <= 0 || fieldList.size() <= 0) {
                return;
            }
            StreamingManager.client.getCommandSender().requestQuotes("1", codeList, fieldList, itemCode);
        }
    }
}
