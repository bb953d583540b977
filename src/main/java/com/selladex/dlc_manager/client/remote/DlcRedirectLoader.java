/*
 * Builds DlcRedirectEntry objects from JSON-like files anywhere under remote/redirect in a DLC
 * root. load walks the tree and passes each candidate through Json5Util's legacy filter and
 * migration. It then hands the resulting path to readEntry, which copies the file's fields into a
 * new entry. Files without a non-blank RedirectUrl are dropped, and the per-language objects are
 * flattened by readLocalized.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * 重定向加载器
 * <p>
 * 从 DLC 根目录下的 remote/redirect 扫描重定向配置。
 */
public final class DlcRedirectLoader {
	/**
	 * Used only as the Gson given to migrateLegacy.
	 */
	private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * 构造器。
	 */
	private DlcRedirectLoader() {
	}

	/**
	 * 加载所有重定向入口。
	 */
	public static List<DlcRedirectEntry> load(Path dlcRoot) {
		// A null root or missing folder gives an immutable empty list; otherwise the result is a
		// mutable ArrayList.
		if (dlcRoot == null) {
			return List.of();
		}
		Path redirectRoot = dlcRoot.resolve("remote").resolve("redirect");
		if (!Files.isDirectory(redirectRoot)) {
			return List.of();
		}
		List<DlcRedirectEntry> entries = new ArrayList<>();
		// Files.walk descends into every subfolder, and try-with-resources closes the stream.
		// Entries come in walk order, not sorted.
		try (Stream<Path> stream = Files.walk(redirectRoot)) {
			// Files are chosen by name only. shouldSkipLegacy runs before migration, so files it
			// flags are never migrated or read.
			stream.filter(path -> Json5Util.isJsonLikeName(path.getFileName().toString()))
				.filter(path -> !Json5Util.shouldSkipLegacy(path))
				.forEach(path -> {
					// The entry is read from the path migrateLegacy returns, which may differ from
					// the walked one; that returned path becomes the entry's configPath.
					Path migrated = Json5Util.migrateLegacy(path, PRETTY_GSON);
					DlcRedirectEntry entry = readEntry(migrated);
					if (entry != null) {
						entries.add(entry);
					}
				});
		} catch (IOException ignored) {
		}
		return entries;
	}

	/**
	 * 读取单个重定向入口；缺少 RedirectUrl 时返回 null。
	 */
	private static DlcRedirectEntry readEntry(Path path) {
		JsonObject obj = DcConfigIO.read(path, DcConfigIO.Layout.GENERIC);
		if (obj == null) {
			return null;
		}
		// Keys are matched ignoring case. A missing or blank RedirectUrl makes the file yield no
		// entry.
		String redirectUrl = JsonCaseUtil.getStringIgnoreCase(obj, "RedirectUrl");
		if (redirectUrl == null || redirectUrl.isBlank()) {
			return null;
		}
		DlcRedirectEntry entry = new DlcRedirectEntry();
		entry.setConfigPath(path);
		entry.setRedirectUrl(redirectUrl);
		entry.setAvailable(JsonCaseUtil.getStringIgnoreCase(obj, "available"));
		// getFileName is null for a root path, so an empty name is used then. The fallback name is
		// the file name with its JSON extension stripped.
		String fileName = path.getFileName() == null ? "" : path.getFileName().toString();
		entry.setFallbackName(Json5Util.stripJsonExtension(fileName));
		// Missing objects yield empty maps, because readLocalized(null) returns an empty map.
		entry.getDisplayNames().putAll(readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "DisplayName")));
		entry.getNotices().putAll(readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "notice")));
		entry.getTips().putAll(readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "tip")));
		return entry;
	}

	/**
	 * 读取按语言键组织的文本。
	 */
	private static Map<String, String> readLocalized(JsonObject obj) {
		Map<String, String> values = new HashMap<>();
		if (obj == null) {
			return values;
		}
		for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
			// Objects, arrays and JSON null are skipped. Numbers and booleans are kept in their
			// string form.
			if (!entry.getValue().isJsonPrimitive()) {
				continue;
			}
			// Keys are normalised so lookups in DlcRedirectEntry match. Keys that normalise to
			// null are dropped, and if two keys normalise alike, the later one overwrites the
			// earlier.
			String key = JsonCaseUtil.normalizeLangKey(entry.getKey());
			if (key == null) {
				continue;
			}
			values.put(key, entry.getValue().getAsString());
		}
		return values;
	}
}
