// Stand-in for the host's Enchantment: only the members this mod calls.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import net.minecraft.core.component.DataComponentType;

public class Enchantment {
    private final Set<DataComponentType<?>> effects;

    public Enchantment(Set<DataComponentType<?>> effects) {
        this.effects = Set.copyOf(effects);
    }

    public Set<DataComponentType<?>> effects() {
        return effects;
    }
}
