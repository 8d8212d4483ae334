/*
 * Adds nothing to ProtocolBase; the parent's constructor extracts the content.
 */
package com.gizwits.gizwifisdk.protocol;

/**
 * A device's OTA reply; it keeps the reply's content.
 */
public class OTAContinueParse extends ProtocolBase {
    public OTAContinueParse(byte[] frame) {
        super(frame);
    }
}
