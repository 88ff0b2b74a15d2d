// Stand-in for the host's RenderTooltipEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Unlike NeoForge's event, this stub holds no graphics, font, position or tooltip components.
 */
public abstract class RenderTooltipEvent extends Event {
    private final ItemStack itemStack;

    public RenderTooltipEvent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public static class Pre extends RenderTooltipEvent implements ICancellableEvent {
        public Pre(ItemStack itemStack) {
            super(itemStack);
        }
    }
}
