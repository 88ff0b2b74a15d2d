/*
 * Draws the panther HUD layer and holds its small static state. tick smooths the displayed charge
 * toward Kinetic.charge and fades the flash; PantherFx sets flash and combo when an effect belongs
 * to the local player. render reads all of this each frame to draw the screen-edge glows, the lock
 * brackets, the charge gauge beside the hotbar and the fading combo markers. mastery stores XP
 * from a packet and queues a MasteryToast for a valid unlock index, while ring and drawOnBadge
 * draw a circular progress indicator.
 */
package com.melmelix.panther.client;

import com.melmelix.ironman.suitfx.hud.client.HaloLock;
import com.melmelix.panther.Kinetic;
import com.melmelix.panther.Panther;
import com.melmelix.panther.PantherMastery;
import com.melmelix.panther.PantherNet;
import com.melmelix.panther.PantherRegistry;
import com.melmelix.panther.PantherUnlock;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Le HUD de la Panthère : jauge de charge verticale à côté de la barre d'action, lueur de bord d'écran,
 * crochets de verrouillage autour de la cible et marqueurs de combo.
 */
public final class PantherHud implements LayeredDraw.Layer {
    /**
     * The gauge is SIZE px tall and WIDTH px wide.
     */
    private static final int SIZE = 22, WIDTH = 4;
    /** Charge affichée, lissée vers la valeur réelle. */
    private static float shown;
    /**
     * Flash strength from 0 to 1, lowered by 0.14 per tick: a 0.45 flash is gone after four ticks.
     */
    private static float flash;
    /**
     * −1 means no combo yet, and the old comboAt keeps the markers hidden until combo is first
     * called.
     */
    private static int combo = -1;
    private static long comboAt = -1000L;

    /** Mémorise l'étape de combo ({@code 3} = coup final) et l'instant où elle est tombée. */
    static void combo(int step, long gameTime) {
        combo = step;
        comboAt = gameTime;
    }

    /** Allume la lueur lavande de bord d'écran. */
    static void flash(float strength) {
        // The strongest pending flash wins, and the 0.2 floor keeps even weak requests visible.
        flash = Math.max(flash, Mth.clamp(strength, 0.2f, 1.0f));
    }

    static void tick(LocalPlayer p) {
        float c = Kinetic.charge(p);
        // The display moves 35% of the remaining gap each tick, then snaps to the real value
        // within 0.003 so it settles exactly.
        shown += (c - shown) * 0.35f;
        if (Math.abs(c - shown) < 0.003f) shown = c;
        flash = Math.max(0f, flash - 0.14f);
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.options.hideGui || p.isSpectator() || !Panther.worn(p)) return;
        float time = p.tickCount + delta.getGameTimeDeltaPartialTick(false);
        int w = g.guiWidth(), h = g.guiHeight();
        // A dim constant violet edge glow while senses are on.
        if (PantherSensesClient.on()) edges(g, w, h, 0x241A0A3C, 26);
        // Strength maps to alpha up to 150: a flash of 0.5 draws with alpha 75.
        if (flash > 0.01f) edges(g, w, h, ((int) (flash * 150) << 24) | 0x9B5CFF, 46);
        lockBrackets(g, w, h, delta.getGameTimeDeltaPartialTick(false), time);

        boolean suited = Panther.suited(p);
        // La jauge se place du côté de la main secondaire, à côté de la barre d'action.
        boolean left = p.getMainArm() == HumanoidArm.LEFT;
        // The hotbar spans 91 px each side of centre, and the gauge sits 9 px beyond it.
        int x = left ? w / 2 - 91 - 9 - WIDTH : w / 2 + 91 + 9;
        // The hotbar attack indicator shares the gauge's side, so the gauge moves 22 px further
        // out to clear it.
        if (mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR) x += left ? -22 : 22;
        int y = h - SIZE - 2;
        // Capacity is a percentage, so 100 becomes 1.0, and the displayed charge never exceeds it.
        float cap = Kinetic.capacity(p) / 100f;
        float c = Mth.clamp(shown, 0f, cap);
        boolean full = c >= cap - 0.005f;
        boolean guard = (PantherClient.flags(p) & 4) != 0;
        // At full charge the rim is white with alpha pulsing between 128 and 255. Otherwise it is
        // lilac when flag bit 4 is set and dark violet when not.
        int rim = full ? (int) (128f + 127f * (0.5f + 0.5f * Mth.sin(time * 0.45f))) << 24 | 0xFFFFFF
                : guard ? 0xFFE8DCFF : 0xC0140E22;
        g.fill(x - 2, y - 2, x + WIDTH + 2, y + SIZE + 2, 0x66000000);
        g.fill(x - 1, y - 1, x + WIDTH + 1, y + SIZE + 1, rim);
        g.fill(x, y, x + WIDTH, y + SIZE, 0xFF0C0816);

