/*
 * Finds a chain of pack upgrades, each moving from one base/DLC version pair to the next, by
 * reading the release lists of Git hosting repositories, and applies that chain in a separate
 * later call. checkForUpdates splits a comma-separated repository list and sends each entry
 * through checkSingleRepo. That method parses the URL into coordinates, fetches release JSON from
 * provider-specific API endpoints, parses each tag as "old/new" version pairs, keeps the best
 * release per starting state and walks from the current state to build the steps. The resulting
 * CheckResult is then passed to downloadClientPackages or downloadServerPackages, which apply the
 * steps in order. A "pack_update" section in DlcUpdateSkipStore, keyed "client" or "server",
 * records a skipped update span, and a fully successful download clears it.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DLC release 仓库升级检查服务（检查 / 下载可分离）。
 *
 * <p>支持多平台仓库地址：GitHub/Gitee/GitLab/通用 Git 托管。</p>
 * <p>在线检查仅构建升级链并校验可用性，不直接下载文件。</p>
 */
public final class DlcPackReleaseUpdateService {
    /**
     * Matches scp-style SSH remotes such as git@host:owner/repo.git, ignoring case. Group 1 is the
     * host, and group 2 is the path without a trailing ".git" or slash, because the lazy path
     * group lets the optional suffix match first.
     */
    private static final Pattern SSH_REPO_PATTERN = Pattern.compile("^git@([^:]+):(.+?)(?:\\.git)?/?$", Pattern.CASE_INSENSITIVE);
    /**
     * safeVersion substitutes this for every null or blank version. A missing current version
     * therefore behaves as 1.0.0 in state keys, asset names and skip markers alike.
     */
    private static final String DEFAULT_VERSION = "1.0.0";
    /**
     * Assets named with this prefix serve either side. resolvePreferredAsset looks for them before
     * side-specific names, and assetPriority ranks them above those names.
     */
    private static final String UNIVERSAL_PREFIX = "Universal_";
    /**
     * The order matters in two places. splitVersionPair splits at the first delimiter in this
     * order that sits inside the text, and buildAssetNameCandidates makes one name per delimiter
     * in the same order. For example, "1.2.0-rc_3" has no "+", so it splits at "_" into "1.2.0-rc"
     * and "3" before "-" is ever tried.
     */
    private static final String[] VERSION_PAIR_DELIMITERS = new String[]{"+", "_", "@", "~", "-", " "};

    private DlcPackReleaseUpdateService() {
    }

    /**
     * Chooses the side-specific asset prefix to search for, and through normalizeSideKey the key
     * under which skip markers are stored.
     */
    public enum Side {
        CLIENT("Client_"),
        SERVER("Server_");

        private final String assetPrefix;

        Side(String assetPrefix) {
            this.assetPrefix = assetPrefix;
        }

        public String assetPrefix() {
            return assetPrefix;
        }
    }

    /**
     * Called by notifyProgress. overallProgress is (stepIndex + downloaded/total) / totalSteps,
     * clamped to 0..1. On the server path, downloaded/total are only 0/1 and 1/1 markers, not byte
     * counts.
     */
    @FunctionalInterface
    public interface ProgressListener {
        void onProgress(
                int stepIndex,
                int totalSteps,
                String fileName,
                long downloaded,
                long total,
                float overallProgress
        );
    }

    /**
     * Polled before each step, and on the client also handed to the download call, so a cancel can
     * land between steps or during a transfer.
     */
    @FunctionalInterface
    public interface CancelChecker {
        boolean isCanceled();
    }

    /**
     * One release that moves the pack from (oldBase, oldDlc) to (newBase, newDlc). When no
     * matching asset exists, assetUrl is empty but assetName still holds the first side-specific
     * candidate name.
     */
    public static final class ReleaseStep {
        public String tag;
        public String oldBase;
        public String oldDlc;
        public String newBase;
        public String newDlc;
        public String assetName;
        public String assetUrl;
        /**
         * Filled from the release body. When it is non-blank, resolveChangelog returns it and
         * ignores the language map.
         */
        public String rawChangelog = "";
        /**
         * Language-keyed notes. checkSingleRepo leaves this at the empty default.
         */
        public Map<String, String> changelog = Map.of();

        /**
         * Lookup order is the raw body, then the normalized language key (for example "en-US"
         * becomes "en_us"), then en_us, then whatever value the map yields first.
         */
        public String resolveChangelog(String lang) {
            if (rawChangelog != null && !rawChangelog.isBlank()) {
                return rawChangelog;
            }
            if (changelog == null || changelog.isEmpty()) {
                return "";
            }
            String normalized = normalizeLangKey(lang);
            if (changelog.containsKey(normalized)) {
                return changelog.get(normalized);
            }
            if (changelog.containsKey("en_us")) {
                return changelog.get("en_us");
            }
            return changelog.values().stream().findFirst().orElse("");
        }
    }

    /**
     * Outcome of a check. The target equals the current versions unless steps were found, in which
     * case the target is the last step's new pair. A non-null error marks a failed check.
     */
    public static final class CheckResult {
        public String modpackUrl;
        public String repoUrl;
        public String currentBase;
        public String currentDlc;
        public String targetBase;
        public String targetDlc;
        public List<ReleaseStep> steps = List.of();
        public String error;

        public boolean hasUpdate() {
            return steps != null && !steps.isEmpty();
        }

