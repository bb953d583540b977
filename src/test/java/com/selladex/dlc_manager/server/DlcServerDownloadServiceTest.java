/*
 * Checks that DlcServerDownloadService fetches each entry from the first source in its priority
 * list that yields a good file, and that required entries bring their dependencies and are copied
 * to their target folder. Before each test, fixture JSON and jar files are written under data and
 * served by a local web server, and the Modrinth and CurseForge client base URLs are pointed at it
 * through system properties. After each test, those properties are cleared and the retry count,
 * which one test lowers, is put back. Tests build their DLC folder under dir and read the
 * service's results and the files and .dc configs it writes.
 */
package com.selladex.dlc_manager.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import com.selladex.dlc_manager.client.remote.ModrinthClient;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DlcPathConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.web.WebStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcServerDownloadServiceTest {
    @TempDir
    Path dir;
    private Path data;
    private Path dlc;
    private WebStandIn web;

    @BeforeEach
    void start() throws IOException {
        // data holds what the local server serves; dlc is the folder handed to the service under
        // test.
        data = dir.resolve("web");
        dlc = dir.resolve("DLC");
        // Both Modrinth and CurseForge fixtures are filed by project and then by version or file
        // id, and each has its metadata JSON beside the jar it names.
        write(data.resolve("modrinth/x-mod/Mr1aB2cD/version.json"),
                "{\"version_number\":\"1.0\",\"game_versions\":[\"1.21.1\"],\"loaders\":[\"neoforge\"],\"dependencies\":[]}");
        write(data.resolve("modrinth/x-mod/Mr1aB2cD/x-modrinth-1.0.jar"), "modrinth build");
        write(data.resolve("curseforge/100/2001/file.json"),
                "{\"displayName\":\"X 1.0\",\"fileDate\":\"2024-05-01T00:00:00Z\",\"gameVersions\":[\"1.21.1\",\"NeoForge\"]}");
        write(data.resolve("curseforge/100/2001/x-curseforge-1.0.jar"), "curseforge build");
        write(data.resolve("files/x-direct.jar"), "direct build");
        // Port 0 is asked for, so url reads the port actually in use back from web.port().
        web = WebStandIn.start(data, 0);
        // The Modrinth base URL ends in /v2 while the CurseForge one has no path, so each client's
        // requests land on the fixture tree under data.
        System.setProperty(ModrinthClient.API_PROPERTY, url("/v2"));
        System.setProperty(CurseForgeClient.API_PROPERTY, url(""));
    }

    @AfterEach
    void stop() {
        web.close();
        System.clearProperty(ModrinthClient.API_PROPERTY);
        System.clearProperty(CurseForgeClient.API_PROPERTY);
        // DlcPathConfig keeps the retry count statically, so without this reset the lowered count
        // from the hash test would carry over into later tests.
        DlcPathConfig.setMaxRetryCount(DlcPathConfig.DEFAULT_MAX_RETRY);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + web.port() + path;
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Every entry names all three sources with the same fixtures, so only the priority string and
     * the Modrinth version decide which jar is fetched.
     */
    private void remoteEntry(String name, String modrinthVersion, String priority) throws IOException {
        write(dlc.resolve("remote/mods/" + name + ".json"), "{\"identifier\":\"" + name + "\",\"type\":\"mod\",\"priority\":\"" + priority + "\","
                + "\"modrinth_projectid\":\"x-mod\",\"modrinth_versionid\":\"" + modrinthVersion + "\","
                + "\"curseforge_projectid\":\"100\",\"curseforge_fileid\":\"2001\",\"directUrl\":\"" + url("/files/x-direct.jar") + "\"}");
    }

    @Test
    void downloadsRemoteEntriesFromTheirFirstSourceByPriority() throws IOException {
        // CurseForge is listed first, so x-curseforge-1.0.jar is expected rather than the Modrinth
        // build.
        remoteEntry("x", "Mr1aB2cD", "curseforge,modrinth,directurl");
        // a version number, looked up among the project's versions; "direct" stands for the direct URL
        remoteEntry("y", "1.0", "modrinth,direct");

        // Expected total is 2: one jar for x from CurseForge and one for y from Modrinth.
        DlcServerDownloadService.DownloadResult result = DlcServerDownloadService.downloadMissingRemote(dlc);

        assertTrue(result.success, result.error);
        assertEquals(2, result.downloadedCount);
        assertEquals("curseforge build", Files.readString(dlc.resolve("mods/x-curseforge-1.0.jar")));
        assertEquals("modrinth build", Files.readString(dlc.resolve("mods/x-modrinth-1.0.jar")));
        // The direct URL is never reached, because an earlier source succeeded for both entries.
        assertFalse(Files.exists(dlc.resolve("mods/x-direct.jar")));
        // The chosen jar's name is written to a .dc beside the entry's JSON, and an info/<jar>.dc
        // records the entry's identifier and type.
        JsonObject config = DcConfigIO.read(dlc.resolve("remote/mods/x.dc"), DcConfigIO.Layout.DLC_STRUCTURED);
        assertEquals("x-curseforge-1.0.jar", config.get("file_name").getAsString());
        JsonObject info = DcConfigIO.read(dlc.resolve("info/x-curseforge-1.0.jar.dc"), DcConfigIO.Layout.DLC_STRUCTURED);
        assertEquals("x", info.get("identifier").getAsString());
        assertEquals("mod", info.get("type").getAsString());
    }

    @Test
    void refusesDownloadWhoseHashDoesNotMatchItsSourceAndTakesTheNextSource() throws IOException {
        // Modrinth is tried first here, and CurseForge is the fallback expected to win.
        remoteEntry("x", "Mr1aB2cD", "modrinth,curseforge");
        // a stale partial download from earlier is resumed, so the result no longer matches Modrinth's sha1
        write(dlc.resolve("mods/x-modrinth-1.0.jar.part"), "stale");
        // One retry means the Modrinth download, spoiled by the resumed stale content, gets no
        // clean second attempt, so the service has to move on to CurseForge.
        DlcPathConfig.setMaxRetryCount(1);

        DlcServerDownloadService.DownloadResult result = DlcServerDownloadService.downloadMissingRemote(dlc);

        assertTrue(result.success, result.error);
        // Both the finished file and the .part are expected to be gone, so the rejected download
        // leaves nothing behind in mods.
        assertFalse(Files.exists(dlc.resolve("mods/x-modrinth-1.0.jar")));
        assertFalse(Files.exists(dlc.resolve("mods/x-modrinth-1.0.jar.part")));
        assertEquals("curseforge build", Files.readString(dlc.resolve("mods/x-curseforge-1.0.jar")));
    }

    @Test
    void downloadsRequiredEntryWithTwoDependenciesAndCopiesThemToTheirTarget() throws IOException {
        Path mods = dir.resolve("game/mods");
        // Backslashes of a Windows path are turned into slashes, since a bare backslash would be
        // read as an escape inside the JSON string.
        String target = "\"appliedTarget\":\"" + mods.toString().replace("\\", "/") + "\"";
        write(data.resolve("files/req/main-lib.jar"), "main lib");
        // main is fetched by direct URL and lists dep-a (Modrinth) and dep-b (CurseForge only,
        // with no priority given) as its dependencies.
        write(dlc.resolve("required/main.json"), "{\"identifier\":\"main\",\"directUrl\":\"" + url("/files/req/main-lib.jar") + "\","
                + target + ",\"dependencies\":[\"dep-a\",\"dep-b\"]}");
        write(dlc.resolve("required/dep-a.json"), "{\"modrinth_projectid\":\"x-mod\",\"modrinth_versionid\":\"Mr1aB2cD\",\"priority\":\"modrinth\"," + target + "}");
        write(dlc.resolve("required/dep-b.json"), "{\"curseforge_projectid\":\"100\",\"curseforge_fileid\":\"2001\"," + target + "}");

        DlcServerDownloadService.DownloadResult result = DlcServerDownloadService.downloadAndApplyRequired(dlc);

        assertTrue(result.success, result.error);
        // Three downloads and three copies: main plus its two dependencies.
        assertEquals(3, result.downloadedCount);
        assertEquals(3, result.appliedCount);
        // Each jar must be kept under required/ and also appear in the target mods folder with
        // identical content.
        for (String name : new String[]{"main-lib.jar", "x-modrinth-1.0.jar", "x-curseforge-1.0.jar"}) {
            assertTrue(Files.exists(dlc.resolve("required/" + name)), name);
            assertEquals(Files.readString(dlc.resolve("required/" + name)), Files.readString(mods.resolve(name)));
        }
        JsonObject config = DcConfigIO.read(dlc.resolve("required/main.dc"), DcConfigIO.Layout.DLC_STRUCTURED);
        assertEquals("main-lib.jar", config.get("file_name").getAsString());
        JsonArray dependencies = config.getAsJsonArray("dependencies");
        // main.dc keeps both dependency names alongside the chosen file name.
        assertEquals(2, dependencies.size());
    }
}
