/*
 * Builds one firmware-upgrade data frame and joins it into rawData. The frame holds a fixed 4-byte
 * header, an encoded length, a flag byte and command 00 47, then the package number, the data
 * length, a CRC16 of the data and the data itself.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.api.Utils;
import com.gizwits.gizwifisdk.log.SDKLog;

public class OTAPackageConstructor extends ProtocolBase {
    byte[] header = new byte[]{0x00, 0x00, 0x00, 0x03};
    byte[] len = new byte[]{};
    byte[] flag = new byte[]{0x00};
    byte[] cmd = new byte[]{0x00, 0x47};
    byte[] packageNum = new byte[2];
    byte[] packageLen = new byte[2];
    byte[] packageCRC16 = new byte[2];
    byte[] packageData;

    byte[] rawData;

    /**
     * @param packageData 升级包数据
     * @param packageNum  当前包序号
     */
    public OTAPackageConstructor(byte[] packageData, int packageNum) {
        // Only the last two of the four bytes from intToByteArray are kept, both here and for the
        // data length below, so each value must fit in two bytes.
        byte[] numByte = Utils.intToByteArray(packageNum);
        this.packageNum = new byte[]{numByte[2], numByte[3]};
        byte[] lenByte = Utils.intToByteArray(packageData.length);
        this.packageLen = new byte[]{lenByte[2], lenByte[3]};
        this.packageCRC16 = Utils.getByteCrc16(packageData);
        this.packageData = packageData;

        // The length covers everything after the length field itself and counts the CRC by its
        // actual array length. With 2-byte fields, a 128-byte chunk gives 1 + 2 + 2 + 2 + 2 + 128
        // = 137.
        int allLength = flag.length
                + cmd.length
                + this.packageNum.length
                + this.packageLen.length
                + packageCRC16.length
                + packageData.length;
        byte[] allLengthByte = Utils.hexStringToBytes(getLength(allLength));
        SDKLog.e("allLengthallLength" + Integer.toHexString(allLength));
        SDKLog.e("allLengthallLength" + allLength);
        SDKLog.e("allLengthallLength" + ProtocolBase.bytesToHexString(allLengthByte, " "));
        len = allLengthByte;

        rawData = byteMergerAll(
                header,
                allLengthByte,
                flag,
                cmd,
                this.packageNum,
                this.packageLen,
                packageCRC16,
                packageData);
    }


    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }
}
