/*
 * Shows a ranked list of northbound stocks for one of two tabs, where each tab picks a server
 * filter, and keeps both the list and a quota figure current. loadData first clears the shared
 * code list and extras map. On a pool thread it then fetches the sorted list, rebuilds both under
 * the fragment's lock and posts MSG_LIST, after which a CodeFetchThread fetches times for the
 * visible codes and posts MSG_TIME. Pushed quote batches arrive in onDataReceived and are applied
 * on another pool thread by QuoteUpdateTask, which posts MSG_LIST and MSG_COUNT. Worker threads
 * reach the views only through msgHandler and onMessage.
 */
package app.ranking;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.adapters.NominalChgAdapter;
import app.fragment.RefreshContentFragment;
import app.server.ServerSession;
import com.talrotia.android.MenuFragment;
import com.talrotia.components.MyListViewItemNoMove;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.model.StockQuote;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows the northbound stock list and, on the first tab, its quota.
 */
public class NorthboundFragment extends RefreshContentFragment implements OnClickListener, OnScrollListener {
  /**
   * Static, so the chosen tab, its filter and the sort settings below outlive this fragment
   * instance; onResume restores the highlight from tabIndex for the next one.
   */
  private static int selectedTabId = R.id.northbound;
  private static int tabIndex = 0;
  private final int MSG_TIME = 1;
  private final int MSG_LIST = 2;
  private final int MSG_COUNT = 3;
  private View rootView;
  private MyListViewItemNoMove listView;
  private NominalChgAdapter adapter;
  private LinearLayout loadingView;
  private View topTwentyView;
  private String currentCode;
  private TransTextView noDataView;
  private String refreshTip;
  private String quotaUrl;
  private LayoutInflater inflater;
  private String[] marketTimes;
  private String rankingUrl;
  private TransTextView[] tabViews;
  private TransTextView quotaText;
  private TransTextView timeText;
  private boolean hasUpdates;
  private LinearLayout quotaLayout;
  private String sortUrl;
  /**
   * Sent with sortOrder and filterCode to fetchSortedQuotes. filterCode starts as the tab 0
   * filter, so the first load matches the default tab.
   */
  private static String sortType = "1";
  private static String sortOrder = "A";
  private static String filterCode = "319=C";
  private int pageSize=1000;
  private String indexCode="HSIS.SDQ";
  /**
   * Bumped under the fragment's lock by each loadData. A fetch whose captured value no longer
   * matches has been overtaken by a newer load and discards its result.
   */
  private int loadSeq;
  /**
   * Numbers each CodeFetchThread when it is constructed; only the thread holding the latest number
   * may publish marketTimes.
   */
  private final AtomicInteger requestSeq = new AtomicInteger();
  
  /**
   * Maps a tab index to a server filter: 0 gives "319=C", 1 gives "319=E", and any other index
   * gives an empty filter.
   */
  private String filterFor(int tabIdx) {
    if (tabIdx == 0)
      return "319=C";
    if (tabIdx == 1)
      return "319=E";

    return "";
  }

