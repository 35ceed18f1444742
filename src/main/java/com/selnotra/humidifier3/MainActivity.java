/*
 * Runs the main control screen for a humidifier/diffuser device reached either over Wi-Fi (TCP on
 * SERVICE_PORT) or over Bluetooth, both through NetworkManager. User actions on the color picker,
 * color slider, power button and timer dialog become CRLF-terminated text commands such as "TIMER:
 * 5400", and "DEVICE:" status lines coming back from the device are parsed and drawn on the
 * screen. Connection progress is tracked in shared fields (mConnectingChoice, mIsConnecting,
 * mConnected, mDelayConnect, mVisible) that onResume, the dialog listeners, onActivityResult and
 * the ConnectorListener callbacks all read and update. onCreate builds the NetworkManager,
 * mUiHandler and ConnectionPolicy that the other methods depend on. Work started off the main
 * thread reaches the views through mUiHandler or runOnUiThread.
 */
package com.selnotra.humidifier3;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives connector events (new message, connected, connect error, disconnected) from
 * NetworkManager, which registers this activity as its listener in onCreate.
 */
public class MainActivity extends AppCompatActivity implements ConnectorListener {

    /**
     * Message codes handled by mUiHandler; the obj of each message carries the String to show or
     * the connection choice to apply.
     */
    public final static int MESSAGE_SHOW_DIALOG = 1;
    public final static int MESSAGE_INIT_CONNECTION_CHOICE = 2;
    public final static int MESSAGE_INIT_CONNECTION_FAILED = 3;
    public final static int MESSAGE_SHOW_DIALOG_STRING = 4;

    /**
     * Values stored in mConnectingChoice; 0 means the user has not chosen a transport yet, which
     * makes onResume show the choice dialog.
     */
    public final static int BLUETOOTH_CHOICE = 1;
    public final static int WIFI_CHOICE = 2;

    /**
     * Guards the one-time setup in onCreate so the manager, listeners and handler are built only
     * once for this instance.
     */
    private boolean mInited = false;
    ColorPicker.ColorChangeListener mColorChangeListener = null;
    ColorPicker.TouchEventListener mTouchListener = null;
    ColorSlider.OnColorChangeSlider mColorChangeSliderListener = null;
    View.OnTouchListener mColorSliderListener = null;
    ColorSlider mColorSlider;
    ColorPicker mColorPicker;
    ColorIndicator mColorIndicator = null;
    OperationIndicator mOperation = null;
    ImageView mBackView = null;

    /**
     * Local view of the device power state: toggled by the power button and overwritten by each
     * DEVICE status report.
     */
    boolean mPowerOn = false;
    /**
     * mDelayConnect is set by the power button and by a successful device selection;
     * reconnectDevice consumes it to wait 2 s before reconnecting.
     */
    boolean mNeedToReconnect = false;
    private boolean delayedDisconnectMessageShow = false;

    ImageView powerButtonImage = null;
    /**
     * Address of the current target: a Wi-Fi IP string or a Bluetooth MAC address, depending on
     * the transport in use.
     */
    private String ipOfDevice = "";
    public int mMode = 0;
    public final int MODE_NUM = 4;
    int mBackViewWidth;
    int mBackViewHeight;
    private BluetoothActivity.BtConnectorInfo info;

    Handler mUiHandler = null;
    ConnectionPolicy mPolicy = null;
    /**
     * True only between onResume and onPause; showConnectStatusDialog drops its message while this
     * is false.
     */
    boolean mVisible = false;
    boolean mDelayConnect = false;

    TextView mTimer;
    Button mUpdateButton; //Update test

    WaterIcon mWaterIcon;

    /**
     * TCP port used for every Wi-Fi connect and reconnect; Bluetooth calls pass port 0 instead.
     */
    public static final int SERVICE_PORT = 5050;
    /**
     * Request code that lets onActivityResult tell the device-selection result apart from results
     * forwarded to NetworkManager.
     */
    public final static int BLUETOOTH_ACTIVITY_CODE = 0x1234;
    /**
     * App-side flag meaning a connection attempt has been started; onResume will not start another
     * while it is true, and it is cleared on connect, on a Bluetooth connect error, and by the
     * choice dialog buttons.
     */
    boolean mIsConnecting = true;
    boolean mConnected = false;
    private int mConnectingChoice = 0;
    private boolean mChoiceDialogShown = false;
    private boolean mConnectingDialogShown = false;
    private ImageView mColorWhite = null;

