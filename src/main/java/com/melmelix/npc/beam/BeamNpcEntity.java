package com.melmelix.npc.beam;

import com.melmelix.power.BeamDuelist;
import com.melmelix.power.BeamDuels;
import com.melmelix.registry.ModSounds;
import com.melmelix.vibranium.ShieldDefence;
import com.melmelix.vibranium.ShieldParry;
import com.melmelix.vibranium.VibraniumShields;
import com.melmelix.worthy.Worthiness;

import java.util.Locale;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A sparring dummy that fights the beam duel like a player. Its tuning knob is its
 * {@link Skill}, which paces its key presses; it takes part in duels as a {@link BeamDuelist}.
 */
public class BeamNpcEntity extends Mob implements BeamDuelist {

    // ---- config ----
    public enum Skill {
        //                     rate  accuracy   reaction  perKey-gap
        EASY(  8.25f, 0.92f, 13, 5),
        EVEN(  8.50f, 0.94f, 11, 4),
        HARD(  8.90f, 0.96f,  9, 4);

        /**
         * At 20 ticks per second EASY earns 8.25/20 = 0.4125 presses per tick, about one press
         * every 2.4 ticks before pace jitter.
         */
        final float rate;     // steady presses/sec in phase 0
        /**
         * A miss presses one of the three other keys, never the correct one.
         */
        final float accuracy; // chance to press the correct key of the four
        final int reaction;   // ticks before the first press of a phase
        final int perKey;     // ticks between presses in the other phases

        Skill(float rate, float accuracy, int reaction, int perKey) {
            this.rate = rate;
            this.accuracy = accuracy;
            this.reaction = reaction;
            this.perKey = perKey;
        }

        public String id() { return name().toLowerCase(Locale.ROOT); }

        /**
         * Unknown or misspelled ids fall back to EVEN, so a bad saved value never fails the load.
         */
        public static Skill of(String s) {
            for (Skill k : values()) if (k.id().equals(s)) return k;
            return EVEN;
        }
    }

    /**
     * Beam kind shown by the renderer; 0 means no beam.
     */
    private static final EntityDataAccessor<Integer> BEAM =
            SynchedEntityData.defineId(BeamNpcEntity.class, EntityDataSerializers.INT);
    /**
     * Entity id of the rival; -1 means none, and rival() then returns null.
     */
    private static final EntityDataAccessor<Integer> RIVAL =
            SynchedEntityData.defineId(BeamNpcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CHARGING =
            SynchedEntityData.defineId(BeamNpcEntity.class, EntityDataSerializers.INT);
    /**
     * Distance the wall has crawled along the beam; -1 hides it, 0 starts it at the muzzle.
     */
    private static final EntityDataAccessor<Float> FRONT =
            SynchedEntityData.defineId(BeamNpcEntity.class, EntityDataSerializers.FLOAT);

    public static final double SHOT_RANGE = 24;
    public static final double SHOT_AIM = 25;         // degrees
    public static final double SHOT_SPEED = 4;        // blocks/tick the wall crawls along the beam
    public static final int CHARGE = 10;              // ticks to focus before it lances out
    public static final int SHOT_COOLDOWN = 60;
    private static final int SHOT_RUN_ON = 12;        // ticks the wall holds on a player before stopping
    /**
     * Precomputed so blocker() compares a dot product against it instead of an angle per player.
     */
    private static final double SHOT_COS = Math.cos(Math.toRadians(SHOT_AIM));

    // tuning
    private static final double AXE_SIGHT = 24;   // how far it answers an axe throw
    private static final double NOTICE = 16;       // free tracking range
    private static final double AIMED = 48;        // how far a held crosshair counts as "on it"
    private static final int REST = 20;            // beam break before the next duel
    private static final int RUN_ON = 20;         // tracking kept alive after a duel ends

    // ---- state ----
    private Skill skill = Skill.EVEN;
    private float power;                 // power it puts on the beam
    private int suitRank;
    private int worthiness;
    private int runOn;
    private boolean firing;
    private boolean track;

    /**
     * Gates new duels through duelReady(); set after a duel ends or is lost.
     */
    private long readyAt;                // world time it may next start a duel
    // bot pacing state (per phase)
    private int botPhase = -1;
    private int botAge, nextAt;
    private float credit;
    private float pace = 1;
    private Player shotTarget;           // the player it has focused
    private int charge;                  // wind-up countdown
    private int shotRun;                 // ticks the wall holds after first contact
    private boolean shooting;            // the wall is crawling
    private boolean contacted;           // the front reached the shielder
    private long contactAt;
    /**
     * Separate from readyAt so a finished duel and a finished shot each enforce their own pause.
     */
    private long shotReadyAt;            // world time it may start another wind-up

    public BeamNpcEntity(EntityType<? extends BeamNpcEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        // it never moves and shrugs off knockback
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.MOVEMENT_SPEED, 0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(BEAM, 0);
        builder.define(RIVAL, -1);
        builder.define(CHARGING, 0);
        builder.define(FRONT, -1f);
    }

    public Skill skill() { return skill; }

    public void setSkill(Skill s) { this.skill = s == null ? Skill.EVEN : s; }

    // ---- rendering / animation feeds ----
    public int beam() { return entityData.get(BEAM); }
    public int charging() { return entityData.get(CHARGING); }
    public float front() { return entityData.get(FRONT); }

    public Entity rival() {
        int id = entityData.get(RIVAL);
        return id < 0 ? null : level().getEntity(id);
    }

    // ---- AI ----
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;

        // un-movable: keep position, still obey gravity only
        Vec3 v = getDeltaMovement();
        // Horizontal motion and upward motion are zeroed every tick; only falling survives.
        setDeltaMovement(0, Math.min(0, v.y), 0);

        // While dueling nothing else runs: no shots, no axe answers, no watcher turning.
        if (firing) {
            Entity rival = rival();
            // After a win the beam is held for runOn ticks, then dropped without touching readyAt,
            // which duelOver already set.
            if (runOn > 0) {
                if (rival != null) face(rival.getEyePosition(), 1f);
                if (--runOn <= 0) stopBeam();
            } else if (!BeamDuels.dueling(this)) {
                // the duel is gone without the finish hooks
                stopBeam();
                // The duel vanished without duelOver, so the rest that duelOver would have set is
                // applied here.
                readyAt = level().getGameTime() + REST;
            } else if (track && rival != null) {
                face(rival.getEyePosition(), 1f);
            }
            return;
        }

        // ---- single-shot beam ----
        if (charge > 0 || shooting) { shotTick(); return; }

        if (BeamDuels.answerAxe(this, AXE_SIGHT)) return; // it is answering: stand still and fight

        // a player guarding with a shield is the target; checked every other tick
        if (tickCount % 2 == 0 && duelReady() && level().getGameTime() >= shotReadyAt) {
            Player blocker = blocker();
            if (blocker != null) { windUp(blocker); return; }
        }
        // otherwise turn toward the nearest watching player
        if (tickCount % 2 == 0) {
            Player watcher = watcher();
            if (watcher != null) face(watcher.getEyePosition(), 0.35f);
        }
    }

