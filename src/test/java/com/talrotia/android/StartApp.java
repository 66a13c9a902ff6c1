package com.talrotia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talrotia.global.MQS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.quote4.MenuItem2;

/**
 * The README's start command: the stand-in servers, then the app as Android starts it on a new device
 * (the register screen, where the user enters the broker code, then Welcome and MainActivity); prints
 * the texts the screen shows (in the app's default language, Traditional Chinese) and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String language = System.getProperty("start.language"); // 1 Simplified Chinese, 2 English: as chosen in Settings before
        if (language != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("PrefLan", 0).edit().putString("Settings", language + "|0|1|1|4|0|1").commit();
        }
        MainActivity main = ShellRun.startNewDevice(System.getProperty("start.broker", "demo"));
        View decor = main.getWindow().getDecorView();
        System.out.println("== " + main.getClass().getSimpleName() + " shows:");
        for (String text : ShellRun.texts(decor)) {
            System.out.println(text);
        }
        // the bottom menu draws its labels itself (GradientTextDrawable), so they are read from its items
        StringBuilder menu = new StringBuilder("menu:");
        for (MenuItem2 item : MQS.chartPageList) {
            menu.append(" [").append(main.getString(item.getTitleRes())).append(']');
        }
        System.out.println(menu);
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved to " + png.getAbsolutePath());
    }
}
