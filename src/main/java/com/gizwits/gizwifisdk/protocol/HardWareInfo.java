/*
 * Decodes a device hardware-info reply into version strings, a product key and module info. The
 * constructor walks this.content with a running index: four 8-byte ASCII fields, 16 skipped bytes,
 * a 2-byte length and that many skipped bytes, a 2-byte key length and the key, and whatever is
 * left as module info. hasBytes guards the reads, and a failed check returns early, so fields
 * decoded before it keep their values and later ones stay null.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.api.Utils;
import com.gizwits.gizwifisdk.log.SDKLog;

public class HardWareInfo extends ProtocolBase {

    /**
     * mcu硬件版本
     */
    public String mcuHardVer;
    /**
     * 模组硬件版本
     */
    public String moduleHardVer;
    /**
     * mcu固件版本
     */
    public String mcuSoftVer;
    /**
     * 模组固件版本
     */
    public String moduleSoftVer;
    /**
     * pk
     */
    public String productKey;
    /**
     * 模块信息
     */
    public String moduleInfo;

    public HardWareInfo(byte[] content) {
        super(content);
        int index = 0;
        SDKLog.e("startUpgrade:HardWareInfo:" + Utils.bytesToHexString(content, " "));
        // These 50 bytes cover the four version fields, the 16 skipped bytes and the first length
        // field together, so those reads need no further checks.
        if (!hasBytes(index, 8 * 4 + 16 + 2)) {
            return;
        }
        byte[] temp = new byte[8];
        System.arraycopy(this.content, index, temp, 0, 8);
        // Module versions come before MCU versions in the payload, unlike the field order above.
        setModuleHardVer(bytesASCIIToString(temp));
        index += 8;

        temp = new byte[8];
        System.arraycopy(this.content, index, temp, 0, 8);
        setModuleSoftVer(bytesASCIIToString(temp));
        index += 8;

        temp = new byte[8];
        System.arraycopy(this.content, index, temp, 0, 8);
        setMcuHardVer(bytesASCIIToString(temp));
        index += 8;

        temp = new byte[8];
        System.arraycopy(this.content, index, temp, 0, 8);
        setMcuSoftVer(bytesASCIIToString(temp));
        index += 8;
        index += 16;    // 跳过16字节
        temp = new byte[2];
        System.arraycopy(this.content, index, temp, 0, 2);
        // This is the length of a block that is skipped without being decoded; with a length of 0,
        // the key length sits at offset 50.
        int lenInt = bytesToInt(temp);
        index += 2;
        if (!hasBytes(index, lenInt)) {
            return;
        }
        index += lenInt;
        if (!hasBytes(index, 2)) {
            return;
        }
        temp = new byte[2];
        System.arraycopy(this.content, index, temp, 0, 2);
        int productKeyLen = bytesToInt(temp);  // product key长度
        index += 2;
        if (!hasBytes(index, productKeyLen)) {
            return;
        }
        temp = new byte[productKeyLen];     // 取productKey
        System.arraycopy(this.content, index, temp, 0, productKeyLen);
        index += productKeyLen;
        setProductKey(bytesASCIIToString(temp));
        // Module info takes all remaining bytes and is empty when the key ends the payload.
        int moduleInfoLen = this.content.length - index;
        temp = new byte[moduleInfoLen];
        System.arraycopy(this.content, index, temp, 0, moduleInfoLen);    // 取模块信息
        setModuleInfo(bytesASCIIToString(temp));
    }

    /**
     * Also returns false for a negative index or count, which keeps a bad length field from
     * reaching arraycopy.
     */
    private boolean hasBytes(int index, int count) {
        return this.content != null && index >= 0 && count >= 0
                && this.content.length - index >= count;
    }

    /**
     * Casts each byte straight to a char, so zero padding in a fixed 8-byte field stays in the
     * string as NUL characters.
     */
    private String bytesASCIIToString(byte[] temp) {
        String s = "";
        for (int i = 0; i < temp.length; i++) {
            s += (char) temp[i];
        }
        return s;
    }

    public String getMcuHardVer() {
        return mcuHardVer;
    }

    public void setMcuHardVer(String mcuHardVer) {
        this.mcuHardVer = mcuHardVer;
    }

    public String getModuleHardVer() {
        return moduleHardVer;
    }

    public void setModuleHardVer(String moduleHardVer) {
        this.moduleHardVer = moduleHardVer;
    }

    public String getMcuSoftVer() {
        return mcuSoftVer;
    }

    public void setMcuSoftVer(String mcuSoftVer) {
        this.mcuSoftVer = mcuSoftVer;
    }

    public String getModuleSoftVer() {
        return moduleSoftVer;
    }

    public void setModuleSoftVer(String moduleSoftVer) {
        this.moduleSoftVer = moduleSoftVer;
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getModuleInfo() {
        return moduleInfo;
    }

    public void setModuleInfo(String moduleInfo) {
        this.moduleInfo = moduleInfo;
    }
}
