// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a typed key for item data.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
