/*
 * Replaces the dimension type a client level reports with one built by PackSky.at for the time in
 * PackSky.time. A negative time turns the swap off.
 */
package com.melmelix.mixin.client;

import com.melmelix.client.PackSky;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swaps a client level's dimension type for one fixed at the packed time, while
 * {@link PackSky#time} is set (non-negative).
 */
@Mixin(Level.class)
public abstract class PackSkyTimeMixin {

    @Inject(method = "dimensionType()Lnet/minecraft/world/level/dimension/DimensionType;",
            at = @At("RETURN"), cancellable = true,
            require = 0)
    private void melmelix$packSkyTime(CallbackInfoReturnable<DimensionType> cir) {
        long t = PackSky.time;
        // The mixin applies to every Level, so the instanceof check keeps server-side levels on
        // their real dimension type.
        if (t < 0 || !((Object) this instanceof ClientLevel)) return;
        // PackSky.at receives the current return value, which may already have been swapped by
        // another handler on the same method.
        cir.setReturnValue(PackSky.at(cir.getReturnValue(), t));
    }
}
