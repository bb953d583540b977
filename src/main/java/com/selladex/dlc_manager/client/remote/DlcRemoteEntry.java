/*
 * Describes one downloadable remote item: where its config lives, the folder and file name it
 * downloads to, and the sources it can come from (direct URLs, Modrinth and CurseForge ids) in a
 * chosen order. Most members are plain accessors. The logic sits in a few places: the priority
 * parsing, which drops unknown tokens and always yields all three sources; the pair of direct URL
 * fields, where a non-empty directUrls takes precedence over the single directUrl; and the target
 * path methods, which clean a name before resolving it under baseDir. getUniqueKey and
 * getResolvedDependencyNames derive a dedup key and a merged dependency list from the stored
 * fields.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 远程入口
 * <p>
 * 记录远程配置来源、目标路径与下载地址等元数据。
 */
public class DlcRemoteEntry {
	/** 入口配置路径。 */
	private Path configPath;
	/** 入口 DLC 根目录。 */
	private final Path dlcRoot;
	/** 目标目录。 */
	private final Path baseDir;
	/** 文件名提示。 */
	private String fileNameHint;
	/** 是否显式配置文件名。 */
	private boolean fileNameExplicit;

	/** 入口标识（用于依赖解析）。 */
	private String dlcIdentifier;

	/** 首个直链。 */
	private String directUrl;
	/** 直链列表。 */
	private List<String> directUrls = List.of();
	/** 下载优先级（逗号分隔）。 */
	private String downloadPriority = "curseforge";
	/** Modrinth projectId。 */
	private String modrinthProjectId;
	/** Modrinth versionId（精确版本）。 */
	private String modrinthVersionId;
	/** CurseForge projectId。 */
	private String curseforgeProjectId;
	/** CurseForge fileId（精确版本）。 */
	private String curseforgeFileId;
	/** 远程 DLC 类型。 */
	private DlcType type;
	/** 应用到的目标（原始配置）。 */
	private String appliedTargetRaw;
	/** 是否出现在列表中。 */
	private boolean inList;
	/** 是否隐藏。 */
	private boolean hidden;
	/** 是否允许 All 启用。 */
	private boolean allowEnableByAll;

	/** 依赖名称列表。 */
	private List<String> dependencyNames = List.of();
	/** 冲突名称列表。 */
	private List<String> conflictNames = List.of();
	/** 多语言展示名（可为空）。 */
	private Map<String, String> displayNames = Map.of();
	/** 多语言提示文案（可为空）。 */
	private Map<String, String> tips = Map.of();
	/** 告警标记。 */
	private boolean alarm;

	/** 远程依赖入口。 */
	private List<DlcRemoteEntry> remoteDependencies = List.of();

	/**
	 * 构造器。
	 */
	public DlcRemoteEntry(Path configPath, Path dlcRoot, Path baseDir, String fileNameHint) {
		// Only dlcRoot and baseDir are fixed here. Every other field starts at its default,
		// including the raw priority "curseforge" and empty lists and maps.
		this.configPath = configPath;
		this.dlcRoot = dlcRoot;
		this.baseDir = baseDir;
		// The hint may be null or blank; getTargetPath then returns null.
		this.fileNameHint = fileNameHint;
	}

	/**
	 * 获取配置路径。
	 */
	public Path getConfigPath() {
		return configPath;
	}

	/**
	 * 获取 DLC 根目录。
	 */
	public Path getDlcRoot() {
		return dlcRoot;
	}

	/**
	 * 更新配置路径。
	 */
	public void setConfigPath(Path configPath) {
		this.configPath = configPath;
	}

	/**
	 * 获取目标目录。
	 */
	public Path getBaseDir() {
		return baseDir;
	}

	/**
	 * 获取文件名提示。
	 */
	public String getFileNameHint() {
		return fileNameHint;
	}

	/**
	 * 更新文件名提示。
	 */
	public void setFileNameHint(String fileNameHint) {
		this.fileNameHint = fileNameHint;
	}

	/**
	 * 判断是否显式提供文件名。
	 */
	public boolean isFileNameExplicit() {
		return fileNameExplicit;
	}

	/**
	 * 更新显式文件名标记。
	 */
	public void setFileNameExplicit(boolean fileNameExplicit) {
		this.fileNameExplicit = fileNameExplicit;
	}

	/**
	 * 获取 DLC 标识。
	 */
	public String getDlcIdentifier() {
		return dlcIdentifier;
	}

	/**
	 * 更新 DLC 标识。
	 */
	public void setDlcIdentifier(String dlcIdentifier) {
		this.dlcIdentifier = dlcIdentifier;
	}

