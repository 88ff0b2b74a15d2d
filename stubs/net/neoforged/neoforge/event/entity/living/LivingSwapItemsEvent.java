// Stand-in for the host's LivingSwapItemsEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingSwapItemsEvent extends LivingEvent {
    public LivingSwapItemsEvent(LivingEntity entity) {
        super(entity);
    }

    public static class Hands extends LivingSwapItemsEvent implements ICancellableEvent {
        /**
         * Both stacks are final here, whereas NeoForge's Hands has setters so listeners can change
         * what goes into each hand.
         */
        private final ItemStack itemSwappedToMainHand;
        private final ItemStack itemSwappedToOffHand;

        public Hands(LivingEntity entity, ItemStack itemSwappedToMainHand, ItemStack itemSwappedToOffHand) {
            super(entity);
            this.itemSwappedToMainHand = itemSwappedToMainHand;
            this.itemSwappedToOffHand = itemSwappedToOffHand;
        }

        public ItemStack getItemSwappedToMainHand() {
            return itemSwappedToMainHand;
        }

        public ItemStack getItemSwappedToOffHand() {
            return itemSwappedToOffHand;
        }
    }
}
