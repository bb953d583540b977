/*
 * Resolves Modrinth versions to a download description. fetchVersion asks for a version by id,
 * while fetchVersionByIdOrVersion falls back to listing a project's versions, filtered by loader
 * and game version, and matching the version number. parseVersion picks one file from a version
 * and keeps its URL, name, size and hashes along with the required dependencies. Every request
 * goes through get, which applies the DlcPathConfig timeouts and reports 400 and 404 as null.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.core.DlcPathConfig;
import com.google.gson.JsonArray;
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
import java.util.List;
import java.util.Locale;

/**
 * Modrinth API v2 (read-only, no key). The base URL comes from the system property
 * {@code dlc_manager.modrinth.api}, default the public service.
 */
public final class ModrinthClient {
    public static final String API_PROPERTY = "dlc_manager.modrinth.api";
    private static final String DEFAULT_API = "https://api.modrinth.com/v2";

    private ModrinthClient() {
    }

    /**
     * Returns null for a blank or unknown id. Other HTTP errors and network failures propagate.
     */
    public static ModrinthVersion fetchVersion(String versionId) throws IOException, InterruptedException {
        if (versionId == null || versionId.isBlank()) {
            return null;
        }
        JsonElement json = get("/version/" + encode(versionId.trim()));
        return json != null && json.isJsonObject() ? parseVersion(json.getAsJsonObject()) : null;
    }

    public static ModrinthVersion fetchVersionByIdOrVersion(String projectId, String versionIdOrNumber, String mcVersion, String loaderName)
            throws IOException, InterruptedException {
        // The value is first tried as a version id, so a version number costs one failed lookup
        // before the project listing is fetched.
        ModrinthVersion byId = fetchVersion(versionIdOrNumber);
        // Without a project id there is nothing to search, so the result of the id lookup,
        // possibly null, is final.
        if (byId != null || versionIdOrNumber == null || projectId == null || projectId.isBlank()) {
            return byId;
        }
        // Not a version id: match the version number among the project's versions for this game version and loader
        StringBuilder path = new StringBuilder("/project/").append(encode(projectId.trim())).append("/version");
        String separator = "?";
        if (loaderName != null && !loaderName.isBlank()) {
            // Filters are URL-encoded JSON arrays: loader "Fabric" and game version "1.20.1" give
            // ?loaders=%5B%22fabric%22%5D&game_versions=%5B%221.20.1%22%5D. Only the loader is
            // lowercased.
            path.append(separator).append("loaders=").append(encode("[\"" + loaderName.trim().toLowerCase(Locale.ROOT) + "\"]"));
            separator = "&";
        }
        if (mcVersion != null && !mcVersion.isBlank()) {
            path.append(separator).append("game_versions=").append(encode("[\"" + mcVersion.trim() + "\"]"));
        }
        JsonElement json = get(path.toString());
        if (json == null || !json.isJsonArray()) {
            return null;
        }
        for (JsonElement element : json.getAsJsonArray()) {
            // The trimmed number must match exactly, case-sensitively, and the first match in
            // response order is returned.
            if (element.isJsonObject() && versionIdOrNumber.trim().equals(string(element.getAsJsonObject(), "version_number"))) {
                return parseVersion(element.getAsJsonObject());
            }
        }
        return null;
    }

    private static ModrinthVersion parseVersion(JsonObject obj) {
        ModrinthVersion version = new ModrinthVersion();
        JsonObject file = null;
        // A missing files array counts as empty, which leaves url, name, hashes and size unset.
        JsonArray files = obj.has("files") && obj.get("files").isJsonArray() ? obj.getAsJsonArray("files") : new JsonArray();
        for (JsonElement element : files) {
            if (!element.isJsonObject()) {
                continue;
            }
            // Takes the first file object, then replaces it with each one marked primary. The last
            // primary file therefore wins, and the first file is used when none is primary.
            if (file == null || (element.getAsJsonObject().has("primary") && element.getAsJsonObject().get("primary").getAsBoolean())) {
                file = element.getAsJsonObject();
            }
        }
        if (file != null) {
            version.url = string(file, "url");
            version.fileName = string(file, "filename");
            version.size = file.has("size") ? file.get("size").getAsLong() : -1L;
            if (file.has("hashes") && file.get("hashes").isJsonObject()) {
                version.sha1 = string(file.getAsJsonObject("hashes"), "sha1");
                version.sha512 = string(file.getAsJsonObject("hashes"), "sha512");
            }
        }
        // Only dependencies of type "required" are kept, and either id may be null in the reply.
        if (obj.has("dependencies") && obj.get("dependencies").isJsonArray()) {
            for (JsonElement element : obj.getAsJsonArray("dependencies")) {
                if (element.isJsonObject() && "required".equals(string(element.getAsJsonObject(), "dependency_type"))) {
                    ModrinthDependency dependency = new ModrinthDependency();
                    dependency.projectId = string(element.getAsJsonObject(), "project_id");
                    dependency.versionId = string(element.getAsJsonObject(), "version_id");
                    version.requiredDependencies.add(dependency);
                }
            }
        }
        return version;
    }

    private static JsonElement get(String path) throws IOException, InterruptedException {
        String base = System.getProperty(API_PROPERTY, DEFAULT_API);
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofMillis(DlcPathConfig.getTaskTimeoutMs()))
                .header("User-Agent", "DLC-Manager")
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<String> response;
        try (HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofMillis(DlcPathConfig.getConnectTimeoutMs()))
                .build()) {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        // An unknown (or malformed) id is not found
        if (response.statusCode() == 404 || response.statusCode() == 400) {
            return null;
        }
        if (response.statusCode() >= 400) {
            throw new IOException("modrinth http " + response.statusCode() + " @ " + path);
        }
        // A body that is not JSON makes the parser throw.
        return JsonParser.parseString(response.body());
    }

    private static String string(JsonObject obj, String key) {
        JsonElement element = obj.get(key);
        // Numeric values come back in their text form.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String encode(String value) {
        // Spaces become %20 instead of the '+' that URLEncoder writes, which suits path segments
        // and query values alike.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Fields stay null, and size stays -1, when the reply lacks them. requiredDependencies is
     * never null but may be empty.
     */
    public static final class ModrinthVersion {
        public String url;
        public String fileName;
        public String sha1;
        public String sha512;
        public long size = -1L;
        public final List<ModrinthDependency> requiredDependencies = new ArrayList<>();
    }

    public static final class ModrinthDependency {
        public String projectId;
        public String versionId;
    }
}
