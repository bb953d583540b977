/*
 * Reads and writes each preset's enabled state in a state file under the dlc_manager config
 * folder. Both loadPresetStatus and savePresetStatus get their path from getStatePath, which runs
 * the legacy state.json and the resolved path through Json5Util.migrateLegacy before returning.
 * Loading turns the entries of the presets object, matched ignoring case, into DlcPresetStatus
 * values. Saving reads the whole existing file, replaces only that object and writes the root
 * back, so other top-level fields are kept.
 */
package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 预设启用状态的持久化。
 *
 * <p>存放在 `config/dlc_manager/state(.json/.json5)` 里，用于记录预设状态
 * （字段值：Off / Part / On）。</p>
 */
public final class DlcPresetStateStore {
	/**
	 * Gson handed to every migrateLegacy call; pretty printing and no HTML escaping apply to
	 * whatever that helper writes with it.
	 */
	private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	private static final String STATE_BASE_NAME = "state";

	private DlcPresetStateStore() {
	}

	/** 状态文件路径（会先迁移旧版 state.json）。 */
	public static Path getStatePath() {
		Path dir = CrossPlatformRuntime.configDir().resolve("dlc_manager");
		// The legacy state.json is passed to migrateLegacy before the configured path is resolved.
		// The return value of this first call is discarded, so only its effect on disk matters
		// here.
		Json5Util.migrateLegacy(dir.resolve("state.json"), PRETTY_GSON);
		Path configured = Json5Util.resolveConfigPath(dir, STATE_BASE_NAME);
		// The returned path, which may differ from configured, is the one both load and save use;
		// they still check it for null.
		return Json5Util.migrateLegacy(configured, PRETTY_GSON);
	}

	/**
	 * 载入 presets 的启用状态。
	 *
	 * <p>无法解析的条目会被跳过。</p>
	 */
	public static Map<String, DlcPresetStatus> loadPresetStatus() {
		Map<String, DlcPresetStatus> out = new LinkedHashMap<>();

		Path statePath = getStatePath();
		// A missing file gives an empty map, never null.
		if (statePath == null || !Files.exists(statePath)) {
			return out;
		}

		JsonObject root = DcConfigIO.read(statePath, DcConfigIO.Layout.GENERIC);
		if (root == null) {
			return out;
		}

		// The key is matched ignoring case, so "Presets" is read too.
		JsonObject presets = JsonCaseUtil.getObjectIgnoreCase(root, "presets");
		if (presets == null) {
			return out;
		}

		for (Map.Entry<String, JsonElement> entry : presets.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isJsonNull()) {
				continue;
			}
			// getAsString throws for objects and arrays, and the empty catch drops such entries.
			// Unknown text does not throw: fromString maps it to OFF, so "maybe" loads as OFF
			// instead of being skipped.
			try {
				String raw = entry.getValue().getAsString();
				DlcPresetStatus status = DlcPresetStatus.fromString(raw);
				out.put(entry.getKey(), status);
			} catch (Exception ignored) {
			}
		}

		return out;
	}

	/**
	 * 保存 presets 的启用状态（保留状态文件中的其它字段）。
	 */
	public static void savePresetStatus(Map<String, DlcPresetStatus> presets) {
		// A null map becomes empty, which still writes an empty presets object and clears every
		// stored status.
		if (presets == null) {
			presets = Map.of();
		}

		Path statePath = getStatePath();
		if (statePath == null) {
			return;
		}

		try {
			// If the parent folder cannot be created, the method returns without writing anything.
			Files.createDirectories(statePath.getParent());
		} catch (IOException ignored) {
			return;
		}

		// The current content is read first so that other fields survive. If it cannot be read, a
		// new root replaces the file and those fields are lost.
		JsonObject root = DcConfigIO.read(statePath, DcConfigIO.Layout.GENERIC);
		if (root == null) {
			root = new JsonObject();
		}

		JsonObject presetStatus = new JsonObject();
		for (Map.Entry<String, DlcPresetStatus> entry : presets.entrySet()) {
			// Blank keys and null statuses are skipped. Values are written as "On", "Part" or
			// "Off".
			if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null) {
				continue;
			}
			presetStatus.addProperty(entry.getKey(), entry.getValue().toConfigValue());
		}

		// Differently cased keys such as "PRESETS" are removed first; otherwise they would stay
		// next to the new "presets" object.
		JsonCaseUtil.removeIgnoreCase(root, "presets");
		root.add("presets", presetStatus);

		DcConfigIO.write(statePath, root, DcConfigIO.Layout.GENERIC);
	}

}
