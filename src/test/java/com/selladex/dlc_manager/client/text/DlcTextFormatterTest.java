/*
 * Checks that DlcTextFormatter.splitMultiline turns & and § formatting codes into styles and
 * splits text into wrapped lines. The text and styles helpers flatten each FormattedCharSequence
 * back into its characters and its per-character styles, so the assertions can compare plain
 * values.
 */
package com.selladex.dlc_manager.client.text;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DlcTextFormatterTest {
    /**
     * One Font shared by both tests; its character widths decide where the 24-unit limit in the
     * second test wraps.
     */
    private static final Font FONT = new Font();

    /**
     * Rebuilds the visible string by appending every code point the sequence reports; returning
     * true tells accept to keep going to the end.
     */
    static String text(FormattedCharSequence line) {
        StringBuilder out = new StringBuilder();
        line.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    static List<Style> styles(FormattedCharSequence line) {
        List<Style> out = new ArrayList<>();
        // List.add returns true for an ArrayList, so the lambda also serves as the sink's
        // keep-going result; one style is recorded per code point, in the same order as text().
        line.accept((index, style, codePoint) -> out.add(style));
        return out;
    }

    @Test
    void codesSetColourAndStyleAColourClearsStylesResetClearsAll() {
        // Expected trace: &a sets green, &l adds bold, §6 switches to gold and drops bold,
        // upper-case &L bolds again, and §r resets. &z is no code and the last & has nothing after
        // it, so both stay as text.
        List<FormattedCharSequence> lines = DlcTextFormatter.splitMultiline(FONT, "&aA&lB\u00a76C&Ld\u00a7rE&zF&", 1000);
        assertEquals(1, lines.size());
        assertEquals("ABCdE&zF&", text(lines.get(0)));
        Style green = Style.EMPTY.withColor(ChatFormatting.GREEN);
        Style gold = Style.EMPTY.withColor(ChatFormatting.GOLD);
        // Only the first five characters are checked, one for each of the letters A, B, C, d and
        // E.
        assertEquals(List.of(green, green.withBold(true), gold, gold.withBold(true), Style.EMPTY),
                styles(lines.get(0)).subList(0, 5));
    }

    @Test
    void splitKeepsBlankLinesAndWrapsEachLine() {
        // \r\n counts as one break, and the empty line before the next \n survives as ""; &c
        // colours the last line red, leaving ccc.
        List<FormattedCharSequence> lines = DlcTextFormatter.splitMultiline(FONT, "aaa bbb\r\n\n&cccc", 24);
        assertEquals(List.of("aaa", "bbb", "", "ccc"), lines.stream().map(DlcTextFormatterTest::text).toList());
        assertEquals(Style.EMPTY.withColor(ChatFormatting.RED), styles(lines.get(3)).get(0));
    }
}
