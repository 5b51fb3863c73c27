/*
 * Drives BlePresenter against a simulated host adapter (BleHost) and a stub car lock (CarLock) on
 * Robolectric's paused main looper, and collects the result codes that the presenter posts on
 * EventBus. Each test installs the lock or leaves it out, registers a presenter with a token and a
 * target address, calls requestControl, and then advances looper time with run() before comparing
 * the sequence of codes. A completed request posts -3, -4 and then 0. The other outcomes tested
 * are a wrong token (-13), the lock leaving (-2), no lock in range (-5), Bluetooth switched off
 * (-100), release during a request and bad input.
 */
package cn.zaldarix.ble_control;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zaldarix.ble_control.event.BleResults;
import cn.zaldarix.ble_control.presenter.BlePresenter;
import stubs.host.BleHost;
import stubs.lock.CarLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlePresenterTest {
    /**
     * This is the lock's address "0C:1A:2B:3C:4D:5E" without the colons.
     */
    private static final String TARGET = "0C1A2B3C4D5E";
    /**
     * The presenter and the lock are built with this same key.
     */
    private static final String KEY = "car-42-key";
    /**
     * onResult fills both lists in posting order; the assertions compare only codes.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private Application app;
    private Activity activity;
    private CarLock lock;

    @Subscribe
    public void onResult(BleResults.ResultEvent event) {
        codes.add(event.getCode());
        messages.add(event.getMessage());
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BleHost.start(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The number given to the lock decides which presenter token succeeds: "20240615" gets
        // through, while "777" is refused with -13.
        lock = new CarLock("0C:1A:2B:3C:4D:5E", 20240615, KEY);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() is shared by all tests, so this instance is unregistered to keep
        // it from recording a later test's events; leaving takes the lock out of range for the
        // next test.
        EventBus.getDefault().unregister(this);
        lock.leave();
    }

    private BlePresenter registered(String token, String target) {
        // An unregistered presenter is refused with -94 (see requestControlChecksItsInput), so
        // register() and 50 ms of looper time come before any request.
        BlePresenter presenter = new BlePresenter(false, target, token, KEY, activity);
        presenter.register();
        run(50);
        return presenter;
    }

    /**
     * This advances the paused main looper in 10 ms slices and runs whatever falls due in each
     * one; run(1000) makes 100 calls. A remainder under 10 ms still costs a whole slice, so run(5)
     * advances 10 ms.
     */
    private static void run(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void controlRequestOpensThenClosesTheLock() {
        lock.install();
        BlePresenter presenter = registered("20240615", TARGET);
        assertTrue(presenter.requestControl(1));
        run(1000);
        assertEquals(Arrays.asList(-3, -4, 0), codes);
        assertFalse(lock.locked);
        assertEquals(1, lock.lastControl);

        // The second request appends only one more 0, and -3 and -4 do not appear again; control 2
        // relocks the lock.
        assertTrue(presenter.requestControl(2));
        run(1000);
        assertEquals(Arrays.asList(-3, -4, 0, 0), codes);
        assertTrue(lock.locked);
        assertEquals(2, lock.lastControl);
        presenter.release();
    }

    @Test
    public void lockRefusesAnotherToken() {
        lock.install();
        BlePresenter presenter = registered("777", TARGET);
        presenter.requestControl(1);
        run(1000);
        // A wrong token still produces -3 and -4 before -13, and the lock records no control at
        // all (0).
        assertEquals(Arrays.asList(-3, -4, -13), codes);
        assertTrue(lock.locked);
        assertEquals(0, lock.lastControl);
    }

    @Test
    public void frameNotFromFeToEfIsDropped() {
        lock.install();
        BlePresenter presenter = registered("20240615", TARGET);
        presenter.requestControl(1);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.address);
        // as soon as the token frame is written, before the lock answers, a stray notification arrives
        for (int t = 0; t < 100 && !tokenWritten(device); t++) {
            run(10);
        }
        assertTrue(tokenWritten(device));
        // The stray frame begins FE but ends EE, not EF, so the presenter must drop it instead of
        // taking it as the lock's answer; the flow then ends with 0 as usual.
        app.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
                .putExtra("com.example.bluetooth.le.EXTRA_DATA", "FE0100EE"));
        run(1000);
        assertEquals(Arrays.asList(-3, -4, 0), codes);
        assertFalse(lock.locked);
    }

    /**
     * This is true when the first GATT link's latest write is 8 bytes with 0x01 as its second
     * byte, the shape of ProtocolCodec.encodeToken's output. It is false while no link exists yet
     * or nothing has been written.
     */
    private static boolean tokenWritten(BluetoothDevice device) {
        List<BluetoothGatt> links = shadowOf(device).getBluetoothGatts();
        byte[] written = links.isEmpty() ? null : shadowOf(links.get(0)).getLatestWrittenBytes();
        return written != null && written.length == 8 && written[1] == 0x01;
    }

    @Test
    public void releaseDuringARequestCancelsItsTimeout() {
        lock.install();
        BlePresenter presenter = registered("20240615", TARGET);
        presenter.requestControl(1);
        // This waits until -4 has been posted, so that release happens while the request is still
        // pending.
        for (int t = 0; t < 100 && !codes.contains(-4); t++) {
            run(10);
        }
        presenter.release();
        // 21 s of looper time gives any pending timeout the chance to fire; the codes staying at
        // -3, -4 show that release cancelled it.
        run(21000);
        assertEquals(Arrays.asList(-3, -4), codes);
    }

    @Test
    public void theLockLeavingBeforeTheTokenIsWrittenEndsWithMinus2() {
        lock.install();
        BlePresenter presenter = registered("20240615", TARGET);
        presenter.requestControl(1);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.address);
        // This waits until the first GATT link reports that it is connected, then removes the lock
        // before the token frame goes out.
        for (int t = 0; t < 100 && (shadowOf(device).getBluetoothGatts().isEmpty()
                || !shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isConnected()); t++) {
            run(10);
        }
        lock.leave();
        run(21000);
        assertEquals(Arrays.asList(-3, -4, -2), codes);
        assertFalse(tokenWritten(device));
    }

    @Test
    public void requestControlChecksItsInput() {
        // The expected codes, in order, are: unregistered -94, control 3 (only 1 and 2 are used
        // elsewhere) -92, empty token -90, null target -91, the valid request -3, and a second
        // request while the first is pending -95.
        BlePresenter unregistered = new BlePresenter(false, TARGET, "20240615", KEY, activity);
        assertFalse(unregistered.requestControl(1));
        assertFalse(registered("20240615", TARGET).requestControl(3));
        assertFalse(registered("", TARGET).requestControl(1));
        assertFalse(registered("20240615", null).requestControl(1));
        BlePresenter presenter = registered("20240615", TARGET);
        assertTrue(presenter.requestControl(1));
        assertFalse(presenter.requestControl(1));
        assertEquals(Arrays.asList(-94, -92, -90, -91, -3, -95), codes);
    }

    @Test
    public void noLockInRangeEndsWithMinus5() {
        BlePresenter presenter = registered("20240615", TARGET);
        presenter.requestControl(1);
        // With no lock installed, -5 arrives within 6 s; a further 20 s adds nothing, so no later
        // timeout posts a second result.
        run(6000);
        assertEquals(Arrays.asList(-3, -5), codes);
        run(20000);
        assertEquals(2, codes.size());
    }

    @Test
    public void bluetoothOffMidRequestEndsWithMinus100() {
        lock.install();
        BlePresenter presenter = registered("20240615", TARGET);
        presenter.requestControl(1);
        // Bluetooth is switched off 120 ms into the request; the run still ends with -100 after -3
        // and -4, and the lock is never opened.
        run(120);
        BleHost.switchBluetooth(app, false);
        run(30000);
        assertEquals(Arrays.asList(-3, -4, -100), codes);
        assertTrue(lock.locked);
    }
}
