package dolphin.tools.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import dolphin.tools.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

@TargetApi(18)
public class BleServer {

    public BluetoothGatt mBluetoothGatt;
    public BleConnectState mConnectionState = BleConnectState.DISCONNECTED;

    /** 默认扫描时间5秒 */
    public final static long DEFAULT_SCAN_PERIOD = 5000;
    private boolean scanning;
    private Handler handler;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    private Context context;
    private BleCallback bleCallback;
    /** 正在扫描的设备信息 */
    public BtDevice btDevice;

    private int retryCount = 0;
    /** 定时停止扫描的任务，提前停止扫描时取消 */
    private Runnable stopScanRunnable;

    private static BleServer instance;

    /** 设备扫描结果回调 */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The match is by MAC when one is set, otherwise by name. The connect is posted to the
            // handler so it runs outside the scan callback.
            if (btDevice.mac != null && device.getAddress().equals(btDevice.mac)
                    || btDevice.name != null && btDevice.name.equals(device.getName())) {
                scanLeDevice(false);
                scanning = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BleUtil.connect(context, device.getAddress());
                    }
                });
            }
        }
    };

    /**
     * 蓝牙服务接口调用
     * @param context
     */
    private BleServer(Context context) {
        this.context = context;
        handler = new Handler();
        btDevice = new BtDevice();
        bleCallback = new BleCallback(context);
    }

    /**
     * Only the static reference is cleared; the GATT is not closed here.
     */
    public void release() {
        instance = null;
    }

    public BleCallback getBleCallback() {
        return bleCallback;
    }

    public void setBleCallback(BleCallback bleCallback) {
        this.bleCallback = bleCallback;
    }

    /**
     * Initializes a reference to the local Bluetooth adapter
     * @return
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtil.e("Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogUtil.e("Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Starts scanning for devices
     * @param enable
     * @param preScanCallback callback to be called directly before the scan
     * @param scanCallback specific callback method defined by api
     */
    public boolean scanLeDeviceForever(final boolean enable, PreScanCallback preScanCallback, BluetoothAdapter.LeScanCallback scanCallback) {
        if (enable) {
            if (!scanning) {
                scanning = true;
                // On failure the flag is cleared and the method sleeps 500 ms and calls itself with
                // a shared counter, returning the retry's result.
                boolean isOk = bluetoothAdapter.startLeScan(scanCallback);
                if (!isOk) {
                    scanning = false;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {e.printStackTrace();retryCount = 0; }
                    // The counter is post-incremented, so it is compared before each increment,
                    // and false is returned only once it is already above 3.
                    if(retryCount++ > 3) {
                        return false;
                    } else {
                        return this.scanLeDeviceForever(enable, preScanCallback, scanCallback); //相同变量参数重试
                    }
                } else {
                    if (preScanCallback != null) {
                        preScanCallback.callback();
                    }
                    retryCount = 0; //重置变量
                }
            }
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);
            handler.removeCallbacks(stopScanRunnable);
            retryCount = 0; //重置变量
        }
        return true;
    }

    /**
     * Starts scanning for devices
     * @param enable
     * @param scanPeriod duration of the scan. NULL equals the {@value #DEFAULT_SCAN_PERIOD} 的毫秒来扫描设备
     * @param preScanCallback callback to be called directly before the scan
     * @param scanCallback specific callback method defined by api
     */
    public boolean scanLeDevice(final boolean enable, final Long scanPeriod, PreScanCallback preScanCallback, final BluetoothAdapter.LeScanCallback scanCallback) {
        boolean isOk = scanLeDeviceForever(enable, preScanCallback, scanCallback);
        // A timed scan schedules its own stop, cancelled when the scan is stopped before it; the
        // no-period form uses 5000 ms.
        if (enable && isOk) { // 扫描后设置在Delay时停止扫描
            stopScanRunnable = new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    bluetoothAdapter.stopLeScan(scanCallback);
                }
            };
            handler.postDelayed(stopScanRunnable, scanPeriod == null ? DEFAULT_SCAN_PERIOD : scanPeriod);
        }
        return isOk;
    }

    /**
     * Starts scanning for devices
     * @param enable
     * @return
     */
    public boolean scanLeDevice(final boolean enable) {
        return scanLeDevice(enable, null, null, leScanCallback);
    }

    /**
     * scan and connect bluetooth device with default period 5 seconds.
     * 扫描、连接蓝牙设备，默认的扫描时间为5秒
     * @param mac
     * @param name
     * @return
     */
    public boolean scanAndConnect(String mac, String name) {
        btDevice.mac = mac;
        btDevice.name = name;
        return this.scanLeDevice(true);
    }

    /**
     * scan and connect bluetooth device, scan callback would be invoke only incident
     * @param mac
     * @param name
     * @return
     * @see #leScanCallback
     */
    public boolean scanUntilConnect (String mac, String name) {
        btDevice.mac = mac;
        btDevice.name = name;
        return scanLeDeviceForever(true, null, leScanCallback);
    }

    /**
     * 连接设备，成功连接返回true,否则返回false
     * @param address
     * @return
     */
    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            LogUtil.w("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Previously connected device. Try to reconnect.
        if (btDevice.mac != null && address.equals(btDevice.mac)
                && mBluetoothGatt != null) {
            LogUtil.d("Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                mConnectionState = BleConnectState.CONNECTING;
                return true;
            } else {
                LogUtil.w("Reconnect fail.");
                return false;
            }
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtil.w("Device not found.  Unable to connect.");
            return false;
        }
        // A GATT left from an earlier device is closed before the new one replaces it.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
		// We want to directly connect to the device, so we are setting the autoConnect parameter to false.
        mBluetoothGatt = device.connectGatt(context, false, bleCallback);
        LogUtil.d("Trying to create a new connection.");
        btDevice.mac = address;
        mConnectionState = BleConnectState.CONNECTING;
        return true;
    }

    /**
     * 断开蓝牙连接，默认是不抛出异常的
     */
    public void disconnect() {
        mConnectionState = BleConnectState.DISCONNECTED;
        if (bluetoothAdapter == null || mBluetoothGatt == null)
        {
            LogUtil.w("BluetoothAdapter or BluetoothGatt not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are released properly.
     */
    public void close() {
        mConnectionState = BleConnectState.DISCONNECTED;
        if (mBluetoothGatt == null)
        {
            LogUtil.w("BluetoothGatt not initialized");
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Request a read or write on a given {@code BluetoothGattCharacteristic}. A read
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param instruction
     */
    public synchronized void sendCharacteristic(Instruction instruction) {
        if (bluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtil.w("BluetoothAdapter not initialized");
            return;
        }
        if (mBluetoothGatt.getService(instruction.gattService.getUuid()) == null) {
            return;
        }
        // Looked up on the live connection rather than taken from the instruction, so the same
        // object is used as the send-queue key that the write callback looks up.
        BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(instruction.gattService.getUuid()).getCharacteristic(instruction.characteristic.getUuid());

        // 蓝牙包需要分割成20字节的多个包逐个发送
        byte[] value = instruction.characteristic.getValue();
        if (value == null) { // 未读取过的特征值没有值
            value = new byte[0];
        }
        int valueLength = value.length;
        // Number of 20-byte packets, rounded up: 45 bytes gives (44/20)+1 = 3 packets of 20, 20
        // and 5. An empty value gives one empty packet.
        int packetCnt = (valueLength - 1) / 20 + 1;

        LogUtil.i("add buff count=" + packetCnt);
        ArrayList<byte[]> buff = new ArrayList<byte[]>();
        for (int i = 0; i < packetCnt; i++) {
            int pos_start = i * 20;
            int len = valueLength - pos_start < 20 ? valueLength - pos_start : 20;
            byte[] packet = new byte[len];

            System.arraycopy(value, pos_start, packet, 0, len); // 复制最多20个字节
            buff.add(packet);
        }
        synchronized (bleCallback.bleSendBuff) {
            characteristic.setValue(buff.get(0));
            switch (instruction.type) {
                case characteristicRead:
                    mBluetoothGatt.readCharacteristic(characteristic);
                    break;
                case characteristicWrite:
                    // Only a write queues its packets. When packets for this characteristic are
                    // already queued, the new ones are appended behind them and the write callback
                    // sends them in turn.
                    List<byte[]> queued = (List<byte[]>) bleCallback.bleSendBuff.get(characteristic);
                    if (queued != null) {
                        queued.addAll(buff);
                    } else {
                        bleCallback.bleSendBuff.put(characteristic, buff);
                        // A write that can't start leaves nothing queued.
                        if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                            bleCallback.bleSendBuff.remove(characteristic);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param instruction
     *            characteristic to act on and notificationToggle to enable or disable
     */
    public synchronized void setCharacteristicNotification(Instruction instruction) {
        if (bluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtil.w("BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(instruction.characteristic, instruction.notificationToggle);
    }

    /**
     * Request a read or write on a given {@code BluetoothGattDescriptor}.
     *
     * @param instruction
     */
    public synchronized void sendDescriptor(Instruction instruction) {
        if (bluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtil.w("BluetoothAdapter not initialized");
            return;
        }
        switch (instruction.type) {
            case descriptorRead:
                mBluetoothGatt.readDescriptor(instruction.descriptor);
                break;
            case descriptorWrite:
                mBluetoothGatt.writeDescriptor(instruction.descriptor);
                break;
        }
    }

    /**
     * Retrieves a list of supported GATT services on the
     * connected device. This should be invoked only after {@code BluetoothGatt#discoverServices()}
     * completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List getSupportedGattServices() {
        if (mBluetoothGatt == null)
            return null;
        return mBluetoothGatt.getServices();
    }

    public boolean isScanning() {
        return scanning;
    }

    public BluetoothAdapter getmBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * The instance keeps the first context it was given; later contexts are ignored.
     */
    public static synchronized BleServer getInstance(Context context) {
        if (instance == null) {
            instance = new BleServer(context);
        }
        return instance;
    }

}
