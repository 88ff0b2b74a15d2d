package com.melmelix.space.ship.interior;

import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.shipyard.ShipFrames;

import java.util.UUID;

import net.minecraft.util.Mth;

/**
 * Interior stations: the module bays, the turret mounts, turret fire and the bay readouts.
 */
public final class ShipStations {
    private ShipStations() {}

    /** The station bays the frame's mounts map onto. */
    public enum Bay {
        REACTOR, ENGINE, SHIELD, WEAPONS, CARGO, JUMP, HULL;
        public String id()      { return name().toLowerCase(java.util.Locale.ROOT); }
        public String langKey() { return "ship_bay.melmelix." + id(); }
    }

    /**
     * The module level per bay. The default reads the fitted loadout; it can be replaced at runtime.
     */
    public interface Modules {
        int level(SpaceshipEntity ship, Bay bay);
    }
    /**
     * Volatile so a replacement set from one thread is seen by the server and render threads
     * without extra locking.
     */
    public static volatile Modules modules = ShipStations::fitted;

    private static int fitted(SpaceshipEntity ship, Bay bay) {
        var loadout = ship.loadout();
        if (loadout == null) return 0;
        return switch (bay) {
            case REACTOR -> best(loadout, ShipFrames.Mount.REACTOR);
            case ENGINE  -> best(loadout, ShipFrames.Mount.ENGINE);
            case SHIELD  -> best(loadout, ShipFrames.Mount.SHIELD);
            // The weapons bay shows the best tier across guns, pods and turrets together.
            case WEAPONS -> Math.max(best(loadout, ShipFrames.Mount.GUN),
                             Math.max(best(loadout, ShipFrames.Mount.POD),
                                      best(loadout, ShipFrames.Mount.TURRET)));
            case CARGO   -> best(loadout, ShipFrames.Mount.CARGO);
            case JUMP    -> best(loadout, ShipFrames.Mount.JUMP);
            case HULL    -> best(loadout, ShipFrames.Mount.PLATING);
        };
    }

    private static int best(com.melmelix.space.shipyard.ShipLoadout loadout,
                            ShipFrames.Mount mount) {
        // An empty mount slot leaves this at 0, which describe reports as an empty bay.
        int tier = 0;
        for (var m : loadout.of(mount)) tier = Math.max(tier, m.tier());
        return tier;
    }

    public static final double PIVOT  = 0.6;    // the pivot sits this far off the mount, away from the hull
    public static final double BARREL = 1.5;    // the bolt leaves this far down the aim ray
    public static final double EYE    = 0.8;    // the gunner looks out this far beyond the pivot
    public static final double ARC    = 0.139;  // ≈8° of aim past the mount plane toward the hull

    /** Base bolt stats, used when no turret module is fitted. */
    public static final float  BASE_DAMAGE  = 2.5f;
    public static final int    BASE_COOLDOWN = 7;
    public static final double BOLT_SPEED   = 6.5;

    // ---- turret mounts --------------------------------------------------------------------------

    /** One gun turret: where it stands (ship-local) and whether it hangs under the hull. */
    public record Turret(int index, String id, double right, double up, double forward, boolean ventral) {
        /** Ship-local height of the pivot, offset away from the hull. */
        public double pivotUp() { return up + (ventral ? -PIVOT : PIVOT); }
    }

    private static final java.util.Map<ShipTier, java.util.List<Turret>> TURRETS =
            new java.util.EnumMap<>(ShipTier.class);

    static {
        TURRETS.put(ShipTier.T2, java.util.List.of());
        TURRETS.put(ShipTier.T3, java.util.List.of(
            new Turret(0, "dorsal", 0, 6.0, -3.0, false)));
        TURRETS.put(ShipTier.T4, java.util.List.of(
            new Turret(0, "dorsal", 0, 6.5, 1.5, false),
            new Turret(1, "ventral", 0, 1.0, -2.0, true)));
        TURRETS.put(ShipTier.T5, java.util.List.of(
            new Turret(0, "dorsal", 0, 9.0, -1.5, false),
            new Turret(1, "ventral", 0, 1.0, 0.0, true)));
    }

