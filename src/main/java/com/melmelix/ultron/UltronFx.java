package com.melmelix.ultron;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side trigger for Ultron visual effects: sends one packet to every
 * player within range.
 */
public final class UltronFx {

    public static final int IMPACT = 0;
    public static final int NOVA = 1;
    public static final int SHOCKWAVE = 2;
    public static final int STREAK = 3;
    public static final int SPARKS = 4;
    public static final int FLASH_RING = 5;
    public static final int BEAM = 6;

    public static final int RED = 0;
    public static final int GOLD = 1;
    public static final int BLUE = 2;
    public static final int VIOLET = 3;

    private UltronFx() {}

    /**
     * Radius in blocks; squared below to avoid a square root per player.
     */
    private static final double RANGE = 96;

    /**
     * Fire an effect at {@code at} (cast origin for a {@link #BEAM}). {@code dir}
     * aims the forward axis; {@code size} scales reach; {@code ticks} is clamped
     * to 1..200; {@code palette} picks the hue.
     */
    public static void send(ServerLevel level, int kind, Vec3 at, Vec3 dir,
                            float size, int ticks, int palette) {
        UltronNetwork.Fx m = new UltronNetwork.Fx(kind, at, dir, size,
                Math.max(1, Math.min(200, ticks)), palette);
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(at) < RANGE * RANGE) UltronNetwork.send(p, m);
    }

    /** Pop a red impact burst at a point. */
    public static void impact(ServerLevel level, Vec3 at, Vec3 dir, float size) {
        send(level, IMPACT, at, dir, size, 10, RED);
    }
}
