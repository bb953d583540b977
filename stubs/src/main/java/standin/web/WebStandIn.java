// Stand-in for the outside web services (file hosts, Modrinth API v2, CurseForge core API v1, GitHub/Gitea/GitLab releases): serves a data folder on 127.0.0.1.
package standin.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Data folder layout:
 * <pre>
 * files/PATH                               -> /files/PATH (HEAD, Content-Length, Content-Disposition, byte ranges)
 * modrinth/PROJECT/VERSION/version.json    -> /v2/version/VERSION, /v2/project/PROJECT/version?loaders=&amp;game_versions=
 *                                             (version.json: version_number, game_versions, loaders, dependencies; the file beside it)
 * curseforge/MOD/FILE/file.json            -> /v1/mods/MOD/files/FILE, /v1/mods/MOD/files?gameVersion=&amp;modLoaderType=
 *                                             (file.json: displayName, fileDate, gameVersions; the file beside it)
 * releases/OWNER/REPO/TAG/                 -> /api/v5/repos/OWNER/REPO/releases, /repos/OWNER/REPO/releases (GitHub/Gitea shape),
 *                                             /api/v4/projects/OWNER%2FREPO/releases (GitLab shape); assets = the files, notes.md = body
 * </pre>
 * Files of the APIs are downloaded from /cdn/modrinth/..., /cdn/curseforge/..., /cdn/releases/...
 */
public final class WebStandIn implements AutoCloseable {
    private static final Gson GSON = new Gson();
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    // CurseForge modLoaderType numbers and the loader names that CurseForge lists among a file's gameVersions
    private static final Map<String, String> LOADER_TYPES = Map.of("1", "forge", "4", "fabric", "5", "quilt", "6", "neoforge");

