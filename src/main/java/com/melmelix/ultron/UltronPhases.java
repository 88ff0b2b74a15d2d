/*
 * Runs the boss's phase layer for the entity that owns it. begin() arms a scripted transition, and
 * transition() then advances it one tick at a time. always() does the per-tick upkeep: conduit
 * restores, heat, the Aegis check, floor hazards and queued surges. Once no transition is running,
 * tick() takes over action choice for the Core Vent, the Last Protocol, the LEGION and DEPTHS
 * perch cycles and perch attacks, and returns false to hand control back. harm(), attacked() and
 * vented() are the damage hooks; they read the same flag bits and heat that this class writes onto
 * the boss, and reset() returns all of it to a fresh start.
 */
package com.melmelix.ultron;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.quantum.realm.chronopolis.ChronoRegistry;
import com.melmelix.world.wakanda.SafeSpawn;
import com.melmelix.world.wakanda.Wakanda;
import com.melmelix.world.wakanda.depths.DepthsArena;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * ULTRON PRIME's phase logic: the transitions between phases, the perch,
 * Aegis and Core Vent mechanics, the Last Protocol and the floor hazards.
 */
final class UltronPhases {

    /**
     * Phase numbers as returned by boss.phase(); transTo holds one of these while a transition
     * runs, and they also index TRANSITION.
     */
    static final int MACHINE = 1;
    static final int LEGION = 2;
    static final int OVERLOAD = 3;
    static final int DEPTHS = 4;
    static final int DESPERATION = 5;

    /** Damage multiplier while the Aegis is up. */
    static final float AEGIS_SHARE = 0.30f;
    /**
     * Multiplier on damage from an attacker standing in front of an exposed core; see harm().
     */
    static final float CORE_FRONT = 1.4f;
    /**
     * Multiplier on all incoming damage while the vent flag is set; it takes precedence over the
     * core bonus.
     */
    static final float VENT_HARM = 1.8f;
    static final int VENT_TICKS = 70;

    // flag bits
    static final int F_AEGIS = 1;
    /**
     * Each flag is a distinct power of two, so several can sit in boss.flags() together, set with
     * OR and cleared with AND NOT.
     */
    static final int F_CORE = 2;
    static final int F_VENT = 4;
    static final int F_UNSTABLE = 8;
    static final int F_PERCH = 16;

    /** Length in ticks of each phase's transition, indexed by phase. */
    private static final int[] TRANSITION = {0, 0, 130, 120, 150, 140};

    /**
     * The owning entity; every effect, sound, flag and movement goes through it.
     */
    private final UltronPrimeEntity boss;

    // ── transition -----------------------------------------------------
    private int transTo = -1;
    /**
     * Ticks since begin(); the first transition() call sees 1.
     */
    private int transT;
    /**
     * Whether he holds a perch point; set by transitions, re-perches and the Last Protocol, and
     * cleared on dives and Aegis breaks.
     */
    private boolean perched;
    /**
     * Set once the DEPTHS dive reaches the floor, so the landing burst runs only once.
     */
    private boolean landed;
    /**
     * Set only to points straight above the arena centre, at 7, 8 or 9 blocks depending on the
     * phase.
     */
    private Vec3 perchAt = Vec3.ZERO;
    /**
     * Ticks until the next perch attack; it is decremented only on perched ticks that reach the
     * attack step in tick().
     */
    private int perchAttackCd = 40;
    /**
     * Ticks left on the ground before LEGION or DEPTHS sends him back up to a perch.
     */
    private int groundT;
    /**
     * Ticks until the next DEPTHS hazard.
     */
    private int hazardCd = 60;
    /**
     * Rolling counter; its value modulo 4 picks the next hazard kind.
     */
    private int hazardNext;

    // ── perch, heat and Last Protocol --------------------------------------
    private int perchT;
    /**
     * Core Vent heat in the range 0 to 100, kept as a float so the 0.1-per-tick build-up can
     * accumulate.
     */
    private float heat;
    /**
     * Ticks into the Last Protocol, or -1 when it is not running.
     */
    private int lastT = -1;
    /**
     * Cleared only by reset(), so the Last Protocol runs at most once per fight.
     */
    private boolean lastProtocolDone;

    // ── overloaded conduits awaiting restore: {index, restore time} ---------
    private final List<int[]> overloads = new ArrayList<>();
    /**
     * Keeps counting across shots, so players are targeted round-robin.
     */
    private int lastShot;

    /** A timed floor hazard, made of line segments and/or a centre point. */
    private static final class Hazard {
        /**
         * Hazard kinds; hazard() handles any value other than the first three as a snap line.
         */
        static final int LATTICE = 0;
        static final int HEART = 1;
        static final int WALL = 2;
        static final int SNAP = 3;
        final int kind;
        /**
         * Age at which the hazard is removed.
         */
        final int life;
        /**
         * Segments stored as {start, end}; LATTICE may hold several, WALL and SNAP exactly one,
         * and HEART none.
         */
        final List<Vec3[]> lines = new ArrayList<>();
        /**
         * Floor point that HEART and WALL act around.
         */
        Vec3 centre = Vec3.ZERO;
        /**
         * Horizontal unit vector across a WALL, used to choose which side a player is knocked
         * toward.
         */
        Vec3 normal = Vec3.ZERO;
        /**
         * Ticks alive; incremented at the start of each hazard() call.
         */
        int age;
        Hazard(int kind, int life) { this.kind = kind; this.life = life; }
    }

    /**
     * Active hazards, advanced and pruned in always().
     */
    private final List<Hazard> hazards = new ArrayList<>();
    // scheduled depths surges: {game time, ring index}
    private final List<long[]> rings = new ArrayList<>();

    UltronPhases(UltronPrimeEntity boss) {
        this.boss = boss;
    }

    /**
     * transTo is -1 when idle, so any phase number above zero counts as a running transition.
     */
    boolean transitioning() { return transTo > 0; }

    /** True while he is perched or in the airborne part of a transition. */
    boolean holdsAir() {
        if (perched) return true;
        // For LEGION he is airborne from transition tick 84, when the rise to the perch begins,
        // until the end at 130. For DEPTHS he is airborne from the climb at tick 14 until landing,
        // then again from tick 126 when he rises to the low perch.
        if (!transitioning()) return false;
        return (transTo == LEGION && transT >= 84)
            || (transTo == DEPTHS && ((transT >= 14 && !landed) || transT >= 126));
    }

    /**
     * Truncates the float, so 99.9 heat reads as 99.
     */
    int heat() { return (int) heat; }

