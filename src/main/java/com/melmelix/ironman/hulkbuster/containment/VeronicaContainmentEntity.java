package com.melmelix.ironman.hulkbuster.containment;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterHits;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterMoveFx;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterMovesConfig;
import com.melmelix.storm.StormStrength;
import com.melmelix.storm.ThrownStormbreaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * THE VERONICA CONTAINMENT SHELL. Six pylons land around a target, the walls and the top rise
 * between them and whatever is standing inside when it seals is held there. Every wall and the
 * top is a {@link ContainmentPart} hitbox with its own health; breaking one breaches the shell.
 * All timing is derived from the synced phase start, so server and client agree.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public class VeronicaContainmentEntity extends Entity {

    public static EntityType<VeronicaContainmentEntity> TYPE;

    // phase: 0 deploy, 1 sealed, 2 recall, 3 breach
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(VeronicaContainmentEntity.class, EntityDataSerializers.INT);
    /** gameTime at phase start, so every animation is computed, not ticked - partial-tick interpolation for free. */
    private static final EntityDataAccessor<Long> PHASE_T =
            SynchedEntityData.defineId(VeronicaContainmentEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> HALF =
            SynchedEntityData.defineId(VeronicaContainmentEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEIGHT =
            SynchedEntityData.defineId(VeronicaContainmentEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HP0 =
            SynchedEntityData.defineId(VeronicaContainmentEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HP1 =
            SynchedEntityData.defineId(VeronicaContainmentEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HP2 =
            SynchedEntityData.defineId(VeronicaContainmentEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HP3 =
            SynchedEntityData.defineId(VeronicaContainmentEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HP4 =
            SynchedEntityData.defineId(VeronicaContainmentEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HP5 =
            SynchedEntityData.defineId(VeronicaContainmentEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HP6 =
            SynchedEntityData.defineId(VeronicaContainmentEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> BREACH =
            SynchedEntityData.defineId(VeronicaContainmentEntity.class, EntityDataSerializers.INT);
    /** Last struck panel and when, packed {@code side<<24 | gameTime&0xFFFFFF}, so every client draws the mark. */
    private static final EntityDataAccessor<Integer> HIT =
            SynchedEntityData.defineId(VeronicaContainmentEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TARGET =
            SynchedEntityData.defineId(VeronicaContainmentEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Float>[] HP = new EntityDataAccessor[]{
            HP0, HP1, HP2, HP3, HP4, HP5, HP6};

    /** Client-side tick hook, replaced by the client. */
    public static BiConsumer<VeronicaContainmentEntity, ContainmentShape> CLIENT_TICK = (e, s) -> {};

    /** live shells by owner */
    private static final Map<UUID, VeronicaContainmentEntity> ACTIVE = new HashMap<>();

    private final ContainmentPart[] parts;
    private ContainmentShape shape;
    private UUID owner;
    /** entity id to the last position it was held at */
    private final Map<Integer, Vec3> trapped = new HashMap<>();
    /** last accepted hit per side and when, so only the strongest is charged inside one interval */
    private final long[] lastHitAt = new long[7];
    private final float[] lastHitAmount = new float[7];
    private int life;
    private int empty;
    private boolean ended;

    public VeronicaContainmentEntity(EntityType<? extends VeronicaContainmentEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.parts = new ContainmentPart[ContainmentShape.PARTS];
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i] = new ContainmentPart(this, i);
        }
        // reserve one id for the shell and one per part, so the parts' ids never collide
        this.setId(ENTITY_COUNTER.getAndAdd(this.parts.length + 1) + 1);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            TYPE = EntityType.Builder.<VeronicaContainmentEntity>of(VeronicaContainmentEntity::new, MobCategory.MISC)
                    .sized(0.6f, 0.6f)
                    .clientTrackingRange(12)
                    .updateInterval(2)
                    .fireImmune()
                    .noSummon()
                    .build("veronica_containment");
            helper.register(MelmeLixMod.id("veronica_containment"), TYPE);
        });
    }

    public static VeronicaContainmentEntity active(ServerPlayer p) {
        VeronicaContainmentEntity e = ACTIVE.get(p.getUUID());
        // Stale entries are dropped lazily on lookup. A removed or ended shell never counts as
        // active.
        if (e != null && (e.isRemoved() || e.ended)) {
            ACTIVE.remove(p.getUUID());
            return null;
        }
        return e;
    }

    public static VeronicaContainmentEntity deploy(ServerPlayer owner, Vec3 at, LivingEntity target,
                                                   double width, double height) {
        ServerLevel level = owner.serverLevel();
        VeronicaContainmentEntity e = new VeronicaContainmentEntity(TYPE, level);
        double half = ContainmentShape.halfFor(width,
                HulkbusterMovesConfig.get(HulkbusterMovesConfig.VERONICA_MARGIN),
                HulkbusterMovesConfig.get(HulkbusterMovesConfig.VERONICA_MIN_HALF),
                HulkbusterMovesConfig.get(HulkbusterMovesConfig.VERONICA_MAX_HALF));
        double h = ContainmentShape.heightFor(height,
                HulkbusterMovesConfig.get(HulkbusterMovesConfig.VERONICA_MIN_HEIGHT),
                HulkbusterMovesConfig.get(HulkbusterMovesConfig.VERONICA_MAX_HEIGHT));
        e.setPos(at.x, at.y, at.z);
        e.owner = owner.getUUID();
        e.entityData.set(HALF, (float) half);
        e.entityData.set(HEIGHT, (float) h);
        // -1 means no target.
        e.entityData.set(TARGET, target == null ? -1 : target.getId());
        e.entityData.set(PHASE_T, level.getGameTime());
        level.addFreshEntity(e);
        // Replaces any earlier shell recorded for this owner in the map.
        ACTIVE.put(owner.getUUID(), e);
        return e;
    }

    public void recall() {
        int ph = entityData.get(PHASE);
        // Recall is a no-op if it is already recalling or if called on the client. From a breach
        // (phase 3) it still recalls.
        if (ph == 2 || level().isClientSide) return;
        // Trapped entities are freed before the phase changes, so keepIn never runs against a
        // recalling shell.
        release();
        setPhase(2);
        ContainmentSounds.play((ServerLevel) level(), position().add(0, shapeNow().height * 0.5, 0),
                ContainmentSounds.Cue.RETRACT, 0.8f);
    }

    public boolean recalling() {
        int ph = entityData.get(PHASE);
        return ph == 2 || ph == 3;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(PHASE, 0).define(PHASE_T, 0L)
                .define(HALF, 2.0f).define(HEIGHT, 6.0f)
                .define(HP0, 1f).define(HP1, 1f).define(HP2, 1f).define(HP3, 1f)
                .define(HP4, 1f).define(HP5, 1f).define(HP6, 1f)
                .define(BREACH, -1).define(HIT, -1).define(TARGET, -1);
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // The superclass constructor can call setId before the parts array exists; this check
        // covers that case, and the constructor sets the ids again afterwards.
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                // Part i always gets shell id + i + 1, on server and client alike, so a hit on a
                // part id maps back to the right panel.
                this.parts[i].setId(id + i + 1);
            }
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk; the empty save methods below match this.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    // renders out to 160 blocks
    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        return d < 160.0 * 160.0;
    }

    /** Covers the whole shell; much taller while deploying or recalling, when the pylons fly in from above. */
    @Override
    public AABB getBoundingBoxForCulling() {
        ContainmentShape s = shapeNow();
        double r = s.cornerOff(0) + s.pylonR() * 3.2;
        // An extra 120 blocks upward while deploying or recalling, so the pylons above are not
        // culled.
        double up = s.height + Math.max(s.spike(), s.rise()) + (s.phase == 0 || s.phase == 2 ? 120 : 1);
        return new AABB(getX() - r, getY() - 1, getZ() - r, getX() + r, getY() + up, getZ() + r);
    }

    // ---- animation clock, shared with the client renderer ------------------------------------

    public ContainmentShape shapeNow() {
        return shape(0);
    }

    public ContainmentShape shape(float partial) {
        double half = entityData.get(HALF);
        double h = entityData.get(HEIGHT);
        // The shape object is cached and mutated on every call. Callers share it, so its values
        // are only valid for the current call.
        if (shape == null || shape.half != half || shape.height != h) {
            shape = new ContainmentShape(half, h);
        }
        long t0 = entityData.get(PHASE_T);
        double now = level().getGameTime() + (double) partial;
        shape.phase = entityData.get(PHASE);
        // Clamped at 0 because a freshly synced phase start can be ahead of the client clock.
        shape.age = Math.max(0, now - t0);
        shape.clock = now;
        for (int i = 0; i < HP.length; i++) shape.hp[i] = entityData.get(HP[i]);
        shape.breach = entityData.get(BREACH);
        int hit = entityData.get(HIT);
        if (hit < 0) {
            shape.hitSide = -1;
            shape.hitAge = 99;
        } else {
            shape.hitSide = hit >>> 24;
            long at = hit & 0xFFFFFF;
            // cyclic, so a passing 24-bit wrap can never make the mark flash backwards
            shape.hitAge = ((level().getGameTime() & 0xFFFFFFL) - at + 0x1000000L) % 0x1000000L + partial;
        }
        return shape;
    }

    public int targetId() {
        return entityData.get(TARGET);
    }

    private void setPhase(int ph) {
        entityData.set(PHASE, ph);
        entityData.set(PHASE_T, level().getGameTime());
    }

    // ---- server tick: everything that changes the world happens here ----------------------

    @Override
    public void tick() {
        super.tick();
        ContainmentShape s = shapeNow();
        // Parts are placed on both sides before the client returns, so hitboxes match the
        // animation everywhere.
        placeParts(s);
        if (level().isClientSide) {
            CLIENT_TICK.accept(this, s);
            return;
        }
        serverTick((ServerLevel) level(), s);
    }

    private void placeParts(ContainmentShape s) {
        // each part follows its box in the current shape; a null box takes it out of play
        for (ContainmentPart p : parts) {
            double[] b = s.box(p.index);
            p.place(b == null ? null : new AABB(
                    getX() + b[0], getY() + b[1], getZ() + b[2],
                    getX() + b[3], getY() + b[4], getZ() + b[5]));
        }
    }

    private void serverTick(ServerLevel level, ContainmentShape s) {
        int a = (int) Math.round(s.age);
        ServerPlayer o = owner();
        life++;
        // recall and breach are already ending, so the failsafes only recall before that
        if (s.phase != 2 && s.phase != 3) {
            // Seconds to ticks at 20 per second. A value of 0 or less disables the time limit.
            int max = HulkbusterMovesConfig.get(HulkbusterMovesConfig.VERONICA_MAX_SECONDS) * 20;
            if (o == null || !o.isAlive() || o.level() != level
                    || (max > 0 && life > max)) {
                recall();
                return;
            }
        }
        switch (s.phase) {
            case 0 -> {
                deployEvents(level, s, a, o);
                field(level, s, a, o);
                shove(level, s, o);
                // The shell seals at age 60. seal() resets the phase clock, so phase 1 starts at
                // age 0.
                if (a >= 60) seal(level, s, o);
            }
            case 1 -> {
                shove(level, s, o);
                keepIn(level, s);
                struggle(level, s, o);
                // an empty shell recalls itself
                if (trapped.isEmpty()) {
                    // Recalls after more than 100 consecutive sealed ticks (5 seconds) with
                    // nothing trapped. Any trapped entity resets the count.
                    if (++empty > 100) recall();
                } else empty = 0;
                if (a % 40 == 0) {
                    ContainmentSounds.play(level, position().add(0, s.height * 0.6, 0),
                            ContainmentSounds.Cue.ARC, 0.10f);
                }
            }
            case 2 -> {
                recallEvents(level, s, a);
                // Recall lasts 46 ticks, then the entity is removed. That removal triggers
                // onRemovedFromLevel and the cooldown.
                if (a >= 46) discard();
            }
            case 3 -> {
                // debris off the breached side, then recall
                if (a % 4 == 0 && a < 30) {
                    Vec3 at = sidePoint(s, entityData.get(BREACH), 0.25 + level.random.nextDouble() * 0.6);
                    HulkbusterMoveFx.fx(level, 20, at, sideNormal(entityData.get(BREACH)), 0.6f);
                }
                // A breach shows debris for 30 ticks, then hands over to the normal recall.
                if (a >= 30) {
                    setPhase(2);
                    ContainmentSounds.play(level, position().add(0, s.height * 0.5, 0),
                            ContainmentSounds.Cue.RETRACT, 0.8f);
                }
            }
            default -> {
            }
        }
    }

    private ServerPlayer owner() {
        return owner == null || getServer() == null
                ? null : getServer().getPlayerList().getPlayer(owner);
    }

    /** Ground point of a pylon foot. */
    private Vec3 pylonFoot(ContainmentShape s, int i) {
        double[] p = s.axisAt(i, 0);
        return position().add(p[0], 0, p[2]);
    }

    private void deployEvents(ServerLevel level, ContainmentShape s, int a, ServerPlayer o) {
        Vec3 mid = position();
        if (a == 0) {
            ContainmentSounds.play(level, mid, ContainmentSounds.Cue.UPLINK, 0.6f);
        }
        // The incoming cue plays 10 ticks before the first pylon lands.
        if (a == ContainmentShape.LAND[0] - 9 - 1) {
            ContainmentSounds.play(level, mid.add(0, 12, 0), ContainmentSounds.Cue.INCOMING, 1f);
        }
        for (int i = 0; i < 6; i++) {
            if (a == ContainmentShape.LAND[i]) impact(level, s, i, o);
        }
        // arc crackle every 6 ticks while the walls go up
        if (a >= 21 && a <= 46
                && (a - 21) % 6 == 0) {
            ContainmentSounds.play(level, mid.add(0, s.height * 0.4, 0),
                    ContainmentSounds.Cue.ARC, 0.6f);
        }
        for (int t = 0; t < 3; t++) {
            if (a == ContainmentShape.TIER_FROM[t]) {
                ContainmentSounds.play(level, mid.add(0, s.height * (0.2 + 0.3 * t), 0),
                        ContainmentSounds.Cue.UNFOLD, 0.5f + 0.2f * t);
            }
        }
        if (a == 47) {
            ContainmentSounds.play(level, mid.add(0, s.height, 0), ContainmentSounds.Cue.UNFOLD, 0.9f);
        }
    }

    private void impact(ServerLevel level, ContainmentShape s, int i, ServerPlayer o) {
        Vec3 at = pylonFoot(s, i);
        Vec3 out = at.subtract(position()).multiply(1, 0, 1).normalize();
        HulkbusterMoveFx.fx(level, 21, at, Vec3.ZERO, 1.3f);
        HulkbusterMoveFx.fx(level, 25, at, new Vec3(1.8, getId() * 7 + i, 6), 0.9f);
        HulkbusterMoveFx.fx(level, 20, at.add(0, 0.3, 0), new Vec3(out.x, 0.8, out.z), 0.9f);
        HulkbusterMoveFx.fx(level, 26, at, new Vec3(1.0, 3.5, 0), 0.7f);
        HulkbusterMoveFx.fx(level, 23, at.add(0, 0.5, 0), HulkbusterMoveFx.ORANGE, 2.5f);
        HulkbusterMoveFx.fx(level, 29, at, new Vec3(30, 10, 0), 0.6f);
        ContainmentSounds.play(level, at, ContainmentSounds.Cue.IMPACT, 0.8f);
        // whatever stands where a pylon lands is hurt and knocked away from the foot
        double r = s.pylonR() * 1.6;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(r, 2, r))) {
            // With an owner, the owner and anything HulkbusterHits rejects are skipped. Without
            // one, everything is pushed but nobody is hurt.
            if (o != null && (e == o || !HulkbusterHits.valid(o, e))) continue;
            Vec3 d = e.position().subtract(at).multiply(1, 0, 1);
            // An entity right on the foot has no direction of its own, so it is pushed outward
            // from the centre instead.
            Vec3 push = (d.lengthSqr() < 1.0e-4 ? out : d.normalize()).scale(0.7).add(0, 0.3, 0);
            if (o != null) e.hurt(HulkbusterHits.source(o, false),
                    HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.VERONICA_PYLON));
            e.setDeltaMovement(push);
            e.hurtMarked = true;
        }
        if (o != null) HulkbusterHits.terrain(o, at, 1.2, 0.35f);
    }

    /**
     * The field while deploying: anyone inside has their velocity damped and is nudged towards the
     * centre, is pulled down, staggered and stops navigating, and takes arc damage while the walls rise.
     */
    private void field(ServerLevel level, ContainmentShape s, int a, ServerPlayer o) {
        // The field starts only once the first pylon has landed.
        if (a < ContainmentShape.LAND[0]) return;
        double ring = s.cornerOff(0) + 0.4;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(position(), position()).inflate(ring, 0, ring)
                        .expandTowards(0, s.height + 6, 0).move(0, -1, 0))) {
            if (e == o || e.isSpectator() || (e instanceof Player pl && pl.isCreative())) continue;
            Vec3 rel = e.position().subtract(position());
            double room = s.inner(0) - e.getBbWidth() * 0.5 - 0.15;
            Vec3 v = e.getDeltaMovement();
            // Keeps 30% of horizontal speed each tick.
            double vx = v.x * 0.30;
            double vz = v.z * 0.30;
            double rh = Math.sqrt(rel.x * rel.x + rel.z * rel.z);
            // Entities are nudged toward the centre only outside 60% of the free room.
            if (rh > 1.0e-4 && !ContainmentShape.within(rel.x, rel.z, room * 0.6, 0)) {
                vx -= rel.x / rh * 0.15;
                vz -= rel.z / rh * 0.15;
            }
            // no climbing out: anything above the floor is pulled down
            double vy = rel.y > 0.6 ? Math.min(v.y, -0.35) : Math.min(v.y, 0.0);
            e.setDeltaMovement(vx, vy, vz);
            e.hurtMarked = true;
            // Fall distance is reset, so the forced descent deals no fall damage.
            e.fallDistance = 0;
            HulkbusterHits.stagger(e, 8);
            if (e instanceof Mob m) m.getNavigation().stop();
            // arc damage every 8 ticks while the walls go up
            if (o != null && a >= 21 && a <= 46
                    && (a - 21) % 8 == 0 && HulkbusterHits.valid(o, e)) {
                e.hurt(HulkbusterHits.source(o, true),
                        HulkbusterMovesConfig.dmg(HulkbusterMovesConfig.VERONICA_ARC));
            }
        }
    }

    /**
     * The walls push. Anything overlapping a solid wall part is moved clear of that wall along its
     * normal, back to whichever side it was on, and stopped.
     */
    private void shove(ServerLevel level, ContainmentShape s, ServerPlayer o) {
        for (ContainmentPart p : parts) {
            // Sides run 0..5 for the walls and 6 is the top.
            if (!p.solid() || p.side() == 6) continue; // breached panels stay open; the top does not push
            AABB b = p.getBoundingBox();
            for (Entity e : level.getEntities(this, b.deflate(0.05),
                    x -> x instanceof LivingEntity && !x.isSpectator() && !(x instanceof ContainmentPart))) {
                Vec3 rel = e.position().subtract(position());
                double[] n = ContainmentShape.normal(p.side());
                double along = rel.x * n[0] + rel.z * n[1]; // outward is positive on this axis
                double yHere = Math.max(0, rel.y);
                double wall = s.inner(yHere);
                // Half the width measured along the normal. A diagonal normal sums both
                // components, so the margin covers the box corner.
                double hw = e.getBbWidth() * 0.5 * (Math.abs(n[0]) + Math.abs(n[1])) + 0.06;
                // pushed back to whichever side they came from, never through to the other
                double tooth = s.tooth();
                // On the inner side of the wall, pushed inward by the tooth, half the body width
                // and a margin. Otherwise pushed out past the foot offset of the wall, so nobody
                // is ever moved through the panel.
                double to = along < wall - 0.02 + 0.21
                        ? wall - tooth - hw - 0.12
                        : s.wallOff(0) + 0.21 + tooth + hw + 0.12;
                Vec3 dest = new Vec3(e.getX() + n[0] * (to - along), e.getY(),
                        e.getZ() + n[1] * (to - along));
                // Moves only along the normal by (to - along); height and the position along the
                // wall stay the same.
                e.teleportTo(dest.x, dest.y, dest.z);
                e.setDeltaMovement(Vec3.ZERO);
                e.hurtMarked = true;
            }
        }
    }

    /**
     * Seal: everything the finished shell holds, other than the owner and spectators, is trapped.
     */
    private void seal(ServerLevel level, ContainmentShape s, ServerPlayer o) {
        setPhase(1);
        // The trapped set is rebuilt from scratch at sealing.
        trapped.clear();
        double r = s.cornerOff(0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(position(), position()).inflate(r, 0, r)
                        .expandTowards(0, s.height + 3, 0).move(0, -3, 0))) {
            if (e == o || e.isSpectator() || !held(s, e)) continue;
            trapped.put(e.getId(), e.position());
        }
        Vec3 top = position().add(0, s.apexY(), 0);
        ContainmentSounds.play(level, top, ContainmentSounds.Cue.SEAL, 1f);
        HulkbusterMoveFx.fx(level, 23, top, HulkbusterMoveFx.BLUE, 3f);
        HulkbusterMoveFx.fx(level, 28, position().add(0, s.height, 0), new Vec3(0, 1, 0), 1f);
    }

    private void keepIn(ServerLevel level, ContainmentShape s) {
        List<Integer> gone = new ArrayList<>();
        for (Map.Entry<Integer, Vec3> en : trapped.entrySet()) {
            Entity e = level.getEntity(en.getKey());
            if (!(e instanceof LivingEntity le) || !le.isAlive() || e.isRemoved()
                    || e.level() != level || e.isSpectator()) {
                gone.add(en.getKey());
                continue;
            }
            if (held(s, e)) {
                en.setValue(e.position());
                continue;
            }
            // out of the shell: put back where they were last held, unless that was below the
            // floor or they are already far from it, in which case they are let go
            Vec3 last = en.getValue();
            // 64 is 8 blocks squared. An entity that has already moved further than that, or was
            // last held under the floor, is released rather than teleported back.
            if (last.y < getY() - 0.5 || e.position().distanceToSqr(last) > 64) {
                gone.add(en.getKey());
                continue;
            }
            e.teleportTo(last.x, last.y, last.z);
            // Horizontal motion is cancelled and only falling is kept, so a put-back entity cannot
            // rise straight out again.
            e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
            e.hurtMarked = true;
        }
        // Removed after the loop, since removing while iterating the entry set would throw.
        gone.forEach(trapped::remove);
    }

    private boolean held(ContainmentShape s, Entity e) {
        Vec3 rel = e.position().subtract(position());
        // Below the floor only a horizontal footprint test applies, with 0.3 of slack past the
        // inner wall.
        if (rel.y < -0.5) return ContainmentShape.within(rel.x, rel.z,
                s.inner(0) + 0.3, e.getBbWidth() * 0.5);
        // A negative slack of width/2 - 0.3 on a thin entity lets it count as inside slightly
        // beyond the wall.
        return s.inside(rel.x, rel.y, rel.z, e.getBbWidth() * 0.5 - 0.3);
    }

    /** Let go of everything trapped. */
    private void release() {
        trapped.clear();
    }

    /**
     * Trapped mobs that have a target, are hostile or are heavy strike the wall they are facing,
     * every few ticks each, for their attack damage (with a floor), scaled for bosses and by config.
     */
    private void struggle(ServerLevel level, ContainmentShape s, ServerPlayer o) {
        int every = Math.max(4, HulkbusterMovesConfig.get(HulkbusterMovesConfig.VERONICA_STRIKE_TICKS));
        // iterate a copy: a strike can breach the shell, which clears the trapped set
        for (int id : new ArrayList<>(trapped.keySet())) {
            // An earlier strike in this same loop may have breached the shell and emptied the set.
            if (!trapped.containsKey(id)) continue;
            if (!(level.getEntity(id) instanceof Mob m)) continue;
            // Adding the entity id spreads the strikes, so several trapped mobs do not all hit the
            // wall on the same tick.
            if ((life + id) % every != 0) continue;
            boolean heavy = HulkbusterHits.heavy(m);
            LivingEntity want = m.getTarget();
            if (want == null && !(m instanceof Enemy) && !heavy) continue;
            // the wall they are looking towards, not the one they are closest to
            Vec3 rel = m.position().subtract(position());
            Vec3 dir = want != null
                    ? want.position().subtract(m.position())
                    : m.getLookAngle();
            // Aims 4 blocks ahead horizontally from the mob's position, so the chosen side follows
            // its facing and not the nearest wall.
            Vec3 aim = rel.add(dir.multiply(1, 0, 1).normalize().scale(4));
            int side = s.sideToward(aim.x, rel.y + m.getBbHeight() * 0.8, aim.z);
            double attack = m.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)
                    ? m.getAttributeValue(Attributes.ATTACK_DAMAGE) : 0;
            // Attack damage with a floor of 4, or 60 for heavy mobs. For example, a non-boss
            // zombie with attack 3 and a strike multiplier of 2 deals max(3,4)*2 = 8.
            float dmg = (float) (Math.max(attack, heavy ? 60 : 4)
                    * (HulkbusterHits.boss(m)
                    ? HulkbusterMovesConfig.get(HulkbusterMovesConfig.VERONICA_BOSS_MULTIPLIER) : 1)
                    * HulkbusterMovesConfig.get(HulkbusterMovesConfig.VERONICA_STRIKE_MULTIPLIER));
            m.swing(InteractionHand.MAIN_HAND);
            // the strike lands on the panel near where the mob stands, clamped onto the panel
            Vec3 at;
            if (side == 6) {
                at = position().add(rel.x, s.height - 0.2, rel.z);
            } else {
                double[] n = ContainmentShape.normal(side);
                double frac = Mth.clamp((rel.y + m.getBbHeight() * 0.7) / s.height, 0.05, 0.95);
                double half = s.wallOff(s.height * frac) * 0.5;
                // Position along the wall, clamped to half of the wall offset at that height so
                // the mark stays on the panel.
                double along = Mth.clamp(rel.x * n[1] - rel.z * n[0], -half, half);
                at = sidePoint(s, side, frac).add(n[1] * along, 0, -n[0] * along);
            }
            m.getLookControl().setLookAt(at.x, at.y, at.z);
            damageSide(level, side, dmg, at);
        }
    }

    // ---- hits ------------------------------------------------------------------------------

    /**
     * A strike on one plane. Only hits with an attacking entity or explosions count, and only while
     * the shell is deploying or sealed.
     */
    boolean hurtPart(ContainmentPart part, DamageSource source, float amount) {
        if (level().isClientSide || ended) return false;
        // Damage that ignores invulnerability, such as void or kill commands, removes the shell
        // outright and does not count as wall damage.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            discard();
            return true;
        }
        int ph = entityData.get(PHASE);
        if (ph == 2 || ph == 3) return false; // already going home
        // Damage with no causing entity only counts if it is an explosion; environmental damage is
        // ignored.
        if (source.getEntity() == null && !source.is(DamageTypeTags.IS_EXPLOSION)) return false;
        float amt = titan(source)
                ? amount * (float) HulkbusterMovesConfig.get(HulkbusterMovesConfig.VERONICA_TITAN_MULTIPLIER)
                : amount;
        int side = part.side();
        // within 8 ticks of the last hit on this side only a stronger hit counts, and only the difference
        long now = level().getGameTime();
        float eff = amt;
        // Hits on one side less than 8 ticks apart are merged: a 10 then a 14 charges 10 and then
        // 4, while a 10 then a 6 charges only the 10. The stored amount is the full hit, not the
        // charged difference.
        if (now - lastHitAt[side] < 8) {
            if (amt <= lastHitAmount[side]) return false;
            eff = amt - lastHitAmount[side];
        }
        lastHitAt[side] = now;
        // Keeps the raw amount, so the next hit inside the window is compared with the whole
        // earlier blow.
        lastHitAmount[side] = amt;
        // the contact point is the nearest point of the part's box to where the blow came from
        AABB b = part.getBoundingBox();
        Vec3 from = source.getSourcePosition();
        Vec3 at = from == null
                ? b.getCenter()
                : new Vec3(Mth.clamp(from.x, b.minX, b.maxX),
                Mth.clamp(from.y, b.minY, b.maxY), Mth.clamp(from.z, b.minZ, b.maxZ));
        damageSide((ServerLevel) level(), side, eff, at);
        return true;
    }

    public static boolean titan(DamageSource source) {
        // The causing entity (for example the thrower) and the direct entity (for example the
        // projectile) are checked separately.
        Entity src = source.getEntity();
        Entity direct = source.getDirectEntity();
        if (direct instanceof ThrownStormbreaker) return true;
        return src instanceof Player p
                && (GammaForm.isApex(p)
                || StormStrength.wielder(p));
    }

    private void damageSide(ServerLevel level, int side, float amount, Vec3 at) {
        if (amount <= 0 || side < 0 || side > 6
                || entityData.get(BREACH) >= 0) return;
        ContainmentShape s = shapeNow();
        int before = s.stage(side);
        float max = (float) Math.max(1, HulkbusterMovesConfig.get(HulkbusterMovesConfig.VERONICA_WALL_HEALTH));
        // HP is a 0..1 fraction of the configured wall health, which is floored at 1 to avoid
        // dividing by zero. With health 200, a 50 damage hit removes 0.25.
        float hp = Math.max(0, entityData.get(HP[side]) - amount / max);
        entityData.set(HP[side], hp);
        // Packs the side into the top byte and the low 24 bits of game time below it; sides only
        // go up to 6, so the packed value stays positive and never reads as the -1 "no hit"
        // marker.
        entityData.set(HIT, side << 24 | (int) (level.getGameTime() & 0xFFFFFF));
        Vec3 n = sideNormal(side);
        // Effect strength scales with the fraction removed times 4, clamped to 0.3..1.5. A 0.25
        // loss gives k = 1.0.
        float k = Mth.clamp(amount / max * 4, 0.3f, 1.5f);
        HulkbusterMoveFx.fx(level, 20, at, n, 0.4f + 0.6f * k);
        ContainmentSounds.play(level, at, ContainmentSounds.Cue.HIT, Math.min(1f, k));
        if (hp <= 0) breach(level, s, side, at);
        else {
            // Writes into the cached shape so that stage(side) compares the new hp against the
            // stage read before the hit.
            s.hp[side] = hp;
            if (s.stage(side) != before) {
                // the stage change gets its own cue, not every hit
                ContainmentSounds.play(level, at, ContainmentSounds.Cue.STRAIN, 0.6f + 0.15f * s.stage(side));
                HulkbusterMoveFx.fx(level, 20, at, n.add(0, 0.6, 0), 1.2f);
                HulkbusterMoveFx.fx(level, 23, at, HulkbusterMoveFx.ORANGE, 1.4f);
            }
        }
    }

    private void breach(ServerLevel level, ContainmentShape s, int side, Vec3 at) {
        entityData.set(HP[side], 0f);
        entityData.set(BREACH, side);
        release(); // the plane is gone: what it was holding is free
        setPhase(3);
        Vec3 n = sideNormal(side);
        HulkbusterMoveFx.fx(level, 20, at, n, 2f);
        HulkbusterMoveFx.fx(level, 23, at, HulkbusterMoveFx.WHITE, 3.5f);
        HulkbusterMoveFx.fx(level, 21, position().add(n.scale(s.wallOff(0))), n, 1.2f);
        HulkbusterMoveFx.fx(level, 29, at, new Vec3(32, 12, 0), 0.8f);
        ContainmentSounds.play(level, at, ContainmentSounds.Cue.BREACH, 1f);
    }

    /** Horizontal outward normal of a wall side; straight up for the top or anything else. */
    private static Vec3 sideNormal(int side) {
        // Side 6, the top, and any out-of-range side all map to straight up.
        if (side < 0 || side >= 6) {
            return new Vec3(0, 1, 0);
        }
        double[] n = ContainmentShape.normal(side);
        return new Vec3(n[0], 0, n[1]);
    }

    /** A point on a panel at [frac] of its height, on the wall at that height. */
    private Vec3 sidePoint(ContainmentShape s, int side, double frac) {
        if (side == 6 || side < 0) {
            return position().add(0, s.height + s.rise() * 0.6, 0);
        }
        double y = s.height * frac;
        return position().add(sideNormal(side).scale(s.wallOff(y))).add(0, y, 0);
    }

    private void recallEvents(ServerLevel level, ContainmentShape s, int a) {
        for (int i = 0; i < 6; i++) {
            // each pylon's launch cue fires just before it lifts off
            if (a == 24 + ContainmentShape.R_LIFT[i] - 3) {
                Vec3 at = pylonFoot(s, i);
                ContainmentSounds.play(level, at, ContainmentSounds.Cue.LAUNCH, 0.7f);
                HulkbusterMoveFx.fx(level, 21, at, Vec3.ZERO, 1f);
                HulkbusterMoveFx.fx(level, 23, at.add(0, 0.3, 0), HulkbusterMoveFx.BLUE, 2f);
            }
        }
    }

    // ---- end of life -----------------------------------------------------------------------

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // ended makes this run once, and only on the server.
        if (level().isClientSide || ended) return;
        ended = true;
        release();
        if (owner != null) {
            // Removes the entry only if it still maps to this shell, so a newer shell for the same
            // owner stays registered.
            ACTIVE.remove(owner, this);
            ServerPlayer o = owner();
            // The cooldown starts only if the owner is online at removal.
            if (o != null) ServerAbilities.startCooldown(o, GemAbility.HB_CONTAIN,
                    HulkbusterMovesConfig.cooldown(HulkbusterMovesConfig.VERONICA_COOLDOWN));
        }
    }

    /** Forgets all active shells. */
    public static void clearAll() {
        ACTIVE.clear();
    }
}
