package com.melmelix.combat.m1;

import com.melmelix.serum.anim.SoldierAnims;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * A combat style: the chain data and what its hits do. The chain itself lives in {@link M1Chain},
 * shared by all styles.
 */
public interface M1Style {

    String id();

    /** Ordering among styles; default 0. */
    default int priority() {
        return 0;
    }

    /** Whether this style applies to the player right now. */
    boolean active(Player holder);

    /** Number of steps in the chain for this player. */
    int steps(Player holder);

    /**
     * Index is expected to be below steps(holder) for the same player.
     */
    M1Step step(Player holder, int index);

    /** Base damage for this style. */
    float base(ServerPlayer holder);

    /** Optional assist target for the current step; null = none. */
    default LivingEntity assist(ServerPlayer p, double reach) {
        return null;
    }

    /** Called on the server when a step starts. */
    default void started(ServerPlayer p, int i, M1Step s) {
    }

    /** Called on the server at the step's impact tick; by default runs the chain's melee strike. */
    default void impact(ServerPlayer p, int i, M1Step s, M1Chain.Run run) {
        // Overriding this replaces the melee strike entirely; call melee explicitly to keep it.
        M1Chain.melee(p, this, i, s, run);
    }

    /** Called on the server for each tick of a running step. */
    default void tick(ServerPlayer p, int i, M1Step s, M1Chain.Run run, int t) {
    }

    /** Called after a step's damage is dealt to a target. */
    default void struck(ServerPlayer p, int i, M1Step s, LivingEntity target, float damage) {
    }

    /** Client play path; by default plays the step's animation, if any. */
    default void clientPlay(Player p, int i, M1Step s) {
        // Steps without a move play no animation, and the animation runs for the step's full
        // length.
        if (s.move != null) {
            SoldierAnims.playLocal(p, s.move, s.length);
        }
    }
}
