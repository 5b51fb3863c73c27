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
 * Stand-in for the car lock, a BLE device that can't be had here. It plays the lock over
 * Robolectric's Bluetooth shadows: while in range it answers LE scans every 100 ms, accepts a GATT
 * link (service fff0: write characteristic fff1, notify characteristic fff4 with its client
 * configuration descriptor) and answers what is written to fff1 by notifying fff4, after notifications
 * were turned on. Token frame FE 01 token(4) x EF: its own token gets FE 81 00 nonce(4) x EF with a
 * fresh random nonce, another token FE 81 01 00000000 x EF. Control frame FE 02 body(16) x EF: the
 * body is decrypted with AES-128 keyed by the MD5 of its key and must hold the control, the nonce
 * and zeros; the answer is FE 82 status x EF (0 done, 1 key or nonce wrong, 2 control refused).
 * x is the XOR of the bytes between FE and x. Controls 1 (open) and 2 (close) move its lock.
 */
public class CarLock {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    private final int token;
    private final String key;
    public boolean locked = true;
    public int lastControl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice device;
    private boolean inRange;
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private BluetoothGattCharacteristic notify;
    private boolean notifying;
    private byte[] nonce;

    public CarLock(String address, int token, String key) {
        this.address = address;
        this.token = token;
        this.key = key;
    }

    /** Comes into range: advertises and takes GATT connections. */
    public void install() {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("LOCK-" + address.substring(address.length() - 5).replace(":", ""));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        inRange = true;
        handler.post(advertise);
    }

    /** Goes out of range: no more adverts, the link drops. */
    public void leave() {
        inRange = false;
        if (gatt != null && shadowOf(gatt).isConnected()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!inRange) {
                return;
            }
            byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
            byte[] record = new byte[5 + name.length];
            record[0] = 2; record[1] = 0x01; record[2] = 0x06;
            record[3] = (byte) (name.length + 1); record[4] = 0x09;
            System.arraycopy(name, 0, record, 5, name.length);
            for (BluetoothAdapter.LeScanCallback scanner : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scanner.onLeScan(device, -60, record);
            }
            handler.postDelayed(this, 100);
        }
    };

    /** A new GATT client: offers the service, sits on the link and connects shortly after. */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt link = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(notify);
        gatt = newGatt;
        client = link.getGattCallback();
        notifying = false;
        nonce = null;
        final BluetoothGattCallback app = client;
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                if (c.getUuid().equals(WRITE)) {
                    receive(c.getValue());
                }
            }

            @Override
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
    public byte[] reply(byte[] frame) {
        if (frame == null || frame.length < 4 || frame[0] != (byte) 0xFE || frame[frame.length - 1] != (byte) 0xEF
                || frame[frame.length - 2] != check(frame)) {
            return null;
        }
        if (frame[1] == 0x01 && frame.length == 8) {
            int got = ((frame[2] & 0xff) << 24) | ((frame[3] & 0xff) << 16) | ((frame[4] & 0xff) << 8) | (frame[5] & 0xff);
            nonce = null;
            byte[] payload = new byte[5];
            if (got == token) {
                nonce = new byte[4];
                new SecureRandom().nextBytes(nonce);
                System.arraycopy(nonce, 0, payload, 1, 4);
            } else {
                payload[0] = 1;
            }
            return frame(0x81, payload);
        } else if (frame[1] == 0x02 && frame.length == 20) {
            return frame(0x82, new byte[]{control(Arrays.copyOfRange(frame, 2, 18))});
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
        if (nonce != null) {
            System.arraycopy(nonce, 0, expected, 1, 4);
        }
        expected[0] = body[0];
        boolean sessionOk = nonce != null && Arrays.equals(body, expected);
        nonce = null;
        if (!sessionOk) {
            return 1;
        }
        switch (body[0]) {
            case 1:
            case 2:
                locked = body[0] == 2;
                // fall through
            case 4: case 5: case 6: case 7: case 8:
                lastControl = body[0];
                return 0;
            default:
                return 2;
        }
    }

    private static byte[] frame(int type, byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xFE;
        frame[1] = (byte) type;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        frame[frame.length - 2] = check(frame);
        frame[frame.length - 1] = (byte) 0xEF;
        return frame;
    }

    /** Notifies the answer on fff4 after the lock's 30 ms of work, if the client turned notifications on. */
    private void receive(byte[] frame) {
        byte[] answer = reply(frame);
        if (answer == null) {
            return;
        }
        handler.postDelayed(() -> {
            if (notifying && inRange && shadowOf(gatt).isConnected()) {
                notify.setValue(answer);
                client.onCharacteristicChanged(gatt, notify, answer);
            }
        }, 30);
    }

    private static byte check(byte[] frame) {
        byte x = 0;
        for (int i = 1; i < frame.length - 2; i++) {
            x ^= frame[i];
        }
        return x;
    }
}
