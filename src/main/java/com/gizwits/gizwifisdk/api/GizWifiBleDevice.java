/*
 * Turns data point maps into the BLE business payload and back, and drives one device's link and
 * status through the BluetoothChannelEngine singleton. write and getDeviceStatus send payloads,
 * setSubscribe connects or disconnects, and getHardwareInfo asks for versions. Answers come back
 * as Messages to bleHandler on the main thread, which decodes them and calls the device's
 * listener. Result messages also move the net status, which MessageHandler otherwise sets from the
 * scan.
 */
package com.gizwits.gizwifisdk.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.protocol.HardWareInfo;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A device reached over Bluetooth LE through BluetoothChannelEngine. Its business payload is:
 * action (1 byte: 0x01 write, 0x02 read status, 0x03 status answer, 0x04 status report), then,
 * after 0x01, 0x03 and 0x04, each data point as name length (1), name (ASCII), type (1: 0
 * integer, 1 binary), value length (1) and value (integer: 4 bytes big-endian).
 */
public class GizWifiBleDevice extends GizWifiDevice {
    /**
     * decode treats every action other than ACTION_READ as carrying data points, so the answer and
     * report actions need no constants of their own.
     */
    private static final byte ACTION_WRITE = 0x01;
    private static final byte ACTION_READ = 0x02;
    private static final byte TYPE_INTEGER = 0;
    private static final byte TYPE_BINARY = 1;

    /**
     * Bound to the main looper, so every listener call below runs on the main thread whichever
     * thread sends the message. msg.what picks the kind: 1 carries a result code in obj that
     * decides Controlled, 3 a payload in the bundle, 4 hardware info; other kinds are dropped.
     */
    private final Handler bleHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            GizWifiDeviceListener listener = getListener();
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 1:
                    // Success promotes to Controlled; setNetStatus tells the listener only if that
                    // is a change.
                    if (msg.obj == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                        setNetStatus(GizWifiDeviceNetStatus.GizDeviceControlled);
                    } else {
                        // A failed result demotes only a Controlled device, leaving Online or
                        // Offline as MessageHandler set them; the listener then hears the current
                        // status whether or not it changed.
                        if (getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled) {
                            setNetStatus(GizWifiDeviceNetStatus.GizDeviceOnline);
                        }
                        if (listener != null) {
                            listener.didUpdateNetStatus(GizWifiBleDevice.this, getNetStatus());
                        }
                    }
                    break;
                case 3:
                    if (listener != null) {
                        // valueOf needs errorCode to hold a constant's name; a missing or unknown
                        // name throws here, on the main thread.
                        listener.didReceiveData(GizWifiErrorCode.valueOf(bundle.getString("errorCode")),
                                GizWifiBleDevice.this, decode(bundle.getByteArray("bussiness")), bundle.getInt(""));
                    }
                    break;
                case 4:
                    if (listener != null) {
                        // The bundle must hold a HardWareInfo under hardwareinfo; its null fields
                        // are left out of the map.
                        listener.didGetHardwareInfo(GizWifiErrorCode.valueOf(bundle.getString("errorCode")),
                                GizWifiBleDevice.this, hardwareInfoMap((HardWareInfo) bundle.getParcelable("hardwareinfo")));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    GizWifiBleDevice(String macAddress, String productName) {
        super(macAddress, productName);
    }

    /**
     * Messages of the kinds handled above must be sent to this Handler to reach the listener.
     */
    public Handler getBleHandler() {
        return bleHandler;
    }

    @Override
    public boolean isLAN() {
        return true;
    }

    /**
     * true connects and logs in (call it on the main thread); false drops this device's link.
     */
    @Override
    public void setSubscribe(boolean subscribed) {
        BluetoothChannelEngine engine = BluetoothChannelEngine.getInstance();
        // The status is not changed here; it moves when a result reaches bleHandler or
        // MessageHandler recomputes the list. Unsubscribing acts only when the engine's current
        // link is to this device's mac, so it never drops another device's link.
        if (subscribed) {
            engine.connectDevice(getMacAddress(), false);
        } else if (engine.getConnectDevice() != null
                && Utils.isMacEqual(engine.getConnectDevice().getMac(), getMacAddress())) {
            engine.disconnectDevice();
            // the engine hears no more of a link it closed itself: the device list is told here
            MessageHandler.getSingleInstance().getHandler().sendEmptyMessage(8);
        }
    }

    @Override
    public void write(ConcurrentHashMap<String, Object> data, int sn) {
        // Worked example: {"Set": 5} gives 01 03 'S' 'e' 't' 00 04 00 00 00 05.
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(ACTION_WRITE);
        // Entries go out in the map's iteration order, which ConcurrentHashMap does not fix;
        // values must be Integer or byte[], anything else fails the cast.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            byte[] name = entry.getKey().getBytes(StandardCharsets.US_ASCII);
            Object value = entry.getValue();
            byte[] bytes = value instanceof Integer
                    ? ByteBuffer.allocate(4).putInt((Integer) value).array() : (byte[]) value;
            // write(int) keeps only the low eight bits, so names and values must stay under 256
            // bytes to match the one-byte length fields decode reads.
            payload.write(name.length);
            payload.write(name, 0, name.length);
            payload.write(value instanceof Integer ? TYPE_INTEGER : TYPE_BINARY);
            payload.write(bytes.length);
            payload.write(bytes, 0, bytes.length);
        }
        // The caller picks sn; getDeviceStatus draws a fresh one from Utils.getSn instead.
        BluetoothChannelEngine.getInstance().controlDeviceWithOutDid(payload.toByteArray(), sn);
    }

