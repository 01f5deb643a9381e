// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a shape made of boxes (no voxel math here).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public abstract class VoxelShape {
    protected VoxelShape() {
    }

    public abstract List<AABB> toAabbs();

    public boolean isEmpty() {
        return toAabbs().isEmpty();
    }
}
