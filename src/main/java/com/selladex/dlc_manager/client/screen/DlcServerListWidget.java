package com.selladex.dlc_manager.client.screen;

import fi.dy.masa.malilib.gui.widgets.WidgetListBase;

import java.util.Collection;
import java.util.List;

/**
 * Lists rows of a remote server as headers and items. It does not sort and allows a single
 * selection only.
 */
public class DlcServerListWidget extends WidgetListBase<DlcServerListRow, DlcServerListEntry> {
	private final List<DlcServerListRow> rows;
	private final DlcServerMaLiLibScreen screen;

	/**
	 * Создает список удаленных пакетов для MaLiLib.
	 *
	 * @param x      позиция по X
	 * @param y      позиция по Y
	 * @param width  ширина области
	 * @param height высота области
	 * @param rows   строки для отображения
	 * @param screen родительский экран MaLiLib
	 */
	public DlcServerListWidget(int x, int y, int width, int height,
			List<DlcServerListRow> rows,
			DlcServerMaLiLibScreen screen) {
		super(x, y, width, height, null);
		// The list is stored as given, not copied, so changes to it show up on the next refresh.
		this.rows = rows;
		this.screen = screen;
		// <-- Настраиваем внешний вид списка под одноуровневое отображение
		this.browserEntryHeight = 22;
		this.allowMultiSelection = false;
		this.shouldSortList = false;
		this.browserPaddingX = 4;
		this.browserPaddingY = 0;
	}

	@Override
	protected Collection<DlcServerListRow> getAllEntries() {
		// <-- WidgetListBase берет строки для отображения из этого метода
		return this.rows;
	}

	@Override
	protected DlcServerListEntry createListEntryWidget(int x, int y, int listIndex, boolean isOdd, DlcServerListRow entry) {
		return new DlcServerListEntry(
				x,
				y,
				this.browserEntryWidth,
				this.getBrowserEntryHeightFor(entry),
				isOdd,
				entry,
				listIndex,
				this.screen);
	}

	@Override
	protected int getBrowserEntryHeightFor(DlcServerListRow entry) {
		// <-- Заголовки ниже обычных строк
		if (entry.getType() == DlcServerListRow.RowType.GROUP_HEADER
				|| entry.getType() == DlcServerListRow.RowType.PATH_HEADER) {
			// Headers are 16 px and items are 22, matching browserEntryHeight.
			return 16;
		}
		return 22;
	}

	@Override
	protected List<String> getEntryStringsForFilter(DlcServerListRow entry) {
		// Only ITEM rows with an item take part in filtering. Headers never match a filter.
		if (entry.getType() != DlcServerListRow.RowType.ITEM || entry.getItem() == null) {
			return List.of();
		}
		return DlcServerListEntry.getFilterStrings(entry.getItem());
	}
}
