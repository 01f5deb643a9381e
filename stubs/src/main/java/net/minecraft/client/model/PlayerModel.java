// Stand-in for Minecraft's net.minecraft.client.model.PlayerModel: the head part, for the player renderers.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends EntityModel<T> implements HeadedModel {
    public final ModelPart head;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        this.parts = root;
        // Only the head is kept, not Minecraft's other body parts.
        this.head = root.getChild("head");
        this.slim = slim;
    }

    @Override
    public ModelPart getHead() {
        return head;
    }
}
