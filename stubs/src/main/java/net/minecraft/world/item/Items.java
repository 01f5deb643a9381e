// Stand-in for Minecraft's net.minecraft.world.item.Items: only the items the mod names (and the dyes).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = register("air");
    public static final Item BARRIER = register("barrier");
    public static final Item BONE = register("bone");
    public static final Item CARVED_PUMPKIN = register("carved_pumpkin", Blocks.CARVED_PUMPKIN);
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
    public static final Item PLAYER_HEAD = register("player_head", Blocks.PLAYER_HEAD);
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
        // The items the shop's hats name (a hat is worn by item id): the skulls and the blocks with full block
        // models as block items; the flat ones (some are blocks in the game, with flat item models) as plain items.
        register("creeper_head", Blocks.CREEPER_HEAD);
        register("dragon_head", Blocks.DRAGON_HEAD);
        register("skeleton_skull", Blocks.SKELETON_SKULL);
        register("jack_o_lantern", Blocks.JACK_O_LANTERN);
        register("melon", Blocks.MELON);
        register("tnt", Blocks.TNT);
        register("slime_block", Blocks.SLIME_BLOCK);
        register("beacon", Blocks.BEACON);
        for (String hat : new String[] {"golden_helmet", "cake", "bell", "lantern", "red_mushroom", "sunflower"}) {
            register(hat);
        }
    }

    /**
     * Items made this way are plain Items even where the game uses a subclass: chest, note_block,
     * oak_stairs and red_bed, for instance, are BlockItems there, so an instanceof BlockItem check
     * answers differently in this stub.
     */
    private static Item register(String path) {
        return register(path, new Item(new Item.Properties()));
    }

    private static Item register(String path, Block block) {
        return register(path, new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String path, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(path), item);
    }
}
