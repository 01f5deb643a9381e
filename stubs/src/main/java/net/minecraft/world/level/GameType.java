// Stand-in for Minecraft's net.minecraft.world.level.GameType: only what the mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;

public enum GameType {
    SURVIVAL(0, "survival"),
    CREATIVE(1, "creative"),
    ADVENTURE(2, "adventure"),
    SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Nullable
    public static GameType byName(String name, @Nullable GameType fallback) {
        for (GameType type : values()) {
            if (type.name.equals(name)) return type;
        }
        return fallback;
    }
}
