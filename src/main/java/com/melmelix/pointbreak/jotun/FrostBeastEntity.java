/*
 * Runs a boss monster. Its server-side HuntGoal picks one attack per decision, winds it up, and
 * then performs it; pounce, sweep and breath also run a follow-through. The wind-up counter
 * (windup with pending) and the follow-through counter (act) are shared by HuntGoal, perform and
 * acting, and both stun and the enrage howl clear them. customServerAiStep ticks every cooldown,
 * holds the beast still while it is emerging or stunned, triggers the one-time enrage and picks a
 * target. Each action is broadcast as an entity event with an id from 100 to 106, and the client
 * records the tick it arrived for timing through clientT.
 */
package com.melmelix.pointbreak.jotun;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Frost Beast: a boss monster that bites, pounces, sweeps at things on its
 * flank and, once enraged below half health, breathes a cone of frost.
 * <p>
 * Every action winds up on the server and is announced to the client with an
 * entity event; the pounce's damage lands on impact. Players (not in creative or
 * spectator) and {@link TricksterEntity} count as prey; the trickster only ever
 * takes token damage.
 */
public class FrostBeastEntity extends Monster {
    public static final float WIDTH = 2.7f;
    public static final float HEIGHT = 2.9f;
    public static final float EYE = 2.3f;

    /**
     * Feeds MAX_HEALTH in attributes(). Enrage triggers once health drops below half, which is 190
     * here.
     */
    public static final double HEALTH = 380.0;

    /** Server -> client events. */
    public static final byte EV_BITE = 100;
    public static final byte EV_POUNCE = 101;
    public static final byte EV_SWEEP = 102;
    public static final byte EV_BREATH = 103;
    public static final byte EV_HOWL = 104;
    public static final byte EV_EMERGE = 105;
    /**
     * The event ids must stay a contiguous run from EV_BITE to EV_STUN, because handleEntityEvent
     * claims every byte in that range and passes the rest to the superclass.
     */
    public static final byte EV_STUN = 106;

    /** Wind-up and action durations (ticks). */
    public static final int BITE_WINDUP = 9;
    /**
     * A wind-up of n ticks performs on the (n+1)th goal tick, because HuntGoal fires when the
     * counter reads 0 before its decrement. POUNCE_WINDUP 16 therefore takes 17 ticks.
     */
    public static final int POUNCE_WINDUP = 16;
    public static final int SWEEP_WINDUP = 10;
    public static final int BREATH_WINDUP = 18;
    /**
     * Breath follow-through length. acting runs while act goes from 40 down to 0, which is 41
     * ticks. The pounce landing check also uses this value, as 38.
     */
    public static final int BREATH_TICKS = 40;
    /**
     * Both values feed the emerging counter, so the same hold-still branch in customServerAiStep
     * covers the initial emerge and the enrage howl.
     */
    public static final int EMERGE_TICKS = 70;
    public static final int HOWL_TICKS = 40;

    /**
     * Dust colour for the breath mist, given as red, green and blue fractions.
     */
    static final Vector3f MIST = new Vector3f(0.78f, 0.93f, 1.0f);

    /**
     * Synced so clients can read enraged(). It is set once in customServerAiStep and is never
     * cleared by the code here.
     */
    private static final EntityDataAccessor<Boolean> ENRAGED = SynchedEntityData.defineId(FrostBeastEntity.class, EntityDataSerializers.BOOLEAN);

    /** The trip it belongs to ({@link #create} sets this). */
    public int trip = -1;

    /** Client-side: the last action event and the tick it arrived. */
    public byte clientAction;
    /**
     * Starts far in the past, so clientT reads over 1000 ticks until the first event arrives.
     */
    public int clientActionAt = -1000;

    /* ---- server state ---- */
    private byte pending;
    /**
     * -1 means no wind-up is running. Otherwise HuntGoal counts it down to 0.
     */
    private int windup = -1;
    /**
     * Follow-through ticks left, with -1 meaning none. HuntGoal picks no new action while either
     * act or windup is 0 or more.
     */
    private int act = -1;
    /**
     * The starting values delay each first use: bite after 20 ticks, sweep 60, pounce 80, breath
     * 140. All four fall every server AI tick and may go negative; each check only needs the value
     * to be 0 or less.
     */
    private int biteCd = 20, pounceCd = 80, sweepCd = 60, breathCd = 140;
    private int busy;
    private int stun;
    private int emerging;
    /**
     * True from the pounce launch until landing or until the flight watchdog runs out. Only this
     * flag gates land(), so the impact fires once.
     */
    private boolean leaping;
    /**
     * Current breath heading. It is set when the breath starts and blended toward the target each
     * tick.
     */
    private Vec3 breathDir;

