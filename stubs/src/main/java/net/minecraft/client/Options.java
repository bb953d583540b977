// Stand-in for Minecraft's Options: the language and the selected resource packs, read from and saved to options.txt (other lines are kept).
package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class Options {
    private static final Gson GSON = new Gson();

    private final Path file;
    private final Map<String, String> other = new LinkedHashMap<>();
    public String languageCode = "en_us";
    public List<String> resourcePacks = new ArrayList<>();

    public Options(Path gameDirectory) {
        this.file = gameDirectory.resolve("options.txt");
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String key = line.substring(0, colon);
                String value = line.substring(colon + 1);
                switch (key) {
                    case "lang" -> languageCode = value;
                    case "resourcePacks" -> resourcePacks = GSON.fromJson(value, new TypeToken<List<String>>() { }.getType());
                    default -> other.put(key, value);
                }
            }
        } catch (IOException e) {
            // A read failure throws out of the constructor; the real client logs the failure and
            // keeps its default options.
            throw new UncheckedIOException(e);
        }
    }

    public void save() {
        StringBuilder out = new StringBuilder();
        out.append("lang:").append(languageCode).append('\n');
        out.append("resourcePacks:").append(GSON.toJson(resourcePacks)).append('\n');
        other.forEach((key, value) -> out.append(key).append(':').append(value).append('\n'));
        try {
            Files.writeString(file, out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.out.println("[options] could not save " + file + ": " + e);
        }
    }
}