    /**
     * Keys in this activity's private preferences for the last chosen Wi-Fi IP and Bluetooth
     * address; onActivityResult writes them and the connect paths read them back.
     */
    public static final String IP_SETTING = "device-ip";
    public static final String BT_SETTING = "BT_ADDR";

    private BluetoothDevice mBtTarget;
    Menu mMenu = null;



    /**
     * Starts a connection from the transport question: positive uses Bluetooth with the saved
     * address and port 0, negative uses Wi-Fi with the saved IP and SERVICE_PORT. Either branch
     * does nothing if NetworkManager already reports a connection in progress, so a second tap
     * cannot start a parallel attempt.
     */
    DialogInterface.OnClickListener connectorChoiceListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    mNetworkManager.setUseBt(true);
                    // The Bluetooth branch runs on the UI thread, and the in-progress check is
                    // made there, just before init and reconnect are called.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!mNetworkManager.isConnecting()) {
                                String whichBtDevice = getPreferences(MODE_PRIVATE).getString(BT_SETTING, "1:2:3:4:5:6");
                                mIsConnecting = true;

                                mNetworkManager.setUseBt(true);
                                mNetworkManager.init(MainActivity.this);
                                ipOfDevice = whichBtDevice;
                                mNetworkManager.reconnect(ipOfDevice, 0);
                            }
                        }
                    });

                    break;


                case DialogInterface.BUTTON_NEGATIVE:
                    if (mNetworkManager.isConnecting()) {
                        return;
                    }

                    mNetworkManager.setUseBt(false);
                    mIsConnecting = true;

                    String whichWifiDevice = getPreferences(MODE_PRIVATE).getString(IP_SETTING, "1:2:3:4:5:6");
                    mIsConnecting = true;
                    mNetworkManager.setUseBt(false);
                    mNetworkManager.init(MainActivity.this);
                    ipOfDevice = whichWifiDevice;
                    mNetworkManager.reconnect(ipOfDevice, SERVICE_PORT);
                    break;
            }
        }
    };

    /**
     * Buttons of the dialog shown after a Wi-Fi failure: positive opens the device-selection
     * screen, negative queues a "BLUETOOTH" choice through mUiHandler. Both clear mIsConnecting,
     * so the next onResume may start a connection again.
     */
    DialogInterface.OnClickListener choiceClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    mIsConnecting = false;
                    launchBluetoothActivity();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    mIsConnecting = false;
                    mUiHandler.obtainMessage(MESSAGE_INIT_CONNECTION_CHOICE, "BLUETOOTH").sendToTarget();
                    break;
            }
        }
    };

    NetworkManager mNetworkManager = null;

    public NetworkManager getNetworkManager() {
        return mNetworkManager;
    }

    public MainActivity() {
    }

    // mode change
    public void setModeChange() {
        if (mNetworkManager == null) {
            return;
        }
        String msg = "MODE: " + Integer.toString(mMode) + "\r\n";
        mNetworkManager.sendMessage(msg);
    }

    // color change ( RGB value )
    public void setColorChange(int red, int green, int blue) {
        if (mNetworkManager == null) {
            return;
        }
        String msg = "COLOR: " + Integer.toString(red) + "," + Integer.toString(green) + "," + Integer.toString(blue) + "\r\n";
        mNetworkManager.sendMessage(msg);
    }

    //Aroma Diffuser work
    public void setAroma() {
        if (mNetworkManager == null) {
            return;
        }
        String msg = "AROMA: on\r\n";
        mNetworkManager.sendMessage(msg);
    }

    public void startTestMode() {
    }

    public void stopTestMode() {
    }

    public void clearAroma() {
        if (mNetworkManager == null) {
            return;
        }
        String msg = "AROMA: off\r\n";
        mNetworkManager.sendMessage(msg);
    }

    public void setAromaTimer(int second) {
        if (mNetworkManager == null) {
            return;
        }
        String msg = "AROMATIMER: " + Integer.toString(second) + "\r\n";
        mNetworkManager.sendMessage(msg);
    }

    //Timer work
    public void setTimer(int second) {
        if (mNetworkManager == null) {
            return;
        }
        String msg = "TIMER: " + Integer.toString(second) + "\r\n";
        mNetworkManager.sendMessage(msg);
        int hour = second / 3600;
        second -= (hour * 3600);
        int minute = second / 60;

        setTimerText(hour, minute);
    }

    //Power On work
    public void powerOn() {
        if (mNetworkManager == null) {
            return;
        }

        if (!mNetworkManager.isConnected()) {
            reconnectDevice(ipOfDevice);
        }
        String msg = "ON: \r\n";
        mNetworkManager.sendMessage(msg);
    }

    //Power Off work
    public void powerOff() {
        if (mNetworkManager == null) {
            return;
        }
        String msg = "OFF: \r\n";
        mNetworkManager.sendMessage(msg);
        if (mColorIndicator != null) {
            mColorIndicator.clearCurrentMode();
        }
    }

    /**
     * Puts the slider into mood mode at the given ratio and sends it as text, e.g. 0.5f becomes
     * "COLOR: mood,0.5".
     */
    public void moodColorMode(float ratio) {
        if (mNetworkManager == null) {
            return;
        }
        mColorSlider.setMoodMode(ratio);
        String msg = "COLOR: mood," + Float.toString(ratio) + "\r\n";
        mNetworkManager.sendMessage(msg);
    }

    public void pwmControlA(int first, int last) {
        if (mNetworkManager == null) {
            return;
        }
        String msg = "PWMA: " + Integer.toString(first) + "," + Integer.toString(last) + "\r\n";
        mNetworkManager.sendMessage(msg);
    }

    public void pwmControlB(int first, int last) {
        if (mNetworkManager == null) {
            return;
        }
        String msg = "PWMB: " + Integer.toString(first) + "," + Integer.toString(last) + "\r\n";
        mNetworkManager.sendMessage(msg);
    }

    /**
     * A 0 hr 0 min timer is shown as "Continuous", which is also how resetTimer's 0 seconds
     * appear.
     */
    public void setTimerText(int hour, int min) {
        if (hour == 0 && min == 0) {
            mTimer.setText("Continuous");
        } else {
            mTimer.setText(Integer.toString(hour) + " hr " + Integer.toString(min) + " min");
        }
    }

    //Update Messege send
    public void sendUpdateMessage(int updateInt) {
        if (mNetworkManager == null || !mNetworkManager.isConnected()) {
            return;
        }
        String msg = "UPDATE: " + Integer.toString(updateInt) + "\r\n";
        mNetworkManager.sendMessage(msg);
    }

    public boolean isLedPowerOn() {
        return mPowerOn;
    }

    //sendMode work
    public void sendMode(int mode) {
        mMode = mode;
        String msg = "MODE: " + Integer.toString(mMode) + "\r\n";
        mNetworkManager.sendMessage(msg);
    }

    public void resetTimer() {
        setTimer(0);
        setTimerText(0, 0);
    }


    public void clearMoodMode() {
        if (mColorSlider != null) {
            mColorSlider.clearMoodMode();
        }
    }

    public void changeColorSlider(float hsv0, float hsv1) {
        if (mColorSlider != null) {
            mColorSlider.setColor(hsv0, hsv1);
        }
    }

    public void clearColorSlider() {
        if (mColorSlider != null) {
            mColorSlider.clearColor();
        }
    }

    public void showStringDialog(String sDialogStr) {
        new AlertDialog.Builder(this).setTitle(sDialogStr)
                .setPositiveButton(android.R.string.ok, null).create().show();
    }

    /**
     * Goes through mUiHandler so initConnectionChoiceResult runs on the main thread whatever
     * thread calls this.
     */
    public void sendInitConnectionMessage(String choice) {
        mUiHandler.obtainMessage(MESSAGE_INIT_CONNECTION_CHOICE, choice).sendToTarget();
    }

    private void launchBluetoothActivity() {
        Intent intent = new Intent(this, BluetoothActivity.class);
        startActivityForResult(intent, BLUETOOTH_ACTIVITY_CODE);
    }

    /**
     * Checks both location permissions on API levels above LOLLIPOP. checkSelfPermission returns 0
     * for granted and -1 for denied, so the sum is 0 only when both are granted; for example fine
     * granted and coarse denied gives -1 and triggers the request. The result comes back through
     * onRequestPermissionsResult.
     */
    public void checkBtPermission() {
        int permissionCheck = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            permissionCheck += ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1001); //Any number
            }
        } else {
            Log.d("CheckBt", "checkBTPermissions: No need to check permissions. SDK version < LOLLIPOP.");
        }
    }

    /**
     * Starts a Bluetooth attempt to the saved address (or the default when none is saved) and
     * shows the Bluetooth try dialog; onConnected or onConnectError later closes it.
     */
    public void tryBtConnection() {
        checkBtPermission();
        mNetworkManager.setUseBt(true);
        String whichBtDevice = getPreferences(MODE_PRIVATE).getString(BT_SETTING, "1:2:3:4:5:6");
        mIsConnecting = true;
        mNetworkManager.init(this);
        ipOfDevice = whichBtDevice;
        mNetworkManager.reconnect(ipOfDevice, 0);
        mPolicy.showInitBluetoothTryDialog();

    }

    /**
     * Starts a Wi-Fi attempt to the saved IP, or the default when none is saved. The reconnect is
     * posted 1000 ms after init on the calling thread's looper, while the try dialog is shown at
     * once, so onResume sees the dialog and does not start a second attempt.
     */
    public void tryWiFiConnection() {
        mNetworkManager.setUseBt(false);
        String whichWifiDevice = getPreferences(MODE_PRIVATE).getString(IP_SETTING, "192.168.0.5");
        mIsConnecting = true;
        ipOfDevice = whichWifiDevice;

        mNetworkManager.setUseBt(false);
        mNetworkManager.init(MainActivity.this);

        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mNetworkManager.reconnect(ipOfDevice, SERVICE_PORT);
            }
        }, 1000);
        mPolicy.showInitWiFiTryDialog();
    }

    /**
     * Applies the transport choice: "BLUETOOTH" or "WIFI" records mConnectingChoice and starts
     * that transport; any other string is ignored and leaves the choice at 0. mChoiceDialogShown
     * is cleared in every case.
     */
    public void initConnectionChoiceResult(String msg) {
        mChoiceDialogShown = false;
        if (msg.equals("BLUETOOTH")) {
            mConnectingChoice = BLUETOOTH_CHOICE;
            mNetworkManager.setUseBt(true);
            mNetworkManager.init(this);
            tryBtConnection();

        } else if (msg.equals("WIFI")) {
            mConnectingChoice = WIFI_CHOICE;
            //Wi-fi mode
            mNetworkManager.setUseBt(false);
            mNetworkManager.init(this);
            tryWiFiConnection();
        }
    }

    public void showDialogMessage(String msg) {
        mUiHandler.obtainMessage(MESSAGE_SHOW_DIALOG, msg).sendToTarget();
    }


    public void showConnectChoiceDialog() {
        mPolicy.initQuestionShow();
    }

    @Override
    public void onPause() {
        super.onPause();
        mVisible = false;
    }

    /**
     * Drives connecting on every return to the screen. With no transport chosen it shows the
     * choice question once and stops. Otherwise it backs off while the manager is connecting or
     * the try dialog is up. If neither is the case and the link is down with no attempt flagged,
     * it connects Bluetooth directly to the saved address, or runs the Wi-Fi try path to the saved
     * IP.
     */
    @Override
    public void onResume() {
        super.onResume();
        mVisible = true;

        if (mConnectingChoice == 0) {
            if (!mChoiceDialogShown) {
                showConnectChoiceDialog();
                mChoiceDialogShown = true;
            }
            return;
        }

        if (mNetworkManager.isConnecting()) {
            return;
        }

        if (mPolicy != null && mPolicy.isTryDialogShowing()) {
            return;
        }

        if (mNetworkManager.isBtMode()) {
            // onActivityResult runs before onResume and clears mIsConnecting after a device is
            // picked, so this branch is what connects to the newly selected device.
            if (!mNetworkManager.isConnected() && !mNetworkManager.isConnecting() && !mIsConnecting) {

                checkBtPermission();

                ipOfDevice = getPreferences(MODE_PRIVATE).getString(BT_SETTING, "1:2:3:4:5:6");
                mNetworkManager.connect(ipOfDevice, 0);
                mIsConnecting = true;

            } else {
                Log.d("vaporix", "why?");
            }
        } else {
            if (!mNetworkManager.isConnected() && !mNetworkManager.isConnecting() && !mIsConnecting) {
                mIsConnecting = true;
                ipOfDevice = getPreferences(MODE_PRIVATE).getString(IP_SETTING, "192.168.0.5");
                tryWiFiConnection();

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTimer = findViewById(R.id.continue_time_bar);
        // Opens a timer dialog with an hour picker (0–6) and a minute picker (0–59). The chosen
        // values live in the listener fields mHour and mMin and are set back to 0 after Done or
        // Cancel, matching the pickers' starting value of 0 in the next dialog.
        mTimer.setOnClickListener(new View.OnClickListener() {

            private int mHour = 0;
            private int mMin = 0;

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                View view = getLayoutInflater().inflate(R.layout.timer_setting, null);
                builder.setView(view);

                NumberPicker hourPicker = view.findViewById(R.id.hourPicker);
                hourPicker.setMaxValue(6);
                hourPicker.setMinValue(0);
                hourPicker.setWrapSelectorWheel(false);
                hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        Log.d("HourPicker", "onValueChange: ");
                        mHour = newVal;
                    }
                });

                NumberPicker minutePicker = view.findViewById(R.id.minutePicker);
                minutePicker.setMaxValue(59);
                minutePicker.setMinValue(0);
                minutePicker.setWrapSelectorWheel(false);
                minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        Log.d("HourPicker", "onValueChange: ");
                        mMin = newVal;
                    }
                });


                builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: 1 hour and 30 minutes gives 1*3600 + 30*60 = 5400 seconds.
                        int second = mHour * 60 * 60 + mMin * 60;
                        Log.e("Timer Setting", Integer.toString(second));
                        setTimer(second);
                        setTimerText(mHour, mMin);
                        mHour = 0; mMin = 0;
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mHour = 0;mMin = 0;

                    }
                });


                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Button and icon bitmaps are decoded at a reduced sample size for about 100x100 pixels,
        // and this runs before the mInited guard.
        ImageView lowBtn = findViewById(R.id.low_button);
        lowBtn.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.low_normal, 100, 100));
        ImageView midBtn = findViewById(R.id.mid_button);
        midBtn.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.mid_normal, 100, 100));
        ImageView hiBtn = findViewById(R.id.hi_button);
        hiBtn.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.hi_normal, 100, 100));
        ImageView humiIcon = findViewById(R.id.humidifier_icon);
        humiIcon.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.humidifier_normal, 100, 100));
        ImageView diffuserIcon = findViewById(R.id.diffuser_icon);
        diffuserIcon.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.diffuser_normal, 100, 100));

        if (mInited) {
            return;
        }
        mInited = true;

        //Connect manager create
        mNetworkManager = new NetworkManager();
        // The manager is initialised, given this activity as listener and has its TCP connector
        // attached before any transport is chosen; the connect paths later call setUseBt and init
        // again for the chosen transport.
        mNetworkManager.init(this);
        mNetworkManager.setListener(this);
        mNetworkManager.preAttachTcpConnector();

        //Color system
        mColorSlider = findViewById(R.id.color_slider);
        mColorPicker = findViewById(R.id.color_picker);

        //Color Picker
        mColorChangeListener = new ColorPicker.ColorChangeListener() {
            @Override
            public void onColorChange() {
                mColorSlider.clearMoodMode();
                mColorSlider.setColor(mColorPicker.colorHSV[0], mColorPicker.colorHSV[1]);
                mColorSlider.redraw();
                mColorIndicator.clearCurrentMode();
                int color = mColorPicker.getColor();
                setColorChange(Color.red(color), Color.green(color), Color.blue(color));
            }
        };
        mColorPicker.setColorChangeListener(mColorChangeListener);
        mColorPicker.setActivity(this);

        // The slider sends either a plain RGB value or, while in mood mode, the mood ratio, so the
        // device receives only one kind of COLOR command per change.
        mColorChangeSliderListener = new ColorSlider.OnColorChangeSlider() {
            @Override
            public void onColorChange(int r, int g, int b) {
                if (!mColorSlider.isMoodMode()) {
                    setColorChange(r, g, b);
                } else {
                    moodColorMode(mColorSlider.getRatio());
                }
            }
        };
        mColorSlider.setColorChangeListener(mColorChangeSliderListener);

        mColorIndicator = new ColorIndicator();
        mColorIndicator.setActivity(this);
        mColorIndicator.init();

        //Power button
        mTouchListener = new ColorPicker.TouchEventListener() {
            @Override
            public void onPowerButtonTouched() {
                mDelayConnect = true;
                if (!mPowerOn) {
                    powerOn();
                    mPowerOn = true;
                    startTestMode();

                } else {
                    powerOff();
                    mPowerOn = false;
                    stopTestMode();

                }
            }
        };
        mColorPicker.setTouchEventListener(mTouchListener);

        mOperation = new OperationIndicator();
        mOperation.setActivity(this);
        mOperation.init();

        // Bound to the main looper so messages sent from connector or timer threads show dialogs
        // and apply choices on the UI thread. Codes without a case are ignored.
        mUiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case MESSAGE_SHOW_DIALOG:
                        showConnectStatusDialog((String) msg.obj);
                        break;
                    case MESSAGE_INIT_CONNECTION_CHOICE:
                        initConnectionChoiceResult((String) msg.obj);
                        break;

                    case MESSAGE_SHOW_DIALOG_STRING:
                        showStringDialog((String) msg.obj);
                        break;
                }
            }
        };

        // The policy gets both this activity and the handler; it can post
        // MESSAGE_INIT_CONNECTION_CHOICE back to start a connection.
        mPolicy = new ConnectionPolicy();
        mPolicy.attachActivity(this);
        mPolicy.attachHandler(mUiHandler);

        //Update test button
        mUpdateButton = findViewById(R.id.updateTestButton);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, UpdateActivity.class);
                startActivity(intent);
            }
        });

        // The background bitmap is decoded only after the first layout pass, when the view has its
        // real width and height. The listener removes itself first so the decode runs once.
        mBackView = findViewById(R.id.background);
        final ViewTreeObserver viewTreeObserver = mBackView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mBackView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            mBackViewWidth = mBackView.getWidth();
                            mBackViewHeight = mBackView.getHeight();
                            mBackView.setImageBitmap(
                                    BitmapUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.bg, mBackViewWidth, mBackViewHeight)
                            );
                        }

                    }
            );
        }

    }

    /**
     * Shown after a Wi-Fi connect error; both buttons go to choiceClickListener.
     */
    public void wifiFailedTrySavedBtAlertDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("Vaporix WiFi connection Failed.\nYes: Go WiFi Setting Menu.\nNo: Use Bluetooth.")
                        .setPositiveButton("Yes", choiceClickListener)
                        .setNegativeButton("No", choiceClickListener)
                        .show();
            }
        });

    }

    /**
     * Only messages containing "DEVICE" are acted on. The TimerTask first runs after 1000 ms on
     * the Timer's own thread and cancels the timer during that run, so each status message is
     * applied once.
     */
    @Override
    public void onConnectorNewMessage(final String message) {
        if (message.contains("DEVICE")) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    applyDeviceStatus(message);
                    timer.cancel();
                }
            }, 1000, 100);
        }
    }

    /**
     * Parses the text after "DEVICE: " as comma-separated integers: "DEVICE: 2,1" gives state 2
     * and power 1. The text must hold at least two integer fields, or parseInt or the array index
     * throws. A message without the prefix is ignored.
     */
    public void applyDeviceStatus(String message) {
        //POWER STATUS CHECK
        Log.e("Device Status", message);
        String substring = "DEVICE: ";

        int idx = message.indexOf(substring);
        if (idx < 0) {
            return;
        }

        message = message.substring(idx + substring.length());
        String[] status = message.split(",");
        int state = Integer.parseInt(status[0]);

        int power = Integer.parseInt(status[1]);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doApplyDeviceStatus(state, power);
            }
        });
    }

    /**
     * Power 1 means on; any other value redraws the button as off and also sends OFF through
     * powerOff. State 0–4 selects NONE, LOW, MID, HIGH or DIFFUSER; other values leave the
     * indicator as it was.
     */
    public void doApplyDeviceStatus(int state, int power) {
        mColorPicker.powerButtonRedraw(power == 1);
        mPowerOn = power == 1;
        if (!mPowerOn) {
            powerOff();
        }

        switch (state) {
            case 0:
                //None
                mOperation.drawMode(OperationIndicator.CurrentMode.NONE);
                break;
            case 1:
                //Low
                mOperation.drawMode(OperationIndicator.CurrentMode.LOW);
                break;
            case 2:
                //Mid
                mOperation.drawMode(OperationIndicator.CurrentMode.MID);
                break;
            case 3:
                //Hi
                mOperation.drawMode(OperationIndicator.CurrentMode.HIGH);
                break;
            case 4:
                //Diffuser
                mOperation.drawMode(OperationIndicator.CurrentMode.DIFFUSER);
                break;
            default:
                //Unknown or error;
                break;
        }
    }

    /**
     * Shows "Connected", closes the try dialog and marks the link up. The options menu is rebuilt
     * on the UI thread so onPrepareOptionsMenu can set the icon for the active transport.
     */
    @Override
    public void onConnected() {
        showConnectStatusDialog("Connected");
        if (mPolicy != null) {
            mPolicy.closeTryDialog();
        }

        mIsConnecting = false;
        mConnected = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });

    }

    /**
     * A Wi-Fi failure closes the manager and offers Bluetooth or device setup, leaving
     * mIsConnecting set until a button in that dialog clears it. A Bluetooth failure only shows a
     * message and clears mIsConnecting so onResume may retry. In both cases the power button is
     * drawn off and any pending connect delay is dropped.
     */
    @Override
    public void onConnectError() {
        if (mPolicy != null) {
            mPolicy.closeTryDialog();
        }

        if (!mNetworkManager.isBtMode()) {
            mNetworkManager.close();
            //Connection Failed show dialog
            wifiFailedTrySavedBtAlertDialog();

        } else {
            showDialogMessage("Connect Error. Use BT Search Menu.");
            mIsConnecting = false;
        }

        mConnected = false;
        if (mColorPicker != null) {
            mColorPicker.powerButtonRedraw(false);
        }
        mDelayConnect = false;

    }

    @Override
    public void onDisconnected() {
        mConnected = false;
        showDialogMessage("Connect Disconnected !!!");
        if (mColorPicker != null) {
            mColorPicker.powerButtonRedraw(false);
        }

    }

    public void showNoDeviceDialog() {
    }

    /**
     * Any thread may call this; the dialog fragment is shown on the UI thread, and nothing is
     * shown while the activity is not visible.
     */
    void showConnectStatusDialog(final String msg) {
        if (!mVisible) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = getSupportFragmentManager();
                WiFiConnectDialog newFragment = WiFiConnectDialog.newInstance(msg);
                newFragment.show(fragmentManager, "Connect Status");
            }
        });
    }

    /**
     * Connects over Wi-Fi only when the target is on the phone's current subnet. WifiInfo and
     * DhcpInfo hold addresses with the first octet in the lowest byte, so the loop packs the
     * target the same way before both are masked by the netmask.
     */
    public void connectDevice(String ip) {
        if (mNetworkManager == null) {
            return;
        }

        //connect function call device ip setting. ip : "xxx.xxx.xxx.xxx"


        //Wifi manager create
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        int netmask = wifiManager.getDhcpInfo().netmask;

        // A string that cannot be resolved as an address shows a toast and ends the call without
        // connecting.
        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(ip);
        } catch (Exception err) {
            Toast.makeText(getApplicationContext(), "You must change Humidifier's IP e", Toast.LENGTH_SHORT).show();
            return;
        }

        // pack the address bytes in the same byte order as WifiInfo.getIpAddress()
        byte[] bytes = addr.getAddress();
        int i;
        int net = 0;
        for (i = bytes.length-1; i>=0; i--) {
            net |= (bytes[i]) & 0xFF;
            if (i > 0) {
                net <<= 8;
            }
        }

        if ((net & netmask) != (ipAddress & netmask)) {
            Toast.makeText(getApplicationContext(), "You must change Humidifier's IP setting", Toast.LENGTH_SHORT).show();
            return;
        }

        mNetworkManager.connect(ip, SERVICE_PORT);
    }

    /**
     * When mDelayConnect is set, the flag is cleared and the reconnect runs 2000 ms later on a
     * Timer thread; otherwise it runs at once. Both use SERVICE_PORT.
     */
    public void reconnectDevice(final String ip) {
        if (mNetworkManager == null) {
            return;
        }

        if (mDelayConnect) {
            mDelayConnect = false;
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mNetworkManager.reconnect(ip, SERVICE_PORT);
                    timer.cancel();
                }
            }, 2000);
        } else {
            mNetworkManager.reconnect(ip, SERVICE_PORT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bluetooth_search, menu);
        // Kept so the menu can be reached after creation.
        mMenu = menu;
        return true;
    }

    /**
     * Handles the device-selection result: a non-empty "DEVICE_IP_ADDR" extra is saved as the
     * Wi-Fi target, otherwise the "DEVICE" Bluetooth device's address is saved as the Bluetooth
     * target. commit writes synchronously, so the read-back sees the new value. mIsConnecting is
     * cleared and mDelayConnect set so the following onResume connects to the new choice. Other
     * request codes go to the network manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BLUETOOTH_ACTIVITY_CODE) {
            if (resultCode == RESULT_OK) {
                String ipaddr = data.getStringExtra("DEVICE_IP_ADDR");
                if (ipaddr != null && !ipaddr.equals("")) {
                    ipOfDevice = ipaddr;
                    SharedPreferences pref = getPreferences(MODE_PRIVATE);
                    pref.edit().putString(IP_SETTING, ipOfDevice).commit();
                    if ((pref.getString(IP_SETTING, "")).equals(ipOfDevice)) {
                        Log.d("preferences", "OK");
                    }

                    mConnectingChoice = WIFI_CHOICE;
                    mIsConnecting = false;
                    if (mNetworkManager != null) {
                        mNetworkManager.setUseBt(false);
                    }
                } else {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        mBtTarget = extras.getParcelable("DEVICE");
                        SharedPreferences pref = getPreferences(MODE_PRIVATE);
                        String bt_addr = mBtTarget.getAddress();
                        pref.edit().putString(BT_SETTING, bt_addr).commit();
                        Log.d("BT_Addr", bt_addr);

                        mConnectingChoice = BLUETOOTH_CHOICE;
                        mIsConnecting = false;
                        if (mNetworkManager != null) {
                            mNetworkManager.setUseBt(true);
                        }
                    }
                }
                mDelayConnect = true;
            }
        } else if (mNetworkManager != null) {
            mNetworkManager.proxyOnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (mNetworkManager != null && mNetworkManager.isBtMode()) {
            mNetworkManager.proxyOnRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.setup_by_bluetooth) {
            launchBluetoothActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mNetworkManager != null) {
            mNetworkManager.disconnect();
        }

        if (mWaterIcon != null) {
            mWaterIcon.clear();
        }
        mConnectingChoice = 0;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mNetworkManager != null && (!mNetworkManager.isBtMode())) {
            menu.findItem(R.id.setup_by_bluetooth).setIcon(getResources().getDrawable(R.drawable.wifi_icon));
            return super.onPrepareOptionsMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

}
