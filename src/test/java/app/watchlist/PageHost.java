/*
 * Hosts one page fragment in a Robolectric test in place of the app's main activity. onCreate
 * builds a frame with a fixed id holding a bare view with the bottom bar's id, and points
 * MQS.mainActivity and MQS.currentActivity at this host. show adds a page into that frame, and
 * waitFor pumps the main looper until a condition holds. The back-handler setters accept
 * registrations and ignore them.
 */
package app.watchlist;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;

/** The part of MainActivity a page needs: a content frame and the back-handler registration. */
public class PageHost extends FragmentActivity implements BaseFragment.BackHandlerInterface, RefreshContentFragment.BackHandlerInterface {

    /**
     * Id given to the content frame in code; show adds pages into the view with this id.
     */
    public static final int CONTENT = 0x7e000001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(CONTENT);
        View bottomBar = new View(this);
        // Gives a lookup of R.id.bottomBar in this activity a view to return.
        bottomBar.setId(R.id.bottomBar);
        content.addView(bottomBar);
        setContentView(content);
        // Each new host replaces the activity a previous test left in these static fields.
        MQS.mainActivity = this;
        MQS.currentActivity = this;
    }

    public <T extends Fragment> T show(T page) {
        // commitNow runs the transaction before returning, so the page's view exists and callers
        // can call getView at once.
        getSupportFragmentManager().beginTransaction().add(CONTENT, page).commitNow();
        return page;
    }

    /** Runs the main looper until the condition holds (the pages' requests run on threads). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds, idling the main looper each round so
        // results posted from worker threads are handled.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle and check after the loop, so a condition met during the final sleep still
        // passes; on timeout the assertion fails with the given message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * No back handling is needed in these tests, so registrations are dropped.
     */
    @Override
    public void setBackHandlerFragment(BaseFragment fragment) {
    }

    @Override
    public void setBackHandlerFragment(RefreshContentFragment fragment) {
    }
}
