/*
 * Keeps static DLC state that must survive resource reloads: pending restart and reload ids,
 * baseline and override enabled flags keyed by id, and an identifier index with a reverse
 * dependency index. The pending, baseline and override maps are keyed by getId, while the item
 * indexes are keyed by getIdentifier. updateItemIndex rebuilds both indexes, and every graph query
 * reads from them, so results reflect the last index update. The graph walks are breadth-first
 * queues with visited or result sets, so dependency cycles stop instead of looping.
 */
package com.selladex.dlc_manager.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 중앙 상태 저장소(정적 상태)
 *
 * 역할:
 * 리소스 리로드시에도 유지되어야 하는 상태를 모아둔다. (아이템 인덱스, 의존 관계 인덱스, override 상태, 재시작/리로드 대기 플래그, 베이스라인 활성 상태)
 */
public final class DlcRuntimeState {
    private static final Set<String> PENDING_RESTART = new HashSet<>();
    private static final Set<String> PENDING_RELOAD = new HashSet<>();
    /**
     * Holds the enabled state recorded for each id; ensureBaseline keeps the first value seen and
     * updateBaseline overwrites it.
     */
    private static final Map<String, Boolean> BASELINE_ENABLED = new HashMap<>();
    /**
     * An id with no entry means no override is set, which getOverride reports as null.
     */
    private static final Map<String, Boolean> OVERRIDE_ENABLED = new HashMap<>();
    /**
     * When two items share an identifier, the one later in the collection given to updateItemIndex
     * wins.
     */
    private static final Map<String, DlcItem> ITEMS_BY_IDENTIFIER = new HashMap<>();
    /**
     * Maps a dependency name to every item that lists it; the name does not need to match an
     * indexed item, and an item that lists a name twice appears twice.
     */
    private static final Map<String, List<DlcItem>> DEPENDENTS_BY_IDENTIFIER = new HashMap<>();

    private DlcRuntimeState() {
    }

    // pending 플래그 조회
    public static boolean isPending(String id) {
        // An id counts as pending when it is in either set.
        return PENDING_RESTART.contains(id) || PENDING_RELOAD.contains(id);
    }

    public static boolean isPendingRestart(String id) {
        return PENDING_RESTART.contains(id);
    }

    public static boolean isPendingReload(String id) {
        return PENDING_RELOAD.contains(id);
    }

    // pending 추가
    public static void markPendingRestart(Collection<DlcItem> items) {
        if (items == null || items.isEmpty())
            return;
        for (DlcItem item : items) {
            if (item == null)
                continue;
            PENDING_RESTART.add(item.getId());
        }
    }

    public static void markPendingReload(Collection<DlcItem> items) {
        if (items == null || items.isEmpty())
            return;
        for (DlcItem item : items) {
            if (item == null)
                continue;
            PENDING_RELOAD.add(item.getId());
        }
    }

    // pending 제거
    public static void clearPendingReload(Collection<String> ids) {
        if (ids == null || ids.isEmpty())
            return;
        // Only the listed ids are removed, and ids not in the set are ignored.
        PENDING_RELOAD.removeAll(ids);
    }

    public static void clearPendingRestart(String id) {
        if (id == null)
            return;
        PENDING_RESTART.remove(id);
    }

    public static void clearPendingReload(String id) {
        if (id == null)
            return;
        PENDING_RELOAD.remove(id);
    }

    public static void clearAllPendingReload() {
        PENDING_RELOAD.clear();
    }

    public static Set<String> getPendingRestartIds() {
        // The returned set is a read-only view, so it reflects later additions and removals rather
        // than a snapshot.
        return Collections.unmodifiableSet(PENDING_RESTART);
    }

    public static Set<String> getPendingReloadIds() {
        return Collections.unmodifiableSet(PENDING_RELOAD);
    }

    public static void ensureBaseline(String id, boolean enabled) {
        if (id == null)
            return;
        // putIfAbsent keeps the first recorded value, so repeated calls cannot move the baseline.
        BASELINE_ENABLED.putIfAbsent(id, enabled);
    }

    public static void updateBaseline(String id, boolean enabled) {
        if (id == null)
            return;
        BASELINE_ENABLED.put(id, enabled);
    }

    public static boolean isBaselineDifferent(String id, boolean enabled) {
        if (id == null)
            return false;
        // An id with no recorded baseline is never reported as different.
        Boolean baseline = BASELINE_ENABLED.get(id);
        if (baseline == null)
            return false;
        return baseline != enabled;
    }

