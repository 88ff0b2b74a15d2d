package com.melmelix.ability.stone.soul;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The server side of the Soul's visible effects: builds a {@link SoulFxPayload} and sends it to
 * the players who can see it.
 */
final class SoulFx {

    /** Radius, in blocks, of {@link #near}. */
    static final double RANGE = 64.0;

    private SoulFx() {}

    /** To everyone tracking {@code about}, and {@code about} itself. */
    static void tracking(Entity about, int kind, int a, int b, int ticks, Vec3 at) {
        // Includes the player itself, so the ghost sees its own effect.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(about,
                new SoulFxPayload(kind, a, b, ticks, (float) at.x, (float) at.y, (float) at.z));
    }

    /** To everyone near {@code at}. */
    static void near(ServerLevel level, int kind, int a, int b, int ticks, Vec3 at) {
        // No excluded player: the source is null, so everyone within 64 blocks receives it.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE,
                new SoulFxPayload(kind, a, b, ticks, (float) at.x, (float) at.y, (float) at.z));
    }

    /** The middle of the entity's bounding box. */
    static Vec3 middle(Entity e) {
        return e.position().add(0.0, e.getBbHeight() * 0.5, 0.0);
    }

    /** The entity's height in hundredths of a block, at least 20. */
    static int height(Entity e) {
        // A 1.8-block entity gives 180; anything shorter than 0.2 blocks still reports 20.
        return Math.max(20, Math.round(e.getBbHeight() * 100f));
    }
}
