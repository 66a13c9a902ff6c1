/*
 * Handles a login reply vector and wakes the thread waiting on the TcpConnectController passed to
 * setWaiter. Element 1 holds the status and is compared with status values from BaseLoginHandler.
 * On success it marks the controller connected and disables reconnect before notifyAll; on failure
 * or another login it wakes one waiter. setWaiter must be called before a reply arrives, because
 * onLoginResult synchronizes on waiter.
 */
package app.login;

import java.util.Vector;

import app.tcp.TcpConnectController;

import app.quote4.AppLogger;

import message.AppLog;

import app.handler.BaseLoginHandler;

public class LoginReplyHandler extends BaseLoginHandler {
    TcpConnectController waiter;

    @Override
    public void onLoginResult(Vector<String> msg) {
        parseMessage(msg);
        for (int i = 0; i < msg.size(); i++) {
            System.err.println(i + "@@" + msg.get(i));
        }
        AppLogger.debug("Quinn", "loginStatus=" + msg.get(1));
        if (msg.get(1).equals(statusFail)) {
            System.err.println("Login fail");
            synchronized (waiter) {
                waiter.notify();
            }
        } else if (msg.get(1).equals(statusSuccess)) {
            synchronized (waiter) {
                // The flags are set while holding the monitor, so the woken thread sees them once
                // it reacquires the lock.
                TcpConnectController.reconnectEnabled = false;
                TcpConnectController.connected = true;
                waiter.notifyAll();
            }
        }
        // This is a separate if rather than an else-if, so it is tested even after one of the
        // branches above has run.
        if (msg.get(1).equals(statusOtherLogin)) {
            System.err.println("Others login");
            AppLog.log(2222, this + "process()");
            synchronized (waiter) {
                waiter.notify();
            }
        }
    }

    public void setWaiter(TcpConnectController waiter) {
        this.waiter = waiter;
    }
}
