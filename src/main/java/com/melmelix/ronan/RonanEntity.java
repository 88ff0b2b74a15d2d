package com.melmelix.ronan;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossSuperJump;
import com.melmelix.bossfight.BossTest;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.bossfight.Slayable;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.flight.Flight;
import com.melmelix.gauntlet.GemType;
import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Summoned;
import com.melmelix.npc.Talker;
import com.melmelix.power.BeamCut;
import com.melmelix.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * Ronan: a staged boss. He arrives and takes the orb, fights, splits the orb
 * to take the Power Stone onto his rod while the arena rises into a storm,
 * fights again with the stone, and finally kneels, loses the stone and fades.
 *
 * Stages:
 *  ARRIVE - falls in, lands with a shockwave, takes the orb from the thief.
 *  FIGHT  - melee, sweeping shockwaves and fang lines, down to half health.
 *  SPLIT  - cutscene: the orb is broken, the stone joins the rod, the arena lifts.
 *  POWER  - storm fight: rings, ground pillars, beam and missiles.
 *  FALLEN - cutscene: the arena sinks, he kneels, speaks and fades.
 *
 * A freed (summoned) Ronan skips the split cutscene and can die normally.
 */
public class RonanEntity extends Monster implements Talker, Slayable, CutsceneSkip.Skippable {

    public static final int STAGE_ARRIVE = 0, STAGE_FIGHT = 1, STAGE_SPLIT = 2,
            STAGE_POWER = 3, STAGE_FALLEN = 4;
    public static final int ACT_NONE = 0, ACT_RAISE = 1, ACT_SLAM = 2, ACT_AIM = 3, ACT_OFFER = 4;

    // Stage 2 - the split. Keyframes in phaseTicks:
    public static final int S_ORB_UP = 10; // the orb leaves his hand
    public static final int S_SPLIT = 40; // shockwave and shatter
    public static final int S_STONE_AT = 80; // power stone set onto the rod
    public static final int S_SPEAK = 90; // his power line
    public static final int S_SLAM = 100; // rod slam + power shockwave
    public static final int S_LIFT_FROM = 104; // arena starts rising
    public static final int S_END = 178; // earliest end of the split
    // Stage 4 - the fall. Keyframes in phaseTicks:
    public static final int F_SINK_FROM = 10; // arena starts sinking
    public static final int F_KNEEL = 80; // he kneels
    public static final int F_SPEAK = 86; // his final line
    public static final int F_ORB_FROM = 96; // the stone starts to leave the rod
    public static final int F_ORB_AT = 136; // the rod is plain again
    public static final int F_FADE_FROM = 150; // fade begins
    public static final int F_END = 210; // he is gone

    /** His size multiplier, also used as his scale attribute. */
    public static final float SCALE = 1.35F;

    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.defineId(RonanEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE_T =
            SynchedEntityData.defineId(RonanEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(RonanEntity.class, EntityDataSerializers.INT);
    /** The entity id of the player he is beaming, or -1. */
    private static final EntityDataAccessor<Integer> BEAM =
            SynchedEntityData.defineId(RonanEntity.class, EntityDataSerializers.INT);
    /** The storm centre and its rise offset (blocks above it). */
    private static final EntityDataAccessor<BlockPos> CENTRE =
            SynchedEntityData.defineId(RonanEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Integer> LIFTED =
            SynchedEntityData.defineId(RonanEntity.class, EntityDataSerializers.INT);
    /** Whether he holds the orb. */
    private static final EntityDataAccessor<Boolean> HOLDS_ORB =
            SynchedEntityData.defineId(RonanEntity.class, EntityDataSerializers.BOOLEAN);
    /** Client-side rod tip position; when set, rodTip returns it on the client. */
    public Vec3 clientTip;

    private enum Move { SWEEP, FANGS, RING, GROUND, BEAM, MISSILES }

    private boolean pendingSplit, pendingFall;
    /** Tick at which he landed (-1 = still falling in). */
    private int landedAt = -1;
    private final ServerBossEvent bossBar = new TintedBossEvent(
            Component.translatable("entity.melmelix.ronan"),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);

    /** The player whose orb he takes on landing (server-side only). */
    private UUID thief;

    public RonanEntity(EntityType<? extends RonanEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.xpReward = 300;
        this.bossBar.setVisible(false);
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.COSMI_ROD.get()));
        this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        this.setDropChance(EquipmentSlot.OFFHAND, 0.0F);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 900.0)
                .add(Attributes.ATTACK_DAMAGE, 20.0)
                .add(Attributes.ATTACK_KNOCKBACK, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.ARMOR, 20.0)
                .add(Attributes.ARMOR_TOUGHNESS, 12.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.SCALE, SCALE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STAGE, STAGE_ARRIVE);
        builder.define(PHASE_T, 0);
        builder.define(ACTION, ACT_NONE);
        builder.define(BEAM, -1);
        builder.define(CENTRE, BlockPos.ZERO);
        builder.define(LIFTED, 0);
        builder.define(HOLDS_ORB, false);
    }

    // region: synced state

    public int stage() { return this.entityData.get(STAGE); }

    public int phaseTicks() { return this.entityData.get(PHASE_T); }

    public int action() { return this.entityData.get(ACTION); }

    public int beamTarget() { return this.entityData.get(BEAM); }

    public boolean holdsOrb() { return this.entityData.get(HOLDS_ORB); }

    public boolean kneeling() { return stage() == STAGE_FALLEN && phaseTicks() >= F_KNEEL; }

    /** The pose to render: during the split it follows the cutscene keyframes,
     *  otherwise the current action. */
    public int pose() {
        int t = phaseTicks();
        if (stage() == STAGE_SPLIT) {
            // Offer from tick 10 to 43, raise from 50 to 99, slam for 10 ticks from 100; the gaps
            // show the idle pose.
            if (t >= S_ORB_UP && t < 44) return ACT_OFFER;
            if (t >= 50 && t < S_SLAM) return ACT_RAISE;
            if (t >= S_SLAM && t < S_SLAM + 10) return ACT_SLAM;
            return ACT_NONE;
        }
        return action();
    }

