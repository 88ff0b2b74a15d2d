/*
 * Runs one black hole whose synced growth (SIZE), chosen size (SCALE) and COLLAPSING flag drive
 * both server behaviour and client particles. On the server, a collapsing hole shrinks over
 * COLLAPSE_TICKS, then blasts outward and discards itself. A hole not kept alive within 3 ticks
 * starts collapsing on its own. Otherwise it grows toward full size over GROW_TICKS and, at a
 * smoothed radius, pulls, hurts or removes nearby entities and eats blocks outward from its
 * centre, a bounded batch per tick. Clients only spawn swirl particles. The hole is never saved,
 * and one read from a save discards itself.
 */
package com.melmelix.power;

import com.melmelix.ability.stone.time.RestoreLog;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.world.StoryProtection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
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
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.joml.Vector3f;

/**
 * The black hole. Holds an orbital size, a size you choose, and a collapse
 * phase. The wire size and all pull/eat radii are scaled by that size, so a
 * small hole is genuinely little.
 */
public class BlackHoleEntity extends Entity {
    /**
     * Core radius factor: entities within CORE times the current radius, plus half their width and
     * a small margin, are hurt or removed instead of pulled.
     */
    public static final float CORE = 1.15f;
    public static final float EAT_RADIUS = 4.5f;
    public static final float PULL_RADIUS = 18f;
    private static final int GROW_TICKS = 20;
    private static final int COLLAPSE_TICKS = 16;
    /**
     * Cap on blocks removed in one tick; eatBlocks also caps the offsets it checks at 400.
     */
    private static final int BLOCKS_PER_TICK = 50;

    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(BlackHoleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SCALE =
            SynchedEntityData.defineId(BlackHoleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> COLLAPSING =
            SynchedEntityData.defineId(BlackHoleEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Block offsets of a sphere big enough for the largest hole, nearest first, shared by every
     * hole.
     */
    private static final List<BlockPos> OFFSETS = new ArrayList<>();

    static {
        // Radius 4.5 times MAX_SCALE 2 gives r = 9, so offsets with x²+y²+z² at most 81 are kept.
        // Sorting by squared distance makes any prefix a smaller sphere, which eatBlocks relies on
        // to stop at the first offset past its radius.
        int r = (int) Math.ceil(EAT_RADIUS * BlackHole.MAX_SCALE);
        for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++)
                    if (x * x + y * y + z * z <= EAT_RADIUS * EAT_RADIUS * BlackHole.MAX_SCALE * BlackHole.MAX_SCALE)
                        OFFSETS.add(new BlockPos(x, y, z));
        OFFSETS.sort(Comparator.comparingInt(p -> p.getX() * p.getX() + p.getY() * p.getY() + p.getZ() * p.getZ()));
    }

    /**
     * UUID of the caster; the pull skips this entity, and a null owner makes the hole collapse on
     * its next tick.
     */
    private UUID owner;
    /**
     * tickCount at the last setup or keepAlive, compared in tick for the 3-tick timeout.
     */
    private int lastHeld;
    private int collapseAge;
    /**
     * Position in OFFSETS where the block scan resumes next tick.
     */
    private int eatIndex;
    /**
     * Multiplier on contact and rebound damage, set from the caster in setup.
     */
    private float damageScale = 1f;

    public BlackHoleEntity(EntityType<? extends BlackHoleEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public void setup(Player caster, float damageScale) {
        this.owner = caster.getUUID();
        this.damageScale = damageScale;
        this.lastHeld = this.tickCount;
    }

    public void keepAlive() {
        this.lastHeld = this.tickCount;
    }

    public void steer(Vec3 target) {
        if (this.collapsing()) return;
        // Moves a fifth of the remaining distance per call, capped at 1.5 blocks: a target 5
        // blocks away gives a 1-block step, a target 10 away gives 2, which is cut to 1.5.
        Vec3 d = target.subtract(this.position()).scale(0.2);
        if (d.length() > 1.5) d = d.normalize().scale(1.5);
        BlockPos before = this.blockPosition();
        this.setPos(this.position().add(d));
        // Offsets are relative to the block centre, so a new block position restarts the scan from
        // the nearest ring.
        if (!this.blockPosition().equals(before)) this.eatIndex = 0;
    }

    public void collapse() {
        // The guard makes the boom sound play only on the first call.
        if (!this.entityData.get(COLLAPSING)) {
            this.entityData.set(COLLAPSING, true);
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1f, 0.6f);
        }
    }

    /** Orbital growth 0..1. */
    public float growth() {
        return this.entityData.get(SIZE);
    }

    /** The real hole radius: orbital growth times the size you chose. */
    public float size(float partialTick) {
        // Growth times chosen size, for example 0.5 × 1.44 = 0.72.
        return this.entityData.get(SIZE) * this.scale();
    }

    /** Set your chosen size (scroll wheel). */
    public void setScale(float scale) {
        // Clamped again here, so callers may pass any value.
        this.entityData.set(SCALE, Math.max(BlackHole.MIN_SCALE, Math.min(BlackHole.MAX_SCALE, scale)));
    }

    public float scale() {
        return this.entityData.get(SCALE);
    }

    public boolean collapsing() {
        return this.entityData.get(COLLAPSING);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Growth starts at 0, so each hole grows in from nothing.
        builder.define(SIZE, 0f);
        builder.define(COLLAPSING, false);
        builder.define(SCALE, 1f);
    }

    @Override
    public void tick() {
        super.tick();
        float size = this.entityData.get(SIZE);
        Vec3 c = this.position();

        if (this.level().isClientSide) {
            // The client only draws particles; all growth, pull and block changes happen on the
            // server.
            clientEffects(size * this.scale());
            return;
        }

        ServerLevel level = (ServerLevel) this.level();
        if (this.collapsing()) {
            this.collapseAge++;
            // The shrink runs from 1 down to 0 over COLLAPSE_TICKS no matter how far the hole had
            // grown: after 8 ticks the growth is 0.5, and at 16 the blast fires and the entity is
            // discarded.
            size = Math.max(0f, 1f - this.collapseAge / (float) COLLAPSE_TICKS);
            this.entityData.set(SIZE, size);
            if (this.collapseAge >= COLLAPSE_TICKS) {
                level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 1, 0, 0, 0, 0);
                rebound(level, c);
                this.discard();
            }
            return;
        }

        // More than 3 ticks without keepAlive, or no owner, starts the collapse. Because this
        // returns early, the pull below can look up the owner without a null check.
        if (this.tickCount - this.lastHeld > 3 || this.owner == null) {
            this.collapse();
            return;
        }

        // Growth rises by 1/20 per tick and reaches 1 after 20 ticks.
        size = Math.min(1f, size + 1f / (float) GROW_TICKS);
        this.entityData.set(SIZE, size);
        // Smoothstep eases the growth curve, then the chosen size scales it: growth 0.25 gives
        // 0.156, 0.5 gives 0.5, and 1 gives 1, each times scale.
        float eased = size * size * (3f - 2f * size) * this.scale();

        // The ambient hum repeats every 40 ticks, starting on tick 1.
        if (this.tickCount % 40 == 1) {
            level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 2f, 0.5f);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.PORTAL_AMBIENT, SoundSource.PLAYERS, 0.8f, 0.4f);
        }

