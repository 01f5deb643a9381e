// Stand-in for Minecraft's net.minecraft.core.IdMap: values with int ids.
package net.minecraft.core;

import javax.annotation.Nullable;

public interface IdMap<T> extends Iterable<T> {
    int DEFAULT = -1;

    int getId(T value);

    @Nullable
    T byId(int id);

    int size();
}
