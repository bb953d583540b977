/*
 * Client screen that shows one server entry's DLC update history and lets the user import, push,
 * apply, re-apply or roll back updates on that server. Each time the screen is shown, refreshData
 * fetches the server's update state on a background thread. Back on the client thread it stores
 * the versions, has DlcUpdateRowPlanner turn history and pending updates into rows, and rebuilds
 * the bottom buttons plus one hidden action button per row. drawHistoryList places only the
 * buttons of visible rows on each frame, and a click finds its row by the button's index in
 * actionButtons, so the row lists and actionButtons must stay index-aligned. Every server call
 * runs on its own thread and hands its result back through Minecraft.execute, and import, push,
 * apply and rollback set the applying flag meanwhile.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerUpdateState;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateFilePicker;
import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Row data lives in parallel lists that buildRows replaces together, and buildWidgets replaces
 * every widget field on each call, so a button reference kept across a rebuild points at a removed
 * widget.
 */
public class DlcServerUpdateManagerScreen extends Screen {
    // The automatic pack release check runs only once per game session.
    private static final AtomicBoolean PACK_RELEASE_CHECKED_ONCE = new AtomicBoolean(false);

    private final Screen parent;
    private final DlcServerEntry entry;
    private Button importButton;
    private Button pushUpdateButton;
    private Button urlButton;
    private Button packUpdateCheckButton;
    private Button backButton;
    private int scrollIndex;

    /**
     * These lists are index-aligned, with entry i of each describing row i. They start empty and
     * are swapped for fresh lists only in buildRows, so a click or a frame never sees a
     * half-filled set.
     */
    private List<DlcUpdateMeta> rows = List.of();
    private List<DlcUpdateRowPlanner.Action> rowActions = List.of();
    private List<String> rollbackTargets = List.of();
    private List<String> actionOld = List.of();
    private List<String> actionNew = List.of();
    private List<String> displayOld = List.of();
    private List<String> displayNew = List.of();
    /**
     * Holds one button per row, at the same index as the row. The click handler relies on that
     * position to find the row it acts on.
     */
    private final List<Button> actionButtons = new ArrayList<>();

    private String currentVersion = "";
    private String baseVersion = "";
    /**
     * Comes straight from the server state and may be null. It is shown in the rollback info line
     * only when rolledBackMode is true.
     */
    private String rollbackFrom;
    private boolean rolledBackMode;
    private boolean hasVisibleUpdates;
    private boolean loading;
    private boolean loadFailed;
    private boolean applying;
    private String packUpdateRepoUrl = "";
    private String packModpackUrl = "";

