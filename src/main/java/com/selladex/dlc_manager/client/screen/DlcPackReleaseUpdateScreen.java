/*
 * Shows a pack release update prompt with the base and DLC version lines, a combined changelog,
 * and buttons to open the modpack page, download, skip, or skip this update. The constructor picks
 * the client or server side from whether a server entry is given. init lays out the buttons, and
 * render redraws the text and re-syncs button states on every call. A download runs on a
 * background thread that reports through onProgress and hands its result back to the client thread
 * for finishDownload. cancelRequested is shared between the download button and the worker's
 * cancel check.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Dedicated one-click pack release UI.
 */
public class DlcPackReleaseUpdateScreen extends Screen {
    /**
     * Screen returned to on skip, after a finished server download, and after a client download
     * that finds no further updates.
     */
    private final Screen parent;
    private final DlcPackReleaseUpdateService.CheckResult checkResult;
    private final DlcServerEntry serverEntry;
    private final DlcPackReleaseUpdateService.Side side;
    /**
     * Honoured only on the client side; init ignores it when a server entry is present.
     */
    private final boolean allowSkipThisUpdate;
    private Button openButton;
    private Button downloadButton;
    private Button skipButton;
    private Button skipThisUpdateButton;

    /**
     * These fields are volatile because render reads them on the client thread, while progress and
     * statusText are written from the download thread through onProgress.
     */
    private volatile boolean downloading;
    private volatile float progress;
    private volatile String statusText = "";
    private volatile String errorText = "";
    /**
     * Set when the download button is clicked during a download and polled by the worker through
     * cancelRequested::get; startDownload resets it for each new run.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    public DlcPackReleaseUpdateScreen(Screen parent, DlcPackReleaseUpdateService.CheckResult checkResult) {
        this(parent, checkResult, null, false);
    }

    public DlcPackReleaseUpdateScreen(Screen parent,
                                      DlcPackReleaseUpdateService.CheckResult checkResult,
                                      boolean allowSkipThisUpdate) {
        this(parent, checkResult, null, allowSkipThisUpdate);
    }

    /**
     * Supplying a server entry makes this a server-side screen.
     */
    public DlcPackReleaseUpdateScreen(Screen parent, DlcPackReleaseUpdateService.CheckResult checkResult, DlcServerEntry serverEntry) {
        this(parent, checkResult, serverEntry, false);
    }

    public DlcPackReleaseUpdateScreen(Screen parent,
                                      DlcPackReleaseUpdateService.CheckResult checkResult,
                                      DlcServerEntry serverEntry,
                                      boolean allowSkipThisUpdate) {
        super(Component.translatable("dlc_manager.pack_update.title"));
        this.parent = parent;
        // A null result is replaced with an empty CheckResult, so later field reads and
        // canDownload calls never dereference null.
        this.checkResult = checkResult == null ? new DlcPackReleaseUpdateService.CheckResult() : checkResult;
        this.serverEntry = serverEntry;
        // A null server entry means CLIENT; anything else means SERVER.
        this.side = serverEntry == null ? DlcPackReleaseUpdateService.Side.CLIENT : DlcPackReleaseUpdateService.Side.SERVER;
        this.allowSkipThisUpdate = allowSkipThisUpdate;
    }

