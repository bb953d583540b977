/*
 * Shows the add-on files a pack requires, works out on a background thread which of them are
 * missing or not yet copied into place, then downloads the missing ones and applies them all. The
 * download button starts downloadAll, or goes straight to applyAll when nothing is missing.
 * downloadAll runs up to two batches through runDownloadBatch, which calls downloadEntry for each
 * entry either one after another or on a fixed thread pool. downloadEntry walks an ordered list of
 * candidate sources, retries each one, checks the result by hash or size, and records per-entry
 * progress under progressKey. Worker threads and the render thread share the volatile flags and
 * the concurrent maps, and widget changes made from workers are posted through Minecraft.execute.
 * Once every file is on disk, applyAll copies them to their targets, may run a package update, and
 * ends on a restart prompt or returns to the parent screen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadHeaderUtil;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import com.selladex.dlc_manager.client.remote.ModrinthClient;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.required.DlcRequiredNotice;
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen driving the required-download flow. Its state runs detect, then an idle wait for the
 * button, then download or cancel, then apply, and it can return to idle after a failure or a
 * cancel.
 */
public class DlcRequiredDownloadScreen extends Screen {
    /**
     * Measured from the time markDownloadStart stored for the current attempt, so each retry or
     * new candidate restarts the wait.
     */
    private static final long SWITCH_DELAY_MS = 20000L; // Time before allowing source switch
    /**
     * Side of the square switch button in pixels, used both when drawing it and when hit-testing
     * clicks, so both uses change together.
     */
    private static final int SWITCH_BUTTON_SIZE = 8;
    /**
     * Horizontal gap in pixels between the switch button and the progress bar to its right.
     */
    private static final int SWITCH_BUTTON_PAD = 4;
    private final Screen parent;
    /**
     * Entries as passed in. The constructor swaps null for an empty list, so this is never null.
     */
    private final List<DlcRequiredEntry> entries;
    /**
     * Rows drawn in the list: entries with no local file or whose file still needs applying,
     * refilled by detectEntries.
     */
    private final List<DlcRequiredEntry> displayList = new ArrayList<>();
    /**
     * Entries with no local file. downloadAll works on a copy, and the final loop there marks each
     * of them complete.
     */
    private final List<DlcRequiredEntry> downloadQueue = new ArrayList<>();
    /**
     * Every listed entry, whether or not its file already exists; applyAll and
     * ensureAllRequiredReady walk it.
     */
    private final List<DlcRequiredEntry> applyQueue = new ArrayList<>();
    /**
     * Read once when the screen is built. When true, the skip button and Esc are disabled and the
     * download button is centred.
     */
    private final boolean forceRequired;
    /**
     * Read once when the screen is built. When true, applyAll ends on a restart-only screen
     * instead of a confirm dialog.
     */
    private final boolean forceRestartRequired;
    /**
     * Set by detectEntries when any applied target lies under the update folder of the DLC root;
     * it makes applyAll run an update check.
     */
    private boolean updatePackageRequired;
    /**
     * Clamped to at least 1. A value of 1 selects the sequential path, the single large progress
     * bar and the single-entry switch button.
     */
    private final int maxConcurrentDownloads;
    private final int maxRetry;
    private final int connectTimeoutMs;
    private final int taskTimeoutMs;
    /**
     * Progress from 0 to 1 for each progressKey. Workers write it and render reads it, so it is a
     * concurrent map.
     */
    private final Map<String, Float> progressByKey = new ConcurrentHashMap<>();
    /**
     * Attempt id that currently owns each key. setEntryProgress drops writes carrying any other
     * id, so a late callback from an abandoned attempt cannot move the bar.
     */
    private final Map<String, Integer> attemptByKey = new ConcurrentHashMap<>();
    /**
     * One counter shared by all entries, so no two attempts ever get the same id.
     */
    private final AtomicInteger attemptCounter = new AtomicInteger();
    /**
     * Start time of the running attempt for each key, read by shouldShowSwitch and removed in
     * downloadEntry's finally block.
     */
    private final Map<String, Long> downloadStartByKey = new ConcurrentHashMap<>();
    /**
     * Keys the user clicked the switch button for. The cancel check passed to the download service
     * polls it.
     */
    private final Set<String> switchRequested = ConcurrentHashMap.newKeySet();
    /**
     * Set only in sequential mode, so that render and handleSwitchClick know which entry the
     * bottom switch button belongs to.
     */
    private volatile DlcRequiredEntry activeDownloadEntry;

    private Button downloadButton;
    private Button skipButton;

    /**
     * Starts true so the first frames show the detecting line; detectEntries clears it when it
     * finishes.
     */
    private volatile boolean detecting = true;
    private volatile boolean downloading;
    /**
     * Set only by requestCancel or by a worker that hit a cancel. checkCanceled and the download
     * service's cancel check both read it.
     */
    private volatile boolean cancelRequested;
    /**
     * Bottom status line in sequential mode. Workers write it as each entry starts.
     */
    private volatile String statusText;
    private volatile String errorText;
    /**
     * Number of entries in the current download run; it feeds the "n of total" status and divides
     * the summed progress in getTotalProgress.
     */
    private volatile int totalCount;
    /**
     * Counts successes across both batches of a run and is not reset before the retry batch, so
     * the status numbering carries on.
     */
    private volatile int completedCount;
    /**
     * Progress of the one running download, mirrored by setEntryProgress only in sequential mode.
     */
    private volatile float currentProgress;
    /**
     * Set when downloadEntry writes a new file. applyAll treats it as a change, which leads to the
     * restart prompt even if no copy happens.
     */
    private volatile boolean downloadedAny;
    /**
     * First visible row of the list, clamped to the current maximum on every frame.
     */
    private int scrollIndex;
    private List<String> noticeLines = List.of();

    /**
     * Copies the settings it needs. Timeouts and counts of zero or below become 1, so later loops
     * and pool sizes always have a usable value.
     */
    public DlcRequiredDownloadScreen(Screen parent, List<DlcRequiredEntry> entries) {
        super(Component.translatable("dlc_manager.required.title"));
        this.parent = parent;
        this.entries = entries == null ? List.of() : entries;
        this.forceRequired = DlcRequiredManager.hasForceMarker();
        this.forceRestartRequired = DlcRequiredManager.hasForceRestartMarker();
        this.maxConcurrentDownloads = Math.max(1, DlcPathConfig.getMaxConcurrentDownloads());
        this.maxRetry = Math.max(1, DlcPathConfig.getMaxRetryCount());
        this.connectTimeoutMs = Math.max(1, DlcPathConfig.getConnectTimeoutMs());
        this.taskTimeoutMs = Math.max(1, DlcPathConfig.getTaskTimeoutMs());
    }

    /**
     * Builds the buttons and, on the first call only, loads the notice text and starts detection.
     * A later call, such as after a resize, rebuilds the widgets and copies over their shown
     * state.
     */
    @Override
    protected void init() {
        // With nothing to check, the screen closes before any widget is created.
        if (entries.isEmpty()) {
            Minecraft.getInstance().setScreen(parent);
            return;
        }
        // Previous buttons are kept so their label and enabled state can be carried onto the new
        // ones below.
        Button shownDownloadButton = this.downloadButton;
        Button shownSkipButton = this.skipButton;
        int buttonWidth = 140;
        int buttonHeight = 20;
        int y = this.height - 40;
        // With no skip button shown, the download button is centred; otherwise it sits left of
        // centre with a 12 pixel gap to the skip button.
        int downloadX = forceRequired ? this.width / 2 - buttonWidth / 2 : this.width / 2 - buttonWidth - 6;
        this.downloadButton = Button.builder(Component.translatable("dlc_manager.required.download"),
                button -> handleDownloadButton())
                .bounds(downloadX, y, buttonWidth, buttonHeight)
                .build();
        // Hidden and disabled until detectEntries has found something to download or apply.
        this.downloadButton.active = false;
        this.downloadButton.visible = false;

        this.skipButton = Button.builder(Component.translatable("dlc_manager.required.skip"),
                button -> {
                    // Skipping records both marks before returning to the parent screen.
                    DlcRequiredManager.markPrompted();
                    DlcRequiredManager.markSkipped();
                    Minecraft.getInstance().setScreen(parent);
                })
                .bounds(this.width / 2 + 6, y, buttonWidth, buttonHeight)
                .build();
        // In forced mode the skip button is neither shown nor clickable.
        this.skipButton.visible = !forceRequired;
        this.skipButton.active = !forceRequired;

        addRenderableWidget(downloadButton);
        addRenderableWidget(skipButton);
        if (shownDownloadButton != null) {
            // A resize runs init again: the buttons keep their state, the detection or download under way goes on.
            this.downloadButton.setMessage(shownDownloadButton.getMessage());
            this.downloadButton.active = shownDownloadButton.active;
            this.downloadButton.visible = shownDownloadButton.visible;
            this.skipButton.active = shownSkipButton.active;
            return;
        }

        // Notice text is loaded only on the first init, because later inits return early above.
        this.noticeLines = splitLines(DlcRequiredNotice.load().resolveDownloadDesc());
        this.detecting = true;
        this.statusText = Component.translatable("dlc_manager.required.preparing").getString();
        // Detection can call CurseForge and Modrinth through resolveFileName, so it runs on its
        // own thread rather than the render thread.
        new Thread(this::detectEntries, "dlc-required-detect").start();
    }

