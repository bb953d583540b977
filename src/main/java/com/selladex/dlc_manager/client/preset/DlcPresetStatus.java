/*
 * Three-level preset state. toConfigValue writes it as "On", "Part" or "Off", and fromString reads
 * text back while ignoring case and surrounding spaces.
 */
package com.selladex.dlc_manager.client.preset;

import java.util.Locale;

/**
 * 预设状态
 */
public enum DlcPresetStatus {
	/** 预设：全部启用。 */
	ON,
	/** 预设：部分启用。 */
	PART,
	/** 预设：全部禁用。 */
	OFF;

	/** 该预设状态是否视为启用（ON 或 PART）。 */
	public boolean isEnabled() {
		return this == ON || this == PART;
	}

	/** 转换为写入配置/状态文件时使用的文本值。 */
	public String toConfigValue() {
		return switch (this) {
			case ON -> "On";
			case PART -> "Part";
			case OFF -> "Off";
		};
	}

	/** 解析预设状态字符串（不区分大小写，无法识别时为 OFF）。 */
	public static DlcPresetStatus fromString(String raw) {
		if (raw == null) {
			return OFF;
		}
		// Null, blank or unrecognised text falls back to OFF. Locale.ROOT keeps the lowercasing
		// the same in every locale.
		return switch (raw.trim().toLowerCase(Locale.ROOT)) {
			case "on" -> ON;
			case "part" -> PART;
			case "off" -> OFF;
			default -> OFF;
		};
	}

}
