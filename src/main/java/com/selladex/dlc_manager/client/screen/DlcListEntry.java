package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcConfig;
import com.selladex.dlc_manager.core.DlcConfigDlcSupport;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.core.DlcType;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * One row of the DLC list. Buttons are created from the row type and repositioned on every render.
 */
public class DlcListEntry extends WidgetListEntryBase<DlcListRow> {
    /**
     * Colors are ARGB with full alpha. Group and redirect headers share the same color.
     */
    private static final int COLOR_GROUP = 0xFFBFD7FF;
    private static final int COLOR_PATH = 0xFF9AA7B1;
    private static final int COLOR_ITEM = 0xFFE6E6E6;
    private static final int COLOR_ENABLED = 0xFF7AC37A;
    private static final int COLOR_REDIRECT = 0xFFBFD7FF;
    private final DlcListRow row;
    private ButtonGeneric toggleButton;
    private ButtonGeneric groupToggleButton;
    private ButtonGeneric redirectButton;
    private int groupToggleWidth;
    private int groupToggleHeight;

    public DlcListEntry(int x, int y, int width, int height, boolean isOdd, DlcListRow row, int listIndex) {
        super(x, y, width, height, row, listIndex);
        this.row = row;
        // Only item, redirect-item and non-root path-header rows get a button; other row types
        // draw text only.
        if (row.getType() == DlcListRow.RowType.ITEM) {
            createToggleButton(width, height, row.getItem());
        } else if (row.getType() == DlcListRow.RowType.REDIRECT_ITEM) {
            createRedirectButton(width, height, row.getRedirectEntry());
        } else if (row.getType() == DlcListRow.RowType.PATH_HEADER && !row.isRootPath()) {
            createGroupToggleButton(width, height, row.getItems());
        }
    }

    private void createToggleButton(int width, int height, DlcItem item) {
        int buttonWidth = 64;
        int buttonHeight = 18;
        int bx = this.x + width - buttonWidth - 6;
        // Centers the button vertically. Example: row height 24 and button height 18 give an
        // offset of 3.
        int by = this.y + (height - buttonHeight) / 2;
        toggleButton = new ButtonGeneric(bx, by, buttonWidth, buttonHeight, getToggleLabel(item));
        addButton(toggleButton, new ToggleListener(item));
    }

    private void createGroupToggleButton(int width, int height, List<DlcItem> items) {
        // With no items no group button is created, so render skips it because the field stays
        // null.
        if (items == null || items.isEmpty()) {
            return;
        }
        groupToggleWidth = Math.max(86, Minecraft.getInstance().font.width(getGroupToggleState(items).label) + 16);
        groupToggleHeight = 18;
        int bx = this.x + width - groupToggleWidth - 6 - 64 - 6;
        int by = this.y + (height - groupToggleHeight) / 2;
        groupToggleButton = new ButtonGeneric(bx, by, groupToggleWidth, groupToggleHeight,
                getGroupToggleState(items).label);
        addButton(groupToggleButton, new GroupToggleListener(items));
    }

    private void createRedirectButton(int width, int height, DlcRedirectEntry entry) {
        if (entry == null) {
            return;
        }
        int buttonWidth = 64;
        int buttonHeight = 18;
        int bx = this.x + width - buttonWidth - 6;
        int by = this.y + (height - buttonHeight) / 2;
        redirectButton = new ButtonGeneric(bx, by, buttonWidth, buttonHeight,
                Component.translatable("dlc_manager.redirect.open").getString());
        addButton(redirectButton, new RedirectListener(entry));
    }