    @Override
    protected void init() {
        // The skip-this-update button exists only on the client side, and only when the caller
        // allowed it.
        boolean showSkipThis = allowSkipThisUpdate && side == DlcPackReleaseUpdateService.Side.CLIENT;
        int buttonWidth = showSkipThis ? 100 : 120;
        int buttonHeight = 20;
        int spacing = 6;
        int buttonCount = showSkipThis ? 4 : 3;
        // With four buttons the row is 4*100+3*6 = 418 wide, so startX is width/2-209. With three
        // buttons it is 3*120+2*6 = 372 wide.
        int totalWidth = buttonWidth * buttonCount + spacing * (buttonCount - 1);
        int startX = this.width / 2 - totalWidth / 2;
        int y = this.height - 40;

        this.openButton = Button.builder(Component.translatable("dlc_manager.pack_update.open_modpack"), button -> openModpackUrl())
                .bounds(startX, y, buttonWidth, buttonHeight)
                .build();
        this.downloadButton = Button.builder(Component.translatable("dlc_manager.pack_update.download"), button -> onDownloadButton())
                .bounds(startX + buttonWidth + spacing, y, buttonWidth, buttonHeight)
                .build();
        // Left edge of the third slot, which holds skip-this-update when shown and otherwise skip.
        int thirdX = startX + (buttonWidth + spacing) * 2;
        if (showSkipThis) {
            this.skipThisUpdateButton = Button.builder(
                            Component.translatable("dlc_manager.self_update.skip_this_update"),
                            button -> skipThisUpdate()
                    )
                    .bounds(thirdX, y, buttonWidth, buttonHeight)
                    .build();
            // In the four-button layout, skip moves to the fourth slot at startX+(100+6)*3 =
            // startX+318.
            this.skipButton = Button.builder(
                            Component.translatable("dlc_manager.pack_update.skip"),
                            button -> Minecraft.getInstance().setScreen(parent)
                    )
                    .bounds(startX + (buttonWidth + spacing) * 3, y, buttonWidth, buttonHeight)
                    .build();
        } else {
            this.skipThisUpdateButton = null;
            this.skipButton = Button.builder(Component.translatable("dlc_manager.pack_update.skip"), button -> Minecraft.getInstance().setScreen(parent))
                    .bounds(thirdX, y, buttonWidth, buttonHeight)
                    .build();
        }

        this.addRenderableWidget(openButton);
        this.addRenderableWidget(downloadButton);
        if (this.skipThisUpdateButton != null) {
            this.addRenderableWidget(this.skipThisUpdateButton);
        }
        this.addRenderableWidget(skipButton);
        // Sets the initial active flags, for example disabling open when the result has no modpack
        // URL.
        updateButtons();
    }

