package com.melmelix.power;

import com.melmelix.client.GiantMoonShards;
import com.melmelix.client.LowPerf;
import com.melmelix.registry.ModEntities;
import com.melmelix.ronan.ShockwaveEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A giant moon that descends from the sky onto a target point. On the way down
 * it bores through the terrain in its path and hurts whatever it touches; on
 * landing it crushes everything beneath it, levels a crater and sends out a
 * shockwave ring that damages and knocks back entities as it passes.
 */
public class GiantMoonEntity extends Entity {

    /**
     * 260 ticks (13 seconds) from the call to the landing; it is synced as FALL, so `at`, `wave`
     * and the client effects all read it from there.
     */
    public static final float DEFAULT_SIZE = 28.0F;
    public static final int DEFAULT_FALL = 13 * 20;
    /**
     * Ticks after the landing before the moon may be removed: 110 (5.5 seconds). MAX_STAY, 600
     * ticks, removes it even while Shred still has work queued.
     */
    public static final int SHATTER = (int) (5.5 * 20);
    public static final int MAX_STAY = 30 * 20;

    public static final double CRATER_R = 56.0;
    public static final double CRATER_DEPTH = 30.0;
    public static final double WAVE_R = 160.0;
    public static final double WAVE_SPEED = 1.6;
    /** Radius of the ground leveled around the impact. */
    public static final int LEVEL_R = 160;
    public static final int LEVEL_UP = 48;
    public static final int LEVEL_DEPTH = 12;
    private static final int WAVE_RGB = 0xD8D4E8;
    private static final Vector3f DUST = new Vector3f(0.78F, 0.76F, 0.80F);

