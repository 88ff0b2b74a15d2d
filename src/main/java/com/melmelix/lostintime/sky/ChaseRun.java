package com.melmelix.lostintime.sky;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One bomber chase, run tick by tick: the bomber, a jet per pilot, the
 * bomber's missiles and the jets' guns. Gun hits build up damage; at full
 * damage the ramp blows and the jets close in for the jump.
 */
final class ChaseRun {

    /** Ticks from the ramp blowing to the end of the jump. */
    static final int JUMP = 70;
    /** Ticks at the start with no missiles. */
    static final int CALM = 100;
    /** Ticks of warning before a missile launches. */
    static final int WARN = 24;
    static final double LANE_GAP = 6.0;

    static final double FAR = 95.0;
    static final double MID = 58.0;
    static final double NEAR = 30.0;
    static final double CLOSE = 9.0;
    static final double BOMBER_UP = 6.0;
    /** Tracer speed in blocks per tick. */
    static final double TRACER_SPEED = 8.0;
    /** Aim cone passed to {@link BomberHull#cone}. */
    static final double CONE = 35.0;

    /** Damage a missile hit deals to the pilot. */
    static final float MISSILE_DAMAGE = 5.0F;

    /** Damage per landed machine-gun round. */
    static final double HIT = 0.0025;
    /** Most banked damage that is applied per tick. */
    static final double CAP = 0.000641025641025641;
    /** Most damage that can wait in the bank. */
    static final double BANK = 0.02564102564102564;
    /** Bomber state flags. */
    static final int PROPS = 2;
    static final int BURNING = 4;
    static final int SMOKE = 8;
    static final int RAMP = 32;
    static final int HEAVY = 64;
    /** Ticks after the jump before the ramp flag clears. */
    static final int RAMP_SHUT = 10;

    final ServerLevel level;
    final Vec3 anchor;
    final boolean test;

    private final List<UUID> pilots;
    private final Map<UUID, UUID> jets = new HashMap<>();
    private final Map<UUID, Integer> nextMissile = new HashMap<>();
    private final Map<UUID, Integer> lanes = new HashMap<>();
    /** pilot -> {launch tick, flight ticks, final-bell tick} — the active attack, if any. */
    private final Map<UUID, int[]> locks = new HashMap<>();
    /** Scheduled impacts: tick, position in the bomber's frame, and 0/1 boosted. */
    private final List<double[]> impacts = new ArrayList<>();

    private UUID bomber;
    private int t;
    private int bomberState = -1;
    /** -1 while the bomber is still up, else the tick the ramp blew. */
    private int finishAt = -1;
    /** The lead the bomber was standing at when the ramp broke, for the climb. */
    private double leadAtFinish = NEAR;
    private int stage;
    private boolean over;
    private boolean doneCalled;
    private final Runnable onDone;
    private final Consumer<Entity> track;

    /** Damage dealt so far, and damage still waiting to be applied. */
    private double dmg, bank;

    private final RandomSource rnd = RandomSource.create();

    ChaseRun(ServerLevel level, Vec3 anchor, List<UUID> pilots, boolean test,
             Runnable onDone, Consumer<Entity> track) {
        this.level = level;
        this.anchor = anchor;
        this.pilots = new ArrayList<>(pilots);
        this.test = test;
        this.onDone = onDone;
        this.track = track;

        for (int i = 0; i < this.pilots.size(); i++) {
            this.lanes.put(pilots.get(i), i);
            // First volley comes after the calm, staggered per pilot.
            this.nextMissile.put(pilots.get(i), CALM + 40 + i * 23 + rnd.nextInt(40));
        }
    }

    boolean over() { return over; }

    /** True until the ramp blows or the run ends. */
    boolean flying() { return !over && finishAt < 0; }

    int ticks() { return t; }

    float damage() { return (float) Mth.clamp(dmg, 0.0, 1.0); }

    float closeIn() {
        return finishAt < 0 ? 0f
            : (float) Mth.clamp((t - finishAt) / (double) JUMP, 0.0, 1.0);
    }

