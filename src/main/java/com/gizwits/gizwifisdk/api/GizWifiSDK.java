/*
 * Hands the app a single SDK object. startBleScan starts the engine, and setListener takes the one
 * SDK listener that MessageHandler calls after every list update. getDeviceList gives a copy of
 * SDKEventManager's devices.
 */
package com.gizwits.gizwifisdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's public entry: starts the BLE engine and hands on the devices it finds.
 */
public class GizWifiSDK {
    private static final GizWifiSDK instance = new GizWifiSDK();
    private GizWifiSDKListener listener;

    public static GizWifiSDK sharedInstance() {
        return instance;
    }

    /**
     * Starts the engine's BLE scan on the main thread; productKeys (lower-case hex) filter the
     * devices found, an empty list takes all.
     */
    public void startBleScan(final Context context, final List<String> productKeys) {
        // Posted rather than run directly, so a caller on any thread starts the engine on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(() ->
                BluetoothChannelEngine.getInstance().initEngine(context.getApplicationContext(), productKeys));
    }

    public void setListener(GizWifiSDKListener listener) {
        this.listener = listener;
    }

    GizWifiSDKListener getListener() {
        return listener;
    }

    public List<GizWifiDevice> getDeviceList() {
        // A copy, so the caller may keep or change it without touching the shared list.
        return new ArrayList<GizWifiDevice>(SDKEventManager.getInstance().getBleDeviceList());
    }
}