    private static final EntityDataAccessor<Vector3f> START = SynchedEntityData.defineId(GiantMoonEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> TARGET = SynchedEntityData.defineId(GiantMoonEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Long> BORN = SynchedEntityData.defineId(GiantMoonEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> FALL = SynchedEntityData.defineId(GiantMoonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(GiantMoonEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Long> IMPACT = SynchedEntityData.defineId(GiantMoonEntity.class, EntityDataSerializers.LONG);

    /** Client-side state of the shattered remains. */
    public transient Object shardState;

    private UUID owner;
    private float damageScale = 1.0F;
    private boolean landed;
    private Vec3 lastCarve;
    private final Set<UUID> waveHit = new HashSet<>();
    private double waveDone;

    /** The last moon seen by the client: where it lands, when it was last seen,
     *  when it lands, when it was called and in which dimension. Read by
     *  clientSmoke and clientShake. */
    private static volatile Vec3 seenAt = Vec3.ZERO;
    private static volatile long seenTime = Long.MIN_VALUE;
    private static volatile long seenLand = Long.MIN_VALUE;
    private static volatile long seenBorn = Long.MIN_VALUE;
    private static volatile ResourceKey<Level> seenDim;
    /** Distance from the crater within which the smoke is at full strength. */
    public static final double SMOKE_NEAR = 220.0;
    /** Distance from the crater at which the smoke has faded out. */
    public static final double SMOKE_FAR = 420.0;
    /** Ticks the smoke stays full after the landing, then ticks it takes to fade. */
    public static final int SMOKE_HOLD = 300;
    public static final int SMOKE_FADE = 500;

    public GiantMoonEntity(EntityType<? extends GiantMoonEntity> type, Level level) {
        super(type, level);
        // The moon moves only by `setPos` in `tick`. No physics, gravity or damage act on it.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    /** Spawns a moon high in the sky off along the heading, falling onto the ground point. */
    public static GiantMoonEntity call(ServerLevel level, UUID owner, Vec3 ground, float heading, float damageScale) {
        GiantMoonEntity m = new GiantMoonEntity(ModEntities.GIANT_MOON.get(), level);
        float size = DEFAULT_SIZE;
        // the moon comes to rest partly sunk into the ground
        ground = ground.add(0, size * 0.5 - size / 3.0, 0);
        double up = 230, out = 80;
        // The start is 230 blocks up and 80 blocks out along the heading, so the fall comes in at
        // a slant rather than straight down.
        Vec3 start = ground.add(Mth.cos(heading) * out, up, Mth.sin(heading) * out);
        m.entityData.set(START, start.toVector3f());
        m.entityData.set(TARGET, ground.toVector3f());
        m.entityData.set(BORN, level.getGameTime());
        m.entityData.set(FALL, DEFAULT_FALL);
        m.entityData.set(SIZE, size);
        m.owner = owner;
        m.damageScale = damageScale;
        m.moveTo(start.x, start.y, start.z, 0, 0);
        level.addFreshEntity(m);
        // warn nearby players
        for (ServerPlayer p : level.players()) {
            double d = p.position().distanceTo(ground);
            if (d < 600) {
                float v = (float) Math.max(0.35, 1.6 - d / 300);
                p.playNotifySound(SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, v * 0.7F, 0.45F);
                p.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, v, 0.4F);
                if (d < 300)
                    p.displayClientMessage(Component.translatable("message.melmelix.meteor_shower.moon")
                            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
        }
        return m;
    }

    public float size() { return entityData.get(SIZE); }
    public int fall() { return entityData.get(FALL); }
    public Vec3 start() { return new Vec3(entityData.get(START)); }
    public Vec3 target() { return new Vec3(entityData.get(TARGET)); }
    /** Ticks since the call, plus the partial tick. */
    public float time(float partial) {
        return (level().getGameTime() - entityData.get(BORN)) + partial;
    }
    /** Position a given tick into the fall: slow at first, fast at the end. */
    public Vec3 at(float t) {
        // The max guards against a zero FALL. The clamp pins the position to the ends before and
        // after the fall.
        float k = Mth.clamp(t / Math.max(1, fall()), 0.0F, 1.0F);
        // Easing k²·(0.3 + 0.7k) runs from 0 at k=0 to 1 at k=1. At k=0.5 it is only 0.1625, so
        // most of the distance is covered late in the fall.
        float eased = k * k * (0.3F + 0.7F * k);
        return start().lerp(target(), eased);
    }
    public boolean down(float t) { return t >= fall(); }
    /** Radius of the shockwave at a given tick, or -1 before the landing. */
    public double wave(float t) { return t < fall() ? -1 : (t - fall()) * WAVE_SPEED; }
    /** Game time of the impact (-1 while it still falls). */
    public long impactTick() { return entityData.get(IMPACT); }
    /**
     * The impact tick is synced, so the client sees the shatter through this as soon as the server
     * lands the moon.
     */
    public boolean shattered() { return impactTick() >= 0; }

    @Override
    public void tick() {
        super.tick();
        float t = time(0);
        Vec3 p = down(t) ? target() : at(t);
        setPos(p.x, p.y, p.z);
        setDeltaMovement(Vec3.ZERO);

        if (level().isClientSide) {
            clientTick(t);
            return;
        }

        ServerLevel level = (ServerLevel) level();
        float since = t - fall();
        // done: landed long enough ago and the terrain work is over or has run too long
        if (t < -5 || landed && since > SHATTER && (!Shred.busy(level) || since > MAX_STAY)) {
            discard();
            return;
        }
        // This is checked every 5 ticks and only before the landing. After the impact, losing the
        // power no longer cancels anything.
        if (!landed && tickCount % 5 == 0 && !MeteorShower.stillSix(level.getServer(), owner)) {
            // the power was lost mid-flight: the moon dissolves without landing
            Vec3 c = position();
            float sz = size();
            level.sendParticles(new DustParticleOptions(DUST, 4), c.x, c.y, c.z, 120, sz * 0.4, sz * 0.4, sz * 0.4, 0);
            level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 60, sz * 0.4, sz * 0.4, sz * 0.4, 0.05);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.HOSTILE, 6.0F, 0.5F);
            discard();
            return;
        }
        if (!landed) {
            falling(level, t);
            if (down(t)) {
                landed = true;
                impact(level);
            }
        } else {
            double r = wave(t);
            // r is capped at WAVE_R + 1, so the last call leaves waveDone above WAVE_R and the
            // wave stops there. At 1.6 blocks a tick, it reaches 160 blocks about 100 ticks after
            // the landing.
            if (r >= 0 && waveDone <= WAVE_R)
                shockwave(level, Math.min(r, WAVE_R + 1));
        }
    }

    private Entity ownerEntity(ServerLevel level) {
        return owner == null ? null : level.getPlayerByUUID(owner);
    }

    private DamageSource source(ServerLevel level) {
        return ModDamage.source(level, ModDamage.METEOR, this, ownerEntity(level));
    }

    /** The owner, whoever the power spares, and other moons. */
    private boolean spare(Entity e, Entity cause) {
        return owner != null && owner.equals(e.getUUID())
            || PowerBlast.spared(e, cause)
            || e instanceof GiantMoonEntity;
    }

    private void falling(ServerLevel level, float t) {
        float s = size();
        float k = Mth.clamp(t / fall(), 0.0F, 1.0F);
        // approach sounds, more frequent in the last quarter of the fall
        int ti = (int) t;
        if (ti % 20 == 0 || (k > 0.75F && ti % 8 == 0)) {
            Vec3 c = position();
            for (ServerPlayer p : level.players()) {
                double d = p.position().distanceTo(c);
                if (d > 700) continue;
                float v = (float) Math.max(0.2, (0.5 + k * 1.4) * (1.0 - d / 800));
                p.playNotifySound(k > 0.75F ? SoundEvents.BLAZE_SHOOT : SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.HOSTILE, v, 0.3F + k * 0.15F);
                if (ti % 40 == 0)
                    p.playNotifySound(SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, v * 1.5F, 0.5F);
            }
        }
        // smoke above and flames below in the late fall
        if (k > 0.6F && ti % 4 == 0) {
            Vec3 c = position();
            level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + s * 0.5, c.z, 6, s * 0.4, s * 0.2, s * 0.4, 0.02);
            level.sendParticles(ParticleTypes.FLAME, c.x, c.y - s * 0.5, c.z, 8, s * 0.4, 0.5, s * 0.4, 0.02);
        }
        // the highest ground under the center and two corners
        Vec3 c = position();
        double half = s * 0.5;
        int top = Math.max(level.getHeight(Heightmap.Types.MOTION_BLOCKING,
            Mth.floor(c.x), Mth.floor(c.z)),
            Math.max(level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(c.x - half), Mth.floor(c.z - half)),
                level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    Mth.floor(c.x + half), Mth.floor(c.z + half))));
        // once near the ground, carve out the space the moon moves into next tick
        if (c.y - half < Math.max(top, target().y + half) + 4)
            try (Shred.Scope by = Shred.by(ownerEntity(level))) {
                carve(level, at(t + 1), half);
            }
        if (ti % 5 == 0) {
            Entity cause = ownerEntity(level);
            DamageSource src = source(level);
            AABB box = new AABB(c, c).inflate(half + 0.5);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                    candidate -> candidate.isAlive() && !candidate.isSpectator())) {
                if (spare(e, cause)) continue;
                // Clearing the hurt cooldown keeps this hit from being swallowed by an earlier
                // one. Hits land every 5 ticks, each 60 × damageScale.
                e.invulnerableTime = 0;
                e.hurt(src, 60 * damageScale);
                e.setDeltaMovement(e.getDeltaMovement().add(0, -1.0, 0));
                e.hurtMarked = true;
            }
        }
    }

