// Stand-in for moka7's S7 helper class (net.sourceforge.snap7.moka7), which no Maven registry serves.
// Siemens PLCs store values big-endian; these helpers read and write them in a byte buffer.

package net.sourceforge.snap7.moka7;

import java.nio.charset.StandardCharsets;

public final class S7 {

    public static final int S7AreaPE = 0x81;
    public static final int S7AreaPA = 0x82;
    public static final int S7AreaMK = 0x83;
    public static final int S7AreaDB = 0x84;

    private S7() {
    }

    /** Sets or clears bit {@code bit} (0..7) of the byte at {@code pos}. */
    public static void SetBitAt(byte[] buffer, int pos, int bit, boolean value) {
        int mask = 1 << (bit & 7);
        buffer[pos] = (byte) (value ? buffer[pos] | mask : buffer[pos] & ~mask);
    }

    /** Signed 16-bit INT. */
    public static int GetShortAt(byte[] buffer, int pos) {
        return (short) GetWordAt(buffer, pos);
    }

    /** Unsigned 16-bit WORD. */
    public static int GetWordAt(byte[] buffer, int pos) {
        return ((buffer[pos] & 0xFF) << 8) | (buffer[pos + 1] & 0xFF);
    }

    /** Signed 32-bit DINT. */
    public static int GetDIntAt(byte[] buffer, int pos) {
        return (GetWordAt(buffer, pos) << 16) | GetWordAt(buffer, pos + 2);
    }

    /** 32-bit IEEE 754 REAL. */
    public static float GetFloatAt(byte[] buffer, int pos) {
        return Float.intBitsToFloat(GetDIntAt(buffer, pos));
    }

    /** {@code maxLen} raw characters from {@code pos}. */
    public static String GetStringAt(byte[] buffer, int pos, int maxLen) {
        return new String(buffer, pos, maxLen, StandardCharsets.UTF_8);
    }

    public static void SetShortAt(byte[] buffer, int pos, int value) {
        buffer[pos] = (byte) (value >> 8);
        buffer[pos + 1] = (byte) value;
    }

    public static void SetFloatAt(byte[] buffer, int pos, float value) {
        int bits = Float.floatToIntBits(value);
        SetShortAt(buffer, pos, bits >> 16);
        SetShortAt(buffer, pos + 2, bits);
    }
}
