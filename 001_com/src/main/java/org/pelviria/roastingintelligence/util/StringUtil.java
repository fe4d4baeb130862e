package org.pelviria.roastingintelligence.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    /**
     * True for null, empty or whitespace-only strings.
     */
    public static boolean isBlank(String pString) {
        return pString == null || pString.length() == 0 || pString.trim().length() == 0;
    }

    public static String abbreviateString(String pString, int pMaxLen) {
        String result = pString;
        // Strings of 10 characters or fewer are never shortened. For an even pMaxLen the result is
        // exactly pMaxLen long: 30 characters with max 20 keep 9, add "...", and keep the last 8.
        if (pString != null && pString.length() > pMaxLen && pString.length() > 10) {
            int middle = pMaxLen / 2;
            result = pString.substring(0, middle - 1) + "..." + pString.substring(pString.length() - middle + 2);
        }
        return result;
    }
    
    
    /**
     * Turns each run of newline, carriage-return or form-feed characters into one <br /> and wraps
     * each http or https URL in a link with &, quotes and angle brackets escaped. All other text
     * is copied unchanged.
     */
    public static String toHtml(String text) {
		Pattern URL_PATTERN = Pattern.compile("[\\n\\r\\f]+|https?://\\S+");
		Matcher matcher = URL_PATTERN.matcher(text);
		
		StringBuffer html = new StringBuffer();
		while (matcher.find()) {
			String match = matcher.group();
			if (match.startsWith("http")) {
				String url = match.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
				// quoteReplacement stops a $ or backslash in the URL from being read as a group
				// reference.
				matcher.appendReplacement(html, Matcher.quoteReplacement(String.format("<a href=\"%1$s\">%1$s</a>", url)));
			} else {
				matcher.appendReplacement(html, "<br />");
			}
		}
		matcher.appendTail(html);

		return html.toString();
    }
}
