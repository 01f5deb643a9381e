// Stand-in for Minecraft's net.minecraft.world.scores.ScoreAccess: read and change one score.
package net.minecraft.world.scores;

public interface ScoreAccess {
    int get();

    void set(int value);

    default int add(int amount) {
        int v = get() + amount;
        set(v);
        return v;
    }

    default int increment() {
        return add(1);
    }

    default void reset() {
        set(0);
    }
}
