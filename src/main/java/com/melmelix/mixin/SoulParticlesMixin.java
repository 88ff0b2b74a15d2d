package com.melmelix.mixin;

import com.melmelix.soulstone.forms.SoulTint;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * While the soul tint is active (see {@link SoulTint}), passes every
 * particle a server level broadcasts through {@link SoulTint#particle}.
 * Hooks both {@code ServerLevel.sendParticles} overloads; fails silently
 * if the signatures drift.
 */
@Mixin(ServerLevel.class)
public abstract class SoulParticlesMixin {

    @ModifyVariable(
            method = {
                    "sendParticles(Lnet/minecraft/core/particles/ParticleOptions;DDDIDDDD)I",
                    "sendParticles(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/core/particles/ParticleOptions;ZDDDIDDDD)Z"
            },
            at = @At("HEAD"),
            argsOnly = true,
            require = 0
    )
    private ParticleOptions melmelix$soulParticles(ParticleOptions options) {
        // Runs at HEAD, so the returned options replace the argument for the rest of the call.
        return SoulTint.active() ? SoulTint.particle(options) : options;
    }
}
