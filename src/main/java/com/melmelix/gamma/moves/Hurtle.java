package com.melmelix.gamma.moves;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.power.ModRules;
import com.melmelix.storm.StormArts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The hurtle: a thrown body flies along its velocity each tick, breaking blocks
 * weak enough to tunnel through and stopping at walls it cannot break. Living
 * things in the path are bowled over. A hard landing leaves a crater; with
 * {@code lethal} the landing is a kill.
 */
final class Hurtle {

    /** Highest block explosion resistance a hurtle breaks through; apex owners use
     * APEX_RESIST. */
    static final float RESIST = 6.0F;
    static final float APEX_RESIST = 9.0F;
    /** Most blocks one flight step may break. */
    private static final int BUDGET = 72;
    /** Margin the swept box is inflated by when searching for blocks. */
    private static final double TUNNEL = 0.45;
    /** Scatter every Nth broken block so the debris rains instead of phasing inside
     * the moving body. */
    private static final int FLING_EVERY = 3;
    /** Minimum landing speed for a crater. */
    private static final double CRATER_SPEED = 0.9;

    /**
     * One body in flight. vel is the tracked velocity, replaced every step; bowled keeps entity
     * ids already hit so each is struck once per flight; broke counts all blocks broken and sets
     * the fling rhythm, walls counts steps that broke anything.
     */
    private static final class Flight {
        final ServerLevel level;
        final UUID owner;
        final LivingEntity body;
        Vec3 vel;
        final int maxTicks;
        final float resist;
        final float wallDamage;
        final float bowlDamage;
        final float impact;
        final boolean lethal;
        final Set<Integer> bowled = new HashSet<>();
        int ticks;
        int walls;
        int broke;
        boolean landed;

        Flight(final ServerLevel level, final ServerPlayer owner, final LivingEntity body, final Vec3 vel,
               final int maxTicks, final float resist, final float wallDamage, final float bowlDamage,
               final float impact, final boolean lethal) {
            this.level = level;
            this.owner = owner.getUUID();
            this.body = body;
            this.vel = vel;
            this.maxTicks = maxTicks;
            this.resist = resist;
            this.wallDamage = wallDamage;
            this.bowlDamage = bowlDamage;
            this.impact = impact;
            this.lethal = lethal;
        }
    }

    private static final List<Flight> FLIGHTS = new ArrayList<>();
    /** World-units-per-tick below which a hurtle has spent its energy and ends. */
    static final double STOP_SPEED = 0.45;

    private Hurtle() {
    }

    static void launch(final ServerPlayer owner, final LivingEntity body, final Vec3 vel, final int maxTicks,
            final float wallDamage, final float bowlDamage) {
        launch(owner, body, vel, maxTicks, wallDamage, bowlDamage, 0.0F, false);
    }

    static void launch(final ServerPlayer owner, final LivingEntity body, final Vec3 vel, final int maxTicks,
            final float wallDamage, final float bowlDamage, final float impact, final boolean lethal) {
        // A body has at most one flight: relaunching replaces the old one, which never lands.
        FLIGHTS.removeIf(f -> f.body == body);
        final float resist = GammaMoves.apex(owner) ? APEX_RESIST : RESIST;
        FLIGHTS.add(new Flight(owner.serverLevel(), owner, body, vel, maxTicks, resist, wallDamage, bowlDamage,
                impact, lethal));
        body.setDeltaMovement(vel);
        body.hurtMarked = true;
    }

    /** Per-tick air drag and gravity of a flight; the sag is lighter for the first
     * ticks. */
    static Vec3 drift(final Vec3 v, final int ticks) {
        // For a still start the first five ticks sag 0.01 per tick, then 0.05; horizontal speed
        // keeps 97.5 % per tick, so after 10 ticks about 78 % remains.
        final double sag = ticks < 6 ? 0.010 : 0.05;
        return new Vec3(v.x * 0.975, v.y * 0.97 - sag, v.z * 0.975);
    }

    /** True while the entity is in flight. */
    static boolean flying(final LivingEntity e) {
        for (final Flight f : FLIGHTS) {
            if (f.body == e) {
                return true;
            }
        }
        return false;
    }

    /** Drops every flight without landing it. */
    static void clear() {
        FLIGHTS.clear();
    }

    static void tick(final MinecraftServer server) {
        if (FLIGHTS.isEmpty()) {
            return;
        }
        final Iterator<Flight> it = FLIGHTS.iterator();
        while (it.hasNext()) {
            final Flight f = it.next();
            final ServerPlayer owner = server.getPlayerList().getPlayer(f.owner);
            final LivingEntity b = f.body;
            // A flight ends silently, with no landing, if the owner left, the body is gone or
            // dead, changed level, or was grabbed again.
            if (owner == null || b.isRemoved() || !b.isAlive() || b.level() != f.level || Grip.held(b)) {
                it.remove();
                continue;
            }
            f.ticks++;
            final Vec3 before = f.vel;
            // before holds the velocity entering this step; it judges a slam and sizes the landing
            // even after the step slowed or reversed it.
            final boolean go = step(f, owner);
            // Touching the ground while falling fast is a slam; slow ground contact
            // settles the flight.
            final boolean slam = f.ticks > 2 && b.onGround() && before.y < -0.35;
            final boolean settled = f.ticks > 4 && b.onGround() && f.vel.horizontalDistance() < CRATER_SPEED;
            // Running out of ticks or speed still lands, but softly: no crater and, unless lethal,
            // no impact damage.
            if (!go || slam || settled || f.ticks >= f.maxTicks || f.vel.length() < STOP_SPEED) {
                it.remove();
                land(f, owner, before, !go || slam || settled);
                b.resetFallDistance();
            }
        }
    }

