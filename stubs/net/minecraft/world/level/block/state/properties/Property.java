// Stand-in for the host's Property: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.minecraft.util.StringRepresentable;

/**
 * The game's Property is abstract, with each subtype naming and parsing its own values; this stub
 * is concrete and does both for any value type.
 */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;
    private final List<T> values;

    protected Property(String name, Class<T> valueClass, List<T> values) {
        this.name = name;
        this.valueClass = valueClass;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public Collection<T> getPossibleValues() {
        return values;
    }

    public String getName(T value) {
        return value instanceof StringRepresentable s ? s.getSerializedName() : String.valueOf(value);
    }

    public Optional<T> getValue(String name) {
        for (T v : values) {
            if (getName(v).equals(name)) {
                return Optional.of(v);
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Property<?> p && p.name.equals(name) && p.valueClass == valueClass && p.values.equals(values);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * name.hashCode() + valueClass.hashCode()) + values.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
