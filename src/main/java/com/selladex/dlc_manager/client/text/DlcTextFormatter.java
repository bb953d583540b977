package com.selladex.dlc_manager.client.text;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text written by pack authors (names, tips, notices): Minecraft formatting codes with '§' or '&'
 * (colours 0-9 a-f, styles k-o, reset r). As in the game, a colour code clears the styles before it.
 */
public final class DlcTextFormatter {
    private DlcTextFormatter() {
    }

    public static Component parse(String text) {
        MutableComponent result = Component.empty();
        if (text == null || text.isEmpty()) {
            return result;
        }
        Style style = Style.EMPTY;
        StringBuilder segment = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            Style next = i + 1 < text.length() ? applyCode(style, c, text.charAt(i + 1)) : null;
            if (next == null) {
                segment.append(c);
                continue;
            }
            if (!segment.isEmpty()) {
                result.append(Component.literal(segment.toString()).setStyle(style));
                segment.setLength(0);
            }
            style = next;
            i++;
        }
        if (!segment.isEmpty()) {
            result.append(Component.literal(segment.toString()).setStyle(style));
        }
        return result;
    }

    // The style after the two characters "§x" / "&x", or null when they are not a formatting code.
    public static Style applyCode(Style style, char prefix, char code) {
        ChatFormatting format = prefix == '\u00a7' || prefix == '&' ? ChatFormatting.getByCode(code) : null;
        if (format == null) {
            return null;
        }
        if (format == ChatFormatting.RESET) {
            return Style.EMPTY;
        }
        return format.isColor() ? Style.EMPTY.withColor(format) : style.applyFormat(format);
    }

    // One entry per line break (blank lines kept as empty lines), each line wrapped to maxWidth.
    public static List<FormattedCharSequence> splitMultiline(Font font, String text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }
        for (String line : text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            List<FormattedCharSequence> wrapped = line.isBlank() ? List.of() : font.split(parse(line), Math.max(1, maxWidth));
            lines.addAll(wrapped.isEmpty() ? List.of(FormattedCharSequence.EMPTY) : wrapped);
        }
        return lines;
    }
}
