/*
 * Exposes the required-DLC operations as static methods, and all but one forward unchanged to
 * DlcRequiredRuntime with the same arguments and result. Callers can depend on this class alone,
 * while the entry loading, indexing, dependency walking and marker state stay in
 * DlcRequiredRuntime. Its only logic of its own decides whether the title screen hands control to
 * the download screen.
 */
package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Holds no state of its own, so any two calls see whatever state DlcRequiredRuntime keeps between
 * them.
 */
public final class DlcRequiredManager {
    /**
     * The private constructor blocks instances, so the static methods are the only way in.
     */
    private DlcRequiredManager() {
    }

    /**
     * Asks the runtime for the entries still missing for the title prompt. When that list is empty
     * it returns false and leaves the current screen unchanged, so the caller can go on as usual.
     * When the list is not empty it opens the download screen and returns true, meaning the caller
     * should stop its own screen handling.
     */
    public static boolean tryShowFromTitle(Screen parent) {
        List<DlcRequiredEntry> missing = DlcRequiredRuntime.pollMissingDownloadsForTitlePrompt();
        if (missing.isEmpty()) {
            return false;
        }
        // The parent is passed so the download screen has a screen to go back to, and the polled
        // list is handed over as it was returned.
        Minecraft.getInstance().setScreen(new DlcRequiredDownloadScreen(parent, missing));
        return true;
    }

    public static void markPrompted() {
        DlcRequiredRuntime.markPrompted();
    }

    public static void markSkipped() {
        DlcRequiredRuntime.markSkipped();
    }

    public static boolean hasSkipMarker() {
        return DlcRequiredRuntime.hasSkipMarker();
    }

    public static boolean hasForceMarker() {
        return DlcRequiredRuntime.hasForceMarker();
    }

    public static boolean hasForceRestartMarker() {
        return DlcRequiredRuntime.hasForceRestartMarker();
    }

    public static List<DlcRequiredEntry> loadEntries() {
        return DlcRequiredRuntime.loadEntries();
    }

    public static List<DlcRequiredEntry> loadAllEntries() {
        return DlcRequiredRuntime.loadAllEntries();
    }

    public static Map<String, DlcRequiredEntry> buildIndex(List<DlcRequiredEntry> entries) {
        return DlcRequiredRuntime.buildIndex(entries);
    }

    public static Map<String, Set<String>> buildDependents(List<DlcRequiredEntry> entries) {
        return DlcRequiredRuntime.buildDependents(entries);
    }

    public static List<DlcRequiredEntry> collectDependencies(List<DlcRequiredEntry> roots) {
        return DlcRequiredRuntime.collectDependencies(roots);
    }

    public static boolean hasMissingDownloads() {
        return DlcRequiredRuntime.hasMissingDownloads();
    }

    public static boolean hasMissingDownloadsForPrompt() {
        return DlcRequiredRuntime.hasMissingDownloadsForPrompt();
    }

    public static boolean hasMissingOrApply() {
        return DlcRequiredRuntime.hasMissingOrApply();
    }

    public static List<DlcRequiredEntry> collectMissingDownloads() {
        return DlcRequiredRuntime.collectMissingDownloads();
    }

    public static List<DlcRequiredEntry> collectMissingDownloadsForPrompt() {
        return DlcRequiredRuntime.collectMissingDownloadsForPrompt();
    }

    public static List<DlcRequiredEntry> collectMissingOrApply() {
        return DlcRequiredRuntime.collectMissingOrApply();
    }

    public static boolean hasMissingAppliedTargets() {
        return DlcRequiredRuntime.hasMissingAppliedTargets();
    }

    public static boolean entryNeedsApply(DlcRequiredEntry entry) {
        return DlcRequiredRuntime.entryNeedsApply(entry);
    }

    public static String guessFileName(DlcRequiredEntry entry) {
        return DlcRequiredRuntime.guessFileName(entry);
    }

    public static void ensureFileNameKey(DlcRequiredEntry entry, String fileName) {
        DlcRequiredRuntime.ensureFileNameKey(entry, fileName);
    }

    public static void updateFileNameKey(DlcRequiredEntry entry, String fileName) {
        DlcRequiredRuntime.updateFileNameKey(entry, fileName);
    }

    public static void updateUserRemoved(DlcRequiredEntry entry, boolean userRemoved) {
        DlcRequiredRuntime.updateUserRemoved(entry, userRemoved);
    }
}
