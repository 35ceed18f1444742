/*
 * Tests ColorPicker inside a real MainActivity: power toggling at the centre, colour from a touch
 * on the wheel, and colour touches ignored while the light is off. setUp puts the slider into mood
 * mode so that a test can tell whether the picker's colour listener ran. The touch helpers are
 * also used by WiFiJobsTest to press the picker and the slider.
 */
package com.selnotra.humidifier3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    ActivityController<MainActivity> mController;
    MainActivity mActivity;
    ColorPicker mPicker;
    ColorSlider mSlider;

    /**
     * Sends a touch down and then a touch up at the same point, with no move; a single event
     * object is reused for both.
     */
    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(event);
        event.setAction(MotionEvent.ACTION_UP);
        view.dispatchTouchEvent(event);
    }

    // A touch on the power button in the picker's centre
    static void touchCentre(ColorPicker picker) {
        // The centre of the view is the centre of the wheel, so this lands on the power button.
        touch(picker, picker.getWidth() / 2, picker.getHeight() / 2);
    }

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mPicker = mActivity.findViewById(R.id.color_picker);
        mSlider = mActivity.findViewById(R.id.color_slider);
        // the slider leaves mood mode only when the picker's listener runs
        mSlider.setMoodMode(0.5f);
    }

    @After
    public void tearDown() {
        // out of sight, the power button's reconnect shows nothing in a later test
        mController.pause().stop().destroy();
    }

    @Test
    public void centreTouchTogglesThePower() {
        touchCentre(mPicker);
        assertTrue(mActivity.isLedPowerOn());
        touchCentre(mPicker);
        assertFalse(mActivity.isLedPowerOn());
    }

    @Test
    public void ringTouchTakesHueAndSaturationOfThePoint() {
        int cx = mPicker.getWidth() / 2, cy = mPicker.getHeight() / 2;
        // The power is switched on first, because colour touches are ignored while the light is
        // off.
        touchCentre(mPicker);
        // The right edge gives dy = 0 and a distance of one full radius when width is the smaller
        // side, so hue is 0 and saturation is 1, which is RED.
        touch(mPicker, mPicker.getWidth(), cy);
        assertEquals(Color.RED, mPicker.getColor());
        // Leaving mood mode shows that the colour listener ran.
        assertFalse(mSlider.isMoodMode());

        // straight below the centre, half way out: hue 90 (clockwise), saturation 0.5
        touch(mPicker, cx, cy + cx / 2);
        assertArrayEquals(new float[] {90, 0.5f, 1}, mPicker.colorHSV, 0.01f);
    }

    @Test
    public void colourTouchIsIgnoredWhileTheLightIsOff() {
        // With the power off, this same right-edge touch must leave the starting HSV of {0, 0, 1}
        // unchanged.
        touch(mPicker, mPicker.getWidth(), mPicker.getHeight() / 2);
        assertArrayEquals(new float[] {0, 0, 1}, mPicker.colorHSV, 0);
        assertTrue(mSlider.isMoodMode());
        assertFalse(mActivity.isLedPowerOn());
    }
}