    /** Where the storm currently sits (null if not set). */
    public Vec3 stormCentre() {
        BlockPos c = this.entityData.get(CENTRE);
        // BlockPos.ZERO is the unset marker (its synced default).
        if (c.equals(BlockPos.ZERO)) return null;
        return new Vec3(
                c.getX() + 0.5, c.getY() + this.entityData.get(LIFTED), c.getZ() + 0.5);
    }

    /** Storm intensity 0-1 for particles and shader. */
    public float storm(float pt) {
        float t = phaseTicks() + pt;
        return switch (stage()) {
            // Storm builds over 50 ticks from the slam: full at tick 150 of the split.
            case STAGE_SPLIT -> Mth.clamp((t - S_SLAM) / 50F, 0F, 1F);
            case STAGE_POWER -> 1F;
            // During the fall it fades over the first 60 ticks.
            case STAGE_FALLEN -> Mth.clamp(1F - t / 60F, 0F, 1F);
            default -> 0F;
        };
    }

    /** Opacity 0-1 (fades out in the final fade). */
    public float presence(float pt) {
        if (stage() != STAGE_FALLEN) return 1F;
        // Fully faded 60 ticks after F_FADE_FROM, at tick 210, matching F_END.
        return 1F - Mth.clamp((phaseTicks() + pt - F_FADE_FROM) / 60F, 0F, 1F);
    }

