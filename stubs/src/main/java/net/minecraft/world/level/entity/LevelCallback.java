// Stand-in for Minecraft's net.minecraft.world.level.entity.LevelCallback: only what the mod calls.
package net.minecraft.world.level.entity;

public interface LevelCallback<T> {
    void onTrackingStart(T entity);

    void onTrackingEnd(T entity);
}
