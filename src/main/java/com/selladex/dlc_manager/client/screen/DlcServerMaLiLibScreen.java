/*
 * Shows one remote server's DLC items in a malilib list and lets the user switch them on or off
 * before sending the changes to that server. setInfo loads the server data into items, into
 * itemsByIdentifier (keyed by trimmed, lower-cased identifier) and into baseline (the server's
 * enabled flag per item id). Dirty state is worked out each time by comparing item.enabled with
 * baseline. Toggles go through alarm, conflict and dependency checks. Enabled presets are laid
 * over the server state, and presetAppliedIdentifiers records which identifiers they forced so
 * those can be reset to baseline later. Apply and info fetches run on background futures and
 * return to the client thread through Minecraft.execute before they touch any state.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetEntry;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.preset.DlcPresetStatus;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcType;

import fi.dy.masa.malilib.gui.GuiListBase;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * List screen whose rows come from the shared rows list. Entries call back into this screen for
 * toggles, tooltips, display names and pending suffixes.
 */
public class DlcServerMaLiLibScreen extends GuiListBase<DlcServerListRow, DlcServerListEntry, DlcServerListWidget> {
    /**
     * Prefix on a preset enable or conflict token that forces the token to be read as a preset
     * reference, even when an item has the same identifier. It is matched case-insensitively.
     */
    private static final String PRESET_REF_PREFIX = "preset:";
    /**
     * Static, so it outlives each screen instance. It holds server keys already auto-prompted for
     * remote download, which means the prompt opens once per server until that server reports zero
     * missing items again.
     */
    private static final Set<String> REMOTE_PROMPTED = new HashSet<>();
    private final Screen parent;
    private final DlcServerEntry entry;
    private final boolean openedFromIngame;
    /**
     * Backing list given to the list widget. It is cleared and refilled in place, never replaced,
     * so a recreated widget always reads the current rows.
     */
    private final List<DlcServerListRow> rows = new ArrayList<>();
    private final List<DlcServerItem> items = new ArrayList<>();
    /**
     * Keyed by the normalized identifier. Items with a blank identifier are left out, so they can
     * never be found as a dependency or conflict target. A later item with the same key overwrites
     * an earlier one.
     */
    private final Map<String, DlcServerItem> itemsByIdentifier = new LinkedHashMap<>();
    /**
     * Enabled state reported by the server, keyed by item id. Every reader treats a missing entry
     * as false.
     */
    private final Map<String, Boolean> baseline = new HashMap<>();
    private String serverBaseVersion = "";
    private String serverDlcVersion = "";
    /**
     * Enabled preset ids captured once per screen instance. Leaving through the back button
     * restores this set if the presets changed in the meantime.
     */
    private final Set<String> presetSnapshot = new LinkedHashSet<>();
    private boolean presetSnapshotCaptured;
    /**
     * Normalized identifiers whose enabled flag was last forced by applyPresetOverrides. When a
     * preset stops asking for them, they return to their baseline value.
     */
    private final Set<String> presetAppliedIdentifiers = new LinkedHashSet<>();
    /**
     * Preset id to status map, rebuilt from scratch by updatePresetStatusFromItems on each use.
     */
    private final Map<String, DlcPresetStatus> presetStatusById = new LinkedHashMap<>();
    private ButtonGeneric applyButton;
    private ButtonGeneric backButton;
    private ButtonGeneric presetButton;
    private ButtonGeneric enableAllButton;
    private ButtonGeneric disableAllButton;
    private ButtonGeneric configButton;
    private ButtonGeneric serverToolsButton;
    private ButtonGeneric dlcTabButton;
    private ButtonGeneric requiredButton;
    private ButtonGeneric missingButton;
    private ButtonGeneric allFilterButton;
    private ButtonGeneric modsFilterButton;
    private ButtonGeneric taczFilterButton;
    private ButtonGeneric resourceFilterButton;
    private ButtonGeneric dataFilterButton;
    private ButtonGeneric otherFilterButton;
    /**
     * Holds only the typed filter buttons. The "all" button is kept out because its enabled state
     * depends on activeFilter being non-null, not on matching a key.
     */
    private final Map<DlcType, ButtonGeneric> filterButtons = new EnumMap<>(DlcType.class);
    /**
     * Null means no filter: every type is shown under its own group header.
     */
    private DlcType activeFilter;
    /**
     * True while an apply request is in flight. It keeps apply and back disabled and stops a
     * second request from starting.
     */
    private boolean applying;
    private int remoteMissingCount;
    private int requiredMissingCount;
    private boolean hasRequiredEntries;
    /**
     * Per-instance guard, so repeated initGui calls on the same screen never reopen the download
     * prompt.
     */
    private boolean promptedRemoteDownload;

    public DlcServerMaLiLibScreen(Screen parent, DlcServerEntry entry, DlcServerInfo info) {
        // A PauseScreen parent means the screen was opened during play, which decides where the
        // back button goes when there is no parent.
        this(parent, entry, info, parent instanceof PauseScreen);
    }

    public DlcServerMaLiLibScreen(Screen parent, DlcServerEntry entry, DlcServerInfo info, boolean openedFromIngame) {
        // The list x passed to super is replaced at once by setListPosition(18, 34), which matches
        // the 18-pixel side margins used by getBrowserWidth.
        super(10, 34);
        this.parent = parent;
        this.entry = entry;
        this.openedFromIngame = openedFromIngame;
        this.setTitle("");
        this.setParent(parent);
        this.setListPosition(18, 34);
        // Runs before any button exists, so applyPresetOverrides can change items here without
        // updateApplyState touching a button.
        this.setInfo(info);
    }

    protected DlcServerListWidget createListWidget(int x, int y) {
        // Anonymous subclass so each entry widget gets a reference back to this screen and a
        // height chosen per row.
        return new DlcServerListWidget(x, y, this.getBrowserWidth(), this.getBrowserHeight(), this.rows, this) {
            protected DlcServerListEntry createListEntryWidget(int x, int y, int listIndex, boolean isOdd, DlcServerListRow entry) {
                return new DlcServerListEntry(x, y, this.browserEntryWidth, this.getBrowserEntryHeightFor(entry), isOdd, entry, listIndex, DlcServerMaLiLibScreen.this);
            }
        };
    }

    protected int getBrowserWidth() {
        // Leaves 18 pixels on each side: the list starts at x=18 and ends 18 pixels before the
        // right edge.
        return this.width - 36;
    }

    protected int getBrowserHeight() {
        // The height fills the space from y=34 to 36 pixels above the bottom, with at least 80.
        // For example, a height of 240 gives 204-34=170, while a height of 100 would give 30 and
        // is raised to 80.
        int listTop = this.getListTop();
        int listBottom = this.getFooterTop();
        return Math.max(80, listBottom - listTop);
    }

