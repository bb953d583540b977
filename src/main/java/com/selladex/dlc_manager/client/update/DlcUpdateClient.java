/*
 * Opens the update prompt and update manager screens, while DlcUpdateRuntime holds the shared
 * prompted flag, the pending title-screen result and the manager switch. Every prompt path sets
 * the prompted flag before the screen opens, so code reading isPrompted sees it already set.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.screen.DlcUpdateManagerScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class DlcUpdateClient {
    private DlcUpdateClient() {
    }

    /**
     * Returns false and changes nothing when the runtime has no pending result; otherwise it opens
     * the prompt with skipping allowed and returns true.
     */
    public static boolean tryShowFromTitle(Screen parent) {
        DlcUpdateService.UpdateCheckResult result = DlcUpdateRuntime.pollTitlePromptCandidate();
        if (result == null) {
            return false;
        }
        showPrompt(parent, result, true);
        return true;
    }

    public static boolean isPrompted() {
        return DlcUpdateRuntime.isPrompted();
    }

    public static void markPrompted() {
        DlcUpdateRuntime.markPrompted();
    }

    /**
     * Opens the prompt without the option to skip this update.
     */
    public static void showPrompt(Screen parent, DlcUpdateService.UpdateCheckResult result) {
        showPrompt(parent, result, false);
    }

    public static void showPrompt(Screen parent, DlcUpdateService.UpdateCheckResult result, boolean allowSkipThisUpdate) {
        DlcUpdateRuntime.markPrompted();
        Minecraft.getInstance().setScreen(new DlcUpdatePromptScreen(parent, result, allowSkipThisUpdate));
    }

    public static void openUpdateManager(Screen parent) {
        // Does nothing when the manager is disabled, so callers get no signal that no screen
        // opened.
        if (!DlcUpdateRuntime.isUpdateManagerEnabled()) {
            return;
        }
        Minecraft.getInstance().setScreen(new DlcUpdateManagerScreen(parent));
    }

}
