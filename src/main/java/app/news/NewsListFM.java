/*
 * Shows the headline list for the current NewsPageState.newsType and, on a tap, records the chosen
 * article in NewsPageState and asks the hosting page to show its content. onResume calls loadNews,
 * which fetches and parses the list on a background thread and signals msgHandler; onMessage then
 * fills the adapter and restores the saved scroll position. The static listScrollState is saved on
 * each tap, so returning from an article puts the list back where it was.
 */
package app.news;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapters.NewsAdapter;
import app.fragment.RefreshContentFragment;
import app.quote.parser.RecordParser;
import app.server.ServerSession;

import com.talrotia.android.ipo.IPOMainFM;
import com.talrotia.android.news.NewsMainFM;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import quote.QuoteItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * News showing with list.
 */
public class NewsListFM extends RefreshContentFragment {

    /**
     * Saved when an item is tapped, restored once in onMessage and then cleared; NewsMenuFM also
     * clears it when the category changes.
     */
    public static Parcelable listScrollState; // For list position recorder

    private String newsUrl;
    private LinearLayout loadingLayout;
    private LinearLayout dataLayout;
    private ListView newsList;
    private ArrayList<HashMap<String, Object>> newsData;
    private String typeParam = "newstype=";
    private NewsAdapter newsAdapter;
    private LayoutInflater inflater;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.news, null);
        initViews();

        return rootView;
    }


    private void initViews() {
        dataLayout = (LinearLayout) rootView.findViewById(R.id.data_ll);
        newsList = (ListView) rootView.findViewById(R.id.data_list);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
        newsAdapter = new NewsAdapter(inflater);
        newsList.setAdapter(newsAdapter);

        //++ Identify the hosting page and hide its return and function buttons
        NewsPageState.lastNewsIndex = NewsPageState.getPageType();
        switch (NewsPageState.lastNewsIndex) {
            case 1: // News Main
                NewsMainFM.returnButton.setVisibility(View.GONE);
                NewsMainFM.functionButtons.setVisibility(View.GONE);
                break;
            case 2: // IPO News Main
                IPOMainFM.returnButton.setVisibility(View.GONE);
                IPOMainFM.functionButtons.setVisibility(View.GONE);
                break;
        }
        //-- Identify the hosting page and hide its return and function buttons

        newsUrl = MQS.appResources.getString(R.string.newsurl);
        // In English, only the rumors feed swaps "/eng/" for "/tc/" in the URL; other types keep
        // the resource URL.
        if (MQS.isLanguage("en")) {
            if (NewsPageState.newsType.equals("rumors"))
                newsUrl = newsUrl.replace("/eng/", "/tc/"); // Except Rumor for EN.
        }

        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowID) {
                try {
                    // Each item is a map whose "newsid" and "timestamp" keys feed NewsContentFM.
                    // The scroll state is saved before navigating away.
                    HashMap<String, Object> selectedNews = (HashMap<String, Object>) newsAdapter.getItem(position);
                    NewsPageState.newsId = (String) selectedNews.get("newsid");
                    NewsPageState.newsTime = (String) selectedNews.get("timestamp");
                    listScrollState = newsList.onSaveInstanceState();

                    // For host 1, lastCommentIndex 1 shows the content child of NewsMenuFM and 3
                    // switches NewsMainFM to page 4, while other values stay on the list. Host 2
                    // always switches IPOMainFM to page 4.
                    switch (NewsPageState.lastNewsIndex) {
                        case 1: // News Main to NewsContent
                            switch (NewsPageState.lastCommentIndex) {
                                case 1:
                                    NewsMenuFM.instance.showChildFragment(1);
                                    break;
                                case 3:
                                    NewsMainFM.instance.switchPage(4);
                                    break;
                            }
                            break;
                        case 2: // IPO News Main to NewsContent
                            IPOMainFM.instance.switchPage(4);
                            break;
                    }
                } catch (Exception e) {
                    // Any failure, such as a bad cast or a null host instance, is printed and the
                    // tap is ignored.
                    e.printStackTrace();
                }
            }
        }); // set OnItemClickListener end


    }

    private void loadNews() {
        loadingLayout.setVisibility(View.VISIBLE);
        dataLayout.setVisibility(View.GONE);
        new Thread() {
            public void run() {
                super.run();
                RecordParser parser = new RecordParser();
                String url = newsUrl;
                // The request parameter is "newstype=" plus the current type, and the first
                // response line is parsed into a list of maps.
                String param = typeParam + NewsPageState.newsType;
                String responseText = ServerSession.fetchFirstLine(url, param);
                newsData = parser.parseObjectList(responseText);
                msgHandler.sendEmptyMessage(0);
            }
        }.start();
    }


    @Override
    public void onResume() {
        super.onResume();
        loadNews();
    }


    @Override
    public void onMessage(Message msg) {
        loadingLayout.setVisibility(View.GONE);
        // A null list leaves the data layout hidden.
        if (msg.what == 0 && newsData != null) {
            dataLayout.setVisibility(View.VISIBLE);

            // Items are set before the scroll state is restored so the saved position exists in
            // the list.
            newsAdapter.setItems(newsData);
            if (listScrollState != null) {
                newsList.onRestoreInstanceState(listScrollState);
                listScrollState = null;
                // Clean the list position record for reloading from Server
            }
        }
    } // onMessage end

    @Override
    public void onDataReceived(List<QuoteItem> items) {
    }

}
