/*
 * Shows a file browser limited to the game directory, where the player ticks files or whole
 * folders and then pushes the chosen files to one server entry. Selections are kept as
 * root-relative, forward-slash paths in one set; folder checkboxes are worked out from a recursive
 * file listing of that folder, cached per folder. A push needs two confirmation dialogs, then runs
 * the upload on a background thread and returns to the client thread to show a toast. After any
 * change to selection, folder, mode or push state, updateLabels re-syncs the button captions and
 * enabled flags.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerPushScreen extends Screen {
    /**
     * Row pitch in pixels, used for drawing, hit-testing and scroll maths alike, so all three stay
     * aligned.
     */
    private static final int LINE_HEIGHT = 10;
    private static final int CHECKBOX_SIZE = 8;
    private static final int CHECKBOX_X = 12;

    private final Screen parent;
    private final DlcServerEntry entry;
    private final Path rootDir;
    /**
     * Always a normalized absolute path at or below rootDir, because openDirectory and goUp both
     * check the path before assigning it.
     */
    private Path currentDir;

    private Button modeButton;
    private Button pushButton;
    private Button backButton;
    private Button upButton;
    private Button clearButton;

    /**
     * Starts in overwrite mode; doPush turns this flag into the string "overwrite" or "diff".
     */
    private boolean overwriteMode = true;
    /**
     * True from startPush until the background push completes; while true the mode, push, back, up
     * and clear buttons are disabled.
     */
    private boolean pushing;
    private String statusText;
    private String errorText;

    /**
     * Insertion-ordered, so files reach the push call in the order they were ticked; keys have the
     * form produced by toRelative, e.g. "config/a.toml".
     */
    private final Set<String> selectedFiles = new LinkedHashSet<>();
    /**
     * Holds the recursive regular-file list for each directory, keyed by its path; getDirFiles
     * stores each walk here and returns the stored list on later lookups.
     */
    private final Map<Path, List<String>> dirFilesCache = new HashMap<>();

    /**
     * Rows of the directory being shown, with folders first; replaced only by refreshEntries.
     */
    private List<FileEntry> entries = List.of();
    private int scrollIndex;
    private boolean draggingScrollBar;

    public DlcServerPushScreen(Screen parent, DlcServerEntry entry) {
        super(Component.translatable("dlc_manager.server.push_title"));
        this.parent = parent;
        this.entry = entry;
        // The root is normalized once so that the startsWith checks and relativize calls elsewhere
        // compare like with like.
        this.rootDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        this.currentDir = rootDir;
    }

    @Override
    protected void init() {
        int buttonHeight = 20;
        // setScreen calls init again each time this screen returns from a dialog, so widgets are
        // rebuilt; the selection and current folder survive because they are fields, but
        // refreshEntries resets the scroll to the top.
        int bottomY = this.height - 28;
        int modeWidth = 96;
        int pushWidth = 96;
        int backWidth = 96;
        int gap = 6;

        Component modeLabel = Component.translatable("dlc_manager.server.push_mode");
        int modeLabelWidth = this.font.width(modeLabel);
        // Places the mode button just right of the "mode" label that render draws at x = 20,
        // leaving a 6 px gap.
        int modeX = 20 + modeLabelWidth + 6;
        this.modeButton = Button.builder(Component.empty(), b -> toggleMode())
            .bounds(modeX, bottomY, modeWidth, buttonHeight)
            .build();

        int rightMargin = 10;
        // Back sits 10 px from the right edge and push sits 6 px left of it; on a 400 px wide
        // screen backX = 294 and pushX = 192.
        int backX = this.width - rightMargin - backWidth;
        int pushX = backX - gap - pushWidth;
        this.pushButton = Button.builder(Component.translatable("dlc_manager.server.push_start"), b -> confirmPush())
            .bounds(pushX, bottomY, pushWidth, buttonHeight)
            .build();
        this.backButton = Button.builder(Component.translatable("gui.back"), b -> Minecraft.getInstance().setScreen(this.parent))
            .bounds(backX, bottomY, backWidth, buttonHeight)
            .build();

        int topButtonY = 56;
        this.upButton = Button.builder(Component.translatable("dlc_manager.server.push_up"), b -> goUp())
            .bounds(20, topButtonY, 70, buttonHeight)
            .build();
        // Built with a count of 0; updateLabels replaces the caption with the real selection size
        // straight afterwards.
        this.clearButton = Button.builder(Component.translatable("dlc_manager.server.push_clear_selection", 0), b -> clearSelection())
            .bounds(this.width - 20 - 140, topButtonY, 140, buttonHeight)
            .build();

        addRenderableWidget(this.modeButton);
        addRenderableWidget(this.pushButton);
        addRenderableWidget(this.backButton);
        addRenderableWidget(this.upButton);
        addRenderableWidget(this.clearButton);

        refreshEntries();
        updateLabels();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        guiGraphics.drawCenteredString(this.font, this.getTitle(), centerX, 20, 0xFFFFFF);
        guiGraphics.drawString(this.font, Component.translatable("dlc_manager.server.push_current_dir", getCurrentDirLabel()), 20, 36, 0xC8C8C8, false);
        // The count row and the error row share y = 48.
        if (!this.selectedFiles.isEmpty()) {
            guiGraphics.drawString(this.font,
                Component.translatable("dlc_manager.server.push_selected_count", this.selectedFiles.size()),
                20,
                48,
                0xC8C8C8,
                false);
        }
        if (errorText != null && !errorText.isBlank()) {
            guiGraphics.drawString(this.font, errorText, 20, 48, 0xE6E6E6, false);
        }

        int listTop = 80;
        int listBottom = this.height - 60;
        // With height 300 the list spans y 80 to 240, giving (240 - 80) / 10 = 16 visible rows; at
        // least one row is kept on very short windows.
        int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int totalLines = entries.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // mouseScrolled only stops at zero, so the upper limit on scrolling is applied here each
        // frame, for example after a resize or a scroll past the end.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            FileEntry entry = entries.get(i);
            int rowY = listTop + (i - scrollIndex) * LINE_HEIGHT;
            // The state is worked out again every frame; for folders this reads the cached file
            // list instead of walking the disk.
            SelectionState state = getEntryState(entry);
            drawCheckbox(guiGraphics, CHECKBOX_X, rowY + 1, CHECKBOX_SIZE, state);
            int color = entry.isDir ? 0x66A8FF : 0xE6E6E6;
            String label = entry.isDir ? entry.name + "/" : entry.name;
            guiGraphics.drawString(this.font, label, CHECKBOX_X + CHECKBOX_SIZE + 6, rowY, color, false);
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible);

        Component modeLabel = Component.translatable("dlc_manager.server.push_mode");
        guiGraphics.drawString(this.font, modeLabel, 20, this.height - 23, 0xC8C8C8, false);

        if (pushing) {
            String text = statusText == null ? "" : statusText;
            guiGraphics.drawCenteredString(this.font, text, centerX, this.height - 48, 0xC8C8C8);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here; any other button, and a left click that misses both
        // the list and the scroll bar, falls through to the widgets.
        if (button == 0) {
            int listTop = 80;
            int listBottom = this.height - 60;
            int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
            // Turns the click height into a row index; with scrollIndex 5, a click at y = 107
            // gives (107 - 80) / 10 = 2, so row 7.
            int index = (int) ((mouseY - listTop) / (double) LINE_HEIGHT) + scrollIndex;
            if (mouseY >= listTop && mouseY <= listBottom && index >= 0 && index < entries.size()) {
                FileEntry entry = entries.get(index);
                // The checkbox hit area runs from x 12 to x 24, slightly wider than the 8 px box;
                // clicking anywhere else on a folder row opens it, while a click on a file name
                // does nothing in the list.
                if (mouseX >= CHECKBOX_X && mouseX <= CHECKBOX_X + CHECKBOX_SIZE + 4) {
                    toggleEntry(entry);
                    return true;
                }
                if (entry.isDir) {
                    openDirectory(entry.path);
                    return true;
                }
            }
            int barX = this.width - 10;
            // Matches the 6 px track that drawScrollBar draws 10 px from the right edge; the drag
            // stays active until mouseReleased clears it.
            if (mouseX >= barX && mouseX <= barX + 6 && mouseY >= listTop && mouseY <= listBottom) {
                draggingScrollBar = true;
                updateScrollFromDrag(mouseY);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            draggingScrollBar = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollBar) {
            updateScrollFromDrag(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (deltaY != 0) {
            // Moves one row per wheel notch whatever the wheel delta is; positive deltaY scrolls
            // up, and the bottom limit is applied in render.
            scrollIndex = Math.max(0, scrollIndex - (int) Math.signum(deltaY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    private void updateScrollFromDrag(double mouseY) {
        int listTop = 80;
        int listBottom = this.height - 60;
        int total = entries.size();
        int visible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int maxScroll = Math.max(0, total - visible);
        if (maxScroll <= 0) {
            scrollIndex = 0;
            return;
        }
        // Thumb size and travel match drawScrollBar. Example: height 300, 40 rows: visible 16,
        // maxScroll 24, barHeight max(10, 160*16/40) = 64, travel 96; dragging to y = 160 gives
        // relY 160 - 80 - 32 = 48, so scrollIndex = round(48 * 24 / 96) = 12.
        int barHeight = Math.max(10, (listBottom - listTop) * visible / total);
        int maxBarTravel = (listBottom - listTop) - barHeight;
        // Subtracting half the thumb keeps the thumb centred under the cursor.
        int relY = (int) mouseY - listTop - barHeight / 2;
        relY = Math.max(0, Math.min(maxBarTravel, relY));
        scrollIndex = (int) Math.round(relY * (maxScroll / (double) maxBarTravel));
    }

    private void toggleMode() {
        // The mode cannot change while a push is running, so the flag that doPush reads stays
        // fixed.
        if (pushing) {
            return;
        }
        overwriteMode = !overwriteMode;
        updateLabels();
    }

    private void updateLabels() {
        // Each widget is checked for null because the buttons only exist once init has run.
        if (this.modeButton != null) {
            Component modeLabel = overwriteMode
                ? Component.translatable("dlc_manager.server.push_mode_overwrite")
                : Component.translatable("dlc_manager.server.push_mode_diff");
            this.modeButton.setMessage(modeLabel);
            this.modeButton.active = !pushing;
        }
        if (this.pushButton != null) {
            this.pushButton.active = !pushing;
        }
        if (this.backButton != null) {
            this.backButton.active = !pushing;
        }
        if (this.clearButton != null) {
            this.clearButton.setMessage(
                Component.translatable("dlc_manager.server.push_clear_selection", selectedFiles.size()));
            this.clearButton.active = !pushing && !selectedFiles.isEmpty();
        }
        if (this.upButton != null) {
            // Up is disabled at the root, matching the root guard in goUp.
            this.upButton.active = !pushing && !currentDir.equals(rootDir);
        }
    }

    private void confirmPush() {
        // An empty selection shows a toast and opens no dialog at all.
        if (this.selectedFiles.isEmpty()) {
            SystemToast.addOrUpdate(Minecraft.getInstance().getToasts(),
                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                Component.translatable("dlc_manager.server.push_no_selection"),
                Component.empty());
            return;
        }
        Component title = Component.translatable("dlc_manager.server.push_title");
        Component message = Component.translatable(
            "dlc_manager.server.push_confirm",
            buildTargetLabel(),
            getModeLabel());
        Minecraft.getInstance().setScreen(new ConfirmScreen(
            accepted -> {
                if (accepted) {
                    confirmPushAgain();
                } else {
                    // Declining returns to this same screen instance, so the selection is kept.
                    Minecraft.getInstance().setScreen(this);
                }
            },
            title,
            message,
            Component.translatable("dlc_manager.confirm_yes"),
            Component.translatable("dlc_manager.confirm_no")));
    }

    private void confirmPushAgain() {
        Component title = Component.translatable("dlc_manager.server.push_title");
        Component message = Component.translatable("dlc_manager.server.push_confirm_again");
        Minecraft.getInstance().setScreen(new ConfirmScreen(
            accepted -> {
                if (accepted) {
                    startPush();
                } else {
                    Minecraft.getInstance().setScreen(this);
                }
            },
            title,
            message,
            Component.translatable("dlc_manager.confirm_yes"),
            Component.translatable("dlc_manager.confirm_no")));
    }

    private void startPush() {
        if (pushing) {
            return;
        }
        // Comes back from the confirmation dialog to this screen first, so the progress text and
        // toast appear over the browser.
        Minecraft.getInstance().setScreen(this);
        pushing = true;
        statusText = Component.translatable("dlc_manager.server.pushing").getString();
        updateLabels();

        CompletableFuture.supplyAsync(this::doPush)
            .whenComplete((ok, throwable) -> Minecraft.getInstance().execute(() -> {
                pushing = false;
                if (ok != null && ok) {
                    SystemToast.addOrUpdate(Minecraft.getInstance().getToasts(),
                        SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                        Component.translatable("dlc_manager.server.push_success"),
                        Component.empty());
                } else {
                    SystemToast.addOrUpdate(Minecraft.getInstance().getToasts(),
                        SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                        Component.translatable("dlc_manager.server.push_failed"),
                        Component.empty());
                }
                updateLabels();
            }));
    }

    private boolean doPush() {
        try {
            // Takes a copy of the selection when the push starts; an empty copy returns false
            // without calling the server.
            List<String> files = new ArrayList<>(selectedFiles);
            if (files.isEmpty()) {
                return false;
            }
            return DlcServerConnection.push(
                entry,
                20000,
                List.of(),
                files,
                overwriteMode ? "overwrite" : "diff",
                CrossPlatformRuntime.playerName(),
                CrossPlatformRuntime.playerUuid());
        } catch (Exception ignored) {
            return false;
        }
    }

    private String buildTargetLabel() {
        // Reuses the "selected count" text, so the confirm dialog names how many files are chosen,
        // not which ones.
        return Component.translatable("dlc_manager.server.push_selected_count", selectedFiles.size()).getString();
    }

    private String getModeLabel() {
        return overwriteMode
            ? Component.translatable("dlc_manager.server.push_mode_overwrite").getString()
            : Component.translatable("dlc_manager.server.push_mode_diff").getString();
    }

    private void refreshEntries() {
        entries = listEntries(currentDir);
        // Each folder change starts at the top row, and the up button's state is refreshed with
        // it.
        scrollIndex = 0;
        updateLabels();
    }

    private List<FileEntry> listEntries(Path dir) {
        List<FileEntry> result = new ArrayList<>();
        // A missing or non-directory path gives an empty list rather than an error.
        if (dir == null || !Files.isDirectory(dir)) {
            return result;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path path : stream) {
                if (path == null) {
                    continue;
                }
                boolean isDir = Files.isDirectory(path);
                String name = path.getFileName() == null ? path.toString() : path.getFileName().toString();
                result.add(new FileEntry(path, name, isDir));
            }
        } catch (Exception ignored) {
        }
        result.sort(Comparator
            .comparing((FileEntry e) -> !e.isDir)
            .thenComparing(e -> e.name.toLowerCase()));
        return result;
    }

    private void openDirectory(Path dir) {
        if (dir == null) {
            return;
        }
        Path normalized = dir.toAbsolutePath().normalize();
        // Normalizing before the startsWith check keeps paths containing ".." from leaving
        // rootDir.
        if (!normalized.startsWith(rootDir) || !Files.isDirectory(normalized)) {
            return;
        }
        currentDir = normalized;
        refreshEntries();
    }

    private void goUp() {
        if (currentDir == null || currentDir.equals(rootDir)) {
            return;
        }
        Path parent = currentDir.getParent();
        // The parent must still be under the root, so the browser never climbs above the game
        // directory.
        if (parent == null || !parent.startsWith(rootDir)) {
            return;
        }
        currentDir = parent;
        refreshEntries();
    }

    private SelectionState getEntryState(FileEntry entry) {
        // Files are ALL or NONE by direct lookup; folders are judged by every regular file beneath
        // them, and a folder with no files always shows NONE.
        if (entry == null) {
            return SelectionState.NONE;
        }
        if (!entry.isDir) {
            String rel = toRelative(entry.path);
            return rel != null && selectedFiles.contains(rel) ? SelectionState.ALL : SelectionState.NONE;
        }
        List<String> files = getDirFiles(entry.path);
        if (files.isEmpty()) {
            return SelectionState.NONE;
        }
        // A directory is partial as soon as it holds both selected and unselected files
        boolean anySelected = false;
        boolean anyUnselected = false;
        for (String file : files) {
            if (selectedFiles.contains(file)) {
                anySelected = true;
            } else {
                anyUnselected = true;
            }
            if (anySelected && anyUnselected) {
                return SelectionState.PARTIAL;
            }
        }
        // Reached only when the files are all selected or all unselected.
        return anySelected ? SelectionState.ALL : SelectionState.NONE;
    }

    private void toggleEntry(FileEntry entry) {
        if (entry == null) {
            return;
        }
        if (!entry.isDir) {
            String rel = toRelative(entry.path);
            if (rel == null || rel.isBlank()) {
                return;
            }
            // Set.add returns false when the path is already there, so a second click removes it:
            // a one-step toggle.
            if (!selectedFiles.add(rel)) {
                selectedFiles.remove(rel);
            }
            updateLabels();
            return;
        }
        List<String> files = getDirFiles(entry.path);
        if (files.isEmpty()) {
            return;
        }
        // A PARTIAL folder counts as not all selected, so clicking it selects everything, and
        // clicking it again clears everything.
        boolean allSelected = true;
        for (String file : files) {
            if (!selectedFiles.contains(file)) {
                allSelected = false;
                break;
            }
        }
        if (allSelected) {
            // Only files under this folder are affected; selections elsewhere stay as they are.
            selectedFiles.removeAll(files);
        } else {
            selectedFiles.addAll(files);
        }
        updateLabels();
    }

    private List<String> getDirFiles(Path dir) {
        if (dir == null) {
            return List.of();
        }
        List<String> cached = dirFilesCache.get(dir);
        if (cached != null) {
            return cached;
        }
        List<String> files = new ArrayList<>();
        // Walks the whole subtree and keeps only regular files, so empty subfolders add nothing; a
        // walk error keeps the files found so far.
        try (Stream<Path> stream = Files.walk(dir)) {
            stream.filter(Files::isRegularFile).forEach(p -> {
                String rel = toRelative(p);
                if (rel != null && !rel.isBlank()) {
                    files.add(rel);
                }
            });
        } catch (Exception ignored) {
        }
        // Even an empty or partial result is stored, so the same folder is not walked again later.
        dirFilesCache.put(dir, files);
        return files;
    }

    private String toRelative(Path path) {
        if (path == null) {
            return null;
        }
        // Example: with root /game, /game/config/a.toml becomes "config/a.toml"; the root itself
        // and anything outside it give null, which callers skip.
        Path normalized = path.toAbsolutePath().normalize();
        if (!normalized.startsWith(rootDir)) {
            return null;
        }
        Path relative = rootDir.relativize(normalized);
        String rel = relative.toString();
        if (rel.isBlank()) {
            return null;
        }
        // Backslashes become forward slashes so keys match the walked file lists on every
        // platform.
        return rel.replace('\\', '/');
    }

    private void clearSelection() {
        selectedFiles.clear();
        updateLabels();
    }

    private String getCurrentDirLabel() {
        if (currentDir == null || currentDir.equals(rootDir)) {
            return "/";
        }
        // Shown as a root-anchored path, e.g. "/config/sub".
        String rel = rootDir.relativize(currentDir).toString().replace('\\', '/');
        return "/" + rel;
    }

    private void drawCheckbox(GuiGraphics guiGraphics, int x, int y, int size, SelectionState state) {
        // Outer square in green or grey, black interior, then a green fill for ALL or a grey bar
        // for PARTIAL; NONE leaves the box empty.
        boolean checked = state == SelectionState.ALL;
        int color = checked ? 0xFF66FF66 : 0xFF777777;
        guiGraphics.fill(x, y, x + size, y + size, color);
        guiGraphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, 0xFF000000);
        if (checked) {
            guiGraphics.fill(x + 2, y + 2, x + size - 2, y + size - 2, 0xFF66FF66);
        } else if (state == SelectionState.PARTIAL) {
            // With size 8 the bar spans y + 3 to y + 5, a 2 px line through the middle.
            int barY = y + size / 2 - 1;
            guiGraphics.fill(x + 2, barY, x + size - 2, barY + 2, 0xFFBBBBBB);
        }
    }

    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int total, int visible) {
        // No bar is drawn when every row fits on screen.
        if (total <= visible) {
            return;
        }
        int barHeight = Math.max(10, (bottom - top) * visible / total);
        int barX = this.width - 10;
        int maxScroll = total - visible;
        // Same maths as updateScrollFromDrag run in reverse: at scrollIndex 12 of 24 with a 64 px
        // thumb in a 160 px track, barY = 80 + 96 * 12 / 24 = 128.
        int barY = top + (bottom - top - barHeight) * scrollIndex / Math.max(1, maxScroll);
        guiGraphics.fill(barX, top, barX + 6, bottom, 0xFF2B2B2B);
        guiGraphics.fill(barX, barY, barX + 6, barY + barHeight, 0xFFCCCCCC);
    }

    private enum SelectionState {
        NONE,
        PARTIAL,
        ALL
    }

    private static final class FileEntry {
        /**
         * All three values are captured when the folder is listed and are not refreshed until the
         * next listing.
         */
        private final Path path;
        private final String name;
        private final boolean isDir;

        private FileEntry(Path path, String name, boolean isDir) {
            this.path = path;
            this.name = name;
            this.isDir = isDir;
        }
    }
}
