// Stand-in for Minecraft's net.minecraft.world.level.lighting.LayerLightEventListener: only what the mod calls.
package net.minecraft.world.level.lighting;

import javax.annotation.Nullable;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    @Nullable
    DataLayer getDataLayerData(SectionPos pos);
}
