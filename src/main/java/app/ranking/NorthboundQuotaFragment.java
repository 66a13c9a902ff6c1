/*
 * Shows the same two-tab northbound ranking, driven by quote subscriptions instead of one-off
 * fetches. loadData asks the superclass for a sorted list under the tab filter and subscribes the
 * index code to field "37" for the quota. QuoteUpdateTask handles pushed batches on a pool thread:
 * it fills row quotes and posts the quota, and on a list update it replaces its code list, puts
 * the visible rows into currentCodes, starts SyncThread and posts MSG_LIST with the new codes.
 * onMessage copies those codes into updateCodes on the handler thread. A tab change or pause runs
 * releaseQuotes before clearResults empties the lists.
 */
package app.ranking;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.adapters.NominalChgAdapter;
import app.server.AppSettings;
import com.talrotia.android.MenuFragment;
import com.talrotia.components.MyListViewItemNoMove;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.quote.ListUpdate;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.model.StockQuote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the northbound stock list from quote subscriptions and, on the first
 * tab, its quota.
 */
public class NorthboundQuotaFragment extends QuoteListPage implements OnClickListener {
  /**
   * Static, so the chosen tab, filter and sort settings carry over to later instances of the
   * fragment.
   */
  private static int selectedTabId = R.id.northbound;
  private static int tabIndex = 0;
  private final int MSG_TIME = 1;
  /**
   * MSG_REFRESH reloads the list, and code 1001 shows the loading footer.
   */
  private final int MSG_REFRESH = 201;
  private final int MSG_LIST = 2;
  private final int MSG_COUNT = 3;
  private View rootView;
  private NominalChgAdapter adapter;
  private View topTwentyView;
  private String currentCode;
  private TransTextView noDataView;
  private LayoutInflater inflater;
  private TransTextView[] tabViews;
  private TransTextView quotaText;
  private boolean hasUpdates;
  private LinearLayout quotaLayout;
  /**
   * sortType2 is the sort sent with list and release requests. The inherited sortType set in
   * onResume is a separate field.
   */
  private static String sortType2 = "1";
  private static String sortOrder = "A";
  private static String filterCode = "319=C";
  private int pageSize = 1000;
  /**
   * Field ids for row subscriptions. initViews copies them into subscribedCodes, which
   * releaseQuotes pairs with previousCodes when unsubscribing.
   */
  private String[] fieldIds = { "2", "3", "4", "34", "36", "315", "327" };
  private List<String> quotaFieldIds = new ArrayList<String>();
  /**
   * Rebuilt by loadData to hold only indexCode, and reused by releaseQuotes to drop that
   * subscription.
   */
  private List<String> indexCodes = new ArrayList<String>();
  private String indexCode = "HSIS.SDQ";

  /**
   * Tab 0 gives "319=C", tab 1 gives "319=E", and any other index gives an empty filter.
   */
  private String filterFor(int tabIdx) {
    if (tabIdx == 0)
      return "319=C";
    if (tabIdx == 1)
      return "319=E";

    return "";
  }

