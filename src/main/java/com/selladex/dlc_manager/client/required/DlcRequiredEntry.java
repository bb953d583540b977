/*
 * Holds one required download's settings, named by default after its config file: localized names
 * and tips, a file name, direct URLs, Modrinth and CurseForge ids, a source order, flags and
 * dependencies. The single direct URL and the URL list are kept in step, and the list wins on
 * reads. The source order is reduced to the three known sources, padded with any that were left
 * out. Relative applied-target paths resolve against the game directory.
 */
package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DlcRequiredEntry {
    private final Path configPath;
    private final Path requiredDir;
    private final String baseName;

    private String identifier;
    private final Map<String, String> displayNames = new HashMap<>();
    private final Map<String, String> tips = new HashMap<>();
    private String requiredFileName;
    private String directUrl;
    /**
     * When non-empty, this list takes precedence over directUrl in both getDirectUrl and
     * getDirectUrls.
     */
    private List<String> directUrls = new ArrayList<>();
    /**
     * Kept as a comma-separated string; even this raw default is expanded on read to curseforge,
     * modrinth, directurl.
     */
    private String downloadPriority = "curseforge";
    private String modrinthProjectId;
    private String modrinthVersionId;
    private String curseforgeProjectId;
    private String curseforgeFileId;
    private boolean inList = true;
    private boolean hidden;
    private boolean userRemoved;

    /**
     * Comma-separated paths, absolute or relative to the game directory, which
     * resolveAppliedTargets turns into paths.
     */
    private String appliedTargetRaw;
    private String resolvedFileName;
    private final List<DlcRequiredDependency> dependencies = new ArrayList<>();

    public DlcRequiredEntry(Path configPath, Path requiredDir) {
        this.configPath = configPath;
        this.requiredDir = requiredDir;
        // A null config path gives an empty base name and identifier, which resolveDisplayName
        // later replaces with a fallback.
        String name = configPath == null ? "" : configPath.getFileName().toString();
        name = Json5Util.stripJsonExtension(name);
        this.baseName = name;
        this.identifier = name;
    }

    public Path getConfigPath() {
        return configPath;
    }

    public Path getRequiredDir() {
        return requiredDir;
    }

    public String getBaseName() {
        return baseName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        // Null or blank input is ignored, so a blank value cannot overwrite the current
        // identifier.
        if (identifier != null && !identifier.isBlank()) {
            this.identifier = identifier;
        }
    }

    public Map<String, String> getDisplayNames() {
        return Collections.unmodifiableMap(displayNames);
    }

    public void putDisplayName(String lang, String value) {
        // A null or blank language or a null value is dropped; an empty value string is still
        // stored.
        if (lang == null || lang.isBlank() || value == null) {
            return;
        }
        displayNames.put(lang, value);
    }

    public Map<String, String> getTips() {
        return Collections.unmodifiableMap(tips);
    }

    public void putTip(String lang, String value) {
        if (lang == null || lang.isBlank() || value == null) {
            return;
        }
        tips.put(lang, value);
    }

    public String getDirectUrl() {
        // The list's first URL wins over the single field, which is read only when the list is
        // null or empty.
        if (directUrls != null && !directUrls.isEmpty()) {
            return directUrls.get(0);
        }
        return directUrl;
    }

    public String getRequiredFileName() {
        return requiredFileName;
    }

    public void setRequiredFileName(String requiredFileName) {
        if (requiredFileName == null || requiredFileName.isBlank()) {
            return;
        }
        this.requiredFileName = requiredFileName;
        // Only seeds resolvedFileName when nothing is there yet, so a name set earlier through
        // setResolvedFileName is kept.
        if (resolvedFileName == null || resolvedFileName.isBlank()) {
            this.resolvedFileName = requiredFileName;
        }
    }

    public void setDirectUrl(String directUrl) {
        this.directUrl = directUrl;
        // A null or blank URL replaces the single field but leaves the list as it was, so
        // getDirectUrl still returns the list's first entry.
        if (directUrl != null && !directUrl.isBlank()) {
            this.directUrls = new ArrayList<>();
            this.directUrls.add(directUrl);
        }
    }

    /**
     * 获取多个DirectURL
     */
    public List<String> getDirectUrls() {
        if (directUrls != null && !directUrls.isEmpty()) {
            return new ArrayList<>(directUrls);
        }
        if (directUrl != null && !directUrl.isBlank()) {
            return List.of(directUrl);
        }
        return List.of();
    }

    /**
     * 设置多个DirectURL
     */
    public void setDirectUrls(List<String> directUrls) {
        // The list is always replaced and becomes empty for null input; entries are trimmed and
        // blanks skipped, so [" a ", "", "b"] becomes [a, b] and directUrl becomes a.
        this.directUrls = new ArrayList<>();
        if (directUrls == null) {
            return;
        }
        for (String url : directUrls) {
            if (url == null || url.isBlank()) {
                continue;
            }
            this.directUrls.add(url.trim());
        }
        // If every entry was blank, the single field keeps its previous value and getDirectUrls
        // falls back to it.
        if (!this.directUrls.isEmpty()) {
            this.directUrl = this.directUrls.get(0);
        }
    }

    public String getModrinthProjectId() {
        return modrinthProjectId;
    }

    public void setModrinthProjectId(String modrinthProjectId) {
        this.modrinthProjectId = modrinthProjectId;
    }

    public String getModrinthVersionId() {
        return modrinthVersionId;
    }

    public void setModrinthVersionId(String modrinthVersionId) {
        this.modrinthVersionId = modrinthVersionId;
    }

    public String getCurseforgeProjectId() {
        return curseforgeProjectId;
    }

    public void setCurseforgeProjectId(String curseforgeProjectId) {
        this.curseforgeProjectId = curseforgeProjectId;
    }

    public String getCurseforgeFileId() {
        return curseforgeFileId;
    }

    public void setCurseforgeFileId(String curseforgeFileId) {
        this.curseforgeFileId = curseforgeFileId;
    }

    public String getDownloadPriority() {
        return downloadPriority;
    }

    public void setDownloadPriority(String downloadPriority) {
        // Stores the normalized form, so "Modrinth, direct" is saved as
        // modrinth,directurl,curseforge.
        this.downloadPriority = normalizePriority(downloadPriority);
    }

    public boolean isDirectUrlPriority() {
        // The parsed list always holds all three sources, so findFirst always finds one and the
        // false default is not reached.
        return getDownloadPriorityList().stream()
            .findFirst()
            .map(p -> "directurl".equals(p))
            .orElse(false);
    }

    public boolean isCurseForgePriority() {
        return getDownloadPriorityList().stream()
            .findFirst()
            .map(p -> "curseforge".equals(p))
            .orElse(false);
    }

    public List<String> getDownloadPriorityList() {
        return parsePriority(downloadPriority);
    }

    private static String normalizePriority(String raw) {
        List<String> order = parsePriority(raw);
        return String.join(",", order);
    }

    /**
     * Keeps the given tokens in order, then appends the rest, so the result is always some order
     * of curseforge, modrinth and directurl.
     */
    private static List<String> parsePriority(String raw) {
        List<String> order = new ArrayList<>();
        if (raw != null) {
            for (String part : raw.split(",")) {
                String token = normalizePriorityToken(part);
                if (token == null || token.isBlank()) {
                    continue;
                }
                // A duplicate keeps its first position, so "direct,modrinth,directurl" yields
                // directurl and then modrinth.
                if (!order.contains(token)) {
                    order.add(token);
                }
            }
        }
        // Null, empty or all-unknown input falls back to the full default order.
        if (order.isEmpty()) {
            order.add("curseforge");
            order.add("modrinth");
            order.add("directurl");
            return order;
        }
        // Sources that were left out are appended in the fixed default order, so "modrinth"
        // becomes modrinth, curseforge, directurl.
        for (String fallback : List.of("curseforge", "modrinth", "directurl")) {
            if (!order.contains(fallback)) {
                order.add(fallback);
            }
        }
        return order;
    }

    private static String normalizePriorityToken(String raw) {
        if (raw == null) {
            return null;
        }
        String token = raw.trim().toLowerCase();
        if (token.isBlank()) {
            return null;
        }
        // Case, surrounding spaces, underscores and hyphens are ignored, so "Direct_URL" and
        // "Curse-Forge" map to directurl and curseforge; unknown names return null and are
        // skipped.
        token = token.replace("_", "").replace("-", "");
        return switch (token) {
            case "curseforge" -> "curseforge";
            case "modrinth" -> "modrinth";
            case "directurl", "direct" -> "directurl";
            default -> null;
        };
    }

    public boolean isInList() {
        return inList;
    }

    public void setInList(boolean inList) {
        this.inList = inList;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isUserRemoved() {
        return userRemoved;
    }

    public void setUserRemoved(boolean userRemoved) {
        this.userRemoved = userRemoved;
    }

    public List<DlcRequiredDependency> getDependencies() {
        // Returns the live list, so changes the caller makes affect this entry.
        return dependencies;
    }

    public void addDependency(DlcRequiredDependency dependency) {
        if (dependency == null) {
            return;
        }
        dependencies.add(dependency);
    }

    public void setAppliedTargetRaw(String appliedTargetRaw) {
        this.appliedTargetRaw = appliedTargetRaw;
    }

    public String getAppliedTargetRaw() {
        return appliedTargetRaw;
    }

    public void setResolvedFileName(String resolvedFileName) {
        this.resolvedFileName = resolvedFileName;
    }

    public String getResolvedFileName() {
        return resolvedFileName;
    }

    public Path resolveRequiredPath(String fileName) {
        // Returns null instead of a path when there is no required directory or no usable file
        // name.
        if (requiredDir == null || fileName == null || fileName.isBlank()) {
            return null;
        }
        return requiredDir.resolve(fileName);
    }

    public List<Path> resolveAppliedTargets() {
        List<Path> targets = new ArrayList<>();
        if (appliedTargetRaw == null || appliedTargetRaw.isBlank()) {
            return targets;
        }
        // Each trimmed, non-empty part becomes a path; relative ones resolve against the game
        // directory and all are normalized, so "mods/./a.jar" becomes gameDir/mods/a.jar.
        String[] parts = appliedTargetRaw.split(",");
        for (String part : parts) {
            String value = part == null ? "" : part.trim();
            if (value.isEmpty()) {
                continue;
            }
            Path path = Path.of(value);
            if (!path.isAbsolute()) {
                path = DlcPaths.gameDir().resolve(path);
            }
            targets.add(path.normalize());
        }
        return targets;
    }

    public String resolveDisplayName() {
        // Fallback chain of base name, then identifier, then the literal "required"; it is used
        // when no display names exist.
        String fallback = baseName;
        if (fallback == null || fallback.isBlank()) {
            fallback = identifier;
        }
        if (fallback == null || fallback.isBlank()) {
            fallback = "required";
        }
        if (displayNames.isEmpty()) {
            return fallback;
        }
        // Lookup order is the current language key, then en_us, then any stored name.
        String lang = JsonCaseUtil.normalizeLangKey(CrossPlatformRuntime.languageCode());
        if (displayNames.containsKey(lang)) {
            return displayNames.get(lang);
        }
        if (displayNames.containsKey("en_us")) {
            return displayNames.get("en_us");
        }
        // HashMap order is unspecified, so which name is picked here is arbitrary.
        return displayNames.values().stream().findFirst().orElse(fallback);
    }

}