    /** The world position of his rod tip at partial tick: above his head while
     *  raising, otherwise out along his aim. */
    public Vec3 rodTip(float pt) {
        float yaw = Mth.rotLerp(pt, this.yBodyRotO, this.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        // On the client a set clientTip overrides the computed tip; the forward and right vectors
        // above are still computed first.
        if (level().isClientSide && clientTip != null) return clientTip;
        float s = getScale();
        if (pose() == ACT_RAISE) {
            // Raised: above the head, 2.2 * scale + 1.1 up (about 4.07 at 1.35) and slightly
            // forward.
            return getPosition(pt).add(0, 2.2 * s + 1.1, 0).add(fwd.scale(0.30));
        }
        Vec3 aim = Vec3.directionFromRotation(
                this.getViewXRot(pt), Mth.rotLerp(pt, this.yHeadRotO, this.yHeadRot));
        // Otherwise: at shoulder height, offset to his right and pushed out along the look
        // direction by 0.6 * scale + 1.4 blocks.
        return getPosition(pt).add(0, 1.375 * s, 0).add(right.scale(0.31 * s))
                .add(aim.scale(0.6 * s + 1.4));
    }

    // endregion

    // region: talker + cutscene skipping

    @Override
    public Component speakerName() {
        return Component.translatable("entity.melmelix.ronan");
    }

    @Override
    public void choose(ServerPlayer player, int dialogueId) { }

    @Override
    public void skipDialogue(ServerPlayer player) {
        int st = stage();
        // Both cutscenes are fast-forwarded by running their tick.
        Runnable tick = st == STAGE_SPLIT ? this::splitting
                : st == STAGE_FALLEN ? this::fallingTick : null;
        // Fast-forward runs the cutscene tick until the stage changes or he is removed, with a cap
        // of 20 * 60 ticks.
        if (tick != null) {
            Dialogue.fastForward(this,
                    () -> stage() == st && !isRemoved(), tick, 20 * 60);
        }
    }

    @Override
    public CutsceneSkip.Scene skippableScene() {
        int st = stage();
        Runnable tick = st == STAGE_SPLIT ? this::splitting
                : st == STAGE_FALLEN ? this::fallingTick : null;
        // Only a server-side entity in a cutscene stage offers a skippable scene.
        return tick == null || level().isClientSide ? null
                : CutsceneSkip.Scene.of(this, () -> stage() == st, tick);
    }

    /** Start the arrival; he takes the orb from this player on landing. */
    public void arriveFor(Player player) {
        this.thief = player.getUUID();
        this.entityData.set(STAGE, STAGE_ARRIVE);
    }

    /** Test arrival: nobody to take the orb from, he already holds it. */
    public void testArrival() {
        this.thief = null;
        this.entityData.set(HOLDS_ORB, true);
    }

    /** Whether he was summoned free (read from his summon tag). */
    public boolean free() {
        return Summoned.free(this);
    }

    /** Summon lifecycle: tag him free and start straight in the fight stage,
     *  holding the orb. */
    public void summonFree() {
        Summoned.markFree(this);
        this.thief = null;
        this.entityData.set(STAGE, STAGE_FIGHT);
        this.entityData.set(HOLDS_ORB, true);
        this.bossBar.setVisible(true);
        // nextMove is an absolute tick: 40 means the first special move may come 40 ticks after
        // world spawn, usually at once.
        this.nextMove = 40;
    }

    /** A freed Ronan reached the split: straight to the power stage,
     *  without the cutscene. */
    private void freePower() {
        this.entityData.set(STAGE, STAGE_POWER);
        this.entityData.set(PHASE_T, 0);
        this.entityData.set(ACTION, ACT_NONE);
        this.entityData.set(BEAM, -1);
        this.entityData.set(HOLDS_ORB, false);
        this.move = null;
        this.setItemSlot(EquipmentSlot.MAINHAND,
                CosmiRodItem.withStone(GemType.POWER));
        AttributeInstance atk = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) atk.setBaseValue(28.0);
        AttributeInstance spd = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (spd != null) spd.setBaseValue(0.30);
        // Same stat and rod change as the split's S_STONE_AT step, without the cutscene.
        this.nextMove = this.tickCount + 30;
        if (level() instanceof ServerLevel sl) {
            Vec3 tip = rodTip(0f);
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.7F, 0.2F, 1.0F), 2.5F),
                    tip.x, tip.y, tip.z, 60, 0.6, 0.6, 0.6, 0.05);
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 3F, 1.2F);
        }
    }

    // endregion

    // region: setup phases

    /** Stage 0: fall in, land with a shockwave, take the orb (server). */
    private void arriving() {
        ServerLevel sl = (ServerLevel) level();
        // landedAt below 0 means still falling in; that branch runs once, on the first tick on the
        // ground.
        if (landedAt < 0) {
            if (!onGround()) {
                sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1, getZ(),
                        4, 0.3, 0.6, 0.3, 0.02);
                sl.sendParticles(new DustParticleOptions(new Vector3f(0.5F, 0.15F, 0.8F), 2.0F),
                        getX(), getY() + 1, getZ(), 3, 0.4, 0.6, 0.4, 0);
                return;
            }
            landedAt = tickCount;
            ShockwaveEntity.send(this, position(), 1,
                    getYRot(), 0F, 0xC8C0D8, true);
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3F, 0.5F);
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2F, 0.4F);
            // Take the orb from the thief on landing.
            if (thief != null && sl.getEntity(thief) instanceof ServerPlayer p
                    && RonanFight.takeOrb(p)) {
                this.entityData.set(HOLDS_ORB, true);
                RonanFight.Data d = RonanFight.data(sl);
                d.orbTaken = true;
                d.setDirty();
                // The orb leaves on a visible particle trail.
                Vec3 from = p.getEyePosition();
                Vec3 to = this.position().add(0, 1.4 * this.getScale(), 0);
                for (int i = 0; i <= 20; i++) {
                    Vec3 at = from.lerp(to, i / 20.0);
                    sl.sendParticles(new DustParticleOptions(new Vector3f(0.7F, 0.3F, 1.0F), 1.4F),
                            at.x, at.y, at.z, 2, 0.05, 0.05, 0.05, 0);
                }
                sl.playSound(null, p.getX(), p.getY(), p.getZ(),
                        SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.5F, 0.5F);
            }
            for (ServerPlayer fighter : fighters()) {
                Dialogue.say(fighter, this, Component.translatable(
                        "dialogue.melmelix.ronan.arrive"), 120);
            }
            return;
        }
        // Let the line sit for two seconds, then the fight begins.
        Player near = nearest();
        if (near != null) this.getLookControl().setLookAt(near, 30, 30);
        // 40 ticks after landing the fight begins and the boss bar appears.
        if (tickCount - landedAt >= 40) {
            this.entityData.set(STAGE, STAGE_FIGHT);
            this.bossBar.setVisible(true);
        }
    }

    // endregion

    // region: fight logic

    /** The players in the fight within 64 blocks of him. */
    List<ServerPlayer> fighters() {
        // A freed Ronan takes his fighters from the summon; otherwise from the registered fight,
        // if any, or any nearby survival player.
        if (free()) return Summoned.fighters(this, 64);
        BossFights.Fight fight = BossFights.get("ronan");
        return ((ServerLevel) level()).getPlayers(p -> p.isAlive()
                && !p.isSpectator() && !p.isCreative()
                && p.distanceToSqr(this) < 64 * 64
                && (fight == null || fight.isFighter(p)));
    }

    private Player nearest() {
        Player best = null;
        double bd = Double.MAX_VALUE;
        for (ServerPlayer p : fighters()) {
            double d = p.distanceToSqr(this);
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        BossSuperJump.watch(this);
        this.bossBar.setProgress(getHealth() / getMaxHealth());
        // Pending stage changes are applied here, before the per-stage dispatch below, so the new
        // stage's tick runs on the same step.
        if (pendingSplit && stage() == STAGE_FIGHT) {
            pendingSplit = false;
            // A freed Ronan has no cutscene and jumps straight to the power stage.
            if (free()) freePower(); else startSplit();
        }
        if (pendingFall && stage() == STAGE_POWER) {
            pendingFall = false;
            startFall();
        }
        int st = stage();
        if (st == STAGE_ARRIVE) {
            arriving();
            return;
        }
        if (st == STAGE_SPLIT) {
            splitting();
            return;
        }
        if (st == STAGE_FALLEN) {
            fallingTick();
            return;
        }
        if (st == STAGE_POWER) {
            keepInStorm();
            // Pillars raised by a GROUND move are cleared once their timer passes; -1 means none
            // are up.
            if (pillarsUntil >= 0 && tickCount >= pillarsUntil) {
                RonanFight.clearPillars((ServerLevel) level());
                pillarsUntil = -1;
            }
        }
        Player target = nearest();
        if (target == null) {
            getNavigation().stop();
            return;
        }
        setTarget(target);
        this.getLookControl().setLookAt(target, 30, 30);
        if (attackCd > 0) attackCd--;
        // While a move is running nothing else happens: no melee, no super jump, no new move
        // choice.
        if (move != null) {
            moving(target);
            return;
        }
        if (BossSuperJump.tick(this, target)) return;
        double dist = distanceTo(target);
        if (dist > 2.6) {
            // Path is recomputed only every 10 ticks; the power stage moves 15% faster.
            if (tickCount % 10 == 0) getNavigation().moveTo(target, st == STAGE_POWER ? 1.15 : 1.0);
        } else {
            getNavigation().stop();
        }
        // Melee reach grows with scale: at SCALE 1.35 it is 3.4 + 0.405, about 3.8 blocks.
        if (dist < 3.4 + getScale() * 0.3 && attackCd <= 0) {
            swing(InteractionHand.MAIN_HAND);
            doHurtTarget(target);
            target.setDeltaMovement(target.getDeltaMovement().add(0, 0.35, 0));
            // Power stage swings every 18 ticks instead of 24.
            attackCd = st == STAGE_POWER ? 18 : 24;
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.5F, 0.5F);
        }
        // Moves available depend on stage and range; if none fit (e.g. FIGHT stage at 18+ blocks
        // without sight) nextMove is not advanced, so the check repeats every tick.
        if (tickCount >= nextMove) {
            boolean sees = hasLineOfSight(target);
            List<Move> can = new ArrayList<>();
            if (st == STAGE_FIGHT) {
                if (sees && dist < 24) can.add(Move.SWEEP);
                if (dist < 18) can.add(Move.FANGS);
            } else {
                if (dist < 15) can.add(Move.RING);
                can.add(Move.GROUND);
                if (sees && dist < 32) can.add(Move.BEAM);
                if (dist > 4) can.add(Move.MISSILES);
            }
            if (!can.isEmpty()) {
                start(can.get(random.nextInt(can.size())), target);
            }
        }
    }

    private Move move;
    private int moveT, moveLen;
    private Vec3 mark;
    /**
     * Absolute tickCount at which the next special move may start; 50 delays the first one after
     * spawning.
     */
    private int nextMove = 50;
    private int attackCd;
    /** Tick at which raised pillars are cleared (-1 = none). */
    private int pillarsUntil = -1;

    private void start(Move m, Player target) {
        this.move = m;
        this.moveT = 0;
        this.getNavigation().stop();
        switch (m) {
            case SWEEP -> moveLen = 22;
            case FANGS -> moveLen = 28;
            case RING -> moveLen = 22;
            case GROUND -> { moveLen = 30; mark = target.position(); }
            case BEAM -> moveLen = 26;
            case MISSILES -> moveLen = 30;
        }
        // BEAM and MISSILES use the aiming pose, every other move raises the rod.
        this.entityData.set(ACTION, m == Move.BEAM || m == Move.MISSILES ? ACT_AIM : ACT_RAISE);
        level().playSound(null, getX(), getY(), getZ(),
                m == Move.BEAM ? SoundEvents.BEACON_ACTIVATE : SoundEvents.EVOKER_PREPARE_ATTACK,
                SoundSource.HOSTILE, 2F, 0.5F);
    }

    private void moving(Player target) {
        ServerLevel sl = (ServerLevel) level();
        moveT++;
        this.setDeltaMovement(0, getDeltaMovement().y, 0);
        // Tick within the move at which the move strikes; -1 for BEAM and MISSILES, which never
        // reach this block because moveT starts at 1.
        int strike = move == Move.FANGS ? 18 : move == Move.GROUND ? 22
                : move == Move.SWEEP || move == Move.RING ? 14 : -1;
        // The GROUND target spot is marked with dust until the strike so players can step off it.
        if (move == Move.GROUND && moveT < strike) {
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.7F, 0.2F, 1.0F), 1.5F),
                    mark.x, mark.y + 0.15, mark.z, 8, 1.4, 0.05, 1.4, 0);
        }
        if (moveT == strike) {
            this.entityData.set(ACTION, ACT_SLAM);
            // Flat direction to the target at the strike, not at the start, so the attack tracks
            // movement during the wind-up.
            Vec3 dir = target.position().subtract(this.position()).multiply(1, 0, 1).normalize();
            // Converts the direction to a Minecraft yaw, where 0 faces +Z: hence atan2(z, x) minus
            // 90 degrees.
            float yaw = (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90F;
            this.setYRot(yaw);
            this.yBodyRot = yaw;
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2F, 0.5F);
            switch (move) {
                case SWEEP -> ShockwaveEntity.send(this, position().add(dir.scale(1.2)),
                        0, yaw, 12F, 0xD8D0E8, false);
                case FANGS -> fangs(target, dir, yaw);
                case RING -> ShockwaveEntity.send(this, position(), 1,
                        yaw, 16F, 0xA040FF, false);
                case GROUND -> {
                    // A freed Ronan uses the summon heave instead of the arena pillars, and so
                    // sets no clear timer.
                    if (free()) Summoned.heave(sl, mark, this, 10);
                    else {
                        RonanFight.raise(sl, mark, this, 10);
                        pillarsUntil = tickCount + 70; // 3.5s, then they are cleared
                    }
                }
            }
        }
        if (move == Move.BEAM) {
            // The beam starts after a 10 tick charge and drops whenever sight is lost.
            if (moveT > 10 && hasLineOfSight(target)) {
                beamAt(target);
            } else {
                this.entityData.set(BEAM, -1);
            }
        }
        // Three missiles, at ticks 8, 16 and 24 of the 30 tick move.
        if (move == Move.MISSILES && (moveT == 8 || moveT == 16 || moveT == 24)) {
            Vec3 tip = rodTip(0f);
            // Launch velocity: a small push toward the target plus an upward kick of 0.35 and up
            // to 0.3 sideways jitter on X and Z.
            Vec3 out = target.position().subtract(tip).normalize()
                    .scale(0.2).add((random.nextDouble() - 0.5) * 0.6,
                            0.35, (random.nextDouble() - 0.5) * 0.6);
            PowerMissileEntity.launch(this, tip, target, out);
        }
        if (moveT >= moveLen) {
            move = null;
            this.entityData.set(ACTION, ACT_NONE);
            this.entityData.set(BEAM, -1);
            // Cooldown after a move: 40-69 ticks in the power stage, 45-74 otherwise.
            nextMove = tickCount + (stage() == STAGE_POWER ? 40 : 45) + random.nextInt(30);
        }
    }

    private void beamAt(Player target) {
        this.entityData.set(BEAM, target.getId());
        Vec3 tip = rodTip(0f);
        // A blocked beam shows sparks at the blocking point and deals no damage.
        BeamCut.Cut cut = BeamCut.intercept(level(),
                tip, target.position().add(0, target.getBbHeight() * 0.55, 0), this);
        if (cut != null) {
            if (tickCount % 3 == 0 && level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.END_ROD, cut.point().x, cut.point().y, cut.point().z,
                        4, 0.2, 0.2, 0.2, 0.2);
            }
        } else if (tickCount % 4 == 0) {
            // Resetting invulnerableTime lets the 4 damage land every 4 ticks even if the target
            // was just hit by something else.
            target.invulnerableTime = 0;
            target.hurt(damageSources().indirectMagic(this, this), 4F);
        }
    }

    /** A line of 16 fangs toward the target plus a ring of 8 around him. */
    private void fangs(Player target, Vec3 dir, float yaw) {
        double minY = Math.min(target.getY(), getY());
        double maxY = Math.max(target.getY(), getY()) + 1;
        for (int i = 0; i < 16; i++) {
            // Fangs start 1.6 blocks out and are 1.25 apart: the 16th sits at 1.6 + 15 * 1.25 =
            // 20.35 blocks.
            double d = 1.6 + i * 1.25;
            fang(getX() + dir.x * d, getZ() + dir.z * d, minY, maxY, yaw, i);
        }
        for (int i = 0; i < 8; i++) { // ring around him
            // The ring is offset by his yaw; 8 fangs, 45 degrees apart at radius 2.2, all with
            // delay 3.
            float a = yaw * Mth.DEG_TO_RAD + i * Mth.TWO_PI / 8F;
            fang(getX() + Mth.cos(a) * 2.2, getZ() + Mth.sin(a) * 2.2, minY, maxY,
                    a * Mth.RAD_TO_DEG, 3);
        }
    }

    /** Plant one fang at column x/z on the first sturdy floor scanning down
     *  from maxY, raised by any collision shape in the spot. No floor in
     *  range = no fang. */
    private void fang(double x, double z, double minY, double maxY, float yaw, int delay) {
        // The scan starts at the higher of his and the target's feet plus 1 and stops 2 blocks
        // below the lower, so fangs can climb or drop between levels.
        BlockPos pos = BlockPos.containing(x, maxY, z);
        double off = 0;
        boolean ok = false;
        do {
            BlockPos below = pos.below();
            BlockState state = level().getBlockState(below);
            if (state.isFaceSturdy(level(), below, Direction.UP)) {
                if (!level().isEmptyBlock(pos)) {
                    VoxelShape shape = level().getBlockState(pos).getCollisionShape(level(), pos);
                    // Sit on top of any partial block in the spot, e.g. 0.5 on a bottom slab.
                    if (!shape.isEmpty()) off = shape.max(Direction.Axis.Y);
                }
                ok = true;
                break;
            }
            pos = pos.below();
        } while (pos.getY() >= Mth.floor(minY) - 2);
        if (ok) {
            level().addFreshEntity(new EvokerFangs(level(), x, pos.getY() + off,
                    z, yaw * Mth.DEG_TO_RAD, delay, this));
        }
    }

    // endregion

    // region: stage 3

    /** Keep him inside his storm: teleported back if far above or below it,
     *  pushed back toward the centre past its wall. */
    private void keepInStorm() {
        Vec3 c = stormCentre();
        if (c == null) return;
        ServerLevel sl = (ServerLevel) level();
        RonanFight.holdInStorm(sl, this, c);
        double dx = getX() - c.x, dz = getZ() - c.z;
        double d = Math.hypot(dx, dz);
        // Too far below (12) or above (40) the storm centre means he has fallen out or been
        // launched; he is teleported back rather than pushed.
        if (getY() < c.y - 12 || getY() > c.y + 40) {
            this.teleportTo(c.x, c.y + 1, c.z);
            this.fallDistance = 0;
        } else if (d > 20) { // past the storm wall: shove back toward the centre
            this.setDeltaMovement(-dx / d * 0.9, 0.35, -dz / d * 0.9);
            // Needed so the new velocity is sent to clients.
            this.hurtMarked = true;
        }
        if (tickCount % 2 == 0) {
            for (int i = 0; i < 10; i++) {
                double a = random.nextDouble() * Math.PI * 2, rr = 21 - random.nextDouble() * 1.2;
                double y = c.y - 4 + random.nextDouble() * 30;
                sl.sendParticles(new DustParticleOptions(new Vector3f(0.55F, 0.12F, 0.95F), 2.5F),
                        c.x + Math.cos(a) * rr, y, c.z + Math.sin(a) * rr, 1, 0.2, 0.4, 0.2, 0);
            }
            double a = random.nextDouble() * Math.PI * 2;
            sl.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    c.x + Math.cos(a) * 21, c.y + random.nextDouble() * 24,
                    c.z + Math.sin(a) * 21, 4, 0.3, 0.6, 0.3, 0.05);
        }
    }

    // endregion

    // region: stage split

    /** Start the split: centre him in the arena, line the fighters up in
     *  front of him and clear his projectiles. */
    private void startSplit() {
        ServerLevel sl = (ServerLevel) level();
        this.entityData.set(STAGE, STAGE_SPLIT);
        this.entityData.set(PHASE_T, 0);
        this.entityData.set(ACTION, ACT_NONE);
        this.entityData.set(BEAM, -1);
        this.move = null;
        this.getNavigation().stop();
        this.bossBar.setVisible(false);
        RonanFight.capture(sl);
        Vec3 c = RonanFight.centre(sl);
        // CENTRE is synced as a block position; stormCentre treats BlockPos.ZERO as unset, so a
        // centre at the world origin would read as no storm.
        this.entityData.set(CENTRE, BlockPos.containing(c.x, c.y, c.z));
        this.entityData.set(LIFTED, 0);
        this.moveTo(c.x, c.y, c.z, 180, 0);
        this.setYHeadRot(180);
        this.yBodyRot = 180;
        this.setDeltaMovement(Vec3.ZERO);
        held.clear();
        List<ServerPlayer> all = fighters();
        int i = 0;
        for (ServerPlayer p : all) {
            // Players stand in a row 8 blocks north of the centre, 2 apart and centred: with 3
            // players x offsets are -2, 0 and +2.
            double x = c.x + (i++ - (all.size() - 1) / 2.0) * 2.0, z = c.z - 8;
            int y = RonanFight.groundY(sl, Mth.floor(x), Mth.floor(z)) + 1;
            Flight.stop(p);
            Vec3 spot = new Vec3(x, y, z);
            // Face him.
            double dx = c.x - x, dz = c.z - z;
            float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90F;
            // Pitch aims the eye (1.62 above the feet) at a point 2 blocks above his feet.
            float pitch = (float) (-Mth.atan2(c.y + 2 - (y + 1.62), Math.hypot(dx, dz))
                    * Mth.RAD_TO_DEG);
            p.teleportTo(sl, x, y, z, Set.of(), yaw, pitch);
            // Only the flat spot is kept; splitting adds the current arena offset every tick.
            held.put(p.getUUID(), spot);
            Cutscenes.hold(p, 5);
        }
        heldLift = 0;
        // Shockwaves, missiles and fangs are cleared.
        for (Entity e : sl.getEntities((Entity) null, getBoundingBox().inflate(64),
                e -> e instanceof ShockwaveEntity || e instanceof PowerMissileEntity
                        || e instanceof EvokerFangs)) {
            e.discard();
        }
    }

    /** Players held at their spots during the split, lifted with the arena. */
    private final Map<UUID, Vec3> held = new HashMap<>();
    private int heldLift;

    private void splitting() {
        ServerLevel sl = (ServerLevel) level();
        int t = phaseTicks() + 1;
        this.entityData.set(PHASE_T, t);
        RonanFight.Data d = RonanFight.data(sl);
        // LIFTED mirrors the arena offset so clients draw the storm at the raised height.
        this.entityData.set(LIFTED, d.offset);
        // Pin him at the centre, facing the players.
        Vec3 c = RonanFight.centre(sl);
        this.setPos(c.x, c.y, c.z);
        this.setDeltaMovement(Vec3.ZERO);
        this.setYRot(180); this.yBodyRot = 180; this.setYHeadRot(180);
        // Pin each player on their spot, raised by the arena offset.
        for (ServerPlayer p : fighters()) {
            Vec3 at = held.get(p.getUUID());
            // Players who joined after startSplit have no spot and are not pinned.
            if (at == null) continue;
            at = at.add(0, d.offset, 0);
            // Teleport only when more than 0.2 blocks off (0.04 squared) to avoid resending
            // position every tick.
            if (p.position().distanceToSqr(at) > 0.04) {
                p.teleportTo(sl, at.x, at.y, at.z, Set.of(),
                        p.getYRot(), p.getXRot());
            }
            p.setDeltaMovement(Vec3.ZERO);
            p.hurtMarked = true;
            p.fallDistance = 0F;
            Cutscenes.hold(p, 5);
        }
        // Tick 2 rather than 1, so the line follows the teleport.
        if (t == 2) for (ServerPlayer p : fighters()) {
            Dialogue.say(p, this, Component.translatable(
                    "dialogue.melmelix.ronan.split"), 110);
        }
        // S_ORB_UP: the orb leaves his hand.
        if (t == S_ORB_UP) {
            this.entityData.set(HOLDS_ORB, false);
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 3F, 0.6F);
        }
        // S_SPLIT: shockwave and shatter.
        if (t == S_SPLIT) {
            ShockwaveEntity.send(this, position(), 1,
                    180, 0, 0xC890FF, true);
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 3F, 0.5F);
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3F, 0.7F);
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 3F, 0.5F);
        }
        // S_STONE_AT: the power stone joins the rod.
        if (t == S_STONE_AT) {
            this.setItemSlot(EquipmentSlot.MAINHAND,
                    CosmiRodItem.withStone(GemType.POWER));
            AttributeInstance atk = this.getAttribute(Attributes.ATTACK_DAMAGE);
            if (atk != null) atk.setBaseValue(28.0);
            AttributeInstance spd = this.getAttribute(Attributes.MOVEMENT_SPEED);
            if (spd != null) spd.setBaseValue(0.30);
            Vec3 tip = rodTip(0f);
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.7F, 0.2F, 1.0F), 2.5F),
                    tip.x, tip.y, tip.z, 60, 0.6, 0.6, 0.6, 0.05);
            sl.sendParticles(ParticleTypes.FLASH, tip.x, tip.y, tip.z, 1, 0, 0, 0, 0);
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 3F, 1.2F);
        }
        // S_SPEAK: his power line.
        if (t == S_SPEAK) for (ServerPlayer p : fighters()) {
            Dialogue.say(p, this, Component.translatable(
                            "dialogue.melmelix.ronan.power"), 100);
        }
        // S_SLAM: rod slam.
        if (t == S_SLAM) {
            ShockwaveEntity.send(this, position(), 1,
                    180, 0, 0xA040FF, true);
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4F, 0.4F);
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 4F, 0.6F);
        }
        // S_LIFT: the arena rises one block every 2 ticks up to offset 32.
        if (t >= S_LIFT_FROM && (t - S_LIFT_FROM) % 2 == 0 && d.offset < 32) {
            RonanFight.step(sl, 1);
            if (d.offset % 6 == 0) {
                sl.playSound(null, getX(), getY(), getZ(),
                        SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 3F, 0.3F);
            }
        }
        // The split ends only when both the time has passed and the arena is fully up; a slower
        // lift delays the power stage.
        if (t >= S_END && d.offset >= 32) {
            held.clear();
            this.entityData.set(STAGE, STAGE_POWER);
            this.entityData.set(PHASE_T, 0);
            this.bossBar.setVisible(true);
            this.nextMove = tickCount + 30;
        }
    }

    // endregion

    // region: slay handling

    @Override
    public boolean slay() {
        int st = stage();
        // Slaying works only in the two fight stages; outside them it refuses and returns false.
        if (level().isClientSide || !isAlive() || (st != STAGE_FIGHT && st != STAGE_POWER)) return false;
        if (free()) {
            kill();
            return true;
        }
        // Slaying skips straight to the fall.
        pendingSplit = false;
        pendingFall = false;
        // super.setHealth bypasses the floor logic here, but 1 is above every floor in these
        // stages anyway.
        super.setHealth(1F);
        startFall();
        return true;
    }

    private void startFall() {
        ServerLevel sl = (ServerLevel) level();
        this.entityData.set(STAGE, STAGE_FALLEN);
        this.entityData.set(PHASE_T, 0);
        this.entityData.set(ACTION, ACT_NONE);
        this.entityData.set(BEAM, -1);
        this.move = null;
        this.getNavigation().stop();
        this.bossBar.setVisible(false);
        // Any pillars of his last move vanish now.
        RonanFight.clearPillars(sl);
        pillarsUntil = -1;
        for (Entity e : sl.getEntities((Entity) null, getBoundingBox().inflate(64),
                e -> e instanceof ShockwaveEntity || e instanceof PowerMissileEntity
                        || e instanceof EvokerFangs)) {
            e.discard();
        }
        sl.playSound(null, getX(), getY(), getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3F, 0.5F);
    }

    /** The fall keyframes (see F_ constants); combat is already over. */
    private void fallingTick() {
        ServerLevel sl = (ServerLevel) level();
        int t = phaseTicks() + 1;
        this.entityData.set(PHASE_T, t);
        RonanFight.Data d = RonanFight.data(sl);
        this.entityData.set(LIFTED, d.offset);
        this.setDeltaMovement(0, getDeltaMovement().y, 0);
        // F_SINK: the arena sinks one block every 2 ticks back to offset 0.
        if (t >= F_SINK_FROM && (t - F_SINK_FROM) % 2 == 0 && d.offset > 0) {
            RonanFight.step(sl, -1);
            if (d.offset % 6 == 0) {
                sl.playSound(null, getX(), getY(), getZ(),
                        SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 3F, 0.3F);
            }
        }
        Player near = nearest();
        // He stops tracking players once he kneels.
        if (near != null && t < F_KNEEL) this.getLookControl().setLookAt(near, 30, 30);
        // F_SPEAK: his final line.
        if (t == F_SPEAK) for (ServerPlayer p : fighters()) {
            Dialogue.say(p, this, Component.translatable(
                    "dialogue.melmelix.ronan.defeated"), 110);
        }
        if (t == F_ORB_FROM) {
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2F, 0.7F);
        }
        // F_ORB_AT: the stone leaves the rod.
        if (t == F_ORB_AT) {
            this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.COSMI_ROD.get()));
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.IRON_DOOR_CLOSE, SoundSource.HOSTILE, 2F, 0.5F);
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2F, 1.2F);
            // Stone removed from the rod: the Celestial fight is awakened at the orb's resting
            // spot.
            CelestialFight.awaken(sl, orbSpot(0));
        }
        // F_FADE_FROM / F_END
        if (t >= F_FADE_FROM) {
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.6F, 0.2F, 0.95F), 1.4F),
                    getX(), getY() + 1, getZ(), 8, 0.4, 0.8, 0.4, 0.02);
        }
        // With the Celestial awake he just fades: no drops, no win.
        if (t >= F_END && CelestialFight.celestial(sl) != null) {
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.6F, 0.2F, 0.95F), 2.0F),
                    getX(), getY() + 1, getZ(), 80, 0.5, 1.0, 0.5, 0.05);
            discard();
            return;
        }
        if (t >= F_END && BossTest.test(sl, BossTest.Boss.POWER)) {
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.6F, 0.2F, 0.95F), 2.0F),
                    getX(), getY() + 1, getZ(), 80, 0.5, 1.0, 0.5, 0.05);
            RonanFight.won(sl);
            discard();
            return; // a test fight drops nothing
        }
        // A normal end drops the orb and a plain rod; both never despawn.
        if (t >= F_END) {
            // The orb lands where his hands were; the rod drops beside him.
            Vec3 front = orbSpot(0);
            ItemEntity orb = new ItemEntity(sl,
                    front.x, front.y, front.z, new ItemStack(ModItems.ORB.get()));
            orb.setUnlimitedLifetime();
            orb.setDeltaMovement(Vec3.ZERO);
            sl.addFreshEntity(orb);
            ItemEntity rod = new ItemEntity(sl,
                    getX(), getY() + 0.5, getZ(), new ItemStack(ModItems.COSMI_ROD.get()));
            rod.setUnlimitedLifetime();
            rod.setGlowingTag(true);
            sl.addFreshEntity(rod);
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.6F, 0.2F, 0.95F), 2.0F),
                    getX(), getY() + 1, getZ(), 80, 0.5, 1.0, 0.5, 0.05);
            RonanFight.won(sl);
            discard();
        }
    }

    /** Where the orb rests: 1.4 blocks in front of him, 0.7 up. */
    public Vec3 orbSpot(float pt) {
        float yaw = Mth.rotLerp(pt, this.yBodyRotO, this.yBodyRot) * Mth.DEG_TO_RAD;
        return getPosition(pt).add(-Mth.sin(yaw) * 1.4, 0.7, Mth.cos(yaw) * 1.4);
    }

    // endregion

    // region: death control and damage

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage that bypasses invulnerability may kill him outright.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // mayDie lifts the setHealth floor for the duration of this hit only; the finally
            // resets it even if super.hurt throws.
            mayDie = true;
            try { return super.hurt(source, amount); } finally { mayDie = false; }
        }
        int st = stage();
        // No damage while a stage change is pending.
        if (pendingSplit || pendingFall) return false;
        // No damage during the arrival and the cutscenes.
        if (st == STAGE_ARRIVE || st == STAGE_SPLIT || st == STAGE_FALLEN) return false;
        // The client does not apply the cap; it only mirrors the server call.
        if (level().isClientSide) return super.hurt(source, amount);
        // A single hit deals at most 60 damage.
        float capped = Math.min(amount, 60F);
        return super.hurt(source, capped);
    }

    @Override
    public void setHealth(float health) {
        // Guards every health reduction outside a bypass hit or kill(): the health floor is half
        // of max (450 of 900) until the power stage, then 1; a freed Ronan in the power stage has
        // floor 0. Heals and client-side sets pass through unchanged.
        if (!mayDie && level() != null && !level().isClientSide && health < getHealth()) {
            int st = stage();
            // Before the power stage he cannot drop below half health; after
            // it, not below 1. Reaching the floor queues the next stage.
            float floor = st == STAGE_FIGHT || st == STAGE_ARRIVE || st == STAGE_SPLIT
                    ? getMaxHealth() / 2F : 1F;
            // A freed Ronan can die in the power stage.
            if (free() && st == STAGE_POWER) floor = 0F;
            if (health < floor) {
                // Clamp to the floor but never raise health: if he is already below the floor
                // (e.g. at 1 after slay), min keeps the current value instead of healing him up to
                // it.
                health = Math.min(getHealth(), floor);
                // Only sets a flag; the stage change itself runs next server AI step, where hurt()
                // already refuses damage because the flag is set.
                if (st == STAGE_FIGHT) pendingSplit = true;
                else if (st == STAGE_POWER) pendingFall = true;
            }
        }
        super.setHealth(health);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        this.bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossBar.removePlayer(player);
    }

    private boolean mayDie;

    @Override
    public void kill() {
        // Same flag as in hurt: kill() must bypass the health floor or setHealth would clamp him
        // back to half or 1 health and he would never die.
        mayDie = true;
        super.kill();
        mayDie = false;
    }

    @Override
    public void tick() {
        super.tick();
        // While aiming, the body turns with the head.
        if (action() == ACT_AIM) this.yBodyRot = this.yHeadRot;
        if (level().isClientSide) {
            RonanClientState.seen(this);
            // Particles at the rod tip while it holds a stone.
            if (CosmiRodItem.stone(getMainHandItem()) != null
                    && presence(0f) > 0.3F) {
                Vec3 tip = rodTip(0f);
                if (random.nextInt(2) == 0) {
                    level().addParticle(new DustParticleOptions(new Vector3f(0.7F, 0.25F, 1.0F), 0.9F),
                            tip.x + (random.nextDouble() - 0.5) * 0.4,
                            tip.y + (random.nextDouble() - 0.5) * 0.4,
                            tip.z + (random.nextDouble() - 0.5) * 0.4, 0, 0.02, 0);
                }
            }
            // Smoke trail while falling in.
            if (stage() == STAGE_ARRIVE && !onGround()) {
                level().addParticle(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1, getZ(), 0, 0.1, 0);
            }
            stormParticles();
        }
    }

    // Dust colours for the storm wall: black, dark purple and purple.
    private static final DustParticleOptions STORM_BLACK =
            new DustParticleOptions(new Vector3f(0.05F, 0.02F, 0.08F), 3.5F);
    private static final DustParticleOptions STORM_DARK =
            new DustParticleOptions(new Vector3f(0.22F, 0.06F, 0.36F), 3.0F);
    private static final DustParticleOptions STORM_PURPLE =
            new DustParticleOptions(new Vector3f(0.6F, 0.18F, 0.95F), 1.6F);

    /** Client storm wall: dense particles on the part of the wall facing the
     *  local player, plus a few always-visible ones all around the ring. */
    private void stormParticles() {
        float w = storm(0f);
        Vec3 c = stormCentre();
        if (w <= 0 || c == null) return;
        Player near = null;
        for (Player p : level().players()) {
            // Only the local player within 69 blocks of the centre sees the storm wall; the last
            // match wins.
            if (p.isLocalPlayer() && p.position().distanceTo(c) < 69) near = p;
        }
        if (near == null) return;
        double rad = 21;
        // The arc faces the local player.
        double facing = Math.atan2(near.getZ() - c.z, near.getX() - c.x);
        // Up to 14 wall particles per tick at full storm, scaled by storm strength.
        int n = Math.round(14 * w);
        for (int i = 0; i < n; i++) {
            // A roughly 1.8 radian arc of the ring centred on the direction of the player.
            double a = facing + (random.nextDouble() - 0.5) * 1.8;
            double rr = rad - 0.4 + (random.nextDouble() - 0.5) * 1.4;
            double y = near.getY() + (random.nextDouble() - 0.35) * 18;
            double x = c.x + Math.cos(a) * rr, z = c.z + Math.sin(a) * rr;
            // Tangent velocity makes the wall particles swirl around the ring.
            double tx = -Math.sin(a) * 0.07, tz = Math.cos(a) * 0.07;
            // Weights out of 14: smoke 4, ink 2, black dust 3, dark dust 2, purple dust, witch and
            // portal 1 each.
            int kind = random.nextInt(14);
            if (kind < 4) {
                level().addParticle(ParticleTypes.LARGE_SMOKE, x, y, z, tx, 0.02, tz);
            } else if (kind < 6) {
                level().addParticle(ParticleTypes.SQUID_INK, x, y, z, tx, 0.01, tz);
            } else if (kind < 9) {
                level().addParticle(STORM_BLACK, x, y, z, tx, 0, tz);
            } else if (kind < 11) {
                level().addParticle(STORM_DARK, x, y, z, tx, 0, tz);
            } else if (kind == 11) {
                level().addParticle(STORM_PURPLE, x, y, z, tx, 0, tz);
            } else if (kind == 12) {
                level().addParticle(ParticleTypes.WITCH, x, y, z, 0, 0, 0);
            } else {
                level().addParticle(ParticleTypes.REVERSE_PORTAL, x, y, z, tx, 0, tz);
            }
        }
        // Rare sparks in the wall.
        if (random.nextInt(4) == 0) {
            double a = facing + (random.nextDouble() - 0.5) * 1.4;
            double y = near.getY() + (random.nextDouble() - 0.3) * 12;
            for (int i = 0; i < 5; i++) {
                level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                        c.x + Math.cos(a) * (rad - 0.8), y + i * 0.4,
                        c.z + Math.sin(a) * (rad - 0.8),
                        (random.nextDouble() - 0.5) * 0.3, 0.05, (random.nextDouble() - 0.5) * 0.3);
            }
        }
        // Always-visible particles all around the ring.
        int far = Math.round(6 * w);
        for (int i = 0; i < far; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double y = c.y - 6 + random.nextDouble() * 34;
            level().addAlwaysVisibleParticle(random.nextInt(3) == 0
                            ? ParticleTypes.SQUID_INK : ParticleTypes.LARGE_SMOKE,
                    c.x + Math.cos(a) * (rad - 0.3), y, c.z + Math.sin(a) * (rad - 0.3),
                    -Math.sin(a) * 0.07, 0.03, Math.cos(a) * 0.07);
        }
    }

    /**
     * Left empty so the vanilla death-loot path drops nothing; die() spawns the items itself.
     */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // Drops are handled in die().
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // A freed Ronan's death skips the arena restore and the win as well as the drops.
        if (free()) return; // a freed Ronan drops nothing
        if (level() instanceof ServerLevel sl) {
            // Arena is restored before the win is recorded.
            RonanFight.restore(sl);
            // A test fight drops nothing.
            if (!BossTest.test(sl, BossTest.Boss.POWER)) {
                spawnAtLocation(new ItemStack(ModItems.COSMI_ROD.get()));
                spawnAtLocation(new ItemStack(ModItems.ORB.get()));
            }
            RonanFight.won(sl);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }

    // endregion
}
