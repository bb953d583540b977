/*
 * Lists the update packages from an update check, each with its version change and changelog in
 * the game language, in a scrollable list, and lets the user apply them. Apply goes through a
 * confirmation screen, then runs DlcUpdateService.applyUpdates on a background thread. The outcome
 * is handed back to the client thread, which opens a missing-files screen, a result screen, or a
 * download screen for content the update added. If any package manifest is hidden, the update is
 * forced: only the apply button exists and Esc does not close the screen. The applying flag
 * disables buttons, closing and Esc while an apply runs.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.client.update.DlcUpdateManifest;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcUpdatePromptScreen extends Screen {
    private final Screen parent;
    private final DlcUpdateService.UpdateCheckResult result;
    /**
     * Computed once in the constructor; true when any package manifest is flagged hidden.
     */
    private final boolean forceUpdate;
    /**
     * Ignored when forceUpdate is true, because init checks the forced layout first.
     */
    private final boolean allowSkipThisUpdate;

    /**
     * Reassigned on every init call; skip and cancel stay null in layouts that lack them, so every
     * use null-checks them.
     */
    private Button applyButton;
    private Button cancelButton;
    private Button skipThisUpdateButton;
    /**
     * Index of the first visible list line, kept within 0..maxScroll by drawUpdateList and
     * mouseScrolled.
     */
    private int scrollIndex = 0;
    /**
     * Set by startApply and not cleared in this class; the screen is replaced once the apply
     * finishes.
     */
    private boolean applying;
    /**
     * Drawn only while applying, in place of the description line.
     */
    private String statusText;

    public DlcUpdatePromptScreen(Screen parent, DlcUpdateService.UpdateCheckResult result) {
        this(parent, result, false);
    }

    public DlcUpdatePromptScreen(Screen parent, DlcUpdateService.UpdateCheckResult result, boolean allowSkipThisUpdate) {
        super(Component.translatable("dlc_manager.update.title"));
        this.parent = parent;
        this.result = result;
        this.forceUpdate = hasHiddenUpdates(result);
        this.allowSkipThisUpdate = allowSkipThisUpdate;
    }

    @Override
    protected void init() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        // Every layout places its buttons on one row 40 pixels above the bottom edge.
        int y = this.height - 40;
        if (forceUpdate) {
            applyButton = Button.builder(Component.translatable("dlc_manager.update.apply"),
                            button -> confirmApply())
                    .bounds(this.width / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                    .build();
            this.addRenderableWidget(applyButton);
            skipThisUpdateButton = null;
            cancelButton = null;
        } else if (allowSkipThisUpdate) {
            int spacing = 6;
            int skipButtonWidth = 108;
            // Example: 120 + 108 + 120 + 2 * 6 = 360 pixels, so on a 480-wide screen the row
            // starts at x = 60.
            int totalWidth = buttonWidth + skipButtonWidth + buttonWidth + spacing * 2;
            int startX = this.width / 2 - totalWidth / 2;
            applyButton = Button.builder(Component.translatable("dlc_manager.update.apply"),
                            button -> confirmApply())
                    .bounds(startX, y, buttonWidth, buttonHeight)
                    .build();
            skipThisUpdateButton = Button.builder(Component.translatable("dlc_manager.self_update.skip_this_update"),
                            button -> skipThisUpdate())
                    .bounds(startX + buttonWidth + spacing, y, skipButtonWidth, buttonHeight)
                    .build();
            cancelButton = Button.builder(Component.translatable("dlc_manager.update.cancel"),
                            button -> Minecraft.getInstance().setScreen(parent))
                    .bounds(startX + buttonWidth + spacing + skipButtonWidth + spacing, y, buttonWidth, buttonHeight)
                    .build();
            this.addRenderableWidget(applyButton);
            this.addRenderableWidget(skipThisUpdateButton);
            this.addRenderableWidget(cancelButton);
        } else {
            // Apply ends 6 pixels left of center and cancel starts 6 pixels right of it, leaving a
            // 12-pixel gap.
            applyButton = Button.builder(Component.translatable("dlc_manager.update.apply"),
                            button -> confirmApply())
                    .bounds(this.width / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                    .build();
            cancelButton = Button.builder(Component.translatable("dlc_manager.update.cancel"),
                            button -> Minecraft.getInstance().setScreen(parent))
                    .bounds(this.width / 2 + 6, y, buttonWidth, buttonHeight)
                    .build();
            skipThisUpdateButton = null;
            this.addRenderableWidget(applyButton);
            this.addRenderableWidget(cancelButton);
        }
    }

    private void skipThisUpdate() {
        // The skip is recorded only when the result has updates; in every case the user returns to
        // the parent screen.
        if (result != null && result.hasUpdates()) {
            DlcUpdateService.skipPromptForUpdate(result);
        }
        Minecraft.getInstance().setScreen(parent);
    }

    private void confirmApply() {
        Component title = Component.translatable("dlc_manager.update.title");
        Component message = Component.translatable("dlc_manager.update.confirm_apply");
        Minecraft.getInstance().setScreen(new ConfirmScreen(
                accepted -> {
                    if (accepted) {
                        // Both answers reopen this same instance, which reruns init and rebuilds
                        // the buttons; the accept branch then starts the apply, whose applying
                        // flag disables the rebuilt buttons.
                        Minecraft.getInstance().setScreen(this);
                        startApply(false);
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

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Setting active every frame keeps buttons disabled after init rebuilds them during an
        // apply.
        if (applyButton != null) {
            applyButton.active = !applying;
        }
        if (cancelButton != null) {
            cancelButton.active = !applying;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.active = !applying;
        }
        int centerX = this.width / 2;
        int y = 20;
        // If any of the vertical offsets used here change (start 20, then 16, 14 and 12), the
        // hard-coded list top in mouseScrolled must change with them.
        int titleX = (this.width - this.font.width(this.getTitle())) / 2;
        guiGraphics.drawString(this.font, this.getTitle(), titleX, y, 0xFFFFFF, false);
        y += 16;
        // Without current version info both parts fall back through normalizeVersion, giving
        // "1.0.0+1.0.0".
        String currentVersion = result.getCurrent() == null
                ? DlcUpdatePromptScreen.this.formatVersionPair("", "")
                : DlcUpdatePromptScreen.this.formatVersionPair(result.getCurrent().getBase(), result.getCurrent().getDlc());
        guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.update.current_full", currentVersion), centerX, y, 0xC8C8C8);

        y += 14;
        if (applying) {
            String text = statusText == null ? "" : statusText;
            guiGraphics.drawCenteredString(this.font, text, centerX, y, 0xE6E6E6);
            y += 12;
        } else {
            guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.update.desc"), centerX, y, 0xE6E6E6);
            y += 12;
        }

        drawUpdateList(guiGraphics, y);
    }

    private void drawUpdateList(GuiGraphics guiGraphics, int startY) {
        // Lines are rebuilt every frame, so a width change rewraps them at once.
        List<FormattedCharSequence> lines = buildUpdateLines();
        int listTop = startY;
        int listBottom = this.height - 70;
        int lineHeight = 12;
        // Example: height 240 gives listBottom 170; with listTop 62 that is 108 / 12 = 9 visible
        // lines, and 20 lines give maxScroll 11.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = lines.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Pulls the index back when the line count drops, such as after a resize rewraps the text
        // into fewer lines.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        int y = listTop;
        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            guiGraphics.drawString(this.font, lines.get(i), 24, y, 0xE6E6E6, false);
            y += lineHeight;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
    }

    private List<FormattedCharSequence> buildUpdateLines() {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // A null result or empty update list yields no lines, so nothing is listed and no scroll
        // bar appears.
        List<DlcUpdatePackage> updates = result == null ? List.of() : result.getUpdates();
        if (updates == null || updates.isEmpty()) {
            return lines;
        }
        String lang = CrossPlatformRuntime.languageCode();
        // Wrap width leaves room for the 24-pixel left indent and the scroll bar, but never goes
        // below 120.
        int maxWidth = Math.max(120, this.width - 56);
        for (DlcUpdatePackage pkg : updates) {
            // A package without manifest or version info produces a bare "- " line.
            String updateLine = "- " + formatUpdateLine(pkg);
            lines.addAll(this.font.split(Component.literal(updateLine), maxWidth));

            String changelog = "";
            if (pkg != null && pkg.getManifest() != null) {
                // The changelog is chosen by the current game language code.
                changelog = pkg.getManifest().resolveChangelog(lang);
            }
            if (changelog != null && !changelog.isBlank()) {
                lines.addAll(this.font.split(Component.translatable("dlc_manager.update.changelog_tooltip_title"), maxWidth));
                lines.addAll(DlcTextFormatter.splitMultiline(this.font, changelog, maxWidth));
            }
            // A blank line separates packages and also counts toward the scroll range.
            lines.add(FormattedCharSequence.EMPTY);
        }
        return lines;
    }

    private String formatUpdateLine(DlcUpdatePackage pkg) {
        if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null) {
            return "";
        }
        DlcUpdateManifest.VersionInfo version = pkg.getManifest().getVersion();
        // Missing or blank parts become "1.0.0" through normalizeVersion.
        String oldBase = normalizeVersion(version.getBase());
        String oldDlc = normalizeVersion(version.getDlcOld());
        String newBase = normalizeVersion(version.getBaseNew());
        String newDlc = normalizeVersion(version.getDlcNew());
        if (newBase == null || newBase.isBlank()) {
            newBase = oldBase;
        }
        if (newDlc == null || newDlc.isBlank()) {
            newDlc = oldDlc;
        }
        String[] compact = compactTransition(oldBase, oldDlc, newBase, newDlc);
        String from = compact[0];
        String to = compact[1];
        // When nothing changed both pairs are equal, so a single "base+dlc" string is shown.
        if (from.equals(to)) {
            return from;
        }
        return from + " -> " + to;
    }

    private String formatVersionPair(String base, String dlc) {
        return normalizeVersion(base) + "+" + normalizeVersion(dlc);
    }

    /**
     * Keeps only the part that changed: base 1.0.0 to 1.1.0 with DLC 2 unchanged gives {"1.0.0",
     * "1.1.0"}; if both change, full pairs such as "1.0.0+2" and "1.1.0+3" are returned.
     */
    private String[] compactTransition(String oldBase, String oldDlc, String newBase, String newDlc) {
        String sourceBase = normalizeVersion(oldBase);
        String sourceDlc = normalizeVersion(oldDlc);
        String targetBase = normalizeVersion(newBase);
        String targetDlc = normalizeVersion(newDlc);

        boolean baseChanged = !sourceBase.equals(targetBase);
        boolean dlcChanged = !sourceDlc.equals(targetDlc);
        if (baseChanged && dlcChanged) {
            return new String[]{
                    formatVersionPair(sourceBase, sourceDlc),
                    formatVersionPair(targetBase, targetDlc)
            };
        }
        if (baseChanged) {
            return new String[]{sourceBase, targetBase};
        }
        if (dlcChanged) {
            return new String[]{sourceDlc, targetDlc};
        }
        return new String[]{
                formatVersionPair(sourceBase, sourceDlc),
                formatVersionPair(targetBase, targetDlc)
        };
    }

    private String normalizeVersion(String value) {
        // Never returns null or blank, so results can be compared and concatenated directly.
        return value == null || value.isBlank() ? "1.0.0" : value.trim();
    }

    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        // Nothing is drawn when every line fits.
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.width - 12;
        int barWidth = 4;
        // Thumb height follows the visible fraction with a 12-pixel minimum; a 108-pixel track
        // with 9 of 20 lines visible gives 48, leaving maxTrack 60, so scrollIndex 11 of 11 puts
        // the thumb at top + 60.
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = (bottom - top);
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int)((float) scrollIndex / maxScroll * maxTrack);
        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Matches the list top computed in render (20 + 16 + 14 + 12)
        int listTop = 62;
        int listBottom = this.height - 70;
        int lineHeight = 12;
        int totalLines = buildUpdateLines().size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll > 0) {
            // A positive deltaY (wheel up) moves one line toward the top; each event moves exactly
            // one line.
            int step = deltaY > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        // When the list fits, the event goes to the default screen handling.
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // A forced update cannot be dismissed with Esc, and no screen can be dismissed mid-apply.
        return !forceUpdate && !applying;
    }
    @Override
    public void onClose() {
        // Close requests are ignored while an apply is running.
        if (!applying) {
            super.onClose();
        }
    }

    /**
     * One hidden manifest makes the whole prompt forced; null packages and manifests are skipped.
     */
    private boolean hasHiddenUpdates(DlcUpdateService.UpdateCheckResult result) {
        if (result == null || result.getUpdates() == null) {
            return false;
        }
        for (DlcUpdatePackage pkg : result.getUpdates()) {
            if (pkg != null && pkg.getManifest() != null && pkg.getManifest().isHidden()) {
                return true;
            }
        }
        return false;
    }

    private void startApply(boolean forceMissing) {
        // Prevents a second concurrent apply if this is reached again while one is running.
        if (applying) {
            return;
        }
        applying = true;
        statusText = Component.translatable("dlc_manager.update.applying").getString();
        if (applyButton != null) {
            applyButton.active = false;
        }
        if (cancelButton != null) {
            cancelButton.active = false;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.active = false;
        }

        // The apply runs off the client thread; Minecraft.execute hands the outcome back so the
        // screen switch happens on the client thread.
        new Thread(() -> {
            // The local result shadows the field, hence the qualified
            // DlcUpdatePromptScreen.this.result for the package list.
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(DlcUpdatePromptScreen.this.result.getUpdates(), forceMissing);
            Minecraft.getInstance().execute(() -> {
                handleApplyResult(result);
            });
        }, "dlc-update-apply").start();
    }

    private void handleApplyResult(DlcUpdateService.UpdateApplyResult result) {
        // Missing files are checked before success; the missing screen receives this check result
        // and the missing paths.
        if (result.isMissing()) {
            Minecraft.getInstance().setScreen(new DlcUpdateMissingScreen(parent, this.result, result.getMissingPaths()));
        } else if (!result.isSuccess()) {
            Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(parent, false, Component.translatable("dlc_manager.update.failed")));
        } else {
            // A download screen, or a direct return to the parent, takes the place of the success
            // screen.
            if (tryShowPostUpdateDownloads(result)) {
                return;
            }
            Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(parent, true, Component.translatable("dlc_manager.update.success")));
        }
    }

    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        // Required additions are checked first; if some were added but none are missing, remote
        // additions are not examined and false is returned, so the success screen is shown.
        if (result.hasRequiredAdd()) {
            List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
            if (!missing.isEmpty()) {
                Minecraft.getInstance().setScreen(new DlcRequiredDownloadScreen(parent, missing));
                return true;
            }
            return false;
        }
        if (result.hasRemoteAdd()) {
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (!missing.isEmpty()) {
                Minecraft.getInstance().setScreen(new DlcRemoteDownloadScreen(parent, missing));
                return true;
            }
            // With remote additions but nothing missing, the user returns straight to the parent
            // and no success screen appears.
            Minecraft.getInstance().setScreen(parent);
            return true;
        }
        return false;
    }

}
