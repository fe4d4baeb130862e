/*
 * Static numeric helpers: rounding longs to multiples of ten-based steps, rounding doubles
 * half-to-even at a decimal position, trimming BigDecimal zeros and splitting a total into shares.
 */
package org.pelviria.roastingintelligence.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class MathUtil {

    private MathUtil() {
    }

    public static long roundLong(long val, long tens) {
        if ((tens <= 0) || (tens % 10 != 0)) {
            throw new IllegalArgumentException("tens need to be a multiple of and >= 10");
        }
        // Adding half the step before integer division rounds halves up for non-negative values:
        // 1250 with 100 gives 1300, 1249 gives 1200.
        return (val + tens / 2) / tens * tens;
    }

    public static long floorLong(long val, long tens) {
        if ((tens <= 0) || (tens % 10 != 0)) {
            throw new IllegalArgumentException("tens need to be a multiple of and >= 10");
        }
        // Integer division truncates toward zero: 1299 with 100 gives 1200.
        return val / tens * tens;
    }
    
    public static double roundHalfToEven(double val, int frac) {
        if (frac < 0) {
            throw new IllegalArgumentException("precision has to be equal to or greater than 0");            
        }
        final double mod = Math.pow(10, frac);
        // Math.rint breaks ties to even: 2.5 gives 2.0 and 3.5 gives 4.0; with frac 1, 0.25 scales
        // to 2.5, rounds to 2 and returns 0.2.
        return Math.rint(val * mod) / mod; 
    }

    public static double roundHalfToEven(double val) {
        return roundHalfToEven(val, 0);
    }

    public static BigDecimal d(String val) {
        return new BigDecimal(val);
    }

    public static BigDecimal stripTrailingFractionZeros(BigDecimal bd) {
        BigDecimal n = bd.stripTrailingZeros();
        // stripTrailingZeros turns 100 into 1E+2 with scale -2; resetting the scale to 0 restores
        // 100, while 1.500 still becomes 1.5.
        if (n.scale() < 0) {
            n = n.setScale(0);
        }
        return n;
    }

    public static BigDecimal[] distribute(BigDecimal total, BigDecimal[] amounts) {
        // Shares are rounded to 3 fractional digits; the last element takes whatever remains
        BigDecimal remaining = total;
        final BigDecimal[] res = new BigDecimal[amounts.length];

        for (int i = 0; i < amounts.length; i++) {
            BigDecimal pct = amounts[i];

            // Each element but the last takes its fraction of the total rounded to 3 places when
            // that is less than what remains, otherwise all that remains; the last always takes
            // the rest, so the shares sum to the total. E.g. 10 with 0.333, 0.333, 0.334 gives
            // 3.33, 3.33, 3.34.
            BigDecimal take = remaining;
            if (BigDecimal.ZERO.compareTo(remaining) < 0) {
                if (i < amounts.length - 1) {
                    BigDecimal need = pct.multiply(total);
                    if (need.compareTo(remaining) < 0) {
                        take = need.setScale(3, RoundingMode.HALF_EVEN);
                    }
                }
            }
            remaining = remaining.subtract(take);
            res[i] = stripTrailingFractionZeros(take);
        }
        return res;
    }

    public static List<BigDecimal> distribute(BigDecimal total, Collection<BigDecimal> percentages) {
        return Arrays.asList(distribute(total, percentages.toArray(new BigDecimal[percentages.size()])));
    }
}
