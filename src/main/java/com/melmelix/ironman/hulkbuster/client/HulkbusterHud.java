/*
 * Draws the Hulkbuster pilot's on-screen display on the client, from two entry points. Client
 * setup hands paint to BarMeters for the durability sliver, and a GUI layer registered above the
 * crosshair renders the rest each frame. Both read the pilot state from
 * HulkbusterPilotClient.own() and draw nothing while it is null. The layer paints in a fixed order
 * (first-person frame, halo readouts, lead pip, mark label, pressure gauge, leap bar), so later
 * elements cover earlier ones. Colours are kept as 0xRRGGBB ints, blended by mix, and given alpha
 * in the top byte only when filled.
 */
package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.client.BarMeters;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.suitfx.SuitEnergy;
import com.melmelix.ironman.suitfx.hud.client.HaloLock;
import com.melmelix.ironman.suitfx.hud.client.HaloOverlay;

import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The Hulkbuster pilot HUD: a thin durability sliver with a dark backing, painted
 * into the {@link HeldAbilities} bar column via {@link BarMeters}, plus a GUI layer
 * drawing the first-person frame, the {@link HaloOverlay#pilot} readouts, the lead
 * pip, the pressure gauge and the leap charge bar.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HulkbusterHud {
    /**
     * Sliver width in pixels; paint returns WIDTH + 2 when it draws and 0 when it draws nothing.
     */
    private static final int WIDTH = 3;
    /**
     * RGB without alpha, so callers OR in 0xff000000 before filling; TEXT already carries its
     * alpha byte.
     */
    private static final int RED = 0xe8503a;
    private static final int DIM = 0x4a1c16;
    private static final int TEXT = 0xffe8e0d8;

    // Pressure gauge geometry and palette.
    private static final int P_W = 124, P_SEGS = 25;
    /**
     * Gauge colours are plain RGB as well and get full alpha ORed in at each fill.
     */
    private static final int P_DARK = 0x1a1210, P_AMBER = 0xe8862a,
            P_HOT = 0xffd070, P_WHITE = 0xfff4dc, P_OVER = 0xff5a2a,
            P_EDGE = 0x5a3a2a;

    /**
     * Only static members and the nested Layer are used, so no instance is needed.
     */
    private HulkbusterHud() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration out of the parallel setup phase onto the main
        // thread.
        event.enqueueWork(() -> BarMeters.registerPainter(HulkbusterHud::paint));
    }

    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Registering above the crosshair layer makes this HUD paint over the crosshair.
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, MelmeLixMod.id("hulkbuster_hud"), new Layer());
    }

    /**
     * Linear per-channel blend, truncated by the int cast: k = 0 gives a and k = 1 gives b.
     * Example: mix(0xff3030, 0xffffff, 0.5f) gives red 255 and green and blue (48 + 255) / 2 =
     * 151, so 0xff9797. Any alpha in a or b is dropped, so the result's top byte is always zero.
     */
    private static int mix(int a, int b, float k) {
        int r = (int) ((a >> 16 & 255) * (1 - k) + (b >> 16 & 255) * k);
        int gr = (int) ((a >> 8 & 255) * (1 - k) + (b >> 8 & 255) * k);
        int bl = (int) ((a & 255) * (1 - k) + (b & 255) * k);
        return r << 16 | gr << 8 | bl;
    }

    /**
     * Draws nothing and claims no width unless the bar is the Hulkbuster kind and own pilot state
     * exists.
     */
    private static int paint(GuiGraphics g, Player player, HeldAbilities.Bar bar, int x, int top, int height) {
        if (bar.kind() != HeldAbilities.Kind.HULKBUSTER) return 0;
        HulkbusterPilotClient.State st = HulkbusterPilotClient.own();
        if (st == null) return 0;
        // The divisor is at least 1, so a max of zero or less cannot divide by zero; the ratio is
        // then clamped to 0..1.
        float frac = Mth.clamp(st.durability / Math.max(1f, st.max), 0f, 1f);
        // Pulses toward white below 20% durability.
        int col = frac < 0.2f
                ? mix(0xff3030, 0xffffff, 0.5f + 0.5f * Mth.sin(player.tickCount * 0.5f))
                : RED;
        // With WIDTH 3 this puts the sliver one pixel left of x.
        int bx = x - WIDTH + 2;
        // Fill grows from the bottom: a 40-pixel bar at 50% durability fills its lower 20 pixels.
        int filled = Math.round(height * frac);
        // The backing sits one pixel outside the sliver on every side, in translucent black.
        g.fill(bx - 1, top - 1, bx + WIDTH + 1, top + height + 1, 0xaa000000);
        g.fill(bx, top + height - filled, bx + WIDTH, top + height, 0xff000000 | col);
        return WIDTH + 2;
    }

    /** The lead pip: a small diamond at the projected lead point, with a dotted line
     *  from the target's centre when the two are apart; red on a hard lock. */
    private static void leadPip(GuiGraphics g, int rgb, int w, int h, float partial) {
        // Both the target and a lead point are required; the pip is skipped if either is absent.
        LivingEntity t = HbAimClient.target();
        Vec3 lead = HbAimClient.leadPoint(partial);
        if (t == null || lead == null) return;
        float[] a = HaloLock.project(lead, w, h);
        // Projects the target's middle, its position raised by half its bounding-box height, as
        // the line's start.
        float[] c = HaloLock.project(t.getPosition(partial).add(0, t.getBbHeight() * 0.5, 0), w, h);
        // A null from either projection skips the whole pip.
        if (a == null || c == null) return;
        // A hard lock forces red; otherwise the suit glow colour is used, always at alpha 0xd0.
        int col = 0xd0000000 | (HbAimClient.hard() ? 0xff3b3b : (rgb & 0xffffff));
        int x = Math.round(a[0]), y = Math.round(a[1]);
        // Dotted line from the target's centre to the lead point.
        if (Math.abs(a[0] - c[0]) + Math.abs(a[1] - c[1]) > 4) {
            // With n = 8, i runs 1..7, so seven dots are placed strictly between the two ends,
            // never on them.
            int n = 8;
            for (int i = 1; i < n; i++) {
                int px = Math.round(Mth.lerp(i / (float) n, c[0], a[0]));
                int py = Math.round(Mth.lerp(i / (float) n, c[1], a[1]));
                // Dots reuse the pip colour at a fainter 0x60 alpha.
                g.fill(px, py, px + 1, py + 1, 0x60000000 | (col & 0xffffff));
            }
        }
        for (int i = 0; i <= 3; i++) { // 7px diamond outline around the lead point
            // Each pass sets four single pixels; i = 0 hits x ± 3 on row y and i = 3 hits x on
            // rows y ± 3, tracing the diamond's four edges.
            g.fill(x - 3 + i, y - i, x - 2 + i, y - i + 1, col);
            g.fill(x + 3 - i, y - i, x + 4 - i, y - i + 1, col);
            g.fill(x - 3 + i, y + i, x - 2 + i, y + i + 1, col);
            g.fill(x + 3 - i, y + i, x + 4 - i, y + i + 1, col);
        }
    }

    /** The pressure gauge: a framed 25-segment bar with a threshold notch, whose
     *  rim and label light up once overdrive is ready or active, plus the
     *  centre-screen clash meter and parry, guard and hold prompts. */
    private static void pressureGauge(GuiGraphics g, Minecraft mc, LocalPlayer player, float time, int w, int h) {
        // [pressure 0..1, flags, overdrive ticks, clash balance]
        float[] c = HbFeelClient.pressure(player);
        // A null reading counts as zero pressure with no flags set, which hides the gauge and
        // every prompt.
        float fr = c == null ? 0f : Mth.clamp(c[0], 0f, 1f);
        int fl = c == null ? 0 : (int) c[1];
        // Flag bit 1 marks overdrive active and bit 2 a finisher available.
        boolean over = (fl & 1) != 0, finisher = (fl & 2) != 0;
        // Pressure needed for overdrive.
        float drain = 0.6f;
        // Armed means the 0.6 threshold is reached while overdrive is not yet running.
        boolean armed = fr >= drain && !over;
        // Centres the 124-pixel gauge horizontally, 72 pixels above the screen bottom.
        int bx = w / 2 - P_W / 2, by = h - 72;
        // Stays hidden while pressure is effectively zero, unless overdrive is running.
        if (fr > 0.004f || over) {
            // Pulse runs 0..1 and cycles twice as fast during overdrive.
            float pul = 0.5f + 0.5f * Mth.sin(time * (over ? 0.9f : 0.45f));
            g.fill(bx - 3, by - 2, bx + P_W + 3, by + 9, 0xc01a1210); // body
            g.fill(bx - 2, by - 3, bx + P_W + 2, by - 2, 0xc01a1210); // edge squares
            g.fill(bx - 2, by + 9, bx + P_W + 2, by + 10, 0xc01a1210);
            // Rim brightens when overdrive is ready or active.
            int rim = over ? mix(P_OVER, P_WHITE, 0.35f * pul)
                    : armed ? mix(P_AMBER, P_WHITE, 0.5f * pul) : P_EDGE;
            g.fill(bx - 2, by - 2, bx + P_W + 2, by - 1, 0xff000000 | rim);
            g.fill(bx - 2, by + 8, bx + P_W + 2, by + 9, 0xff000000 | mix(rim, 0, 0.45f));
            g.fill(bx - 3, by - 1, bx - 2, by + 8, 0xff000000 | rim);
            g.fill(bx + P_W + 2, by - 1, bx + P_W + 3, by + 8, 0xff000000 | mix(rim, 0, 0.45f));
            // 25 segments of 4 pixels plus 24 one-pixel gaps use exactly 124 pixels, so sx equals
            // bx here.
            int segW = 4, used = P_SEGS * segW + (P_SEGS - 1), sx = bx + (P_W - used) / 2;
            // Example: pressure 0.5 gives lit 12.5, so segments 0 to 11 are full, segment 12 is
            // half blended and the rest stay empty.
            float lit = fr * P_SEGS;
            for (int i = 0; i < P_SEGS; i++) {
                int x = sx + i * (segW + 1);
                float k = Mth.clamp(lit - i, 0f, 1f); // 0 empty .. 1 full
                int empty = mix(P_DARK, 0x3a2a22, 0.8f);
                int col;
                if (over) {
                    col = mix(P_OVER, P_WHITE, 0.06f + 0.30f * pul * (i % 2 == 0 ? 1f : 0.6f));
                } else {
                    // Normalised segment position 0..1. Below the threshold it runs from amber
                    // halfway to hot; above it, hot toward white with the pulse, so the last
                    // segment (seg 1) blends between 0.6 and 1.0.
                    float seg = i / (float) (P_SEGS - 1);
                    col = seg < drain
                            ? mix(P_AMBER, P_HOT, seg / drain * 0.5f)
                            : mix(P_HOT, P_WHITE, (seg - drain) / (1f - drain) * (0.6f + 0.4f * pul));
                }
                int show = mix(empty, col, k);
                g.fill(x, by, x + segW, by + 7, 0xff000000 | show);
                if (k > 0.05f) { // bevel bands on lit segments
                    g.fill(x, by, x + segW, by + 1, 0xff000000 | mix(show, 0xffffff, 0.45f * k));
                    g.fill(x, by + 6, x + segW, by + 7, 0xff000000 | mix(show, 0, 0.4f));
                }
            }
            // The notch sits at 60% of the segment run: bx + round(0.6 × 124) = bx + 74.
            int nx = sx + Math.round(drain * used);
            int notch = armed || over ? P_WHITE : 0xb0a090;
            g.fill(nx, by - 2, nx + 1, by, 0xff000000 | notch); // threshold notch
            g.fill(nx, by + 7, nx + 1, by + 9, 0xff000000 | notch);
            // Label and figure at 75% scale.
            Component label = Component.translatable(over ? "hud.melmelix.hulkbuster.overdrive"
                    : armed ? "hud.melmelix.hulkbuster.overdrive_ready"
                    : "hud.melmelix.hulkbuster.pressure");
            int lc = over ? mix(P_OVER, P_WHITE, 0.4f + 0.4f * pul)
                    : armed ? mix(P_AMBER, P_WHITE, 0.6f * pul) : 0xc8b8a8;
            g.pose().pushPose();
            g.pose().translate(bx - 2, by - 10, 0);
            g.pose().scale(0.75f, 0.75f, 1f);
            g.drawString(mc.font, label, 0, 0, 0xff000000 | lc, true);
            // Overdrive ticks are shown as seconds, so 50 ticks reads "2.5s"; c is non-null here
            // because overdrive comes from its flags.
            String fig = over ? String.format(Locale.ROOT, "%.1fs", c[2] / 20f)
                    : Math.round(fr * 100) + "%";
            // Right-aligned to the frame's outer edge in scaled space.
            g.drawString(mc.font, fig, Math.round((P_W + 4) / 0.75f) - mc.font.width(fig), 0, 0xff000000 | lc, true);
            g.pose().popPose();
            if (over) { // finisher indicator, lit when a finisher is available
                // The finisher diamond sits 9 pixels past the gauge's right edge, centred on the
                // bar's height.
                int px = bx + P_W + 9, py = by + 3;
                int fc = finisher ? mix(P_HOT, P_WHITE, pul) : 0x4a3a30;
                for (int i = 0; i <= 3; i++) {
                    // Rows widen by two pixels per step (1, 3, 5, 7) from the top and bottom tips
                    // toward the middle row.
                    g.fill(px - i, py - 3 + i, px + i + 1, py - 2 + i, 0xff000000 | fc);
                    g.fill(px - i, py + 3 - i, px + i + 1, py + 4 - i, 0xff000000 | fc);
                }
            }
        }
        // Clash meter and combat prompts, centre-screen below the crosshair.
        int cx = w / 2, cy = h / 2;
        // The attack key's current binding is passed into the clash and hold hint texts.
        String keyname = mc.options.keyAttack.getTranslatedKeyMessage().getString();
        // The prompts form a priority chain: clash (bit 8), then parry (0x20), guard (4) and hold
        // (16), so at most one shows.
        if ((fl & 8) != 0 && c != null) {
            // Clash balance 0..1 fills the 90-pixel bar from the left; 0.5 lands on the centre
            // seam.
            float k = Mth.clamp(c[3], 0f, 1f);
            int bw = 90, bh = 5, bx0 = cx - bw / 2, by0 = cy + 22;
            g.fill(bx0 - 2, by0 - 2, bx0 + bw + 2, by0 + bh + 2, 0xc01a1210);
            g.fill(bx0, by0, bx0 + bw, by0 + bh, 0xff3a1410);
            // Squaring k keeps the fill amber until late in the bar and then brightens it toward
            // white.
            g.fill(bx0, by0, bx0 + Math.round(bw * k), by0 + bh, 0xff000000 | mix(P_AMBER, P_WHITE, k * k));
            g.fill(cx, by0 - 2, cx + 1, by0 + bh + 2, 0xffb0a090); // centre seam
            int mx = bx0 + Math.round(bw * k);
            g.fill(mx - 1, by0 - 3, mx + 1, by0 + bh + 3, 0xffffffff); // the live mark
            Component t = Component.translatable("hud.melmelix.hulkbuster.clash");
            g.drawCenteredString(mc.font, t, cx, by0 - 14, 0xff000000
                    | mix(P_OVER, P_WHITE, 0.5f + 0.5f * Mth.sin(time * 1.2f)));
            // The hint colour alternates between white and amber every three ticks.
            boolean prompt = ((int) (time / 3f) & 1) == 0;
            g.drawCenteredString(mc.font, Component.translatable("hud.melmelix.hulkbuster.clash_hint", keyname),
                    cx, by0 + bh + 6, prompt ? 0xffffffff : 0xffe8b070);
        } else if ((fl & 0x20) != 0) {
            g.drawCenteredString(mc.font, Component.translatable("hud.melmelix.hulkbuster.parry"), cx, cy + 14, 0xfffff4dc);
        } else if ((fl & 4) != 0) {
            g.drawCenteredString(mc.font, Component.translatable("hud.melmelix.hulkbuster.guard"), cx, cy + 14, 0xffc8b8a8);
        } else if ((fl & 16) != 0) {
            // hold hint at 75% scale
            g.pose().pushPose();
            g.pose().translate(cx, cy + 16, 0f);
            g.pose().scale(0.75f, 0.75f, 1f);
            g.drawCenteredString(mc.font, Component.translatable("hud.melmelix.hulkbuster.hold_hint", keyname), 0, 0, 0xffc8b8a8);
            g.pose().popPose();
        }
    }

    /** The pilot HUD layer, drawn above the crosshair while piloting. */
    public static final class Layer implements LayeredDraw.Layer {
        @Override
        public void render(GuiGraphics g, DeltaTracker delta) {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            HulkbusterPilotClient.State st = HulkbusterPilotClient.own();
            // Nothing is drawn with the GUI hidden, in spectator mode, or without a player and
            // pilot state.
            if (player == null || st == null || mc.options.hideGui || player.isSpectator()) return;
            // Fractional tick count, which drives the smooth pulses below.
            float time = player.tickCount + delta.getGameTimeDeltaPartialTick(false);
            int w = g.guiWidth(), h = g.guiHeight();
            boolean first = mc.options.getCameraType() == CameraType.FIRST_PERSON;
            if (first) {
                // Dark border frame around the screen edges.
                int frame = Math.max(6, h / 26);
                g.fill(0, 0, w, frame, 0xd0080a0c);
                g.fill(0, h - frame, w, h, 0xd0080a0c);
                g.fill(0, frame, frame, h - frame, 0xd0080a0c);
                g.fill(w - frame, frame, w, h - frame, 0xd0080a0c);
                for (int i = 0; i < 4; i++) { // inner edge shading, fading inward
                    // Alpha steps 112, 86, 60, 34 across the four inner bands.
                    int a = (112 - i * 26) << 24;
                    g.fill(frame + i, frame + i, w - frame - i, frame + i + 1, a);
                    g.fill(frame + i, h - frame - i - 1, w - frame - i, h - frame - i, a);
                    g.fill(frame + i, frame + i, frame + i + 1, h - frame - i, a);
                    g.fill(w - frame - i - 1, frame + i, w - frame - i, h - frame - i, a);
                }
                // Triangular corner wedges, fading toward the centre.
                int c = frame * 4;
                for (int i = 0; i < c; i++) {
                    // Row i of each wedge spans c - i pixels, with alpha falling from 144 at the
                    // edge toward zero.
                    int a = (((c - i) * 144 / c)) << 24;
                    g.fill(frame, frame + i, frame + (c - i), frame + i + 1, a);
                    g.fill(w - frame - (c - i), frame + i, w - frame, frame + i + 1, a);
                    g.fill(frame, h - frame - i - 1, frame + (c - i), h - frame - i, a);
                    g.fill(w - frame - (c - i), h - frame - i - 1, w - frame, h - frame - i, a);
                }
            }
            float partial = delta.getGameTimeDeltaPartialTick(false);
            int rgb = SuitEnergy.glow(player);
            // Same clamped durability ratio as the sliver, shown here as a percentage.
            float frac = Mth.clamp(st.durability / Math.max(1f, st.max), 0f, 1f);
            // Boost counts as active if either the pilot state or the flight client reports it.
            boolean boost = st.boost || HulkbusterFlightClient.boosting();
            // Mode and weapons readouts for the pilot overlay.
            String mode = Component.translatable(boost ? "hud.melmelix.hulkbuster.mode.boost"
                    : st.flying ? "hud.melmelix.hulkbuster.mode.flight" : "hud.melmelix.hulkbuster.mode.ground").getString();
            // Aim state: hard lock, tracking a target, or automatic.
            String tier = HbAimClient.hard()
                    ? Component.translatable("hud.melmelix.hulkbuster.aim.lock").getString()
                    : HbAimClient.target() != null
                    ? Component.translatable("hud.melmelix.hulkbuster.aim.track").getString()
                    : Component.translatable("hud.melmelix.hulkbuster.aim.auto").getString();
            String weapons = Component.translatable(st.beam ? "hud.melmelix.hulkbuster.weapons.beam"
                    : "hud.melmelix.hulkbuster.weapons.ready").getString() + " · " + tier;
            // The first readout is a fixed "∞" string.
            HaloOverlay.pilot(g, player, rgb, partial, new HaloOverlay.PilotReadouts(
                    "∞", Math.round(frac * 100), mode, weapons, boost),
                    HbHologram.INSTANCE, HbAimClient.target(), HbAimClient.hard(), HbAimClient.heldTicks());
            leadPip(g, rgb, w, h, partial);
            if (first) {
                // The mark label sits 8 pixels inside the frame's corner.
                g.drawString(mc.font, Component.translatable("hud.melmelix.hulkbuster.mark"),
                        Math.max(6, h / 26) + 8, Math.max(6, h / 26) + 8, 0xff000000 | RED, true);
            }
            pressureGauge(g, mc, player, time, w, h);
            // The action is stored as an ordinal, so it is compared with LEAP_CHARGE's ordinal.
            if (st.action == HulkbusterAction.LEAP_CHARGE.ordinal()) {
                // Leap charge bar, pulsing once fully charged.
                float t = (time - st.actionStart) / 18f;
                float k = Mth.clamp(t, 0f, 1f);
                // In first person the bar sits 14 pixels below the screen centre, otherwise 84
                // pixels above the bottom.
                int cx = w / 2, cy = first ? h / 2 + 14 : h - 84, bw = 40;
                g.fill(cx - bw / 2 - 1, cy - 1, cx + bw / 2 + 1, cy + 4, 0xa0000000);
                // Once fully charged the bar pulses between orange and white.
                int col = k >= 1f ? mix(0xffb040, 0xffffff, 0.5f + 0.5f * Mth.sin(time * 1.5f)) : 0xffb040;
                g.fill(cx - bw / 2, cy, cx - bw / 2 + Math.round(bw * k), cy + 3, 0xff000000 | col);
            }
        }
    }
}
