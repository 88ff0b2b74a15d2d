/*
 * Handles server-side navigation between galaxies for ships. galaxyOf finds where a ship is.
 * reachable filters targets. cruiseGate runs while the autopilot cruises and decides whether to
 * hand off to WarpDrive. course handles a pilot's Course request by validating it, engaging
 * Autopilot in galaxy mode and resyncing nav state to the client.
 */
package com.melmelix.space.galaxy;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.fuel.Autopilot;
import com.melmelix.space.fuel.NavNetwork;
import com.melmelix.space.fuel.NavStations;
import com.melmelix.space.ship.SpaceshipEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class GalaxyNav {
    private GalaxyNav() {}

    /**
     * In the SPACE dimension the galaxy comes from the ship's position. On a body it is that
     * body's galaxy, and any other dimension gives null.
     */
    public static Galaxy galaxyOf(SpaceshipEntity ship) {
        if (ship.level().dimension() == SpaceSystem.SPACE)
            return Galaxy.at(ship.position());
        SpaceSystem.Body b = SpaceSystem.bodyOf(ship.level().dimension());
        return b == null ? null : b.galaxy();
    }

    /**
     * An unknown current galaxy (null) counts as reachable, the same as the current galaxy or any
     * galaxy for a jump-capable fit.
     */
    public static boolean reachable(SpaceshipEntity ship, Galaxy g) {
        Galaxy here = galaxyOf(ship);
        return here == null || here == g || ship.fit().jumpCapable();
    }

    /**
     * The goal galaxy comes from the first autopilot target that is set, checked as galaxy index,
     * then station, then body. The method returns pos only when WarpDrive accepts the jump
     * request, and null in every other case.
     */
    public static Vec3 cruiseGate(SpaceshipEntity ship, Autopilot.State s,
                                  ServerLevel level, Vec3 pos, ServerPlayer pilot) {
        Galaxy goal = null;
        if (s.galaxy >= 0) {
            goal = Galaxy.byOrdinal(s.galaxy);
        } else if (s.station >= 0) {
            SpaceSystem.Body b = NavStations.body(level, s.station);
            goal = b == null ? null : b.galaxy();
        } else if (s.body != null) {
            goal = s.body.galaxy();
        }
        if (goal == null) return null;
        Galaxy here = Galaxy.at(pos);
        // Reaching the goal ends the autopilot only for a galaxy target. Station and body targets
        // keep cruising inside the galaxy.
        if (here == goal) {
            if (s.galaxy >= 0) {
                Autopilot.disengage(ship);
                if (pilot != null)
                    pilot.displayClientMessage(Component.translatable(
                                    "message.melmelix.galaxy.arrived",
                                    Component.translatable(goal.langKey()))
                            .withStyle(ChatFormatting.AQUA), true);
            }
            return null;
        }
        // Without jump capability the autopilot is dropped. The fit's jumpBlock message key is
        // shown if it has one, and the generic key otherwise.
        if (!ship.fit().jumpCapable()) {
            Autopilot.disengage(ship);
            if (pilot != null)
                pilot.displayClientMessage(Component.translatable(
                                ship.fit().jumpBlock() == null
                                        ? "message.melmelix.galaxy.no_jump"
                                        : ship.fit().jumpBlock())
                        .withStyle(ChatFormatting.RED), true);
            return null;
        }
        if (WarpDrive.request(ship, level, pos, pilot, goal)) return pos;
        return null;
    }

    /**
     * The pilot must be the controlling passenger, and the index is range-checked before
     * byOrdinal. A client can send -1 or any other value here.
     */
    static void course(ServerPlayer p, int galaxy) {
        if (!(p.getVehicle() instanceof SpaceshipEntity ship)
                || ship.getControllingPassenger() != p
                || galaxy < 0 || galaxy >= Galaxy.values().length) return;
        Galaxy g = Galaxy.byOrdinal(galaxy);
        if (!GalaxyCharts.charted(p, g)) {
            p.displayClientMessage(Component.translatable(
                            "message.melmelix.galaxy.uncharted")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        Galaxy here = galaxyOf(ship);
        if (here == g) {
            p.displayClientMessage(Component.translatable(
                            "message.melmelix.nav.already_here")
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        if (!ship.fit().jumpCapable()) {
            p.displayClientMessage(Component.translatable(
                            ship.fit().jumpBlock() == null
                                    ? "message.melmelix.galaxy.no_jump"
                                    : ship.fit().jumpBlock())
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // The jump count for the message is counted from the Milky Way when the ship's galaxy is
        // unknown.
        int jumps = JumpPoints.path(here == null ? Galaxy.MILKY_WAY : here, g).size();
        if (Autopilot.engageGalaxy(p, ship, galaxy))
            p.displayClientMessage(Component.translatable(
                            "message.melmelix.galaxy.course",
                            Component.translatable(g.langKey()), jumps)
                    .withStyle(ChatFormatting.AQUA), true);
        // State is sent even when engaging fails, so the client's nav screen matches the server
        // either way.
        NavNetwork.sendState(p);
    }
}
