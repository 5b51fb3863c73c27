/*
 * Holds small event classes, each carrying one value that is given to its constructor and read
 * back by a getter; EmptyEvent is the exception and carries nothing. The classes are static nested
 * types and share no state.
 */
package cn.zaldarix.ble_control.event;

import android.bluetooth.BluetoothDevice;

/**
 * 事件实体类
 *
 */
public class BleModels {
    public static class EmptyEvent {
    }

    /**
     * Same shape as DeviceEvent; only the class tells the two apart.
     */
    public static class TargetDeviceEvent {
        private BluetoothDevice device;

        public TargetDeviceEvent(BluetoothDevice device) {
            super();
            this.device = device;
        }

        public BluetoothDevice getDevice() {
            return device;
        }
    }

    public static class FlagEvent {

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Final, unlike the device fields, so the flag can't change after construction.
         */
        private final boolean enabled;

        public FlagEvent(boolean enabled) {
            super();
            this.enabled = enabled;
        }

    }

    public static class TextEvent {
        private final String text;

        public TextEvent(String text) {
            super();
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public static class DeviceEvent {
        private BluetoothDevice device;

        public DeviceEvent(BluetoothDevice device) {
            super();
            this.device = device;
        }

        public BluetoothDevice getDevice() {
            return device;
        }
    }
}