    /** A pilot's slot in formation — and, once the ramp is blown, raised and
     *  drawn together over the jump. */
    Vec3 lane(UUID pilot) {
        int i = lanes.getOrDefault(pilot, 0);
        int n = Math.max(1, pilots.size());
        // Lanes are centred on the anchor. For example, with three pilots the lanes sit at x = -6,
        // 0 and 6.
        double x = (i - (n - 1) / 2.0) * LANE_GAP;
        double y = 0.0;

        if (finishAt >= 0) {
            // Smoothstep, so the jets do not snap up the tick the ramp blows.
            double u = closeIn();
            // Smoothstep rises to 3.2 blocks at u = 1, while the spread shrinks to 40% of its
            // width.
            y = 3.1999999999999997 * u * u * (3 - 2 * u);
            x *= 1.0 - 0.6 * u;
        }
        return anchor.add(x, y, 0.0);
    }

    /**
     * How far ahead of the anchor the bomber flies. It closes in over the first
     * 300 ticks and further as damage builds.
     */
    double lead(double tick) {
        if (finishAt >= 0) {
            // Close in from where it was to CLOSE over the jump.
            return Mth.lerp(closeIn(), leadAtFinish, CLOSE);
        }
        double k = Mth.clamp(tick / 300.0, 0.0, 1.0);
        double base = Mth.lerp(k * k * (3 - 2 * k), FAR, MID);
        // Damage pulls the lead toward NEAR. At damage 0.5, 0.5^0.8 ≈ 0.57, so the bomber is a
        // little over halfway from base to NEAR.
        return Mth.lerp(Math.pow(damage(), 0.8), base, NEAR);
    }

    Vec3 bomberPos(double tick) {
        double d = damage();
        double weave;
        if (finishAt >= 0) {
            // The weave freezes at its phase when the ramp blows and fades out.
            weave = Math.sin(finishAt * 0.021) * (2.5 + 2.5 * d) * (1.0 - closeIn());
        } else {
            weave = Math.sin(tick * 0.021) * (2.5 + 2.5 * d)
                + Math.sin(tick * 0.057) * 0.6 * d;
        }
        double bob = Math.sin(tick * 0.033) * 0.6 - d * 1.6;
        return anchor.add(weave, BOMBER_UP + bob, -lead(tick));
    }

    /** Where it is now — the frame every shot is resolved in. */
    Vec3 bomberPos() { return bomberPos(t); }

    /*
     * -----------------------------------------------------------------------
     * Tick
     * -----------------------------------------------------------------------
     */

    void tick() {
        if (over) return;
        t++;

        // Bank drains into damage while intact.
        if (finishAt < 0) {
            // Draining at most CAP per tick makes damage rise smoothly however fast hits arrive.
            // One plain hit (HIT 0.0025) takes about four ticks to drain in full.
            double take = Math.min(bank, CAP);
            bank -= take;
            dmg = Math.min(1.0, dmg + take);
        }

        Vec3 b = bomberPos();
        SetVehicleEntity bomb = bomber == null ? null
            : level.getEntity(bomber) instanceof SetVehicleEntity v ? v : null;

        // The bomber is respawned if it was never spawned or can no longer be found in the level.
        if (bomb == null) {
            bomb = SetVehicleEntity.spawn(level, SetVehicleKind.BOMBER,
                b, 180f, "");
            bomber = bomb.getUUID();
            track.accept(bomb);
        }

        float d = damage();
        // Pitch down harder as damage builds.
        bomb.place(b, 180f, (float) (-2.0 - 3.0 * d));

        int state = PROPS
            | (d >= 0.25f ? SMOKE : 0) | (d >= 0.50f ? BURNING : 0)
            | (d >= 0.75f ? HEAVY : 0)
            | (finishAt >= 0 && t < finishAt + JUMP + RAMP_SHUT ? RAMP : 0);
        // Only send the state when it changes, to avoid resyncing every tick.
        if (state != bomberState) {
            bomberState = state;
            bomb.setState(state);
        }

        stages(b, d);

        if (d >= 0.5f && t % (d >= 0.75f ? 31 : 53) == 0) {
            level.playSound(null, b.x, b.y, b.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 3f, 0.5f);
            fx(ParticleTypes.EXPLOSION,
                b.x + (rnd.nextDouble() - 0.5) * 18, b.y + 5,
                b.z + (rnd.nextDouble() - 0.5) * 10, 1, 0, 0, 0, 0);
        }

        // Keep every pilot who is online, alive and in this level seated in a jet.
        for (UUID id : pilots) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            UUID jid = jets.get(id);
            ChaseJetEntity jet = jid == null ? null
                : level.getEntity(jid) instanceof ChaseJetEntity j ? j : null;

            // Pilots who are offline, dead or in another level are skipped, but their jet and
            // missile timers are kept.
            if (p == null || p.level() != level || !p.isAlive()) {
                continue;
            }

            if (jet == null) {
                jet = ChaseJetEntity.spawn(level, this, p, lane(id));
                jets.put(id, jet.getUUID());
                track.accept(jet);
            }

            jet.setLane(lane(id));
            jet.hud(closeIn(), d);

            if (p.getVehicle() != jet) {
                seat(p, jet);
            }
            missiles(id, p, jet, b);
        }

