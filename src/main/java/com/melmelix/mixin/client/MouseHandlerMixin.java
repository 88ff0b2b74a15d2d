package com.melmelix.mixin.client;

import com.melmelix.client.GauntletWheel;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the gauntlet wheel is open, the mouse points the wheel instead of turning the view.
 */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

    @Shadow private double accumulatedDX;
    @Shadow private double accumulatedDY;

    /** Hands the mouse's movement to the wheel and leaves the player's view as it is. */
    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void melmelix$steerWheel(double movementTime, CallbackInfo ci) {
        if (!GauntletWheel.isOpen()) return;
        GauntletWheel.steer(accumulatedDX, accumulatedDY);
        accumulatedDX = 0;
        accumulatedDY = 0;
        ci.cancel();
    }
}
