/*
 * Base fragment that hands two streams of work to subclasses on the Looper of the thread that
 * constructs it. messageHandler routes Android messages by their what code to onMessage or
 * onDataReceived. enqueueMessage queues MsgBase objects under a lock from any thread and signals
 * msgHandler, which drains the queue in order into processMessage. Lifecycle overrides cache the
 * activity for getContext, require the host to implement BackHandlerInterface, and remove the
 * child contentFragment when the view is destroyed. sendQuoteRequest and unsubscribeQuotes forward
 * to the command sender of StreamingManager.client once a session and a client exist.
 */
package app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import message.AppLog;
import app.quote4.AppLogger;
import quote.QuoteItem;
import app.server.AppSettings;
import app.server.ServerSession;
import app.server.StreamingManager;
import app.tcp.TcpConnectController;

import com.talrotia.android.MyApplication;
import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.MsgBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class BaseFragment extends Fragment {
    /**
     * Set in onAttach and read by getContext. Nothing shown here clears it.
     */
    private Activity activity;
    /**
     * Child fragment that onDestroyView removes and then sets to null.
     */
    public RefreshContentFragment contentFragment;
    protected BackHandlerInterface backHandler;
    /**
     * For what of 0 or below, obj is cast to List without a check, so a non-list obj throws out of
     * handleMessage.
     */
    public Handler messageHandler = new Handler() {
        @Override // android.os.Handler
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Positive codes are plain messages; the rest carry a list of quote items
            if (message.what > 0) {
                BaseFragment.this.onMessage(message);
            } else {
                BaseFragment.this.onDataReceived((List) message.obj);
            }
        }
    };
    /** The name the quote batcher and futures page use for messageHandler. */
    public Handler handler = messageHandler;
    /**
     * Only the write lock is used, so it works as a plain mutex over pendingMessages shared by
     * enqueueMessage and pollMessage.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * FIFO: enqueueMessage appends at the end and pollMessage removes index 0.
     */
    protected List<MsgBase> pendingMessages = new ArrayList();
    /**
     * Every enqueue posts one empty Message, but one delivery drains the whole list, so later
     * deliveries can find it empty and return at once. The lock is not held while processMessage
     * runs.
     */
    public Handler msgHandler = new Handler() {
        @Override // android.os.Handler
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Drain every queued message on the handler's thread
            while (true) {
                MsgBase msgBase = BaseFragment.this.pollMessage();
                if (msgBase != null) {
                    // getWhen is the uptime at which the signal was due, so the logged value is
                    // how long the message waited before this handler ran.
                    AppLogger.trace("BaseFragment", "handleMessage (1) from " + (SystemClock.uptimeMillis() - message.getWhen()) + "ms ago, msg: " + msgBase.getMsgType());
                    try {
                        BaseFragment.this.processMessage(msgBase);
                    } catch (Exception e) {
                        AppLogger.error("msgHandler error: {}", msgBase.getMsgType());
                        e.printStackTrace(System.out);
                    }
                    AppLogger.trace("BaseFragment", "handleMessage (2) from " + (SystemClock.uptimeMillis() - message.getWhen()) + "ms ago, msg: " + msgBase.getMsgType());
                } else {
                    return;
                }
            }
        }
    };

    /**
     * onCreate casts the hosting activity to this type and throws if the activity does not
     * implement it.
     */
    public interface BackHandlerInterface {
        void setBackHandlerFragment(BaseFragment baseFragment);
    }

    @Override // androidx.fragment.app.Fragment
    public Context getContext() {
        Activity activity = this.activity;
        // Falls back to the application instance before attach, so callers get a non-null Context
        // as long as MyApplication has an instance.
        return activity == null ? MyApplication.getInstance() : activity;
    }

    public void enqueueMessage(MsgBase msgBase) {
        this.lock.writeLock().lock();
        try {
            this.pendingMessages.add(msgBase);
        } finally {
            this.lock.writeLock().unlock();
        }
        // Signals only after the lock is released, so the handler's poll does not wait on this
        // thread.
        this.msgHandler.sendMessage(this.msgHandler.obtainMessage());
    }

    protected void processMessage(MsgBase msgBase) {
    }

    /**
     * Returns the oldest message, or null when the list is empty, which ends the drain loop.
     */
    private MsgBase pollMessage() {
        this.lock.writeLock().lock();
        try {
            return this.pendingMessages.size() > 0 ? this.pendingMessages.remove(0) : null;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public abstract void onDataReceived(List<QuoteItem> list);

    public void onIndexChanged(int i) {
    }

    public void switchPage(int i) {
        // Forwards the page index unchanged to the onIndexChanged hook.
        onIndexChanged(i);
    }

    public abstract void onMessage(Message message);

    public boolean isBackHandled() {
        return false;
    }

    public void setupMenu(Menu menu) {
    }

    @Override // androidx.fragment.app.Fragment
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = getActivity();
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A host that does not implement BackHandlerInterface makes fragment creation fail with
        // ClassCastException.
        if (getActivity() instanceof BackHandlerInterface) {
            this.backHandler = (BackHandlerInterface) getActivity();
            return;
        }
        throw new ClassCastException("Hosting activity must implement BackHandlerInterface");
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroy() {
        super.onDestroy();
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        if (this.contentFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(this.contentFragment);
            // commitAllowingStateLoss does not throw if the host has already saved its state,
            // which can happen by the time the view is torn down.
            transaction.commitAllowingStateLoss();
            // Cleared so that the next view creation starts with no child fragment.
            this.contentFragment = null;
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onDetach() {
        super.onDetach();
    }

    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        super.onPause();
        AppLogger.debug("BaseFragment", this + "   onPause");
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        AppLogger.debug("BaseFragment", this + "   OnResume");
    }

    @Override // androidx.fragment.app.Fragment
    public void onStart() {
        super.onStart();
        // Applies the stored language setting on every start, so a change made elsewhere takes
        // effect when the fragment comes back.
        AppSettings.applyLanguage(MQS.appContext, Integer.valueOf(AppSettings.language));
    }

    @Override // androidx.fragment.app.Fragment
    public void onStop() {
        super.onStop();
    }

    public void unsubscribeQuotes(List<String> codes, List<String> fields) {
        // Unsubscribe requests are sent only when AppSettings.refreshMode is "1". Empty lists or a missing client
        // return silently.
        if (!AppSettings.refreshMode.equals("1")) {
            return;
        }
        if (codes != null && codes.size() > 0 && fields != null && fields.size() > 0) {
            TcpConnectController tcpConnectController = StreamingManager.client;
            if (tcpConnectController == null || tcpConnectController.getCommandSender() == null) {
                return;
            }
            StreamingManager.client.getCommandSender().updateSubscription(codes, fields);
        }
    }

    public void sendQuoteRequest(List<String> codes, List<String> fields, String itemCode) {
        // Both lists are copied first, so a null codes or fields throws here, before any check
        // runs.
        List codeList = new ArrayList(codes);
        List fieldList = new ArrayList(fields);
        // Empty codes return before the session check, so nothing is logged.
        if (codeList.size() == 0) {
            return;
        }
        if (!ServerSession.isSessionReady()) {
            AppLog.write(1, this + "sendQuoteRequest()");
            return;
        }
        TcpConnectController tcpConnectController = StreamingManager.client;
        // Both the copied codes and fields must be non-empty. An empty fields list makes the call
        // return quietly after the session check.
        if (tcpConnectController == null || tcpConnectController.getCommandSender() == null || codeList.size() <= 0 || fieldList.size() <= 0) {
            return;
        }
        StreamingManager.client.getCommandSender().requestQuotes("1", codeList, fieldList, itemCode);
    }
}
