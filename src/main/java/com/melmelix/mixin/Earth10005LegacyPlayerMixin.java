package com.melmelix.mixin;

import com.melmelix.earth10005.Earth10005Migration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On player load, lets {@link Earth10005Migration} remap legacy Earth-10005
 * dimension references in the player's saved data before vanilla reads it.
 */
@Mixin(ServerPlayer.class)
public abstract class Earth10005LegacyPlayerMixin {

    @Inject(method = "readAdditionalSaveData", at = @At("HEAD"))
    private void melmelix$legacyEarth10005(CompoundTag tag, CallbackInfo ci) {
        // Runs at HEAD, so vanilla reads the already-remapped tag.
        Earth10005Migration.remapPlayerTag(tag);
    }
}
