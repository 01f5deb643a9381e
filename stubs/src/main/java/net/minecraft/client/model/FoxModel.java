// Stand-in for Minecraft's net.minecraft.client.model.FoxModel: the head part and the rest, from the root's children.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.animal.Fox;

public class FoxModel<T extends Fox> extends AgeableListModel<T> {
    public final ModelPart head;
    private final ModelPart body;

    public FoxModel(ModelPart root) {
        this.parts = root;
        this.head = root.getChild("head");
        this.body = root.getChild("body");
    }

    @Override
    protected Iterable<ModelPart> headParts() {
        return List.of(head);
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        // Only the body; Minecraft also lists the legs.
        return List.of(body);
    }
}
