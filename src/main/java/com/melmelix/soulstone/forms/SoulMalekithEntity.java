/*
 * Runs a large flying boss fight on the server. Each tick, customServerAiStep picks exactly one
 * branch, checked in this order: the morph sequence, a pending end, a running ultimate, the stun,
 * a pending ultimate, and finally fighting(). fighting() flies, swings in melee and picks one
 * ready special attack at random. The next* fields are tick deadlines compared against tickCount,
 * and the strikes and feeding lists hold queued bolts and the crystals beaming him. All health
 * loss passes through setHealth, which clamps it to floors and raises pendingUlt or pendingEnd.
 * The next tick turns that flag into startUltimate or beginLeaving, and an ultimate ends in either
 * stun() or blast().
 */
package com.melmelix.soulstone.forms;

import com.melmelix.MelmeLixMod;
import com.melmelix.boss.MagicOrbEntity;
import com.melmelix.chambers.AetherCrystalEntity;
import com.melmelix.chambers.AetherHoundEntity;
import com.melmelix.chambers.FrostShardEntity;
import com.melmelix.chambers.MalekithEntity;
import com.melmelix.chambers.RedBoltEntity;
import com.melmelix.power.Forcefield;
import com.melmelix.registry.ModEntities;
import com.melmelix.storm.Electric;
import com.melmelix.svartalfheim.DarkElfEntity;
import com.melmelix.westview.UltimateBlow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Soul form of Malekith: a flying boss that shoots orbs, fires volleys, freezes, calls lightning, grabs and flings
 * its target, teleports, and summons Aether hounds and dark elves.
 * <p>
 * At half health, and again near 2%, he stops to charge an ultimate fed by Aether Crystals. Breaking enough of
 * the feeding crystals stuns him and ends the ultimate; otherwise it strikes every fighter.
 */
public class SoulMalekithEntity extends MalekithEntity implements SoulForm {

    /**
     * Synced integer holding morph progress. It starts at 0 from defineSynchedData, is read and
     * written through morph() and setMorph(), and beginLeaving sets it to 1000.
     */
    private static final EntityDataAccessor<Integer> MORPH = SynchedEntityData.defineId(
            SoulMalekithEntity.class,
            EntityDataSerializers.INT
    );

    /**
     * Fixed id for the scale modifier added in arrive, so a second call to
     * addOrReplacePermanentModifier replaces the modifier instead of stacking another.
     */
    private static final ResourceLocation SOUL_SCALE = MelmeLixMod.id("soul_malekith_scale");

    /**
     * Size of this form.
     */
    public static final float SCALE = 4.0F;

    /**
     * Farthest his flight circle may stray from home.
     */
    private static final double ROAM = 36.0;

    /**
     * Caps on live hounds and dark elves as counted by soul.minionCount. fighting() checks them
     * before offering a summon, and hounds() and soldiers() use them to decide how many to add.
     */
    private static final int MAX_HOUNDS = 6;
    private static final int MAX_SOLDIERS = 4;

    /**
     * Per-form state this class consults every tick: tick() gates the whole AI step, and home(),
     * nearest(), fighters(), minions() and bar() supply the anchor point, targets, minion list and
     * boss bar.
     */
    private final SoulFormState soul = new SoulFormState(this, SoulForms.Form.MALEKITH);

    /**
     * Next plain orb shot.
     */
    private int nextShot;

    /**
     * Earliest tick for the next special attack.
     */
    private int nextBig;

    /**
     * Next volley of orb shots.
     */
    private int nextBarrage;

    /**
     * Next summons of hounds and dark elves.
     */
    private int nextHounds;
    private int nextSoldiers;

    /**
     * Next frost sweep and lightning storm.
     */
    private int nextIce;
    private int nextLightning;

    /**
     * Next teleport.
     */
    private int nextTeleport;

    /**
     * Next grab that pulls or pushes the target.
     */
    private int nextPulse;
    /**
     * Shots left in the current volley. While above zero, fighting() fires one shot every 5 ticks
     * with line of sight and skips melee and specials; startUltimate sets it back to zero.
     */
    private int barrageLeft;
    /**
     * Ticks until the next melee hit. It is decremented once per fighting tick that gets past the
     * grab check, and set to 20 after a hit.
     */
    private int meleeCd;
    /**
     * Consecutive fighting ticks the target has stayed inside the close range. At 31 he teleports
     * away and the count resets.
     */
    private int close;

    /**
     * Angle in radians of his spot on the flight circle. fly() advances it by 0.014 per tick, and
     * teleportAway sets it to the new spot's bearing from home.
     */
    private double circle;

    //  The pulse
    private int pulseAt = -1;
    /**
     * Tick at which the grab visuals end, 5 ticks after the hit lands, or -1 when none is pending.
     * pulseAt is the tick the charged grab fires, 12 ticks after it starts, or -1.
     */
    private int pulseEnd = -1;
    /**
     * True when the grab pulls the target toward him, false when it throws the target away.
     */
    private boolean pulsePull;

    //  Pending lightning strikes: x, y, z and the tick they land
    private final List<double[]> strikes = new ArrayList<>();

    //  The ultimate
    /**
     * Ticks into the current ultimate; -1 when none is running.
     */
    private int ultT = -1;
    /**
     * Charge ticks that follow the 40-tick glide: 520 in the first ultimate, 600 in the last. The
     * blast fires at 40 + ultCharge, so at 560 or 640 ticks.
     */
    private int ultCharge;

    /**
     * Ultimates broken by shattering crystals; sets his next health floor.
     */
    private int ultsDone;

    /**
     * Stunned ticks left.
     */
    private int stunT;

    /**
     * Crystals still to break before the stun: up to two in the first ultimate, every standing one in the last.
     */
    private int mustBreak;
    /**
     * mustBreak as it stood when the ultimate began, never below 1. ultProgress divides by it.
     */
    private int ultTotal;
    /**
     * Crystals broken while a first ultimate ran. If the first ultimate ends in a blast, ultsDone
     * stays 0 and a later first ultimate subtracts this count from its two required breaks.
     */
    private int brokenFirst;

    /**
     * The merged crystal is raised once, only in the last ultimate and only if no crystal stands.
     */
    private boolean mergedUsed;
    private boolean mergedGone;
    /**
     * Set by setHealth when a floor is reached with fewer than two ultimates broken. The next AI
     * tick that is not stunned clears it and starts the ultimate, and hurt() refuses damage while
     * it is set.
     */
    private boolean pendingUlt;
    /**
     * Set by setHealth when the final floor of 1 is reached. The next AI tick calls beginLeaving
     * before anything else.
     */
    private boolean pendingEnd;

    /**
     * Guard that lets spawnCrystals run its loop only once per entity. crystalGone holds one flag
     * per slot 0–3, set in crystalBroken, and spawnCrystals skips flagged slots.
     */
    private boolean crystalsUp;
    private final boolean[] crystalGone = new boolean[4];

    /**
     * The crystals beaming him this cycle.
     */
    private final List<Integer> feeding = new ArrayList<>();

    /**
     * Where the ultimate began; he glides from here to the ultimate spot.
     */
    private Vec3 ultFrom;

