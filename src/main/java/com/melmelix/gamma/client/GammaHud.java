package com.melmelix.gamma.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.client.BarMeters;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.GammaNet;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The Gamma form's readouts:
 *
 * <ul>
 *   <li><b>Timer</b> — while the form's clock runs, the remaining time is
 *       shown as a draining meter with a seconds readout. In the last
 *       20 seconds the colour pulses between red and white, faster in the
 *       last five. A paused clock is drawn in a steady colour.
 *   <li><b>Recovery</b> — during the cooldown the meter fills up as the
 *       cooldown clears.
 * </ul>
 *
 * Both are painted into {@link BarMeters}. The counters are synced by the
 * status packet and counted down locally each client tick.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class GammaHud {

    /** Meter width in pixels. */
    private static final int WIDTH = 3;

    private static int left;        // ticks of the timer remaining
    private static int total;       // timer length, for the fill and marks
    private static int cooldown;    // ticks of recovery remaining
    private static int cooldownTotal;
    /** Last-synced form pace. */
    private static int pace = 100;
    /** Last painted pace; -1 = not painted yet, so the first paint can't celebrate. */
    private static int shownPace = -1;
    private static boolean paused;
    // client tick counter
    private static int clock;
    /** {@link #clock} at the last pace change — the toast-fade anchor. */
    private static int paceAt = -1000;

    private GammaHud() {}

    static void receive(GammaNet.StatusPayload p) {
        left = p.left();
        total = p.total();
        cooldown = p.cooldown();
        cooldownTotal = p.cooldownTotal();
        paused = p.paused();
        // No toast on the first sync after start or logout, when shownPace is -1; only a real
        // change of pace after that starts one.
        if (shownPace >= 0 && p.pace() != pace) paceAt = clock;  // start the pace toast on a change
        pace = p.pace();
        shownPace = pace;
    }

    /** Ticks of the timer remaining, as counted on the client. */
    public static int timeLeft() { return left; }

    /** The last-synced form pace (client). */
    public static int pace() { return pace; }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        clock++;
        // The client counts down between syncs so the readout moves smoothly; a paused clock or a
        // zero total is left as is.
        if (!paused && left > 0 && total > 0) left--;
        if (cooldown > 0) cooldown--;
    }

    /**
     * Drop the synced timer readouts on logout so the last session's values
     * don't carry over into the next world.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        cooldownTotal = 0;
        cooldown = 0;
        total = 0;
        left = 0;
        // pace itself is kept, but with shownPace at -1 the next receive only records it.
        shownPace = -1;  // next world's first sync must not show the pace toast
    }

    /** m:ss, rounding up to whole seconds. */
    private static String clockText(int ticks) {
        // Adding 19 rounds up: 1 tick shows 0:01, 20 ticks 0:01, 21 ticks 0:02.
        int s = (ticks + 19) / 20;
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    private static int paint(GuiGraphics g, Player player, HeldAbilities.Bar bar, int x, int top, int height) {
        if (bar.kind() != HeldAbilities.Kind.GAMMA) return 0;

        // The timer shows while the form is in a phase; otherwise the
        // cooldown shows if one is running.
        boolean timed = total > 0 && GammaForm.phase(player) != 0;
        // The timer wins over the cooldown; cooldownTotal > 0 also keeps the division below away
        // from zero.
        boolean cooling = !timed && cooldown > 0 && cooldownTotal > 0;
        if (!timed && !cooling) return 0;

        float time = clock + Minecraft.getInstance().getTimer()
                .getGameTimeDeltaPartialTick(false);
        int x0 = x - WIDTH + 2;
        g.fill(x0 - 1, top - 1, x0 + WIDTH + 1, top + height + 1, 0xAA000000);

        final float frac;
        final int rgb;
        final String text;
        if (timed) {
            // total is above zero here because timed requires it.
            frac = Mth.clamp((float) left / total, 0f, 1f);
            // The last 20 s pulse between red and white, faster in the last 5 s.
            if (paused) rgb = 0xD8FF6A;                       // frozen
            else if (left <= 400) {
                // At 0.45 rad per tick a pulse lasts about 14 ticks; at 0.9 about 7.
                float speed = left <= 100 ? 0.9f : 0.45f;
                float k = 0.5f + 0.5f * Mth.sin(time * speed);
                rgb = mix(0xFF3030, 0xFFFFFF, k);
            } else rgb = 0xA6E22E;                             // Gamma green
            text = clockText(left);
        } else {
            frac = 1f - Mth.clamp((float) cooldown / cooldownTotal, 0f, 1f);
            rgb = 0x6A7A60;                                    // muted recovery colour
            text = clockText(cooldown);
        }

        int h = Math.round(height * frac);
        g.fill(x0, top + height - h, x0 + WIDTH, top + height, 0xFF000000 | rgb);

        // Timer only: tick marks every 60 s, omitted when the timer is
        // shorter than two minutes.
        if (timed && total >= 2400) {
            // Marks fall at every 1200 ticks (60 s) strictly inside the timer; for 3600 ticks they
            // sit at one third and two thirds.
            for (int m = 1200; m < total; m += 1200) {
                int y = top + height - Math.round((float) (height * m) / total);
                g.fill(x0, y, x0 + WIDTH, y + 1, 0xC0000000);
            }
        }

        // The time left as half-size text above the meter.
        Font font = Minecraft.getInstance().font;
        g.pose().pushPose();
        // Half-scale text: a quarter of the full width centres it on the meter; z 210 lifts it
        // over other HUD drawing.
        g.pose().translate(x0 + WIDTH / 2f - font.width(text) * 0.25f, top - 6f, 210f);
        g.pose().scale(0.5f, 0.5f, 1f);
        g.drawString(font, text, 0, 0, 0xFF000000 | (timed ? rgb : 0xA0A8A0), true);
        g.pose().popPose();

        // In the last 20 s of a running timer, the meter's top and bottom
        // edges pulse red.
        if (timed && !paused && left <= 400 && left > 0) {
            float speed = left <= 100 ? 0.9f : 0.45f;
            int a = Math.round(120f * (0.5f + 0.5f * Mth.sin(time * speed)));
            g.fill(x0 - 1, top - 1, x0 + WIDTH + 1, top, a << 24 | 0xFF4040);
            g.fill(x0 - 1, top + height, x0 + WIDTH + 1, top + height + 1, a << 24 | 0xFF4040);
        }
        // The width used plus a one-pixel gap; 0 above means this painter took no room.
        return WIDTH + 1;
    }

    /** Linear blend of two 0xRRGGBB colours. */
    private static int mix(int a, int b, float k) {
        int r = Math.round(Mth.lerp(k, a >> 16 & 0xFF, b >> 16 & 0xFF));
        int gr = Math.round(Mth.lerp(k, a >> 8 & 0xFF, b >> 8 & 0xFF));
        int bl = Math.round(Mth.lerp(k, a & 0xFF, b & 0xFF));
        return r << 16 | gr << 8 | bl;
    }

    /** The charge ring at the crosshair and the pace toast. */
    public static final class Layer implements LayeredDraw.Layer {
        @Override
        public void render(GuiGraphics g, DeltaTracker delta) {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            if (player == null || mc.options.hideGui || player.isSpectator()) return;
            float time = clock + delta.getGameTimeDeltaPartialTick(false);
            if (GammaMoveClient.charging()) {
                ring(g, g.guiWidth() / 2, g.guiHeight() / 2,
                        GammaMoveClient.charge(), time);
            }

            // The pace toast above the hotbar: the count and ten segments,
            // held for 30 ticks, then faded out over 12.
            float age = time - paceAt;
            // Negative age can only come from clock wrap; past 42 ticks the toast is done.
            if (age < 0 || age >= 42f || !GammaForm.active(player)) return;
            float a = age <= 30f ? 1f : 1f - (age - 30f) / 12f;
            int alpha = Mth.clamp((int) (a * 255), 0, 255);
            // Alphas below 8 are skipped; very low alpha values in text colours tend to render at
            // full opacity.
            if (alpha < 8) return;
            Font font = mc.font;
            Component text = Component.translatable("hud.melmelix.gamma.pace", pace);
            int w = font.width(text);
            int cx = g.guiWidth() / 2;
            int ty = g.guiHeight() - 72;

            g.fill(cx - w / 2 - 4, ty - 3, cx + w / 2 + 4, ty + 13,
                    alpha * 0x88 / 255 << 24);
            for (int i = 0; i < 10; i++) {
                int nx = cx - 15 + i * 3;
                // Each segment stands for 10 pace, so pace 100 lights all ten and pace 35 lights
                // three.
                int col = i < pace / 10 ? 0xA6E22E : 0x2A3A28;
                g.fill(nx, ty + 9, nx + 2, ty + 11, alpha << 24 | col);
            }
            g.drawString(font, text, cx - w / 2, ty - 1, alpha << 24 | 0xFFFFFF, true);
        }

        /**
         * The charge ring: a hollow sweep around the crosshair, filled
         * clockwise from 12 o'clock by {@code charge}. Above 3/4 it lightens;
         * at full charge it pulses and trembles.
         */
        private static void ring(GuiGraphics g, int cx, int cy, float charge, float time) {
            final int r = 11;
            boolean full = charge >= 0.999f;
            boolean crater = charge > 0.75f;
            int on = full ? mix(0xFFFFFF, 0xA6E22E, 0.5f + 0.5f * Mth.sin(time * 1.3f))
                    : crater ? mix(0xA6E22E, 0xFFFFFF, 0.55f)
                    : 0xA6E22E;
            // Full-charge tremor: a small offset of up to one pixel.
            int jx = full ? Math.round(Mth.sin(time * 2.9f) * 0.8f) : 0;
            int jy = full ? Math.round(Mth.sin(time * 3.7f + 1f) * 0.8f) : 0;
            float r0 = r - 2.2f;
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    float d = Mth.sqrt(dx * dx + dy * dy);
                    if (d > r + 0.2f || d < r0) continue;
                    // Clockwise from 12 o'clock, filled over `charge`.
                    float a = (float) Math.atan2(dx, -dy);
                    if (a < 0) a += Mth.TWO_PI;
                    float k = a / Mth.TWO_PI;
                    // Lit pixels are those whose angle fraction is within the charge; the rest
                    // draw as a dim track.
                    int col = k <= charge ? 0xE0000000 | on : 0x70101810;
                    g.fill(cx + dx + jx, cy + dy + jy, cx + dx + jx + 1, cy + dy + jy + 1, col);
                }
            }
            // The mark: a bright tick on the rim at three quarters round.
            float am = 4.712389F;
            int mx = Math.round(Mth.sin(am) * (r + 1.5f));
            int my = Math.round(-Mth.cos(am) * (r + 1.5f));
            g.fill(cx + mx, cy + my, cx + mx + 1, cy + my + 1, 0xFFFFFFFF);
        }
    }

    /** Client wiring — painter and layer. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // The status handler is set at once so early packets are not lost; the painter
            // registration is queued to run on the main thread.
            GammaNet.status = GammaHud::receive;
            event.enqueueWork(() -> {
                BarMeters.registerPainter(GammaHud::paint);
            });
        }

        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiLayersEvent event) {
            // Above the crosshair; hidden with F1 like the rest.
            event.registerAbove(VanillaGuiLayers.CROSSHAIR, MelmeLixMod.id("gamma_hud"), new Layer());
        }
    }
}
