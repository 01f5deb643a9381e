// Stand-in for Minecraft's net.minecraft.network.chat.Style: only what the mod calls (a colour).
package net.minecraft.network.chat;

import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null);

    @Nullable
    private final TextColor color;

    private Style(@Nullable TextColor color) {
        this.color = color;
    }

    public Style withColor(int rgb) {
        return new Style(TextColor.fromRgb(rgb));
    }

    public Style applyFormat(ChatFormatting format) {
        // Ignores non-colour formats; Minecraft applies bold, italic and the like, and RESET
        // clears the style.
        return format.isColor() ? new Style(TextColor.fromLegacyFormat(format)) : this;
    }

    public boolean isEmpty() {
        return color == null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(color);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + "}";
    }
}
