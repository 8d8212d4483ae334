/*
 * Checks three byte-level parsers and builders against hand-written hex. Advertisements are given
 * as segments, each a length byte that counts its type byte and data, padded with zeros to scan
 * size. BleConfigParse must find a MAC, a product key and a work status, and reject the device
 * when a non-empty filter list lacks its key. HardWareInfo reads fixed-width version fields and a
 * length-prefixed key out of a frame, leaving unread fields null. The OTA constructors must emit
 * exact frames whose length byte counts everything after it.
 */
package com.gizwits.gizwifisdk.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gizwits.gizwifisdk.api.Utils;
import com.gizwits.gizwifisdk.enumration.GizBleWorkStatusType;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The advertisement parser, the hardware info parser and the OTA frame builders.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * 32 hex digits, which is 16 bytes inside a segment.
     */
    private static final String PK = "00112233445566778899aabbccddeeff";

    /**
     * Spaces in the hex only group the bytes for reading and are stripped before conversion.
     */
    private static byte[] hex(String hex) {
        return Utils.hexStringToBytes(hex.replace(" ", ""));
    }

    // the advertisement a scan delivers: segments, then zero padding
    private static byte[] advertisement(String segments) {
        // 62 bytes in all; the "no end" case shows the parser rejects data without this trailing
        // padding.
        return Arrays.copyOf(hex(segments), 62);
    }

    /**
     * The second segment's length 0x1b = 27 covers the type byte, 7 bytes, 1 byte, the 16-byte key
     * and 2 bytes.
     */
    private static final String NEW_LAYOUT = "020106 1bff 06c82e184a9031 10" + PK + " 0101";

    @Test
    public void newLayoutGivesMacKeyAndStatusAndHonoursTheFilter() {
        // An empty filter list accepts any product key.
        BleConfigParse parse = new BleConfigParse(advertisement(NEW_LAYOUT), Collections.<String>emptyList());
        assertTrue(parse.getSuccess());
        assertEquals("C82E184A9031", parse.getMac());
        assertEquals(PK, parse.getProductKey());
        assertEquals(GizBleWorkStatusType.Working, parse.getWorkStatus());
        assertTrue(new BleConfigParse(advertisement(NEW_LAYOUT), Collections.singletonList(PK)).getSuccess());
        // A filter that holds only a different key makes the parse fail and leaves the product key
        // null.
        BleConfigParse other = new BleConfigParse(advertisement(NEW_LAYOUT), Collections.singletonList("ff" + PK.substring(2)));
        assertFalse(other.getSuccess());
        assertNull(other.getProductKey());
    }

    @Test
    public void oldLayoutReadsItsRawSegments() {
        // In this layout, 0x07 covers type plus a 6-byte MAC and 0x11 = 17 covers type plus the
        // 16-byte key; a null filter accepts any key.
        BleConfigParse parse = new BleConfigParse(
                advertisement("07ff c82e184a9031 11ff" + PK + " 02ff00"), null);
        assertTrue(parse.getSuccess());
        assertEquals("C82E184A9031", parse.getMac());
        assertEquals(PK, parse.getProductKey());
        assertEquals(GizBleWorkStatusType.OnBording, parse.getWorkStatus());
        // 0x19 = 25 is type, an 8-byte MAC and the key in one segment.
        BleConfigParse longMac = new BleConfigParse(advertisement("19ff 0102030405060708" + PK), null);
        // With an 8-byte MAC, the MAC comes back as the first 15 hex digits only.
        assertEquals("010203040506070", longMac.getMac());
        assertTrue(longMac.getSuccess());
        assertFalse("filtered key", new BleConfigParse(advertisement("19ff 0102030405060708" + PK),
                Collections.singletonList("ff" + PK.substring(2))).getSuccess());
        // The same 8-byte MAC, here with the key in a segment of its own.
        BleConfigParse eightByteMac = new BleConfigParse(advertisement("09ff 0102030405060708 11ff" + PK), null);
        assertEquals("010203040506070", eightByteMac.getMac());
        assertTrue(eightByteMac.getSuccess());
    }

    @Test
    public void brokenAdvertisementsAreRejected() {
        List<String> all = Collections.emptyList();
        assertFalse(new BleConfigParse(null, all).getSuccess());
        assertFalse("no end", new BleConfigParse(hex(NEW_LAYOUT), all).getSuccess());
        // 0x81 read as a Java byte is negative, and that length must not be followed.
        assertFalse("negative length", new BleConfigParse(advertisement("81ff 06c82e184a9031"), all).getSuccess());
        // A MAC segment with nothing after it fits neither layout.
        assertFalse("too short for a layout", new BleConfigParse(advertisement("07ff c82e184a9031"), all).getSuccess());
        assertFalse("7-byte mac", new BleConfigParse(advertisement("08ff 01020304050607 11ff" + PK), all).getSuccess());
        assertFalse("no key", new BleConfigParse(advertisement("1bff 06c82e184a9031 11" + PK + "00"), all).getSuccess());
    }

    private static byte[] hardwareFrame(byte[] content) {
        // The length counts the three command bytes plus the content.
        return ProtocolBase.byteMergerAll(hex("00000003"), hex(ProtocolBase.getLength(content.length + 3)),
                hex("000014"), content);
    }

    @Test
    public void hardwareInfoReadsItsFieldsAndKeepsMissingOnesNull() {
        byte[] key = PK.getBytes(StandardCharsets.US_ASCII);
        // Big-endian by ByteBuffer default: four 8-character versions, 16 zero bytes, a short 3
        // before 3 zero bytes, a short key length 32, the key, then 4 bytes of module info, 91
        // bytes in all.
        byte[] content = ByteBuffer.allocate(32 + 16 + 2 + 3 + 2 + key.length + 4)
                .put("MOD-HW01MOD-SW02MCU-HW03MCU-SW04".getBytes(StandardCharsets.US_ASCII)).put(new byte[16])
                .putShort((short) 3).put(new byte[3]).putShort((short) key.length).put(key)
                .put("ble4".getBytes(StandardCharsets.US_ASCII)).array();
        HardWareInfo info = new HardWareInfo(hardwareFrame(content));
        assertEquals("MOD-HW01", info.getModuleHardVer());
        assertEquals("MOD-SW02", info.getModuleSoftVer());
        assertEquals("MCU-HW03", info.getMcuHardVer());
        assertEquals("MCU-SW04", info.getMcuSoftVer());
        assertEquals(PK, info.getProductKey());
        assertEquals("ble4", info.getModuleInfo());
        // 60 bytes keeps the versions but stops 5 bytes into the key (32 + 16 + 2 + 3 + 2 = 55),
        // so the key is null.
        HardWareInfo cut = new HardWareInfo(hardwareFrame(Arrays.copyOf(content, 60)));
        assertEquals("MCU-SW04", cut.getMcuSoftVer());
        assertNull(cut.getProductKey());
        // At 49 bytes not even the first version field is read.
        HardWareInfo tooShort = new HardWareInfo(hardwareFrame(Arrays.copyOf(content, 49)));
        assertNull(tooShort.getModuleHardVer());
        // A null frame gives null for every field instead of throwing.
        assertNull(new HardWareInfo(null).getMcuSoftVer());
    }

    @Test
    public void otaFramesCarryTheirFields() {
        // The length byte 07 is three command bytes plus the four bytes of the offset, written
        // big-endian.
        assertArrayEquals(hex("00000003 07 00 0045 01020304"), new OTAResetConstructor(0x01020304).getRawData());
        // CRC-16/MODBUS of "123456789" is 0x4B37
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        // 0x12 = 18 is 3 + 2 + 2 + 2 + 9; only the low 16 bits of 0x10102 appear, followed by the
        // data length 9.
        assertArrayEquals(hex("00000003 12 00 0047 0102 0009 4b37 313233343536373839"),
                new OTAPackageConstructor(data, 0x10102).getRawData());
        byte[] big = new OTAPackageConstructor(new byte[256], 1).getRawData();
        // 265 is 256 data bytes plus 9, more than one length byte holds.
        assertArrayEquals("265 takes two length bytes", hex("00000003 8902 00 0047 0001 0100"), Arrays.copyOf(big, 13));
        assertEquals(4 + 2 + 265, big.length);
        byte[] check = new OTAPreCheckConstructor("abc".getBytes(StandardCharsets.US_ASCII), "pk", "v1").getRawData();
        // 0x20 = 32 is 3 + 1 + 2 + 2 + 16 + 4 + 4; the 16 bytes are the MD5 of "abc", the same
        // digest FileUtilsTest expects, and the last four bytes are the standard CRC-32 of "abc".
        assertArrayEquals(hex("00000003 20 00 0043 02 706b 7631 900150983cd24fb0d6963f7d28e17f72 00000003 352441c2"), check);
    }
}
