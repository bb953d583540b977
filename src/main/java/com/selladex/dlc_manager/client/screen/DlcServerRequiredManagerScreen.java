/*
 * Shows a server's required content in a scrollable list, with a per-row download or uninstall
 * button and an apply-all button for every visible row. init loads the notice text, builds the
 * widgets and fetches the list on a worker thread. The result is passed back to the client thread
 * through Minecraft.execute, and setItems then rebuilds the lookup maps and buttons. A download
 * first sends a start request, then a background thread polls the server for status every 200 ms
 * until it reports finished. finishDownload then shows a toast, resets the buttons and fetches the
 * list again. Worker threads write to the volatile fields and the concurrent progress map, and the
 * render loop reads them.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.required.DlcRequiredNotice;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerRequiredItem;
import com.selladex.dlc_manager.client.server.DlcServerRequiredProgressItem;
import com.selladex.dlc_manager.client.server.DlcServerRequiredStatus;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcServerRequiredManagerScreen extends Screen {
	private final Screen parent;
	private final DlcServerEntry serverEntry;

	/**
	 * Apply-all state. The fields are volatile because updateStatus writes progress from the
	 * polling thread while render reads it.
	 */
	private static final class InstallState {
		private volatile boolean running;
		private volatile float progress;
	}

	/**
	 * Every item the server returned, hidden ones included. index and dependents are built from
	 * this list, so an uninstall traversal can reach items the user never sees.
	 */
	private final List<DlcServerRequiredItem> allItems = new ArrayList<>();
	/**
	 * Only items with a non-blank id that are inList and not hidden. Rows, buttons, scrolling and
	 * apply-all all work from this list.
	 */
	private final List<DlcServerRequiredItem> visibleItems = new ArrayList<>();
	private final Map<String, DlcServerRequiredItem> index = new HashMap<>();
	/**
	 * Reverse dependency map from a dependency id to the ids of the items that list it. It is
	 * replaced as a whole on each setItems.
	 */
	private Map<String, java.util.Set<String>> dependents = new HashMap<>();
	private final Map<String, Button> entryButtons = new HashMap<>();
	/**
	 * Concurrent because the polling thread fills it. Entries are added per item id from status
	 * updates, and the shown code never removes them.
	 */
	private final Map<String, Float> progressById = new ConcurrentHashMap<>();

	private Button applyAllButton;
	private Button backButton;

	private final InstallState batchState = new InstallState();
	private List<String> noticeLines = List.of();
	private volatile boolean loading;
	private volatile boolean downloading;
	/**
	 * Written from worker threads and read on the client thread, hence volatile.
	 */
	private volatile DlcServerRequiredStatus status;
	private volatile String errorText;
	/**
	 * A worker sets this to the exception message just before it returns null, so the
	 * client-thread callback can show the real cause.
	 */
	private volatile String lastError;

	/**
	 * Index of the first visible row. render clamps it whenever the list gets shorter.
	 */
	private int scrollIndex;
	/**
	 * Ids in the current download request. The set is replaced rather than changed, so readers
	 * never see a half-built set.
	 */
	private java.util.Set<String> activeIds = new java.util.HashSet<>();


	public DlcServerRequiredManagerScreen(Screen parent, DlcServerEntry serverEntry) {
		super(Component.translatable("dlc_manager.required.manage_title"));
		this.parent = parent;
		this.serverEntry = serverEntry;
	}

	@Override
	protected void init() {
		// Each init reads the notice again and starts a new fetch. Because resize calls init,
		// resizing the window also fetches the list again.
		noticeLines = splitLines(DlcRequiredNotice.load().resolveManageDesc());
		rebuildAllWidgets();
		loadRequiredList();
	}

	@Override
	public void resize(Minecraft minecraft, int width, int height) {
		super.resize(minecraft, width, height);
		init();
	}

	private void rebuildAllWidgets() {
		// Clearing entryButtons together with the widgets makes sure no button from the old layout
		// stays reachable by id.
		clearWidgets();
		entryButtons.clear();

		int buttonWidth = 140;
		int buttonHeight = 20;
		int y = this.height - 40;
		applyAllButton = Button.builder(Component.translatable("dlc_manager.required.apply_all"), button -> applyAll())
				.bounds(this.width / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
				.build();
		backButton = Button.builder(Component.translatable("dlc_manager.back"), button -> handleBack())
				.bounds(this.width / 2 + 6, y, buttonWidth, buttonHeight)
				.build();
		addRenderableWidget(applyAllButton);
		addRenderableWidget(backButton);

		buildEntryButtons();
	}

	private void buildEntryButtons() {
		int buttonWidth = 72;
		int buttonHeight = 16;
		// Buttons are right-aligned with a 20 px margin. Y starts at 0 because render places each
		// button on its row every frame.
		int x = this.width - 20 - buttonWidth;
		for (DlcServerRequiredItem item : visibleItems) {
			if (item == null || item.id == null || item.id.isBlank()) {
				continue;
			}
			String label = getEntryButtonLabel(item);
			Button button = Button.builder(Component.literal(label), btn -> onEntryAction(item))
					.bounds(x, 0, buttonWidth, buttonHeight)
					.build();
			entryButtons.put(item.id, button);
			addRenderableWidget(button);
		}
		// Applies the current download state, so buttons rebuilt during a download come up
		// disabled.
		updateEntryButtons();
	}

	private void loadRequiredList() {
		loading = true;
		// whenComplete runs on a worker thread, so every field and widget change is sent to the
		// client thread through execute.
		CompletableFuture.supplyAsync(this::fetchRequiredList).whenComplete((list, throwable) -> {
			Minecraft.getInstance().execute(() -> {
				loading = false;
				// A null list means fetchRequiredList caught an exception. The generic translated
				// error, with an empty argument, is used only when no message was captured.
				if (list == null) {
					if (lastError != null && !lastError.isBlank()) {
						errorText = lastError;
					} else {
						errorText = Component.translatable("dlc_manager.required.error", "").getString();
					}
					return;
				}
				errorText = null;
				setItems(list);
			});
		});
	}

	/**
	 * Refills every derived structure from one server response, then rebuilds the widgets so there
	 * is exactly one button per visible row.
	 */
	private void setItems(List<DlcServerRequiredItem> list) {
		allItems.clear();
		allItems.addAll(list);
		index.clear();
		visibleItems.clear();
		for (DlcServerRequiredItem item : allItems) {
			if (item == null || item.id == null || item.id.isBlank()) {
				continue;
			}
			index.put(item.id, item);
			if (item.inList && !item.hidden) {
				visibleItems.add(item);
			}
		}
		dependents = buildDependents(allItems);
		rebuildAllWidgets();
	}

	private List<DlcServerRequiredItem> fetchRequiredList() {
		try {
			// Cleared before each attempt, so a message from an earlier failure cannot show up
			// after this call succeeds.
			lastError = null;
			return DlcServerConnection.fetchRequiredList(serverEntry, 8000);
		} catch (Exception ex) {
			lastError = ex.getMessage();
			return null;
		}
	}

	/**
	 * Works as a toggle: an applied item is uninstalled, anything else is downloaded alone. Clicks
	 * are ignored while a download is running.
	 */
	private void onEntryAction(DlcServerRequiredItem item) {
		if (item == null || downloading) {
			return;
		}
		if (isApplied(item)) {
			uninstallEntry(item);
			return;
		}
		startDownload(List.of(item.id), false);
	}

	/**
	 * Sends the id of every visible row, including rows that are already applied.
	 */
	private void applyAll() {
		if (downloading) {
			return;
		}
		List<String> ids = new ArrayList<>();
		for (DlcServerRequiredItem item : visibleItems) {
			if (item == null || item.id == null || item.id.isBlank()) {
				continue;
			}
			ids.add(item.id);
		}
		startDownload(ids, true);
	}

	/**
	 * downloading is set on the client thread before any async work starts, so a second click is
	 * turned away until finishDownload or the failure branch clears it.
	 */
	private void startDownload(List<String> ids, boolean batch) {
		if (downloading) {
			return;
		}
		downloading = true;
		activeIds = new java.util.HashSet<>(ids);
		batchState.running = batch;
		batchState.progress = 0f;
		updateEntryButtons();
		updateApplyAllButton(batch, true);

		// A null result means the start request failed. A status that is already finished skips
		// polling and goes straight to finishDownload.
		CompletableFuture.supplyAsync(() -> startDownloadRequest(ids)).whenComplete((started, throwable) -> {
			if (started != null) {
				Minecraft.getInstance().execute(() -> {
					updateStatus(started);
					if (started.finished) {
						finishDownload(started);
					} else {
						startPolling();
					}
				});
			} else {
				Minecraft.getInstance().execute(() -> {
					downloading = false;
					if (lastError != null && !lastError.isBlank()) {
						errorText = lastError;
					} else {
						errorText = Component.translatable("dlc_manager.required.error", "").getString();
					}
					updateEntryButtons();
					updateApplyAllButton(false, false);
				});
			}
		});
	}

	private DlcServerRequiredStatus startDownloadRequest(List<String> ids) {
		try {
			lastError = null;
			return DlcServerConnection.startRequiredDownload(serverEntry, 8000, ids);
		} catch (Exception ex) {
			lastError = ex.getMessage();
			return null;
		}
	}

	/**
	 * Works out the removal set on the client thread against the current index. The request runs
	 * async, and any exception is swallowed. The list is always fetched again afterwards, so the
	 * rows show what the server reports. This path does not set downloading.
	 */
	private void uninstallEntry(DlcServerRequiredItem root) {
		java.util.Set<String> ids = collectUninstallTargets(root);
		CompletableFuture.runAsync(() -> {
			try {
				DlcServerConnection.uninstallRequired(serverEntry, 8000, new ArrayList<>(ids));
			} catch (Exception ignored) {
			}
		}).whenComplete((v, t) -> Minecraft.getInstance().execute(this::loadRequiredList));
	}

	/**
	 * Runs while downloading is true. A finished status, or a failed fetch (null), ends the loop
	 * and hands finishDownload to the client thread. A null status leads to the failure toast. An
	 * interrupt ends polling without calling finishDownload.
	 */
	private void startPolling() {
		new Thread(() -> {
			while (downloading) {
				DlcServerRequiredStatus next = fetchStatus();
				if (next != null) {
					// Runs on the polling thread, which is why progressById is concurrent and
					// batchState is volatile.
					updateStatus(next);
					if (next.finished) {
						// Cleared here, before finishDownload runs, so the loop condition stops at
						// once.
						downloading = false;
						isStatusOk(next);
						getStatusError(next);
						Minecraft.getInstance().execute(() -> finishDownload(next));
						break;
					}
				} else {
					downloading = false;
					Minecraft.getInstance().execute(() -> finishDownload(null));
					break;
				}
				try {
					Thread.sleep(200L);
				} catch (InterruptedException ignored) {
					break;
				}
			}
		}, "dlc-server-required-poll").start();
	}

	/**
	 * Any exception becomes null, and the polling loop treats null as the end of the download.
	 */
	private DlcServerRequiredStatus fetchStatus() {
		try {
			return DlcServerConnection.fetchRequiredDownloadStatus(serverEntry, 3000);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Per-item progress is downloadedBytes divided by totalBytes, so 512 of 2048 gives 0.25. With
	 * no byte total, a done item counts as 1 and any other item as 0. Batch progress uses bytes
	 * first, then completedCount over totalCount (3 of 4 gives 0.75), and otherwise 0. An item's
	 * error is used only when the status-level error is blank, and errorText is set only once the
	 * status is finished.
	 */
	private void updateStatus(DlcServerRequiredStatus next) {
		status = next;
		if (next == null || next.items == null) {
			return;
		}
		String statusError = next.error;
		for (DlcServerRequiredProgressItem item : next.items) {
			if (item == null || item.id == null) {
				continue;
			}
			if ((statusError == null || statusError.isBlank()) && item.error != null && !item.error.isBlank()) {
				statusError = item.error;
			}
			float progress = 0f;
			if (item.totalBytes > 0) {
				progress = (float) item.downloadedBytes / (float) item.totalBytes;
			} else if (item.done) {
				progress = 1f;
			}
			progressById.put(item.id, progress);
		}
		if (next.totalBytes > 0) {
			batchState.progress = (float) next.downloadedBytes / (float) next.totalBytes;
		} else if (next.totalCount > 0) {
			batchState.progress = (float) next.completedCount / (float) next.totalCount;
		} else {
			batchState.progress = 0f;
		}
		if (next.finished && statusError != null && !statusError.isBlank()) {
			errorText = statusError;
		}
	}

	/**
	 * Runs on the client thread. The buttons are refreshed after downloading is cleared, so every
	 * row gets its normal label back before activeIds is reset and the list is fetched again.
	 */
	private void finishDownload(DlcServerRequiredStatus next) {
		downloading = false;
		boolean ok = isStatusOk(next);
		String reason = getStatusError(next);
		if (ok) {
			SystemToast.addOrUpdate(
					Minecraft.getInstance().getToasts(),
					SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
					Component.translatable("dlc_manager.required.ready"),
					Component.empty()
			);
		} else {
			SystemToast.addOrUpdate(
					Minecraft.getInstance().getToasts(),
					SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
					Component.translatable("dlc_manager.required.error", ""),
					reason == null || reason.isBlank() ? Component.empty() : Component.literal(reason)
			);
		}
		updateEntryButtons();
		updateApplyAllButton(false, false);
		activeIds = new java.util.HashSet<>();
		loadRequiredList();
	}

	/**
	 * A null status counts as a failure. Any item that is done but not successful fails the whole
	 * batch, even when the overall success flag is true.
	 */
	private boolean isStatusOk(DlcServerRequiredStatus next) {
		if (next == null) {
			return false;
		}
		if (next.items != null) {
			for (DlcServerRequiredProgressItem item : next.items) {
				if (item != null && item.done && !item.success) {
					return false;
				}
			}
		}
		return next.success;
	}

	/**
	 * The status-level error comes first, then the first item that has an error. Otherwise the
	 * result is an empty string, never null.
	 */
	private String getStatusError(DlcServerRequiredStatus next) {
		if (next == null) {
			return "";
		}
		if (next.error != null && !next.error.isBlank()) {
			return next.error;
		}
		if (next.items != null) {
			for (DlcServerRequiredProgressItem item : next.items) {
				if (item != null && item.error != null && !item.error.isBlank()) {
					return item.error;
				}
			}
		}
		return "";
	}

	/**
	 * Layout runs top to bottom: the title at y 20, description lines, an optional error line,
	 * then 18 px rows down to height minus 70. For example, listTop 60 and listBottom 410 allow
	 * 350/18 = 19 rows, so 25 items give a maxScroll of 6.
	 */
	@Override
	public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.render(guiGraphics, mouseX, mouseY, partialTick);
		int centerX = this.width / 2;
		int y = 20;

		guiGraphics.drawCenteredString(this.font, getTitle(), centerX, y, 0xFFFFFF);
		y += 18;
		for (String line : getManageDescLines()) {
			guiGraphics.drawCenteredString(this.font, line, centerX, y, 0xC8C8C8);
			y += this.font.lineHeight + 2;
		}

		if (errorText != null && !errorText.isBlank()) {
			y += 4;
			guiGraphics.drawCenteredString(this.font, errorText, centerX, y, 0xE6E6E6);
			y += this.font.lineHeight + 2;
		}

		y += 8;
		int listTop = y;
		int listBottom = this.height - 70;
		int lineHeight = 18;
		int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
		int totalLines = visibleItems.size();
		int maxScroll = Math.max(0, totalLines - maxVisible);
		// The list can get shorter after a fetch, so scrollIndex is pulled back to keep the window
		// filled.
		if (scrollIndex > maxScroll) {
			scrollIndex = maxScroll;
		}

		int rowY = listTop;
		for (int i = 0; i < visibleItems.size(); i++) {
			DlcServerRequiredItem item = visibleItems.get(i);
			Button button = item == null ? null : entryButtons.get(item.id);
			boolean visible = i >= scrollIndex && i < scrollIndex + maxVisible;
			// Buttons for rows outside the window are hidden so they cannot be clicked off-screen.
			if (!visible) {
				if (button != null) {
					button.visible = false;
				}
				continue;
			}
			if (button != null) {
				button.visible = true;
				// Raised by 2 px to sit the 16 px button on the text row.
				button.setY(rowY - 2);
			}
			Component label = buildEntryLabel(item);
			guiGraphics.drawString(this.font, label, 20, rowY, 0xE6E6E6, false);
			if (item != null && item.id != null) {
				Float progress = progressById.get(item.id);
				if (progress != null) {
					drawRightProgress(guiGraphics, rowY, button, progress);
				}
			}

			// The tooltip is suppressed while the pointer is over the row's button.
			if (isMouseOverRow(mouseX, mouseY, rowY, lineHeight) && !isMouseOverButton(button, mouseX, mouseY)) {
				renderTooltip(guiGraphics, item, mouseX, mouseY);
			}
			rowY += lineHeight;
		}
		drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
		renderInstallOverlays(guiGraphics);
	}

	/**
	 * Uses the same geometry as render, through getListTop. Each wheel notch moves one row, and a
	 * positive vertical value scrolls toward the top. When nothing can scroll, the event passes to
	 * the superclass.
	 */
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
		int listTop = getListTop();
		int listBottom = this.height - 70;
		int lineHeight = 18;
		int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
		int totalLines = visibleItems.size();
		int maxScroll = Math.max(0, totalLines - maxVisible);
		if (maxScroll <= 0) {
			return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
		}
		int step = vertical > 0 ? -1 : 1;
		scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
		return true;
	}

	/**
	 * Repeats render's vertical layout and must stay in step with it. The error block adds 4 plus
	 * lineHeight plus 2, which is lineHeight plus 6.
	 */
	private int getListTop() {
		int y = 20 + 18;
		y += getManageDescLines().size() * (this.font.lineHeight + 2);
		if (errorText != null && !errorText.isBlank()) {
			y += this.font.lineHeight + 6;
		}
		y += 8;
		return y;
	}

	private List<String> getManageDescLines() {
		return noticeLines == null ? List.of() : noticeLines;
	}

	/**
	 * Splits on newlines and drops empty pieces, so "A\n\nB" gives [A, B]. When every piece is
	 * empty, or there is no newline, the whole text becomes a single line.
	 */
	private List<String> splitLines(String text) {
		if (text == null || text.isBlank()) {
			return new ArrayList<>();
		}
		if (text.contains("\n")) {
			String[] parts = text.split("\\n");
			List<String> lines = new ArrayList<>();
			for (String part : parts) {
				if (!part.isEmpty()) {
					lines.add(part);
				}
			}
			if (!lines.isEmpty()) {
				return lines;
			}
		}
		return new ArrayList<>(List.of(text));
	}

	private void handleBack() {
		Minecraft.getInstance().setScreen(parent);
	}


	/**
	 * Applied items are green. An item that has a file but needs applying gets the pending suffix
	 * before parsing, so the name's formatting codes still apply, and is shown green and italic.
	 */
	private Component buildEntryLabel(DlcServerRequiredItem item) {
		String name = resolveDisplayName(item);
		Component label = DlcTextFormatter.parse(name);
		boolean applied = isApplied(item);
		boolean pending = item != null && item.hasFile && item.needsApply;
		if (applied) {
			label = label.copy().withStyle(ChatFormatting.GREEN);
		} else if (pending) {
			label = DlcTextFormatter.parse(name + " " + Component.translatable("dlc_manager.required.pending_restart").getString())
					.copy()
					.withStyle(ChatFormatting.GREEN, ChatFormatting.ITALIC);
		}
		return label;
	}

	private String getEntryButtonLabel(DlcServerRequiredItem item) {
		return isApplied(item)
				? Component.translatable("dlc_manager.required.uninstall").getString()
				: Component.translatable("dlc_manager.required.download").getString();
	}

	/**
	 * During a download every entry button is disabled. Rows in the request, or rows with
	 * progress, get a blank label so the progress bar and percentage beside them are easy to read.
	 */
	private void updateEntryButtons() {
		for (DlcServerRequiredItem item : visibleItems) {
			if (item == null || item.id == null) {
				continue;
			}
			Button button = entryButtons.get(item.id);
			if (button == null) {
				continue;
			}
			if (downloading) {
				button.active = false;
				if (activeIds.contains(item.id) || progressById.containsKey(item.id)) {
					button.setMessage(Component.literal(""));
				} else {
					button.setMessage(Component.literal(getEntryButtonLabel(item)));
				}
			} else {
				button.active = true;
				button.setMessage(Component.literal(getEntryButtonLabel(item)));
			}
		}
		updateApplyAllAvailability();
	}

	/**
	 * Passing inactive restores the label and resets the batch state. Passing active disables the
	 * button, and only a batch run blanks the label so the percentage overlay can be drawn over
	 * it.
	 */
	private void updateApplyAllButton(boolean batch, boolean active) {
		if (applyAllButton == null) {
			return;
		}
		if (!active) {
			applyAllButton.active = true;
			applyAllButton.setMessage(Component.translatable("dlc_manager.required.apply_all"));
			batchState.running = false;
			batchState.progress = 0f;
			return;
		}
		applyAllButton.active = false;
		if (batch) {
			applyAllButton.setMessage(Component.literal(""));
		}
	}

	/**
	 * Skipped while a download or batch is running. The button is disabled when every visible item
	 * is applied, and that includes an empty list, because allApplied stays true.
	 */
	private void updateApplyAllAvailability() {
		if (applyAllButton == null) {
			return;
		}
		if (downloading || batchState.running) {
			return;
		}
		boolean allApplied = true;
		for (DlcServerRequiredItem item : visibleItems) {
			if (item == null || !isApplied(item)) {
				allApplied = false;
				break;
			}
		}
		applyAllButton.active = !allApplied;
		applyAllButton.setMessage(Component.translatable("dlc_manager.required.apply_all"));
	}

	private void renderInstallOverlays(GuiGraphics guiGraphics) {
		if (batchState.running && applyAllButton != null) {
			drawProgressButton(
					guiGraphics,
					applyAllButton.getX(),
					applyAllButton.getY(),
					applyAllButton.getWidth(),
					applyAllButton.getHeight(),
					batchState.progress
			);
		}
	}

	/**
	 * Progress is clamped to the range 0 to 1. For example, width 140 at 0.5 fills 70 px and shows
	 * "50%" centred.
	 */
	private void drawProgressButton(GuiGraphics guiGraphics, int x, int y, int width, int height, float progress) {
		int bg = 0xFF2B2B2B;
		int fg = 0xFF4CAF50;
		guiGraphics.fill(x, y, x + width, y + height, bg);
		int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
		guiGraphics.fill(x, y, x + filled, y + height, fg);
		int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
		String label = percent + "%";
		int textX = x + (width - this.font.width(label)) / 2;
		int textY = y + (height - this.font.lineHeight) / 2 + 1;
		guiGraphics.drawString(this.font, label, textX, textY, 0xFFFFFF, false);
	}

	/**
	 * Laid out right to left. The percentage is right-aligned 6 px left of the button inside a box
	 * as wide as "100%", so the 36 px bar stays still as the digits change. With no button, the
	 * right edge is the width minus 18.
	 */
	private void drawRightProgress(GuiGraphics guiGraphics, int rowY, Button button, float progress) {
		int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
		String progressText = percent + "%";
		int textWidth = this.font.width(progressText);
		int percentBoxWidth = this.font.width("100%");
		int barWidth = 36;
		int barHeight = 6;
		int percentRight = button == null ? this.width - 18 : button.getX() - 6;
		int percentLeft = percentRight - percentBoxWidth;
		int barRight = percentLeft - 6;
		int barLeft = barRight - barWidth;
		int barY = rowY + 2;
		drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, progress);
		guiGraphics.drawString(this.font, progressText, percentRight - textWidth, rowY, 0xC8C8C8, false);
	}

	private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float progress) {
		int bg = 0xFF2B2B2B;
		int fg = 0xFF4CAF50;
		guiGraphics.fill(x, y, x + width, y + height, bg);
		int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
		guiGraphics.fill(x, y, x + filled, y + height, fg);
	}

	/**
	 * The tooltip wraps at 260 px, or at the screen width minus 40 on narrow screens.
	 */
	private void renderTooltip(GuiGraphics guiGraphics, DlcServerRequiredItem item, int mouseX, int mouseY) {
		if (item == null || item.tips == null || item.tips.isEmpty()) {
			return;
		}
		String tip = resolveTip(item);
		if (tip == null || tip.isBlank()) {
			return;
		}
		int maxWidth = Math.min(260, this.width - 40);
		List<FormattedCharSequence> lines = DlcTextFormatter.splitMultiline(this.font, tip, maxWidth);
		guiGraphics.renderTooltip(this.font, lines, mouseX, mouseY);
	}

	/**
	 * Tries the client's language code first, then en_us, then the first value in the map's
	 * iteration order.
	 */
	private String resolveTip(DlcServerRequiredItem item) {
		if (item == null || item.tips == null || item.tips.isEmpty()) {
			return "";
		}
		String lang = Minecraft.getInstance().options.languageCode;
		String value = item.tips.get(lang);
		if (value != null && !value.isBlank()) {
			return value;
		}
		value = item.tips.get("en_us");
		if (value != null && !value.isBlank()) {
			return value;
		}
		return item.tips.values().stream().findFirst().orElse("");
	}

	private boolean isApplied(DlcServerRequiredItem item) {
		return item != null && item.applied;
	}

	/**
	 * Tries the selected language, then en_us, then name, then id. Only a null item gives an empty
	 * string.
	 */
	private String resolveDisplayName(DlcServerRequiredItem item) {
		if (item == null) {
			return "";
		}
		if (item.displayNames != null) {
			String lang = Minecraft.getInstance().getLanguageManager().getSelected();
			String value = item.displayNames.get(lang);
			if (value != null && !value.isBlank()) {
				return value;
			}
			value = item.displayNames.get("en_us");
			if (value != null && !value.isBlank()) {
				return value;
			}
		}
		if (item.name != null && !item.name.isBlank()) {
			return item.name;
		}
		return item.id == null ? "" : item.id;
	}

	/**
	 * The hit area spans 16 px in from each side, and its bottom edge is inclusive.
	 */
	private boolean isMouseOverRow(int mouseX, int mouseY, int y, int height) {
		return mouseX >= 16 && mouseX <= this.width - 16 && mouseY >= y && mouseY <= y + height;
	}

	private boolean isMouseOverButton(Button button, int mouseX, int mouseY) {
		if (button == null || !button.visible) {
			return false;
		}
		return button.isMouseOver(mouseX, mouseY);
	}

	/**
	 * The thumb height follows the share of rows on screen, with a minimum of 12 px. For example,
	 * a 350 px track with 19 of 25 rows visible gives a 266 px thumb and 84 px of travel, so
	 * scrollIndex 3 of 6 puts it 42 px down.
	 */
	private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
		if (maxScroll <= 0 || totalLines <= maxVisible) {
			return;
		}
		int barX = this.width - 12;
		int barWidth = 4;
		int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
		int trackHeight = (bottom - top);
		int maxTrack = Math.max(1, trackHeight - barHeight);
		int barY = top + (int) ((float) scrollIndex / (float) maxScroll * (float) maxTrack);
		guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
		guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
	}

	/**
	 * Inverts the dependency lists: if A lists B, the map gains B mapped to {A}. Entries with a
	 * null id are skipped, and each entry's dependency list is expected to be non-null.
	 */
	private java.util.Map<String, java.util.Set<String>> buildDependents(List<DlcServerRequiredItem> entries) {
		java.util.Map<String, java.util.Set<String>> map = new java.util.HashMap<>();
		for (DlcServerRequiredItem entry : entries) {
			if (entry == null || entry.id == null) {
				continue;
			}
			for (String dep : entry.dependencies) {
				if (dep == null || dep.isBlank()) {
					continue;
				}
				map.computeIfAbsent(dep, key -> new java.util.HashSet<>()).add(entry.id);
			}
		}
		return map;
	}

	/**
	 * Breadth-first walk from the root item. Each item added also pulls in its dependencies,
	 * unless a dependency is known but not enabled or is still needed by an enabled item outside
	 * the set. It also pulls in its enabled dependents. Example: A and C both list B and C is
	 * applied, so removing A yields {A}, while removing B yields B, A and C.
	 */
	private java.util.Set<String> collectUninstallTargets(DlcServerRequiredItem root) {
		java.util.Set<String> remove = new java.util.HashSet<>();
		if (root == null || root.id == null) {
			return remove;
		}
		java.util.ArrayDeque<String> queue = new java.util.ArrayDeque<>();
		queue.add(root.id);
		while (!queue.isEmpty()) {
			String id = queue.poll();
			// A false return means the id was already processed, which stops dependency cycles
			// from looping forever.
			if (!remove.add(id)) {
				continue;
			}
			DlcServerRequiredItem entry = index.get(id);
			// Ids missing from the index stay in the set but are not expanded further.
			if (entry == null) {
				continue;
			}
			for (String depId : entry.dependencies) {
				if (depId == null || depId.isBlank()) {
					continue;
				}
				DlcServerRequiredItem depEntry = index.get(depId);
				if (depEntry != null && !isEnabled(depEntry)) {
					continue;
				}
				if (hasOtherDependents(depId, remove)) {
					continue;
				}
				queue.add(depId);
			}
			java.util.Set<String> ups = dependents.get(id);
			if (ups != null) {
				for (String up : ups) {
					if (remove.contains(up)) {
						continue;
					}
					DlcServerRequiredItem upEntry = index.get(up);
					if (upEntry != null && !isEnabled(upEntry)) {
						continue;
					}
					queue.add(up);
				}
			}
		}
		return remove;
	}

	/**
	 * True when some item outside the removal set that is known and enabled still lists this id as
	 * a dependency.
	 */
	private boolean hasOtherDependents(String id, java.util.Set<String> removing) {
		java.util.Set<String> deps = dependents.get(id);
		if (deps == null || deps.isEmpty()) {
			return false;
		}
		for (String dep : deps) {
			if (removing.contains(dep)) {
				continue;
			}
			DlcServerRequiredItem entry = index.get(dep);
			if (entry != null && isEnabled(entry)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A downloaded file that is still waiting to be applied counts as enabled, just like an
	 * applied item.
	 */
	private boolean isEnabled(DlcServerRequiredItem item) {
		return item != null && (item.applied || item.hasFile);
	}

}
