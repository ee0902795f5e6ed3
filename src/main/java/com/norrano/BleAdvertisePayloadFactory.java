/*
 * Builds the manufacturer-specific data of a BLE advertisement. It writes two fixed leading bytes,
 * then the tag id as six little-endian bytes, then a selector byte and one of three fixed 18-byte
 * tables picked by tone. isValidTagId limits ids to what those six bytes can carry.
 */
package com.norrano;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class BleAdvertisePayloadFactory {

    /**
     * This is 2^48 − 1, the largest value six bytes hold.
     */
    static final long MAX_TAG_ID = 281474976710655L;

    /**
     * Each of the three tables has 18 entries and is appended unchanged after its selector byte.
     */
    private static final List<Byte> AOA_TONE_39 = Arrays.asList(
            (byte) 0x7B,
            (byte) 0x4E,
            (byte) 0xCD,
            (byte) 0x60,
            (byte) 0xEB,
            (byte) 0x62,
            (byte) 0x22,
            (byte) 0x90,
            (byte) 0x2C,
            (byte) 0xEF,
            (byte) 0xF0,
            (byte) 0xC7,
            (byte) 0x8D,
            (byte) 0xD2,
            (byte) 0x57,
            (byte) 0xA1,
            (byte) 0x3D,
            (byte) 0xA7
    );

    private static final List<Byte> AOA_TONE_38 = Arrays.asList(
            (byte) 0xEF,
            (byte) 0xF0,
            (byte) 0xC7,
            (byte) 0x8D,
            (byte) 0xD2,
            (byte) 0x57,
            (byte) 0xA1,
            (byte) 0x3D,
            (byte) 0xA7,
            (byte) 0x66,
            (byte) 0xB0,
            (byte) 0x75,
            (byte) 0x31,
            (byte) 0x11,
            (byte) 0x48,
            (byte) 0x96,
            (byte) 0x77,
            (byte) 0xF8
    );

    private static final List<Byte> AOA_TONE_37 = Arrays.asList(
            (byte) 0x53,
            (byte) 0x33,
            (byte) 0xD8,
            (byte) 0xBA,
            (byte) 0x98,
            (byte) 0x08,
            (byte) 0x24,
            (byte) 0xCB,
            (byte) 0x3B,
            (byte) 0xFC,
            (byte) 0x71,
            (byte) 0xA3,
            (byte) 0xF4,
            (byte) 0x55,
            (byte) 0x68,
            (byte) 0xCF,
            (byte) 0xA9,
            (byte) 0x19
    );

    private BleAdvertisePayloadFactory() {
    }

    /**
     * Accepts the inclusive range 0 to MAX_TAG_ID and rejects negative ids.
     */
    static boolean isValidTagId(long tagId) {
        return tagId >= 0 && tagId <= MAX_TAG_ID;
    }

    /**
     * The result is always 27 bytes: 2 leading, 6 id, 1 selector and 18 table bytes. The id is not
     * range-checked here, so any bits above the sixth byte are dropped.
     */
    static byte[] createManufacturerData(long tagId, int tone) {
        List<Byte> manufacturerData = new ArrayList<>();
        manufacturerData.add((byte) 0x05);
        manufacturerData.add((byte) 0x2B);

        // Only the six low-order bytes of the tag id are sent, little-endian
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // For 0x010203040506 the buffer holds 06 05 04 03 02 01 00 00, and the loop below copies
        // the first six.
        buffer.putLong(tagId);
        byte[] tagIdBytes = buffer.array();
        for (int i = 0; i < 6; i++) {
            manufacturerData.add(tagIdBytes[i]);
        }

        // Only 39 and 38 select their own tables; 37 and any other value, such as 0 or 40, take
        // the last branch.
        if (tone == 39) {
            manufacturerData.add((byte) 0x00);
            manufacturerData.addAll(AOA_TONE_39);
        } else if (tone == 38) {
            manufacturerData.add((byte) 0x02);
            manufacturerData.addAll(AOA_TONE_38);
        } else {
            manufacturerData.add((byte) 0x03);
            manufacturerData.addAll(AOA_TONE_37);
        }

        // Copies the list into a primitive array, unboxing each element.
        byte[] data = new byte[manufacturerData.size()];
        for (int index = 0; index < manufacturerData.size(); index++) {
            data[index] = manufacturerData.get(index);
        }
        return data;
    }
}