    /**
     * Sets xpReward to 0, so the boss grants no experience through the normal reward path.
     */
    public SoulMalekithEntity(EntityType<? extends SoulMalekithEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }

    /**
     * Base attribute set for this form. Knockback resistance 1.0 cancels knockback entirely, and
     * arrive fills health to the 1000 maximum.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1000.0)
                .add(Attributes.ATTACK_DAMAGE, 28.0)
                .add(Attributes.MOVEMENT_SPEED, 0.37)
                .add(Attributes.ARMOR, 24.0)
                .add(Attributes.ARMOR_TOUGHNESS, 14.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.6)
                .add(Attributes.FOLLOW_RANGE, 96.0);
    }

    /**
     * super must run first so the parent's synced fields (STAGE, PHASE_T, ORB, MODE and others
     * used here) exist alongside MORPH.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MORPH, 0);
    }

    @Override
    public SoulForms.Form soulForm() {
        return SoulForms.Form.MALEKITH;
    }

    @Override
    public SoulFormState soul() {
        return soul;
    }

    /**
     * Prepares the form when it appears. The scale modifier adds SCALE − 1 = 3 to the base, giving
     * a scale of 4 from a base of 1. Gravity is turned off because fly() steers him purely through
     * movement deltas. Every attack timer is then scheduled relative to the current tickCount.
     */
    @Override
    public void arrive(Vec3 at) {
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        if (scale != null) {
            scale.addOrReplacePermanentModifier(
                    new AttributeModifier(
                            SOUL_SCALE,
                            SCALE - 1.0,
                            AttributeModifier.Operation.ADD_VALUE
                    )
            );
        }

        setHealth(getMaxHealth());
        setNoGravity(true);

        entityData.set(STAGE, 3);
        entityData.set(PHASE_T, 0);
        entityData.set(ORB, 0.0F);
        entityData.set(MODE, 0);

        // A random starting angle, so he does not always enter the circle at the same bearing.
        circle = random.nextDouble() * Math.PI * 2.0;
        // Timers are staggered: the first plain shot after 30 ticks and the first special window
        // after 50. Each special also has its own earliest tick, from 70 for hounds up to 260 for
        // dark elves.
        int t = tickCount;
        this.nextShot = t + 30;
        this.nextBig = t + 50;
        this.nextBarrage = t + 140;
        this.nextHounds = t + 70;
        this.nextSoldiers = t + 260;
        this.nextIce = t + 90;
        this.nextLightning = t + 150;
        this.nextTeleport = t + 120;
        this.nextPulse = t + 160;
    }

    // ------------------------------------------------------------------
    //  Sphere
    // ------------------------------------------------------------------

    @Override
    public int morph() {
        return entityData.get(MORPH);
    }

    @Override
    public void setMorph(int m) {
        entityData.set(MORPH, m);
    }

    @Override
    public float sphereRadius() {
        // At scale 4 this gives a radius of 5.2; the height below comes to 4.0.
        return 1.3F * getScale();
    }

    @Override
    public float sphereHeight() {
        return 1.0F * getScale();
    }

    // ------------------------------------------------------------------
    //  Release
    // ------------------------------------------------------------------

    @Override
    public void releaseAll() {
        // Besides the parent's release(), drops queued bolts and the feeding list, so nothing
        // lands and no crystal counts as feeding afterward.
        release();
        strikes.clear();
        feeding.clear();
    }

    /**
     * The cast is valid only on the server; every caller here runs in the server AI step or in
     * server-only branches.
     */
    private ServerLevel server() {
        return (ServerLevel) level();
    }

    // ------------------------------------------------------------------
    //  Tick
    // ------------------------------------------------------------------

    @Override
    protected void customServerAiStep() {
        // When the shared state reports false, the whole AI step is skipped.
        if (!soul.tick()) {
            return;
        }

        // CAST is a countdown: cast() sets it to 10 and startPulse to 18, and this step lowers it
        // by 1 per tick until it reaches 0.
        int cast = entityData.get(CAST);
        if (cast > 0) {
            entityData.set(CAST, cast - 1);
        }

        // During a morph he stands still and the boss bar shows health in its non-combat style.
        // While not leaving, ORB follows SoulMorph.presence, and once the step value reaches 60
        // the crystals spawn (spawnCrystals ignores repeat calls). When the sequence reports gone,
        // soul.defeated() is called.
        int m = morph();
        if (SoulMorph.morphing(m)) {
            setDeltaMovement(Vec3.ZERO);
            int next = SoulMorph.step(this, m, sphereRadius(), sphereHeight());
            setMorph(next);
            soul.bar(false, null, getHealth() / getMaxHealth());
            if (!SoulMorph.leaving(m)) {
                entityData.set(ORB, 3.0F * SoulMorph.presence(m, 0.0F));
                if (next >= 60) {
                    spawnCrystals();
                }
            }
            if (SoulMorph.gone(next)) {
                soul.defeated();
            }
            return;
        }
        // Checked before grabs, bolts and the ultimate, so reaching the final floor hands control
        // to beginLeaving on the very next tick.
        if (pendingEnd) {
            beginLeaving();
            return;
        }

        //  End a finished grab
        if (pulseEnd >= 0 && tickCount >= pulseEnd) {
            letGo();
        }

        // Both run before the ultimate and stun branches return early. Queued bolts still land,
        // and crystals keep moving, during an ultimate or stun.
        tickStrikes();
        tickCrystals();

        // During the ultimate the bar uses a separate key and shows ultProgress instead of health.
        if (ultT >= 0) {
            ultimate();
            soul.bar(true, soulForm().barKey() + "_ult", ultProgress());
            return;
        }

        soul.bar(true, soulForm().barKey(), getHealth() / getMaxHealth());

        // The health bar is updated before this check, so it stays current while he is stunned.
        if (stunT > 0) {
            stunnedTick();
            return;
        }

        //  Let the post-blast mode run out after 30 ticks
        if (entityData.get(MODE) == 3) {
            // blast() sets MODE 3 through endUltimate, which also zeroes PHASE_T, so this counts
            // 30 ticks from the blast.
            int t = phaseTicks() + 1;
            entityData.set(PHASE_T, t);
            if (t >= 30) {
                entityData.set(MODE, 0);
            }
        }
        // Shrinks or grows the orb toward size 3 at 0.1 per tick; after a blast, going from 20
        // down to 3 takes 170 ticks.
        orbTo(3.0F, 0.10F);

        // Consumed only here, after the stun check. A floor reached while stunned therefore starts
        // its ultimate once the stun ends.
        if (pendingUlt) {
            pendingUlt = false;
            startUltimate();
            return;
        }

        fighting();
    }

