package com.melmelix.storm;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Chain lightning from a thrown Stormbreaker: every {@link #EVERY} ticks the flying axe
 * chains to foes within {@link #REACH}, until {@link #MAX_PER_RETURN} have been branched.
 */
public final class BranchRecall {
    public static final int EVERY = 4;
    public static final int MAX_PER_RETURN = 3;
    public static final double REACH = 7.0;
    public static final float BASE = 3.0F;

    private BranchRecall() {
    }

    /** Server tick of the axe: chains at most {@link #MAX_PER_RETURN} targets in total. */
    static void pulse(ThrownStormbreaker axe, ServerPlayer owner, Set<Integer> branched) {
        // Both pulse and the budget are shared by the caller's branched set. Once 3 foes have been
        // branched, pulses stop for the rest of this return.
        if (axe.tickCount % EVERY != 0 || branched.size() >= MAX_PER_RETURN) return;
        Vec3 from = axe.position();
        // Only the budget left over from earlier pulses is passed, so the total across pulses
        // never goes over 3.
        StormArts.chain(owner, Weapon.STORMBREAKER, from, MAX_PER_RETURN - branched.size(), REACH,
                BASE * StormArts.scale(owner, Weapon.STORMBREAKER), branched);
    }
}
