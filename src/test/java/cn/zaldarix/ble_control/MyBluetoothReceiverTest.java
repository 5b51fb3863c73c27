/*
 * Feeds system Bluetooth broadcasts to MyBluetoothReceiver and records what it posts on EventBus.
 * The receiver is registered on a Robolectric activity for six adapter and device actions.
 * ResultEvents are stored as their int code and every other event as the object itself, so a
 * single list shows both kinds in order. Each broadcast is followed by idling the main looper, so
 * the receiver has run before anything is asserted. The tests cover Bluetooth on and off with
 * reconnect, discovery finishing, found devices, a PIN pairing request, bond changes and an ACL
 * disconnect, all for the target address "0C:1A:2B:3C:4D:5E".
 */
package cn.zaldarix.ble_control;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zaldarix.ble_control.event.BleModels;
import cn.zaldarix.ble_control.event.BleResults;
import cn.zaldarix.ble_control.presenter.BlePresenter;
import cn.zaldarix.ble_control.receiver.MyBluetoothReceiver;
import stubs.host.BleHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyBluetoothReceiverTest {
    /**
     * This holds Integer codes from ResultEvents and the event objects themselves for every other
     * type.
     */
    private final List<Object> events = new ArrayList<>();
    private Application app;
    private MyBluetoothReceiver receiver;
    private BluetoothDevice target;

    @Subscribe
    public void onResult(BleResults.ResultEvent event) {
        events.add(event.getCode());
    }

    /**
     * With EventBus's default event inheritance, a subscriber to Object also receives
     * ResultEvents, so they are skipped here to avoid recording them twice.
     */
    @Subscribe
    public void onEvent(Object event) {
        if (!(event instanceof BleResults.ResultEvent)) {
            events.add(event);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BleHost.start(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BlePresenter presenter = new BlePresenter(false, "0C1A2B3C4D5E", "20240615", "key", activity);
        // The receiver gets the PIN "5008", which the pairing test expects to see written to the
        // target, and the target address without colons.
        receiver = new MyBluetoothReceiver(presenter, "5008", "0C1A2B3C4D5E");
        IntentFilter filter = new IntentFilter();
        // Only the actions listed here reach the receiver, so the filter must include every action
        // a test sends.
        for (String action : new String[]{BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.ACTION_DISCOVERY_FINISHED,
                BluetoothDevice.ACTION_FOUND, BluetoothDevice.ACTION_PAIRING_REQUEST,
                BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.ACTION_ACL_DISCONNECTED}) {
            filter.addAction(action);
        }
        activity.registerReceiver(receiver, filter);
        // This is the same address as the presenter's target, written with colons; only this
        // device is reported when found.
        target = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0C:1A:2B:3C:4D:5E");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each broadcast carries the device and one int extra, and "none" serves as the key when an
     * action needs no extra. Idling afterwards runs the receiver before the caller asserts.
     */
    private void send(String action, BluetoothDevice device, String extra, int value) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(extra, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothStateReachesTheController() {
        // With reconnect set, switching on posts a ReconnectEvent and switching off posts -100
        // followed by an EmptyEvent. The final switch-on adds nothing, so the list stays at 3.
        receiver.setReconnect(true);
        BleHost.switchBluetooth(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.get(0) instanceof BleResults.ReconnectEvent);
        BleHost.switchBluetooth(app, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-100, events.get(1));
        assertTrue(events.get(2) instanceof BleModels.EmptyEvent);
        BleHost.switchBluetooth(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, events.size());
    }

    @Test
    public void discoveryFinishedPostsFlagEventOnce() {
        receiver.setFinishNotify(true);
        // Two finished broadcasts produce one enabled FlagEvent; the second one posts nothing.
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, "none", 0);
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, "none", 0);
        assertEquals(1, events.size());
        assertTrue(((BleModels.FlagEvent) events.get(0)).isEnabled());
    }

    @Test
    public void foundTargetPostsTargetDeviceEvent() {
        // A device with a different address posts nothing, so the single TargetDeviceEvent belongs
        // to the target.
        send(BluetoothDevice.ACTION_FOUND, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"), "none", 0);
        send(BluetoothDevice.ACTION_FOUND, target, "none", 0);
        assertEquals(1, events.size());
        assertSame(target, ((BleModels.TargetDeviceEvent) events.get(0)).getDevice());
    }

    @Test
    public void pinPairingRequestOfTargetIsAnswered() {
        // The pairing request is sent as an ordered broadcast with the PIN variant; the receiver
        // answers it by setting the PIN on the target.
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, target)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("5008".getBytes(), shadowOf(target).getPin());
    }

    @Test
    public void bondAndDisconnectPostTheirEvents() {
        // Bonded posts a TextEvent carrying the address, bond none posts a TextEvent with null
        // text, and the disconnect posts a DeviceEvent for the target.
        send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, target, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, target, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, target, "none", 0);
        assertEquals(Arrays.asList("0C:1A:2B:3C:4D:5E", null),
                Arrays.asList(((BleModels.TextEvent) events.get(0)).getText(), ((BleModels.TextEvent) events.get(1)).getText()));
        assertSame(target, ((BleModels.DeviceEvent) events.get(2)).getDevice());
    }
}
