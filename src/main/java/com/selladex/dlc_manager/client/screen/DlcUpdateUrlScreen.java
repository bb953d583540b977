/*
 * Lets the user paste or type a URL, download a zip from it into the update directory on a
 * background thread, and import it as an update package. After a successful import it runs a fresh
 * update check and opens either a prompt screen or the parent. The download thread reports through
 * the volatile fields, which render reads each frame, and it routes every widget change back to
 * the client thread with Minecraft.execute. A second path (confirmReupdate → confirmReupdateNow →
 * startReupdate → handleReupdateResult → tryShowPostUpdateDownloads) resolves a version chain,
 * asks for confirmation, applies it on a worker thread and picks the follow-up screen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcUpdateUrlScreen extends Screen {
    private final Screen parent;
    private EditBox urlField;
    private Button downloadButton;
    private Button pasteButton;
    private Button backButton;

    /**
     * Written by the download thread and read by render on the client thread; volatile makes each
     * write visible without a lock, though totalBytes and progress are not updated together
     * atomically.
     */
    private volatile boolean downloading;
    private volatile float progress;
    private volatile String errorText;
    private volatile String statusText;
    private volatile long totalBytes;
    private volatile long downloadedBytes;
    /**
     * Holds the field text across resize, because init builds a new EditBox each time it runs.
     */
    private String urlValue = "";
    /**
     * Only touched on the client thread: startReupdate sets it directly and handleReupdateResult
     * is reached through execute. While true it blocks Esc, onClose and all three buttons.
     */
    private boolean applyingUpdates;

    public DlcUpdateUrlScreen(Screen parent) {
        super(Component.translatable("dlc_manager.update.import_url_title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Width is capped at 320 and otherwise leaves a 20-pixel margin on each side, e.g. a
        // 300-wide screen gives 260 and fieldX = 150 - 130 = 20.
        int fieldWidth = Math.min(320, this.width - 40);
        int fieldHeight = 18;
        int fieldX = this.width / 2 - fieldWidth / 2;
        int fieldY = this.height / 2 - 20;

        urlField = new EditBox(this.font, fieldX, fieldY, fieldWidth, fieldHeight, Component.empty());
        // Unbounded so a long URL is not cut off at the box's default length limit.
        urlField.setMaxLength(Integer.MAX_VALUE);
        urlField.setFocused(true);
        // Restores the text saved by resize, or the empty initial value on first open.
        urlField.setValue(urlValue);
        this.addRenderableWidget(urlField);

        int buttonWidth = 90;
        int buttonHeight = 20;
        int buttonY = fieldY + 30;
        // Three 90-wide buttons with 10-pixel gaps, centred as a group; for width 400: left
        // 55..145, centre 155..245, right 255..345.
        int leftX = this.width / 2 - buttonWidth - 10 - buttonWidth / 2;
        int centerX = this.width / 2 - buttonWidth / 2;
        int rightX = this.width / 2 + buttonWidth / 2 + 10;

        downloadButton = Button.builder(Component.translatable("dlc_manager.update.url_download"), btn -> startDownload())
                .bounds(leftX, buttonY, buttonWidth, buttonHeight)
                .build();
        pasteButton = Button.builder(Component.translatable("dlc_manager.update.url_paste"), btn -> pasteClipboard())
                .bounds(centerX, buttonY, buttonWidth, buttonHeight)
                .build();
        // Goes straight to the parent without passing through onClose; startDownload disables it
        // while a download runs.
        backButton = Button.builder(Component.translatable("gui.back"), btn -> Minecraft.getInstance().setScreen(parent))
                .bounds(rightX, buttonY, buttonWidth, buttonHeight)
                .build();

        this.addRenderableWidget(downloadButton);
        this.addRenderableWidget(pasteButton);
        this.addRenderableWidget(backButton);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, so the title, prompt and status text below are drawn over them.
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        int y = this.height / 2 - 80;
        guiGraphics.drawCenteredString(this.font, this.getTitle(), centerX, y, 0xFFFFFF);
        y += 18;
        guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.update.url_prompt"), centerX,
                y, 0xC8C8C8);

        // Progress and error are mutually exclusive; startDownload clears errorText when a
        // download begins.
        if (downloading) {
            int barY = this.height / 2 + 60;
            String status = statusText == null ? "" : statusText;
            guiGraphics.drawCenteredString(this.font, status, centerX, barY - 14, 0xE6E6E6);
            drawProgressBar(guiGraphics, centerX - 120, barY, 240, 8, progress);
            // Shows 0% until the server reports a size; otherwise progress is clamped to [0,1],
            // e.g. 512 of 2048 bytes gives 0.25 and "25%".
            int percent = totalBytes > 0 ? Math.round(Math.max(0f, Math.min(1f, progress)) * 100f) : 0;
            guiGraphics.drawCenteredString(this.font, percent + "%", centerX, barY + 10, 0xC8C8C8);
        } else if (errorText != null && !errorText.isBlank()) {
            guiGraphics.drawCenteredString(this.font, errorText, centerX, this.height / 2 + 60, 0xFF6B6B);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // If the field consumes the key, the screen's own handling is skipped.
        if (urlField != null && urlField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (urlField != null && urlField.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        // Screen.resize re-runs init, which replaces the field, so the text is captured first and
        // put back afterwards.
        if (urlField != null) {
            urlValue = urlField.getValue();
        }
        super.resize(minecraft, width, height);
        if (urlField != null) {
            urlField.setValue(urlValue);
        }
    }

    private void pasteClipboard() {
        // A null clipboard leaves the field unchanged; otherwise surrounding whitespace is trimmed
        // before it is shown.
        String clipboard = Minecraft.getInstance().keyboardHandler.getClipboard();
        if (clipboard != null) {
            urlField.setValue(clipboard.trim());
        }
    }

    private void startDownload() {
        // Ignores a second click while a download thread is still running.
        if (downloading) {
            return;
        }
        String url = urlField.getValue() == null ? "" : urlField.getValue().trim();
        // A blank URL only sets an error message and starts no thread.
        if (url.isBlank()) {
            errorText = Component.translatable("dlc_manager.update.url_empty").getString();
            return;
        }
        // State is set before the thread starts, so the next frame already shows the progress
        // area. The buttons stay disabled until one of the outcome branches re-enables them or the
        // screen is replaced.
        downloading = true;
        progress = 0f;
        downloadedBytes = 0L;
        totalBytes = 0L;
        errorText = null;
        statusText = Component.translatable("dlc_manager.update.url_downloading").getString();
        downloadButton.active = false;
        pasteButton.active = false;
        backButton.active = false;

        new Thread(() -> {
            Path downloaded = null;
            try {
                downloaded = downloadToUpdateDir(url);
                // A null path is treated as a failure and lands in the catch block below, which
                // shows url_failed.
                if (downloaded == null) {
                    throw new IOException("download failed");
                }

                DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(downloaded);
                // The zip must parse, carry a manifest with a version and pass import validation;
                // otherwise it is deleted before the error is shown.
                if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null
                        || !DlcUpdateService.isImportPackageValid(downloaded)) {
                    Files.deleteIfExists(downloaded);
                    // Widget and field changes are posted to the client thread rather than made
                    // from this worker thread.
                    Minecraft.getInstance().execute(() -> {
                        showToast(Component.translatable("dlc_manager.update.manager_title"),
                                Component.translatable("dlc_manager.update.import_invalid"));
                        errorText = Component.translatable("dlc_manager.update.import_invalid").getString();
                        downloading = false;
                        downloadButton.active = true;
                        pasteButton.active = true;
                        backButton.active = true;
                    });
                    return;
                }

                // A false result is reported as a missing DLC root, both as a toast and as the
                // on-screen error.
                boolean imported = DlcUpdateService.importUpdatePackage(downloaded);
                if (!imported) {
                    showToast(Component.translatable("dlc_manager.update.manager_title"),
                            Component.translatable("dlc_manager.update.dlc_root_missing"));
                    Minecraft.getInstance().execute(() -> {
                        errorText = Component.translatable("dlc_manager.update.dlc_root_missing").getString();
                        downloading = false;
                        downloadButton.active = true;
                        pasteButton.active = true;
                        backButton.active = true;
                    });
                    return;
                }

                // On success the buttons are not re-enabled, because promptImportedUpdate replaces
                // this screen.
                Minecraft.getInstance().execute(() -> {
                    downloading = false;
                    promptImportedUpdate();
                });
            } catch (Exception ex) {
                // Removes a file that was downloaded but later failed; a deletion error is
                // swallowed so the original failure message still reaches the user.
                if (downloaded != null) {
                    try {
                        Files.deleteIfExists(downloaded);
                    } catch (IOException ignored) {
                    }
                }
                // Exceptions without a message fall back to a fixed text that is passed into the
                // url_failed translation.
                String msg = ex.getMessage() == null ? "download failed" : ex.getMessage();
                Minecraft.getInstance().execute(() -> {
                    errorText = Component.translatable("dlc_manager.update.url_failed", msg).getString();
                    downloading = false;
                    downloadButton.active = true;
                    pasteButton.active = true;
                    backButton.active = true;
                });
            }
        }, "dlc-update-url-download").start();
    }

    private void promptImportedUpdate() {
        // Checks again after the import; no result or no updates means a toast and a return to the
        // parent, otherwise the prompt screen gets this check result.
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);
        if (check == null || !check.hasUpdates()) {
            showToast(Component.translatable("dlc_manager.update.manager_title"),
                    Component.translatable("dlc_manager.update.no_updates"));
            Minecraft.getInstance().setScreen(parent);
            return;
        }
        Minecraft.getInstance().setScreen(new DlcUpdatePromptScreen(parent, check));
    }

    private Path downloadToUpdateDir(String url) throws IOException {
        Path updateDir = DlcUpdateService.getUpdateDir();
        // A null update directory is raised as an IOException, which the thread's catch block
        // turns into the url_failed message.
        if (updateDir == null) {
            throw new IOException("missing dlc root");
        }
        Files.createDirectories(updateDir);

        // The file name comes from the service's suggestion, else the sanitized name taken from
        // the URL, else "update.zip". ".zip" is appended when missing, compared
        // case-insensitively: "patch" becomes "patch.zip" while "Patch.ZIP" is kept.
        String fileName = DlcDownloadService.suggestFileName(url);
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url));
        }
        if (fileName == null || fileName.isBlank()) {
            fileName = "update.zip";
        } else if (!fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            fileName = fileName + ".zip";
        }

        totalBytes = 0L;
        downloadedBytes = 0L;
        // The callback writes the volatile fields that render reads; e.g. 300 of 1200 bytes gives
        // progress 0.25, and a total of 0 or less keeps it at 0.
        return DlcDownloadService.download(url, updateDir, fileName,
                (done, total) -> {
                    downloadedBytes = done;
                    totalBytes = total;
                    progress = total > 0 ? (float) done / (float) total : 0f;
                },
                null);
    }

    private void confirmReupdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        // Resolves the chain only to build a changelog in the client's language for the
        // confirmation text.
        List<DlcUpdatePackage> chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true);
        String changelog = DlcUpdateService.buildChangelogText(chain, CrossPlatformRuntime.languageCode());
        confirmReupdateNow(baseOld, dlcOld, baseNew, dlcNew, changelog);
    }

    private void confirmReupdateNow(String baseOld, String dlcOld, String baseNew, String dlcNew, String changelog) {
        Component title = Component.translatable("dlc_manager.update.manager_title");
        Component message = buildReupdateMessage(baseOld, dlcOld, baseNew, dlcNew, changelog);
        // Yes starts applying the chain; No returns to the parent rather than to this screen.
        Minecraft.getInstance().setScreen(new ConfirmScreen(ok -> {
            if (ok) {
                startReupdate(baseOld, dlcOld, baseNew, dlcNew);
            } else {
                Minecraft.getInstance().setScreen(parent);
            }
        }, title, message, Component.translatable("dlc_manager.confirm_yes"),
                Component.translatable("dlc_manager.confirm_no")));
    }

    private Component buildReupdateMessage(String baseOld, String dlcOld, String baseNew, String dlcNew, String changelog) {
        // compact[0] is the "from" label and compact[1] the "to" label.
        String[] compact = compactTransition(baseOld, dlcOld, baseNew, dlcNew);
        Component base = Component.translatable("dlc_manager.update.confirm_reapply", compact[0], compact[1]);
        // A non-blank changelog is added after a blank line under its own heading, parsed by
        // DlcTextFormatter; otherwise only the reapply question is shown.
        if (changelog != null && !changelog.isBlank()) {
            return Component.empty()
                    .append(base)
                    .append("\n\n")
                    .append(Component.translatable("dlc_manager.update.changelog_tooltip_title"))
                    .append("\n")
                    .append(DlcTextFormatter.parse(changelog));
        }
        return base;
    }

    private void startReupdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        // The chain is resolved again here; a null or empty chain goes straight to a failure
        // result screen without starting a thread.
        List<DlcUpdatePackage> chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true);
        if (chain == null || chain.isEmpty()) {
            Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(parent, false,
                    Component.translatable("dlc_manager.update.failed")));
            return;
        }

        // Locks the screen before the worker starts; the result is handled on the client thread
        // with no prior check result.
        setApplyingUpdates(true);
        new Thread(() -> {
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(chain, false);
            Minecraft.getInstance().execute(() -> handleReupdateResult(result, null));
        }, "dlc-update-url-apply").start();
    }

    private void handleReupdateResult(DlcUpdateService.UpdateApplyResult result,
            DlcUpdateService.UpdateCheckResult check) {
        setApplyingUpdates(false);
        // Missing files take precedence over success or failure; without a passed check, a fresh
        // checkForUpdates(true) supplies one.
        if (result.isMissing()) {
            DlcUpdateService.UpdateCheckResult missingCheck = check == null
                    ? DlcUpdateService.checkForUpdates(true)
                    : check;
            Minecraft.getInstance().setScreen(new DlcUpdateMissingScreen(parent, missingCheck, result.getMissingPaths()));
            return;
        }
        if (!result.isSuccess()) {
            Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(
                    parent, false, Component.translatable("dlc_manager.update.failed")));
            return;
        }
        // A post-update download screen, when shown, replaces the success screen.
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(
                parent, true, Component.translatable("dlc_manager.update.success")));
    }

    private void setApplyingUpdates(boolean applying) {
        applyingUpdates = applying;
        // The null checks cover a call made before init has built the buttons.
        if (downloadButton != null) {
            downloadButton.active = !applying;
        }
        if (pasteButton != null) {
            pasteButton.active = !applying;
        }
        if (backButton != null) {
            backButton.active = !applying;
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc and onClose are both ignored while an update chain is being applied, so the user
        // cannot leave mid-apply.
        return !applyingUpdates;
    }

    @Override
    public void onClose() {
        if (!applyingUpdates) {
            super.onClose();
        }
    }

    private static String normalizeVersion(String value) {
        // Null or blank versions count as "1.0.0"; other values are trimmed.
        return value == null || value.isBlank() ? "1.0.0" : value.trim();
    }

    /**
     * Builds the "from" and "to" labels, showing only the part that changed. Old 1.0.0/2.0 and new
     * 1.1.0/2.0 give ["1.0.0", "1.1.0"]; if both change they give "1.0.0+2.0" and "1.1.0+2.1". A
     * null or blank new value falls back to its old one, and if nothing changes both labels show
     * base+dlc.
     */
    private static String[] compactTransition(String oldBase, String oldDlc,
            String newBase, String newDlc) {
        String sourceBase = normalizeVersion(oldBase);
        String sourceDlc = normalizeVersion(oldDlc);
        String targetBase = normalizeVersion(newBase != null && !newBase.isBlank() ? newBase : sourceBase);
        String targetDlc = normalizeVersion(newDlc != null && !newDlc.isBlank() ? newDlc : sourceDlc);
        boolean baseChanged = !sourceBase.equals(targetBase);
        boolean dlcChanged = !sourceDlc.equals(targetDlc);
        if (baseChanged && dlcChanged) {
            return new String[] { sourceBase + "+" + sourceDlc, targetBase + "+" + targetDlc };
        }
        if (baseChanged) {
            return new String[] { sourceBase, targetBase };
        }
        if (dlcChanged) {
            return new String[] { sourceDlc, targetDlc };
        }
        return new String[] { sourceBase + "+" + sourceDlc, targetBase + "+" + targetDlc };
    }

    /**
     * Required additions are checked before remote ones. If required additions exist but nothing
     * is missing, it returns false and the caller shows success without looking at remote
     * additions. For remote additions with nothing missing it returns to the parent, so no success
     * screen appears.
     */
    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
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
            Minecraft.getInstance().setScreen(parent);
            return true;
        }
        return false;
    }

    private void showToast(Component title, Component desc) {
        Minecraft minecraft = Minecraft.getInstance();
        // Uses a fixed toast id, so addOrUpdate updates an already visible toast of that id
        // instead of adding another.
        SystemToast.addOrUpdate(minecraft.getToasts(),
                SystemToast.SystemToastId.PERIODIC_NOTIFICATION, title, desc);
    }

    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float progress) {
        // Filled width is truncated after clamping, e.g. width 240 at 0.5 gives 120; the dark
        // track is drawn first and the green fill over it.
        int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
        guiGraphics.fill(x, y, x + width, y + height, 0xFF2B2B2B);
        guiGraphics.fill(x, y, x + filled, y + height, 0xFF4CAF50);
    }
}