	/**
	 * 获取直链地址。
	 */
	public String getDirectUrl() {
		// The first entry of directUrls wins; the single directUrl field is used only when the
		// list is empty.
		return directUrls != null && !directUrls.isEmpty() ? directUrls.get(0) : directUrl;
	}

	/**
	 * 更新直链地址。
	 */
	public void setDirectUrl(String directUrl) {
		// A non-blank URL replaces the whole list with a one-element list. A blank or null URL
		// leaves the old list in place, so after setDirectUrls(["a","b"]) and then
		// setDirectUrl(""), getDirectUrl still returns "a", while getUniqueKey sees the blank
		// field.
		this.directUrl = directUrl;
		if (directUrl != null && !directUrl.isBlank()) {
			this.directUrls = List.of(directUrl);
		}
	}

	/**
	 * 获取直链列表。
	 */
	public List<String> getDirectUrls() {
		// Returns the stored list itself when it has entries; otherwise it builds a one-element
		// list from directUrl.
		if (directUrls != null && !directUrls.isEmpty()) {
			return directUrls;
		}
		if (directUrl != null && !directUrl.isBlank()) {
			return List.of(directUrl);
		}
		return List.of();
	}

	/**
	 * 更新直链列表。
	 */
	public void setDirectUrls(List<String> directUrls) {
		if (directUrls == null) {
			this.directUrls = List.of();
			return;
		}
		// URLs are trimmed, and null or blank ones dropped; duplicates are kept. If nothing
		// remains, directUrl is left as it was, so getDirectUrls falls back to it. For example, ["
		// ", null] keeps the previous single URL.
		List<String> cleaned = new ArrayList<>();
		for (String url : directUrls) {
			if (url != null && !url.isBlank()) {
				cleaned.add(url.trim());
			}
		}
		this.directUrls = cleaned;
		if (!cleaned.isEmpty()) {
			this.directUrl = cleaned.get(0);
		}
	}

	/**
	 * 获取下载优先级。
	 */
	public String getDownloadPriority() {
		// Returned as stored. The initial "curseforge" was never normalised, while values set
		// through setDownloadPriority are the full joined list, e.g.
		// "modrinth,curseforge,directurl". getDownloadPriorityList gives the effective order in
		// both cases.
		return downloadPriority;
	}

	/**
	 * 更新下载优先级。
	 */
	public void setDownloadPriority(String downloadPriority) {
		// Normalised on write, so the stored string always lists all three sources.
		this.downloadPriority = normalizePriority(downloadPriority);
	}

	/**
	 * CurseForge 是否作为首选。
	 */
	public boolean isCurseForgePriority() {
		// The parsed list is never empty, so only its first element decides the result.
		return getDownloadPriorityList().stream()
			.findFirst()
			.map(value -> "curseforge".equals(value))
			.orElse(false);
	}

	/**
	 * 是否首选直链。
	 */
	public boolean isDirectUrlPriority() {
		return getDownloadPriorityList().stream()
			.findFirst()
			.map(value -> "directurl".equals(value))
			.orElse(false);
	}

	/**
	 * 获取下载优先级列表。
	 */
	public List<String> getDownloadPriorityList() {
		return parsePriority(downloadPriority);
	}

	/**
	 * 规范化下载优先级字段。
	 */
	private static String normalizePriority(String raw) {
		// Example: " Modrinth , direct " parses to modrinth and directurl, then curseforge is
		// appended, giving "modrinth,directurl,curseforge".
		List<String> order = parsePriority(raw);
		return String.join(",", order);
	}

	/**
	 * 解析下载优先级字符串，并补齐缺失的来源。
	 */
	private static List<String> parsePriority(String raw) {
		List<String> order = new ArrayList<>();
		if (raw != null) {
			// Tokens are comma separated; unknown and repeated ones are dropped and the first
			// occurrence keeps its place.
			for (String part : raw.split(",")) {
				String token = normalizePriorityToken(part);
				if (token != null && !token.isBlank() && !order.contains(token)) {
					order.add(token);
				}
			}
		}
		// When nothing is recognised, including null or empty input, the default order is
		// curseforge, modrinth, directurl.
		if (order.isEmpty()) {
			order.add("curseforge");
			order.add("modrinth");
			order.add("directurl");
			return order;
		}
		// Sources the input left out are appended after the given ones, in default order.
		for (String fallback : List.of("curseforge", "modrinth", "directurl")) {
			if (!order.contains(fallback)) {
				order.add(fallback);
			}
		}
		return order;
	}

	/**
	 * 规范化优先级条目。
	 */
	private static String normalizePriorityToken(String raw) {
		if (raw == null) {
			return null;
		}
		String token = raw.trim().toLowerCase();
		if (token.isBlank()) {
			return null;
		}
		// Underscores and hyphens are removed after lowercasing, so "Direct_URL", "direct-url" and
		// "DIRECT" all become directurl.
		token = token.replace("_", "").replace("-", "");
		return switch (token) {
			case "curseforge" -> "curseforge";
			case "modrinth" -> "modrinth";
			case "directurl", "direct" -> "directurl";
			default -> null;
		};
	}

