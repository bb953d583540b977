/*
 * Turns notice text into wrapped display lines. Each source line is classified in turn as blank,
 * rule, heading, list item or paragraph; inline parses its markup into styled Components, and
 * Font.split wraps the result. Rules come back as the HR_LINE sentinel and headings as HeadingLine
 * wrappers carrying a scale, which isHrLine, getHeadingScale and getLineHeight read when the lines
 * are drawn.
 */
package com.selladex.dlc_manager.client.notice;

import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

/**
 * Notice Markdown, one source line per line (blank lines kept): "#" headings (drawn scaled), **bold** / __bold__,
 * *italic* / _italic_, ~~strike~~, `code`, "-", "*", "+" and "1." list items, "---" rules and [text](url) links
 * whose Style carries an OPEN_URL ClickEvent. Formatting codes ('§' / '&') work inside a line as well.
 */
public final class DlcNoticeMarkdownRenderer {
    /**
     * Matches three or more of one character from -, * or _, optionally spaced, so "- - -"
     * matches. It is tested before LIST_ITEM, so such a line becomes a rule rather than a bullet.
     */
    private static final Pattern HR = Pattern.compile(" {0,3}([-*_])(?: *\\1){2,} *");
    /**
     * Group 2 is the heading text without trailing closing hashes, so "## Title ##" gives level 2
     * and "Title".
     */
    private static final Pattern HEADING = Pattern.compile(" {0,3}(#{1,6}) +(.*?)(?: +#+)? *");
    private static final Pattern LIST_ITEM = Pattern.compile("( *)([-*+]|\\d+[.)]) +(.*)");
    /**
     * Scales for heading levels 1 to 3. Levels 4 to 6 are drawn at 1.0 but are still bold.
     */
    private static final float[] HEADING_SCALES = {1.5f, 1.25f, 1.1f};
    /**
     * Two-character markers come first so that "**" is never read as two "*". The indexes are
     * fixed because style and the code-span checks (index 5) rely on them.
     */
    private static final String[] MARKERS = {"**", "__", "~~", "*", "_", "`"};
    /**
     * Identity sentinel for rules. It emits no characters, so drawing code must recognise it
     * through isHrLine.
     */
    private static final FormattedCharSequence HR_LINE = sink -> true;

    private DlcNoticeMarkdownRenderer() {
    }

    public static List<FormattedCharSequence> wrapMarkdown(Font font, String text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        int width = Math.max(1, maxWidth);
        // The -1 limit keeps trailing empty strings, so blank lines at the end of the text still
        // produce lines.
        for (String raw : text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            Matcher m;
            if (raw.isBlank()) {
                lines.add(FormattedCharSequence.EMPTY);
            } else if (HR.matcher(raw).matches()) {
                lines.add(HR_LINE);
            } else if ((m = HEADING.matcher(raw)).matches()) {
                int level = m.group(1).length();
                float scale = level <= HEADING_SCALES.length ? HEADING_SCALES[level - 1] : 1.0f;
                // Wrapping at width divided by scale lets the line fit once it is enlarged: width
                // 300 at level 1 wraps at 200.
                for (FormattedCharSequence line : wrap(font, inline(m.group(2), Style.EMPTY.withBold(true)), (int) (width / scale))) {
                    lines.add(new HeadingLine(line, scale));
                }
            } else if ((m = LIST_ITEM.matcher(raw)).matches()) {
                // Ordered items keep their own number ("3." or "3)"), and other markers become a
                // bullet; leading spaces are kept as indentation.
                String bullet = Character.isDigit(m.group(2).charAt(0)) ? m.group(2) : "\u2022";
                lines.addAll(wrap(font, Component.literal(m.group(1) + bullet + " ").append(inline(m.group(3), Style.EMPTY)), width));
            } else {
                lines.addAll(wrap(font, inline(raw.strip(), Style.EMPTY), width));
            }
        }
        return lines;
    }

    public static boolean isHrLine(FormattedCharSequence line) {
        return line == HR_LINE;
    }

    // Headings are wrapped to maxWidth / scale; the scale is lowered if a line would still not fit.
    public static float getHeadingScale(Font font, FormattedCharSequence line, int maxWidth) {
        if (!(line instanceof HeadingLine heading)) {
            return 1.0f;
        }
        // Shrinks a heading that still overflows, but never below 1.0: scale 1.5, maxWidth 300 and
        // line width 250 give min(1.5, 1.2) = 1.2.
        return Math.max(1.0f, Math.min(heading.scale(), maxWidth / (float) Math.max(1, font.width(line))));
    }

