package com.melmelix.mixin.client;

import com.melmelix.ironman.suitfx.hud.client.HaloLock;
import com.melmelix.panther.client.PantherLockClient;
import com.melmelix.panther.client.PantherSensesClient;
import com.melmelix.serum.moves.agility.client.FocusClient;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a target is locked, marked or sensed as a threat, its outline is drawn in the
 * matching colour instead of its team colour.
 */
@Mixin(Entity.class)
public abstract class HaloOutlineColourMixin {

    /**
     * Order is priority: a Halo lock beats a Focus mark, which beats a Panther lock, which beats a
     * Panther threat. If none match, the team colour is used.
     */
    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void melmelix$haloOutline(CallbackInfoReturnable<Integer> cir) {
        if (HaloLock.isTarget((Entity) (Object) this)) cir.setReturnValue(HaloLock.outlineColour());
        else if (FocusClient.marked((Entity) (Object) this)) cir.setReturnValue(0xFF3B30);
        else if (PantherLockClient.isTarget((Entity) (Object) this)) cir.setReturnValue(PantherLockClient.outlineColour());
        else if (PantherSensesClient.threat((Entity) (Object) this)) cir.setReturnValue(0xB070FF);
    }
}
