package com.melmelix.sanctum;

import com.melmelix.registry.ModEntities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A moving formation of blocks that rises, launches toward a target, correcting briefly after launch, and bursts
 * on impact (hurting / throwing what it hits), on hitting terrain or after flying too long. Its block cluster is
 * derived from the synced seed, so the client only needs the seed to draw it.
 */
public class MirrorFormationEntity extends Entity {

    /**
     * The seed is the only synced state the client needs to rebuild the cluster; bit 62 doubles as
     * the big flag.
     */
    private static final EntityDataAccessor<Long> SEED =
            SynchedEntityData.defineId(MirrorFormationEntity.class, EntityDataSerializers.LONG);

    private UUID owner;
    private UUID target;
    /** Tick it launches at. */
    private int launchAt = 30;
    private Vec3 vel = Vec3.ZERO;

    public MirrorFormationEntity(EntityType<? extends MirrorFormationEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static MirrorFormationEntity create(Level level, Vec3 from, net.minecraft.world.entity.Entity owner,
                                               net.minecraft.world.entity.Entity target, int launchAt, long seed) {
        MirrorFormationEntity f = new MirrorFormationEntity(ModEntities.MIRROR_FORMATION.get(), level);
        f.moveTo(from.x, from.y, from.z, 0f, 0f);
        f.owner = owner.getUUID();
        f.target = target.getUUID();
        f.launchAt = launchAt;
        // The BIG bit is cleared so that a caller's seed cannot turn a normal formation big by
        // accident.
        f.entityData.set(SEED, seed & ~BIG);
        return f;
    }

    // -- the BIG formation --

    /** Bit 62 of the seed flags a big formation. */
    public static final long BIG = 1L << 62;
    /** Damage of a big formation. */
    public static final float BIG_DAMAGE = 22.0f;

    /**
     * Same as {@link #create}, but flags the seed as a big formation: a larger cluster with its own flight,
     * a wider hit path and heavier damage.
     */
    public static MirrorFormationEntity createBig(Level level, Vec3 from, net.minecraft.world.entity.Entity owner,
                                                  net.minecraft.world.entity.Entity target, int launchAt, long seed) {
        MirrorFormationEntity f = create(level, from, owner, target, launchAt, seed);
        // Flagged after create() so the rest of setup is shared; the seed's other bits still pick
        // the layout.
        f.entityData.set(SEED, (seed & ~BIG) | BIG);
        return f;
    }

    public boolean big() { return (seed() & BIG) != 0; }

    /** A big formation draws well beyond its own hitbox, so its culling box is widened. */
    @Override
    public AABB getBoundingBoxForCulling() {
        return big() ? getBoundingBox().inflate(4.5) : super.getBoundingBoxForCulling();
    }

    public long seed() { return entityData.get(SEED); }

    /**
     * The cluster: a small seeded wall of one stone type with a trim row on top, some glass windows on the front
     * and a gap here and there. Each entry: {offset {x,y,z}, state}.
     */
    public static List<Object[]> blocks(long seed) {
        // A flagged seed goes to the cage layout; the Random below is seeded with the full value,
        // flag included.
        if ((seed & BIG) != 0) return bigBlocks(seed);
        Random r = new Random(seed);
        BlockState[] wall = {
                Blocks.STONE_BRICKS.defaultBlockState(), Blocks.BRICKS.defaultBlockState(),
                Blocks.POLISHED_ANDESITE.defaultBlockState(), Blocks.SMOOTH_STONE.defaultBlockState(),
                Blocks.DEEPSLATE_TILES.defaultBlockState(), Blocks.CALCITE.defaultBlockState()
        };
        // The draw order from the Random fixes the layout, so reordering these calls changes every
        // formation built from a given seed on both sides.
        BlockState main = wall[r.nextInt(wall.length)];
        BlockState trim = wall[r.nextInt(wall.length)];
        int w = 2 + r.nextInt(2);   // 2-3 wide
        int h = 3 + r.nextInt(2);   // 3-4 tall
        int d = 2;                   // 2 deep
        List<Object[]> out = new ArrayList<>();
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) for (int z = 0; z < d; z++) {
            // The bottom row (y == 0) never gets a gap, so the wall always has a full base.
            if (r.nextInt(7) == 0 && y > 0) continue; // a gap — a lattice, not a solid wall
            BlockState s;
            if (y == h - 1) s = trim;
            else if (z == 0 && y % 2 == 1 && x % 2 == 0) s = Blocks.GLASS.defaultBlockState();
            else s = main;
            // Offsets are centred by integer halves: w = 3 gives x from -1 to 1, h = 4 gives y
            // from -2 to 1.
            out.add(new Object[] {new int[] {x - w / 2, y - h / 2, z - d / 2}, s});
        }
        return out;
    }

