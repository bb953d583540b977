/*
 * Builds the DLC manager screen. It scans DLC items and lists them by type and by folder relative
 * to their DLC root, with an optional single-type filter. The player stages enable/disable
 * changes, which are then applied on request, followed by a restart or resource-reload prompt.
 * Staged states live in DlcRuntimeState overrides and are compared two ways: with a per-item
 * baseline, to choose restart versus reload and mark rows dirty, and with what is actually on disk
 * or in the pack selection, to decide whether applying is needed. initGui rebuilds rows before the
 * list widget and creates header buttons before the buttons placed relative to them; the same
 * button sequence reruns on resize. Leaving without applying restores the preset snapshot from
 * first init and clears all overrides.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.notice.DlcNoticeManager;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.client.remote.DlcRedirectLoader;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredLoader;
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.core.ApplyMode;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcConfig;
import com.selladex.dlc_manager.core.DlcConfigDlcSupport;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import fi.dy.masa.malilib.gui.GuiListBase;
import fi.dy.masa.malilib.gui.GuiScrollBar;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.util.StringUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * The list widget is handed the same rows list this screen refills, so a rescan or filter change
 * shows up once the widget is recreated.
 */
public class DlcMaLiLibScreen extends GuiListBase<DlcListRow, DlcListEntry, DlcListWidget> {
    /**
     * Screen shown after applying or after declining a restart; the back button instead opens a
     * new title screen.
     */
    private final Screen parent;
    /**
     * Display rows in order: an optional redirect block, then for each type a group header, folder
     * headers and item rows. The widget holds this exact list, so it is cleared and refilled in
     * place rather than replaced.
     */
    private final List<DlcListRow> rows = new ArrayList<>();
    /**
     * Items that have a row in the current view, meaning non-hidden and matching the active
     * filter. Only these get their dirty flag refreshed in refreshAfterStateChange.
     */
    private final List<DlcItem> items = new ArrayList<>();
    /**
     * Every scanned item of every type, hidden ones and those outside the filter included; TACZ
     * items are left out when that mod is absent. Change detection, applying and the
     * enable/disable-all buttons all work from this list.
     */
    private final List<DlcItem> allItems = new ArrayList<>();
    private ApplyMode applyMode;
    private boolean hasModItems;
    /**
     * Cached result of computeModReloadChanges; while true, toggleApplyMode refuses to leave
     * RESTART_ONLY.
     */
    private boolean hasModChanges;
    /**
     * Set when the player toggles the mode, which stops updateModeAvailability from picking a
     * default for non-mod changes. Cleared on every row rebuild and whenever mod changes appear.
     */
    private boolean userSelectedApplyMode;

    /**
     * Scroll offset and filter captured before a child screen opens; restoreListScroll applies the
     * offset once, and only if the filter has not changed in between.
     */
    private int savedScrollOffset;
    private DlcType savedScrollFilter;
    private boolean restoreScrollPending;
    private ButtonGeneric applyButton;
    private ButtonGeneric backButton;
    private ButtonGeneric modeButton;
    private ButtonGeneric configButton;
    private ButtonGeneric updateButton;
    private ButtonGeneric presetButton;
    private ButtonGeneric serverButton;
    private ButtonGeneric enableAllButton;
    private ButtonGeneric disableAllButton;
    private ButtonGeneric noticeButton;
    private ButtonGeneric remoteButton;
    private ButtonGeneric requiredButton;
    /**
     * Makes the automatic notice a first-init-only attempt for this instance, so returning here
     * from a child screen does not show it again.
     */
    private boolean noticeChecked;
    private ButtonGeneric allFilterButton;
    private ButtonGeneric modsFilterButton;
    private ButtonGeneric taczFilterButton;
    private ButtonGeneric resourceFilterButton;
    private ButtonGeneric dataFilterButton;
    private ButtonGeneric otherFilterButton;
    /**
     * Null means all types; in that view redirect rows and per-type group headers are also built.
     */
    private DlcType activeFilter;
    /**
     * True once the footer buttons are split over two rows; getFooterTop then reserves 38 px above
     * the panel bottom instead of 16.
     */
    private boolean footerTwoRows;

    /**
     * Fixed at construction: decides whether the TACZ filter button exists and whether TACZ items
     * enter the lists at all.
     */
    private final boolean hasTaczMod = CrossPlatformRuntime.isModLoaded("tacz");
    /**
     * Enabled preset ids as they stood at first init, restored when the screen is left without
     * applying.
     */
    private final Set<String> presetSnapshot = new LinkedHashSet<>();
    /**
     * Makes the snapshot a one-time capture, so rerunning initGui after a child screen does not
     * overwrite it with presets that were already changed here.
     */
    private boolean presetSnapshotCaptured;
    /**
     * Starting at -1 makes the first render see a size change and run refreshLayoutForResize once.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    /**
     * Starts in RESTART_ONLY with no player choice. The list position set here is later replaced
     * by updateListLayout using getListTop, which works out to the same 42.
     */
    public DlcMaLiLibScreen(Screen parent) {
        super(10, 34);
        this.parent = parent;
        this.applyMode = ApplyMode.RESTART_ONLY;
        this.userSelectedApplyMode = false;
        this.setTitle(StringUtils.translate("dlc_manager.title"));
        this.setParent(parent);
        this.setListPosition(18, 42);
    }

    @Override
    protected DlcListWidget createListWidget(int x, int y) {
        // Passes this.rows by reference, so the widget shows whatever rebuildRows has put into
        // that list.
        return new DlcListWidget(x, y, this.getBrowserWidth(), this.getBrowserHeight(), this.rows);
    }

    /**
     * Leaves an 18 px margin on each side, matching the list x position of 18.
     */
    protected int getBrowserWidth() {
        return this.width - 36;
    }

    /**
     * Spans from the list top to the footer top but never less than 80 px, so on a very short
     * window the list can reach over the footer.
     */
    protected int getBrowserHeight() {
        int listTop = this.getListTop();
        int listBottom = this.getFooterTop();
        return Math.max(80, listBottom - listTop);
    }

    /**
     * Either manager may open its own screen instead, in which case nothing here is built. Rows
     * are rebuilt before the widget is created, and the snapshot is taken after rebuildRows has
     * reloaded preset state. Header buttons must exist before the notice, remote and required
     * buttons, which read their x positions. The footer must exist before updateListLayout, which
     * sizes the list from the footer button positions.
     */
    @Override
    public void initGui() {
        if (DlcRemoteManager.tryShowFromManager(this)) {
            return;
        }
        if (!this.noticeChecked) {
            this.noticeChecked = true;
            if (DlcNoticeManager.tryShowFromManager(this)) {
                return;
            }
        }
        this.rebuildRows();
        this.capturePresetSnapshot();
        this.reCreateListWidget();
        super.initGui();
        this.addHeaderButtons();
        this.addNoticeButton();
        this.addRemoteButton();
        this.addRequiredButton();
        this.addFilterButtons();
        this.addFooterButtons();
        this.updateListLayout();
    }

    /**
     * Tooltip requests are cleared each frame and drawn after super.render so they sit above the
     * list and buttons. Size changes are also caught here; the first frame always triggers a
     * layout rebuild because lastWidth starts at -1.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcTooltipContext.clear();
        if (this.width != this.lastWidth || this.height != this.lastHeight) {
            this.lastWidth = this.width;
            this.lastHeight = this.height;
            this.refreshLayoutForResize();
        }
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        DlcTooltipContext.render(guiGraphics, Minecraft.getInstance().font);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolling over a header, filter or footer button is consumed and reported as handled, so
        // the list underneath does not move.
        if (this.isOverAnyButton(mouseX, mouseY)) {
            return true;
        }
        return this.onMouseScrolled((int) mouseX, (int) mouseY, deltaX, deltaY);
    }

    /**
     * Buttons not created in the current configuration are null and simply count as not hovered.
     */
    private boolean isOverAnyButton(double mouseX, double mouseY) {
        return this.isOverButton(this.enableAllButton, mouseX, mouseY)
                || this.isOverButton(this.disableAllButton, mouseX, mouseY)
                || this.isOverButton(this.noticeButton, mouseX, mouseY)
                || this.isOverButton(this.remoteButton, mouseX, mouseY)
                || this.isOverButton(this.requiredButton, mouseX, mouseY)
                || this.isOverButton(this.allFilterButton, mouseX, mouseY)
                || this.isOverButton(this.modsFilterButton, mouseX, mouseY)
                || this.isOverButton(this.taczFilterButton, mouseX, mouseY)
                || this.isOverButton(this.resourceFilterButton, mouseX, mouseY)
                || this.isOverButton(this.dataFilterButton, mouseX, mouseY)
                || this.isOverButton(this.otherFilterButton, mouseX, mouseY)
                || this.isOverButton(this.modeButton, mouseX, mouseY)
                || this.isOverButton(this.updateButton, mouseX, mouseY)
                || this.isOverButton(this.configButton, mouseX, mouseY)
                || this.isOverButton(this.serverButton, mouseX, mouseY)
                || this.isOverButton(this.applyButton, mouseX, mouseY)
                || this.isOverButton(this.backButton, mouseX, mouseY);
    }

    private boolean canShowServerButton() {
        return DlcPathConfig.isServerSupportOn();
    }

