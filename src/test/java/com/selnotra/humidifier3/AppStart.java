package com.selnotra.humidifier3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric is the Android host here. This does the launcher's part and no more:
 * it starts LoadingActivity, lets it run until it starts MainActivity, starts that and prints
 * what the screen then shows. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    // Runs the splash screen until it starts the next activity (10 s at most); returns that intent
    static Intent runSplash(Activity splash) throws InterruptedException {
        // Each round sleeps for real so the splash's own threads can run, then drains the main
        // looper. 100 rounds of 100 ms make the 10 s limit.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        // Null if nothing was started within the limit.
        return next;
    }

    @Test
    public void start() throws Exception {
        Intent next = runSplash(Robolectric.buildActivity(LoadingActivity.class).setup().get());
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // Prints the message of the latest alert dialog, which is the first thing MainActivity
        // asks.
        System.out.println(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
