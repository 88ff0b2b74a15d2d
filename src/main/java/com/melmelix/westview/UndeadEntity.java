/*
 * Base for monsters with a boss bar that either emerge under a WandaEntity owner or are summoned
 * free, then hunt players. Each server AI step (customServerAiStep) updates the bar from health,
 * crumbles the entity if it has no owner and is not free, and counts down the cast timer. It then
 * plays the emergence glide while that countdown runs, and otherwise picks a target, moves, and
 * calls the subclass's fight. Emergence ticks, rift spot, beam target, colour and style, cast and
 * faint travel to clients as synced entity data for the renderer and HUD. These entities are never
 * saved with their chunk, so owner and hunt state live only in memory.
 */
package com.melmelix.westview;

import com.melmelix.ability.stone.soul.BoundEchoes;
import com.melmelix.boss.MagicOrbEntity;
import com.melmelix.bossfight.BossNames;
import com.melmelix.bossfight.BossSuperJump;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.npc.Summoned;
import com.melmelix.power.BeamCut;
import com.melmelix.power.Forcefield;

import java.util.UUID;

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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared base of the undead raised by {@link WandaEntity}, or summoned free.
 * Handles emergence, target selection, movement, beams, bolts and the boss bar;
 * subclasses supply the fight itself.
 */
public abstract class UndeadEntity extends Monster {

    /**
     * Length of emergence in ticks; emergeTick divides by it to get how far along the glide the
     * body is.
     */
    public static final int EMERGE = 50;
    public static final float POWER = 0.5f;

    /**
     * Values for the synced beam style; new entities start with BEAM_STRAIGHT.
     */
    public static final int BEAM_STRAIGHT = 0;
    public static final int BEAM_TENDRIL = 1;

