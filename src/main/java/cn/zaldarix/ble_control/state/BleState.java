/*
 * The phone Bluetooth states the library tracks, passed in through BleController.setState.
 */
package cn.zaldarix.ble_control.state;

/**
 * Bluetooth state of the phone as the library sees it.
 */
public enum BleState {
    NONE, UNABLE, ABLE, ENABLING
}
