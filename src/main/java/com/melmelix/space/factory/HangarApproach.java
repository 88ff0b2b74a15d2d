package com.melmelix.space.factory;

import com.melmelix.space.fuel.Autopilot;
import com.melmelix.space.ship.ShipSounds;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationHooks;
import com.melmelix.space.station.StationTransfer;
import com.melmelix.space.station.Stations;
import com.melmelix.space.station.gen.StationPlan;
import com.melmelix.space.transfer.SpaceTransfer;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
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
 * The boarding tractor beam: a ship in reach of a station's hangar opening is put on autopilot and
 * steered through the opening into the bay. {@link HangarStorage} takes over once the hull is inside.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HangarApproach {

    private HangarApproach() {}

    /** How far out in front of the opening the tractor picks ships up. */
    public static final double REACH_OUT = 24.0;
    /** ...and how far to either side of it ({@code VERT}: above and below). */
    public static final double SIDE = 7.0;
    public static final double VERT = 5.0;

    /** The pull aims for this far inside the opening. */
    private static final double AIM_IN = 10;
    /** Autopilot pull strength. */
    private static final double PULL = 0.55;
    /** Ticks after which the beam lets go. */
    private static final int GIVE_UP = 600;
    /**
     * Search margin used by board(), so a ship just outside the nominal reach still gets picked
     * up.
     */
    private static final double SLACK = 4.0;

    /** A portal and the station it belongs to - everything needed to aim at it. */
    public record Target(Station station, StationPlan.Portal portal) {}

    /** The centre of the portal's box. */
    public static Vec3 middle(StationPlan.Portal p) {
        int[] b = p.box();
        return new Vec3((b[0] + b[3] + 1) * 0.5, (b[1] + b[4] + 1) * 0.5, (b[2] + b[5] + 1) * 0.5);
    }

    private static double face(StationPlan.Portal p) {
        int[] b = p.box();
        int a = p.axis();
        // The outward face of the opening along the portal axis. With sign > 0 it is the far side
        // of the max block (b[a+3] + 1); otherwise it is the min corner b[a].
        return p.sign() > 0 ? b[a + 3] + 1 : b[a];
    }

    private static double comp(Vec3 v, int a) {
        return a == 0 ? v.x : a == 1 ? v.y : v.z;
    }

    /** Is {@code rel} (station-local) inside the tractor beam's reach for this portal? */
    public static boolean inReach(StationPlan.Portal p, Vec3 rel, double slack) {
        int[] b = p.box();
        int a = p.axis();
        // Signed distance in front of the face, positive outward. It may go to 2 blocks (plus
        // slack) behind it, so a hull already nosing in stays caught.
        double out = (comp(rel, a) - face(p)) * p.sign();
        if (out < -2 - slack || out > REACH_OUT + slack) return false;
        for (int k = 0; k < 3; k++) {
            if (k == a) continue;
            double pad = (k == 1 ? VERT : SIDE) + slack;
            double v = comp(rel, k);
            // The box is in block coordinates, so its upper edge is b[k+3] + 1. With a box
            // spanning x 0..4 and SIDE 7, x must lie in -7..12 when slack is 0.
            if (v < b[k] - pad || v > b[k + 3] + 1 + pad) return false;
        }
        return true;
    }

    /** Does the crosshair ray hit this portal's opening? */
    public static boolean aimedAt(StationPlan.Portal p, Vec3 eye, Vec3 look) {
        int[] b = p.box();
        int a = p.axis();
        double la = comp(look, a);
        // A ray parallel to the opening's plane never crosses it; this also avoids dividing by
        // near zero.
        if (Math.abs(la) < 1.0E-4) return false;
        double t = (face(p) - comp(eye, a)) / la;
        // The crossing is only accepted in front of the eye and within 88 blocks.
        if (t < 0 || t > 88.0) return false;
        Vec3 hit = eye.add(look.scale(t));
        for (int k = 0; k < 3; k++) {
            if (k == a) continue;
            double v = comp(hit, k);
            // One block of tolerance on each side of the opening's cross-section.
            if (v < b[k] - 1 || v > b[k + 3] + 2) return false;
        }
        return true;
    }

    /**
     * The first ship portal in reach of {@code pos} and, given a {@code look}, aimed at from {@code eye};
     * null when there is none.
     */
    public static Target find(Collection<Station> stations, Vec3 pos, Vec3 eye, Vec3 look, double t, double slack,
                              boolean client) {
        for (Station s : stations) {
            // A station with a negative built mask is skipped everywhere except on the client for
            // a station that is not shared.
            if ((s.shared() || !client) && s.builtMask() < 0) continue;
            Vec3 origin = s.spaceOrigin(t);
            Vec3 rel = pos.subtract(origin);
            // Coarse cull: stations farther than 400 blocks (400² = 160000) are not checked at
            // all.
            if (rel.lengthSqr() > 160000.0) continue;
            // The client reads portals from the plan mask; the server reads them from the station
            // itself. board() stores the server-side index, so the server list is the one PULLS
            // indexes.
            List<StationPlan.Portal> portals = client
                    ? StationPlan.portals(s.planMask())
                    : StationTransfer.portals(s);
            for (StationPlan.Portal p : portals) {
                if (!p.ships()) continue;
                if (!inReach(p, rel, slack)) continue;
                if (look != null && !aimedAt(p, eye.subtract(origin), look)) continue;
                return new Target(s, p);
            }
        }
        return null;
    }

    // --- the beam ---------------------------------------------------------------------------------------

    private record Pull(int station, int portal, ResourceKey<Level> level, int[] ticks) {}

    private static final Map<UUID, Pull> PULLS = new HashMap<>();
    /** Hulls that disappeared from their level mid-pull, with the server tick it happened. */
    private static final Map<UUID, Integer> WENT_IN = new HashMap<>();

    /** Ticks during which a hull that went in still has leftover beam guidance dropped. */
    private static final int COOLDOWN = 10;

    public static boolean pulling(SpaceshipEntity ship) {
        return PULLS.containsKey(ship.getUUID());
    }

    /** Server: try to pick {@code ship} up (or call the beam off, if it is already on). {@code false}
     *  means the ship is not in space or no hangar mouth is in reach. */
    public static boolean board(SpaceshipEntity ship, ServerPlayer pilot) {
        // Boarding a second time toggles the beam off. Removing the entry first means the tick
        // handler never steers this ship again.
        if (PULLS.remove(ship.getUUID()) != null) {
            Autopilot.release(ship);
            pilot.displayClientMessage(Component.translatable("message.melmelix.hangar.beam_released")
                    .withStyle(ChatFormatting.GRAY), true);
            return true;
        }
        if (!(ship.level() instanceof ServerLevel level) || !SpaceTransfer.isSpace(level)) return false;
        // Passing look = null turns off the aim test, so only reach matters on the server; the
        // pilot's eye is then unused.
        Target t = find(Stations.get(level.getServer()).all(), ship.position(), pilot.getEyePosition(), null,
                level.getGameTime(), SLACK, false);
        if (t == null) return false;
        // Any registered hook may refuse entry to the hangar.
        for (var test : StationHooks.MAY_ENTER_HANGAR)
            if (!test.test(ship, t.station())) {
                pilot.displayClientMessage(Component.translatable("message.melmelix.hangar.beam_refused")
                        .withStyle(ChatFormatting.GOLD), true);
                // A refusal still returns true, because a mouth was in reach and the pilot has
                // already been told why nothing happened.
                return true;
            }
        int index = StationTransfer.portals(t.station()).indexOf(t.portal());
        // The tick counter is a one-element array so the record can stay immutable while the tick
        // handler increments it in place.
        PULLS.put(ship.getUUID(), new Pull(t.station().id(), index, level.dimension(), new int[1]));
        level.playSound(null, ship.getX(), ship.getY(), ship.getZ(), ShipSounds.DOCK_ENGAGE.get(),
                SoundSource.NEUTRAL, 1.2f, 1.0f);
        pilot.displayClientMessage(Component.translatable("message.melmelix.hangar.beam_boarding")
                .withStyle(ChatFormatting.AQUA), true);
        // Steering right away starts the guidance this tick instead of the next server tick.
        steer(ship, t.station(), t.portal(), level.getGameTime());
        return true;
    }

    private static void steer(SpaceshipEntity ship, Station s, StationPlan.Portal p, double t) {
        Vec3 m = middle(p);
        int a = p.axis();
        // AIM_IN blocks past the face on the inward side, which is opposite the face's outward
        // sign.
        double in = face(p) - p.sign() * AIM_IN;
        // Aim past the face along the portal axis; vertically, keep the hull low but above the opening's floor.
        Vec3 aim = new Vec3(
                a == 0 ? in : m.x,
                a == 1 ? in : Math.max(m.y - ship.getBbHeight() * 0.5, p.box()[1] + 0.5),
                a == 2 ? in : m.z);
        Vec3 inward = new Vec3(a == 0 ? -p.sign() : 0, a == 1 ? -p.sign() : 0, a == 2 ? -p.sign() : 0);
        // Yaw faces inward, using the entity yaw convention in which atan2(-x, z) maps +z to 0°. A
        // vertical portal has no yaw to suggest, so NaN is passed.
        float yaw = a == 1 ? Float.NaN : (float) Math.toDegrees(Math.atan2(-inward.x, inward.z));
        Autopilot.guide(ship, s.spaceOrigin(t).add(aim), PULL, yaw);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Returns early in the common case where no beam is active.
        if (PULLS.isEmpty() && WENT_IN.isEmpty()) return;
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        for (var it = PULLS.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            Pull pull = en.getValue();
            ServerLevel level = server.getLevel(pull.level());
            Entity e = level == null ? null : level.getEntity(en.getKey());
            Station s = Stations.get(server).byId(pull.station());
            if (!(e instanceof SpaceshipEntity ship) || ship.isRemoved()) {
                it.remove();
                // A missing or removed entity is taken to have left its level. The autopilot
                // cannot be released here, so the ship is recorded for the cleanup below.
                WENT_IN.put(en.getKey(), now); // no longer in its level: remember when it went
                continue;
            }
            List<StationPlan.Portal> portals = s == null ? List.of() : StationTransfer.portals(s);
            // Let go once the pilot is gone, the portal no longer exists, or the pull has run too long.
            boolean gone = ship.getControllingPassenger() == null
                    || pull.portal() < 0 || pull.portal() >= portals.size() || ++pull.ticks()[0] > GIVE_UP;
            if (gone) {
                it.remove();
                Autopilot.release(ship);
            } else steer(ship, s, portals.get(pull.portal()), level.getGameTime());
        }
        // A hull that went in mid-pull may still carry the beam's guidance: drop it unless the hangar has it.
        ServerLevel inside = server.getLevel(Stations.LEVEL);
        // Expired entries are pruned before the check, so guidance is dropped only within COOLDOWN
        // ticks of leaving.
        WENT_IN.entrySet().removeIf(en -> now - en.getValue() > COOLDOWN);
        for (Map.Entry<UUID, Integer> en : WENT_IN.entrySet())
            if (inside != null && inside.getEntity(en.getKey()) instanceof SpaceshipEntity ship
                    && Autopilot.guided(ship) && !Hangar.busy(ship) && !Hangar.docked(ship))
                Autopilot.release(ship);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Static maps outlive a server in the same JVM, for example in single-player, so they are
        // cleared on stop.
        PULLS.clear();
        WENT_IN.clear();
    }
}
