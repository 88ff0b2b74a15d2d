/*
 * Intercepts level lookups at their start. A key that Earth10005Migration marks as legacy is
 * answered with the current level, and every other key falls through to vanilla.
 */
package com.melmelix.mixin;

import com.melmelix.earth10005.Earth10005;
import com.melmelix.earth10005.Earth10005Migration;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Redirects level lookups by a legacy Earth-10005 dimension key to
 * {@link Earth10005#LEVEL}, so references from old saves resolve to the
 * current dimension.
 */
@Mixin(MinecraftServer.class)
public abstract class Earth10005LegacyLevelMixin {

    @Shadow
    public abstract ServerLevel getLevel(ResourceKey<Level> dimension);

    @Inject(method = "getLevel", at = @At("HEAD"), cancellable = true)
    private void melmelix$legacyEarth10005(ResourceKey<Level> dimension,
                                                CallbackInfoReturnable<ServerLevel> cir) {
        if (Earth10005Migration.isLegacy(dimension)) {
            // Resolves through the same getLevel, so this hook runs again with Earth10005.LEVEL;
            // the lookup only ends while isLegacy is false for the current key.
            cir.setReturnValue(getLevel(Earth10005.LEVEL));
        }
    }
}
