/*
 * Runs a player-made purple storm column or, when the synced mode is 2, a tsunami wave that
 * marches along a fixed heading, throws and hurts nearby entities, wrecks terrain and ends in a
 * final burst. setup writes mode, charge, heading and the Shadow Mythic flag into synced data, and
 * every size, lifetime, speed and budget figure is derived from those fields, so client and server
 * compute the same shape. On the server each tick handles absorption, then lifetime or unloaded
 * ground (which ends in breakUp), then travel, sounds, an owner re-check, entity handling and,
 * where the world allows it, terrain work by tearUp or carveSix. On the client a tick only spawns
 * particles. The ground map caches natural column heights for carveSix alone and is emptied when
 * the flag drops.
 */
package com.melmelix.power;

import com.melmelix.ability.stone.time.RestoreLog;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.client.LowPerf;
import com.melmelix.world.StoryProtection;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The entity never outlives a reload: shouldBeSaved is false and reading saved data discards it.
 */
public class PurpleStormEntity extends Entity {

    /**
     * Mode 2 is the tsunami; any other value, including the default 1, runs the storm.
     */
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(PurpleStormEntity.class, EntityDataSerializers.INT);
    /**
     * Clamped to 0..1 in setup; radius, height, lifetime, damage and the block budget all grow
     * linearly with it.
     */
    private static final EntityDataAccessor<Float> CHARGE =
            SynchedEntityData.defineId(PurpleStormEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Stored as the angle atan2(z, x) so one float syncs; dir() rebuilds the flat unit vector,
     * e.g. direction (0, 0, 1) gives π/2 and back (cos, sin) = (0, 1) in x and z.
     */
    private static final EntityDataAccessor<Float> HEADING =
            SynchedEntityData.defineId(PurpleStormEntity.class, EntityDataSerializers.FLOAT);
    /** The Shadow Mythic flag. Synced so the client draws the heavier cloud. */
    private static final EntityDataAccessor<Boolean> SIX =
            SynchedEntityData.defineId(PurpleStormEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Game time at which the storm was absorbed, or -1 while it runs on its
     * own. Synced so the client fades the storm as well.
     */
    private static final EntityDataAccessor<Integer> ABSORBED =
            SynchedEntityData.defineId(PurpleStormEntity.class, EntityDataSerializers.INT);

    /** Ticks the storm takes to be drawn in, and die. */
    public static final int ABSORB_TICKS = 30;

    /**
     * RGB components in 0..1 for dust particles; PURPLE is public, the rest are used only here.
     */
    public static final Vector3f PURPLE = new Vector3f(0.61f, 0.24f, 1.00f);
    private static final Vector3f DEEP = new Vector3f(0.28f, 0.08f, 0.50f);
    private static final Vector3f SEA = new Vector3f(0.18f, 0.45f, 0.85f);
    private static final Vector3f TEAL = new Vector3f(0.25f, 0.70f, 0.75f);
    private static final Vector3f FOAM = new Vector3f(0.95f, 0.98f, 1.0f);

    /** Most blocks the storm works per tick. */
    private static final int BUDGET_CAP = 48;
    /** Per-tick block cap for the Shadow Mythic storm. */
    private static final int BUDGET_CAP_SIX = 64;
    /** Anything sturdier than this shrugs the storm off. */
    private static final float MAX_HARDNESS = 30f;

    /**
     * Null until setup; every owner lookup guards null, in which case no entity is spared as owner
     * and damage carries no cause.
     */
    private UUID owner;
    /**
     * Multiplies every damage figure the storm deals.
     */
    private float damageScale = 1f;

    /** Falling blocks thrown so far; capped by {@link #debrisMax()}. */
    private int debris;
    /** Natural ground height per column, keyed by packed column position. */
    private final Map<Long, Integer> ground = new HashMap<>();
    private static final int DEBRIS_PER_TICK = 5;

    /**
     * With no physics and no gravity, the position changes only through setPos in place and tick.
     */
    public PurpleStormEntity(EntityType<? extends PurpleStormEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * by must be non-null. The synced data is set before refreshDimensions because getDimensions
     * reads radius and height from it; place then drops the storm onto the ground under at.
     */
    public void setup(Player by, int mode, float charge, Vec3 at, Vec3 dir,
                      float damageScale, boolean six) {
        this.owner = by.getUUID();
        this.damageScale = damageScale;
        this.entityData.set(MODE, mode);
        this.entityData.set(CHARGE, Mth.clamp(charge, 0f, 1f));
        this.entityData.set(HEADING, (float) Mth.atan2(dir.z, dir.x));
        this.entityData.set(SIX, six);
        this.refreshDimensions();
        place(at);
    }

    /** Sets the storm down on the ground under the given point. */
    public void place(Vec3 at) {
        // Snaps straight to the ground, unlike travel, which eases toward it.
        this.setPos(at.x, ground(at.x, at.z, at.y), at.z);
    }

    /** Spawn distance ahead of the caster. */
    public double spawnAhead() {
        // Example: a tsunami at charge 0.5 without the flag has height 18, so it spawns 4 + 5.4 =
        // 9.4 ahead; a plain storm spawns 6 ahead.
        return tsunami() ? 4.0 + 0.3 * height() : 6.0 + (six() ? 0.5 * radius() : 0.0);
    }

    public boolean tsunami() {
        return this.entityData.get(MODE) == 2;
    }

    public float charge() {
        return this.entityData.get(CHARGE);
    }

    public Vec3 dir() {
        float h = this.entityData.get(HEADING);
        return new Vec3(Mth.cos(h), 0, Mth.sin(h));
    }

    /** Heading in radians. */
    public float heading() {
        return this.entityData.get(HEADING);
    }

    public boolean six() {
        return this.entityData.get(SIX);
    }

    /** Size multiplier for the mode and the Shadow Mythic. */
    public float scale() {
        // The tsunami is 2 or 4 times base size, the storm 1 or 2, and the flag doubles either.
        return tsunami() ? (six() ? 4f : 2f) : (six() ? 2f : 1f);
    }

    /** Force multiplier for the Shadow Mythic. */
    private float might() {
        return six() ? 1.5f : 1f;
    }

    /** Lifetime in ticks. */
    public int life() {
        // Example: a storm at charge 1 with the flag has base 145 + 180 = 325 ticks, times 1.6
        // gives 520; a tsunami at charge 0 lasts 90, or 135 with the flag.
        int base = tsunami() ? 90 + (int) (125 * charge()) : 145 + (int) (180 * charge());
        return six() ? (int) (base * (tsunami() ? 1.5f : 1.6f)) : base;
    }

    /** Horizontal reach of everything the storm does. */
    public float radius() {
        // Example: a plain storm at charge 0.5 reaches (3.5 + 2.25) × 1 = 5.75; a flagged tsunami
        // at charge 1 reaches 17 × 4 = 68.
        return (tsunami() ? 7f + 10f * charge() : 3.5f + 4.5f * charge()) * scale();
    }

    /** Height of the storm or of the wave. */
    public float height() {
        // Example: a flagged storm at charge 1 stands 36 × 2 = 72 tall.
        return (tsunami() ? 5.5f + 7f * charge() : 18f + 18f * charge()) * scale();
    }

    private double speed() {
        // Blocks moved per tick along the heading.
        return tsunami() ? (six() ? 0.70 : 0.55) : (six() ? 0.42 : 0.35);
    }

    /**
     * Blocks worked per tick, then clamped by the cap. Example: a plain storm at charge 0.5 gets 4
     * + 2 = 6; a flagged tsunami at charge 1 gets 48 + 16 = 64.
     */
    private int budget() {
        float c = charge();
        int n = tsunami() ? (six() ? 48 + (int) (16 * c) : 10 + (int) (10 * c))
                          : (six() ? 40 + (int) (24 * c) : 4 + (int) (4 * c));
        return Math.min(six() ? BUDGET_CAP_SIX : BUDGET_CAP, n);
    }

    private int debrisMax() {
        // Lifetime total of thrown falling blocks, checked against the debris counter.
        return tsunami() ? (six() ? 160 : 32) : (six() ? 220 : 24);
    }

    /** Client render distance. */
    public double drawRange() {
        return six() ? 256 : 192;
    }

    /**
     * Width covers the full reach so culling and the bounding box match the effect. Example: a
     * storm with r 5.75 and h 27 gives 2 × (13.225 + 0.9 × 1.93) + 2 ≈ 31.9 wide and 29 tall.
     */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Called during Entity construction, before the synched data exists.
        if (this.entityData == null) return super.getDimensions(pose);
        float r = radius(), h = height();
        float w = tsunami()
                ? 2f * Math.max(r, 0.7f * h) + 2f
                : 2f * (2.3f * r + 0.9f * Math.max(1f, h / 14f)) + 2f;
        return EntityDimensions.fixed(w, h + 2f);
    }

    /**
     * Re-sizes on the client once the size inputs arrive; heading and absorption do not change
     * size.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (MODE.equals(key) || CHARGE.equals(key) || SIX.equals(key)) {
            this.refreshDimensions();
        }
    }

    /** The storm is never pushed by water. */
    @Override
    protected boolean updateInWaterStateAndDoFluidPushing() {
        return false;
    }

    /** Culling box with a small margin. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Inflated by 2 in every direction so particles at the box edge are not culled early.
        return this.getBoundingBox().inflate(2.0);
    }

    /** Fade in on birth, out on death, and out on absorption. */
    public float presence(float partial) {
        // Ramps up over 10 ticks and down over the last 15. Example: life 145 gives 0.5 at t 5 and
        // 5/15 ≈ 0.33 at t 140. Once absorbed, the value is further scaled from 1 to 0 over
        // ABSORB_TICKS, e.g. 15 ticks after absorption it is halved.
        float t = tickCount + partial;
        float p = Mth.clamp(Math.min(t / 10f, (life() - t) / 15f), 0f, 1f);
        int absorbed = this.entityData.get(ABSORBED);
        if (absorbed < 0) return p;
        return p * Mth.clamp(1f - ((int) level().getGameTime() - absorbed + partial) / (float) ABSORB_TICKS, 0f, 1f);
    }

    /** Starts the absorbed fade; only the first call counts. */
    public void absorbInto(Entity doom) {
        if (this.entityData.get(ABSORBED) < 0) {
            // The game time is stored rather than a flag, so client and server compute the same
            // fade from one synced value.
            this.entityData.set(ABSORBED, (int) level().getGameTime());
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // ABSORBED at -1 marks a running storm; any value of 0 or more is the game time of
        // absorption.
        builder.define(MODE, 1);
        builder.define(CHARGE, 0.5f);
        builder.define(HEADING, 0f);
        builder.define(SIX, false);
        builder.define(ABSORBED, -1);
    }

    @Override
    public void tick() {
        // The client returns after particles; all movement, damage and terrain work happen on the
        // server alone.
        super.tick();

        if (level().isClientSide) {
            clientFx();
            return;
        }
        ServerLevel level = (ServerLevel) level();

        int absorbed = this.entityData.get(ABSORBED);
        if (absorbed >= 0) {
            // Drawn in: no travel, no wrecking, no new hits. Checked before the
            // lifetime bound so a storm absorbed at the end still fades out.
            if ((int) level.getGameTime() - absorbed >= ABSORB_TICKS) this.discard();
            // An absorbed storm skips everything below, including breakUp, so it ends without the
            // final burst.
            return;
        }

        // Also ends when its own block is unloaded, so the storm never marches into chunks that
        // are not loaded.
        if (tickCount > life() || !level.isLoaded(blockPosition())) {
            breakUp(level);
            return;
        }

        // Travel. The Y eases toward the ground rather than snapping.
        Vec3 d = dir();
        Vec3 step = d.scale(speed());

        if (!tsunami()) {
            // Sideways weave for the storm.
            Vec3 side = new Vec3(-d.z, 0, d.x);
            // Weaves up to 0.18 blocks per tick sideways with a period of about 57 ticks; the
            // entity id shifts the phase so storms spawned together do not weave in step.
            step = step.add(side.scale(0.18 * Math.sin(tickCount * 0.11 + this.getId())));
        }

        double nx = this.getX() + step.x;
        double nz = this.getZ() + step.z;
        // Moves 30% of the way to the target height each tick. Example: at y 64 over ground 70,
        // the next y is 65.8.
        double ny = Mth.lerp(0.3, this.getY(), ground(nx, nz, this.getY()));
        this.setPos(nx, ny, nz);

        // Splashes on ticks 1, 21, 41 and so on, louder with scale.
        if (tsunami() && tickCount % 20 == 1) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 1f + scale(), six() ? 0.45f : 0.6f);
        }
        // Thunder through the march, stopping well before the end.
        if (tickCount % 30 == 5 && tickCount + 100 < life()) {
            // Example: with life 145, thunder sounds on ticks 5 and 35 only, since 65 + 100
            // exceeds 145.
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, six() ? 3f : 1.5f, six() ? 1.2f : 1.6f);
        }

        // The owner can lose the Shadow Mythic mid-run; re-check every five
        // ticks and wind the storm down to a normal one.
        if (six() && tickCount % 5 == 0 && owner != null
                && level.getPlayerByUUID(owner) instanceof Player by && !PowerUp.six(by)) {
            // Dropping the flag also shrinks life(), radius and budget at once. The cache is
            // cleared since carveSix alone fills it. Example: a charge-1 storm goes from 520 to
            // 325 ticks, so at tick 400 it breaks up on the spot.
            this.entityData.set(SIX, false);
            ground.clear();
            if (tickCount > life()) { breakUp(level); return; }
        }

        // Entities are handled every tick; terrain work only when ModRules.destructive allows it.
        catchAll(level);

        // Terrain only where the world allows it.
        if (ModRules.destructive(level)) {
            if (six()) carveSix(level);
            else tearUp(level);
        }
    }

