/*
 * Shows the mod's self-update status and lets the user download a newer build, skip that version,
 * or go back to the parent screen. When no preset result is passed in, `init` starts a version
 * check on a background thread. The check and the download each finish through
 * `Minecraft.execute`, which writes the result and clears the busy flag on the client thread.
 * `updateButtons` keeps the buttons in step with those flags. A successful download replaces this
 * screen with a restart prompt, and a failure leaves an error line here.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcSelfUpdateScreen extends Screen {
    private final Screen parent;
    /**
     * When true, a third "skip this update" button sits between download and back, and every
     * button narrows from 140 to 110 so the row still fits.
     */
    private final boolean showSkipThisUpdateButton;

    /**
     * Stays null until a check completes; a non-null preset from the constructor means `init`
     * never starts a check.
     */
    private DlcSelfUpdateService.SelfUpdateResult result;

    private Button downloadButton;
    private Button skipThisUpdateButton;
    private Button backButton;

    /**
     * Set on the client thread when a worker starts and cleared in the callback queued back to it;
     * they pick the status line and disable the buttons while work runs.
     */
    private boolean checking;
    private boolean downloading;

    private String statusText;
    private String errorText;

    /**
     * Two-argument form: no skip-this-update button.
     */
    public DlcSelfUpdateScreen(Screen parent, DlcSelfUpdateService.SelfUpdateResult preset) {
        this(parent, preset, false);
    }

    public DlcSelfUpdateScreen(Screen parent, DlcSelfUpdateService.SelfUpdateResult preset, boolean showSkipThisUpdateButton) {
        super(Component.translatable("dlc_manager.self_update.title"));
        this.parent = parent;
        this.result = preset;
        this.showSkipThisUpdateButton = showSkipThisUpdateButton;
    }

    protected void init() {
        // Example: with the skip button, 3 × 110 + 2 × 6 = 342 wide, so startX = width/2 − 171;
        // without it, 2 × 140 + 6 = 286 and startX = width/2 − 143.
        int buttonWidth = showSkipThisUpdateButton ? 110 : 140;
        int buttonHeight = 20;
        int gap = 6;

        int y = this.height - 40;
        int buttonCount = showSkipThisUpdateButton ? 3 : 2;
        int totalWidth = buttonWidth * buttonCount + gap * (buttonCount - 1);
        int startX = (this.width / 2) - (totalWidth / 2);

        downloadButton = Button.builder(Component.translatable("dlc_manager.self_update.download"), btn -> startDownload())
                .bounds(startX, y, buttonWidth, buttonHeight)
                .build();

        if (showSkipThisUpdateButton) {
            skipThisUpdateButton = Button.builder(Component.translatable("dlc_manager.self_update.skip_this_update"), btn -> skipThisUpdate())
                    .bounds(startX + buttonWidth + gap, y, buttonWidth, buttonHeight)
                    .build();
        } else {
            skipThisUpdateButton = null;
        }

        // Always placed in the last slot: startX + 232 with three buttons, startX + 146 with two.
        backButton = Button.builder(Component.translatable("dlc_manager.self_update.skip"), btn -> Minecraft.getInstance().setScreen(parent))
                .bounds(startX + (buttonWidth + gap) * (buttonCount - 1), y, buttonWidth, buttonHeight)
                .build();

        this.addRenderableWidget(downloadButton);
        if (skipThisUpdateButton != null) {
            this.addRenderableWidget(skipThisUpdateButton);
        }
        this.addRenderableWidget(backButton);

        // `init` runs again when the window is resized; the `checking` guard in `startCheck` stops
        // a second check thread if one is still running.
        updateButtons();
        if (result == null) {
            startCheck();
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        int y = 30;

        // Lines stack from y = 30: the title advances 18, and each version line advances 14, so
        // the status line moves up when a version is absent.
        guiGraphics.drawCenteredString(font, this.getTitle(), centerX, y, 0xFFFFFF);
        y += 18;

        if (result != null && result.currentVersion != null && !result.currentVersion.isBlank()) {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.self_update.current", result.currentVersion), centerX, y, 0xC8C8C8);
            y += 14;
        }

        // The latest version is shown only when it differs enough to count as an update, so an
        // up-to-date install shows just the current version and the "none" message.
        if (result != null && result.latestVersion != null && !result.latestVersion.isBlank() && result.hasUpdate) {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.self_update.latest", result.latestVersion), centerX, y, 0xC8C8C8);
            y += 14;
        }

        // Only one status line is drawn, in priority order: checking, then download progress, then
        // error (red), then "no update".
        if (checking) {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.self_update.checking"), centerX, y, 0xE6E6E6);
        } else if (downloading) {
            String s = statusText == null ? "" : statusText;
            guiGraphics.drawCenteredString(font, s, centerX, y, 0xE6E6E6);
        } else if (errorText != null && !errorText.isBlank()) {
            guiGraphics.drawCenteredString(font, errorText, centerX, y, 0xFF6B6B);
        } else if (result != null && !result.hasUpdate) {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.self_update.none"), centerX, y, 0xC8C8C8);
        }
    }

    private void startCheck() {
        if (checking) {
            return;
        }
        checking = true;
        errorText = null;
        statusText = null;
        updateButtons();

        // The blocking check runs off the render thread; `result` and the flags are written back
        // only inside `Minecraft.execute`, so render and the button handlers read them on the
        // client thread.
        new Thread(() -> {
            DlcSelfUpdateService.SelfUpdateResult check = DlcSelfUpdateService.checkForUpdate();
            Minecraft.getInstance().execute(() -> {
                checking = false;
                result = check;
                updateButtons();
            });
        }, "dlc-self-update-check").start();
    }

    private void startDownload() {
        // Ignores clicks while busy or when there is nothing to download, which also covers clicks
        // that reach this method before `updateButtons` has disabled the button.
        if (downloading || checking || result == null || !result.hasUpdate) {
            return;
        }
        downloading = true;
        errorText = null;
        statusText = Component.translatable("dlc_manager.self_update.downloading").getString();
        updateButtons();

        new Thread(() -> {
            DlcSelfUpdateService.DownloadResult download = DlcSelfUpdateService.downloadUpdate(result);
            Minecraft.getInstance().execute(() -> {
                downloading = false;
                // Success leaves this screen for the restart prompt; failure stays here and shows
                // the translated error until the next action clears it.
                if (download.success) {
                    showRestartPrompt();
                } else {
                    errorText = Component.translatable("dlc_manager.self_update.failed").getString();
                }
                updateButtons();
            });
        }, "dlc-self-update-download").start();
    }

    private void showRestartPrompt() {
        // Confirming stops the client outright; declining returns to the parent rather than to
        // this screen.
        Minecraft.getInstance().setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(
                ok -> {
                    if (ok) {
                        Minecraft.getInstance().stop();
                    } else {
                        Minecraft.getInstance().setScreen(parent);
                    }
                },
                Component.translatable("dlc_manager.self_update.title"),
                Component.translatable("dlc_manager.self_update.restart"),
                Component.translatable("dlc_manager.restart_now"),
                Component.translatable("dlc_manager.restart_later")
        ));
    }

    private void skipThisUpdate() {
        // The version is recorded as skipped only when the result actually offers an update; the
        // screen closes to the parent either way.
        if (result != null && result.hasUpdate) {
            DlcSelfUpdateService.skipPromptForUpdate(result);
        }
        Minecraft.getInstance().setScreen(parent);
    }

    private void updateButtons() {
        if (downloadButton != null) {
            // Download and skip need an idle screen and a result with an update; back stays
            // visible but is disabled only while a check or download runs.
            boolean enabled = !checking && !downloading && result != null && result.hasUpdate;
            downloadButton.active = enabled;
            downloadButton.visible = true;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.active = !downloading && !checking && result != null && result.hasUpdate;
            skipThisUpdateButton.visible = true;
        }
        if (backButton != null) {
            backButton.active = !downloading && !checking;
        }
    }
}
