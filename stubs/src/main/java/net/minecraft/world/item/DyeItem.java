// Stand-in for Minecraft's net.minecraft.world.item.DyeItem: only what the mod calls.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> BY_COLOR = new EnumMap<>(DyeColor.class);
    private final DyeColor dyeColor;

    public DyeItem(DyeColor dyeColor, Properties properties) {
        super(properties);
        this.dyeColor = dyeColor;
        BY_COLOR.put(dyeColor, this);
    }

    public static DyeItem byColor(DyeColor color) {
        Items.AIR.asItem(); // the dye items are made (and registered) with the other Items
        return BY_COLOR.get(color);
    }
}
