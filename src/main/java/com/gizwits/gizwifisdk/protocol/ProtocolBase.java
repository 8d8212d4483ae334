/*
 * Holds one frame's content for the frame parsers and offers the helpers that frame builders
 * share: hex, byte joining, the length field and two-byte integers. The constructor finds the
 * content by skipping the variable-length length field. It never reads the length's value, so the
 * content always runs to the end of the frame. Only content is parcelled.
 */
package com.gizwits.gizwifisdk.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import com.gizwits.gizwifisdk.api.Utils;

/**
 * Base of the frame parsers and builders. A frame is: header 00 00 00 03, the length (7 bits a
 * byte, low first, high bit = more), flag (1), command (2), content.
 */
public class ProtocolBase implements Parcelable {
    private static final int HEAD_LENGTH = 4;

    /**
     * The frame's bytes after header, length, flag and command; null without a frame, empty when
     * the frame ends before its content.
     */
    protected byte[] content;

    public ProtocolBase() {
    }

    public ProtocolBase(byte[] frame) {
        if (frame == null) {
            return;
        }
        // Starts after the four header bytes without reading them and stops on the last length
        // byte, the first without the high bit.
        int index = HEAD_LENGTH;
        while (index < frame.length && (frame[index] & 0x80) != 0) {
            index++;
        }
        // Adds one for that last length byte, one for the flag and two for the command. Example:
        // length byte 05 gives start 8, and length bytes C8 01 give start 9. A frame shorter than
        // start gives empty content.
        int start = Math.min(index + 1 + 1 + 2, frame.length);
        content = new byte[frame.length - start];
        System.arraycopy(frame, start, content, 0, content.length);
    }

    public static String bytesToHexString(byte[] src, String separator) {
        return Utils.bytesToHexString(src, separator);
    }

    public static byte[] byteMergerAll(byte[]... values) {
        int length = 0;
        for (byte[] value : values) {
            length += value.length;
        }
        byte[] all = new byte[length];
        int position = 0;
        for (byte[] value : values) {
            System.arraycopy(value, 0, all, position, value.length);
            position += value.length;
        }
        return all;
    }

    /**
     * The length field in hex: 7 bits a byte, low part first, the high bit set on all but the last.
     */
    public static String getLength(int length) {
        StringBuilder hex = new StringBuilder();
        do {
            int part = length % 128;
            length /= 128;
            // Example: 200 gives "C801" (72 + 128, then 1); 127 gives "7F" and 0 gives "00".
            hex.append(String.format("%02X", length > 0 ? part + 128 : part));
        } while (length > 0);
        return hex.toString();
    }

    /**
     * Two bytes, big-endian.
     */
    public static int bytesToInt(byte[] bytes) {
        // {0x01, 0x02} gives 258.
        return ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(content);
    }
}
