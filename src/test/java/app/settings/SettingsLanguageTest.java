package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.talrotia.android.MainActivity;
import com.talrotia.android.MenuFragment;
import com.talrotia.android.ShellRun;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Locale;

import app.server.AppSettings;
import app.watchlist.PageHost;

/** Picking English on the settings page (menu 15) saves the setting and applies it (locale, texts, push topics). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the menu's GradientTextDrawable draws real bitmaps
public class SettingsLanguageTest {

    @Test
    public void languageChangeIsSavedAndApplied() throws Exception {
        MainActivity main = ShellRun.start("demo");
        MenuFragment.switchMenu(15);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment page = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertEquals("報價更新", label(main)); // a new device starts in the default language, Traditional Chinese

        ((Spinner) page.getView().findViewById(R.id.setting_language)).setSelection(2);
        SharedPreferences prefs = MQS.appContext.getSharedPreferences("PrefLan", 0);
        PageHost.waitFor("the language was not saved", () -> prefs.getString("Settings", "").startsWith("2|"));
        assertEquals("2", AppSettings.language);
        assertEquals(Locale.ENGLISH, MQS.appContext.getResources().getConfiguration().getLocales().get(0));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("001_eng"));
        // the page restarts MainActivity in the new language, back on the settings page
        MainActivity restarted = ShellRun.follow(true);
        assertTrue(restarted.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SettingsFragment);
        assertEquals("Quote refresh", label(restarted));
    }

    private static String label(MainActivity main) {
        return ((TextView) main.findViewById(R.id.setting_update_title)).getText().toString();
    }
}
