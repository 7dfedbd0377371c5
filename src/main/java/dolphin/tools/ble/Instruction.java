/*
 * Carries one GATT request: the type picks the operation, and only fields that operation reads
 * need setting, service and characteristic for characteristic work, descriptor for descriptor
 * work.
 */
package dolphin.tools.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.Serializable;

public class Instruction implements Serializable{
    public InstructionType type;

    //For characteristics
    public BluetoothGattService gattService;
    public BluetoothGattCharacteristic characteristic;
    public boolean notificationToggle;

    //For descriptors
    public BluetoothGattDescriptor descriptor;

}
