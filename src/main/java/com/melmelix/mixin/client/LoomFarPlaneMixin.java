/*
 * Hooks the return of GameRenderer.getDepthFar so LoomClient.farPlane can remap the vanilla far
 * clip distance, and replaces the result only when the remapped value differs.
 */
package com.melmelix.mixin.client;

import com.melmelix.bureau.loom.client.LoomClient;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link LoomClient} adjust the far clip plane.
 */
@Mixin(GameRenderer.class)
public abstract class LoomFarPlaneMixin {

    @Inject(method = "getDepthFar", at = @At("RETURN"), cancellable = true)
    private void melmelix$loomFarPlane(CallbackInfoReturnable<Float> cir) {
        float far = LoomClient.farPlane(cir.getReturnValueF());
        // If farPlane hands back the same float, setReturnValue is skipped and the vanilla return
        // stands untouched.
        if (far != cir.getReturnValueF()) cir.setReturnValue(far);
    }
}
