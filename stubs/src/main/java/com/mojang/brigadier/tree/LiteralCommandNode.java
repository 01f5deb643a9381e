// Stand-in for Mojang brigadier's com.mojang.brigadier.tree.LiteralCommandNode: a node matched by a fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.function.Predicate;

import javax.annotation.Nullable;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, @Nullable Command<S> command, Predicate<S> requirement) {
        super(literal, command, requirement);
    }

    @Override
    public String toString() {
        return "<literal " + getName() + ">";
    }
}
