package com.melmelix.gamma.mastery.client;

import com.melmelix.gamma.GammaNet;
import com.melmelix.gamma.GammaRegistry;
import com.melmelix.gamma.mastery.GammaMastery;
import com.melmelix.gamma.mastery.GammaUnlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-side presentation for Gamma Mastery: the progress ring on screen and
 * the milestone/unlock toasts. Everything here is cosmetic, so it is fed by
 * {@link GammaNet#mastery} and loads on the client only.
 */
public final class GammaMasteryClient {

    private GammaMasteryClient() {}

    /** Applies a mastery update from the server and shows a toast for an unlock or milestone. */
    static void receive(GammaNet.MasteryPayload p) {
        // Applies a mastery update sent by the server to the local player.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // mc.player is null while no world is loaded. An update that arrives then is dropped,
        // along with its toast.
        if (player == null) return;

        player.setData(GammaMastery.XP, p.xp());

        GammaUnlock[] all = GammaUnlock.values();
        // Any index outside the GammaUnlock range, such as -1, means "no unlock". An unlock takes
        // precedence, so a payload that carries both an unlock and a milestone shows only the
        // unlock toast.
        if (p.unlock() >= 0 && p.unlock() < all.length) {
            GammaUnlock u = all[p.unlock()];
            mc.getToasts().addToast(new MasteryToast(Component.translatable(
                    u.passive() ? "toast.melmelix.gamma_mastery.passive"
                                : "toast.melmelix.gamma_mastery.ability",
                    u.displayName())));
        } else if (p.milestone() > 0) {
            mc.getToasts().addToast(new MasteryToast(Component.translatable(
                    "toast.melmelix.gamma_mastery.level", p.milestone())));
        }
        // Gaining XP without an unlock or milestone only updates the synced value.
    }

    // ---- The ring -----------------------------------------------------------

    /**
     * A progress ring: the unlit track around the full circle, the first `frac`
     * of it lit. `frac >= 1` switches the lit colour to the maxed one.
     */
    public static void ring(GuiGraphics g, int cx, int cy, int r, float frac) {
        // The 0.999 threshold lets a fraction that rounds just short of 1 still draw as maxed.
        boolean maxed = frac >= 0.999F;
        int lit = maxed ? 0xFFFFD040 : 0xFFA6E22E;
        int unlit = 0xFF1A2228;
        // Only pixels between inner and r + 0.2 from the centre are drawn. With r = 4 that is
        // distance 2.4 to 4.2, a band about two pixels thick.
        float inner = r - 1.6F;

        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                float d = Mth.sqrt(dx * dx + dy * dy);
                if (d > r + 0.2F || d < inner) continue;
                // angle measured clockwise from 12 o'clock
                float ang = (float) Math.atan2(dx, -dy);
                // atan2 returns -π..π, so shifting it gives t in 0..1. For example, dx = -1, dy =
                // 0 gives -π/2, then 3π/2, so t = 0.75 (the 9 o'clock pixel).
                if (ang < 0) ang += Mth.TWO_PI;
                float t = ang / Mth.TWO_PI;
                g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1,
                        t <= frac ? lit : unlit);
            }
        }
    }

    /**
     * Draws the player's mastery ring at the top-right corner of an item drawn at (x, y).
     */
    public static void drawOnBadge(GuiGraphics g, Player player, int x, int y) {
        float frac = GammaMastery.level(player);
        // a dark chip behind the ring so it reads on any tint
        g.fill(x + 15, y - 5, x + 24, y + 4, 0xAA000000);
        ring(g, x + 19, y - 1, 4, frac);
    }

    // ---- Toasts -------------------------------------------------------------

    static final class MasteryToast implements Toast {
        private static final ResourceLocation BACKGROUND =
                ResourceLocation.withDefaultNamespace("toast/advancement");
        private static final long DISPLAY_TIME = 5000;

        private final Component line;

        MasteryToast(Component line) {
            this.line = line;
        }

        @Override
        public Visibility render(GuiGraphics g, ToastComponent toasts, long time) {
            g.blitSprite(BACKGROUND, 0, 0, width(), height());
            g.renderItem(new ItemStack(GammaRegistry.GAMMA_CONTAINMENT_UNIT.get()), 8, 8);

            Font font = toasts.getMinecraft().font;
            g.drawString(font, Component.translatable(
                    "toast.melmelix.gamma_mastery"), 30, 7, 0xFFA6E22E, false);

            // Long translated lines shrink (down to 70%) rather than spilling off the frame.
            int width = font.width(line);
            // A line 150 px wide scales by 125/150 ≈ 0.83. The 70% floor is reached at about 178
            // px.
            float scale = width > 125 ? Math.max(0.7f, 125f / width) : 1f;
            // The push/pop pair keeps the translate and scale confined to this one line.
            g.pose().pushPose();
            g.pose().translate(30f, 18f, 0f);
            g.pose().scale(scale, scale, 1f);
            g.drawString(font, line, 0, 0, 0xFFFFFFFF, false);
            g.pose().popPose();

            // time counts milliseconds since the toast appeared. Visibility is 5000 ms, stretched
            // by the player's notification-time setting.
            return time >= DISPLAY_TIME * toasts.getNotificationDisplayTimeMultiplier()
                    ? Visibility.HIDE : Visibility.SHOW;
        }
    }

    /** Wires {@link GammaNet#mastery} on the client. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // The hook is installed only during client setup, so the server side never refers to
            // this class.
            GammaNet.mastery = GammaMasteryClient::receive;
        }
    }
}
