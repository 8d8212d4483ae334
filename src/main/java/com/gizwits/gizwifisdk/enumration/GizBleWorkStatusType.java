/*
 * Maps an advertised status byte to a work state by ordinal, so the constants must stay in the
 * order 0 onboarding, 1 working.
 */
package com.gizwits.gizwifisdk.enumration;

/**
 * The work status a BLE device advertises in its one-byte status item: 0 onboarding, 1 working.
 */
public enum GizBleWorkStatusType {
    OnBording,
    Working;

    /**
     * The status of an advertised byte; a value this SDK does not know counts as onboarding.
     */
    public static GizBleWorkStatusType valueOf(int status) {
        GizBleWorkStatusType[] types = values();
        // Example: 1 gives Working; 2 or -1 give OnBording.
        return status >= 0 && status < types.length ? types[status] : OnBording;
    }
}
