// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants: only what the mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_F = 70;
    public static final int KEY_G = 71;
    public static final int KEY_P = 80;
    public static final int KEY_R = 82;
    public static final int KEY_LBRACKET = 91;
    public static final int KEY_RBRACKET = 93;

    public enum Type {
        KEYSYM
    }

    private InputConstants() {}
}
