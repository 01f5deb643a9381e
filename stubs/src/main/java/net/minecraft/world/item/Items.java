// Stand-in for Minecraft's net.minecraft.world.item.Items: only the items the mod names (and the dyes).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item AIR = register("air");
    public static final Item BARRIER = register("barrier");
    public static final Item BONE = register("bone");
    public static final Item CARVED_PUMPKIN = register("carved_pumpkin");
    public static final Item CHEST = register("chest");
    public static final Item COMMAND_BLOCK = register("command_block");
    public static final Item COMPARATOR = register("comparator");
    public static final Item COMPASS = register("compass");
    public static final Item DIAMOND = register("diamond");
    public static final Item EGG = register("egg");
    public static final Item EMERALD = register("emerald");
    public static final Item ENDER_EYE = register("ender_eye");
    public static final Item GOAT_HORN = register("goat_horn");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item JUKEBOX = register("jukebox");
    public static final Item NAME_TAG = register("name_tag");
    public static final Item NOTE_BLOCK = register("note_block");
    public static final Item OAK_STAIRS = register("oak_stairs");
    public static final Item PLAYER_HEAD = register("player_head");
    public static final Item POPPY = register("poppy");
    public static final Item REDSTONE = register("redstone");
    public static final Item RED_BED = register("red_bed");
    public static final Item SLIME_BALL = register("slime_ball");
    public static final Item WATER_BUCKET = register("water_bucket");
    public static final Item WOLF_SPAWN_EGG = register("wolf_spawn_egg");

    static {
        // DyeItem.byColor hands these out.
        for (DyeColor color : DyeColor.values()) {
            register(color.getName() + "_dye", new DyeItem(color, new Item.Properties()));
        }
        // The items the shop's hats name (a hat is worn by item id).
        for (String hat : new String[] {"jack_o_lantern", "golden_helmet", "cake", "melon", "tnt", "bell", "lantern",
                "red_mushroom", "sunflower", "creeper_head", "dragon_head", "skeleton_skull", "slime_block", "beacon"}) {
            register(hat);
        }
    }

    private static Item register(String path) {
        return register(path, new Item(new Item.Properties()));
    }

    private static Item register(String path, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(path), item);
    }
}