    /**
     * A BIG formation: a 5x5x5 cage with a stone frame on its edges, faces of two alternating stained glasses
     * with a few holes, a hollow core with a sea lantern at the centre, and each row shifted so the lattice twists.
     */
    private static List<Object[]> bigBlocks(long seed) {
        Random r = new Random(seed);
        BlockState[] glass = {
                Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState(), Blocks.CYAN_STAINED_GLASS.defaultBlockState(),
                Blocks.MAGENTA_STAINED_GLASS.defaultBlockState(), Blocks.PURPLE_STAINED_GLASS.defaultBlockState(),
                Blocks.WHITE_STAINED_GLASS.defaultBlockState()
        };
        BlockState[] stone = {
                Blocks.AMETHYST_BLOCK.defaultBlockState(), Blocks.QUARTZ_BRICKS.defaultBlockState(),
                Blocks.PURPUR_BLOCK.defaultBlockState(), Blocks.PRISMARINE_BRICKS.defaultBlockState(),
                Blocks.CALCITE.defaultBlockState()
        };
        BlockState frame = stone[r.nextInt(stone.length)];
        BlockState pane  = glass[r.nextInt(glass.length)];
        BlockState pane2 = glass[r.nextInt(glass.length)];
        int twist = r.nextBoolean() ? 1 : -1; // a fixed handedness for this formation's twist
        List<Object[]> out = new ArrayList<>();
        int R = 2;
        for (int y = -R; y <= R; y++) {
            // Rows y = -2..2 give sin values about -0.97, -0.78, 0, 0.78, 0.97, which round to
            // shifts of -1, -1, 0, 1, 1 times the twist.
            int shift = (int) Math.round(Math.sin(y * 0.9) * twist); // each row shifts — the lattice CURVES
            for (int x = -R; x <= R; x++) for (int z = -R; z <= R; z++) {
                // Counts how many coordinates sit on the outer shell: 2 or 3 means an edge or
                // corner, 1 a face, 0 the interior.
                int edges = (Math.abs(x) == R ? 1 : 0) + (Math.abs(y) == R ? 1 : 0) + (Math.abs(z) == R ? 1 : 0);
                BlockState s;
                if (edges >= 2) s = frame;                                          // the cage frame
                else if (edges == 1) {
                    if (r.nextInt(6) == 0) continue;                                // a few holes — a lattice, not a shell
                    // Parity of x+y+z alternates between neighbours, so the two glasses form a
                    // checkerboard (they may be the same if both draws match).
                    s = (x + y + z & 1) == 0 ? pane : pane2;                        // the panel: two glasses, a chess weave
                } else if (x == 0 && y == 0 && z == 0) s = Blocks.SEA_LANTERN.defaultBlockState(); // a lit node at the heart
                else continue;                                                      // hollow core
                out.add(new Object[] {new int[] {x + shift, y, z}, s});
            }
        }
        return out;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        ServerLevel level = (ServerLevel) level();

        // Big formations have their own flight path and never use the normal rise or hit logic
        // below.
        if (big()) { bigTick(level); return; }

        // Lifetime cap, counted from launch: 80 ticks of flight for a normal formation.
        if (tickCount > launchAt + 80) { burst(level); return; } // drifted out / nothing hit

        net.minecraft.world.entity.Entity t = target == null ? null : level.getEntity(target);

        // Rise during the telegraph.
        if (tickCount < launchAt) {
            // Rises quickly (0.35 per tick) for the first 20 ticks, then creeps up until launch.
            setPos(getX(), getY() + (tickCount < 20 ? 0.35 : 0.03), getZ()); // float up out of the ground
            if (tickCount == 1) level.playSound(null, getX(), getY(), getZ(), SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 2.5f, 0.5f);
            return;
        }
        if (tickCount == launchAt) {
            // A missing or non-living target at launch makes the formation burst in place instead
            // of flying.
            if (!(t instanceof LivingEntity l)) { burst(level); return; }
            // The aim is half a block below the eyes, and the speed is fixed at 1.25 blocks per
            // tick.
            vel = l.getEyePosition().subtract(0, 0.5, 0).subtract(position()).normalize().scale(1.25); // a clean aim
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.HOSTILE, 2.0f, 0.6f);
        } else if (t instanceof LivingEntity l) {
            // Correct toward the target for a few ticks after launch, then commit.
            if (tickCount < launchAt + 8) {
                Vec3 want = l.getEyePosition().subtract(0, 0.5, 0).subtract(position()).normalize().scale(1.25);
                // Homing lasts until launchAt + 8, turning 15% of the way toward the target each
                // tick while keeping the speed.
                vel = vel.lerp(want, 0.15).normalize().scale(1.25);
            }
        }

