package com.melmelix.ironman.raid.client;

import com.melmelix.client.ClientCinematic;
import com.melmelix.ironman.fab.client.SuitUpClient;
import com.melmelix.ironman.raid.RaidNetwork;
import com.melmelix.ironman.suitfx.SuitEnergy;
import com.melmelix.ironman.suitfx.hud.HaloHud;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * The raid waypoint compass (client): a glow-tinted band at the top of the screen with
 * a diamond marking the waypoint's bearing while it lies within {@link #SPAN} degrees
 * of the view direction, a chevron pinned past the band edge otherwise, and a distance
 * readout.
 */
public class RaidWaypointLayer implements LayeredDraw.Layer {

    /** Degrees of heading either side of dead ahead the band spans. */
    private static final float SPAN = 70f;
    private static final int HALF_W = 64;               // half band width, px
    private static final int Y = 4;                     // band y

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        RaidNetwork.Waypoint w = RaidNetwork.ClientWaypoint.current;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Any missing piece or competing overlay hides the compass rather than drawing a stale
        // bearing.
        if (w == null || !w.on() || player == null || mc.level == null
                || mc.level.dimension() != Level.OVERWORLD
                || mc.options.hideGui || ClientCinematic.active()
                || SuitUpClient.playing() || !HaloHud.active(player)) return;

        float partial = delta.getGameTimeDeltaPartialTick(false);
        // Interpolating with the partial tick keeps the marker from stepping between ticks.
        double px = Mth.lerp(partial, player.xo, player.getX());
        double pz = Mth.lerp(partial, player.zo, player.getZ());
        // Adding 0.5 aims at the centre of the waypoint block.
        double dx = (w.x() + 0.5) - px, dz = (w.z() + 0.5) - pz;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // The minus 90 lines atan2's east-based angle up with the player yaw, where 0 faces south.
        float bearing = (float) (Mth.atan2(dz, dx) * 57.295776F) - 90f;   // radians to degrees
        // Wrapped to -180..180, so the sign tells which side the waypoint is on.
        float rel = Mth.wrapDegrees(bearing - player.getViewYRot(partial));

        // The glow's alpha is dropped and each fill supplies its own.
        int rgb = SuitEnergy.glow(player) & 0x00FFFFFF;
        int line = 0x70000000 | rgb, text = 0xE0000000 | rgb;
        int cx = g.guiWidth() / 2;
        Font font = mc.font;

        RenderSystem.enableBlend();
        g.fill(cx - HALF_W, Y + 3, cx + HALF_W + 1, Y + 4, line);
        for (int k = -2; k <= 2; k++) {            // five evenly spaced ticks
            // SPAN/28 is 2.5, so ticks fall at k*25.6 px, i.e. every 28 degrees across the
            // 140-degree band.
            int tx = cx + Math.round(k * HALF_W / (SPAN / 28f));
            g.fill(tx, Y + 1, tx + 1, Y + 3, line);
        }

        int mx;
        if (Math.abs(rel) <= SPAN) {
            // Degrees scale linearly onto the half width: 35 degrees right lands 32 px right of
            // centre.
            mx = cx + Math.round(rel / SPAN * HALF_W);   // on-band
            diamond(g, mx, Y + 3, text);
        } else {
            // Off-band: point toward the side the waypoint lies on.
            boolean right = rel > 0;
            mx = cx + (right ? HALF_W + 5 : -(HALF_W + 5));
            chevron(g, mx, Y + 3, right, text);  // arrowhead, pinned at the band edge
        }

        // Root locale keeps the decimal point the same in every language.
        String d = dist >= 1000 ? String.format(Locale.ROOT, "%.1f km", dist / 1000.0)
                : Math.round(dist) + " m";
        Component label = Component.translatable(
                w.camp() ? "hud.melmelix.raid.camp" : "hud.melmelix.raid.village", d);
        int lw = font.width(label);
        // Keeps the label within 8 px of either band end, even under the off-band chevron.
        int lx = Mth.clamp(mx - lw / 2, cx - HALF_W - 8, cx + HALF_W + 8 - lw);
        g.drawString(font, label, lx, Y + 9, text, true);
        RenderSystem.disableBlend();
    }

    private static void diamond(GuiGraphics g, int x, int y, int c) {
        for (int i = 0; i <= 3; i++) {   // 7 px tall
            // Row i is 7-2i px wide, mirrored above and below y.
            g.fill(x - (3 - i), y - i, x + (3 - i) + 1, y - i + 1, c);
            g.fill(x - (3 - i), y + i, x + (3 - i) + 1, y + i + 1, c);
        }
    }

    private static void chevron(GuiGraphics g, int x, int y, boolean right, int c) {
        for (int i = 0; i <= 3; i++) {   // 7 px tall pointing right (or left)
            int ox = right ? x + i - 3 : x - i + 3;
            g.fill(ox, y - 3 + i, ox + 1, y - 2 + i, c);
            g.fill(ox, y + 3 - i, ox + 1, y + 4 - i, c);
        }
    }
}