    void reset() {
        transTo = -1;
        perched = false;
        heat = 0;
        groundT = 0;
        lastProtocolDone = false;
        lastT = -1;
        hazards.clear();
        rings.clear();
        // restore any conduits still overloaded
        if (boss.level() instanceof ServerLevel level && boss.arena != null) {
            // Conduits are switched back before the list is cleared; without this step an overload
            // would stay on after the fight restarts.
            for (int[] o : overloads) boss.arena.overload(level, o[0], false);
        }
        overloads.clear();
        // Writing zero drops the Aegis, core, vent, unstable and perch bits together.
        boss.flags(0);
    }

    // ── shared helpers ---------------------------------------------------

    private boolean depths() { return boss.arena instanceof DepthsArena && boss.level() instanceof ServerLevel sl && Wakanda.isLevel(sl); }
    /**
     * Falls back to the boss's home point when no arena is attached.
     */
    private Vec3 centre() { return boss.arena != null ? boss.arena.centre() : boss.home; }
    /**
     * Fighters filtered by UltronPrimeEntity.valid; hazards, pushes and Last Protocol shots act on
     * this list.
     */
    private List<ServerPlayer> live() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : boss.fighters()) if (UltronPrimeEntity.valid(p)) out.add(p);
        return out;
    }

    /**
     * Sends a translated line from the ultron_prime message keys to every fighter, shown for 70
     * ticks in the given colour.
     */
    private void sys(String key, int color) {
        var msg = Component.translatable("message.melmelix.ultron_prime." + key);
        for (ServerPlayer p : boss.fighters())
            UltronNetwork.send(p, new UltronNetwork.Sys(msg, 70, color, false));
    }

    // ── drones -----------------------------------------------------------

    private int drones(ServerLevel level) {
        // Counts only living drones tagged with this fight's encounter, within 60 blocks
        // horizontally and 40 vertically of his bounding box; the Aegis check depends on this
        // count.
        int n = 0;
        for (var d : level.getEntitiesOfClass(UltronDroneEntity.class,
            boss.getBoundingBox().inflate(60, 40, 60))) {
            if (d.isAlive() && "ultron_prime_fight".equals(d.encounter)) n++;
        }
        return n;
    }

    private void spawnDrones(ServerLevel level, int want) {
        // Without an arena, his own position serves as the only door.
        List<Vec3> doors = boss.arena != null ? boss.arena.doors() : List.of(boss.position());
        for (int i = 0; i < want; i++) {
            // Drones cycle through the doors: with 3 doors and 5 drones they use doors 0, 1, 2, 0,
            // 1.
            Vec3 door = doors.isEmpty() ? boss.position() : doors.get(i % doors.size());
            // The loop index is passed on, so successive drones at one door get different spawn
            // spots.
            Vec3 at = SafeSpawn.find(level, door, 2.0, i, true);
            var d = UltronForces.drone(level, at, 0f, "ultron_prime_fight");
            // A failed spawn is skipped and not retried, so fewer drones than requested may
            // appear.
            if (d == null) continue;
            boss.enlist(level, d);
            var s = new UltronNetwork.Stream(List.of(boss.chest(), at), 24, 0xFF3020);
            for (ServerPlayer p : boss.fighters()) UltronNetwork.send(p, s);
        }
    }

    // ── transitions -------------------------------------------------------

    void begin(int ph) {
        transTo = ph;
        transT = 0;
        landed = false;
        perched = false;
        hazards.clear();
        // CORE and UNSTABLE survive a new transition; only the Aegis, vent and perch bits are
        // dropped.
        boss.flags(boss.flags() & ~(F_AEGIS | F_VENT | F_PERCH));
    }

    void transition(ServerLevel level) {
        int t = ++transT;
        int ph = transTo;
        LivingEntity tg = boss.target();
        // He turns toward the target only on even ticks.
        if (tg != null && t % 2 == 0) boss.face(tg.position(), 8f);

        // The first tick fires the boss's phase-start hook before the per-phase script runs.
        if (t == 1) boss.phaseStart();

        // Any phase not listed here, MACHINE included, runs the DESPERATION script.
        switch (ph) {
            case LEGION -> legionIn(level, t);
            case OVERLOAD -> overloadIn(level, t);
            case DEPTHS -> depthsIn(level, t);
            default -> desperationIn(level, t);
        }

        // The clamp keeps the index inside TRANSITION's six entries. The end check runs after the
        // script, so each script's final-tick step still happens: the OVERLOAD heat at 120 and the
        // DEPTHS perch at 150.
        if (t >= TRANSITION[Mth.clamp(ph, 0, 5)]) {
            transTo = -1;
            // LEGION and DEPTHS end perched and go straight to the menace pose; OVERLOAD and
            // DESPERATION end grounded with a short recovery.
            if (perched) boss.act(UltronPrimeEntity.A_MENACE);
            else boss.recover(8);
        }
    }

    /** Flies toward a point at up to the given speed, ignoring gravity. */
    private void moveTo(Vec3 at, double speed) {
        // Sets velocity rather than position, so the boss reaches the point over several ticks.
        Vec3 v = at.subtract(boss.position());
        double len = v.length();
        boss.setNoGravity(true);
        // The step is capped at the remaining distance, so he never overshoots: 0.2 blocks away at
        // speed 0.35, he moves 0.2. Within 0.1 blocks he stops.
        boss.setDeltaMovement(len < 0.1 ? Vec3.ZERO : v.scale(Math.min(speed, len) / len));
        // Marks the entity so its new motion is sent to clients.
        boss.hurtMarked = true;
    }

    /**
     * Knocks every valid player within radius r away from him horizontally with strength k, plus a
     * fixed upward lift.
     */
    private void push(ServerLevel level, double r, double k) {
        for (ServerPlayer p : live()) {
            // The vertical offset is dropped, so only horizontal distance counts.
            Vec3 d = p.position().subtract(boss.position()).multiply(1, 0, 1);
            if (d.lengthSqr() < r * r) {
                // A player almost on top of him is pushed along his facing, because a zero-length
                // direction cannot be normalized.
                d = d.lengthSqr() < 1.0E-3 ? boss.forward() : d.normalize();
                p.setDeltaMovement(d.x * k, 0.55, d.z * k);
                p.hurtMarked = true;
                ScreenFx.shake(p, 14, 0.6f);
            }
        }
    }

    /**
     * Transition into LEGION: a drone summon, then he rises to the perch with
     * the Aegis up.
     */
    private void legionIn(ServerLevel level, int t) {
        // Scripted beats: stagger at tick 2, taunt at 24, drone summon at 52, take-off at 84,
        // perched with the Aegis at 112; the transition ends at 130.
        if (t == 2) {
            boss.act(UltronPrimeEntity.A_STAGGER);
            boss.sound(UltronRegistry.PHASE.get(), 3f, 1f);
        } else if (t == 24) {
            boss.act(UltronPrimeEntity.A_TAUNT);
            boss.say("p2a", 40);
        } else if (t == 52) {
            boss.act(UltronPrimeEntity.A_ENOUGH);
            boss.sound(UltronRegistry.ALARM.get(), 2.5f, 1f);
            boss.say("summon2", 50);
            // Four drones plus the player scaling units.
            spawnDrones(level, 4 + UltronScaling.units(boss.players()));
            boss.summonWave(level);
        } else if (t == 84) {
            perchAt = centre().add(0, 9.0, 0);
            boss.act(UltronPrimeEntity.A_HOVER);
            boss.sound(UltronRegistry.FLIGHT.get(), 2.4f, 0.8f);
        }
        // From tick 84 on he keeps flying toward the perch every tick, including after he has
        // perched.
        if (t >= 84) moveTo(perchAt, 0.35);
        if (t == 112) {
            boss.act(UltronPrimeEntity.A_MENACE);
            boss.say("p2b", 50);
            // Setting the perch here is what makes transition() end in the menace pose at tick
            // 130.
            perched = true;
            perchT = 0;
            perchAttackCd = 30;
            // The Aegis goes up with the perch; always() then breaks it once fewer than two fight
            // drones remain.
            boss.flags(boss.flags() | F_PERCH | F_AEGIS);
            sys("aegis_up", 0x8FD0FF);
            boss.sound(UltronRegistry.AEGIS.get(), 2.6f, 1f);
        }
    }

    /**
     * Transition into OVERLOAD: the core is exposed, a burst pushes players
     * back and the arena collapses a stage; heat starts at the end.
     */
    private void overloadIn(ServerLevel level, int t) {
        // Gravity is switched back on every tick of this script, undoing any flight left over from
        // the previous phase.
        boss.setNoGravity(false);
        if (t == 2) {
            boss.act(UltronPrimeEntity.A_STUN);
            boss.sound(ChronoRegistry.HURT.get(), 2.4f, 0.6f);
        } else if (t == 20) {
            Vec3 c = boss.chest();
            // The core flag set here turns on the front-damage bonus in harm().
            boss.flags(boss.flags() | F_CORE);
            boss.act(UltronPrimeEntity.A_FLINCH);
            boss.sound(UltronRegistry.CLASH_IMPACT.get(), 3f, 0.7f);
            level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 3, 0.3, 0.3, 0.3, 0);
            level.sendParticles(ParticleTypes.LAVA, c.x, c.y, c.z, 12, 0.3, 0.3, 0.3, 0.1);
            UltronFx.send(level, 0, c, boss.forward().scale(-1), 1.6f, 14, 0);
            UltronFx.send(level, 4, c, boss.forward(), 2f, 14, 0);
            boss.shake(30, 16, 0.7f);
        } else if (t == 34) {
            boss.act(UltronPrimeEntity.A_NOVA_WIND);
            boss.sound(UltronRegistry.PLASMA_CHARGE.get(), 2.6f, 0.7f);
            boss.say("ov_a", 50);
        } else if (t == 56) {
            boss.act(UltronPrimeEntity.A_NOVA);
            boss.sound(UltronRegistry.BURST.get(), 3f, 0.7f);
            UltronFx.send(level, 1, boss.chest(), Vec3.ZERO, 9f, 18, 0);
            UltronFx.send(level, 2, boss.position(), Vec3.ZERO, 12f, 20, 0);
            // Knocks players within 10 blocks back at strength 1.6, then drops the arena to
            // collapse stage 1.
            push(level, 10, 1.6);
            if (boss.arena != null) boss.arena.collapse(level, 1);
        } else if (t == 84) {
            boss.act(UltronPrimeEntity.A_TAUNT);
            boss.say("ov_b", 50);
        }
        // Heat starts at 15 on the final tick, so the build-up in always() begins from there; heat
        // added by attacks during the transition is overwritten.
        if (t == TRANSITION[OVERLOAD]) {
            heat = 15;
            sys("core", 0xFFB070);
        }
    }

    /**
     * Transition into DEPTHS: he rises, dives onto the arena centre,
     * overloads every conduit, then takes a low perch.
     */
    private void depthsIn(ServerLevel level, int t) {
        // Timeline: wind-up at tick 2, climb from 14 to 46 toward 12 blocks above centre, hold
        // still from 46 to 62, dive from 62 until landing, taunt at 104, rise to a 7-block perch
        // from 126, perched at 150.
        Vec3 c = centre();
        if (t == 2) {
            boss.act(UltronPrimeEntity.A_FLY_WIND);
            boss.sound(UltronRegistry.FLIGHT.get(), 2.6f, 0.8f);
        } else if (t == 14) {
            boss.act(UltronPrimeEntity.A_RISE);
        } else if (t == 46) {
            boss.act(UltronPrimeEntity.A_DIVE_WIND);
            // Marks the landing spot on the floor under the arena centre before the dive starts.
            boss.marksAt(List.of(new Vec3(c.x, boss.floorY(), c.z)), 7f, 20, 0);
            boss.sound(ChronoRegistry.CHARGE.get(), 2.4f, 0.6f);
        } else if (t == 62) {
            boss.act(UltronPrimeEntity.A_DIVE);
            boss.sound(UltronRegistry.FLIGHT.get(), 2.6f, 1.3f);
        }

        // climb, hold, then dive to the floor
        if (t >= 14 && t < 46) moveTo(c.add(0, 12.0, 0), 0.5);
        else if (t >= 46 && t < 62) boss.setDeltaMovement(Vec3.ZERO);
        else if (t >= 62 && !landed) {
            Vec3 down = new Vec3(c.x, boss.floorY(), c.z);
            // Landing triggers on ground contact, on coming within 0.2 of the floor height, or
            // after tick 90 in any case, so a blocked dive cannot stall the script.
            if (boss.onGround() || boss.getY() <= down.y + 0.2 || t > 90) {
                landed = true;
                boss.setNoGravity(false);
                boss.setDeltaMovement(Vec3.ZERO);
                boss.act(UltronPrimeEntity.A_IMPACT);
                boss.sound(ChronoRegistry.SLAM.get(), 3f, 0.5f);
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, boss.getX(), boss.getY() + 0.3, boss.getZ(), 1, 0, 0, 0, 0);
                UltronFx.send(level, 2, boss.position(), Vec3.ZERO, 20f, 26, 0);
                boss.shake(60, 30, 1f);
                // The landing pushes players within 9 blocks outward at strength 1.4 and drops the
                // arena to collapse stage 2.
                push(level, 9, 1.4);
                if (boss.arena != null) {
                    boss.arena.collapse(level, 2);
                    // overload every conduit for 70 ticks
                    List<Vec3> cs = boss.arena.conduits();
                    for (int i = 0; i < cs.size(); i++) {
                        // Each conduit is switched on and paired with a restore time, so always()
                        // can switch it off later.
                        boss.arena.overload(level, i, true);
                        // Restore time is stored modulo 1,000,000 ticks plus 70, so it can reach
                        // 1,000,069; the check in always() compares the two modulo 1,000,000, so
                        // an entry made near the wrap is still restored after 70 ticks.
                        overloads.add(new int[]{i, (int) (level.getGameTime() % 1000000L) + 70});
                    }
                }
            } else {
                // Dives at up to 1.6 blocks per tick straight toward the floor point.
                moveTo(down, 1.6);
            }
        }

        if (t == 104) {
            boss.act(UltronPrimeEntity.A_TAUNT);
            boss.say("dp_a", 50);
        } else if (t == 126) {
            // A lower perch than LEGION's: 7 blocks above the centre.
            perchAt = c.add(0, 7.0, 0);
            boss.act(UltronPrimeEntity.A_HOVER);
        }
        if (t >= 126) moveTo(perchAt, 0.35);

        if (t == TRANSITION[DEPTHS]) {
            perched = true;
            perchT = 0;
            perchAttackCd = 40;
            // The first DEPTHS hazard comes 10 ticks after the perch instead of waiting a full
            // cooldown.
            hazardCd = 10;
            boss.flags(boss.flags() | F_PERCH);
            boss.say("dp_b", 50);
        }
    }

    /**
     * Transition into DESPERATION: the core turns unstable, sparks build up,
     * then a knockback burst collapses the arena another stage.
     */
    private void desperationIn(ServerLevel level, int t) {
        boss.setNoGravity(false);
        if (t == 2) {
            boss.act(UltronPrimeEntity.A_STAGGER);
            // Nothing in this class clears these two bits except reset().
            boss.flags(boss.flags() | F_UNSTABLE | F_CORE);
            boss.sound(ChronoRegistry.HURT.get(), 2.6f, 0.5f);
        } else if (t == 22) {
            boss.act(UltronPrimeEntity.A_VENT);
            boss.say("ds_a", 50);
            Vec3 c = boss.chest();
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 50, 0.6, 0.8, 0.6, 0.3);
        } else if (t == 64) {
            boss.act(UltronPrimeEntity.A_TAUNT);
            boss.say("ds_b", 60);
        } else if (t == 96) {
            boss.act(UltronPrimeEntity.A_BLADE_WIND);
            boss.sound(UltronRegistry.BLADE.get(), 2.6f, 0.8f);
            boss.sound(ChronoRegistry.ROAR.get(), 3f, 1.1f);
            UltronFx.send(level, 1, boss.chest(), Vec3.ZERO, 7f, 14, 0);
            push(level, 8, 1.5);
            // Knocks players within 8 blocks back at strength 1.5 and drops the arena to collapse
            // stage 3.
            if (boss.arena != null) boss.arena.collapse(level, 3);
        }
        // Sparks and smoke every 6 ticks between the two voice lines, at ticks 24, 30 and so on up
        // to 60.
        if (t > 22 && t < 64 && t % 6 == 0) {
            Vec3 c = boss.chest();
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y + 0.3, c.z, 12, 0.5, 0.6, 0.5, 0.2);
            level.sendParticles(ParticleTypes.SMOKE, c.x, c.y + 0.5, c.z, 4, 0.3, 0.3, 0.3, 0.02);
        }
    }

    // ── always --------------------------------------------------------------

    /** Every tick: conduit restores, heat, the Aegis check, hazards, scheduled surges. */
    void always(ServerLevel level) {
        long now = level.getGameTime();
        // restore overloaded conduits once their time is up
        for (int i = overloads.size() - 1; i >= 0; i--) {
            // Example: an entry stored at game time 999,990 holds 1,000,060. At game time
            // 1,000,060 the reduced time is 60, and (60 - 1,000,060) mod 1,000,000 is 0, below
            // half the range, so the conduit is restored. One tick earlier the result is 999,999
            // and it waits. The list is walked backward so that removals skip no entry.
            if (Math.floorMod(now % 1000000L - overloads.get(i)[1], 1000000L) < 500000L) {
                if (boss.arena != null) boss.arena.overload(level, overloads.get(i)[0], false);
                overloads.remove(i);
            }
        }
        int ph = boss.phase();
        // Core Vent heat builds during OVERLOAD
        if (ph == OVERLOAD && !transitioning()) heat = Math.min(100, heat + 0.1f);
        // Pushes the truncated heat to the boss on every call, in every phase.
        boss.heat((int) heat);
        // the Aegis breaks once fewer than two fight drones remain
        if (ph == LEGION && perched && !transitioning() && boss.tickCount % 10 == 0) {
            // Drones are counted only every 10 ticks, and only while he is perched in LEGION
            // outside a transition.
            boolean aegis = drones(level) >= 2;
            // Fires only while the Aegis bit is still set, so each Aegis breaks once.
            if (!aegis && (boss.flags() & F_AEGIS) != 0) aegisBreak(level);
        }
        // floor hazards
        for (int i = hazards.size() - 1; i >= 0; i--) {
            Hazard h = hazards.get(i);
            // hazard() both advances the hazard and reports whether it has expired.
            if (hazard(level, h)) hazards.remove(i);
        }
        // scheduled depths surges
        for (int i = rings.size() - 1; i >= 0; i--) {
            long[] r = rings.get(i);
            // Each queued surge fires once game time reaches its slot and is passed its ring
            // index.
            if (now >= r[0]) {
                DepthsArena.surge(level, (int) r[1], 50);
                rings.remove(i);
            }
        }
    }

    private void aegisBreak(ServerLevel level) {
        // Dropping the perch sends him down; tick() then counts groundT down before he can summon
        // again and re-perch.
        boss.flags(boss.flags() & ~(F_AEGIS | F_PERCH));
        perched = false;
        // Example: at tempo 1.0 he stays grounded for 380 ticks.
        groundT = (int) (380 * boss.tempo());
        boss.say("aegis_down", 50);
        sys("aegis_down", 0xFF6A4A);
        boss.sound(UltronRegistry.CAGE_BREAK.get(), 3f, 0.6f);
        UltronFx.send(level, 1, boss.chest(), Vec3.ZERO, 3f, 10, 2);
        // Aims at the floor point straight below him, kept inside the arena.
        boss.aimAt(boss.inArena(new Vec3(boss.getX(), boss.floorY(), boss.getZ())));
        boss.act(UltronPrimeEntity.A_DIVE_WIND);
    }

    /**
     * Phase-specific behaviour for the current action.
     * @return true when this handled the tick.
     */
    boolean tick(ServerLevel level, int a) {
        // A transition owns the boss completely; returning true keeps the normal action logic out.
        if (transitioning()) return true;
        int ph = boss.phase();
        LivingEntity tg = boss.target();
        // With no target nothing here acts, so timers such as hazardCd and groundT pause.
        if (tg == null) return false;

        // --- Core Vent at full heat ------------------------------------------
        if (ph == OVERLOAD && heat >= 100 && a == UltronPrimeEntity.A_IDLE) {
            // Starts only from idle; heat stays capped at 100 until vented() zeroes it.
            boss.act(UltronPrimeEntity.A_VENT);
            boss.flags(boss.flags() | F_VENT);
            boss.say("vent", 40);
            sys("vent", 0xFFD35A);
            boss.sound(UltronRegistry.CORE_VENT.get(), 3f, 1f);
            return true;
        }

        // --- The Last Protocol below 31% health -----------------------------
        if (ph == DESPERATION && !lastProtocolDone && boss.getHealth() < boss.getMaxHealth() * 0.31f
            && (a == UltronPrimeEntity.A_IDLE || a == UltronPrimeEntity.A_MENACE)) {
            // Fires when health drops below 31% of the maximum (below 310 of 1000, for example)
            // while he is idle or menacing; the done flag prevents a repeat.
            lastProtocolDone = true;
            lastT = 0;
            perched = true;
            perchAt = centre().add(0, 8.0, 0);
            boss.flags(boss.flags() | F_PERCH);
            boss.say("last_protocol", 60);
            sys("last_protocol", 0xFF3A26);
            boss.act(UltronPrimeEntity.A_HOVER);
            boss.sound(UltronRegistry.FLIGHT.get(), 2.6f, 0.7f);
        }
        // Once started, the Last Protocol drives every tick until it ends itself by setting lastT
        // back to -1.
        if (lastT >= 0) return lastProtocol(level);

        // --- hold while action 92 plays out ----------------------------------
        if (a == UltronPrimeEntity.A_GESTURE_POINT) {
            // The pointing gesture lasts 24 action ticks, tracking the target and keeping station
            // at the perch, then gives way to menace or to a 6-tick recovery.
            boss.face(tg.position(), 10f);
            if (perched) moveTo(perchAt, 0.2);
            if (boss.actionTicks() >= 24) {
                if (perched) boss.act(UltronPrimeEntity.A_MENACE);
                else boss.recover(6);
            }
            return true;
        }

        // --- LEGION: after the ground window, summon drones and perch again ---
        if (ph == LEGION && !perched) {
            // groundT drops by one per handled tick; only when it reaches zero and he is idle does
            // he summon and re-perch.
            if (groundT > 0) groundT--;
            else if (a == UltronPrimeEntity.A_IDLE) {
                boss.say("summon", 40);
                boss.sound(UltronRegistry.ALARM.get(), 2f, 1.1f);
                // The re-summon uses three drones plus the scaling units, one fewer than the
                // transition's summon.
                spawnDrones(level, 3 + UltronScaling.units(boss.players()));
                perched = true;
                perchT = 0;
                perchAt = centre().add(0, 9.0, 0);
                boss.flags(boss.flags() | F_PERCH | F_AEGIS);
                sys("aegis_up", 0x8FD0FF);
                boss.sound(UltronRegistry.AEGIS.get(), 2.6f, 1f);
                boss.act(UltronPrimeEntity.A_HOVER);
                return true;
            }
        }

        // --- DEPTHS: periodic hazards, alternating perch and ground ------------
        if (ph == DEPTHS) {
            // In DEPTHS, hazardCd falls on every handled tick, perched or not.
            if (--hazardCd <= 0) {
                // Hazards come faster while he is perched: at tempo 1.0, every 170 ticks against
                // 260 on the ground.
                hazardCd = (int) ((perched ? 170 : 260) * boss.tempo());
                startHazard(level);
                // The hazard starts either way; the pointing gesture plays only if he is free to
                // change action.
                if (a == UltronPrimeEntity.A_IDLE || a == UltronPrimeEntity.A_MENACE) {
                    boss.act(UltronPrimeEntity.A_GESTURE_POINT);
                    return true;
                }
            }
            // after 240 perched ticks, dive at the target
            if (perched && ++perchT > 240 && (a == UltronPrimeEntity.A_MENACE || a == UltronPrimeEntity.A_HOVER)) {
                // perchT advances only while perched, because of the short-circuit above, so he
                // dives after 241 perched ticks, on the first of them spent in menace or hover.
                perched = false;
                // Example: at tempo 1.0 he fights on the ground for 320 ticks before rising again.
                groundT = (int) (320 * boss.tempo());
                boss.flags(boss.flags() & ~F_PERCH);
                // The dive target is the floor under his target, kept inside the arena.
                boss.aimAt(boss.inArena(new Vec3(tg.getX(), boss.floorY(), tg.getZ())));
                boss.act(UltronPrimeEntity.A_DIVE_WIND);
                return true;
            }
            if (!perched) {
                // The same count-down-then-idle rule as LEGION, but with no drones and no Aegis.
                if (groundT > 0) groundT--;
                else if (a == UltronPrimeEntity.A_IDLE) {
                    perched = true;
                    perchT = 0;
                    perchAt = centre().add(0, 7.0, 0);
                    boss.flags(boss.flags() | F_PERCH);
                    boss.act(UltronPrimeEntity.A_HOVER);
                    return true;
                }
            }
        }

        // --- perched: hover and attack from the air -----------------------------
        if (!perched) return false;
        // An idle perched boss is put in menace, the pose that perch attacks fire from.
        if (a == UltronPrimeEntity.A_IDLE) {
            boss.act(UltronPrimeEntity.A_MENACE);
            return true;
        }
        // Any other action is left to the caller.
        if (a != UltronPrimeEntity.A_MENACE && a != UltronPrimeEntity.A_HOVER) return false;

        // drift around the perch point
        Vec3 v = perchAt.subtract(boss.position());
        // Orbits the perch in a 1.5-block horizontal circle, one lap about every 209 ticks, with a
        // 0.3-block bob. Far from the perch he closes at 0.45; near it he drifts at 0.08.
        moveTo(perchAt.add(Math.cos(boss.tickCount * 0.03) * 1.5, Math.sin(boss.tickCount * 0.07) * 0.3,
            Math.sin(boss.tickCount * 0.03) * 1.5), v.length() > 3 ? 0.45 : 0.08);
        // Hover turns into menace once he is within 1.5 blocks of the perch, which is what lets
        // perch attacks begin.
        if (a == UltronPrimeEntity.A_HOVER && v.length() < 1.5) boss.act(UltronPrimeEntity.A_MENACE);
        boss.face(tg.position(), 10f);

        // The boss's own response logic gets first chance before any perch attack.
        if (boss.respond(level)) return true;

        // --- perch attacks --------------------------------------------------------
        if (--perchAttackCd <= 0 && a == UltronPrimeEntity.A_MENACE) {
            // The cooldown is decremented on every tick that reaches this step, hover included, so
            // it can sit below zero until he is in menace. At tempo 1.0, LEGION waits 56 to 75
            // ticks.
            perchAttackCd = (int) ((ph == LEGION ? 56 : 70) * boss.tempo()) + boss.getRandom().nextInt(20);
            // LEGION rolls 0 to 4: designate 1 in 5, volley 2 in 5, lance 1 in 5, bombard 1 in 5.
            // Other phases roll 0 to 2: bombard on 0, volley on 1, lance on 2, a third each.
            int r = boss.getRandom().nextInt(ph == LEGION ? 5 : 3);
            if (ph == LEGION && r == 0) {
                designate(level);
            } else if (r == 1 || r == 3) {
                boss.pick(UltronPrimeEntity.A_VOLLEY);
            } else if (r == 2) {
                boss.pick(UltronPrimeEntity.A_LANCE_WIND);
            } else {
                boss.pick(UltronPrimeEntity.A_BOMBARD_CALL);
            }
            boss.heldUp();
            return true;
        }
        // Perched ticks are always claimed, even when no attack fires.
        return true;
    }

    /** Marks the top threat and sends every fight drone to converge on it. */
    private void designate(ServerLevel level) {
        // Prefers the top threat, falls back to the target, and does nothing without either.
        LivingEntity mark = boss.topThreat();
        if (mark == null) mark = boss.target();
        if (mark == null) return;
        boss.act(UltronPrimeEntity.A_GESTURE_POINT);
        boss.say("converge", 40);
        boss.marksAt(List.of(mark.position()), 2f, 40, 0);
        boss.sound(UltronRegistry.BOMBARD_MARK.get(), 2.4f, 0.8f);
        int i = 0;
        List<UltronDroneEntity> ds = level.getEntitiesOfClass(UltronDroneEntity.class,
            boss.getBoundingBox().inflate(60, 40, 60));
        for (UltronDroneEntity d : ds) {
            if (!d.isAlive() || !"ultron_prime_fight".equals(d.encounter)) continue;
            d.target = mark;
            // Matching drones get evenly stepped angles around the mark; the step divides a full
            // turn by every drone the box returned, not only the matching ones.
            d.converge((float) (i++ * Math.PI * 2 / Math.max(1, ds.size())), 46);
        }
    }

    // ── the Last Protocol: aimed snap lines at each player in turn, then a dive ----

    private boolean lastProtocol(ServerLevel level) {
        // Each call advances the protocol one tick while he holds the 8-block perch.
        int t = ++lastT;
        moveTo(perchAt, 0.45);
        LivingEntity tg = boss.target();
        if (tg != null) boss.face(tg.position(), 14f);
        List<ServerPlayer> ps = live();
        // At least four shots; three players give six. Example with two players: four shots, fired
        // at ticks 48, 66, 84 and 102, and the dive at 118.
        int shots = Math.max(4, ps.size() * 2);
        // one shot every 18 ticks, cycling through the living players, leading their movement
        if (t > 30 && t <= 30 + shots * 18 && (t - 30) % 18 == 0 && !ps.isEmpty()) {
            // lastShot is never reset, so the cycle picks up where it left off; the modulo keeps
            // the index valid as players drop out.
            ServerPlayer p = ps.get(lastShot++ % ps.size());
            Hazard h = new Hazard(Hazard.SNAP, 16);
            Vec3 from = boss.hand(true);
            // Aims at chest height plus six ticks of the player's horizontal motion, leading a
            // moving player.
            Vec3 to = p.position().add(0, 1, 0).add(p.getDeltaMovement().multiply(6, 0, 6));
            Vec3 d = to.subtract(from).normalize();
            // The line runs 40 blocks from his hand through the aim point; the snap hazard fires
            // it at its 12th tick.
            h.lines.add(new Vec3[]{from, from.add(d.scale(40))});
            hazards.add(h);
            boss.act(UltronPrimeEntity.A_LANCE_WIND);
            boss.sound(UltronRegistry.PLASMA_CHARGE.get(), 2f, 1.4f);
        }
        // The 16-tick tail after the last shot equals a snap hazard's life.
        if (t >= 30 + shots * 18 + 16) {
            LivingEntity worst = boss.topThreat();
            if (worst == null) worst = tg;
            perched = false;
            // Clearing lastT hands control back to the normal tick() logic on the next call.
            lastT = -1;
            boss.flags(boss.flags() & ~F_PERCH);
            if (worst != null) {
                // He dives at the floor under the top threat, or under the target if there is
                // none, and marks that spot beforehand.
                boss.aimAt(boss.inArena(new Vec3(worst.getX(), boss.floorY(), worst.getZ())));
                boss.marksAt(List.of(boss.aim), 7f, 20, 0);
            }
            boss.act(UltronPrimeEntity.A_DIVE_WIND);
            return true;
        }
        int a = boss.action();
        // A lance wind-up gets 14 ticks before he returns to menace; any other action is switched
        // to menace at once.
        if (a == UltronPrimeEntity.A_LANCE_WIND ? boss.actionTicks() >= 14 : a != UltronPrimeEntity.A_MENACE) {
            boss.act(UltronPrimeEntity.A_MENACE);
        }
        return true;
    }

    // ── DEPTHS hazards ---------------------------------------------------------

    private void startHazard(ServerLevel level) {
        List<ServerPlayer> ps = live();
        // The rotation advances even when a proximity hazard below takes this turn.
        int pick = (hazardNext++) % 4;
        // in the depths, a platform or machine a player stands near goes first
        if (depths()) {
            for (ServerPlayer p : ps) {
                for (int i = 0; i < DepthsArena.platforms(); i++) {
                    // 42.25 is 6.5 squared, so a standing platform within 6.5 blocks of a player
                    // collapses.
                    if (!DepthsArena.fallen(i)
                        && DepthsArena.platformCentre(i).distanceToSqr(p.position()) < 42.25) {
                        boss.say("hazard_platform", 40);
                        DepthsArena.collapsePlatform(level, i);
                        return;
                    }
                }
                for (int i = 0; i < DepthsArena.machines(); i++) {
                    // 49.0 is 7 squared, so an intact machine within 7 blocks blows up. Players
                    // are checked in list order, platforms before machines for each player, and
                    // the first hit ends the call.
                    if (!DepthsArena.blown(i)
                        && DepthsArena.machineCentre(i).distanceToSqr(p.position()) < 49.0) {
                        boss.say("hazard_machine", 40);
                        UltronFx.send(level, 6, boss.hand(true), DepthsArena.machineCentre(i), 0.5f, 10, 0);
                        DepthsArena.explodeMachine(level, i, boss);
                        return;
                    }
                }
            }
            // In the depths, the third slot of the rotation schedules surges instead of a lattice.
            if (pick == 2) {
                boss.say("hazard_rings", 40);
                boolean out = boss.getRandom().nextBoolean();
                // Three surges 40 ticks apart, on rings 0, 1, 2 moving outward or 2, 1, 0 moving
                // inward, chosen at random.
                for (int k = 0; k < 3; k++) rings.add(new long[]{level.getGameTime() + k * 40L, out ? k : 2 - k});
                return;
            }
        }
        // Slots 0 and 2 give a lattice and slots 1 and 3 the heart; outside the depths, slot 2 is
        // a lattice as well.
        if (pick == 0 || pick == 2) lattice(level);
        else heart(level);
    }

    /** Laser lines between opposite conduits; falls back to the heart with fewer than two conduits. */
    private void lattice(ServerLevel level) {
        List<Vec3> cs = boss.arena != null ? boss.arena.conduits() : List.of();
        // With fewer than two conduits no pair can be drawn, so the heart is used.
        if (cs.size() < 2) { heart(level); return; }
        boss.say("hazard_lattice", 40);
        Hazard h = new Hazard(Hazard.LATTICE, 100);
        // connect each chosen conduit to the one opposite it
        int n = cs.size();
        int off = boss.getRandom().nextInt(n);
        // Example: 8 conduits and 3 players give min(4, 3) = 3 lines.
        int lines = Math.min(n / 2, 2 + boss.players() / 2);
        for (int k = 0; k < lines; k++) {
            // Pairs conduit off+k with off+k+n/2. With 8 conduits and off 5, the pairs are (5,1),
            // (6,2) and (7,3).
            Vec3 a = cs.get((off + k) % n), b = cs.get((off + k + n / 2) % n);
            // Lines sit 0.55 above the conduit points; the damage check uses that height.
            h.lines.add(new Vec3[]{a.add(0, 0.55, 0), b.add(0, 0.55, 0)});
        }
        hazards.add(h);
        boss.sound(UltronRegistry.OVERLOAD.get(), 2.6f, 1.2f);
    }

    /** Expanding shock rings from the arena centre, plus a burning core zone. */
    private void heart(ServerLevel level) {
        boss.say("hazard_heart", 40);
        Hazard h = new Hazard(Hazard.HEART, 130);
        // Placed on the floor under the arena centre.
        h.centre = new Vec3(centre().x, boss.floorY(), centre().z);
        boss.marksAt(List.of(h.centre), 3.5f, 30, 1);
        hazards.add(h);
        boss.sound(UltronRegistry.PLASMA_CHARGE.get(), 2.6f, 0.6f);
    }

    /** A wall hazard across the midpoint between two points that knocks players off to either side. */
    void divide(ServerLevel level, Vec3 a, Vec3 b) {
        Vec3 mid = a.add(b).scale(0.5);
        Vec3 d = b.subtract(a).multiply(1, 0, 1);
        // When both points coincide in plan view, the x axis is used.
        d = d.lengthSqr() < 1.0E-3 ? new Vec3(1, 0, 0) : d.normalize();
        // Turning the horizontal direction by 90 degrees gives the wall's run, so the wall crosses
        // the line from a to b.
        Vec3 along = new Vec3(-d.z, 0, d.x);
        Hazard h = new Hazard(Hazard.WALL, 110);
        h.centre = new Vec3(mid.x, boss.floorY(), mid.z);
        h.normal = d;
        // The wall is 16 blocks long, 8 on each side of the centre.
        h.lines.add(new Vec3[]{h.centre.add(along.scale(-8.0)), h.centre.add(along.scale(8.0))});
        hazards.add(h);
    }

    /** Distance from a point to a segment. */
    static double near(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        // k is the projection of p onto the segment as a fraction of its length, clamped to the
        // ends; a zero-length segment gives k = 0 and measures to a.
        double k = Mth.clamp(p.subtract(a).dot(ab) / Math.max(1.0E-6, ab.lengthSqr()), 0, 1);
        // Example: p (1,1,0), a (0,0,0), b (2,0,0) give k = 0.5, nearest point (1,0,0), distance
        // 1.
        return p.distanceTo(a.add(ab.scale(k)));
    }

    /** Advances one hazard; returns true once it has expired. */
    private boolean hazard(ServerLevel level, Hazard h) {
        int t = ++h.age;
        // Base damage of 6, scaled by the boss's damage factor; walls and snap lines use their own
        // amounts.
        float dmg = 6f * boss.dmgK();
        switch (h.kind) {
            case Hazard.LATTICE -> {
                // Lattice: telegraphed at ticks 1 and 15, live from 31 until its 100-tick end.
                boolean live = t > 30;
                if (t == 1 || t == 15) for (Vec3[] l : h.lines) {
                    UltronFx.send(level, 6, l[0], l[1], 0.12f, 16, 2); // telegraph
                }
                // the lines go live after 30 ticks
                if (live && (t - 31) % 10 == 0) {
                    // Visible pulses at 31, 41 and so on up to 91; the depths arc joins only at
                    // 41, 61 and 81.
                    for (Vec3[] l : h.lines) {
                        UltronFx.send(level, 6, l[0], l[1], 0.85f, 12, 2);
                        if (depths() && t % 20 == 1) DepthsArena.arc(level, l[0], l[1]);
                    }
                    if (t == 31) boss.sound(UltronRegistry.LASER.get(), 2.6f, 1.3f);
                }
                // Damage is checked every 5 ticks from 35 to 100; the break limits each player to
                // one hit per check, however many lines they touch.
                if (live && t % 5 == 0) for (ServerPlayer p : live()) {
                    for (Vec3[] l : h.lines) {
                        if (near(p.position().add(0, 0.3, 0), l[0], l[1]) < 0.9
                            && p.getY() < l[0].y + 0.6) { // only hits players near the line's height
                            boss.hazardHit(p, dmg, null);
                            break;
                        }
                    }
                }
            }
            case Hazard.HEART -> {
                // Heart: lava buildup every 4 ticks before tick 30, then three pulses.
                if (t < 30 && t % 4 == 0) {
                    level.sendParticles(ParticleTypes.LAVA, h.centre.x, h.centre.y + 0.3, h.centre.z, 3, 1.2, 0.2, 1.2, 0.1);
                }
                if (t == 30 || t == 50 || t == 70) { // three pulses
                    boss.sound(UltronRegistry.BURST.get(), 2.6f, 0.6f + (t - 30) * 0.004f);
                    UltronFx.send(level, 2, h.centre, Vec3.ZERO, 26f, 44, 0);
                    UltronFx.send(level, 1, h.centre.add(0, 1, 0), Vec3.ZERO, 3.5f, 14, 1);
                }
                for (int k = 0; k < 3; k++) {
                    // Rings are born at ticks 30, 50 and 70; each grows 0.6 blocks a tick for 43
                    // ticks, out to about 25.8 blocks.
                    int born = 30 + k * 20;
                    if (t > born && t < born + 44) {
                        double r = (t - born) * 0.6;
                        for (ServerPlayer p : live()) {
                            double pd = Math.hypot(p.getX() - h.centre.x, p.getZ() - h.centre.z);
                            // Hits players within 0.8 of the ring's radius who are on the ground
                            // and within 1.2 of the floor, so a player in the air is missed.
                            if (Math.abs(pd - r) < 0.8 && p.onGround() && p.getY() < h.centre.y + 1.2) boss.hazardHit(p, dmg, h.centre);
                        }
                    }
                }
                // The core zone burns players within 3 blocks every 5 ticks from tick 30 to 65, at
                // 70% damage.
                if (t >= 30 && t < 70 && t % 5 == 0) for (ServerPlayer p : live()) {
                    if (Math.hypot(p.getX() - h.centre.x, p.getZ() - h.centre.z) < 3.0) boss.hazardHit(p, dmg * 0.7f, h.centre);
                }
            }
            case Hazard.WALL -> {
                Vec3[] l = h.lines.get(0);
                // The wall is drawn at two heights every 10 ticks across its 110-tick life.
                if (t % 10 == 1) {
                    UltronFx.send(level, 6, l[0].add(0, 0.5, 0), l[1].add(0, 0.5, 0), 0.9f, 12, 0);
                    UltronFx.send(level, 6, l[0].add(0, 1.6, 0), l[1].add(0, 1.6, 0), 0.6f, 12, 0);
                }
                if (t % 5 == 0) for (ServerPlayer p : live()) {
                    // Distance is measured 0.9 above the feet on both the player and the line, and
                    // only for players lower than 2.6 above the floor.
                    if (near(p.position().add(0, 0.9, 0), l[0].add(0, 0.9, 0), l[1].add(0, 0.9, 0)) < 0.9
                        && p.getY() < h.centre.y + 2.6) {
                        // Side is +1 or -1 along the normal; a player exactly on the plane gets 0
                        // and only the 0.3 lift.
                        double side = Math.signum(p.position().subtract(h.centre).dot(h.normal));
                        boss.hazardHit(p, 4f * boss.dmgK(), null);
                        // Replaces the player's motion outright with a 0.9 push away from the
                        // wall.
                        p.setDeltaMovement(h.normal.x * side * 0.9, 0.3, h.normal.z * side * 0.9);
                        p.hurtMarked = true;
                    }
                }
            }
            default -> { // snap line: telegraphed at once, fires at tick 12
                // Snap line: a faint telegraph at tick 1, one shot at tick 12 against each
                // player's body centre, expiry at 16.
                Vec3[] l = h.lines.get(0);
                if (t == 1) UltronFx.send(level, 6, l[0], l[1], 0.08f, 12, 0);
                if (t == 12) {
                    boss.sound(UltronRegistry.PLASMA_LANCE.get(), 2.4f, 1.2f);
                    UltronFx.send(level, 6, l[0], l[1], 0.7f, 12, 0);
                    for (ServerPlayer p : live()) {
                        if (near(p.position().add(0, p.getBbHeight() * 0.5, 0), l[0], l[1]) < 0.85)
                            boss.hazardHit(p, 11f * boss.dmgK(), null);
                    }
                }
            }
        }
        // Hazards expire by age alone; only begin() and reset() remove them early.
        return t >= h.life;
    }

    // ── damage --------------------------------------------------------------

    /** Scales incoming damage by the Aegis, the vent and the exposed core. */
    float harm(DamageSource src, @Nullable Entity by, float amount) {
        // Flags are checked in the order Aegis, vent, core, so only one multiplier applies: 10
        // damage becomes 3, 18, or 14 from an attacker in front.
        int f = boss.flags();
        if ((f & F_AEGIS) != 0) {
            // deflection effect toward the attacker
            if (boss.level() instanceof ServerLevel level && by != null && boss.tickCount % 4 == 0) {
                // The deflection effect appears every 4 ticks, 1.3 blocks out from his chest
                // toward the attacker.
                Vec3 to = by.position().subtract(boss.position());
                UltronFx.send(level, 5, boss.chest().add(to.normalize().scale(1.3)), to, 1.4f, 8, 2);
            }
            return amount * AEGIS_SHARE;
        }
        if ((f & F_VENT) != 0) return amount * VENT_HARM;
        // The core bonus needs a known attacker; without one the core adds nothing.
        if ((f & F_CORE) != 0 && by != null) {
            Vec3 to = by.position().subtract(boss.position()).multiply(1, 0, 1);
            // A dot product above 0.35 means within about 69.5 degrees either side of his facing
            // in plan view; an attacker straight above him is ignored.
            if (to.lengthSqr() > 1.0E-4 && to.normalize().dot(boss.forward()) > 0.35) return amount * CORE_FRONT;
        }
        return amount;
    }

    /** Being attacked during OVERLOAD adds heat. */
    void attacked() { if (boss.phase() == OVERLOAD) heat = Math.min(100, heat + 7f); }

    /** Ends a vent: clears heat and the vent flag, then queues action 44. */
    void vented() {
        // Resetting heat makes it build again from zero, not from the 15 that the transition sets.
        heat = 0;
        boss.flags(boss.flags() & ~F_VENT);
        // Queues A_LASERS_WIND as his next action.
        boss.queue(UltronPrimeEntity.A_LASERS_WIND);
        boss.say("overdrive", 40);
    }
}
