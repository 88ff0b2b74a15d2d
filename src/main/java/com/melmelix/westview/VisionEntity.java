/*
 * Runs a flying boss mob that fights either inside an arena quest or as a free summon. It
 * publishes its stage, form, variant, beam target, charge and tether state as synced entity data
 * for clients. In quest mode, customServerAiStep picks the behaviour by stage: the normal fight, a
 * frozen pause or fallen state, or a giant third stage in which the mob orbits the realm centre
 * and carries a separate stone entity. Free summons take freeFight, which adds special attacks,
 * bolts and lift-and-slam to the plain beam and melee loop. setHealth and hurt together keep
 * health above a per-stage floor and queue a pause or an ending instead of a death, while kill,
 * slay and damage that bypasses invulnerability get around those floors.
 */
package com.melmelix.westview;

import com.melmelix.boss.FlyingBoss;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.Slayable;
import com.melmelix.npc.Summoned;
import com.melmelix.npc.Talker;
import com.melmelix.power.BeamCut;
import com.melmelix.power.Forcefield;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.soulstone.forms.SoulForm;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class VisionEntity extends FlyingBoss implements Talker, Slayable {
    /**
     * TRANSFORM_TICKS is the value written into FORM on summon or quest switch, and tick strips a
     * cape only while form() is below it. The STAGE_* values are compared against the synced STAGE
     * field.
     */
    public static final int MIND_YELLOW = 0xFFD62E, TRANSFORM_TICKS = 50, STAGE_FIGHT = 0, STAGE_PAUSE = 1, STAGE_FALLEN = 3;
    public static final float GIANT_SCALE = 16;
    /**
     * Divisor in ultCharge: ULT at 220 with partial 0 gives 220 / 440 = 0.5.
     */
    public static final int ULT_CHARGE = 440;
    public static final int BLAST_SHOW = 50, BLAST_HIT = 6;

    public static final float BLAST_RADIUS = 46;

    public static final int VISION_CAPE = 0xC8961E;
    public static final int STAGE_THIRD = 5;
    /**
     * Variant indices, used directly as row numbers into GLOW, HOT, DEEP and BOLT; variant()
     * clamps to this range, so the lookups stay in bounds.
     */
    public static final int NORMAL = 0, WHITE = 1, ULTRON = 2;
    /**
     * Share of full max health used as the third-stage health cap and as the max-health cut for
     * non-normal free summons: 360 * 0.75 = 270.
     */
    public static final float THIRD_SHARE = 0.75f;
    public static final float WHITE_POWER = 1.3f, ULTRON_POWER = 1.35f;
    /**
     * RGB rows in 0..1, one per variant; dust() turns the current row into a particle colour.
     */
    private static final float[][] GLOW = {{1f, 0.84f, 0.18f}, {0.35f, 0.7f, 1f}, {1f, 0.4f, 0.1f}};
    private static final float[][] HOT = {{1f, 0.98f, 0.75f}, {0.86f, 0.95f, 1f}, {1f, 0.86f, 0.62f}};
    private static final float[][] DEEP = {{1f, 0.75f, 0.15f}, {0.2f, 0.55f, 1f}, {1f, 0.3f, 0.05f}};
    /**
     * Packed RGB bolt colour per variant, handed to the orb when it is shot.
     */
    private static final int[] BOLT = {0xFFD23C, 0x5AB4FF, 0xFF6A1E};

    /**
     * Entity id of the current beam target, or -1 when no beam is drawn; every path that stops
     * beaming writes -1 back.
     */
    protected static final EntityDataAccessor<Integer> BEAM = SynchedEntityData.defineId(VisionEntity.class, EntityDataSerializers.INT);
    /**
     * FORM below zero means human(); summonFree and questBody set it to TRANSFORM_TICKS.
     */
    protected static final EntityDataAccessor<Integer> FORM = SynchedEntityData.defineId(VisionEntity.class, EntityDataSerializers.INT);
    protected static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.defineId(VisionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PAUSE_T = SynchedEntityData.defineId(VisionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FALL_T = SynchedEntityData.defineId(VisionEntity.class, EntityDataSerializers.INT);
    protected static final EntityDataAccessor<Boolean> STUNNED = SynchedEntityData.defineId(VisionEntity.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Boolean> CHARGING = SynchedEntityData.defineId(VisionEntity.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Integer> ULT = SynchedEntityData.defineId(VisionEntity.class, EntityDataSerializers.INT);
    protected static final EntityDataAccessor<Integer> BLAST = SynchedEntityData.defineId(VisionEntity.class, EntityDataSerializers.INT);
    /**
     * Synced compound tag, empty by default, read and replaced only through tethers() and
     * setTethers().
     */
    private static final EntityDataAccessor<net.minecraft.nbt.CompoundTag> TETHER =
            SynchedEntityData.defineId(VisionEntity.class, EntityDataSerializers.COMPOUND_TAG);
    protected static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.defineId(VisionEntity.class,
            EntityDataSerializers.INT);
    protected static final EntityDataAccessor<Integer> SWEEP = SynchedEntityData.defineId(VisionEntity.class, EntityDataSerializers.INT);
    /**
     * The arsenal is ticked from freeFight and giant, and it can hold back health loss through
     * hold() in setHealth.
     */
    protected final UltronArsenal arsenal = new UltronArsenal(this);
    /**
     * All timers except attackCooldown are absolute tickCount values; attackCooldown counts down
     * once per fight call. The first phase shift is due at tick 200 and the first beam at tick
     * 100.
     */
    private int intangibleUntil, nextPhase = 200, beamUntil, nextBeam = 100, attackCooldown;
    private enum Attack { NONE, BEAM, LIFT, HEX, THROW }
    /**
     * attackT counts calls since the current attack began, nextAttack counts down once per
     * attacks() call while idle, and nextBolt is an absolute tick.
     */
    private Attack attack = Attack.NONE; private int attackT, nextAttack = 80, nextBolt;
    /**
     * UUID of the player the great beam follows; it is looked up as a player each tick.
     */
    private java.util.UUID beamOn;
    /**
     * angle is the orbit position in radians around the realm centre during the giant stage; core
     * is the UUID of the spawned MindStoneCore.
     */
    private double angle; private java.util.UUID core;
    /**
     * Player UUID to ticks since being lifted; liftAndSlam advances the count and removes each
     * entry when its slam resolves.
     */
    private final java.util.Map<java.util.UUID, Integer> lifted = new java.util.HashMap<>();
    /**
     * Set by setHealth when third-stage health reaches 1, then consumed by hurt or the next giant
     * tick, which call endThird.
     */
    private boolean pendingEnd;

    public VisionEntity(EntityType<? extends VisionEntity> type, Level level) {
        super(type, level, Component.translatable("entity.melmelix.vision"), net.minecraft.world.BossEvent.BossBarColor.YELLOW);
        // A zero chest drop chance means the cape given in summonFree is never dropped.
        setDropChance(EquipmentSlot.CHEST, 0f);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 360).add(Attributes.ATTACK_DAMAGE, 16)
                .add(Attributes.MOVEMENT_SPEED, 0.38).add(Attributes.FLYING_SPEED, 0.34)
                .add(Attributes.ARMOR, 12).add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.FOLLOW_RANGE, 64);
    }

    /**
     * -1 is the "none" marker for BEAM, FORM, ULT, BLAST and SWEEP; readers such as ultCharge test
     * for it.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(BEAM, -1); b.define(FORM, -1); b.define(STAGE, 0); b.define(PAUSE_T, 0);
        b.define(FALL_T, 0); b.define(STUNNED, false); b.define(CHARGING, false); b.define(TETHER, new net.minecraft.nbt.CompoundTag()); b.define(ULT, -1); b.define(BLAST, -1);
        b.define(VARIANT, NORMAL);
        b.define(SWEEP, -1);
    }

    public int variant() { return net.minecraft.util.Mth.clamp(entityData.get(VARIANT), NORMAL, ULTRON); }

    public float[] glow() { return GLOW[variant()]; }
    public float[] hot() { return HOT[variant()]; }
    public float[] deep() { return DEEP[variant()]; }
    private org.joml.Vector3f dust() { float[] g = glow(); return new org.joml.Vector3f(g[0], g[1], g[2]); }
    /**
     * Damage multiplier for the beam, hex, slam and bolts: a white variant's 5-point beam tick
     * deals 5 * 1.3 = 6.5.
     */
    public float power() {
        return switch (variant()) {
            case WHITE -> WHITE_POWER;
            case ULTRON -> 1.755f;
            default -> 1f;
        };
    }

    public int sweepTicks() { return entityData.get(SWEEP); }
    public boolean sweeping() { return arsenal.sweeping(); }
    /**
     * Keeps the aim's x and z and takes the height from sweepFloor, so a free summon sweeps at its
     * last target's y and the quest sweeps at y 81.
     */
    public Vec3 sweepCentre() {
        Vec3 a = ultAim();
        return new Vec3(a.x, sweepFloor(), a.z);
    }
    public double sweepFloor() { return free() ? freeAim.y : 81.0; }
    public double sweepRadius() { return 41.5; }
    public float orbHealth() { return 130f; }

    /**
     * Does nothing when no fight is registered for this boss.
     */
    protected void enlist(Entity minion) {
        BossFights.Fight fight = BossFights.of(this);
        if (fight != null) fight.minion(minion);
    }

    public boolean giantStage() { return stage() == STAGE_THIRD; }
    private float thirdMax() { return getMaxHealth() * THIRD_SHARE; }
    public int beamTarget() { return entityData.get(BEAM); }
    public boolean intangible() { return isInvisible(); }

    /**
     * Invisibility is used only to show the intangible phase, so while intangible this returns
     * false and players still see the mob; otherwise it defers to the normal rule.
     */
    @Override
    public boolean isInvisibleTo(Player viewer) { return !intangible() && super.isInvisibleTo(viewer); }

    /**
     * Returns a fixed human-sized base box once scale passes 1.5, and the game multiplies that box
     * by the entity scale: at GIANT_SCALE 16 it becomes about 5.44 wide and 31.2 tall.
     */
    @Override protected EntityDimensions getDefaultDimensions(Pose pose) {
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        if (scale != null && scale.getValue() > 1.5) return EntityDimensions.scalable(0.34f, 1.95f).withEyeHeight(1.62f);
        return super.getDefaultDimensions(pose);
    }

    public int form() { return entityData.get(FORM); }
    public boolean human() { return form() < 0; }
    public int stage() { return entityData.get(STAGE); }
    public int pauseTicks() { return entityData.get(PAUSE_T); }
    public int fallTicks() { return entityData.get(FALL_T); }
    public boolean fallen() { return stage() == STAGE_FALLEN; }
    public boolean stunned() { return entityData.get(STUNNED); }
    public boolean charging() { return entityData.get(CHARGING); }
    public int ultTicks() { return entityData.get(ULT); }

    /**
     * Returns -1 when no ult is charging, otherwise a fraction clamped to 0..1 that is smoothed by
     * the partial tick.
     */
    public float ultCharge(float partial) {
        int t = ultTicks();
        return t < 0 ? -1f : net.minecraft.util.Mth.clamp((t + partial) / ULT_CHARGE, 0f, 1f);
    }
    public int blastTicks() { return entityData.get(BLAST); }
    public static Vec3 blastAim() { return new Vec3(WestviewRealm.CENTRE.x, 81.0, WestviewRealm.CENTRE.z); }
    public Vec3 ultAim() { return free() ? freeAim : blastAim(); }
    /**
     * Free summons don't report themselves to WestviewClientState on the client.
     */
    protected boolean feedsClientState() { return !free(); }
    public CompoundTag tethers() { return entityData.get(TETHER); }
    public void setTethers(CompoundTag tag) { entityData.set(TETHER, tag); }

    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    @Override public Component speakerName() { return Component.translatable("entity.melmelix.vision"); }
    /**
     * Leaves the scene as it is when no arena is found in this level.
     */
    @Override public void skipDialogue(ServerPlayer player) {
        WestviewArena a = WestviewArena.find(level());
        if (a != null) a.skipScene(this);
    }
    @Override public void choose(ServerPlayer player, int choice) { }

    @Override
    protected void customServerAiStep() {
        // An inactive boss falls back to the parent AI so it can idle.
        if (!isActive()) { super.customServerAiStep(); return; }
        // Pause and fallen stages pin the mob in place each tick, cancel any beam, and only turn
        // the head toward the nearest player within 64 blocks.
        if (stage() == STAGE_PAUSE || stage() == STAGE_FALLEN) {
            setDeltaMovement(Vec3.ZERO);
            getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0);
            entityData.set(BEAM, -1);
            Player near = level().getNearestPlayer(this, 64);
            if (near != null) getLookControl().setLookAt(near, 10f, 10f);
            return;
        }
        // The giant stage replaces the parent AI entirely, so neither fight nor the parent
        // movement runs.
        if (stage() == STAGE_THIRD) { giant(); return; }
        super.customServerAiStep();
    }

    /**
     * Backs off to 7 blocks while a beam window is open and closes to 1.8 otherwise;
     * preferredHeight follows the same window.
     */
    @Override protected double preferredDistance() { return beamUntil > tickCount ? 7 : 1.8; }
    @Override protected double preferredHeight() { return beamUntil > tickCount ? 3.0 : 0.6; }

    @Override
    protected void fight(Player target) {
        // Free summons take the fuller freeFight loop instead of this one.
        if (free()) { freeFight(target); return; }
        if (attackCooldown > 0) attackCooldown--;
        // Every 220 to 299 ticks the mob turns invisible and passes through blocks for 60 ticks;
        // hurt ignores all ordinary damage during that time.
        if (tickCount >= nextPhase && !intangible()) {
            setInvisible(true); noPhysics = true;
            intangibleUntil = tickCount + 60; nextPhase = tickCount + 220 + random.nextInt(80);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 2f, 0.6f);
        }
        if (intangible() && tickCount >= intangibleUntil) {
            setInvisible(false); noPhysics = false;
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.5f, 1.2f);
        }
        // A beam window lasts 40 ticks and needs line of sight both to open and on each tick it
        // fires; the next one opens 140 to 199 ticks later.
        if (tickCount >= nextBeam && hasLineOfSight(target)) {
            beamUntil = tickCount + 40; nextBeam = tickCount + 140 + random.nextInt(60);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2f, 1.6f);
        }
        if (beamUntil > tickCount && hasLineOfSight(target)) beamAt(target, 5, 5f);
        else entityData.set(BEAM, -1);
        // 12.25 is 3.5 squared, so melee lands within 3.5 blocks, at most once every 18 fight
        // calls, and never while intangible.
        if (!intangible() && attackCooldown <= 0 && distanceToSqr(target) < 12.25) {
            doHurtTarget(target); attackCooldown = 18;
        }
    }

    /**
     * Publishes the target id so clients can draw the beam, then traces from the eye to 55% of the
     * target's height. A blocking BeamCut turns the hit into particles every third tick, one for a
     * HALT and six otherwise. Unblocked, it damages every `every` ticks: a 40-tick window at every
     * 5 and damage 5 gives 8 hits, or 40 damage at power 1.
     */
    private void beamAt(net.minecraft.world.entity.Entity target, int every, float dmg) {
        entityData.set(BEAM, target.getId());
        Vec3 eye = getEyePosition();
        BeamCut.Cut cut = BeamCut.intercept(level(), eye, target.position().add(0, target.getBbHeight() * 0.55, 0), this);
        if (cut != null) {
            if (tickCount % 3 == 0 && level() instanceof ServerLevel sl)
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, cut.point().x, cut.point().y, cut.point().z,
                        cut.kind() == BeamCut.Kind.HALT ? 1 : 6, 0.2, 0.2, 0.2, 0.2);
        } else if (tickCount % every == 0 && target instanceof net.minecraft.world.entity.LivingEntity l) {
            // Clearing invulnerableTime lets each periodic tick land even though the target is
            // still in its post-hit immunity.
            l.invulnerableTime = 0; l.hurt(damageSources().indirectMagic(this, this), dmg * power());
        }
    }


    /**
     * Last known target position for a free summon, used by ultAim and sweepFloor; set to the
     * spawn position in summonFree.
     */
    private Vec3 freeAim = Vec3.ZERO;
    /**
     * Set by setHealth when fight-stage health hits the half floor. While set, hurt refuses all
     * ordinary damage until the pause is started.
     */
    private boolean pendingPause;
    /**
     * Lifts every health floor in setHealth while kill or invulnerability-bypassing damage is in
     * progress.
     */
    protected boolean mayDie;

    public void summonFree(int variant) {
        markFree();
        // Out-of-range variants are clamped, so any int is accepted.
        int v = net.minecraft.util.Mth.clamp(variant, NORMAL, ULTRON);
        entityData.set(VARIANT, v);
        entityData.set(FORM, TRANSFORM_TICKS);
        // Only the normal variant wears the yellow cape; the other two get an empty chest slot.
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST,
                v == NORMAL ? com.melmelix.item.CapeItem.dyed(ModItems.CAPE.get(), VISION_CAPE)
                : net.minecraft.world.item.ItemStack.EMPTY);
        // Non-normal variants lose a quarter of their base max health before the full heal below,
        // so the default 360 becomes 270.
        if (v != NORMAL) {
            AttributeInstance mh = getAttribute(Attributes.MAX_HEALTH);
            if (mh != null) mh.setBaseValue(mh.getBaseValue() * THIRD_SHARE);
        }
        setHealth(getMaxHealth());
        setActive(true);
        bossBar.setName(Component.translatable(v == ULTRON ? "boss.melmelix.ultron"
                : v == WHITE ? "boss.melmelix.white_vision" : "entity.melmelix.vision"));
        bossBar.setColor(v == ULTRON ? net.minecraft.world.BossEvent.BossBarColor.RED
                : v == WHITE ? net.minecraft.world.BossEvent.BossBarColor.BLUE : net.minecraft.world.BossEvent.BossBarColor.YELLOW);
        // nextAttack is counted down once per attacks() call, and nextBolt is compared against
        // tickCount.
        nextAttack = 80; nextBolt = 40;
        freeAim = position();
    }

    /**
     * Mirrors fight, but phase shifts wait for an idle attack state and come every 260 to 359
     * ticks. Beams are suppressed during a special attack or an arsenal sweep, and special attacks
     * and bolts only run once no beam window is open. Lifted players are moved every tick whatever
     * else is happening.
     */
    private void freeFight(Player target) {
        java.util.List<ServerPlayer> fighters = Summoned.fighters(this, 48);
        ServerPlayer quarry = target instanceof ServerPlayer sp ? sp : null;
        // Refreshed every call, so ultAim and the sweep follow the target's latest position.
        freeAim = target.position();
        if (attackCooldown > 0) attackCooldown--;
        if (tickCount >= nextPhase && !intangible() && attack == Attack.NONE) {
            setInvisible(true); noPhysics = true;
            intangibleUntil = tickCount + 60; nextPhase = tickCount + 260 + random.nextInt(100);
            level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, net.minecraft.sounds.SoundSource.HOSTILE, 2f, 0.6f);
        }
        if (intangible() && tickCount >= intangibleUntil) {
            setInvisible(false); noPhysics = false;
            level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE, net.minecraft.sounds.SoundSource.HOSTILE, 1.5f, 1.2f);
        }
        boolean sweeping = arsenal.sweeping();
        if (attack == Attack.NONE && !sweeping) {
            if (tickCount >= nextBeam && hasLineOfSight(target)) {
                beamUntil = tickCount + 40; nextBeam = tickCount + 160 + random.nextInt(60);
                level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, net.minecraft.sounds.SoundSource.HOSTILE, 2f, 1.6f);
            }
            if (beamUntil > tickCount && hasLineOfSight(target)) beamAt(target, 5, 5f);
            else entityData.set(BEAM, -1);
        }
        if (!intangible() && attackCooldown <= 0 && distanceToSqr(target) < 12.25) {
            doHurtTarget(target); attackCooldown = 18;
        }
        if (!sweeping && beamUntil <= tickCount) {
            attacks(fighters, quarry);
            bolts(fighters);
        }
        liftAndSlam();
        // The second argument tells the arsenal the boss is otherwise idle: no special attack and
        // no open beam window.
        arsenal.tick(fighters, attack == Attack.NONE && beamUntil <= tickCount);
    }

    /**
     * Making the mob visible and solid again here ends any intangible phase that was running when
     * the pause began.
     */
    public void pausing(int ticks) {
        entityData.set(STAGE, STAGE_PAUSE); entityData.set(PAUSE_T, ticks);
        setInvisible(false); noPhysics = false;
    }

    /**
     * Sets the giant scale, disables collision and gravity, and starts the orbit from the mob's
     * current bearing around the centre so it doesn't jump sideways. refreshDimensions is needed
     * so the hitbox picks up the new scale at once.
     */
    public void becomeGiant() {
        entityData.set(BEAM, -1);
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        if (scale != null) scale.setBaseValue(GIANT_SCALE);
        noPhysics = true; setNoGravity(true);
        angle = Math.atan2(getZ() - WestviewRealm.CENTRE.z, getX() - WestviewRealm.CENTRE.x);
        Vec3 at = MindArena.orbit(angle, tickCount);
        moveTo(at.x, at.y, at.z, getYRot(), 0);
        nextAttack = 50;
        refreshDimensions();
    }

    private ServerLevel server() { return (ServerLevel) level(); }

    /**
     * Counts alive survival and adventure players within 80 blocks of the realm centre, wherever
     * the boss itself is.
     */
    private java.util.List<ServerPlayer> fighters() {
        return server().getPlayers(p -> p.isAlive() && !p.isSpectator() && !p.isCreative()
                && p.position().distanceToSqr(WestviewRealm.CENTRE) < 80 * 80);
    }

    // Spot on the forehead where the stone sits, turned with the head pitch and scaled with the body.
    public Vec3 brow() {
        float s = getScale();
        double p = getXRot() * Mth.DEG_TO_RAD;
        // h is the brow height and d the forward offset, both rotated by the pitch: at pitch 0 and
        // scale 16 the point is about 30.0 blocks up and 4.3 blocks forward.
        double h = 0.375 * s, d = 0.26875 * s;
        Vec3 fwd = Vec3.directionFromRotation(0, yHeadRot);
        return position().add(0, 1.501 * s + (h * Math.cos(p) - d * Math.sin(p)), 0)
                .add(fwd.scale(d * Math.cos(p) + h * Math.sin(p)));
    }

    /**
     * Runs the whole third stage each server tick. It finds or spawns the stone core, binds it,
     * and moves along the orbit and faces the centre. It then aims the head and moves the stone to
     * the brow, and either ends the stage or runs the bar, arsenal, attacks, bolts and lifts.
     */
    private void giant() {
        ServerLevel level = server();
        Entity c = core == null ? null : level.getEntity(core);
        MindStoneCore stone;
        if (c instanceof MindStoneCore found) {
            stone = found;
            // A dead but still loaded core freezes the entire stage for that tick, because nothing
            // past this point runs.
            if (!stone.isAlive()) return;
        } else {
            stone = new MindStoneCore(ModEntities.MIND_STONE_CORE.get(), level);
            Vec3 b = brow(); stone.moveTo(b.x, b.y - 0.7, b.z, 0, 0);
            level.addFreshEntity(stone);
            // The UUID is kept, not the object, so the core is found again by lookup on later
            // ticks.
            core = stone.getUUID();
        }
        stone.bind(this);

        boolean still = arsenal.sweeping();
        // 0.0045 rad per tick is one full orbit in about 1396 ticks. The orbit stops while the
        // arsenal sweeps, so the sweep is aimed from a fixed spot.
        if (!still) angle += 0.0045;
        Vec3 at = MindArena.orbit(angle, tickCount);
        setPos(at.x, at.y, at.z); setDeltaMovement(Vec3.ZERO);
        getMoveControl().setWantedPosition(at.x, at.y, at.z, 0);
        // atan2 gives the math-convention angle toward the centre, and subtracting 90 degrees
        // turns it into Minecraft yaw so the body faces inward.
        float yaw = (float) (net.minecraft.util.Mth.atan2(WestviewRealm.CENTRE.z - at.z,
                WestviewRealm.CENTRE.x - at.x) * Mth.RAD_TO_DEG) - 90f;
        setYRot(yaw); yBodyRot = yaw;
        java.util.List<ServerPlayer> fighters = fighters();
        ServerPlayer target = nearest(fighters);
        if (still) {
            Vec3 aim = blastAim();
            getLookControl().setLookAt(aim.x, aim.y, aim.z, 4f, 4f);
        } else if (target != null) {
            getLookControl().setLookAt(target, 6f, 6f);
        } else yHeadRot = yaw;
        // The brow is read after the head has been aimed, so the stone follows this tick's head
        // turn.
        Vec3 b = brow();

        stone.setPos(b.x, b.y - 0.7, b.z);

        // A pendingEnd queued by damage outside hurt still ends the stage here, before any attacks
        // run.
        if (pendingEnd) { endThird(); return; }
        thirdBar();
        arsenal.tick(fighters, attack == Attack.NONE);
        if (tickCount % 4 == 0) level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(dust(), 1.4f),
                b.x, b.y - 0.4, b.z, 2, 0.5, 0.5, 0.5, 0);
        if (!arsenal.sweeping()) { attacks(fighters, target); bolts(fighters); }
        liftAndSlam();
    }

    boolean thirdStage() { return stage() == STAGE_THIRD; }

    /**
     * Hits on the stone reach the boss at 1.5 times their damage, so 10 becomes 15, and still pass
     * through hurt's third-stage checks.
     */
    boolean stoneStruck(net.minecraft.world.damagesource.DamageSource source, float amount) { return hurt(source, amount * 1.5f); }

    /**
     * Returns null for an empty list; ties keep the first player found.
     */
    private ServerPlayer nearest(java.util.List<ServerPlayer> fighters) {
        ServerPlayer best = null; double d = Double.MAX_VALUE;
        for (ServerPlayer p : fighters) { double dd = p.distanceToSqr(this); if (dd < d) { d = dd; best = p; } }
        return best;
    }

    /**
     * With no fighters it cancels the attack and releases everyone lifted. Otherwise nextAttack
     * counts down while idle, then pick chooses an attack and attackT counts the calls within it,
     * starting at 1.
     */
    private void attacks(java.util.List<ServerPlayer> fighters, ServerPlayer target) {
        if (fighters.isEmpty()) { stopAttack(); return; }
        if (attack == Attack.NONE) {
            if (--nextAttack > 0) return;
            attack = pick(); attackT = 0;
            // The great beam targets a random fighter, not necessarily the nearest one passed in.
            if (attack == Attack.BEAM && target != null) beamOn = fighters.get(random.nextInt(fighters.size())).getUUID();
            // A throw that finds no rock turns into a great beam on the given target, so the turn
            // is not wasted.
            if (attack == Attack.THROW && !throwRock(fighters.get(random.nextInt(fighters.size())))) {
                attack = Attack.BEAM; beamOn = target == null ? null : target.getUUID();
            }
        }
        attackT++;
        switch (attack) {
            case BEAM -> greatBeam();
            case LIFT -> {
                if (attackT == 1) {
                    level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.EVOKER_PREPARE_ATTACK, net.minecraft.sounds.SoundSource.HOSTILE, 4f, 0.5f);
                    // Players under a Forcefield are skipped. The others lose flight and are
                    // queued for liftAndSlam, which keeps moving them after this attack ends at
                    // 81.
                    for (ServerPlayer p : fighters) if (!Forcefield.shields(p)) {
                        com.melmelix.flight.Flight.stop(p);
                        lifted.put(p.getUUID(), 0);
                    }
                }
                if (attackT > 80) endAttack();
            }
            case HEX -> {
                if (attackT == 1) {
                    level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.ELDER_GUARDIAN_CURSE, net.minecraft.sounds.SoundSource.HOSTILE, 3f, 1.2f);
                    for (ServerPlayer p : fighters) {
                        // Blindness lasts 70 ticks, nausea 180, and slowness level II 100, plus 6
                        // * power magic damage at once.
                        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.BLINDNESS, 70, 0), this);
                        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.CONFUSION, 180, 0), this);
                        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 100, 1), this);
                        p.hurt(damageSources().indirectMagic(this, this), 6f * power());
                    }
                }
                if (attackT > 20) endAttack();
            }
            case THROW -> {
                // Together with the throw made when the attack was picked, this gives up to three
                // rocks, at attackT 14 and 28; the attack ends at 45.
                if ((attackT == 14 || attackT == 28) && !fighters.isEmpty())
                    throwRock(fighters.get(random.nextInt(fighters.size())));
                if (attackT > 44) endAttack();
            }
            default -> endAttack();
        }
    }

    private void bolts(java.util.List<ServerPlayer> fighters) {
        // Bolts pause during a great beam, so the two never fire together.
        if (fighters.isEmpty() || tickCount < nextBolt || attack == Attack.BEAM) return;
        int v = variant();
        // The delay is 16 to 27 ticks for Ultron, 20 to 31 for white, and 26 to 43 for normal.
        nextBolt = tickCount + (v == ULTRON ? 16 : v == WHITE ? 20 : 26) + random.nextInt(v == NORMAL ? 18 : 12);
        ServerPlayer at = fighters.get(random.nextInt(fighters.size()));
        Vec3 from = brow();
        // Fires 2 + variant orbs: 2 for normal, 3 for white, 4 for Ultron.
        for (int i = 0; i < 2 + v; i++) {
            // Leads the target by six ticks of its current velocity and adds jitter of up to one
            // block sideways and half a block vertically.
            Vec3 aim = at.position().add(0, 1, 0).add(at.getDeltaMovement().scale(6))
                    .add((random.nextDouble() - 0.5) * 2, (random.nextDouble() - 0.5) * 1, (random.nextDouble() - 0.5) * 2);
            com.melmelix.boss.MagicOrbEntity o = com.melmelix.boss.MagicOrbEntity.shoot(this, aim, BOLT[v], 0.9f, 9f * power(), 1.3 + 0.15 * v);
            Vec3 dir = aim.subtract(from).normalize();
            // Moves the orb 2.6 blocks out from the brow along the aim and resets its speed to 1.3
            // per tick.
            o.setPos(from.add(dir.scale(2.6))); o.setDeltaMovement(dir.scale(1.3));
        }
    }

    /**
     * With rocks left the odds are beam 30%, lift 20%, hex 20% and throw 30%. Without rocks the
     * range shrinks to 7, giving beam 3/7, lift 2/7, hex 2/7 and no throws; free summons always
     * see zero rocks.
     */
    private Attack pick() {
        boolean rocks = rocksLeft() > 0;
        float r = random.nextFloat() * (rocks ? 10 : 7);
        if (r < 3) return Attack.BEAM;
        if (r < 5) return Attack.LIFT;
        if (r < 7) return Attack.HEX;
        return Attack.THROW;
    }

    /**
     * Clears the beam and charge flags and sets the idle delay: 18 to 32 calls for Ultron, 25 to
     * 44 for white, and 35 to 59 for normal.
     */
    private void endAttack() { attack = Attack.NONE; entityData.set(BEAM, -1); entityData.set(CHARGING, false); int v = variant(); nextAttack = v == ULTRON ? 18 + random.nextInt(15) : v == WHITE ? 25 + random.nextInt(20) : 35 + random.nextInt(25); }

    private void stopAttack() {
        if (attack != Attack.NONE) endAttack();
        // Gravity is restored only for lifted players still online; all entries are dropped either
        // way.
        for (java.util.UUID id : lifted.keySet()) if (server().getPlayerByUUID(id) instanceof ServerPlayer p) p.setNoGravity(false);
        lifted.clear();
    }

    /**
     * For attackT 1 to 20 the beam only charges and deals no damage. From 21 to 85 it fires every
     * third tick for 10 * power, about 21 or 22 hits, and ends at 86 or as soon as the target is
     * gone or dead.
     */
    private void greatBeam() {
        Entity target = beamOn == null ? null : server().getPlayerByUUID(beamOn);
        if (target == null || !target.isAlive()) { endAttack(); return; }
        if (attackT <= 20) {
            entityData.set(CHARGING, true);
            if (attackT == 1) level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, net.minecraft.sounds.SoundSource.HOSTILE, 5f, 0.6f);
            return;
        }
        entityData.set(CHARGING, false);
        if (attackT == 21) level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, net.minecraft.sounds.SoundSource.HOSTILE, 5f, 0.8f);
        beamAt(target, 3, 10f);
        if (attackT > 85) endAttack();
    }

    private void liftAndSlam() {
        if (lifted.isEmpty()) return;
        // An explicit iterator is needed so entries can be removed safely while the loop runs.
        java.util.Iterator<java.util.Map.Entry<java.util.UUID, Integer>> it = lifted.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<java.util.UUID, Integer> e = it.next();
            ServerPlayer p = server().getPlayerByUUID(e.getKey()) instanceof ServerPlayer sp ? sp : null;
            // The count advances before the null check, so an entry for a player who left is still
            // removed on the same call.
            int t = e.getValue() + 1; e.setValue(t);
            if (p == null || !p.isAlive()) { it.remove(); continue; }
            // A player carried by the arena tether is released from the lift at once.
            if (ArenaTether.carried(p)) { p.setNoGravity(false); it.remove(); continue; }
            // fallDistance is zeroed every tick, so the rise and the forced drop add no vanilla
            // fall damage on top of the slam.
            p.fallDistance = 0;
            // Ticks 1 to 28 rise at 0.55 per tick, ticks 29 to 42 hover, and from tick 43 the
            // player is driven down at -3.2 until landing or tick 80.
            if (t <= 28) { p.setNoGravity(true); p.setDeltaMovement(0, 0.55, 0); }
            else if (t <= 42) { p.setDeltaMovement(0, 0, 0); }
            else {
                // Only a landing deals the 18 * power slam; reaching tick 80 in the air just
                // restores gravity.
                if (p.onGround() || t >= 80) {
                    p.setNoGravity(false);
                    if (p.onGround()) {
                        p.hurt(damageSources().mobAttack(this), 18f * power());
                        server().sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION, p.getX(), p.getY(), p.getZ(), 3, 0.6, 0.1, 0.6, 0);
                        server().playSound(null, p.getX(), p.getY(), p.getZ(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), net.minecraft.sounds.SoundSource.HOSTILE, 2f, 0.6f);
                    }
                    p.fallDistance = 0; it.remove(); continue;
                }
                p.setNoGravity(false); p.setDeltaMovement(0, -3.2, 0);
            }
            // hurtMarked makes the server send the new velocity to the player's client.
            p.hurtMarked = true;
            if (t % 3 == 0) server().sendParticles(new net.minecraft.core.particles.DustParticleOptions(dust(), 1.2f), p.getX(), p.getY() + 1, p.getZ(), 6, 0.4, 0.6, 0.4, 0);
        }
    }


    private int rocksLeft() {
        // Free summons never use rocks, which also keeps pick from choosing THROW.
        if (free()) return 0;
        // Counts unthrown rocks in a 160-block cube around the realm centre.
        return server().getEntitiesOfClass(RockFormationEntity.class,
                new net.minecraft.world.phys.AABB(WestviewRealm.CENTRE, WestviewRealm.CENTRE).inflate(80),
                r -> !r.thrown()).size();
    }

    /**
     * Launches the unthrown rock closest to the boss at where the player will be in about 10 ticks
     * of current velocity, half a block up, and returns false when there is none.
     */
    private boolean throwRock(ServerPlayer at) {
        RockFormationEntity best = null; double d = Double.MAX_VALUE;
        for (RockFormationEntity r : server().getEntitiesOfClass(RockFormationEntity.class,
                new net.minecraft.world.phys.AABB(WestviewRealm.CENTRE, WestviewRealm.CENTRE).inflate(80), rock -> !rock.thrown())) {
            double dd = r.distanceToSqr(this); if (dd < d) { d = dd; best = r; }
        }
        if (best == null) return false;
        best.launch(at.position().add(at.getDeltaMovement().scale(10)).add(0, 0.5, 0));
        level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.EVOKER_CAST_SPELL, net.minecraft.sounds.SoundSource.HOSTILE, 4f, 0.5f);
        return true;
    }


    /**
     * Switches the quest boss to the Ultron look and bar without touching health or stage.
     */
    public void questBody() {
        entityData.set(VARIANT, ULTRON); entityData.set(FORM, TRANSFORM_TICKS);
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.item.ItemStack.EMPTY);
        setActive(true);
        bossBar.setName(Component.translatable("boss.melmelix.ultron"));
        bossBar.setColor(net.minecraft.world.BossEvent.BossBarColor.RED);
    }

    public void questThird() {
        // The health is set while the stage is still the old one. 270 stays above the half floor
        // of 180, and clearing pendingEnd drops any stale ending.
        setHealth(thirdMax()); pendingEnd = false;
        entityData.set(VARIANT, ULTRON);
        entityData.set(STAGE, STAGE_THIRD);
        nextAttack = 40;
        nextBolt = tickCount + 30;
        thirdBar();
        bossBar.setVisible(true);
    }

    /**
     * Progress is measured against the third-stage cap: 135 health out of 270 shows half a bar.
     */
    private void thirdBar() {
        boolean ultron = variant() == ULTRON;
        bossBar.setName(Component.translatable(ultron ? "boss.melmelix.ultron" : "boss.melmelix.white_vision"));
        bossBar.setColor(ultron ? net.minecraft.world.BossEvent.BossBarColor.RED : net.minecraft.world.BossEvent.BossBarColor.BLUE);
        bossBar.setProgress(net.minecraft.util.Mth.clamp(getHealth() / thirdMax(), 0f, 1f));
    }


    private void endThird() { endThird(false); }

    /**
     * Refuses on the client, when dead or inactive, for SoulForm instances, and outside the fight
     * and third stages. A free summon is killed outright. Otherwise it waits for the arena's fall
     * to open, then drops health to 1 through the parent setter, which skips the floors, and ends
     * the stage as slain.
     */
    @Override
    public boolean slay() {
        int st = stage();
        if (level().isClientSide || !isAlive() || !isActive() || this instanceof SoulForm
                || (st != STAGE_FIGHT && st != STAGE_THIRD)) return false;
        if (free()) { kill(); return true; }
        WestviewArena a = WestviewArena.find(level());
        if (a != null && !a.fallOpen()) return false;
        pendingPause = false;
        entityData.set(CHARGING, false);
        super.setHealth(1f);
        endThird(true);
        return true;
    }

    /**
     * Cancels attacks and the arsenal, moves to the fallen stage, hides the bar, and breaks the
     * stone with a flash and dust. The arena then runs either an immediate fall or a staged one.
     * Without an arena the mob is hurt for the maximum float instead.
     */
    private void endThird(boolean slain) {
        pendingEnd = false;
        stopAttack();
        arsenal.clear();
        entityData.set(STAGE, STAGE_FALLEN);
        entityData.set(FALL_T, 0);
        entityData.set(STUNNED, false);
        bossBar.setVisible(false);
        ServerLevel level = server();
        if (core != null && level.getEntity(core) instanceof MindStoneCore stone) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH, stone.getX(), stone.getY(), stone.getZ(), 1, 0, 0, 0, 0);
            level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(dust(), 3f), stone.getX(), stone.getY(), stone.getZ(), 80, 1, 1, 1, 0);
            stone.discard();
        }
        core = null;
        level.playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.GLASS_BREAK, net.minecraft.sounds.SoundSource.HOSTILE, 4f, 0.5f);
        level.playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE, net.minecraft.sounds.SoundSource.HOSTILE, 4f, 0.6f);
        WestviewArena a = WestviewArena.find(level);
        if (a != null) {
            if (slain) a.fallNow(this); else a.startFall(this);
        } else hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    // Damage can't take health below the stage floor; reaching it queues the pause or the fall instead.
    @Override
    public void setHealth(float health) {
        // Free summons only have their loss filtered by the arsenal and have no stage floors. The
        // null check covers any call made before the arsenal field is set, because field
        // initializers run after the superclass constructor.
        if (!mayDie && level() != null && !level().isClientSide && health < getHealth() && isActive() && free()) {
            super.setHealth(arsenal != null ? arsenal.hold(getHealth(), health) : health);
            return;
        }
        if (!mayDie && level() != null && !level().isClientSide && health < getHealth() && isActive()) {
            if (arsenal != null) health = arsenal.hold(getHealth(), health);
            // In the fight and pause stages the floor is half of max health; in other stages it is
            // 1. With 360 max and 200 health, a 50-point hit would reach 150, so it clamps to 180
            // and queues the pause.
            float floor = stage() != STAGE_FIGHT && stage() != STAGE_PAUSE ? 1f : getMaxHealth() / 2f;
            if (stage() == STAGE_THIRD) {
                floor = 1f;
                // Health at or under 1 in the third stage queues endThird instead of letting the
                // mob die.
                if (health <= floor) { health = Math.min(getHealth(), floor); pendingEnd = true; }
            }
            if (health < floor) {
                // Math.min keeps a mob already below the floor from being healed back up to it.
                health = Math.min(getHealth(), floor);
                if (stage() == STAGE_FIGHT) pendingPause = true;
            }
        }
        super.setHealth(health);
    }

    @Override
    public void kill() {
        // Lowering the flag again after super.kill restores the floors for any later damage.
        mayDie = true;
        super.kill();
        mayDie = false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage tagged as bypassing invulnerability goes straight through, with the floors lifted
        // and then restored in finally even if it throws.
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            mayDie = true; try { return super.hurt(source, amount); } finally { mayDie = false; }
        }
        if (pendingPause) return false;
        // Pause, fallen and inactive states take no ordinary damage.
        if (!isActive() || stage() == STAGE_PAUSE || stage() == STAGE_FALLEN) return false;

        if (intangible()) return false;
        if (stage() == STAGE_THIRD) {
            // Only hits whose source entity is a player count in the third stage, and none count
            // once the ending is queued.
            if (!(source.getEntity() instanceof Player) || pendingEnd) return false;
            boolean hit = super.hurt(source, amount);
            if (hit && level() instanceof ServerLevel sl)
                sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(dust(), 1.4f),
                        getX(), getY() + getBbHeight() * 0.5, getZ(), 10, 1.0, 1.0, 1.0, 0);
            // Ends the stage on the same hit that set pendingEnd, not on the next giant tick.
            if (pendingEnd) endThird();
            return hit;
        }
        boolean hit = super.hurt(source, amount);
        // The pause is started right after the hit that triggered it. Without an arena the flag is
        // still cleared and the mob stays in the fight stage.
        if (pendingPause && stage() == STAGE_FIGHT && level() instanceof ServerLevel) {
            pendingPause = false;
            WestviewArena a = WestviewArena.find(level());
            if (a != null) a.startPause(this);
        }
        return hit;
    }


    @Override
    public void tick() {
        super.tick();
        // A plain Vision only lives inside the quest or when summoned free.
        if (!level().isClientSide && getClass() == VisionEntity.class && !free()
                && !getTags().contains("melmelix.visionquest")) { discard(); return; }
        if (level().isClientSide) {
            // On the client it feeds shared state, leaves a dust trail while intangible, and shows
            // a glow at the eyes every third tick once transformed.
            if (feedsClientState()) WestviewClientState.seen(this);
            if (intangible()) {
                for (int i = 0; i < 2; i++)
                    level().addParticle(new net.minecraft.core.particles.DustParticleOptions(dust(), 0.6f),
                            getX() + (random.nextDouble() - 0.5) * 1.2, getY() + random.nextDouble() * 2.0,
                            getZ() + (random.nextDouble() - 0.5) * 1.2, 0, 0.01, 0);
            }
            if (isActive() && !human() && tickCount % 3 == 0)
                level().addParticle(new net.minecraft.core.particles.DustParticleOptions(dust(), 0.8f),
                        getX(), getEyeY() + 0.2 * getScale(), getZ(), 0, 0, 0);
            return;
        }
        // Removes any CapeItem while form is below TRANSFORM_TICKS, so a cape put on in that state
        // does not stay.
        if (form() < TRANSFORM_TICKS && getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST).getItem() instanceof com.melmelix.item.CapeItem)
            setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.item.ItemStack.EMPTY);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Before removal the server frees lifted players, discards the stone core and clears the
        // arsenal, so nothing is left behind when the boss goes.
        if (!level().isClientSide) {
            stopAttack();
            if (core != null && server().getEntity(core) instanceof MindStoneCore stone) stone.discard();
            arsenal.clear();
        }
        super.remove(reason);
    }

    /**
     * Replaces the vanilla death countdown with 60 ticks. A giant corpse stays floating and passes
     * through blocks, grey dust scaled by size starts at tick 30, and at 60 the arena is told and
     * the mob removed.
     */
    @Override
    protected void tickDeath() {
        deathTime++;
        setNoGravity(giantStage());
        setInvisible(false); noPhysics = giantStage();
        if (level() instanceof ServerLevel server) {
            entityData.set(BEAM, -1);
            float s = getScale();
            if (deathTime > 30 && deathTime % 2 == 0)
                server.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                        new org.joml.Vector3f(0.55f, 0.55f, 0.55f), 1.4f + s * 0.3f), getX(), getY() + 0.3 * s, getZ(), (int) (12f * s), 0.6 * s, 0.6 * s, 0.6 * s, 0);
            if (deathTime == 30) {
                server.playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.SAND_BREAK, net.minecraft.sounds.SoundSource.HOSTILE, 3f, 0.6f);
            }
            // isRemoved stops a second notify or remove once removal has happened.
            if (deathTime >= 60 && !isRemoved()) {
                WestviewArena a = free() ? null : WestviewArena.find(server);
                if (a != null) a.visionFell(this);
                remove(RemovalReason.KILLED);
            }
        }
    }

    /**
     * Only the parent's data is written, so none of this class's own fields are saved.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); }
}
