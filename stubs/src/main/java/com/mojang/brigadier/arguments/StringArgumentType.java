// Stand-in for Mojang brigadier's com.mojang.brigadier.arguments.StringArgumentType: only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** One word: everything up to the next space. */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** The rest of the line, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text;
        if (greedy) {
            text = reader.getRemaining();
            reader.setCursor(reader.getString().length());
        } else {
            // Brigadier's word accepts only letters, digits and _-.+; this one reads up to a
            // space.
            text = reader.readWord();
        }
        // Brigadier returns empty text instead of throwing.
        if (text.isEmpty()) {
            throw reader.error("Expected a " + (greedy ? "text" : "word"), start);
        }
        return text;
    }
}
