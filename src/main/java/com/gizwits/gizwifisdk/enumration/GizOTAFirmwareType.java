/*
 * Names the two OTA firmware targets, GizOTAFirmareMcu and GizOTAFirmareModule.
 */
package com.gizwits.gizwifisdk.enumration;

public enum GizOTAFirmwareType {
    GizOTAFirmareMcu,
    GizOTAFirmareModule
}
