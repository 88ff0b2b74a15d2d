package com.melmelix.serum.mastery.client;

import com.melmelix.serum.SerumRegistry;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.serum.mastery.SerumMasteryPayload;
import com.melmelix.serum.mastery.SerumUnlock;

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
import net.minecraft.world.level.ItemLike;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client half of Serum Mastery: paints a mastery ring onto a badge and puts an
 * unlock toast up when the server reports a new rung or milestone.
 */
public final class SerumMasteryClient {

    private SerumMasteryClient() {}

    static void receive(SerumMasteryPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // With no local player yet, the whole payload is dropped, including the XP.
        if (player == null) return;

        // Mirror the synced mastery XP onto the local player.
        player.setData(SerumMastery.XP, payload.xp());

        SerumUnlock[] unlocks = SerumUnlock.values();
        // An out-of-range index, such as a negative one, means no unlock. Only then is the
        // milestone checked, so an unlock toast wins over a milestone toast.
        if (payload.unlock() >= 0 && payload.unlock() < unlocks.length) {
            SerumUnlock u = unlocks[payload.unlock()];
            mc.getToasts().addToast(new MasteryToast(Component.translatable(
                    u.passive()
                            ? "toast.melmelix.serum_mastery.passive"
                            : "toast.melmelix.serum_mastery.ability",
                    u.displayName())));
        } else if (payload.milestone() > 0) {
            mc.getToasts().addToast(new MasteryToast(Component.translatable(
                    "toast.melmelix.serum_mastery.level", payload.milestone())));
        }
    }

    /**
     * Draw a thin ring of radius {@code r} around (cx, cy); the part from the top, clockwise up to
     * {@code frac}, is drawn lit and the rest dark.
     */
    public static void ring(GuiGraphics g, int cx, int cy, int r, float frac) {
        // Treats anything within 0.001 of full as complete, so a float just short of 1 still turns
        // the ring gold.
        boolean complete = frac >= 0.999f;
        int full = complete ? 0xFFFFD040 : 0xFF2EAAB8;
        int empty = 0xFF1A2228;
        // The band runs from 1.6 px inside the radius to 0.2 px outside it, giving a rim one to
        // two pixels thick.
        float inner = r - 1.6f;
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                float d = Mth.sqrt(dx * dx + dy * dy);
                // Keep only the band between the inner radius and the rim.
                if (d > r + 0.2f || d < inner) continue;
                // 0 at the top (12 o'clock), sweeping clockwise.
                float a = (float) Math.atan2(dx, -dy);
                if (a < 0) a += (float) (Math.PI * 2);
                // Maps the angle to [0, 1). For example, the pixel at dx = r, dy = 0 has angle
                // π/2, so k = 0.25 (three o'clock).
                float k = a / (float) (Math.PI * 2);
                g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, k <= frac ? full : empty);
            }
        }
    }

    /** Paint the player's mastery ring next to the badge drawn at (x, y). */
    public static void drawOnBadge(GuiGraphics g, Player player, int x, int y) {
        float m = SerumMastery.level(player);
        // Dark square backing so the sweep reads against what is behind it.
        g.fill(x + 15, y - 5, x + 24, y + 4, 0xAA000000);
        // A radius-4 ring centred at (x+19, y-1) spans x+15..x+23 and y-5..y+3, which is exactly
        // the square filled above.
        ring(g, x + 19, y - 1, 4, m);
    }

    /** Toast announcing a mastery unlock or milestone. */
    static final class MasteryToast implements Toast {

        private static final ResourceLocation BACKGROUND =
                ResourceLocation.withDefaultNamespace("toast/advancement");
        private static final long DISPLAY_TIME = 5000L;

        private final Component line;

        MasteryToast(Component line) {
            this.line = line;
        }

        @Override
        public Visibility render(GuiGraphics g, ToastComponent toasts, long timeSinceLastVisible) {
            g.blitSprite(BACKGROUND, 0, 0, width(), height());
            g.renderItem(new ItemStack(SerumRegistry.SUPER_SOLDIER_SERUM.get()), 8, 8);

            Font font = toasts.getMinecraft().font;
            g.drawString(font, Component.translatable("toast.melmelix.serum_mastery"),
                    30, 7, 0xFF2EAAB8, false);

            int w = font.width(line);
            // Long lines shrink to fit 125 px, but never below 0.7. A 150 px line scales to about
            // 0.83, while a 250 px line stays at 0.7 and overflows.
            float scale = w > 125 ? Math.max(0.7f, 125f / w) : 1f;
            // Push/pop confines the scale to this line.
            g.pose().pushPose();
            g.pose().translate(30, 18, 0);
            g.pose().scale(scale, scale, 1f);
            g.drawString(font, line, 0, 0, 0xFFFFFFFF, false);
            g.pose().popPose();

            // Display time follows the user's notification-duration multiplier.
            return timeSinceLastVisible
                    >= DISPLAY_TIME * toasts.getNotificationDisplayTimeMultiplier()
                    ? Visibility.HIDE : Visibility.SHOW;
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Setting the hook during client-only setup keeps the payload from reaching client
            // classes on a server.
            SerumMasteryPayload.client = SerumMasteryClient::receive;
        }
    }
}
