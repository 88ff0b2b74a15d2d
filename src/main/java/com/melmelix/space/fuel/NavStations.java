package com.melmelix.space.fuel;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.factory.Hangar;
import com.melmelix.space.factory.HangarBays;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationHooks;
import com.melmelix.space.station.StationLayout;
import com.melmelix.space.station.StationNames;
import com.melmelix.space.station.Stations;
import com.melmelix.space.station.Upgrade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * How the station registry meets the fuel autopilot: station names, the points a ship approaches and
 * docks at, the station list for the navigator and the stations' refuel points.
 *
 * Everything is derived fresh from the registry rather than cached.
 */
public final class NavStations {

    /** Whether this level is the stations dimension. */
    public static boolean inStations(Level level) {
        return Stations.isStations(level);
    }

    private NavStations() {
    }

    /** Blocks out from the docking exit where the autopilot aims its approach. */
    static final double APPROACH = 40;
    /** Blocks out from the docking exit where a ship docking outside stops. */
    static final double DOCK = 7;
    /** Blocks inward from the exit for a ship that docks inside the hangar or shipyard. */
    static final double INSIDE = 4;

    static {
        // Stations offer refuel points in space and in the stations dimension.
        RefuelPoints.register(NavStations::refuelPoints);
        // A station can only be founded on a body the player has discovered.
        StationHooks.CAN_FOUND_AT = Discovery::known;
        // A ship leaving a station counts as launched for the autopilot.
        StationHooks.LEFT_STATION.add((e, st) -> {
            if (e instanceof SpaceshipEntity ship) Autopilot.onLaunched(ship);
        });
    }

    public static void init() {

    }

    /** A negative or unknown id is no station - null then. */
    private static Station station(MinecraftServer server, int id) {
        // Ids below zero mean "none" on the wire, so they skip the registry lookup.
        return id < 0 ? null : Stations.get(server).byId(id);
    }

    /** Shared stations take their generated name; a player's station its given name, else its owner's. */
    public static Component name(Station s) {
        if (s.shared()) return StationNames.name(s);
        // An empty given name falls back to a translated "station of" label with the owner's name.
        return s.name().isEmpty()
                ? Component.translatable("gui.melmelix.nav.station_of", s.ownerName())
                : Component.literal(s.name());
    }

    public static Component name(MinecraftServer server, int id) {
        Station s = station(server, id);
        return s == null ? Component.translatable("gui.melmelix.nav.station") : name(s);
    }

    /** Launch a docked ship into space. */
    public static boolean launch(ServerPlayer pilot, SpaceshipEntity ship) {
        return Hangar.launch(ship);
    }

    /**
     * A point {@code out} blocks beyond the docking exit of a smallest-tier ship.
     */
    private static Vec3 mouth(Station s, double out) {
        return mouth(s, out, ShipTier.T1);
    }

    /** Does this hull fit the station's hangar bay? */
    static boolean docksInHangar(Station s, ShipTier tier) {
        return s.has(Upgrade.HANGAR) && HangarBays.hangar(s).fits(tier);
    }

    /** A hull that doesn't fit the hangar docks in the shipyard, if the station has one. */
    static boolean docksInShipyard(Station s, ShipTier tier) {
        // The shipyard is only a fallback: a hull that fits the hangar always docks there even if
        // a shipyard exists.
        return !docksInHangar(s, tier) && s.has(Upgrade.SHIPYARD);
    }

    /**
     * A point {@code out} blocks beyond the exit this hull docks at - the shipyard, the hangar, or else
     * the airlock - along that exit's facing, in the station's world coordinates.
     */
    private static Vec3 mouth(Station s, double out, ShipTier tier) {
        StationLayout l = s.layout();
        boolean yard = docksInShipyard(s, tier);
        // A shipyard dock also uses the hangar's facing and the raised height.
        boolean hangar = yard || docksInHangar(s, tier);
        BlockPos rel = yard ? l.shipyardExit() : hangar ? l.hangarExit() : l.airlockOutside();
        Direction d = hangar ? l.hangarFacing() : l.airlockFacing();
        BlockPos abs = s.abs(rel);
        // Worked example: exit at (10, 64, -3) facing east (+X), out 40 gives (50.5, 65.0, -2.5)
        // for hangar or yard, or y 64.5 for the airlock. Only X and Z are offset; the facing's
        // vertical step is ignored.
        return new Vec3(abs.getX() + 0.5 + d.getStepX() * out, abs.getY() + (hangar ? 1.0 : 0.5), abs.getZ() + 0.5 + d.getStepZ() * out);
    }

    /** The approach point in the space frame - where the autopilot aims. Null if the station has gone. */
    public static Vec3 approach(ServerLevel space, int id, double t) {
        return approach(space, id, t, ShipTier.T1);
    }