    private static void land(final Flight f, final ServerPlayer owner, final Vec3 vel, final boolean hard) {
        final LivingEntity b = f.body;
        // A flight lands only once.
        if (f.landed) {
            return;
        }
        f.landed = true;
        final ServerLevel level = f.level;
        final double speed = vel.length();
        final Vec3 c = b.position().add(0.0, b.getBbHeight() * 0.3, 0.0);
        if (hard && speed >= CRATER_SPEED) {
            final BlockPos g = Shockwave.ground(level, b.getX(), b.getY(), b.getZ());
            // The crater sits on ground found within 3 blocks below; otherwise it sits just ahead
            // of the body along its flight, as against a wall.
            final Vec3 at = g != null && b.getY() - g.getY() < 3.0 ? new Vec3(b.getX(), g.getY() + 1.0, b.getZ())
                    : c.add(vel.normalize().scale(b.getBbWidth() * 0.5 + 0.6));
            // With speed 2 and width 0.6: radius 1 + 1.8 + 0.24 = 3.04, capped at 6.5; depth 1.8
            // capped at 4; debris count 14 capped at 26.
            final double r = Math.min(6.5, 1.0 + speed * 0.9 + b.getBbWidth() * 0.4);
            final Vec3 flat = new Vec3(vel.x, 0.0, vel.z);
            Ruin.crater(level, owner, at, r, Math.min(4.0, 0.6 + speed * 0.6), 1.5 + speed * 0.4,
                    (int) Math.min(26.0, 4.0 + speed * 5.0), 0.35 + speed * 0.12, flat.scale(0.35));
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 0.3, at.z, 1, 0.0, 0.0, 0.0, 0.0);
            GammaMoves.sound(level, at, SoundEvents.MACE_SMASH_GROUND_HEAVY, 2.0F, 0.55F);
            GammaMoves.shake(level, at, 24.0, 10, 0.6F, null, 0.0F);
        }
        // Impact damage on a hard or lethal landing.
        if (b.isAlive() && !b.isRemoved() && (hard || f.lethal)
                && (!(f.impact <= 0.0F) || f.lethal)) {
            if (!GammaMoves.hittable(owner, b)) {
                return;
            }
            // Damage scales with speed / 1.5, clamped to 0.5..2: speed 3 doubles it, speed 0.6
            // halves it.
            float dmg = f.impact * (float) Math.max(0.5, Math.min(2.0, speed / 1.5));
            if (f.lethal) {
                // A lethal landing deals at least twelve times the current health and absorption
                // plus 200.
                dmg = Math.max(dmg, (b.getHealth() + b.getAbsorptionAmount()) * 12.0F + 200.0F);
            }
            GammaMoves.hit(owner, b, dmg);
            level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 24, 0.4, 0.4, 0.4, 0.5);
            GammaMoves.sound(level, c, SoundEvents.PLAYER_ATTACK_CRIT, 1.6F, 0.5F);
            GammaMoves.sound(level, c, SoundEvents.SKELETON_HURT, 1.2F, 0.5F);
            if (b instanceof ServerPlayer sp) {
                // A landed player feels the impact on screen.
                MovesNet.impact(sp, 1.0F);
                ScreenFx.shake(sp, 16, 1.3F);
            }
        }
    }

    /** Advance one tick. Returns whether the flight continues. */
    private static boolean step(final Flight f, final ServerPlayer owner) {
        final ServerLevel level = f.level;
        final LivingEntity b = f.body;
        Vec3 v = f.vel;
        // Blocks touching the swept box are broken if weak enough; tougher ones
        // inside the core box stop the flight.
        final AABB core = b.getBoundingBox().expandTowards(v).inflate(0.15);
        final AABB sweep = b.getBoundingBox().expandTowards(v).inflate(0.45);
        boolean blocked = false;
        int broken = 0;
        final boolean breaking = ModRules.destructive(level);
        BlockState lastState = null;
        Vec3 lastAt = null;
        for (final BlockPos p : BlockPos.betweenClosed(BlockPos.containing(sweep.minX, sweep.minY, sweep.minZ),
                BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ))) {
            final BlockState s = level.getBlockState(p);
            if (s.isAir() || s.getCollisionShape(level, p).isEmpty()
                    || !s.getCollisionShape(level, p).bounds().move(p).intersects(sweep)) {
                continue;
            }
            // Blocks below the feet are skipped unless the body is falling fast.
            if (p.getY() + 0.99 <= b.getY() && v.y > -0.3) {
                continue;
            }
            // With destruction off, over budget, too strong or not allowed, a block is not broken
            // but may still block below.
            if (breaking && broken < BUDGET
                    && s.getBlock().getExplosionResistance() <= f.resist
                    && GammaMoves.mayBreak(level, owner, p)) {
                final BlockPos at = p.immutable();
                f.broke++;
                // Every third broken block over the whole flight is thrown out with part of the
                // body's velocity and an upward kick; the rest get no fling.
                final Vec3 fling = f.broke % FLING_EVERY == 0
                        ? v.scale(0.55 + level.random.nextDouble() * 0.35)
                            .add((level.random.nextDouble() - 0.5) * 0.4,
                                    0.20 + level.random.nextDouble() * 0.35,
                                    (level.random.nextDouble() - 0.5) * 0.4)
                        : null;
                // Only blocks the smash reports as broken count toward the budget and the effects.
                if (Ruin.smash(level, owner, at, fling)) {
                    lastState = s;
                    lastAt = Vec3.atCenterOf(at);
                    broken++;
                }
                continue;
            }
            // An unbreakable block in the core path stops the flight.
            if (s.getCollisionShape(level, p).bounds().move(p).intersects(core)) {
                blocked = true;
            }
        }
        if (broken > 0) {
            f.walls++;
            final BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, lastState);
            level.sendParticles(dust, lastAt.x, lastAt.y, lastAt.z, 40 + broken * 4, 0.8, 0.8, 0.8, 0.35);
            level.sendParticles(ParticleTypes.EXPLOSION, lastAt.x, lastAt.y, lastAt.z, 1, 0.0, 0.0, 0.0, 0.0);
            // Debris spray along the flight direction.
            for (int i = 0; i < 10; i++) {
                level.sendParticles(dust, lastAt.x, lastAt.y, lastAt.z, 0,
                        v.x * 0.5 + (level.random.nextDouble() - 0.5) * 0.6,
                        0.2 + level.random.nextDouble() * 0.4,
                        v.z * 0.5 + (level.random.nextDouble() - 0.5) * 0.6, 1.0);
            }
            GammaMoves.sound(level, lastAt, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, 1.4F, 0.6F);
            GammaMoves.sound(level, lastAt, SoundEvents.GENERIC_EXPLODE, 0.7F, 1.3F);
            GammaMoves.shake(level, lastAt, 16.0, 6, 0.4F, null, 0.0F);
            // Breaking through a wall hurts the body and slows it.
            if (f.wallDamage > 0.0F && GammaMoves.hittable(owner, b)) {
                GammaMoves.hit(owner, b, f.wallDamage);
            }
            // Each wall slows the body: 10 blocks leave 78 % of its speed, and never less than 60
            // %.
            v = v.scale(Math.max(0.6, 0.9 - broken * 0.012));
        }
        if (blocked) {
            // A wall it cannot break ends the flight and bounces the body back.
            final Vec3 c = b.position().add(0.0, b.getBbHeight() * 0.5, 0.0);
            level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 2, 0.3, 0.3, 0.3, 0.0);
            level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 20, 0.4, 0.4, 0.4, 0.15);
            GammaMoves.sound(level, c, SoundEvents.ANVIL_LAND, 1.0F, 0.5F);
            GammaMoves.sound(level, c, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.4F, 0.6F);
            GammaMoves.shake(level, c, 16.0, 8, 0.5F, null, 0.0F);
            if (f.wallDamage > 0.0F && GammaMoves.hittable(owner, b)) {
                GammaMoves.hit(owner, b, f.wallDamage * 2.0F);
            }
            // The rebound is 15 % of the speed, reversed, plus a small lift; the flight then lands
            // hard.
            b.setDeltaMovement(v.scale(-0.15).add(0.0, 0.20, 0.0));
            b.hurtMarked = true;
            return false;
        }
        for (final LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, sweep.inflate(0.4),
                other -> other != b && !f.bowled.contains(other.getId()))) {
            // Held entities are never bowled; one that is skipped can be hit on a later step.
            if (GammaMoves.hittable(owner, e) && !Grip.held(e)) {
                f.bowled.add(e.getId());
                GammaMoves.hit(owner, e, f.bowlDamage);
                final Vec3 side = e.position().subtract(b.position());
                // Knocked away from the body plus half the flight direction; when the two overlap
                // the flight direction alone is used.
                StormArts.knock(e, side.lengthSqr() < 1.0E-3 ? v : side.add(v.scale(0.5)), 1.6, 0.6);
                GammaMoves.sound(level, e.position(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2F, 0.7F);
            }
        }
        v = drift(v, f.ticks);
        f.vel = v;
        b.setDeltaMovement(v);
        b.hurtMarked = true;
        b.resetFallDistance();
        final Vec3 c = b.position().add(0.0, b.getBbHeight() * 0.5, 0.0);
        level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 2, 0.15, 0.15, 0.15, 0.01);
        if (f.ticks % 3 == 0) {
            level.sendParticles(ParticleTypes.SMALL_GUST, c.x, c.y, c.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        return true;
    }
}