    /** Ground height under a column; rises more than six blocks above {@code near} are ignored. */
    private double ground(double x, double z, double near) {
        // The heightmap gives the first free y above the top block. Example: near 64 and top 75
        // keeps 64, since 75 is over 70; top 68 gives 68.
        int top = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
        return top > near + 6 ? near : top;
    }

    /** Magic damage credited to the owner. */
    private DamageSource damage(ServerLevel level) {
        // The cause is null when there is no owner or the owner is not found in this level.
        Entity cause = owner == null ? null : level.getEntity(owner);
        return level.damageSources().indirectMagic(this, cause);
    }

    /** Entities the storm leaves alone, the owner among them. */
    private boolean spared(Entity e) {
        // Other storms, dead entities, spectators, the owner, riders and anything
        // Cutscenes.shielded reports (given the owner entity or null) are all left alone.
        return e == this || e instanceof PurpleStormEntity || !e.isAlive() || e.isSpectator()
                || (owner != null && owner.equals(e.getUUID()))
                || e.isPassenger()
                || Cutscenes.shielded(e, owner != null && level() instanceof ServerLevel sl
                        ? sl.getEntity(owner) : null);
    }

    /**
     * Example: a plain tsunami at charge 0.5 has r 24 and h 18, so reach is max(24, 7) + 2 = 26,
     * spanning from 3 below to 20 above the base.
     */
    private AABB waveZone(double grow) {
        double h = height();
        double reach = Math.max(radius(), 2.5 + 0.25 * h) + grow;
        return new AABB(getX() - reach, getY() - 3, getZ() - reach,
                        getX() + reach, getY() + h + grow, getZ() + reach);
    }

