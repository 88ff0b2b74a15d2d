/*
 * Shows a short HUD word above the crosshair after a ParryMarker signal. setup replaces
 * ParryMarker.client so each payload stores the current game time and kind in static fields.
 * render runs every frame as a GUI layer and works out the marker's age from those fields. Within
 * 22 ticks it draws the text with a pop, a rise and a fade; with no level or a hidden GUI it draws
 * nothing. A new payload overwrites both fields and restarts the animation.
 */
package com.melmelix.npc.beam.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.npc.beam.ParryMarker;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** The client half: draws whatever the server last flashed, fading out over about a second. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ParryMarkerLayer implements LayeredDraw.Layer {

    /**
     * This is the lifetime in ticks, and the last 8 of them fade out.
     */
    private static final int LIFE = 22;
    /**
     * The start time is far in the past, so nothing shows before the first payload.
     */
    private static long shownAt = -1000L;
    /**
     * Any kind other than PARRY shows the block text.
     */
    private static int kind;

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        ParryMarker.client = p -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null) {
                // Payloads that arrive with no level loaded are dropped.
                shownAt = mc.level.getGameTime();
                kind = p.kind();
            }
        };
    }

    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, MelmeLixMod.id("parry_marker"),
                new ParryMarkerLayer());
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.options.hideGui) {
            return;
        }
        // Age is in ticks including the partial tick, so shown at 100, now 105 with partial 0.5
        // gives 5.5. A negative age, from a game time earlier than shownAt, shows nothing.
        float age = mc.level.getGameTime() - shownAt + delta.getGameTimeDeltaPartialTick(false);
        if (age < 0.0F || age > LIFE) {
            return;
        }
        boolean parry = kind == ParryMarker.PARRY;
        Component text = parry
                ? Component.translatable("hud.melmelix.parry_marker").withStyle(ChatFormatting.BOLD)
                : Component.translatable("hud.melmelix.block_marker");
        Font font = mc.font;
        // A quick overshoot-settle, then a hold, then the fade.
        float pop = age < 3.0F ? 2.2F - age / 3.0F : 1.0F + 0.2F * Mth.clamp(1.0F - (age - 3.0F) / 3.0F, 0.0F, 1.0F);
        float scale = (parry ? 1.6F : 1.0F) * pop;
        // The text is fully opaque until age 14, then fades linearly to 0 at 22.
        float alpha = age < LIFE - 8 ? 1.0F : Mth.clamp((LIFE - age) / 8.0F, 0.0F, 1.0F);
        // Alpha is kept at 8 or more, because the font renderer treats alpha values below 4 as
        // fully opaque.
        int a = Math.max(8, (int) (alpha * 255.0F)) << 24;
        // The parry is big and gold; the block stays small and grey.
        int colour = a | (parry ? 0xFFD54A : 0xC8C8C8);

        float cx = g.guiWidth() / 2.0F;
        float cy = g.guiHeight() / 2.0F - 18.0F;
        // The text holds for 6 ticks and then rises 0.6 GUI units per tick, ending 9.6 units up at
        // age 22.
        float rise = Math.max(0.0F, age - 6.0F) * 0.6F;
        g.pose().pushPose();
        g.pose().translate(cx, cy - rise, 0.0F);
        g.pose().scale(scale, scale, 1.0F);
        int w = font.width(text);
        // The text is centred horizontally on the scaled origin, and -4 roughly centres it
        // vertically.
        g.drawString(font, text, -w / 2, -4, colour, true);
        g.pose().popPose();
    }
}
