// Stand-in for Minecraft's TranslatableContents: a language key resolved through Language, with %s / %n$s arguments (components keep their style).
package net.minecraft.network.chat.contents;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        String format = Language.getInstance().getOrDefault(key, fallback == null ? key : fallback);
        Matcher matcher = FORMAT.matcher(format);
        int next = 0;
        int end = 0;
        while (matcher.find()) {
            Optional<T> result = text(consumer, style, format.substring(end, matcher.start()));
            end = matcher.end();
            if (result.isEmpty()) {
                if ("%".equals(matcher.group(2))) {
                    result = text(consumer, style, "%");
                } else {
                    int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                    result = argument(consumer, style, index);
                }
            }
            if (result.isPresent()) {
                return result;
            }
        }
        return text(consumer, style, format.substring(end));
    }

    private <T> Optional<T> argument(FormattedText.StyledContentConsumer<T> consumer, Style style, int index) {
        if (index < 0 || index >= args.length) {
            return Optional.empty();
        }
        Object arg = args[index];
        if (arg instanceof Component component) {
            return component.visit(consumer, style);
        }
        return text(consumer, style, String.valueOf(arg));
    }

    private static <T> Optional<T> text(FormattedText.StyledContentConsumer<T> consumer, Style style, String text) {
        return text.isEmpty() ? Optional.empty() : consumer.accept(style, text);
    }
}
