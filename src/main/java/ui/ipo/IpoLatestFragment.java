/*
 * Lists the latest IPO quotes and opens a stock page for the tapped row. Each onResume fetches
 * records on a background thread from a resource chosen by whether the user is a streaming user,
 * stores them in items and posts message 0. onMessage then copies them into IpoLatestAdapter. The
 * adapter shows each record's code, name, nominal and signed percent change, and colors the
 * nominal by that change.
 */
package ui.ipo;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrotia.android.MenuFragment;
import com.talrotia.android.ipo.IPOMainFM;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.quote.parser.JsonHashMapParser;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;
import app.server.ServerSession;
import app.fragment.RefreshContentFragment;

import quote.QuoteItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IpoLatestFragment extends RefreshContentFragment {
    private ArrayList<HashMap<String, Object>> items;
    private View rootView;
    private LayoutInflater inflater;
    private ListView listView;
    private LinearLayout loadingLayout;
    private IpoLatestAdapter adapter;
    /**
     * Chosen once in initViews, which runs in onCreateView before onResume starts any load.
     */
    private String listUrl;

    private void loadData() {
        loadingLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();
                JsonHashMapParser jh = new JsonHashMapParser();
                // Written from the background thread and read only when message 0 is handled.
                items = jh.parseRecordMaps(ServerSession.fetchUrlWithBrace(listUrl));
                msgHandler.sendEmptyMessage(0);
            }
        };
        t.start();
    }

    private void initViews() {
        listView = (ListView) rootView.findViewById(R.id.ipo_latest_list);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
        adapter = new IpoLatestAdapter(inflater);
        listView.setAdapter(adapter);

        IPOMainFM.returnButton.setVisibility(View.GONE);
        IPOMainFM.functionButtons.setVisibility(View.GONE);

        // A streaming user reads a different list resource from other users.
        if(MQS.isStreamingUser())
            listUrl = MQS.appResources.getString(R.string.listipo_rt);
        else
            listUrl = MQS.appResources.getString(R.string.listipo_dl);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The code round-trips through Integer, dropping leading zeros: "00700"
                    // becomes "700". A null or non-numeric code throws, is caught below and leaves
                    // the current stock and menu unchanged.
                    MQS.currentStockCode = "" + Integer.valueOf((String) ((HashMap<String, Object>) adapter.getItem(position)).get("code"));
                    MQS.refreshShFlag();
                    // Auto-scroll is turned on exactly when the user is a delayed user.
                    MQS.isAutoScroll = MQS.isDelayedUser();
                    MenuFragment.switchMenu(22);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onMessage(Message message) {
        loadingLayout.setVisibility(View.GONE);
        switch (message.what) {
            case 0:
                // A null or empty result leaves the list hidden with nothing else shown, since the
                // loading view is already gone.
                if (items != null && items.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    adapter.setItems(items);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.ipo_latest, null, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDataReceived(List<QuoteItem> items) {
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    public class IpoLatestAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        private LayoutInflater inflater;

        public IpoLatestAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * Copies into the adapter's own list, so the fragment can replace its items field without
         * affecting rows. The caller must pass non-null, which onMessage checks.
         */
        public void setItems(ArrayList<HashMap<String, Object>> items) {
            this.items.clear();
            this.items.addAll(items);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.ipo_latest_listitem, null);
                // The row height scales 35 by both scale factors; with defaultScale 2 and
                // textScale 1.5 it is 105 pixels.
                view.setMinimumHeight((int) (MQS.defaultScale * 35.0F * MQS.textScale));
                holder.codeView = (TransTextView) view.findViewById(R.id.code);
                holder.nameView = (TransTextView) view.findViewById(R.id.name);
                holder.nominalView = (TransTextView) view.findViewById(R.id.nominal);
                holder.changeView = (TransTextView) view.findViewById(R.id.change);
                view.setTag(holder);
            } else {
                // A recycled row keeps its holder in the tag, so the view lookups run only once
                // per inflated row.
                holder = (ViewHolder) view.getTag();
            }

            HashMap<String, Object> item = items.get(position);
            // A null record returns the row as is, still showing whatever a recycled view held.
            if (item == null) return view;

            String code = (String) item.get("code");
            String name = (String) item.get("name");
            String nominal = (String) item.get("nominal");
            String percenchange = (String) item.get("percenchange");

            holder.codeView.setText(code);
            holder.nameView.setText(name);
            holder.nominalView.setText(nominal);
            holder.changeView.setText(StockFormatter.signPercentChange(percenchange));

            try {
                // The nominal is colored from percenchange with black as the default; any failure
                // here also falls back to black.
                holder.nominalView.setTextColor(PriceColorHelper.getColorForValue(MQS.appContext, percenchange, R.color.black));
            } catch (Exception e) {
                holder.nominalView.setTextColor(Color.BLACK);
                e.printStackTrace();
            }

            return view;
        }

        private class ViewHolder {
            /**
             * Caches the four text views of one row.
             */
            TransTextView codeView, nameView, nominalView, changeView;
        }
    }
}