        pull(level, c, eased);
        eatBlocks(level, eased);
    }

    private void rebound(ServerLevel level, Vec3 c) {
        float s = this.scale();
        // Blast radius 6 + 6s, so 12 at scale 1 and 18 at scale 2, with base damage 8 times
        // damageScale. The effect size 3 + 3s is paired with a strength of 0.3 + 0.3s capped at
        // 0.8.
        float radius = 6f + 6f * s;
        Entity cause = this.owner == null ? null : level.getPlayerByUUID(this.owner);
        PowerBlast.hit(level, cause,
                ModDamage.source(level, ModDamage.BLACK_HOLE, this, cause),
                c, radius, 8f * this.damageScale, 1.4d, 0.7d, null);
        PowerBlast.fx(level, c, 3f + 3f * s, Math.min(0.8f, 0.3f + 0.3f * s), true);
    }

    private void pull(ServerLevel level, Vec3 c, float size) {
        // Below 1.0 the reach shrinks with the hole; opened out, it reaches
        // further, but at half the rate.
        double reach = size <= 1f
                ? PULL_RADIUS * size
                : PULL_RADIUS * (1f + (size - 1f) * 0.5f);
        AABB box = new AABB(c, c).inflate(reach);
        DamageSource source = null;

        for (Entity e : level.getEntities(this, box,
                entity -> !(entity instanceof BlackHoleEntity) && !entity.isSpectator())) {
            if (e.getUUID().equals(this.owner)) continue;
            if (e instanceof Player p && p.isCreative()) continue;
            if (Cutscenes.shielded(e, this.owner == null ? null : level.getPlayerByUUID(this.owner))) continue;

            Vec3 centre = e.position().add(0, e.getBbHeight() / 2.0, 0);
            Vec3 to = c.subtract(centre);
            double d = to.length();
            // Entities past the reach are skipped, since the box corners lie outside the sphere.
            // So is one sitting exactly at the centre, where the direction could not be
            // normalised.
            if (d > reach || d < 1.0e-4) continue;

            // Contact test. At radius 1, an entity 0.6 wide is caught within 1.15 + 0.3 + 0.3 =
            // 1.75 blocks of its middle.
            if (d <= CORE * size + e.getBbWidth() / 2.0 + 0.3) {
                if (e instanceof LivingEntity living) {
                    // The damage source is built once per tick and only if something is hit.
                    if (source == null) {
                        Entity cause = level.getPlayerByUUID(this.owner);
                        source = ModDamage.source(level, ModDamage.BLACK_HOLE, this, cause);
                    }
                    // Clearing the invulnerability window lets the contact damage land on every
                    // tick.
                    living.invulnerableTime = 0;
                    living.hurt(source, 40f * this.damageScale);
                } else if (!(e instanceof PartEntity<?>)) {
                    e.discard();
                }
                continue;
            }

            // Gravity toward the centre, with a little orbit so it never sticks.
            double strength = (0.06 + 0.9 / (d + 1.0)) * size;
            Vec3 tangent = new Vec3(-to.z, 0, to.x).normalize().scale(strength * 0.35);
            // Old motion is damped to 90 % before the pull is added, so speed stays bounded
            // instead of building up.
            e.setDeltaMovement(e.getDeltaMovement().scale(0.9)
                    .add(to.normalize().scale(strength)).add(tangent));
            // Flags the entity so its changed motion is sent to clients; resetting fall distance
            // keeps the pull from causing fall damage.
            e.hurtMarked = true;
            e.resetFallDistance();
        }
    }

    private void eatBlocks(ServerLevel level, float size) {
        BlockPos centre = this.blockPosition();
        float radius = EAT_RADIUS * size;
        int eaten = 0;
        Entity by = this.owner == null ? null : level.getPlayerByUUID(this.owner);

        // Walk outward from the centre, resuming where the last tick stopped.
        int checked = 0;
        // At most 400 offsets are checked and 50 blocks removed per tick, resuming at eatIndex, so
        // a large hole clears its sphere over several ticks.
        while (checked < 400 && eaten < BLOCKS_PER_TICK) {
            if (eatIndex >= OFFSETS.size()) {
                // After the whole list is scanned, it restarts only on ticks that are multiples of
                // 10.
                if (this.tickCount % 10 != 0) return;
                eatIndex = 0;
            }
            BlockPos off = OFFSETS.get(eatIndex);
            // Offsets are sorted, so the first one past the radius ends the sphere; at radius 4.5
            // that is any offset with squared distance above 20.25. Every 10 ticks the scan
            // restarts from the centre to pick up new blocks.
            if (off.distSqr(BlockPos.ZERO) > radius * radius) {
                if (this.tickCount % 10 == 0) eatIndex = 0;
                return;
            }
            eatIndex++;
            checked++;
            BlockPos pos = centre.offset(off);
            BlockState state = level.getBlockState(pos);
            // Air is skipped, and so is any block with negative hardness, which cannot be broken.
            if (state.isAir() || state.getDestroySpeed(level, pos) < 0) continue;
            if (!StoryProtection.canBreakByEffect(level, pos, by)) continue;
            // The original state is logged before the block is set to air; flag 3 updates
            // neighbours and informs clients.
            RestoreLog.broken(level, pos, state);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            eaten++;
            // About one in four eaten blocks emits a fragment. With count 0, the offset values act
            // as its velocity, aimed at the hole.
            if (level.random.nextInt(4) == 0) {
                Vec3 p = Vec3.atCenterOf(pos);
                Vec3 in = this.position().subtract(p).normalize().scale(0.6);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        p.x, p.y, p.z, 0, in.x, in.y, in.z, 1.0);
            }
        }
    }

    private static final Vector3f EMBER = new Vector3f(1f, 0.55f, 0.15f);

    // Accretion: a dark throat with ember grains spiralling into it.
    private void clientEffects(float size) {
        // Holes smaller than 0.05 show nothing.
        if (size <= 0.05f) return;
        for (int i = 0; i < 4; i++) {
            float a = this.random.nextFloat() * (float) (Math.PI * 2);
            // Particles spawn on a ring 2 to 6 times the radius out. Each drifts 8 % of the way
            // inward plus a sideways swirl, so it spirals in.
            float r = (2f + this.random.nextFloat() * 4f) * size;
            double x = this.getX() + Mth.cos(a) * r;
            double z = this.getZ() + Mth.sin(a) * r;
            double y = this.getY() + (this.random.nextFloat() - 0.5f) * 0.8f * size;
            Vec3 in = new Vec3(this.getX() - x, this.getY() - y, this.getZ() - z).scale(0.08);
            Vec3 swirl = new Vec3(-(z - this.getZ()), 0, x - this.getX()).normalize().scale(0.18 * size);
            // Each tick gives one smoke particle and three ember dust grains.
            this.level().addParticle(i == 0 ? ParticleTypes.LARGE_SMOKE
                            : new DustParticleOptions(EMBER, 1f),
                    x, y, z, in.x + swirl.x, in.y, in.z + swirl.z);
        }
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, and readAdditionalSaveData discards any copy that does load.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Compared as squared distance, so the hole renders up to 256 blocks away.
        return distance < 256.0 * 256.0;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
