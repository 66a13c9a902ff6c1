package app.net;

import app.quote4.AppLogger;
import app.server.ServerSession;
import app.trade.TradeConnection;

import com.telvezo.nstd.msg.HeartbeatRequest;
import com.telvezo.nstd.msg.ResponseMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * Monitors incoming messages. While connected, it sends a heartbeatRequest message if no heartbeat has been sent yet
 * or if no message has been received for more than 5 seconds. The check runs once per second.
 *
 */
public class HeartbeatThread extends Thread {
	/**
	 * the last time we sent a heartbeat message.
	 */
	private static long lastSentTime = -1;

	
	/**
	 * the time we received a message (whatever type it is) the last time.
	 */
	private static long lastReceivedTime = -1;
	
	/**
	 *  a lock protecting the messages to be processed.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	
	/**
	 * the pending messages, will be pushed into the processing msg queue periodically
	 */
	private List<ResponseMsg> pendingMessages = new ArrayList<ResponseMsg>();
	
	/**
	 * the pending messages to be processed (this is a local queue).
	 */
	private List<ResponseMsg> processingMessages = new ArrayList<ResponseMsg>();

	 
	/**
	 * Records the receipt time of an inbound message and handles heartbeat responses.
	 * 
	 * @param message the received message
	 */
	private void handleMessage(ResponseMsg message) {
		// nanoTime converted to milliseconds is monotonic, so wall-clock changes do not affect the
		// 5-second check.
		lastReceivedTime = System.nanoTime() / 1000000;
		
		if (message.getMsgType().equals("heartbeat")) {
			AppLogger.debug("HeartbeatHandler", "Heartbeat received.");

			//A heartbeat answered with return code -3 triggers a session resume.
			if(message.getReturnCode().equals("-3")){
				TradeConnection.scheduleResumeSession();
			}
		}
	}

	
	/**
	 * Add a message into the pending message queue; to be processed by the heartbeat thread periodically.
	 * 
	 * @param msg the received message
	 */
	public void enqueue(ResponseMsg msg) {
		
		lock.lock();
		try {
			pendingMessages.add(msg);
		} finally {
			lock.unlock();
		}
		
	}
	
	
	@Override
	public void run() {
		for (;;) {
			try {
				lock.lock();
				try {
					// Messages are moved under the lock and handled outside it, so enqueue is not
					// blocked while handlers run.
					processingMessages.addAll(pendingMessages);
					pendingMessages.clear();
				} finally {
					lock.unlock();
				}

				while (processingMessages.size() > 0) {
					ResponseMsg msg = processingMessages.remove(0);
					handleMessage(msg);
				}
				
				
				// Heartbeats go out only while connected; queued messages are drained either way.
				if(TradeConnection.isConnected()){
					long now = System.nanoTime() / 1000000;
					
					// Before any message arrives, lastReceivedTime is -1 and delta is very large.
					long delta = now - lastReceivedTime;
					//Always send a heartbeat if none has been sent yet.
					if(lastSentTime==-1 || delta > 5000){
						
						
						AppLogger.debug("HeartbeatHandler", "["+delta+"] have passed since last msg received, sending a heartbeat.");
						HeartbeatRequest req = new HeartbeatRequest();
						req.setSessionId(ServerSession.tradeSessionId.get());
						TradeConnection.sendMessage(req);
						// Only the send time is recorded; delta is measured from the last received
						// message, so without a reply a heartbeat goes out on every one-second
						// pass.
						lastSentTime = now;
					}
				}
				
				// Sets the one-second check interval; an interrupt is logged and the loop goes on,
				// so interruption never ends the thread.
				Thread.sleep(1000);
				
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

	}

}
