/*
 * Runs a giant flying boss that circles a fixed arena point every server tick and mixes timed
 * attacks, orb volleys and, in its second variant, sentry summons. customServerAiStep drives
 * everything. It first lets the shared soul state and any morph sequence take over, then puts the
 * body back on its orbit and advances the ultimate charge or blast; otherwise it hands the
 * fighters to the attack, bolt and lift routines. setHealth and hurt gate damage with the same
 * counters, ultT, blastT, pendingUlt and pendingEnd. Crossing half health queues the ultimate, and
 * once ultDone is set, crossing one health queues the ending morph. The lifted map must be emptied
 * through dropLifted so those players get their gravity back.
 */
package com.melmelix.soulstone.forms;

import com.melmelix.boss.MagicOrbEntity;
import com.melmelix.bossfight.BossFights;
import com.melmelix.flight.Flight;
import com.melmelix.power.BeamCut;
import com.melmelix.power.Forcefield;
import com.melmelix.registry.ModEntities;
import com.melmelix.westview.UltimateBlow;
import com.melmelix.westview.UltronSentryEntity;
import com.melmelix.westview.VisionEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Vision soul form: a giant Vision orbiting the arena centre.
 *
 * <p>He attacks with a charged beam on one fighter, a lift-and-slam on every unshielded fighter,
 * a hex of debuffs and magic damage, and volleys of magic orbs. Below half health he charges an
 * ultimate; enough damage during the charge breaks it, otherwise the blast strikes every fighter.
 * Either way he then turns into Ultron, who attacks faster and calls in sentries.
 */
public class SoulVisionEntity extends VisionEntity implements SoulForm {

    /**
     * The running timed attack. NONE means idle, and attacks() counts nextAttack down before
     * rolling a new one.
     */
    private enum Attack { NONE, BEAM, LIFT, HEX }

