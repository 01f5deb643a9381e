// Stand-in for Mojang brigadier's com.mojang.brigadier.tree.ArgumentCommandNode: a node that parses a typed value.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.function.Predicate;

import javax.annotation.Nullable;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final ArgumentType<T> type;
    @Nullable
    private final SuggestionProvider<S> suggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, @Nullable Command<S> command,
            Predicate<S> requirement, @Nullable SuggestionProvider<S> suggestions) {
        super(name, command, requirement);
        this.type = type;
        this.suggestions = suggestions;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    @Override
    public String toString() {
        return "<argument " + getName() + ">";
    }
}