	/**
	 * 获取 Modrinth 项目 ID。
	 */
	public String getModrinthProjectId() {
		return modrinthProjectId;
	}

	/**
	 * 更新 Modrinth 项目 ID。
	 */
	public void setModrinthProjectId(String modrinthProjectId) {
		this.modrinthProjectId = modrinthProjectId;
	}

	/**
	 * 获取 Modrinth 版本 ID。
	 */
	public String getModrinthVersionId() {
		return modrinthVersionId;
	}

	/**
	 * 更新 Modrinth 版本 ID。
	 */
	public void setModrinthVersionId(String modrinthVersionId) {
		this.modrinthVersionId = modrinthVersionId;
	}

	/**
	 * 获取 CurseForge 项目 ID。
	 */
	public String getCurseforgeProjectId() {
		return curseforgeProjectId;
	}

	/**
	 * 更新 CurseForge 项目 ID。
	 */
	public void setCurseforgeProjectId(String curseforgeProjectId) {
		this.curseforgeProjectId = curseforgeProjectId;
	}

	/**
	 * 获取 CurseForge 文件 ID。
	 */
	public String getCurseforgeFileId() {
		return curseforgeFileId;
	}

	/**
	 * 更新 CurseForge 文件 ID。
	 */
	public void setCurseforgeFileId(String curseforgeFileId) {
		this.curseforgeFileId = curseforgeFileId;
	}

	/**
	 * 获取远程 DLC 类型。
	 */
	public DlcType getType() {
		return type;
	}

	/**
	 * 更新远程 DLC 类型。
	 */
	public void setType(DlcType type) {
		this.type = type;
	}

	/**
	 * 获取应用目标（原始配置）。
	 */
	public String getAppliedTargetRaw() {
		return appliedTargetRaw;
	}

	/**
	 * 更新应用目标（原始配置）。
	 */
	public void setAppliedTargetRaw(String appliedTargetRaw) {
		this.appliedTargetRaw = appliedTargetRaw;
	}

	/**
	 * 判断是否在列表中配置。
	 */
	public boolean isInList() {
		return inList;
	}

	/**
	 * 更新列表标记。
	 */
	public void setInList(boolean inList) {
		this.inList = inList;
	}

	/**
	 * 判断远程入口是否隐藏。
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * 更新隐藏标记。
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * 是否允许 All 启用。
	 */
	public boolean isAllowEnableByAll() {
		return allowEnableByAll;
	}

	/**
	 * 更新 All 启用标记。
	 */
	public void setAllowEnableByAll(boolean allowEnableByAll) {
		this.allowEnableByAll = allowEnableByAll;
	}

	/**
	 * 获取直接依赖名称列表。
	 */
	public List<String> getDependencyNames() {
		return dependencyNames;
	}

	/**
	 * 设置依赖名称列表。
	 */
	public void setDependencyNames(List<String> dependencyNames) {
		this.dependencyNames = dependencyNames == null ? List.of() : dependencyNames;
	}

	/**
	 * 获取冲突名称列表。
	 */
	public List<String> getConflictNames() {
		return conflictNames;
	}

	/**
	 * 设置冲突名称列表。
	 */
	public void setConflictNames(List<String> conflictNames) {
		this.conflictNames = conflictNames == null ? List.of() : conflictNames;
	}

	/**
	 * 获取展示名映射。
	 */
	public Map<String, String> getDisplayNames() {
		return displayNames;
	}

	/**
	 * 设置展示名映射。
	 */
	public void setDisplayNames(Map<String, String> displayNames) {
		this.displayNames = displayNames == null ? Map.of() : displayNames;
	}

	/**
	 * 获取提示文本映射。
	 */
	public Map<String, String> getTips() {
		return tips;
	}

	/**
	 * 设置提示文本映射。
	 */
	public void setTips(Map<String, String> tips) {
		this.tips = tips == null ? Map.of() : tips;
	}

	/**
	 * 是否标记为告警状态。
	 */
	public boolean isAlarm() {
		return alarm;
	}

	/**
	 * 更新告警状态。
	 */
	public void setAlarm(boolean alarm) {
		this.alarm = alarm;
	}

	/**
	 * 获取远程依赖入口列表。
	 */
	public List<DlcRemoteEntry> getRemoteDependencies() {
		return remoteDependencies;
	}

	/**
	 * 设置远程依赖入口列表。
	 */
	public void setRemoteDependencies(List<DlcRemoteEntry> remoteDependencies) {
		this.remoteDependencies = remoteDependencies == null ? List.of() : remoteDependencies;
	}

