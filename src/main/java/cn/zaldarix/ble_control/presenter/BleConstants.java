/*
 * Holds the lock's characteristic UUID as a shared string constant.
 */
package cn.zaldarix.ble_control.presenter;

public class BleConstants {
    /** The lock's notify characteristic: its replies arrive here. */
    public static final String CHARACTERISTIC_UUID = "0000fff4-0000-1000-8000-00805f9b34fb";
}
