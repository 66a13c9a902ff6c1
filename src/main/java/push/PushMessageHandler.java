package push;

import com.talrotia.global.MQS;

import app.handler.BaseLoginHandler;
import app.quote5.QuoteBatcher;
import app.quote.ListUpdate;

import java.util.Vector;

public class PushMessageHandler extends BaseLoginHandler {

	@Override
	public void process(Vector<String> aMsgList) {
		// Must run first, because it fills listStart and listSize used below.
		parseHeader(aMsgList);
		
		Vector quoteVector;
		// A one-element message carries only the header, so it yields an empty row list.
		if (aMsgList.size() == 1) {
			quoteVector = new Vector();
		} else {
			quoteVector = parseRows(aMsgList.get(1));
		}
		ListUpdate l = new ListUpdate();
		l.setRows(quoteVector);
		// parseInt throws on a non-numeric header field.
		l.setStart(Integer.parseInt(listStart));
		l.setSize(Integer.parseInt(listSize));
		
		// The pending queue is shared, so it is only changed under MQS.lock.
		synchronized (MQS.lock) {
			QuoteBatcher.pendingBatches.add(l);
		}
		
		// While search is open or tabs are switching, batches stay queued and are posted later.
		// The message carries a copy of the whole queue, which is emptied.
		if(!(MQS.isSearchOpen) && !MQS.isTabSwitching){
			QuoteBatcher.flushPending();
		}
	}

}
