// Stand-in for Minecraft's Font: every character is 6 px wide and a line is 9 px high; split wraps at word boundaries and keeps each character's Style.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        // Every code point counts as 6 px, formatting codes included; the real font adds up each
        // glyph's own width and skips formatting codes.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int count = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.codePointCount(0, text.length()) <= count ? text : text.substring(0, text.offsetByCodePoints(0, count));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // A line holds maxWidth / 6 characters and at least one, whereas the real font fills lines
        // by measured glyph widths.
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<StyledChar> line = new ArrayList<>();
        text.visit((style, piece) -> {
            piece.codePoints().forEach(codePoint -> {
                if (codePoint == '\n') {
                    lines.add(toSequence(line));
                    line.clear();
                    return;
                }
                line.add(new StyledChar(codePoint, style));
                if (line.size() > maxChars) {
                    int space = lastSpace(line);
                    int cut = space > 0 ? space : line.size() - 1;
                    lines.add(toSequence(line.subList(0, cut)));
                    List<StyledChar> rest = new ArrayList<>(line.subList(space > 0 ? cut + 1 : cut, line.size()));
                    line.clear();
                    line.addAll(rest);
                }
            });
            return Optional.empty();
        }, Style.EMPTY);
        lines.add(toSequence(line));
        return lines;
    }

    private static int lastSpace(List<StyledChar> line) {
        for (int i = line.size() - 1; i > 0; i--) {
            if (line.get(i).codePoint == ' ') {
                return i;
            }
        }
        return -1;
    }

    private static FormattedCharSequence toSequence(List<StyledChar> chars) {
        List<StyledChar> copy = List.copyOf(chars);
        return sink -> {
            for (int i = 0; i < copy.size(); i++) {
                if (!sink.accept(i, copy.get(i).style, copy.get(i).codePoint)) {
                    return false;
                }
            }
            return true;
        };
    }

    private record StyledChar(int codePoint, Style style) {
    }
}
