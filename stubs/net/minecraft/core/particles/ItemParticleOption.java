// Stand-in for the host's ItemParticleOption: only the members this mod calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack item;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack item) {
        this.type = type;
        // Any stack is kept, empty ones too; the game rejects an empty stack.
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public ParticleType<ItemParticleOption> getType() {
        return type;
    }
}