    /** Nearest player to turn toward. Prefers whoever is aiming at it within {@link #AIMED}. */
    private Player watcher() {
        Player best = null;
        double best_score = Double.MAX_VALUE;
        for (Player p : level().players()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            double d2 = p.distanceToSqr(this);
            // 16 * 16 * 9 is 48 squared, matching AIMED.
            if (d2 > NOTICE * NOTICE * 9) continue; // within 48
            Vec3 eye = p.getEyePosition();
            boolean aimed = getBoundingBox().inflate(0.5)
                    .clip(eye, eye.add(p.getLookAngle().scale(AIMED))).isPresent();
            if (!aimed && d2 > NOTICE * NOTICE) continue; // within 16
            // Subtracting 1e7 puts every aiming player ahead of every merely nearby one, since d2
            // never exceeds 48 squared here.
            double score = aimed ? d2 - 1e7 : d2;
            if (score < best_score) { best_score = score; best = p; }
        }
        return best;
    }

    /** The nearest guarding shielder within {@link #SHOT_RANGE} that it could stare down. */
    private Player blocker() {
        Player best = null;
        // Starting the best distance at the range limit makes the range check and the nearest
        // search one comparison.
        double bestD = SHOT_RANGE * SHOT_RANGE;
        Vec3 centre = getBoundingBox().getCenter();
        for (Player p : level().players()) {
            if (!p.isAlive() || p.isSpectator() || !ShieldDefence.guarding(p)) continue;
            if (BeamDuels.dueling(p)) continue;
            double d2 = p.distanceToSqr(this);
            if (d2 > bestD) continue;
            Vec3 to = centre.subtract(p.getEyePosition());
            // A player standing at the centre has no direction to compare, and normalize would be
            // undefined.
            if (to.lengthSqr() < 1e-4) continue;
            // The player must look at it within SHOT_AIM degrees to count as staring it down.
            if (p.getLookAngle().dot(to.normalize()) < SHOT_COS) continue;
            if (!hasLineOfSight(p)) continue;
            bestD = d2;
            best = p;
        }
        return best;
    }

