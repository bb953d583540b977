/*
 * Checks DlcNoticeMarkdownRenderer.wrapMarkdown, which turns Markdown into wrapped
 * FormattedCharSequence lines, and its helpers for heading scale, line height and horizontal
 * rules. The text and styles helpers walk a line one code point at a time through accept. They
 * return its plain text and the Style of each character, so an index into the style list matches
 * the same character in the text.
 */
package com.selladex.dlc_manager.client.notice;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcNoticeMarkdownRendererTest {
    private static final Font FONT = new Font();

    private static String text(FormattedCharSequence line) {
        StringBuilder out = new StringBuilder();
        // appendCodePoint returns the builder, which is never null, so the visitor keeps returning
        // true and the whole line is visited.
        line.accept((index, style, codePoint) -> out.appendCodePoint(codePoint) != null);
        return out.toString();
    }

    private static List<Style> styles(FormattedCharSequence line) {
        List<Style> out = new ArrayList<>();
        // List.add returns true, so every character's style is collected.
        line.accept((index, style, codePoint) -> out.add(style));
        return out;
    }

    @Test
    void blocksAndInlineMarkup() {
        List<FormattedCharSequence> lines = DlcNoticeMarkdownRenderer.wrapMarkdown(FONT,
                "# News\n***\n- **new** [site](https://example.org/a)\n\n2. 5 * 3 = file_name_x, ~~old~~ `co*de*`", 600);
        // Markers are stripped: the rule becomes an empty line, the dash a bullet, and the blank
        // line stays empty. A lone * between spaces, underscores inside a word and text in a code
        // span all stay literal.
        assertEquals(List.of("News", "", "\u2022 new site", "", "2. 5 * 3 = file_name_x, old co*de*"),
                lines.stream().map(DlcNoticeMarkdownRendererTest::text).toList());

        FormattedCharSequence heading = lines.get(0);
        // A first-level heading scales by 1.5, so from a base height of 11 its line height is 17
        // (11 × 1.5 = 16.5, taken up to 17).
        assertEquals(1.5f, DlcNoticeMarkdownRenderer.getHeadingScale(FONT, heading, 600));
        assertEquals(17, DlcNoticeMarkdownRenderer.getLineHeight(FONT, heading, 11, 600));
        assertTrue(styles(heading).get(0).isBold());
        // The rule line and the blank line both render as empty text, yet only the rule is
        // flagged, so isHrLine looks at more than the text.
        assertTrue(DlcNoticeMarkdownRenderer.isHrLine(lines.get(1)));
        assertFalse(DlcNoticeMarkdownRenderer.isHrLine(lines.get(3)));

        List<Style> item = styles(lines.get(2));
        // Index 2 is the n of new, after the bullet and the space; index 6 is the s of site, while
        // index 5, the space before it, carries no link.
        assertTrue(item.get(2).isBold());
        ClickEvent link = item.get(6).getClickEvent();
        assertEquals(ClickEvent.Action.OPEN_URL, link.getAction());
        assertEquals("https://example.org/a", link.getValue());
        assertNull(item.get(5).getClickEvent());

        List<Style> plain = styles(lines.get(4));
        assertEquals(1.0f, DlcNoticeMarkdownRenderer.getHeadingScale(FONT, lines.get(4), 600));
        assertEquals(11, DlcNoticeMarkdownRenderer.getLineHeight(FONT, lines.get(4), 11, 600));
        // Index 5 is the lone *, 16 the n between underscores, 25 the l of old, and 31 the d
        // between the code span's asterisks.
        assertFalse(plain.get(5).isItalic() || plain.get(16).isItalic());
        assertTrue(plain.get(25).isStrikethrough());
        assertFalse(plain.get(31).isItalic());
    }

    @Test
    void headingWrapsAtScaledWidthAndShrinksToFitANarrowerWidth() {
        // At width 40 the second-level heading wraps into one word per line and is drawn at 1.25.
        // Checked against width 12 instead, the scale drops to 1.0, shrinking to fit.
        List<FormattedCharSequence> lines = DlcNoticeMarkdownRenderer.wrapMarkdown(FONT, "## aaaa bbbb", 40);
        assertEquals(List.of("aaaa", "bbbb"), lines.stream().map(DlcNoticeMarkdownRendererTest::text).toList());
        assertEquals(1.25f, DlcNoticeMarkdownRenderer.getHeadingScale(FONT, lines.get(0), 40));
        assertEquals(1.0f, DlcNoticeMarkdownRenderer.getHeadingScale(FONT, lines.get(0), 12));
    }
}
