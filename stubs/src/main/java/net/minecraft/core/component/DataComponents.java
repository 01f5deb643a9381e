// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: only what the mod calls.
package net.minecraft.core.component;

import net.minecraft.world.item.component.ResolvableProfile;

public class DataComponents {
    /**
     * Unlike Minecraft, this type is never registered anywhere.
     */
    public static final DataComponentType<ResolvableProfile> PROFILE = named("profile");

    private static <T> DataComponentType<T> named(String name) {
        return new DataComponentType<>() {
            @Override
            public String toString() {
                return "minecraft:" + name;
            }
        };
    }
}
