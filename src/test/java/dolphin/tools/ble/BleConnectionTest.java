/*
 * Tests BleServer's connection, scanning and instruction handling through BleUtil's static calls,
 * with Robolectric's shadow adapter, device and GATT playing the remote device. Every helper
 * fetches the server again with BleServer.getInstance(context) and reads its package-visible
 * fields mBluetoothGatt and mConnectionState directly. Connection changes come from deviceReports,
 * scan results from reportScanned through the adapter's registered LE scan callback, and write
 * acknowledgements from direct calls on the server's BleCallback. Tests that send characteristic
 * or descriptor instructions call connectAndDiscover first, because it builds the one service
 * those instructions target and adds it to the connection.
 */
package dolphin.tools.ble;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Robolectric supplies the Android Bluetooth classes with shadows, so adapter state, scan results
 * and GATT results are set by the test rather than by hardware.
 */
@RunWith(RobolectricTestRunner.class)
public class BleConnectionTest {
    private static final String MAC = "11:22:33:44:55:66";
    /**
     * A second address that must not match MAC, used to check that scans skip devices they were
     * not asked for.
     */
    private static final String OTHER_MAC = "AA:BB:CC:DD:EE:FF";
    /**
     * The service, characteristic and descriptor identities that connectAndDiscover puts on the
     * device and that instructions name.
     */
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The adapter from the system BluetoothManager; its shadow lets tests switch it off and read
     * the registered scan callbacks.
     */
    private final BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();

    /**
     * The server fetched by getInstance is released after every test, so the next test's
     * getInstance calls start from a released server.
     */
    @After
    public void releaseServer() {
        BleServer.getInstance(context).release();
    }

    private BleServer server() {
        return BleServer.getInstance(context);
    }

    /**
     * Wraps whichever BluetoothGatt the server holds at the moment, so it is only usable after a
     * connect has set mBluetoothGatt.
     */
    private ShadowBluetoothGatt gatt() {
        return shadowOf(server().mBluetoothGatt);
    }

    private void deviceReports(int state) {
        // Simulates the remote device changing its link state with GATT_SUCCESS; the tests expect
        // the server's GATT callback to turn this into mConnectionState.
        shadowOf(server().mBluetoothGatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, state);
    }

    /** Connects to MAC, whose device offers one service with a characteristic and its descriptor. */
    private void connectAndDiscover() {
        // The service tree is built up front but registered only after the device reports
        // connected, mirroring a real device that offers services once linked.
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        BleUtil.connect(context, MAC);
        deviceReports(BluetoothProfile.STATE_CONNECTED);
        // The service is made discoverable before discoverServices runs so that the
        // getService(SERVICE) lookups in discovered() find it.
        gatt().addDiscoverableService(service);
        server().mBluetoothGatt.discoverServices();
    }

    /**
     * Returns the characteristic object held by the live connection, not the separate copies that
     * characteristicInstruction builds.
     */
    private BluetoothGattCharacteristic discovered() {
        return server().mBluetoothGatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
    }

