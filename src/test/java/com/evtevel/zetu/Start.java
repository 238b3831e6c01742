/*
 * Runs the real launcher activity under Robolectric with native graphics. It first copies the
 * feed_url, vpath and mail_server system properties into the default preferences when they are
 * set, so one build can point the app at any server. It then advances the main looper while real
 * background threads run until the swipe refresh stops. Finally it lays the window out at 480 by
 * 800, prints the item count and visible titles, and saves the screen as a PNG.
 */
package com.evtevel.zetu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evtevel.zetu.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Not a test: opens the app from its launcher intent, as a person would, with the settings
 * feed_url, vpath and mail_server taken from -D properties; prints the titles listed and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String key : new String[]{"feed_url", "vpath", "mail_server"}) {
            if (System.getProperty(key) != null) {
                settings.putString(key, System.getProperty(key));
            }
        }
        // commit rather than apply, so the values are stored before the activity starts reading
        // them.
        settings.commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipe_refresh_layout);
        // At least 10 rounds so loading has a chance to begin, then up to 500 rounds of 20 ms,
        // about 10 seconds, while refresh is still on.
        for (int i = 0; i < 500 && (i < 10 || refresh.isRefreshing()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep lets network threads progress; idleFor only advances the paused main
            // looper's clock.
            Thread.sleep(20);
        }
        View screen = main.getWindow().getDecorView();
        // Measured and laid out explicitly so the list has row children to print and the drawing
        // fills exactly 480 by 800.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        System.out.println("stories listed: " + list.getAdapter().getItemCount());
        // getChildCount counts only rows laid out in the window, which may be fewer than the
        // adapter's item count.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        picture.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
    }
}
