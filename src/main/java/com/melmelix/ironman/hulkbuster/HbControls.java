package com.melmelix.ironman.hulkbuster;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.moves.ContainmentClamp;
import com.melmelix.ironman.hulkbuster.moves.HbGrapple;
import com.melmelix.ironman.hulkbuster.moves.HbGuard;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterCombat;
import com.melmelix.power.BeamDuels;
import com.melmelix.space.ship.ShipPilotLock;
import com.melmelix.time.TimeScale;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Server-side control core for the Hulkbuster suit: key edges from the client map to suit moves
 *  (attack, guard, leap), and the per-tick hook keeps a held leap charging.
 *
 *  Buttons are edge-driven: a press starts the action, its release stops or fires it. */
public final class HbControls {
    private HbControls() {}

    private static final class State {
        boolean attack;          // attack button currently held
        boolean leap;            // leap currently held (still charging the launch)
        /**
         * Starts far below any tickCount, so the first press is never taken for a repeat within
         * the same tick.
         */
        int lastAttack = -100;
        int leapTicks;           // charge duration, capped in tick
    }

    /**
     * A plain HashMap: input and tick both run on the server thread, since network handlers
     * enqueue their work there.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    // --- input edges ----------------------------------------------------------------------

    /** One key edge from the client; ignored unless the player is actively piloting an intact suit
     *  and no other lock-out applies. */
    static void input(ServerPlayer p, int kind, boolean down) {
        // Releases are filtered by the pilot checks as well; attack and guard releases pass the
        // lock-out checks so the held flags are cleared even while locked out.
        if (!HulkbusterPilot.piloting(p) || !p.isAlive() || p.isSpectator() || HulkbusterPilot.broken(p)) return;
        if ((down || kind == HbControlNet.LEAP)
                && (ShipPilotLock.abilitiesLocked(p) || BeamDuels.lockedOut(p) || TimeScale.frozen(p))) return;
        State s = STATES.computeIfAbsent(p.getUUID(), uuid -> new State());
        switch (kind) {
            case HbControlNet.ATTACK -> {
                s.attack = down;
                if (!down) {
                    // A release always reaches combat, even if the matching press was taken by a
                    // clash mash or a slam.
                    HulkbusterCombat.attack(p, false);
                } else if (p.tickCount == s.lastAttack) {
                    // a press was already handled this tick
                } else {
                    s.lastAttack = p.tickCount;
                    // a live clash turns the press into a mash; a held body gets slammed
                    if (HbGrapple.clashing(p)) {
                        HbGrapple.mash(p);
                    } else if (HbGrapple.holding(p) && !HulkbusterCombat.busy(p)) {
                        ContainmentClamp.slam(p);
                    } else {
                        HulkbusterCombat.attack(p, true);
                    }
                }
            }
            case HbControlNet.GUARD -> HbGuard.set(p, down);
            case HbControlNet.LEAP -> {
                if (down) {
                    // charging starts only on the ground, out of flight, idle and with the ability ready
                    if (!s.leap && p.onGround() && !HulkbusterFlight.flying(p) && !HulkbusterCombat.busy(p)
                            && !HbGrapple.clashing(p) && ServerAbilities.isReady(p, GemAbility.HB_LEAP)) {
                        s.leap = true;
                        s.leapTicks = 0;
                        HulkbusterFlight.leapCharge(p, true);
                    }
                } else if (s.leap) {
                    s.leap = false;
                    HulkbusterFlight.leap(p);
                }
            }
            default -> {}
        }
    }

    /** Whether the attack button is currently held. */
    public static boolean attackHeld(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        return s != null && s.attack;
    }

    // --- level tick ------------------------------------------------------------------------

    static void tick(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        if (s == null) return;
        if (s.leap) {
            // Ends the charge if flight no longer reports leaping, or once it passes 98 ticks;
            // either way leapCharge stops being driven and a later release does not fire.
            if (!HulkbusterFlight.leaping(p) || ++s.leapTicks > 98) {
                s.leap = false; // charge ended without a release
                return;
            }
            HulkbusterFlight.leapCharge(p, false);
        }
    }

    static void clear(ServerPlayer p) { STATES.remove(p.getUUID()); }
}
