/*
 * Wraps HideSpots for beast code, returning false or null for a null player instead of calling
 * through.
 */
package com.melmelix.gamma.beast;

import com.melmelix.kolkata.hunt.HideSpots;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Thin gate over {@link HideSpots} for the beast. */
final class BeastSpots {

    private BeastSpots() {}

    static boolean isHidden(ServerPlayer p) {
        return p != null && HideSpots.isHidden(p);
    }

    static boolean peekSeenBy(ServerPlayer p, LivingEntity viewer) {
        // isPeeking is checked first, so peekSeenBy is only asked about players who are peeking.
        return p != null && HideSpots.isPeeking(p) && HideSpots.peekSeenBy(p, viewer);
    }

    static BlockPos spotOf(ServerPlayer p) {
        return p == null ? null : HideSpots.spotOf(p);
    }

    /**
     * level and pos are passed to HideSpots unchanged, with no null check here.
     */
    static boolean isBroken(ServerLevel level, BlockPos pos) {
        return HideSpots.isBroken(level, pos);
    }

    /** Beast tears open the spot at {@code pos}. */
    static ServerPlayer breakOpen(ServerLevel level, BlockPos pos) {
        return HideSpots.breakOpen(level, pos);
    }
}
