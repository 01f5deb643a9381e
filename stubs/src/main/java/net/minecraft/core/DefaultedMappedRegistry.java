// Stand-in for Minecraft's net.minecraft.core.DefaultedMappedRegistry: a MappedRegistry with a default entry.
package net.minecraft.core;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id == null ? defaultKey : id;
    }

    /** The entry, or the default entry (null only while the default is not registered yet). */
    @Override
    public T get(@Nullable ResourceLocation id) {
        T value = super.get(id);
        return value == null ? super.get(defaultKey) : value;
    }

    @Override
    public java.util.Optional<T> getOptional(@Nullable ResourceLocation id) {
        return java.util.Optional.ofNullable(id == null ? null : super.get(id));
    }

    @Override
    public T byId(int id) {
        T value = super.byId(id);
        return value == null ? super.get(defaultKey) : value;
    }
}
