// Stand-in for Minecraft's net.minecraft.ResourceLocationException: thrown by ResourceLocation.parse.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
