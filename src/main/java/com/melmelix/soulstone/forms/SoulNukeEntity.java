package com.melmelix.soulstone.forms;

import com.melmelix.bossfight.BossFights;
import com.melmelix.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A strike that falls from the sky onto a target point and bursts there,
 * taking a share of each nearby player's max health and knocking them
 * outward. Absorption is drained first, then health; only players at the
 * core can be killed, the rest are left on at least one health point.
 */
public class SoulNukeEntity extends Entity {

    /** Radius of the lethal core, in blocks. */
    public static final double HEART = 4.5;
    /** The strike's burst radius, in blocks. */
    public static final double BLAST = 11.0;
    /** Ticks after impact before the entity is removed. */
    public static final int CLOUD = 80;
    /** The near bite: this share of max HP (absorption taken first) at the core. */
    private static final float HEART_SHARE = 0.40F;
    /** The edge bite outside the core; smaller, since distance is a mercy. */
    private static final float BLAST_SHARE = 1.0F / 6.0F;

    /**
     * Synced so a client can place the fall and blast at the ground point; the entity's own
     * position is set to the same point on spawn.
     */
    private static final EntityDataAccessor<Vector3f> TARGET =
            SynchedEntityData.defineId(SoulNukeEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Synced fall length in ticks; both the client easing and the server impact tick read it, so
     * they stay in step.
     */
    private static final EntityDataAccessor<Integer> FALL =
            SynchedEntityData.defineId(SoulNukeEntity.class, EntityDataSerializers.INT);

    /** Who summoned the strike; credited in the damage source. */
    private UUID owner;

    public SoulNukeEntity(EntityType<? extends SoulNukeEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    /** Hang a nuke above {@code ground} and start its telegraph. */
    public static SoulNukeEntity drop(ServerLevel level, Vec3 ground, LivingEntity owner, int fall) {
        SoulNukeEntity nuke = new SoulNukeEntity(ModEntities.SOUL_NUKE.get(), level);
        nuke.entityData.set(TARGET, ground.toVector3f());
        nuke.entityData.set(FALL, fall);
        nuke.owner = owner == null ? null : owner.getUUID();
        nuke.moveTo(ground.x, ground.y, ground.z, 0f, 0f);
        // The launch whoosh doubles as the warning that something is coming.
        level.playSound(null, ground.x, ground.y + 40.0, ground.z,
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.HOSTILE, 4.0f, 0.4f);
        return nuke;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TARGET, new Vector3f());
        builder.define(FALL, 40);
    }

    /** The ground point this strike lands on. */
    public Vec3 target() {
        return new Vec3(this.entityData.get(TARGET));
    }

    /** Ticks until impact. */
    public int fall() {
        return this.entityData.get(FALL);
    }

    /** Height above the target, eased so the plunge accelerates. */
    public float height(float partial) {
        // Max(1, ...) keeps a zero or negative fall from dividing by zero; with fall 40 at tick
        // 20, t is 0.5 and the height is 60 * 0.75 = 45.
        float t = (tickCount + partial) / Math.max(1, fall());
        float k = Mth.clamp(t, 0f, 1f);
        // 1 - k^2: slow at the top, falls hard at the end.
        return 60.0F * (1.0F - k * k);
    }

    /** Ticks since impact at {@code partial}, or negative while still falling. */
    public float since(float partial) {
        // Reports -1 rather than the real negative count, so callers only learn "not yet" before
        // impact.
        float t = tickCount + partial - fall();
        return t < 0f ? -1f : t;
    }

    @Override
    public void tick() {
        super.tick();
        // Damage, particles and sounds are server-side only; the client just renders from the
        // synced data.
        if (!(super.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 c = target();
        // Zero on the impact tick; with fall 40 the burst runs at tickCount 40 and the entity is
        // discarded at tickCount 120.
        int t = tickCount - fall();

        if (t < 0) {
            float h = height(0f);
            // The descending spear: fire at the fore, smoke trailing above.
            level.sendParticles(ParticleTypes.FLAME, c.x, c.y + h + 1.5, c.z, 3, 0.2, 0.4, 0.2, 0.02);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + h + 2.5, c.z, 2, 0.2, 0.4, 0.2, 0.01);
            // Rotating ground warning ring around the core -- everyone can see it coming.
            if (tickCount % 4 == 0) {
                for (int k = 0; k < 8; k++) {
                    double a = (tickCount * 0.3) + k * Math.PI / 4;
                    level.sendParticles(SoulTint.dust(1.2f),
                            c.x + Math.cos(a) * HEART, c.y + 0.1, c.z + Math.sin(a) * HEART,
                            1, 0.0, 0.0, 0.0, 0.0);
                }
            }
            // The approaching roar a beat before the boom.
            if (t == -12) {
                level.playSound(null, c.x, c.y + 10, c.z,
                        SoundEvents.FIREWORK_ROCKET_LARGE_BLAST_FAR, SoundSource.HOSTILE, 4.0f, 0.4f);
            }
            return;
        }

        // Runs exactly once, since tickCount passes each value only once.
        if (t == 0) {
            burst(level, c);
        }

        // The smoke column climbs as it lingers.
        if (t > 0 && t < 60 && t % 2 == 0) {
            // Column rises half a block every tick, capped at 18 blocks from tick 36 on.
            double up = Math.min(18, t * 0.5);
            level.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, c.x, c.y + up, c.z,
                    2, 2.0 + up * 0.15, 0.5, 2.0 + up * 0.15, 0.01);
            level.sendParticles(SoulTint.dust(2.5f), c.x, c.y + up * 0.6, c.z, 4, 1.2, up * 0.3, 1.2, 0.0);
        }

        // Also fires when CLOUD is 0 or less, since the check runs after the burst on the same
        // tick.
        if (t >= CLOUD) {
            this.discard();
        }
    }

    /** The strike: the health cost across the blast radius, knockback, particles and sound. */
    private void burst(ServerLevel level, Vec3 c) {
        // The owner may have logged out or died; the blast is then credited to the entity alone.
        Entity source = owner == null ? null : level.getEntity(owner);
        DamageSource blast = source instanceof LivingEntity attacker
                ? this.damageSources().explosion(this, attacker)
                : this.damageSources().explosion(this, null);

        // Squared compare avoids a root per player; the check is a sphere, not a cylinder.
        for (ServerPlayer p : level.getPlayers(sp -> sp.isAlive() && !BossFights.exempt(sp)
                && sp.position().distanceToSqr(c) < BLAST * BLAST)) {
            double d = p.position().distanceTo(c);
            float share = d < HEART ? HEART_SHARE : BLAST_SHARE;
            share(level, p, share, d < HEART, blast);
            // Flung outward and up, harder the closer to the center.
            Vec3 away = p.position().subtract(c).multiply(1, 0, 1);
            // A player standing right on the center has no horizontal direction and would
            // normalize to NaN, so they are pushed only straight up.
            away = away.lengthSqr() < 1.0e-4 ? Vec3.ZERO : away.normalize();
            // k is 1 at the center and 0 at the edge; at 5.5 blocks k is 0.5, giving 0.8 out and
            // 0.9 up.
            double k = 1.0 - d / BLAST;
            p.setDeltaMovement(p.getDeltaMovement().add(away.x * 1.6 * k, 0.6 + 0.6 * k, away.z * 1.6 * k));
            // Without this the server velocity change is not sent to the client.
            p.hurtMarked = true;
        }

        // The fireball itself.
        level.sendParticles(ParticleTypes.FLASH, c.x, c.y + 2, c.z, 2, 0.5, 0.5, 0.5, 0.0);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 1, c.z, 3, 2.0, 1.0, 2.0, 0.0);
        level.sendParticles(SoulTint.dust(3.0f), c.x, c.y + 1, c.z, 160, 4.4, 1.0, 4.4, 0.2);
        level.sendParticles(ParticleTypes.LAVA, c.x, c.y + 1, c.z, 40, 3.0, 1.0, 3.0, 0.0);
        // The boom is sent to every player directly, its volume falling off with
        // distance but never below a floor, so it is heard across the level.
        for (ServerPlayer p : level.players()) {
            float d = (float) p.position().distanceTo(c);
            // 4.0 at the center, dropping to the 0.6 floor from 170 blocks out.
            float vol = Math.max(0.6f, 4.0f - d / 50f);
            p.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, vol, 0.35f);
            p.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, vol, 0.45f);
        }
    }

    /**
     * Take this blast's share of max health from a player: absorption takes
     * the first bite, then health. If the rest would be lethal and
     * {@code canKill} is set, the player is killed with the blast as source;
     * otherwise health is left at no less than one point.
     */
    private static void share(ServerLevel level, ServerPlayer p, float share, boolean canKill,
                              DamageSource blast) {
        // Fixed share of max HP, so armor and resistance never reduce it; with 20 max HP the core
        // takes 8.
        float amount = p.getMaxHealth() * share;
        // Absorption soaks first.
        float abs = p.getAbsorptionAmount();
        float soaked = Math.min(abs, amount);
        p.setAbsorptionAmount(abs - soaked);
        amount -= soaked;
        float left = p.getHealth() - amount;
        if (left <= 0f && canKill) {
            // Clear immunity frames and overkill so the hit lands as a death.
            p.invulnerableTime = 0;
            float before = p.getHealth();
            p.hurt(blast, Float.MAX_VALUE);
            // A shield or full resistance can cancel the hit; the core share is still lethal. A
            // hit that took health and left the player alive, as a totem does, stands.
            if (p.isAlive() && p.getHealth() >= before) {
                p.setHealth(0f);
                p.die(blast);
            }
            return;
        }
        // Not lethal: health never drops below one point.
        p.setHealth(Math.max(1f, left));
        // Play the hurt feedback for the health taken.
        level.broadcastDamageEvent(p, blast);
    }

    // ---- Entity plumbing: nothing survives a save. -----

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Invulnerable to everything; it cannot be shot down mid-fall.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 320-block render range so the descent and cloud are visible far beyond the default.
        return distance < 320.0 * 320.0;
    }
}
