/*
 * Runs the stock-name lookup for one code on its own thread and stores the candidate list in the
 * fragment's nameCandidates, which SaveClickListener reads after joining this thread.
 */
package app.watchlist;

import com.talrotia.global.MQS;

class FetchNameThread extends Thread {
    final SaveClickListener listener;
    final String code;

    FetchNameThread(SaveClickListener listener, String code) {
        this.listener = listener;
        this.code = code;
    }

    @Override
    public void run() {
        this.listener.fragment.nameCandidates = PortfolioFragment.fetchNameOptions(MQS.appContext, this.code.toString());
    }
}
