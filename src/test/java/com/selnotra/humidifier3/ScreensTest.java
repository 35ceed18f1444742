/*
 * Checks screens and views outside the connection flows: the menu entry that opens Bluetooth setup
 * and its WiFi icon, the update screen and its firmware folder, and WaterIcon's drawing. The
 * WaterIcon test draws into a 200 by 200 bitmap with native graphics and checks single pixels
 * against circles centred at (100, 100).
 */
package com.selnotra.humidifier3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void menuOpensBluetoothSetupAndShowsWiFiIconInWiFiMode() {
        ActivityController<MainActivity> controller = WiFiJobsTest.startOnWiFi();
        MainActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.setup_by_bluetooth);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothActivity.class.getName(), request.intent.getComponent().getClassName());
        // The request code is what MainActivity uses to recognise the setup screen's result.
        assertEquals(MainActivity.BLUETOOTH_ACTIVITY_CODE, request.requestCode);

        // The menu has to be rebuilt and the looper idled before the item carries the icon for the
        // current mode.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = activity.mMenu.findItem(R.id.setup_by_bluetooth);
        assertEquals(R.drawable.wifi_icon, shadowOf(item.getIcon()).getCreatedFromResId());
        controller.pause().stop().destroy();
    }

    @Test
    public void updateButtonOpensUpdateScreenWhichMakesTheFirmwareFolder() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.updateTestButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());

        // Storage has to be mounted before UpdateActivity is built for the firmware folder to be
        // made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        assertTrue(new File(update.getExternalFilesDir(null), "firmware").isDirectory());
    }

    @Test
    public void updateScreenSaysWhenStorageIsNotWritable() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertEquals("Storage is no writable.", ShadowToast.getTextOfLatestToast());
        // With storage unmounted, the folder must not be created.
        assertFalse(new File(update.getExternalFilesDir(null), "firmware").exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void waterIconDrawsTheDropInACircleAndAnArcPerModeStep() {
        WaterIcon icon = new WaterIcon(RuntimeEnvironment.getApplication());
        // The view is measured at 200 by 300 but drawn into a 200 by 200 bitmap, so the checked
        // points lie within the top 200 by 200 region.
        icon.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        icon.layout(0, 0, icon.getMeasuredWidth(), icon.getMeasuredHeight());
        icon.setMode(2);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(bitmap));

        // the drop fills a circle of 80% of the view, and nothing outside it
        Bitmap drop = BitmapFactory.decodeResource(icon.getResources(), R.drawable.water_drop);
        // The drop bitmap's own centre pixel must match the view's centre pixel at (100, 100).
        assertEquals(drop.getPixel(drop.getWidth() / 2, drop.getHeight() / 2), bitmap.getPixel(100, 100));
        // (25, 25) is about 106 from (100, 100), beyond the drop's radius of 80 and the arcs'
        // radius of 90.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(25, 25));
        // arcs on a circle of 90% of the view: 0-110 and 120-230 degrees for mode 2, not 240-350
        assertEquals(Color.RED, bitmap.getPixel(145, 178));
        // (10, 100) is at 180 degrees, in the second arc, 120 to 230.
        assertEquals(Color.RED, bitmap.getPixel(10, 100));
        // (145, 22) is at -60, that is 300 degrees, in the third range, which mode 2 leaves empty.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(145, 22));
    }
}