    private static final EntityDataAccessor<Integer> EMERGE_T =
            SynchedEntityData.defineId(UndeadEntity.class, EntityDataSerializers.INT);
    /**
     * Rift location shown during emergence; raise sets it 26 blocks above the arrival point for
     * sky arrivals.
     */
    private static final EntityDataAccessor<Vector3f> SPOT =
            SynchedEntityData.defineId(UndeadEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Entity id of the beam's target, so clients can resolve it; -1 means no beam.
     */
    private static final EntityDataAccessor<Integer> BEAM =
            SynchedEntityData.defineId(UndeadEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BEAM_RGB =
            SynchedEntityData.defineId(UndeadEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BEAM_STYLE =
            SynchedEntityData.defineId(UndeadEntity.class, EntityDataSerializers.INT);
    /** Ticks remaining of a held cast. Zero means not casting. */
    private static final EntityDataAccessor<Integer> CAST =
            SynchedEntityData.defineId(UndeadEntity.class, EntityDataSerializers.INT);
    /** Whether this one is shown fainted. */
    private static final EntityDataAccessor<Boolean> FAINT =
            SynchedEntityData.defineId(UndeadEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Progress is reset from health every AI step; viewers are added and removed as they start and
     * stop tracking this entity.
     */
    protected final ServerBossEvent bossBar;

    /**
     * UUID of the owning WandaEntity, resolved again on each owner() call; stays null for free
     * ones.
     */
    private UUID owner;
    /**
     * Consecutive AI steps without a live owner; reset to zero whenever the owner is found.
     */
    private int orphan;
    /**
     * Endpoints of the emergence glide, both set by raise.
     */
    private Vec3 emergeFrom = Vec3.ZERO;
    private Vec3 emergeTo = Vec3.ZERO;
    /**
     * Orbit angle in radians for flyers; it only grows and is fed to sin and cos.
     */
    private float orbit;
    /** Who this one is hunting. */
    private UUID quarry;
    /**
     * Squared distance to the quarry from the current target() scan; only read in the same scan
     * that set it.
     */
    private double heldD;

    /**
     * Flyers get a hovering FlyingMoveControl and no gravity. Persistence is required so the
     * entity never despawns on its own.
     */
    protected UndeadEntity(EntityType<? extends UndeadEntity> type, Level level,
                           BossEvent.BossBarColor color) {
        super(type, level);
        if (flies()) {
            this.moveControl = new FlyingMoveControl(this, 20, true);
            setNoGravity(true);
        }
        this.bossBar = new TintedBossEvent(
                Component.translatable(type.getDescriptionId()),
                color, BossEvent.BossBarOverlay.NOTCHED_10)
                .palette(BossNames.P_UNDEAD);
        setPersistenceRequired();
        this.xpReward = 40;
    }

    /**
     * Every undead starts at 300 max health, which raise and summonFree then replace. Flying speed
     * is 90% of ground speed, e.g. 0.3 gives 0.27. Knockback resistance 1.0 means knockback has no
     * effect.
     */
    protected static AttributeSupplier.Builder undead(double damage, double speed, double armour) {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 300)
                .add(Attributes.ATTACK_DAMAGE, damage)
                .add(Attributes.MOVEMENT_SPEED, speed)
                .add(Attributes.FLYING_SPEED, speed * 0.9)
                .add(Attributes.ARMOR, armour)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64);
    }

    /**
     * Decides navigation, move control, gravity and which branch of move runs.
     */
    protected abstract boolean flies();

    /** True for one that is lowered in from above rather than rising out of
     *  the ground. */
    public boolean fromSky() {
        return false;
    }

    /** How far this one wants to keep from the challenger. */
    protected abstract double keepAway();

    /** Perched this far above the challenger's feet, not the floor. */
    protected double hoverHeight() {
        return 1.0;
    }

    /** One beat of this one's fight, called each AI step while it has a target. */
    protected abstract void fight(Player target);

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Mob's constructor calls this before the subclass constructor body runs, so flies() must
        // not depend on fields that body sets.
        if (!flies()) return super.createNavigation(level);
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        return nav;
    }

    @Override
    protected void registerGoals() {
        // Only a float goal; movement and fighting run in customServerAiStep.
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    // --- SynchedEntityData --------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults: no beam (-1), white colour, straight style, no cast, not fainted.
        super.defineSynchedData(builder);
        builder.define(EMERGE_T, 0);
        builder.define(SPOT, new Vector3f());
        builder.define(BEAM, -1);
        builder.define(BEAM_RGB, 0xFFFFFF);
        builder.define(BEAM_STYLE, BEAM_STRAIGHT);
        builder.define(CAST, 0);
        builder.define(FAINT, false);
    }

    // --- Rising and returning ----------------------------------------------

    public void raise(WandaEntity wanda, float health, Vec3 at) {
        // The owner must be a live WandaEntity in the zombie stage, or the next AI steps count
        // this one as orphaned.
        this.owner = wanda.getUUID();
        AttributeInstance inst = getAttribute(Attributes.MAX_HEALTH);
        // Health has a floor of 20, so raise(w, 12, at) still gives 20 max health, and the entity
        // is then fully healed.
        if (inst != null) inst.setBaseValue(Math.max(20, health));
        super.setHealth(getMaxHealth());
        this.emergeTo = at;
        // Ground risers start below the spot by their own height plus 0.6, e.g. at y 64 with
        // height 2 they start at 61.4. Sky arrivals start 26 blocks up, at 90.
        Vec3 below = fromSky() ? at.add(0, 26, 0) : at.add(0, -getBbHeight() - 0.6, 0);
        this.emergeFrom = below;
        moveTo(below.x, below.y, below.z, getYRot(), 0);
        // noPhysics lets the body pass through blocks while it glides; emergeTick restores physics
        // on the last tick.
        this.noPhysics = true;
        setNoGravity(true);
        // Starts the countdown that customServerAiStep reads to divert into emergeTick.
        entityData.set(EMERGE_T, EMERGE);
        entityData.set(SPOT, new Vector3f((float) at.x, (float) (fromSky() ? at.y + 26 : at.y), (float) at.z));
        bossBar.setProgress(1f);
    }

    // --- Free-will ----------------------------------------------------------

    /** Not bound to an owner. */
    public boolean free() {
        return Summoned.free(this);
    }

    /** Marks this one free and restores full health, skipping emergence. */
    public void summonFree(float health) {
        // Being free keeps customServerAiStep from crumbling it despite having no owner.
        Summoned.markFree(this);
        AttributeInstance inst = getAttribute(Attributes.MAX_HEALTH);
        if (inst != null) inst.setBaseValue(Math.max(20, health));
        super.setHealth(getMaxHealth());
        // Zero emergence ticks means the next AI step goes straight to hunting. Gravity is set
        // from flies(), undoing any state left by raise.
        entityData.set(EMERGE_T, 0);
        setNoGravity(flies());
        bossBar.setProgress(1f);
        bossBar.setVisible(true);
    }

    public boolean ownedBy(WandaEntity w) {
        // False when either side is missing; compares by UUID only.
        return owner != null && w != null && owner.equals(w.getUUID());
    }

    protected Vec3 huntCentre() {
        // A free one centres the hunt on itself, so the 80-block player filter and the 30-block
        // leash move with it.
        if (free()) return position();
        var w = owner();
        // An owned one centres on Wanda if she is free, otherwise on the realm centre, including
        // when owner() finds no live owner.
        return w != null && w.free() ? w.position() : WestviewRealm.CENTRE;
    }

    // --- Read by model, renderer, and HUD -----------------------------------

    /** Ticks left of emergence, counting down from {@link #EMERGE}; zero once risen. */
    public int emerging() {
        return entityData.get(EMERGE_T);
    }

    public Vec3 riftSpot() {
        // Converts the synced float vector back to a Vec3.
        Vector3f v = entityData.get(SPOT);
        return new Vec3(v.x, v.y, v.z);
    }

    /** The target entity id, or -1. */
    public int beamTarget() {
        return entityData.get(BEAM);
    }

    public int beamColor() {
        return entityData.get(BEAM_RGB);
    }

    public int beamStyle() {
        return entityData.get(BEAM_STYLE);
    }

    public boolean casting() {
        // True while the counter set by cast is positive; each AI step lowers it by one, so
        // cast(20) lasts 20 steps.
        return entityData.get(CAST) > 0;
    }

    public boolean faint() {
        return entityData.get(FAINT);
    }

    protected void setFaint(boolean faint) {
        entityData.set(FAINT, faint);
    }

    protected void cast(int ticks) {
        entityData.set(CAST, ticks);
    }

    // --- Transitions --------------------------------------------------------

    protected void beamOn(Entity at, int rgb, int style) {
        // Stores only the id, which clients look up to draw the beam; rgb is packed 0xRRGGBB.
        entityData.set(BEAM, at.getId());
        entityData.set(BEAM_RGB, rgb);
        entityData.set(BEAM_STYLE, style);
    }

    protected void beamOff() {
        entityData.set(BEAM, -1);
    }

    // --- Tick loop ----------------------------------------------------------

    private void emergeTick(int left) {
        // Only reached from customServerAiStep, so the level is a ServerLevel.
        ServerLevel level = (ServerLevel) level();
        // left runs from 50 down to 1, so k runs from 0.02 up to 1. With left 26, k is 0.5 and
        // smoothstep gives e 0.5, the glide's midpoint.
        float k = 1f - (left - 1f) / EMERGE;
        float e = k * k * (3 - 2 * k);       // smoothstep
        Vec3 p = emergeFrom.lerp(emergeTo, e);
        // Position is set directly and motion zeroed every tick, so the glide follows the curve
        // exactly.
        setPos(p);
        setDeltaMovement(Vec3.ZERO);

        Vec3 spot = riftSpot();
        if (fromSky()) {
            level.sendParticles(new DustParticleOptions(new Vector3f(0.9f, 0.05f, 0.15f), 2.5f),
                    spot.x, spot.y, spot.z, 6, 1.5, 1.5, 1.5, 0);
            level.sendParticles(ParticleTypes.PORTAL, getX(), getY() + 1, getZ(), 8, 0.5, 1.0, 0.5, 0.3);
            // Portal sound at left 45, 30 and 15.
            if (left % 15 == 0) level.playSound(null, spot.x, spot.y, spot.z,
                    SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 3f, 0.5f);
        } else {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, spot.x, spot.y + 0.2, spot.z, 4, 1.0, 0.1, 1.0, 0.02);
            level.sendParticles(ParticleTypes.SOUL, spot.x, spot.y + 0.3, spot.z, 2, 1.0, 0.2, 1.0, 0.03);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.7f, 0.02f, 0.08f), 1.8f),
                    spot.x, spot.y + 0.2, spot.z, 6, 1.2, 0.1, 1.2, 0);
            // Dirt and groan sounds at left 50, 40 and so on down to 10.
            if (left % 10 == 0) {
                level.playSound(null, spot.x, spot.y, spot.z,
                        SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 2.5f, 0.5f);
                level.playSound(null, spot.x, spot.y, spot.z,
                        SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 2f, 0.5f);
            }
        }

        // The last emergence tick restores collision and gravity before the arrival hook. The
        // caller then sets the countdown to zero.
        if (left == 1) {
            noPhysics = false;
            setNoGravity(flies());
            arrived(level);
        }
    }

    /** Burst of smoke and sound once emergence ends. */
    protected void arrived(ServerLevel level) {
        // Overridable arrival hook; the default is a burst of smoke and soul particles with two
        // sounds.
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1, getZ(), 40, 0.6, 1.0, 0.6, 0.05);
        level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1, getZ(), 20, 0.6, 1.0, 0.6, 0.05);
        level.playSound(null, getX(), getY(), getZ(),
                SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.HOSTILE, 2.5f, 0.5f);
        level.playSound(null, getX(), getY(), getZ(),
                SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 2f, 0.7f);
    }

    private WandaEntity owner() {
        // Returns null unless the owner is loaded, alive and in the zombie stage, so an owner at
        // any other stage also counts as gone.
        return owner != null && level() instanceof ServerLevel sl
                && sl.getEntity(owner) instanceof WandaEntity w
                && w.isAlive() && w.stage() == WandaEntity.STAGE_ZOMBIE ? w : null;
    }

    /** Nearest eligible player within 80 blocks of the hunt centre, preferring
     *  the one already hunted. */
    protected Player target() {
        // Skips dead, spectator and creative players. It also skips anyone beyond 80 blocks (6400
        // squared) of the hunt centre and anyone BoundEchoes spares for this entity or its owner.
        // Distances for choosing are measured from this entity, not the centre.
        Player best = null;
        Player held = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : level().players()) {
            if (!p.isAlive() || p.isSpectator() || p.isCreative()) continue;
            if (p.position().distanceToSqr(huntCentre()) > 80 * 80) continue;
            if (BoundEchoes.spares(this, p)) continue;
            if (owner() != null && BoundEchoes.spares(owner(), p)) continue;
            double d = p.distanceToSqr(this);
            if (p.getUUID().equals(quarry)) { held = p; heldD = d; }
            if (d < bestD) { bestD = d; best = p; }
        }
        // Keep the hunt once started unless someone else is much closer.
        Player pick = held != null && bestD > heldD * 0.3 ? held : best;
        // Cleared when no player is eligible, so the next hunt starts fresh.
        quarry = pick == null ? null : pick.getUUID();
        return pick;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        BossSuperJump.watch(this);
        // Runs before the orphan check, so the bar tracks health even in a step that returns
        // early.
        bossBar.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0f, 1f));

        if (owner() == null && !free()) {
            // The owner is gone: crumble after a short grace period.
            if (++orphan > 40) crumble();
            return;
        }
        orphan = 0;

        // The cast timer counts down even during emergence.
        int cast = entityData.get(CAST);
        if (cast > 0) entityData.set(CAST, cast - 1);

        int left = emerging();
        // While emerging there is no targeting, moving or fighting.
        if (left > 0) {
            emergeTick(left);
            entityData.set(EMERGE_T, left - 1);
            return;
        }

        Player target = target();
        // With nobody to hunt, the beam is cleared and pathing stops.
        if (target == null) { beamOff(); getNavigation().stop(); return; }
        setTarget(target);
        getLookControl().setLookAt(target, 30, 30);
        // Grounded ones skip this step while the boss super jump is running.
        if (!flies() && BossSuperJump.tick(this, target)) return;
        // Movement comes before fight, so subclasses act from the position set this step.
        move(target);
        fight(target);
    }

    protected void move(Player target) {
        Vec3 c = huntCentre();
        if (flies()) {
            // Orbit and keep station rather than ride the player's shadow.
            if (tickCount % 10 == 0) orbit += 0.5f + random.nextFloat() * 0.4f;
            double d = keepAway();
            // The circle of radius keepAway() around the target has a height that bobs within one
            // block of hoverHeight().
            Vec3 want = target.position().add(
                    Mth.cos(orbit) * d, hoverHeight() + Mth.sin(orbit * 0.7f), Mth.sin(orbit) * d);
            // Unless free, stay within 30 blocks of the hunt centre.
            double off = Math.hypot(want.x - c.x, want.z - c.z);
            // Example: a wanted spot 40 blocks from the centre is pulled in along the same
            // direction to 30 blocks, keeping its height.
            if (off > 30 && !free()) {
                want = new Vec3(c.x + (want.x - c.x) * 30 / off, want.y,
                        c.z + (want.z - c.z) * 30 / off);
            }
            double behind = position().distanceTo(want);
            // Faster when more than 8 blocks from the wanted spot.
            getMoveControl().setWantedPosition(want.x, want.y, want.z, behind > 8 ? 2.0 : 1.5);
            return;
        }
        // Close in without sight or range, back off when too close, otherwise hold.
        if (tickCount % 4 != 0) return;
        double d = distanceTo(target);
        // Sight here needs both range within keepAway() and line of sight.
        boolean sight = d <= keepAway() && hasLineOfSight(target);
        if (!sight) {
            getNavigation().moveTo(target, d > 12 ? 1.6 : 1.4);
        } else if (d < keepAway() * 0.5) {
            // Retreat point 4 blocks straight away from the target along the line between them.
            Vec3 away = position().add(position().subtract(target.position()).normalize().scale(4));
            getNavigation().moveTo(away.x, away.y, away.z, 1.0);
        } else {
            getNavigation().stop();
        }
    }

    /** Hurt a challenger with magic damage unless a forcefield repels it.
     *  @return whether the blow landed. */
    protected boolean strike(LivingEntity t, float damage) {
        // Only players can be shielded; other living targets always take the hit.
        if (t instanceof Player p && Forcefield.shields(p)) {
            repelled(p);
            return false;
        }
        // Ignore the target's hurt-frame invulnerability.
        t.invulnerableTime = 0;
        // Returns what hurt returns, so damage the target refuses also counts as not landed.
        return t.hurt(damageSources().indirectMagic(this, this), damage);
    }

    protected void repelled(Player target) {
        // Sound plays wherever the call runs; particles only on the server.
        level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.5f, 1.4f);
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, target.getX(), target.getY() + 1, target.getZ(),
                    12, 0.6, 0.8, 0.6, 0.02);
        }
    }

    /** Burns the target every {@code every} ticks unless something cuts the beam. */
    protected void beamBurn(LivingEntity target, int every, float damage) {
        Vec3 from = beamFrom();
        // Aims at 55% of the target's height. The check runs every call, so cutting the beam stops
        // damage at once.
        BeamCut.Cut cut = BeamCut.intercept(level(), from,
                target.position().add(0, target.getBbHeight() * 0.55, 0), this);
        if (cut != null) {
            // Sparks at the cut point every third tick.
            if (tickCount % 3 == 0 && level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.END_ROD, cut.point().x, cut.point().y, cut.point().z,
                        4, 0.2, 0.2, 0.2, 0.2);
            }
            return;
        }
        // every must be positive. With every 10 and ticks counting up by one, the burn lands once
        // per 10 ticks.
        if (tickCount % every == 0) strike(target, damage);
    }

    /** Where this one's beams leave from; the eye by default. */
    public Vec3 beamFrom() {
        // Overridable origin used by beamBurn's interception check.
        return getEyePosition();
    }

    protected void bolt(LivingEntity at, int rgb, float size, float damage, double speed) {
        // Aims 0.4 below the target's eye.
        MagicOrbEntity.shoot(this, at.getEyePosition().subtract(0, 0.4, 0), rgb, size, damage, speed);
    }

    // --- Survival -----------------------------------------------------------

    /** Entities on Wanda's side, whose damage these ignore. */
    public static boolean ally(Entity e) {
        // Matches by class or by the "melmelix_thrall" tag; hurt uses it against the entity that
        // caused the damage.
        return e instanceof WandaEntity
                || e instanceof UndeadEntity
                || e instanceof DamnedSoulEntity
                || e instanceof WitchOrbEntity
                || e.getTags().contains("melmelix_thrall");
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage tagged to bypass invulnerability skips every rule below.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurt(source, amount);
        }
        // Untouchable while emerging.
        if (emerging() > 0) return false;
        // Allies cannot hurt them.
        if (source.getEntity() != null && ally(source.getEntity())) return false;
        // Immune to falling and drowning.
        if (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypeTags.IS_DROWNING)) return false;
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        // Beam cleared after death handling so clients stop drawing it; effects play on the server
        // only.
        super.die(source);
        if (level() instanceof ServerLevel sl) {
            beamOff();
            // These go quietly: smoke and a mourning note, not an explosion.
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + getBbHeight() * 0.5, getZ(),
                    60, 0.5, getBbHeight() * 0.4, 0.5, 0.04);
            sl.sendParticles(ParticleTypes.SOUL, getX(), getY() + getBbHeight() * 0.5, getZ(),
                    30, 0.5, getBbHeight() * 0.4, 0.5, 0.06);
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.ZOMBIE_DEATH, SoundSource.HOSTILE, 2.5f, 0.5f);
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 3f, 0.6f);
        }
    }

    /**
     * Discards rather than kills, so die() and its effects do not run; remove still clears the
     * boss bar.
     */
    public void crumble() {
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1, getZ(), 30, 0.5, 0.9, 0.5, 0.03);
        }
        discard();
    }

    @Override
    public void tick() {
        // Client-only cosmetics: smoke about half of ticks, dust about one in five, both spread
        // across the body's width and height.
        super.tick();
        if (level().isClientSide) {
            // Ambient smoke and dark dust around the body.
            float h = getBbHeight();
            if (random.nextInt(2) == 0) {
                level().addParticle(ParticleTypes.SMOKE,
                        getX() + (random.nextDouble() - 0.5) * getBbWidth() * 1.4,
                        getY() + random.nextDouble() * h,
                        getZ() + (random.nextDouble() - 0.5) * getBbWidth() * 1.4,
                        0, 0.02, 0);
            }
            if (random.nextInt(5) == 0) {
                level().addParticle(new DustParticleOptions(new Vector3f(0.08f, 0.06f, 0.08f), 1.6f),
                        getX() + (random.nextDouble() - 0.5) * getBbWidth() * 1.6,
                        getY() + random.nextDouble() * h,
                        getZ() + (random.nextDouble() - 0.5) * getBbWidth() * 1.6,
                        0, 0.03, 0);
            }
        }
    }

    // --- Boss bar -----------------------------------------------------------

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Each player who starts tracking this entity sees its bar.
        bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Server side only; empties the bar before removal so no player keeps a stale bar.
        if (!level().isClientSide) bossBar.removeAllPlayers();
        super.remove(reason);
    }

    // --- Persistence --------------------------------------------------------

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Together with hurt's fall check, falls never hurt these.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns by distance from players.
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        // Stays in the dimension it was raised in.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Writes only the superclass data; owner, emergence path and hunt state are never stored.
        super.addAdditionalSaveData(tag);
    }
}
