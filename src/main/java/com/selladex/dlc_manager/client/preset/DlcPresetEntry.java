/*
 * Holds one preset read from a JSON-like file: its id, file name, path, localized display names
 * and tips, the lists to enable and conflicts, an alarm flag and a mutable status. The constructor
 * turns null inputs into empty collections or OFF, so the list getters and getStatus never return
 * null. Localized text is looked up by normalized language key with fallbacks, ending in the file
 * name for display names and null for tips.
 */
package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DlcPresetEntry {
    private final String id;
    private final String fileName;
    private final Path sourcePath;
    private final Map<String, String> displayName;
    private final Map<String, String> tip;
    private final List<String> enable;
    private final List<String> conflicts;
    private final boolean alarm;
    /**
     * This is the only mutable field. It changes through the package-private setStatus, which also
     * maps null to OFF.
     */
    private     DlcPresetStatus status;

    DlcPresetEntry(
            String id,
            String fileName,
            Path sourcePath,
            Map<String, String> displayName,
            Map<String, String> tip,
            List<String> enable,
            List<String> conflicts,
            boolean alarm,
            DlcPresetStatus status
    ) {
        this.id = id;
        this.fileName = fileName;
        this.sourcePath = sourcePath;
        this.displayName = displayName == null ? Collections.emptyMap() : displayName;
        this.tip = tip == null ? Collections.emptyMap() : tip;
        // List.copyOf takes an unmodifiable snapshot of the caller's list, while the two maps are
        // kept as passed in.
        this.enable = enable == null ? List.of() : List.copyOf(enable);
        this.conflicts = conflicts == null ? List.of() : List.copyOf(conflicts);
        this.alarm = alarm;
        this.status = status == null ? DlcPresetStatus.OFF : status;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public Path getSourcePath() {
        return sourcePath;
    }

    public List<String> getEnable() {
        return enable;
    }

    public List<String> getConflicts() {
        return conflicts;
    }

    public DlcPresetStatus getStatus() {
        return status;
    }

    public boolean isAlarm() {
        return alarm;
    }

    void setStatus(DlcPresetStatus status) {
        this.status = status == null ? DlcPresetStatus.OFF : status;
    }

    public String resolveDisplayName(String lang) {
        // Lookup order is the normalized requested key, then en_us, then the file name, skipping
        // blank values. For example, asking for zh_cn when only en_us is present returns the en_us
        // text.
        String key = JsonCaseUtil.normalizeLangKey(lang);
        if (key != null && displayName.containsKey(key)) {
            String value = displayName.get(key);
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        if (displayName.containsKey("en_us")) {
            String value = displayName.get("en_us");
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return fileName;
    }

    public String resolveTip(String lang) {
        String key = JsonCaseUtil.normalizeLangKey(lang);
        if (key != null && tip.containsKey(key)) {
            String value = tip.get(key);
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        if (tip.containsKey("en_us")) {
            String value = tip.get("en_us");
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        // Unlike display names, tips fall back to any non-blank value in the map's iteration
        // order. The loader builds this map as a HashMap, so which value wins is not fixed.
        for (String value : tip.values()) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }
}
