/*
 * Drives a boss zombie that fights by casting coloured stone attacks from its left hand and, once
 * below half health, winds up a single snap that hurts every nearby player. Each server tick,
 * fight picks one mode in a fixed order: snap wind-up, then stun, then an ongoing channel, then
 * melee and choosing a new cast. Instant casts finish inside start; channeled casts are set up by
 * begin and advanced each tick by actTick until endAct. Cooldowns live in the next array and the
 * shared nextBig gate. Two synced values, STONE and SNAP, let the client render the glow and the
 * wind-up.
 */
package com.melmelix.westview;

import com.melmelix.power.Forcefield;
import com.melmelix.power.MeteorEntity;
import com.melmelix.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.joml.Vector3f;

/**
 * Zombie Thanos boss: casts Infinity Stone attacks from his gauntlet hand and, below
 * half health, charges a snap that enough damage during the wind-up breaks, stunning him.
 */
public class ZombieThanosEntity extends UndeadEntity {

    /**
     * Applied through the SCALE attribute in attributes(), which also feeds getScale() when
     * placing the gauntlet hand.
     */
    public static final float SCALE = 1.40f;

    // ── THE STONES (the casting repertoire; the Soul Stone heals him) ───────────
    public static final int POWER_RGB = 0xA032EB;    // violet channel beam
    public static final int SPACE_RGB = 0x3270FF;    // blink and lift
    public static final int REALITY_RGB = 0xEB1E2D;  // red beam
    public static final int SOUL_RGB = 0xFF911E;     // harvest — heals him
    public static final int MIND_RGB = 0xFFD728;     // gold psychic bolt
    public static final int TIME_RGB = 0x28E15A;     // green slow field
    /**
     * Cast kinds double as indexes into next; KINDS is their count and sizes that array, so a new
     * kind must come before KINDS and needs a case in fight, start and possibly actTick.
     */
    private static final int BEAM = 0, SLAM = 1, BLINK = 2, LIFT = 3,
            REALITY = 4, SOUL = 5, MIND = 6, TIME = 7, METEORS = 8, KINDS = 9;

    // ── THE SNAP ────────────────────────────────────────────────────────────────
    /** Cast ticks before the snap fires. */
    public static final int SNAP_CHARGE = 70;
    /** Share of their current health each unshielded fighter loses to the snap. */
    public static final float SNAP_SHARE = 0.35f;
    /** Damage taken during the charge, as a share of max health, that breaks it and stuns him. */
    public static final float SNAP_BREAK = 0.10f;

    /** Which stone is glowing (-1 none, 16777215 for the snap). */
    private static final EntityDataAccessor<Integer> STONE =
            SynchedEntityData.defineId(ZombieThanosEntity.class, EntityDataSerializers.INT);
    /** Snap charge ticks so far (-1 none) — drives the wind-up render. */
    private static final EntityDataAccessor<Integer> SNAP =
            SynchedEntityData.defineId(ZombieThanosEntity.class, EntityDataSerializers.INT);

    /**
     * Per-kind earliest tick at which that cast may be chosen again, compared against tickCount.
     */
    private final int[] next = new int[KINDS];
    /** Current channeled stone, its tick count and its length. */
    private int act = -1, actT, actFor;
    /** Earliest tick he may next cast a stone. */
    private int nextBig = 60;
    /**
     * Melee cooldown in ticks, counted down only while no channel, snap or stun is running.
     */
    private int punch;
    /**
     * Ticks left of the stun that follows a broken snap; while above zero, fight does nothing
     * else.
     */
    private int stunT;
    /**
     * Snap wind-up ticks so far, or -1 when no snap is charging; it is kept apart from act so the
     * two never run together.
     */
    private int snapT = -1;
    /**
     * Set when the snap starts, so it is tried only once per entity even if the charge is broken.
     */
    private boolean snapDone;
    /**
     * Real health lost since the snap began, compared against SNAP_BREAK of max health.
     */
    private float snapMeter;
    /**
     * Ground point where the lift began; the victim is held straight above it.
     */
    private Vec3 liftAt = Vec3.ZERO;
    /**
     * Entity id of the current cast's target, resolved again each tick by victim() so a despawned
     * or dead target ends the channel.
     */
    private int victim = -1;
    /** The entity held by the current lift, kept so it can be released even once out of reach. */
    private LivingEntity lifted;

