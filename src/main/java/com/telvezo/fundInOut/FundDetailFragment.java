package com.telvezo.fundInOut;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The fund-in ticket detail that TradeMenuFragment.showFundInTicket puts over the trade pages:
 * it shows the text of the message it was handed.
 */
public class FundDetailFragment extends Fragment {
    private Message message;
    private TextView textView;

    public void showMessage(Message msg) {
        message = msg;
        if (textView != null) {
            textView.setText(msg != null && msg.obj != null ? msg.obj.toString() : "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textView = new TextView(getActivity());
        showMessage(message);
        return textView;
    }
}
