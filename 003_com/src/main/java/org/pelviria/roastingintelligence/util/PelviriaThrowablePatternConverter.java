/*
 * Log4j pattern converter plugin under the "cropEx" key that appends an event's throwable and its
 * cause chain, trimmed by level. newInstance returns one shared instance whatever the options.
 * Each cause gets "Caused by: " and the frames it shares with the preceding throwable's trace at
 * the bottom are collapsed into a "... n more" line. At WARN, cause traces are replaced by a frame
 * count, and at INFO and WARN runs of frames outside the org.pelviria and com.pelviria packages
 * become "... n omitted ..." lines.
 */
package org.pelviria.roastingintelligence.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

@Plugin(name = "PelviriaThrowablePatternConverter", category = "Converter")
@ConverterKeys( { "cropEx" })
public final class PelviriaThrowablePatternConverter extends LogEventPatternConverter {
    private final static String LINE_SEPARATOR = System.lineSeparator();
    private final static PelviriaThrowablePatternConverter INSTANCE = new PelviriaThrowablePatternConverter();

    private PelviriaThrowablePatternConverter() {
        super("PelviriaThrowable", "cropEx");
    }

    public static PelviriaThrowablePatternConverter newInstance(final String[] options) {
        return INSTANCE;
    }

    @Override
    public void format(final LogEvent event, final StringBuilder toAppendTo) {
        final Throwable t = event.getThrown();
        // Events without a throwable append nothing, not even a line separator.
        if (t == null) {
            return;
        }

        appendThrowable(event.getLevel(), t, toAppendTo);
        toAppendTo.append(LINE_SEPARATOR);
    }

    private static void appendThrowable(final Level level, final Throwable throwable, final StringBuilder stringBuilder) {
        // WARN prints only the top throwable's trace and replaces each cause's trace with a count;
        // INFO and WARN also hide frames outside the org.pelviria and com.pelviria packages.
        final boolean omitCauseStackTrace = Level.WARN.equals(level);
        final boolean filterStackTrace = Level.INFO.equals(level) || Level.WARN.equals(level);

        StackTraceElement[] previousTrace = null;
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            final StackTraceElement[] trace = t.getStackTrace();
            
            // Count the frames at the end of the current trace that are shared with the end of the previous
            // throwable's trace, this is the content of "..n more" at bottom of the trace
            int m = trace.length - 1;
            int framesCommon = 0;
            if (previousTrace != null) {
                stringBuilder.append("Caused by: ");
                int n = previousTrace.length - 1;
                // Compares from the bottom: a previous trace of 10 frames and a current one of 8
                // whose last 6 match leave m at 1, so framesCommon is 8 - 1 - 1 = 6, frames 0 and
                // 1 print and "... 6 more" follows.
                while (m >= 0 && n >= 0 && trace[m].equals(previousTrace[n])) {
                    m--;
                    n--;
                }
                framesCommon = trace.length - 1 - m;
            }
            stringBuilder.append(t);
            stringBuilder.append(LINE_SEPARATOR);
            if (previousTrace != null && omitCauseStackTrace) {
                stringBuilder.append("\t... ");
                // The count is the whole trace length, including frames shared with the previous
                // throwable.
                stringBuilder.append(trace.length);
                stringBuilder.append(" omitted ... (log level is ").append(level).append(")");
                stringBuilder.append(LINE_SEPARATOR);
            } else {
                // Display the trace up to the first frame shared with the previous throwable
                
                int filterCounter = 0;
                for (int i = 0; i <= m; ++i) {
                    String line = trace[i].getClassName();
                    // Skipped frames are counted and flushed as one omitted line before the next
                    // printed frame.
                    if (filterStackTrace && !line.startsWith("org.pelviria") && !line.startsWith("com.pelviria")) {
                        ++filterCounter;
                        continue;
                    }
                    
                    if (filterCounter > 0) {
                        stringBuilder.append("\t... ");
                        stringBuilder.append(filterCounter);
                        stringBuilder.append(" omitted ...");
                        stringBuilder.append(LINE_SEPARATOR);
                        filterCounter = 0;
                    }
                    
                    stringBuilder.append("\tat ");
                    stringBuilder.append(trace[i]);
                    stringBuilder.append(LINE_SEPARATOR);
                }
                // Skipped frames still pending at the end merge with the shared frames into one
                // count, e.g. 2 skipped plus 6 shared prints "... 8 more".
                if (filterCounter + framesCommon != 0) {
                    stringBuilder.append("\t... ");
                    stringBuilder.append(filterCounter + framesCommon);
                    stringBuilder.append(" more");
                    stringBuilder.append(LINE_SEPARATOR);
                }
            }
            // Each cause is compared only with the trace of the throwable directly before it.
            previousTrace = trace;
        }
    }
}
