// Stand-in for the host's AttributeSupplier: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, AttributeInstance> instances;

    AttributeSupplier(Map<Holder<Attribute>, AttributeInstance> instances) {
        this.instances = instances;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance inst = instances.get(attribute);
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute.getRegisteredName());
        return inst.getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance inst = instances.get(attribute);
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute.getRegisteredName());
        return inst.getBaseValue();
    }

    public AttributeInstance createInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        AttributeInstance proto = instances.get(attribute);
        if (proto == null) return null;
        AttributeInstance inst = new AttributeInstance(attribute, onDirty);
        inst.replaceFrom(proto);
        return inst;
    }

    public static class Builder {
        private final Map<Holder<Attribute>, AttributeInstance> builder = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder(AttributeSupplier from) {
            builder.putAll(from.instances);
        }

        private AttributeInstance create(Holder<Attribute> attribute) {
            // The callback does nothing, so a prototype stays changeable after build(); the game's
            // builder throws UnsupportedOperationException on any change to one once built.
            AttributeInstance inst = new AttributeInstance(attribute, a -> { });
            builder.put(attribute, inst);
            return inst;
        }

        public Builder add(Holder<Attribute> attribute) {
            create(attribute);
            return this;
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            create(attribute).setBaseValue(value);
            return this;
        }

        public boolean hasAttribute(Holder<Attribute> attribute) {
            return builder.containsKey(attribute);
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(new LinkedHashMap<>(builder));
        }
    }
}
