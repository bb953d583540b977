/*
 * Mutable holder for one redirect config: a target URL, an availability rule, a fallback name and
 * three maps of per-language text. isAvailableFor decides from the available value whether the
 * entry applies to a language. The three resolve methods pick text for a language through the
 * shared resolveLocalized lookup. DlcRedirectLoader fills the entry through the setters and
 * through the live maps returned by the getters.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * 重定向入口
 */
public class DlcRedirectEntry {
	private Path configPath;
	private String available;
	private String redirectUrl;
	private String fallbackName;
	/**
	 * These maps are final and returned directly, so callers fill them with putAll. Lookups
	 * normalise only the requested language, so keys must already be in normalizeLangKey form.
	 */
	private final Map<String, String> displayNames = new HashMap<>();
	private final Map<String, String> notices = new HashMap<>();
	private final Map<String, String> tips = new HashMap<>();

	/** 返回配置路径。 */
	public Path getConfigPath() {
		return configPath;
	}

	/** 设置配置路径。 */
	public void setConfigPath(Path configPath) {
		this.configPath = configPath;
	}

	/** 返回 available 的原始值。 */
	public String getAvailable() {
		return available;
	}

	/** 设置 available。 */
	public void setAvailable(String available) {
		this.available = available;
	}

	/** 返回重定向地址。 */
	public String getRedirectUrl() {
		return redirectUrl;
	}

	/** 设置重定向地址。 */
	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	/** 设置备用名称。 */
	public void setFallbackName(String fallbackName) {
		this.fallbackName = fallbackName;
	}

	/** 返回多语言显示名称。 */
	public Map<String, String> getDisplayNames() {
		return displayNames;
	}

	/** 返回多语言通知。 */
	public Map<String, String> getNotices() {
		return notices;
	}

	/** 返回多语言提示。 */
	public Map<String, String> getTips() {
		return tips;
	}

	/** available 为 "hidden" 时视为隐藏。 */
	public boolean isHidden() {
		// The value is trimmed and compared ignoring case, so " Hidden " also counts.
		return available != null && "hidden".equalsIgnoreCase(available.trim());
	}

	/** 判断该入口对给定语言是否可用。 */
	public boolean isAvailableFor(String lang) {
		// Null or blank means the entry applies to every language.
		if (available == null || available.isBlank()) {
			return true;
		}
		if (isHidden()) {
			return false;
		}
		// Otherwise available names a single language. If it does not normalise, it is treated as
		// unrestricted. If it does, the entry applies only when lang normalises to the same key.
		String wanted = JsonCaseUtil.normalizeLangKey(available);
		if (wanted == null) {
			return true;
		}
		String current = JsonCaseUtil.normalizeLangKey(lang);
		return wanted.equals(current);
	}

	/** 解析给定语言的显示名称。 */
	public String resolveDisplayName(String lang) {
		return resolveLocalized(displayNames, lang, fallbackName);
	}

	/** 解析给定语言的通知。 */
	public String resolveNotice(String lang) {
		return resolveLocalized(notices, lang, "");
	}

	/** 解析给定语言的提示。 */
	public String resolveTip(String lang) {
		return resolveLocalized(tips, lang, "");
	}

	/** 按语言、en_us、任一值、fallback 的顺序取本地化文本。 */
	private String resolveLocalized(Map<String, String> values, String lang, String fallback) {
		// With no values, the display name falls back to the file-derived name; notice and tip
		// fall back to "".
		if (values == null || values.isEmpty()) {
			return fallback == null ? "" : fallback;
		}
		// Lookup order is the normalised language, then "en_us", then whichever value the HashMap
		// yields first. That last choice has no defined order when several languages are present,
		// and the fallback is not used once the map has any entry.
		String key = JsonCaseUtil.normalizeLangKey(lang);
		if (key != null && values.containsKey(key)) {
			return values.get(key);
		}
		if (values.containsKey("en_us")) {
			return values.get("en_us");
		}
		return values.values().iterator().next();
	}
}
