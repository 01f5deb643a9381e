// Stand-in for Minecraft's net.minecraft.core.IdMapper: a plain two-way id map.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.annotation.Nullable;

public class IdMapper<T> implements IdMap<T> {
    private final Map<T, Integer> tToId = new IdentityHashMap<>();
    private final List<T> idToT = new ArrayList<>();
    private int nextId;

    public IdMapper() {
    }

    public void addMapping(T value, int id) {
        tToId.put(value, id);
        while (idToT.size() <= id) idToT.add(null);
        idToT.set(id, value);
        if (nextId <= id) nextId = id + 1;
    }

    public void add(T value) {
        addMapping(value, nextId);
    }

    @Override
    public int getId(T value) {
        Integer id = tToId.get(value);
        return id == null ? DEFAULT : id;
    }

    @Override
    @Nullable
    public T byId(int id) {
        return id >= 0 && id < idToT.size() ? idToT.get(id) : null;
    }

    @Override
    public int size() {
        return tToId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return idToT.stream().filter(Objects::nonNull).iterator();
    }
}
