/*
 * Event types a caller receives through EventBus: a ResultEvent for each step or outcome of a
 * request, and an empty ReconnectEvent used as a signal.
 */
package cn.zaldarix.ble_control.event;

/**
 * Events posted on EventBus to the caller of the library.
 */
public class BleResults {
    /**
     * The end or a step of a request: negative codes are steps or errors, 0 is success.
     */
    public static class ResultEvent {
        private final boolean success;
        private final String message;
        private final int code;

        /**
         * ProtocolCodec.decode builds these with 0 for a completed control, and with -10, -11 or
         * -12 for bad data, a wrong key or nonce, or a refusal.
         */
        public ResultEvent(boolean success, String message, int code) {
            this.success = success;
            this.message = message;
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Bluetooth is on again after a link was lost.
     */
    public static class ReconnectEvent {
    }
}
