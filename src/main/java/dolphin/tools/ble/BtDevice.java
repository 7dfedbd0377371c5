package dolphin.tools.ble;

/**
 * Bluetooth Device unique keys
 */
public class BtDevice {
    public String mac;
    public String name;
}
