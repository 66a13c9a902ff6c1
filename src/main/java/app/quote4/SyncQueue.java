/*
 * A synchronized queue in which take waits for put. take waits only once, so it returns null if
 * woken with nothing queued, and it always returns null once running is false.
 */
package app.quote4;

import java.util.List;
import java.util.Vector;

public class SyncQueue implements Cloneable {
	List items;
	boolean running;

	public SyncQueue() {
		items = new Vector();
		running = true;
	}

	public synchronized Object take() throws InterruptedException {

		if (items.size() == 0 && running) {
			wait();
		}else if(!running){
			return null;
		}
		
		if (items != null && items.size() > 0)
			return items.remove(0);
		else
			return null;
	}

	public synchronized void put(Object obj) {
		if(running)
			items.add(obj);
		else
			if(items != null)
				items.add(null);
		notifyAll();
	}
	
	@Override
	public synchronized Object clone() {
		Object c = null;
		try {
			// Object.clone makes a shallow copy, so the clone shares the same items list.
			c = super.clone();
		} catch(CloneNotSupportedException e) {
			throw new InternalError();
		}
		
		return c;
	}
	

}
