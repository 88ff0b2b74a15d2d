package com.melmelix.quantum.story.client;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.story.StoryState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * The signal locator's dial, shown while the locator is held: a round scope with a sweep and a
 * needle pointing at the story beacon, the distance below and a tag above. With no signal it shows
 * static, and a flickering mote when the signal is weak. Pings repeat faster the closer you get.
 */
public final class LocatorHud implements net.minecraft.client.gui.LayeredDraw.Layer {

    private static final RandomSource RANDOM = RandomSource.create();

    /** Screen radius of the dial. */
    private static final int R = 26;

    /** When the last ping sounded. */
    private static int lastPing;

    /**
     * Either hand counts, so the dial shows from the offhand too.
     */
    static boolean held(LocalPlayer p) {
        return p != null && (is(p.getMainHandItem()) || is(p.getOffhandItem()));
    }

    private static boolean is(ItemStack s) {
        return !s.isEmpty() && s.is(com.melmelix.quantum.story.StoryRegistry.SIGNAL_LOCATOR.get());
    }

    /** A beacon is set and you are in the Realm to receive it. */
    static boolean signal(Entity e) {
        // A beacon only reads inside the Realm; elsewhere the dial falls to static.
        return e != null && StoryState.target && QuantumRealm.isLevel(e.level());
    }

    /**
     * Which way the needle points, as a 0..1 turn: 0 is dead ahead and it turns right, 0.25 is off
     * to your right, 0.5 is behind you. Returns -1 when there is no signal.
     */
    static float bearing(Entity e) {
        if (!signal(e)) return -1f;
        // The half-block moves the aim to the centre of the beacon's block.
        double dx = StoryState.targetX + 0.5 - e.getX();
        double dz = StoryState.targetZ + 0.5 - e.getZ();
        // Minecraft yaw: 0 points at +z, 90 at -x.
        double to = Math.toDegrees(Math.atan2(dz, dx)) - 90.0;
        double rel = net.minecraft.util.Mth.wrapDegrees(to - e.getYRot());
        // Wrap in thousandths of a degree, then scale to a 0..1 turn.
        return (float) (Math.floorMod(Math.round(rel * 1000.0), 360000) / 360000.0);
    }

