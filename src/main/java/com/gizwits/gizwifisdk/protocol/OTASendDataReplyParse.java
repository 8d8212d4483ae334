/*
 * Adds nothing to ProtocolBase; the parent's constructor extracts the reply's content.
 */
package com.gizwits.gizwifisdk.protocol;

/**
 * A device's OTA reply; it keeps the reply's content.
 */
public class OTASendDataReplyParse extends ProtocolBase {
    public OTASendDataReplyParse(byte[] frame) {
        super(frame);
    }
}
