/*
 * Shows a scrollable notice panel with a title, an optional subhead and a markdown body, all taken
 * from DlcNoticeConfig for the client's current language. layoutText recomputes the panel
 * geometry, the wrapped lines and the scroll bounds. It runs from init and on every render frame,
 * and the mouse handlers rely on the values it leaves behind. When the config has a content URL
 * for the language, beginContentResolve starts a background load and shows a loading text; tick
 * polls that future on the client thread, swaps in the result or the config fallback, and relays
 * out the text. Closing saves the never-show checkbox (when it exists) and returns to the parent
 * screen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.notice.DlcNoticeMarkdownRenderer;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcNoticeConfig;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class DlcNoticeScreen extends Screen {
    private final Screen parent;
    private final DlcNoticeConfig config;

    /**
     * Null when the show frequency is ONCE, so onClose must check it before saving.
     */
    private Checkbox neverShowBox;
    private Button readButton;
    private List<FormattedCharSequence> bodyLines = List.of();
    private List<FormattedCharSequence> subheadLines = List.of();
    private FormattedCharSequence subheadLine;
    private String titleText = "";
    private String subheadText = "";
    private boolean subheadEnabled = false;

    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    /**
     * Pixels scrolled from the top of the body, kept within 0..maxScroll by layoutText, the wheel
     * and the drag handlers.
     */
    private int scrollOffset;
    private int maxScroll;
    private int contentTop;
    private int contentBottom;
    private int visibleHeight;
    private int totalContentHeight;
    private int lineStep;
    /**
     * Width last passed to the markdown wrapper; it keeps its previous value when the body text is
     * blank, because wrapMarkdown returns early.
     */
    private int markdownWidth;
    private int scrollbarX;
    private int scrollbarTop;
    private int scrollbarBottom;
    /**
     * Set only in drawScrollBar, so mouseDragged uses the thumb height from the last frame drawn.
     */
    private int scrollbarHeight;
    private boolean draggingScrollbar;
    /**
     * Drag is anchored to the cursor Y and the scroll offset captured when the button was pressed.
     */
    private int dragStartY;
    private int dragStartScroll;
    /**
     * Language the current content was resolved for; a mismatch with the client's language
     * triggers beginContentResolve.
     */
    private String contentLang = "";
    private String resolvedContents = "";
    private boolean loadingRemoteContent;
    private CompletableFuture<String> contentFuture;

    public DlcNoticeScreen(Screen parent, DlcNoticeConfig config) {
        super(Component.translatable("dlc_manager.notice_title"));
        this.parent = parent;
        this.config = config;
    }

    @Override
    protected void init() {
        // Must run first, because the widget positions below depend on panelTop and panelHeight,
        // which it computes.
        layoutText();

        boolean showNeverBox = config.getShowFrequency() != DlcNoticeConfig.ShowFrequency.ONCE;

        // 34 above the panel bottom matches the contentBottom that layoutText derives (bottom
        // minus 26, minus 8); e.g. panelTop 12 and panelHeight 200 put the widgets at y 178, which
        // is exactly where the content area ends.
        int checkboxY = panelTop + panelHeight - 34;
        int checkboxX = panelLeft + 14;
        if (showNeverBox) {
            neverShowBox = Checkbox.builder(Component.translatable("dlc_manager.notice.never_show"), font)
                    .pos(checkboxX, checkboxY)
                    .selected(config.isNeverShow())
                    .build();
            addRenderableWidget(neverShowBox);
        } else {
            neverShowBox = null;
        }

        int buttonWidth = 80;
        int buttonX = panelLeft + panelWidth - buttonWidth - 14;
        readButton = Button.builder(Component.translatable("dlc_manager.notice.read"), btn -> onClose())
                .bounds(buttonX, checkboxY, buttonWidth, 18)
                .build();
        addRenderableWidget(readButton);
    }

    @Override
    public void tick() {
        super.tick();
        String lang = Minecraft.getInstance().options.languageCode;
        // A language change restarts resolution and returns, so a future started for the old
        // language is never read once contentFuture is replaced.
        if (!Objects.equals(lang, contentLang)) {
            beginContentResolve(lang);
            layoutText();
            return;
        }
        // Polling here keeps the config reads and the relayout on the client thread, not in the
        // async task.
        if (loadingRemoteContent && contentFuture != null && contentFuture.isDone()) {
            String fallback = config.getContents().resolve(contentLang);
            try {
                // The future is done, so getNow returns its value, or throws if the task failed;
                // both a failure and a blank result fall back to the config contents.
                String loaded = contentFuture.getNow(fallback);
                resolvedContents = loaded == null || loaded.isBlank() ? fallback : loaded;
            } catch (Exception ignored) {
                resolvedContents = fallback;
            }
            loadingRemoteContent = false;
            contentFuture = null;
            layoutText();
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        // Relaying out every frame lets window resizes and newly loaded content show up without
        // calling init again.
        layoutText();

        int panelRight = panelLeft + panelWidth;
        int panelBottom = panelTop + panelHeight;
        // Dark translucent panel with border strips; the top and left borders are 2 px wide, the
        // bottom and right 1 px.
        guiGraphics.fill(panelLeft, panelTop, panelRight, panelBottom, 0xCC101215);
        guiGraphics.fill(panelLeft, panelTop, panelRight, panelTop + 2, 0xFF2A2F36);
        guiGraphics.fill(panelLeft, panelBottom - 1, panelRight, panelBottom, 0xFF2A2F36);
        guiGraphics.fill(panelLeft, panelTop, panelLeft + 2, panelBottom, 0xFF2A2F36);
        guiGraphics.fill(panelRight - 1, panelTop, panelRight, panelBottom, 0xFF2A2F36);

        int titleY = panelTop + 10;
        guiGraphics.drawCenteredString(font, DlcTextFormatter.parse(titleText), width / 2, titleY, 0xFFFFFF);
        if (subheadEnabled && !subheadLines.isEmpty()) {
            // Subhead lines are right-aligned under the title and clamped to the left padding when
            // they are wider than the panel.
            int subheadY = titleY + 12;
            int lineStep = font.lineHeight + 2;
            for (FormattedCharSequence line : subheadLines) {
                int subheadWidth = font.width(line);
                int subheadX = panelLeft + panelWidth - 14 - subheadWidth;
                int minX = panelLeft + 14;
                if (subheadX < minX) {
                    subheadX = minX;
                }
                guiGraphics.drawString(font, line, subheadX, subheadY, 0xBFC7D5, false);
                subheadY += lineStep;
            }
        }

        int textX = panelLeft + 14;
        // The walk starts scrollOffset pixels above the content top; every line advances textY,
        // including skipped ones, so later lines keep their positions.
        int textY = contentTop - scrollOffset;
        guiGraphics.enableScissor(panelLeft + 2, contentTop, panelLeft + panelWidth - 2, contentBottom);
        try {
            for (FormattedCharSequence line : bodyLines) {
                // Horizontal-rule lines take one lineStep and draw a 1 px line at its middle, but
                // only when that middle lies inside the content area.
                if (DlcNoticeMarkdownRenderer.isHrLine(line)) {
                    int y = textY + lineStep / 2;
                    if (y >= contentTop && y <= contentBottom - 1) {
                        int x2 = panelLeft + panelWidth - 14;
                        guiGraphics.fill(textX, y, x2, y + 1, 0xFF5A5A5A);
                    }
                    textY += lineStep;
                    continue;
                }
                float scale = DlcNoticeMarkdownRenderer.getHeadingScale(font, line, markdownWidth);
                int drawHeight = DlcNoticeMarkdownRenderer.getLineHeight(font, line, lineStep, markdownWidth);
                // Only lines that fit in the content area are drawn; e.g. with contentBottom 178
                // and drawHeight 11, a line is skipped once textY exceeds 168.
                if (textY < contentTop || textY > contentBottom - drawHeight + 1) {
                    textY += drawHeight;
                    continue;
                }
                // The pose is scaled, so the coordinates are divided by the scale to land back at
                // textX and textY after scaling.
                if (scale > 1.0f) {
                    guiGraphics.pose().pushPose();
                    guiGraphics.pose().scale(scale, scale, 1.0f);
                    guiGraphics.drawString(font, line, (int) (textX / scale), (int) (textY / scale), 0xFFFFFF, false);
                    guiGraphics.pose().popPose();
                } else {
                    guiGraphics.drawString(font, line, textX, textY, 0xE6E6E6, false);
                }
                textY += drawHeight;
            }
        } finally {
            // Runs in finally so the scissor is disabled even if drawing throws.
            guiGraphics.disableScissor();
        }

        drawScrollBar(guiGraphics);

        // Widgets are drawn here, after the panel, so they appear on top of it.
        for (GuiEventListener child : children()) {
            if (child instanceof Renderable renderable) {
                renderable.render(guiGraphics, mouseX, mouseY, partialTick);
            }
        }
    }

    private void layoutText() {
        int minDim = Math.min(width, height);
        // Margin is 3% of the smaller screen side, clamped to 12..20; e.g. 854x480 gives 14 (from
        // 14.4), and panelWidth becomes max(260, 826) = 826.
        int margin = Math.max(12, Math.min(20, (int) (minDim * 0.03f)));
        panelWidth = Math.max(260, width - margin * 2);
        panelLeft = (width - panelWidth) / 2;
        panelTop = margin;
        // 14 px of padding on each side of the text.
        int contentWidth = panelWidth - 28;
        int footerHeight = 36; // 复选框 + 按钮所在的底部栏高度

        String lang = Minecraft.getInstance().options.languageCode;
        // Also checked here, because render can run before tick notices a language change.
        if (!Objects.equals(lang, contentLang)) {
            beginContentResolve(lang);
        }
        titleText = config.getTitle().resolve(lang);
        subheadText = config.getSubhead().text.resolve(lang);
        subheadEnabled = config.getSubhead().enabled;
        String contents = resolvedContents;
        // Blank resolved text falls back to the loading message while a load is running, otherwise
        // to the config contents.
        if (contents == null || contents.isBlank()) {
            contents = loadingRemoteContent
                    ? Component.translatable("dlc_manager.notice.loading").getString()
                    : config.getContents().resolve(lang);
        }
        subheadLines = subheadEnabled && !subheadText.isBlank()
                ? wrapMultiline(subheadText, Math.max(40, contentWidth))
                : List.of();
        subheadLine = subheadLines.isEmpty() ? null : subheadLines.get(0);
        bodyLines = wrapMarkdown(contents, contentWidth);
        int lineHeight = font.lineHeight + 2;
        lineStep = lineHeight;
        // Counts every line as one lineStep; countHeadingExtra adds the additional height of
        // taller heading lines.
        int bodyHeight = bodyLines.size() * lineHeight;
        int headingExtra = countHeadingExtra();

        // 面板高度为屏幕高度减去上下边距
        panelHeight = Math.max(160, height - margin * 2);

        int titleY = panelTop + 10;
        int subheadHeight = 0;
        if (subheadEnabled && !subheadLines.isEmpty()) {
            subheadHeight = subheadLines.size() * lineHeight;
        }
        // 18 px for the title, then the subhead lines, then a 4 px gap.
        contentTop = titleY + 18 + subheadHeight + 4;
        int checkboxY = panelTop + panelHeight - 26;
        contentBottom = checkboxY - 8;
        scrollbarTop = contentTop;
        scrollbarBottom = contentBottom;
        scrollbarX = panelLeft + panelWidth - 10;
        visibleHeight = Math.max(10, contentBottom - contentTop);

        totalContentHeight = bodyHeight + headingExtra;
        // A shorter text or a taller window lowers maxScroll, so the offset is clamped to stay in
        // range.
        maxScroll = Math.max(0, totalContentHeight - visibleHeight);
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
    }

    private void beginContentResolve(String lang) {
        // A null language code is stored as empty.
        contentLang = lang == null ? "" : lang;
        String fallback = config.getContents().resolve(contentLang);
        String url = config.getContentUrl(contentLang);
        // Without a URL the config contents are used directly and no loading state is entered.
        if (url == null || url.isBlank()) {
            resolvedContents = fallback;
            loadingRemoteContent = false;
            contentFuture = null;
            return;
        }
        // Shown until tick picks up the finished future.
        resolvedContents = Component.translatable("dlc_manager.notice.loading").getString();
        loadingRemoteContent = true;
        String langKey = contentLang;
        String fallbackText = fallback;
        // supplyAsync runs on the common fork-join pool; the result is only consumed in tick, and
        // a blank remote result returns the fallback.
        contentFuture = CompletableFuture.supplyAsync(() -> {
            String remote = config.resolveContents(langKey);
            return remote == null || remote.isBlank() ? fallbackText : remote;
        });
    }

    private List<FormattedCharSequence> wrapMultiline(String text, int maxWidth) {
        return DlcTextFormatter.splitMultiline(font, text, maxWidth);
    }

    private List<FormattedCharSequence> wrapMarkdown(String text, int maxWidth) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        markdownWidth = maxWidth;
        return DlcNoticeMarkdownRenderer.wrapMarkdown(font, text, maxWidth);
    }

    /**
     * Sums each line's height beyond lineStep; e.g. a line the renderer reports as 20 px tall with
     * a lineStep of 11 adds 9.
     */
    private int countHeadingExtra() {
        int extra = 0;
        for (FormattedCharSequence line : bodyLines) {
            int drawHeight = DlcNoticeMarkdownRenderer.getLineHeight(font, line, lineStep, markdownWidth);
            if (drawHeight > lineStep) {
                extra += drawHeight - lineStep;
            }
        }
        return extra;
    }

    @Override
    public void onClose() {
        // The choice is saved only when the checkbox was shown, that is, when the frequency is not
        // ONCE.
        if (neverShowBox != null) {
            config.setNeverShow(neverShowBox.selected());
            config.save();
        }
        minecraft.setScreen(parent);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // When nothing overflows, the event goes to the default handling.
        if (maxScroll <= 0) {
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }
        // One wheel notch moves one lineStep; e.g. deltaY 1 with lineStep 11 scrolls 11 px toward
        // the top.
        scrollOffset -= (int) (deltaY * lineStep);
        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Repeats the vertical layout from render to find the line under the cursor, then looks up
        // the style at that x so clickable text can fire.
        if (button == 0 && isOverContent(mouseX, mouseY)) {
            int textX = panelLeft + 14;
            int textY = contentTop - scrollOffset;
            for (FormattedCharSequence line : bodyLines) {
                float scale = DlcNoticeMarkdownRenderer.getHeadingScale(font, line, markdownWidth);
                int lineHeight = DlcNoticeMarkdownRenderer.getLineHeight(font, line, lineStep, markdownWidth);
                if (mouseY >= textY && mouseY < textY + lineHeight) {
                    int relX = (int) mouseX - textX;
                    // Heading lines are drawn scaled, so their hit width is scaled too and relX is
                    // divided back into unscaled font units.
                    int maxWidth = Math.round(font.width(line) * scale);
                    if (relX >= 0 && relX <= maxWidth) {
                        int styleX = scale > 1.0f ? (int) (relX / scale) : relX;
                        Style style = findStyleAt(line, styleX);
                        if (style != null && handleComponentClicked(style)) {
                            return true;
                        }
                    }
                    // Only the line under the cursor is checked; if it has no clickable style,
                    // handling continues to the scrollbar and default checks.
                    break;
                }
                textY += lineHeight;
            }
        }
        // A press on the track jumps the thumb to centre on the cursor, then starts a drag
        // anchored at that point.
        if (button == 0 && isOverScrollbar(mouseX, mouseY)) {
            updateScrollFromDrag(mouseY);
            draggingScrollbar = true;
            dragStartY = (int) mouseY;
            dragStartScroll = scrollOffset;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (draggingScrollbar && button == 0) {
            // Converts pixel movement into scroll; e.g. maxScroll 300 over a 150 px free track
            // moves 2 px of content per pixel dragged.
            int trackHeight = Math.max(1, scrollbarBottom - scrollbarTop - scrollbarHeight);
            int delta = (int) mouseY - dragStartY;
            int next = dragStartScroll + (int) Math.round(delta * ((double) maxScroll / trackHeight));
            scrollOffset = Math.max(0, Math.min(maxScroll, next));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private boolean isOverContent(double mouseX, double mouseY) {
        return mouseX >= panelLeft + 14
                && mouseX <= panelLeft + panelWidth - 14
                && mouseY >= contentTop
                && mouseY <= contentBottom;
    }

    /**
     * Single-element arrays let the lambda write results; the character widths are added up until
     * they pass x. Returns null when x lies beyond the text.
     */
    private Style findStyleAt(FormattedCharSequence sequence, int x) {
        int[] width = new int[]{0};
        Style[] result = new Style[]{null};
        sequence.accept((index, style, codePoint) -> {
            if (result[0] != null) {
                return false;
            }
            String text = new String(Character.toChars(codePoint));
            int w = font.width(text);
            if (width[0] + w > x) {
                result[0] = style;
                return false;
            }
            width[0] += w;
            return true;
        });
        return result[0];
    }

    private void drawScrollBar(GuiGraphics guiGraphics) {
        if (maxScroll <= 0 || totalContentHeight <= 0) {
            return;
        }
        int trackHeight = contentBottom - contentTop;
        if (trackHeight <= 0) {
            return;
        }
        scrollbarX = panelLeft + panelWidth - 10;
        scrollbarTop = contentTop;
        scrollbarBottom = contentBottom;
        int barWidth = 4;
        // Thumb height is proportional to the visible share, with a minimum of 12; e.g. track 160,
        // visible 160, total 480 gives 53.
        scrollbarHeight = Math.max(12, (trackHeight * visibleHeight) / Math.max(1, totalContentHeight));
        int maxTrack = Math.max(1, trackHeight - scrollbarHeight);
        // Scroll fraction times the free track; e.g. offset 160 of 320 with a free track of 107
        // puts the thumb 53 px down.
        int barY = scrollbarTop + (int) ((float) scrollOffset / maxScroll * maxTrack);
        guiGraphics.fill(scrollbarX, scrollbarTop, scrollbarX + barWidth, scrollbarBottom, 0xFF2B2B2B);
        guiGraphics.fill(scrollbarX, barY, scrollbarX + barWidth, barY + scrollbarHeight, 0xFF6B6B6B);
    }

    private boolean isOverScrollbar(double mouseX, double mouseY) {
        if (maxScroll <= 0) {
            return false;
        }
        int barWidth = 4;
        int barX = panelLeft + panelWidth - 10;
        // Accepts 2 px of slack on either side of the 4 px bar.
        return mouseX >= barX - 2
                && mouseX <= barX + barWidth + 2
                && mouseY >= scrollbarTop
                && mouseY <= scrollbarBottom;
    }

    private void updateScrollFromDrag(double mouseY) {
        int trackHeight = contentBottom - contentTop;
        if (trackHeight <= 0 || totalContentHeight <= 0) {
            return;
        }
        int barHeight = Math.max(12, (trackHeight * visibleHeight) / Math.max(1, totalContentHeight));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        // Centres the thumb on the cursor; e.g. a cursor 80 px below contentTop with a 53 px thumb
        // gives 54, which with a free track of 107 and maxScroll 320 scrolls to 161.
        int barCenter = (int) mouseY - contentTop - barHeight / 2;
        int next = (int) Math.round((double) barCenter / maxTrack * maxScroll);
        scrollOffset = Math.max(0, Math.min(maxScroll, next));
    }
}
