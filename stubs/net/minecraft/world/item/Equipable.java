// Stand-in for the host's Equipable: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    default Holder<SoundEvent> getEquipSound() {
        return null;
    }

    static Equipable get(ItemStack stack) {
        return stack.getItem() instanceof Equipable equipable ? equipable : null;
    }
}
