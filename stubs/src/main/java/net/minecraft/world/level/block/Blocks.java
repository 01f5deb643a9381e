// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;

/** The blocks the mod, the item stand-ins and a host building a small world name. */
public final class Blocks {
    /** Registered once every block exists: the registries' first use fills Items, whose block items need them. */
    private static final Map<String, Block> MADE = new LinkedHashMap<>();
    public static final Block AIR = register("air", new AirBlock());
    public static final Block STONE = register("stone", new Block());
    public static final Block DIRT = register("dirt", new Block());
    public static final Block GRASS_BLOCK = register("grass_block", new Block());
    public static final Block OAK_PLANKS = register("oak_planks", new Block());
    /**
     * A plain Block with no properties here, unlike Minecraft's stairs, whose states carry facing,
     * half and shape.
     */
    public static final Block OAK_STAIRS = register("oak_stairs", new Block());
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER));
    public static final Block BARRIER = register("barrier", new Block());
    public static final Block CARVED_PUMPKIN = register("carved_pumpkin", new Block());
    public static final Block NOTE_BLOCK = register("note_block", new Block());
    public static final Block POPPY = register("poppy", new Block(false));
    /**
     * Chest, command block, comparator, jukebox and bed are generic BaseEntityBlocks here, keeping
     * only NBT, unlike Minecraft's own block classes.
     */
    public static final Block CHEST = register("chest", new BaseEntityBlock());
    public static final Block COMMAND_BLOCK = register("command_block", new BaseEntityBlock());
    public static final Block COMPARATOR = register("comparator", new BaseEntityBlock());
    public static final Block JUKEBOX = register("jukebox", new BaseEntityBlock());
    public static final Block RED_BED = register("red_bed", new BaseEntityBlock());
    public static final Block PLAYER_HEAD = register("player_head", new SkullBlock(SkullBlock.Types.PLAYER));
    // The hats that are blocks (the shop names them by item).
    public static final Block CREEPER_HEAD = register("creeper_head", new SkullBlock(SkullBlock.Types.CREEPER));
    public static final Block DRAGON_HEAD = register("dragon_head", new SkullBlock(SkullBlock.Types.DRAGON));
    public static final Block SKELETON_SKULL = register("skeleton_skull", new SkullBlock(SkullBlock.Types.SKELETON));
    public static final Block JACK_O_LANTERN = register("jack_o_lantern", new Block());
    public static final Block MELON = register("melon", new Block());
    public static final Block TNT = register("tnt", new Block());
    public static final Block SLIME_BLOCK = register("slime_block", new Block());
    public static final Block BEACON = register("beacon", new Block());

    static {
        MADE.forEach((path, block) ->
                Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(path), block));
    }

    private Blocks() {
    }

    private static Block register(String path, Block block) {
        MADE.put(path, block);
        return block;
    }
}