        // Remplissage en dégradé, du violet profond en bas au pâle en haut ; atténué sans l'armure complète.
        int fill = Math.round(SIZE * Math.min(1f, c));
        float dim = suited ? 1f : 0.45f;
        for (int i = 0; i < fill; i++) {
            // k goes from 0 at the bottom row to 1 at the top row, blending deep violet into pale.
            float k = i / (float) (SIZE - 1);
            int r = (int) (Mth.lerp(k, 78f, 230f) * dim);
            int gr = (int) (Mth.lerp(k, 40f, 200f) * dim);
            int b = (int) (Mth.lerp(k, 180f, 255f) * dim);
            g.fill(x, y + SIZE - 1 - i, x + WIDTH, y + SIZE - i, 0xFF000000 | r << 16 | gr << 8 | b);
        }
        // Surcharge au-delà de 100 % : un filet blanc au centre.
        if (c > 1f) {
            // Overcharge fills at double rate: a charge of 1.25 gives round(22 × 0.5) = 11 white
            // rows.
            int over = Math.round(SIZE * Math.min(1f, (c - 1f) * 2f));
            g.fill(x + 1, y + SIZE - over, x + WIDTH - 1, y + SIZE, 0xFFFFFFFF);
        }
        // Repère des 25 %.
        int notch = y + SIZE - Math.round(SIZE * 0.25f);
        g.fill(x - 1, notch, x + WIDTH + 1, notch + 1, c * 100f >= 25f ? 0xFFFFFFFF : 0xFF6A5A8C);

