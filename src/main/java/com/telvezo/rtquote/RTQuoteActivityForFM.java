package com.telvezo.rtquote;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import app.fragment.BaseFragment;
import app.quote3.AShareQuoteFragment;
import quote.DelayedQuoteFragment;
import quote.RtQuoteFragment;

/**
 * The price picker a ticket's quote button opens, with the ticket's extras (STOCK_CODE,
 * STOCK_NAME, IS_AUCTION, and EXCHANGE_CODE from the A-share ticket) as its arguments: the
 * A-share ticket's RtQuoteFragment, which hands a pick to Util.bidAskChinaTicket, or the other
 * ticket's DelayedQuoteFragment, which hands it to Util.bidAskTicket. A pick finishes this activity.
 */
public class RTQuoteActivityForFM extends FragmentActivity implements BaseFragment.BackHandlerInterface {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(View.generateViewId());
        setContentView(content);
        AShareQuoteFragment picker = getIntent().hasExtra("EXCHANGE_CODE") ? new RtQuoteFragment() : new DelayedQuoteFragment();
        picker.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(content.getId(), picker).commit();
    }

    @Override
    public void setBackHandlerFragment(BaseFragment backHandlerFragment) {
    }
}
