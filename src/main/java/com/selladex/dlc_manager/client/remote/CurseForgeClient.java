/*
 * Looks up mod files on CurseForge over HTTP and reduces the JSON replies to CurseForgeFile
 * records. An all-digit file reference is fetched directly by id. Other references, and the
 * latest-file query, go through fetchFiles, which lists up to 50 files filtered by game version
 * and loader and sorts them newest first. Every request passes through get, which adds the
 * optional key header, applies the DlcPathConfig timeouts and turns 404 into null.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.core.DlcPathConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * CurseForge core API v1. The base URL and the API key come from the system properties
 * {@code dlc_manager.curseforge.api} (default the public service) and {@code dlc_manager.curseforge.key} (default none).
 */
public final class CurseForgeClient {
    /**
     * These property names are read on every request, so a change takes effect on the next call.
     */
    public static final String API_PROPERTY = "dlc_manager.curseforge.api";
    public static final String KEY_PROPERTY = "dlc_manager.curseforge.key";
    private static final String DEFAULT_API = "https://api.curseforge.com";

    private CurseForgeClient() {
    }

    /**
     * Returns null for blank input, an unknown file id or no matching version; network failures
     * and HTTP errors other than 404 propagate. "4567890" is fetched as a file id, while "1.2.0"
     * is matched against file names.
     */
    public static CurseForgeFile fetchFileByIdOrVersion(String projectId, String fileIdOrVersion, String mcVersion, String loaderName)
            throws IOException, InterruptedException {
        if (projectId == null || projectId.isBlank() || fileIdOrVersion == null || fileIdOrVersion.isBlank()) {
            return null;
        }
        String value = fileIdOrVersion.trim();
        if (value.chars().allMatch(Character::isDigit)) {
            JsonElement json = get("/v1/mods/" + encode(projectId.trim()) + "/files/" + value);
            return json != null && json.isJsonObject() && json.getAsJsonObject().has("data")
                    ? parseFile(json.getAsJsonObject().getAsJsonObject("data")) : null;
        }
        // A version: the newest file for this game version and loader whose name is (or else contains) it
        List<CurseForgeFile> files = fetchFiles(projectId, mcVersion, loaderName);
        // An exact, case-insensitive match on display name or file name wins over any partial
        // match. The list is newest first, so the newest match is returned.
        for (CurseForgeFile file : files) {
            if (value.equalsIgnoreCase(file.displayName) || value.equalsIgnoreCase(file.fileName)) {
                return file;
            }
        }
        // The fallback substring match is case-sensitive.
        for (CurseForgeFile file : files) {
            if ((file.displayName != null && file.displayName.contains(value)) || (file.fileName != null && file.fileName.contains(value))) {
                return file;
            }
        }
        return null;
    }

    public static CurseForgeFile fetchLatestFile(String projectId, String mcVersion, String loaderName) throws IOException, InterruptedException {
        if (projectId == null || projectId.isBlank()) {
            return null;
        }
        List<CurseForgeFile> files = fetchFiles(projectId, mcVersion, loaderName);
        // After the sort in fetchFiles the first element is the newest; the result is null when
        // nothing matches the filters.
        return files.isEmpty() ? null : files.get(0);
    }