    public FrostBeastEntity(EntityType<? extends FrostBeastEntity> type, Level level) {
        super(type, level);
        // Gives no experience and is marked persistent; removeWhenFarAway also returns false.
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        // A knockback resistance of 1.0 keeps hits from pushing it. A step height of 1.6 lets it
        // walk up single blocks without jumping.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 1.6);
    }

    /**
     * Builds a beast at full health with its trip id, facing yaw with head and body alike. It is
     * not added to the level here.
     */
    public static FrostBeastEntity create(Level level, Vec3 at, float yaw, int trip) {
        FrostBeastEntity e = new FrostBeastEntity(JotunRegistry.FROST_BEAST.get(), level);
        e.trip = trip;
        e.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        e.setHealth(e.getMaxHealth());
        return e;
    }

    public boolean enraged() {
        return this.entityData.get(ENRAGED);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ENRAGED, false);
    }

    @Override
    protected void registerGoals() {
        // FloatGoal at priority 0 keeps it swimming. The hunt goal claims only MOVE and LOOK, so
        // both goals can run at once.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new HuntGoal());
    }

    /** Begin rising; it holds still and is invulnerable until done. */
    public void emerge() {
        // The emerge counter is checked early in customServerAiStep, so for 70 ticks the beast
        // stops navigating and loses horizontal drift. It is invulnerable during this time unless
        // already enraged. Any wind-up or act under way is left running.
        this.emerging = EMERGE_TICKS;
        this.level().broadcastEntityEvent(this, EV_EMERGE);
    }

    public boolean emerging() {
        return this.emerging > 0;
    }

    /** Stagger for the given ticks. Abandons whatever it was doing. */
    public void stun(int ticks) {
        // Clearing windup and act lets HuntGoal end, because canContinueToUse fails while stun is
        // above 0 and nothing is pending. Damage taken is scaled by 1.6 while stunned.
        this.stun = ticks;
        this.windup = -1;
        this.act = -1;
        this.getNavigation().stop();
        this.level().broadcastEntityEvent(this, EV_STUN);
    }

    public boolean stunned() {
        return this.stun > 0;
    }

    /** Turn on the given target and bite after a short wind-up. */
    public void snapAt(LivingEntity t) {
        this.getLookControl().setLookAt(t, 60f, 60f);
        // Uses a shorter wind-up than the usual 9 and replaces any wind-up already under way. The
        // bite hits every foe near the mouth when it fires, not only t.
        this.begin(EV_BITE, 4);
        this.setTarget(t);
    }

    /**
     * Makes every attack decision and counts down the shared wind-up. Damage is dealt only through
     * perform, acting and land.
     */
    private final class HuntGoal extends Goal {
        private int repath;

        HuntGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = FrostBeastEntity.this.getTarget();
            // Starts only with a live target and only while the beast is neither emerging nor
            // stunned.
            return FrostBeastEntity.this.emerging <= 0 && FrostBeastEntity.this.stun <= 0
                    && t != null && t.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            // Keeps running through a started wind-up or follow-through even if the target dies,
            // so the action finishes. perform and acting handle a null target.
            return this.canUse() || FrostBeastEntity.this.windup >= 0 || FrostBeastEntity.this.act >= 0;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticked every game tick, so the windup and act counts are exact ticks.
            return true;
        }

        @Override
        public void tick() {
            LivingEntity t = FrostBeastEntity.this.getTarget();
            // Looks at the target except during a follow-through, where the breath turns its head
            // slowly and the pounce flies on its launch velocity.
            if (t != null && FrostBeastEntity.this.act < 0) {
                FrostBeastEntity.this.getLookControl().setLookAt(t, 40f, 40f);
            }

            if (FrostBeastEntity.this.windup >= 0) {
                FrostBeastEntity.this.getNavigation().stop();
                // The decrement happens after the comparison: windup 9 reads 9, 8, …, 0 across ten
                // ticks, performs on the tenth and is left at -1.
                if (FrostBeastEntity.this.windup-- == 0) {
                    FrostBeastEntity.this.perform(FrostBeastEntity.this.pending, t);
                }
                return;
            }

            if (FrostBeastEntity.this.act >= 0) {
                FrostBeastEntity.this.acting(t);
                return;
            }
            if (t == null) {
                return;
            }

            // Distance between centres. reach adds 1.6 to both half-widths, for example 1.6 + 1.35
            // + 0.3 = 3.25 against a player 0.6 wide.
            double d = Math.sqrt(FrostBeastEntity.this.distanceToSqr(t));
            double reach = 1.6 + FrostBeastEntity.this.getBbWidth() * 0.5 + t.getBbWidth() * 0.5;
            Vec3 toT = t.position().subtract(FrostBeastEntity.this.position()).multiply(1, 0, 1);
            Vec3 fwd = Vec3.directionFromRotation(0, FrostBeastEntity.this.yBodyRot);
            // Cosine between the body's forward direction and the horizontal line to the target. A
            // target almost straight above or below counts as dead ahead (1.0), so a near-zero
            // vector is never normalized.
            double facing = toT.lengthSqr() < 1.0e-4 ? 1.0 : fwd.dot(toT.normalize());

            /* something is beside or behind it: sweep it off */
            if (d < 4.6 && facing < 0.2 && FrostBeastEntity.this.sweepCd <= 0) {
                // The checks run in priority order (sweep, bite, breath, pounce), and the first
                // that passes returns. facing below 0.2 means the target is more than about 78
                // degrees off the body heading.
                FrostBeastEntity.this.begin(EV_SWEEP, SWEEP_WINDUP);
                FrostBeastEntity.this.sweepCd = 70 + FrostBeastEntity.this.random.nextInt(30);
                return;
            }

            // Each cooldown is set when its wind-up starts, so the wind-up time counts against it.
            if (d <= reach && FrostBeastEntity.this.biteCd <= 0) {
                FrostBeastEntity.this.begin(EV_BITE, BITE_WINDUP);
                FrostBeastEntity.this.biteCd = FrostBeastEntity.this.enraged() ? 16 : 22;
                return;
            }

            // Breath needs enrage, line of sight and a distance between 3 and 11 blocks, which
            // matches the 11-block cone range used in acting.
            if (FrostBeastEntity.this.enraged() && FrostBeastEntity.this.breathCd <= 0
                    && d < 11.0 && d > 3.0 && FrostBeastEntity.this.hasLineOfSight(t)) {
                FrostBeastEntity.this.begin(EV_BREATH, BREATH_WINDUP);
                FrostBeastEntity.this.breathCd = 160 + FrostBeastEntity.this.random.nextInt(60);
                return;
            }

            // Pounce needs footing and a distance of 6 to 16 blocks. Otherwise the tick falls
            // through to walking, and the path is refreshed every 6 ticks.
            if (FrostBeastEntity.this.pounceCd <= 0 && d > 6.0 && d < 16.0
                    && FrostBeastEntity.this.onGround() && FrostBeastEntity.this.hasLineOfSight(t)) {
                FrostBeastEntity.this.begin(EV_POUNCE, POUNCE_WINDUP);
                FrostBeastEntity.this.pounceCd = (FrostBeastEntity.this.enraged() ? 70 : 100) + FrostBeastEntity.this.random.nextInt(40);
                return;
            }

            // repath starts at 0, so the first walking tick issues a path at once.
            if (--this.repath <= 0) {
                this.repath = 6;
                FrostBeastEntity.this.getNavigation().moveTo(t, FrostBeastEntity.this.enraged() ? 1.35 : 1.15);
            }
        }
    }

    /* ==========================================================
     * ACTIONS
     * ========================================================== */

    private void begin(byte action, int ticks) {
        // Stores the action for perform, starts its wind-up and tells clients straight away, so
        // the client animation leads the hit by the wind-up length.
        this.pending = action;
        this.windup = ticks;
        this.level().broadcastEntityEvent(this, action);
        if (action == EV_POUNCE || action == EV_BREATH) {
            this.playSound(JotunRegistry.BEAST_GROWL.get(), 2.5f, 0.9f + this.random.nextFloat() * 0.2f);
        }
    }

    /**
     * Runs when a wind-up expires. t may be null or dead; bite and sweep ignore it.
     */
    private void perform(byte action, LivingEntity t) {
        // Does nothing on a client, since damage and particles need the server level.
        if (!(this.level() instanceof ServerLevel level)) return;
        switch (action) {
            case EV_BITE -> {
                Vec3 mouth = this.mouth();
                // Hits foe() entities in a box 3.8 by 3.6 by 3.8 blocks centred on the mouth
                // point.
                for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(mouth, mouth).inflate(1.9, 1.8, 1.9), this::foe)) {
                    // Tricksters take a fixed 1 damage and get no chill or knockback.
                    if (o instanceof TricksterEntity trick) {
                        trick.hurt(this.damageSources().mobAttack(this), 1.0f);
                        continue;
                    }
                    // Chill and knockback apply only when hurt returns true, so a blocked or
                    // ignored hit gets neither.
                    if (o.hurt(this.damageSources().mobAttack(this), this.enraged() ? 15.0f : 12.0f)) {
                        FrostGiantEntity.chill(o, 50);
                        Vec3 dir = o.position().subtract(this.position()).normalize();
                        // knockback pushes opposite to its x and z arguments, so negating dir
                        // sends the victim away from the beast.
                        o.knockback(0.9, -dir.x, -dir.z);
                    }
                }
                this.playSound(net.minecraft.sounds.SoundEvents.EVOKER_FANGS_ATTACK, 1.6f, 0.5f);
                level.sendParticles(ParticleTypes.SNOWFLAKE, mouth.x, mouth.y, mouth.z,
                        12, 0.4, 0.3, 0.4, 0.05);
            }
            case EV_POUNCE -> {
                /* the launch is here; the damage is at the landing */
                if (t != null && t.isAlive()) {
                    // Aims at where the target will be in 6 ticks at its current velocity. At 11
                    // blocks away the horizontal speed is 11/11 + 0.35 = 1.35; beyond about 12.65
                    // blocks it is capped at 1.5.
                    Vec3 to = t.position().add(t.getDeltaMovement().scale(6.0)).subtract(this.position());
                    double h = Math.sqrt(to.x * to.x + to.z * to.z);
                    double speed = Math.min(1.5, h / 11.0 + 0.35);
                    // Dividing by max(1, h) turns the horizontal part into a unit direction, so a
                    // launch under 1 block is gentler. Vertical speed is always 0.75.
                    this.setDeltaMovement(to.x / Math.max(1, h) * speed, 0.75, to.z / Math.max(1, h) * speed);
                    // Makes the server send the new velocity to clients.
                    this.hurtMarked = true;
                    this.leaping = true;
                    this.act = 40; /* flight-time watchdog */
                    this.pending = EV_POUNCE;
                    this.playSound(JotunRegistry.BEAST_ROAR.get(), 3.0f, 1.0f);
                }
            }
            case EV_SWEEP -> {
                // The damage is dealt here at once. The 14 act ticks do nothing in acting but stop
                // HuntGoal from choosing the next action.
                this.act = 14;
                this.pending = EV_SWEEP;
                this.playSound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, 2.0f, 0.45f);
                // Hits foes in a box reaching 3.4 blocks past its own on each side, whichever way
                // it faces.
                for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                        this.getBoundingBox().inflate(3.4, 1.0, 3.4), this::foe)) {
                    if (o instanceof TricksterEntity trick) {
                        trick.hurt(this.damageSources().mobAttack(this), 1.0f);
                        continue;
                    }
                    if (o.hurt(this.damageSources().mobAttack(this), 10.0f)) {
                        Vec3 dir = o.position().subtract(this.position()).normalize();
                        // Pushes the victim 1.4 per unit of horizontal direction plus 0.45 upward;
                        // hurtMarked makes the push reach player clients.
                        o.push(dir.x * 1.4, 0.45, dir.z * 1.4);
                        o.hurtMarked = true;
                    }
                }
            }
            case EV_BREATH -> {
                // The breath deals its damage later, in acting, on every fifth tick.
                this.act = BREATH_TICKS;
                this.pending = EV_BREATH;
                /* the cone starts at the target's eyes, or straight ahead
                   without a target, and steers after them as they move */
                this.breathDir = t != null
                        ? t.getEyePosition().subtract(this.mouth()).normalize()
                        : Vec3.directionFromRotation(0, this.yBodyRot);
                this.playSound(JotunRegistry.BEAST_BREATH.get(), 3.0f, 1.0f);
            }
            default -> {
            }
        }
    }

    /**
     * Runs on each goal tick while act is 0 or more; only pounce and breath do work here.
     */
    private void acting(LivingEntity t) {
        if (!(this.level() instanceof ServerLevel level)) {
            this.act = -1;
            return;
        }
        // left is the value before this tick's decrement, and act reaches -1 after the tick where
        // left is 0.
        int left = this.act--;
        switch (this.pending) {
            case EV_POUNCE -> {
                // A pounce follow-through starts at 40, so left < 38 ignores the ground for the
                // first three acting ticks, while the beast may still read as standing at its
                // launch point.
                if (this.leaping && (this.onGround() || this.isInWater()) && left < BREATH_TICKS - 2) {
                    this.leaping = false;
                    this.act = 6; /* a beat on the ground before it walks again */
                    this.land(level);
                } else if (this.leaping && left <= 1) {
                    this.leaping = false; /* flying and stuck */
                }
            }
            case EV_BREATH -> {
                if (t != null && t.isAlive()) {
                    /* the breath tracks the target, slowly */
                    Vec3 want = t.getEyePosition().subtract(this.mouth()).normalize();
                    // Each tick keeps 85% of the old heading, adds 15% of the new one and
                    // renormalizes, so the breath follows a sideways dodge with a lag.
                    this.breathDir = this.breathDir.scale(0.85).add(want.scale(0.15)).normalize();
                    this.getLookControl().setLookAt(t, 10f, 10f);
                }
                Vec3 m = this.mouth();
                for (int i = 0; i < 6; i++) {
                    // Six puffs per tick at 1 to 10 blocks along the heading. The spread grows
                    // with k, which widens the plume into a cone.
                    double k = 1.0 + this.random.nextDouble() * 9.0;
                    Vec3 p = m.add(this.breathDir.scale(k)).add(
                            (this.random.nextDouble() - 0.5) * k * 0.45,
                            (this.random.nextDouble() - 0.5) * k * 0.3,
                            (this.random.nextDouble() - 0.5) * k * 0.45);
                    level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(MIST, 2.2f),
                            p.x, p.y, p.z, 1, 0.1, 0.1, 0.1, 0.0);
                    if (i % 2 == 0) {
                        level.sendParticles(ParticleTypes.SNOWFLAKE, p.x, p.y, p.z, 1, 0.2, 0.2, 0.2, 0.05);
                    }
                }
                // With left running from 40 down to 0, damage checks fire at 40, 35, …, 0, nine
                // times per breath.
                if (left % 5 == 0) {
                    // cos 26° is about 0.9. A foe is inside the cone when the line to its
                    // mid-height lies within 26 degrees of the heading.
                    double cosLim = Math.cos(Math.toRadians(26.0));
                    for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                            this.getBoundingBox().inflate(11.0), this::foe)) {
                        Vec3 to = o.position().add(0, o.getBbHeight() * 0.5, 0).subtract(m);
                        double dist = to.length();
                        // Skips foes beyond 11 blocks and those at the mouth point itself, where
                        // normalizing a near-zero vector would be unstable.
                        if (dist >= 11.0 || dist <= 0.1) {
                            continue;
                        }
                        if (to.normalize().dot(this.breathDir) > cosLim) {
                            if (o instanceof TricksterEntity trick) {
                                trick.hurt(this.damageSources().mobAttack(this), 1.0f);
                            } else {
                                // Deals 3 freeze damage and applies a chill of 60; here the chill
                                // does not depend on whether the hurt went through.
                                o.hurt(this.damageSources().freeze(), 3.0f);
                                FrostGiantEntity.chill(o, 60);
                            }
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Landing impact: a ring of ice bursts, 13 damage with an outward push and chill to nearby
     * foes, a camera shake for players, and beastImpact with 4.5 when enraged or 3.5 otherwise.
     */
    private void land(ServerLevel level) {
        Vec3 c = this.position();
        this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.8f, 0.6f);
        this.playSound(JotunRegistry.SHATTER.get(), 2.0f, 0.6f);
        BlockState ice = Blocks.PACKED_ICE.defaultBlockState();
        for (int i = 0; i < 24; i++) {
            // Steps 2π/24, which is 15 degrees, around a ring of radius 2.5.
            double a = i * Math.PI * 2 / 24;
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ice),
                    c.x + Math.cos(a) * 2.5, c.y + 0.2, c.z + Math.sin(a) * 2.5,
                    3, 0.3, 0.1, 0.3, 0.15);
        }
        for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(2.2, 1.5, 2.2), this::foe)) {
            // Tricksters take nothing from the landing, unlike the other attacks.
            if (o instanceof TricksterEntity) {
                continue;
            }
            if (o.hurt(this.damageSources().mobAttack(this), 13.0f)) {
                Vec3 dir = o.position().subtract(c).normalize();
                o.push(dir.x * 1.1, 0.5, dir.z * 1.1);
                o.hurtMarked = true;
                FrostGiantEntity.chill(o, 40);
            }
        }
        // Shakes every ServerPlayer within 24 blocks, because foe() is not applied here.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(24.0))) {
            com.melmelix.cinema.ScreenFx.shake(p, 12, 0.55f);
        }
        JotunheimTrip.beastImpact(this, level, c, this.enraged() ? 4.5 : 3.5);
    }

    /** Where its jaw opens, in world space. */
    public Vec3 mouth() {
        Vec3 fwd = Vec3.directionFromRotation(0, this.yBodyRot);
        // Gives a point 1.5 blocks past the front face and 1.5 blocks up; with width 2.7 that is
        // 2.85 blocks ahead of centre along the body yaw.
        return this.position().add(fwd.scale(this.getBbWidth() * 0.5 + 1.5)).add(0, 1.5, 0);
    }

    boolean foe(LivingEntity o) {
        // Prey test shared by every attack: living players outside creative and spectator mode, or
        // any living trickster.
        return o.isAlive() && ((o instanceof Player p && !p.isCreative() && !p.isSpectator())
                || o instanceof TricksterEntity);
    }

    @Override
    public boolean isAlliedTo(net.minecraft.world.entity.Entity other) {
        return other instanceof FrostGiantEntity || super.isAlliedTo(other);
    }

    /* ==========================================================
     * SURFACING, ENRAGE, DYING
     * ========================================================== */

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();

        // Cooldowns fall before the early returns below, so they keep recovering while the beast
        // is emerging or stunned.
        this.biteCd--;
        this.pounceCd--;
        this.sweepCd--;
        this.breathCd--;

        /* emerging (or howling): hold still */
        if (this.emerging > 0) {
            this.emerging--;
            this.getNavigation().stop();
            // Keeps vertical velocity, so the beast still falls or floats while its horizontal
            // drift is cancelled.
            this.setDeltaMovement(0, this.getDeltaMovement().y, 0);
            return;
        }

        if (this.stun > 0) {
            this.stun--;
            this.getNavigation().stop();
            // Puts green dust above its head every fourth stun tick; a stun of 40 gives ten puffs.
            if (this.stun % 4 == 0 && this.level() instanceof ServerLevel level2) {
                level2.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                        TricksterEntity.GREEN, 1.0f),
                        this.getX(), this.getY() + 2.6, this.getZ(), 3, 0.6, 0.2, 0.6, 0.0);
            }
            return;
        }

        /* below half health: the enrage howl, once. It drops whatever it was
         * doing and holds still while it howls. */
        if (!this.enraged() && this.getHealth() < this.getMaxHealth() * 0.5f) {
            // Checked only after the emerge and stun returns, so the beast enrages on the first
            // tick it is neither. Setting ENRAGED first stops this from repeating and lifts
            // invulnerability for the howl.
            this.entityData.set(ENRAGED, true);
            this.level().broadcastEntityEvent(this, EV_HOWL);
            this.playSound(JotunRegistry.BEAST_ROAR.get(), 4.0f, 0.8f);
            // Reuses the emerge counter for the 40-tick howl; clearing windup and act drops the
            // current action.
            this.emerging = HOWL_TICKS;
            this.windup = -1;
            this.act = -1;
            if (this.level() instanceof ServerLevel level3) {
                JotunheimTrip.beastImpact(this, level3, this.position(), 6.0);
            }
        }

        /* no live target: take the nearest player within 64 blocks */
        if (this.getTarget() == null || !this.getTarget().isAlive()) {
            if (this.level() instanceof ServerLevel level2) {
                // The nearest player is taken only if foe() accepts it; otherwise the beast stays
                // without a target this tick.
                Player p = level2.getNearestPlayer(this, 64.0);
                if (p != null && this.foe(p)) {
                    this.setTarget(p);
                }
            }
        }
    }

    /** Invulnerable while emerging, but not during the enrage howl. */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // emerging also covers the howl, but ENRAGED is already set by then, so only the
        // pre-enrage emerge blocks damage.
        return (this.emerging > 0 && !this.enraged()) || super.isInvulnerableTo(source);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        /* stunned, it takes more */
        if (this.stun > 0) {
            // A 10-damage hit lands as 16 before armour.
            amount *= 1.6f;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Claims every id from 100 to 106 for the client action clock; all other ids go to the
        // superclass.
        if (id >= EV_BITE && id <= EV_STUN) {
            this.clientAction = id;
            this.clientActionAt = this.tickCount;
            return;
        }
        super.handleEntityEvent(id);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // Covers the pounce landing, which would otherwise deal fall damage to the beast itself.
        return false;
    }

    @Override
    public void die(DamageSource cause) {
        // The shatter effects run once, on the server, at death; tickDeath then removes the body.
        super.die(cause);
        if (this.level() instanceof ServerLevel level) {
            this.shatter(level);
        }
    }

    /** It does not gib. It bursts into ice particles and flying ice blocks. */
    public void shatter(ServerLevel level) {
        double h = this.getBbHeight();
        double w = this.getBbWidth();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                this.getX(), this.getY() + h * 0.5, this.getZ(), 160, w * 0.5, h * 0.4, w * 0.5, 0.3);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SNOW_BLOCK.defaultBlockState()),
                this.getX(), this.getY() + h * 0.5, this.getZ(), 80, w * 0.5, h * 0.4, w * 0.5, 0.2);
        level.sendParticles(ParticleTypes.SNOWFLAKE, this.getX(), this.getY() + h * 0.5, this.getZ(), 80, w, h * 0.5, w, 0.1);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), JotunRegistry.SHATTER.get(), SoundSource.HOSTILE, 3.0f, 0.5f);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), JotunRegistry.BEAST_ROAR.get(), SoundSource.HOSTILE, 3.0f, 0.6f);
        for (int i = 0; i < 10; i++) {
            Vec3 v = new Vec3(this.random.nextGaussian() * 0.25,
                    0.35 + this.random.nextDouble() * 0.35,
                    this.random.nextGaussian() * 0.25);
            // Every third block (i = 0, 3, 6, 9) is blue ice, so four are blue ice and six packed
            // ice. Each is launched upward at 0.35 to 0.7 with a small random sideways speed.
            JotunProps.spawn(level, i % 3 == 0 ? Blocks.BLUE_ICE.defaultBlockState() : Blocks.PACKED_ICE.defaultBlockState(),
                    this.position().add(0, h * 0.4, 0), 0.6f, 0.6f, 0.6f, v, 0.06, 30);
        }
    }

    @Override
    protected void tickDeath() {
        // Stands in for the usual death animation: the server removes the body once deathTime
        // reaches 3.
        this.deathTime++;
        if (this.deathTime >= 3 && !this.level().isClientSide() && !this.isRemoved()) {
            this.remove(RemovalReason.KILLED);
        }
    }

    /* ---- audio ---- */

    @Override
    protected SoundEvent getAmbientSound() {
        return JotunRegistry.BEAST_GROWL.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 160;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.WOLF_HURT;
    }

    @Override
    public float getVoicePitch() {
        // Pitch ranges from 0.35 to 0.45, a deep voice for ambient and hurt sounds.
        return 0.35f + this.random.nextFloat() * 0.1f;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return null; /* the shatter is the voice */
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(SoundEvents.RAVAGER_STEP, 0.7f, 0.8f);
    }

    /* ---- rules ---- */

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Excluded from chunk saves, so an unloaded chunk does not bring the beast back.
        return false;
    }

    /** No drops. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Trip", this.trip);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing tag falls back to -1, the field's default.
        this.trip = tag.contains("Trip") ? tag.getInt("Trip") : -1;
    }

    /** Ticks (with partial tick) since the last client action began. */
    public float clientT(float partial) {
        // Example: tickCount 500, partial 0.25 and the last event at 495 give 5.25.
        return this.tickCount + partial - this.clientActionAt;
    }

    static float clamp01(float v) {
        // Clamps to the 0..1 range: 1.3 gives 1 and -0.2 gives 0.
        return Mth.clamp(v, 0f, 1f);
    }
}
