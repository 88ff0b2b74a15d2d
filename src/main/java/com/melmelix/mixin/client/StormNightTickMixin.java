package com.melmelix.mixin.client;

import com.melmelix.pointbreak.client.StormNight;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks when the client level is advancing its real clock, so {@link StormNight} can
 * tell those reads apart from rendering reads.
 *
 * @see com.melmelix.pointbreak.client.StormNight
 * @see com.melmelix.mixin.client.StormNightMixin
 */
@Mixin(ClientLevel.class)
public abstract class StormNightTickMixin {

    /**
     * Ticking stays true only while tickTime runs, so day-time reads during that call get the real
     * clock.
     */
    @Inject(method = "tickTime()V", at = @At("HEAD"), require = 0)
    private void melmelix$realClockIn(CallbackInfo ci) {
        StormNight.ticking = true;
    }

    /**
     * Runs at the normal return of tickTime; if tickTime throws, ticking stays true.
     */
    @Inject(method = "tickTime()V", at = @At("RETURN"), require = 0)
    private void melmelix$realClockOut(CallbackInfo ci) {
        StormNight.ticking = false;
    }
}