    /**
     * Draws, top to bottom: title, description and notice lines, an optional forced notice, the
     * detecting line, the scrollable entry list, then a status or error block 70 pixels above the
     * bottom.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        int y = 20;
        guiGraphics.drawCenteredString(this.font, this.getTitle(), centerX, y, 0xFFFFFF);
        y += 18;
        for (String line : getDescLines()) {
            guiGraphics.drawCenteredString(this.font, line, centerX, y, 0xC8C8C8);
            y += this.font.lineHeight + 2;
        }
        if (forceRequired) {
            guiGraphics.drawCenteredString(this.font,
                    Component.translatable("dlc_manager.required.force_notice"),
                    centerX,
                    y,
                    0xFFAA55);
            y += this.font.lineHeight + 2;
        }
        y += 6;

        // The detecting line takes 12 pixels, which getListTop also adds so scroll and click
        // geometry match what is drawn.
        if (detecting && !downloading) {
            guiGraphics.drawCenteredString(this.font,
                    Component.translatable("dlc_manager.required.detecting"),
                    centerX,
                    y,
                    0xE6E6E6);
            y += 12;
        }

        int listTop = y;
        int listBottom = this.height - 70;
        int lineHeight = 10;
        // Example: a list top of 80 on a 240 pixel high screen gives a bottom of 170 and room for
        // (170 - 80) / 10 = 9 rows; at least one row is always allowed.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = displayList.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // The list or the screen height may have changed since the last frame, so the scroll
        // position is pulled back into range here.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            DlcRequiredEntry entry = displayList.get(i);
            String name = entry.resolveDisplayName();
            guiGraphics.drawString(this.font, DlcTextFormatter.parse("- " + name), 24, y, 0xE6E6E6, false);
            // In sequential download mode the rows hide their bars, because the single large bar
            // below shows the one running entry.
            if (!downloading || maxConcurrentDownloads > 1) {
                String key = progressKey(entry);
                // While downloading, the live map value wins; otherwise, or when the map has none,
                // getCompletedProgress shows 100% for files already on disk.
                Float progress = downloading
                        ? progressByKey.get(key)
                        : null;
                if (progress == null) {
                    progress = getCompletedProgress(entry);
                }
                if (progress != null) {
                    // Progress is clamped before rounding, so 0.456 shows as 46% and anything
                    // above 1 shows as 100%.
                    int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
                    String progressText = percent + "%";
                    int textWidth = font.width(progressText);
                    // The percent column is sized for "100%", so the bar does not shift as the
                    // number's width changes.
                    int percentBoxWidth = font.width("100%");
                    int barWidth = 36;
                    int barHeight = 6;
                    // Layout runs right to left: percent text ends 18 pixels from the edge, the 36
                    // pixel bar sits 6 pixels before it, and the switch button sits before the
                    // bar; handleSwitchClick repeats this arithmetic.
                    int percentRight = this.width - 18;
                    int percentLeft = percentRight - percentBoxWidth;
                    int barRight = percentLeft - 6;
                    int barLeft = barRight - barWidth;
                    int barY = y + 2;
                    drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, progress);
                    // The switch button appears only after the delay, while the entry is
                    // unfinished and has more than one source.
                    if (shouldShowSwitch(key, entry, progress)) {
                        int switchRight = barLeft - SWITCH_BUTTON_PAD;
                        int switchLeft = switchRight - SWITCH_BUTTON_SIZE;
                        int switchTop = barY - 1;
                        drawSwitchButton(guiGraphics, switchLeft, switchTop);
                    }
                    guiGraphics.drawString(font, progressText, percentRight - textWidth, y, 0xC8C8C8, false);
                }
            }
            y += lineHeight;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);

        if (downloading) {
            y = this.height - 70;
            // Sequential mode shows the current status, the active entry's switch button and one
            // large bar; parallel mode shows a fixed label and the average progress instead.
            if (maxConcurrentDownloads <= 1) {
                String status = statusText == null ? "" : statusText;
                guiGraphics.drawCenteredString(this.font,
                        DlcTextFormatter.parse(status),
                        centerX,
                        y,
                        0xE6E6E6);
                y += 12;
                DlcRequiredEntry activeEntry = activeDownloadEntry;
                String activeKey = activeEntry == null ? null : progressKey(activeEntry);
                // The switch button sits just left of the large bar, one pixel above it, at the
                // same spot handleSwitchClick tests.
                if (activeKey != null && shouldShowSwitch(activeKey, activeEntry, currentProgress)) {
                    int barLeft = centerX - 120;
                    int switchLeft = barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE;
                    int switchTop = y - 1;
                    drawSwitchButton(guiGraphics, switchLeft, switchTop);
                }
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, currentProgress);
                int percent = Math.round(Math.max(0f, Math.min(1f, currentProgress)) * 100f);
                guiGraphics.drawCenteredString(this.font, percent + "%", centerX, y + 10, 0xC8C8C8);
            } else {
                String status = Component.translatable("dlc_manager.required.downloading_multi").getString();
                guiGraphics.drawCenteredString(this.font, status, centerX, y, 0xE6E6E6);
                y += 12;
                // Average progress over all queued entries, computed by getTotalProgress.
                float totalProgress = getTotalProgress();
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, totalProgress);
                int percent = Math.round(Math.max(0f, Math.min(1f, totalProgress)) * 100f);
                guiGraphics.drawCenteredString(this.font, percent + "%", centerX, y + 10, 0xC8C8C8);
            }
        } else if (errorText != null && !errorText.isBlank()) {
            y = this.height - 70;
            guiGraphics.drawCenteredString(this.font,
                    DlcTextFormatter.parse(errorText),
                    centerX,
                    y,
                    0xFF6B6B);
        }
    }

    /**
     * Scrolls the list one row per wheel event, using the same row geometry as render. The event
     * is passed on only when the list already fits.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        int listTop = getListTop();
        int listBottom = this.height - 70;
        int lineHeight = 10;
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = displayList.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll > 0) {
            // A positive vertical delta moves up one row; any other value moves down one row.
            int step = deltaY > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    /**
     * During a download a click on a visible switch button is consumed before normal widget
     * handling.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (downloading && handleSwitchClick(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Esc is disabled in forced mode, as is the skip button, so the user can only download.
     */
    @Override
    public boolean shouldCloseOnEsc() {
        return !forceRequired;
    }

