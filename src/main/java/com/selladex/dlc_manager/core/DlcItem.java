/*
 * Describes one DLC entry with fixed data: ids, name, type, source paths, raw target text, tooltip
 * and display-name maps, dependency and conflict ids, and flags. Only three parts can change: the
 * enabled and dirty flags, and the applied-target list, which callers fill in place. There are two
 * main constructors, one for a single source path and one for a list, and each has shorter forms
 * that default configType and alarm to false. Null maps and lists become empty immutable ones, so
 * the getters never return null for them.
 */
package com.selladex.dlc_manager.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DlcItem {
    private final String id;
    private final String identifier;
    private final String name;
    private final DlcType type;
    private final Path sourcePath;
    /**
     * Never null, and it holds at least sourcePath when one is given.
     */
    private final List<Path> sourcePaths;
    /**
     * Kept as unparsed text; no path parsing happens in this class.
     */
    private final String appliedTargetRaw;
    /**
     * Not tied to DlcConfig's stored state; nothing here writes to or syncs with it.
     */
    private boolean enabled;
    /**
     * Starts empty in every constructor and is returned live by getAppliedTargets, so whatever
     * callers add is the list itself.
     */
    private final List<Path> appliedTargets = new ArrayList<>();
    /**
     * The passed map is kept by reference, not copied, so later changes by the caller show through
     * getTooltips.
     */
    private final java.util.Map<String, String> tooltips;
    private final java.util.Map<String, String> displayNames;
    private final List<String> dependencies;
    private final List<String> conflicts;
    /**
     * Read through AllowEnableByAll.
     */
    private final boolean allowEnableByAll;
    private final boolean hidden;
    private final boolean configType;
    private final boolean alarm;
    /**
     * Starts false and changes only through setDirty.
     */
    private boolean dirty;

    public DlcItem(String id, String identifier, String name, DlcType type, Path sourcePath, String appliedTargetRaw,
                   boolean enabled, java.util.Map<String, String> tooltips, java.util.Map<String, String> displayNames,
                   List<String> dependencies, List<String> conflicts, boolean allowEnableByAll, boolean hidden) {
        // Chains with configType and alarm set to false.
        this(id, identifier, name, type, sourcePath, appliedTargetRaw, enabled, tooltips, displayNames, dependencies, conflicts, allowEnableByAll, hidden, false, false);
    }

    public DlcItem(String id, String identifier, String name, DlcType type, Path sourcePath, String appliedTargetRaw,
                   boolean enabled, java.util.Map<String, String> tooltips, java.util.Map<String, String> displayNames,
                   List<String> dependencies, List<String> conflicts, boolean allowEnableByAll, boolean hidden,
                   boolean configType) {
        this(id, identifier, name, type, sourcePath, appliedTargetRaw, enabled, tooltips, displayNames, dependencies, conflicts, allowEnableByAll, hidden, configType, false);
    }

    public DlcItem(String id, String identifier, String name, DlcType type, Path sourcePath, String appliedTargetRaw,
                   boolean enabled, java.util.Map<String, String> tooltips, java.util.Map<String, String> displayNames,
                   List<String> dependencies, List<String> conflicts, boolean allowEnableByAll, boolean hidden,
                   boolean configType, boolean alarm) {
        this.id = id;
        this.identifier = identifier;
        this.name = name;
        this.type = type;
        this.sourcePath = sourcePath;
        // With a single source, the list is that one path or empty.
        this.sourcePaths = sourcePath == null ? List.of() : List.of(sourcePath);
        this.appliedTargetRaw = appliedTargetRaw;
        this.enabled = enabled;
        // Empty immutable defaults mean callers may read these collections without null checks,
        // but any write to them throws.
        this.tooltips = tooltips == null ? java.util.Map.of() : tooltips;
        this.displayNames = displayNames == null ? java.util.Map.of() : displayNames;
        this.dependencies = dependencies == null ? List.of() : dependencies;
        this.conflicts = conflicts == null ? List.of() : conflicts;
        this.allowEnableByAll = allowEnableByAll;
        this.hidden = hidden;
        this.configType = configType;
        this.alarm = alarm;
    }

    public DlcItem(String id, String identifier, String name, DlcType type, Path sourcePath, List<Path> sourcePaths,
                   String appliedTargetRaw, boolean enabled, java.util.Map<String, String> tooltips,
                   java.util.Map<String, String> displayNames, List<String> dependencies, List<String> conflicts,
                   boolean allowEnableByAll, boolean hidden) {
        this(id, identifier, name, type, sourcePath, sourcePaths, appliedTargetRaw, enabled, tooltips, displayNames, dependencies, conflicts, allowEnableByAll, hidden, false, false);
    }

    public DlcItem(String id, String identifier, String name, DlcType type, Path sourcePath, List<Path> sourcePaths,
                   String appliedTargetRaw, boolean enabled, java.util.Map<String, String> tooltips,
                   java.util.Map<String, String> displayNames, List<String> dependencies, List<String> conflicts,
                   boolean allowEnableByAll, boolean hidden, boolean configType) {
        this(id, identifier, name, type, sourcePath, sourcePaths, appliedTargetRaw, enabled, tooltips, displayNames, dependencies, conflicts, allowEnableByAll, hidden, configType, false);
    }

    public DlcItem(String id, String identifier, String name, DlcType type, Path sourcePath, List<Path> sourcePaths,
                   String appliedTargetRaw, boolean enabled, java.util.Map<String, String> tooltips,
                   java.util.Map<String, String> displayNames, List<String> dependencies, List<String> conflicts,
                   boolean allowEnableByAll, boolean hidden, boolean configType, boolean alarm) {
        this.id = id;
        this.identifier = identifier;
        this.name = name;
        this.type = type;
        this.sourcePath = sourcePath;
        // An empty or null list falls back to the single sourcePath, so the list form with no list
        // acts like the single form.
        if (sourcePaths == null || sourcePaths.isEmpty()) {
            this.sourcePaths = sourcePath == null ? List.of() : List.of(sourcePath);
        } else {
            // List.copyOf takes an immutable snapshot and throws NullPointerException if any
            // element is null; its first element need not equal sourcePath.
            this.sourcePaths = List.copyOf(sourcePaths);
        }
        this.appliedTargetRaw = appliedTargetRaw;
        this.enabled = enabled;
        this.tooltips = tooltips == null ? java.util.Map.of() : tooltips;
        this.displayNames = displayNames == null ? java.util.Map.of() : displayNames;
        this.dependencies = dependencies == null ? List.of() : dependencies;
        this.conflicts = conflicts == null ? List.of() : conflicts;
        this.allowEnableByAll = allowEnableByAll;
        this.hidden = hidden;
        this.configType = configType;
        this.alarm = alarm;
    }

    public String getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public DlcType getType() {
        return type;
    }

    public Path getSourcePath() {
        return sourcePath;
    }

    /**
     * Immutable in every constructor, so trying to change it throws UnsupportedOperationException.
     */
    public List<Path> getSourcePaths() {
        return sourcePaths;
    }

    public String getAppliedTargetRaw() {
        return appliedTargetRaw;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Returns the mutable backing list itself, not a copy.
     */
    public List<Path> getAppliedTargets() {
        return appliedTargets;
    }

    public java.util.Map<String, String> getTooltips() {
        return tooltips;
    }

    public java.util.Map<String, String> getDisplayNames() {
        return displayNames;
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    public List<String> getConflicts() {
        return conflicts;
    }

    public boolean AllowEnableByAll() {
        return allowEnableByAll;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isConfigType() {
        return configType;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
