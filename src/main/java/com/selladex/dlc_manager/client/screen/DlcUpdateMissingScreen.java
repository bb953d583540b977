/*
 * Warns that some paths are missing before an update, and lets the user either cancel back to the
 * parent or force the update. The missing paths are listed in a scrollable column with a
 * scrollbar, and mouseScrolled repeats the list geometry used by render so that both agree on the
 * row count. Forcing disables both buttons and blocks closing. It then resolves an update chain up
 * to the version of the last pending package and applies it on a worker thread, which hands the
 * result back to the render thread. handleResult shows a failure or success screen, unless a
 * follow-up download screen for newly required or remote entries takes over.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.update.DlcUpdateManifest;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcUpdateMissingScreen extends Screen {
    private final Screen parent;
    private final DlcUpdateService.UpdateCheckResult updateResult;
    private final List<String> missingPaths;
    private Button forceButton;
    private Button cancelButton;
    private int scrollIndex;
    /**
     * Set once the forced update starts and never cleared, because the screen is replaced when the
     * result arrives.
     */
    private boolean applying;

    public DlcUpdateMissingScreen(Screen parent, DlcUpdateService.UpdateCheckResult updateResult, List<String> missingPaths) {
        super(Component.translatable("dlc_manager.update.missing_title"));
        this.parent = parent;
        this.updateResult = updateResult;
        // A null list is treated as empty, so the list and scroll code never check for null.
        this.missingPaths = missingPaths == null ? List.of() : missingPaths;
    }

    @Override
    protected void init() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        int buttonY = this.height - 40;

        this.forceButton = Button.builder(Component.translatable("dlc_manager.update.force"), button -> startApply())
                .bounds(this.width / 2 - buttonWidth - 6, buttonY, buttonWidth, buttonHeight)
                .build();
        this.cancelButton = Button.builder(Component.translatable("dlc_manager.update.cancel"),
                        button -> Minecraft.getInstance().setScreen(parent))
                .bounds(this.width / 2 + 6, buttonY, buttonWidth, buttonHeight)
                .build();

        this.addRenderableWidget(forceButton);
        this.addRenderableWidget(cancelButton);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        int y = 20;
        int titleX = (this.width - this.font.width(this.getTitle())) / 2;
        guiGraphics.drawString(this.font, this.getTitle(), titleX, y, 0xFFFFFF, false);

        y += 16;
        guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.update.missing_desc"), centerX, y, 0xE6E6E6);
        y += 12;

        drawMissingList(guiGraphics, y);
    }

    private void drawMissingList(GuiGraphics guiGraphics, int startY) {
        int listTop = startY;
        int listBottom = this.height - 70;
        int lineHeight = 12;
        int total = this.missingPaths.size();
        // At height 240 the list runs from 48 to 170, which gives (170-48)/12 = 10 rows; with 15
        // paths the offset is capped at 5.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxOffset = Math.max(0, total - maxVisible);
        if (this.scrollIndex > maxOffset) {
            this.scrollIndex = maxOffset;
        }

        int y = listTop;
        for (int i = this.scrollIndex; i < Math.min(total, this.scrollIndex + maxVisible); i++) {
            String path = this.missingPaths.get(i);
            guiGraphics.drawString(this.font, "- " + path, 24, y, 0xE6E6E6, false);
            y += lineHeight;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, total, maxVisible, maxOffset);
    }

    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int total, int maxVisible, int maxOffset) {
        // No bar is drawn when every path fits.
        if (maxOffset <= 0 || total <= maxVisible) {
            return;
        }
        int barX = this.width - 12;
        int barWidth = 4;
        // The thumb height is proportional to the visible share but at least 12 pixels. With a
        // 122-pixel track and 10 of 15 rows visible it is 81, which leaves 41 pixels of travel, so
        // at offset 5 of 5 the thumb sits 41 pixels below the top.
        int barHeight = Math.max(12, (bottom - top) * maxVisible / total);
        int trackHeight = bottom - top;
        int maxTravel = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((float) this.scrollIndex / (float) maxOffset * maxTravel);
        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // 48 repeats render's title and description offsets (20 + 16 + 12); those offsets and this
        // value have to change together, or scrolling will disagree with the drawn list.
        int listTop = 20 + 16 + 12;
        int listBottom = this.height - 70;
        int lineHeight = 12;
        int total = this.missingPaths.size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxOffset = Math.max(0, total - maxVisible);
        // With nothing to scroll, the event is passed to the default handler instead of being
        // consumed.
        if (maxOffset <= 0) {
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }
        int direction = deltaY > 0 ? -1 : 1;
        this.scrollIndex = Math.max(0, Math.min(maxOffset, this.scrollIndex + direction));
        return true;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // While applying, escape and other close requests are refused, so the screen cannot be
        // left before the result screen appears.
        return !this.applying;
    }

    @Override
    public void onClose() {
        if (!this.applying) {
            super.onClose();
        }
    }

    private void startApply() {
        if (applying) {
            return;
        }
        applying = true;
        if (forceButton != null) {
            forceButton.active = false;
        }
        if (cancelButton != null) {
            cancelButton.active = false;
        }
        // the packages of the chain not yet applied, from the version that its first packages reached
        List<DlcUpdatePackage> chain = updateResult.getUpdates();
        // With no pending packages there is nothing to force, and success is shown at once.
        if (chain == null || chain.isEmpty()) {
            Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(parent, true,
                    Component.translatable("dlc_manager.update.success")));
            return;
        }
        // Only the last package's version fields are used: they name the target of a newly
        // resolved chain, and true is passed to both the resolution and the apply call.
        DlcUpdateManifest.VersionInfo last = chain.get(chain.size() - 1).getManifest().getVersion();
        new Thread(() -> {
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(DlcUpdateService.resolveUpdateChainTo(
                    last.getBase(), last.getDlcOld(), last.getBaseNew(), last.getDlcNew(), true), true);
            // The result is handed to the render thread, because handling it changes screens.
            Minecraft.getInstance().execute(() -> handleResult(result));
        }, "dlc-update-force").start();
    }

    private void handleResult(DlcUpdateService.UpdateApplyResult result) {
        if (!result.isSuccess()) {
            Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(parent, false,
                    Component.translatable("dlc_manager.update.failed")));
            return;
        }
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(parent, true,
                Component.translatable("dlc_manager.update.success")));
    }

    /**
     * Required additions are checked first and exclusively: if a required addition leaves nothing
     * missing, false is returned and the success screen follows, even when remote entries were
     * also added. A remote addition with nothing missing goes straight back to the parent and
     * skips the success screen.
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
}
