/*
 * Builds a month-by-month calendar of upcoming IPO dates. Each onResume clears the indexes and
 * fetches the record list on a background thread, which stores it in allItems and posts message 0.
 * onMessage then files every record under up to four of its date fields, building a sorted set of
 * "yyyy/MM" months, the dates in each month and the entries on each date. The arrow buttons step
 * selectedIndex through that month list and give IpoDateAdapter the chosen month's dates with the
 * shared date-to-entries map.
 */
package ui.ipo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrotia.android.ipo.IPOMainFM;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.adapters.IpoDateAdapter;
import app.quote.parser.JsonHashMapParser;
import app.server.IpoDateFormatter;
import app.server.ServerSession;
import app.fragment.RefreshContentFragment;

import quote.QuoteItem;
import model.IpoListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class IpoCalendarFragment extends RefreshContentFragment implements View.OnClickListener {
    private ArrayList<HashMap<String, Object>> allItems;
    /**
     * A TreeSet of "yyyy/MM" strings, so text order is also date order and repeats collapse.
     */
    private TreeSet<String> months = new TreeSet<String>();
    private ArrayList<String> monthList = new ArrayList<String>();
    /**
     * Maps each month key to the sorted dates whose text before the last '/' is that month; the
     * adapter gets one month's set at a time.
     */
    private Map<String, TreeSet<String>> datesByMonth = new HashMap<String, TreeSet<String>>();
    /**
     * One record can sit under up to four dates, once per date field, each entry with a different
     * type number.
     */
    private Map<String, ArrayList<IpoListItem>> itemsByDate = new HashMap<String, ArrayList<IpoListItem>>();
    private String selectedMonth;
    /**
     * selectedIndex is selectedMonth's position in monthList and monthCount is that list's size.
     * Both stay 0 until the first onMessage, so the arrows do nothing before data arrives.
     */
    private int selectedIndex, monthCount;
    private View rootView;
    private LayoutInflater inflater;
    private TransTextView calendarTitle;
    private ImageView prevButton, nextButton;
    private ListView listView;
    private LinearLayout loadingLayout, contentLayout, listLayout;
    private LinearLayout noDataLayout;
    private IpoDateAdapter adapter;

    private void processDate(HashMap<String, Object> item, String date, int type) {
        // Null, empty and "--" values are skipped, so a record without that date adds nothing.
        if (date == null || date.equals("") || date.equals("--")) return;
        // The month is the text before the last '/'. A 10-character yyyy/MM/dd value has its last
        // '/' at index 7, so 7 characters are kept. A value with no '/' makes lastIndexOf return
        // -1 and substring throw.
        String month = date.substring(0, date.lastIndexOf("/"));
        months.add(month);
        TreeSet<String> dateSet = datesByMonth.get(month);
        if (dateSet == null) {
            dateSet = new TreeSet<String>();
            datesByMonth.put(month, dateSet);
        }

        ArrayList<IpoListItem> items = itemsByDate.get(date);
        if (items == null) {
            items = new ArrayList<IpoListItem>();
            itemsByDate.put(date, items);
        }

        dateSet.add(date);
        String code = (String) item.get("code");
        String name = (String) item.get("name");
        // Every '/' is stripped from the name; type records which date field this entry came from.
        items.add(new IpoListItem(type, code, name.replaceAll("/", "")));
    }

    private void indexAllDates() {
        for (HashMap<String, Object> item : allItems) {
            // Type numbers follow the field: 1 listdate, 2 appstart, 3 append, 4 resdate.
            processDate(item, (String) item.get("listdate"), 1);
            processDate(item, (String) item.get("appstart"), 2);
            processDate(item, (String) item.get("append"), 3);
            processDate(item, (String) item.get("resdate"), 4);
        }
    }

    /**
     * Only the derived indexes are reset; allItems and selectedMonth are left as they are.
     */
    private void clearData() {
        months.clear();
        monthList.clear();
        datesByMonth.clear();
        itemsByDate.clear();
    }

    private void loadData() {
        loadingLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.GONE);
        clearData();
        // Re-added right after clearing so the month on screen stays in the list even when no
        // record has a date in it. This is what lets onMessage always find selectedMonth.
        months.add(selectedMonth);
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();
                JsonHashMapParser jh = new JsonHashMapParser();
                // Runs off the UI thread; allItems is read back only when message 0 is handled.
                allItems = jh.parseContentMaps(ServerSession.fetchUrlWithBrace(MQS.appResources.getString(R.string.upcomingipo)));
                msgHandler.sendEmptyMessage(0);
            }
        };
        t.start();
    }

    @SuppressLint("SimpleDateFormat")
    private void initViews() {
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.ipo_list_ll);
        listLayout = (LinearLayout) rootView.findViewById(R.id.list_ll);
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.ipo_nodata);
        listView = (ListView) rootView.findViewById(R.id.data_list);
        calendarTitle = (TransTextView) rootView.findViewById(R.id.ipo_calendar);
        prevButton = (ImageView) rootView.findViewById(R.id.ipo_calendar_left);
        nextButton = (ImageView) rootView.findViewById(R.id.ipo_calendar_right);

        // Hides the parent screen's return and function buttons while this page is shown.
        IPOMainFM.returnButton.setVisibility(View.GONE);
        IPOMainFM.functionButtons.setVisibility(View.GONE);

        adapter = new IpoDateAdapter(inflater);
        listView.setAdapter(adapter);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");
        // Formatted as "yyyy/MM" so it matches the month keys processDate produces.
        selectedMonth = sdf.format(new Date(System.currentTimeMillis()));
        months.add(selectedMonth);
        calendarTitle.setText(IpoDateFormatter.formatIpoYearMonth(selectedMonth));

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        listLayout.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row, whatever its position, opens page 1.
                IPOMainFM.instance.switchPage(1);
            }
        });
    }

    @Override
    public void onMessage(Message msg) {
        loadingLayout.setVisibility(View.GONE);
        switch (msg.what) {
            case 0:
                // A null or empty result shows the no-data layout and leaves the content hidden.
                if (allItems != null && !allItems.isEmpty()) {
                    indexAllDates();
                    // Copies the sorted set so months can be reached by index. With months [m1,
                    // current, m3], selectedIndex becomes 1 and both arrows show; with only the
                    // current month, both are hidden.
                    monthList = new ArrayList<String>(months);
                    monthCount = monthList.size();
                    for (int i = 0; i < monthCount; i++) {
                        if (selectedMonth.equals(monthList.get(i))) selectedIndex = i;
                    }
                    prevButton.setVisibility(selectedIndex > 0 ? View.VISIBLE : View.GONE);
                    nextButton.setVisibility(selectedIndex + 1 < monthCount ? View.VISIBLE : View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    // datesByMonth has no entry for a month without record dates, so this can pass
                    // null.
                    adapter.setData(datesByMonth.get(selectedMonth), itemsByDate);
                } else {
                    noDataLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ipo_calendar_left:
                // Left moves back only when an earlier month exists; at index 0 the click returns
                // without changing anything.
                if (selectedIndex > 0) {
                    selectedIndex--;
                    nextButton.setVisibility(View.VISIBLE);
                    if (selectedIndex == 0) {
                        prevButton.setVisibility(View.GONE);
                        if (selectedIndex + 1 < monthCount) nextButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    return;
                }
                break;
            case R.id.ipo_calendar_right:
                // Right moves forward only when a later month exists; from the last index it
                // returns unchanged.
                if (selectedIndex + 1 < monthCount) {
                    selectedIndex++;
                    prevButton.setVisibility(View.VISIBLE);
                    if (selectedIndex + 1 == monthCount) {
                        nextButton.setVisibility(View.GONE);
                        if (selectedIndex > 0) prevButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    return;
                }
                break;
            case R.id.list_ll:
                IPOMainFM.instance.switchPage(1);
                return;
            default:
                return;
        }
        // Reached only after a move; the title and adapter are both refreshed from the new month.
        selectedMonth = monthList.get(selectedIndex);
        calendarTitle.setText(IpoDateFormatter.formatIpoYearMonth(selectedMonth));
        adapter.setData(datesByMonth.get(selectedMonth), itemsByDate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.ipo_list, null, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDataReceived(List<QuoteItem> items) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, discarding the previous indexes first.
        loadData();
    }
}
