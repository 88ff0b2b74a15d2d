package com.melmelix.kolkata.hunt;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A baton in flight. It moves itself with its own gravity and drag, does its own block and entity hit tests,
 *  and turns back into a dropped baton item when it hits something or its lifetime runs out. Hitting an intact
 *  gas chamber breaks the chamber and consumes the baton. */
public class ThrownBaton extends Entity {
    static final double SPEED = 1.55;     // blocks a tick
    static final double GRAVITY = 0.035;  // blocks/tick^2
    static final double DRAG = 0.99;
    static final int LIFE = 100;          // ticks before it drops where it is

    private UUID owner;

    public ThrownBaton(EntityType<? extends ThrownBaton> type, Level level) {
        super(type, level);
        // With noPhysics the engine does no collision; the block and entity hit tests below are
        // the only ones.
        this.noPhysics = true; // the flight and its collisions are handled in tick()
        this.setNoGravity(true);
    }

    /** Spawn a thrown baton from the thrower's eye line along their look vector. */
    static void throwFrom(Level level, Player player) {
        ThrownBaton baton = new ThrownBaton(HuntRegistry.THROWN_BATON.get(), level);
        Vec3 look = player.getLookAngle();
        Vec3 from = player.getEyePosition().add(look.scale(0.4)).subtract(0, 0.15, 0);
        baton.moveTo(from.x, from.y, from.z, player.getYRot(), 0);
        // The thrower's horizontal momentum is added on top of the aim, so a run-throw carries.
        Vec3 velocity = look.scale(SPEED).add(player.getDeltaMovement().multiply(1, 0, 1));
        baton.setDeltaMovement(velocity);
        baton.owner = player.getUUID();
        level.addFreshEntity(baton);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        super.tick();
        Vec3 velocity = getDeltaMovement();

        if (level().isClientSide) {
            // Client-side prediction with the same gravity and drag the server applies.
            setPos(getX() + velocity.x, getY() + velocity.y, getZ() + velocity.z);
            // Same order as the server: move by the old velocity, then apply drag and gravity.
            setDeltaMovement(velocity.scale(DRAG).subtract(0, GRAVITY, 0));
            return;
        }

        ServerLevel level = (ServerLevel) level();
        Vec3 from = position();
        Vec3 to = from.add(velocity);

        // The step stops at the first solid block.
        BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // Cut the step short at the hit so the entity test only covers the path actually flown.
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();

        // Living non-player entities other than the thrower stop it as well.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, this, from, to, new AABB(from, to).inflate(0.6),
                e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator()
                        && !e.getUUID().equals(owner) && !(e instanceof Player));
        // An entity hit is checked before the block, so a mob standing in front of a wall is hit
        // first.
        if (hit != null) {
            level.playSound(null, hit.getLocation().x, hit.getLocation().y, hit.getLocation().z,
                    SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.PLAYERS, 0.6f, 1.6f);
            HuntGround.noise(hit.getLocation(), 0.5f);
            // The item bounces back at 15% of the flight speed.
            drop(level, hit.getLocation(), velocity.scale(-0.15));
            return;
        }

        if (block.getType() != HitResult.Type.MISS) {
            // An intact gas chamber breaks and the baton is used up.
            BlockPos at = block.getBlockPos();
            int chamber = GasChambers.chamberAt(at);
            // A chamber that is already broken is treated as an ordinary block, and the baton
            // drops.
            if (chamber >= 0 && !GasChambers.isBroken(chamber)) {
                GasChambers.broken(level, chamber);
                discard();
                return;
            }

            // Any other block: it clatters off and drops just short of the hit point.
            level.playSound(null, to.x, to.y, to.z, SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0f, 0.6f);
            level.playSound(null, to.x, to.y, to.z, SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, SoundSource.PLAYERS, 0.3f, 1.8f);
            HuntGround.noise(to, 0.6f);
            // Backed off 0.3 blocks along the flight so the item isn't placed inside the block it
            // hit.
            drop(level, to.subtract(velocity.normalize().scale(0.3)), velocity.scale(-0.12));
            return;
        }

        // The life check comes after the hit tests, so a hit on the last tick still counts.
        if (tickCount > LIFE) { drop(level, position(), Vec3.ZERO); return; }

        setPos(to.x, to.y, to.z);
        setDeltaMovement(velocity.scale(DRAG).subtract(0, GRAVITY, 0));

        // Point along the flight path.
        double horizontal = velocity.horizontalDistance();
        // The angles use the velocity this tick flew with, not the one just set for next tick.
        setYRot((float) (Mth.atan2(-velocity.x, velocity.z) * Mth.RAD_TO_DEG));
        setXRot((float) -(Mth.atan2(velocity.y, horizontal) * Mth.RAD_TO_DEG));
    }

    /** Replace this entity with a baton item that never despawns. */
    private void drop(ServerLevel level, Vec3 at, Vec3 bounce) {
        ItemEntity it = new ItemEntity(level, at.x, at.y, at.z, new ItemStack(HuntRegistry.BATON.get()));
        it.setDeltaMovement(bounce);
        // Without an unlimited lifetime the dropped baton would despawn like any item.
        it.setUnlimitedLifetime();
        level.addFreshEntity(it);
        discard();
    }

    /** Spin angle in degrees, read by the renderer. */
    public float spin(float partialTick) { return (tickCount + partialTick) * 38; }

    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    /**
     * Never saved, so a baton still in flight when the world unloads is gone; owner is not saved
     * either.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 64 * 64; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
