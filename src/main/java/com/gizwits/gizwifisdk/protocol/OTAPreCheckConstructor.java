/*
 * Builds the pre-check frame for an upgrade, joined into rawData. It uses the same header, length
 * and flag layout as the other upgrade frames with command 00 43, followed by the key length and
 * key, the firmware version, the MD5 of the file, the file length and the CRC32 of the file.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.api.Utils;
import com.gizwits.gizwifisdk.log.SDKLog;

import java.util.zip.CRC32;

public class OTAPreCheckConstructor extends ProtocolBase {
    byte[] header = new byte[]{0x00, 0x00, 0x00, 0x03};
    byte[] len = new byte[]{};
    byte[] flag = new byte[]{0x00};
    byte[] cmd = new byte[]{0x00, 0x43};
    byte[] productKeyLen = new byte[1];
    byte[] productKey;
    byte[] firmwareVer = new byte[8];
    byte[] md5 = new byte[16];
    byte[] fileLen = new byte[4];
    byte[] crc = new byte[4];
    public byte[] rawData;

    /**
     * @param file        文件
     * @param productKey  pk
     * @param firmwareVer 固件版本号
     */
    public OTAPreCheckConstructor(byte[] file, String productKey, String firmwareVer) {

        this.firmwareVer = Utils.stringToBytes(firmwareVer, firmwareVer.length());
        this.productKey = Utils.stringToBytes(productKey, productKey.length());

        byte[] productKeyLenByte = Utils.intToByteArray(this.productKey.length);
        // Only the last of the four bytes is kept as the one-byte key length field.
        this.productKeyLen = new byte[]{productKeyLenByte[3]};

        this.fileLen = Utils.intToByteArray(file.length);
        SDKLog.e("startUpgrade:文件长度: " + ProtocolBase.bytesToHexString(fileLen, " "));

        this.md5 = Utils.byteToMD5Byte(file);


        // If the CRC cannot be computed, crc keeps its four zero bytes, so the frame keeps its
        // size.
        try {
            long crc32 = crc32(file);
            this.crc = Utils.intToByteArray((int) crc32);
        } catch (Exception e) {

        }

        // Every field after the length field is counted by its actual array length, so a change in
        // the size of any of them also changes the length sent.
        int allLength = flag.length + cmd.length + this.productKeyLen.length + this.productKey.length + this.firmwareVer.length + this.md5.length + this.fileLen.length + this.crc.length;
        byte[] allLengthByte = Utils.hexStringToBytes(getLength(allLength));

        rawData = byteMergerAll(header,
                allLengthByte,
                flag,
                cmd,
                this.productKeyLen,
                this.productKey,
                this.firmwareVer,
                this.md5,
                this.fileLen,
                this.crc);
    }

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    /**
     * The CRC32 value is an unsigned 32-bit number, returned as a long so it stays positive; the
     * int cast in the constructor keeps those same 32 bits.
     */
    public static long crc32(byte[] fileBuf) {
        CRC32 crc32 = new CRC32();
        crc32.update(fileBuf);
        return crc32.getValue();
    }
}