    public DlcServerUpdateManagerScreen(Screen parent, DlcServerEntry entry) {
        super(Component.translatable("dlc_manager.update.manager_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void init() {
        // Minecraft calls init each time the screen is set or resized, so returning to this screen
        // or resizing the window triggers a fresh fetch from the server.
        refreshData();
    }

    /**
     * Resets every flag and row list before fetching, so the screen shows the checking message
     * with no row buttons until the new state arrives.
     */
    void refreshData() {
        loading = true;
        loadFailed = false;
        applying = false;
        rows = List.of();
        rowActions = List.of();
        rollbackTargets = List.of();
        actionOld = List.of();
        actionNew = List.of();
        displayOld = List.of();
        displayNew = List.of();
        // Builds the widgets straight away with the empty rows, so the bottom buttons are usable
        // while the fetch runs.
        buildWidgets();

        new Thread(() -> {
            DlcServerUpdateState state;
            try {
                // Any exception, including a timeout, becomes a null state, which the UI branch
                // below shows as the failed message.
                state = DlcServerConnection.fetchUpdateState(entry, 8000);
            } catch (Exception ignored) {
                state = null;
            }
            boolean runPackUpdateCheck = false;
            DlcPackReleaseUpdateService.CheckResult packUpdateResult = null;
            if (state != null) {
                // Only a successful fetch can claim the one-time flag, so an unreachable server
                // does not use up the automatic release check. The flag is claimed even when no
                // repo is configured, in which case the check below is skipped for the rest of the
                // session.
                runPackUpdateCheck = PACK_RELEASE_CHECKED_ONCE.compareAndSet(false, true);
            }
            if (state != null
                    && runPackUpdateCheck
                    && state.updateGithubRepo != null
                    && !state.updateGithubRepo.isBlank()) {
                // Runs the release check on this background thread as well, so the network call
                // never blocks rendering.
                packUpdateResult = DlcPackReleaseUpdateService.checkForUpdates(
                        state.modpackUrl,
                        state.updateGithubRepo,
                        state.baseVersion,
                        state.dlcVersion,
                        DlcPackReleaseUpdateService.Side.SERVER
                );
            }
            // Copies into effectively final locals because the lambda passed to execute cannot
            // capture the reassigned variables.
            DlcServerUpdateState finalState = state;
            boolean finalRunPackUpdateCheck = runPackUpdateCheck;
            DlcPackReleaseUpdateService.CheckResult finalPackUpdateResult = packUpdateResult;
            // Minecraft.execute queues the block on the client thread, where every field and
            // widget change happens, so rendering never sees a half-updated screen.
            Minecraft.getInstance().execute(() -> {
                loading = false;
                if (finalState == null) {
                    loadFailed = true;
                    buildWidgets();
                    return;
                }
                loadFailed = false;
                // Null versions become empty strings here. normalizeVersion later shows them as
                // 1.0.0 wherever a version pair is formatted.
                baseVersion = finalState.baseVersion == null ? "" : finalState.baseVersion;
                currentVersion = finalState.dlcVersion == null ? "" : finalState.dlcVersion;
                packUpdateRepoUrl = finalState.updateGithubRepo == null ? "" : finalState.updateGithubRepo.trim();
                packModpackUrl = finalState.modpackUrl == null ? "" : finalState.modpackUrl.trim();
                rollbackFrom = finalState.rollbackFrom;
                // rolledBackMode has to be set before buildRows, because the planner receives it
                // to decide which rows and actions to produce.
                rolledBackMode = DlcUpdateService.isRollbackMarkerActive(rollbackFrom, baseVersion, currentVersion);
                buildRows(finalState);
                // Rebuilt after buildRows so there is one action button for each new row, and so
                // the pack check button picks up the freshly stored repo URL.
                buildWidgets();
                if (finalRunPackUpdateCheck
                        && finalPackUpdateResult != null
                        && finalPackUpdateResult.hasUpdate()) {
                    // Opens the release screen with this screen as its parent, but only for the
                    // automatic check claimed above and only when an update exists.
                    Minecraft.getInstance().setScreen(new DlcPackReleaseUpdateScreen(this, finalPackUpdateResult, entry));
                }
            });
        }, "dlc-server-update-refresh").start();
    }

    /**
     * Copies the planner's UpdateRow objects into the separate per-field lists the rest of the
     * screen reads by index.
     */
    private void buildRows(DlcServerUpdateState state) {
        DlcUpdateRowPlanner.PlanResult plan = DlcUpdateRowPlanner.planServerRows(
                state.history,
                state.updates,
                rolledBackMode,
                baseVersion,
                currentVersion
        );
        // Each list is presized to the row count and filled in the same loop, so all seven lists
        // have the same length.
        List<DlcUpdateMeta> newRows = new ArrayList<>(plan.rows.size());
        List<DlcUpdateRowPlanner.Action> newActions = new ArrayList<>(plan.rows.size());
        List<String> newRollbackTargets = new ArrayList<>(plan.rows.size());
        List<String> newActionOld = new ArrayList<>(plan.rows.size());
        List<String> newActionNew = new ArrayList<>(plan.rows.size());
        List<String> newDisplayOld = new ArrayList<>(plan.rows.size());
        List<String> newDisplayNew = new ArrayList<>(plan.rows.size());
        for (DlcUpdateRowPlanner.UpdateRow row : plan.rows) {
            newRows.add(row.meta);
            newActions.add(row.action);
            newRollbackTargets.add(row.rollbackTarget);
            newActionOld.add(row.oldVersion);
            newActionNew.add(row.newVersion);
            newDisplayOld.add(row.displayOldVersion);
            newDisplayNew.add(row.displayNewVersion);
        }
        // The new lists are assigned only after the loop has finished, so the field lists always
        // belong to the same plan.
        hasVisibleUpdates = plan.hasVisibleUpdates;
        rows = newRows;
        rowActions = newActions;
        rollbackTargets = newRollbackTargets;
        actionOld = newActionOld;
        actionNew = newActionNew;
        displayOld = newDisplayOld;
        displayNew = newDisplayNew;
    }

    /**
     * Rebuilds everything from scratch. clearWidgets drops the old bottom and row buttons, which
     * is why actionButtons is cleared and refilled below.
     */
    private void buildWidgets() {
        clearWidgets();
        int buttonCount = 5;
        int sidePadding = 12;
        int gap = 8;
        // Example with width 854: available is 830, the slot is (830 - 32) / 5 = 159, capped to
        // 110, the total is 582 and startX is 136. With width 150, available is floored to 200,
        // which gives 33, raised to 40. startX then becomes 12 and the 232-pixel strip runs past
        // the right edge.
        int available = Math.max(200, width - sidePadding * 2);
        int buttonWidth = Math.min(110, Math.max(40, (available - gap * (buttonCount - 1)) / buttonCount));
        int buttonHeight = 20;
        int y = height - 40;
        int totalWidth = buttonWidth * buttonCount + gap * (buttonCount - 1);
        int startX = Math.max(sidePadding, (width - totalWidth) / 2);

        importButton = Button.builder(Component.translatable("dlc_manager.update.import"), b -> importUpdate())
                .bounds(startX, y, buttonWidth, buttonHeight)
                .build();
        int pushX = startX + buttonWidth + gap;
        pushUpdateButton = Button.builder(
                        Component.translatable("dlc_manager.server.update_push"),
                        b -> pushUpdates()
                )
                .bounds(pushX, y, buttonWidth, buttonHeight)
                .build();
        int urlX = pushX + buttonWidth + gap;
        urlButton = Button.builder(
                        Component.translatable("dlc_manager.update.import_url"),
                        b -> Minecraft.getInstance().setScreen(new DlcServerUpdateUrlScreen(this, entry))
                )
                .bounds(urlX, y, buttonWidth, buttonHeight)
                .build();
        int packCheckX = urlX + buttonWidth + gap;
        packUpdateCheckButton = Button.builder(
                        Component.translatable("dlc_manager.pack_update.check_button"),
                        b -> checkPackUpdate()
                )
                .bounds(packCheckX, y, buttonWidth, buttonHeight)
                .build();
        // Disabled when the server state gave no repo, which also covers the initial loading
        // build, where the field is still empty or holds the previous value.
        packUpdateCheckButton.active = !packUpdateRepoUrl.isBlank();
        int backX = packCheckX + buttonWidth + gap;
        backButton = Button.builder(Component.translatable("gui.back"), b -> Minecraft.getInstance().setScreen(parent))
                .bounds(backX, y, buttonWidth, buttonHeight)
                .build();

        addRenderableWidget(importButton);
        addRenderableWidget(pushUpdateButton);
        addRenderableWidget(urlButton);
        addRenderableWidget(packUpdateCheckButton);
        addRenderableWidget(backButton);

        actionButtons.clear();
        for (int i = 0; i < rows.size(); i++) {
            // Falls back to NONE if rowActions were ever shorter than rows. Both NONE and ROLLBACK
            // take the default rollback label.
            DlcUpdateRowPlanner.Action action = i < rowActions.size() ? rowActions.get(i) : DlcUpdateRowPlanner.Action.NONE;
            Component label = switch (action) {
                case REUPDATE -> Component.translatable("dlc_manager.update.reapply");
                case UPDATE -> Component.translatable("dlc_manager.update.apply");
                default -> Component.translatable("dlc_manager.update.rollback");
            };
            // These widths must match btnW in drawHistoryList, which recomputes them to
            // right-align the button against the screen edge.
            int rowActionWidth = (action == DlcUpdateRowPlanner.Action.REUPDATE || action == DlcUpdateRowPlanner.Action.UPDATE) ? 80 : 50;
            Button actionButton = Button.builder(label, b -> {
                        // The row is found by the button's position when clicked, and it reads the
                        // current lists, not values captured when the button was built. Bounds
                        // checks turn any mismatch into a no-op or null arguments.
                        int buttonIndex = actionButtons.indexOf(b);
                        if (buttonIndex >= 0 && buttonIndex < rowActions.size()) {
                            DlcUpdateRowPlanner.Action selectedAction = rowActions.get(buttonIndex);
                            String selectedOldVersion = buttonIndex < actionOld.size() ? actionOld.get(buttonIndex) : null;
                            String selectedNewVersion = buttonIndex < actionNew.size() ? actionNew.get(buttonIndex) : null;
                            String selectedRollbackTarget = buttonIndex < rollbackTargets.size() ? rollbackTargets.get(buttonIndex) : null;
                            DlcUpdateMeta selectedRow = buttonIndex < rows.size() ? rows.get(buttonIndex) : null;
                            String selectedBaseOld = selectedRow == null ? null : selectedRow.getBaseOld();
                            String selectedBaseNew = selectedRow == null ? null : selectedRow.getBaseNew();

                            // Each action opens a confirmation screen first, and no server request
                            // is made until the user accepts.
                            if (selectedAction == DlcUpdateRowPlanner.Action.ROLLBACK) {
                                confirmRollback(selectedRollbackTarget);
                            } else if (selectedAction == DlcUpdateRowPlanner.Action.REUPDATE) {
                                confirmReupdate(selectedBaseOld, selectedOldVersion, selectedBaseNew, selectedNewVersion);
                            } else if (selectedAction == DlcUpdateRowPlanner.Action.UPDATE) {
                                confirmApply(selectedBaseOld, selectedOldVersion, selectedBaseNew, selectedNewVersion);
                            }
                        }
                    })
                    // Placed off-screen until the list layout positions it.
                    .bounds(-10000, -10000, rowActionWidth, 16)
                    .build();
            // Starts hidden. drawHistoryList shows and places it on the first frame if its row is
            // visible and has an action.
            actionButton.visible = false;
            addRenderableWidget(actionButton);
            actionButtons.add(actionButton);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first by super.render, and the text and list are painted on top
        // afterwards.
        super.render(g, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        // The header lines advance y as 20, 36, 50 and then 64, plus 12 for each optional line.
        // mouseScrolled repeats this arithmetic, so changing a step here means changing it there
        // too.
        int y = 20;

        g.drawCenteredString(this.font, getTitle(), centerX, y, 0xFFFFFF);
        y += 16;
        g.drawCenteredString(this.font, Component.translatable("dlc_manager.update.base", baseVersion), centerX, y, 0xC8C8C8);
        y += 14;
        g.drawCenteredString(this.font, Component.translatable("dlc_manager.update.current", currentVersion), centerX, y, 0xC8C8C8);
        y += 14;
        if (rolledBackMode) {
            // Shows the version pair the server now runs, with blank parts shown as 1.0.0, next to
            // the version it was rolled back from.
            String rollbackTarget = normalizeVersion(baseVersion) + "+" + normalizeVersion(currentVersion);
            g.drawCenteredString(this.font, Component.translatable("dlc_manager.update.rollback_info", rollbackFrom, rollbackTarget), centerX, y, 0xE6E6E6);
            y += 12;
        }
        if (hasVisibleUpdates) {
            g.drawCenteredString(this.font, Component.translatable("dlc_manager.update.desc"), centerX, y, 0xE6E6E6);
            y += 12;
        }

        drawHistoryList(g, y, mouseX, mouseY);
    }

    private void drawHistoryList(GuiGraphics g, int listTop, int mouseX, int mouseY) {
        // Example with height 480 and listTop 64: (420 - 64) / 20 gives 17 visible rows, so 30
        // rows give a maxScroll of 13.
        int listBottom = this.height - 60;
        int rowHeight = 20;
        int size = rows.size();
        int visibleRows = Math.max(1, (listBottom - listTop) / rowHeight);
        int maxScroll = Math.max(0, size - visibleRows);
        // The clamp runs before the early returns, so a refresh that shrinks the list cannot leave
        // scrollIndex past the end.
        if (scrollIndex > maxScroll) scrollIndex = maxScroll;

        // While loading or after a failure the rows are empty and the buttons were rebuilt with
        // none, so returning early leaves no row buttons to place.
        if (loading) {
            g.drawCenteredString(this.font, Component.translatable("dlc_manager.server.update_checking"), width / 2, (listTop + listBottom) / 2, 0xC8C8C8);
            return;
        }
        if (loadFailed) {
            g.drawCenteredString(this.font, Component.translatable("dlc_manager.server.update_failed"), width / 2, (listTop + listBottom) / 2, 0xFF7777);
            return;
        }
        if (rows.isEmpty()) {
            g.drawCenteredString(this.font, Component.translatable("dlc_manager.server.update_empty"), width / 2, (listTop + listBottom) / 2, 0xC8C8C8);
            return;
        }

        int y = listTop;
        int end = Math.min(size, scrollIndex + visibleRows);
        for (int i = scrollIndex; i < end; i++) {
            DlcUpdateMeta meta = rows.get(i);
            String baseOld = meta == null ? null : meta.getBaseOld();
            String dlcOld = meta == null ? null : meta.getDlcOld();
            String baseNew = meta == null ? null : meta.getBaseNew();
            String dlcNew = meta == null ? null : meta.getDlcNew();
            // A blank new version means that part did not change, so the old value is used for the
            // fallback text.
            if (baseNew == null || baseNew.isBlank()) {
                baseNew = baseOld;
            }
            if (dlcNew == null || dlcNew.isBlank()) {
                dlcNew = dlcOld;
            }
            // The planner's display strings are preferred. The normalized base+dlc pair is only a
            // fallback if those lists were shorter.
            String left = i < displayOld.size() ? displayOld.get(i) : (normalizeVersion(baseOld) + "+" + normalizeVersion(dlcOld));
            String right = i < displayNew.size() ? displayNew.get(i) : (normalizeVersion(baseNew) + "+" + normalizeVersion(dlcNew));
            String text = left + " -> " + right;
            // Re-apply rows get the translated rolled-back suffix appended after the arrow text.
            if (i < rowActions.size() && rowActions.get(i) == DlcUpdateRowPlanner.Action.REUPDATE) {
                text += " " + Component.translatable("dlc_manager.update.rolled_back").getString();
            }
            g.drawString(this.font, text, 24, y + 6, 0xE6E6E6, false);

            int btnW = (i < rowActions.size()
                    && (rowActions.get(i) == DlcUpdateRowPlanner.Action.REUPDATE
                    || rowActions.get(i) == DlcUpdateRowPlanner.Action.UPDATE)) ? 80 : 50;
            int btnH = 16;
            int btnX = width - 24 - btnW;
            int btnY = y + 2;
            if (i >= 0 && i < actionButtons.size()) {
                Button actionButton = actionButtons.get(i);
                DlcUpdateRowPlanner.Action action = i < rowActions.size() ? rowActions.get(i) : DlcUpdateRowPlanner.Action.NONE;
                // Rows without an action, and all rows while a request is running, get their
                // button hidden and parked off-screen, so it cannot be clicked.
                boolean enabled = action != DlcUpdateRowPlanner.Action.NONE && !applying;
                actionButton.visible = enabled;
                actionButton.active = enabled;
                if (enabled) {
                    actionButton.setX(btnX);
                    actionButton.setY(btnY);
                } else {
                    actionButton.setX(-10000);
                    actionButton.setY(-10000);
                }
            }
            y += rowHeight;
        }

        // Hide buttons of rows scrolled out of view.
        for (int i = 0; i < actionButtons.size(); i++) {
            if (i < scrollIndex || i >= end) {
                Button actionButton = actionButtons.get(i);
                actionButton.visible = false;
                actionButton.setX(-10000);
                actionButton.setY(-10000);
            }
        }
        // The tooltip is drawn after the rows and buttons so that it appears on top of them.
        renderChangelogTooltip(g, listTop, listBottom, rowHeight, size, visibleRows, mouseX, mouseY, rows);

        drawScrollBar(g, listTop, listBottom, size, visibleRows, maxScroll);
    }

    private void renderChangelogTooltip(
            GuiGraphics g,
            int listTop,
            int listBottom,
            int rowHeight,
            int totalRows,
            int visibleRows,
            int mouseX,
            int mouseY,
            List<DlcUpdateMeta> displayedRows
    ) {
        // Without rows there is nothing to hover, and the index math below would have no row to
        // return.
        if (displayedRows == null || displayedRows.isEmpty()) {
            return;
        }
        if (mouseY < listTop || mouseY > listBottom) {
            return;
        }
        // Example: listTop 64, rowHeight 20, mouseY 100 gives (100 - 64) / 20 = 1, so the hovered
        // row is scrollIndex + 1. The checks below drop hovers past the last row or below the
        // visible window.
        int row = scrollIndex + Math.max(0, (mouseY - listTop) / rowHeight);
        if (row < scrollIndex || row >= displayedRows.size() || row >= scrollIndex + visibleRows) {
            return;
        }
        DlcUpdateMeta selected = displayedRows.get(row);
        String lang = CrossPlatformRuntime.languageCode();
        // The changelog is picked for the game's current language code. A null row or a blank
        // result shows no tooltip.
        String changelog = selected == null ? "" : selected.resolveChangelog(lang);
        if (changelog == null || changelog.isBlank()) {
            return;
        }

        // Wraps at 60 pixels narrower than the screen, but never below 120 pixels even on tiny
        // windows.
        int tooltipMaxWidth = Math.max(120, this.width - 60);
        List<FormattedCharSequence> tooltip = new ArrayList<>();
        tooltip.addAll(this.font.split(Component.translatable("dlc_manager.update.changelog_tooltip_title"), tooltipMaxWidth));
        // The title lines come first, then the changelog split into lines and each wrapped to the
        // same width.
        tooltip.addAll(DlcTextFormatter.splitMultiline(this.font, changelog, tooltipMaxWidth));
        g.renderTooltip(this.font, tooltip, mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Matches the list top computed in render().
        int listTop = 64 + (rolledBackMode ? 12 : 0) + (hasVisibleUpdates ? 12 : 0);
        int listBottom = height - 60;
        int rowHeight = 20;
        int size = rows.size();
        // This local shadows the rows field. From here on, rows means the visible row count, not
        // the list.
        int rows = Math.max(1, (listBottom - listTop) / rowHeight);
        int maxScroll = Math.max(0, size - rows);
        if (maxScroll > 0) {
            // A positive deltaY, a wheel roll upward, moves one row toward the top. The result is
            // clamped to 0..maxScroll.
            int delta = deltaY > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + delta));
            return true;
        }
        // Only lists that can scroll consume the event. Otherwise it passes on to the default
        // handling.
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    private void confirmRollback(String targetVersion) {
        // A missing target opens no dialog, so the click does nothing.
        if (targetVersion == null || targetVersion.isBlank()) {
            return;
        }
        Component title = Component.translatable("dlc_manager.update.manager_title");
        Component text = Component.translatable("dlc_manager.update.confirm_rollback", targetVersion);
        Minecraft.getInstance().setScreen(new ConfirmScreen(
                accepted -> {
                    if (accepted) {
                        startRollback(targetVersion);
                    } else {
                        // Declining returns here, which runs init and so fetches the state again.
                        Minecraft.getInstance().setScreen(this);
                    }
                },
                title,
                text,
                Component.translatable("dlc_manager.confirm_yes"),
                Component.translatable("dlc_manager.confirm_no")
        ));
    }

    private void confirmReupdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        // The confirmation shows only the part that changes, for example 2.0 -> 2.1 when only the
        // DLC version moves.
        String[] formatted = compactTransition(baseOld, dlcOld, baseNew, dlcNew);
        Component title = Component.translatable("dlc_manager.update.manager_title");
        Component text = Component.translatable("dlc_manager.update.confirm_reapply", formatted[0], formatted[1]);
        Minecraft.getInstance().setScreen(new ConfirmScreen(
                accepted -> {
                    if (accepted) {
                        startApply(baseOld, dlcOld, baseNew, dlcNew);
                    } else {
                        Minecraft.getInstance().setScreen(this);
                    }
                },
                title,
                text,
                Component.translatable("dlc_manager.confirm_yes"),
                Component.translatable("dlc_manager.confirm_no")
        ));
    }

    private void confirmApply(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        Component title = Component.translatable("dlc_manager.update.manager_title");
        // Unlike re-apply, this prompt takes no version arguments, although the same four values
        // are passed on to startApply.
        Component text = Component.translatable("dlc_manager.update.confirm_apply");
        Minecraft.getInstance().setScreen(new ConfirmScreen(
                accepted -> {
                    if (accepted) {
                        startApply(baseOld, dlcOld, baseNew, dlcNew);
                    } else {
                        Minecraft.getInstance().setScreen(this);
                    }
                },
                title,
                text,
                Component.translatable("dlc_manager.confirm_yes"),
                Component.translatable("dlc_manager.confirm_no")
        ));
    }

    private void startRollback(String targetVersion) {
        // Disables the buttons before the request starts, so a second action cannot be sent while
        // this one runs.
        setApplying(true);
        new Thread(() -> {
            DlcServerConnection.UpdateResponse response;
            try {
                response = DlcServerConnection.rollbackUpdate(entry, 8000, targetVersion);
            } catch (Exception ignored) {
                response = null;
            }
            DlcServerConnection.UpdateResponse finalResponse = response;
            // The result is handed to the client thread, and a null response from an exception
            // counts as a failure there.
            Minecraft.getInstance().execute(() -> handleUpdateResult(finalResponse));
        }, "dlc-server-update-rollback").start();
    }

    private void startApply(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        setApplying(true);
        new Thread(() -> {
            DlcServerConnection.UpdateResponse response;
            try {
                response = DlcServerConnection.applyUpdate(entry, 8000, baseOld, dlcOld, baseNew, dlcNew);
            } catch (Exception ignored) {
                response = null;
            }
            DlcServerConnection.UpdateResponse finalResponse = response;
            Minecraft.getInstance().execute(() -> handleUpdateResult(finalResponse));
        }, "dlc-server-update-apply").start();
    }

    /**
     * Re-enables the buttons first, so they are usable whichever screen is shown next.
     */
    private void handleUpdateResult(DlcServerConnection.UpdateResponse resp) {
        setApplying(false);
        // A null or not-ok response shows the push-failed result screen, with this screen as its
        // parent.
        if (resp == null || !resp.ok) {
            Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(this, false,
                    Component.translatable("dlc_manager.server.update_push_failed")));
            return;
        }
        Component title = Component.translatable("dlc_manager.update.manager_title");
        Component text = Component.translatable("dlc_manager.server.update.restart");
        Minecraft.getInstance().setScreen(new ConfirmScreen(
                accepted -> {
                    if (accepted) {
                        // Restarting is optional. Choosing later refreshes the data and returns to
                        // this screen.
                        restartServer();
                    } else {
                        refreshData();
                        Minecraft.getInstance().setScreen(this);
                    }
                },
                title,
                text,
                Component.translatable("dlc_manager.restart_now"),
                Component.translatable("dlc_manager.restart_later")
        ));
    }

    private void restartServer() {
        // Restart errors are ignored. Either way the screen refreshes and comes back, so a failed
        // restart shows only through the fetched state.
        new Thread(() -> {
            try {
                DlcServerConnection.restartServer(entry, 8000);
            } catch (Exception ignored) {
            }
            Minecraft.getInstance().execute(() -> {
                refreshData();
                Minecraft.getInstance().setScreen(this);
            });
        }, "dlc-server-restart").start();
    }

    private void setApplying(boolean value) {
        applying = value;
        // The null checks cover calls made before buildWidgets has ever run. The pack check button
        // is not touched here; checkPackUpdate manages it itself.
        if (importButton != null) importButton.active = !value;
        if (urlButton != null) urlButton.active = !value;
        if (pushUpdateButton != null) pushUpdateButton.active = !value;
        if (backButton != null) backButton.active = !value;
        for (Button actionButton : actionButtons) {
            actionButton.active = !value;
        }
    }

    private void importUpdate() {
        // The guard stops an import while a request or fetch is running. The file picker returning
        // null counts as a cancel.
        if (applying || loading) return;
        Path zip = DlcUpdateFilePicker.pickAnyFile(Component.translatable("dlc_manager.update.import").getString());
        if (zip == null) return;
        setApplying(true);
        new Thread(() -> {
            boolean ok;
            try {
                // Sends the chosen file to the server. Any exception counts as a failed import.
                ok = DlcServerConnection.importUpdatePackage(entry, 8000, zip);
            } catch (Exception ignored) {
                ok = false;
            }
            boolean result = ok;
            Minecraft.getInstance().execute(() -> {
                setApplying(false);
                if (!result) {
                    Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(this, false,
                            Component.translatable("dlc_manager.update.failed")));
                    return;
                }
                // A successful import refetches the state and shows this screen again, so the new
                // update appears in the list.
                refreshData();
                Minecraft.getInstance().setScreen(this);
            });
        }, "dlc-server-update-import").start();
    }

    private void checkPackUpdate() {
        // Nothing to check without a configured repo; the button is disabled in that case anyway.
        if (packUpdateRepoUrl == null || packUpdateRepoUrl.isBlank()) {
            return;
        }
        if (packUpdateCheckButton != null) {
            packUpdateCheckButton.active = false;
        }
        // Blank versions default to 1.0.0 as in normalizeVersion, but non-blank values are passed
        // on untrimmed.
        String base = baseVersion == null || baseVersion.isBlank() ? "1.0.0" : baseVersion;
        String dlc = currentVersion == null || currentVersion.isBlank() ? "1.0.0" : currentVersion;
        new Thread(() -> {
            DlcPackReleaseUpdateService.CheckResult result;
            try {
                result = DlcPackReleaseUpdateService.checkForUpdates(
                        packModpackUrl,
                        packUpdateRepoUrl,
                        base,
                        dlc,
                        DlcPackReleaseUpdateService.Side.SERVER
                );
            } catch (Exception ignored) {
                result = null;
            }
            DlcPackReleaseUpdateService.CheckResult finalResult = result;
            Minecraft.getInstance().execute(() -> {
                if (packUpdateCheckButton != null) {
                    // Re-enabled on the client thread once the check ends, whatever its outcome.
                    packUpdateCheckButton.active = !packUpdateRepoUrl.isBlank();
                }
                if (finalResult != null && finalResult.hasUpdate()) {
                    Minecraft.getInstance().setScreen(new DlcPackReleaseUpdateScreen(this, finalResult, entry));
                    return;
                }
                // An error message gives a failure toast. A null result from an exception has no
                // error text, so it falls through to the no-updates toast.
                if (finalResult != null && finalResult.error != null && !finalResult.error.isBlank()) {
                    showToast(
                            Component.translatable("dlc_manager.update.manager_title"),
                            Component.translatable("dlc_manager.pack_update.check_failed", finalResult.error)
                    );
                    return;
                }
                showToast(
                        Component.translatable("dlc_manager.update.manager_title"),
                        Component.translatable("dlc_manager.pack_update.no_updates")
                );
            });
        }, "dlc-server-pack-update-check-manual").start();
    }

    private void showToast(Component title, Component body) {
        Minecraft mc = Minecraft.getInstance();
        // addOrUpdate replaces a toast already showing under the same id instead of stacking a new
        // one.
        SystemToast.addOrUpdate(
                mc.getToasts(),
                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                title,
                body
        );
    }

    private void pushUpdates() {
        if (applying || loading) return;
        // Pushes the local update folder, which must exist as a directory.
        Path localUpdateDir = DlcPathConfig.getDlcRoot().resolve("update");
        if (!Files.isDirectory(localUpdateDir)) {
            Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(this, false,
                    Component.translatable("dlc_manager.server.update_push_failed")));
            return;
        }
        Path runRoot = DlcPaths.gameDir();
        // Path.startsWith compares whole name elements, so the folder must sit inside the game
        // directory to have a relative path to send.
        if (!localUpdateDir.startsWith(runRoot)) {
            Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(this, false,
                    Component.translatable("dlc_manager.server.update_push_failed")));
            return;
        }
        // Example: <game>/dlc/update becomes dlc/update, with backslashes turned into forward
        // slashes so Windows paths are sent in the same form.
        String relPath = runRoot.relativize(localUpdateDir).toString().replace('\\', '/');
        // The path is blank only if the update folder is the game directory itself.
        if (relPath.isBlank()) {
            Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(this, false,
                    Component.translatable("dlc_manager.update.failed")));
            return;
        }
        setApplying(true);
        new Thread(() -> {
            boolean ok;
            try {
                // Uses a longer timeout than the other requests, since it transfers the whole
                // folder.
                ok = DlcServerConnection.push(
                        entry,
                        20000,
                        List.of(),
                        List.of(relPath),
                        "overwrite"
                );
            } catch (IOException ignored) {
                ok = false;
            }
            boolean result = ok;
            Minecraft.getInstance().execute(() -> {
                setApplying(false);
                if (!result) {
                    Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(this, false,
                            Component.translatable("dlc_manager.server.update_push_failed")));
                    return;
                }
                // A successful push refetches the server state and shows this screen again.
                refreshData();
                Minecraft.getInstance().setScreen(this);
            });
        }, "dlc-server-update-push").start();
    }

    private void drawScrollBar(GuiGraphics g, int listTop, int listBottom, int size, int visibleRows, int maxScroll) {
        // No bar is drawn when every row fits.
        if (size <= visibleRows) return;
        int x = width - 18;
        int w = 6;
        int trackH = listBottom - listTop;
        // Example: a track of 356 with 17 of 30 rows visible gives a thumb of 356 * 17 / 30 = 201.
        // At scrollIndex 13, with maxScroll 13, it sits at listTop + 155 and ends at listBottom.
        int thumbH = Math.max(20, (trackH * visibleRows) / Math.max(1, size));
        int thumbY = listTop + ((trackH - thumbH) * scrollIndex) / Math.max(1, maxScroll);
        g.fill(x, listTop, x + w, listBottom, 0xFF3B3B3B);
        g.fill(x, thumbY, x + w, thumbY + thumbH, 0xFF9B9B9B);
    }

    private static String normalizeVersion(String value) {
        // Null and blank values both become 1.0.0, and other values are trimmed, so pairs always
        // show two parts.
        return value == null || value.isBlank() ? "1.0.0" : value.trim();
    }

    private static String[] compactTransition(String oldBase, String oldDlc, String newBase, String newDlc) {
        String leftBase = normalizeVersion(oldBase);
        String leftDlc = normalizeVersion(oldDlc);
        // A blank new part falls back to the old one, so it counts as unchanged.
        String rightBase = normalizeVersion(newBase == null || newBase.isBlank() ? leftBase : newBase);
        String rightDlc = normalizeVersion(newDlc == null || newDlc.isBlank() ? leftDlc : newDlc);

        boolean baseChanged = !leftBase.equals(rightBase);
        boolean dlcChanged = !leftDlc.equals(rightDlc);
        // Example: 1.0+2.0 to 1.0+2.1 changes only the DLC part, so the result is 2.0 and 2.1.
        // When both parts change, or neither does, the full base+dlc pairs are returned.
        if (baseChanged && dlcChanged) {
            return new String[]{leftBase + "+" + leftDlc, rightBase + "+" + rightDlc};
        }
        if (baseChanged) {
            return new String[]{leftBase, rightBase};
        }
        if (dlcChanged) {
            return new String[]{leftDlc, rightDlc};
        }
        return new String[]{leftBase + "+" + leftDlc, rightBase + "+" + rightDlc};
    }
}