  /**
   * Finds the views and wires the listeners. footerView doubles as the full-screen loading
   * indicator.
   */
  private void initViews() {
    if (rootView != null) {
      quotaLayout = (LinearLayout) rootView.findViewById(R.id.quota_ly);
      quotaText = (TransTextView) rootView.findViewById(R.id.northbound_quota);
      tabViews = new TransTextView[] { (TransTextView) rootView.findViewById(R.id.northbound),
          (TransTextView) rootView.findViewById(R.id.ex_northbound), };

      for (TransTextView tv : tabViews)
        tv.setOnClickListener(this);

      listView = (MyListViewItemNoMove) rootView.findViewById(R.id.industry_top20_list);
      footerView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
      noDataView = (TransTextView) rootView.findViewById(R.id.no_data);
      topTwentyView = rootView.findViewById(R.id.industrytop20);
      adapter = new NominalChgAdapter(updateCodes, extras, inflater);
      listView.setAdapter(adapter);
      listView.setOnScrollListener(this);
      listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // The row position indexes updateCodes, which must match the adapter's rows when the
          // click happens.
          MQS.currentStockCode = updateCodes.get(position);
          MQS.isAutoScroll = MQS.isDelayedUser();
          MenuFragment.switchMenu(22);
        }
      });

      // Clearing first keeps quotaFieldIds at the single entry "37" if the view is created again.
      subscribedCodes = QuoteHelper.toVector(fieldIds);
      quotaFieldIds.clear();
      quotaFieldIds.add("37");
    }
  }

  /**
   * Resets the table to its loading state and empties updateCodes, previousCodes and extras. In
   * onClick and onPause, releaseQuotes runs before this, because it reads previousCodes.
   */
  private void clearResults() {
    if (tabIndex == 0) {
      quotaLayout.setVisibility(View.VISIBLE);
    } else {
      quotaLayout.setVisibility(View.GONE);
    }
    quotaText.setText("");
    updateCodes.clear();
    previousCodes.clear();
    extras.clear();
    adapter.updateItems(updateCodes);
    listView.setAdapter(adapter);
    footerView.setVisibility(View.VISIBLE);
    topTwentyView.setVisibility(View.GONE);
    noDataView.setVisibility(View.GONE);
  }

  /**
   * Sends the release request for list type "6" with the current requestId, then unsubscribes the
   * row codes and the index quota.
   */
  private void releaseQuotes() {
    sendRequest("6", requestId, sortType2);
    unsubscribeQuotes(previousCodes, subscribedCodes);
    unsubscribeQuotes(indexCodes, quotaFieldIds);
  }

  /**
   * Runs the requests on a pool thread. Results come back through onDataReceived rather than as a
   * return value.
   */
  private void loadData() {
    MQS.threadPool20.submit(new Runnable() {
      @Override
      public void run() {
        // Asks for rows 0 up to pageSize (1000) under the tab filter, sorted by sortType2 and
        // sortOrder.
        requestQuotes("6", "9", sortType2, sortOrder, 0, pageSize, "", filterCode);
        indexCodes.clear();
        indexCodes.add(indexCode);
        // Subscribes only field "37" of the index code, so the quota arrives with the pushed
        // batches.
        sendQuoteRequest(indexCodes, quotaFieldIds, "2");
      }
    });
  }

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
        // msg.obj is the code list posted by QuoteUpdateTask. Copying it into updateCodes keeps
        // later changes to that task's list away from the table.
        updateCodes.clear();
        updateCodes.addAll((List<String>) msg.obj);

        adapter.updateItems(updateCodes);
        footerView.setVisibility(View.GONE);
        if (updateCodes.size() != 0) {
          topTwentyView.setVisibility(View.VISIBLE);
          noDataView.setVisibility(View.GONE);
        } else {
          topTwentyView.setVisibility(View.GONE);
          noDataView.setVisibility(View.VISIBLE);
        }

        break;

      case MSG_COUNT:
        quotaText.setText(msg.obj + "");
        break;

      case MSG_REFRESH:
        // Reloads without clearing, so the table keeps its rows until the new list arrives.
        loadData();
        return;
      // Puts the table back into the loading state without touching the lists.
      case 1001:
        footerView.setVisibility(View.VISIBLE);
        topTwentyView.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        return;
      default:
        return;
    }
    // Reached only after MSG_LIST or MSG_COUNT, because every other case returns first.
    MQS.isQuoteDataPending = false;
  }

  @Override
  public void onCodeChanged(String code) {
    super.onCodeChanged(code);
    // Resets the table and requests the list again after the superclass has handled the code.
    clearResults();
    loadData();
  }

  @Override
  public void onClick(View v) {
    // A click on the tab that is already selected is ignored.
    if (selectedTabId == v.getId())
      return;
    switch (v.getId()) {
      case R.id.northbound:
        // Released before tabIndex and filterCode change, while previousCodes still holds the old
        // tab's rows.
        releaseQuotes();

        tabIndex = 0;
        selectedTabId = v.getId();
        QuoteHelper.setTabSelected(tabViews, tabIndex);
        break;

      case R.id.ex_northbound:
        releaseQuotes();

        tabIndex = 1;
        selectedTabId = v.getId();
        QuoteHelper.setTabSelected(tabViews, tabIndex);
        break;

      default:
        return;
    }

    // The new filter and the cleared table must be in place before loadData sends the request.
    filterCode = filterFor(tabIndex);
    clearResults();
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
  public void onPause() {
    super.onPause();
    // Ends the subscriptions and then empties the lists, so a batch that still arrives finds no
    // rows to fill.
    releaseQuotes();
    clearResults();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Starts from an empty loading table, then either loads once or leaves loading to the timers,
    // depending on the refresh mode.
    clearResults();
    QuoteHelper.setTabSelected(tabViews, tabIndex);

    // AppSettings.refreshMode "1" sets sortType "2" and loads once. "0" sets "1" and loads once. "2" and
    // "3" start timers at 3000 or 5000 ms and return before loadData. Any other value loads
    // nothing.
    if (!AppSettings.refreshMode.equals("1")) {
      if (AppSettings.refreshMode.equals("2")) {
        sortType = "1";
        startTimers();
        // A delay of 0 runs refreshTask at once, so the first run is not held back by the period.
        refreshTimer.scheduleAtFixedRate(refreshTask, 0, 3000);
        return;
      } else if (AppSettings.refreshMode.equals("3")) {
        sortType = "1";
        startTimers();
        refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5000);
        return;
      } else if (!AppSettings.refreshMode.equals("0")) {
        return;
      } else {
        sortType = "1";
      }
    } else {
      sortType = "2";
    }

    loadData();
  }


  /**
   * Also handles ListUpdate items. At most one MSG_LIST is posted, after all items, and it carries
   * the task's own code list.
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
              // currentCode and hasUpdates are fragment fields shared with any concurrently
              // running task.
              currentCode = quoteField.getCode();
              Map<String, Object> values = quoteField.getValues();
              // Rows missing from the snapshot or from extras are skipped.
              if (currentCode != null && !"".equals(currentCode) && codes.contains(currentCode)) {
                StockQuote quote = (StockQuote) extras.get(currentCode);
                if (quote != null) {
                  QuoteHelper.fillQuoteFields(currentCode, quote, values);
                  hasUpdates = true;
                }
              }
              // The quota is posted whenever the index code brings field "37", independent of the
              // rows.
              if (indexCode.equals(currentCode) && values.containsKey("37")) {
                String quota = QuoteHelper.formatVolume((Long) values.get("37"));
                Message msg = new Message();
                msg.obj = quota;
                msg.what = MSG_COUNT;
                msgHandler.sendMessage(msg);
              }
            }
          }
        } else if (item instanceof ListUpdate) {
          // A list update replaces the snapshot. For example, [A, B, C] with new codes [B, D]
          // gives prevCodes [A, B, C] and codes [B, D], and both are passed to updateCodes.
          ListUpdate listUpdate = (ListUpdate) item;

          List<String> prevCodes = new ArrayList<String>();

          if (this.codes != null) {
            prevCodes.addAll(this.codes);
            this.codes.clear();

            // A null code list in the update leaves the snapshot empty, so MSG_LIST later shows
            // the no-data view.
            if (listUpdate.getCodes() != null)
              this.codes.addAll(listUpdate.getCodes());
          }

          updateCodes(listUpdate.getCodes(), prevCodes);
          // Only visible rows are put into currentCodes before SyncThread starts.
          List<String> visibleCodes = QuoteHelper.getVisibleItems(listView, this.codes);
          currentCodes.clear();
          currentCodes.addAll(visibleCodes);
          // Set even when the codes are unchanged, so every list update posts MSG_LIST.
          hasUpdates = true;
          NorthboundQuotaFragment.this.new SyncThread().start();
        }
      }

      // Checked once after the loop, so a batch with three updated groups yields a single message
      // carrying this.codes.
      if (hasUpdates) {
        hasUpdates = false;
        Message msg = new Message();
        msg.obj = this.codes;
        msg.what = MSG_LIST;
        msgHandler.sendMessage(msg);
      }
    }

  }

}
