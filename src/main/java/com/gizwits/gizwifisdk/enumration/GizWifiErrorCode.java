/*
 * Codes travel by name, so renaming a constant makes valueOf throw for the old name in the device
 * handler.
 */
package com.gizwits.gizwifisdk.enumration;

/**
 * Result codes of the SDK's calls and callbacks. The engine hands them on by name() in a Bundle.
 */
public enum GizWifiErrorCode {
    GIZ_SDK_SUCCESS,
    GIZ_OPENAPI_DEVICE_NOT_FOUND,
    GIZ_SDK_CONNECTION_TIMEOUT,
    GIZ_SDK_CONNECTION_REFUSED,
    GIZ_SDK_REQUEST_TIMEOUT
}
