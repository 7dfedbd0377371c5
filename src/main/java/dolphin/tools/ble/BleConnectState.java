/*
 * Connection states that BleServer and BleCallback set and BleUtil checks.
 */
package dolphin.tools.ble;

public enum BleConnectState {
    DISCONNECTED, CONNECTING, CONNECTED
}
