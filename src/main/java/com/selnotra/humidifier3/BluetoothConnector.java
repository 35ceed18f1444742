/*
 * Manages a Bluetooth LE GATT link to one device. init gets the adapter and asks for location
 * permission, and connect opens the GATT connection. The callback then discovers services,
 * requests a 128-byte MTU and records two characteristics, calling the listener's onConnected once
 * both are found. Strings go out through the ff01 characteristic and raw bytes through the ee01
 * one, each through a queue whose head is the write in flight, which onCharacteristicWrite
 * advances. sendMessage adds a numbered command protocol on top: it claims a single command slot,
 * sends "seq-command", then reads ee01 and waits for a matching "DONE: seq" reply, sharing
 * volatile flags with the read callback. The my* methods take the host Activity's permission,
 * resume and activity-result events.
 */
package com.selnotra.humidifier3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothConnector {

    /**
     * Request code that myOnRequestPermissionResult requires before it looks at the grant results.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE = 1;
    /**
     * Request code sent with the enable-Bluetooth intent in myOnResume and matched again in
     * myOnActivityResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_ENABLE_BT = 2;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeScanner mLEScanner = null;
    private ScanSettings mScanSettings = null;
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Characteristic whose UUID contains ee01: raw byte writes go here, and reads of it carry DONE
     * acknowledgements and DEVICE messages.
     */
    private BluetoothGattCharacteristic mButtonGatt = null;
    /**
     * Characteristic whose UUID contains ff01: string writes from writeMessage, including numbered
     * commands, go here.
     */
    private BluetoothGattCharacteristic mInitGatt = null;

    private BluetoothDevice mTarget = null;
    private ConnectorListener mListener = null;
    private Activity mActivity = null;
    /**
     * The head of each queue is the write in flight; it stays queued until onCharacteristicWrite
     * removes it, so a non-empty queue means the characteristic is busy.
     */
    private Queue<String> mWriteQueue = new LinkedList<String>();
    private Queue<byte[]> mBytesWriteQueue = new LinkedList<byte[]>();
    /**
     * Chooses which queue onCharacteristicWrite advances, so it must match the kind of write
     * outstanding.
     */
    private boolean mByteWriteMode = false;

    /**
     * Sequence number put in front of each command and expected back in the DONE reply; it
     * advances only when the matching reply is read.
     */
    private int commandSeq = 0;
    /**
     * 1 when no command is waiting for an ack; sendMessage claims it by setting 0 under lock.
     * Volatile because the GATT callback thread also reads and sets it.
     */
    private volatile int commandAvailable = 1;
    /**
     * Set to 1 by the read callback when the DONE id matches commandSeq; sendMessage resets it to
     * 0 before returning.
     */
    private volatile int commandAcked = 0;
    /**
     * 1 while sendMessage waits for string writes to drain; the write callback sets it to 0 when
     * the string queue empties.
     */
    private volatile int onGoingWrite = 0;

    private final Object lock = new Object();

    /**
     * If a write is already queued, the message only waits in line. Otherwise it becomes the head
     * and is written at once as US-ASCII bytes, and onCharacteristicWrite sends the rest in order.
     * Needs a connected GATT and a discovered ff01 characteristic.
     */
    public void writeMessage(String message){
        if(mWriteQueue.size()>0){
            Log.d("BTConnector", "Writing Characteristic is on-going, just add to queue");
            mWriteQueue.add(message);
            return;
        }
        mWriteQueue.add(message);
        byte[] value = message.getBytes(StandardCharsets.US_ASCII);
        mInitGatt.setValue(value);
        mBluetoothGatt.writeCharacteristic(mInitGatt);
        Log.d("BTConnector", "Bluetooth write characteristics performed");
    }

    /**
     * Same queueing as writeMessage but for raw bytes on the ee01 characteristic; call
     * setBytesWriteMode first so the write callback advances this queue.
     */
    public void writeBytesMessage(byte[] bytes){
        if(mBytesWriteQueue.size()>0){
            mBytesWriteQueue.add(bytes);
            return;
        }
        mBytesWriteQueue.add(bytes);
        mButtonGatt.setValue(bytes);
        mBluetoothGatt.writeCharacteristic(mButtonGatt);
    }
    public void setBytesWriteMode(){
        mByteWriteMode = true;
    }
    public void clearBytesWriteMode(){
        mByteWriteMode = false;
    }


    /**
     * Callback given to connectGatt; it drives service discovery, characteristic lookup, ack
     * parsing and the queued writes.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Keeps the MTU request to once per connection; reset on disconnect.
        private boolean mtuInited = false;
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Characteristics exist only after discovery, whose result lands in
                    // onServicesDiscovered.
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (mListener != null) {
                        mListener.onDisconnected();
                    }
                    // Closing here releases the GATT client, and the null lets close() skip it
                    // later; queued writes are dropped because they can no longer complete.
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                    mWriteQueue.clear();
                    mBytesWriteQueue.clear();
                    mtuInited = false;
                    break;
            }
        }
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            int count = 0;

            // Asks for a 128-byte MTU once per connection, before the services are scanned.
            if (status == BluetoothGatt.GATT_SUCCESS && !mtuInited) {
                gatt.requestMtu(128);
                mtuInited = true;
            }

            List<BluetoothGattService> serviceList = gatt.getServices();
            for (BluetoothGattService service : serviceList) {
                List<BluetoothGattCharacteristic> characteristicList;
                String uuid = service.getUuid().toString();
                // Matches by substring of the UUID text, so any service whose UUID string contains
                // 00ff or 00ee anywhere is scanned.
                if (uuid.contains("00ff") || uuid.contains("00ee")) {
                    characteristicList = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristicList) {
                        uuid = characteristic.getUuid().toString();
                        if (uuid.contains("ff01")) {
                            Log.d("UUID FOUND", uuid);
                            mInitGatt = characteristic;
                            count++;
                            // count is local to this discovery pass, so onConnected fires when the
                            // second of the ff01/ee01 characteristics is recorded, in either
                            // order.
                            if (count == 2 && mListener != null) {
                                mListener.onConnected();
                            }

                        } else if (uuid.contains("ee01")) {
                            Log.d("BTConnector", "########### ButtonGatt UUID FOUND ############");
                            count++;
                            mButtonGatt = characteristic;
                            if (count == 2 && mListener != null) {
                                mListener.onConnected();
                            }
                        }
                    }
                }
            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Reads of ee01 are parsed as protocol replies; a successful read of any other
            // characteristic is passed on whole.
            if(characteristic == mButtonGatt){
                Log.d("BTConnector","ButtonGatt characteristic read");
                if(status == BluetoothGatt.GATT_SUCCESS){
                    String rxString = characteristic.getStringValue(0);
                    Log.d("BTConnector","ButtonGatt read success "+rxString);
                    // Both flags at 0 means sendMessage has sent a command and is waiting for its
                    // DONE reply.
                    if(commandAvailable == 0 && commandAcked == 0){
                        int index = rxString.indexOf("DONE: ");

                        if(index==-1){
                            Log.d("BTConnector","ButtonGatt read is not DONE");
                            if(rxString.indexOf("DEVICE: ") != -1) {
                                Log.d("BTConnector", "ButtonGatt read is device message" + rxString);
                                if(mListener!=null){
                                    mListener.onConnectorNewMessage(rxString);
                                }
                            }
                            return;
                        }
                        // Everything after the marker is parsed, e.g. "DONE: 7" gives 7, so the
                        // reply must end with the digits or parseInt throws NumberFormatException.
                        int result = Integer.parseInt(rxString.substring(index+"DONE: ".length()));
                        Log.d("BTConnector","@@@@ extract command id "+result+" wating command "+commandSeq+" @@@@");

                        // E.g. waiting for 7 and reading "DONE: 7": the command is acked, the slot
                        // freed and the next command carries 8. A stale id such as 6 triggers
                        // another read instead.
                        if(result == commandSeq){
                            commandAcked = 1;
                            commandAvailable = 1;
                            commandSeq++;
                        } else{
                            Log.d("BTConnector","Done id is mismatched, try again");
                            mBluetoothGatt.readCharacteristic(mButtonGatt);
                        }

                    }else{
                        // With no command waiting, only DEVICE messages are passed on; a DONE
                        // reply here is ignored.
                        int index = characteristic.getStringValue(0).indexOf("DEVICE: ");
                        if(index == -1) {
                            Log.d("BTConnector", "ButtonGatt read is not device message nor done message");
                            return;
                        }
                        Log.d("BTConnector","ButtonGatt read is device message "+rxString);
                        if(mListener!=null){
                            mListener.onConnectorNewMessage(rxString);
                        }
                    }

                }else{
                    Log.d("BTConnector","ButtonGatt read has error");
                }

            } else {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    String message = characteristic.getStringValue(0);
                    if(mListener != null){
                        mListener.onConnectorNewMessage(message);

                    }
                    Log.e("BT", "@@@@@@@@@@ read success @@@@@@@@@");
                } else {
                    Log.e("BT", "@@@@@@@@@@ why read error @@@@@@@@2");
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The queue head is the write just completed; removing it and then writing the new
            // head keeps one write outstanding at a time.
            if(!mByteWriteMode) {
                mWriteQueue.remove();
                if (mWriteQueue.size() > 0) {
                    String message = mWriteQueue.element();
                    byte[] value;
                    if (message != null) {
                        value = message.getBytes(StandardCharsets.US_ASCII);
                        mInitGatt.setValue(value);
                        mBluetoothGatt.writeCharacteristic(mInitGatt);
                        Log.d("Command-BT", "Command Sent to characteristics " + message);
                    }
                } else {
                    // String queue drained, which ends sendMessage's write wait.
                    onGoingWrite = 0;
                }
            }else{
                mBytesWriteQueue.remove();
                if (mBytesWriteQueue.size() > 0) {
                    byte[] value = mBytesWriteQueue.element();
                    if (value != null) {
                        mButtonGatt.setValue(value);
                        mBluetoothGatt.writeCharacteristic(mButtonGatt);
                    }
                }
            }
        }
    };

    /**
     * Must run before connect(String) and the my* methods, which use the adapter or activity
     * stored here.
     */
    public void init(Activity activity) {

        mActivity = activity;
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // Each check returns 0 when granted, so the sum differs from PERMISSION_GRANTED if
            // either permission is denied.
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) + ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1001);
            }
        } else {
            Log.d("ContentValues", "CheckBTPermissions: No need to check permissions. SDK version < LOLLIPOP.");
        }
    }
    public void attachListener(ConnectorListener listener) {
        mListener = listener;
    }

    public void connect(BluetoothDevice device) {
        // autoConnect is false, so this is a direct connection attempt; its outcome arrives in
        // mGattCallback.
        mBluetoothGatt = device.connectGatt(mActivity, false, mGattCallback);
    }

    public void connect(String macAddress) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, which is
        // reported as onConnectError.
        try {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddress);
            mBluetoothGatt = device.connectGatt(mActivity, false, mGattCallback);
        } catch (IllegalArgumentException ex) {
            if (mListener != null) {
                mListener.onConnectError();
            }
        }
    }

    /**
     * Only starts the disconnect; cleanup happens when the callback sees STATE_DISCONNECTED.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Tears down at once and notifies the listener itself instead of waiting for the disconnect
     * callback.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        if (mListener!=null)
            mListener.onDisconnected();
    }

    /**
     * Blocking call: returns 1 when the device acks the command, -1 if ee01 hasn't been found or
     * no matching ack arrives, and -3 if the previous command still holds the slot. At worst it
     * waits about 450 ms for the slot, 1 s for the write and 330 ms for the ack.
     */
    public int sendMessage(String command) {

        Log.d("BTConnector","sendMessage called with argument "+command);
        if (mButtonGatt == null) {
            Log.d("BTConnector","mButtonGatt is null, so return with -1");
            return -1;
        }
        int timeout = 15;
        while (timeout > 0) {
            try {
                Thread.sleep(30);
                // Test and claim happen under one lock, so two callers can't both take the slot.
                synchronized (this.lock){
                    if (commandAvailable != 1) {
                        timeout--;
                        continue;
                    }
                    commandAvailable = 0;
                }
                break;
            } catch (InterruptedException ex) {
            }
        }
        // 15 polls of 30 ms found no free slot; the flags are reset so the next call can try
        // again.
        if(timeout == 0){
            Log.d("BTConnector","Command is not available now");
            commandAvailable = 1;
            commandAcked = 0;
            return -3;
        }

        // E.g. seq 3 and command ON give "3-ON", and the device is expected to answer "DONE: 3".
        String commandWithSeq = String.valueOf(commandSeq) + "-" + command;

        commandAcked = 0;
        if(onGoingWrite == 0) {
            onGoingWrite = 1;
        }
        this.writeMessage(commandWithSeq);

        Log.d("BTConnector","Command message Sent "+commandWithSeq);
        // Wait for the write callback, 1 s at most
        int writeTimeout = 0;
        // Up to 20 polls of 50 ms for onCharacteristicWrite to empty the string queue.
        while(this.onGoingWrite == 1 && writeTimeout++ < 20){
            try{
                Thread.sleep(50);
            }catch(InterruptedException ex){

            }
        }

        // Wait briefly for the device to acknowledge the command with a matching DONE id
        int ackTimeout = 0;
        // The read result arrives in onCharacteristicRead, which sets commandAcked on a matching
        // DONE id.
        mBluetoothGatt.readCharacteristic(mButtonGatt);
        while(true) {
            if(commandAvailable == 1 || commandAcked == 1){
                break;
            }
            ackTimeout++;
            try {
                Thread.sleep(30);
            } catch (InterruptedException ex) {
            }
            // Gives up after 11 sleeps of 30 ms.
            if(ackTimeout > 10){
                break;
            }
        }
        boolean status = false;
        if(commandAcked==1){
            status = true;
        } else{
            status = false;
        }

        // Frees the slot whether or not the ack came, so a lost ack doesn't block later commands.
        commandAcked = 0;
        commandAvailable = 1;
        return status ? 1 : -1;
    }

    /**
     * Reads ee01 once, 500 ms after the call; the task cancels its timer on its first run, so the
     * 500 ms period never repeats.
     */
    public void readInit() {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                mBluetoothGatt.readCharacteristic(mButtonGatt);
                Log.e("BT", "************ read init *************");
                timer.cancel();
            }
        };
        timer.schedule(task, 500, 500);
    }

    public void myOnRequestPermissionResult(int requestCode, String[] permissions,
                                            int[] grantResults) {
        if (mActivity == null) {
            return;
        }
        // Only handle the location permission request
        if (requestCode != MY_PERMISSIONS_REQUEST_ACCESS_COARSE) {
            return;
        }
        // Only the first result is checked.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("ContentValues", "Coarse location permission granted");
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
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
    }

    public void myOnResume() {
        if (mActivity == null) {
            return;
        }
        // Asks the user to turn Bluetooth on; the answer comes back in myOnActivityResult with
        // request code 2.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mActivity.startActivityForResult(enableBtIntent, MY_PERMISSIONS_REQUEST_ENABLE_BT);
        }
    }

    public void myOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (mActivity == null) {
            return;
        }
        // Declining the enable prompt is reported to the listener as a connection error.
        if (requestCode == MY_PERMISSIONS_REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            if (mListener != null) {
                mListener.onConnectError();
            }
        }
    }
}
