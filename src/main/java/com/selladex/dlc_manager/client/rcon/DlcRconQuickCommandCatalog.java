/*
 * Holds a fixed, ordered list of server commands that change time, weather and gamerules, grouped
 * under heading items. Each item pairs a translation key with the command text; headings carry
 * only a key. The list is built once when the class loads, and commandItems hands out that same
 * list.
 */
package com.selladex.dlc_manager.client.rcon;

import java.util.List;

/**
 * RCON 快捷命令目录
 */
public final class DlcRconQuickCommandCatalog {
	/**
	 * 构造器。
	 */
	private DlcRconQuickCommandCatalog() {
	}

	/**
	 * separator is true for a group heading. When built through separator(), command is the empty
	 * string, not null, so callers should check the flag before sending command.
	 */
	public record QuickCommandItem(boolean separator, String labelKey, String command) {
		/**
		 * 创建普通命令项。
		 */
		public static QuickCommandItem command(String labelKey, String command) {
			return new QuickCommandItem(false, labelKey, command);
		}

		/**
		 * 创建分组标题项。
		 */
		public static QuickCommandItem separator(String labelKey) {
			// An empty command rather than null keeps the field non-null for headings.
			return new QuickCommandItem(true, labelKey, "");
		}
	}

	/**
	 * List.of makes the list immutable and fixes its order: each heading is followed by the
	 * commands of its group until the next heading. Labels are translation keys under
	 * dlc_manager.server, not display text. Command text has no leading slash.
	 */
	private static final List<QuickCommandItem> COMMAND_ITEMS = List.of(
		QuickCommandItem.separator("dlc_manager.server.rcon_group_time"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_time_day", "time set day"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_time_night", "time set night"),

		QuickCommandItem.separator("dlc_manager.server.rcon_group_weather"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_weather_cycle_on", "gamerule doWeatherCycle true"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_weather_cycle_off", "gamerule doWeatherCycle false"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_weather_clear", "weather clear"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_weather_rain", "weather rain"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_weather_thunder", "weather thunder"),

		QuickCommandItem.separator("dlc_manager.server.rcon_group_world"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_keep_inventory_on", "gamerule keepInventory true"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_keep_inventory_off", "gamerule keepInventory false"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_daylight_on", "gamerule doDaylightCycle true"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_daylight_off", "gamerule doDaylightCycle false"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_mobspawning_on", "gamerule doMobSpawning true"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_mobspawning_off", "gamerule doMobSpawning false"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_mobgriefing_on", "gamerule mobGriefing true"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_mobgriefing_off", "gamerule mobGriefing false"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_firetick_on", "gamerule doFireTick true"),
		QuickCommandItem.command("dlc_manager.server.rcon_cmd_firetick_off", "gamerule doFireTick false")
	);

	/**
	 * 返回快捷命令项列表。
	 */
	public static List<QuickCommandItem> commandItems() {
		// Returns the same immutable instance on every call; add or remove on it throws
		// UnsupportedOperationException.
		return COMMAND_ITEMS;
	}
}
