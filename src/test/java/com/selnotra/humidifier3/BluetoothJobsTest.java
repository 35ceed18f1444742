/*
 * Runs the app's Bluetooth setup and Bluetooth control against BleDevice under Robolectric. The
 * setup tests go from MainActivity's menu to BluetoothActivity, scan, tap the listed device,
 * connect, answer the dialogs, and hand the result back through returnToMain. The control tests
 * start MainActivity with a saved address through startOnBle and check the lines the device was
 * sent. The tests share the "MainActivity" preferences file and Robolectric's records of dialogs
 * and toasts. tearDown destroys any activities that are still open before it closes a WiFi peer,
 * if one was started.
 */
package com.selnotra.humidifier3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import adwooa.AdWooaDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {

    /**
     * Used both to build the fake device and to check the address the app saves, so the two must
     * stay equal.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    BleDevice mDevice;
    ActivityController<MainActivity> mMain;
    ActivityController<BluetoothActivity> mSetup;
    AdWooaDevice mWiFiDevice;

    /**
     * The preferences file named "MainActivity", where the tests put and read back BT_SETTING and
     * IP_SETTING.
     */
    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Clicks a button of the latest alert dialog; useful only when that dialog is the one to
     * answer.
     */
    static void answer(int button) {
        answer(ShadowAlertDialog.getLatestAlertDialog(), button);
    }

    static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper lets work that the click posted run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The showing dialog with this message, or null
    static AlertDialog showing(String message) {
        // Robolectric keeps dialogs that were already dismissed, so isShowing filters them out;
        // String.valueOf turns a null message into "null" instead of throwing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Before
    public void setUp() {
        // With the adapter enabled, the activities scan and connect instead of stopping at a
        // disabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mDevice = new BleDevice(ADDRESS, "ADWOOA-H3");
    }

    @After
    public void tearDown() throws Exception {
        // The setup screen is closed before MainActivity, and a null controller, one the test
        // never built or already closed, is skipped.
        for (ActivityController<?> controller : Arrays.asList(mSetup, mMain)) {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        }
        // This pause separates destroying the activities from closing mWiFiDevice.
        Thread.sleep(300);
        if (mWiFiDevice != null) {
            mWiFiDevice.close();
        }
    }

    // MainActivity's menu opens the setup screen; the scan lists the AdWooa device, and a tap connects to it
    ShadowActivity.IntentForResult openSetupAndTap() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(mMain.get()).clickMenuItem(R.id.setup_by_bluetooth);
        ShadowActivity.IntentForResult request = shadowOf(mMain.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothActivity.class.getName(), request.intent.getComponent().getClassName());
        // MainActivity is paused and stopped as it would be behind the setup screen; returnToMain
        // brings it back.
        mMain.pause().stop();

        mSetup = Robolectric.buildActivity(BluetoothActivity.class, request.intent).setup();
        BluetoothActivity setup = mSetup.get();
        setup.findViewById(R.id.searchButton).performClick();
        BleDevice other = new BleDevice("00:11:22:33:44:66", "Speaker");
        // Every registered scan callback gets both results; the list still has to end with one
        // item.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(other.mDevice, null, -60, 0));
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(mDevice.mDevice, null, -50, 0));
        }
        RecyclerView list = setup.findViewById(R.id.searchList);
        // The results only reach the RecyclerView once the main looper runs the queued adapter
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder item = list.findViewHolderForAdapterPosition(0);
        assertEquals("ADWOOA-H3", ((ViewListAdapter.ViewHolder) item).mTextView.getText().toString());
        item.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    ShadowActivity.IntentForResult openSetupAndConnect() {
        ShadowActivity.IntentForResult request = openSetupAndTap();
        // Reports the link as connected on the app's callback; the app's answer is the dialog
        // checked next.
        mDevice.connect();
        assertEquals("Yes: Use Bluetooth Now and Return\nNo: Setup WiFi",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        return request;
    }

    // The setup screen's result goes back to MainActivity, which comes to the front again
    void returnToMain(ShadowActivity.IntentForResult request) {
        ShadowActivity setup = shadowOf(mSetup.get());
        // The setup screen must have finished with RESULT_OK, or the result handed over below
        // would not be the one MainActivity expects.
        assertTrue(mSetup.get().isFinishing());
        assertEquals(Activity.RESULT_OK, setup.getResultCode());
        // The result goes back with the original request intent, so MainActivity sees its own
        // request.
        shadowOf(mMain.get()).receiveResult(request.intent, setup.getResultCode(), setup.getResultIntent());
        mSetup.pause().stop().destroy();
        mSetup = null;
        // Undoes the pause and stop from openSetupAndTap; the resume is where MainActivity acts on
        // the new setting.
        mMain.start().resume();
    }

    @Test
    public void setupFindsUsesAndSavesTheBluetoothDevice() throws Exception {
        ShadowActivity.IntentForResult request = openSetupAndConnect();
        answer(DialogInterface.BUTTON_POSITIVE);
        returnToMain(request);
        assertEquals(ADDRESS, preferences().getString(MainActivity.BT_SETTING, null));
        // This second connect answers MainActivity's own connection to the saved address, not the
        // setup screen's.
        mDevice.connect();
        WiFiJobsTest.waitFor(() -> mMain.get().mConnected);
        assertTrue(mMain.get().getNetworkManager().isBtMode());
    }

    @Test
    public void setupGivesTheDeviceWiFiAndUsesItsIp() throws Exception {
        mWiFiDevice = new AdWooaDevice(MainActivity.SERVICE_PORT);
        mWiFiDevice.start();
        ShadowActivity.IntentForResult request = openSetupAndConnect();
        answer(DialogInterface.BUTTON_NEGATIVE);
        BluetoothActivity setup = mSetup.get();
        ((EditText) setup.findViewById(R.id.apName)).setText("home");
        ((EditText) setup.findViewById(R.id.password)).setText("secret");
        setup.findViewById(R.id.setupButton).performClick();
        // The access point and password go to the device as "!home secret!"; its answer is an IP
        // on ff01.
        assertEquals("!home secret!", mDevice.mWritten.get(0));
        String found = "Device IP 127.0.0.1 Found. Do you want to use it ?";
        // The IP is read by polling, so the dialog shows up only after some looper time has
        // passed.
        WiFiJobsTest.waitFor(() -> showing(found) != null);
        answer(showing(found), DialogInterface.BUTTON_POSITIVE);
        returnToMain(request);
        assertEquals("127.0.0.1", preferences().getString(MainActivity.IP_SETTING, null));
        WiFiJobsTest.waitFor(() -> mMain.get().mConnected);
        assertTrue(!mMain.get().getNetworkManager().isBtMode());
        // the OFF the app sends once it has the device's status
        WiFiJobsTest.waitFor(() -> String.valueOf(mWiFiDevice.nextCommand(0)).endsWith("-OFF: "));
    }

    @Test
    public void setupWaitsForTheDevicesIp() throws Exception {
        openSetupAndConnect();
        answer(DialogInterface.BUTTON_NEGATIVE);
        BluetoothActivity setup = mSetup.get();
        ((EditText) setup.findViewById(R.id.apName)).setText("home");
        setup.findViewById(R.id.setupButton).performClick();
        // the device leaves the first read of its IP pending, and a second read is queued meanwhile
        mDevice.mFf01.setValue((byte[]) null);
        WiFiJobsTest.runFor(2500);
        // An empty IP would show two spaces in this message, so this checks that no dialog was
        // shown for a read that was never answered.
        assertNull(showing("Device IP  Found. Do you want to use it ?"));
        // it answers that it has none yet, then it has one
        mDevice.answerRead("0.0.0.0");
        mDevice.mFf01.setValue("127.0.0.1");
        WiFiJobsTest.waitFor(() -> showing("Device IP 127.0.0.1 Found. Do you want to use it ?") != null);
    }

    @Test
    public void setupStopsPollingTheIpAsItCloses() throws Exception {
        openSetupAndConnect();
        mSetup.get().findViewById(R.id.setupButton).performClick();
        // the read of the IP is still pending as the screen closes, and is answered after
        mDevice.mFf01.setValue((byte[]) null);
        WiFiJobsTest.runFor(1500);
        mSetup.pause().stop().destroy();
        mSetup = null;
        mDevice.answerRead("0.0.0.0");
        // Reads are counted after the late answer; if none are added during the next 1.5 s,
        // polling ended with the screen.
        int reads = mDevice.mReads;
        Thread.sleep(1500);
        assertEquals(reads, mDevice.mReads);
    }

    @Test
    public void setupTellsOfAConnectionThatFailsFiveTimes() throws Exception {
        openSetupAndTap();
        // Five failed connections in a row are needed before the toast is checked.
        for (int i = 0; i < 5; i++) {
            // the callbacks of a connection come on a thread of their own
            Thread failed = new Thread(() -> mDevice.changeState(BluetoothProfile.STATE_DISCONNECTED));
            failed.start();
            failed.join();
            // The failure handling is posted to the main looper, so it has to be idled after each
            // one.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Connect to Adsonic by Bluetooth failed, Try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setupButtonDoesNothingBeforeADeviceIsConnected() {
        // No device has been tapped or connected here, so a press of the setup button must send
        // nothing.
        mSetup = Robolectric.buildActivity(BluetoothActivity.class).setup();
        ((EditText) mSetup.get().findViewById(R.id.apName)).setText("home");
        mSetup.get().findViewById(R.id.setupButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mDevice.mWritten.isEmpty());
    }

    // MainActivity with its saved Bluetooth device, answered "Yes: Bluetooth", connected
    MainActivity startOnBle() {
        // commit writes at once, so MainActivity finds the address during setup.
        preferences().edit().putString(MainActivity.BT_SETTING, ADDRESS).commit();
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        // Answers "Yes: Bluetooth" in the connector choice dialog.
        answer(DialogInterface.BUTTON_POSITIVE);
        mDevice.connect();
        return mMain.get();
    }

    @Test
    public void bleControlSendsCommandsAndReadsStatus() throws Exception {
        // ee01 holds this status before the app connects, so the first status read finds "DEVICE:
        // 2,0", which is drawn as MID.
        mDevice.mEe01.setValue("DEVICE: 2,0");
        MainActivity main = startOnBle();
        // the status read after connecting is drawn, and the app answers it with OFF
        WiFiJobsTest.waitFor(() -> main.mOperation.mCurrent == OperationIndicator.CurrentMode.MID);
        // Commands are numbered from 0 and end in CR LF; 0-OFF is the first line written.
        assertEquals("0-OFF: \r\n", mDevice.mWritten.get(0));
        // acknowledged by DONE: 0, so the next command takes the next number
        main.setAroma();
        assertEquals("1-AROMA: on\r\n", mDevice.mWritten.get(1));
        // a status read where an ack was awaited is drawn, not taken for the ack
        mDevice.mReply = "DEVICE: 3,1";
        main.clearAroma();
        mDevice.mReply = null;
        WiFiJobsTest.waitFor(() -> main.mOperation.mCurrent == OperationIndicator.CurrentMode.HIGH);
    }

    @Test
    public void bleCommandWithALostWriteThenTheLinkComesBack() throws Exception {
        MainActivity main = startOnBle();
        WiFiJobsTest.waitFor(() -> main.mConnected);
        // the device takes a command, but the write's callback never comes: the sender waits 1 s at most
        mDevice.mWriteCallbacks = false;
        Thread aroma = new Thread(main::setAroma);
        aroma.setDaemon(true);
        aroma.start();
        // A join that ends within 5 s, with the thread no longer alive, shows that setAroma
        // returned without its write callback.
        aroma.join(5000);
        assertFalse(aroma.isAlive());
        // the link drops with that write pending, and MainActivity connects again as it resumes
        mDevice.mWriteCallbacks = true;
        mDevice.changeState(BluetoothProfile.STATE_DISCONNECTED);
        mMain.pause().resume();
        mDevice.connect();
        WiFiJobsTest.waitFor(() -> main.mConnected);
        main.clearAroma();
        // The command sent after the reconnect is numbered 1, the same number the lost write had
        // after 0-OFF.
        assertEquals("1-AROMA: off\r\n", mDevice.mWritten.get(mDevice.mWritten.size() - 1));
    }

    @Test
    public void badSavedAddressShowsConnectError() throws Exception {
        // The address is not valid, so the connection attempt fails and the status dialog reports
        // it.
        preferences().edit().putString(MainActivity.BT_SETTING, "not an address").commit();
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        answer(DialogInterface.BUTTON_POSITIVE);
        WiFiJobsTest.waitFor(() -> "Connect Error. Use BT Search Menu.".equals(WiFiJobsTest.statusShown(mMain.get())));
    }
}
