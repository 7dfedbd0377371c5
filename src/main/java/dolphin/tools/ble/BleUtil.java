/*
 * Static entry points over the BleServer singleton, each fetching the shared instance by context.
 * The connect and scan methods return early when the shared state is already CONNECTED, and
 * otherwise initialize the adapter before acting. Six of the ten methods are synchronized on the
 * class, so connect, scan, disconnect, close and instruction dispatch never run at once from two
 * threads. executeInstruction reconnects to the last recorded MAC when needed, then routes the
 * instruction by its type. The enable helpers act only when the adapter can be obtained and is
 * off.
 */
package dolphin.tools.ble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import dolphin.tools.util.LogUtil;
import dolphin.tools.util.StringUtil;

public class BleUtil {
    /**
     * Request code sent with the enable-Bluetooth intent, so the result can be matched in
     * onActivityResult.
     */
    public static final int REQUEST_ENABLE_BT = 1;

    /**
     * Ble 连接设备，成功连接返回true, 失败返回false
     * @param context
     * @param address
     * @return
     */
    public static synchronized boolean connect(Context context, String address) {
        boolean isSuccess = false;
        BleServer bleServer = BleServer.getInstance(context);
        // A CONNECTED state returns true whatever address is passed.
        if (BleConnectState.CONNECTED == bleServer.mConnectionState) {
            LogUtil.d("already initialize Bluetooth");
            isSuccess = true;
        } else if (bleServer.initialize()) {
            // True only means a connection attempt started; CONNECTED is set later by the GATT
            // callback.
            isSuccess = bleServer.connect(address);
        } else {
            LogUtil.e("Unable to initialize Bluetooth");
        }
        return isSuccess;
    }


    /**
     * 扫描并连接蓝牙设备，扫描时间最长5s
     * @param context
     * @param mac
     * @param name
     */
    public static synchronized void scanAndConnect(Context context, String mac, String name) {
        BleServer bleServer = BleServer.getInstance(context);
        // Once connected, no new scan starts.
        if (BleConnectState.CONNECTED == bleServer.mConnectionState) {
            LogUtil.d("already initialize Bluetooth");
            return;
        } else if (bleServer.initialize()) {
            // The scan stops after DEFAULT_SCAN_PERIOD ms, or earlier when the scan callback
            // matches the MAC or name and connects through connect above.
            bleServer.scanAndConnect(mac, name);
        } else {
            return;
        }
    }

    /**
     * 扫描并连接蓝牙设备，一直扫描直到找到相应设备或进行断开操作
     * @param context
     * @param mac
     * @param name
     */
    public static synchronized void scanUntilConnect(Context context, String mac, String name) {
        BleServer bleServer = BleServer.getInstance(context);
        if (BleConnectState.CONNECTED == bleServer.mConnectionState) {
            LogUtil.d("already initialize Bluetooth");
            return;
        } else if (bleServer.initialize()) {
            // No timed stop is scheduled, so scanning ends only on a match or when scanning is
            // disabled.
            bleServer.scanUntilConnect(mac, name);
        } else {
            return;
        }
    }

    /**
     * 主动关闭蓝牙连接
     * @param context
     */
    public static synchronized void disconnect(Context context) {
        BleServer.getInstance(context).disconnect();
    }

    /**
     * 是否使用完ble设备，退出使用情景后，使用此方法关闭释放资源
     * @param context
     */
    public static synchronized void close(Context context) {
        BleServer.getInstance(context).close();
    }

    /**
     * 手机端是否支持BLUETOOTH_LE
     */
    @TargetApi(5)
    public static boolean checkBleEnable(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * open Bluetooth Enable(API18+)
     * @param ctx
     */
    @TargetApi(18)
    public static void openBle(Context ctx) {
        // initialize must succeed first because it fills in the adapter that getmBluetoothAdapter
        // returns; the && keeps the adapter call from running when it fails.
        if (BleServer.getInstance(ctx).initialize() && !BleServer.getInstance(ctx).getmBluetoothAdapter().isEnabled()) {
            BleServer.getInstance(ctx).getmBluetoothAdapter().enable();
        }
    }

    /**
     * open Bluetooth Enable directly
     * @param ctx application context
     */
    @TargetApi(18)
    public static void turnOnBtDirect(Context ctx) {
        BleServer bleServer = BleServer.getInstance(ctx);
        if (bleServer.initialize() && !bleServer.getmBluetoothAdapter().isEnabled()){
            bleServer.getmBluetoothAdapter().enable();
        }
    }

    /**
     * Turn on bluetooth with request authorized
     * @param act
     */
    public static void requestTurnOnBt(Activity act) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        act.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @TargetApi(18)
    public static synchronized void executeInstruction(Context context, Instruction instruction) {
        BleServer bleServer = BleServer.getInstance(context);
        boolean isConnected = BleConnectState.CONNECTED == bleServer.mConnectionState; // 是否已连接
        // With no connection but a MAC recorded by an earlier connect, a reconnect is tried; a
        // blank MAC leaves the instruction unsent.
        if (!isConnected && !StringUtil.isBlank(bleServer.btDevice.mac)) {
            // connect reports true once an attempt starts, so the instruction may go out while the
            // state is still CONNECTING.
            isConnected = connect(context, bleServer.btDevice.mac);
        }
        // 执行相关的命令
        if (isConnected) {
            // Reads and writes of characteristics share one path, and sendCharacteristic tells
            // them apart by type.
            switch (instruction.type) {
                case characteristicRead:
                case characteristicWrite:
                    LogUtil.i("characteristic");
                    bleServer.sendCharacteristic(instruction);
                    break;
                case characteristicNotify:
                    LogUtil.i("characteristicNotify");
                    bleServer.setCharacteristicNotification(instruction);
                    break;
                case descriptorRead:
                case descriptorWrite:
                    LogUtil.i("descriptor");
                    bleServer.sendDescriptor(instruction);
                    break;
                // Reached only with a connection, or one just started, so the GATT field is set.
                case readRemoteRssi:
                    bleServer.mBluetoothGatt.readRemoteRssi();
                    break;
            }
        }
    }

}
