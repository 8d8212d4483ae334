/*
 * Keeps SDKEventManager's devices in step with the engine's scan and link whenever a what-8
 * message reaches the main-thread Handler. updateDeviceList copies the scan list under the
 * engine's lock, adds a device for every new mac, gives each device Offline, Online or Controlled,
 * and then hands the SDK listener a copy of the list. Devices are never removed, so one that
 * leaves the scan stays listed as Offline.
 */
package com.gizwits.gizwifisdk.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the engine's SDK-wide messages on the main thread. What 8: the scan list or the link
 * changed, so SDKEventManager's devices are brought in line with it and the listeners are told.
 */
public class MessageHandler {
    private static final MessageHandler instance = new MessageHandler();

    /**
     * Main looper, so updates run on the main thread one after another and never overlap.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Other message kinds are ignored.
            if (msg.what == 8) {
                updateDeviceList();
            }
        }
    };

    public static MessageHandler getSingleInstance() {
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    private void updateDeviceList() {
        BluetoothChannelEngine engine = BluetoothChannelEngine.getInstance();
        List<BluetoothChannelEngine.BleDeviceModel> scanned;
        // the scan's threads change the list under the engine's lock
        synchronized (engine) {
            scanned = new ArrayList<>(engine.getScanDeviceList());
        }
        // A link that exists but is not connected counts as no link, so its device shows Online or
        // Offline.
        BluetoothChannelEngine.BleDeviceModel connected = engine.isConnected() ? engine.getConnectDevice() : null;
        List<GizWifiBleDevice> devices = SDKEventManager.getInstance().getBleDeviceList();
        for (BluetoothChannelEngine.BleDeviceModel model : scanned) {
            // Matching by mac with case and ':' ignored means a device scanned twice still gets
            // one object.
            if (find(devices, model.getMac()) == null) {
                devices.add(new GizWifiBleDevice(model.getMac(), model.getBluetoothDevice().getName()));
            }
        }
        for (GizWifiBleDevice device : devices) {
            GizWifiDeviceNetStatus status = GizWifiDeviceNetStatus.GizDeviceOffline;
            // The link wins over the scan: a connected device missing from the scan stays
            // Controlled. Example: scan {A, B}, link to B and an older device C give A Online, B
            // Controlled and C Offline.
            if (connected != null && Utils.isMacEqual(connected.getMac(), device.getMacAddress())) {
                status = GizWifiDeviceNetStatus.GizDeviceControlled;
            } else if (findModel(scanned, device.getMacAddress())) {
                status = GizWifiDeviceNetStatus.GizDeviceOnline;
            }
            // Device listeners hear any change here, before didDiscovered below.
            device.setNetStatus(status);
        }
        GizWifiSDKListener listener = GizWifiSDK.sharedInstance().getListener();
        if (listener != null) {
            // Sent after every update, even when nothing changed.
            listener.didDiscovered(GizWifiErrorCode.GIZ_SDK_SUCCESS, GizWifiSDK.sharedInstance().getDeviceList());
        }
    }

    private static GizWifiBleDevice find(List<GizWifiBleDevice> devices, String mac) {
        for (GizWifiBleDevice device : devices) {
            if (Utils.isMacEqual(device.getMacAddress(), mac)) {
                return device;
            }
        }
        return null;
    }

    private static boolean findModel(List<BluetoothChannelEngine.BleDeviceModel> models, String mac) {
        for (BluetoothChannelEngine.BleDeviceModel model : models) {
            if (Utils.isMacEqual(model.getMac(), mac)) {
                return true;
            }
        }
        return false;
    }
}
