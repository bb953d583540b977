/*
 * Builds a client screen for one remote server: a right-aligned tab bar (DLC, Servers, Config), a
 * bordered panel with the title and the server's version line, and a centred column of buttons
 * that open push, RCON, file and update-manager screens. It also keeps the server's item list with
 * a baseline of each item's enabled flag as last confirmed by the server. Enabled presets can
 * force items on or off, and conflicts spread to items that depend on them. Only the flags that
 * differ from the baseline are sent to the server, on a background thread, and every result is
 * handled back on the client thread through Minecraft.execute. Server info enters through the
 * constructor or refreshServerInfo, and each time it goes through setInfo, which resets items,
 * baseline, counts and the display rows together.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetEntry;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.server.DlcServerCache;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.client.server.DlcServerList;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerManagerScreen extends Screen {
    /**
     * Height of one list row in pixels, shared by drawing, toggle hit tests, hover checks and
     * row-position math, so changing it moves all of them together.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int FILTER_TAB_HEIGHT = 18;
    private static final int FILTER_TAB_GAP = 6;
    private static final int TAB_WIDTH = 88;
    private static final int TAB_HEIGHT = 20;

    public enum Tab {
        SERVERS
    }

    /**
     * One visible row of the item list: header rows carry only a label and item rows carry only an
     * item, which is why readers check header first and then item for null.
     */
    private static class DisplayEntry {
        private final boolean header;
        private final Component label;
        private final DlcServerItem item;

        private DisplayEntry(boolean header, Component label, DlcServerItem item) {
            this.header = header;
            this.label = label;
            this.item = item;
        }

        private static DisplayEntry header(Component label) {
            return new DisplayEntry(true, label, null);
        }

        private static DisplayEntry item(DlcServerItem item) {
            return new DisplayEntry(false, null, item);
        }
    }

    private final Screen parent;
    private final DlcServerEntry entry;
    private final boolean openedFromIngame;
    /**
     * Item id to the enabled flag the server last confirmed; updateApplyState and applyChanges
     * compare against it to find edits, and an id missing here counts as false.
     */
    private final Map<String, Boolean> baseline = new HashMap<>();

    /**
     * Working copy of the server's items whose enabled flags the toggles, presets and
     * enable/disable-all buttons change in place.
     */
    private List<DlcServerItem> items = new ArrayList<>();
    private final List<DisplayEntry> displayEntries = new ArrayList<>();
    /**
     * First visible row of displayEntries; renderDlcTab clamps it to the current maximum and
     * setFilter resets it to 0.
     */
    private int scrollIndex;

    private Button applyButton;
    private Button backButton;
    private Button presetButton;
    private Button enableAllButton;
    private Button disableAllButton;
    /**
     * True while an apply request is running; it blocks a second apply and disables the Apply and
     * Back buttons until the callback clears it on the client thread.
     */
    private volatile boolean applying;
    private String headerLine;
    /**
     * Null shows all types grouped under headers; a type shows only items that map to that type,
     * with no headers.
     */
    private DlcType activeFilter;
    private Button filterAllButton;
    private final Map<DlcType, Button> filterButtons = new EnumMap<>(DlcType.class);
    private List<DlcServerEntry> servers = new ArrayList<>();
    private int serverScrollIndex;
    /**
     * Index into servers, or -1 when loadServers found no remembered selection.
     */
    private int serverSelectedIndex = -1;
    private Button pushButton;
    private Button rconButton;
    private Button filesButton;
    private Button updateManagerButton;
    private Button returnToGameButton;
    /**
     * Set while connectSelected waits for server info, so repeated clicks don't start parallel
     * fetches.
     */
    private volatile boolean connecting;
    /**
     * Mouse position saved in render so hover checks can run without mouse arguments.
     */
    private int lastMouseX;
    private int lastMouseY;
    private Tab activeTab = Tab.SERVERS;
    private Button tabDlc;
    private Button tabServers;
    private Button configButton;
    /**
     * Scrollbar drag state: the flag marks an active drag and the offset is the pointer's distance
     * from the top of the thumb when the drag started.
     */
    private boolean draggingDlcScroll;
    private int dlcScrollDragOffset;
    /**
     * Counts reported by the server; a positive required count keeps Back disabled, and a positive
     * remote count triggers the one-time download prompt.
     */
    private int remoteMissingCount;
    private int requiredMissingCount;
    /**
     * Ensures the remote-download confirmation is offered at most once per screen instance.
     */
    private boolean promptedRemoteDownload;
    private String serverBaseVersion = "";
    private String serverDlcVersion = "";

    /**
     * A null start tab keeps the SERVERS default, and the screen is treated as not opened from
     * in-game.
     */
    public DlcServerManagerScreen(Screen parent, DlcServerEntry entry, DlcServerInfo info) {
        this(parent, entry, info, null, false);
    }

    public DlcServerManagerScreen(Screen parent, DlcServerEntry entry, DlcServerInfo info, Tab startTab) {
        this(parent, entry, info, startTab, false);
    }

    /**
     * setInfo runs here, before init, so applyButton is still null and updateApplyState returns
     * early; button states are set later when init builds the UI.
     */
    public DlcServerManagerScreen(Screen parent, DlcServerEntry entry, DlcServerInfo info, Tab startTab, boolean openedFromIngame) {
        super(Component.translatable("dlc_manager.server.title"));
        this.parent = parent;
        this.entry = entry;
        this.openedFromIngame = openedFromIngame;
        if (startTab != null) {
            this.activeTab = startTab;
        }
        setInfo(info);
    }

    /**
     * Replaces all server-derived state. The baseline is taken from the items before preset
     * overrides run, so any flags that presets change count as unsaved edits and enable Apply.
     */
    private void setInfo(DlcServerInfo info) {
        this.items.clear();
        this.baseline.clear();
        if (info != null && info.items != null) {
            this.items.addAll(info.items);
        }
        for (DlcServerItem item : items) {
            baseline.put(item.id, item.enabled);
        }
        // Null versions become empty strings in the stored fields, so buildInfoSnapshot never
        // copies a null version.
        String base = info == null ? "" : info.baseVersion;
        String dlc = info == null ? "" : info.dlcVersion;
        serverBaseVersion = base == null ? "" : base;
        serverDlcVersion = dlc == null ? "" : dlc;
        remoteMissingCount = info == null ? 0 : info.remoteMissing;
        requiredMissingCount = info == null ? 0 : info.requiredMissing;
        // The header joins whichever versions are present: base "1.0" with dlc "2.3" gives
        // "1.0+2.3", base alone gives "1.0", and if both are blank there is no header line.
        boolean baseBlank = base == null || base.isBlank();
        boolean dlcBlank = dlc == null || dlc.isBlank();
        if (baseBlank && dlcBlank) {
            this.headerLine = null;
        } else {
            this.headerLine = dlcBlank ? base : (baseBlank ? dlc : base + "+" + dlc);
        }
        // Rows are rebuilt first; applyPresetOverrides rebuilds them again after it changes flags.
        rebuildDisplayEntries();
        applyPresetOverrides();
    }

    @Override
    protected void init() {
        rebuildUi();
    }

    /**
     * Shows the confirmation only on the first call that sees missing remote items; the flag is
     * set before the screen is opened, so later calls do nothing.
     */
    private void promptRemoteDownloadIfMissing() {
        if (!promptedRemoteDownload && remoteMissingCount > 0) {
            promptedRemoteDownload = true;
            Component title = Component.translatable("dlc_manager.server.remote_missing_title", remoteMissingCount);
            Component desc = Component.translatable("dlc_manager.server.remote_missing_desc");
            Minecraft.getInstance().setScreen(new ConfirmScreen(accepted -> {
                // Returns to this screen first and only then starts the download, so the download
                // screen ends up on top with this screen as its parent.
                Minecraft.getInstance().setScreen(DlcServerManagerScreen.this);
                if (accepted) {
                    startRemoteDownload();
                }
            }, title, desc,
                    Component.translatable("dlc_manager.server.remote_missing_confirm"),
                    Component.translatable("gui.cancel")));
            return;
        }
    }

    /**
     * clearWidgets runs first, so calling this again on resize, tab change or info refresh
     * replaces the buttons instead of adding more.
     */
    private void rebuildUi() {
        clearWidgets();
        initTabs();
        initServerTab();
    }

    /**
     * Lays out right to left from two pixels inside the right edge: Config, then Servers, then
     * DLC, each separated by a 6-pixel gap on a 14-pixel-high strip at y=0.
     */
    private void initTabs() {
        int right = width - 2;
        int y = 0;
        int h = 14;
        int gap = 6;
        // Each tab is as wide as its text plus 12, with a floor of 60 (48 for the DLC tab); for
        // example, text 70 wide gives 82, and text 30 wide gives 60.
        int configWidth = Math.max(60, font.width(Component.translatable("dlc_manager.server.config")) + 12);
        int configX = right - configWidth;
        configButton = Button.builder(Component.translatable("dlc_manager.server.config"), btn -> openConfig())
                .bounds(configX, y, configWidth, h)
                .build();
        int serverWidth = Math.max(60, font.width(Component.translatable("dlc_manager.server.tab.servers")) + 12);
        int serverX = configX - gap - serverWidth;
        tabServers = Button.builder(Component.translatable("dlc_manager.server.tab.servers"), btn -> openTab(Tab.SERVERS))
                .bounds(serverX, y, serverWidth, h)
                .build();
        int dlcWidth = Math.max(48, font.width(Component.translatable("dlc_manager.server.tab.dlc")) + 12);
        int dlcX = serverX - gap - dlcWidth;
        tabDlc = Button.builder(Component.translatable("dlc_manager.server.tab.dlc"), btn -> openDlcPage())
                .bounds(dlcX, y, dlcWidth, h)
                .build();
        addRenderableWidget(tabDlc);
        addRenderableWidget(tabServers);
        addRenderableWidget(configButton);
        updateTabStates();
    }

    /**
     * The DLC tab stays clickable because it opens a different screen. The Servers tab is greyed
     * out while it is the current tab.
     */
    private void updateTabStates() {
        if (tabDlc != null) {
            tabDlc.active = true;
        }
        if (tabServers != null) {
            tabServers.active = activeTab != Tab.SERVERS;
        }
    }

    /**
     * Does nothing when the tab is already active. Switching to SERVERS reloads the saved server
     * list before the UI is rebuilt.
     */
    private void openTab(Tab tab) {
        if (activeTab == tab) {
            return;
        }
        activeTab = tab;
        if (activeTab == Tab.SERVERS) {
            loadServers();
        }
        rebuildUi();
    }

    /**
     * If the parent is itself the DLC screen, its root parent is used instead, so going back and
     * forth between the two screens does not keep nesting parents.
     */
    private void openDlcPage() {
        Screen rootParent = parent;
        if (parent instanceof DlcServerMaLiLibScreen mali) {
            Screen root = mali.getRootParent();
            if (root != null) {
                rootParent = root;
            }
        }
        // The snapshot carries the current flags, including unapplied edits and preset changes, so
        // the DLC screen starts from what this screen shows.
        Minecraft.getInstance().setScreen(new DlcServerMaLiLibScreen(rootParent, entry, buildInfoSnapshot(), openedFromIngame));
    }

    /**
     * The items list is new, but it holds the same item objects, so later flag changes made
     * through either screen affect the shared objects.
     */
    private DlcServerInfo buildInfoSnapshot() {
        DlcServerInfo info = new DlcServerInfo();
        info.items = new ArrayList<>(items);
        info.remoteMissing = remoteMissingCount;
        info.requiredMissing = requiredMissingCount;
        info.baseVersion = serverBaseVersion;
        info.dlcVersion = serverDlcVersion;
        return info;
    }

    private void openConfig() {
        Minecraft.getInstance().setScreen(new DlcServerConfigMaLiLibScreen(this, entry));
    }

    /**
     * onClose is overridden so that presets edited in the manager are reloaded and applied here
     * before the manager closes.
     */
    private void openPreset() {
        Minecraft.getInstance().setScreen(new DlcPresetManagerScreen(this) {
            @Override
            public void onClose() {
                DlcServerManagerScreen.this.applyPresetOverrides();
                super.onClose();
            }
        });
    }

    /**
     * Bottom bar laid out from both panel edges: Enable all and Disable all from the left; Back at
     * the far right, with Apply and then Preset to its left.
     */
    private void initDlcTab() {
        int gap = 8;
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        int panelWidth = panelRight - panelLeft;
        // Five buttons share the panel width minus padding and four gaps, capped at 90 and raised
        // to 70. For example, width 480 gives a panel of 448 and (448-16-32)/5 = 80.
        int buttonWidth = Math.min(90, (panelWidth - 16 - gap * 4) / 5);
        if (buttonWidth < 70) {
            buttonWidth = 70;
        }
        int buttonHeight = 20;
        int y = height - 22;
        int rightX = panelRight - 8;
        int leftX = panelLeft + 8;

        enableAllButton = Button.builder(Component.translatable("dlc_manager.enable_all"),
                        btn -> setAllEnabled(true))
                .bounds(leftX, y, buttonWidth, buttonHeight)
                .build();

        disableAllButton = Button.builder(Component.translatable("dlc_manager.disable_all"),
                        btn -> setAllEnabled(false))
                .bounds(leftX + buttonWidth + gap, y, buttonWidth, buttonHeight)
                .build();

        applyButton = Button.builder(Component.translatable("dlc_manager.apply"), btn -> applyChanges())
                .bounds(rightX - buttonWidth * 2 - gap, y, buttonWidth, buttonHeight)
                .build();

        // Positioned from applyButton's x, so Apply must be built before this button.
        presetButton = Button.builder(Component.translatable("dlc_manager.preset.manager"), btn -> openPreset())
                .bounds(applyButton.getX() - gap - buttonWidth, y, buttonWidth, buttonHeight)
                .build();

        backButton = Button.builder(Component.translatable("gui.back"), btn -> Minecraft.getInstance().setScreen(parent))
                .bounds(rightX - buttonWidth, y, buttonWidth, buttonHeight)
                .build();

        addRenderableWidget(enableAllButton);
        addRenderableWidget(disableAllButton);
        addRenderableWidget(presetButton);
        addRenderableWidget(applyButton);
        addRenderableWidget(backButton);
        // Filters are added after the bottom buttons, and updateApplyState runs last, once
        // applyButton and backButton both exist.
        initDlcFilters();
        updateApplyState();
    }

    /**
     * Stacks four 120x20 buttons centred horizontally, 28 pixels apart, starting just above the
     * vertical middle. With height 240 their tops are at y=92, 120, 148 and 176.
     */
    private void initServerTab() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        int centerX = width / 2;
        int startY = height / 2 - buttonHeight - 8;
        pushButton = Button.builder(Component.translatable("dlc_manager.server.push"), btn -> openPush())
                .bounds(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight)
                .build();
        rconButton = Button.builder(Component.translatable("dlc_manager.server.rcon"), btn -> openRcon())
                .bounds(centerX - buttonWidth / 2, startY + buttonHeight + 8, buttonWidth, buttonHeight)
                .build();
        filesButton = Button.builder(Component.translatable("dlc_manager.server.files"), btn -> openFiles())
                .bounds(centerX - buttonWidth / 2, startY + (buttonHeight + 8) * 2, buttonWidth, buttonHeight)
                .build();
        updateManagerButton = Button.builder(Component.translatable("dlc_manager.update.manager"), btn ->
                        Minecraft.getInstance().setScreen(new DlcServerUpdateManagerScreen(this, entry)))
                .bounds(centerX - buttonWidth / 2, startY + (buttonHeight + 8) * 3, buttonWidth, buttonHeight)
                .build();
        addRenderableWidget(pushButton);
        addRenderableWidget(rconButton);
        addRenderableWidget(filesButton);
        addRenderableWidget(updateManagerButton);
        // Only a screen opened from in-game gets a Return to Game button; setScreen(null) closes
        // the menu and goes back to play.
        if (openedFromIngame) {
            returnToGameButton = Button.builder(Component.translatable("menu.returnToGame"), btn ->
                            Minecraft.getInstance().setScreen(null))
                    .bounds(centerX - buttonWidth / 2, height - 22, buttonWidth, buttonHeight)
                    .build();
            addRenderableWidget(returnToGameButton);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Stored before anything is drawn, so the hover checks in the same frame use the current
        // pointer position.
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        panelLeft();
        // Title and version header are drawn after super.render, at fixed positions near the
        // top-left corner, above the panel.
        guiGraphics.drawString(font, getTitle(), 8, 6, 0xFFFFFF, false);
        if (headerLine != null) {
            guiGraphics.drawString(font, headerLine, 8, 16, 0xC8C8C8, false);
        }
        renderServerTab(guiGraphics);
    }

    /**
     * The panel is drawn as part of the background, so widgets rendered later appear on top of it.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        drawPanel(guiGraphics);
    }

    /**
     * Fills the panel body, then draws a 2-pixel top and left border, a 1-pixel bottom and right
     * border, and finally a 120-pixel accent strip over the top-left part of the top border.
     */
    private void drawPanel(GuiGraphics guiGraphics) {
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        int panelTop = panelTop();
        int panelBottom = panelBottom();

        int panelColor = 0xCC0F1114;
        int panelBorder = 0xFF2A2F36;
        int accent = 0xFF4C84FF;

        guiGraphics.fill(panelLeft, panelTop, panelRight, panelBottom, panelColor);
        guiGraphics.fill(panelLeft, panelTop, panelRight, panelTop + 2, panelBorder);
        guiGraphics.fill(panelLeft, panelBottom - 1, panelRight, panelBottom, panelBorder);
        guiGraphics.fill(panelLeft, panelTop, panelLeft + 2, panelBottom, panelBorder);
        guiGraphics.fill(panelRight - 1, panelTop, panelRight, panelBottom, panelBorder);
        guiGraphics.fill(panelLeft, panelTop, panelLeft + 120, panelTop + 2, accent);
    }

    /**
     * Draws only the rows between scrollIndex and scrollIndex+maxVisible: headers are indented to
     * x=36, and items are drawn at x=48 with a toggle on the right. The tooltip of the hovered
     * item is drawn last so it appears over the list.
     */
    private void renderDlcTab(GuiGraphics guiGraphics) {
        int listTop = listTop();
        int listBottom = listBottom();
        // With height 240 the list spans 34 to 186, so 152/22 = 6 rows fit; at least one row is
        // always allowed.
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int totalLines = displayEntries.size();
        // For example, 10 rows with 6 visible give maxScroll 4; scrollIndex is clamped here in
        // case the list shrank since the last frame.
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        int rowY = listTop;
        DisplayEntry hovered = null;
        for (int i = 0; i < displayEntries.size(); i++) {
            DisplayEntry entry = displayEntries.get(i);
            // Every entry is walked, but off-screen ones are skipped; rowY only advances for drawn
            // rows, so the first visible row lands at listTop.
            if (i < scrollIndex || i >= scrollIndex + maxVisible) {
                continue;
            }
            int labelY = rowY + 6;
            if (entry.header) {
                guiGraphics.drawString(font, entry.label, 36, labelY, 0x8CB3FF, false);
            } else if (entry.item != null) {
                DlcServerItem item = entry.item;
                guiGraphics.drawString(font, DlcTextFormatter.parse(resolveDisplayName(item)), 48, labelY, 0xE6E6E6, false);
                drawToggle(guiGraphics, rowY, item.enabled);
            }
            // Headers are never hover targets; if rows overlapped, the last matching row in the
            // loop would win.
            if (!entry.header && entry.item != null && isRowHovered(rowY)) {
                hovered = entry;
            }
            rowY += ROW_HEIGHT;
        }
        // The same scrollbar geometry is used by startDlcScrollDrag and updateDlcScrollFromDrag,
        // so the drawn thumb and the draggable area match.
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll, scrollIndex);
        if (applying) {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.server.applying"),
                    width / 2, listBottom + 4, 0xC8C8C8);
        }
        if (hovered != null) {
            renderItemTooltip(guiGraphics, hovered.item);
        }
    }

    private void renderServerTab(GuiGraphics guiGraphics) {

    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    /**
     * Rebuilds rows from items. Every type gets a list first so that get never returns null, and
     * groups keep the DlcType declaration order.
     */
    private void rebuildDisplayEntries() {
        displayEntries.clear();
        Map<DlcType, List<DlcServerItem>> grouped = new EnumMap<>(DlcType.class);
        for (DlcType type : DlcType.values()) {
            grouped.put(type, new ArrayList<>());
        }
        for (DlcServerItem item : items) {
            // mapType folds spelling variants such as "mods" or "resource_pack" into one type;
            // anything unknown or null goes to UNKNOWN.
            grouped.get(mapType(item.type)).add(item);
        }
        // Without a filter, each non-empty type gets a header followed by its items; empty types
        // produce no header.
        if (activeFilter == null) {
            for (DlcType type : DlcType.values()) {
                List<DlcServerItem> group = grouped.get(type);
                if (group == null || group.isEmpty()) {
                    continue;
                }
                displayEntries.add(DisplayEntry.header(Component.translatable(type.getDisplayKey())));
                for (DlcServerItem item : group) {
                    displayEntries.add(DisplayEntry.item(item));
                }
            }
        } else {
            // A filtered view lists only that type's items, with no header row.
            List<DlcServerItem> group = grouped.get(activeFilter);
            if (group != null) {
                for (DlcServerItem item : group) {
                    displayEntries.add(DisplayEntry.item(item));
                }
            }
        }
    }

    /**
     * The value is trimmed and lowercased before matching, so " Mods " maps to MOD.
     */
    private DlcType mapType(String raw) {
        if (raw == null) {
            return DlcType.UNKNOWN;
        }
        String value = raw.trim().toLowerCase();
        if (value.equals("mod") || value.equals("mods")) {
            return DlcType.MOD;
        }
        if (value.equals("resourcepack") || value.equals("resourcepacks") || value.equals("resource_pack")) {
            return DlcType.RESOURCE_PACK;
        }
        if (value.equals("datapack") || value.equals("datapacks") || value.equals("data_pack")) {
            return DlcType.DATA_PACK;
        }
        if (value.equals("tacz") || value.equals("tacz_pack") || value.equals("tacz_packs") || value.equals("taczpack")) {
            return DlcType.TACZ_PACK;
        }
        return DlcType.UNKNOWN;
    }

    /**
     * Lays out one All tab plus one tab per DlcType in a single centred row, and rebuilds
     * filterButtons each time so stale buttons are not kept.
     */
    private void initDlcFilters() {
        filterButtons.clear();
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        int available = (panelRight - panelLeft) - 20;
        int count = DlcType.values().length + 1;
        // Math.min(6, 8) is 6, which is above the floor of 4, so the gap is 6.
        int gap = Math.max(4, Math.min(FILTER_TAB_GAP, 8));
        // Tabs split the available width evenly after the gaps. For example, with 380 available
        // and six tabs, (380-30)/6 = 58.
        int tabWidth = (available - gap * (count - 1)) / count;
        if (tabWidth < 48) {
            tabWidth = 48;
        }
        int totalWidth = tabWidth * count + gap * (count - 1);
        // If the 48-pixel minimum makes the row too wide, the width is computed again with a
        // 32-pixel floor; the row can still overflow if even 32 does not fit.
        if (totalWidth > available) {
            tabWidth = Math.max(32, (available - gap * (count - 1)) / count);
            totalWidth = tabWidth * count + gap * (count - 1);
        }
        // Centres the row within the available width, which starts 10 pixels into the panel, and
        // never starts closer than 6 pixels to the panel's left edge.
        int startX = panelLeft + (available - totalWidth) / 2 + 10;
        if (startX < panelLeft + 6) {
            startX = panelLeft + 6;
        }
        int y = filterTabsY();
        filterAllButton = Button.builder(Component.translatable("dlc_manager.filter_all"),
                        btn -> setFilter(null))
                .bounds(startX, y, tabWidth, FILTER_TAB_HEIGHT)
                .build();
        addRenderableWidget(filterAllButton);
        int index = 1;
        for (DlcType type : DlcType.values()) {
            Button button = Button.builder(Component.translatable(type.getDisplayKey()),
                            btn -> setFilter(type))
                    .bounds(startX + index * (tabWidth + gap), y, tabWidth, FILTER_TAB_HEIGHT)
                    .build();
            filterButtons.put(type, button);
            addRenderableWidget(button);
            index++;
        }
        updateFilterButtons();
    }

    /**
     * Choosing the current filter again does nothing. Otherwise scrolling restarts at the top,
     * because the new row list may be shorter.
     */
    private void setFilter(DlcType type) {
        if (activeFilter == type) {
            return;
        }
        activeFilter = type;
        scrollIndex = 0;
        rebuildDisplayEntries();
        updateFilterButtons();
    }

    /**
     * The tab for the current filter is greyed out, with All standing for the null filter, so
     * exactly one tab is inactive.
     */
    private void updateFilterButtons() {
        if (filterAllButton != null) {
            filterAllButton.active = activeFilter != null;
        }
        for (Map.Entry<DlcType, Button> entry : filterButtons.entrySet()) {
            entry.getValue().active = activeFilter != entry.getKey();
        }
    }

    /**
     * Fixed panel geometry: 16 pixels in from each side, top at 28 and bottom 24 pixels above the
     * screen bottom; lists and buttons are positioned from these values.
     */
    private int panelLeft() {
        return 16;
    }

    private int panelRight() {
        return width - 16;
    }

    private int panelTop() {
        return 28;
    }

    private int panelBottom() {
        return height - 24;
    }

    private int filterTabsY() {
        return panelTop() + 6;
    }

    private int listTop() {
        return panelTop() + 6;
    }

    /**
     * Leaves 54 pixels at the bottom for the applying notice and the button bar.
     */
    private int listBottom() {
        return height - 54;
    }

    /**
     * Draws a 54x16 switch, 12 pixels in from the panel's right edge and centred in the 22-pixel
     * row ((22-16)/2 = 3), with a one-pixel border and a centred on/off label.
     */
    private void drawToggle(GuiGraphics guiGraphics, int rowY, boolean enabled) {
        int toggleWidth = 54;
        int toggleHeight = 16;
        int toggleX = panelRight() - 12 - toggleWidth;
        int toggleY = rowY + (ROW_HEIGHT - toggleHeight) / 2;
        int bg = enabled ? 0xFF2E6BD9 : 0xFF3A3A3A;
        int border = 0xFF5A5A5A;
        guiGraphics.fill(toggleX, toggleY, toggleX + toggleWidth, toggleY + toggleHeight, bg);
        guiGraphics.fill(toggleX, toggleY, toggleX + toggleWidth, toggleY + 1, border);
        guiGraphics.fill(toggleX, toggleY + toggleHeight - 1, toggleX + toggleWidth, toggleY + toggleHeight, border);
        guiGraphics.fill(toggleX, toggleY, toggleX + 1, toggleY + toggleHeight, border);
        guiGraphics.fill(toggleX + toggleWidth - 1, toggleY, toggleX + toggleWidth, toggleY + toggleHeight, border);
        String label = enabled
                ? Component.translatable("dlc_manager.server.toggle_on").getString()
                : Component.translatable("dlc_manager.server.toggle_off").getString();
        int textX = toggleX + (toggleWidth - font.width(label)) / 2;
        int textY = toggleY + 4;
        guiGraphics.drawString(font, label, textX, textY, 0xFFFFFF, false);
    }

    /**
     * Must use the same geometry as drawToggle; the check includes the edges, so a point exactly
     * on the border counts as a hit.
     */
    private boolean isToggleClick(double mouseX, double mouseY, int rowY) {
        int toggleWidth = 54;
        int toggleHeight = 16;
        int toggleX = panelRight() - 12 - toggleWidth;
        int toggleY = rowY + (ROW_HEIGHT - toggleHeight) / 2;
        return mouseX >= toggleX && mouseX <= toggleX + toggleWidth
                && mouseY >= toggleY && mouseY <= toggleY + toggleHeight;
    }

    /**
     * Converts a row index to screen y. For example, index 5 with scrollIndex 2 and listTop 34
     * gives 34 + 3*22 = 100.
     */
    private int rowYForIndex(int index, int listTop) {
        return listTop + (index - scrollIndex) * ROW_HEIGHT;
    }

    /**
     * Rebuilds the widgets against the new width and height, since every layout value is computed
     * from them.
     */
    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        super.resize(minecraft, width, height);
        rebuildUi();
    }

    /**
     * The list is dirty if any item differs from its baseline, with a missing baseline counting as
     * false. Apply needs a dirty list and no running request; Back also needs no pending required
     * downloads.
     */
    private void updateApplyState() {
        if (applyButton == null) {
            return;
        }
        boolean dirty = false;
        for (DlcServerItem item : items) {
            if (item == null) {
                continue;
            }
            Boolean baselineValue = baseline.get(item.id);
            if (baselineValue == null) {
                baselineValue = false;
            }
            if (baselineValue != item.enabled) {
                dirty = true;
                break;
            }
        }
        // The loop stops at the first difference, because one changed item is enough to enable
        // Apply.
        applyButton.active = dirty && !applying;
        if (backButton != null) {
            backButton.active = !dirty && !applying && requiredMissingCount <= 0;
        }
    }

    /**
     * Changes only items that pass the current filter, so Disable all on a type tab leaves the
     * other types untouched.
     */
    private void setAllEnabled(boolean enabled) {
        for (DlcServerItem item : items) {
            if (item == null || !matchesActiveFilter(item)) {
                continue;
            }
            item.enabled = enabled;
        }
        updateApplyState();
    }

    private boolean matchesActiveFilter(DlcServerItem item) {
        if (activeFilter == null) {
            return true;
        }
        return mapType(item.type) == activeFilter;
    }

    /**
     * Reloads preset state, then sets every item named by an enabled preset's enable list to on,
     * and every conflicting item, plus items that depend on it directly or indirectly, to off.
     */
    private void applyPresetOverrides() {
        DlcPresetRuntimeState.reload();
        List<DlcPresetEntry> entries = DlcPresetRuntimeState.getPresets();
        Set<String> enabledPresets = DlcPresetRuntimeState.getEnabledPresetIds();
        // With no enabled presets or no presets at all, no flags change and the display is not
        // rebuilt.
        if (enabledPresets.isEmpty() || entries.isEmpty()) {
            return;
        }
        Map<String, DlcPresetEntry> byId = new HashMap<>();
        for (DlcPresetEntry entry : entries) {
            if (entry == null || entry.getId() == null) {
                continue;
            }
            byId.put(entry.getId(), entry);
        }
        Set<String> enableIds = new HashSet<>();
        Set<String> conflictIds = new LinkedHashSet<>();
        for (String id : enabledPresets) {
            DlcPresetEntry entry = byId.get(id);
            if (entry == null) {
                continue;
            }
            for (String enable : entry.getEnable()) {
                String normalized = normalizeServerIdentifier(enable);
                if (!normalized.isBlank()) {
                    enableIds.add(normalized);
                }
            }
            for (String conflict : entry.getConflicts()) {
                String normalized = normalizeServerIdentifier(conflict);
                if (!normalized.isBlank()) {
                    conflictIds.add(normalized);
                }
            }
        }
        // For example, if a preset conflicts with "b" and item "c" lists "b" as a dependency, "c"
        // is switched off as well.
        Set<String> expandedConflictIds = expandConflictIdentifiers(conflictIds);
        for (DlcServerItem item : items) {
            if (item == null || item.identifier == null) {
                continue;
            }
            // Matching uses trimmed, lower-cased identifiers on both sides, so "ModA " in a preset
            // matches "moda" on the server.
            String key = normalizeServerIdentifier(item.identifier);
            if (enableIds.contains(key)) {
                item.enabled = true;
            }
            // The conflict check runs after the enable check, so an identifier that is both
            // enabled and conflicting ends up off.
            if (expandedConflictIds.contains(key)) {
                item.enabled = false;
            }
        }
        rebuildDisplayEntries();
        updateApplyState();
    }

    /**
     * Breadth-first closure over reverse dependencies: starting from the conflict ids, it keeps
     * adding every item that depends on something already in the set.
     */
    private Set<String> expandConflictIdentifiers(Set<String> conflictIds) {
        Set<String> expanded = new LinkedHashSet<>();
        if (conflictIds == null || conflictIds.isEmpty()) {
            return expanded;
        }
        ArrayDeque<String> queue = new ArrayDeque<>();
        for (String id : conflictIds) {
            String normalized = normalizeServerIdentifier(id);
            if (normalized.isBlank()) {
                continue;
            }
            // add returns false for ids already present, so each id is queued only once and
            // dependency cycles cannot loop forever.
            if (expanded.add(normalized)) {
                queue.add(normalized);
            }
        }
        while (!queue.isEmpty()) {
            String current = queue.poll();
            for (String dependent : collectDependentIdentifiers(current)) {
                if (dependent.isBlank()) {
                    continue;
                }
                if (expanded.add(dependent)) {
                    queue.add(dependent);
                }
            }
        }
        return expanded;
    }

    /**
     * Scans all items each time for any whose dependency list contains the target after
     * normalisation, so one expansion costs items × dependencies per queued id.
     */
    private Set<String> collectDependentIdentifiers(String targetIdentifier) {
        Set<String> dependents = new LinkedHashSet<>();
        if (targetIdentifier == null || targetIdentifier.isBlank()) {
            return dependents;
        }
        for (DlcServerItem item : items) {
            if (item == null || item.identifier == null || item.dependencies == null || item.dependencies.isEmpty()) {
                continue;
            }
            for (String dep : item.dependencies) {
                if (normalizeServerIdentifier(dep).equals(targetIdentifier)) {
                    String identifier = normalizeServerIdentifier(item.identifier);
                    if (!identifier.isBlank()) {
                        dependents.add(identifier);
                    }
                    // Stops scanning this item's dependencies once one matches, so the item is
                    // added only once.
                    break;
                }
            }
        }
        return dependents;
    }

    /**
     * Null becomes the empty string, which callers treat as blank and skip; Locale.ROOT keeps
     * lowercasing independent of the user's language.
     */
    private static String normalizeServerIdentifier(String identifier) {
        if (identifier == null) {
            return "";
        }
        return identifier.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Sends only changed flags. The flag is set and the buttons are disabled first, so a second
     * click is ignored while the request is running.
     */
    private void applyChanges() {
        if (applying) {
            return;
        }
        applying = true;
        updateApplyState();
        List<DlcServerItem> changed = new ArrayList<>();
        for (DlcServerItem item : items) {
            if (item == null) {
                continue;
            }
            Boolean baselineValue = baseline.get(item.id);
            if (baselineValue == null) {
                baselineValue = false;
            }
            if (baselineValue != item.enabled) {
                // Each change is sent as a copy holding only id and enabled, not the full item.
                DlcServerItem copy = new DlcServerItem();
                copy.id = item.id;
                copy.enabled = item.enabled;
                changed.add(copy);
            }
        }
        // The request runs on a background thread. The callback is passed to Minecraft.execute so
        // that widgets and state are only changed on the client thread.
        CompletableFuture.supplyAsync(() -> applyRemoteChanges(changed))
                .whenComplete((response, throwable) -> Minecraft.getInstance().execute(() -> {
                    applying = false;
                    if (response != null && response.ok) {
                        // On success the baseline is set to the current flags of all items, so
                        // nothing counts as dirty and Apply turns off.
                        for (DlcServerItem item : items) {
                            baseline.put(item.id, item.enabled);
                        }
                    } else {
                        SystemToast.addOrUpdate(Minecraft.getInstance().getToasts(),
                                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                Component.translatable("dlc_manager.server.apply_failed"),
                                Component.empty());
                    }
                    updateApplyState();
                    // A restart is offered only after a successful response that asks for one; a
                    // failure shows only the toast.
                    if (response != null && response.ok && response.requiresRestart) {
                        promptServerRestart();
                    }
                }));
    }

    /**
     * Any exception becomes null, which applyChanges treats the same as a response that is not ok.
     */
    private DlcServerConnection.ApplyResponse applyRemoteChanges(List<DlcServerItem> changes) {
        try {
            return DlcServerConnection.applyChangesWithResponse(entry, 8000, changes);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * On confirm, the restart request runs in the background without waiting; its errors are
     * ignored, and this screen is shown again whichever button was pressed.
     */
    private void promptServerRestart() {
        Minecraft.getInstance().setScreen(new ConfirmScreen(result -> {
            if (result) {
                CompletableFuture.runAsync(() -> {
                    try {
                        DlcServerConnection.restartServer(entry, 8000);
                    } catch (Exception ignored) {

                    }
                });
            }
            Minecraft.getInstance().setScreen(DlcServerManagerScreen.this);
        }, Component.translatable("dlc_manager.server.restart_title"),
                Component.translatable("dlc_manager.server.restart_prompt")));
    }

    private void startRemoteDownload() {
        Minecraft.getInstance().setScreen(new DlcServerRemoteDownloadScreen(this, entry));
    }

    /**
     * Fetches fresh info in the background. On success it replaces all state and rebuilds the
     * widgets on the client thread; a failed fetch returns null and leaves the screen unchanged.
     */
    void refreshServerInfo() {
        CompletableFuture.supplyAsync(() -> fetchInfo(entry))
                .whenComplete((info, throwable) -> Minecraft.getInstance().execute(() -> {
                    if (info != null) {
                        setInfo(info);
                        rebuildUi();
                    }
                }));
    }

    /**
     * Reloads the saved list and copies it, then selects the entry whose key matches the last
     * remembered one; the index stays -1 when there is no key or no match.
     */
    private void loadServers() {
        DlcServerList.load();
        servers = new ArrayList<>(DlcServerList.getEntries());
        String lastKey = DlcServerList.getLastSelectedKey();
        serverSelectedIndex = -1;
        if (lastKey == null) {
            return;
        }
        for (int i = 0; i < servers.size(); i++) {
            DlcServerEntry item = servers.get(i);
            if (item != null && lastKey.equals(item.getKey())) {
                serverSelectedIndex = i;
                return;
            }
        }
    }

    private void openAdd() {
        // The callback parameter is the newly edited server, not this screen's field. It is
        // appended and the whole list is saved.
        Minecraft.getInstance().setScreen(new DlcServerEditScreen(this, null, entry -> {
            servers.add(entry);
            DlcServerList.setEntries(servers);
            DlcServerList.save();
        }));
    }

    /**
     * Fetches info for this screen's server, caches it under the server's key, and opens a new
     * manager screen that has this one as its parent.
     */
    private void connectSelected() {
        if (connecting) {
            return;
        }
        connecting = true;
        DlcServerEntry target = entry;
        CompletableFuture.supplyAsync(() -> fetchInfo(target))
                .whenComplete((info, throwable) -> Minecraft.getInstance().execute(() -> {
                    connecting = false;
                    if (info == null) {
                        SystemToast.addOrUpdate(Minecraft.getInstance().getToasts(),
                                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                Component.translatable("dlc_manager.server.connect_failed"),
                                Component.empty());
                        // A failed fetch shows a toast and leaves this screen in place; connecting
                        // is cleared first either way.
                        return;
                    }
                    DlcServerCache.put(target.getKey(), info);
                    Minecraft.getInstance().setScreen(new DlcServerManagerScreen(this, target, info, null, openedFromIngame));
                }));
    }

    /**
     * Any exception from the fetch becomes null, which callers treat as a failed connection.
     */
    private DlcServerInfo fetchInfo(DlcServerEntry entry) {
        try {
            return DlcServerConnection.fetchServerInfo(entry, 5000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Bounds-checked, so -1 or an index beyond a shortened list gives null instead of throwing.
     */
    private DlcServerEntry getSelectedEntry() {
        if (serverSelectedIndex < 0 || serverSelectedIndex >= servers.size()) {
            return null;
        }
        return servers.get(serverSelectedIndex);
    }

    private void openPush() {
        Minecraft.getInstance().setScreen(new DlcServerPushScreen(this, entry));
    }

    private void openRcon() {
        Minecraft.getInstance().setScreen(new DlcServerRconScreen(this, entry));
    }

    private void openFiles() {
        Minecraft.getInstance().setScreen(new DlcServerFileManagerScreen(this, entry));
    }

    /**
     * Picks the name in this order: the client language, then en_us, then any available display
     * name, then the plain name. For example, with only a de_de entry and an fr_fr client, the
     * de_de text is shown.
     */
    private String resolveDisplayName(DlcServerItem item) {
        if (item == null) {
            return "";
        }
        if (item.displayNames == null || item.displayNames.isEmpty()) {
            return item.name == null ? "" : item.name;
        }
        String lang = CrossPlatformRuntime.languageCode();
        if (item.displayNames.containsKey(lang)) {
            return item.displayNames.get(lang);
        }
        if (item.displayNames.containsKey("en_us")) {
            return item.displayNames.get("en_us");
        }
        return item.displayNames.values().stream().findFirst().orElse(item.name == null ? "" : item.name);
    }

    /**
     * Uses the tip for the client language, falls back to en_us when that is missing or blank, and
     * draws nothing if both are empty.
     */
    private void renderItemTooltip(GuiGraphics guiGraphics, DlcServerItem item) {
        if (item == null || item.tips == null || item.tips.isEmpty()) {
            return;
        }
        String lang = CrossPlatformRuntime.languageCode();
        String tip = item.tips.get(lang);
        if (tip == null || tip.isBlank()) {
            tip = item.tips.getOrDefault("en_us", "");
        }
        if (tip == null || tip.isBlank()) {
            return;
        }
        // The tip is wrapped to 240 pixels per line before it is drawn.
        guiGraphics.renderTooltip(font, DlcTextFormatter.splitMultiline(font, tip, 240), 0, 0);
    }

    /**
     * Only the vertical position is checked, and both the top and bottom edges count, so a pointer
     * on the boundary between two rows matches both.
     */
    private boolean isRowHovered(int rowY) {
        return lastMouseY >= rowY && lastMouseY <= rowY + ROW_HEIGHT;
    }

    /**
     * Draws nothing when everything fits. Otherwise it draws a 6-pixel track 20 pixels from the
     * right edge, with a thumb sized and placed in proportion to the scroll position.
     */
    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll, int index) {
        if (totalLines <= maxVisible) {
            return;
        }
        int barX = width - 20;
        int barWidth = 6;
        // Thumb height is proportional to the visible share, with a minimum of 20. For example, a
        // 152-pixel track with 6 of 10 rows visible gives 91.
        int barHeight = Math.max(20, (bottom - top) * maxVisible / Math.max(1, totalLines));
        int trackHeight = bottom - top;
        // The thumb moves over trackHeight minus barHeight; with 61 pixels of travel, maxScroll 4
        // and index 2 it sits at 34 + 30 = 64.
        int barY = top + ((trackHeight - barHeight) * index / Math.max(1, maxScroll));
        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF3B3B3B);
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }

    /**
     * Starts a drag only when the pointer is on the thumb, using the same geometry as
     * drawScrollBar, and returns whether the press was taken.
     */
    private boolean startDlcScrollDrag(double mouseX, double mouseY, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (totalLines <= maxVisible) {
            return false;
        }
        int barX = width - 20;
        int barWidth = 6;
        int trackHeight = bottom - top;
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines));
        int barY = top + ((trackHeight - barHeight) * scrollIndex / Math.max(1, maxScroll));
        if (mouseX >= barX && mouseX <= barX + barWidth && mouseY >= barY && mouseY <= barY + barHeight) {
            draggingDlcScroll = true;
            // Remembers where on the thumb the press landed, so the thumb doesn't jump to put its
            // top under the pointer.
            dlcScrollDragOffset = (int) (mouseY - barY);
            return true;
        }
        return false;
    }

    /**
     * Turns the pointer's y, minus the grab offset, into a scroll index. With nothing to scroll it
     * resets to 0.
     */
    private void updateDlcScrollFromDrag(double mouseY, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (totalLines <= maxVisible || maxScroll <= 0) {
            scrollIndex = 0;
            return;
        }
        int trackHeight = bottom - top;
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines));
        int minY = top;
        // The thumb's top can move from the track top to bottom minus barHeight; range is at least
        // 1, so the ratio can't divide by zero.
        int maxY = bottom - barHeight;
        int barY = (int) Math.max(minY, Math.min(maxY, mouseY - dlcScrollDragOffset));
        int range = Math.max(1, maxY - minY);
        double ratio = (double) (barY - minY) / range;
        // Rounds to the nearest row and clamps to 0..maxScroll. For example, a thumb 60 of 61
        // pixels down with maxScroll 4 gives 3.93, which rounds to 4.
        scrollIndex = Math.max(0, Math.min(maxScroll, (int) Math.round(ratio * maxScroll)));
    }
}
