/*
 * Shows a full-screen warning with a tip text, an acknowledgement checkbox and confirm/cancel
 * buttons, and runs a callback only after the box is ticked and an optional countdown has ended.
 * init wraps the tip, lays out the buttons and checkbox and starts the countdown from
 * configuration. tick and checkbox clicks keep the confirm button's active flag in step with the
 * acknowledged flag and the remaining time. Confirm returns to the parent screen and then hands
 * over the callback; cancel and closing only return.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcAlarmConfirmScreen extends Screen {

    private final Screen parent;
    private final String tip;
    private final Runnable onConfirm;

    private Button confirmButton;
    private List<FormattedCharSequence> tipLines = List.of();
    private int checkboxX;
    private int checkboxY;
    private int checkboxSize = 12;
    private int checkboxTextWidth;
    private boolean acknowledged;
    private long waitEndMillis;

    public DlcAlarmConfirmScreen(Screen parent, String tip, Runnable onConfirm) {
        super(Component.translatable("dlc_manager.alarm.title"));
        this.parent = parent;
        // A null tip becomes an empty string, so the formatter is always given a string.
        this.tip = tip == null ? "" : tip;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void init() {
        // Wrap width is the screen width minus 80, clamped to 180..420; a width of 320 gives 240
        // and a width of 1000 gives 420.
        int maxWidth = Math.min(420, Math.max(180, this.width - 80));
        this.tipLines = wrapTip(maxWidth);

        int buttonWidth = 120;
        int buttonHeight = 20;
        int buttonGap = 10;
        int totalWidth = buttonWidth * 2 + buttonGap;
        int leftX = (this.width - totalWidth) / 2;
        // The two 120-wide buttons and their 10-pixel gap span 250 pixels, centred and placed 36
        // pixels above the bottom edge.
        int buttonY = this.height - 36;

        this.confirmButton = Button.builder(Component.translatable("dlc_manager.alarm.confirm"), btn -> handleConfirm())
                .bounds(leftX, buttonY, buttonWidth, buttonHeight)
                .build();
        // Starts disabled, and updateConfirmButtonState is the only place that enables it.
        this.confirmButton.active = false;
        this.addRenderableWidget(confirmButton);

        this.addRenderableWidget(
                Button.builder(Component.translatable("dlc_manager.alarm.cancel"), btn -> Minecraft.getInstance().setScreen(this.parent))
                        .bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, buttonHeight)
                        .build()
        );

        Component checkboxText = Component.translatable("dlc_manager.alarm.read_ack");
        this.checkboxTextWidth = this.font.width(checkboxText);
        int totalCheckboxWidth = this.checkboxSize + 6 + this.checkboxTextWidth;
        this.checkboxX = (this.width - totalCheckboxWidth) / 2;
        // The checkbox row sits 24 pixels above the buttons and is centred as box plus 6-pixel gap
        // plus label; render and isInsideCheckbox reuse this geometry.
        this.checkboxY = buttonY - 24;

        // The configured wait is clamped to 0..10 seconds; 0 leaves waitEndMillis at 0, which
        // getRemainingSeconds treats as no wait, and the countdown restarts each time init runs.
        int configuredWaiting = Math.max(0, Math.min(10, DlcPathConfig.getAlarmWaitingTime()));
        this.waitEndMillis = configuredWaiting > 0 ? System.currentTimeMillis() + configuredWaiting * 1000L : 0L;
        updateConfirmButtonState();
    }

    private void handleConfirm() {
        // Rechecks both conditions, so the callback never runs before acknowledgement and the end
        // of the countdown, whatever the button's state.
        if (!this.acknowledged || isWaiting()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The parent is set before the callback goes to minecraft.execute, so the callback runs
        // with this screen already replaced.
        minecraft.setScreen(this.parent);
        if (onConfirm != null) {
            minecraft.execute(onConfirm);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks on the box-plus-label strip toggle it; during the countdown such clicks
        // are consumed without toggling, so the box cannot be ticked early.
        if (button == 0 && isInsideCheckbox(mouseX, mouseY)) {
            if (isWaiting()) {
                return true;
            }
            this.acknowledged = !this.acknowledged;
            updateConfirmButtonState();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void tick() {
        super.tick();
        // Polled every tick so the confirm button turns active by itself once the countdown
        // reaches zero.
        updateConfirmButtonState();
    }

    private boolean isInsideCheckbox(double mouseX, double mouseY) {
        int totalWidth = this.checkboxSize + 6 + this.checkboxTextWidth;
        // The hit area is as tall as the larger of the box size and one text line plus 2.
        int hitHeight = Math.max(this.checkboxSize, this.font.lineHeight + 2);
        return mouseX >= checkboxX && mouseX < checkboxX + totalWidth && mouseY >= checkboxY && mouseY < checkboxY + hitHeight;
    }

    private List<FormattedCharSequence> wrapTip(int maxWidth) {
        return DlcTextFormatter.splitMultiline(this.font, this.tip, maxWidth);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0101010);

        int remaining = getRemainingSeconds();
        if (remaining > 0) {
            Component remainingText = Component.translatable("dlc_manager.alarm.remaining", remaining);
            int x = this.width - this.font.width(remainingText) - 10;
            guiGraphics.drawString(this.font, remainingText, x, 10, 0xE6E6E6, false);
        }

        int centerX = this.width / 2;

        int titleY = 36;
        Component title = Component.translatable("dlc_manager.alarm.title").withStyle(style -> style.withBold(true).withColor(0xFF5555));
        float titleScale = 1.25f;
        guiGraphics.pose().pushPose();
        guiGraphics.pose().scale(titleScale, titleScale, 1f);
        // Scaling the pose also scales coordinates, so the position is divided by the scale; a
        // centerX of 200 becomes 160, and y 36 becomes 29 after rounding 28.8.
        guiGraphics.drawCenteredString(this.font, title, Math.round(centerX / titleScale), Math.round(titleY / titleScale), 0xFF5555);
        guiGraphics.pose().popPose();

        int lineHeight = this.font.lineHeight + 2;
        // Each line takes lineHeight plus 2, but the last gap is dropped; with a 9-pixel font and
        // 3 lines this gives 3*11-2 = 31.
        int tipTotalHeight = tipLines.isEmpty() ? 0 : tipLines.size() * lineHeight - 2;
        int tipAreaTop = 72;
        int tipAreaBottom = this.checkboxY - 12;
        int tipAreaCenter = (tipAreaTop + tipAreaBottom) / 2;
        // The tip block is centred between y 72 and 12 pixels above the checkbox but never starts
        // above 72; any lines that would cross the bottom are dropped by the break below.
        int tipY = Math.max(tipAreaTop, tipAreaCenter - tipTotalHeight / 2);
        for (FormattedCharSequence line : tipLines) {
            if (tipY + this.font.lineHeight > tipAreaBottom) {
                break;
            }
            guiGraphics.drawCenteredString(this.font, line, centerX, tipY, 0xE6E6E6);
            tipY += lineHeight;
        }

        boolean waiting = remaining > 0;

        // The outline is grey while waiting, green when ticked and light grey otherwise; it is
        // drawn as a dark fill plus four 1-pixel edges.
        int boxColor = waiting ? 0xFF777777 : (this.acknowledged ? 0xFF66FF66 : 0xFFB0B0B0);
        guiGraphics.fill(this.checkboxX, this.checkboxY, this.checkboxX + this.checkboxSize, this.checkboxY + this.checkboxSize, 0xFF111111);
        guiGraphics.fill(this.checkboxX, this.checkboxY, this.checkboxX + this.checkboxSize, this.checkboxY + 1, boxColor);
        guiGraphics.fill(this.checkboxX, this.checkboxY + this.checkboxSize - 1, this.checkboxX + this.checkboxSize, this.checkboxY + this.checkboxSize, boxColor);
        guiGraphics.fill(this.checkboxX, this.checkboxY, this.checkboxX + 1, this.checkboxY + this.checkboxSize, boxColor);
        guiGraphics.fill(this.checkboxX + this.checkboxSize - 1, this.checkboxY, this.checkboxX + this.checkboxSize, this.checkboxY + this.checkboxSize, boxColor);
        if (this.acknowledged) {
            int innerPadding = 3;
            guiGraphics.fill(this.checkboxX + innerPadding, this.checkboxY + innerPadding, this.checkboxX + this.checkboxSize - innerPadding,
                    this.checkboxY + this.checkboxSize - innerPadding, 0xFF66FF66);
        }
        guiGraphics.drawString(this.font, Component.translatable("dlc_manager.alarm.read_ack"),
                this.checkboxX + this.checkboxSize + 6, this.checkboxY + (this.checkboxSize - this.font.lineHeight) / 2,
                waiting ? 0xA0A0A0 : 0xE6E6E6, false);

        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    private int getRemainingSeconds() {
        if (this.waitEndMillis <= 0) {
            return 0;
        }
        long remaining = this.waitEndMillis - System.currentTimeMillis();
        if (remaining <= 0) {
            return 0;
        }
        // Rounds up, so 1500 ms left shows as 2 and any time above zero shows at least 1.
        return (int) Math.ceil(remaining / 1000.0);
    }

    private boolean isWaiting() {
        return getRemainingSeconds() > 0;
    }

    private void updateConfirmButtonState() {
        if (this.confirmButton != null) {
            this.confirmButton.active = this.acknowledged && !isWaiting();
        }
    }

    @Override
    public void onClose() {
        // Closing returns to the parent without running the callback.
        Minecraft.getInstance().setScreen(parent);
    }
}
