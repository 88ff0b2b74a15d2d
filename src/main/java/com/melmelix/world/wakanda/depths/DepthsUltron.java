package com.melmelix.world.wakanda.depths;

import com.melmelix.ultron.UltronBoss;
import com.melmelix.ultron.UltronForces;
import com.melmelix.ultron.UltronPrimeEntity;

import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Bridge from the Depths to {@code UltronBoss}: every Ultron call of the Depths goes through here.
 */
final class DepthsUltron {

    private DepthsUltron() {}

    /** Spawns the actor through {@link UltronBoss#siege} and makes it passive. */
    static Entity actor(ServerLevel level, Vec3 at, float yaw) {
        // siege may return null; the caller must handle that, and passivity is only set on a real
        // entity.
        var u = UltronBoss.siege(level, at, yaw);
        if (u != null) UltronForces.passive(u, true);
        return u;
    }

    /** A living Ultron departs on its own; any other actor is discarded. */
    static void depart(Entity actor) {
        // A living Ultron plays its own exit; a dead one or any other actor is removed at once.
        // Null is ignored.
        if (actor instanceof UltronPrimeEntity u && u.isAlive()) u.depart();
        else if (actor != null) actor.discard();
    }

    /** Whether the boss is active in this level. */
    static boolean active(ServerLevel level) {
        return UltronBoss.active(level);
    }

    /** Starts the boss fight in the Depths arena with the given fighters. */
    static void begin(ServerLevel level, Collection<ServerPlayer> fighters) {
        // Always fights in the Depths arena singleton, whatever level is passed.
        UltronBoss.begin(level, DepthsArena.INSTANCE, fighters);
    }

    /** Aborts the boss fight. */
    static void abort(ServerLevel level) {
        UltronBoss.abort(level);
    }

    /** Registers a hook with {@link UltronBoss#onAscended}. */
    static void onAscended(BiConsumer<ServerLevel, List<ServerPlayer>> hook) {
        UltronBoss.onAscended(hook);
    }
}
