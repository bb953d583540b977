package com.selladex.dlc_manager.client.update;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.core.DcFormatUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// What DcFormatUtil writes reads back the same through DcFormatUtil and through the update-package parser.
class DcFormatRoundTripTest {
    @TempDir
    Path dir;

    private static final JsonObject GENERIC = JsonParser.parseString("""
            {"DLC": {"mod:DLC|My Mod.jar": {"enabled": true, "appliedTargets": ["mods/My Mod.jar"]},
                     "config:DLC|a#b": {"enabled": false, "appliedTargets": []}},
             "presets": {"sub/starter": "On"},
             "empty": {}, "nothing": null, "count": 42, "ratio": 0.5, "big": 1e21, "neg": -7,
             "text": "say \\"hi\\" # not a comment // nor this",
             "markdown": "# Title\\n\\n- item\\ttab\\r\\nend",
             "windows": "C:\\\\Games\\\\new\\\\",
             "both": "it's C:\\\\x\\nnext \\"line\\"",
             "list": [{"identifier": "x", "n": [1, 2]}, "a\\nb", true],
             "key with spaces": "v", "'quoted\\"": 1}
            """).getAsJsonObject();

    private static final JsonObject INFO = JsonParser.parseString("""
            {"file_name": "pack.zip", "identifier": "pack", "DisplayName": {"en_us": "Pack", "zh_cn": "包"},
             "type": "resourcepack", "appliedTarget": "C:\\\\mc\\\\resourcepacks\\\\", "isInList": true,
             "dependencies": {"identifier": "base"}, "conflicts": "", "alarm": false, "tip": {},
             "modrinth_projectid": "abc", "directUrl": ["https://x/y.zip"], "priority": "modrinth"}
            """).getAsJsonObject();

    @Test
    void genericRoundTrip() throws IOException {
        Path file = dir.resolve("state.dc");
        assertTrue(DcFormatUtil.writeGeneric(file, GENERIC));
        assertEquals(GENERIC, DcFormatUtil.readGeneric(file));
        assertEquals(GENERIC, DlcUpdateDcParser.parse(Files.readString(file)));
    }

    @Test
    void structuredRoundTripKeepsBasicFirst() throws IOException {
        Path file = dir.resolve("info/pack.zip.dc");
        assertTrue(DcFormatUtil.write(file, INFO));
        String text = Files.readString(file);
        assertTrue(text.startsWith("[basic]\n"), text);
        assertEquals(INFO, DcFormatUtil.read(file));

        JsonObject sections = DlcUpdateDcParser.parse(text);
        JsonObject flattened = sections.remove("basic").getAsJsonObject();
        sections.remove("download").getAsJsonObject().entrySet().forEach(e -> flattened.add(e.getKey(), e.getValue()));
        sections.entrySet().forEach(e -> flattened.add(e.getKey(), e.getValue()));
        assertEquals(INFO, flattened);
    }

    @Test
    void dcFileHoldingJson5IsStillRead() {
        assertEquals(JsonParser.parseString("{\"a\": [1], \"b\": \"x\"}"),
                DcFormatUtil.readGenericText("// old\n{a: [1,], b: 'x',}"));
        assertEquals(JsonParser.parseString("{\"type\": \"mod\", \"directUrl\": \"https://x/y.jar?download=1\"}"),
                DcFormatUtil.readGenericText("{\n  \"type\": \"mod\",\n  \"directUrl\": \"https://x/y.jar?download=1\"\n}"));
    }
}
