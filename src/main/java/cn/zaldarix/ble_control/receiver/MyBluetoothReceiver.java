/*
 * Listens for system Bluetooth broadcasts and turns them into BleController state changes and
 * EventBus events for one target device. Adapter power broadcasts set BleState on the controller,
 * and discovery start and finish broadcasts toggle the discovering flag and post one end-of-scan
 * FlagEvent per reset of notified. Found devices and PIN pairing requests are matched against
 * targetAddress through BluetoothUtils.normalizeAddress, so targetAddress must be colon-free (case
 * is ignored). Bond changes and ACL disconnects are forwarded as events without address filtering.
 */
package cn.zaldarix.ble_control.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import cn.zaldarix.ble_control.BleController;
import cn.zaldarix.ble_control.state.BleState;
import cn.zaldarix.ble_control.event.BleModels;
import cn.zaldarix.ble_control.event.BleResults;
import cn.zaldarix.ble_control.util.BluetoothUtils;
import cn.zaldarix.ble_control.util.LogUtil;

import org.greenrobot.eventbus.EventBus;

public class MyBluetoothReceiver extends BroadcastReceiver {
    /**
     * Receives the BleState updates derived from adapter power broadcasts.
     */
    private BleController stateListener;
    /**
     * Passed to BluetoothUtils.setPairingPin when a PIN pairing request for the target device
     * arrives.
     */
    private String pinCode;
    /**
     * Once a FlagEvent has been posted this stays true, so later ACTION_DISCOVERY_FINISHED
     * broadcasts post nothing until setNotified(false) is called.
     */
    private boolean notified = false;

    /**
     * Compared case-insensitively with normalized addresses, so "AABBCCDDEEFF" matches a device
     * reporting "AA:BB:CC:DD:EE:FF", while a value that keeps its colons never matches.
     */
    private String targetAddress;
    /**
     * Time in milliseconds of the last target match; 0 means no match has been seen yet.
     */
    private long lastFoundTime = 0;

    /**
     * Carried unchanged in the FlagEvent posted when discovery finishes.
     */
    private boolean finishNotify;// 是否需要扫描结束后回调的标识
    private boolean discovering;// 是否正在扫描
    /**
     * STATE_OFF clears this, so STATE_ON posts a ReconnectEvent only if setReconnect(true) was
     * called after the adapter went off.
     */
    private boolean reconnect;//蓝牙重连

    public void setFinishNotify(boolean finishNotify) {
        this.finishNotify = finishNotify;
    }

    public void setDiscovering(boolean discovering) {
        this.discovering = discovering;
    }

    public boolean isDiscovering() {
        return discovering;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }

