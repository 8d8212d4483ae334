/*
 * Parses a BLE advertising packet into a device mac, a product key and a work status, and sets
 * success only when both mac and key were found. The constructor splits the packet into
 * length-prefixed segments, strips the leading 0xff byte from each segment that has one, and joins
 * what is left. The length of that joined buffer picks the parser: 22 to 24 bytes go to
 * oldParseAdv on the raw segments, more than 24 go to parseAdv on the joined buffer, and anything
 * shorter parses nothing. Both parsers pass each key through the optional filter list in
 * isMatchPk.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.api.Utils;
import com.gizwits.gizwifisdk.enumration.GizBleWorkStatusType;

import java.util.ArrayList;
import java.util.List;

public class BleConfigParse extends ProtocolBase {
    private String mac;

    private String productKey;

    private boolean success = false;

    /**
     * Stays at OnBording unless a status entry is found in the packet.
     */
    private GizBleWorkStatusType workStatus = GizBleWorkStatusType.OnBording;

    /**
     * Product keys to accept; null or empty accepts any key. It is set only after the null check
     * on the packet, so it stays null when no packet is given.
     */
    private List<String> filterPkList;

    public BleConfigParse(byte[] detailByte, List<String> filterPkList) {
        if (detailByte == null)
            return;
        this.filterPkList = filterPkList;
        byte[] newProtocolBytes = new byte[0];
        //广播包各段数据
        List<byte[]> details = new ArrayList<byte[]>();
        try {
            int index = 0;
            // Each segment is one length byte followed by that many bytes, and a zero length ends
            // the packet. Example: 03 ff 01 02 00 yields the segment ff 01 02, adds 01 02 to the
            // joined buffer, moves index to 4 and stops on the 00. Running past the array end, or
            // a negative length byte, throws into the catch below, so nothing is parsed and
            // success stays false.
            while (detailByte[index] != 0x00) {
                byte[] tmpByte = new byte[detailByte[index]];
                System.arraycopy(detailByte, index + 1, tmpByte, 0, tmpByte.length);
                details.add(tmpByte);
                //如果是新协议版，就剔除定制头
                if ((tmpByte[0] & 0xff) == 0xff) {
                    byte[] newByte = new byte[tmpByte.length - 1];
                    System.arraycopy(tmpByte, 1, newByte, 0, newByte.length);
                    newProtocolBytes = byteMergerAll(newProtocolBytes, newByte);
                }
                index = index + tmpByte.length + 1;
            }
        } catch (Exception e) {
            return;
        }

        if (newProtocolBytes.length >= 22 && newProtocolBytes.length <= 24) {
            //如果新协议头解出来是22,23,24长度，认为是旧版的，兼容解析
            oldParseAdv(details);
        }

        if (newProtocolBytes.length > 24) {//新版协议
            parseAdv(newProtocolBytes);
        }

        // A key rejected by the filter leaves productKey null, so such a device also reports no
        // success.
        if (mac != null && productKey != null) {
            success = true;
        }
    }

    /**
     * 解析新版协议的广播数据，得到mac、productKey和工作状态
     *
     * @param bytes 解析出来的数组
     */
    private void parseAdv(byte[] bytes) {
        // The joined buffer is itself a list of length-prefixed entries, read by entry length: 6
        // to 8 bytes is the mac, 16 bytes the key and 1 byte the status. Other lengths are
        // skipped, and a later entry of the same kind overwrites an earlier one.
        if (bytes == null) return;
        if (bytes.length == 0) return;
        int index = 0;
        while (index <= bytes.length - 1) {
            int len = bytes[index];
            // A zero or negative length, or an entry running past the buffer, stops the scan and
            // keeps what was found so far.
            if (len > 0 && bytes.length >= index + len + 1) {
                byte[] tmpBytes = new byte[len];
                System.arraycopy(bytes, index + 1, tmpBytes, 0, tmpBytes.length);
                if (len >= 6 && len <= 8) {
                    String mac = bytesToHexString(tmpBytes, "");
                    // Each byte becomes two hex digits, so an 8-byte mac gives 16 characters cut
                    // to 15, while 6 and 7 bytes stay at 12 and 14.
                    if (mac.length() == 16) {
                        mac = mac.substring(0, 15);
                    }
                    this.mac = mac;
                }
                if (len == 0x10) {
                    // Lowercased so the key is compared with the filter entries in a single form.
                    String pk = bytesToHexString(tmpBytes, "").toLowerCase();
                    if (isMatchPk(pk)) {
                        this.productKey = pk;
                    }
                }
                if (len == 1) {
                    this.workStatus = GizBleWorkStatusType.valueOf(tmpBytes[0] & 0xff);
                }
            } else {
                break;
            }
            index += len + 1;
        }
    }

    /**
     * Matching uses List.contains, so a filter entry must equal the lowercase hex key exactly.
     */
    private boolean isMatchPk(String pk) {
        if (this.filterPkList == null || this.filterPkList.size() == 0) {
            return true;
        } else {
            if (this.filterPkList.contains(pk)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 修复老版本解析，去兼容历史版本
     * 根据从广播包解出来的各段数据解析mac、productKey和工作状态
     *
     * @param details
     */
    private void oldParseAdv(List<byte[]> details) {

        for (int i = 0; i < details.size(); i++) {
            byte[] detail = details.get(i);
            // Old layout: only segments led by 0xff count. Length 7 is a 6-byte mac, 9 an 8-byte
            // mac, 17 is a 16-byte key, 25 is an 8-byte mac followed by the key, and 2 is the
            // status byte.
            if ((detail[0] & 0xff) == 0xff
                    && (detail.length == 7 || detail.length == 9)) {
                if (detail.length == 7) {
                    byte[] macByte = new byte[6];
                    System.arraycopy(detail, 1, macByte, 0, 6);
                    this.mac = Utils.bytesToHexString(macByte, "");
                } else if (detail.length == 9) {
                    byte[] macByte = new byte[8];
                    System.arraycopy(detail, 1, macByte, 0, 8);
                    this.mac = Utils.bytesToHexString(macByte, "").substring(0, 15);
                }
            }
            if ((detail[0] & 0xff) == 0xff
                    && detail.length == 17) {
                byte[] pkByte = new byte[16];
                System.arraycopy(detail, 1, pkByte, 0, 16);
                String pk = Utils.bytesToHexString(pkByte, "").toLowerCase();
                if (isMatchPk(pk)) {
                    this.productKey = pk;
                }
            }
            if ((detail[0] & 0xff) == 0xff
                    && detail.length == 25) {
                byte[] macByte = new byte[8];
                System.arraycopy(detail, 1, macByte, 0, 8);
                this.mac = Utils.bytesToHexString(macByte, "").substring(0, 15);
                byte[] pkByte = new byte[16];
                System.arraycopy(detail, 9, pkByte, 0, 16);
                String pk = Utils.bytesToHexString(pkByte, "").toLowerCase();
                if (isMatchPk(pk)) {
                    this.productKey = pk;
                }
            }
            if ((detail[0] & 0xff) == 0xff
                    && detail.length == 2) {
                this.workStatus = GizBleWorkStatusType.valueOf(detail[1] & 0xff);
            }
        }
    }

    public boolean getSuccess() {
        return success;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getMac() {
        return mac;
    }

    public GizBleWorkStatusType getWorkStatus() {
        return workStatus;
    }


}
