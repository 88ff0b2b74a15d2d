/*
 * Hands a client level's dimension type to QuantumSkyPack.atNight whenever the static
 * QuantumSkyPack.night flag is true. require = 0 lets loading continue if the target method is not
 * found.
 */
package com.melmelix.mixin.client;

import com.melmelix.quantum.realm.client.QuantumSkyPack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swaps a client level's dimension type for its night variant while
 * {@link QuantumSkyPack#night} is set.
 */
@Mixin(Level.class)
public abstract class QuantumPackNightMixin {

    @Inject(method = "dimensionType()Lnet/minecraft/world/level/dimension/DimensionType;",
            at = @At("RETURN"), cancellable = true,
            require = 0)
    private void melmelix$quantumPackNight(CallbackInfoReturnable<DimensionType> cir) {
        // Only client levels are swapped, since the same injection also runs for server levels.
        if (!QuantumSkyPack.night || !((Object) this instanceof ClientLevel)) return;
        // If another handler on dimensionType has already replaced the return, atNight receives
        // that replacement rather than the vanilla type.
        cir.setReturnValue(QuantumSkyPack.atNight(cir.getReturnValue()));
    }
}
