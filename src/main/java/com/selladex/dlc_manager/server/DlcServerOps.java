/*
 * Wraps file changes in a journaled operation. begin creates the ops folder, names the operation
 * by timestamp and action and logs BEGIN. The returned context can sit in try-with-resources and
 * logs END when closed. In between, callers back up a path before changing it and delete through
 * the context, so each change leaves a BACKUP or DELETE line in the shared journal.
 */
package com.selladex.dlc_manager.server;

import com.selladex.dlc_manager.core.DlcTmpPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * File operations done for a remote admin (push, upload, delete, download): every step is written to
 * {@code <dlcRoot>/tmp/server_ops/journal.log}, and files about to be overwritten or deleted are copied
 * to {@code <dlcRoot>/tmp/server_ops/backup/<time>_<action>/<path relative to the game dir>} first.
 */
public final class DlcServerOps {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private DlcServerOps() {
    }

    public static ServerOpContext begin(Path dlcRoot, Path gameDir, String action) throws IOException {
        Path opsDir = DlcTmpPaths.resolve(dlcRoot, "server_ops");
        Files.createDirectories(opsDir);
        // The id names both the backup folder and the prefix of each journal line, which lets one
        // operation's lines be picked out of the shared log.
        String opId = LocalDateTime.now().format(STAMP) + "_" + action;
        ServerOpContext context = new ServerOpContext(opsDir.resolve("journal.log"), opsDir.resolve("backup").resolve(opId),
                gameDir.toAbsolutePath().normalize(), opId);
        context.log("BEGIN");
        return context;
    }

    public static final class ServerOpContext implements AutoCloseable {
        private final Path journal;
        private final Path backupDir;
        private final Path gameDir;
        private final String opId;

        private ServerOpContext(Path journal, Path backupDir, Path gameDir, String opId) {
            this.journal = journal;
            this.backupDir = backupDir;
            this.gameDir = gameDir;
            this.opId = opId;
        }

        public void log(String line) throws IOException {
            // Appends, creating the journal on first use, so every operation writes to one growing
            // file.
            Files.writeString(journal, opId + " " + line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }

        public void backupIfExists(Path path) throws IOException {
            if (path == null || !Files.exists(path)) {
                return;
            }
            Path source = path.toAbsolutePath().normalize();
            // A path inside the game dir keeps its relative path, so <gameDir>/mods/a.jar goes to
            // <backupDir>/mods/a.jar. A path outside it keeps only its file name.
            Path backup = backupDir.resolve(source.startsWith(gameDir)
                    ? gameDir.relativize(source).toString() : source.getFileName().toString());
            try (Stream<Path> walk = Files.walk(source)) {
                for (Path file : (Iterable<Path>) walk::iterator) {
                    // The walk starts with source itself, which relativizes to an empty path. A
                    // single file is therefore copied to backup itself, and a folder is recreated
                    // at backup.
                    Path to = backup.resolve(source.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(to);
                    } else {
                        Files.createDirectories(to.getParent());
                        Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            log("BACKUP " + source + " -> " + backup);
        }

        public void deleteRecursive(Path path) throws IOException {
            if (path == null || !Files.exists(path)) {
                return;
            }
            List<Path> paths;
            try (Stream<Path> walk = Files.walk(path)) {
                // Reverse order puts each child before its parent folder, so every folder is
                // already empty when it is deleted.
                paths = walk.sorted(Comparator.reverseOrder()).toList();
            }
            for (Path file : paths) {
                Files.delete(file);
            }
            // Logged only after every deletion succeeds; a failed delete throws and leaves no
            // DELETE line.
            log("DELETE " + path);
        }

        @Override
        public void close() throws IOException {
            log("END");
        }
    }
}
