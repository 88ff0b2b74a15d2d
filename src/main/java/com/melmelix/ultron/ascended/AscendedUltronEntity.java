package com.melmelix.ultron.ascended;

import com.melmelix.bossfight.BossDefense;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.bossfight.Slayable;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.client.LowPerf;
import com.melmelix.npc.Dialogue;
import com.melmelix.ultron.UltronClash;
import com.melmelix.ultron.UltronScaling;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ultron Ascended, the final boss. Has no vanilla goals; a {@link Brain}
 * drives each phase from {@link #customServerAiStep}.
 */
public class AscendedUltronEntity extends Monster implements Slayable, UltronClash.Clasher {

    public static final float WIDTH = 0.9f, HEIGHT = 2.35f, EYE = 2.1f;
    public static final double CHEST_Y = 1.5;
    public static final double BROW_Y = 2.25;

    public static final int FORM_DEPTHS = 0;
    public static final int FORM_FINALE = 1;

    /* ===== actions ===== */
    public static final int A_IDLE = 0, A_INTRO = 1, A_GLIDE = 2, A_DRIFT_L = 3, A_DRIFT_R = 4;
    public static final int A_STAGGER = 5, A_FLINCH = 6;
    public static final int A_BEHOLD = 7, A_WAIT = 8;
    public static final int A_LANCE_WIND = 10, A_LANCE = 11;
    public static final int A_TK_RAISE = 12, A_TK_HOLD = 13, A_TK_THROW = 14;
    public static final int A_SPLIT = 15, A_VISION = 16, A_PHASE = 17;
    public static final int A_STRIKE_WIND = 18, A_STRIKE_A = 19, A_STRIKE_B = 20, A_STRIKE_C = 21;
    public static final int A_WELL = 22;
    public static final int A_PULSE_WIND = 23, A_PULSE = 24;
    public static final int A_DIVE_WIND = 25, A_DIVE = 26, A_LAND = 27;
    public static final int A_DRAIN = 30, A_COMPRESS = 31, A_RELEASE = 32;
    public static final int A_AWAKENED = 33, A_AWARE = 34, A_SEIZED = 35, A_RISE = 36;
    public static final int A_CROWN = 40, A_RINGS = 41;
    public static final int A_OMEGA_WIND = 42, A_OMEGA = 43;
    public static final int A_METEOR_LIFT = 44, A_METEOR_THROW = 45;
    public static final int A_BLADE_WIND = 46, A_BLADE_1 = 47, A_BLADE_2 = 48, A_BLADE_3 = 49;
    public static final int A_KNEEL = 50, A_FALL = 51;
    public static final int A_NOVA_WIND = 52, A_NOVA = 53;
    public static final int A_HUSK = 54;

    /** Clash actions ({@link AscClash}). */
    public static final int A_CLASH_WIND = 60, A_CLASH_LOCK = 61, A_CLASH_BEAM = 62;
    public static final int A_CLASH_RUSH = 63, A_CLASH_WIN = 64, A_CLASH_REEL = 65;
    public static final int A_CLASH_SURGE = 66, A_CLASH_SLIP = 67;

    /* ===== beam ===== */
    public static final int BEAM_NONE = 0, BEAM_LANCE = 1, BEAM_OMEGA = 2, BEAM_SPOKES = 3;

    /* ===== flags (synched bitfield) ===== */
    public static final int F_PHASED = 1, F_HANDED = 2;
    public static final int F_AWAKENED = 16;
    public static final int F_SHIELD = 32;     // shield raised toward shieldYaw()
    public static final int F_CRACKED = 64;    // cracks showing (client particles)

    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(AscendedUltronEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FORM = SynchedEntityData.defineId(AscendedUltronEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(AscendedUltronEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FLAGS = SynchedEntityData.defineId(AscendedUltronEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BEAM = SynchedEntityData.defineId(AscendedUltronEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BEAM_N = SynchedEntityData.defineId(AscendedUltronEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> BEAM_YAW = SynchedEntityData.defineId(AscendedUltronEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BEAM_PITCH = SynchedEntityData.defineId(AscendedUltronEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> POWER = SynchedEntityData.defineId(AscendedUltronEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SHIELD_YAW = SynchedEntityData.defineId(AscendedUltronEntity.class, EntityDataSerializers.FLOAT);
    /** Low byte = clash kind (0 none); bits 8+ = beat. */
    private static final EntityDataAccessor<Integer> CLASH = SynchedEntityData.defineId(AscendedUltronEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CLASH_WITH = SynchedEntityData.defineId(AscendedUltronEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> CLASH_METER = SynchedEntityData.defineId(AscendedUltronEntity.class, EntityDataSerializers.FLOAT);

    // particle colours
    public static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1f, 0.82f, 0.3f), 1.4f);
    public static final DustParticleOptions PALE = new DustParticleOptions(new Vector3f(1f, 0.95f, 0.75f), 1f);

    /** Drives one phase of the fight. */
    public interface Brain {
        /** Runs every server tick while this brain is active. */
        void tick(ServerLevel level);
        /** Health floor as a fraction of max health. */
        float floor();
        /** Called when a hit would take him down to the floor. */
        void threshold(ServerLevel level);
        /** True while hits must be ignored. */
        default boolean untouchable() { return false; }
        /** Multiplier on incoming damage. */
        default float vulnerability() { return 1f; }
        /** Called after a hit lands. */
        default void struck(ServerLevel level, DamageSource src, float amount) {}
        /** Handles a slay request; returns whether it was taken. */
        default boolean slay(ServerLevel level) { return false; }
        /** Called when the fight ends or the boss is removed. */
        void stop(ServerLevel level);
        /** Lang key for the boss bar name. */
        String barKey();
        /** Boss bar progress, 0..1. */
        float barProgress();
    }

    private final TintedBossEvent bar = new TintedBossEvent(
            Component.translatable("entity.melmelix.ultron_ascended"),
            BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_20)
            .palette(AscendedRegistry.PALETTE);

    @Nullable Brain brain;
    public final Adapt adapt = new Adapt(this);
    public final GroupTactics group = new GroupTactics(this);
    public final AscClash clash = new AscClash(this);
    /** Ticks during which incoming damage is raised. */
    private int openTicks;

    /** Max health for a single fighter, before group scaling. */
    public float soloHealth = 1600;
    /** Scale the SCALE attribute eases toward each server tick. */
    private float growTo = 1f;
    private int lastCount = 1;

    /* ===== runtime ===== */
    public Vec3 centre = Vec3.ZERO;       // arena centre
    public double radius = 30;
    public double floorY;                  // arena floor height
    public double ceilingY;
    /** Fight id for {@link BossFights}. */
    public String fightId = "ultron_ascended";
    private int actionTicks;
    private LivingEntity target;
    private boolean scripted;
    private boolean lethal;               // set while lethal damage is applied
    /** Health lost recently; decays over time and limits how fast health can drop. */
    private float lostLately;
    private int handedTicks = -1;         // counts ticks once handed off
    private final List<double[]> shocks = new ArrayList<>();   // ring hazards {x,y,z,born,dur,maxR,h,dmg}
    private final List<Set<Integer>> shockHit = new ArrayList<>();
    private final List<double[]> blasts = new ArrayList<>();   // delayed point blasts
    private final List<Entity> helpers = new ArrayList<>();
    private int clientAction = -1, clientSince;
    @Nullable private Vec3 actorTo;
    @Nullable private Vec3 actorFace;
    @Nullable private Vec3 actorBeamAt;
    private double actorSpeed;
    private boolean posed;                // a cutscene has claimed his pose

    public AscendedUltronEntity(EntityType<? extends AscendedUltronEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setNoGravity(true);
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1600)
                .add(Attributes.ARMOR, 16).add(Attributes.ARMOR_TOUGHNESS, 10)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FLYING_SPEED, 0.60)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 96)
                .add(Attributes.ATTACK_DAMAGE, 12)
                .add(Attributes.SAFE_FALL_DISTANCE, 512);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, A_WAIT);
        builder.define(FORM, FORM_DEPTHS);
        builder.define(PHASE, 1);
        builder.define(FLAGS, 0);
        builder.define(BEAM, BEAM_NONE);
        builder.define(BEAM_N, 0);
        builder.define(BEAM_YAW, 0f);
        builder.define(BEAM_PITCH, 0f);
        builder.define(POWER, 1f);
        builder.define(SHIELD_YAW, 0f);
        builder.define(CLASH, 0);
        builder.define(CLASH_WITH, 0);
        builder.define(CLASH_METER, 0f);
    }

    @Override protected void registerGoals() { /* no goals; driven by customServerAiStep */ }

    /* ===== state accessors ===== */

    public int action() { return entityData.get(ACTION); }
    public int form() { return entityData.get(FORM); }
    public void form(int f) { entityData.set(FORM, f); }
    public int phase() { return entityData.get(PHASE); }
    public void phase(int p) { entityData.set(PHASE, p); }
    public boolean flag(int f) { return (entityData.get(FLAGS) & f) != 0; }
    public void flag(int f, boolean on) {
        int v = entityData.get(FLAGS);
        entityData.set(FLAGS, on ? v | f : v & ~f);
    }
    public int beam() { return entityData.get(BEAM); }
    public int beamCount() { return entityData.get(BEAM_N); }
    public float beamYaw() { return entityData.get(BEAM_YAW); }
    public float beamPitch() { return entityData.get(BEAM_PITCH); }
    public void beam(int kind, int n, float yaw, float pitch) {
        entityData.set(BEAM, kind); entityData.set(BEAM_N, n);
        entityData.set(BEAM_YAW, yaw); entityData.set(BEAM_PITCH, pitch);
    }
    public float power() { return entityData.get(POWER); }
    public void power(float p) { entityData.set(POWER, p); }

    public void act(int a) {
        entityData.set(ACTION, a);
        // actionTicks restarts even when the same action is set again. actorPose checks for an
        // unchanged action first, to avoid resetting a running pose.
        actionTicks = 0;
        // Any action change drops the beam, except for the three actions that keep one alive. A
        // beam set before act() for any other action is cleared.
        if (a != A_LANCE && a != A_OMEGA && a != A_RINGS && beam() != BEAM_NONE) {
            entityData.set(BEAM, BEAM_NONE);
        }
    }

    public int actionTicks() { return actionTicks; }
    /** Client-side action clock including the current tick's partial. */
    public float actionTime(float partial) { return tickCount - clientSince + partial; }
    @Nullable public LivingEntity target() { return target; }
    public void target(@Nullable LivingEntity t) { target = t; }
    @Nullable public Brain brain() { return brain; }
    public void brain(Brain b) { brain = b; }

    /** True once the boss has been handed off to a cutscene. */
    public boolean handedOff() { return flag(F_HANDED); }

    /** Horizontal facing from the body yaw. */
    public Vec3 forward() { return Vec3.directionFromRotation(0, yBodyRot); }

    /** Brow position, scaled with the body. */
    public Vec3 brow() {
        float s = getScale();
        return position().add(0, BROW_Y * s, 0).add(forward().scale(0.32 * s));
    }

    /** Chest position, scaled with the body. */
    public Vec3 chest() {
        float s = getScale();
        return position().add(0, CHEST_Y * s, 0).add(forward().scale(0.18 * s));
    }

    /** Casting hand position, scaled with the body. */
    public Vec3 palm() {
        Vec3 f = forward();
        float s = getScale();
        return position().add(0, 1.8 * s, 0).add(f.scale(0.6 * s))
                .add(new Vec3(-f.z, 0, f.x).scale(-0.45 * s));
    }

    /* ===== exchange (AscClash) ===== */

    public int clashKind() { return entityData.get(CLASH) & 0xff; }
    /**
     * Arithmetic shift. Beats stay non-negative as long as they fit in 23 bits.
     */
    public int clashBeat() { return entityData.get(CLASH) >> 8; }
    public int clashWith() { return entityData.get(CLASH_WITH); }
    public float clashMeter() { return entityData.get(CLASH_METER); }

    void clashSync(int kind, int beat, int with, float meter) {
        // The beat is stored above the low byte, so kind must stay under 256. Kind 0 clears the
        // whole value, beat included, so clashBeat reads 0 when idle.
        entityData.set(CLASH, kind == 0 ? 0 : kind | beat << 8);
        entityData.set(CLASH_WITH, with);
        entityData.set(CLASH_METER, meter);
    }

    // UltronClash.Clasher — thin bridges onto AscClash.
    @Override public Mob clashMob() { return this; }
    @Override public Vec3 clashChest() { return brow(); }
    @Override public void clashBeat(int kind, int beat, float meter) { clash.onBeat(kind, beat, meter); }
    @Override public void clashBeam(boolean on, float yaw, float pitch) { clash.onBeam(on, yaw, pitch); }
    @Override public void clashResult(@Nullable ServerPlayer p, int kind, int result) { clash.onResult(p, kind, result); }
    @Override public float clashPressure() { return clash.pressure(); }
    @Override public List<ServerPlayer> clashFighters() { return group.players(); }
    @Override public Vec3 clashContact(ServerPlayer p) { return clash.contact(p); }
    @Override public float clashScale() { return getScale(); }

    /** Raise incoming damage for at least {@code ticks}. */
    public void open(int ticks) { openTicks = Math.max(openTicks, ticks); }

    /** Yaw the shield faces. */
    public float shieldYaw() { return entityData.get(SHIELD_YAW); }
    public void shield(boolean on, @Nullable Vec3 toward) {
        flag(F_SHIELD, on);
        // A null toward raises the shield but keeps its previous yaw.
        if (on && toward != null)
            entityData.set(SHIELD_YAW, (float) (Mth.atan2(toward.z - getZ(), toward.x - getX()) * Mth.RAD_TO_DEG) - 90f);
    }

    /** Scale to ease toward over the following ticks. */
    public void growTo(float scale) { this.growTo = scale; }
    /** Set the scale immediately. */
    public void sizeNow(float scale) {
        this.growTo = scale;
        AttributeInstance a = getAttribute(Attributes.SCALE);
        if (a != null) a.setBaseValue(scale);
    }

    /** Animation speed multiplier for the current group size. */
    public float tempo() { return GroupTactics.tempo(lastCount); }
    public int groupSize() { return lastCount; }

    /** Keep a point inside the arena wall and height bounds. */
    public Vec3 inside(Vec3 p) {
        double dx = p.x - centre.x, dz = p.z - centre.z;
        // Arena edge pulled 2 blocks in from radius. When d <= r the point is returned unmoved,
        // apart from the height clamp. This also covers d = 0, so no division by zero happens
        // below.
        double d = Math.hypot(dx, dz), r = radius - 2;
        // The top bound is 3 below the ceiling, leaving room for his height.
        double y = Mth.clamp(p.y, floorY + 0.2, ceilingY - 3);
        return d <= r ? new Vec3(p.x, y, p.z)
                : new Vec3(centre.x + dx / d * r, y, centre.z + dz / d * r);
    }

    /** Project a point onto the floor line. */
    public Vec3 onFloor(Vec3 p) { return new Vec3(p.x, floorY, p.z); }

    /** Turn the body toward a point, slewing at most {@code max} degrees per tick. */
    public void face(Vec3 at, float max) {
        float want = (float) (Mth.atan2(at.z - getZ(), at.x - getX()) * Mth.RAD_TO_DEG) - 90f;
        float yaw = Mth.approachDegrees(getYRot(), want, max);
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
        // pitch toward the point from eye height, clamped to ±40 degrees
        double dy = at.y - (getY() + EYE);
        // Negated because Minecraft pitch is positive looking down.
        float pitch = (float) -(Mth.atan2(dy, Math.hypot(at.x - getX(), at.z - getZ())) * Mth.RAD_TO_DEG);
        // Pitch is eased by the same max as yaw and clamped to ±40.
        setXRot(Mth.approach(getXRot(), Mth.clamp(pitch, -40f, 40f), max));
    }

    /** Ease the body toward {@code to}. Speed is proportional to distance and
     *  capped at {@code speed} blocks/tick; {@code accel} is the per-tick lerp
     *  toward that velocity. */
    public void glide(Vec3 to, double speed, double accel) {
        Vec3 d = to.subtract(position());
        double len = d.length();
        // Speed tapers to a quarter of the remaining distance near the goal. 8 blocks away with
        // speed 0.6 gives 0.6 per tick. 1 block away gives 0.25. Under 0.001 the target velocity
        // is zero, avoiding division by len.
        Vec3 want = len < 0.001 ? Vec3.ZERO : d.scale(Math.min(speed, len * 0.25) / len);
        setDeltaMovement(getDeltaMovement().lerp(want, accel));
    }

    /** Hold position with a little inertia. */
    public void hold() { setDeltaMovement(getDeltaMovement().scale(0.6)); }

    /* ===== fighters ===== */

    /** A player that can be targeted: alive, not spectating or in creative, and
     *  not held by a cutscene. */
    public static boolean valid(@Nullable Entity e) {
        return e instanceof Player p && p.isAlive() && !p.isSpectator() && !p.isCreative()
                && !(p instanceof ServerPlayer sp && Cutscenes.isHeld(sp));
    }

    /** Every living, non-spectating player inside the arena bounds. */
    public List<ServerPlayer> fighters() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : level().players()) {
            if (!(p instanceof ServerPlayer sp)) continue;
            if (!sp.isAlive() || sp.isSpectator()) continue;
            // The bounds are wider than the arena, 16 blocks out and 30 up or down, so fighters
            // knocked briefly outside still count. Spectators are dropped, but creative players
            // are kept here. valid() filters them where it matters.
            if (Math.hypot(p.getX() - centre.x, p.getZ() - centre.z) >= radius + 16) continue;
            if (p.getY() <= floorY - 30 || p.getY() >= ceilingY + 30) continue;
            out.add(sp);
        }
        return out;
    }

    /** Nearest valid fighter. */
    @Nullable public LivingEntity pickTarget() {
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        for (ServerPlayer p : fighters()) {
            double d = p.distanceToSqr(this);
            // fighters() includes creative and cutscene-held players, so valid() is checked per
            // candidate. The result is null when no one qualifies.
            if (valid(p) && d < bd) { bd = d; best = p; }
        }
        return best;
    }

    /** Lets the group tactics pick the target. */
    public void refreshTarget() { target = group.target(target); }

    /** Rescale defence and health to the group size, keeping the health fraction. */
    private void scaleForGroup() {
        int n = GroupTactics.count(fighters());
        // Rescales only when the fighter count changes. During the first 40 ticks it always runs,
        // so the initial values get applied.
        if (n == lastCount && tickCount > 40) return;
        lastCount = n;
        UltronScaling.defend(this, UltronScaling.armor(n), UltronScaling.toughness(n));
        AttributeInstance a = getAttribute(Attributes.MAX_HEALTH);
        if (a == null) return;
        float frac = getHealth() / getMaxHealth();
        // Max health never drops below soloHealth, even if the group factor is under 1.
        a.setBaseValue(Math.max(soloHealth, soloHealth * GroupTactics.health(n)));
        // Keeps the health fraction through the change, for example 50% of 1600 becomes 50% of
        // 2400. At least 1 so rescaling never kills him. It is scripted so the recent-loss budget
        // doesn't block a downward change.
        setHealthScripted(Math.max(1f, frac * getMaxHealth()));
    }

    /* ===== presence ===== */

    public void sound(SoundEvent s, float vol, float pitch) {
        level().playSound(null, getX(), getY() + 1.5, getZ(), s, SoundSource.HOSTILE, vol, pitch);
    }

    public void soundAt(Vec3 at, SoundEvent s, float vol, float pitch) {
        level().playSound(null, at.x, at.y, at.z, s, SoundSource.HOSTILE, vol, pitch);
    }

    /** A voiced line: {@code dialogue.melmelix.ultron_ascended.<key>}, shown to every fighter. */
    public void say(String key, int ticks) {
        Component who = Component.translatable("entity.melmelix.ultron_ascended");
        Component line = Component.translatable("dialogue.melmelix.ultron_ascended." + key);
        for (ServerPlayer p : fighters()) Dialogue.line(p, who, line, ticks);
    }
    /** System message from {@code message.melmelix.ultron_ascended.sys.*}, sent to every fighter. */
    public void sys(String key, int ticks, int color) {
        AscNet.Sys m = new AscNet.Sys("message.melmelix.ultron_ascended.sys." + key, ticks, color);
        AscNet.send(fighters(), m);
    }
    /** Music cue for every fighter. */
    public void music(int cue) { AscNet.send(fighters(), new AscNet.Music(cue)); }

    public void fx(int kind, Vec3 a, Vec3 b, float size, int ticks, int extra) {
        if (level() instanceof ServerLevel sl) AscNet.fx(sl, kind, a, b, size, ticks, extra);
    }
    /** Screen shake for every player within {@code r}. */
    public void shake(double r, int ticks, float k) {
        for (ServerPlayer p : level().getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(r)))
            ScreenFx.shake(p, ticks, k);
    }

    /** Outgoing damage: scaled by group size; in the finale, unblessed players
     *  take 0.55× and blessed players are scaled by their max health. */
    public float weigh(LivingEntity e, float dmg) {
        // Group damage scaling applies to every target. lastCount is at least 1 so the factor is
        // always defined.
        dmg *= GroupTactics.damage(Math.max(1, lastCount));
        if (form() != FORM_FINALE || !(e instanceof Player p)) return dmg;
        if (!WtBridge.blessed(p))
            return dmg * 0.55f;
        float max = p.getMaxHealth();
        // Blessed players take more damage when their health pool is larger. Max 20 gives
        // sqrt(20/20) = 1.0. Max 40 gives sqrt(20/40) ≈ 0.71. Max 100 gives sqrt(80/100) ≈ 0.89.
        // The 20 floor keeps the ratio at 1 for small pools and avoids dividing by zero.
        return dmg * (float) Math.sqrt(Math.max(20, max - 20) / Math.max(20, max));
    }

    /** A single blow at one target, pushed away on a hit. Only valid players
     *  and entities tagged {@code ib_ultron_prey} can be struck. Returns whether it landed. */
    public boolean strike(LivingEntity e, float dmg, double push, double lift) {
        if (e == this || !e.isAlive()) return false;
        if (e instanceof EchoEntity) return false;
        if (e instanceof Player p && !valid(p)) return false;
        // Non-players are struck only if tagged. Echoes are excluded first, even if tagged.
        if (!(e instanceof Player) && !e.getTags().contains("ib_ultron_prey")) return false;
        if (e.hurt(damageSources().mobAttack(this), weigh(e, dmg))) {
            Vec3 d = e.position().subtract(position()).multiply(1, 0, 1);
            // A target directly above or below has no horizontal direction, so it is pushed along
            // his facing instead.
            d = d.lengthSqr() < 1e-4 ? forward() : d.normalize();
            e.push(d.x * push, lift, d.z * push);
            // Marks the velocity change so it is sent to the client.
            e.hurtMarked = true;
            return true;
        }
        return false;
    }

    /* ===== damage ===== */

    /** Damage valid targets in a cylinder around {@code c}; returns the count hit. */
    public int area(Vec3 c, double r, double h, float dmg, double push, double lift) {
        int n = 0;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                new AABB(c.x - r, c.y - 1, c.z - r, c.x + r, c.y + h, c.z + r))) {
            // The test is against the cylinder widened by half the target's width, so
            // edge-overlapping bodies count. The AABB above only gathers candidates.
            if (Math.hypot(e.getX() - c.x, e.getZ() - c.z) > r + e.getBbWidth() * 0.5) continue;
            Vec3 d = e.position().subtract(c).multiply(1, 0, 1);
            d = d.lengthSqr() < 1e-4 ? forward() : d.normalize();
            // The direction is worked out before these checks but used only on a hit. valid()
            // limits area damage to players.
            if (e != this && e.isAlive() && valid(e)
                    && e.hurt(damageSources().mobAttack(this), weigh(e, dmg))) {
                e.push(d.x * push, lift, d.z * push);
                e.hurtMarked = true;
                n++;
            }
        }
        return n;
    }

    /** Cone in front of him; returns the count hit. */
    public int arc(double r, double cos, float dmg, double push, double lift) {
        Vec3 f = forward();
        int n = 0;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(r, 2, r))) {
            Vec3 d = e.position().subtract(position()).multiply(1, 0, 1);
            double len = d.length();
            if (len > r + e.getBbWidth() * 0.5) continue;
            // Targets within 1 block skip the cone test and are always eligible, since their
            // direction is unreliable that close.
            if (len >= 1 && d.scale(1 / len).dot(f) < cos) continue;
            if (strike(e, dmg, push, lift)) n++;
        }
        return n;
    }

    /** Where a ray from {@code from} along {@code dir} stops: the first solid
     *  block, or {@code reach}. */
    public Vec3 rayEnd(Vec3 from, Vec3 dir, double reach) {
        HitResult hr = level().clip(new ClipContext(from, from.add(dir.scale(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hr.getType() == HitResult.Type.MISS ? from.add(dir.scale(reach)) : hr.getLocation();
    }

    /** Beam along a segment up to the first block: damages every valid target
     *  within {@code width} of the line and applies {@code effect}. Returns the count hit. */
    public int beamHit(Vec3 from, Vec3 dir, double reach, double width,
                       float dmg, @Nullable MobEffectInstance effect) {
        Vec3 to = rayEnd(from, dir, reach);
        int n = 0;
        // Padded by width + 1 so bodies whose centres lie just outside the segment's box are still
        // gathered.
        AABB box = new AABB(from, to).inflate(width + 1);
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (e == this || !valid(e)) continue;
            Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
            // distance from c to the segment
            Vec3 seg = to.subtract(from);
            // u is the projection of the body centre onto the segment, clamped to 0..1, so points
            // past either end measure to the nearest endpoint. The max with 1e-6 guards against a
            // zero-length beam.
            double u = Mth.clamp(c.subtract(from).dot(seg) / Math.max(1e-6, seg.lengthSqr()), 0, 1);
            Vec3 closest = from.add(seg.scale(u));
            if (closest.distanceTo(c) > width + e.getBbWidth() * 0.5) continue;
            if (e.hurt(damageSources().indirectMagic(this, this), weigh(e, dmg))) {
                // A fresh copy of the effect is applied for each target, so the passed instance is
                // never given out directly.
                if (effect != null) e.addEffect(new MobEffectInstance(effect));
                n++;
            }
        }
        return n;
    }

    /** Ground shockwave: a ring expanding from {@code c} over {@code ticks},
     *  hitting each player once as it passes. */
    public void shock(Vec3 c, double maxR, int ticks, double h, float dmg) {
        // Slot layout: x, y, z, born, dur, maxR, h, dmg. y is forced to floorY, not c.y. shocks
        // and shockHit are parallel lists and must always be added to and removed from together.
        shocks.add(new double[]{c.x, floorY, c.z, level().getGameTime(), ticks, maxR, h, dmg});
        shockHit.add(new HashSet<>());
        fx(3, new Vec3(c.x, floorY, c.z), Vec3.ZERO, (float) maxR, ticks, (int) Math.round(h * 10));
    }

    /** Delayed point blast; {@code kind} picks the effect and the sound. */
    public void blast(Vec3 at, double r, int delay, float dmg, int kind) {
        // Slot layout: x, y, z, fire time, r, dmg, kind.
        blasts.add(new double[]{at.x, at.y, at.z, level().getGameTime() + delay, r, dmg, kind});
    }

    /** Advance rings and blasts. */
    private void hazards(ServerLevel level) {
        long now = level.getGameTime();
        // Iterates from the end so remove(i) doesn't skip entries. The same index is removed from
        // shockHit to keep the lists aligned.
        for (int i = shocks.size() - 1; i >= 0; i--) {
            double[] s = shocks.get(i);
            double age = now - s[3];
            if (age > s[4]) { shocks.remove(i); shockHit.remove(i); continue; }
            // The radius grows linearly. A 12-block ring over 20 ticks is 6 blocks wide at age 10.
            double r = s[5] * age / s[4];
            Set<Integer> hit = shockHit.get(i);
            for (ServerPlayer p : fighters()) {
                double d = Math.hypot(p.getX() - s[0], p.getZ() - s[2]);
                // A player is hit only within 0.9 of the ring edge, and only once per ring.
                // Standing outside the band as it passes avoids the hit.
                if (hit.contains(p.getId()) || Math.abs(d - r) >= 0.9) continue;
                // Players at or above h over the floor are jumped over. The id is recorded before
                // hurt, so a refused hit still counts as passed.
                if (p.getY() >= s[1] + s[6] || !valid(p)) continue;
                hit.add(p.getId());
                if (p.hurt(damageSources().indirectMagic(this, this), weigh(p, (float) s[7]))) {
                    Vec3 dir = p.position().subtract(new Vec3(s[0], p.getY(), s[2]));
                    dir = dir.lengthSqr() < 1e-4 ? forward() : dir.normalize();
                    p.push(dir.x * 0.9, 0.35, dir.z * 0.9);
                    p.hurtMarked = true;
                }
            }
        }
        for (int i = blasts.size() - 1; i >= 0; i--) {
            double[] b = blasts.get(i);
            // A blast fires on the first tick at or after its time and is removed before its
            // effects run.
            if (now < b[3]) continue;
            blasts.remove(i);
            Vec3 at = new Vec3(b[0], b[1], b[2]);
            area(at, b[4], 4, (float) b[5], 0.8, 0.5);
            fx(7, at.add(0, 0.5, 0), Vec3.ZERO, (float) b[4], 14, (int) b[6]);
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.5, at.z, 2, b[4] * 0.3, 0.2, b[4] * 0.3, 0.0);
            level.sendParticles(GOLD, at.x, at.y + 0.4, at.z, 24, b[4] * 0.4, 0.3, b[4] * 0.4, 0.05);
            // Kind 1 plays the mass-impact sound. Any other kind plays the pulse sound.
            soundAt(at, b[6] == 1.0 ? AscendedRegistry.MASS_IMPACT : AscendedRegistry.PULSE, 2f, 0.9f + random.nextFloat() * 0.2f);
            // shake players near the blast
            for (var p : level.getEntitiesOfClass(ServerPlayer.class, new AABB(at, at).inflate(b[4] + 6)))
                ScreenFx.shake(p, 10, 0.4f);
        }
    }

    /* ===== helpers ===== */

    /** Entities spawned for the fight; cleared when it ends. */
    public void enlist(Entity e) { helpers.removeIf(Entity::isRemoved); helpers.add(e); }
    public List<Entity> helpers() { helpers.removeIf(Entity::isRemoved); return helpers; }
    public <T extends Entity> List<T> helpers(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : helpers()) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }
    public void clearHelpers(boolean drop) {
        // Loops over a copy. The list is cleared afterwards either way. With drop set, masses fall
        // instead of being discarded. Echoes always shatter.
        for (Entity e : new ArrayList<>(helpers)) {
            if (e instanceof EchoEntity ec) ec.shatter(false);
            else if (e instanceof TkMass m && drop) m.fall();
            else e.discard();
        }
        helpers.clear();
        // Pending shocks and blasts are cancelled with the helpers.
        shocks.clear(); shockHit.clear(); blasts.clear();
    }

    public UUID ownerId() { return getUUID(); }

    /* ===== client side: particles ===== */

    @Override public void tick() {
        super.tick();
        if (!level().isClientSide) return;

        int a = action();
        // The client action clock restarts whenever the synced action changes. actionTime depends
        // on this.
        if (a != clientAction) { clientAction = a; clientSince = tickCount; }

        if (LowPerf.on()) return;
        if (flag(F_HANDED) && a == A_SEIZED) return;   // no presence particles while seized after a hand-off

        // gold motes at his feet; every tick while power is high
        float pw = power();
        // nextInt(1) is always 0, so above 1.3 power the motes spawn every tick. Otherwise they
        // spawn about one tick in four.
        if (random.nextInt(pw > 1.3f ? 1 : 4) == 0) {
            level().addParticle(GOLD, getX() + random.nextGaussian() * 0.3,
                    getY() + 0.2 + random.nextDouble() * 0.4,
                    getZ() + random.nextGaussian() * 0.4 * 0.75, 0, -0.05, 0);
        }
        // pale wisps rising while cracked
        if (flag(F_CRACKED) && random.nextInt(3) == 0) {
            level().addParticle(PALE, getX() + random.nextGaussian() * 0.4,
                    getY() + 0.8 + random.nextDouble() * 1.6,
                    getZ() + random.nextGaussian() * 0.4, 0, 0.06, 0);
        }
        if (a == A_DRAIN || a == A_COMPRESS) {
            for (int i = 0; i < 2; i++) {
                double ang = random.nextDouble() * Math.PI * 2, r = 2.5 + random.nextDouble() * 2;
                level().addParticle(GOLD, getX() + Math.cos(ang) * r, getY() + 1.4 + random.nextGaussian(),
                        getZ() + Math.sin(ang) * r, -Math.cos(ang) * 0.25, 0, -Math.sin(ang) * 0.25);
            }
        }
    }

    /* ===== the loop ===== */

    @Override protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel level = (ServerLevel) level();
        actionTicks++;
        // Reapplied each tick so nothing else can turn gravity back on.
        setNoGravity(true);
        // recently lost health drains away, freeing the budget used by setHealth
        if (lostLately > 0) lostLately = Math.max(0, lostLately - getMaxHealth() * blowShare() * 1.5f / 20f);

        if (flag(F_HANDED)) {
            // handed off: moved, turned and aimed only by the actor calls
            handedTicks++;
            if (actorTo != null) {
                Vec3 d = actorTo.subtract(position());
                double len = d.length();
                // Moves at actorSpeed but never overshoots. The target is dropped within 0.05
                // blocks. With no target he slows by half each tick.
                setDeltaMovement(len < 0.05 ? Vec3.ZERO : d.scale(Math.min(actorSpeed, len) / len));
                if (len < 0.05) actorTo = null;
            } else setDeltaMovement(getDeltaMovement().scale(0.5));
            if (actorFace != null) face(actorFace, 12f);
            if (actorBeamAt != null) {
                Vec3 dir = actorBeamAt.subtract(brow());
                // The beam aim is recomputed every tick from the brow, so it follows him as he
                // moves.
                beam(BEAM_LANCE, 1, (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90f,
                        (float) -(Mth.atan2(dir.y, Math.hypot(dir.x, dir.z)) * Mth.RAD_TO_DEG));
            }
            // A hand-off that no cutscene has posed turns from aware to seized after 3 seconds.
            // actorPose or actor() set posed, which stops this.
            if (!posed && handedTicks == 60 && action() == A_AWARE) act(A_SEIZED);
            // 20 × 300 = 6000 ticks.
            if (handedTicks > 20 * 300) discard();   // despawn after five minutes
            return;
        }

        if (brain == null) {                 // no brain: despawn
            // The 40-tick grace gives the code that spawned him time to attach a brain.
            if (tickCount > 40) discard();
            return;
        }

        // Renewed every tick with padded bounds: 8 blocks wider and taller than the arena.
        BossFights.keep(fightId, level, centre, radius + 8).height(floorY - 8, ceilingY + 8).boss(this).selfScaled();
        bar.setName(Component.translatable(brain.barKey()));
        bar.setProgress(Mth.clamp(brain.barProgress(), 0f, 1f));
        // The bar is hidden during the intro, the wait, and while untouchable.
        updateBar(action() != A_INTRO && action() != A_WAIT && !brain.untouchable());

        // The fighter count is checked every 2 seconds.
        if (tickCount % 40 == 0) scaleForGroup();
        // ease the real scale toward growTo
        AttributeInstance sc = getAttribute(Attributes.SCALE);
        if (sc != null && Math.abs(sc.getBaseValue() - growTo) > 0.002)
            sc.setBaseValue(sc.getBaseValue() + Mth.clamp(growTo - sc.getBaseValue(), -0.01, 0.01));
        group.tick(level);
        if (openTicks > 0) openTicks--;

        // A clash freezes the boss; only hazards keep resolving.
        clash.tick(level);
        // clash.tick runs first so the clash can start or end this tick. While frozen he is held
        // still and targeting, adapt and the brain are skipped. Rings and blasts keep resolving.
        if (clash.freezes()) {
            setDeltaMovement(Vec3.ZERO);
            hazards(level);
            return;
        }
        refreshTarget();
        adapt.tick(level, target);
        hazards(level);
        brain.tick(level);
        // Set after the brain runs, so a phase toggle made this tick takes effect at once.
        noPhysics = flag(F_PHASED);
    }

    private void updateBar(boolean show) {
        List<ServerPlayer> ps = show ? fighters() : List.of();
        for (ServerPlayer p : ps) if (!bar.getPlayers().contains(p)) bar.addPlayer(p);
        // Iterates a copy because removePlayer changes the bar's own player set.
        for (ServerPlayer p : new ArrayList<>(bar.getPlayers())) if (!ps.contains(p)) bar.removePlayer(p);
    }

    /** Ends the fight and leaves the boss as an invulnerable cutscene actor. */
    public void handOff() {
        // The clash and brain are stopped before helpers are cleared and the brain reference is
        // dropped. After this, hurt refuses all damage via brain == null.
        if (level() instanceof ServerLevel sl) {
            clash.cancel(sl);
            if (brain != null) brain.stop(sl);
        }
        clearHelpers(true);
        brain = null;
        flag(F_HANDED, true); flag(F_PHASED, false);
        beam(BEAM_NONE, 0, 0, 0);
        act(A_AWARE);
        handedTicks = 0;
        bar.removeAllPlayers();
        BossFights.end(fightId);
        setInvulnerable(true);
    }

    /** A puppet for cutscenes: no brain, no boss bar, invulnerable. Starts in
     *  {@link #A_IDLE}; the cutscene drives him through the actor methods. */
    public static AscendedUltronEntity actor(ServerLevel level, Vec3 at) {
        AscendedUltronEntity e = AscendedRegistry.ULTRON.create(level);
        // Returns null if the entity type cannot be created. Callers must check.
        if (e == null) return null;
        e.moveTo(at.x, at.y, at.z, 0f, 0f);
        e.centre = at;
        // The arena is built around the spawn point so inside() and floorY work for the actor. The
        // floor is 3 below, the ceiling 60 above.
        e.floorY = at.y - 3;
        e.ceilingY = at.y + 60;
        e.flag(F_HANDED, true);
        e.flag(F_AWAKENED, true);
        e.power(1.6f);
        e.setInvulnerable(true);
        e.act(A_IDLE);
        e.handedTicks = 0;
        // posed is set so the automatic aware-to-seized switch never fires for a cutscene actor.
        e.posed = true;
        level.addFreshEntity(e);
        return e;
    }

    /** An actor in the finale form, not awakened, posed as {@link #A_HUSK}. */
    public static AscendedUltronEntity husk(ServerLevel level, Vec3 at, float yaw) {
        AscendedUltronEntity e = actor(level, at);
        if (e == null) return null;
        e.form(FORM_FINALE);
        // Flags stay set from actor(). Only awakened is cleared here.
        e.flag(F_AWAKENED, false);
        e.power(1f);
        e.setYRot(yaw); e.yBodyRot = yaw; e.yHeadRot = yaw;
        e.act(A_HUSK);
        return e;
    }

    /** Maps a cutscene pose name to an action. */
    public void actorPose(String state) {
        posed = true;
        int a;
        switch (state) {
            case "menace" -> a = A_AWAKENED;
            case "aware" -> a = A_AWARE;
            case "seized", "struggle" -> a = A_SEIZED;
            case "flinch" -> a = A_FLINCH;
            case "stagger" -> a = A_STAGGER;
            case "blast_wind" -> a = A_LANCE_WIND;
            case "blast" -> a = A_LANCE;
            case "hurl" -> a = A_TK_THROW;
            case "fly" -> a = A_GLIDE;
            case "fall" -> a = A_FALL;
            case "gesture_open" -> a = A_BEHOLD;
            case "gesture_point" -> a = A_WELL;
            case "look_down" -> a = A_IDLE;
            default -> a = A_IDLE;
        }
        // An unchanged pose keeps its action clock running.
        if (action() != a) act(a);
    }

    /** Move the actor toward {@code to}; a non-positive speed stops him. */
    public void actorMove(@Nullable Vec3 to, double blocksPerTick) {
        // A non-positive speed clears the goal. The handed branch then lets him coast to a stop.
        this.actorTo = blocksPerTick <= 0 ? null : to;
        this.actorSpeed = blocksPerTick;
    }
    public void actorFace(@Nullable Vec3 at) { this.actorFace = at; }
    public void actorBeam(boolean on, @Nullable Vec3 at) {
        this.actorBeamAt = on ? at : null;
        // Turning the beam off clears the synced beam at once. Turning it on waits for the next
        // handed tick to aim.
        if (!on) beam(BEAM_NONE, 0, 0, 0);
    }

    /** Fire one bolt from the palm at {@code at}. */
    public void actorFire(Vec3 at) {
        if (!(level() instanceof ServerLevel sl)) return;
        Vec3 from = palm();
        // The bolt flies at 0.9 blocks per tick. normalize on a zero vector yields zero, so a
        // target at the palm fires a still bolt.
        MindBolt.fire(sl, this, from, at.subtract(from).normalize().scale(0.9), 0f);
    }

    public void close() {
        // Unlike handOff, masses are discarded rather than dropped, and the entity itself is
        // removed.
        if (level() instanceof ServerLevel sl) { clash.cancel(sl); if (brain != null) brain.stop(sl); }
        clearHelpers(false);
        bar.removeAllPlayers();
        BossFights.end(fightId);
        brain = null;
        discard();
    }

    /* ===== lethality ===== */

    /** Share of max health a single blow may remove. */
    public float blowShare() {
        // Finale blows are capped lower. Example at 1600 max health: 48 per blow in the depths,
        // 35.2 in the finale.
        return form() == FORM_FINALE ? 0.022f : 0.03f;
    }

    public float blowCap() {
        // No cap while lethal or scripted, so kill damage and scripted changes are never clamped.
        return lethal || scripted ? Float.MAX_VALUE : getMaxHealth() * blowShare();
    }

    /**
     * Damage entry point. Each check below returns before the next, so their order decides which
     * rule wins. Kill-type damage beats everything. Scripted changes skip all filters. Then come
     * the immunities, phasing, the shield reflect, and finally either the normal path or the clash
     * path.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide) return super.hurt(source, amount);
        // Out-of-world and generic-kill damage, or a call made while lethal is already set, are
        // the only paths that reach super.hurt with no budget or floor limits.
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL) || lethal) {
            // the only way he actually dies
            boolean was = lethal; lethal = true;
            try { return super.hurt(source, amount); } finally { lethal = was; }
        }
        // Set by setHealthScripted and by the floor clamp below. A hurt raised while one of those
        // is running goes straight through.
        if (scripted) return super.hurt(source, amount);
        Entity by = source.getEntity();

        // ignore his own damage and that of his echoes, masses and bolts
        if (by == this || by instanceof EchoEntity) return false;
        if (source.getDirectEntity() instanceof TkMass || source.getDirectEntity() instanceof MindBolt) return false;
        if (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypeTags.IS_DROWNING)) return false;
        if (source.is(DamageTypeTags.IS_FIRE)) return false;

        ServerLevel level = (ServerLevel) level();
        // With no brain he has no floor or threshold to consult, so every hit is refused. The same
        // holds after a hand-off and while the brain says he is untouchable.
        if (brain == null || handedOff() || brain.untouchable()) return false;

        // phased: intangible
        if (flag(F_PHASED)) {
            level.sendParticles(PALE, getX(), getY() + 1.4, getZ(), 8, 0.4, 0.7, 0.4, 0.02);
            return false;
        }

        // projectiles from the shielded side are reflected
        if (flag(F_SHIELD) && source.getDirectEntity() instanceof Projectile pr) {
            Vec3 f = Vec3.directionFromRotation(0, shieldYaw());
            Vec3 in = pr.position().subtract(position()).multiply(1, 0, 1).normalize();
            // A dot above 0.2 means the projectile sits in front of the shield. That is roughly
            // within 78 degrees of shieldYaw. Projectiles from behind still hit.
            if (in.dot(f) > 0.2) {
                Vec3 v = pr.getDeltaMovement();
                // The projectile is sent back at 80% speed and re-owned. Its later hits then count
                // as his, and by == this lets him ignore them if it comes back.
                pr.setDeltaMovement(v.scale(-0.8));
                pr.setOwner(this);
                level.sendParticles(GOLD, pr.getX(), pr.getY(), pr.getZ(), 10, 0.2, 0.2, 0.2, 0.05);
                sound(AscendedRegistry.TK_LIFT, 1f, 1.6f);
                return false;
            }
        }

        // Outside a clash the hit goes through the defence filters and the floor check.
        if (!clash.freezes() && !clash.active()) {
            amount = BossDefense.filter(this, source, amount);
            // The open window multiplies by 1.6 after BossDefense.filter and before the zero
            // check. A filtered amount of 0 stays 0 and is still rejected.
            if (openTicks > 0) amount *= 1.6f;
            if (amount <= 0) return false;

            // Takes the smaller of the two resistance factors, so the stronger resistance wins.
            // The brain's vulnerability then scales the result.
            amount *= Math.min(adapt.observe(source, amount), group.observe(source, amount)) * brain.vulnerability();
            // the shield cuts damage from attackers on its side
            if (flag(F_SHIELD) && adapt.classify(source) != 2 && by != null) {
                Vec3 f = Vec3.directionFromRotation(0, shieldYaw());
                Vec3 in = by.position().subtract(position()).multiply(1, 0, 1);
                if (in.lengthSqr() < 1e-4 || in.normalize().dot(f) > 0.2) amount *= 0.3f;
            }

            // A hit that would reach the floor is clamped there and hands over to the brain.
            float least = getMaxHealth() * brain.floor();
            // dealt is the capped amount. It decides whether the floor is reached and is what
            // brain.struck receives. The uncapped amount still goes to super.hurt, where setHealth
            // applies the budget.
            float dealt = Math.min(amount, blowCap());
            // Example: at 830 health with least 800, a 48 cap means a 60 hit reaches the floor. He
            // takes the 30 down to 800 through a normal hurt, then the health is pinned there.
            if (getHealth() - dealt <= least) {
                // The 0.5 margin skips a near-zero real hurt when he already sits at the floor. A
                // hurt there would only replay the hurt effects.
                if (getHealth() > least + 0.5f)
                    super.hurt(source, Math.max(0, getHealth() - least));
                // scripted lets setHealth land exactly on least. A budget-limited drop could stop
                // above it.
                scripted = true;
                setHealth(least);
                scripted = false;
                // Credits the player as the last attacker, since the real hurt above may have been
                // skipped.
                if (by instanceof Player p) setLastHurtByPlayer(p);
                // The threshold call comes after the health is pinned. The brain then sees health
                // at the floor and may switch phase or brain.
                brain.threshold(level);
                return true;
            }

            boolean r = super.hurt(source, amount);
            if (r) {
                brain.struck(level, source, dealt);
                if (random.nextInt(5) == 0)
                    sound(AscendedRegistry.HURT, 1.2f, 0.85f + random.nextFloat() * 0.3f);
                // sometimes retarget toward whoever is hitting him
                if (by instanceof LivingEntity l && valid(l) && random.nextInt(4) == 0) target = l;
            }
            return r;
        }

        // inside a clash the hit goes to the clash instead of his health
        clash.struck(by);
        level.sendParticles(GOLD, getX(), getY() + 1.4 * getScale(), getZ(), 6, 0.4, 0.6, 0.4, 0.05);
        return false;
    }

    /** Health change that bypasses the per-blow limits in {@link #setHealth}. */
    public void setHealthScripted(float h) {
        scripted = true;
        setHealth(h);
        scripted = false;
    }

    /**
     * Every health drop outside lethal or scripted changes goes through a rolling budget. The
     * limit is 1.5 × blowShare × max health. At 1600 in the depths form that is 1600 × 0.03 × 1.5
     * = 72. The budget is skipped on the client, on the first tick, and with no brain.
     */
    @Override public void setHealth(float health) {
        if (!level().isClientSide && !lethal && !scripted && tickCount > 0 && brain != null) {
            float now = getHealth();
            if (health < now) {
                // limit the drop to what is left of the recent-loss budget,
                // and never let it pass the brain's floor
                float most = getMaxHealth() * blowShare() * 1.5f;
                // fall is never negative. Once lostLately reaches the budget, further drops are
                // absorbed until it decays.
                float fall = Math.max(0, Math.min(now - health, most - lostLately));
                lostLately += fall;
                float floor = getMaxHealth() * brain.floor();
                // The result is never below the floor, unless health was already under it, in
                // which case it cannot rise. It is also never below now - fall. Raising health
                // passes through untouched.
                health = Math.max(now - fall, Math.min(now, floor));
            }
        }
        super.setHealth(health);
    }

    @Override public void die(DamageSource source) {
        // only lethal damage or an empty health bar lets him die
        if (!level().isClientSide && !lethal && getHealth() > 0) return;
        super.die(source);
    }

    /** {@link Slayable}: passes the request to the active brain, unless handed off. */
    @Override public boolean slay() {
        if (level().isClientSide || brain == null || handedOff()) return false;
        return brain.slay((ServerLevel) level());
    }

    /**
     * Harmful effects are never applied.
     */
    @Override public boolean canBeAffected(MobEffectInstance effect) {
        // beneficial effects only
        return effect.getEffect().value().isBeneficial() && super.canBeAffected(effect);
    }

    @Override public boolean causeFallDamage(float distance, float k, DamageSource source) { return false; }
    @Override public void stopSeenByPlayer(ServerPlayer p) { super.stopSeenByPlayer(p); bar.removePlayer(p); }
    @Override public void remove(RemovalReason reason) {
        if (!level().isClientSide) {
            bar.removeAllPlayers();
            // Cleanup only runs while a brain is active. After handOff or close, brain is null and
            // only the bar is cleared.
            if (brain != null && level() instanceof ServerLevel sl) { brain.stop(sl); clearHelpers(false); BossFights.end(fightId); }
        }
        super.remove(reason);
    }
    @Override public boolean removeWhenFarAway(double d) { return false; }
    @Override public boolean isPushable() { return false; }
    @Override protected void doPush(Entity e) { /* cannot be pushed */ }
    @Override public boolean isAlliedTo(Entity e) { return e instanceof EchoEntity || super.isAlliedTo(e); }

    /** No hurt or death sounds. */
    @Override protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Override protected SoundEvent getDeathSound() { return null; }
    @Override public boolean shouldBeSaved() { return false; }

    /** The first solid block under the floor near {@code at}, or polished deepslate. */
    public BlockState floorState(Vec3 at) {
        // The search starts half a block under floorY and checks 4 blocks down. If none of them is
        // solid, the polished deepslate default is returned.
        BlockPos.MutableBlockPos pos = BlockPos.containing(at.x, floorY - 0.5, at.z).mutable();
        for (int i = 0; i < 4; i++) {
            BlockState s = level().getBlockState(pos);
            if (!s.isAir() && s.isSolid()) return s;
            pos.move(0, -1, 0);
        }
        return Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    }
}
