/*
 * Repositions the accessory, cape and core slots each time a creative tab is selected, doing
 * nothing unless the tab is the inventory tab. Slots are matched by the class of their container
 * and moved through SlotPositionAccessor setters; every other slot keeps the position vanilla gave
 * it.
 */
package com.melmelix.mixin.client;

import com.melmelix.accessory.AccessoryContainer;
import com.melmelix.accessory.CapeContainer;
import com.melmelix.accessory.CoreContainer;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Moves the accessory, cape and core slots to fixed positions on the creative
 * inventory tab.
 */
@Mixin(CreativeModeInventoryScreen.class)
public abstract class CreativeAccessoryScreenMixin {

    /**
     * Injecting at TAIL puts these coordinates in after vanilla's selectTab has laid out the tab's
     * slots, so vanilla does not overwrite them.
     */
    @Inject(method = "selectTab", at = @At("TAIL"), require = 0)
    private void melmelix$placeAccessorySlot(CreativeModeTab tab, CallbackInfo ci) {
        // Only the inventory tab shows these slots.
        if (tab.getType() != CreativeModeTab.Type.INVENTORY) return;
        // Slot coordinates are relative to the screen's GUI origin; the cape at y 6 sits 18
        // pixels, one slot, above the accessory at y 24 in the same column.
        for (Slot slot : ((CreativeModeInventoryScreen) (Object) this).getMenu().slots) {
            // The slots are recognised by the class of their container.
            if (slot.container instanceof AccessoryContainer) {
                ((SlotPositionAccessor) slot).melmelix$setX(16);
                ((SlotPositionAccessor) slot).melmelix$setY(24);
            } else if (slot.container instanceof CapeContainer) {
                ((SlotPositionAccessor) slot).melmelix$setX(16);
                ((SlotPositionAccessor) slot).melmelix$setY(6);
            } else if (slot.container instanceof CoreContainer) {
                ((SlotPositionAccessor) slot).melmelix$setX(127);
                ((SlotPositionAccessor) slot).melmelix$setY(20);
            }
        }
    }
}
