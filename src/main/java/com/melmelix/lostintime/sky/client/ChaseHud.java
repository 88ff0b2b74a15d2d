/*
 * Draws the sky-chase HUD every frame from the client's current jet, and returns early when there
 * is no jet, the GUI is hidden or no level is loaded. It reads damage, ramp progress, flags, heat
 * and missile timings from the jet, and the bomber from SkyFightClient. It then paints four passes
 * in order: the top bar, the central sight and lead marker, the missile prompts, and the
 * bottom-right heat meter. Two static fields keep the last seen damage between frames, so a rise
 * in damage makes the integrity bar flash briefly.
 */
package com.melmelix.lostintime.sky.client;

import com.melmelix.lostintime.sky.ChaseJetEntity;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * HUD layer for the sky chase: bomber integrity meter, sight with lead marker,
 * missile warnings and the boost heat meter.
 */
public final class ChaseHud implements LayeredDraw.Layer {

    /**
     * -1 marks that no frame has been seen yet, so the first frame's damage never counts as a hit.
     */
    private static float lastDamage = -1f;
    /**
     * Game tick up to which, inclusive, the integrity bar is drawn in the flash colour.
     */
    private static long flickerUntil;

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        ChaseJetEntity jet = SkyFightClient.jet();
        if (jet == null || mc.options.hideGui || mc.level == null) return;

        var font = mc.font;
        int w = g.guiWidth(), h = g.guiHeight();
        float partial = delta.getGameTimeDeltaPartialTick(false);
        long time = mc.level.getGameTime();
        // Fractional tick, so missile timings compare smoothly against the integer ticks from the
        // jet.
        float now = time + partial;
        int cx = w / 2, cy = h / 2;
        int flags = jet.flags();
        float dmg = net.minecraft.util.Mth.clamp(jet.bomberDamage(), 0f, 1f);
        // The small epsilon keeps float noise from re-triggering the flash; a hit seen at tick 100
        // sets 102, so ticks 100 to 102 flash.
        if (lastDamage >= 0f && dmg > lastDamage + 0.00001f) flickerUntil = time + 2L;
        lastDamage = dmg;

        // ===== 1. bomber integrity bar; once it is destroyed, the ramp progress bar =====
        int bw = Math.min(182, w - 40), bx = (w - bw) / 2, by = 14;
        // The bar is at most 182 px wide and shrinks to the screen width minus 40 on narrow
        // screens.
        float closeIn = jet.progress();
        // Ramp mode needs the bomber fully destroyed and positive progress; the title then blinks,
        // toggling every 4 ticks.
        boolean open = dmg >= 1.0f && closeIn > 0f;
        var fn = open ? Component.translatable("hud.melmelix.sky.ramp")
                : Component.translatable("hud.melmelix.sky.integrity");
        g.drawCenteredString(font, fn, cx, by - 10, open && (time / 4) % 2 == 0
                ? 0xFFFFD040 : 0xFFE8E0D0);
        g.fill(bx - 1, by - 1, bx + bw + 1, by + 6, 0xC0000000);
        g.fill(bx, by, bx + bw, by + 5, 0xFF3A0E0C);
        // Width of remaining integrity: with bw 182 and dmg 0.25 this is 136 px.
        int filled = (int) (bw * (1f - dmg));
        int col = time <= flickerUntil ? 0xFFFFE8E0
                : 0xFFD8302A;
        g.fill(bx, by, bx + filled, by + 5, col);
        // One-pixel lighter strip along the top edge of the filled part.
        g.fill(bx, by, bx + filled, by + 1, 0x60FFFFFF);
        for (int s = 1; s <= 3; s++) {
            // Dividers are measured from the right end, at 75%, 50% and 25% of the width for s =
            // 1, 2, 3.
            int seg = bx + bw - bw * s / 4;
            g.fill(seg, by - 1, seg + 1, by + 6, 0xFF101010);
        }
        // Shows remaining integrity, so dmg 0.25 reads "75%".
        String pct = Math.round((1f - dmg) * 100f) + "%";
        g.drawString(font, pct, bx + bw + 4, by - 1, 0xFFE8E0D0);
        if (open) {
            g.fill(bx - 1, by + 8, bx + bw + 1, by + 11, 0xA0000000);
            // Thin yellow strip under the bar whose length is the clamped ramp progress.
            g.fill(bx, by + 9, bx + (int) (bw * net.minecraft.util.Mth.clamp(closeIn, 0f, 1f)),
                    by + 10, 0xFFFFD040);
        }