    /**
     * Called again on each resize and after each return from a child screen, so each step below
     * must be safe to repeat.
     */
    public void initGui() {
        // This may switch to the download screen at once; the guards inside keep it from doing so
        // again on later initGui calls.
        this.promptRemoteDownloadIfMissing();
        // Rows must be filled before the widget is recreated, because the widget is built over the
        // rows list.
        this.rebuildRows();
        // Only the first call records anything; later calls keep the original snapshot so leaving
        // can still restore it.
        this.capturePresetSnapshot();
        this.reCreateListWidget();
        super.initGui();
        this.addHeaderButtons();
        this.addFilterButtons();
        this.addFooterButtons();
        // Runs last so the list is sized against the final screen dimensions after the buttons are
        // placed.
        this.updateListLayout();
    }

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The tooltip context is cleared before the list draws and drawn after the title, so a
        // tooltip registered during this frame sits above everything else and never carries over
        // from an earlier frame.
        DlcTooltipContext.clear();
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTitle(guiGraphics);
        DlcTooltipContext.render(guiGraphics, Minecraft.getInstance().font);
    }

    /**
     * Replaces all per-server state. A null info leaves empty item data, zero missing counts, no
     * required entries and blank versions.
     */
    private void setInfo(DlcServerInfo info) {
        this.items.clear();
        this.itemsByIdentifier.clear();
        this.baseline.clear();
        this.remoteMissingCount = info == null ? 0 : info.remoteMissing;
        this.requiredMissingCount = info == null ? 0 : info.requiredMissing;
        this.hasRequiredEntries = info != null && info.hasRequired;
        this.serverBaseVersion = info == null || info.baseVersion == null ? "" : info.baseVersion;
        this.serverDlcVersion = info == null || info.dlcVersion == null ? "" : info.dlcVersion;
        if (info != null && info.items != null) {
            for (DlcServerItem item : info.items) {
                if (item != null) {
                    this.items.add(item);
                    this.baseline.put(item.id, item.enabled);
                    // Identifiers are normalized for lookup only; item.identifier itself keeps its
                    // original spelling for display and tooltips.
                    if (item.identifier != null && !item.identifier.isBlank()) {
                        String key = normalizeIdentifier(item.identifier);
                        if (!key.isBlank()) {
                            this.itemsByIdentifier.put(key, item);
                        }
                    }
                }
            }
        }

        // Presets are applied after baseline is filled, so any item a preset changes at once
        // differs from baseline and shows as pending.
        this.applyPresetOverrides();
    }

    /**
     * Rebuilds the rows from items, grouped first by type and then by folder path. Each item row
     * follows its folder header.
     */
    private void rebuildRows() {
        this.rows.clear();
        Map<DlcType, List<DlcServerItem>> grouped = new EnumMap<>(DlcType.class);
        for (DlcServerItem item : this.items) {
            if (item != null) {
                // mapType returns null only for a null type string, so items without a type land
                // in the UNKNOWN group.
                DlcType type = mapType(item.type);
                if (type == null) {
                    type = DlcType.UNKNOWN;
                }
                // The EnumMap, read through DlcType.values() below, keeps the groups in enum
                // declaration order whatever order the server sends the items in.
                grouped.computeIfAbsent(type, (key) -> new ArrayList<>()).add(item);
            }
        }
        // With no filter, each non-empty type gets a group header before its folder sections.
        if (this.activeFilter == null) {
            for (DlcType type : DlcType.values()) {
                List<DlcServerItem> group = grouped.get(type);
                if (group != null && !group.isEmpty()) {
                    this.rows.add(DlcServerListRow.groupHeader(type));
                    Map<String, List<DlcServerItem>> byPath = groupByRelativeFolder(group);
                    // The root header is shown only when the group also has a real subfolder. A
                    // group whose items all lack a path lists them directly under the type header.
                    boolean hasSubDir = byPath.keySet().stream().anyMatch((key) -> !"__root__".equals(key));
                    for (Map.Entry<String, List<DlcServerItem>> entry : byPath.entrySet()) {
                        // The TreeMap sorts by plain string order, so "__root__" is not always
                        // first. Paths "Alpha" and "beta" come out as "Alpha", "__root__", "beta",
                        // because the underscore sorts after capital letters and before lower-case
                        // ones.
                        if ("__root__".equals(entry.getKey())) {
                            if (hasSubDir) {
                                this.rows.add(DlcServerListRow.pathHeader(this.resolvePathLabel(entry.getKey()), entry.getValue(), true));
                            }
                        } else {
                            this.rows.add(DlcServerListRow.pathHeader(this.resolvePathLabel(entry.getKey()), entry.getValue(), false));
                        }

                        for (DlcServerItem item : entry.getValue()) {
                            this.rows.add(DlcServerListRow.item(item));
                        }
                    }
                }
            }
        } else {
            // With a filter set, only that type's folders are listed and no group header is added.
            // An empty or absent group leaves the list empty.
            List<DlcServerItem> group = grouped.get(this.activeFilter);
            if (group != null && !group.isEmpty()) {
                Map<String, List<DlcServerItem>> byPath = groupByRelativeFolder(group);
                boolean hasSubDir = byPath.keySet().stream().anyMatch((key) -> !"__root__".equals(key));
                for (Map.Entry<String, List<DlcServerItem>> entry : byPath.entrySet()) {
                    if ("__root__".equals(entry.getKey())) {
                        if (hasSubDir) {
                            this.rows.add(DlcServerListRow.pathHeader(this.resolvePathLabel(entry.getKey()), entry.getValue(), true));
                        }
                    } else {
                        this.rows.add(DlcServerListRow.pathHeader(this.resolvePathLabel(entry.getKey()), entry.getValue(), false));
                    }

                    for (DlcServerItem item : entry.getValue()) {
                        this.rows.add(DlcServerListRow.item(item));
                    }
                }
            }
        }

    }

    /**
     * Lays out the top-right tab buttons from right to left: config at the far right, server tools
     * to its left, then the DLC tab. Each is spaced 6 pixels apart, with a width of its label plus
     * 12 or a minimum.
     */
    private void addHeaderButtons() {
        int right = this.width - 2;
        int y = 0;
        int h = 14;
        int gap = 6;
        // Example: a 40-pixel label gives max(60, 52)=60, while a 70-pixel label gives 82.
        int configWidth = Math.max(60, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.server.config", new Object[0])) + 12);
        int configX = right - configWidth;
        this.configButton = new ButtonGeneric(configX, y, configWidth, h, StringUtils.translate("dlc_manager.server.config", new Object[0]), new String[0]);
        this.addButton(this.configButton, new SimpleButtonListener(this::openConfig));
        int serverWidth = Math.max(60, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.server.tab.servers", new Object[0])) + 12);
        int serverX = configX - gap - serverWidth;
        this.serverToolsButton = new ButtonGeneric(serverX, y, serverWidth, h, StringUtils.translate("dlc_manager.server.tab.servers", new Object[0]), new String[0]);
        this.addButton(this.serverToolsButton, new SimpleButtonListener(this::openServerTools));
        int dlcWidth = Math.max(48, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.server.tab.dlc", new Object[0])) + 12);
        int dlcX = serverX - gap - dlcWidth;
        this.dlcTabButton = new ButtonGeneric(dlcX, y, dlcWidth, h, StringUtils.translate("dlc_manager.server.tab.dlc", new Object[0]), new String[0]);
        // The DLC tab stands for this screen, so it stays disabled and its listener does nothing.
        this.dlcTabButton.setEnabled(false);
        this.addButton(this.dlcTabButton, new SimpleButtonListener(() -> {
        }));
        String requiredLabel = StringUtils.translate("dlc_manager.required.manage_title", new Object[0]);
        int requiredWidth = Math.max(60, StringUtils.getStringWidth(requiredLabel) + 12);
        // The (8, 2) position is provisional; renderTitle moves this button each frame to sit just
        // right of the title text.
        this.requiredButton = new ButtonGeneric(8, 2, requiredWidth, h, requiredLabel, new String[0]);
        this.addButton(this.requiredButton, new SimpleButtonListener(this::openRequiredManager));
        // A hidden button is disabled and moved off screen to -9999 instead of being left out, so
        // renderTitle can bring it back once required entries appear.
        if (!this.shouldShowRequiredButton()) {
            this.requiredButton.setEnabled(false);
            this.requiredButton.setX(-9999);
            this.requiredButton.setY(-9999);
        }

        // Only built when the server reports missing remote items. Otherwise the field is nulled
        // so renderTitle skips it.
        if (this.remoteMissingCount > 0) {
            String missingLabel = StringUtils.translate("dlc_manager.server.remote_missing_button", new Object[0]);
            int missingWidth = Math.max(60, StringUtils.getStringWidth(missingLabel) + 12);
            this.missingButton = new ButtonGeneric(8, 2, missingWidth, h, missingLabel, new String[0]);
            this.addButton(this.missingButton, new SimpleButtonListener(this::startRemoteDownload));
        } else {
            this.missingButton = null;
        }

    }

    /**
     * Spreads the six filter buttons evenly across the panel from x=20 to width-20, with a smaller
     * gap on narrow screens.
     */
    private void addFilterButtons() {
        int panelLeft = 20;
        int panelRight = this.width - 20;
        int y = 19;
        int h = 18;
        int gap = this.width < 420 ? 4 : 6;
        int count = 6;
        int available = panelRight - panelLeft;
        int totalGap = gap * (count - 1);
        int w = Math.max(40, (available - totalGap) / count);
        // Fallback when the minimum width of 40 overflows the panel. For example, width 200 gives
        // available=160, gap 4, w=max(40, 23)=40, and 6*40+20=260>160, so the gap drops to 2 and w
        // becomes max(32, 25)=32.
        if (w * count + totalGap > available) {
            gap = 2;
            totalGap = gap * (count - 1);
            w = Math.max(32, (available - totalGap) / count);
        }

        int x = panelLeft;
        this.allFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(null), new String[0]);
        this.addButton(this.allFilterButton, new FilterButtonListener(null));
        x += w + gap;
        this.modsFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.MOD), new String[0]);
        this.addButton(this.modsFilterButton, new FilterButtonListener(DlcType.MOD));
        x += w + gap;
        this.taczFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.TACZ_PACK), new String[0]);
        this.addButton(this.taczFilterButton, new FilterButtonListener(DlcType.TACZ_PACK));
        x += w + gap;
        this.resourceFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.RESOURCE_PACK), new String[0]);
        this.addButton(this.resourceFilterButton, new FilterButtonListener(DlcType.RESOURCE_PACK));
        x += w + gap;
        this.dataFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.DATA_PACK), new String[0]);
        this.addButton(this.dataFilterButton, new FilterButtonListener(DlcType.DATA_PACK));
        x += w + gap;
        this.otherFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.UNKNOWN), new String[0]);
        this.addButton(this.otherFilterButton, new FilterButtonListener(DlcType.UNKNOWN));
        // The map holds every typed button so updateFilterButtons can disable whichever one
        // matches activeFilter.
        this.filterButtons.put(DlcType.MOD, this.modsFilterButton);
        this.filterButtons.put(DlcType.TACZ_PACK, this.taczFilterButton);
        this.filterButtons.put(DlcType.RESOURCE_PACK, this.resourceFilterButton);
        this.filterButtons.put(DlcType.DATA_PACK, this.dataFilterButton);
        this.filterButtons.put(DlcType.UNKNOWN, this.otherFilterButton);
        this.updateFilterButtons();
    }

    /**
     * Places enable-all and disable-all at the bottom left, and back, apply and preset at the
     * bottom right. Back is rightmost, and apply and preset are each 2 pixels further left.
     */
    private void addFooterButtons() {
        int gap = 4;
        int rightGap = 2;
        int totalButtons = 5;
        // The width is shared by five buttons and capped at 80. For example, width 300 gives
        // (300-16-16)/5=53.
        int buttonWidth = Math.min(80, (this.width - 16 - gap * (totalButtons - 1)) / totalButtons);
        int buttonHeight = 20;
        int buttonY = this.height - 28;
        int leftX = 6;
        int rightX = this.width - 6;

        this.enableAllButton = new ButtonGeneric(leftX, buttonY, buttonWidth, buttonHeight, StringUtils.translate("dlc_manager.enable_all", new Object[0]), new String[0]);
        this.disableAllButton = new ButtonGeneric(leftX + buttonWidth + gap, buttonY, buttonWidth, buttonHeight, StringUtils.translate("dlc_manager.disable_all", new Object[0]), new String[0]);
        this.addButton(this.enableAllButton, new SimpleButtonListener(() -> this.setAllEnabled(true)));
        this.addButton(this.disableAllButton, new SimpleButtonListener(() -> this.setAllEnabled(false)));
        this.backButton = new ButtonGeneric(rightX - buttonWidth, buttonY, buttonWidth, buttonHeight, StringUtils.translate("gui.back", new Object[0]), new String[0]);
        this.applyButton = new ButtonGeneric(rightX - buttonWidth * 2 - rightGap, buttonY, buttonWidth, buttonHeight, StringUtils.translate("dlc_manager.apply", new Object[0]), new String[0]);
        // Positioned from applyButton.getX(), so apply must be built first.
        this.presetButton = new ButtonGeneric(this.applyButton.getX() - rightGap - buttonWidth, buttonY, buttonWidth, buttonHeight, StringUtils.translate("dlc_manager.preset.manager", new Object[0]), new String[0]);
        this.addButton(this.presetButton, new SimpleButtonListener(this::openPreset));
        this.addButton(this.applyButton, new SimpleButtonListener(this::applyChanges));
        this.addButton(this.backButton, new SimpleButtonListener(this::openServerList));
        // Must run after applyButton and backButton exist; otherwise the early return leaves both
        // in their default state.
        this.updateApplyState();
    }

    /**
     * Refreshes the labels so the square brackets follow activeFilter. The button for the active
     * choice is disabled, so clicking it again is impossible.
     */
    private void updateFilterButtons() {
        if (this.allFilterButton != null) {
            this.allFilterButton.setDisplayString(this.getFilterLabel(null));
            this.allFilterButton.setEnabled(this.activeFilter != null);
        }

        if (this.modsFilterButton != null) {
            this.modsFilterButton.setDisplayString(this.getFilterLabel(DlcType.MOD));
        }

        if (this.taczFilterButton != null) {
            this.taczFilterButton.setDisplayString(this.getFilterLabel(DlcType.TACZ_PACK));
        }

        if (this.resourceFilterButton != null) {
            this.resourceFilterButton.setDisplayString(this.getFilterLabel(DlcType.RESOURCE_PACK));
        }

        if (this.dataFilterButton != null) {
            this.dataFilterButton.setDisplayString(this.getFilterLabel(DlcType.DATA_PACK));
        }

        if (this.otherFilterButton != null) {
            this.otherFilterButton.setDisplayString(this.getFilterLabel(DlcType.UNKNOWN));
        }

        for (Map.Entry<DlcType, ButtonGeneric> entry : filterButtons.entrySet()) {
            ButtonGeneric button = entry.getValue();
            if (button != null) {
                button.setEnabled(this.activeFilter != entry.getKey());
            }
        }

    }

    private void openConfig() {
        Minecraft.getInstance().setScreen(new DlcServerConfigMaLiLibScreen(this, this.entry));
    }

    private void openServerTools() {
        // The manager receives a fresh list, but the item objects inside it are the same instances
        // this screen edits.
        Minecraft.getInstance().setScreen(new DlcServerManagerScreen(this, this.entry, this.buildInfoSnapshot(), DlcServerManagerScreen.Tab.SERVERS, this.openedFromIngame));
    }

    private void openRequiredManager() {
        Minecraft.getInstance().setScreen(new DlcServerRequiredManagerScreen(this, this.entry));
    }

    /**
     * Undoes preset toggles made during this visit before leaving: the enabled preset set is
     * restored to the snapshot and the overrides are reapplied, so items match the restored
     * presets.
     */
    private void openServerList() {
        if (this.hasPresetChanges()) {
            DlcPresetRuntimeState.restoreEnabledPresets(this.presetSnapshot);
            this.presetAppliedIdentifiers.clear();
            this.applyPresetOverrides();
        }

        // Without a parent, a screen opened during play closes to the game; otherwise a new server
        // list screen is opened.
        if (this.parent != null) {
            Minecraft.getInstance().setScreen(this.parent);
        } else if (this.openedFromIngame) {
            Minecraft.getInstance().setScreen(null);
        } else {
            Minecraft.getInstance().setScreen(new DlcServerListScreen(null));
        }

    }

    Screen getRootParent() {
        return this.parent;
    }

    DlcServerItem getItemByIdentifier(String identifier) {
        // Null or blank input returns null. Otherwise the lookup uses the same normalization as
        // the map keys, so " Foo " finds "foo".
        return identifier != null && !identifier.isBlank() ? this.itemsByIdentifier.get(normalizeIdentifier(identifier)) : null;
    }

    List<DlcServerItem> getItemsSnapshot() {
        // A new list that holds the same item instances, so changes to an item are still seen
        // here.
        return new ArrayList<>(this.items);
    }

    private DlcServerInfo buildInfoSnapshot() {
        // Carries the items, missing counts and versions to the server tools screen. The items
        // list is new, but the items inside it are shared.
        DlcServerInfo info = new DlcServerInfo();
        info.items = new ArrayList<>(this.items);
        info.remoteMissing = this.remoteMissingCount;
        info.requiredMissing = this.requiredMissingCount;
        info.baseVersion = this.serverBaseVersion;
        info.dlcVersion = this.serverDlcVersion;
        return info;
    }

    private void openPreset() {
        // Takes the snapshot only if none exists yet, so presets changed across several visits to
        // the preset screen are still compared with the state seen on entry.
        this.capturePresetSnapshot();
        Minecraft.getInstance().setScreen(new DlcPresetManagerScreen(this) {
            // Overrides and row rebuilds run before the preset screen closes, so this screen shows
            // the new preset state as soon as it returns.
            public void onClose() {
                DlcServerMaLiLibScreen.this.refreshAfterPresetChange();
                super.onClose();
            }
        });
    }

    private void close() {
        Minecraft.getInstance().setScreen(this.parent);
    }

    /**
     * Only items whose mapped type equals the active filter change, or every item when there is no
     * filter. No alarm, dependency or conflict checks run, which differs from handleToggle.
     */
    private void setAllEnabled(boolean enabled) {
        for (DlcServerItem item : this.items) {
            if (item != null && (this.activeFilter == null || mapType(item.type) == this.activeFilter)) {
                item.enabled = enabled;
            }
        }

        this.updateApplyState();
    }

    /**
     * Called by a list entry when its toggle is clicked. Disabling always cascades to items that
     * depend on this one. Enabling an alarm item first shows its tooltip text in a confirmation
     * screen and goes on with the checks only when confirmed.
     */
    void handleToggle(DlcServerItem item, ButtonGeneric button) {
        if (item != null) {
            if (item.enabled) {
                this.disableWithDependents(item);
                this.updateApplyState();
            } else if (item.alarm) {
                String tip = this.getTooltipText(item);
                Minecraft.getInstance().setScreen(new DlcAlarmConfirmScreen(this, tip, () -> this.continueEnableWithChecks(item)));
            } else {
                this.continueEnableWithChecks(item);
            }
        }
    }

    /**
     * Enabling runs two checks in turn: conflicts first, then dependencies. Each can open a
     * confirmation screen, and its callback returns to this screen before acting on the answer.
     */
    private void continueEnableWithChecks(DlcServerItem item) {
        if (item != null) {
            DlcServerMaLiLibScreen.ConflictCheck conflicts = this.checkConflicts(item);
            if (!conflicts.conflicts.isEmpty()) {
                // Conflict names go through DlcTextFormatter.parse, so formatting codes in display
                // names are shown styled in the prompt.
                Component message = Component.translatable("dlc_manager.conflict.prompt_prefix", new Object[]{DlcTextFormatter.parse(String.join(", ", conflicts.conflictNames))});
                Minecraft.getInstance().setScreen(new ConfirmScreen((accepted) -> {
                    Minecraft.getInstance().setScreen(this);
                    if (accepted) {
                        this.continueEnableAfterConflictResolution(item);
                    }
                }, Component.translatable("dlc_manager.conflict.word"), message, Component.translatable("dlc_manager.conflict.resolve"), Component.translatable("gui.cancel")));
            } else {
                DlcServerMaLiLibScreen.DependencyCheck deps = this.checkDependencies(item);
                if (!deps.missing.isEmpty()) {
                    Component message = Component.translatable("dlc_manager.dependency.prompt", new Object[]{DlcTextFormatter.parse(String.join(", ", deps.missingNames))});
                    Minecraft.getInstance().setScreen(new ConfirmScreen((accepted) -> {
                        Minecraft.getInstance().setScreen(this);
                        // The dependencies are enabled only if every missing identifier matched an
                        // item in the list. For example, if A is present but disabled and B is
                        // absent, then missing has 2 entries and missingItems has 1, so accepting
                        // changes nothing.
                        if (accepted && deps.missingItems.size() == deps.missing.size()) {
                            for (DlcServerItem dep : deps.missingItems) {
                                dep.enabled = true;
                            }

                            item.enabled = true;
                            this.updateApplyState();
                        }

                    }, Component.translatable("dlc_manager.dependency.enable"), message, Component.translatable("dlc_manager.dependency.enable"), Component.translatable("gui.cancel")));
                } else {
                    item.enabled = true;
                    this.updateApplyState();
                }
            }
        }
    }

    /**
     * Runs after the user agrees to resolve conflicts. Each round disables the conflicting items
     * together with everything that depends on them, then checks again. It stops when no conflict
     * is left, when the conflicts have no matching items, or after 64 rounds.
     */
    private void continueEnableAfterConflictResolution(DlcServerItem item) {
        int guard = 0;

        while (guard++ < 64) {
            DlcServerMaLiLibScreen.ConflictCheck conflicts = this.checkConflicts(item);
            if (conflicts.conflicts.isEmpty() || conflicts.conflictItems.isEmpty()) {
                break;
            }

            this.disableItemsWithDependents(conflicts.conflictItems);
        }

        // Dependencies are checked only after conflicts are cleared; accepting the prompt follows
        // the same all-or-nothing rule as in continueEnableWithChecks.
        DlcServerMaLiLibScreen.DependencyCheck deps = this.checkDependencies(item);
        if (!deps.missing.isEmpty()) {
            Component message = Component.translatable("dlc_manager.dependency.prompt", new Object[]{DlcTextFormatter.parse(String.join(", ", deps.missingNames))});
            Minecraft.getInstance().setScreen(new ConfirmScreen((accepted) -> {
                Minecraft.getInstance().setScreen(this);
                if (accepted && deps.missingItems.size() == deps.missing.size()) {
                    for (DlcServerItem dep : deps.missingItems) {
                        dep.enabled = true;
                    }

                    item.enabled = true;
                    this.updateApplyState();
                }

            }, Component.translatable("dlc_manager.dependency.enable"), message, Component.translatable("dlc_manager.dependency.enable"), Component.translatable("gui.cancel")));
        } else {
            item.enabled = true;
            this.updateApplyState();
        }
    }

    private void disableWithDependents(DlcServerItem item) {
        if (item != null) {
            this.disableItemsWithDependents(List.of(item));
        }
    }

    /**
     * Disables each given item and every item that depends on it, directly or indirectly. The
     * LinkedHashSet makes an item reached through several paths count only once.
     */
    void disableItemsWithDependents(Collection<DlcServerItem> itemsToDisable) {
        if (itemsToDisable != null && !itemsToDisable.isEmpty()) {
            Set<DlcServerItem> toDisable = new LinkedHashSet<>();

            for (DlcServerItem item : itemsToDisable) {
                if (item != null) {
                    toDisable.addAll(this.collectDependentsRecursive(item));
                }
            }

            for (DlcServerItem target : toDisable) {
                if (target != null) {
                    target.enabled = false;
                }
            }
        }
    }

    /**
     * Walks dependency edges backwards from root: for each item reached, it scans all items for
     * one listing that identifier as a dependency. For example, if C depends on B and B depends on
     * A, root A returns {A, B, C}.
     */
    private Set<DlcServerItem> collectDependentsRecursive(DlcServerItem root) {
        Set<DlcServerItem> result = new LinkedHashSet<>();
        if (root == null) {
            return result;
        } else {
            ArrayDeque<DlcServerItem> stack = new ArrayDeque<>();
            stack.add(root);

            while (!stack.isEmpty()) {
                DlcServerItem current = stack.removeFirst();
                // result.add works as the visited check, so dependency cycles end. An item with a
                // blank identifier is still included, but nothing is looked up as depending on it.
                if (current != null && result.add(current)) {
                    String currentId = normalizeIdentifier(current.identifier);
                    if (!currentId.isBlank()) {
                        for (DlcServerItem item : this.items) {
                            if (item != null && item.dependencies != null && !item.dependencies.isEmpty()) {
                                for (String dep : item.dependencies) {
                                    if (dep != null && !dep.isBlank() && normalizeIdentifier(dep).equals(currentId)) {
                                        stack.add(item);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * Recomputes whether any item differs from baseline and sets the footer and tab buttons from
     * that. Apply needs pending changes and no request in flight. Back needs no pending changes,
     * no request in flight and no required items missing. Server tools needs no pending changes.
     */
    void updateApplyState() {
        if (this.applyButton != null) {
            boolean dirty = false;

            for (DlcServerItem item : this.items) {
                if (item != null) {
                    Boolean baselineValue = this.baseline.get(item.id);
                    if (baselineValue == null) {
                        baselineValue = false;
                    }

                    // The first difference is enough, so the loop stops there.
                    if (baselineValue != item.enabled) {
                        dirty = true;
                        break;
                    }
                }
            }

            this.applyButton.setEnabled(dirty && !this.applying);
            if (this.backButton != null) {
                this.backButton.setEnabled(!dirty && !this.applying && this.requiredMissingCount <= 0);
            }
            if (this.serverToolsButton != null) {
                this.serverToolsButton.setEnabled(!dirty);
            }

        }
    }

    /**
     * Same baseline rule as updateApplyState for one item: null items are never dirty, and an item
     * without a baseline entry is dirty when enabled.
     */
    boolean isDirty(DlcServerItem item) {
        if (item == null) {
            return false;
        } else {
            Boolean baselineValue = this.baseline.get(item.id);
            if (baselineValue == null) {
                baselineValue = false;
            }

            return baselineValue != item.enabled;
        }
    }

    /**
     * Pending mod changes are labelled as needing a restart, and every other type as needing a
     * reload.
     */
    String getPendingSuffix(DlcServerItem item) {
        if (!this.isDirty(item)) {
            return "";
        } else {
            return mapType(item.type) == DlcType.MOD ? StringUtils.translate("dlc_manager.pending.restart", new Object[0]) : StringUtils.translate("dlc_manager.pending.reload", new Object[0]);
        }
    }

    /**
     * Tries the display name in the client's language, then "en_us", then the first value in the
     * map's iteration order. Without display names it uses name, then identifier, then "".
     */
    String resolveDisplayName(DlcServerItem item) {
        if (item == null) {
            return "";
        } else if (item.displayNames != null && !item.displayNames.isEmpty()) {
            String lang = Minecraft.getInstance().options.languageCode;
            if (item.displayNames.containsKey(lang)) {
                return item.displayNames.get(lang);
            } else if (item.displayNames.containsKey("en_us")) {
                return item.displayNames.get("en_us");
            } else {
                return item.displayNames.values().stream().findFirst().orElse(item.identifier);
            }
        } else {
            return item.name != null && !item.name.isBlank() ? item.name : (item.identifier != null ? item.identifier : "");
        }
    }

    /**
     * Builds the tooltip sections in a fixed order: tip text, preset blockers, missing direct
     * dependencies, all dependencies found transitively, and directly declared conflicts. A blank
     * line is placed before a section only when something is already above it.
     */
    List<FormattedCharSequence> buildTooltipLines(Font font, DlcServerItem item, int maxWidth) {
        ArrayList<FormattedCharSequence> lines = new ArrayList<>();
        String tooltip = this.getTooltipText(item);
        if (tooltip != null && !tooltip.isBlank()) {
            lines.addAll(DlcTextFormatter.splitMultiline(font, tooltip, maxWidth));
        }

        List<String> deps = this.collectDependencyNamesRecursive(item);
        List<String> conflicts = item != null ? item.conflicts : List.of();
        Set<String> missing = this.collectMissingDependencyIdentifiers(item);
        // Blocker names are requested in the client's language code, so the preset state can
        // return localized preset names.
        List<String> presetBlockers = DlcPresetRuntimeState.getDlcBlockerNames(item.identifier, Minecraft.getInstance().options.languageCode);
        if (!presetBlockers.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY);
            }

            for (String blocker : presetBlockers) {
                Component line = Component.translatable("dlc_manager.preset.conflict", new Object[]{blocker}).withStyle(ChatFormatting.DARK_RED);
                lines.addAll(font.split(line, maxWidth));
            }
        }

        if (!missing.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY);
            }

            Component missingLabel = Component.empty().append(Component.translatable("dlc_manager.tooltip.missing_dependencies").withStyle(ChatFormatting.RED)).append(":");
            lines.addAll(font.split(missingLabel, maxWidth));

            for (String dep : missing) {
                // A missing dependency has no item, so resolveDisplayName gets null and returns
                // "", and each such entry shows as an empty line.
                lines.addAll(font.split(DlcTextFormatter.parse(this.resolveDisplayName(this.resolveDependencyItem(dep))), maxWidth));
            }
        }

        if (deps != null && !deps.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY);
            }

            Component depLabel = Component.empty().append(Component.translatable("dlc_manager.tooltip.dependencies").withStyle(ChatFormatting.GOLD)).append(":");
            lines.addAll(font.split(depLabel, maxWidth));

            for (String dep : deps) {
                lines.addAll(font.split(DlcTextFormatter.parse(this.resolveDisplayName(this.resolveDependencyItem(dep))), maxWidth));
            }
        }

        if (conflicts != null && !conflicts.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY);
            }

            Component conflictLabel = Component.empty().append(Component.translatable("dlc_manager.tooltip.conflicts").withStyle(ChatFormatting.DARK_RED)).append(":");
            lines.addAll(font.split(conflictLabel, maxWidth));

            for (String conflict : conflicts) {
                lines.addAll(font.split(DlcTextFormatter.parse(this.resolveDisplayName(this.resolveDependencyItem(conflict))), maxWidth));
            }
        }

        return lines;
    }

    /**
     * Returns the tip in the client's language, then "en_us", then the first value in the map's
     * iteration order. It returns null when the item has no tips.
     */
    private String getTooltipText(DlcServerItem item) {
        if (item != null && item.tips != null && !item.tips.isEmpty()) {
            String lang = Minecraft.getInstance().options.languageCode;
            if (item.tips.containsKey(lang)) {
                return item.tips.get(lang);
            } else if (item.tips.containsKey("en_us")) {
                return item.tips.get("en_us");
            } else {
                return item.tips.values().stream().findFirst().orElse(null);
            }
        } else {
            return null;
        }
    }

    /**
     * Breadth-first walk over dependency identifiers exactly as written. Identifiers are
     * deduplicated by exact string, so "Foo" and "foo" both appear. Identifiers with no matching
     * item are kept but not followed. For example, A needing [B], with B needing [C], gives [B,
     * C].
     */
    private List<String> collectDependencyNamesRecursive(DlcServerItem item) {
        if (item != null && item.dependencies != null) {
            LinkedHashSet<String> result = new LinkedHashSet<>();
            ArrayDeque<String> queue = new ArrayDeque<>(item.dependencies);

            while (!queue.isEmpty()) {
                String id = queue.poll();
                if (id != null && !id.isBlank() && result.add(id)) {
                    DlcServerItem dep = this.resolveDependencyItem(id);
                    if (dep != null && dep.dependencies != null) {
                        queue.addAll(dep.dependencies);
                    }
                }
            }

            return new ArrayList<>(result);
        } else {
            return List.of();
        }
    }

    /**
     * Only direct dependencies are checked, and "missing" here means no item in the server list
     * resolves, whether or not an existing one is enabled.
     */
    private Set<String> collectMissingDependencyIdentifiers(DlcServerItem item) {
        if (item != null && item.dependencies != null && !item.dependencies.isEmpty()) {
            Set<String> missing = new LinkedHashSet<>();

            for (String depId : item.dependencies) {
                if (depId != null && !depId.isBlank()) {
                    DlcServerItem dep = this.resolveDependencyItem(depId);
                    if (dep == null) {
                        missing.add(depId);
                    }
                }
            }

            return missing;
        } else {
            return Set.of();
        }
    }

    /**
     * Walks the dependency graph breadth-first from the item and records each dependency that is
     * absent or disabled once, by normalized key. Enabled dependencies are still walked through,
     * so a disabled dependency two levels down is found as well. The visited set keeps cycles from
     * looping.
     */
    private DependencyCheck checkDependencies(DlcServerItem item) {
        DependencyCheck check = new DependencyCheck();
        if (item != null && item.dependencies != null) {
            Set<String> visited = new LinkedHashSet<>();
            ArrayDeque<DlcServerItem> queue = new ArrayDeque<>();
            queue.add(item);

            while (!queue.isEmpty()) {
                DlcServerItem current = queue.poll();
                // The root item itself needs a non-blank identifier; without one the walk stops at
                // once and reports nothing missing.
                if (current != null && current.identifier != null && !current.identifier.isBlank()) {
                    String currentId = normalizeIdentifier(current.identifier);
                    if (!currentId.isBlank() && visited.add(currentId) && current.dependencies != null && !current.dependencies.isEmpty()) {
                        for (String depId : current.dependencies) {
                            if (depId != null && !depId.isBlank()) {
                                DlcServerItem dep = this.resolveDependencyItem(depId);
                                if (dep == null || !dep.enabled) {
                                    String depKey = normalizeIdentifier(depId);
                                    if (!check.missing.contains(depKey)) {
                                        check.missing.add(depKey);
                                        // missing and missingNames grow together, but missingItems
                                        // only gets the dependencies that exist, so its size can
                                        // fall short of missing.size().
                                        check.missingNames.add(dep != null ? this.resolveDisplayName(dep) : depId);
                                    }

                                    if (dep != null && !check.missingItems.contains(dep)) {
                                        check.missingItems.add(dep);
                                    }
                                }

                                if (dep != null) {
                                    queue.add(dep);
                                }
                            }
                        }
                    }
                }
            }

            return check;
        } else {
            return check;
        }
    }

    /**
     * Finds enabled items that would clash with enabling this item and everything it transitively
     * needs. For example, if X needs Y and enabled Z lists Y as a conflict, then Z is reported
     * even though X itself declares nothing.
     */
    private ConflictCheck checkConflicts(DlcServerItem item) {
        ConflictCheck check = new ConflictCheck();
        if (item == null) {
            return check;
        } else {
            Set<String> plannedIds = new LinkedHashSet<>();
            Set<String> visited = new LinkedHashSet<>();
            ArrayDeque<DlcServerItem> queue = new ArrayDeque<>();
            queue.add(item);

            while (!queue.isEmpty()) {
                DlcServerItem current = queue.poll();
                if (current != null && current.identifier != null && !current.identifier.isBlank()) {
                    String currentId = normalizeIdentifier(current.identifier);
                    if (!currentId.isBlank() && visited.add(currentId)) {
                        // plannedIds holds the item plus all dependencies found in the list, since
                        // all of them end up enabled.
                        plannedIds.add(currentId);
                        if (current.dependencies != null) {
                            for (String depId : current.dependencies) {
                                if (depId != null && !depId.isBlank()) {
                                    DlcServerItem dep = this.resolveDependencyItem(depId);
                                    if (dep != null) {
                                        queue.add(dep);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // First direction: conflicts declared by planned items against enabled items outside
            // the plan. Conflicts with another planned item are skipped.
            for (String plannedId : plannedIds) {
                DlcServerItem planned = this.itemsByIdentifier.get(plannedId);
                if (planned != null && planned.conflicts != null && !planned.conflicts.isEmpty()) {
                    for (String conflictId : planned.conflicts) {
                        if (conflictId != null && !conflictId.isBlank()) {
                            String conflictKey = normalizeIdentifier(conflictId);
                            if (!conflictKey.isBlank() && !plannedIds.contains(conflictKey)) {
                                DlcServerItem conflict = this.resolveDependencyItem(conflictId);
                                if (conflict != null && conflict.enabled && !check.conflicts.contains(conflictKey)) {
                                    check.conflicts.add(conflictKey);
                                    check.conflictItems.add(conflict);
                                    check.conflictNames.add(this.resolveDisplayName(conflict));
                                }
                            }
                        }
                    }
                }
            }

            // Second direction: enabled items outside the plan that declare a conflict with any
            // planned identifier. The check.conflicts test keeps an item found in both passes from
            // being listed twice.
            for (DlcServerItem existing : this.items) {
                if (existing != null && existing.identifier != null && !existing.identifier.isBlank() && existing.enabled) {
                    String existingKey = normalizeIdentifier(existing.identifier);
                    if (!existingKey.isBlank() && !plannedIds.contains(existingKey) && existing.conflicts != null && !existing.conflicts.isEmpty()) {
                        boolean hit = false;

                        for (String conflictId : existing.conflicts) {
                            if (conflictId != null && !conflictId.isBlank()) {
                                String conflictKey = normalizeIdentifier(conflictId);
                                if (!conflictKey.isBlank() && plannedIds.contains(conflictKey)) {
                                    hit = true;
                                    break;
                                }
                            }
                        }

                        if (hit && !check.conflicts.contains(existingKey)) {
                            check.conflicts.add(existingKey);
                            check.conflictItems.add(existing);
                            check.conflictNames.add(this.resolveDisplayName(existing));
                        }
                    }
                }
            }

            return check;
        }
    }

    private DlcServerItem resolveDependencyItem(String depId) {
        if (depId != null && !depId.isBlank()) {
            String key = normalizeIdentifier(depId);
            return key.isBlank() ? null : this.itemsByIdentifier.get(key);
        } else {
            return null;
        }
    }

    /**
     * The shared normalization for identifier keys: null becomes "", and other values are trimmed
     * and lower-cased with Locale.ROOT so matching does not depend on the user's locale.
     */
    private static String normalizeIdentifier(String identifier) {
        return identifier == null ? "" : identifier.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Sends only the items that differ from baseline, then updates baseline when the server
     * reports success.
     */
    private void applyChanges() {
        if (!this.applying) {
            // The flag is set before updateApplyState so apply and back are disabled at once and a
            // second click does nothing.
            this.applying = true;
            this.updateApplyState();
            List<DlcServerItem> changed = new ArrayList<>();

            for (DlcServerItem item : this.items) {
                if (item != null) {
                    Boolean baselineValue = this.baseline.get(item.id);
                    if (baselineValue == null) {
                        baselineValue = false;
                    }

                    if (baselineValue != item.enabled) {
                        // Each change is sent as a fresh item holding only id and enabled, and no
                        // other item fields.
                        DlcServerItem copy = new DlcServerItem();
                        copy.id = item.id;
                        copy.enabled = item.enabled;
                        changed.add(copy);
                    }
                }
            }

            // The request runs off the client thread; the completion step moves back onto it with
            // Minecraft.execute before touching screen state.
            CompletableFuture.supplyAsync(() -> this.applyRemoteChanges(changed)).whenComplete((response, throwable) -> Minecraft.getInstance().execute(() -> {
                this.applying = false;
                // On failure, including a null response from an exception, baseline stays as it
                // was, so changes remain pending and apply becomes clickable again.
                if (response != null && response.ok) {
                    for (DlcServerItem item : this.items) {
                        this.baseline.put(item.id, item.enabled);
                    }

                    // After a successful apply, preset statuses are pushed to the shared preset
                    // state, and the snapshot is reset so the newly applied presets count as the
                    // starting point.
                    if (DlcPathConfig.isPresetFuncOn()) {
                        this.syncPresetStatusFromItems();
                        this.updatePresetSnapshot();
                    }
                }

                this.updateApplyState();
                if (response != null && response.ok && response.requiresRestart) {
                    this.promptServerRestart();
                }

            }));
        }
    }

    /**
     * Any exception from the connection becomes null, which the caller treats like a failed
     * response. 8000 is passed as the timeout argument.
     */
    private DlcServerConnection.ApplyResponse applyRemoteChanges(List<DlcServerItem> changes) {
        try {
            return DlcServerConnection.applyChangesWithResponse(this.entry, 8000, changes);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Asks whether to restart the server. A confirmed restart is sent in the background with
     * errors ignored, and either answer returns to this screen.
     */
    private void promptServerRestart() {
        Minecraft.getInstance().setScreen(new ConfirmScreen((result) -> {
            if (result) {
                CompletableFuture.runAsync(() -> {
                    try {
                        DlcServerConnection.restartServer(this.entry, 8000);
                    } catch (Exception ignored) {
                    }

                });
            }

            Minecraft.getInstance().setScreen(this);
        }, Component.translatable("dlc_manager.server.restart_title"), Component.translatable("dlc_manager.server.restart_prompt")));
    }

    /**
     * Applies all enabled presets to the items. With the preset feature off, the runtime preset
     * state and the local preset bookkeeping are cleared and items are left as they are.
     */
    private void applyPresetOverrides() {
        if (!DlcPathConfig.isPresetFuncOn()) {
            DlcPresetRuntimeState.clearAll();
            this.presetAppliedIdentifiers.clear();
            this.presetStatusById.clear();
        } else {
            // An empty preset list causes one reload attempt before reading the presets and the
            // enabled ids.
            if (DlcPresetRuntimeState.getPresets().isEmpty()) {
                DlcPresetRuntimeState.reload();
            }

            List<DlcPresetEntry> entries = DlcPresetRuntimeState.getPresets();
            Set<String> enabledPresets = DlcPresetRuntimeState.getEnabledPresetIds();
            this.updatePresetStatusFromItems();
            if (!enabledPresets.isEmpty() && !entries.isEmpty()) {
                Map<String, DlcPresetEntry> byId = new HashMap<>();

                for (DlcPresetEntry entry : entries) {
                    if (entry != null && entry.getId() != null) {
                        byId.put(entry.getId(), entry);
                    }
                }

                Set<String> desiredEnable = new LinkedHashSet<>();
                Set<String> desiredDisable = new LinkedHashSet<>();
                Map<String, Set<String>> enableCache = new LinkedHashMap<>();
                Map<String, Set<String>> conflictCache = new LinkedHashMap<>();

                for (String id : enabledPresets) {
                    DlcPresetEntry preset = byId.get(id);
                    if (preset != null) {
                        // For a preset in PART status, only items that are already enabled are
                        // kept in the enable set, so a partly active preset never turns on the
                        // rest of its items.
                        boolean partial = preset.getStatus() == DlcPresetStatus.PART;

                        for (String enable : this.resolvePresetEnableIdentifiers(preset.getId(), byId, enableCache, new LinkedHashSet<>())) {
                            String key = normalizeIdentifier(enable);
                            if (!key.isBlank()) {
                                if (partial) {
                                    DlcServerItem item = this.getItemByIdentifier(key);
                                    if (item != null && item.enabled) {
                                        desiredEnable.add(key);
                                    }
                                } else {
                                    desiredEnable.add(key);
                                }
                            }
                        }

                        // Conflict tokens of the same preset are collected as identifiers to
                        // disable.
                        for (String conflict : this.resolvePresetConflictIdentifiers(preset.getId(), byId, enableCache, conflictCache, new LinkedHashSet<>(), new LinkedHashSet<>())) {
                            String key = normalizeIdentifier(conflict);
                            if (!key.isBlank()) {
                                desiredDisable.add(key);
                            }
                        }
                    }
                }

                // Disabling wins: item-declared conflicts of the enable set are added, then
                // everything that depends on a disabled item, and whatever is left in both sets is
                // taken out of the enable set.
                desiredDisable.addAll(this.collectInfoConflicts(desiredEnable));
                desiredDisable = this.expandDisabledByDependents(desiredDisable);
                desiredEnable.removeAll(desiredDisable);
                Set<String> desiredAll = new LinkedHashSet<>(desiredEnable);
                desiredAll.addAll(desiredDisable);
                // Identifiers forced by the previous run but no longer wanted go back to baseline.
                // For example, previously applied {a, b} with enable {a} and disable {c} sets a on
                // and c off, resets b to baseline and records {a, c}.
                Set<String> toDisable = new LinkedHashSet<>(this.presetAppliedIdentifiers);
                toDisable.removeAll(desiredAll);

                for (String identifier : desiredEnable) {
                    DlcServerItem item = this.getItemByIdentifier(identifier);
                    if (item != null) {
                        item.enabled = true;
                    }
                }

                for (String identifier : desiredDisable) {
                    DlcServerItem item = this.getItemByIdentifier(identifier);
                    if (item != null) {
                        item.enabled = false;
                    }
                }

                for (String identifier : toDisable) {
                    DlcServerItem item = this.getItemByIdentifier(identifier);
                    if (item != null) {
                        Boolean base = this.baseline.get(item.id);
                        item.enabled = base != null ? base : false;
                    }
                }

                this.presetAppliedIdentifiers.clear();
                this.presetAppliedIdentifiers.addAll(desiredAll);
            } else {
                // With no enabled presets, everything forced earlier returns to baseline and the
                // record is cleared.
                if (!this.presetAppliedIdentifiers.isEmpty()) {
                    for (String identifier : this.presetAppliedIdentifiers) {
                        DlcServerItem item = this.getItemByIdentifier(identifier);
                        if (item != null) {
                            Boolean base = this.baseline.get(item.id);
                            item.enabled = base != null ? base : false;
                        }
                    }

                    this.presetAppliedIdentifiers.clear();
                }

            }
        }
    }

    /**
     * Collects conflicts declared by the items being enabled, skipping any identifier that is
     * itself in the enable set. Only the outgoing direction is checked: conflicts declared against
     * these items by other items are not added.
     */
    private Set<String> collectInfoConflicts(Set<String> enabledIdentifiers) {
        Set<String> result = new LinkedHashSet<>();
        if (enabledIdentifiers != null && !enabledIdentifiers.isEmpty()) {
            for (String identifier : enabledIdentifiers) {
                if (identifier != null && !identifier.isBlank()) {
                    DlcServerItem item = this.getItemByIdentifier(identifier);
                    if (item != null && item.conflicts != null && !item.conflicts.isEmpty()) {
                        for (String conflict : item.conflicts) {
                            String key = normalizeIdentifier(conflict);
                            if (!key.isBlank() && !enabledIdentifiers.contains(key)) {
                                result.add(key);
                            }
                        }
                    }
                }
            }

            return result;
        } else {
            return result;
        }
    }

    /**
     * Returns the given identifiers plus the normalized identifier of every item that depends on
     * one of them, directly or indirectly. Identifiers with no matching item are still kept in the
     * result.
     */
    private Set<String> expandDisabledByDependents(Set<String> disabledIdentifiers) {
        Set<String> expanded = new LinkedHashSet<>();
        if (disabledIdentifiers != null && !disabledIdentifiers.isEmpty()) {
            ArrayDeque<DlcServerItem> queue = new ArrayDeque<>();

            for (String identifier : disabledIdentifiers) {
                if (identifier != null && !identifier.isBlank()) {
                    expanded.add(identifier);
                    DlcServerItem root = this.getItemByIdentifier(identifier);
                    if (root != null) {
                        queue.add(root);
                    }
                }
            }

            while (!queue.isEmpty()) {
                DlcServerItem current = queue.poll();
                if (current != null && current.identifier != null && !current.identifier.isBlank()) {
                    for (DlcServerItem dependent : this.collectDependentsRecursive(current)) {
                        if (dependent != null && dependent.identifier != null && !dependent.identifier.isBlank()) {
                            String key = normalizeIdentifier(dependent.identifier);
                            // collectDependentsRecursive is already transitive; the expanded.add
                            // check keeps each dependent from being queued more than once.
                            if (!key.isBlank() && expanded.add(key)) {
                                queue.add(dependent);
                            }
                        }
                    }
                }
            }

            return expanded;
        } else {
            return expanded;
        }
    }

    /**
     * Reapplies presets and rebuilds the view in the order initGui needs: rows before the widget,
     * then layout, then button states.
     */
    void refreshAfterPresetChange() {
        this.applyPresetOverrides();
        this.rebuildRows();
        this.reCreateListWidget();
        this.updateListLayout();
        this.updateApplyState();
    }

    DlcPresetStatus getPresetStatus(String presetId) {
        if (presetId != null && !presetId.isBlank()) {
            // Recomputes every preset status on each call; an id that is unknown, blank or null
            // returns OFF.
            this.updatePresetStatusFromItems();
            return this.presetStatusById.getOrDefault(presetId, DlcPresetStatus.OFF);
        } else {
            return DlcPresetStatus.OFF;
        }
    }

    /**
     * An enabled preset is ON when every identifier it resolves to matches an enabled item, and
     * PART otherwise; a preset that is not enabled is OFF. An enabled preset with nothing to
     * enable stays ON. The field map itself is returned, not a copy.
     */
    private Map<String, DlcPresetStatus> updatePresetStatusFromItems() {
        this.presetStatusById.clear();
        if (!DlcPathConfig.isPresetFuncOn()) {
            return this.presetStatusById;
        } else {
            List<DlcPresetEntry> entries = DlcPresetRuntimeState.getPresets();
            Set<String> enabledPresets = DlcPresetRuntimeState.getEnabledPresetIds();
            Map<String, DlcPresetEntry> byId = new LinkedHashMap<>();

            for (DlcPresetEntry entry : entries) {
                if (entry != null && entry.getId() != null && !entry.getId().isBlank()) {
                    byId.put(entry.getId(), entry);
                }
            }

            Map<String, Set<String>> enableCache = new LinkedHashMap<>();

            for (DlcPresetEntry entry : entries) {
                if (entry != null) {
                    DlcPresetStatus status;
                    if (enabledPresets.contains(entry.getId())) {
                        boolean allEnabled = true;

                        for (String identifier : this.resolvePresetEnableIdentifiers(entry.getId(), byId, enableCache, new LinkedHashSet<>())) {
                            if (identifier != null && !identifier.isBlank()) {
                                DlcServerItem item = this.resolveDependencyItem(identifier);
                                if (item == null || !item.enabled) {
                                    allEnabled = false;
                                    break;
                                }
                            }
                        }

                        status = allEnabled ? DlcPresetStatus.ON : DlcPresetStatus.PART;
                    } else {
                        status = DlcPresetStatus.OFF;
                    }

                    this.presetStatusById.put(entry.getId(), status);
                }
            }

            return this.presetStatusById;
        }
    }

    /**
     * Expands a preset's enable tokens into item identifiers, following preset references
     * recursively. Tokens are trimmed but not lower-cased.
     */
    private Set<String> resolvePresetEnableIdentifiers(String presetId, Map<String, DlcPresetEntry> byId, Map<String, Set<String>> cache, Set<String> stack) {
        if (presetId != null && !presetId.isBlank()) {
            Set<String> cached = cache.get(presetId);
            if (cached != null) {
                return cached;
            } else if (!stack.add(presetId)) {
                return Set.of();
            } else {
                DlcPresetEntry preset = byId.get(presetId);
                if (preset == null) {
                    stack.remove(presetId);
                    return Set.of();
                } else {
                    Set<String> result = new LinkedHashSet<>();

                    for (String token : preset.getEnable()) {
                        String value = token == null ? "" : token.trim();
                        if (!value.isBlank()) {
                            String refPresetId = this.resolvePresetReference(value, byId);
                            if (refPresetId != null) {
                                result.addAll(this.resolvePresetEnableIdentifiers(refPresetId, byId, cache, stack));
                            } else {
                                result.add(value);
                            }
                        }
                    }

                    // Popping the stack before caching lets a preset reached by two separate paths
                    // resolve normally both times; the cache returns the stored result on the
                    // second path.
                    stack.remove(presetId);
                    Set<String> unmodifiable = Collections.unmodifiableSet(new LinkedHashSet<>(result));
                    cache.put(presetId, unmodifiable);
                    return unmodifiable;
                }
            }
        } else {
            return Set.of();
        }
    }

    /**
     * Expands a preset's conflict tokens. A token naming another preset contributes that preset's
     * enable identifiers, not its conflicts, so the referenced preset's items are disabled. Enable
     * results share the caller's enableCache.
     */
    private Set<String> resolvePresetConflictIdentifiers(String presetId, Map<String, DlcPresetEntry> byId, Map<String, Set<String>> enableCache, Map<String, Set<String>> conflictCache, Set<String> stack, Set<String> enableStack) {
        if (presetId != null && !presetId.isBlank()) {
            Set<String> cached = conflictCache.get(presetId);
            if (cached != null) {
                return cached;
            } else if (!stack.add(presetId)) {
                return Set.of();
            } else {
                DlcPresetEntry preset = byId.get(presetId);
                if (preset == null) {
                    stack.remove(presetId);
                    return Set.of();
                } else {
                    Set<String> result = new LinkedHashSet<>();

                    for (String token : preset.getConflicts()) {
                        String value = token == null ? "" : token.trim();
                        if (!value.isBlank()) {
                            String refPresetId = this.resolvePresetReference(value, byId);
                            if (refPresetId != null) {
                                result.addAll(this.resolvePresetEnableIdentifiers(refPresetId, byId, enableCache, enableStack));
                            } else {
                                result.add(value);
                            }
                        }
                    }

                    stack.remove(presetId);
                    Set<String> unmodifiable = Collections.unmodifiableSet(new LinkedHashSet<>(result));
                    conflictCache.put(presetId, unmodifiable);
                    return unmodifiable;
                }
            }
        } else {
            return Set.of();
        }
    }

    /**
     * Decides whether a token names a preset. With the prefix, as in "PRESET: pvp", the token is
     * always a preset reference if one matches. Without the prefix, a token is treated as an item
     * when an item has that identifier, even if a preset has the same name.
     */
    private String resolvePresetReference(String token, Map<String, DlcPresetEntry> byId) {
        if (token != null && !token.isBlank()) {
            boolean forcedPreset = false;
            String value = token.trim();
            if (value.regionMatches(true, 0, PRESET_REF_PREFIX, 0, PRESET_REF_PREFIX.length())) {
                forcedPreset = true;
                value = value.substring(PRESET_REF_PREFIX.length()).trim();
                if (value.isBlank()) {
                    return null;
                }
            }

            String presetId = this.findPresetId(value, byId);
            if (presetId == null) {
                return null;
            } else {
                return !forcedPreset && this.getItemByIdentifier(value) != null ? null : presetId;
            }
        } else {
            return null;
        }
    }

    /**
     * Looks for an exact id key, then a case-insensitive id, then a case-insensitive file name.
     * The first match in byId's iteration order wins.
     */
    private String findPresetId(String value, Map<String, DlcPresetEntry> byId) {
        DlcPresetEntry exact = byId.get(value);
        if (exact != null && exact.getId() != null && !exact.getId().isBlank()) {
            return exact.getId();
        } else {
            for (DlcPresetEntry entry : byId.values()) {
                if (entry != null && entry.getId() != null && !entry.getId().isBlank()) {
                    if (entry.getId().equalsIgnoreCase(value)) {
                        return entry.getId();
                    }

                    if (entry.getFileName() != null && !entry.getFileName().isBlank() && entry.getFileName().equalsIgnoreCase(value)) {
                        return entry.getId();
                    }
                }
            }

            return null;
        }
    }

    /**
     * Recomputes the statuses from the current item states and passes them to the shared preset
     * state.
     */
    private void syncPresetStatusFromItems() {
        Map<String, DlcPresetStatus> statuses = this.updatePresetStatusFromItems();
        DlcPresetRuntimeState.syncStatusFromExternal(statuses);
    }

    private void capturePresetSnapshot() {
        if (!this.presetSnapshotCaptured) {
            this.updatePresetSnapshot();
        }

    }

    /**
     * Stores the currently enabled preset ids, or an empty set when presets are off, and marks the
     * snapshot as taken.
     */
    private void updatePresetSnapshot() {
        this.presetSnapshot.clear();
        if (DlcPathConfig.isPresetFuncOn()) {
            this.presetSnapshot.addAll(DlcPresetRuntimeState.getEnabledPresetIds());
        }

        this.presetSnapshotCaptured = true;
    }

    /**
     * A change counts only when the preset feature is on and a snapshot exists, and the current
     * enabled set differs from it in any member.
     */
    private boolean hasPresetChanges() {
        if (!DlcPathConfig.isPresetFuncOn()) {
            return false;
        } else if (!this.presetSnapshotCaptured) {
            return false;
        } else {
            Set<String> current = DlcPresetRuntimeState.getEnabledPresetIds();
            return !current.equals(this.presetSnapshot);
        }
    }

    /**
     * When nothing is missing, the server's key is removed from the set so that missing items
     * reported later prompt again. Otherwise the download screen opens on its own once per server
     * key and once per instance.
     */
    private void promptRemoteDownloadIfMissing() {
        if (this.remoteMissingCount <= 0) {
            REMOTE_PROMPTED.remove(this.getPromptKey());
        } else if (!this.promptedRemoteDownload && !REMOTE_PROMPTED.contains(this.getPromptKey())) {
            this.promptedRemoteDownload = true;
            REMOTE_PROMPTED.add(this.getPromptKey());
            this.startRemoteDownload();
        }
    }

    private String getPromptKey() {
        // All screens without an entry share the key "".
        return this.entry == null ? "" : this.entry.getKey();
    }

    private void startRemoteDownload() {
        Minecraft.getInstance().setScreen(new DlcServerRemoteDownloadScreen(this, this.entry));
    }

    /**
     * Fetches fresh server info off the client thread and applies it on that thread. A failed
     * fetch leaves everything unchanged. A successful fetch replaces items and baseline, so
     * toggles not yet applied are lost.
     */
    void refreshServerInfo() {
        CompletableFuture.supplyAsync(() -> this.fetchInfo(this.entry)).whenComplete((info, throwable) -> Minecraft.getInstance().execute(() -> {
            if (info != null) {
                this.setInfo(info);
                this.rebuildRows();
                this.reCreateListWidget();
                this.updateListLayout();
            }

        }));
    }

    private DlcServerInfo fetchInfo(DlcServerEntry entry) {
        try {
            // 5000 is passed as the timeout argument; any exception becomes null.
            return DlcServerConnection.fetchServerInfo(entry, 5000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Moves the list to the fixed top position and resizes it to the current browser dimensions,
     * then re-runs the widget's own initGui so the new size takes effect.
     */
    private void updateListLayout() {
        this.setListPosition(18, this.getListTop());
        if (this.getListWidget() != null) {
            this.getListWidget().setSize(this.getBrowserWidth(), this.getBrowserHeight());
            this.getListWidget().initGui();
        }

    }

    private int getListTop() {
        return 34;
    }

    private int getFooterTop() {
        // Leaves 36 pixels at the bottom, enough for the 20-pixel footer buttons placed 28 pixels
        // above the bottom edge.
        return this.height - 36;
    }

    /**
     * Maps a server type string to a DlcType, ignoring case. The order of tests matters: data,
     * resource, tacz, mod, then exact typeId or enum name, else UNKNOWN. For example,
     * "tacz_resourcepack" maps to RESOURCE_PACK because the resource test runs before the tacz
     * test, and "other" maps to UNKNOWN through typeId.
     */
    private static DlcType mapType(String type) {
        if (type == null) {
            return null;
        } else {
            String lower = type.toLowerCase(Locale.ROOT);
            if (!lower.contains("datapack") && !lower.equals("data_pack") && !lower.equals("data")) {
                if (!lower.contains("resourcepack") && !lower.equals("resource_pack") && !lower.equals("resource")) {
                    if (lower.contains("tacz")) {
                        return DlcType.TACZ_PACK;
                    } else if (!lower.equals("mods") && !lower.equals("mod")) {
                        for (DlcType dlcType : DlcType.values()) {
                            if (typeId(dlcType).equalsIgnoreCase(type) || dlcType.name().equalsIgnoreCase(type)) {
                                return dlcType;
                            }
                        }

                        return DlcType.UNKNOWN;
                    } else {
                        return DlcType.MOD;
                    }
                } else {
                    return DlcType.RESOURCE_PACK;
                }
            } else {
                return DlcType.DATA_PACK;
            }
        }
    }

    /**
     * Short type ids used as the exact-match fallback in mapType.
     */
    private static String typeId(DlcType type) {
        String id;
        switch (type) {
            case MOD:
                id = "mod";
                break;
            case RESOURCE_PACK:
                id = "resource";
                break;
            case DATA_PACK:
                id = "data";
                break;
            case TACZ_PACK:
                id = "tacz";
                break;
            case UNKNOWN:
                id = "other";
                break;
            default:
                throw new MatchException(null, null);
        }

        return id;
    }

    private int maxTextWidth(String first, String second) {
        return Math.max(StringUtils.getStringWidth(first), StringUtils.getStringWidth(second));
    }

    /**
     * Draws the title, followed by the version text when there is one, and places the required and
     * missing buttons after that text each frame. The version is "base+dlc" when both are set,
     * otherwise whichever one is present.
     */
    private void renderTitle(GuiGraphics guiGraphics) {
        String title = StringUtils.translate("dlc_manager.server.title", new Object[0]);
        String base = this.serverBaseVersion == null ? "" : this.serverBaseVersion;
        String dlc = this.serverDlcVersion == null ? "" : this.serverDlcVersion;
        String version = "";
        if (!base.isBlank() || !dlc.isBlank()) {
            version = dlc.isBlank() ? base : (base.isBlank() ? dlc : base + "+" + dlc);
        }

        int titleX = 8;
        int titleY = 6;
        guiGraphics.drawString(Minecraft.getInstance().font, title, titleX, titleY, 16777215, false);
        if (!version.isBlank()) {
            int titleWidth = Minecraft.getInstance().font.width(title);
            guiGraphics.drawString(Minecraft.getInstance().font, version, titleX + titleWidth + 6, titleY, 13158600, false);
        }

        int textWidth = Minecraft.getInstance().font.width(title) + (version.isBlank() ? 0 : 6 + Minecraft.getInstance().font.width(version));
        // The buttons start 8 pixels after the title text, so their position follows the
        // translated title and the version length.
        int nextX = titleX + textWidth + 8;
        boolean showRequired = this.shouldShowRequiredButton();
        if (this.requiredButton != null) {
            if (!showRequired) {
                this.requiredButton.setEnabled(false);
                this.requiredButton.setX(-9999);
                this.requiredButton.setY(-9999);
            } else {
                this.requiredButton.setEnabled(true);
                // The x position is capped so the required button and the missing button both fit
                // before a 10-pixel right margin. For example, width 400, a required width of 80
                // and a missing width of 90 give maxX=400-10-80-96=214, so a nextX of 150 stays at
                // 150.
                int maxX = this.width - 10 - this.requiredButton.getWidth() - (this.missingButton != null ? this.missingButton.getWidth() + 6 : 0);
                this.requiredButton.setX(Math.min(nextX, Math.max(titleX, maxX)));
                this.requiredButton.setY(2);
            }
        }

        if (this.missingButton != null) {
            // The missing button follows the required button 6 pixels to its right, or starts at
            // nextX when the required button is hidden.
            int baseX = showRequired && this.requiredButton != null ? this.requiredButton.getX() + this.requiredButton.getWidth() + 6 : nextX;
            int missMax = this.width - 10 - this.missingButton.getWidth();
            this.missingButton.setX(Math.min(baseX, Math.max(titleX, missMax)));
            this.missingButton.setY(2);
        }

    }

    private boolean shouldShowRequiredButton() {
        // The required-items button shows when the server has required entries at all or reports
        // any missing.
        return this.hasRequiredEntries || this.requiredMissingCount > 0;
    }

    private String getFilterLabel(DlcType type) {
        boolean active = type == null && this.activeFilter == null || type != null && type == this.activeFilter;
        String base = type == null ? StringUtils.translate("dlc_manager.filter.all", new Object[0]) : StringUtils.translate(type.getDisplayKey(), new Object[0]);
        // The active choice is shown as "[label]", where null stands for the "all" button.
        return active ? "[" + base + "]" : base;
    }

    /**
     * Groups items by their path string in a sorted TreeMap. Items with a null or blank path share
     * the "__root__" key, and items keep their input order within each folder.
     */
    private Map<String, List<DlcServerItem>> groupByRelativeFolder(List<DlcServerItem> items) {
        Map<String, List<DlcServerItem>> grouped = new TreeMap<>();

        for (DlcServerItem item : items) {
            String label = item.path != null && !item.path.isBlank() ? item.path : "__root__";
            grouped.computeIfAbsent(label, (key) -> new ArrayList<>()).add(item);
        }

        return grouped;
    }

    private String resolvePathLabel(String raw) {
        // Only the "__root__" key is translated; real paths are shown as they are.
        return "__root__".equals(raw) ? StringUtils.translate("dlc_manager.group.root", new Object[0]) : raw;
    }

    /**
     * Result of checkConflicts. The three lists are index-aligned: the normalized key, the display
     * name and the item are always added together.
     */
    private static class ConflictCheck {
        private final List<String> conflicts;
        private final List<String> conflictNames;
        private final List<DlcServerItem> conflictItems;

        private ConflictCheck() {
            this.conflicts = new ArrayList<>();
            this.conflictNames = new ArrayList<>();
            this.conflictItems = new ArrayList<>();
        }
    }

    /**
     * Result of checkDependencies. missing and missingNames are index-aligned; missingItems holds
     * only the dependencies that exist, so it can be shorter.
     */
    private static class DependencyCheck {
        private final List<String> missing;
        private final List<String> missingNames;
        private final List<DlcServerItem> missingItems;

        private DependencyCheck() {
            this.missing = new ArrayList<>();
            this.missingNames = new ArrayList<>();
            this.missingItems = new ArrayList<>();
        }
    }

    private class FilterButtonListener implements IButtonActionListener {
        private final DlcType filter;

        private FilterButtonListener(DlcType filter) {
            this.filter = filter;
        }

        /**
         * Sets the filter, rebuilds the rows and widget, refreshes the labels and layout, then
         * scrolls back to the top so a short filtered list is not left off screen.
         */
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            DlcServerMaLiLibScreen.this.activeFilter = this.filter;
            DlcServerMaLiLibScreen.this.rebuildRows();
            DlcServerMaLiLibScreen.this.reCreateListWidget();
            DlcServerMaLiLibScreen.this.updateFilterButtons();
            DlcServerMaLiLibScreen.this.updateListLayout();
            if (DlcServerMaLiLibScreen.this.getListWidget() != null && DlcServerMaLiLibScreen.this.getListWidget().getScrollbar() != null) {
                DlcServerMaLiLibScreen.this.getListWidget().getScrollbar().setValue(0);
            }

        }
    }

    /**
     * Adapts a Runnable to malilib's listener, ignoring which button and mouse button fired it.
     */
    private static class SimpleButtonListener implements IButtonActionListener {
        private final Runnable action;

        private SimpleButtonListener(Runnable action) {
            this.action = action;
        }

        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            this.action.run();
        }
    }
}
