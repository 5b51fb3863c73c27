/*
 * A bound service that owns one BluetoothGatt link to one device address. A client binds, gets the
 * service from LocalBinder, calls initialize to obtain the adapter, then calls connect. The GATT
 * callback turns link changes, service discovery and notified values into app-local broadcasts,
 * while characteristic reads go to the GattDataCallback. Connecting starts service discovery by
 * itself. A characteristic's changes are broadcast only after setCharacteristicNotification turns
 * them on. disconnect keeps the GATT object for a later reconnect to the same address, while close
 * releases it.
 */
package cn.zaldarix.ble_control.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

import cn.zaldarix.ble_control.util.HexUtil;
import cn.zaldarix.ble_control.util.LogUtil;

/**
 * Holds the GATT link to the lock and reports it by broadcasts: connected, disconnected, services
 * discovered, and data (a notified value as hex text in EXTRA_DATA).
 */
public class BluetoothLeService extends Service {
    /**
     * Key of the hex text extra in data broadcasts; receivers must use this same literal.
     */
    private static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * The standard Bluetooth client characteristic configuration descriptor, which is written to
     * turn a device's notifications on or off.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Address of the current GATT object; connect compares against it to decide whether to reuse
     * the link.
     */
    private String address;
    /**
     * Receives characteristic read results; while it is null, reads are not passed on.
     */
    private GattDataCallback dataCallback;

    /** Gets the values read from the lock. */
    public interface GattDataCallback {
        void onRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Android calls these methods on a Binder thread, so dataCallback runs there and not on the
     * main thread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                // Discovery starts on every connect, so SERVICES_DISCOVERED follows CONNECTED when
                // discovery succeeds.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends nothing, so a listener waiting for services gets no event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only reads reach dataCallback; notified values go out as broadcasts instead.
            if (dataCallback != null) {
                dataCallback.onRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Must succeed before connect. It returns false when the system has no Bluetooth manager or
     * adapter.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        return bluetoothAdapter != null;
    }

    /** Connects to the device, or reconnects the link of the last one. */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            LogUtil.warn("BluetoothLeService", "not initialized or no address");
            return false;
        }
        // With the same address and a live GATT object, the link is reconnected instead of a new
        // one being opened.
        if (bluetoothGatt != null && address.equals(this.address)) {
            return bluetoothGatt.connect();
        }
        // Any link to another address is closed first, so only one GATT object is held.
        close();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection attempt now, not a background wait for
        // the device.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        this.address = address;
        // True means only that the attempt started; the outcome arrives later through
        // onConnectionStateChange.
        return bluetoothGatt != null;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            // Keeps the GATT object, so connect with the same address can reuse it; the
            // DISCONNECTED broadcast comes from the callback.
            bluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (bluetoothGatt != null) {
            // A closed GATT object gets no further callbacks and cannot be reused; nulling it
            // makes the next connect open a fresh link.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedServices() {
        // Null without a link; the list stays empty until discovery has finished.
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    /** Turns notifications on locally and in the device's client configuration descriptor. */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt == null) {
            return;
        }
        // Both steps are needed: the local flag lets Android deliver the changes, and the
        // descriptor write makes the device send them.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        // A characteristic without this descriptor gets only the local switch.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The write is asynchronous, and Android runs one GATT operation at a time, so a
            // request issued right after may be refused.
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt != null) {
            // The value arrives later in onCharacteristicRead and is handed to dataCallback.
            bluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public void readDescriptor(BluetoothGattDescriptor descriptor) {
        if (bluetoothGatt != null) {
            bluetoothGatt.readDescriptor(descriptor);
        }
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The characteristic's value must be set before this call; true means only that the write
        // was started.
        return bluetoothGatt != null && bluetoothGatt.writeCharacteristic(characteristic);
    }

    public void setDataCallback(GattDataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    private void broadcastUpdate(String action) {
        // setPackage limits delivery to receivers in this app.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    /** Sends the characteristic's value as hex text in EXTRA_DATA. */
    public void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action).setPackage(getPackageName());
        // Example: the value {0xFE, 0x82} is sent as the text FE82.
        intent.putExtra(EXTRA_DATA, HexUtil.toHex(characteristic.getValue()));
        sendBroadcast(intent);
    }
}
