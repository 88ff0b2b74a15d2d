/*
 * Caches the last Celestial snapshot pushed by seen and turns it into per-frame camera shake and
 * white-out flash for the HUD. Both readers return 0 once the snapshot is 20 or more game ticks
 * old, so the effects stop when updates cease.
 */
package com.melmelix.ronan;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Client echo of the Celestial's shaking state — pure HUD, nothing gameplay touches it.
 */
public final class CelestialClientState {

    private static float quake;
    private static Vec3 at = Vec3.ZERO;
    private static int stage = -1;
    private static int phaseT;
    private static int blast = -1;
    private static long seen = Long.MIN_VALUE;

    private CelestialClientState() {
    }

    static void seen(CelestialEntity c) {
        quake = c.quake();
        at = c.position();
        stage = c.stage();
        phaseT = c.phaseTicks();
        blast = c.blastTicks();
        seen = c.level().getGameTime();
    }

    private static boolean fresh(net.minecraft.world.level.Level level) {
        return level != null && Math.abs(level.getGameTime() - seen) < 20;
    }

    /**
     * Camera shake to apply this frame: 0 when the state is stale or idle.
     */
    public static float shake(net.minecraft.world.level.Level level, Vec3 viewer) {
        if (!fresh(level) || quake < 0.01f) {
            return 0f;
        }
        double d = viewer.distanceTo(at);
        // Shake fades with distance but never drops below 35%: at 110 blocks near is 0.5, and from
        // 143 blocks on it stays at 0.35.
        float near = (float) Math.max(0.35, 1.0 - d / 220.0);
        return quake * near;
    }

    /**
     * White-out level the Celestial is painting right now (judgment flashes + the
     * supernova).
     */
    public static float flash(net.minecraft.world.level.Level level, float partial) {
        if (!fresh(level)) {
            return 0f;
        }
        float a = 0f;
        if (stage == 0) {
            // The first judgment flash ramps in over two ticks from phaseT 339 and fades to zero
            // by 364.
            float f = phaseT + partial - 340f;
            if (f >= -1f && f < 24f) {
                a = 0.55f * Math.min(1f, (f + 1f) / 2f) * (1f - f / 24f);
            }
            // The second, brighter flash spans phaseT 395 to 426, and max keeps whichever flash is
            // stronger.
            f = phaseT + partial - 396f;
            if (f >= -1f && f < 30f) {
                a = Math.max(a, 0.7f * Math.min(1f, (f + 1f) / 2f) * (1f - f / 30f));
            }
        }
        if (blast >= 0) {
            float f = blast + partial;
            // The supernova peaks at 0.75 when blast plus partial is 4, falling linearly to zero
            // 30 ticks either side.
            a = Math.max(a, 0.75f * Math.max(0f, 1f - Math.abs(f - 4f) / 30f));
        }
        return Math.max(0f, a);
    }
}
