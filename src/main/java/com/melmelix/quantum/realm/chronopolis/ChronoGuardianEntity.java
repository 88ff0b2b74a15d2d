/*
 * Runs a large boss monster whose behaviour is one synced integer action, advanced each server
 * tick by customServerAiStep and read on the client by tick, power and coreGlow for particles and
 * core brightness. Each action counts actionTicks up from act() and moves on when its duration
 * constant is reached; idle picks an attack by distance through choose, and attacks return to idle
 * through recover with a cooldown. Story scenes steer him through stasis, scripted, beginBrief,
 * resumeBrief and enoughNow, which set flags that both hurt and the AI step check. The hurt
 * override routes damage through brief chipping, a one-time half-health stand-down in the lab and
 * a downed sequence instead of death, raising the phase as health falls. Saving keeps only phase,
 * story, stasis and home, and loading restarts him waiting at full health.
 */
package com.melmelix.quantum.realm.chronopolis;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.client.LowPerf;
import com.melmelix.quantum.realm.construct.ConstructSite;
import com.melmelix.quantum.story.BeyondSite;
import com.melmelix.ultron.UltronRegistry;
import com.melmelix.ultron.UltronStride;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class ChronoGuardianEntity extends Monster {

    /**
     * Body size and eye height in blocks; no code in this class reads them.
     */
    public static final float WIDTH = 1.3f;
    public static final float HEIGHT = 2.65f;
    public static final float EYE = 2.35f;

    // Core position: chest height, pushed forward along the body's facing.
    public static final double CHEST_Y = 1.71;
    /**
     * chest() adds this many blocks along the body yaw, so the core that the beam and bolts start
     * from sits 1.71 up and 0.47 ahead of the feet.
     */
    public static final double CHEST_OUT = 0.47;

    /**
     * hurt derives the phase from fractions of this: health below 528 (0.66) gives phase 2 and
     * below 264 (0.33) gives phase 3.
     */
    public static final float MAX_HEALTH = 800f;

    /* ---- Action states (synced int) ---- */
    public static final int ACT_DORMANT = 0;
    /**
     * These values are what the ACTION synced int holds; in customServerAiStep a value that
     * reaches the switch without a case of its own, such as ACT_IGNITE, is turned into ACT_IDLE.
     */
    public static final int ACT_WAKE = 1;
    public static final int ACT_ROAR = 2;
    public static final int ACT_IDLE = 3;
    public static final int ACT_SLAM_WIND = 4;
    public static final int ACT_SLAM = 5;
    public static final int ACT_SWIPE = 6;
    public static final int ACT_CHARGE_WIND = 7;
    public static final int ACT_CHARGE = 8;
    public static final int ACT_STUN = 9;
    public static final int ACT_BLAST_WIND = 10;
    public static final int ACT_BLAST = 11;
    public static final int ACT_QUAKE_WIND = 12;
    public static final int ACT_QUAKE = 13;
    public static final int ACT_STAGGER = 14;
    public static final int ACT_DOWN = 15;
    public static final int ACT_WAIT = 16;
    public static final int ACT_ENOUGH = 17;
    public static final int ACT_LEAVE = 18;
    public static final int ACT_STASIS = 19;
    public static final int ACT_IGNITE = 20;
    public static final int ACT_AWAKE = 21;
    public static final int ACT_AWAKE_POINT = 22;
    public static final int ACT_AWAKE_OPEN = 23;
    public static final int ACT_AWAKE_LEAN = 24;
    public static final int ACT_AWAKE_FIST = 25;
    public static final int ACT_AWAKE_DOWN = 26;
    /**
     * power() keeps the core dark until this tick of ACT_IGNITE, then fades it in over 18 ticks
     * with flicker frames until tick 48.
     */
    public static final int IGNITE_AT = 34;
    public static final int IGNITE_TICKS = 60;
    /**
     * stasis adds this tag and scripted removes it.
     */
    public static final String POD_TAG = "ib_foundry_pod";

    public static final int WAKE_TICKS = 44;

    /**
     * Durations are compared with actionTicks, which act() zeroes and the AI step increments
     * before reading, so the first tick of any action sees 1.
     */
    public static final int ROAR_TICKS = 40;
    public static final int SLAM_WIND = 20, SLAM_TICKS = 14;
    public static final int SWIPE_TICKS = 18;
    /**
     * A charge runs at most CHARGE_MAX ticks; hitting a wall after tick 3 ends it sooner in
     * ACT_STUN.
     */
    public static final int CHARGE_WIND = 16, CHARGE_MAX = 30;
    public static final int STUN_TICKS = 50;
    public static final int BLAST_WIND = 30, BLAST_TICKS = 42;
    public static final int QUAKE_WIND = 24, QUAKE_TICKS = 34;
    public static final int STAGGER_TICKS = 44;
    public static final int DOWN_TICKS = 80;

    /* ---- Damage and radii ---- */
    static final float SLAM_DMG = 14f, SWIPE_DMG = 11f, CHARGE_DMG = 13f,
            BEAM_DMG = 5f, QUAKE_DMG = 10f;
    static final double SLAM_R = 5.5;
    /**
     * The quake ring grows from radius 1 by QUAKE_R / QUAKE_TICKS per tick, so it reaches 16
     * blocks at tick 34.
     */
    static final double QUAKE_R = 15.0;

    /**
     * Synced so clients see the same action, phase (1 to 3) and beam angles; the beam pitch is
     * also read back on the server each blast tick.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(ChronoGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(ChronoGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> BEAM_YAW =
            SynchedEntityData.defineId(ChronoGuardianEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BEAM_PITCH =
            SynchedEntityData.defineId(ChronoGuardianEntity.class, EntityDataSerializers.FLOAT);

    // Red dust for embers, hot embers and ground warning marks.
    static final DustParticleOptions EMBER =
            new DustParticleOptions(new Vector3f(1.0f, 0.10f, 0.06f), 1.3f);
    static final DustParticleOptions EMBER_HOT =
            new DustParticleOptions(new Vector3f(1.0f, 0.55f, 0.48f), 0.9f);
    static final DustParticleOptions MARK =
            new DustParticleOptions(new Vector3f(0.95f, 0.06f, 0.04f), 1.6f);

    /**
     * Fight key: in the lab every guardian shares this key, elsewhere endFight and the AI step
     * append the entity id so each one has its own fight.
     */
    public static final String FIGHT = "chrono_guardian";

    /**
     * Progress is set to the health fraction each unscripted tick; updateBar decides who sees it,
     * and every removal path clears it.
     */
    private final ServerBossEvent bar = new ServerBossEvent(
            Component.translatable("entity.melmelix.chrono_guardian"),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

    /**
     * Ticks since the last act(); cooldown counts idle ticks down to the next choose(), starting
     * at 30 for a fresh guardian.
     */
    private int actionTicks;
    private int cooldown = 30;
    /**
     * Consecutive AI ticks without a target; past 200 he resets and returns home.
     */
    private int lonely;
    private int swipes;
    /**
     * Last attack chosen; -1 means the first choice can never count as a repeat.
     */
    private int lastMove = -1;
    /**
     * Refreshed every 10 ticks, or at once when null or dead.
     */
    private LivingEntity target;
    /**
     * Horizontal unit vector locked at the end of the charge wind-up, so the charge cannot steer.
     */
    private Vec3 chargeDir = Vec3.ZERO;
    /**
     * Anchor for the wild fight area, the lonely reset teleport and save data; the first AI tick
     * fills it with his position if still null.
     */
    private Vec3 home;
    /**
     * Yaw endpoints of the beam sweep, 32 degrees each side of the target, swapped at random to
     * pick the sweep direction.
     */
    private float beamFrom, beamTo;
    /**
     * Set only by down(), so its final hurt call skips every branch of the hurt override.
     */
    private boolean allowDeath;
    private boolean hitThisCharge;
    /**
     * Guards the stand-down so it happens once, whether from enoughNow or from the half-health
     * check in hurt.
     */
    private boolean enough;
    private boolean story;     // set by the lab's story scenes; also makes inLab() true
    private boolean scripted;  // a scene drives him; his own AI is paused
    // Opening exchange: hits only chip him down to 62% and his own blows are softened.
    private boolean brief;
    // A story guardian loaded without a stasis pod: removed on its next server tick.
    private boolean stale;
    /**
     * Hits taken during the opening exchange, counted before the dodge roll, so sidestepped hits
     * are counted too.
     */
    private int briefHits;
    /**
     * Ticks until another sidestep may happen; set to 50 and decremented once per unscripted AI
     * tick.
     */
    private int dodgeCd;
    /**
     * Entity ids already struck by the current charge or quake; both moves share this set and each
     * clears it when it starts.
     */
    private final java.util.Set<Integer> chargeHit = new java.util.HashSet<>();

    /**
     * Stride tracker fed the horizontal distance moved each tick by footfall.
     */
    private final UltronStride gait = new UltronStride();
    /**
     * NaN means no previous position has been recorded yet.
     */
    private double gaitX = Double.NaN, gaitZ;

    // client
    private int clientAction = -1;
    private int clientSince;

    /**
     * Persistence is required so the guardian is never despawned as an ordinary monster would be.
     */
    public ChronoGuardianEntity(EntityType<? extends ChronoGuardianEntity> type, Level level) {
        super(type, level);
        this.xpReward = 250;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        // Knockback resistance 1.0 cancels knockback entirely, and the 64-block safe fall distance
        // means large drops cost no fall damage.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.24)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.STEP_HEIGHT, 1.6)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 64.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // A new guardian starts dormant in phase 1 with a zero beam angle.
        super.defineSynchedData(builder);
        builder.define(ACTION, ACT_DORMANT);
        builder.define(PHASE, 1);
        builder.define(BEAM_YAW, 0f);
        builder.define(BEAM_PITCH, 0f);
    }

    /**
     * Left empty: all behaviour runs in customServerAiStep.
     */
    @Override
    protected void registerGoals() {
        // AI lives in customServerAiStep
    }

    /* ---- State accessors ---- */

    public int action() {
        return entityData.get(ACTION);
    }

    public int phase() {
        return entityData.get(PHASE);
    }

    public float beamYaw() {
        return entityData.get(BEAM_YAW);
    }

    public float beamPitch() {
        return entityData.get(BEAM_PITCH);
    }

    /**
     * Meaningful only on the client, where tick() sets clientSince when the action changes; the
     * partial tick makes animation smooth between ticks.
     */
    public float actionTime(float partial) {
        return (tickCount - clientSince) + partial;
    }

    /**
     * Every state change passes through here, so the timer and the synced action always change
     * together.
     */
    void act(int next) {
        entityData.set(ACTION, next);
        actionTicks = 0;
    }

    int actionTicks() { return actionTicks; }
    LivingEntity target() { return target; }

    /** Freezes him in a stasis pod at the given spot. */
    public void stasis(Vec3 at) {
        story = true;
        scripted = false;
        brief = false;
        home = at;
        addTag(POD_TAG);
        act(ACT_STASIS);
    }

    /** Hands control to a scene, or gives it back. */
    void scripted(boolean on) {
        story = true;
        scripted = on;
        removeTag(POD_TAG);
        getNavigation().stop();
    }

    boolean scripted() { return scripted; }

    /** Starts the opening exchange around the given centre, at full health and phase 2. */
    void beginBrief(Vec3 centre) {
        story = true;
        scripted = false;
        brief = true;
        briefHits = 0;
        home = centre;
        setHealth(getMaxHealth());
        entityData.set(PHASE, 2);
        cooldown = 16;
        act(ACT_IDLE);
    }

    /** Returns to the opening exchange after a scene. */
    void resumeBrief() {
        story = true;
        scripted = false;
        brief = true;
        cooldown = 14;
        getNavigation().stop();
        act(ACT_IDLE);
    }

    boolean brief() { return brief; }
    int briefHits() { return briefHits; }

    /** Stands him down at once; only the first call has an effect. */
    void enoughNow() {
        if (enough) return;
        enough = true;
        brief = false;
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        act(ACT_ENOUGH);
    }

    public boolean story() { return story; }

    /** Walks him to a point for a scene. */
    void walkTo(Vec3 at, double speed) { getNavigation().moveTo(at.x, at.y, at.z, speed); }
    /** Turns toward a point by at most {@code max} degrees. */
    void face(Vec3 at, float max) {
        // atan2 measures from the +x axis; subtracting 90 turns it into entity yaw, so a point due
        // +z gives atan2 90 and yaw 0.
        float want = (float) (Mth.atan2(at.z - getZ(), at.x - getX()) * Mth.RAD_TO_DEG) - 90F;
        float yaw = Mth.approachDegrees(getYRot(), want, max);
        setYRot(yaw); yBodyRot = yaw; yHeadRot = yaw;
    }

    void stopFight() {
        // Ends the fight under the same key the AI step registers it with, then hides the bar from
        // everyone.
        endFight();
        bar.removeAllPlayers();
    }

    public void wake() {
        // Only dormant or waiting guardians wake, so repeated calls during a fight do not restart
        // the wake sequence.
        if (action() == ACT_DORMANT || action() == ACT_WAIT) {
            act(ACT_WAKE);
            sound(ChronoRegistry.WAKE.get(), 2.0f, 1.0f);
        }
    }

    public void home(Vec3 at) {
        this.home = at;
    }

    /* ---- Geometry ---- */

    /** Core position: chest height, a little ahead of the body. */
    public Vec3 chest() {
        // Pitch 0 gives a horizontal unit vector along the body yaw, not the head yaw.
        Vec3 f = Vec3.directionFromRotation(0, this.yBodyRot);
        return position().add(0, CHEST_Y, 0).add(f.scale(CHEST_OUT));
    }

    /* ---- Core brightness for the renderer, 0 (dark) to 1 (full), by action. ---- */

    public float power(float partial) {
        int a = action();
        float t = actionTime(partial);
        switch (a) {
            // A waiting guardian keeps a lit core at 0.9; a dormant one is dark.
            case ACT_DORMANT, ACT_WAIT: return (a == ACT_WAIT) ? 0.9f : 0f;
            case ACT_STASIS: return 0f;
            case ACT_IGNITE: {
                if (t < IGNITE_AT) return 0f;
                float k = Mth.clamp((t - IGNITE_AT) / 18f, 0f, 1f); // 18-tick fade-in, flickering at first
                return t < IGNITE_AT + 14 && (int) t % 4 == 0 ? 0.05f : k;
            }
            case ACT_WAKE: {
                float k = Mth.clamp((t - 8f) / 22f, 0f, 1f);
                return t > 8f && t < 26f && (int) t % 5 == 0 ? 0.1f : k;
            }
            case ACT_DOWN: {
                // Flickers while fading out.
                return Mth.sin(t * 1.9f) > 0.3f ? Math.max(0f, 1f - t / 80f) : 0.1f;
            }
            case ACT_STUN: return Mth.sin(t * 1.3f) > 0.0f ? 0.9f : 0.35f;
        }
        // Every other action uses the phase: full brightness in phase 3, 0.9 before it.
        return phase() >= 3 ? 1f : 0.9f;
    }

    /** Power plus the extra glow while the blast charges, and full overdrive while it fires. */
    public float coreGlow(float partial) {
        // During the wind-up the glow adds up to 0.6 over 30 ticks on top of power; at t = 15 in
        // phase 1 that is 0.9 + 0.5 × 0.6 = 1.2, and past tick 22 a ±0.3 pulse is added.
        int a = action();
        float t = actionTime(partial);
        float base = power(partial);
        if (a == ACT_BLAST_WIND) return base + Mth.clamp(t / 30f, 0f, 1f) * 0.6f
                + (t > 22f ? 0.3f * Mth.sin(t * 2.5f) : 0f);
        if (a == ACT_BLAST) return 1.5f;
        return base;
    }

    @Override
    public void tick() {
        // Past this line the method runs only on the client; server behaviour lives in
        // customServerAiStep.
        super.tick();
        if (!level().isClientSide) return;
        int a = action();
        // Marks when the client first saw the new action so actionTime counts from that tick.
        if (a != clientAction) {
            clientAction = a;
            clientSince = tickCount;
        }
        boolean low = LowPerf.on();
        if (a == ACT_BLAST_WIND && !low) {
            Vec3 c = chest();
            for (int i = 0; i < 2; i++) {
                // Random points on a 1.6-block sphere around the core, each drifting inward at
                // 0.12 of its offset, so the embers converge on the chest.
                Vec3 o = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize().scale(1.6);
                level().addParticle(EMBER, c.x + o.x, c.y + o.y, c.z + o.z, -o.x * 0.12, -o.y * 0.12, -o.z * 0.12);
            }
        }
        // Sparks when stunned, downed or in phase 3; rarer on low settings.
        if ((a == ACT_STUN || a == ACT_DOWN || phase() >= 3) && random.nextInt(low ? 8 : 3) == 0) {
            level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                    getX() + random.nextGaussian() * 0.6, getY() + 1.5 + random.nextDouble() * 1.4,
                    getZ() + random.nextGaussian() * 0.6, random.nextGaussian() * 0.15, 0.15, random.nextGaussian() * 0.15);
        }
        if (a == ACT_DOWN && random.nextInt(4) == 0) {
            level().addParticle(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.7, getZ(), 0, 0.05, 0);
        }
        if (a == ACT_CHARGE && !low) {
            level().addParticle(ParticleTypes.CLOUD, getX(), getY() + 0.2, getZ(), 0, 0.02, 0);
        }
    }

    /**
     * Measures horizontal travel since the last AI tick and lets gait decide when a footstep sound
     * is due.
     */
    private void footfall(int a) {
        double x = getX(), z = getZ();
        if (Double.isNaN(gaitX)) { gaitX = x; gaitZ = z; }
        double d = Math.sqrt((x - gaitX) * (x - gaitX) + (z - gaitZ) * (z - gaitZ));
        gaitX = x; gaitZ = z;
        // Steps count only on the ground and in walking actions; during attacks the distance is
        // still recorded but no step plays.
        boolean on = onGround() && (a == ACT_IDLE || a == ACT_IGNITE || a == ACT_AWAKE);
        if (gait.step(d, on, getScale())) {
            level().playSound(null, getX(), getY() + 0.2, getZ(), UltronRegistry.STEP_STEEL.get(),
                    SoundSource.HOSTILE, 1.1f, 0.94f + random.nextFloat() * 0.1f);
        }
    }

    private void sound(SoundEvent snd, float vol, float pitch) {
        level().playSound(null, getX(), getY() + 1.5, getZ(), snd, SoundSource.HOSTILE, vol, pitch);
    }

    /**
     * Excludes spectators, creative players and players that Cutscenes reports as held, so none of
     * them are targeted or hit.
     */
    private boolean valid(Player p) {
        return p.isAlive() && !p.isSpectator() && !p.isCreative()
                && !(p instanceof net.minecraft.server.level.ServerPlayer sp && Cutscenes.isHeld(sp));
    }

    private LivingEntity pickTarget() {
        Player best = null;
        // Squared distances avoid square roots; a player must be strictly closer than 40 blocks,
        // and null is returned when none qualify.
        double bd = 40 * 40;
        for (Player p : level().players()) {
            double d = p.distanceToSqr(this);
            if (d < bd && valid(p)) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    private void faceTarget(float max) {
        // Same yaw maths as face(), aimed at the target and capped at max degrees per call; a
        // missing target leaves him unchanged.
        if (target == null) return;
        float want = (float) (Mth.atan2(target.getZ() - getZ(), target.getX() - getX()) * Mth.RAD_TO_DEG) - 90F;
        float yaw = Mth.approachDegrees(getYRot(), want, max);
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    private float hurtMult() {
        return phase() >= 3 ? 1.25f : phase() == 2 ? 1.1f : 1.0f;
    }

    /**
     * Applies melee damage scaled by phase and pushes the victim horizontally away from him;
     * invalid players, dead entities and himself are skipped.
     */
    private void hit(LivingEntity e, float dmg, double push, double lift) {
        if (e == this || !e.isAlive() || (e instanceof Player p && !valid(p))) return;
        // In the opening exchange blows are softened: 60% damage, never leaving
        // the target below 3 health, with a harder shove.
        if (brief) {
            // Dividing by hurtMult undoes the multiply at the hurt call. A 14-damage slam in phase
            // 2 on a 20-health target gives min(8.4, 17 / 1.1 = 15.45) = 8.4, dealt as 9.24; at
            // 3.3 health the cap is 0.27.
            dmg = Math.min(dmg * 0.6f, Math.max(0f, e.getHealth() - 3f) / hurtMult());
            push *= 1.5;
            lift += 0.15;
            // Below half a point no damage is dealt at all; the target is only shoved.
            if (dmg < 0.5f) {
                Vec3 d = e.position().subtract(position()).multiply(1, 0, 1);
                // A victim standing at his exact position is pushed along his facing instead of
                // along a zero vector.
                d = d.lengthSqr() < 1e-4 ? Vec3.directionFromRotation(0, yBodyRot) : d.normalize();
                e.push(d.x * push, lift, d.z * push); e.hurtMarked = true;
                return;
            }
        }
        // The shove is applied only when hurt reports damage, so invulnerable or blocking targets
        // are not pushed; hurtMarked sends the new velocity to clients.
        if (e.hurt(damageSources().mobAttack(this), dmg * hurtMult())) {
            Vec3 d = e.position().subtract(position()).multiply(1, 0, 1);
            d = d.lengthSqr() < 1e-4 ? Vec3.directionFromRotation(0, yBodyRot) : d.normalize();
            e.push(d.x * push, lift, d.z * push);
            e.hurtMarked = true;
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel level = (ServerLevel) level();
        actionTicks++;
        int a = action();
        footfall(a);
        if (home == null) home = position();
        // Guardians homed in the legacy lab are removed.
        if (BeyondSite.legacyLab(home.x, home.y + 0.5, home.z)
                && a != ACT_LEAVE) { bar.removeAllPlayers(); discard(); return; }
        // Stale story guardians, and non-story ones homed inside the construct lab, are removed.
        if (stale || (!story && ConstructSite.inLab(home.x, home.y + 0.5, home.z))) {
            bar.removeAllPlayers(); discard(); return;
        }

        // A pod guardian stays frozen and hidden from the bar, and returns before the dodge
        // cooldown or fight registration run.
        if (a == ACT_STASIS) {
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
            bar.removeAllPlayers();
            return;
        }
        // A scene drives him here; the bar stays hidden and his own AI does nothing.
        if (scripted) {
            bar.removeAllPlayers();
            if (a == ACT_ENOUGH || a == ACT_STASIS) getNavigation().stop();
            return;
        }

        if (dodgeCd > 0) dodgeCd--;

        // A dormant guardian stands still until wake() is called.
        if (a == ACT_DORMANT) {
            getNavigation().stop();
            if (!onGround() || actionTicks != 1) return;
            return;
        }

        // Every tick of any action except waiting renews the fight: in the lab around the arena
        // centre and height band, elsewhere within 40 blocks of home.
        boolean fighting = a != ACT_WAIT;
        if (fighting) {
            BossFights.Fight fight = inLab()
                    ? BossFights.keep(FIGHT, level, labCentre(), BeyondSite.arenaRadius()).height(BeyondSite.arenaY()[0], BeyondSite.arenaY()[1])
                    : BossFights.keep(FIGHT + "_" + getId(), level, home, 40);
            fight.boss(this);
        }
        bar.setProgress(getHealth() / getMaxHealth());
        // The bar stays hidden during the wake sequence and while waiting.
        updateBar(level, fighting && a != ACT_WAKE);

        // The downed sequence runs its own timer and skips targeting and attacks.
        if (a == ACT_DOWN) { down(level); return; }
        // Standing down or leaving: planted and handed to the exit routine.
        if (a == ACT_ENOUGH || a == ACT_LEAVE) {
            planted();
            UltronExit.tick(this, level);
            return;
        }

        if (a == ACT_WAKE) {
            if (actionTicks >= WAKE_TICKS) {
                act(ACT_ROAR);
                sound(ChronoRegistry.ROAR.get(), 3.0f, 0.9f);
                // Shakes the screen of every server player within 32 blocks as the roar starts.
                for (net.minecraft.server.level.ServerPlayer p : level.getEntitiesOfClass(
                        net.minecraft.server.level.ServerPlayer.class, getBoundingBox().inflate(32.0))) {
                    com.melmelix.cinema.ScreenFx.shake(p, 30, 0.6f);
                }
            }
            return;
        }
        if (a == ACT_ROAR) {
            // Picks and turns toward a target throughout the roar, 10 degrees per tick, before the
            // first attack after a cooldown of 20.
            target = pickTarget();
            faceTarget(10f);
            if (actionTicks >= ROAR_TICKS) {
                act(ACT_IDLE);
                cooldown = 20;
            }
            return;
        }
        if (a == ACT_STAGGER) {
            // The hurt sound and explosions play once, on the first stagger tick; the stagger ends
            // in a roar, higher pitched in phase 3.
            if (actionTicks == 1) {
                sound(ChronoRegistry.HURT.get(), 2.5f, 0.6f);
                level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 1.6, getZ(), 3, 0.5, 0.5, 0.5, 0.0);
            }
            if (actionTicks >= STAGGER_TICKS) {
                act(ACT_ROAR);
                sound(ChronoRegistry.ROAR.get(), 3.0f, phase() >= 3 ? 1.1f : 0.95f);
            }
            return;
        }

        // Retargets every 10 ticks, or at once when the target is gone.
        if (tickCount % 10 == 0 || target == null || !target.isAlive()) {
            target = pickTarget();
        }
        if (target == null) {
            if (a == ACT_WAIT) return;
            // After 201 consecutive targetless ticks he heals fully, drops to phase 1 and base
            // speed, teleports home and waits; act(ACT_WAIT) then stops the count, since waiting
            // returns early above.
            if (++lonely > 200) {
                setHealth(getMaxHealth());
                entityData.set(PHASE, 1);
                getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.24);
                getNavigation().stop();
                teleportTo(home.x, home.y, home.z);
                act(ACT_WAIT);
                endFight();
                bar.removeAllPlayers();
            }
            getNavigation().stop();
            return;
        }
        lonely = 0;

        if (a == ACT_WAIT) {
            // A waiting guardian wakes once its target comes within 22 blocks.
            if (distanceToSqr(target) < 22 * 22) wake();
            return;
        }

        double d = distanceTo(target);
        switch (a) {
            case ACT_IDLE: {
                faceTarget(8f);
                getLookControl().setLookAt(target, 30f, 30f);
                // Chases until within 3.2 blocks, faster in phase 3; the attack is picked when the
                // cooldown runs out.
                if (d > 3.2) {
                    getNavigation().moveTo(target, phase() >= 3 ? 1.35 : 1.1);
                } else {
                    getNavigation().stop();
                }
                if (--cooldown <= 0) choose(d);
                break;
            }
            case ACT_SLAM_WIND: {
                planted();
                faceTarget(4f);
                // Draws the slam radius on the ground every third wind-up tick as a warning.
                if (actionTicks % 3 == 0) ring(level, position(), SLAM_R, MARK, 24);
                if (actionTicks >= SLAM_WIND) act(ACT_SLAM);
                break;
            }
            case ACT_SLAM: {
                planted();
                // Damage lands on the third tick; victims must be within 6 blocks of his feet and
                // less than 2.5 blocks above them.
                if (actionTicks == 3) {
                    sound(ChronoRegistry.SLAM.get(), 3.0f, 0.8f);
                    shockwave(level, position(), SLAM_R);
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            getBoundingBox().inflate(SLAM_R, 2, SLAM_R))) {
                        if (e.distanceTo(this) <= SLAM_R + 0.5 && e.getY() < getY() + 2.5) {
                            hit(e, SLAM_DMG, 1.6, 0.7);
                        }
                    }
                }
                if (actionTicks >= SLAM_TICKS) recover(phase() >= 3 ? 14 : 24);
                break;
            }
            case ACT_SWIPE: {
                planted();
                faceTarget(10f);
                // Two strikes, at ticks 7 and 13, in a box 2 blocks ahead; nothing records hits
                // here, so one entity can take both.
                if (actionTicks == 7 || actionTicks == 13) {
                    sound(ChronoRegistry.CHARGE.get(), 1.0f, 1.6f);
                    Vec3 f = Vec3.directionFromRotation(0, yBodyRot);
                    Vec3 c = position().add(f.scale(2.0)).add(0, 1.2, 0);
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(c, c).inflate(2.2, 1.6, 2.2))) {
                        hit(e, SWIPE_DMG, 0.9, 0.25);
                    }
                    // Sweep particle at the strike point.
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                            c.x, c.y, c.z, 1, 0, 0, 0, 0);
                }
                if (actionTicks >= SWIPE_TICKS) recover(phase() >= 3 ? 8 : 16);
                break;
            }
            case ACT_CHARGE_WIND: {
                planted();
                faceTarget(12f);
                if (actionTicks >= CHARGE_WIND) {
                    // Direction and hit set are fixed as the charge begins.
                    chargeDir = Vec3.directionFromRotation(0, yBodyRot);
                    chargeHit.clear();
                    act(ACT_CHARGE);
                    sound(ChronoRegistry.CHARGE.get(), 2.5f, 0.8f);
                }
                break;
            }
            case ACT_CHARGE: {
                double speed = phase() >= 3 ? 1.05 : 0.85;
                // Horizontal velocity is overwritten each tick while the vertical part is kept so
                // gravity still applies; hurtMarked sends it to clients.
                setDeltaMovement(chargeDir.x * speed, getDeltaMovement().y, chargeDir.z * speed);
                hurtMarked = true;
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.6))) {
                    // add returns false for an id already in the set, so each entity takes at most
                    // one charge hit.
                    if (e != this && chargeHit.add(e.getId())) {
                        hit(e, CHARGE_DMG, 2.4, 0.55);
                    }
                }
                if (tickCount % 4 == 0) sound(ChronoRegistry.STEP.get(), 1.6f, 1.1f);
                // Collisions in the first three ticks are ignored so a charge that starts against
                // a wall does not stun him at once.
                if (horizontalCollision && actionTicks > 3) {
                    act(ACT_STUN);
                    sound(ChronoRegistry.CLANG.get(), 3.0f, 0.7f);
                    level.sendParticles(ParticleTypes.EXPLOSION,
                            getX() + chargeDir.x * 1.2, getY() + 1.6, getZ() + chargeDir.z * 1.2, 2, 0.3, 0.3, 0.3, 0.0);
                    for (net.minecraft.server.level.ServerPlayer p : level.getEntitiesOfClass(
                            net.minecraft.server.level.ServerPlayer.class, getBoundingBox().inflate(20.0))) {
                        com.melmelix.cinema.ScreenFx.shake(p, 14, 0.5f);
                    }
                } else if (actionTicks >= CHARGE_MAX) {
                    recover(18);
                }
                break;
            }
            case ACT_STUN: {
                planted();
                if (actionTicks >= STUN_TICKS) recover(10);
                break;
            }
            case ACT_BLAST_WIND: {
                planted();
                faceTarget(6f);
                if (actionTicks == 1) sound(ChronoRegistry.BLAST_UP.get(), 2.5f, 1.0f);
                if (actionTicks >= BLAST_WIND) {
                    act(ACT_BLAST);
                    // The sweep is centred on the target's bearing; the pitch is set once, aiming
                    // from the chest to 0.9 above the target's feet, with the full distance d (at
                    // least 1) as the run.
                    float yaw = (float) (Mth.atan2(target.getZ() - getZ(), target.getX() - getX()) * Mth.RAD_TO_DEG) - 90;
                    beamFrom = yaw - 32;
                    beamTo = yaw + 32;
                    if (random.nextBoolean()) {
                        float t = beamFrom; beamFrom = beamTo; beamTo = t;
                    }
                    Vec3 c = chest();
                    double dy = (target.getY() + 0.9) - c.y;
                    // Negated because positive pitch looks downward.
                    entityData.set(BEAM_PITCH, (float) (-Mth.atan2(dy, Math.max(1, d)) * Mth.RAD_TO_DEG));
                }
                break;
            }
            case ACT_BLAST: {
                planted();
                if (phase() == 1) {
                    // Phase 1 fires no beam; bolts go out at ticks 1, 10, 19 and 28 (all below
                    // 30).
                    faceTarget(8f);
                    if (actionTicks % 9 == 1 && actionTicks < BLAST_TICKS - 12) bolt(level);
                } else {
                    // The sweep spans the first 36 ticks and holds its last yaw for the final 6;
                    // at tick 18, t = 0.5, he faces the target's bearing. rotLerp takes the
                    // shorter way round.
                    float t = Mth.clamp(actionTicks / (float) (BLAST_TICKS - 6), 0f, 1f);
                    float yaw = Mth.rotLerp(t, beamFrom, beamTo);
                    entityData.set(BEAM_YAW, yaw);
                    setYRot(yaw);
                    yBodyRot = yaw;
                    yHeadRot = yaw;
                    if (actionTicks == 1) sound(ChronoRegistry.BLAST.get(), 3.0f, 0.8f);
                    beam(level, yaw, beamPitch());
                    // Phase 3 adds bolts at ticks 6, 18, 30 and 42, the last one on the same tick
                    // the blast ends.
                    if (phase() >= 3 && actionTicks % 12 == 6) bolt(level);
                }
                if (actionTicks >= BLAST_TICKS) recover(phase() >= 3 ? 20 : 30);
                break;
            }
            case ACT_QUAKE_WIND: {
                planted();
                if (actionTicks % 4 == 0) {
                    // Dust marks around his feet every fourth tick warn of the quake.
                    level.sendParticles(MARK, getX(), getY() + 0.1, getZ(), 12, 1.5, 0.05, 1.5, 0.0);
                }
                if (actionTicks >= QUAKE_WIND) {
                    act(ACT_QUAKE);
                    chargeHit.clear();
                    sound(ChronoRegistry.SLAM.get(), 3.5f, 0.6f);
                    for (net.minecraft.server.level.ServerPlayer p : level.getEntitiesOfClass(
                            net.minecraft.server.level.ServerPlayer.class, getBoundingBox().inflate(30.0))) {
                        com.melmelix.cinema.ScreenFx.shake(p, 26, 0.8f);
                    }
                }
                break;
            }
            case ACT_QUAKE: {
                planted();
                // Expanding shockwave ring; blocks are left untouched.
                int t = actionTicks;
                // At tick 17 the ring radius is 1 + 17 × 15 / 34 = 8.5, and it carries 42 dust
                // points.
                double r = 1.0 + t * (QUAKE_R / (double) QUAKE_TICKS);
                ring(level, position(), r, EMBER, (int) (r * 5));
                if (t % 2 == 0) shockwaveRing(level, r);
                // Each entity is hit at most once per quake.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        getBoundingBox().inflate(r + 1, 2, r + 1))) {
                    double ed = Math.hypot(e.getX() - getX(), e.getZ() - getZ());
                    // Only grounded entities within 0.9 of the ring's radius and less than 1.2
                    // above his feet are hit, so jumping over the ring avoids it.
                    if (Math.abs(ed - r) < 0.9 && e.onGround() && e.getY() < getY() + 1.2
                            && chargeHit.add(e.getId())) {
                        hit(e, QUAKE_DMG, 0.6, 0.9);
                    }
                }
                if (actionTicks >= QUAKE_TICKS) {
                    // The set is cleared here, and again when the next charge or quake starts.
                    chargeHit.clear();
                    recover(18);
                }
                break;
            }
            default:
                act(ACT_IDLE);
                break;
        }
    }

    /**
     * Stops pathing; velocity is left to physics.
     */
    void planted() {
        getNavigation().stop();
    }

    private void recover(int cd) {
        act(ACT_IDLE);
        // Cooldown is cd plus 0 to 9 random ticks, so recover(18) idles 18 to 27 ticks before the
        // next choice.
        cooldown = cd + random.nextInt(10);
    }

    /**
     * Bands by distance: under 3.6 a slam one time in three, otherwise a swipe; under 7 a slam or
     * a charge, with a quake one time in three in phase 3; farther, a charge one time in three,
     * otherwise a blast (phase 3 splits four ways and adds the quake).
     */
    private void choose(double d) {
        int ph = phase();
        int move;
        if (d < 3.6) {
            move = random.nextInt(3) == 0 ? ACT_SLAM_WIND : ACT_SWIPE;
        } else if (d < 7.0) {
            move = ph >= 3 && random.nextInt(3) == 0 ? ACT_QUAKE_WIND
                    : random.nextBoolean() ? ACT_SLAM_WIND : ACT_CHARGE_WIND;
        } else {
            int r = random.nextInt(ph >= 3 ? 4 : 3);
            move = r == 0 ? ACT_CHARGE_WIND : r == 3 ? ACT_QUAKE_WIND : ACT_BLAST_WIND;
        }
        // A repeated move other than the swipe is swapped half the time: a repeated blast becomes
        // a charge, any other repeat becomes a blast.
        if (move == lastMove && move != ACT_SWIPE && random.nextBoolean()) {
            move = move == ACT_BLAST_WIND ? ACT_CHARGE_WIND : ACT_BLAST_WIND;
        }
        lastMove = move;
        if (move == ACT_SLAM_WIND) sound(ChronoRegistry.CHARGE.get(), 1.5f, 0.6f);
        act(move);
    }

    /* ---- Attack effects ---- */

    private void ring(ServerLevel level, Vec3 c, double r, DustParticleOptions dust, int n) {
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2 / n;
            level.sendParticles(dust, c.x + Math.cos(ang) * r, c.y + 0.15, c.z + Math.sin(ang) * r,
                    1, 0, 0, 0, 0);
        }
    }

    // Visual only: block debris particles, an explosion and screen shake.
    private void shockwave(ServerLevel level, Vec3 c, double r) {
        // 28 spokes, sampled every 1.6 blocks from 1.5 outward; with SLAM_R 5.5 the samples fall
        // at 1.5, 3.1 and 4.7. Debris takes the texture of the block under each sample, and air
        // gives none.
        for (int i = 0; i < 28; i++) {
            double ang = i * Math.PI * 2 / 28;
            for (double rr = 1.5; rr <= r; rr += 1.6) {
                double x = c.x + Math.cos(ang) * rr;
                double z = c.z + Math.sin(ang) * rr;
                BlockState state = level.getBlockState(BlockPos.containing(x, c.y - 0.5, z));
                if (state.isAir()) continue;
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        x, c.y + 0.1, z, 2, 0.2, 0.1, 0.2, 0.1);
            }
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 0.3, c.z, 1, 0, 0, 0, 0);
        for (net.minecraft.server.level.ServerPlayer p : level.getEntitiesOfClass(
                net.minecraft.server.level.ServerPlayer.class, getBoundingBox().inflate(24.0))) {
            com.melmelix.cinema.ScreenFx.shake(p, 16, 0.6f);
        }
    }

    // Block debris along the quake ring; visual only.
    private void shockwaveRing(ServerLevel level, double r) {
        // About three debris points per block of radius, sampled from the block under each point.
        int n = (int) (r * 3);
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2 / n;
            double x = getX() + Math.cos(ang) * r;
            double z = getZ() + Math.sin(ang) * r;
            BlockState state = level.getBlockState(BlockPos.containing(x, getY() - 0.5, z));
            if (state.isAir()) continue;
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    x, getY() + 0.1, z, 1, 0.1, 0.2, 0.1, 0.15);
        }
    }

    /**
     * Aims at the target's middle, led by six ticks of its current velocity, and launches at 0.9
     * blocks per tick from the chest; a failed create fires nothing.
     */
    private void bolt(ServerLevel level) {
        if (target == null) return;
        GuardianBolt shot = ChronoRegistry.BOLT.get().create(level);
        if (shot == null) return;
        Vec3 c = chest();
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0)
                .add(target.getDeltaMovement().scale(6.0));
        shot.launch(this, c, to.subtract(c).normalize().scale(0.9), target);
        level.addFreshEntity(shot);
        sound(ChronoRegistry.BLAST.get(), 1.8f, 1.4f);
    }

    /**
     * The beam reaches 36 blocks unless a colliding block stops it first; fluids do not. Impact
     * embers show every second tick and damage is checked every third.
     */
    private void beam(ServerLevel level, float yaw, float pitch) {
        Vec3 from = chest();
        Vec3 dir = Vec3.directionFromRotation(pitch, yaw);
        Vec3 far = from.add(dir.scale(36));
        HitResult hr = level.clip(new ClipContext(from, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        Vec3 end = hr.getType() == HitResult.Type.MISS ? far : hr.getLocation();
        if (actionTicks % 2 == 0) {
            level.sendParticles(EMBER_HOT, end.x, end.y, end.z, 2, 0.2, 0.2, 0.2, 0.0);
            level.sendParticles(EMBER, end.x, end.y, end.z, 4, 0.3, 0.3, 0.3, 0.0);
        }
        if (actionTicks % 3 != 0) return;
        AABB box = new AABB(from, end).inflate(1.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, other -> other != this)) {
            Vec3 p = e.position().add(0, e.getBbHeight() * 0.5, 0);
            Vec3 ab = end.subtract(from);
            // Projects the entity's middle onto the beam segment and clamps it to the ends; a
            // target past the far end is measured from the end point.
            double t = Mth.clamp(p.subtract(from).dot(ab) / Math.max(1e-6, ab.lengthSqr()), 0, 1);
            // The hit width is 0.9 plus half the entity's width; fire is set for 2 seconds only
            // when the damage is accepted.
            if (from.add(ab.scale(t)).distanceTo(p) < 0.9 + e.getBbWidth() * 0.5
                    && e.hurt(damageSources().indirectMagic(this, this), BEAM_DMG * hurtMult())) {
                e.igniteForSeconds(2);
            }
        }
    }

    /* ---- Combat state ---- */

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Once allowDeath is set, damage goes straight to the vanilla handler.
        if (allowDeath) return super.hurt(source, amount);
        int a = action();
        // These actions and scripted control make him immune to all damage.
        if (a == ACT_DORMANT || a == ACT_WAKE || a == ACT_DOWN || a == ACT_WAIT
                || a == ACT_ENOUGH || a == ACT_LEAVE || a == ACT_STASIS || a == ACT_IGNITE || scripted) return false;
        // Opening exchange: each hit only chips him, never below 62% health;
        // while idle or stunned he may sidestep the blow instead.
        if (brief) {
            // Runs only on the server; damage then only chips him, never taking him below 62%, and
            // returns before phase changes.
            if (level() instanceof ServerLevel sl) {
                briefHits++;
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 1.6, getZ(),
                        10, 0.5, 0.7, 0.5, 0.15);
                sl.sendParticles(EMBER_HOT, getX(), getY() + 1.6, getZ(), 6, 0.5, 0.7, 0.5, 0.0);
                sound(ChronoRegistry.HURT.get(), 1.2f, 1.5f + random.nextFloat() * 0.3f);
                // When idle or stunned with no dodge cooldown, 40% of hits trigger a sidestep; if
                // no spot is found the hit still chips.
                if (dodgeCd <= 0 && (a == ACT_IDLE || a == ACT_STUN) && random.nextFloat() < 0.4f
                        && sidestep(sl, source)) return false;
                // Only 12% of the damage applies: with 800 max health a 20-damage hit removes 2.4,
                // and health never drops below 496.
                float left = getHealth() - amount * 0.12f;
                setHealth(Math.max(getMaxHealth() * 0.62f, left));
                if (source.getEntity() instanceof Player p) setLastHurtByPlayer(p);
                return true;
            }
        }
        // Fall and drowning damage are ignored outside the brief exchange.
        if (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypeTags.IS_DROWNING)) return false;
        if (a == ACT_STUN) amount *= 1.5f;

        // In the lab he stands down once, at half health.
        if (!enough && inLab() && getHealth() - amount <= getMaxHealth() * 0.5f) {
            enough = true;
            setHealth(getMaxHealth() * 0.5f);
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
            act(ACT_ENOUGH);
            if (source.getEntity() instanceof Player p) setLastHurtByPlayer(p);
            return true;
        }
        // Lethal damage leaves him at 1 health and starts the downed sequence.
        if (!allowDeath && getHealth() - amount <= 1.0f) {
            setHealth(1.0f);
            act(ACT_DOWN);
            sound(ChronoRegistry.DEATH.get(), 3.0f, 0.8f);
            if (source.getEntity() instanceof Player p) setLastHurtByPlayer(p);
            return true;
        }

        boolean r = super.hurt(source, amount);
        if (r && level() instanceof ServerLevel) {
            float frac = getHealth() / getMaxHealth();
            // A result of 500 / 800 = 0.625 gives phase 2. The phase only rises here; the lonely
            // reset and loading are what return it to 1, and each rise staggers him and sets his
            // speed.
            int want = frac < 0.33f ? 3 : frac < 0.66f ? 2 : 1;
            if (want > phase()) {
                entityData.set(PHASE, want);
                getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(want >= 3 ? 0.30 : 0.26);
                act(ACT_STAGGER);
            } else if (random.nextInt(6) == 0) {
                sound(ChronoRegistry.HURT.get(), 1.4f, 0.8f + random.nextFloat() * 0.3f);
            }
        }
        return r;
    }

    /** Teleports him sideways across the attacker's line and counters.
     *  Returns false if there is no attacker or no clear spot with ground below. */
    private boolean sidestep(ServerLevel level, DamageSource source) {
        net.minecraft.world.entity.Entity from = source.getEntity();
        if (from == null) return false;
        Vec3 to = from.position().subtract(position()).multiply(1, 0, 1);
        if (to.lengthSqr() < 1e-4) return false;
        to = to.normalize();
        Vec3 side = new Vec3(-to.z, 0, to.x).scale(random.nextBoolean() ? 3.2 : -3.2);
        for (int i = 0; i < 2; i++) {
            Vec3 at = position().add(i == 0 ? side : side.scale(-1));
            AABB box = getBoundingBox().move(at.subtract(position()));
            if (level.noCollision(this, box) && !level.noCollision(this, box.move(0, -1.2, 0))) {
                level.sendParticles(EMBER, getX(), getY() + 1.4, getZ(), 14, 0.4, 0.8, 0.4, 0.0);
                teleportTo(at.x, at.y, at.z);
                level.sendParticles(EMBER_HOT, at.x, at.y + 1.4, at.z, 10, 0.4, 0.8, 0.4, 0.0);
                sound(ChronoRegistry.CHARGE.get(), 1.4f, 1.7f);
                dodgeCd = 50;
                // Counter: swipe if close, otherwise wind up a charge.
                if (from instanceof LivingEntity le) {
                    target = le;
                    faceTarget(180f);
                    act(distanceTo(le) < 4.5 ? ACT_SWIPE : ACT_CHARGE_WIND);
                }
                return true;
            }
        }
        return false;
    }

    /** Downed sequence: explosions, then he is killed for real, credited to a player where possible. */
    private void down(ServerLevel level) {
        getNavigation().stop();
        if (actionTicks % 6 == 0) {
            level.sendParticles(ParticleTypes.EXPLOSION,
                    getX() + random.nextGaussian(), getY() + 1.0 + random.nextDouble() * 2.0,
                    getZ() + random.nextGaussian(), 1, 0, 0, 0, 0);
            sound(ChronoRegistry.CLANG.get(), 1.0f, 1.2f + random.nextFloat() * 0.4f);
        }
        if (actionTicks >= DOWN_TICKS) {
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY() + 1.5, getZ(), 1, 0, 0, 0, 0);
            sound(ChronoRegistry.SLAM.get(), 3.0f, 0.5f);
            endFight();
            bar.removeAllPlayers();
            Chronopolis.guardianDown(level, this);
            // allowDeath is set before the hurt call so the override passes the blow straight to
            // the vanilla handler; kill() follows if the blow did not kill him.
            allowDeath = true;
            // Credit goes to the last attacker if it was a player, otherwise to the nearest player
            // within 48 blocks, and to a generic kill if neither exists.
            Player killer = getLastHurtByMob() instanceof Player p ? p
                    : level.getNearestPlayer(this, 48.0);
            hurt(killer != null ? damageSources().playerAttack(killer) : damageSources().genericKill(),
                    Float.MAX_VALUE);
            if (isAlive()) kill();
        }
    }

    @Override
    protected void tickDeath() {
        // Removes the body on the server after 2 ticks instead of the vanilla 20-tick death
        // animation.
        if (++deathTime >= 2 && !level().isClientSide()) {
            remove(RemovalReason.KILLED);
        }
    }

    /** Shows the bar to players within 48 blocks; in the lab, only to those inside the arena. */
    private void updateBar(ServerLevel level, boolean show) {
        // Runs every AI tick, adding and removing players one by one so the bar follows who is
        // near.
        if (!show) { bar.removeAllPlayers(); return; }
        for (net.minecraft.server.level.ServerPlayer p : level.players()) {
            boolean near = p.distanceToSqr(this) < 48 * 48
                    && (!inLab() || BeyondSite.inArena(p.getX(), p.getY(), p.getZ()));
            if (near && !bar.getPlayers().contains(p)) bar.addPlayer(p);
            else if (!near && bar.getPlayers().contains(p)) bar.removePlayer(p);
        }
    }

    /**
     * The lab and story flags are the same field, so every story guardian counts as in the lab.
     */
    public boolean inLab() { return story; }

    private void endFight() {
        // Uses the same key choice as the AI step, so the fight it ends is the one registered.
        BossFights.end(inLab() ? FIGHT : FIGHT + "_" + getId());
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, SpawnGroupData data) {
        // Spawns from anything but an event start waiting, waking only when a player comes within
        // 22 blocks; event spawns stay dormant until wake() is called.
        if (reason != MobSpawnType.EVENT) entityData.set(ACTION, ACT_WAIT);
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /** Centre of the lab arena. */
    static Vec3 labCentre() {
        // The array holds x, y and z in that order.
        double[] c = BeyondSite.arenaCentre();
        return new Vec3(c[0], c[1], c[2]);
    }

    /**
     * Never despawns with distance, in line with the persistence set in the constructor.
     */
    @Override public boolean removeWhenFarAway(double dist) { return false; }

    @Override
    public boolean isPushable() { return false; }

    /**
     * Left empty so he never shoves the entities he touches.
     */
    @Override
    protected void doPush(Entity e) { }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        // Null silences the default hurt and death sounds; he plays his own through sound()
        // instead.
        return null;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return null;
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer p) {
        super.stopSeenByPlayer(p);
        // A player who stops tracking him is removed from the bar at once rather than on the next
        // updateBar.
        bar.removePlayer(p);
    }

    @Override
    public void remove(RemovalReason reason) {
        bar.removeAllPlayers();
        super.remove(reason);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The action itself is not saved; only a stasis flag is, which is what loading needs to
        // restore a pod.
        tag.putInt("Phase", phase());
        tag.putBoolean("Story", story);
        tag.putBoolean("Stasis", action() == ACT_STASIS);
        if (home != null) {
            tag.putDouble("HomeX", home.x);
            tag.putDouble("HomeY", home.y);
            tag.putDouble("HomeZ", home.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A loaded guardian restarts waiting, at phase 1 and full health.
        enough = false;
        entityData.set(PHASE, 1);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.24);
        entityData.set(ACTION, ACT_WAIT);
        // Story guardians come back only as stasis pods; any other story guardian is stale.
        story = tag.getBoolean("Story");
        scripted = false;
        brief = false;
        if (story) {
            // A story guardian saved outside a pod is marked stale and discarded on its first AI
            // tick.
            if (tag.getBoolean("Stasis")) entityData.set(ACTION, ACT_STASIS);
            else stale = true;
        }
        setHealth(getMaxHealth());
        if (tag.contains("HomeX")) {
            home = new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ"));
            // Loading moves him to his saved home, so wherever he was saved, he reappears there.
            setPos(home.x, home.y, home.z);
        }
    }
}
