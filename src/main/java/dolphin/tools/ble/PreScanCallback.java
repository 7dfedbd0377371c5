package dolphin.tools.ble;

/**
 * Generic callback util.
 */
public interface PreScanCallback {
    void callback();
}