    @Override
    public void render(int mouseX, int mouseY, boolean hovered, GuiGraphics guiGraphics) {
        if (row.getType() == DlcListRow.RowType.GROUP_HEADER) {
            String label = Component.translatable(row.getGroupType().getDisplayKey()).getString();
            drawStringWithShadow(this.x + 6, this.y + 4, COLOR_GROUP, label, guiGraphics);
        } else if (row.getType() == DlcListRow.RowType.REDIRECT_HEADER) {
            drawStringWithShadow(this.x + 6, this.y + 4, COLOR_REDIRECT, row.getLabel(), guiGraphics);
        } else if (row.getType() == DlcListRow.RowType.PATH_HEADER) {
            drawString(this.x + 10, this.y + 4, COLOR_PATH, row.getLabel(), guiGraphics);
            if (groupToggleButton != null) {
                GroupToggleState state = getGroupToggleState(row.getItems());
                if (state.show) {
                    // Recomputed every frame because the label switches between the enable and
                    // disable text, and translations differ in width. Example: a 100 px label
                    // gives max(86, 116) = 116; a 50 px label stays at the 86 minimum.
                    groupToggleWidth = Math.max(86, Minecraft.getInstance().font.width(state.label) + 16);
                    // Leaves room for a 64 px item toggle column and two 6 px gaps to the right.
                    // Example: x = 0, width = 300, button 86 gives bx = 300 - 86 - 6 - 64 - 6 =
                    // 138.
                    int bx = this.x + width - groupToggleWidth - 6 - 64 - 6;
                    int by = this.y + (height - groupToggleHeight) / 2;
                    groupToggleButton.setX(bx);
                    groupToggleButton.setY(by);
                    groupToggleButton.setWidth(groupToggleWidth);
                    groupToggleButton.setHeight(groupToggleHeight);
                    groupToggleButton.setDisplayString(state.label);
                    groupToggleButton.setEnabled(state.enabled);
                } else {
                    groupToggleButton.setDisplayString("");
                    groupToggleButton.setEnabled(false);
                    groupToggleButton.setWidth(0);
                    groupToggleButton.setX(-10000);
                }
            }
        } else if (row.getType() == DlcListRow.RowType.REDIRECT_ITEM) {
            DlcRedirectEntry entry = row.getRedirectEntry();
            String lang = Minecraft.getInstance().options.languageCode;
            String label = entry == null ? "" : entry.resolveDisplayName(lang);
            guiGraphics.drawString(Minecraft.getInstance().font,
                    DlcTextFormatter.parse(label),
                    this.x + 10, this.y + 4, COLOR_ITEM, false);
            if (redirectButton != null) {
                // Recomputed every frame to keep the button right-aligned at its current width.
                int bx = this.x + width - redirectButton.getWidth() - 6;
                int by = this.y + (height - redirectButton.getHeight()) / 2;
                redirectButton.setX(bx);
                redirectButton.setY(by);
            }
        } else if (row.getType() == DlcListRow.RowType.ITEM) {
            DlcItem item = row.getItem();
            // Dirty state is recomputed every frame and written back to the item so it stays in
            // step with the baseline.
            boolean dirty = isDirty(item);
            item.setDirty(dirty);
            int nameColor = item.isEnabled() ? COLOR_ENABLED : COLOR_ITEM;
            String displayName = DlcDisplayNameUtil.resolveDisplayName(item);
            // Pending changes are drawn in italics with the pending suffix added.
            if (dirty) {
                String suffix = DlcMaLiLibScreen.getPendingSuffix(item);
                String label = displayName + suffix;
                guiGraphics.drawString(Minecraft.getInstance().font,
                        DlcTextFormatter.parse(label).copy().withStyle(style -> style.withItalic(true)),
                        this.x + 10, this.y + 4, nameColor, false);
            } else {
                guiGraphics.drawString(Minecraft.getInstance().font,
                        DlcTextFormatter.parse(displayName),
                        this.x + 10, this.y + 4, nameColor, false);
            }
            if (toggleButton != null) {
                toggleButton.setDisplayString(getToggleLabel(item));
                boolean missing = DlcRuntimeState.hasMissingDependencies(item);
                boolean blocked = DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier());
                // A preset block always disables the button. Missing dependencies disable it only
                // while the item is off, so an enabled item can always be switched off.
                toggleButton.setEnabled(!blocked && (item.isEnabled() || !missing));
            }
        }
        super.render(mouseX, mouseY, hovered, guiGraphics);
        // Tooltips are posted only when the row is hovered but none of its buttons is. Hit-testing
        // uses the live button bounds, which is why hidden buttons are moved away.
        if (isMouseWithin(mouseX, mouseY) && !isMouseOverButton(mouseX, mouseY)) {
            if (row.getType() == DlcListRow.RowType.ITEM) {
                DlcItem item = row.getItem();
                Font font = Minecraft.getInstance().font;
                // The wrap width is the row width minus 20, capped at 280 and never below 160.
                // Example: width 200 gives 180, width 400 gives 280, width 100 gives 160, which is
                // wider than the row.
                int maxWidth = Math.max(160, Math.min(width - 20, 280));
                List<FormattedCharSequence> lines = buildTooltipLines(font, item, maxWidth);
                if (!lines.isEmpty()) {
                    DlcTooltipContext.set(lines, mouseX, mouseY);
                }
            } else if (row.getType() == DlcListRow.RowType.REDIRECT_ITEM) {
                DlcRedirectEntry entry = row.getRedirectEntry();
                String tip = entry == null ? null : entry.resolveTip(Minecraft.getInstance().options.languageCode);
                if (tip != null && !tip.isBlank()) {
                    Font font = Minecraft.getInstance().font;
                    int maxWidth = Math.max(160, Math.min(width - 20, 280));
                    ArrayList<FormattedCharSequence> lines = new ArrayList<>(
                            DlcTextFormatter.splitMultiline(font, tip, maxWidth));
                    if (!lines.isEmpty()) {
                        DlcTooltipContext.set(lines, mouseX, mouseY);
                    }
                }
            }
        }
    }

    private boolean isMouseOverButton(int mouseX, int mouseY) {
        if (toggleButton != null && isMouseOverButton(toggleButton, mouseX, mouseY)) {
            return true;
        }
        if (redirectButton != null && isMouseOverButton(redirectButton, mouseX, mouseY)) {
            return true;
        }
        return groupToggleButton != null && isMouseOverButton(groupToggleButton, mouseX, mouseY);
    }

    /**
     * Half-open bounds: the right and bottom edges are outside the button.
     */
    private boolean isMouseOverButton(ButtonGeneric button, int mouseX, int mouseY) {
        int bx = button.getX();
        int by = button.getY();
        int bw = button.getWidth();
        int bh = button.getHeight();
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }

    private String getToggleLabel(DlcItem item) {
        return item.isEnabled()
                ? Component.translatable("dlc_manager.toggle.on").getString()
                : Component.translatable("dlc_manager.toggle.off").getString();
    }

    private void openRedirect(DlcRedirectEntry entry) {
        // A missing or blank URL does nothing. Otherwise the confirm screen returns to the screen
        // that was showing.
        if (entry == null || entry.getRedirectUrl() == null || entry.getRedirectUrl().isBlank()) {
            return;
        }
        Screen parent = Minecraft.getInstance().screen;
        String lang = Minecraft.getInstance().options.languageCode;
        String notice = entry.resolveNotice(lang);
        Minecraft.getInstance().setScreen(new DlcRedirectConfirmScreen(parent, entry.getRedirectUrl(), notice));
    }

    /**
     * Enabling wins over disabling when a group is mixed. An item counts as eligible only if it
     * allows enable-by-all, has no missing dependencies, is not preset-blocked and is currently
     * off. If there is nothing to enable and nothing enabled, the state is hidden with an empty
     * label.
     */
    private static GroupToggleState getGroupToggleState(List<DlcItem> items) {
        if (items == null || items.isEmpty()) {
            return new GroupToggleState("", false, false);
        }
        boolean anyEligibleDisabled = items.stream().anyMatch(
                item -> item.AllowEnableByAll()
                        && !DlcRuntimeState.hasMissingDependencies(item)
                        && !DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier())
                        && !item.isEnabled());
        boolean anyEnabled = items.stream().anyMatch(DlcItem::isEnabled);
        if (anyEligibleDisabled) {
            return new GroupToggleState(
                    Component.translatable("dlc_manager.group.enable").getString(),
                    true,
                    true);
        }
        if (anyEnabled) {
            return new GroupToggleState(
                    Component.translatable("dlc_manager.group.disable").getString(),
                    true,
                    true);
        }
        return new GroupToggleState("", false, false);
    }

    /**
     * Fallback order: the current language, then en_us, then whatever value the map yields first.
     * Returns null when there are no tooltips at all.
     */
    private String getTooltipText(DlcItem item) {
        Map<String, String> tips = item.getTooltips();
        if (tips.isEmpty()) {
            return null;
        }
        String lang = Minecraft.getInstance().options.languageCode;
        if (tips.containsKey(lang)) {
            return tips.get(lang);
        }
        if (tips.containsKey("en_us")) {
            return tips.get("en_us");
        }
        return tips.values().stream().findFirst().orElse(null);
    }

    private boolean isMouseWithin(int mouseX, int mouseY) {
        return mouseX >= this.x && mouseX < this.x + width && mouseY >= this.y && mouseY < this.y + height;
    }

    /**
     * Sections appear in this order: the item tooltip, preset blockers, missing dependencies,
     * dependencies, conflicts. A blank line is inserted only between non-empty sections.
     */
    private List<FormattedCharSequence> buildTooltipLines(Font font, DlcItem item, int maxWidth) {
        ArrayList<FormattedCharSequence> lines = new ArrayList<>();
        String tooltip = getTooltipText(item);
        if (tooltip != null && !tooltip.isBlank()) {
            lines.addAll(DlcTextFormatter.splitMultiline(font, tooltip, maxWidth));
        }

        List<String> deps = collectDependencyNamesRecursive(item);
        List<String> conflicts = item.getConflicts();
        Set<String> missing = DlcRuntimeState.collectMissingDependencyIdentifiers(item);
        List<String> presetBlockers = DlcPresetRuntimeState.getDlcBlockerNames(item.getIdentifier(),
                Minecraft.getInstance().options.languageCode);
        if (!presetBlockers.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY);
            }
            for (String blocker : presetBlockers) {
                Component line = Component.translatable("dlc_manager.preset.conflict", blocker)
                        .withStyle(net.minecraft.ChatFormatting.DARK_RED);
                lines.addAll(font.split(line, maxWidth));
            }
        }
        if (!missing.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY);
            }
            Component missingLabel = Component.empty()
                    .append(Component.translatable("dlc_manager.tooltip.missing_dependencies")
                            .withStyle(net.minecraft.ChatFormatting.RED))
                    .append(":");
            lines.addAll(font.split(missingLabel, maxWidth));
            for (String dep : missing) {
                lines.addAll(font.split(
                        DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(dep)),
                        maxWidth));
            }
        }
        if (deps != null && !deps.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY);
            }
            Component depLabel = Component.empty()
                    .append(Component.translatable("dlc_manager.tooltip.dependencies")
                            .withStyle(net.minecraft.ChatFormatting.GOLD))
                    .append(":");
            lines.addAll(font.split(depLabel, maxWidth));
            for (String dep : deps) {
                lines.addAll(font.split(
                        DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(dep)),
                        maxWidth));
            }
        }
        if (conflicts != null && !conflicts.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY);
            }
            Component conflictLabel = Component.empty()
                    .append(Component.translatable("dlc_manager.tooltip.conflicts")
                            .withStyle(net.minecraft.ChatFormatting.DARK_RED))
                    .append(":");
            lines.addAll(font.split(conflictLabel, maxWidth));
            for (String conflict : conflicts) {
                lines.addAll(font.split(
                        DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(conflict)),
                        maxWidth));
            }
        }
        return lines;
    }

    /**
     * Breadth-first walk over transitive dependencies. The insertion-ordered set keeps first-seen
     * order, removes duplicates and stops cycles, because a name is queued only the first time it
     * is added.
     */
    private static List<String> collectDependencyNamesRecursive(DlcItem item) {
        if (item == null) {
            return List.of();
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        addDependencyNames(item.getDependencies(), result, queue);
        while (!queue.isEmpty()) {
            String name = queue.poll();
            if (name == null || name.isBlank()) {
                continue;
            }
            // An identifier with no known item is still listed, but its own dependencies cannot be
            // followed.
            DlcItem depItem = DlcRuntimeState.getItemByIdentifier(name);
            if (depItem == null) {
                continue;
            }
            addDependencyNames(depItem.getDependencies(), result, queue);
        }
        return new ArrayList<>(result);
    }

    private static void addDependencyNames(List<String> names, Set<String> result, ArrayDeque<String> queue) {
        if (names == null || names.isEmpty()) {
            return;
        }
        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }
            // add returns false for a name already seen, so each name is queued at most once.
            if (result.add(name)) {
                queue.add(name);
            }
        }
    }

    /**
     * Switching off cascades to dependents. Switching on checks the preset block again at click
     * time, because the button state was only set during the last render.
     */
    private static class ToggleListener implements IButtonActionListener {
        private final DlcItem item;

        private ToggleListener(DlcItem item) {
            this.item = item;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            if (item.isEnabled()) {
                disableItemsWithDependents(java.util.List.of(item));
                updateToggleButtonLabel(button, item);
                // Dirty is recomputed because switching back can match the baseline again.
                item.setDirty(DlcListEntry.isDirty(item));
            } else {
                if (DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier())) {
                    return;
                }
                requestEnable(item, button);
            }
        }
    }

    private class RedirectListener implements IButtonActionListener {
        private final DlcRedirectEntry entry;

        private RedirectListener(DlcRedirectEntry entry) {
            this.entry = entry;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            openRedirect(entry);
        }
    }

    /**
     * names are deduplicated display names for the prompt; items are what
     * collectMissingDependencies plans to enable.
     */
    private static final class DependencyCheck {
        private final java.util.List<String> names;
        private final java.util.List<DlcItem> items;

        private DependencyCheck(java.util.List<String> names, java.util.List<DlcItem> items) {
            this.names = names;
            this.items = items;
        }
    }

    /**
     * names are display names; items are the enabled conflicting items to disable, in the same
     * order.
     */
    private static final class ConflictCheck {
        private final java.util.List<String> names;
        private final java.util.List<DlcItem> items;

        private ConflictCheck(java.util.List<String> names, java.util.List<DlcItem> items) {
            this.names = names;
            this.items = items;
        }
    }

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

    /**
     * An item counts as applied if its saved state is enabled and any recorded target path still
     * exists. Otherwise the check falls back to rules per type.
     */
    private static boolean isEnabledInTargets(DlcItem item) {
        DlcConfig.DlcState state = DlcConfig.getState(item.getId());
        if (state != null && state.enabled && state.appliedTargets != null && !state.appliedTargets.isEmpty()) {
            for (String raw : state.appliedTargets) {
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                Path path = DlcPaths.resolveAgainstGameDir(raw);
                if (path != null && Files.exists(path)) {
                    return true;
                }
            }
        }

        String name = item.getSourcePath().getFileName().toString();
        if (item.getType() == DlcType.UNKNOWN) {
            Path target = DlcPaths.resolveAppliedTarget(item.getAppliedTargetRaw());
            if (target == null) {
                return false;
            }
            boolean dirTarget = DlcPaths.isAppliedTargetDirectory(item.getAppliedTargetRaw(), target,
                    item.getSourcePath());
            // For a directory target the file name is looked up inside it. Config-type items are
            // checked for a backup instead of the file itself.
            if (dirTarget) {
                Path resolved = target.resolve(name);
                if (item.isConfigType()) {
                    return DlcConfigDlcSupport.hasBackupForTarget(resolved);
                }
                return Files.exists(resolved);
            }
            if (item.isConfigType()) {
                return DlcConfigDlcSupport.hasBackupForTarget(target);
            }
            return Files.exists(target);
        }

        java.util.List<Path> targetDirs = switch (item.getType()) {
            case MOD -> java.util.List.of(DlcPaths.modsDir());
            case RESOURCE_PACK -> java.util.List.of();
            case DATA_PACK -> DlcPathConfig.getDatapackRoots();
            case TACZ_PACK -> java.util.List.of(DlcPaths.taczDir());
            default -> java.util.List.of();
        };
        // Resource packs are checked by selection in the pack repository, not by files on disk.
        if (item.getType() == DlcType.RESOURCE_PACK) {
            return isResourcePackSelected(name);
        }
        if (targetDirs.isEmpty()) {
            return false;
        }
        // Every target root must hold the file. An empty root list counts as not applied.
        for (Path dir : targetDirs) {
            if (!Files.exists(dir.resolve(name))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isResourcePackSelected(String fileName) {
        try {
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            net.minecraft.server.packs.repository.PackRepository repo = minecraft.getResourcePackRepository();
            String packId = resolvePackId(repo, fileName);
            if (packId == null) {
                return false;
            }
            return repo.getSelectedIds().contains(packId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Lookup order: "file/" plus the name, then the bare name, then the first available id ending
     * in the name, in the repository's iteration order. Returns null when nothing matches.
     */
    private static String resolvePackId(net.minecraft.server.packs.repository.PackRepository repo, String fileName) {
        if (repo == null) {
            return null;
        }
        String fileId = "file/" + fileName;
        if (repo.isAvailable(fileId)) {
            return fileId;
        }
        if (repo.isAvailable(fileName)) {
            return fileName;
        }
        for (String id : repo.getAvailableIds()) {
            if (id.endsWith("/" + fileName) || id.endsWith(fileName)) {
                return id;
            }
        }
        return null;
    }

    private static boolean isDirty(DlcItem item) {
        return DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled());
    }

    private static void updateToggleButtonLabel(ButtonBase button, DlcItem item) {
        if (button instanceof ButtonGeneric generic) {
            generic.setDisplayString(item.isEnabled()
                    ? Component.translatable("dlc_manager.toggle.on").getString()
                    : Component.translatable("dlc_manager.toggle.off").getString());
        }
    }

    /**
     * Alarm items need confirmation first. The enable runs only from the confirm callback, and the
     * list is refreshed afterwards only when the screen being returned to is a DlcMaLiLibScreen.
     */
    private static void requestEnable(DlcItem item, ButtonBase button) {
        if (item == null) {
            return;
        }
        if (item.isAlarm()) {
            net.minecraft.client.gui.screens.Screen returnScreen = Minecraft.getInstance().screen;
            String tip = resolveLocalized(item.getTooltips());
            Minecraft.getInstance().setScreen(new DlcAlarmConfirmScreen(returnScreen, tip, () -> {
                attemptEnable(item, button);
                if (returnScreen instanceof DlcMaLiLibScreen screen) {
                    screen.refreshAfterStateChange();
                }
            }));
            return;
        }
        attemptEnable(item, button);
    }

    /**
     * Conflicts are resolved before dependencies. Each prompt returns at once and finishes the
     * enable later in its confirm callback.
     */
    private static void attemptEnable(DlcItem item, ButtonBase button) {
        ConflictCheck conflicts = getConflicts(item);
        if (!conflicts.items.isEmpty()) {
            showConflictPrompt(item, conflicts, button);
            return;
        }
        DependencyCheck dependencies = getMissingDependencies(item);
        if (!dependencies.names.isEmpty()) {
            showDependencyPrompt(item, dependencies, button);
            return;
        }
        item.setEnabled(true);
        DlcRuntimeState.setOverride(item.getId(), true);
        updateToggleButtonLabel(button, item);
        item.setDirty(isDirty(item));
    }

    private static void continueEnableAfterConflictResolution(DlcItem item, ButtonBase button) {
        int guard = 0;
        // Bounded to 64 rounds so the loop ends even if collectConflicts keeps reporting enabled
        // items. Each round disables the current enabled conflicts and their dependents, then
        // checks again. If conflicts are still left after the last round, the code still goes on
        // to the dependency check and enables the item.
        while (guard++ < 64) {
            ConflictCheck conflicts = getConflicts(item);
            if (conflicts.items.isEmpty()) {
                break;
            }
            disableItemsWithDependents(conflicts.items);
        }

        DependencyCheck dependencies = getMissingDependencies(item);
        if (!dependencies.names.isEmpty()) {
            showDependencyPrompt(item, dependencies, button);
            return;
        }
        item.setEnabled(true);
        DlcRuntimeState.setOverride(item.getId(), true);
        updateToggleButtonLabel(button, item);
        item.setDirty(isDirty(item));
    }

    /**
     * Same fallback as getTooltipText, but it accepts a null map and returns an empty string
     * instead of null.
     */
    private static String resolveLocalized(Map<String, String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        String lang = Minecraft.getInstance().options.languageCode;
        if (values.containsKey(lang)) {
            return values.get(lang);
        }
        if (values.containsKey("en_us")) {
            return values.get("en_us");
        }
        return values.values().stream().findFirst().orElse("");
    }

    private static void showBatchAlarmPrompt(List<DlcItem> alarmItems, Runnable onConfirm) {
        net.minecraft.client.gui.screens.Screen returnScreen = Minecraft.getInstance().screen;
        String tip = buildBatchAlarmTip(alarmItems);
        Minecraft.getInstance().setScreen(new DlcAlarmConfirmScreen(returnScreen, tip, () -> {
            if (onConfirm != null) {
                onConfirm.run();
            }
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }));
    }

    /**
     * Each item shows as its name, then its tip on the next line if it has one, with a blank line
     * between items. Example: "A\ntipA\n\nB".
     */
    private static String buildBatchAlarmTip(List<DlcItem> alarmItems) {
        if (alarmItems == null || alarmItems.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (DlcItem item : alarmItems) {
            if (item == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(DlcDisplayNameUtil.resolveDisplayName(item));
            String tip = resolveLocalized(item.getTooltips());
            if (tip != null && !tip.isBlank()) {
                sb.append("\n").append(tip);
            }
        }
        return sb.toString();
    }

    /**
     * Removes any target whose identifier appears on either side of a conflict line. Null items
     * are dropped. Items with a null identifier are kept. The method returns an empty list if no
     * target has a usable identifier, and the input list itself if there are no conflict lines.
     */
    private static java.util.List<DlcItem> filterConflictTargets(java.util.List<DlcItem> targets, DlcRuntimeState.ConflictBatchResult conflicts) {
        if (targets == null || targets.isEmpty()) {
            return java.util.List.of();
        }
        Set<String> targetIds = new HashSet<>();
        for (DlcItem item : targets) {
            if (item != null && item.getIdentifier() != null && !item.getIdentifier().isBlank()) {
                targetIds.add(item.getIdentifier());
            }
        }
        if (targetIds.isEmpty()) {
            return java.util.List.of();
        }
        if (conflicts == null || conflicts.getLines().isEmpty()) {
            return targets;
        }
        Set<String> skipped = new HashSet<>();
        for (DlcRuntimeState.ConflictLine line : conflicts.getLines()) {
            String left = line.getLeftName();
            String right = line.getRightName();
            if (left != null && targetIds.contains(left)) {
                skipped.add(left);
            }
            if (right != null && targetIds.contains(right)) {
                skipped.add(right);
            }
        }
        if (skipped.isEmpty()) {
            return targets;
        }
        return targets.stream()
                .filter(candidate -> candidate != null && (candidate.getIdentifier() == null || !skipped.contains(candidate.getIdentifier())))
                .toList();
    }

    private static DependencyCheck getMissingDependencies(DlcItem item) {
        DlcRuntimeState.DependencyBatchResult result = DlcRuntimeState.collectMissingDependencies(java.util.List.of(item));
        if (result.getLines().isEmpty()) {
            return new DependencyCheck(java.util.List.of(), java.util.List.of());
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (DlcRuntimeState.DependencyLine line : result.getLines()) {
            names.add(DlcDisplayNameUtil.resolveDisplayName(line.getDependencyName()));
        }
        return new DependencyCheck(new java.util.ArrayList<>(names), result.getItemsToEnable());
    }

    /**
     * Only conflicting items that are currently enabled are returned, so disabled conflicts never
     * trigger a prompt. The root item's own identifier is excluded from both sides; a null root
     * identifier excludes nothing. names and items stay in the same order.
     */
    private static ConflictCheck getConflicts(DlcItem item) {
        if (item == null) {
            return new ConflictCheck(java.util.List.of(), java.util.List.of());
        }
        DlcRuntimeState.ConflictBatchResult batch = DlcRuntimeState.collectConflicts(java.util.List.of(item));
        if (batch.getLines().isEmpty()) {
            return new ConflictCheck(java.util.List.of(), java.util.List.of());
        }
        String rootId = item.getIdentifier();
        LinkedHashSet<String> conflictIds = new LinkedHashSet<>();
        for (DlcRuntimeState.ConflictLine line : batch.getLines()) {
            String left = line.getLeftName();
            String right = line.getRightName();
            if (left != null && !left.isBlank() && (rootId == null || !left.equals(rootId))) {
                conflictIds.add(left);
            }
            if (right != null && !right.isBlank() && (rootId == null || !right.equals(rootId))) {
                conflictIds.add(right);
            }
        }
        java.util.List<DlcItem> toDisable = new java.util.ArrayList<>();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (String identifier : conflictIds) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            DlcItem conflictItem = DlcRuntimeState.getItemByIdentifier(identifier);
            if (conflictItem == null || !conflictItem.isEnabled()) {
                continue;
            }
            toDisable.add(conflictItem);
            names.add(DlcDisplayNameUtil.resolveDisplayName(identifier));
        }
        return new ConflictCheck(names, toDisable);
    }

    private static Component buildConflictPromptMessage(String list) {
        return Component.translatable("dlc_manager.conflict.prompt_prefix", DlcTextFormatter.parse(list))
                .append(Component.translatable("dlc_manager.conflict.word").withStyle(net.minecraft.ChatFormatting.DARK_RED));
    }

    private static Component buildConflictLine(String left, String right) {
        return Component.translatable("dlc_manager.batch.conflicts_line_prefix",
                        DlcTextFormatter.parse(left),
                        DlcTextFormatter.parse(right))
                .append(Component.translatable("dlc_manager.conflict.word")
                        .withStyle(net.minecraft.ChatFormatting.DARK_RED));
    }

    /**
     * Newlines go only between lines, with none at the end.
     */
    private static Component joinLines(List<Component> lines) {
        MutableComponent result = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                result = result.append(Component.literal("\n"));
            }
            result = result.append(lines.get(i));
        }
        return result;
    }

    /**
     * Sets both the item flag and the runtime override. Null entries are skipped.
     */
    private static void enableItems(java.util.Collection<DlcItem> items, boolean enabled) {
        if (items == null || items.isEmpty()) {
            return;
        }
        for (DlcItem item : items) {
            if (item == null) {
                continue;
            }
            item.setEnabled(enabled);
            DlcRuntimeState.setOverride(item.getId(), enabled);
        }
    }

    /**
     * Disabling cascades. First everything returned by collectDependentsRecursive for each input
     * is disabled. Then the hidden dependencies of that whole set are disabled too. Input items
     * change state only if they appear in one of those two results.
     */
    private static void disableItemsWithDependents(java.util.Collection<DlcItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        LinkedHashSet<DlcItem> toDisable = new LinkedHashSet<>();
        for (DlcItem item : items) {
            if (item == null) {
                continue;
            }
            toDisable.addAll(DlcRuntimeState.collectDependentsRecursive(item));
        }
        enableItems(toDisable, false);
        Set<DlcItem> hiddenDeps = DlcRuntimeState.collectHiddenDependenciesToDisable(toDisable);
        enableItems(hiddenDeps, false);
    }

    /**
     * The scroll position is saved before leaving the list. Accepting skips the conflicting items
     * and runs onSkipConfirm, and the list is refreshed after it.
     */
    private static void showBatchConflictPrompt(List<DlcRuntimeState.ConflictLine> lines, Runnable onSkipConfirm) {
        java.util.List<Component> components = new java.util.ArrayList<>();
        for (DlcRuntimeState.ConflictLine line : lines) {
            components.add(buildConflictLine(
                    DlcDisplayNameUtil.resolveDisplayName(line.getLeftName()),
                    DlcDisplayNameUtil.resolveDisplayName(line.getRightName())));
        }
        Component message = joinLines(components);
        net.minecraft.client.gui.screens.Screen returnScreen = Minecraft.getInstance().screen;
        if (returnScreen instanceof DlcMaLiLibScreen screen) {
            screen.rememberListScroll();
        }
        Component title = Component.translatable("dlc_manager.batch.conflicts_title")
                .withStyle(net.minecraft.ChatFormatting.RED);
        Minecraft.getInstance().setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(accepted -> {
            // The previous screen is restored before anything else, whatever the answer, so the
            // refresh below acts on the restored screen.
            Minecraft.getInstance().setScreen(returnScreen);
            if (!accepted) {
                return;
            }
            if (onSkipConfirm != null) {
                onSkipConfirm.run();
            }
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        },
                title,
                message,
                Component.translatable("dlc_manager.batch.conflicts_skip_enable"),
                Component.translatable("dlc_manager.confirm_no")));
    }

    /**
     * On accept, conflicts are checked again across the planned dependencies plus targets
     * together, because enabling the dependencies can bring in conflicts the targets alone did not
     * have.
     */
    private static void showBatchDependencyPrompt(List<DlcRuntimeState.DependencyLine> lines,
                                                  List<DlcItem> depsToEnable,
                                                  List<DlcItem> targets,
                                                  Component scopeLabel) {
        java.util.List<Component> components = new java.util.ArrayList<>();
        for (DlcRuntimeState.DependencyLine line : lines) {
            components.add(Component.translatable("dlc_manager.batch.dependencies_line",
                    DlcDisplayNameUtil.resolveDisplayName(line.getItemName()),
                    DlcDisplayNameUtil.resolveDisplayName(line.getDependencyName())));
        }
        Component message = joinLines(components);
        net.minecraft.client.gui.screens.Screen returnScreen = Minecraft.getInstance().screen;
        if (returnScreen instanceof DlcMaLiLibScreen screen) {
            screen.rememberListScroll();
        }
        Component title = Component.translatable("dlc_manager.batch.dependencies_title");
        Component enableLabel = Component.translatable("dlc_manager.batch.enable_deps", scopeLabel);
        Minecraft.getInstance().setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(accepted -> {
            Minecraft.getInstance().setScreen(returnScreen);
            if (!accepted) {
                return;
            }
            java.util.ArrayList<DlcItem> planned = new java.util.ArrayList<>();
            if (depsToEnable != null) {
                planned.addAll(depsToEnable);
            }
            if (targets != null) {
                planned.addAll(targets);
            }
            DlcRuntimeState.ConflictBatchResult conflicts = DlcRuntimeState.collectConflicts(planned);
            if (!conflicts.getLines().isEmpty()) {
                // When conflicts are found, both sides of every conflict are dropped from the
                // plan, and the rest is passed through keepItemsWithDependencies. Enabling then
                // waits for the user to accept the second prompt.
                java.util.List<DlcItem> filtered = DlcRuntimeState.keepItemsWithDependencies(
                        filterConflictTargets(planned, conflicts));
                showBatchConflictPrompt(conflicts.getLines(), () -> {
                    if (!filtered.isEmpty()) {
                        enableItems(filtered, true);
                    }
                    if (returnScreen instanceof DlcMaLiLibScreen screen) {
                        screen.refreshAfterStateChange();
                    }
                });
                return;
            }
            enableItems(planned, true);
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        },
                title,
                message,
                enableLabel,
                Component.translatable("dlc_manager.confirm_no")));
    }

    private static void showDependencyPrompt(DlcItem item, DependencyCheck dependencies, ButtonBase button) {
        if (dependencies.names.isEmpty()) {
            return;
        }
        net.minecraft.client.gui.screens.Screen returnScreen = Minecraft.getInstance().screen;
        if (returnScreen instanceof DlcMaLiLibScreen screen) {
            screen.rememberListScroll();
        }
        String list = String.join(", ", dependencies.names);
        Component message = Component.translatable("dlc_manager.dependency.prompt",
                DlcTextFormatter.parse(list));
        Minecraft.getInstance().setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(accepted -> {
            Minecraft.getInstance().setScreen(returnScreen);
            if (!accepted) {
                return;
            }
            // Accepting enables every dependency from the check first, then the item itself.
            for (DlcItem dep : dependencies.items) {
                dep.setEnabled(true);
                DlcRuntimeState.setOverride(dep.getId(), true);
            }
            item.setEnabled(true);
            DlcRuntimeState.setOverride(item.getId(), true);
            updateToggleButtonLabel(button, item);
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        },
                Component.translatable("dlc_manager.title"),
                message,
                Component.translatable("dlc_manager.dependency.enable"),
                Component.translatable("dlc_manager.confirm_no")));
    }

    private static void showConflictPrompt(DlcItem item, ConflictCheck conflicts, ButtonBase button) {
        if (conflicts.items.isEmpty()) {
            return;
        }
        net.minecraft.client.gui.screens.Screen returnScreen = Minecraft.getInstance().screen;
        if (returnScreen instanceof DlcMaLiLibScreen screen) {
            screen.rememberListScroll();
        }
        String list = String.join(", ", conflicts.names);
        Component message = buildConflictPromptMessage(list);
        Minecraft.getInstance().setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(accepted -> {
            Minecraft.getInstance().setScreen(returnScreen);
            if (!accepted) {
                return;
            }
            continueEnableAfterConflictResolution(item, button);
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        },
                Component.translatable("dlc_manager.title"),
                message,
                Component.translatable("dlc_manager.conflict.resolve"),
                Component.translatable("dlc_manager.confirm_no")));
    }

    private static class GroupToggleListener implements IButtonActionListener {
        private final List<DlcItem> items;

        private GroupToggleListener(List<DlcItem> items) {
            this.items = items;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            if (items == null || items.isEmpty()) {
                return;
            }
            GroupToggleState state = getGroupToggleState(items);
            if (!state.show) {
                return;
            }
            // Uses the same eligibility test as getGroupToggleState, so the action always matches
            // the label the user just saw.
            boolean anyEligibleDisabled = items.stream().anyMatch(
                    item -> item.AllowEnableByAll()
                            && !DlcRuntimeState.hasMissingDependencies(item)
                            && !DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier())
                            && !item.isEnabled());
            // True means this click enables; false means it disables.
            boolean target = anyEligibleDisabled;
            if (target) {
                // Only eligible, disabled items are enabled. Items that cannot be enabled by all,
                // or that are blocked or missing dependencies, are left untouched.
                java.util.List<DlcItem> targets = items.stream().filter(
                        item -> item.AllowEnableByAll()
                                && !DlcRuntimeState.hasMissingDependencies(item)
                                && !DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier())
                                && !item.isEnabled()).toList();
                DlcRuntimeState.ConflictBatchResult conflicts = DlcRuntimeState.collectConflicts(targets);
                if (!conflicts.getLines().isEmpty()) {
                    java.util.List<DlcItem> filteredTargets = filterConflictTargets(targets, conflicts);
                    showBatchConflictPrompt(conflicts.getLines(), () -> continueBatchEnable(filteredTargets));
                    return;
                }
                continueBatchEnable(targets);
            } else {
                // The disable path covers every item in the group, eligible or not, plus their
                // dependents and hidden dependencies.
                disableItemsWithDependents(items);
            }
            // The label is refreshed here only on paths that finish without a prompt. Prompt paths
            // return earlier and rely on refreshAfterStateChange instead.
            if (button instanceof ButtonGeneric generic) {
                state = DlcListEntry.getGroupToggleState(items);
                generic.setDisplayString(state.label);
                generic.setEnabled(state.enabled);
            }
        }
    }

    /**
     * Order of prompts: the alarm confirmation for alarm targets, then the dependency prompt if
     * needed, then the enable. Every prompt has to be accepted before anything is enabled.
     */
    private static void continueBatchEnable(java.util.List<DlcItem> targets) {
        if (targets == null || targets.isEmpty()) {
            return;
        }
        DlcRuntimeState.DependencyBatchResult deps = DlcRuntimeState.collectMissingDependencies(targets);
        // Only the targets are checked for the alarm flag; dependencies pulled in later are not.
        java.util.List<DlcItem> alarmItems = targets.stream().filter(DlcItem::isAlarm).toList();
        if (!deps.getLines().isEmpty()) {
            Component scopeLabel = Component.translatable("dlc_manager.scope.group");
            if (!alarmItems.isEmpty()) {
                showBatchAlarmPrompt(alarmItems, () -> showBatchDependencyPrompt(deps.getLines(),
                        deps.getItemsToEnable(), targets, scopeLabel));
                return;
            }
            showBatchDependencyPrompt(deps.getLines(), deps.getItemsToEnable(), targets, scopeLabel);
            return;
        }
        if (!alarmItems.isEmpty()) {
            showBatchAlarmPrompt(alarmItems, () -> enableItems(targets, true));
            return;
        }
        enableItems(targets, true);
    }
}
