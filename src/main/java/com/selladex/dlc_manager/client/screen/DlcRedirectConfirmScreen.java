/*
 * Asks the player to confirm a link, offering to open it in the system browser, copy it to the
 * clipboard or cancel, and every choice returns to the parent screen. init first calls buildLines,
 * which wraps the prompt, URL and notice and computes textTop and contentHeight; init places the
 * button row from those values and render draws the text from textTop down. A null URL or notice
 * is stored as an empty string.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcRedirectConfirmScreen extends Screen {
    private final Screen parent;
    private final String url;
    private final String notice;

    private List<FormattedCharSequence> promptLines = List.of();
    private List<FormattedCharSequence> urlLines = List.of();
    private List<FormattedCharSequence> noticeLines = List.of();
    private int textTop;
    private int contentHeight;

    public DlcRedirectConfirmScreen(Screen parent, String url, String notice) {
        super(Component.translatable("dlc_manager.redirect.title"));
        this.parent = parent;
        // Keeps openUri, setClipboard and Component.literal from receiving null.
        this.url = url == null ? "" : url;
        this.notice = notice == null ? "" : notice;
    }

    @Override
    protected void init() {
        buildLines();

        int buttonHeight = 20;
        int gap = 8;
        // Each width is the label plus 12 pixels, at least 60 or 80; all three buttons then use
        // the widest, so the row is 3 * width + 16 pixels wide.
        int openWidth = Math.max(60, this.font.width(Component.translatable("dlc_manager.redirect.open")) + 12);
        int copyWidth = Math.max(80, this.font.width(Component.translatable("dlc_manager.redirect.copy")) + 12);
        int cancelWidth = Math.max(60, this.font.width(Component.translatable("dlc_manager.confirm_no")) + 12);
        int buttonWidth = Math.max(openWidth, Math.max(copyWidth, cancelWidth));
        int totalWidth = buttonWidth * 3 + gap * 2;
        int startX = (this.width - totalWidth) / 2;
        // Buttons go 8 pixels below the text but never lower than height - 28, so they stay on
        // screen when the text is tall.
        int y = Math.min(this.height - 28, textTop + contentHeight + 8);

        this.addRenderableWidget(Button.builder(Component.translatable("dlc_manager.redirect.open"), btn -> {
            Util.getPlatform().openUri(this.url);
            Minecraft.getInstance().setScreen(this.parent);
        }).bounds(startX, y, buttonWidth, buttonHeight).build());

        this.addRenderableWidget(Button.builder(Component.translatable("dlc_manager.redirect.copy"), btn -> {
            Minecraft.getInstance().keyboardHandler.setClipboard(this.url);
            Minecraft.getInstance().setScreen(this.parent);
        }).bounds(startX + buttonWidth + gap, y, buttonWidth, buttonHeight).build());

        this.addRenderableWidget(Button.builder(Component.translatable("dlc_manager.confirm_no"),
            btn -> Minecraft.getInstance().setScreen(this.parent))
            .bounds(startX + (buttonWidth + gap) * 2, y, buttonWidth, buttonHeight)
            .build());
    }

    private void buildLines() {
        // Wrap width is 360 pixels, or width - 40 on narrow screens.
        int maxWidth = Math.min(360, this.width - 40);
        promptLines = this.font.split(Component.translatable("dlc_manager.redirect.prompt"), maxWidth);
        urlLines = this.font.split(Component.literal(this.url), maxWidth);
        noticeLines = DlcTextFormatter.splitMultiline(this.font, this.notice, maxWidth);

        int lh = this.font.lineHeight;
        // With lineHeight 9, two prompt lines, one URL line and no notice: 19 + 22 + 8 + 11 = 60.
        int total = lh + 10
            + promptLines.size() * (lh + 2)
            + 8
            + urlLines.size() * (lh + 2);
        if (!noticeLines.isEmpty()) {
            total += 8 + noticeLines.size() * (lh + 2);
        }
        contentHeight = total;
        // Centres the block, raises it 14 pixels and keeps it at least 6 from the top; height 240
        // and total 60 give 180 / 2 - 14 = 76.
        textTop = Math.max(6, (this.height - total) / 2 - 14);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int y = textTop;
        int centerX = this.width / 2;

        Component header = Component.translatable("dlc_manager.redirect.header").withStyle(ChatFormatting.BOLD);
        float titleScale = 1.1f;
        int titleHeight = Math.round(this.font.lineHeight * titleScale);
        // The pose is scaled by 1.1 only around the header, and its x and y are divided by the
        // scale so it lands at unscaled screen positions; a 100-pixel header at centerX 160 gives
        // (160 - 55) / 1.1, about 95.
        guiGraphics.pose().pushPose();
        guiGraphics.pose().scale(titleScale, titleScale, 1.0f);
        float titleX = (centerX - (this.font.width(header) * titleScale) / 2f) / titleScale;
        float titleY = y / titleScale;
        guiGraphics.drawString(this.font, header, (int) titleX, (int) titleY, 0xE6E6E6, false);
        guiGraphics.pose().popPose();
        // Advances by the scaled height, round(9 * 1.1) = 10 for lineHeight 9, plus 10 pixels of
        // spacing.
        y += titleHeight + 10;

        for (var line : promptLines) {
            guiGraphics.drawCenteredString(this.font, line, centerX, y, 0xE6E6E6);
            y += this.font.lineHeight + 2;
        }

        y += 8;
        for (var line : urlLines) {
            guiGraphics.drawCenteredString(this.font, line, centerX, y, 0xBFD7FF);
            y += this.font.lineHeight + 2;
        }

        // The notice block and its 8-pixel gap appear only when there are notice lines, matching
        // the height buildLines counted.
        if (!noticeLines.isEmpty()) {
            y += 8;
            for (var line : noticeLines) {
                guiGraphics.drawCenteredString(this.font, line, centerX, y, 0xE6E6E6);
                y += this.font.lineHeight + 2;
            }
        }
    }
}
