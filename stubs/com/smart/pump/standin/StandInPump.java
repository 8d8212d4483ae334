package com.smart.pump.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN for the water pump controller, a Bluetooth LE device that these machines lack. It is
 * not the pump's firmware: it was written from the app's screens and the SDK engine's code, and
 * runs inside Robolectric's Bluetooth shadows. It advertises mac, product key and status in
 * 0xff-led segments, serves one GATT characteristic (write and notify), rebuilds the engine's
 * 20-byte pieces into frames (00 00 00 03, length, flag, command, content) and answers passcode
 * (0x0006), login (0x0008), hardware info (0x0013) and business frames (0x0093 -> 0x0094 with the
 * same sn; the second timer report as 0x0091) in pieces of at most 20 bytes from its own thread,
 * as a radio does. It keeps the settings tables (a write is stored, a read returns it), applies
 * "Set" and echoes "DATE"; its sensor readings are fixed.
 */
public class StandInPump {
    private static final UUID SERVICE = UUID.fromString("0000abf0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000abf1-0000-1000-8000-00805f9b34fb");
    private static final byte[] PRODUCT_KEY = {0x3c, 0x51, (byte) 0xa2, 0x0e, 0x77, 0x19, 0x4b, (byte) 0xd8,
            0x05, 0x6f, (byte) 0x90, 0x2b, (byte) 0xe4, 0x13, 0x7a, (byte) 0xc6};
    private static final int HEAD_LENGTH = 4;
    private static final int PIECE = 20;
    private static final int OFF = 1440;