        // ===== 2. fixed sight and lead marker =====
        int gold = 0xC8FFD27A;
        // Four 6 px arms with a gap of about 4 px around the centre dot.
        g.fill(cx - 10, cy, cx - 4, cy + 1, gold); g.fill(cx + 5, cy, cx + 11, cy + 1, gold);
        g.fill(cx, cy - 10, cx + 1, cy - 4, gold); g.fill(cx, cy + 5, cx + 1, cy + 11, gold);
        // the boresight dot
        g.fill(cx, cy, cx + 1, cy + 1, 0xFFFFFFFF);
        // flag 0x10: diagonal corner marks around the sight
        if ((flags & 0x10) != 0) {
            int lockRed = 0xFFFF5040;
            // Each r from 3 to 6 adds one pixel on every diagonal, giving four 4-pixel diagonal
            // marks.
            for (int r = 3; r <= 6; r++) {
                g.fill(cx - r, cy - r, cx - r + 1, cy - r + 1, lockRed);
                g.fill(cx + r, cy - r, cx + r + 1, cy - r + 1, lockRed);
                g.fill(cx - r, cy + r, cx - r + 1, cy + r + 1, lockRed);
                g.fill(cx + r, cy + r, cx + r + 1, cy + r + 1, lockRed);
            }
        }
        // lead marker: where the bomber will be when a shot fired now arrives
        var bomber = SkyFightClient.bomber();
        // The lead marker is hidden once the ramp mode is open.
        if (bomber != null && !open) {
            Vec3 hullPos = bomber.getPosition(partial).add(com.melmelix.lostintime.sky.BomberHull.CENTRE);
            // Velocity per tick, taken from the previous tick's position.
            Vec3 bomberVel = bomber.position().subtract(bomber.xo, bomber.yo, bomber.zo);
            // Flight time treats a round as covering 8 blocks per tick: at 40 blocks gunT is 5, so
            // the aim point is the hull plus five ticks of bomber motion.
            double gunT = jet.position().distanceTo(hullPos) / 8.0;
            Vec3 aim = hullPos.add(bomberVel.scale(gunT));
            float[] pr = com.melmelix.ironman.suitfx.hud.client.HaloLock.project(aim, w, h);
            // The marker is drawn only when projection gives a result whose third value is
            // positive.
            if (pr != null && pr[2] > 0f) {
                int tx = (int) pr[0], ty = (int) pr[1];
                int ok = 0xE0FFD27A;
                // r from 0 to 4 draws four diagonals that meet 4 px left, right, above and below
                // the target, forming a diamond.
                for (int r = 0; r <= 4; r++) {
                    g.fill(tx - 4 + r, ty - r, tx - 3 + r, ty - r + 1, ok);
                    g.fill(tx + 4 - r, ty - r, tx + 5 - r, ty - r + 1, ok);
                    g.fill(tx - 4 + r, ty + r, tx - 3 + r, ty + r + 1, ok);
                    g.fill(tx + 4 - r, ty + r, tx + 5 - r, ty + r + 1, ok);
                }
                g.fill(tx, ty, tx + 1, ty + 1, 0xFFFFFFFF);
            }
        }

