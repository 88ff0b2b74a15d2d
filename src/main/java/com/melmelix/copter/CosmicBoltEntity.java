/*
 * Flies a bolt in a straight line at a fixed velocity and hands out damage on the server. Each
 * server tick clips the step against blocks, then looks for a non-allied living body along the
 * shortened step. A body hit takes damage and the bolt vanishes; a block hit shows sparks and may
 * crumble terrain. The client only moves the bolt, using the synced velocity so both sides take
 * the same steps.
 */
package com.melmelix.copter;

import com.melmelix.power.Shred;
import com.melmelix.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A straight-flying bolt of coloured light fired by the copter. It damages the
 * first non-allied living body it crosses, and may shred the block it hits.
 */
public class CosmicBoltEntity extends Entity {

    /** Ticks the bolt flies before it is discarded. */
    public static final int LIFE = 26;

    /**
     * Packed 0xRRGGBB, white by default; synced so the client side can read it through colour().
     */
    private static final EntityDataAccessor<Integer> COLOUR =
            SynchedEntityData.defineId(CosmicBoltEntity.class, EntityDataSerializers.INT);
    /**
     * Synced so the client advances by the same vector as the server; tick reads this, not the
     * delta movement.
     */
    private static final EntityDataAccessor<Vector3f> VELOCITY =
            SynchedEntityData.defineId(CosmicBoltEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Looked up among online players each server tick; if that lookup finds no one, ally filtering
     * is skipped and plain magic damage is used.
     */
    private UUID owner;
    /**
     * Set only by create; save data is empty and shouldBeSaved returns false, so these values last
     * only while the bolt is loaded.
     */
    private float damage;
    private boolean shred;

    public CosmicBoltEntity(EntityType<? extends CosmicBoltEntity> type, Level level) {
        super(type, level);
        // No physics or gravity, so the setPos at the end of tick is the only thing that moves the
        // bolt.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    static CosmicBoltEntity create(ServerLevel level, ServerPlayer owner, Vec3 at, Vec3 velocity,
                                   int colour, float damage, boolean shred) {
        CosmicBoltEntity b = new CosmicBoltEntity(ModEntities.COSMIC_BOLT.get(), level);
        b.moveTo(at.x, at.y, at.z, 0f, 0f);
        b.entityData.set(COLOUR, colour);
        b.entityData.set(VELOCITY, velocity.toVector3f());
        b.setDeltaMovement(velocity);
        b.owner = owner.getUUID();
        b.damage = damage;
        b.shred = shred;
        return b;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(COLOUR, 0xFFFFFF);
        builder.define(VELOCITY, new Vector3f());
    }

    public int colour() {
        return this.entityData.get(COLOUR);
    }

    public Vec3 velocity() {
        return new Vec3(this.entityData.get(VELOCITY));
    }

    @Override
    public void tick() {
        super.tick();
        // The velocity never changes, so the path is a straight line.
        Vec3 v = velocity();
        Vec3 from = this.position();
        Vec3 to = from.add(v);

        if (!this.level().isClientSide) {
            // Checked before moving, so the bolt is discarded once tickCount passes 26 without
            // taking that last step; the client never checks life and waits for the server's
            // discard.
            if (this.tickCount > LIFE) {
                this.discard();
                return;
            }
            ServerLevel level = (ServerLevel) this.level();
            Player shooter = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);

            // Clipping first cuts the step at a wall, so the entity search cannot reach bodies
            // behind it.
            BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            if (block.getType() != HitResult.Type.MISS) {
                to = block.getLocation();
            }
            EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, this, from, to,
                    new AABB(from, to).inflate(0.5), e -> e instanceof LivingEntity && e.isAlive()
                            && !e.isSpectator() && (shooter == null || !CopterAttack.ally(shooter, e)));
            // A body hit wins over a block hit in the same step.
            if (hit != null) {
                strike(level, shooter, (LivingEntity) hit.getEntity(), hit.getLocation());
                this.discard();
                return;
            }
            if (block.getType() != HitResult.Type.MISS) {
                impact(level, block.getLocation(), false);
                // Crumbling needs both the bolt's own flag and the level's permission; the scope
                // ties the crumble to the shooter and closes when done.
                if (shred && CopterAttack.destructive(level)) {
                    try (Shred.Scope by = Shred.by(shooter)) {
                        Shred.blob(level, block.getLocation(), 1.0, 1.0, 1.0, 0.35, false);
                    }
                }
                this.discard();
                return;
            }
        }
        this.setPos(to.x, to.y, to.z);
    }

    private void strike(ServerLevel level, Player shooter, LivingEntity target, Vec3 at) {
        // With a shooter the damage is credited to them; otherwise it is plain magic.
        DamageSource source = shooter != null ? this.damageSources().indirectMagic(this, shooter)
                : this.damageSources().magic();
        // Clearing the hurt cooldown lets bolts fired in quick succession each land.
        target.invulnerableTime = 0;
        target.hurt(source, damage);
        impact(level, at, true);
    }

    /** Coloured dust at the point of impact, plus sparks when a block is hit. */
    private void impact(ServerLevel level, Vec3 at, boolean flesh) {
        int c = colour();
        // Unpacks the colour into 0–1 channels, e.g. 0xFF8000 gives (1.0, 0.502, 0.0).
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(
                ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f), 1.2f);
        // Five puffs on a body, three on a block.
        level.sendParticles(dust, at.x, at.y, at.z, flesh ? 5 : 3, 0.15, 0.15, 0.15, 0.0);
        if (!flesh) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 2, 0.1, 0.1, 0.1, 0.15);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSq) {
        return distSq < 128.0 * 128.0;
    }
}
