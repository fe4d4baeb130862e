/*
 * Formats, but does not parse, Measure values as text: durations through a lazily created
 * DurationFormat that carries its own unit, and other amounts with at most two fraction digits
 * followed by a localized unit name, optionally shortened to a maximum length.
 */
package org.pelviria.roastingintelligence.util;

import com.pelviria.util.model.Unit;
import com.pelviria.util.text.DurationFormat;

import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;

import org.pelviria.roastingintelligence.model.Measure;

public final class MeasureFormat extends Format {

    private static final long serialVersionUID = -5404184860949765542L;

    public static MeasureFormat getInstance() {
        return new MeasureFormat();
    }

    public static MeasureFormat getInstance(int maxUnitLength) {
        return new MeasureFormat(maxUnitLength);
    }

    protected final NumberFormat _numberFormat;
    protected DurationFormat _durationFormat;
    
    private final int _maxUnitLength;

    private MeasureFormat() {
        this(-1);
    }

    private MeasureFormat(int maxUnitLength) {
        this._maxUnitLength = maxUnitLength;
        // Uses the default locale's number format as of construction.
        this._numberFormat = NumberFormat.getInstance();
        this._numberFormat.setMaximumFractionDigits(2);
    }

    public NumberFormat getNumberFormat() {
        return _numberFormat;
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos) {
        final Measure m = (Measure) obj;
        // A null measure appends nothing, but the cast comes first, so a non-Measure object throws
        // ClassCastException.
        if (m == null) {
            return sb;
        }

        final String val = formatValue(m);

        if (m.getUnit().equals(Unit.DURATION)) {
            // Duration already comes with the unit inside the value
            return sb.append(val);
        } else {
            return sb.append(String.format("%s %s", val, formatUnit(m)));
        }
    }

    public String formatValue(Measure m) {
        if (m.getUnit().equals(Unit.DURATION)) {
            if (_durationFormat == null) {
                _durationFormat = DurationFormat.getDurationInstance(true);
            }
            // The amount is scaled by 1000 before formatting, e.g. 90.5 becomes 90500.
            return _durationFormat.format(m.getAmount() * 1000);
        } else {
            final double amount = m.getAmount();
            // -0.0 == 0.0 is true, so negative zero is replaced and prints without a minus sign.
            return _numberFormat.format(amount == 0.0 ? 0.0 : amount);
        }
    }
    
    public String formatUnit(Measure m) {
        if (m == null || m.getUnit().equals(Unit.DURATION)) {
            return ""; // Duration already comes with the unit inside the value
        } else {
            String unit = Messages.m_(m.getUnit());
            // A non-positive limit, such as the default -1, disables shortening; with a limit of 4
            // a unit "Celsius" becomes "Cels.".
            if (_maxUnitLength > 0) {
                if (unit.length() > _maxUnitLength) {
                    unit = unit.substring(0, _maxUnitLength) + ".";
                }
            }
            return unit;
        }
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        throw new UnsupportedOperationException();
    }
}