    /**
     * Synced morph step, defined as 0. The ending path writes 1000, and SoulMorph.morphing tests
     * the value every tick.
     */
    private static final EntityDataAccessor<Integer> MORPH =
            SynchedEntityData.defineId(SoulVisionEntity.class, EntityDataSerializers.INT);
    /** The arena point he orbits around and aims at. */
    private static final EntityDataAccessor<Vector3f> AIM =
            SynchedEntityData.defineId(SoulVisionEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Shared soul-form state. It supplies the fighters list, the boss bar, minion tracking and the
     * damage limit used in setHealth.
     */
    private final SoulFormState soul = new SoulFormState(this, SoulForms.Form.VISION);

    /** Size multiplier applied on arrival. */
    public static final float SCALE = 8.0F;
    /**
     * Radius in blocks of the circle he flies around the arena centre.
     */
    private static final double ORBIT = 22.0;
    /**
     * Blocks above the arena floor at which the orbit circle sits, before the bob is added.
     */
    private static final double HEIGHT = 1.5;
    /** Share of max health that, dealt during the charge, breaks the ultimate. */
    private static final float ULT_STOP_SHARE = 0.12F;
    /** Most sentries alive at once. */
    private static final int MAX_SENTRIES = 4;

    /**
     * Active attack. attackT counts the ticks since it began and is 1 on its first tick.
     */
    private Attack attack = Attack.NONE;
    private int attackT;
    /**
     * Idle attack ticks left before a new attack is rolled. It starts at 60 for the first one and
     * is reset by endAttack and becomeUltron.
     */
    private int nextAttack = 60;
    /**
     * Absolute tickCount values before which no orb volley or sentry summon may happen.
     */
    private int nextBolt;
    private int nextSentries;
    /**
     * Beam target chosen when the beam is rolled. It is looked up again each tick, so a departed
     * or dead target ends the beam.
     */
    private UUID beamOn;
    /** Orbit angle in radians. */
    private double angle;
    /**
     * Ticks into the ultimate charge, or -1 when no charge runs.
     */
    private int ultT = -1;
    /** Ticks into the ultimate's blast, -1 when idle; ends in the Ultron form. */
    private int blastT = -1;
    /** Tick until which he is stunned. */
    private int stunUntil;
    /**
     * Damage counted during the charge. The charge breaks once this reaches ultStop().
     */
    private float ultMeter;
    /**
     * Set when the charge ends, by blast or by break. It lowers the health floor in setHealth from
     * half to one and blocks any further ultimate.
     */
    private boolean ultDone;
    /**
     * Set by setHealth when health would cross half. It is consumed in the AI step once he is
     * unstunned and not standing still.
     */
    private boolean pendingUlt;
    /**
     * Set by setHealth when health would fall below one after the ultimate. The next AI tick then
     * clears his state and starts the ending morph.
     */
    private boolean pendingEnd;
    /** Lifted players and the ticks since they were lifted. */
    private final Map<UUID, Integer> lifted = new HashMap<>();

    /**
     * He grants no experience when killed.
     */
    public SoulVisionEntity(EntityType<? extends SoulVisionEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }

    /**
     * Base attributes. With 1100 max health, ULT_STOP_SHARE gives a break threshold of 132 damage.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1100.0)
                .add(Attributes.ATTACK_DAMAGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.38)
                .add(Attributes.FLYING_SPEED, 0.34)
                .add(Attributes.ARMOR, 16.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 96.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The parent's synced fields are defined first, then MORPH and AIM. AIM stays at the
        // origin until arrive sets it.
        super.defineSynchedData(builder);
        builder.define(MORPH, 0);
        builder.define(AIM, new Vector3f());
    }

    // -------------------------------------------------------------------------
    // SoulForm
    // -------------------------------------------------------------------------

    @Override
    public SoulForms.Form soulForm() {
        return SoulForms.Form.VISION;
    }

    @Override
    public SoulFormState soul() {
        return soul;
    }

    /**
     * Enlarges him, removes physics and gravity because the AI step sets his position directly,
     * refills health and places him at a random point on the orbit. The first orb volley and the
     * sentry check are also delayed by 40 ticks.
     */
    @Override
    public void arrive(Vec3 at) {
        var scale = getAttribute(Attributes.SCALE);
        if (scale != null) {
            scale.setBaseValue(SCALE);
        }
        // The bounding box is recomputed so it matches the new scale.
        refreshDimensions();
        setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        entityData.set(FORM, 50);
        entityData.set(STAGE, 5);
        // Variant 1 is the starting form; ultron() only reports true for variant 2.
        entityData.set(VARIANT, 1);
        // AIM must be set before orbitAt, which reads it through ultAim.
        entityData.set(AIM, at.toVector3f());
        setActive(true);
        noPhysics = true;
        setNoGravity(true);
        setHealth(getMaxHealth());
        // Random start angle in [0, 2π), so each arrival begins somewhere different on the circle.
        angle = random.nextDouble() * Math.PI * 2.0;
        Vec3 p = orbitAt();
        moveTo(p.x, p.y, p.z, getYRot(), 0.0F);
        // Both timers are absolute ticks, so these push the first volley and the first sentry
        // check 40 ticks out.
        nextBolt = tickCount + 40;
        nextSentries = tickCount + 40;
    }

    // -------------------------------------------------------------------------
    // Morph
    // -------------------------------------------------------------------------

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
        // Scales with his size: at scale 8 the radius is 4.4 and the height is 8. Both values feed
        // SoulMorph.step.
        return 0.55F * getScale();
    }

    @Override
    public float sphereHeight() {
        return 1.0F * getScale();
    }

    @Override
    public void releaseAll() {
        // Releasing means restoring gravity to every lifted player and forgetting them.
        dropLifted();
    }

    @Override
    public Vec3 ultAim() {
        // Returns the stored arena point one block higher. orbitAt subtracts that block again to
        // get the floor.
        Vector3f v = entityData.get(AIM);
        return new Vec3(v.x(), v.y() + 1.0, v.z());
    }

    @Override
    protected boolean feedsClientState() {
        return false;
    }

    /** Sweeps run at the arena's floor height, not under his body. */
    @Override
    public double sweepFloor() {
        return entityData.get(AIM).y();
    }

    @Override
    public double sweepRadius() {
        return 20.0;
    }

    @Override
    public float orbHealth() {
        return 200.0F;
    }

    @Override
    protected void enlist(Entity minion) {
        // Minions the parent creates are registered with the soul state, so soul.minionCount
        // counts them.
        soul.minion(minion);
    }

    // -------------------------------------------------------------------------
    // AI
    // -------------------------------------------------------------------------

    private ServerLevel server() {
        // The cast only holds on the server. Its callers run from the server AI step or from
        // server-only damage paths.
        return (ServerLevel) level();
    }

