package com.melmelix.mixin.client;

import com.melmelix.accessory.CapeSlot;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets the jump key start a glide on the elytra in the cape slot when the chest
 * holds none that can fly, as {@code PlayerMixin} does for the glide itself.
 */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMixin {

    /** The chest stack aiStep reads before trying to glide is its only ItemStack local. */
    @ModifyVariable(method = "aiStep", at = @At("STORE"))
    private ItemStack melmelix$capeElytra(ItemStack chest) {
        LocalPlayer self = (LocalPlayer) (Object) this;
        ItemStack cape = chest.canElytraFly(self) ? null : CapeSlot.elytra(self);
        return cape == null ? chest : cape;
    }
}
