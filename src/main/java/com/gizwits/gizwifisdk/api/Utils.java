/*
 * Gathers static helpers used across the SDK: hex and integer conversions, mac comparison,
 * sequence numbers, a CRC, fixed-length string bytes, MD5 and two system checks. They keep no
 * state except the sequence counter, which every caller in the process shares.
 */
package com.gizwits.gizwifisdk.api;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.Process;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Utils {
    /**
     * Starts at 0, so the first getSn returns 1; incrementAndGet gives each thread its own number
     * and wraps to negative after Integer.MAX_VALUE.
     */
    private static final AtomicInteger sn = new AtomicInteger();

    /**
     * Upper-case hex, two digits a byte, joined by separator; "" for null.
     */
    public static String bytesToHexString(byte[] src, String separator) {
        if (src == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < src.length; i++) {
            if (i > 0) {
                hex.append(separator);
            }
            // & 0xff prints negative bytes as two digits: {0x0A, (byte) 0xFF} with ":" gives
            // "0A:FF".
            hex.append(String.format("%02X", src[i] & 0xff));
        }
        return hex.toString();
    }

    /**
     * Reads two hex digits a byte, either case: "0aFF" gives {0x0A, 0xFF}. An odd last digit is
     * dropped, a non-hex pair throws NumberFormatException, and hex must not be null.
     */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Whether two macs (or product keys) are the same, case and ':' ignored; null equals only null.
     */
    public static boolean isMacEqual(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Every ':' is removed before comparing, so "aa:bb:cc" and "AABBCC" are equal.
        return a.replace(":", "").equalsIgnoreCase(b.replace(":", ""));
    }

    /**
     * Four bytes, big-endian.
     */
    public static byte[] toHH(int value) {
        return intToByteArray(value);
    }

    /**
     * Shifts put the top byte first: 258 gives 00 00 01 02, and toInt turns that back into 258.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Four bytes, big-endian.
     */
    public static int toInt(byte[] bytes) {
        // Needs at least four bytes and reads only the first four.
        return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    }

    /**
     * A new sequence number each call.
     */
    public static int getSn() {
        return sn.incrementAndGet();
    }

    /**
     * CRC-16/MODBUS (polynomial 0xA001 reflected, start 0xFFFF), high byte first.
     */
    public static byte[] getByteCrc16(byte[] data) {
        // Each byte is folded in low bit first against the reflected polynomial; an empty array
        // leaves the start value and returns FF FF.
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        // Always two bytes, crc >> 8 first.
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }

    /**
     * The string's UTF-8 bytes in an array of the given length, cut or zero-padded.
     */
    public static byte[] stringToBytes(String value, int length) {
        byte[] bytes = new byte[length];
        // Example: "abcdef" with length 4 keeps the first four bytes, and "ab" with length 4 is
        // followed by two zeros; a multi-byte character may be cut in the middle.
        byte[] src = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(src, 0, bytes, 0, Math.min(length, src.length));
        return bytes;
    }

    public static byte[] byteToMD5Byte(byte[] data) {
        try {
            // Always 16 bytes; the checked exception is rethrown unchecked, so callers need no
            // try.
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether this app's process is not in the foreground.
     */
    public static boolean isApkBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // A null list or a list without this pid counts as background. Only IMPORTANCE_FOREGROUND
        // counts as foreground, so a visible but not foreground process is background.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    /**
     * True while the screen is on (the device is interactive): the engine scans only then.
     */
    public static boolean isScreenLock(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }
}
