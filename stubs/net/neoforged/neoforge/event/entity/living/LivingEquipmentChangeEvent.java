// Stand-in for the host's LivingEquipmentChangeEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class LivingEquipmentChangeEvent extends LivingEvent {
    private final ItemStack to;

    public LivingEquipmentChangeEvent(LivingEntity entity, ItemStack to) {
        super(entity);
        this.to = to;
    }

    public ItemStack getTo() {
        return to;
    }
}