        /**
         * Requires every step to carry a non-blank asset URL. A single missing asset blocks the
         * whole chain, so a download never starts on a chain with a gap.
         */
        public boolean canDownload() {
            if (!hasUpdate()) {
                return false;
            }
            for (ReleaseStep step : steps) {
                if (step == null || step.assetUrl == null || step.assetUrl.isBlank()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Each step's changelog becomes a block headed by its compact transition line, with blocks
         * separated by a blank line. For example, a step 1.0.0+1.0 to 1.0.0+1.1 with body "Fix"
         * gives "1.0 -> 1.1\nFix".
         */
        public String resolveCombinedChangelog(String lang) {
            if (steps == null || steps.isEmpty()) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (ReleaseStep step : steps) {
                if (step == null) {
                    continue;
                }
                String line = step.resolveChangelog(lang);
                if (line == null || line.isBlank()) {
                    continue;
                }
                // The separator goes only between blocks, so steps with empty notes add no blank
                // lines.
                if (!builder.isEmpty()) {
                    builder.append("\n\n");
                }
                builder
                        .append(formatCompactTransition(step.oldBase, step.oldDlc, step.newBase, step.newDlc))
                        .append("\n")
                        .append(line.trim());
            }
            return builder.toString();
        }
    }

    /**
     * Has three shapes: success, canceled, and failed, where both flags are false and message
     * carries a code such as "no_update" or an exception message.
     */
    public static final class DownloadResult {
        public boolean success;
        public boolean canceled;
        public String message;
        public List<Path> files = List.of();

        public static DownloadResult success(List<Path> files) {
            DownloadResult result = new DownloadResult();
            result.success = true;
            // A null list becomes empty so callers can iterate without checking.
            result.files = files == null ? List.of() : files;
            return result;
        }

        public static DownloadResult canceled() {
            DownloadResult result = new DownloadResult();
            result.canceled = true;
            result.message = "canceled";
            return result;
        }

        public static DownloadResult failed(String message) {
            DownloadResult result = new DownloadResult();
            result.message = message == null ? "failed" : message;
            return result;
        }
    }

    /**
     * 检查仓库 Release 升级链，不会下载文件。
     */
    public static CheckResult checkForUpdates(String modpackUrl, String githubRepoUrl, String currentBase, String currentDlc, Side side) {
        // Starts from a "no update" result whose target equals the current versions. Repository
        // results are copies built from it, so this object is returned only when no repository
        // produced a usable answer.
        CheckResult result = new CheckResult();
        result.modpackUrl = normalizeString(modpackUrl);
        result.repoUrl = normalizeString(githubRepoUrl);
        result.currentBase = safeVersion(currentBase);
        result.currentDlc = safeVersion(currentDlc);
        result.targetBase = result.currentBase;
        result.targetDlc = result.currentDlc;

        // A missing side or empty repository setting is not an error; the caller simply sees no
        // update.
        if (side == null || result.repoUrl.isBlank()) {
            return result;
        }

        // Repositories are tried in the listed order. The first one that reports an update wins;
        // otherwise the first error-free answer is returned. Errors surface only if no repository
        // answered cleanly.
        List<String> repoUrls = splitRepoUrls(result.repoUrl);
        String lastError = null;
        CheckResult firstSuccessfulNoUpdate = null;
        boolean hasValidRepo = false;
        for (String repo : repoUrls) {
            CheckResult repoResult = checkSingleRepo(result, repo, side);
            if (repoResult == null) {
                continue;
            }
            if (repoResult.error != null && !repoResult.error.isBlank()) {
                lastError = repoResult.error;
                continue;
            }
            hasValidRepo = true;
            if (repoResult.hasUpdate()) {
                return repoResult;
            }
            if (firstSuccessfulNoUpdate == null) {
                firstSuccessfulNoUpdate = repoResult;
            }
        }
        if (firstSuccessfulNoUpdate != null) {
            return firstSuccessfulNoUpdate;
        }
        if (!hasValidRepo) {
            // This is reached when every repository failed, or when the list was empty, as with a
            // setting of only ",". In the empty case no error was recorded, so the generic code is
            // used.
            result.error = lastError == null || lastError.isBlank() ? "invalid_repo_url" : lastError;
            return result;
        }
        if (lastError != null && !lastError.isBlank()) {
            result.error = lastError;
        }
        return result;
    }

    /**
     * Returns null only for a missing base or blank URL. Otherwise it returns a fresh result
     * holding an error, no steps, or the chain found in this one repository.
     */
    private static CheckResult checkSingleRepo(CheckResult base, String repoUrl, Side side) {
        if (base == null || repoUrl == null || repoUrl.isBlank()) {
            return null;
        }
        CheckResult result = new CheckResult();
        result.modpackUrl = base.modpackUrl;
        result.repoUrl = normalizeString(repoUrl);
        result.currentBase = safeVersion(base.currentBase);
        result.currentDlc = safeVersion(base.currentDlc);
        result.targetBase = result.currentBase;
        result.targetDlc = result.currentDlc;

        RepoCoordinates repo = parseRepoCoordinates(result.repoUrl);
        if (repo == null) {
            result.error = "invalid_repo_url";
            return result;
        }

        JsonArray releases;
        try {
            releases = fetchReleases(repo);
        } catch (Exception ex) {
            result.error = ex.getMessage() == null ? "release_fetch_failed" : ex.getMessage();
            return result;
        }
        // An empty release list counts as a successful check with no update.
        if (releases == null || releases.isEmpty()) {
            return result;
        }

        // Maps "oldBase|oldDlc" to the single preferred release leaving that state, so each state
        // has at most one outgoing step.
        Map<String, ReleaseStep> nextByState = new HashMap<>();
        for (JsonElement element : releases) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject release = element.getAsJsonObject();
            // Drafts are skipped only when "draft" is a JSON primitive that reads as true.
            if (release.has("draft") && release.get("draft").isJsonPrimitive() && release.get("draft").getAsBoolean()) {
                continue;
            }
            // tag_name is preferred and name is the fallback. Names that parseTag cannot read as
            // "old/new" pairs, such as "v1.2", drop out.
            String tag = getString(release, "tag_name");
            if (tag.isBlank()) {
                tag = getString(release, "name");
            }
            ParsedTag parsed = parseTag(tag);
            if (parsed == null) {
                continue;
            }
            ReleaseStep candidate = new ReleaseStep();
            candidate.tag = tag;
            candidate.oldBase = parsed.oldBase;
            candidate.oldDlc = parsed.oldDlc;
            candidate.newBase = parsed.newBase;
            candidate.newDlc = parsed.newDlc;
            AssetChoice asset = resolvePreferredAsset(release, side, parsed.newBase, parsed.newDlc);
            candidate.assetName = asset.name;
            candidate.assetUrl = asset.url;
            candidate.rawChangelog = resolveReleaseChangelog(release);

            String key = stateKey(candidate.oldBase, candidate.oldDlc);
            ReleaseStep current = nextByState.get(key);
            // When several releases start from the same state, shouldReplace keeps the one
            // reaching the highest target, so the chain takes the longest jump available.
            if (shouldReplace(current, candidate)) {
                nextByState.put(key, candidate);
            }
        }

        // Follows the map from the current state. The walk stops on a missing entry, a self-loop,
        // or a return to a visited state. For example, from 1.0.0/1.0, tags "1.0.0+1.0/1.0.0+1.1"
        // and "1.0.0+1.1/1.1.0+1.1" give two steps and a target of 1.1.0/1.1.
        String currentKey = stateKey(result.currentBase, result.currentDlc);
        List<ReleaseStep> chain = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        visited.add(currentKey);

        while (true) {
            ReleaseStep next = nextByState.get(currentKey);
            if (next == null) {
                break;
            }
            String nextKey = stateKey(next.newBase, next.newDlc);
            if (nextKey.equals(currentKey)) {
                break;
            }
            if (visited.contains(nextKey)) {
                break;
            }
            chain.add(next);
            visited.add(nextKey);
            currentKey = nextKey;
        }

        result.steps = chain;
        if (!chain.isEmpty()) {
            ReleaseStep tail = chain.get(chain.size() - 1);
            result.targetBase = safeVersion(tail.newBase);
            result.targetDlc = safeVersion(tail.newDlc);
        }
        return result;
    }

    /**
     * Splits on commas, trims, and drops blank pieces, so "a, ,b" yields [a, b].
     */
    private static List<String> splitRepoUrls(String raw) {
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        List<String> urls = new ArrayList<>();
        for (String part : raw.split(",")) {
            if (part == null) {
                continue;
            }
            String trimmed = part.trim();
            if (!trimmed.isBlank()) {
                urls.add(trimmed);
            }
        }
        return urls;
    }

    /**
     * 记录当前检测结果不再提醒（同版本不再弹，直到出现更新版本）。
     */
    public static void skipPromptForUpdate(CheckResult result, Side side) {
        // Does nothing without an update, because resolvePromptSpan returns null in that case.
        PromptSpan span = resolvePromptSpan(result, side);
        if (span == null) {
            return;
        }
        try {
            // The existing section is read first, so the other side's marker survives and only
            // this side's entry is replaced.
            JsonObject root = DlcUpdateSkipStore.readSection("pack_update");
            if (root == null) {
                root = new JsonObject();
            }
            JsonObject section = new JsonObject();
            section.addProperty("repoUrl", span.repoUrl);
            section.addProperty("fromBase", span.fromBase);
            section.addProperty("fromDlc", span.fromDlc);
            section.addProperty("toBase", span.toBase);
            section.addProperty("toDlc", span.toDlc);
            // Only a record; isPromptSkippedForUpdate never compares it.
            section.addProperty("skippedAt", Instant.now().toString());
            root.add(span.sideKey, section);
            DlcUpdateSkipStore.writeSection("pack_update", root);
        } catch (Exception ignored) {
        }
    }

    /**
     * True only when the stored entry for this side matches the repository URL and all four
     * versions as exact strings after the same normalization. A newer target, or a different
     * current version, prompts again; note that "1.0" and "1.0.0" count as different.
     */
    public static boolean isPromptSkippedForUpdate(CheckResult result, Side side) {
        PromptSpan span = resolvePromptSpan(result, side);
        if (span == null) {
            return false;
        }
        JsonObject root = DlcUpdateSkipStore.readSection("pack_update");
        if (root == null || !root.has(span.sideKey) || !root.get(span.sideKey).isJsonObject()) {
            return false;
        }
        JsonObject section = root.getAsJsonObject(span.sideKey);
        String repoUrl = normalizeString(getString(section, "repoUrl"));
        String fromBase = safeVersion(getString(section, "fromBase"));
        String fromDlc = safeVersion(getString(section, "fromDlc"));
        String toBase = safeVersion(getString(section, "toBase"));
        String toDlc = safeVersion(getString(section, "toDlc"));
        return span.repoUrl.equals(repoUrl)
                && span.fromBase.equals(fromBase)
                && span.fromDlc.equals(fromDlc)
                && span.toBase.equals(toBase)
                && span.toDlc.equals(toDlc);
    }

    /**
     * 下载本次检测得到的升级包并导入 DLC update 目录（客户端用）。
     */
    public static DownloadResult downloadClientPackages(CheckResult result, ProgressListener progress, CancelChecker cancelChecker) {
        // Checks run in order: the update exists, every step has an asset URL, then the update
        // directory exists.
        if (result == null || !result.hasUpdate()) {
            return DownloadResult.failed("no_update");
        }
        if (!result.canDownload()) {
            return DownloadResult.failed("missing_release_asset");
        }
        Path updateDir = DlcUpdateService.getUpdateDir();
        if (updateDir == null) {
            return DownloadResult.failed("missing_dlc_root");
        }

        List<Path> downloaded = new ArrayList<>();
        int totalSteps = result.steps.size();
        // Each step is downloaded and imported before the next one starts. A failure partway
        // leaves earlier steps imported and returns only a failure message, not the files already
        // fetched.
        for (int i = 0; i < totalSteps; i++) {
            if (cancelChecker != null && cancelChecker.isCanceled()) {
                return DownloadResult.canceled();
            }
            ReleaseStep step = result.steps.get(i);
            // An effectively final copy of the loop index for the progress lambda.
            int index = i;
            try {
                Path path = DlcDownloadService.download(
                        step.assetUrl,
                        updateDir,
                        step.assetName,
                        (cur, total) -> notifyProgress(progress, index, totalSteps, step.assetName, cur, total),
                        () -> cancelChecker != null && cancelChecker.isCanceled()
                );
                downloaded.add(path);
                boolean imported = DlcUpdateService.importUpdatePackage(path);
                if (!imported) {
                    return DownloadResult.failed("import_failed");
                }
                // Reports the step as complete after import, because the byte callback may not end
                // at exactly total.
                notifyProgress(progress, index, totalSteps, step.assetName, 1L, 1L);
            } catch (DlcDownloadService.DownloadCanceledException ex) {
                return DownloadResult.canceled();
            } catch (Exception ex) {
                return DownloadResult.failed(ex.getMessage() == null ? "download_failed" : ex.getMessage());
            }
        }
        // The client skip marker is cleared only after every step succeeded.
        clearSkipPromptMarker(Side.CLIENT);
        return DownloadResult.success(downloaded);
    }

    /**
     * 检查当前目标版本是否已存在本地安装包（按 release 步骤资产名）。
     */
    public static boolean hasDownloadedClientPackages(CheckResult result) {
        // Checks for a regular file in the update directory named exactly like each step's asset.
        // Asset URLs are not consulted, so a step whose asset was never found is checked by its
        // fallback name.
        if (result == null || !result.hasUpdate() || result.steps == null || result.steps.isEmpty()) {
            return false;
        }
        Path updateDir = DlcUpdateService.getUpdateDir();
        if (updateDir == null) {
            return false;
        }
        for (ReleaseStep step : result.steps) {
            if (step == null) {
                return false;
            }
            String assetName = normalizeString(step.assetName);
            if (assetName.isBlank()) {
                return false;
            }
            Path target = updateDir.resolve(assetName);
            if (!Files.isRegularFile(target)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 让服务端按 URL 导入本次检测得到的升级包（服务端用）。
     */
    public static DownloadResult downloadServerPackages(CheckResult result, DlcServerEntry entry, int timeoutMs, ProgressListener progress, CancelChecker cancelChecker) {
        // The server fetches each asset URL itself, so there are no local paths and success
        // carries an empty file list.
        if (result == null || !result.hasUpdate()) {
            return DownloadResult.failed("no_update");
        }
        if (!result.canDownload()) {
            return DownloadResult.failed("missing_release_asset");
        }
        if (entry == null) {
            return DownloadResult.failed("missing_server_entry");
        }

        int totalSteps = result.steps.size();
        for (int i = 0; i < totalSteps; i++) {
            if (cancelChecker != null && cancelChecker.isCanceled()) {
                return DownloadResult.canceled();
            }
            ReleaseStep step = result.steps.get(i);
            try {
                // No byte feedback exists here, so each step is shown at 0 of 1 before the request
                // and at 1 of 1 after it. Cancellation is checked only between steps.
                notifyProgress(progress, i, totalSteps, step.assetName, 0L, 1L);
                boolean imported = DlcServerConnection.importUpdatePackageFromUrl(entry, timeoutMs, step.assetUrl, step.assetName);
                if (!imported) {
                    return DownloadResult.failed("server_import_failed");
                }
                notifyProgress(progress, i, totalSteps, step.assetName, 1L, 1L);
            } catch (Exception ex) {
                return DownloadResult.failed(ex.getMessage() == null ? "download_failed" : ex.getMessage());
            }
        }
        // Clears only the server marker, leaving any client skip in place.
        clearSkipPromptMarker(Side.SERVER);
        return DownloadResult.success(List.of());
    }

    /**
     * Step-local progress is clamped to 0..1, and a non-positive total counts as 0. For example,
     * step index 1 of 4 with 50 of 100 bytes gives (1 + 0.5) / 4 = 0.375.
     */
    private static void notifyProgress(ProgressListener progress, int stepIndex, int totalSteps, String fileName, long downloaded, long total) {
        if (progress == null || totalSteps <= 0) {
            return;
        }
        float local = total > 0L ? (float) downloaded / (float) total : 0f;
        if (local < 0f) {
            local = 0f;
        }
        if (local > 1f) {
            local = 1f;
        }
        float overall = (stepIndex + local) / totalSteps;
        if (overall < 0f) {
            overall = 0f;
        }
        if (overall > 1f) {
            overall = 1f;
        }
        progress.onProgress(stepIndex, totalSteps, fileName, downloaded, total, overall);
    }

    /**
     * Ranks the candidate by higher newBase, then higher newDlc (both via
     * DlcUpdateService.compareVersions, where a positive result favours the candidate), then
     * presence of an asset URL, then Universal over side-specific assets. A full tie keeps
     * current, so the earlier release in the API order stays.
     */
    private static boolean shouldReplace(ReleaseStep current, ReleaseStep candidate) {
        if (candidate == null) {
            return false;
        }
        if (current == null) {
            return true;
        }
        int compareBase = DlcUpdateService.compareVersions(safeVersion(candidate.newBase), safeVersion(current.newBase));
        if (compareBase != 0) {
            return compareBase > 0;
        }
        int compareDlc = DlcUpdateService.compareVersions(safeVersion(candidate.newDlc), safeVersion(current.newDlc));
        if (compareDlc != 0) {
            return compareDlc > 0;
        }
        boolean currentHasAsset = current.assetUrl != null && !current.assetUrl.isBlank();
        boolean candidateHasAsset = candidate.assetUrl != null && !candidate.assetUrl.isBlank();
        if (candidateHasAsset != currentHasAsset) {
            return candidateHasAsset;
        }
        // When neither release has a usable asset, the one already stored is kept.
        if (!candidateHasAsset) {
            return false;
        }
        int currentPriority = assetPriority(current.assetName);
        int candidatePriority = assetPriority(candidate.assetName);
        return candidatePriority > currentPriority;
    }

    /**
     * All Universal_ names are tried before any side-specific name. For base 1.1.0, DLC 2.0 and
     * the client side, Universal_1.1.0+2.0.zip is tried first and Client_1.1.0+2.0.zip first among
     * the client names; if nothing matches, that client name is returned with an empty URL.
     */
    private static AssetChoice resolvePreferredAsset(JsonObject release, Side side, String base, String dlc) {
        List<String> universalNames = buildAssetNameCandidates(UNIVERSAL_PREFIX, base, dlc);
        String sidePrefix = side == null ? "" : side.assetPrefix();
        List<String> sideNames = buildAssetNameCandidates(sidePrefix, base, dlc);

        for (String name : universalNames) {
            String url = findAssetUrl(release, name);
            if (!url.isBlank()) {
                return new AssetChoice(name, url);
            }
        }
        for (String name : sideNames) {
            String url = findAssetUrl(release, name);
            if (!url.isBlank()) {
                return new AssetChoice(name, url);
            }
        }
        String fallbackName = !sideNames.isEmpty()
                ? sideNames.get(0)
                : (universalNames.isEmpty() ? "" : universalNames.get(0));
        return new AssetChoice(fallbackName, "");
    }

    /**
     * Produces one name per delimiter, keeping delimiter order and dropping duplicates. Blank
     * versions become 1.0.0 here as well, so names line up with stateKey.
     */
    private static List<String> buildAssetNameCandidates(String prefix, String base, String dlc) {
        String namePrefix = prefix == null ? "" : prefix;
        String safeBase = safeVersion(base);
        String safeDlc = safeVersion(dlc);
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String delimiter : VERSION_PAIR_DELIMITERS) {
            names.add(namePrefix + safeBase + delimiter + safeDlc + ".zip");
        }
        return new ArrayList<>(names);
    }

    /**
     * Ranks a Universal_ prefix (ignoring case) as 2, any other name as 1, and no name as 0.
     */
    private static int assetPriority(String assetName) {
        if (assetName == null || assetName.isBlank()) {
            return 0;
        }
        if (assetName.regionMatches(true, 0, UNIVERSAL_PREFIX, 0, UNIVERSAL_PREFIX.length())) {
            return 2;
        }
        return 1;
    }

    /**
     * Handles two release layouts. One is an "assets" array whose items carry browser_download_url
     * and url; the other is an "assets" object holding a "links" array with direct_asset_url and
     * url. The direct download URL is preferred, and the first matching item wins.
     */
    private static String findAssetUrl(JsonObject release, String expectedName) {
        if (release == null || expectedName == null || expectedName.isBlank()) {
            return "";
        }
        if (!release.has("assets") || release.get("assets").isJsonNull()) {
            return "";
        }
        JsonElement assetsElement = release.get("assets");

        if (assetsElement.isJsonArray()) {
            JsonArray assets = assetsElement.getAsJsonArray();
            for (JsonElement element : assets) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject asset = element.getAsJsonObject();
                String name = getString(asset, "name");
                String download = getString(asset, "browser_download_url");
                String altDownload = getString(asset, "url");
                // An item matches when its name, or the file name at the end of either URL, equals
                // the expected name ignoring case.
                if (!assetMatchesExpected(name, download, altDownload, expectedName)) {
                    continue;
                }
                if (!download.isBlank()) {
                    return download;
                }
                if (!altDownload.isBlank()) {
                    return altDownload;
                }
            }
            return "";
        }

        if (assetsElement.isJsonObject()) {
            JsonObject assetsObj = assetsElement.getAsJsonObject();
            if (!assetsObj.has("links") || !assetsObj.get("links").isJsonArray()) {
                return "";
            }
            JsonArray links = assetsObj.getAsJsonArray("links");
            for (JsonElement element : links) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject link = element.getAsJsonObject();
                String name = getString(link, "name");
                String direct = getString(link, "direct_asset_url");
                String url = getString(link, "url");
                if (!assetMatchesExpected(name, direct, url, expectedName)) {
                    continue;
                }
                if (!direct.isBlank()) {
                    return direct;
                }
                if (!url.isBlank()) {
                    return url;
                }
            }
        }
        return "";
    }

    private static boolean assetMatchesExpected(String name, String primaryUrl, String secondaryUrl, String expectedName) {
        if (expectedName == null || expectedName.isBlank()) {
            return false;
        }
        if (name != null && name.equalsIgnoreCase(expectedName)) {
            return true;
        }
        String fromPrimary = extractFileNameFromUrl(primaryUrl);
        if (!fromPrimary.isBlank() && fromPrimary.equalsIgnoreCase(expectedName)) {
            return true;
        }
        String fromSecondary = extractFileNameFromUrl(secondaryUrl);
        return !fromSecondary.isBlank() && fromSecondary.equalsIgnoreCase(expectedName);
    }

    /**
     * Uses the URI path, so the query is ignored and percent escapes are decoded:
     * ".../Client_1.0.0%2B1.1.zip?x=1" gives "Client_1.0.0+1.1.zip". If URI parsing throws, as it
     * does for example on a space, the text after the last slash is used as is.
     */
    private static String extractFileNameFromUrl(String url) {
        if (url == null || url.isBlank()) {
            return "";
        }
        try {
            URI uri = URI.create(url.trim());
            String path = uri.getPath();
            if (path == null || path.isBlank()) {
                return "";
            }
            int slash = path.lastIndexOf('/');
            if (slash >= 0 && slash + 1 < path.length()) {
                return path.substring(slash + 1).trim();
            }
            return path.trim();
        } catch (Exception ignored) {
            String normalized = url.trim();
            int slash = normalized.lastIndexOf('/');
            if (slash >= 0 && slash + 1 < normalized.length()) {
                return normalized.substring(slash + 1).trim();
            }
        }
        return "";
    }

    /**
     * Splits only at the first slash. "1.0.0+1.0/1.0.0+1.1" gives old (1.0.0, 1.0) and new (1.0.0,
     * 1.1), while a tag with no slash is rejected.
     */
    private static ParsedTag parseTag(String tag) {
        if (tag == null || tag.isBlank()) {
            return null;
        }
        String normalized = tag.trim();
        String[] parts = normalized.split("/", 2);
        if (parts.length != 2) {
            return null;
        }
        VersionPair oldPair = parseVersionPair(parts[0]);
        VersionPair newPair = parseVersionPair(parts[1]);
        if (oldPair == null || newPair == null) {
            return null;
        }
        ParsedTag parsed = new ParsedTag();
        parsed.oldBase = oldPair.base;
        parsed.oldDlc = oldPair.dlc;
        parsed.newBase = newPair.base;
        parsed.newDlc = newPair.dlc;
        return parsed;
    }

    /**
     * Both halves must split out. A blank half would become 1.0.0 through safeVersion, so the pair
     * itself is never blank.
     */
    private static VersionPair parseVersionPair(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isBlank()) {
            return null;
        }
        String[] parts = splitVersionPair(trimmed);
        if (parts.length != 2) {
            return null;
        }
        String base = safeVersion(parts[0]);
        String dlc = safeVersion(parts[1]);
        if (base.isBlank() || dlc.isBlank()) {
            return null;
        }
        VersionPair pair = new VersionPair();
        pair.base = base;
        pair.dlc = dlc;
        return pair;
    }