	/**
	 * 解析用于 UI 的显示名称。
	 */
	public String resolveDisplayName() {
		if (displayNames == null || displayNames.isEmpty()) {
			return fileNameHint != null ? fileNameHint : "";
		}
		// Same order as redirect entries: the current language, then "en_us", then the first value
		// the map yields. The orElse case is reached only if the map has no values, which the
		// empty check above already returns for.
		String lang = JsonCaseUtil.normalizeLangKey(CrossPlatformRuntime.languageCode());
		if (displayNames.containsKey(lang)) {
			return displayNames.get(lang);
		}
		if (displayNames.containsKey("en_us")) {
			return displayNames.get("en_us");
		}
		return displayNames.values().stream().findFirst().orElse(fileNameHint != null ? fileNameHint : "");
	}

	/**
	 * 解析入口的目标文件 Path。
	 */
	public Path getTargetPath() {
		// Returns null when there is no name or no baseDir, or when the name cleans to blank.
		if (fileNameHint == null || fileNameHint.isBlank() || baseDir == null) {
			return null;
		}
		// Path separators and other reserved characters become underscores, so the hint
		// "mods/a:b.jar" resolves to baseDir/mods_a_b.jar rather than to a subfolder.
		String safeName = sanitizeFileName(fileNameHint);
		if (safeName == null || safeName.isBlank()) {
			return null;
		}
		return baseDir.resolve(safeName).normalize();
	}

	/**
	 * 根据给定文件名解析目标 Path。
	 */
	public Path resolveTargetPath(String fileName) {
		// Same cleaning as getTargetPath, but for a name given by the caller; fileNameHint is
		// ignored.
		if (baseDir == null || fileName == null || fileName.isBlank()) {
			return null;
		}
		String safeName = sanitizeFileName(fileName);
		if (safeName == null || safeName.isBlank()) {
			return null;
		}
		return baseDir.resolve(safeName).normalize();
	}

	/**
	 * 生成去重用的唯一 key。
	 */
	public String getUniqueKey() {
		// Precedence runs Modrinth version, CurseForge file, direct URL, file hint, then config
		// path. For example, file "123" with project "456" gives "curseforge:456:123", and without
		// a project id it gives "curseforge:123". This reads the directUrl field, not
		// getDirectUrl.
		if (modrinthVersionId != null && !modrinthVersionId.isBlank()) {
			return "modrinth:" + modrinthVersionId;
		}
		if (curseforgeFileId != null && !curseforgeFileId.isBlank()) {
			String prefix = (curseforgeProjectId != null && !curseforgeProjectId.isBlank())
				? "curseforge:" + curseforgeProjectId
				: "curseforge";
			return prefix + ":" + curseforgeFileId;
		}
		if (directUrl != null && !directUrl.isBlank()) {
			return "url:" + directUrl;
		}
		if (fileNameHint != null && !fileNameHint.isBlank()) {
			return "file:" + fileNameHint;
		}
		// With no config path the key is "path:unknown", so every such entry shares it.
		return "path:" + (configPath == null ? "unknown" : configPath.toString());
	}

	/**
	 * 返回入口依赖名称（直接依赖 + remote 依赖）。
	 */
	public List<String> getResolvedDependencyNames() {
		// A LinkedHashSet keeps first-seen order and drops repeats. Direct names come before
		// remote identifiers, and all are trimmed, so ["a", " a "] plus a remote dependency with
		// identifier "b" gives ["a", "b"].
		LinkedHashSet<String> names = new LinkedHashSet<>();
		if (dependencyNames != null) {
			for (String name : dependencyNames) {
				if (name != null && !name.isBlank()) {
					names.add(name.trim());
				}
			}
		}
		if (remoteDependencies != null) {
			for (DlcRemoteEntry dep : remoteDependencies) {
				if (dep == null) {
					continue;
				}
				String identifier = dep.getDlcIdentifier();
				if (identifier != null && !identifier.isBlank()) {
					names.add(identifier.trim());
				}
			}
		}
		// A new list is built on each call, so the caller may change it freely.
		return new ArrayList<>(names);
	}

	/**
	 * 去掉查询串并替换文件名中的非法字符。
	 */
	private static String sanitizeFileName(String name) {
		// A null from stripQuery propagates, and both target path methods turn it into a null
		// path.
		String cleaned = DlcDownloadUtil.stripQuery(name);
		if (cleaned == null) {
			return null;
		}
		// The character class covers the nine characters \ / : * ? " < > |, and each occurrence is
		// replaced by "_".
		return cleaned.replaceAll("[\\\\/:*?\"<>|]", "_");
	}
}
