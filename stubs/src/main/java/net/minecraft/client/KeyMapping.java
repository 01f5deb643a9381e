// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a key binding that counts presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private final IKeyConflictContext conflictContext;
    private final InputConstants.Type type;
    private final int keyCode;
    private final String category;
    private int clickCount;
    private boolean isDown;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode,
                      String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** True once for every press recorded by {@link #press()}. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(int keyCode, int scanCode) {
        // Ignores scanCode and the key type; Minecraft matches a scancode binding by scanCode.
        return keyCode == this.keyCode;
    }

    public boolean isDown() {
        return isDown;
    }

    /** Host: the key went down (one click, held). */
    public void press() {
        clickCount++;
        isDown = true;
    }

    /** Host: the key went up. */
    public void release() {
        isDown = false;
    }
}
