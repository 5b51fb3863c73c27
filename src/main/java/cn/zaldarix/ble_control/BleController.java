/*
 * The contract between the lock library's callers and its control: register, request, release,
 * stop, and phone Bluetooth state.
 */
package cn.zaldarix.ble_control;

import cn.zaldarix.ble_control.state.BleState;

/**
 * What a caller and MyBluetoothReceiver ask of the car-lock control.
 */
public interface BleController {
    void register();

    boolean requestControl(int control);

    void release();

    void setState(BleState bleState);

    void stop();
}
