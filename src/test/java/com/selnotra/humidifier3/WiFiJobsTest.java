package com.selnotra.humidifier3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import adwooa.AdWooaDevice;

@RunWith(RobolectricTestRunner.class)
public class WiFiJobsTest {

    AdWooaDevice mDevice;
    ActivityController<MainActivity> mController;
    MainActivity mActivity;

    // Runs the main looper in step with real time until the condition holds (10 s at most)
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any sleep, so one that already holds costs nothing;
        // otherwise 200 steps of 50 ms give up to 10 s.
        boolean met = condition.call();
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            met = condition.call();
        }
        assertTrue(met);
    }

    // Runs the main looper in step with real time for the given time
    static void runFor(long millis) throws InterruptedException {
        // Steps in 50 ms slices rounded up: 2500 gives 50 steps, and 1 gives one step.
        for (long i = 0; i < millis; i += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    // Starts MainActivity with its 'device-ip' setting on this machine and answers "No: WiFi"
    static ActivityController<MainActivity> startOnWiFi() {
        // Written before setup, so MainActivity reads the IP as it starts.
        BluetoothJobsTest.preferences().edit().putString(MainActivity.IP_SETTING, "127.0.0.1").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Answers "No: WiFi" in MainActivity's connector choice dialog.
        BluetoothJobsTest.answer(DialogInterface.BUTTON_NEGATIVE);
        return controller;
    }

    void start() {
        mController = startOnWiFi();
        mActivity = mController.get();
    }

    // Connects to the stand-in and waits for the OFF the app sends once it has the device's status
    void connect() throws Exception {
        mDevice = new AdWooaDevice(MainActivity.SERVICE_PORT);
        mDevice.start();
        start();
        waitFor(() -> mActivity.mConnected);
        // Takes up the first command, so later command() calls start after it.
        assertEquals("OFF: ", command());
    }

    // The next command line the stand-in got, running the main looper meanwhile (10 s at most)
    String nextLine() throws InterruptedException {
        String line = null;
        for (int i = 0; i < 100 && line == null; i++) {
            line = mDevice.nextCommand(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return line;
    }

    // The next command the stand-in got, without its "<seq>-"
    String command() throws InterruptedException {
        String line = nextLine();
        // The line is used as the failure message; for example "3-OFF: " passes and becomes "OFF:
        // ".
        assertTrue(line, line.matches("\\d+-.*"));
        return line.substring(line.indexOf('-') + 1);
    }

    // The message of the last status dialog (WiFiConnectDialog) shown
    static String statusShown(MainActivity activity) {
        // Looks up the fragment tagged "Connect Status" and returns its dialog's title, or null
        // when the fragment is absent.
        WiFiConnectDialog status = (WiFiConnectDialog) activity.getSupportFragmentManager().findFragmentByTag("Connect Status");
        return status == null ? null : shadowOf((AlertDialog) status.getDialog()).getTitle().toString();
    }

    void powerOn() throws Exception {
        // The centre touch toggles the power from off to on; the test checks that ON is sent.
        ColorPickerTest.touchCentre(mActivity.mColorPicker);
        assertEquals("ON: ", command());
    }

    @After
    public void tearDown() throws Exception {
        // the app closes its socket first, so no stray disconnect reaches the next test
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        Thread.sleep(300);
        if (mDevice != null) {
            mDevice.close();
        }
    }

    @Test
    public void connectsOverWiFi() throws Exception {
        connect();
        boolean tried = false;
        // Looks through every dialog shown, dismissed or not, for the WiFi progress dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            tried |= dialog instanceof ProgressDialog
                    && "Connecting AdWooa by WiFi...".equals(shadowOf((ProgressDialog) dialog).getMessage().toString());
        }
        assertTrue(tried);
        waitFor(() -> "Connected".equals(statusShown(mActivity)));
    }

    @Test
    public void connectorChoiceOfWiFiConnectsOverWiFi() throws Exception {
        mDevice = new AdWooaDevice(MainActivity.SERVICE_PORT);
        mDevice.start();
        BluetoothJobsTest.preferences().edit().putString(MainActivity.IP_SETTING, "127.0.0.1").commit();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Calls the choice listener directly with "No" in place of a button click.
        mActivity.connectorChoiceListener.onClick(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> mActivity.mConnected);
        assertFalse(mActivity.getNetworkManager().isBtMode());
    }

    @Test
    public void nothingListeningShowsWiFiFailed() throws Exception {
        start();
        waitFor(() -> BluetoothJobsTest.showing("Vaporix WiFi connection Failed.\nYes: Go WiFi Setting Menu.\nNo: Use Bluetooth.") != null);
        // and no disconnection is reported for a connection that never was
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(statusShown(mActivity));
        // a refused connect leaves no socket for sends to reach
        ServerConnector connector = ServerConnector.getInstance();
        connector.initSocket();
        assertFalse(connector.isConnected());
    }

    @Test
    public void unansweredCommandDoesNotHoldBackTheNext() throws Exception {
        mDevice = new AdWooaDevice(MainActivity.SERVICE_PORT);
        // The device gets commands but never acknowledges them.
        mDevice.setAnswering(false);
        mDevice.start();
        start();
        waitFor(() -> mActivity.mConnected);
        Thread aroma = new Thread(mActivity::setAroma);
        aroma.setDaemon(true);
        aroma.start();
        // If the thread were still alive after 5 s, setAroma would still be waiting for an
        // acknowledgement.
        aroma.join(5000);
        assertFalse(aroma.isAlive());
        mActivity.clearAroma();
        // Both commands arrive in order, so the unacknowledged one did not block the next.
        assertEquals("AROMA: on", command());
        assertEquals("AROMA: off", command());
    }

    @Test
    public void powerButtonSendsOnAndOff() throws Exception {
        connect();
        ColorPickerTest.touchCentre(mActivity.mColorPicker);
        // Only the form is checked here, since the sequence number before ON changes from run to
        // run.
        assertTrue(nextLine().matches("\\d+-ON: "));
        ColorPickerTest.touchCentre(mActivity.mColorPicker);
        assertEquals("OFF: ", command());
    }

    @Test
    public void colourWheelSendsTheTouchedColour() throws Exception {
        connect();
        powerOn();
        // The right edge of the picker is pure red, so the RGB sent is 255,0,0.
        ColorPickerTest.touch(mActivity.mColorPicker, mActivity.mColorPicker.getWidth(), mActivity.mColorPicker.getHeight() / 2);
        assertEquals("COLOR: 255,0,0", command());
    }

    @Test
    public void presetsAndMoodSendTheirColours() throws Exception {
        connect();
        powerOn();
        mActivity.findViewById(R.id.color_green).performClick();
        assertEquals("COLOR: 0,255,0", command());
        mActivity.findViewById(R.id.color_mood).performClick();
        assertEquals("COLOR: mood,0.5", command());
        // the same preset again turns the light off
        mActivity.findViewById(R.id.color_mood).performClick();
        assertEquals("COLOR: 0,0,0", command());
    }

    @Test
    public void presetsAndIntensitiesAreIgnoredUntilAllowed() throws Exception {
        connect();
        // the light is off
        mActivity.findViewById(R.id.color_red).performClick();
        // the humidifier isn't selected
        mActivity.findViewById(R.id.low_button).performClick();
        mActivity.findViewById(R.id.hi_button).performClick();
        // Nothing arrives within 300 ms, so none of the three presses sent a command.
        assertNull(mDevice.nextCommand(300));
    }

    @Test
    public void brightnessSliderSendsColourOrMoodRatio() throws Exception {
        connect();
        powerOn();
        mActivity.findViewById(R.id.color_red).performClick();
        assertEquals("COLOR: 255,0,0", command());
        ColorSlider slider = mActivity.mColorSlider;
        // half way along the slider, which runs from 10% to 90% of its width
        ColorPickerTest.touch(slider, slider.getWidth() / 2, slider.getHeight() / 2);
        int half = Color.HSVToColor(new float[] {0, 1, 0.5f});
        // Half way along the 10% to 90% range is 0.5, so the value is HSV red at 0.5; its red
        // channel is sent.
        assertEquals("COLOR: " + Color.red(half) + ",0,0", command());

        mActivity.findViewById(R.id.color_mood).performClick();
        assertEquals("COLOR: mood,0.5", command());
        ColorPickerTest.touch(slider, slider.getWidth() * 0.7f, slider.getHeight() / 2);
        String mood = command();
        assertTrue(mood, mood.startsWith("COLOR: mood,"));
        // 70% of the width maps to (0.7 - 0.1) / 0.8 = 0.75.
        assertEquals(0.75f, Float.parseFloat(mood.substring("COLOR: mood,".length())), 0.01f);
    }

    @Test
    public void operationModesSendModes() throws Exception {
        connect();
        mActivity.findViewById(R.id.humidifier_icon).performClick();
        // Selecting the humidifier sends MODE: 0 before any intensity is chosen.
        assertEquals("MODE: 0", command());
        mActivity.findViewById(R.id.low_button).performClick();
        assertEquals("MODE: 1", command());
        // the same intensity again resets it
        mActivity.findViewById(R.id.low_button).performClick();
        assertEquals("MODE: 0", command());
        mActivity.findViewById(R.id.mid_button).performClick();
        assertEquals("MODE: 2", command());
        mActivity.findViewById(R.id.hi_button).performClick();
        assertEquals("MODE: 3", command());
        mActivity.findViewById(R.id.diffuser_icon).performClick();
        // Choosing the diffuser first clears the timer and then sends MODE: 4.
        assertEquals("TIMER: 0", command());
        assertEquals("MODE: 4", command());
    }

    @Test
    public void timerDialogSendsSecondsAndSetsTheLabel() throws Exception {
        connect();
        TextView label = mActivity.findViewById(R.id.continue_time_bar);
        label.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker hours = dialog.findViewById(R.id.hourPicker);
        NumberPicker minutes = dialog.findViewById(R.id.minutePicker);
        // The listeners are called directly, giving 1 hour and 30 minutes.
        shadowOf(hours).getOnValueChangeListener().onValueChange(hours, 0, 1);
        shadowOf(minutes).getOnValueChangeListener().onValueChange(minutes, 0, 30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 1 hour and 30 minutes gives 3600 + 1800 = 5400 seconds.
        assertEquals("TIMER: 5400", command());
        assertEquals("1 hr 30 min", label.getText().toString());

        label.performClick();
        // Confirming the dialog again without the picker listeners having run sends 0, and the
        // label shows Continuous.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("TIMER: 0", command());
        assertEquals("Continuous", label.getText().toString());
    }

    @Test
    public void deviceStatusIsDrawn() throws Exception {
        mDevice = new AdWooaDevice(MainActivity.SERVICE_PORT);
        // Status 2,1 is drawn as MID with the humidifier selected.
        mDevice.setStatus(2, 1);
        mDevice.start();
        start();
        waitFor(() -> mActivity.mOperation.mCurrent == OperationIndicator.CurrentMode.MID);
        assertTrue(mActivity.mOperation.mHumiSelected);
        // the device is on: so is the app's power, and no OFF is sent
        assertTrue(mActivity.isLedPowerOn());
        // Nothing arrives within 300 ms, so no OFF followed the status.
        assertNull(mDevice.nextCommand(300));
    }

    @Test
    public void deviceClosingShowsDisconnected() throws Exception {
        connect();
        mDevice.disconnect();
        // When the device closes, the status dialog's title turns to "Connect Disconnected !!!"
        // and mConnected goes false.
        waitFor(() -> "Connect Disconnected !!!".equals(statusShown(mActivity)));
        assertTrue(!mActivity.mConnected);
    }

    @Test
    public void pwmScreenSendsPwmAndGivesTheListenerBack() throws Exception {
        connect();
        ActivityController<PwmConfig> pwm = Robolectric.buildActivity(PwmConfig.class).setup();
        NumberPicker freqA = pwm.get().findViewById(R.id.FreqA);
        NumberPicker dutyB = pwm.get().findViewById(R.id.DutyB);
        shadowOf(freqA).getOnValueChangeListener().onValueChange(freqA, 0, 1);
        // The changed picker value shows in the PWMA line.
        assertEquals("PWMA: 110,50", command());
        shadowOf(dutyB).getOnValueChangeListener().onValueChange(dutyB, 0, 2);
        assertEquals("PWMB: 100,60", command());

        pwm.pause().stop().destroy();
        // Gives the closing PwmConfig time to hand the connector's listener back before it is
        // checked.
        Thread.sleep(500);
        // null changes nothing, and gives the listener in force
        assertSame(mActivity.getNetworkManager(), ServerConnector.getInstance().reserveServerConnectorListener(null));
    }

    @Test
    public void otherDeviceCommands() throws Exception {
        connect();
        mActivity.setAroma();
        assertEquals("AROMA: on", command());
        mActivity.clearAroma();
        assertEquals("AROMA: off", command());
        mActivity.setAromaTimer(60);
        assertEquals("AROMATIMER: 60", command());
        mActivity.sendUpdateMessage(3);
        assertEquals("UPDATE: 3", command());
        mActivity.pwmControlA(100, 50);
        assertEquals("PWMA: 100,50", command());
        mActivity.pwmControlB(105, 70);
        assertEquals("PWMB: 105,70", command());
        mActivity.mMode = 2;
        mActivity.setModeChange();
        assertEquals("MODE: 2", command());

        // a device outside the phone's WiFi subnet is refused
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0x00FFFFFF;
        shadowOf((WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        mActivity.connectDevice("127.0.0.1");
        assertEquals("You must change Humidifier's IP setting", ShadowToast.getTextOfLatestToast());
        assertNull(mDevice.nextCommand(300));
    }
}
