package com.melmelix.world.asgard.prop;

import com.melmelix.asgardforge.OrcSmithEntity;
import com.melmelix.registry.ModEntities;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A decorative, animated piece of the palace. It has no physics, cannot be hurt, pushed, burned or
 * killed, and ignores interaction. Each variant has its own client-side particle ambience; the STAR
 * variant also reacts on the server to nearby OrcSmiths forging, and clients read its state
 * (active / burst) from the synced entity data.
 */
public class PalacePropEntity extends Entity {

    /**
     * These ids are stored in synced data and in the save tag, so renumbering one changes what
     * existing props load as.
     */
    public static final int RAVEN = 0, ORRERY = 1, BOOKS = 2, STAR = 3, PORTAL = 4, CASE = 5, ARMILLARY = 6;

    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.defineId(PalacePropEntity.class, EntityDataSerializers.INT);
    /** Flavour param: item index for CASE, layout size for BOOKS. */
    private static final EntityDataAccessor<Integer> PARAM = SynchedEntityData.defineId(PalacePropEntity.class, EntityDataSerializers.INT);
    /** STAR only: 1 while an OrcSmith nearby is forging. */
    private static final EntityDataAccessor<Integer> ACTIVE = SynchedEntityData.defineId(PalacePropEntity.class, EntityDataSerializers.INT);
    /** STAR only: the tickCount of the last burst (defaults far in the past). */
    private static final EntityDataAccessor<Integer> BURST = SynchedEntityData.defineId(PalacePropEntity.class, EntityDataSerializers.INT);