        // Marqueurs de combo au-dessus de la jauge, qui s'effacent après un court instant.
        long since = p.level().getGameTime() - comboAt;
        // Markers last 26 game ticks: fully opaque until tick 18, then fading over 8 ticks, e.g.
        // since = 22 gives alpha 127.
        if (combo >= 0 && since >= 0L && since <= 26L) {
            int a = since > 18L ? (int) (255L * (26L - since) / 8f) : 255;
            for (int i = 0; i < 4; i++) {
                // Four markers 2 px apart; the fourth is one pixel wider and taller.
                int px = x - 2 + i * 2 + (i == 3 ? 0 : 0);
                int py = y - 6;
                boolean lit = i <= combo;
                // Markers up to the combo index are lit, and a lit fourth marker is white; unlit
                // ones use a third of the alpha.
                int col = (lit ? a : a / 3) << 24 | (lit ? i == 3 ? 0xFFFFFF : 0xC8A0FF : 0x3A2C5C);
                g.fill(px, py - (i == 3 ? 1 : 0), px + 1 + (i == 3 ? 1 : 0), py + 2, col);
            }
        }
    }

    /** Lueur sur les bords de l'écran, dégradée vers l'intérieur sur {@code depth} pixels. */
    private static void edges(GuiGraphics g, int w, int h, int argb, int depth) {
        // The same colour at zero alpha, as the gradients' fading end.
        int clear = argb & 0xFFFFFF;
        g.fillGradient(0, 0, w, depth, argb, clear);
        g.fillGradient(0, h - depth, w, h, clear, argb);
        int steps = 8;
        for (int i = 0; i < steps; i++) {
            // Top and bottom use true gradients, while the sides are stepped in 8 columns whose
            // alpha falls linearly inward.
            int a = (int) ((argb >>> 24) * (1f - (float) i / steps));
            int col = a << 24 | clear;
            int x0 = i * depth / steps;
            int x1 = (i + 1) * depth / steps;
            g.fill(x0, depth, x1, h - depth, col);
            g.fill(w - x1, depth, w - x0, h - depth, col);
        }
    }

    static void mastery(PantherNet.MasteryXp payload) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;
        // The XP always updates; a negative or out-of-range unlock index just means no toast.
        player.setData(PantherRegistry.XP, payload.xp());
        PantherUnlock[] all = PantherUnlock.values();
        if (payload.unlock() >= 0 && payload.unlock() < all.length) {
            PantherUnlock u = all[payload.unlock()];
            mc.getToasts().addToast(new MasteryToast(Component.translatable(u.passive()
                    ? "toast.melmelix.panther_mastery.passive" : "toast.melmelix.panther_mastery.ability",
                    u.displayName())));
        }
    }

    /** Crochets autour de la cible visée : ils se resserrent pendant l'acquisition et pulsent une fois verrouillés. */
    private static void lockBrackets(GuiGraphics g, int w, int h, float partial, float time) {
        LivingEntity t = PantherLockClient.target();
        if (t == null || !PantherLockClient.isTarget(t)) return;
        // Aims at 55% of the target's height, interpolated to the partial tick.
        Vec3 mid = t.getPosition(partial).add(0, t.getBbHeight() * 0.55, 0);
        float[] at = HaloLock.project(mid, w, h);
        // No brackets when the point cannot be projected or its depth is 0.1 or less.
        if (at == null || at[2] <= 0.1f) return;
        float k = PantherLockClient.progress();
        boolean locked = PantherLockClient.locked();
        // Size scales with the entity's extent over depth, clamped to 7..60: extent 1.08 at depth
        // 10 gives about 26.
        float size = Mth.clamp(240f * Math.max(t.getBbWidth(), t.getBbHeight() * 0.6f) / at[2], 7f, 60f);
        // While acquiring, the brackets shrink from 1.8× to 1× as progress goes from 0 to 1. Once
        // locked, they pulse ±6%.
        float r = size * (locked ? 1f + 0.06f * Mth.sin(time * 0.3f) : 1.8f - 0.8f * k);
        // Alpha climbs from 144 to 224 during acquisition; a locked target turns pale gold.
        int col = locked ? 0xF0FFE7A0 : (int) (144f + 80f * k) << 24 | 0xB070FF;
        int cx = Math.round(at[0]);
        int cy = Math.round(at[1]);
        int rr = Math.round(r);
        // Each of the four corners is an L whose two arms point back toward the centre.
        int arm = Math.max(3, Math.round(r * 0.45f));
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                int x0 = cx + sx * rr;
                int y0 = cy + sy * rr;
                g.fill(Math.min(x0, x0 - sx * arm), y0, Math.max(x0, x0 - sx * arm) + 1, y0 + 1, col);
                g.fill(x0, Math.min(y0, y0 - sy * arm), x0 + 1, Math.max(y0, y0 - sy * arm) + 1, col);
            }
        }
        if (locked) g.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xC0FFE7A0);
    }

    /** Anneau de progression, rempli dans le sens horaire depuis le haut jusqu'à {@code frac}. */
    public static void ring(GuiGraphics g, int cx, int cy, int r, float frac) {
        boolean full = frac >= 0.999f;
        int on = full ? 0xFFE6EAF4 : 0xFF9B5CFF;
        int off = 0xFF1C1626;
        // Only pixels whose distance lies between r − 1.6 and r + 0.2 are drawn, giving a ring
        // about 2 px thick.
        float r0 = r - 1.6f;
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                float d = Mth.sqrt(dx * dx + dy * dy);
                if (d > r + 0.2f || d < r0) continue;
                // With screen y pointing down, atan2(dx, −dy) is 0 at the top and grows clockwise;
                // normalized to 0..1, frac 0.25 lights the top-right quarter.
                float a = (float) Math.atan2(dx, -dy);
                float k = (a < 0f ? a + Mth.TWO_PI : a) / Mth.TWO_PI;
                g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, k <= frac ? on : off);
            }
        }
    }

    public static void drawOnBadge(GuiGraphics g, Player player, int x, int y) {
        // The mastery level is used directly as the ring's filled fraction.
        float m = PantherMastery.level(player);
        g.fill(x + 15, y - 5, x + 24, y + 4, 0xAA000000);
        ring(g, x + 19, y - 1, 4, m);
    }

    static final class MasteryToast implements Toast {
        private static final ResourceLocation BACKGROUND = ResourceLocation.withDefaultNamespace("toast/advancement");
        private static final long DISPLAY_TIME = 5000L;
        private final Component line;

        MasteryToast(Component line) {
            this.line = line;
        }

        @Override
        public Toast.Visibility render(GuiGraphics g, ToastComponent toasts, long timeSinceLastVisible) {
            g.blitSprite(BACKGROUND, 0, 0, width(), height());
            g.renderItem(PantherRegistry.herb(), 8, 8);
            Font font = toasts.getMinecraft().font;
            g.drawString(font, Component.translatable("toast.melmelix.panther_mastery"), 30, 7, 0xFF9B5CFF, false);
            // Les lignes trop longues sont réduites pour tenir dans le toast.
            int w = font.width(line);
            // Lines wider than 125 px are scaled to fit, but never below 0.7: a 150 px line scales
            // to about 0.83.
            float s = w > 125 ? Math.max(0.7f, 125f / w) : 1f;
            g.pose().pushPose();
            g.pose().translate(30f, 18f, 0f);
            g.pose().scale(s, s, 1f);
            g.drawString(font, line, 0, 0, 0xFFFFFFFF, false);
            g.pose().popPose();
            // The toast hides after 5000 ms multiplied by the notification display-time setting.
            return timeSinceLastVisible >= DISPLAY_TIME * toasts.getNotificationDisplayTimeMultiplier()
                    ? Toast.Visibility.HIDE : Toast.Visibility.SHOW;
        }
    }
}