    /**
     * Loads the required-entry file of every DLC root on each call and stops at the first root
     * that has entries.
     */
    private boolean hasRequiredEntries() {
        for (Path dlcRoot : DlcPathConfig.getDlcRoots()) {
            if (!DlcRequiredLoader.load(dlcRoot).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Half-open bounds: a button at x 10 with width 20 covers 10 up to but not including 30.
     */
    private boolean isOverButton(ButtonGeneric button, double mouseX, double mouseY) {
        if (button == null) {
            return false;
        }
        int x = button.getX();
        int y = button.getY();
        return mouseX >= x && mouseX < x + button.getWidth()
                && mouseY >= y && mouseY < y + button.getHeight();
    }

    /**
     * Each width fits the wider of the normal and done labels, so switching labels later needs no
     * resize. Example: width 400 gives right 382; a 74 px enable and a 60 px disable button then
     * sit at 242 and 322. When enableX would fall below 18 it is pinned there and the disable
     * button is pushed right by the same amount.
     */
    private void addHeaderButtons() {
        HeaderLabels labels = this.getHeaderLabels();
        boolean showEnable = DlcPathConfig.isEnableAllButtonShown();
        int right = this.width - 18;
        int y = 0;
        int h = 12;
        int gap = 6;
        int enableWidth = Math.max(60, this.maxTextWidth(labels.enableLabel, labels.enableDone) + 4);
        int disableWidth = Math.max(60, this.maxTextWidth(labels.disableLabel, labels.disableDone) + 4);
        int disableX = right - disableWidth;
        int enableX = disableX - gap - enableWidth;
        if (showEnable) {
            if (enableX < 18) {
                enableX = 18;
                disableX = enableX + enableWidth + gap;
            }
        } else {
            // Parks the x far left; the branch below creates no enable button when it is hidden.
            enableX = -1000;
        }

        // Reset on every call because refreshLayoutForResize runs this again after clearButtons.
        this.enableAllButton = null;
        if (showEnable) {
            this.enableAllButton = new ButtonGeneric(enableX, y, enableWidth, h, labels.enableLabel, new String[0]);
            this.addButton(this.enableAllButton, new HeaderButtonListener(true));
        }

        this.disableAllButton = new ButtonGeneric(disableX, y, disableWidth, h, labels.disableLabel, new String[0]);
        this.addButton(this.disableAllButton, new HeaderButtonListener(false));

        // Sets enabled states and normal/done labels right away from the current items.
        this.updateHeaderButtonsState();
    }

    /**
     * Shown only when notices are in manager-button mode and enabled. It starts 6 px right of the
     * title and is pulled left to stay 6 px clear of the leftmost header button, but the 18 px
     * left clamp runs last and wins when both limits cannot be met.
     */
    private void addNoticeButton() {
        if (!DlcPathConfig.isNoticeDisplayModeManagerButton() || !DlcNoticeManager.isNoticeEnabled()) {
            this.noticeButton = null;
            return;
        }
        String label = StringUtils.translate("dlc_manager.notice");
        int buttonWidth = Math.max(36, this.textRenderer.width(label) + 8);
        int buttonHeight = 12;
        int titleWidth = this.textRenderer.width(this.getTitleString());
        int x = 18 + titleWidth + 6;
        int y = 1;
        int rightLimit = this.width - 18;
        // The enable button, when present, is the leftmost header button and so sets the limit;
        // otherwise the disable button does.
        if (this.enableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        } else if (this.disableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }
        if (x + buttonWidth > rightLimit) {
            x = rightLimit - buttonWidth;
        }
        if (x < 18) {
            x = 18;
        }
        this.noticeButton = new ButtonGeneric(x, y, buttonWidth, buttonHeight, label, new String[0]);
        this.addButton(this.noticeButton, new NoticeButtonListener());
    }

    /**
     * Present only while the remote manager reports missing entries; it sits 4 px after the notice
     * button if that exists, otherwise after the title, with the same right and left clamps.
     */
    private void addRemoteButton() {
        if (!DlcRemoteManager.hasMissing()) {
            this.remoteButton = null;
            return;
        }
        String label = StringUtils.translate("dlc_manager.remote.complete");
        int buttonWidth = Math.max(50, this.textRenderer.width(label) + 8);
        int buttonHeight = 12;
        int x = 18 + this.textRenderer.width(this.getTitleString()) + 6;
        int y = 1;
        if (this.noticeButton != null) {
            x = this.noticeButton.getX() + this.noticeButton.getWidth() + 4;
        }
        int rightLimit = this.width - 18;
        if (this.enableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        } else if (this.disableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }
        if (x + buttonWidth > rightLimit) {
            x = rightLimit - buttonWidth;
        }
        if (x < 18) {
            x = 18;
        }
        this.remoteButton = new ButtonGeneric(x, y, buttonWidth, buttonHeight, label, new String[0]);
        this.addButton(this.remoteButton, new RemoteButtonListener());
    }

    /**
     * Placed after the remote button, else after the notice button, else after the title. Unlike
     * those two it is not pulled left when space runs out.
     */
    private void addRequiredButton() {
        if (!this.hasRequiredEntries()) {
            this.requiredButton = null;
            return;
        }
        String label = StringUtils.translate("dlc_manager.required.manage_button");
        int buttonWidth = Math.max(50, this.textRenderer.width(label) + 8);
        int buttonHeight = 12;
        int x = 18 + this.textRenderer.width(this.getTitleString()) + 6;
        int y = 1;
        if (this.remoteButton != null) {
            x = this.remoteButton.getX() + this.remoteButton.getWidth() + 4;
        } else if (this.noticeButton != null) {
            x = this.noticeButton.getX() + this.noticeButton.getWidth() + 4;
        }
        int rightLimit = this.width - 18;
        if (this.enableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        } else if (this.disableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }
        // The field stays non-null in the cramped case, so updateRequiredButtonLayout can bring it
        // back into view when a filter change frees header space.
        if (rightLimit - x < buttonWidth) {
            // Not enough room: keep the button registered but disabled and off-screen
            this.requiredButton = new ButtonGeneric(-9999, -9999, 0, 0, label, new String[0]);
            this.requiredButton.setEnabled(false);
            this.addButton(this.requiredButton, new RequiredButtonListener());
            return;
        }
        this.requiredButton = new ButtonGeneric(x, y, buttonWidth, buttonHeight, label, new String[0]);
        this.addButton(this.requiredButton, new RequiredButtonListener());
    }

    /**
     * Lays out five or six equal-width buttons between x 20 and width-20. Width 400: 360 px
     * available, gap 4, five buttons give w = (360-16)/5 = 68, which fits. If the first try
     * overflows, the gap drops to 2 and the floor to 32; with 160 px and six buttons that still
     * gives 32 each, 202 px in total, running past the right edge.
     */
    private void addFilterButtons() {
        int panelLeft = 20;
        int panelRight = this.width - 20;
        int y = 19;
        int h = 18;
        int gap = this.width < 420 ? 4 : 6;
        int count = this.hasTaczMod ? 6 : 5;
        int available = panelRight - panelLeft;
        int totalGap = gap * (count - 1);
        int w = Math.max(40, (available - totalGap) / count);
        if (w * count + totalGap > available) {
            gap = 2;
            totalGap = gap * (count - 1);
            w = Math.max(32, (available - totalGap) / count);
        }
        int x = panelLeft;
        // The null filter is the All button; its listener passes null to setFilter.
        this.allFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(null), new String[0]);
        this.addButton(this.allFilterButton, new FilterButtonListener(null));
        x += w + gap;
        this.modsFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.MOD), new String[0]);
        this.addButton(this.modsFilterButton, new FilterButtonListener(DlcType.MOD));
        x += w + gap;
        // Without the TACZ mod the next button takes this slot, so no gap is left in the row.
        if (this.hasTaczMod) {
            this.taczFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.TACZ_PACK), new String[0]);
            this.addButton(this.taczFilterButton, new FilterButtonListener(DlcType.TACZ_PACK));
            x += w + gap;
        }
        this.resourceFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.RESOURCE_PACK), new String[0]);
        this.addButton(this.resourceFilterButton, new FilterButtonListener(DlcType.RESOURCE_PACK));
        x += w + gap;
        this.dataFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.DATA_PACK), new String[0]);
        this.addButton(this.dataFilterButton, new FilterButtonListener(DlcType.DATA_PACK));
        x += w + gap;
        this.otherFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.UNKNOWN), new String[0]);
        this.addButton(this.otherFilterButton, new FilterButtonListener(DlcType.UNKNOWN));
    }

    /**
     * The left group (mode, update, preset, config) runs rightward from x 8 with 2 px gaps. The
     * right group runs leftward from width-8: back, then apply, then server. All sit on one row at
     * height-30 unless the left group's end plus the gap passes the right group's start; then the
     * left group moves up to height-52. Example: height 240 gives a single row at 210, or rows at
     * 188 and 210.
     */
    private void addFooterButtons() {
        int y = this.height - 30;
        int margin = 8;
        int gap = 2;
        int padding = 12;
        int left = margin;
        int right = this.width - margin;

        int modeWidth = Math.max(90, StringUtils.getStringWidth(this.getApplyModeLabel()) + padding);
        this.modeButton = new ButtonGeneric(left, y, modeWidth, 20, this.getApplyModeLabel(), new String[0]);
        this.addButton(this.modeButton, new FooterButtonListener());

        this.updateButton = null;
        // The update button appears only when the update manager is on and isUButtomShown returns
        // false.
        if (DlcPathConfig.isUpdateManagerOn() && !DlcPathConfig.isUButtomShown()) {
            int updateWidth = Math.max(80, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.update.manager")) + padding);
            this.updateButton = new ButtonGeneric(left + this.modeButton.getWidth() + gap, y, updateWidth, 20,
                StringUtils.translate("dlc_manager.update.manager"), new String[0]);
            this.addButton(this.updateButton, new FooterButtonListener());
        }

        this.presetButton = null;
        if (DlcPathConfig.isPresetFuncOn()) {
            int presetWidth = Math.max(70, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.preset.manager")) + 8);
            this.presetButton = new ButtonGeneric(left + this.modeButton.getWidth() + gap, y, presetWidth, 20,
                StringUtils.translate("dlc_manager.preset.manager"), new String[0]);
            // Placed after the update button when that exists, otherwise directly after the mode
            // button.
            if (this.updateButton != null) {
                this.presetButton.setX(this.updateButton.getX() + this.updateButton.getWidth() + gap);
            }
            this.addButton(this.presetButton, new FooterButtonListener());
        }

        this.configButton = null;
        if (DlcPathConfig.isConfigButtonShown()) {
            // Config x is the mode button's end plus the widths and gaps of whichever of update
            // and preset exist.
            int configX = left + this.modeButton.getWidth() + gap;
            if (this.updateButton != null) {
                configX += this.updateButton.getWidth() + gap;
            }
            if (this.presetButton != null) {
                configX += this.presetButton.getWidth() + gap;
            }
            int configWidth = Math.max(60, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.config")) + padding);
            this.configButton = new ButtonGeneric(configX, y, configWidth, 20,
                StringUtils.translate("dlc_manager.config"), new String[0]);
            this.addButton(this.configButton, new FooterButtonListener());
        }

        int applyWidth = Math.max(70, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.apply")) + padding);
        int backWidth = Math.max(70, StringUtils.getStringWidth(this.getBackButtonLabel()) + padding);
        this.backButton = new ButtonGeneric(right - backWidth, y, backWidth, 20,
            this.getBackButtonLabel(), new String[0]);
        this.addButton(this.backButton, new FooterButtonListener());
        // Apply is placed from the back button's final x, so back has to be created first.
        this.applyButton = new ButtonGeneric(this.backButton.getX() - gap - applyWidth, y, applyWidth, 20,
            StringUtils.translate("dlc_manager.apply"), new String[0]);
        this.addButton(this.applyButton, new FooterButtonListener());
        this.serverButton = null;
        if (this.canShowServerButton()) {
            int serverWidth = Math.max(80, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.server.manage")) + padding);
            int serverX = this.applyButton.getX() - gap - serverWidth;
            this.serverButton = new ButtonGeneric(serverX, y, serverWidth, 20,
                StringUtils.translate("dlc_manager.server.manage"), new String[0]);
            this.addButton(this.serverButton, new FooterButtonListener());
        }

        int leftSpanEnd = this.modeButton.getX() + this.modeButton.getWidth();
        if (this.updateButton != null) {
            leftSpanEnd = Math.max(leftSpanEnd, this.updateButton.getX() + this.updateButton.getWidth());
        }
        if (this.presetButton != null) {
            leftSpanEnd = Math.max(leftSpanEnd, this.presetButton.getX() + this.presetButton.getWidth());
        }
        if (this.configButton != null) {
            leftSpanEnd = Math.max(leftSpanEnd, this.configButton.getX() + this.configButton.getWidth());
        }
        int rightStart = this.applyButton.getX();
        if (this.serverButton != null) {
            rightStart = Math.min(rightStart, this.serverButton.getX());
        }
        // Tests with the 2 px gap; ensureFooterNoOverlap below repeats the test with 6 px and can
        // still switch to two rows.
        this.footerTwoRows = leftSpanEnd + gap > rightStart;
        if (this.footerTwoRows) {
            int row1Y = this.height - 52;
            int row2Y = this.height - 30;
            this.modeButton.setY(row1Y);
            if (this.updateButton != null) {
                this.updateButton.setY(row1Y);
            }
            if (this.presetButton != null) {
                this.presetButton.setY(row1Y);
            }
            if (this.configButton != null) {
                this.configButton.setY(row1Y);
            }
            if (this.serverButton != null) {
                this.serverButton.setY(row2Y);
            }
            this.applyButton.setY(row2Y);
            this.backButton.setY(row2Y);
        }
        // Run once all footer buttons exist, since it writes the mode and back labels; the overlap
        // check comes last because it reads the final positions.
        this.updateModeAvailability();
        this.ensureFooterNoOverlap();
    }

    /**
     * Rebuilds all lists from a fresh scan; runs on every init and on filter changes, and drops
     * any manual apply-mode choice. Each scanned item gets its baseline and any staged override,
     * then enters allItems before the filter and hidden checks, so allItems covers every type.
     * Only matching, non-hidden items become rows.
     */
    private void rebuildRows() {
        this.rows.clear();
        this.items.clear();
        this.allItems.clear();
        this.hasModItems = false;
        this.hasModChanges = false;
        this.userSelectedApplyMode = false;
        // Preset state is reloaded when the feature is on and cleared otherwise, before preset
        // overrides are reapplied at the end.
        if (DlcPathConfig.isPresetFuncOn()) {
            DlcPresetRuntimeState.reload();
        } else {
            DlcPresetRuntimeState.clearAll();
        }
        // Redirect rows are only built in the unfiltered view, where they come before all type
        // groups.
        if (this.activeFilter == null) {
            this.appendRedirectRows();
        }
        Map<DlcType, List<DlcItem>> grouped = new DlcScanner().scan();
        // Iterating DlcType.values() instead of the map keys keeps the groups in enum order.
        for (DlcType type : DlcType.values()) {
            // Skipped before reaching allItems, so TACZ items play no part in change detection
            // when the mod is absent.
            if (type == DlcType.TACZ_PACK && !this.hasTaczMod) {
                continue;
            }
            List<DlcItem> typeItems = grouped.get(type);
            if (typeItems == null || typeItems.isEmpty()) {
                continue;
            }
            if (type == DlcType.MOD) {
                this.hasModItems = true;
            }
            for (DlcItem item : typeItems) {
                // ensureBaseline is fed the item's applied state from isEnabledInTargets; a staged
                // override then replaces the scanned enabled flag, so staged choices survive a
                // rescan.
                DlcRuntimeState.ensureBaseline(item.getId(), this.isEnabledInTargets(item));
                Boolean override = DlcRuntimeState.getOverride(item.getId());
                if (override != null) {
                    item.setEnabled(override);
                }
                this.allItems.add(item);
            }
            // Items of filtered-out types were already added to allItems above; they only get no
            // rows.
            if (this.activeFilter != null && type != this.activeFilter) {
                continue;
            }
            List<DlcItem> visibleItems = typeItems.stream().filter(candidate -> !candidate.isHidden()).toList();
            if (visibleItems.isEmpty()) {
                continue;
            }
            if (this.activeFilter == null) {
                this.rows.add(DlcListRow.groupHeader(type));
            }
            Map<String, List<DlcItem>> byPath = this.groupByRelativeFolder(visibleItems);
            // Items lying directly in a root get a path header only when a sibling folder group
            // exists; a type with only root items shows no path header.
            boolean hasSubDir = byPath.keySet().stream().anyMatch(key -> !"__root__".equals(key));
            // TreeMap order places "__root__" after folder names starting with digits or capitals
            // but before lowercase ones, since '_' falls between those ranges.
            for (Map.Entry<String, List<DlcItem>> entry : byPath.entrySet()) {
                if ("__root__".equals(entry.getKey())) {
                    if (hasSubDir) {
                        this.rows.add(DlcListRow.pathHeader(this.resolvePathLabel(entry.getKey()), entry.getValue(), true));
                    }
                } else {
                    this.rows.add(DlcListRow.pathHeader(this.resolvePathLabel(entry.getKey()), entry.getValue(), false));
                }
                for (DlcItem item : entry.getValue()) {
                    DlcRuntimeState.ensureBaseline(item.getId(), this.isEnabledInTargets(item));
                    Boolean override = DlcRuntimeState.getOverride(item.getId());
                    if (override != null) {
                        item.setEnabled(override);
                    }
                    // Dirty means the enabled flag differs from the baseline, the same test
                    // getPendingSuffix uses.
                    item.setDirty(this.isItemModified(item));
                    this.rows.add(DlcListRow.item(item));
                    this.items.add(item);
                }
            }
        }
        // The index receives allItems, not only the visible items; preset overrides are applied to
        // runtime only after that.
        DlcRuntimeState.updateItemIndex(this.allItems);
        DlcPresetRuntimeState.applyOverridesToRuntime();
        // Computed after the preset overrides so the flag reflects them.
        this.hasModChanges = this.computeModReloadChanges();
        this.updateHeaderButtonsState();
    }

    /**
     * Gathers redirect entries from every DLC root, drops null and hidden ones and those not
     * available for the current game language; no header is added when none remain.
     */
    private void appendRedirectRows() {
        List<DlcRedirectEntry> redirectEntries = new ArrayList<>();
        for (Path dlcRoot : DlcPathConfig.getDlcRoots()) {
            redirectEntries.addAll(DlcRedirectLoader.load(dlcRoot));
        }
        if (redirectEntries.isEmpty()) {
            return;
        }
        String lang = Minecraft.getInstance().options.languageCode;
        List<DlcRedirectEntry> visible = redirectEntries.stream()
                .filter(redirect -> redirect != null && !redirect.isHidden())
                .filter(redirect -> redirect.isAvailableFor(lang))
                .toList();
        if (visible.isEmpty()) {
            return;
        }
        this.rows.add(DlcListRow.redirectHeader(StringUtils.translate("dlc_manager.redirect.header")));
        for (DlcRedirectEntry entry : visible) {
            this.rows.add(DlcListRow.redirectItem(entry));
        }
    }

    /**
     * Keys are folder paths relative to the DLC root, or "__root__"; the TreeMap keeps them
     * sorted.
     */
    private Map<String, List<DlcItem>> groupByRelativeFolder(List<DlcItem> items) {
        Map<String, List<DlcItem>> grouped = new TreeMap<>();
        for (DlcItem item : items) {
            String label = this.resolveGroupLabel(item);
            grouped.computeIfAbsent(label, key -> new ArrayList<>()).add(item);
        }
        return grouped;
    }

    /**
     * Uses the first DLC root that contains the source, falling back to the game directory, with
     * backslashes turned into slashes. The folder is everything before the last slash: "pack.zip"
     * gives "__root__", "a/b/pack.zip" gives "a/b". Any exception, such as relativize on paths
     * that cannot be related, also gives "__root__".
     */
    private String resolveGroupLabel(DlcItem item) {
        try {
            Path source = item.getSourcePath();
            String relative = null;
            for (Path dlcRoot : DlcPathConfig.getDlcRoots()) {
                if (source.startsWith(dlcRoot)) {
                    relative = dlcRoot.relativize(source).toString().replace('\\', '/');
                    break;
                }
            }
            if (relative == null) {
                relative = DlcPaths.gameDir().relativize(source).toString().replace('\\', '/');
            }
            int lastSlash = relative.lastIndexOf('/');
            if (lastSlash <= 0) {
                return "__root__";
            }
            return relative.substring(0, lastSlash);
        } catch (Exception ignored) {
            return "__root__";
        }
    }

    /**
     * Only the shown label is translated; the grouping key itself stays "__root__".
     */
    private String resolvePathLabel(String raw) {
        if ("__root__".equals(raw)) {
            return StringUtils.translate("dlc_manager.group.root");
        }
        return raw;
    }

    /**
     * The mode's translated name is inserted as the argument of the shared apply-mode label.
     */
    private String getApplyModeLabel() {
        String modeName = StringUtils.translate(this.applyMode.getLabelKey());
        return StringUtils.translate("dlc_manager.apply_mode_label", modeName);
    }

    /**
     * The button matching the active filter shows its label in brackets, so a base label X becomes
     * [X]; null matches only when no filter is set.
     */
    private String getFilterLabel(DlcType type) {
        boolean active = (type == null && this.activeFilter == null)
            || (type != null && type == this.activeFilter);
        String base = type == null ? StringUtils.translate("dlc_manager.filter.all")
            : StringUtils.translate(type.getDisplayKey());
        return active ? "[" + base + "]" : base;
    }

    /**
     * With mod changes pending, the mode is pinned to RESTART_ONLY and the button refreshed.
     * Otherwise the mode flips and is marked as the player's own choice, which the automatic
     * defaults then leave alone.
     */
    private void toggleApplyMode() {
        if (this.hasModChanges) {
            this.applyMode = ApplyMode.RESTART_ONLY;
            this.updateModeAvailability();
            return;
        }
        this.applyMode = this.applyMode == ApplyMode.RESTART_ONLY ? ApplyMode.TRY_HOT_RELOAD : ApplyMode.RESTART_ONLY;
        this.userSelectedApplyMode = true;
        if (this.modeButton != null) {
            this.modeButton.setDisplayString(this.getApplyModeLabel());
        }
    }

    /**
     * Updates every filter label, then rebuilds rows for the new filter and recreates the widget.
     * Header labels include the type name, so the header, notice, remote and required buttons are
     * moved in place to fit the new widths rather than recreated.
     */
    private void setFilter(DlcType type) {
        this.activeFilter = type;
        if (this.allFilterButton != null) {
            this.allFilterButton.setDisplayString(this.getFilterLabel(null));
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
        this.rebuildRows();
        this.reCreateListWidget();
        this.updateListLayout();
        this.updateHeaderButtonsLayout();
        this.updateNoticeButtonLayout();
        this.updateRemoteButtonLayout();
        this.updateRequiredButtonLayout();
        this.updateModeAvailability();
    }

    /**
     * Three checks drive the outcome. applyNeeded compares staged states with what is on disk or
     * selected, while the two reload checks compare with the session baseline. With nothing to
     * apply or reload, presets are only synced and a restart is offered if required entries are
     * pending. Otherwise changes are applied, and a prompt follows only when a reload or restart
     * is needed.
     */
    private void applyChanges() {
        boolean applyNeeded = this.computeApplyChanges();
        boolean modReloadNeeded = this.computeModReloadChanges();
        boolean otherReloadNeeded = computeNonModReloadChanges();
        boolean requiredPending = DlcRequiredRuntimeState.hasPendingChanges();
        boolean presetChanged = DlcPathConfig.isPresetFuncOn() && this.hasPresetChanges();
        if (!applyNeeded && !modReloadNeeded && !otherReloadNeeded) {
            if (presetChanged) {
                DlcPresetRuntimeState.syncStatusFromRuntime();
            }
            // With required-entry changes pending, the player is offered a restart that stops the
            // game; declining returns to the parent.
            if (requiredPending) {
                this.minecraft.setScreen(new ConfirmScreen(accepted -> {
                    if (accepted) {
                        this.minecraft.stop();
                    } else {
                        this.minecraft.setScreen(this.parent);
                    }
                }, Component.translatable("dlc_manager.title"), Component.translatable("dlc_manager.required.restart_prompt"),
                        Component.translatable("dlc_manager.restart_now"), Component.translatable("dlc_manager.restart_later")));
            } else {
                this.minecraft.setScreen(this.parent);
            }
            return;
        }
        // Applies every item in the current mode, then brings the resource pack selection in line
        // with the new enabled states.
        if (applyNeeded) {
            DlcApplier.apply(this.allItems, this.applyMode);
            this.updateResourcePackSelection();
        }
        // Preset status is synced from runtime when presets changed or anything was applied.
        if (DlcPathConfig.isPresetFuncOn() && (presetChanged || applyNeeded)) {
            DlcPresetRuntimeState.syncStatusFromRuntime();
        }
        // When no item differs from its baseline, this ends the same way as the no-change case
        // above.
        if (!modReloadNeeded && !otherReloadNeeded) {
            if (requiredPending) {
                this.minecraft.setScreen(new ConfirmScreen(accepted -> {
                    if (accepted) {
                        this.minecraft.stop();
                    } else {
                        this.minecraft.setScreen(this.parent);
                    }
                }, Component.translatable("dlc_manager.title"), Component.translatable("dlc_manager.required.restart_prompt"),
                        Component.translatable("dlc_manager.restart_now"), Component.translatable("dlc_manager.restart_later")));
            } else {
                this.minecraft.setScreen(this.parent);
            }
            return;
        }
        String message;
        // Mod or config changes get the restart message; non-mod changes get the reload prompt in
        // hot-reload mode and the reopen-world message otherwise.
        if (modReloadNeeded) {
            message = "dlc_manager.message.restart";
        } else if (otherReloadNeeded && this.applyMode == ApplyMode.TRY_HOT_RELOAD) {
            message = "dlc_manager.message.reload_prompt";
        } else {
            message = "dlc_manager.message.reopen_world";
        }
        Minecraft minecraft = Minecraft.getInstance();
        // updateModeAvailability forces RESTART_ONLY whenever mod changes are staged, so mod
        // changes land here. Accepting stops the game; declining returns to the parent.
        if (this.applyMode == ApplyMode.RESTART_ONLY) {
            minecraft.setScreen(new ConfirmScreen(accepted -> {
                if (accepted) {
                    minecraft.stop();
                } else {
                    minecraft.setScreen(this.parent);
                }
            }, Component.translatable("dlc_manager.title"), Component.translatable(message),
                Component.translatable("dlc_manager.restart_now"), Component.translatable("dlc_manager.restart_later")));
        } else if (this.applyMode == ApplyMode.TRY_HOT_RELOAD) {
            minecraft.setScreen(new ConfirmScreen(accepted -> {
                if (accepted) {
                    // The reload runs asynchronously; the baseline update and the return to the
                    // parent are queued back onto the client thread once it completes, so non-mod
                    // rows stop counting as pending.
                    CompletableFuture<Void> future = this.tryReloadResources();
                    future.thenRun(() -> minecraft.execute(() -> {
                        updateBaselineAfterReload();
                        minecraft.setScreen(this.parent);
                    }));
                } else {
                    minecraft.setScreen(this.parent);
                }
            }, Component.translatable("dlc_manager.title"), Component.translatable(message),
                Component.translatable("dlc_manager.reload_now"), Component.translatable("dlc_manager.reload_later")));
        } else {
            // Any other ApplyMode value only shows the message, and closing it returns to the
            // parent.
            minecraft.setScreen(new ConfirmScreen(accepted -> minecraft.setScreen(this.parent),
                Component.translatable("dlc_manager.title"), Component.translatable(message)));
        }
    }

    /**
     * One listener class serves all footer buttons and dispatches by identity against the current
     * fields, which are replaced on every layout rebuild. Buttons that open another screen save
     * the scroll position first so it can be restored when this screen is initialised again.
     */
    private class FooterButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            if (button == DlcMaLiLibScreen.this.backButton) {
                DlcMaLiLibScreen.this.returnToMainMenu();
            } else if (button == DlcMaLiLibScreen.this.applyButton) {
                DlcMaLiLibScreen.this.applyChanges();
            } else if (button == DlcMaLiLibScreen.this.updateButton) {
                DlcMaLiLibScreen.this.rememberListScroll();
                DlcUpdateClient.openUpdateManager(DlcMaLiLibScreen.this);
            } else if (button == DlcMaLiLibScreen.this.presetButton) {
                DlcMaLiLibScreen.this.rememberListScroll();
                Minecraft.getInstance().setScreen(new DlcPresetManagerScreen(DlcMaLiLibScreen.this));
            } else if (button == DlcMaLiLibScreen.this.configButton) {
                DlcMaLiLibScreen.this.rememberListScroll();
                Minecraft.getInstance().setScreen(new DlcPathConfigScreen(DlcMaLiLibScreen.this));
            } else if (button == DlcMaLiLibScreen.this.serverButton) {
                DlcMaLiLibScreen.this.rememberListScroll();
                Minecraft.getInstance().setScreen(new DlcServerListScreen(DlcMaLiLibScreen.this));
            } else if (button == DlcMaLiLibScreen.this.modeButton) {
                DlcMaLiLibScreen.this.toggleApplyMode();
            }
        }
    }

    /**
     * Fills the panel and its edges, a separator under the header and above the footer, and a 120
     * px accent strip at the top left. After the list and title, mode and header button state are
     * recomputed every frame, so toggles made in the list show up without callbacks; through the
     * back label this includes the on-disk checks of computeApplyChanges.
     */
    @Override
    public void drawContents(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int panelLeft = 16;
        int panelRight = this.width - 16;
        int panelTop = 16;
        int headerHeight = 22;
        int panelBottom = this.height - 16;
        int footerTop = this.getFooterTop();
        int listHeight = Math.max(0, panelBottom - footerTop);

        guiGraphics.fill(panelLeft, panelTop, panelRight, footerTop, 0xCC0F1114);
        guiGraphics.fill(panelLeft, panelTop, panelRight, panelTop + 2, 0xFF2A2F36);
        guiGraphics.fill(panelLeft, footerTop - 1, panelRight, footerTop, 0xFF2A2F36);
        guiGraphics.fill(panelLeft, panelTop, panelLeft + 2, footerTop, 0xFF2A2F36);
        guiGraphics.fill(panelRight - 1, panelTop, panelRight, footerTop, 0xFF2A2F36);

        guiGraphics.fill(panelLeft, panelTop + headerHeight, panelRight, panelTop + headerHeight + 1, 0xFF1D2229);
        guiGraphics.fill(panelLeft, footerTop, panelRight, footerTop + 1, 0xFF1D2229);

        guiGraphics.fill(panelLeft, panelTop, panelLeft + 120, panelTop + 2, 0xFF4C84FF);
        super.drawContents(guiGraphics, mouseX, mouseY, partialTick);
        this.drawTitle(guiGraphics, mouseX, mouseY, partialTick);
        this.updateModeAvailability();
        this.updateHeaderButtonsState();
    }

    /**
     * Starts 16 px above the panel bottom, or 38 for two rows, then moves up to 2 px above the
     * highest footer button. Height 240: panel bottom 224; one row gives 208, matching buttons at
     * 210; two rows give 186, with the top row at 188. Before any footer button exists, the base
     * value is used.
     */
    private int getFooterTop() {
        int panelBottom = this.height - 16;
        int footerTop = panelBottom - (this.footerTwoRows ? 38 : 16);
        int buttonTop = Integer.MAX_VALUE;
        if (this.modeButton != null) {
            buttonTop = Math.min(buttonTop, this.modeButton.getY());
        }
        if (this.updateButton != null) {
            buttonTop = Math.min(buttonTop, this.updateButton.getY());
        }
        if (this.configButton != null) {
            buttonTop = Math.min(buttonTop, this.configButton.getY());
        }
        if (this.serverButton != null) {
            buttonTop = Math.min(buttonTop, this.serverButton.getY());
        }
        if (this.presetButton != null) {
            buttonTop = Math.min(buttonTop, this.presetButton.getY());
        }
        if (this.applyButton != null) {
            buttonTop = Math.min(buttonTop, this.applyButton.getY());
        }
        if (this.backButton != null) {
            buttonTop = Math.min(buttonTop, this.backButton.getY());
        }
        if (buttonTop != Integer.MAX_VALUE) {
            footerTop = Math.min(footerTop, buttonTop - 2);
        }
        return footerTop;
    }

    protected void drawTitle(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int titleY = 6;
        guiGraphics.drawString(this.textRenderer, this.getTitleString(), 18, titleY, 0xFFFFFF, false);
    }

    /**
     * 16 + 22 + 20 - 8 - 8 = 42; the filter row starts at 19 and is 18 tall, so the list begins 5
     * px below it.
     */
    private int getListTop() {
        int panelTop = 16;
        int headerHeight = 22;
        int filterHeight = 20;
        int base = panelTop + headerHeight + filterHeight - 8;
        return base - 8;
    }

    /**
     * Mod or config changes force RESTART_ONLY, clear the player's choice and disable the mode
     * button. Non-mod changes default to TRY_HOT_RELOAD and no changes default to RESTART_ONLY,
     * but only while the player has not toggled the mode.
     */
    private void updateModeAvailability() {
        boolean modChanges = this.computeModReloadChanges();
        boolean otherChanges = this.computeNonModReloadChanges();
        this.hasModChanges = modChanges;
        if (modChanges) {
            this.applyMode = ApplyMode.RESTART_ONLY;
            this.userSelectedApplyMode = false;
        } else if (otherChanges) {
            if (!this.userSelectedApplyMode) {
                this.applyMode = ApplyMode.TRY_HOT_RELOAD;
            }
        } else if (!this.userSelectedApplyMode) {
            this.applyMode = ApplyMode.RESTART_ONLY;
        }
        if (this.modeButton != null) {
            this.modeButton.setEnabled(!modChanges);
            this.modeButton.setDisplayString(this.getApplyModeLabel());
        }
        this.updateBackButtonLabel();
    }

    /**
     * Shows the discard wording when any item's staged state differs from what is applied, or the
     * enabled presets differ from the snapshot.
     */
    private String getBackButtonLabel() {
        boolean hasChanges = this.computeApplyChanges() || this.hasPresetChanges();
        return hasChanges ? StringUtils.translate("dlc_manager.back_discard")
                : StringUtils.translate("dlc_manager.back");
    }

    private void updateBackButtonLabel() {
        if (this.backButton == null) {
            return;
        }
        this.backButton.setDisplayString(this.getBackButtonLabel());
        // The back button is re-enabled on every call.
        this.backButton.setEnabled(true);
    }

    /**
     * Mod items and config-type items count as restart changes; the first one whose staged state
     * differs from its baseline decides.
     */
    private boolean computeModReloadChanges() {
        for (DlcItem item : this.allItems) {
            if (item.getType() != DlcType.MOD && !DlcConfigDlcSupport.isConfigType(item)) {
                continue;
            }
            if (DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The complement of computeModReloadChanges: every other item counts toward a reload.
     */
    private boolean computeNonModReloadChanges() {
        for (DlcItem item : this.allItems) {
            if (item.getType() == DlcType.MOD || DlcConfigDlcSupport.isConfigType(item)) {
                continue;
            }
            if (DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works out whether an item is applied right now, independent of staged overrides. A recorded
     * config state that is enabled and has targets takes precedence: the item counts as applied if
     * any non-blank target path exists. Otherwise the item's type decides where to look.
     */
    private boolean isEnabledInTargets(DlcItem item) {
        DlcConfig.DlcState state = DlcConfig.getState(item.getId());
        if (state != null && state.enabled && state.appliedTargets != null && !state.appliedTargets.isEmpty()) {
            boolean anyExists = false;
            for (String raw : state.appliedTargets) {
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                if (Files.exists(this.resolveStatePath(raw))) {
                    anyExists = true;
                    break;
                }
            }
            return anyExists;
        }
        String name = item.getSourcePath().getFileName().toString();
        // Unknown-type items use their own target; a directory target means the item's file name
        // inside it. Config-type items count as applied when a backup exists for that path,
        // instead of the file itself.
        if (item.getType() == DlcType.UNKNOWN) {
            Path target = DlcPaths.resolveAppliedTarget(item.getAppliedTargetRaw());
            if (target == null) {
                return false;
            }
            boolean dirTarget = DlcPaths.isAppliedTargetDirectory(item.getAppliedTargetRaw(), target, item.getSourcePath());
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
        // Resource packs get no directory list; they are checked through the pack repository
        // selection below.
        List<Path> targetDirs = switch (item.getType()) {
            case MOD -> List.of(DlcPaths.modsDir());
            case RESOURCE_PACK -> List.of();
            case DATA_PACK -> DlcPathConfig.getDatapackRoots();
            case TACZ_PACK -> List.of(DlcPaths.taczDir());
            default -> List.of();
        };
        if (item.getType() == DlcType.RESOURCE_PACK) {
            return this.isResourcePackSelected(name);
        }
        if (targetDirs.isEmpty()) {
            return false;
        }
        // Every listed directory must contain the file, so with several datapack roots one missing
        // copy makes the item count as not applied; an empty list also counts as not applied.
        for (Path dir : targetDirs) {
            if (!Files.exists(dir.resolve(name))) {
                return false;
            }
        }
        return true;
    }

    /**
     * An unresolvable entry maps to a fixed name under the game directory instead of null, so
     * Files.exists can be called on the result directly.
     */
    private Path resolveStatePath(String raw) {
        Path path = DlcPaths.resolveAgainstGameDir(raw);
        return path != null ? path : DlcPaths.gameDir().resolve("__invalid_path__");
    }

    /**
     * Any failure, including an unavailable client or repository, counts as not selected.
     */
    private boolean isResourcePackSelected(String fileName) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            PackRepository repo = minecraft.getResourcePackRepository();
            String packId = resolvePackId(repo, fileName);
            if (packId == null) {
                return false;
            }
            return repo.getSelectedIds().contains(packId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isItemModified(DlcItem item) {
        return DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled());
    }

    /**
     * Empty when the staged state equals the baseline; otherwise the restart suffix for mod and
     * config items and the reload suffix for the rest, matching the split used by the two reload
     * checks.
     */
    public static String getPendingSuffix(DlcItem item) {
        if (!DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled())) {
            return "";
        }
        if (item.getType() == DlcType.MOD || DlcConfigDlcSupport.isConfigType(item)) {
            return StringUtils.translate("dlc_manager.pending.restart");
        }
        return StringUtils.translate("dlc_manager.pending.reload");
    }

    /**
     * Compares staged states with what is actually applied, not with the baseline: after a mod has
     * been applied but the game not restarted, this is false while computeModReloadChanges is
     * still true.
     */
    private boolean computeApplyChanges() {
        for (DlcItem item : this.allItems) {
            boolean current = this.isEnabledInTargets(item);
            if (item.isEnabled() != current) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves and resizes the list to the current footer and re-initialises the widget; the saved
     * scroll is restored last so it is clamped against the scrollbar of the re-initialised list.
     */
    private void updateListLayout() {
        this.setListPosition(18, this.getListTop());
        if (this.getListWidget() != null) {
            this.getListWidget().setSize(this.getBrowserWidth(), this.getBrowserHeight());
            this.getListWidget().initGui();
        }
        this.restoreListScroll();
    }

    /**
     * Package-visible; used here after batch enabling. Re-reads overrides into every item,
     * refreshes the dirty flags of visible items, then header and mode state and the list layout.
     * Rows are not rebuilt, so each row keeps its position.
     */
    void refreshAfterStateChange() {
        for (DlcItem item : this.allItems) {
            if (item == null) {
                continue;
            }
            Boolean override = DlcRuntimeState.getOverride(item.getId());
            if (override != null) {
                item.setEnabled(override);
            }
        }
        for (DlcItem item : this.items) {
            if (item == null) {
                continue;
            }
            item.setDirty(this.isItemModified(item));
        }
        this.updateHeaderButtonsState();
        this.updateModeAvailability();
        this.updateListLayout();
    }

    /**
     * Records the new size so the next render does not detect it again, then rebuilds the buttons
     * for that size.
     */
    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        super.resize(minecraft, width, height);
        this.lastWidth = width;
        this.lastHeight = height;
        this.refreshLayoutForResize();
    }

    /**
     * Removes all buttons and re-adds them in the initGui order; the rows and the list widget are
     * kept.
     */
    private void refreshLayoutForResize() {
        this.clearButtons();
        this.addHeaderButtons();
        this.addNoticeButton();
        this.addRemoteButton();
        this.addRequiredButton();
        this.addFilterButtons();
        this.addFooterButtons();
        this.updateListLayout();
    }

    /**
     * Requires 6 px between the groups where addFooterButtons allowed 2: a left group ending at
     * 300 and a right group starting at 304 stays on one row there but is split here.
     */
    private void ensureFooterNoOverlap() {
        int minGap = 6;
        int leftEnd = this.modeButton.getX() + this.modeButton.getWidth();
        if (this.updateButton != null) {
            leftEnd = Math.max(leftEnd, this.updateButton.getX() + this.updateButton.getWidth());
        }
        if (this.presetButton != null) {
            leftEnd = Math.max(leftEnd, this.presetButton.getX() + this.presetButton.getWidth());
        }
        if (this.configButton != null) {
            leftEnd = Math.max(leftEnd, this.configButton.getX() + this.configButton.getWidth());
        }
        int rightStart = this.applyButton.getX();
        if (this.serverButton != null) {
            rightStart = Math.min(rightStart, this.serverButton.getX());
        }
        if (rightStart - leftEnd < minGap) {
            int row1Y = this.height - 52;
            int row2Y = this.height - 30;
            this.modeButton.setY(row1Y);
            if (this.updateButton != null) {
                this.updateButton.setY(row1Y);
            }
            if (this.presetButton != null) {
                this.presetButton.setY(row1Y);
            }
            if (this.configButton != null) {
                this.configButton.setY(row1Y);
            }
            if (this.serverButton != null) {
                this.serverButton.setY(row2Y);
            }
            this.applyButton.setY(row2Y);
            this.backButton.setY(row2Y);
            this.footerTwoRows = true;
        }
    }

    /**
     * Shows a start toast, starts the client resource reload and, on the client thread after it
     * finishes, shows a done message under the same toast id so it updates the first toast. If
     * starting fails, a completed future is returned so the caller still moves on.
     */
    private CompletableFuture<Void> tryReloadResources() {
        Minecraft minecraft = Minecraft.getInstance();
        try {
            SystemToast.addOrUpdate(minecraft.getToasts(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                Component.translatable("dlc_manager.toast.reload_title"),
                Component.translatable("dlc_manager.toast.reload_start"));
            CompletableFuture<Void> future = minecraft.reloadResourcePacks();
            future.thenRun(() -> minecraft.execute(() ->
                SystemToast.addOrUpdate(minecraft.getToasts(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                    Component.translatable("dlc_manager.toast.reload_title"),
                    Component.translatable("dlc_manager.toast.reload_done"))));
            return future;
        } catch (Throwable e) {
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Non-mod items take their current state as the new baseline and stop showing as pending; mod
     * items keep their old baseline.
     */
    private void updateBaselineAfterReload() {
        for (DlcItem item : this.allItems) {
            if (item.getType() == DlcType.MOD) {
                continue;
            }
            DlcRuntimeState.updateBaseline(item.getId(), item.isEnabled());
        }
    }

    /**
     * Reloads the repository so packs just placed by the applier are visible, then starts from the
     * current selection so unrelated packs keep their order. Enabled packs that still have no id
     * are copied into the resource pack directory and looked up again. Enabled ids are appended
     * and disabled ones removed, and the result goes to the repository and the saved options. Any
     * failure leaves the remaining steps undone without notice.
     */
    private void updateResourcePackSelection() {
        Minecraft minecraft = Minecraft.getInstance();
        PackRepository repo = minecraft.getResourcePackRepository();
        try {
            repo.reload();
            Set<String> selected = new LinkedHashSet<>(repo.getSelectedIds());
            for (DlcItem item : this.allItems) {
                if (item.getType() != DlcType.RESOURCE_PACK) {
                    continue;
                }
                String fileName = item.getSourcePath().getFileName().toString();
                String packId = resolvePackId(repo, fileName);
                if (item.isEnabled() && packId == null) {
                    Path target = minecraft.getResourcePackDirectory().resolve(fileName);
                    copyRecursive(item.getSourcePath(), target);
                    repo.reload();
                    packId = resolvePackId(repo, fileName);
                }
                if (packId == null) {
                    continue;
                }
                if (item.isEnabled()) {
                    selected.add(packId);
                } else {
                    selected.remove(packId);
                }
            }
            repo.setSelected(selected);
            minecraft.options.resourcePacks = new ArrayList<>(selected);
            minecraft.options.save();
        } catch (Throwable ignored) {}
    }

    /**
     * Tries "file/" plus the name, then the bare name, then the first available id that ends with
     * the name; null when none match.
     */
    private String resolvePackId(PackRepository repo, String fileName) {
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

    /**
     * A directory source is mirrored with its structure under the target; a single file gets its
     * parent directories created first. Existing files are overwritten in both cases.
     */
    private void copyRecursive(Path source, Path target) throws IOException {
        if (Files.isDirectory(source)) {
            Files.walkFileTree(source, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    Path relative = source.relativize(dir);
                    Files.createDirectories(target.resolve(relative));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path relative = source.relativize(file);
                    Files.copy(file, target.resolve(relative), StandardCopyOption.REPLACE_EXISTING);
                    return FileVisitResult.CONTINUE;
                }
            });
        } else {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Each filter button gets its own listener bound to its type; null stands for All.
     */
    private class FilterButtonListener implements IButtonActionListener {
        private final DlcType filter;

        private FilterButtonListener(DlcType filter) {
            this.filter = filter;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            DlcMaLiLibScreen.this.setFilter(this.filter);
        }
    }

    /**
     * Opens the notice through forceShow after saving the scroll position for the return.
     */
    private class NoticeButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            DlcMaLiLibScreen.this.rememberListScroll();
            DlcNoticeManager.forceShow(DlcMaLiLibScreen.this);
        }
    }

    /**
     * Missing entries are collected again at click time; if none remain, nothing happens.
     */
    private class RemoteButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (missing.isEmpty()) {
                return;
            }
            DlcMaLiLibScreen.this.rememberListScroll();
            Minecraft.getInstance().setScreen(new DlcRemoteDownloadScreen(DlcMaLiLibScreen.this, missing));
        }
    }

    private class RequiredButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            DlcMaLiLibScreen.this.rememberListScroll();
            Minecraft.getInstance().setScreen(new DlcRequiredManagerScreen(DlcMaLiLibScreen.this));
        }
    }

    /**
     * Asks for confirmation first. The callback reopens this screen before acting, which reruns
     * initGui and rebuilds allItems from a rescan, so the action works on fresh items. Enabling
     * picks items allowed by enable-all, with no missing dependencies, that are still off;
     * disabling takes every action item plus its dependents.
     */
    private class HeaderButtonListener implements IButtonActionListener {
        private final boolean enable;

        private HeaderButtonListener(boolean enable) {
            this.enable = enable;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            Component message = DlcMaLiLibScreen.this.getHeaderConfirmMessage(this.enable);
            DlcMaLiLibScreen.this.rememberListScroll();
            Minecraft.getInstance().setScreen(new ConfirmScreen(accepted -> {
                Minecraft.getInstance().setScreen(DlcMaLiLibScreen.this);
                if (!accepted) {
                    return;
                }
                List<DlcItem> actionItems = DlcMaLiLibScreen.this.getActionItems();
                if (this.enable) {
                    List<DlcItem> targets = actionItems.stream()
                            .filter(item -> item.AllowEnableByAll() && !DlcRuntimeState.hasMissingDependencies(item) && !item.isEnabled())
                            .toList();
                    if (!targets.isEmpty()) {
                        Component scopeLabel = DlcMaLiLibScreen.this.activeFilter == null
                                ? Component.translatable("dlc_manager.scope.all")
                                : Component.translatable("dlc_manager.scope.group");
                        DlcMaLiLibScreen.this.handleBatchEnable(targets, scopeLabel);
                    }
                } else {
                    // Disabling refreshes only the mode state here; the header buttons follow on
                    // the next frame through drawContents.
                    DlcMaLiLibScreen.this.disableItemsWithDependents(actionItems);
                    DlcMaLiLibScreen.this.updateModeAvailability();
                }
            }, Component.translatable("dlc_manager.title"), message,
                Component.translatable("dlc_manager.confirm_yes"), Component.translatable("dlc_manager.confirm_no")));
        }
    }

    /**
     * Enable-all is disabled with its done label when every eligible item is already on, and
     * disabled with its normal label when nothing is eligible. Disable-all is disabled with its
     * done label when every item is off. The loop stops early once all three flags have reached
     * their final values.
     */
    private void updateHeaderButtonsState() {
        if (this.disableAllButton == null) {
            return;
        }
        List<DlcItem> actionItems = this.getActionItems();
        boolean any = !actionItems.isEmpty();
        boolean anyEligible = false;
        boolean allEligibleEnabled = true;
        boolean allDisabled = true;
        for (DlcItem item : actionItems) {
            if (item.isEnabled()) {
                allDisabled = false;
            }
            if (item.AllowEnableByAll() && !DlcRuntimeState.hasMissingDependencies(item)) {
                anyEligible = true;
                if (!item.isEnabled()) {
                    allEligibleEnabled = false;
                }
            }
            if (!allDisabled && !allEligibleEnabled && anyEligible) {
                break;
            }
        }

        HeaderLabels labels = this.getHeaderLabels();
        // With no items in scope, both buttons are disabled and keep their normal labels.
        if (!any) {
            if (this.enableAllButton != null) {
                this.enableAllButton.setEnabled(false);
                this.enableAllButton.setDisplayString(labels.enableLabel);
            }
            this.disableAllButton.setEnabled(false);
            this.disableAllButton.setDisplayString(labels.disableLabel);
            return;
        }

        if (this.enableAllButton != null) {
            if (!anyEligible) {
                this.enableAllButton.setEnabled(false);
                this.enableAllButton.setDisplayString(labels.enableLabel);
            } else if (allEligibleEnabled) {
                this.enableAllButton.setEnabled(false);
                this.enableAllButton.setDisplayString(labels.enableDone);
            } else {
                this.enableAllButton.setEnabled(true);
                this.enableAllButton.setDisplayString(labels.enableLabel);
            }
        }

        if (allDisabled) {
            this.disableAllButton.setEnabled(false);
            this.disableAllButton.setDisplayString(labels.disableDone);
        } else {
            this.disableAllButton.setEnabled(true);
            this.disableAllButton.setDisplayString(labels.disableLabel);
        }
    }

    /**
     * Built from allItems, so hidden items count too; the unfiltered case returns a copy of the
     * list.
     */
    private List<DlcItem> getActionItems() {
        if (this.activeFilter == null) {
            return new ArrayList<>(this.allItems);
        }
        return this.allItems.stream().filter(item -> item.getType() == this.activeFilter).toList();
    }

    /**
     * Same geometry as addHeaderButtons, but it moves the existing buttons, since label widths
     * change with the filter's type name.
     */
    private void updateHeaderButtonsLayout() {
        if (this.disableAllButton == null) {
            return;
        }
        HeaderLabels labels = this.getHeaderLabels();
        boolean showEnable = DlcPathConfig.isEnableAllButtonShown();
        int right = this.width - 18;
        int y = 0;
        int h = 12;
        int gap = 6;
        int enableWidth = Math.max(60, this.maxTextWidth(labels.enableLabel, labels.enableDone) + 4);
        int disableWidth = Math.max(60, this.maxTextWidth(labels.disableLabel, labels.disableDone) + 4);
        int disableX = right - disableWidth;
        int enableX = disableX - gap - enableWidth;
        if (showEnable) {
            if (enableX < 18) {
                enableX = 18;
                disableX = enableX + enableWidth + gap;
            }
        } else {
            enableX = -1000;
        }

        if (this.enableAllButton != null) {
            this.enableAllButton.setX(enableX);
            this.enableAllButton.setY(y);
            this.enableAllButton.setWidth(enableWidth);
            this.enableAllButton.setHeight(h);
        }

        this.disableAllButton.setX(disableX);
        this.disableAllButton.setY(y);
        this.disableAllButton.setWidth(disableWidth);
        this.disableAllButton.setHeight(h);
    }

    /**
     * Recomputes the notice button position with the same rules as addNoticeButton; nothing
     * happens when the button was not created.
     */
    private void updateNoticeButtonLayout() {
        if (this.noticeButton == null) {
            return;
        }
        String label = StringUtils.translate("dlc_manager.notice");
        int buttonWidth = Math.max(36, this.textRenderer.width(label) + 8);
        int buttonHeight = 12;
        int titleWidth = this.textRenderer.width(this.getTitleString());
        int x = 18 + titleWidth + 6;
        int y = 1;
        int rightLimit = this.width - 18;
        if (this.enableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        } else if (this.disableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }
        if (x + buttonWidth > rightLimit) {
            x = rightLimit - buttonWidth;
        }
        if (x < 18) {
            x = 18;
        }
        this.noticeButton.setX(x);
        this.noticeButton.setY(y);
        this.noticeButton.setWidth(buttonWidth);
        this.noticeButton.setHeight(buttonHeight);
    }

    /**
     * Same placement rules as addRemoteButton, applied to the existing button after a filter
     * change.
     */
    private void updateRemoteButtonLayout() {
        if (this.remoteButton == null) {
            return;
        }
        String label = StringUtils.translate("dlc_manager.remote.complete");
        int buttonWidth = Math.max(50, this.textRenderer.width(label) + 8);
        int buttonHeight = 12;
        int x = 18 + this.textRenderer.width(this.getTitleString()) + 6;
        int y = 1;
        if (this.noticeButton != null) {
            x = this.noticeButton.getX() + this.noticeButton.getWidth() + 4;
        }
        int rightLimit = this.width - 18;
        if (this.enableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        } else if (this.disableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }
        if (x + buttonWidth > rightLimit) {
            x = rightLimit - buttonWidth;
        }
        if (x < 18) {
            x = 18;
        }
        this.remoteButton.setX(x);
        this.remoteButton.setY(y);
        this.remoteButton.setWidth(buttonWidth);
        this.remoteButton.setHeight(buttonHeight);
    }

    /**
     * Unlike creation, a cramped layout here parks the existing button off-screen at zero size. A
     * roomy one re-enables it and resets its label, so the button can come and go as filters
     * change.
     */
    private void updateRequiredButtonLayout() {
        if (this.requiredButton == null) {
            return;
        }
        String label = StringUtils.translate("dlc_manager.required.manage_button");
        int buttonWidth = Math.max(50, this.textRenderer.width(label) + 8);
        int buttonHeight = 12;
        int x = 18 + this.textRenderer.width(this.getTitleString()) + 6;
        int y = 1;
        if (this.remoteButton != null) {
            x = this.remoteButton.getX() + this.remoteButton.getWidth() + 4;
        } else if (this.noticeButton != null) {
            x = this.noticeButton.getX() + this.noticeButton.getWidth() + 4;
        }
        int rightLimit = this.width - 18;
        if (this.enableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        } else if (this.disableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }
        if (rightLimit - x < buttonWidth) {
            this.requiredButton.setEnabled(false);
            this.requiredButton.setX(-9999);
            this.requiredButton.setY(-9999);
            this.requiredButton.setWidth(0);
            this.requiredButton.setHeight(0);
            return;
        }
        this.requiredButton.setEnabled(true);
        this.requiredButton.setDisplayString(label);
        this.requiredButton.setX(x);
        this.requiredButton.setY(y);
        this.requiredButton.setWidth(buttonWidth);
        this.requiredButton.setHeight(buttonHeight);
    }

    /**
     * The unfiltered scope uses the plain messages; with a filter, the translated type name is
     * passed as an argument.
     */
    private Component getHeaderConfirmMessage(boolean enable) {
        if (this.activeFilter == null) {
            String key = enable ? "dlc_manager.confirm.enable_all" : "dlc_manager.confirm.disable_all";
            return Component.translatable(key);
        }
        String key = enable ? "dlc_manager.confirm.enable_all_type" : "dlc_manager.confirm.disable_all_type";
        return Component.translatable(key, Component.translatable(this.activeFilter.getDisplayKey()));
    }

    /**
     * Conflicting targets are removed before the prompt is shown. Confirming enables the rest, or
     * only refreshes the mode when none are left; declining enables nothing.
     */
    private void handleBatchEnable(List<DlcItem> targets, Component scopeLabel) {
        DlcRuntimeState.ConflictBatchResult conflicts = DlcRuntimeState.collectConflicts(targets);
        if (!conflicts.getLines().isEmpty()) {
            List<DlcItem> filteredTargets = this.filterConflictTargets(targets, conflicts);
            this.showBatchConflictSkipPrompt(conflicts.getLines(), () -> {
                if (filteredTargets.isEmpty()) {
                    this.updateModeAvailability();
                    return;
                }
                this.continueBatchEnable(filteredTargets, scopeLabel);
            });
            return;
        }
        this.continueBatchEnable(targets, scopeLabel);
    }

    /**
     * Missing dependencies are handled first: when alarm items are present, the alarm screen comes
     * before the dependency prompt. Without missing dependencies, alarm items still need
     * confirmation before the whole batch is enabled; otherwise the targets are enabled at once.
     */
    private void continueBatchEnable(List<DlcItem> targets, Component scopeLabel) {
        if (targets == null || targets.isEmpty()) {
            this.updateModeAvailability();
            return;
        }
        DlcRuntimeState.DependencyBatchResult deps = DlcRuntimeState.collectMissingDependencies(targets);
        List<DlcItem> alarmItems = targets.stream().filter(DlcItem::isAlarm).toList();
        if (!deps.getLines().isEmpty()) {
            if (!alarmItems.isEmpty()) {
                this.rememberListScroll();
                // The dependency prompt is deferred until the alarm screen's callback runs.
                Minecraft.getInstance().setScreen(new DlcAlarmConfirmScreen(this, this.buildBatchAlarmTip(alarmItems), () ->
                    this.showBatchDependencyPrompt(deps.getLines(), deps.getItemsToEnable(), targets, scopeLabel)));
                return;
            }
            this.showBatchDependencyPrompt(deps.getLines(), deps.getItemsToEnable(), targets, scopeLabel);
            return;
        }
        if (!alarmItems.isEmpty()) {
            this.rememberListScroll();
            String tip = this.buildBatchAlarmTip(alarmItems);
            Minecraft.getInstance().setScreen(new DlcAlarmConfirmScreen(this, tip, () -> {
                this.enableItems(targets, true);
                this.refreshAfterStateChange();
            }));
            return;
        }
        this.enableItems(targets, true);
        this.refreshAfterStateChange();
    }

    /**
     * Drops every target whose identifier appears on either side of any conflict line. Targets A,
     * B, C, D with lines A–X and B–C give [D], since X is not a target. If no target has a
     * non-blank identifier the result is empty; otherwise targets with a null identifier pass and
     * null entries are removed.
     */
    private List<DlcItem> filterConflictTargets(List<DlcItem> targets, DlcRuntimeState.ConflictBatchResult conflicts) {
        if (targets == null || targets.isEmpty()) {
            return List.of();
        }
        Set<String> targetIds = new HashSet<>();
        for (DlcItem item : targets) {
            if (item == null || item.getIdentifier() == null || item.getIdentifier().isBlank()) {
                continue;
            }
            targetIds.add(item.getIdentifier());
        }
        if (targetIds.isEmpty()) {
            return List.of();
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
                .filter(candidate -> candidate != null && (candidate.getIdentifier() == null
                        || !skipped.contains(candidate.getIdentifier())))
                .toList();
    }

    /**
     * Each conflict pair becomes one line with resolved display names. Confirming returns to this
     * screen and then runs the callback; declining only returns.
     */
    private void showBatchConflictSkipPrompt(List<DlcRuntimeState.ConflictLine> lines, Runnable onSkipConfirm) {
        List<Component> components = new ArrayList<>();
        for (DlcRuntimeState.ConflictLine line : lines) {
            components.add(this.buildConflictLine(
                DlcDisplayNameUtil.resolveDisplayName(line.getLeftName()),
                DlcDisplayNameUtil.resolveDisplayName(line.getRightName())));
        }
        Component message = this.joinLines(components);
        Component title = Component.translatable("dlc_manager.batch.conflicts_title").withStyle(ChatFormatting.DARK_RED);
        this.rememberListScroll();
        Minecraft.getInstance().setScreen(new ConfirmScreen(accepted -> {
            Minecraft.getInstance().setScreen(this);
            if (!accepted) {
                return;
            }
            if (onSkipConfirm != null) {
                onSkipConfirm.run();
            }
        }, title, message,
            Component.translatable("dlc_manager.batch.conflicts_skip_enable"),
            Component.translatable("dlc_manager.confirm_no")));
    }

    /**
     * Each alarm item contributes its display name and, when present, its tip on the next line;
     * items are separated by a blank line.
     */
    private String buildBatchAlarmTip(List<DlcItem> alarmItems) {
        if (alarmItems == null || alarmItems.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String lang = Minecraft.getInstance().options.languageCode;
        for (DlcItem item : alarmItems) {
            if (item == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(DlcDisplayNameUtil.resolveDisplayName(item));
            String tip = this.resolveAlarmTip(item, lang);
            if (tip == null || tip.isBlank()) {
                continue;
            }
            sb.append("\n").append(tip);
        }
        return sb.toString();
    }

    /**
     * Picks the tooltip for the current language, then en_us, then whichever value the map yields
     * first; an item without tooltips gives an empty string.
     */
    private String resolveAlarmTip(DlcItem item, String lang) {
        if (item == null || item.getTooltips().isEmpty()) {
            return "";
        }
        if (item.getTooltips().containsKey(lang)) {
            return item.getTooltips().get(lang);
        }
        if (item.getTooltips().containsKey("en_us")) {
            return item.getTooltips().get("en_us");
        }
        return item.getTooltips().values().stream().findFirst().orElse("");
    }

    /**
     * Sets both the item flag and the runtime override; rebuildRows reapplies the override after a
     * rescan, so without it the change would be lost on the next init.
     */
    private void enableItems(Collection<DlcItem> items, boolean enabled) {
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
     * Collects the recursive dependents of each item into one ordered, duplicate-free set and
     * disables them, then disables the hidden dependencies reported for that set.
     */
    private void disableItemsWithDependents(Collection<DlcItem> items) {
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
        this.enableItems(toDisable, false);
        Set<DlcItem> hiddenDeps = DlcRuntimeState.collectHiddenDependenciesToDisable(toDisable);
        this.enableItems(hiddenDeps, false);
    }

    /**
     * Shows the conflict lines in a screen with a single dismiss button and offers no way to
     * continue.
     */
    private void showBatchConflictPrompt(List<DlcRuntimeState.ConflictLine> lines) {
        List<Component> components = new ArrayList<>();
        for (DlcRuntimeState.ConflictLine line : lines) {
            components.add(this.buildConflictLine(
                DlcDisplayNameUtil.resolveDisplayName(line.getLeftName()),
                DlcDisplayNameUtil.resolveDisplayName(line.getRightName())));
        }
        Component message = this.joinLines(components);
        Component title = Component.translatable("dlc_manager.batch.conflicts_title").withStyle(ChatFormatting.DARK_RED);
        this.rememberListScroll();
        Minecraft.getInstance().setScreen(new DlcSingleButtonScreen(this, title, message,
            Component.translatable("dlc_manager.confirm_no")));
    }

    /**
     * Confirming plans dependencies first and targets after them, then checks the whole plan for
     * conflicts again. If any appear, conflicting items are removed, keepItemsWithDependencies
     * filters the rest, and a skip prompt enables what remains; if nothing remains, the screen
     * only refreshes.
     */
    private void showBatchDependencyPrompt(List<DlcRuntimeState.DependencyLine> lines, List<DlcItem> depsToEnable,
                                           List<DlcItem> targets, Component scopeLabel) {
        List<Component> components = new ArrayList<>();
        for (DlcRuntimeState.DependencyLine line : lines) {
            components.add(Component.translatable("dlc_manager.batch.dependencies_line",
                DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(line.getItemName())),
                DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(line.getDependencyName()))));
        }
        Component message = this.joinLines(components);
        Component title = Component.translatable("dlc_manager.batch.dependencies_title");
        Component enableLabel = Component.translatable("dlc_manager.batch.enable_deps", scopeLabel);
        this.rememberListScroll();
        Minecraft.getInstance().setScreen(new ConfirmScreen(accepted -> {
            Minecraft.getInstance().setScreen(this);
            if (!accepted) {
                return;
            }
            ArrayList<DlcItem> planned = new ArrayList<>();
            if (depsToEnable != null) {
                planned.addAll(depsToEnable);
            }
            if (targets != null) {
                planned.addAll(targets);
            }
            // The added dependencies can bring conflicts of their own, so the combined list is
            // checked, not only the targets.
            DlcRuntimeState.ConflictBatchResult conflicts = DlcRuntimeState.collectConflicts(planned);
            if (!conflicts.getLines().isEmpty()) {
                List<DlcItem> filteredTargets = DlcRuntimeState.keepItemsWithDependencies(
                    this.filterConflictTargets(planned, conflicts));
                if (filteredTargets.isEmpty()) {
                    this.refreshAfterStateChange();
                    return;
                }
                this.showBatchConflictSkipPrompt(conflicts.getLines(), () -> {
                    this.enableItems(filteredTargets, true);
                    this.refreshAfterStateChange();
                });
                return;
            }
            this.enableItems(planned, true);
            this.refreshAfterStateChange();
        }, title, message, enableLabel, Component.translatable("dlc_manager.confirm_no")));
    }

    /**
     * The prefix message takes both parsed names, and a dark red conflict word is appended after
     * it.
     */
    private Component buildConflictLine(String left, String right) {
        return Component.translatable("dlc_manager.batch.conflicts_line_prefix",
            DlcTextFormatter.parse(left),
            DlcTextFormatter.parse(right))
            .append(Component.translatable("dlc_manager.conflict.word").withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * Lines are joined with newlines between them and none at the end; an empty list gives an
     * empty component.
     */
    private Component joinLines(List<Component> lines) {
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
     * The typed labels take the translated type name, which is why the header buttons are laid out
     * again on a filter change.
     */
    private HeaderLabels getHeaderLabels() {
        if (this.activeFilter == null) {
            return new HeaderLabels(
                    StringUtils.translate("dlc_manager.enable_all"),
                    StringUtils.translate("dlc_manager.disable_all"),
                    StringUtils.translate("dlc_manager.all_enabled"),
                    StringUtils.translate("dlc_manager.all_disabled")
            );
        }
        String typeName = StringUtils.translate(this.activeFilter.getDisplayKey());
        return new HeaderLabels(
                StringUtils.translate("dlc_manager.enable_all_type", typeName),
                StringUtils.translate("dlc_manager.disable_all_type", typeName),
            StringUtils.translate("dlc_manager.all_enabled_type", typeName),
            StringUtils.translate("dlc_manager.all_disabled_type", typeName)
        );
    }

    /**
     * Closing discards staged work: presets go back to the snapshot when they differ, and all
     * overrides are cleared.
     */
    @Override
    protected void closeGui(boolean closeInGame) {
        if (this.hasPresetChanges()) {
            DlcPresetRuntimeState.restoreEnabledPresets(this.presetSnapshot);
        }
        DlcRuntimeState.clearOverrides();
        super.closeGui(closeInGame);
    }

    /**
     * Performs the same discard as closeGui, then opens a new title screen rather than the parent.
     */
    private void returnToMainMenu() {
        if (this.hasPresetChanges()) {
            DlcPresetRuntimeState.restoreEnabledPresets(this.presetSnapshot);
        }
        DlcRuntimeState.clearOverrides();
        Minecraft.getInstance().setScreen(new TitleScreen());
    }

    /**
     * When presets are off, the snapshot is left empty but still marked as captured.
     */
    private void capturePresetSnapshot() {
        if (this.presetSnapshotCaptured) {
            return;
        }
        if (!DlcPathConfig.isPresetFuncOn()) {
            this.presetSnapshot.clear();
            this.presetSnapshotCaptured = true;
            return;
        }
        this.presetSnapshot.clear();
        this.presetSnapshot.addAll(DlcPresetRuntimeState.getEnabledPresetIds());
        this.presetSnapshotCaptured = true;
    }

    /**
     * False while presets are off or before the snapshot exists; otherwise compares the current
     * enabled ids with the snapshot using equals.
     */
    private boolean hasPresetChanges() {
        if (!DlcPathConfig.isPresetFuncOn()) {
            return false;
        }
        if (!this.presetSnapshotCaptured) {
            return false;
        }
        return !DlcPresetRuntimeState.getEnabledPresetIds().equals(this.presetSnapshot);
    }

    /**
     * Package-visible; does nothing when the list widget or its scrollbar is missing.
     */
    void rememberListScroll() {
        if (this.getListWidget() == null || this.getListWidget().getScrollbar() == null) {
            return;
        }
        this.savedScrollOffset = this.getListWidget().getScrollbar().getValue();
        this.savedScrollFilter = this.activeFilter;
        this.restoreScrollPending = true;
    }

    /**
     * Applies a saved offset only once: a changed filter drops it, otherwise it is clamped to the
     * current maximum, so a saved 300 with a maximum of 120 becomes 120.
     */
    private void restoreListScroll() {
        if (!this.restoreScrollPending) {
            return;
        }
        if (this.getListWidget() == null || this.getListWidget().getScrollbar() == null) {
            return;
        }
        if (this.savedScrollFilter != this.activeFilter) {
            this.restoreScrollPending = false;
            return;
        }
        GuiScrollBar scrollBar = this.getListWidget().getScrollbar();
        scrollBar.setValue(Math.min(this.savedScrollOffset, scrollBar.getMaxValue()));
        this.restoreScrollPending = false;
    }

    private int maxTextWidth(String a, String b) {
        return Math.max(this.textRenderer.width(a), this.textRenderer.width(b));
    }

    /**
     * Normal and done labels for the enable-all and disable-all buttons, built fresh for the
     * current filter.
     */
    private static final class HeaderLabels {
        private final String enableLabel;
        private final String disableLabel;
        private final String enableDone;
        private final String disableDone;

        private HeaderLabels(String enableLabel, String disableLabel, String enableDone, String disableDone) {
            this.enableLabel = enableLabel;
            this.disableLabel = disableLabel;
            this.enableDone = enableDone;
            this.disableDone = disableDone;
        }
    }
}
