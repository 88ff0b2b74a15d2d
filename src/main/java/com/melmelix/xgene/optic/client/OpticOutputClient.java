/*
 * Keeps this client's Optic output level, steps it on shift+scroll, sends each change to the
 * server, and draws a ten-cell meter just below screen center for a while after each turn. The
 * static level is the shared state: onScroll and stored write it, onLogout resets it to 1, and hud
 * reads it to light cells and pick the label. hud times its fade-in and fade-out with
 * OpticClient.sinceTurn, and onScroll reports every turn to OpticClient.turnedSelf, including
 * turns that hit the limit.
 */
package com.melmelix.xgene.optic.client;

import com.melmelix.client.ModKeys;
import com.melmelix.client.SubMenuClient;
import com.melmelix.xgene.optic.OpticBlast;
import com.melmelix.xgene.optic.OpticOutput;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client half of Optic output. Shift+scroll dials the level, and a short
 * ten-step meter shows just under center for a while after each turn. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class OpticOutputClient {

    /** Showing, fully visible. */
    private static final float SHOW = 30f;
    /** The fade that follows. */
    private static final float FADE = 8f;

    /** The newest cell's entrance. */
    private static final float POP = 3f;

    /** Dim red warming toward pale white at full output. */
    private static final int[] LIT = {
            0xB00C1A, 0xC8101C, 0xDA1824, 0xE8202A, 0xF43228,
            0xFF4A30, 0xFF6E44, 0xFF9A62, 0xFFC49A, 0xFFF0D8
    };

    /** This client's level, for the meter. */
    private static int level = 1;

    private OpticOutputClient() {}

    public static int level() { return level; }

    /**
     * Values from elsewhere in the package pass through OpticOutput.clamp, so level stays in the
     * same range that onScroll produces.
     */
    static void stored(int value) { level = OpticOutput.clamp(value); }

    // ---- Shift+scroll -----------------------------------------------------

    /** Shift+scroll dials output while the Optic is controlled and no
     * sub-menu or scroll-hold key takes the wheel. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Scrolls while a screen is open, or with no vertical delta, are left untouched for other
        // handlers.
        if (player == null || mc.screen != null || event.getScrollDeltaY() == 0) {
            return;
        }
        if (player.isSpectator() || !mc.options.keyShift.isDown()) {
            return;
        }
        if (!OpticBlast.controlled(player)) return;
        if (SubMenuClient.isOpen() || ModKeys.SCROLL_HOLD.isDown()) return;
        // The event is cancelled only after every guard passes, so the wheel keeps its normal uses
        // whenever the Optic is not being dialed.
        event.setCanceled(true);

        int previous = level;
        // Each event moves exactly one step, whatever the delta's size. At the limit, clamp
        // returns the previous value, so no packet is sent and a quieter lever click plays
        // instead.
        int next = OpticOutput.clamp(previous + (event.getScrollDeltaY() > 0 ? 1 : -1));
        OpticClient.turnedSelf(previous, next);
        if (next != previous) {
            level = next;
            PacketDistributor.sendToServer(new OpticOutput.SetLevel(next));
            // Pitch rises with level by 0.85 + 0.09 × next, for example 1.30 at level 5.
            player.playSound(SoundEvents.COMPARATOR_CLICK, 0.45F, 0.85F + 0.09F * next);
        } else {
            player.playSound(SoundEvents.LEVER_CLICK, 0.25F, 0.6F);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        level = 1;
    }

    // ---- Meter ------------------------------------------------------------

    static void hud(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // The meter draws only while the camera is the local player itself, not while viewing
        // through another entity.
        if (p == null || mc.level == null || mc.getCameraEntity() != p) return;
        float pt = delta.getGameTimeDeltaPartialTick(false);

        float ago = OpticClient.sinceTurn(p, pt);
        if (ago < 0 || ago > SHOW + FADE) return;
        // During SHOW, alpha ramps in as smooth(ago/2 + 0.35), so it starts partly visible. After
        // SHOW it drops as (ago − 30)/8 rises; at ago 34 it is 1 − smooth(0.5).
        float alpha = ago <= SHOW
                ? OpticDraw.smooth(ago / 2f + 0.35f)
                : 1f - OpticDraw.smooth((ago - SHOW) / FADE);
        int a = Mth.clamp((int) (alpha * 255f), 0, 255);
        // Frames below alpha 6/255 are skipped.
        if (a < 6) return;

        // The newest lit cell's entrance pop.
        float land = 1f - OpticDraw.smooth(ago / POP);

        int cx = g.guiWidth() / 2;
        int by = g.guiHeight() / 2 + 11;
        int bar = 5;
        int gap = 2;
        int cells = 10;
        // Ten 5-pixel cells with 2-pixel gaps give 10×5 + 9×2 = 68, so x0 is cx − 34.
        int width = cells * bar + (cells - 1) * gap;
        int x0 = cx - width / 2;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // The backdrop runs 3 pixels past the cells on each side, at 112/255 of the meter's alpha.
        // The second fill is its 1-pixel top edge.
        g.fill(x0 - 3, by - 2, x0 + width + 3, by + 16,
                (a * 112 / 255) << 24 | 0x10060A);
        g.fill(x0 - 3, by - 2, x0 + width + 3, by - 1,
                (a * 144 / 255) << 24 | 0x6A0410);

        for (int i = 0; i < cells; i++) {
            int x = x0 + i * (bar + gap);
            // Zero-based cell i is lit when i + 1 ≤ level. The cell equal to level is the newest
            // and gets the pop.
            boolean lit = 1 + i <= level;
            boolean top = 1 + i == level;

            // Heights grow from 2 at i = 0 to 9 at i = 9 with integer division; i = 4 gives 2 +
            // 28/9 = 5. Every cell stands on the same floor, by + 9.
            int h = 2 + i * 7 / Math.max(1, cells - 1);
            int floor = by + 9;
            // The newest cell rises by round(land × 1.5), at most 2 pixels.
            int at = floor - h - (top ? Math.round(land * 1.5F) : 0);

            if (lit) {
                int f = LIT[Math.min(i, LIT.length - 1)];
                // The newest cell flashes up to 60% toward white while land decays.
                if (top && land > 0) f = mixRgb(f, 0xFFFFFF, 0.6f * land);
                // A faint 1-pixel halo goes down first, then the body, then a top row mixed half
                // toward white.
                g.fill(x - 1, at - 1, x + bar + 1, floor + 1,
                        (a * 80 / 255) << 24 | 0xFF1A22);
                g.fill(x, at, x + bar, floor, a << 24 | f);
                g.fill(x, at, x + bar, at + 1, a << 24 | mixRgb(f, 0xFFFFFF, 0.5F));
            } else {
                g.fill(x, at, x + bar, floor, (a * 144 / 255) << 24 | 0x2A0A10);
                g.fill(x, floor - 1, x + bar, floor, (a * 176 / 255) << 24 | 0x5A1018);
            }
        }

        Font font = mc.font;
        // At level 10 or above a separate max label replaces the "level of 10" text.
        Component text = level >= 10
                ? Component.translatable("hud.melmelix.optic.output_max")
                : Component.translatable("hud.melmelix.optic.output",
                level, 10);
        g.pose().pushPose();
        g.pose().translate(cx, by + 11F, 0F);
        // Text is drawn at half scale around cx, so −tw/2 centers it in scaled units.
        g.pose().scale(0.5F, 0.5F, 1F);
        int tw = font.width(text);
        int tint = level >= 10 ? 0xFFF0D8 : 0xFF8A70;
        g.drawString(font, text, -tw / 2, 0, (a << 24) | tint, true);
        g.pose().popPose();

        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Blends each channel separately and drops the alpha bits, which callers OR back in. For
     * example, 0xFF4A30 with white at 0.5 gives 0xFFA497.
     */
    private static int mixRgb(int a, int b, float t) {
        int r = (int) Mth.lerp(t, a >> 16 & 255, b >> 16 & 255);
        int gr = (int) Mth.lerp(t, a >> 8 & 255, b >> 8 & 255);
        int bl = (int) Mth.lerp(t, a & 255, b & 255);
        return r << 16 | gr << 8 | bl;
    }
}
