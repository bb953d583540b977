/*
 * Shows the required-dependency entries as a scrollable list with one action button per row, and
 * lets the user download, apply or uninstall them one at a time or all together. Entries are
 * loaded from DlcRequiredManager into allEntries, index and visibleEntries, and each row's state
 * is worked out from the files on disk together with DlcRequiredRuntimeState. Installs run on a
 * shared worker pool and write progress into volatile InstallState records, which render reads
 * each frame to draw percentage overlays. When a worker finishes, it hands back to the client
 * thread through Minecraft.execute to refresh the buttons and show an error toast or a restart
 * prompt. Uninstalling walks the dependency graph both ways, so entries that depend on the removed
 * one go too, and dependencies no longer needed by anything else follow.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import com.selladex.dlc_manager.client.remote.ModrinthClient;
import com.selladex.dlc_manager.client.required.DlcRequiredDependency;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.required.DlcRequiredNotice;
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Manage UI for required dependencies (download / apply / uninstall).
 */
public class DlcRequiredManagerScreen extends Screen {
    /**
     * One pool shared by every instance of the screen, so at most three installs run at once and
     * the rest wait in its queue. The threads are daemon threads, so a running download does not
     * keep the JVM alive when the client exits.
     */
    private static final ExecutorService INSTALL_EXECUTOR = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "dlc-required-install");
        thread.setDaemon(true);
        return thread;
    });

    private final Screen parent;
    /**
     * Progress record written by a worker thread and read by the render thread. Every field is
     * volatile so each write is seen by the client thread without locking. progress is a fraction
     * from 0 to 1, as computed by updateProgress.
     */
    private static final class InstallState {
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean failed;
        private volatile float progress;
        private volatile String error;
    }
    /**
     * Every loaded entry, including hidden ones and ones not in the list. autoCleanupHidden and
     * collectUninstallTargets need these as well as the shown rows.
     */
    private final java.util.List<DlcRequiredEntry> allEntries = new ArrayList<>();
    /**
     * Rows actually drawn, in load order: entries that are not hidden and are in the list. The
     * scroll maths, button building and apply-all all work off this list.
     */
    private final java.util.List<DlcRequiredEntry> visibleEntries = new ArrayList<>();
    /**
     * Identifier to entry. Only the first entry seen for an id is kept, and entries with a null or
     * blank id are left out.
     */
    private final Map<String, DlcRequiredEntry> index = new HashMap<>();
    /**
     * Rebuilt in rebuildEntries from all entries. autoCleanupHidden reads it as the set of ids
     * that something depends on.
     */
    private Map<String, Set<String>> dependents = new HashMap<>();
    /**
     * Keyed by identifier. A state is created on the first install of an entry and kept, so a
     * later install of the same entry reuses and resets it.
     */
    private final Map<String, InstallState> installStates = new ConcurrentHashMap<>();
    /**
     * Volatile because the worker thread clears it. While it is true, per-entry actions and a
     * second apply-all are ignored.
     */
    private volatile boolean batchInstalling = false;
    private final InstallState batchState = new InstallState();
    private List<String> noticeLines = List.of();
    private Button applyAllButton;
    private Button backButton;
    /**
     * Identifier to row button. init fills it again each time, so resize must clear it first or
     * stale buttons from the old layout would stay.
     */
    private final Map<String, Button> entryButtons = new HashMap<>();

    /**
     * Index of the first visible row. Both render and mouseScrolled clamp it to the range
     * 0..maxScroll.
     */
    private int scrollIndex = 0;

    public DlcRequiredManagerScreen(Screen parent) {
        super(Component.translatable("dlc_manager.required.manage_title"));
        this.parent = parent;
    }

    @Override
    /**
     * Build widgets and refresh entry list.
     */
    protected void init() {
        // Entries must be loaded before the row buttons and apply-all state are built, because
        // both come from visibleEntries. This also runs autoCleanupHidden, so hidden applied
        // entries may be uninstalled on every init, including after a resize.
        rebuildEntries();
        noticeLines = splitLines(DlcRequiredNotice.load().resolveManageDesc());
        int buttonWidth = 140;
        int buttonHeight = 20;
        // The buttons sit 40 pixels above the bottom edge, below the list, which stops 70 pixels
        // above the bottom.
        int y = this.height - 40;
        // Apply-all goes left of center and back goes right, each 6 pixels from the middle. For
        // example, with a width of 400, apply-all spans x 54..194 and back spans 206..346.
        applyAllButton = Button.builder(Component.translatable("dlc_manager.required.apply_all"), button -> applyAll())
                .bounds(this.width / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                .build();
        backButton = Button.builder(Component.translatable("dlc_manager.back"), button -> handleBack())
                .bounds(this.width / 2 + 6, y, buttonWidth, buttonHeight)
                .build();
        this.addRenderableWidget(applyAllButton);
        this.addRenderableWidget(backButton);

        buildEntryButtons();
        // Called after the buttons exist, because it returns early while applyAllButton is null.
        updateApplyAllAvailability();
    }

    @Override
    /**
     * Render the list and entry status.
     */
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The y arithmetic below (20, +18, one line step per description line, +10) must stay the
        // same as getListTop, or scrolling would use a different row count from the one drawn.
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        int y = 20;
        guiGraphics.drawCenteredString(this.font, this.getTitle(), centerX, y, 0xFFFFFF);
        y += 18;
        for (String line : getManageDescLines()) {
            guiGraphics.drawCenteredString(this.font, line, centerX, y, 0xC8C8C8);
            y += this.font.lineHeight + 2;
        }
        y += 10;

        int listTop = y;
        // Worked example: with a height of 240 and a listTop of 60, listBottom is 170, so
        // (170-60)/14 = 7 rows fit. With 10 entries, maxScroll is 3. maxVisible never drops below
        // 1, even on a very short window.
        int listBottom = this.height - 70;
        int lineHeight = 14;
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = visibleEntries.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamped here because the window may have grown, or the list shrunk, since the last
        // scroll.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        int rowY = listTop;
        for (int i = 0; i < visibleEntries.size(); i++) {
            DlcRequiredEntry entry = visibleEntries.get(i);
            Button button = entryButtons.get(entry.getIdentifier());
            // Rows outside the scroll window still loop so that their buttons are hidden.
            // Invisible buttons are neither drawn nor clickable.
            boolean visible = i >= scrollIndex && i < scrollIndex + maxVisible;
            if (!visible) {
                if (button != null) {
                    button.visible = false;
                }
                continue;
            }
            if (button != null) {
                button.visible = true;
                // Buttons are built at y 0, and only this per-frame placement puts them on their
                // row, 2 pixels above the text so the 16-pixel button centers on the 14-pixel row.
                button.setY(rowY - 2);
            }
            Component label = buildEntryLabel(entry);
            guiGraphics.drawString(this.font, label, 20, rowY, 0xE6E6E6, false);
            // The tooltip shows only over the label part of the row, not while the pointer is on
            // that row's button.
            if (isMouseOverRow(mouseX, mouseY, rowY, lineHeight) && !isMouseOverButton(button, mouseX, mouseY)) {
                renderTooltip(guiGraphics, entry, mouseX, mouseY);
            }
            rowY += lineHeight;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);

        // Widgets are drawn by hand after the list rather than through super.render, so buttons
        // sit over the row text. The progress overlays are drawn after them to cover the buttons
        // of running installs.
        for (net.minecraft.client.gui.components.events.GuiEventListener child : this.children()) {
            if (child instanceof Renderable renderable) {
                renderable.render(guiGraphics, mouseX, mouseY, partialTick);
            }
        }
        renderInstallOverlays(guiGraphics);
    }

    @Override
    /**
     * Handle wheel scrolling for the list.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Repeats the layout from render, using getListTop, so the clamp matches what is drawn.
        int listTop = getListTop();
        int listBottom = this.height - 70;
        int lineHeight = 14;
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = visibleEntries.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll > 0) {
            // One row per wheel event, whatever the delta size. Scrolling up (positive deltaY)
            // moves toward the first row. When nothing overflows, the event goes to super.
            int step = (deltaY > 0) ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    /**
     * Must match the y steps used at the top of render.
     */
    private int getListTop() {
        int y = 20 + 18;
        y += getManageDescLines().size() * (this.font.lineHeight + 2);
        y += 10;
        return y;
    }

    private List<String> getManageDescLines() {
        return noticeLines == null ? List.of() : noticeLines;
    }

    /**
     * Splits on newlines and drops empty pieces, so "a\n\nb" gives [a, b]. Null or blank text
     * gives an empty list, and text without a newline becomes a single line. The result is a
     * mutable list.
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
            if (!lines.isEmpty()) {
                return lines;
            }
        }
        return new ArrayList<>(List.of(text));
    }

    @Override
    /**
     * Rehydrate widgets when the screen is resized.
     */
    public void resize(net.minecraft.client.Minecraft minecraft, int width, int height) {
        // Widgets are thrown away and rebuilt for the new size. init also reloads entries from
        // disk, so external changes show up after a resize.
        super.resize(minecraft, width, height);
        this.clearWidgets();
        entryButtons.clear();
        this.init();
    }

    private void rebuildEntries() {
        allEntries.clear();
        allEntries.addAll(DlcRequiredManager.loadAllEntries());
        index.clear();
        for (DlcRequiredEntry entry : allEntries) {
            if (entry == null) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            // putIfAbsent keeps the first entry for a duplicate id, so later duplicates are still
            // in allEntries but never looked up.
            index.putIfAbsent(id, entry);
        }
        dependents = DlcRequiredManager.buildDependents(allEntries);
        visibleEntries.clear();
        for (DlcRequiredEntry entry : allEntries) {
            if (entry == null) {
                continue;
            }
            if (!entry.isHidden() && entry.isInList()) {
                visibleEntries.add(entry);
            }
        }
        // Runs last because it needs index and dependents to be filled.
        autoCleanupHidden();
    }

    /**
     * Uninstalls entries that are hidden and in the list, that are currently applied, and that no
     * entry depends on. Any key in dependents counts as depended on, even one that maps to an
     * empty set. Each removed entry also gets its runtime override set to false.
     */
    private void autoCleanupHidden() {
        for (DlcRequiredEntry entry : allEntries) {
            if (entry == null) {
                continue;
            }
            if (!entry.isHidden() || !entry.isInList()) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id != null && dependents.containsKey(id)) {
                continue;
            }
            if (!isApplied(entry)) {
                continue;
            }
            uninstallEntry(entry);
            DlcRequiredRuntimeState.setOverride(id, false);
        }
    }

    /**
     * One button per visible entry with a usable id, right-aligned at x = width - 92. Entries
     * without a button still draw, because render and the overlay code both allow a null button.
     */
    private void buildEntryButtons() {
        int buttonWidth = 72;
        int buttonHeight = 16;
        int x = this.width - 20 - buttonWidth;
        for (DlcRequiredEntry entry : visibleEntries) {
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            // The label comes from the desired state at build time. updateEntryButtons refreshes
            // it later.
            String label = getEntryButtonLabel(entry);
            Button button = Button.builder(Component.literal(label), btn -> onEntryAction(entry))
                    .bounds(x, 0, buttonWidth, buttonHeight)
                    .build();
            entryButtons.put(id, button);
            this.addRenderableWidget(button);
        }
    }

    /**
     * Clicks are ignored while a batch install runs or while this entry's own install is running.
     * Otherwise the click toggles the desired state: uninstall if the entry is wanted, install if
     * not.
     */
    private void onEntryAction(DlcRequiredEntry entry) {
        if (entry == null) {
            return;
        }
        InstallState state = installStates.get(entry.getIdentifier());
        if (batchInstalling || (state != null && state.running)) {
            return;
        }
        boolean desired = getDesiredState(entry);
        if (desired) {
            uninstallEntry(entry);
            // The override is cleared only when no applied copy is left. If deletion failed for
            // some target, the entry stays marked as wanted.
            if (!hasRemainingAppliedFiles(entry)) {
                DlcRequiredRuntimeState.setOverride(entry.getIdentifier(), false);
            }
            updateEntryButtons();
        } else {
            // false means a single-entry install never shows the restart prompt from here.
            startInstall(entry, false);
        }
    }

    private void applyAll() {
        if (batchInstalling) {
            return;
        }
        // The targets come from the visible entries plus whatever collectDependencies adds. An
        // empty result shows a toast, with the literal reason text as the error argument.
        java.util.List<DlcRequiredEntry> targets = DlcRequiredManager.collectDependencies(visibleEntries);
        if (targets.isEmpty()) {
            showRequiredErrorToast("no_installable_entries");
            return;
        }
        batchInstalling = true;
        if (applyAllButton != null) {
            applyAllButton.active = false;
            // The label is blanked so that the percentage overlay drawn in renderInstallOverlays
            // is the only text on the button.
            applyAllButton.setMessage(Component.literal(""));
        }
        // The shared batch state is reset before the task is queued, so the first frame after this
        // already draws 0%.
        batchState.running = true;
        batchState.done = false;
        batchState.failed = false;
        batchState.progress = 0.0f;
        batchState.error = null;
        INSTALL_EXECUTOR.submit(() -> {
            boolean didApply = false;
            try {
                didApply = installEntries(targets, batchState);
            } catch (Exception e) {
                batchState.failed = true;
                batchState.error = e.getMessage();
            }
            // Cleared on the worker thread before handing back to the client thread. The UI hop
            // below then sees the batch as finished when it recomputes button availability.
            batchInstalling = false;
            batchState.running = false;
            batchState.done = true;
            // Decided on the worker thread. A prompt follows either a fresh copy into a target or
            // any change still waiting on restart.
            boolean shouldPrompt = didApply || DlcRequiredRuntimeState.hasPendingChanges();
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            // Widget and screen changes must happen on the client thread, so the rest runs through
            // Minecraft.execute.
            minecraft.execute(() -> {
                updateApplyAllAvailability();
                updateEntryButtons();
                if (batchState.failed) {
                    showRequiredErrorToast(batchState.error);
                    return;
                }
                if (shouldPrompt) {
                    // Accepting shuts the client down. Declining closes all screens rather than
                    // returning to this one.
                    minecraft.setScreen(new ConfirmScreen(
                            accepted -> {
                                if (accepted) {
                                    minecraft.stop();
                                } else {
                                    minecraft.setScreen(null);
                                }
                            },
                            Component.translatable("dlc_manager.title"),
                            Component.translatable("dlc_manager.required.restart_prompt"),
                            Component.translatable("dlc_manager.restart_now"),
                            Component.translatable("dlc_manager.restart_later")
                    ));
                }
            });
        });
    }

    private void handleBack() {
        net.minecraft.client.Minecraft.getInstance().setScreen(parent);
    }

    /**
     * The result of getBaseline is not used. It is called with the current on-disk state before
     * the desired state is read.
     */
    private boolean getDesiredState(DlcRequiredEntry entry) {
        boolean applied = isApplied(entry);
        DlcRequiredRuntimeState.getBaseline(entry.getIdentifier(), applied);
        return DlcRequiredRuntimeState.getDesired(entry.getIdentifier(), applied);
    }

    /**
     * An entry with no applied targets always counts as applied. Otherwise every target must hold
     * the file. For example, with two targets where only one has the file, the result is false. If
     * no file name can be resolved, resolveTarget gives null and the result is false.
     */
    private boolean isApplied(DlcRequiredEntry entry) {
        if (entry == null) {
            return false;
        }
        java.util.List<Path> targets = entry.resolveAppliedTargets();
        if (targets.isEmpty()) {
            return true;
        }
        String fileName = resolveAppliedFileName(entry, targets);
        for (Path target : targets) {
            Path targetFile = resolveTarget(target, fileName);
            if (targetFile == null || !Files.exists(targetFile)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks a local file name in this order: the explicit required file name; the resolved name,
     * but only if that file exists and is not a config file; then the first non-config base.* file
     * in the required directory. Directory-stream order is not defined, so with several matches
     * the choice is arbitrary. Without a match, it falls back to the resolved name, which may be
     * null or point to a missing file.
     */
    private String resolveExistingFileName(DlcRequiredEntry entry) {
        String fileName = entry.getRequiredFileName();
        if (fileName != null && !fileName.isBlank()) {
            return fileName;
        }
        fileName = entry.getResolvedFileName();
        if (fileName != null && !fileName.isBlank()) {
            Path target = entry.resolveRequiredPath(fileName);
            if (target != null && Files.exists(target) && !isConfigFile(entry, target)) {
                return fileName;
            }
        }
        String base = entry.getBaseName();
        if (entry.getRequiredDir() == null || base == null || base.isBlank()) {
            return fileName;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(entry.getRequiredDir(), base + ".*")) {
            for (Path path : stream) {
                if (isConfigFile(entry, path)) {
                    continue;
                }
                String name = path.getFileName() == null ? "" : path.getFileName().toString();
                if (Json5Util.isJsonLikeName(name)) {
                    continue;
                }
                return name;
            }
        } catch (IOException ignored) {
            return fileName;
        }
        return fileName;
    }

    /**
     * The root is always in the removal set. Entries no longer wanted, and ids missing from index,
     * are skipped. An entry is marked user-removed and its override cleared only when deleting
     * left no applied copy behind.
     */
    private void uninstallEntry(DlcRequiredEntry root) {
        java.util.Set<String> removeIds = collectUninstallTargets(root);
        for (String id : removeIds) {
            DlcRequiredEntry entry = index.get(id);
            if (entry == null) {
                continue;
            }
            if (!getDesiredState(entry)) {
                continue;
            }
            DlcRequiredRuntimeState.getBaseline(id, isApplied(entry));
            removeEntryFiles(entry);
            if (hasRemainingAppliedFiles(entry)) {
                continue;
            }
            DlcRequiredManager.updateUserRemoved(entry, true);
            DlcRequiredRuntimeState.setOverride(id, false);
        }
    }

    /**
     * Unlike isApplied, an entry with no applied targets returns false here, so such entries
     * always count as fully removed.
     */
    private boolean hasRemainingAppliedFiles(DlcRequiredEntry entry) {
        return entry != null && !entry.resolveAppliedTargets().isEmpty() && isApplied(entry);
    }

    /**
     * Breadth-first walk from the root. Entries that depend on a removed id are queued if they are
     * still wanted, because they would lose a dependency. A dependency is queued only if no other
     * wanted entry outside the removal set still depends on it. Example: A and B both depend on C.
     * Uninstalling A leaves C, because B still needs it. Uninstalling C queues both A and B.
     */
    private java.util.Set<String> collectUninstallTargets(DlcRequiredEntry root) {
        java.util.Set<String> remove = new HashSet<>();
        if (root == null || root.getIdentifier() == null) {
            return remove;
        }
        // Built fresh from allEntries for this walk instead of using the dependents field.
        java.util.Map<String, java.util.Set<String>> dependentsMap = DlcRequiredManager.buildDependents(allEntries);
        java.util.ArrayDeque<String> queue = new java.util.ArrayDeque<>();
        queue.add(root.getIdentifier());
        while (!queue.isEmpty()) {
            String id = queue.poll();
            // add returns false for an id already visited, which stops cycles and duplicate work.
            if (!remove.add(id)) {
                continue;
            }
            DlcRequiredEntry entry = index.get(id);
            if (entry == null) {
                continue;
            }
            for (DlcRequiredDependency dep : entry.getDependencies()) {
                String depId = dep == null ? null : dep.getIdentifier();
                if (depId == null || depId.isBlank()) {
                    continue;
                }
                DlcRequiredEntry depEntry = index.get(depId);
                // Dependencies that are not wanted are not walked. A dependency id missing from
                // index can still be queued, and uninstallEntry later skips it.
                if (depEntry != null && !getDesiredState(depEntry)) {
                    continue;
                }
                if (!hasOtherDependents(depId, remove, dependentsMap)) {
                    queue.add(depId);
                }
            }
            java.util.Set<String> ups = dependentsMap.get(id);
            if (ups != null) {
                for (String up : ups) {
                    if (!remove.contains(up)) {
                        DlcRequiredEntry upEntry = index.get(up);
                        if (upEntry != null && !getDesiredState(upEntry)) {
                            continue;
                        }
                        queue.add(up);
                    }
                }
            }
        }
        return remove;
    }

    /**
     * True only when some entry that depends on id is both outside the current removal set and
     * still wanted.
     */
    private boolean hasOtherDependents(String id, java.util.Set<String> removing, Map<String, java.util.Set<String>> dependentsMap) {
        java.util.Set<String> deps = dependentsMap.get(id);
        if (deps == null || deps.isEmpty()) {
            return false;
        }
        for (String dep : deps) {
            DlcRequiredEntry entry = index.get(dep);
            if (!removing.contains(dep) && entry != null && getDesiredState(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A target whose own name ends in .jar or .zip is the file itself and is deleted as-is. Any
     * other target is treated as a directory and joined with the resolved file name. Delete
     * failures are swallowed. Callers check the result with hasRemainingAppliedFiles.
     */
    private void removeEntryFiles(DlcRequiredEntry entry) {
        if (entry == null) {
            return;
        }
        java.util.List<Path> targets = entry.resolveAppliedTargets();
        if (targets.isEmpty()) {
            return;
        }
        String fileName = resolveAppliedFileName(entry, targets);
        for (Path target : entry.resolveAppliedTargets()) {
            if (target == null) {
                continue;
            }
            String name = target.getFileName() == null ? "" : target.getFileName().toString();
            Path targetFile;
            if (name.endsWith(".jar") || name.endsWith(".zip")) {
                targetFile = target;
            } else {
                targetFile = resolveTarget(target, fileName);
            }
            if (targetFile == null) {
                continue;
            }
            try {
                Files.deleteIfExists(targetFile);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Matches the entry's exact config path, or any file name that Json5Util treats as JSON-like.
     */
    private boolean isConfigFile(DlcRequiredEntry entry, Path path) {
        if (entry == null || path == null) {
            return false;
        }
        Path configPath = entry.getConfigPath();
        if (configPath != null && path.equals(configPath)) {
            return true;
        }
        String name = path.getFileName() == null ? "" : path.getFileName().toString();
        return Json5Util.isJsonLikeName(name);
    }

    /**
     * Tries, in order: the resolved name; the name of the first target that is itself a .jar or
     * .zip; the first non-JSON-like base.* file found in any target directory. Returns null when
     * none match or when listing a directory fails.
     */
    private String resolveAppliedFileName(DlcRequiredEntry entry, java.util.List<Path> targets) {
        if (entry == null) {
            return null;
        }
        String fileName = entry.getResolvedFileName();
        if (fileName != null && !fileName.isBlank()) {
            return fileName;
        }
        if (targets != null) {
            for (Path target : targets) {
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
        for (Path target : targets) {
            if (target == null || !Files.isDirectory(target)) {
                continue;
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(target, base + ".*")) {
                for (Path path : stream) {
                    String name = path.getFileName() == null ? "" : path.getFileName().toString();
                    if (!Json5Util.isJsonLikeName(name)) {
                        return name;
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * "mods" with "x.jar" gives mods/x.jar, while a target already named "mods/x.jar" is returned
     * unchanged. A null or blank file name gives null even for a .jar target, because that check
     * comes first.
     */
    private Path resolveTarget(Path targetDir, String fileName) {
        if (targetDir == null || fileName == null || fileName.isBlank()) {
            return null;
        }
        String name = targetDir.getFileName() == null ? "" : targetDir.getFileName().toString();
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            return targetDir;
        }
        return targetDir.resolve(fileName);
    }

    /**
     * Called for every visible row each frame, so it touches the file system through
     * getDesiredState each time. Green marks a wanted entry, italic marks a change pending until
     * restart, and pending entries also get the translated restart suffix.
     */
    private Component buildEntryLabel(DlcRequiredEntry entry) {
        String name = entry.resolveDisplayName();
        boolean applied = getDesiredState(entry);
        boolean baseline = DlcRequiredRuntimeState.getBaseline(entry.getIdentifier(), applied);
        boolean pending = DlcRequiredRuntimeState.isPending(entry.getIdentifier(), baseline);
        Component label = DlcTextFormatter.parse(name);
        if (applied && pending) {
            label = label.copy().withStyle(net.minecraft.ChatFormatting.GREEN, net.minecraft.ChatFormatting.ITALIC);
        } else if (applied) {
            label = label.copy().withStyle(net.minecraft.ChatFormatting.GREEN);
        } else if (pending) {
            label = label.copy().withStyle(net.minecraft.ChatFormatting.ITALIC);
        }
        if (pending) {
            label = label.copy().append(Component.translatable("dlc_manager.pending.restart"));
        }
        return label;
    }

    private String getEntryButtonLabel(DlcRequiredEntry entry) {
        return getDesiredState(entry)
                ? Component.translatable("dlc_manager.required.uninstall").getString()
                : Component.translatable("dlc_manager.required.download").getString();
    }

    /**
     * Buttons of running installs are disabled with blank text, so the progress overlay shows
     * instead. Every other button is enabled again with its current download or uninstall label.
     * Apply-all is refreshed at the end.
     */
    private void updateEntryButtons() {
        for (DlcRequiredEntry entry : visibleEntries) {
            String id = entry.getIdentifier();
            if (id == null) {
                continue;
            }
            Button button = entryButtons.get(id);
            if (button == null) {
                continue;
            }
            InstallState state = installStates.get(id);
            if (state != null && state.running) {
                button.active = false;
                button.setMessage(Component.literal(""));
            } else {
                button.active = true;
                button.setMessage(Component.literal(getEntryButtonLabel(entry)));
            }
        }
        updateApplyAllAvailability();
    }

    /**
     * Disabled during a batch. Otherwise it is enabled only if some visible entry's files are
     * missing, so an empty list leaves it disabled. Setting the message restores the label that
     * applyAll blanked.
     */
    private void updateApplyAllAvailability() {
        if (applyAllButton == null) {
            return;
        }
        if (batchInstalling || batchState.running) {
            applyAllButton.active = false;
            return;
        }
        boolean allApplied = true;
        for (DlcRequiredEntry entry : visibleEntries) {
            if (entry == null) {
                continue;
            }
            if (!isApplied(entry)) {
                allApplied = false;
                break;
            }
        }
        applyAllButton.active = !allApplied;
        applyAllButton.setMessage(Component.translatable("dlc_manager.required.apply_all"));
    }

    private boolean isMouseOverRow(int mouseX, int mouseY, int y, int height) {
        // The hit box runs 16 pixels in from each side. Both bounds are inclusive, so the bottom
        // pixel of one 14-pixel row is also the top pixel of the next.
        return mouseX >= 16 && mouseX <= this.width - 16 && mouseY >= y && mouseY <= y + height;
    }

    private boolean isMouseOverButton(Button button, int mouseX, int mouseY) {
        if (button == null || !button.visible) {
            return false;
        }
        return button.isMouseOver(mouseX, mouseY);
    }

    /**
     * Drawn after the widgets, so each bar fully covers the button it belongs to.
     */
    private void renderInstallOverlays(GuiGraphics guiGraphics) {
        if (batchState.running && applyAllButton != null && applyAllButton.visible) {
            drawProgressButton(guiGraphics, applyAllButton.getX(), applyAllButton.getY(), applyAllButton.getWidth(), applyAllButton.getHeight(), batchState.progress);
        }
        for (DlcRequiredEntry entry : visibleEntries) {
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            InstallState state = installStates.get(id);
            if (state == null || !state.running) {
                continue;
            }
            Button button = entryButtons.get(id);
            if (button == null || !button.visible) {
                continue;
            }
            drawProgressButton(guiGraphics, button.getX(), button.getY(), button.getWidth(), button.getHeight(), state.progress);
        }
    }

    /**
     * Example: a width of 72 and progress of 0.4 fill int(28.8) = 28 pixels and print "40%".
     * Progress is clamped to 0..1 before both the fill and the percentage.
     */
    private void drawProgressButton(GuiGraphics guiGraphics, int x, int y, int width, int height, float progress) {
        int bg = 0xFF2B2B2B;
        int fg = 0xFF4CAF50;
        guiGraphics.fill(x, y, x + width, y + height, bg);
        int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
        guiGraphics.fill(x, y, x + filled, y + height, fg);
        int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
        String label = percent + "%";
        int textX = x + (width - this.font.width(label)) / 2;
        int textY = y + (height - this.font.lineHeight) / 2 + 1;
        guiGraphics.drawString(this.font, label, textX, textY, 0xFFFFFF, false);
    }

    private void showRequiredErrorToast(String reason) {
        String safeReason = (reason == null || reason.isBlank()) ? "unknown" : reason;
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        // addOrUpdate with a fixed toast id replaces a showing toast of the same id instead of
        // stacking a new one.
        net.minecraft.client.gui.components.toasts.SystemToast.addOrUpdate(
                minecraft.getToasts(),
                net.minecraft.client.gui.components.toasts.SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                Component.translatable("dlc_manager.required.manage_title"),
                Component.translatable("dlc_manager.required.error", safeReason)
        );
    }

    /**
     * The running check on the reused state stops a second submit for the same entry.
     * updateEntryButtons runs before queuing so the button is disabled at once. The restart prompt
     * is possible only when promptRestart is true. Declining it returns to this screen.
     */
    private void startInstall(DlcRequiredEntry entry, boolean promptRestart) {
        if (entry == null || entry.getIdentifier() == null) {
            return;
        }
        String id = entry.getIdentifier();
        InstallState state = installStates.computeIfAbsent(id, key -> new InstallState());
        if (state.running) {
            return;
        }
        state.running = true;
        state.done = false;
        state.failed = false;
        state.progress = 0f;
        state.error = null;
        updateEntryButtons();
        // The dependencies are worked out on the client thread, before the task is queued.
        java.util.List<DlcRequiredEntry> targets = DlcRequiredManager.collectDependencies(java.util.List.of(entry));
        INSTALL_EXECUTOR.submit(() -> {
            boolean didApply = false;
            try {
                didApply = installEntries(targets, state);
            } catch (Exception e) {
                state.failed = true;
                state.error = e.getMessage();
            }
            state.running = false;
            state.done = true;
            boolean shouldPrompt = promptRestart && (didApply || DlcRequiredRuntimeState.hasPendingChanges());
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            minecraft.execute(() -> {
                updateEntryButtons();
                if (state.failed) {
                    showRequiredErrorToast(state.error);
                    return;
                }
                if (shouldPrompt) {
                    minecraft.setScreen(new ConfirmScreen(
                            accepted -> {
                                if (accepted) {
                                    minecraft.stop();
                                } else {
                                    minecraft.setScreen(this);
                                }
                            },
                            Component.translatable("dlc_manager.title"),
                            Component.translatable("dlc_manager.required.restart_prompt"),
                            Component.translatable("dlc_manager.restart_now"),
                            Component.translatable("dlc_manager.restart_later")
                    ));
                }
            });
        });
    }

    /**
     * Runs on a worker thread. Entries are de-duplicated by id, and those not in the list or with
     * a blank id are skipped. total is at least 1, so updateProgress never divides by zero.
     * Returns true if any entry copied at least one file into a target.
     */
    private boolean installEntries(java.util.List<DlcRequiredEntry> entries, InstallState state) throws java.io.IOException, InterruptedException {
        java.util.List<DlcRequiredEntry> unique = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (DlcRequiredEntry entry : entries) {
            if (entry == null || !entry.isInList()) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id == null || id.isBlank() || !seen.add(id)) {
                continue;
            }
            unique.add(entry);
        }
        int total = Math.max(1, unique.size());
        boolean didApply = false;
        // This local counter shadows the index field, which is why the loop uses this.index.
        int index = 0;
        for (DlcRequiredEntry entry : unique) {
            String id = entry.getIdentifier();
            // Swaps in the indexed instance so that resolved names and flags are written to the
            // entry that the screen reads.
            entry = this.index.getOrDefault(id, entry);
            boolean applied = isApplied(entry);
            DlcRequiredRuntimeState.getBaseline(id, applied);
            updateProgress(state, index, 0f, total);
            // Name lookup order: a local file first, then remote metadata. If both give nothing,
            // the file is downloaded and the name it was saved under is read back.
            String fileName = resolveExistingFileName(entry);
            if (fileName == null || fileName.isBlank()) {
                fileName = resolveFileName(entry);
            }
            if (fileName == null || fileName.isBlank()) {
                downloadEntry(entry, state, index, total);
                fileName = entry.getResolvedFileName();
            } else {
                entry.setResolvedFileName(fileName);
                Path required = entry.resolveRequiredPath(fileName);
                if (required == null || !Files.exists(required)) {
                    downloadEntry(entry, state, index, total);
                }
            }
            if (applyEntry(entry)) {
                didApply = true;
            }
            // Both flags are set for every processed entry, whether or not applyEntry copied
            // anything.
            DlcRequiredManager.updateUserRemoved(entry, false);
            DlcRequiredRuntimeState.setOverride(id, true);
            index++;
            // Example: with 4 entries, after the second one finishes, progress is (2+0)/4 = 0.5.
            // Partway through a download, downloadEntry reports values in between, such as 1.5/4.
            updateProgress(state, index, 0f, total);
        }
        updateProgress(state, total, 0f, total);
        return didApply;
    }

    /**
     * Tries candidates in priority order and stops at the first that yields a file. An IOException
     * moves on to the next candidate, and the last one is rethrown if all fail. Errors from
     * building the candidates, and InterruptedException, are not retried.
     */
    private void downloadEntry(DlcRequiredEntry entry, InstallState state, int stepIndex, int totalSteps) throws java.io.IOException, InterruptedException {
        if (entry == null) {
            return;
        }
        java.util.List<DownloadCandidate> candidates = buildDownloadCandidates(entry);
        java.io.IOException lastError = null;
        for (DownloadCandidate candidate : candidates) {
            try {
                // Name order: the sanitized resolved name, then the candidate's own file name,
                // then a name suggested for the URL, then the base name with any query removed.
                String fileName = DlcDownloadUtil.sanitizeFileName(entry.getResolvedFileName());
                if (fileName == null && candidate.fileNameOverride != null) {
                    fileName = DlcDownloadUtil.sanitizeFileName(candidate.fileNameOverride);
                }
                if (fileName == null) {
                    try {
                        fileName = DlcDownloadService.suggestFileName(candidate.url);
                    } catch (java.io.IOException ignored) {
                    }
                }
                if (fileName == null) {
                    fileName = DlcDownloadUtil.stripQuery(entry.getBaseName());
                }
                Path target = entry.resolveRequiredPath(fileName);
                if (target == null) {
                    throw new java.io.IOException("invalid target path");
                }
                Files.createDirectories(target.getParent());
                // If a file with that name is already in the required directory, only the name is
                // recorded and no download happens.
                if (Files.exists(target)) {
                    entry.setResolvedFileName(fileName);
                    DlcRequiredManager.ensureFileNameKey(entry, fileName);
                    return;
                }
                Path downloaded = DlcDownloadService.download(candidate.url, target.getParent(), fileName, (done, total) -> {
                    // A non-positive total means the size is unknown, so progress stays where it
                    // was until this step ends.
                    if (total <= 0) {
                        return;
                    }
                    float fraction = Math.min(1f, (float) done / total);
                    updateProgress(state, stepIndex, fraction, totalSteps);
                }, null);
                // The saved name may differ from the one asked for, so the actual name is the one
                // recorded.
                String actualName = downloaded.getFileName() == null ? fileName : downloaded.getFileName().toString();
                entry.setResolvedFileName(actualName);
                DlcRequiredManager.updateFileNameKey(entry, actualName);
                updateProgress(state, stepIndex + 1, 0f, totalSteps);
                return;
            } catch (java.io.IOException ex) {
                lastError = ex;
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        throw new java.io.IOException("missing download url");
    }

    /**
     * Needs a resolved name whose source file exists in the required directory. An entry with no
     * targets then counts as applied without copying. Existing target files are never overwritten,
     * because the copy runs only when the target is missing. Failures for one target are skipped,
     * and the result is true only if at least one copy was made.
     */
    private boolean applyEntry(DlcRequiredEntry entry) {
        if (entry == null) {
            return false;
        }
        String fileName = entry.getResolvedFileName();
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        Path source = entry.resolveRequiredPath(fileName);
        if (source == null || !Files.exists(source)) {
            return false;
        }
        boolean applied = false;
        if (entry.resolveAppliedTargets().isEmpty()) {
            return true;
        }
        for (Path targetDir : entry.resolveAppliedTargets()) {
            Path target = resolveTarget(targetDir, fileName);
            if (target == null) {
                continue;
            }
            try {
                Files.createDirectories(target.getParent());
                if (!Files.exists(target)) {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                    applied = true;
                }
            } catch (IOException ignored) {
            }
        }
        return applied;
    }

    private void updateProgress(InstallState state, int stepIndex, float fraction, int totalSteps) {
        if (state == null) {
            return;
        }
        // Overall fraction = (finished steps + clamped fraction of the current step) / total.
        // Example: step 1 of 4 at half done gives 1.5/4 = 0.375.
        float progress = (stepIndex + Math.max(0f, Math.min(1f, fraction))) / totalSteps;
        state.progress = Math.max(0f, Math.min(1f, progress));
    }

    /**
     * Looks the name up from Modrinth, then CurseForge, then the direct URL. Any exception from a
     * remote lookup is swallowed, and the next source is tried.
     */
    private String resolveFileName(DlcRequiredEntry entry) {
        if (entry == null) {
            return null;
        }
        String versionId = entry.getModrinthVersionId();
        if (versionId != null && !versionId.isBlank()) {
            try {
                ModrinthClient.ModrinthVersion version = ModrinthClient.fetchVersionByIdOrVersion(
                        entry.getModrinthProjectId(),
                        versionId,
                        CrossPlatformRuntime.mcVersion(),
                        CrossPlatformRuntime.loaderName()
                );
                if (version != null && version.fileName != null && !version.fileName.isBlank()) {
                    return version.fileName;
                }
            } catch (Exception ignored) {
            }
        }
        String curseFileId = entry.getCurseforgeFileId();
        if (curseFileId != null && !curseFileId.isBlank()) {
            try {
                CurseForgeClient.CurseForgeFile file = CurseForgeClient.fetchFileByIdOrVersion(
                        entry.getCurseforgeProjectId(),
                        curseFileId,
                        CrossPlatformRuntime.mcVersion(),
                        CrossPlatformRuntime.loaderName()
                );
                if (file != null && file.fileName != null && !file.fileName.isBlank()) {
                    return file.fileName;
                }
            } catch (Exception ignored) {
            }
        }
        String directUrl = entry.getDirectUrl();
        if (directUrl != null && !directUrl.isBlank()) {
            String name = DlcDownloadUtil.extractFileNameFromUrl(directUrl);
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        return null;
    }

    /**
     * Unlike resolveFileName, exceptions from the remote lookups propagate here, so downloadEntry
     * fails without trying any candidate. The list of direct URLs wins, and the single direct URL
     * is used only when that list is empty.
     */
    private java.util.List<DownloadCandidate> buildDownloadCandidates(DlcRequiredEntry entry) throws java.io.IOException, InterruptedException {
        java.util.List<DownloadCandidate> candidates = new ArrayList<>();
        if (entry == null) {
            return candidates;
        }
        ModrinthClient.ModrinthVersion version = null;
        String versionId = entry.getModrinthVersionId();
        if (versionId != null && !versionId.isBlank()) {
            version = ModrinthClient.fetchVersionByIdOrVersion(
                    entry.getModrinthProjectId(),
                    versionId,
                    CrossPlatformRuntime.mcVersion(),
                    CrossPlatformRuntime.loaderName()
            );
        }
        CurseForgeClient.CurseForgeFile curseFile = null;
        String curseFileId = entry.getCurseforgeFileId();
        if (curseFileId != null && !curseFileId.isBlank()) {
            curseFile = CurseForgeClient.fetchFileByIdOrVersion(
                    entry.getCurseforgeProjectId(),
                    curseFileId,
                    CrossPlatformRuntime.mcVersion(),
                    CrossPlatformRuntime.loaderName()
            );
        }
        java.util.List<String> directUrls = new ArrayList<>();
        for (String url : entry.getDirectUrls()) {
            if (url != null && !url.isBlank()) {
                directUrls.add(url);
            }
        }
        if (directUrls.isEmpty() && entry.getDirectUrl() != null && !entry.getDirectUrl().isBlank()) {
            directUrls.add(entry.getDirectUrl());
        }
        java.util.List<String> order = entry.getDownloadPriorityList();
        // Source names must match these exact lowercase strings. Other names are ignored.
        // Direct-URL candidates carry no file name of their own.
        for (String source : order) {
            if ("directurl".equals(source)) {
                for (String url : directUrls) {
                    candidates.add(new DownloadCandidate(url, null));
                }
                continue;
            }
            if ("curseforge".equals(source)) {
                if (curseFile == null || curseFile.url == null || curseFile.url.isBlank()) {
                    continue;
                }
                candidates.add(new DownloadCandidate(curseFile.url, curseFile.fileName));
                continue;
            }
            if ("modrinth".equals(source)) {
                if (version == null || version.url == null || version.url.isBlank()) {
                    continue;
                }
                candidates.add(new DownloadCandidate(version.url, version.fileName));
            }
        }
        return candidates;
    }

    /**
     * A URL to try, plus the file name that the remote source reports for it, which is null for
     * direct URLs.
     */
    private static final class DownloadCandidate {
        private final String url;
        private final String fileNameOverride;

        private DownloadCandidate(String url, String fileNameOverride) {
            this.url = url;
            this.fileNameOverride = fileNameOverride;
        }
    }

    private void renderTooltip(GuiGraphics guiGraphics, DlcRequiredEntry entry, int mouseX, int mouseY) {
        if (entry == null) {
            return;
        }
        String tip = resolveTip(entry);
        if (tip == null || tip.isBlank()) {
            return;
        }
        // Tooltip lines wrap at 260 pixels, or narrower on small windows so they keep a 20-pixel
        // margin each side.
        int maxWidth = Math.min(260, this.width - 40);
        List<FormattedCharSequence> lines = DlcTextFormatter.splitMultiline(this.font, tip, maxWidth);
        guiGraphics.renderTooltip(this.font, lines, mouseX, mouseY);
    }

    /**
     * Prefers the tip for the client's current language, then en_us, then the first value in the
     * map's iteration order. An entry without tips gives an empty string, and renderTooltip skips
     * it.
     */
    private String resolveTip(DlcRequiredEntry entry) {
        if (entry == null || entry.getTips().isEmpty()) {
            return "";
        }
        String lang = Minecraft.getInstance().options.languageCode;
        if (entry.getTips().containsKey(lang)) {
            return entry.getTips().get(lang);
        }
        if (entry.getTips().containsKey("en_us")) {
            return entry.getTips().get("en_us");
        }
        return entry.getTips().values().stream().findFirst().orElse("");
    }

    /**
     * Example: top 60, bottom 170, 7 visible of 10, maxScroll 3. The thumb is max(12, 110*7/10) =
     * 77 pixels tall, the free track is 33, and at scrollIndex 3 the thumb starts at y 93, so its
     * bottom lands exactly on 170.
     */
    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.width - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = (bottom - top);
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((float) scrollIndex / maxScroll * maxTrack);

        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }
}
