package com.melmelix.space.galaxy.client;

import com.melmelix.space.galaxy.Galaxy;
import com.melmelix.space.galaxy.GalaxyClientState;
import com.melmelix.space.galaxy.GalaxyRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Toast shown when the client is told a galaxy has been charted, with the
 * galaxy's star map as its icon.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ChartToast implements Toast {
    private ChartToast(Galaxy galaxy) {
        this.galaxy = galaxy;
        this.icon = new ItemStack(GalaxyRegistry.STAR_MAPS.get(galaxy).get());
    }

    private static final ResourceLocation BACKGROUND = ResourceLocation.withDefaultNamespace("toast/advancement");
    /** Five seconds, scaled by the notification display time multiplier. */
    private static final long DISPLAY_TIME = 5000L;

    /** Last {@link GalaxyClientState#chartedSerial} consumed. */
    private static int seen;

    /** Shows a toast whenever the charted serial changes. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The client state bumps this serial on each chart message, so a repeat of the same galaxy
        // still shows a new toast.
        int serial = GalaxyClientState.chartedSerial;
        if (serial == seen) return;
        // Marked as seen even when no toast is shown, so a bad index or missing player is not
        // retried every tick.
        seen = serial;
        int g = GalaxyClientState.chartedToast;
        Minecraft mc = Minecraft.getInstance();
        // Index checked against the enum, since it arrives as a plain int and may be out of range.
        if (g >= 0 && g < Galaxy.values().length && mc.player != null) {
            mc.getToasts().addToast(new ChartToast(Galaxy.values()[g]));
        }
    }

    private final Galaxy galaxy;
    private final ItemStack icon;

    @Override
    public Visibility render(GuiGraphics g, ToastComponent toasts, long timeSinceLastVisible) {
        g.blitSprite(BACKGROUND, 0, 0, width(), height());
        g.renderFakeItem(icon, 8, 8);
        Font font = toasts.getMinecraft().font;
        // First line: the charted heading.
        g.drawString(font, Component.translatable("toast.melmelix.galaxy_charted"), 30, 7, 0xFFC890FF, false);
        // Second: the galaxy itself, scaled down if its name runs longer than the toast.
        Component name = Component.translatable(galaxy.langKey());
        int w = font.width(name);
        // Names up to 125 px draw at full size; wider ones shrink to fit, but never below 0.75.
        // For example, 150 px gives about 0.83, while 250 px is held at 0.75.
        float s = w <= 125 ? 1f : Math.max(0.75f, 125f / w);
        g.pose().pushPose();
        g.pose().translate(30, 18, 0);
        g.pose().scale(s, s, 1f);
        // At 0.75 scale, 125 / 0.75 ≈ 166 unscaled px are kept, so whatever is still too long gets
        // cut.
        g.drawString(font, font.plainSubstrByWidth(name.getString(), (int) (125f / s)), 0, 0, 0xFFFFFFFF, false);
        g.pose().popPose();
        // The multiplier comes from the player's accessibility setting, so 5000 ms can be longer
        // on screen.
        return timeSinceLastVisible >= DISPLAY_TIME * toasts.getNotificationDisplayTimeMultiplier()
                ? Visibility.HIDE : Visibility.SHOW;
    }
}
