/*
 * Loads a notice definition (enable and never-show flags, show frequency, localized title,
 * subhead, contents and an optional content URL) from the info folder of the first DLC root, first
 * writing a disabled placeholder file when none is found, and can write the values back. load
 * fills per-language maps through readLocalized and readLocalizedUrlValues, then ensureDefaults
 * gives every empty text an en_us placeholder. resolveContents prefers text downloaded from the
 * content URL for the requested language and falls back to the stored contents, caching each
 * download on the instance. save writes only when load found an existing file.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class DlcNoticeConfig {
    /**
     * Keys are the lowercase strings stored in the file; fromString compares them ignoring case
     * and maps null or any unknown value to PER_LAUNCH_MANAGER, so "PerGameSession" gives
     * PER_GAME_SESSION while "daily" gives PER_LAUNCH_MANAGER.
     */
    public enum ShowFrequency {
        PER_LAUNCH_GAME("perlaunchgame"),
        PER_GAME_SESSION("pergamesession"),
        PER_LAUNCH_MANAGER("perlaunchmanager"),
        ONCE("once");

        private final String key;

        ShowFrequency(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public static ShowFrequency fromString(String raw) {
            if (raw == null) return PER_LAUNCH_MANAGER;
            for (ShowFrequency value : values()) {
                if (value.key.equalsIgnoreCase(raw)) {
                    return value;
                }
            }
            return PER_LAUNCH_MANAGER;
        }
    }

    /**
     * Language-keyed text whose map never holds null keys or values, because put drops them;
     * getValues returns the live map, which load and save also fill and read directly.
     */
    public static class LocalizedText {
        private final Map<String, String> values = new HashMap<>();

        public void put(String key, String value) {
            if (key == null || value == null) return;
            values.put(key, value);
        }

        public Map<String, String> getValues() {
            return values;
        }

        /**
         * Lookup order is the normalized requested language, then en_us, then whichever entry the
         * HashMap yields first, which is arbitrary when several remain; with {fr_fr, de_de} and no
         * match either value may come back, and an empty map gives "".
         */
        public String resolve(String lang) {
            if (values.isEmpty()) return "";
            String key = JsonCaseUtil.normalizeLangKey(lang);
            if (key != null && values.containsKey(key)) {
                return values.get(key);
            }
            if (values.containsKey("en_us")) {
                return values.get("en_us");
            }
            return values.values().iterator().next();
        }
    }

    public static class Subhead {
        public boolean enabled = true;
        public final LocalizedText text = new LocalizedText();
    }

    /**
     * Pretty-printing Gson handed to the Json5Util migration calls when the notice path is
     * resolved.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private Path path;
    /**
     * True only when load found a notice file; save checks it, so an instance loaded without a
     * file never creates one.
     */
    private boolean exists;
    private boolean noticeEnabled = true;
    private boolean neverShow = false;
    private ShowFrequency showFrequency = ShowFrequency.PER_LAUNCH_MANAGER;
    private final LocalizedText title = new LocalizedText();
    private final Subhead subhead = new Subhead();
    private final LocalizedText contents = new LocalizedText();
    private final LocalizedText contentUrls = new LocalizedText();
    /**
     * Per-instance download cache for fetchContentUrlText: the set marks URLs already attempted
     * and the map holds their text, or null after a failure.
     */
    private final transient java.util.Set<String> contentUrlLoaded = new java.util.HashSet<>();
    private final transient java.util.Map<String, String> contentUrlText = new java.util.HashMap<>();

    public static DlcNoticeConfig load() {
        DlcNoticeConfig config = new DlcNoticeConfig();
        config.path = resolveNoticePath();
        // A missing path or file triggers one attempt to write the default file, after which the
        // path is resolved again; if it is still missing the notice is disabled.
        if (config.path == null || !Files.exists(config.path)) {
            ensureNoticeFiles();
            config.path = resolveNoticePath();
        }
        if (config.path == null || !Files.exists(config.path)) {
            config.noticeEnabled = false;
            config.exists = false;
            return config;
        }

        config.exists = true;
        JsonObject obj = DcConfigIO.read(config.path, DcConfigIO.Layout.GENERIC);
        // An unreadable file disables the notice but leaves exists true.
        if (obj == null) {
            config.noticeEnabled = false;
            return config;
        }
        config.noticeEnabled = getBoolean(obj, "isNoticeEnabled", true);
        config.neverShow = getBoolean(obj, "neverShow", false);
        // A missing or unrecognized ShowFrequency falls back to PER_LAUNCH_MANAGER through
        // fromString.
        config.showFrequency = ShowFrequency.fromString(getString(obj, "ShowFrequency"));
        config.title.values.putAll(readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "Title")));
        JsonObject subheadObj = JsonCaseUtil.getObjectIgnoreCase(obj, "Subhead");
        if (subheadObj != null) {
            config.subhead.enabled = getBoolean(subheadObj, "enabled", true);
            config.subhead.text.values.putAll(readLocalized(subheadObj));
        }
        // ContentUrl may be a single string or a per-language object; both shapes end up in the
        // same language map.
        config.contentUrls.values.putAll(readLocalizedUrlValues(JsonCaseUtil.getIgnoreCase(obj, "ContentUrl")));
        config.contents.values.putAll(readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "Contents")));
        // Runs after all reads so resolve on title, subhead and contents returns a placeholder
        // rather than "" when the file gave no usable entries.
        config.ensureDefaults();
        return config;
    }

    public void save() {
        // No-op unless load found a file at a known path.
        if (path == null || !exists) return;
        JsonObject obj = new JsonObject();
        obj.addProperty("isNoticeEnabled", noticeEnabled);
        obj.addProperty("neverShow", neverShow);
        obj.addProperty("ShowFrequency", showFrequency.getKey());
        obj.add("Title", writeLocalized(title));
        JsonObject subheadObj = new JsonObject();
        subheadObj.addProperty("enabled", subhead.enabled);
        // Subhead language entries are written flat beside "enabled" in one object, the same shape
        // load reads back.
        JsonObject subheadText = writeLocalized(subhead.text);
        for (Map.Entry<String, JsonElement> entry : subheadText.entrySet()) {
            subheadObj.add(entry.getKey(), entry.getValue());
        }
        obj.add("Subhead", subheadObj);
        // ContentUrl is written only when present, always as a per-language object, so a
        // single-string value comes back as {"en_us": url}.
        if (!contentUrls.values.isEmpty()) {
            obj.add("ContentUrl", writeLocalized(contentUrls));
        }
        obj.add("Contents", writeLocalized(contents));
        DcConfigIO.write(path, obj, DcConfigIO.Layout.GENERIC);
    }

    public boolean isNoticeEnabled() {
        return noticeEnabled;
    }

    public boolean isNeverShow() {
        return neverShow;
    }

    public void setNeverShow(boolean neverShow) {
        this.neverShow = neverShow;
    }

    public ShowFrequency getShowFrequency() {
        return showFrequency;
    }

    public LocalizedText getTitle() {
        return title;
    }

    public Subhead getSubhead() {
        return subhead;
    }

    public LocalizedText getContents() {
        return contents;
    }

    public String getContentUrl() {
        return getContentUrl(null);
    }

    public String getContentUrl(String lang) {
        return normalizeUrl(contentUrls.resolve(lang));
    }

    /**
     * The URL is picked with the same language fallback as the texts; a blank URL, a failed
     * download or blank downloaded text all fall back to the stored contents. The first call for
     * each URL can block for up to the connect and read timeouts.
     */
    public String resolveContents(String lang) {
        String contentUrl = getContentUrl(lang);
        if (contentUrl != null && !contentUrl.isBlank()) {
            String remote = fetchContentUrlText(contentUrl);
            if (remote != null && !remote.isBlank()) {
                return remote;
            }
        }
        return contents.resolve(lang);
    }

    private static Path resolveNoticePath() {
        // Only the first configured DLC root is used; an empty root list gives a null path.
        Path root = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        if (root == null) return null;
        Path infoDir = root.resolve("info");
        // migrateLegacy runs on the plain notice.json name before resolveConfigPath picks the
        // notice file, and its return value for that chosen path is the path used.
        Json5Util.migrateLegacy(infoDir.resolve("notice.json"), GSON);
        Path noticePath = Json5Util.resolveConfigPath(infoDir, "notice");
        return Json5Util.migrateLegacy(noticePath, GSON);
    }

    private static void ensureNoticeFiles() {
        // Same path resolution as resolveNoticePath, but the root must already exist; the
        // placeholder keeps both the notice and its subhead disabled.
        Path root = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        if (root == null || !Files.exists(root)) return;
        Path infoDir = root.resolve("info");
        Json5Util.migrateLegacy(infoDir.resolve("notice.json"), GSON);
        Path noticePath = Json5Util.resolveConfigPath(infoDir, "notice");
        noticePath = Json5Util.migrateLegacy(noticePath, GSON);
        if (Files.exists(noticePath)) return;
        JsonObject obj = new JsonObject();
        obj.addProperty("isNoticeEnabled", false);
        obj.addProperty("neverShow", false);
        obj.addProperty("ShowFrequency", ShowFrequency.PER_LAUNCH_MANAGER.getKey());
        JsonObject title = new JsonObject();
        title.addProperty("en_us", "Title");
        obj.add("Title", title);
        JsonObject subhead = new JsonObject();
        subhead.addProperty("enabled", false);
        subhead.addProperty("en_us", "Subhead");
        obj.add("Subhead", subhead);
        JsonObject contents = new JsonObject();
        contents.addProperty("en_us", "Contents");
        obj.add("Contents", contents);
        // An IOException here is swallowed; load then finds no file and disables the notice.
        try {
            Files.createDirectories(noticePath.getParent());
            DcConfigIO.write(noticePath, obj, DcConfigIO.Layout.GENERIC);
        } catch (IOException ignored) {
        }
    }

    private static Map<String, String> readLocalized(JsonObject obj) {
        // Only primitive values are kept, so nested objects and arrays are skipped; keys are
        // normalized, and when two keys normalize alike the later entry wins. Null input gives an
        // empty map.
        Map<String, String> values = new HashMap<>();
        if (obj == null) return values;
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                values.put(JsonCaseUtil.normalizeLangKey(entry.getKey()), entry.getValue().getAsString());
            }
        }
        return values;
    }

    // Accepts either a single URL string (stored as en_us) or a per-language object of URLs.
    private static Map<String, String> readLocalizedUrlValues(com.google.gson.JsonElement element) {
        // Blank URLs are dropped and any element other than a string or object, such as an array,
        // yields an empty map.
        Map<String, String> values = new HashMap<>();
        if (element == null) return values;
        if (element.isJsonPrimitive()) {
            String url = normalizeUrl(element.getAsString());
            if (!url.isBlank()) {
                values.put("en_us", url);
            }
            return values;
        }
        if (!element.isJsonObject()) return values;
        JsonObject obj = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                String url = normalizeUrl(entry.getValue().getAsString());
                if (!url.isBlank()) {
                    values.put(JsonCaseUtil.normalizeLangKey(entry.getKey()), url);
                }
            }
        }
        return values;
    }

    private static JsonObject writeLocalized(LocalizedText text) {
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, String> entry : text.getValues().entrySet()) {
            obj.addProperty(entry.getKey(), entry.getValue());
        }
        return obj;
    }

    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        return JsonCaseUtil.getBooleanIgnoreCase(obj, key, fallback);
    }

    private static String getString(JsonObject obj, String key) {
        return JsonCaseUtil.getStringIgnoreCase(obj, key);
    }

    // Each URL is fetched at most once; failures are cached as null.
    private synchronized String fetchContentUrlText(String contentUrl) {
        // Synchronized so concurrent callers wait for one request instead of issuing duplicates.
        // The URL is marked as attempted before connecting, so an exception or a non-2xx status is
        // never retried on this instance.
        String normalizedUrl = normalizeUrl(contentUrl);
        if (normalizedUrl.isBlank()) {
            return null;
        }
        if (contentUrlLoaded.contains(normalizedUrl)) {
            return contentUrlText.get(normalizedUrl);
        }
        contentUrlLoaded.add(normalizedUrl);

        java.net.HttpURLConnection connection = null;
        try {
            java.net.URL url = new java.net.URL(normalizedUrl);
            connection = (java.net.HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "DLC-Manager-Notice/1.0");

            int code = connection.getResponseCode();
            // Any status outside 200 to 299 counts as a failure; a 404, for example, caches null.
            if (code < 200 || code >= 300) {
                contentUrlText.put(normalizedUrl, null);
                return null;
            }
            try (java.io.InputStream in = connection.getInputStream()) {
                byte[] bytes = in.readAllBytes();
                String text = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
                // Removes a leading byte order mark, which UTF-8 decoding turns into U+FEFF.
                if (text.startsWith("\uFEFF")) {
                    text = text.substring(1);
                }
                contentUrlText.put(normalizedUrl, text);
                return text;
            }
        } catch (Exception ignored) {
            contentUrlText.put(normalizedUrl, null);
            return null;
        } finally {
            // Runs on success and failure alike, releasing the connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Null becomes "" so callers can test isBlank without a null check.
     */
    private static String normalizeUrl(String raw) {
        if (raw == null) return "";
        return raw.trim();
    }

    /**
     * Fills only maps that are empty, leaving any language entries the file supplied untouched.
     */
    private void ensureDefaults() {
        if (title.values.isEmpty()) {
            title.put("en_us", "Title");
        }
        if (subhead.text.values.isEmpty()) {
            subhead.text.put("en_us", "Subhead");
        }
        if (contents.values.isEmpty()) {
            contents.put("en_us", "Contents");
        }
    }
}
