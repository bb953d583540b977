/*
 * Turns a DLC item or identifier into a user-facing name, trying the display name for the current
 * language, then en_us, then any entry, then a fallback.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.Map;

final class DlcDisplayNameUtil {
    private DlcDisplayNameUtil() {
    }

    static String resolveDisplayName(DlcItem item) {
        if (item == null) {
            return "";
        }
        // The item's own name is the fallback when it has no display names.
        return resolveDisplayName(item, item.getName());
    }

    static String resolveDisplayName(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return "";
        }
        DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
        if (item == null) {
            // Identifiers with no known item are shown unchanged.
            return identifier;
        }
        return resolveDisplayName(item, identifier);
    }

    private static String resolveDisplayName(DlcItem item, String fallback) {
        Map<String, String> names = item.getDisplayNames();
        if (names == null || names.isEmpty()) {
            return fallback == null ? "" : fallback;
        }
        String lang = CrossPlatformRuntime.languageCode();
        if (names.containsKey(lang)) {
            return names.get(lang);
        }
        if (names.containsKey("en_us")) {
            return names.get("en_us");
        }
        // The map is non-empty here, so this yields whichever value the map iterates first.
        return names.values().stream().findFirst().orElse(fallback == null ? "" : fallback);
    }
}
