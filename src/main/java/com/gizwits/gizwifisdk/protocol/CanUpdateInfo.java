/*
 * Adds nothing to ProtocolBase, whose constructor cuts the frame down to its content.
 */
package com.gizwits.gizwifisdk.protocol;

/**
 * The device's answer whether it can update; it keeps the reply's content.
 */
public class CanUpdateInfo extends ProtocolBase {
    public CanUpdateInfo(byte[] frame) {
        super(frame);
    }
}
