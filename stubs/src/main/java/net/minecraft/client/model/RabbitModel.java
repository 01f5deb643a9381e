// Stand-in for Minecraft's net.minecraft.client.model.RabbitModel: the head parts (mixin target).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.animal.Rabbit;

public class RabbitModel<T extends Rabbit> extends EntityModel<T> {
    private final ModelPart head;
    private final ModelPart rightEar;
    private final ModelPart leftEar;
    private final ModelPart nose;

    public RabbitModel(ModelPart root) {
        // Only head parts are kept, not Minecraft's body, legs and tail.
        this.parts = root;
        this.head = root.getChild("head");
        this.rightEar = root.getChild("right_ear");
        this.leftEar = root.getChild("left_ear");
        this.nose = root.getChild("nose");
    }
}
