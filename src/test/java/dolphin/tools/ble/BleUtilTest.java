/*
 * Tests the BleUtil helpers that deal with the adapter and the platform rather than a connection:
 * the BLE feature check, turning Bluetooth on directly, and asking the user to turn it on through
 * an activity result. The package manager and adapter are Robolectric shadows whose answers each
 * test sets before calling BleUtil.
 */
package dolphin.tools.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Robolectric provides the package manager, adapter and activity shadows used below.
 */
@RunWith(RobolectricTestRunner.class)
public class BleUtilTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * The shared server is released after every test, as in the connection tests.
     */
    @After
    public void releaseServer() {
        BleServer.getInstance(context).release();
    }

    @Test
    public void checkBleEnableAnswersWhatThePackageManagerSays() {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        // The shadow package manager toggles FEATURE_BLUETOOTH_LE, and checkBleEnable is expected
        // to follow it both ways.
        packageManager.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(BleUtil.checkBleEnable(context));
        packageManager.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(BleUtil.checkBleEnable(context));
    }

    @Test
    public void openBleAndTurnOnBtDirectTurnADisabledAdapterOn() {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        BleUtil.openBle(context);
        assertTrue(adapter.isEnabled());

        // The adapter is switched off again so that turnOnBtDirect is shown to turn it on by
        // itself.
        shadowOf(adapter).setEnabled(false);
        BleUtil.turnOnBtDirect(context);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void requestTurnOnBtStartsTheEnableRequestForAResult() {
        // A real activity built through its lifecycle lets the shadow record the activity started
        // for a result.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BleUtil.requestTurnOnBt(activity);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        // The request code is REQUEST_ENABLE_BT, so an onActivityResult can tell this request
        // apart.
        assertEquals(BleUtil.REQUEST_ENABLE_BT, started.requestCode);
    }
}
