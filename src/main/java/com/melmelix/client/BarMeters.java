package com.melmelix.client;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.gamma.mastery.client.GammaMasteryClient;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.Mastery;
import com.melmelix.mastery.SoulCharge;
import com.melmelix.mastery.StonePassive;
import com.melmelix.panther.client.PantherHud;
import com.melmelix.serum.mastery.client.SerumMasteryClient;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.mastery.client.WeaponMasteryClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Extra charge meters and counters beside a card's side bars, registered by
 * ability kind or stone rather than hardcoded into the hotbar.
 *
 * A meter draws its float as a two-pixel column in the stone's own colour,
 * further from the bars with every new one so they never collide.
 */
public final class BarMeters {

    /** 0–1, or negative when the meter should simply not be drawn. */
    public interface Meter {
        /**
         * Values above 1 are clamped to a full column when drawn.
         */
        float value(Player player);
    }

    private record Entry(GemType stone, Meter meter, int rgb) {}

    private static final List<Entry> METERS = new ArrayList<>();

    private record KindEntry(HeldAbilities.Kind kind, Meter meter, int rgb) {}

    // HUD paints that are not a simple float column.
    /** The width drawn, or nonpositive when nothing was drawn. */
    public interface Painter {
        /**
         * A positive width moves the next column left by width plus one pixel of gap.
         */
        int paint(GuiGraphics g, Player player, HeldAbilities.Bar bar, int x, int top, int height);
    }

    private static final List<KindEntry> KIND_METERS = new ArrayList<>();

    private record CountEntry(GemType stone, Counter counter) {}

    private static final List<CountEntry> COUNTERS = new ArrayList<>();

    // A whole number to show on the badge, or negative to show nothing.
    public interface Counter {
        int value(Player player);
    }

    private static final List<Painter> PAINTERS = new ArrayList<>();

    private BarMeters() {}

    public static void registerPainter(Painter painter) { PAINTERS.add(painter); }

    public static void register(GemType stone, Meter meter, int rgb) {
        METERS.add(new Entry(stone, meter, rgb));
    }

    /** A meter owned by an ability kind, not by a stone bar. */
    public static void register(HeldAbilities.Kind kind, Meter meter, int rgb) {
        KIND_METERS.add(new KindEntry(kind, meter, rgb));
    }

    // A little number block painted on the badge's corner.
    public static void registerCount(GemType stone, Counter counter) {
        COUNTERS.add(new CountEntry(stone, counter));
    }

    // 3x5 pixel digits, one row per entry, high bit on the left
    private static final int[][] DIGITS = {
        {7,5,5,5,7}, {2,6,2,2,7}, {7,1,7,4,7}, {7,1,7,1,7}, {5,5,7,1,1},
        {7,4,7,1,7}, {7,4,7,5,7}, {7,1,1,1,1}, {7,5,7,5,7}, {7,5,7,1,7}
    };

    static {
        // the Soul stone's harvest charge, once that passive is unlocked
        register(GemType.SOUL, p -> Mastery.passive(p, StonePassive.SOUL_HARVEST) ? SoulCharge.fraction(p) : -1.0F, 0);
        registerCount(GemType.SOUL, p -> Mastery.passive(p, StonePassive.SOUL_HARVEST) ? SoulCharge.get(p) : -1);
    }

    // Drawn over the badge, in its bottom-right corner.
    static void drawCounts(GuiGraphics g, Player player, HeldAbilities.Bar bar, int right, int bottom) {
        if (bar.kind() != HeldAbilities.Kind.STONE || bar.gem() == null) return;
        for (CountEntry e : COUNTERS) {
            if (e.stone() != bar.gem()) continue;
            int v = e.counter().value(player);
            if (v < 0) continue;
            String text = String.valueOf(v);
            // Each digit is three pixels wide plus one of spacing, minus the trailing gap; "12" is
            // 7 pixels wide and 5 tall, anchored to the bottom-right corner.
            int w = text.length() * 4 - 1, x0 = right - w, y0 = bottom - 5;
            g.pose().pushPose();
            // Z is raised to 250 so the badge number draws over items and other HUD parts.
            g.pose().translate(0, 0, 250);
            g.fill(x0 - 1, y0 - 1, right + 1, bottom + 1, 0xE0000000);
            // some stone tints are too dark to read a small digit in
            int colour = 0xFF000000 | brighten(bar.gem().shownColor());
            for (int i = 0; i < text.length(); i++) {
                // Assumes only the characters 0 to 9; a negative count never gets here because it
                // is skipped above.
                int[] rows = DIGITS[text.charAt(i) - '0'];
                int dx = x0 + i * 4;
                for (int r = 0; r < 5; r++)
                    for (int c = 0; c < 3; c++)
                        if ((rows[r] >> (2 - c) & 1) != 0)
                            g.fill(dx + c, y0 + r, dx + c + 1, y0 + r + 1, colour);
            }
            g.pose().popPose();
            // stacked if two ever apply, upward from the same corner
            bottom -= 7;
        }
    }