    private boolean ultron() {
        // Variant 2 marks the Ultron form, set once by becomeUltron.
        return variant() == 2;
    }

    /** Where the body floats: on a circle around the arena centre, bobbing slightly. */
    private Vec3 orbitAt() {
        // Example: with a centre at (0, 64, 0) and angle 0, he sits at x 22, z 0, y 65.5 ± 1.2.
        // The bob repeats about every 209 ticks.
        Vec3 c = ultAim().subtract(0.0, 1.0, 0.0);
        return new Vec3(c.x + Math.cos(angle) * ORBIT,
                c.y + HEIGHT + Math.sin(tickCount * 0.03) * 1.2,
                c.z + Math.sin(angle) * ORBIT);
    }

    @Override
    protected void customServerAiStep() {
        // When the soul state reports false, nothing else runs this tick.
        if (!soul.tick()) return;

        int m = morph();
        // During a morph he holds still and only advances the morph. Once SoulMorph reports the
        // sequence gone, the soul state is told he was defeated.
        if (SoulMorph.morphing(m)) {
            hold();
            int next = SoulMorph.step(this, m, sphereRadius(), sphereHeight());
            setMorph(next);
            soul.bar(false, null, getHealth() / getMaxHealth());
            if (SoulMorph.gone(next)) {
                soul.defeated();
            }
            return;
        }

        // Runs once: clears attacks, lifted players, the ultimate and blast flags and the arsenal,
        // then starts the morph at step 1000. It returns so the morph begins on the next tick.
        if (pendingEnd) {
            pendingEnd = false;
            stopAttack();
            dropLifted();
            entityData.set(ULT, -1);
            entityData.set(BLAST, -1);
            entityData.set(CHARGING, false);
            entityData.set(STUNNED, false);
            arsenal.clear();
            setMorph(1000);
            soul.bar(false, null, 0.0F);
            return;
        }

        var fighters = soul.fighters();
        var target = nearest(fighters);
        // Stun is recomputed each tick from stunUntil, and the synced flag follows it.
        boolean stun = tickCount < stunUntil;
        entityData.set(STUNNED, stun);

        // The orbit pauses while stunned, charging, blasting or sweeping.
        boolean still = ultT >= 0 || blastT >= 0 || arsenal.sweeping();
        if (!stun && !still) {
            // At 0.006 radians per tick a lap takes about 1047 ticks; as Ultron, at 0.009, about
            // 698.
            angle += ultron() ? 0.009 : 0.006;
        }
        Vec3 at = orbitAt();
        // Position is forced onto the orbit each tick and velocity zeroed, so only the orbit moves
        // him.
        setPos(at.x, at.y, at.z);
        setDeltaMovement(Vec3.ZERO);
        getMoveControl().setWantedPosition(at.x, at.y, at.z, 0.0);

        Vec3 c = ultAim();
        // atan2 gives the direction to the centre in degrees, and subtracting 90 converts it to
        // Minecraft yaw. Example: at (22, 0) with the centre at the origin, atan2 gives 180, so
        // yaw is 90, facing −X toward the centre.
        float yaw = (float) (Mth.atan2(c.z - at.z, c.x - at.x) * Mth.RAD_TO_DEG) - 90.0F;
        setYRot(yaw);
        yBodyRot = yaw;
        if (still) {
            // Look at the arena centre while standing still.
            getLookControl().setLookAt(c.x, c.y, c.z, 4.0F, 4.0F);
        } else if (target != null && !stun) {
            getLookControl().setLookAt(target, 6.0F, 6.0F);
        } else {
            yHeadRot = yaw;
        }

        // A pending ultimate starts only once he is free to act.
        if (pendingUlt && !stun && !still && !ultDone) {
            pendingUlt = false;
            startUltimate();
        }
        // While charging, the bar shows the break meter left: 66 of 132 damage shows 0.5. Lifted
        // players keep moving, but attacks, bolts and the arsenal are skipped by the return.
        if (ultT >= 0) {
            ultimate(fighters);
            soul.bar(true, soulForm().barKey() + "_ult", 1.0F - ultMeter / ultStop());
            liftAndSlam();
            return;
        }
        // The blast advances alongside the normal bar. Its nonzero blastT also blocks the arsenal
        // and the regular attacks below.
        if (blastT >= 0) {
            blastTick(fighters);
        }
        // The bar takes Ultron's name once he has turned.
        soul.bar(true, ultron() ? "boss.melmelix.soul_form.ultron" : soulForm().barKey(),
                getHealth() / getMaxHealth());
        // The arsenal may only start something while he is unstunned, idle and not blasting.
        arsenal.tick(fighters, !stun && attack == Attack.NONE && blastT < 0);
        if (stun) {
            // Sparks while stunned; no attacks meanwhile.
            if (tickCount % 4 == 0) {
                server().sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        getX(), getY() + getBbHeight() * 0.6, getZ(),
                        12, getBbWidth() * 0.4, getBbHeight() * 0.3, getBbWidth() * 0.4, 0.2);
            }
            // stopAttack also drops lifted players, so a stun frees anyone in the air.
            stopAttack();
        } else if (blastT < 0 && !arsenal.sweeping()) {
            // Attacks and volleys wait for the blast and any arsenal sweep to finish. Sentries
            // come only in the Ultron form.
            attacks(fighters, target);
            bolts(fighters);
            if (ultron() && tickCount >= nextSentries) {
                sentries(target);
            }
        }
        // Runs every tick so players lifted earlier finish their rise and slam even after the LIFT
        // attack has ended.
        liftAndSlam();
    }

    private void hold() {
        // Keeps him still during a morph by zeroing velocity and asking the move control to stay
        // put.
        setDeltaMovement(Vec3.ZERO);
        getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0.0);
    }

    /**
     * Linear scan by squared distance. It returns null for an empty list, and on ties the earlier
     * player wins.
     */
    private ServerPlayer nearest(List<ServerPlayer> players) {
        ServerPlayer best = null;
        double bd = Double.MAX_VALUE;
        for (ServerPlayer p : players) {
            double d = p.distanceToSqr(this);
            if (d < bd) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    private void attacks(List<ServerPlayer> fighters, ServerPlayer target) {
        // With no fighters, any running attack ends and lifted players are released.
        if (fighters.isEmpty()) {
            stopAttack();
            return;
        }
        if (attack == Attack.NONE) {
            // Pre-decrement: when nextAttack is 1 the roll happens this tick.
            if (--nextAttack > 0) return;
            float r = random.nextFloat() * 8.0F;
            // r is in [0, 8), so BEAM takes 3.5 of 8 (43.75%), LIFT 2.5 of 8 (31.25%) and HEX 2 of
            // 8 (25%).
            attack = r < 3.5F ? Attack.BEAM : r < 6.0F ? Attack.LIFT : Attack.HEX;
            attackT = 0;
            if (attack == Attack.BEAM) {
                // The beam target is a random fighter, not the nearest one.
                beamOn = fighters.get(random.nextInt(fighters.size())).getUUID();
            }
        }
        attackT++;
        switch (attack) {
            case BEAM -> greatBeam();
            case LIFT -> {
                if (attackT == 1) {
                    level().playSound(null, getX(), getY(), getZ(),
                            SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 4.0F, 0.5F);
                    for (var p : fighters) {
                        // Fighters shielded by a forcefield are skipped. The rest lose flight and
                        // enter the lift map at tick 0.
                        if (!Forcefield.shields(p)) {
                            Flight.stop(p);
                            lifted.put(p.getUUID(), 0);
                        }
                    }
                }
                // The attack slot frees after 80 ticks. Lifted players keep going through
                // liftAndSlam on their own counters.
                if (attackT > 80) endAttack();
            }
            case HEX -> {
                if (attackT == 1) {
                    level().playSound(null, getX(), getY(), getZ(),
                            SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 3.0F, 1.2F);
                    for (var p : fighters) {
                        // Blindness for 70 ticks, nausea for 180, and slowness II for 100. Each
                        // fighter also takes 7 × power magic damage once.
                        p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 70, 0), this);
                        p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 180, 0), this);
                        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1), this);
                        p.hurt(damageSources().indirectMagic(this, this), 7.0F * power());
                        server().sendParticles(SoulTint.dust(1.4F), p.getX(), p.getY() + 1.0, p.getZ(),
                                20, 0.5, 0.8, 0.5, 0.0);
                    }
                }
                if (attackT > 20) endAttack();
            }
            // Any other value ends the attack at once.
            default -> endAttack();
        }
    }

    private void endAttack() {
        attack = Attack.NONE;
        // Clears the synced beam target and charge flag that the greatBeam phases set.
        entityData.set(BEAM, -1);
        entityData.set(CHARGING, false);
        // Cooldown before the next roll: 26 to 45 ticks as Vision, 16 to 29 as Ultron.
        nextAttack = ultron() ? 16 + random.nextInt(14) : 26 + random.nextInt(20);
    }

    private void stopAttack() {
        if (attack != Attack.NONE) endAttack();
        dropLifted();
    }

    private void dropLifted() {
        // Players still found in the level get gravity back. Those not found are only forgotten.
        if (level() instanceof ServerLevel sl) {
            for (UUID id : lifted.keySet()) {
                if (sl.getPlayerByUUID(id) instanceof ServerPlayer p) {
                    p.setNoGravity(false);
                }
            }
        }
        lifted.clear();
    }

    private void greatBeam() {
        // A missing id, a departed player or a dead one ends the beam at once.
        var target = beamOn == null ? null : server().getPlayerByUUID(beamOn);
        if (target == null || !target.isAlive()) {
            endAttack();
            return;
        }
        // Ticks 1 to 20 are the charge, with only sound and the synced flag.
        if (attackT <= 20) {
            entityData.set(CHARGING, true);
            if (attackT == 1) {
                level().playSound(null, getX(), getY(), getZ(),
                        SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 5.0F, 0.6F);
            }
            return;
        }
        entityData.set(CHARGING, false);
        if (attackT == 21) {
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 5.0F, 0.8F);
        }
        // The beam is shown on the target from tick 21 until tick 85 ends the attack, about 65
        // firing ticks.
        entityData.set(BEAM, target.getId());
        Vec3 eye = getEyePosition();
        BeamCut.Cut cut = BeamCut.intercept(level(), eye,
                target.position().add(0.0, target.getBbHeight() * 0.55, 0.0), this);
        // Damage lands on every third world tick, about 21 or 22 hits of 10 × power. Resetting
        // invulnerableTime keeps each hit from being absorbed by the hurt cooldown.
        if (cut == null && tickCount % 3 == 0 && target instanceof LivingEntity l) {
            l.invulnerableTime = 0;
            l.hurt(damageSources().indirectMagic(this, this), 10.0F * power());
        }
        if (attackT > 85) endAttack();
    }

    /** A volley of magic orbs from the brow at one fighter's predicted position. */
    private void bolts(List<ServerPlayer> fighters) {
        // No volley during the beam. Otherwise volleys come every 20 to 31 ticks as Vision, or 15
        // to 26 as Ultron.
        if (fighters.isEmpty() || tickCount < nextBolt || attack == Attack.BEAM) return;
        boolean u = ultron();
        nextBolt = tickCount + (u ? 15 : 20) + random.nextInt(12);
        ServerPlayer at = fighters.get(random.nextInt(fighters.size()));
        Vec3 from = brow();
        for (int i = 0; i < (u ? 4 : 3); i++) {
            // Leads the target by six ticks of its current velocity and adds spread of ±1 block
            // horizontally and ±0.5 vertically.
            Vec3 aim = at.position().add(0.0, 1.0, 0.0).add(at.getDeltaMovement().scale(6.0))
                    .add((random.nextDouble() - 0.5) * 2.0, random.nextDouble() - 0.5,
                            (random.nextDouble() - 0.5) * 2.0);
            // The returned orb is then moved 2.6 blocks out from the brow toward its aim, and its
            // velocity is reset along that line at the same speed.
            MagicOrbEntity orb = MagicOrbEntity.shoot(this, aim, 0xFF8A1F, 0.9F,
                    9.0F * power(), u ? 1.6 : 1.45);
            Vec3 dir = aim.subtract(from).normalize();
            orb.setPos(from.add(dir.scale(2.6)));
            orb.setDeltaMovement(dir.scale(u ? 1.6 : 1.45));
        }
    }

    /**
     * Lifted players rise, hang in the air, and are then driven down; landing on the ground or
     * in water deals the slam damage.
     */
    private void liftAndSlam() {
        if (lifted.isEmpty()) return;
        var it = lifted.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = server().getPlayerByUUID(e.getKey()) instanceof ServerPlayer sp ? sp : null;
            // The counter advances before the presence check, so a departed player's entry is
            // simply removed.
            int t = e.getValue() + 1;
            e.setValue(t);
            if (p == null || !p.isAlive()) {
                it.remove();
                continue;
            }
            // Cleared every tick so ordinary fall damage does not add to the slam.
            p.fallDistance = 0;
            if (t <= 28) {
                p.setNoGravity(true);
                p.setDeltaMovement(0.0, 0.55, 0.0);
            } else if (t <= 42) {
                p.setDeltaMovement(0.0, 0.0, 0.0);
            } else {
                // The release at tick 80 deals damage only if the player is on the ground or in
                // water. Otherwise the player is just let go.
                if (p.onGround() || t >= 80) {
                    p.setNoGravity(false);
                    if (p.onGround() || p.isInWater()) {
                        p.hurt(damageSources().mobAttack(this), 18.0F * power());
                        server().sendParticles(ParticleTypes.EXPLOSION, p.getX(), p.getY(), p.getZ(),
                                3, 0.6, 0.1, 0.6, 0.0);
                        server().playSound(null, p.getX(), p.getY(), p.getZ(),
                                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0F, 0.6F);
                    }
                    p.fallDistance = 0;
                    it.remove();
                    continue;
                }
                p.setNoGravity(false);
                p.setDeltaMovement(0.0, -3.2, 0.0);
            }
            // Marks the player so the server sends the changed velocity to the client.
            p.hurtMarked = true;
            if (t % 3 == 0) {
                server().sendParticles(SoulTint.dust(1.2F), p.getX(), p.getY() + 1.0, p.getZ(),
                        6, 0.4, 0.6, 0.4, 0.0);
            }
        }
    }

    /** Spawns up to two sentries around the target, never more than {@link #MAX_SENTRIES} in all. */
    private void sentries(ServerPlayer target) {
        // Rescheduled first, so even a skipped summon waits another 400 to 519 ticks.
        nextSentries = tickCount + 400 + random.nextInt(120);
        int have = soul.minionCount(UltronSentryEntity.class);
        if (have >= MAX_SENTRIES || target == null) return;
        ServerLevel level = server();
        Vec3 b = brow();
        // At most two per summon, and never beyond the cap. Example: with 3 alive, only one
        // spawns.
        for (int i = 0; i < Math.min(2, MAX_SENTRIES - have); i++) {
            UltronSentryEntity s = new UltronSentryEntity(ModEntities.ULTRON_SENTRY.get(), level);
            var sc = s.getAttribute(Attributes.SCALE);
            if (sc != null) sc.setBaseValue(0.7);
            double a = random.nextDouble() * Math.PI * 2.0;
            // Each sentry appears at a random angle, six blocks out from the target and four
            // blocks up.
            Vec3 at = target.position().add(Math.cos(a) * 6.0, 4.0, Math.sin(a) * 6.0);
            s.moveTo(at.x, at.y, at.z, random.nextFloat() * 360.0F, 0.0F);
            // have + i gives each new sentry the next index after those already alive.
            s.bind(this, have + i);
            s.setHealth(s.getMaxHealth());
            soul.minion(s);
            level.addFreshEntity(s);
            // Particle trail from the brow to where the sentry appears.
            for (int k = 0; k <= 12; k++) {
                Vec3 p = b.lerp(at, k / 12.0);
                level.sendParticles(SoulTint.dust(1.5F), p.x, p.y, p.z, 2, 0.1, 0.1, 0.1, 0.0);
            }
            level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 1.0, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        level.playSound(null, b.x, b.y, b.z, SoundEvents.IRON_GOLEM_REPAIR, SoundSource.HOSTILE, 4.0F, 0.6F);
        level.playSound(null, b.x, b.y, b.z, SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 3.0F, 1.6F);
    }

    // -------------------------------------------------------------------------
    // Ultimate and Ultron
    // -------------------------------------------------------------------------

    private float ultStop() {
        // 12% of max health, 132 at 1100. The floor of 1 keeps the threshold positive for any max
        // health.
        return Math.max(1.0F, getMaxHealth() * ULT_STOP_SHARE);
    }

    private void startUltimate() {
        // Any running attack and every lifted player are cleared before the charge begins.
        stopAttack();
        ultT = 0;
        ultMeter = 0;
        entityData.set(ULT, 0);
        entityData.set(CHARGING, true);
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 6.0F, 0.4F);
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 3.0F, 1.3F);
        for (var p : soul.fighters()) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.westview.vision_ult").withStyle(ChatFormatting.GOLD), true);
        }
    }

    private void ultimate(List<ServerPlayer> fighters) {
        ServerLevel level = server();
        ultT++;
        entityData.set(ULT, ultT);
        entityData.set(CHARGING, true);
        entityData.set(BEAM, -1);
        // k is the charge progress from 0 to 1 over 440 ticks. It drives the particle count (2 to
        // 8 per tick) and the sound pitch.
        float k = Mth.clamp(ultT / 440.0F, 0.0F, 1.0F);
        Vec3 b = brow();
        for (int i = 0; i < 2 + (int) (k * 6.0F); i++) {
            Vec3 dir = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5, random.nextDouble() - 0.5);
            // Guards against normalizing a near-zero vector by using straight up instead.
            dir = dir.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 1.0, 0.0) : dir.normalize();
            double d = 10.0 + random.nextDouble() * 14.0;
            Vec3 from = b.add(dir.scale(d));
            // With a count of 0, the offsets act as a direction. Particles start 10 to 24 blocks
            // out and move inward at a speed of d / 24.
            level.sendParticles(SoulTint.dust(1.6F), from.x, from.y, from.z, 0,
                    -dir.x, -dir.y, -dir.z, d / 24.0);
        }
        if (ultT % 10 == 0) {
            level.playSound(null, b.x, b.y, b.z, SoundEvents.BEACON_AMBIENT,
                    SoundSource.HOSTILE, 5.0F, 0.5F + k);
        }
        // The heartbeat speeds up as the charge nears its end.
        int beat = k > 0.85F ? 8 : k > 0.6F ? 16 : 32;
        if (ultT % beat == 0) {
            level.playSound(null, b.x, b.y, b.z, SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.HOSTILE, 5.0F, 0.7F + k * 0.8F);
        }
        // Warn the fighters shortly before the blast.
        if (ultT == 400) {
            for (var p : fighters) {
                p.displayClientMessage(Component.translatable(
                        "message.melmelix.westview.vision_ult_soon")
                        .withStyle(ChatFormatting.GOLD), true);
            }
        }
        // After 440 ticks the charge ends, ultDone is set, and the blast starts at tick 0.
        if (ultT >= 440) {
            ultT = -1;
            ultDone = true;
            entityData.set(ULT, -1);
            entityData.set(CHARGING, false);
            blastT = 0;
            entityData.set(BLAST, 0);
            level.playSound(null, b.x, b.y, b.z,
                    SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 8.0F, 0.5F);
            level.playSound(null, b.x, b.y, b.z,
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 8.0F, 0.6F);
            level.sendParticles(ParticleTypes.FLASH, b.x, b.y, b.z, 3, 1.0, 1.0, 1.0, 0.0);
        }
    }

    /** The blast strikes every fighter, and when it is over he becomes Ultron. */
    private void blastTick(List<ServerPlayer> fighters) {
        ServerLevel level = server();
        blastT++;
        entityData.set(BLAST, blastT);
        // Every fighter is struck once, on blast tick 6.
        if (blastT == 6) {
            for (var p : fighters) {
                UltimateBlow.strike(p, this);
                level.sendParticles(SoulTint.dust(2.0F), p.getX(), p.getY() + 1.0, p.getZ(),
                        30, 0.5, 0.9, 0.5, 0.0);
            }
            Vec3 c = ultAim();
            level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 8.0F, 0.5F);
        }
        // At tick 50 the blast is over and the Ultron form takes over.
        if (blastT >= 50) {
            blastT = -1;
            entityData.set(BLAST, -1);
            becomeUltron();
        }
    }

    /** The charge was broken by damage: the ultimate ends without a blast and he becomes Ultron. */
    private void ultBroken() {
        ultT = -1;
        ultDone = true;
        entityData.set(ULT, -1);
        entityData.set(CHARGING, false);
        // The stun deadline is set to the current tick.
        stunUntil = tickCount;
        ServerLevel level = server();
        Vec3 b = brow();
        level.sendParticles(SoulTint.dust(3.0F), b.x, b.y, b.z, 120, 3.0, 3.0, 3.0, 0.0);
        level.sendParticles(ParticleTypes.FLASH, b.x, b.y, b.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.playSound(null, b.x, b.y, b.z,
                SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 6.0F, 0.5F);
        level.playSound(null, b.x, b.y, b.z,
                SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 4.0F, 0.5F);
        for (var p : soul.fighters()) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.soul_form.ult_broken").withStyle(ChatFormatting.GOLD), true);
        }
        // A broken charge still leads to Ultron, just without the blast.
        becomeUltron();
    }

    /** Switches to the Ultron variant once, with effects and a message to the fighters. */
    private void becomeUltron() {
        // The guard makes the change happen only once, even though both the blast and the break
        // call it.
        if (ultron()) return;
        entityData.set(VARIANT, 2);
        // The Ultron form rolls its first attack after 30 idle attack ticks and may summon
        // sentries 60 ticks after turning.
        nextAttack = 30;
        nextSentries = tickCount + 60;
        ServerLevel level = server();
        Vec3 b = brow();
        float s = getScale();
        level.sendParticles(ParticleTypes.FLASH, b.x, b.y, b.z, 2, 1.0, 1.0, 1.0, 0.0);
        level.sendParticles(SoulTint.dust(3.0F), getX(), getY() + s, getZ(),
                160, s * 0.6, s, s * 0.6, 0.0);
        level.playSound(null, b.x, b.y, b.z,
                SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 8.0F, 0.6F);
        level.playSound(null, b.x, b.y, b.z,
                SoundEvents.IRON_GOLEM_DEATH, SoundSource.HOSTILE, 6.0F, 0.5F);
        for (var p : soul.fighters()) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.soul_form.ultron").withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Health drives the fight: half health triggers the ultimate, and after it a floor of one
     * health triggers the end, so neither is skipped by a single large hit.
     */
    @Override
    public void setHealth(float health) {
        // Only lowering calls on the server while mayDie is false are filtered. Example: at 600
        // health a hit to 500 meets the 550 floor, so health becomes 550 and pendingUlt is set.
        if (!mayDie && level() != null && !level().isClientSide && health < getHealth()) {
            // Health is frozen during a morph, a pending end, or the blast.
            if (SoulMorph.morphing(morph()) || pendingEnd || blastT >= 0) {
                health = getHealth();
            } else if (ultT >= 0) {
                // While charging, damage fills the break meter instead of lowering health.
                ultMeter += BossFights.toughen(this, Math.min(getHealth() - health, 120.0F));
                health = getHealth();
                if (ultMeter >= ultStop()) {
                    ultBroken();
                }
            } else {
                // soul.limit and arsenal.hold may each reduce the loss before the floor is
                // checked. Each step is skipped while its object is null.
                health = soul == null ? health : soul.limit(getHealth(), health);
                health = arsenal == null ? health : arsenal.hold(getHealth(), health);
                float floor = ultDone ? 1.0F : getMaxHealth() * 0.5F;
                if (health < floor) {
                    // Math.min keeps a value already below the floor from being raised back up.
                    health = Math.min(getHealth(), floor);
                    if (ultDone) pendingEnd = true;
                    else pendingUlt = true;
                }
            }
        }
        // mayDie is forced true only around the parent's setHealth and is restored in finally,
        // even if the parent throws.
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
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !level().isClientSide) {
            // Outside bypassing damage, he refuses hits during a morph, a pending end, or an
            // ultimate that is queued but not yet started.
            if (SoulMorph.morphing(morph()) || pendingEnd || (pendingUlt && ultT < 0)) return false;
            // SoulTint.push and pop bracket the parent's hurt so each push is matched by a pop
            // even when it throws.
            SoulTint.push();
            try {
                return super.hurt(source, amount);
            } finally {
                SoulTint.pop();
            }
        }
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // The soul state is told only on the server.
        if (!level().isClientSide) soul.killed();
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Each player who starts tracking him is added to the soul state along with the parent's
        // boss bar.
        soul.seenBy(player, bossBar);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // The soul state drops a player who stops tracking him.
        soul.unseenBy(player);
    }

    @Override
    public void remove(RemovalReason reason) {
        // The soul state is informed before the parent removes the entity.
        if (!level().isClientSide) soul.removed();
        super.remove(reason);
    }

    @Override
    public boolean isPickable() {
        // While morphing he cannot be targeted by the crosshair.
        return super.isPickable() && !SoulMorph.morphing(morph());
    }

    @Override
    public boolean shouldBeSaved() {
        // He is never written to disk with the chunk, so he does not persist across a reload.
        return false;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Player interaction is always passed on, with no effect on him.
        return InteractionResult.PASS;
    }
}
