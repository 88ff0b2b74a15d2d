package com.melmelix.space.combat;

import com.melmelix.space.ship.ShipMissileEntity;
import com.melmelix.space.ship.SpaceshipEntity;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The decision layer for one enemy ship. Each hull has a <i>role</i> (see {@link HostileKind.Role})
 * and moves between these states:
 *
 * <ul>
 *   <li><b>PATROL</b> – free roaming to the squad waypoint or holding station in formation.</li>
 *   <li><b>ATTACK</b> – pursuit/deflection run on the prey.</li>
 *   <li><b>ORBIT</b> – heavies circle at a standoff and fire missiles; swarmers
 *       circle at their ring radius and take turns <i>diving</i>.</li>
 *   <li><b>BREAK / EVADE</b> – post-pass lateral jinks, and a corkscrew away when hit from
 *       behind or when a missile is inbound.</li>
 *   <li><b>PASS</b> – beasts fly straight through the prey.</li>
 *   <li><b>FLEE</b> – pirates under 22% hull run and warp out.</li>
 * </ul>
 *
 * Nothing here uses {@code lookAt}/teleports: every squadmate takes the same {@link #fly} call
 * through {@link HostileShipEntity#steer} with a different want-vector, so formations, rings and
 * passes all come from squad state + per-ship slot.
 *
 * <p><b>Retreat doctrine</b>: the lead watches whether the prey sits in a safe sector.
 * If that holds for 2s straight the squad breaks off and warps out.</p>
 */
final class HostileBrain {
    static final double DETECT = 300.0;
    static final double LEASH = 620.0;

    private final HostileShipEntity ship;

    /** Behaviour states; see class doc. */
    enum State { PATROL, ATTACK, BREAK, EVADE, ORBIT, PASS, FLEE }

    private State state = State.PATROL;
    private int stateTicks;
    private int stateLen;
    private Vec3 breakDir = Vec3.ZERO;
    private Vec3 avoidDir = Vec3.ZERO;
    private int breakSide = 1;
    private int avoidTicks;

    // weapon / ability clocks (ship ticks)
    private int gunCd, burstLeft, burstGap, muzzle;
    private int flankCd, mawCharge, mawCd, ramCd;
    private int missilesLeft = -1, missileCd, lockTicks;
    private int flareCd, flaresLeft = 2;

    /** Last attacker to damage this ship. */
    @Nullable private Entity provoker;

    HostileBrain(HostileShipEntity ship) {
        this.ship = ship;
    }

    private void go(State s, int len) { state = s; stateTicks = 0; stateLen = len; }

    /** Collided with something: back off and climb for a while. */
    void bumped() {
        Vec3 f = ship.forward();
        // reverse the heading and kick upward so the next fly() command finds daylight
        avoidDir = f.scale(-1.0).add(0.0, 0.6, 0.0).normalize();
        avoidTicks = 30;
    }

    /** Called when an attacker damages this ship. */
    void struckBy(Entity attacker) {
        provoker = attacker;
        Squad s = ship.squad;
        if (s != null && s.prey() == null && !s.retreat) s.hunt(attacker);
        // reactive dodge when hit from behind
        HostileKind.Role role = ship.kind().role;
        if ((role == HostileKind.Role.FIGHTER || role == HostileKind.Role.SWARM)
                && state != State.EVADE && state != State.FLEE) {
            Vec3 to = attacker.position().subtract(ship.position());
            // "Behind" here means the attacker lies more than about 78° off the nose (dot < 0.2).
            // Attackers within 1 block are ignored so normalize never sees a near-zero vector.
            boolean behind = to.lengthSqr() > 1.0 && ship.forward().dot(to.normalize()) < 0.2;
            // Evade chance grows with skill, for example skill 0.5 gives 0.35 + 0.2 = 55%.
            if (behind && ship.getRandom().nextFloat() < 0.35F + ship.skill * 0.4F) startEvade();
        }
    }

    private void startEvade() {
        RandomSource r = ship.getRandom();
        breakSide = r.nextBoolean() ? 1 : -1;
        go(State.EVADE, 28 + r.nextInt(22));
    }

    // ===================================================================================
    // Tick
    // ===================================================================================

    void tick(ServerLevel level) {
        Squad s = ship.squad;
        if (s == null) {
            // spawned without a squad: form a one-ship squad
            s = new Squad(ship.faction(), ship.position(), level.getGameTime(), level.random);
            s.members.add(ship);
            ship.squad = s;
            SpaceEncounters.adopt(s);
        }
        HostileKind k = ship.kind();
        // A negative count means "not yet loaded from the kind". The lazy fill runs once, on the
        // first tick, because the field starts at -1.
        if (missilesLeft < 0) missilesLeft = k.missiles;

        stateTicks++;
        cool();

        Entity prey = prey(level, s);
        ship.setTarget(prey);

        // ---- global overrides ------------------------------------------------------
        if (s.retreat) {
            retreat(level, s);
            return;
        }
        if (state == State.FLEE) {
            flee(level, prey);
            return;
        }
        if (prey == null) {
            if (state != State.PATROL) go(State.PATROL, 0);
            ship.setFlag(12, false);
            patrol(level, s, k);
            return;
        }
        if (state == State.PATROL) {
            go(k.role == HostileKind.Role.SWARM || k.role == HostileKind.Role.HEAVY
                    ? State.ORBIT : State.ATTACK, 0);
            if (!s.announced) {
                s.announced = true;
                SpaceEncounters.announce(level, s, prey);
            }
        }
        // The FLEE check comes after the PATROL→attack switch, so a pirate that is already low
        // still triggers the squad announcement before it runs.
        if (k.faction == Faction.PIRATE && ship.hullFraction() < 0.22F && state != State.FLEE) {
            go(State.FLEE, 240);
            flee(level, prey);
            return;
        }

        // ---- incoming torpedo reaction ---------------------------------------------
        if (stateTicks % 5 == 0) missileWatch(level, k);

        // ---- role dispatch ----------------------------------------------------------
        Vec3 pv = s.preyVelocity(level);
        switch (k.role) {
            case FIGHTER -> fighter(level, s, k, prey, pv);
            case SWARM -> swarm(level, s, k, prey, pv);
            case HEAVY -> heavy(level, s, k, prey, pv);
            case BEAST -> beast(level, s, k, prey, pv);
        }
    }

    private void cool() {
        if (gunCd > 0) gunCd--;
        if (flankCd > 0) flankCd--;
        if (mawCd > 0) mawCd--;
        if (ramCd > 0) ramCd--;
        if (missileCd > 0) missileCd--;
        if (flareCd > 0) flareCd--;
        if (avoidTicks > 0) avoidTicks--;
    }

    // ===================================================================================
    // Prey + retreat doctrine
    // ===================================================================================

    @Nullable
    private Entity prey(ServerLevel level, Squad s) {
        Entity p = s.prey();
        if (p != null) {
            boolean gone = !p.isAlive() || p.level() != level
                    || (p.distanceToSqr(ship) > LEASH * LEASH && s.leader() == ship)
                    || !SpaceEncounters.validPrey(p, p == provoker || s.forced);
            if (gone) {
                s.hunt(null);
                p = null;
            } else if (s.leader() == ship) {
                // ---- retreat doctrine ---------------------------------------------
                if (!s.forced && Sectors.safe(level, p.position())) {
                    // The count only rises on leader ticks and a single safe-free tick resets it.
                    // So 41 ticks in a row in a safe sector (about 2 s at 20 ticks per second) are
                    // needed to set retreat.
                    if (++s.preySafe > 40 && !s.retreat) { // 2 s of self-sanctuary → break off
                        s.retreat = true;
                        SpaceEncounters.brokeOff(level, s, p);
                    }
                } else {
                    s.preySafe = 0;
                }
            }
        }
        // Only the leader searches, and only every 10th tick, which keeps the entity scan off most
        // ticks. Wingmen learn prey through the squad.
        if (p == null && s.leader() == ship && ship.tickCount % 10 == 0 && !s.retreat) {
            p = SpaceEncounters.findPrey(level, ship.position(), DETECT);
            if (p != null) s.hunt(p);
        }
        return p;
    }

    // ===================================================================================
    // PATROL
    // ===================================================================================

    private void patrol(ServerLevel level, Squad s, HostileKind k) {
        HostileShipEntity lead = s.leader();
        if (lead == ship || lead == null) {
            Vec3 to = s.waypoint.subtract(ship.centre());
            // A new waypoint is picked on arrival (within 30 blocks, since 900 = 30²) or every 600
            // state ticks, so a waypoint that cannot be reached is never chased forever.
            if (to.lengthSqr() < 900 || stateTicks % 600 == 0) {
                RandomSource r = level.random;
                double a = r.nextDouble() * Math.PI * 2;
                double d = 90 + r.nextDouble() * 110;
                // The waypoint is a random point 90 to 200 blocks around the anchor horizontally
                // and ±30 vertically. It is always chosen relative to the anchor, so patrols never
                // drift away from it.
                s.waypoint = s.anchor.add(Math.cos(a) * d, (r.nextDouble() - 0.5) * 60, Math.sin(a) * d);
                to = s.waypoint.subtract(ship.centre());
            }
            fly(level, s, to, k.speed * 0.55, 0.6F);
        } else {
            formation(level, s, k, lead, k.speed * 0.55);
        }
    }

    // ===================================================================================
    // Formation flying  (slots 1,2 → first row; 3,4 → second row; …)
    // ===================================================================================

    private void formation(ServerLevel level, Squad s, HostileKind k, HostileShipEntity lead,
                           double leadSpeed) {
        Vec3 f = lead.forward();
        Vec3 right = right(f);
        Vec3 up = right.cross(f); // local orthonormal frame
        // Slot 0 gives row 0 (on the leader); slots 1,2 give row 1 and slots 3,4 give row 2,
        // because (slot + 1) / 2 pairs consecutive slots into one row.
        int row = (ship.slot + 1) / 2;
        // Odd slots take the left side (-1) and even slots the right, so each row holds one ship
        // per side. The vertical offset reuses the side sign, which stacks the wing into a shallow
        // diagonal.
        int side = ship.slot % 2 == 1 ? -1 : 1;
        double gap = 7.0 + lead.kind().width * 1.3;
        Vec3 want = lead.centre()
                .add(right.scale(side * row * gap))
                .add(f.scale(-row * gap * 0.8))
                .add(up.scale(side * row * 1.5))
                .add(f.scale(lead.speedNow() * 8)); // anticipate, don't ooze
        Vec3 to = want.subtract(ship.centre());
        double d = to.length();
        // Ships behind their spot speed up and ships ahead of it slow down. The error is measured
        // against the 8-tick anticipation added to want, so a ship sitting exactly on its slot
        // matches the leader's speed.
        double speed = Mth.clamp(lead.speedNow() + (d - lead.speedNow() * 8) * 0.06,
                k.speed * 0.3, k.boost);
        // Within 3 blocks of the slot the ship copies the leader's heading. Steering at a
        // near-zero offset would make it twitch around the point.
        fly(level, s, d < 3 ? f : to, speed, 1.0F);
    }

    // ===================================================================================
    // FIGHTER
    // ===================================================================================

    private void fighter(ServerLevel level, Squad s, HostileKind k, Entity prey, Vec3 pv) {
        Vec3 pc = centre(prey);
        Vec3 rel = pc.subtract(ship.centre());
        double dist = rel.length();
        Vec3 f = ship.forward();

        switch (state) {
            case BREAK -> {
                // jink laterally out of the pass
                Vec3 perp = right(breakDir);
                // Adding the entity id makes ships that break together jink out of phase.
                double j = Math.sin(stateTicks * 0.35 + ship.getId()) * 0.35;
                Vec3 jink = perp.scale(j).add(perp.cross(breakDir).scale(Math.cos(stateTicks * 0.27) * 0.25));
                fly(level, s, breakDir.add(jink), k.boost, 1.0F);
                // The break needs both its rolled length and 55 blocks of separation. It is capped
                // at 110 ticks so it always ends.
                if ((stateTicks > stateLen && dist > 55) || stateTicks > 110) go(State.ATTACK, 0);
            }
            case EVADE -> {
                corkscrew(level, s, k, rel, dist);
                if (stateTicks > stateLen) go(State.ATTACK, 0);
            }
            default -> { // ATTACK — pursue toward the intercept point
                // wingmen far from the prey hold station on the leader
                HostileShipEntity lead = s.leader();
                // A beast leader is exempt because beasts fly straight through the prey and give
                // no stable station to hold.
                if (lead != null && lead != ship && dist > 190 && lead.kind().role != HostileKind.Role.BEAST) {
                    formation(level, s, k, lead, k.boost);
                    return;
                }
                Vec3 lead0 = leadPoint(pc, pv, dist, k.boltSpeed);
                // slot offset so wingmen don't stack on one exact point
                Vec3 aim = lead0;
                // Beyond 70 blocks each wingman aims at a point on a small circle around the lead
                // point. Its angle is slot × 2.4 rad and its radius is min(26, (dist-70)*0.3), for
                // example dist 120 gives a radius of 15.
                if (dist > 70) {
                    Vec3 across = right(rel.scale(1.0 / dist));
                    double a = ship.slot * 2.4;
                    aim = aim.add(across.scale(Math.cos(a)).add(across.cross(
                            rel.scale(1.0 / dist)).scale(Math.sin(a))).scale(Math.min(26, (dist - 70) * 0.3)));
                }
                fly(level, s, aim.subtract(ship.centre()), dist > 140 ? k.boost : k.speed, 1.0F);

                if (dist < k.range) guns(level, k, prey, lead0, k.gimbal + 1.5F, 0, Math.min(2, k.guns().length));
                if (k.missiles > 0) missiles(level, k, prey, rel, dist, 28.0F);

                // pass overshoot → break out
                double closing = f.scale(ship.speedNow()).subtract(pv)
                        .dot(rel.scale(1.0 / Math.max(1, dist)));
                double tooClose = 12.0 + k.length + prey.getBbWidth();
                // The pass is broken off when too close, when impact is under 5 ticks away, or
                // after 260 ticks so an endless tail chase cannot lock the state.
                if (dist < tooClose || (closing > 0.5 && dist / closing < 5.0) || stateTicks > 260) {
                    RandomSource r = ship.getRandom();
                    breakSide = r.nextBoolean() ? 1 : -1;
                    Vec3 rt = right(f);
                    breakDir = f.scale(0.5).add(rt.scale(breakSide * 0.75))
                            .add(rt.cross(f).scale((r.nextDouble() - 0.5) * 1.2)).normalize();
                    go(State.BREAK, 26 + r.nextInt(26));
                }
            }
        }
    }

    // ===================================================================================
    // SWARM
    //   orbit a slot on the ring, take turns diving on the prey
    // ===================================================================================

    private void swarm(ServerLevel level, Squad s, HostileKind k, Entity prey, Vec3 pv) {
        Vec3 pc = centre(prey);
        Vec3 rel = pc.subtract(ship.centre());
        double dist = rel.length();

        // reuse fighter system for the actual dive/break
        if (state == State.ATTACK || state == State.BREAK || state == State.EVADE) {
            // only the assigned diver is actually ATTACKing — everyone else holds the ring
            if (state == State.BREAK && s.diver == ship.slot) s.diver = -1;
            // A swarmer in ATTACK that no longer owns the dive (for example, freed by the timeout)
            // goes back to the ring.
            if (state == State.ATTACK && s.diver != ship.slot) {
                go(State.ORBIT, 0);
            } else {
                fighter(level, s, k, prey, pv);
                return;
            }
        }

        // ---- rotating swarm ring ------------------------------------------------
        long now = level.getGameTime();
        // a dive claimed long ago has been abandoned (killed / stuck) —
        // release it so somebody else can drop
        if (s.diver >= 0 && now > s.nextDive + 300) s.diver = -1;
        // One diver at a time: the claim needs an empty slot, the scheduled time reached, and the
        // prey within 120 blocks.
        if (now >= s.nextDive && s.diver < 0 && dist < 120) {
            // claim the dive
            s.diver = ship.slot;
            s.nextDive = now + 110 + level.random.nextInt(90);
            go(State.ATTACK, 0);
            return;
        }
        int n = Math.max(1, s.members.size());
        double radius = 34.0 + (ship.slot % 3) * 8.0 + prey.getBbWidth();
        // Ring slots are spread evenly over the member count and the whole ring turns at 0.045 rad
        // per tick in the ringSpin direction. n is at least 1 to avoid dividing by zero.
        double a = (Math.PI * 2 * ship.slot / n) + now * 0.045 * s.ringSpin;
        Vec3 ring = s.ringU.scale(Math.cos(a)).add(s.ringV.scale(Math.sin(a)));
        // tangent keeps the ring flying around the prey
        Vec3 tangent = s.ringU.scale(-Math.sin(a)).add(s.ringV.scale(Math.cos(a))).scale(s.ringSpin);
        Vec3 want = pc.add(pv.scale(10.0)).add(ring.scale(radius));
        Vec3 to = want.subtract(ship.centre());
        double d = to.length();
        double speed = Mth.clamp(pv.length() + radius * 0.045 + d * 0.07, k.speed * 0.45, k.boost);
        fly(level, s, to.add(tangent.scale(radius * 0.5)), speed, 1.0F);

        if (dist < k.range) guns(level, k, prey, leadPoint(pc, pv, dist, k.boltSpeed), k.gimbal, 0, k.guns().length);
    }

    // ===================================================================================
    // HEAVY
    //   stand off on a large ring and let the missiles do the work
    // ===================================================================================

    private void heavy(ServerLevel level, Squad s, HostileKind k, Entity prey, Vec3 pv) {
        Vec3 pc = centre(prey);
        Vec3 rel = pc.subtract(ship.centre());
        double dist = rel.length();
        double radius = 82.0 + ship.slot * 12.0;
        Vec3 want;
        // Beyond radius + 70 the heavy closes straight on the predicted prey position before
        // joining the ring.
        if (dist > radius + 70) {
            want = pc.add(pv.scale(12.0));
        } else {
            // shared ring slot, slowly circling
            double a = Math.atan2(-rel.dot(s.ringV), -rel.dot(s.ringU)) + 0.5 * s.ringSpin;
            want = pc.add(pv.scale(12.0)).add(s.ringU.scale(Math.cos(a)).add(
                    s.ringV.scale(Math.sin(a))).scale(radius));
        }
        Vec3 to = want.subtract(ship.centre());
        double speed = Mth.clamp(pv.length() * 0.9 + to.length() * 0.03, k.speed * 0.5,
                dist > radius + 40 ? k.boost : k.speed);
        fly(level, s, to, speed, 1.0F);

        if (dist < k.range) guns(level, k, prey, leadPoint(pc, pv, dist, k.boltSpeed), k.gimbal, 0, k.guns().length);
        missiles(level, k, prey, rel, dist, 75.0F);
    }

    // ===================================================================================
    // BEAST
    //   chase, PASS THROUGH the target, maw barrage ahead, side guns,
    //   and a ram if it clips you
    // ===================================================================================

    private void beast(ServerLevel level, Squad s, HostileKind k, Entity prey, Vec3 pv) {
        Vec3 pc = centre(prey);
        Vec3 rel = pc.subtract(ship.centre());
        double dist = rel.length();
        Vec3 f = ship.forward();
        Vec3 lead = leadPoint(pc, pv, dist, k.boltSpeed);

        if (state == State.PASS) {
            // A turn scale of 0.4 limits how much it can turn, so the beast keeps flying through
            // instead of wheeling back at once.
            fly(level, s, f, k.boost, 0.4F); // commit to the straight line
            if (stateTicks > stateLen) go(State.ATTACK, 0);
        } else {
            fly(level, s, lead.subtract(ship.centre()), dist > 110 ? k.boost : k.speed, 1.0F);
            // the pass: close to point-blank → burn straight through
            if (dist < (16 + k.length * 0.5)) go(State.PASS, 50 + ship.getRandom().nextInt(30));
        }

        float off = SpaceshipEntity.angle(f, rel);

        // maw barrage — charged when roughly facing the prey at mid range
        if (mawCharge > 0) {
            mawCharge--;
            // Over the last 12 ticks of the charge, a bolt fires every other tick, cycling through
            // guns 0 to 2. That makes 7 shots in total, counting 0.
            if (mawCharge <= 12 && mawCharge % 2 == 0) {
                double[][] g = k.guns();
                double[] m = g[(mawCharge / 2) % 3];
                Vec3 from = ship.local(m[0], m[1], m[2]);
                // The barrage aims at the lead point only while the prey is within 24° of the
                // nose, otherwise it fires straight ahead.
                Vec3 dir = off < 24 ? lead.subtract(from) : f;
                shoot(level, k, from, spread(dir, 1.6F + (1 - ship.skill) * 2.0F), k.gunDamage, 40);
            }
            if (mawCharge == 0) {
                ship.setFlag(8, false);
                mawCd = k.gunCycle + ship.getRandom().nextInt(30);
            }
        } else if (mawCd == 0 && off < 16 && dist < 150 && dist > 20) {
            mawCharge = 36;
            ship.setFlag(8, true);
            level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                    CombatSounds.LEVIATHAN.get(),
                    SoundSource.HOSTILE, 8.0F, 0.95F + ship.getRandom().nextFloat() * 0.1F);
        }

        // side gun bursts at close range
        if (flankCd == 0 && dist < 100) {
            double[][] g = k.guns();
            // pick the side gun on the prey's side, fore or aft
            Vec3 rt = right(f);
            boolean stbd = rel.dot(rt) > 0;
            // Gun index 3 + starboard (1) + aft (2) selects among slots 3 to 6. It is clamped to
            // the last gun when the kind has fewer.
            int i = 3 + (stbd ? 1 : 0) + (rel.dot(f) < 0 ? 2 : 0);
            double[] m = g[Math.min(g.length - 1, i)];
            Vec3 from = ship.local(m[0], m[1], m[2]);
            shoot(level, k, from, spread(lead.subtract(from), 2.5F), 5.0F, 30);
            flankCd = 16 + ship.getRandom().nextInt(10);
        }

        // ram: the prey touches the forward-shifted hull box
        if (ramCd == 0 && ship.getBoundingBox().inflate(k.width * 0.25, 0.5, k.width * 0.25)
                .move(f.scale(k.length * 0.3)).intersects(prey.getBoundingBox())) {
            ramCd = 30;
            prey.hurt(level.damageSources().explosion(ship, ship), 16.0F);
            level.sendParticles(ParticleTypes.EXPLOSION,
                    pc.x, pc.y, pc.z, 2, 1, 1, 1, 0);
            level.playSound(null, pc.x, pc.y, pc.z,
                    CombatSounds.EXPLOSION.get(),
                    SoundSource.HOSTILE, 3.0F, 0.6F);
        }
    }

    // ===================================================================================
    // Retreat + flee
    // ===================================================================================

    private void retreat(ServerLevel level, Squad s) {
        ship.setFlag(12, false);
        Entity p = s.prey();
        Vec3 away = p != null ? ship.centre().subtract(centre(p)) : ship.forward();
        fly(level, s, away, ship.kind().boost, 1.0F);
        if (s.leader() == ship) s.retreatTicks++;
        // stagger departures so it reads as one squadron leaving
        if (s.retreatTicks > 70 + ship.slot * 6) ship.warpOut();
    }

    private void flee(ServerLevel level, @Nullable Entity prey) {
        ship.setFlag(4, false);
        Vec3 away = prey != null ? ship.centre().subtract(centre(prey)) : ship.forward();
        // This falls back to forward when the prey sits on top of the ship, so right() gets a
        // direction it can use.
        Vec3 perp = right(away.lengthSqr() < 1e-6 ? ship.forward() : away.normalize());
        fly(level, ship.squad, away.normalize().add(perp.scale(Math.sin(stateTicks * 0.3) * 0.3)),
                ship.kind().boost, 1.0F);
        if (stateTicks % 8 == 0) {
            Vec3 c = ship.centre();
            level.sendParticles(ParticleTypes.LARGE_SMOKE,
                    c.x, c.y, c.z, 3, 0.4, 0.4, 0.4, 0.01);
        }
        // The ship warps out when the flee timer runs out, the prey is gone, or the prey is more
        // than 340 blocks away.
        if (stateTicks > stateLen || prey == null || prey.distanceToSqr(ship) > 340 * 340) ship.warpOut();
    }

    // ===================================================================================
    // Manoeuvres / helpers
    // ===================================================================================

    /** Corkscrew around the closing axis — the evasive manoeuvre. */
    private void corkscrew(ServerLevel level, Squad s, HostileKind k, Vec3 rel, double dist) {
        Vec3 axis = dist < 1 ? ship.forward() : rel.scale(-1.0 / dist); // away from prey
        Vec3 p1 = right(axis);
        Vec3 p2 = p1.cross(axis);
        double w = stateTicks * 0.42 * breakSide;
        // The forward part (0.55) plus a unit circle in the perpendicular plane makes a helix.
        // breakSide sets which way it twists.
        Vec3 d = axis.scale(0.55).add(p1.scale(Math.cos(w))).add(p2.scale(Math.sin(w)));
        fly(level, s, d, k.boost, 1.0F);
    }

    /** Where to shoot so a bolt meets a moving prey. */
    private Vec3 leadPoint(Vec3 pc, Vec3 pv, double dist, double boltSpeed) {
        // two-step estimate of the bolt's flight time, capped at 40 ticks
        double t = dist / boltSpeed;
        Vec3 p = pc.add(pv.scale(t));
        // The second step re-times the flight against the predicted point, which corrects the
        // first guess when the prey is moving along the line of sight.
        t = p.distanceTo(ship.centre()) / boltSpeed;
        return pc.add(pv.scale(Math.min(t, 40.0)));
    }

    private Vec3 spread(Vec3 dir, float deg) {
        dir = dir.normalize();
        Vec3 a = right(dir), b = a.cross(dir);
        RandomSource r = ship.getRandom();
        // A Gaussian with sigma 0.5·tan(deg) on each perpendicular axis means deg is roughly a
        // 2-sigma cone, not a hard limit.
        double k = Math.tan(Math.toRadians(deg));
        return dir.add(a.scale(r.nextGaussian() * 0.5 * k)).add(b.scale(r.nextGaussian() * 0.5 * k));
    }

    /** Burst-fire: one bolt every few ticks, skill-scaled inaccuracy, gated by an aim arc. */
    private void guns(ServerLevel level, HostileKind k, Entity prey, Vec3 aim, float arc,
                      int first, int count) {
        if (burstLeft > 0) {
            if (--burstGap <= 0) {
                double[][] g = k.guns();
                // Muzzles cycle round-robin through the `count` guns starting at `first`. max(1,
                // count) prevents a modulo by zero.
                double[] m = g[first + (muzzle++ % Math.max(1, count))];
                Vec3 from = ship.local(m[0], m[1], m[2]);
                Vec3 dir = aim.subtract(from);
                // never fire far off-axis
                float off = SpaceshipEntity.angle(ship.forward(), dir);
                // The 4° slack beyond the arc allows for the ship turning during the burst.
                if (off > arc + 4.0F) dir = ship.forward();
                shoot(level, k, from, spread(dir, 0.9F + (1 - ship.skill) * 3.2F), k.gunDamage,
                        (int) Math.ceil(k.range / k.boltSpeed) + 4);
                burstLeft--;
                burstGap = 3;
                if (burstLeft == 0) gunCd = k.gunCycle + ship.getRandom().nextInt(8);
            }
            return;
        }
        // A burst only starts with the cooldown clear, no warp active, and the aim point within
        // the arc. Once started it finishes even if the aim drifts.
        if (gunCd == 0 && ship.warp(0) <= 0
                && SpaceshipEntity.angle(ship.forward(),
                aim.subtract(ship.centre())) <= arc) {
            burstLeft = k.burst;
            burstGap = 0;
            SpaceCombat.markCombat(prey); // shots ARE combat
        }
    }

    private void shoot(ServerLevel level, HostileKind k, Vec3 from, Vec3 dir, float damage, int life) {
        SpaceCombat.fireBolt(level, ship, null, from, dir,
                k.boltSpeed, damage, k.faction.bolt).setLife(life);
        SoundEvent snd = switch (k.faction) {
            case CHITAURI -> CombatSounds.CHITAURI_GUN.get();
            case KREE -> CombatSounds.KREE_GUN.get();
            default -> CombatSounds.PIRATE_GUN.get();
        };
        level.playSound(null, from.x, from.y, from.z, snd, SoundSource.HOSTILE, 2.4F,
                (k.role == HostileKind.Role.BEAST ? 0.7F : k.role == HostileKind.Role.HEAVY ? 0.85F : 1.0F)
                        + ship.getRandom().nextFloat() * 0.12F);
    }

    private void missiles(ServerLevel level, HostileKind k, Entity prey, Vec3 rel, double dist,
                          float arc) {
        boolean can = missilesLeft > 0 && missileCd == 0 && dist > 30 && dist < 180
                && SpaceshipEntity.angle(ship.forward(), rel) < arc;
        if (!can) {
            // Losing the shot drains the lock at 2 per tick instead of resetting it, so a brief
            // break keeps part of the progress.
            if (lockTicks > 0) lockTicks = Math.max(0, lockTicks - 2);
            ship.setFlag(4, false);
            return;
        }
        ship.setFlag(4, true);
        // Firing needs 50 ticks of valid lock (at the 5-tick cadence only if the caller runs every
        // tick).
        if (++lockTicks < 50) return;
        lockTicks = 0;
        missilesLeft--;
        missileCd = k.missileCycle + ship.getRandom().nextInt(60);
        ship.setFlag(4, false);

        Vec3 f = ship.forward();
        // alternate wing pylons
        Vec3 from = ship.centre().add(right(f).scale((missilesLeft % 2 == 0 ? 1 : -1) * k.width * 0.4))
                .add(0, -k.height * 0.35, 0);
        ShipMissileEntity m = SpaceCombat.fireMissile(level, ship, null, from,
                f.scale(ship.speedNow() + 0.6), prey, k.missileDamage);
        m.setSpeed(8.8);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.HOSTILE, 2.0F, 0.55F);
        SpaceCombat.markCombat(prey);
    }

    /**
     * Torpedo defence. Pirates and heavies pop flares when one is inbound and their skill rolls;
     * fighters and swarmers evade instead.
     */
    private void missileWatch(ServerLevel level, HostileKind k) {
        List<ShipMissileEntity> in = level.getEntitiesOfClass(ShipMissileEntity.class,
                new AABB(ship.position(), ship.position()).inflate(70),
                m -> m.targetId() == ship.getId());
        if (in.isEmpty()) return;

        boolean flares = k.faction == Faction.PIRATE || k.role == HostileKind.Role.HEAVY;
        // Flares roll against skill, use a 160-tick cooldown and come from a stock of two. When a
        // flare does not fire, fighters and swarmers may evade instead.
        if (flares && flareCd == 0 && flaresLeft > 0 && ship.getRandom().nextFloat() < ship.skill) {
            flaresLeft--;
            flareCd = 160;
            SpaceCombat.flare(level, ship);
        } else if ((k.role == HostileKind.Role.FIGHTER || k.role == HostileKind.Role.SWARM)
                && state != State.EVADE && ship.getRandom().nextFloat() < ship.skill * 0.8F) {
            startEvade();
        }
    }

    /**
     * The single movement primitive: steer toward {@code want}, with
     * squad separation and a light wall-probe so formations don't phase into blocks.
     */
    private void fly(ServerLevel level, Squad s, Vec3 want, double speed, float turnScale) {
        Vec3 w = want.lengthSqr() < 1e-8 ? ship.forward() : want.normalize();

        // ---- squad separation: never stack two hulls ------------------------------
        if (s != null && (ship.tickCount + ship.getId()) % 2 == 0) {
            Vec3 c = ship.centre();
            for (HostileShipEntity m : s.members) {
                if (m == ship || !m.isAlive()) continue;
                double min = 4.0 + (ship.kind().width + m.kind().width) * 0.9;
                Vec3 d = c.subtract(m.centre());
                double l = d.length();
                // The push grows linearly from 0 at the minimum spacing up to 1.6 when the hulls
                // touch. The d/l term makes the direction a unit vector pointing away from the
                // mate.
                if (l < min && l > 1e-3) w = w.add(d.scale((1.0 - l / min) * 1.6 / l));
            }
        }

        // ---- wall probe -----------------------------------------------------------
        if ((ship.tickCount + ship.getId()) % 3 == 0) {
            Vec3 from = ship.centre();
            Vec3 f = ship.forward();
            Vec3 to = from.add(f.scale(Math.min(30, 10 + ship.speedNow() * 6)));
            // The probe only runs when both ends are in loaded chunks, so it never forces a chunk
            // load.
            if (level.isLoaded(BlockPos.containing(to))
                    && level.isLoaded(BlockPos.containing(from))) {
                BlockHitResult hit = level.clip(new ClipContext(
                        from, to, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, ship));
                if (hit.getType() != HitResult.Type.MISS) {
                    Vec3 n = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
                    // Slot parity picks which side to veer, so two ships meeting the same wall
                    // split apart.
                    Vec3 side = n.add(right(f).scale(ship.slot % 2 == 0 ? 0.8 : -0.8))
                            .add(0, 0.5, 0);
                    avoidDir = side.subtract(f.scale(side.dot(f) * 0.5)).normalize();
                    avoidTicks = 18;
                }
            }
        }
        if (avoidTicks > 0) {
            // Avoidance overrides most of the wanted direction and caps the speed at 70% of cruise
            // until it expires.
            w = w.scale(0.25).add(avoidDir);
            speed = Math.min(speed, ship.kind().speed * 0.7);
        }

        ship.steer(w, speed, turnScale);
    }

    private static Vec3 centre(Entity p) {
        return p.getBoundingBox().getCenter();
    }

    static Vec3 right(Vec3 f) {
        // This is the horizontal right vector. For a straight up or down direction it falls back
        // to +X.
        Vec3 r = new Vec3(-f.z, 0, f.x);
        double l = r.length();
        return l < 1e-4 ? new Vec3(1, 0, 0) : r.scale(1.0 / l);
    }
}
