package org.pelviria.roastingintelligence.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Decoding of Siemens S7 data block values (big-endian) as the generic S7 source reads them.
 */
class StorageTest {

    /**
     * Most significant byte first: 0x43578000 is the IEEE 754 single 215.5, and 0xFF85 is -123 as
     * signed 16-bit, giving -12.3.
     */
    @Test
    void decodesBigEndianPlcValues() {
        // REAL 215.5
        assertEquals(215.5, Storage.FLOAT.extractS7(new byte[] {0x43, 0x57, (byte) 0x80, 0x00}));
        // DINT 235 in tenths
        assertEquals(23.5, Storage.DECIMAL1.extractS7(new byte[] {0, 0, 0, (byte) 235}));
        // INT -123 in tenths (signed 16-bit)
        assertEquals(-12.3, Storage.DECIMAL1_16.extractS7(new byte[] {(byte) 0xFF, (byte) 0x85}));
    }

    @Test
    void rejectsFormatsWithoutS7Decoding() {
        assertThrows(IllegalStateException.class, () -> Storage.DECIMAL2.extractS7(new byte[4]));
    }
}