        // Apply gun hits whose rounds have arrived, at the bomber's current position.
        Iterator<double[]> it = impacts.iterator();
        while (it.hasNext()) {
            double[] i = it.next();
            if (i[0] <= t) {
                it.remove();
                if (finishAt < 0) {
                    // Boosted rounds bank 1.5 times a normal hit. The bank is capped at BANK, so
                    // hits that land while it is full are lost. Once the ramp has blown, hits
                    // still spark but no longer bank.
                    bank = Math.min(BANK, bank + HIT * (i[4] > 0 ? 1.5 : 1.0));
                }

                double x = b.x + i[1], y = b.y + i[2], z = b.z + i[3];
                fx(ParticleTypes.CRIT, x, y, z, 6, 0.3, 0.2, 0.3, 0.35);
                fx(ParticleTypes.ELECTRIC_SPARK, x, y, z, 3, 0.2, 0.2, 0.2, 0.25);
                if (rnd.nextInt(3) == 0) { fx(ParticleTypes.SMOKE, x, y, z, 2, 0.2, 0.2, 0.2, 0.02); }
                if (rnd.nextInt(5) == 0) { fx(ParticleTypes.LAVA, x, y, z, 1, 0.1, 0.1, 0.1, 0.0); }
            }
        }

        // Control hints, one at a time.
        if (t == 10) {
            tellAll("message.melmelix.sky.controls");
        } else if (t == 70) {
            tellAll("message.melmelix.sky.guns");
        }

        // Full damage blows the ramp and starts the jump.
        if (finishAt < 0 && dmg >= 1.0) {
            blowRamp(bomb, b);
        }

