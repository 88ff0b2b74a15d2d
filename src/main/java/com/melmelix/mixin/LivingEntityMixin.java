package com.melmelix.mixin;

import com.melmelix.accessory.CapeSlot;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Keeps NaN out of every living entity's health and absorption. A NaN
 * health value is replaced by the current health if that is finite,
 * otherwise by the max health (at least 1) if finite, otherwise by 20.
 * NaN absorption becomes 0. An elytra in the cape slot keeps a glide up.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    @ModifyVariable(method = "setHealth", at = @At("HEAD"), argsOnly = true)
    private float melmelix$finiteHealth(float health) {
        // Infinite values pass through; only NaN is replaced.
        if (!Float.isNaN(health)) {
            return health;
        }
        LivingEntity self = (LivingEntity) (Object) this;
        float now = self.getHealth();
        // For example, a NaN update at 14 health keeps 14, while NaN current health with max 0.5
        // gives 1.
        if (!Float.isNaN(now) && !Float.isInfinite(now)) {
            return now;
        }
        float max = self.getMaxHealth();
        return !Float.isNaN(max) && !Float.isInfinite(max) ? Math.max(1.0F, max) : 20.0F;
    }

    @ModifyVariable(method = "setAbsorptionAmount", at = @At("HEAD"), argsOnly = true)
    private float melmelix$finiteAbsorption(float amount) {
        // Infinite absorption passes through unchanged.
        return Float.isNaN(amount) ? 0.0F : amount;
    }

    /** The glide's elytra each tick: the cape slot's when the chest holds none that can fly, so that one flies and wears. */
    @ModifyVariable(method = "updateFallFlying", at = @At("STORE"))
    private ItemStack melmelix$capeElytra(ItemStack chest) {
        LivingEntity self = (LivingEntity) (Object) this;
        ItemStack cape = chest.canElytraFly(self) ? null : CapeSlot.elytra(self);
        return cape == null ? chest : cape;
    }
}