    /**
     * A delimiter at the first or last character is skipped and the next delimiter is tried. For
     * example, "+1.0_2" ignores the leading "+" and splits at "_" into "+1.0" and "2".
     */
    private static String[] splitVersionPair(String value) {
        if (value == null) {
            return new String[0];
        }
        for (String delimiter : VERSION_PAIR_DELIMITERS) {
            int idx = value.indexOf(delimiter);
            if (idx <= 0 || idx >= value.length() - 1) {
                continue;
            }
            String left = value.substring(0, idx).trim();
            String right = value.substring(idx + delimiter.length()).trim();
            if (!left.isBlank() && !right.isBlank()) {
                return new String[]{left, right};
            }
        }
        // The whitespace split catches tabs and other whitespace that the single-space delimiter
        // misses, but only when exactly two tokens result.
        String[] whitespaceParts = value.trim().split("\\s+");
        if (whitespaceParts.length == 2) {
            String left = whitespaceParts[0].trim();
            String right = whitespaceParts[1].trim();
            if (!left.isBlank() && !right.isBlank()) {
                return new String[]{left, right};
            }
        }
        return new String[0];
    }

    /**
     * Endpoints are tried in order, and the first one returning a parsed array wins. Parse
     * problems are raised as IOException, so malformed JSON also moves on to the next endpoint.
     * The last failure is rethrown.
     */
    private static JsonArray fetchReleases(RepoCoordinates repo) throws IOException {
        List<ApiEndpoint> endpoints = buildReleaseApiEndpoints(repo);
        IOException lastException = null;
        for (ApiEndpoint endpoint : endpoints) {
            try {
                return fetchReleasesFromEndpoint(endpoint);
            } catch (IOException ex) {
                lastException = ex;
            }
        }
        if (lastException != null) {
            throw lastException;
        }
        throw new IOException("release_fetch_failed");
    }