    // The project's files for the game version and loader, newest first
    private static List<CurseForgeFile> fetchFiles(String projectId, String mcVersion, String loaderName) throws IOException, InterruptedException {
        // Only the first page of 50 is requested, so older files beyond it are never considered.
        StringBuilder path = new StringBuilder("/v1/mods/").append(encode(projectId.trim())).append("/files?pageSize=50");
        if (mcVersion != null && !mcVersion.isBlank()) {
            path.append("&gameVersion=").append(encode(mcVersion.trim()));
        }
        int loaderType = loaderType(loaderName);
        // Zero means an absent or unrecognised loader, and the filter is then left out.
        if (loaderType > 0) {
            path.append("&modLoaderType=").append(loaderType);
        }
        List<CurseForgeFile> files = new ArrayList<>();
        JsonElement json = get(path.toString());
        if (json != null && json.isJsonObject() && json.getAsJsonObject().has("data") && json.getAsJsonObject().get("data").isJsonArray()) {
            for (JsonElement element : json.getAsJsonObject().getAsJsonArray("data")) {
                if (element.isJsonObject()) {
                    files.add(parseFile(element.getAsJsonObject()));
                }
            }
        }
        // Dates compare as text, which orders them by time as long as they share one fixed-width
        // timestamp format. Files without a date sort last.
        files.sort(Comparator.comparing((CurseForgeFile file) -> file.fileDate == null ? "" : file.fileDate).reversed());
        return files;
    }

    private static int loaderType(String loaderName) {
        if (loaderName == null) {
            return 0;
        }
        // Names are trimmed and lowercased first, so " NeoForge " gives 6.
        return switch (loaderName.trim().toLowerCase(Locale.ROOT)) {
            case "forge" -> 1;
            case "fabric" -> 4;
            case "quilt" -> 5;
            case "neoforge" -> 6;
            default -> 0;
        };
    }

    private static CurseForgeFile parseFile(JsonObject data) {
        CurseForgeFile file = new CurseForgeFile();
        file.id = string(data, "id");
        file.url = string(data, "downloadUrl");
        file.fileName = string(data, "fileName");
        file.displayName = string(data, "displayName");
        file.fileDate = string(data, "fileDate");
        // -1 marks an unknown length, matching the field default.
        file.size = data.has("fileLength") ? data.get("fileLength").getAsLong() : -1L;
        if (data.has("hashes") && data.get("hashes").isJsonArray()) {
            for (JsonElement element : data.getAsJsonArray("hashes")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                String algo = string(element.getAsJsonObject(), "algo");
                // algo 1 = SHA-1, 2 = MD5
                if ("1".equals(algo)) {
                    file.sha1 = string(element.getAsJsonObject(), "value");
                } else if ("2".equals(algo)) {
                    file.md5 = string(element.getAsJsonObject(), "value");
                }
            }
        }
        return file;
    }

    private static JsonElement get(String path) throws IOException, InterruptedException {
        String base = System.getProperty(API_PROPERTY, DEFAULT_API);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofMillis(DlcPathConfig.getTaskTimeoutMs()))
                .header("User-Agent", "DLC-Manager")
                .header("Accept", "application/json")
                .GET();
        String key = System.getProperty(KEY_PROPERTY, "");
        // The x-api-key header is sent only when the key property is set and not blank.
        if (!key.isBlank()) {
            request.header("x-api-key", key);
        }
        HttpResponse<String> response;
        // A new HttpClient is built for each request and closed by try-with-resources once the
        // response has been received.
        try (HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofMillis(DlcPathConfig.getConnectTimeoutMs()))
                .build()) {
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }
        // 404 means not found and gives null. Any other status of 400 or more throws with the
        // status and path, and a body that is not JSON throws from the parser.
        if (response.statusCode() == 404) {
            return null;
        }
        if (response.statusCode() >= 400) {
            throw new IOException("curseforge http " + response.statusCode() + " @ " + path);
        }
        return JsonParser.parseString(response.body());
    }

    private static String string(JsonObject obj, String key) {
        JsonElement element = obj.get(key);
        // getAsString turns numeric JSON values into text, which is why ids come back as strings
        // and algo codes are compared with "1" and "2".
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String encode(String value) {
        // URLEncoder writes spaces as '+', which is form encoding. Replacing them with %20 keeps
        // spaces correct in both paths and query values.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Filled by parseFile. A field stays null when the reply lacks it, and size stays -1.
     */
    public static final class CurseForgeFile {
        public String id;
        public String url;
        public String fileName;
        public String displayName;
        public String fileDate;
        public String sha1;
        public String md5;
        public long size = -1L;
    }
}