    public static int getLineHeight(Font font, FormattedCharSequence line, int lineStep, int maxWidth) {
        // Rounded up so that scaled headings get whole pixels: step 9 at scale 1.5 gives 14.
        return (int) Math.ceil(lineStep * getHeadingScale(font, line, maxWidth));
    }

    private static List<FormattedCharSequence> wrap(Font font, Component text, int width) {
        List<FormattedCharSequence> wrapped = font.split(text, Math.max(1, width));
        // Makes every source line yield at least one output line.
        return wrapped.isEmpty() ? List.of(FormattedCharSequence.EMPTY) : wrapped;
    }

    private static Component inline(String text, Style base) {
        MutableComponent out = Component.empty();
        StringBuilder buffer = new StringBuilder();
        boolean[] open = new boolean[MARKERS.length];
        Style codes = Style.EMPTY;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A non-null result means c and the next character form a formatting code. Both
            // characters are consumed, and later text takes the new code style, which is kept
            // apart from the markdown style.
            Style next = i + 1 < text.length() ? DlcTextFormatter.applyCode(codes, c, text.charAt(i + 1)) : null;
            if (next != null) {
                flush(out, buffer, style(base, open), codes);
                codes = next;
                i += 2;
                continue;
            }
            if (c == '\\' && i + 1 < text.length() && "\\*_~`[]()#".indexOf(text.charAt(i + 1)) >= 0) {
                buffer.append(text.charAt(i + 1));
                i += 2;
                continue;
            }
            // Links are not parsed inside a code span. The URL runs to the first ')' after "](",
            // and the link text is parsed recursively with the current markdown style plus blue,
            // underline and the click action.
            int close = c == '[' && !open[5] ? text.indexOf("](", i + 1) : -1;
            int end = close < 0 ? -1 : text.indexOf(')', close + 2);
            if (end > 0) {
                flush(out, buffer, style(base, open), codes);
                String url = text.substring(close + 2, end).trim();
                out.append(inline(text.substring(i + 1, close), style(base, open).withColor(ChatFormatting.BLUE).withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url))));
                i = end + 1;
                continue;
            }
            int marker = markerAt(text, i, open);
            if (marker < 0) {
                buffer.append(c);
                i++;
                continue;
            }
            flush(out, buffer, style(base, open), codes);
            open[marker] = !open[marker];
            i += MARKERS[marker].length();
        }
        flush(out, buffer, style(base, open), codes);
        return out;
    }

    // A marker closes what it opened; it opens only before a non-space character with a closing marker later on
    // (and '_' not inside a word), so "5 * 3" and file_name stay as written.
    private static int markerAt(String text, int i, boolean[] open) {
        // Inside a code span only the backtick is checked, so other markers are literal there. The
        // first marker found at i decides the result: if it cannot open, -1 is returned without
        // trying shorter markers, so "** x" stays literal.
        for (int k = open[5] ? 5 : 0; k < MARKERS.length; k++) {
            String marker = MARKERS[k];
            if (!text.startsWith(marker, i)) {
                continue;
            }
            if (open[k]) {
                return k;
            }
            int after = i + marker.length();
            boolean inWord = marker.charAt(0) == '_' && i > 0 && Character.isLetterOrDigit(text.charAt(i - 1));
            if (!inWord && after < text.length() && !Character.isWhitespace(text.charAt(after)) && text.indexOf(marker, after + 1) > 0) {
                return k;
            }
            return -1;
        }
        return -1;
    }

    private static Style style(Style base, boolean[] open) {
        Style style = base;
        if (open[0] || open[1]) {
            style = style.withBold(true);
        }
        if (open[2]) {
            style = style.withStrikethrough(true);
        }
        if (open[3] || open[4]) {
            style = style.withItalic(true);
        }
        return open[5] ? style.withColor(ChatFormatting.GRAY) : style;
    }

    private static void flush(MutableComponent out, StringBuilder buffer, Style style, Style codes) {
        if (!buffer.isEmpty()) {
            // The outer empty component carries the markdown style and the literal carries the
            // code style, so formatting codes layer on top of the markdown formatting.
            out.append(Component.empty().setStyle(style).append(Component.literal(buffer.toString()).setStyle(codes)));
            buffer.setLength(0);
        }
    }

    /**
     * Delegates drawing to the wrapped line and only adds the scale that getHeadingScale reads.
     */
    private record HeadingLine(FormattedCharSequence text, float scale) implements FormattedCharSequence {
        @Override
        public boolean accept(FormattedCharSink sink) {
            return text.accept(sink);
        }
    }
}
