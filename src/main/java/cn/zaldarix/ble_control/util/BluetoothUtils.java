/*
 * Static helpers for classic Bluetooth pairing and address comparison. createBond and
 * setPairingPin look up BluetoothDevice methods by reflection on the supplied class, invoke them
 * on the device and unwrap the Boolean result. normalizeAddress produces the colon-free uppercase
 * form that callers compare against a stored target address.
 */
package cn.zaldarix.ble_control.util;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.Method;

public class BluetoothUtils {

    /**
     * 与设备配对.
     *
     * @param btClass BluetoothDevice的Class
     * @param btDevice BluetoothDevice
     * @return 配对状态
     * @throws Exception Exception
     */
    public static boolean createBond(Class btClass, BluetoothDevice btDevice)
            throws Exception {
        LogUtil.debug("BluetoothUtils", "createBond()");
        Log.i("dbg----->","与设备配对createBond()");
        // getMethod also searches public inherited methods; a NoSuchMethodException propagates to
        // the caller through the throws clause.
        Method createBondMethod = btClass.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        LogUtil.debug("BluetoothUtils", "createBond() return Value = " + returnValue);
        Log.i("dbg----->","createBond() return Value"+ returnValue);
        return returnValue.booleanValue();
    }

    /**
     * 设置配对的Pin码，固定使用"5008".
     *
     * @param clz BluetoothDevice的Class
     * @param btDevice BluetoothDevice
     * @param pinCode pin码（当前未使用）
     * @return 配对标识
     * @throws Exception Exception
     */
    public static boolean setPairingPin(Class clz,BluetoothDevice btDevice,
                                        String pinCode) throws Exception {
        // getDeclaredMethod searches only the given class itself, so clz must be the class that
        // declares setPin; the receiver passes bd.getClass().
        Method setPinMethod = clz.getDeclaredMethod("setPin", byte[].class);
        // String.getBytes encodes with the platform default charset.
        byte[] bytes = "5008".getBytes();


        if (null == bytes) {
            LogUtil.warn("BluetoothUtils", "bytes is null.");
            return false;
        }
        Boolean returnValue = (Boolean) setPinMethod.invoke(btDevice, new Object[] {bytes});
        LogUtil.debug("BluetoothUtils",
                "returnValue :" + returnValue);
        Log.i("dbg------>","returnValue :" + returnValue);

        return returnValue.booleanValue();
    }

    /**
     * 修改蓝牙地址：去掉冒号并转为大写。
     *
     * @param address 蓝牙地址
     * @return 标准蓝牙地址
     */
    public static String normalizeAddress(String address) {
        if (StringUtil.isEmpty(address)) {
            return "";
        }

        // Example: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF"; all other characters are kept in
        // order, with lowercase letters uppercased.
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            if (c != ':') {
                buf.append(Character.isLowerCase(c) ? Character.toUpperCase(c) : c);
            }
        }

        return buf.toString();
    }


}
