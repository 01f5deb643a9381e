// Stand-in for Mojang authlib's com.mojang.authlib.properties.Property: only what the mod calls.
package com.mojang.authlib.properties;

import javax.annotation.Nullable;

public record Property(String name, String value, @Nullable String signature) {
    public boolean hasSignature() {
        return signature != null;
    }
}