    public static Boolean getBaselineEnabled(String id) {
        if (id == null)
            return null;
        return BASELINE_ENABLED.get(id);
    }

    public static void setOverride(String id, boolean enabled) {
        if (id == null)
            return;
        OVERRIDE_ENABLED.put(id, enabled);
    }

    public static Boolean getOverride(String id) {
        if (id == null)
            return null;
        return OVERRIDE_ENABLED.get(id);
    }

    public static void clearOverride(String id) {
        if (id == null)
            return;
        OVERRIDE_ENABLED.remove(id);
    }

    public static void clearOverrides() {
        OVERRIDE_ENABLED.clear();
    }

    // 아이템 인덱스 업데이트
    /**
     * 아이템 인덱스를 업데이트한다. identifier -> item, 의존 대상 identifier -> 의존하는 아이템 List
     */
    public static void updateItemIndex(Collection<DlcItem> items) {
        // Both indexes are cleared before the null check, so passing null or an empty collection
        // leaves them empty.
        ITEMS_BY_IDENTIFIER.clear();
        DEPENDENTS_BY_IDENTIFIER.clear();

        if (items == null || items.isEmpty()) {
            return;
        }

        for (DlcItem item : items) {
            if (item == null) {
                continue;
            }
            String identifier = item.getIdentifier();
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            // All items are indexed in this first loop before any dependents are recorded, so the
            // second loop does not depend on input order.
            ITEMS_BY_IDENTIFIER.put(identifier, item);
        }

        for (DlcItem item : items) {
            // Unlike the first loop, this check skips only a null identifier, so an item with a
            // blank identifier is still recorded as a dependent.
            if (item == null || item.getIdentifier() == null) {
                continue;
            }
            List<String> deps = item.getDependencies();
            if (deps == null || deps.isEmpty()) {
                continue;
            }
            for (String depName : deps) {
                if (depName == null || depName.isBlank()) {
                    continue;
                }
                DEPENDENTS_BY_IDENTIFIER
                        .computeIfAbsent(depName, key -> new ArrayList<>())
                        .add(item);
            }
        }
    }

