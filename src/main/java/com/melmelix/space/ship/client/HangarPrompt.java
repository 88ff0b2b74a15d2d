package com.melmelix.space.ship.client;

import com.melmelix.space.factory.HangarApproach;
import com.melmelix.space.fuel.Autopilot;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.station.Stations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * HUD prompt for boarding a station hangar from a ship in space: offers the approach when one is
 * found along the player's view, and reports the pull once the autopilot guides the ship in.
 */
public final class HangarPrompt {

    /**
     * Reset every tick, so it reflects only the latest frame's search.
     */
    private static boolean offered;

    private HangarPrompt() {
    }

    /** Whether the last tick found a hangar approach to offer. */
    public static boolean offered() {
        return offered;
    }

    /** Whether the autopilot is in its guided phase, pulling the ship in. */
    public static boolean pulling(SpaceshipEntity ship) {
        // A null ship or one outside space is never pulling.
        return ship != null
                && ship.inSpace()
                && ship.apPhase() == Autopilot.Phase.GUIDED.ordinal();
    }

    static void tick(SpaceshipEntity ship) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        offered = false;
        if (ship == null || p == null || mc.level == null
                || !ship.inSpace() || pulling(ship)) {
            return;
        }
        // The view ray is used so the offer follows where the player looks, not just where the
        // ship points.
        offered = HangarApproach.find(
                Stations.client(), ship.position(), p.getEyePosition(), p.getViewVector(1f),
                mc.level.getGameTime(), 0, true) != null;
    }

    /**
     * Returns null when there is nothing to show; callers must handle that.
     */
    static Component line(SpaceshipEntity ship) {
        Component key = SpaceshipClient.LAND.getTranslatedKeyMessage();
        // Pulling is checked first and takes priority over the offer.
        if (pulling(ship)) {
            return Component.translatable("hud.melmelix.ship.beam_boarding", key);
        }
        if (offered) {
            return Component.translatable("hud.melmelix.ship.board_station",
                    key, Minecraft.getInstance().options.keyUse.getTranslatedKeyMessage());
        }
        return null;
    }
}
