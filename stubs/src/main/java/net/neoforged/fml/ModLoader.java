// Stand-in for NeoForge's mod loader: finds mods as the real loader does (every META-INF/neoforge.mods.toml on the class path,
// every jar in <gameDir>/mods/), constructs each mod's @Mod class with its container active, and posts mod-bus events.
package net.neoforged.fml;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.locale.Language;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

public final class ModLoader {
    private static final String TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern KEY_VALUE = Pattern.compile("^\\s*(\\w+)\\s*=\\s*[\"']([^\"']*)[\"']");
    private static final byte[] MOD_DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);

    private ModLoader() {
    }

    /** Finds and constructs the mods; their classes and resources are then on the thread's context class loader. */
    public static void loadMods() {
        try {
            ModList.get().reset();
            List<Path> modJars = new ArrayList<>();
            Path modsDir = FMLPaths.MODSDIR.get();
            if (Files.isDirectory(modsDir)) {
                try (Stream<Path> files = Files.list(modsDir)) {
                    files.filter(file -> file.getFileName().toString().endsWith(".jar")).sorted().forEach(modJars::add);
                }
            }
            URL[] urls = new URL[modJars.size()];
            for (int i = 0; i < urls.length; i++) {
                urls[i] = modJars.get(i).toUri().toURL();
            }
            ClassLoader loader = new URLClassLoader("mods", urls, ModLoader.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            Language.reload();

            List<Path> roots = new ArrayList<>();
            Enumeration<URL> tomls = ModLoader.class.getClassLoader().getResources(TOML);
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    roots.add(Path.of(url.toURI()).getParent().getParent());
                } else if ("jar".equals(url.getProtocol())) {
                    String spec = url.getPath();
                    roots.add(Path.of(URI.create(spec.substring(0, spec.indexOf("!/")))));
                }
            }
            // Mods are constructed in discovery order: class path roots first, then mod jars by
            // file name. NeoForge sorts mods by their declared dependencies.
            roots.addAll(modJars);
            for (Path root : roots) {
                loadRoot(root, loader);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not load the mods", e);
        }
    }

    private static void loadRoot(Path root, ClassLoader loader) throws IOException {
        boolean jar = Files.isRegularFile(root);
        try (FileSystem zip = jar ? FileSystems.newFileSystem(root) : null) {
            Path base = jar ? zip.getPath("/") : root;
            Path toml = base.resolve(TOML);
            if (!Files.isRegularFile(toml)) {
                return;
            }
            for (Map<String, String> mod : readMods(Files.readAllLines(toml, StandardCharsets.UTF_8))) {
                String modId = mod.get("modId");
                // A mod id that is already loaded is skipped, so the first copy found wins.
                // NeoForge reports duplicate mod ids as a loading error.
                if (modId == null || ModList.get().isLoaded(modId)) {
                    continue;
                }
                IModInfo info = new IModInfo(modId, mod.getOrDefault("version", "0.0NONE"),
                        mod.getOrDefault("displayName", modId), new IModFileInfo(new IModFile(root)));
                ModContainer container = new ModContainer(info);
                ModList.get().add(container);
                construct(container, findModClass(base, modId, loader));
                System.out.println("[mods] loaded " + modId + " " + info.getVersion() + " from " + root);
            }
        }
    }

    /**
     * Reads only single-line quoted string values inside [[mods]] tables. Unquoted values are
     * ignored, any other table header ends the current entry, and the first value of a repeated
     * key is kept. NeoForge parses the file as full TOML.
     */
    private static List<Map<String, String>> readMods(List<String> lines) {
        List<Map<String, String>> mods = new ArrayList<>();
        Map<String, String> current = null;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.equals("[[mods]]")) {
                current = new HashMap<>();
                mods.add(current);
            } else if (trimmed.startsWith("[")) {
                current = null;
            } else if (current != null) {
                Matcher matcher = KEY_VALUE.matcher(line);
                if (matcher.find()) {
                    current.putIfAbsent(matcher.group(1), matcher.group(2));
                }
            }
        }
        return mods;
    }

    private static Class<?> findModClass(Path base, String modId, ClassLoader loader) throws IOException {
        try (Stream<Path> files = Files.walk(base)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                if (!contains(Files.readAllBytes(file), MOD_DESCRIPTOR)) {
                    continue;
                }
                String relative = base.relativize(file).toString().replace('\\', '/');
                String name = relative.substring(0, relative.length() - ".class".length()).replace('/', '.');
                try {
                    Class<?> type = Class.forName(name, false, loader);
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && mod.value().equals(modId)) {
                        return type;
                    }
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // not loadable here: not the entry class
                }
            }
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class in " + base);
    }

    private static boolean contains(byte[] data, byte[] needle) {
        outer:
        for (int i = 0; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    private static void construct(ModContainer container, Class<?> type) {
        ModLoadingContext.setActiveContainer(container);
        try {
            // Uses the first public constructor and passes null for any parameter that is not an
            // event bus, container or Dist. NeoForge requires exactly one public constructor and
            // refuses unsupported parameter types.
            Constructor<?> constructor = type.getConstructors()[0];
            Object[] args = new Object[constructor.getParameterCount()];
            Class<?>[] params = constructor.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                args[i] = params[i] == IEventBus.class ? container.getEventBus()
                        : params[i] == ModContainer.class ? container
                        : params[i] == Dist.class ? FMLLoader.getDist() : null;
            }
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " could not be constructed", e);
        } finally {
            ModLoadingContext.setActiveContainer(null);
        }
    }

    /** Posts an event, made for each mod, on each mod's own bus with that mod's container active. */
    public static void postModBusEvent(Function<ModContainer, ? extends Event> factory) {
        for (ModContainer container : ModList.get().containers()) {
            ModLoadingContext.setActiveContainer(container);
            try {
                container.getEventBus().post(factory.apply(container));
            } finally {
                ModLoadingContext.setActiveContainer(null);
            }
        }
    }
}
