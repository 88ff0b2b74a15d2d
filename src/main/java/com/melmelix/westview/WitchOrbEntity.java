package com.melmelix.westview;

import com.melmelix.registry.ModEntities;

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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A single ember kept aloft by its owner. Most of the time it orbits the owner; in
 * {@link #CHARGE} it hangs a little further out before being loosed in {@link #FIRE}, a
 * straight bolt of magic that strikes the first enemy it touches and bursts against anything
 * solid. After a burst, or once its flight runs out, it comes back on its own
 * ({@link #RETURN}). In {@link #MERGE} the orb converges on Wanda's ultimate sphere and is
 * discarded on arrival.
 */
public class WitchOrbEntity extends Entity {

    /**
     * Mode values are synced to the client through MODE and compared by number, so these five
     * constants must stay distinct; any value outside them is handled as RETURN in tick().
     */
    public static final int ORBIT = 0;
    public static final int CHARGE = 1;
    public static final int FIRE = 2;
    public static final int RETURN = 3;
    /** Converging on Wanda's ultimate sphere; falls back to {@link #RETURN} if there is none. */
    public static final int MERGE = 4;

    /** Base damage of a bolt; raised for large owners. */
    public static final float DAMAGE = 9.0f;

    /**
     * Synced so the client can pick its trail density and flare() can read the mode; both only
     * ever read it.
     */
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(WitchOrbEntity.class, EntityDataSerializers.INT);
    /** Entity id of the owner, synced so the client can resolve it too. */
    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.defineId(WitchOrbEntity.class, EntityDataSerializers.INT);

    /**
     * Slot index and ring size feed home(); of is used as a divisor there, so it must never be
     * zero.
     */
    private int slot;
    private int of = 6;
    /** Ticks since the current mode began, used for the FIRE and MERGE time limits. */
    private int modeT;
    /**
     * Per-tick displacement fixed by fireAt() and only used in FIRE; it is not synced, so the
     * client sees no motion from it.
     */
    private Vec3 vel = Vec3.ZERO;

    public WitchOrbEntity(EntityType<? extends WitchOrbEntity> type, Level level) {
        super(type, level);
        // The orb moves itself with setPos() every tick, so vanilla collision and gravity are
        // switched off to keep them from fighting that motion.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** One of a ring: {@code slot} of {@code of}, orbiting {@code owner} at its tempo. */
    public static WitchOrbEntity create(LivingEntity owner, int slot, int of) {
        WitchOrbEntity orb = new WitchOrbEntity(ModEntities.WITCH_ORB.get(), owner.level());
        orb.slot = slot;
        orb.of = of;
        orb.entityData.set(OWNER, owner.getId());
        // Spawn at the ring position for tick 0 of the owner's clock so the first lerp doesn't
        // sweep across the owner.
        Vec3 at = orb.home(owner, 0);
        orb.moveTo(at.x, at.y, at.z, 0, 0);
        return orb;
    }

    public int mode() {
        return entityData.get(MODE);
    }

    /** Still aloft and spendable — used to count the ring without counting the spent. */
    public boolean ready() {
        return mode() == ORBIT;
    }

    public boolean firing() {
        return mode() == FIRE;
    }

    public LivingEntity owner() {
        // Resolves by entity id each call, giving null when the id is unset (-1), unloaded or not
        // a living entity; tick() then discards the orb.
        return level().getEntity(entityData.get(OWNER)) instanceof LivingEntity w ? w : null;
    }

    /** Whom the orb's magic doesn't act on — the caster, thralls, undead allies and minions. */
    private static boolean ally(LivingEntity e, LivingEntity caster) {
        return e == caster
                || e.getTags().contains("melmelix_thrall")
                || UndeadEntity.ally(e)
                || e.getTags().contains("melmelix_malekith_minion");
    }

    /**
     * Where this ember hangs right now: slot {@code slot} of {@code of}, carried around the
     * owner with its own tempo and phase, so together the ring reads as a cloud rather than a
     * clock. {@code extra} pushes the orb further out.
     */
    private Vec3 home(LivingEntity w, float extra) {
        double t = w.tickCount;
        // Spreads phases per slot; slot 0 and slot 1 differ by about 2.4 radians, so neighbours
        // don't breathe together.
        double seed = slot * 2.399;
        // Larger bodies keep their embers further off and higher.
        double S = Math.max(1.0, w.getScale());
        // Sweep tempo and breathing each follow their own loop, so the ring never moves in
        // lockstep.
        double a = 2 * Math.PI * slot / of + t * (0.03 + 0.008 * (slot % 3))
                + 0.45 * Math.sin(t * 0.021 + seed);
        // Radius swings between 1.6 and 3.0 for scale 1; at scale 3 it doubles to 3.2–6.0, before
        // extra is added.
        double r = (2.3 + 0.7 * Math.sin(t * 0.037 + seed * 1.3)) * (0.5 + 0.5 * S) + extra;
        // A slow vertical loop on an independent phase and tempo for each ember.
        double y = (1.1 + 0.85 * Math.sin(t * 0.05 + seed)
                         + 0.35 * Math.sin(t * 0.11 + seed * 2.1)) * S;
        return w.position().add(Math.cos(a) * r, y, Math.sin(a) * r);
    }

    /** Winds up an orbiting ember to be fired. */
    public void charge() {
        // Only an orbiting ember can be charged; a call in any other mode is ignored and the mode
        // is left unchanged.
        if (ready()) {
            entityData.set(MODE, CHARGE);
            modeT = 0;
        }
    }

    /** Sends this ember towards Wanda's ultimate sphere. */
    public void merge() {
        // Unlike charge(), this applies from any mode, including mid-flight.
        entityData.set(MODE, MERGE);
        modeT = 0;
    }

    /**
     * Loose the ember down the ray to {@code at} — motion set once, here, rather than chased
     * each tick, since a bolt of magic doesn't home. It stops at the first enemy it strikes.
     */
    public void fireAt(Vec3 at, double speed) {
        entityData.set(MODE, FIRE);
        modeT = 0;
        // If at equals the orb's position the normalized vector is zero and the bolt sits still
        // until its 40-tick limit runs out.
        vel = at.subtract(position()).normalize().scale(speed);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ILLUSIONER_CAST_SPELL,
                SoundSource.HOSTILE, 1.4f, 0.7f);
    }

    /** Burst where it is and head home to be counted again. */
    public void repel() {
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.95f, 0.10f, 0.20f), 1.8f),
                    getX(), getY(), getZ(), 20, 0.3, 0.3, 0.3, 0.02);
            sl.sendParticles(ParticleTypes.FLASH, getX(), getY(), getZ(), 1, 0, 0, 0, 0);
        }
        entityData.set(MODE, RETURN);
        modeT = 0;
    }

    @Override
    public void tick() {
        super.tick();

        // The client only draws particles; all movement, hits and mode changes happen on the
        // server.
        if (level().isClientSide) {
            // A thin trail of embers while orbiting, a steady one in every other mode.
            if (mode() != ORBIT || random.nextInt(3) == 0) {
                level().addParticle(new DustParticleOptions(new Vector3f(0.95f, 0.08f, 0.18f), 1.0f),
                        getX(), getY(), getZ(), 0, 0, 0);
            }
            return;
        }

        LivingEntity w = owner();
        // An orb with no living owner has nothing to orbit or return to, so it is removed rather
        // than left stranded.
        if (w == null || !w.isAlive()) {
            discard();
            return;
        }
        // Counted before the mode switch, so the first tick in a new mode sees modeT == 1.
        modeT++;

        switch (mode()) {
            case ORBIT -> setPos(position().lerp(home(w, 0), 0.25));
            case CHARGE -> setPos(position().lerp(home(w, 0.6f), 0.3));
            case FIRE -> fly(w);
            case MERGE -> merging(w);
            default -> {
                // RETURN: fly back to the ring to be spent again.
                Vec3 to = home(w, 0).subtract(position());
                double d = to.length();
                // Snaps back to ORBIT within 0.6 blocks; the ORBIT lerp closes the last gap.
                if (d < 0.6) {
                    entityData.set(MODE, ORBIT);
                } else {
                    // Caps the step at 0.75 blocks per tick; when closer, the step is the full
                    // remaining distance.
                    setPos(position().add(to.scale(Math.min(1.0, 0.75 / d))));
                }
            }
        }
    }

    /** Converging on Wanda's sphere: swoop in, quickening over time, and pop on arrival. */
    private void merging(LivingEntity w) {
        if (!(w instanceof WandaEntity wanda) || !wanda.ultActive()) {
            // Nothing to merge into any more: head home as usual.
            entityData.set(MODE, RETURN);
            return;
        }
        Vec3 to = wanda.ultOrbPos();
        Vec3 d = to.subtract(position());
        double len = d.length();
        // The arrival radius grows with the sphere size; the 80-tick limit keeps an orb that can't
        // catch up from chasing forever.
        if (len < 0.8 + wanda.ultOrbSize() * 0.6 || modeT > 80) {
            // Reached the sphere, or took too long getting there: burst and vanish.
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(new DustParticleOptions(new Vector3f(0.95f, 0.08f, 0.18f), 2.0f),
                        getX(), getY(), getZ(), 25, 0.4, 0.4, 0.4, 0.0);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
                        SoundSource.HOSTILE, 1.5f, 0.6f);
            }
            discard();
            return;
        }
        // Straight to the sphere with a small sideways sweep, so the ring spirals in.
        Vec3 slip = new Vec3(-d.z, 0, d.x);
        // Skips the sideways push when the target is almost straight above or below, where the
        // perpendicular can't be normalized.
        slip = slip.lengthSqr() < 1.0e-4 ? Vec3.ZERO : slip.normalize().scale(0.25);
        // Speed rises by 0.02 per tick from 0.45 and is capped at the remaining distance, so the
        // orb never overshoots the centre.
        double speed = Math.min(len, 0.45 + modeT * 0.02);
        setPos(position().add(d.scale(speed / len)).add(slip));
    }

    /**
     * Ride the throw along its recorded heading, and act on the first thing that stops it: an
     * entity (damaged) or a block (burst against the surface). Miss everything and it keeps
     * going until it expires into a {@link #repel repel}.
     */
    private void fly(LivingEntity w) {
        Vec3 from = position();
        Vec3 to = from.add(vel);
        // Checked before moving, so a bolt travels at most 40 steps of vel.
        if (modeT > 40) {
            // Never found anything; bursts and comes home.
            repel();
            return;
        }

        // The box covers the whole step plus 0.6 blocks, so fast bolts can't skip over targets
        // between ticks; only the first match is hit.
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(0.6), e1 -> e1.isAlive() && !ally(e1, w))) {
            // Clear hurt invulnerability so a recent hit doesn't swallow the bolt.
            e.invulnerableTime = 0;
            // Owners scaled over 1.5 deal 12.6 instead of 9.
            e.hurt(damageSources().indirectMagic(this, w), w.getScale() > 1.5f ? DAMAGE * 1.4f : DAMAGE);
            // Knocked along the bolt's own heading.
            e.knockback(0.8, -vel.x, -vel.z);
            repel();
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_CAST_SPELL,
                    SoundSource.HOSTILE, 1.2f, 0.6f);
            return;
        }

        // Entities are checked before blocks, so a target just behind a wall within one step can
        // still be hit.
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            // Stop dead at the surface — burst against it rather than tunnelling on through.
            setPos(hit.getLocation());
            repel();
            return;
        }

        setPos(to);
    }

    @Override
    public Vec3 getDeltaMovement() {
        // Only a flying orb reports motion.
        return firing() ? vel : Vec3.ZERO;
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(MODE, ORBIT);
        builder.define(OWNER, -1);
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean shouldBeSaved() {
        // Orbs never persist across saves.
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Refuses all damage, so the orb can't be destroyed by attacks.
        return false;        // they are the weapon, not the weak point
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    /**
     * How hard this ember is burning right now, for its size: a slow pulse in
     * {@link #ORBIT} and {@link #RETURN}, bright in flight, brightest while charging or merging.
     */
    public float flare(float partial) {
        if (mode() == CHARGE || mode() == MERGE) {
            return 1.5f;        // gathering/converging: building
        }
        if (mode() == FIRE) {
            return 1.25f;
        }
        // Pulses between 0.9 and 1.1 in ORBIT and RETURN.
        return 1f + 0.10f * Mth.sin((tickCount + partial) * 0.5f);
    }
}
