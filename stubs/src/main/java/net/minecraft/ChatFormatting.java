// Stand-in for Minecraft's net.minecraft.ChatFormatting: only what the mod calls.
package net.minecraft;

import javax.annotation.Nullable;

public enum ChatFormatting {
    AQUA("aqua", 0x55FFFF),
    RED("red", 0xFF5555),
    LIGHT_PURPLE("light_purple", 0xFF55FF),
    YELLOW("yellow", 0xFFFF55),
    WHITE("white", 0xFFFFFF),
    GRAY("gray", 0xAAAAAA),
    GREEN("green", 0x55FF55),
    GOLD("gold", 0xFFAA00);

    private final String name;
    private final Integer color;

    ChatFormatting(String name, @Nullable Integer color) {
        this.name = name;
        this.color = color;
    }

    public boolean isColor() {
        return color != null;
    }

    @Nullable
    public Integer getColor() {
        return color;
    }

    /**
     * Gives the lowercase name here, unlike Minecraft, where toString gives the section-sign
     * formatting code.
     */
    @Override
    public String toString() {
        return name;
    }
}