    private final Path data;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    private WebStandIn(Path data) {
        this.data = data.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 5) {
            System.err.println("usage: WebStandIn DATA PORT [HTTPS_PORT KEYSTORE PASSWORD]");
            System.exit(2);
        }
        WebStandIn web = args.length == 2
                ? start(Path.of(args[0]), Integer.parseInt(args[1]))
                : start(Path.of(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), Path.of(args[3]), args[4].toCharArray());
        System.out.println("[web-standin] serving " + web.data + " on http://127.0.0.1:" + web.port()
                + (web.servers.size() > 1 ? " and https://127.0.0.1:" + web.httpsPort() : ""));
    }

    /** HTTP on 127.0.0.1:port (0 = any free port). */
    public static WebStandIn start(Path data, int port) throws IOException {
        WebStandIn web = new WebStandIn(data);
        // Binds the loopback address only, over plain HTTP; HTTPS is served only when the
        // five-argument start adds its listener, while the public APIs answer over HTTPS on their
        // own hosts.
        web.listen(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        return web;
    }

    /** HTTP on port and HTTPS on httpsPort with the key in the keystore (PKCS12 or JKS). */
    public static WebStandIn start(Path data, int port, int httpsPort, Path keystore, char[] password) throws Exception {
        WebStandIn web = start(data, port);
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(KeyStore.getInstance(keystore.toFile(), password), password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            web.listen(https);
            return web;
        } catch (Exception ex) {
            web.close();
            throw ex;
        }
    }

    public int port() {
        return servers.get(0).getAddress().getPort();
    }

    public int httpsPort() {
        return servers.get(1).getAddress().getPort();
    }

    @Override
    public void close() {
        servers.forEach(server -> server.stop(0));
        executor.shutdownNow();
    }

    private void listen(HttpServer server) {
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        servers.add(server);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            route(exchange);
        } catch (RuntimeException ex) {
            System.err.println("[web-standin] " + exchange.getRequestURI() + ": " + ex);
        }
    }

    /**
     * Reads no request header except Range and Host, so an API key such as CurseForge's x-api-key
     * is neither needed nor checked, and every method other than HEAD is answered as a GET.
     */
    private void route(HttpExchange exchange) throws IOException {
        List<String> p = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                p.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
            }
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        // Download URLs are built from the client's Host header, so they point back at this server
        // instead of a separate CDN host.
        String base = (exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host");
        int n = p.size();
        if (n > 1 && p.get(0).equals("files")) {
            sendFile(exchange, resolve("files", p.subList(1, n)));
        } else if (n > 2 && p.get(0).equals("cdn")) {
            sendFile(exchange, resolve(p.get(1), p.subList(2, n)));
        } else if (n == 3 && p.get(0).equals("v2") && p.get(1).equals("version")) {
            JsonObject version = modrinthVersions(null, base).stream()
                    .filter(v -> v.get("id").getAsString().equals(p.get(2))).findFirst().orElse(null);
            sendJson(exchange, version);
        } else if (n == 4 && p.get(0).equals("v2") && p.get(1).equals("project") && p.get(3).equals("version")) {
            // Project and version ids are folder names; a Modrinth project slug is not looked up,
            // so only the exact folder name matches.
            List<JsonObject> versions = modrinthVersions(p.get(2), base);
            versions.removeIf(v -> !matchesAll(v.get("loaders"), query.get("loaders")) || !matchesAll(v.get("game_versions"), query.get("game_versions")));
            sendJson(exchange, versions.isEmpty() && !Files.isDirectory(resolve("modrinth", p.subList(2, 3))) ? null : GSON.toJsonTree(versions));
        } else if (n == 5 && p.get(0).equals("v1") && p.get(1).equals("mods") && p.get(3).equals("files")) {
            Path dir = resolve("curseforge", List.of(p.get(2), p.get(4)));
            sendJson(exchange, Files.isRegularFile(dir.resolve("file.json")) ? wrap(curseForgeFile(dir, base), null) : null);
        } else if (n == 4 && p.get(0).equals("v1") && p.get(1).equals("mods") && p.get(3).equals("files")) {
            // Ignores index and pageSize: every matching file comes back in one page, whose
            // pageSize and counts all equal the number of files, where CurseForge splits results
            // into pages.
            sendJson(exchange, curseForgeFiles(resolve("curseforge", p.subList(2, 3)), query, base));
        } else if ((n == 4 && p.get(0).equals("repos") || n == 6 && p.subList(0, 3).equals(List.of("api", "v5", "repos"))) && p.get(n - 1).equals("releases")) {
            // GitHub's page and per_page parameters are ignored, and every release comes back at
            // once.
            sendJson(exchange, releases(p.subList(n - 3, n - 1), false, base));
        } else if (n == 5 && p.subList(0, 3).equals(List.of("api", "v4", "projects")) && p.get(4).equals("releases")) {
            sendJson(exchange, releases(List.of(p.get(3).split("/")), true, base));
        } else {
            sendJson(exchange, null);
        }
    }

    // A path inside the data folder (never outside it)
    private Path resolve(String area, List<String> segments) {
        Path path = data.resolve(area);
        for (String segment : segments) {
            path = path.resolve(segment);
        }
        path = path.normalize();
        if (!path.startsWith(data)) {
            throw new IllegalArgumentException("outside the data folder: " + path);
        }
        return path;
    }

    private void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            sendJson(exchange, null);
            return;
        }
        long total = Files.size(file);
        long start = 0;
        long end = total - 1;
        int status = 200;
        var headers = exchange.getResponseHeaders();
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // Only a single range matches the pattern; a header with several ranges, such as
        // bytes=0-9,20-29, does not match, and the whole file is sent with 200.
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, total - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                end = m.group(2).isEmpty() ? total - 1 : Math.min(total - 1, Long.parseLong(m.group(2)));
            }
            if (start > end) {
                headers.set("Content-Range", "bytes */" + total);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        long length = end - start + 1;
        headers.set("Accept-Ranges", "bytes");
        headers.set("Content-Type", "application/octet-stream");
        headers.set("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
        if (exchange.getRequestMethod().equals("HEAD")) {
            headers.set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (FileChannel channel = FileChannel.open(file); OutputStream out = exchange.getResponseBody()) {
            channel.transferTo(start, length, Channels.newChannel(out));
        }
    }

    private static void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        byte[] body = (json == null ? "{\"error\":\"not_found\"}" : GSON.toJson(json)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(json == null ? 404 : 200, -1);
            return;
        }
        exchange.sendResponseHeaders(json == null ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
    }

    // Modrinth version objects (of one project, or of all), newest first
    private List<JsonObject> modrinthVersions(String projectId, String base) throws IOException {
        List<JsonObject> versions = new ArrayList<>();
        for (Path dir : children(projectId == null ? data.resolve("modrinth") : resolve("modrinth", List.of(projectId)))) {
            for (Path versionDir : projectId == null ? children(dir) : List.of(dir)) {
                Path meta = versionDir.resolve("version.json");
                if (!Files.isRegularFile(meta)) {
                    continue;
                }
                JsonObject version = readJson(meta);
                version.addProperty("id", versionDir.getFileName().toString());
                version.addProperty("project_id", versionDir.getParent().getFileName().toString());
                JsonArray files = new JsonArray();
                for (Path file : payloads(versionDir, "version.json")) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("url", base + "/cdn/" + urlPath(file));
                    entry.addProperty("filename", file.getFileName().toString());
                    entry.addProperty("size", Files.size(file));
                    // The first file in name order is marked primary, instead of the file chosen
                    // on Modrinth.
                    entry.addProperty("primary", files.isEmpty());
                    JsonObject hashes = new JsonObject();
                    hashes.addProperty("sha1", hash(file, "SHA-1"));
                    hashes.addProperty("sha512", hash(file, "SHA-512"));
                    entry.add("hashes", hashes);
                    files.add(entry);
                }
                version.add("files", files);
                versions.add(version);
            }
        }
        versions.sort(Comparator.comparing((JsonObject v) -> v.has("date_published") ? v.get("date_published").getAsString() : "").reversed());
        return versions;
    }

    // A Modrinth query filter is a JSON array; every value must be among the version's values
    private static boolean matchesAll(JsonElement values, String filter) {
        if (filter == null) {
            return true;
        }
        for (JsonElement wanted : JsonParser.parseString(filter).getAsJsonArray()) {
            if (values == null || !values.isJsonArray() || !values.getAsJsonArray().contains(wanted)) {
                return false;
            }
        }
        return true;
    }

    private JsonObject curseForgeFile(Path dir, String base) throws IOException {
        JsonObject meta = readJson(dir.resolve("file.json"));
        Path file = payloads(dir, "file.json").get(0);
        // Only these fields are filled; fields of CurseForge's file object such as releaseType and
        // dependencies are absent.
        JsonObject out = new JsonObject();
        out.addProperty("id", Long.parseLong(dir.getFileName().toString()));
        out.addProperty("modId", Long.parseLong(dir.getParent().getFileName().toString()));
        out.add("displayName", meta.get("displayName"));
        out.addProperty("fileName", file.getFileName().toString());
        out.add("fileDate", meta.get("fileDate"));
        out.addProperty("fileLength", Files.size(file));
        out.addProperty("downloadUrl", base + "/cdn/" + urlPath(file));
        out.add("gameVersions", meta.has("gameVersions") ? meta.get("gameVersions") : new JsonArray());
        JsonArray hashes = new JsonArray();
        hashes.add(hashEntry(hash(file, "SHA-1"), 1));
        hashes.add(hashEntry(hash(file, "MD5"), 2));
        out.add("hashes", hashes);
        return out;
    }

    private JsonElement curseForgeFiles(Path modDir, Map<String, String> query, String base) throws IOException {
        if (!Files.isDirectory(modDir)) {
            return null;
        }
        String loader = query.get("modLoaderType") == null ? null : LOADER_TYPES.getOrDefault(query.get("modLoaderType"), "?");
        JsonArray list = new JsonArray();
        List<JsonObject> files = new ArrayList<>();
        for (Path dir : children(modDir)) {
            if (Files.isRegularFile(dir.resolve("file.json"))) {
                JsonObject file = curseForgeFile(dir, base);
                List<String> gameVersions = new ArrayList<>();
                file.getAsJsonArray("gameVersions").forEach(v -> gameVersions.add(v.getAsString().toLowerCase()));
                if ((query.get("gameVersion") == null || gameVersions.contains(query.get("gameVersion").toLowerCase()))
                        && (loader == null || gameVersions.contains(loader))) {
                    files.add(file);
                }
            }
        }
        files.sort(Comparator.comparing((JsonObject f) -> f.has("fileDate") ? f.get("fileDate").getAsString() : "").reversed());
        files.forEach(list::add);
        JsonObject pagination = new JsonObject();
        pagination.addProperty("index", 0);
        pagination.addProperty("pageSize", files.size());
        pagination.addProperty("resultCount", files.size());
        pagination.addProperty("totalCount", files.size());
        return wrap(list, pagination);
    }

    // Releases of DATA/releases/<namespace path>/<tag>/ (a tag with '/' is nested folders: each folder holding files is a tag)
    private JsonElement releases(List<String> repoPath, boolean gitlab, String base) throws IOException {
        Path repoDir = resolve("releases", repoPath);
        if (!Files.isDirectory(repoDir)) {
            return null;
        }
        JsonArray releases = new JsonArray();
        List<Path> tags;
        try (Stream<Path> walk = Files.walk(repoDir)) {
            // Tags are ordered by folder path in reverse, not by date, so a tag 2.0 is listed
            // before 1.9, and 1.9 before 1.10.
            tags = walk.filter(Files::isRegularFile).map(Path::getParent).filter(dir -> !dir.equals(repoDir))
                    .distinct().sorted(Comparator.reverseOrder()).toList();
        }
        for (Path tagDir : tags) {
            JsonObject release = new JsonObject();
            String tag = repoDir.relativize(tagDir).toString().replace('\\', '/');
            release.addProperty("tag_name", tag);
            release.addProperty("name", tag);
            Path notes = tagDir.resolve("notes.md");
            // The body comes only from notes.md; fields of the real release objects such as ids
            // and dates are absent.
            release.addProperty(gitlab ? "description" : "body", Files.isRegularFile(notes) ? Files.readString(notes) : "");
            JsonArray assets = new JsonArray();
            for (Path file : payloads(tagDir, "notes.md")) {
                JsonObject asset = new JsonObject();
                String url = base + "/cdn/" + urlPath(file);
                asset.addProperty("name", file.getFileName().toString());
                asset.addProperty(gitlab ? "direct_asset_url" : "browser_download_url", url);
                asset.addProperty("url", url);
                assets.add(asset);
            }
            if (gitlab) {
                JsonObject links = new JsonObject();
                links.add("links", assets);
                release.add("assets", links);
            } else {
                release.addProperty("draft", false);
                release.add("assets", assets);
            }
            releases.add(release);
        }
        return releases;
    }

    private static List<Path> children(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> stream = Files.list(dir)) {
            return new ArrayList<>(stream.sorted().toList());
        }
    }

    // The served files of a folder: its regular files except the metadata file
    private static List<Path> payloads(Path dir, String metaName) throws IOException {
        List<Path> files = children(dir);
        files.removeIf(file -> !Files.isRegularFile(file) || file.getFileName().toString().equals(metaName));
        return files;
    }

    private String urlPath(Path file) {
        StringBuilder path = new StringBuilder();
        for (Path segment : data.relativize(file)) {
            path.append(path.isEmpty() ? "" : "/").append(URLEncoder.encode(segment.toString(), StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return path.toString();
    }

    private static JsonObject readJson(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private static JsonObject wrap(JsonElement data, JsonObject pagination) {
        JsonObject out = new JsonObject();
        out.add("data", data);
        if (pagination != null) {
            out.add("pagination", pagination);
        }
        return out;
    }

    private static JsonObject hashEntry(String value, int algo) {
        JsonObject entry = new JsonObject();
        entry.addProperty("value", value);
        entry.addProperty("algo", algo);
        return entry;
    }

    private static String hash(Path file, String algorithm) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            try (var in = new java.security.DigestInputStream(Files.newInputStream(file), digest)) {
                in.transferTo(OutputStream.nullOutputStream());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new java.util.HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
