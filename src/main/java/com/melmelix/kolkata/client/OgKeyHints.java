/*
 * Draws a centred row of key hints near the bottom of the screen, one per piece of gear the player
 * has. Each client tick eases a shared fade value towards visible or hidden and keeps the previous
 * value, so the render layer can blend between ticks. The render layer rebuilds the hint list
 * every frame and lays out each hint as a key cap followed by its label on a dark plate.
 */
package com.melmelix.kolkata.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.cinema.client.CinemaOverlay;
import com.melmelix.cinema.client.SceneCamClient;
import com.melmelix.client.DialogueLineHud;
import com.melmelix.kolkata.Flashlight;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.TrailGearItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * Key hints at the bottom of the screen while the HUD is hidden.
 *
 * <p>One hint per gear the player has: the flashlight, worn goggles, and the tracker inside the facility.</p>
 *
 * <p>The hints fade out during scene camera playback, letterbox, cinema fades, dialogue lines and while the
 * tracker is up, and fade in again afterwards.</p>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class OgKeyHints {
    private OgKeyHints() {}

    /**
     * Per-tick fade steps: fading in from 0 takes about 15 ticks (1 / 0.07), and fading out from 1
     * takes about 9 ticks (1 / 0.12).
     */
    private static final float IN = 0.07F;
    private static final float OUT = 0.12F;
    /**
     * Peak opacities at full fade, scaled in render into 0–255 alpha bytes.
     */
    private static final float TEXT_A = 0.62F;
    private static final float PLATE_A = 0.34F;

    /**
     * alpha is this tick's fade and alphaLast is the previous tick's fade; render interpolates
     * between them.
     */
    private static float alpha;
    private static float alphaLast;

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiLayersEvent event) {
            // The kolkata_ prefix keeps this layer through OgHud.onLayer, which cancels most other
            // layers while the HUD is hidden.
            event.registerAboveAll(MelmeLixMod.id("kolkata_og_key_hints"), OgKeyHints::render);
        }
    }

    /** One hint: the bound key's name and what it does. */
    private record Hint(Component key, Component label) {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // This must be saved before alpha changes, or the interpolation in render would span zero
        // ticks.
        alphaLast = alpha;
        boolean want = wanted(Minecraft.getInstance());
        // For example, 0.95 plus 0.07 gives 1.02, which is clamped to 1.
        alpha = Mth.clamp(alpha + (want ? IN : -OUT), 0F, 1F);
    }

    private static boolean wanted(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || !OgCam.hudHidden()) return false;
        // Nothing with the GUI hidden or a screen open.
        if (mc.options.hideGui || mc.screen != null) return false;
        // Nothing during scene camera playback, letterbox, cinema fades, dialogue lines or with the tracker up.
        if (SceneCamClient.playing() || SceneCamClient.letterbox()
                || CinemaOverlay.fadeAlpha(0F) > 0.01F || DialogueLineHud.showing() || OgHud.trackerUp()) return false;
        // An empty hint list counts as unwanted, so losing all gear fades the row out.
        return !hints(mc, player).isEmpty();
    }

    /** The hints for the gear the player has now. */
    private static List<Hint> hints(Minecraft mc, LocalPlayer player) {
        // The order of the adds below sets the left-to-right order on screen.
        List<Hint> out = new ArrayList<>(3);
        if (TrailGearItem.carries(player, 0)) {
            // With a locked side the flashlight is on the attack key instead of the use key.
            Component key = Flashlight.lockedSide(player)
                    ? mc.options.keyAttack.getTranslatedKeyMessage()
                    : mc.options.keyUse.getTranslatedKeyMessage();
            out.add(new Hint(key, Component.translatable("hud.melmelix.og.hint.flashlight")));
        }
        if (GogglesClient.worn()) {
            out.add(new Hint(GogglesClient.KEY.getTranslatedKeyMessage(),
                    Component.translatable("hud.melmelix.og.hint.goggles")));
        }
        // This is the same facility and carry check that OgHud.set needs before it raises the
        // tracker.
        if (TrailGearItem.carries(player, 2) && Kolkata.facility(player.getX())) {
            out.add(new Hint(OgHud.KEY.getTranslatedKeyMessage(),
                    Component.translatable("hud.melmelix.og.hint.tracker")));
        }
        return out;
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // For example, with alphaLast 0.5, alpha 0.57 and a partial tick of 0.5, the fade is
        // 0.535.
        float fade = Mth.lerp(delta.getGameTimeDeltaPartialTick(true), alphaLast, alpha);
        // These checks repeat some of wanted() because frames render between ticks, while alpha
        // may still be above zero.
        if (fade <= 0.02F || player == null || mc.options.hideGui || mc.screen != null || !OgCam.hudHidden()) return;
        List<Hint> hints = hints(mc, player);
        if (hints.isEmpty()) return;

        Font font = mc.font;
        final int gap = 14;
        final int capPad = 3;
        final int inner = 4;
        int total = 0;
        int[] capW = new int[hints.size()];
        int[] labW = new int[hints.size()];
        for (int i = 0; i < hints.size(); i++) {
            capW[i] = font.width(hints.get(i).key()) + capPad * 2;
            labW[i] = font.width(hints.get(i).label());
            // The gap is added before every hint but the first. For example, caps 13 and 15 with
            // labels 40 and 50 give 13+4+40 + 14+15+4+50 = 140.
            total += capW[i] + inner + labW[i] + (i > 0 ? gap : 0);
        }
        int width = g.guiWidth();
        int height = g.guiHeight();
        // Centres the row horizontally and places it 26 pixels above the bottom edge.
        int x = (width - total) / 2;
        int y = height - 26;

        int textAlpha = Math.round(TEXT_A * 255 * fade);
        int plateAlpha = Math.round(PLATE_A * 255 * fade);
        // Nothing is drawn once the text would be almost invisible.
        if (textAlpha < 5) return;

        // The plate reaches 10 pixels past the row on each side and from 4 pixels above the text
        // to 12 pixels below its top.
        int px0 = x - 10;
        int px1 = x + total + 10;
        int py0 = y - 4;
        int py1 = y + 12;
        // Three 2-pixel strips on each side, at 1/4, 2/4 and 3/4 of the plate alpha, get darker
        // towards the plate and soften its edge.
        for (int frame = 0; frame < 3; frame++) {
            int frameAlpha = plateAlpha * (frame + 1) / 4;
            g.fill(px0 - 6 + frame * 2, py0, px0 - 4 + frame * 2, py1, frameAlpha << 24);
            g.fill(px1 + 4 - frame * 2, py0, px1 + 6 - frame * 2, py1, frameAlpha << 24);
        }
        // With only the alpha byte set, the colour is black at plateAlpha.
        g.fill(px0, py0, px1, py1, plateAlpha << 24);

        int keyCol = (textAlpha << 24) | 0xF2F2F2;
        int capBg = (Math.round(textAlpha * 0.28F) << 24) | 0xFFFFFF;
        int capEdge = (Math.round(textAlpha * 0.55F) << 24) | 0xD8D8D8;
        int labCol = (Math.round(textAlpha * 0.88F) << 24) | 0xBFC3C6;

        for (int i = 0; i < hints.size(); i++) {
            if (i > 0) {
                // x has already moved past the gap, so this centres a 2-pixel dot in the middle of
                // the gap.
                int dx = x - gap / 2 - 1;
                g.fill(dx, y + 3, dx + 2, y + 5, (Math.round(textAlpha * 0.5F) << 24) | 0x9A9A9A);
            }
            Hint h = hints.get(i);
            g.fill(x, y - 2, x + capW[i], y + 10, capBg);
            g.renderOutline(x, y - 2, capW[i], 12, capEdge);
            g.drawString(font, h.key(), x + capPad, y, keyCol, false);
            // These advances match the width sum used for total. The gap added after the last hint
            // is never drawn.
            x += capW[i] + inner;
            g.drawString(font, h.label(), x, y, labCol, true);
            x += labW[i] + gap;
        }
    }
}
