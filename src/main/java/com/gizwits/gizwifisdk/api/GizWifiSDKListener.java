/*
 * Receives the whole device list from MessageHandler after every update, on the main thread;
 * subclasses must implement it.
 */
package com.gizwits.gizwifisdk.api;

import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.util.List;

public abstract class GizWifiSDKListener {
    /**
     * The whole device list, each time a device is found, lost or changes its net status.
     */
    public abstract void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList);
}
