/*
 * Runs a JSON-over-TCP management service inside the Minecraft server for the DLC manager, with
 * one JSON object per line. start() launches a daemon accept thread that binds the configured port
 * and hands each connection to a cached pool. On that pool, handleClient requires a successful
 * "hello" first, then dispatches each request on its "type" field to a handler that answers with
 * JSON lines. Push and upload state and staged toggles live in local variables of handleClient, so
 * they belong to one connection. RUNNING, the socket, the pool and currentServer are static state
 * shared between the server side, which calls start, stop and updateServerStatus, and the client
 * threads.
 */
package com.selladex.dlc_manager.server;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.client.server.DlcServerRemoteStatus;
import com.selladex.dlc_manager.client.server.DlcServerRequiredItem;
import com.selladex.dlc_manager.client.server.DlcServerRequiredStatus;
import com.selladex.dlc_manager.client.server.DlcServerUpdateInfo;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.ApplyMode;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcTmpPaths;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public class DlcServerService {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Size in bytes (64 KiB) of the raw data in each file_download_chunk before Base64 encoding,
     * and of the copy buffer in zipDirectory.
     */
    private static final int FILE_CHUNK_SIZE = 64 * 1024;

    /**
     * True while the accept loop should keep running. acceptLoop resets it to false in its finally
     * block whenever the loop ends, so a later start() can run again.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * Assigned by the accept thread only after the bind succeeds and cleared when the loop ends,
     * so it can still be null just after start() returns.
     */
    private static ServerSocket serverSocket;
    private static Thread acceptThread;
    private static ExecutorService clientPool;
    /**
     * Volatile because updateServerStatus writes it from the server side while pool threads read
     * it in isPlayerOp, handleServerRestart and executeServerCommand.
     */
    private static volatile MinecraftServer currentServer;

    /**
     * Does nothing when server support is disabled in config. A set RUNNING flag with an open
     * socket means the service is already up. A set flag without an open socket is treated as
     * stale and cleared, so the service starts again. The port is bound later on the accept
     * thread, so the log line reports the intended port, not a successful bind.
     */
    public static void start() {
        if (!DlcPathConfig.isServerSupportOnServer()) {
            LOGGER.info("[dlc-manager] server support disabled; skip server manager TCP start");
            return;
        }
        if (RUNNING.get()) {
            if (serverSocket != null && !serverSocket.isClosed()) {
                return;
            }
            RUNNING.set(false);
        }
        if (RUNNING.get()) {
            return;
        }
        RUNNING.set(true);
        // Daemon threads, so neither client handlers nor the accept thread keep the JVM alive once
        // the server shuts down.
        clientPool = java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dlc-manager-server-client");
            t.setDaemon(true);
            return t;
        });
        acceptThread = new Thread(DlcServerService::acceptLoop, "dlc-manager-server");
        acceptThread.setDaemon(true);
        acceptThread.start();
        LOGGER.info("[dlc-manager] server manager TCP starting on port {}", DlcPathConfig.getServerPort());
    }

    /**
     * RUNNING is cleared first because closing the socket makes the blocked accept() throw, and
     * acceptLoop logs that failure only while RUNNING is still true. Closing the socket, not the
     * interrupt, is what ends a blocked accept(). shutdownNow interrupts running client tasks and
     * drops queued ones.
     */
    public static void stop() {
        RUNNING.set(false);
        if (acceptThread != null) {
            acceptThread.interrupt();
            acceptThread = null;
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
        if (clientPool != null) {
            clientPool.shutdownNow();
            clientPool = null;
        }
    }

    /**
     * Records the server for later commands, even when it is null, then adds the DLC version label
     * to the MOTD shown in the status ping. Example: MOTD "Welcome" with label "1.4+7" becomes
     * "Welcome\n1.4+7". A later call finds "1.4+7" already in the text and leaves it unchanged, so
     * repeated calls never stack the label. A blank MOTD is replaced by the label alone.
     */
    public static void updateServerStatus(MinecraftServer server) {
        if (!DlcPathConfig.isServerSupportOnServer()) {
            return;
        }
        currentServer = server;
        if (server == null) {
            return;
        }
        String versionLabel = getServerVersionLabel();
        if (versionLabel == null || versionLabel.isBlank()) {
            return;
        }
        String base = server.getMotd();
        String updated;
        if (base == null || base.isBlank()) {
            updated = versionLabel;
        } else if (base.contains(versionLabel)) {
            updated = base;
        } else {
            updated = base + "\n" + versionLabel;
        }
        // The status setter is looked up reflectively; failures are ignored.
        try {
            Object status = server.getStatus();
            if (status == null) {
                return;
            }
            Method setDescription = status.getClass().getMethod("setDescription", Component.class);
            setDescription.invoke(status, Component.literal(updated));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds "base+dlc" from the version data loaded from the DLC root; for example, base "1.20"
     * and dlc "3" give "1.20+3". It returns an empty string when support is off, no version is
     * loaded, or either part is null or blank, and updateServerStatus treats that as nothing to
     * add.
     */
    public static String getServerVersionLabel() {
        if (!DlcPathConfig.isServerSupportOnServer()) {
            return "";
        }
        Path dlcRoot = DlcPathConfig.getDlcRoot();
        var version = DlcUpdateVersion.load(dlcRoot);
        if (version == null) {
            return "";
        }
        String base = version.getBase();
        String dlc = version.getDlc();
        if (base == null || base.isBlank() || dlc == null || dlc.isBlank()) {
            return "";
        }
        return base + "+" + dlc;
    }

    /**
     * The ServerSocket is opened in try-with-resources on this thread. A bind failure, such as a
     * port already in use, lands in the catch and is logged, and the socket is closed whenever the
     * loop exits. Each accepted client runs on the pool; if stop() has already cleared the pool,
     * the new connection is closed at once.
     */
    private static void acceptLoop() {
        try (ServerSocket socket = new ServerSocket(DlcPathConfig.getServerPort())) {
            serverSocket = socket;
            while (RUNNING.get()) {
                // Blocks until a client connects, or until stop() closes the socket and so raises
                // the IOException that ends the loop.
                Socket client = socket.accept();
                if (clientPool != null) {
                    clientPool.submit(() -> handleClient(client));
                } else {
                    client.close();
                }
            }
        } catch (IOException e) {
            // During stop() RUNNING is already false, so the expected exception from closing the
            // socket is not logged as a failure.
            if (RUNNING.get()) {
                LOGGER.warn("[dlc-manager] server manager TCP failed", e);
            }
        } finally {
            // Resetting here, not only in stop(), lets start() run again after the loop dies on
            // its own, for example after a failed bind.
            RUNNING.set(false);
            serverSocket = null;
        }
    }

    /**
     * Each request and each response is a single UTF-8 line of JSON. A "lang" field sent as a
     * primitive on any request is remembered for the rest of the connection and passed to the
     * remote and required handlers. pendingState, pushState and uploadState exist only for this
     * connection, so two clients never see each other's staged toggles or transfers. End of stream
     * or an IOException ends the loop, and try-with-resources then closes the socket and both
     * streams.
     */
    private static void handleClient(Socket socket) {
        try (socket;
             BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))) {
            boolean authed = false;
            String clientLang = null;
            Map<String, Boolean> pendingState = new HashMap<>();
            PushState pushState = null;
            UploadState uploadState = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                // A line that parses to JSON null, or an object without "type", gets an "invalid
                // request" error and the connection stays open.
                JsonObject root = GSON.fromJson(line, JsonObject.class);
                if (root == null || !root.has("type")) {
                    writeError(writer, "invalid request");
                    continue;
                }
                String type = root.get("type").getAsString();
                if (root.has("lang") && root.get("lang").isJsonPrimitive()) {
                    clientLang = root.get("lang").getAsString();
                }
                // A failed hello ends the connection right after its reply. A successful one sets
                // authed for every later request on this socket.
                if ("hello".equals(type)) {
                    authed = handleHello(root, writer);
                    if (!authed) {
                        break;
                    }
                    continue;
                }
                // Until hello succeeds, every other type gets "unauthorized" but the connection
                // stays open, so the client can still send hello.
                if (!authed) {
                    writeError(writer, "unauthorized");
                    continue;
                }
                if ("list".equals(type)) {
                    writeList(writer);
                    continue;
                }
                if ("remote_list".equals(type)) {
                    handleRemoteList(writer, clientLang);
                    continue;
                }
                if ("remote_download_start".equals(type)) {
                    handleRemoteDownloadStart(root, writer, clientLang);
                    continue;
                }
                if ("remote_download_status".equals(type)) {
                    handleRemoteDownloadStatus(writer, clientLang);
                    continue;
                }
                if ("remote_download".equals(type)) {
                    handleRemoteDownload(writer);
                    continue;
                }
                if ("required_list".equals(type)) {
                    handleRequiredList(writer, clientLang);
                    continue;
                }
                if ("required_download_start".equals(type)) {
                    handleRequiredDownloadStart(root, writer, clientLang);
                    continue;
                }
                if ("required_download_status".equals(type)) {
                    handleRequiredDownloadStatus(writer, clientLang);
                    continue;
                }
                if ("required_download_cancel".equals(type)) {
                    handleRequiredDownloadCancel(writer);
                    continue;
                }
                if ("required_uninstall".equals(type)) {
                    handleRequiredUninstall(root, writer);
                    continue;
                }
                if ("required_apply".equals(type)) {
                    handleRequiredApply(root, writer);
                    continue;
                }
                if ("update_state".equals(type)) {
                    writeUpdateState(writer);
                    continue;
                }
                if ("update_list".equals(type)) {
                    writeUpdateList(writer);
                    continue;
                }
                if ("update_apply".equals(type)) {
                    handleUpdateApply(root, writer);
                    continue;
                }
                if ("update_rollback".equals(type)) {
                    handleUpdateRollback(root, writer);
                    continue;
                }
                if ("update_import".equals(type)) {
                    handleUpdateImport(root, writer);
                    continue;
                }
                if ("update_import_url".equals(type)) {
                    handleUpdateImportUrl(root, writer);
                    continue;
                }
                // "set" only stages a toggle and nothing changes on disk until "apply". After
                // apply the staged map is emptied, so the next batch starts fresh.
                if ("set".equals(type)) {
                    handleSet(root, pendingState, writer);
                    continue;
                }
                if ("apply".equals(type)) {
                    handleApply(pendingState, writer);
                    pendingState.clear();
                    continue;
                }
                // A new push_init replaces any earlier push state on this connection. push_chunk
                // sends no reply. push_finish reports the result and clears the state whether or
                // not it succeeded.
                if ("push_init".equals(type)) {
                    pushState = handlePushInit(root, writer);
                    continue;
                }
                if ("push_chunk".equals(type)) {
                    handlePushChunk(root, pushState, writer);
                    continue;
                }
                if ("push_finish".equals(type)) {
                    handlePushFinish(pushState, writer);
                    pushState = null;
                    continue;
                }
                if ("file_list".equals(type)) {
                    handleFileList(root, writer);
                    continue;
                }
                if ("file_delete".equals(type)) {
                    handleFileDelete(root, writer);
                    continue;
                }
                // Uploads follow the push pattern. On an invalid path, init returns null state,
                // which makes later chunks no-ops and makes finish answer ok false.
                if ("file_upload_init".equals(type)) {
                    uploadState = handleFileUploadInit(root, writer);
                    continue;
                }
                if ("file_upload_chunk".equals(type)) {
                    handleFileUploadChunk(root, uploadState, writer);
                    continue;
                }
                if ("file_upload_finish".equals(type)) {
                    handleFileUploadFinish(uploadState, writer);
                    uploadState = null;
                    continue;
                }
                if ("file_download_init".equals(type)) {
                    handleFileDownload(root, writer);
                    continue;
                }
                if ("config_get".equals(type)) {
                    handleConfigGet(writer);
                    continue;
                }
                if ("config_set".equals(type)) {
                    handleConfigSet(root, writer);
                    continue;
                }
                if ("rcon_info".equals(type)) {
                    handleRconInfo(writer);
                    continue;
                }
                if ("rcon_get".equals(type)) {
                    handleRconGet(writer);
                    continue;
                }
                if ("rcon_set".equals(type)) {
                    handleRconSet(root, writer);
                    continue;
                }
                if ("rcon_exec".equals(type)) {
                    handleRconExec(root, writer);
                    continue;
                }
                if ("server_restart".equals(type)) {
                    handleServerRestart(writer);
                    continue;
                }
                // A type not matched above gets this error, and the loop moves on to the next
                // line.
                writeError(writer, "unknown request");
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Grants access from the password alone. When a non-blank password is configured, the provided
     * one must match it exactly. When none is configured, only a missing or blank provided
     * password passes, so "x" is rejected. Player and uuid appear in the log line. The method
     * returns the same flag it sends as "ok".
     */
    private static boolean handleHello(JsonObject root, BufferedWriter writer) throws IOException {
        String expected = DlcPathConfig.getServerPassword();
        String provided = root.has("password") ? root.get("password").getAsString() : "";
        String player = root.has("player") ? root.get("player").getAsString() : "";
        String uuid = root.has("uuid") ? root.get("uuid").getAsString() : "";
        boolean passOk = expected != null && !expected.isBlank()
                ? expected.equals(provided)
                : provided == null || provided.isBlank();
        boolean opOk = (player != null && !player.isBlank()) || (uuid != null && !uuid.isBlank());
        boolean ok = passOk;
        JsonObject response = new JsonObject();
        response.addProperty("type", "hello");
        response.addProperty("ok", ok);
        if (!ok) {
            String reason = !passOk ? "password" : "op";
            response.addProperty("reason", reason);
            LOGGER.info("[dlc-manager] server manager auth failed: reason={} player={} uuid={}", reason, player, uuid);
        } else {
            LOGGER.info("[dlc-manager] server manager connected: player={} uuid={}", player, uuid);
        }
        writeLine(writer, response);
        return ok;
    }

    /**
     * Looks up an online player first by UUID, ignoring a malformed UUID string, then by name if
     * that found nobody. The player counts as an operator if they are in the ops list or hold
     * permission level 4. With no recorded server or no matching player the result is false.
     */
    private static boolean isPlayerOp(String player, String uuid) {
        MinecraftServer server = currentServer;
        if (server == null) {
            return false;
        }
        ServerPlayer target = null;
        if (uuid != null && !uuid.isBlank()) {
            try {
                target = server.getPlayerList().getPlayer(UUID.fromString(uuid));
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (target == null && player != null && !player.isBlank()) {
            target = server.getPlayerList().getPlayerByName(player);
        }
        if (target == null) {
            return false;
        }
        return server.getPlayerList().isOp(target.getGameProfile()) || target.hasPermissions(4);
    }

    /**
     * Rescans DLCs on every call and flattens all type groups into DTOs, skipping null groups and
     * null items. Besides the items, the reply carries the installed base and dlc versions, the
     * counts of missing remote and missing required entries, and whether any required entries
     * exist. It also carries the configured modpack URL and update repository URL.
     */
    private static void writeList(BufferedWriter writer) throws IOException {
        List<DlcServerItem> items = new ArrayList<>();
        Map<DlcType, List<DlcItem>> scanned = new DlcScanner().scan();
        for (List<DlcItem> group : scanned.values()) {
            if (group == null) {
                continue;
            }
            for (DlcItem item : group) {
                if (item == null) {
                    continue;
                }
                DlcServerItem dto = new DlcServerItem();
                dto.id = item.getId();
                dto.identifier = item.getIdentifier();
                dto.name = item.getName();
                dto.displayNames = item.getDisplayNames();
                dto.tips = item.getTooltips();
                dto.type = item.getType().name();
                dto.enabled = item.isEnabled();
                dto.dependencies = item.getDependencies();
                dto.conflicts = item.getConflicts();
                dto.allowEnableByAll = item.AllowEnableByAll();
                dto.alarm = item.isAlarm();
                // path holds the folder label from resolveGroupLabel, not a file path.
                dto.path = resolveGroupLabel(item);
                items.add(dto);
            }
        }
        Path dlcRoot = DlcPathConfig.getDlcRoot();
        var version = DlcUpdateVersion.load(dlcRoot);
        // These counts are recomputed from the DLC root on each list request.
        int remoteMissing = DlcServerDownloadService.collectMissingRemote(dlcRoot).size();
        int requiredMissing = DlcServerDownloadService.collectMissingRequired(dlcRoot).size();
        JsonObject response = new JsonObject();
        response.addProperty("type", "list");
        response.addProperty("base", version == null ? "" : version.getBase());
        response.addProperty("dlc", version == null ? "" : version.getDlc());
        response.addProperty("remoteMissing", remoteMissing);
        response.addProperty("requiredMissing", requiredMissing);
        response.addProperty("hasRequired", DlcServerDownloadService.hasRequiredEntries(dlcRoot));
        response.addProperty("modpackUrl", DlcPathConfig.getServerModpackUrl());
        response.addProperty("updateGithubRepo", DlcPathConfig.getServerUpdateGithubRepoUrl());
        response.add("items", GSON.toJsonTree(items));
        writeLine(writer, response);
    }

    /**
     * Downloads all missing remote entries synchronously on this client thread and replies only
     * when finished. The error text is included only on failure.
     */
    private static void handleRemoteDownload(BufferedWriter writer) throws IOException {
        DlcServerDownloadService.DownloadResult result = DlcServerDownloadService.downloadMissingRemote(DlcPathConfig.getDlcRoot());
        JsonObject response = new JsonObject();
        response.addProperty("type", "remote_download");
        response.addProperty("ok", result.success);
        response.addProperty("downloaded", result.downloadedCount);
        if (!result.success && result.error != null) {
            response.addProperty("error", result.error);
        }
        writeLine(writer, response);
    }

    private static void handleRemoteList(BufferedWriter writer, String lang) throws IOException {
        JsonObject response = new JsonObject();
        response.addProperty("type", "remote_list");
        response.addProperty("ok", true);
        response.add("items", GSON.toJsonTree(DlcServerDownloadService.collectMissingRemoteItems(DlcPathConfig.getDlcRoot(), lang)));
        writeLine(writer, response);
    }

    /**
     * Returns the parent folder of the item's source, relative to the first configured DLC root
     * that contains it or else to the game dir, with backslashes turned into slashes. Example:
     * root /dlc and source /dlc/packs/a.zip give "packs/a.zip", so "packs" is returned. Source
     * /dlc/a.zip gives "a.zip" with no slash, which yields "__root__". Any exception, such as
     * relativize rejecting paths of different roots, also gives "__root__".
     */
    private static String resolveGroupLabel(DlcItem item) {
        try {
            Path sourcePath = item.getSourcePath();
            String baseRel = null;
            for (Path root : DlcPathConfig.getDlcRoots()) {
                if (sourcePath.startsWith(root)) {
                    baseRel = root.relativize(sourcePath).toString().replace('\\', '/');
                    break;
                }
            }
            if (baseRel == null) {
                Path gameDir = DlcPaths.gameDir();
                baseRel = gameDir.relativize(sourcePath).toString().replace('\\', '/');
            }
            int idx = baseRel.lastIndexOf('/');
            if (idx <= 0) {
                return "__root__";
            }
            return baseRel.substring(0, idx);
        } catch (Exception ignored) {
            return "__root__";
        }
    }

    /**
     * Reads the selection from "keys", while the required handlers read "ids". Elements that are
     * not JSON primitives are dropped, and numbers or booleans become their string form. A missing
     * or non-array field passes an empty list. The reply always says ok and carries the status
     * snapshot returned by the download service.
     */
    private static void handleRemoteDownloadStart(JsonObject root, BufferedWriter writer, String lang) throws IOException {
        List<String> ids = new ArrayList<>();
        if (root.has("keys") && root.get("keys").isJsonArray()) {
            root.getAsJsonArray("keys").forEach(element -> {
                if (element.isJsonPrimitive()) {
                    ids.add(element.getAsString());
                }
            });
        }
        DlcServerRemoteStatus status = DlcServerDownloadService.startRemoteDownload(DlcPathConfig.getDlcRoot(), ids, lang);
        JsonObject response = new JsonObject();
        response.addProperty("type", "remote_download_start");
        response.addProperty("ok", true);
        response.add("status", GSON.toJsonTree(status));
        writeLine(writer, response);
    }

    /**
     * Only reads the current remote download status. Clients poll this to follow progress started
     * by remote_download_start.
     */
    private static void handleRemoteDownloadStatus(BufferedWriter writer, String lang) throws IOException {
        DlcServerRemoteStatus status = DlcServerDownloadService.getRemoteDownloadStatus(lang);
        JsonObject response = new JsonObject();
        response.addProperty("type", "remote_download_status");
        response.addProperty("ok", true);
        response.add("status", GSON.toJsonTree(status));
        writeLine(writer, response);
    }

    /**
     * Items come from the download service already localized for the connection's remembered lang,
     * which may be null.
     */
    private static void handleRequiredList(BufferedWriter writer, String lang) throws IOException {
        List<DlcServerRequiredItem> items = DlcServerDownloadService.collectRequiredItems(DlcPathConfig.getDlcRoot(), lang);
        JsonObject response = new JsonObject();
        response.addProperty("type", "required_list");
        response.addProperty("ok", true);
        response.add("items", GSON.toJsonTree(items));
        writeLine(writer, response);
    }

    /**
     * Same id parsing as the remote start, but from "ids". The reply always says ok, with the
     * status snapshot from the download service.
     */
    private static void handleRequiredDownloadStart(JsonObject root, BufferedWriter writer, String lang) throws IOException {
        List<String> ids = new ArrayList<>();
        if (root.has("ids") && root.get("ids").isJsonArray()) {
            root.getAsJsonArray("ids").forEach(element -> {
                if (element.isJsonPrimitive()) {
                    ids.add(element.getAsString());
                }
            });
        }
        DlcServerRequiredStatus status = DlcServerDownloadService.startRequiredDownload(DlcPathConfig.getDlcRoot(), ids, lang);
        JsonObject response = new JsonObject();
        response.addProperty("type", "required_download_start");
        response.addProperty("ok", true);
        response.add("status", GSON.toJsonTree(status));
        writeLine(writer, response);
    }

    /**
     * Read-only progress poll for a required download started by required_download_start.
     */
    private static void handleRequiredDownloadStatus(BufferedWriter writer, String lang) throws IOException {
        DlcServerRequiredStatus status = DlcServerDownloadService.getRequiredDownloadStatus(lang);
        JsonObject response = new JsonObject();
        response.addProperty("type", "required_download_status");
        response.addProperty("ok", true);
        response.add("status", GSON.toJsonTree(status));
        writeLine(writer, response);
    }

    /**
     * The reply says ok even when nothing was cancelled; "canceled" carries the service's answer.
     */
    private static void handleRequiredDownloadCancel(BufferedWriter writer) throws IOException {
        boolean canceled = DlcServerDownloadService.cancelRequiredDownload();
        JsonObject response = new JsonObject();
        response.addProperty("type", "required_download_cancel");
        response.addProperty("ok", true);
        response.addProperty("canceled", canceled);
        writeLine(writer, response);
    }

    /**
     * Removes the listed required entries under the DLC root and reports how many the service
     * removed. An empty or missing list passes an empty list.
     */
    private static void handleRequiredUninstall(JsonObject root, BufferedWriter writer) throws IOException {
        List<String> ids = new ArrayList<>();
        if (root.has("ids") && root.get("ids").isJsonArray()) {
            root.getAsJsonArray("ids").forEach(element -> {
                if (element.isJsonPrimitive()) {
                    ids.add(element.getAsString());
                }
            });
        }
        int removed = DlcServerDownloadService.uninstallRequired(DlcPathConfig.getDlcRoot(), ids);
        JsonObject response = new JsonObject();
        response.addProperty("type", "required_uninstall");
        response.addProperty("ok", true);
        response.addProperty("removed", removed);
        writeLine(writer, response);
    }

    /**
     * Applies the listed required entries and reports the count the service applied. The reply is
     * ok regardless of that count.
     */
    private static void handleRequiredApply(JsonObject root, BufferedWriter writer) throws IOException {
        List<String> ids = new ArrayList<>();
        if (root.has("ids") && root.get("ids").isJsonArray()) {
            root.getAsJsonArray("ids").forEach(element -> {
                if (element.isJsonPrimitive()) {
                    ids.add(element.getAsString());
                }
            });
        }
        int applied = DlcServerDownloadService.applyRequiredByIds(DlcPathConfig.getDlcRoot(), ids);
        JsonObject response = new JsonObject();
        response.addProperty("type", "required_apply");
        response.addProperty("ok", true);
        response.addProperty("applied", applied);
        writeLine(writer, response);
    }

    /**
     * A missing "enabled" counts as false. A missing or blank id stages nothing but still replies
     * ok. A later set for the same id overwrites the earlier staged value.
     */
    private static void handleSet(JsonObject root, Map<String, Boolean> pendingState, BufferedWriter writer) throws IOException {
        String id = root.has("id") ? root.get("id").getAsString() : null;
        boolean enabled = root.has("enabled") && root.get("enabled").getAsBoolean();
        if (id != null && !id.isBlank()) {
            pendingState.put(id, enabled);
        }
        JsonObject response = new JsonObject();
        response.addProperty("type", "set");
        response.addProperty("ok", true);
        writeLine(writer, response);
    }

    /**
     * Rescans so the toggles apply to the current on-disk state, then overrides only the items
     * whose id was staged; staged ids that match no item are ignored. DlcApplier runs in
     * RESTART_ONLY mode, and the reply passes on whether a restart is needed. An empty staged map
     * still runs the applier with every item unchanged.
     */
    private static void handleApply(Map<String, Boolean> pendingState, BufferedWriter writer) throws IOException {
        Map<DlcType, List<DlcItem>> scanned = new DlcScanner().scan();
        List<DlcItem> items = new ArrayList<>();
        for (List<DlcItem> group : scanned.values()) {
            if (group != null) {
                items.addAll(group);
            }
        }
        for (DlcItem item : items) {
            if (item == null) {
                continue;
            }
            Boolean desired = pendingState.get(item.getId());
            if (desired != null) {
                item.setEnabled(desired);
            }
        }
        DlcApplier.ApplyResult result = DlcApplier.apply(items, ApplyMode.RESTART_ONLY);
        JsonObject response = new JsonObject();
        response.addProperty("type", "apply");
        response.addProperty("ok", true);
        response.addProperty("requiresRestart", result.requiresRestart());
        writeLine(writer, response);
    }

    /**
     * If DlcUpdateService considers the rollbackFrom marker active for the current base and dlc,
     * history is listed from that marker and no update check runs, so "updates" stays empty.
     * Otherwise the reply carries the full history plus the available updates, including their
     * hidden flag. rollbackFrom is added to the reply only when non-blank.
     */
    private static void writeUpdateState(BufferedWriter writer) throws IOException {
        Path dlcRoot = DlcPathConfig.getDlcRoot();
        var version = dlcRoot == null ? null : DlcUpdateVersion.load(dlcRoot);
        String base = version == null ? "" : version.getBase();
        String dlc = version == null ? "" : version.getDlc();
        String rollbackFrom = version == null ? "" : version.getRollbackFrom();
        boolean rolledBack = DlcUpdateService.isRollbackMarkerActive(rollbackFrom, base, dlc);
        List<com.selladex.dlc_manager.client.update.DlcUpdateMeta> history = rolledBack
                ? DlcUpdateService.listUpdateHistoryFrom(rollbackFrom)
                : DlcUpdateService.listUpdateHistory();
        List<DlcServerUpdateInfo> updates = new ArrayList<>();
        if (!rolledBack) {
            var result = DlcUpdateService.checkForUpdates();
            if (result != null && result.getUpdates() != null) {
                for (var update : result.getUpdates()) {
                    if (update == null || update.getManifest() == null || update.getManifest().getVersion() == null) {
                        continue;
                    }
                    var manifestVersion = update.getManifest().getVersion();
                    DlcServerUpdateInfo info = new DlcServerUpdateInfo();
                    info.name = update.getName();
                    info.baseOld = manifestVersion.getBase();
                    info.baseNew = manifestVersion.getBaseNew();
                    info.dlcOld = manifestVersion.getDlcOld();
                    info.dlcNew = manifestVersion.getDlcNew();
                    info.hidden = update.getManifest().isHidden();
                    info.changelog = update.getManifest().getChangelog();
                    updates.add(info);
                }
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("type", "update_state");
        response.addProperty("ok", true);
        response.addProperty("base", base == null ? "" : base);
        response.addProperty("dlc", dlc == null ? "" : dlc);
        response.addProperty("modpackUrl", DlcPathConfig.getServerModpackUrl());
        response.addProperty("updateGithubRepo", DlcPathConfig.getServerUpdateGithubRepoUrl());
        if (rollbackFrom != null && !rollbackFrom.isBlank()) {
            response.addProperty("rollbackFrom", rollbackFrom);
        }
        response.add("history", GSON.toJsonTree(history));
        response.add("updates", GSON.toJsonTree(updates));
        writeLine(writer, response);
    }

    /**
     * Like the update part of update_state, but without the rollback check and without the hidden
     * flag. Updates with no manifest or no manifest version are left out.
     */
    private static void writeUpdateList(BufferedWriter writer) throws IOException {
        var result = DlcUpdateService.checkForUpdates();
        List<DlcServerUpdateInfo> updates = new ArrayList<>();
        if (result != null && result.getUpdates() != null) {
            for (var update : result.getUpdates()) {
                if (update == null || update.getManifest() == null) {
                    continue;
                }
                var version = update.getManifest().getVersion();
                if (version == null) {
                    continue;
                }
                DlcServerUpdateInfo info = new DlcServerUpdateInfo();
                info.name = update.getName();
                info.baseOld = version.getBase();
                info.baseNew = version.getBaseNew();
                info.dlcOld = version.getDlcOld();
                info.dlcNew = version.getDlcNew();
                info.changelog = update.getManifest().getChangelog();
                updates.add(info);
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("type", "update_list");
        response.addProperty("ok", true);
        response.add("updates", GSON.toJsonTree(updates));
        writeLine(writer, response);
    }

    /**
     * When baseOld, dlcOld, baseNew and dlcNew are all present and non-blank, the update chain
     * leading to that exact target is resolved. If any one is missing or blank, every update found
     * by checkForUpdates is applied instead. A null apply result is reported as ok false with an
     * empty message.
     */
    private static void handleUpdateApply(JsonObject root, BufferedWriter writer) throws IOException {
        List<com.selladex.dlc_manager.client.update.DlcUpdatePackage> updates = null;
        String baseOld = root.has("baseOld") ? root.get("baseOld").getAsString() : null;
        String dlcOld = root.has("dlcOld") ? root.get("dlcOld").getAsString() : null;
        String baseNew = root.has("baseNew") ? root.get("baseNew").getAsString() : null;
        String dlcNew = root.has("dlcNew") ? root.get("dlcNew").getAsString() : null;
        if (baseOld != null && !baseOld.isBlank() && dlcOld != null && !dlcOld.isBlank()
                && baseNew != null && !baseNew.isBlank() && dlcNew != null && !dlcNew.isBlank()) {
            updates = com.selladex.dlc_manager.client.update.DlcUpdateService.resolveUpdateChainTo(
                    baseOld, dlcOld, baseNew, dlcNew, true);
        } else {
            var result = DlcUpdateService.checkForUpdates();
            updates = result == null ? List.of() : result.getUpdates();
        }
        var apply = DlcUpdateService.applyUpdates(updates, false);
        JsonObject response = new JsonObject();
        response.addProperty("type", "update_apply");
        response.addProperty("ok", apply != null && apply.isSuccess());
        response.addProperty("missing", apply != null && apply.isMissing());
        response.addProperty("message", apply == null ? "" : apply.getMessage());
        if (apply != null && apply.isMissing()) {
            // JsonObject.add replaces the boolean "missing" set above with the array of missing
            // paths, so the field is a boolean only when nothing is missing.
            response.add("missing", GSON.toJsonTree(apply.getMissingPaths()));
        }
        writeLine(writer, response);
    }

    /**
     * A missing target is passed to rollbackTo as null; a null result becomes ok false with an
     * empty message.
     */
    private static void handleUpdateRollback(JsonObject root, BufferedWriter writer) throws IOException {
        String target = root.has("target") ? root.get("target").getAsString() : null;
        var result = DlcUpdateService.rollbackTo(target);
        JsonObject response = new JsonObject();
        response.addProperty("type", "update_rollback");
        response.addProperty("ok", result != null && result.isSuccess());
        response.addProperty("message", result == null ? "" : result.getMessage());
        writeLine(writer, response);
    }

    /**
     * The path is resolved under the game dir. A path that leaves it gives ok false without
     * calling the importer.
     */
    private static void handleUpdateImport(JsonObject root, BufferedWriter writer) throws IOException {
        Path gameDir = CrossPlatformRuntime.gameDir();
        String raw = root.has("path") ? root.get("path").getAsString() : "";
        Path target = safeResolve(gameDir, raw);
        boolean ok = target != null && DlcUpdateService.importUpdatePackage(target);
        JsonObject response = new JsonObject();
        response.addProperty("type", "update_import");
        response.addProperty("ok", ok);
        writeLine(writer, response);
    }

    /**
     * Downloads the package from the URL into the update directory under the optional file name,
     * then imports it. The message is empty on success, or else "missing_url", "missing_dlc_root",
     * "import_failed", "canceled" or the exception text. It runs synchronously, so the client gets
     * no reply until both the download and the import finish.
     */
    private static void handleUpdateImportUrl(JsonObject root, BufferedWriter writer) throws IOException {
        String url = root.has("url") ? root.get("url").getAsString() : "";
        String fileName = root.has("fileName") ? root.get("fileName").getAsString() : "";
        boolean ok = false;
        String message = "";
        if (url == null || url.isBlank()) {
            message = "missing_url";
        } else {
            Path target = DlcUpdateService.getUpdateDir();
            if (target == null) {
                message = "missing_dlc_root";
            } else {
                try {
                    Path saved = DlcDownloadService.download(url, target, fileName, null, null);
                    ok = DlcUpdateService.importUpdatePackage(saved);
                    if (!ok) {
                        message = "import_failed";
                    }
                } catch (DlcDownloadService.DownloadCanceledException e) {
                    message = "canceled";
                } catch (Exception e) {
                    message = e.getMessage() == null ? "download_failed" : e.getMessage();
                }
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("type", "update_import_url");
        response.addProperty("ok", ok);
        response.addProperty("message", message);
        writeLine(writer, response);
    }

    /**
     * Mode defaults to "overwrite". Targets choose which zip prefixes apply, and a non-empty paths
     * list enables "root/" entries. Chunks collect in a temp file in the server_ops temp folder of
     * the DLC root. Its name comes from the id, with every character other than letters, digits,
     * dot, underscore and hyphen replaced by "_": id "a/b c" gives push_a_b_c.bin, and a missing
     * id gives push_null.bin. The reply is ok even if the temp folder could not be created.
     */
    private static PushState handlePushInit(JsonObject root, BufferedWriter writer) throws IOException {
        String id = root.has("id") ? root.get("id").getAsString() : null;
        String mode = root.has("mode") ? root.get("mode").getAsString() : "overwrite";
        List<String> targets = new ArrayList<>();
        if (root.has("targets") && root.get("targets").isJsonArray()) {
            root.getAsJsonArray("targets").forEach(element -> {
                if (element.isJsonPrimitive()) {
                    targets.add(element.getAsString());
                }
            });
        }
        List<String> paths = new ArrayList<>();
        if (root.has("paths") && root.get("paths").isJsonArray()) {
            root.getAsJsonArray("paths").forEach(element -> {
                if (element.isJsonPrimitive()) {
                    paths.add(element.getAsString());
                }
            });
        }
        Path dlcRoot = DlcPathConfig.getDlcRoot();
        Path tempDir = DlcTmpPaths.resolve(dlcRoot, "server_ops");
        try {
            Files.createDirectories(tempDir);
        } catch (IOException ignored) {
        }
        Path tempFile = tempDir.resolve("push_" + String.valueOf(id).replaceAll("[^A-Za-z0-9._-]", "_") + ".bin");
        PushState state = new PushState(id, mode, targets, paths, tempFile);
        JsonObject response = new JsonObject();
        response.addProperty("type", "push_init");
        response.addProperty("ok", true);
        writeLine(writer, response);
        return state;
    }

    /**
     * Writes no reply, so clients send chunks without waiting. A chunk is dropped if no push is
     * open, its id differs from the init id, or its data is blank. Otherwise its Base64 payload is
     * decoded and appended, so chunks must arrive in file order.
     */
    private static void handlePushChunk(JsonObject root, PushState state, BufferedWriter writer) throws IOException {
        if (state == null) {
            return;
        }
        String id = root.has("id") ? root.get("id").getAsString() : null;
        if (id == null || !id.equals(state.id)) {
            return;
        }
        String data = root.has("data") ? root.get("data").getAsString() : null;
        if (data == null || data.isBlank()) {
            return;
        }
        byte[] bytes = Base64.getDecoder().decode(data);
        Files.write(state.tempFile, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * With no open push the reply is ok false and applyPushZip is not called.
     */
    private static void handlePushFinish(PushState state, BufferedWriter writer) throws IOException {
        boolean ok = state != null && applyPushZip(state);
        JsonObject response = new JsonObject();
        response.addProperty("type", "push_finish");
        response.addProperty("ok", ok);
        writeLine(writer, response);
    }

    /**
     * Extracts the pushed zip: "dlc/", "config/" and "root/" entries go to the DLC root,
     * the mod config dir and the game dir, depending on the requested targets.
     */
    private static boolean applyPushZip(PushState state) {
        if (state.tempFile == null || !Files.exists(state.tempFile)) {
            return false;
        }
        Path dlcRoot = DlcPathConfig.getDlcRoot();
        Path configDir = CrossPlatformRuntime.configDir().resolve("dlc_manager");
        Path gameDir = CrossPlatformRuntime.gameDir();
        // Target names match without regard to case. "all" covers dlc and config but not root,
        // which depends only on the paths list being non-empty.
        boolean applyAll = state.targets.stream().anyMatch(t -> "all".equalsIgnoreCase(t));
        boolean applyDlc = applyAll || state.targets.stream().anyMatch(t -> "dlc".equalsIgnoreCase(t));
        boolean applyConfig = applyAll || state.targets.stream().anyMatch(t -> "config".equalsIgnoreCase(t));
        boolean applyRoot = state.paths != null && !state.paths.isEmpty();
        String mode = state.mode == null ? "overwrite" : state.mode;
        // The op context is opened before the zip is read and closed with it, so every backup and
        // log line of this push belongs to one operation.
        try (DlcServerOps.ServerOpContext op = DlcServerOps.begin(dlcRoot, gameDir, "push");
             InputStream in = Files.newInputStream(state.tempFile);
             ZipInputStream zip = new ZipInputStream(in)) {
            Files.createDirectories(configDir);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (name == null || name.isBlank()) {
                    zip.closeEntry();
                    continue;
                }
                Path targetRoot = null;
                String rel = null;
                // Example: entry "dlc/packs/x.zip" with dlc selected is written to packs/x.zip
                // under the DLC root. The bare entry "dlc/" leaves an empty rel and is skipped
                // below, as are entries whose prefix is not selected.
                if (applyDlc && name.startsWith("dlc/")) {
                    targetRoot = dlcRoot;
                    rel = name.substring("dlc/".length());
                } else if (applyConfig && name.startsWith("config/")) {
                    targetRoot = configDir;
                    rel = name.substring("config/".length());
                } else if (applyRoot && name.startsWith("root/")) {
                    targetRoot = gameDir;
                    rel = name.substring("root/".length());
                }
                if (targetRoot == null || rel == null || rel.isBlank()) {
                    zip.closeEntry();
                    continue;
                }
                // An entry whose name climbs out of its chosen root through ".." resolves to null
                // and is skipped.
                Path target = safeResolve(targetRoot, rel);
                if (target == null) {
                    zip.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    try {
                        Files.createDirectories(target);
                    } catch (IOException ignored) {
                    }
                    zip.closeEntry();
                    continue;
                }
                boolean exists = Files.exists(target);
                // In "diff" mode an existing file is kept and its bytes are read and discarded. In
                // any other mode an existing file is backed up first and then overwritten.
                if (exists && "diff".equalsIgnoreCase(mode)) {
                    drainEntry(zip);
                    op.log("SKIP " + target.toString());
                    zip.closeEntry();
                    continue;
                }
                if (exists) {
                    op.backupIfExists(target);
                }
                // A failed write of one entry is logged nowhere and extraction continues with the
                // next entry.
                try {
                    Files.createDirectories(target.getParent());
                    writeEntry(zip, target);
                    op.log("WRITE " + target.toString());
                } catch (IOException ignored) {
                }
                zip.closeEntry();
            }
        } catch (IOException ignored) {
            // A failure opening or reading the archive gives false. The finally block deletes the
            // temp file in every case, so a push cannot be finished twice.
            return false;
        } finally {
            try {
                Files.deleteIfExists(state.tempFile);
            } catch (IOException ignored) {
            }
        }
        // Returns true once the archive has been read to its end, even when some entries were
        // skipped.
        return true;
    }

    /**
     * Lists the direct children of a directory under the game dir, giving each one's name, a dir
     * flag, its size and its last-modified time in epoch milliseconds. A path that does not exist,
     * or is a file, still replies ok with an empty list; only a path outside the game dir is an
     * error. Directories report size 0, and a failed size or time lookup also reports 0. The reply
     * echoes the raw requested path.
     */
    private static void handleFileList(JsonObject root, BufferedWriter writer) throws IOException {
        Path gameDir = CrossPlatformRuntime.gameDir();
        String raw = root.has("path") ? root.get("path").getAsString() : "";
        Path target = safeResolve(gameDir, raw);
        if (target == null) {
            writeError(writer, "invalid path");
            return;
        }
        JsonArray entries = new JsonArray();
        if (Files.exists(target) && Files.isDirectory(target)) {
            try (Stream<Path> stream = Files.list(target)) {
                stream.forEach(path -> {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("name", path.getFileName().toString());
                    obj.addProperty("dir", Files.isDirectory(path));
                    try {
                        obj.addProperty("size", Files.isDirectory(path) ? 0L : Files.size(path));
                    } catch (IOException ignored) {
                        obj.addProperty("size", 0L);
                    }
                    try {
                        obj.addProperty("modified", Files.getLastModifiedTime(path).toMillis());
                    } catch (IOException ignored) {
                        obj.addProperty("modified", 0L);
                    }
                    entries.add(obj);
                });
            } catch (IOException ignored) {
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("type", "file_list");
        response.addProperty("ok", true);
        response.addProperty("path", raw == null ? "" : raw);
        response.add("entries", entries);
        writeLine(writer, response);
    }

    /**
     * Refuses paths outside the game dir, paths that do not exist, and the game dir itself. The
     * target is backed up through the op context before deleteRecursive removes it, and the reply
     * is written while that context is still open.
     */
    private static void handleFileDelete(JsonObject root, BufferedWriter writer) throws IOException {
        Path gameDir = CrossPlatformRuntime.gameDir();
        String raw = root.has("path") ? root.get("path").getAsString() : "";
        Path target = safeResolve(gameDir, raw);
        if (target == null || !Files.exists(target) || target.equals(gameDir.normalize())) {
            writeError(writer, "invalid path");
            return;
        }
        Path dlcRoot = DlcPathConfig.getDlcRoot();
        try (DlcServerOps.ServerOpContext op = DlcServerOps.begin(dlcRoot, gameDir, "delete")) {
            op.backupIfExists(target);
            op.deleteRecursive(target);
            JsonObject response = new JsonObject();
            response.addProperty("type", "file_delete");
            response.addProperty("ok", true);
            writeLine(writer, response);
        }
    }

    /**
     * The destination is resolved and checked at init. An invalid path sends the error and returns
     * null, which makes later chunks no-ops and makes finish report ok false. The temp file is
     * named as for push, with the prefix "upload_".
     */
    private static UploadState handleFileUploadInit(JsonObject root, BufferedWriter writer) throws IOException {
        String id = root.has("id") ? root.get("id").getAsString() : null;
        String raw = root.has("path") ? root.get("path").getAsString() : "";
        Path gameDir = CrossPlatformRuntime.gameDir();
        Path target = safeResolve(gameDir, raw);
        if (target == null) {
            writeError(writer, "invalid path");
            return null;
        }
        Path dlcRoot = DlcPathConfig.getDlcRoot();
        Path tempDir = DlcTmpPaths.resolve(dlcRoot, "server_ops");
        try {
            Files.createDirectories(tempDir);
        } catch (IOException ignored) {
        }
        Path tempFile = tempDir.resolve("upload_" + String.valueOf(id).replaceAll("[^A-Za-z0-9._-]", "_") + ".bin");
        UploadState state = new UploadState(id, tempFile, target);
        JsonObject response = new JsonObject();
        response.addProperty("type", "file_upload_init");
        response.addProperty("ok", true);
        writeLine(writer, response);
        return state;
    }

    /**
     * Same rules as handlePushChunk: no reply, chunks with a mismatched id or blank data are
     * dropped, and decoded bytes are appended in arrival order.
     */
    private static void handleFileUploadChunk(JsonObject root, UploadState state, BufferedWriter writer) throws IOException {
        if (state == null) {
            return;
        }
        String id = root.has("id") ? root.get("id").getAsString() : null;
        if (id == null || !id.equals(state.id)) {
            return;
        }
        String data = root.has("data") ? root.get("data").getAsString() : null;
        if (data == null || data.isBlank()) {
            return;
        }
        byte[] bytes = Base64.getDecoder().decode(data);
        Files.write(state.tempFile, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * Backs up an existing target, creates its parent folders, then moves the temp file over it.
     * The finally block deletes the temp file, which no longer exists after a successful move and
     * holds partial data after a failure. Any IOException, including a temp file that never
     * received a chunk, gives ok false.
     */
    private static void handleFileUploadFinish(UploadState state, BufferedWriter writer) throws IOException {
        boolean ok = false;
        if (state != null && state.tempFile != null) {
            Path gameDir = CrossPlatformRuntime.gameDir();
            Path dlcRoot = DlcPathConfig.getDlcRoot();
            try (DlcServerOps.ServerOpContext op = DlcServerOps.begin(dlcRoot, gameDir, "upload")) {
                Path target = state.targetPath;
                if (target != null) {
                    if (Files.exists(target)) {
                        op.backupIfExists(target);
                    }
                    Files.createDirectories(target.getParent());
                    Files.move(state.tempFile, target, StandardCopyOption.REPLACE_EXISTING);
                    op.log("UPLOAD " + target.toString());
                    ok = true;
                }
            } catch (IOException ignored) {
                ok = false;
            } finally {
                try {
                    Files.deleteIfExists(state.tempFile);
                } catch (IOException ignored) {
                }
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("type", "file_upload_finish");
        response.addProperty("ok", ok);
        writeLine(writer, response);
    }

    /**
     * Sends a file_download_init line (name, byte size, dir flag), then one file_download_chunk
     * line per read of up to FILE_CHUNK_SIZE raw bytes in Base64, then file_download_finish.
     * Example: a 150 KiB file goes out as chunks of 64, 64 and 22 KiB. A directory is zipped
     * first, so its size is the zip's size while the name stays the directory name.
     */
    private static void handleFileDownload(JsonObject root, BufferedWriter writer) throws IOException {
        Path gameDir = CrossPlatformRuntime.gameDir();
        String raw = root.has("path") ? root.get("path").getAsString() : "";
        Path target = safeResolve(gameDir, raw);
        if (target == null || !Files.exists(target)) {
            writeError(writer, "invalid path");
            return;
        }
        boolean isDir = Files.isDirectory(target);
        Path dlcRoot = DlcPathConfig.getDlcRoot();
        Path sendPath = target;
        Path tempZip = null;
        // Directories are sent as a temporary zip archive.
        if (isDir) {
            Path tempDir = DlcTmpPaths.resolve(dlcRoot, "server_ops");
            try {
                Files.createDirectories(tempDir);
            } catch (IOException ignored) {
            }
            // The millisecond timestamp gives separate download requests distinct temp zip names.
            tempZip = tempDir.resolve("download_" + System.currentTimeMillis() + ".zip");
            try {
                zipDirectory(target, tempZip);
                sendPath = tempZip;
            } catch (IOException ignored) {
                writeError(writer, "zip failed");
                return;
            }
        }
        long size;
        try {
            size = Files.size(sendPath);
        } catch (IOException ignored) {
            writeError(writer, "invalid path");
            return;
        }
        // The op context here only records the download in the log; nothing is backed up.
        try (DlcServerOps.ServerOpContext op = DlcServerOps.begin(dlcRoot, gameDir, "download")) {
            op.log("DOWNLOAD " + target.toString());
        }
        JsonObject init = new JsonObject();
        init.addProperty("type", "file_download_init");
        init.addProperty("ok", true);
        init.addProperty("name", target.getFileName().toString());
        init.addProperty("size", size);
        init.addProperty("dir", isDir);
        writeLine(writer, init);
        try (InputStream in = Files.newInputStream(sendPath)) {
            byte[] buffer = new byte[FILE_CHUNK_SIZE];
            int len;
            while ((len = in.read(buffer)) >= 0) {
                JsonObject chunk = new JsonObject();
                chunk.addProperty("type", "file_download_chunk");
                // Only a short final read needs a trimmed copy. Full reads encode the shared
                // buffer directly, which works because it is encoded before the next read
                // overwrites it.
                String data = Base64.getEncoder().encodeToString(len == buffer.length ? buffer : java.util.Arrays.copyOf(buffer, len));
                chunk.addProperty("data", data);
                writeLine(writer, chunk);
            }
        } catch (IOException ignored) {
        } finally {
            // The temp zip is removed after sending or after a read failure. A plain file target
            // is never deleted, since tempZip stays null for it.
            if (tempZip != null) {
                try {
                    Files.deleteIfExists(tempZip);
                } catch (IOException ignored) {
                }
            }
        }
        JsonObject finish = new JsonObject();
        finish.addProperty("type", "file_download_finish");
        finish.addProperty("ok", true);
        writeLine(writer, finish);
    }

    /**
     * Zips only regular files, so empty directories do not appear in the archive. Entry names are
     * relative to sourceDir with forward slashes, so sourceDir/a/b.txt becomes "a/b.txt". A file
     * that cannot be opened is skipped without stopping the walk.
     */
    private static void zipDirectory(Path sourceDir, Path zipPath) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipPath))) {
            Files.walk(sourceDir)
                    .filter(path -> !Files.isDirectory(path))
                    .forEach(path -> {
                        Path rel = sourceDir.relativize(path);
                        ZipEntry entry = new ZipEntry(rel.toString().replace("\\", "/"));
                        try (InputStream in = Files.newInputStream(path)) {
                            zip.putNextEntry(entry);
                            byte[] buffer = new byte[FILE_CHUNK_SIZE];
                            int len;
                            while ((len = in.read(buffer)) >= 0) {
                                zip.write(buffer, 0, len);
                            }
                            zip.closeEntry();
                        } catch (IOException ignored) {
                        }
                    });
        }
    }

    /**
     * Returns the RCON host, port and password stored in the mod's server config, the same values
     * handleRconExec uses to decide how to run commands.
     */
    private static void handleRconGet(BufferedWriter writer) throws IOException {
        JsonObject response = new JsonObject();
        response.addProperty("type", "rcon_get");
        response.addProperty("ok", true);
        response.addProperty("host", DlcPathConfig.getServerRconHost());
        response.addProperty("port", DlcPathConfig.getServerRconPort());
        response.addProperty("password", DlcPathConfig.getServerRconPassword());
        writeLine(writer, response);
    }

    /**
     * Reports what DlcServerProperties reads for RCON: whether it is enabled, its port, and
     * whether a password is set, without sending the password itself.
     */
    private static void handleRconInfo(BufferedWriter writer) throws IOException {
        DlcServerProperties.RconInfo info = DlcServerProperties.readRconInfo();
        JsonObject response = new JsonObject();
        response.addProperty("type", "rcon_info");
        response.addProperty("ok", true);
        response.addProperty("enabled", info.enabled);
        response.addProperty("port", info.port);
        response.addProperty("passwordSet", info.passwordSet);
        writeLine(writer, response);
    }

    /**
     * A missing host or password is stored as an empty string, which makes rcon_exec fall back to
     * running commands directly. A missing port keeps the current one. Changes are saved at once.
     */
    private static void handleRconSet(JsonObject root, BufferedWriter writer) throws IOException {
        String host = root.has("host") ? root.get("host").getAsString() : "";
        int port = root.has("port") ? root.get("port").getAsInt() : DlcPathConfig.getServerRconPort();
        String password = root.has("password") ? root.get("password").getAsString() : "";
        DlcPathConfig.setServerRconHost(host);
        DlcPathConfig.setServerRconPort(port);
        DlcPathConfig.setServerRconPassword(password);
        DlcPathConfig.saveServer();
        JsonObject response = new JsonObject();
        response.addProperty("type", "rcon_set");
        response.addProperty("ok", true);
        writeLine(writer, response);
    }

    /**
     * Sends the object built by DlcPathConfig.buildServerConfigJson unchanged.
     */
    private static void handleConfigGet(BufferedWriter writer) throws IOException {
        JsonObject response = new JsonObject();
        response.addProperty("type", "config_get");
        response.addProperty("ok", true);
        response.add("config", DlcPathConfig.buildServerConfigJson());
        writeLine(writer, response);
    }

    /**
     * Applies and saves only when "config" is a JSON object. Otherwise nothing changes and ok is
     * false.
     */
    private static void handleConfigSet(JsonObject root, BufferedWriter writer) throws IOException {
        boolean ok = false;
        if (root.has("config") && root.get("config").isJsonObject()) {
            JsonObject cfg = root.getAsJsonObject("config");
            DlcPathConfig.applyServerConfigJson(cfg);
            DlcPathConfig.saveServer();
            ok = true;
        }
        JsonObject response = new JsonObject();
        response.addProperty("type", "config_set");
        response.addProperty("ok", ok);
        writeLine(writer, response);
    }

    /**
     * Over RCON, ok means any non-null reply, and that reply text is passed back as the message.
     * The direct path reports only "ok" or "failed". 5000 is passed as DlcRconClient's timeout
     * argument.
     */
    private static void handleRconExec(JsonObject root, BufferedWriter writer) throws IOException {
        String command = root.has("command") ? root.get("command").getAsString() : "";
        boolean ok;
        String message = null;
        String host = DlcPathConfig.getServerRconHost();
        String password = DlcPathConfig.getServerRconPassword();
        int port = DlcPathConfig.getServerRconPort();
        // Use RCON when configured, otherwise run the command directly on the server.
        if (host != null && !host.isBlank() && password != null && !password.isBlank()) {
            message = DlcRconClient.execute(host, port, password, command, 5000);
            ok = message != null;
        } else {
            ok = executeServerCommand(command);
            message = ok ? "ok" : "failed";
        }
        JsonObject response = new JsonObject();
        response.addProperty("type", "rcon_exec");
        response.addProperty("ok", ok);
        response.addProperty("message", message == null ? "" : message);
        writeLine(writer, response);
    }

    /**
     * halt(false) does not wait for shutdown to finish, so the reply can still be written on this
     * thread. With no recorded server, nothing happens and ok is false.
     */
    private static void handleServerRestart(BufferedWriter writer) throws IOException {
        MinecraftServer server = currentServer;
        boolean ok = false;
        if (server != null) {
            LOGGER.info("[dlc-manager] Applying required resources/DLC, restarting server...");
            server.halt(false);
            ok = true;
        }
        JsonObject response = new JsonObject();
        response.addProperty("type", "server_restart");
        response.addProperty("ok", ok);
        writeLine(writer, response);
    }

    /**
     * Runs the command with the server's own command source. performPrefixedCommand is tried
     * first, and performCommand is used only if the first is absent, so whichever of the two the
     * server has is called. True means the invoked method returned without throwing, not that the
     * command itself succeeded. A missing server, a blank command or any throwable gives false.
     */
    private static boolean executeServerCommand(String command) {
        MinecraftServer server = currentServer;
        if (server == null || command == null || command.isBlank()) {
            return false;
        }
        try {
            var source = server.createCommandSourceStack();
            Object commands = server.getCommands();
            try {
                Method method = commands.getClass().getMethod("performPrefixedCommand", CommandSourceStack.class, String.class);
                method.invoke(commands, source, command);
            } catch (NoSuchMethodException ignored) {
                Method method = commands.getClass().getMethod("performCommand", CommandSourceStack.class, String.class);
                method.invoke(commands, source, command);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Resolves a client-supplied path against the base directory; returns null if it escapes the base.
     */
    private static Path safeResolve(Path base, String relative) {
        if (base == null) {
            return null;
        }
        // Backslashes become slashes, so Windows-style client paths resolve the same on any host.
        // A blank path resolves to the base itself.
        String normalized = relative == null ? "" : relative.replace('\\', '/');
        Path target = normalized.isBlank() ? base : base.resolve(normalized);
        target = target.normalize();
        // startsWith compares whole path elements after normalizing. From base /game, "../x"
        // becomes /x and is rejected, "mods/../config" becomes /game/config and is kept, and
        // "../gameX" becomes /gameX, which does not count as inside /game. An absolute input is
        // rejected unless it lies under base.
        if (!target.startsWith(base.normalize())) {
            return null;
        }
        return target;
    }

    /**
     * Copies the rest of the current zip entry into target, creating or truncating the file.
     * ZipInputStream returns -1 at the end of the entry, which stops the loop. The caller, not
     * this method, closes the entry.
     */
    private static void writeEntry(InputStream in, Path target) throws IOException {
        try (OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
    }

    /**
     * Reads and discards the rest of the current entry, so a skipped "diff" file is consumed
     * before closeEntry.
     */
    private static void drainEntry(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        while (in.read(buffer) > 0) {
        }
    }

    /**
     * Errors use type "error" with ok false instead of echoing the request's type.
     */
    private static void writeError(BufferedWriter writer, String message) throws IOException {
        JsonObject response = new JsonObject();
        response.addProperty("type", "error");
        response.addProperty("ok", false);
        response.addProperty("message", message);
        writeLine(writer, response);
    }

    /**
     * Gson without pretty printing writes each object on one line, so the newline frames each
     * message for the line-reading peer. Flushing after every message sends it to the client at
     * once.
     */
    private static void writeLine(BufferedWriter writer, JsonObject obj) throws IOException {
        writer.write(GSON.toJson(obj));
        writer.newLine();
        writer.flush();
    }

    /**
     * Per-connection record of an open push: the id that chunks must match, the mode, the selected
     * targets, the paths list whose presence enables "root/" entries, and the temp file that
     * receives the chunks.
     */
    private static class PushState {
        private final String id;
        private final String mode;
        private final List<String> targets;
        private final List<String> paths;
        private final Path tempFile;

        private PushState(String id, String mode, List<String> targets, List<String> paths, Path tempFile) {
            this.id = id;
            this.mode = mode;
            // Null lists become empty, so applyPushZip can stream them without null checks.
            this.targets = targets == null ? List.of() : targets;
            this.paths = paths == null ? List.of() : paths;
            this.tempFile = tempFile;
        }
    }

    /**
     * Per-connection record of an open upload: the id that chunks must match, the temp file that
     * receives the chunks, and the destination already checked at init.
     */
    private static class UploadState {
        private final String id;
        private final Path tempFile;
        private final Path targetPath;

        private UploadState(String id, Path tempFile, Path targetPath) {
            this.id = id;
            this.tempFile = tempFile;
            this.targetPath = targetPath;
        }
    }
}