    /** Pushes and hurts everything caught by the wave or the storm. */
    private void catchAll(ServerLevel level) {
        float r = radius(), h = height();
        float p = presence(0f);
        float m = might();

        if (tsunami()) {
            // Example: charge 0.5 at damage scale 1 without the flag gives 3.5, and the wave deals
            // 1.2 times that, 4.2.
            float hurt = (2.0f + 3.0f * charge()) * damageScale * m;

            Vec3 d = dir();
            Vec3 side = new Vec3(-d.z, 0, d.x);
            for (Entity e : level.getEntities(this, waveZone(2.0), e -> !spared(e))) {
                Vec3 rel = e.position().subtract(position());
                // f is the distance ahead along the heading and s the sideways offset, so the box
                // from waveZone is trimmed to a band around the wave face.
                double f = rel.dot(d);
                double s = rel.dot(side);
                if (Math.abs(s) > r) continue;
                if (f < -1.5 - 0.15 * h || f > 2.5 + 0.25 * h) continue;
                if (rel.y > h + 1 || rel.y < -3) continue;
                double lift = 0.25 + 0.15 * charge() + (e instanceof FallingBlockEntity ? 0.1 : 0);
                Vec3 push = d.scale(speed() * 1.9 * m).add(0, lift * (six() ? 1.3 : 1.0), 0);
                // Old velocity is cut to 30% and the push, faded by presence, is added; hurtMarked
                // flags the new velocity for syncing to clients.
                e.setDeltaMovement(e.getDeltaMovement().scale(0.3).add(push.scale(p)));
                e.hurtMarked = true;
                // Damage lands only on every tenth tick, whatever the entity's own hurt cooldown.
                if (e instanceof LivingEntity living && tickCount % 10 == 0) {
                    living.hurt(damage(level), hurt * 1.2f);
                }
            }
            return;
        }

        float hurt = (2.0f + 3.0f * charge()) * damageScale * m;
        // The search box reaches 1.8 times the radius in x and z, and the check below trims it to
        // a circle.
        double reach = r * 1.8;
        for (Entity e : level.getEntities(this,
                new AABB(getX() - reach, getY() - 2, getZ() - reach,
                         getX() + reach, getY() + h + 2, getZ() + reach),
                e -> !spared(e))) {

            // Horizontal distance from the storm's column.
            Vec3 rel = new Vec3(e.getX() - getX(), 0, e.getZ() - getZ());
            double dist = rel.length();
            if (dist > reach) continue;
            // Unit vector toward the column's axis; within 0.2 of the centre it is zero, so the
            // direction is not taken from a near-zero offset.
            Vec3 in = dist < 0.2 ? Vec3.ZERO : rel.scale(-1 / dist);
            Vec3 round = new Vec3(-in.z, 0, in.x);
            // Height as a fraction of the storm; at 0.8 and above the entity is flung instead of
            // pulled.
            double up = (e.getY() - getY()) / h;

            if (up < 0.8) {
                // Pulled toward a wall that widens with height, swirled and lifted.
                double toWall = dist - r * (1.0 + up) * 0.7;
                Vec3 want = in.scale(Mth.clamp(toWall * 0.12, -0.2, 0.35 * m))
                        .add(round.scale(0.55 * m))
                        .add(0, 0.28 * m, 0);
                // Blends toward the target instead of replacing velocity, so motion builds over
                // several ticks.
                e.setDeltaMovement(e.getDeltaMovement().lerp(want.scale(p), six() ? 0.45 : 0.35));
            } else {
                // Near the top: flung outward.
                Vec3 want = in.scale(-1.6 * m)
                        .add(round.scale(0.6 * m))
                        .add(0, 0.5 * m, 0);
                // Velocity is replaced outright, so nothing the entity was doing survives the
                // fling.
                e.setDeltaMovement(want.scale((double) p));
            }
            // Keeps fall distance at most 2 while caught, so the lifting alone does not build up
            // long falls.
            e.fallDistance = Math.min(e.fallDistance, 2f);
            e.hurtMarked = true;

            if (e instanceof LivingEntity living && tickCount % 10 == 0) {
                living.hurt(damage(level), hurt);
            }
        }
    }