    public ZombieThanosEntity(EntityType<? extends ZombieThanosEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.PURPLE);
        // Staggers the first availability of each kind: BEAM at tick 40, SLAM at 65, and so on up
        // to METEORS at 40 + 8 × 25 = 240, so the opening casts do not all unlock together.
        for (int i = 0; i < KINDS; i++) next[i] = 40 + i * 25;
    }

    public static AttributeSupplier.Builder attributes() {
        return undead(12.0, 0.38, 14.0)
                .add(Attributes.SCALE, SCALE)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0);
    }

    @Override protected boolean flies() { return false; }
    @Override public boolean fromSky() { return true; }

    /** Stays back while a stone is live. */
    @Override
    protected double keepAway() {
        // While a channel runs he holds 12 blocks of distance; otherwise he closes to 3, which
        // lets the melee in fight (range under 3.4) connect.
        return act >= 0 ? 12.0 : 3.0;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // -1 means no stone is glowing; glow writes colour values here, and 0xFFFFFF marks the
        // snap.
        builder.define(STONE, -1);
        // -1 means no wind-up; snapTick writes the tick count so the client can scale its render
        // by SNAP_CHARGE.
        builder.define(SNAP, -1);
    }

    public int stone() {
        return this.entityData.get(STONE);
    }

    public int snapTicks() {
        return this.entityData.get(SNAP);
    }

    /** All casts leave the gauntleted left hand — its point is the beam origin. */
    @Override
    public Vec3 beamFrom() {
        return gauntletHand(1.0f);
    }

    /** The gauntlet hand position at the given partial tick. */
    public Vec3 gauntletHand(float partial) {
        // Body yaw is interpolated between the previous and current tick; head yaw is taken
        // relative to the body and wrapped, so a head turned 350° reads as -10°.
        float body = Mth.rotLerp(partial, this.yBodyRotO, this.yBodyRot);
        float head = Mth.wrapDegrees(
                Mth.rotLerp(partial, this.yHeadRotO, this.yHeadRot) - body);
        // Passes whether he is casting, so the hand point follows the raised-arm pose that cast
        // sets.
        return GauntletHand.left(this.getPosition(partial), body, head,
                this.getViewXRot(partial), this.getScale(), casting());
    }

    /** Small flare from the gauntlet hand in a stone's colour. */
    private void flare(int rgb) {
        Vec3 h = beamFrom();
        // Splits the packed colour into red, green and blue bytes by shifting 16, 8 and 0 bits,
        // then scales each to 0–1 as the dust colour expects.
        server().sendParticles(new DustParticleOptions(
                new Vector3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                        (rgb & 0xFF) / 255f), 1.4f), h.x, h.y, h.z, 8, 0.15, 0.15, 0.15, 0.02);
    }

    @Override
    protected void arrived(ServerLevel level) {
        super.arrived(level);
        level.sendParticles(ParticleTypes.EXPLOSION, this.getX(), this.getY() + 0.3, this.getZ(),
                6, 1.5, 0.2, 1.5, 0);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.6f, 0.2f, 0.9f), 2.0f),
                this.getX(), this.getY() + 0.3, this.getZ(), 60, 2.5, 0.2, 2.5, 0);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0f, 0.5f);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 3.0f, 0.5f);
        // Only fighters, players near the hunt centre, receive the arrival message in their action
        // bar.
        for (ServerPlayer p : fighters()) {
            p.displayClientMessage(Component.translatable("message.melmelix.westview.zombie_thanos")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    private List<ServerPlayer> fighters() {
        // Excludes dead, spectator and creative players; the 80-block radius is tested on squared
        // distance (6400) to avoid a square root.
        return ((ServerLevel) this.level()).getPlayers(
                p -> p.isAlive() && !p.isSpectator() && !p.isCreative()
                        && p.position().distanceToSqr(huntCentre()) < 80 * 80);
    }

    private ServerLevel server() {
        return (ServerLevel) this.level();
    }

    @Override
    protected void move(Player target) {
        // Navigation stops while he channels, charges the snap or is stunned, so none of these can
        // drift him off position.
        if (act >= 0 || snapT >= 0 || stunT > 0) {
            this.getNavigation().stop();
        } else {
            super.move(target);
        }
    }

    @Override
    protected void fight(Player target) {
        // Snap charge stands above everything.
        if (snapT >= 0) {
            // The snap returns early, so no channel, melee or new cast can interrupt the wind-up.
            snapTick();
            return;
        }
        // Broken-snap stun: he does nothing until it wears off.
        if (stunT > 0) {
            stunT--;
            if (tickCount % 4 == 0)
                server().sendParticles(ParticleTypes.CRIT, this.getX(), this.getY() + 2.2, this.getZ(), 4, 0.4, 0.3, 0.4, 0.05);
            // When the stun runs out he waits a further 40 ticks before any new cast or snap.
            if (stunT == 0) nextBig = this.tickCount + 40;
            return;
        }
        // Mid-channel: tick the channeled stone.
        if (act >= 0) {
            // An ongoing channel also blocks melee, since the punch code below is never reached.
            actTick();
            return;
        }
        if (punch > 0) punch--;
        double d = this.distanceTo(target);
        // Off-hand swing to match the gauntlet side; 18 ticks pass between punches.
        if (d < 3.4 && punch <= 0) {
            this.swing(InteractionHand.OFF_HAND);
            this.doHurtTarget(target);
            punch = 18;
        }
        // Half health: the snap, once.
        if (!snapDone && this.getHealth() < this.getMaxHealth() * 0.5f && tickCount >= nextBig) {
            startSnap();
            return;
        }
        if (tickCount < nextBig) return;
        boolean sees = hasLineOfSight(target);
        // Pick an available stone he can use right now.
        List<Integer> can = new ArrayList<>();
        // Collects every kind whose own cooldown is over and whose range rule fits. With d = 10
        // and sight, for example, BLINK, METEORS and the default kinds qualify but SLAM does not.
        for (int k = 0; k < KINDS; k++) {
            if (tickCount < next[k]) continue;
            boolean ok = switch (k) {
                case SLAM -> d < 5;
                case BLINK -> d > 6 && sees;
                case METEORS -> d < 40;
                // BEAM, LIFT, REALITY, SOUL, MIND and TIME all need sight and a distance under 28.
                default -> sees && d < 28;
            };
            if (ok) can.add(k);
        }
        if (can.isEmpty()) return;
        // Picks uniformly among the ready kinds; if none fit this tick, the check repeats next
        // tick.
        start(can.get(this.random.nextInt(can.size())), target);
    }

    private void glow(int rgb) {
        this.entityData.set(STONE, rgb);
        // No flare for -1 (glow off) or for the snap marker, which snapTick lights with its own
        // particles.
        if (rgb >= 0 && rgb != 0xFFFFFF) flare(rgb);
    }

    private void start(int kind, Player target) {
        ServerLevel level = server();
        // Base cooldowns in ticks per kind; METEORS falls to the default branch.
        int cd = switch (kind) {
            case BEAM -> 300;    // Power Stone beam
            case SLAM -> 200;
            case BLINK -> 260;
            case LIFT -> 360;    // Space Stone lift
            case REALITY -> 380; // blindness + slow
            case SOUL -> 360;    // harvests and heals him
            case MIND -> 400;
            case TIME -> 420;
            default -> 520;      // meteors
        };
        // Only three quarters of the base cooldown is used, plus up to 59 random ticks: BEAM's 300
        // gives 225 to 284 ticks before it can be picked again.
        next[kind] = this.tickCount + cd * 3 / 4 + this.random.nextInt(60);
        // The shared gate stops any cast for 55 to 84 ticks; endAct may push it later once a
        // channel ends.
        nextBig = this.tickCount + 55 + this.random.nextInt(30);
        victim = target.getId();
        face(target);
        // Casts fail or end early in several branches below, but the cooldowns and the victim
        // above are already set.
        cast(20);
        switch (kind) {
            case BEAM:
                begin(kind, 40, POWER_RGB);
                level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.5f, 0.6f);
                break;
            case SLAM:
                glow(POWER_RGB);
                slam();
                glowOff(10);
                break;
            case BLINK:
                glow(SPACE_RGB);
                blink(target);
                glowOff(10);
                break;
            case LIFT:
                // A shielded target repels the lift before any gravity change, so nothing needs
                // undoing.
                if (Forcefield.shields(target)) { repelled(target); return; }
                begin(kind, 45, SPACE_RGB);
                liftAt = target.position();
                // Gravity is switched off here and must be restored by actTick's release, endAct,
                // remove, die or the logout handler.
                target.setNoGravity(true);
                // Holding the entity itself lets endAct let it down even after victim() can no
                // longer find it.
                lifted = target;
                level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 2.0f, 0.5f);
                break;
            case REALITY:
                begin(kind, 50, REALITY_RGB);
                // The channel still runs against a shielded target, but the blindness and slowness
                // are skipped.
                if (!Forcefield.shields(target)) {
                    target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 50, 0));
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
                }
                level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.HOSTILE, 2.0f, 0.5f);
                break;
            case SOUL:
                begin(kind, 48, SOUL_RGB);
                level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 3.0f, 0.6f);
                break;
            case MIND:
                glow(MIND_RGB);
                mind(target);
                glowOff(12);
                break;
            case TIME:
                glow(TIME_RGB);
                time(target);
                glowOff(12);
                break;
            default:
                // METEORS channels for 56 ticks under the Power colour; actTick drops a meteor
                // every 9 ticks.
                begin(kind, 56, POWER_RGB);
                level.playSound(null, target.getX(), target.getY() + 20, target.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 4.0f, 0.5f);
                break;
        }
    }

    /**
     * Tick at which an instant cast's glow is cleared, or -1 when none is pending; tick() acts on
     * it.
     */
    private int glowOffAt = -1;

    private void glowOff(int in) {
        glowOffAt = this.tickCount + in;
    }

    /** A channeled stone has begun: set up its state. */
    private void begin(int kind, int ticks, int rgb) {
        // act marks the channel as live for fight, move and keepAway until endAct resets it to -1.
        act = kind;
        actT = 0;
        actFor = ticks;
        glow(rgb);
    }

    private void face(Entity e) {
        double dx = e.getX() - getX(), dz = e.getZ() - getZ();
        // Converts atan2 from radians to degrees and subtracts 90 because yaw 0 faces +Z: a target
        // straight along +Z gives atan2 = 90° and yaw 0.
        float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90f;
        setYRot(yaw);
        // Body and head are set to the same yaw so the gauntlet hand, computed from both, points
        // at the target at once.
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    private LivingEntity victim() {
        // Returns null when the id is unset, not found in this level, not living, or dead; callers
        // treat null as "stop".
        return victim >= 0 && this.level().getEntity(victim) instanceof LivingEntity l && l.isAlive() ? l : null;
    }

    /** One tick of a channeled stone against its victim. */
    private void actTick() {
        // actT counts from 1 on the first channel tick, so the modulo pulses below first fire at
        // tick 8, 3 or 10.
        actT++;
        LivingEntity t = victim();
        if (t == null) {
            endAct();
            return;
        }
        face(t);
        cast(4);
        ServerLevel level = server();
        // Only players can be shielded; other living targets always count as unshielded.
        boolean shielded = t instanceof Player p && Forcefield.shields(p);
        switch (act) {
            case BEAM -> {
                if (hasLineOfSight(t)) {
                    beamOn(t, POWER_RGB, 0);
                    // The beam only burns while he has sight; losing sight hides the beam but
                    // keeps the channel running.
                    beamBurn(t, 5, 3.0f);
                } else beamOff();
            }
            case SOUL -> {
                beamOn(t, SOUL_RGB, 1);
                // Heals 3 only when the 2.5 strike lands; over 48 ticks that is six pulses, up to
                // 18 health.
                if (actT % 8 == 0 && strike(t, 2.5f)) {
                    heal(3.0f);
                    level.sendParticles(ParticleTypes.SOUL, t.getX(), t.getY() + 1.2, t.getZ(), 4, 0.3, 0.4, 0.3, 0.05);
                }
            }
            case LIFT -> {
                beamOn(t, SPACE_RGB, 1);
                // A shield raised mid-lift ends the channel at once and restores gravity before
                // returning, skipping the fling.
                if (shielded) {
                    t.setNoGravity(false);
                    repelled((Player) t);
                    endAct();
                    return;
                }
                // Rises linearly for 25 ticks and then holds: at actT 10 the victim is 2 blocks
                // up, and from tick 25 to the end of the 45 ticks it stays 5 up.
                double up = Math.min(1.0, actT / 25.0) * 5.0;
                Vec3 spot = liftAt.add(0, up, 0);
                // Clearing motion and fall distance keeps the victim from drifting or storing fall
                // damage while held.
                t.setDeltaMovement(Vec3.ZERO);
                t.fallDistance = 0;
                // Players are teleported back to the spot once they stray more than about 0.32
                // blocks (squared distance over 0.1), since setting motion alone may not hold a
                // player in place.
                if (t instanceof ServerPlayer sp && sp.position().distanceToSqr(spot) > 0.1)
                    sp.teleportTo(spot.x, spot.y, spot.z);
                if (actT % 3 == 0)
                    level.sendParticles(new DustParticleOptions(new Vector3f(0.2f, 0.45f, 1.0f), 1.2f),
                            t.getX(), t.getY() + 1.0, t.getZ(), 4, 0.5, 0.7, 0.5, 0);
                // On the last lift tick the victim is flung outward at 2.2 horizontally and 0.7
                // upward, then struck for 8; endAct follows on the same tick.
                if (actT >= actFor) {
                    t.setNoGravity(false);
                    Vec3 away = t.position().subtract(this.position()).multiply(1, 0, 1);
                    // When the two are on the same spot the outward direction is undefined, so +X
                    // is used.
                    away = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
                    t.setDeltaMovement(away.x * 2.2, 0.7, away.z * 2.2);
                    // Flags the new motion so it is sent to the client.
                    t.hurtMarked = true;
                    strike(t, 8.0f);
                    level.playSound(null, t.getX(), t.getY(), t.getZ(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 2.0f, 0.5f);
                }
            }
            case REALITY -> {
                beamOn(t, REALITY_RGB, 1);
                if (actT % 3 == 0) {
                    level.sendParticles(new DustParticleOptions(new Vector3f(0.9f, 0.1f, 0.15f), 1.4f),
                            t.getX(), t.getY() + 1.0, t.getZ(), 6, 0.6, 0.9, 0.6, 0);
                    level.sendParticles(ParticleTypes.LARGE_SMOKE, t.getX(), t.getY() + 1.0, t.getZ(), 2, 0.5, 0.8, 0.5, 0);
                }
                // Five strikes of 3 over the 50-tick channel, at ticks 10, 20, 30, 40 and 50.
                if (actT % 10 == 0) strike(t, 3.0f);
            }
            case METEORS -> {
                // Ticks 9, 18, 27, 36, 45 and 54 of the 56-tick channel each drop one meteor, six
                // in all.
                if (actT % 9 == 0) meteor(t);
            }
            default -> {
            }
        }
        // Instant kinds never reach here, since start gives only channeled kinds an act.
        if (actT >= actFor) endAct();
    }

    private void endAct() {
        LivingEntity t = victim();
        // Both the current victim and the held entity are let down, covering a victim that
        // victim() can no longer resolve.
        if (act == LIFT && t != null) t.setNoGravity(false);
        if (act == LIFT && lifted != null) lifted.setNoGravity(false);
        lifted = null;
        act = -1;
        beamOff();
        glow(-1);
        // Keeps whichever gate is later, so a long cooldown already in place is never shortened.
        nextBig = Math.max(nextBig, this.tickCount + 60 + this.random.nextInt(40));
    }

    private void slam() {
        ServerLevel level = server();
        swing(InteractionHand.OFF_HAND);
        Vec3 fist = beamFrom();
        // The shockwave ring is centred on the fist horizontally but at his feet vertically.
        double gx = fist.x, gy = this.getY(), gz = fist.z;
        // Hits every living non-ally whose position lies within his bounding box grown by 5 blocks
        // in each direction.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(5.0),
                e -> e.isAlive() && !ally(e))) {
            Vec3 away = e.position().subtract(this.position()).multiply(1, 0, 1);
            away = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
            // Knockback is applied only when the strike lands.
            if (strike(e, 9.0f)) {
                e.setDeltaMovement(away.x * 1.8, 0.7, away.z * 1.8);
                e.hurtMarked = true;
            }
        }
        for (int i = 0; i < 32; i++) {
            // Spaces 32 points evenly round a circle of radius 2, with each particle's spread
            // pushed outward along its own angle.
            double a = Math.PI * 2.0 * i / 32.0;
            level.sendParticles(new DustParticleOptions(new Vector3f(0.65f, 0.2f, 0.95f), 2.0f),
                    gx + Math.cos(a) * 2.0, gy + 0.2, gz + Math.sin(a) * 2.0, 2, Math.cos(a) * 0.4, 0.05, Math.sin(a) * 0.4, 0.4);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, gx, gy + 0.2, gz, 3, 1.0, 0.1, 1.0, 0);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0f, 0.6f);
    }

    private void blink(Player target) {
        // Pop behind the target.
        Vec3 back = target.getLookAngle().multiply(1, 0, 1);
        back = back.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : back.normalize();
        // Destination is 2.4 blocks behind the target's facing, at the target's height.
        Vec3 to = new Vec3(target.getX() - back.x * 2.4, target.getY(), target.getZ() - back.z * 2.4);
        // If his box would collide at the destination the blink does nothing, yet the cooldown set
        // in start still applies.
        if (!this.level().noCollision(this, this.getBoundingBox().move(to.subtract(this.position())))) return;
        ServerLevel level = server();
        level.sendParticles(new DustParticleOptions(new Vector3f(0.2f, 0.45f, 1.0f), 2.0f),
                this.getX(), this.getY() + 1.4, this.getZ(), 40, 0.6, 1.2, 0.6, 0);
        flare(SPACE_RGB);
        this.teleportTo(to.x, to.y, to.z);
        face(target);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.2f, 0.45f, 1.0f), 2.0f),
                this.getX(), this.getY() + 1.4, this.getZ(), 40, 0.6, 1.2, 0.6, 0);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2.0f, 0.5f);
        flare(SPACE_RGB);
        swing(InteractionHand.OFF_HAND);
        doHurtTarget(target);
        // A longer punch cooldown than the usual 18 after the blink's own hit.
        punch = 24;
    }

    /** One pulse of Mind: a gold bolt that hurts, confuses and weakens. */
    private void mind(Player target) {
        ServerLevel level = server();
        Vec3 from = beamFrom(), to = target.getEyePosition();
        // Fifteen points (i from 0 to 14) trace the bolt from hand to eyes.
        for (int i = 0; i <= 14; i++) {
            Vec3 p = from.lerp(to, i / 14.0);
            level.sendParticles(new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.2f), 1.3f), p.x, p.y, p.z, 2, 0.1, 0.1, 0.1, 0);
        }
        // Confusion and weakness follow only if the strike lands.
        if (strike(target, 5.0f)) {
            target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
        }
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 0.8f, 1.4f);
    }

    private void time(Player target) {
        ServerLevel level = server();
        // A shield stops the slow before any particles or effects.
        if (Forcefield.shields(target)) {
            repelled(target);
            return;
        }
        Vec3 from = beamFrom(), to = target.getEyePosition();
        for (int i = 0; i <= 10; i++) {
            Vec3 p = from.lerp(to, i / 10.0);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.2f, 0.95f, 0.4f), 1.0f), p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0);
        }
        // Slowness at amplifier 3 (level IV) for 70 ticks and mining fatigue at amplifier 1 for
        // 100 ticks.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 3));
        target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 100, 1));
        for (int i = 0; i < 24; i++) {
            double a = Math.PI * 2.0 * i / 24.0;
            level.sendParticles(new DustParticleOptions(new Vector3f(0.2f, 0.95f, 0.4f), 1.3f),
                    target.getX() + Math.cos(a) * 1.6, target.getY() + 1.0, target.getZ() + Math.sin(a) * 1.6, 1, 0, 0.3, 0, 0);
        }
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.0f, 0.5f);
    }

    private void meteor(LivingEntity t) {
        flare(POWER_RGB);
        MeteorEntity m =
                new MeteorEntity(ModEntities.METEOR.get(), this.level());
        // Lands within 3.5 blocks of the target on each horizontal axis.
        Vec3 at = t.position().add((this.random.nextDouble() - 0.5) * 7, 0, (this.random.nextDouble() - 0.5) * 7);
        // Starts 34 blocks above the landing point and up to 10 blocks off horizontally, so each
        // meteor falls at a slant.
        Vec3 from = at.add((this.random.nextDouble() - 0.5) * 20, 34, (this.random.nextDouble() - 0.5) * 20);
        // The third argument is drawn from 0.9 to 1.5.
        m.setup(getUUID(), from, at, 0.9f + this.random.nextFloat() * 0.6f, 0.5f);
        this.level().addFreshEntity(m);
    }

    // ── THE SNAP ────────────────────────────────────────────────────────────────
    private void startSnap() {
        // Marked done at the start, so a broken charge cannot be retried later.
        snapDone = true;
        snapT = 0;
        snapMeter = 0;
        beamOff();
        this.entityData.set(SNAP, 0);
        glow(0xFFFFFF);
        // Holds the casting pose for the full charge; snapTick renews it each tick.
        cast(SNAP_CHARGE);
        this.bossBar.setName(Component.translatable("boss.melmelix.zombie_thanos_snap"));
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 4.0f, 0.5f);
        for (ServerPlayer p : fighters())
            p.displayClientMessage(Component.translatable("message.melmelix.westview.zombie_thanos_snap")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    private void snapTick() {
        snapT++;
        this.entityData.set(SNAP, snapT);
        cast(4);
        ServerLevel level = server();
        Vec3 hand = beamFrom();
        if (snapT % 2 == 0) {
            // Cycles the six stone colours every second tick: snapT 2 gives SPACE, 12 wraps back
            // to POWER.
            int[] all = {POWER_RGB, SPACE_RGB, REALITY_RGB, SOUL_RGB, MIND_RGB, TIME_RGB};
            int c = all[(snapT / 2) % all.length];
            level.sendParticles(new DustParticleOptions(
                    new Vector3f(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f), 1.5f),
                    hand.x, hand.y, hand.z, 4, 0.3, 0.3, 0.3, 0.02);
        }
        // Every 14 ticks the charge sound rises in pitch with progress: 0.7 at tick 14, 1.5 at
        // tick 70.
        if (snapT % 14 == 0)
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 3.0f, 0.5f + snapT / (float) SNAP_CHARGE);
        if (snapT >= SNAP_CHARGE) snap();
    }

    /** Damage during the wind-up charges the break meter (called from hurt in snap state). */
    private void snapHit(float amount) {
        // Ignores damage taken outside a wind-up.
        if (snapT < 0) return;
        snapMeter += amount;
        // With a max health of 300, 30 real health lost during the charge breaks it.
        if (snapMeter >= this.getMaxHealth() * SNAP_BREAK) {
            endSnap();
            // The stun lasts 70 ticks, as long as the full charge.
            stunT = 70;
            Vec3 hand = beamFrom();
            server().sendParticles(ParticleTypes.FLASH, hand.x, hand.y, hand.z, 1, 0, 0, 0, 0);
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3.0f, 0.6f);
            for (ServerPlayer p : fighters())
                p.displayClientMessage(Component.translatable("message.melmelix.westview.zombie_thanos_snap_broken")
                        .withStyle(ChatFormatting.GOLD), true);
        }
    }

    private void snap() {
        ServerLevel level = server();
        Vec3 hand = beamFrom();
        level.sendParticles(ParticleTypes.FLASH, hand.x, hand.y, hand.z, 2, 0.2, 0.2, 0.2, 0);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 3.0f, 1.8f);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 3.0f, 1.2f);
        for (ServerPlayer p : fighters()) {
            if (Forcefield.shields(p)) {
                repelled(p);
                continue;
            }
            // Clearing invulnerability ticks lets the snap land even on a player hit moments ago.
            p.invulnerableTime = 0;
            // Takes 35% of current health with a floor of 1: a player on 20 loses 7, one on 2
            // loses 1 instead of 0.7.
            p.hurt(this.damageSources().magic(), Math.max(1.0f, p.getHealth() * SNAP_SHARE));
            level.sendParticles(new DustParticleOptions(new Vector3f(0.45f, 0.42f, 0.4f), 1.4f),
                    p.getX(), p.getY() + 1.0, p.getZ(), 40, 0.4, 0.8, 0.4, 0.03);
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.SAND_BREAK, SoundSource.HOSTILE, 1.5f, 0.6f);
        }
        endSnap();
        // After a completed snap, casting resumes no sooner than 80 ticks later.
        nextBig = this.tickCount + 80;
    }

    private void endSnap() {
        snapT = -1;
        this.entityData.set(SNAP, -1);
        glow(-1);
        // Restores the normal boss-bar name set aside by startSnap.
        this.bossBar.setName(Component.translatable("entity.melmelix.zombie_thanos"));
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Health is read before and after, so only real loss, after armour and other reductions,
        // charges the break meter.
        float before = this.getHealth();
        boolean hit = super.hurt(source, amount);
        if (hit && !this.level().isClientSide && snapT >= 0)
            snapHit(Math.max(0, before - this.getHealth()));
        return hit;
    }

    @Override
    public void tick() {
        super.tick();
        // An instant cast's glow is cleared only while no channel or snap owns the glow; otherwise
        // it stays pending until both are over.
        if (!this.level().isClientSide && glowOffAt >= 0 && this.tickCount >= glowOffAt
                && act < 0 && snapT < 0) {
            glowOffAt = -1;
            glow(-1);
        }
    }

    /** Never leave someone floating if he's removed mid-lift. */
    @Override
    public void remove(Entity.RemovalReason reason) {
        // Server-only, since gravity changes are made by the server.
        if (!this.level().isClientSide && act == LIFT) {
            LivingEntity t = victim();
            if (t != null) t.setNoGravity(false);
        }
        super.remove(reason);
    }

    @Override
    public void die(DamageSource source) {
        // Resets act so no further channel logic runs after death.
        if (act == LIFT) {
            LivingEntity t = victim();
            if (t != null) t.setNoGravity(false);
        }
        act = -1;
        super.die(source);
    }

    @EventBusSubscriber(modid = "melmelix")
    public static final class Events {
        private Events() {}

        /** A player who logs out mid-lift is let down before being saved, or the saved no-gravity flag would keep them floating. */
        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer p)) return;
            for (ZombieThanosEntity z : p.level().getEntitiesOfClass(ZombieThanosEntity.class,
                    p.getBoundingBox().inflate(128), z -> z.lifted == p)) z.endAct();
        }
    }
}
