package com.melmelix.mischief;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The seams the rest of the mod calls into the invasion through. Everything here is a thin pass-through to
 * {@link MischiefInvasion}.
 */
public final class MischiefHooks {
    /**
     * Not used by these pass-throughs.
     */
    public static final int BEASTS = 3;

    private MischiefHooks() {
    }

    /** Record a wave-beast kill. */
    public static void beastKilled(ServerLevel level, Entity beast, ServerPlayer killer) {
        MischiefInvasion.beastKilled(level, beast, killer);
    }

    /** The boss fell to this party. */
    public static void lokiDefeated(ServerLevel level, Entity loki, Vec3 where, List<ServerPlayer> fighters) {
        MischiefInvasion.lokiDefeated(level, loki, where, fighters);
    }

    /** Whether the invasion is on in this level. */
    public static boolean invasion(ServerLevel level) {
        return MischiefInvasion.on(level);
    }

    /** The current invasion stage. */
    public static int stage(ServerLevel level) {
        return MischiefInvasion.stage(level);
    }

    /** Wave beasts downed so far. */
    public static int beastsDown(ServerLevel level) {
        return MischiefInvasion.beastsDown(level);
    }

    /** The players taking part in the invasion. */
    public static List<ServerPlayer> fighters(ServerLevel level) {
        return MischiefInvasion.fighters(level);
    }

    /** The centre of {@code level}'s portal. */
    public static Vec3 portal(ServerLevel level) {
        return MischiefInvasion.portalCentre(level);
    }
}
