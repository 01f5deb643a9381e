// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart: a named bone tree with a pose.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;

/**
 * Holds no cubes and cannot render, unlike Minecraft's ModelPart, so only the pose and child
 * lookup act here.
 */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) {
        this.children = new LinkedHashMap<>(children);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** Stand-in: the names of the switched-off parts under this one (not looking inside those). */
    public List<String> hiddenChildren() {
        List<String> hidden = new ArrayList<>();
        children.forEach((name, child) -> {
            if (child.visible) hidden.addAll(child.hiddenChildren());
            else hidden.add(name);
        });
        return hidden;
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }
}
