/*
 * Runs the Bluetooth LE setup screen: it scans for nearby devices, lists those whose advertised
 * name contains a fixed marker, connects to the one the user taps, and sends WiFi credentials to
 * it. The scan callback fills btDeviceHashMap. connectToBtDeviceByIndex and connectToDevice open a
 * GATT link, and mGattCallback retries failed connects and finds two characteristics by UUID
 * fragment once services are discovered. The setup button writes the credentials to mConfigGatt,
 * then a one-second timer polls mButtonGatt until it holds an IP string. BtMessageHandler carries
 * the results from timer and GATT threads to the UI thread, where a dialog can return the IP and
 * the device to the calling activity. The GATT queues and the readRequested flag keep at most one
 * read or write outstanding at a time.
 */
package com.selnotra.humidifier3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothActivity extends AppCompatActivity {

    private static final String TAG = "BouetoothConfigActivity";
    /**
     * Request code checked in onRequestPermissionsResult; only results carrying this code lead to
     * the denial dialog.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE = 1;
    /**
     * Request code sent with ACTION_REQUEST_ENABLE; onActivityResult closes the screen when this
     * request comes back cancelled.
     */
    private static  final int MY_PERMISSIONS_REQUEST_ENABLE_BT = 2;

    private TableLayout mTableDevices;
    private EditText mApName;
    private EditText mPassword;
    /**
     * 0 means no IP poll read is in flight. The timer sets it to 1 after queuing a read, and
     * onCharacteristicRead sets it back to 0, so each one-second tick starts at most one new read.
     */
    private int readRequested = 0;
    /**
     * When true, onDestroy leaves the GATT connection open instead of closing it.
     */
    private boolean mBtUsedExternal = false;
    /**
     * Counts failed connect attempts for the current target. The user tap and a successful connect
     * reset it to 0, and the fifth consecutive disconnect while connecting gives up.
     */
    private int mConnectingTryCount = 0;

    // RecyclerView
    private RecyclerView mViewList = null;
    /**
     * mAdapter and mMyAdapter refer to the same ViewListAdapter; the typed reference is used for
     * addDevice and clearDevices.
     */
    private RecyclerView.Adapter mAdapter = null;
    private RecyclerView.LayoutManager mLayoutManager = null;
    private ViewListAdapter mMyAdapter = null;

    // ----------------------

    public static Activity activity;

    static BluetoothActivity mInstance;
    /**
     * Creates the shared instance lazily on the first call and returns that same object on later
     * calls.
     */
    static BluetoothActivity getInstance() {
        if (mInstance == null) {
            mInstance = new BluetoothActivity();
        }
        return mInstance;
    }

    private boolean connectedFlag = false;

    public static final String ACTION_DATA_AVAILABLE           =       "com.example.ti.bleprojectzero.ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_CONNECTED           =       "com.example.ti.bleprojectzero.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED        =       "com.example.ti.bleprojectzero.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED =       "com.example.ti.bleprojectzero.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_WRITE_SUCCESS            =       "com.example.ti.bleprojectzero.ACTION_WRITE_SUCCESS";

    public static final String EXTRA_DATA      =       "com.example.ti.bleprojectzero.EXTRA_DATA";

    public static final String EXTRA_LED0      =       "com.example.ti.bleprojectzero.EXTRA_LED0";
    public static final String EXTRA_LED1      =       "com.example.ti.bleprojectzero.EXTRA_LED1";
    public static final String EXTRA_BUTTON0   =       "com.example.ti.bleprojectzero.EXTRA_BUTTON0";
    public static final String EXTRA_BUTTON1   =       "com.example.ti.bleprojectzero.EXTRA_BUTTON1";

    /**
     * Scan time for LE device scan
     */
    public static final int BT_SCAN_MAX_TIME   = 8; // sec

    /**
     * True between scanLeDevice(true) and scanLeDevice(false). The search button toggles on it,
     * and onPause and connectToDevice stop a running scan when it is set.
     */
    private boolean mScanning;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private BluetoothGatt mBluetoothGatt = null;

    private ScanSettings mScanSettings;
    /**
     * Holds a single filter built with no criteria, so the scanner reports every advertisement;
     * name filtering happens in mScanCallback.
     */
    private ArrayList<ScanFilter> mScanFilters = new ArrayList<>();
    /**
     * Devices seen during the current scan, with their signal strength. The scan callback looks up
     * addresses here to drop repeats, and a new scan clears it.
     */
    private Map<BluetoothDevice, Integer> mBtDevices = new HashMap<>();
    /**
     * Posts the automatic scan stop. It is bound to the thread that builds the activity, so the
     * stop runs on the UI thread.
     */
    private Handler mScanStopHandler = new Handler();

    /**
     * GATT object of the Button Characteristic
     *
     * It is also used to read the IP address once the WiFi setup in the AdSonic device is finished
     * by the bluetooth config sequence.
     */
    private BluetoothGattCharacteristic mButtonGatt = null;

    /**
     * GATT object of the Config Characteristic
     * This Characteristic is used to send 'Config string' to the AdSonic device
     *
     */
    private BluetoothGattCharacteristic mConfigGatt = null;

    /**
     * Marks a one-byte button write in flight. onCharacteristicWrite uses it to tell that
     * completion apart from a queued config write, so a button write never dequeues
     * characteristicWriteQueue.
     */
    private boolean buttonWriting = false;

    /**
     * HashMap to distinguish the Bluetooth device Objects(::BluetoothDevice) and View ID in the RecyclerView.
     */
    private HashMap<Integer, BluetoothDevice> btDeviceHashMap = new HashMap<>();

    // Background ImageView
    private int mBackViewHeight = -1;
    private int mBackViewWidth = -1;
    private ImageView mBackView = null;

    private ImageView mSearchButtonView = null;
    private ImageView mSetupButtonView = null;
    /**
     * Drives the once-per-second IP poll. It is cancelled before a new one replaces it and in
     * onDestroy.
     */
    private Timer mIpGetTimer = null;
    private String mIpString = "";
    private boolean mIpGotOnConnect = false;

    private BtMessageHandler mBtMessageHandler = null;

    /**
     * True from the connectGatt call until the link comes up or the retries run out. While it is
     * set, a disconnect counts as a failed attempt and not as a dropped link.
     */
    private boolean mConnecting = false;
    /**
     * Target of the connection in progress; retries reconnect to this device.
     */
    private BluetoothDevice mConnectingDevice = null;
    /**
     * Device handed back to the caller in the result bundle under "DEVICE".
     */
    private BluetoothDevice mLastConnectedDevice = null;

    // Progress Dialog
    private ProgressDialog mScanDialog = null;
    private ProgressDialog mConnectBtDialog = null;
    private ProgressDialog mWifiSetupDialog = null;

    /**
     * Counts poll reads issued since the setup button was pressed. Once it passes
     * MAX_WIFI_SETUP_TRY, the poll stops reading; if each read completes within a tick, that is
     * about 100 seconds.
     */
    private int mWifiSetupTry = 0;
    public static final int MAX_WIFI_SETUP_TRY = 100; // up to 100 sec

    /**
     * Message code that asks BtMessageHandler to show the WiFi setup progress dialog.
     */
    public static final int WIFI_SETUP_DIALOG_MESSAGE = 2;

    /**
     * Message code that asks BtMessageHandler to close the progress dialog and report a failed
     * setup.
     */
    public static final int WIFI_SETUP_DIALOG_CLOSE_MESSAGE = 3;

    // ---------------------------------

    public static final int GOT_IP_MESSAGE = 1;
    public static final int IP_GET_WAIT_TIME = 10; // sec

    /**
     * GATT allows only one outstanding operation. Each queue keeps its head element until the
     * matching callback removes it, and only then is the next operation issued.
     */
    private Queue<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<BluetoothGattDescriptor>();
    private Queue<BluetoothGattCharacteristic> characteristicReadQueue = new LinkedList<BluetoothGattCharacteristic>();
    private Queue<BluetoothGattCharacteristic> characteristicWriteQueue = new LinkedList<BluetoothGattCharacteristic>();
    private Queue<BluetoothDevice> foundBtDevices = new LinkedList<BluetoothDevice>();

    /**
     * On Yes, returns the IP string and the last connected device to the caller through the launch
     * intent with RESULT_OK, and closes the screen. No only closes the dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Reuses the launching intent as the result, so any extras it came with are
                    // returned as well.
                    Intent intent = getIntent();
                    intent.putExtra("DEVICE_IP_ADDR",mIpString);
                    Bundle b = new Bundle();
                    b.putParcelable("DEVICE", mLastConnectedDevice);
                    intent.putExtras(b);
                    setResult(RESULT_OK, intent);
                    finish();
            }
        }
    };

    /**
     * Created in onCreate on the UI thread, so every message from the timer thread or the GATT
     * callbacks is handled on the UI thread, where dialogs and toasts can be shown.
     */
    public class BtMessageHandler extends Handler {
        /**
         * Set to 1 after the first IP dialog and never reset, so each activity instance asks about
         * an IP address only once.
         */
        public int onGoing = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // One read can produce two GOT_IP messages, one from onCharacteristicRead and one from
            // the next timer tick that sees mIpString. The onGoing check shows the dialog for only
            // the first.
            if (msg.what == GOT_IP_MESSAGE) {
                if (onGoing == 1) {
                    return;
                }
                String ipStr = (String) msg.obj;
                String message = "Device IP " + ipStr + " Found. Do you want to use it ?";
                new AlertDialog.Builder(BluetoothActivity.this)
                        .setMessage(message)
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener)
                        .show();
                if (mWifiSetupDialog != null) {
                    mWifiSetupDialog.dismiss();
                    mWifiSetupDialog = null;
                }
                onGoing = 1;
            } else if (msg.what == WIFI_SETUP_DIALOG_MESSAGE) {
                // Shows the progress dialog only if none is showing, so repeated requests leave a
                // single dialog.
                if (mWifiSetupDialog == null) {
                    // Uses the static activity reference as the dialog's context.
                    mWifiSetupDialog = new ProgressDialog(BluetoothActivity.activity);
                    mWifiSetupDialog.setMessage("AdSonic WiFi setting...");
                    mWifiSetupDialog.show();
                }
            } else if (msg.what == WIFI_SETUP_DIALOG_CLOSE_MESSAGE) {
                // The failure toast appears only if a progress dialog was showing; with no dialog
                // up, the message does nothing.
                if (mWifiSetupDialog != null) {
                    mWifiSetupDialog.dismiss();
                    mWifiSetupDialog = null;
                    Toast.makeText( getApplicationContext(),
                            "AdSonic Device WiFi Setup Failed", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Objects is to return.
     */
    public class BtConnectorInfo {

        public BluetoothAdapter adapter;

        public BluetoothDevice device;

        public BluetoothGatt gatt;

        public BluetoothGattCharacteristic characteristic;

    }

    /**
     * Stops the IP poll so its task cannot run after the screen is gone, and releases the GATT
     * link unless it is marked for external use.
     */
    @Override
    public void onDestroy() {
        if (mIpGetTimer != null) {
            mIpGetTimer.cancel();
        }
        if (mBluetoothGatt != null && !mBtUsedExternal) {
            mBluetoothGatt.close();
            mBluetoothGatt.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Marked for API M because Activity.checkSelfPermission and requestPermissions exist only from
     * that level.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        this.activity = this;

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
            // Runtime location permission check

            int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals GRANTED only
            // when both permissions are granted. For example, 0 + -1 = -1 triggers the request.
            permissionCheck += checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                        1001); //Any number
            }
        }else{
            Log.d(TAG, "checkBTPermissions: No need to check permissions. SDK version < LOLLIPOP.");
        }

        // Built with no criteria, so this filter matches every device; see mScanFilters.
        ScanFilter filter = new ScanFilter.Builder().build();
        mScanFilters.add(filter);
        mScanSettings = new ScanSettings.Builder().build();

        // Bluetooth scan button
        mSearchButtonView = this.findViewById(R.id.searchButton);
        mSearchButtonView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!mScanning) {
                    scanLeDevice(true);
                } else {
                    scanLeDevice(false);
                }
            }
        });

        mApName = this.findViewById(R.id.apName);
        mPassword = this.findViewById(R.id.password);

        mSetupButtonView = this.findViewById(R.id.setupButton);
        mSetupButtonView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // The config characteristic exists only after onServicesDiscovered has run for a
                // connected device; without it the button does nothing.
                if (mConfigGatt == null) {
                    Log.d("config", "mConfigGatt is null");
                    return;
                }

                EditText ap = findViewById(R.id.apName);
                EditText pass = findViewById(R.id.password);

                // The config string is the AP name and the password joined by a space and framed
                // by '!'. For example, AP "Home" and password "abc123" give "!Home abc123!", which
                // is 13 bytes.
                String con = "!" + ap.getText().toString() + " " + pass.getText().toString() + "!";

                // Characters outside ASCII are replaced with '?' by the US-ASCII encoder.
                byte[] b = con.getBytes(StandardCharsets.US_ASCII);

                mConfigGatt.setValue(b);

                // Queued before the write; the entry stays at the head until onCharacteristicWrite
                // removes it.
                characteristicWriteQueue.add(mConfigGatt);

                writeConfigCharacteristic();

                // Cancels any earlier poll so only one timer task reads the IP characteristic.
                if (mIpGetTimer != null) {
                    mIpGetTimer.cancel();
                }
                mIpGetTimer = new Timer();
                Log.i("Wifi_Setup", "Timer Task created");

                mWifiSetupTry = 0;

                // Runs on the Timer's own thread, first after 1000 ms and then every 1000 ms. UI
                // changes are sent to BtMessageHandler as messages.
                mIpGetTimer.schedule(new TimerTask() {
                    private int count = 0;
                    private boolean mWiFiSetupDialogRequested = false;
                    @Override
                    public void run() {
                        Log.i("Wifi_Setup", "Bluetooth try to read mButtonGatt characteristic read ");

                        if (mButtonGatt != null) {
                            // Skips this tick while the previous read is still pending, so reads
                            // do not pile up in characteristicReadQueue.
                            if (readRequested == 0) {
                                mWifiSetupTry ++;

                                // After the limit, asks the handler to close the dialog and
                                // returns before reading. The timer keeps firing, but each later
                                // tick returns here.
                                if (mWifiSetupTry > MAX_WIFI_SETUP_TRY) {
                                    if (mWifiSetupDialog != null) {
                                        Message message = mBtMessageHandler.obtainMessage();
                                        message.what = WIFI_SETUP_DIALOG_CLOSE_MESSAGE;
                                        mBtMessageHandler.sendMessage(message);
                                    }
                                    return;
                                }

                                // readCharacteristic issues the read at once only if no other read
                                // is queued; otherwise onCharacteristicRead starts it later.
                                readCharacteristic(mButtonGatt);
                                readRequested = 1;

                                // mWiFiSetupDialogRequested stops the task from posting a second
                                // dialog request before the handler has created the first dialog.
                                if (mWifiSetupDialog == null && mWiFiSetupDialogRequested == false) {
                                    Message message =  mBtMessageHandler.obtainMessage();
                                    message.what = WIFI_SETUP_DIALOG_MESSAGE;
                                    mBtMessageHandler.sendMessage(message);
                                    mWiFiSetupDialogRequested = true;
                                }
                            }

                        }
                        if (mIpString.equals("0.0.0.0") || mIpString.isEmpty()) {
                            Log.i("Wifi_Setup", "IP string is still 0.0.0.0");
                        } else {
                            Log.i("Wifi_Setup", "IP string is " + mIpString);
                            Message message =  mBtMessageHandler.obtainMessage();
                            message.what = GOT_IP_MESSAGE;
                            message.obj = mIpString;

                            if (mWifiSetupDialog != null) {
                                mWifiSetupDialog.dismiss();
                                mWifiSetupDialog = null;
                                mWiFiSetupDialogRequested = false;
                            }

                            // The timer keeps sending this message each tick while mIpString holds
                            // an address; BtMessageHandler's onGoing flag turns the repeats into
                            // no-ops.
                            mBtMessageHandler.sendMessage(message);

                        }
                    }
                }, 1000, 1000);

            }
        });

        // Device list; rows are added by the scan callback through mMyAdapter.
        mViewList = this.findViewById(R.id.searchList);
        mLayoutManager = new LinearLayoutManager(this);
        mViewList.setLayoutManager(mLayoutManager);
        mMyAdapter= new ViewListAdapter();
        mAdapter = mMyAdapter;
        mViewList.setAdapter(mAdapter);
        mMyAdapter.setActivity(this);

        mBtMessageHandler = new BtMessageHandler();

        mBackView = this.findViewById(R.id.search_back_view);
        // The view has no size until the first layout pass, so decoding waits for the global
        // layout callback.
        final ViewTreeObserver viewTreeObserver = mBackView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removes the listener on its first call, so the bitmap is decoded only once
                    // at the measured size.
                    mBackView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mBackViewWidth = mBackView.getWidth();
                    mBackViewHeight = mBackView.getHeight();
                    // Scale the background image to the view size
                    mBackView.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.bg, mBackViewWidth, mBackViewHeight));
                }
            });
        }
    }

    /**
     * If the adapter is missing or disabled, asks the user to turn Bluetooth on and leaves
     * mLEScanner unchanged; while it is null, scanLeDevice returns early. The result arrives in
     * onActivityResult.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Ensures Bluetooth is enabled on the device.
        // If Bluetooth is not currently enabled,
        // Checks if the Bluetooth LE Scanner is available
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, MY_PERMISSIONS_REQUEST_ENABLE_BT);
        } else {

            // Make sure that scanning is stopped and initialize the scanner
            if (!mScanning) {
                // The scanner is fetched only while no scan is running, so an active scan keeps
                // the scanner that started it.
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops any running scan when the screen leaves the foreground.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mScanning) {
            scanLeDevice(false);
        }
    }

    /**
     * Writes the head of characteristicWriteQueue without removing it. onCharacteristicWrite
     * removes the entry and calls this again for the next one. If there is no GATT link, the entry
     * stays queued.
     */
    public void writeConfigCharacteristic() {

        if (characteristicWriteQueue.size() > 0) {
            BluetoothGattCharacteristic characteristic = characteristicWriteQueue.element();

            if (mBluetoothGatt != null) {
                mBluetoothGatt.writeCharacteristic(characteristic);
            }
            Log.d("configWrite", "write ");
        }
    }

    /**
     * Appends the read and issues it only when it is the only entry. For example, two quick calls
     * issue the first read, and the second waits until onCharacteristicRead or onDescriptorWrite
     * starts it.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        characteristicReadQueue.add(characteristic);
        if(characteristicReadQueue.size() == 1) {
            // if not other commands are pending, then execute the read.
            // otherwise, it will be launched after the previous read is completed by the Callback.
            Log.i("BT_READ", "Bluetooth read reqeust");
            if (mBluetoothGatt != null) {
                mBluetoothGatt.readCharacteristic(characteristic);
            }
        }
    }

    /**
     * To start and stop Device scanning for Adsonic device
     *
     * @param enable True if start the scanning, False not.
     */
    private void scanLeDevice(final boolean enable) {

        if (mLEScanner == null) {
            Log.d(TAG, "Could not get LEScanner object");
            return;
        }

        if (enable) {
            // A new scan clears the list, the seen-device map, and both characteristics, and drops
            // the current link. The disconnect callback then closes the GATT object because
            // mConnecting is false.
            mMyAdapter.clearDevices();
            mBtDevices.clear();
            mScanning = true;
            if (mButtonGatt != null) {
                mButtonGatt = null;
            }
            if (mConfigGatt != null) {
                mConfigGatt = null;
            }

            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }

            // and start scanning
            mLEScanner.startScan(mScanFilters, mScanSettings, mScanCallback);

            if (mScanDialog != null) {
                mScanDialog.dismiss();
            }
            mScanDialog = new ProgressDialog(this);
            mScanDialog.setMessage("Scanning AdSonic Device ...");
            mScanDialog.show();

            // Stops scanning after a pre-defined scan period.
            mScanStopHandler.removeCallbacksAndMessages(null);
            mScanStopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(false);
                }
            }, BT_SCAN_MAX_TIME*1000); // one sec = 1000 msec

        } else {
            mScanning = false;
            if (mScanDialog != null) {
                mScanDialog.dismiss();
                mScanDialog = null;
            }

            // Stops the scan and closes the dialog; it also runs when the user presses search
            // during a scan.
            mLEScanner.stopScan(mScanCallback);
        }
    }

    /**
     * Called when a device in the list is clicked
     *
     * @param index index of the Cell
     */
    public void connectToBtDeviceByIndex(int index) {
        if (mConnectBtDialog != null) {
            mConnectBtDialog.dismiss();
            mConnectBtDialog = null;
        }

        mConnectBtDialog = new ProgressDialog(this);
        mConnectBtDialog.setMessage("Connecting AdSonic Device...");
        mConnectBtDialog.show();

        mConnectingTryCount = 0;
        connectToDevice(btDeviceHashMap.get(index));

        // Moves focus to the AP name field so the credentials can be typed while the connection is
        // set up.
        mApName.setFocusable(true);
        mApName.requestFocusFromTouch();
        mApName.requestFocus();
        mPassword.setFocusable(true);
        mPassword.requestFocusFromTouch();
    }

    /**
     * Bluetooth Connect to Device
     *
     * @param targetDevice candidate device
     */
    public void connectToDevice(final BluetoothDevice targetDevice) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Stop currently connected device
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt = null;
                }
                if (mBluetoothGatt == null) {

                    mIpGotOnConnect = false;

                    if (mScanning) {
                        scanLeDevice(false);
                    }
                    mConnecting = true;
                    mConnectingDevice = targetDevice;
                    // autoConnect false makes a direct connection attempt. The result arrives in
                    // mGattCallback.onConnectionStateChange, which retries or reports it.
                    mBluetoothGatt = targetDevice.connectGatt(BluetoothActivity.this, false, mGattCallback);
                    // Callback.onConnectionStateChange() is called by result of the 'connectGatt'
                } else {
                    Log.i("connectToDevice()", "Try to read mButtonGatt ");
                    readCharacteristic(mButtonGatt);
                }
            }
        });

    }

    /**
     * Bluetooth disconnection sequence
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "Bluetooth not initialized");
            return;
        }

        mBluetoothGatt.disconnect();
    }

    /**
     * Read IP address from the AdSonic device after WiFi setup sequence is successfully completed.
     *
     * Called when the user chooses WiFi setup after connecting to the Device.
     */
    public void readIpFromDevice() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                readCharacteristic(mButtonGatt);
            }
        }, 2000);
    }

    /**
     * Yes returns the device to the caller without an IP extra and closes the screen. No schedules
     * one delayed IP read.
     */
    DialogInterface.OnClickListener choiceClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = getIntent();
                    Bundle b = new Bundle();
                    b.putParcelable("DEVICE", mLastConnectedDevice);
                    intent.putExtras(b);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    readIpFromDevice();
                    break;

            }
        }
    };

    /**
     * Shown on the UI thread from the STATE_CONNECTED branch after a new connection succeeds.
     */
    public void showConnectChoice() {
        String message = "Yes: Use Bluetooth Now and Return\nNo: Setup WiFi";
        new AlertDialog.Builder(BluetoothActivity.this)
                .setMessage(message)
                .setPositiveButton("Yes", choiceClickListener)
                .setNegativeButton("No", choiceClickListener)
                .show();
    }

    /**
     * Callback for Location Permission if needed
     *
     * @param requestCode requestCode of the permission
     * @param permissions String array of the permissions
     * @param grantResults grantResult
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_COARSE: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Coarse location permission granted");
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not display any bluetooth scan results.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MY_PERMISSIONS_REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            finish();
            return;
        }
    }

    // Device scan callback.
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice btDevice = result.getDevice();
            if (btDevice == null) {
                Log.e("ScanCallback", "Could not get bluetooth device");
                return;
            }
            if (btDevice.getName() == null) {
                return;
            }
            Log.e("ScanCallBack", "New Device " + btDevice.toString());
            boolean repeated = false;
            String mac = btDevice.getAddress();
            // A linear search over the seen devices, comparing address strings.
            for (BluetoothDevice dev: mBtDevices.keySet()) {
                if (dev.getAddress().equals(mac)) {
                    repeated = true;
                    break;
                }
            }
            if (repeated) {
               return;
            }

            mBtDevices.put(btDevice, result.getRssi());

            Log.e("ScanCallBack", btDevice.getName());
            // Devices with other names are still recorded in mBtDevices, so later adverts from
            // them are also treated as repeats.
            if (btDevice.getName().contains("ADWOOA")) {
                // Remember which device belongs to the new list entry
                int index = mMyAdapter.addDevice(btDevice.getName());
                btDeviceHashMap.put(index, btDevice);
            }
        }
    };

    /**
     * Callback for Bluetooth LE Connection sequence management
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("MTU", "MTU success");
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.i(TAG, "onConnectionStateChange. Status: " + status);

            super.onConnectionStateChange(gatt, status, newState);

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Only a connection started by connectToDevice updates the connect state and
                    // offers the choice dialog. Service discovery below runs on every connect
                    // event.
                    if (mConnecting) {
                        mConnecting = false;
                        mConnectingTryCount = 0;
                        mLastConnectedDevice = mConnectingDevice;
                        mConnectingDevice = null;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mConnectBtDialog != null) {
                                    mConnectBtDialog.dismiss();
                                    mConnectBtDialog = null;
                                }
                                Toast.makeText(getApplicationContext(),
                                        "Connect to Adsonic by Bluetooth success,",
                                        Toast.LENGTH_SHORT).show();

                                showConnectChoice();
                            }
                        });
                    }
                    Log.i("gattCallback", "STATE_CONNECTED");
                    // mButtonGatt and mConfigGatt are set only in onServicesDiscovered, so setup
                    // and IP reads do nothing until discovery finishes.
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.i("gattCallback", "STATE_DISCONNECTED");
                    // A disconnect while connecting counts as a failed attempt. Tracing from a tap
                    // with the count at 0: failures raise it to 1, 2, 3 and 4, each followed by a
                    // retry, and the fifth failure reaches 5 and gives up, for five attempts in
                    // all.
                    if (mConnecting) {
                        /** Try connecting again */
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        mConnectingTryCount ++;
                        if (mConnectingTryCount < 5) {
                            connectToDevice(mConnectingDevice);

                        } else {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(),
                                            "Connect to Adsonic by Bluetooth failed, Try again.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });


                            mConnecting = false;
                            mConnectingTryCount = 0;

                            if (mConnectBtDialog != null) {
                                mConnectBtDialog.dismiss();
                                mConnectBtDialog = null;
                            }
                        }

                    } else {
                        // The drop of an established link; the GATT object is closed and cleared
                        // so the next connect builds a new one.
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }
                    }

                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered: " + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Asks for a 40-byte ATT MTU. With the 3-byte ATT header, a single write can carry
                // up to 37 bytes of config string. The outcome is reported in onMtuChanged.
                gatt.requestMtu(40);

                List<BluetoothGattService> services = gatt.getServices();
                for (BluetoothGattService service : services) {
                    String uuid = service.getUuid().toString();
                    Log.d("Service UUID", uuid);
                    // Services and characteristics are matched by substring of the UUID text.
                    // Characteristics whose UUID contains "ff01" become the IP characteristic and
                    // those with "ee01" become the config characteristic.
                    if (uuid.contains("00ff") || uuid.contains("00ee")) {
                        List<BluetoothGattCharacteristic> chs = service.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic: chs) {
                            uuid = characteristic.getUuid().toString();
                            Log.d("UUID FOUND", uuid);
                            if (uuid.contains("ff01")) {
                                mButtonGatt = characteristic;
                                Log.d("ButtonGAtt", "Setted");
                            } else if (uuid.contains("ee01")) {
                                mConfigGatt = characteristic;
                                Log.d("ConfigGatt", "Setted");
                            }
                        }
                    }
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received with error: " + status);

            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,

                                         BluetoothGattCharacteristic characteristic,

                                         int status) {



            // Dequeue the queued reads.

            characteristicReadQueue.remove();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                String stringValue = characteristic.getStringValue(0);

                Log.d("Got IP address",  stringValue);

                mIpString = stringValue;
                if (!mIpString.equals("0.0.0.0")) {
                    Message message = mBtMessageHandler.obtainMessage();
                    message.what = GOT_IP_MESSAGE;
                    message.obj = mIpString;
                    mBtMessageHandler.sendMessage(message);
                }
            } else {
                Log.d(TAG, "onCharacteristicRead error: " + status);

            }

            // Cleared on success and failure alike, so the poll issues a new read on the next tick
            // even after an error.
            readRequested = 0;

            // Starts the next pending operation: queued descriptor writes go before queued reads.
            if (descriptorWriteQueue.size() > 0) { // Descriptor write has higher priority
                mBluetoothGatt.writeDescriptor(descriptorWriteQueue.element());
            } else if (characteristicReadQueue.size() > 0) {
                mBluetoothGatt.readCharacteristic(characteristicReadQueue.element());
            }

        }

        @Override

        public void onCharacteristicWrite(BluetoothGatt gatt,

                                          BluetoothGattCharacteristic characteristic,

                                          int status) {


            // A button write completion only clears the flag and leaves the config queue
            // untouched.
            if (buttonWriting) {
                Log.d("Button", "Button ble writing done");
                buttonWriting = false;
            } else {
                // Removes the finished config write whatever its status, so a failed write is not
                // retried and the next queued entry is sent.
                characteristicWriteQueue.remove();

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The written value holds the WiFi password, so it is not logged
                    Log.d("onWrite", "OnWrite success");
                } else {
                    Log.d("onWrite", "OnWrite failed ");
                }

                if ((characteristicWriteQueue.size() > 0)) {

                    writeConfigCharacteristic();
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor is removed from the queue even on error, so one failure does not
            // block later operations.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Callback: Error writing GATT Descriptor: " + status);

            }

            descriptorWriteQueue.remove();

            if (descriptorWriteQueue.size() > 0) { // Descriptor write has higher priority
                mBluetoothGatt.writeDescriptor(descriptorWriteQueue.element());
            } else if (characteristicReadQueue.size() > 0)  {
                mBluetoothGatt.readCharacteristic(characteristicReadQueue.element());
            }

        }
    };

    /**
     * Binds a button to write one byte straight to the IP characteristic, outside the write queue.
     * The int is cut to its low 8 bits; for example, 300 becomes 44.
     */
    private void setButtonClickCallBack(Button button, final int value) {
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mButtonGatt == null) {
                    return;
                }

                byte[] b = new byte[1];
                b[0] = (byte)value;

                // Set before the write so onCharacteristicWrite knows this completion is not a
                // queued config write.
                buttonWriting = true;
                mButtonGatt.setValue(b);
                mBluetoothGatt.writeCharacteristic(mButtonGatt);
                Log.d("Button", String.valueOf(b[0]));

            }
        });
    }

}
