package com.melmelix.ironman.hulkbuster;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.flight.Flight;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterCombat;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterMoveFx;
import com.melmelix.ironman.suit.Mark1Abilities;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.power.ModDamage;
import com.melmelix.power.PowerBlast;
import com.melmelix.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Hulkbuster flight, sprint and repulsor leaping.
 *
 * Flight borrows the player's mayfly ability while it lasts. Cutting flight lets
 * the armor drop, and touching the ground ends in a landing slam that damages and
 * knocks back nearby entities. A charged leap ends in the same kind of slam.
 */
public final class HulkbusterFlight {
    /** Hover speed. */
    public static final double HOVER_SPEED = 0.55;
    /** Cruise flight speed. */
    public static final double FLY_SPEED = 1.15;
    /** Boost speed. */
    public static final double BOOST_SPEED = 1.7;
    /** Landing slam radius and damage, scaled by impact speed. */
    public static final double LAND_RADIUS = 4.5;
    public static final float LAND_DAMAGE = 40f;

    /** Sprint speed bonus on the ground. */
    public static final double SPRINT_SPEED = 0.45;

    /** Charge ticks to a full leap (~0.9s). */
    public static final int LEAP_FULL = 18;
    /** Outward launch speed, min/max. */
    public static final double LEAP_MIN = 1.1;
    public static final double LEAP_MAX = 2.4;
    /** Vertical launch, min/max. */
    public static final double LEAP_LIFT_MIN = 0.7;
    public static final double LEAP_LIFT_MAX = 1.25;
    /** Leap touchdown slam radius and damage. */
    public static final double LEAP_RADIUS = 6.0;
    public static final float LEAP_DAMAGE = 90f;

    private static final ResourceLocation SPRINT_ID = MelmeLixMod.id("hulkbuster_sprint");

    public static final int FLAG_BOOST = 2;
    public static final int FLAG_BEAM = 4;
    public static final float BOOST_EXHAUSTION = 0.45f;

    private static final class State {
        boolean flying, lent, sprintMod;
        /** Full-throttle jetting. */
        boolean boost;
        /** Ticks spent in the current boost. */
        int boostTicks;
        boolean falling;
        float lastVy;
        int flyTicks, groundTicks;
        int leapCharge = -1;          // leap charge ticks, -1 = none
        int leapAir = -1;             // ticks airborne after a leap; -1 = grounded
        float leapPower;              // charge fraction carried into the landing
        boolean leapUp;
    }

    private static final Map<UUID, State> STATE = new HashMap<>();

    private HulkbusterFlight() {
    }

    /**
     * Creates the entry on first use, so any caller going through here leaves a State behind until
     * clear removes it.
     */
    private static State state(ServerPlayer p) {
        return STATE.computeIfAbsent(p.getUUID(), k -> new State());
    }

    public static boolean flying(Player p) {
        // A lookup without creating, so querying a player who never used the armor adds no map
        // entry.
        State s = p == null ? null : STATE.get(p.getUUID());
        return s != null && s.flying;
    }

    /** Flag bits: flying, boosting, beam. */
    static int flags(ServerPlayer p) {
        // Bit 1 is flying; the receiver tests the others with FLAG_BOOST and FLAG_BEAM.
        return (flying(p) ? 1 : 0) | (boosting(p) ? FLAG_BOOST : 0) | (HbRepulsors.beaming(p) ? FLAG_BEAM : 0);
    }

    /** Jetting at full throttle. */
    public static boolean boosting(Player p) {
        State s = p == null ? null : STATE.get(p.getUUID());
        return s != null && s.flying && s.boost;
    }

