/*
 * Fetches the list of items a server entry is missing, lets the user pick all or some of them with
 * checkboxes, asks the server to download the selection, and then polls the server until it
 * reports the download as finished. The list fetch and the download start run as CompletableFuture
 * tasks, and polling runs on its own thread. Results that change the screen are passed back to the
 * client thread with Minecraft.execute. The polling thread writes status and progressByKey, and
 * render reads them, which is why those fields are volatile or concurrent. When polling ends, a
 * success or failure toast is shown, a known parent screen is refreshed, and the parent screen is
 * shown again.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerRemoteItem;
import com.selladex.dlc_manager.client.server.DlcServerRemoteStatus;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerRemoteDownloadScreen extends Screen {
    private static final int LINE_HEIGHT = 10;
    private static final int CHECKBOX_SIZE = 8;
    private static final int CHECKBOX_X = 12;
    /**
     * Sentinel stored in selectedKeys to mean that every item is selected; every code path that
     * adds it clears the set first, so when it is present it is the only entry.
     */
    private static final String ALL_MARKER = "__ALL__";

    private final Screen parent;
    private final DlcServerEntry serverEntry;
    /**
     * Starts with everything selected, so pressing download without touching any checkbox requests
     * every missing item.
     */
    private final Set<String> selectedKeys = new HashSet<>(Set.of(ALL_MARKER));

    private Button downloadButton;
    private Button backButton;

    /**
     * Replaced as a whole on the client thread once the fetch succeeds; the empty default makes
     * render draw no rows while loading.
     */
    private volatile List<DlcServerRemoteItem> items = List.of();
    /**
     * Filled by updateStatus on the polling thread and read by render; entries are only ever added
     * or overwritten, and the values are clamped when drawn.
     */
    private final Map<String, Float> progressByKey = new ConcurrentHashMap<>();
    private volatile boolean loading = true;
    /**
     * Blocks a second download start, keeps the polling loop running, and disables checkbox clicks
     * while it is true.
     */
    private volatile boolean downloading;
    private volatile DlcServerRemoteStatus status;
    private volatile String errorText;
    private int scrollIndex;
    private boolean draggingScrollBar;
    private int scrollBarDragOffset;
    /**
     * High-water mark for the overall bar; it is only raised, and only within
     * resolveTotalProgress.
     */
    private float lastTotalProgress = 0f;

    public DlcServerRemoteDownloadScreen(Screen parent, DlcServerEntry serverEntry) {
        super(Component.translatable("dlc_manager.remote.title"));
        this.parent = parent;
        this.serverEntry = serverEntry;
    }

    @Override
    protected void init() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        int y = this.height - 40;
        this.downloadButton = Button.builder(Component.translatable("dlc_manager.remote.download"),
                button -> handleDownload())
                .bounds(this.width / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                .build();
        // Stays disabled until loadMissingList receives a non-empty list.
        this.downloadButton.active = false;
        // Returns to the parent screen without starting a download.
        this.backButton = Button.builder(Component.translatable("dlc_manager.required.skip"),
                button -> Minecraft.getInstance().setScreen(parent))
                .bounds(this.width / 2 + 6, y, buttonWidth, buttonHeight)
                .build();
        this.addRenderableWidget(this.downloadButton);
        this.addRenderableWidget(this.backButton);

        // Runs after the buttons exist, because the completion callback switches downloadButton
        // on.
        loadMissingList();
    }

    private void loadMissingList() {
        loading = true;
        // The throwable is not checked because fetchMissing turns every exception into null, so
        // the null check below covers both failure paths.
        CompletableFuture.supplyAsync(this::fetchMissing)
                .whenComplete((list, throwable) -> Minecraft.getInstance().execute(() -> {
                    loading = false;
                    // Failure keeps the download button disabled and shows the error line in
                    // render.
                    if (list == null) {
                        errorText = Component.translatable("dlc_manager.server.remote_missing_failed").getString();
                        return;
                    }
                    this.items = list;
                    // Nothing is missing, so the screen closes straight back to the parent.
                    if (this.items.isEmpty()) {
                        Minecraft.getInstance().setScreen(parent);
                        return;
                    }
                    this.downloadButton.active = true;
                }));
    }

    private List<DlcServerRemoteItem> fetchMissing() {
        try {
            // Any exception becomes null, so the caller can handle failure with a single null
            // check.
            return DlcServerConnection.fetchRemoteMissingList(serverEntry, 8000);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void handleDownload() {
        // Nothing to send when neither the all marker nor any single key is selected.
        if (downloading || (!isAllSelected() && selectedKeys.isEmpty())) {
            return;
        }
        downloading = true;
        // Disabled before the async start so repeated clicks cannot queue a second request.
        this.downloadButton.active = false;
        CompletableFuture.supplyAsync(this::startDownload)
                .whenComplete((started, throwable) -> {
                    // The returned status is only null-checked; the first status shown comes from
                    // the first poll. Polling starts on the completion thread, and only failure is
                    // routed to the client thread.
                    if (started == null) {
                        Minecraft.getInstance().execute(this::failDownload);
                        return;
                    }
                    startPolling();
                });
    }

    private DlcServerRemoteStatus startDownload() {
        try {
            List<String> keys = resolveSelectionKeys();
            // An exception or a failed start yields null, which handleDownload passes on to
            // failDownload.
            return DlcServerConnection.startRemoteDownload(serverEntry, 8000, keys);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void failDownload() {
        // Runs on the client thread and re-enables the button so the user can retry; status and
        // progress from an earlier poll are left as they are.
        downloading = false;
        this.downloadButton.active = true;
        errorText = Component.translatable("dlc_manager.server.remote_missing_failed").getString();
    }

    private void startPolling() {
        new Thread(() -> {
            while (downloading) {
                // Uses a shorter timeout than the start request because it repeats every 200 ms.
                DlcServerRemoteStatus next = fetchStatus();
                if (next != null) {
                    updateStatus(next);
                    if (next.finished) {
                        // Cleared before handing off to the client thread, so the loop exits and
                        // render stops drawing progress bars.
                        downloading = false;
                        // Computed on the polling thread from the final status and captured for
                        // the client-thread callback.
                        boolean ok = isStatusOk(next);
                        Minecraft.getInstance().execute(() -> {
                            if (ok) {
                                SystemToast.addOrUpdate(
                                        Minecraft.getInstance().getToasts(),
                                        SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                        Component.translatable("dlc_manager.server.remote_missing_success"),
                                        Component.empty()
                                );
                            } else {
                                SystemToast.addOrUpdate(
                                        Minecraft.getInstance().getToasts(),
                                        SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                        Component.translatable("dlc_manager.server.remote_missing_failed"),
                                        Component.empty()
                                );
                            }
                            // Only these two parent types get a refresh; any other parent is just
                            // shown again.
                            if (parent instanceof DlcServerManagerScreen manager) {
                                manager.refreshServerInfo();
                            } else if (parent instanceof DlcServerMaLiLibScreen mali) {
                                mali.refreshServerInfo();
                            }
                            Minecraft.getInstance().setScreen(parent);
                        });
                        break;
                    }
                } else {
                    // A single failed poll ends polling and reports failure.
                    Minecraft.getInstance().execute(this::failDownload);
                    break;
                }
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ignored) {
                    // An interrupt ends the loop without reporting either success or failure.
                    break;
                }
            }
        }, "dlc-server-remote-poll").start();
    }

    /**
     * Success needs the server's success flag and no item that reports done without success. Items
     * that are still running or null do not count against it. For example, success true with one
     * item done=true and success=false gives false.
     */
    private boolean isStatusOk(DlcServerRemoteStatus next) {
        if (next == null) {
            return false;
        }
        if (next.items != null) {
            for (DlcServerRemoteItem item : next.items) {
                if (item == null) {
                    continue;
                }
                if (item.done && !item.success) {
                    return false;
                }
            }
        }
        return next.success;
    }

    private DlcServerRemoteStatus fetchStatus() {
        try {
            return DlcServerConnection.fetchRemoteDownloadStatus(serverEntry, 3000);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void updateStatus(DlcServerRemoteStatus next) {
        this.status = next;
        // The status is stored even when it has no item list, so the overall bar can still use the
        // byte or count totals.
        if (next == null || next.items == null) {
            return;
        }
        for (DlcServerRemoteItem item : next.items) {
            // Items without a key are skipped because the key is the map key.
            if (item == null || item.key == null) {
                continue;
            }
            // Byte ratio when the size is known. For example, 512 of 2048 bytes gives 0.25. An
            // item of unknown size counts as 0 until done, then 1.
            float progress = 0f;
            if (item.totalBytes > 0) {
                progress = (float) item.downloadedBytes / (float) item.totalBytes;
            } else if (item.done) {
                progress = 1f;
            }
            progressByKey.put(item.key, progress);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        int y = 20;
        // Header layout: title at y 20, description 18 below it, then the list 16 below that,
        // pushed down 12 by each status line that is drawn.
        guiGraphics.drawCenteredString(this.font, this.getTitle(), centerX, y, 0xFFFFFF);
        y += 18;
        guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.remote.desc"), centerX, y, 0xC8C8C8);
        y += 16;

        if (loading) {
            guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.remote.detecting"), centerX, y, 0xE6E6E6);
            y += 12;
        }
        if (errorText != null && !errorText.isBlank()) {
            guiGraphics.drawCenteredString(this.font, DlcTextFormatter.parse(errorText), centerX, y, 0xE6E6E6);
            y += 12;
        }

        int listTop = y;
        drawCheckbox(guiGraphics, CHECKBOX_X, listTop + 1, CHECKBOX_SIZE, isAllSelected());
        guiGraphics.drawString(this.font, Component.translatable("dlc_manager.remote.select_all"), CHECKBOX_X + 14, listTop, 0xE6E6E6, false);
        int listStart = listTop + LINE_HEIGHT;
        int listBottom = this.height - 70;
        // Rows that fit between listStart and height minus 70, at least one. For example, height
        // 240 and listStart 64 give (170 - 64) / 10 = 10 rows.
        int maxVisible = Math.max(1, (listBottom - listStart) / LINE_HEIGHT);
        int totalLines = items.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamped on every frame so scrollIndex stays valid if the window shrinks or the list is
        // replaced.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            DlcServerRemoteItem item = items.get(i);
            int rowY = listStart + (i - scrollIndex) * LINE_HEIGHT;
            // The all marker makes every row show as checked, whatever else is in the set.
            boolean checked = isAllSelected() || selectedKeys.contains(item.key);
            drawCheckbox(guiGraphics, CHECKBOX_X, rowY + 1, CHECKBOX_SIZE, checked);
            String name = resolveDisplayName(item);
            guiGraphics.drawString(this.font, DlcTextFormatter.parse(name), CHECKBOX_X + 14, rowY, 0xE6E6E6, false);
            // Rows only get a bar once a poll has reported progress for their key.
            if (downloading) {
                Float progress = progressByKey.get(item.key);
                if (progress != null) {
                    int pct = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
                    String pctText = pct + "%";
                    int pctWidth = this.font.width(pctText);
                    // The width of "100%" is reserved so the bar does not shift as the percentage
                    // text changes width; the text is right-aligned inside that space.
                    int pctReserve = this.font.width("100%");
                    int barWidth = 36;
                    int barHeight = 6;
                    int pctRight = this.width - 18;
                    int pctLeftEdge = pctRight - pctReserve;
                    int barRight = pctLeftEdge - 6;
                    int barLeft = barRight - barWidth;
                    int barY = rowY + 2;
                    drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, progress);
                    guiGraphics.drawString(this.font, pctText, pctRight - pctWidth, rowY, 0xC8C8C8, false);
                }
            }
        }
        drawScrollBar(guiGraphics, listStart, listBottom, totalLines, maxVisible, maxScroll);

        // Shown only after the first poll has stored a status.
        if (downloading && status != null) {
            y = this.height - 70;
            float totalProgress = resolveTotalProgress(status);
            guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.remote.downloading_multi"), centerX, y, 0xE6E6E6);
            y += 12;
            drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, totalProgress);
            int pct = Math.round(totalProgress * 100f);
            guiGraphics.drawCenteredString(this.font, pct + "%", centerX, y + 10, 0xC8C8C8);
        }
    }

    /**
     * Fallback order: the name for the client's language, then en_us, then the first value in the
     * map, then item.name, then the key, then an empty string. A blank value counts as missing at
     * every step.
     */
    private String resolveDisplayName(DlcServerRemoteItem item) {
        if (item == null) {
            return "";
        }

        if (item.displayNames != null && !item.displayNames.isEmpty()) {
            // The language code is normalized with JsonCaseUtil, presumably to match how the keys
            // of displayNames are written.
            String lang = JsonCaseUtil.normalizeLangKey(Minecraft.getInstance().options.languageCode);
            String name = lang == null ? null : item.displayNames.get(lang);
            if (name == null || name.isBlank()) {
                name = item.displayNames.get("en_us");
            }
            if (name == null || name.isBlank()) {
                // The entry picked here depends on the iteration order of the map.
                name = item.displayNames.values().stream().findFirst().orElse(null);
            }
            if (name != null && !name.isBlank()) {
                return name;
            }
        }

        if (item.name != null && !item.name.isBlank()) {
            return item.name;
        }

        return item.key == null ? "" : item.key;
    }

    // The shown total progress never goes backwards.
    private float resolveTotalProgress(DlcServerRemoteStatus status) {
        // Sources in order: the average of the per-item fractions, then the aggregate byte ratio,
        // then the completed/total count ratio. The high-water mark applies only to those three,
        // while a null status or no usable source returns 0.
        if (status == null) {
            return 0f;
        }
        if (status.items != null && !status.items.isEmpty()) {
            float sum = 0f;
            int count = 0;
            for (DlcServerRemoteItem item : status.items) {
                if (item == null) {
                    continue;
                }
                float progress;
                if (item.totalBytes > 0) {
                    progress = (float) item.downloadedBytes / (float) item.totalBytes;
                } else if (item.done) {
                    progress = 1f;
                } else {
                    progress = 0f;
                }
                // Each item is clamped before averaging, so one item reporting more bytes than its
                // total cannot push the average above 1. For example, items at 0.5 and at done
                // with unknown size average 0.75.
                sum += Math.max(0f, Math.min(1f, progress));
                count += 1;
            }
            // If every item is null, count stays 0 and the byte totals are used instead.
            if (count > 0) {
                float computed = sum / count;
                float clamped = Math.max(0f, Math.min(1f, computed));
                lastTotalProgress = Math.max(lastTotalProgress, clamped);
                return lastTotalProgress;
            }
        }
        if (status.totalBytes > 0) {
            float computed = Math.max(0f, Math.min(1f, (float) status.downloadedBytes / (float) status.totalBytes));
            lastTotalProgress = Math.max(lastTotalProgress, computed);
            return lastTotalProgress;
        }
        if (status.totalCount > 0) {
            float computed = Math.max(0f, Math.min(1f, (float) status.completedCount / (float) status.totalCount));
            lastTotalProgress = Math.max(lastTotalProgress, computed);
            return lastTotalProgress;
        }
        return 0f;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Same row geometry as render, but measured from the fixed getListTop value.
        int listTop = getListTop() + LINE_HEIGHT;
        int listBottom = this.height - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int totalLines = items.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll > 0) {
            // Moves one row per wheel event whatever the delta size; a positive deltaY scrolls up.
            int step = deltaY > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The scrollbar is checked before the downloading guard, so the list can still be scrolled
        // during a download.
        if (button == 0 && beginScrollDrag(mouseX, mouseY)) {
            return true;
        }
        // Selection is frozen while downloading, because the request has already been sent with
        // the keys it had.
        if (downloading) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        int listTop = getListTop();
        int listBottom = this.height - 70;

        if (mouseY >= listTop && mouseY < listTop + LINE_HEIGHT) {
            int boxX = CHECKBOX_X;
            int boxY = listTop + 1;
            // Only the checkbox square, edges included, toggles; clicking the label does nothing.
            if (mouseX >= boxX && mouseX <= boxX + CHECKBOX_SIZE && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                toggleSelectAll();
                return true;
            }
        }

        int listStart = listTop + LINE_HEIGHT;
        if (mouseY >= listStart && mouseY < listBottom) {
            // Maps the click height to a visible row. For example, listStart 64 and mouseY 87 give
            // row 2, which is item scrollIndex + 2.
            int row = (int) ((mouseY - listStart) / LINE_HEIGHT);
            int index = scrollIndex + row;
            if (index >= 0 && index < items.size()) {
                int boxX = CHECKBOX_X;
                int boxY = listStart + row * LINE_HEIGHT + 1;
                if (mouseX >= boxX && mouseX <= boxX + CHECKBOX_SIZE && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                    toggleSelection(items.get(index));
                    return true;
                }
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // The flag is set only by beginScrollDrag when the press lands on the thumb.
        if (button == 0 && draggingScrollBar) {
            updateScrollFromDrag(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingScrollBar) {
            draggingScrollBar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * The thumb height is the visible share of the track, at least 12 px. For example, a 100 px
     * track with 10 of 40 rows visible gives a 25 px thumb, maxTrack 75 and maxScroll 30;
     * scrollIndex 15 places it at top + 37.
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
        int barY = top + (int) (((float) scrollIndex / (float) maxScroll) * maxTrack);
        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    /**
     * Repeats the geometry of drawScrollBar and must stay in step with it. A press on the thumb
     * starts a drag and records the grab offset. A press elsewhere in the track centres the thumb
     * on the cursor and jumps there. Any press in the track column is consumed.
     */
    private boolean beginScrollDrag(double mouseX, double mouseY) {
        int listTop = getListTop() + LINE_HEIGHT;
        int listBottom = this.height - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int totalLines = items.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return false;
        }
        int barX = this.width - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (listBottom - listTop) * maxVisible / totalLines);
        int trackHeight = listBottom - listTop;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = listTop + (int) (((float) scrollIndex / (float) maxScroll) * maxTrack);
        if (mouseX < barX || mouseX > barX + barWidth || mouseY < listTop || mouseY > listBottom) {
            return false;
        }
        if (mouseY >= barY && mouseY <= barY + barHeight) {
            draggingScrollBar = true;
            scrollBarDragOffset = (int) mouseY - barY;
            return true;
        }
        int targetBarY = (int) mouseY - barHeight / 2;
        targetBarY = Math.max(listTop, Math.min(listTop + maxTrack, targetBarY));
        int newIndex = Math.round(((float) (targetBarY - listTop) / (float) maxTrack) * maxScroll);
        scrollIndex = Math.max(0, Math.min(maxScroll, newIndex));
        return true;
    }

    /**
     * The thumb top is the mouse position minus the grab offset, clamped to the track, then scaled
     * back to a row index. For example, a thumb 50 px into a 75 px maxTrack with maxScroll 30
     * gives index 20.
     */
    private void updateScrollFromDrag(double mouseY) {
        int listTop = getListTop() + LINE_HEIGHT;
        int listBottom = this.height - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int totalLines = items.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barHeight = Math.max(12, (listBottom - listTop) * maxVisible / totalLines);
        int trackHeight = listBottom - listTop;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int targetBarY = (int) mouseY - scrollBarDragOffset;
        targetBarY = Math.max(listTop, Math.min(listTop + maxTrack, targetBarY));
        int newIndex = Math.round(((float) (targetBarY - listTop) / (float) maxTrack) * maxScroll);
        scrollIndex = Math.max(0, Math.min(maxScroll, newIndex));
    }

    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float progress) {
        int bg = 0xFF2B2B2B;
        int fg = 0xFF4CAF50;
        guiGraphics.fill(x, y, x + width, y + height, bg);
        // Truncated toward zero, so 0.99 of a 36 px bar fills 35 px.
        int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
        guiGraphics.fill(x, y, x + filled, y + height, fg);
    }

    private void drawCheckbox(GuiGraphics guiGraphics, int x, int y, int size, boolean checked) {
        int bg = 0xFF2B2B2B;
        int outline = 0xFF6B6B6B;
        int fill = 0xFF4CAF50;
        // The outline, background and check fills are drawn inset by 0, 1 and 2 px. For an 8 px
        // box, that leaves a 1 px border and a 4 px square when checked.
        guiGraphics.fill(x, y, x + size, y + size, outline);
        guiGraphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, bg);
        if (checked) {
            guiGraphics.fill(x + 2, y + 2, x + size - 2, y + size - 2, fill);
        }
    }

    private int getListTop() {
        // 54 is 20 + 18 + 16, the list top that render uses when neither the loading line nor the
        // error line is drawn.
        return 54;
    }

    private boolean isAllSelected() {
        return selectedKeys.contains(ALL_MARKER);
    }

    private void toggleSelectAll() {
        // Switches between all and none; an earlier partial selection is not restored.
        if (isAllSelected()) {
            selectedKeys.clear();
            return;
        }
        selectedKeys.clear();
        selectedKeys.add(ALL_MARKER);
    }

    private void toggleSelection(DlcServerRemoteItem item) {
        if (item == null || item.key == null || item.key.isBlank()) {
            return;
        }
        // Unchecking one item while all are selected expands the marker into an explicit set of
        // every other key.
        if (isAllSelected()) {
            selectedKeys.clear();
            for (DlcServerRemoteItem entry : items) {
                if (entry == null || entry.key == null) {
                    continue;
                }
                if (!entry.key.equals(item.key)) {
                    selectedKeys.add(entry.key);
                }
            }
            return;
        }
        if (selectedKeys.contains(item.key)) {
            selectedKeys.remove(item.key);
        } else {
            selectedKeys.add(item.key);
        }
        // Collapses back to the marker once every item is checked. For example, with 3 items all
        // selected, unchecking B leaves {A, C}, and checking B again brings the size to 3, so the
        // set becomes the marker.
        if (!items.isEmpty() && selectedKeys.size() == items.size()) {
            selectedKeys.clear();
            selectedKeys.add(ALL_MARKER);
        }
    }

    // An empty list is sent when everything is selected.
    private List<String> resolveSelectionKeys() {
        if (isAllSelected()) {
            return List.of();
        }
        // A new list is returned, so the background request is not tied to the live set.
        return new ArrayList<>(selectedKeys);
    }
}
