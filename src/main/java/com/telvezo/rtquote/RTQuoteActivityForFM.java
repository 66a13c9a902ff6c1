package com.telvezo.rtquote;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.talrotia.global.MQS;

import app.fragment.BaseFragment;
import app.quote2.QuoteMainFragment;
import app.quote2.QuoteMainFragment2;
import app.quote2.QuoteMainFragment3;

/**
 * The real-time quote a ticket's quote button opens: the quote page (the one MainActivity's menu
 * 22 shows) for the extras' STOCK_CODE, which the quote pages read from MQS.defaultMarketType.
 */
public class RTQuoteActivityForFM extends FragmentActivity implements BaseFragment.BackHandlerInterface {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(View.generateViewId());
        setContentView(content);
        Bundle extras = getIntent().getExtras();
        String code = extras == null ? null : extras.getString("STOCK_CODE");
        if (code != null && !code.equals("")) {
            MQS.defaultMarketType = "ASHG".equals(extras.getString("EXCHANGE_CODE")) ? "SH." + code : code;
        }
        BaseFragment page = MQS.isMarketTypeThree() ? new QuoteMainFragment3()
                : (MQS.isMarketTypeTwo() ? new QuoteMainFragment2() : new QuoteMainFragment());
        getSupportFragmentManager().beginTransaction().replace(content.getId(), page).commit();
    }

    @Override
    public void setBackHandlerFragment(BaseFragment backHandlerFragment) {
    }
}
