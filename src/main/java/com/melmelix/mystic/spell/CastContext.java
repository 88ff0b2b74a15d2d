package com.melmelix.mystic.spell;

import net.minecraft.world.phys.Vec3;

/**
 * Everything a spell needs about one successful cast: a random seed (also sent with the cast FX), the target hint the
 * client sent, the caster's eye position and look direction, and the tier being cast.
 */
public record CastContext(long seed, int targetHint, Vec3 eye, Vec3 look, int tier) {

    /**
     * Callers that don't name a tier cast at tier 1, the lowest rank, so they never reach an armed
     * higher tier by accident.
     */
    public CastContext(long seed, int targetHint, Vec3 eye, Vec3 look) {
        this(seed, targetHint, eye, look, 1);
    }
}
