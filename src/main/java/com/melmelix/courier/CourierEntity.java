package com.melmelix.courier;

import com.melmelix.registry.ModItems;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

/**
 * The Courier. He walks up to a player, greets them, hands over the item he
 * carries, says goodbye and walks off, vanishing once nobody is watching. He
 * is never leashed, drops no loot, does not change dimensions and only takes
 * damage that bypasses invulnerability.
 *
 * The event side (who he visits, what he says and hands over) lives in
 * {@link CourierEvent}. What lives here is the walking: reaching the player,
 * noticing when he is stuck and teleporting near them, and leaving.
 */
public class CourierEntity extends PathfinderMob {

    // phases
    private static final int APPROACH = 0;
    private static final int GREET = 1;
    private static final int LEAVE = 2;

    // greet tick on which the item is handed over
    private static final int HAND_OVER = 45;

    // ticks without closing in before he counts as stuck
    private static final int STUCK = 200;

    // still ticks before he counts as stuck
    private static final int UNSTICK = 60;

    private static final int MAX_TELEPORTS = 4;

    /**
     * When this is null, the approach and greet phases find no player and he turns to leaving.
     */
    private UUID target;

    /** The test copy (/courier test). Not saved. */
    private boolean test = false;

    private int phase = APPROACH;

    private int phaseTicks;

    /** Closest distance to the player reached so far. */
    private double bestDist = Double.MAX_VALUE;

    /** Tick on which he last got closer to the player. */
    private int lastProgress;

    private boolean delivered;

    /** Where he walks to when leaving. */
    private Vec3 away;

    private Vec3 lastPos;

    private int stillTicks;

    private int teleports;

    public CourierEntity(EntityType<? extends CourierEntity> type, Level level) {
        super(type, level);
        // He carries a paper and never drops it.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.NEWSPAPER.get()));
        setDropChance(EquipmentSlot.MAINHAND, 0.0f);

        // Water is avoided rather than forbidden, so he can still cross it
        // when there is no other way.
        setPathfindingMalus(PathType.WATER, 8.0f);
        setPathfindingMalus(PathType.WATER_BORDER, 4.0f);
        // Lava, fire, damaging blocks and powder snow are forbidden.
        setPathfindingMalus(PathType.LAVA, -1.0f);
        setPathfindingMalus(PathType.DANGER_FIRE, 16.0f);
        setPathfindingMalus(PathType.DAMAGE_FIRE, -1.0f);
        setPathfindingMalus(PathType.DANGER_OTHER, 8.0f);
        setPathfindingMalus(PathType.DAMAGE_OTHER, -1.0f);
        setPathfindingMalus(PathType.POWDER_SNOW, -1.0f);
        setPathfindingMalus(PathType.DANGER_POWDER_SNOW, -1.0f);
    }

    /**
     * How far he will let himself drop while pathing.
     */
    @Override
    public int getMaxFallDistance() {
        return 2;
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                // Wide, so he can path to a player far away.
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    /** Set by {@link CourierEvent}: who we will deliver to. */
    void setup(UUID target, boolean test) {
        this.target = target;
        this.test = test;
        phase = APPROACH;
        phaseTicks = 0;
    }

    boolean isTest() {
        return test;
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        // He opens a door that is in his way.
        nav.setCanOpenDoors(true);
        // He can swim.
        nav.setCanFloat(true);
        return nav;
    }

    @Override
    protected void registerGoals() {
        // Only swimming and door opening; the walking itself is driven from
        // customServerAiStep.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new OpenDoorGoal(this, true));
    }

    /**
     * Server tick. Outside the overworld, or once the event no longer counts
     * him as current, he leaves (if the event still owns him) or vanishes.
     * Otherwise the current phase runs.
     */
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(level() instanceof ServerLevel level)) return;
        // Inside the overworld, if the event no longer counts him as current but still owns him,
        // he starts leaving. Otherwise he vanishes outright. A Courier already leaving just
        // carries on.
        if (level.dimension() != Level.OVERWORLD || !CourierEvent.current(this))  {
            if (phase != LEAVE && level.dimension() == Level.OVERWORLD && CourierEvent.ownedBy(this)) {
                beginLeaving(null);
            } else if (phase != LEAVE) {
                vanish();
                return;
            }
        }
        phaseTicks++;
        // The counter is bumped before the phase runs, so a fresh phase first sees phaseTicks = 1.
        ServerPlayer p = target == null || level.getServer() == null
        ? null
        : level.getServer().getPlayerList().getPlayer(target);

