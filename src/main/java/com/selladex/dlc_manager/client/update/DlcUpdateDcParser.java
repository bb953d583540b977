/*
 * Turns an indentation-based config text into a Gson JsonObject, one line at a time. Comments are
 * stripped first, then a stack of frames tracks the current container by indent: "[name]" opens a
 * section, "[del]" opens an array, "key:" opens a nested object and "key = value" stores a value.
 * Values may run over several lines as triple-quoted strings or bracketed containers, and
 * parseValue reports the last line it consumed so the main loop can continue after it. Malformed
 * lines are skipped rather than treated as errors.
 */
package com.selladex.dlc_manager.client.update;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

final class DlcUpdateDcParser {
    private static final Gson GSON = new GsonBuilder().create();

    private DlcUpdateDcParser() {
    }

    /**
     * Returns null only for null input; any other text gives a root object, possibly empty.
     */
    static JsonObject parse(String text) {
        if (text == null) {
            return null;
        }
        // The split uses any line break, and -1 keeps trailing empty strings, which are then
        // skipped as blank.
        String[] raw = text.split("\\R", -1);
        // Lines are kept in a list so parseValue can read ahead by index for multi-line values.
        List<String> lines = new ArrayList<>(raw.length);
        for (String line : raw) {
            lines.add(line);
        }

        JsonObject root = new JsonObject();
        ArrayDeque<Frame> stack = new ArrayDeque<>();
        // The root frame has indent -1 and is never popped, because the loop below stops at one
        // frame.
        stack.push(Frame.root(root));

        int index = 0;
        while (index < lines.size()) {
            String rawLine = lines.get(index);
            if (rawLine == null) {
                index++;
                continue;
            }

            // A byte-order mark is only removed from the first line.
            if (index == 0 && rawLine.startsWith("\uFEFF")) {
                rawLine = rawLine.substring(1);
            }
            // Comments are removed before indentation is measured, so lines holding only a comment
            // are skipped.
            String noComment = stripComment(rawLine);
            if (noComment.isBlank()) {
                index++;
                continue;
            }

            // Only spaces count as indentation; a tab-indented line is measured as indent 0 after
            // trim removes the tab.
            int indent = countLeadingSpaces(noComment);
            String content = noComment.substring(indent).trim();
            if (content.isBlank()) {
                index++;
                continue;
            }

            // A header needs at least one character between the brackets, so a bare "[]" is not a
            // header.
            boolean isSectionHeader = content.startsWith("[") && content.endsWith("]") && content.length() >= 3;
            // A header closes frames at the same or deeper indent, and other lines close deeper
            // frames. A "key:" object frame is also closed by a line at its own indent, so "a:", "
            // x = 1", "b = 2" gives a.x = 1 and root.b = 2. Section and array frames stay open at
            // equal indent, so their contents need no indentation.
            while (stack.size() > 1) {
                Frame top = stack.peek();
                int topIndent = top.indent;
                boolean shouldPop = isSectionHeader ? indent <= topIndent : indent < topIndent;
                if (!shouldPop && !isSectionHeader && indent == topIndent && top.object != null && !top.sectionObject) {
                    shouldPop = true;
                }
                if (!shouldPop) {
                    break;
                }
                stack.pop();
            }
            Frame current = stack.peek();
            if (current == null) {
                index++;
                continue;
            }

            if (isSectionHeader) {
                String header = content.substring(1, content.length() - 1).trim();
                // A header whose current frame is an array is ignored.
                if (header.isBlank() || current.object == null) {
                    index++;
                    continue;
                }
                // "del" is matched in any case but stored under the header as written, so "[DEL]"
                // creates key "DEL".
                if ("del".equalsIgnoreCase(header)) {
                    JsonArray arr = getOrCreateArray(current.object, header);
                    stack.push(Frame.array(indent, arr));
                } else {
                    // A repeated header merges into the existing object instead of starting a new
                    // one.
                    JsonObject child = getOrCreateObject(current.object, header);
                    stack.push(Frame.sectionObject(indent, child, current.object, header));
                }
                index++;
                continue;
            }

            // Inside an array, every non-header line is an item, so "x = 1" there becomes the
            // string item "x = 1".
            if (current.array != null) {
                String item = content;
                if (item.endsWith(",")) {
                    item = item.substring(0, item.length() - 1).trim();
                }
                if (item.isBlank()) {
                    index++;
                    continue;
                }
                ParseValue value = parseValue(lines, index, item);
                current.array.add(value.value);
                // Skips past any continuation lines the value consumed.
                index = value.nextIndex + 1;
                continue;
            }

            // "key:" only opens an object when the line has no '='; a line like "a: b" fits
            // neither form and is dropped further down.
            if (content.endsWith(":") && !content.contains("=")) {
                if (current.object == null) {
                    index++;
                    continue;
                }
                String key = unquoteKey(content.substring(0, content.length() - 1).trim());
                if (key.isBlank()) {
                    index++;
                    continue;
                }
                JsonObject child = getOrCreateObject(current.object, key);
                stack.push(Frame.object(indent, child, current.object, key));
                index++;
                continue;
            }

            // Splits at the first '=', so "a = b=c" stores "b=c" under a; a repeated key replaces
            // the earlier value.
            int eq = content.indexOf('=');
            if (eq < 0 || current.object == null) {
                index++;
                continue;
            }
            String key = unquoteKey(content.substring(0, eq).trim());
            if (key.isBlank()) {
                index++;
                continue;
            }
            String valueText = content.substring(eq + 1).trim();
            ParseValue value = parseValue(lines, index, valueText);
            current.object.add(key, value.value);
            index = value.nextIndex + 1;
        }
        return root;
    }

