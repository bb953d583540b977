/*
 * Wraps a zipped DLC update: fromZip finds and parses the manifest inside the archive and
 * remembers the folder that holds it, extractTo unpacks the archive into a fresh staging folder
 * and returns the path of that content folder, and cleanupStaging deletes it again. The staged
 * path is cached in stagingRoot, so extractTo unpacks at most once until cleanupStaging resets it.
 * I/O and parse failures in these steps are reported by returning null.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.DcFormatUtil;
import com.selladex.dlc_manager.core.DlcTmpPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DlcUpdatePackage {
    private static final Gson GSON = new GsonBuilder().create();
    private final Path archivePath;
    private final String name;
    private final DlcUpdateManifest manifest;
    private final String contentRoot;
    /**
     * Set by the first successful extractTo and cleared by cleanupStaging; null means nothing is
     * staged.
     */
    private Path stagingRoot;

    private DlcUpdatePackage(Path archivePath, String name, DlcUpdateManifest manifest, String contentRoot) {
        this.archivePath = archivePath;
        this.name = name;
        this.manifest = manifest;
        this.contentRoot = contentRoot == null ? "" : contentRoot;
    }

    /**
     * Returns null for a missing file or when no manifest can be read; the package name is the
     * file name with a trailing lowercase .zip removed, so update-2.zip gives update-2 while
     * PACK.ZIP keeps its extension.
     */
    public static DlcUpdatePackage fromZip(Path zipPath) {
        if (zipPath == null || !Files.exists(zipPath)) {
            return null;
        }
        ManifestInfo info = readManifest(zipPath);
        if (info == null || info.manifest == null) {
            return null;
        }
        String fileName = zipPath.getFileName() == null ? "update" : zipPath.getFileName().toString();
        String baseName = fileName.endsWith(".zip") ? fileName.substring(0, fileName.length() - 4) : fileName;
        return new DlcUpdatePackage(zipPath, baseName, info.manifest, info.contentRoot);
    }

    /**
     * Looks for the manifest at the archive top level in the order update.dc, update.json5,
     * update.json, each also tried with a ./ prefix, matching names exactly.
     */
    private static ManifestInfo readManifest(Path zipPath) {
        try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
            ZipEntry entry = zipFile.getEntry("update.dc");
            if (entry == null) {
                entry = zipFile.getEntry("./update.dc");
            }
            if (entry == null) {
                entry = zipFile.getEntry("update.json5");
            }
            if (entry == null) {
                entry = zipFile.getEntry("./update.json5");
            }
            if (entry == null) {
                entry = zipFile.getEntry("update.json");
                if (entry == null) {
                    entry = zipFile.getEntry("./update.json");
                }
            }
            // No manifest at the top level: take the first one found in a subfolder
            if (entry == null) {
                // This scan compares lowercased names by suffix and takes whichever match the
                // archive lists first, so the format order used above does not apply here.
                Enumeration<? extends ZipEntry> e = zipFile.entries();
                while (e.hasMoreElements()) {
                    ZipEntry candidate = e.nextElement();
                    if (candidate == null) {
                        continue;
                    }
                    String name = candidate.getName().toLowerCase(Locale.ROOT);
                    if (name.endsWith("update.dc") || name.endsWith("update.json5") || name.endsWith("update.json")) {
                        entry = candidate;
                        break;
                    }
                }
            }
            if (entry == null) {
                return null;
            }
            // Backslashes become slashes and a leading ./ is dropped so the root below is computed
            // from a plain relative path.
            String entryName = entry.getName() == null ? "" : entry.getName().replace('\\', '/');
            if (entryName.startsWith("./")) {
                entryName = entryName.substring(2);
            }
            // The folder holding the manifest is treated as the content root
            String root = "";
            // For pack/v2/update.dc the root is pack/v2; a top-level manifest has no slash and
            // leaves the root empty.
            int slash = entryName.lastIndexOf('/');
            if (slash > 0) {
                root = entryName.substring(0, slash);
            }
            JsonObject obj = null;
            try (InputStream in = zipFile.getInputStream(entry)) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // For .dc manifests, text that starts with { after leading whitespace is read as
                // JSON; otherwise DlcUpdateDcParser is tried, and DcFormatUtil.readGenericText
                // only if that yields null or an empty object.
                if (entryName.toLowerCase(Locale.ROOT).endsWith(".dc")) {
                    String trimmed = text == null ? "" : text.stripLeading();
                    if (trimmed.startsWith("{")) {
                        obj = GSON.fromJson(trimmed, JsonObject.class);
                    } else {
                        obj = DlcUpdateDcParser.parse(text);
                        if (obj == null || obj.entrySet().isEmpty()) {
                            obj = DcFormatUtil.readGenericText(text);
                        }
                    }
                }
                // Non-.dc manifests, and .dc text none of the readers turned into an object, fall
                // through to plain Gson parsing; a parse error is caught below and yields null.
                if (obj == null) {
                    obj = GSON.fromJson(text, JsonObject.class);
                }
            }
            if (obj == null) {
                return null;
            }
            DlcUpdateManifest manifest = DlcUpdateManifest.fromJsonObject(obj);
            return new ManifestInfo(manifest, root);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Unpacks the whole archive once; later calls return the cached staging path even if given a
     * different dlcRoot, and null means the folder could not be created or the archive could not
     * be read.
     */
    public Path extractTo(Path dlcRoot) {
        if (stagingRoot != null) {
            return stagingRoot;
        }
        if (dlcRoot == null) {
            return null;
        }
        Path stagingBase = DlcTmpPaths.resolve(dlcRoot, "_staging");
        String safeName = name == null ? "update" : name.replaceAll("[^a-zA-Z0-9._-]", "_");
        // The name is reduced to letters, digits, dot, underscore and hyphen and suffixed with the
        // current time in milliseconds, so My Pack! becomes My_Pack_- followed by that number and
        // repeated extractions land in separate folders.
        Path target = stagingBase.resolve(safeName + "-" + System.currentTimeMillis());
        try {
            Files.createDirectories(target);
        } catch (IOException ignored) {
            return null;
        }
        try (ZipFile zipFile = new ZipFile(archivePath.toFile(), StandardCharsets.UTF_8)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry == null) {
                    continue;
                }
                String rawName = entry.getName();
                if (rawName == null || rawName.isBlank()) {
                    continue;
                }
                String normalizedName = rawName.replace('\\', '/');
                // macOS archive metadata is skipped: the __MACOSX folder, .DS_Store files, and
                // top-level names starting with ._.
                if (normalizedName.startsWith("__MACOSX/")
                        || normalizedName.startsWith("._")
                        || normalizedName.endsWith("/.DS_Store")
                        || normalizedName.equals(".DS_Store")) {
                    continue;
                }
                // Skip entries that would escape the staging folder
                Path outPath = target.resolve(rawName).normalize();
                // For an entry named ../evil.txt the normalized path lands beside target, fails
                // this check, and that entry alone is dropped without stopping extraction.
                if (!outPath.startsWith(target)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(outPath);
                } else {
                    Files.createDirectories(outPath.getParent());
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        // REPLACE_EXISTING lets a later entry with the same path overwrite an
                        // earlier one instead of failing.
                        Files.copy(in, outPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException ignored) {
            // A read or write error discards the partly filled folder, and stagingRoot stays null
            // so a later call starts over.
            DlcUpdateService.deleteRecursive(target);
            return null;
        }

        // When the manifest sat in a subfolder, the returned path points at that subfolder inside
        // the extraction; a root that would resolve outside the extraction falls back to the
        // extraction folder itself.
        if (contentRoot != null && !contentRoot.isBlank()) {
            Path rootPath = target.resolve(contentRoot).normalize();
            if (rootPath.startsWith(target)) {
                stagingRoot = rootPath;
            } else {
                stagingRoot = target;
            }
        } else {
            stagingRoot = target;
        }
        return stagingRoot;
    }

    /**
     * Deletes the path returned by extractTo and clears the cache so the next extractTo unpacks
     * afresh; does nothing when nothing is staged.
     */
    public void cleanupStaging() {
        if (stagingRoot == null) {
            return;
        }
        DlcUpdateService.deleteRecursive(stagingRoot);
        stagingRoot = null;
    }

    public Path getArchivePath() {
        return archivePath;
    }

    public String getName() {
        return name;
    }

    public DlcUpdateManifest getManifest() {
        return manifest;
    }

    public Path getStagingRoot() {
        return stagingRoot;
    }

    /**
     * Pairs the parsed manifest with the path of the folder that held it, storing a null root as
     * an empty string.
     */
    private static final class ManifestInfo {
        private final DlcUpdateManifest manifest;
        private final String contentRoot;

        private ManifestInfo(DlcUpdateManifest manifest, String contentRoot) {
            this.manifest = manifest;
            this.contentRoot = contentRoot == null ? "" : contentRoot;
        }
    }
}