    /**
     * One combat tick. He flies around the nearest fighter, hands that target to idle minions, and
     * then, in order of priority, continues a grab, a volley, a melee swing, an escape teleport,
     * one random special or a plain shot.
     */
    private void fighting() {
        ServerLevel level = server();
        ServerPlayer target = soul.nearest();

        //  Circle the target, or home when there is none
        fly(target);

        // Trail particles every third tick, sent even when there is no target.
        if ((tickCount % 3) == 0) {
            level.sendParticles(
                    SoulTint.dust(1.1F),
                    getX(),
                    getY() + 2.0,
                    getZ(),
                    2,
                    1.2,
                    2.0,
                    1.2,
                    0.0
            );
        }

        // With no target, flight still ran above; any grab is dropped and nothing else happens.
        if (target == null) {
            letGo();
            return;
        }

        setTarget(target);
        face(target);

        // Only minions with no target of their own are reassigned; existing targets are left
        // alone.
        for (Entity e : soul.minions()) {
            if (e instanceof Mob mob && mob.getTarget() == null) {
                mob.setTarget(target);
            }
        }

        // While a grab is charging, every fighting tick goes to pulsing(), and the melee cooldown
        // and every attack below wait.
        if (pulseAt >= 0) {
            pulsing();
            return;
        }

        if (meleeCd > 0) {
            meleeCd--;
        }
        boolean sees = hasLineOfSight(target);

        //  A barrage is under way
        if (barrageLeft > 0) {
            // Without line of sight the shot is held rather than lost, so seven shots take at
            // least 35 ticks.
            if ((tickCount % 5) == 0 && sees) {
                strike(target, 14.0F);
                barrageLeft--;
            }
            return;
        }

        //  Melee when in reach
        double reach = 1.2 * getScale();
        if (meleeCd <= 0 && distanceToSqr(target) < reach * reach) {
            swing(InteractionHand.MAIN_HAND);
            doHurtTarget(target);
            meleeCd = 20;
        }

        //  Kept close for too long, he teleports away
        close = distanceToSqr(target) < reach * reach * 1.6 ? close + 1 : 0;
        if (close > 30) {
            close = 0;
            teleportAway(target);
            return;
        }

        //  Pick one ready special attack at random
        if (tickCount >= nextBig) {
            // Each lambda resets its own timer. nextBig then adds a shared gap of 45–74 ticks
            // whichever one ran. If nothing is ready, the code falls through to the plain shot and
            // nextBig stays in the past, so the list is rebuilt next tick.
            List<Runnable> can = new ArrayList<>();
            if (tickCount >= nextBarrage && sees) {
                can.add(
                        () -> {
                            nextBarrage = tickCount + 180 + random.nextInt(60);
                            barrageLeft = 7;
                            cast();
                            level.playSound(
                                    null,
                                    getX(),
                                    getY(),
                                    getZ(),
                                    SoundEvents.EVOKER_PREPARE_ATTACK,
                                    SoundSource.HOSTILE,
                                    3.0F,
                                    0.5F
                            );
                        }
                );
            }
            if (tickCount >= nextHounds && soul.minionCount(AetherHoundEntity.class) < MAX_HOUNDS) {
                can.add(() -> hounds(target));
            }
            if (tickCount >= nextSoldiers && soul.minionCount(DarkElfEntity.class) < MAX_SOLDIERS) {
                can.add(() -> soldiers(target));
            }
            if (tickCount >= nextIce && sees) {
                can.add(() -> freeze(target));
            }
            if (tickCount >= nextLightning) {
                can.add(() -> lightning(target));
            }
            if (tickCount >= nextTeleport) {
                can.add(() -> teleportAway(target));
            }
            // Only offered within 32 blocks. Beyond 12 blocks the grab always pulls; closer in it
            // pulls or throws with equal odds.
            if (tickCount >= nextPulse && sees && distanceToSqr(target) < 32.0 * 32.0) {
                can.add(
                        () -> {
                            nextPulse = tickCount + 140 + random.nextInt(60);
                            startPulse(target, distanceToSqr(target) > 12.0 * 12.0 || random.nextBoolean());
                        }
                );
            }
            if (!can.isEmpty()) {
                can.get(random.nextInt(can.size())).run();
                this.nextBig = tickCount + 45 + random.nextInt(30);
                return;
            }
        }

        // Plain shots at 16 damage every 24–39 ticks, and only with line of sight.
        if (tickCount >= nextShot && sees) {
            this.nextShot = tickCount + 24 + random.nextInt(16);
            strike(target, 16.0F);
        }
    }

    private void face(Entity e) {
        // atan2 gives radians, and 57.2957… converts them to degrees. The 90° shift is needed
        // because yaw 0 faces +Z. A target due +X gives atan2 = 0 and a yaw of −90, which faces
        // +X.
        float yaw = (float) (Mth.atan2(e.getZ() - getZ(), e.getX() - getX()) * 57.2957763671875) - 90.0F;
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
        getLookControl().setLookAt(e, 30.0F, 30.0F);
    }

    /**
     * Starts a 10-tick casting pose and an off-hand swing; the CAST countdown in the AI step runs
     * it down.
     */
    private void cast() {
        entityData.set(CAST, 10);
        swing(InteractionHand.OFF_HAND);
    }

    // ------------------------------------------------------------------
    //  Flight
    // ------------------------------------------------------------------