    /** Turns full-throttle boost on or off; only once flight has run past
     *  {@link #BOOST_AFTER} ticks and no combat move is busy. */
    static void boost(ServerPlayer p, boolean on) {
        State s = STATE.get(p.getUUID());
        if (s == null || !HulkbusterPilot.piloting(p)) return;
        // flyTicks must exceed BOOST_AFTER, so boost first becomes possible on the 11th flying
        // tick. Asking for a state already held returns early, with no sound and no packet.
        boolean want = on && s.flying && s.flyTicks > BOOST_AFTER && !HulkbusterCombat.busy(p);
        if (want == s.boost) return;
        s.boost = want;
        // Every change resets boostTicks, so it counts only the current boost.
        s.boostTicks = 0;
        ServerLevel level = p.serverLevel();
        Vec3 at = p.position().add(0, 2.0, 0);
        if (want) {
            level.playSound(null, at.x, at.y, at.z, ModSounds.FLIGHT_BOOM.get(),
                    SoundSource.PLAYERS, 2.2f, 0.7f);
            HulkbusterSounds.play(level, at, HulkbusterSounds.Cue.THRUST_BURST, 1f);
            HulkbusterNet.sendFx(level, 8, p.position(), flat(p.getLookAngle()), 1.4f); // throttle plume
            HulkbusterMoveFx.fx(level, 29, at, new Vec3(24, 10, 0), 0.45f);
        } else {
            HulkbusterSounds.play(level, at, HulkbusterSounds.Cue.FLY_CUT, 0.4f);
        }
        HulkbusterNet.sendPilot(p, HulkbusterPilot.data(p));
    }
    public static final int BOOST_AFTER = 10;

    private static void endBoost(ServerPlayer p, State s) {
        if (s.boost) { s.boost = false; s.boostTicks = 0; }
    }

    /** Action 0 toggles flight, action 1 forces a landing. */
    static void control(ServerPlayer p, int action) {
        if (!HulkbusterPilot.piloting(p) || HulkbusterPilot.broken(p)) return;
        if (action == 0) {
            toggle(p);
        } else if (action == 1 && flying(p)) {
            // forced landing at the current fall speed
            land(p, Math.max(0.3f, (float) -p.getDeltaMovement().y));
        }
    }

    /** Takes off, or cuts flight and lets the armor drop. */
    static boolean toggle(ServerPlayer p) {
        State s = state(p);
        if (s.flying) {
            endBoost(p, s);
            s.flying = false;
            // Cutting flight does not take mayfly back here. The falling branch of tick does that
            // on touchdown, together with the slam.
            s.falling = true;          // the armor drops and slams on landing
            s.flyTicks = 0;
            HulkbusterSounds.play(p.serverLevel(), p.position().add(0, 2.0, 0),
                    HulkbusterSounds.Cue.FLY_CUT, 0.5f);
            HulkbusterNet.sendPilot(p, HulkbusterPilot.data(p));
            return true;
        }
        // Takeoff is refused while a move runs, unless that move is carrying. It is also refused
        // during a leap charge, so the charge cannot carry over into flight.
        if (!HulkbusterMoves.idle(p) && !HulkbusterMoves.carrying(p)) return false;
        if (s.leapCharge >= 0) return false;
        if (p.isInWater() || p.isPassenger()) return false;
        s.flying = true;
        s.falling = false;
        s.flyTicks = 0;
        s.groundTicks = 0;
        lend(p, true);
        p.resetFallDistance();
        ServerLevel level = p.serverLevel();
        HulkbusterSounds.play(level, p.position().add(0, 1.0, 0),
                HulkbusterSounds.Cue.FLY_TAKEOFF, 0.7f);
        HulkbusterNet.sendFx(level, 8, p.position(), Vec3.ZERO, 1.0f);
        HulkbusterNet.sendPilot(p, HulkbusterPilot.data(p));
        return true;
    }

    /** Ends flight or a fall without a landing slam. Returns whether it had been flying. */
    public static boolean suspend(ServerPlayer p) {
        State s = STATE.get(p.getUUID());
        // Only flying or falling is cleared. A running leap and its touchdown slam are left as
        // they are.
        if (s == null || !(s.flying || s.falling)) return false;
        boolean was = s.flying;
        endBoost(p, s);
        s.flying = false; s.falling = false; s.flyTicks = 0;
        // Mayfly stays lent here. Tick takes it back once the player stands on the ground with
        // neither flying nor falling set.
        p.resetFallDistance();
        if (was) HulkbusterNet.sendPilot(p, HulkbusterPilot.data(p));
        return was;
    }

    /** Resumes flight when the player is airborne, out of water and not riding. */
    public static void resume(ServerPlayer p) {
        State s = state(p);
        if (s.flying || p.onGround() || p.isInWater() || p.isPassenger()) return;
        // flyTicks starts at 9, already past the 8-tick takeoff grace, so touching ground settles
        // within 2 ticks. It is 2 ticks short of BOOST_AFTER.
        s.flying = true; s.falling = false; s.flyTicks = 9; s.groundTicks = 0;
        lend(p, true);
        p.resetFallDistance();
        HulkbusterNet.sendPilot(p, HulkbusterPilot.data(p));
    }