    private final String name;
    private final String mac;
    private final int pumpCount;
    private final byte[] passcode;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in pump radio");
        thread.setDaemon(true);
        return thread;
    });

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final BluetoothGattCharacteristic notifier =
            new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private ByteArrayOutputStream frame;
    private int frameLength;

    // [0] and [1] of each table are filled in when it is sent
    private final byte[] powerTable = new byte[16];
    private final byte[] retryTable = new byte[16];
    private final byte[] delayTable = new byte[16];
    private final byte[][] timerTables = {new byte[16], new byte[16]};
    private byte[] cmdListBack = new byte[16];
    private int running;
    private int auto = 1;
    private int pumpMode;
    private int set;
    private int date;

    /**
     * @param mac "AA:BB:CC:DD:EE:FF"
     */
    public StandInPump(String name, String mac, int pumpCount) {
        this.name = name;
        this.mac = mac;
        this.pumpCount = pumpCount;
        this.passcode = mac.replace(":", "").substring(4).getBytes(StandardCharsets.US_ASCII);
        factoryDefaults();
    }

    /**
     * Makes the pump's BluetoothDevice and has the adapter's scanner find it in every scan.
     */
    public void advertise(BluetoothAdapter adapter) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onConnect);
        byte[] record = new byte[62];
        // Every scan returns this same result with RSSI -50 and timestamp 0, whereas a real
        // advertiser's signal strength and scan time vary from scan to scan.
        ByteBuffer.wrap(record).put(new byte[]{2, 0x01, 0x06, 27, (byte) 0xff, 6})
                .put(macBytes()).put((byte) 16).put(PRODUCT_KEY).put((byte) 1).put((byte) 1);
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
    }

    /**
     * Drops the link, as a pump that loses power does.
     */
    public void dropLink() {
        radio.execute(() -> shadowOf(gatt).notifyDisconnection(mac));
    }

    public void shutdown() {
        radio.shutdownNow();
    }

    private byte[] macBytes() {
        String hex = mac.replace(":", "");
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    // Runs inside connectGatt, on the engine's connecting thread.
    private void onConnect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        BluetoothGattCallback engine = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // a radio reports a link change later, never inside the call that caused it, and
                // not at all to an app that has closed its gatt
                radio.execute(() -> {
                    pause(10);
                    if (!shadowOf(g).isClosed()) {
                        engine.onConnectionStateChange(g, status, newState);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                engine.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] piece = c.getValue().clone();
                engine.onCharacteristicWrite(g, c, status);
                radio.execute(() -> receive(piece));
            }
        });
        Thread connecting = Thread.currentThread();
        radio.execute(() -> {
            // the link comes up once the connecting thread has left connectGatt and waits
            long end = System.currentTimeMillis() + 2000;
            while (connecting.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
                pause(5);
            }
            gatt = newGatt;
            app = engine;
            frame = null;
            shadowGatt.notifyConnection(mac);
        });
    }

    private void receive(byte[] piece) {
        if (frame == null) {
            if (piece.length < HEAD_LENGTH + 1 || piece[0] != 0 || piece[1] != 0 || piece[2] != 0 || piece[3] != 3) {
                return;
            }
            int index = HEAD_LENGTH;
            int length = 0;
            for (int shift = 0; ; shift += 7, index++) {
                length |= (piece[index] & 0x7f) << shift;
                if ((piece[index] & 0x80) == 0) {
                    break;
                }
            }
            frameLength = index + 1 + length;
            frame = new ByteArrayOutputStream();
        }
        frame.write(piece, 0, piece.length);
        if (frame.size() >= frameLength) {
            byte[] whole = Arrays.copyOf(frame.toByteArray(), frameLength);
            frame = null;
            handle(whole);
        }
    }

    private void handle(byte[] whole) {
        int index = HEAD_LENGTH;
        while ((whole[index] & 0x80) != 0) {
            index++;
        }
        int command = ((whole[index + 2] & 0xff) << 8) | (whole[index + 3] & 0xff);
        byte[] content = Arrays.copyOfRange(whole, index + 4, whole.length);
        switch (command) {
            case 0x0006:
                send(0x0007, passcode);
                break;
            case 0x0008:
                send(0x0009, new byte[]{(byte) (Arrays.equals(content, passcode) ? 0 : 1)});
                break;
            case 0x0013:
                send(0x0014, hardwareInfo());
                break;
            case 0x0093:
                business(Arrays.copyOf(content, 4), Arrays.copyOfRange(content, 4, content.length));
                break;
            default:
                break;
        }
    }

    // HardWareInfo's layout: four 8-byte ASCII versions, 16 bytes, a 2-byte length and that many
    // bytes, a 2-byte product key length and the key, then the module's description.
    private byte[] hardwareInfo() {
        byte[] key = hex(PRODUCT_KEY).getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(32 + 16 + 2 + 2 + key.length + name.length())
                .put(ascii("BLE-01")).put(ascii("1.2.0")).put(ascii("PUMP-0" + pumpCount)).put(ascii("2.1.0"))
                .put(new byte[16]).putShort((short) 0).putShort((short) key.length).put(key)
                .put(name.getBytes(StandardCharsets.US_ASCII)).array();
    }

    private static byte[] ascii(String text) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), 8);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    // payload: action (0x01 write, 0x02 read status), then data points; answered with 0x03
    private void business(byte[] sn, byte[] payload) {
        byte[] secondReport = null;
        if (payload.length > 0 && payload[0] == 0x01) {
            ByteBuffer points = ByteBuffer.wrap(payload, 1, payload.length - 1);
            while (points.remaining() > 3) {
                byte[] pointName = new byte[points.get() & 0xff];
                points.get(pointName);
                points.get();
                byte[] value = new byte[points.get() & 0xff];
                points.get(value);
                switch (new String(pointName, StandardCharsets.US_ASCII)) {
                    case "Set":
                        applySet(ByteBuffer.wrap(value).getInt());
                        break;
                    case "DATE":
                        date = ByteBuffer.wrap(value).getInt();
                        break;
                    case "CmdList":
                        secondReport = applyCmdList(value);
                        break;
                    default:
                        break;
                }
            }
        }
        send(0x0094, concat(sn, status((byte) 0x03)));
        if (secondReport != null) {
            cmdListBack = secondReport;
            send(0x0091, status((byte) 0x04));
        }
    }

    private void applySet(int value) {
        set = value;
        if ((value & 0x10) != 0) {
            return;
        }
        running = value & (pumpCount == 2 ? 3 : 1);
        if ((value & 0x4) != 0) {
            auto ^= 1;
        }
        if ((value & 0x8) != 0) {
            pumpMode = (pumpMode + 1) % 4;
        }
    }

    /**
     * Stores a write or answers a read in cmdListBack; returns the second report (slots 4-6) that
     * follows a timer read.
     */
    private byte[] applyCmdList(byte[] cmd) {
        int code = cmd[0] & 0xff;
        byte[] answer = new byte[16];
        switch (code) {
            case 0xA0:
            case 0xA1:
                int base = 2 + 5 * (code - 0xA0);
                putShort(powerTable, base, littleEndian(cmd, 2));
                System.arraycopy(cmd, 4, powerTable, base + 2, 3);
                break;
            case 0xA2:
                putTwelveBits(powerTable, 12, littleEndian(cmd, 2));
                putTwelveBits(powerTable, 14, littleEndian(cmd, 4));
                break;
            case 0xA3:
                putShort(retryTable, 2, twelveBitsHigh(cmd, 2));
                putShort(retryTable, 4, twelveBitsLow(cmd, 3));
                putShort(retryTable, 6, twelveBitsHigh(cmd, 5));
                putShort(retryTable, 8, twelveBitsLow(cmd, 6));
                break;
            case 0xA4:
                putShort(delayTable, 5, twelveBitsHigh(cmd, 2));
                putShort(delayTable, 7, twelveBitsLow(cmd, 3));
                System.arraycopy(cmd, 5, delayTable, 2, 3);
                break;
            case 0xA5:
                delayTable[9] = cmd[2];
                delayTable[10] = cmd[3];
                putShort(delayTable, 11, littleEndian(cmd, 4));
                break;
            case 0xA8: case 0xA9: case 0xAA: case 0xAB: case 0xAC: case 0xAD:
                int slot = code - 0xA8;
                putShort(timerTables[slot / 3], 2 + 4 * (slot % 3), littleEndian(cmd, 2));
                putShort(timerTables[slot / 3], 4 + 4 * (slot % 3), littleEndian(cmd, 4));
                break;
            case 0xF0:
                factoryDefaults();
                break;
            case 0xB0:
                answer = powerTable.clone();
                break;
            case 0xB1:
                answer = retryTable.clone();
                break;
            case 0xB2:
                answer = delayTable.clone();
                break;
            case 0xB3:
                answer = timerTables[0].clone();
                break;
            default:
                break;
        }
        answer[0] = cmd[0];
        answer[1] = cmd[1];
        cmdListBack = answer;
        if (code != 0xB3) {
            return null;
        }
        byte[] second = timerTables[1].clone();
        second[0] = (byte) 0xB4;
        second[1] = cmd[1];
        return second;
    }

    private void factoryDefaults() {
        for (int pump = 0; pump < 2; pump++) {
            putShort(powerTable, 2 + 5 * pump, 150);
            powerTable[4 + 5 * pump] = 70;
            powerTable[5 + 5 * pump] = 120;
            powerTable[6 + 5 * pump] = (byte) 150;
        }
        putShort(powerTable, 12, 180);
        powerTable[12] |= 1 << 4;
        putShort(powerTable, 14, 260);
        powerTable[14] |= 1 << 4;
        putShort(retryTable, 2, 30);
        putShort(retryTable, 4, 3);
        putShort(retryTable, 6, 60);
        putShort(retryTable, 8, 10);
        System.arraycopy(new byte[]{5, 5, 10}, 0, delayTable, 2, 3);
        putShort(delayTable, 5, 60);
        putShort(delayTable, 7, 60);
        delayTable[9] = 30;
        delayTable[10] = 24;
        putShort(delayTable, 11, 120);
        for (byte[] table : timerTables) {
            for (int i = 2; i < 14; i += 2) {
                putShort(table, i, OFF);
            }
        }
    }

    private static int littleEndian(byte[] bytes, int index) {
        return (bytes[index] & 0xff) | (bytes[index + 1] & 0xff) << 8;
    }

    // a 12-bit value whose high 8 bits are bytes[index], low 4 the high nibble of the next byte
    private static int twelveBitsHigh(byte[] bytes, int index) {
        return (bytes[index] & 0xff) << 4 | (bytes[index + 1] & 0xff) >> 4;
    }

    // a 12-bit value whose high 4 bits are the low nibble of bytes[index], low 8 the next byte
    private static int twelveBitsLow(byte[] bytes, int index) {
        return (bytes[index] & 0x0f) << 8 | (bytes[index + 1] & 0xff);
    }

    private static void putShort(byte[] bytes, int index, int value) {
        bytes[index] = (byte) (value >> 8);
        bytes[index + 1] = (byte) value;
    }

    // keeps the selector in the high nibble
    private static void putTwelveBits(byte[] bytes, int index, int value) {
        bytes[index] = (byte) ((bytes[index] & 0xf0) | (value >> 8 & 0x0f));
        bytes[index + 1] = (byte) value;
    }

    private byte[] status(byte action) {
        int volSel = (powerTable[12] & 0xf0) >> 4;
        int curSel = (powerTable[14] & 0xf0) >> 4;
        int phases = pumpCount == 2 ? 1 : 0;
        int voltage = 220 | 3 << 10 | 2 << 14 | volSel << 18 | curSel << 21 | phases << 24 | pumpCount << 25;
        int currentA = (running & 1) != 0 ? 52 | 1 << 10 : 0;
        int currentB = (running & 2) != 0 ? 48 | 1 << 10 : 0;
        int current = currentA | currentB << 11 | running << 22 | 1 << 25;
        int clock = 0;
        for (byte[] table : timerTables) {
            for (int i = 2; i < 14; i += 2) {
                clock |= ((table[i] & 0xff) << 8 | (table[i + 1] & 0xff)) < OFF ? 1 : 0;
            }
        }
        int state = auto << 20 | pumpMode << 21 | clock << 24;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(action);
        point(out, "Voltage", voltage);
        point(out, "current", current);
        point(out, "State", state);
        point(out, "Set", set);
        point(out, "DATE", date);
        point(out, "CmdListBack", 1, cmdListBack);
        return out.toByteArray();
    }

    private static void point(ByteArrayOutputStream out, String pointName, int value) {
        point(out, pointName, 0, ByteBuffer.allocate(4).putInt(value).array());
    }

    private static void point(ByteArrayOutputStream out, String pointName, int type, byte[] value) {
        out.write(pointName.length());
        out.write(pointName.getBytes(StandardCharsets.US_ASCII), 0, pointName.length());
        out.write(type);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    // a frame with flag 0, sent in pieces of at most 20 bytes
    private void send(int command, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, 0, 0, 3}, 0, HEAD_LENGTH);
        int length = 1 + 2 + content.length;
        do {
            out.write((length > 0x7f ? 0x80 : 0) | (length & 0x7f));
            length >>= 7;
        } while (length > 0);
        out.write(0);
        out.write(command >> 8);
        out.write(command);
        out.write(content, 0, content.length);
        byte[] whole = out.toByteArray();
        for (int start = 0; start < whole.length; start += PIECE) {
            pause(5);
            notifier.setValue(Arrays.copyOfRange(whole, start, Math.min(whole.length, start + PIECE)));
            app.onCharacteristicChanged(gatt, notifier);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
