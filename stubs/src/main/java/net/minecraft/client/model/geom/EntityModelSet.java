// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet: passed on only.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
