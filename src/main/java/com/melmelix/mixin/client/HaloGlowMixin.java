package com.melmelix.mixin.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.suitfx.hud.client.HaloLock;
import com.melmelix.panther.client.PantherLockClient;
import com.melmelix.panther.client.PantherSensesClient;
import com.melmelix.serum.moves.agility.client.FocusClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Vanilla draws the coloured outline pass, visible through terrain, for glowing entities.
 * Forcing the glow state on for locked, marked or threatening targets makes them
 * visible through walls; the outline colour comes from {@link HaloOutlineColourMixin}.
 */
@Mixin(Minecraft.class)
public abstract class HaloGlowMixin {

    /**
     * Returns true only for matching targets. Everything else falls through to vanilla, so normal
     * glowing still works.
     */
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void melmelix$haloLock(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Not during a shader shadow pass.
        if ((HaloLock.isTarget(entity) || FocusClient.marked(entity) || PantherSensesClient.threat(entity)
                || PantherLockClient.isTarget(entity)) && !ShaderCompat.shadowPass()) {
            // Forcing true here hands the colour choice to HaloOutlineColourMixin's getTeamColor
            // override.
            cir.setReturnValue(true);
        }
    }
}
