/*
 * MessageHandler sets these from scan and link, and a device's handler from result messages.
 */
package com.gizwits.gizwifisdk.enumration;

/**
 * Offline: not seen by the scan; Online: seen, not connected; Controlled: connected and logged in.
 */
public enum GizWifiDeviceNetStatus {
    GizDeviceOffline,
    GizDeviceOnline,
    GizDeviceControlled
}