    /**
     * Reuses an existing object so repeated keys merge; a non-object value under that key is
     * replaced.
     */
    private static JsonObject getOrCreateObject(JsonObject parent, String key) {
        JsonElement existing = parent.get(key);
        if (existing != null && existing.isJsonObject()) {
            return existing.getAsJsonObject();
        }
        JsonObject child = new JsonObject();
        parent.add(key, child);
        return child;
    }

    /**
     * Same reuse rule as getOrCreateObject, applied to arrays.
     */
    private static JsonArray getOrCreateArray(JsonObject parent, String key) {
        JsonElement existing = parent.get(key);
        if (existing != null && existing.isJsonArray()) {
            return existing.getAsJsonArray();
        }
        JsonArray arr = new JsonArray();
        parent.add(key, arr);
        return arr;
    }

    /**
     * Removes one matching pair of double or single quotes without unescaping, so "\"a b\""
     * becomes a b.
     */
    private static String unquoteKey(String key) {
        if (key == null) {
            return "";
        }
        String trimmed = key.trim();
        if (trimmed.length() >= 2 && ((trimmed.startsWith("\"") && trimmed.endsWith("\"")) || (trimmed.startsWith("'") && trimmed.endsWith("'")))) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Returns the value together with the index of the last line it consumed, not the next line to
     * read.
     */
    private static ParseValue parseValue(List<String> lines, int startIndex, String first) {
        String value = first == null ? "" : first.trim();
        int index = startIndex;
        // Triple-quoted text runs to the matching closing delimiter, and the lines between are
        // joined with '\n' raw, without comment stripping or trimming. For example, """ab and then
        // cd""" on the next line gives "ab\ncd". Text after the closing delimiter is dropped, and
        // an unclosed string runs to the end of the input.
        if (value.startsWith("\"\"\"") || value.startsWith("'''")) {
            String delimiter = value.startsWith("\"\"\"") ? "\"\"\"" : "'''";
            StringBuilder text = new StringBuilder();
            String remaining = value.substring(3);
            while (true) {
                int end = remaining.indexOf(delimiter);
                if (end >= 0) {
                    text.append(remaining, 0, end);
                    return new ParseValue(new JsonPrimitive(text.toString()), index);
                }
                text.append(remaining);
                if (index + 1 >= lines.size()) {
                    return new ParseValue(new JsonPrimitive(text.toString()), index);
                }
                text.append('\n');
                index++;
                remaining = lines.get(index);
            }
        }

        // Appends following comment-stripped, non-empty lines while the brackets stay unbalanced.
        // For example, "[", "1,", "2", "]" has deltas 1, 0, 0, -1, so it stops at "]" and parses
        // "[\n1,\n2\n]" as a whole. A container that never closes reads to the end of the input.
        if (value.startsWith("[") || value.startsWith("{")) {
            StringBuilder raw = new StringBuilder(value);
            int delta = containerDelta(value);
            while (delta > 0 && index + 1 < lines.size()) {
                index++;
                String next = stripComment(lines.get(index)).trim();
                if (next.isEmpty()) {
                    continue;
                }
                raw.append('\n').append(next);
                delta += containerDelta(next);
            }
            return new ParseValue(parseScalar(raw.toString().trim()), index);
        }

        return new ParseValue(parseScalar(value), index);
    }

    /**
     * Returns opening minus closing brackets outside quoted strings, honouring backslash escapes;
     * for "[1, \"]\"]" the quoted bracket is skipped, giving 0.
     */
    private static int containerDelta(String text) {
        int delta = 0;
        boolean inString = false;
        char quote = 0;
        boolean escaping = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (escaping) {
                    escaping = false;
                } else if (c == '\\') {
                    escaping = true;
                } else if (c == quote) {
                    inString = false;
                }
                continue;
            }
            if (c == '"' || c == '\'') {
                inString = true;
                quote = c;
                continue;
            }
            if (c == '[' || c == '{') {
                delta++;
            } else if (c == ']' || c == '}') {
                delta--;
            }
        }
        return delta;
    }

    /**
     * The checks run in order, so a quoted "true" stays a string and true, false and null match in
     * any case. Text that Gson cannot parse, or that is not numeric, is returned as the original
     * string.
     */
    private static JsonElement parseScalar(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) {
            return new JsonPrimitive("");
        }
        // Only double-quoted text has escapes decoded; single-quoted text is kept literally.
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
            return new JsonPrimitive(unescapeQuoted(value.substring(1, value.length() - 1)));
        }
        if (value.startsWith("'") && value.endsWith("'") && value.length() >= 2) {
            return new JsonPrimitive(value.substring(1, value.length() - 1));
        }
        if ("true".equalsIgnoreCase(value)) {
            return new JsonPrimitive(true);
        }
        if ("false".equalsIgnoreCase(value)) {
            return new JsonPrimitive(false);
        }
        if ("null".equalsIgnoreCase(value)) {
            return JsonNull.INSTANCE;
        }
        if ("{}".equals(value)) {
            return new JsonObject();
        }
        if ("[]".equals(value)) {
            return new JsonArray();
        }
        if ((value.startsWith("[") && value.endsWith("]")) || (value.startsWith("{") && value.endsWith("}"))) {
            try {
                JsonElement parsed = GSON.fromJson(value, JsonElement.class);
                if (parsed != null) {
                    return parsed;
                }
            } catch (Exception ignored) {
            }
        }
        // Text with a dot becomes a double and anything else a long, so "1.0" becomes 1.0, while
        // "1e5" and "1.2.3" fail to parse and stay strings.
        try {
            if (value.contains(".")) {
                return new JsonPrimitive(Double.parseDouble(value));
            }
            return new JsonPrimitive(Long.parseLong(value));
        } catch (NumberFormatException ignored) {
            return new JsonPrimitive(value);
        }
    }

    private static String unescapeQuoted(String text) {
        return text.replace("\\n", "\n")
                .replace("\\r", "\r")
                .replace("\\t", "\t")
                .replace("\\\"", "\"")
                .replace("\\\\", "\\");
    }

    /**
     * Cuts the line at '#' or "//" found outside quotes, and quoted text is copied with its
     * quotes. For example, a = "x#y" # note becomes a = "x#y" with the trailing space, and an
     * unclosed quote keeps the rest of the line.
     */
    private static String stripComment(String line) {
        if (line == null || line.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(line.length());
        boolean inString = false;
        char quote = 0;
        boolean escaping = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inString) {
                out.append(c);
                if (escaping) {
                    escaping = false;
                } else if (c == '\\') {
                    escaping = true;
                } else if (c == quote) {
                    inString = false;
                }
                continue;
            }

            if (c == '"' || c == '\'') {
                inString = true;
                quote = c;
                out.append(c);
                continue;
            }
            if (c == '#') {
                break;
            }
            if (c == '/' && i + 1 < line.length() && line.charAt(i + 1) == '/') {
                break;
            }
            out.append(c);
        }
        return out.toString();
    }

    private static int countLeadingSpaces(String text) {
        int count = 0;
        while (count < text.length() && text.charAt(count) == ' ') {
            count++;
        }
        return count;
    }

    /**
     * nextIndex is the last line the value used, so callers resume at nextIndex + 1.
     */
    private static final class ParseValue {
        final JsonElement value;
        final int nextIndex;

        private ParseValue(JsonElement value, int nextIndex) {
            this.value = value;
            this.nextIndex = nextIndex;
        }
    }

    /**
     * A stack entry for one open container; each factory sets exactly one of object and array, and
     * array frames take items instead of key-value pairs.
     */
    private static final class Frame {
        final int indent;
        final JsonObject object;
        final JsonArray array;
        final JsonObject parentObject;
        final String keyInParent;
        final boolean sectionObject;

        private Frame(int indent, JsonObject object, JsonArray array, JsonObject parentObject, String keyInParent, boolean sectionObject) {
            this.indent = indent;
            this.object = object;
            this.array = array;
            this.parentObject = parentObject;
            this.keyInParent = keyInParent;
            this.sectionObject = sectionObject;
        }

        /**
         * Indent -1 keeps every real line deeper than the root, and the section flag stops
         * equal-indent popping.
         */
        static Frame root(JsonObject root) {
            return new Frame(-1, root, null, null, null, true);
        }

        static Frame object(int indent, JsonObject object, JsonObject parent, String keyInParent) {
            return new Frame(indent, object, null, parent, keyInParent, false);
        }

        static Frame sectionObject(int indent, JsonObject object, JsonObject parent, String keyInParent) {
            return new Frame(indent, object, null, parent, keyInParent, true);
        }

        static Frame array(int indent, JsonArray array) {
            return new Frame(indent, null, array, null, null, false);
        }
    }
}