    /**
     * Circles the target (or home) while staying within reach of home.
     */
    private void fly(Player target) {
        // The circle centres on the target, or on home when there is none.
        Vec3 home = soul.home();
        circle += 0.014;
        Vec3 c = target == null ? home : target.position();
        // The radius drifts between 8 and 14 blocks.
        double r = 11.0 + Math.sin(tickCount * 0.02) * 3.0;
        double x = c.x + Math.cos(circle) * r;
        double z = c.z + Math.sin(circle) * r;

        // Pulls the wanted point back onto a 36-block leash around home. For example, with home at
        // the origin, a point at (45, 0) becomes (36, 0).
        double d = Math.hypot(x - home.x, z - home.z);
        if (d > ROAM) {
            x = home.x + (x - home.x) * ROAM / d;
            z = home.z + (z - home.z) * ROAM / d;
        }

        // Five blocks above the higher of home and the centre, with a 0.9-block bob.
        double y = Math.max(home.y + 5.0, c.y + 5.0) + Math.sin(tickCount * 0.12) * 0.9;

        Vec3 want = new Vec3(x, y, z).subtract(position());
        double len = want.length();
        // Speed is 0.08 + 0.1 × distance, capped at 0.7, which it reaches at about 6.2 blocks. The
        // zero case avoids dividing by a near-zero length.
        Vec3 v = len < 1.0E-3 ? Vec3.ZERO : want.scale(Math.min(0.7, 0.08 + len * 0.10) / len);
        // Blending 12% of the wanted velocity each tick turns corners smoothly rather than
        // snapping.
        setDeltaMovement(getDeltaMovement().lerp(v, 0.12));

        if (tickCount % 26 == 0) {
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 2.5F, 0.5F);
        }
    }

    private Vec3 orbAt() {
        // The parent's orbOffset places the orb relative to him from the current orb size and his
        // scale, so the muzzle moves as the orb grows.
        return position().add(orbOffset(entityData.get(ORB), getScale()));
    }

    /**
     * Steps ORB toward size by rate without overshooting. For example, from 2.95 at rate 0.1 it
     * lands exactly on 3.0.
     */
    private void orbTo(float size, float rate) {
        float now = entityData.get(ORB);
        if (now != size) {
            entityData.set(ORB, now < size ? Math.min(size, now + rate) : Math.max(size, now - rate));
        }
    }

    // ------------------------------------------------------------------
    //  Shots
    // ------------------------------------------------------------------

    /**
     * Fires an orb at the target, leading its movement.
     */
    private void strike(Player target, float damage) {
        //  Aim a little below the eyes
        Vec3 at = target.getEyePosition().subtract(0.0, 0.4, 0.0).add(target.getDeltaMovement().scale(4.0));
        MagicOrbEntity.shootFrom(this, orbAt(), at, 0xFF8A1F, 0.45F, damage, 1.7);
        server().sendParticles(
                SoulTint.dust(1.6F),
                orbAt().x,
                orbAt().y,
                orbAt().z,
                8,
                0.25,
                0.25,
                0.25,
                0.05
        );
    }

    // ------------------------------------------------------------------
    //  Pulse
    // ------------------------------------------------------------------

    private void startPulse(LivingEntity target, boolean pull) {
        // A player shielded by Forcefield is not grabbed; the caller has already reset nextPulse,
        // so the chance is spent.
        if (target instanceof Player p && Forcefield.shields(p)) {
            return;
        }
        // The grab fires 12 ticks later. GRAB carries the target id to clients, PULSE 1 marks the
        // charging stage, and CAST 18 holds the casting pose.
        pulseAt = tickCount + 12;
        pulsePull = pull;
        entityData.set(GRAB, target.getId());
        entityData.set(PULSE, 1);
        entityData.set(CAST, 18);
        level().playSound(
                null,
                getX(),
                getY(),
                getZ(),
                SoundEvents.EVOKER_PREPARE_ATTACK,
                SoundSource.HOSTILE,
                2.5F,
                pull ? 0.5F : 0.8F
        );
    }

    private void pulsing() {
        // grabbed() gives back the id stored in GRAB. If that entity is gone or dead, the grab is
        // dropped.
        Entity e = level().getEntity(grabbed());
        if (!(e instanceof LivingEntity t) || !t.isAlive()) {
            letGo();
            return;
        }
        face(t);
        ServerLevel level = server();
        // The hand sits 0.8 × scale ahead on the horizontal look direction and 1.4 × scale up.
        Vec3 hand = position()
                .add(
                        getLookAngle()
                                .multiply(1.0, 0.0, 1.0)
                                .normalize()
                                .scale(0.8 * getScale())
                )
                .add(0.0, 1.4 * getScale(), 0.0);

        // During the wind-up only particles gather at the hand.
        if (tickCount < pulseAt) {
            level.sendParticles(SoulTint.dust(1.2F), hand.x, hand.y, hand.z, 4, 0.3, 0.3, 0.3, 0.02);
            return;
        }
        // Cleared so the hit fires once; later fighting ticks no longer enter pulsing() and only
        // the pulseEnd cleanup remains.
        pulseAt = -1;

        Vec3 away = t.position().subtract(position()).multiply(1.0, 0.0, 1.0);
        double dist = away.length();
        // Horizontal unit vector from him to the target, falling back to +X when the two stand in
        // the same column.
        away = dist < 1.0E-3 ? new Vec3(1.0, 0.0, 0.0) : away.scale(1.0 / dist);

        if (pulsePull) {
            // Pull strength grows with distance: 0.3 + 0.14 × 10 = 1.7 at 10 blocks, capped at 2.8
            // from about 17.9 blocks. A throw always uses 2.5.
            double k = Math.min(2.8, 0.3 + dist * 0.14);
            t.setDeltaMovement(-away.x * k, 0.5, -away.z * k);
        } else {
            t.setDeltaMovement(away.x * 2.5, 0.6, away.z * 2.5);
        }
        // hurtMarked makes the new velocity reach the client. Fall distance is cleared before the
        // launch, and invulnerableTime 0 lets the 10 damage land even right after another hit.
        t.hurtMarked = true;
        t.fallDistance = 0.0F;
        t.invulnerableTime = 0;
        t.hurt(damageSources().indirectMagic(this, this), 10.0F);

        //  A particle beam from the hand to the target, and the sound
        Vec3 to = t.position().add(0.0, t.getBbHeight() * 0.5, 0.0);
        // 17 evenly spaced points, with both ends included.
        for (int i = 0; i <= 16; i++) {
            Vec3 p = hand.lerp(to, i / 16.0);
            level.sendParticles(SoulTint.dust(1.4F), p.x, p.y, p.z, 2, 0.08, 0.08, 0.08, 0.0);
        }
        level.playSound(
                null,
                getX(),
                getY(),
                getZ(),
                SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.HOSTILE,
                1.0F,
                pulsePull ? 1.2F : 1.6F
        );

        // PULSE 2 is the release stage shown until pulseEnd, 5 ticks later.
        entityData.set(PULSE, 2);
        pulseEnd = tickCount + 5;
    }

    private void letGo() {
        // Also used to drop any grab when there is no target, before an ultimate and when leaving.
        release();
        pulseAt = -1;
        pulseEnd = -1;
    }

    // ------------------------------------------------------------------
    //  Frostsweep
    // ------------------------------------------------------------------

    /**
     * Fans frost shards at the target and chills the players in front of him.
     */
    private void freeze(Player target) {
        // Fires a fan of nine frost shards, then chills players ahead of him or very close.
        nextIce = tickCount + 110 + random.nextInt(50);
        cast();

        Vec3 start = getEyePosition().add(getLookAngle().scale(0.9 * getScale())).subtract(0.0, 0.3, 0.0);
        // Leads the target by six ticks of its velocity.
        Vec3 aim = target.getEyePosition().subtract(0.0, 0.3, 0.0).add(target.getDeltaMovement().scale(6.0));
        Vec3 dir = aim.subtract(start);
        int n = 9;
        for (int i = 0; i < n; i++) {
            // Offsets run from −0.4 to 0.4 radians in steps of 0.1, so the fan is centred on the
            // aim line.
            double off = (i - (n - 1) / 2.0) * 0.10;
            FrostShardEntity.throwAt(this, start, start.add(dir.yRot((float) off)), 13.0F, 1.6);
        }

        //  Freeze and slow players close by or inside the cone ahead
        Vec3 look = dir.normalize();
        for (ServerPlayer p : soul.fighters()) {
            Vec3 to = p.position().subtract(start);
            double d = to.length();
            // Players within 18 blocks count if they are within 3 blocks in any direction, or
            // within the cone where dot > 0.8, about 36.9° off the aim.
            if (d < 18.0 && (d < 3.0 || to.normalize().dot(look) > 0.8)) {
                // Frozen ticks are raised to at least 260 and never lowered. Slowness amplifier 3
                // and mining fatigue amplifier 1 last 80 ticks.
                p.setTicksFrozen(Math.max(p.getTicksFrozen(), 260));
                p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 3), this);
                p.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 80, 1), this);
                server().sendParticles(
                        ParticleTypes.SNOWFLAKE,
                        p.getX(),
                        p.getY() + 1.0,
                        p.getZ(),
                        30,
                        0.4,
                        0.8,
                        0.4,
                        0.02
                );
            }
        }

        server().sendParticles(ParticleTypes.SNOWFLAKE, start.x, start.y, start.z, 40, 1.0, 1.0, 1.0, 0.10);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2.0F, 0.5F);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.POWDER_SNOW_STEP, SoundSource.HOSTILE, 3.0F, 0.5F);
    }

    // ------------------------------------------------------------------
    //  Lightning
    // ------------------------------------------------------------------

    /**
     * Marks strike points around the target; the bolts land later, in {@link #tickStrikes()}.
     */
    private void lightning(Player target) {
        // Queues 8–10 bolts around the target.
        nextLightning = tickCount + 180 + random.nextInt(60);
        cast();
        int n = 8 + random.nextInt(3);
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // The first point is right under the target; the others fall 1.5–7.5 blocks away at
            // random angles.
            double d = i == 0 ? 0.0 : 1.5 + random.nextDouble() * 6.0;
            Vec3 g = ground(
                    target.getX() + Math.cos(a) * d,
                    target.getY() + 2.0,
                    target.getZ() + Math.sin(a) * d
            );
            if (g != null) {
                // Bolt i lands at tickCount + 20 + 6i, so ten points land from 20 to 74 ticks
                // later. A point with no floor is skipped, but its time slot still advances.
                strikes.add(new double[]{g.x, g.y, g.z, tickCount + 20 + i * 6});
            }
        }
        level().playSound(
                null,
                getX(),
                getY(),
                getZ(),
                SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.HOSTILE,
                2.0F,
                0.6F
        );
    }

    /**
     * Each tick, shows a warning ring for each queued bolt in its last 20 ticks and lands every
     * bolt whose tick has come.
     */
    private void tickStrikes() {
        if (strikes.isEmpty()) {
            return;
        }
        ServerLevel level = server();
        // Iterates backward so remove(i) never shifts an entry that has not been visited yet.
        for (int i = strikes.size() - 1; i >= 0; i--) {
            double[] s = strikes.get(i);
            int left = (int) s[3] - tickCount;
            if (left > 0) {
                // Every second tick in the final 20, four particles spaced 90° apart on a
                // 1.2-block ring rotate 0.6 radians per tick.
                if (left <= 20 && (tickCount % 2) == 0) {
                    double a = tickCount * 0.6;
                    for (int k = 0; k < 4; k++) {
                        double b = a + k * Math.PI / 2.0;
                        level.sendParticles(
                                SoulTint.dust(1.0F),
                                s[0] + Math.cos(b) * 1.2,
                                s[1] + 0.1,
                                s[2] + Math.sin(b) * 1.2,
                                1,
                                0.0,
                                0.0,
                                0.0,
                                0.0
                        );
                    }
                }
                continue;
            }
            strikes.remove(i);

            //  The bolt lands
            level.addFreshEntity(RedBoltEntity.create(level, new Vec3(s[0], s[1], s[2])));
            level.playSound(
                    null,
                    s[0],
                    s[1],
                    s[2],
                    SoundEvents.LIGHTNING_BOLT_IMPACT,
                    SoundSource.HOSTILE,
                    2.0F,
                    0.8F
            );
            // Hits living things within 2.4 blocks horizontally and 3 vertically of the point,
            // skipping his own side, each for 15 damage and a 0.5 upward push.
            for (LivingEntity e : level.getEntitiesOfClass(
                    LivingEntity.class,
                    new AABB(s[0], s[1], s[2], s[0], s[1], s[2]).inflate(2.4, 3.0, 2.4),
                    candidate -> candidate.isAlive() && !mine(candidate)
            )) {
                if (Electric.immune(e)) {
                    continue;
                }
                // Cleared so several bolts in quick succession each deal damage.
                e.invulnerableTime = 0;
                Electric.hurt(e, damageSources().indirectMagic(this, this), 15.0F);
                e.setDeltaMovement(e.getDeltaMovement().add(0.0, 0.5, 0.0));
                e.hurtMarked = true;
            }
            level.sendParticles(SoulTint.dust(2.0F), s[0], s[1] + 0.5, s[2], 20, 0.5, 0.5, 0.5, 0.05);
        }
    }

    private boolean mine(Entity e) {
        // His side means anything SoulMarks tags, or anything the parent's ally check accepts;
        // bolts spare both.
        return SoulMarks.side(e) || ally(e);
    }

    // ------------------------------------------------------------------
    //  Teleport
    // ------------------------------------------------------------------

    private void teleportAway(Player target) {
        // Jumps to a random spot 8–20 blocks from home, 7–11 blocks above it. target may be null,
        // as when called after the stun.
        nextTeleport = tickCount + 140 + random.nextInt(60);
        puff();

        Vec3 home = soul.home();
        double a = random.nextDouble() * Math.PI * 2.0;
        double r = 8.0 + random.nextDouble() * 12.0;
        Vec3 to = new Vec3(
                home.x + Math.cos(a) * r,
                home.y + 7.0 + random.nextDouble() * 4.0,
                home.z + Math.sin(a) * r
        );
        //  Too close to the target: mirror the spot across home
        if (target != null && to.distanceToSqr(target.position()) < 8.0 * 8.0) {
            // Reflects the spot through home. For example, with home at (0, 0), a spot at (10, 0)
            // and the target at (12, 0), the spot becomes (−10, 0). The mirrored spot is not
            // checked again.
            to = new Vec3(2.0 * home.x - to.x, to.y, 2.0 * home.z - to.z);
        }

        teleportTo(to.x, to.y, to.z);
        // Aligns the flight angle with the new spot's bearing from home, so fly() picks up from
        // there.
        circle = Math.atan2(to.z - home.z, to.x - home.x);
        setDeltaMovement(Vec3.ZERO);
        puff();
    }

    /**
     * Called before and after teleportTo, so the cloud and sound appear at both ends of the jump.
     */
    private void puff() {
        server().sendParticles(
                SoulTint.dust(2.2F),
                getX(),
                getY() + getScale(),
                getZ(),
                60,
                0.6 * getScale(),
                0.9 * getScale(),
                0.6 * getScale(),
                0.02
        );
        server().sendParticles(
                ParticleTypes.LARGE_SMOKE,
                getX(),
                getY() + getScale(),
                getZ(),
                20,
                0.5 * getScale(),
                0.8 * getScale(),
                0.5 * getScale(),
                0.02
        );
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2.0F, 0.5F);
    }

    /**
     * The floor at a point, if there is one within reach.
     */
    private Vec3 ground(double x, double y, double z) {
        // Scans 15 blocks, from floor(y)+2 down to floor(y)−12, for a solid or fluid block whose
        // two blocks above have no collision and whose first block above holds no fluid. It
        // returns the top centre of that block, or null, and every caller skips or falls back on
        // null. For example, y = 65.0 scans from 67 down to 53.
        ServerLevel level = server();
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        for (int by = Mth.floor(y) + 2; by >= Mth.floor(y) - 12; by--) {
            BlockPos p = new BlockPos(bx, by, bz);
            boolean floor = !level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                    || !level.getFluidState(p).isEmpty();
            if (
                    floor
                            && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
                            && level.getFluidState(p.above()).isEmpty()
                            && level.getBlockState(p.above(2)).getCollisionShape(level, p.above(2)).isEmpty()
            ) {
                return new Vec3(bx + 0.5, by + 1.0, bz + 0.5);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    //  Summons
    // ------------------------------------------------------------------

    /**
     * Summons up to three Aether hounds around the target.
     */
    private void hounds(Player target) {
        // Timer 380–479 ticks. startUltimate's last phase also calls this, which resets the timer
        // even when it was not due.
        nextHounds = tickCount + 380 + random.nextInt(100);
        cast();
        ServerLevel level = server();

        // At most three per call, limited by the cap. With 5 hounds alive, only 1 is added; at or
        // above the cap the loop never runs, though the sounds still play.
        int want = Math.min(MAX_HOUNDS - soul.minionCount(AetherHoundEntity.class), 3);
        for (int i = 0; i < want; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double d = 4.0 + random.nextDouble() * 4.0;
            // Hounds land 4–8 blocks from the target. A spot with no floor skips that hound rather
            // than retrying.
            Vec3 at = ground(target.getX() + Math.cos(a) * d, target.getY() + 2.0, target.getZ() + Math.sin(a) * d);
            AetherHoundEntity hound = at == null ? null : ModEntities.AETHER_HOUND.get().create(level);
            if (hound != null) {
                hound.moveTo(at.x, at.y, at.z, random.nextFloat() * 360.0F, 0.0F);
                // Tagged as a minion and registered with soul before being added to the world.
                hound.addTag("melmelix_malekith_minion");
                hound.setTarget(target);
                soul.minion(hound);
                level.addFreshEntity(hound);
                level.sendParticles(SoulTint.dust(2.0F), at.x, at.y + 0.5, at.z, 40, 0.4, 0.5, 0.4, 0.0);
            }
        }

        level.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 3.0F, 0.5F);
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.WOLF_GROWL, SoundSource.HOSTILE, 2.0F, 0.5F);
    }

    /**
     * Summons up to three dark elves around the target.
     */
    private void soldiers(Player target) {
        // Timer 500–619 ticks. Elves land 5–11 blocks out, with the floor search starting 3 blocks
        // above the target.
        nextSoldiers = tickCount + 500 + random.nextInt(120);
        cast();
        ServerLevel level = server();

        int want = Math.min(MAX_SOLDIERS - soul.minionCount(DarkElfEntity.class), 3);
        for (int i = 0; i < want; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double d = 5.0 + random.nextDouble() * 6.0;
            Vec3 at = ground(target.getX() + Math.cos(a) * d, target.getY() + 3.0, target.getZ() + Math.sin(a) * d);
            if (at != null) {
                DarkElfEntity elf = DarkElfEntity.summoned(level, at, random.nextFloat() * 360.0F);
                elf.addTag("melmelix_malekith_minion");
                elf.setTarget(target);
                soul.minion(elf);
                level.addFreshEntity(elf);
                level.sendParticles(SoulTint.dust(2.0F), at.x, at.y + 1.0, at.z, 40, 0.4, 0.8, 0.4, 0.0);
                level.sendParticles(ParticleTypes.SOUL, at.x, at.y + 0.5, at.z, 12, 0.3, 0.4, 0.3, 0.02);
            }
        }

        level.playSound(null, getX(), getY(), getZ(), SoundEvents.ZOMBIE_VILLAGER_CONVERTED, SoundSource.HOSTILE, 3.0F, 0.5F);
    }

    // ------------------------------------------------------------------
    //  The Aether Crystals
    // ------------------------------------------------------------------

    private void spawnCrystals() {
        // After the first call this returns at once, so slots broken later are never restored.
        if (crystalsUp) {
            return;
        }
        crystalsUp = true;
        ServerLevel level = server();
        // Creates one non-merged crystal per slot not marked gone, placed at its orbit point and
        // registered as a minion.
        for (int i = 0; i < 4; i++) {
            if (!crystalGone[i]) {
                AetherCrystalEntity c = AetherCrystalEntity.create(level, this, i, false, follow(i));
                soul.minion(c);
                level.addFreshEntity(c);
            }
        }
    }

    @Override
    public List<AetherCrystalEntity> crystals() {
        // Builds a fresh list each call from the live minions, so broken or removed crystals drop
        // out on their own.
        List<AetherCrystalEntity> out = new ArrayList<>();
        for (Entity e : soul.minions()) {
            if (e instanceof AetherCrystalEntity c) {
                out.add(c);
            }
        }
        return out;
    }

    private Vec3 follow(int slot) {
        // Slots sit 90° apart and the ring turns 0.02 radians per tick. The radius is 2.2 × scale
        // = 8.8 at scale 4, and the height bobs 0.8 around 0.6 × scale with a phase per slot.
        double a = slot * Math.PI / 2.0 + tickCount * 0.02;
        double r = 2.2 * getScale();
        return position()
                .add(Math.cos(a) * r, 0.6 * getScale() + Math.sin(tickCount * 0.06 + slot) * 0.8, Math.sin(a) * r);
    }

    private Vec3 post(int slot) {
        // Fixed posts 16 blocks from home at 90° steps, placed on the floor found from home.y + 6.
        // They fall back to home height when none is found, and are raised 1.5 blocks.
        double a = slot * Math.PI / 2.0;
        Vec3 home = soul.home();
        Vec3 g = ground(home.x + Math.cos(a) * 16.0, home.y + 6.0, home.z + Math.sin(a) * 16.0);
        return (g != null ? g : new Vec3(home.x + Math.cos(a) * 16.0, home.y, home.z + Math.sin(a) * 16.0)).add(0.0, 1.5, 0.0);
    }

    private void tickCrystals() {
        boolean ult = ultT >= 0;
        for (AetherCrystalEntity c : crystals()) {
            // Feeding crystals head for their posts during an ultimate (the merged one for 2 above
            // home), with 0.8 in the first 40 ticks and 0.25 after. All others follow the orbit at
            // 0.6.
            if (ult && feeding.contains(c.getId())) {
                c.driftTo(
                        c.merged() ? soul.home().add(0.0, 2.0, 0.0) : post(c.slot()),
                        ultT <= 40 ? 0.8 : 0.25
                );
            } else {
                c.driftTo(follow(c.slot()), 0.6);
            }
        }
    }

    /**
     * Records the lost crystal; during an ultimate each break counts toward the stun.
     */
    @Override
    protected void crystalBroken(AetherCrystalEntity c) {
        // floorMod keeps the index in 0–3 for any slot value.
        if (c.merged()) {
            mergedGone = true;
        } else {
            crystalGone[Math.floorMod(c.slot(), 4)] = true;
        }
        // The cast makes List.remove take the id as an object rather than as an index.
        feeding.remove((Integer) c.getId());

        // Breaks outside an ultimate only mark the slot. Inside one, they count toward brokenFirst
        // in a first ultimate, message the fighters and lower mustBreak, calling stun() at zero.
        if (ultT >= 0 && ultsDone == 0) {
            brokenFirst++;
        }
        if (ultT >= 0) {
            for (ServerPlayer p : soul.fighters()) {
                p.displayClientMessage(
                        Component.translatable("message.melmelix.chambers.crystal").withStyle(ChatFormatting.GOLD),
                        true
                );
            }
            if (--mustBreak <= 0) {
                stun();
            }
        }
    }

    /**
     * Health left in the weakest crystals that still must break, as a fraction.
     */
    private float ultProgress() {
        // Sorts the health fractions of the live feeding crystals in ascending order and adds the
        // smallest mustBreak of them, over ultTotal. For example, with mustBreak 2, ultTotal 2 and
        // crystals at 1.0, 0.5 and 0.25, the result is (0.25 + 0.5) / 2 = 0.375.
        if (mustBreak <= 0) {
            return 0f;
        }
        List<Float> left = new ArrayList<>();
        for (Integer id : feeding) {
            if (level().getEntity(id) instanceof AetherCrystalEntity c && c.isAlive()) {
                left.add(c.getHealth() / c.getMaxHealth());
            }
        }
        Collections.sort(left);
        float sum = 0f;
        for (int i = 0; i < Math.min(mustBreak, left.size()); i++) {
            sum += left.get(i);
        }
        return Mth.clamp(sum / Math.max(1, ultTotal), 0f, 1f);
    }

    // ------------------------------------------------------------------
    //  Ultimate
    // ------------------------------------------------------------------

    private Vec3 ultSpot() {
        //  Twelve blocks above home
        return soul.home().add(0.0, 12.0, 0.0);
    }

    private void startUltimate() {
        // ultT 0 marks the ultimate as running, and ultFrom is where the glide starts.
        ultT = 0;
        ultFrom = position();
        barrageLeft = 0;
        letGo();

        //  The last ultimate charges longer
        boolean last = ultsDone >= 1;
        ultCharge = last ? 600 : 520;

        feeding.clear();
        List<AetherCrystalEntity> standing = crystals();

        //  In the last ultimate with no crystal left, raise one merged crystal, once only
        if (standing.isEmpty() && last && !mergedUsed) {
            mergedUsed = true;
            AetherCrystalEntity m = AetherCrystalEntity.create(level(), this, 0, true, soul.home().add(0.0, 2.0, 0.0));
            soul.minion(m);
            level().addFreshEntity(m);
            standing = List.of(m);
        }

        // Every standing crystal is healed to full and starts beaming, even those beyond the
        // number that must break.
        for (AetherCrystalEntity c : standing) {
            c.setHealth(c.getMaxHealth());
            c.setBeaming(true);
            feeding.add(c.getId());
        }

        //  First ultimate: up to two, less those already broken in it; last: every standing crystal
        mustBreak = last ? standing.size() : Math.min(Math.max(0, 2 - brokenFirst), standing.size());
        // Kept at least 1 so ultProgress never divides by zero.
        ultTotal = Math.max(1, mustBreak);

        // MODE 1 with PHASE_T 0 marks the ultimate; ultimate() then raises PHASE_T each tick.
        entityData.set(MODE, 1);
        entityData.set(PHASE_T, 0);
        for (ServerPlayer p : soul.fighters()) {
            p.displayClientMessage(
                    Component.translatable(
                            last ? "message.melmelix.chambers.ultimate_last" : "message.melmelix.chambers.ultimate"
                    ).withStyle(ChatFormatting.GOLD),
                    true
            );
        }
        // This call resets both summon timers even if they were not due.
        if (last) {
            //  The last ultimate also calls hounds and soldiers
            ServerPlayer target = soul.nearest();
            if (target != null) {
                hounds(target);
                soldiers(target);
            }
        }

        level().playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 3.0F, 0.5F);
        if (mustBreak <= 0) {
            stun();
        }
    }

    private void ultimate() {
        ServerLevel level = server();
        // PHASE_T mirrors ultT so clients can follow the ultimate's progress.
        ultT++;
        entityData.set(PHASE_T, ultT);

        //  Glide to the ultimate spot over 40 ticks, then hover there
        Vec3 spot = ultSpot();
        if (ultT <= 40) {
            double k = ultT / 40.0;
            // Smoothstep easing k²(3 − 2k): at ultT 10, k = 0.25 gives 0.156, and at ultT 20 the
            // glide is exactly halfway.
            setPos(ultFrom.lerp(spot, k * k * (3.0 - 2.0 * k)));
        } else {
            setPos(spot.add(0.0, Math.sin(ultT * 0.08) * 0.3, 0.0));
        }
        // Position is set directly each tick and velocity is zeroed, so nothing drifts him off the
        // spot.
        setDeltaMovement(Vec3.ZERO);

        // Charge fraction after the glide. For example, with ultCharge 520 at ultT 300, k = 0.5
        // and ORB = 3 + 17 × 0.5 = 11.5.
        float k = Mth.clamp((ultT - 40) / (float) ultCharge, 0f, 1f);
        entityData.set(ORB, 3.0F + 17.0F * k);

        Vec3 orb = orbAt();
        if (ultT > 40) {
            Vec3 hand = position().add(0.0, 2.3 * getScale(), 0.0);
            level.sendParticles(SoulTint.dust(1.6F), hand.x, hand.y, hand.z, 2, 0.3, 0.4, 0.3, 0.03);
            if ((ultT % 10) == 0) {
                level.playSound(
                        null,
                        orb.x,
                        orb.y,
                        orb.z,
                        SoundEvents.RESPAWN_ANCHOR_CHARGE,
                        SoundSource.HOSTILE,
                        3.0F,
                        0.5F + k
                );
            }
            // The heartbeat quickens from every 40 ticks to 20 above 0.6 charge and to 10 above
            // 0.85.
            int beat = k > 0.85F ? 10 : (k > 0.6F ? 20 : 40);
            if ((ultT % beat) == 0) {
                level.playSound(
                        null,
                        orb.x,
                        orb.y,
                        orb.z,
                        SoundEvents.WARDEN_HEARTBEAT,
                        SoundSource.HOSTILE,
                        4.0F,
                        0.6F + k * 0.8F
                );
            }
        }

        // Reached only if the required crystals did not all break first.
        if (ultT >= 40 + ultCharge) {
            blast();
        }
    }

    private void blast() {
        ServerLevel level = server();
        Vec3 orb = orbAt();

        //  Strike every fighter
        for (ServerPlayer sp : soul.fighters()) {
            // Every fighter is struck through UltimateBlow, wherever they stand.
            UltimateBlow.strike(sp, this);
        }

        level.sendParticles(SoulTint.dust(4.0F), orb.x, orb.y, orb.z, 300, 8.0, 6.0, 8.0, 0.4);
        level.sendParticles(SoulTint.dust(2.0F), orb.x, orb.y, orb.z, 200, 16.0, 8.0, 16.0, 0.10);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, orb.x, orb.y, orb.z, 8, 8.0, 4.0, 8.0, 0.0);
        level.sendParticles(ParticleTypes.FLASH, orb.x, orb.y, orb.z, 3, 2.0, 2.0, 2.0, 0.0);
        level.playSound(null, orb.x, orb.y, orb.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 6.0F, 0.4F);
        level.playSound(
                null,
                orb.x,
                orb.y,
                orb.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.HOSTILE,
                6.0F,
                0.5F
        );
        level.playSound(null, orb.x, orb.y, orb.z, SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 3.0F, 0.4F);

        // MODE 3 is the post-blast mode, which the AI step clears after 30 ticks. ultsDone is
        // unchanged, so the same floor stays in force and the next blow below it sets pendingUlt
        // again.
        endUltimate(3, false);
        nextBig = tickCount + 80;
    }

    // ------------------------------------------------------------------
    //  The stun
    // ------------------------------------------------------------------

    private void stun() {
        // He stays stunned for STUN_TICKS; stunnedTick counts it down and then sends him away.
        stunT = STUN_TICKS;
        // The orb position is read for the burst particles, which appear where the orb was.
        Vec3 orb = orbAt();
        // Mode 2 is the stunned mode; ultsDone rises here, which moves the health floor down for
        // the next ultimate.
        endUltimate(2, true);
        nextBig = tickCount + 40;

        server().sendParticles(SoulTint.dust(2.0F), orb.x, orb.y, orb.z, 60, 0.8, 0.8, 0.8, 0.10);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3.0F, 0.6F);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2.0F, 0.5F);

        for (ServerPlayer p : soul.fighters()) {
            p.displayClientMessage(
                    Component.translatable("message.melmelix.soul_form.ult_broken").withStyle(ChatFormatting.GOLD),
                    true
            );
        }
    }

    private void endUltimate(int mode, boolean broken) {
        // ultT −1 lets hurt() and setHealth accept damage again.
        ultT = -1;
        if (broken) {
            ultsDone++;
        }
        // Crystals stop beaming and feeding is emptied, so tickCrystals returns them to their
        // orbit.
        for (AetherCrystalEntity c : crystals()) {
            c.setBeaming(false);
        }
        feeding.clear();
        entityData.set(MODE, mode);
        entityData.set(PHASE_T, 0);
    }

    /**
     * Sinks toward the ground beside home; when the stun ends he teleports away.
     */
    private void stunnedTick() {
        // Each stunned tick lowers stunT and shrinks the orb at 0.6 per tick, from 20 to 3 in
        // about 29 ticks.
        stunT--;
        orbTo(3.0F, 0.6F);

        Vec3 home = soul.home();
        // He sinks to the floor 6 blocks east of home, found from home.y + 4, or to home itself if
        // none is found.
        Vec3 g = ground(home.x + 6.0, home.y + 4.0, home.z);
        Vec3 to = g != null ? g : home;
        Vec3 d = to.subtract(position());
        double len = d.length();
        // Moves at most 0.45 blocks per tick and snaps into place within 0.3 blocks.
        setPos(len < 0.3 ? to : position().add(d.scale(Math.min(0.45, len) / len)));
        setDeltaMovement(Vec3.ZERO);

        if ((tickCount % 4) == 0) {
            server().sendParticles(
                    ParticleTypes.CRIT,
                    getX(),
                    getY() + 2.0 * getScale(),
                    getZ(),
                    3,
                    0.6,
                    0.2,
                    0.6,
                    0.05
            );
        }

        // When the stun runs out, MODE returns to 0. He teleports away (the nearest player may be
        // null) and gets 40 ticks before the next special.
        if (stunT <= 0) {
            entityData.set(MODE, 0);
            teleportAway(soul.nearest());
            nextBig = tickCount + 40;
        }
    }

    // ------------------------------------------------------------------
    //  End, and death
    // ------------------------------------------------------------------

    private void beginLeaving() {
        // Clears every combat state so the morph branch alone runs from now on. Crystals fade, and
        // morph value 1000 starts the leaving sequence that ends in soul.defeated().
        pendingEnd = false;
        letGo();
        strikes.clear();
        ultT = -1;
        stunT = 0;
        entityData.set(MODE, 0);
        for (AetherCrystalEntity c : crystals()) {
            c.fade();
        }
        setMorph(1000);
        soul.bar(false, null, 0f);
    }

    @Override
    public void setHealth(float health) {
        // Adjusts only server-side health losses while mayDie is false. level() and soul are
        // checked because they can be null while the superclass constructor runs, and field
        // initializers run only after it.
        if (!mayDie && level() != null && !level().isClientSide && health < getHealth()) {
            // While morphing, after the end is queued, or during an ultimate, health stays
            // unchanged.
            if (SoulMorph.morphing(morph()) || pendingEnd || ultT >= 0) {
                health = getHealth();
            } else {
                // Every other loss first passes through soul.limit.
                health = soul == null ? health : soul.limit(getHealth(), health);

                //  Health floors: half, then 2%, then 1. Reaching one starts an ultimate, or the end.
                float floor = ultsDone == 0
                        ? getMaxHealth() / 2.0F
                        : (ultsDone == 1 ? getMaxHealth() * 0.02F : 1.0F);

                // Damage is clamped to the current floor and flags the matching phase. For
                // example, with max 1000 and no ultimates broken, a 40-damage hit at 520 would
                // leave 480 below the 500 floor, so health becomes 500 and pendingUlt is set.
                // min() keeps this from ever raising health.
                if (health < floor) {
                    health = Math.min(getHealth(), floor);
                    if (ultsDone < 2) {
                        pendingUlt = true;
                    } else {
                        pendingEnd = true;
                    }
                }
            }
        }

        // mayDie is true only for the super call and is restored in finally even if that call
        // throws; the clamping above has already run while it was false.
        boolean was = mayDie;
        mayDie = true;
        try {
            super.setHealth(health);
        } finally {
            mayDie = was;
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage that bypasses invulnerability, and any client-side call, goes straight to the
        // parent.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurt(source, amount);
        }
        if (level().isClientSide) {
            return super.hurt(source, amount);
        }
        // Refused outright during a morph or while an end or ultimate is queued, so nothing lands
        // between the floor and the next tick.
        if (SoulMorph.morphing(morph()) || pendingEnd || pendingUlt) {
            return false;
        }

        //  No damage while the ultimate runs
        if (ultT >= 0) {
            // Hits during the ultimate show particles and a sound but deal nothing.
            server().sendParticles(
                    SoulTint.dust(1.2F),
                    getX(),
                    getY() + getScale(),
                    getZ(),
                    10,
                    1.0,
                    1.4,
                    1.0,
                    0.05
            );
            server().playSound(
                    null,
                    getX(),
                    getY(),
                    getZ(),
                    SoundEvents.AMETHYST_BLOCK_HIT,
                    SoundSource.HOSTILE,
                    1.5F,
                    0.4F
            );
            return false;
        }

        // SoulTint is pushed only around normal damage, and pop runs even if the parent throws.
        SoulTint.push();
        try {
            return super.hurt(source, amount);
        } finally {
            SoulTint.pop();
        }
    }

    @Override
    protected void diedOutright(ServerLevel level) {
        // soul.killed() replaces the parent's handling entirely; super is not called.
        soul.killed();
    }

    // ------------------------------------------------------------------
    //  Plumbing
    // ------------------------------------------------------------------

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Registers the player with the form state along with the parent's bar().
        soul.seenBy(player, bar());
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        soul.unseenBy(player);
    }

    @Override
    public void remove(RemovalReason reason) {
        // The shared state is told before the parent removes the entity, and only on the server.
        if (!level().isClientSide) {
            soul.removed();
        }
        super.remove(reason);
    }

    @Override
    public boolean isPickable() {
        // He cannot be targeted by picking while any morph is in progress.
        return super.isPickable() && !SoulMorph.morphing(morph());
    }

    @Override
    public boolean shouldBeSaved() {
        // Returning false keeps the entity out of saved chunk data, so it exists only while
        // loaded.
        return false;
    }
}
