package com.melmelix.ultron.ascended;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.client.LowPerf;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A chunk of floor lifted by the boss. Each mass gets a random size on each axis (1..3), a random seed and
 * two block states taken from the floor around where it was lifted.
 *
 * <p>Stages:
 * <ul>
 *   <li>RISE — eases up from the floor to its hover point;</li>
 *   <li>ORBIT — circles the arena centre at its own radius, height and speed;</li>
 *   <li>HELD — steered toward a held position;</li>
 *   <li>THROWN — flies with its velocity and bursts on a block, a player, the floor or after a time limit;</li>
 *   <li>FALL — drops under gravity and bursts on landing;</li>
 *   <li>WARD — circles close around the boss.</li>
 * </ul>
 */
public class TkMass extends Entity {

    public static final int RISE = 0, ORBIT = 1, HELD = 2, THROWN = 3, FALL = 4, WARD = 5;

    private static final EntityDataAccessor<Integer> SHAPE =
            SynchedEntityData.defineId(TkMass.class, EntityDataSerializers.INT);   // sizeX | sizeY<<4 | sizeZ<<8 | seed<<12
    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.defineId(TkMass.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<BlockState> STATE_A =
            SynchedEntityData.defineId(TkMass.class, EntityDataSerializers.BLOCK_STATE);
    private static final EntityDataAccessor<BlockState> STATE_B =
            SynchedEntityData.defineId(TkMass.class, EntityDataSerializers.BLOCK_STATE);

    @Nullable private UUID owner;
    @Nullable private AscendedUltronEntity boss;

    private Vec3 from = Vec3.ZERO;
    private Vec3 hover = Vec3.ZERO;       // RISE destination
    private Vec3 holdAt = Vec3.ZERO;      // HELD destination (steers toward it)
    private int stageTicks;
    /**
     * This counts down only while a boss is present, because of short-circuiting in tick().
     * Without a boss, the 200-tick stage limit removes the mass instead.
     */
    private int life = 2400;              // hard safety despawn

    private float orbitAngle, orbitR, orbitH, orbitSpeed;
    private float damage = 14f, blastR = 3.2f;
    private boolean harmless;             // set by fall(): the landing does no damage

    public TkMass(EntityType<? extends TkMass> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /** Lifts a mass of roughly the given {@code size} (clamped to 1..3 per axis) up from {@code at}. */
    public static TkMass lift(ServerLevel level, AscendedUltronEntity boss, Vec3 at, Vec3 hover, int size) {
        TkMass m = AscendedRegistry.MASS.create(level);
        if (m == null) return null;
        // x ranges over size..size+1, y over size-1..size and z over size-1..size, each clamped to
        // 1..3.
        int sx = Mth.clamp(size + level.random.nextInt(2), 1, 3);
        int sy = Mth.clamp(size - level.random.nextInt(2), 1, 3);
        int sz = Mth.clamp(size + level.random.nextInt(2) - 1, 1, 3);
        // The seed is 12 bits (0..4095), so the packed int stays positive and seed() can use an
        // unsigned shift.
        m.entityData.set(SHAPE, sx | (sy << 4) | (sz << 8) | (level.random.nextInt(1 << 12) << 12));
        BlockState a = boss.floorState(at);
        BlockState b = boss.floorState(at.add(level.random.nextInt(5) - 2, 0, level.random.nextInt(5) - 2));
        m.entityData.set(STATE_A, a);
        // An air sample would give invisible debris, so the first state is reused instead.
        m.entityData.set(STATE_B, b.isAir() ? a : b);
        m.owner = boss.getUUID();
        m.boss = boss;
        m.from = new Vec3(at.x, boss.floorY - 0.5, at.z);
        m.hover = hover;
        // For a 2x3x2 mass, damage is 10 + 3 * 12 / 3 = 22, and blastR is 2.2 + 0.5 * 3 = 3.7.
        m.damage = 10f + 3f * (sx * sy * sz) / 3f;
        m.blastR = 2.2f + 0.5f * Math.max(sx, Math.max(sy, sz));

        // its circle about the centre, at its hover point's ring and height
        Vec3 c = boss.centre;
        m.orbitAngle = (float) Mth.atan2(hover.z - c.z, hover.x - c.x);
        m.orbitR = (float) Math.hypot(hover.x - c.x, hover.z - c.z);
        m.orbitH = (float) (hover.y - boss.floorY);
        // The step is ±0.0025..0.0045 per tick, with a random direction per mass.
        m.orbitSpeed = (level.random.nextBoolean() ? 1 : -1) * (0.0025f + level.random.nextFloat() * 0.002f);

        m.moveTo(m.from.x, m.from.y, m.from.z, 0f, 0f);
        level.addFreshEntity(m);
        boss.enlist(m);
        // the eruption
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, a), at.x, boss.floorY + 0.1, at.z,
                40, 0.8, 0.2, 0.8, 0.2);
        level.sendParticles(ParticleTypes.CLOUD, at.x, boss.floorY + 0.2, at.z, 6, 0.6, 0.1, 0.6, 0.02);
        return m;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SHAPE, 1 | (1 << 4) | (1 << 8));
        builder.define(STAGE, RISE);
        builder.define(STATE_A, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        builder.define(STATE_B, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
    }

    public int stage() { return entityData.get(STAGE); }
    /**
     * Every stage change resets stageTicks, which times RISE easing and the THROWN and FALL
     * limits.
     */
    private void stage(int s) { entityData.set(STAGE, s); stageTicks = 0; }

    public int sizeX() { return entityData.get(SHAPE) & 0xF; }
    public int sizeY() { return (entityData.get(SHAPE) >> 4) & 0xF; }
    public int sizeZ() { return (entityData.get(SHAPE) >> 8) & 0xF; }
    public int seed() { return entityData.get(SHAPE) >>> 12; }
    public BlockState stateA() { return entityData.get(STATE_A); }
    public BlockState stateB() { return entityData.get(STATE_B); }
    public float bulk() { return Math.max(sizeX(), Math.max(sizeY(), sizeZ())); }

    /** True while rising or orbiting. */
    public boolean free() { int s = stage(); return s == ORBIT || s == RISE; }

    /**
     * The stage is set only on entry, so repeated calls move the target without restarting
     * stageTicks.
     */
    public void hold(Vec3 at) { this.holdAt = at; if (stage() != HELD) stage(HELD); }

    public void fling(Vec3 vel, float dmg) {
        this.setDeltaMovement(vel);
        this.damage = dmg;
        stage(THROWN);
    }

    public void ward(boolean on) {
        // Thrown or falling masses cannot be recalled into a ward; leaving the ward sends the mass
        // back to ORBIT.
        if (on && stage() != THROWN && stage() != FALL) stage(WARD);
        else if (!on && stage() == WARD) stage(ORBIT);
    }

    /** Drops the mass; its landing does no damage. */
    public void fall() { harmless = true; stage(FALL); this.setDeltaMovement(getDeltaMovement().scale(0.3)); }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();
        if (level().isClientSide) {
            // occasional gold particles while orbiting, held or warding
            int s = stage();
            // These particles are client-only and skipped in low-performance mode; the server does
            // no particle work here.
            if ((s == ORBIT || s == HELD || s == WARD) && random.nextInt(4) == 0 && !com.melmelix.client.LowPerf.on())
                level().addParticle(AscendedUltronEntity.GOLD, getX() + random.nextGaussian() * bulk() * 0.4,
                        getY() + random.nextGaussian() * bulk() * 0.3, getZ() + random.nextGaussian() * bulk() * 0.4,
                        0, -0.02, 0);
            return;
        }
        ServerLevel level = (ServerLevel) level();
        stageTicks++;
        if (boss == null && owner != null && level.getEntity(owner) instanceof AscendedUltronEntity b) boss = b;
        // no host or its life ran out → drop it; without a host it is removed after a while
        if (boss == null || boss.isRemoved() || --life <= 0) {
            if (stage() != FALL && stage() != THROWN) fall();
            // This checks that the boss is missing or gone, not life expiry, so a mass whose life
            // ran out keeps falling until it lands.
            if (boss == null && stageTicks > 200) { discard(); return; }
        }

        switch (stage()) {
            case RISE -> {
                double u = Math.min(1.0, stageTicks / 40.0);
                // Ease-out cubic: halfway through (u = 0.5) the mass has covered 87.5% of the
                // rise.
                double e = 1.0 - (1.0 - u) * (1.0 - u) * (1.0 - u);
                setPos(from.lerp(hover, e));
                if (stageTicks < 10 && stageTicks % 3 == 0)
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, stateA()),
                            from.x, from.y + 0.6, from.z, 6, 0.5, 0.1, 0.5, 0.1);
                if (u >= 1.0) stage(ORBIT);
            }
            case ORBIT -> {
                // Without a boss the orbit has no centre, so the mass simply holds its position.
                if (boss == null) return;
                // The angular step is scaled by 1/max(6, orbitR), which gives every ring about the
                // same linear speed. Tiny rings are capped as if their radius were 6.
                orbitAngle += orbitSpeed * 20 / Math.max(6f, orbitR) * 6f;
                Vec3 c = boss.centre;
                Vec3 want = new Vec3(c.x + Math.cos(orbitAngle) * orbitR,
                        boss.floorY + orbitH + Math.sin((tickCount + seed()) * 0.05) * 0.5,
                        c.z + Math.sin(orbitAngle) * orbitR);
                // Lerping toward the target smooths the jump after RISE, when the current spot is
                // not yet on the ring.
                setPos(position().lerp(want, 0.1));
            }
            case HELD -> setPos(position().lerp(holdAt, 0.25));
            case THROWN -> {
                Vec3 next = position().add(v);
                HitResult hr = level.clip(new ClipContext(position(), next, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this));
                ServerPlayer struck = null;
                for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(bulk() * 0.5)))
                    if (AscendedUltronEntity.valid(p)) { struck = p; break; }
                // The thrown mass bursts on a block, a valid player within half its bulk, after 70
                // ticks, or when dropping below the floor level.
                if (hr.getType() != HitResult.Type.MISS || struck != null || stageTicks > 70
                        || (boss != null && getY() < boss.floorY + 0.3)) {
                    burst(level, hr.getType() != HitResult.Type.MISS ? hr.getLocation() : position(), damage);
                    return;
                }
                setPos(next);
            }
            case FALL -> {
                // Gravity of 0.06 per tick with 2% drag per tick.
                setDeltaMovement(v.add(0, -0.06, 0).scale(0.98));
                Vec3 next = position().add(getDeltaMovement());
                HitResult hr = level.clip(new ClipContext(position(), next, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this));
                // After 120 ticks the mass bursts where it is; hr's location is then the clip end,
                // meaning the next position.
                if (hr.getType() != HitResult.Type.MISS || stageTicks > 120) {
                    burst(level, hr.getLocation(), harmless ? 0f : 6f);
                    return;
                }
                setPos(next);
            }
            case WARD -> {
                if (boss == null) return;
                // circle close around the boss, bobbing up and down
                double ang = tickCount * 0.12 + seed() * 0.01;
                Vec3 want = boss.position().add(Math.cos(ang) * 2.6, 1.4 + Math.sin(ang * 0.7) * 0.8, Math.sin(ang) * 2.6);
                setPos(position().lerp(want, 0.3));
            }
        }
    }

    /** Detonates: damages anyone in the blast and scatters debris and dust. */
    private void burst(ServerLevel level, Vec3 at, float dmg) {
        // With no boss there is nothing to deal area damage through, so only visuals play.
        if (dmg > 0 && boss != null) {
            boss.area(at, blastR, 3.0, dmg, 0.9, 0.45);
            boss.fx(7, at, Vec3.ZERO, blastR, 14, 1);
        }
        // it crumbles into its own blocks, not a generic cloud
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, stateA()), at.x, at.y + 0.3, at.z,
                30 + 20 * (int) bulk(), bulk() * 0.5, 0.4, bulk() * 0.5, 0.25);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, stateB()), at.x, at.y + 0.3, at.z,
                20, bulk() * 0.5, 0.4, bulk() * 0.5, 0.25);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
        level.playSound(null, at.x, at.y, at.z, AscendedRegistry.MASS_IMPACT, SoundSource.HOSTILE,
                1.4f + bulk() * 0.3f, 1.1f - bulk() * 0.1f);
        // a short screen shake for players nearby
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(10)))
            com.melmelix.cinema.ScreenFx.shake(p, 8, 0.3f);
        discard();
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    /** Masses can be large; let them render from a distance. */
    @Override
    public boolean shouldRenderAtSqrDistance(double d) { return d < 128.0 * 128.0; }
}
