package com.melmelix.space.factory.client;

import com.melmelix.space.factory.FactoryNetwork;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.Stations;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The hangar HUD: a single centred line shown while piloting a ship that the
 * station's factory state lists as docked, beaming or launching.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public class HangarHud implements LayeredDraw.Layer {

    /** 0 hidden · 1 docked · 2 beam · anything else launching. */
    static int state() {
        var mc = Minecraft.getInstance();
        // Hidden unless the player is riding a spaceship.
        if (mc.player == null || !(mc.player.getVehicle() instanceof SpaceshipEntity ship)) return 0;
        // Only the pilot of a ship in the stations dimension gets a line.
        if (ship.getControllingPassenger() != mc.player || !Stations.isStations(mc.level)) return 0;
        var s = Stations.atPos(Stations.client(), ship.getX(), ship.getZ());
        var sync = s == null ? null : FactoryClientState.get(s.id());
        if (sync == null) return 0;
        // The second value of the entry found for this ship is the HUD state.
        return sync.find(ship.getId())[1];
    }

    // Pressing jump while docked asks the server to launch.
    private static boolean jumpWas;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Jump is ignored while any screen is open, so typing in chat cannot launch.
        boolean jump = mc.screen == null && mc.options.keyJump.isDown();
        // Only the press edge sends, so holding jump sends a single launch request.
        if (jump && !jumpWas && state() == 1)
            PacketDistributor.sendToServer(new FactoryNetwork.Launch());
        jumpWas = jump;
    }

    /** Drops the cached factory state when leaving a server. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        FactoryClientState.clear();
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;
        int st = state();
        if (st == 0) return;

        Component text = switch (st) {
            case 1 -> Component.translatable("hud.melmelix.hangar.docked", mc.options.keyJump.getTranslatedKeyMessage());
            case 2 -> Component.translatable("hud.melmelix.hangar.beam");
            default -> Component.translatable("hud.melmelix.hangar.launching");
        };
        int w = mc.font.width(text);
        int x = (g.guiWidth() - w) / 2;
        int y = g.guiHeight() / 2 + 26;
        // Docked text is steady; other states pulse at alpha 0.5 to 1.0 with the player's tick
        // count.
        float pulse = st == 1 ? 1f : 0.75f + 0.25f * Mth.sin(mc.player.tickCount * 0.3f);
        // Text alpha goes in the top byte of the colour.
        int a = (int) (pulse * 255) << 24;
        g.fill(x - 5, y - 3, x + w + 5, y + 11, 0x90000000);
        g.fill(x - 5, y + 11, x + w + 5, y + 12, st == 1 ? 0xFFE8B030 : 0xFF58C8FF); // amber = docked, blue = beam/launching
        g.drawString(mc.font, text, x, y, a | (st == 1 ? 0xFFE6B0 : 0xBFEFFF), false);
    }
}
