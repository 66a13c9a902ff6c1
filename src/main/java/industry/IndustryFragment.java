package industry;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import app.ranking.QuoteHelper;
import app.ranking.SortedRankingFragment;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import industry.ui.IndustryUpDownFragment;
import quote.QuoteItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu 13: hosts the industry pages in R.id.industry_content. Page 0 is the industry up/down
 * list, whose rows call {@code instance.showPage(1)} after storing the tapped industry.
 */
public class IndustryFragment extends BaseFragment {
    public static IndustryFragment instance;
    private RefreshContentFragment currentPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        MQS.currentFragment = this;
        View rootView = inflater.inflate(R.layout.industry_main, container, false);
        showPage(0);
        return rootView;
    }

    /**
     * Page 0: industry up/down; page 1: the industry ranking (members of an industry, sorted),
     * opened on the industry the up/down page stored in MQS.tappedIndustryCode (with isFirstLaunch).
     */
    public void showPage(int page) {
        currentPage = page == 1 ? new SortedRankingFragment() : new IndustryUpDownFragment();
        MQS.switchChildFragment(this, R.id.industry_content, currentPage);
        if (page == 1 && MQS.isFirstLaunch) {
            MQS.isFirstLaunch = false;
            getChildFragmentManager().executePendingTransactions();
            // the ranking's spinner lists the industries in sortByKey's order; its first selection loads the list
            int tapped = QuoteHelper.sortByKey(new ArrayList<String>()).indexOf(MQS.tappedIndustryCode);
            ((Spinner) currentPage.getView().findViewById(R.id.industrytop20_spinner)).setSelection(Math.max(tapped, 0));
        }
    }

    @Override
    public void onDataReceived(List<QuoteItem> items) {
        if (items.size() != 0 && currentPage != null) {
            currentPage.msgHandler.sendMessage(Message.obtain(currentPage.msgHandler, 756934658, items));
        }
    }

    @Override
    public void onMessage(Message msg) {
    }

    @Override
    public void onResume() {
        super.onResume();
        MQS.currentFragment = this;
    }
}
