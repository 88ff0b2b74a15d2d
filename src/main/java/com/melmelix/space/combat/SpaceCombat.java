package com.melmelix.space.combat;

import com.melmelix.space.ship.ShipBoltEntity;
import com.melmelix.space.ship.ShipMissileEntity;
import com.melmelix.space.ship.ShipSounds;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.ship.interior.ShipCrew;
import com.melmelix.space.ship.interior.ShipStations;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Shared space-combat rules: what shots may hit, firing bolts, missiles and
 * turrets, flares, combat state, and hit/kill listeners.
 */
public final class SpaceCombat {
    private SpaceCombat() {}

    /** Notified when a ship takes a hit. */
    public interface HitListener {
        void onHit(SpaceshipEntity ship, float points, boolean shieldBroke);
    }

    /** Notified when a hostile ship is killed. */
    public interface KillListener {
        void onKill(HostileShipEntity dead, @Nullable ServerPlayer killer);
    }

    /**
     * Copy-on-write lists let a listener add or remove listeners while a notification loop is
     * running over them.
     */
    public static final List<KillListener> KILL_LISTENERS = new CopyOnWriteArrayList<>();
    public static final List<HitListener> HIT_LISTENERS = new CopyOnWriteArrayList<>();

    // ---- Rules -------------------------------------------------------------------

    /** Ticks a ship stays in combat after being marked. */
    public static final int COMBAT_TICKS = 200;
    /** Below this hull fraction a ship is crippled. */
    public static final float CRIPPLED = 0.30f;
    /** Missiles locked on the ship within this range of a flare may be decoyed. */
    public static final double FLARE_RANGE = 90;
    /** Chance that a flare decoys each missile in range. */
    public static final float FLARE_CHANCE = 0.75f;

    /** ship uuid → game time it was last marked in combat. */
    private static final java.util.Map<java.util.UUID, Long> LAST_FIGHT = new java.util.HashMap<>();
    /** gunner uuid → server tick from which they may fire a manned turret again. */
    private static final java.util.Map<java.util.UUID, Integer> TURRET_CD = new java.util.HashMap<>();

    /**
     * What a shot is allowed to hit: never the shooter or its passengers, nor
     * anything dead, spectating or unpickable; space targets only when not of
     * the shooter's faction; any ship; and living entities other than armour
     * stands.
     */
    public static boolean canStrike(@Nullable Entity shooter, Entity e) {
        // The shooter is never a valid target, and neither is anything dead, spectating or
        // unpickable.
        if (e == shooter || !e.isAlive() || e.isSpectator() || !e.isPickable()) return false;
        if (shooter != null && shooter.hasPassenger(e)) return false;
        if (e instanceof SpaceTarget t) {
            // Only space targets are checked for faction. Ships and other living entities are
            // hittable whatever their allegiance.
            if (shooter instanceof SpaceTarget s && s.faction() == t.faction()) return false;
            return true;
        }
        if (e instanceof SpaceshipEntity) return true;
        return e instanceof LivingEntity && !(e instanceof net.minecraft.world.entity.decoration.ArmorStand);
    }

    /**
     * What a seeker is allowed to lock on to.
     *
     * Faction is not checked here; this only says whether the thing is the
     * kind of target at all.
     */
    public static boolean trackable(Entity e) {
        return e instanceof SpaceTarget
                || e instanceof SpaceshipEntity
                || (e instanceof LivingEntity && !(e instanceof net.minecraft.world.entity.decoration.ArmorStand));
    }

    // ---- Firing ---------------------------------------------------------------

    /**
     * Spawn a laser bolt from a muzzle, travelling along {@code dir} at
     * {@code speed}. A zero direction fires along +Z.
     */
    public static ShipBoltEntity fireBolt(ServerLevel level, Entity shooter, @Nullable ServerPlayer gunner,
                                          Vec3 from, Vec3 dir, double speed, float damage, int argb) {
        // A near-zero direction cannot be normalised, so it falls back to +Z instead of producing
        // a NaN velocity.
        Vec3 d = dir.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : dir.normalize();
        return ShipBoltEntity.shoot(level, shooter, gunner, from, d.scale(speed), damage, argb);
    }

    /** Launch a seeker. Shooters that are not ships launch with T3 stats. */
    public static ShipMissileEntity fireMissile(ServerLevel level, Entity shooter, @Nullable ServerPlayer gunner,
                                                Vec3 from, Vec3 vel, @Nullable Entity target, float damage) {
        // Missile stats come from the launching ship's tier, so non-ship shooters need a fixed
        // tier.
        ShipTier tier = shooter instanceof SpaceshipEntity s ? s.tier() : ShipTier.T3;
        return ShipMissileEntity.launch(level, shooter, gunner, from, vel, target, damage, tier);
    }