    private void windUp(Player target) {
        shotTarget = target;
        charge = CHARGE;
        shooting = false;
        // CHARGING counts down from CHARGE on clients for the wind-up animation.
        entityData.set(CHARGING, CHARGE);
        entityData.set(RIVAL, target.getId());
        face(target.getEyePosition(), 1f);
        level().playSound(null, getX(), getEyeY(), getZ(),
                ModSounds.SUIT_BEAM_CHARGE.get(), SoundSource.NEUTRAL, 1f, 1.1f);
    }

    /** Right-arm muzzle: body right, a little below eye height. */
    private Vec3 muzzle() {
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        // Perpendicular to the body yaw in Minecraft's yaw convention, giving the right side.
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        return getEyePosition().subtract(0, 0.3, 0).add(right.scale(0.36)).add(getLookAngle().scale(0.75));
    }

    private boolean targetLost(Player t) {
        return t == null || !t.isAlive() || t.isSpectator() || t.level() != level()
                || t.distanceToSqr(this) > 1024.0;
    }

    private void shotTick() {
        Player t = shotTarget;
        final long now = level().getGameTime();
        // Losing the target rests for REST ticks, not the full SHOT_COOLDOWN.
        if (targetLost(t)) { endShot(REST); return; } // escaped mid-charge: nothing spent but time
        face(t.getEyePosition(), 1f);

        ServerLevel sl = level() instanceof ServerLevel s ? s : null;

        if (charge > 0) {
            charge--;
            entityData.set(CHARGING, charge);
            if (sl != null) {
                Vec3 m = muzzle();
                sl.sendParticles(ParticleTypes.END_ROD,
                        m.x, m.y, m.z, 2, 0.35, 0.35, 0.35, -0.06);
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        m.x, m.y, m.z, 1, 0.1, 0.1, 0.1, 0.05);
            }
            // The last wind-up tick fires, so the wall first moves on the next tick.
            if (charge <= 0) fire(t);
            return;
        }

        // crawling along the beam to the target
        Vec3 from = muzzle();
        Vec3 face = ShieldDefence.face(t);
        double dist = from.distanceTo(face);

