// Stand-in for Minecraft's net.minecraft.world.level.GameRules: only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final List<Key<?>> KEYS = new ArrayList<>();

    public static final Key<BooleanValue> RULE_DOFIRETICK = bool("doFireTick", true);
    public static final Key<BooleanValue> RULE_MOBGRIEFING = bool("mobGriefing", true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = bool("doDaylightCycle", true);
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = bool("doMobSpawning", true);
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = bool("doWeatherCycle", true);
    public static final Key<BooleanValue> RULE_DOINSOMNIA = bool("doInsomnia", true);
    public static final Key<BooleanValue> RULE_DO_PATROL_SPAWNING = bool("doPatrolSpawning", true);
    public static final Key<BooleanValue> RULE_DO_TRADER_SPAWNING = bool("doTraderSpawning", true);
    public static final Key<BooleanValue> RULE_DO_WARDEN_SPAWNING = bool("doWardenSpawning", true);
    public static final Key<IntegerValue> RULE_RANDOMTICKING = integer("randomTickSpeed", 3);
    public static final Key<IntegerValue> RULE_SNOW_ACCUMULATION_HEIGHT = integer("snowAccumulationHeight", 1);

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public GameRules() {
        for (Key<?> key : KEYS) rules.put(key, key.factory.get());
    }

    private static Key<BooleanValue> bool(String id, boolean value) {
        Key<BooleanValue> key = new Key<>(id, () -> new BooleanValue(value));
        KEYS.add(key);
        return key;
    }

    private static Key<IntegerValue> integer(String id, int value) {
        Key<IntegerValue> key = new Key<>(id, () -> new IntegerValue(value));
        KEYS.add(key);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.get(key);
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public int getInt(Key<IntegerValue> key) {
        return getRule(key).get();
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> factory;

        private Key(String id, Supplier<T> factory) {
            this.id = id;
            this.factory = factory;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();

        @Override
        public String toString() {
            return serialize();
        }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value, @Nullable MinecraftServer server) {
            // Only the value is stored; the game's rule also runs its change callback with the
            // server when one is given.
            this.value = value;
        }

        @Override
        public String serialize() {
            return Boolean.toString(value);
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }

        public void set(int value, @Nullable MinecraftServer server) {
            // Only the value is stored; the game's rule also runs its change callback with the
            // server when one is given.
            this.value = value;
        }

        @Override
        public String serialize() {
            return Integer.toString(value);
        }
    }
}