    /**
     * Makes one request per endpoint, so only the releases in that single response are seen.
     */
    private static JsonArray fetchReleasesFromEndpoint(ApiEndpoint endpoint) throws IOException {
        String api = endpoint.url;
        HttpURLConnection connection = (HttpURLConnection) new URL(api).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("User-Agent", "DLC-Manager");
        if (endpoint.accept != null && !endpoint.accept.isBlank()) {
            connection.setRequestProperty("Accept", endpoint.accept);
        }
        connection.connect();

        try {
            int code = connection.getResponseCode();
            // The body is read from the error stream for failing codes. A code of 400 or more then
            // throws with the code and URL instead of being parsed.
            InputStream payloadStream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String payload = "";
            if (payloadStream != null) {
                try (InputStream in = payloadStream; InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    char[] buffer = new char[2048];
                    StringBuilder sb = new StringBuilder();
                    int read;
                    while ((read = reader.read(buffer)) != -1) {
                        sb.append(buffer, 0, read);
                    }
                    payload = sb.toString();
                }
            }
            if (code >= 400) {
                throw new IOException("http " + code + " @ " + api);
            }
            JsonArray releases = parseReleaseArray(payload, api);
            if (releases == null) {
                throw new IOException("invalid_release_response @ " + api);
            }
            return releases;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A null or blank payload, or JSON null, yields an empty array, which means no update. A
     * top-level array is used directly, and an object is searched for a wrapped array. Any other
     * value gives null, which the caller turns into "invalid_release_response".
     */
    private static JsonArray parseReleaseArray(String payload, String api) throws IOException {
        if (payload == null) {
            return new JsonArray();
        }
        String text = stripJsonPrefix(payload);
        if (text.isBlank()) {
            return new JsonArray();
        }
        try {
            JsonReader jsonReader = new JsonReader(new StringReader(text));
            // Lenient reading accepts loosely formed JSON. Any parse exception is rethrown as
            // "malformed_release_json" so endpoint fallback still applies.
            jsonReader.setLenient(true);
            JsonElement element = JsonParser.parseReader(jsonReader);
            if (element == null || element.isJsonNull()) {
                return new JsonArray();
            }
            if (element.isJsonArray()) {
                return element.getAsJsonArray();
            }
            if (!element.isJsonObject()) {
                return null;
            }
            return unwrapReleaseArray(element.getAsJsonObject());
        } catch (Exception ex) {
            throw new IOException("malformed_release_json @ " + api, ex);
        }
    }

    /**
     * Drops a leading byte order mark before trimming, so the prefix test and the parser see the
     * first real character.
     */
    private static String stripJsonPrefix(String payload) {
        String text = payload;
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        text = text.trim();
        // 响应以 )]}' 开头时跳过该前缀所在的首行，再按 JSON 解析。
        if (text.startsWith(")]}'")) {
            int newline = text.indexOf('\n');
            if (newline >= 0 && newline + 1 < text.length()) {
                text = text.substring(newline + 1).trim();
            }
        }
        return text;
    }

    /**
     * Keys are checked in this order, and objects are searched recursively. For example,
     * {"data":{"items":[...]}} returns the inner array; a nested object without an array falls
     * through to the next key.
     */
    private static JsonArray unwrapReleaseArray(JsonObject obj) {
        if (obj == null) {
            return null;
        }
        String[] keys = new String[]{"data", "list", "items", "releases", "records"};
        for (String key : keys) {
            if (!obj.has(key) || obj.get(key).isJsonNull()) {
                continue;
            }
            JsonElement candidate = obj.get(key);
            if (candidate.isJsonArray()) {
                return candidate.getAsJsonArray();
            }
            if (candidate.isJsonObject()) {
                JsonArray nested = unwrapReleaseArray(candidate.getAsJsonObject());
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    private static RepoCoordinates parseRepoCoordinates(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        String normalized = url.trim();
        Matcher sshMatcher = SSH_REPO_PATTERN.matcher(normalized);
        if (sshMatcher.matches()) {
            String host = normalizeHost(sshMatcher.group(1));
            Provider provider = detectProvider(host);
            RepoPath repoPath = parseRepoPathSegments(sshMatcher.group(2), provider);
            if (host.isBlank() || repoPath == null) {
                return null;
            }
            RepoCoordinates coordinates = new RepoCoordinates();
            coordinates.host = host;
            coordinates.owner = repoPath.owner;
            coordinates.repo = repoPath.repo;
            coordinates.namespacePath = repoPath.namespacePath;
            coordinates.provider = provider;
            return coordinates;
        }

        URI uri = parseRepoUri(normalized);
        if (uri == null || uri.getHost() == null || uri.getHost().isBlank()) {
            return null;
        }
        String host = normalizeHost(uri.getHost());
        Provider provider = detectProvider(host);
        String rawPath = uri.getPath();
        if (rawPath == null || rawPath.isBlank()) {
            return null;
        }

        RepoPath repoPath = parseRepoPathSegments(rawPath, provider);
        if (repoPath == null) {
            return null;
        }

        RepoCoordinates coordinates = new RepoCoordinates();
        coordinates.host = host;
        coordinates.owner = repoPath.owner;
        coordinates.repo = repoPath.repo;
        coordinates.namespacePath = repoPath.namespacePath;
        coordinates.provider = provider;
        return coordinates;
    }

    private static URI parseRepoUri(String value) {
        try {
            // Only these two lowercase prefixes count as a scheme. URI.create throws on malformed
            // text, and that is reported as null.
            if (value.startsWith("http://") || value.startsWith("https://")) {
                return URI.create(value);
            }
            return URI.create("https://" + value);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String normalizeHost(String host) {
        if (host == null) {
            return "";
        }
        return host.trim().toLowerCase();
    }

    private static Provider detectProvider(String host) {
        if (host.endsWith("github.com")) {
            return Provider.GITHUB;
        }
        if (host.endsWith("gitee.com")) {
            return Provider.GITEE;
        }
        if (host.endsWith("gitlab.com") || host.contains("gitlab")) {
            return Provider.GITLAB;
        }
        return Provider.GENERIC;
    }

    /**
     * GitHub and Gitee use fixed public API hosts with owner/repo. GitLab uses the repository's
     * own host with the URL-encoded namespace, so group/sub/proj becomes group%2Fsub%2Fproj.
     * Generic hosts try a v5 repos path on the host, then an "api." subdomain, then the GitLab v4
     * path.
     */
    private static List<ApiEndpoint> buildReleaseApiEndpoints(RepoCoordinates repo) {
        if (repo == null || repo.owner == null || repo.repo == null) {
            return List.of();
        }

        String owner = repo.owner;
        String project = repo.repo;
        String host = repo.host;
        // Falls back to owner/project when no full namespace was recorded.
        String namespacePath = (repo.namespacePath == null || repo.namespacePath.isBlank())
                ? owner + "/" + project
                : repo.namespacePath;
        String projectPath = urlEncode(namespacePath);
        List<ApiEndpoint> endpoints = new ArrayList<>();

        switch (repo.provider) {
            case GITHUB -> endpoints.add(new ApiEndpoint(
                    "https://api.github.com/repos/" + owner + "/" + project + "/releases?per_page=100",
                    "application/vnd.github+json"
            ));
            case GITEE -> endpoints.add(new ApiEndpoint(
                    "https://gitee.com/api/v5/repos/" + owner + "/" + project + "/releases?per_page=100",
                    "application/json"
            ));
            case GITLAB -> endpoints.add(new ApiEndpoint(
                    "https://" + host + "/api/v4/projects/" + projectPath + "/releases?per_page=100",
                    "application/json"
            ));
            case GENERIC -> {
                endpoints.add(new ApiEndpoint(
                        "https://" + host + "/api/v5/repos/" + owner + "/" + project + "/releases?per_page=100",
                        "application/json"
                ));
                endpoints.add(new ApiEndpoint(
                        "https://api." + host + "/repos/" + owner + "/" + project + "/releases?per_page=100",
                        "application/json"
                ));
                endpoints.add(new ApiEndpoint(
                        "https://" + host + "/api/v4/projects/" + projectPath + "/releases?per_page=100",
                        "application/json"
                ));
            }
        }
        return endpoints;
    }

    /**
     * Splits the path, strips ".git" and drops empty segments; at least two must remain. GitHub
     * and Gitee keep the first two, so "/owner/repo/releases/tag/x" becomes owner/repo. Owner is
     * the first kept segment and repo the last.
     */
    private static RepoPath parseRepoPathSegments(String rawPath, Provider provider) {
        if (rawPath == null || rawPath.isBlank()) {
            return null;
        }
        String[] segments = rawPath.split("/");
        List<String> parts = new ArrayList<>();
        for (String segment : segments) {
            String trimmed = normalizeRepoPart(segment);
            if (!trimmed.isBlank()) {
                parts.add(trimmed);
            }
        }
        if (parts.size() < 2) {
            return null;
        }

        List<String> repoParts = new ArrayList<>(parts);
        boolean truncatePath = provider == Provider.GITLAB || provider == Provider.GENERIC;
        if (truncatePath) {
            int routeMarker = repoParts.indexOf("-");
            // A "-" route marker at index 2 or later cuts the path there, keeping two or more
            // segments before it. An earlier or absent marker falls back to trimming known
            // trailing route words instead.
            if (routeMarker >= 2) {
                repoParts = new ArrayList<>(repoParts.subList(0, routeMarker));
            } else {
                // Only trailing words are removed, and never below two segments.
                // "group/proj/releases" becomes group/proj, but "group/proj/blob/main" stays whole
                // because "main" is not a route word.
                while (repoParts.size() > 2) {
                    String tail = repoParts.get(repoParts.size() - 1).toLowerCase();
                    if (isKnownRepoRouteSegment(tail)) {
                        repoParts.remove(repoParts.size() - 1);
                        continue;
                    }
                    break;
                }
            }
        } else {
            repoParts = new ArrayList<>(repoParts.subList(0, 2));
        }
        if (repoParts.size() < 2) {
            return null;
        }

        RepoPath repoPath = new RepoPath();
        repoPath.owner = normalizeRepoPart(repoParts.get(0));
        repoPath.repo = normalizeRepoPart(repoParts.get(repoParts.size() - 1));
        repoPath.namespacePath = String.join("/", repoParts);
        if (repoPath.owner.isBlank() || repoPath.repo.isBlank() || repoPath.namespacePath.isBlank()) {
            return null;
        }
        return repoPath;
    }

    private static boolean isKnownRepoRouteSegment(String tail) {
        return "releases".equals(tail)
                || "tags".equals(tail)
                || "issues".equals(tail)
                || "merge_requests".equals(tail)
                || "wikis".equals(tail)
                || "blob".equals(tail)
                || "tree".equals(tail)
                || "raw".equals(tail)
                || "commit".equals(tail)
                || "commits".equals(tail)
                || "pipelines".equals(tail)
                || "activity".equals(tail);
    }

    /**
     * URLEncoder turns spaces into "+", which is replaced with %20 for use in a path. Slashes
     * become %2F, as GitLab project ids need.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Strips one trailing lowercase ".git" after trimming.
     */
    private static String normalizeRepoPart(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim();
        if (normalized.endsWith(".git")) {
            normalized = normalized.substring(0, normalized.length() - 4);
        }
        return normalized;
    }

    /**
     * Returns null without an update. That makes skipping a no-op and the skip check false when
     * nothing is pending.
     */
    private static PromptSpan resolvePromptSpan(CheckResult result, Side side) {
        if (result == null || !result.hasUpdate()) {
            return null;
        }
        PromptSpan span = new PromptSpan();
        span.sideKey = normalizeSideKey(side);
        span.repoUrl = normalizeString(result.repoUrl);
        span.fromBase = safeVersion(result.currentBase);
        span.fromDlc = safeVersion(result.currentDlc);
        span.toBase = safeVersion(result.targetBase);
        span.toDlc = safeVersion(result.targetDlc);
        return span;
    }

    /**
     * Any side other than SERVER, including null, maps to "client".
     */
    private static String normalizeSideKey(Side side) {
        return side == Side.SERVER ? "server" : "client";
    }

    /**
     * Removes this side's marker and deletes the whole section once it is empty. Failures are
     * ignored so a completed download is still reported as a success.
     */
    private static void clearSkipPromptMarker(Side side) {
        try {
            JsonObject root = DlcUpdateSkipStore.readSection("pack_update");
            if (root == null) {
                return;
            }
            root.remove(normalizeSideKey(side));
            if (root.entrySet().isEmpty()) {
                DlcUpdateSkipStore.removeSection("pack_update");
            } else {
                DlcUpdateSkipStore.writeSection("pack_update", root);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Never returns blank: null or whitespace becomes 1.0.0, and anything else is trimmed.
     */
    private static String safeVersion(String value) {
        if (value == null) {
            return DEFAULT_VERSION;
        }
        String normalized = value.trim();
        return normalized.isBlank() ? DEFAULT_VERSION : normalized;
    }

    /**
     * Shows only what changed. Base alone gives "1.0.0 -> 1.1.0", DLC alone gives "1.0 -> 1.1",
     * and both, or neither, give "1.0.0+1.0 -> 1.1.0+2.0".
     */
    private static String formatCompactTransition(String oldBase, String oldDlc, String newBase, String newDlc) {
        String sourceBase = safeVersion(oldBase);
        String sourceDlc = safeVersion(oldDlc);
        String targetBase = safeVersion(newBase);
        String targetDlc = safeVersion(newDlc);
        boolean baseChanged = !sourceBase.equals(targetBase);
        boolean dlcChanged = !sourceDlc.equals(targetDlc);
        if (baseChanged && dlcChanged) {
            return sourceBase + "+" + sourceDlc + " -> " + targetBase + "+" + targetDlc;
        }
        if (baseChanged) {
            return sourceBase + " -> " + targetBase;
        }
        if (dlcChanged) {
            return sourceDlc + " -> " + targetDlc;
        }
        return sourceBase + "+" + sourceDlc + " -> " + targetBase + "+" + targetDlc;
    }

    /**
     * Joins the normalized pair with "|", so 1.0.0 and 1.0 give "1.0.0|1.0".
     */
    private static String stateKey(String base, String dlc) {
        return safeVersion(base) + "|" + safeVersion(dlc);
    }

    private static String normalizeString(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    /**
     * "zh-CN" becomes "zh_cn", and null or blank becomes "en_us", to match the changelog map keys.
     */
    private static String normalizeLangKey(String lang) {
        if (lang == null || lang.isBlank()) {
            return "en_us";
        }
        return lang.trim().toLowerCase().replace('-', '_');
    }

    /**
     * Takes the first non-blank of body, description, release_notes and notes, covering the field
     * names used by different hosts.
     */
    private static String resolveReleaseChangelog(JsonObject release) {
        if (release == null) {
            return "";
        }
        String[] keys = new String[]{"body", "description", "release_notes", "notes"};
        for (String key : keys) {
            String value = getString(release, key);
            if (!value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Missing keys, JSON null, and values Gson cannot read as a string all give "", and results
     * are trimmed. This lets callers test isBlank without null checks.
     */
    private static String getString(JsonObject obj, String key) {
        if (obj == null || key == null || key.isBlank()) {
            return "";
        }
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            return "";
        }
        try {
            return obj.get(key).getAsString().trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * One release-list request: the URL and an optional Accept header value.
     */
    private static final class ApiEndpoint {
        private final String url;
        private final String accept;

        private ApiEndpoint(String url, String accept) {
            this.url = url;
            this.accept = accept;
        }
    }

    /**
     * Parsed repository location. namespacePath holds every kept segment, used for GitLab-style
     * project ids.
     */
    private static final class RepoCoordinates {
        private String host;
        private String owner;
        private String repo;
        private String namespacePath;
        private Provider provider;
    }

    private static final class RepoPath {
        private String owner;
        private String repo;
        private String namespacePath;
    }

    /**
     * The fields a skip marker stores and compares, plus the side key that names the entry.
     */
    private static final class PromptSpan {
        private String sideKey;
        private String repoUrl;
        private String fromBase;
        private String fromDlc;
        private String toBase;
        private String toDlc;
    }

    private enum Provider {
        GITHUB,
        GITEE,
        GITLAB,
        GENERIC
    }

    /**
     * Old and new version pairs read from one release tag.
     */
    private static final class ParsedTag {
        private String oldBase;
        private String oldDlc;
        private String newBase;
        private String newDlc;
    }

    private static final class VersionPair {
        private String base;
        private String dlc;
    }

    /**
     * Null name or URL becomes "", so the isBlank checks on the choice never meet null.
     */
    private static final class AssetChoice {
        private final String name;
        private final String url;

        private AssetChoice(String name, String url) {
            this.name = name == null ? "" : name;
            this.url = url == null ? "" : url;
        }
    }
}
