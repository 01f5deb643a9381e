// Stand-in for Minecraft's net.minecraft.world.level.chunk.DataLayer: only what the mod calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

/** Light values 0..15 for the 4096 blocks of a section, two per byte. */
public class DataLayer {
    public static final int SIZE = 2048;

    @Nullable
    protected byte[] data;

    public DataLayer() {
    }

    public DataLayer(byte[] data) {
        if (data.length != SIZE) throw new IllegalArgumentException("DataLayer should be " + SIZE + " bytes, not " + data.length);
        this.data = data;
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    public void set(int x, int y, int z, int value) {
        byte[] bytes = getData();
        int i = index(x, y, z);
        int shift = (i & 1) << 2;
        bytes[i >> 1] = (byte) (bytes[i >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    public byte[] getData() {
        if (data == null) data = new byte[SIZE];
        return data;
    }

    public DataLayer copy() {
        return data == null ? new DataLayer() : new DataLayer(data.clone());
    }
}
