// Stand-in for Minecraft's net.minecraft.client.model.Model: base of the models, nothing drawn.
package net.minecraft.client.model;

public abstract class Model {
}
