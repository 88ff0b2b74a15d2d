package com.melmelix.client;

import com.melmelix.MelmeLixMod;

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
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * The beam-combo HUD, drawn on the client only while a combo is on. It renders nothing the
 * rest of the time.
 *
 * <p>A row of four keys, lit as you enter them, with a small marker under each slot showing
 * how far the rival has got.
 */
public final class ComboHud implements LayeredDraw.Layer {

    // Slot geometry, in pixels.
    private static final int SIZE = 20;
    private static final int GAP  = 6;

    /** Tile states. */
    static final int IDLE = 0;
    static final int HIT = 1;
    static final int MISS = 2;

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiLayersEvent event) {
            // Above all other layers, so the combo row is never covered by vanilla HUD elements.
            event.registerAboveAll(MelmeLixMod.id("beam_combo"), new ComboHud());
        }
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while no combo is on, with no level loaded, or with the HUD hidden.
        if (!ClientDuels.comboOn || mc.level == null || mc.options.hideGui) return;

        // Time in ticks with the partial tick added, so the slide and blink move smoothly between
        // ticks rather than stepping once per tick.
        float now = mc.level.getGameTime() + delta.getGameTimeDeltaPartialTick(false);
        // Slide in, so it announces itself instead of popping into existence.
        float in = Mth.clamp((mc.level.getGameTime() - ClientDuels.comboSince + delta.getGameTimeDeltaPartialTick(false)) / 5f, 0f, 1f);
        // The red error look lasts 8 ticks after the last wrong key, then the tiles return to
        // their normal colours.
        boolean wrong = (now - ClientDuels.wrongAt) < 8f;

        Font font = mc.font;
        int w = g.guiWidth();
        int h = g.guiHeight();

        // Four keys wide.
        int total = 4 * (SIZE + GAP) - GAP;
        // With SIZE 20 and GAP 6 the row is 4 * 26 - 6 = 98 px wide, so on a 320 px screen x0 is
        // 111.
        int x0 = (w - total) / 2;
        // At in = 0 the row sits 10 px lower and rises to its resting place by in = 1, five ticks
        // after the combo starts.
        int y0 = h - 98 + Math.round((1f - in) * 10f);

        Component title = Component.translatable("hud.melmelix.combo")
            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        g.drawString(font, title, (w - font.width(title)) / 2, y0 - 13, 0xFFFFFFFF, true);

        for (int i = 0; i < 4; i++) {
            int x = x0 + i * (SIZE + GAP);
            // The key you have entered lifts and turns gold — committing reads at a glance.
            boolean lit = i < ClientDuels.index;
            // The next slot's white outline blinks, on for 4 ticks and off for 4, using integer
            // tick buckets of now.
            boolean next = i == ClientDuels.index && (int) (now / 4f) % 2 == 0;
            // The +1 shifts entered keys down one pixel, so they read as pressed.
            key(g, font, x, y0 + (lit ? 1 : 0), ClientDuels.keyAt(i), lit, next, wrong);

            // Rival marker under the same slot: lit once the rival is past this key.
            int px = x + SIZE / 2 - 2;
            int py = y0 + SIZE + 5;
            // A one-pixel black border around the 4 px marker keeps it visible on any background.
            g.fill(px - 1, py - 1, px + 5, py + 5, 0xFF000000);
            // Red means the rival has already passed this slot. Grey means it has not.
            g.fill(px, py, px + 4, py + 4, i < ClientDuels.rival ? 0xFFD03030 : 0xFF3A3A3A);
        }
    }

    /** One key tile in a given state. */
    static void tile(GuiGraphics g, Font font, int x, int y, int key, int state, boolean current, boolean blink) {
        // The three states MISS, HIT and IDLE each pick a face, a highlight and a shade colour.
        int face = state == MISS ? 0xFFC23A32 : state == HIT ? 0xFF3FB950 : 0xFF8B8B8B;
        int light = state == MISS ? 0xFFF07468 : state == HIT ? 0xFF8EE89A : 0xFFC6C6C6;
        int dark = state == MISS ? 0xFF6E1E1A : state == HIT ? 0xFF1E6B2A : 0xFF555555;
        if (current) {
            g.fill(x - 2, y - 2, x + SIZE + 2, y + SIZE + 2, blink ? 0xFFFFFFFF : 0xFFD0D0D0);
        } else {
            g.fill(x - 1, y - 1, x + SIZE + 1, y + SIZE + 1, 0xFF000000);
        }
        g.fill(x, y, x + SIZE, y + SIZE, face);
        g.fill(x, y, x + SIZE, y + 2, light);
        g.fill(x, y, x + 2, y + SIZE, light);
        g.fill(x, y + SIZE - 2, x + SIZE, y + SIZE, dark);
        g.fill(x + SIZE - 2, y, x + SIZE, y + SIZE, dark);

        // Labels are centred and cut to at most three characters.
        String label = ClientDuels.comboLabel(key);
        // Labels longer than three characters are cut to keep them inside a 20 px tile.
        if (label.length() > 3) label = label.substring(0, 3);
        int tx = x + (SIZE - font.width(label)) / 2 + 1;
        // This assumes glyphs are 8 px tall, which centres the text vertically in the 20 px tile.
        int ty = y + (SIZE - 8) / 2 + 1;
        g.drawString(font, label, tx, ty, 0xFFFFFFFF, true);
    }

    /** Key tile with own visual state (success / error / next). */
    static void key(GuiGraphics g, Font font, int x, int y, int key, boolean lit, boolean next, boolean wrong) {
        int face = wrong ? 0xFFB83A3A : lit ? 0xFFF2B531 : 0xFF8B8B8B;
        int light = wrong ? 0xFFE07070 : lit ? 0xFFFFE98A : 0xFFC6C6C6;
        int dark = wrong ? 0xFF6E1E1E : lit ? 0xFF9A6410 : 0xFF555555;
        g.fill(x - 1, y - 1, x + SIZE + 1, y + SIZE + 1, next ? 0xFFFFFFFF : 0xFF000000);
        g.fill(x, y, x + SIZE, y + SIZE, face);
        g.fill(x, y, x + SIZE, y + 2, light);
        g.fill(x, y, x + 2, y + SIZE, light);
        g.fill(x, y + SIZE - 2, x + SIZE, y + SIZE, dark);
        g.fill(x + SIZE - 2, y, x + SIZE, y + SIZE, dark);
        String label = ClientDuels.comboLabel(key);
        if (label.length() > 3) label = label.substring(0, 3);
        int tx = x + (SIZE - font.width(label)) / 2 + 1;
        int ty = y + (SIZE - 8) / 2 + 1;
        // Dark text without a shadow stays readable on the bright gold face.
        if (lit && !wrong) {
            g.drawString(font, label, tx, ty, 0xFF4A3000, false);
        } else {
            g.drawString(font, label, tx, ty, 0xFFFFFFFF, true);
        }
    }
}
