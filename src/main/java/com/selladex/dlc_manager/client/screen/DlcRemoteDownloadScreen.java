/*
 * Shows a checklist of remote DLC entries that need fetching, lets the player pick some or all of
 * them, and downloads the picked ones to disk with progress bars, retries and cancellation. On
 * first init a background thread expands the given entries into a de-duplicated queue that
 * includes their remote dependencies, and the download button stays hidden until it finishes.
 * Pressing download starts a second background thread that runs one batch over the targets, either
 * one by one or on a fixed thread pool depending on the configured concurrency, then reruns the
 * failures once. Each entry tries its candidate URLs in the entry's own source priority order with
 * a per-candidate retry limit, and after 20 seconds without finishing a small switch button lets
 * the player abandon the current candidate. Worker threads and the render thread share state
 * through volatile fields and concurrent maps keyed by a per-entry progress key, and widget
 * changes made from workers are posted back with Minecraft.execute.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadHeaderUtil;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.remote.DlcRemoteMarker;
import com.selladex.dlc_manager.client.remote.ModrinthClient;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcRemoteDownloadScreen extends Screen {
    private static final int LINE_HEIGHT = 10;
    private static final int CHECKBOX_SIZE = 8;
    private static final int CHECKBOX_X = 12;
    /**
     * Sentinel stored in selectedKeys meaning nothing is selected; the set then holds this marker
     * and no real keys.
     */
    private static final String NONE_MARKER = "__NONE__";
    /**
     * Sentinel meaning everything is selected; selectedKeys holds either this marker alone,
     * NONE_MARKER alone, or a set of explicit selection keys.
     */
    private static final String ALL_MARKER = "__ALL__";
    /**
     * A download attempt must have been running this long (measured from its latest attempt start)
     * before the switch button is offered for it.
     */
    private static final long SWITCH_DELAY_MS = 20000L;
    private static final int SWITCH_BUTTON_SIZE = 8;
    private static final int SWITCH_BUTTON_PAD = 4;
    private final Screen parent;
    /**
     * Entries passed in by the caller; shown in the list until previewQueue is filled, and never
     * null after the constructor.
     */
    private final List<DlcRemoteEntry> missing;
    /**
     * Replaced as a whole by the preview thread; an empty list makes every list-based method fall
     * back to missing.
     */
    private List<DlcRemoteEntry> previewQueue = List.of();
    private List<DlcRemoteEntry> downloadTargets = List.of();
    private final int maxConcurrentDownloads;
    private final int maxRetry;
    private final int connectTimeoutMs;
    private final int taskTimeoutMs;
    /**
     * Starts with ALL_MARKER so every row is checked by default; changed only by the click
     * handlers and by resolveSelectionTargets.
     */
    private final java.util.Set<String> selectedKeys = new java.util.HashSet<>(java.util.Set.of(ALL_MARKER));
    /**
     * Progress fraction per progress key, written by download workers and read by render to draw
     * bars and the overall average.
     */
    private final java.util.Map<String, Float> progressByKey = new ConcurrentHashMap<>();
    /**
     * Latest attempt id per progress key, used by setEntryProgress to discard callbacks that
     * belong to an older attempt.
     */
    private final java.util.Map<String, Integer> attemptByKey = new ConcurrentHashMap<>();
    /**
     * Shared across all entries and threads so every attempt in a run gets a distinct id.
     */
    private final AtomicInteger attemptCounter = new AtomicInteger();
    /**
     * Wall-clock start of the latest attempt per progress key; shouldShowSwitch measures the
     * switch delay from it, and downloadEntry removes it when it finishes.
     */
    private final java.util.Map<String, Long> downloadStartByKey = new ConcurrentHashMap<>();
    /**
     * Progress keys the player clicked the switch button for; the download service's cancel check
     * polls this set, so adding a key aborts that entry's current transfer.
     */
    private final java.util.Set<String> switchRequested = ConcurrentHashMap.newKeySet();
    /**
     * Set only in sequential mode, where render and the switch click use it to find the single
     * entry in progress.
     */
    private volatile DlcRemoteEntry activeDownloadEntry;
    private Button downloadButton;
    private Button skipButton;
    private volatile boolean downloading;
    private volatile boolean cancelRequested;
    private volatile boolean detecting = true;
    /**
     * init runs again whenever the screen is resized, so this flag makes sure the preview thread
     * is started just once.
     */
    private boolean previewStarted;
    private volatile String statusText;
    private volatile String errorText;
    private volatile int totalCount;
    private volatile int completedCount;
    /**
     * Single progress value mirrored by setEntryProgress when downloads run one at a time; drawn
     * as the large bar at the bottom.
     */
    private volatile float currentProgress;
    /**
     * Index of the first visible list row; clamped to the current maximum in render, on scroll and
     * on drag.
     */
    private int scrollIndex;
    private boolean draggingScrollBar;
    /**
     * Distance in pixels from the top of the scroll thumb to where it was grabbed, so dragging
     * keeps that point under the cursor.
     */
    private int scrollBarDragOffset;

    public DlcRemoteDownloadScreen(Screen parent, List<DlcRemoteEntry> missing) {
        super(Component.translatable("dlc_manager.remote.title"));
        this.parent = parent;
        // A null list is treated as empty, which makes init return straight to the parent screen.
        this.missing = missing == null ? List.of() : missing;
        // Each configured limit is raised to at least 1, so a zero or negative setting still gives
        // one worker, one attempt per candidate and a 1 ms timeout.
        this.maxConcurrentDownloads = Math.max(1, DlcPathConfig.getMaxConcurrentDownloads());
        this.maxRetry = Math.max(1, DlcPathConfig.getMaxRetryCount());
        this.connectTimeoutMs = Math.max(1, DlcPathConfig.getConnectTimeoutMs());
        this.taskTimeoutMs = Math.max(1, DlcPathConfig.getTaskTimeoutMs());
    }

    @Override
    protected void init() {
        // Nothing to download, so the screen hands control back to the parent without building any
        // widgets.
        if (this.missing.isEmpty()) {
            Minecraft.getInstance().setScreen(this.parent);
            return;
        }
        int buttonWidth = 120;
        int buttonHeight = 20;
        int y = this.height - 40;
        this.downloadButton = Button.builder(Component.translatable("dlc_manager.remote.download"), button -> handleDownloadButton())
            .bounds(this.width / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
            .build();
        // Widget state is rebuilt from the flags because init is re-run on resize: the button is
        // hidden while the preview is being built and disabled while a cancel is pending.
        this.downloadButton.active = !this.detecting && !(this.downloading && this.cancelRequested);
        this.downloadButton.visible = !this.detecting;
        updateDownloadButtonLabel(this.downloading);
        this.skipButton = Button.builder(Component.translatable("dlc_manager.remote.skip"), button -> Minecraft.getInstance().setScreen(this.parent))
            .bounds(this.width / 2 + 6, y, buttonWidth, buttonHeight)
            .build();
        // Skipping is blocked during a download so the parent screen is not shown while worker
        // threads still write files.
        this.skipButton.active = !this.downloading;
        this.addRenderableWidget(this.downloadButton);
        this.addRenderableWidget(this.skipButton);
        // The preview queue is built on its own thread because resolving dependencies may be slow;
        // render shows the detecting line until it completes.
        if (!this.previewStarted) {
            this.previewStarted = true;
            this.detecting = true;
            this.statusText = Component.translatable("dlc_manager.remote.preparing").getString();
            new Thread(this::buildPreviewQueue, "dlc-remote-preview").start();
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        int y = 20;
        guiGraphics.drawCenteredString(this.font, this.getTitle(), centerX, y, 0xFFFFFF);
        y += 18;
        guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.remote.desc"), centerX, y, 0xC8C8C8);
        y += 16;
        // The extra detecting line pushes the list down by 12 pixels; getListTop repeats this same
        // arithmetic for mouse handling, so the two must stay in step.
        if (this.detecting && !this.downloading) {
            guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.remote.detecting"), centerX, y, 0xE6E6E6);
            y += 12;
        }

        // The preview queue, once built, includes dependencies and replaces the caller's list in
        // the display.
        List<DlcRemoteEntry> showList = this.previewQueue.isEmpty() ? this.missing : this.previewQueue;
        int listTop = y;
        drawCheckbox(guiGraphics, CHECKBOX_X, listTop + 1, CHECKBOX_SIZE, isAllSelected());
        guiGraphics.drawString(this.font, Component.translatable("dlc_manager.remote.select_all"), CHECKBOX_X + CHECKBOX_SIZE + 6, listTop, 0xE6E6E6, false);

        int listStart = listTop + LINE_HEIGHT;
        int listBottom = this.height - 70;
        // Rows that fit between the list start and the footer; for example height 240 with listTop
        // 54 gives listStart 64, listBottom 170 and (170 - 64) / 10 = 10 rows.
        int maxVisible = Math.max(1, (listBottom - listStart) / LINE_HEIGHT);
        int totalLines = showList.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamping here handles the list shrinking or the window getting taller, which both lower
        // the maximum scroll.
        if (this.scrollIndex > maxScroll) {
            this.scrollIndex = maxScroll;
        }
        for (int i = this.scrollIndex; i < Math.min(totalLines, this.scrollIndex + maxVisible); i++) {
            DlcRemoteEntry entry = showList.get(i);
            String name = entry.resolveDisplayName();
            // A row is drawn checked either under the all-selected sentinel or when its own
            // selection key is in the set.
            boolean checked = isAllSelected() || this.selectedKeys.contains(selectionKey(entry));
            int rowY = listStart + (i - this.scrollIndex) * LINE_HEIGHT;
            drawCheckbox(guiGraphics, CHECKBOX_X, rowY + 1, CHECKBOX_SIZE, checked);
            guiGraphics.drawString(this.font, DlcTextFormatter.parse(name), CHECKBOX_X + CHECKBOX_SIZE + 6, rowY, 0xE6E6E6, false);
            // Per-row bars appear only with concurrent downloads; in sequential mode the single
            // bar at the bottom shows progress instead.
            if (this.downloading && this.maxConcurrentDownloads > 1) {
                String key = progressKey(entry);
                Float progress = this.progressByKey.get(key);
                if (progress != null) {
                    // Progress is clamped to 0..1 before rounding, so 0.456 shows as 46 and any
                    // overshoot shows as 100.
                    int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
                    String progressText = percent + "%";
                    int textWidth = this.font.width(progressText);
                    int barWidth = 36;
                    int barHeight = 6;
                    int percentRight = this.width - 18;
                    // The percent text is right-aligned inside room reserved for "100%", so the
                    // bar's position does not shift as the number's width changes.
                    int percentLeft = percentRight - this.font.width("100%");
                    int barRight = percentLeft - 6;
                    int barLeft = barRight - barWidth;
                    int barY = rowY + 2;
                    drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, progress);
                    // The switch button sits just left of the row's bar, separated by
                    // SWITCH_BUTTON_PAD; handleSwitchClick repeats this geometry for hit testing.
                    if (shouldShowSwitch(key, entry, progress)) {
                        int switchRight = barLeft - SWITCH_BUTTON_PAD;
                        int switchLeft = switchRight - SWITCH_BUTTON_SIZE;
                        int switchTop = barY - 1;
                        drawSwitchButton(guiGraphics, switchLeft, switchTop);
                    }
                    guiGraphics.drawString(this.font, progressText, percentRight - textWidth, rowY, 0xC8C8C8, false);
                }
            }
        }
        drawScrollBar(guiGraphics, listStart, listBottom, totalLines, maxVisible, maxScroll);

        if (this.downloading) {
            y = this.height - 70;
            // Sequential mode shows the status line naming the current entry, then one wide bar
            // for that entry.
            if (this.maxConcurrentDownloads <= 1) {
                String status = this.statusText == null ? "" : this.statusText;
                guiGraphics.drawCenteredString(this.font, DlcTextFormatter.parse(status), centerX, y, 0xE6E6E6);
                y += 12;
                DlcRemoteEntry activeEntry = this.activeDownloadEntry;
                String activeKey = activeEntry == null ? null : progressKey(activeEntry);
                // The switch button goes left of the 240-pixel bar, one pixel above its top;
                // handleSwitchClick derives the same position from height - 70 + 12 - 1.
                if (activeKey != null && shouldShowSwitch(activeKey, activeEntry, this.currentProgress)) {
                    int barLeft = centerX - 120;
                    int switchLeft = barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE;
                    int switchTop = y - 1;
                    drawSwitchButton(guiGraphics, switchLeft, switchTop);
                }
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, this.currentProgress);
                int percent = Math.round(Math.max(0f, Math.min(1f, this.currentProgress)) * 100f);
                guiGraphics.drawCenteredString(this.font, percent + "%", centerX, y + 10, 0xC8C8C8);
            } else {
                String status = Component.translatable("dlc_manager.remote.downloading_multi").getString();
                guiGraphics.drawCenteredString(this.font, status, centerX, y, 0xE6E6E6);
                y += 12;
                // Concurrent mode shows the average of all per-entry progress values rather than
                // one entry's progress.
                float totalProgress = getTotalProgress();
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, totalProgress);
                int percent = Math.round(Math.max(0f, Math.min(1f, totalProgress)) * 100f);
                guiGraphics.drawCenteredString(this.font, percent + "%", centerX, y + 10, 0xC8C8C8);
            }
        } else if (this.errorText != null && !this.errorText.isBlank()) {
            y = this.height - 70;
            guiGraphics.drawCenteredString(this.font, DlcTextFormatter.parse(this.errorText), centerX, y, 0xFF6B6B);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        List<DlcRemoteEntry> showList = this.previewQueue.isEmpty() ? this.missing : this.previewQueue;
        int listTop = getListTop() + LINE_HEIGHT;
        int listBottom = this.height - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int totalLines = showList.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // When the whole list fits there is nothing to scroll, so the event is passed to the base
        // screen.
        if (maxScroll <= 0) {
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }
        // Each wheel event moves exactly one row regardless of its magnitude; positive deltaY
        // (wheel up) moves toward the top.
        int step = deltaY > 0 ? -1 : 1;
        this.scrollIndex = Math.max(0, Math.min(maxScroll, this.scrollIndex + step));
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The scroll bar is checked first so a click on it is never also read as a checkbox click.
        if (button == 0 && beginScrollDrag(mouseX, mouseY)) {
            return true;
        }
        // Switch buttons are only hit-tested while downloading, because shouldShowSwitch is false
        // otherwise.
        if (this.downloading && handleSwitchClick(mouseX, mouseY)) {
            return true;
        }
        // Selection is locked during a download, since the targets were fixed when it started.
        if (!this.downloading) {
            List<DlcRemoteEntry> showList = this.previewQueue.isEmpty() ? this.missing : this.previewQueue;
            int listTop = getListTop();
            int listBottom = this.height - 70;
            // The header row holds the select-all checkbox; only its square reacts, not the label.
            if (mouseY >= listTop && mouseY < listTop + LINE_HEIGHT) {
                int boxX = CHECKBOX_X;
                int boxY = listTop + 1;
                // Bounds are inclusive on both sides, so the hit area is one pixel wider and
                // taller than CHECKBOX_SIZE.
                if (mouseX >= boxX && mouseX <= boxX + CHECKBOX_SIZE && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                    toggleSelectAll();
                    return true;
                }
            }
            int listStart = listTop + LINE_HEIGHT;
            if (mouseY >= listStart && mouseY < listBottom) {
                // Row under the cursor relative to the first visible row; for example mouseY 87
                // with listStart 64 gives row 2, so the index is scrollIndex + 2.
                int row = (int) ((mouseY - listStart) / LINE_HEIGHT);
                int index = this.scrollIndex + row;
                if (index >= 0 && index < showList.size()) {
                    int boxX = CHECKBOX_X;
                    int boxY = listStart + row * LINE_HEIGHT + 1;
                    if (mouseX >= boxX && mouseX <= boxX + CHECKBOX_SIZE && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                        // The whole visible list is passed so toggleSelection can expand or
                        // collapse the all and none sentinels.
                        toggleSelection(showList.get(index), showList);
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button == 0 && this.draggingScrollBar) {
            updateScrollFromDrag(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && this.draggingScrollBar) {
            this.draggingScrollBar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        // No bar is drawn when every row fits.
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.width - 12;
        int barWidth = 4;
        // Thumb height is proportional to the visible share of the list with a 12-pixel minimum; a
        // 106-pixel track showing 10 of 30 rows gives 106 * 10 / 30 = 35.
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        // Thumb offset scales scrollIndex over the free track; with maxScroll 20, scrollIndex 10
        // and maxTrack 106 - 35 = 71 the thumb starts 35 pixels below the track top.
        int barY = top + (int) ((float) this.scrollIndex / maxScroll * maxTrack);
        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    private boolean beginScrollDrag(double mouseX, double mouseY) {
        // The list geometry is recomputed here with the same formulas as render and drawScrollBar,
        // so the hit area matches the drawn bar.
        List<DlcRemoteEntry> showList = this.previewQueue.isEmpty() ? this.missing : this.previewQueue;
        int listTop = getListTop() + LINE_HEIGHT;
        int listBottom = this.height - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int totalLines = showList.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return false;
        }
        int barX = this.width - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (listBottom - listTop) * maxVisible / totalLines);
        int trackHeight = listBottom - listTop;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = listTop + (int) ((float) this.scrollIndex / maxScroll * maxTrack);
        // Clicks outside the bar column return false so they fall through to the checkbox
        // handling.
        if (mouseX < barX || mouseX > barX + barWidth || mouseY < listTop || mouseY > listBottom) {
            return false;
        }
        // Pressing on the thumb starts a drag and remembers where inside the thumb it was grabbed.
        if (mouseY >= barY && mouseY <= barY + barHeight) {
            this.draggingScrollBar = true;
            this.scrollBarDragOffset = (int) mouseY - barY;
            return true;
        }
        // Pressing on the track jumps so the thumb centers on the cursor, clamped to the track; it
        // returns true without starting a drag.
        int targetBarY = (int) mouseY - barHeight / 2;
        targetBarY = Math.max(listTop, Math.min(listTop + maxTrack, targetBarY));
        // Converts a thumb position back to a row index, the inverse of the drawScrollBar formula;
        // with maxTrack 71 and maxScroll 20, a thumb 35 pixels down rounds to index 10.
        int newIndex = Math.round((targetBarY - listTop) / (float) maxTrack * maxScroll);
        this.scrollIndex = Math.max(0, Math.min(maxScroll, newIndex));
        return true;
    }

    private void updateScrollFromDrag(double mouseY) {
        List<DlcRemoteEntry> showList = this.previewQueue.isEmpty() ? this.missing : this.previewQueue;
        int listTop = getListTop() + LINE_HEIGHT;
        int listBottom = this.height - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int totalLines = showList.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barHeight = Math.max(12, (listBottom - listTop) * maxVisible / totalLines);
        int trackHeight = listBottom - listTop;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        // Subtracting the grab offset keeps the point where the thumb was pressed under the cursor
        // rather than snapping the thumb's top to it.
        int targetBarY = (int) mouseY - this.scrollBarDragOffset;
        targetBarY = Math.max(listTop, Math.min(listTop + maxTrack, targetBarY));
        int newIndex = Math.round((targetBarY - listTop) / (float) maxTrack * maxScroll);
        this.scrollIndex = Math.max(0, Math.min(maxScroll, newIndex));
    }

    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float progress) {
        int bg = 0xFF2B2B2B;
        int fg = 0xFF4CAF50;
        guiGraphics.fill(x, y, x + width, y + height, bg);
        // Fill width is truncated toward zero, so a 240-pixel bar at 0.5 fills 120 pixels and any
        // value under 1/240 fills nothing.
        int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
        guiGraphics.fill(x, y, x + filled, y + height, fg);
    }

    private void buildPreviewQueue() {
        List<DlcRemoteEntry> queue = new ArrayList<>();
        // Breadth-first walk: dependencies are appended behind the entries already queued, so each
        // parent precedes its dependencies in the list.
        java.util.ArrayDeque<DlcRemoteEntry> work = new java.util.ArrayDeque<>(this.missing);
        java.util.Set<String> seen = new java.util.HashSet<>();
        while (!work.isEmpty()) {
            DlcRemoteEntry entry = work.poll();
            if (entry == null) {
                continue;
            }
            String key = entry.getUniqueKey();
            // Entries are de-duplicated by unique key, so a dependency shared by several entries
            // is listed once and dependency cycles end.
            if (!seen.add(key)) {
                continue;
            }
            queue.add(entry);
            for (DlcRemoteEntry dep : entry.getRemoteDependencies()) {
                work.add(dep);
            }
        }
        // Runs on the preview thread; previewQueue is replaced in one assignment so render sees
        // either the old list or the finished one.
        this.previewQueue = queue;
        this.detecting = false;
        this.statusText = Component.translatable("dlc_manager.remote.ready").getString();
        this.scrollIndex = 0;
        // Widget fields are changed on the client thread through execute rather than from this
        // background thread.
        Minecraft.getInstance().execute(() -> {
            if (this.downloadButton != null) {
                this.downloadButton.visible = true;
                this.downloadButton.active = true;
            }
        });
    }

    private void handleDownloadButton() {
        // The same button starts a download and, while one runs, cancels it;
        // updateDownloadButtonLabel switches its text to match.
        if (this.downloading) {
            requestCancel();
            return;
        }
        startDownload();
    }

    private void requestCancel() {
        if (!this.downloading || this.cancelRequested) {
            return;
        }
        // Cancelling only sets the flag; workers notice it through checkCanceled, the service's
        // cancel check and runDownloadBatch, and downloadAll restores the buttons afterwards.
        this.cancelRequested = true;
        this.statusText = Component.translatable("dlc_manager.remote.canceling").getString();
        // Both buttons stay disabled until downloadAll finishes winding down, which prevents a
        // second start or leaving mid-cancel.
        this.downloadButton.active = false;
        this.skipButton.active = false;
    }

    private void updateDownloadButtonLabel(boolean isDownloading) {
        if (this.downloadButton == null) {
            return;
        }
        this.downloadButton.setMessage(Component.translatable(isDownloading ? "dlc_manager.remote.cancel" : "dlc_manager.remote.download"));
    }

    private void startDownload() {
        if (this.downloading) {
            return;
        }
        this.downloading = true;
        this.cancelRequested = false;
        this.errorText = null;
        updateDownloadButtonLabel(true);
        // The download button stays active so it can serve as the cancel button.
        this.downloadButton.active = true;
        this.skipButton.active = false;
        List<DlcRemoteEntry> showList = this.previewQueue.isEmpty() ? this.missing : this.previewQueue;
        // Targets are resolved on the client thread before the worker starts, because
        // resolveSelectionTargets may rewrite selectedKeys.
        List<DlcRemoteEntry> targets = resolveSelectionTargets(showList);
        this.downloadTargets = targets;
        // Records on disk whether only part of the list was chosen.
        updatePartMarker(showList, targets);
        // Progress maps are reset and seeded before the worker thread starts, so the first frame
        // already shows 0% for each target.
        initProgressMap(targets);
        new Thread(() -> downloadAll(targets), "dlc-remote-download").start();
    }

    private void downloadAll(List<DlcRemoteEntry> targets) {
        this.totalCount = targets.size();
        this.completedCount = 0;
        // First pass over every target; the returned list holds the entries that failed.
        List<DlcRemoteEntry> failed = runDownloadBatch(targets);

        // After a cancel the run stops without retrying, and the buttons are re-enabled on the
        // client thread so the player can retry or skip.
        if (this.cancelRequested) {
            this.downloading = false;
            this.statusText = Component.translatable("dlc_manager.remote.canceled").getString();
            Minecraft.getInstance().execute(() -> {
                updateDownloadButtonLabel(false);
                this.downloadButton.active = true;
                this.skipButton.active = true;
            });
            return;
        }
        if (!failed.isEmpty()) {
            // Failed entries get exactly one more batch; completedCount keeps counting from the
            // first pass.
            failed = runDownloadBatch(failed);
        }
        if (this.cancelRequested) {
            this.downloading = false;
            this.statusText = Component.translatable("dlc_manager.remote.canceled").getString();
            Minecraft.getInstance().execute(() -> {
                updateDownloadButtonLabel(false);
                this.downloadButton.active = true;
                this.skipButton.active = true;
            });
            return;
        }

        // If anything still failed, the screen stays open with the last error text shown in the
        // footer.
        if (!failed.isEmpty()) {
            this.downloading = false;
            Minecraft.getInstance().execute(() -> {
                updateDownloadButtonLabel(false);
                this.downloadButton.active = true;
                this.skipButton.active = true;
            });
            return;
        }

        // Full success, including an empty target list, returns to the parent screen.
        this.errorText = null;
        this.downloading = false;
        Minecraft.getInstance().execute(() -> {
            updateDownloadButtonLabel(false);
            Minecraft.getInstance().setScreen(this.parent);
        });
    }

    /**
     * Builds new entries for each required dependency of the entry's Modrinth version, copying
     * root, base directory and type from the parent and marking them listed, visible and enabled
     * by select-all. Each dependency's version is fetched again to use its file name as hint and
     * identifier, with the project id as the identifier fallback. Any exception ends the work
     * quietly and returns what was gathered so far.
     */
    private List<DlcRemoteEntry> fetchModrinthRequired(DlcRemoteEntry entry) {
        List<DlcRemoteEntry> result = new ArrayList<>();
        String versionId = entry.getModrinthVersionId();
        if (versionId == null || versionId.isBlank()) {
            return result;
        }
        try {
            ModrinthClient.ModrinthVersion version = ModrinthClient.fetchVersion(versionId);
            if (version == null) {
                return result;
            }
            for (ModrinthClient.ModrinthDependency dep : version.requiredDependencies) {
                if (dep == null || dep.versionId == null || dep.versionId.isBlank()) {
                    continue;
                }
                DlcRemoteEntry depEntry = new DlcRemoteEntry(null, entry.getDlcRoot(), entry.getBaseDir(), null);
                depEntry.setModrinthProjectId(dep.projectId == null ? "" : dep.projectId);
                depEntry.setModrinthVersionId(dep.versionId);
                depEntry.setType(entry.getType());
                depEntry.setInList(true);
                depEntry.setHidden(false);
                depEntry.setAllowEnableByAll(true);
                try {
                    ModrinthClient.ModrinthVersion depVersion = ModrinthClient.fetchVersion(dep.versionId);
                    if (depVersion != null && depVersion.fileName != null && !depVersion.fileName.isBlank()) {
                        depEntry.setFileNameHint(depVersion.fileName);
                        if (depEntry.getDlcIdentifier() == null || depEntry.getDlcIdentifier().isBlank()) {
                            depEntry.setDlcIdentifier(depVersion.fileName);
                        }
                    }
                } catch (Exception ignored) {
                }
                if ((depEntry.getDlcIdentifier() == null || depEntry.getDlcIdentifier().isBlank())
                    && dep.projectId != null && !dep.projectId.isBlank()) {
                    depEntry.setDlcIdentifier(dep.projectId);
                }
                result.add(depEntry);
            }
        } catch (Exception ignored) {
        }
        return result;
    }
    private void downloadEntry(DlcRemoteEntry entry) throws IOException, InterruptedException {
        if (entry == null) {
            return;
        }
        // Cancellation is checked before any network work, so entries not yet started under a
        // cancel never open a connection.
        checkCanceled();
        this.currentProgress = 0f;
        String progressKey = progressKey(entry);
        // activeDownloadEntry is only tracked in sequential mode, where just one entry runs at a
        // time.
        if (this.maxConcurrentDownloads <= 1) {
            this.activeDownloadEntry = entry;
        }
        try {
            // Candidates can involve Modrinth and CurseForge lookups; an exception from them fails
            // the whole entry before any attempt, and the finally block still cleans up.
            List<DownloadCandidate> candidates = buildDownloadCandidates(entry);
            IOException lastError = null;
            // Holds the id of the most recent attempt so the final progress reset and switch
            // handling target that attempt.
            int attemptId = 0;
            boolean canceled = false;
            // The outer loop walks the sources in priority order; the inner loop retries one
            // candidate up to maxRetry times.
            for (int candidateIndex = 0; candidateIndex < candidates.size(); candidateIndex++) {
                DownloadCandidate candidate = candidates.get(candidateIndex);
                for (int attempt = 1; attempt <= this.maxRetry; attempt++) {
                    try {
                        checkCanceled();
                        // A fresh id per attempt lets setEntryProgress ignore late callbacks from
                        // an earlier attempt of the same entry.
                        attemptId = this.attemptCounter.incrementAndGet();
                        this.attemptByKey.put(progressKey, attemptId);
                        // Restarts the switch-delay clock on every attempt, which hides the switch
                        // button again for a new 20 seconds.
                        markDownloadStart(progressKey);
                        // This connection is opened just to read a server-supplied file name and
                        // Content-MD5 and is closed right away; the actual transfer is done by
                        // DlcDownloadService.download.
                        DownloadInfo downloadInfo = openDownload(candidate.url, 0L);
                        String headerName = DlcDownloadUtil.sanitizeFileName(downloadInfo.fileName);
                        closeQuietly(downloadInfo.connection);
                        // File name precedence: the candidate's own name when the entry marks it
                        // explicit; otherwise the entry hint, replaced by the header name for
                        // direct URLs or when the hint does not look like a file name, and finally
                        // a name suggested from the URL.
                        String fileName = candidate.fileNameOverride;
                        boolean fileNameExplicit = entry.isFileNameExplicit() && fileName != null && !fileName.isBlank();
                        if (fileName == null || fileName.isBlank()) {
                            fileName = entry.getFileNameHint();
                        }
                        if (!fileNameExplicit) {
                            if (candidate.direct && headerName != null) {
                                fileName = headerName;
                            }
                            if (!DlcDownloadUtil.isLikelyFileName(fileName) && headerName != null) {
                                fileName = headerName;
                            }
                            if (!DlcDownloadUtil.isLikelyFileName(fileName)) {
                                fileName = DlcDownloadService.suggestFileName(candidate.url);
                            }
                        }
                        // Guarantees a non-blank name and adds an extension by type when it has no
                        // dot.
                        fileName = finalizeFileName(fileName, entry, candidate.url);

                        Path target = entry.resolveTargetPath(fileName);
                        if (target == null) {
                            throw new IOException("invalid target path");
                        }
                        Files.createDirectories(target.getParent());
                        // A file already at the target path counts as downloaded and is not
                        // verified or re-fetched.
                        if (Files.exists(target)) {
                            setEntryProgress(progressKey, attemptId, 1.0f);
                            return;
                        }

                        // An effectively final copy is needed for use inside the progress lambda.
                        int currentAttemptId = attemptId;
                        Path downloaded = DlcDownloadService.download(
                            candidate.url,
                            target.getParent(),
                            fileName,
                            (done, total) -> {
                                // Servers that report no total size leave the bar where it was.
                                if (total > 0) {
                                    setEntryProgress(progressKey, currentAttemptId, Math.min(1f, (float) done / total));
                                }
                            },
                            () -> this.cancelRequested || isSwitchRequested(progressKey)
                        );
                        // The service may save under a different path; the file is then moved onto
                        // the target, replacing anything there.
                        Path resolved = downloaded.equals(target) ? downloaded : Files.move(downloaded, target, StandardCopyOption.REPLACE_EXISTING);
                        // Verification deletes the file and throws an IOException on a hash or
                        // size mismatch, which then goes through the normal retry handling.
                        verifyDownloadedFile(resolved, candidate, downloadInfo);
                        setEntryProgress(progressKey, currentAttemptId, 1.0f);

                        // The chosen name is recorded on the entry and written out, so later
                        // lookups can find the file under it.
                        entry.setFileNameHint(fileName);
                        DlcRemoteManager.updateFileNameKey(entry, fileName);
                        DlcRemoteManager.writeInfoFile(entry.getDlcRoot(), entry, fileName);
                        return;
                    } catch (DlcDownloadService.DownloadCanceledException ex) {
                        // A cancel caused by the switch button moves to the next candidate; on the
                        // last candidate it instead starts another attempt of the same one.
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
                        // Any other service cancel is a global cancel and is rethrown as this
                        // screen's cancel type so callers stop the batch.
                        canceled = true;
                        throw new DownloadCanceledException("canceled");
                    } catch (DownloadCanceledException ex) {
                        canceled = true;
                        throw ex;
                    } catch (IOException ex) {
                        // A switch exception raised directly or wrapped once is handled the same
                        // way as a switch-triggered cancel.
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
                        // A cancel wrapped inside another IOException is unwrapped so the caller
                        // sees a cancel rather than a failure.
                        if (ex.getCause() instanceof DownloadCanceledException) {
                            canceled = true;
                            throw (DownloadCanceledException) ex.getCause();
                        }
                        lastError = ex;
                        // A segment failure abandons this candidate at once without using its
                        // remaining retries.
                        if (ex instanceof DlcDownloadService.SegmentDownloadException) {
                            if (!canceled) {
                                setEntryProgress(progressKey, attemptId, 0f);
                            }
                            break;
                        }
                        // On the last attempt the bar is reset and the inner loop ends, so the
                        // next candidate starts from 0%; earlier attempts loop again without a
                        // delay.
                        if (attempt >= this.maxRetry) {
                            if (!canceled) {
                                setEntryProgress(progressKey, attemptId, 0f);
                            }
                            continue;
                        }
                    }
                }
            }
            // Reached after every candidate is exhausted; a cancel takes priority over any
            // recorded error.
            if (this.cancelRequested || canceled) {
                throw new DownloadCanceledException("canceled");
            }
            // The bar returns to 0% when the entry ends in failure.
            if (attemptId > 0) {
                setEntryProgress(progressKey, attemptId, 0f);
            }
            // The most recent error is reported, such as a hash mismatch or a timeout.
            if (lastError != null) {
                throw lastError;
            }
            // No candidate could be built at all, for example when the entry has no direct URL and
            // its lookups returned nothing.
            throw new IOException("missing download url");
        } finally {
            // Clearing these entries removes the switch button and any pending switch request for
            // this entry, whatever the outcome.
            this.downloadStartByKey.remove(progressKey);
            this.switchRequested.remove(progressKey);
            if (this.activeDownloadEntry == entry) {
                this.activeDownloadEntry = null;
            }
        }
    }

    private void checkCanceled() throws DownloadCanceledException {
        if (this.cancelRequested) {
            throw new DownloadCanceledException("canceled");
        }
    }

    private void markDownloadStart(String key) {
        if (key == null) {
            return;
        }
        this.downloadStartByKey.put(key, System.currentTimeMillis());
    }

    private boolean isSwitchRequested(String key) {
        return key != null && this.switchRequested.contains(key);
    }

    private void clearSwitchRequest(String key) {
        if (key != null) {
            this.switchRequested.remove(key);
        }
    }

    /**
     * Recognizes a switch exception thrown directly or wrapped one level deep as the cause.
     */
    private boolean isSwitchException(IOException ex) {
        if (ex instanceof DownloadSwitchException) {
            return true;
        }
        return ex.getCause() instanceof DownloadSwitchException;
    }

    /**
     * Counts the possible sources: CurseForge ids count once, Modrinth ids count once and each
     * direct URL counts separately; one CurseForge id plus one direct URL gives 2, which offers a
     * switch.
     */
    private boolean hasMultipleSources(DlcRemoteEntry entry) {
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

    private boolean shouldShowSwitch(String key, DlcRemoteEntry entry, float progress) {
        if (!this.downloading || key == null || entry == null) {
            return false;
        }
        // A finished entry never shows the switch button.
        if (progress >= 1f) {
            return false;
        }
        // No recorded start means the entry is not in an attempt right now.
        Long start = this.downloadStartByKey.get(key);
        if (start == null) {
            return false;
        }
        // The button appears only once the current attempt has run for at least SWITCH_DELAY_MS.
        if (System.currentTimeMillis() - start < SWITCH_DELAY_MS) {
            return false;
        }
        return hasMultipleSources(entry);
    }

    private void drawSwitchButton(GuiGraphics guiGraphics, int x, int y) {
        int right = x + SWITCH_BUTTON_SIZE;
        int bottom = y + SWITCH_BUTTON_SIZE;
        guiGraphics.fill(x, y, right, bottom, 0xFF4B4B4B);
        guiGraphics.drawString(this.font, ">", x + 2, y + 1, 0xE6E6E6, false);
    }

    private boolean handleSwitchClick(double mouseX, double mouseY) {
        if (!this.downloading) {
            return false;
        }
        if (this.maxConcurrentDownloads <= 1) {
            DlcRemoteEntry activeEntry = this.activeDownloadEntry;
            String key = activeEntry == null ? null : progressKey(activeEntry);
            if (key == null || !shouldShowSwitch(key, activeEntry, this.currentProgress)) {
                return false;
            }
            int centerX = this.width / 2;
            int barLeft = centerX - 120;
            int switchLeft = barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE;
            // Matches the render layout: the footer starts at height - 70, the bar sits 12 pixels
            // lower and the button one pixel above it.
            int switchTop = this.height - 70 + 12 - 1;
            if (mouseX >= switchLeft && mouseX <= switchLeft + SWITCH_BUTTON_SIZE
                && mouseY >= switchTop && mouseY <= switchTop + SWITCH_BUTTON_SIZE) {
                // Adding the key is enough; the running transfer's cancel check sees it and aborts
                // that candidate.
                this.switchRequested.add(key);
                return true;
            }
            return false;
        }

        // Concurrent mode repeats the per-row switch geometry from render, checking only rows
        // currently visible.
        List<DlcRemoteEntry> showList = this.previewQueue.isEmpty() ? this.missing : this.previewQueue;
        int listTop = getListTop() + LINE_HEIGHT;
        int listBottom = this.height - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int totalLines = showList.size();
        for (int i = this.scrollIndex; i < Math.min(totalLines, this.scrollIndex + maxVisible); i++) {
            DlcRemoteEntry entry = showList.get(i);
            String key = progressKey(entry);
            Float progress = this.progressByKey.get(key);
            if (progress == null || !shouldShowSwitch(key, entry, progress)) {
                continue;
            }
            int row = i - this.scrollIndex;
            int rowY = listTop + row * LINE_HEIGHT;
            int barWidth = 36;
            int barHeight = 6;
            int percentRight = this.width - 18;
            int percentLeft = percentRight - this.font.width("100%");
            int barRight = percentLeft - 6;
            int barLeft = barRight - barWidth;
            int barY = rowY + 2;
            int switchRight = barLeft - SWITCH_BUTTON_PAD;
            int switchLeft = switchRight - SWITCH_BUTTON_SIZE;
            int switchTop = barY - 1;
            if (mouseX >= switchLeft && mouseX <= switchLeft + SWITCH_BUTTON_SIZE
                && mouseY >= switchTop && mouseY <= switchTop + SWITCH_BUTTON_SIZE) {
                this.switchRequested.add(key);
                return true;
            }
        }
        return false;
    }

    private DownloadInfo openDownload(String url, long offset) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are followed, so the URL read back after connecting is the final one and gives
        // a better fallback file name.
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(this.connectTimeoutMs);
        connection.setReadTimeout(this.taskTimeoutMs);
        connection.setRequestProperty("User-Agent", "DLC-Manager");
        // A Range header asks for the rest of the file from the given byte; offset 0 requests the
        // whole file.
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        connection.connect();
        // The name comes from the response headers first, then from the last segment of the final
        // URL.
        String fileName = DlcDownloadHeaderUtil.extractFileNameFromHeaders(connection);
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(connection.getURL().toString());
        }
        int responseCode = connection.getResponseCode();
        long contentLength = connection.getContentLengthLong();
        // Expected full size is the reported length plus the offset, so offset 100 with 900 bytes
        // left gives 1000; -1 means unknown.
        long totalBytes = contentLength > 0 ? contentLength + Math.max(0L, offset) : -1L;
        // Kept for verifyDownloadedFile, which uses it when the candidate carries no hash.
        String contentMd5 = connection.getHeaderField("Content-MD5");
        return new DownloadInfo(connection, fileName, responseCode, totalBytes, contentMd5);
    }

    private String finalizeFileName(String fileName, DlcRemoteEntry entry, String url) {
        String name = fileName;
        // A blank name falls back to the entry hint, then its identifier, then the fixed name
        // dlc-download.
        if (name == null || name.isBlank()) {
            String fallback = entry.getFileNameHint();
            if (fallback == null || fallback.isBlank()) {
                fallback = entry.getDlcIdentifier();
            }
            if (fallback == null || fallback.isBlank()) {
                fallback = "dlc-download";
            }
            name = fallback;
        }
        // A name with no dot gets an extension by type, so a resource pack named mypack becomes
        // mypack.zip; a name with any dot is left as is.
        if (!name.contains(".")) {
            String extension = guessExtension(entry);
            if (extension != null) {
                name = name + extension;
            }
        }
        return name;
    }

    private String guessExtension(DlcRemoteEntry entry) {
        if (entry == null || entry.getType() == null) {
            return null;
        }
        // MOD maps to .jar and every other listed type to .zip; a null entry or type gives null,
        // so no extension is added.
        return switch (entry.getType()) {
            case MOD -> ".jar";
            case RESOURCE_PACK, DATA_PACK, TACZ_PACK, UNKNOWN -> ".zip";
        };
    }

    private List<DownloadCandidate> buildDownloadCandidates(DlcRemoteEntry entry) throws IOException, InterruptedException {
        List<DownloadCandidate> candidates = new ArrayList<>();
        if (entry == null) {
            return candidates;
        }
        ModrinthClient.ModrinthVersion version = null;
        String versionId = entry.getModrinthVersionId();
        // Modrinth is only consulted when a version id is set, looked up together with the current
        // game version and loader name.
        if (versionId != null && !versionId.isBlank()) {
            version = ModrinthClient.fetchVersionByIdOrVersion(
                entry.getModrinthProjectId(), versionId, CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
        }
        CurseForgeClient.CurseForgeFile curseFile = null;
        String curseFileId = entry.getCurseforgeFileId();
        // CurseForge is only consulted when a file id is set, with the same version and loader
        // context.
        if (curseFileId != null && !curseFileId.isBlank()) {
            curseFile = CurseForgeClient.fetchFileByIdOrVersion(
                entry.getCurseforgeProjectId(), curseFileId, CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
        }
        List<String> directUrls = new ArrayList<>();
        for (String url : entry.getDirectUrls()) {
            if (url != null && !url.isBlank()) {
                directUrls.add(url);
            }
        }
        // The single directUrl field is used only when the list of direct URLs is empty or blank.
        if (directUrls.isEmpty() && entry.getDirectUrl() != null && !entry.getDirectUrl().isBlank()) {
            directUrls.add(entry.getDirectUrl());
        }
        String curseHashType = null;
        String curseHashValue = null;
        long curseSize = -1L;
        if (curseFile != null) {
            // SHA-1 is preferred over MD5 for CurseForge, and the reported size is kept for the
            // size check.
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
            // SHA-1 is preferred over SHA-512 for Modrinth.
            if (version.sha1 != null && !version.sha1.isBlank()) {
                modrinthHashType = "sha1";
                modrinthHashValue = version.sha1;
            } else if (version.sha512 != null && !version.sha512.isBlank()) {
                modrinthHashType = "sha512";
                modrinthHashValue = version.sha512;
            }
            modrinthSize = version.size;
        }
        // The entry's priority list sets the candidate order; a source missing from it yields no
        // candidate and unrecognized names are ignored.
        List<String> order = entry.getDownloadPriorityList();
        for (String source : order) {
            if ("directurl".equals(source)) {
                for (String url : directUrls) {
                    // Direct candidates carry no file name, hash or size, so verification relies
                    // on Content-MD5 or the reported length.
                    candidates.add(new DownloadCandidate(url, true, null, null, null, -1L));
                }
                continue;
            }
            if ("curseforge".equals(source)) {
                if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                    candidates.add(new DownloadCandidate(curseFile.url, false, curseFile.fileName, curseHashType, curseHashValue, curseSize));
                }
                continue;
            }
            if ("modrinth".equals(source) && version != null && version.url != null && !version.url.isBlank()) {
                candidates.add(new DownloadCandidate(version.url, false, version.fileName, modrinthHashType, modrinthHashValue, modrinthSize));
            }
        }
        return candidates;
    }

    /**
     * One concrete download URL with the metadata its source supplied; direct marks a plain URL
     * whose header file name is preferred.
     */
    private static final class DownloadCandidate {
        private final String url;
        private final boolean direct;
        private final String fileNameOverride;
        private final String hashType;
        private final String hashValue;
        private final long expectedSize;

        private DownloadCandidate(String url, boolean direct, String fileNameOverride,
                                  String hashType, String hashValue, long expectedSize) {
            this.url = url;
            this.direct = direct;
            this.fileNameOverride = fileNameOverride;
            this.hashType = hashType;
            this.hashValue = hashValue;
            this.expectedSize = expectedSize;
        }
    }

    /**
     * What openDownload read from the response; the connection is closed by the caller right after
     * the file name is taken.
     */
    private static final class DownloadInfo {
        private final HttpURLConnection connection;
        private final String fileName;
        private final int responseCode;
        private final long totalBytes;
        private final String contentMd5;

        private DownloadInfo(HttpURLConnection connection, String fileName, int responseCode, long totalBytes, String contentMd5) {
            this.connection = connection;
            this.fileName = fileName;
            this.responseCode = responseCode;
            this.totalBytes = totalBytes;
            this.contentMd5 = contentMd5;
        }
    }

    /**
     * Extends IOException so it passes through IOException signatures; in downloadEntry it is
     * caught before the generic IOException handler.
     */
    private static final class DownloadCanceledException extends IOException {
        private DownloadCanceledException(String message) {
            super(message);
        }
    }

    /**
     * Marks an abandoned candidate after the player pressed switch; like the cancel type it is an
     * IOException subclass.
     */
    private static final class DownloadSwitchException extends IOException {
        private DownloadSwitchException(String message) {
            super(message);
        }
    }

    private void verifyDownloadedFile(Path tempFile, DownloadCandidate candidate, DownloadInfo info) throws IOException {
        // Checks for cancel first so a cancelled run does not spend time hashing a large file.
        checkCanceled();
        String hashType = candidate == null ? null : candidate.hashType;
        String hashValue = candidate == null ? null : candidate.hashValue;
        // Candidate hash first: a mismatch or a failed hash computation deletes the file and fails
        // the attempt.
        if (hashType != null && hashValue != null && !hashValue.isBlank()) {
            String algorithm = mapHashAlgorithm(hashType);
            String actual = DlcDownloadUtil.computeHashHex(tempFile, algorithm);
            if (actual == null || !actual.equalsIgnoreCase(DlcDownloadUtil.normalizeHash(hashValue))) {
                Files.deleteIfExists(tempFile);
                throw new IOException("hash mismatch");
            }
            return;
        }
        // Without a source hash, a Content-MD5 header is compared against both hex and Base64
        // digests, since either encoding may be sent.
        if (info != null && info.contentMd5 != null && !info.contentMd5.isBlank()) {
            String expected = DlcDownloadUtil.normalizeHash(info.contentMd5);
            String actualHex = DlcDownloadUtil.computeHashHex(tempFile, "MD5");
            String actualBase64 = DlcDownloadUtil.computeMd5Base64(tempFile);
            if (actualHex == null || actualBase64 == null
                || (!expected.equalsIgnoreCase(actualHex) && !expected.equalsIgnoreCase(actualBase64))) {
                Files.deleteIfExists(tempFile);
                throw new IOException("hash mismatch");
            }
            return;
        }
        long expectedSize = candidate == null ? -1L : candidate.expectedSize;
        // Without either hash, the size from the source is used, or the reported response size
        // when the source gave none; a positive value must match exactly.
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

    private String mapHashAlgorithm(String hashType) {
        if (hashType == null) {
            return null;
        }
        // Common spellings map to JDK algorithm names; anything else is passed through unchanged.
        return switch (hashType.toLowerCase(Locale.ROOT)) {
            case "sha1", "sha-1" -> "SHA-1";
            case "sha256", "sha-256" -> "SHA-256";
            case "sha512", "sha-512" -> "SHA-512";
            case "md5" -> "MD5";
            default -> hashType;
        };
    }

    private void closeQuietly(HttpURLConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.disconnect();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears every per-run map so keys from an earlier run cannot affect bars, switch buttons or
     * stale-attempt filtering.
     */
    private void initProgressMap(List<DlcRemoteEntry> pending) {
        this.progressByKey.clear();
        this.attemptByKey.clear();
        this.downloadStartByKey.clear();
        this.switchRequested.clear();
        this.activeDownloadEntry = null;
        if (pending == null) {
            return;
        }
        for (DlcRemoteEntry entry : pending) {
            // Seeds 0 for each target so getTotalProgress averages over entries not yet started.
            this.progressByKey.put(progressKey(entry), 0f);
        }
    }

    private void setEntryProgress(String key, int attemptId, float progress) {
        if (key == null) {
            return;
        }
        Integer active = this.attemptByKey.get(key);
        // Ignores updates from superseded attempts; if attempt 5 was replaced by attempt 7, a late
        // callback tagged 5 is dropped.
        if (active != null && active != attemptId) {
            return;
        }
        this.progressByKey.put(key, progress);
        // In sequential mode the same value also drives the large bar.
        if (this.maxConcurrentDownloads <= 1) {
            this.currentProgress = progress;
        }
    }

    private float getTotalProgress() {
        if (this.totalCount <= 0) {
            return 0f;
        }
        float sum = 0f;
        for (Float value : this.progressByKey.values()) {
            if (value != null) {
                sum += value;
            }
        }
        // Average over totalCount; targets at 1.0, 0.5 and 0 give 0.5.
        return sum / Math.max(1, this.totalCount);
    }

    private String progressKey(DlcRemoteEntry entry) {
        if (entry == null) {
            return "";
        }
        String key = entry.getUniqueKey();
        // The identity hash separates two entry objects that share a unique key, so their bars and
        // attempts do not mix.
        String suffix = "#" + System.identityHashCode(entry);
        if (key == null || key.isBlank()) {
            return suffix;
        }
        return key + suffix;
    }

    private List<DlcRemoteEntry> resolveSelectionTargets(List<DlcRemoteEntry> showList) {
        if (showList == null || showList.isEmpty()) {
            return List.of();
        }
        // Nothing selected gives an empty target list, which downloadAll finishes as an immediate
        // success.
        if (isNoneSelected()) {
            return List.of();
        }
        if (isAllSelected()) {
            return new ArrayList<>(showList);
        }
        List<DlcRemoteEntry> targets = new ArrayList<>();
        for (DlcRemoteEntry entry : showList) {
            if (this.selectedKeys.contains(selectionKey(entry))) {
                targets.add(entry);
            }
        }
        // If the explicit keys match nothing in the shown list, selection resets to everything and
        // every entry is downloaded.
        if (targets.isEmpty()) {
            this.selectedKeys.clear();
            this.selectedKeys.add(ALL_MARKER);
            return new ArrayList<>(showList);
        }
        return targets;
    }

    private void updatePartMarker(List<DlcRemoteEntry> showList, List<DlcRemoteEntry> targets) {
        if (showList == null || targets == null) {
            return;
        }
        // The marker is written to the first configured DLC root when only part was chosen and
        // cleared when everything was; with no roots nothing is written.
        boolean partial = !isAllSelected();
        Path dlcRoot = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        if (dlcRoot == null) {
            return;
        }
        if (partial) {
            DlcRemoteMarker.writePartMarker(dlcRoot);
        } else {
            DlcRemoteMarker.clearPartMarker(dlcRoot);
        }
    }

    private void toggleSelection(DlcRemoteEntry entry, List<DlcRemoteEntry> showList) {
        String key = selectionKey(entry);
        if (key.isBlank()) {
            return;
        }
        // Unchecking a row while all are selected turns into an explicit set of every other key;
        // in a three-row list that leaves two keys.
        if (isAllSelected() && showList != null && !showList.isEmpty()) {
            this.selectedKeys.clear();
            for (DlcRemoteEntry item : showList) {
                String itemKey = selectionKey(item);
                if (itemKey.isBlank() || itemKey.equals(key)) {
                    continue;
                }
                this.selectedKeys.add(itemKey);
            }
            // A single-row list unchecked from the all state becomes the none state.
            if (this.selectedKeys.isEmpty()) {
                this.selectedKeys.add(NONE_MARKER);
            }
            return;
        }
        // Checking a row from the none state starts an explicit set containing just that key.
        if (isNoneSelected()) {
            this.selectedKeys.clear();
        }
        if (this.selectedKeys.contains(key)) {
            this.selectedKeys.remove(key);
        } else {
            this.selectedKeys.add(key);
        }
        // Once the explicit set covers as many keys as the list has rows, it collapses back to the
        // all sentinel.
        if (showList != null && !showList.isEmpty() && this.selectedKeys.size() == showList.size()) {
            this.selectedKeys.clear();
            this.selectedKeys.add(ALL_MARKER);
            return;
        }
        if (this.selectedKeys.isEmpty()) {
            this.selectedKeys.add(NONE_MARKER);
        }
    }

    private String selectionKey(DlcRemoteEntry entry) {
        if (entry == null) {
            return "";
        }
        // The key prefers the config path, then the identifier, then the unique key, so entries
        // sharing a config path are checked and unchecked together.
        Path config = entry.getConfigPath();
        if (config != null) {
            return config.toString();
        }
        String identifier = entry.getDlcIdentifier();
        if (identifier != null && !identifier.isBlank()) {
            return identifier;
        }
        String unique = entry.getUniqueKey();
        return unique == null ? "" : unique;
    }

    private void drawCheckbox(GuiGraphics guiGraphics, int x, int y, int size, boolean checked) {
        int bg = 0xFF2B2B2B;
        int outline = 0xFF6B6B6B;
        int fill = 0xFF4CAF50;
        // Draws a one-pixel outline, a dark interior and, when checked, a green square inset by
        // two pixels.
        guiGraphics.fill(x, y, x + size, y + size, outline);
        guiGraphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, bg);
        if (checked) {
            guiGraphics.fill(x + 2, y + 2, x + size - 2, y + size - 2, fill);
        }
    }

    private int getListTop() {
        // Title, description and spacing add up to 54, matching the offsets render adds before the
        // list.
        int y = 20 + 18 + 16;
        if (this.detecting && !this.downloading) {
            y += 12;
        }
        return y;
    }

    private void toggleSelectAll() {
        if (isAllSelected()) {
            this.selectedKeys.clear();
            this.selectedKeys.add(NONE_MARKER);
            return;
        }
        this.selectedKeys.clear();
        this.selectedKeys.add(ALL_MARKER);
    }

    private boolean isAllSelected() {
        return this.selectedKeys.contains(ALL_MARKER);
    }

    private boolean isNoneSelected() {
        return this.selectedKeys.contains(NONE_MARKER);
    }

    /**
     * Runs one pass over the pending entries and returns those that failed; cancelled or unstarted
     * entries are not included.
     */
    private List<DlcRemoteEntry> runDownloadBatch(List<DlcRemoteEntry> pending) {
        List<DlcRemoteEntry> failed = new ArrayList<>();
        if (pending == null || pending.isEmpty()) {
            return failed;
        }
        // A cancel raised before the batch makes it return at once with no failures.
        if (this.cancelRequested) {
            return failed;
        }
        if (this.maxConcurrentDownloads <= 1) {
            for (DlcRemoteEntry entry : pending) {
                if (this.cancelRequested) {
                    break;
                }
                // The status shows the next entry's position as completedCount + 1 out of
                // totalCount.
                this.statusText = Component.translatable(
                    "dlc_manager.remote.downloading",
                    entry.resolveDisplayName(),
                    this.completedCount + 1,
                    this.totalCount
                ).getString();
                try {
                    downloadEntry(entry);
                    this.completedCount++;
                } catch (DownloadCanceledException e) {
                    this.cancelRequested = true;
                    break;
                } catch (Exception e) {
                    failed.add(entry);
                    this.errorText = Component.translatable("dlc_manager.remote.error", e.getMessage()).getString();
                }
            }
            return failed;
        }

        // A new fixed pool per batch, sized by the concurrency setting, and shut down at the end
        // of the batch.
        ExecutorService executor = Executors.newFixedThreadPool(this.maxConcurrentDownloads);
        ExecutorCompletionService<DownloadResult> completion = new ExecutorCompletionService<>(executor);
        for (DlcRemoteEntry entry : pending) {
            // Every entry is submitted up front; the pool runs up to maxConcurrentDownloads of
            // them at a time.
            completion.submit(() -> downloadEntryWithResult(entry));
        }
        // Results are taken in completion order, and take blocks until the next worker finishes.
        for (int i = 0; i < pending.size(); i++) {
            try {
                Future<DownloadResult> future = completion.take();
                DownloadResult result = future.get();
                if (result.canceled) {
                    this.cancelRequested = true;
                } else if (result.success) {
                    this.completedCount++;
                } else {
                    failed.add(result.entry);
                    if (result.error != null) {
                        this.errorText = Component.translatable("dlc_manager.remote.error", result.error.getMessage()).getString();
                    }
                }
            } catch (Exception e) {
                // A cancel reaching this handler is treated like a cancelled result.
                if (e instanceof DownloadCanceledException) {
                    this.cancelRequested = true;
                } else {
                    this.errorText = Component.translatable("dlc_manager.remote.error", e.getMessage()).getString();
                    failed.add(pending.get(i));
                }
            }
            // On cancel the loop stops waiting for the remaining workers.
            if (this.cancelRequested) {
                break;
            }
        }
        // shutdownNow interrupts running workers; they also see cancelRequested through their
        // cancel checks.
        executor.shutdownNow();
        return failed;
    }

    /**
     * Turns each outcome into a DownloadResult so a worker task returns a value instead of
     * throwing, with cancels kept apart from failures.
     */
    private DownloadResult downloadEntryWithResult(DlcRemoteEntry entry) {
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
     * Outcome of one pool task: success, cancelled, or failed with the caught exception.
     */
    private static final class DownloadResult {
        private final DlcRemoteEntry entry;
        private final boolean success;
        private final boolean canceled;
        private final Exception error;

        private DownloadResult(DlcRemoteEntry entry, boolean success, boolean canceled, Exception error) {
            this.entry = entry;
            this.success = success;
            this.canceled = canceled;
            this.error = error;
        }
    }

    private String stripJson(String name) {
        return Json5Util.stripJsonExtension(name);
    }
}