    /** Ends flight with a landing slam scaled by {@code k}. */
    static void land(ServerPlayer p, float k) {
        State s = state(p);
        if (!s.flying) return;
        endBoost(p, s);
        s.flying = false;
        s.flyTicks = 0;
        lend(p, false);
        p.resetFallDistance();
        // Power is capped at 1.5, but the radius stops growing at k 1. At k 0.4 the radius is 4.5
        // * 0.76 = 3.42 and the damage is 16. At k >= 1 the radius is 4.5, and the damage tops out
        // at 60 at k 1.5.
        impact(p, Math.min(1.5f, k), LAND_RADIUS * (0.6 + 0.4 * Math.min(1f, k)),
                LAND_DAMAGE * Math.min(1.5f, k), HulkbusterSounds.Cue.FLY_LAND);
        HulkbusterNet.sendPilot(p, HulkbusterPilot.data(p));
    }

    /** Per-tick: sprint bonus, flight upkeep, falls and leap landings. */
    static void tick(ServerPlayer p) {
        State s = state(p);

        // Sprinting on the ground adds a movement speed modifier.
        boolean sprint = p.isSprinting() && p.onGround() && !s.flying && s.leapCharge < 0;
        // The modifier is touched only when the wanted state changes, with sprintMod tracking
        // whether it is applied. Clear uses the same flag to remove it.
        if (sprint != s.sprintMod) {
            s.sprintMod = sprint;
            AttributeInstance sp = p.getAttribute(Attributes.MOVEMENT_SPEED);
            if (sp != null) {
                if (sprint) sp.addOrUpdateTransientModifier(new AttributeModifier(
                        SPRINT_ID, SPRINT_SPEED, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                else sp.removeModifier(SPRINT_ID);
            }
        }

        if (s.flying) {
            s.flyTicks++;
            p.resetFallDistance();
            if (!s.lent) lend(p, true);   // re-grant mayfly if it was lost mid-flight
            // grounded for 2 ticks after the takeoff has cleared → settle
            if (p.onGround() && s.flyTicks > 8) {
                if (++s.groundTicks >= 2) land(p, 0.4f);
            } else {
                s.groundTicks = 0;
            }
            // in water, riding or sleeping → cut out
            if (s.flying && (p.isInWater() || p.isPassenger() || p.isSleeping())) {
                land(p, 0.3f);
            }
            // flying costs hunger every second; boosting costs more
            if (s.flying && s.flyTicks % 20 == 0) {
                // This runs once per 20 ticks of flight.
                p.causeFoodExhaustion(s.boost ? BOOST_EXHAUSTION : 0.1f);
            }
            if (s.boost) {
                s.boostTicks++;
                if (HulkbusterCombat.busy(p)) { endBoost(p, s); HulkbusterNet.sendPilot(p, HulkbusterPilot.data(p)); }
            }
        } else if (s.falling) {
            // falling after flight was cut: no fall damage, slam on touching ground
            p.resetFallDistance();
            if (p.onGround()) {
                s.falling = false;
                lend(p, false);
                // lastVy is stored after this branch, so on the touchdown tick it still holds the
                // previous tick's vertical speed, before ground contact zeroes it. Falling at 1.0
                // gives k 1, with damage 40 and a fixed radius of 3.6.
                float k = Math.min(1.5f, Math.max(0.3f, -s.lastVy));
                impact(p, k, 3.6, LAND_DAMAGE * k, HulkbusterSounds.Cue.FLY_LAND);
            }
        } else if (s.lent && p.onGround()) {
            lend(p, false);
        }
        s.lastVy = (float) p.getDeltaMovement().y;

        // Leap airborne: trail the streak, catch the touchdown.
        if (s.leapAir >= 0) {
            s.leapAir++;
            if (!p.onGround()) {
                // leapUp records that the player has left the ground. A touchdown then counts only
                // after real airtime, or after 8 ticks if liftoff was never seen, so the launch
                // tick itself cannot trigger the slam.
                s.leapUp = true;
                p.resetFallDistance();
                // The trail fx go out every other airborne tick, only during the first 13 ticks.
                if (s.leapAir < 14 && s.leapAir % 2 == 0) {
                    HulkbusterNet.sendFx(p.serverLevel(), 2, p.position(),
                            flat(p.getDeltaMovement()), 0.6f);
                }
            } else if (s.leapUp || s.leapAir > 8) {
                // Even a minimal charge lands with at least 0.35 power. At leapPower 0.5, k is
                // 0.675, the radius is 6 * 0.8375 ≈ 5.03 and the damage is about 60.75.
                float k = Math.min(1f, 0.35f + 0.65f * s.leapPower);
                s.leapAir = -1;
                s.leapUp = false;
                impact(p, k, LEAP_RADIUS * (0.5 + 0.5 * k),
                        LEAP_DAMAGE * k, HulkbusterSounds.Cue.LEAP_LAND);
            }
            // Gives up after 200 ticks so that leaping() does not stay true forever.
            if (s.leapAir > 200) s.leapAir = -1; // never caught a landing → stop trying
        }
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // Near-vertical or zero vectors fall back to +Z, so callers always get a unit vector.
        return f.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : f.normalize();
    }

    /** The shared slam: ground shockwave, debris, and stagger. Power scales it. */
    private static void impact(ServerPlayer p, float k, double radius, float damage,
                               HulkbusterSounds.Cue cue) {
        ServerLevel level = p.serverLevel();
        Vec3 at = p.position();
        // The box reaches 1.5 below and 3.5 above the feet. The distance check below then trims it
        // to a sphere.
        var hits = level.getEntities(p, new AABB(at.x - radius, at.y - 1.5, at.z - radius,
                at.x + radius, at.y + 3.5, at.z + radius),
                e -> e instanceof LivingEntity le && le.isAlive() && !e.isSpectator()
                        && e.getVehicle() != p && !PowerBlast.spared(e, p));
        for (var e : hits) {
            double d = Math.sqrt(e.distanceToSqr(at));
            if (d > radius) continue;
            // f falls off linearly from 1 at the centre to 0 at the edge. Each hit deals 4 +
            // damage * f, so an entity at half radius takes 4 + damage / 2.
            float f = (float) (1.0 - d / radius);
            if (e.hurt(ModDamage.source(level, HulkbusterRegistry.PUNCH, p, p), 4f + damage * f)) {
                Vec3 away = new Vec3(e.getX() - at.x, 0, e.getZ() - at.z);
                // Entities almost exactly at the centre get no horizontal push, only lift, which
                // avoids normalizing a near-zero vector.
                away = away.lengthSqr() < 0.01 ? Vec3.ZERO : away.normalize();
                e.setDeltaMovement(e.getDeltaMovement().add(away.scale(0.5 + 0.7 * f * k))
                        .add(0, 0.35 + 0.5 * f * k, 0));
                // This flags the velocity change so it is sent to the client.
                e.hurtMarked = true;
            }
        }
        HulkbusterSounds.play(level, at, cue, Math.min(1f, k));
        HulkbusterNet.sendFx(level, 7, at, Vec3.ZERO, (float) radius);
        // Debris particles are sent only when the block just under the feet is solid, and they
        // take that block's texture.
        BlockPos below = BlockPos.containing(at.x, at.y - 0.5, at.z);
        BlockState ground = level.getBlockState(below);
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    at.x, at.y + 0.2, at.z, (int) (30 + 40 * k), radius * 0.35, 0.3,
                    radius * 0.35, 0.2);
        }
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y + 0.3, at.z,
                (int) (10 + 10 * k), radius * 0.3, 0.2, radius * 0.3, 0.02);
    }

    private static void lend(ServerPlayer p, boolean on) {
        State s = state(p);
        // The flag is set even for creative and spectator players, whose abilities are never
        // touched.
        s.lent = on;
        // creative and spectator players keep their own flight
        if (p.isCreative() || p.isSpectator()) return;
        // mayfly is shared with other flight sources: give it back only if none of them
        // still needs it
        if (on) {
            // This is left unchanged if mayfly is already on from another source.
            if (!p.getAbilities().mayfly) {
                p.getAbilities().mayfly = true;
                p.onUpdateAbilities();
            }
        } else if (!Flight.isFlying(p)
                && !SuitFlight.flying(p)
                && !Mark1Abilities.hovering(p)) {
            p.getAbilities().mayfly = false;
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }
    }

    // ------------------------------------------------------------------------
    // Leaping
    // ------------------------------------------------------------------------

    /** Starts or continues charging a leap. {@code fresh} restarts the charge,
     *  otherwise a charge already running is topped up. */
    static void leapCharge(ServerPlayer p, boolean fresh) {
        State s = state(p);
        // no leap charge while flying
        if (s.flying) return;
        // only from idle, unless a charge is already running
        if (!HulkbusterMoves.idle(p) && s.leapCharge < 0) return;
        if (fresh || s.leapCharge < 0) {
            // A new charge can start only on the ground. Topping up an existing charge is allowed
            // in the air.
            if (!p.onGround()) return;
            s.leapCharge = 0;
            HulkbusterMoves.action(p, HulkbusterAction.LEAP_CHARGE, 1f);
            HulkbusterSounds.play(p.serverLevel(), p.position().add(0, 1.5, 0),
                    HulkbusterSounds.Cue.LEAP_CHARGE, 0.5f);
        }
        s.leapCharge++;
        // planted to charge
        p.setDeltaMovement(p.getDeltaMovement().multiply(0.2, 1.0, 0.2));
        p.hurtMarked = true;
        if (s.leapCharge == LEAP_FULL) {
            HulkbusterSounds.play(p.serverLevel(), p.position().add(0, 1.5, 0),
                    HulkbusterSounds.Cue.LEAP_READY, 0.5f);
        }
        // A charge held past 78 ticks fires by itself at full power.
        if (s.leapCharge > LEAP_FULL + 60) {     // sustained too long → auto-fire
            leap(p);
            ServerAbilities.interrupt(p, GemAbility.HB_LEAP, 0);
        }
    }

    /** Releases the charged leap along the flat look direction; weak charges cancel. */
    static void leap(ServerPlayer p) {
        State s = STATE.get(p.getUUID());
        if (s == null || s.leapCharge < 0) return;
        // A full charge is 18 ticks. Charges below 0.2, which means 3 ticks or fewer, are
        // cancelled without a leap or cooldown.
        float k = Math.min(1f, s.leapCharge / (float) LEAP_FULL);
        s.leapCharge = -1;
        if (k < 0.2f) {
            HulkbusterMoves.action(p, HulkbusterAction.NONE, 0f);
            return;
        }
        s.leapPower = k;
        s.leapAir = 0;
        s.leapUp = false;
        Vec3 look = p.getLookAngle();
        Vec3 fwd = flat(look);
        // At k 0.5 the leap speed is 1.75 and the lift is 0.975, plus up to 0.5 more when looking
        // straight up.
        double speed = LEAP_MIN + (LEAP_MAX - LEAP_MIN) * k;
        double lift = LEAP_LIFT_MIN + (LEAP_LIFT_MAX - LEAP_LIFT_MIN) * k
                + Math.max(0, look.y) * 0.5;     // looking up adds lift
        p.setDeltaMovement(fwd.scale(speed).add(0, lift, 0));
        p.hurtMarked = true;
        p.resetFallDistance();
        HulkbusterMoves.action(p, HulkbusterAction.LEAP, k);
        ServerLevel level = p.serverLevel();
        HulkbusterSounds.play(level, p.position().add(0, 1.0, 0), HulkbusterSounds.Cue.LEAP, k);
        HulkbusterNet.sendFx(level, 8, p.position(), fwd, 0.6f + 0.6f * k);
        // The cooldown runs from 52 ticks at k 0.2 to 100 ticks at full charge.
        ServerAbilities.startCooldown(p, GemAbility.HB_LEAP, 40 + Math.round(60 * k));
    }

    public static boolean leaping(ServerPlayer p) {
        State s = STATE.get(p.getUUID());
        return s != null && (s.leapCharge >= 0 || s.leapAir >= 0);
    }

    static void clear(ServerPlayer p) {
        State s = STATE.remove(p.getUUID());
        if (s != null) {
            if (s.lent) {
                s.lent = false;
                // The entry is put back briefly because lend calls state(p). Without this, lend
                // would create a new State in the map, and that entry would survive the clear.
                STATE.put(p.getUUID(), s);
                lend(p, false);
                STATE.remove(p.getUUID());
            }
            if (s.sprintMod) {
                AttributeInstance sp = p.getAttribute(Attributes.MOVEMENT_SPEED);
                if (sp != null) sp.removeModifier(SPRINT_ID);
            }
        }
    }
}
