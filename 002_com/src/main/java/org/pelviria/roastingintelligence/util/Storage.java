/*
 * Maps each numeric storage format to its register count and turns raw controller data into
 * doubles. S7 byte buffers go through extractS7 in one step. Register arrays take two steps:
 * extract joins one or two registers into an int, then decode scales it or reinterprets its bits
 * as a float.
 */
package org.pelviria.roastingintelligence.util;

import net.sourceforge.snap7.moka7.S7;

public enum Storage {

    FLOAT(2), INTEGER(2), INTEGER_16(1), DECIMAL1(2), DECIMAL1_16(1), DECIMAL2(2),
    DECIMAL2_16(1), DECIMAL3(2), DECIMAL3_16(1);

    /**
     * Number of 16-bit registers a value occupies: 2 for 32-bit formats and 1 for the _16 formats.
     */
    private final int registerCount;

    private Storage(int registerCount) {
        this.registerCount = registerCount;
    }

    public int getRegisterCount() {
        return this.registerCount;
    }

    /**
     * Reads from offset 0 of the buffer, and any DECIMAL2 or DECIMAL3 format reaches the
     * exception.
     */
    public double extractS7(byte[] buffer) {
        final double value;
        switch (this) {
            case FLOAT:
                value = S7.GetFloatAt(buffer, 0);
                break;
            case INTEGER:
            case DECIMAL1:
                value = S7.GetDIntAt(buffer, 0);
                break;
            case INTEGER_16:
            case DECIMAL1_16:
                value = S7.GetShortAt(buffer, 0);
                break;
            default:
                throw new IllegalStateException("Unsupported storage format");
        }
        // DECIMAL1 raw 253 becomes 25.3 after dividing by ten and rounding to one decimal.
        return DECIMAL1.equals(this) || DECIMAL1_16.equals(this) ? MathUtil.roundHalfToEven(value / 10, 1) : value;
    }

    public int extract(int[] registerValues, boolean bigEndian) {
        final int firstValue;
        final int secondValue;
        switch (this) {
            case INTEGER_16:
            case DECIMAL1_16:
            case DECIMAL2_16:
            case DECIMAL3_16:
                return registerValues[0];
            default:
                // With bigEndian and registers {0x0001, 0x0002}, firstValue is 0x0002 and
                // secondValue is 0x0001, giving 0x00010002.
                firstValue = registerValues[bigEndian ? 1 : 0];
                secondValue = registerValues[bigEndian ? 0 : 1];
                // This is ordering the values correctly no matter if we are dealing with
                // big or little endian
                return (secondValue << Short.SIZE) | firstValue;
        }
    }

    /**
     * DECIMAL2 with 1234 gives 12.34, and INTEGER passes through unchanged.
     */
    public double decode(int value) {
        switch (this) {
            case FLOAT:
                return Float.intBitsToFloat(value);
            case DECIMAL1:
            case DECIMAL1_16:
                return value / 10.0;
            case DECIMAL2:
            case DECIMAL2_16:
                return value / 100.0;
            case DECIMAL3:
            case DECIMAL3_16:
                return value / 1000.0;
            default:
                return value;
        }
    }
}
