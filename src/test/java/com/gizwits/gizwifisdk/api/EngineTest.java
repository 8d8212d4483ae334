/*
 * Runs the SDK's device and Bluetooth engine against the pump that PumpHost serves. Each test
 * starts with one discovered device that is already subscribed and controlled. Its listener
 * records every data callback and every status change in arrival order. Some tests use the public
 * device calls and wait for answers. Others feed frames straight into the engine's GATT callback
 * and then idle the main looper, so the decoded result that is posted there reaches the listener.
 * Every hand-built frame is four fixed bytes, a length, three command bytes and the payload, and
 * the length counts the payload plus those three bytes.
 */
package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.gizwits.gizwifisdk.enumration.GizOTAFirmwareType;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.protocol.ProtocolBase;
import com.smart.pump.standin.PumpHost;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's frames and the SDK device over a link to the stand-in pump.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * The limit passed to every PumpHost.runUntil wait.
     */
    private static final long WAIT = 20000;
    private final List<GizWifiErrorCode> results = new ArrayList<>();
    private final List<Map<String, Object>> data = new ArrayList<>();
    private final List<GizWifiDeviceNetStatus> statuses = new ArrayList<>();
    private GizWifiDevice device;
    private BluetoothChannelEngine engine;

    @Before
    public void connect() throws Exception {
        PumpHost.start(2);
        // The scan must report exactly one device before the test can take index 0.
        PumpHost.runUntil(() -> GizWifiSDK.sharedInstance().getDeviceList().size() == 1, WAIT);
        device = GizWifiSDK.sharedInstance().getDeviceList().get(0);
        device.setListener(new GizWifiDeviceListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void didReceiveData(GizWifiErrorCode result, GizWifiDevice d, ConcurrentHashMap<String, Object> map, int sn) {
                results.add(result);
                // On success only the map's "data" entry is kept; on failure the whole map is
                // kept, which the timeout test expects to be empty.
                data.add(result == GizWifiErrorCode.GIZ_SDK_SUCCESS ? (Map<String, Object>) map.get("data") : map);
            }

            @Override
            public void didUpdateNetStatus(GizWifiDevice d, GizWifiDeviceNetStatus netStatus) {
                statuses.add(netStatus);
            }
        });
        // Subscribing is what moves the device to controlled, the same step the list screen takes
        // on a tap.
        device.setSubscribe(true);
        PumpHost.runUntil(() -> device.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled, WAIT);
        engine = BluetoothChannelEngine.getInstance();
    }

    @After
    public void stop() throws Exception {
        PumpHost.stop();
    }

    @Test
    public void statusRequestGoesOutInAPaddedPieceAndItsPiecedAnswerIsDecoded() throws Exception {
        device.getDeviceStatus();
        PumpHost.runUntil(() -> results.size() == 1, WAIT);
        assertEquals(GizWifiErrorCode.GIZ_SDK_SUCCESS, results.get(0));
        // Only the low ten bits of Voltage are compared.
        assertEquals(220, (Integer) data.get(0).get("Voltage") & 0x3ff);
        assertEquals(16, ((byte[]) data.get(0).get("CmdListBack")).length);
        // The GATT object is private, so reflection fetches it to ask Robolectric's shadow for the
        // last bytes written.
        Field gattField = BluetoothChannelEngine.class.getDeclaredField("mBluetoothGatt");
        gattField.setAccessible(true);
        byte[] piece = shadowOf((BluetoothGatt) gattField.get(engine)).getLatestWrittenBytes();
        // The request goes out as a single 20-byte piece, padded past the frame's own bytes.
        assertEquals(20, piece.length);
        assertArrayEquals(Utils.hexStringToBytes("000000030800009300"), Arrays.copyOf(piece, 9));
        // Bytes 9 to 11 of the piece are left unchecked.
        assertArrayEquals(Utils.hexStringToBytes("0200000000000000"), Arrays.copyOfRange(piece, 12, 20));
    }

    @Test
    public void reportWithTwoLengthBytesIsJoinedFromUnevenFragments() {
        byte[] value = new byte[200];
        Arrays.fill(value, (byte) 0x5a);
        // The payload is 2 + 4 + 2 + 200 = 208 bytes; the 200 bytes of 0x5a must come back
        // unchanged under "Data".
        byte[] payload = ProtocolBase.byteMergerAll(new byte[]{4, 4}, "Data".getBytes(), new byte[]{1, (byte) 200}, value);
        // The length field holds 208 + 3 = 211, which takes two length bytes, so the frame is 4 +
        // 2 + 3 + 208 = 217 bytes.
        byte[] frame = ProtocolBase.byteMergerAll(Utils.hexStringToBytes("00000003"),
                Utils.hexStringToBytes(ProtocolBase.getLength(payload.length + 3)),
                new byte[]{0, 0, (byte) 0x91}, payload);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        // Cycling these sizes gives pieces starting at 0, 20, 23, 40, 41, 101, 121, 124, 141, 142
        // and 202, so the last piece is cut to 15 bytes, and the engine must join all eleven.
        int[] sizes = {20, 3, 17, 1, 60};
        for (int start = 0, i = 0; start < frame.length; start += sizes[i % sizes.length], i++) {
            characteristic.setValue(Arrays.copyOfRange(frame, start, Math.min(frame.length, start + sizes[i % sizes.length])));
            // The gatt argument is null; the callback reads only the characteristic's value.
            engine.mGattCallback.onCharacteristicChanged(null, characteristic);
        }
        // Decoded results are posted to the main looper, so nothing reaches the listener until it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GizWifiErrorCode.GIZ_SDK_SUCCESS, results.get(0));
        assertArrayEquals(value, (byte[]) data.get(0).get("Data"));
    }

    private void deliver(String command, byte[] content) {
        byte[] frame = ProtocolBase.byteMergerAll(Utils.hexStringToBytes("00000003"),
                Utils.hexStringToBytes(ProtocolBase.getLength(content.length + 3)), Utils.hexStringToBytes(command), content);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        characteristic.setValue(frame);
        engine.mGattCallback.onCharacteristicChanged(null, characteristic);
    }

    @Test
    public void answerCarryingADeviceIdGivesThePayloadAfterTheId() {
        // The bytes before "did" and the id itself are skipped, and the value 7 in the last bytes
        // comes out under "Set".
        deliver("010094", ProtocolBase.byteMergerAll(new byte[]{0, 0, 0, 9, 0, 3}, "did".getBytes(),
                new byte[]{4, 3}, "Set".getBytes(), new byte[]{0, 4, 0, 0, 0, 7}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, data.get(0).get("Set"));
    }

    @Test
    public void resetOffsetReplyIsNotAlsoTakenForAPreCheck() {
        Handler handler = ((GizWifiBleDevice) device).getBleHandler();
        // The main looper is not idled here, so the handler's messages are still queued and can be
        // inspected.
        deliver("000046", new byte[]{0, 0, 0, 0});
        assertTrue(handler.hasMessages(9));
        // Exactly one of the two messages must be queued, proving the reply took only one path.
        assertFalse(handler.hasMessages(6));
    }

    @Test
    public void unansweredCommandTimesOutAndTheQueueGoesOn() {
        engine.checkDeviceCanUpdate(GizOTAFirmwareType.GizOTAFirmareMcu);
        // Waiting until timeout message 3 is queued proves the command was sent and its timer
        // armed before time is moved on.
        PumpHost.runUntil(() -> engine.timeoutHandler.hasMessages(3), WAIT);
        // Six seconds of looper time is enough for the timeout to fire, since no answer comes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(GizWifiErrorCode.GIZ_SDK_REQUEST_TIMEOUT, results.get(0));
        assertTrue(data.get(0).isEmpty());
        device.getDeviceStatus();
        // A second request still gets an answer, so the timed-out command did not block the queue.
        PumpHost.runUntil(() -> results.size() == 2, WAIT);
        assertEquals(GizWifiErrorCode.GIZ_SDK_SUCCESS, results.get(1));
    }

    @Test
    public void parcelledDeviceIsTheSdksOwnAndUnsubscribingGoesOnline() {
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // Rewinding is needed before reading back what was just written.
        parcel.setDataPosition(0);
        // Unparcelling must return the very same object, not a copy.
        assertSame(device, GizWifiDevice.CREATOR.createFromParcel(parcel));
        device.setSubscribe(false);
        // Unsubscribing drops the device from controlled back to online, and the listener sees
        // that as its last status.
        PumpHost.runUntil(() -> device.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceOnline, WAIT);
        assertEquals(GizWifiDeviceNetStatus.GizDeviceOnline, statuses.get(statuses.size() - 1));
        engine.connectDevice("001122334455", false);
        // An unknown MAC is answered with message 1 carrying GIZ_OPENAPI_DEVICE_NOT_FOUND on the
        // device's handler.
        assertTrue(((GizWifiBleDevice) device).getBleHandler().hasMessages(1, GizWifiErrorCode.GIZ_OPENAPI_DEVICE_NOT_FOUND));
    }
}
