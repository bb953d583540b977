/*
 * Shows the DLC update history as a scrollable list of rows, each with an optional action button
 * (apply, reapply, rollback or manager rollback), and adds bottom buttons to import an update zip,
 * open the URL import screen, check for a pack release and go back. refreshData loads a runtime
 * snapshot and the self-update history, asks DlcUpdateRowPlanner for the rows, splits them into
 * parallel per-row lists and rebuilds the widgets. Each frame, render draws the header, then
 * drawHistoryList places the buttons of visible rows and parks the rest off-screen. Long work runs
 * on background threads and returns to the client thread through Minecraft.execute to open a
 * result screen. While applying, the controls are disabled and closing is blocked.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateFilePicker;
import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner;
import com.selladex.dlc_manager.client.update.DlcUpdateRuntime;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

public class DlcUpdateManagerScreen extends Screen {
    /**
     * The screen the Back button returns to. Child screens opened from here receive this screen as
     * their parent instead.
     */
    private final Screen parent;

    private Button importButton;
    private Button urlButton;
    private Button selfUpdateButton;
    private Button backButton;

    /**
     * Index of the first row drawn. mouseScrolled steps it by one, and drawHistoryList clamps it
     * down to maxScroll when the list shrinks or the window gets shorter.
     */
    private int scrollIndex = 0;
    /**
     * Row i of this list lines up with index i of rollbackTargets, rowActions, rowTypes,
     * rowDisplayOld, rowDisplayNew and actionButtons. refreshData replaces all six lists together,
     * so the indices stay aligned.
     */
    private List<DlcUpdateMeta> history = List.of();
    /**
     * Holds one button per history row, in the same order. The click handler finds its row by
     * looking up its own position in this list.
     */
    private List<Button> actionButtons = new ArrayList<>();
    private List<String> rollbackTargets = List.of();
    private List<DlcUpdateRowPlanner.Action> rowActions = List.of();
    private List<DlcUpdateRowPlanner.Type> rowTypes = List.of();
    private List<String> rowDisplayOld = List.of();
    private List<String> rowDisplayNew = List.of();

    private String currentVersion;
    private String baseVersion;
    private String rollbackFrom;
    private boolean rolledBackMode;
    private DlcUpdateService.UpdateCheckResult updateCheck;
    private boolean hasVisibleUpdates;
    /**
     * True while a background apply, reapply or manager rollback is running. shouldCloseOnEsc and
     * onClose read it to keep the screen open until the thread reports back.
     */
    private boolean applyingUpdates;

    public DlcUpdateManagerScreen(Screen parent) {
        super(Component.translatable("dlc_manager.update.manager_title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Minecraft calls init on each setScreen and on each resize. Every call therefore reloads
        // the data and rebuilds the buttons for the current width and height. scrollIndex is not
        // reset here.
        refreshData();
    }

    public void refreshData() {
        // The snapshot supplies the version pair, the rollback state, the pending update check and
        // the recorded DLC update history, all read for the DLC root directory.
        DlcUpdateRuntime.ClientUpdateSnapshot snapshot = DlcUpdateRuntime.loadClientSnapshot(DlcPaths.dlcRoot());
        this.currentVersion = snapshot.currentVersion;
        this.baseVersion = snapshot.baseVersion;
        this.rollbackFrom = snapshot.rollbackFrom;
        this.rolledBackMode = snapshot.rolledBackMode;
        this.updateCheck = snapshot.updateCheck;
        this.hasVisibleUpdates = false;
        DlcSelfUpdateService.SelfUpdateHistory selfHistory = DlcSelfUpdateService.loadHistory();
        // The planner merges the DLC history, the manager self-update history and the pending
        // check into display rows. Each row carries its action and type.
        DlcUpdateRowPlanner.PlanResult plan = DlcUpdateRowPlanner.planClientRows(
                snapshot.history,
                selfHistory,
                updateCheck,
                rolledBackMode,
                baseVersion,
                currentVersion
        );
        // Each row is split field by field into parallel lists presized to the row count. Null
        // fields are added as they are, so every list has the same length and index.
        List<DlcUpdateMeta> rows = new ArrayList<>(plan.rows.size());
        List<String> targets = new ArrayList<>(plan.rows.size());
        List<DlcUpdateRowPlanner.Action> actions = new ArrayList<>(plan.rows.size());
        List<DlcUpdateRowPlanner.Type> types = new ArrayList<>(plan.rows.size());
        List<String> displayOld = new ArrayList<>(plan.rows.size());
        List<String> displayNew = new ArrayList<>(plan.rows.size());
        for (DlcUpdateRowPlanner.UpdateRow row : plan.rows) {
            rows.add(row.meta);
            targets.add(row.rollbackTarget);
            actions.add(row.action);
            types.add(row.type);
            displayOld.add(row.displayOldVersion);
            displayNew.add(row.displayNewVersion);
        }
        this.hasVisibleUpdates = plan.hasVisibleUpdates;
        this.history = rows;
        this.rollbackTargets = targets;
        this.rowActions = actions;
        this.rowTypes = types;
        this.rowDisplayOld = displayOld;
        this.rowDisplayNew = displayNew;
        // This must run after the lists are assigned, because buildWidgets creates one action
        // button per entry of history and reads rowActions for the labels.
        buildWidgets();
    }

    private void buildWidgets() {
        // Removes the previous buttons so that repeated refreshes do not stack duplicates.
        // actionButtons is cleared separately further down.
        this.clearWidgets();
        int buttonWidth = 120;
        int buttonHeight = 20;
        int by = height - 40;
        int gap = 10;
        int available = width - 40;

        // The four bottom buttons shrink to fit only when the fitted width lies between 80 and
        // 120. For width 400, available is 360 and fitWidth is (360-30)/4 = 82, so the buttons are
        // 82 wide and startX is max(20, (400-358)/2) = 21. For width 300, fitWidth is 57, so the
        // buttons stay 120 wide and startX falls back to 20.
        int fitWidth = (available - gap * 3) / 4;
        if (fitWidth > 80 && fitWidth < buttonWidth) {
            buttonWidth = fitWidth;
        }

        int total = buttonWidth * 4 + gap * 3;
        int startX = Math.max(20, (width - total) / 2);

        this.importButton = Button.builder(Component.translatable("dlc_manager.update.import"), b -> importUpdate())
                .bounds(startX, by, buttonWidth, buttonHeight)
                .build();
        int importUrlX = startX + buttonWidth + gap;
        this.urlButton = Button.builder(Component.translatable("dlc_manager.update.import_url"), b ->
                        Minecraft.getInstance().setScreen(new DlcUpdateUrlScreen(this)))
                .bounds(importUrlX, by, buttonWidth, buttonHeight)
                .build();
        int selfUpdateX = importUrlX + buttonWidth + gap;
        this.selfUpdateButton = Button.builder(
                        Component.translatable("dlc_manager.pack_update.check_button"),
                        b -> checkPackUpdate()
                )
                .bounds(selfUpdateX, by, buttonWidth, buttonHeight)
                .build();
        // The pack release check is enabled only when an update repository URL is configured.
        // checkPackUpdate tests the same URL again before doing any work.
        this.selfUpdateButton.active = hasPackUpdateRepoConfigured();
        int backX = selfUpdateX + buttonWidth + gap;
        this.backButton = Button.builder(Component.translatable("gui.back"), b ->
                        Minecraft.getInstance().setScreen(parent))
                .bounds(backX, by, buttonWidth, buttonHeight)
                .build();

        this.addRenderableWidget(importButton);
        this.addRenderableWidget(urlButton);
        this.addRenderableWidget(selfUpdateButton);
        this.addRenderableWidget(backButton);

        this.actionButtons.clear();
        // Every row gets a button, even rows whose action is NONE. All buttons start hidden at
        // -10000 and only become visible once drawHistoryList positions them.
        for (int i = 0; i < history.size(); i++) {
            // If rowActions is shorter than history, the missing entries are treated as NONE.
            DlcUpdateRowPlanner.Action action = i < rowActions.size() ? rowActions.get(i) : DlcUpdateRowPlanner.Action.NONE;
            // The default branch covers ROLLBACK and NONE. A NONE button is never shown, so its
            // label does not matter.
            MutableComponent label = switch (action) {
                case UPDATE -> Component.translatable("dlc_manager.update.apply");
                case REUPDATE -> Component.translatable("dlc_manager.update.reapply");
                case MANAGER_ROLLBACK -> Component.translatable("dlc_manager.update.rollback");
                default -> Component.translatable("dlc_manager.update.rollback");
            };
            // Apply and reapply buttons are 80 wide and the others 50. drawHistoryList recomputes
            // the same width when placing the button, so both places must change together.
            int buttonW = (action == DlcUpdateRowPlanner.Action.REUPDATE || action == DlcUpdateRowPlanner.Action.UPDATE) ? 80 : 50;
            Button actionButton = Button.builder(label, btn -> {
                        // The row is resolved at click time from the button's position rather than
                        // from a captured loop index. An index outside rowActions is ignored.
                        int idx = actionButtons.indexOf(btn);
                        if (idx < 0 || idx >= rowActions.size()) {
                            return;
                        }
                        DlcUpdateRowPlanner.Action a = rowActions.get(idx);
                        // Both kinds of rollback need a non-blank target. A row without one does
                        // nothing on click and opens no confirmation.
                        if (a == DlcUpdateRowPlanner.Action.MANAGER_ROLLBACK) {
                            String target = rollbackTargets.get(idx);
                            if (target != null && !target.isBlank()) {
                                confirmManagerRollback(target);
                            }
                            return;
                        }
                        if (a == DlcUpdateRowPlanner.Action.ROLLBACK) {
                            String target = rollbackTargets.get(idx);
                            if (target != null && !target.isBlank()) {
                                confirmRollback(target);
                            }
                            return;
                        }
                        if (a == DlcUpdateRowPlanner.Action.REUPDATE) {
                            // Reapply and apply pass the row's stored old and new base and DLC
                            // versions. A null meta makes the click a no-op.
                            DlcUpdateMeta meta = idx < history.size() ? history.get(idx) : null;
                            if (meta != null) {
                                confirmReupdate(meta.getBaseOld(), meta.getDlcOld(), meta.getBaseNew(), meta.getDlcNew());
                            }
                            return;
                        }
                        if (a == DlcUpdateRowPlanner.Action.UPDATE) {
                            DlcUpdateMeta meta = idx < history.size() ? history.get(idx) : null;
                            if (meta != null) {
                                confirmApply(meta.getBaseOld(), meta.getDlcOld(), meta.getBaseNew(), meta.getDlcNew());
                            }
                        }
                    })
                    .bounds(-10000, -10000, buttonW, 16)
                    .build();
            // The button stays hidden until drawHistoryList shows it for a visible row with an
            // action.
            actionButton.visible = false;
            this.addRenderableWidget(actionButton);
            this.actionButtons.add(actionButton);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The widgets are drawn first, so the header text, the row text, the tooltip and the
        // scroll bar below are painted over them.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        // The header sits at fixed offsets: the title at 20, the base version at 36, the current
        // version at 50 and the list at 64. Each optional line adds 12. mouseScrolled repeats this
        // arithmetic, so both must stay in step.
        int y = 20;
        guiGraphics.drawCenteredString(this.font, this.getTitle(), centerX, y, 0xFFFFFF);
        y += 16;
        guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.update.base", baseVersion), centerX, y, 0xC8C8C8);
        y += 14;
        guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.update.current", currentVersion), centerX, y, 0xC8C8C8);
        y += 14;
        if (rolledBackMode) {
            // Missing versions show as 1.0.0 through normalizeVersion.
            String currentPair = normalizeVersion(baseVersion) + "+" + normalizeVersion(currentVersion);
            guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.update.rollback_info", rollbackFrom, currentPair), centerX, y, 0xE6E6E6);
            y += 12;
        }
        if (hasVisibleUpdates) {
            guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.update.desc"), centerX, y, 0xE6E6E6);
            y += 12;
        }

        drawHistoryList(guiGraphics, y, mouseX, mouseY);
    }

    private void drawHistoryList(GuiGraphics guiGraphics, int startY, int mouseX, int mouseY) {
        int top = startY;
        // The bottom 60 pixels are left for the buttons placed at height - 40.
        int bottom = this.height - 60;
        int lineHeight = 20;
        int total = history.size();
        // At least one row always counts as visible. For example, with height 240 and top 64,
        // bottom is 180 and (180-64)/20 = 5 rows; with 8 rows, maxScroll is 3.
        int visible = Math.max(1, (bottom - top) / lineHeight);
        int maxScroll = Math.max(0, total - visible);

        // Clamps the scroll when a refresh or a resize leaves fewer rows past the visible window.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        int y = top;
        int start = scrollIndex;
        int end = Math.min(total, scrollIndex + visible);

        for (int i = start; i < end; i++) {
            DlcUpdateMeta meta = history.get(i);
            String sourceBase = meta == null ? null : meta.getBaseOld();
            String sourceDlc = meta == null ? null : meta.getDlcOld();
            String targetBase = meta == null ? null : meta.getBaseNew();
            String targetDlc = meta == null ? null : meta.getDlcNew();
            // A blank target part means that part did not change, so the source value is shown on
            // both sides of the arrow.
            if (targetBase == null || targetBase.isBlank()) {
                targetBase = sourceBase;
            }
            if (targetDlc == null || targetDlc.isBlank()) {
                targetDlc = sourceDlc;
            }
            // The planner's display strings take precedence. The fallback builds "base+dlc" from
            // the meta, so a null meta shows as 1.0.0+1.0.0.
            String oldDisplay = i < rowDisplayOld.size()
                    ? rowDisplayOld.get(i)
                    : normalizeVersion(sourceBase) + "+" + normalizeVersion(sourceDlc);
            String newDisplay = i < rowDisplayNew.size()
                    ? rowDisplayNew.get(i)
                    : normalizeVersion(targetBase) + "+" + normalizeVersion(targetDlc);
            String text = oldDisplay + " -> " + newDisplay;
            // A row with no type entry is drawn as an ordinary update.
            DlcUpdateRowPlanner.Type type = i < rowTypes.size() ? rowTypes.get(i) : DlcUpdateRowPlanner.Type.UPDATE;
            // Manager rows get a translated prefix in front of the transition text.
            if (type == DlcUpdateRowPlanner.Type.MANAGER) {
                text = Component.translatable("dlc_manager.update.manager_prefix").getString() + text;
            }
            if (i < rowActions.size() && rowActions.get(i) == DlcUpdateRowPlanner.Action.REUPDATE) {
                text += " " + Component.translatable("dlc_manager.update.rolled_back").getString();
            }
            guiGraphics.drawString(this.font, text, 24, y + 6, 0xE6E6E6, false);

            // This width must equal the one chosen in buildWidgets, or the right-aligned button
            // would overlap the row text or leave a gap.
            int btnW = (i < rowActions.size()
                    && (rowActions.get(i) == DlcUpdateRowPlanner.Action.REUPDATE
                    || rowActions.get(i) == DlcUpdateRowPlanner.Action.UPDATE))
                    ? 80
                    : 50;
            int btnH = 16;
            // Buttons are right-aligned 24 pixels from the edge and sit 2 pixels below the row
            // top, which fits a 16-pixel button in a 20-pixel row.
            int btnX = this.width - 24 - btnW;
            int btnY = y + 2;

            if (i >= 0 && i < actionButtons.size()) {
                Button actionButton = actionButtons.get(i);
                DlcUpdateRowPlanner.Action action = i < rowActions.size()
                        ? rowActions.get(i)
                        : DlcUpdateRowPlanner.Action.NONE;
                // For a NONE row, the button is hidden, deactivated and moved off-screen, so it
                // cannot be clicked even though it is still registered.
                boolean show = action != DlcUpdateRowPlanner.Action.NONE;
                actionButton.visible = show;
                actionButton.active = show;
                if (show) {
                    actionButton.setX(btnX);
                    actionButton.setY(btnY);
                } else {
                    actionButton.setX(-10000);
                    actionButton.setY(-10000);
                }
            }

            y += lineHeight;
        }
        // Park buttons of rows scrolled out of view off-screen
        for (int i = 0; i < actionButtons.size(); i++) {
            if (i < start || i >= end) {
                Button actionButton = actionButtons.get(i);
                actionButton.visible = false;
                actionButton.setX(-10000);
                actionButton.setY(-10000);
            }
        }
        // Drawn after the rows so that the tooltip appears on top of the list.
        renderChangelogTooltip(
                guiGraphics,
                top,
                bottom,
                lineHeight,
                total,
                visible,
                maxScroll,
                mouseX,
                mouseY,
                history
        );

        drawScrollBar(guiGraphics, top, bottom, total, visible, maxScroll);
    }

    private void renderChangelogTooltip(GuiGraphics guiGraphics,
                                        int top,
                                        int bottom,
                                        int lineHeight,
                                        int total,
                                        int visible,
                                        int maxScroll,
                                        int mouseX,
                                        int mouseY,
                                        List<DlcUpdateMeta> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        if (mouseY < top || mouseY > bottom) {
            return;
        }
        // Converts the mouse height into a row index. For example, with top 64 and mouseY 105,
        // (105-64)/20 = 2, so the hovered row is scrollIndex + 2. A pointer at the very bottom can
        // map one past the window, and the check below rejects it.
        int hovered = scrollIndex + Math.max(0, (mouseY - top) / lineHeight);
        if (hovered < scrollIndex || hovered >= rows.size() || hovered >= scrollIndex + visible) {
            return;
        }
        DlcUpdateMeta meta = rows.get(hovered);
        // The changelog is chosen for the client's current language. A null meta or a blank
        // changelog shows no tooltip.
        String lang = CrossPlatformRuntime.languageCode();
        String changelog = meta == null ? "" : meta.resolveChangelog(lang);
        if (changelog == null || changelog.isBlank()) {
            return;
        }

        // The wrap width never drops below 120 pixels, even on very narrow windows.
        int wrapWidth = Math.max(120, this.width - 60);
        List<FormattedCharSequence> lines = new ArrayList<>();
        // The translated title lines come first, followed by the changelog split into wrapped
        // lines.
        lines.addAll(this.font.split(Component.translatable("dlc_manager.update.changelog_tooltip_title"), wrapWidth));
        lines.addAll(DlcTextFormatter.splitMultiline(this.font, changelog, wrapWidth));
        guiGraphics.renderTooltip(this.font, lines, mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Rebuilds render's header height without drawing: 20 + 16 + 14 + 14 = 64, plus 12 for
        // each optional line. This keeps the scroll range equal to what drawHistoryList uses.
        int top = 64 + (rolledBackMode ? 12 : 0) + (hasVisibleUpdates ? 12 : 0);
        int bottom = this.height - 60;
        int lineHeight = 20;
        int total = history.size();
        int visible = Math.max(1, (bottom - top) / lineHeight);
        int maxScroll = Math.max(0, total - visible);
        if (maxScroll > 0) {
            // Each event moves exactly one row regardless of delta size. A positive deltaY (wheel
            // up) moves toward the first row.
            int delta = deltaY > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + delta));
            return true;
        }
        // When all rows fit, the event is passed on to the base screen.
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * This path disables only the import and back buttons and does not call setApplyingUpdates, so
     * applyingUpdates stays false during this rollback and Esc is not blocked.
     */
    private void startRollback(String targetVersion) {
        if (targetVersion == null || targetVersion.isBlank()) {
            return;
        }
        if (importButton != null) {
            importButton.active = false;
        }
        if (backButton != null) {
            backButton.active = false;
        }
        // The rollback runs on its own named thread. The screen change is queued back onto the
        // client thread with execute.
        new Thread(() -> {
            DlcUpdateService.UpdateRollbackResult result = DlcUpdateService.rollbackTo(targetVersion);
            Minecraft.getInstance().execute(() -> {
                if (!result.isSuccess()) {
                    Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(this, false,
                            Component.translatable("dlc_manager.update.rollback_failed")));
                } else {
                    Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(this, true,
                            Component.translatable("dlc_manager.update.rollback_success")));
                }
            });
        }, "dlc-update-rollback").start();
    }

    /**
     * rollbackToPrevious takes no argument, so targetVersion serves only for the blank check here
     * and for the confirmation text.
     */
    private void startManagerRollback(String targetVersion) {
        if (targetVersion == null || targetVersion.isBlank()) {
            return;
        }
        // Disables the controls and blocks closing until the queued callback clears the flag.
        setApplyingUpdates(true);
        new Thread(() -> {
            boolean ok = DlcSelfUpdateService.rollbackToPrevious();
            Minecraft.getInstance().execute(() -> {
                setApplyingUpdates(false);
                if (!ok) {
                    Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(this, false,
                            Component.translatable("dlc_manager.update.rollback_failed")));
                } else {
                    Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(this, true,
                            Component.translatable("dlc_manager.update.rollback_success")));
                }
            });
        }, "dlc-selfupdate-rollback").start();
    }

    /**
     * Both answers first return to this screen. Only a yes then starts the rollback.
     */
    private void confirmRollback(String targetVersion) {
        Component title = Component.translatable("dlc_manager.update.manager_title");
        Component message = Component.translatable("dlc_manager.update.confirm_rollback", targetVersion);
        Minecraft.getInstance().setScreen(new ConfirmScreen(
                confirmed -> {
                    if (confirmed) {
                        // setScreen(this) runs init, which rebuilds every button. startRollback
                        // must come after it so that it disables the new import and back buttons,
                        // not the discarded ones.
                        Minecraft.getInstance().setScreen(this);
                        startRollback(targetVersion);
                    } else {
                        Minecraft.getInstance().setScreen(this);
                    }
                },
                title,
                message,
                Component.translatable("dlc_manager.confirm_yes"),
                Component.translatable("dlc_manager.confirm_no")
        ));
    }

    private void confirmManagerRollback(String targetVersion) {
        Component title = Component.translatable("dlc_manager.update.manager_title");
        Component message = Component.translatable("dlc_manager.update.confirm_rollback", targetVersion);
        Minecraft.getInstance().setScreen(new ConfirmScreen(
                confirmed -> {
                    if (confirmed) {
                        Minecraft.getInstance().setScreen(this);
                        startManagerRollback(targetVersion);
                    } else {
                        Minecraft.getInstance().setScreen(this);
                    }
                },
                title,
                message,
                Component.translatable("dlc_manager.confirm_yes"),
                Component.translatable("dlc_manager.confirm_no")
        ));
    }

    /**
     * The update chain is resolved on the client thread before any thread starts. A null or empty
     * chain goes straight to a failure screen and never sets the applying flag.
     */
    private void startReupdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        List<DlcUpdatePackage> chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true);
        if (chain == null || chain.isEmpty()) {
            Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(this, false,
                    Component.translatable("dlc_manager.update.failed")));
            return;
        }
        setApplyingUpdates(true);
        new Thread(() -> {
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(chain, false);
            // The resolved chain is wrapped as a check result so that a missing-files screen can
            // show what was being applied.
            Minecraft.getInstance().execute(() -> handleReupdateResult(result, new DlcUpdateService.UpdateCheckResult(null, chain)));
        }, "dlc-update-reapply").start();
    }

    /**
     * Follows the same steps as startReupdate, differing only in the thread name, and shares its
     * result handling.
     */
    private void startApply(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        List<DlcUpdatePackage> chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true);
        if (chain == null || chain.isEmpty()) {
            Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(this, false,
                    Component.translatable("dlc_manager.update.failed")));
            return;
        }
        setApplyingUpdates(true);
        new Thread(() -> {
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(chain, false);
            Minecraft.getInstance().execute(() -> handleReupdateResult(result, new DlcUpdateService.UpdateCheckResult(null, chain)));
        }, "dlc-update-apply").start();
    }

    /**
     * The chain is resolved here once to build the changelog shown in the confirmation.
     * startReupdate resolves it again after the user confirms.
     */
    private void confirmReupdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        String changelog = DlcUpdateService.buildChangelogText(
                DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true),
                CrossPlatformRuntime.languageCode()
        );
        confirmReupdateNow(baseOld, dlcOld, baseNew, dlcNew, changelog);
    }

    /**
     * Unlike reapply, the confirmation message for a plain apply carries no changelog.
     */
    private void confirmApply(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        Component title = Component.translatable("dlc_manager.update.manager_title");
        Component message = Component.translatable("dlc_manager.update.confirm_apply");
        Minecraft.getInstance().setScreen(new ConfirmScreen(
                confirmed -> {
                    if (confirmed) {
                        Minecraft.getInstance().setScreen(this);
                        startApply(baseOld, dlcOld, baseNew, dlcNew);
                    } else {
                        Minecraft.getInstance().setScreen(this);
                    }
                },
                title,
                message,
                Component.translatable("dlc_manager.confirm_yes"),
                Component.translatable("dlc_manager.confirm_no")
        ));
    }

    private void confirmReupdateNow(String baseOld, String dlcOld, String baseNew, String dlcNew, String changelog) {
        Component title = Component.translatable("dlc_manager.update.manager_title");
        Component message = buildReupdateMessage(baseOld, dlcOld, baseNew, dlcNew, changelog);
        Minecraft.getInstance().setScreen(new ConfirmScreen(
                confirmed -> {
                    if (confirmed) {
                        Minecraft.getInstance().setScreen(this);
                        startReupdate(baseOld, dlcOld, baseNew, dlcNew);
                    } else {
                        Minecraft.getInstance().setScreen(this);
                    }
                },
                title,
                message,
                Component.translatable("dlc_manager.confirm_yes"),
                Component.translatable("dlc_manager.confirm_no")
        ));
    }

    /**
     * The translated message gets the compacted from and to versions. A non-blank changelog is
     * appended after a blank line and the tooltip title, parsed by DlcTextFormatter.
     */
    private Component buildReupdateMessage(String baseOld, String dlcOld, String baseNew, String dlcNew, String changelog) {
        String[] compact = compactTransition(baseOld, dlcOld, baseNew, dlcNew);
        Component base = Component.translatable("dlc_manager.update.confirm_reapply", compact[0], compact[1]);
        if (changelog == null || changelog.isBlank()) {
            return base;
        }
        return Component.empty()
                .append(base)
                .append("\n\n")
                .append(Component.translatable("dlc_manager.update.changelog_tooltip_title"))
                .append("\n")
                .append(DlcTextFormatter.parse(changelog));
    }

    /**
     * Clears the applying flag first, so the controls are re-enabled even when another screen
     * replaces this one. The checks then run in order: missing files, failure, post-update
     * downloads, and finally the success screen.
     */
    private void handleReupdateResult(DlcUpdateService.UpdateApplyResult result,
                                      DlcUpdateService.UpdateCheckResult check) {
        setApplyingUpdates(false);
        if (result.isMissing()) {
            // A fresh check is run only when none was passed in. Both callers here pass one built
            // from their chain.
            DlcUpdateService.UpdateCheckResult missingCheck = check == null
                    ? DlcUpdateService.checkForUpdates(true)
                    : check;
            Minecraft.getInstance().setScreen(new DlcUpdateMissingScreen(this, missingCheck, result.getMissingPaths()));
            return;
        }
        if (!result.isSuccess()) {
            Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(this, false,
                    Component.translatable("dlc_manager.update.failed")));
            return;
        }
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(this, true, Component.translatable("dlc_manager.update.success")));
    }

    /**
     * Null or blank becomes "1.0.0"; any other value is trimmed.
     */
    private static String normalizeVersion(String value) {
        if (value == null || value.isBlank()) {
            return "1.0.0";
        }
        return value.trim();
    }

    /**
     * Shows only the part that changed. For example, 1.2 with 2.0 moving to 1.2 with 2.1 gives
     * ["2.0", "2.1"]. A base change alone gives the bare base versions. Both changed, or neither
     * changed, gives full "base+dlc" pairs. Blank new parts fall back to the source before
     * comparing, so they count as unchanged.
     */
    private static String[] compactTransition(String oldBase, String oldDlc, String newBase, String newDlc) {
        String sourceBase = normalizeVersion(oldBase);
        String sourceDlc = normalizeVersion(oldDlc);
        String targetBase = normalizeVersion(newBase == null || newBase.isBlank() ? sourceBase : newBase);
        String targetDlc = normalizeVersion(newDlc == null || newDlc.isBlank() ? sourceDlc : newDlc);
        boolean baseChanged = !sourceBase.equals(targetBase);
        boolean dlcChanged = !sourceDlc.equals(targetDlc);
        if (baseChanged && dlcChanged) {
            return new String[]{sourceBase + "+" + sourceDlc, targetBase + "+" + targetDlc};
        } else if (baseChanged) {
            return new String[]{sourceBase, targetBase};
        } else if (dlcChanged) {
            return new String[]{sourceDlc, targetDlc};
        }
        return new String[]{sourceBase + "+" + sourceDlc, targetBase + "+" + targetDlc};
    }

    /**
     * The pack check button is left out; it is enabled and disabled only by checkPackUpdate.
     */
    private void setApplyingUpdates(boolean applying) {
        applyingUpdates = applying;
        if (importButton != null) {
            importButton.active = !applying;
        }
        if (urlButton != null) {
            urlButton.active = !applying;
        }
        if (backButton != null) {
            backButton.active = !applying;
        }
        for (Button button : actionButtons) {
            button.active = !applying;
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc does nothing while an apply or manager rollback thread is running.
        return !applyingUpdates;
    }

    @Override
    public void onClose() {
        // Any close request is swallowed while updates are applying, so the thread's result screen
        // still gets this screen as its parent.
        if (applyingUpdates) {
            return;
        }
        super.onClose();
    }

    /**
     * Runs entirely on the client thread. A cancelled picker returns null and ends quietly.
     */
    private void importUpdate() {
        Path picked = DlcUpdateFilePicker.pickUpdateZip("Import Update");
        if (picked == null) {
            return;
        }
        DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(picked);
        // The zip must parse, have a manifest with a version and pass the service's import
        // validation. Otherwise only an "invalid" toast is shown.
        if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null
                || !DlcUpdateService.isImportPackageValid(picked)) {
            showToast(Component.translatable("dlc_manager.update.manager_title"),
                    Component.translatable("dlc_manager.update.import_invalid"));
            return;
        }
        // A failed import is reported with the "DLC root missing" message.
        if (!DlcUpdateService.importUpdatePackage(picked)) {
            showToast(Component.translatable("dlc_manager.update.manager_title"),
                    Component.translatable("dlc_manager.update.dlc_root_missing"));
            return;
        }
        promptImportedUpdate();
    }

    private void promptImportedUpdate() {
        // After a successful import, a fresh check decides between opening the update prompt and
        // showing a "no updates" toast plus a reload of this screen's rows.
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);
        if (check != null && check.hasUpdates()) {
            Minecraft.getInstance().setScreen(new DlcUpdatePromptScreen(this, check));
            return;
        }
        showToast(Component.translatable("dlc_manager.update.manager_title"),
                Component.translatable("dlc_manager.update.no_updates"));
        refreshData();
    }

    private void checkPackUpdate() {
        String repoUrl = DlcPathConfig.getUpdateGithubRepoUrl();
        if (repoUrl == null || repoUrl.isBlank()) {
            return;
        }
        // The button stays disabled until the background check reports back, which prevents
        // overlapping checks from repeated clicks.
        if (selfUpdateButton != null) {
            selfUpdateButton.active = false;
        }
        // The versions are captured on the client thread before the thread starts, with blanks
        // defaulted to 1.0.0.
        String base = baseVersion == null || baseVersion.isBlank() ? "1.0.0" : baseVersion;
        String dlc = currentVersion == null || currentVersion.isBlank() ? "1.0.0" : currentVersion;
        new Thread(() -> {
            DlcPackReleaseUpdateService.CheckResult result = null;
            try {
                // An exception is swallowed and leaves result null. A null result matches neither
                // branch below and ends in the "no updates" toast.
                result = DlcPackReleaseUpdateService.checkForUpdates(
                        DlcPathConfig.getModpackUrl(),
                        repoUrl,
                        base,
                        dlc,
                        DlcPackReleaseUpdateService.Side.CLIENT
                );
            } catch (Exception ignored) {
            }
            DlcPackReleaseUpdateService.CheckResult finalResult = result;
            Minecraft.getInstance().execute(() -> {
                if (selfUpdateButton != null) {
                    selfUpdateButton.active = true;
                }
                // A found update opens the release screen. Otherwise a non-blank error becomes a
                // "check failed" toast.
                if (finalResult != null && finalResult.hasUpdate()) {
                    Minecraft.getInstance().setScreen(new DlcPackReleaseUpdateScreen(this, finalResult));
                    return;
                }
                if (finalResult != null && finalResult.error != null && !finalResult.error.isBlank()) {
                    showToast(Component.translatable("dlc_manager.update.manager_title"),
                            Component.translatable("dlc_manager.pack_update.check_failed", finalResult.error));
                    return;
                }
                showToast(Component.translatable("dlc_manager.update.manager_title"),
                        Component.translatable("dlc_manager.pack_update.no_updates"));
            });
        }, "dlc-pack-update-check-manual").start();
    }

    private boolean hasPackUpdateRepoConfigured() {
        String repoUrl = DlcPathConfig.getUpdateGithubRepoUrl();
        return repoUrl != null && !repoUrl.isBlank();
    }

    private void showToast(Component title, Component desc) {
        Minecraft minecraft = Minecraft.getInstance();
        // addOrUpdate with a single fixed toast id replaces a visible toast from this screen
        // instead of stacking a new one.
        SystemToast.addOrUpdate(
                minecraft.getToasts(),
                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                title,
                desc
        );
    }

    /**
     * Returns true when it has already chosen the next screen, which tells handleReupdateResult to
     * skip the success screen.
     */
    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        // Required additions take precedence. If none of them are missing, this returns false and
        // the success screen follows.
        if (result.hasRequiredAdd()) {
            List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
            if (!missing.isEmpty()) {
                Minecraft.getInstance().setScreen(new DlcRequiredDownloadScreen(this, missing));
                return true;
            }
            return false;
        }
        if (result.hasRemoteAdd()) {
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (!missing.isEmpty()) {
                Minecraft.getInstance().setScreen(new DlcRemoteDownloadScreen(this, missing));
                return true;
            }
            // When remote additions exist but nothing is missing, the rows are reloaded and this
            // screen is shown again instead of the success screen.
            refreshData();
            Minecraft.getInstance().setScreen(this);
            return true;
        }
        return false;
    }

    /**
     * Drawn only when rows overflow the window. For example, with top 64, bottom 180, 8 rows and 5
     * visible, barH is max(12, 116*5/8) = 72 and maxTrack is 44; at scrollIndex 3 of 3, barY is
     * 108, so the thumb ends at 180.
     */
    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int total, int visible, int maxScroll) {
        if (maxScroll <= 0 || total <= visible) {
            return;
        }
        int barX = this.width - 12;
        int barW = 4;
        int barH = Math.max(12, (bottom - top) * visible / total);
        int maxTrack = Math.max(1, bottom - top - barH);
        int barY = top + (int)(((float)scrollIndex / (float)maxScroll) * maxTrack);

        // The dark track is painted first, then the lighter thumb on top of it.
        guiGraphics.fill(barX, top, barX + barW, bottom, 0xFF2B2B2B);
        guiGraphics.fill(barX, barY, barX + barW, barY + barH, 0xFF6B6B6B);
    }
}
