/*
 * Lets a screen receive a device's reports by overriding only the callbacks it needs, since every
 * method has an empty body. A device keeps one listener and calls it on the main thread from its
 * Handler, from setNetStatus and from a posted task.
 */
package com.gizwits.gizwifisdk.api;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.util.concurrent.ConcurrentHashMap;

/**
 * What a device reports, on the main thread. A listener overrides the callbacks it needs.
 */
public abstract class GizWifiDeviceListener {
    public void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
    }

    /**
     * dataMap holds "data": {data point name: Integer or byte[]}; it is empty when result is an
     * error.
     */
    public void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
                               ConcurrentHashMap<String, Object> dataMap, int sn) {
    }

    public void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device,
                                   ConcurrentHashMap<String, String> hardwareInfo) {
    }

    public void didSetCustomInfo(GizWifiErrorCode result, GizWifiDevice device) {
    }
}
