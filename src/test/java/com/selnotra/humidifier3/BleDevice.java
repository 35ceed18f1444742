package com.selnotra.humidifier3;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The AdWooa device behind Robolectric's Bluetooth shadows: its two services, and its answers to
 * what the app writes. A command "<seq>-..." on ff01 is acknowledged with "DONE: <seq>" on ee01;
 * the WiFi setting "!<ap> <password>!" on ee01 makes the device report its IP on ff01.
 * Only the latest connection hears of link changes, as a closed one does on a phone.
 */
class BleDevice implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    final BluetoothDevice mDevice;
    final BluetoothGattCharacteristic mFf01 = characteristic("0000ff01-0000-1000-8000-00805f9b34fb");
    final BluetoothGattCharacteristic mEe01 = characteristic("0000ee01-0000-1000-8000-00805f9b34fb");
    /**
     * Copy-on-write because writes are recorded on the callback thread and read on the test
     * thread.
     */
    final List<String> mWritten = new CopyOnWriteArrayList<String>();
    /**
     * The address the device reports once it has WiFi. Loopback sends the app's WiFi connection to
     * a server on this machine.
     */
    String mIp = "127.0.0.1";
    // what the device answers a command with instead of "DONE: <seq>", and whether the app hears its writes
    volatile String mReply = null;
    volatile boolean mWriteCallbacks = true;
    volatile int mReads = 0;
    BluetoothGatt mGatt;
    Link mLink;

    BleDevice(String address, String name) {
        // getRemoteDevice only accepts an address in the colon-separated hex form.
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        // From here on, every GATT connection the app opens to this device runs through
        // onNewGattConnection.
        shadowOf(mDevice).setGattConnectionInterceptor(this);
        mFf01.setValue("0.0.0.0");
    }

    static BluetoothGattCharacteristic characteristic(String uuid) {
        // Readable and writable, with no permissions set.
        return new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
    }

    static BluetoothGattService service(String uuid, BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        return service;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // Each new connection replaces mGatt and mLink, so changeState and answerRead reach only
        // the latest one.
        mGatt = gatt;
        mLink = new Link(shadow.getGattCallback());
        // The app's callback is wrapped, so each write is recorded and answered before the app
        // hears of it.
        shadow.setGattCallback(mLink);
        shadow.addDiscoverableService(service("000000ff-0000-1000-8000-00805f9b34fb", mFf01));
        shadow.addDiscoverableService(service("000000ee-0000-1000-8000-00805f9b34fb", mEe01));
    }

    void connect() {
        changeState(BluetoothProfile.STATE_CONNECTED);
    }

    void changeState(int state) {
        // Needs a connection first, because mLink stays null until onNewGattConnection has run.
        mLink.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, state);
    }

    // The device answers the read of ff01 that it had left pending
    void answerRead(String value) {
        // The value is set before the callback so the app reads the new value inside it.
        mFf01.setValue(value);
        mLink.onCharacteristicRead(mGatt, mFf01, BluetoothGatt.GATT_SUCCESS);
    }

    // Passes the shadow's callbacks on to the app's, answering each write first
    class Link extends BluetoothGattCallback {
        final BluetoothGattCallback mApp;

        Link(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Counts every read the app is told of, so a test can check that polling has stopped.
            mReads++;
            mApp.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String value = new String(characteristic.getValue(), StandardCharsets.US_ASCII);
            mWritten.add(value);
            if (characteristic == mFf01) {
                // For "12-AROMA: on\r\n" the ack is "DONE: 12". Every write on ff01 must carry a
                // '-' after its number, as indexOf gives -1 otherwise and substring throws.
                mEe01.setValue(mReply != null ? mReply : "DONE: " + value.substring(0, value.indexOf('-')));
            } else if (value.startsWith("!")) {
                // The IP appears on ff01 only after the WiFi setting is written, and the app then
                // reads it from there.
                mFf01.setValue(mIp);
            }
            // With callbacks off, the device still records and answers the write, but the app
            // never hears that it completed.
            if (mWriteCallbacks) {
                mApp.onCharacteristicWrite(gatt, characteristic, status);
            }
        }
    }
}
