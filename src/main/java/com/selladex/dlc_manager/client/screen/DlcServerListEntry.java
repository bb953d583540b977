/*
 * Renders one row of a server-side DLC list and turns clicks on its buttons into enable or disable
 * changes. The constructor reads the row kind. An item row gets a 64-pixel on/off toggle, and a
 * non-root path header gets a group button that enables or disables every item under it. Render
 * draws each kind and refreshes button labels from the items' live `enabled` flags on every frame,
 * so changes made elsewhere show up without rebuilding the entry. Before the group enable runs, it
 * walks dependency and conflict links through the owning screen and may ask for confirmation
 * first.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcType;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcServerListEntry extends WidgetListEntryBase<DlcServerListRow> {
    /**
     * ARGB colours, all fully opaque: group header text, path header text, a disabled item's name,
     * and an enabled item's name.
     */
    private static final int COLOR_GROUP = 0xFFBFD7FF;
    private static final int COLOR_PATH = 0xFF9AA7B1;
    private static final int COLOR_ITEM = 0xFFE6E6E6;
    private static final int COLOR_ENABLED = 0xFF7AC37A;
    private final DlcServerListRow row;
    private final DlcServerMaLiLibScreen screen;
    /**
     * These stay null when the row kind gets no button. Every later use checks for null first.
     */
    private ButtonGeneric toggleButton;
    private ButtonGeneric groupToggleButton;
    /**
     * The group button width is recomputed in render from its current label, so this field holds
     * the last laid-out width rather than a fixed value.
     */
    private int groupToggleWidth;
    private int groupToggleHeight;

    public DlcServerListEntry(int x, int y, int width, int height, boolean isOdd, DlcServerListRow row, int listIndex, DlcServerMaLiLibScreen screen) {
        super(x, y, width, height, row, listIndex);
        this.row = row;
        this.screen = screen;
        // Group headers and root path headers get no button at all. An item row gets the single
        // toggle, and any other path header gets the group button.
        if (row.getType() == DlcServerListRow.RowType.ITEM) {
            createToggleButton(width, height, row.getItem());
        } else if (row.getType() == DlcServerListRow.RowType.PATH_HEADER && !row.isRootPath()) {
            createGroupToggleButton(width, height, row.getItems());
        }
    }

    private void createToggleButton(int width, int height, DlcServerItem item) {
        int buttonWidth = 64;
        int buttonHeight = 18;
        // The button sits right-aligned with a 6-pixel margin and is centred vertically. With x 0,
        // width 300 and height 22, it lands at x 230 and y 2.
        int bx = this.x + width - buttonWidth - 6;
        int by = this.y + (height - buttonHeight) / 2;
        this.toggleButton = new ButtonGeneric(bx, by, buttonWidth, buttonHeight, this.getToggleLabel(item), new String[0]);
        this.addButton(this.toggleButton, new ToggleListener(item));
    }

    private void createGroupToggleButton(int width, int height, List<DlcServerItem> items) {
        // When a header has no items, no button is created. Render and the hover check then skip
        // it through their null checks.
        if (items == null || items.isEmpty()) {
            return;
        }
        GroupToggleState state = this.getGroupToggleState(items);
        // The button is at least 86 pixels wide, or the label width plus 16 padding if that is
        // larger. A label 60 pixels wide gives 86.
        this.groupToggleWidth = Math.max(86, Minecraft.getInstance().font.width(state.label) + 16);
        this.groupToggleHeight = 18;
        // The button leaves room for the item toggle column (6 + 64 + 6) to its right. With width
        // 300 and a button width of 86, it lands at x 138, so group buttons line up left of the
        // per-item toggles.
        int bx = this.x + width - this.groupToggleWidth - 6 - 64 - 6;
        int by = this.y + (height - this.groupToggleHeight) / 2;
        this.groupToggleButton = new ButtonGeneric(bx, by, this.groupToggleWidth, this.groupToggleHeight, state.label, new String[0]);
        this.addButton(this.groupToggleButton, new GroupToggleListener(items));
    }

    @Override
    public void render(int mouseX, int mouseY, boolean hovered, GuiGraphics guiGraphics) {
        if (this.row.getType() == DlcServerListRow.RowType.GROUP_HEADER) {
            String label = Component.translatable(this.row.getGroupType().getDisplayKey()).getString();
            this.drawStringWithShadow(this.x + 6, this.y + 4, COLOR_GROUP, label, guiGraphics);
        } else if (this.row.getType() == DlcServerListRow.RowType.PATH_HEADER) {
            this.drawString(this.x + 10, this.y + 4, COLOR_PATH, this.row.getLabel(), guiGraphics);
            if (this.groupToggleButton != null) {
                // Group state is re-derived every frame. Enabling or disabling items anywhere
                // therefore flips the label between enable and disable, or hides the button, on
                // the next draw.
                GroupToggleState state = this.getGroupToggleState(this.row.getItems());
                if (state.show) {
                    // The label can change length, so width and x are recomputed here with the
                    // same formula used in createGroupToggleButton.
                    this.groupToggleWidth = Math.max(86, Minecraft.getInstance().font.width(state.label) + 16);
                    int bx = this.x + this.width - this.groupToggleWidth - 6 - 64 - 6;
                    int by = this.y + (this.height - this.groupToggleHeight) / 2;
                    this.groupToggleButton.setX(bx);
                    this.groupToggleButton.setY(by);
                    this.groupToggleButton.setWidth(this.groupToggleWidth);
                    this.groupToggleButton.setHeight(this.groupToggleHeight);
                    this.groupToggleButton.setDisplayString(state.label);
                    this.groupToggleButton.setEnabled(state.enabled);
                } else {
                    // Hide the button by moving it off-screen
                    this.groupToggleButton.setDisplayString("");
                    this.groupToggleButton.setEnabled(false);
                    // A zero width also makes isMouseOverButton report false for the hidden
                    // button. That lets the item tooltip logic ignore it.
                    this.groupToggleButton.setWidth(0);
                    this.groupToggleButton.setX(-10000);
                }
            }
        } else if (this.row.getType() == DlcServerListRow.RowType.ITEM) {
            DlcServerItem item = this.row.getItem();
            // A dirty item is drawn in italics with the screen's pending suffix appended. Clean
            // items are drawn plain. Green marks the current enabled flag in both cases.
            boolean dirty = this.screen.isDirty(item);
            int nameColor = item.enabled ? COLOR_ENABLED : COLOR_ITEM;
            String displayName = this.screen.resolveDisplayName(item);
            if (dirty) {
                String suffix = this.screen.getPendingSuffix(item);
                String label = displayName + suffix;
                guiGraphics.drawString(Minecraft.getInstance().font, DlcTextFormatter.parse(label).copy()
                        .withStyle(style -> style.withItalic(true)), this.x + 10, this.y + 4, nameColor, false);
            } else {
                guiGraphics.drawString(Minecraft.getInstance().font, DlcTextFormatter.parse(displayName), this.x + 10, this.y + 4, nameColor, false);
            }
            if (this.toggleButton != null) {
                this.toggleButton.setDisplayString(this.getToggleLabel(item));
                // The label follows the item's enabled flag every frame. The toggle is greyed out
                // while the preset runtime state blocks this identifier.
                boolean blocked = DlcPresetRuntimeState.isDlcBlocked(item.identifier);
                this.toggleButton.setEnabled(!blocked);
            }
        }
        // Text is drawn before super.render and the tooltip is queued after it.
        super.render(mouseX, mouseY, hovered, guiGraphics);
        // The tooltip shows only when the cursor is inside the entry but not over one of its
        // buttons, so hovering a toggle does not raise the item description.
        if (this.row.getType() == DlcServerListRow.RowType.ITEM && this.isMouseWithin(mouseX, mouseY) && !this.isMouseOverButton(mouseX, mouseY)) {
            DlcServerItem item = this.row.getItem();
            Font font = Minecraft.getInstance().font;
            // Tooltip wrap width is the entry width minus 20, capped at 280 and floored at 160.
            // Width 400 gives 280, and width 100 gives 160, which can exceed the entry.
            int maxWidth = Math.max(160, Math.min(this.width - 20, 280));
            List<FormattedCharSequence> lines = this.screen.buildTooltipLines(font, item, maxWidth);
            if (!lines.isEmpty()) {
                // The lines are handed to DlcTooltipContext with the mouse position instead of
                // being drawn here. An empty line list queues nothing.
                DlcTooltipContext.set(lines, mouseX, mouseY);
            }
        }
    }

    /**
     * Checks the item toggle first, then the group button. Each is tested only when it exists.
     */
    private boolean isMouseOverButton(int mouseX, int mouseY) {
        if (this.toggleButton == null) {
            return this.groupToggleButton != null && this.isMouseOverButton(this.groupToggleButton, mouseX, mouseY);
        }
        if (this.isMouseOverButton(this.toggleButton, mouseX, mouseY)) {
            return true;
        }
        return this.groupToggleButton != null && this.isMouseOverButton(this.groupToggleButton, mouseX, mouseY);
    }

    private boolean isMouseOverButton(ButtonGeneric button, int mouseX, int mouseY) {
        int bx = button.getX();
        int by = button.getY();
        int bw = button.getWidth();
        int bh = button.getHeight();
        // Bounds are half-open, so the pixel at x + width is outside. A zero-width button never
        // matches.
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }

    private String getToggleLabel(DlcServerItem item) {
        // A null item gets the off label.
        return item != null && item.enabled
                ? Component.translatable("dlc_manager.toggle.on").getString()
                : Component.translatable("dlc_manager.toggle.off").getString();
    }

    /**
     * Decides the group button's label and whether it shows. "Enable" wins if any non-null item is
     * disabled and not blocked. Otherwise "disable" shows if any item is enabled. Otherwise the
     * button is hidden. Example: A is enabled and B is disabled but blocked. B does not count as
     * eligible, so the button offers disable. Every constructor call here passes the same value
     * for enabled and show.
     */
    private GroupToggleState getGroupToggleState(List<DlcServerItem> items) {
        if (items == null || items.isEmpty()) {
            return new GroupToggleState("", false, false);
        }
        // Blocked items never count toward offering enable, which keeps the label consistent with
        // the filter GroupToggleListener uses for its targets.
        boolean anyEligibleDisabled = items.stream().anyMatch(item -> item != null
                && !DlcPresetRuntimeState.isDlcBlocked(item.identifier)
                && !item.enabled);
        boolean anyEnabled = items.stream().anyMatch(item -> item != null && item.enabled);
        if (anyEligibleDisabled) {
            return new GroupToggleState(Component.translatable("dlc_manager.group.enable").getString(), true, true);
        }
        if (anyEnabled) {
            return new GroupToggleState(Component.translatable("dlc_manager.group.disable").getString(), true, true);
        }
        return new GroupToggleState("", false, false);
    }

    private boolean isMouseWithin(int mouseX, int mouseY) {
        return mouseX >= this.x && mouseX < this.x + this.width && mouseY >= this.y && mouseY < this.y + this.height;
    }

    /**
     * Builds the strings a list filter can match against: the identifier, the name, every
     * display-name and tip value, the raw type, and the canonical type id. Null item fields are
     * skipped, and a null item yields an empty list.
     */
    public static List<String> getFilterStrings(DlcServerItem item) {
        if (item == null) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        if (item.identifier != null) {
            result.add(item.identifier);
        }
        if (item.name != null) {
            result.add(item.name);
        }
        if (item.displayNames != null) {
            result.addAll(item.displayNames.values());
        }
        if (item.tips != null) {
            result.addAll(item.tips.values());
        }
        if (item.type != null) {
            result.add(item.type);
            // Adds the canonical id next to the raw type. A type written "Resource" maps to
            // RESOURCE_PACK and so contributes both "Resource" and "resource". An unrecognised
            // type adds only its raw text.
            DlcType mapped = screenType(item);
            if (mapped != null) {
                result.add(typeId(mapped));
            }
        }
        return result;
    }

    private static DlcType screenType(DlcServerItem item) {
        if (item == null || item.type == null) {
            return null;
        }
        String type = item.type.toLowerCase();
        // Matching is case-insensitive against each constant's typeId. It returns the first match,
        // or null if none matches.
        for (DlcType dlcType : DlcType.values()) {
            if (typeId(dlcType).equalsIgnoreCase(type)) {
                return dlcType;
            }
        }
        return null;
    }

    private static String typeId(DlcType type) {
        // This switch expression has no default. Adding a DlcType constant without a case here
        // makes the class fail to compile.
        return switch (type) {
            case MOD -> "mod";
            case RESOURCE_PACK -> "resource";
            case DATA_PACK -> "data";
            case TACZ_PACK -> "tacz";
            case UNKNOWN -> "other";
        };
    }

    private class ToggleListener implements IButtonActionListener {
        private final DlcServerItem item;

        private ToggleListener(DlcServerItem item) {
            this.item = item;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // Handling the single-item toggle is left entirely to the owning screen, which
            // receives the item and the pressed button.
            DlcServerListEntry.this.screen.handleToggle(this.item, (ButtonGeneric) button);
        }
    }

    private class GroupToggleListener implements IButtonActionListener {
        private final List<DlcServerItem> items;

        private GroupToggleListener(List<DlcServerItem> items) {
            this.items = items;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // Re-reads group state at click time, so a click on a hidden or stale button does
            // nothing.
            if (this.items == null || this.items.isEmpty()) {
                return;
            }
            GroupToggleState state = DlcServerListEntry.this.getGroupToggleState(this.items);
            if (!state.show) {
                return;
            }
            boolean anyEligibleDisabled = this.items.stream().anyMatch(item -> item != null
                    && !DlcPresetRuntimeState.isDlcBlocked(item.identifier)
                    && !item.enabled);
            boolean targetEnable = anyEligibleDisabled;
            if (targetEnable) {
                // The targets are the same eligible set that made the label say enable: non-null,
                // unblocked, currently disabled items.
                List<DlcServerItem> targets = this.items.stream()
                        .filter(item -> item != null && !DlcPresetRuntimeState.isDlcBlocked(item.identifier) && !item.enabled)
                        .toList();
                DependencyBatch deps = this.collectDependencies(targets);
                ConflictBatch conflicts = this.collectConflicts(targets);
                // Conflicts are checked before dependencies. If both exist, only the conflict
                // prompt appears, and accepting it disables the conflicting items and also enables
                // the missing dependencies without a second prompt.
                if (!conflicts.names.isEmpty()) {
                    Component message = Component.translatable("dlc_manager.conflict.prompt_prefix",
                            DlcTextFormatter.parse(String.join(", ", conflicts.names)));
                    Minecraft.getInstance().setScreen(new ConfirmScreen(accepted -> {
                        // The confirm callback first restores the owning screen and only then
                        // applies changes. Cancelling returns to the list without changing any
                        // item.
                        Minecraft.getInstance().setScreen(DlcServerListEntry.this.screen);
                        if (accepted) {
                            DlcServerListEntry.this.screen.disableItemsWithDependents(conflicts.items);
                            this.enableItems(deps.missingItems, targets);
                        }
                    }, Component.translatable("dlc_manager.conflict.word"), message,
                            Component.translatable("dlc_manager.conflict.resolve"), Component.translatable("gui.cancel")));
                    // Returning here skips the label refresh below. The next render re-derives the
                    // label anyway.
                    return;
                }
                if (!deps.names.isEmpty()) {
                    Component message = Component.translatable("dlc_manager.dependency.prompt",
                            DlcTextFormatter.parse(String.join(", ", deps.names)));
                    Minecraft.getInstance().setScreen(new ConfirmScreen(accepted -> {
                        Minecraft.getInstance().setScreen(DlcServerListEntry.this.screen);
                        if (accepted) {
                            this.enableItems(deps.missingItems, targets);
                        }
                    }, Component.translatable("dlc_manager.dependency.enable"), message,
                            Component.translatable("dlc_manager.dependency.enable"), Component.translatable("gui.cancel")));
                    return;
                }
                // With neither conflicts nor missing dependencies, the targets are enabled at once
                // without a prompt.
                this.enableItems(deps.missingItems, targets);
            } else {
                // Disabling hands over the whole group, including blocked and already-disabled
                // items, rather than a filtered subset.
                DlcServerListEntry.this.screen.disableItemsWithDependents(this.items);
                DlcServerListEntry.this.screen.updateApplyState();
            }
            if (button instanceof ButtonGeneric generic) {
                state = DlcServerListEntry.this.getGroupToggleState(this.items);
                generic.setDisplayString(state.label);
                generic.setEnabled(state.enabled);
            }
        }

        /**
         * Flags dependencies before targets and then asks the screen to recompute its apply state.
         * Items are changed in place by setting their enabled field, so the screen sees the change
         * through the shared item objects.
         */
        private void enableItems(List<DlcServerItem> missing, List<DlcServerItem> targets) {
            if (missing != null) {
                for (DlcServerItem item : missing) {
                    if (item != null) {
                        item.enabled = true;
                    }
                }
            }
            for (DlcServerItem item : targets) {
                if (item != null) {
                    item.enabled = true;
                }
            }
            DlcServerListEntry.this.screen.updateApplyState();
        }

        // Walks the dependency graph of the targets and collects dependencies that are not yet enabled
        private DependencyBatch collectDependencies(List<DlcServerItem> targets) {
            // Breadth-first walk. plannedIds stops an identifier from being queued twice, and
            // visited stops it from being expanded twice, so dependency cycles end.
            DependencyBatch batch = new DependencyBatch();
            if (targets == null || targets.isEmpty()) {
                return batch;
            }
            Set<String> plannedIds = new LinkedHashSet<>();
            Set<String> visited = new LinkedHashSet<>();
            ArrayDeque<DlcServerItem> queue = new ArrayDeque<>();
            for (DlcServerItem item : targets) {
                if (item == null || item.identifier == null) {
                    continue;
                }
                String key = DlcServerListEntry.normalizeIdentifier(item.identifier);
                if (!key.isBlank() && plannedIds.add(key)) {
                    queue.add(item);
                }
            }
            while (!queue.isEmpty()) {
                DlcServerItem item = queue.poll();
                if (item == null || item.identifier == null) {
                    continue;
                }
                String itemKey = DlcServerListEntry.normalizeIdentifier(item.identifier);
                // Items with no dependencies are still marked visited but add nothing.
                if (itemKey.isBlank() || !visited.add(itemKey) || item.dependencies == null || item.dependencies.isEmpty()) {
                    continue;
                }
                for (String depId : item.dependencies) {
                    if (depId == null || depId.isBlank()) {
                        continue;
                    }
                    String depKey = DlcServerListEntry.normalizeIdentifier(depId);
                    if (depKey.isBlank()) {
                        continue;
                    }
                    // The lookup uses the raw dependency id, while deduplication uses its trimmed,
                    // lower-cased key.
                    DlcServerItem dep = DlcServerListEntry.this.screen.getItemByIdentifier(depId);
                    // A dependency counts as missing when the screen does not know it or it is
                    // disabled. missingIds keeps a name from being listed twice. An unknown
                    // dependency is listed by name, falling back to its raw id, but adds no item
                    // to enable.
                    if ((dep == null || !dep.enabled) && batch.missingIds.add(depKey)) {
                        String name = DlcServerListEntry.this.screen.resolveDisplayName(dep);
                        if (name == null || name.isBlank()) {
                            name = depId;
                        }
                        batch.names.add(name);
                        if (dep != null) {
                            batch.missingItems.add(dep);
                        }
                    }
                    // Enabled dependencies are queued too, so their own missing dependencies are
                    // found. Example: A needs a disabled B, B needs an enabled C, and C needs a
                    // disabled D. The names listed are B and D.
                    if (dep != null && dep.identifier != null) {
                        String resolved = DlcServerListEntry.normalizeIdentifier(dep.identifier);
                        if (!resolved.isBlank() && plannedIds.add(resolved)) {
                            queue.add(dep);
                        }
                    }
                }
            }
            return batch;
        }

        // Collects enabled items that conflict with the targets (including their dependencies), in either direction
        private ConflictBatch collectConflicts(List<DlcServerItem> targets) {
            ConflictBatch batch = new ConflictBatch();
            if (targets == null || targets.isEmpty()) {
                return batch;
            }
            // plannedIds collects the targets plus every dependency reachable from them, including
            // enabled ones. That is the full set that would end up enabled.
            Set<String> plannedIds = new LinkedHashSet<>();
            Set<String> visited = new LinkedHashSet<>();
            ArrayDeque<DlcServerItem> queue = new ArrayDeque<>();
            for (DlcServerItem item : targets) {
                if (item == null || item.identifier == null) {
                    continue;
                }
                String key = DlcServerListEntry.normalizeIdentifier(item.identifier);
                if (!key.isBlank() && plannedIds.add(key)) {
                    queue.add(item);
                }
            }
            while (!queue.isEmpty()) {
                DlcServerItem item = queue.poll();
                if (item == null || item.identifier == null) {
                    continue;
                }
                String itemKey = DlcServerListEntry.normalizeIdentifier(item.identifier);
                if (itemKey.isBlank() || !visited.add(itemKey)) {
                    continue;
                }
                if (item.dependencies != null) {
                    for (String depId : item.dependencies) {
                        if (depId == null || depId.isBlank()) {
                            continue;
                        }
                        DlcServerItem dep = DlcServerListEntry.this.screen.getItemByIdentifier(depId);
                        if (dep == null || dep.identifier == null) {
                            continue;
                        }
                        String depKey = DlcServerListEntry.normalizeIdentifier(dep.identifier);
                        if (!depKey.isBlank() && plannedIds.add(depKey)) {
                            queue.add(dep);
                        }
                    }
                }
                // Forward pass: enabled items named in a planned item's conflict list. An id
                // already in the plan is skipped, so an item never conflicts with something being
                // enabled alongside it.
                if (item.conflicts != null && !item.conflicts.isEmpty()) {
                    for (String conflictId : item.conflicts) {
                        if (conflictId == null || conflictId.isBlank()) {
                            continue;
                        }
                        String conflictKey = DlcServerListEntry.normalizeIdentifier(conflictId);
                        if (conflictKey.isBlank() || plannedIds.contains(conflictKey)) {
                            continue;
                        }
                        DlcServerItem conflict = DlcServerListEntry.this.screen.getItemByIdentifier(conflictId);
                        if (conflict != null && conflict.enabled && batch.conflictIds.add(conflictKey)) {
                            batch.names.add(DlcServerListEntry.this.screen.resolveDisplayName(conflict));
                            batch.items.add(conflict);
                        }
                    }
                }
            }
            // Reverse pass: enabled items outside the plan whose own conflict list names any
            // planned id. conflictIds shares deduplication with the forward pass, so an item found
            // both ways is listed once.
            for (DlcServerItem existing : DlcServerListEntry.this.screen.getItemsSnapshot()) {
                if (existing == null || existing.identifier == null || existing.identifier.isBlank() || !existing.enabled) {
                    continue;
                }
                String existingKey = DlcServerListEntry.normalizeIdentifier(existing.identifier);
                if (existingKey.isBlank() || plannedIds.contains(existingKey) || existing.conflicts == null || existing.conflicts.isEmpty()) {
                    continue;
                }
                boolean hit = false;
                for (String conflictId : existing.conflicts) {
                    if (conflictId == null || conflictId.isBlank()) {
                        continue;
                    }
                    String conflictKey = DlcServerListEntry.normalizeIdentifier(conflictId);
                    if (!conflictKey.isBlank() && plannedIds.contains(conflictKey)) {
                        hit = true;
                        break;
                    }
                }
                if (hit && batch.conflictIds.add(existingKey)) {
                    batch.names.add(DlcServerListEntry.this.screen.resolveDisplayName(existing));
                    batch.items.add(existing);
                }
            }
            return batch;
        }
    }

    /**
     * The label, clickability and visibility of the group button, as computed by
     * getGroupToggleState.
     */
    private static final class GroupToggleState {
        private final String label;
        private final boolean enabled;
        private final boolean show;

        private GroupToggleState(String label, boolean enabled, boolean show) {
            this.label = label;
            this.enabled = enabled;
            this.show = show;
        }
    }

    private static final class DependencyBatch {
        /**
         * missingIds holds normalized keys used only for deduplication. names can include
         * dependencies the screen does not know, while missingItems holds only those it resolved,
         * so the two lists can differ in length.
         */
        private final Set<String> missingIds = new LinkedHashSet<>();
        private final List<String> names = new ArrayList<>();
        private final List<DlcServerItem> missingItems = new ArrayList<>();
    }

    private static final class ConflictBatch {
        /**
         * conflictIds holds the normalized keys that deduplicate across both conflict passes.
         * names and items run in parallel, one entry per conflicting item.
         */
        private final Set<String> conflictIds = new LinkedHashSet<>();
        private final List<String> names = new ArrayList<>();
        private final List<DlcServerItem> items = new ArrayList<>();
    }

    /**
     * Identifiers are compared after trimming and lower-casing with the root locale, so " Foo "
     * and "foo" are the same key. Null becomes an empty key, which every caller skips as blank.
     */
    private static String normalizeIdentifier(String identifier) {
        if (identifier == null) {
            return "";
        }
        return identifier.trim().toLowerCase(Locale.ROOT);
    }
}
