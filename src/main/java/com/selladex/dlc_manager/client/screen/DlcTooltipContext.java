/*
 * Holds one pending tooltip in static fields, so that code drawing list entries can record it and
 * the screen can draw it afterwards, on top of everything else. A null or empty set keeps the
 * earlier tooltip, which is drawn on every render until clear is called.
 */
package com.selladex.dlc_manager.client.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

final class DlcTooltipContext {
    private static List<FormattedCharSequence> lines;
    private static int mouseX;
    private static int mouseY;

    private DlcTooltipContext() {
    }

    static void clear() {
        lines = null;
    }

    static void set(List<FormattedCharSequence> tooltipLines, int x, int y) {
        if (tooltipLines == null || tooltipLines.isEmpty()) {
            return;
        }
        lines = tooltipLines;
        mouseX = x;
        mouseY = y;
    }

    static void render(GuiGraphics guiGraphics, Font font) {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        guiGraphics.renderTooltip(font, lines, mouseX, mouseY);
    }
}
