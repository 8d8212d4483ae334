/*
 * Builds the upgrade frame with command 00 45 carrying a 4-byte offset, using the same header,
 * length and flag layout as the other upgrade frames.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.api.Utils;

public class OTAResetConstructor extends ProtocolBase {
    byte[] header = new byte[]{0x00, 0x00, 0x00, 0x03};
    byte[] len = new byte[]{};
    byte[] flag = new byte[]{0x00};
    byte[] cmd = new byte[]{0x00, 0x45};
    byte[] offset = new byte[4];
    byte[] rawData;

    /**
     * @param offset 偏移量
     */
    public OTAResetConstructor(int offset) {
        this.offset = Utils.intToByteArray(offset);
        // The length covers flag, command and offset: 1 + 2 + 4 = 7 when the offset array has four
        // bytes.
        int allLength = flag.length
                + cmd.length
                + this.offset.length;
        byte[] allLengthByte = Utils.hexStringToBytes(getLength(allLength));
        this.len = allLengthByte;

        rawData = byteMergerAll(
                header,
                allLengthByte,
                flag,
                cmd,
                this.offset);
    }


    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }
}
