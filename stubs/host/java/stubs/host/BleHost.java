package stubs.host;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;

import cn.zaldarix.ble_control.service.BluetoothLeService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's Bluetooth side of the host under Robolectric, as the system does it on a device: a
 * BLE-capable phone with Bluetooth on, binding BluetoothLeService for the app, and the state broadcasts
 * when Bluetooth is switched.
 */
public class BleHost {
    public static void start(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent(app, BluetoothLeService.class)));
    }

    /** Switches Bluetooth and broadcasts the change as the system does. */
    public static void switchBluetooth(Application app, boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        // Only EXTRA_STATE is sent, and the state jumps straight to on or off; the system also
        // sends EXTRA_PREVIOUS_STATE and passes through STATE_TURNING_ON or STATE_TURNING_OFF.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }
}