    /** Shreds the cube at the next position; after the first tick only the
     *  slabs not already covered by the previous cube. */
    private void carve(ServerLevel level, Vec3 next, double half) {
        int nx0 = Mth.floor(next.x - half), ny0 = Mth.floor(next.y - half), nz0 = Mth.floor(next.z - half);
        int nx1 = Mth.floor(next.x + half), ny1 = Mth.floor(next.y + half), nz1 = Mth.floor(next.z + half);
        if (lastCarve == null)
            Shred.box(level, nx0, ny0, nz0, nx1, ny1, nz1); // first frame: the cube outright
        else {
            Vec3 p = lastCarve;
            int px0 = Mth.floor(p.x - half), py0 = Mth.floor(p.y - half), pz0 = Mth.floor(p.z - half);
            int px1 = Mth.floor(p.x + half), pz1 = Mth.floor(p.z + half);
            // bottom slab, then the x and z side slabs
            if (ny0 <= py0)
                Shred.box(level, nx0, ny0, nz0, nx1, py0, nz1);
            if (nx1 > px1)
                Shred.box(level, px1 + 1, ny0, nz0, nx1, ny1, nz1);
            else if (nx0 < px0)
                Shred.box(level, nx0, ny0, nz0, px0 - 1, ny1, nz1);
            if (nz1 > pz1)
                Shred.box(level, nx0, ny0, pz1 + 1, nx1, ny1, nz1);
            else if (nz0 < pz0)
                Shred.box(level, nx0, ny0, nz0, nx1, ny1, pz0 - 1);
        }
        // Stores the center that was carved, not the moon's current position.
        lastCarve = next;
    }

