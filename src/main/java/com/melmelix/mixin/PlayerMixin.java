package com.melmelix.mixin;

import com.melmelix.accessory.CapeSlot;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets a player start a glide on the elytra in its cape slot when the chest
 * holds none that can fly.
 */
@Mixin(Player.class)
public abstract class PlayerMixin {

    @ModifyVariable(method = "tryToStartFallFlying", at = @At("STORE"))
    private ItemStack melmelix$capeElytra(ItemStack chest) {
        Player self = (Player) (Object) this;
        ItemStack cape = chest.canElytraFly(self) ? null : CapeSlot.elytra(self);
        return cape == null ? chest : cape;
    }
}