  /**
   * Looks up views and resource strings and wires the tab clicks, adapter, scroll and item-click
   * listeners. It does nothing until onCreateView has inflated rootView.
   */
  private void initViews() {
    if (rootView != null) {
      quotaLayout=(LinearLayout) rootView.findViewById(R.id.quota_ly);
      refreshTip = MQS.appResources.getString(R.string.tip_submenu_refresh);
      timeText = (TransTextView) rootView.findViewById(R.id.time);
      timeText.setVisibility(View.VISIBLE);
      sortUrl = MQS.appResources.getString(R.string.bmp_sort_url);
      rankingUrl = MQS.appResources.getString(R.string.ashare_right_list_quote);
      quotaUrl=MQS.appResources.getString(R.string.ashare_quota);
      quotaText = (TransTextView) rootView.findViewById(R.id.northbound_quota);
      tabViews = new TransTextView[] { (TransTextView) rootView.findViewById(R.id.northbound),
              (TransTextView) rootView.findViewById(R.id.ex_northbound), };

      for (TransTextView tv : tabViews)
        tv.setOnClickListener(this);

      listView = (MyListViewItemNoMove) rootView.findViewById(R.id.industry_top20_list);
      loadingView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
      noDataView = (TransTextView) rootView.findViewById(R.id.no_data);
      topTwentyView = rootView.findViewById(R.id.industrytop20);
      adapter = new NominalChgAdapter(updateCodes, extras, inflater);
      listView.setAdapter(adapter);
      listView.setOnScrollListener(this);
      listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // The row position indexes updateCodes, which must still match what the adapter shows.
          // The chosen code goes into the global current stock before the menu switch.
          MQS.currentStockCode = updateCodes.get(position);
          MQS.isAutoScroll=MQS.isDelayedUser();
          MenuFragment.switchMenu(22);
        }
      });
    }
  }

  /**
   * Touches views before handing work off, so it must be called on the main thread, as onResume,
   * onCodeChanged and tab clicks do.
   */
  private void loadData() {
    if(tabIndex==0){
      quotaLayout.setVisibility(View.VISIBLE);
    }else{
      quotaLayout.setVisibility(View.GONE);
    }
    timeText.setText(refreshTip);
    quotaText.setText("");
    // Clearing the lists and bumping the sequence together under the lock stops a fetch already in
    // flight from refilling the lists after this reset.
    synchronized (this) {
      loadSeq++;
      updateCodes.clear();
      extras.clear();
    }
    // The captured value lets the worker below tell whether a later loadData has started
    // meanwhile.
    final int seq = loadSeq;
    // Reattaching the adapter over the now empty list shows an empty table while the loading view
    // is up.
    adapter.updateItems(updateCodes);
    listView.setAdapter(adapter);
    loadingView.setVisibility(View.VISIBLE);
    topTwentyView.setVisibility(View.GONE);
    noDataView.setVisibility(View.GONE);
    MQS.threadPool20.submit(new Runnable(){
      @Override
      public void run() {
        // Asks for rows 0 up to pageSize (1000), sorted by the static sortType and sortOrder and
        // restricted by the current tab filter.
        String result = ServerSession.fetchSortedQuotes(sortUrl, "6", "9", sortType,
                sortOrder, 0, pageSize, "", filterCode, "rt");
        synchronized (NorthboundFragment.this) {
          // Stale result: a newer load owns the lists, so nothing is posted and no time fetch
          // starts.
          if (seq != loadSeq)
            return;
          // On a null response the lists stay empty, so MSG_LIST leads to the no-data view.
          if (result != null) {
            updateCodes = QuoteHelper.toVector(QuoteHelper.splitCsv(result));
            QuoteHelper.populateItemMap(updateCodes, extras);
          }
        }
        msgHandler.sendEmptyMessage(MSG_LIST);

        ServerSession.fetchAllMarketTimes(quotaUrl, indexCode);
        // The time lookup covers only the rows getDisplayItems reports. It starts after the list
        // fetch so that the codes exist.
        List<String> visibleCodes = QuoteHelper.getDisplayItems(listView, updateCodes, true);
        new CodeFetchThread(visibleCodes).start();
      }
    });

  }

  /**
   * Copies the batch and a snapshot of the current codes into a task, so processing on threadPool1
   * sees a fixed code list even if a reload replaces updateCodes.
   */
  @Override
  public void onDataReceived(List<QuoteItem> items) {
    QuoteUpdateTask updateTask = new QuoteUpdateTask();
    updateTask.setItems(items);
    updateTask.setCodes(updateCodes);
    MQS.threadPool1.execute(updateTask);
  }

  @Override
  public void onMessage(Message msg) {
    switch (msg.what) {
      case MSG_LIST:
        adapter.updateItems(updateCodes);
        loadingView.setVisibility(View.GONE);
        // An empty list, for example after a null response, swaps the table for the no-data text.
        if (updateCodes.size()!=0) {
          topTwentyView.setVisibility(View.VISIBLE);
          noDataView.setVisibility(View.GONE);
        } else {
          topTwentyView.setVisibility(View.GONE);
          noDataView.setVisibility(View.VISIBLE);
        }
        break;

      case MSG_TIME:
        QuoteHelper.setSuffixText(marketTimes, timeText, refreshTip);
        break;
      case MSG_COUNT:
        // msg.obj is the formatted quota string posted by QuoteUpdateTask.
        quotaText.setText(msg.obj+"");
        break;
    }
  }

  @Override
  public void onCodeChanged(String code) {
    super.onCodeChanged(code);
    loadData();
  }

  @Override
  public void onClick(View v) {
    // A click on the tab that is already selected is ignored, so no reload happens.
    if (selectedTabId == v.getId())
      return;
    switch (v.getId()) {
      case R.id.northbound:
        tabIndex = 0;
        selectedTabId = v.getId();
        QuoteHelper.setTabSelected(tabViews, tabIndex);
        break;

      case R.id.ex_northbound:
        tabIndex = 1;
        selectedTabId = v.getId();
        QuoteHelper.setTabSelected(tabViews, tabIndex);
        break;

      default:
        // Unknown views return before filterCode or the list changes.
        return;
    }

    // The filter is set before loadData so that the fetch uses the new tab.
    filterCode = filterFor(tabIndex);

    loadData();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.inflater = inflater;
    rootView = inflater.inflate(R.layout.ashare_northbound_main, null);
    initViews();
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Restores the tab highlight from the static index and reloads on every resume.
    QuoteHelper.setTabSelected(tabViews, tabIndex);
    loadData();
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // request quotes again
    if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
      // Once scrolling stops, times are fetched again for the rows now visible; creating this
      // newer thread makes any earlier one drop its reply.
      List<String> visibleCodes = QuoteHelper.getDisplayItems(listView, updateCodes, false);
      new CodeFetchThread(visibleCodes).start();
    }
  }
  /**
   * Fetches time data for a set of codes off the main thread. The order in which threads are
   * created, not the order in which they finish, decides whose reply is kept.
   */
  class CodeFetchThread extends Thread {
    List<String> codes;
    private final int seq;

    public CodeFetchThread(List<String> codes) {
      this.codes = codes;
      seq = requestSeq.incrementAndGet();
    }

    @Override
    public void run() {
      super.run();
      String codeString="";
      Iterator iterator = codes.iterator();
      while(iterator.hasNext()){
        // Joins the codes with a trailing comma, so [A, B] becomes "A,B,". An empty list sends an
        // empty string.
        codeString+=iterator.next()+",";
      }

      //// Do server request
      String[] response = ServerSession.fetchAllMarketTimes(rankingUrl, codeString);
      // Only the most recently created thread publishes. With threads 3 and 4 running, thread 3's
      // reply is dropped even if it arrives last.
      synchronized (requestSeq) {
        if (seq == requestSeq.get()) {
          marketTimes = response;
          msgHandler.sendEmptyMessage(MSG_TIME);
        }
      }
    }
  }
  /**
   * Applies one pushed batch to the StockQuote objects in extras, limited to codes in the snapshot
   * given by setCodes. Both setItems and setCodes must be called before run.
   */
  class QuoteUpdateTask implements Runnable {
    private List<QuoteItem> items;
    private List<String> codes;

    public void setCodes(List<String> codes) {
      this.codes = new ArrayList<String>(codes);
    }

    public void setItems(List<QuoteItem> items) {
      this.items = new ArrayList<QuoteItem>(items);
    }

    @Override
    public void run() {
      for (QuoteItem item : items) {
        if (item instanceof QuoteGroup) {
          QuoteGroup quoteGroup = (QuoteGroup) item;
          if (quoteGroup.getCount() > 0) {
            for (QuoteField quoteField : quoteGroup.getFields()) {
              // currentCode and hasUpdates are fragment fields, so they are shared with any other
              // task running at the same time.
              currentCode = quoteField.getCode();
              Map<String, Object> values = quoteField.getValues();
              // Codes missing from the snapshot or from extras are skipped, so quotes for rows
              // dropped by a reload are ignored.
              if (currentCode != null && !"".equals(currentCode) && codes.contains(currentCode)) {
                StockQuote quote = (StockQuote) extras.get(currentCode);
                if (quote != null) {
                  QuoteHelper.fillQuoteFields(currentCode, quote, values);
                  hasUpdates = true;
                }
              }
              // Field "37" of the index code carries the quota. It is formatted as a volume and
              // posted on its own, whether or not the index appears in the list.
              if(indexCode.equals(currentCode)&&values.containsKey("37")){
                String quota=QuoteHelper.formatVolume((Long) values.get("37"));
                Message msg=new Message();
                msg.obj=quota;
                msg.what=MSG_COUNT;
                msgHandler.sendMessage(msg);
              }
            }
            // Posts one MSG_LIST per group that changed a row, rather than one per field.
            if (hasUpdates) {
              hasUpdates = false;
              msgHandler.sendEmptyMessage(MSG_LIST);
            }
          }
        }
      }
    }

  }


}
