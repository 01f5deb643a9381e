// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: a spec built with its Builder and loaded from a TOML file (night-config).
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.config.IConfigSpec;

/**
 * Here the spec reads and writes its TOML file itself in load; in NeoForge, FML handles the file
 * and the spec only checks and corrects the values it is given.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
    }

    /** Reads the file (when present) into every value; missing or invalid entries take their default and the file is rewritten. */
    @Override
    public void load(Path file) {
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        boolean exists = Files.exists(file);
        if (exists) {
            try (Reader reader = Files.newBufferedReader(file)) {
                TomlFormat.instance().createParser().parse(reader, config, ParsingMode.REPLACE);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read config " + file, e);
            }
        }
        boolean corrected = !exists;
        for (ConfigValue<?> value : values) {
            Object raw;
            try {
                raw = config.get(value.path);
            } catch (RuntimeException e) {
                raw = null;
            }
            if (!value.accept(raw)) {
                value.reset();
                config.set(value.path, value.fileDefault());
                corrected = true;
            }
        }
        if (corrected) {
            sectionComments.forEach((path, comment) -> config.setComment(path, comment));
            for (ConfigValue<?> value : values) {
                if (value.comment != null) config.setComment(value.path, value.comment);
            }
            try {
                if (file.getParent() != null) Files.createDirectories(file.getParent());
                TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot write config " + file, e);
            }
        }
        this.file = file;
    }

    private static String joinComment(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(' ').append(line);
        }
        return sb.toString();
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String pendingComment;

        public Builder() {}

        public Builder comment(String... lines) {
            pendingComment = joinComment(lines);
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            if (pendingComment != null) sectionComments.put(List.copyOf(currentPath), pendingComment);
            pendingComment = null;
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalStateException("Attempted to pop past the root of the config");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return List.copyOf(path);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = pendingComment;
            pendingComment = null;
            values.add(value);
            return value;
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<T>(path(name), defaultValue,
                    o -> type.isInstance(o) ? (T) o : null, v -> v));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max));
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            // One invalid element resets the whole list to its default here; NeoForge's list
            // correction drops just the invalid elements and keeps the rest.
            return add(new ConfigValue<List<? extends T>>(path(name), List.copyOf(defaultValue), o -> {
                if (!(o instanceof List<?> list)) return null;
                List<T> out = new ArrayList<>();
                for (Object element : list) {
                    if (!elementValidator.test(element)) return null;
                    out.add((T) element);
                }
                return List.copyOf(out);
            }, v -> new ArrayList<>(v)));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Config sections still open: " + currentPath);
            return new ModConfigSpec(values, sectionComments);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private final T defaultValue;
        private final Function<Object, T> reader;
        private final Function<T, Object> writer;
        String comment;
        private T value;
        private boolean loaded;

        ConfigValue(List<String> path, T defaultValue, Function<Object, T> reader, Function<T, Object> writer) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.reader = reader;
            this.writer = writer;
        }

        @Override
        public T get() {
            if (!loaded) throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            return value;
        }

        /** Sets the value in memory (ModConfigSpec.save() writes it to the file). */
        public void set(T value) {
            this.value = value;
            this.loaded = true;
        }

        boolean accept(Object raw) {
            T read = raw == null ? null : reader.apply(raw);
            if (read == null) return false;
            set(read);
            return true;
        }

        void reset() {
            set(defaultValue);
        }

        Object fileDefault() {
            return writer.apply(defaultValue);
        }

        Object fileValue() {
            return writer.apply(value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, o -> o instanceof Boolean b ? b : null, v -> v);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            // An out-of-range entry falls back to the default here, while NeoForge's range
            // correction clamps it to the nearer bound: with range 1 to 10, a stored 15 becomes
            // the default here but 10 in NeoForge.
            super(path, defaultValue, o -> (o instanceof Integer || o instanceof Long)
                    && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max
                    ? ((Number) o).intValue() : null, v -> v);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, long defaultValue, long min, long max) {
            super(path, defaultValue, o -> (o instanceof Integer || o instanceof Long)
                    && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max
                    ? ((Number) o).longValue() : null, v -> v);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            // As with integers, an out-of-range number takes the default here, where NeoForge
            // clamps it into the range.
            super(path, defaultValue, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max
                    ? n.doubleValue() : null, v -> v);
        }
    }
}
