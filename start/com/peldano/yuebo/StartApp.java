/*
 * A single Robolectric test used as a launcher rather than a check: it asserts nothing, and its
 * output is the printed visible text and the PNG written to SCREEN.
 */
package com.peldano.yuebo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendServer;

/**
 * Starts the app as its host would, here under Robolectric: the backend stand-in on a loopback
 * port, the JVM's HTTP proxy pointed at it, then MainActivity. Once it has loaded, prints the
 * text on the screen and saves a PNG of the screen. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    /**
     * Relative to the working directory. FileOutputStream throws if the target directory does not
     * exist.
     */
    private static final String SCREEN = "target/screen.png";

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer(BackendServer.CATALOGUE);
        backend.useAsProxy();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Each pass advances the main looper by 100 ms of fake time and sleeps 50 ms of real time
        // so network threads can deliver. That totals 6 s on the looper and about 3 s of wall
        // time.
        for (int i = 0; i < 60; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View screen = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(screen, text);
        System.out.println("== on screen ==\n" + text);
        // The bitmap takes the decor view's laid-out size, and Bitmap.createBitmap rejects a width
        // or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(SCREEN)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved to " + SCREEN + " ==");
        backend.stop();
    }

    /**
     * Walks the views depth-first in child order. It skips any view that is not shown or has no
     * on-screen rect, such as off-screen rows or other pager pages. Each TextView with text adds
     * one line, and empty ones add nothing.
     */
    private static void collectText(View view, StringBuilder text) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
