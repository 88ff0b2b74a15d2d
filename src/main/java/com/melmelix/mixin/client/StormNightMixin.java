package com.melmelix.mixin.client;

import com.melmelix.pointbreak.client.StormNight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link StormNight} replace the client's day time with the one it wants shown.
 *
 * <p>Targets the inner level-data class by name, since that is where
 * {@code getDayTime()} is implemented.
 *
 * @see com.melmelix.pointbreak.client.StormNight
 * @see com.melmelix.mixin.client.StormNightTickMixin
 */
@Mixin(targets = "net.minecraft.client.multiplayer.ClientLevel$ClientLevelData")
public abstract class StormNightMixin {

    /**
     * With require = 0 a missing target is skipped rather than failing the load.
     */
    @Inject(method = "getDayTime()J", at = @At("RETURN"), cancellable = true,
            require = 0)
    private void melmelix$stormNight(CallbackInfoReturnable<Long> cir) {
        long real = cir.getReturnValueJ();
        // StormNight receives the real time and returns it unchanged when no override applies.
        long shown = StormNight.dayTime(real);
        // The return value is replaced only when StormNight asks for a different time.
        if (shown != real) cir.setReturnValue(shown);
    }
}
