/*
 * Builds update-package fixtures for tests. zip writes a zip whose first entry is update.dc
 * holding the manifest text, followed by entries taken from the varargs. version renders the
 * version section that such a manifest starts with, and write creates parent folders before
 * writing a text file.
 */
package com.selladex.dlc_manager.client.update;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Update zips and files written into a temporary game folder. */
final class UpdateZips {
    private UpdateZips() {
    }

    /** Writes a zip holding update.dc and the given name/content pairs. */
    static Path zip(Path file, String manifest, String... entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("update.dc"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            // Entries are read as name, content pairs; with an odd count the last name has no
            // content and is skipped, so three strings yield one extra entry.
            for (int i = 0; i + 1 < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    static String version(String dlcOld, String dlcNew) {
        return "version:\n  base = \"1.0.0\"\n  dlc_old = \"" + dlcOld + "\"\n  dlc_new = \"" + dlcNew + "\"\n";
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
