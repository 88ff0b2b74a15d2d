// Stand-in for the host's ItemFishedEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public class ItemFishedEvent extends PlayerEvent implements ICancellableEvent {
    private final List<ItemStack> drops;
    private final FishingHook hookEntity;

    public ItemFishedEvent(Player entity, List<ItemStack> drops, FishingHook hookEntity) {
        super(entity);
        this.drops = drops;
        this.hookEntity = hookEntity;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public FishingHook getHookEntity() {
        return hookEntity;
    }
}
