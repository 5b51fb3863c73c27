package stubs.host;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import cn.zaldarix.ble_control.event.BleResults;
import cn.zaldarix.ble_control.presenter.BlePresenter;
import cn.zaldarix.ble_control.receiver.MyBluetoothReceiver;
import stubs.lock.CarLock;

import static org.robolectric.Shadows.shadowOf;

/**
 * The BLE library's README example, run by the host against the car-lock stand-in: LockActivity is
 * the caller's part; the host starts it, taps requestControl for each code in -Dble.controls (default
 * "1,2") with the token -Dble.token (default the lock's), prints the results and the lock, and
 * finishes the activity. Run with: mvn -o -q test -Dtest=BleExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {
    public static class LockActivity extends Activity {
        static String token = "20240615";
        private BlePresenter presenter;
        private MyBluetoothReceiver receiver;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            presenter = new BlePresenter(false, "0C1A2B3C4D5E", token, "car-42-key", this);
            presenter.register();
            receiver = new MyBluetoothReceiver(presenter, "5008", "0C1A2B3C4D5E");
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(receiver, filter);
            EventBus.getDefault().register(this);
        }

        public void control(int code) {
            presenter.requestControl(code); // 1 open, 2 close
        }

        @Subscribe
        public void onResult(BleResults.ResultEvent event) {
            System.out.println("result " + event.getCode() + " " + event.getMessage());
        }

        @Override
        protected void onDestroy() {
            EventBus.getDefault().unregister(this);
            unregisterReceiver(receiver);
            presenter.release();
            super.onDestroy();
        }
    }

    @Test
    public void run() {
        BleHost.start(RuntimeEnvironment.getApplication());
        CarLock lock = new CarLock("0C:1A:2B:3C:4D:5E", 20240615, "car-42-key");
        lock.install();
        LockActivity.token = System.getProperty("ble.token", "20240615");
        ActivityController<LockActivity> controller = Robolectric.buildActivity(LockActivity.class).setup();
        for (String code : System.getProperty("ble.controls", "1,2").split(",")) {
            System.out.println("requestControl(" + code.trim() + ")");
            controller.get().control(Integer.parseInt(code.trim()));
            for (int t = 0; t < 600; t++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            System.out.println("lock " + (lock.locked ? "locked" : "open") + ", last control " + lock.lastControl);
        }
        controller.destroy();
        lock.leave();
    }
}
