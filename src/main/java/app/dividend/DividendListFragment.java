/*
 * Shows a paged list of dividend records, loading one page at a time on a background thread and
 * appending it to a growing list. onCreateView builds the views and shows the loading panel,
 * onResume starts the first load, and loadPage fetches and parses a page, then posts message 0 to
 * the handler. onMessage hides the loading panel and shows the list. It then either offers the
 * footer for the next page or removes the footer once the last page is reached. canLoadMore is
 * cleared while a load runs and set again in onMessage, so only one page request is active at a
 * time.
 */
package app.dividend;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.adapters.DividendAdapter;
import app.fragment.RefreshContentFragment;
import app.quote.parser.JsonPageParser;
import quote.QuoteItem;
import app.server.ServerSession;

/**
 * Dividend stock fragment
 */
public class DividendListFragment extends RefreshContentFragment {
    private LayoutInflater inflater;

    private View contentView;
    private LinearLayout loadingLayout, titleLayout, contentLayout;

    private ListView listView;
    private View footerView;
    private TransTextView footerText;

    private DividendAdapter adapter;
    /**
     * Holds every row loaded so far; each page is appended, and the whole list is handed to the
     * adapter after each load.
     */
    private ArrayList<HashMap<String, Object>> dataList;

    private int pageIndex;
    private int pageCount;

    private boolean canLoadMore;

    /**
     * The footer is the only way to request later pages; tapping it shows the loading text and
     * disables the list until onMessage enables it again.
     */
    private void initFooter() {
        footerView = inflater.inflate(R.layout.dividend_foot, null);
        footerText = (TransTextView) footerView.findViewById(R.id.foot_tv);
        footerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                footerText.setText(MQS.appResources.getString(R.string.dividend_loading));
                listView.setEnabled(false);
                loadPage(pageIndex + 1);
            }
        });
        // Added here, before initViews calls setAdapter, which older Android versions require for
        // footer views.
        listView.addFooterView(footerView);
    }

    private void loadPage(final int page) {
        // Ignores the request while another page is loading, for example a second tap on the
        // footer before the first response arrives.
        if (!canLoadMore) return;

        canLoadMore = false;

        Thread thd = new Thread() {
            public void run() {
                super.run();
                // The page number is appended to the base address string, so page 3 requests that
                // string followed by "3".
                String url = MQS.appResources.getString(R.string.dividend_newest) + page; // 数据源url
                String content = ServerSession.fetchUrlWithBrace(url);

                JsonPageParser parser = new JsonPageParser();
                ArrayList<Object> rets = parser.parsePage(content);

                // The parsed result carries the current page number and the page count as strings,
                // then the rows; with fewer than three entries nothing is added, but message 0 is
                // still sent so the screen leaves the loading state.
                if (rets.size() >= 3) {
                    pageIndex = Integer.parseInt((String) rets.get(0));
                    pageCount = Integer.parseInt((String) rets.get(1));

                    ArrayList<HashMap<String, Object>> pageData = (ArrayList<HashMap<String, Object>>) rets.get(2);
                    dataList.addAll(pageData);
                }
                msgHandler.sendEmptyMessage(0);
            }
        };
        thd.start();
    }


    private void initViews() {
        loadingLayout = (LinearLayout) contentView.findViewById(R.id.fullscreen_loading_style);
        titleLayout = (LinearLayout) contentView.findViewById(R.id.personal_title);
        contentLayout = (LinearLayout) contentView.findViewById(R.id.diviend_content_ll);

        listView = (ListView) contentView.findViewById(R.id.dividend_list); // 数据列表

        titleLayout.setVisibility(View.GONE);

        dataList = new ArrayList<HashMap<String, Object>>();

        adapter = new DividendAdapter(inflater,
                false);
        initFooter();

        listView.setAdapter(adapter);

        // Pages are numbered from 1, and onResume requests this page first.
        pageIndex = 1;
        canLoadMore = true;
    }

    @Override
    public void onDataReceived(List<QuoteItem> records) {
    }

    @Override
    public void onMessage(Message msg) {
        // Cleared by loadPage; set again here so the footer can request the next page.
        canLoadMore = true;
        loadingLayout.setVisibility(View.GONE);
        if (msg.what == 0 && dataList != null) {
            contentLayout.setVisibility(View.VISIBLE);

            // For example, after page 2 of 5 the footer offers more rows; after page 5 of 5 it is
            // removed so no further page can be requested.
            if (pageIndex < pageCount) {
                footerText.setText(MQS.appResources.getString(R.string.more));
            } else {
                listView.removeFooterView(footerView);
            }

            adapter.updateItems(dataList);
            listView.setEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before initViews, because initViews and initFooter inflate with it.
        this.inflater = inflater;
        contentView = inflater.inflate(R.layout.dividend_content, null, false);
        initViews();

        loadingLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only while nothing has been fetched yet, so returning to this screen does not
        // append the same page a second time.
        if (dataList == null || dataList.size() == 0) {
            loadPage(pageIndex);
        }
    }
}
