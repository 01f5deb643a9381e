// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockStateParser: only what the mod calls.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateParser {
    private BlockStateParser() {
    }

    /**
     * Parses {@code namespace:id} with an optional {@code [prop=value,...]} list (and, when allowed, a
     * trailing {@code {...}}, which is ignored) against the lookup, and returns that block's state with
     * those properties (the default state when none are given).
     */
    public static BlockResult parseForBlock(HolderLookup<Block> lookup, String input, boolean allowNbt)
            throws CommandSyntaxException {
        int end = input.length();
        int bracket = input.indexOf('[');
        int brace = input.indexOf('{');
        if (bracket >= 0) {
            end = bracket;
        }
        if (brace >= 0 && brace < end) {
            end = brace;
        }
        String id = input.substring(0, end);
        ResourceLocation key = id.isEmpty() ? null : ResourceLocation.tryParse(id);
        if (key == null) {
            throw new CommandSyntaxException("Invalid block id '" + id + "'", input, 0);
        }
        Block block = lookup.get(ResourceKey.create(Registries.BLOCK, key))
                .orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + id + "'", input, 0))
                .value();
        Map<String, String> properties = new LinkedHashMap<>();
        int at = end;
        if (at < input.length() && input.charAt(at) == '[') {
            int close = input.indexOf(']', at);
            if (close < 0) {
                throw new CommandSyntaxException("Expected ']' to close the block properties", input, input.length());
            }
            String list = input.substring(at + 1, close);
            if (!list.isBlank()) {
                for (String prop : list.split(",", -1)) {
                    int eq = prop.indexOf('=');
                    String name = eq < 0 ? "" : prop.substring(0, eq).trim();
                    String value = eq < 0 ? "" : prop.substring(eq + 1).trim();
                    if (name.isEmpty() || value.isEmpty()) {
                        throw new CommandSyntaxException("Expected property=value, found '" + prop + "'", input, at + 1);
                    }
                    if (properties.put(name, value) != null) {
                        throw new CommandSyntaxException("Property '" + name + "' given twice", input, at + 1);
                    }
                }
            }
            at = close + 1;
        }
        // Any text from '{' to a final '}' passes here without being parsed; Minecraft reads it as
        // SNBT and rejects malformed data.
        if (at < input.length() && (!allowNbt || input.charAt(at) != '{' || !input.endsWith("}"))) {
            throw new CommandSyntaxException("Unexpected trailing data '" + input.substring(at) + "'", input, at);
        }
        // Names and values are not checked against the block here but handed on as text; Minecraft
        // rejects a property the block lacks or a value it cannot take.
        return new BlockResult(properties.isEmpty() ? block.defaultBlockState() : block.withProperties(properties));
    }

    /** The state as {@code namespace:id[prop=value,...]} (no brackets when it has no properties). */
    public static String serialize(BlockState state) {
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        Map<String, String> values = state.getValues();
        if (values.isEmpty()) {
            return id;
        }
        return id + values.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(",", "[", "]"));
    }

    public record BlockResult(BlockState blockState) {
    }
}
