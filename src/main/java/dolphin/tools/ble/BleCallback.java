package dolphin.tools.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.HashMap;
import java.util.List;

@TargetApi(18)
public class BleCallback extends BluetoothGattCallback {
    private Context context;
    /** 发送的蓝牙包 */
    public HashMap bleSendBuff = new HashMap();

    public BleCallback(Context context) {
        this.context = context;
    }

    /**
     * Only connected and disconnected update the shared state; the status code is ignored.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        BleServer bleServer = BleServer.getInstance(context);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            bleServer.mConnectionState = BleConnectState.CONNECTED;
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // Bluetooth is disconnected
            bleServer.mConnectionState = BleConnectState.DISCONNECTED;
            // Packets still queued get no write callback once the link is down.
            synchronized (bleSendBuff) {
                bleSendBuff.clear();
            }
        }
    }

    /**
     * Pops the packet just acknowledged, then writes the next one, so a queued value leaves one
     * packet per write callback. The status is not checked, so a failed write still advances the
     * queue. The queue is shared with sendCharacteristic on another thread, so both lock it.
     */
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (bleSendBuff) {
            List<byte[]> buff = (List<byte[]>) bleSendBuff.get(characteristic);
            if (buff != null && buff.size() > 0) {
                buff.remove(0);
            }

            if (buff != null && buff.size() > 0) {
                characteristic.setValue(buff.get(0));
                // A write that can't start leaves nothing queued.
                if (!gatt.writeCharacteristic(characteristic)) {
                    bleSendBuff.remove(characteristic);
                }
            } else {
                // When the queue is empty the entry is dropped, so the next sendCharacteristic starts
                // a fresh list for this characteristic.
                bleSendBuff.remove(characteristic);
            }
        }
    }
}