    /** Approach point for this hull's docking target (bay, yard or airlock). */
    public static Vec3 approach(ServerLevel space, int id, double t, ShipTier tier) {
        Station s = station(space.getServer(), id);
        // The approach sits APPROACH plus half the hull size out, so bigger ships aim further from
        // the exit.
        return s == null ? null : s.toSpace(mouth(s, APPROACH + extra(tier), tier), t);
    }

    /**
     * Where a ship docks at the station, in the space frame. Ships docking in the hangar or shipyard
     * sit just inside it, everything else stops outside the exit. Null if the station has gone.
     */
    public static Vec3 dock(ServerLevel space, int id, double t) {
        return dock(space, id, t, ShipTier.T1);
    }

    public static Vec3 dock(ServerLevel space, int id, double t, ShipTier tier) {
        Station s = station(space.getServer(), id);
        if (s == null) return null;
        boolean in = docksInHangar(s, tier) || docksInShipyard(s, tier);
        // Hangar and shipyard docks use a negative offset, INSIDE blocks past the exit into the
        // bay; outside docks stand DOCK plus the hull extra out.
        return s.toSpace(mouth(s, in ? -INSIDE : DOCK + extra(tier), tier), t);
    }

    /** Bigger hulls stand off by half their size. */
    private static double extra(ShipTier tier) {
        // T1 gets no extra; for example a hull size vector of length 10 adds 5 blocks.
        return tier == ShipTier.T1 ? 0 : tier.size().length() * 0.5;
    }

    /** Which body carries a station. Null if the station has gone. */
    public static SpaceSystem.Body body(ServerLevel level, int id) {
        Station s = station(level.getServer(), id);
        return s == null ? null : s.body();
    }

    /**
     * Yaw for a ship docking at the station: facing into the hangar or shipyard if the hull docks
     * there, else into the airlock. NaN if the station has gone.
     */
    public static float dockYaw(ServerLevel level, int id) {
        return dockYaw(level, id, ShipTier.T1);
    }

    public static float dockYaw(ServerLevel level, int id, ShipTier tier) {
        Station s = station(level.getServer(), id);
        if (s == null) return Float.NaN;
        // Chooses the same exit facing as the dock point, so hull fit and shipyard count.
        Direction d = docksInHangar(s, tier) || docksInShipyard(s, tier)
                ? s.layout().hangarFacing() : s.layout().airlockFacing();
        // Opposite of the exit facing, so the ship's nose points into the station.
        return d.getOpposite().toYRot();
    }

    /**
     * One station as the navigator lists it.
     */
    public record Entry(int id, Component name, SpaceSystem.Body body, int tier, boolean hangar, boolean mine) {
    }

    /**
     * Every station on a body the player has discovered. Shared and own stations first, then the others.
     */
    public static List<Entry> list(ServerPlayer player) {
        List<Entry> mine = new ArrayList<>(), others = new ArrayList<>();
        for (Station s : Stations.get(player.server).all()) {
            if (!Discovery.known(player, s.body())) continue;
            // Shared stations count as the player's own, so they are listed first and flagged as
            // mine.
            boolean own = s.shared() || s.owner().equals(player.getUUID());
            (own ? mine : others).add(new Entry(s.id(), name(s), s.body(), s.tier(), s.has(Upgrade.HANGAR), own));
        }
        // Keeps the registry's own order within each group; only the own-or-other split changes
        // the order.
        mine.addAll(others);
        return mine;
    }

    /**
     * Refuel points of every station: outside each station in space, and at the refuel pad and hangar
     * bay in the stations dimension.
     */
    private static List<RefuelPoints.Point> refuelPoints(ServerLevel level) {
        List<RefuelPoints.Point> out = new ArrayList<>();
        // No server means no registry to read, so an empty list is returned.
        if (level.getServer() == null) return out;
        if (level.dimension() == SpaceSystem.SPACE) {
            double t = level.getGameTime();
            for (Station s : Stations.get(level.getServer()).all())
                out.add(new RefuelPoints.Point(name(s), s.toSpace(mouth(s, 15), t), 30));
        } else if (inStations(level)) {
            for (Station s : Stations.get(level.getServer()).all()) {
                BlockPos fuel = s.abs(s.layout().refuelPoint());
                // In the stations dimension the pad and bay are fixed blocks, so tighter radii of
                // 8 and 9 are used.
                out.add(new RefuelPoints.Point(name(s), Vec3.atBottomCenterOf(fuel), 8));
                if (s.has(Upgrade.HANGAR))
                    out.add(new RefuelPoints.Point(name(s),
                            Vec3.atBottomCenterOf(s.abs(s.layout().hangarBay())), 9));
            }
        }
        return out;
    }
}
