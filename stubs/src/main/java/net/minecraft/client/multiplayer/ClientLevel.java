// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the world as this client knows it.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
    }

    /** The server sent this entity. */
    public void addEntity(Entity entity) {
        // A same id replaces the old entity unremoved; Minecraft discards the old one first.
        entities.put(entity.getId(), entity);
    }

    /** The server removed this entity. */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = entities.remove(id);
        if (entity != null) entity.remove(reason);
    }

    @Override
    @Nullable
    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities.values();
    }

    @Override
    protected Iterable<? extends Entity> entitiesForLookup() {
        return entities.values();
    }
}
