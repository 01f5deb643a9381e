// Stand-in for Minecraft's net.minecraft.world.level.entity.PersistentEntitySectionManager: only what the mod calls.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * The entities of a level, by UUID and by id. Entities that became removed are dropped (and
 * reported to the callback) when next looked at.
 */
public class PersistentEntitySectionManager<T extends EntityAccess> {
    private final LevelCallback<T> callbacks;
    private final Map<UUID, T> byUuid = new LinkedHashMap<>();
    private final Map<Integer, T> byId = new HashMap<>();

    public PersistentEntitySectionManager(LevelCallback<T> callbacks) {
        this.callbacks = callbacks;
    }

    /** Adds an entity; false when one with its UUID is already here. */
    public boolean addNewEntity(T entity) {
        return addNewEntityWithoutEvent(entity);
    }

    /** As addNewEntity; NeoForge's variant that fires no join event (the level fires it, not this). */
    public boolean addNewEntityWithoutEvent(T entity) {
        T present;
        synchronized (this) {
            present = byUuid.get(entity.getUUID());
            if (present != null && !present.isRemoved()) return false;
            if (present != null) drop(present);
            byUuid.put(entity.getUUID(), entity);
            byId.put(entity.getId(), entity);
        }
        if (present != null) callbacks.onTrackingEnd(present);
        callbacks.onTrackingStart(entity);
        return true;
    }

    private void drop(T entity) {
        byUuid.remove(entity.getUUID(), entity);
        byId.remove(entity.getId(), entity);
    }

    public void remove(T entity) {
        boolean had;
        synchronized (this) {
            had = byUuid.get(entity.getUUID()) == entity;
            if (had) drop(entity);
        }
        if (had) callbacks.onTrackingEnd(entity);
    }

    @Nullable
    public T get(UUID uuid) {
        T entity;
        synchronized (this) {
            entity = byUuid.get(uuid);
        }
        return live(entity);
    }

    @Nullable
    public T get(int id) {
        T entity;
        synchronized (this) {
            entity = byId.get(id);
        }
        return live(entity);
    }

    @Nullable
    private T live(@Nullable T entity) {
        if (entity != null && entity.isRemoved()) {
            remove(entity);
            return null;
        }
        return entity;
    }

    /** Every entity still in the level. */
    public List<T> getAll() {
        purge();
        synchronized (this) {
            return new ArrayList<>(byUuid.values());
        }
    }

    public int count() {
        return getAll().size();
    }

    /** Drops entities that were removed since last looked at. */
    public void purge() {
        List<T> gone = new ArrayList<>();
        synchronized (this) {
            for (Iterator<T> it = byUuid.values().iterator(); it.hasNext(); ) {
                T e = it.next();
                if (e.isRemoved()) {
                    it.remove();
                    byId.remove(e.getId(), e);
                    gone.add(e);
                }
            }
        }
        for (T e : gone) callbacks.onTrackingEnd(e);
    }
}