    public static DlcItem getItemByIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        return ITEMS_BY_IDENTIFIER.get(identifier);
    }

    public static List<DlcItem> getDependents(String identifier) {
        if (identifier == null) {
            return List.of();
        }
        List<DlcItem> items = DEPENDENTS_BY_IDENTIFIER.get(identifier);
        // The stored list is returned directly rather than copied, and a name with no dependents
        // gets an immutable empty list.
        return items == null ? List.of() : items;
    }

    // depender 의존성 수집
    public static Set<DlcItem> collectDependentsRecursive(DlcItem item) {
        // The result includes the starting item itself, followed by everything that depends on it
        // directly or indirectly. For example, if B depends on A and C depends on B, starting from
        // A yields A, B, C.
        LinkedHashSet<DlcItem> result = new LinkedHashSet<>();
        if (item == null) {
            return result;
        }
        ArrayDeque<DlcItem> queue = new ArrayDeque<>();
        queue.add(item);

        while (!queue.isEmpty()) {
            DlcItem current = queue.poll();
            if (current == null || current.getIdentifier() == null) {
                continue;
            }
            // A failed add means this item was already reached through another path, so its
            // dependents are not queued again.
            if (!result.add(current)) {
                continue;
            }
            for (DlcItem dependent : getDependents(current.getIdentifier())) {
                if (dependent == null || result.contains(dependent)) {
                    continue;
                }
                queue.add(dependent);
            }
        }
        return result;
    }

    // 의존성(dependency) 수집
    public static Set<DlcItem> collectDependenciesRecursive(DlcItem item) {
        // The starting item is left out unless a cycle leads back to it. For example, with A
        // depending on B and B on C, starting from A yields B, C; if C also depends on A, A is
        // added as well.
        LinkedHashSet<DlcItem> result = new LinkedHashSet<>();
        if (item == null) {
            return result;
        }
        ArrayDeque<DlcItem> queue = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        queue.add(item);

        while (!queue.isEmpty()) {
            DlcItem current = queue.poll();
            if (current == null || current.getIdentifier() == null) {
                continue;
            }
            if (!visited.add(current.getIdentifier())) {
                continue;
            }
            List<String> deps = current.getDependencies();
            if (deps == null || deps.isEmpty()) {
                continue;
            }
            for (String depName : deps) {
                if (depName == null || depName.isBlank()) {
                    continue;
                }
                // Dependency names that match no indexed item are skipped here;
                // collectMissingDependencyIdentifiers is the method that reports them.
                DlcItem depItem = getItemByIdentifier(depName);
                if (depItem == null) {
                    continue;
                }
                // Queuing only newly added items keeps each dependency from being expanded more
                // than once.
                if (result.add(depItem)) {
                    queue.add(depItem);
                }
            }
        }
        return result;
    }

    // 비활성화한 아이템의 의존성(dependency) 중 숨김 아이템으로, 비활성화 가능한 것 수집
    // 비활성화 대상이 아닌 활성화된 아이템이 의존하고 있다면 비활성화하지 않음
    public static Set<DlcItem> collectHiddenDependenciesToDisable(Collection<DlcItem> disabledItems) {
        LinkedHashSet<DlcItem> disabledSet = new LinkedHashSet<>();
        if (disabledItems != null) {
            disabledSet.addAll(disabledItems);
        }

        LinkedHashSet<DlcItem> candidates = new LinkedHashSet<>();
        // Candidates are the hidden items among the transitive dependencies of any item being
        // disabled.
        for (DlcItem item : disabledSet) {
            if (item == null) {
                continue;
            }
            for (DlcItem dep : collectDependenciesRecursive(item)) {
                if (dep != null && dep.isHidden()) {
                    candidates.add(dep);
                }
            }
        }

        LinkedHashSet<DlcItem> toDisable = new LinkedHashSet<>(candidates);
        boolean changed = true;
        // Removing a candidate can make another candidate required, so the pass repeats until
        // nothing changes. For example, if disabling X would drop hidden H1 and H2, H1 depends on
        // H2, and an enabled Y outside the set needs H1, then H1 is kept; once H1 is out of
        // toDisable and it is enabled, H2 is kept on the same or next pass.
        while (changed) {
            changed = false;
            // The loop iterates over a copy so that candidates can be removed from toDisable
            // during the pass.
            for (DlcItem candidate : new ArrayList<>(toDisable)) {
                boolean required = false;
                for (DlcItem dependent : getDependents(candidate.getIdentifier())) {
                    if (dependent == null) {
                        continue;
                    }
                    // Only direct dependents are checked here, and only an enabled one outside
                    // both the disabled set and the removal set keeps the candidate.
                    if (!disabledSet.contains(dependent) && !toDisable.contains(dependent) && dependent.isEnabled()) {
                        required = true;
                        break;
                    }
                }
                if (required) {
                    toDisable.remove(candidate);
                    changed = true;
                }
            }
        }
        return toDisable;
    }

    // 목록 중 아직 꺼진 의존성이 모두 같은 목록에 있는 아이템만 남김
    public static List<DlcItem> keepItemsWithDependencies(List<DlcItem> items) {
        // Each item is checked on its own: it stays only if every disabled dependency it would
        // pull in is also in the list. For example, with [A, B] where B needs only A and A needs a
        // disabled C, A is dropped and B stays.
        return items.stream()
                .filter(item -> items.containsAll(collectMissingDependencies(List.of(item)).getItemsToEnable()))
                .toList();
    }

    /**
     * Walks every dependency of the targets, enabled or not, and reports each dependency that is
     * neither enabled nor planned. Unsatisfied dependencies that match an indexed item are
     * collected to be enabled, while names with no indexed item appear only as lines. For example,
     * if A needs disabled B and unknown Z, the lines are A→B and A→Z, the list to enable is [B],
     * and B's own dependencies are then checked.
     */
    public static DependencyBatchResult collectMissingDependencies(Collection<DlcItem> targets) {
        List<DependencyLine> lines = new ArrayList<>();
        List<DlcItem> toEnable = new ArrayList<>();
        if (targets == null || targets.isEmpty()) {
            return new DependencyBatchResult(lines, toEnable);
        }

        Set<String> targetIdentifiers = new HashSet<>();
        ArrayDeque<DlcItem> queue = new ArrayDeque<>();
        for (DlcItem item : targets) {
            if (item == null || item.getIdentifier() == null) {
                continue;
            }
            targetIdentifiers.add(item.getIdentifier());
            queue.add(item);
        }

        Set<String> seenLines = new HashSet<>();
        Set<String> processed = new HashSet<>();
        while (!queue.isEmpty()) {
            DlcItem item = queue.poll();
            if (item == null || item.getIdentifier() == null) {
                continue;
            }
            // Processing each identifier once keeps a dependency cycle from looping.
            if (!processed.add(item.getIdentifier())) {
                continue;
            }
            List<String> deps = item.getDependencies();
            if (deps == null || deps.isEmpty()) {
                continue;
            }
            for (String depName : deps) {
                if (depName == null || depName.isBlank()) {
                    continue;
                }
                DlcItem depItem = getItemByIdentifier(depName);
                boolean satisfied = depItem != null
                        && (depItem.isEnabled() || targetIdentifiers.contains(depItem.getIdentifier()));
                if (!satisfied) {
                    // The key pairs the item with the dependency name, so the same pair is
                    // reported only once.
                    String key = item.getIdentifier() + "|" + depName;
                    if (seenLines.add(key)) {
                        lines.add(new DependencyLine(item.getIdentifier(), depName));
                    }
                    if (depItem != null && !toEnable.contains(depItem)) {
                        toEnable.add(depItem);
                        // Marking the dependency as planned makes later references to it
                        // satisfied. If A and C both need disabled B and A is processed first,
                        // only the A→B line is produced.
                        targetIdentifiers.add(depItem.getIdentifier());
                    }
                }
                // Satisfied dependencies are queued too, so an enabled dependency's own disabled
                // dependencies are still found.
                if (depItem != null) {
                    queue.add(depItem);
                }
            }
        }

        return new DependencyBatchResult(lines, toEnable);
    }

    /**
     * The planned set is the targets plus all their indexed transitive dependencies, whether
     * enabled or not. Conflicts are then gathered in two directions: those declared by planned
     * items against enabled or planned items, and those declared by enabled unplanned items that
     * name a planned identifier.
     */
    public static ConflictBatchResult collectConflicts(Collection<DlcItem> targets) {
        List<ConflictLine> lines = new ArrayList<>();
        if (targets == null || targets.isEmpty()) {
            return new ConflictBatchResult(lines);
        }

        Map<String, DlcItem> plannedById = new LinkedHashMap<>();
        ArrayDeque<DlcItem> queue = new ArrayDeque<>();
        for (DlcItem item : targets) {
            if (item == null || item.getIdentifier() == null || item.getIdentifier().isBlank()) {
                continue;
            }
            // putIfAbsent returning null means the identifier is new, so each item is queued at
            // most once and cycles stop.
            if (plannedById.putIfAbsent(item.getIdentifier(), item) == null) {
                queue.add(item);
            }
        }

        while (!queue.isEmpty()) {
            DlcItem item = queue.poll();
            if (item == null) {
                continue;
            }
            List<String> deps = item.getDependencies();
            if (deps == null || deps.isEmpty()) {
                continue;
            }
            for (String depName : deps) {
                if (depName == null || depName.isBlank()) {
                    continue;
                }
                DlcItem depItem = getItemByIdentifier(depName);
                if (depItem == null || depItem.getIdentifier() == null || depItem.getIdentifier().isBlank()) {
                    continue;
                }
                if (plannedById.putIfAbsent(depItem.getIdentifier(), depItem) == null) {
                    queue.add(depItem);
                }
            }
        }

        // This is a live view of the planned map's keys, which is no longer modified after this
        // point.
        Set<String> targetIdentifiers = plannedById.keySet();
        Set<String> seen = new HashSet<>();
        for (DlcItem item : plannedById.values()) {
            if (item == null) {
                continue;
            }
            List<String> conflicts = item.getConflicts();
            if (conflicts == null || conflicts.isEmpty()) {
                continue;
            }
            for (String conflictName : conflicts) {
                if (conflictName == null || conflictName.isBlank()) {
                    continue;
                }
                DlcItem conflictItem = getItemByIdentifier(conflictName);
                if (conflictItem == null) {
                    continue;
                }
                boolean conflictEnabled = conflictItem.isEnabled()
                        || targetIdentifiers.contains(conflictItem.getIdentifier());
                if (conflictEnabled) {
                    addConflictLine(lines, seen, item.getIdentifier(), conflictItem.getIdentifier());
                }
            }
        }

        for (DlcItem existing : ITEMS_BY_IDENTIFIER.values()) {
            if (existing == null || existing.getIdentifier() == null || existing.getIdentifier().isBlank()) {
                continue;
            }
            if (targetIdentifiers.contains(existing.getIdentifier())) {
                continue;
            }
            if (!existing.isEnabled()) {
                continue;
            }
            List<String> conflicts = existing.getConflicts();
            if (conflicts == null || conflicts.isEmpty()) {
                continue;
            }
            for (String conflictName : conflicts) {
                if (conflictName == null || conflictName.isBlank()) {
                    continue;
                }
                // This direction compares the declared name directly with the planned identifiers,
                // without looking it up in the index.
                if (targetIdentifiers.contains(conflictName)) {
                    addConflictLine(lines, seen, existing.getIdentifier(), conflictName);
                }
            }
        }
        return new ConflictBatchResult(lines);
    }

    /**
     * Orders each pair case-insensitively, so A conflicting with B and B conflicting with A
     * produce a single line. For example, ("beta", "Alpha") gives the key "Alpha|beta" and a line
     * with left Alpha and right beta.
     */
    private static void addConflictLine(List<ConflictLine> lines, Set<String> seen, String left, String right) {
        if (left == null || right == null || left.isBlank() || right.isBlank()) {
            return;
        }
        String a = left;
        String b = right;
        String key = a.compareToIgnoreCase(b) <= 0 ? a + "|" + b : b + "|" + a;
        if (!seen.add(key)) {
            return;
        }
        if (a.compareToIgnoreCase(b) > 0) {
            String tmp = a;
            a = b;
            b = tmp;
        }
        lines.add(new ConflictLine(a, b));
    }


    //===================== 결과 DTO
    public static final class DependencyBatchResult {
        /**
         * Each pair of item identifier and unsatisfied dependency name appears once, in discovery
         * order.
         */
        private final List<DependencyLine> lines;
        /**
         * Holds indexed dependencies in the order they were first found unsatisfied.
         */
        private final List<DlcItem> itemsToEnable;

        private DependencyBatchResult(List<DependencyLine> lines, List<DlcItem> itemsToEnable) {
            this.lines = lines;
            this.itemsToEnable = itemsToEnable;
        }

        public List<DependencyLine> getLines() {
            return lines;
        }

        public List<DlcItem> getItemsToEnable() {
            return itemsToEnable;
        }
    }

    public static final class ConflictBatchResult {
        private final List<ConflictLine> lines;

        private ConflictBatchResult(List<ConflictLine> lines) {
            this.lines = lines;
        }

        public List<ConflictLine> getLines() {
            return lines;
        }
    }

    public static final class DependencyLine {
        /**
         * Holds the identifier of the item that declares the dependency.
         */
        private final String itemName;
        /**
         * Holds the dependency name exactly as declared, which may match no indexed item.
         */
        private final String dependencyName;

        private DependencyLine(String itemName, String dependencyName) {
            this.itemName = itemName;
            this.dependencyName = dependencyName;
        }

        public String getItemName() {
            return itemName;
        }

        public String getDependencyName() {
            return dependencyName;
        }
    }

    public static final class ConflictLine {
        /**
         * Holds the name that sorts no later than rightName case-insensitively, as set by
         * addConflictLine.
         */
        private final String leftName;
        private final String rightName;

        private ConflictLine(String leftName, String rightName) {
            this.leftName = leftName;
            this.rightName = rightName;
        }

        public String getLeftName() {
            return leftName;
        }

        public String getRightName() {
            return rightName;
        }
    }

    public static Set<String> collectMissingDependencyIdentifiers(DlcItem item) {
        // Collects declared dependency names anywhere in the transitive closure that match no
        // indexed item, regardless of enabled state. For example, if A needs B and B needs unknown
        // Q, the result is {Q}.
        LinkedHashSet<String> missing = new LinkedHashSet<>();
        if (item == null || item.getIdentifier() == null) {
            return missing;
        }
        ArrayDeque<DlcItem> queue = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        queue.add(item);
        while (!queue.isEmpty()) {
            DlcItem current = queue.poll();
            if (current == null || current.getIdentifier() == null) {
                continue;
            }
            if (!visited.add(current.getIdentifier())) {
                continue;
            }
            List<String> deps = current.getDependencies();
            if (deps == null || deps.isEmpty()) {
                continue;
            }
            for (String depName : deps) {
                if (depName == null || depName.isBlank()) {
                    continue;
                }
                DlcItem depItem = getItemByIdentifier(depName);
                if (depItem == null) {
                    missing.add(depName);
                    continue;
                }
                // Only resolved dependencies are queued, and the visited check above stops cycles.
                queue.add(depItem);
            }
        }
        return missing;
    }

    public static boolean hasMissingDependencies(DlcItem item) {
        // Runs the full transitive search and is true when at least one dependency name matches no
        // indexed item.
        return !collectMissingDependencyIdentifiers(item).isEmpty();
    }
}
