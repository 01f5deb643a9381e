// Stand-in for Mojang brigadier's com.mojang.brigadier.suggestion.Suggestions: the suggested texts.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        return "Suggestions" + list;
    }
}