    /**
     * Starts with discovery marked idle and the end-of-scan notification pending; reconnect keeps
     * its default of false.
     */
    public MyBluetoothReceiver(BleController stateListener, String pinCode, String targetAddress) {
        LogUtil.debug("MyBluetoothReceiver", "MyBluetoothReceiver: bluetoothDeviceAddress=" + targetAddress);
        this.targetAddress = targetAddress;
        this.pinCode = pinCode;
        this.stateListener = stateListener;
        finishNotify = false;
        discovering = false;
        notified = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each broadcast has a single action, so only one of the blocks below does any work for a
        // given intent.
        String action = intent.getAction();
        LogUtil.debug("MyBluetoothReceiver", "action:" + action);

        //监听系统蓝牙启动状态
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing EXTRA_STATE falls back to ERROR, which reaches the default case and leaves
            // the state unchanged.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_OFF:
                    LogUtil.info("MyBluetoothReceiver", "STATE_OFF 手机蓝牙关闭");
                    // 手机蓝牙关闭
                    stateListener.setState(BleState.UNABLE);
                    reconnect = false;
                    EventBus.getDefault().post(new BleModels.EmptyEvent());
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    stateListener.setState(BleState.NONE);
                    LogUtil.info("MyBluetoothReceiver", "STATE_TURNING_OFF 手机蓝牙正在关闭");
                    break;
                case BluetoothAdapter.STATE_ON:
                    LogUtil.info("MyBluetoothReceiver", "STATE_ON 手机蓝牙开启");
                    stateListener.setState(BleState.ABLE);
                    if (reconnect) {
                        EventBus.getDefault().post(new BleResults.ReconnectEvent());
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    LogUtil.info("MyBluetoothReceiver", "STATE_TURNING_ON 手机蓝牙正在开启");
                    stateListener.setState(BleState.ENABLING);
                    break;
                default:
                    break;
            }
        }


        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
            LogUtil.info("MyBluetoothReceiver", "启动扫描 ");
            Log.d("dbg------》","启动扫描 ");
            // Mirrors the adapter's own discovery broadcasts, so isDiscovering reflects the system
            // scan state rather than any request made by this code.
            discovering = true;
        }
        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            LogUtil.info("MyBluetoothReceiver", "结束扫描");
            Log.d("dbg------》","结束扫描 ");
            discovering = false;
            // Ensures one FlagEvent per scan cycle even if the finished broadcast repeats.
            if (!notified) {
                LogUtil.debug("MyBluetoothReceiver", "结束扫描 发出通知");
                Log.d("dbg------》","结束扫描 发出通知 ");
                EventBus.getDefault().post(new BleModels.FlagEvent(finishNotify));
                notified = true;
            }
        }

        if (action.equals(BluetoothAdapter.ACTION_REQUEST_ENABLE)) {//请求启用蓝牙
        }

        // These UUID broadcasts follow the fetchUuidsWithSdp calls made for every found device
        // below; the result is only logged.
        if (action.equals(BluetoothDevice.ACTION_UUID)) {
            Log.i("dbg------》","获取UUID信息");
            BluetoothDevice btd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.i("dbg------》","Received uuids for " + btd.getName());
            Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
            if (uuidExtra == null)
                Log.e("dbg------》","UUID = null");
            else
            Log.e("dbg------》","UUID no null" + uuidExtra);
        }


        if (intent.getAction().equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
            int scan_mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
            if (BluetoothAdapter.SCAN_MODE_NONE == scan_mode) {
            }
        }

        if (action.equals(BluetoothDevice.ACTION_FOUND)) {// 找到设备
            BluetoothDevice currentDevice
                    = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Requested for every discovered device, not just the target; the answer arrives later
            // as an ACTION_UUID broadcast.
            currentDevice.fetchUuidsWithSdp();
            LogUtil.debug("MyBluetoothReceiver", "扫描找到设备, currentDevice : " + currentDevice.getName() + ", " + currentDevice.getAddress());
            Log.d("dbg------》","扫描找到设备, currentDevice :" + currentDevice.getName() + "," + currentDevice.getAddress());
            LogUtil.debug("MyBluetoothReceiver", "和需要匹配的设备进行比较 targetDevice : " + targetAddress);
            Log.d("dbg------》","和需要匹配的设备进行比较 targetDevice" + targetAddress);
            // Example: a device reporting "aa:bb:cc:dd:ee:ff" normalizes to "AABBCCDDEEFF" and
            // matches a targetAddress of "aabbccddeeff".
            if (BluetoothUtils.normalizeAddress(currentDevice.getAddress())
                    .equalsIgnoreCase(targetAddress)) {
                postFoundDevice(currentDevice);
            }
        }

        if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {//pin码
            //创建蓝牙设备配对时，触发的广播
            LogUtil.debug("MyBluetoothReceiver", "创建蓝牙设备配对时，触发的广播");
            Log.i("dbg------》","创建蓝牙设备配对时，触发的广播");
            BluetoothDevice bd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.d("dbg----->","address"+bd.getAddress());
            int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
            LogUtil.debug("MyBluetoothReceiver", "mType = " + type);
            Log.d("dbg=-------->",String.valueOf(type));
            // Only the PIN variant for the target device is handled here; other variants and other
            // devices are left to the system's normal pairing flow.
            if (type == BluetoothDevice.PAIRING_VARIANT_PIN && bd != null
                    && BluetoothUtils.normalizeAddress(bd.getAddress()).equalsIgnoreCase(targetAddress)) {
                try {
                    LogUtil.debug("order...","isOrderedBroadcast:" + isOrderedBroadcast() + ",isInitialStickyBroadcast:" + isInitialStickyBroadcast());
                    Log.d("dbg------》","终止有序广播");
                    // Pairing requests arrive as an ordered broadcast, so aborting keeps
                    // lower-priority receivers from also handling this request; the log line above
                    // records whether the broadcast was ordered.
                    abortBroadcast();
                    // Any reflection failure is caught below and only printed, so pairing then
                    // proceeds without a PIN having been set.
                    boolean ret = BluetoothUtils.setPairingPin(bd.getClass(), bd, pinCode);
                    Log.d("dbg------->",bd.getAddress());
                    LogUtil.debug("MyBluetoothReceiver", "BluetoothUtils.setPin() retVal = " + ret);
                    Log.d("dbg------->","BluetoothUtils.setPin() retVal 数值= " + ret);
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }

        if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {//绑定设备

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            LogUtil.debug("MyBluetoothReceiver", "device name: " + device.getName());
            // A missing EXTRA_BOND_STATE yields -1, which matches no case, so nothing is posted.
            switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                case BluetoothDevice.BOND_BONDING:
                    LogUtil.debug("MyBluetoothReceiver", "BOND_BONDING 正在绑定");
                    Log.i("dbg--------》","BOND_NONE 正在绑定");
                    break;
                case BluetoothDevice.BOND_BONDED:
                    LogUtil.debug("MyBluetoothReceiver", "BOND_BONDED 绑定成功");
                    Log.i("dbg--------》","BOND_NONE 绑定成功");
                    // The bonded device's address is posted; BOND_NONE posts a null text instead
                    // to signal that the bond was removed.
                    EventBus.getDefault().post(new BleModels.TextEvent(device.getAddress()));
                    break;
                case BluetoothDevice.BOND_NONE:
                    LogUtil.debug("MyBluetoothReceiver", "BOND_NONE 绑定移除");
                    Log.i("dbg--------》","BOND_NONE 绑定移除");
                    //绑定已移除
                    EventBus.getDefault().post(new BleModels.TextEvent(null));
                    break;
            }

        }

        if (intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
            LogUtil.debug("MyBluetoothReceiver", "连接状态改变事件通知");
        }
        if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String address = bluetoothDevice.getAddress();
            BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
            LogUtil.info("MyBluetoothReceiver", "接收蓝牙连接的广播, 远程设备: " + bluetoothDevice.getName() + " ACTION_ACL_CONNECTED");
            LogUtil.info("dbg---->","接收蓝牙连接的广播, 远程设备: " + bluetoothDevice.getName() + " ACTION_ACL_CONNECTED");
            LogUtil.debug("MyBluetoothReceiver", "address is : " + address);
            Log.i("dbg-----》","address is : " + address);
            Log.i("dbg------》","bluetoothClass is : " + bluetoothClass.getDeviceClass());

        } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            LogUtil.info("MyBluetoothReceiver", "接收蓝牙断开连接的广播, 远程设备: " + bluetoothDevice.getName() + " ACTION_ACL_DISCONNECTED");
            String address = bluetoothDevice.getAddress();
            BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();

            LogUtil.debug("MyBluetoothReceiver", "address is : " + address);
            LogUtil.debug("MyBluetoothReceiver", "bluetoothClass is : " + bluetoothClass);
            Log.i("dbg-----》","address is : " + address);
            Log.i("dbg------》","bluetoothClass is : " + bluetoothClass);

            // Posted for any device whose ACL link drops, whether or not it is the target.
            EventBus.getDefault().post(new BleModels.DeviceEvent(bluetoothDevice));
        }

    }

    // 50ms内重复发现的目标设备不再重复通知
    private void postFoundDevice(BluetoothDevice foundDevice) {
        // Example: matches at t=1000 and t=1030 post only once, because 30 is not over 50, while a
        // match at t=1100 posts again.
        if ((lastFoundTime != 0 && (System.currentTimeMillis() - lastFoundTime) > 50) || lastFoundTime == 0) {
            EventBus.getDefault().post(new BleModels.TargetDeviceEvent(foundDevice));
        }
        // Updated on every match, including suppressed ones, so matches arriving every 40 ms keep
        // suppressing each other after the first post.
        lastFoundTime = System.currentTimeMillis();
    }
}
