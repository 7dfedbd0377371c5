/*
 * Kinds of GATT request that BleUtil.executeInstruction dispatches on.
 */
package dolphin.tools.ble;

public enum InstructionType {
    characteristicRead,
    characteristicWrite,
    characteristicNotify,
    descriptorRead,
    descriptorWrite,
    readRemoteRssi
}