    private void impact(ServerLevel level) {
        entityData.set(IMPACT, level.getGameTime());
        Vec3 c = target();
        float s = size();
        // the ground point the moon was aimed at
        Vec3 ground = c.add(0, -(s * 0.5 - s / 3.0), 0);
        Entity cause = ownerEntity(level);
        DamageSource src = source(level);
        // 56 at the default size, since 28 × 0.75 = 21 is smaller. The box reaches one full size
        // up and down.
        double crush = Math.max(CRATER_R, s * 0.75);
        // crush everything within the crater, harder toward the center
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(ground, ground).inflate(crush, s, crush),
                candidate -> candidate.isAlive() && !candidate.isSpectator())) {
            if (spare(e, cause)) continue;
            double d = Math.hypot(e.getX() - ground.x, e.getZ() - ground.z);
            if (d > crush) continue;
            // Crushed entities are marked so the shockwave does not hit them a second time.
            waveHit.add(e.getUUID());
            float f = (float) (1.0 - d / crush);
            e.invulnerableTime = 0;
            // 300 × damageScale at ground zero, falling linearly to 80 × damageScale at the crater
            // rim.
            e.hurt(src, (80 + 220 * f) * damageScale);
            knock(e, ground, 3.5 + 2.5 * f, 1.4 + 0.8 * f);
        }
        try (Shred.Scope by = Shred.by(ownerEntity(level))) {
            levelGround(level, ground);
        }
        PowerBlast.fx(level, ground.add(0, 1, 0), 22, 1.0F, true);
        ShockwaveEntity.burst(level, ground.add(0, 0.3, 0), WAVE_RGB, (float) WAVE_R, 100, 1.0F);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
            ground.x, ground.y + 2, ground.z, 8, CRATER_R * 0.4, 2, CRATER_R * 0.4, 0);
        level.sendParticles(new BlockParticleOption(
                ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
            ground.x, ground.y + 2, ground.z, 260, CRATER_R * 0.45, 2, CRATER_R * 0.45, 0.8);
        level.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, ground.x, ground.y + 2, ground.z,
            60, CRATER_R * 0.5, 3, CRATER_R * 0.5, 0.06);
        level.sendParticles(ParticleTypes.LAVA, ground.x, ground.y + 2, ground.z,
            60, CRATER_R * 0.4, 1, CRATER_R * 0.4, 0);
        level.sendParticles(new DustParticleOptions(DUST, 4), ground.x, ground.y + 3, ground.z, 80, 28, 4, 28, 0);
        for (ServerPlayer p : level.players()) {
            double d = p.position().distanceTo(ground);
            if (d > 900) continue;
            float v = (float) Math.max(0.4, 3.0 * (1.0 - d / 900));
            p.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, v, 0.35F);
            p.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, v, 0.5F);
            p.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, v, 0.45F);
            p.playNotifySound(SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, v * 0.8F, 0.5F);
            p.playNotifySound(SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.HOSTILE, v, 0.5F);
            p.playNotifySound(SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, v, 0.5F);
            p.playNotifySound(SoundEvents.ANCIENT_DEBRIS_BREAK, SoundSource.HOSTILE, v, 0.45F);
            p.playNotifySound(SoundEvents.TURTLE_EGG_CRACK, SoundSource.HOSTILE, v, 0.5F);
        }
    }

    /** How deep the crater cuts at a horizontal distance from ground zero:
     *  a round bowl (sqrt(1-k^2)) inside CRATER_R, then a shoulder that slopes
     *  from LEVEL_DEPTH to nothing at WAVE_R. */
    static int cutDepth(double d) {
        if (d <= CRATER_R) {
            double k = d / CRATER_R;
            // Bowl depth is 30 at the center (k=0) and 12 at the rim (k=1).
            return (int) Math.round(LEVEL_DEPTH + (CRATER_DEPTH - LEVEL_DEPTH) * Math.sqrt(1 - k * k));
        }
        double t = Math.min(1.0, (d - CRATER_R) / (WAVE_R - CRATER_R));
        // The shoulder starts at 12 just past the rim (floor gives 11). At d=108, t=0.5 and 12 ×
        // 0.354 = 4.24, which floors to 4. At WAVE_R it is 0.
        return (int) Math.floor(LEVEL_DEPTH * Math.pow(1 - t, 1.5));
    }

    /** Queues the crater and the leveled ground around it as one pass of columns,
     *  nearest first, each released when the wave reaches it. */
    private static void levelGround(ServerLevel level, Vec3 ground) {
        if (!ModRules.destructive(level)) return;
        int cx = Mth.floor(ground.x), cz = Mth.floor(ground.z), gy = Mth.floor(ground.y);
        // The loop visits a 321 × 321 square and keeps the columns inside the circle. Columns
        // whose chunk is not loaded are skipped.
        List<int[]> found = new ArrayList<>(); // x,z,top,bottom,d2
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int rSq = LEVEL_R * LEVEL_R;
        for (int dx = -LEVEL_R; dx <= LEVEL_R; dx++)
            for (int dz = -LEVEL_R; dz <= LEVEL_R; dz++) {
                int d2 = dx * dx + dz * dz;
                if (d2 > rSq) continue;
                int x = cx + dx, z = cz + dz;
                if (!level.isLoaded(p.set(x, gy, z))) continue;
                int top = Math.min(level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1,
                    gy + LEVEL_UP);
                // At ground zero, bottom = gy + 1 - 30: the cut goes 29 blocks below the ground
                // point.
                int bottom = gy + 1 - cutDepth(Math.sqrt(d2));
                if (top < bottom) continue; // nothing to cut
                found.add(new int[]{x, z, top, bottom, d2});
            }
        // Sorting by squared distance puts the crater columns first. This is what lets `crater` be
        // a simple count of that leading run.
        found.sort(Comparator.comparingInt(c -> c[4]));
        int[] cols = new int[found.size() * 4];
        int[] release = new int[found.size()];
        int crater = 0;
        for (int i = 0; i < found.size(); i++) {
            int[] c = found.get(i);
            // Only x, z, top and bottom go into cols, 4 ints per column. d2 is dropped.
            System.arraycopy(c, 0, cols, i * 4, 4);
            double d = Math.sqrt(c[4]);
            // the tick the wave front reaches this column
            release[i] = (int) (d / WAVE_SPEED);
            // Because the list is sorted, this ends as the number of leading columns inside
            // CRATER_R.
            if (d <= CRATER_R) crater = i + 1;
        }
        Shred.columns(level, cols, release, true, crater);
    }

    /** The outward ring: damages and knocks any new target its front has reached
     *  since the last tick, and puffs smoke along the front. */
    private void shockwave(ServerLevel level, double r) {
        Vec3 c = target();
        Vec3 ground = c.add(0, -(size() * 0.5 - size() / 3.0), 0);
        Entity cause = ownerEntity(level);
        DamageSource src = source(level);
        // Each tick handles the ring between the last radius and the new one. The 2-block slack
        // lets through entities that moved outward since then. waveHit still stops anyone from
        // being hit twice.
        double from = waveDone;
        waveDone = r;
        // Only entities within 28 blocks above or below the ground point are reached.
        AABB box = new AABB(ground, ground).inflate(r + 1, 28, r + 1);
        for (Entity e : level.getEntities((Entity) null, box,
                candidate -> candidate.isAlive() && !candidate.isSpectator()
                    && (candidate instanceof LivingEntity || candidate instanceof ItemEntity))) {
            double d = Math.hypot(e.getX() - ground.x, e.getZ() - ground.z);
            // already behind the front
            if (d < from - 2) continue;
            if (d > r || waveHit.contains(e.getUUID()) || spare(e, cause)) continue;
            waveHit.add(e.getUUID());
            double f = Mth.clamp(1.0 - d / WAVE_R, 0, 1);
            if (e instanceof LivingEntity living) {
                living.invulnerableTime = 0;
                // 80 × damageScale at the center, down to 6 at the edge. At d=80, f=0.5 gives
                // 24.5. Items are only pushed, never hurt.
                living.hurt(src, (float) ((6 + 74 * f * f) * damageScale));
            }
            knock(e, ground, 1.2 + 4.8 * f, 0.5 + 1.3 * f);
        }
        // smoke along the front every third block
        if ((int) r % 3 == 0 && r < WAVE_R) {
            int n = 10 + (int) (r * 0.5);
            for (int i = 0; i < n; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double x = ground.x + Math.cos(a) * r, z = ground.z + Math.sin(a) * r;
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
                level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y + 0.4, z, 1, 0.4, 0.2, 0.4, 0.02);
            }
        }
    }

    /** Pushes an entity away from a point and up; creatively flying players are left alone. */
    private static void knock(Entity e, Vec3 from, double out, double lift) {
        if (e instanceof Player p && p.isCreative() && p.getAbilities().flying) return;
        // knockback resistance takes off up to 70% of the push
        double resist = e instanceof LivingEntity living ? Mth.clamp(living.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1) : 0.0;
        double s = 1.0 - resist * 0.7;
        Vec3 dir = new Vec3(e.getX() - from.x, 0, e.getZ() - from.z);
        // An entity exactly over the point has no direction, so it is pushed toward +x instead of
        // by NaN.
        dir = dir.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : dir.normalize();
        e.setDeltaMovement(e.getDeltaMovement().add(dir.x * out * s, lift * s, dir.z * out * s));
        e.hurtMarked = true;
    }

    private void clientTick(float t) {
        // remember this moon for clientSmoke and clientShake
        seenAt = target();
        seenTime = level().getGameTime();
        seenLand = entityData.get(BORN) + fall();
        seenBorn = entityData.get(BORN);
        seenDim = level().dimension();
        if (shattered()) {
            GiantMoonShards.tick(this);
            return;
        }
        if (down(t)) return;
        // trail of smoke and flame behind the falling moon
        float s = size();
        float k = Mth.clamp(t / fall(), 0.0F, 1.0F);
        int n = LowPerf.particles(k > 0.5F ? 10 : 4);
        Vec3 back = start().subtract(target()).normalize();
        for (int i = 0; i < n; i++) {
            double ox = (random.nextDouble() - 0.5) * s, oz = (random.nextDouble() - 0.5) * s,
                oy = (random.nextDouble() - 0.5) * s;
            double kx = back.x * s * random.nextDouble(), ky = back.y * s * random.nextDouble(),
                kz = back.z * s * random.nextDouble();
            level().addAlwaysVisibleParticle(
                i % 3 == 0 ? ParticleTypes.CAMPFIRE_SIGNAL_SMOKE
                    : i % 3 == 1 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.FLAME, true,
                getX() + ox + kx, getY() + oy + ky, getZ() + oz + kz,
                back.x * 0.3, back.y * 0.3 + 0.02, back.z * 0.3);
        }
    }

    /** Strength (0..1) of the landing's smoke for a viewer: it rises over the last
     *  two thirds of the fall, holds for SMOKE_HOLD ticks after the landing, then
     *  fades over SMOKE_FADE ticks; full within SMOKE_NEAR of the crater and gone at
     *  SMOKE_FAR. Zero when no moon was seen in this dimension, or when a moon still
     *  falling has not been seen for a while. */
    public static float clientSmoke(Level level, Vec3 viewer) {
        // The dimension check keeps a moon seen in one dimension from smoking another.
        if (level == null || seenLand == Long.MIN_VALUE || level.dimension() != seenDim) return 0.0F;
        long now = level.getGameTime();
        boolean landed = seenTime >= seenLand;
        // A moon that still falls but has not ticked for 40 ticks, for example because it went out
        // of range or was dissolved, stops smoking at once. A landed one fades normally.
        if (!landed && Math.abs(now - seenTime) > 40) return 0.0F;
        float since = now - seenLand;
        float fall = Math.max(1, seenLand - seenBorn);
        float a;
        // The rise starts 67% of the fall before the landing. With the default fall of 260 ticks,
        // that is about 174 ticks before the landing.
        if (since < 0) a = Mth.clamp((since + fall * 0.67F) / (fall * 0.67F), 0.0F, 1.0F);
        else if (since < SMOKE_HOLD) a = 1.0F;
        else a = Math.max(0.0F, 1.0F - (since - SMOKE_HOLD) / (float) SMOKE_FADE);
        if (a <= 0.0F) return 0.0F;
        double d = Math.hypot(viewer.x - seenAt.x, viewer.z - seenAt.z);
        float near = d < SMOKE_NEAR ? 1.0F : (float) Math.max(0.0, 1.0 - (d - SMOKE_NEAR) / (SMOKE_FAR - SMOKE_NEAR));
        // smoothstep
        a = a * a * (3 - 2 * a);
        return Mth.clamp(a * near, 0.0F, 1.0F);
    }

    /** Camera shake strength (0..1): a building tremor in the last 80 ticks of
     *  the fall, full for 30 ticks after the landing, then easing out. */
    public static float clientShake(Level level, Vec3 viewer) {
        // Unlike the smoke, the shake always stops once the moon has not been seen for 40 ticks,
        // landed or not.
        if (level == null || seenLand == Long.MIN_VALUE || Math.abs(level.getGameTime() - seenTime) > 40) return 0.0F;
        long now = level.getGameTime();
        float since = now - seenLand;
        if (since < -80) return 0;
        float a;
        // This builds from 0 at 80 ticks out to 0.35 at the landing.
        if (since < 0) a = 0.35F * (1 + since / 80.0F);
        else { a = Math.max(0, 1 - since / 120.0F); a = since < 30 ? 1 : a * a + 0.15F * Math.max(0, 1 - since / 120.0F); }
        double d = viewer.distanceTo(seenAt);
        // The shake is full within 70 blocks and gone at 400. Unlike the smoke, this distance is
        // measured in 3D.
        float near = d < 70 ? 1 : (float) Math.max(0, 1 - (d - 70) / 330.0);
        return Mth.clamp(a * near, 0, 1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(START, new Vector3f());
        builder.define(TARGET, new Vector3f());
        builder.define(BORN, 0L);
        builder.define(FALL, DEFAULT_FALL);
        builder.define(SIZE, DEFAULT_SIZE);
        // -1 means not yet shattered, as `shattered()` tests.
        builder.define(IMPACT, -1L);
    }

    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean ignoreExplosion(Explosion explosion) { return true; }
    @Override public boolean canBeHitByProjectile() { return false; }
    @Override public boolean skipAttackInteraction(Entity attacker) { return true; }
    @Override public boolean isPushedByFluid() { return false; }
    @Override public boolean canChangeDimensions(Level from, Level to) { return false; }
    /**
     * Together with `readAdditionalSaveData`, this keeps a moon out of saves. The fall state,
     * waveHit and the owner live only in memory.
     */
    @Override public boolean shouldBeSaved() { return false; }
    /**
     * The moon renders out to 1024 blocks, far beyond the usual entity range, so it can be seen
     * while still high in the sky.
     */
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 1024.0 * 1024.0; }

    /** Covers both the moon itself and the crater around the target. */
    @Override
    public AABB getBoundingBoxForCulling() {
        double r = size() * 0.9 + 2;
        return new AABB(position(), position()).inflate(r).minmax(
            new AABB(target(), target()).inflate(shattered() ? 56 : CRATER_R + 2));
    }

    // never persisted: a moon loaded from a save is removed at once
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { discard(); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
