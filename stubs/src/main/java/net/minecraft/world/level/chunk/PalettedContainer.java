// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.core.IdMap;

/**
 * A cube of values (16x16x16 block states or 4x4x4 biomes). It holds one shared value until a
 * different one is set, then one entry per cell.
 */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final IdMap<T> registry;
    private final Strategy strategy;
    private T single;
    private Object[] values;

    public PalettedContainer(IdMap<T> registry, T value, Strategy strategy) {
        this.registry = registry;
        this.strategy = strategy;
        this.single = value;
    }

    private PalettedContainer(PalettedContainer<T> from) {
        this.registry = from.registry;
        this.strategy = from.strategy;
        this.single = from.single;
        this.values = from.values == null ? null : from.values.clone();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized T get(int x, int y, int z) {
        return values == null ? single : (T) values[strategy.getIndex(x, y, z)];
    }

    public synchronized T getAndSet(int x, int y, int z, T value) {
        return getAndSetUnchecked(x, y, z, value);
    }

    @SuppressWarnings("unchecked")
    public synchronized T getAndSetUnchecked(int x, int y, int z, T value) {
        // Cells sit in a plain Object array rather than a palette over packed bits, and writers
        // lock here, whereas Minecraft's container fails on concurrent writes.
        if (values == null) {
            if (value == single) return single;
            values = new Object[strategy.size()];
            Arrays.fill(values, single);
        }
        int i = strategy.getIndex(x, y, z);
        T old = (T) values[i];
        values[i] = value;
        return old;
    }

    public void set(int x, int y, int z, T value) {
        getAndSet(x, y, z, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void getAll(Consumer<T> consumer) {
        if (values == null) {
            for (int i = 0; i < strategy.size(); i++) consumer.accept(single);
        } else {
            for (Object v : values) consumer.accept((T) v);
        }
    }

    @Override
    public synchronized PalettedContainer<T> recreate() {
        return new PalettedContainer<>(registry, get(0, 0, 0), strategy);
    }

    public abstract static class Strategy {
        public static final Strategy SECTION_STATES = new Strategy(4) {
        };
        public static final Strategy SECTION_BIOMES = new Strategy(2) {
        };

        private final int sizeBits;

        protected Strategy(int sizeBits) {
            this.sizeBits = sizeBits;
        }

        public int size() {
            return 1 << (sizeBits * 3);
        }

        public int getIndex(int x, int y, int z) {
            return (y << sizeBits | z) << sizeBits | x;
        }
    }
}
