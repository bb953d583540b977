/*
 * Loads and saves the four string markers of the pack's version file and holds them in a mutable
 * object between the two calls. load never returns null: a file that yields nothing gives an
 * instance with every field null, which DlcUpdateRuntime reads as version 1.0.0. Keys are matched
 * ignoring case on read and are written in a fixed spelling on save.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Path;

/** The DLC pack's version file `<dlcRoot>/info/version.dc`: base and DLC version, rollback and changelog markers. */
public class DlcUpdateVersion {
    /**
     * A pretty-printing Gson, used only to rewrite a legacy file during migration.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private String base;
    private String dlc;
    private String rollbackFrom;
    private String changelogShown;

    public static DlcUpdateVersion load(Path dlcRoot) {
        DlcUpdateVersion version = new DlcUpdateVersion();
        JsonObject obj = DcConfigIO.read(resolvePath(dlcRoot), DcConfigIO.Layout.GENERIC);
        if (obj == null) {
            return version;
        }
        // A number is read as its text. An object, an array or a JSON null leaves the field null.
        version.base = JsonCaseUtil.getStringIgnoreCase(obj, "base");
        version.dlc = JsonCaseUtil.getStringIgnoreCase(obj, "dlc");
        version.rollbackFrom = JsonCaseUtil.getStringIgnoreCase(obj, "rollbackFrom");
        version.changelogShown = JsonCaseUtil.getStringIgnoreCase(obj, "changelogShown");
        return version;
    }

    /**
     * base and dlc are always written, as "" when null. A blank rollbackFrom or changelogShown is
     * left out, so setting one to null and saving clears that marker. Nothing is written when
     * dlcRoot is null.
     */
    public void save(Path dlcRoot) {
        Path path = resolvePath(dlcRoot);
        if (path == null) {
            return;
        }
        JsonObject obj = new JsonObject();
        obj.addProperty("base", base == null ? "" : base);
        obj.addProperty("dlc", dlc == null ? "" : dlc);
        if (rollbackFrom != null && !rollbackFrom.isBlank()) {
            obj.addProperty("rollbackFrom", rollbackFrom);
        }
        if (changelogShown != null && !changelogShown.isBlank()) {
            obj.addProperty("changelogShown", changelogShown);
        }
        DcConfigIO.write(path, obj, DcConfigIO.Layout.GENERIC);
    }

    // info/version.dc; a legacy version.json5 / version.json is migrated first.
    private static Path resolvePath(Path dlcRoot) {
        return dlcRoot == null ? null : Json5Util.migrateLegacy(Json5Util.resolveConfigPath(dlcRoot.resolve("info"), "version"), GSON);
    }

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public String getDlc() {
        return dlc;
    }

    public void setDlc(String dlc) {
        this.dlc = dlc;
    }

    public String getRollbackFrom() {
        return rollbackFrom;
    }

    public void setRollbackFrom(String rollbackFrom) {
        this.rollbackFrom = rollbackFrom;
    }

    public String getChangelogShown() {
        return changelogShown;
    }

    public void setChangelogShown(String changelogShown) {
        this.changelogShown = changelogShown;
    }
}
