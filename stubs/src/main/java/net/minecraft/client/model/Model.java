// Stand-in for Minecraft's net.minecraft.client.model.Model: base of the models, nothing drawn.
package net.minecraft.client.model;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.ModelPart;

public abstract class Model {
    /** Stand-in: the part tree the model was built from, if it keeps one. */
    @Nullable
    protected ModelPart parts;

    /** Stand-in: the names of the parts a frame leaves out now (switched off). */
    public List<String> hiddenParts() {
        return parts == null ? List.of() : parts.hiddenChildren();
    }
}