    /** Replaces a tier's turret mounts; at most the first two are kept. */
    public static void setTurrets(ShipTier tier, java.util.List<Turret> turrets) {
        synchronized (TURRETS) {
            // Only two mounts are kept, whatever the list length; an empty list stores an empty
            // mount set, and the copy decouples it from later changes to the caller's list.
            TURRETS.put(tier, java.util.List.copyOf(turrets.subList(0, Math.min(2, turrets.size()))));
        }
    }

    /**
     * The mounts a tier carries. Tiers without an interior have none; interior tiers without an
     * entry get a single dorsal turret derived from their size.
     */
    public static java.util.List<Turret> turrets(ShipTier tier) {
        // Non-interior tiers return before the map is read, so an entry stored for them is never
        // used.
        if (!tier.interior()) return java.util.List.of();
        synchronized (TURRETS) {
            // The derived dorsal turret is stored on first lookup, so later calls return the same
            // list until setTurrets replaces it.
            return TURRETS.computeIfAbsent(tier, t -> java.util.List.of(
                new Turret(0, "dorsal", 0, t.size().hitHeight(), t.size().length() * 0.05, false)));
        }
    }

    public static Turret turret(ShipTier tier, int index) {
        for (Turret t : turrets(tier)) if (t.index() == index) return t;
        return null;
    }

    /** Which gun an entity is strapped to, or −1. */
    public static int turretOf(net.minecraft.world.entity.Entity rider) {
        return rider != null && rider.getVehicle() instanceof SpaceshipEntity s ? s.turretOf(rider) : -1;
    }

    /** The player currently manning a turret, or null. */
    public static net.minecraft.world.entity.player.Player gunner(SpaceshipEntity ship, int index) {
        int id = ship.gunnerId(index);
        return id >= 0 && ship.level().getEntity(id) instanceof net.minecraft.world.entity.player.Player p
                && p.getVehicle() == ship ? p : null;
    }

    // ---- the seat itself ------------------------------------------------------------------------

    /**
     * Where a gunner sits, in ship-local coordinates (right, up, forward). Without a turret at that
     * index, a copy of the tier's first seat.
     */
    public static double[] seat(ShipTier tier, int index) {
        Turret t = turret(tier, index);
        if (t == null) {
            // The copy keeps callers from writing into the tier's shared seat array.
            double[] s = tier.seats()[0];
            return new double[] { s[0], s[1], s[2] };
        }
        // The eye sits EYE beyond the pivot on the side away from the hull, so ventral gunners sit
        // below their pivot.
        double eyeAbovePivot = t.pivotUp() + (t.ventral() ? -EYE : EYE);
        // 1.62 is the player eye height, turning an eye position into a foot position; a dorsal T3
        // mount gives 6.0 + 0.6 + 0.8 - 1.62 = 5.78.
        double feet = eyeAbovePivot - 1.62;
        double forward = -0.25;
        return new double[] { t.right(), feet, t.forward() + forward };
    }

    // ---- ship-relative aim ----------------------------------------------------------------------

    /** The ship's up vector for the given orientation. */
    public static net.minecraft.world.phys.Vec3 up(SpaceshipEntity ship, float yaw, float pitch, float bank) {
        var v = new org.joml.Vector3f(0, 1, 0);
        SpaceshipEntity.rotation(yaw, pitch, bank).transform(v);
        return new net.minecraft.world.phys.Vec3(v.x, v.y, v.z);
    }

