// Stand-in for the host's ModConfigSpec: only the members this mod calls.
package net.neoforged.neoforge.common;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

/**
 * A built config: every value the Builder defined, by its dotted path. Values answer their
 * default until set or read from the config's TOML file once it is registered.
 */
public class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private volatile boolean loaded;
    private CommentedFileConfig file;

    ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(values);
        for (ConfigValue<?> v : values.values()) v.spec = this;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * registerConfig reads the config's TOML file (a missing one is made), writes it back with every value
     * (the defaults for those it lacked) and marks the spec loaded: get() is then allowed.
     */
    public void load(Path path) {
        file = CommentedFileConfig.builder(path, TomlFormat.instance()).sync().preserveInsertionOrder()
                .writingMode(WritingMode.REPLACE_ATOMIC).build();
        file.load();
        for (ConfigValue<?> v : values.values()) if (file.contains(v.path)) v.read(file.get(v.path));
        save();
        loaded = true;
    }

    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    /** Writes every value, with its comment, to the config's file (none before it is registered). */
    public synchronized void save() {
        if (file == null) return;
        for (ConfigValue<?> v : values.values()) {
            file.set(v.path, v.get());
            if (!v.comment.isEmpty()) file.setComment(v.path, v.comment);
        }
        file.save();
    }

    /** Puts every value back to its default. */
    public void resetToDefaults() {
        for (ConfigValue<?> v : values.values()) v.reset();
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();
        private String[] comment = new String[0];
        private String translation;

        public Builder() {
        }

        public Builder comment(String... lines) {
            this.comment = lines;
            return this;
        }

        public Builder translation(String key) {
            this.translation = key;
            return this;
        }

        public Builder push(String name) {
            for (String part : name.split("\\.")) path.add(part);
            // A comment or translation key set just before push is dropped here. The host's
            // builder attaches a pending comment to the new section.
            comment = new String[0];
            translation = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > path.size()) throw new IllegalArgumentException("pop(" + count + ") below the root");
            for (int i = 0; i < count; i++) path.remove(path.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(key(name), defaultValue, v -> v != null
                    && defaultValue.getClass().isInstance(v)));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(key(name), defaultValue, validator));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), defaultValue, min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(key(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(key(name), defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            // Here an empty list passes the check, as it does for defineListAllowEmpty. The host's
            // defineList rejects an empty list.
            return defineListAllowEmpty(name, defaultValue, null, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            // newElement is ignored in this stub. The host keeps it as the source of new list
            // entries.
            List<? extends T> def = List.copyOf(defaultValue);
            return add(new ConfigValue<List<? extends T>>(key(name), def,
                    v -> v instanceof List<?> l && l.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("push without pop: " + String.join(".", path));
            return new ModConfigSpec(new LinkedHashMap<>(values));
        }

        private String key(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (values.containsKey(value.path)) throw new IllegalArgumentException("defined twice: " + value.path);
            value.comment = String.join("\n", comment);
            value.translation = translation;
            comment = new String[0];
            translation = null;
            values.put(value.path, value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private volatile T value;
        String comment = "";
        String translation;
        ModConfigSpec spec;

        ConfigValue(String path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            // This stub answers the default before the spec is loaded. The host's ConfigValue.get
            // throws an IllegalStateException until its config is loaded.
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Sets the value; one that fails the spec's check falls back to the default. */
        public void set(T newValue) {
            this.value = validator.test(newValue) ? newValue : defaultValue;
        }

        public void save() {
            spec.save();
        }

        public List<String> getPath() {
            return List.of(path.split("\\."));
        }

        public String getComment() {
            return comment;
        }

        /** A value read from the file; TOML keeps a whole number written for a decimal one as an Integer. */
        @SuppressWarnings("unchecked")
        void read(Object raw) {
            set((T) (raw instanceof Number n && defaultValue instanceof Double ? n.doubleValue() : raw));
        }

        void reset() {
            value = defaultValue;
        }

        @Override
        public String toString() {
            return path + "=" + value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, v -> v instanceof Boolean);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(String path, long defaultValue, long min, long max) {
            super(path, defaultValue, v -> v instanceof Long l && l >= min && l <= max);
        }

        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, v -> v instanceof Double d && d >= min && d <= max);
        }

        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(String path, T defaultValue) {
            // An enum written in the TOML file as a name string fails this check, so this stub
            // falls back to the default. The host's spec turns the name into the matching
            // constant.
            super(path, defaultValue, v -> v != null && defaultValue.getDeclaringClass().isInstance(v));
        }
    }
}
