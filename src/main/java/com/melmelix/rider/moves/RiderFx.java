package com.melmelix.rider.moves;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side emission of one-way presentation beats. Carries ids and
 * coordinates only; nearby clients do the particle/sound work
 * (see {@link RiderMoveNet.FxPayload}).
 */
public final class RiderFx {
    // -- payload kinds --------------------------------------------------
    public static final int FLASH = 1;
    /**
     * Kinds are sent as raw ints, so values must stay unique across the base, Kit2, Kit3 and
     * combat ranges.
     */
    public static final int RING = 2;
    public static final int SMOKE_RING = 3;
    public static final int EMBERS = 4;
    public static final int SOOT = 5;
    public static final int BURST = 6;
    public static final int SHAKE = 7;
    public static final int SOUL_STACK = 8;
    public static final int CONDEMN = 9;
    public static final int PILLAR = 10;
    public static final int TRAIL = 11;

    // -- first payload kind of the Kit2 set --
    public static final int KIT2_FIRST = 50;

    // -- first payload kind of the Kit3 set --
    public static final int KIT3_FIRST = 100;

    // -- first payload kind of the combat set --
    public static final int COMBAT_FIRST = 150;

    /** Effect range: only clients within this distance receive a beat. */
    public static final double RANGE = 96.0D;

    // -- shared palette ---------------------------------------------------
    public static final Vec3 WHITE_HOT = new Vec3(1.00D, 0.984D, 0.91D);
    public static final Vec3 YELLOW = new Vec3(1.00D, 0.886D, 0.478D);
    public static final Vec3 AMBER = new Vec3(1.00D, 0.694D, 0.18D);
    public static final Vec3 ORANGE = new Vec3(0.843D, 0.42D, 0.094D);
    public static final Vec3 RED = new Vec3(0.58D, 0.125D, 0.035D);
    public static final Vec3 EMBER = new Vec3(0.427D, 0.09D, 0.024D);

    private RiderFx() {}

    /** Sends one beat to clients near its origin {@code a}. */
    public static void send(ServerLevel level, int kind, int entity,
                            Vec3 a, Vec3 b, float size) {
        // Passing null as the excluded player means the caster also receives the beat.
        PacketDistributor.sendToPlayersNear(level, null, a.x, a.y, a.z, RANGE,
                new RiderMoveNet.FxPayload(kind, entity, a.x, a.y, a.z, b.x, b.y, b.z, size),
                new CustomPacketPayload[0]);
    }

    /** Beat with no source entity. */
    public static void send(ServerLevel level, int kind, Vec3 a, Vec3 b, float size) {
        // -1 marks no source entity for the client.
        send(level, kind, -1, a, b, size);
    }

    /** A world sound with the configured volume master applied. */
    public static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS,
                volume * RiderMovesConfig.volume(), pitch);
    }

    /** Client-side screen shake: falloff radius, duration ticks, strength. */
    public static void shake(ServerLevel level, Vec3 at, double range, int ticks, float strength) {
        // Range and ticks travel in the b vector, with ticks stored as a double and strength as
        // size.
        send(level, SHAKE, at, new Vec3(range, ticks, 0), strength);
    }
}
