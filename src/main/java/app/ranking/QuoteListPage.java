/*
 * Base list page that keeps live quote subscriptions in step with the rows the user can see. When
 * scrolling stops, onScrollStateChanged collects the visible codes and starts a SyncThread, which
 * diffs them against the previously subscribed codes, unsubscribes the dropped ones, requests the
 * new ones and records the current set. currentCodes and previousCodes are shared between the UI
 * thread and that thread and are only touched while holding this instance's lock. updateCodes
 * keeps the inherited subscriptionMap and extras in step with a code list, and timers are
 * cancelled on pause in refresh modes "2" and "3".
 */
package app.ranking;

import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.talrotia.components.MyListViewItemNoMove;
import quote.QuoteItem;
import app.fragment.RefreshContentFragment;
import app.model.QuoteRow;
import app.server.AppSettings;
import app.server.StreamingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class QuoteListPage extends RefreshContentFragment implements AbsListView.OnScrollListener {
   public LinearLayout footerView;
   public MyListViewItemNoMove listView;
   public TimerTask refreshTask;
   public Timer refreshTimer;
   public View emptyView;
   public List<String> currentCodes = new ArrayList<>();
   public List<String> previousCodes = new ArrayList<>();
   public int requestId = -1;
   public String sortType = "2";

   /**
    * The request is silently dropped when the client or its sender is missing, or while requestId
    * is still -1.
    */
   public void sendRequest(String code, int requestId, String sortType) {
      if ((StreamingManager.client != null) && (StreamingManager.client.getCommandSender() != null) && requestId != -1)
         StreamingManager.client.getCommandSender().sendCodeRequest(code, requestId, sortType);
   }

   /**
    * The current requestId is passed in and replaced by the returned one; if anything throws,
    * including a null client, the previous id is returned, which is -1 if none was ever obtained.
    */
   public int requestQuotes(String ranking,String sectorId,String freefloat,String marketCapMin,int count, int top,String customMinPrice, String customSharesMin) {
      try {
         requestId = StreamingManager.client.getCommandSender().sendRankingRequest(ranking, requestId, sortType,sectorId,freefloat,marketCapMin,count,top,customMinPrice,customSharesMin);
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      return requestId;

   }

   /**
    * With no previous codes both maps are rebuilt; otherwise only differences are applied.
    * Example: codes [A,B,C] and tempCodes2 [B,D] add A and C, remove D, and keep B's existing
    * QuoteRow. Null or empty codes clear both maps.
    */
   public void updateCodes(List<String> codes, List<String> tempCodes2) {
      if (subscriptionMap == null || extras == null) {
         return;
      } else if (codes != null && codes.size() != 0) {
         int i;
         if (tempCodes2.size() == 0) {
            subscriptionMap.clear();
            extras.clear();
            for (i = 0; i < codes.size(); i++) {
               String code = codes.get(i);
               subscriptionMap.put(code, subscribedCodes);
               extras.put(code, new QuoteRow(code));
            }
         } else {
            for (i = 0; i < codes.size(); i++) {
               String code = codes.get(i);
               if (!tempCodes2.contains(code)) {
                  extras.put(code, new QuoteRow(code));
                  subscriptionMap.put(code, subscribedCodes);
               }
            }
            for (i = 0; i < tempCodes2.size(); i++) {
               String code = tempCodes2.get(i);
               if (!codes.contains(code)) {
                  extras.remove(code);
                  subscriptionMap.remove(code);
               }
            }
         }
      } else {
         subscriptionMap.clear();
         extras.clear();
      }
   }

   @Override
   public void onDataReceived(List<QuoteItem> data) {
      // Empty hooks for subclasses to override.
      return;
   }

   @Override
   public void onMessage(Message msg) {
      return;
   }

   @Override
   public void onPause() {
      super.onPause();
      if (AppSettings.refreshMode.equals("2") || AppSettings.refreshMode.equals("3")) {
         cancelTimers();
      }

   }

   @Override
   public void onScroll(AbsListView paramAbsListView, int paramInt1, int paramInt2, int paramInt3) {
   }

   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {
      // The visible rows are recomputed and resubscribed only once scrolling stops.
      if (scrollState == SCROLL_STATE_IDLE) {
         synchronized (this) {
            this.currentCodes.clear();
            this.currentCodes = QuoteHelper.getVisibleItems(this.listView, this.updateCodes);
         }
         (new SyncThread()).start();
      }

   }

   // [0]: codes only in the first list, [1]: codes only in the second list
   public List<String>[] diffLists(List<String> codes, List<String> tempCodes2) {
      // Both inputs are copied first so the caller's lists are never modified; contains is a
      // linear scan, so cost grows with the product of the sizes. Example: [A,B] and [B,C] give
      // [[A],[C]].
      List<String> tempCodes = new ArrayList<String>();
      List<String> otherCodes = new ArrayList<String>();
      tempCodes.addAll(codes);
      otherCodes.addAll(tempCodes2);
      List<String> addCodes = new ArrayList<String>();
      List<String> removeCodes = new ArrayList<String>();
      for (String code : tempCodes) {
         if (!otherCodes.contains(code))
            addCodes.add(code);
      }
      for (String code : otherCodes) {
         if (!tempCodes.contains(code))
            removeCodes.add(code);
      }
      return new List[]{addCodes, removeCodes};
   }

   /**
    * Fields are nulled after cancelling so repeated calls do nothing and startTimers can create
    * new ones.
    */
   public void cancelTimers() {
      if(refreshTask != null) {
         refreshTask.cancel();
         refreshTask = null;
      }
      if(refreshTimer!=null) {
         refreshTimer.cancel();
         refreshTimer = null;
      }
   }

   public void startTimers() {
      // Cancelling first means at most one timer and one task are held at a time.
      cancelTimers();
      // A daemon timer thread does not keep the process alive.
      refreshTimer = new Timer(true);
      refreshTask = new TimerTask(){
         @Override
         public void run() {
            // Posts message 201 to the page's handler so the work runs on the handler's thread
            // rather than the timer thread.
            msgHandler.sendEmptyMessage(201);
         }
      };


   }

   /**
    * Runs the subscription diff off the UI thread.
    */
   public class SyncThread extends Thread {
      public SyncThread() {
      }

      @Override
      public void run() {
         super.run();
         // Same lock as onScrollStateChanged, so currentCodes cannot be replaced mid-diff.
         synchronized (QuoteListPage.this) {
            List<String>[] ret = diffLists(currentCodes, previousCodes);
            // Dropped codes are unsubscribed before new ones are requested; previousCodes is
            // updated last so the next diff starts from what was just subscribed. Example:
            // previous [A,B], current [B,C] unsubscribes A, requests C, and leaves previous as
            // [B,C].
            QuoteListPage.this.unsubscribeQuotes(ret[1], subscribedCodes);
            QuoteListPage.this.sendQuoteRequest(ret[0], subscribedCodes, sortType);
            QuoteListPage.this.previousCodes.clear();
            QuoteListPage.this.previousCodes.addAll(QuoteListPage.this.currentCodes);
         }
      }
   }
}
