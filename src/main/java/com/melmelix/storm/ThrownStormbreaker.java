package com.melmelix.storm;

import com.melmelix.earth10005.DoomEntity;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.power.BeamDuels;
import com.melmelix.power.Deflect;
import com.melmelix.registry.ModEntities;
import com.melmelix.storm.charge.BreakerMoves;
import com.melmelix.storm.charge.Terrain;
import com.melmelix.storm.mastery.WeaponMastery;
import com.melmelix.storm.mastery.WeaponUnlock;
import com.melmelix.worthy.Worthiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownStormbreaker extends Entity {
    public static final double RANGE = 60.0;
    private static final double SPEED = 1.6;
    private static final float DAMAGE = 18.0F;
    private static final float STRIKE = 6.0F;

    private static final EntityDataAccessor<ItemStack> ITEM =
            SynchedEntityData.defineId(ThrownStormbreaker.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Boolean> RETURNING =
            SynchedEntityData.defineId(ThrownStormbreaker.class, EntityDataSerializers.BOOLEAN);
    /** Flight state: 0 out / 1 orbit / 2 pin-outbound / 3 planted in a foe. */
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(ThrownStormbreaker.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.defineId(ThrownStormbreaker.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PIN_TARGET =
            SynchedEntityData.defineId(ThrownStormbreaker.class, EntityDataSerializers.INT);

    public static final int FLYING = 0;
    public static final int ORBIT = 1;
    public static final int PIN_OUT = 2;
    public static final int PINNED = 3;

    /** How far an active orbit keeps the blade. */
    public static final double ORBIT_RADIUS = 4.0;
    /** Radians per tick the blade circles. */
    public static final double ORBIT_SPIN = 0.6;
    /** Orbit lifespan in ticks — 15s, then it spends itself. */
    public static final int ORBIT_TICKS = 15 * 20;
    /** Ticks between strikes on the same foe while orbiting. */
    private static final int ORBIT_REHIT = 6;
    /** Hit share per orbit pass. */
    private static final float ORBIT_SHARE = 2.0F;
    /** The orbit throws a chain every this many ticks. */
    public static final int ORBIT_CHAIN_EVERY = 10;
    /** Arcs per orbit chain. */
    public static final int ORBIT_CHAIN = 4;
    /** How far an orbit chain reaches to find prey. */
    public static final double ORBIT_CHAIN_REACH = 9.0;
    /** Radius around the blade in which the orbit rips blocks. */
    public static final double ORBIT_RIP = 1.4;
    /** Damage of each orbit chain hit. */
    public static final float ORBIT_CHAIN_DAMAGE = 6.0F;
    /** Flight ticks the pin chase lasts before the blade gives up on the mark. */
    private static final int PIN_FLIGHT = 60;
    private static final double PIN_LANDING = 3.0;
    /** Orbit ticks to reach full charge (3s). */
    public static final int CHARGE_TICKS = 60;
    public static final double CHARGED_SPEED = 3.0;
    /** Hit power at full charge. */
    public static final float CHARGED_POWER = 2.5F;

    private static final EntityDataAccessor<Boolean> TRAIL =
            SynchedEntityData.defineId(ThrownStormbreaker.class, EntityDataSerializers.BOOLEAN);

    /** Trail of recent positions, oldest first (client-side). */
    public final java.util.ArrayDeque<Vec3> trailPoints = new java.util.ArrayDeque<>();
    /** Ticks since entering orbit (client-side). */
    public int clientOrbitTicks;

    private static final int TRAIL_POINTS = 14;

    /** In-flight instances by bond id. */
    private static final Map<java.util.UUID, ThrownStormbreaker> IN_FLIGHT = new HashMap<>();

    public static ThrownStormbreaker find(java.util.UUID bondId) {
        ThrownStormbreaker b = IN_FLIGHT.get(bondId);
        // Removed blades are evicted lazily, on lookup.
        if (b != null && b.isRemoved()) {
            IN_FLIGHT.remove(bondId);
            return null;
        }
        return b;
    }

    /** Whether this player currently has the given weapon airborne. */
    public static boolean inFlightFor(Player player, Weapon weapon) {
        for (ThrownStormbreaker b : IN_FLIGHT.values()) {
            if (!b.isRemoved()
                    && player.getUUID().equals(b.owner)
                    && Weapon.of(b.getItem()) == weapon) return true;
        }
        return false;
    }

    public static boolean inFlightFor(Player player) {
        for (ThrownStormbreaker b : IN_FLIGHT.values()) {
            if (!b.isRemoved() && player.getUUID().equals(b.owner)) return true;
        }
        return false;
    }

    /** Drop all tracking. */
    public static void clearAll() {
        IN_FLIGHT.clear();
    }

    private UUID owner;
    /** Slot to restore when caught — preserves hand position. */
    private int slot = -1;
    private int outboundTicks;
    private double returnSpeed;
    private final Set<Integer> struck = new HashSet<>();
    private int flung;

    /** Current orbit angle (radians); advances each tick. */
    private double orbitAngle;
    private int orbitTicks;
    /** Tick each orbited foe was last struck — periodic rehit per foe. */
    private final Map<Integer, Integer> orbitStruck = new HashMap<>();
    /** Entity id of the pin target. */
    private int pinTarget = -1;
    private int pinTicks;
    /** Entities handled by branch recall during this return. */
    private final Set<Integer> branched = new HashSet<>();
    /** Outbound speed; raised by a charged loose. */
    private double speed = SPEED;
    private float power = 1.0F;

    public ThrownStormbreaker(EntityType<? extends ThrownStormbreaker> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public static boolean throwFrom(ServerPlayer player, Weapon weapon) {
        return launch(player, weapon) != null;
    }

    /** Launch into orbit around the thrower. */
    public static ThrownStormbreaker orbitFrom(ServerPlayer player) {
        ThrownStormbreaker b = launch(player, Weapon.STORMBREAKER);
        if (b != null) {
            b.setState(ORBIT);
            b.orbitTicks = 0;
            // Start the orbit angle a quarter turn from the player's facing.
            b.orbitAngle = Math.toRadians(player.getYRot() + 90.0);
            b.setDeltaMovement(Vec3.ZERO);
        }
        return b;
    }

    /** Throw Mjolnir at a target to pin it. */
    public static boolean pinFrom(ServerPlayer player, LivingEntity target) {
        ThrownStormbreaker b = launch(player, Weapon.MJOLNIR);
        if (b == null) return false;
        b.setState(PIN_OUT);
        b.pinTarget = target.getId();
        b.entityData.set(PIN_TARGET, target.getId());
        b.pinTicks = 0;
        return true;
    }

    /** A dropped Mjolnir flies straight from the ground to pin the target. */
    public static boolean pinDropped(ServerPlayer player, ItemEntity item, LivingEntity target) {
        ItemStack stack = item.getItem();
        // Plain Mjolnirs and other weapons cannot pin from the ground.
        if (Weapon.of(stack) != Weapon.MJOLNIR || MjolnirItem.plain(stack)) return false;
        StormLoyalty.bindIfNeeded(stack, player);
        ThrownStormbreaker b = new ThrownStormbreaker(ModEntities.THROWN_STORMBREAKER.get(),
                player.level());
        b.owner = player.getUUID();
        b.entityData.set(OWNER_ID, player.getId());
        b.setItem(stack.copy());
        b.setPos(item.position().add(0, 0.3, 0));
        b.setDeltaMovement(Vec3.ZERO);
        b.face(new Vec3(0, -1, 0));
        b.setState(PIN_OUT);
        b.pinTarget = target.getId();
        b.entityData.set(PIN_TARGET, target.getId());
        b.pinTicks = 0;
        // The ground item is discarded, and the blade carries a copy of its stack.
        item.discard();
        player.level().addFreshEntity(b);
        b.register();
        return true;
    }

    /** The thrower's orbiting blade, if one circles them. */
    public static ThrownStormbreaker orbiting(Player player) {
        for (ThrownStormbreaker b : player.level().getEntitiesOfClass(ThrownStormbreaker.class,
                player.getBoundingBox().inflate(8.0),
                x -> !x.isRemoved() && x.state() == ORBIT
                        && x.entityData.get(OWNER_ID) == player.getId())) {
            return b;
        }
        return null;
    }

    public int ownerId() {
        return entityData.get(OWNER_ID);
    }

    /** Whether this blade is planted in the given entity. */
    public boolean pinning(int entityId) {
        return !isRemoved() && state() == PINNED && pinTarget == entityId;
    }

    /**
     * Loose the orbiting blade at the end of the look ray.
     * A full charge launches three times faster and hits harder.
     */
    public void loose(ServerPlayer player) {
        if (state() != ORBIT) return;
        // Read the charge before leaving ORBIT, because charge() returns 0 in any other state.
        float charge = charge();
        setState(FLYING);
        outboundTicks = 0;
        struck.clear();
        // Charge scales both values linearly. At charge 1 speed is 1.6 × 3 = 4.8 and power 1 + 1.5
        // = 2.5; at charge 0.5 they are 3.2 and 1.75.
        speed = SPEED * (1.0 + 2.0 * charge);
        power = 1.0F + 1.5F * charge;
        entityData.set(TRAIL, true);

        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(RANGE));
        BlockHitResult hit = level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.MISS) end = hit.getLocation();
        Vec3 dir = end.subtract(position());
        // When the aim point is almost on the blade, use the look direction so normalize() never
        // gets a zero vector.
        dir = dir.lengthSqr() < 1.0E-4 ? player.getLookAngle() : dir.normalize();
        setDeltaMovement(dir.scale(speed));
        face(dir);
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.0F, 0.6F + 0.4F * charge);
        if (charge > 0.5F) {
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.6F + 0.6F * charge, 1.6F);
        }
    }

    /** Charge level 0..1 while orbiting; 0 otherwise. */
    public float charge() {
        // Charge ramps linearly with orbit time and is capped at 1. For example, 30 orbit ticks
        // give 30 / 60 = 0.5, and 60 or more give 1.
        return state() == ORBIT ? Math.min(1.0F, orbitTicks / (float) CHARGE_TICKS) : 0.0F;
    }

    public boolean trailing() {
        return entityData.get(TRAIL);
    }

    private static ThrownStormbreaker launch(ServerPlayer player, Weapon expected) {
        InteractionHand hand = player.getMainHandItem().is(expected.item()) ? InteractionHand.MAIN_HAND
                : player.getOffhandItem().is(expected.item()) ? InteractionHand.OFF_HAND : null;
        // A plain Mjolnir is never thrown, and the hand keeps it.
        if (hand == null || MjolnirItem.plain(player.getItemInHand(hand))) return null;
        net.minecraft.world.item.ItemStack held = player.getItemInHand(hand);
        StormLoyalty.bindIfNeeded(held, player);
        // Copy the stack before the hand is overwritten with the placeholder below.
        ItemStack held0 = held.copy();

        ThrownStormbreaker blade = new ThrownStormbreaker(ModEntities.THROWN_STORMBREAKER.get(), player.level());
        blade.owner = player.getUUID();
        blade.entityData.set(OWNER_ID, player.getId());
        // Slot 40 is the offhand slot in the player inventory. The main hand restores to the
        // selected hotbar slot.
        blade.slot = hand == InteractionHand.MAIN_HAND ? player.getInventory().selected : 40;

        // The hand keeps a reserved placeholder for the duration of flight.
        player.setItemInHand(hand, ReservedSlotItem.make(blade.getUUID()));
        blade.setItem(held0);

        Vec3 look = player.getLookAngle();
        Vec3 start = player.getEyePosition().add(look.scale(0.8)).subtract(0, 0.25, 0);
        blade.setPos(start);
        blade.setDeltaMovement(look.scale(SPEED));
        blade.face(look);
        player.level().addFreshEntity(blade);
        blade.register();

        player.swing(hand, true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.0F, 0.6F);
        return blade;
    }

    /** Spawn a blade at the given point that flies home to the player. */
    public static void returning(ServerPlayer player, ItemStack stack, Vec3 from) {
        ThrownStormbreaker blade = new ThrownStormbreaker(ModEntities.THROWN_STORMBREAKER.get(), player.level());
        blade.owner = player.getUUID();
        blade.entityData.set(OWNER_ID, player.getId());
        blade.setItem(stack);
        blade.setPos(from);
        blade.setReturning(true);
        // A spawned homing blade starts at 0.15 and accelerates from there.
        blade.returnSpeed = 0.15;
        player.level().addFreshEntity(blade);
        blade.register();
        player.level().playSound(null, from.x, from.y, from.z,
                SoundEvents.TRIDENT_RETURN, SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    /** Send the blade back to its owner, whatever it is doing. */
    public void recall() {
        setState(FLYING);
        // Clear the synced pin id so clients stop reporting this target as pinned.
        entityData.set(PIN_TARGET, -1);
        speed = SPEED;
        power = 1.0F;
        entityData.set(TRAIL, false);
        // Recalling an already returning blade keeps its current speed and hit sets. Only a fresh
        // recall restarts from rest and clears them.
        if (!isReturning()) {
            setReturning(true);
            returnSpeed = 0.0;
            struck.clear();
            branched.clear();
            setDeltaMovement(Vec3.ZERO);
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.TRIDENT_RETURN, SoundSource.PLAYERS, 1.0F, 0.7F);
        }
    }

    private void register() {
        StormBond bond = StormLoyalty.bondOf(getItem());
        if (bond != null) IN_FLIGHT.put(bond.id(), this);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // The client counts its own orbit ticks, because orbitTicks is not synced.
            clientOrbitTicks = state() == ORBIT ? clientOrbitTicks + 1 : 0;
            clientEffects();
            if (state() == PINNED && entityData.get(PIN_TARGET) >= 0) {
                UnworthyPin.seenPinned(entityData.get(PIN_TARGET), level().getGameTime());
            }
            // Trail samples fade from the old end once trailing stops.
            if (trailing()) {
                trailPoints.addLast(position());
                while (trailPoints.size() > TRAIL_POINTS) trailPoints.removeFirst();
            } else if (!trailPoints.isEmpty()) {
                // Once trailing stops, drop two samples per tick, so a full trail fades in 7
                // ticks.
                trailPoints.removeFirst();
                if (!trailPoints.isEmpty()) trailPoints.removeFirst();
            }
            return;
        }

        ItemStack stack = getItem();
        StormBond bond = StormLoyalty.bondOf(stack);
        if (stack.isEmpty()) {
            discard();
            return;
        }
        if (bond != null) {
            StormBondData data = StormBondData.get(((ServerLevel) level()).getServer());
            if (data.isStale(bond)) {
                discard();
                return;
            }
            // Re-register every tick, because the map may have been cleared or may never have held
            // this entity after a load.
            if (find(bond.id()) != this) IN_FLIGHT.put(bond.id(), this);
            // Report the bond's position once per second (every 20 ticks).
            if (tickCount % 20 == 0) {
                data.seen(bond, level().dimension(), blockPosition(), StormBondData.Kind.ENTITY, getUUID());
            }
        }
        ServerPlayer player = ownerPlayer();
        // A missing, dead or other-dimension owner makes the blade fall as an item where it is,
        // rather than vanish.
        if (player == null || player.level() != level() || !player.isAlive()) {
            dropHere();
            return;
        }
        // Reserve on every tick, before any flight logic, so the placeholder is kept while
        // anything else may move inventory items.
        reserve(player);
        // A player's entity id can differ from the stored one, for example after respawning, so
        // resync it.
        if (entityData.get(OWNER_ID) != player.getId()) entityData.set(OWNER_ID, player.getId());
        // While seized or held by a duel, the blade skips its own flight entirely. Forcing FLYING
        // drops any orbit or pin.
        if (DoomEntity.seize(this, player)) {
            setState(FLYING);
            return;
        }
        if (BeamDuels.holdsAxe(this, player)) {
            setState(FLYING);
            return;
        }
        int state = state();
        // Order matters: a fling overrides homing, and homing overrides every state-based flight.
        if (flung > 0) {
            flyFlung(player);
        } else if (isReturning()) {
            flyHome(player);
        } else if (state == ORBIT) {
            flyOrbit(player);
        } else if (state == PIN_OUT) {
            flyToPin(player);
        } else if (state == PINNED) {
            restOnPin();
        } else {
            flyOut(player);
        }
        // Stormbreaker guards around the blade, or around the wielder while orbiting.
        if (Weapon.of(getItem()) == Weapon.STORMBREAKER && !isRemoved()) {
            if (state() == ORBIT) {
                // The guard spins wide around the wielder, not around the blade.
                Deflect.guard((ServerLevel) level(),
                        player.position().add(0, player.getBbHeight() * 0.55, 0),
                        4.4, player, false, ParticleTypes.ELECTRIC_SPARK);
            } else {
                Deflect.guard((ServerLevel) level(), position(), 1.1, player,
                        false, ParticleTypes.ELECTRIC_SPARK);
            }
        }
        // Swoosh every 4 ticks, but not while resting in a pinned foe.
        if (tickCount % 4 == 0 && state() != PINNED) {
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS,
                    0.35F, 0.6F + random.nextFloat() * 0.2F);
        }
    }

    /**
     * Orbit: the blade circles the wielder for up to 15s, charging as it goes, striking
     * what it crosses, throwing chain arcs and ripping blocks. When the time runs out
     * it is loosed.
     */
    private void flyOrbit(ServerPlayer player) {
        orbitTicks++;
        float charge = charge();
        // Spin speeds up with charge: 0.6 rad per tick uncharged, 1.2 rad per tick at full charge.
        orbitAngle += ORBIT_SPIN * (1.0 + charge);

        // Charging crackles with the arc it is building toward.
        if (tickCount % 2 == 0) {
            ((ServerLevel) level()).sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    getX(), getY(), getZ(),
                    1 + (int) (charge * 5), 0.25, 0.25, 0.25, 0.05 + charge * 0.2);
        }
        if (orbitTicks == CHARGE_TICKS) {
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8F, 1.8F);
        }

        Vec3 centre = player.position().add(0, player.getBbHeight() * 0.55, 0);
        // The horizontal circle has radius 4 around the wielder's mid-body. Height bobs by ±0.25
        // at half the orbit frequency.
        Vec3 to = centre.add(
                Math.cos(orbitAngle) * ORBIT_RADIUS,
                Math.sin(orbitAngle * 0.5) * 0.25,
                Math.sin(orbitAngle) * ORBIT_RADIUS);
        Vec3 from = position();
        Vec3 vel = to.subtract(from);

        // Periodic rehit: forget foes struck a while ago so the blade keeps shredding them.
        for (Map.Entry<Integer, Integer> e : new ArrayList<>(orbitStruck.entrySet())) {
            if (tickCount - e.getValue() >= ORBIT_REHIT) {
                orbitStruck.remove(e.getKey());
                struck.remove(e.getKey());
            }
        }

        // Snapshot the struck set before striking, so the loop below can pick out only the foes
        // first hit on this tick.
        Set<Integer> before = new HashSet<>(struck);
        // An orbit god-move replaces the strike, the chain and the rip.
        boolean god = BreakerMoves.onOrbitTick.tick(player, this, orbitTicks);
        if (!god) strike(player, from, to, ORBIT_SHARE);

        // Impact burst on the foes the blade crossed this tick.
        ServerLevel sl = (ServerLevel) level();
        for (Integer id : struck) {
            if (!before.contains(id)) {
                orbitStruck.put(id, tickCount);
                Entity hit = sl.getEntity(id);
                if (hit != null) {
                    sl.sendParticles(ParticleTypes.CRIT, hit.getX(),
                            hit.getY() + hit.getBbHeight() * 0.5, hit.getZ(), 16, 0.3, 0.4, 0.3, 0.3);
                    sl.sendParticles(ParticleTypes.ENCHANTED_HIT, hit.getX(),
                            hit.getY() + hit.getBbHeight() * 0.5, hit.getZ(), 10, 0.3, 0.4, 0.3, 0.3);
                    sl.playSound(null, hit.getX(), hit.getY(), hit.getZ(),
                            SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0F, 0.9F);
                }
            }
        }
        if (tickCount % 2 == 0) StormArts.arc(sl, Weapon.STORMBREAKER, from, to, 4);

        if (!god) {
            // Every ORBIT_CHAIN_EVERY ticks the spin throws a chain of arcs.
            if (orbitTicks % ORBIT_CHAIN_EVERY == 0) {
                StormArts.chain(player, Weapon.STORMBREAKER, to, ORBIT_CHAIN, ORBIT_CHAIN_REACH,
                        ORBIT_CHAIN_DAMAGE * StormArts.scale(player, Weapon.STORMBREAKER), new HashSet<>());
            }
            ripOrbit(sl, player, to);
        }

        setPos(to);
        setDeltaMovement(vel);
        face(new Vec3(-Math.sin(orbitAngle), 0, Math.cos(orbitAngle)));

        // loose() switches the state to FLYING, so this branch is not entered again on the next
        // tick.
        if (orbitTicks >= ORBIT_TICKS) {
            loose(player); // the orbit unwinds itself as a loose, not a dead drop
            AxeOrbit.timedOut(player);
        }
    }

    /**
     * The spin tears at the world it circles: blocks within ORBIT_RIP of the blade,
     * at or above the owner's feet, are ripped.
     */
    private static void ripOrbit(ServerLevel level, ServerPlayer owner, Vec3 at) {
        if (!Terrain.allowed(level)) return;
        // The 0.01 nudge keeps rounding from counting the block under the feet as at foot level.
        int floor = net.minecraft.util.Mth.floor(owner.getY() + 0.01);
        int r = net.minecraft.util.Mth.ceil(ORBIT_RIP);
        // At most 14 blocks ripped per tick, whatever the radius holds.
        int budget = 14; // per-tick cap
        BlockPos c = BlockPos.containing(at);
        for (int dx = -r; dx <= r && budget > 0; dx++) {
            for (int dy = -r; dy <= r && budget > 0; dy++) {
                for (int dz = -r; dz <= r && budget > 0; dz++) {
                    BlockPos p = c.offset(dx, dy, dz);
                    // Never rip below the owner's feet, so the ground they stand on stays.
                    if (p.getY() < floor) continue;
                    // Only blocks whose centre lies within the rip sphere are taken. r = 2 only
                    // bounds the cube that is searched.
                    if (p.getCenter().distanceToSqr(at) > ORBIT_RIP * ORBIT_RIP) continue;
                    // Capture the state before ripping, because the particles need the block that
                    // was there.
                    net.minecraft.world.level.block.state.BlockState was = level.getBlockState(p);
                    if (Terrain.rip(level, owner, p)) {
                        budget--;
                        // Particles appear on every fourth rip to limit packets.
                        if (budget % 4 == 0) {
                            level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                    ParticleTypes.BLOCK, was), p.getX() + 0.5, p.getY() + 0.5,
                                    p.getZ() + 0.5, 4, 0.3, 0.3, 0.3, 0.2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Pin flight: the blade flies at its mark and pins it on arrival. A lost or dead
     * mark, a timeout or a wall in the way sends it home.
     */
    private void flyToPin(ServerPlayer player) {
        pinTicks++;
        Entity e = level().getEntity(pinTarget);
        if (!(e instanceof LivingEntity target)
                || !target.isAlive() || pinTicks > PIN_FLIGHT) {
            // Clear the synced target before recall() so clients stop showing the pin.
            entityData.set(PIN_TARGET, -1);
            recall();
            return;
        }
        Vec3 aim = target.position().add(0, Math.min(1.0, target.getBbHeight() * 0.5), 0);
        Vec3 to = aim.subtract(position());
        double dist = to.length();
        // The arrival radius grows with the target's width. For a target 0.6 wide it is 1 + 0.3 =
        // 1.3 blocks.
        if (dist < 1.0 + target.getBbWidth() * 0.5) {
            if (UnworthyPin.land(player, target, this)) {
                setState(PINNED);
                setPos(UnworthyPin.chest(target));
                setDeltaMovement(Vec3.ZERO);
            } else {
                recall(); // the pin did not take
            }
            return;
        }
        // The step is capped at 1.6 × 1.15 = 1.84 blocks, or at the remaining distance if that is
        // shorter, so the blade cannot overshoot its mark.
        Vec3 vel = to.scale(Math.min(SPEED * 1.15, dist) / dist);
        Vec3 next = position().add(vel);
        BlockHitResult hit = level().clip(new ClipContext(position(), next,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A block hit within 3 blocks of the mark is ignored, so a foe standing against a wall can
        // still be pinned.
        if (hit.getType() != HitResult.Type.MISS && dist > 3.0) {
            // A wall short of the mark ends the chase.
            setPos(hit.getLocation().subtract(vel.normalize().scale(0.35)));
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.5F, 1.6F);
            recall();
            return;
        }
        setPos(next);
        setDeltaMovement(vel);
        face(vel);
    }

    /** Planted rest: riding the foe wherever it goes. Once the pin ends, the blade returns. */
    private void restOnPin() {
        Entity e = level().getEntity(pinTarget);
        // The pin is checked every tick. If the pin mechanics drop this blade, it leaves even
        // while the target is alive.
        if (e == null || !e.isAlive() || !UnworthyPin.pinnedBy(e, this)) {
            recall(); // target gone, dead, or no longer pinned by this blade
            return;
        }
        if (e instanceof LivingEntity living) {
            setPos(UnworthyPin.chest(living));
        }
        setDeltaMovement(Vec3.ZERO);
    }

    /** Outward flight: steers toward the owner's look, hits along the way, returns on a wall or at range. */
    private void flyOut(ServerPlayer player) {
        outboundTicks++;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The blade keeps its flown heading but steers toward an aim point held ahead
        // of the eye along the current look.
        double along = Math.max(0, position().subtract(eye).dot(look));
        Vec3 aim = eye.add(look.scale(along + 4.0)).subtract(position()).normalize();
        // An orbit-loosed blade may have almost no velocity, so fall back to the aim direction
        // instead of normalizing a near-zero vector.
        Vec3 dir = getDeltaMovement().lengthSqr() < 1.0E-4 ? aim : getDeltaMovement().normalize();
        // Blending only 35% toward the aim each tick makes turns gradual.
        dir = dir.lerp(aim, 0.35).normalize();
        Vec3 vel = dir.scale(speed);
        Vec3 from = position();
        Vec3 to = from.add(vel);

        BlockHitResult hit = level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            // Back off 0.35 along the heading so the blade rests in front of the surface, not
            // inside it.
            to = hit.getLocation().subtract(dir.scale(0.35));
        }
        int before = struck.size();
        strike(player, from, to);
        // Only the first hit clears the trail, because the flag is already false on later ticks.
        if (struck.size() > before && trailing()) {
            // The trail ends on the first hit.
            entityData.set(TRAIL, false);
        }
        setPos(to);
        setDeltaMovement(vel);
        face(vel);

        if (hit.getType() != HitResult.Type.MISS) {
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.5F, 1.6F);
            ((ServerLevel) level()).sendParticles(ParticleTypes.CRIT, getX(), getY(), getZ(),
                    12, 0.2, 0.2, 0.2, 0.3);
            recall();
        } else if (position().distanceTo(eye) >= RANGE || outboundTicks > 100) {
            // Out of range or flying too long.
            recall();
        }
    }

    /** Flung flight: arcs under gravity and returns on a wall or when the fling runs out. */
    private void flyFlung(ServerPlayer player) {
        Vec3 vel = getDeltaMovement();
        Vec3 from = position(), to = from.add(vel);
        BlockHitResult hit = level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            // Stop at the wall.
            to = hit.getLocation().subtract(vel.normalize().scale(0.35));
            // Set flung to 1 so the decrement below reaches 0 and recall() runs on this same tick.
            flung = 1; // this tick ends the fling
        }
        setPos(to);
        // Each tick keeps 90% of the velocity and adds 0.07 of downward pull, which bends the path
        // into an arc.
        setDeltaMovement(vel.scale(0.9).add(0, -0.07, 0));
        face(vel);
        flung--;
        if (flung <= 0) {
            flung = 0;
            recall();
        }
    }

    /** Hold the blade still at a position, facing the given way. */
    public void holdAt(Vec3 pos, Vec3 facing) {
        setPos(pos);
        setDeltaMovement(Vec3.ZERO);
        face(facing);
    }

    /** Fling the blade with the given velocity. */
    public void fling(Vec3 vel) {
        // A fling lasts 16 ticks unless a wall cuts it short.
        flung = 16;
        // Clear returning so flyFlung, and later recall's fresh restart, take over from any homing
        // flight.
        setReturning(false);
        setDeltaMovement(vel);
        face(vel);
    }

    public boolean flinging() {
        return flung > 0;
    }

    /** Sweep toward the target, hitting it even if already struck, then return. */
    public void cleave(ServerPlayer player, LivingEntity target) {
        // Forget any earlier hit so the cleave always lands on this target.
        struck.remove(target.getId());
        Vec3 dir = target.position().subtract(position());
        strike(player, position(),
                position().add(dir.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 0.1) : dir));
        recall();
    }

    private void flyHome(ServerPlayer player) {
        Vec3 target = player.getEyePosition().subtract(0, 0.5, 0);
        Vec3 to = target.subtract(position());
        double dist = to.length();
        // Anything within 2 blocks of a point half a block below the eyes counts as caught.
        if (dist < 2.0) {
            catchBy(player);
            return;
        }
        // Homing accelerates by 0.24 per tick up to 4.8. A recall starting from 0 reaches the cap
        // after 20 ticks, and returning() starts from 0.15.
        returnSpeed = Math.min(4.8, returnSpeed + 0.24);
        Vec3 vel = to.scale(Math.min(returnSpeed, dist) / dist);
        // With the branch-recall unlock, a returning Stormbreaker pulses branch recall.
        if (Weapon.of(getItem()) == Weapon.STORMBREAKER
                && WeaponMastery.unlocked(player, WeaponUnlock.S_BRANCH_RECALL)) {
            BranchRecall.pulse(this, player, branched);
        }
        strike(player, position(), position().add(vel));
        setPos(position().add(vel));
        setDeltaMovement(vel);
        face(vel);
    }

    private void strike(ServerPlayer player, Vec3 from, Vec3 to) {
        strike(player, from, to, 1.0F);
    }

    /** {@code part} scales the hit; orbit passes use ORBIT_SHARE. */
    private void strike(ServerPlayer player, Vec3 from, Vec3 to, float part) {
        // Only an outbound blade in plain flight gets the charged power; returning, orbiting and
        // pin strikes use the part alone. At full charge power is 2.5, so a Mjolnir outbound hit
        // is 18 × might × 2.5 = 45 × might.
        float share = part * (isReturning() || state() != FLYING ? 1.0F : power);
        AABB sweep = getBoundingBox().expandTowards(to.subtract(from)).inflate(0.4);
        boolean charged = StormbreakerItem.isCharged(getItem());
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, sweep, t ->
                t.isAlive() && t != player && !t.isSpectator() && !struck.contains(t.getId())
                        && !(t instanceof OwnableEntity pet && player.getUUID().equals(pet.getOwnerUUID())))) {
            struck.add(target.getId());
            DamageSource source = damageSources().thrown(this, player);
            Weapon weapon = Weapon.of(getItem());
            boolean mjolnir = weapon == Weapon.MJOLNIR;
            float might = StormbreakerItem.artMight(player, weapon);
            // A Stormbreaker's base hit is 120, against Mjolnir's 18. Knockback applies only when
            // the hurt lands.
            if (target.hurt(source, (mjolnir ? DAMAGE : 120.0F) * might * share)) {
                Vec3 push = to.subtract(from).normalize();
                target.knockback(mjolnir ? 0.6 : 1.8, -push.x, -push.z);
            }
            if (charged && !Electric.immune(target)) {
                // Mjolnir calls a real sky bolt; the Stormbreaker a visual-only one.
                if (mjolnir && level() instanceof ServerLevel sl) {
                    com.melmelix.storm.charge.StormCharge.skyBolt(sl,
                            target.position(), 30, 0.3F, 1);
                } else {
                    LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level());
                    if (bolt != null) {
                        bolt.moveTo(target.getX(), target.getY(), target.getZ());
                        bolt.setVisualOnly(true); // the true damage is Electric's, below
                        level().addFreshEntity(bolt);
                    }
                }
                // Reset the hurt cooldown, because the melee hit just above would otherwise block
                // the electric damage.
                target.invulnerableTime = 0; // let the strike land on the already-hit foe
                Electric.strike(target, weapon, damageSources().lightningBolt(),
                        ((mjolnir ? 6.0F * Worthiness.strength(player)
                                : 66.666664F) * 3.0F
                        * com.melmelix.power.PowerUp.damageScale(player)) * share);
                target.igniteForSeconds(3.0F);
            }
            level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 1.0F, 0.7F);
        }
    }

    /**
     * Whether {@code token} names a live blade owned by {@code player} that still
     * holds a reserved slot.
     */
    static boolean reserving(Player player, java.util.UUID token) {
        // A slot of -1 marks a blade that never reserved a slot, such as a returning or dropped
        // one.
        return token != null && player.level() instanceof ServerLevel l
                && l.getEntity(token) instanceof ThrownStormbreaker b && !b.isRemoved()
                && b.slot >= 0 && player.getUUID().equals(b.owner);
    }

    /**
     * Keeps the reserved placeholder in its slot: clears stray copies elsewhere, puts it
     * back, and moves any real item found there into free room, dropping it as a last
     * resort so no item vanishes.
     */
    private void reserve(ServerPlayer player) {
        Inventory inv = player.getInventory();
        if (slot < 0 || slot >= inv.getContainerSize()) return;
        java.util.UUID token = getUUID();

        // Clear stray placeholders for this blade from the inventory and the cursor.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // Placeholders outside the reserved slot are removed, so the owner can never hold more
            // than one.
            if (i != slot && ReservedSlotItem.is(inv.getItem(i), token)) inv.setItem(i, ItemStack.EMPTY);
        }
        if (ReservedSlotItem.is(player.containerMenu.getCarried(), token)) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        // ...and from slots of other containers in the open menu.
        for (Slot s : player.containerMenu.slots) {
            if (s.container != inv && ReservedSlotItem.is(s.getItem(), token)) {
                s.set(ItemStack.EMPTY);
            }
        }

        ItemStack there = inv.getItem(slot);
        // Already in place, so nothing is displaced.
        if (ReservedSlotItem.is(there, token)) return;

        inv.setItem(slot, ReservedSlotItem.make(token));
        // A real item that was in the reserved slot is moved out, or dropped if the inventory is
        // full.
        if (!there.isEmpty() && !(there.getItem() instanceof ReservedSlotItem)) {
            if (!inv.add(there)) player.drop(there, false); // never lose it
        }
    }

    private void catchBy(ServerPlayer player) {
        ItemStack stack = getItem().copy();
        Inventory inv = player.getInventory();
        boolean placed = false;
        // Put it back where its placeholder sits, preferring the original slot, and clear
        // every placeholder of this blade.
        java.util.UUID token = getUUID();
        int held = -1;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (ReservedSlotItem.is(inv.getItem(i), token)) {
                inv.setItem(i, ItemStack.EMPTY);
                // Prefer the original slot if its placeholder is there; otherwise take the first
                // placeholder found.
                if (held < 0 || i == slot) held = i;
            }
        }
        if (ReservedSlotItem.is(player.containerMenu.getCarried(), token)) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        if (held >= 0) {
            inv.setItem(held, stack);
            placed = true;
        } else if (slot >= 0 && slot < inv.getContainerSize() && inv.getItem(slot).isEmpty()) {
            inv.setItem(slot, stack);
            placed = true;
        } else {
            placed = inv.add(stack);
        }
        if (!placed) player.drop(stack, false);
        level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TRIDENT_RETURN, SoundSource.PLAYERS, 1.0F, 1.0F);
        level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.25F, 1.8F);
        discard();
    }

    public void dropHere() {
        // Dropped items never despawn, and a 10-tick pickup delay applies before anyone can take
        // them.
        HeavyItemEntity item = new HeavyItemEntity(ModEntities.HEAVY_ITEM.get(), level());
        item.setItem(getItem().copy());
        item.moveTo(getX(), getY(), getZ(), getYRot(), 0.0F);
        item.setUnlimitedLifetime();
        item.setPickUpDelay(10);
        level().addFreshEntity(item);
        discard();
    }

    private ServerPlayer ownerPlayer() {
        return owner == null ? null : ((ServerLevel) level()).getServer().getPlayerList().getPlayer(owner);
    }

    /** The blade's owner; server side only. */
    public ServerPlayer thrower() {
        return level() instanceof ServerLevel ? ownerPlayer() : null;
    }

    private void face(Vec3 v) {
        // The constant converts radians to degrees. The pitch comes from the vertical part over
        // the horizontal distance.
        setYRot((float) (net.minecraft.util.Mth.atan2(v.x, v.z) * 57.2957763671875));
        setXRot((float) (net.minecraft.util.Mth.atan2(v.y, v.horizontalDistance()) * 57.2957763671875));
    }

    private void clientEffects() {
        if (StormbreakerItem.isCharged(getItem())) {
            level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                    getX() + (random.nextDouble() - 0.5) * 0.8,
                    getY() + (random.nextDouble() - 0.5) * 0.8,
                    getZ() + (random.nextDouble() - 0.5) * 0.8, 0, 0, 0);
        } else if (tickCount % 2 == 0) {
            level().addParticle(ParticleTypes.CRIT, getX(), getY(), getZ(), 0, 0, 0);
        }
    }

    public ItemStack getItem() {
        return entityData.get(ITEM);
    }

    private void setItem(ItemStack stack) {
        entityData.set(ITEM, stack);
    }

    public boolean isReturning() {
        return entityData.get(RETURNING);
    }

    public int state() {
        return entityData.get(STATE);
    }

    private void setState(int state) {
        if (state() != state) entityData.set(STATE, state);
    }

    private void setReturning(boolean returning) {
        entityData.set(RETURNING, returning);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ITEM, ItemStack.EMPTY);
        builder.define(RETURNING, false);
        builder.define(STATE, FLYING);
        builder.define(OWNER_ID, -1);
        builder.define(TRAIL, false);
        builder.define(PIN_TARGET, -1);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (!getItem().isEmpty()) tag.put("Item", getItem().save(registryAccess()));
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putInt("Slot", slot);
        tag.putBoolean("Returning", isReturning());
        tag.putInt("State", state());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The pin target and orbit timers are not saved. The state is read only to set returning,
        // so it loads as FLYING.
        setItem(ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY));
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        slot = tag.getInt("Slot");
        setReturning(tag.getBoolean("Returning"));
        // Any saved state other than plain flight comes home on load.
        int state = tag.getInt("State");
        // A blade saved in any state but plain flight comes home on load.
        if (state != FLYING) setReturning(true);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The blade cannot be damaged.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Render only within 128 blocks.
        return distance < 128 * 128;
    }
}
