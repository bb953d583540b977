/*
 * Keeps client-side preset state in static fields: the loaded presets by id, the ids that are
 * enabled, and the DLC identifiers this class overrode on its last pass. Each change to the
 * enabled set recomputes preset statuses, rebuilds the block maps and then pushes enable or
 * disable overrides into DlcRuntimeState. Identifiers overridden on the previous pass that are no
 * longer wanted are reset to their baseline. Preset enable and conflict lists may name DLC
 * identifiers or other presets, and preset names are expanded recursively with caches that last
 * one pass. Statuses are saved through DlcPresetStateStore on sync, and a dirty flag decides
 * whether reload keeps the in-memory selection or the saved one.
 */
package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcRuntimeState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DlcPresetRuntimeState {
    /**
     * Matched case-insensitively at the start of a token, so "preset:x" and "PRESET:x" both force
     * x to be read as a preset reference.
     */
    private static final String PRESET_REF_PREFIX = "preset:";
    /**
     * Keyed by preset id in loader order. That order decides which preset wins in findPresetId's
     * case-insensitive matching.
     */
    private static final Map<String, DlcPresetEntry> PRESETS_BY_ID = new LinkedHashMap<>();
    /**
     * May briefly hold an id with no entry through setPresetEnabled. Every pass over this set
     * looks the entry up and skips such ids.
     */
    private static final Set<String> ENABLED_PRESETS = new LinkedHashSet<>();
    /**
     * Holds the identifiers that applyOverrides forced on or off on its last run. The next run and
     * rollbackLastAppliedToBaseline use it to know which overrides this class owns and must undo.
     */
    private static final Set<String> LAST_APPLIED_IDENTIFIERS = new LinkedHashSet<>();
    /**
     * Maps a DLC identifier to the ids of the enabled presets that block it. The whole map is
     * replaced rather than mutated, so readers see either the old map or the finished new one.
     */
    private static Map<String, Set<String>> BLOCKED_DLC = new LinkedHashMap<>();
    private static Map<String, Set<String>> BLOCKED_PRESET = new LinkedHashMap<>();
    /**
     * Set only by setPresetEnabled. While it is true, reload keeps the in-memory enabled ids
     * instead of the saved statuses.
     */
    private static boolean presetDirty = false;

    private DlcPresetRuntimeState() {
    }

    /**
     * Entries with a null or blank id are dropped, and a later entry with the same id replaces an
     * earlier one. Statuses must be recomputed before rebuildBlocks and applyOverrides, because
     * both of them treat PART presets differently.
     */
    public static void reload() {
        // The copy has to be taken before ENABLED_PRESETS is cleared below. Ids whose preset
        // vanished from disk are simply not carried over.
        Set<String> previousEnabled = presetDirty ? new LinkedHashSet<>(ENABLED_PRESETS) : null;
        List<DlcPresetEntry> entries = DlcPresetLoader.loadAll();
        PRESETS_BY_ID.clear();
        for (DlcPresetEntry entry : entries) {
            if (entry == null || entry.getId() == null || entry.getId().isBlank()) {
                continue;
            }
            PRESETS_BY_ID.put(entry.getId(), entry);
        }
        ENABLED_PRESETS.clear();
        // The dirty path leaves presetDirty true, so later reloads keep preferring the in-memory
        // selection until a sync or restore clears it.
        if (presetDirty && previousEnabled != null) {
            for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
                if (entry == null) {
                    continue;
                }
                if (previousEnabled.contains(entry.getId())) {
                    ENABLED_PRESETS.add(entry.getId());
                    entry.setStatus(DlcPresetStatus.ON);
                } else {
                    entry.setStatus(DlcPresetStatus.OFF);
                }
            }
        } else {
            // A preset missing from the saved map starts OFF.
            Map<String, DlcPresetStatus> saved = DlcPresetStateStore.loadPresetStatus();
            for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
                if (entry == null) {
                    continue;
                }
                DlcPresetStatus status = saved.getOrDefault(entry.getId(), DlcPresetStatus.OFF);
                entry.setStatus(status);
                if (status.isEnabled()) {
                    ENABLED_PRESETS.add(entry.getId());
                }
            }
            // Only this branch clears the flag: the saved state has just been adopted, so memory
            // and the store agree.
            presetDirty = false;
        }
        // Overwrites the statuses just assigned. An enabled preset becomes ON or PART from the
        // live DLC items, and any other preset becomes OFF.
        updateEntryStatusesFromRuntime();
        rebuildBlocks();
        applyOverrides();
    }

    public static List<DlcPresetEntry> getPresets() {
        return new ArrayList<>(PRESETS_BY_ID.values());
    }

    public static boolean isPresetEnabled(String id) {
        return id != null && ENABLED_PRESETS.contains(id);
    }

    /**
     * Never returns a stored status. For a known, enabled preset it recomputes ON or PART from the
     * current DLC items each call.
     */
    public static DlcPresetStatus getPresetStatus(String id) {
        if (id == null || id.isBlank()) {
            return DlcPresetStatus.OFF;
        }
        DlcPresetEntry entry = PRESETS_BY_ID.get(id);
        if (entry == null) {
            return DlcPresetStatus.OFF;
        }
        if (!ENABLED_PRESETS.contains(id)) {
            return DlcPresetStatus.OFF;
        }
        return computeStatus(entry);
    }

    public static Set<String> getEnabledPresetIds() {
        return new LinkedHashSet<>(ENABLED_PRESETS);
    }

    /**
     * Unknown and null ids are dropped, so the set can only shrink to presets that are currently
     * loaded. Statuses are then recomputed live rather than trusted from the caller.
     */
    public static void restoreEnabledPresets(Set<String> presetIds) {
        ENABLED_PRESETS.clear();
        if (presetIds != null) {
            for (String id : presetIds) {
                if (id == null) {
                    continue;
                }
                if (PRESETS_BY_ID.containsKey(id)) {
                    ENABLED_PRESETS.add(id);
                }
            }
        }
        updateEntryStatusesFromRuntime();
        rebuildBlocks();
        applyOverrides();
        // Cleared after applying, so a following reload reads the saved statuses again.
        presetDirty = false;
    }

    /**
     * Returns false only for a blank id or a blocked enable request. A request that changes
     * nothing still returns true and skips the rebuild.
     */
    public static boolean setPresetEnabled(String id, boolean enabled) {
        if (id == null || id.isBlank()) {
            return false;
        }
        if (enabled) {
            // Checked before adding, using the block maps from the last rebuild. Disabling is
            // never refused.
            if (isPresetBlocked(id)) {
                return false;
            }
            if (!ENABLED_PRESETS.add(id)) {
                return true;
            }
        } else {
            if (!ENABLED_PRESETS.remove(id)) {
                return true;
            }
        }
        // A newly enabled preset is marked ON without a live check. This makes the following
        // rebuild and apply treat it as full and force every one of its enable identifiers on.
        updateEntryStatus(id, enabled ? DlcPresetStatus.ON : DlcPresetStatus.OFF);
        rebuildBlocks();
        applyOverrides();
        // Marks the selection as not yet saved, so reload keeps it instead of the stored statuses.
        presetDirty = true;
        return true;
    }

    public static boolean isPresetBlocked(String presetId) {
        if (presetId == null || presetId.isBlank()) {
            return false;
        }
        // An enabled preset is never reported as blocked, even if it appears in BLOCKED_PRESET.
        if (ENABLED_PRESETS.contains(presetId)) {
            return false;
        }
        Set<String> blockers = BLOCKED_PRESET.get(presetId);
        return blockers != null && !blockers.isEmpty();
    }

    /**
     * Resolves the blocking preset ids to names in the given language. Ids without a loaded entry
     * are skipped, so the list can be shorter than the blocker set.
     */
    public static List<String> getPresetBlockerNames(String presetId, String lang) {
        Set<String> blockers = BLOCKED_PRESET.get(presetId);
        if (blockers == null || blockers.isEmpty()) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (String id : blockers) {
            DlcPresetEntry entry = PRESETS_BY_ID.get(id);
            if (entry != null) {
                names.add(entry.resolveDisplayName(lang));
            }
        }
        return names;
    }

    /**
     * True only when at least one enabled preset blocks this identifier, either through its own
     * conflicts or through a conflict declared by a DLC item it enables.
     */
    public static boolean isDlcBlocked(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return false;
        }
        Set<String> blockers = BLOCKED_DLC.get(identifier);
        return blockers != null && !blockers.isEmpty();
    }

    public static List<String> getDlcBlockerNames(String identifier, String lang) {
        Set<String> blockers = BLOCKED_DLC.get(identifier);
        if (blockers == null || blockers.isEmpty()) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (String id : blockers) {
            DlcPresetEntry entry = PRESETS_BY_ID.get(id);
            if (entry != null) {
                names.add(entry.resolveDisplayName(lang));
            }
        }
        return names;
    }

    /**
     * The rollback must run first, because it walks LAST_APPLIED_IDENTIFIERS, which is emptied
     * right after it.
     */
    public static void clearAll() {
        rollbackLastAppliedToBaseline();
        PRESETS_BY_ID.clear();
        ENABLED_PRESETS.clear();
        LAST_APPLIED_IDENTIFIERS.clear();
        BLOCKED_DLC = new LinkedHashMap<>();
        BLOCKED_PRESET = new LinkedHashMap<>();
        presetDirty = false;
    }

    /**
     * Recomputes each status from the live items and saves the full id-to-status map, including
     * OFF entries. It does nothing when no presets are loaded, so an empty load never overwrites
     * the store.
     */
    public static void syncStatusFromRuntime() {
        if (PRESETS_BY_ID.isEmpty()) {
            return;
        }
        Map<String, DlcPresetStatus> statusMap = new LinkedHashMap<>();
        for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
            if (entry == null) {
                continue;
            }
            // Presets that are not enabled are always saved as OFF, whatever their entry held.
            DlcPresetStatus status = ENABLED_PRESETS.contains(entry.getId()) ? computeStatus(entry) : DlcPresetStatus.OFF;
            if (status != entry.getStatus()) {
                entry.setStatus(status);
            }
            statusMap.put(entry.getId(), status);
        }
        DlcPresetStateStore.savePresetStatus(statusMap);
        presetDirty = false;
    }

    /**
     * Takes the given statuses as the source of truth: a preset absent from the map becomes OFF,
     * and the enabled set is rebuilt from isEnabled. Block maps are refreshed, but overrides are
     * not reapplied here; applyOverridesToRuntime does that.
     */
    public static void syncStatusFromExternal(Map<String, DlcPresetStatus> statuses) {
        if (PRESETS_BY_ID.isEmpty()) {
            return;
        }
        if (statuses == null) {
            statuses = Map.of();
        }
        Map<String, DlcPresetStatus> normalized = new LinkedHashMap<>();
        ENABLED_PRESETS.clear();
        for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
            if (entry == null) {
                continue;
            }
            DlcPresetStatus status = statuses.getOrDefault(entry.getId(), DlcPresetStatus.OFF);
            entry.setStatus(status);
            normalized.put(entry.getId(), status);
            if (status.isEnabled()) {
                ENABLED_PRESETS.add(entry.getId());
            }
        }
        DlcPresetStateStore.savePresetStatus(normalized);
        presetDirty = false;
        // Runs after the statuses are set, because rebuildBlocks reads PART from each entry.
        rebuildBlocks();
    }

    /**
     * Reapplies the current selection, for example after DLC items changed, without touching
     * statuses or the store.
     */
    public static void applyOverridesToRuntime() {
        if (PRESETS_BY_ID.isEmpty()) {
            return;
        }
        rebuildBlocks();
        applyOverrides();
    }

    /**
     * Builds both block maps in three steps. First, each enabled preset blocks its resolved
     * conflict identifiers. Next, conflicts declared by DLC items that enabled presets own are
     * blocked by those owners. Last, a disabled preset that would enable a blocked identifier is
     * blocked by the same presets. Example: P is enabled with enable [X], and item X conflicts
     * with [Y]. Y is not owned, so BLOCKED_DLC[Y] becomes {P}. A disabled Q with enable [Y] then
     * gets BLOCKED_PRESET[Q] = {P}.
     */
    private static void rebuildBlocks() {
        Map<String, Set<String>> dlcBlockers = new LinkedHashMap<>();
        Map<String, Set<String>> presetBlockers = new LinkedHashMap<>();
        Map<String, Set<String>> activeEnabledOwners = new LinkedHashMap<>();
        Map<String, Set<String>> enableCache = new LinkedHashMap<>();
        Map<String, Set<String>> conflictCache = new LinkedHashMap<>();
        for (String presetId : ENABLED_PRESETS) {
            DlcPresetEntry preset = PRESETS_BY_ID.get(presetId);
            if (preset == null) {
                continue;
            }
            // A PART preset owns only the identifiers whose items are enabled right now. Its
            // missing or disabled items do not impose their conflicts.
            boolean partial = preset.getStatus() == DlcPresetStatus.PART;
            for (String enable : resolveEnableIdentifiersForPreset(preset.getId(), enableCache, new LinkedHashSet<>())) {
                if (enable == null || enable.isBlank()) {
                    continue;
                }
                if (partial) {
                    DlcItem item = DlcRuntimeState.getItemByIdentifier(enable);
                    if (item == null || !item.isEnabled()) {
                        continue;
                    }
                }
                activeEnabledOwners.computeIfAbsent(enable, key -> new LinkedHashSet<>()).add(presetId);
            }
            // Both caches are shared across presets in this pass, so a preset referenced by
            // several others is expanded only once.
            for (String conflict : resolveConflictIdentifiersForPreset(preset.getId(), enableCache, conflictCache, new LinkedHashSet<>(), new LinkedHashSet<>())) {
                if (conflict == null || conflict.isBlank()) {
                    continue;
                }
                dlcBlockers.computeIfAbsent(conflict, key -> new LinkedHashSet<>()).add(presetId);
            }
        }
        if (!activeEnabledOwners.isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : activeEnabledOwners.entrySet()) {
                String identifier = entry.getKey();
                DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
                if (item == null || item.getConflicts() == null || item.getConflicts().isEmpty()) {
                    continue;
                }
                Set<String> owners = entry.getValue();
                for (String conflict : item.getConflicts()) {
                    if (conflict == null || conflict.isBlank()) {
                        continue;
                    }
                    // An item conflict that some enabled preset itself owns is not blocked. This
                    // stops two enabled presets from blocking each other's items.
                    if (activeEnabledOwners.containsKey(conflict)) {
                        continue;
                    }
                    dlcBlockers.computeIfAbsent(conflict, key -> new LinkedHashSet<>()).addAll(owners);
                }
            }
        }
        // Presets are checked against blockers only when something is blocked. Enabled presets are
        // skipped, since isPresetBlocked ignores them anyway.
        if (!dlcBlockers.isEmpty()) {
            for (DlcPresetEntry preset : PRESETS_BY_ID.values()) {
                if (preset == null || ENABLED_PRESETS.contains(preset.getId())) {
                    continue;
                }
                for (String enable : resolveEnableIdentifiersForPreset(preset.getId(), enableCache, new LinkedHashSet<>())) {
                    if (enable == null || enable.isBlank()) {
                        continue;
                    }
                    Set<String> blockers = dlcBlockers.get(enable);
                    if (blockers != null && !blockers.isEmpty()) {
                        presetBlockers.computeIfAbsent(preset.getId(), key -> new LinkedHashSet<>()).addAll(blockers);
                    }
                }
            }
        }
        // The new maps are assigned only at the end. Until then the previous block maps stay
        // visible to the getters.
        BLOCKED_DLC = dlcBlockers;
        BLOCKED_PRESET = presetBlockers;
    }

    /**
     * ON when every resolved enable identifier maps to an enabled item, PART otherwise. An
     * identifier with no item counts as not enabled. A preset with no enable identifiers is ON.
     */
    private static DlcPresetStatus computeStatus(DlcPresetEntry entry) {
        if (entry == null) {
            return DlcPresetStatus.OFF;
        }
        if (!ENABLED_PRESETS.contains(entry.getId())) {
            return DlcPresetStatus.OFF;
        }
        boolean allEnabled = true;
        for (String identifier : resolveEnableIdentifiersForPreset(entry.getId(), new LinkedHashMap<>(), new LinkedHashSet<>())) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            // Stops at the first miss, because one missing or disabled item already makes the
            // result PART.
            if (item == null || !item.isEnabled()) {
                allEnabled = false;
                break;
            }
        }
        return allEnabled ? DlcPresetStatus.ON : DlcPresetStatus.PART;
    }

    /**
     * Writes only when the value differs, so an unchanged entry's setStatus is not called.
     */
    private static void updateEntryStatusesFromRuntime() {
        for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
            if (entry == null) {
                continue;
            }
            DlcPresetStatus status = ENABLED_PRESETS.contains(entry.getId()) ? computeStatus(entry) : DlcPresetStatus.OFF;
            if (status != entry.getStatus()) {
                entry.setStatus(status);
            }
        }
    }

    /**
     * Ids without a loaded entry are ignored, so the status of an unknown enabled id is never
     * stored.
     */
    private static void updateEntryStatus(String id, DlcPresetStatus status) {
        if (id == null) {
            return;
        }
        DlcPresetEntry entry = PRESETS_BY_ID.get(id);
        if (entry == null) {
            return;
        }
        if (status != entry.getStatus()) {
            entry.setStatus(status);
        }
    }

    /**
     * Collects the identifiers to force on and off, applies them as overrides keyed by item id,
     * and restores every earlier override that is no longer wanted. Identifiers with no DLC item
     * are kept in the sets but cause no override.
     */
    private static void applyOverrides() {
        Set<String> desiredEnable = new LinkedHashSet<>();
        Set<String> desiredDisable = new LinkedHashSet<>();
        Map<String, Set<String>> enableCache = new LinkedHashMap<>();
        Map<String, Set<String>> conflictCache = new LinkedHashMap<>();
        for (String presetId : ENABLED_PRESETS) {
            DlcPresetEntry preset = PRESETS_BY_ID.get(presetId);
            if (preset == null) {
                continue;
            }
            // A PART preset forces on only the items that are already enabled. Its disabled items
            // are left alone, so the preset does not switch them back on.
            boolean partial = preset.getStatus() == DlcPresetStatus.PART;
            for (String enable : resolveEnableIdentifiersForPreset(preset.getId(), enableCache, new LinkedHashSet<>())) {
                if (enable == null || enable.isBlank()) {
                    continue;
                }
                if (partial) {
                    DlcItem item = DlcRuntimeState.getItemByIdentifier(enable);
                    if (item != null && item.isEnabled()) {
                        desiredEnable.add(enable);
                    }
                } else {
                    desiredEnable.add(enable);
                }
            }
            for (String conflict : resolveConflictIdentifiersForPreset(preset.getId(), enableCache, conflictCache, new LinkedHashSet<>(), new LinkedHashSet<>())) {
                if (conflict == null || conflict.isBlank()) {
                    continue;
                }
                desiredDisable.add(conflict);
            }
        }
        // Items being enabled also disable the items they declare as conflicts, unless those are
        // enabled too.
        desiredDisable.addAll(collectInfoConflicts(desiredEnable));
        // Items that depend on a disabled item are disabled as well, so none is left enabled
        // without what it depends on.
        desiredDisable = expandDisabledByDependents(desiredDisable);
        // Disable wins: an identifier both wanted on and off ends up only in desiredDisable and is
        // forced off.
        desiredEnable.removeAll(desiredDisable);
        // Identifiers applied last time but no longer wanted go back to their baseline.
        Set<String> toRestore = new LinkedHashSet<>(LAST_APPLIED_IDENTIFIERS);
        Set<String> desiredAll = new LinkedHashSet<>(desiredEnable);
        desiredAll.addAll(desiredDisable);
        // Example: last pass applied {A, B}, and this pass wants {B, C}. A is restored, while B
        // and C are overridden again.
        toRestore.removeAll(desiredAll);
        for (String identifier : desiredEnable) {
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item == null) {
                continue;
            }
            DlcRuntimeState.setOverride(item.getId(), true);
        }
        for (String identifier : desiredDisable) {
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item == null) {
                continue;
            }
            DlcRuntimeState.setOverride(item.getId(), false);
        }
        for (String identifier : toRestore) {
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item == null) {
                continue;
            }
            // With no recorded baseline, the override is cleared instead of forced.
            Boolean baseline = DlcRuntimeState.getBaselineEnabled(item.getId());
            if (baseline != null) {
                DlcRuntimeState.setOverride(item.getId(), baseline);
            } else {
                DlcRuntimeState.clearOverride(item.getId());
            }
        }
        // Records exactly what this pass wanted, including identifiers that had no item, so the
        // next pass can restore them.
        LAST_APPLIED_IDENTIFIERS.clear();
        LAST_APPLIED_IDENTIFIERS.addAll(desiredAll);
    }

    /**
     * Uses fresh caches per call, so the result reflects the presets as currently loaded.
     */
    public static Set<String> resolveEffectiveEnableIdentifiers(String presetId) {
        return resolveEnableIdentifiersForPreset(presetId, new LinkedHashMap<>(), new LinkedHashSet<>());
    }

    /**
     * Conflict tokens that name a preset expand to that preset's enable identifiers, not its
     * conflicts.
     */
    public static Set<String> resolveEffectiveConflictIdentifiers(String presetId) {
        Map<String, Set<String>> enableCache = new LinkedHashMap<>();
        return resolveConflictIdentifiersForPreset(presetId, enableCache, new LinkedHashMap<>(), new LinkedHashSet<>(), new LinkedHashSet<>());
    }

    /**
     * Expands a preset's enable list depth-first. DLC tokens are kept as they are, and preset
     * references are replaced by that preset's own expansion. The stack holds the ids being
     * expanded now: revisiting one returns an empty set, which ends reference cycles. Results are
     * stored in the cache as unmodifiable copies.
     */
    private static Set<String> resolveEnableIdentifiersForPreset(String presetId, Map<String, Set<String>> cache, Set<String> stack) {
        if (presetId == null || presetId.isBlank()) {
            return Set.of();
        }
        Set<String> cached = cache.get(presetId);
        if (cached != null) {
            return cached;
        }
        // Example of a cycle: A enables preset:B and B enables preset:A. Expanding A reaches B,
        // whose reference back to A returns empty, so A gets B's identifiers and B gets none from
        // A.
        if (!stack.add(presetId)) {
            return Set.of();
        }
        DlcPresetEntry preset = PRESETS_BY_ID.get(presetId);
        if (preset == null) {
            stack.remove(presetId);
            return Set.of();
        }
        Set<String> result = new LinkedHashSet<>();
        for (String token : preset.getEnable()) {
            String value = normalizeToken(token);
            if (value.isBlank()) {
                continue;
            }
            String refPresetId = resolvePresetReference(value);
            if (refPresetId != null) {
                result.addAll(resolveEnableIdentifiersForPreset(refPresetId, cache, stack));
            } else {
                result.add(value);
            }
        }
        stack.remove(presetId);
        // The copy is wrapped as unmodifiable before caching, because the same set is returned to
        // every later caller in this pass.
        Set<String> unmodifiable = Collections.unmodifiableSet(new LinkedHashSet<>(result));
        cache.put(presetId, unmodifiable);
        return unmodifiable;
    }

    /**
     * Expands only one level of conflict tokens. Preset references here go through
     * resolveEnableIdentifiersForPreset with its own cache and stack, so a conflict with a preset
     * means conflicting with everything that preset enables.
     */
    private static Set<String> resolveConflictIdentifiersForPreset(String presetId, Map<String, Set<String>> enableCache, Map<String, Set<String>> conflictCache, Set<String> stack, Set<String> enableStack) {
        if (presetId == null || presetId.isBlank()) {
            return Set.of();
        }
        Set<String> cached = conflictCache.get(presetId);
        if (cached != null) {
            return cached;
        }
        if (!stack.add(presetId)) {
            return Set.of();
        }
        DlcPresetEntry preset = PRESETS_BY_ID.get(presetId);
        if (preset == null) {
            stack.remove(presetId);
            return Set.of();
        }
        Set<String> result = new LinkedHashSet<>();
        for (String token : preset.getConflicts()) {
            String value = normalizeToken(token);
            if (value.isBlank()) {
                continue;
            }
            String refPresetId = resolvePresetReference(value);
            if (refPresetId != null) {
                result.addAll(resolveEnableIdentifiersForPreset(refPresetId, enableCache, enableStack));
            } else {
                result.add(value);
            }
        }
        stack.remove(presetId);
        Set<String> unmodifiable = Collections.unmodifiableSet(new LinkedHashSet<>(result));
        conflictCache.put(presetId, unmodifiable);
        return unmodifiable;
    }

    /**
     * Returns the id of the preset a token names, or null when the token should be read as a DLC
     * identifier.
     */
    private static String resolvePresetReference(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }
        boolean forcedPreset = false;
        String value = token.trim();
        // Example: " preset: Foo " is trimmed to "preset: Foo". The prefix match sets
        // forcedPreset, and "Foo" is then looked up.
        if (value.regionMatches(true, 0, PRESET_REF_PREFIX, 0, PRESET_REF_PREFIX.length())) {
            forcedPreset = true;
            value = value.substring(PRESET_REF_PREFIX.length()).trim();
            if (value.isBlank()) {
                return null;
            }
        }
        // An unmatched name is treated as a DLC identifier even when it carried the prefix.
        String resolved = findPresetId(value);
        if (resolved == null) {
            return null;
        }
        // Without the prefix, a token that names an existing DLC item stays an item.
        if (!forcedPreset && DlcRuntimeState.getItemByIdentifier(value) != null) {
            return null;
        }
        return resolved;
    }

    /**
     * Matching order: the exact map key first, then a case-insensitive id, then a case-insensitive
     * file name. The first preset in loader order that matches either way wins.
     */
    private static String findPresetId(String value) {
        DlcPresetEntry exact = PRESETS_BY_ID.get(value);
        if (exact != null && exact.getId() != null && !exact.getId().isBlank()) {
            return exact.getId();
        }
        for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
            if (entry == null || entry.getId() == null || entry.getId().isBlank()) {
                continue;
            }
            if (entry.getId().equalsIgnoreCase(value)) {
                return entry.getId();
            }
            if (entry.getFileName() != null && !entry.getFileName().isBlank()
                    && entry.getFileName().equalsIgnoreCase(value)) {
                return entry.getId();
            }
        }
        return null;
    }

    /**
     * Null becomes an empty string, so callers only need to check for blank.
     */
    private static String normalizeToken(String token) {
        if (token == null) {
            return "";
        }
        return token.trim();
    }

    /**
     * Gathers the conflicts declared by items that are about to be enabled. It leaves out
     * conflicts that are in the enabled set themselves, so two co-enabled items never disable each
     * other here.
     */
    private static Set<String> collectInfoConflicts(Set<String> enabledIdentifiers) {
        Set<String> result = new LinkedHashSet<>();
        if (enabledIdentifiers == null || enabledIdentifiers.isEmpty()) {
            return result;
        }
        for (String identifier : enabledIdentifiers) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item == null) {
                continue;
            }
            List<String> conflicts = item.getConflicts();
            if (conflicts == null || conflicts.isEmpty()) {
                continue;
            }
            for (String conflict : conflicts) {
                if (conflict == null || conflict.isBlank()) {
                    continue;
                }
                if (!enabledIdentifiers.contains(conflict)) {
                    result.add(conflict);
                }
            }
        }
        return result;
    }

    /**
     * Walks dependents breadth-first from each disabled identifier and returns the starting
     * identifiers plus everything reachable.
     */
    private static Set<String> expandDisabledByDependents(Set<String> disabledIdentifiers) {
        Set<String> expanded = new LinkedHashSet<>();
        if (disabledIdentifiers == null || disabledIdentifiers.isEmpty()) {
            return expanded;
        }
        ArrayDeque<DlcItem> queue = new ArrayDeque<>();
        for (String identifier : disabledIdentifiers) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            // The identifier is kept even when no item exists for it, so it still reaches
            // desiredDisable.
            expanded.add(identifier);
            DlcItem root = DlcRuntimeState.getItemByIdentifier(identifier);
            if (root != null) {
                queue.add(root);
            }
        }
        while (!queue.isEmpty()) {
            DlcItem current = queue.poll();
            if (current == null || current.getIdentifier() == null || current.getIdentifier().isBlank()) {
                continue;
            }
            for (DlcItem dependent : DlcRuntimeState.getDependents(current.getIdentifier())) {
                if (dependent == null || dependent.getIdentifier() == null || dependent.getIdentifier().isBlank()) {
                    continue;
                }
                // Only identifiers not seen before are queued, which ends dependency cycles and
                // duplicate paths.
                if (expanded.add(dependent.getIdentifier())) {
                    queue.add(dependent);
                }
            }
        }
        return expanded;
    }

    /**
     * Resets every identifier from the last pass to its baseline, or clears the override when
     * there is none. It leaves LAST_APPLIED_IDENTIFIERS untouched, so the caller must clear it
     * afterwards.
     */
    private static void rollbackLastAppliedToBaseline() {
        if (LAST_APPLIED_IDENTIFIERS.isEmpty()) {
            return;
        }
        for (String identifier : LAST_APPLIED_IDENTIFIERS) {
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item == null) {
                continue;
            }
            Boolean baseline = DlcRuntimeState.getBaselineEnabled(item.getId());
            if (baseline != null) {
                DlcRuntimeState.setOverride(item.getId(), baseline);
            } else {
                DlcRuntimeState.clearOverride(item.getId());
            }
        }
    }
}