    /**
     * Clamp a requested aim direction so it points no more than ARC toward the hull side of the
     * turret. The up vector uses the ship's yaw and pitch, without bank.
     */
    public static net.minecraft.world.phys.Vec3 clampArc(SpaceshipEntity ship, int index,
                                                         net.minecraft.world.phys.Vec3 dir) {
        Turret t = turret(ship.tier(), index);
        if (t == null) return dir;
        var up = up(ship, ship.getYRot(), ship.getXRot(), 0f);
        // signed: positive points away from the hull for both dorsal and ventral mounts
        double side = dir.dot(up) * (t.ventral() ? -1 : 1);
        // side is the cosine-like height of dir over the mount plane, so -ARC lets aim dip about
        // 8° toward the hull before clamping.
        if (side >= -ARC) return dir;
        // project onto the arc boundary, keeping the heading in the mount plane
        var outward = dir.subtract(up.scale(dir.dot(up)));
        // A direction almost parallel to up has no usable in-plane part, so the ship's heading
        // stands in to keep normalize() from dividing by nearly zero.
        if (outward.lengthSqr() < 1.0E-6) outward = ship.getLookAngle(); // straight up or down: use the ship's heading
        // With ARC as the sine of the dip, cos is the in-plane share that keeps the clamped result
        // a unit vector: sqrt(1 - 0.139²) ≈ 0.990.
        double cos = Math.sqrt(1.0 - ARC * ARC);
        // dorsal mounts dip below the mount plane, ventral ones rise above it
        return outward.normalize().scale(cos).add(up.scale((t.ventral() ? 1 : -1) * ARC));
    }

    /** Whether a direction is inside the arc, with a small tolerance. */
    public static boolean inArc(SpaceshipEntity ship, int index, net.minecraft.world.phys.Vec3 dir) {
        Turret t = turret(ship.tier(), index);
        if (t == null) return false;
        var up = up(ship, ship.getYRot(), ship.getXRot(), 0f);
        double side = dir.normalize().dot(up) * (t.ventral() ? -1 : 1);
        // Slightly looser than ARC so directions already clamped by clampArc still count as inside
        // despite rounding.
        return side >= -0.1391;
    }

    /**
     * The pivot's world position at the given partial tick, following the ship's interpolated
     * position, yaw, pitch and bank.
     */
    public static net.minecraft.world.phys.Vec3 pivot(SpaceshipEntity ship, int index, float partial) {
        Turret t = turret(ship.tier(), index);
        if (t == null) return ship.getPosition(partial);
        // rotLerp takes the short way around the yaw wrap; pitch never wraps, so a plain lerp is
        // enough.
        float yaw = Mth.rotLerp(partial, ship.yRotO, ship.getYRot());
        float pitch = Mth.lerp(partial, ship.xRotO, ship.getXRot());
        return ship.getPosition(partial)
                .add(ship.local(t.right(), t.pivotUp(), t.forward(), yaw, pitch, ship.bank(partial)));
    }

    /** Where a bolt leaves this barrel, right now. */
    public static net.minecraft.world.phys.Vec3 muzzle(SpaceshipEntity ship, int index, float partial) {
        var p = gunner(ship, index);
        // A manned turret aims where its gunner looks, held to the arc; fire uses the same clamp
        // so the drawn muzzle matches the shot origin.
        var dir = p != null ? clampArc(ship, index, p.getViewVector(partial))
                            : ship.getViewVector(partial);   // unmanned: along the ship's view
        return pivot(ship, index, partial).add(dir.scale(BARREL));
    }

    // ---- fire -----------------------------------------------------------------------------------

    private static final java.util.Map<java.util.UUID, Integer> COOLDOWN = new java.util.concurrent.ConcurrentHashMap<>();

    /** One bolt down the aiming ray. True when a shot was fired. */
    public static boolean fire(SpaceshipEntity ship, net.minecraft.server.level.ServerPlayer gunner, int index) {
        if (!(ship.level() instanceof net.minecraft.server.level.ServerLevel level)) return false;
        // Unpowered ships and indices with no mount fire nothing and start no cooldown.
        if (!ship.powered() || turret(ship.tier(), index) == null) return false;
        var dir = clampArc(ship, index, gunner.getLookAngle());
        var at = pivot(ship, index, 1f).add(dir.scale(BARREL));

        // fitted turret modules fire through the combat system instead of the base bolt
        if (com.melmelix.space.combat.ShipStats.turrets(ship) > 0
                && com.melmelix.space.combat.ShipStats.turretDamage(ship) > 0) {
            return com.melmelix.space.combat.SpaceCombat.fireTurret(ship, gunner, at, dir);
        }

        int now = level.getServer().getTickCount();
        Integer ready = COOLDOWN.get(gunner.getUUID());
        // A stored ready tick more than BASE_COOLDOWN ahead is ignored, so a stale entry from a
        // restarted server tick counter cannot lock the gunner out; only a wait of at most
        // BASE_COOLDOWN ticks blocks the shot.
        if (ready != null && now < ready && ready - now <= BASE_COOLDOWN) return false;
        COOLDOWN.put(gunner.getUUID(), now + BASE_COOLDOWN);

        var bolt = com.melmelix.space.combat.SpaceCombat.fireBolt(level, ship, gunner,
                at, dir, BOLT_SPEED, BASE_DAMAGE, SpaceshipEntity.boltColour(ship.tier()));
        // A lifetime of 34 ticks at 6.5 blocks per tick gives roughly 221 blocks of range.
        bolt.setLife(34);
        level.playSound(null, at.x, at.y, at.z, com.melmelix.space.ship.ShipSounds.LASER_LIGHT.get(),
                net.minecraft.sounds.SoundSource.NEUTRAL, 1.1f, 0.86f + level.random.nextFloat() * 0.1f);
        com.melmelix.space.combat.SpaceCombat.markCombat(ship);
        return true;
    }