    /**
     * Runs on the detect thread. For each listed entry it settles a file name, checks whether that
     * file exists in the required folder, and sorts the entry into the display, download and apply
     * lists before enabling the download button on the main thread.
     */
    private void detectEntries() {
        List<DlcRequiredEntry> missingOrApply = new ArrayList<>();
        List<DlcRequiredEntry> download = new ArrayList<>();
        List<DlcRequiredEntry> applyCandidates = new ArrayList<>();

        for (DlcRequiredEntry entry : entries) {
            // Null entries and entries not in the list are ignored entirely, so they are neither
            // downloaded nor applied.
            if (entry == null || !entry.isInList()) {
                continue;
            }
            // Every listed entry is applied later, even one whose file already exists.
            applyCandidates.add(entry);
            String fileName = entry.getRequiredFileName();
            // A JSON-like name would point at a config file rather than the add-on, so it is
            // discarded both before and after the network lookup.
            if (isConfigFileName(fileName)) {
                fileName = null;
            }
            if (fileName == null || fileName.isBlank()) {
                // Falls back to asking the remote sources for a name, which can block on the
                // network; lookup errors come back as null.
                fileName = resolveFileName(entry);
            }
            if (isConfigFileName(fileName)) {
                fileName = null;
            }
            // A name ending in .part is a partial download and never counts as the real file.
            if (isTempFileName(fileName)) {
                fileName = null;
            }
            entry.setResolvedFileName(fileName);

            // The file counts only if the name resolves to a path that exists and is not a
            // temporary name.
            boolean hasFile = fileName != null && entry.resolveRequiredPath(fileName) != null
                    && Files.exists(entry.resolveRequiredPath(fileName))
                    && !isTempFileName(fileName);
            // When no usable name was found, the required folder is searched for base.* instead;
            // config files and .part files are skipped and the first other match is taken. For
            // example, base "foo" with foo.json and foo.jar present settles on foo.jar.
            if (!hasFile && fileName == null) {
                String base = entry.getBaseName();
                if (base != null && !base.isBlank() && entry.getRequiredDir() != null) {
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(entry.getRequiredDir(), base + ".*")) {
                        for (Path file : stream) {
                            if (isConfigFile(entry, file)) {
                                continue;
                            }
                            fileName = file.getFileName().toString();
                            if (isTempFileName(fileName)) {
                                continue;
                            }
                            entry.setResolvedFileName(fileName);
                            hasFile = true;
                            break;
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
            // Entries with no file go to both the download queue and the display list and skip the
            // apply and key checks.
            if (!hasFile) {
                download.add(entry);
                missingOrApply.add(entry);
                continue;
            }
            // A file that is present but not yet applied is still shown, so the user sees what
            // will change.
            if (DlcRequiredManager.entryNeedsApply(entry)) {
                missingOrApply.add(entry);
            }
            if (fileName != null && !fileName.isBlank()) {
                DlcRequiredManager.ensureFileNameKey(entry, fileName);
            }
        }

        // The three lists are replaced wholesale only after the loop, so partial results are never
        // queued.
        displayList.clear();
        displayList.addAll(missingOrApply);
        downloadQueue.clear();
        downloadQueue.addAll(download);
        applyQueue.clear();
        applyQueue.addAll(applyCandidates);
        updatePackageRequired = hasUpdatePackageTargets(applyQueue);

        // Detection is marked done before the main-thread task runs, so the next frame drops the
        // detecting line.
        detecting = false;
        statusText = Component.translatable("dlc_manager.required.ready").getString();
        scrollIndex = 0;

        // Button changes are posted to the main thread. The screen closes on its own only when
        // both queues are empty, which here means no entry was in the list.
        Minecraft.getInstance().execute(() -> {
            if (downloadQueue.isEmpty() && applyQueue.isEmpty()) {
                Minecraft.getInstance().setScreen(parent);
                return;
            }
            if (downloadButton != null) {
                downloadButton.visible = true;
                downloadButton.active = true;
            }
        });
    }

    /**
     * Recomputes where the list starts using render's arithmetic: 20 for the title plus 18, each
     * description line, the forced notice, a 6 pixel gap and the detecting line.
     */
    private int getListTop() {
        int y = 38;
        y += getDescLines().size() * (this.font.lineHeight + 2);
        if (forceRequired) {
            y += this.font.lineHeight + 2;
        }
        y += 6;
        if (detecting && !downloading) {
            y += 12;
        }
        return y;
    }

    /**
     * Builds a fresh list on each call: the translated description split into lines, then the
     * notice lines loaded in init.
     */
    private List<String> getDescLines() {
        List<String> lines = new ArrayList<>();
        lines.addAll(splitLines(Component.translatable("dlc_manager.required.desc").getString()));
        if (!noticeLines.isEmpty()) {
            lines.addAll(noticeLines);
        }
        return lines;
    }

    /**
     * Splits on newlines and drops empty pieces, so "a\n\nb" gives ["a", "b"]; text without a
     * newline comes back as a single line. Always returns a new mutable list.
     */
    private List<String> splitLines(String text) {
        if (text == null || text.isBlank()) {
            return new ArrayList<>();
        }
        if (text.contains("\n")) {
            String[] parts = text.split("\\n");
            List<String> lines = new ArrayList<>();
            for (String part : parts) {
                if (!part.isEmpty()) {
                    lines.add(part);
                }
            }
            // If every piece was empty, the whole text is returned as one line.
            if (!lines.isEmpty()) {
                return lines;
            }
        }
        return new ArrayList<>(List.of(text));
    }

    /**
     * The same button starts a download or, while one runs, requests a cancel.
     */
    private void handleDownloadButton() {
        if (downloading) {
            requestCancel();
            return;
        }
        startDownload();
    }

    /**
     * Sets the cancel flag for the workers to notice and disables the buttons; the worker
     * re-enables them once it stops. A repeated request does nothing.
     */
    private void requestCancel() {
        if (!downloading || cancelRequested) {
            return;
        }
        cancelRequested = true;
        statusText = Component.translatable("dlc_manager.required.canceling").getString();
        downloadButton.active = false;
        if (!forceRequired) {
            skipButton.active = false;
        }
    }

    /**
     * The label shows Cancel while downloading and Download otherwise; nothing happens if init has
     * not built the button yet.
     */
    private void updateDownloadButtonLabel(boolean isDownloading) {
        if (downloadButton == null) {
            return;
        }
        downloadButton.setMessage(Component.translatable(isDownloading ? "dlc_manager.required.cancel" : "dlc_manager.required.download"));
    }

    /**
     * Runs on the main thread from the button. It resets per-run state, turns the button into a
     * cancel button and starts either the download thread or, when nothing is missing, an
     * apply-only thread.
     */
    private void startDownload() {
        if (downloading) {
            return;
        }
        downloading = true;
        cancelRequested = false;
        errorText = null;
        downloadedAny = false;
        updateDownloadButtonLabel(true);
        // The button stays active during the download so it can serve as the cancel button.
        downloadButton.active = true;
        if (!forceRequired) {
            skipButton.active = false;
        }

        // Clears all per-key progress state from any earlier run and sets each queued entry to 0.
        initProgressMap(downloadQueue);

        // Nothing to download: the files only need applying, so the button is disabled at once and
        // applyAll runs on its own thread.
        if (downloadQueue.isEmpty()) {
            new Thread(() -> {
                try {
                    Minecraft.getInstance().execute(() -> {
                        updateDownloadButtonLabel(false);
                        downloadButton.active = false;
                    });
                    applyAll();
                } catch (Exception e) {
                    // A failed apply shows the error and enables the buttons again, so the user
                    // can retry or skip.
                    errorText = Component.translatable("dlc_manager.required.error", e.getMessage()).getString();
                    Minecraft.getInstance().execute(() -> {
                        updateDownloadButtonLabel(false);
                        downloadButton.active = true;
                        if (!forceRequired) {
                            skipButton.active = true;
                        }
                    });
                } finally {
                    // Cleared in finally, so a thrown apply still leaves the screen out of
                    // download mode.
                    downloading = false;
                }
            }, "dlc-required-apply").start();
            return;
        }

        new Thread(this::downloadAll, "dlc-required-download").start();
    }

    /**
     * Runs on the download thread. It tries every queued entry, retries the failures once as a
     * second batch, and applies only if every entry succeeded without a cancel.
     */
    private void downloadAll() {
        List<DlcRequiredEntry> pending = new ArrayList<>(downloadQueue);
        totalCount = pending.size();
        completedCount = 0;

        List<DlcRequiredEntry> failed = runDownloadBatch(pending);
        // A cancel during the first batch ends the run at once with the canceled status and the
        // buttons re-enabled; no retry batch runs.
        if (cancelRequested) {
            downloading = false;
            statusText = Component.translatable("dlc_manager.required.canceled").getString();
            Minecraft.getInstance().execute(() -> {
                updateDownloadButtonLabel(false);
                downloadButton.active = true;
                if (!forceRequired) {
                    skipButton.active = true;
                }
            });
            return;
        }
        if (!failed.isEmpty()) {
            // Only the entries that failed go into the second batch; for example, with five queued
            // and two failed, just those two are tried again.
            failed = runDownloadBatch(failed);
        }
        if (cancelRequested) {
            downloading = false;
            statusText = Component.translatable("dlc_manager.required.canceled").getString();
            Minecraft.getInstance().execute(() -> {
                updateDownloadButtonLabel(false);
                downloadButton.active = true;
                if (!forceRequired) {
                    skipButton.active = true;
                }
            });
            return;
        }
        // Failures after the retry end the run. errorText keeps the message of the last failure
        // that runDownloadBatch recorded.
        if (!failed.isEmpty()) {
            downloading = false;
            Minecraft.getInstance().execute(() -> {
                updateDownloadButtonLabel(false);
                downloadButton.active = true;
                if (!forceRequired) {
                    skipButton.active = true;
                }
            });
            return;
        }
        // Forces every queued bar to full before applying. It reuses the key's current attempt id,
        // or takes a fresh one when none exists, so setEntryProgress accepts the write.
        for (DlcRequiredEntry entry : downloadQueue) {
            String key = progressKey(entry);
            Integer active = attemptByKey.get(key);
            int attemptId = active == null ? attemptCounter.incrementAndGet() : active;
            attemptByKey.put(key, attemptId);
            setEntryProgress(key, attemptId, 1f);
        }
        errorText = null;
        try {
            Minecraft.getInstance().execute(() -> {
                updateDownloadButtonLabel(false);
                downloadButton.active = false;
            });
            // Applying runs on this worker thread; applyAll posts its own screen changes to the
            // main thread.
            applyAll();
        } catch (Exception e) {
            errorText = Component.translatable("dlc_manager.required.error", e.getMessage()).getString();
            downloading = false;
            Minecraft.getInstance().execute(() -> {
                updateDownloadButtonLabel(false);
                downloadButton.active = true;
                if (!forceRequired) {
                    skipButton.active = true;
                }
            });
            return;
        }
        downloading = false;
    }

    /**
     * Downloads the given entries and returns those that failed. A cancel stops the batch early,
     * and entries that were never tried are not returned as failures.
     */
    private List<DlcRequiredEntry> runDownloadBatch(List<DlcRequiredEntry> pending) {
        List<DlcRequiredEntry> failed = new ArrayList<>();
        if (pending.isEmpty()) {
            return failed;
        }
        if (cancelRequested) {
            return failed;
        }
        // Sequential path: one entry at a time, with a status line naming the entry and its
        // position in the whole run.
        if (maxConcurrentDownloads <= 1) {
            for (DlcRequiredEntry entry : pending) {
                if (cancelRequested) {
                    break;
                }
                statusText = Component.translatable("dlc_manager.required.downloading",
                        entry.resolveDisplayName(),
                        completedCount + 1,
                        totalCount).getString();
                try {
                    downloadEntry(entry);
                    completedCount++;
                } catch (Exception e) {
                    // A private cancel exception from downloadEntry stops this batch and sets the
                    // flag the caller checks.
                    if (e instanceof DownloadCanceledException) {
                        cancelRequested = true;
                        break;
                    }
                    failed.add(entry);
                    errorText = Component.translatable("dlc_manager.required.error", e.getMessage()).getString();
                }
            }
            return failed;
        }

        // Parallel path: a fixed pool of maxConcurrentDownloads threads. Every entry is submitted
        // up front and the results are taken in the order they finish.
        ExecutorService executor = Executors.newFixedThreadPool(maxConcurrentDownloads);
        ExecutorCompletionService<DownloadResult> completion =
                new ExecutorCompletionService<>(executor);
        for (DlcRequiredEntry entry : pending) {
            // downloadEntryWithResult turns each outcome into a value, so failures arrive as
            // results rather than as exceptions from get.
            completion.submit(() -> downloadEntryWithResult(entry));
        }
        for (int i = 0; i < pending.size(); i++) {
            try {
                Future<DownloadResult> future = completion.take();
                DownloadResult result = future.get();
                if (result.canceled) {
                    cancelRequested = true;
                } else if (result.success) {
                    completedCount++;
                } else {
                    failed.add(result.entry);
                    if (result.error != null) {
                        errorText = Component.translatable("dlc_manager.required.error", result.error.getMessage())
                                .getString();
                    }
                }
            } catch (Exception e) {
                if (e instanceof DownloadCanceledException) {
                    cancelRequested = true;
                } else {
                    errorText = Component.translatable("dlc_manager.required.error", e.getMessage()).getString();
                    failed.add(pending.get(i));
                }
            }
            if (cancelRequested) {
                break;
            }
        }
        // shutdownNow interrupts downloads still running after a cancel, and on the normal path it
        // releases the pool's threads.
        executor.shutdownNow();
        return failed;
    }

    /**
     * Wraps downloadEntry so that success, cancel and failure each come back as a DownloadResult
     * for the completion loop.
     */
    private DownloadResult downloadEntryWithResult(DlcRequiredEntry entry) {
        try {
            downloadEntry(entry);
            return new DownloadResult(entry, true, false, null);
        } catch (DownloadCanceledException e) {
            return new DownloadResult(entry, false, true, null);
        } catch (Exception e) {
            return new DownloadResult(entry, false, false, e);
        }
    }

    /**
     * Downloads one entry. It tries each candidate source in order, up to maxRetry times each, and
     * returns on the first verified file or when the target already exists. Otherwise it throws
     * the last error, a cancel, or "missing download url" when there were no candidates.
     */
    private void downloadEntry(DlcRequiredEntry entry) throws IOException, InterruptedException {
        if (entry == null) {
            return;
        }
        // Cancel is checked before any network work, including the candidate lookups.
        checkCanceled();
        currentProgress = 0f;
        String progressKey = progressKey(entry);
        if (maxConcurrentDownloads <= 1) {
            activeDownloadEntry = entry;
        }
        try {
            // Candidate lookup may call both remote services, and errors there propagate before
            // any attempt is made.
            List<DownloadCandidate> candidates = buildDownloadCandidates(entry);
            IOException lastError = null;
            int attemptId = 0;
            boolean canceled = false;
            for (int candidateIndex = 0; candidateIndex < candidates.size(); candidateIndex++) {
                DownloadCandidate candidate = candidates.get(candidateIndex);
                for (int attempt = 1; attempt <= maxRetry; attempt++) {
                    try {
                        checkCanceled();
                        // Each try gets a new attempt id, so progress callbacks from an earlier
                        // try are ignored from now on.
                        attemptId = attemptCounter.incrementAndGet();
                        attemptByKey.put(progressKey, attemptId);
                        // Restarts the switch delay clock for this try.
                        markDownloadStart(progressKey);

                        // File name order: the name found during detection, then the candidate's
                        // own name, then the URL, then the response headers, then suggestFileName,
                        // then the entry's base name.
                        String fileName = DlcDownloadUtil.sanitizeFileName(entry.getResolvedFileName());
                        if (fileName == null && candidate.fileNameOverride != null) {
                            fileName = DlcDownloadUtil.sanitizeFileName(candidate.fileNameOverride);
                        }
                        if (fileName == null) {
                            fileName = DlcDownloadUtil.sanitizeFileName(
                                    DlcDownloadUtil.extractFileNameFromUrl(candidate.url));
                        }
                        // The connection is opened only to read headers: a file name, Content-MD5
                        // and the content length. It is closed at once, and the values are kept
                        // for verification.
                        DownloadInfo downloadInfo = openDownload(candidate.url, 0);
                        if (fileName == null) {
                            fileName = DlcDownloadUtil.sanitizeFileName(downloadInfo.fileName);
                        }
                        closeQuietly(downloadInfo.connection);
                        if (fileName == null) {
                            fileName = DlcDownloadService.suggestFileName(candidate.url);
                        }
                        if (fileName == null) {
                            fileName = DlcDownloadUtil.stripQuery(entry.getBaseName());
                        }

                        // A path that cannot be resolved is an IOException, so it is retried like
                        // any other failure.
                        Path target = entry.resolveRequiredPath(fileName);
                        if (target == null) {
                            throw new IOException("invalid target path");
                        }
                        Files.createDirectories(target.getParent());

                        // A file already at the target counts as done without downloading or
                        // verifying it.
                        if (Files.exists(target)) {
                            entry.setResolvedFileName(fileName);
                            setEntryProgress(progressKey, attemptId, 1f);
                            return;
                        }

                        // Captured as a final copy for the progress lambda, which may run after
                        // attemptId has moved on.
                        int currentAttemptId = attemptId;
                        Path downloaded = DlcDownloadService.download(candidate.url, target.getParent(), fileName,
                                (done, total) -> {
                                    // Progress is written only when the total size is known; for
                                    // example, 512 of 2048 bytes gives 0.25.
                                    if (total > 0) {
                                        setEntryProgress(progressKey, currentAttemptId,
                                                Math.min(1f, (float) done / total));
                                    }
                                },
                                () -> cancelRequested || isSwitchRequested(progressKey));
                        // If the service saved the file somewhere other than the target, it is
                        // moved onto the target, replacing any file there.
                        Path resolved = downloaded.equals(target)
                                ? downloaded
                                : Files.move(downloaded, target, StandardCopyOption.REPLACE_EXISTING);

                        // On a hash or size mismatch the file is deleted and an IOException is
                        // thrown, which counts as a failed try.
                        verifyDownloadedFile(resolved, candidate, downloadInfo);
                        downloadedAny = true;
                        setEntryProgress(progressKey, currentAttemptId, 1f);
                        entry.setResolvedFileName(fileName);
                        DlcRequiredManager.updateFileNameKey(entry, fileName);
                        return;
                    } catch (DlcDownloadService.DownloadCanceledException ex) {
                        if (isSwitchRequested(progressKey)) {
                            lastError = new DownloadSwitchException("switch");
                            clearSwitchRequest(progressKey);
                            if (candidateIndex < candidates.size() - 1) {
                                if (!canceled) {
                                    setEntryProgress(progressKey, attemptId, 0f);
                                }
                                break;
                            }
                            continue;
                        }
                        // Any other service cancel is a user cancel and ends the entry.
                        canceled = true;
                        throw new DownloadCanceledException("canceled");
                    } catch (DownloadCanceledException ex) {
                        canceled = true;
                        throw ex;
                    } catch (IOException ex) {
                        if (isSwitchException(ex)) {
                            lastError = ex;
                            clearSwitchRequest(progressKey);
                            if (candidateIndex < candidates.size() - 1) {
                                if (!canceled) {
                                    setEntryProgress(progressKey, attemptId, 0f);
                                }
                                break;
                            }
                            continue;
                        }
                        // A user cancel wrapped inside another IOException is unwrapped and
                        // rethrown, so the batch sees a cancel and not a failure.
                        if (ex.getCause() instanceof DownloadCanceledException) {
                            canceled = true;
                            throw (DownloadCanceledException) ex.getCause();
                        }
                        lastError = ex;
                        // A segment download error gives up on this candidate without using its
                        // remaining retries.
                        if (ex instanceof DlcDownloadService.SegmentDownloadException) {
                            if (!canceled) {
                                setEntryProgress(progressKey, attemptId, 0f);
                            }
                            break;
                        }
                        // After the last retry of a candidate the bar drops back to 0 before the
                        // next candidate starts.
                        if (attempt >= maxRetry) {
                            if (!canceled) {
                                setEntryProgress(progressKey, attemptId, 0f);
                            }
                        }
                    }
                }
            }
            // Once every candidate is used up, a pending cancel takes priority over any recorded
            // error.
            if (cancelRequested || canceled) {
                throw new DownloadCanceledException("canceled");
            }
            if (attemptId > 0) {
                setEntryProgress(progressKey, attemptId, 0f);
            }
            if (lastError != null) {
                throw lastError;
            }
            // Reached only when there were no candidates, since any real try leaves lastError set.
            throw new IOException("missing download url");
        } finally {
            // Always clears the start time, the switch flag and the active entry, so the switch
            // button disappears once the entry finishes.
            downloadStartByKey.remove(progressKey);
            switchRequested.remove(progressKey);
            if (activeDownloadEntry == entry) {
                activeDownloadEntry = null;
            }
        }
    }

    /**
     * Runs on a worker thread. It checks that every file is on disk, copies them into their
     * applied targets, updates runtime state, optionally runs a package update, and then chooses
     * the next screen. It throws only when a required file is missing.
     */
    private void applyAll() throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        // A fresh download alone counts as a change that needs a restart.
        boolean didApply = downloadedAny;
        boolean updateApplied = false;
        // Every listed entry must have its file present, not just the ones downloaded in this run.
        if (!ensureAllRequiredReady()) {
            throw new IOException("download incomplete");
        }
        // Each entry's applied state is recorded before anything is copied and passed to
        // DlcRequiredRuntimeState.getBaseline; entries with no identifier are skipped.
        Map<String, Boolean> baselines = new HashMap<>();
        for (DlcRequiredEntry entry : applyQueue) {
            if (entry == null) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            baselines.put(id, isApplied(entry));
            DlcRequiredRuntimeState.getBaseline(id, baselines.get(id));
        }
        for (DlcRequiredEntry entry : applyQueue) {
            String fileName = entry.getResolvedFileName();
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            java.nio.file.Path source = entry.resolveRequiredPath(fileName);
            if (source == null || !Files.exists(source)) {
                continue;
            }
            // An entry with no applied targets counts as applied simply by having its file.
            if (entry.resolveAppliedTargets().isEmpty()) {
                didApply = true;
            }
            for (java.nio.file.Path targetDir : entry.resolveAppliedTargets()) {
                // A target ending in .jar or .zip is used as the file itself; any other target is
                // treated as a folder and gets the file name appended.
                java.nio.file.Path target = resolveTargetPath(targetDir, fileName);
                if (target == null) {
                    continue;
                }
                try {
                    Files.createDirectories(target.getParent());
                    // Existing targets are left as they are, and copy errors are ignored one
                    // target at a time so the other targets are still tried.
                    if (!Files.exists(target)) {
                        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                        didApply = true;
                    }
                } catch (IOException ignored) {
                }
            }
        }
        // Each identified entry is marked as not removed by the user and forced on in runtime
        // state, whether or not a copy happened.
        for (DlcRequiredEntry entry : applyQueue) {
            if (entry == null) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            DlcRequiredManager.updateUserRemoved(entry, false);
            DlcRequiredRuntimeState.setOverride(id, true);
        }
        // Only when some target lies under the update folder: the update check runs, and missing
        // files or a failed apply lead to their own screens and end this method.
        if (updatePackageRequired) {
            DlcUpdateService.UpdateCheckResult updateCheck = DlcUpdateService.checkForUpdates(true);
            if (updateCheck != null && updateCheck.getUpdates() != null && !updateCheck.getUpdates().isEmpty()) {
                DlcUpdateService.UpdateApplyResult updateResult = DlcUpdateService.applyUpdates(updateCheck.getUpdates(), false);
                if (updateResult.isMissing()) {
                    Minecraft.getInstance().execute(() -> minecraft.setScreen(
                            new DlcUpdateMissingScreen(parent, updateCheck, updateResult.getMissingPaths())));
                    return;
                }
                if (!updateResult.isSuccess()) {
                    Minecraft.getInstance().execute(() -> minecraft.setScreen(
                            new DlcUpdateResultScreen(parent, false,
                                    Component.translatable("dlc_manager.update.failed"))));
                    return;
                }
                updateApplied = true;
                // When the update added new required entries that are still missing, a new
                // download screen takes over and no restart prompt is shown.
                if (tryShowPostUpdateDownloads(updateResult)) {
                    return;
                }
            }
        }
        // Nothing was downloaded, copied or updated, so the screen returns to the parent without
        // asking for a restart.
        if (!didApply && !updateApplied) {
            Minecraft.getInstance().execute(() -> minecraft.setScreen(parent));
            return;
        }
        // Forced restart: a screen with a single button that stops the client, and Esc is
        // disabled, so the user cannot go back.
        if (forceRestartRequired) {
            Minecraft.getInstance().execute(() -> minecraft.setScreen(new Screen(Component.translatable("dlc_manager.title")) {
                @Override
                protected void init() {
                    int buttonWidth = 140;
                    int buttonHeight = 20;
                    int y = this.height - 40;
                    addRenderableWidget(Button.builder(Component.translatable("dlc_manager.restart_now"),
                            button -> Minecraft.getInstance().stop())
                            .bounds(this.width / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                            .build());
                }

                @Override
                public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
                    super.render(guiGraphics, mouseX, mouseY, partialTick);
                    int centerX = this.width / 2;
                    int y = 40;
                    // The title is centred by measuring its width and drawn without a shadow.
                    int titleX = (this.width - this.font.width(this.getTitle())) / 2;
                    guiGraphics.drawString(this.font, this.getTitle(), titleX, y, 0xFFFFFF, false);
                    y += 20;
                    guiGraphics.drawCenteredString(this.font,
                            Component.translatable("dlc_manager.required.restart_prompt"),
                            centerX,
                            y,
                            0xC8C8C8);
                }

                @Override
                public boolean shouldCloseOnEsc() {
                    return false;
                }
            }));
            return;
        }
        // Otherwise the user chooses between restarting now, which stops the client, and later,
        // which returns to the parent screen.
        Minecraft.getInstance().execute(() -> minecraft.setScreen(new ConfirmScreen(
                accepted -> {
                    if (accepted) {
                        minecraft.stop();
                    } else {
                        minecraft.setScreen(parent);
                    }
                },
                Component.translatable("dlc_manager.title"),
                Component.translatable("dlc_manager.required.restart_prompt"),
                Component.translatable("dlc_manager.restart_now"),
                Component.translatable("dlc_manager.restart_later"))));
    }

    /**
     * Returns false as soon as any listed entry has no file in its required folder. Along the way
     * it stores the name actually found back on each entry, so applyAll copies that file.
     */
    private boolean ensureAllRequiredReady() {
        for (DlcRequiredEntry entry : applyQueue) {
            if (entry == null) {
                continue;
            }
            String fileName = resolveExistingFileName(entry);
            if (fileName == null || fileName.isBlank()) {
                return false;
            }
            entry.setResolvedFileName(fileName);
            java.nio.file.Path required = entry.resolveRequiredPath(fileName);
            if (required == null || !Files.exists(required)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when it has opened a new download screen for entries the update added, telling
     * applyAll to stop there; otherwise it returns false and applyAll continues.
     */
    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        if (!result.hasRequiredAdd()) {
            return false;
        }
        List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
        if (missing.isEmpty()) {
            return false;
        }
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(
                new DlcRequiredDownloadScreen(parent, missing)));
        return true;
    }

    /**
     * True when any applied target of any entry is the update folder under the DLC root or lies
     * inside it. For example, a root of game/dlc and a target of game/dlc/update/pack returns
     * true. Both paths are normalised so ".." parts do not hide a match.
     */
    private boolean hasUpdatePackageTargets(List<DlcRequiredEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        java.nio.file.Path dlcRoot = DlcPaths.dlcRoot();
        if (dlcRoot == null) {
            return false;
        }
        java.nio.file.Path updateRoot = dlcRoot.resolve("update").normalize();
        for (DlcRequiredEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            for (java.nio.file.Path target : entry.resolveAppliedTargets()) {
                if (target == null) {
                    continue;
                }
                java.nio.file.Path normalized = target.normalize();
                if (normalized.equals(updateRoot) || normalized.startsWith(updateRoot)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the target unchanged when its last part ends in .jar or .zip, for example
     * mods/foo.jar; otherwise it returns the folder with fileName added, for example
     * mods/fileName. The suffix check is case-sensitive.
     */
    private java.nio.file.Path resolveTargetPath(java.nio.file.Path targetDir, String fileName) {
        if (targetDir == null) {
            return null;
        }
        String name = targetDir.getFileName() == null ? "" : targetDir.getFileName().toString();
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            return targetDir;
        }
        return targetDir.resolve(fileName);
    }

    /**
     * True when every applied target already holds the file, and also true when there are no
     * targets. One missing target makes it false.
     */
    private boolean isApplied(DlcRequiredEntry entry) {
        if (entry == null) {
            return false;
        }
        List<java.nio.file.Path> targets = entry.resolveAppliedTargets();
        if (targets.isEmpty()) {
            return true;
        }
        // The name comes from resolveAppliedFileName and is used only for targets that are
        // folders.
        String fileName = resolveAppliedFileName(entry, targets);
        for (java.nio.file.Path target : targets) {
            String name = target.getFileName() == null ? "" : target.getFileName().toString();
            java.nio.file.Path targetFile = (name.endsWith(".jar") || name.endsWith(".zip"))
                    ? target
                    : resolveTargetPath(target, fileName);
            if (targetFile == null || !Files.exists(targetFile)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Null counts as not a config name; otherwise the decision is left to Json5Util.
     */
    private boolean isConfigFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        return Json5Util.isJsonLikeName(fileName);
    }

    /**
     * Compares in lower case, so ".PART" also counts as temporary.
     */
    private boolean isTempFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        return fileName.toLowerCase(Locale.ROOT).endsWith(".part");
    }

    /**
     * Returns 1 when the entry's file is already in the required folder and null otherwise, never
     * a partial value; render uses it outside active downloads.
     */
    private Float getCompletedProgress(DlcRequiredEntry entry) {
        if (entry == null) {
            return null;
        }
        String fileName = resolveExistingFileName(entry);
        if (fileName == null || isTempFileName(fileName)) {
            return null;
        }
        java.nio.file.Path required = entry.resolveRequiredPath(fileName);
        if (required != null && Files.exists(required)) {
            return 1f;
        }
        return null;
    }

    /**
     * A path counts as config when it equals the entry's config path or has a JSON-like name.
     */
    private boolean isConfigFile(DlcRequiredEntry entry, java.nio.file.Path path) {
        if (entry == null || path == null) {
            return false;
        }
        java.nio.file.Path configPath = entry.getConfigPath();
        if (configPath != null && path.equals(configPath)) {
            return true;
        }
        String name = path.getFileName() == null ? "" : path.getFileName().toString();
        return isConfigFileName(name);
    }

    /**
     * Name order for checking applied targets: the resolved name, then the name of the first .jar
     * or .zip target, then the first non-config match of base.* inside any target folder. Returns
     * null if none of these is found.
     */
    private String resolveAppliedFileName(DlcRequiredEntry entry, List<java.nio.file.Path> targets) {
        if (entry == null) {
            return null;
        }
        String fileName = entry.getResolvedFileName();
        if (fileName != null && !fileName.isBlank()) {
            return fileName;
        }
        if (targets != null) {
            for (java.nio.file.Path target : targets) {
                if (target == null) {
                    continue;
                }
                String name = target.getFileName() == null ? "" : target.getFileName().toString();
                if (name.endsWith(".jar") || name.endsWith(".zip")) {
                    return name;
                }
            }
        }
        String base = entry.getBaseName();
        if (base == null || base.isBlank() || targets == null) {
            return null;
        }
        for (java.nio.file.Path target : targets) {
            if (target == null || !Files.isDirectory(target)) {
                continue;
            }
            try (DirectoryStream<java.nio.file.Path> stream = Files.newDirectoryStream(target, base + ".*")) {
                for (java.nio.file.Path path : stream) {
                    String name = path.getFileName() == null ? "" : path.getFileName().toString();
                    if (isConfigFileName(name)) {
                        continue;
                    }
                    return name;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Prefers the resolved name when that file exists in the required folder and is not config.
     * Otherwise it searches for base.*, skipping config and .part files. If both fail it returns
     * the resolved name, which may be null or may name a file that is absent.
     */
    private String resolveExistingFileName(DlcRequiredEntry entry) {
        String fileName = entry.getResolvedFileName();
        if (isConfigFileName(fileName) || isTempFileName(fileName)) {
            fileName = null;
        }
        if (fileName != null && !fileName.isBlank()) {
            java.nio.file.Path target = entry.resolveRequiredPath(fileName);
            if (target != null && Files.exists(target) && !isConfigFile(entry, target)) {
                return fileName;
            }
        }
        String base = entry.getBaseName();
        if (entry.getRequiredDir() == null || base == null || base.isBlank()) {
            return fileName;
        }
        try (DirectoryStream<java.nio.file.Path> stream = Files.newDirectoryStream(entry.getRequiredDir(), base + ".*")) {
            for (java.nio.file.Path path : stream) {
                if (isConfigFile(entry, path)) {
                    continue;
                }
                String name = path.getFileName() == null ? "" : path.getFileName().toString();
                if (isTempFileName(name)) {
                    continue;
                }
                return name;
            }
        } catch (IOException ignored) {
        }
        return fileName;
    }

    /**
     * Picks a single download URL using the same three source orders as buildDownloadCandidates.
     * When the chosen service supplies a file name, it is stored on the entry only if the entry
     * has none yet. Network errors from the lookups propagate.
     */
    private String resolveDownloadUrl(DlcRequiredEntry entry) throws IOException, InterruptedException {
        if (entry == null) {
            return null;
        }
        // Direct priority: the direct URL first, then CurseForge, then Modrinth.
        if (entry.isDirectUrlPriority()) {
            String directUrl = entry.getDirectUrl();
            if (directUrl != null && !directUrl.isBlank()) {
                return directUrl;
            }
            CurseForgeClient.CurseForgeFile curseFile = fetchCurseForgeFile(entry);
            if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                    entry.setResolvedFileName(curseFile.fileName);
                }
                return curseFile.url;
            }
            ModrinthClient.ModrinthVersion version = fetchModrinthVersion(entry);
            if (version != null) {
                if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                    entry.setResolvedFileName(version.fileName);
                }
                return version.url;
            }
            return null;
        }
        // CurseForge priority, and also the default further down: CurseForge, then Modrinth, then
        // the direct URL.
        if (entry.isCurseForgePriority()) {
            CurseForgeClient.CurseForgeFile curseFile = fetchCurseForgeFile(entry);
            if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                    entry.setResolvedFileName(curseFile.fileName);
                }
                return curseFile.url;
            }
            ModrinthClient.ModrinthVersion version = fetchModrinthVersion(entry);
            if (version != null) {
                if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                    entry.setResolvedFileName(version.fileName);
                }
                return version.url;
            }
            String directUrl = entry.getDirectUrl();
            if (directUrl != null && !directUrl.isBlank()) {
                return directUrl;
            }
            return null;
        }
        CurseForgeClient.CurseForgeFile curseFile = fetchCurseForgeFile(entry);
        if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
            if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                entry.setResolvedFileName(curseFile.fileName);
            }
            return curseFile.url;
        }
        ModrinthClient.ModrinthVersion version = fetchModrinthVersion(entry);
        if (version != null) {
            if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                entry.setResolvedFileName(version.fileName);
            }
            return version.url;
        }
        String directUrl = entry.getDirectUrl();
        if (directUrl != null && !directUrl.isBlank()) {
            return directUrl;
        }
        return null;
    }
    /**
     * Finds a file name without downloading anything, in the same source orders as
     * resolveDownloadUrl. Lookup failures are swallowed, so detection moves on to the next source.
     */
    private String resolveFileName(DlcRequiredEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.isDirectUrlPriority()) {
            String directUrl = entry.getDirectUrl();
            String name = DlcDownloadUtil.extractFileNameFromUrl(directUrl);
            if (name != null && !name.isBlank()) {
                return name;
            }
            String curseName = fetchCurseForgeFileName(entry);
            if (curseName != null && !curseName.isBlank()) {
                return curseName;
            }
            String modrinthName = fetchModrinthFileName(entry);
            if (modrinthName != null && !modrinthName.isBlank()) {
                return modrinthName;
            }
            return null;
        }
        if (entry.isCurseForgePriority()) {
            String curseName = fetchCurseForgeFileName(entry);
            if (curseName != null && !curseName.isBlank()) {
                return curseName;
            }
            String modrinthName = fetchModrinthFileName(entry);
            if (modrinthName != null && !modrinthName.isBlank()) {
                return modrinthName;
            }
            String directUrl = entry.getDirectUrl();
            String name = DlcDownloadUtil.extractFileNameFromUrl(directUrl);
            if (name != null && !name.isBlank()) {
                return name;
            }
            return null;
        }
        String curseName = fetchCurseForgeFileName(entry);
        if (curseName != null && !curseName.isBlank()) {
            return curseName;
        }
        String modrinthName = fetchModrinthFileName(entry);
        if (modrinthName != null && !modrinthName.isBlank()) {
            return modrinthName;
        }
        String directUrl = entry.getDirectUrl();
        String name = DlcDownloadUtil.extractFileNameFromUrl(directUrl);
        if (name != null && !name.isBlank()) {
            return name;
        }
        return null;
    }

    /**
     * Returns null without a network call when no Modrinth version id is set. Otherwise it asks
     * the client for that version, passing the running game version and loader name.
     */
    private ModrinthClient.ModrinthVersion fetchModrinthVersion(DlcRequiredEntry entry) throws IOException, InterruptedException {
        String versionId = entry.getModrinthVersionId();
        if (versionId == null || versionId.isBlank()) {
            return null;
        }
        return ModrinthClient.fetchVersionByIdOrVersion(entry.getModrinthProjectId(), versionId,
                CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
    }

    /**
     * Same lookup as fetchModrinthVersion but returns only a non-blank file name, and any
     * exception becomes null.
     */
    private String fetchModrinthFileName(DlcRequiredEntry entry) {
        String versionId = entry.getModrinthVersionId();
        if (versionId == null || versionId.isBlank()) {
            return null;
        }
        try {
            ModrinthClient.ModrinthVersion version = ModrinthClient.fetchVersionByIdOrVersion(
                    entry.getModrinthProjectId(), versionId,
                    CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
            return version == null || version.fileName == null || version.fileName.isBlank()
                    ? null
                    : version.fileName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null without a network call when no CurseForge file id is set; lookup errors
     * propagate to the caller.
     */
    private CurseForgeClient.CurseForgeFile fetchCurseForgeFile(DlcRequiredEntry entry) throws IOException, InterruptedException {
        String fileId = entry.getCurseforgeFileId();
        if (fileId == null || fileId.isBlank()) {
            return null;
        }
        return CurseForgeClient.fetchFileByIdOrVersion(entry.getCurseforgeProjectId(), fileId,
                CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
    }

    /**
     * Same lookup as fetchCurseForgeFile but returns only a non-blank file name, and any exception
     * becomes null.
     */
    private String fetchCurseForgeFileName(DlcRequiredEntry entry) {
        String fileId = entry.getCurseforgeFileId();
        if (fileId == null || fileId.isBlank()) {
            return null;
        }
        try {
            CurseForgeClient.CurseForgeFile file = CurseForgeClient.fetchFileByIdOrVersion(
                    entry.getCurseforgeProjectId(), fileId,
                    CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
            return file == null || file.fileName == null || file.fileName.isBlank()
                    ? null
                    : file.fileName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The thumb height follows the share of rows visible, with a minimum of 12 pixels. Example: a
     * 90 pixel track, 9 of 18 rows visible and a maximum scroll of 9 give a 45 pixel thumb; at
     * scroll 9 it sits 45 pixels down, at the bottom of the track.
     */
    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.width - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((float) scrollIndex / maxScroll * maxTrack);
        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    /**
     * Fills the background, then a green part in proportion to the clamped progress; for example,
     * width 240 at 0.5 fills 120 pixels.
     */
    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float progress) {
        int bg = 0xFF2B2B2B;
        int fg = 0xFF4CAF50;
        guiGraphics.fill(x, y, x + width, y + height, bg);
        int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
        guiGraphics.fill(x, y, x + filled, y + height, fg);
    }

    /**
     * Throws the private cancel exception that the batch code treats as a stop and not as a
     * failure.
     */
    private void checkCanceled() throws DownloadCanceledException {
        if (cancelRequested) {
            throw new DownloadCanceledException("canceled");
        }
    }

    private void markDownloadStart(String key) {
        if (key == null) {
            return;
        }
        downloadStartByKey.put(key, System.currentTimeMillis());
    }

    private boolean isSwitchRequested(String key) {
        return key != null && switchRequested.contains(key);
    }

    private void clearSwitchRequest(String key) {
        if (key != null) {
            switchRequested.remove(key);
        }
    }

    /**
     * A switch is recognised either directly or when it is wrapped as the cause of another
     * IOException.
     */
    private boolean isSwitchException(IOException ex) {
        if (ex instanceof DownloadSwitchException) {
            return true;
        }
        return ex.getCause() instanceof DownloadSwitchException;
    }

    /**
     * Counts CurseForge as one source when its project or file id is set, Modrinth as one the same
     * way, and each direct URL in the list as one more. For example, a CurseForge id plus one
     * direct URL gives 2, so switching is offered.
     */
    private boolean hasMultipleSources(DlcRequiredEntry entry) {
        if (entry == null) {
            return false;
        }
        int count = 0;
        if ((entry.getCurseforgeProjectId() != null && !entry.getCurseforgeProjectId().isBlank())
                || (entry.getCurseforgeFileId() != null && !entry.getCurseforgeFileId().isBlank())) {
            count++;
        }
        if ((entry.getModrinthProjectId() != null && !entry.getModrinthProjectId().isBlank())
                || (entry.getModrinthVersionId() != null && !entry.getModrinthVersionId().isBlank())) {
            count++;
        }
        int directCount = entry.getDirectUrls().size();
        if (directCount > 0) {
            count += directCount;
        }
        return count > 1;
    }

    /**
     * The switch button shows only during a download, for an unfinished entry whose current try
     * has run for at least the switch delay and which has more than one source.
     */
    private boolean shouldShowSwitch(String key, DlcRequiredEntry entry, float progress) {
        if (!downloading || key == null || entry == null) {
            return false;
        }
        if (progress >= 1f) {
            return false;
        }
        Long start = downloadStartByKey.get(key);
        if (start == null) {
            return false;
        }
        if (System.currentTimeMillis() - start < SWITCH_DELAY_MS) {
            return false;
        }
        return hasMultipleSources(entry);
    }

    /**
     * An 8 pixel grey square with a ">" glyph; handleSwitchClick tests the same square.
     */
    private void drawSwitchButton(GuiGraphics guiGraphics, int x, int y) {
        int right = x + SWITCH_BUTTON_SIZE;
        int bottom = y + SWITCH_BUTTON_SIZE;
        guiGraphics.fill(x, y, right, bottom, 0xFF4B4B4B);
        guiGraphics.drawString(font, ">", x + 2, y + 1, 0xE6E6E6, false);
    }

    /**
     * Checks the same switch buttons render would draw and records a switch for the one under the
     * mouse; downloadEntry picks it up through its cancel check. Returns whether a click was
     * consumed.
     */
    private boolean handleSwitchClick(double mouseX, double mouseY) {
        if (!downloading) {
            return false;
        }
        if (maxConcurrentDownloads <= 1) {
            DlcRequiredEntry activeEntry = activeDownloadEntry;
            String key = activeEntry == null ? null : progressKey(activeEntry);
            if (key == null || !shouldShowSwitch(key, activeEntry, currentProgress)) {
                return false;
            }
            int centerX = this.width / 2;
            int barLeft = centerX - 120;
            int switchLeft = barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE;
            // Matches render's single-mode layout: the status line starts 70 pixels above the
            // bottom, the bar 12 pixels below that, and the button top one pixel higher.
            int switchTop = this.height - 70 + 12 - 1;
            // Bounds are inclusive, so the clickable area is one pixel wider and taller than the
            // drawn square.
            if (mouseX >= switchLeft && mouseX <= switchLeft + SWITCH_BUTTON_SIZE
                    && mouseY >= switchTop && mouseY <= switchTop + SWITCH_BUTTON_SIZE) {
                switchRequested.add(key);
                return true;
            }
            return false;
        }
        int listTop = getListTop();
        int listBottom = this.height - 70;
        int lineHeight = 10;
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = displayList.size();
        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            DlcRequiredEntry entry = displayList.get(i);
            String key = progressKey(entry);
            Float progress = progressByKey.get(key);
            if (progress == null || !shouldShowSwitch(key, entry, progress)) {
                continue;
            }
            int row = i - scrollIndex;
            // Row y matches render's, since both count 10 pixel rows from the list top given by
            // getListTop.
            int rowY = listTop + row * lineHeight;
            int barWidth = 36;
            int barHeight = 6;
            int percentBoxWidth = font.width("100%");
            int percentRight = this.width - 18;
            int percentLeft = percentRight - percentBoxWidth;
            int barRight = percentLeft - 6;
            int barLeft = barRight - barWidth;
            int barY = rowY + 2;
            int switchRight = barLeft - SWITCH_BUTTON_PAD;
            int switchLeft = switchRight - SWITCH_BUTTON_SIZE;
            int switchTop = barY - 1;
            if (mouseX >= switchLeft && mouseX <= switchLeft + SWITCH_BUTTON_SIZE
                    && mouseY >= switchTop && mouseY <= switchTop + SWITCH_BUTTON_SIZE) {
                switchRequested.add(key);
                return true;
            }
        }
        return false;
    }

    /**
     * An IOException subtype so it can pass through methods that declare IOException.
     * downloadEntry catches it before its general IOException handler so a cancel is never
     * retried.
     */
    private static final class DownloadCanceledException extends IOException {
        private DownloadCanceledException(String message) {
            super(message);
        }
    }

    /**
     * Marks that the user asked to move to the next source. It is stored as lastError, so if the
     * last candidate ends on it, it is what the entry reports.
     */
    private static final class DownloadSwitchException extends IOException {
        private DownloadSwitchException(String message) {
            super(message);
        }
    }

    /**
     * Builds the ordered list of sources for one entry. Both remote services are asked whenever
     * their ids are set, whatever the priority, and network errors propagate. Each remote
     * candidate carries the service's file name, preferred hash and size; direct URLs carry none.
     */
    private List<DownloadCandidate> buildDownloadCandidates(DlcRequiredEntry entry) throws IOException, InterruptedException {
        List<DownloadCandidate> candidates = new ArrayList<>();
        if (entry == null) {
            return candidates;
        }
        ModrinthClient.ModrinthVersion version = null;
        String versionId = entry.getModrinthVersionId();
        if (versionId != null && !versionId.isBlank()) {
            version = fetchModrinthVersion(entry);
        }
        CurseForgeClient.CurseForgeFile curseFile = null;
        String curseFileId = entry.getCurseforgeFileId();
        if (curseFileId != null && !curseFileId.isBlank()) {
            curseFile = fetchCurseForgeFile(entry);
        }
        List<String> directUrls = new ArrayList<>();
        for (String url : entry.getDirectUrls()) {
            if (url != null && !url.isBlank()) {
                directUrls.add(url);
            }
        }
        // The single direct URL is used only when the URL list has no usable entries.
        if (directUrls.isEmpty() && entry.getDirectUrl() != null && !entry.getDirectUrl().isBlank()) {
            directUrls.add(entry.getDirectUrl());
        }

        String curseHashType = null;
        String curseHashValue = null;
        long curseSize = -1L;
        if (curseFile != null) {
            // For CurseForge, SHA-1 is preferred over MD5, and the size is copied even when no
            // hash is present.
            if (curseFile.sha1 != null && !curseFile.sha1.isBlank()) {
                curseHashType = "sha1";
                curseHashValue = curseFile.sha1;
            } else if (curseFile.md5 != null && !curseFile.md5.isBlank()) {
                curseHashType = "md5";
                curseHashValue = curseFile.md5;
            }
            curseSize = curseFile.size;
        }

        String modrinthHashType = null;
        String modrinthHashValue = null;
        long modrinthSize = -1L;
        if (version != null) {
            // For Modrinth, SHA-1 is preferred over SHA-512.
            if (version.sha1 != null && !version.sha1.isBlank()) {
                modrinthHashType = "sha1";
                modrinthHashValue = version.sha1;
            } else if (version.sha512 != null && !version.sha512.isBlank()) {
                modrinthHashType = "sha512";
                modrinthHashValue = version.sha512;
            }
            modrinthSize = version.size;
        }

        // Direct priority puts the direct URLs first. CurseForge priority and the default both use
        // CurseForge, then Modrinth, then the direct URLs.
        if (entry.isDirectUrlPriority()) {
            for (String url : directUrls) {
                candidates.add(new DownloadCandidate(url, null, null, null, -1L));
            }
            if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                candidates.add(new DownloadCandidate(curseFile.url, curseFile.fileName, curseHashType, curseHashValue, curseSize));
            }
            if (version != null && version.url != null && !version.url.isBlank()) {
                candidates.add(new DownloadCandidate(version.url, version.fileName, modrinthHashType, modrinthHashValue, modrinthSize));
            }
        } else if (entry.isCurseForgePriority()) {
            if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                candidates.add(new DownloadCandidate(curseFile.url, curseFile.fileName, curseHashType, curseHashValue, curseSize));
            }
            if (version != null && version.url != null && !version.url.isBlank()) {
                candidates.add(new DownloadCandidate(version.url, version.fileName, modrinthHashType, modrinthHashValue, modrinthSize));
            }
            for (String url : directUrls) {
                candidates.add(new DownloadCandidate(url, null, null, null, -1L));
            }
        } else {
            if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                candidates.add(new DownloadCandidate(curseFile.url, curseFile.fileName, curseHashType, curseHashValue, curseSize));
            }
            if (version != null && version.url != null && !version.url.isBlank()) {
                candidates.add(new DownloadCandidate(version.url, version.fileName, modrinthHashType, modrinthHashValue, modrinthSize));
            }
            for (String url : directUrls) {
                candidates.add(new DownloadCandidate(url, null, null, null, -1L));
            }
        }
        return candidates;
    }

    /**
     * One source to try. A null name or hash means none is known, and an expectedSize of 0 or
     * below means the size is unknown, which makes verifyDownloadedFile rely on the response
     * headers.
     */
    private static final class DownloadCandidate {
        private final String url;
        private final String fileNameOverride;
        private final String hashType;
        private final String hashValue;
        private final long expectedSize;

        private DownloadCandidate(String url, String fileNameOverride, String hashType, String hashValue, long expectedSize) {
            this.url = url;
            this.fileNameOverride = fileNameOverride;
            this.hashType = hashType;
            this.hashValue = hashValue;
            this.expectedSize = expectedSize;
        }
    }

    /**
     * Opens a connection that follows redirects, using the configured connect and read timeouts.
     * It reads a file name from the headers, falling back to the final URL after redirects, plus
     * the status, length and Content-MD5. The caller must close the returned connection.
     */
    private DownloadInfo openDownload(String url, long offset) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(taskTimeoutMs);
        connection.setRequestProperty("User-Agent", "DLC-Manager");
        // A positive offset asks for the remaining bytes from that position with a Range header.
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        connection.connect();
        String fileName = DlcDownloadHeaderUtil.extractFileNameFromHeaders(connection);
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(connection.getURL().toString());
        }
        int responseCode = connection.getResponseCode();
        long contentLength = connection.getContentLengthLong();
        // Total size is the reported length plus the offset, or -1 when the length is unknown; for
        // example, a length of 1000 at offset 200 gives 1200.
        long totalBytes = contentLength > 0 ? contentLength + Math.max(0, offset) : -1;
        String contentMd5 = connection.getHeaderField("Content-MD5");
        return new DownloadInfo(connection, fileName, responseCode, totalBytes, contentMd5);
    }

    /**
     * Disconnects, ignoring any exception; null is allowed.
     */
    private void closeQuietly(HttpURLConnection connection) {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Clears all per-key state left from a previous run and starts every pending entry at 0, so
     * the parallel view shows each bar from the start.
     */
    private void initProgressMap(List<DlcRequiredEntry> pending) {
        progressByKey.clear();
        attemptByKey.clear();
        downloadStartByKey.clear();
        switchRequested.clear();
        activeDownloadEntry = null;
        if (pending == null) {
            return;
        }
        for (DlcRequiredEntry entry : pending) {
            progressByKey.put(progressKey(entry), 0f);
        }
    }

    /**
     * Writes only when the key has no attempt recorded or the attempt id matches. For example,
     * once attempt 3 is active, a late callback from attempt 2 is dropped. In sequential mode the
     * value is also mirrored into the large bar.
     */
    private void setEntryProgress(String key, int attemptId, float progress) {
        if (key == null) {
            return;
        }
        Integer active = attemptByKey.get(key);
        if (active != null && active != attemptId) {
            return;
        }
        progressByKey.put(key, progress);
        if (maxConcurrentDownloads <= 1) {
            currentProgress = progress;
        }
    }

    /**
     * Average of all stored values over the run's entry count; for example, three entries at 1,
     * 0.5 and 0 give 0.5. Returns 0 before a run has set its count.
     */
    private float getTotalProgress() {
        if (totalCount <= 0) {
            return 0f;
        }
        float sum = 0f;
        for (Float value : progressByKey.values()) {
            if (value != null) {
                sum += value;
            }
        }
        return sum / Math.max(1, totalCount);
    }

    /**
     * The identity hash is appended, so two entry objects with the same identifier get separate
     * keys. A null entry maps to the empty string.
     */
    private String progressKey(DlcRequiredEntry entry) {
        if (entry == null) {
            return "";
        }
        String id = entry.getIdentifier();
        String suffix = "#" + System.identityHashCode(entry);
        if (id != null && !id.isBlank()) {
            return id + suffix;
        }
        return suffix;
    }

    /**
     * Outcome of one parallel download: success, canceled, or neither with the error that caused
     * the failure.
     */
    private static final class DownloadResult {
        private final DlcRequiredEntry entry;
        private final boolean success;
        private final boolean canceled;
        private final Exception error;

        private DownloadResult(DlcRequiredEntry entry, boolean success, boolean canceled, Exception error) {
            this.entry = entry;
            this.success = success;
            this.canceled = canceled;
            this.error = error;
        }
    }

    /**
     * Header values read by openDownload. The connection is already disconnected by the time
     * downloadEntry uses the other fields.
     */
    private static final class DownloadInfo {
        private final HttpURLConnection connection;
        private final String fileName;
        private final int responseCode;
        private final long totalBytes;
        private final String contentMd5;

        private DownloadInfo(HttpURLConnection connection, String fileName, int responseCode, long totalBytes,
                             String contentMd5) {
            this.connection = connection;
            this.fileName = fileName;
            this.responseCode = responseCode;
            this.totalBytes = totalBytes;
            this.contentMd5 = contentMd5;
        }
    }

    /**
     * Checks a finished file in a fixed order: the candidate's own hash, otherwise the response's
     * Content-MD5, otherwise the expected size. A mismatch deletes the file and throws, so
     * downloadEntry retries. With none of these known, the file is accepted as is.
     */
    private void verifyDownloadedFile(Path tempFile, DownloadCandidate candidate, DownloadInfo info) throws IOException {
        checkCanceled();
        String hashType = candidate == null ? null : candidate.hashType;
        String hashValue = candidate == null ? null : candidate.hashValue;
        if (hashType != null && hashValue != null && !hashValue.isBlank()) {
            String algorithm = mapHashAlgorithm(hashType);
            String actual = DlcDownloadUtil.computeHashHex(tempFile, algorithm);
            // The expected hash is normalised before a case-insensitive compare, so hex in either
            // case matches.
            if (actual == null || !actual.equalsIgnoreCase(DlcDownloadUtil.normalizeHash(hashValue))) {
                Files.deleteIfExists(tempFile);
                throw new IOException("hash mismatch");
            }
            return;
        }
        if (info != null && info.contentMd5 != null && !info.contentMd5.isBlank()) {
            String expected = DlcDownloadUtil.normalizeHash(info.contentMd5);
            String actualHex = DlcDownloadUtil.computeHashHex(tempFile, "MD5");
            String actualBase64 = DlcDownloadUtil.computeMd5Base64(tempFile);
            // Content-MD5 is accepted either as hex or as Base64 of the digest, since the header
            // may hold either form.
            if (actualHex == null || actualBase64 == null
                    || (!expected.equalsIgnoreCase(actualHex) && !expected.equalsIgnoreCase(actualBase64))) {
                Files.deleteIfExists(tempFile);
                throw new IOException("hash mismatch");
            }
            return;
        }
        // The candidate's size wins; the header length is used only when the candidate gives none.
        long expectedSize = candidate == null ? -1L : candidate.expectedSize;
        if (expectedSize <= 0 && info != null && info.totalBytes > 0) {
            expectedSize = info.totalBytes;
        }
        if (expectedSize > 0) {
            long size = Files.size(tempFile);
            if (size != expectedSize) {
                Files.deleteIfExists(tempFile);
                throw new IOException("size mismatch");
            }
        }
    }

    /**
     * Maps short hash names, with or without a hyphen and in any case, to the standard Java digest
     * names; an unknown name is passed through unchanged for computeHashHex to handle.
     */
    private String mapHashAlgorithm(String hashType) {
        if (hashType == null) {
            return null;
        }
        return switch (hashType.toLowerCase(Locale.ROOT)) {
            case "sha1", "sha-1" -> "SHA-1";
            case "sha256", "sha-256" -> "SHA-256";
            case "sha512", "sha-512" -> "SHA-512";
            case "md5" -> "MD5";
            default -> hashType;
        };
    }
}
