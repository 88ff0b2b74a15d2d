// Stand-in for the host's AttributeMap: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance inst = instances.get(attribute);
        if (inst == null && supplier != null && supplier.hasAttribute(attribute)) {
            inst = supplier.createInstance(attribute, a -> { });
            instances.put(attribute, inst);
        }
        return inst;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute) || supplier != null && supplier.hasAttribute(attribute);
    }

    public boolean hasModifier(Holder<Attribute> attribute, net.minecraft.resources.ResourceLocation id) {
        AttributeInstance inst = getInstance(attribute);
        return inst != null && inst.getModifier(id) != null;
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getInstance(attribute);
        // An attribute the supplier lacks gives its default here; the game throws
        // IllegalArgumentException instead.
        return inst != null ? inst.getValue() : attribute.value().getDefaultValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getInstance(attribute);
        return inst != null ? inst.getBaseValue() : attribute.value().getDefaultValue();
    }

    public Collection<AttributeInstance> getSyncableAttributes() {
        // Every created instance is returned, synced or not; the game returns only the
        // client-syncable ones.
        return instances.values();
    }

    public void assignAllValues(AttributeMap other) {
        for (AttributeInstance inst : other.instances.values()) {
            AttributeInstance mine = getInstance(inst.getAttribute());
            if (mine != null) mine.replaceFrom(inst);
        }
    }
}
