package stubs.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the car lock, a BLE device that can't be had here, played over Robolectric's
 * Bluetooth shadows. In range it answers LE scans every 100 ms and accepts a GATT link (service
 * fff0: write characteristic fff1, notify characteristic fff4 with its client configuration
 * descriptor); once notifications are on, it answers each frame written to fff1 on fff4:
 * FE 01 token(4) x EF gets FE 81 00 nonce(4) x EF (a fresh nonce) for its own token, else
 * FE 81 01 00000000 x EF; FE 02 body(16) x EF, the body AES-128 encrypted with the MD5 of its key
 * and holding control, nonce, zeros, gets FE 82 status x EF (0 done, 1 key or nonce wrong, 2 control
 * refused). x is the XOR of the bytes between FE and x. Controls 1 (open) and 2 (close) move the lock.
 */
public class CarLock {
    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private static final UUID WRITE = uuid("fff1"), CLIENT_CONFIG = uuid("2902");
    public final String address;
    private final int token;
    private final String key;
    public boolean locked = true;
    public int lastControl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice device;
    private boolean inRange, notifying;
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private BluetoothGattCharacteristic notify;
    private byte[] nonce;

    public CarLock(String address, int token, String key) {
        this.address = address;
        this.token = token;
        this.key = key;
    }

    /** Comes into range: advertises and takes GATT connections. */
    public void install() {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("LOCK");
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        inRange = true;
        handler.post(advertise);
    }

    /** Goes out of range: no more adverts, the link drops. */
    public void leave() {
        // The link drops at once here; a real device that goes out of range is only noticed by the
        // phone after the link supervision timeout.
        inRange = false;
        if (gatt != null && shadowOf(gatt).isConnected()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (inRange) {
                for (BluetoothAdapter.LeScanCallback scanner : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    scanner.onLeScan(device, -60, new byte[]{2, 0x01, 0x06, 5, 0x09, 'L', 'O', 'C', 'K'});
                }
                handler.postDelayed(this, 100);
            }
        }
    };

    /** A new GATT client: offers the service, sits on the link and connects 50 ms later. */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt link = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(uuid("fff4"), BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(notify);
        gatt = newGatt;
        client = link.getGattCallback();
        notifying = false;
        nonce = null;
        final BluetoothGattCallback app = client;
        link.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                byte[] answer = c.getUuid().equals(WRITE) ? reply(c.getValue()) : null;
                if (answer != null) {
                    handler.postDelayed(() -> {
                        // Switching Bluetooth off does not end a link that is already up, since
                        // only inRange and the shadow's connected flag are checked, whereas on a
                        // phone turning Bluetooth off ends every GATT link.
                        if (notifying && inRange && shadowOf(gatt).isConnected()) {
                            notify.setValue(answer);
                            app.onCharacteristicChanged(gatt, notify, answer);
                        }
                    }, 30);
                }
            }

            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
                if (d.getUuid().equals(CLIENT_CONFIG) && d.getCharacteristic() == notify) {
                    notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            }
        });
        handler.postDelayed(() -> {
            if (inRange && adapter.isEnabled() && !link.isClosed()) {
                link.notifyConnection(address);
            }
        }, 50);
    }

    /** The lock's answer to a frame written to it, or null when it drops the frame. */
    public byte[] reply(byte[] in) {
        int n = in == null ? 0 : in.length;
        if (n < 4 || in[0] != (byte) 0xFE || in[n - 1] != (byte) 0xEF || in[n - 2] != check(in)) {
            return null;
        }
        if (in[1] == 0x01 && n == 8) {
            int got = ((in[2] & 0xff) << 24) | ((in[3] & 0xff) << 16) | ((in[4] & 0xff) << 8) | (in[5] & 0xff);
            nonce = got == token ? new byte[4] : null;
            byte[] answer = {(byte) 0xFE, (byte) 0x81, 1, 0, 0, 0, 0, 0, (byte) 0xEF};
            if (nonce != null) {
                new SecureRandom().nextBytes(nonce);
                answer[2] = 0;
                System.arraycopy(nonce, 0, answer, 3, 4);
            }
            answer[7] = check(answer);
            return answer;
        } else if (in[1] == 0x02 && n == 20) {
            byte status = control(Arrays.copyOfRange(in, 2, 18));
            return new byte[]{(byte) 0xFE, (byte) 0x82, status, (byte) (0x82 ^ status), (byte) 0xEF};
        }
        return null;
    }

    /** Runs the control the body asks for; returns the status. */
    private byte control(byte[] cipherBody) {
        byte[] body;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), "AES"));
            body = cipher.doFinal(cipherBody);
        } catch (Exception e) {
            return 1;
        }
        byte[] expected = new byte[16];
        expected[0] = body[0];
        boolean session = nonce != null;
        if (session) {
            System.arraycopy(nonce, 0, expected, 1, 4);
        }
        nonce = null;
        if (!session || !Arrays.equals(body, expected)) {
            return 1;
        }
        if (body[0] == 1 || body[0] == 2) {
            locked = body[0] == 2;
        } else if (body[0] < 4 || body[0] > 8) {
            return 2;
        }
        lastControl = body[0];
        return 0;
    }

    private static byte check(byte[] frame) {
        byte x = 0;
        for (int i = 1; i < frame.length - 2; i++) {
            x ^= frame[i];
        }
        return x;
    }
}
