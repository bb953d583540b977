/*
 * Looks up, reads, tests and removes JSON object members by key without regard to case. A missing
 * key or a value of the wrong kind gives null instead of an exception. Every lookup goes through
 * findKey, which tries the exact key before scanning.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

// Case-insensitive lookups in JSON objects (hand-written configs vary the case of their keys).
public final class JsonCaseUtil {
    private JsonCaseUtil() {
    }

    /**
     * An exact match wins. Otherwise the first key in the object's iteration order that equals the
     * key ignoring case is used, so with both "Base" and "BASE" present, a lookup of "base" gets
     * whichever comes first.
     */
    private static String findKey(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        if (obj.has(key)) {
            return key;
        }
        for (String candidate : obj.keySet()) {
            if (candidate.equalsIgnoreCase(key)) {
                return candidate;
            }
        }
        return null;
    }

    public static JsonElement getIgnoreCase(JsonObject obj, String key) {
        String found = findKey(obj, key);
        return found == null ? null : obj.get(found);
    }

    public static boolean hasIgnoreCase(JsonObject obj, String key) {
        return findKey(obj, key) != null;
    }

    /**
     * A JSON number or boolean comes back as its text, so 2 gives "2". Objects, arrays and JSON
     * null give null.
     */
    public static String getStringIgnoreCase(JsonObject obj, String key) {
        JsonElement value = getIgnoreCase(obj, key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    public static JsonObject getObjectIgnoreCase(JsonObject obj, String key) {
        JsonElement value = getIgnoreCase(obj, key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    public static JsonArray getArrayIgnoreCase(JsonObject obj, String key) {
        JsonElement value = getIgnoreCase(obj, key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    public static boolean getBooleanIgnoreCase(JsonObject obj, String key, boolean fallback) {
        Boolean value = getBooleanIgnoreCase(obj, key);
        return value == null ? fallback : value;
    }

    // A boolean, or the string "true"/"false" (any case); null when absent or anything else.
    public static Boolean getBooleanIgnoreCase(JsonObject obj, String key) {
        // Reading through the string form is what lets a quoted "TRUE" count. A number such as 1
        // gives null.
        String value = getStringIgnoreCase(obj, key);
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        return "false".equalsIgnoreCase(value) ? false : null;
    }

    // Removes every key equal to the given one ignoring case.
    public static void removeIgnoreCase(JsonObject obj, String key) {
        // Looks again after each removal, so keys that differ only by case, such as "dlc" and
        // "DLC", are all removed. A null object or key ends the loop at once.
        for (String found = findKey(obj, key); found != null; found = findKey(obj, key)) {
            obj.remove(found);
        }
    }

    // "en-US", " EN_us " -> "en_us"; null for null or blank.
    public static String normalizeLangKey(String lang) {
        if (lang == null || lang.isBlank()) {
            return null;
        }
        return lang.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }
}
