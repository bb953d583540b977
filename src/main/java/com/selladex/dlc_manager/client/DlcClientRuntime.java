/*
 * Client-side static runtime that handles three jobs: a scrollable notice panel drawn on the title
 * screen, a chain of prompts shown once at startup, and helpers that open manager screens, resolve
 * server entries and sync enabled resource packs into the game. The panel methods (render, click,
 * scroll, drag, release) each rebuild a TitleNoticePanelLayout from the current config and screen
 * size, and they share the static scroll and drag fields. A press on the scrollbar must come
 * before drag and release events have any effect. Notice text is cached per language code and may
 * be fetched on a worker thread and polled later. Startup checks run on their own thread, then
 * hand their results to the main thread, where each prompt is wrapped around the next as a
 * Runnable.
 */
package com.selladex.dlc_manager.client;

import com.selladex.dlc_manager.client.notice.DlcNoticeManager;
import com.selladex.dlc_manager.client.notice.DlcNoticeMarkdownRenderer;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen;
import com.selladex.dlc_manager.client.screen.DlcPackReleaseUpdateScreen;
import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen;
import com.selladex.dlc_manager.client.screen.DlcSelfUpdateScreen;
import com.selladex.dlc_manager.client.screen.DlcServerListScreen;
import com.selladex.dlc_manager.client.screen.DlcServerManagerScreen;
import com.selladex.dlc_manager.client.screen.DlcServerPasswordScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdateChangelogScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen;
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.client.server.DlcServerCache;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerList;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcNoticeConfig;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;

/**
 * Holds only static state and static methods, so every screen that calls in shares the same scroll
 * position, drag state, notice cache and startup flags.
 */
public final class DlcClientRuntime {
	/**
	 * startupCheckRunning is cleared on the main thread when the worker delivers its results.
	 * startupChecksCompleted is set as soon as a run begins, so later calls to
	 * runStartupChecksAsync return without starting another worker.
	 */
	private static volatile boolean startupCheckRunning = false;
	private static volatile boolean startupChecksCompleted = false;
	/**
	 * Set when the self-update screen is actually shown, and checked both before the self-update
	 * probe and before wrapping its prompt, so the prompt is not shown again while this class
	 * stays loaded.
	 */
	private static volatile boolean selfUpdatePrompted = false;
	/**
	 * Notice cache keyed by titleNoticeLang. When the language code changes, updateTitleNoticeText
	 * overwrites every titleNotice field and resets scroll and drag state.
	 */
	private static String titleNoticeLang = "";
	private static String titleNoticeTitle = "";
	private static String titleNoticeSubhead = "";
	private static boolean titleNoticeSubheadEnabled = false;
	private static String titleNoticeText = "";
	private static boolean titleNoticeLoading = false;
	/**
	 * Pixel offset of the body text, kept within 0..maxScroll by clampTitleNoticeScroll and by the
	 * drag and track mappings.
	 */
	private static int titleNoticeScrollOffset = 0;
	private static boolean titleNoticeDraggingScrollbar = false;
	/**
	 * Mouse Y and scroll offset recorded when a scrollbar drag starts. Drag updates add the
	 * relative mouse movement to this start point.
	 */
	private static int titleNoticeDragStartY = 0;
	private static int titleNoticeDragStartScroll = 0;
	/**
	 * Pending remote fetch of the notice body. It is polled, not joined, each time a layout is
	 * built, and set back to null once its result is taken.
	 */
	private static CompletableFuture<String> titleNoticeFuture;
	/**
	 * Guards maybeOpenManagerOnFirstRun so that it does its work on the first call only, whatever
	 * that call's outcome is.
	 */
	private static volatile boolean firstRunManagerHandled = false;
	/**
	 * Name of an empty file under the DLC root. Its existence means the first-run manager screen
	 * was already opened in an earlier run.
	 */
	private static final String FIRST_RUN_MARKER_NAME = "ShownOnFirstRun";
	private static final Logger LOGGER = LogUtils.getLogger();

	private DlcClientRuntime() {
	}

	/**
	 * Returns the first child widget whose message is a translatable component with exactly this
	 * key, or null. Widgets with literal or other non-translatable messages never match.
	 */
	public static AbstractWidget findButtonByKey(Screen screen, String key) {
		for (Object child : screen.children()) {
			if (child instanceof AbstractWidget widget) {
				if (widget.getMessage().getContents() instanceof TranslatableContents contents) {
					if (key.equals(contents.getKey())) {
						return widget;
					}
				}
			}
		}
		return null;
	}

	public static boolean shouldShowMainMenuNoticeButton() {
		// Both the display mode and the notice-enabled switch must agree; either alone hides the
		// button.
		return DlcPathConfig.isNoticeDisplayModeMainMenuButton() && DlcNoticeManager.isNoticeEnabled();
	}

	public static boolean shouldShowMainMenuNoticePanel() {
		// The configured size must be positive to show the panel, even though
		// buildTitleNoticePanelLayout later raises it to at least 120 by 60.
		if (!DlcPathConfig.isNoticeDisplayModeMainMenuPanel() || !DlcNoticeManager.isNoticeEnabled()) {
			return false;
		}
		return DlcPathConfig.getNoticePanelWidth() > 0 && DlcPathConfig.getNoticePanelHeight() > 0;
	}

	public static void openNoticeFromTitle(Screen parent) {
		DlcNoticeManager.forceShow(parent);
	}

