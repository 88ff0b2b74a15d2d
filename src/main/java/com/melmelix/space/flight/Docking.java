package com.melmelix.space.flight;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.combat.CombatSounds;
import com.melmelix.space.combat.SpaceEncounters;
import com.melmelix.space.factory.Hangar;
import com.melmelix.space.factory.HangarApproach;
import com.melmelix.space.fuel.Autopilot;
import com.melmelix.space.fuel.NavStations;
import com.melmelix.space.galaxy.Galaxy;
import com.melmelix.space.ship.LandingPads;
import com.melmelix.space.ship.ShipLanding;
import com.melmelix.space.ship.ShipSounds;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.ship.interior.ShipFaults;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationTransfer;
import com.melmelix.space.station.Stations;
import com.melmelix.space.station.gen.StationPlan;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Docking ATC: landing clearance, service on dock, and the dock
 * announcements.
 *
 * Clearance engages the autopilot toward the nearest port (a station's ship
 * portal, or Knowhere); the service cycle runs every entry of
 * {@link #SERVICES} once per dock, whether at a hangar or a landing pad.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Docking {
    private Docking() {}

    /** What you can clear a ship for: a station's ship portal, or Knowhere. */
    public enum Kind { STATION, KNOWHERE }

    public record Port(Kind kind, int station, Component name, Vec3 at,
                       Vec3 out, double size) {}

    /** Maximum distance at which ATC will clear a ship to a port. */
    public static final double RANGE = 2500.0;
    /** Harbour radius. */
    public static final double HARBOUR = 700.0;

    /** The services performed on docking (fires once per dock event). */
    public static final List<BiConsumer<SpaceshipEntity, ServerPlayer>> SERVICES =
            new CopyOnWriteArrayList<>();

    static {
        SERVICES.add((ship, pilot) -> ship.rearm());
        SERVICES.add((ship, pilot) -> ShipFaults.clearAll(ship));
    }

    /** Pilots under ATC clearance: ship uuid → the port they were cleared
     *  to, so the dock announcement names where you actually landed. */
    private static final Map<UUID, Component> CLEARED = new HashMap<>();
    /** Ships currently docked (service has run) — used to detect new docks. */
    private static final Set<UUID> DOCKED = new HashSet<>();

    // ── ports ────────────────────────────────────────────────────

    /** The nearest port within {@code max} of {@code pos}, or null outside space. */
    @Nullable
    public static Port nearest(Level level, Vec3 pos, double t, double max) {
        if (level == null || level.dimension() != SpaceSystem.SPACE) return null;
        Port best = null;
        // Comparing squared distances against max² means only ports within max can win.
        double bd = max * max;
        for (Station s : Stations.view(level)) {
            if (s.builtMask() < 0) continue;
            Vec3 origin = s.spaceOrigin(t);
            // Cheap cull on the station origin; the 400 margin leaves room for portals that sit
            // away from the origin.
            if (origin.distanceToSqr(pos) > (max + 400.0) * (max + 400.0)) continue;
            // The client only has the plan mask, so it derives portals from the plan; the server
            // asks StationTransfer.
            List<StationPlan.Portal> portals = level.isClientSide
                    ? StationPlan.portals(s.planMask())
                    : StationTransfer.portals(s);
            for (StationPlan.Portal portal : portals) {
                if (!portal.ships()) continue;
                int axis = portal.axis();
                int[] box = portal.box();
                // the portal's outer face along its axis
                double face = portal.sign() > 0 ? (double) (box[axis + 3] + 1) : box[axis];
                Vec3 middle = HangarApproach.middle(portal);
                Vec3 mouth = origin.add(axis == 0 ? face : middle.x,
                        axis == 1 ? face : middle.y,
                        axis == 2 ? face : middle.z);
                double d = mouth.distanceToSqr(pos);
                if (d < bd) {
                    bd = d;
                    // A unit vector pointing out of the portal along its axis.
                    Vec3 out = new Vec3(axis == 0 ? portal.sign() : 0.0,
                            axis == 1 ? portal.sign() : 0.0,
                            axis == 2 ? portal.sign() : 0.0);
                    best = new Port(Kind.STATION, s.id(), NavStations.name(s), mouth, out, 12.0);
                }
            }
        }
        if (Galaxy.at(pos.x, pos.z) == Galaxy.SOMBRERO) {
            Vec3 k = SpaceSystem.position(SpaceSystem.Body.KNOWHERE, t);
            // Knowhere is measured to its surface, 1300 from its centre, and replaces any station
            // port that is farther away.
            double d = Math.max(0.0, k.distanceTo(pos) - 1300.0);
            if (d * d < bd) {
                best = new Port(Kind.KNOWHERE, -1,
                        Component.translatable(SpaceSystem.Body.KNOWHERE.langKey()), k, Vec3.ZERO, 1300.0);
            }
        }
        return best;
    }

    /** Distance to the port; for Knowhere, to its surface rather than its centre. */
    public static double distance(Port port, Vec3 pos) {
        return port.kind() == Kind.KNOWHERE
                ? Math.max(0.0, port.at().distanceTo(pos) - port.size())
                : port.at().distanceTo(pos);
    }

    public static boolean inHarbour(Level level, Vec3 pos) {
        if (level == null || level.dimension() != SpaceSystem.SPACE) return false;
        // Game time is the t used for body and station positions, so the check follows their
        // orbits.
        double t = level.getGameTime();
        if (Galaxy.at(pos.x, pos.z) == Galaxy.SOMBRERO) {
            double r = 2000.0;
            if (SpaceSystem.position(SpaceSystem.Body.KNOWHERE, t).distanceToSqr(pos) < r * r) return true;
        }
        for (Station s : Stations.view(level)) {
            // 850 blocks around a built station
            if (s.builtMask() >= 0 && s.spaceOrigin(t).distanceToSqr(pos) < 722500.0) return true;
        }
        return false;
    }

    /** Server side: held in a hangar, or parked on a landing pad. */
    public static boolean docked(SpaceshipEntity ship) {
        if (ship == null || ship.isRemoved() || ship.level().isClientSide) return false;
        if (Hangar.docked(ship)) return true;
        if (!ship.parked()) return false;
        // Only pads within 64 blocks are considered; the ship must then be within the pad radius
        // plus 2 horizontally and within 4 blocks of touchdown height.
        LandingPads.Pad pad = LandingPads.nearest(ship.level().dimension(), ship.position(), 64.0);
        if (pad == null) return false;
        double dx = pad.center().getX() + 0.5 - ship.getX();
        double dz = pad.center().getZ() + 0.5 - ship.getZ();
        return dx * dx + dz * dz <= (pad.radius() + 2.0) * (pad.radius() + 2.0)
                && Math.abs(ship.getY() - pad.touchdown().y) < 4.0;
    }

    // ── clearance ────────────────────────────────────────────────

    public static boolean cleared(SpaceshipEntity ship) {
        return CLEARED.containsKey(ship.getUUID());
    }

    /** Requests (or waves off) docking clearance. Returns whether the request was handled. */
    public static boolean request(SpaceshipEntity ship, ServerPlayer pilot) {
        if (!(ship.level() instanceof ServerLevel level) || !ship.inSpace()) return false;
        // already cleared and flying → waved off
        if (CLEARED.remove(ship.getUUID()) != null && Autopilot.engaged(ship)) {
            Autopilot.disengage(ship);
            level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                    ShipSounds.DOCK_RELEASE.get(), SoundSource.NEUTRAL, 0.9f, 1.1f);
            say(pilot, "message.melmelix.dock.waved_off", ChatFormatting.GRAY);
            return true;
        }
        // Searches within RANGE at the current game time, so moving ports are judged where they
        // are now.
        Port port = nearest(level, ship.position(), level.getGameTime(), RANGE);
        if (port == null) {
            say(pilot, "message.melmelix.dock.none", ChatFormatting.GOLD);
            return true;
        }
        // re-target cleanly if already flying (the autopilot holds one course)
        if (Autopilot.engaged(ship)) Autopilot.disengage(ship);
        boolean ok;
        if (port.kind() == Kind.KNOWHERE) {
            ok = Autopilot.engage(pilot, ship, SpaceSystem.Body.KNOWHERE, true, -1);
        } else {
            ok = Autopilot.engage(pilot, ship, null, false, port.station());
        }
        // A failed engage leaves no clearance, yet the request still counts as handled.
        if (!ok) return true;
        // Recorded only after the autopilot accepts, so the dock announcement can name this port.
        CLEARED.put(ship.getUUID(), port.name());
        pilot.playNotifySound(CombatSounds.DOCK_CLEARED.get(), SoundSource.NEUTRAL, 1f, 1f);
        pilot.displayClientMessage(Component.translatable(
                SpaceEncounters.inCombat(ship)
                        ? "message.melmelix.dock.cleared_hot"
                        : "message.melmelix.dock.cleared",
                port.name()).withStyle(ChatFormatting.AQUA), false);
        return true;
    }

    private static void say(ServerPlayer p, String key, ChatFormatting f) {
        // Shown on the action bar, while the clearance confirmation goes to chat.
        p.displayClientMessage(Component.translatable(key).withStyle(f), true);
    }

    // ── dock watcher ─────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs on one fixed tick out of every 20, once a second.
        if (server.getTickCount() % 20 != 11) return; // once a second
        Set<UUID> now = new HashSet<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            SpaceshipEntity ship = shipOf(p);
            if (ship == null) continue;
            UUID id = ship.getUUID();
            // DOCKED holds ships seen docked on earlier passes; services fire only on the pass
            // where a ship first appears docked.
            if (docked(ship)) {
                now.add(id);
                if (DOCKED.contains(id)) continue;
                // ── new dock: services, then the announcement ──
                Component port = CLEARED.remove(id);
                // Services run before the announcement. The clearance was taken out first, so a
                // ship is never both docked and cleared.
                for (var service : SERVICES) service.accept(ship, p);
                p.displayClientMessage(port != null
                        ? Component.translatable("message.melmelix.dock.docked_at", port)
                          .withStyle(ChatFormatting.AQUA)
                        : Component.translatable("message.melmelix.dock.docked")
                          .withStyle(ChatFormatting.AQUA), true);
            } else if (CLEARED.containsKey(id) && ship.inSpace()
                    && !Autopilot.engaged(ship)) {
                // the autopilot stopped short of docking: drop the clearance
                CLEARED.remove(id);
            }
        }
        // forget ships that are still piloted but no longer docked
        DOCKED.removeIf(id -> {
            // A ship can drop its docked mark only while someone still pilots it. An unpiloted
            // ship keeps its mark, so remounting a docked ship does not service it again.
            if (now.contains(id)) return false;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                SpaceshipEntity ship = shipOf(p);
                if (ship != null && ship.getUUID().equals(id)) return true;
            }
            return false;   // not piloted by anyone — keep the mark
        });
        // Added after the sweep, so ships docked this pass are never removed by it.
        DOCKED.addAll(now);
    }

    @Nullable
    private static SpaceshipEntity shipOf(ServerPlayer p) {
        Entity v = p.getRootVehicle();
        return v instanceof SpaceshipEntity s ? s : null;
    }

    public static Component padName(String id) { return ShipLanding.name(id); }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both maps are static and would otherwise carry ship ids into the next server run.
        CLEARED.clear();
        DOCKED.clear();
    }
}
