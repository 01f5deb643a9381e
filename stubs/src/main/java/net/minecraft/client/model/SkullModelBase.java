// Stand-in for Minecraft's net.minecraft.client.model.SkullModelBase: a skull model, nothing drawn.
package net.minecraft.client.model;

public abstract class SkullModelBase extends Model {
}
