/*
 * Replaces a client level's dimension type with StoryTime.at for the time in StoryTime.shown,
 * keeping vanilla whenever that value is negative. require = 0 keeps loading going if the target
 * method is absent.
 */
package com.melmelix.mixin.client;

import com.melmelix.flashback.hellfire.story.client.StoryTime;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swaps a client level's dimension type for one fixed at the story's shown time, while
 * {@link StoryTime#shown} is set (non-negative).
 */
@Mixin(Level.class)
public abstract class StoryTimeLevelMixin {

    @Inject(method = "dimensionType()Lnet/minecraft/world/level/dimension/DimensionType;",
            at = @At("RETURN"), cancellable = true,
            require = 0)
    private void melmelix$storyTime(CallbackInfoReturnable<DimensionType> cir) {
        long t = StoryTime.shown;
        // A negative shown time means off, and server levels are skipped because the injection
        // covers every Level.
        if (t < 0 || !((Object) this instanceof ClientLevel)) return;
        // StoryTime.at builds from the current return value, which may already come from another
        // handler on dimensionType.
        cir.setReturnValue(StoryTime.at(cir.getReturnValue(), t));
    }
}
