/*
 * Forces the glowing outline on nearby living entities while the local player has a ClientFx flag
 * set. The hook runs before vanilla's own check and leaves vanilla to decide whenever it returns
 * without setting a value.
 */
package com.melmelix.mixin.client;

import com.melmelix.client.ClientFx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * All-Sight: while the local player has the effect, every other living entity within
 * 40 blocks renders with the glowing outline.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    /**
     * Shadows Minecraft's own player field, so the hook reads the same local player as vanilla;
     * the null check below covers the case of no player.
     */
    @Shadow public LocalPlayer player;

    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void melmelix$allSight(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        LocalPlayer self = player;
        // The player never outlines itself, and non-living entities fall through to vanilla.
        if (self == null || entity == self || !(entity instanceof LivingEntity)) return;
        if (!ClientFx.has(self, 2048)) return;
        // 1600 is 40 squared, so no square root is taken: an entity 30 blocks away gives 900 and
        // glows, one 41 blocks away gives 1681 and is left to vanilla.
        if (entity.distanceToSqr(self) <= 1600.0) cir.setReturnValue(true);
    }
}
