/*
 * Rewrites the result of levelKeys after vanilla builds it, leaving lookups by key untouched; the
 * returned set is replaced only when it holds at least one of the two keys.
 */
package com.melmelix.mixin;

import com.melmelix.earth10005.Earth10005;
import com.melmelix.latveria.Earth828;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides the Earth-828 and Earth-10005 levels from the server's level key list,
 * while direct {@code getLevel} lookups by their keys still work.
 */
@Mixin(MinecraftServer.class)
public abstract class HiddenLevelKeysMixin {

    @Inject(
            method = "levelKeys",
            at = @At("RETURN"),
            cancellable = true,
            require = 0
    )
    private void melmelix$unlisted(CallbackInfoReturnable<Set<ResourceKey<Level>>> cir) {
        Set<ResourceKey<Level>> keys = cir.getReturnValue();
        if (keys == null) return;
        // Returning early leaves vanilla's own set in place when neither key is present, so no
        // copy is made.
        if (!keys.contains(Earth828.LEVEL)
                && !keys.contains(Earth10005.LEVEL)) return;

        // A LinkedHashSet copy keeps vanilla's iteration order without altering the original set;
        // the unmodifiable wrapper stops callers from adding entries back.
        Set<ResourceKey<Level>> shown = new LinkedHashSet<>(keys);
        shown.remove(Earth828.LEVEL);
        shown.remove(Earth10005.LEVEL);
        cir.setReturnValue(Collections.unmodifiableSet(shown));
    }
}