    /**
     * Drops a player's cooldown entry so the map does not keep one for every gunner ever seen.
     */
    static void forget(java.util.UUID player) { COOLDOWN.remove(player); }

    // ---- module state ---------------------------------------------------------------------------

    /**
     * Push the ship's module levels and fault flags from {@link ShipFaults} into the loaded bay
     * blocks of its interior. Skipped while the interior holds players and none of them is linked
     * to this ship. Only touches loaded bays.
     */
    public static void refresh(SpaceshipEntity ship) {
        var server = ship.getServer();
        UUID owner = InteriorTransfer.owner(ship);
        if (server == null || owner == null || !ship.tier().interior()) return;
        var data = ShipInteriors.get(server);
        var it = data.find(owner, ship.tier().level());
        net.minecraft.server.level.ServerLevel level = server.getLevel(ShipInteriors.LEVEL);
        // Only interiors built at layout version 2 are touched; any other built version is left
        // alone.
        if (it == null || level == null || it.builtVersion != 2) return;
        boolean others = false;
        for (var p : level.players()) {
            var at = data.atPos(p.getX(), p.getY(), p.getZ());
            if (at != it) continue;
            var s = data.shipFor(it, p.getUUID());
            // Once any player in this interior is linked to this ship, refresh proceeds regardless
            // of who else is there, so the loop stops at that point.
            if (s != null && s.ship().equals(ship.getUUID())) { others = false; break; }
            others = true;
        }
        if (others) return;
        var origin = it.origin();
        var pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (var station : it.plan().stations()) {
            if (station.kind() != 1) continue; // only module bay stations
            pos.set(origin.getX() + station.cell()[0], origin.getY() + station.cell()[1],
                    origin.getZ() + station.cell()[2]);
            if (!level.isLoaded(pos)) continue;
            var state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof ModuleBayBlock bay)) continue;
            // Module levels are clamped to 0..6 because the bay block's LEVEL property only holds
            // that range.
            int level0to6 = Mth.clamp(modules.level(ship, bay.bay()), 0, 6);
            var next = state.setValue(ModuleBayBlock.LEVEL, level0to6)
                    .setValue(ModuleBayBlock.FAULT, ShipFaults.has(ship, bay.bay()));
            // setValue returns the same state instance when nothing changed, so the identity check
            // skips no-op block updates; flags 18 update clients without neighbour updates.
            if (next != state) level.setBlock(pos, next, 18);
        }
    }

    // ---- panel readouts -------------------------------------------------------------------------

    /** Status line for a bay: empty, or fitted with its mark. */
    public static net.minecraft.network.chat.Component describe(SpaceshipEntity ship, Bay bay) {
        int level = Mth.clamp(modules.level(ship, bay), 0, 6);
        var name = net.minecraft.network.chat.Component.translatable(bay.langKey());
        return level <= 0
            ? net.minecraft.network.chat.Component.translatable("message.melmelix.ship_bay.empty", name)
            : net.minecraft.network.chat.Component.translatable("message.melmelix.ship_bay.fitted", name,
                net.minecraft.network.chat.Component.translatable("message.melmelix.ship_bay.mk" + level));
    }
}