    private void skipThisUpdate() {
        // Passes the current result and side to the service before returning to the parent.
        DlcPackReleaseUpdateService.skipPromptForUpdate(this.checkResult, this.side);
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Re-syncs labels and active flags on every render, so the buttons follow the download
        // state.
        updateButtons();

        int centerX = this.width / 2;
        // The layout starts 78 px above the vertical centre, and each drawn block advances y.
        int y = this.height / 2 - 78;
        guiGraphics.drawCenteredString(this.font, this.title, centerX, y, 0xFFFFFF);
        y += 20;
        String baseLabel = formatVersionLine(Component.translatable("dlc_manager.pack_update.base").getString(),
                checkResult.currentBase, checkResult.targetBase);
        guiGraphics.drawCenteredString(this.font, baseLabel, centerX, y, 0xDCDCDC);
        y += 14;
        String dlcLabel = formatVersionLine(Component.translatable("dlc_manager.pack_update.dlc").getString(),
                checkResult.currentDlc, checkResult.targetDlc);
        guiGraphics.drawCenteredString(this.font, dlcLabel, centerX, y, 0xDCDCDC);
        y += 16;

        y = renderChangelog(guiGraphics, centerX, y);

        if (downloading) {
            guiGraphics.drawCenteredString(this.font, statusText == null ? "" : statusText, centerX, y, 0xE6E6E6);
            y += 14;
            // The bar is 240 px wide and centred under the status line.
            drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, progress);
            // Progress is clamped before conversion; for example, 0.456 becomes 46%.
            int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
            guiGraphics.drawCenteredString(this.font, percent + "%", centerX, y + 12, 0xC8C8C8);
            y += 26;
        } else if (errorText != null && !errorText.isBlank()) {
            guiGraphics.drawCenteredString(this.font, errorText, centerX, y, 0xFF7777);
        } else if (!checkResult.canDownload()) {
            guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.pack_update.asset_missing"), centerX, y, 0xD7B56D);
        }
    }

    /**
     * Returns the y just below the changelog for the status block, or the unchanged y when the
     * changelog is null or blank.
     */
    private int renderChangelog(GuiGraphics guiGraphics, int centerX, int y) {
        String changelog = checkResult.resolveCombinedChangelog(CrossPlatformRuntime.languageCode());
        if (changelog == null || changelog.isBlank()) {
            return y;
        }

        guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.update.changelog_tooltip_title"), centerX, y, 0xE6E6E6);
        y += 12;

        // The wrap width never drops below 120; for example, a 160 px screen still wraps at 120
        // rather than 80.
        int maxWidth = Math.max(120, this.width - 80);
        int maxBottom = this.height - 90;
        for (FormattedCharSequence line : DlcTextFormatter.splitMultiline(this.font, changelog, maxWidth)) {
            // Long changelogs are cut off once y passes height-90. The check runs before drawing,
            // so a line starting exactly at maxBottom is still drawn.
            if (y > maxBottom) {
                break;
            }
            int x = centerX - this.font.width(line) / 2;
            guiGraphics.drawString(this.font, line, x, y, 0xC8C8C8, false);
            y += this.font.lineHeight + 1;
        }
        return y + 2;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc is disabled while downloading, so the user has to cancel through the download button
        // first.
        return !downloading;
    }

    @Override
    public void onClose() {
        // Close requests are ignored during a download for the same reason.
        if (!downloading) {
            super.onClose();
        }
    }

    private void openModpackUrl() {
        // The URL is trimmed, and a null or blank URL makes the click a no-op.
        String url = checkResult.modpackUrl == null ? "" : checkResult.modpackUrl.trim();
        if (url.isBlank()) {
            return;
        }
        Util.getPlatform().openUri(url);
    }

    private String formatVersionLine(String prefix, String current, String target) {
        String from = normalizeVersion(current);
        String to = normalizeVersion(target);
        // Differing versions render as "prefix 1.0.0 -> 1.2.0"; equal ones render as "prefix
        // 1.2.0".
        if (!from.equals(to)) {
            return prefix + " " + from + " -> " + to;
        }
        return prefix + " " + from;
    }

    private String normalizeVersion(String value) {
        if (value == null || value.isBlank()) {
            // A missing version displays as 1.0.0, so a null current and a "1.0.0" target compare
            // equal and show no arrow.
            return "1.0.0";
        }
        return value;
    }

    private void onDownloadButton() {
        // While downloading, the same button acts as cancel and only raises the flag; the worker
        // finishes on its own.
        if (downloading) {
            cancelRequested.set(true);
            return;
        }
        startDownload();
    }

    private void startDownload() {
        // Guards the call even though updateButtons already deactivates the button when nothing
        // can be downloaded.
        if (!checkResult.canDownload()) {
            return;
        }
        // State is set before the thread starts, so the next render already shows the status text
        // and a 0% bar.
        downloading = true;
        progress = 0f;
        errorText = "";
        cancelRequested.set(false);
        statusText = Component.translatable("dlc_manager.pack_update.downloading").getString();
        updateButtons();

        // The worker calls the server or client download for the current side. Both calls receive
        // onProgress and the cancel supplier.
        Thread thread = new Thread(() -> {
            DlcPackReleaseUpdateService.DownloadResult result = side == DlcPackReleaseUpdateService.Side.SERVER
                    ? DlcPackReleaseUpdateService.downloadServerPackages(
                    checkResult,
                    serverEntry,
                    600_000,
                    this::onProgress,
                    cancelRequested::get)
                    : DlcPackReleaseUpdateService.downloadClientPackages(
                    checkResult,
                    this::onProgress,
                    cancelRequested::get
            );
            // The result is posted to the client thread because finishDownload changes widgets and
            // screens.
            Minecraft.getInstance().execute(() -> finishDownload(result));
        }, "dlc-pack-release-download");
        thread.start();
    }

    /**
     * Runs on the download thread. stepIndex is zero-based and shown one-based, so step 0 of 3
     * reads as 1 of 3; a null or blank file name shows as package.zip.
     */
    private void onProgress(int stepIndex, int stepCount, String fileName, long downloaded, long total, float overallProgress) {
        progress = overallProgress;
        String safeFile = fileName == null || fileName.isBlank() ? "package.zip" : fileName;
        statusText = Component.translatable(
                "dlc_manager.pack_update.downloading_file",
                stepIndex + 1,
                stepCount,
                safeFile
        ).getString();
    }

    /**
     * downloading is cleared first, so buttons reactivate whatever the outcome. A null result
     * reports the reason "unknown".
     */
    private void finishDownload(DlcPackReleaseUpdateService.DownloadResult result) {
        downloading = false;
        updateButtons();

        if (result == null) {
            errorText = Component.translatable("dlc_manager.pack_update.download_failed", "unknown").getString();
            return;
        }
        // A canceled download keeps the screen open, clears the status, and shows the canceled
        // message.
        if (result.canceled) {
            statusText = "";
            errorText = Component.translatable("dlc_manager.pack_update.canceled").getString();
            return;
        }
        if (!result.success) {
            // A failure with a null or blank message reports the reason "failed".
            String reason = result.message == null || result.message.isBlank() ? "failed" : result.message;
            errorText = Component.translatable("dlc_manager.pack_update.download_failed", reason).getString();
            return;
        }

        // After a server download, a manager parent refreshes its data before it is shown again.
        if (side == DlcPackReleaseUpdateService.Side.SERVER) {
            if (parent instanceof DlcServerUpdateManagerScreen manager) {
                manager.refreshData();
            }
            Minecraft.getInstance().setScreen(parent);
            return;
        }

        // After a client download, updates are checked again. Any remaining update opens a new
        // prompt; otherwise a toast confirms success and the parent returns.
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);
        if (check != null && check.hasUpdates()) {
            DlcUpdateClient.showPrompt(parent, check);
            return;
        }
        SystemToast.addOrUpdate(
                Minecraft.getInstance().getToasts(),
                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                Component.translatable("dlc_manager.update.manager_title"),
                Component.translatable("dlc_manager.pack_update.download_success")
        );
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Null checks cover widgets that are not built yet; skipThisUpdateButton stays null whenever
     * it is not shown.
     */
    private void updateButtons() {
        if (openButton != null) {
            boolean hasUrl = checkResult.modpackUrl != null && !checkResult.modpackUrl.isBlank();
            openButton.active = hasUrl && !downloading;
        }
        if (downloadButton != null) {
            if (downloading) {
                // The button stays active during a download so it can act as cancel.
                downloadButton.active = true;
                downloadButton.setMessage(Component.translatable("dlc_manager.pack_update.cancel_download"));
            } else {
                downloadButton.setMessage(Component.translatable("dlc_manager.pack_update.download"));
                downloadButton.active = checkResult.canDownload();
            }
        }
        if (skipButton != null) {
            skipButton.active = !downloading;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.active = !downloading;
        }
    }

    /**
     * Draws a dark track, a green fill, and 1 px lines above and below. For example, width 240
     * with value 0.5 fills 120 px, and a value of 0 draws no fill.
     */
    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        int filled = Math.max(0, Math.min(width, Math.round(width * clamped)));
        guiGraphics.fill(x, y, x + width, y + height, 0xFF2B2B2B);
        if (filled > 0) {
            guiGraphics.fill(x, y, x + filled, y + height, 0xFF4CAF50);
        }
        guiGraphics.fill(x, y - 1, x + width, y, 0xFF4A4A4A);
        guiGraphics.fill(x, y + height, x + width, y + height + 1, 0xFF1A1A1A);
    }
}