        Vec3 from = position();
        Vec3 to = from.add(vel);
        // Hit the first entity close along the way; the owner is looked up live each tick.
        net.minecraft.world.entity.Entity src = owner == null ? null : level.getEntity(owner);
        // Only the first entity returned is hit, because the loop bursts and returns; the search
        // box covers this tick's segment grown by 1.3.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(1.3),
                e -> e.isAlive() && !(e instanceof SorcererEntity) && !(e instanceof SorcererClone))) {
            // Clears the hurt cooldown so the hit is not swallowed by a recent hit from another
            // source.
            e.invulnerableTime = 0;
            e.hurt(src instanceof LivingEntity l ? damageSources().indirectMagic(this, l) : damageSources().magic(), 16f);
            e.setDeltaMovement(e.getDeltaMovement().add(vel.normalize().scale(1.4)).add(0, 0.4, 0));
            e.hurtMarked = true;
            // The formation moves onto the hit entity first, so the burst effects play there and
            // not on the flight path.
            setPos(e.position().add(0, 1, 0)); // it bursts on the mark
            burst(level);
            return;
        }
        // Embeds in terrain.
        net.minecraft.world.phys.HitResult hit = level.clip(new net.minecraft.world.level.ClipContext(
                from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        // Terrain hits are ignored for the first two ticks after launch, so a formation that rose
        // out of the ground is not stopped by it.
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS && tickCount > launchAt + 2) {
            setPos(hit.getLocation()); burst(level); return;
        }
        setPos(to);
    }

    /**
     * The BIG formation's flight: it hovers while assembling until launch, then flies at the target, correcting
     * for a while after launch, and bursts on hitting entities or terrain, or after flying too long.
     */
    private void bigTick(ServerLevel level) {
        // The big formation gets 120 ticks of flight before it bursts on its own.
        if (tickCount > launchAt + 120) { burst(level); return; } // drifted out / nothing met
        net.minecraft.world.entity.Entity t = target == null ? null : level.getEntity(target);

        // The build-up before launch.
        if (tickCount < launchAt) {
            if (tickCount == 1) {
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.HOSTILE, 4.0f, 0.5f);
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 4.0f, 0.5f);
            }
            if (tickCount % 3 == 0) level.sendParticles(ParticleTypes.END_ROD, getX(), getY(), getZ(), 6, 2.0, 2.0, 2.0, 0.02);
            setPos(getX(), getY() + Math.sin(tickCount * 0.15) * 0.03, getZ()); // hovers while it assembles
            return;
        }
        if (tickCount == launchAt) {
            // Unlike the normal formation, a target that is present but dead also makes it burst
            // at launch.
            if (!(t instanceof LivingEntity l) || !l.isAlive()) { burst(level); return; }
            vel = l.getEyePosition().subtract(0, 0.6, 0).subtract(position()).normalize().scale(1.1);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.HOSTILE, 4.0f, 0.4f);
        } else if (t instanceof LivingEntity l && l.isAlive()) {
            if (tickCount < launchAt + 14) {
                Vec3 want = l.getEyePosition().subtract(0, 0.6, 0).subtract(position()).normalize().scale(1.1);
                // Homing lasts longer (14 ticks) but turns more slowly (12% per tick) at 1.1
                // blocks per tick.
                vel = vel.lerp(want, 0.12).normalize().scale(1.1);
            }
        }

        Vec3 from = position();
        Vec3 to = from.add(vel);
        net.minecraft.world.entity.Entity src = owner == null ? null : level.getEntity(owner);
        // A wider impact path than the normal formation, and it hits everything in it.
        List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(2.8),
                e -> e.isAlive() && !(e instanceof SorcererEntity) && !(e instanceof SorcererClone));
        // Every entity in the widened path is hit before one burst, not just the first.
        if (!hit.isEmpty()) {
            Vec3 push = vel.normalize();
            for (LivingEntity e : hit) {
                e.invulnerableTime = 0;
                e.hurt(src instanceof LivingEntity l ? damageSources().indirectMagic(this, l) : damageSources().magic(), BIG_DAMAGE);
                // The knockback is horizontal along the flight direction plus a fixed upward lift
                // of 0.7, whatever the vertical aim.
                e.setDeltaMovement(e.getDeltaMovement().add(push.x * 2.4, 0.7, push.z * 2.4));
                e.hurtMarked = true;
            }
            burst(level);
            return;
        }
        HitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS && tickCount > launchAt + 2) {
            setPos(block.getLocation());
            burst(level);
            return;
        }
        if (tickCount % 2 == 0) level.sendParticles(ParticleTypes.END_ROD, getX(), getY(), getZ(), 3, 1.6, 1.6, 1.6, 0.0);
        setPos(to);
    }

    /**
     * The particles are rebuilt from the seed, so they match the blocks the client drew; big
     * formations spawn fewer per block but spread them wider.
     */
    private void burst(ServerLevel level) {
        boolean big = big();
        for (Object[] b : blocks(seed())) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, (BlockState) b[1]),
                    getX(), getY(), getZ(), big ? 2 : 8, big ? 2.2 : 0.8, big ? 2.2 : 0.8, big ? 2.2 : 0.8, 0.15);
        }
        if (big) {
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY(), getZ(), 40, 2.0, 2.0, 2.0, 0.2);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 4.0f, 0.6f);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY(), getZ(), 2, 0.5, 0.5, 0.5, 0.0);
        level.playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f, 1.1f);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.STONE_BREAK, SoundSource.HOSTILE, 2.0f, 0.6f);
        discard();
    }

    /**
     * Reports the internal flight velocity; position is moved only by setPos, and noPhysics keeps
     * the engine from moving it.
     */
    @Override public Vec3 getDeltaMovement() { return vel; }
    @Override protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) { builder.define(SEED, 0L); }
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
}
