// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: the empty shape, the full block and single boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = create(List.of());
    private static final VoxelShape BLOCK = create(new AABB(0, 0, 0, 1, 1, 1));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape create(AABB box) {
        // A flat box still gives a non-empty shape, where Minecraft returns empty().
        return create(List.of(box));
    }

    private static VoxelShape create(List<AABB> boxes) {
        return new VoxelShape() {
            @Override
            public List<AABB> toAabbs() {
                return boxes;
            }
        };
    }
}
