/*
 * Checks the two-way sync between DlcPathConfig and the MaLiLib options of DlcPathConfigClient.
 * syncFromConfig copies core values into the options, and applyToConfig converts the edited
 * options back and stores them.
 */
package com.selladex.dlc_manager.client.config;

import com.selladex.dlc_manager.core.DlcPathConfig;
import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.options.ConfigInteger;
import fi.dy.masa.malilib.config.options.ConfigString;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

// The settings screen shows MB and seconds; DlcPathConfig takes bytes and milliseconds.
class DlcPathConfigClientTest {
    private static final long MB = 1024L * 1024L;

    /**
     * Looks an option up by name in one of the option lists; orElseThrow fails the test if no
     * option has that name.
     */
    private static IConfigBase option(List<IConfigBase> configs, String name) {
        return configs.stream().filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void optionsRoundTripThroughDlcPathConfig() {
        DlcPathConfig.setMinSegmentBytes(50 * MB);
        DlcPathConfig.setConnectTimeoutMs(3000);
        DlcPathConfig.setNoticeDisplayMode("main_menu_panel");
        // syncFromConfig runs after the setters, so the options pick up 50 MB and 3000 ms, which
        // show as 50 and 3.
        DlcPathConfigClient.syncFromConfig();

        ConfigInteger minSegment = (ConfigInteger) option(DlcPathConfigClient.getDownloadConfigs(), "minSegmentMB");
        ConfigInteger connect = (ConfigInteger) option(DlcPathConfigClient.getDownloadConfigs(), "connectTimeoutSeconds");
        ConfigString mode = (ConfigString) option(DlcPathConfigClient.getUiConfigs(), "noticeDisplayMode");
        ConfigString anchor = (ConfigString) option(DlcPathConfigClient.getUiConfigs(), "noticePanelAnchor");
        assertEquals(50, minSegment.getIntegerValue());
        assertEquals(3, connect.getIntegerValue());
        assertEquals("main_menu_panel", mode.getStringValue());

        // The edits are made on the option objects only. applyToConfig then turns 7 into 7 *
        // 1048576 bytes and 90 into 90000 ms.
        minSegment.setIntegerValue(7);
        connect.setIntegerValue(90);
        anchor.setValueFromString("bottom");
        ((ConfigString) option(DlcPathConfigClient.getPathConfigs(), "dlcRoot")).setValueFromString("Packs");
        DlcPathConfigClient.applyToConfig();
        assertEquals(7 * MB, DlcPathConfig.getMinSegmentBytes());
        assertEquals(90_000, DlcPathConfig.getConnectTimeoutMs());
        assertEquals("bottom", DlcPathConfig.getNoticePanelAnchor());
        assertEquals("Packs", DlcPathConfig.getDlcRootRaw());
        // The mode option was not edited, so after applyToConfig it still reads main_menu_panel.
        assertEquals("main_menu_panel", DlcPathConfig.getNoticeDisplayMode());
    }
}
