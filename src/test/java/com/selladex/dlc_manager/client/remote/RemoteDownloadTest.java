/*
 * Builds a local server with Modrinth and CurseForge data plus a direct file, and a game directory
 * whose DLC/remote holds several entries. There are two mod entries, one with a CurseForge
 * dependency and one with two sources, a resource pack by direct URL, and two redirect links. The
 * three ordered tests share one client. The first downloads everything except Maps into the
 * library. The second fetches Maps, falling through to CurseForge once the Modrinth copy is
 * rejected. The third opens and copies a redirect link. Each later test relies on the files and
 * screen the earlier one left behind.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.client.ClientConsole;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.web.WebStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.selladex.dlc_manager.client.ClientConsole.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Remote downloads and redirect links, through the screens of the stand-in client
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemoteDownloadTest {
    /**
     * The Download button's label and layout once it is active; await waits for this before going
     * on.
     */
    private static final String DOWNLOAD_READY = "\"Download\" 87,200 120x20 active visible";
    private static final String MAP_URL = "https://example.com/worldmap?id=7";
    @TempDir
    static Path root;
    private static Path dlc;
    private static WebStandIn web;

    @BeforeAll
    static void start() throws IOException {
        Path data = root.resolve("web");
        write(data.resolve("modrinth/coolmod/v1/version.json"), "{\"version_number\":\"1.0\",\"game_versions\":[\"1.21.1\"],\"loaders\":[\"neoforge\"]}");
        write(data.resolve("modrinth/coolmod/v1/coolmod-1.0.jar"), "cool");
        write(data.resolve("modrinth/maps/m1/version.json"), "{\"version_number\":\"1.0\",\"game_versions\":[\"1.21.1\"],\"loaders\":[\"neoforge\"]}");
        write(data.resolve("modrinth/maps/m1/maps-1.0.jar"), "maps from modrinth");
        // CurseForge paths join the mod id and the file id, so 500/6001 is file 6001 of mod 500,
        // which Cool Mod names as its Lib dependency.
        curseForgeFile(data, "500/6001", "lib-1.0.jar");
        curseForgeFile(data, "600/7001", "maps-cf.jar");
        write(data.resolve("files/packs/shiny.zip"), "shiny");
        web = ClientConsole.web(data);

        Path game = root.resolve("game");
        dlc = game.resolve("DLC");
        write(game.resolve("config/dlc_manager/config.dc"), "downloads:\n  maxRetryCount = 1\n");
        write(dlc.resolve("remote/mods/coolmod.json"), "{\"modrinth_projectid\":\"coolmod\",\"modrinth_versionid\":\"v1\",\"identifier\":\"coolmod\","
                + "\"DisplayName\":{\"en_us\":\"Cool Mod\"},\"dependencies\":[{\"curseforge_projectid\":\"500\",\"curseforge_fileid\":\"6001\","
                + "\"identifier\":\"lib\",\"DisplayName\":{\"en_us\":\"Lib\"}}]}");
        // With priority modrinth,curseforge, Modrinth is tried first for Maps and CurseForge is
        // the fallback.
        write(dlc.resolve("remote/mods/maps.json"), "{\"modrinth_projectid\":\"maps\",\"modrinth_versionid\":\"m1\",\"curseforge_projectid\":\"600\","
                + "\"curseforge_fileid\":\"7001\",\"priority\":\"modrinth,curseforge\",\"identifier\":\"maps\",\"DisplayName\":{\"en_us\":\"Maps\"}}");
        // a stale partial download is resumed, so the Modrinth result no longer matches Modrinth's sha1
        write(dlc.resolve("mods/maps-1.0.jar.part"), "stale");
        write(dlc.resolve("remote/resourcepacks/shiny.json"), "{\"directUrl\":\"http://127.0.0.1:" + web.port()
                + "/files/packs/shiny.zip\",\"identifier\":\"shiny\",\"type\":\"resourcepack\",\"DisplayName\":{\"en_us\":\"Shiny Pack\"}}");
        write(dlc.resolve("remote/redirect/maps/worldmap.json"), "{\"RedirectUrl\":\"" + MAP_URL + "\",\"DisplayName\":{\"en_us\":\"World Map\"},"
                + "\"notice\":{\"en_us\":\"Put it into DLC/resourcepacks.\"}}");
        // Available only for zh_cn, so this en_us client must not list it.
        write(dlc.resolve("remote/redirect/chinese.json"), "{\"RedirectUrl\":\"https://example.com/zh\",\"available\":\"zh_cn\",\"DisplayName\":{\"en_us\":\"Chinese Only\"}}");
        ClientConsole.start(game);
    }

    @AfterAll
    static void stop() {
        web.close();
    }

    /**
     * Writes a 1.21.1 NeoForge file.json and the file itself, whose content is its own name.
     */
    private static void curseForgeFile(Path data, String modAndFile, String name) {
        write(data.resolve("curseforge/" + modAndFile + "/file.json"), "{\"displayName\":\"" + name + "\",\"fileDate\":\"2024-01-01T00:00:00Z\","
                + "\"gameVersions\":[\"1.21.1\",\"NeoForge\"]}");
        write(data.resolve("curseforge/" + modAndFile + "/" + name), name);
    }

    @Test
    @Order(1)
    void managerPromptsAndDownloadsChosenEntriesWithTheirDependenciesIntoTheLibrary() throws IOException {
        // await clicks DLC Manager and returns once the prompt's Download button is ready.
        String prompt = ClientConsole.await(DOWNLOAD_READY, "click DLC Manager");
        assertTrue(prompt.contains("screen DlcRemoteDownloadScreen \"Download DLC\""), prompt);
        assertTrue(prompt.contains("\"Select the DLC to download:\"") && prompt.contains("\"Lib\"") && prompt.contains("\"Shiny Pack\""), prompt);
        // The y of the Maps row is read so the click at x 16, five pixels below the text's top,
        // can leave Maps out of the download.
        Matcher maps = Pattern.compile("text 26,(\\d+) \"Maps\"").matcher(prompt);
        assertTrue(maps.find(), prompt);

        String library = ClientConsole.await("screen DlcMaLiLibScreen",
                "clickat 16 " + (Integer.parseInt(maps.group(1)) + 5), "click Download");
        assertTrue(library.contains("\"Cool Mod\"") && library.contains("\"Lib\""), library);
        // Maps was left out, so the library offers Get missing DLC and does not list Maps.
        assertTrue(library.contains("\"Get missing DLC\"") && !library.contains("\"Maps\""), library);
        assertTrue(Files.exists(dlc.resolve("mods/coolmod-1.0.jar")) && Files.exists(dlc.resolve("mods/lib-1.0.jar")));
        assertTrue(Files.exists(dlc.resolve("resourcepacks/shiny.zip")));
        assertTrue(Files.readString(dlc.resolve("info/coolmod-1.0.jar.dc")).contains("identifier = \"coolmod\""));
        assertTrue(Files.readString(dlc.resolve("remote/mods/coolmod.dc")).contains("file_name = \"coolmod-1.0.jar\""));
        // remote/PART is present while Maps is still missing; the second test expects it gone once
        // Maps arrives.
        assertTrue(Files.exists(dlc.resolve("remote/PART")));
    }

    @Test
    @Order(2)
    void downloadFailingItsHashCheckIsDeletedAndTheNextSourceIsTaken() {
        // Get missing DLC offers only what is still absent, so Maps is listed and Cool Mod is not.
        String prompt = ClientConsole.await(DOWNLOAD_READY, "click Get missing DLC");
        assertTrue(prompt.contains("\"Maps\"") && !prompt.contains("\"Cool Mod\""), prompt);

        String library = ClientConsole.await("screen DlcMaLiLibScreen", "click Download");
        assertTrue(library.contains("\"Maps\"") && !library.contains("\"Get missing DLC\""), library);
        // The Modrinth result, resumed from the stale part, is deleted, and the CurseForge file
        // maps-cf.jar takes its place.
        assertFalse(Files.exists(dlc.resolve("mods/maps-1.0.jar")));
        assertTrue(Files.exists(dlc.resolve("mods/maps-cf.jar")));
        assertFalse(Files.exists(dlc.resolve("remote/PART")));
    }

    @Test
    @Order(3)
    void redirectRowOpensTheBrowserOrCopiesTheLinkForItsLanguage() {
        // Starts on the library screen left by the second test.
        String library = ClientConsole.run("show");
        assertTrue(library.contains("\"External downloads\"") && library.contains("\"World Map\""), library);
        assertFalse(library.contains("Chinese Only"), library);

        String confirm = ClientConsole.run("click Open", "show");
        assertTrue(confirm.contains("screen DlcRedirectConfirmScreen \"Open External Link\""), confirm);
        assertTrue(confirm.contains("\"" + MAP_URL + "\"") && confirm.contains("\"Put it into DLC/resourcepacks.\""), confirm);
        // Open on the confirm screen makes the console report the URL as opened.
        assertTrue(ClientConsole.run("click Open").contains("[open] " + MAP_URL));

        // The confirm screen is reopened and Copy link is used instead, which puts the URL on the
        // keyboard handler's clipboard.
        ClientConsole.run("click Open", "click Copy link");
        assertEquals(MAP_URL, Minecraft.getInstance().keyboardHandler.getClipboard());
    }
}
