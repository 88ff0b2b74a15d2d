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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Soul Hole -- a rift that draws in every living, non-exempt player within reach,
 * and every tear it takes out of them costs a fifth of their TOTAL health.
 * Duration-based: {@link #open} seeds it with a finite life, and it collapses
 * when that runs out (or its caster is gone or dead).
 *
 * Invulnerable and never saved. Grows in over {@value #GROW} ticks,
 * shrinks back over {@value #COLLAPSE} ticks when collapsing.
 */
public class SoulHoleEntity extends Entity {
    /** Horizon growth ticks. */
    private static final int GROW = 30;
    /** Collapse ticks. */
    private static final int COLLAPSE = 24;
    /** Radius of the event horizon at full size. */
    public static final double HEART_R = 2.6D;
    /** It starts pulling at this distance. */
    public static final double PULL_R = 30.0D;
    /** How much of a target's TOTAL health every tear takes -- about a fifth. */
    private static final float TEAR = 0.20F;
    /** Light the void's core puts out, once the horizon is formed. */
    public static final float CORE = 1.6F;

    /**
     * Game time at which the collapse began, or -1 while the hole is open; synced so the client
     * can shrink the horizon at the same time.
     */
    private static final EntityDataAccessor<Integer> COLLAPSING =
            SynchedEntityData.defineId(SoulHoleEntity.class, EntityDataSerializers.INT);

    private UUID owner;
    private int life = 300;

    public SoulHoleEntity(EntityType<? extends SoulHoleEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    /** Seeds a hole of the given duration at {@code at}. */
    public static SoulHoleEntity open(ServerLevel level, Vec3 at, LivingEntity by, int life) {
        SoulHoleEntity h = new SoulHoleEntity(ModEntities.SOUL_HOLE.get(), level);
        h.moveTo(at.x, at.y, at.z, 0F, 0F);
        h.owner = by.getUUID();
        h.life = life;
        level.playSound(null, at.x, at.y, at.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 4F, 0.5F);
        return h;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) { b.define(COLLAPSING, -1); }

    /** The current horizon radius -- grows in, and shrinks back as it goes. */
    public float size(float partial) {
        float grow = Mth.clamp((this.tickCount + partial) / (float) GROW, 0F, 1F);
        int c = this.entityData.get(COLLAPSING);
        // Collapse start c set at tick 100 gives shut = 1 - 12/24 = 0.5 at tick 112, and 0 from
        // tick 124 on.
        float shut = c < 0 ? 1F : 1F - Mth.clamp(((int) this.level().getGameTime() - c + partial) / (float) COLLAPSE, 0F, 1F);
        // Smoothstep on the growth fraction: halfway through GROW (0.5) the radius factor is 0.5,
        // and it eases in at both ends.
        grow *= grow * (3F - 2F * grow);
        return grow * shut;
    }

    /** Closes the hole. */
    public void collapse() {
        if (this.entityData.get(COLLAPSING) < 0) {
            this.entityData.set(COLLAPSING, (int) this.level().getGameTime());
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 4F, 0.4F);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) return;

        LivingEntity live = null;
        Entity o = this.owner == null ? null : level.getEntity(this.owner);
        if (o instanceof LivingEntity lv) live = lv;

        // Collapse is idempotent, so calling it every tick after the trigger keeps the original
        // start tick.
        if (this.tickCount >= this.life || o == null || !o.isAlive()) this.collapse();

        int c = this.entityData.get(COLLAPSING);
        // The entity is removed only after the full shrink has played, so the client sees it close
        // before the flash.
        if (c >= 0 && (int) level.getGameTime() - c >= COLLAPSE) {
            level.sendParticles(ParticleTypes.FLASH, this.getX(), this.getY(), this.getZ(), 1, 0D, 0D, 0D, 0D);
            level.sendParticles(SoulTint.dust(2.5F), this.getX(), this.getY(), this.getZ(), 80, 1.5D, 1.5D, 1.5D, 0.3D);
            this.discard();
            return;
        }

        float s = this.size(0F);
        // Below this fraction there is no pull, no damage and no ambient dust, which covers the
        // first few growth ticks and the end of the collapse.
        if (s <= 0.05F) return;

        // Dust streaming inward from the surrounding void.
        for (int i = 0; i < 4; i++) {
            Vec3 dir = new Vec3(this.random.nextDouble() - 0.5D,
                    (this.random.nextDouble() - 0.5D) * 0.5D, this.random.nextDouble() - 0.5D);
            // Guards against normalising a near-zero random vector.
            dir = dir.lengthSqr() < 1.0E-4D ? new Vec3(1D, 0D, 0D) : dir.normalize();
            double d = 8.0D + this.random.nextDouble() * 14.0D;
            Vec3 from = this.position().add(dir.scale(d));
            // Count 0 makes the offsets a velocity, so each mote flies toward the centre at a
            // speed scaled by its distance d/18.
            level.sendParticles(SoulTint.dust(1.4F), from.x, from.y, from.z, 0, -dir.x, -dir.y, -dir.z, d / 18.0D);
        }
        if (this.tickCount % 30 == 0) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 4F, 0.3F);
        }

        // The pull: a constant base plus a cubic term that rises toward the disc.
        for (ServerPlayer p : level.getPlayers(
                q -> q.isAlive() && !BossFights.exempt(q) && q.position().distanceToSqr(this.position()) < PULL_R * PULL_R)) {
            // Aims at the player's mid-body rather than the feet, so the pull lifts them toward
            // the core.
            Vec3 in = this.position().subtract(p.position().add(0.0D, p.getBbHeight() * 0.5D, 0.0D));
            double d = in.length();
            // Skips a player sitting on the centre, where dividing by d would blow up.
            if (d < 1.0E-3D) continue;
            // k runs from 1 at the centre to 0 at PULL_R; at d = 15, k = 0.5 and pull = s*(0.025 +
            // 0.2*0.125) = 0.05*s.
            double k = 1.0D - d / PULL_R;
            double pull = s * (0.025D + 0.20D * k * k * k);
            p.setDeltaMovement(p.getDeltaMovement().add(in.scale(pull / d)));
            // Without this the server velocity change is not sent to the player's client.
            p.hurtMarked = true;
            // Resets fall distance so being dragged through the air does not end in fall damage.
            p.fallDistance = 0F;

            // Inside the horizon, a tear every ten ticks.
            if (d < HEART_R * s + 0.5D && this.tickCount % 10 == 0) tear(level, p, live);
        }
    }

    /**
     * Tears a fraction of the victim's maximum health straight off it.
     * Absorption hearts go first.
     */
    private void tear(ServerLevel level, ServerPlayer p, LivingEntity by) {
        DamageSource src = by != null
                ? this.damageSources().indirectMagic(this, by)
                : this.damageSources().magic();
        // With 20 max health and 6 absorption, 4 is taken; absorption soaks all of it and health
        // is untouched.
        float amount = p.getMaxHealth() * TEAR;
        float abs = p.getAbsorptionAmount();
        float soaked = Math.min(abs, amount);
        p.setAbsorptionAmount(abs - soaked);
        amount -= soaked;
        // A lethal tear goes through hurt so death, drops and the kill credit follow the normal
        // path; resetting invulnerableTime keeps a recent hit from blocking it.
        if (p.getHealth() - amount <= 0.0F) {
            p.invulnerableTime = 0;
            p.hurt(src, Float.MAX_VALUE);
        } else {
            // Non-lethal tears set health directly, bypassing armour and resistance; the damage
            // event is still broadcast for the hurt animation.
            p.setHealth(p.getHealth() - amount);
            level.broadcastDamageEvent(p, src);
        }
        level.sendParticles(SoulTint.dust(2.0F), p.getX(), p.getY() + 1.0D, p.getZ(),
                30, 0.4D, 0.8D, 0.4D, 0.1D);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 1F, 1.6F);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 256.0D * 256.0D; }
}