    /**
     * One shot from a manned turret. Needs the ship powered and the gunner's
     * cooldown elapsed; returns whether it fired.
     */
    public static boolean fireTurret(SpaceshipEntity ship, ServerPlayer gunner, Vec3 muzzle, Vec3 dir) {
        if (!(ship.level() instanceof ServerLevel level) || !ship.powered()) return false;
        int now = level.getServer().getTickCount();
        Integer ready = TURRET_CD.get(gunner.getUUID());
        // The cooldown is kept per gunner, not per ship or turret, so a player switching turrets
        // keeps their wait.
        if (ready != null && now < ready) return false;
        // Manned turrets cool down in half the fitted turret cooldown.
        TURRET_CD.put(gunner.getUUID(), now + Math.max(3, ShipStats.turretCooldown(ship) / 2));
        fireBolt(level, ship, gunner, muzzle, dir.normalize().scale(1.0).add(Vec3.ZERO),
                6.5, ShipStats.turretDamage(ship), SpaceshipEntity.boltColour(ship.tier())).setLife(34);
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z, ShipSounds.LASER_LIGHT.get(),
                SoundSource.NEUTRAL, 1.2f, 0.8f + level.random.nextFloat() * 0.1f);
        markCombat(ship);
        return true;
    }

    /**
     * Automatic turret fire in space: each cooldown, one turret in rotation
     * fires a leading shot at the closest living hostile ship in range.
     */
    public static void turretTick(SpaceshipEntity ship, @Nullable ServerPlayer pilot) {
        int n = ShipStats.turrets(ship);
        if (n <= 0 || !ship.powered() || !(ship.level() instanceof ServerLevel level)) return;
        if (!ship.inSpace()) return;
        // The fitted cooldown is shared among the turrets, so more turrets fire more often. With
        // cooldown 20 and 4 turrets one fires every 5 ticks, and the interval is never below 4
        // ticks.
        int cd = Math.max(4, ShipStats.turretCooldown(ship) / n);
        if (ship.tickCount % cd != 0) return;
        double range = 110;
        // Starting from range squared means only hostiles within the sphere of the given range can
        // win, even though the box search reaches the corners.
        HostileShipEntity best = null; double bd = range * range;
        for (HostileShipEntity h : level.getEntitiesOfClass(HostileShipEntity.class,
                new net.minecraft.world.phys.AABB(ship.position(), ship.position()).inflate(range),
                hh -> hh.isAlive() && !hh.dying())) {
            double d = h.distanceToSqr(ship);
            if (d < bd) { bd = d; best = h; }
        }
        if (best == null) return;
        // Picks which turret fires this cycle, cycling through 0..n-1 across successive cooldown
        // periods.
        int k = (ship.tickCount / cd) % n;
        // Turrets with a hardpoint fire from its muzzle and only within its arc;
        // any others fire from above the hull, alternating fore and aft.
        java.util.List<ShipStations.Turret> mounts = ShipStations.turrets(ship.tier());
        Vec3 from;
        if (k < mounts.size()) {
            // A manned turret is left to its gunner.
            if (ShipStations.gunner(ship, k) != null) return;
            from = ShipStations.muzzle(ship, k, 1f);
            if (!ShipStations.inArc(ship, k, best.getBoundingBox().getCenter().subtract(from).normalize())) return;
        } else {
            float len = ship.tier().size().length();
            // A lone turret fires from amidships. Otherwise even slots fire 20% of the hull length
            // forward and odd slots 20% aft.
            double fwd = n == 1 ? 0 : (k % 2 == 0 ? len * 0.20 : -len * 0.20);
            from = ship.position().add(ship.local(0, ship.tier().size().hitHeight() + 0.6, fwd,
                    ship.getYRot(), ship.getXRot(), 0f));
        }
        Vec3 c = best.getBoundingBox().getCenter();
        double speed = 6.5;
        // Flight time is estimated from straight-line distance at bolt speed. The target's
        // velocity over that time gives the lead point, assuming it keeps flying straight.
        double t = c.distanceTo(from) / speed;
        Vec3 aim = c.add(best.getDeltaMovement().scale(t));
        fireBolt(level, ship, pilot, from, aim.subtract(from), speed,
                ShipStats.turretDamage(ship), SpaceshipEntity.boltColour(ship.tier())).setLife(30);
        level.playSound(null, from.x, from.y, from.z, ShipSounds.LASER_LIGHT.get(),
                SoundSource.NEUTRAL, 0.9f, 0.72f + level.random.nextFloat() * 0.08f);
    }

    // ---- Countermeasures --------------------------------------------------------

    /**
     * Fire a flare: particles and a sound at the ship, and each missile locked
     * on it within {@link #FLARE_RANGE} may be decoyed. Returns how many
     * missiles it pulled off course.
     */
    public static int flare(ServerLevel level, Entity ship) {
        Vec3 at = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        Vec3 back = ship.getDeltaMovement().scale(-0.4);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FIREWORK,
                at.x, at.y, at.z, 26, 1.2, 1.2, 1.2, 0.22);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH,
                at.x + back.x, at.y + back.y, at.z + back.z, 2, 0.6, 0.6, 0.6, 0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.LAVA,
                at.x, at.y, at.z, 10, 0.8, 0.8, 0.8, 0);
        level.playSound(null, at.x, at.y, at.z, CombatSounds.FLARE.get(),
                SoundSource.NEUTRAL, 1.6f, 0.95f + level.random.nextFloat() * 0.1f);
        int pulled = 0;
        for (ShipMissileEntity m : level.getEntitiesOfClass(ShipMissileEntity.class,
                new net.minecraft.world.phys.AABB(at, at).inflate(FLARE_RANGE),
                mm -> mm.targetId() == ship.getId())) {
            if (level.random.nextFloat() < FLARE_CHANCE) { m.decoy(); pulled++; }
        }
        return pulled;
    }

    // ---- Combat state ------------------------------------------------------------

    /** Mark a ship as fighting. */
    public static void markCombat(Entity ship) {
        if (ship != null && ship.level() instanceof ServerLevel level) {
            LAST_FIGHT.put(ship.getUUID(), level.getGameTime());
        }
    }

    public static boolean inCombat(Entity ship) {
        // A ship with no mark, or a null ship, is not in combat. A mark counts for COMBAT_TICKS
        // ticks of game time.
        Long at = ship == null ? null : LAST_FIGHT.get(ship.getUUID());
        return at != null && ship.level().getGameTime() - at < COMBAT_TICKS;
    }

    /** A ship below {@link #CRIPPLED} hull is crippled. */
    public static boolean crippled(SpaceshipEntity ship) {
        return ShipStats.hullFraction(ship) < CRIPPLED;
    }

    /** 1.0 healthy → falls toward 0.7 as the hull splinters, and no lower. */
    public static float systems(SpaceshipEntity ship) {
        float h = ShipStats.hullFraction(ship);
        if (h >= CRIPPLED) return 1f;
        // Below the crippled threshold this scales linearly from 1.0 at 30% hull to 0.7 at zero.
        // At 15% hull it gives 0.85.
        return 0.7f + 0.3f * (h / CRIPPLED);
    }

    /**
     * The player to credit for what {@code by} did: the player itself, or for
     * a ship its controlling player, else a player aboard it.
     */
    @Nullable
    public static ServerPlayer credit(@Nullable Entity by) {
        if (by instanceof ServerPlayer p) return p;
        if (by instanceof SpaceshipEntity s) {
            // The controlling pilot is credited first. Without one, credit goes to whoever
            // ShipCrew reports aboard, which may be null.
            if (s.getControllingPassenger() instanceof ServerPlayer pilot) return pilot;
            return ShipCrew.aboard(s);
        }
        return null;
    }

    /**
     * The ship an attacker is riding, or the attacker itself if it is a player
     * or a ship; otherwise null.
     */
    @Nullable
    public static Entity attackerShip(@Nullable Entity by) {
        if (by == null) return null;
        Entity root = by.getRootVehicle();
        // A rider of a ship is attributed to the ship. Other mounts do not count, so only players
        // and ships stand for themselves.
        if (root instanceof SpaceshipEntity) return root;
        return (by instanceof Player || by instanceof SpaceshipEntity) ? by : null;
    }

    /** Notifies hit listeners; the flag is set when the ship has shields and they are down. */
    public static void onShipHit(SpaceshipEntity ship, float points) {
        for (HitListener l : HIT_LISTENERS) {
            // The flag is false for ships with no shield capacity, even though their shield reads
            // zero.
            l.onHit(ship, points, ship.maxShield() > 0 && ship.shield() <= 0);
        }
    }

    /** Notifies kill listeners that a hostile ship died. */
    static void fireKill(HostileShipEntity dead, @Nullable ServerPlayer killer) {
        for (KillListener l : KILL_LISTENERS) l.onKill(dead, killer);
    }

    /** Forgets all combat marks and turret cooldowns. */
    static void clear() { LAST_FIGHT.clear(); TURRET_CD.clear(); }
}
