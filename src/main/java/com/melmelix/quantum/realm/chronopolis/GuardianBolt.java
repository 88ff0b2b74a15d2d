/*
 * A short-lived projectile whose hits are decided only on the server, while the client just
 * advances it by its velocity and spawns trail particles. launch must run first to set the owner,
 * the optional mark, the position and the per-tick velocity. Each server tick ages it, steers it
 * toward the mark for the first 13 ticks, then checks the tick's step against blocks and living
 * entities, and either moves on or bursts. burst damages and knocks back everything near the
 * impact except the owner, then removes the bolt; since the bolt is never saved, a reload drops
 * it.
 */
package com.melmelix.quantum.realm.chronopolis;

import java.util.UUID;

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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Guardian's attack — a projectile with one rule: it does not pass
 * the nearest living thing.
 *
 * <p>No gravity and no drag. It homes on its mark for its first ticks, then
 * flies straight and bursts on the first block or living thing in its path.
 *
 * <p>Hits are decided on the server; the client only moves it and draws
 * particles.
 */
public class GuardianBolt extends Entity {

    /** Four hearts. */
    static final float DAMAGE = 8.0f;

    /**
     * Owner and mark are kept as UUIDs and looked up each time. If the owner can't be found, the
     * damage becomes plain magic and no one is spared.
     */
    private UUID owner;
    private UUID mark;
    /**
     * Age is counted only on the server; the bolt is discarded on its 91st tick, so it travels at
     * most 90 steps.
     */
    private int life;

    public GuardianBolt(EntityType<? extends GuardianBolt> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * Velocity is the distance moved per tick. A null target leaves no mark, so the bolt flies
     * straight from the first tick.
     */
    void launch(Entity from, Vec3 at, Vec3 vel, Entity target) {
        this.owner = from.getUUID();
        this.mark = target == null ? null : target.getUUID();
        moveTo(at.x, at.y, at.z, 0, 0);
        setDeltaMovement(vel);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean isPickable() { return false; }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();

        if (level().isClientSide) {
            level().addParticle(ChronoGuardianEntity.EMBER, getX(), getY(), getZ(), 0, 0, 0);
            if (tickCount % 2 == 0) {
                level().addParticle(ChronoGuardianEntity.EMBER_HOT,
                        getX(), getY(), getZ(), -v.x * 0.1, -v.y * 0.1, -v.z * 0.1);
            }
            // The client moves the bolt without collision, because noPhysics is set and hits are
            // never checked on this side.
            setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
            return;
        }

        ServerLevel level = (ServerLevel) level();
        if (++life > 90) { discard(); return; }

        //The seek lasts the first 13 ticks and then the shell holds its line.
        if (life < 14 && mark != null
                && level.getEntity(mark) instanceof net.minecraft.world.entity.LivingEntity t) {
            Vec3 want = t.position().add(0, t.getBbHeight() * 0.5, 0)
                    .subtract(position()).normalize().scale(v.length());
            // The velocity moves 12% toward want each tick. Since want matches the current speed,
            // the blend can only keep or shrink the speed: (1,0,0) blended toward (0,0,1) becomes
            // (0.88,0,0.12), length ≈ 0.89.
            v = v.lerp(want, 0.12);
            setDeltaMovement(v);
        }
        Vec3 a = position(), b = a.add(v);

        //First solid thing struck ends it.
        HitResult hr = level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));

        LivingEntity hitE = null;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().expandTowards(v).inflate(0.4))) {
            // Takes the first match the query returns, which need not be the mark or the closest
            // entity, and skips the owner, dead entities and spectators.
            if (e.getUUID().equals(owner) || !e.isAlive() || e.isSpectator()) continue;
            hitE = e; break;
        }

        if (hitE == null && hr.getType() == HitResult.Type.MISS) { setPos(b.x, b.y, b.z); return; }

        // An entity found in the swept box wins over a block hit, even one nearer along the path,
        // and the bolt bursts at that entity's mid-height.
        Vec3 at = hitE != null ? hitE.position().add(0, hitE.getBbHeight() * 0.5, 0) : hr.getLocation();
        burst(level, at);
    }

    private void burst(ServerLevel level, Vec3 at) {
        var src = owner == null ? null : level.getEntity(owner);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ChronoGuardianEntity.EMBER, at.x, at.y, at.z, 16, 0.6, 0.6, 0.6, 0.02);
        level.playSound(null, at.x, at.y, at.z, ChronoRegistry.BLAST.get(), SoundSource.HOSTILE, 1.4f, 1.7f);

        //Never the source.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(1.8))) {
            // Everyone in the 3.6-block cube around the impact is hit, the mark and bystanders
            // alike. The damage is credited to the owner when the owner is a living entity.
            if (src != null && e == src) continue;
            e.hurt(src instanceof LivingEntity l
                    ? damageSources().indirectMagic(this, l) : damageSources().magic(), DAMAGE);
            Vec3 d = e.position().subtract(at).normalize();
            // Knockback pushes away from the impact horizontally and always lifts by 0.3;
            // hurtMarked makes the new motion reach the client.
            e.push(d.x * 0.6, 0.3, d.z * 0.6);
            e.hurtMarked = true;
        }
        discard();
    }
}
