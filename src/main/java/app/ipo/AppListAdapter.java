/*
 * List adapter for IPO applications. getView binds each struct into a recycled row, showing
 * allotment data only for status "L" and a cancel button only for pending items that allow
 * cancelling. Cancel taps go to the owner's confirmCancel. Detail taps pass the item in a Bundle
 * to an AppDetailsFragment that the adapter creates once and shows through the parent IPOMainFM.
 */
package app.ipo;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrotia.android.ipo.IPOMainFM;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.EIPOStatusStruct;
import com.telvezo.struct.IPORequestQueryStruct;
import com.telvezo.util.Util;

import java.util.ArrayList;

import app.fragment.BaseFragment;

public class AppListAdapter extends BaseAdapter {
    ArrayList<IPORequestQueryStruct> items;

    private LayoutInflater inflater;
    EipoFragment owner;
    Context context;
    private Resources resources;
    IPOMainFM mainFragment;
    /**
     * Created on the first detail tap and reused afterwards, with new arguments set on each tap.
     */
    AppDetailsFragment detailFragment;

    /**
     * The owner is cast to EipoFragment, so any other BaseFragment throws ClassCastException.
     * Context and resources are taken from the owner here, so it must already be attached.
     */
    public AppListAdapter(BaseFragment owner, ArrayList<IPORequestQueryStruct> items, IPOMainFM mainFragment) {
        this.owner = (EipoFragment) owner;
        this.context = owner.getContext();
        this.items = items;
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
        this.mainFragment = mainFragment;
    }

    /**
     * Replaces only the list reference; the caller must call notifyDataSetChanged for the rows to
     * update.
     */
    public void setItems(ArrayList<IPORequestQueryStruct> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id is the position, so ids change whenever setItems reorders or replaces the list.
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        final IPORequestQueryStruct item = items.get(index);
        ViewHolder holder = null;
        // A new row is inflated only when there is no recycled view, and its lookups are cached in
        // the tag. A recycled row reuses the cached holder.
        if (null == view) {
            view = inflater.inflate(R.layout.eipo_applist_item, null);
            holder = new ViewHolder();
            holder.allottedShareView = (TextView) view.findViewById(R.id.eipo_allotted_share);
            holder.statusView = (TextView) view.findViewById(R.id.eipo_status);
            holder.creationDateView = (TextView) view.findViewById(R.id.eipo_creation_date);
            holder.quantityView = (TextView) view.findViewById(R.id.eipo_quantity);
            holder.currencyView = (TextView) view.findViewById(R.id.eipo_stock_ccy);
            holder.appAmtView = (TextView) view.findViewById(R.id.eipo_app_amt);
            holder.stockView = (TextView) view.findViewById(R.id.eipo_stock);
            holder.handlingFeeCcyView = (TextView) view.findViewById(R.id.eipo_handling_fee_ccy);
            holder.refundAmtView = (TextView) view.findViewById(R.id.eipo_refund_amt);
            holder.allottedShareLayout = (LinearLayout) view.findViewById(R.id.eipo_allotted_share_lin);
            holder.detailButton = (Button) view.findViewById(R.id.eipo_detail_btn);
            holder.unsubscribeButton = (Button) view.findViewById(R.id.btn_unsubscribe);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        //set value
        EIPOStatusStruct eipoStatus = EIPOStatusStruct.getEIPOStatusStruct(context, item.getStatus());
        holder.statusView.setText(eipoStatus.getePIOStringResource());
        holder.statusView.setTextColor(resources.getColor(eipoStatus.getePIOColorResource()));
        holder.creationDateView.setText(Util.formatDateTime(item.getReqTime()));
        String countText = "";
        // The quantity is truncated toward zero before formatting, e.g. 1500.9 shows as 1500.
        int appQty = (int) (float) item.getAppQty();
        countText = Util.formatCount(appQty);
        holder.quantityView.setText(countText);

        holder.currencyView.setText(item.getCurrency());

        holder.appAmtView.setText(Util.formatAmount(item.getAppAmt()));
        holder.stockView.setText(item.getSecId() + "\t\t" + item.getStockName());
        holder.handlingFeeCcyView.setText(item.getHandlingFeeCcy());
        holder.currencyView.setText(item.getCurrency());
        // Only status "L" shows the allotted row. Every branch sets visibility because a recycled
        // row keeps its last state.
        if (item.getStatus().equals("L")) {
            holder.allottedShareLayout.setVisibility(View.VISIBLE);
            countText = "";
            int allotted = (int) (float) item.getAllottedQty();
            countText = Util.formatCount(allotted);
            holder.allottedShareView.setText(countText);
            // Shows the refund amount when it is positive, otherwise the outstanding amount when
            // that is positive, otherwise 0. For example, a refund of 0 with 250 outstanding shows
            // 250.
            holder.refundAmtView.setText(Util.formatAmount(item.getRefundAmt() > 0 ? item.getRefundAmt() : item.getOutstandingAmt() > 0 ? item.getOutstandingAmt() : 0));
        } else {
            holder.allottedShareLayout.setVisibility(View.GONE);
        }

        // Status must be "P" and allowCancel must be "Y"; the null and empty checks keep missing
        // values from throwing.
        if (null != item.getStatus() && !item.getStatus().equals("") && item.getStatus().equals("P") && (null != item.getAllowCancel() && !item.getAllowCancel().equals("") && item.getAllowCancel().equals("Y"))) {
            holder.unsubscribeButton.setVisibility(View.VISIBLE);
        } else {
            holder.unsubscribeButton.setVisibility(View.GONE);
        }

        // Listeners are set again on each bind so they capture this row's current item, not the
        // item it showed before recycling.
        holder.unsubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                owner.confirmCancel(item.getReqId());
            }
        });

        holder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The details screen reads these three keys; "appStruct" lets it bind at once
                // without a request.
                Bundle bundle = new Bundle();
                bundle.putString("appDetailsReqId", item.getReqId());
                bundle.putString("ipoIds", item.getIpoId());
                bundle.putSerializable("appStruct", item);
                if(detailFragment == null) {
                    detailFragment = AppDetailsFragment.newInstance(mainFragment);
                }
                detailFragment.setArguments(bundle);
                mainFragment.showFragment(detailFragment);
            }
        });
        return view;
    }

    class ViewHolder {
        TextView stockView, statusView, creationDateView, quantityView, currencyView, appAmtView, allottedShareView, handlingFeeCcyView, refundAmtView;
        LinearLayout allottedShareLayout;
        Button detailButton, unsubscribeButton;
    }
}