        boolean there = p != null && p.level() == level
        && p.isAlive() && !p.isSpectator();
        switch (phase) {
            case APPROACH -> approach(level, there ? p : null);
            case GREET -> greet(level, there ? p : null);
            default -> leave(level);
        }
    }

    // Walk up to the player.
    private void approach(ServerLevel level, ServerPlayer p)  {
        if (p == null) {
            beginLeaving(null);
            return;
        }
        double d = distanceTo(p);
        // Reaching 2.6 blocks ends the approach and resets the phase clock, so the greeting fires
        // on the next tick.
        if (d < 2.6) {
            getNavigation().stop();
            setSprinting(false);
            phase = GREET;
            phaseTicks = 0;
            return;
        }

        // ---- stuck detection ----------------------------------------------
        // Progress is watched two ways: how far he has closed in on the
        // player, and (once a second) whether he has moved at all. Standing
        // still, or being in water, lava or well below the player without
        // closing in, adds to stillTicks.
        if (d < bestDist - 1.0) {
            // Progress only counts when he closes in by more than a block beyond his best so far.
            // Small back-and-forth movement does not reset the stuck timer.
            bestDist = d;
            lastProgress = tickCount;
        }
        // The check runs once a second. 0.36 is 0.6 squared, so "still" means under 0.6 blocks of
        // movement since the last check.
        if (tickCount % 20 == 0) {
            Vec3 pos = position();
            boolean still = lastPos != null && pos.distanceToSqr(lastPos) < 0.36;
            boolean noCloser = tickCount- lastProgress > 40;
            boolean trapped = noCloser && (isInWater() || isInLava() || getY() < p.getY() - 3.0);
            // Each failing check adds 20 ticks, so UNSTICK (60) takes three failing checks in a
            // row. Any passing check resets the count to 0.
            stillTicks = still || trapped ? stillTicks + 20 : 0;
            lastPos = pos;
        }
        // Either trigger suffices: three failing checks, or STUCK (200) ticks without closing in.
        boolean stuck = stillTicks >= UNSTICK || tickCount - lastProgress > STUCK;

        if (stuck) {
            // Teleport near the player; after too many teleports he gives up.
            if (teleports >= MAX_TELEPORTS) {
                // Once MAX_TELEPORTS is reached, he vanishes on the next stuck tick.
                vanish();
                return;
            }
            Vec3 to = CourierEvent.nearSpot(level, p, this);
            if (to != null) {
                teleports++;
                getNavigation().stop();
                setDeltaMovement(Vec3.ZERO);
                teleportTo(to.x, to.y, to.z);
                resetFallDistance();
                bestDist = distanceTo(p);
                stillTicks = 0;
            } else {
                // No spot found: keep walking and check again a little later.
                stillTicks = 40;
            }
            // Both branches restart the progress timer. When no spot was found, stillTicks of 40
            // means one more failing check brings it back to 60 and triggers another attempt.
            lastProgress = tickCount;
            lastPos = to == null ? position() : null;
            return;
        }
        // Re-pathing runs every 10 ticks (phase ticks 1, 11, 21 and so on) or whenever the path
        // ends, so he follows a moving player.
        if (phaseTicks % 10 == 1 || getNavigation().isDone())  {
            // Sprint while far away, walk once close.
            boolean run = d > 10.0;
            setSprinting(run);
            getNavigation().moveTo(p, run ? 1.35 : 0.9);
        }
        getLookControl().setLookAt(p, 20.0f, 20.0f);
    }

    // Greet, hand over the item, then move on.
    private void greet(ServerLevel level, ServerPlayer p) {
        if (p == null) { beginLeaving(null); return; }
        getNavigation().stop();
        getLookControl().setLookAt(p, 30.0f, 30.0f);

        // The player walked off after the delivery: leave.
        if (distanceTo(p) > 6.0 && delivered) {
            // Leaving away from the player, so he walks off in the direction that faces away from
            // them.
            beginLeaving(p);
            return;
        }
        // The player stepped away before the delivery: walk up again.
        if (distanceTo(p) > 6.0) {
            phase = APPROACH;
            phaseTicks = 0;
            bestDist = Double.MAX_VALUE;
            lastProgress = tickCount;
            stillTicks = 0;
            lastPos = null;
            return;
        }

        // Chat lines go out on exact ticks of the greet phase. Restarting the approach resets
        // phaseTicks and repeats the greeting.
        if (phaseTicks == 1) {
            say(p, CourierEvent.line(this, "greet"));
        }
        if (phaseTicks == HAND_OVER) {
            swing(InteractionHand.MAIN_HAND);
            setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            CourierEvent.handOver(this, p);
            delivered = true;
            say(p, CourierEvent.line(this, "bye"));
        }
        // Afterwards he walks on to the next nearby player, or leaves.
        if (phaseTicks >= 75) {
            // This runs on every tick from 75 onward. Retargeting leaves the phase, and leaving
            // switches to LEAVE, so either way it fires once.
            ServerPlayer next = CourierEvent.nextNear(this);
            if (next != null && next != p)
            {
                target = next.getUUID();
                CourierEvent.retarget(this, next);
                setItemSlot(EquipmentSlot.MAINHAND, CourierEvent.carried(this));
                phase = APPROACH;
                phaseTicks = 0;
                bestDist = Double.MAX_VALUE;
                lastProgress = tickCount;
                stillTicks = 0;
                lastPos = null;
                delivered = false;
                return;
            } else {
                beginLeaving(p);
            }
        }
    }

    // Sends a chat line in his name.
    private void say(ServerPlayer p, String key) {
        net.minecraft.network.chat.Component name = getDisplayName();
        net.minecraft.network.chat.Component line = Component.literal("<").append(name).append("> ").append(Component.translatable(key));
        p.sendSystemMessage(line);
    }

    // Walk 32 blocks away from the player, or straight back if there is none.
    private void beginLeaving(ServerPlayer from) {
        phase = LEAVE;
        phaseTicks = 0;
        setSprinting(false);
        Vec3 dir = from == null
        ? Vec3.directionFromRotation(0.0f, getYRot() + 180.0f)
        : position().subtract(from.position()).multiply(1, 0, 1);
        // If he stands on the player's spot, or otherwise gets a zero direction, he falls back to
        // +X so that normalize never sees a zero vector.
        if (dir.lengthSqr() < 1.0E-4) dir = new Vec3(1, 0, 0);
        // The goal is a point 32 blocks out at his current height.
        away = position().add(dir.normalize().scale(32.0));
        CourierEvent.finished(this, delivered);
    }

    private void leave(ServerLevel level) {
        if (away != null && (phaseTicks % 20 == 1 || getNavigation().isDone())) {
            getNavigation().moveTo(away.x, away.y, away.z, 0.9);
        }
        // He walks a little way first.
        if (phaseTicks < 30) return;
        // He vanishes once no player within 48 blocks sees him and none is
        // within 12, or once every player is over 30 blocks away, or after
        // 600 ticks regardless.
        boolean watched = false;
        double nearest = Double.MAX_VALUE;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            double d = p.distanceTo (this);
            nearest = Math.min(nearest, d);
            if (d < 48.0 && hasLineOfSight(p) && CourierEvent.seen(level, p, position())) watched = true;
        }
        // The 600-tick limit makes him vanish even while watched, or while a player stays within
        // 12 to 30 blocks.
        if ((!watched && nearest > 12.0) || nearest > 30.0 || phaseTicks > 600) {
            vanish();
        }
    }

    private void vanish() {
        // beginLeaving has already reported the finish when the phase is LEAVE. This guard keeps
        // the event from being told twice.
        if (phase != LEAVE) CourierEvent.finished(this, delivered);
        discard();
    }

    // -------------------------------------------------------------- rules

    // Interacting with him does nothing.
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Only damage that bypasses invulnerability (/kill, the void) gets through.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Checking invulnerability here as well means a refused source returns false without
        // reaching the base logic.
        return !isInvulnerableTo(source) && super.hurt(source, amount);
    }

    // He never despawns and cannot be leashed.

    @Override
    public boolean removeWhenFarAway(double d) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    // He stays in his dimension.
    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    // no loot.
    @Override
	protected boolean shouldDropLoot() {
		return false;
	}

    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        // A reloaded Courier has no target. On the next tick the approach or greet phase finds no
        // player and he begins leaving.
        super.readAdditionalSaveData(tag);
        // The target is not kept across a reload.
        target = null;
    }

}