    /**
     * Breaks the top block of a few random columns in reach each tick; some
     * are thrown up as falling blocks instead.
     */
    private void tearUp(ServerLevel level) {
        int budget = budget();
        // left counts blocks actually broken or thrown; attempts are capped at three per budget
        // unit, so misses on unloaded or blocked columns still end the loop.
        int left = budget;
        int cap = debrisMax();
        Player by = owner == null ? null : level.getPlayerByUUID(owner);
        Vec3 d = dir();
        Vec3 side = new Vec3(-d.z, 0, d.x);
        float r = radius();
        int base = Mth.floor(this.getY());
        // The storm scans at most 20 blocks above its base, or 32 with the flag; the wave scans
        // its full height.
        int above = tsunami() ? Mth.ceil(height()) : Math.min(Mth.ceil(height()), six() ? 32 : 20);

        for (int attempt = 0; attempt < budget * 3 && left > 0; attempt++) {
            double x,
                    z;
            if (tsunami()) {
                // Sample just ahead of the wave front.
                Vec3 at = position()
                        .add(side.scale((random.nextDouble() * 2 - 1) * r))
                        .add(d.scale(0.5 + random.nextDouble() * (1.5 + 0.1 * height())));
                x = at.x;
                z = at.z;
            } else {
                double a = random.nextDouble() * Math.PI * 2;
                // The square root spreads samples evenly over the disc's area instead of bunching
                // them at the centre.
                double rr = Math.sqrt(random.nextDouble()) * r;
                x = getX() + Math.cos(a) * rr;
                z = getZ() + Math.sin(a) * rr;
            }
            BlockPos col = BlockPos.containing(x, base, z);
            if (!level.isLoaded(col))
                continue;

            // WORLD_SURFACE minus one is the column's top block; the scan starts at whichever of
            // that and base + above is lower.
            int top = Math.min(base + above, level.getHeight(Heightmap.Types.WORLD_SURFACE, col.getX(), col.getZ()) - 1);
            // The first non-air block decides: a blocked one ends the column with no budget spent,
            // else it is worked and the loop breaks, so each attempt takes at most one block.
            for (int y = top; y >= base - 2; y--) {
                BlockPos at = new BlockPos(col.getX(), y, col.getZ());
                BlockState s = level.getBlockState(at);
                if (s.isAir())
                    continue;
                float hard = s.getDestroySpeed(level, at);
                if (!s.getFluidState().isEmpty()
                        || s.hasBlockEntity() || hard < 0 || hard > MAX_HARDNESS
                        || (by != null && !level.mayInteract(by, at))
                        || !StoryProtection.canBreakByEffect(level, at, by))
                    break;
                left--;

                // Only full-collision blocks under the debris cap are thrown, with a 1 in 3
                // chance, or 1 in 2 with the flag; the rest are destroyed.
                if (debris < cap && s.isCollisionShapeFullBlock(level, at)
                        && random.nextInt(six() ? 2 : 3) == 0
                        && !com.melmelix.ability.stone.reality.mirage.Mirage.isMirageBlock(level, at)) {
                    FallingBlockEntity chunk = FallingBlockEntity.fall(level, at, s);
                    double upV = (0.6 + random.nextDouble() * 0.4) * (six() ? 1.5 : 1.0);
                    Vec3 v = new Vec3((random.nextDouble() - 0.5) * 0.3, upV, (random.nextDouble() - 0.5) * 0.3);
                    if (tsunami()) v = v.add(d.scale(speed() * 1.5)); // caught in the rush
                    chunk.setDeltaMovement(v);
                    chunk.hurtMarked = true;
                    debris++;
                    break;
                }
                // Logged so the break can be restored.
                RestoreLog.broken(level, at, s);
                level.destroyBlock(at, false, this);
                break;
            }
        }
    }