        // doneCalled makes onDone run only once, even though tick continues after the jump.
        if (finishAt >= 0 && t >= finishAt + JUMP && !doneCalled) {
            doneCalled = true;
            for (UUID jid : jets.values()) {
                if (level.getEntity(jid) instanceof ChaseJetEntity j) {
                    j.locked = false;
                }
            }
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    /**
     * Play a big explosion, with screen shake for every pilot, each time damage
     * crosses the next quarter.
     */
    private void stages(Vec3 b, float d) {
        // The stage only rises. A jump of two quarters in one tick plays a single explosion for
        // the higher stage.
        int now = d >= 0.75f ? 3 : d >= 0.50f ? 2 : d >= 0.25f ? 1 : 0;
        if (now <= stage) return;
        stage = now;

        // Even stages burst on the left, odd stages on the right, each further out: stage 1 at +8,
        // stage 2 at -10, stage 3 at +12.
        double side = ((now % 2 == 0) ? -1 : 1) * (6.0 + 2.0 * now);
        fx(ParticleTypes.EXPLOSION_EMITTER, b.x + side, b.y + 5.5, b.z + 2, 1, 0, 0, 0, 0);
        fx(ParticleTypes.LARGE_SMOKE, b.x + side, b.y + 5.5, b.z + 2, 30, 1.5, 0.8, 1.5, 0.08);
        fx(ParticleTypes.FLAME, b.x + side, b.y + 5.5, b.z + 2, 30, 1.2, 0.6, 1.2, 0.1);
        level.playSound(null, b.x, b.y, b.z, SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.HOSTILE, 5f, 0.6f);

        for (UUID id : pilots) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.level() == level) {
                ScreenFx.shake(p, 8, 0.25f + 0.1f * now);
            }
        }
    }

    /**
     * Blow the ramp: start the jump, clear missiles in flight and the jets'
     * missile warnings.
     */
    private void blowRamp(SetVehicleEntity bomb, Vec3 b) {
        // Capture the lead before finishAt is set, because lead() switches to the jump branch as
        // soon as finishAt >= 0.
        leadAtFinish = lead(t);
        finishAt = t;
        // Reset so the next tick always resends the state, with the RAMP flag now set.
        bomberState = -1;

        Vec3 ramp = b.add(0, 2.5, 6);
        fx(ParticleTypes.EXPLOSION_EMITTER, ramp.x, ramp.y, ramp.z, 2, 1.0, 0.5, 1.0, 0);
        fx(ParticleTypes.FLAME, ramp.x, ramp.y, ramp.z, 80, 2.5, 1.0, 2.5, 0.2);
        fx(ParticleTypes.LARGE_SMOKE, ramp.x, ramp.y, ramp.z, 60, 3.0, 1.2, 3.0, 0.1);
        fx(ParticleTypes.LAVA, ramp.x, ramp.y, ramp.z, 20, 2.0, 0.5, 2.0, 0);

        level.playSound(null, ramp.x, ramp.y, ramp.z, SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.HOSTILE, 8f, 0.55f);
        level.playSound(null, ramp.x, ramp.y, ramp.z, SoundEvents.IRON_DOOR_OPEN,
            SoundSource.HOSTILE, 6f, 0.5f);

        for (UUID id : pilots) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.level() == level) {
                ScreenFx.shake(p, 16, 0.8f);
                p.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1f, 0.5f);
            }
        }

        tellAll("message.melmelix.sky.jump");

        // Remove missiles still in flight.
        for (ChaseMissileEntity m : level.getEntitiesOfClass(ChaseMissileEntity.class,
                new AABB(anchor, anchor).inflate(160))) {
            // Only missiles within 160 blocks of the anchor are removed.
            m.discard();
        }
        for (UUID id : pilots) {
            locks.remove(id);
            // Clear any warning a jet is already holding, or the HUD carries a
            // number whose missile no longer exists.
            UUID jid = jets.get(id);
            if (jid != null && level.getEntity(jid) instanceof ChaseJetEntity j) {
                j.incoming(0, 0);
            }
        }
    }

    /**
     * Put the player back in their jet, teleporting them to it first if they
     * are more than three blocks away.
     */
    private void seat(ServerPlayer p, ChaseJetEntity jet) {
        if (p.isPassenger()) {
            p.stopRiding();
        }

        if (p.distanceToSqr(jet) > 9.0) {
            p.teleportTo(jet.getX(), jet.getY() + 0.4, jet.getZ());
        }

        p.resetFallDistance();
        p.startRiding(jet, true);
    }

    /** Reseat a player in their jet right away. */
    void rejoin(ServerPlayer p) {
        UUID jid = jets.get(p.getUUID());
        if (jid != null && level.getEntity(jid) instanceof ChaseJetEntity j) {
            seat(p, j);
        }
    }

    /* -----------------------------------------------------------------------
     * Missiles
     * -----------------------------------------------------------------------
     */

    private void missiles(UUID id, ServerPlayer p, ChaseJetEntity jet, Vec3 b) {
        if (finishAt >= 0) {
            return; // no volleys during the jump
        }

        int[] lock = locks.get(id);
        if (lock == null) {
            // A pilot without a scheduled time is treated as due at CALM.
            int next = nextMissile.getOrDefault(id, CALM);
            if (t < CALM) {
                // No missiles during the calm; the first comes at least 20 ticks after it.
                if (next < CALM + 20) {
                    nextMissile.put(id, CALM + 20);
                }
                return;
            }
            if (t < next) {
                return;
            }

            // The range is decided now, so the missile can be tuned to it.
            Vec3 from = launchPoint(jet, b);
            double range = from.distanceTo(jet.restPos());
            // Flight time from the range at missile speed, with 12% slack,
            // kept between 28 and 80 ticks.
            int flight = Mth.clamp((int) Math.round(range / 1.7 * 1.12), 28, 80);
            // Launch tick, flight ticks, and the tick of the final bell.
            lock = new int[] { t + WARN, flight, t + WARN + flight - 13 };
            locks.put(id, lock);

            // Tell the jet's HUD when the warning started and when the missile is due.
            long game = level.getGameTime();
            // The HUD works in game time, not run ticks. Both values are narrowed to int.
            jet.incoming((int) game, (int) (game + WARN + flight));

            p.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.HOSTILE, 0.9f, 1.5f);
            return;
        }

        int launch = lock[0];
        if (t < launch) {
            // Warning pings sound every 6 ticks, counted back from launch.
            if ((launch - t) % 6 == 0) {
                p.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.HOSTILE, 0.9f, 1.6f);
            }
        } else if (t == launch) {
            ChaseMissileEntity.fire(level, this, launchPoint(jet, b), jet, lock[1]);
        } else if (t < lock[2] && (lock[2] - t) % 4 == 0) {
            // Ticks every 4 ticks while the missile is in flight.
            p.playNotifySound(SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.HOSTILE, 0.8f, 1.8f);
        }

        if (t == lock[2]) {
            // Final bell shortly before the missile arrives.
            p.playNotifySound(SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.HOSTILE, 1.0f, 1.8f);
        }

        // The lock is kept until 2 ticks after the missile is due, so a volley never overlaps the
        // one before it.
        if (t >= launch + lock[1] + 2) {
            locks.remove(id);
            // Next volley; a little later with more than two pilots.
            int n = Math.max(1, pilots.size());
            nextMissile.put(id, t + 30 + rnd.nextInt(50) + (n > 2 ? 15 : 0));
        }
    }

    /** Where missiles leave the bomber, on the side of the target jet. */
    private static Vec3 launchPoint(ChaseJetEntity jet, Vec3 bomber) {
        // signum gives 0 when the jet is centred on the bomber, so the missile then leaves from
        // the bomber's centre line.
        double side = Math.signum(jet.laneCentre().x - bomber.x);
        return bomber.add(side * 3.0, 2.5, 11.0);
    }

    /** A missile reached the jet: hurt its pilot and shake the screen. */
    void missileHit(ChaseJetEntity jet) {
        if (jet.getFirstPassenger() instanceof ServerPlayer p) {
            jet.struck();
            float amount = MISSILE_DAMAGE;
            if (test) {
                // In test runs never take the pilot below one health.
                amount = Math.min(amount, Math.max(0f, p.getHealth() - 1f));
            }
            // Ignore invulnerability frames so every hit lands.
            p.invulnerableTime = 0;
            if (amount > 0) {
                p.hurt(level.damageSources().explosion(null, null), amount);
            }
            ScreenFx.shake(p, 12, 0.7f);
        }
    }

    /** The pilot swerved clear; play a whoosh so it is heard. */
    void missileEvaded(ChaseJetEntity jet) {
        jet.evadedNow();
        if (jet.getFirstPassenger() instanceof ServerPlayer p) {
            p.playNotifySound(SoundEvents.ELYTRA_FLYING, SoundSource.HOSTILE, 0.7f, 1.8f);
        }
    }

    /* -----------------------------------------------------------------------
     * Guns
     * -----------------------------------------------------------------------
     */

    /**
     * Fire one round from the given wing toward the aim point, kept within the
     * gun cone, and schedule its hit if it will strike the bomber.
     */
    void gunBurst(ChaseJetEntity jet, int wing, boolean boosting, Vec3 aim) {
        Vec3 from = jet.position().add(wing * 1.15, 0.35, -1.6);
        Vec3 fwd = new Vec3(0, 0, -1);
        // With no aim point the round fires straight ahead along -Z.
        Vec3 dir = aim == null ? fwd : BomberHull.cone(aim.subtract(from), fwd, CONE);

        // Small random spread.
        double spread = 0.012;
        dir = dir.add((rnd.nextDouble() - 0.5) * spread,
            (rnd.nextDouble() - 0.5) * spread,
            (rnd.nextDouble() - 0.5) * spread).normalize();

        Vec3 now = bomberPos();
        // Flight time is estimated from the distance to the hull centre now. The hull is then
        // placed where it will be after that many ticks.
        double dist = from.distanceTo(now.add(BomberHull.CENTRE));
        int life = (int) Math.ceil(dist / TRACER_SPEED);
        Vec3 feet = bomberPos(t + life);

        // Check the round's straight line against the hull where the bomber
        // will be when the round arrives.
        Optional<Vec3> hit = BomberHull.clip(feet, from, from.add(dir.scale(dist + 60)));
        if (hit.isPresent()) {
            Vec3 h = hit.get();
            // On a hit, life is recomputed from the real hit point and is at least one tick.
            life = Math.max(1, (int) Math.ceil(h.distanceTo(from) / TRACER_SPEED));
            // The hit is stored as an offset from the predicted bomber position. It is then
            // applied at wherever the bomber actually is on the arrival tick, so the sparks follow
            // the hull.
            impacts.add(new double[] { t + life, h.x - feet.x, h.y - feet.y, h.z - feet.z, boosting ? 1 : 0 });
            jet.marked();
        } else {
            // Misses keep a fixed life of 20 ticks, or 160 blocks at TRACER_SPEED.
            life = 20; // missed
        }
        ChaseTracerEntity.fire(level, from, dir.scale(TRACER_SPEED), life);

        // Gun sound every other tick.
        if (t % 2 == 0) {
            level.playSound(null, from.x, from.y, from.z,
                SoundEvents.CROSSBOW_SHOOT, SoundSource.PLAYERS,
                0.5f, 1.7f + rnd.nextFloat() * 0.2f);
        }
    }

    /* -----------------------------------------------------------------------
     * Teardown
     * -----------------------------------------------------------------------
     */

    void end() {
        // Safe to call more than once; only the first call tears down.
        if (over) return;
        over = true;

        // Unlock, empty and remove every jet.
        for (UUID jid : jets.values()) {
            if (level.getEntity(jid) instanceof ChaseJetEntity j) {
                j.locked = false;
                j.ejectPassengers();
                j.discard();
            }
        }
        if (bomber != null && level.getEntity(bomber) instanceof SetVehicleEntity v) {
            // The ramp flag is cleared before discard so the ramp does not show as open on
            // removal.
            v.setState(v.state() & ~RAMP); // clear the ramp flag
            v.discard();
        }
        for (ChaseMissileEntity m : level.getEntitiesOfClass(ChaseMissileEntity.class,
                new AABB(anchor, anchor).inflate(160))) {
            m.discard();
        }
    }

    private void fx(net.minecraft.core.particles.ParticleOptions o, double x, double y,
                    double z, int count, double dx, double dy, double dz, double speed) {
        for (UUID id : pilots) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            // Particles go only to pilots in this level, with force on so they show at long range.
            if (p != null && p.level() == level) {
                level.sendParticles(p, o, true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    private void tellAll(String key) {
        for (UUID id : pilots) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.level() == level) {
                p.displayClientMessage(Component.translatable(key), true);
            }
        }
    }

    List<UUID> pilots() { return pilots; }
}
