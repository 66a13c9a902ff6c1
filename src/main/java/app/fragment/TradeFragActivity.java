/*
 * Activity-level version of the fragment message queue. enqueueMessage appends a MsgBase under the
 * lock from any thread and posts an empty Message to msgHandler. On the activity's creating
 * thread, that handler drains the list front to back into processMessage, which subclasses
 * override. An exception from one message is logged, and the drain continues with the next.
 */
package app.fragment;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.telvezo.nstd.msg.MsgBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.quote4.AppLogger;

public class TradeFragActivity extends FragmentActivity {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    protected List<MsgBase> pendingMessages = new ArrayList();
    public Handler msgHandler = new Handler() {
        @Override // android.os.Handler
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Drain every queued message on the handler's thread
            while (true) {
                MsgBase msgBase = TradeFragActivity.this.pollMessage();
                if (msgBase != null) {
                    AppLogger.trace("TradeFragActivity", "handleMessage (1) from " + (SystemClock.uptimeMillis() - message.getWhen()) + "ms ago, msg: " + msgBase.getMsgType());
                    try {
                        TradeFragActivity.this.processMessage(msgBase);
                    } catch (Exception e) {
                        AppLogger.error("msgHandler error: {}", msgBase.getMsgType());
                        e.printStackTrace(System.out);
                    }
                    AppLogger.trace("TradeFragActivity", "handleMessage (2) from " + (SystemClock.uptimeMillis() - message.getWhen()) + "ms ago, msg: " + msgBase.getMsgType());
                } else {
                    return;
                }
            }
        }
    };

    /**
     * Returns the oldest queued message, or null when the list is empty, which ends the drain
     * loop. The lock is released before the message is processed.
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
        // Signals after unlocking. Several enqueues can post several signals, but the first drain
        // empties the list and later ones return at once.
        this.msgHandler.sendMessage(this.msgHandler.obtainMessage());
    }

    protected void processMessage(MsgBase msgBase) {
    }
}
