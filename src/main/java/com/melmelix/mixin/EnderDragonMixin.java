package com.melmelix.mixin;

import com.melmelix.hydra.SkullDragon;

import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Leaves the Ender Dragon unchanged by default. Dragons marked via
 * {@link SkullDragon} take damage to any part as damage to the
 * {@code head} part, and can be picked while alive.
 */
@Mixin(EnderDragon.class)
public abstract class EnderDragonMixin {

    /** Route damage aimed at any part to the head — only for skull dragons. */
    @ModifyVariable(
            method = "hurt(Lnet/minecraft/world/entity/boss/EnderDragonPart;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At("HEAD"),
            argsOnly = true,
            // Skip silently if the target method isn't found.
            require = 0)
    private EnderDragonPart melmelix$skullDragonWhole(EnderDragonPart part) {
        // Mixin target cast; "this" is the EnderDragon at runtime.
        EnderDragon self = (EnderDragon) (Object) this;
        // Falls back to the original part when the head has not been created yet.
        return SkullDragon.is(self) && self.head != null ? self.head : part;
    }

    /**
     * Make the dragon pickable — but only skull dragons that are alive.
     * Other dragons keep vanilla behaviour.
     */
    @Inject(method = "isPickable()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void melmelix$skullDragonPickable(CallbackInfoReturnable<Boolean> cir) {
        EnderDragon self = (EnderDragon) (Object) this;
        // Returns nothing for dead or unmarked dragons, so vanilla's answer stands.
        if (self.isAlive() && SkullDragon.is(self)) cir.setReturnValue(true);
    }
}
