package com.melmelix.storm.mastery.client;

import com.melmelix.storm.Weapon;
import com.melmelix.storm.mastery.WeaponMastery;
import com.melmelix.storm.mastery.WeaponUnlock;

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
 * Client half of the weapon mastery system. Receives sync payloads from the
 * server, posts the level-up toast and draws the per-weapon mastery gauge.
 *
 * The receiver is hooked up only on the physical client, through the
 * {@link EventBusSubscriber#value()} dist gate on {@link Setup}.
 */
public final class WeaponMasteryClient {

    private WeaponMasteryClient() {
    }

    /** Applies a sync from the server: store the data and celebrate progress. */
    static void receive(WeaponMastery.Payload payload) {
        var mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        Weapon[] weapons = Weapon.values();
        // The payload indexes are raw ordinals from the network, so out-of-range values are
        // dropped silently, as is any sync that arrives while no local player exists.
        if (player == null || payload.weapon() < 0 || payload.weapon() >= weapons.length) {
            return;
        }
        Weapon weapon = weapons[payload.weapon()];

        player.setData(WeaponMastery.attachment(weapon), payload.xp());

        WeaponUnlock[] all = WeaponUnlock.values();
        // A negative or out-of-range unlock index means no unlock. An unlock toast replaces the
        // milestone toast, so one sync never posts more than one toast.
        if (payload.unlock() >= 0 && payload.unlock() < all.length) {
            WeaponUnlock u = all[payload.unlock()];
            mc.getToasts().addToast(new MasteryToast(
                    weapon, Component.translatable(u.passive()
                            ? "toast.melmelix.weapon_mastery.passive"
                            : "toast.melmelix.weapon_mastery.ability",
                    u.displayName())));
        } else if (payload.milestone() > 0) {
            mc.getToasts().addToast(new MasteryToast(
                    weapon,
                    Component.translatable("toast.melmelix.weapon_mastery.level",
                            payload.milestone())));
        }
    }

    /**
     * Draws a circular gauge of radius {@code r} around the centre, filled
     * clockwise from the top up to {@code frac} (0..1) — golden at full mastery.
     */
    public static void ring(GuiGraphics g, int cx, int cy, int r, float frac) {
        // The 0.999 threshold absorbs float rounding so a level just under 1 still counts as full.
        // drawOnBadge uses the same cut-off.
        boolean full = frac >= 0.999f;
        final int on = full ? 0xFFFFD040 : 0xFF5AB4FF;   // gold at mastery, blue otherwise
        final int off = 0xFF1A2228;
        float r0 = r - 1.6f;                              // ring stroke thickness
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                float d = Mth.sqrt(dx * dx + dy * dy);
                // Only pixels in the band r0..r+0.2 are drawn. With r=4 that is distances 2.4 to
                // 4.2 from the centre.
                if (d > r + 0.2f || d < r0) continue;
                // Angle from 12 o'clock, clockwise, in [0,1].
                float a = (float) Math.atan2(dx, -dy);
                // Screen y grows downward, so atan2(dx, -dy) measures clockwise from straight up.
                // Negative angles are wrapped into 0..1. For example, dx=4, dy=0 gives π/2, so
                // k=0.25.
                float k = (a < 0 ? a + (float) (Math.PI * 2) : a) / (float) (Math.PI * 2);
                if (k <= frac) {
                    g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, on);
                } else {
                    g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, off);
                }
            }
        }
    }

    /** Draws the mastery gauge on a weapon badge, hidden once the weapon is fully mastered. */
    public static void drawOnBadge(GuiGraphics g, Player player, Weapon weapon, int x, int y) {
        float m = WeaponMastery.level(player, weapon);
        if (m >= 0.999f) return;               // mastered: no gauge
        // Dark plate behind the gauge.
        g.fill(x + 15, y - 5, x + 24, y + 4, 0xAA000000);
        // A radius-4 ring at (x+19, y-1) spans x+15..x+23 and y-5..y+3, which is inside the plate.
        ring(g, x + 19, y - 1, 4, m);
    }

    /** Toast shown on mastery milestones and when an ability/passive unlocks. */
    static final class MasteryToast implements Toast {
        private static final ResourceLocation BACKGROUND =
                ResourceLocation.withDefaultNamespace("toast/advancement");
        private static final long DISPLAY_TIME = 5000L;

        private final Weapon weapon;
        private final Component line;

        MasteryToast(Weapon weapon, Component line) {
            this.weapon = weapon;
            this.line = line;
        }

        @Override
        public Visibility render(GuiGraphics g, ToastComponent toasts, long timeSinceLastVisible) {
            g.blitSprite(BACKGROUND, 0, 0, width(), height());
            g.renderItem(new ItemStack(weapon.item()), 8, 8);

            Font font = toasts.getMinecraft().font;
            g.drawString(font, Component.translatable(WeaponMastery.nameKey(weapon)),
                    30, 7, 0xFF5AB4FF, false);

            // Long description lines don't fit the toast: shrink to fit the
            // width, but never below 0.7 scale.
            int maxWidth = 125;
            int w = font.width(line);
            // For example, w=150 gives s≈0.83. With w=250, 0.5 is clamped to 0.7, so the line may
            // still run past 125 pixels.
            float s = w > maxWidth ? Math.max(0.70f, maxWidth / (float) w) : 1f;
            // Push and pop the pose so the scale does not leak into later drawing.
            g.pose().pushPose();
            g.pose().translate(30.0f, 18.0f, 0.0f);
            g.pose().scale(s, s, 1f);
            g.drawString(font, line, 0, 0, 0xFFFFFFFF, false);
            g.pose().popPose();

            // The 5000 ms base is stretched by the player's notification display-time setting.
            return timeSinceLastVisible >= DISPLAY_TIME * toasts.getNotificationDisplayTimeMultiplier()
                    ? Visibility.HIDE : Visibility.SHOW;
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            WeaponMastery.client = WeaponMasteryClient::receive;
        }
    }
}
