/*
 * Worker thread that takes request ids from a static queue, finds each ApiRequest in a static
 * table and posts it through HttpHelper. For an enabled request with a fragment, the reply is
 * wrapped in an ApiResponse whose code is the request id. An errorCode of "RTN00003" posts a
 * message to a Handler that shows one logout dialog, and a fragment that is a QuoteListener
 * receives onResponse on this worker thread. When the queue is empty the thread waits up to five
 * seconds or until wakeUp. Setting running to false ends the loop, and the table is then cleared.
 */
package app.request;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.telvezo.ssplus.android.huajin.R;

import app.info.LogoutDialogs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import app.net.HttpHelper;

import app.quote4.AppLogger;

public class ApiMessageThread extends Thread {

    static private List<String> m_Queue = new ArrayList<>();
    static private int m_Counter = 0;
    /**
     * Static, yet reassigned by the constructor; creating a new thread therefore empties the
     * shared table and resets the counter and dialogCount.
     */
    static private Hashtable<String, ApiRequest> m_Messages;
    public boolean running = false;
    private ApiRequest currentRequest = null;
    private String currentResponse = null;
    public static int dialogCount = 0; //handle Dialog popup show up once

    /**
     * Ids are stored as decimal strings; an id of 0 or less is ignored. The request is removed
     * from both queue and table under the class lock, the same lock run uses when taking requests.
     */
    public static synchronized void cancelRequest(int code) {
        if (code <= 0) return;
        if (m_Queue.contains(String.valueOf(code))) {
            try {
                m_Queue.remove(String.valueOf(code));
                m_Messages.remove(String.valueOf(code));
            } catch (UnsupportedOperationException x) {
            }
        }
    }

    public ApiMessageThread() {
        running = true;
        m_Messages = new Hashtable<>();
        m_Counter = 0;
        dialogCount = 0;
    }

    /**
     * Waits on this thread object's monitor. wakeUp's notify ends the wait early, and an interrupt
     * is swallowed so the loop rechecks running.
     */
    private synchronized void waitForWork() {
        try {
            wait(5000);
        } catch (InterruptedException e) {
        }
    }

    public synchronized void wakeUp() {
        notify();
    }

    @Override
    public void run() {

        while (running) {
            // The emptiness check is made outside the lock, so cancelRequest may empty the queue
            // first. remove(0) then throws, the exception is caught, currentRequest stays null,
            // and the loop continues.
            if (!m_Queue.isEmpty()) {
                currentRequest = null;
                try {
                    synchronized (ApiMessageThread.class) {
                        String msgId = m_Queue.remove(0);
                        currentRequest = m_Messages.remove(msgId);
                    }
                } catch (NoSuchElementException | IndexOutOfBoundsException e) {
                }
                if (currentRequest == null) continue;
                currentResponse = null;
                // A blank or placeholder api name skips the HTTP call and leaves currentResponse
                // null.
                if (!com.telvezo.util.Util.isEmptyOrPlaceholder(currentRequest.getApiName())) {
                    currentResponse = HttpHelper.postMessage(currentRequest.getApiName(), currentRequest.getParams());
                } else {
                    AppLogger.log("APIMsgThread", "Old Trade API is called!");
                }

                // Responses are built only for enabled requests that carry a fragment; others are
                // dropped after the call.
                if (currentRequest.isEnabled() && currentRequest.getFragment() != null) {
                    ApiResponse response = new ApiResponse();
                    response.setCode(currentRequest.getRequestId());
                    response.setBody(currentResponse);

                    Map<String, String> bodyMap = response.getBodyMap();
                    if (bodyMap.containsKey("errorCode")
                            && "RTN00003".equals(bodyMap.get("errorCode"))) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = currentRequest;
                        handler.sendMessage(msg);
                    }
                    if (currentRequest.getFragment() instanceof QuoteListener) {
                        ((QuoteListener) currentRequest.getFragment()).onResponse(response);
                    }
                }

            } else {
                waitForWork();
            }
        }

        m_Messages.clear();

    }

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * this object, and the dialog is built there rather than on the worker.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    ApiRequest request = (ApiRequest) msg.obj;
                    if (request != null
                            && request.getFragment() != null
                            && request.getFragment().getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(request.getFragment().getActivity());
                        builder.setMessage(R.string.RTN00003)
                                .setCancelable(false)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        LogoutDialogs.finishLogout();
                                    }
                                });
                        Dialog dialog = builder.create();
                        // The dialog was just created, so isShowing is false; dialogCount alone
                        // limits display to one dialog until a new ApiMessageThread resets it.
                        if (!dialog.isShowing() && dialogCount == 0) {
                            dialog.show();
                            dialogCount += 1;
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    };
}
