package com.melmelix.ultron;

import com.melmelix.bossfight.Cutscenes;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Base for Ultron's machine units: synced action and flags, targeting, and shared combat helpers.
 */
public abstract class UltronUnitEntity extends Monster {
    /** Actions carried on the wire so the client can pose the rig and time its phases. */
    public static final int A_IDLE = 0, A_HIT = 1, A_HOLD = 2, A_SHUT = 3, A_DEPLOY = 4;
    public static final int SCAN = 10, REPATH = 8;

    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(UltronUnitEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> FLAGS = SynchedEntityData.defineId(UltronUnitEntity.class, EntityDataSerializers.BYTE);
    private static final int F_WRECK = 1, F_PASSIVE = 2;

    /** Red dust for particle effects, in a normal and a large size. */
    public static final DustParticleOptions RED = new DustParticleOptions(new org.joml.Vector3f(1.00F, 0.12F, 0.08F), 1.1F);
    public static final DustParticleOptions RED_BIG = new DustParticleOptions(new org.joml.Vector3f(1.00F, 0.10F, 0.05F), 1.8F);

    protected int actionTicks;
    protected int cooldown = 20;
    protected net.minecraft.world.entity.LivingEntity target;
    protected Vec3 aim = Vec3.ZERO;
    String encounter = "";
    boolean temporary;
    /** Damage multiplier applied to strikes and bolts. */
    float power = 1f;

    @javax.annotation.Nullable
    private net.minecraft.world.entity.LivingEntity pinTo;

    private int clientAction = -1, clientSince;

    protected UltronUnitEntity(EntityType<? extends UltronUnitEntity> type, Level level) {
        super(type, level);
        // Units never despawn on their own, whether by persistence or by removeWhenFarAway.
        setPersistenceRequired();
    }

    public abstract int kind();

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, A_IDLE);
        builder.define(FLAGS, (byte) 0);
    }

    @Override
    protected void registerGoals() {
        // No goals: behaviour is driven per-action in customServerAiStep.
    }

    // -------------------------------------------------------------------------------- state

    public int action() {
        return entityData.get(ACTION);
    }

    protected void act(int action) {
        entityData.set(ACTION, action);
        actionTicks = 0;
    }

    public boolean wreck() {
        return (entityData.get(FLAGS) & F_WRECK) != 0;
    }

    public boolean passive() {
        return (entityData.get(FLAGS) & F_PASSIVE) != 0;
    }

    void flag(int bit, boolean on) {
        byte f = entityData.get(FLAGS);
        // Only the given bit is changed; the other flags are kept.
        entityData.set(FLAGS, (byte) (on ? f | bit : f & ~bit));
    }

    /** Parked wreck: dark, still and silent. */
    void setWreck() {
        flag(F_WRECK, true);
        setNoGravity(false);
        getNavigation().stop();
        setSilent(true);
    }

    /** Standby: stops moving, drops the target and holds; turning it off returns to idle. */
    void setPassive(boolean on) {
        flag(F_PASSIVE, on);
        if (on) {
            getNavigation().stop();
            target = null;
            // act resets actionTicks, so turning passive on restarts the hold.
            act(A_HOLD);
        } else if (action() == A_HOLD) {
            act(A_IDLE);
        }
    }

    /** Ticks since the current action started (client-side local clock). */
    public float actionTime(float partialTick) {
        return tickCount - clientSince + partialTick;
    }

    /** Glow strength 0..1: a gentle pulse while active, a fading flicker while dying. */
    public float power(float partialTick) {
        if (wreck() || action() == A_SHUT) return 0f;
        if (isDeadOrDying()) {
            float pulse = Mth.sin((deathTime + partialTick) * 2.3F);
            // While dying, the glow is near-dark whenever the sine is at or below 0.2, giving the
            // flicker. Otherwise it fades linearly to zero over dieTicks(): at deathTime 13 of 26
            // it is 0.5. The Math.max keeps it at zero once deathTime passes dieTicks().
            return pulse > 0.2F ? Math.max(0f, 1f - (float) deathTime / dieTicks()) : 0.05F;
        }
        // The active glow ranges from 0.8 to 1.0.
        return 0.9F + 0.1F * Mth.sin((tickCount + partialTick) * 0.2F);
    }

    public boolean winding() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            int a = action();
            // The client keeps its own start tick for each action by watching the synced value
            // change. actionTime is therefore measured from when the client saw the change, not
            // from the server's actionTicks. A repeat of the same action value is not seen as a
            // restart.
            if (a != clientAction) {
                clientAction = a;
                clientSince = tickCount;
            }
        }
    }

    // -------------------------------------------------------------------------------- targeting

    /** Ultron machines never strike Ultron machines, no matter the scoreboard. */
    static boolean ours(@javax.annotation.Nullable net.minecraft.world.entity.Entity entity) {
        return entity instanceof UltronUnitEntity || entity instanceof UltronPrimeEntity
                || entity instanceof UltronBolt || entity instanceof com.melmelix.quantum.realm.chronopolis.ChronoGuardianEntity;
    }

    static boolean validTarget(@javax.annotation.Nullable net.minecraft.world.entity.LivingEntity e) {
        if (e == null || !e.isAlive() || UltronUnitEntity.ours(e)) return false;
        if (e instanceof Player p) return !p.isSpectator() && !p.isCreative()
                && !(p instanceof ServerPlayer sp && Cutscenes.isHeld(sp))
                && !UltronClash.busy(p.getUUID());
        // Non-players are only targeted when tagged ib_ultron_prey.
        return e.getTags().contains("ib_ultron_prey");
    }

    /** Range within which players are noticed. */
    protected double sight() {
        return 32d;
    }

    /** Pin to a specific target; it is kept for as long as it stays valid. */
    public void pin(@javax.annotation.Nullable net.minecraft.world.entity.LivingEntity e) {
        pinTo = e;
        target = e;
    }

    /**
     * Picks the nearest valid player within sight. On alternate scan windows nearby tagged prey is
     * considered too, with its distance weighted so players win close calls.
     */
    private void scan() {
        // A pinned target overrides distance and sight entirely while it stays valid. Once it
        // fails validTarget, the unit falls back to normal scanning, but pinTo is kept, so it is
        // picked up again if it becomes valid.
        if (pinTo != null && validTarget(pinTo)) {
            target = pinTo;
            return;
        }
        net.minecraft.world.entity.LivingEntity best = null;
        // Starting at sight squared means only players strictly inside the sight radius can be
        // chosen. If none is found, best stays null and the target is cleared.
        double bestD = sight() * sight();
        for (Player p : level().players()) {
            double d = p.distanceToSqr(this);
            if (d < bestD && validTarget(p)) {
                bestD = d;
                best = p;
            }
        }
        // Tagged prey is only checked on alternate scan windows.
        if ((tickCount / SCAN & 1) == 0) {
            // bestD is still a squared distance here, so its square root is the nearest player's
            // distance (or sight() if none). Prey is searched no farther than that, capped at 20
            // blocks.
            double range = Math.min(20d, Math.sqrt(bestD));
            for (net.minecraft.world.entity.LivingEntity e : level().getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                    getBoundingBox().inflate(range, 8d, range),
                    x -> !(x instanceof Player) && x.getTags().contains("ib_ultron_prey") && x.isAlive())) {
                // Scaling the squared distance by 1.4 means prey must be about 15% nearer than the
                // best player to win. For example, prey at 10 blocks scores 140, which loses to a
                // player at 11.5 blocks (132.25).
                double d = e.distanceToSqr(this) * 1.4D; // players win ties
                if (d < bestD) {
                    bestD = d;
                    best = e;
                }
            }
        }
        target = best;
    }

    @Override
    public boolean isAlliedTo(net.minecraft.world.entity.Entity other) {
        return ours(other) || super.isAlliedTo(other);
    }

    @Override
    public net.minecraft.world.entity.LivingEntity getTarget() {
        return target;
    }

    // -------------------------------------------------------------------------------- helpers

    protected void faceAim(Vec3 pos, float maxStep) {
        // atan2 gives the angle from the +X axis; subtracting 90 converts it to Minecraft yaw,
        // where 0 faces +Z.
        float want = (float) (Mth.atan2(pos.z - getZ(), pos.x - getX()) * Mth.RAD_TO_DEG) - 90f;
        float yaw = Mth.approachDegrees(getYRot(), want, maxStep);
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    protected void sound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        level().playSound(null, getX(), getY() + getBbHeight() * 0.6D, getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Hits a target, then shoves it horizontally away from the body and lifts it. Returns whether
     * the hit landed.
     */
    protected boolean strike(net.minecraft.world.entity.LivingEntity to, float damage, double shove, double lift) {
        if (to == this || !to.isAlive() || ours(to)) return false;
        // Players are only hit while they are valid targets.
        if (to instanceof Player && !validTarget(to)) return false;
        // Both strike and bolt damage are scaled by power. If hurt is refused, for example by
        // invulnerability, there is no knockback.
        if (!to.hurt(damageSources().mobAttack(this), damage * power)) return false;
        Vec3 dir = to.position().subtract(position()).multiply(1, 0, 1);
        // When the target is almost on top of the body, the horizontal direction cannot be
        // normalised safely, so the body's facing is used instead.
        dir = dir.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, yBodyRot) : dir.normalize();
        to.push(dir.x * shove, lift, dir.z * shove);
        // Marking the target as hurt pushes the new velocity to clients, so players actually feel
        // the shove.
        to.hurtMarked = true;
        return true;
    }

    /** A flat ring of red dust around a point, slowly turning. */
    protected void ring(net.minecraft.server.level.ServerLevel level, Vec3 feet, double radius, int points) {
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2 * i / points + tickCount * 0.05D;
            level.sendParticles(RED, feet.x + Math.cos(a) * radius, feet.y + 0.12D, feet.z + Math.sin(a) * radius,
                    1, 0, 0, 0, 0);
        }
    }

    /** Launches a bolt from a muzzle toward a point. */
    protected void fire(net.minecraft.server.level.ServerLevel level, Vec3 muzzle, Vec3 toward, int kind,
            float damage, double speed, double trackStrength) {
        UltronBolt bolt = com.melmelix.ultron.UltronRegistry.BOLT.get().create(level);
        // If the bolt type fails to create an entity, nothing is fired.
        if (bolt == null) return;
        Vec3 dir = toward.subtract(muzzle);
        // The same fallback to facing applies when the aim point coincides with the muzzle.
        if (dir.lengthSqr() < 1.0e-4) dir = Vec3.directionFromRotation(0, yBodyRot);
        bolt.launch(this, muzzle, dir.normalize().scale(speed), kind, damage * power, trackStrength, 0);
        level.addFreshEntity(bolt);
    }

    // -------------------------------------------------------------------------------- brain

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (wreck()) return;
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
        actionTicks++;
        int action = action();

        // parked states: hold still
        if (passive() || action == A_HOLD || action == A_SHUT) {
            getNavigation().stop();
            return;
        }
        if (action == A_DEPLOY) {
            getNavigation().stop();
            // Deploy lasts 20 ticks, and a hit stagger lasts 8 ticks, before returning to idle.
            if (actionTicks >= 20) act(A_IDLE);
            return;
        }
        if (action == A_HIT) {
            if (actionTicks >= 8) act(A_IDLE);
            return;
        }

        // Adding getId() spreads the scans of different units across the 10-tick window. A target
        // that has stopped being valid forces an immediate rescan instead of waiting for the next
        // window.
        if ((tickCount + getId()) % SCAN == 0 || (target != null && !validTarget(target))) scan();
        if (cooldown > 0) cooldown--;
        think(level, action);
    }

    /** Per-unit tactics, run each server tick while the unit is active. */
    protected abstract void think(net.minecraft.server.level.ServerLevel level, int action);

    /** Shared recover: back to idle, then a gap before the next action. */
    protected void recover(int ticks) {
        act(A_IDLE);
        // The gap is the given ticks plus 0 to 11 extra, so units do not act in lockstep.
        cooldown = ticks + random.nextInt(12);
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // A wreck ignores all damage except damage that bypasses invulnerability.
        if (wreck() && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // Damage from another Ultron machine is dropped whether it comes from the attacker or from
        // a bolt it fired.
        if (ours(source.getEntity()) || ours(source.getDirectEntity())) return false;
        // Units take no fall damage.
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FALL)) return false;
        // Damage is reduced by guard() before it is applied, so the A_HIT reaction and retargeting
        // only happen when the reduced hit still lands.
        boolean was = super.hurt(source, guard(source, amount));
        if (was && !level().isClientSide && isAlive()) {
            // Whoever lands a hit becomes the target at once if valid, replacing the scanned
            // choice until the next scan.
            if (source.getEntity() instanceof net.minecraft.world.entity.LivingEntity a && validTarget(a)) target = a;
            // Stagger when idle; other actions are interrupted one time in three.
            if (flinches() && !passive() && (action() == A_IDLE || random.nextInt(3) == 0)) {
                getNavigation().stop();
                act(A_HIT);
            }
            sound(hurtSound(), 1.0F, 0.9F + random.nextFloat() * 0.2F);
        }
        return was;
    }

    /** Per-chassis damage reduction; by default the amount passes through unchanged. */
    protected float guard(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return amount;
    }

    /** Whether a landed hit staggers this chassis. */
    protected boolean flinches() {
        return true;
    }

    protected abstract net.minecraft.sounds.SoundEvent hurtSound();

    protected abstract net.minecraft.sounds.SoundEvent deathSound();

    /** Ticks the death flicker lasts. */
    public int dieTicks() {
        return 26;
    }

    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        super.die(source);
        if (!level().isClientSide) {
            sound(deathSound(), 1.4F, 0.95F + random.nextFloat() * 0.1F);
            setNoGravity(false);
        }
    }

    @Override
    protected void tickDeath() {
        deathTime++;
        if (!(level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        // Sparks fire on deathTime 1, 5, 9 and so on, one burst every 4 ticks.
        if (deathTime % 4 == 1) {
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    getX(), getY() + getBbHeight() * 0.6D, getZ(), 4, getBbWidth() * 0.4D, getBbHeight() * 0.3D, getBbWidth() * 0.4D, 0.1D);
        }
        // The body lingers 30 ticks past the flicker before being removed, so 56 ticks by default.
        // The isRemoved check stops the smoke and the removal from repeating.
        if (deathTime >= dieTicks() + 30 && !isRemoved()) {
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    getX(), getY() + 0.3D, getZ(), 6, 0.4D, 0.2D, 0.4D, 0.01D);
            remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        }
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource source) {
        return null; // handled in hurt() with our own cues
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return null;
    }

    @Override
    public boolean isPushable() {
        return !wreck() && super.isPushable();
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Temporary units are never written to disk and never drop loot.
        return !temporary && super.shouldBeSaved();
    }

    @Override
    protected boolean shouldDropLoot() {
        return !temporary && !wreck();
    }

    @Override
    public boolean isSilent() {
        return super.isSilent();
    }

    static AABB about(Vec3 center, double range) {
        return new AABB(center, center).inflate(range);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Encounter", encounter);
        tag.putBoolean("Wreck", wreck());
        tag.putBoolean("Passive", passive());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        encounter = tag.getString("Encounter");
        // Restoring through setWreck and setPassive reapplies their side effects as well as the
        // flags. Passive puts the unit into A_HOLD on load.
        if (tag.getBoolean("Wreck")) setWreck();
        if (tag.getBoolean("Passive")) setPassive(true);
    }
}