        if (!contacted) {
            float front = entityData.get(FRONT) + (float) SHOT_SPEED;
            entityData.set(FRONT, front);
            // The wall counts as arrived once within half a block of the shield face.
            if (front + 0.5f < dist) return;

            // the front reaches the shielder
            contacted = true;
            contactAt = now;
            entityData.set(FRONT, -1f);
            // True means the shot was ended or handed to a duel; shotTick must not touch it again.
            if (contact(t, face, now)) return;          // parried, or a clash took over
            if (!shooting) return;                      // the clash stopped it
        } else if (shotRun > 0) {
            // it holds on the target for a while
            if (now - contactAt <= 2 && ShieldDefence.parriesContact(t, contactAt)
                    && ShieldDefence.facing(t, getEyePosition())) {
                parried(t, face);                       // the shield turns the wall back at it
                return;
            }
            if (sl != null && shotRun % 3 == 0) { // grinding on the shield or the body
                boolean blocked = ShieldDefence.raised(t) && ShieldDefence.facing(t, getEyePosition());
                Vec3 at = blocked ? face : t.getBoundingBox().getCenter();
                sl.sendParticles(blocked ? ParticleTypes.ELECTRIC_SPARK
                                : ParticleTypes.SMOKE,
                        at.x, at.y, at.z, 4, 0.15, 0.15, 0.15, 0.08);
            }
            // shotRun is only set by contact(), so this branch runs only after a non-clash
            // contact.
            if (--shotRun <= 0) endShot(SHOT_COOLDOWN);
        }
    }

    /** Picks the beam's power when it fires: worthy targets get beam kind 1 scaled by their
     *  worthiness; others get beam kind 4 matched to their shield power. */
    private void fire(Player t) {
        float shield = BeamDuels.shieldPower(t);
        int w = Math.max(0, Worthiness.get(t));
        int kind;
        if (w > 0) {
            kind = 1;
            // A worthiness of 5 gives power 105.
            power = 100 + w;
            suitRank = 0;
            worthiness = w;
        } else {
            kind = 4;
            power = shield;
            // A shield power of 2600 gives rank round(2500 / 1000) = 3; anything at or below 1600
            // clamps to 1.
            suitRank = Math.max(1, Math.round((shield - 100) / 1000f));
            worthiness = 0;
        }
        shooting = true;
        contacted = false;
        shotRun = 0;
        entityData.set(BEAM, kind);
        entityData.set(RIVAL, t.getId());
        entityData.set(FRONT, 0f);
        level().playSound(null, getX(), getEyeY(), getZ(),
                ModSounds.SUIT_BEAM_START.get(), SoundSource.NEUTRAL, 1.2f, 1.15f);
    }

    /** The front just reached the target. A raised shield decides who hits whom. */
    private boolean contact(Player t, Vec3 face, long now) {
        boolean facing = ShieldDefence.facing(t, getEyePosition());
        if (facing && ShieldDefence.parriesContact(t, now)) { parried(t, face); return true; }

        // firing is set before npcShieldClash so the engine sees it as already firing; it is
        // restored if the clash is refused.
        if (facing && ShieldDefence.guarding(t) && t instanceof ServerPlayer sp) {
            // a guard catches the beam: hand it to the duel engine as a shield clash
            boolean was = firing;
            firing = true;
            track = true;
            runOn = 0;
            botPhase = -1;
            // On a clash the shot state is cleared by hand instead of endShot, which would drop
            // the beam and rival the duel now uses.
            if (BeamDuels.npcShieldClash(this, sp, face)) {
                shooting = false;
                charge = 0;
                shotTarget = null;
                return true;
            }
            firing = was;
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        face.x, face.y, face.z, 10, 0.2, 0.2, 0.2, 0.3);
                sl.playSound(null, face.x, face.y, face.z,
                        VibraniumShields.DEFLECT.get(), SoundSource.PLAYERS, 1f, 1f);
            }
            // show the shielder that the hit was blocked
            ParryMarker.show(sp, 1);
        } else if (level() instanceof ServerLevel sl) {
            Vec3 c = t.getBoundingBox().getCenter();
            sl.sendParticles(ParticleTypes.SMOKE,
                    c.x, c.y, c.z, 8, 0.25, 0.4, 0.25, 0.02);
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.NEUTRAL, 0.5f, 1.6f);
        }
        // Reached for both a blocked and an unblocked hit: the wall then holds SHOT_RUN_ON ticks.
        shotRun = SHOT_RUN_ON;
        return false;
    }

    /** The shield turned the wall back at the shooter. */
    private void parried(Player t, Vec3 face) {
        if (level() instanceof ServerLevel sl) {
            Vec3 aim = getBoundingBox().getCenter();
            ShieldDefence.deflect(sl, t, face, face.subtract(muzzle()),
                    20.0f, true, aim);
            ShieldParry.show(sl, t, true);
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    aim.x, aim.y, aim.z, 16, 0.3, 0.5, 0.3, 0.4);
            sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                    aim.x, aim.y, aim.z, 6, 0.2, 0.4, 0.2, 0.02);
            sl.playSound(null, getX(), getEyeY(), getZ(), SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.NEUTRAL, 0.8f, 1.2f);
        }
        if (t instanceof ServerPlayer sp) {
            ParryMarker.show(sp, 0);
        }
        // A parry always costs the full SHOT_COOLDOWN.
        endShot(SHOT_COOLDOWN);
    }

    private void endShot(int rest) {
        // The stop sound plays only if the wall actually fired, not for an aborted wind-up.
        if (shooting) level().playSound(null, getX(), getEyeY(), getZ(),
                ModSounds.SUIT_BEAM_STOP.get(), SoundSource.NEUTRAL, 0.9f, 1.2f);
        shooting = false;
        contacted = false;
        charge = 0;
        shotRun = 0;
        shotTarget = null;
        shotReadyAt = level().getGameTime() + rest;
        entityData.set(CHARGING, 0);
        entityData.set(FRONT, -1f);
        entityData.set(BEAM, 0);
        entityData.set(RIVAL, -1);
    }

    private void face(Vec3 at, float turn) {
        Vec3 d = at.subtract(getEyePosition());
        if (d.lengthSqr() < 1e-4) return;
        // Minus 90 converts atan2's angle from +X into Minecraft yaw, where 0 faces +Z.
        float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f;
        float pitch = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
        // turn >= 1 snaps straight at the target; smaller values ease toward it
        float y = turn >= 1f ? yaw : Mth.rotLerp(turn, getYRot(), yaw);
        setYRot(y);
        setXRot(turn >= 1f ? pitch : Mth.lerp(turn, getXRot(), pitch));
        setYHeadRot(y);
        yBodyRot = y;
    }

    // ---- duel participation ----
    @Override
    public boolean duelReady() {
        return isAlive() && !firing && charge <= 0 && !shooting && level().getGameTime() >= readyAt;
    }

    @Override
    public void duelAnswer(LivingEntity rival, Vec3 aim, boolean track, int beam,
                           float clashPower, int suitRank, int worthiness) {
        // The duel engine supplies power, rank and worthiness, replacing whatever fire() last set.
        this.power = clashPower;
        this.suitRank = suitRank;
        this.worthiness = worthiness;
        this.track = track;
        firing = true;
        runOn = 0;
        botPhase = -1;
        face(aim, 1f);
        entityData.set(BEAM, beam);
        entityData.set(RIVAL, rival.getId());
        level().playSound(null, getX(), getEyeY(), getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.NEUTRAL, 1.2f, 1.5f);
    }

    @Override
    public boolean duelFiring() { return firing && runOn <= 0; }

    @Override
    public float duelPower() { return power; }

    @Override
    public int duelSuitRank() { return suitRank; }

    @Override
    public int duelWorthiness() { return worthiness; }

    @Override
    public int duelPress(int phase, int key, int age, RandomSource random) {
        // A negative key means nothing to press.
        if (key < 0) return -1;
        // A lower age than last time also means a new phase even when the phase number repeats.
        if (phase != botPhase || age < botAge) { // new phase: reset the pacing clock
            botPhase = phase;
            credit = 0;
            pace = 0.85f + 0.3f * random.nextFloat();
            // Phase 0 reacts in half the time; jitter is -2 to +2 ticks, so it can already be due
            // at age 0.
            nextAt = (phase == 0 ? skill.reaction / 2 : skill.reaction) + random.nextInt(5) - 2;
        }
        botAge = age;
        if (age < nextAt) return -1;

        if (phase == 0) { // steady presses per second
            // Fractional credit carries over, so the average rate holds exactly.
            credit += skill.rate * pace / 20f;
            if (credit < 1) return -1;
            credit -= 1;
        } else {          // a press every perKey ticks, jittered
            // The gap is perKey - 1 to perKey + 1 ticks, never below 1.
            nextAt = age + Math.max(1, skill.perKey + random.nextInt(3) - 1);
        }
        // (key + 1..3) % 4 always lands on a different key of the four.
        return random.nextFloat() < skill.accuracy ? key : (key + 1 + random.nextInt(3)) % 4;
    }

    @Override
    public void duelOver(int outcome, int brokenTicks) {
        final long now = level().getGameTime();
        // Max keeps a longer pending cooldown from being shortened.
        shotReadyAt = Math.max(shotReadyAt, now + SHOT_COOLDOWN);
        if (outcome == 1) { // it won: keep the beam and the focus for a while
            runOn = RUN_ON;
            // The rest counts from after the hold ends.
            readyAt = now + REST + RUN_ON;
            return;
        }
        // Outcomes 2 and 3 mean its beam was broken; other non-win outcomes rest REST ticks.
        boolean broken = outcome == 2 || outcome == 3;
        stopBeam();
        readyAt = now + (broken ? brokenTicks : REST);
        if (broken && level() instanceof ServerLevel sl) {
            Vec3 at = getEyePosition().subtract(0, 0.4, 0);
            sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                    at.x, at.y, at.z, 8, 0.2, 0.2, 0.2, 0.02);
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    at.x, at.y, at.z, 12, 0.25, 0.25, 0.25, 0.3);
            sl.playSound(null, getX(), getEyeY(), getZ(), SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.NEUTRAL, 0.8f, 1.2f);
        }
    }

    private void stopBeam() {
        if (firing) level().playSound(null, getX(), getEyeY(), getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.NEUTRAL, 1f, 1.6f);
        firing = false;
        runOn = 0;
        entityData.set(BEAM, 0);
        entityData.set(RIVAL, -1);
    }

    // ---- immovable / hardened ----
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // only damage that bypasses invulnerability hurts it
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);
        // a sneaking creative player can remove it by hitting it
        if (!level().isClientSide && source.getDirectEntity() instanceof Player p && p.isCreative()
                && p.isShiftKeyDown()) {
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.POOF,
                        getX(), getY() + 1, getZ(), 12, 0.3, 0.6, 0.3, 0.02);
            }
            playSound(SoundEvents.ARMOR_STAND_BREAK, 1f, 1f);
            discard();
            return true;
        }
        // Returning false tells callers no damage was taken.
        return false;
    }
    @Override public void knockback(double strength, double x, double z) { }
    @Override public boolean isPushable() { return false; }
    @Override protected void doPush(Entity entity) { }
    @Override public boolean isPushedByFluid() { return false; }
    @Override public boolean canBeAffected(MobEffectInstance effect) { return false; }
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    @Override public boolean shouldShowName() { return true; }

    // ---- persistence ----
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("BeamSkill", skill.id());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Older saves without the key keep the current skill.
        if (tag.contains("BeamSkill")) skill = Skill.of(tag.getString("BeamSkill"));
    }
}
