/*
 * Finds the first "x.y.z+x.y.z" pair in free text and splits it into a base and a dlc version,
 * each allowing a suffix. Because a suffix may itself contain '+', the greedy first group splits
 * at the last '+' that can start the second version: "1.2.3+4.5.6+7.8.9" gives base "1.2.3+4.5.6"
 * and dlc "7.8.9", while "Pack 1.2.3+4.5.6" gives "1.2.3" and "4.5.6".
 */
package com.selladex.dlc_manager.client.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DlcServerVersionUtil {
    private static final Pattern VERSION_PATTERN = Pattern.compile(
            "(\\d+\\.\\d+\\.\\d+(?:[A-Za-z0-9._+-]*)?)\\+" +
                    "(\\d+\\.\\d+\\.\\d+(?:[A-Za-z0-9._+-]*)?)"
    );

    private DlcServerVersionUtil() {
    }

    /**
     * Returns null for null, blank or non-matching text, so callers must check the result.
     */
    public static VersionPair parse(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        Matcher matcher = VERSION_PATTERN.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        String base = matcher.group(1);
        String dlc = matcher.group(2);
        if (base == null || base.isBlank() || dlc == null || dlc.isBlank()) {
            return null;
        }
        return new VersionPair(base, dlc);
    }

    public static final class VersionPair {
        public final String base;
        public final String dlc;

        public VersionPair(String base, String dlc) {
            this.base = base;
            this.dlc = dlc;
        }
    }
}
