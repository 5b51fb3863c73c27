/*
 * Runs one Bluetooth LE control request against a device at a fixed address. register binds
 * BluetoothLeService and registers a receiver, and it must come before requestControl.
 * requestControl validates the inputs, arms a connect timeout, and then either scans or asks the
 * system to turn Bluetooth on. A scan match leads to connect, and from then on the service's
 * broadcasts drive the exchange: after service discovery the write characteristic is chosen and a
 * token frame is sent, a framed reply triggers an encrypted control frame, and the second reply is
 * decoded into the result. Outcomes and progress are posted as BleResults.ResultEvent on the
 * default EventBus, and release undoes register.
 */
package cn.zaldarix.ble_control.presenter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import cn.zaldarix.ble_control.BleController;
import cn.zaldarix.ble_control.event.BleResults;
import cn.zaldarix.ble_control.protocol.ProtocolCodec;
import cn.zaldarix.ble_control.service.BluetoothLeService;
import cn.zaldarix.ble_control.state.BleState;
import cn.zaldarix.ble_control.util.BluetoothUtils;
import cn.zaldarix.ble_control.util.CipherUtil;
import cn.zaldarix.ble_control.util.HexUtil;
import cn.zaldarix.ble_control.util.LogUtil;
import cn.zaldarix.ble_control.util.StringUtil;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BlePresenter implements BluetoothAdapter.LeScanCallback, BleController {

    private BleState state;//当前用户的蓝牙状态
    private final Activity activity;//调用该库的当前Activity
    /**
     * Set by isValidControl to the accepted control code, or to 0 when the code is rejected. The
     * value 15 makes the exchange stop once the link is up, instead of sending a token and a
     * control frame.
     */
    private int controlType;//操作类型
    private boolean available;//设备是否支持蓝牙
    private final boolean bleSupported;//设备是否支持BLE
    private final BluetoothAdapter bluetoothAdapter;//手机蓝牙
    private Handler handler;//handler
    private BluetoothDevice device;
    private ServiceConnection serviceConnection;//service连接

    //ble相关组件
    private String targetAddress;//蓝牙地址
    private String token;//蓝牙写数据的Token
    private String key;//蓝牙通信密钥
    private BluetoothGattCharacteristic writeCharacteristic;

    //蓝牙扫描的相关状态
    private boolean scanning;//是否是扫描开启的
    /**
     * Set only when requestControl asks the system to enable Bluetooth, so that the later STATE_ON
     * starts scan by itself.
     */
    private boolean notUserOpened;//是否由本库请求开启蓝牙，开启后自动扫描
    private Runnable scanTimeoutTask;//蓝牙扫描超时Task
    /**
     * Scan budget in milliseconds: 5 * 1000 = 5000. After it, the scan timeout task stops scanning
     * and posts code -5.
     */
    private long scanTimeoutMs = 5 * 1000;//蓝牙扫描超时时间

    //蓝牙连接的相关状态
    private final boolean autoMode;//是否是自动开锁模式
    private BluetoothLeService bleService;//蓝牙service
    private boolean connecting = false;//蓝牙是否在连接状态
    /**
     * Budget for the whole request: 20 * 1000 = 20000 ms. startConnectTimeout arms it and
     * clearTimeout cancels it; when it fires, the request ends with code -2.
     */
    private long connectTimeoutMs = 20 * 1000;//蓝牙连接超时时间
    private ConnectTimeoutTask connectTimeoutTask;//蓝牙连接超时Task
    /**
     * Position in the frame exchange. sendToken resets it to 0 and its delayed task raises it to 1
     * before writing the token, and sendControlData raises it to 2. The receiver reads 1 or 2 to
     * decide whether an incoming frame answers the token or the control frame.
     */
    private int exchangeStep = 0;
    private BluetoothLeService.GattDataCallback dataCallback;//gatt服务器数据回调
    private BroadcastReceiver gattReceiver;//接受蓝牙事件的广播

    //初始化
    public BlePresenter(boolean autoMode, String targetAddress, String token, String key, Activity activity) {
        this.autoMode = autoMode;//公共参数，是否是自动开锁
        this.targetAddress = targetAddress;//目标地址
        this.token = token;//token
        this.key = key;//密钥
        this.activity = activity;//activity
        this.controlType = 0;//操作类型
        this.available = true;//默认设备是支持的
        this.bleSupported = hasBleFeature();//此设备是否支持蓝牙模块
        this.notUserOpened = false;//不是用户主动开启的蓝牙
        // A device without Bluetooth yields a null adapter; available then stays false and scan
        // returns at once.
        bluetoothAdapter = ((BluetoothManager) this.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter == null || !bleSupported) {
            available = false;
        }
    }

    /**
     * 此设备是否支持开启蓝牙
     *
     * @return /
     */
    private boolean hasBleFeature() {
        return activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public void register() {
        // Listeners are created only when null, so a second register reuses them. release nulls
        // the data callback and the receiver but keeps the service connection, which is then
        // reused.
        if (dataCallback == null) {
            Log.i("dev----》", "111111111");
            // Successful characteristic reads are re-broadcast as the data-available action, so
            // their values reach the receiver's data branch below; failed reads are dropped.
            dataCallback = new BluetoothLeService.GattDataCallback() {
                @Override
                public void onRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    //data读取回调
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        LogUtil.warn("LowBleControlPresenter", "onCharacteristicRead "
                                + gatt.getDevice().getName()
                                + " setDataListener " + characteristic.getUuid().toString()
                                + " -> " + HexUtil.toHex(characteristic.getValue()));
                        bleService.broadcastUpdate(
                                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE",
                                characteristic);
                    }
                }
            };

        }

        if (gattReceiver == null) {
            Log.i("dev----》", "222222");
            // Reacts to the service's GATT broadcasts and to adapter state changes. The GATT and
            // STATE_OFF branches dereference bleService without a check, so the service must be
            // bound when those actions arrive.
            gattReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i("dev----》", "3333333");
                    final String action = intent.getAction();
                    if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                        // Gatt 连接
                        LogUtil.debug("LowBleControlPresenter", "receive : ACTION_GATT_CONNECTED");
                        LogUtil.debug("LowBleControlPresenter", "BroadcastReceiver :device connected");
                    } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                        // Gatt 断开
                        LogUtil.debug("LowBleControlPresenter", "receive : ACTION_GATT_DISCONNECTED");
                        LogUtil.debug("LowBleControlPresenter", "BroadcastReceiver :device disconnected");
                        // After the GATT is closed, writeCharacteristic is cleared so that scan
                        // reconnects instead of writing to the old link.
                        bleService.disconnect();
                        bleService.close();
                        writeCharacteristic = null;
                    } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                        LogUtil.debug("LowBleControlPresenter", "receive : ACTION_GATT_SERVICES_DISCOVERED");
                        // displayServices picks writeCharacteristic, so it must run before the
                        // notification and token steps below, which rely on that field.
                        displayServices(bleService.getSupportedServices());
                        LogUtil.debug("LowBleControlPresenter", "BroadcastReceiver :device SERVICES_DISCOVERED");
                        if (writeCharacteristic != null
                                && (writeCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            LogUtil.debug("LowBleControlPresenter", "kkkkkkkkkk+=" + writeCharacteristic.getUuid());
                            bleService
                                    .setCharacteristicNotification(writeCharacteristic, true);
                        }
                        //发送token
                        if (controlType != 15) {
                            sendToken();
                        } else {
                            // 仅仅是检查连接状态
                            EventBus.getDefault().post(new BleResults.ResultEvent(true, "连接成功", 0));
                            clearTimeout();
                        }
                    } else if (intent.getAction().equals("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")) {
                        LogUtil.debug("LowBleControlPresenter", "receive : ACTION_DATA_AVAILABLE");
                        // The payload arrives as a hex string under the extra key and is turned
                        // back into bytes; an empty string ends handling.
                        String data = intent.getExtras().getString("com.example.bluetooth.le.EXTRA_DATA");
                        LogUtil.debug("LowBleControlPresenter", "Receiver : Data : " + data);
                        if (StringUtil.isEmpty(data)) {
                            return;
                        }
                        byte[] bytes = HexUtil.toBytes(data);
                        LogUtil.debug("LowBleControlPresenter", "bytes length : " + bytes.length);
                        // Only frames whose first byte is 0xFE and last byte is 0xEF are
                        // processed, so a one-byte payload never passes. Anything else is logged
                        // and ignored.
                        if (bytes[0] == (byte) 0xfe
                                && bytes[bytes.length - 1] == (byte) 0xEF) {

                            // At step 1 the frame answers the token and goes to sendControlData,
                            // which builds the control frame from it. At step 2 it answers the
                            // control frame, is decoded into the final result, and ends the
                            // request timeout. Frames that arrive at step 0 are ignored.
                            if (exchangeStep == 1) {
                                sendControlData(bytes, controlType);
                            } else if (exchangeStep == 2) {
                                BleResults.ResultEvent resultEvent = ProtocolCodec.decode(bytes);
                                LogUtil.debug("LowBleControlPresenter", resultEvent.getMessage() + ", " + resultEvent.getCode());
                                EventBus.getDefault().post(resultEvent);
                                clearTimeout();
                            }
                        } else {
                            LogUtil.debug("LowBleControlPresenter", "接受到的数据不是想要的数据");
                        }
                    } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        // A missing state extra yields Integer.MIN_VALUE, which matches no case
                        // and is ignored.
                        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                            case BluetoothAdapter.STATE_OFF:
                                LogUtil.info("LowBleControlPresenter", "STATE_OFF 手机蓝牙关闭");
                                // Through setState, UNABLE also cancels the pending request and
                                // posts code -100.
                                setState(BleState.UNABLE);
                                // Cleared so that a later STATE_ON does not start a scan by
                                // itself. The GATT is closed and the characteristic dropped so
                                // that the next request reconnects.
                                notUserOpened = false;
                                writeCharacteristic = null;
                                bleService.disconnect();
                                bleService.close();
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                setState(BleState.NONE);
                                LogUtil.info("LowBleControlPresenter", "STATE_TURNING_OFF 手机蓝牙正在关闭");
                                break;
                            case BluetoothAdapter.STATE_ON:
                                LogUtil.info("LowBleControlPresenter", "STATE_ON 手机蓝牙开启");
                                Log.i("dev----》", "STATE_ON 手机蓝牙开启");
                                setState(BleState.ABLE);
                                // Only a Bluetooth start asked for by requestControl goes on into
                                // a scan; a user turning Bluetooth on does not.
                                if (notUserOpened) {
                                    Log.i("dev----》", "mIsNotUserOpenBle" + notUserOpened);
                                    scan();
                                }
                                break;
                            case BluetoothAdapter.STATE_TURNING_ON:
                                LogUtil.info("LowBleControlPresenter", "STATE_TURNING_ON 手机蓝牙正在开启");
                                setState(BleState.ENABLING);
                                break;
                        }
                    }
                }
            };
        }

        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName componentName,
                                               IBinder service) {
                    // The binder is the service's local binder, so the service object is reached
                    // directly.
                    bleService = ((BluetoothLeService.LocalBinder) service)
                            .getService();
                    // If this fails, available turns false and scan does nothing, yet the data
                    // callback is still attached.
                    if (!bleService.initialize()) {
                        LogUtil.warn("LowBleControlPresenter", "Unable to initialize Bluetooth");
                        Log.e("dev----》", "Unable to initialize Bluetooth");
                        writeCharacteristic = null;
                        available = false;
                    }
                    bleService.setDataCallback(dataCallback);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Set to null when the service goes away; connect then does nothing until the
                    // service is bound again.
                    bleService = null;
                }
            };
        }

        // Binding creates the service if needed. bleService stays null until onServiceConnected
        // runs, so a connect attempted before then only logs a warning.
        Intent gattServiceIntent = new Intent(activity, BluetoothLeService.class);
        activity.bindService(gattServiceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
        // On API 33 and later registerReceiver takes an export flag; not exported keeps other
        // apps' broadcasts out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(gattReceiver, buildIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(gattReceiver, buildIntentFilter());
        }
    }


    /**
     * Resets the step to 0, then after 100 ms raises it to 1 before writing, so the reply is
     * matched to step 1. A token that doesn't parse as an integer leaves the step at 1 with
     * nothing written, and the request then ends only by its timeout.
     */
    private void sendToken() {
        LogUtil.debug("LowBleControlPresenter", "send");
        exchangeStep = 0;
        ensureHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exchangeStep++;
                Integer tokenInt = StringUtil.parseInteger(token);
                if (tokenInt == null) {
                    LogUtil.warn("LowBleControlPresenter", "mToken convert to integer is null");
                    return;
                }
                byte[] bytes = ProtocolCodec.encodeToken(tokenInt);
                LogUtil.debug("LowBleControlPresenter", "sendBinary()  buf = [" + HexUtil
                        .toHex(bytes) + "]");
                writeValue(bytes);
            }
        }, 100);
    }

    /**
     * Called with the device's reply to the token; from the receiver, the parameter and the field
     * hold the same control type. With type 15 it reports the link as up and resets the step.
     * Otherwise the step goes from 1 to 2, and the reply is encoded into a frame, encrypted with
     * key and the control type, and written.
     */
    private void sendControlData(byte[] bytes, int controlType) {
        if (this.controlType == 15) {
            EventBus.getDefault().post(new BleResults.ResultEvent(true, "已经连接上设备", 0));
            clearTimeout();
            exchangeStep = 0;
            return;
        }
        exchangeStep++;

        LogUtil.debug("LowBleControlPresenter", "sendData4Controll() controll = " + controlType + ", data = " + HexUtil
                .toHex(bytes));

        byte[] buf = ProtocolCodec.encodeFrame(bytes);
        // A frame made only of zero bytes is refused with code -13. An empty frame is refused too,
        // because its zero count of 0 equals its length of 0. Example: the 3-byte frame 00 00 00
        // gives count 3 = length 3 and fails.
        int count = 0;
        for (int i = 0; i < buf.length; i++) {
            byte b = buf[i];
            if (b == (byte) 0x00) {
                count++;
            }
        }
        if (count == buf.length) {
            EventBus.getDefault().post(new BleResults.ResultEvent(false, "无授权连接.", -13));
            clearTimeout();
            return;
        }
        // The encrypted bytes, not the plain frame, are what gets written.
        byte[] data = CipherUtil.encrypt(buf,
                key,
                controlType);
        LogUtil.info("LowBleControlPresenter", "questOpenDoorCode :" + HexUtil.toHex(data));
        writeValue(data);
    }

    /**
     * Writes nothing without a writeCharacteristic (none discovered, or the link dropped); the
     * request then ends by the connect timeout. When a write fails, a reconnect starts and the
     * step counter keeps its value.
     */
    private void writeValue(byte[] bytes) {
        if (writeCharacteristic == null) {
            return;
        }
        int charaProp = writeCharacteristic.getProperties();

        if ((charaProp | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            writeCharacteristic.setValue(bytes);
            boolean writeSucc = bleService
                    .writeCharacteristic(writeCharacteristic);
            if (!writeSucc) {
                connect();
            }
        }
    }

    /**
     * Must list every action the receiver tests for; an action left out here never reaches
     * onReceive.
     */
    private static IntentFilter buildIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * 是否是正确的操作类型
     *
     * @param control /
     * @return /
     */
    private boolean isValidControl(int control) {
        // Besides validating, stores the code in controlType. Auto mode accepts 1, 2, 7, 8 and 15;
        // manual mode accepts 1, 2, 4, 5, 6 and 15. Any other code resets controlType to 0 and
        // returns false; for example, code 4 in auto mode gives 0 and false.
        if (autoMode) {
            switch (control) {
                case 1:
                case 15:
                case 7:
                case 8:
                case 2:
                    this.controlType = control;
                    break;
                default:
                    this.controlType = 0;
                    return false;
            }
        } else {
            switch (control) {
                case 1:
                case 2:
                case 15:
                case 4:
                case 5:
                case 6:
                    this.controlType = control;
                    break;
                default:
                    this.controlType = 0;
                    return false;
            }
        }
        return true;
    }

    /**
     * 连接操作
     */
    public void connect() {
        // The 100 ms delay runs the connect on the handler's looper. Nothing happens without a
        // bound service and a device with an address. writeValue also calls this after a failed
        // write.
        LogUtil.debug("LowBleControlPresenter", "conect");
        ensureHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bleService == null || device == null || StringUtil
                        .isEmpty(device.getAddress())) {
                    LogUtil.warn("LowBleControlPresenter", "mBluetoothLeService is null or mDevice is null");
                    return;
                }
                bleService.connect(device.getAddress());
            }
        }, 100);
    }

    /**
     * 扫描开始连接
     */
    public void scan() {
        // Takes one of three paths. With no device yet, it starts an LE scan guarded by a timeout.
        // With a device but no write characteristic, it reconnects. With both, it goes straight to
        // the token. It returns without effect when Bluetooth is unavailable, classic discovery is
        // running, or a scan is already on.
        if (!available) {
            return;
        }
        Log.i("dev----》", "scan()");
        LogUtil.debug("LowBleControlPresenter", "scan()");
        if (device == null) {
            if (bluetoothAdapter.isDiscovering()) {
                LogUtil.debug("LowBleControlPresenter", "扫描正在进行中，请稍等。。");
                return;
            }
            LogUtil.debug("LowBleControlPresenter", "开启蓝牙扫描");
            Log.i("dev----》", "开启蓝牙扫描");
            ensureHandler();
            if (scanning) {
                return;
            }
            // stopScan nulls the task, so each scan builds a fresh one and arms it for
            // scanTimeoutMs.
            if (scanTimeoutTask == null) {
                scanTimeoutTask = new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                        // A scan that finds nothing also ends the whole request, which frees the
                        // connecting flag.
                        EventBus.getDefault().post(new BleResults.ResultEvent(false, "没有找到蓝牙设备,请重试", -5));
                        clearTimeout();
                    }
                };
            }
            handler.postDelayed(scanTimeoutTask, scanTimeoutMs);
            // The scan start is reported as a ResultEvent with success false and a negative code,
            // here -3.
            EventBus.getDefault().post(new BleResults.ResultEvent(false, "开始扫描", -3));
            bluetoothAdapter.startLeScan(this);
            // Set after startLeScan so that stopScan knows to call stopLeScan.
            scanning = true;
            LogUtil.debug("LowBleControlPresenter", "开始扫描，蓝牙设备");
            Log.i("dev----->", "开始扫描，蓝牙设备");
        } else {
            if (writeCharacteristic == null) {
                LogUtil.debug("LowBleControlPresenter", "设备存在, 启动连接.");
                Log.i("dev----->", "设备存在, 启动连接.");
                connect();
            } else {
                sendToken();
            }
        }
    }

    @Override
    public boolean requestControl(int control) {
        if (bluetoothAdapter == null || !bleSupported) {
            LogUtil.error("LowBleControlPresenter", "设备不支持蓝牙！");
            available = false;
            state = BleState.NONE;
            EventBus.getDefault().post(new BleResults.ResultEvent(false, "当前设备不支持蓝牙", -99));
            return false;
        }

        if (StringUtil.isEmpty(token)) {
            EventBus.getDefault().post(new BleResults.ResultEvent(false, "没有连接标识", -90));
            return false;
        }

        if (StringUtil.isEmpty(targetAddress)) {
            EventBus.getDefault().post(new BleResults.ResultEvent(false, "没有目标设备", -91));
            return false;
        }

        if (!isValidControl(control)) {
            EventBus.getDefault().post(new BleResults.ResultEvent(false, "不支持的操作", -92));
            return false;
        }

        if (controlType == 0) {
            EventBus.getDefault().post(new BleResults.ResultEvent(false, "操作类型不正确", -93));
            return false;
        }

        if (gattReceiver == null) {
            EventBus.getDefault().post(new BleResults.ResultEvent(false, "没有初始化", -94));
            return false;
        }

        // The timeout is armed before scanning or enabling Bluetooth, so it also bounds the wait
        // for the user to answer the enable prompt.
        if (!startConnectTimeout()) {
            return false;
        }

        if (bluetoothAdapter.isEnabled()) {
            scan();
            return true;
        } else {
            // Returns true while the scan waits: the STATE_ON broadcast sees notUserOpened and
            // calls scan. Request code 111 only identifies the prompt's result for the activity.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 111);
            notUserOpened = true;
        }
        return true;
    }

    /**
     * 清楚连接超时和标识
     */
    private void clearTimeout() {
        // Only startConnectTimeout creates the task, after ensuring the handler, so the handler is
        // set whenever the task exists. Clearing connecting lets the next requestControl pass the
        // duplicate check.
        if (connectTimeoutTask != null) {
            handler.removeCallbacks(connectTimeoutTask);
            connectTimeoutTask = null;
        }
        connecting = false;
    }

    /**
     * 是否开启连接超时
     *
     * @return 是否开始
     */
    private boolean startConnectTimeout() {
        // The connecting flag is the guard against overlapping requests: a second call before
        // clearTimeout posts -95 and returns false.
        if (!connecting) {
            ensureHandler();
            ensureConnectTimeoutTask();
            handler.postDelayed(connectTimeoutTask, connectTimeoutMs);
            connecting = true;
            return true;
        } else {
            EventBus.getDefault().post(new BleResults.ResultEvent(false, "不要重复操作", -95));
            return false;
        }
    }

    private void ensureConnectTimeoutTask() {
        if (connectTimeoutTask == null) {
            connectTimeoutTask = new ConnectTimeoutTask();
        }
    }

    /**
     * Closes the GATT before unbinding, then unregisters the receiver and cancels the pending
     * request's timeout; register must be called again before the next request.
     */
    @Override
    public void release() {
        if (activity != null) {
            if (serviceConnection != null) {
                if (bleService != null) {
                    bleService.disconnect();
                    bleService.close();
                }
                activity.unbindService(serviceConnection);
            }
            if (gattReceiver != null) {
                activity.unregisterReceiver(gattReceiver);
            }
        }
        //释放
        clearTimeout();
        // With these nulled, later calls find no device, no link and no handler, so after the next
        // register a request starts again from a scan.
        bleService = null;
        gattReceiver = null;
        device = null;
        writeCharacteristic = null;
        handler = null;
        dataCallback = null;
    }

    @Override
    public void setState(BleState bleState) {
        // UNABLE ends the pending request and reports code -100; other states are only stored.
        this.state = bleState;
        if (this.state == BleState.UNABLE) {
            clearTimeout();
            EventBus.getDefault().post(new BleResults.ResultEvent(false, "蓝牙关闭", -100));
        }
    }

    @Override
    public void stop() {

    }

    /**
     * 确保Handler
     */
    private void ensureHandler() {
        if (handler == null) {
            // Timeout, connect and read tasks run on the looper of the thread that first calls
            // this. release nulls the handler, so it is recreated afterwards.
            handler = new Handler(Looper.myLooper());
        }
    }

    /**
     * 停止扫描
     */
    private void stopScan() {
        // Stops the LE scan only if one is on, and cancels its timeout task if it exists.
        ensureHandler();
        LogUtil.debug("LowBleControlPresenter", "停止扫描，蓝牙设备");
        if (scanning) {
            scanning = false;
            bluetoothAdapter.stopLeScan(this);
        }
        if (scanTimeoutTask != null) {
            handler.removeCallbacks(scanTimeoutTask);
            scanTimeoutTask = null;
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device == null) {
            return;
        }
        final String deviceAddress = device.getAddress();
        String address = BluetoothUtils.normalizeAddress(deviceAddress);
        String name = device.getName();
        LogUtil.debug("LowBleControlPresenter", "device address: #" + address + "#");
        LogUtil.debug("LowBleControlPresenter", "device address: #" + targetAddress + "#");
        LogUtil.debug("LowBleControlPresenter", "rssi : " + rssi);
        LogUtil.debug("LowBleControlPresenter", "name : " + name);
        Log.i("dev----》", "device address: #" + address + "#");
        Log.i("dev----》", "device address: #" + targetAddress + "#");
        Log.i("dev----》", "rssi : " + rssi);
        Log.i("dev----》", "name : " + name);
        if (targetAddress.equalsIgnoreCase(address)) {
            this.device = bluetoothAdapter.getRemoteDevice(device.getAddress());
            EventBus.getDefault().post(new BleResults.ResultEvent(false, "找到蓝牙设备,开始连接", -4));
            stopScan();
            connect();
        }
    }

    /**
     * 连接超时
     */
    public class ConnectTimeoutTask implements Runnable {

        /**
         * Posting -2 and then calling clearTimeout drops the finished task and clears connecting,
         * so a new request may start.
         */
        @Override
        public void run() {
            connecting = false;
            EventBus.getDefault().post(new BleResults.ResultEvent(false, "连接超时", -2));
            clearTimeout();
        }
    }

    /**
     * Walks every service and characteristic. The characteristic matching
     * BleConstants.CHARACTERISTIC_UUID gets notifications turned on and a read 100 ms later. Every
     * descriptor is read. The characteristic with the fixed UUID below becomes
     * writeCharacteristic, and if several match, the last one wins. A null list is only logged.
     */
    private void displayServices(List<BluetoothGattService> gattServices) {
        String uuid = null;
        if (gattServices != null) {
            for (BluetoothGattService gattService : gattServices) {
                uuid = gattService.getUuid().toString();
                LogUtil.debug("LowBleControlPresenter", "Service uuid:" + uuid);
                LogUtil.debug("LowBleControlPresenter", "dev------->: BIE" + uuid);
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    uuid = gattCharacteristic.getUuid().toString();
                    if (gattCharacteristic.getUuid().toString()
                            .equals(BleConstants.CHARACTERISTIC_UUID)) {
                        // The read is delayed while notification is enabled at once; the handler
                        // was set up by the earlier connect.
                        handler.postDelayed(new ReadTask(gattCharacteristic), 100);
                        bleService
                                .setCharacteristicNotification(
                                        gattCharacteristic, true);
                    }
                    List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
                    for (BluetoothGattDescriptor descriptor : gattDescriptors) {
                        LogUtil.debug("LowBleControlPresenter", "---descriptor UUID:" + descriptor.getUuid());
                        LogUtil.debug("LowBleControlPresenter", "dev------->: ---descriptor UUID" + descriptor.getUuid());
                        bleService.readDescriptor(descriptor);
                    }

                    if (uuid.equals("0000fff1-0000-1000-8000-00805f9b34fb")) {
                        writeCharacteristic = gattCharacteristic;
                    }
                }
            }
        } else {
            LogUtil.error("displayGattServices()", "param: gattServices is null.");
        }
    }

    /**
     * Looks up bleService when it runs, not when it is created, so it uses whichever service is
     * bound at that moment.
     */
    private class ReadTask implements Runnable {
        private final BluetoothGattCharacteristic characteristic;// 特征值

        ReadTask(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
        }

        @Override
        public void run() {
            bleService.readCharacteristic(characteristic);
        }
    }

}
