package com.melmelix.mixin.client;

import com.melmelix.client.GauntletWheel;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the gauntlet wheel is open, the mouse points the wheel instead of turning the view.
 */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

    /** Hands the mouse's movement to the wheel and leaves the player's view as it is. */
    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void melmelix$steerWheel(double dx, double dy, CallbackInfo ci) {
        if (!GauntletWheel.isOpen()) return;
        GauntletWheel.steer(dx, dy);
        ci.cancel();
    }
}
