package com.selladex.dlc_manager.core;

// How applied changes take effect: a restart, or a resource reload when nothing needs a restart.
public enum ApplyMode {
    RESTART_ONLY("dlc_manager.apply_mode.restart_only"),
    TRY_HOT_RELOAD("dlc_manager.apply_mode.try_hot_reload");

    private final String labelKey;

    ApplyMode(String labelKey) {
        this.labelKey = labelKey;
    }

    public String getLabelKey() {
        return labelKey;
    }
}
