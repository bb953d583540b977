/*
 * Builds a form for creating or editing a DLC server entry, with name, host, port and password
 * boxes stacked mid-screen above Save and Cancel buttons. An existing entry prefills the boxes
 * from its set fields; a new one only gets the configured server port. Save stays disabled while
 * the host is blank, rechecked every frame. Saving writes trimmed values into the entry, passes it
 * to the callback and returns to the parent screen; Cancel returns without touching the entry.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerEditScreen extends Screen {

    private final Screen parent;
    /**
     * When null, a new entry is created on save; otherwise this same object is changed in place
     * before the callback runs.
     */
    private final DlcServerEntry editing;
    private final Consumer<DlcServerEntry> onSave;

    private EditBox nameField;
    private EditBox hostField;
    private EditBox portField;
    private EditBox passwordField;
    private Button saveButton;
    private Button cancelButton;

    public DlcServerEditScreen(Screen parent, DlcServerEntry editing, Consumer<DlcServerEntry> onSave) {
        super(Component.translatable("dlc_manager.server.edit_title"));
        this.parent = parent;
        this.editing = editing;
        this.onSave = onSave;
    }

    @Override
    protected void init() {
        // The width is capped at 260 but shrinks to leave 20 pixels each side, so a 200-wide
        // window gives 160-wide boxes starting at x=20.
        int fieldWidth = Math.min(260, width - 40);
        int fieldHeight = 18;
        int centerX = width / 2;
        // Boxes start 60 above centre and step 22 down, placing them at offsets -60, -38, -16 and
        // +6, clear of the title at -90 and the buttons at +40.
        int startY = height / 2 - 60;
        int gap = 22;

        nameField = new EditBox(font, centerX - fieldWidth / 2, startY, fieldWidth, fieldHeight, Component.empty());
        hostField = new EditBox(font, centerX - fieldWidth / 2, startY + gap, fieldWidth, fieldHeight, Component.empty());
        portField = new EditBox(font, centerX - fieldWidth / 2, startY + gap * 2, fieldWidth, fieldHeight, Component.empty());
        passwordField = new EditBox(font, centerX - fieldWidth / 2, startY + gap * 3, fieldWidth, fieldHeight, Component.empty());

        if (editing != null) {
            if (editing.name != null) nameField.setValue(editing.name);
            if (editing.host != null) hostField.setValue(editing.host);
            // A port of zero or less counts as unset and leaves the box empty instead of showing
            // 0.
            if (editing.port > 0) portField.setValue(String.valueOf(editing.port));
            if (editing.password != null) passwordField.setValue(editing.password);
        } else {
            portField.setValue(String.valueOf(DlcPathConfig.getServerPort()));
        }

        addRenderableWidget(nameField);
        addRenderableWidget(hostField);
        addRenderableWidget(portField);
        addRenderableWidget(passwordField);

        int buttonWidth = 90;
        int buttonHeight = 20;
        int buttonY = height / 2 + 40;

        saveButton = Button.builder(Component.translatable("dlc_manager.server.save"), btn -> handleSave())
            .bounds(centerX - buttonWidth - 6, buttonY, buttonWidth, buttonHeight)
            .build();
        cancelButton = Button.builder(Component.translatable("gui.cancel"), btn -> Minecraft.getInstance().setScreen(parent))
            .bounds(centerX + 6, buttonY, buttonWidth, buttonHeight)
            .build();

        addRenderableWidget(saveButton);
        addRenderableWidget(cancelButton);

        // Runs after both buttons exist so Save starts disabled for a blank host; earlier calls do
        // nothing because saveButton is still null.
        updateSaveButtonState();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = width / 2;
        guiGraphics.drawCenteredString(font, getTitle(), centerX, height / 2 - 90, 0xFFFFFF);

        drawFieldLabel(guiGraphics, "dlc_manager.server.name", nameField);
        drawFieldLabel(guiGraphics, "dlc_manager.server.host", hostField);
        drawFieldLabel(guiGraphics, "dlc_manager.server.port", portField);
        drawFieldLabel(guiGraphics, "dlc_manager.server.password", passwordField);

        updateSaveButtonState();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Each box gets the key in turn and the first that consumes it ends the chain; only
        // unconsumed keys reach the screen's default handling.
        if (nameField.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (hostField.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (portField.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (passwordField.keyPressed(keyCode, scanCode, modifiers)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (nameField.charTyped(codePoint, modifiers)) return true;
        if (hostField.charTyped(codePoint, modifiers)) return true;
        if (portField.charTyped(codePoint, modifiers)) return true;
        if (passwordField.charTyped(codePoint, modifiers)) return true;
        return super.charTyped(codePoint, modifiers);
    }

    private void drawFieldLabel(GuiGraphics guiGraphics, String key, EditBox field) {
        int labelWidth = font.width(Component.translatable(key));
        // Labels sit right-aligned 8 pixels left of their box, clamped to x=8 so a long label on a
        // narrow window stays on screen, possibly overlapping the box.
        int x = field.getX() - labelWidth - 8;
        if (x < 8) x = 8;
        // Centres the text vertically; an 18-high box with a 9-pixel line height gives an offset
        // of (18-9)/2 = 4 with integer division.
        int y = field.getY() + (field.getHeight() - font.lineHeight) / 2;
        guiGraphics.drawString(font, Component.translatable(key), x, y, 0xC8C8C8, false);
    }

    private void updateSaveButtonState() {
        if (saveButton != null) {
            // Only the host is required; name, port and password may be left blank.
            saveButton.active = hostField != null && !hostField.getValue().isBlank();
        }
    }

    private void handleSave() {
        DlcServerEntry entry = editing == null ? new DlcServerEntry() : editing;
        entry.name = nameField.getValue().trim();
        entry.host = hostField.getValue().trim();
        entry.password = passwordField.getValue().trim();
        // Every save marks the entry as TCP, whatever it held before.
        entry.useTcp = true;

        // The configured port is the fallback: empty or non-numeric text such as "abc" saves it,
        // while "25565" is stored as 25565, and numbers like 0 or 99999 are stored as typed.
        int port = DlcPathConfig.getServerPort();
        try {
            port = Integer.parseInt(portField.getValue().trim());
        } catch (NumberFormatException ignored) {
            // invalid input keeps the configured default port
        }
        entry.port = port;

        if (onSave != null) {
            onSave.accept(entry);
        }
        // The parent is restored only after the callback, so onSave runs while this screen is
        // still showing.
        Minecraft.getInstance().setScreen(parent);
    }
}
