/*
 * Opens native file dialogs and turns the chosen path into a Path, mapping a cancelled dialog or a
 * blank answer to null.
 */
package com.selladex.dlc_manager.client.update;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

import java.nio.file.Path;

/** Native open/save dialogs through LWJGL's TinyFileDialogs (shipped with the game); null when cancelled. */
public final class DlcUpdateFilePicker {
    private DlcUpdateFilePicker() {
    }

    public static Path pickUpdateZip(String title) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The filter string and pointer buffer live on the thread's MemoryStack, so the dialog
            // must run inside this try block while they are still valid; flip exposes the single
            // filter to the dialog.
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8("*.zip")).flip();
            return toPath(TinyFileDialogs.tinyfd_openFileDialog(title, null, filters, "ZIP", false));
        }
    }

    public static Path pickAnyFile(String title) {
        return toPath(TinyFileDialogs.tinyfd_openFileDialog(title, null, null, null, false));
    }

    public static Path pickSaveFile(String title, String defaultName) {
        return toPath(TinyFileDialogs.tinyfd_saveFileDialog(title, defaultName, null, null));
    }

    private static Path toPath(String picked) {
        return picked == null || picked.isBlank() ? null : Path.of(picked);
    }
}
