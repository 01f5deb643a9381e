// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounterException: NBT data over its size or depth limit.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
