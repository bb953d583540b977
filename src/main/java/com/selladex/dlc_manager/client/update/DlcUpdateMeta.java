/*
 * Holds metadata for one DLC update (old and new DLC and base version strings, a timestamp, a
 * hidden flag, per-language changelog text and two lists of paths) and moves it between this
 * object and a file. load builds an instance from an object read through DcConfigIO, save writes
 * the fields back through the same GENERIC layout, and the setters and live getters let callers
 * fill it in between. Changelog keys pass through JsonCaseUtil.normalizeLangKey when loaded, when
 * set and when resolveChangelog looks one up, so stored keys and lookups share one form.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DlcUpdateMeta {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private String dlcOld;
    private String dlcNew;
    private String baseOld;
    private String baseNew;
    private String timestamp;
    private boolean hidden;
    /**
     * Insertion-ordered, so resolveChangelog's last fallback returns the entry that was added or
     * read first.
     */
    private final Map<String, String> changelog = new LinkedHashMap<>();
    /**
     * Both path lists keep file order and may hold duplicates; load appends to them and save
     * writes them out unchanged.
     */
    private final List<String> restorePaths = new ArrayList<>();
    private final List<String> createdPaths = new ArrayList<>();

    /**
     * Returns null when the path is null, the file does not exist, or DcConfigIO yields no object;
     * otherwise fields absent from the file stay null, hidden defaults to false, and the
     * collections stay empty.
     */
    public static DlcUpdateMeta load(Path metaPath) {
        if (metaPath == null || !Files.exists(metaPath)) {
            return null;
        }
        JsonObject obj = DcConfigIO.read(metaPath, DcConfigIO.Layout.GENERIC);
        if (obj == null) {
            return null;
        }
        DlcUpdateMeta meta = new DlcUpdateMeta();
        meta.dlcOld = JsonCaseUtil.getStringIgnoreCase(obj, "dlc_old");
        meta.dlcNew = JsonCaseUtil.getStringIgnoreCase(obj, "dlc_new");
        meta.baseOld = JsonCaseUtil.getStringIgnoreCase(obj, "base_old");
        meta.baseNew = JsonCaseUtil.getStringIgnoreCase(obj, "base_new");
        meta.timestamp = JsonCaseUtil.getStringIgnoreCase(obj, "timestamp");
        meta.hidden = JsonCaseUtil.getBooleanIgnoreCase(obj, "hidden", false);
        JsonObject logObj = JsonCaseUtil.getObjectIgnoreCase(obj, "changelog");
        if (logObj != null) {
            for (Map.Entry<String, JsonElement> entry : logObj.entrySet()) {
                // Only primitive values are kept, so a nested object or array under a language key
                // is dropped rather than stringified; blank text is dropped too, matching
                // setChangelog.
                if (entry.getValue() == null || !entry.getValue().isJsonPrimitive()) {
                    continue;
                }
                String raw = entry.getValue().getAsString();
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                // Two source keys that normalize to the same key collapse into one entry, with the
                // later value winning.
                meta.changelog.put(JsonCaseUtil.normalizeLangKey(entry.getKey()), raw);
            }
        }
        JsonArray restoreArray = JsonCaseUtil.getArrayIgnoreCase(obj, "restore");
        if (restoreArray != null) {
            restoreArray.forEach(el -> {
                // Non-primitive elements such as nested arrays or JSON null are skipped; a number
                // element is kept in its string form.
                if (el == null || !el.isJsonPrimitive()) {
                    return;
                }
                meta.restorePaths.add(el.getAsString());
            });
        }
        JsonArray createdArray = JsonCaseUtil.getArrayIgnoreCase(obj, "created");
        if (createdArray != null) {
            createdArray.forEach(el -> {
                if (el == null || !el.isJsonPrimitive()) {
                    return;
                }
                meta.createdPaths.add(el.getAsString());
            });
        }
        return meta;
    }

    /**
     * A null path does nothing; an I/O failure while creating the parent directories surfaces as
     * UncheckedIOException.
     */
    public void save(Path metaPath) {
        if (metaPath == null) {
            return;
        }
        try {
            Files.createDirectories(metaPath.getParent());
            JsonObject obj = new JsonObject();
            // Null version and timestamp strings are written as empty strings so these keys are
            // always present, unlike the base keys below, which are left out when null or blank.
            obj.addProperty("dlc_old", dlcOld == null ? "" : dlcOld);
            obj.addProperty("dlc_new", dlcNew == null ? "" : dlcNew);
            if (baseOld != null && !baseOld.isBlank()) {
                obj.addProperty("base_old", baseOld);
            }
            if (baseNew != null && !baseNew.isBlank()) {
                obj.addProperty("base_new", baseNew);
            }
            obj.addProperty("timestamp", timestamp == null ? "" : timestamp);
            obj.addProperty("hidden", hidden);
            // The changelog key is omitted when there are no entries, while restore and created
            // are always written, as empty arrays if need be.
            if (!changelog.isEmpty()) {
                JsonObject logObj = new JsonObject();
                for (Map.Entry<String, String> entry : changelog.entrySet()) {
                    logObj.addProperty(entry.getKey(), entry.getValue());
                }
                obj.add("changelog", logObj);
            }
            JsonArray restore = new JsonArray();
            for (String path : restorePaths) {
                restore.add(path);
            }
            JsonArray created = new JsonArray();
            for (String path : createdPaths) {
                created.add(path);
            }
            obj.add("restore", restore);
            obj.add("created", created);
            DcConfigIO.write(metaPath, obj, DcConfigIO.Layout.GENERIC);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getDlcOld() {
        return dlcOld;
    }

    public void setDlcOld(String dlcOld) {
        this.dlcOld = dlcOld;
    }

    public String getDlcNew() {
        return dlcNew;
    }

    public void setDlcNew(String dlcNew) {
        this.dlcNew = dlcNew;
    }

    public String getBaseOld() {
        return baseOld;
    }

    public void setBaseOld(String baseOld) {
        this.baseOld = baseOld;
    }

    public String getBaseNew() {
        return baseNew;
    }

    public void setBaseNew(String baseNew) {
        this.baseNew = baseNew;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Returns the backing map itself, so entries put through it skip the key normalization and
     * blank filtering that setChangelog applies.
     */
    public Map<String, String> getChangelog() {
        return changelog;
    }

    /**
     * Replaces the whole changelog; null just clears it, and entries with a null key, null value
     * or blank value are dropped.
     */
    public void setChangelog(Map<String, String> values) {
        changelog.clear();
        if (values == null) {
            return;
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isBlank()) {
                continue;
            }
            changelog.put(JsonCaseUtil.normalizeLangKey(entry.getKey()), entry.getValue());
        }
    }

    /**
     * Returns the text for the normalized language key, else the en_us entry, else the first entry
     * in insertion order, else an empty string. For example, with de_de=A added before en_us=B, a
     * language that has no entry gets B; without en_us it would get A.
     */
    public String resolveChangelog(String lang) {
        if (changelog.isEmpty()) {
            return "";
        }
        String key = JsonCaseUtil.normalizeLangKey(lang);
        if (key != null && changelog.containsKey(key)) {
            return changelog.get(key);
        }
        // Fall back to English, then to whichever entry comes first
        if (changelog.containsKey("en_us")) {
            return changelog.get("en_us");
        }
        return changelog.values().stream().findFirst().orElse("");
    }

    /**
     * These are the live backing lists; with no setters, callers fill them by adding to the
     * returned list.
     */
    public List<String> getRestorePaths() {
        return restorePaths;
    }

    public List<String> getCreatedPaths() {
        return createdPaths;
    }
}
