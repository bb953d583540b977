/*
 * Asks for the port and password of one server entry, tries to fetch its info, and opens the next
 * screen on success. init fills the fields from the entry and, when autoConnect is set and a
 * non-blank password is stored, starts connecting at once. startConnect checks the port, writes
 * the port and trimmed password into the passed entry object, runs fetchServerInfo on a background
 * task and hops back to the client thread. On success, saveEntry merges the entry into the stored
 * list and the info is cached. Then either DlcServerManagerScreen on its SERVERS tab or
 * DlcServerMaLiLibScreen opens, depending on openServerManagerOnSuccess.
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
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerPasswordScreen extends Screen {
	private final Screen parent;
	private final DlcServerEntry entry;
	private final boolean autoConnect;
	private final boolean openServerManagerOnSuccess;
	private EditBox portField;
	private EditBox passwordField;
	private Button connectButton;
	private Button backButton;
	/**
	 * Read and written only on the client thread: startConnect sets it and the completion resets
	 * it inside Minecraft.execute; while true, both buttons are inactive and startConnect returns
	 * early.
	 */
	private boolean connecting = false;

	/**
	 * Создает экран ввода пароля/порта для сервера.
	 */
	public DlcServerPasswordScreen(Screen parent, DlcServerEntry entry, boolean autoConnect) {
		// Keeps the default flow of opening DlcServerMaLiLibScreen after a successful connection.
		this(parent, entry, autoConnect, false);
	}

	public DlcServerPasswordScreen(Screen parent, DlcServerEntry entry, boolean autoConnect, boolean openServerManagerOnSuccess) {
		super(Component.translatable("dlc_manager.server.password_title"));
		this.parent = parent;
		this.entry = entry;
		this.autoConnect = autoConnect;
		this.openServerManagerOnSuccess = openServerManagerOnSuccess;
	}

	@Override
	protected void init() {
		// Fields are at most 260 wide and keep a 20-pixel margin on each side on narrow windows,
		// e.g. width 200 gives 160.
		int fieldWidth = Math.min(260, this.width - 40);
		int fieldHeight = 18;
		int centerX = this.width / 2;
		int startY = this.height / 2 - 32;

		this.portField = new EditBox(this.font, centerX - fieldWidth / 2, startY, fieldWidth, fieldHeight, Component.empty());
		this.portField.setValue(Integer.toString(this.entry.port));
		// Only digit characters pass, so no sign can be typed; the empty string is accepted, and
		// parsePort falls back to the stored port for it.
		this.portField.setFilter(value -> value.chars().allMatch(Character::isDigit));
		addRenderableWidget(this.portField);

		this.passwordField = new EditBox(this.font, centerX - fieldWidth / 2, startY + 24, fieldWidth, fieldHeight, Component.empty());
		if (this.entry.password != null) {
			this.passwordField.setValue(this.entry.password);
		}
		addRenderableWidget(this.passwordField);

		int buttonWidth = 90;
		int buttonHeight = 20;
		int buttonY = startY + 56;
		this.connectButton = Button.builder(
						Component.translatable("dlc_manager.server.connect"),
						b -> startConnect())
				.bounds(centerX - buttonWidth - 6, buttonY, buttonWidth, buttonHeight)
				.build();
		this.backButton = Button.builder(
						Component.translatable("gui.back"),
						b -> Minecraft.getInstance().setScreen(this.parent))
				.bounds(centerX + 6, buttonY, buttonWidth, buttonHeight)
				.build();
		addRenderableWidget(this.connectButton);
		addRenderableWidget(this.backButton);

		updateButtonState();
		// <-- Если сервер уже сохранен с паролем и флаг автоподключения включен — пробуем сразу подключиться.
		if (this.autoConnect && this.entry.password != null && !this.entry.password.isBlank()) {
			startConnect();
		}
	}

	@Override
	public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.render(guiGraphics, mouseX, mouseY, partialTick);
		int centerX = this.width / 2;
		guiGraphics.drawCenteredString(this.font, this.getTitle(), centerX, this.height / 2 - 60, 0xFFFFFF);
		String address = this.entry.host == null ? "" : this.entry.host;
		guiGraphics.drawCenteredString(
				this.font,
				Component.translatable("dlc_manager.server.address", address),
				centerX,
				this.height / 2 - 48,
				0xC8C8C8);
		// <-- Подписываем поля ввода по левому краю отдельно от содержимого
		drawFieldLabel(guiGraphics, "dlc_manager.server.port", this.portField);
		drawFieldLabel(guiGraphics, "dlc_manager.server.password", this.passwordField);
		// Refreshed every frame so the buttons follow connecting without extra calls.
		updateButtonState();
	}

	/**
	 * Выводит подпись слева от поля ввода.
	 */
	private void drawFieldLabel(GuiGraphics guiGraphics, String key, EditBox field) {
		int labelWidth = this.font.width(Component.translatable(key));
		// The label is right-aligned 8 pixels left of the field and clamped to x = 8; for a field
		// at x 70 and a label 40 wide it lands at 22.
		int x = field.getX() - labelWidth - 8;
		if (x < 8) {
			x = 8;
		}
		// Centres the text vertically: an 18-high field with a 9-high line gives an offset of 4.
		int y = field.getY() + (field.getHeight() - this.font.lineHeight) / 2;
		guiGraphics.drawString(this.font, Component.translatable(key), x, y, 0xC8C8C8, false);
	}

	private void updateButtonState() {
		if (this.connectButton != null) {
			this.connectButton.active = !this.connecting;
		}
		if (this.backButton != null) {
			this.backButton.active = !this.connecting;
		}
	}

	private void startConnect() {
		if (this.connecting) {
			return;
		}
		int port = parsePort();
		// parsePort has already shown a toast for -1; a stored fallback port of 0 or less stops
		// here without one.
		if (port <= 0) {
			return;
		}
		this.connecting = true;
		// The entry object itself changes before the fetch, so the caller's instance keeps the new
		// port and password even if connecting fails.
		this.entry.port = port;
		this.entry.password = this.passwordField.getValue().trim();
		updateButtonState();
		// <-- Подключение выполняем асинхронно, чтобы UI не зависал.
		CompletableFuture.supplyAsync(() -> fetchInfo(this.entry)).whenComplete((info, throwable) -> {
			Minecraft.getInstance().execute(() -> {
				this.connecting = false;
				updateButtonState();
				if (info == null) {
					SystemToast.addOrUpdate(
							Minecraft.getInstance().getToasts(),
							SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
							Component.translatable("dlc_manager.server.connect_failed"),
							Component.empty());
					return;
				}
				// <-- Сохраняем пароль и открываем соответствующий экран
				saveEntry(this.entry);
				DlcServerCache.put(this.entry.getKey(), info);
				if (this.openServerManagerOnSuccess) {
					Minecraft.getInstance().setScreen(new DlcServerManagerScreen(
							this.parent,
							this.entry,
							info,
							DlcServerManagerScreen.Tab.SERVERS,
							true));
				} else {
					Minecraft.getInstance().setScreen(new DlcServerMaLiLibScreen(this.parent, this.entry, info));
				}
			});
		});
	}

	private DlcServerInfo fetchInfo(DlcServerEntry entry) {
		try {
			return DlcServerConnection.fetchServerInfo(entry, 5000);
		} catch (Exception e) {
			return null;
		}
	}

	private void saveEntry(DlcServerEntry entry) {
		// Reloads from storage before merging and matches by getKey. The matching stored entry
		// gets the new password and port, and its name only when the new name is non-blank. With
		// no match, the entry object itself is appended.
		DlcServerList.load();
		List<DlcServerEntry> list = new ArrayList<>(DlcServerList.getEntries());
		boolean found = false;
		for (int i = 0; i < list.size(); i++) {
			DlcServerEntry existing = list.get(i);
			if (existing == null) {
				continue;
			}
			if (entry.getKey().equals(existing.getKey())) {
				// <-- Обновляем пароль для уже сохраненного сервера
				existing.password = entry.password;
				existing.port = entry.port;
				if (entry.name != null && !entry.name.isBlank()) {
					existing.name = entry.name;
				}
				found = true;
				break;
			}
		}
		if (!found) {
			list.add(entry);
		}
		DlcServerList.setEntries(list);
		// Makes the list screen select this server the next time its init runs.
		DlcServerList.setLastSelectedKey(entry.getKey());
		DlcServerList.save();
	}

	private int parsePort() {
		if (this.portField == null) {
			// portField is null before init; then the stored port is used unchanged.
			return this.entry.port;
		}
		String value = this.portField.getValue().trim();
		if (value.isEmpty()) {
			return this.entry.port;
		}
		try {
			int port = Integer.parseInt(value);
			// Digits-only input can still be out of range, e.g. 70000, or too long for int, which
			// Integer.parseInt rejects with NumberFormatException; both paths show port_invalid
			// and return -1.
			if (port < 1 || port > 65535) {
				SystemToast.addOrUpdate(
						Minecraft.getInstance().getToasts(),
						SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
						Component.translatable("dlc_manager.server.port_invalid"),
						Component.empty());
				return -1;
			}
			return port;
		} catch (NumberFormatException ex) {
			SystemToast.addOrUpdate(
					Minecraft.getInstance().getToasts(),
					SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
					Component.translatable("dlc_manager.server.port_invalid"),
					Component.empty());
			return -1;
		}
	}
}