        // ===== 3. incoming missile: dodge prompt inside the window, otherwise a closing warning =====
        int incoming = jet.incomingAt(); int lockedAt = jet.lockAt();
        // incoming is a tick, with 0 meaning none; the prompts show until 2 ticks before it, so
        // arrival at 200 shows them through tick 198.
        if (incoming != 0 && now <= incoming - 3 + 1) {
            // 13 ticks before arrival, after which only the dodge prompt can appear.
            float coneLight = incoming - 13;
            // The dodge prompt takes precedence over the closing warning, and its box alternates
            // colour every 2 ticks.
            if (jet.dodgeWindow(time)) {
                boolean fl = (time / 2) % 2 == 0;
                var call = Component.translatable("hud.melmelix.sky.dodge");
                int tw = font.width(call);
                int by2 = cy + 26;
                g.fill(cx - tw / 2 - 6, by2 - 4, cx + tw / 2 + 6, by2 + 12,
                        fl ? 0xD0FF3020 : 0xD0801010);
                g.drawCenteredString(font, call, cx, by2, 0xFFFFFFFF);
                bracket(g, cx, cy, 16, 0xF0FF3020);
            } else if (now < coneLight) {
                // warning chevron grows and blinks faster as the missile closes in
                float race = net.minecraft.util.Mth.clamp((now - lockedAt)
                        / Math.max(1f, coneLight - lockedAt), 0f, 1f);
                int amber = 0xE0FF4030;
                // race runs 0 to 1 from lock tick to coneLight, and max(1, ...) guards against a
                // zero or negative span; the chevron half-width then goes 3 to 14, e.g. race 0.5
                // gives 8.
                int ns = 3 + (int) (race * 11);
                int ly = cy + 16;
                for (int k = 0; k <= ns; k++) {
                    g.fill(cx - ns + k, ly + k, cx - ns + k + 2, ly + k + 2, amber);
                    g.fill(cx + ns - k - 1, ly + k, cx + ns - k + 1, ly + k + 2, amber);
                }
                // Blink period shortens from 5 to 3 to 2 ticks as race passes 0.4 and 0.7.
                int per = race > 0.7f ? 2 : race > 0.4f ? 3 : 5;
                if ((time / per) % 2 == 0) {
                    g.drawCenteredString(font, Component.translatable("hud.melmelix.sky.missile"),
                            cx, ly + ns + 6, 0xFFFF4030);
                }
                // The bracket closes in from radius 40 at race 0 to 16 at race 1.
                bracket(g, cx, cy, 16 + (int) ((1f - race) * 24), 0x90FF4030);
            }
        }
        // Flag 0x20 shows the evaded text independently of the missile timing.
        if ((flags & 0x20) != 0) {
            g.drawCenteredString(font, Component.translatable("hud.melmelix.sky.evaded"),
                    cx, cy + 30, 0xFF80FF90);
        }

        // ===== 4. boost heat meter (bottom right) =====
        int px = w / 2 + 96, flakY = h - 20;
        // Flag bit 2 makes the heat bar blink red every 4 ticks; otherwise bit 1 picks orange and
        // the default is pale gold.
        boolean overheat = (flags & 2) != 0;
        g.drawString(font, Component.translatable("hud.melmelix.sky.boost"),
                px, flakY - 10, 0xFFE8E0D0);
        int hbw = 50;
        g.fill(px - 1, flakY - 1, px + hbw + 1, flakY + 5, 0xA0000000);
        // Heat is clamped to 0..1 over a 50 px bar.
        int hfill = (int) (hbw * net.minecraft.util.Mth.clamp(jet.heat(), 0f, 1f));
        col = overheat ? ((time / 4) % 2 == 0 ? 0xFFFF3020 : 0xFF801010)
                : (flags & 1) != 0 ? 0xFFFFB040
                : 0xFFE0C070;
        g.fill(px, flakY, px + hfill, flakY + 4, col);
    }

    /**
     * Draws four corner brackets with 5 px arms on a square of half-size r around the given
     * centre.
     */
    private static void bracket(GuiGraphics g, int cx, int cy, int r, int c) {
        g.fill(cx - r, cy - r, cx - r + 5, cy - r + 1, c);
        g.fill(cx - r, cy - r, cx - r + 1, cy - r + 5, c);
        g.fill(cx + r - 4, cy - r, cx + r + 1, cy - r + 1, c);
        g.fill(cx + r, cy - r, cx + r + 1, cy - r + 5, c);
        g.fill(cx - r, cy + r, cx - r + 5, cy + r + 1, c);
        g.fill(cx - r, cy + r - 4, cx - r + 1, cy + r + 1, c);
        g.fill(cx + r - 4, cy + r, cx + r + 1, cy + r + 1, c);
        g.fill(cx + r, cy + r - 4, cx + r + 1, cy + r + 1, c);
    }
}