    /** Blocks to the beacon, on the ground plane. */
    static double distance(Entity e) {
        double dx = StoryState.targetX + 0.5 - e.getX();
        double dz = StoryState.targetZ + 0.5 - e.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** The needle's angle for whatever the receiver shows, a wandering drift when there is no signal. */
    static float angle(Entity entity) {
        float b = bearing(entity);
        // The drift has no signal behind it, so the needle wanders around and never settles.
        return b < 0 ? ((StoryClient.ticks * 0.013f + net.minecraft.util.Mth.sin(StoryClient.ticks * 0.21f) * 0.04f) % 1f) : b;
    }

    static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (!held(p) || !signal(p)) return;
        double d = distance(p);

        // Pings come faster and higher the closer the beacon is.
        int gap = d < 32 ? 8 : d < 200 ? 16 : d < 800 ? 28 : 44;
        // Measured from the last ping, so a nearer beacon takes effect on the next ping, not after
        // a full old gap.
        if (StoryClient.ticks - lastPing >= gap) {
            lastPing = StoryClient.ticks;
            mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                    com.melmelix.quantum.story.StoryRegistry.LOCATOR_PING.get(), d < 32 ? 1.5f : d < 200 ? 1.25f : 1f, 0.35f));
        }
    }

    @Override
    public void render(GuiGraphics g, net.minecraft.client.DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.options.hideGui || !held(p)) return;

        net.minecraft.client.gui.Font font = mc.font;
        // The partial tick smooths the sweep between game ticks.
        float pt = delta.getGameTimeDeltaPartialTick(false);
        float now = StoryClient.ticks + pt;

        int w = g.guiWidth();
        int h = g.guiHeight();
        int cx = w - R - 14;
        int cy = h - R - 58;

        boolean sig = signal(p);
        int bezel = 0xFF2A2E33;     // the outer case
        int teal = 0xFF062022;      // the dial face
        int seam = 0xFF15191C;      // dark band between rim and face
        // Filled largest first so each smaller disc covers the middle of the last, leaving rings
        // of case, rim and seam.
        disc(g, cx, cy, R + 4, bezel);          // the case
        disc(g, cx, cy, R + 3, 0xFF4A5058);     // metal rim
        disc(g, cx, cy, R + 1, seam);
        disc(g, cx, cy, R, teal);               // the face
        ring(g, cx, cy, R * 2 / 3, 0xFF0F4A48); // the dial's outer ring
        ring(g, cx, cy, R / 3, 0xFF0F4A48);     // and its inner ring
        // Crosshair.
        g.fill(cx - R + 2, cy, cx + R - 1, cy + 1, 0xFF0C3A39);
        g.fill(cx, cy - R + 2, cx + 1, cy + R - 1, 0xFF0C3A39);
        if (sig) {
            // A radar sweep with a fading trail.
            float sweep = now * 0.12f;
            for (int k = 0; k < 6; k++) {
                // Each trail line sits further behind the sweep and 28 alpha fainter, from 176
                // down to 36.
                line(g, cx, cy, sweep - k * 0.09f, R - 1, (176 - k * 28) << 24 | 0x3CF0D8);
            }
            float b = bearing(p) * net.minecraft.util.Mth.TWO_PI;
            // The needle itself, drawn bright so it reads against any pixel it crosses
            arrow(g, cx, cy, b, 0xFFB8FFF2, 0xFF2BC4AE);
            // A pulsing marker on the rim where the needle points.
            int bx = cx + Math.round(net.minecraft.util.Mth.sin(b) * (R - 3));
            int by = cy - Math.round(net.minecraft.util.Mth.cos(b) * (R - 3));
            int pulse = StoryClient.ticks / 6 % 2;
            g.fill(bx - 1 - pulse, by - 1 - pulse, bx + 2 + pulse, by + 2 + pulse, 0xFFFF5A48);

            double d = distance(p);
            // The distance readout below the dial.
            var dist = net.minecraft.network.chat.Component.translatable(
                    d < 24 ? "hud.melmelix.locator.here" : "hud.melmelix.locator.dist",
                    String.format(java.util.Locale.ROOT, "%,d", Math.round(d)));
            int dw = font.width(dist);
            g.fill(cx - dw / 2 - 3, cy + R + 6, cx + dw / 2 + 3, cy + R + 17, 0xC0101416);
            g.drawString(font, dist, cx - dw / 2, cy + R + 8, 0xFF7CF5E2, false);
            String label = StoryState.targetLabel;
            var tag = net.minecraft.network.chat.Component.translatable(
                    label == null || label.isEmpty() ? "hud.melmelix.locator.tag"
                            : "hud.melmelix.locator.target." + label);
            int tw = font.width(tag);
            g.fill(cx - tw / 2 - 3, cy - R - 16, cx + tw / 2 + 3, cy - R - 5, 0xA0101416);
            g.drawString(font, tag, cx - tw / 2, cy - R - 14, 0xFF4FBFAF, true);
        } else {
            // No signal: static noise across the face.
            for (int i = 0; i < 70; i++) {
                double a = RANDOM.nextDouble() * Math.PI * 2;
                // The square root spreads the static evenly over the face instead of bunching it
                // at the centre.
                double r = Math.sqrt(RANDOM.nextDouble()) * (R - 1);
                int x = cx + (int) Math.round(Math.cos(a) * r), y = cy + (int) Math.round(Math.sin(a) * r);
                int v = 60 + RANDOM.nextInt(120);
                g.fill(x, y, x + 1, y + 1, 0xFF000000 | (v << 16) | (v << 8) | v);
            }
            boolean faint = StoryState.weak && QuantumRealm.isLevel(p.level());
            // Hidden one tick-triple in five so the mote flickers.
            if (faint && StoryClient.ticks / 3 % 5 != 0) {
                // Weak signal: a flickering mote drifting round the dial.
                float a = (StoryClient.ticks * 0.05f) % net.minecraft.util.Mth.TWO_PI
                        + net.minecraft.util.Mth.sin(StoryClient.ticks * 0.31f) * 1.4f;
                int x = cx + Math.round(net.minecraft.util.Mth.sin(a) * (R - 5));
                int y = cy - Math.round(net.minecraft.util.Mth.cos(a) * (R - 5));
                g.fill(x - 1, y - 1, x + 1, y + 1, 0x90FF5A48);
            }

            var no = net.minecraft.network.chat.Component.translatable(
                    faint ? "hud.melmelix.locator.weak" : "hud.melmelix.locator.none");
            int nw = font.width(no);
            g.fill(cx - nw / 2 - 3, cy + R + 6, cx + nw / 2 + 3, cy + R + 17, 0xC0101416);
            g.drawString(font, no, cx - nw / 2, cy + R + 8, 0xFFB0B0B0, false);
        }
        // A small highlight near the top of the dial.
        g.fill(cx - 13, cy - R + 4, cx - 13 + 6, cy - R + 5, 0x40FFFFFF);
    }

    private static void disc(GuiGraphics g, int cx, int cy, int r, int col) {
        for (int dy = -r; dy <= r; dy++) {
            // The extra half widens each row slightly so the disc edge looks round and not
            // notched.
            int dx = (int) Math.floor(Math.sqrt(r * r - dy * dy + 0.5));
            g.fill(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, col);
        }
    }

    private static void ring(GuiGraphics g, int cx, int cy, int r, int col) {
        // More dots for larger rings keeps them closed; at least 24 so small rings still read as
        // circles.
        int n = Math.max(24, r * 6);
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            int x = cx + (int) Math.round(Math.cos(a) * r), y = cy + (int) Math.round(Math.sin(a) * r);
            g.fill(x, y, x + 1, y + 1, col);
        }
    }

    private static void line(GuiGraphics g, int cx, int cy, float a, int len, int col) {
        // Starts two pixels out so the sweep leaves the centre pixel clear.
        for (int i = 2; i < len; i++) {
            int x = cx + Math.round(net.minecraft.util.Mth.sin(a) * i);
            int y = cy - Math.round(net.minecraft.util.Mth.cos(a) * i);
            g.fill(x, y, x + 1, y + 1, col);
        }
    }

    private static void arrow(GuiGraphics g, int cx, int cy, float a, int hi, int lo) {
        float s = net.minecraft.util.Mth.sin(a), c = net.minecraft.util.Mth.cos(a);
        for (int i = -6; i <= 12; i++) {
            // The shaft is three pixels wide; past 6 forward the head tapers from four pixels each
            // side to a point at 12.
            int half = i > 6 ? Math.max(0, 12 - i) / 2 + 1 : 1;
            for (int j = -half; j <= half; j++) {
                // rotate (j across, i forward) onto the screen
                float lx = j, ly = i;
                int x = cx + Math.round(lx * c + ly * s), y = cy + Math.round(lx * s - ly * c);
                // The shaft's centre line and the head's core draw bright, the sides dark, so the
                // needle has an outline.
                boolean head = j != 0 && (i <= 6 || Math.abs(j) >= half);
                g.fill(x, y, x + 1, y + 1, head ? lo : hi);
            }
        }
    }
}
