// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainerRO: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    void getAll(Consumer<T> consumer);

    PalettedContainer<T> recreate();
}
