// Stand-in for Mojang brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a readable parse or run error.
package com.mojang.brigadier.exceptions;

import javax.annotation.Nullable;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    @Nullable
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, @Nullable String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, and when the input is known, where in it: {@code ... at position 5: simp <--[HERE]}. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return rawMessage;
        }
        int at = Math.min(cursor, input.length());
        // Brigadier shows only the last 10 characters before the cursor, after "...".
        return rawMessage + " at position " + at + ": " + input.substring(0, at) + "<--[HERE]";
    }
}
