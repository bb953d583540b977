/*
 * Fills a local server's data directory with Modrinth versions and CurseForge files, then checks
 * ModrinthClient's version lookup and CurseForgeClient's file choice against them.
 * ClientConsole.web starts the server over that directory. After closing the server, stop clears
 * the API_PROPERTY system properties of both clients, so no other class picks them up.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.client.ClientConsole;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.web.WebStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RemoteClientsTest {
    private static WebStandIn web;

    @BeforeAll
    static void start(@TempDir Path data) throws IOException {
        // Both Modrinth versions are numbered 1.0 under the same project and differ only in
        // loader, so a lookup by number must also filter by loader.
        version(data, "fabricOne", "1.0", "fabric", "2024-03-01");
        version(data, "neoOne", "1.0", "neoforge", "2024-02-01");
        // The gameVersions string holds a closing and an opening quote, so it expands into two
        // JSON array entries: the game version and the loader.
        curseForgeFile(data, "3001", "1.21.1\",\"NeoForge", "2024-01-01");
        // 3001 and 3002 both match 1.21.1 and NeoForge, and 3002 is newer. 3003 is Fabric, and
        // 3004 is newest but built for 1.20.1, so neither of those may be chosen.
        curseForgeFile(data, "3002", "1.21.1\",\"NeoForge", "2024-02-01");
        curseForgeFile(data, "3003", "1.21.1\",\"Fabric", "2024-03-01");
        curseForgeFile(data, "3004", "1.20.1\",\"NeoForge", "2024-04-01");
        web = ClientConsole.web(data);
    }

    @AfterAll
    static void stop() {
        web.close();
        System.clearProperty(ModrinthClient.API_PROPERTY);
        System.clearProperty(CurseForgeClient.API_PROPERTY);
    }

    private static void version(Path data, String id, String number, String loader, String date) throws IOException {
        Path dir = Files.createDirectories(data.resolve("modrinth/lib/" + id));
        // Each version lists one required dependency with version c1 and one optional dependency
        // with no version; the test expects only the required one kept.
        Files.writeString(dir.resolve("version.json"), "{\"version_number\":\"" + number + "\",\"game_versions\":[\"1.21.1\"],\"loaders\":[\""
                + loader + "\"],\"date_published\":\"" + date + "\",\"dependencies\":[{\"project_id\":\"core\",\"version_id\":\"c1\","
                + "\"dependency_type\":\"required\"},{\"project_id\":\"extra\",\"version_id\":null,\"dependency_type\":\"optional\"}]}");
        // The jar's content is the loader name, so its size is that name's length: neoforge gives
        // the 8 bytes checked below.
        Files.writeString(dir.resolve("lib-" + loader + ".jar"), loader);
    }

    private static void curseForgeFile(Path data, String id, String gameVersions, String date) throws IOException {
        Path dir = Files.createDirectories(data.resolve("curseforge/200/" + id));
        Files.writeString(dir.resolve("file.json"), "{\"displayName\":\"Lib " + id + "\",\"fileDate\":\"" + date + "T00:00:00Z\","
                + "\"gameVersions\":[\"" + gameVersions + "\"]}");
        Files.writeString(dir.resolve("lib-" + id + ".jar"), id);
    }

    @Test
    void modrinthVersionNumberIsMatchedForTheLoader() throws Exception {
        // The loader is passed as NeoForge while the data says neoforge, and the match still
        // succeeds; version 2.0 does not exist, so null is expected.
        ModrinthClient.ModrinthVersion version = ModrinthClient.fetchVersionByIdOrVersion("lib", "1.0", "1.21.1", "NeoForge");

        assertEquals("lib-neoforge.jar", version.fileName);
        assertEquals(8, version.size);
        assertEquals(1, version.requiredDependencies.size());
        assertEquals("c1", version.requiredDependencies.get(0).versionId);
        assertNull(ModrinthClient.fetchVersionByIdOrVersion("lib", "2.0", "1.21.1", "neoforge"));
    }

    @Test
    void curseForgeLatestFileIsTheNewestForGameVersionAndLoader() throws Exception {
        CurseForgeClient.CurseForgeFile latest = CurseForgeClient.fetchLatestFile("200", "1.21.1", "neoforge");

        assertEquals("3002", latest.id);
        assertEquals("lib-3002.jar", latest.fileName);
        // A file can also be found by its display name. Lib 3003 exists but is a Fabric file, so
        // looking it up for neoforge gives null.
        assertEquals("Lib 3001", CurseForgeClient.fetchFileByIdOrVersion("200", "Lib 3001", "1.21.1", "neoforge").displayName);
        assertNull(CurseForgeClient.fetchFileByIdOrVersion("200", "Lib 3003", "1.21.1", "neoforge"));
    }
}
