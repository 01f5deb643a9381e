// Stand-in for Mojang brigadier's com.mojang.brigadier.CommandDispatcher: a small working command tree and parser.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses the line word by word through the tree (literals first, then arguments), checking each
     * node's requirement, and runs the command of the last node, returning its result.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data",
                            reader.getCursor());
                }
                reader.skip();
                if (!reader.canRead()) {
                    break;
                }
            }
            node = step(node, reader, source, arguments);
        }
        if (node == root || node.getCommand() == null) {
            throw reader.error("Unknown or incomplete command", reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    private CommandNode<S> step(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readWord();
        reader.setCursor(start);
        CommandNode<S> literal = node.getChild(word);
        boolean denied = false;
        if (literal instanceof LiteralCommandNode<S>) {
            if (literal.canUse(source)) {
                reader.setCursor(start + word.length());
                return literal;
            }
            // Brigadier skips a literal the source can't use and tries no argument siblings, so it
            // fails as unknown; here the argument children are tried next, then a permission error
            // is raised.
            denied = true;
        }
        CommandSyntaxException argumentError = null;
        // The first argument child that parses wins, in insertion order; Brigadier parses every
        // usable one and ranks the results.
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !argument.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            try {
                Object value = argument.getType().parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data",
                            reader.getCursor());
                }
                arguments.put(argument.getName(), value);
                return argument;
            } catch (CommandSyntaxException e) {
                if (argumentError == null) {
                    argumentError = e;
                }
            }
        }
        reader.setCursor(start);
        if (denied) {
            throw reader.error("You do not have permission to use '" + word + "'", start);
        }
        if (argumentError != null) {
            throw argumentError;
        }
        throw reader.error(node == root ? "Unknown command '" + word + "'"
                : "Unknown or incomplete command: nothing matches '" + word + "'", start);
    }
}
