/*
 * Runs a thrown shield as a hand-moved entity: launch or windUp takes the shield out of a player's
 * hand, and each server tick flies it outward. On its first leg it can home on an aimed or
 * curve-picked target. It strikes the nearest living entity in its path and may hop to further
 * foes, up to MAX_HOPS, and it reflects off walls up to MAX_BOUNCES. It then steers back until
 * caught into a hand or slot, or is dropped as an item if it has no live owner. The static PENDING
 * and MOTION maps are shared per player, and releaseTick must run every tick for each player to
 * fire delayed throws and track movement. Clients predict the same path in clientTick and blend in
 * server corrections.
 */
package com.melmelix.vibranium;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.flight.Flight;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suitfx.SuitDefence;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.power.PowerBlast;
import com.melmelix.power.Stones;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.armor.SuperSoldierArmor;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.serum.moves.SoldierMoves;
import com.melmelix.storm.StormArts;
import com.melmelix.storm.StormLoyalty;
import com.melmelix.storm.Weapon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownVibraniumShield extends Entity {
    /**
     * Blocks per tick on the outward leg, multiplied by power, so mastery scales throw speed.
     */
    public static final double SPEED = 2.7D;
    public static final double RETURN_SPEED = 2.3D;
    /**
     * Wall hits after which the next bounce is the last one and sends the shield home.
     */
    public static final int MAX_BOUNCES = 3;
    public static final double MAX_RANGE = 40.0D;
    /**
     * Counts outward ticks without a hit; it is reset on each hop, so every hop gets a fresh
     * allowance.
     */
    public static final int MAX_OUT_TICKS = 30;
    /**
     * Applied, times power, to targets that are neither strong nor blocking; strong or blocking
     * targets take STRONG_DAMAGE and heavier knockback instead.
     */
    public static final float PASS_DAMAGE = 45.0F;
    public static final float STRONG_DAMAGE = 10.0F;
    public static final double STRONG_KNOCK = 1.8D;
    public static final double PASS_KNOCK = 0.5D;
    /**
     * Ticks the shield may go without a live, non-spectator owner before it drops as an item.
     */
    public static final int ORPHAN_TICKS = 100;
    /**
     * Ticks between windUp and the actual launch, matching the start of the throw animation.
     */
    public static final int WINDUP = 6;
    public static final int THROW_ANIM = 12;

    /**
     * Entity-to-entity redirects allowed per throw; the struck set keeps a hop from revisiting a
     * target.
     */
    public static final int MAX_HOPS = 5;
    public static final double HOP_RANGE = 12.0D;
    /**
     * Radians of turn allowed per returning tick; TURN_GROW adds to it for each tick of the
     * return, so a long return tightens its curve.
     */
    public static final double TURN_BASE = 0.17D;
    public static final double TURN_GROW = 0.035D;
    /**
     * Return speed rises by RETURN_ACCEL or falls by RETURN_BRAKE each tick toward the cap set in
     * steer.
     */
    public static final double RETURN_ACCEL = 0.22D;
    public static final double RETURN_BRAKE = 0.30D;
    /**
     * Game ticks that a flying player hit on the first leg stays grounded.
     */
    public static final int KNOCKDOWN_TICKS = 40;
    /**
     * Initial upward speed of a shield pulled off the ground by magnetPull.
     */
    public static final double MAGNET_LIFT = 0.55D;

    /**
     * Stored in slot for off-hand throws; it cannot clash with a hotbar index, since main-hand
     * throws store player.getInventory().selected.
     */
    private static final int OFFHAND = 40;

    private static final EntityDataAccessor<ItemStack> ITEM = SynchedEntityData.defineId(ThrownVibraniumShield.class,
            EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Boolean> RETURNING = SynchedEntityData.defineId(ThrownVibraniumShield.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Network id of the owner, -1 when none; the client uses it to find where to steer.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID = SynchedEntityData.defineId(ThrownVibraniumShield.class,
            EntityDataSerializers.INT);
    /**
     * -1 for no magnet; otherwise 0 aims at the main arm's side and any other value at the
     * opposite arm.
     */
    private static final EntityDataAccessor<Integer> MAGNET_HAND = SynchedEntityData.defineId(ThrownVibraniumShield.class,
            EntityDataSerializers.INT);
    /**
     * True only for shields created by magnetPull; it slows early turning, caps return speed and
     * suppresses the catch animation.
     */
    private static final EntityDataAccessor<Boolean> LIFTED = SynchedEntityData.defineId(ThrownVibraniumShield.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Network id of the entity being homed on, -1 when none; synced so client prediction homes the
     * same way.
     */
    private static final EntityDataAccessor<Integer> AIM_ID = SynchedEntityData.defineId(ThrownVibraniumShield.class,
            EntityDataSerializers.INT);
    /**
     * Marks an aim chosen by curveTarget, which uses the wider 80-degree keep angle and the faster
     * CURVE_TURN.
     */
    private static final EntityDataAccessor<Boolean> CURVING = SynchedEntityData.defineId(ThrownVibraniumShield.class,
            EntityDataSerializers.BOOLEAN);

    /**
     * Ticks over which a small server position correction is spread on the client.
     */
    private static final int CORRECT_TICKS = 3;

    /**
     * Degrees off the look direction still counted as aimed; AIM_TURN is in radians per tick,
     * AIM_KEEP in degrees, and AIM_LEAD_MAX in ticks of target motion to lead.
     */
    public static final double AIM_CONE = 8.0D;
    public static final double AIM_TURN = 0.06D;
    public static final double AIM_KEEP = 55.0D;
    public static final int AIM_LEAD_MAX = 20;

    /**
     * A curve target must lie within CURVE_REACH blocks of the flight line and between 1 and
     * CURVE_AHEAD blocks along it.
     */
    public static final double CURVE_REACH = 4.0D;
    public static final double CURVE_AHEAD = 24.0D;
    public static final double CURVE_TURN = 0.13D;

    private UUID owner;
    /**
     * -1 means no remembered slot, as for magnet pulls, so caught falls back to the magnet hand or
     * free inventory space.
     */
    private int slot = -1;
    private int bounces;
    private int outTicks;
    private int orphanTicks;
    /**
     * Distance flown outward since the throw or the last hop; it is compared with MAX_RANGE.
     */
    private double travelled;

    private int hops;
    private int returnTicks;
    /**
     * Ids already hit this throw; met, nextTarget and curveTarget all skip them.
     */
    private final Set<Integer> struck = new HashSet<>();
    /**
     * Curve targets lost while homing, kept so curveTarget does not reacquire them.
     */
    private final Set<Integer> curveDropped = new HashSet<>();
    /**
     * Mastery multiplier on speed and damage, set in launch within 0.5 to 3.0.
     */
    private float power = 1.0F;
    /**
     * Previous center of the homing target; its change per tick serves as that target's velocity.
     */
    private Vec3 aimLast;

    /**
     * releaseAt is the game time at which releaseTick fires the throw.
     */
    private record Pending(InteractionHand hand, ItemStack stack, long releaseAt) {}

    // Throws waiting for the wind-up animation to finish, per player.
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Leftover server offset still to be blended into the client position.
     */
    private Vec3 correction = Vec3.ZERO;
    private int correctTicks;
    /**
     * Smoothed pitch of the spinning disc; discPitchO holds the previous tick's value for render
     * interpolation.
     */
    private float discPitch;
    private float discPitchO;

    public ThrownVibraniumShield(EntityType<? extends ThrownVibraniumShield> type, Level level) {
        super(type, level);
        // Vanilla collision is off because every tick moves the shield through glide after its own
        // block clip.
        this.noPhysics = true;
    }

    public static void launch(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Broken or non-shield stacks do nothing.
        if (!VibraniumShieldItem.is(stack) || VibraniumShieldItem.broken(stack)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        // Players without the serum only drop the shield a short way in front of them.
        if (!soldier(player)) {
            toss(player, hand, stack, level);
            return;
        }
        ThrownVibraniumShield shield = new ThrownVibraniumShield(VibraniumShields.THROWN.get(), level);
        shield.owner = player.getUUID();
        shield.entityData.set(OWNER_ID, player.getId());
        // Remembers where the shield came from so caught can put it back there.
        shield.slot = hand == InteractionHand.OFF_HAND ? OFFHAND : player.getInventory().selected;
        shield.setItem(stack.copy());
        Vec3 look = player.getLookAngle();
        // Spawns 0.6 blocks ahead of the eye and slightly lower, then 0.15 lower still.
        Vec3 at = player.getEyePosition().add(0, -0.2, 0).add(look.scale(0.6));
        shield.setPos(at.x, at.y - 0.15, at.z);
        // Example: a mastery multiplier of 4 is clamped to 3.0, giving a speed of 2.7 × 3 = 8.1
        // blocks per tick.
        shield.power = Mth.clamp(SerumMastery.tossSpeedMul(player), 0.5F, 3.0F);
        double speed = SPEED * shield.power;
        Vec3 dir = look;
        // If a target lies within the aim cone, the start direction points at where it will be
        // when the shield arrives.
        LivingEntity mark = aimTarget(player, look, speed);
        if (mark != null) {
            Vec3 c = mark.getBoundingBox().getCenter();
            Vec3 lead = lead(at, speed, c, motionOf(mark));
            Vec3 to = lead.subtract(at);
            // Skips the aim when the lead point is almost on the spawn point, where normalize
            // would be unstable.
            if (to.lengthSqr() > 1.0E-4) {
                dir = to.normalize();
            }
            shield.entityData.set(AIM_ID, mark.getId());
            shield.aimLast = c;
        }
        shield.setDeltaMovement(dir.scale(speed));
        shield.setYRot(player.getYRot());
        level.addFreshEntity(shield);
        // The hand is cleared only after the copy is spawned; the shield exists as the entity
        // until caught or dropped.
        player.setItemInHand(hand, ItemStack.EMPTY);
        player.getCooldowns().addCooldown(stack.getItem(), 10);
        // Recorded so a later magnet pull or catch targets this hand.
        ShieldHolster.setLastHand(player, hand);
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(), VibraniumShields.THROW.get(),
                SoundSource.PLAYERS, 1.0F, 0.95F + player.getRandom().nextFloat() * 0.1F);
    }

    public static boolean soldier(Player p) {
        return CoreSlot.serumWorn(p);
    }

    private static void toss(ServerPlayer player, InteractionHand hand, ItemStack stack, ServerLevel level) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves no horizontal direction, so the drop falls in place.
        flat = flat.lengthSqr() < 1.0E-6 ? Vec3.ZERO : flat.normalize();
        Vec3 at = player.getEyePosition().add(0, -0.4, 0).add(flat.scale(0.7));
        player.setItemInHand(hand, ItemStack.EMPTY);
        ItemEntity drop = HeavyItemEntity.dropNear(level, at, stack);
        drop.setDeltaMovement(flat.scale(0.3).add(0, 0.12, 0));
        // The pickup delay stops the thrower from grabbing the drop straight back.
        drop.setPickUpDelay(20);
        player.getCooldowns().addCooldown(stack.getItem(), 10);
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(), VibraniumShields.THROW.get(),
                SoundSource.PLAYERS, 0.45F, 0.8F + player.getRandom().nextFloat() * 0.1F);
        // Entities within 1.2 blocks of the drop point get a light push along the toss direction.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(1.2),
                o -> o != player && o.isAlive() && !PowerBlast.spared(o, player))) {
            e.knockback(0.2, -flat.x, -flat.z);
            e.hurtMarked = true;
        }
    }

    public static void windUp(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!VibraniumShieldItem.is(stack) || VibraniumShieldItem.broken(stack)) {
            return;
        }
        // Only one pending throw per player; repeated presses during the wind-up are ignored.
        if (PENDING.containsKey(player.getUUID())) {
            return;
        }
        if (!soldier(player)) {
            // Non-soldiers skip the wind-up, and launch turns this into a toss.
            launch(player, hand);
            return;
        }
        PENDING.put(player.getUUID(), new Pending(hand, stack, player.level().getGameTime() + WINDUP));
        // A 16-tick cooldown covers the 6-tick wind-up plus the 10 ticks launch adds.
        player.getCooldowns().addCooldown(stack.getItem(), 16);
        SoldierAnims.play(player, SoldierMove.THROW, THROW_ANIM);
    }

    // Last position and per-tick movement of each player, used to lead throws at them.
    private static final java.util.Map<java.util.UUID, net.minecraft.world.phys.Vec3[]> MOTION =
            new java.util.HashMap<>();

    /**
     * Players use the step recorded by releaseTick, which is zero until they are tracked; other
     * entities use their own delta movement.
     */
    static net.minecraft.world.phys.Vec3 motionOf(net.minecraft.world.entity.LivingEntity e) {
        if (e instanceof net.minecraft.server.level.ServerPlayer p) {
            net.minecraft.world.phys.Vec3[] m = MOTION.get(p.getUUID());
            return m == null ? net.minecraft.world.phys.Vec3.ZERO : m[1];
        }
        return e.getDeltaMovement();
    }

    /**
     * Must be called once per tick for each player: it records movement for leading and fires any
     * pending throw.
     */
    static void releaseTick(net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.world.phys.Vec3[] m =
                MOTION.computeIfAbsent(player.getUUID(), u -> new net.minecraft.world.phys.Vec3[]{
                        player.position(), net.minecraft.world.phys.Vec3.ZERO});
        net.minecraft.world.phys.Vec3 now = player.position();
        net.minecraft.world.phys.Vec3 step = now.subtract(m[0]);
        // Large jumps are teleports, not movement.
        m[1] = step.lengthSqr() > 16.0D ? net.minecraft.world.phys.Vec3.ZERO : step;
        m[0] = now;

        Pending p = PENDING.get(player.getUUID());
        if (p == null) {
            return;
        }
        long tick = player.level().getGameTime();
        // Fires once release time is reached; also clears entries whose release is more than
        // WINDUP + 2 ticks in the future, which only happens if game time moved backwards.
        if (tick >= p.releaseAt() || tick < p.releaseAt() - WINDUP - 2) {
            PENDING.remove(player.getUUID());
            // The identity check cancels the throw if the exact stack from windUp is no longer in
            // that hand, for example after a swap or drop.
            if (player.isAlive() && player.getItemInHand(p.hand()) == p.stack()
                    && !SoldierMoves.locked(player)) {
                launch(player, p.hand());
            }
        }
    }

    /**
     * Clears a player's pending throw and motion history so the static maps do not keep stale
     * entries.
     */
    static void forget(UUID player) {
        PENDING.remove(player);
        MOTION.remove(player);
    }

    /**
     * Turns a shield item lying on the ground into a returning, lifted shield that flies to the
     * soldier's last-used hand.
     */
    public static void magnetPull(ServerPlayer player, ItemEntity item) {
        ItemStack stack = item.getItem();
        if (!VibraniumShieldItem.is(stack)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level) || !soldier(player)) {
            return;
        }
        ThrownVibraniumShield shield = new ThrownVibraniumShield(VibraniumShields.THROWN.get(), level);
        shield.owner = player.getUUID();
        shield.entityData.set(OWNER_ID, player.getId());
        shield.entityData.set(MAGNET_HAND, ShieldHolster.lastHand(player));
        shield.slot = -1;
        shield.entityData.set(LIFTED, true);
        shield.setItem(stack.copy());
        shield.setPos(item.getX(), item.getY() + 0.3, item.getZ());
        shield.setDeltaMovement(new Vec3(0.0D, MAGNET_LIFT, 0.0D));
        shield.setReturning(true);
        // The ground item is emptied before discard, so the stack now exists only in the new
        // shield.
        item.setItem(ItemStack.EMPTY);
        item.discard();
        level.addFreshEntity(shield);
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                VibraniumShields.MAGNET.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, shield.getX(), shield.getY(), shield.getZ(),
                8, 0.3, 0.1, 0.3, 0.1);
        SoldierAnims.play(player, SoldierMove.CATCH_MAGNET, 14);
    }

    public ItemStack getItem() {
        return entityData.get(ITEM);
    }

    public void setItem(ItemStack stack) {
        entityData.set(ITEM, stack);
    }

    public boolean isReturning() {
        return entityData.get(RETURNING);
    }

    private void setReturning(boolean returning) {
        entityData.set(RETURNING, returning);
    }

    /**
     * Returns null for an offline, dead or spectating owner, which the tick treats as orphaned.
     */
    private Player ownerPlayer() {
        if (owner == null) {
            return null;
        }
        Player p = level().getPlayerByUUID(owner);
        return p != null && p.isAlive() && !p.isSpectator() ? p : null;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            clientTick();
            return;
        }
        ServerLevel level = (ServerLevel) level();
        // Both caught and drop empty the item before discarding, so an empty item means the shield
        // is already spent.
        if (getItem().isEmpty()) {
            discard();
            return;
        }

        Player home = ownerPlayer();
        if (home == null) {
            if (++orphanTicks > ORPHAN_TICKS) {
                drop();
                return;
            }
        } else {
            orphanTicks = 0;
        }
        // Keeps the synced owner id current so clients steer toward the owner or fall without one.
        int ownerId = home == null ? -1 : home.getId();
        if (entityData.get(OWNER_ID) != ownerId) {
            entityData.set(OWNER_ID, ownerId);
        }

        Vec3 pos = position();
        Vec3 vel = getDeltaMovement();

        if (isReturning()) {
            if (home == null) {
                // With no owner, drag of 0.8 and a 0.06 fall per tick apply, and the shield drops
                // as an item where it first meets a block.
                vel = vel.scale(0.8).add(0, -0.06, 0);
                BlockHitResult b = level.clip(new ClipContext(pos, pos.add(vel),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                if (b.getType() != HitResult.Type.MISS) {
                    setPos(b.getLocation().x, b.getLocation().y + 0.1, b.getLocation().z);
                    drop();
                    return;
                }
            } else {
                returnTicks++;
                // The magnet hand is rechecked every tick, so taking off magnets mid-flight
                // switches the target back to the chest.
                int magnet = magnetHand(home);
                if (entityData.get(MAGNET_HAND) != magnet) {
                    entityData.set(MAGNET_HAND, magnet);
                }
                Vec3 target = homeOf(home, magnet);
                vel = steer(pos, vel, target, returnTicks, Boolean.TRUE.equals(entityData.get(LIFTED)));
                // Tests the segment of this tick's motion, so a fast shield passing through the
                // target still counts; returns longer than 200 ticks are caught outright.
                if (reaches(pos, vel, target, magnet >= 0 ? 1.3D : 1.6D) || returnTicks > 200) {
                    caught(home, magnet);
                    return;
                }
            }
            // Returning shields with an owner are moved without a block clip, so they pass through
            // walls on the way home.
            glide(pos.add(vel), vel);
            return;
        }

        // Homing applies only on the first leg; once a hop or bounce happens, stopHoming has
        // cleared the aim.
        if (hops == 0 && bounces == 0) {
            if (entityData.get(AIM_ID) < 0) {
                curveTarget(level, pos, vel, home);
            }
            vel = home(pos, vel);
        }
        Vec3 end = pos.add(vel);
        BlockHitResult wall = level.clip(new ClipContext(pos, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        Vec3 stop = wall.getType() == HitResult.Type.MISS ? end : wall.getLocation();

        // Only the nearest entity met this tick is handled, because both branches return.
        for (LivingEntity e : met(level, pos, stop, vel)) {
            // The hit point is where the path enters the target's box inflated by 0.4, or the
            // target's feet if the path starts inside it.
            Vec3 at = e.getBoundingBox().inflate(0.4).clip(pos, stop).orElse(e.position());
            boolean rung = strike(level, e, at, vel, home);
            stopHoming();
            LivingEntity next = hops < MAX_HOPS ? nextTarget(level, at, home) : null;
            setPos(at.x, at.y, at.z);
            if (next != null) {
                hops++;
                Vec3 aim = next.getBoundingBox().getCenter().subtract(at);
                // The hop restarts at full throw speed and resets the out-time and range counters.
                setDeltaMovement(aim.normalize().scale(SPEED * power));
                hasImpulse = true;
                outTicks = 0;
                travelled = 0;
                // A rung strike has already played its ricochet, so the sound is added here only
                // for pass-through hits.
                if (!rung) {
                    ricochet(level, at, 0.7F);
                }
                return;
            }
            // A rung hit rebounds backward at 60% speed; a pass-through hit keeps going at 85%;
            // both start the return.
            setDeltaMovement(rung ? vel.reverse().scale(0.6) : vel.scale(0.85));
            hasImpulse = true;
            setReturning(true);
            return;
        }

        travelled += pos.distanceTo(stop);
        if (wall.getType() != HitResult.Type.MISS) {
            Vec3 n = Vec3.atLowerCornerOf(wall.getDirection().getNormal());
            bounces++;
            stopHoming();
            // Short-circuit matters: once bounces reach MAX_BOUNCES, outTicks is not incremented
            // on this wall hit.
            boolean last = bounces >= MAX_BOUNCES || ++outTicks >= MAX_OUT_TICKS || travelled >= MAX_RANGE;
            // The shield resumes 0.35 blocks off the wall face so the next clip does not start
            // inside the block.
            Vec3 at = wall.getLocation().add(n.scale(0.35));
            Vec3 bounced = bounce(level(), at, vel, n, home == null ? null : homeOf(home, magnetHand(home)), last, this);
            ricochet(level, wall.getLocation(), 1.0F);
            glide(at, bounced);
            hasImpulse = true;
            if (last) {
                setReturning(true);
            }
            return;
        }
        glide(end, vel);
        if (++outTicks >= MAX_OUT_TICKS || travelled >= MAX_RANGE) {
            setReturning(true);
        }
    }

    /**
     * Picks the living entity closest to the look line within AIM_CONE, with a clear line of sight
     * and at 1.5 to MAX_RANGE blocks, favoring small angles and then short distance.
     */
    private static LivingEntity aimTarget(ServerPlayer thrower, Vec3 look, double speed) {
        Vec3 eye = thrower.getEyePosition();
        ServerLevel level = thrower.serverLevel();
        // The box covers the look ray widened by the cone's radius at full range: 40 × tan(8°) ≈
        // 5.6, plus 2 blocks.
        AABB box = new AABB(eye, eye.add(look.scale(MAX_RANGE)))
                .inflate(MAX_RANGE * Math.tan(Math.toRadians(AIM_CONE)) + 2.0D);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, o -> o != thrower
                && o.isAlive() && !o.isSpectator() && !(o instanceof ArmorStand)
                && !PowerBlast.spared(o, thrower)
                && !o.isPassengerOfSameVehicle(thrower)
                && !(o instanceof OwnableEntity pet
                && thrower.getUUID().equals(pet.getOwnerUUID())))) {
            Vec3 c = e.getBoundingBox().getCenter();
            double d = c.distanceTo(eye);
            if (d < 1.5D || d > MAX_RANGE) {
                continue;
            }
            Vec3 v = motionOf(e);
            Vec3 ahead = lead(eye, speed, c, v);
            // Bigger or closer targets tolerate a wider miss angle.
            double slack = Math.toDegrees(Math.atan2(Math.max(e.getBbWidth(), e.getBbHeight() * 0.5) * 0.5D, d));
            // Either the current center or the led position may fall inside the cone.
            double angle = Math.min(angleTo(look, c.subtract(eye)), angleTo(look, ahead.subtract(eye))) - slack;
            if (angle > AIM_CONE) {
                continue;
            }
            if (level.clip(new ClipContext(eye, c, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, thrower)).getType() != HitResult.Type.MISS) {
                continue;
            }
            // Example: 4 degrees off at 20 blocks scores 4/8 + 0.4 × 0.5 = 0.7; the lowest score
            // wins.
            double score = Math.max(0.0D, angle) / AIM_CONE + 0.4D * d / MAX_RANGE;
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /**
     * Returns the angle in degrees between a direction and a vector; a near-zero vector counts as
     * 0 degrees, that is, as aimed.
     */
    private static double angleTo(Vec3 dir, Vec3 to) {
        double len = to.length();
        if (len < 1.0E-6) {
            return 0.0D;
        }
        return Math.toDegrees(Math.acos(Mth.clamp(dir.normalize().dot(to.scale(1.0D / len)), -1.0D, 1.0D)));
    }

    /**
     * Predicts where a target moving at v per tick will be when a projectile at the given speed
     * reaches it, refining flight time over four passes with lead time capped at AIM_LEAD_MAX
     * ticks. Example: 20 blocks at 2.7 per tick is about 7.4 ticks, so a target moving 0.2 per
     * tick is led about 1.5 blocks.
     */
    public static Vec3 lead(Vec3 from, double speed, Vec3 c, Vec3 v) {
        if (speed < 1.0E-4 || v == null) {
            return c;
        }
        double t = c.distanceTo(from) / speed;
        Vec3 at = c;
        for (int i = 0; i < 4; i++) {
            t = Math.min((double) AIM_LEAD_MAX, t);
            at = c.add(v.scale(t));
            t = at.distanceTo(from) / speed;
        }
        return at;
    }

    /**
     * Rotates the velocity toward the led aim target while keeping its speed; it drops the aim if
     * the target is gone or has swung past the keep angle.
     */
    private Vec3 home(Vec3 pos, Vec3 vel) {
        int id = entityData.get(AIM_ID);
        if (id < 0) {
            return vel;
        }
        Entity e = level().getEntity(id);
        double speed = vel.length();
        if (!(e instanceof LivingEntity t) || !t.isAlive() || t.isRemoved() || speed < 1.0E-4) {
            stopHoming();
            return vel;
        }
        Vec3 c = t.getBoundingBox().getCenter();
        // Target velocity is taken from how far its center moved since last tick, falling back to
        // delta movement on the first tick.
        Vec3 v = aimLast == null ? t.getDeltaMovement() : c.subtract(aimLast);
        aimLast = c;
        Vec3 to = lead(pos, speed, c, v).subtract(pos);
        if (to.lengthSqr() < 1.0E-4) {
            return vel;
        }
        Vec3 dir = vel.scale(1.0D / speed);
        if (angleTo(dir, to) > (Boolean.TRUE.equals(entityData.get(CURVING)) ? 80.0D : AIM_KEEP)) {
            stopHoming();
            return vel;
        }
        // The turn limit is in radians: AIM_TURN is about 3.4 degrees per tick, CURVE_TURN about
        // 7.4.
        return rotateToward(dir, to.normalize(),
                Boolean.TRUE.equals(entityData.get(CURVING)) ? CURVE_TURN : AIM_TURN).scale(speed);
    }

    /**
     * Only the server clears the synced aim; a lost curve target goes into curveDropped so it is
     * not picked again.
     */
    private void stopHoming() {
        aimLast = null;
        if (!level().isClientSide && entityData.get(AIM_ID) >= 0) {
            if (Boolean.TRUE.equals(entityData.get(CURVING))) {
                curveDropped.add(entityData.get(AIM_ID));
            }
            entityData.set(AIM_ID, -1);
            entityData.set(CURVING, false);
        }
    }

    /**
     * Looks along the current flight line for the foe needing the least sideways bend, preferring
     * nearer ones, and sets it as a curving aim.
     */
    private void curveTarget(ServerLevel level, Vec3 pos, Vec3 vel, Player thrower) {
        double speed = vel.length();
        if (thrower == null || speed < 1.0E-4) {
            return;
        }
        Vec3 dir = vel.scale(1.0D / speed);
        AABB box = new AABB(pos, pos.add(dir.scale(CURVE_AHEAD))).inflate(5.0D);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, o -> o.isAlive()
                && !o.isSpectator() && !struck.contains(o.getId()) && !curveDropped.contains(o.getId()))) {
            if (!foe(e, thrower)) {
                continue;
            }
            Vec3 c = e.getBoundingBox().getCenter();
            Vec3 rel = c.subtract(pos);
            double along = rel.dot(dir);
            if (along < 1.0D || along > CURVE_AHEAD) {
                continue;
            }
            // Sideways distance from the flight line to the target's edge; the center distance
            // minus half the width.
            double off = rel.subtract(dir.scale(along)).length() - e.getBbWidth() * 0.5D;
            if (off > CURVE_REACH) {
                continue;
            }
            // Example: 2 blocks off the line and 10 ahead scores 2 + 0.5 = 2.5; the raycast below
            // runs only for candidates that would win.
            double score = Math.max(0.0D, off) + along * 0.05D;
            if (score >= bestScore) {
                continue;
            }
            if (level.clip(new ClipContext(pos, c, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) {
                continue;
            }
            best = e;
            bestScore = score;
        }
        if (best != null) {
            entityData.set(AIM_ID, best.getId());
            entityData.set(CURVING, true);
            aimLast = best.getBoundingBox().getCenter();
        }
    }

    /**
     * Magnet catching needs both the magnet armor and the serum; otherwise -1.
     */
    private int magnetHand(Player home) {
        return SuperSoldierArmor.hasMagnets(home) && soldier(home) ? ShieldHolster.lastHand(home) : -1;
    }

    /**
     * With a magnet hand, the target is at 0.58 of body height, half a block to that arm's side
     * and 0.15 forward; otherwise half a block below the eye. At body yaw 0, forward is +Z and
     * right is -X.
     */
    public static Vec3 homeOf(Entity owner, int magnetHand) {
        if (magnetHand >= 0 && owner instanceof Player p) {
            HumanoidArm arm = magnetHand == 0 ? p.getMainArm() : p.getMainArm().getOpposite();
            float yaw = p.yBodyRot * Mth.DEG_TO_RAD;
            Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
            Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
            double side = arm == HumanoidArm.RIGHT ? 1.0D : -1.0D;
            return p.position().add(0, p.getBbHeight() * 0.58, 0)
                    .add(right.scale(0.5D * side))
                    .add(fwd.scale(0.15D));
        }
        return owner.getEyePosition().add(0, -0.5, 0);
    }

    /**
     * Turns toward the target by a bounded angle and eases speed toward a cap that drops when
     * pointing away. Example: at tick 10 and 2 blocks away, turn is 0.17 + 0.35 + 0.48 = 1.0
     * radian.
     */
    public static Vec3 steer(Vec3 pos, Vec3 vel, Vec3 target, int ticks, boolean lifted) {
        Vec3 to = target.subtract(pos);
        double dist = to.length();
        if (dist < 1.0E-4) {
            return vel;
        }
        Vec3 want = to.scale(1.0D / dist);
        double speed = vel.length();
        Vec3 dir = speed > 1.0E-4 ? vel.scale(1.0D / speed) : want;
        double turn = TURN_BASE + TURN_GROW * ticks;
        if (dist < 6.0D) {
            turn += (6.0D - dist) * 0.12D;
        }
        if (lifted) {
            // A lifted shield turns only 0.05 radians for its first two ticks so it rises off the
            // ground, then turns harder than normal.
            turn = ticks <= 2 ? 0.05D : turn + 0.25D;
        }
        dir = rotateToward(dir, want, Math.min(Math.PI, turn));
        double align = dir.dot(want);
        // The cap ranges from 2.3 when aligned down to 0.55 × 2.3 ≈ 1.27 when sideways or facing
        // away.
        double cap = RETURN_SPEED * (0.55D + 0.45D * Math.max(0.0D, align));
        if (lifted) {
            cap = Math.min(cap, 1.1D);
        }
        speed = speed < cap ? Math.min(cap, speed + RETURN_ACCEL) : Math.max(cap, speed - RETURN_BRAKE);
        // Speed never exceeds the remaining distance (at least 0.3), so the shield slows instead
        // of overshooting.
        speed = Math.min(speed, Math.max(0.3D, dist));
        return dir.scale(speed);
    }

    /**
     * Rotates unit vector a toward unit vector b by at most maxAngle radians in their shared
     * plane, or returns b when already within reach.
     */
    public static Vec3 rotateToward(Vec3 a, Vec3 b, double maxAngle) {
        double cos = Mth.clamp(a.dot(b), -1.0D, 1.0D);
        double angle = Math.acos(cos);
        if (angle <= maxAngle || angle < 1.0E-5) {
            return b;
        }
        Vec3 perp = b.subtract(a.scale(cos));
        if (perp.lengthSqr() < 1.0E-8) {
            // For opposite vectors there is no unique plane, so any axis perpendicular to a is
            // used.
            perp = a.cross(Math.abs(a.y) > 0.9D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0));
        }
        perp = perp.normalize();
        return a.scale(Math.cos(maxAngle)).add(perp.scale(Math.sin(maxAngle))).normalize();
    }

    /**
     * Measures from the point on this tick's motion segment closest to the target, not just the
     * end point.
     */
    private static boolean reaches(Vec3 pos, Vec3 vel, Vec3 target, double reach) {
        double len2 = vel.lengthSqr();
        double t = len2 < 1.0E-8 ? 0.0D
                : Mth.clamp(target.subtract(pos).dot(vel) / len2, 0.0D, 1.0D);
        return pos.add(vel.scale(t)).distanceToSqr(target) < reach * reach;
    }

    /**
     * Reflects velocity off the surface normal, losing 8% speed, and bends it toward home: 25%
     * normally and 60% on the last bounce. Example: velocity (1,0,0) against normal (-1,0,0)
     * reflects to (-1,0,0).
     */
    public static Vec3 bounce(Level level, Vec3 at, Vec3 vel,
                              Vec3 n, Vec3 home, boolean last, Entity self) {
        Vec3 r = vel.subtract(n.scale(2.0D * vel.dot(n)));
        double speed = r.length() * 0.92D;
        if (home == null || speed < 1.0E-4) {
            return r.scale(0.92D);
        }
        Vec3 toHome = home.subtract(at);
        if (toHome.lengthSqr() < 1.0E-6) {
            return r.scale(0.92D);
        }
        Vec3 homeDir = toHome.normalize();
        Vec3 rd = r.normalize();
        // On the last bounce, when home lies on the open side of the wall with a clear line, the
        // shield flies straight home.
        if (last && homeDir.dot(n) > 0.08D
                && level.clip(new ClipContext(at, home, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, self)).getType() == HitResult.Type.MISS) {
            return homeDir.scale(speed);
        }
        double blend = last ? 0.60D : 0.25D;
        Vec3 d = rd.scale(1.0D - blend).add(homeDir.scale(blend));
        if (d.lengthSqr() < 1.0E-6) {
            d = n;
        }
        d = d.normalize();
        // Keep the bounce leaving the wall.
        if (d.dot(n) < 0.15D) {
            // Raises the outward component to 0.15 so a blend toward a home behind the wall cannot
            // point back into it.
            d = d.add(n.scale(0.15D - d.dot(n))).normalize();
        }
        return d.scale(speed);
    }

    /**
     * Returns the nearest unstruck foe within HOP_RANGE with a clear line; bestD starts at 12², so
     * the search is a sphere rather than the box.
     */
    private LivingEntity nextTarget(ServerLevel level, Vec3 from, Player thrower) {
        LivingEntity best = null;
        double bestD = HOP_RANGE * HOP_RANGE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, from).inflate(HOP_RANGE),
                o -> o.isAlive() && !o.isSpectator() && !struck.contains(o.getId()))) {
            if (!foe(e, thrower)) {
                continue;
            }
            Vec3 c = e.getBoundingBox().getCenter();
            double d = c.distanceToSqr(from);
            if (d >= bestD) {
                continue;
            }
            if (level.clip(new ClipContext(from, c, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) {
                continue;
            }
            best = e;
            bestD = d;
        }
        return best;
    }

    /**
     * Never the thrower, an armor stand, a spared entity or the thrower's own pet; players count
     * only when the thrower is known, and mobs only if hostile or targeting the thrower.
     */
    private static boolean foe(LivingEntity e, Player thrower) {
        if (e == thrower || e instanceof ArmorStand) {
            return false;
        }
        if (thrower != null) {
            if (PowerBlast.spared(e, thrower)) {
                return false;
            }
            if (e instanceof OwnableEntity pet
                    && thrower.getUUID().equals(pet.getOwnerUUID())) {
                return false;
            }
        }
        if (e instanceof Player) {
            return thrower != null;
        }
        return e instanceof Enemy || e instanceof Mob m && thrower != null && m.getTarget() == thrower;
    }

    /**
     * Grounds a flying player for KNOCKDOWN_TICKS and drives them down; gauntlet or rod holders
     * and mind-powered fliers are exempt.
     */
    private void knockDown(ServerLevel level, LivingEntity e) {
        if (!(e instanceof ServerPlayer p)) {
            return;
        }
        if (!Stones.gauntlet(p).isEmpty() || !HeldAbilities.pairedRod(p).isEmpty()) {
            return;
        }
        Flight.State fs = Flight.state(p);
        if (fs != null && fs.source() == Flight.Source.MIND) {
            return;
        }
        boolean flying = fs != null || p.isFallFlying()
                || SuitFlight.flying(p);
        if (!flying) {
            return;
        }
        Flight.ground(p, level.getGameTime() + KNOCKDOWN_TICKS);
        SuitFlight.stop(p);
        if (p.isFallFlying()) {
            p.stopFallFlying();
        }
        // Keeps 30% of horizontal speed, discards vertical speed and pushes down at 0.8.
        p.setDeltaMovement(p.getDeltaMovement().multiply(0.3D, 0.0D, 0.3D).add(0.0D, -0.8D, 0.0D));
        p.hurtMarked = true;
        level.sendParticles(ParticleTypes.EXPLOSION, p.getX(), p.getY() + 1.0, p.getZ(),
                1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Predicts the server path for smooth display: the same homing, bounce and return steering,
     * but no entity hits, hops or drops.
     */
    private void clientTick() {
        Vec3 pos = position();
        Vec3 vel = getDeltaMovement();
        Entity home = level().getEntity(entityData.get(OWNER_ID));
        int magnet = entityData.get(MAGNET_HAND);
        Vec3 next;
        if (isReturning()) {
            if (home != null) {
                returnTicks++;
                vel = steer(pos, vel, homeOf(home, magnet), returnTicks,
                        Boolean.TRUE.equals(entityData.get(LIFTED)));
            } else {
                vel = vel.scale(0.8).add(0, -0.06, 0);
            }
            next = pos.add(vel);
        } else {
            returnTicks = 0;
            // The bounce count here is local to the client, counted from walls it hits in its own
            // prediction.
            if (bounces == 0) {
                vel = home(pos, vel);
            }
            Vec3 end = pos.add(vel);
            BlockHitResult wall = level().clip(new ClipContext(pos, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            if (wall.getType() != HitResult.Type.MISS) {
                Vec3 n = Vec3.atLowerCornerOf(wall.getDirection().getNormal());
                next = wall.getLocation().add(n.scale(0.35));
                bounces++;
                vel = bounce(level(), next, vel, n,
                        home == null ? null : homeOf(home, magnet), bounces >= MAX_BOUNCES, this);
            } else {
                next = end;
            }
        }
        // Spreads the remaining correction evenly: an offset of 0.9 moves 0.3 on each of the three
        // ticks.
        if (correctTicks > 0) {
            Vec3 step = correction.scale(1.0D / correctTicks);
            next = next.add(step);
            correction = correction.subtract(step);
            correctTicks--;
        }
        glide(next, vel);
    }

    // Server positions are blended in over a few ticks; large gaps snap instead.
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        Vec3 off = new Vec3(x, y, z).subtract(position());
        // More than 6 blocks away (36 squared) snaps, resetting old positions so rendering does
        // not interpolate across the jump.
        if (off.lengthSqr() > 36.0D) {
            setPos(x, y, z);
            xOld = x;
            xo = x;
            yOld = y;
            yo = y;
            zOld = z;
            zo = z;
            correction = Vec3.ZERO;
            correctTicks = 0;
            return;
        }
        correction = off;
        correctTicks = CORRECT_TICKS;
    }

    @Override
    public void lerpMotion(double x, double y, double z) {
        setDeltaMovement(x, y, z);
    }

    /**
     * Moves the shield without collision and points its yaw along horizontal motion; disc pitch
     * eases 45% toward the motion's climb angle each tick.
     */
    private void glide(Vec3 to, Vec3 vel) {
        setDeltaMovement(vel);
        setPos(to.x, to.y, to.z);
        double h = vel.horizontalDistance();
        if (h > 1.0E-4) {
            setYRot((float) (Mth.atan2(vel.x, vel.z) * Mth.RAD_TO_DEG));
        }
        discPitchO = discPitch;
        if (vel.lengthSqr() > 1.0E-6) {
            float target = (float) (Mth.atan2(vel.y, Math.max(h, 1.0E-4)) * Mth.RAD_TO_DEG);
            discPitch += (target - discPitch) * 0.45F;
        }
    }

    public float discPitch(float partialTick) {
        return Mth.lerp(partialTick, discPitchO, discPitch);
    }

    /**
     * Collects living, unstruck, unspared entities whose box, inflated by 0.4, the segment crosses
     * or starts inside, sorted nearest first.
     */
    private List<LivingEntity> met(ServerLevel level, Vec3 from, Vec3 to, Vec3 vel) {
        Entity thrower = owner == null ? null : level.getEntity(owner);
        AABB box = new AABB(from, to).inflate(1.0D);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                o -> o.isAlive() && !o.isSpectator())) {
            if (e == thrower || struck.contains(e.getId())) {
                continue;
            }
            AABB hit = e.getBoundingBox().inflate(0.4);
            if (!hit.contains(from) && hit.clip(from, to).isEmpty()) {
                continue;
            }
            if (thrower != null && PowerBlast.spared(e, thrower)) {
                continue;
            }
            out.add(e);
        }
        out.sort((a, b) -> Double.compare(a.distanceToSqr(from), b.distanceToSqr(from)));
        return out;
    }

    private boolean strike(ServerLevel level, LivingEntity e, Vec3 at, Vec3 vel, Player thrower) {
        // Recorded before damage so this throw never hits the same entity twice.
        struck.add(e.getId());
        if (hops == 0 && bounces == 0) {
            knockDown(level, e);
        }
        Entity cause = thrower != null ? thrower : this;
        DamageSource src = new DamageSource(level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(ShieldDefence.THROWN), this, cause);
        Vec3 dir = new Vec3(vel.x, 0.0D, vel.z);
        dir = dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : dir.normalize();
        boolean blocking = e.isBlocking();

        if (!strong(e) && !blocking) {
            // Clearing invulnerability lets the hit land even right after other damage.
            e.invulnerableTime = 0;
            boolean hurt = e.hurt(src, PASS_DAMAGE * power);
            // A refused hit on an entity now blocking is treated as a rung strike.
            if (!hurt && e.isBlocking()) {
                ricochet(level, at, 1.2F);
                return true;
            }
            e.knockback(PASS_KNOCK, -dir.x, -dir.z);
            e.hurtMarked = true;
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 8, 0.3, 0.3, 0.3, 0.2);
            level.playSound(null, at.x, at.y, at.z, VibraniumShields.CLANG.get(), SoundSource.PLAYERS,
                    0.9F, 0.95F + random.nextFloat() * 0.15F);
            return false;
        }

        // Strong or blocking targets take reduced damage but strong knockback plus a lift:
        // resistance 0.5 gives 0.25 × 0.5 = 0.125 upward.
        e.hurt(src, STRONG_DAMAGE * power);
        e.knockback(STRONG_KNOCK, -dir.x, -dir.z);
        double resist = Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0D, 1.0D);
        e.setDeltaMovement(e.getDeltaMovement().add(0.0D, 0.25D * (1.0D - resist), 0.0D));
        e.hurtMarked = true;
        ricochet(level, at, 1.2F);
        return true;
    }

    /**
     * Bosses, players wearing any suit piece, players bonded to either storm weapon, gauntlet
     * holders, and players wearing the serum or power core.
     */
    public static boolean strong(LivingEntity e) {
        if (StormArts.boss(e)) {
            return true;
        }
        if (e instanceof Player p) {
            for (EquipmentSlot s : SuitRuntime.SLOTS) {
                if (SuitDefence.suitPiece(p.getItemBySlot(s))) {
                    return true;
                }
            }
            return StormLoyalty.bondId(p, Weapon.MJOLNIR) != null
                    || StormLoyalty.bondId(p, Weapon.STORMBREAKER) != null
                    || !Stones.gauntlet(p).isEmpty()
                    || CoreSlot.serumWorn(p)
                    || CoreSlot.powerWorn(p);
        }
        return false;
    }

    private void ricochet(ServerLevel level, Vec3 at, float volume) {
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z,
                10, 0.15, 0.15, 0.15, 0.3);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 6, 0.2, 0.2, 0.2, 0.25);
        level.playSound(null, at.x, at.y, at.z, VibraniumShields.RICOCHET.get(), SoundSource.PLAYERS,
                volume, 0.9F + random.nextFloat() * 0.2F);
    }

    /**
     * A magnet catch prefers that hand; otherwise the original off-hand or slot if empty, then any
     * free inventory space, then a drop at the player.
     */
    private void caught(Player p, int magnet) {
        ItemStack stack = getItem();
        Inventory inv = p.getInventory();
        InteractionHand landed = null;
        if (magnet >= 0) {
            InteractionHand hand = magnet == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            if (p.getItemInHand(hand).isEmpty()) {
                p.setItemInHand(hand, stack);
                landed = hand;
            } else if (!inv.add(stack)) {
                p.drop(stack, false);
            }
        } else if (slot == OFFHAND && p.getOffhandItem().isEmpty()) {
            p.setItemInHand(InteractionHand.OFF_HAND, stack);
            landed = InteractionHand.OFF_HAND;
        } else if (slot >= 0 && slot < inv.items.size() && inv.items.get(slot).isEmpty()) {
            inv.items.set(slot, stack);
            // The slot counts as a landing hand only if it is the currently selected hotbar slot.
            landed = slot == inv.selected ? InteractionHand.MAIN_HAND : null;
        } else if (!inv.add(stack)) {
            p.drop(stack, false);
        }
        // Pushes the inventory change to the client right away.
        p.inventoryMenu.broadcastChanges();
        level().playSound(null, p.getX(), p.getEyeY(), p.getZ(), VibraniumShields.CATCH.get(),
                SoundSource.PLAYERS, 1.0F, 1.0F);
        if (p instanceof ServerPlayer sp) {
            if (landed != null) {
                ShieldHolster.setLastHand(sp, landed);
            }
            if (magnet >= 0 && !Boolean.TRUE.equals(entityData.get(LIFTED))) {
                level().playSound(null, p.getX(), p.getEyeY(), p.getZ(),
                        VibraniumShields.MAGNET.get(), SoundSource.PLAYERS, 0.5F, 1.3F);
            }
            if (!Boolean.TRUE.equals(entityData.get(LIFTED))) {
                SoldierAnims.play(sp, p.onGround() ? SoldierMove.CATCH_GROUND : SoldierMove.CATCH_JUMP, 0);
            }
        }
        // Emptying the item before discard means the shield is finished even if ticked again.
        setItem(ItemStack.EMPTY);
        discard();
    }

    private void drop() {
        ItemStack stack = getItem();
        if (!stack.isEmpty() && level() instanceof ServerLevel level) {
            // The dropped item is tagged with the owner for later pickup handling.
            ItemEntity item = HeavyItemEntity.dropNear(level, position().add(0, 0.1, 0), stack);
            if (owner != null) {
                ShieldHolster.markOwner(item, owner, true);
            }
        }
        setItem(ItemStack.EMPTY);
        discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ITEM, ItemStack.EMPTY);
        builder.define(RETURNING, false);
        builder.define(OWNER_ID, -1);
        builder.define(MAGNET_HAND, -1);
        builder.define(LIFTED, false);
        builder.define(AIM_ID, -1);
        builder.define(CURVING, false);
    }

    /**
     * Only the item, owner and slot are saved; bounces, hops and aim start fresh.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (!getItem().isEmpty()) {
            tag.put("Item", getItem().save(registryAccess()));
        }
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putInt("Slot", slot);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        setItem(ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY));
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        slot = tag.getInt("Slot");
        // A reloaded shield always starts returning, so it heads home or falls and drops.
        setReturning(true);
    }

    @Override
    public boolean isPickable() {
        // Players cannot target or damage the shield.
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 128 * 128;
    }
}