    private static int brighten(int rgb) {
        int r = rgb >> 16 & 255, gr = rgb >> 8 & 255, b = rgb & 255;
        int max = Math.max(r, Math.max(gr, b));
        if (max >= 150) return rgb;
        // Channels are scaled so the brightest one reaches 150 while hue is kept; for example
        // 0x4B1E00 becomes 0x963C00. Pure black goes to mid grey instead.
        float k = max == 0 ? 0 : 150f / max;
        return max == 0 ? 0x969696
            : Math.min(255, Math.round(r * k)) << 16 | Math.min(255, Math.round(gr * k)) << 8 | Math.min(255, Math.round(b * k));
    }

    /** Paints this bar's meters and registered visuals to the left of the
     * side bars. */
    static void drawCharge(GuiGraphics g, Player player, HeldAbilities.Bar bar, int x, int top, int height) {
        // Columns are 2 pixels wide with a 1-pixel gap, so each meter steps 3 pixels left.
        int at = x - 3;
        // kind meters first, then painters, then stone meters, each further left
        for (KindEntry e : KIND_METERS) {
            if (e.kind() != bar.kind()) continue;
            float v = e.meter().value(player);
            if (v < 0) continue;
            int h = Math.round(height * Mth.clamp(v, 0, 1));
            g.fill(at, top, at + 2, top + height, 0xAA000000);
            g.fill(at, top + height - h, at + 2, top + height, 0xFF000000 | e.rgb());
            at -= 3;
        }
        for (Painter p : PAINTERS) {
            int w = p.paint(g, player, bar, at, top, height);
            if (w > 0) at -= w + 1;
        }
        // Stone meters apply only to stone bars that have a gem; kind meters and painters still
        // run for every bar.
        if (bar.kind() != HeldAbilities.Kind.STONE || bar.gem() == null) return;
        for (Entry e : METERS) {
            if (e.stone() != bar.gem()) continue;
            float v = e.meter().value(player);
            if (v < 0) continue;
            int rgb = e.rgb() != 0 ? e.rgb() : bar.gem().shownColor();
            int h = Math.round(height * Mth.clamp(v, 0, 1));
            g.fill(at, top, at + 2, top + height, 0xAA000000);
            g.fill(at, top + height - h, at + 2, top + height, 0xFF000000 | rgb);
            at -= 3;
        }
    }

    // Mastery progress for the bar. Serum, Panther, Gamma and Stormbreaker
    // draw their own on the badge; stones get a hairline along the bottom of
    // the face until the XP cap.
    static void drawMastery(GuiGraphics g, Player player, HeldAbilities.Bar bar, int x, int y, int width) {
        if (bar.kind() == HeldAbilities.Kind.SERUM) {
            // These kinds draw their own mastery 19 pixels above the bar's y and never get the
            // stone hairline.
            SerumMasteryClient.drawOnBadge(g, player, x, y - 19);
            return;
        }

        if (bar.kind() == HeldAbilities.Kind.PANTHER) {
            PantherHud.drawOnBadge(g, player, x, y - 19);
            return;
        }

        if (bar.kind() == HeldAbilities.Kind.GAMMA) {
            GammaMasteryClient.drawOnBadge(g, player, x, y - 19);
            return;
        }

        if (bar.kind() == HeldAbilities.Kind.STORMBREAKER) {
            WeaponMasteryClient.drawOnBadge(g, player, Weapon.of(bar.source()), x, y - 19);
            return;
        }
        if (bar.kind() != HeldAbilities.Kind.STONE || bar.gem() == null
                || !Mastery.enabled(player)) return;
        int xp = Mastery.xp(bar.source(), bar.gem(), player);
        // 6000 XP is the cap; at or past it the hairline is hidden entirely.
        if (xp >= 6000) return;
        // Example: 1500 XP on a 40-pixel width gives a 10-pixel fill.
        int w = Math.round(width * xp / 6000.0F);
        g.fill(x, y, x + width, y + 1, 0xAA000000);
        g.fill(x, y, x + w, y + 1, 0xFF000000 | bar.gem().shownColor());
    }
}
