/*
 * Drives the watch-list pages inside PageHost. One test edits the HK list in edit mode, through
 * its drop listener and row delete icons, checks MQS.watchListHistory, then adds 30 codes to check
 * the list's limit. The other two make a voice search, hand a spoken code back to a watch-list
 * page and check that MQS.currentStockCode and the bottom menu's checked button change.
 * hostWithRecognizer builds their shared setup: the StandIn server, the MQS context fields, a
 * created host, a fresh radio group in MenuFragment.menuRadioGroup, and a package-manager entry so
 * the speech intent resolves. The tests share state only through static fields, so each sets what
 * it later reads.
 */
package app.watchlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ListView;

import com.talrotia.android.MenuFragment;
import com.talrotia.components.MyRadioGroup;
import com.talrotia.components.TouchInterceptor;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.StandIn;

/** The HK watch list (menu 1, tab 1) is reordered and edited, and the list keeps at most 20 codes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WatchListEditTest {

    @Test
    public void reorderDeleteAndLimit() throws Exception {
        StandIn.start();
        MQS.appContext = RuntimeEnvironment.getApplication();
        MQS.appResources = MQS.appContext.getResources();
        // Starting order for the edits: 700, 5, 388; dropping row 0 at 2 gives 5, 388, 700, and
        // deleting row 1 (388) leaves 5, 700.
        MQS.watchListHistory = new ArrayList<String>(Arrays.asList("700", "5", "388"));

        PageHost host = Robolectric.buildActivity(PageHost.class).setup().get();
        WatchlistFragment page = host.show(new WatchlistFragment());
        // Switches to tab 1, which adds WatchListFragment2 under watchlist_content; the idle lets
        // that transaction run before findFragmentById.
        page.onIndexChanged(1);
        shadowOf(Looper.getMainLooper()).idle();
        WatchListFragment2 list = (WatchListFragment2) page.getChildFragmentManager().findFragmentById(R.id.watchlist_content);
        View root = page.getView();

        list.onClick(root.findViewById(R.id.edit_mywatch));
        // The drop listener is private, so it is read through reflection and called directly
        // instead of performing a drag gesture.
        Field drop = WatchListFragment2.class.getDeclaredField("dropListener");
        drop.setAccessible(true);
        ((TouchInterceptor.DropListener) drop.get(list)).drop(0, 2);   // 700 to the end: 5, 388, 700
        ListView rows = (ListView) list.getView().findViewById(R.id.listView);
        // The list must be visible and laid out before getChildAt returns row views; the
        // 2000-pixel height lets all three rows fit.
        rows.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        rows.layout(0, 0, 480, 2000);
        rows.getChildAt(1).findViewById(R.id.delete_icon).performClick();   // delete 388
        // Leaving edit mode is what the assertion follows, so the drop and delete must already be
        // written back to watchListHistory.
        list.onClick(root.findViewById(R.id.edit_finish));
        assertEquals(Arrays.asList("5", "700"), MQS.watchListHistory);

        // 30 new codes on top of the 2 left; the list must still end at 20 entries.
        for (int i = 1; i <= 30; i++) {
            MQS.addWatchListEntry(String.valueOf(1000 + i), false);
        }
        assertEquals(20, MQS.watchListHistory.size());
    }

    /** A code spoken while the recognizer covers the watch list opens its quote. */
    @Test
    public void spokenCodeOpensItsQuote() throws Exception {
        ActivityController<PageHost> controller = hostWithRecognizer();
        WatchlistStreamingFragment page = controller.get().show(new WatchlistStreamingFragment());
        shadowOf(Looper.getMainLooper()).idle();
        // Set to another code first, so the later check proves the spoken code replaced it.
        MQS.currentStockCode = "5";

        page.getView().findViewById(R.id.popup_voice).performClick();
        controller.pause().stop();   // the recognizer covers the screen
        controller.restart();
        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("700")));
        // The result goes straight to the fragment, between restart and resume, the point in the
        // lifecycle where a returning result arrives.
        page.onActivityResult(1234, Activity.RESULT_OK, spoken);
        controller.resume();
        assertEquals("700", MQS.currentStockCode);
        assertEquals(22, MenuFragment.menuRadioGroup.getCheckedRadioButtonId());
    }

    /** The same on the non-streaming watch list, the recognizer's result coming back to the activity once it is stopped and restarted. */
    @Test
    public void spokenCodeReturnedAfterStopOpensItsQuote() throws Exception {
        ActivityController<PageHost> controller = hostWithRecognizer();
        WatchlistFragment page = controller.get().show(new WatchlistFragment());
        shadowOf(Looper.getMainLooper()).idle();
        MQS.currentStockCode = "5";

        page.getView().findViewById(R.id.popup_voice).performClick();
        // The recorded intent lets receiveResult route the answer through the activity back to the
        // page that asked, rather than calling the page directly as the previous test does.
        Intent asked = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        controller.pause().stop();   // the recognizer covers the screen
        controller.restart();
        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("700")));
        shadowOf(controller.get()).receiveResult(asked, Activity.RESULT_OK, spoken);
        controller.resume();
        // Queued main-thread work must run before the result's effect can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("700", MQS.currentStockCode);
        assertEquals(22, MenuFragment.menuRadioGroup.getCheckedRadioButtonId());
    }

    /** A page host on a device with a speech recognizer, its bottom menu standing in. */
    private static ActivityController<PageHost> hostWithRecognizer() throws Exception {
        StandIn.start();
        MQS.appContext = RuntimeEnvironment.getApplication();
        MQS.appResources = MQS.appContext.getResources();
        ActivityController<PageHost> controller = Robolectric.buildActivity(PageHost.class).setup();
        // A new group built with null attributes, since no MenuFragment is shown in this host; its
        // checked id is what the tests assert.
        MenuFragment.menuRadioGroup = new MyRadioGroup(controller.get(), null);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new android.content.pm.ActivityInfo();
        recognizer.activityInfo.packageName = "speech.example";
        recognizer.activityInfo.name = "Recognizer";
        // Registering a resolver for ACTION_RECOGNIZE_SPEECH makes the package manager report a
        // recognizer; only the match matters, not the package or class name.
        shadowOf(controller.get().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        return controller;
    }
}
