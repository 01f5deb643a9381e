// Stand-in for Minecraft's net.minecraft.world.item.DyeColor: only what the mod calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;

public enum DyeColor {
    WHITE("white"), ORANGE("orange"), MAGENTA("magenta"), LIGHT_BLUE("light_blue"), YELLOW("yellow"),
    LIME("lime"), PINK("pink"), GRAY("gray"), LIGHT_GRAY("light_gray"), CYAN("cyan"), PURPLE("purple"),
    BLUE("blue"), BROWN("brown"), GREEN("green"), RED("red"), BLACK("black");

    private final String name;

    /**
     * Each colour keeps only its name here; the game's DyeColor also carries texture, map,
     * firework and text colours.
     */
    DyeColor(String name) {
        this.name = name;
    }

    public int getId() {
        return ordinal();
    }

    public String getName() {
        return name;
    }

    public static DyeColor byId(int id) {
        DyeColor[] colors = values();
        return id >= 0 && id < colors.length ? colors[id] : WHITE;
    }

    @Nullable
    public static DyeColor byName(String name, @Nullable DyeColor fallback) {
        for (DyeColor color : values()) {
            if (color.name.equals(name)) return color;
        }
        return fallback;
    }

    @Override
    public String toString() {
        return name;
    }
}
