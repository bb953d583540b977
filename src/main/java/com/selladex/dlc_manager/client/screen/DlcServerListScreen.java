/*
 * Shows the saved remote servers as a scrollable list of name and key rows, with buttons to
 * select, add, edit, delete, connect and go back. init reloads the entries from DlcServerList into
 * the local servers copy and restores the selection by the last selected key. Every change made
 * here is written back through setEntries and save. Connecting runs fetchServerInfo on a
 * background task, then returns to the client thread to cache the result in DlcServerCache and
 * open DlcServerMaLiLibScreen. selectedIndex decides which row the buttons act on, and
 * updateButtonStates must follow any change to it or to connecting.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerCache;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerListScreen extends Screen {
	/**
	 * Row pitch in pixels shared by render, mouseClicked and mouseScrolled, so click hit-testing
	 * matches what is drawn.
	 */
	private static final int ROW_HEIGHT = 22;
	private final Screen parent;
	private List<DlcServerEntry> servers = List.of();
	/**
	 * Index of the first visible row; render clamps it down to maxScroll when the list shrinks or
	 * the window grows.
	 */
	private int scrollIndex = 0;
	/**
	 * -1 means nothing is selected; getSelectedEntry treats any out-of-range value the same way.
	 */
	private int selectedIndex = -1;
	/**
	 * lastClickIndex and lastClickTime hold the row and timestamp of the previous left click, used
	 * to detect a double click on the same row.
	 */
	private int lastClickIndex = -1;
	private long lastClickTime = 0L;
	private Button addButton;
	private Button connectButton;
	private Button deleteButton;
	private Button editButton;
	private Button backButton;
	/**
	 * Set on the client thread before the background fetch and cleared inside Minecraft.execute;
	 * while true, connectSelected ignores new requests and the connect button stays inactive.
	 */
	private volatile boolean connecting = false;

	/**
	 * Создает экран списка удаленных серверов.
	 */
	public DlcServerListScreen(Screen parent) {
		super(Component.translatable("dlc_manager.server.list_title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// <-- Загружаем список серверов и последнее выбранное значение
		DlcServerList.load();
		// Copied into a mutable ArrayList because openAdd, editSelected and deleteSelected change
		// it in place before handing it back via setEntries.
		this.servers = new ArrayList<>(DlcServerList.getEntries());
		String lastKey = DlcServerList.getLastSelectedKey();
		// If no stored entry matches the key, selectedIndex keeps its previous value, so a resize
		// keeps the current selection.
		if (lastKey != null) {
			for (int i = 0; i < this.servers.size(); i++) {
				DlcServerEntry entry = this.servers.get(i);
				// <-- Пытаемся восстановить выбор по сохраненному ключу адреса
				if (entry != null && lastKey.equals(entry.getKey())) {
					this.selectedIndex = i;
					break;
				}
			}
		}

		int buttonWidth = 110;
		int buttonHeight = 20;
		int centerX = this.width / 2;
		int row1Y = this.height - 52;
		int row2Y = this.height - 28;
		int gap = 6;
		// Row one holds three buttons and two gaps: with width 110 and gap 6 it is 342 wide, so
		// row1X = centerX - 171; row two holds two buttons and is 226 wide.
		int row1Total = buttonWidth * 3 + gap * 2;
		int row2Total = buttonWidth * 2 + gap;
		int row1X = centerX - row1Total / 2;
		int row2X = centerX - row2Total / 2;

		this.deleteButton = Button.builder(
						Component.translatable("selectServer.delete"),
						b -> deleteSelected())
				.bounds(row1X, row1Y, buttonWidth, buttonHeight)
				.build();
		this.editButton = Button.builder(
						Component.translatable("selectServer.edit"),
						b -> editSelected())
				.bounds(row1X + buttonWidth + gap, row1Y, buttonWidth, buttonHeight)
				.build();
		this.addButton = Button.builder(
						Component.translatable("selectServer.add"),
						b -> openAdd())
				.bounds(row1X + (buttonWidth + gap) * 2, row1Y, buttonWidth, buttonHeight)
				.build();
		this.connectButton = Button.builder(
						Component.translatable("dlc_manager.server.connect"),
						b -> connectSelected())
				.bounds(row2X, row2Y, buttonWidth, buttonHeight)
				.build();
		this.backButton = Button.builder(
						Component.translatable("gui.back"),
						b -> {
							// Without a parent, the back button opens a new DlcMaLiLibScreen
							// instead of passing null to setScreen.
							if (this.parent != null) {
								Minecraft.getInstance().setScreen(this.parent);
							} else {
								Minecraft.getInstance().setScreen(new DlcMaLiLibScreen(null));
							}
						})
				.bounds(row2X + buttonWidth + gap, row2Y, buttonWidth, buttonHeight)
				.build();

		addRenderableWidget(this.deleteButton);
		addRenderableWidget(this.editButton);
		addRenderableWidget(this.addButton);
		addRenderableWidget(this.connectButton);
		addRenderableWidget(this.backButton);

		// Delete, edit and connect start inactive when no selection was restored.
		updateButtonStates();
	}

	@Override
	public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.render(guiGraphics, mouseX, mouseY, partialTick);
		int centerX = this.width / 2;
		guiGraphics.drawCenteredString(this.font, this.getTitle(), centerX, 20, 0xFFFFFF);

		int listTop = 50;
		// The list ends 70 pixels above the bottom so both button rows and the connecting text fit
		// below it; for height 240 it spans 50..170, giving 120 / 22 = 5 visible rows.
		int listBottom = this.height - 70;
		int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
		int totalLines = this.servers.size();
		// <-- Рассчитываем видимую часть списка и доступный скролл
		int maxScroll = Math.max(0, totalLines - maxVisible);
		if (this.scrollIndex > maxScroll) {
			this.scrollIndex = maxScroll;
		}

		// rowY advances only for rows that pass the visibility test, so the first visible row is
		// drawn at listTop.
		int rowY = listTop;
		for (int i = 0; i < this.servers.size(); i++) {
			DlcServerEntry entry = this.servers.get(i);
			boolean visible = i >= this.scrollIndex && i < this.scrollIndex + maxVisible;
			if (!visible) {
				continue;
			}
			boolean selected = i == this.selectedIndex;
			if (selected) {
				// <-- Рисуем выделение выбранной строки
				int left = 28;
				int right = this.width - 28;
				int top = rowY + 2;
				int bottom = rowY + ROW_HEIGHT;
				guiGraphics.fill(left, top, right, bottom, 0x33222222);
				guiGraphics.fill(left, top, right, top + 1, 0xFFFFFFFF);
				guiGraphics.fill(left, bottom - 1, right, bottom, 0xFFFFFFFF);
				guiGraphics.fill(left, top, left + 1, bottom, 0xFFFFFFFF);
				guiGraphics.fill(right - 1, top, right, bottom, 0xFFFFFFFF);
			}

			// Null entries draw as an empty row but still take a slot.
			String label = entry == null ? "" : entry.getDisplayName();
			String host = entry == null ? "" : entry.getKey();
			guiGraphics.drawString(this.font, label, 36, rowY + 4, 0xE6E6E6, false);
			guiGraphics.drawString(this.font, host, 36, rowY + 13, 0x9A9A9A, false);
			rowY += ROW_HEIGHT;
		}

		// <-- Рисуем тонкий скролл-бар справа, если список длиннее области просмотра
		drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);

		if (this.connecting) {
			guiGraphics.drawCenteredString(
					this.font,
					Component.translatable("dlc_manager.server.connecting"),
					centerX,
					listBottom + 4,
					0xC8C8C8);
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		int listTop = 50;
		int listBottom = this.height - 70;
		if (mouseY >= listTop && mouseY <= listBottom) {
			// <-- Преобразуем координату клика в индекс строки с учетом прокрутки
			int index = (int) ((mouseY - listTop) / ROW_HEIGHT) + this.scrollIndex;
			if (index >= 0 && index < this.servers.size()) {
				// <-- Запоминаем выбор и сохраняем в файл
				this.selectedIndex = index;
				String key = this.servers.get(index).getKey();
				// Any click on a row saves the selection at once, including clicks with buttons
				// other than the left one.
				DlcServerList.setLastSelectedKey(key);
				DlcServerList.save();
				updateButtonStates();
				if (button == 0) {
					long now = System.currentTimeMillis();
					// A second left click on the same row within 250 ms connects; the tracker is
					// reset afterwards so a third quick click starts a new pair instead of
					// connecting again.
					if (this.lastClickIndex == index && now - this.lastClickTime < 250L) {
						connectSelected();
						this.lastClickIndex = -1;
						this.lastClickTime = 0L;
						return true;
					}
					this.lastClickIndex = index;
					this.lastClickTime = now;
				}
				return true;
			}
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
		int listTop = 50;
		int listBottom = this.height - 70;
		if (mouseY < listTop || mouseY > listBottom) {
			return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
		}
		int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
		int maxScroll = Math.max(0, this.servers.size() - maxVisible);
		// When every row fits, the event goes to the base Screen instead of being consumed here.
		if (maxScroll <= 0) {
			return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
		}
		// <-- Колесо мыши прокручивает список с ограничением границ
		int step = deltaY > 0 ? -1 : 1;
		this.scrollIndex = Math.max(0, Math.min(maxScroll, this.scrollIndex + step));
		return true;
	}

	@Override
	public void resize(Minecraft minecraft, int width, int height) {
		super.resize(minecraft, width, height);
		// <-- Пересоздаем виджеты под новый размер окна
		this.clearWidgets();
		init();
	}

	private void openAdd() {
		// The edit screen gets null as the entry for a new server; its callback appends the
		// result, saves the whole list and selects the new last row.
		Minecraft.getInstance().setScreen(new DlcServerEditScreen(this, null, entry -> {
			this.servers.add(entry);
			DlcServerList.setEntries(this.servers);
			DlcServerList.save();
			this.selectedIndex = this.servers.size() - 1;
			updateButtonStates();
		}));
	}

	private void editSelected() {
		DlcServerEntry entry = getSelectedEntry();
		if (entry == null) {
			return;
		}
		Minecraft.getInstance().setScreen(new DlcServerEditScreen(this, entry, updated -> {
			// The index is checked again because the callback runs later than the click that
			// opened the edit screen.
			if (this.selectedIndex >= 0 && this.selectedIndex < this.servers.size()) {
				this.servers.set(this.selectedIndex, updated);
				DlcServerList.setEntries(this.servers);
				DlcServerList.save();
			}
			updateButtonStates();
		}));
	}

	private void deleteSelected() {
		DlcServerEntry entry = getSelectedEntry();
		if (entry == null) {
			return;
		}
		Component title = Component.translatable("selectServer.deleteQuestion");
		Component message = Component.translatable("selectServer.deleteWarning", entry.getDisplayName());
		Minecraft.getInstance().setScreen(new ConfirmScreen(result -> {
			if (result && this.selectedIndex >= 0 && this.selectedIndex < this.servers.size()) {
				this.servers.remove(this.selectedIndex);
				// Removing the last row moves the selection to the new last row; removing the only
				// row leaves -1.
				if (this.selectedIndex >= this.servers.size()) {
					this.selectedIndex = this.servers.size() - 1;
				}
				DlcServerList.setEntries(this.servers);
				DlcServerList.save();
			}
			updateButtonStates();
			// The confirm screen replaced this one, so this screen is reopened whether or not the
			// user confirmed.
			Minecraft.getInstance().setScreen(this);
		}, title, message));
	}

	private void connectSelected() {
		if (this.connecting) {
			return;
		}
		DlcServerEntry entry = getSelectedEntry();
		if (entry == null) {
			// Reached when connect is triggered with no valid selection; nothing else changes.
			SystemToast.addOrUpdate(
					Minecraft.getInstance().getToasts(),
					SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
					Component.translatable("dlc_manager.server.select_required"),
					Component.empty());
			return;
		}
		this.connecting = true;
		updateButtonStates();
		// <-- Выполняем подключение к серверу в фоне, чтобы не вешать UI
		CompletableFuture.supplyAsync(() -> fetchInfo(entry)).whenComplete((info, throwable) -> {
			Minecraft.getInstance().execute(() -> {
				this.connecting = false;
				updateButtonStates();
				if (info == null) {
					SystemToast.addOrUpdate(
							Minecraft.getInstance().getToasts(),
							SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
							Component.translatable("dlc_manager.server.connect_failed"),
							Component.empty());
					return;
				}
				DlcServerCache.put(entry.getKey(), info);
				Minecraft.getInstance().setScreen(new DlcServerMaLiLibScreen(this, entry, info));
			});
		});
	}

	private DlcServerInfo fetchInfo(DlcServerEntry entry) {
		try {
			// Any exception thrown by the fetch becomes null, which connectSelected reports with
			// the connect_failed toast.
			return DlcServerConnection.fetchServerInfo(entry, 5000);
		} catch (Exception e) {
			return null;
		}
	}

	private void updateButtonStates() {
		// The buttons are null until init has run once, hence the checks; delete and edit depend
		// only on the selection, while connect also needs no fetch in progress.
		boolean hasSelection = getSelectedEntry() != null;
		if (this.deleteButton != null) {
			this.deleteButton.active = hasSelection;
		}
		if (this.editButton != null) {
			this.editButton.active = hasSelection;
		}
		if (this.connectButton != null) {
			this.connectButton.active = hasSelection && !this.connecting;
		}
	}

	private DlcServerEntry getSelectedEntry() {
		if (this.selectedIndex < 0 || this.selectedIndex >= this.servers.size()) {
			return null;
		}
		return this.servers.get(this.selectedIndex);
	}

	/**
	 * Рисует тонкую полосу прокрутки справа от списка.
	 */
	private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
		// The bar is drawn only when some rows are hidden, which also means maxScroll is at least
		// 1 below.
		if (totalLines <= maxVisible) {
			return;
		}
		int barX = this.width - 20;
		int barWidth = 6;
		// Thumb height follows the visible share, with a minimum of 20: a 120-pixel track showing
		// 5 of 8 rows gives 75.
		int barHeight = Math.max(20, (bottom - top) * maxVisible / Math.max(1, totalLines));
		int trackHeight = bottom - top;
		// Offset scales scrollIndex over maxScroll: with the numbers above, scrollIndex 3 gives 50
		// + 45 * 3 / 3 = 95, so the thumb ends at the track bottom, 170.
		int barY = top + (trackHeight - barHeight) * this.scrollIndex / Math.max(1, maxScroll);
		guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF3B3B3B);
		guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
	}
}