    /**
     * Shadow Mythic terrain work: cuts columns down from the top toward a floor
     * set below each column's natural ground, deeper toward the storm's centre.
     */
    private void carveSix(ServerLevel level) {
        // Unlike tearUp, each sampled column can lose several blocks per attempt, down to a floor
        // set from cached natural ground.
        int budget = budget();
        int left = budget;
        int cap = debrisMax();
        int thrown = 0;
        Player by = owner == null ? null : level.getPlayerByUUID(owner);
        Vec3 d = dir();
        Vec3 side = new Vec3(-d.z, 0, d.x);
        float r = radius(), h = height(), c = charge();
        boolean wave = tsunami();
        int base = Mth.floor(this.getY());
        double reach = wave ? r : r * 1.15;

        // deepest runs 6 to 10 with charge; layers is 2, or 3 above charge 0.5.
        int deepest = 6 + Math.round(4f * c);
        int layers = 2 + (c > 0.5f ? 1 : 0);
        int above = wave ? Mth.ceil(h) : 32;
        int perColumn = wave ? 7 : 10;

        // Forget far-away columns once the cache grows large.
        if (tickCount % 100 == 0 && ground.size() > 40000) {
            // Compared squared, so no square root per entry.
            double far = (reach + 24) * (reach + 24);
            ground.keySet().removeIf(packed -> {
                double dx = BlockPos.getX(packed) + 0.5 - getX(), dz = BlockPos.getZ(packed) + 0.5 - getZ();
                return dx * dx + dz * dz > far;
            });
        }

        // One mutable position is reused for every lookup; the falling block gets an immutable
        // copy.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int attempt = 0; attempt < budget * 4 && left > 0; attempt++) {
            double x, z, rr;
            if (wave) {
                double s = (random.nextDouble() * 2 - 1) * reach;
                // Wave samples run from 0.5 behind to 2.5 + 0.12h ahead; rr stays 0 since the wave
                // floor does not use it.
                Vec3 p = position().add(side.scale(s)).add(d.scale(-0.5 + random.nextDouble() * (2.5 + 0.12 * h)));
                x = p.x;
                z = p.z;
                rr = 0;
            } else {
                double a = random.nextDouble() * Math.PI * 2;
                rr = Math.sqrt(random.nextDouble()) * reach;
                x = getX() + Math.cos(a) * rr;
                z = getZ() + Math.sin(a) * rr;
            }
            int cx = Mth.floor(x), cz = Mth.floor(z);
            if (!level.isLoaded(at.set(cx, base, cz)))
                continue;
            int sTop = level.getHeight(Heightmap.Types.WORLD_SURFACE, cx, cz) - 1;
            // A surface below the minimum build height means the column has no blocks, so it is
            // skipped.
            if (sTop < level.getMinBuildHeight())
                continue;

            // Natural ground of the column, measured once and cached.
            long key = BlockPos.asLong(cx, 0, cz);
            Integer g = ground.get(key);
            if (g == null) {
                // Cached once so carving does not lower the reference and let later passes dig
                // deeper each tick. The wave measures from no higher than one above its base, the
                // storm from the surface top.
                g = naturalGround(level, cx, cz,
                        wave ? Math.min(sTop, base + 1) : sTop, base);
                ground.put(key, g);
            }

            int floor;
            if (wave) {
                // With 2 layers the wave cuts down to g - 1, leaving the natural ground two blocks
                // lower.
                floor = g - layers + 1;
            } else {
                // Bowl: deepest at the centre, shallow at the rim.
                double k = 1.0 - Math.min(1.0, rr / reach);
                // Example: deepest 8 and rr/reach 0.75 give k 0.25, so floor is g - 4; at the
                // centre it is g - 8; near the rim (k 0.1) it is g - 3 + 1 = g - 2.
                floor = g - (int) Math.round(deepest * Math.sqrt(k)) + (k < 0.12 ? 1 : 0);
            }
            // Never scans more than above blocks over the higher of base and natural ground.
            int top = Math.min(sTop, Math.max(base, g) + above);
            int cut = 0;
            // Stops at the floor, at the tick budget or after perColumn blocks; a blocked block
            // ends the column.
            for (int y = top; y >= floor && left > 0 && cut < perColumn; y--) {
                at.set(cx, y, cz);
                BlockState st = level.getBlockState(at);
                if (st.isAir())
                    continue;
                float hard = st.getDestroySpeed(level, at);
                if (!st.getFluidState().isEmpty() || st.hasBlockEntity() || hard < 0 || hard > MAX_HARDNESS
                        || (by != null && !level.mayInteract(by, at))
                        || !StoryProtection.canBreakByEffect(level, at, by))
                    break;
                left--;
                cut++;

                // Only the top two cut blocks of a column can be thrown, at most 5 per tick and
                // within the lifetime cap.
                if (cut <= 2 && debris < cap && thrown < 5 && st.isCollisionShapeFullBlock(level, at)
                        && random.nextInt(2) == 0
                        && !com.melmelix.ability.stone.reality.mirage.Mirage.isMirageBlock(level, at)) {
                    FallingBlockEntity chunk = FallingBlockEntity.fall(level, at.immutable(), st);
                    Vec3 v;
                    if (wave) {
                        v = d.scale(speed() * (1.6 + random.nextDouble() * 0.6))
                                .add((random.nextDouble() - 0.5) * 0.3, 0.5 + random.nextDouble() * 0.5,
                                        (random.nextDouble() - 0.5) * 0.3);
                    } else {
                        Vec3 out = new Vec3(x - getX(), 0, z - getZ());
                        // The storm throws blocks along the tangent of its spin; a sample at the
                        // exact centre gets no sideways push instead of normalizing a zero vector.
                        Vec3 round = out.lengthSqr() < 1.0e-4 ? Vec3.ZERO
                                : new Vec3(-out.z, 0, out.x).normalize();
                        v = round.scale(0.4 + random.nextDouble() * 0.3)
                                .add(0, 0.9 + random.nextDouble() * 0.7, 0);
                    }
                    chunk.setDeltaMovement(v);
                    chunk.hurtMarked = true;
                    debris++;
                    thrown++;
                } else if (cut == 1) {
                    RestoreLog.broken(level, at, st);
                    // Only the first block of a column gets the break effects.
                    level.destroyBlock(at, false, this);
                } else {
                    RestoreLog.broken(level, at, st);
                    // Deeper blocks are removed without drops or break effects.
                    level.removeBlock(at, false);
                }
            }
        }
    }

    /**
     * Topmost solid, motion-blocking block at most 48 below {@code from} that
     * is not vegetation; falls back to just below the base.
     */
    private static int naturalGround(ServerLevel level, int x, int z, int from, int base) {
        // Scans up to 48 blocks down, skipping air, replaceable blocks, logs, leaves and anything
        // that does not block motion, so the result is the land under trees and plants.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = from; y >= Math.max(level.getMinBuildHeight(), from - 48); y--) {
            BlockState st = level.getBlockState(at.set(x, y, z));
            if (st.isAir() || st.canBeReplaced() || st.is(BlockTags.LOGS) || st.is(BlockTags.LEAVES)
                    || !st.blocksMotion())
                continue;
            return y;
        }
        // With nothing found, the fallback lies at or below from and one under the base.
        return Math.min(from, base - 1);
    }

    /** Final burst when the storm ends. */
    private void breakUp(ServerLevel level) {
        if (tsunami()) {
            // The wave breaks: everything in it is thrown forward.
            Vec3 d = dir();
            for (Entity e : level.getEntities(this, waveZone(1.0), e -> !spared(e))) {
                // Velocity is replaced, not added, so the breaking wave hurls everything the same
                // way.
                e.setDeltaMovement(d.scale(1.4 * might()).add(0, 0.7 * might(), 0));
                e.hurtMarked = true;
            }
            level.sendParticles(new DustParticleOptions(SEA, 2.5f),
                    getX(), getY() + height() * 0.5, getZ(), 40,
                    radius() * 0.6, height() * 0.3, radius() * 0.6, 0);
            level.sendParticles(new DustParticleOptions(FOAM, 2.0f),
                    getX(), getY() + height() * 0.6, getZ(), 40,
                    radius() * 0.6, height() * 0.3, radius() * 0.6, 0);
            level.sendParticles(ParticleTypes.SPLASH,
                    getX(), getY() + 1, getZ(), 80, radius() * 0.6, 0.5, radius() * 0.6, .3);
            PowerBlast.fx(level, position(), radius() * 0.6f, 0.25f + 0.3f * charge(), true, 0xDDF2FF, false);
        } else {
            // The storm ends in a power blast.
            level.sendParticles(new DustParticleOptions(PURPLE, 2.5f),
                    getX(), getY() + height() * 0.5, getZ(), 40,
                    radius(), height() * 0.4, radius(), 0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE,
                    getX(), getY() + 1, getZ(), 20, radius(), 1, radius(), 0.05);

            Entity cause = owner == null ? null : level.getEntity(owner);
            // Example: radius 5.75 gives a blast radius of 5.75 × 1.4 + 2 = 10.05.
            float blast = radius() * 1.4f + 2f;
            PowerBlast.hit(level, cause, damage(level), position().add(0, 1, 0),
                    blast, (2.0f + 4.0f * charge()) * damageScale * might(), (1.0 + 0.5 * charge()) * might(),
                    (0.7 + 0.4 * charge()) * might(), null);
            // try-with-resources closes the scope right after the terrain call, even if it throws.
            try (StoryProtection.EffectScope effect = StoryProtection.effectOf(cause)) {
                PowerBlast.terrain(level, this, position().add(0, 0.5, 0),
                        (2.0f + 2.0f * charge()) * (six() ? 1.75f : 1f), false);
            }
            PowerBlast.fx(level, position().add(0, 1, 0), blast * 0.8f, 0.35f + 0.4f * charge(), true);
        }
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.5f, 0.5f);
        // Discarded after the burst, so breakUp runs once per storm.
        this.discard();
    }

    private void clientFx() {
        // Nothing is drawn while presence is at or below 0.05, which covers the first tick and the
        // end of an absorbed fade.
        float p = presence(0f);
        if (p <= 0.05f) return;
        float r = radius(), h = height();
        // The block just under the base supplies the texture for the ground-debris particles.
        BlockPos under = BlockPos.containing(getX(), getY() - 0.5, getZ());
        BlockState ground = level().getBlockState(under);

        if (tsunami()) {
            Vec3 d = dir();
            Vec3 side = new Vec3(-d.z, 0, d.x);
            // The requested count, 36 or 20, passes through LowPerf.particles before use.
            int n = LowPerf.particles(six() ? 36 : 20);
            for (int i = 0; i < n; i++) {
                double s = (random.nextDouble() * 2 - 1) * r;
                Vec3 at = position().add(side.scale(s)).add(d.scale(0.6));
                // Crest spray along the wave face.
                level().addParticle(new DustParticleOptions(i % 3 == 0 ? TEAL : FOAM, 1.6f),
                        at.x, at.y + h * (0.8 + random.nextDouble() * 0.3), at.z,
                        d.x * 0.3, 0.05, d.z * 0.3);
                if (i % 3 == 1)
                    level().addParticle(ParticleTypes.FALLING_WATER, at.x, at.y + h * 0.9, at.z, 0, 0, 0);
                if (i % 2 == 0)
                    level().addParticle(ParticleTypes.SPLASH,
                            at.x, at.y + 0.3, at.z, d.x * 0.4, 0.4, d.z * 0.4);
                if (i % 4 == 0 && !ground.isAir()) {
                    level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            at.x, at.y + 0.2, at.z, d.x * 0.3, 0.3, d.z * 0.3);
                }
            }
            return;
        }

        // Storm: a rotating column of purple cloud, widening with height.
        float spin = tickCount * 0.6f;
        int n = LowPerf.particles(six() ? 24 : 12);
        for (int i = 0; i < n; i++) {
            double t = random.nextDouble();
            // Radius grows from 0.6r at the base to 1.8r at the top, so the column widens with
            // height.
            double rr = r * (0.6 + t * 1.2);
            double a = spin + random.nextDouble() * Math.PI * 2;
            double x = getX() + Math.cos(a) * rr;
            double z = getZ() + Math.sin(a) * rr;
            double y = getY() + t * h;
            // Velocity is tangent to the circle, so particles drift around the axis.
            double vx = -Math.sin(a) * 0.35, vz = Math.cos(a) * 0.35;
            level().addParticle(new DustParticleOptions(random.nextInt(3) == 0 ? DEEP : PURPLE,
                    six() ? 2.6f : 1.8f), x, y, z, vx, 0.1, vz);
            if (i % 3 == 0)
                level().addParticle(ParticleTypes.PORTAL, x, y, z, vx, 0.2, vz);
        }
        if (!ground.isAir()) {
            for (int i = 0; i < (six() ? 6 : 3); i++) {
                double a = random.nextDouble() * Math.PI * 2;
                level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        getX() + Math.cos(a) * r, getY() + 0.2, getZ() + Math.sin(a) * r,
                        -Math.sin(a) * 0.4, 0.5, Math.cos(a) * 0.4);
            }
        }
        if (random.nextInt(3) == 0)
            level().addParticle(ParticleTypes.LARGE_SMOKE, getX() + (random.nextDouble() - 0.5) * r,
                    getY() + 0.3, getZ() + (random.nextDouble() - 0.5) * r, 0, 0.05, 0);
    }

    @Override public boolean shouldBeSaved() { return false; }
    /**
     * distance is squared, so it is compared with the square of draw range plus half the box
     * width.
     */
    public boolean shouldRenderAtSqrDistance(double distance) {
        double far = drawRange() + this.getBbWidth() * 0.5;
        return distance < far * far;
    }
    @Override public boolean isPickable() { return false; }
    /**
     * Always refuses damage, so nothing can harm or kill the storm.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    /**
     * A saved storm loaded from disk removes itself at once.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { this.discard(); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
