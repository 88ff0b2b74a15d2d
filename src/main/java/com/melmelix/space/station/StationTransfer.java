package com.melmelix.space.station;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.station.gen.StationPlan;
import com.melmelix.space.transfer.SpaceTransfer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Moves players (and the ships they fly) between a station's plot in the Stations dimension and
 * its place in space. A station's portals - its airlocks and ship mouths - are the doors: flying
 * into one from space brings you aboard at the same station-local spot, and stepping out past
 * one puts you in space beside the station. Also the shuttle, which sets a player down at a
 * station's spawn.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StationTransfer {

    private StationTransfer() {}

    /** Ticks after a move during which no further crossing is tried. */
    private static final int COOLDOWN = 40;
    /** How far past the outward face a hull must be before it counts as outside. */
    private static final double OUT = 0.5;
    /** How deep behind the face, coming in from space, a crossing is still caught. */
    private static final double IN = 4.0;

    /** Player id -> server tick of their last crossing. */
    private static final Map<UUID, Integer> LAST = new HashMap<>();

    /** A station's portals, in plot-relative block coordinates. */
    public static List<StationPlan.Portal> portals(Station s) {
        // The shared station's portals follow its repairs; a personal one's follow its plan.
        return s.shared() ? MegaLayout.of(s.repaired()).portals() : StationPlan.portals(s.planMask());
    }

    /** Shuttle {@code p} aboard {@code s}, set down at its spawn. */
    public static void shuttle(ServerPlayer p, Station s) {
        if (p.isPassenger()) p.stopRiding();
        BlockPos spawn = s.layout().spawn();
        p.resetFallDistance();
        toStationAt(p, s, new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5), Vec3.ZERO);
    }

    /** Shuttle {@code p} to their own station, or to Aegis if they own none. */
    public static void shuttleHome(ServerPlayer p) {
        Station own = Stations.get(p.server).byOwner(p.getUUID());
        shuttle(p, own != null ? own : Mega.get(p.server));
    }

    /** Put {@code p} (with whatever they ride) at a plot-relative spot of {@code st}. */
    public static boolean toStationAt(ServerPlayer p, Station st, Vec3 rel, Vec3 speed) {
        ServerLevel to = p.server.getLevel(Stations.LEVEL);
        if (to == null) return false;
        BlockPos o = st.plotOrigin();
        LAST.put(p.getUUID(), p.server.getTickCount());
        return SpaceTransfer.move(p.getRootVehicle(), to, new Vec3(o.getX() + rel.x, o.getY() + rel.y, o.getZ() + rel.z),
                p.getYRot(), p.getXRot(), speed, 0);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.isAlive()) return;
        int now = p.server.getTickCount();
        Integer last = LAST.get(p.getUUID());
        if (last != null && now - last >= 0 && now - last < COOLDOWN) return;
        ServerLevel level = p.serverLevel();
        Entity root = p.getRootVehicle();
        if (root.isRemoved()) return;
        double t = level.getGameTime();
        if (Stations.isStations(level)) leave(p, root, level, t);
        else if (level.dimension() == SpaceSystem.SPACE) board(p, root, t);
    }

    /** Aboard a station: out past a portal's face is out in space. */
    private static void leave(ServerPlayer p, Entity root, ServerLevel level, double t) {
        Station st = Stations.get(p.server).atPos(root.getX(), root.getZ());
        if (st == null) return;
        BlockPos o = st.plotOrigin();
        Vec3 rel = root.position().subtract(o.getX(), o.getY(), o.getZ());
        for (StationPlan.Portal portal : portals(st)) {
            if (!passes(portal, root, p) || out(portal, rel) <= OUT || !across(portal, rel)) continue;
            ServerLevel space = p.server.getLevel(SpaceSystem.SPACE);
            if (space == null) return;
            UUID id = root.getUUID();
            LAST.put(p.getUUID(), p.server.getTickCount());
            if (SpaceTransfer.move(root, space, st.toSpace(root.position(), t), root.getYRot(), root.getXRot(),
                    root.getDeltaMovement(), 0)) {
                // The player, or the ship they fly, has left the station; the hooks get the entity
                // as it now stands in space.
                Entity left = space.getEntity(id);
                if (left != null) for (var hook : StationHooks.LEFT_STATION) hook.accept(left, st);
            }
            return;
        }
    }

    /** In space: in through a portal's face is aboard the station. */
    private static void board(ServerPlayer p, Entity root, double t) {
        for (Station st : Stations.get(p.server).all()) {
            // Stations still under construction take nobody in.
            if (st.builtMask() < 0) continue;
            Vec3 rel = st.relOf(root.position(), t);
            // Cheap cull: portals sit well within 600 blocks of the origin.
            if (rel.lengthSqr() > 600.0 * 600.0) continue;
            for (StationPlan.Portal portal : portals(st)) {
                double out = out(portal, rel);
                if (!passes(portal, root, p) || out > 0 || out < -IN || !across(portal, rel)) continue;
                toStationAt(p, st, rel, root.getDeltaMovement());
                return;
            }
        }
    }

    /** Ship mouths take anything; airlocks only a player on foot. */
    private static boolean passes(StationPlan.Portal portal, Entity root, ServerPlayer p) {
        return portal.ships() || root == p;
    }

    /** Signed distance of {@code rel} past the portal's outward face, positive outward. */
    private static double out(StationPlan.Portal portal, Vec3 rel) {
        int[] b = portal.box();
        int a = portal.axis();
        double face = portal.sign() > 0 ? b[a + 3] + 1 : b[a];
        return (comp(rel, a) - face) * portal.sign();
    }

    /** Is {@code rel} within the portal's opening on the two axes across it? */
    private static boolean across(StationPlan.Portal portal, Vec3 rel) {
        int[] b = portal.box();
        for (int k = 0; k < 3; k++) {
            if (k == portal.axis()) continue;
            double v = comp(rel, k);
            if (v < b[k] - 0.5 || v > b[k + 3] + 1.5) return false;
        }
        return true;
    }

    private static double comp(Vec3 v, int a) {
        return a == 0 ? v.x : a == 1 ? v.y : v.z;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAST.clear();
    }
}