    @Override
    public void getDeviceStatus() {
        // A read request is the single action byte with no data points.
        BluetoothChannelEngine.getInstance().controlDeviceWithOutDid(new byte[]{ACTION_READ}, Utils.getSn());
    }

    @Override
    public void getHardwareInfo() {
        BluetoothChannelEngine.getInstance().getDeviceHardware();
    }

    /**
     * {"data": {name: Integer or byte[]}} from a payload with data points; empty without one.
     */
    static ConcurrentHashMap<String, Object> decode(byte[] payload) {
        ConcurrentHashMap<String, Object> dataMap = new ConcurrentHashMap<>();
        // A bare read request yields an empty map, unlike a data action with no points, which
        // yields {"data": {}}.
        if (payload == null || payload.length == 0 || payload[0] == ACTION_READ) {
            return dataMap;
        }
        ConcurrentHashMap<String, Object> data = new ConcurrentHashMap<>();
        // Position starts after the action byte and the limit is the array's end.
        ByteBuffer buffer = ByteBuffer.wrap(payload, 1, payload.length - 1);
        try {
            while (buffer.hasRemaining()) {
                // & 0xff gives lengths 0 to 255; a signed byte would give a negative size and
                // throw.
                byte[] name = new byte[buffer.get() & 0xff];
                buffer.get(name);
                byte type = buffer.get();
                byte[] value = new byte[buffer.get() & 0xff];
                buffer.get(value);
                // getInt reads the first four value bytes: fewer than four throw and end the list,
                // more are ignored. Any type but 0 stays a byte[], and a repeated name keeps its
                // last value. Example: 03 03 'S' 'e' 't' 00 04 00 00 00 05 gives {"data": {"Set":
                // 5}}.
                data.put(new String(name, StandardCharsets.US_ASCII),
                        type == TYPE_INTEGER ? (Object) ByteBuffer.wrap(value).getInt() : value);
            }
        } catch (RuntimeException e) {
            // a truncated data point ends the list; the whole ones before it stay
        }
        dataMap.put("data", data);
        return dataMap;
    }

    /**
     * Renames HardWareInfo's fields to the map's keys, leaving out null ones and trimming the
     * rest; info itself must not be null.
     */
    private static ConcurrentHashMap<String, String> hardwareInfoMap(HardWareInfo info) {
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
        String[][] fields = {
                {"wifiHardVersion", info.getModuleHardVer()},
                {"wifiSoftVersion", info.getModuleSoftVer()},
                {"mcuHardVersion", info.getMcuHardVer()},
                {"mcuSoftVersion", info.getMcuSoftVer()},
                {"productKey", info.getProductKey()},
                {"moduleInfo", info.getModuleInfo()}};
        for (String[] field : fields) {
            if (field[1] != null) {
                map.put(field[0], field[1].trim());
            }
        }
        return map;
    }
}
