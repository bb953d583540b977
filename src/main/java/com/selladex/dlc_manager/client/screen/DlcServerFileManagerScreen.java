/*
 * Shows the file tree of one remote DLC server, one directory at a time, and lets the user open
 * folders, go up, upload, save (download) and delete entries. The path field holds the current
 * remote directory. refresh lists it on a background thread through DlcServerConnection and hands
 * the result back to the client thread with Minecraft.execute, where the list, selection and
 * loading flag change. Upload and delete call refresh again when they succeed. The row list, the
 * mouse wheel and the draggable scrollbar all share scrollIndex and each recompute the same
 * geometry: the list runs from y 90 to height minus 40, in 18-pixel rows.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerFileEntry;
import com.selladex.dlc_manager.client.update.DlcUpdateFilePicker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerFileManagerScreen extends Screen {
    /**
     * Pixel height of one list row, used by drawing, click hit-testing and every scroll
     * calculation alike.
     */
    private static final int ROW_HEIGHT = 18;
    private final Screen parent;
    private final DlcServerEntry entry;
    private EditBox pathField;
    /**
     * Current directory listing; a completed refresh replaces the whole list rather than editing
     * it, and selectedIndex and scrollIndex index into it.
     */
    private List<DlcServerFileEntry> entries = new ArrayList<>();
    private int scrollIndex = 0;
    /**
     * -1 means nothing is selected; getSelectedEntry range-checks this, so an index left over
     * after a list swap yields null instead of failing.
     */
    private int selectedIndex = -1;
    /**
     * Index and time of the previous row click, compared against the next click to detect a double
     * click.
     */
    private int lastClickIndex = -1;
    private long lastClickTime = 0L;
    private Button refreshButton;
    private Button upButton;
    private Button uploadButton;
    private Button saveButton;
    private Button deleteButton;
    private Button backButton;
    /**
     * True while a background request is running; it only shows the loading label and does not
     * disable any button.
     */
    private boolean loading;
    private boolean draggingScroll;
    /**
     * Vertical distance from the thumb's top to the point where it was grabbed, so the thumb keeps
     * its grip point while dragged instead of jumping under the cursor.
     */
    private int scrollDragOffset;
    /**
     * Increased by each refresh; a finished listing applies only if its captured value still
     * equals this. For example, if refresh 3 finishes after refresh 4 began, its result is
     * dropped.
     */
    private int refreshToken;

    /**
     * parent is the screen the Back button returns to; entry names the server passed to every
     * DlcServerConnection call.
     */
    public DlcServerFileManagerScreen(Screen parent, DlcServerEntry entry) {
        super(Component.translatable("dlc_manager.server.files_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void init() {
        // Builds all widgets from the current width and height, then starts a listing of the path
        // field's value.
        int centerX = this.width / 2;
        // Path field is the screen width minus 120, but never narrower than 160.
        int fieldWidth = this.width - 120;
        if (fieldWidth < 160) {
            fieldWidth = 160;
        }
        this.pathField = new EditBox(this.font, centerX - fieldWidth / 2, 36, fieldWidth, 20, Component.translatable("dlc_manager.server.files_path"));
        this.pathField.setMaxLength(512);
        this.addRenderableWidget(this.pathField);

        int panelLeft = 24;
        int panelRight = this.width - 24;
        int buttonWidth = 90;
        int buttonHeight = 20;
        int topButtonsY = 62;
        // Splits the leftover width into five equal gaps around the four top buttons. For example,
        // width 480 gives a panel of 432, minus 360 for the buttons leaves 72, so each gap is 14.
        // The floor of 6 can push the row past the right edge on narrow screens.
        int gap = (panelRight - panelLeft - buttonWidth * 4) / 5;
        if (gap < 6) {
            gap = 6;
        }
        int startX = panelLeft + gap;
        this.refreshButton = Button.builder(Component.translatable("dlc_manager.server.files_refresh"), btn -> this.refresh())
                .bounds(startX, topButtonsY, buttonWidth, buttonHeight)
                .build();
        this.deleteButton = Button.builder(Component.translatable("dlc_manager.server.files_delete"), btn -> this.confirmDelete())
            .bounds(startX + buttonWidth + gap, topButtonsY, buttonWidth, buttonHeight)
            .build();
        this.saveButton = Button.builder(Component.translatable("dlc_manager.server.files_save"), btn -> this.saveSelected())
            .bounds(startX + (buttonWidth + gap) * 2, topButtonsY, buttonWidth, buttonHeight)
            .build();
        this.uploadButton = Button.builder(Component.translatable("dlc_manager.server.files_upload"), btn -> this.uploadFile())
            .bounds(startX + (buttonWidth + gap) * 3, topButtonsY, buttonWidth, buttonHeight)
            .build();

        // Up and Back sit side by side, 12 pixels apart, centred near the bottom edge.
        int bottomY = this.height - 28;
        this.upButton = Button.builder(Component.translatable("dlc_manager.server.files_up"), btn -> this.goUp())
                .bounds(centerX - buttonWidth - 6, bottomY, buttonWidth, buttonHeight)
                .build();
        this.backButton = Button.builder(Component.translatable("gui.back"), btn -> Minecraft.getInstance().setScreen(this.parent))
                .bounds(centerX + 6, bottomY, buttonWidth, buttonHeight)
                .build();

        this.addRenderableWidget(this.refreshButton);
        this.addRenderableWidget(this.upButton);
        this.addRenderableWidget(this.uploadButton);
        this.addRenderableWidget(this.saveButton);
        this.addRenderableWidget(this.deleteButton);
        this.addRenderableWidget(this.backButton);
        // Disables Save before the first listing arrives, since nothing can be selected yet.
        updateSelectionState();
        refresh();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        guiGraphics.drawCenteredString(this.font, this.getTitle(), centerX, 16, 0xFFFFFF);
        guiGraphics.drawString(this.font, Component.translatable("dlc_manager.server.files_path"), this.pathField.getX(), this.pathField.getY() - 10, 0xC8C8C8, false);
        this.renderList(guiGraphics);
        if (this.loading) {
            guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.server.files_loading"), centerX, this.height - 62, 0xC8C8C8);
        }
    }

    /**
     * Draws only the rows inside the scroll window, then the scrollbar. For example, height 240
     * gives a list bottom of 200, so (200 - 90) / 18 = 6 rows show; with 10 entries maxScroll is
     * 4.
     */
    private void renderList(GuiGraphics guiGraphics) {
        int listTop = 90;
        int listBottom = this.height - 40;
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int totalLines = this.entries.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamps here because a refresh can shrink the list below the current scroll position.
        if (this.scrollIndex > maxScroll) {
            this.scrollIndex = maxScroll;
        }

        int rowY = listTop;
        // Walks all entries but skips those outside the window; rowY grows only for drawn rows, so
        // the first visible entry lands at listTop.
        for (int i = 0; i < this.entries.size(); i++) {
            if (i < this.scrollIndex || i >= this.scrollIndex + maxVisible) {
                continue;
            }
            DlcServerFileEntry entry = this.entries.get(i);
            boolean selected = i == this.selectedIndex;
            // The selected row gets a translucent fill plus a 1-pixel white border, inset 1 pixel
            // from the top and 3 from the bottom of the row.
            if (selected) {
                int left = 24;
                int right = this.width - 24;
                int top = rowY + 1;
                int bottom = rowY + ROW_HEIGHT - 3;
                guiGraphics.fill(left, top, right, bottom, 0x33222222);
                guiGraphics.fill(left, top, right, top + 1, 0xFFFFFFFF);
                guiGraphics.fill(left, bottom - 1, right, bottom, 0xFFFFFFFF);
                guiGraphics.fill(left, top, left + 1, bottom, 0xFFFFFFFF);
                guiGraphics.fill(right - 1, top, right, bottom, 0xFFFFFFFF);
            }
            // Directories get a trailing slash and blue text and show no size; files show their
            // formatted size near the right edge.
            String label = entry.dir ? (entry.name + "/") : entry.name;
            int color = entry.dir ? 0x6BA7FF : 0xE6E6E6;
            guiGraphics.drawString(this.font, label, 32, rowY + 4, color, false);
            if (!entry.dir) {
                String size = formatSize(entry.size);
                guiGraphics.drawString(this.font, size, this.width - 90, rowY + 4, 0x9A9A9A, false);
            }
            rowY += ROW_HEIGHT;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int listTop = 90;
        int listBottom = this.height - 40;
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int maxScroll = Math.max(0, this.entries.size() - maxVisible);
        if (startScrollDrag(mouseX, mouseY, listTop, listBottom, this.entries.size(), maxVisible, maxScroll)) {
            return true;
        }
        // Only the vertical position is checked, so a press anywhere across the list band counts
        // as a row click.
        if (mouseY >= listTop && mouseY <= listBottom) {
            // For example, mouseY 130 gives (130 - 90) / 18 = 2; with scrollIndex 3 that is entry
            // 5.
            int index = (int) ((mouseY - listTop) / ROW_HEIGHT) + this.scrollIndex;
            if (index >= 0 && index < this.entries.size()) {
                long now = System.currentTimeMillis();
                // A second click on the same row within 250 ms opens it. Clearing the last-click
                // state stops a third quick click from counting as another double click.
                if (index == this.lastClickIndex && now - this.lastClickTime <= 250L) {
                    this.selectedIndex = index;
                    openSelected();
                    this.lastClickIndex = -1;
                    this.lastClickTime = 0L;
                    return true;
                }
                // A single click only selects the row and updates the Save button; it starts the
                // double-click timer.
                this.selectedIndex = index;
                this.lastClickIndex = index;
                this.lastClickTime = now;
                updateSelectionState();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Handles drags only while a thumb drag started in mouseClicked; the geometry is
        // recomputed because the list or window size may have changed.
        if (this.draggingScroll) {
            int listTop = 90;
            int listBottom = this.height - 40;
            int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
            int maxScroll = Math.max(0, this.entries.size() - maxVisible);
            updateScrollFromDrag(mouseY, listTop, listBottom, this.entries.size(), maxVisible, maxScroll);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Ends a scrollbar drag and consumes the release, so widgets do not see it.
        if (this.draggingScroll) {
            this.draggingScroll = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int listTop = 90;
        int listBottom = this.height - 40;
        if (mouseY < listTop || mouseY > listBottom) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int maxScroll = Math.max(0, this.entries.size() - maxVisible);
        if (maxScroll <= 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // Moves one row per wheel event whatever the amount; a positive amount scrolls up toward
        // index 0, and the result is clamped to 0 through maxScroll.
        int step = verticalAmount > 0 ? -1 : 1;
        this.scrollIndex = Math.max(0, Math.min(maxScroll, this.scrollIndex + step));
        return true;
    }

    private void refresh() {
        // The token and the trimmed path are captured now, so later edits to the field or newer
        // refreshes cannot change what this request reports.
        int token = ++this.refreshToken;
        this.loading = true;
        String path = this.pathField.getValue().trim();
        // The listing runs off the client thread; the completion hops back with Minecraft.execute
        // because it touches widgets and screen fields.
        CompletableFuture.supplyAsync(() -> loadEntries(path))
                .whenComplete((list, throwable) -> Minecraft.getInstance().execute(() -> {
                    // A newer refresh has started, so this result is stale and must not overwrite
                    // its list or clear its loading flag.
                    if (token != this.refreshToken) {
                        return;
                    }
                    this.loading = false;
                    // On success the selection is cleared but scrollIndex is kept; renderList
                    // clamps it to the new list size on the next frame.
                    if (list != null) {
                        this.entries = list;
                        this.selectedIndex = -1;
                        updateSelectionState();
                    } else {
                        this.entries = new ArrayList<>();
                        this.selectedIndex = -1;
                        this.scrollIndex = 0;
                        updateSelectionState();
                        SystemToast.addOrUpdate(
                                Minecraft.getInstance().getToasts(),
                                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                Component.translatable("dlc_manager.server.files_refresh"),
                                Component.literal(path)
                        );
                    }
                }));
    }

    /**
     * Turns any exception from listFiles into null, which refresh treats as a failed listing.
     */
    private List<DlcServerFileEntry> loadEntries(String path) {
        try {
            return DlcServerConnection.listFiles(this.entry, 10000, path);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Removes the last segment of the current path and lists the parent; an empty path is the
     * root, so nothing happens.
     */
    private void goUp() {
        String path = this.pathField.getValue().trim();
        if (path.isEmpty()) {
            return;
        }
        // Backslashes become slashes and one trailing slash is dropped, so "a\b\" is handled as
        // "a/b".
        String normalized = path.replace("\\", "/");
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        int idx = normalized.lastIndexOf('/');
        // No slash, or only a leading one, means the parent is the root. For example, "a" and "/a"
        // both become "", while "a/b/c" becomes "a/b".
        if (idx <= 0) {
            this.pathField.setValue("");
        } else {
            this.pathField.setValue(normalized.substring(0, idx));
        }
        refresh();
    }

    /**
     * Descends into the selected entry only when it is a directory; a double click on a file does
     * nothing.
     */
    private void openSelected() {
        DlcServerFileEntry entry = getSelectedEntry();
        if (entry == null || !entry.dir) {
            return;
        }
        String path = this.pathField.getValue().trim();
        String next = path.isEmpty() ? entry.name : path + "/" + entry.name;
        this.pathField.setValue(next);
        refresh();
    }

    /**
     * Uploads the picked item into the current directory under its own file name; a null pick ends
     * here. On success the listing refreshes, and on failure a toast appears.
     */
    private void uploadFile() {
        Path file = DlcUpdateFilePicker.pickAnyFile(Component.translatable("dlc_manager.server.files_upload").getString());
        if (file == null) {
            return;
        }
        String path = this.pathField.getValue().trim();
        String target = path.isEmpty() ? file.getFileName().toString() : path + "/" + file.getFileName().toString();
        this.loading = true;
        // No refresh token is used here; the refresh that follows success takes care of discarding
        // older listings.
        CompletableFuture.supplyAsync(() -> uploadPath(target, file))
                .whenComplete((ok, throwable) -> Minecraft.getInstance().execute(() -> {
                    this.loading = false;
                    if (ok != null && ok) {
                        refresh();
                    } else {
                        SystemToast.addOrUpdate(
                                Minecraft.getInstance().getToasts(),
                                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                Component.translatable("dlc_manager.server.files_upload_failed"),
                                Component.empty()
                        );
                    }
                }));
    }

    /**
     * Any exception from uploadFile counts as a failed upload.
     */
    private boolean upload(String target, Path file) {
        try {
            return DlcServerConnection.uploadFile(this.entry, 20000, target, file);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A single file goes up as one request. A directory sends each regular file beneath it, placed
     * under target by its relative path.
     */
    private boolean uploadPath(String target, Path source) {
        try {
            if (source == null || !Files.exists(source)) {
                return false;
            }
            if (!Files.isDirectory(source)) {
                return upload(target, source);
            }
            // allMatch stops at the first failed upload, so later files are not sent while earlier
            // ones stay on the server. An empty directory yields true.
            return Files.walk(source)
                    .filter(Files::isRegularFile)
                    .allMatch(file -> {
                        // For example, source "pack" holding "tex/a.png" with target "mods/pack"
                        // gives "mods/pack/tex/a.png"; backslashes from the local path become
                        // slashes.
                        Path relative = source.relativize(file);
                        String rel = relative.toString().replace("\\", "/");
                        String childTarget = target.isEmpty() ? rel : target + "/" + rel;
                        try {
                            return upload(childTarget, file);
                        } catch (Exception ignored) {
                            return false;
                        }
                    });
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Downloads the selected entry to a local path chosen by the user. A directory is suggested
     * under its name plus ".zip".
     */
    private void saveSelected() {
        DlcServerFileEntry entry = getSelectedEntry();
        if (entry == null) {
            return;
        }
        String basePath = this.pathField.getValue().trim();
        String remotePath = basePath.isEmpty() ? entry.name : basePath + "/" + entry.name;
        String fileName = entry.dir ? entry.name + ".zip" : entry.name;
        Path target = DlcUpdateFilePicker.pickSaveFile(Component.translatable("dlc_manager.server.files_save").getString(), fileName);
        if (target == null) {
            return;
        }
        // If the picker returns a folder, the suggested name is placed inside it. A directory
        // entry saved without ".zip" gets it added, so "backup" becomes "backup.zip".
        if (Files.isDirectory(target)) {
            target = target.resolve(fileName);
        } else if (entry.dir && !target.toString().endsWith(".zip")) {
            target = target.resolveSibling(target.getFileName().toString() + ".zip");
        }
        // target is reassigned above, so a final copy is needed for the lambda.
        Path finalTarget = target;
        this.loading = true;
        // The download runs off the client thread; the result toast is shown back on the client
        // thread.
        CompletableFuture.supplyAsync(() -> download(remotePath, finalTarget))
                .whenComplete((ok, throwable) -> Minecraft.getInstance().execute(() -> {
                    this.loading = false;
                    if (ok != null && ok) {
                        SystemToast.addOrUpdate(
                                Minecraft.getInstance().getToasts(),
                                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                Component.translatable("dlc_manager.server.files_save_success"),
                                Component.empty()
                        );
                    } else {
                        SystemToast.addOrUpdate(
                                Minecraft.getInstance().getToasts(),
                                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                Component.translatable("dlc_manager.server.files_save_failed"),
                                Component.empty()
                        );
                    }
                }));
    }

    /**
     * Any exception from downloadFile counts as a failed save.
     */
    private boolean download(String remotePath, Path target) {
        try {
            return DlcServerConnection.downloadFile(this.entry, 20000, remotePath, target);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only Save follows the selection; Delete stays active and confirmDelete returns early when
     * nothing is selected.
     */
    private void updateSelectionState() {
        if (this.saveButton != null) {
            this.saveButton.active = getSelectedEntry() != null;
        }
    }

    /**
     * The entry is captured now, so both dialogs and the final delete act on the same entry even
     * if the list changes meanwhile. Declining returns to this screen.
     */
    private void confirmDelete() {
        DlcServerFileEntry entry = getSelectedEntry();
        if (entry == null) {
            return;
        }
        Component title = Component.translatable("dlc_manager.server.files_delete");
        Component message = Component.translatable("dlc_manager.server.files_delete_confirm", entry.name);
        Minecraft.getInstance().setScreen(new ConfirmScreen(
            accepted -> {
            if (accepted) {
                confirmDeleteAgain(entry);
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
     * A second, different prompt must also be accepted before anything is deleted; declining
     * returns to this screen.
     */
    private void confirmDeleteAgain(DlcServerFileEntry entry) {
        Component title = Component.translatable("dlc_manager.server.files_delete");
        Component message = Component.translatable("dlc_manager.server.files_delete_confirm_again", entry.name);
        Minecraft.getInstance().setScreen(new ConfirmScreen(
            accepted -> {
            if (accepted) {
                deleteSelected(entry);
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
     * The remote path is built from the path field before switching back to this screen, and
     * captured for the background call.
     */
    private void deleteSelected(DlcServerFileEntry entry) {
        String path = this.pathField.getValue().trim();
        String target = path.isEmpty() ? entry.name : path + "/" + entry.name;
        Minecraft.getInstance().setScreen(this);
        this.loading = true;
        CompletableFuture.supplyAsync(() -> delete(target))
                .whenComplete((ok, throwable) -> Minecraft.getInstance().execute(() -> {
                    this.loading = false;
                    if (ok != null && ok) {
                        refresh();
                    } else {
                        SystemToast.addOrUpdate(
                                Minecraft.getInstance().getToasts(),
                                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                Component.translatable("dlc_manager.server.files_delete_failed"),
                                Component.empty()
                        );
                    }
                }));
    }

    /**
     * Any exception from deleteFile counts as a failed delete.
     */
    private boolean delete(String path) {
        try {
            return DlcServerConnection.deleteFile(this.entry, 15000, path);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns null for -1 or for any index outside the current list.
     */
    private DlcServerFileEntry getSelectedEntry() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.entries.size()) {
            return this.entries.get(this.selectedIndex);
        }
        return null;
    }

    /**
     * Thumb height is proportional to the visible share, with at least 20 pixels. For example, a
     * 110-pixel track with 6 of 20 rows gives 33; at scrollIndex 14 of maxScroll 14 its top sits
     * at top + 77, touching the bottom.
     */
    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (totalLines <= maxVisible) {
            return;
        }
        int barX = this.width - 20;
        int barWidth = 6;
        int barHeight = Math.max(20, (bottom - top) * maxVisible / Math.max(1, totalLines));
        int trackHeight = (bottom - top);
        int barY = top + (trackHeight - barHeight) * this.scrollIndex / Math.max(1, maxScroll);
        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF3B3B3B);
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }

    /**
     * Must compute the thumb exactly as drawScrollBar does, or the grab area and the drawn thumb
     * would differ.
     */
    private boolean startScrollDrag(double mouseX, double mouseY, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (totalLines <= maxVisible) {
            return false;
        }
        int barX = this.width - 20;
        int barWidth = 6;
        int trackHeight = (bottom - top);
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines));
        int barY = top + (trackHeight - barHeight) * this.scrollIndex / Math.max(1, maxScroll);
        if (mouseX >= barX && mouseX <= barX + barWidth && mouseY >= barY && mouseY <= barY + barHeight) {
            this.draggingScroll = true;
            this.scrollDragOffset = (int) (mouseY - barY);
            return true;
        }
        return false;
    }

    /**
     * Maps the dragged thumb top, clamped to the track, to a row index. For example, track 110,
     * thumb 33 and range 77 with the thumb top 38 pixels down gives ratio about 0.49, and
     * round(0.49 * 14) is 7.
     */
    private void updateScrollFromDrag(double mouseY, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (totalLines <= maxVisible || maxScroll <= 0) {
            this.scrollIndex = 0;
            return;
        }
        int trackHeight = (bottom - top);
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines));
        int minY = top;
        int maxY = bottom - barHeight;
        int barY = (int) Math.max(minY, Math.min(maxY, mouseY - this.scrollDragOffset));
        int range = Math.max(1, maxY - minY);
        double ratio = (double) (barY - minY) / (double) range;
        this.scrollIndex = Math.max(0, Math.min(maxScroll, (int) Math.round(ratio * maxScroll)));
    }

    /**
     * Zero or negative sizes show nothing. The limits are strict: 1024 stays "1024 B", 1536 gives
     * "1.5 KB", and exactly 1048576 gives "1024.0 KB". String.format uses the default locale, so
     * the decimal mark may be a comma.
     */
    private String formatSize(long size) {
        if (size <= 0) {
            return "";
        }
        if (size > 1024 * 1024) {
            return String.format("%.1f MB", size / 1024.0 / 1024.0);
        }
        if (size > 1024) {
            return String.format("%.1f KB", size / 1024.0);
        }
        return size + " B";
    }
}