    /** An instruction as an app builds it, with its own service and characteristic objects. */
    private static Instruction characteristicInstruction(InstructionType type, UUID service, byte[] value) {
        Instruction instruction = new Instruction();
        instruction.type = type;
        // Fresh objects with zero properties and permissions carry only UUIDs and a value; a write
        // under a random service UUID reaches nothing below while one under SERVICE is written, so
        // the server is expected to find its target by these UUIDs.
        instruction.gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        instruction.characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC, 0, 0);
        // A null value is passed for reads, where only the UUIDs matter.
        instruction.characteristic.setValue(value);
        return instruction;
    }

    private Instruction descriptorInstruction(InstructionType type, String value) {
        Instruction instruction = new Instruction();
        instruction.type = type;
        // Unlike characteristicInstruction this takes the descriptor from the live connection, so
        // connectAndDiscover must run first, and setValue changes that shared descriptor.
        instruction.descriptor = discovered().getDescriptor(DESCRIPTOR);
        instruction.descriptor.setValue(value.getBytes(StandardCharsets.UTF_8));
        return instruction;
    }

    private void reportScanned(BluetoothDevice device) {
        // Feeds one advertisement to the single registered LE scan callback; the signal strength
        // of -60 and the empty scan record are arbitrary.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        // Idling the main looper runs any work the scan callback posted to the main thread, such
        // as stopping the scan or connecting, before the test asserts.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void connectByMacTracksTheConnectionState() {
        // A null address is refused with false.
        assertFalse(BleUtil.connect(context, null));

        assertTrue(BleUtil.connect(context, MAC));
        BluetoothGatt connection = server().mBluetoothGatt;
        assertEquals(MAC, connection.getDevice().getAddress());
        // Right after connect the state is CONNECTING, before the device has reported anything.
        assertEquals(BleConnectState.CONNECTING, server().mConnectionState);
        deviceReports(BluetoothProfile.STATE_CONNECTED);
        assertEquals(BleConnectState.CONNECTED, server().mConnectionState);
        deviceReports(BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(BleConnectState.DISCONNECTED, server().mConnectionState);

        // Reconnecting to the same address reuses the existing BluetoothGatt object instead of
        // opening a new one, and the shadow shows it linked again.
        assertTrue(BleUtil.connect(context, MAC));
        assertSame(connection, server().mBluetoothGatt);
        assertTrue(gatt().isConnected());
    }

    @Test
    public void scanAndConnectConnectsOnlyTheMatchingDevice() {
        BleUtil.scanAndConnect(context, MAC, "dolphin");
        // A device with another address and no name set leaves the scan running and opens no
        // connection.
        reportScanned(adapter.getRemoteDevice(OTHER_MAC));
        assertTrue(server().isScanning());
        assertNull(server().mBluetoothGatt);

        reportScanned(adapter.getRemoteDevice(MAC));
        // A device whose address matches stops the scan, unregisters the callback and starts
        // connecting, even though its name is not set.
        assertFalse(server().isScanning());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(MAC, server().mBluetoothGatt.getDevice().getAddress());
        assertEquals(BleConnectState.CONNECTING, server().mConnectionState);
    }

    @Test
    public void scanAndConnectMatchesByNameAlone() {
        // With a null address the name "dolphin" is enough to match.
        BleUtil.scanAndConnect(context, null, "dolphin");
        BluetoothDevice named = adapter.getRemoteDevice(OTHER_MAC);
        shadowOf(named).setName("dolphin");
        reportScanned(named);
        assertFalse(server().isScanning());
        assertEquals(OTHER_MAC, server().mBluetoothGatt.getDevice().getAddress());
    }

    @Test
    public void scanAndConnectStopsByItselfAfterTheScanPeriod() {
        BleUtil.scanAndConnect(context, MAC, null);
        // At one millisecond short of DEFAULT_SCAN_PERIOD the scan is still running; the final
        // millisecond makes the scheduled stop fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BleServer.DEFAULT_SCAN_PERIOD - 1));
        assertTrue(server().isScanning());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(server().isScanning());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // The scan timed out without seeing the device, so no connection was opened.
        assertNull(server().mBluetoothGatt);
    }

    @Test
    public void scanUntilConnectScansPastThePeriodUntilTheDeviceShows() {
        BleUtil.scanUntilConnect(context, MAC, null);
        // At twice the scan period this scan is still running, unlike scanAndConnect, which stops
        // at one period.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2 * BleServer.DEFAULT_SCAN_PERIOD));
        assertTrue(server().isScanning());

        reportScanned(adapter.getRemoteDevice(MAC));
        assertFalse(server().isScanning());
        assertEquals(MAC, server().mBluetoothGatt.getDevice().getAddress());
    }

    @Test
    public void aScanThatCannotStartRetriesThenAnswersFalseAndALaterScanStarts() {
        // A disabled adapter that also cannot scan while off leaves a scan unable to start, while
        // initialize still answers true.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        assertTrue(server().initialize());
        assertFalse(server().scanUntilConnect(MAC, null));
        assertFalse(server().isScanning());

        // Once the adapter is on, a new scan registers exactly one callback, so the refused
        // attempt left none behind.
        shadowOf(adapter).setEnabled(true);
        BleUtil.scanUntilConnect(context, MAC, null);
        assertTrue(server().isScanning());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void characteristicWriteSendsTwentyBytePacketsOnePerWriteCallback() {
        connectAndDiscover();
        // 45 bytes holding 0 to 44 split into 20-byte packets as 0..19, 20..39 and 40..44.
        byte[] value = new byte[45];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) i;
        }
        // A random service UUID matches nothing on the device, so no bytes are written and the
        // send buffer stays empty.
        BleUtil.executeInstruction(context,
                characteristicInstruction(InstructionType.characteristicWrite, UUID.randomUUID(), value));
        assertNull(gatt().getLatestWrittenBytes());
        assertTrue(server().getBleCallback().bleSendBuff.isEmpty());

        // When the first packet's write is refused, the test expects the remaining packets to be
        // dropped from the send buffer rather than kept.
        gatt().setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN); // the device refuses a write
        BleUtil.executeInstruction(context,
                characteristicInstruction(InstructionType.characteristicWrite, SERVICE, value));
        assertTrue(server().getBleCallback().bleSendBuff.isEmpty());
        gatt().setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);

        // With an empty callback the shadow's writes produce no onCharacteristicWrite, so the loop
        // below gives each acknowledgement by hand.
        gatt().setGattCallback(new BluetoothGattCallback() {}); // the device holds its acknowledgements
        BleUtil.executeInstruction(context,
                characteristicInstruction(InstructionType.characteristicWrite, SERVICE, value));
        byte[] next = "next".getBytes(StandardCharsets.UTF_8);
        BleUtil.executeInstruction(context, // waits behind the first value
                characteristicInstruction(InstructionType.characteristicWrite, SERVICE, next));
        // Only the first 20-byte packet is written before any acknowledgement.
        assertArrayEquals(Arrays.copyOfRange(value, 0, 20), gatt().getLatestWrittenBytes());
        // The expected order: the two remaining packets of the first value, the last only 5 bytes
        // long, then the 4-byte second value as one packet.
        byte[][] packets = {Arrays.copyOfRange(value, 20, 40), Arrays.copyOfRange(value, 40, 45), next};
        for (byte[] packet : packets) {
            server().getBleCallback().onCharacteristicWrite(server().mBluetoothGatt, discovered(), BluetoothGatt.GATT_SUCCESS);
            assertArrayEquals(packet, gatt().getLatestWrittenBytes());
        }
        // One more acknowledgement with nothing left to send leaves the buffer empty.
        server().getBleCallback().onCharacteristicWrite(server().mBluetoothGatt, discovered(), BluetoothGatt.GATT_SUCCESS);
        assertTrue(server().getBleCallback().bleSendBuff.isEmpty());
    }

    @Test
    public void readDescriptorAndRssiInstructionsReachTheDevice() {
        final int[] rssi = new int[1];
        // A one-element array lets the anonymous callback store the RSSI it receives into a local
        // the test can read.
        server().setBleCallback(new BleCallback(context) {
            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int value, int status) {
                rssi[0] = value;
            }
        });
        Instruction readRssi = new Instruction();
        readRssi.type = InstructionType.readRemoteRssi;
        BleUtil.executeInstruction(context, readRssi); // no connection and no known device: nothing to do
        connectAndDiscover();

        // a characteristic not read yet has no value
        BleUtil.executeInstruction(context, characteristicInstruction(InstructionType.characteristicRead, SERVICE, null));
        assertNotNull(gatt().getLatestReadBytes());
        byte[] value = "ab".getBytes(StandardCharsets.UTF_8);
        // A 2-byte value fits in one packet, so it is written at once without waiting for an
        // acknowledgement.
        BleUtil.executeInstruction(context, characteristicInstruction(InstructionType.characteristicWrite, SERVICE, value));
        assertArrayEquals(value, gatt().getLatestWrittenBytes());

        BleUtil.executeInstruction(context, descriptorInstruction(InstructionType.descriptorWrite, "on"));
        assertArrayEquals("on".getBytes(StandardCharsets.UTF_8), gatt().getLatestWrittenBytes());
        // The read reports the descriptor's current value, which descriptorInstruction has just
        // set to "rd".
        BleUtil.executeInstruction(context, descriptorInstruction(InstructionType.descriptorRead, "rd"));
        assertArrayEquals("rd".getBytes(StandardCharsets.UTF_8), gatt().getLatestReadBytes());

        // The shadow answers the RSSI read with -42 and the test expects it to reach the
        // overriding onReadRemoteRssi before executeInstruction returns.
        gatt().setRssi(-42);
        BleUtil.executeInstruction(context, readRssi);
        assertEquals(-42, rssi[0]);
    }

    @Test
    public void anInstructionWithoutAConnectionConnectsToTheKnownMacFirst() {
        connectAndDiscover();
        gatt().setGattCallback(new BluetoothGattCallback() {}); // the link drops before the device acknowledges
        // With acknowledgements held, this 45-byte write leaves packets unsent when the link
        // drops.
        BleUtil.executeInstruction(context,
                characteristicInstruction(InstructionType.characteristicWrite, SERVICE, new byte[45]));
        // The server's own callback is put back so that the disconnect report reaches it.
        gatt().setGattCallback(server().getBleCallback());
        deviceReports(BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(gatt().isConnected());

        byte[] value = "on".getBytes(StandardCharsets.UTF_8);
        // Sent while disconnected, the instruction is expected to reconnect to the last address
        // and then write, so "on" is the latest bytes written.
        BleUtil.executeInstruction(context, characteristicInstruction(InstructionType.characteristicWrite, SERVICE, value));
        assertTrue(gatt().isConnected());
        assertArrayEquals(value, gatt().getLatestWrittenBytes());
    }

    @Test
    public void disconnectThenCloseReleaseTheConnection() {
        BleUtil.connect(context, MAC);
        BleUtil.connect(context, MAC); // the second connect brings the device up on the same GATT
        // The shadow is kept in a local because close clears mBluetoothGatt, after which gatt()
        // could not reach it.
        ShadowBluetoothGatt connection = gatt();
        assertTrue(connection.isConnected());

        // Disconnect drops the link and sets the state but keeps the GATT object, which close then
        // closes and clears.
        BleUtil.disconnect(context);
        assertEquals(BleConnectState.DISCONNECTED, server().mConnectionState);
        assertFalse(connection.isConnected());

        BleUtil.close(context);
        assertTrue(connection.isClosed());
        assertNull(server().mBluetoothGatt);
    }
}