    public PalacePropEntity(EntityType<? extends PalacePropEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    /**
     * The prop is only built here; the caller still has to add it to the level. Variant and param
     * go straight into synced data before the entity is spawned.
     */
    public static PalacePropEntity create(Level level, Vec3 at, int variant, int param, float yaw) {
        PalacePropEntity e = new PalacePropEntity(ModEntities.PALACE_PROP.get(), level);
        e.entityData.set(VARIANT, variant);
        e.entityData.set(PARAM, param);
        e.moveTo(at.x, at.y, at.z, yaw, 0f);
        e.setYHeadRot(yaw);
        return e;
    }

    public int variant() {
        return entityData.get(VARIANT);
    }

    public int param() {
        return entityData.get(PARAM);
    }

    /** STAR: true while an OrcSmith nearby is forging. */
    public boolean active() {
        return entityData.get(ACTIVE) != 0;
    }

    /** STAR: ticks since the last burst (huge when never). */
    public int sinceBurst() {
        // BURST defaults to -10000, so a prop never looks as if it just burst until it does. Game
        // time is shared between client and server, so the age reads the same on both sides.
        return (int) level().getGameTime() - entityData.get(BURST);
    }

    /** Relic item shown by a CASE variant; a new stack on every call. */
    public static ItemStack caseItem(int param) {
        ItemStack s = switch (param) {
            case 0 -> new ItemStack(Items.TRIDENT);
            case 1 -> new ItemStack(Items.TOTEM_OF_UNDYING);
            case 2 -> new ItemStack(Items.HEART_OF_THE_SEA);
            case 3 -> new ItemStack(Items.ENCHANTED_GOLDEN_APPLE);
            case 4 -> new ItemStack(Items.ELYTRA);
            case 5 -> new ItemStack(Items.NETHER_STAR);
            case 6 -> new ItemStack(Items.DIAMOND_SWORD);
            case 7 -> new ItemStack(Items.GOAT_HORN);
            case 8 -> new ItemStack(Items.GOLDEN_HELMET);
            case 100 -> new ItemStack(Items.ENDER_EYE);
            case 101 -> new ItemStack(Items.END_CRYSTAL);
            case 102 -> new ItemStack(Items.DRAGON_BREATH);
            case 103 -> new ItemStack(Items.ECHO_SHARD);
            case 104 -> new ItemStack(Items.RECOVERY_COMPASS);
            default -> new ItemStack(Items.BLAZE_ROD);
        };
        // Only the diamond sword (6) and golden helmet (8) get a forced enchantment glint.
        if (param == 6 || param == 8) s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return s;
    }

    /** Radius of this prop's client ambience, also used to grow its culling box. */
    public double reach() {
        return switch (variant()) {
            case ORRERY -> 10.0;
            // BOOKS layout size: param 0 gives 6, param 2 gives 8, anything else gives 3.
            case BOOKS -> (param() == 0 ? 6.0 : param() == 2 ? 8.0 : 3.0);
            case STAR -> 15.0;
            case ARMILLARY -> 4.0;
            case PORTAL -> 4.0;
            default -> 1.0;
        };
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(VARIANT, 0);
        builder.define(PARAM, 0);
        builder.define(ACTIVE, 0);
        // A value far in the past makes sinceBurst() large from the first tick, so clients don't
        // play a burst on spawn.
        builder.define(BURST, -10_000);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing key reads as 0, so a tag without "Variant" loads as a RAVEN. ACTIVE and BURST
        // are not saved and start from their defaults.
        entityData.set(VARIANT, tag.getInt("Variant"));
        entityData.set(PARAM, tag.getInt("Param"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Variant", variant());
        tag.putInt("Param", param());
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            clientAmbience();
            return;
        }
        // Server: only the STAR does anything — it lights up while any OrcSmith within 80 blocks
        // is forging, and bursts when forging stops. Clients read the result through ACTIVE.
        if (variant() == STAR && level() instanceof ServerLevel sl) {
            // The smith scan runs once every 10 ticks (twice a second), not every tick.
            if (tickCount % 10 == 0) {
                boolean forging = false;
                List<OrcSmithEntity> smiths = sl.getEntitiesOfClass(OrcSmithEntity.class, getBoundingBox().inflate(80));
                // Any single forging smith in the box is enough to make the prop active.
                for (OrcSmithEntity s : smiths) forging |= s.forging();
                // The state is edge-triggered: the sound and the burst fire only when forging
                // starts or stops, not while it goes on. wasForging is not saved, so after a
                // reload it starts false and a smith already forging triggers the activation sound
                // again.
                if (forging != wasForging) {
                    entityData.set(ACTIVE, forging ? 1 : 0);
                    if (forging) {
                        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 3f, 0.55f);
                    } else {
                        burst(sl);
                    }
                    wasForging = forging;
                }
            }
            // While active, a stream of fire-coloured dust travels from the prop toward a fixed
            // point above (~y 309), plus flames around the prop itself.
            if (active() && tickCount % 4 == 0) {
                Vec3 base = position();
                Vec3 tip = new Vec3(73.5, 309, -71.5);
                // t steps through 0..0.975 over a 40-tick cycle. Sampled every 4 ticks, that gives
                // 10 points along the path before it wraps back to the prop.
                double t = (tickCount % 40) / 40.0;
                Vec3 p = base.lerp(tip, t);
                sl.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.72f, 0.25f), 1.6f), p.x, p.y, p.z, 3, 0.25, 0.25, 0.25, 0.0);
                sl.sendParticles(ParticleTypes.FLAME, getX(), getY(), getZ(), 2, 1.6, 1.6, 1.6, 0.02);
            }
            // A low ambient roar every 5 s while a player is within 48 blocks.
            if (tickCount % 100 == 37 && !sl.getPlayers(pl -> pl.distanceToSqr(this) < 2304.0).isEmpty()) {
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 2.5f, 0.5f);
            }
            return;
        }
        // All other variants are client ambience only.
    }

    /** Burst: a ring of end rods, a flash and lava below, with bell and fire sounds. */
    private void burst(ServerLevel sl) {
        // This must be set on the server so it syncs to clients.
        entityData.set(BURST, (int) sl.getGameTime()); // clients read this through sinceBurst()
        for (int i = 0; i < 48; i++) {
            double a = i * Math.PI * 2 / 48;
            // With a count of 0, the offset arguments act as a direction and 0.6 as the speed, so
            // the 48 end rods fly outward in a flat horizontal ring 7.5° apart.
            sl.sendParticles(ParticleTypes.END_ROD, getX(), getY(), getZ(), 0, Math.cos(a), 0.05, Math.sin(a), 0.6);
        }
        sl.sendParticles(ParticleTypes.FLASH, getX(), getY(), getZ(), 1, 0, 0, 0, 0);
        sl.sendParticles(ParticleTypes.LAVA, getX(), getY() - 2, getZ(), 24, 2.5, 0.5, 2.5, 0);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BELL_RESONATE, SoundSource.BLOCKS, 3f, 0.6f);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 2f, 0.5f);
    }

    /**
     * Server-side memory of the last scan result, held separately from ACTIVE so the transition
     * test does not depend on synced state.
     */
    private boolean wasForging;

    /** Per-variant particle and sound flavour. */
    private void clientAmbience() {
        Level level = level();
        RandomSource r = level.random;
        // This runs on every client tick, so each nextInt(n) == 0 test fires about once in n
        // ticks. For example, the STAR flames appear every other tick while active and one tick in
        // six otherwise.
        switch (variant()) {
            case ORRERY -> {
                if (r.nextInt(8) == 0) {
                    level.addParticle(ParticleTypes.END_ROD,
                            getX() + (r.nextGaussian() * reach() * 0.4),
                            getY() + r.nextGaussian() * 1.0,
                            getZ() + (r.nextGaussian() * reach() * 0.4), 0, 0, 0);
                }
            }
            case BOOKS -> {
                if (r.nextInt(4) == 0) {
                    level.addParticle(ParticleTypes.ENCHANT,
                            getX() + (r.nextGaussian() * reach() * 0.4),
                            getY() + r.nextDouble() * 3.0,
                            getZ() + (r.nextGaussian() * reach() * 0.4), 0, -0.4, 0);
                }
            }
            case STAR -> {
                if (r.nextInt(active() ? 2 : 6) == 0) {
                    level.addParticle(ParticleTypes.SMALL_FLAME,
                            getX() + r.nextGaussian() * 1.8,
                            getY() + r.nextGaussian() * 1.8,
                            getZ() + r.nextGaussian() * 1.8, 0, 0.02, 0);
                }
                if (r.nextInt(30) == 0) {
                    // The lava drips 13 blocks below the prop, not at it.
                    level.addParticle(ParticleTypes.LAVA,
                            getX() + r.nextGaussian() * 2.0, getY() - 13.0, getZ() + r.nextGaussian() * 2.0, 0, 0, 0);
                }
            }
            case ARMILLARY -> {
                if (r.nextInt(8) == 0) {
                    level.addParticle(ParticleTypes.END_ROD,
                            getX() + r.nextGaussian() * reach() * 0.4,
                            getY() + r.nextGaussian() * 1.0,
                            getZ() + r.nextGaussian() * reach() * 0.4, 0, 0, 0);
                }
            }
            case PORTAL -> {
                if (r.nextInt(2) == 0) {
                    level.addParticle(ParticleTypes.REVERSE_PORTAL,
                            getX() + 0.6, getY() + r.nextGaussian() * 1.6, getZ() + r.nextGaussian() * 1.4, 0.05, 0, 0);
                }
                if (r.nextInt(400) == 0) {
                    level.playLocalSound(getX(), getY(), getZ(), SoundEvents.PORTAL_AMBIENT, SoundSource.BLOCKS,
                            0.25f, 0.6f + r.nextFloat() * 0.3f, false);
                }
            }
            default -> { /* RAVEN/CASE: no ambience */ }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return true;
    }

    /** Explosions neither move nor damage the prop. */
    @Override
    public boolean ignoreExplosion(net.minecraft.world.level.Explosion explosion) {
        return true;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** Not moved by fluid currents. */
    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    /** Ignores external pushes. */
    @Override
    public void push(double x, double y, double z) {
    }

    /** Ignores collision pushes from other entities. */
    @Override
    public void push(Entity entity) {
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    /** Attacks on the prop are skipped. */
    @Override
    public boolean skipAttackInteraction(net.minecraft.world.entity.Entity attacker) {
        return true;
    }

    /** Never catches fire. */
    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public boolean displayFireAnimation() {
        return false;
    }

    @Override
    public void setRemainingFireTicks(int ticks) {
        // never burns
    }

    /** Kill requests are ignored. */
    @Override
    public void kill() {
        // indestructible
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    /** The hitbox is tiny but the form is large: grow the culling box by reach(). */
    @Override
    public AABB getBoundingBoxForCulling() {
        // The box grows by reach() on every side, so a STAR's box is 30 blocks wider than its
        // hitbox.
        double r = reach();
        return getBoundingBox().inflate(r, r, r);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The limits are 128 for STAR and ORRERY, 48 for CASE and RAVEN, and 80 for the rest. Both
        // sides are squared distances.
        double d = variant() == STAR || variant() == ORRERY ? 128.0 : variant() == CASE || variant() == RAVEN ? 48.0 : 80.0;
        return distance < d * d;
    }
}
