// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a text field with real value, cursor and keys.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    @Nullable
    private Component hint;
    @Nullable
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange(value);
    }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) {
            value = value.substring(0, max);
            cursorPos = Math.min(cursorPos, max);
            onValueChange(value);
        }
    }

    /** Inserts text at the cursor, as typing does. */
    public void insertText(String text) {
        // Text is not filtered here, so control characters and section signs pass; Minecraft's
        // EditBox strips them and replaces any selection.
        String room = text.substring(0, Math.min(text.length(), Math.max(0, maxLength - value.length())));
        if (room.isEmpty()) return;
        value = value.substring(0, cursorPos) + room + value.substring(cursorPos);
        cursorPos += room.length();
        onValueChange(value);
    }

    /** Deletes |count| characters before (negative) or after (positive) the cursor. */
    public void deleteChars(int count) {
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) return;
        value = value.substring(0, from) + value.substring(to);
        cursorPos = from;
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        if (c < ' ' || c == 127 || c == '\u00a7') return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only these six keys act here; Minecraft also selects with Shift, moves and deletes by
        // word with Ctrl, and handles select-all, copy, cut and paste.
        switch (keyCode) {
            case 259 -> deleteChars(-1); // backspace
            case 261 -> deleteChars(1); // delete
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1); // right
            case 263 -> cursorPos = Math.max(0, cursorPos - 1); // left
            case 268 -> cursorPos = 0; // home
            case 269 -> cursorPos = value.length(); // end
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // The column comes from a fixed glyph width here; Minecraft measures the drawn text.
        int at = (int) ((mouseX - getX() - 4) / Font.GLYPH_WIDTH);
        cursorPos = Math.max(0, Math.min(value.length(), at));
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int textY = getY() + (height - 8) / 2;
        if (!value.isEmpty()) {
            g.drawString(font, value, getX() + 4, textY, 0xE0E0E0, true);
        } else if (hint != null && !isFocused()) {
            g.drawString(font, hint, getX() + 4, textY, 0x707070, true);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
