// Stand-in for Minecraft's net.minecraft.world.entity.ai.Brain: only what the mod calls.
package net.minecraft.world.entity.ai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public class Brain<E extends LivingEntity> {
    // No AI runs here, so no behaviour is ever added; the list is what removeAllBehaviors empties.
    private final List<Object> behaviors = new ArrayList<>();

    public void removeAllBehaviors() {
        behaviors.clear();
    }
}
