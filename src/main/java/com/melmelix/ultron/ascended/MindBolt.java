/*
 * A straight-flying energy bolt that fire() spawns for the boss. Each server tick it moves by its
 * velocity and checks for a valid living entity or a solid block along that step. On a hit it
 * deals area damage through the boss, shows particles and removes itself. It also removes itself
 * when its boss is gone or its life runs out, and it is never saved.
 */
package com.melmelix.ultron.ascended;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** An energy bolt that flies straight and detonates on the first valid target or block it reaches. */
public class MindBolt extends Entity {
    @Nullable private UUID owner;
    @Nullable private AscendedUltronEntity boss;
    private float damage = 7f;
    /**
     * Server ticks left before the bolt is discarded; it counts down once per tick, so 80 ticks is
     * about four seconds at 20 ticks per second.
     */
    private int life = 80;

    public MindBolt(EntityType<? extends MindBolt> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /** Casts a bolt from {@code from} with {@code vel}, carrying {@code dmg} to its strike. */
    public static MindBolt fire(ServerLevel level, AscendedUltronEntity boss, Vec3 from, Vec3 vel, float dmg) {
        MindBolt b = AscendedRegistry.BOLT.create(level);
        // If creation fails, fire returns null, so callers must check the result.
        if (b == null) return null;
        b.owner = boss.getUUID();
        b.boss = boss;
        b.damage = dmg;
        b.moveTo(from.x, from.y, from.z, 0f, 0f);
        b.setDeltaMovement(vel);
        level.addFreshEntity(b);
        boss.enlist(b);
        level.playSound(null, from.x, from.y, from.z, AscendedRegistry.BOLT_FIRE, SoundSource.HOSTILE, 1.0f,
                0.9f + level.random.nextFloat() * 0.3f);
        return b;
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();
        if (level().isClientSide) return; // movement and hits are handled on the server only
        ServerLevel level = (ServerLevel) level();
        // The boss reference can be null while the owner UUID is set, so it is looked up again by
        // UUID.
        if (boss == null && owner != null && level.getEntity(owner) instanceof AscendedUltronEntity b) boss = b;
        if (boss == null || boss.isRemoved() || --life <= 0) { discard(); return; }

        Vec3 next = position().add(v);
        // strike either a valid target the path runs through, or a block
        HitResult hr = level.clip(new net.minecraft.world.level.ClipContext(position(), next,
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        LivingEntity hit = null;
        // The box is grown by 0.5 and stretched along this tick's velocity, so a fast bolt still
        // finds a target it would pass between ticks; the first valid entity found is used.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.5).expandTowards(v)))
            if (AscendedUltronEntity.valid(e)) { hit = e; break; }
        if (hit != null || hr.getType() != HitResult.Type.MISS) {
            // A struck entity wins over a block hit, and the blast is centred one block above its
            // feet.
            Vec3 at = hit != null ? hit.position().add(0, 1, 0) : hr.getLocation();
            // With damage zero or below, the bolt only shows its particles.
            if (damage > 0) boss.area(at, 1.6, 2.5, damage, 0.4, 0.2);
            level.sendParticles(AscendedUltronEntity.GOLD, at.x, at.y, at.z, 14, 0.3, 0.3, 0.3, 0.06);
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 4, 0.2, 0.2, 0.2, 0.05);
            discard();
            return;
        }
        // This is reached only when nothing was hit, so the bolt advances exactly one velocity
        // step per tick.
        setPos(next);
    }

    @Override
    public boolean shouldBeSaved() { return false; }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
