// Stand-in for Minecraft's GuiGraphics: nothing is rasterised; it records every string drawn (screen x,y), fills and tooltips, honouring scissor and pose.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Text> strings = new ArrayList<>();
    private final List<int[]> fills = new ArrayList<>();
    private final List<List<String>> tooltips = new ArrayList<>();

    /** A string as drawn on the screen. */
    public record Text(String text, int x, int y, int color) {
    }

    public List<Text> strings() {
        return strings;
    }

    public List<int[]> fills() {
        return fills;
    }

    public List<List<String>> tooltips() {
        return tooltips;
    }

    public int guiWidth() {
        return Minecraft.GUI_WIDTH;
    }

    public int guiHeight() {
        return Minecraft.GUI_HEIGHT;
    }

    public PoseStack pose() {
        return pose;
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] area = {x1, y1, x2, y2};
        int[] outer = scissors.peek();
        if (outer != null) {
            area = new int[]{Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])};
        }
        scissors.push(area);
    }

    public void disableScissor() {
        scissors.pop();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new int[]{pose.screenX(Math.min(x1, x2)), pose.screenY(Math.min(y1, y2)),
                pose.screenX(Math.max(x1, x2)), pose.screenY(Math.max(y1, y2)), color});
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        fill(x1, y1, x2, y2, colorFrom);
    }

    public void hLine(int x1, int x2, int y, int color) {
        fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    public void vLine(int x, int y1, int y2, int color) {
        fill(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), color);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return text == null ? x : record(text, font.width(text), x, y, color);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return record(text.getString(), font.width(text), x, y, color);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        String plain = plain(text);
        return record(plain, font.width(plain), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        List<String> texts = new ArrayList<>();
        for (FormattedCharSequence line : lines) {
            texts.add(plain(line));
        }
        tooltips.add(texts);
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        renderTooltip(font, List.of(text.getVisualOrderText()), x, y);
    }

    /** The plain text of a styled line (the stand-in's own helper). */
    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    private int record(String text, int width, int x, int y, int color) {
        int sx = pose.screenX(x);
        int sy = pose.screenY(y);
        int ex = pose.screenX(x + width);
        int ey = pose.screenY(y + 9);
        int[] area = scissors.peek();
        boolean visible = area == null || (ex > area[0] && sx < area[2] && ey > area[1] && sy < area[3]);
        if (visible && !text.isEmpty()) {
            strings.add(new Text(text, sx, sy, color));
        }
        return x + width;
    }
}
