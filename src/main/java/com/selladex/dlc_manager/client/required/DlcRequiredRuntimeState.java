/*
 * Tracks, per identifier, a baseline latched from the first value seen and an optional user
 * override, in two static HashMaps; a change is pending when an override differs from its
 * baseline. Null or blank identifiers are never stored.
 */
package com.selladex.dlc_manager.client.required;

import java.util.HashMap;
import java.util.Map;

public final class DlcRequiredRuntimeState {
    private static final Map<String, Boolean> BASELINE = new HashMap<>();
    private static final Map<String, Boolean> OVERRIDE = new HashMap<>();

    private DlcRequiredRuntimeState() {}

    public static boolean getBaseline(String identifier, boolean current) {
        if (identifier == null || identifier.isBlank()) {
            return current;
        }
        // Only the first call stores a value, so getBaseline(id, true) followed by getBaseline(id,
        // false) returns true both times.
        BASELINE.putIfAbsent(identifier, current);
        return BASELINE.getOrDefault(identifier, current);
    }

    public static Boolean getOverride(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return null;
        }
        return OVERRIDE.get(identifier);
    }

    public static void setOverride(String identifier, Boolean value) {
        if (identifier == null || identifier.isBlank()) {
            return;
        }
        if (value == null) {
            OVERRIDE.remove(identifier);
        } else {
            OVERRIDE.put(identifier, value);
        }
    }

    public static boolean isPending(String identifier, boolean baseline) {
        Boolean override = getOverride(identifier);
        // A null override is never pending; the baseline compared here is the caller's argument,
        // not the stored map.
        return override != null && override != baseline;
    }

    public static boolean getDesired(String identifier, boolean current) {
        Boolean override = getOverride(identifier);
        return override != null ? override : current;
    }

    public static boolean hasPendingChanges() {
        for (Map.Entry<String, Boolean> e : OVERRIDE.entrySet()) {
            String id = e.getKey();
            Boolean override = e.getValue();
            Boolean base = BASELINE.get(id);
            // An override for an identifier that never had a baseline recorded also counts as
            // pending.
            if (override != null && (base == null || !override.equals(base))) {
                return true;
            }
        }
        return false;
    }
}
