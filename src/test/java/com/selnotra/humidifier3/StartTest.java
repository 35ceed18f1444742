/*
 * Checks the start of the app: the splash screen fills its progress bar, starts MainActivity and
 * finishes, and MainActivity first asks whether to connect by Bluetooth or by WiFi.
 */
package com.selnotra.humidifier3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashFillsThenStartsMainActivity() throws Exception {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Waits up to 10 s for the splash to start the next activity; the intent must name
        // MainActivity.
        Intent next = AppStart.runSplash(loading);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(100, ((ProgressBar) loading.findViewById(R.id.progress)).getProgress());
        // The splash finishes only some time after starting MainActivity, so this is waited for,
        // not checked at once.
        WiFiJobsTest.waitFor(loading::isFinishing);
    }

    @Test
    public void mainActivityAsksHowToConnect() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity shows this choice at setup, before anything has been saved.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connecting AdWooa by ...\nYes: Bluetooth\nNo: WiFi", shadowOf(dialog).getMessage().toString());
    }
}
