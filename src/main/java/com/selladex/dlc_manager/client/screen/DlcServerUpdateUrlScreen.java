/*
 * Lets the user enter a URL, downloads the file it points to into the update directory, checks
 * that it is a usable update package and then passes it to DlcServerConnection for the server
 * entry given at construction. The download and import run on a separate thread. That thread
 * writes progress counters into volatile fields that render reads each frame. After the download
 * starts, every change to the buttons, the error text and the downloading flag is posted back
 * through Minecraft.execute. All three buttons stay disabled from startDownload until a result
 * arrives. On success the screen returns to its parent, refreshing it first when it is an update
 * manager screen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerUpdateUrlScreen extends Screen {
    private final Screen parent;
    private final DlcServerEntry entry;
    private EditBox urlField;
    private Button downloadButton;
    private Button pasteButton;
    private Button backButton;
    /**
     * Set on the render thread when a download starts and cleared there once the worker reports
     * back; while true, render shows the progress bar instead of the error text, and startDownload
     * ignores further clicks.
     */
    private volatile boolean downloading;
    /**
     * Fraction done, written by the download callback; it stays 0 while no total size is known.
     */
    private volatile float progress;
    private volatile String errorText;
    private volatile String statusText;
    private volatile long totalBytes;
    private volatile long downloadedBytes;
    /**
     * Keeps the typed URL across resize, because init builds a fresh EditBox each time and the new
     * one would otherwise start empty.
     */
    private String urlValue = "";

    public DlcServerUpdateUrlScreen(Screen parent, DlcServerEntry entry) {
        super(Component.translatable("dlc_manager.update.import_url_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void init() {
        int boxWidth = Math.min(320, width - 40);
        int boxHeight = 18;
        int boxX = width / 2 - boxWidth / 2;
        int boxY = height / 2 - 20;
        urlField = new EditBox(font, boxX, boxY, boxWidth, boxHeight, Component.empty());
        // Unbounded length so that long download links are not cut off by the field's default
        // limit.
        urlField.setMaxLength(Integer.MAX_VALUE);
        urlField.setFocused(true);
        urlField.setValue(urlValue);
        addRenderableWidget(urlField);

        int buttonWidth = 90;
        int buttonHeight = 20;
        int row = boxY + 30;
        // Three 90-wide buttons are centred with 10-pixel gaps: at width 400 the left one starts
        // at 200-90-10-45 = 55, the middle one at 155 and the right one at 255.
        int leftX = width / 2 - buttonWidth - 10 - buttonWidth / 2;
        int midX = width / 2 - buttonWidth / 2;
        int rightX = width / 2 + buttonWidth / 2 + 10;
        downloadButton = Button.builder(Component.translatable("dlc_manager.update.url_download"), btn -> startDownload())
                .bounds(leftX, row, buttonWidth, buttonHeight)
                .build();
        pasteButton = Button.builder(Component.translatable("dlc_manager.update.url_paste"), btn -> pasteClipboard())
                .bounds(midX, row, buttonWidth, buttonHeight)
                .build();
        backButton = Button.builder(Component.translatable("gui.back"), btn -> Minecraft.getInstance().setScreen(parent))
                .bounds(rightX, row, buttonWidth, buttonHeight)
                .build();
        addRenderableWidget(downloadButton);
        addRenderableWidget(pasteButton);
        addRenderableWidget(backButton);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int centerX = width / 2;
        int titleY = height / 2 - 80;
        guiGraphics.drawCenteredString(font, getTitle(), centerX, titleY, 0xFFFFFF);
        int hintY = titleY + 18;
        guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.update.url_prompt"), centerX, hintY, 0xC8C8C8);

        if (downloading) {
            int barY = height / 2 + 60;
            String status = statusText == null ? "" : statusText;
            guiGraphics.drawCenteredString(font, status, centerX, barY - 14, 0xE6E6E6);
            drawProgressBar(guiGraphics, centerX - 120, barY, 240, 8, progress);
            // The percentage is clamped to 0–100 and shows 0 while no total is known, e.g. 3 MB of
            // 4 MB gives 75%.
            int percent = totalBytes > 0 ? Math.round(Math.max(0f, Math.min(1f, progress)) * 100f) : 0;
            guiGraphics.drawCenteredString(font, percent + "%", centerX, barY + 10, 0xC8C8C8);
        } else if (errorText != null && !errorText.isBlank()) {
            int errorY = height / 2 + 60;
            guiGraphics.drawCenteredString(font, errorText, centerX, errorY, 0xFF6B6B);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys and typed characters go to the URL field first, and only what it does not consume
        // reaches the default Screen handling.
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
        if (urlField != null) {
            // Screen.resize re-runs init, which replaces urlField, so the current text is saved
            // before the call and written into the new field after it.
            urlValue = urlField.getValue();
        }
        super.resize(minecraft, width, height);
        if (urlField != null) {
            urlField.setValue(urlValue);
        }
    }

    private void pasteClipboard() {
        // Pasted text is trimmed and replaces the whole content of the field rather than being
        // inserted at the cursor.
        String clipboard = Minecraft.getInstance().keyboardHandler.getClipboard();
        if (clipboard != null) {
            urlField.setValue(clipboard.trim());
        }
    }

    private void startDownload() {
        if (downloading) {
            return;
        }
        String url = urlField.getValue() == null ? "" : urlField.getValue().trim();
        // A blank URL only sets an error message; no thread is started and the buttons stay
        // enabled.
        if (url.isBlank()) {
            errorText = Component.translatable("dlc_manager.update.url_empty").getString();
            return;
        }
        // All progress state is reset before the thread starts, so the numbers and error from an
        // earlier attempt do not show.
        downloading = true;
        progress = 0f;
        downloadedBytes = 0L;
        totalBytes = 0L;
        errorText = null;
        statusText = Component.translatable("dlc_manager.update.url_downloading").getString();
        // Back is disabled too, so the screen cannot be left while the worker may still post
        // results to it.
        downloadButton.active = false;
        pasteButton.active = false;
        backButton.active = false;

        new Thread(() -> {
            Path downloadedZip = null;
            try {
                downloadedZip = downloadToUpdateDir(url);
                if (downloadedZip == null) {
                    throw new IOException("download failed");
                }
                // The archive must parse as a package with a manifest and a version, and must also
                // pass the import validity check; failing either one deletes the file and reports
                // an invalid import.
                DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(downloadedZip);
                if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null) {
                    Files.deleteIfExists(downloadedZip);
                    Minecraft.getInstance().execute(() -> {
                        errorText = Component.translatable("dlc_manager.update.import_invalid").getString();
                        downloading = false;
                        downloadButton.active = true;
                        pasteButton.active = true;
                        backButton.active = true;
                    });
                    return;
                }
                if (!DlcUpdateService.isImportPackageValid(downloadedZip)) {
                    Files.deleteIfExists(downloadedZip);
                    Minecraft.getInstance().execute(() -> {
                        errorText = Component.translatable("dlc_manager.update.import_invalid").getString();
                        downloading = false;
                        downloadButton.active = true;
                        pasteButton.active = true;
                        backButton.active = true;
                    });
                    return;
                }
                // The archive is sent for import only after both checks pass; the outcome goes
                // back to the render thread, which re-enables the buttons and then either shows
                // the failure text or returns to the parent.
                boolean ok = DlcServerConnection.importUpdatePackage(entry, 8000, downloadedZip);
                Minecraft.getInstance().execute(() -> {
                    downloading = false;
                    downloadButton.active = true;
                    pasteButton.active = true;
                    backButton.active = true;
                    if (!ok) {
                        errorText = Component.translatable("dlc_manager.update.failed").getString();
                        return;
                    }
                    // An update manager parent reloads its data so that it is current when it
                    // becomes visible again.
                    if (parent instanceof DlcServerUpdateManagerScreen manager) {
                        manager.refreshData();
                    }
                    Minecraft.getInstance().setScreen(parent);
                });
            } catch (Exception e) {
                // Any exception, including the one thrown when no file came back, deletes the
                // archive if a path was obtained and shows the exception message inside the
                // translated failure text.
                if (downloadedZip != null) {
                    try {
                        Files.deleteIfExists(downloadedZip);
                    } catch (IOException ignored) {
                    }
                }
                String msg = e.getMessage() == null ? "download failed" : e.getMessage();
                Minecraft.getInstance().execute(() -> {
                    errorText = Component.translatable("dlc_manager.update.url_failed", msg).getString();
                    downloading = false;
                    downloadButton.active = true;
                    pasteButton.active = true;
                    backButton.active = true;
                });
            }
        }, "dlc-server-update-url-download").start();
    }

    /**
     * The worker treats a null return as a failed download.
     */
    private Path downloadToUpdateDir(String url) throws IOException {
        Path dlcRoot = DlcUpdateService.getUpdateDir();
        if (dlcRoot == null) {
            throw new IOException("missing dlc root");
        }
        Files.createDirectories(dlcRoot);
        // Names are tried in order: the service's suggestion, then the sanitised file name taken
        // from the URL, then "update.zip". A name without a ".zip" ending (checked
        // case-insensitively) gets one appended, so "patch" becomes "patch.zip" while "PATCH.ZIP"
        // is kept.
        String name = DlcDownloadService.suggestFileName(url);
        if (name == null || name.isBlank()) {
            name = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url));
        }
        if (name == null || name.isBlank()) {
            name = "update.zip";
        } else if (!name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            name = name + ".zip";
        }
        totalBytes = 0L;
        downloadedBytes = 0L;
        // The callback updates the volatile counters that render reads; a total of zero or less
        // leaves progress at 0, and 512 of 2048 bytes gives 0.25.
        return DlcDownloadService.download(url, dlcRoot, name, (done, total) -> {
            downloadedBytes = done;
            totalBytes = total;
            progress = total > 0 ? (float) done / (float) total : 0f;
        }, null);
    }

    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float progress) {
        // Progress is clamped to 0–1 before scaling, so a 240-wide bar at 0.5 fills 120 pixels;
        // the dark track is drawn first and the green fill over it.
        int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
        guiGraphics.fill(x, y, x + width, y + height, 0xFF2B2B2B);
        guiGraphics.fill(x, y, x + filled, y + height, 0xFF4CAF50);
    }
}