	/**
	 * 首次运行时打开一次 DLC Manager 界面，之后通过标记文件不再重复打开。
	 */
	public static void maybeOpenManagerOnFirstRun(Screen parent) {
		// The flag is set before any check, so a disabled option, a missing root or a failed
		// marker write still stops any later attempt while this class stays loaded.
		if (firstRunManagerHandled) {
			return;
		}
		firstRunManagerHandled = true;
		if (parent == null || !DlcPathConfig.isShowOnFirstRun()) {
			return;
		}
		Path dlcRoot = DlcPathConfig.getDlcRoot();
		if (dlcRoot == null) {
			return;
		}
		Path markerPath = dlcRoot.resolve(FIRST_RUN_MARKER_NAME);
		try {
			// The marker is written before the screen opens. If createDirectories or createFile
			// throws, the method returns and the manager is not opened, so it opens only after the
			// marker is known to exist.
			if (Files.exists(markerPath)) {
				return;
			}
			Files.createDirectories(dlcRoot);
			// 写一个空文件，作为“首次打开已触发”的标记。
			Files.createFile(markerPath);
		} catch (IOException ignored) {
			return;
		}
		Screen managerScreen = new DlcMaLiLibScreen(parent);
		// If the remote manager takes over display of the screen, it returns true and the local
		// setScreen is skipped.
		if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
			return;
		}
		Minecraft.getInstance().setScreen(managerScreen);
	}

	public static void renderTitleNoticePanel(Screen screen, GuiGraphics guiGraphics) {
		// Integer.MIN_VALUE marks "no mouse position", which makes the render pass skip the
		// drag-to-scroll mapping.
		renderTitleNoticePanel(screen, guiGraphics, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	// 渲染标题公告面板：先构建布局，再绘制背景、标题、正文和滚动条。
	public static void renderTitleNoticePanel(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY) {
		if (!shouldShowMainMenuNoticePanel() || screen == null || guiGraphics == null) {
			// Each early exit also ends any active drag, so a panel that is hidden mid-drag does
			// not resume dragging when it reappears.
			titleNoticeDraggingScrollbar = false;
			return;
		}
		DlcNoticeConfig config = DlcNoticeConfig.load();
		if (!config.isNoticeEnabled()) {
			titleNoticeDraggingScrollbar = false;
			return;
		}
		TitleNoticePanelLayout layout = buildTitleNoticePanelLayout(screen, config);
		if (layout == null) {
			titleNoticeDraggingScrollbar = false;
			return;
		}
		// 每次绘制前都重新做一次边界校正，避免内容高度 / 面板尺寸变化后出现滚动越界。
		clampTitleNoticeScroll(layout.maxScroll);
		// 如果当前正处于拖拽滚动条状态，就把鼠标位移映射成滚动偏移量。
		if (titleNoticeDraggingScrollbar && mouseY != Integer.MIN_VALUE && layout.maxScroll > 0) {
			// trackHeight is how far the thumb can travel. Example: track 40..140 with thumb 25
			// gives 75; with maxScroll 300 each mouse pixel is worth 4 scroll pixels, so moving 15
			// px down from a start scroll of 0 gives 60.
			int trackHeight = Math.max(1, layout.scrollbarBottom - layout.scrollbarTop - layout.scrollbarHeight);
			int delta = mouseY - titleNoticeDragStartY;
			int next = titleNoticeDragStartScroll + (int) Math.round(delta * ((double) layout.maxScroll / (double) trackHeight));
			titleNoticeScrollOffset = Math.max(0, Math.min(layout.maxScroll, next));
		}

		// 先画背景和边框，再画标题。
		guiGraphics.fill(layout.x, layout.y, layout.right, layout.bottom, 0xCC101215);
		guiGraphics.fill(layout.x, layout.y, layout.right, layout.y + 1, 0xFF2A2F36);
		guiGraphics.fill(layout.x, layout.bottom - 1, layout.right, layout.bottom, 0xFF2A2F36);
		guiGraphics.fill(layout.x, layout.y, layout.x + 1, layout.bottom, 0xFF2A2F36);
		guiGraphics.fill(layout.right - 1, layout.y, layout.right, layout.bottom, 0xFF2A2F36);
		// The title is always centred on the full panel width and drawn above textTop, so the
		// scissor set later does not clip it.
		int titleY = layout.y + layout.padding;
		guiGraphics.drawCenteredString(Minecraft.getInstance().font, DlcTextFormatter.parse(layout.title), layout.x + (layout.right - layout.x) / 2, titleY, 0xFFFFFF);

		// 再画可选副标题。
		if (!layout.subheadLines.isEmpty()) {
			int subheadY = titleY + Minecraft.getInstance().font.lineHeight + 2;
			for (FormattedCharSequence subheadLine : layout.subheadLines) {
				int subheadWidth = Minecraft.getInstance().font.width(subheadLine);
				int subheadX = layout.x + (layout.right - layout.x - subheadWidth) / 2;
				// A subhead line wider than the panel would get a centred X left of the text
				// margin; clamping keeps its start visible at textX.
				if (subheadX < layout.textX) {
					subheadX = layout.textX;
				}
				guiGraphics.drawString(Minecraft.getInstance().font, subheadLine, subheadX, subheadY, 0xBFC7D5, false);
				subheadY += layout.lineStep;
			}
		}

		// 正文区域使用 scissor 裁剪，保证长内容只在面板内部滚动显示。
		int drawY = layout.textTop - titleNoticeScrollOffset;
		// The scissor spans the panel inside its one-pixel border and only the body's vertical
		// range, so scrolled lines cannot overdraw the title, the subhead or the bottom padding.
		guiGraphics.enableScissor(layout.x + 1, layout.textTop, layout.right - 1, layout.textBottom);
		try {
			for (FormattedCharSequence line : layout.bodyLines) {
				// 分隔线通常不占有效文本内容，但这里也要占一行高度以保持段落间距。
				if (DlcNoticeMarkdownRenderer.isHrLine(line)) {
					// The rule is drawn in the middle of its lineStep and only when that row lies
					// inside the visible band. drawY still advances, so computeTotalLineHeight and
					// the click loop stay aligned with it.
					int hrY = drawY + layout.lineStep / 2;
					if (hrY >= layout.textTop && hrY <= layout.textBottom - 1) {
						guiGraphics.fill(layout.textX, hrY, layout.textRight, hrY + 1, 0xFF5A5A5A);
					}
					drawY += layout.lineStep;
					continue;
				}
				// Heading lines may have a scale above 1, and their height from getLineHeight can
				// then exceed lineStep. Both values come from the same renderer calls used by
				// computeTotalLineHeight and the click handler.
				float scale = DlcNoticeMarkdownRenderer.getHeadingScale(Minecraft.getInstance().font, line, layout.textWidth);
				int lineHeight = DlcNoticeMarkdownRenderer.getLineHeight(Minecraft.getInstance().font, line, layout.lineStep, layout.textWidth);
				// 当前行已经超出可视区域底部，就直接结束绘制。
				if (drawY > layout.textBottom - lineHeight) {
					break;
				}
				// 当前行完全还在可视区域上方时，直接跳过绘制但继续推进 drawY。
				if (drawY + lineHeight <= layout.textTop) {
					drawY += lineHeight;
					continue;
				}
				if (scale > 1.0F) {
					guiGraphics.pose().pushPose();
					guiGraphics.pose().scale(scale, scale, 1.0F);
					// With the pose scaled, coordinates are divided by the scale so the text lands
					// near textX and drawY on screen. The int truncation can shift it by a pixel.
					guiGraphics.drawString(Minecraft.getInstance().font, line, (int) (layout.textX / scale), (int) (drawY / scale), 0xFFFFFF, false);
					guiGraphics.pose().popPose();
				} else {
					guiGraphics.drawString(Minecraft.getInstance().font, line, layout.textX, drawY, 0xE6E6E6, false);
				}
				drawY += lineHeight;
			}
		} finally {
			guiGraphics.disableScissor();
		}
		// Drawn after the scissor is released because scrollbarX lies right of textRight, outside
		// the clipped body area.
		drawTitleNoticeScrollbar(guiGraphics, layout);
	}

	// 处理主菜单面板上的点击：既支持滚动条拖拽，也支持点击 Markdown 链接。
	public static boolean handleTitleNoticePanelClick(Screen screen, double mouseX, double mouseY, int button) {
		// Only the left button (0) is handled; other buttons return false so the screen can
		// process them.
		if (button != 0 || !shouldShowMainMenuNoticePanel() || screen == null) {
			return false;
		}
		DlcNoticeConfig config = DlcNoticeConfig.load();
		if (!config.isNoticeEnabled()) {
			return false;
		}
		TitleNoticePanelLayout layout = buildTitleNoticePanelLayout(screen, config);
		if (layout == null) {
			return false;
		}
		// 点击发生在拖拽或解析前也要先对滚动位置做一次裁剪，避免 mouseY 与渲染状态不一致。
		clampTitleNoticeScroll(layout.maxScroll);
		// Clicks outside the panel return false and fall through to the title screen's own
		// widgets.
		if (!layout.contains(mouseX, mouseY)) {
			return false;
		}
		// A press on the track first jumps the thumb under the cursor, then records the drag start
		// after that jump, so later drag deltas are relative to the new position.
		if (layout.isOverScrollbar(mouseX, mouseY)) {
			updateTitleNoticeScrollFromTrack(layout, mouseY);
			titleNoticeDraggingScrollbar = true;
			titleNoticeDragStartY = (int) mouseY;
			titleNoticeDragStartScroll = titleNoticeScrollOffset;
			return true;
		}
		// Clicks on the title, subhead or padding are consumed without effect so they do not reach
		// widgets beneath the panel.
		if (!layout.isOverContent(mouseX, mouseY)) {
			return true;
		}

		// 点击正文时需要反推“当前点到了哪一行、哪一段样式”，再判断是不是链接。
		int drawY = layout.textTop - titleNoticeScrollOffset;
		for (FormattedCharSequence line : layout.bodyLines) {
			if (DlcNoticeMarkdownRenderer.isHrLine(line)) {
				drawY += layout.lineStep;
				continue;
			}
			float scale = DlcNoticeMarkdownRenderer.getHeadingScale(Minecraft.getInstance().font, line, layout.textWidth);
			int lineHeight = DlcNoticeMarkdownRenderer.getLineHeight(Minecraft.getInstance().font, line, layout.lineStep, layout.textWidth);
			if (drawY > layout.textBottom - lineHeight) {
				break;
			}
			if (mouseY >= drawY && mouseY < drawY + lineHeight) {
				int relX = (int) mouseX - layout.textX;
				// The hit width is scaled because heading lines are drawn scaled; relX is then
				// divided back so findStyleAt measures in unscaled font units.
				int maxWidth = Math.round(Minecraft.getInstance().font.width(line) * scale);
				// 只有真正点到文本宽度范围内才判定为点到了链接。
				if (relX >= 0 && relX <= maxWidth) {
					int styleX = scale > 1.0F ? (int) (relX / scale) : relX;
					Style style = findStyleAt(line, styleX);
					if (style != null) {
						ClickEvent click = style.getClickEvent();
						if (click != null && click.getAction() == ClickEvent.Action.OPEN_URL && click.getValue() != null && !click.getValue().isBlank()) {
							// Only OPEN_URL events with a non-blank value are acted on; other
							// click actions on a style are ignored.
							Util.getPlatform().openUri(click.getValue());
						}
					}
				}
				// Any click on a text row is consumed, even when it hit no link, and the loop
				// stops at the first matching row.
				return true;
			}
			drawY += lineHeight;
		}
		return true;
	}

	// 处理主菜单面板上的滚轮滚动。
	public static boolean handleTitleNoticePanelScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		if (!shouldShowMainMenuNoticePanel() || screen == null) {
			return false;
		}
		DlcNoticeConfig config = DlcNoticeConfig.load();
		if (!config.isNoticeEnabled()) {
			return false;
		}
		TitleNoticePanelLayout layout = buildTitleNoticePanelLayout(screen, config);
		if (layout == null) {
			return false;
		}
		if (!layout.contains(mouseX, mouseY)) {
			return false;
		}
		clampTitleNoticeScroll(layout.maxScroll);
		// 只有内容高度超过可视高度时才允许滚轮滚动，否则内容无需滚动。
		if (layout.maxScroll > 0 && verticalAmount != 0.0D) {
			// One wheel notch moves one lineStep. Example: verticalAmount 1.0 with lineStep 11
			// lowers the offset by 11, scrolling the text up by one line, and the clamp then keeps
			// it at or above 0.
			titleNoticeScrollOffset -= (int) Math.round(verticalAmount * layout.lineStep);
			clampTitleNoticeScroll(layout.maxScroll);
		}
		// 面板本身已经“吞掉”该事件，避免滚轮继续传给下方界面。
		return true;
	}

	// 处理主菜单面板上的滚动条拖拽。
	public static boolean handleTitleNoticePanelDrag(Screen screen, double mouseX, double mouseY, int button, double dragX, double dragY) {
		// Drag events do nothing unless a press on the scrollbar set titleNoticeDraggingScrollbar.
		if (button != 0 || !titleNoticeDraggingScrollbar || !shouldShowMainMenuNoticePanel() || screen == null) {
			return false;
		}
		DlcNoticeConfig config = DlcNoticeConfig.load();
		if (!config.isNoticeEnabled()) {
			titleNoticeDraggingScrollbar = false;
			return false;
		}
		TitleNoticePanelLayout layout = buildTitleNoticePanelLayout(screen, config);
		// If the content no longer scrolls, for example after shorter remote text arrived, the
		// drag is cancelled instead of moving anything.
		if (layout == null || layout.maxScroll <= 0) {
			titleNoticeDraggingScrollbar = false;
			return false;
		}
		int trackHeight = Math.max(1, layout.scrollbarBottom - layout.scrollbarTop - layout.scrollbarHeight);
		// 用“拖拽开始时的位置 + 相对位移”来更新滚动量，比每次直接随鼠标绝对位置变化更稳定。
		int delta = (int) mouseY - titleNoticeDragStartY;
		int next = titleNoticeDragStartScroll + (int) Math.round(delta * ((double) layout.maxScroll / (double) trackHeight));
		titleNoticeScrollOffset = Math.max(0, Math.min(layout.maxScroll, next));
		return true;
	}

	// 结束滚动条拖拽。
	public static boolean handleTitleNoticePanelRelease(Screen screen, double mouseX, double mouseY, int button) {
		// Release ends a drag wherever the mouse is. It returns true only when a drag was active,
		// so ordinary releases still reach the screen.
		if (button != 0) {
			return false;
		}
		if (titleNoticeDraggingScrollbar) {
			titleNoticeDraggingScrollbar = false;
			return true;
		}
		return false;
	}

	/**
	 * Called by every render and input event, so it also polls the notice cache. A language change
	 * here resets scroll and drag state before the rest of the caller runs.
	 */
	private static TitleNoticePanelLayout buildTitleNoticePanelLayout(Screen screen, DlcNoticeConfig config) {
		String lang = Minecraft.getInstance().options.languageCode;
		updateTitleNoticeText(config, lang);
		String title = titleNoticeTitle;
		if (title == null || title.isBlank()) {
			title = Component.translatable("dlc_manager.notice_title").getString();
		}
		String body = titleNoticeText;
		if (body == null || body.isBlank()) {
			// While a remote fetch is pending, the translated loading text is shown. Otherwise a
			// blank cached body falls back to the configured static contents.
			body = titleNoticeLoading ? Component.translatable("dlc_manager.notice.loading").getString() : config.getContents().resolve(lang);
		}
		String subhead = titleNoticeSubhead;
		boolean subheadEnabled = titleNoticeSubheadEnabled;

		// 面板宽高都要先夹在屏幕可用范围内，避免小屏界面出现面板越界。
		int panelWidth = Math.max(120, DlcPathConfig.getNoticePanelWidth());
		int panelHeight = Math.max(60, DlcPathConfig.getNoticePanelHeight());
		panelWidth = Math.min(panelWidth, Math.max(120, screen.width - 8));
		panelHeight = Math.min(panelHeight, Math.max(60, screen.height - 8));

		// The position from config, with zero offsets, is clamped afterwards so the panel stays on
		// screen whenever it fits.
		int[] pos = DlcPathConfig.computeNoticePanelPosition(screen.width, screen.height, panelWidth, panelHeight, 0, 0);
		int x = pos[0];
		int y = pos[1];
		int maxX = Math.max(0, screen.width - panelWidth);
		int maxY = Math.max(0, screen.height - panelHeight);
		if (x < 0) {
			x = 0;
		} else if (x > maxX) {
			x = maxX;
		}
		if (y < 0) {
			y = 0;
		} else if (y > maxY) {
			y = maxY;
		}
		int right = x + panelWidth;
		int bottom = y + panelHeight;
		int padding = 6;
		int lineStep = Minecraft.getInstance().font.lineHeight + 2;
		int titleY = y + padding;
		// Body text starts one font line plus 4 px below the title. Each wrapped subhead line then
		// adds a lineStep, plus 2 px once.
		int contentTop = titleY + Minecraft.getInstance().font.lineHeight + 4;
		List<FormattedCharSequence> subheadLines = List.of();
		if (subheadEnabled && subhead != null && !subhead.isBlank()) {
			subheadLines = wrapMultiline(subhead, Math.max(40, panelWidth - padding * 2));
			if (!subheadLines.isEmpty()) {
				contentTop += subheadLines.size() * lineStep + 2;
			}
		}
		// 先按“无滚动条”状态排布一次；如果内容高度超出可视区，再回头给滚动条预留空间并重新换行。
		int contentBottom = bottom - padding;
		// visibleHeight has a floor of 10 px, so even a subhead that fills the panel leaves a body
		// band and avoids a zero divisor below.
		int visibleHeight = Math.max(10, contentBottom - contentTop);
		int textX = x + padding;
		int scrollbarGap = 4;
		int scrollbarWidth = 4;
		int textRightNoBar = right - padding;
		int textWidthNoBar = Math.max(20, textRightNoBar - textX);
		List<FormattedCharSequence> bodyLines = DlcNoticeMarkdownRenderer.wrapMarkdown(Minecraft.getInstance().font, body, textWidthNoBar);
		int totalContentHeight = computeTotalLineHeight(bodyLines, lineStep, textWidthNoBar);
		int maxScroll = Math.max(0, totalContentHeight - visibleHeight);
		int textRight = textRightNoBar;
		int textWidth = textWidthNoBar;
		// This value is only a placeholder: with maxScroll 0 the scrollbar is neither drawn nor
		// hit-tested.
		int scrollbarX = textRight - scrollbarWidth;
		if (maxScroll > 0) {
			// 真有滚动需求时才把右侧空间切给滚动条，然后重新 wrap 一次正文。
			textRight = Math.max(textX + 20, right - padding - scrollbarWidth - scrollbarGap);
			textWidth = Math.max(20, textRight - textX);
			bodyLines = DlcNoticeMarkdownRenderer.wrapMarkdown(Minecraft.getInstance().font, body, textWidth);
			totalContentHeight = computeTotalLineHeight(bodyLines, lineStep, textWidth);
			maxScroll = Math.max(0, totalContentHeight - visibleHeight);
			scrollbarX = textRight + scrollbarGap;
		}

		// 滚动条滑块高度按“可视高度 / 总内容高度”的比例缩放，避免高度过小难以点击。
		int scrollbarHeight = Math.max(12, (visibleHeight * visibleHeight) / Math.max(1, totalContentHeight));
		if (scrollbarHeight > visibleHeight) {
			scrollbarHeight = visibleHeight;
		}

		// textTop and textBottom are passed again as scrollbarTop and scrollbarBottom, so the
		// track spans exactly the body band.
		return new TitleNoticePanelLayout(x, y, right, bottom, padding, textX, textRight, contentTop, contentBottom, textWidth, lineStep, visibleHeight, totalContentHeight, maxScroll, scrollbarX, contentTop, contentBottom, scrollbarWidth, scrollbarHeight, title, subheadLines, bodyLines);
	}

	// 有可滚动内容时绘制滚动条轨道和滑块。
	private static void drawTitleNoticeScrollbar(GuiGraphics guiGraphics, TitleNoticePanelLayout layout) {
		if (layout.maxScroll <= 0 || layout.visibleHeight <= 0) {
			return;
		}
		// Drawn as the track first, then the thumb over it at the position derived from the
		// current offset.
		int barY = layout.scrollbarYForScroll(titleNoticeScrollOffset);
		guiGraphics.fill(layout.scrollbarX, layout.scrollbarTop, layout.scrollbarX + layout.scrollbarWidth, layout.scrollbarBottom, 0xFF2B2B2B);
		guiGraphics.fill(layout.scrollbarX, barY, layout.scrollbarX + layout.scrollbarWidth, barY + layout.scrollbarHeight, 0xFF6B6B6B);
	}

	// 根据鼠标点击的 y 坐标，把滚动条轨道位置映射成新的滚动偏移量。
	private static void updateTitleNoticeScrollFromTrack(TitleNoticePanelLayout layout, double mouseY) {
		// Without scrollable content, a track click resets the offset to 0.
		if (layout.maxScroll <= 0 || layout.visibleHeight <= 0) {
			titleNoticeScrollOffset = 0;
			return;
		}
		// 这里按“滑块中心 y 落在何处”来映射，而不是按滑块顶部位置映射，用户感知会更自然。
		int maxTrack = Math.max(1, layout.visibleHeight - layout.scrollbarHeight);
		// Example: track top 40, thumb 25, click at y 90 gives barCenter 90-40-12 = 38. With
		// maxTrack 75 and maxScroll 300 that is round(38/75*300) = 152.
		int barCenter = (int) mouseY - layout.scrollbarTop - layout.scrollbarHeight / 2;
		int next = (int) Math.round((double) barCenter / (double) maxTrack * (double) layout.maxScroll);
		titleNoticeScrollOffset = Math.max(0, Math.min(layout.maxScroll, next));
	}

	// 把任何外部传入或中间计算得到的滚动偏移量裁剪到合法范围内。
	private static void clampTitleNoticeScroll(int maxScroll) {
		// maxScroll is never negative where this is called, so the result always ends up in
		// 0..maxScroll.
		if (titleNoticeScrollOffset < 0) {
			titleNoticeScrollOffset = 0;
		} else if (titleNoticeScrollOffset > maxScroll) {
			titleNoticeScrollOffset = maxScroll;
		}
	}

	// 计算正文折行后的总高度。这里考虑了分隔线占一整行的情况，确保滚动条长度与视觉内容一致。
	private static int computeTotalLineHeight(List<FormattedCharSequence> lines, int lineStep, int textWidth) {
		int total = 0;
		for (FormattedCharSequence line : lines) {
			// 分隔线虽然不画字，但同样占一行，所以也要算进总高度。
			if (DlcNoticeMarkdownRenderer.isHrLine(line)) {
				total += lineStep;
				continue;
			}
			total += DlcNoticeMarkdownRenderer.getLineHeight(Minecraft.getInstance().font, line, lineStep, textWidth);
		}
		return total;
	}

	/**
	 * Delegates to DlcTextFormatter, which splits the subhead on its own line breaks and wraps
	 * each part to maxWidth.
	 */
	private static List<FormattedCharSequence> wrapMultiline(String text, int maxWidth) {
		return DlcTextFormatter.splitMultiline(Minecraft.getInstance().font, text, maxWidth);
	}

	// 标题公告面板在当前画面下的完整布局快照，供绘制、点击、滚动共用，避免各自重复计算导致偏差。
	private static final class TitleNoticePanelLayout {
		private final int x;
		private final int y;
		private final int right;
		private final int bottom;
		private final int padding;
		private final int textX;
		private final int textRight;
		/**
		 * Pixel band of the body text; the same values are stored again as scrollbarTop and
		 * scrollbarBottom.
		 */
		private final int textTop;
		private final int textBottom;
		private final int textWidth;
		private final int lineStep;
		private final int visibleHeight;
		private final int totalContentHeight;
		private final int maxScroll;
		private final int scrollbarX;
		private final int scrollbarTop;
		private final int scrollbarBottom;
		private final int scrollbarWidth;
		private final int scrollbarHeight;
		private final String title;
		private final List<FormattedCharSequence> subheadLines;
		private final List<FormattedCharSequence> bodyLines;

		private TitleNoticePanelLayout(
				int x,
				int y,
				int right,
				int bottom,
				int padding,
				int textX,
				int textRight,
				int textTop,
				int textBottom,
				int textWidth,
				int lineStep,
				int visibleHeight,
				int totalContentHeight,
				int maxScroll,
				int scrollbarX,
				int scrollbarTop,
				int scrollbarBottom,
				int scrollbarWidth,
				int scrollbarHeight,
				String title,
				List<FormattedCharSequence> subheadLines,
				List<FormattedCharSequence> bodyLines
		) {
			this.x = x;
			this.y = y;
			this.right = right;
			this.bottom = bottom;
			this.padding = padding;
			this.textX = textX;
			this.textRight = textRight;
			this.textTop = textTop;
			this.textBottom = textBottom;
			this.textWidth = textWidth;
			this.lineStep = lineStep;
			this.visibleHeight = visibleHeight;
			this.totalContentHeight = totalContentHeight;
			this.maxScroll = maxScroll;
			this.scrollbarX = scrollbarX;
			this.scrollbarTop = scrollbarTop;
			this.scrollbarBottom = scrollbarBottom;
			this.scrollbarWidth = scrollbarWidth;
			this.scrollbarHeight = scrollbarHeight;
			this.title = title;
			this.subheadLines = subheadLines;
			this.bodyLines = bodyLines;
		}

		private boolean contains(double mouseX, double mouseY) {
			// Edges are inclusive, so a point on the right or bottom border still counts as
			// inside.
			return mouseX >= this.x && mouseX <= this.right && mouseY >= this.y && mouseY <= this.bottom;
		}

		private boolean isOverContent(double mouseX, double mouseY) {
			return mouseX >= this.textX && mouseX <= this.textRight && mouseY >= this.textTop && mouseY <= this.textBottom;
		}

		// 滚动条命中区域比视觉滚动条略宽一点,方便拖动，减少点不中的烦恼
		private boolean isOverScrollbar(double mouseX, double mouseY) {
			// Not scrollable means no hit, so clicks at that spot fall through to the content
			// check.
			if (this.maxScroll <= 0) {
				return false;
			}
			return mouseX >= this.scrollbarX - 2 && mouseX <= this.scrollbarX + this.scrollbarWidth + 2 && mouseY >= this.scrollbarTop && mouseY <= this.scrollbarBottom;
		}

		// 把当前滚动偏移映射成滚动条滑块顶部的 y 坐标。
		// 滑块可移动范围会被预留到 visibleHeight - scrollbarHeight，以保证滑块完整位于轨道内。
		private int scrollbarYForScroll(int scrollOffset) {
			if (this.maxScroll <= 0) {
				return this.scrollbarTop;
			}
			int maxTrack = Math.max(1, this.visibleHeight - this.scrollbarHeight);
			// Example: offset 150 of maxScroll 300 with maxTrack 75 puts the thumb top at
			// scrollbarTop + 37.
			return this.scrollbarTop + (int) (((float) scrollOffset / (float) this.maxScroll) * maxTrack);
		}
	}

	// 在某一行格式化文本中，按像素宽度命中一个样式区间（用于点击命中链接）。
	private static Style findStyleAt(FormattedCharSequence sequence, int x) {
		// One-element arrays act as mutable holders, because the visitor lambda may only capture
		// effectively final variables.
		int[] width = new int[]{0};
		Style[] result = new Style[]{null};
		sequence.accept((index, style, codePoint) -> {
			if (result[0] != null) {
				return false;
			}
			// Sums the widths of single code points. Example: three 6 px characters and x = 12
			// give 0+6>12 false, 6+6>12 false, 12+6>12 true, so the third character's style is
			// returned. An x past the end returns null.
			String text = new String(Character.toChars(codePoint));
			int w = Minecraft.getInstance().font.width(text);
			if (width[0] + w > x) {
				result[0] = style;
				return false;
			}
			width[0] += w;
			return true;
		});
		return result[0];
	}

	public static boolean canOpenServerManager() {
		// Needs server support enabled, a player on a remote server (not an integrated one), and
		// permission level 2 or higher.
		if (!DlcPathConfig.isServerSupportOn()) {
			return false;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null) return false;
		if (minecraft.hasSingleplayerServer()) return false;
		return minecraft.player.hasPermissions(2);
	}

	public static void openManagerFromCommand() {
		Minecraft minecraft = Minecraft.getInstance();
		Screen parent = minecraft.screen;
		// The current screen, which may be null, becomes the manager's parent.
		Screen managerScreen = new DlcMaLiLibScreen(parent);
		if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
			return;
		}
		minecraft.setScreen(managerScreen);
	}

	// 打开自更新界面。
	public static void openSelfUpdateFromCommand() {
		Minecraft minecraft = Minecraft.getInstance();
		minecraft.setScreen(new DlcSelfUpdateScreen(minecraft.screen, null));
	}

	// 命令触发的dlc更新
	public static void openUpdateManagerFromCommand() {
		Minecraft minecraft = Minecraft.getInstance();
		DlcUpdateClient.openUpdateManager(minecraft.screen);
	}

	// 命令触发的更新提示
	public static void openUpdatePromptFromCommand() {
		Minecraft minecraft = Minecraft.getInstance();
		// The check runs on the calling thread before any screen is shown; a null or empty result
		// only shows a toast.
		DlcUpdateService.UpdateCheckResult result = DlcUpdateService.checkForUpdates();
		if (result != null && result.hasUpdates()) {
			DlcUpdateClient.showPrompt(minecraft.screen, result);
			return;
		}
		SystemToast.addOrUpdate(
				minecraft.getToasts(),
				SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
				Component.translatable("dlc_manager.update.no_updates"),
				Component.empty()
		);
	}

	public static void openServerManagerFromCommand() {
		if (!canOpenServerManager()) {
			return;
		}
		openServerManagerFromIngame(null);
	}

	/**
	 * 从游戏内打开服务器管理界面，可选 parent 作为返回目标。
	 */
	public static void openServerManagerFromIngame(Screen parent) {
		Minecraft minecraft = Minecraft.getInstance();
		// Not connected, or the address could not be made into an entry: fall back to the saved
		// server list.
		ServerData data = minecraft.getCurrentServer();
		if (data == null) {
			minecraft.setScreen(new DlcServerListScreen(parent));
			return;
		}

		DlcServerEntry entry = createEntryFromServer(data);
		if (entry == null) {
			minecraft.setScreen(new DlcServerListScreen(parent));
			return;
		}
		// Reloads the saved list so a stored entry with the same key, and its password, replaces
		// the freshly built one.
		DlcServerList.load();
		DlcServerEntry existing = findEntryByKey(entry.getKey());
		if (existing != null) {
			entry = existing;
		}

		// A password is required before contacting the server, so its absence goes straight to the
		// password screen.
		if (entry.password == null || entry.password.isBlank()) {
			minecraft.setScreen(new DlcServerPasswordScreen(parent, entry, false, true));
			return;
		}

		DlcServerEntry finalEntry = entry;
		// The fetch runs on the common pool and its result is handled on the main thread via
		// execute. Because fetchServerInfo returns null on any exception, a failure and a missing
		// reply both reopen the password screen. Only a success saves the entry, caches the info
		// and opens the manager.
		CompletableFuture.supplyAsync(() -> fetchServerInfo(finalEntry)).whenComplete((info, throwable) -> minecraft.execute(() -> {
			if (info != null) {
				saveEntryToList(finalEntry);
				DlcServerCache.put(finalEntry.getKey(), info);
				minecraft.setScreen(new DlcServerManagerScreen(parent, finalEntry, info, DlcServerManagerScreen.Tab.SERVERS, true));
			} else {
				minecraft.setScreen(new DlcServerPasswordScreen(parent, finalEntry, false, true));
			}
		}));
	}

	/**
	 * 启动后异步执行更新检查与必需检查，若仍停留在标题界面则依次弹出提示并触发公告。
	 */
	public static void runStartupChecksAsync(Screen screen) {
		if (startupCheckRunning || startupChecksCompleted) {
			return;
		}
		startupCheckRunning = true;
		startupChecksCompleted = true;
		Thread worker = new Thread(() -> {
			LOGGER.info("[dlc-manager] startup check begin");
			long startAt = System.currentTimeMillis();
			DlcUpdateService.UpdateCheckResult updateResult = null;
			boolean hasUpdate = false;
			DlcPackReleaseUpdateService.CheckResult packUpdateResult = null;
			boolean hasPackUpdate = false;
			DlcSelfUpdateService.SelfUpdateResult selfUpdateResult = null;
			boolean hasSelfUpdate = false;
			boolean hasRequired = false;
			List<DlcRequiredEntry> missing = List.of();
			boolean updateManagerOn = DlcPathConfig.isUpdateManagerOn();
			boolean selfUpdateAutoCheckOn = DlcPathConfig.isSelfUpdateAutoCheckOn();
			String changelogText = "";
			String changelogVersion = null;
			// Defaults used when there is no DLC root, no version file, or a blank base or dlc
			// field.
			String currentBaseVersion = "1.0.0";
			String currentDlcVersion = "1.0.0";
			Path dlcRoot = DlcPaths.dlcRoot();
			if (dlcRoot != null) {
				DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
				if (version != null) {
					if (version.getBase() != null && !version.getBase().isBlank()) {
						currentBaseVersion = version.getBase();
					}
					if (version.getDlc() != null && !version.getDlc().isBlank()) {
						currentDlcVersion = version.getDlc();
					}
				}
			}
			// The pack release check runs only with a configured repository URL. An update counts
			// only when it is neither skipped by the user nor already downloaded.
			String repoUrl = DlcPathConfig.getUpdateGithubRepoUrl();
			if (repoUrl != null && !repoUrl.isBlank()) {
				long packAt = System.currentTimeMillis();
				packUpdateResult = DlcPackReleaseUpdateService.checkForUpdates(
						DlcPathConfig.getModpackUrl(),
						repoUrl,
						currentBaseVersion,
						currentDlcVersion,
						DlcPackReleaseUpdateService.Side.CLIENT
				);
				boolean promptSkipped = packUpdateResult != null
						&& packUpdateResult.hasUpdate()
						&& DlcPackReleaseUpdateService.isPromptSkippedForUpdate(packUpdateResult, DlcPackReleaseUpdateService.Side.CLIENT);
				boolean alreadyDownloaded = packUpdateResult != null
						&& packUpdateResult.hasUpdate()
						&& DlcPackReleaseUpdateService.hasDownloadedClientPackages(packUpdateResult);
				hasPackUpdate = packUpdateResult != null && packUpdateResult.hasUpdate() && !alreadyDownloaded && !promptSkipped;
				LOGGER.info("[dlc-manager] pack update check done: hasUpdate={}, alreadyDownloaded={}, promptSkipped={}, took={}ms",
						hasPackUpdate, alreadyDownloaded, promptSkipped, (System.currentTimeMillis() - packAt));
			}
			if (updateManagerOn && dlcRoot != null) {
				DlcUpdateVersion currentVersion = DlcUpdateVersion.load(dlcRoot);
				if (currentVersion != null) {
					String currentBase = currentVersion.getBase();
					String currentDlc = currentVersion.getDlc();
					String currentMarker = composeChangelogMarker(currentBase, currentDlc);
					String shown = currentVersion.getChangelogShown();
					// A shown marker without '+' is the single-version form. It is rewritten as
					// currentBase+shown and saved, so the comparison below always sees a pair,
					// e.g. "1.2" with base "2.0" becomes "2.0+1.2".
					if (shown != null && !shown.isBlank() && !isPairMarker(shown)) {
						String migratedShown = composeChangelogMarker(currentBase, shown);
						currentVersion.setChangelogShown(migratedShown);
						currentVersion.save(dlcRoot);
						shown = migratedShown;
					}
					// 已看过当前版本日志则不再提示。
					if (currentDlc != null
							&& !currentDlc.isBlank()
							&& shown != null
							&& !shown.isBlank()
							&& !isSameChangelogMarker(shown, currentMarker, currentDlc)) {
						// Text is built only from a complete chain of metadata. changelogVersion
						// is set only when that text is non-blank, and the prompt later needs
						// both.
						List<DlcUpdateMeta> pending = collectPendingChangelogMeta(shown, currentMarker, currentBase, currentDlc);
						if (!pending.isEmpty()) {
							changelogText = buildPendingChangelogText(pending, CrossPlatformRuntime.languageCode());
							if (changelogText != null && !changelogText.isBlank()) {
								changelogVersion = currentMarker;
							}
						}
					}
				}
			}
			if (updateManagerOn && !DlcUpdateClient.isPrompted()) {
				// Skipped once DlcUpdateClient reports a prompt was already shown; a user-skipped
				// update leaves hasUpdate false.
				long updateAt = System.currentTimeMillis();
				updateResult = DlcUpdateService.checkForUpdates();
				boolean promptSkipped = updateResult != null
						&& updateResult.hasUpdates()
						&& DlcUpdateService.isPromptSkippedForUpdate(updateResult);
				hasUpdate = updateResult != null && updateResult.hasUpdates() && !promptSkipped;
				int updateCount = (updateResult != null && updateResult.getUpdates() != null) ? updateResult.getUpdates().size() : 0;
				LOGGER.info("[dlc-manager] update check done: hasUpdate={}, count={}, promptSkipped={}, took={}ms",
						hasUpdate, updateCount, promptSkipped, (System.currentTimeMillis() - updateAt));
			}
			if (selfUpdateAutoCheckOn && !selfUpdatePrompted) {
				long selfAt = System.currentTimeMillis();
				selfUpdateResult = DlcSelfUpdateService.checkForUpdate();
				boolean promptSkipped = selfUpdateResult != null
						&& selfUpdateResult.hasUpdate
						&& DlcSelfUpdateService.isPromptSkippedForUpdate(selfUpdateResult);
				hasSelfUpdate = selfUpdateResult != null && selfUpdateResult.hasUpdate && !promptSkipped;
				LOGGER.info("[dlc-manager] self update check done: hasUpdate={}, promptSkipped={}, took={}ms", hasSelfUpdate, promptSkipped, (System.currentTimeMillis() - selfAt));
			}
			// The required-download check runs only when no DLC update is pending and no skip
			// marker exists, so the two prompts never both come from one run.
			if (!hasUpdate && !DlcRequiredManager.hasSkipMarker()) {
				long requiredAt = System.currentTimeMillis();
				hasRequired = DlcRequiredManager.hasMissingDownloadsForPrompt();
				if (hasRequired) {
					missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
				}
				LOGGER.info("[dlc-manager] required check done: hasRequired={}, missingCount={}, took={}ms", hasRequired, missing.size(), (System.currentTimeMillis() - requiredAt));
			}
			final boolean finalHasUpdate = hasUpdate;
			final DlcUpdateService.UpdateCheckResult finalUpdateResult = updateResult;
			final boolean finalHasPackUpdate = hasPackUpdate;
			final DlcPackReleaseUpdateService.CheckResult finalPackUpdateResult = packUpdateResult;
			final boolean finalHasSelfUpdate = hasSelfUpdate;
			final DlcSelfUpdateService.SelfUpdateResult finalSelfUpdateResult = selfUpdateResult;
			final boolean finalHasRequired = hasRequired;
			final List<DlcRequiredEntry> finalMissing = missing;
			final String finalChangelog = changelogText;
			final String finalChangelogVersion = changelogVersion;
			// Results are handed to the main thread, where screens may be changed.
			Minecraft.getInstance().execute(() -> {
				startupCheckRunning = false;
				LOGGER.info("[dlc-manager] startup check finished in {}ms", (System.currentTimeMillis() - startAt));
				// If the player already left the title screen, no prompt is shown; the completed
				// flag means this run is not retried.
				if (!(Minecraft.getInstance().screen instanceof TitleScreen)) {
					return;
				}
				// 按“自更新 -> 包更新 -> 日志 -> DLC 更新 -> 缺失项 -> 公告”的顺序串成一条链路。
				Runnable flow = () -> DlcNoticeManager.showFromTitle(screen);
				// Wrapping goes from the inside out: the notice is innermost and each later wrap
				// encloses the previous flow, so the self-update prompt, wrapped last, runs first.
				if (finalHasRequired && !finalMissing.isEmpty()) {
					flow = wrapRequiredPrompt(screen, finalMissing, flow);
				}
				if (finalHasUpdate && finalUpdateResult != null) {
					flow = wrapUpdatePrompt(screen, finalUpdateResult, flow);
				}
				if (finalChangelog != null && !finalChangelog.isBlank() && finalChangelogVersion != null && !finalChangelogVersion.isBlank()) {
					flow = wrapChangelogPrompt(screen, finalChangelog, finalChangelogVersion, flow);
				}
				if (finalHasPackUpdate && finalPackUpdateResult != null) {
					flow = wrapPackUpdatePrompt(screen, finalPackUpdateResult, flow);
				}
				if (finalHasSelfUpdate && finalSelfUpdateResult != null && !selfUpdatePrompted) {
					flow = wrapSelfUpdatePrompt(screen, finalSelfUpdateResult, flow);
				}
				flow.run();
			});
		}, "dlc-startup-check");
		worker.start();
	}

	// 自更新提示。
	private static Runnable wrapSelfUpdatePrompt(Screen fallback, DlcSelfUpdateService.SelfUpdateResult result, Runnable next) {
		// Shows the self-update screen with a continuation that runs the rest of the chain;
		// without an update it moves straight to the next step.
		return () -> {
			if (result != null && result.hasUpdate) {
				selfUpdatePrompted = true;
				Screen continuation = createContinuationScreen(fallback, next);
				Minecraft.getInstance().setScreen(new DlcSelfUpdateScreen(continuation, result, true));
				return;
			}
			next.run();
		};
	}

	// 包更新提示：发现新版本时弹窗提示。
	private static Runnable wrapPackUpdatePrompt(Screen fallback, DlcPackReleaseUpdateService.CheckResult result, Runnable next) {
		return () -> {
			// Same pattern as the self-update wrapper, for the modpack release update screen.
			if (result != null && result.hasUpdate()) {
				Screen continuation = createContinuationScreen(fallback, next);
				Minecraft.getInstance().setScreen(new DlcPackReleaseUpdateScreen(continuation, result, true));
				return;
			}
			next.run();
		};
	}

	// changelog 是“看完才会进入下一步”的阻断式流程。
	private static Runnable wrapChangelogPrompt(Screen fallback, String changelog, String changelogVersion, Runnable next) {
		return () -> {
			// A blank changelog or marker skips the screen entirely and continues the chain.
			if (changelog == null || changelog.isBlank() || changelogVersion == null || changelogVersion.isBlank()) {
				next.run();
				return;
			}
			Screen continuation = createContinuationScreen(fallback, next);
			// The callback records changelogVersion as shown, then opens the continuation, which
			// runs the next step. Leaving by other paths does not save the marker.
			Minecraft.getInstance().setScreen(new DlcUpdateChangelogScreen(continuation, changelog, () -> {
				// 关闭时才把 changelogShown 前进到当前版本。
				Path root = DlcPaths.dlcRoot();
				if (root != null) {
					DlcUpdateVersion version = DlcUpdateVersion.load(root);
					version.setChangelogShown(changelogVersion);
					version.save(root);
				}
				Minecraft.getInstance().setScreen(continuation);
			}));
		};
	}

	// 更新提示是“选择后就继续后续流程”的确认弹窗。
	private static Runnable wrapUpdatePrompt(Screen fallback, DlcUpdateService.UpdateCheckResult result, Runnable next) {
		return () -> {
			if (result != null && result.hasUpdates()) {
				// Marks the update prompt as shown before opening it, which makes later startup
				// runs skip the update check.
				DlcUpdateClient.markPrompted();
				Screen continuation = createContinuationScreen(fallback, next);
				Minecraft.getInstance().setScreen(new DlcUpdatePromptScreen(continuation, result, true));
				return;
			}
			next.run();
		};
	}

	// 缺少必需项时先进入下载页，下载/跳过之后再继续后续流程。
	private static Runnable wrapRequiredPrompt(Screen fallback, List<DlcRequiredEntry> missing, Runnable next) {
		return () -> {
			if (missing == null || missing.isEmpty()) {
				next.run();
				return;
			}
			// Marks the required prompt as shown before opening the download screen; that screen
			// returns to the continuation, which resumes the chain.
			DlcRequiredManager.markPrompted();
			Screen continuation = createContinuationScreen(fallback, next);
			Minecraft.getInstance().setScreen(new DlcRequiredDownloadScreen(continuation, missing));
		};
	}

	// 返回一个中转界面：被打开时执行下一步，若下一步没有切换界面则回到 fallback。
	private static Screen createContinuationScreen(Screen fallback, Runnable next) {
		// init runs whenever the screen is shown or resized; the started flag keeps next from
		// running twice. If next did not switch screens, fallback is shown so the player is not
		// left on this empty screen.
		return new Screen(Component.empty()) {
			private boolean started;
			@Override
			protected void init() {
				if (started) {
					return;
				}
				started = true;
				Minecraft minecraft = Minecraft.getInstance();
				next.run();
				if (minecraft.screen == this) {
					minecraft.setScreen(fallback);
				}
			}

			@Override
			public boolean shouldCloseOnEsc() {
				return false;
			}

		};
	}

	/**
	 * Returns the metadata entries between the shown marker and the current version, oldest first,
	 * or an empty list when the chain cannot be fully proven.
	 */
	private static List<DlcUpdateMeta> collectPendingChangelogMeta(String shownMarker, String currentMarker, String currentBaseVersion, String currentDlcVersion) {
		if (shownMarker == null || shownMarker.isBlank()) {
			return List.of();
		}
		if (currentMarker == null
				|| currentMarker.isBlank()
				|| currentBaseVersion == null
				|| currentBaseVersion.isBlank()
				|| currentDlcVersion == null
				|| currentDlcVersion.isBlank()) {
			return List.of();
		}

		String shown = shownMarker.trim();
		String currentBase = safeVersion(currentBaseVersion);
		String currentDlc = safeVersion(currentDlcVersion);
		String shownBase = extractBaseFromMarker(shown);
		String shownDlc = extractDlcFromMarker(shown);
		boolean shownPair = isPairMarker(shown);
		// A single-version marker matching the current dlc means nothing is pending.
		if (!shownPair && shownDlc.equals(currentDlc)) {
			return List.of();
		}
		// When the pair already equals the current version, the only entry returned is the one
		// whose from and to markers match shown and current exactly.
		if (shownPair && shownBase.equals(currentBase) && shownDlc.equals(currentDlc)) {
			DlcUpdateMeta latest = DlcUpdateService.loadMetaForVersion(currentBase, currentDlc);
			if (latest == null) {
				return List.of();
			}
			String fromMarker = composeChangelogMarker(latest.getBaseOld(), latest.getDlcOld());
			String toMarker = composeChangelogMarker(resolveMetaTargetBase(latest), resolveMetaTargetDlc(latest));
			if (fromMarker.equals(shown) && toMarker.equals(currentMarker.trim())) {
				return List.of(latest);
			}
			return List.of();
		}

		// 从当前版本沿更新元数据向旧版本回溯，直到回到已展示的版本。
		List<DlcUpdateMeta> reverse = new ArrayList<>();
		Set<String> visited = new HashSet<>();
		String cursorBase = currentBase;
		String cursorDlc = currentDlc;
		// Walks back from the current version. Example: current 2.0+1.3, shown 2.0+1.1, meta for
		// 1.3 has old 1.2 and meta for 1.2 has old 1.1; this collects [m1.3, m1.2], stops at 1.1,
		// and the reverse below gives [m1.2, m1.3]. The visited set ends loops in cyclic metadata.
		while (cursorDlc != null
				&& !cursorDlc.isBlank()
				&& (shownPair ? (!cursorBase.equals(shownBase) || !cursorDlc.equals(shownDlc)) : !cursorDlc.equals(shownDlc))
				&& visited.add(composeChangelogMarker(cursorBase, cursorDlc))) {
			DlcUpdateMeta meta = DlcUpdateService.loadMetaForVersion(cursorBase, cursorDlc);
			if (meta == null) {
				break;
			}
			String oldBase = resolveMetaSourceBase(meta);
			String oldDlc = resolveMetaSourceDlc(meta);
			String newBase = resolveMetaTargetBase(meta);
			String newDlc = resolveMetaTargetDlc(meta);
			// Each meta must name the cursor as its target and give a complete source; otherwise
			// the chain is broken and the walk ends.
			if (oldBase == null
					|| oldBase.isBlank()
					|| oldDlc == null
					|| oldDlc.isBlank()
					|| newBase == null
					|| newBase.isBlank()
					|| newDlc == null
					|| newDlc.isBlank()
					|| !cursorBase.equals(newBase)
					|| !cursorDlc.equals(newDlc)) {
				break;
			}
			reverse.add(meta);
			cursorBase = oldBase;
			cursorDlc = oldDlc;
		}

		if (reverse.isEmpty()) {
			return List.of();
		}
		// A walk that ended before reaching the shown marker returns nothing rather than a partial
		// log.
		boolean reached = shownPair ? (shownBase.equals(cursorBase) && shownDlc.equals(cursorDlc)) : shownDlc.equals(cursorDlc);
		if (!reached) {
			return List.of();
		}
		Collections.reverse(reverse);
		return reverse;
	}

	/**
	 * Each entry becomes "from -> to" (or just "from" when both match), a newline and the trimmed
	 * log, with a blank line between entries. Entries with no log for the language are left out.
	 */
	private static String buildPendingChangelogText(List<DlcUpdateMeta> metas, String lang) {
		if (metas == null || metas.isEmpty()) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (DlcUpdateMeta meta : metas) {
			if (meta == null) {
				continue;
			}
			String log = meta.resolveChangelog(lang);
			if (log == null || log.isBlank()) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append("\n\n");
			}
			String fromMarker = composeChangelogMarker(meta.getBaseOld(), meta.getDlcOld());
			String toMarker = composeChangelogMarker(resolveMetaTargetBase(meta), resolveMetaTargetDlc(meta));
			builder.append(fromMarker);
			if (!fromMarker.equals(toMarker)) {
				builder.append(" -> ").append(toMarker);
			}
			builder.append("\n").append(log.trim());
		}
		return builder.toString();
	}

	private static boolean isSameChangelogMarker(String shown, String currentMarker, String currentDlc) {
		if (shown == null || shown.isBlank()) {
			return false;
		}
		String normalizedShown = shown.trim();
		// A pair marker must equal the whole current marker; a legacy single marker is compared
		// only with the current dlc version.
		if (isPairMarker(normalizedShown)) {
			return normalizedShown.equals(currentMarker == null ? "" : currentMarker.trim());
		}
		return safeVersion(normalizedShown).equals(safeVersion(currentDlc));
	}

	private static boolean isPairMarker(String marker) {
		// A '+' at index 0 does not count, so a marker like "+1.2" is treated as a single version.
		return marker != null && marker.indexOf('+') > 0;
	}

	private static String extractDlcFromMarker(String marker) {
		if (marker == null || marker.isBlank()) {
			return safeVersion(null);
		}
		// Uses the last '+'. Example: "2.0+1.3" gives "1.3"; "1.3" or a trailing "1.3+" gives the
		// whole marker, normalized.
		int plus = marker.lastIndexOf('+');
		if (plus >= 0 && plus + 1 < marker.length()) {
			return safeVersion(marker.substring(plus + 1));
		}
		return safeVersion(marker);
	}

	private static String extractBaseFromMarker(String marker) {
		if (marker == null || marker.isBlank()) {
			return safeVersion(null);
		}
		// Uses the first '+'. Without a base before it, the default version is returned.
		int plus = marker.indexOf('+');
		if (plus > 0) {
			return safeVersion(marker.substring(0, plus));
		}
		return safeVersion(null);
	}

	private static String composeChangelogMarker(String base, String dlc) {
		// Both parts are normalized, so a null or blank part reads as "1.0.0" and markers compare
		// equal despite surrounding spaces.
		return safeVersion(base) + "+" + safeVersion(dlc);
	}

	private static String resolveMetaSourceDlc(DlcUpdateMeta meta) {
		return safeVersion(meta == null ? null : meta.getDlcOld());
	}

	private static String resolveMetaTargetDlc(DlcUpdateMeta meta) {
		if (meta == null) {
			return safeVersion(null);
		}
		String dlcNew = meta.getDlcNew();
		// A missing new version falls back to the old one, so such a meta maps a version onto
		// itself.
		return dlcNew == null || dlcNew.isBlank() ? resolveMetaSourceDlc(meta) : safeVersion(dlcNew);
	}

	private static String resolveMetaSourceBase(DlcUpdateMeta meta) {
		return safeVersion(meta == null ? null : meta.getBaseOld());
	}

	private static String resolveMetaTargetBase(DlcUpdateMeta meta) {
		if (meta == null) {
			return safeVersion(null);
		}
		String baseNew = meta.getBaseNew();
		return baseNew == null || baseNew.isBlank() ? resolveMetaSourceBase(meta) : safeVersion(baseNew);
	}

	private static String safeVersion(String value) {
		// Null and blank values all become "1.0.0", and other values are trimmed, so every marker
		// comparison in this class is whitespace-insensitive.
		return value == null || value.isBlank() ? "1.0.0" : value.trim();
	}

	/**
	 * 把已启用的 DLC 资源包复制到资源包目录并加入 Minecraft 的 options.resourcePacks。
	 * 资源包 id 通常是 file/<filename>
	 */
	public static void syncEnabledResourcePacks() {
		Minecraft minecraft = Minecraft.getInstance();
		PackRepository repo = minecraft.getResourcePackRepository();

		try {
			// Reloads first so packs copied earlier or added by hand are visible before ids are
			// resolved.
			repo.reload();

			Set<String> selected = new LinkedHashSet<>(repo.getSelectedIds());
			// Snapshot of the selection, compared at the end to decide whether options need
			// saving.
			Set<String> originalSelected = new LinkedHashSet<>(selected);
			boolean modified = false;

			Map<DlcType, List<DlcItem>> grouped = new DlcScanner().scan();
			List<DlcItem> resourcePacks = grouped.getOrDefault(DlcType.RESOURCE_PACK, List.of());
			for (DlcItem item : resourcePacks) {
				if (!item.isEnabled()) {
					continue;
				}
				String fileName = item.getSourcePath().getFileName().toString();
				// Copies the pack only when the repository cannot find it, then reloads and
				// resolves again. modified is set even if the id still cannot be resolved.
				String packId = resolvePackId(repo, fileName);
				if (packId == null) {
					Path target = minecraft.getResourcePackDirectory().resolve(fileName);
					copyRecursive(item.getSourcePath(), target);
					repo.reload();
					packId = resolvePackId(repo, fileName);
					modified = true;
				}
				if (packId == null) {
					continue;
				}
				// The id is added only when no available selected id already matches this file
				// name, so an existing entry under another id form is not duplicated.
				if (!isPackSelected(repo, selected, fileName) && selected.add(packId)) {
					modified = true;
				}
			}

			if (modified || !selected.equals(originalSelected)) {
				// The selection is written to the repository and to options, saved, and then
				// resources reload, which happens only when something changed.
				repo.setSelected(selected);
				minecraft.options.resourcePacks = new ArrayList<>(selected);
				minecraft.options.save();
				minecraft.reloadResourcePacks();
			}
		} catch (Throwable ignored) {
			// 失败时直接忽略。
		}
	}

	private static DlcServerEntry createEntryFromServer(ServerData data) {
		DlcServerEntry entry = new DlcServerEntry();
		entry.name = data.name;
		// The game address is reduced to a host and paired with the configured DLC port, not the
		// game port. "host:25565" gives "host"; a bracketed IPv6 form gives the text between the
		// brackets; an address with no colon stays whole.
		String ip = data.ip == null ? "" : data.ip;
		String host = ip;
		int port = DlcPathConfig.getServerPort();
		int index = ip.lastIndexOf(':');
		if (index > 0 && index < ip.length() - 1) {
			if (ip.startsWith("[") && ip.contains("]")) {
				int end = ip.indexOf(']');
				if (end > 1) {
					host = ip.substring(1, end);
				}
			} else {
				host = ip.substring(0, index);
			}
		}
		entry.host = host;
		entry.port = port;
		// Entries built from the live connection always use TCP.
		entry.useTcp = true;
		return entry;
	}

	private static DlcServerInfo fetchServerInfo(DlcServerEntry entry) {
		try {
			// Every exception becomes null; callers treat null as "ask for the password again".
			return DlcServerConnection.fetchServerInfo(entry, 5000, currentPlayerName(), currentPlayerUuid());
		} catch (Exception e) {
			return null;
		}
	}

	private static void updateTitleNoticeText(DlcNoticeConfig config, String lang) {
		String langKey = lang == null ? "" : lang;
		// Cached values change only when the language key changes, so config edits made under the
		// same language are not picked up here.
		if (!langKey.equals(titleNoticeLang)) {
			titleNoticeLang = langKey;
			titleNoticeTitle = config.getTitle().resolve(langKey);
			titleNoticeSubheadEnabled = config.getSubhead().enabled;
			titleNoticeSubhead = config.getSubhead().text.resolve(langKey);
			titleNoticeText = "";
			titleNoticeLoading = false;
			titleNoticeFuture = null;

			titleNoticeScrollOffset = 0;
			titleNoticeDraggingScrollbar = false;

			String url = config.getContentUrl(langKey);
			if (url == null || url.isBlank()) {
				titleNoticeText = config.getContents().resolve(langKey);
			} else {
				titleNoticeLoading = true;
				String fallback = config.getContents().resolve(langKey);
				// Runs on the common pool; a blank remote result is replaced by the static
				// contents captured at launch time.
				titleNoticeFuture = CompletableFuture.supplyAsync(() -> {
					String remote = config.resolveContents(langKey);
					return remote == null || remote.isBlank() ? fallback : remote;
				});
			}
		}

		// Polled on each layout build. getNow returns only after isDone is true, and a future that
		// completed with an exception falls back to the static contents through the catch.
		if (titleNoticeLoading && titleNoticeFuture != null && titleNoticeFuture.isDone()) {
			String fallback = config.getContents().resolve(titleNoticeLang);
			try {
				String resolved = titleNoticeFuture.getNow(fallback);
				titleNoticeText = resolved == null || resolved.isBlank() ? fallback : resolved;
			} catch (Exception e) {
				titleNoticeText = fallback;
			}
			titleNoticeLoading = false;
			titleNoticeFuture = null;
		}
	}

	private static String currentPlayerName() {
		Minecraft minecraft = Minecraft.getInstance();
		// Prefers the in-game profile; when there is no player or the name is blank,
		// CrossPlatformRuntime supplies the name.
		if (minecraft.player != null && minecraft.player.getGameProfile() != null) {
			String name = minecraft.player.getGameProfile().getName();
			if (name != null && !name.isBlank()) {
				return name;
			}
		}
		return CrossPlatformRuntime.playerName();
	}

	private static String currentPlayerUuid() {
		Minecraft minecraft = Minecraft.getInstance();
		// Same fallback order as currentPlayerName, applied to the profile UUID.
		if (minecraft.player != null && minecraft.player.getGameProfile() != null) {
			GameProfile profile = minecraft.player.getGameProfile();
			if (profile.getId() != null) {
				return profile.getId().toString();
			}
		}
		return CrossPlatformRuntime.playerUuid();
	}

	private static DlcServerEntry findEntryByKey(String key) {
		if (key == null) {
			return null;
		}
		// Null entries in the saved list are skipped; the first entry whose key matches is
		// returned.
		for (DlcServerEntry entry : DlcServerList.getEntries()) {
			if (entry == null) {
				continue;
			}
			if (key.equals(entry.getKey())) {
				return entry;
			}
		}
		return null;
	}

	private static void saveEntryToList(DlcServerEntry entry) {
		// Reloads before merging so changes written by other screens are kept. A match by key gets
		// the new password, and the new name if it is non-blank; otherwise the entry is appended.
		// The key becomes the last selected entry before saving.
		DlcServerList.load();
		List<DlcServerEntry> list = new ArrayList<>(DlcServerList.getEntries());
		boolean found = false;
		for (int i = 0; i < list.size(); i++) {
			DlcServerEntry existing = list.get(i);
			if (existing == null) {
				continue;
			}
			if (entry.getKey().equals(existing.getKey())) {
				existing.password = entry.password;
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
		DlcServerList.setLastSelectedKey(entry.getKey());
		DlcServerList.save();
	}

	private static String resolvePackId(PackRepository repo, String fileName) {
		// Tries "file/" plus the name, then the bare name, then the first available id that ends
		// with the name.
		String fileId = "file/" + fileName;
		if (repo.isAvailable(fileId)) {
			return fileId;
		}
		if (repo.isAvailable(fileName)) {
			return fileName;
		}
		for (String id : repo.getAvailableIds()) {
			if (id.endsWith("/" + fileName) || id.endsWith(fileName)) {
				return id;
			}
		}
		return null;
	}

	private static boolean isPackSelected(PackRepository repo, Set<String> selected, String fileName) {
		String fileId = "file/" + fileName;
		for (String id : selected) {
			// Selected ids that the repository no longer offers are ignored when deciding whether
			// the pack is already active.
			if (!repo.isAvailable(id)) {
				continue;
			}
			if (id.equals(fileId) || id.equals(fileName) || id.endsWith("/" + fileName) || id.endsWith(fileName)) {
				return true;
			}
		}
		return false;
	}

	private static void copyRecursive(Path source, Path target) throws IOException {
		// Directories are mirrored tree by tree with files overwritten; a single file gets its
		// parent directories created first and is then overwritten in place.
		if (Files.isDirectory(source)) {
			Files.walkFileTree(source, new SimpleFileVisitor<>() {
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
					Path relative = source.relativize(dir);
					Files.createDirectories(target.resolve(relative));
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Path relative = source.relativize(file);
					Files.copy(file, target.resolve(relative), StandardCopyOption.REPLACE_EXISTING);
					return FileVisitResult.CONTINUE;
				}
			});
		} else {
			Files.createDirectories(target.getParent());
			Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
