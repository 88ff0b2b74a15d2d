/*
 * Paints the two facing pages of the open spellbook and builds the list of choices offered on an
 * opened spell. draw is the entry point: it lays down the paper sheet, mirrored for the left page,
 * then picks a pair of painters by the view's mode. Mode 0 gives the title and index pages, mode 1
 * gives a category and its spell list, and any other mode gives a spell and its text. The page
 * number is stamped last. All painters share the fixed W×H page geometry, the colour constants and
 * small helpers for fitted text, windowed lists, frames and gesture glyphs. Seal, knowledge, tier
 * and cooldown state is queried again from Mystic and SpellbookClient on every paint.
 */
package com.melmelix.mystic.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.mystic.BookOfSpellsItem;
import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.spell.Gesture;
import com.melmelix.mystic.spell.SpellCategories;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellRegistry;
import com.melmelix.mystic.spell.SpellTiers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

final class SpellbookPages {
    /**
     * Holds only static members, so the private constructor keeps it from being created.
     */
    private SpellbookPages() {
    }

    /**
     * The page paper is the top-left W×H region of a 256×256 texture, and category icons come from
     * its 16-pixel row at v = 220.
     */
    static final ResourceLocation SHEET = MelmeLixMod.id("textures/gui/mystic/spellbook.png");
    /**
     * Art cells are ART_W×ART_H, four to a row; art() picks cell n at column n % 4, row n / 4.
     */
    static final ResourceLocation ART = MelmeLixMod.id("textures/gui/mystic/spellbook_art.png");

    static final int W = 160;
    static final int H = 196;
    static final int M = 9;
    /**
     * Text width between the margins: 160 − 2 × 9 = 142.
     */
    static final int CW = W - M * 2;

    // Size of one cell on the art sheet.
    static final int ART_W = 64;
    static final int ART_H = 48;

    static final int INK = 0xFF2A1A0E;
    static final int INK_SOFT = 0xFF6B5134;
    static final int GILT = 0xFFA8661A;
    static final int GILT_HI = 0xFFD68C24;
    static final int SEAL = 0xFF8C7A64;
    static final int EMBER = 0xFFC84E10;
    static final int HEAT = 0xFF8A3A1A;
    /**
     * Row heights in pixels for index entries, spell-list entries and action buttons.
     */
    static final int CAT_ROW = 19;
    static final int SPELL_ROW = 25;
    static final int ACTION_ROW = 12;
    /**
     * Index entries that fit between heading and folio: (196 − 34 − 13) / 19 = 149 / 19 = 7.
     */
    static final int CAT_ROWS = (H - 34 - 13) / CAT_ROW;
    static final int SPELL_ROWS = 6;

    /**
     * Keys are tier name keys or spell ids. Cells 8 and 9 are left out here because they hold the
     * generic and sealed pictures.
     */
    private static final Map<String, Integer> ART_SLOT = Map.ofEntries(
            Map.entry("eldritch_sword", 0),
            Map.entry("eldritch_whip", 1),
            Map.entry("mystic_shield", 2),
            Map.entry("eldritch_bolt", 3),
            Map.entry("mystic_binding", 4),
            Map.entry("sling_portal", 5),
            Map.entry("images_of_ikonn", 6),
            Map.entry("crimson_bands", 7),
            Map.entry("seraphim_wall", 10),
            Map.entry("seraphim_dome", 11),
            Map.entry("balthakk_greater", 12),
            Map.entry("balthakk_storm", 13),
            Map.entry("images_of_ikonn_2", 14),
            Map.entry("images_of_ikonn_3", 15));

    private static final int ART_GENERIC = 8;
    private static final int ART_SEALED = 9;

    /**
     * Looks up the tier's name key first, then the spell id, then falls back to the generic cell.
     * For example, a key of "images_of_ikonn_2" finds cell 14 even though the spell id would give
     * 6.
     */
    static int artSlot(String nameKey, String id) {
        Integer slot = ART_SLOT.get(nameKey);
        if (slot == null) slot = ART_SLOT.get(id);
        return slot == null ? ART_GENERIC : slot;
    }

    /**
     * Only six numerals exist; every caller clamps the index, so any tier above VI prints as VI.
     */
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI"};

    /** One choosable line on the opened leaf. */
    enum ActionKind {PRACTICE, CAST_TIER, PIN}

    /**
     * choices draws an action with enabled false using a muted border and text colour.
     */
    record Action(ActionKind kind, Component label, boolean enabled) {
    }

    /** Whether the player holds the book that teaches {@code d}. */
    static boolean teaches(LocalPlayer p, SpellDef d) {
        // A null player counts as not holding the book.
        return p != null && BookOfSpellsItem.teaches(p, d.chapter());
    }

    /**
     * A spell is sealed unless the player holds the book that teaches it or already knows it.
     */
    static boolean sealed(LocalPlayer p, SpellDef d) {
        return !teaches(p, d) && !Mystic.knows(p, d.id());
    }

    /**
     * The opened leaf's choosable lines.
     */
    static List<Action> actions(LocalPlayer p, String spell, int tier) {
        // Order is fixed: PRACTICE first, CAST_TIER only when castTierShown, PIN last. The list
        // therefore has 2 or 3 entries, or none for an unknown spell or a null player, and the
        // view's cursor indexes it in that order.
        List<Action> out = new ArrayList<>(3);
        SpellDef d = SpellRegistry.get(spell);
        if (d == null || p == null) return out;
        // Practice is tracked per spell and tier, so the label flips to stop only for the exact
        // tier being practised.
        String key = SpellTiers.key(d.id(), tier);
        boolean practising = key.equals(MysticClient.practicing);
        // Enabled when the held book teaches the spell and this tier is unlocked, or while
        // practising, so a running practice can always be stopped.
        out.add(new Action(ActionKind.PRACTICE,
                Component.translatable(practising ? "gui.melmelix.grimoire.stop_practice"
                        : "gui.melmelix.grimoire.practice"),
                (teaches(p, d) && Mystic.tierUnlocked(p, d.id(), tier)) || practising));
        if (castTierShown(p, d.id())) {
            boolean known = Mystic.knowsTier(p, d.id(), tier);
            // now is true when this known tier is already the one being cast. The choice is then
            // disabled, as it also is for a tier not yet known.
            boolean now = known && Mystic.tier(p, d.id()) == tier;
            out.add(new Action(ActionKind.CAST_TIER,
                    Component.translatable(now ? "gui.melmelix.grimoire.casting_tier"
                            : "gui.melmelix.grimoire.cast_tier"),
                    known && !now));
        }
        // Pinning is per spell, not per tier.
        out.add(new Action(ActionKind.PIN,
                Component.translatable(d.id().equals(MysticClient.pinned)
                        ? "gui.melmelix.grimoire.unpin"
                        : "gui.melmelix.grimoire.pin"), true));
        return out;
    }

    /**
     * The cast-tier choice is shown only for spells with more than one tier that the player knows.
     */
    static boolean castTierShown(LocalPlayer p, String spell) {
        // A spell with only one tier or an unknown spell has no tier to switch between.
        return p != null && SpellTiers.max(spell) >= 2 && Mystic.knows(p, spell);
    }

    /**
     * How many of the given spells the player knows.
     */
    static int learnedIn(LocalPlayer p, List<SpellDef> spells) {
        // Each entry is checked separately, so a spell listed twice is counted twice.
        int n = 0;
        for (SpellDef d : spells) if (Mystic.knows(p, d.id())) n++;
        return n;
    }

    /**
     * Paint one page of the open book. The left page uses the paper sheet mirrored.
     */
    static void draw(GuiGraphics g, Font font, SpellbookClient.View v, boolean left, boolean paper) {
        if (paper) {
            if (left) {
                // A negative region width with u starting at W samples the sheet right to left,
                // mirroring the paper for the left page.
                g.blit(SHEET, 0, 0, W, H, (float) W, 0f, -W, H, 256, 256);
            } else {
                g.blit(SHEET, 0, 0, W, H, 0f, 0f, W, H, 256, 256);
            }
        }
        LocalPlayer p = Minecraft.getInstance().player;
        // The paper is drawn before this check, so a missing player or view leaves a blank page
        // without a folio.
        if (p == null || v == null) return;
        switch (v.mode()) {
            case 0 -> {
                if (left) titleLeaf(g, font, p);
                else indexLeaf(g, font, p, v);
            }
            case 1 -> {
                SpellCategories.Category c = SpellbookClient.category(v.cat());
                // A missing category leaves the switch with only paper, but the folio is still
                // drawn.
                if (c == null) break;
                if (left) categoryLeaf(g, font, p, c);
                else spellsLeaf(g, font, p, c, v);
            }
            default -> {
                SpellDef d = SpellRegistry.get(v.spell());
                if (d == null) break;
                if (left) spellLeaf(g, font, p, d, v.tier());
                else textLeaf(g, font, p, d, v);
            }
        }
        // The folio is drawn for every mode once the page content is done.
        folio(g, font, v, left);
    }

    private static void folio(GuiGraphics g, Font font, SpellbookClient.View v, boolean left) {
        // The right page shows one more than the left: a folio of 4 gives 4 on the left and 5 on
        // the right.
        int n = v.folio() + (left ? 0 : 1);
        String s = String.valueOf(n);
        int w = font.width(s);
        int cx = W / 2;
        int y = H - 16;
        g.drawString(font, s, cx - w / 2, y, SEAL, false);
        // Short rules 8 px long, 4 px away from the number on each side.
        g.fill(cx - w / 2 - 12, y + 3, cx - w / 2 - 4, y + 4, 0x70A8661A);
        g.fill(cx + w / 2 + 4, y + 3, cx + w / 2 + 12, y + 4, 0x70A8661A);
    }

    // ---------- layout helpers ----------

    private static void centred(GuiGraphics g, Font font, Component c, int y, int color) {
        // Clamping the width to CW makes overlong text start at the margin, where fit has already
        // cut it to CW.
        g.drawString(font, fit(font, c, CW), M + (CW - Math.min(CW, font.width(c))) / 2, y, color, false);
    }

    private static FormattedCharSequence fit(Font font, Component c, int w) {
        if (font.width(c) <= w) return c.getVisualOrderText();
        // Cuts the plain string to w minus the width of "..." and appends "...", so the result
        // fits in w. Styling is lost because the cut is rebuilt as a literal.
        String cut = font.plainSubstrByWidth(c.getString(), w - font.width("...")) + "...";
        return Component.literal(cut).getVisualOrderText();
    }

    private static int heading(GuiGraphics g, Font font, Component c, int y) {
        centred(g, font, c, y, GILT);
        // The ornament rule sits 11 px below the title and is split around a diamond at the page
        // centre. The returned y is the start of content below it, so heading(..., 13) returns 30.
        int ry = y + 11;
        g.fill(M + 10, ry, W / 2 - 5, ry + 1, 0x90A8661A);
        g.fill(W / 2 + 6, ry, W - M - 10, ry + 1, 0x90A8661A);
        diamond(g, W / 2, ry, GILT_HI, true);
        return ry + 6;
    }

    private static int paragraph(GuiGraphics g, Font font, Component text, int x, int y, int w, int maxY, int color) {
        List<FormattedCharSequence> lines = font.split(text, w);
        for (int i = 0; i < lines.size(); i++) {
            // Stops before any line whose 9-px height would pass maxY. It writes "..."
            // right-aligned on the previous line's row, and returns the y after the last line
            // drawn.
            if (y + 9 > maxY) {
                g.drawString(font, "...", x + w - font.width("..."), y - 9, color, false);
                break;
            }
            g.drawString(font, lines.get(i), x, y, color, false);
            y += 9;
        }
        return y;
    }

    // ---------- verso: the title leaf ----------

    private static void titleLeaf(GuiGraphics g, Font font, LocalPlayer p) {
        int y = heading(g, font, Component.translatable("gui.melmelix.grimoire.title"), 13);
        art(g, ART_GENERIC, (W - ART_W) / 2, y + 2, 0xFFFFFFFF);
        y += ART_H + 8;
        // The intro may run only to H − 76 = 120, leaving room for the learned count and the key
        // legend.
        y = paragraph(g, font, Component.translatable("spellbook.melmelix.intro"),
                M, y, CW, H - 76, INK);

        List<SpellDef> all = SpellRegistry.all();
        centred(g, font, Component.translatable("spellbook.melmelix.learned_count",
                learnedIn(p, all), all.size()), y + 4, GILT);

        // Key legend at the foot of the page.
        int ky = H - 22 - 4 * 9;
        g.fill(M + 4, ky - 4, W - M - 4, ky - 3, 0x50A8661A);
        String[][] rows = {
                {SpellbookClient.keyName(SpellbookClient.KEY_UP) + " / "
                        + SpellbookClient.keyName(SpellbookClient.KEY_DOWN),
                        "spellbook.melmelix.key.choose"},
                {SpellbookClient.keyName(SpellbookClient.KEY_SELECT),
                        "spellbook.melmelix.key.open"},
                {SpellbookClient.keyName(SpellbookClient.KEY_LEFT) + " / "
                        + SpellbookClient.keyName(SpellbookClient.KEY_RIGHT),
                        "spellbook.melmelix.key.turn"},
                {SpellbookClient.keyName(SpellbookClient.KEY_BACK),
                        "spellbook.melmelix.key.back"}
        };
        for (String[] r : rows) {
            Component what = Component.translatable(r[1]);
            int ww = font.width(what);
            // The key names are cut to leave room for the right-aligned action text plus a 6-px
            // gap.
            g.drawString(font, font.plainSubstrByWidth(r[0], CW - ww - 6), M, ky, GILT, false);
            g.drawString(font, what, M + CW - ww, ky, INK_SOFT, false);
            ky += 9;
        }
    }

    // ---------- recto: the index leaf ----------

    private static void indexLeaf(GuiGraphics g, Font font, LocalPlayer p, SpellbookClient.View v) {
        int y = heading(g, font, Component.translatable("spellbook.melmelix.contents"), 13);
        List<SpellCategories.Category> cats = SpellCategories.listed();
        // Scrolls so the cursor row stays near the middle of the seven visible entries.
        int first = window(v.cursor(), cats.size(), CAT_ROWS);
        int end = Math.min(cats.size(), first + CAT_ROWS);
        for (int i = first; i < end; i++) {
            SpellCategories.Category c = cats.get(i);
            boolean sel = i == v.cursor();
            if (sel) cursor(g, y - 1, CAT_ROW - 1);
            // Icon cell is column icon × 16 on the sheet's row at v = 220.
            g.blit(SHEET, M + 5, y, c.icon() * 16f, 220f, 16, 16, 256, 256);
            g.drawString(font, fit(font, c.title(), CW - 28), M + 26, y,
                    sel ? GILT : INK, false);
            List<SpellDef> spells = SpellCategories.spells(c);
            g.drawString(font, Component.translatable("spellbook.melmelix.learned_of",
                    learnedIn(p, spells), spells.size()), M + 26, y + 9, INK_SOFT, false);
            y += CAT_ROW;
        }
        more(g, font, first > 0, end < cats.size());
        // The note goes 3 px below the list but no higher than H − 45 = 151. It is drawn only if
        // three 9-px lines fit above H − 18 = 178, which just holds at 151 and fails when a longer
        // list pushes it lower.
        int noteY = Math.max(y + 3, H - 45);
        if (noteY + 27 <= H - 18) {
            paragraph(g, font, Component.translatable("gui.melmelix.grimoire.disperse_note"),
                    M, noteY, CW, H - 18, SEAL);
        }
    }

    // ---------- verso: a category page ----------

    private static void categoryLeaf(GuiGraphics g, Font font, LocalPlayer p, SpellCategories.Category c) {
        int y = heading(g, font, c.title(), 13);
        // The 16-px icon is drawn 3× as 48 px and centred: (160 − 48) / 2 = 56. The frame around
        // it is 64×60, starting 8 px left and 6 px above.
        int ex = (W - 48) / 2;
        int ey = y + 6;
        frame(g, ex - 8, ey - 6, 64, 60, GILT);
        // Push and pop keep the 3× scale from leaking into later drawing.
        g.pose().pushPose();
        g.pose().translate(ex, ey, 0);
        g.pose().scale(3.0f, 3.0f, 1.0f);
        g.blit(SHEET, 0, 0, c.icon() * 16f, 220f, 16, 16, 256, 256);
        g.pose().popPose();
        y = ey + 62;
        // The description runs to H − 39 = 157; the count line follows 5 px below it but never
        // lower than H − 31 = 165.
        y = paragraph(g, font, c.description(), M, y, CW, H - 39, INK);
        List<SpellDef> spells = SpellCategories.spells(c);
        centred(g, font, Component.translatable("spellbook.melmelix.learned_of",
                learnedIn(p, spells), spells.size()), Math.min(y + 5, H - 31), GILT);
    }

    // ---------- recto: the spells in one category ----------

    private static void spellsLeaf(GuiGraphics g, Font font, LocalPlayer p, SpellCategories.Category c,
                                   SpellbookClient.View v) {
        int y = heading(g, font, Component.translatable("spellbook.melmelix.incantations"), 13);
        List<SpellDef> spells = SpellCategories.spells(c);
        // Six visible rows of 25 px, windowed around the cursor like the index.
        int first = window(v.cursor(), spells.size(), SPELL_ROWS);
        int end = Math.min(spells.size(), first + SPELL_ROWS);
        for (int i = first; i < end; i++) {
            SpellDef d = spells.get(i);
            boolean sel = i == v.cursor();
            boolean sealed = sealed(p, d);
            boolean known = Mystic.knows(p, d.id());
            if (sel) cursor(g, y - 2, SPELL_ROW - 1);

            // Filled diamond for a known spell, outline otherwise.
            diamond(g, M + 9, y + 4, known ? GILT_HI : INK_SOFT, known);

            // A sealed spell hides its name behind the sealed title.
            Component name = sealed ? Component.translatable("gui.melmelix.grimoire.sealed")
                    : d.displayName();
            g.drawString(font, fit(font, name, CW - 18), M + 16, y,
                    sealed ? SEAL : sel ? GILT : INK, false);

            // Shows the combo of the armed tier, treating any armed tier below 1 as tier 1. A
            // sealed spell draws the fixed cell at u 0, v 28 for every glyph instead of its real
            // gestures.
            int[] combo = SpellbookClient.combo(p, d.id(),
                    Math.max(1, Mystic.armedTier(p, d.id())));
            for (int k = 0; k < combo.length; k++) {
                g.blit(CastingHud.SHEET, M + 16 + k * 13, y + 10,
                        sealed ? 0f : combo[k] * 12f, sealed ? 28f : 16f, 12, 12, 64, 64);
            }

            // Tier numerals, right-aligned; the tier being cast is boxed.
            int tiers = SpellTiers.max(d.id());
            if (tiers > 1 && !sealed) {
                // A tier is boxed only once the highest known tier is at least 2; otherwise cast
                // is 0, which matches no numeral.
                int cast = Mystic.highestTier(p, d.id()) >= 2 ? Mystic.tier(p, d.id()) : 0;
                int tx = W - M - 4;
                for (int t = tiers; t >= 1; t--) {
                    String r = ROMAN[Math.min(ROMAN.length - 1, t - 1)];
                    tx -= font.width(r);
                    g.drawString(font, r, tx, y + 12,
                            t == cast ? EMBER : Mystic.knowsTier(p, d.id(), t) ? GILT : SEAL, false);
                    if (t == cast) box(g, tx - 2, y + 10, font.width(r) + 3, 11, EMBER);
                    tx -= 5;
                }
            }
            y += SPELL_ROW;
        }
        more(g, font, first > 0, end < spells.size());
    }

    // ---------- verso: the spell page ----------

    private static void spellLeaf(GuiGraphics g, Font font, LocalPlayer p, SpellDef d, int tierIn) {
        boolean sealed = sealed(p, d);
        int tiers = SpellTiers.max(d.id());
        // Clamps the requested tier to 1..tiers: a request of 0 becomes 1, and a request of 9 on a
        // 3-tier spell becomes 3.
        int tier = Math.max(1, Math.min(tiers, tierIn));
        SpellTiers.TierDef td = SpellTiers.def(d.id(), tier);
        boolean known = Mystic.knowsTier(p, d.id(), tier);
        // Tier I is never locked.
        boolean locked = !sealed && tier > 1 && !Mystic.tierUnlocked(p, d.id(), tier);

        Component name = sealed ? Component.translatable("gui.melmelix.grimoire.sealed")
                : td.displayName();
        int y = heading(g, font, name, 13);
        Component kind = d.kindName();
        if (tiers > 1 && !sealed) {
            // The kind line leaves room for the tier band on the right.
            g.drawString(font, fit(font, kind, CW - tiers * 18 - 4), M, y + 1, INK_SOFT, false);
            int cast = Mystic.highestTier(p, d.id()) >= 2 ? Mystic.tier(p, d.id()) : 0;
            for (int t = 1; t <= tiers; t++) {
                // Cells are right-aligned: the highest tier sits at W − M − 18 = 133, and lower
                // tiers step 18 px to the left.
                int tx = W - M - (tiers - t + 1) * 18;
                int ty = y - 1;
                boolean open = t == tier;
                boolean has = Mystic.knowsTier(p, d.id(), t);
                boolean can = Mystic.tierUnlocked(p, d.id(), t);
                int edge = open ? GILT_HI : can ? GILT : SEAL;
                // The open tier gets a stronger fill and edge. The edge colour shows whether a
                // tier is unlocked, and the numeral colour whether it is known.
                g.fill(tx, ty, tx + 17, ty + 11, open ? 0x50D99A2E : 0x18B0731C);
                box(g, tx, ty, 17, 11, edge);
                String r = ROMAN[Math.min(ROMAN.length - 1, t - 1)];
                // Centres the numeral in the 17-px cell, nudged one pixel right.
                g.drawString(font, r, tx + (17 - font.width(r)) / 2 + 1, ty + 2,
                        has ? INK : SEAL, false);
                // Ember mark on the tier currently cast.
                if (t == cast) {
                    g.fill(tx + 13, ty + 2, tx + 15, ty + 4, EMBER);
                    g.fill(tx + 14, ty + 1, tx + 15, ty + 2, 0xFFF07A1C);
                }
                // Underline tiers whose short combo is unlocked.
                if (has && Mystic.shortUnlocked(p, d.id(), t)) {
                    g.fill(tx + 7, ty + 12, tx + 10, ty + 13, GILT_HI);
                }
            }
        } else {
            centred(g, font, kind, y + 1, INK_SOFT);
        }
        // Leaves less space under the kind line when the combo wraps to two glyph rows (13 instead
        // of 16).
        y += glyphRows(SpellbookClient.fullCombo(d.id(), tier).length) > 1 ? 13 : 16;

        // Spell art in a gilt frame; sealed or locked tiers show the sealed picture.
        int ax = (W - ART_W) / 2;
        frame(g, ax - 5, y - 1, ART_W + 10, ART_H + 6, (!sealed && !locked) ? GILT : SEAL);
        // Same lookup order as artSlot, except sealed spells and locked tiers always show the
        // sealed cell.
        Integer slot = (sealed || locked) ? Integer.valueOf(ART_SEALED) : ART_SLOT.get(td.nameKey());
        if (slot == null) slot = ART_SLOT.get(d.id());
        art(g, slot == null ? ART_GENERIC : slot, ax, y + 2, 0xFFFFFFFF);
        boolean study = tier > 1 && !known;

        int[] combo = SpellbookClient.fullCombo(d.id(), tier);
        y += ART_H + (glyphRows(combo.length) > 1 ? 6 : 10);
        boolean hide = sealed || locked;
        // idle marks a known tier of a multi-tier spell that is not the armed one; its glyphs are
        // dimmed and the text says it is inactive.
        boolean idle = known && tiers > 1 && Mystic.armedTier(p, d.id()) != tier;
        y = gestures(g, font, combo, hide, idle, y);
        // Priority is hidden, then study, then idle, then the plain gesture sequence.
        Component seq = hide ? Component.literal("? ? ?")
                : study ? Component.translatable("gui.melmelix.grimoire.study",
                        Gesture.sequence(combo))
                : idle ? Component.translatable("spellbook.melmelix.tier_inactive")
                : Component.literal(Gesture.sequence(combo));
        y = textBlock(g, font, seq, y, idle ? SEAL : INK_SOFT);
        // The short combo appears only for a visible, known, active tier, and only when shortCombo
        // returns one.
        if (!hide && known && !idle) {
            int[] quick = SpellbookClient.shortCombo(p, d.id(), tier);
            if (quick != null) {
                y = textBlock(g, font, Component.translatable("spellbook.melmelix.short_combo",
                        Gesture.sequence(quick)), y, EMBER);
            }
        }

        // The stats block starts 3 px below the gesture text but no higher than H − 58 = 138.
        int sy = Math.max(y + 3, H - 58);
        g.fill(M + 4, sy - 3, W - M - 4, sy - 2, 0x50A8661A);
        g.drawString(font, Component.translatable("gui.melmelix.grimoire.cost",
                Math.round(td.energyCost())), M, sy, INK_SOFT, false);
        float cd = (float) td.cooldownSeconds().getAsDouble();
        Component cdText = Component.translatable("gui.melmelix.grimoire.cooldown",
                cd == Math.round(cd) ? String.valueOf(Math.round(cd)) : String.format("%.1f", cd));
        g.drawString(font, cdText, W - M - font.width(cdText), sy, INK_SOFT, false);

        // Mastery: the cast count, or progress toward the next unlock.
        sy += 11;
        mastery(g, font, p, d, tier, tiers, sealed, locked, known, sy);

        sy += 12;
        Component status = known ? Component.translatable("gui.melmelix.grimoire.learned")
                : sealed ? Component.translatable("gui.melmelix.grimoire.needs_book")
                : locked ? Component.translatable("spellbook.melmelix.locked")
                : Component.translatable("gui.melmelix.grimoire.unlearned");
        g.drawString(font, status, M, sy, known ? GILT : INK_SOFT, false);
        // The remaining cooldown is in game ticks, and (left + 19) / 20 rounds up to whole
        // seconds: 21 ticks show 2, 20 ticks show 1.
        int left = Mystic.cooldownLeft(p, d.id(), tier);
        if (left > 0) {
            Component c = Component.translatable("gui.melmelix.grimoire.cooling", (left + 19) / 20);
            g.drawString(font, c, W - M - font.width(c), sy, HEAT, false);
        }
    }

    /** The mastery line with its progress bar. */
    private static void mastery(GuiGraphics g, Font font, LocalPlayer p, SpellDef d, int tier, int tiers,
                                boolean sealed, boolean locked, boolean known, int y) {
        // A sealed spell gets no mastery line at all.
        if (sealed) return;
        int need;
        int have;
        // For a locked tier, progress is mastery of the tier below measured against this tier's
        // requirement.
        if (locked) {
            need = SpellTiers.def(d.id(), tier).needed();
            have = Mystic.mastery(p, d.id(), tier - 1);
        } else {
            have = Mystic.mastery(p, d.id(), tier);
            // Otherwise progress is measured toward the next tier while one exists and is still
            // locked. need 0 means only the plain mastery count is shown.
            need = tier < tiers && !Mystic.tierUnlocked(p, d.id(), tier + 1)
                    ? SpellTiers.def(d.id(), tier + 1).needed() : 0;
            // With no tier left to unlock, show progress toward the short combo instead.
            int quick = SpellbookClient.shortComboNeeded(d.id(), tier);
            // Short-combo progress counts casts of this tier, not mastery.
            if (need <= 0 && quick > 0 && !Mystic.shortUnlocked(p, d.id(), tier)) {
                have = Mystic.casts(p, d.id(), tier);
                need = quick;
            }
        }
        Component label = need > 0
                ? Component.translatable("gui.melmelix.grimoire.tier_progress", Math.min(have, need), need)
                : Component.translatable("spellbook.melmelix.mastery", have);
        g.drawString(font, label, M, y, known || locked ? INK_SOFT : SEAL, false);

        // The bar fills the rest of the line.
        int bx = M + font.width(label) + 6;
        int bw = (W - M) - bx;
        if (bw < 16) return;
        g.fill(bx, y + 2, bx + bw, y + 6, 0x40A8661A);
        box(g, bx - 1, y + 1, bw + 2, 6, GILT);
        // Fill is proportional: with bw 60, have 3 and need 10 it is round(18) = 18 px. need 0
        // fills the whole bar.
        int fill = need > 0 ? Math.round(bw * Math.min(1f, (float) have / need)) : bw;
        if (fill > 0) {
            g.fill(bx, y + 2, bx + fill, y + 6, EMBER);
            g.fill(bx, y + 2, bx + fill, y + 3, 0xFFF07A1C);
        }
    }

    /** Five or more gestures wrap onto two rows. */
    static int glyphRows(int n) {
        return n >= 5 ? 2 : 1;
    }

    private static int gestures(GuiGraphics g, Font font, int[] combo, boolean hide, int y) {
        return gestures(g, font, combo, hide, false, y);
    }

    /**
     * Centred text. Text too wide for the page is scaled down to fit, or, if that would go
     * below 0.67, wrapped at 75% scale.
     */
    static int textBlock(GuiGraphics g, Font font, Component c, int y, int color) {
        // Text that fits is centred at full size and advances y by 10.
        int w = font.width(c);
        if (w <= CW) {
            centred(g, font, c, y, color);
            return y + 10;
        }
        // When text is slightly too wide it is shrunk onto one line, for example w = 170 gives
        // 0.835. Below 0.67 it is wrapped at 0.75 instead: w = 300 gives 0.473, so lines are split
        // at floor(142 / 0.75) = 189 unscaled px.
        float fit = (float) CW / w;
        float s = fit >= 0.67f ? fit : 0.75f;
        List<FormattedCharSequence> lines = fit >= 0.67f
                ? List.of(c.getVisualOrderText())
                : font.split(c, (int) Math.floor(CW / s));
        // Line step at the chosen scale: ceil(9 × 0.75) + 1 = 8 at 0.75.
        int step = (int) Math.ceil(9 * s) + 1;
        for (FormattedCharSequence line : lines) {
            g.pose().pushPose();
            // Each line is translated to the page centre and drawn at minus half its width in
            // scaled space, so it stays centred after scaling.
            g.pose().translate(W / 2f, y, 0f);
            g.pose().scale(s, s, 1f);
            g.drawString(font, line, -font.width(line) / 2, 0, color, false);
            g.pose().popPose();
            y += step;
        }
        return y;
    }

    /** @param dim draw the glyphs faded, for a tier that is not armed. */
    private static int gestures(GuiGraphics g, Font font, int[] combo, boolean hide, boolean dim, int y) {
        // Four gestures make one row of 18-px glyphs, while six make two rows of three 12-px
        // glyphs. Both layouts use a 10-px gap between glyphs.
        int rows = glyphRows(combo.length);
        int perRow = (combo.length + rows - 1) / rows;
        int gw = rows > 1 ? 12 : 18;
        int gap = 10;
        int rowGap = 3;
        // Scale from the 12-px sheet cell, which is 1.5 for 18-px glyphs.
        float gs = gw / 12f;
        for (int i = 0; i < combo.length; i++) {
            int row = i / perRow;
            int col = i % perRow;
            int inRow = Math.min(perRow, combo.length - row * perRow);
            // Each row is centred on its own: four 18-px glyphs span 4 × 18 + 3 × 10 = 102 px,
            // giving gx = 29.
            int total = inRow * gw + (inRow - 1) * gap;
            int gx = (W - total) / 2;
            int gy = y + (rows > 1 ? row * (gw + rowGap) : (18 - gw) / 2);
            int cx = gx + col * (gw + gap);
            // A wrapped row starts with an arrow left of its first glyph, continuing from the row
            // above.
            if (row > 0 && col == 0) {
                // Arrow at the start of a wrapped row.
                int ax = cx - gap / 2 - 2;
                int ay = gy + gw / 2;
                g.fill(ax - 1, ay, ax + 4, ay + 1, dim ? SEAL : GILT);
                g.fill(ax + 2, ay - 1, ax + 3, ay + 2, dim ? SEAL : GILT);
            }
            // A faint backing square one pixel larger than the glyph on every side.
            g.fill(cx - 1, gy - 1, cx + gw + 1, gy + gw + 1, 0x40B0731C);
            g.pose().pushPose();
            g.pose().translate(cx, gy, 0);
            g.pose().scale(gs, gs, 1.0f);
            // Hidden glyphs use cell u 0; hidden or dimmed glyphs come from the sheet row at v 28
            // rather than 16.
            g.blit(CastingHud.SHEET, 0, 0, hide ? 0f : combo[i] * 12f, (hide || dim) ? 28f : 16f, 12, 12, 64, 64);
            g.pose().popPose();
            // An arrow follows every glyph but the last, including the last glyph of a wrapped
            // row.
            if (i != combo.length - 1) {
                int ax = cx + gw + gap / 2 - 2;
                int ay = gy + gw / 2;
                g.fill(ax - 1, ay, ax + 4, ay + 1, dim ? SEAL : GILT);
                g.fill(ax + 2, ay - 1, ax + 3, ay + 2, dim ? SEAL : GILT);
            }
        }
        // Two rows return y + 2 × 12 + 3 + 1 = y + 28; one row returns y + 21.
        return rows > 1 ? y + rows * gw + (rows - 1) * rowGap + 1 : y + 21;
    }

    // ---------- recto: the spell's text and the choices ----------

    private static void textLeaf(GuiGraphics g, Font font, LocalPlayer p, SpellDef d, SpellbookClient.View v) {
        boolean sealed = sealed(p, d);
        int tiers = SpellTiers.max(d.id());
        int tier = Math.max(1, Math.min(tiers, v.tier()));
        SpellTiers.TierDef td = SpellTiers.def(d.id(), tier);
        boolean locked = !sealed && tier > 1 && !Mystic.tierUnlocked(p, d.id(), tier);
        // need and have matter only above tier I, where unlocking depends on mastery of the tier
        // below.
        int need = tier > 1 ? td.needed() : 0;
        int have = tier > 1 ? Mystic.mastery(p, d.id(), tier - 1) : 0;
        // A locked tier whose lower tier is known states how much more mastery it needs, at least
        // 1.
        Component text = sealed
                ? Component.translatable("gui.melmelix.grimoire.sealed_desc")
                : locked
                ? (Mystic.knowsTier(p, d.id(), tier - 1)
                        ? Component.translatable("gui.melmelix.grimoire.tier_locked",
                                SpellTiers.def(d.id(), tier - 1).displayName(),
                                Math.max(1, need - have))
                        // The tier below isn't known either.
                        : Component.translatable("gui.melmelix.grimoire.tier_locked_far",
                                SpellTiers.def(d.id(), tier - 1).displayName()))
                : td.description();

        List<Action> actions = actions(p, d.id(), tier);
        // The choices sit just above the folio: ay = 196 − 18 − n × 12 − 2, which is 140 for three
        // actions and 152 for two.
        int ay = H - 18 - actions.size() * ACTION_ROW - 2;
        diamond(g, M + 2, 16, GILT_HI, true);
        // The text scrolls in the space between the top ornament and 6 px above the choices.
        scrolled(g, font, text, M + 7, 12, CW - 7, ay - 6, v);
        // On this page the view's cursor indexes the actions list, in the order actions builds it.
        choices(g, font, actions, v.cursor(), ay);
    }

    /** The choices at the foot of the page. */
    private static void choices(GuiGraphics g, Font font, List<Action> actions, int cursor, int y) {
        g.fill(M + 4, y - 4, W - M - 4, y - 3, 0x50A8661A);
        for (int i = 0; i < actions.size(); i++) {
            Action a = actions.get(i);
            boolean sel = i == cursor;
            if (sel) cursor(g, y - 2, ACTION_ROW - 1);
            // All buttons share one fixed box 126 px wide, and labels are cut to 6 px less than
            // that.
            int bx = 21;
            int bw = 126;
            box(g, bx, y - 1, bw, ACTION_ROW - 1,
                    !a.enabled() ? 0x50908070 : sel ? GILT_HI : 0x90A8661A);
            int c = !a.enabled() ? SEAL : sel ? HEAT : INK;
            g.drawString(font, fit(font, a.label(), bw - 6),
                    bx + (bw - Math.min(bw - 6, font.width(a.label()))) / 2, y + 1, c, false);
            y += ACTION_ROW;
        }
    }

    /**
     * Text longer than the space scrolls itself: it holds at the top, steps down one line at a
     * time, holds at the bottom, then jumps back to the top.
     */
    private static void scrolled(GuiGraphics g, Font font, Component text, int x, int y, int w,
                                 int maxY, SpellbookClient.View v) {
        List<FormattedCharSequence> lines = font.split(text, w);
        // Visible 9-px lines, at least one even when maxY is above y.
        int rows = Math.max(1, (maxY - y) / 9);
        int first = 0;
        if (lines.size() > rows) {
            int extra = lines.size() - rows;
            int hold = 70;
            int step = 26;
            int cycle = 2 * hold + extra * step;
            // floorMod keeps t in 0..cycle − 1 even if the age difference is negative.
            int t = Math.floorMod(SpellbookClient.age - SpellbookClient.viewSince(), cycle);
            first = t < hold ? 0 : Math.min(extra, (t - hold) / step + 1);
            // Small arrows show that lines are hidden above or below.
            if (first > 0) for (int k = 0; k < 3; k++) g.fill(W - M - 6 + k, y + 2 - k, W - M - 1 - k, y + 3 - k, INK_SOFT);
            if (first < extra) for (int k = 0; k < 3; k++) g.fill(W - M - 6 + k, maxY - 3 + k, W - M - 1 - k, maxY - 2 + k, INK_SOFT);
        }
        for (int i = first; i < Math.min(lines.size(), first + rows); i++) {
            g.drawString(font, lines.get(i), x, y, INK, false);
            y += 9;
        }
    }

    // ---------- shared bits ----------

    /** First row of a centred window over {@code size} entries holding {@code rows} at a time. */
    static int window(int cursor, int size, int rows) {
        // Example: size 10, rows 6, cursor 7 gives min(4, 7 − 3) = 4, so rows 4..9. Cursor 0
        // clamps to 0, and cursor 9 clamps to 4.
        if (size <= rows) return 0;
        return Math.max(0, Math.min(size - rows, cursor - rows / 2));
    }

    private static void cursor(GuiGraphics g, int y, int h) {
        g.fill(M + 1, y, W - M - 1, y + h, 0x30D68C24);
        g.fill(M + 1, y, M + 2, y + h, GILT_HI);
        g.fill(W - M - 2, y, W - M - 1, y + h, 0x80D68C24);
        // Small caret at the left edge.
        int my = y + h / 2;
        // Three columns shrinking by one pixel top and bottom form a small caret pointing right.
        for (int k = 0; k < 3; k++) g.fill(M + 3 + k, my - 2 + k, M + 4 + k, my + 3 - k, HEAT);
    }

    /** Arrows at the edge mean there is more above or below the visible rows. */
    private static void more(GuiGraphics g, Font font, boolean up, boolean down) {
        // The arrows sit just under the heading rule and just above the folio.
        if (up) for (int k = 0; k < 3; k++) g.fill(W - M - 6 + k, 21 - k, W - M - 1 - k, 22 - k, INK_SOFT);
        if (down) for (int k = 0; k < 3; k++) g.fill(W - M - 6 + k, H - 21 + k, W - M - 1 - k, H - 20 + k, INK_SOFT);
    }

    private static void art(GuiGraphics g, int slot, int x, int y, int tint) {
        // The tint is not applied.
        g.blit(ART, x, y, (slot % 4) * (float) ART_W, (slot / 4) * (float) ART_H,
                ART_W, ART_H, 256, 256);
    }

    private static void box(GuiGraphics g, int x, int y, int w, int h, int c) {
        // Each edge is inset one pixel at both ends, so the corner pixels stay empty.
        g.fill(x + 1, y, x + w - 1, y + 1, c);
        g.fill(x + 1, y + h - 1, x + w - 1, y + h, c);
        g.fill(x, y + 1, x + 1, y + h - 1, c);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, c);
    }

    /** Corner brackets joined by faint edges. */
    private static void frame(GuiGraphics g, int x, int y, int w, int h, int c) {
        // Keeps the colour's RGB and replaces its alpha with 0x70 for the faint edges.
        int soft = (c & 0xFFFFFF) | 0x70000000;
        g.fill(x + 4, y, x + w - 4, y + 1, soft);
        g.fill(x + 4, y + h - 1, x + w - 4, y + h, soft);
        g.fill(x, y + 4, x + 1, y + h - 4, soft);
        g.fill(x + w - 1, y + 4, x + w, y + h - 4, soft);
        for (int k = 0; k < 4; k++) {
            // Bit 0 of k picks the right side and bit 1 the bottom. Each corner draws a 3-px
            // bracket along both edges, pointing into the frame.
            int sx = (k & 1) == 0 ? x : x + w - 1;
            int sy = (k & 2) == 0 ? y : y + h - 1;
            int dx = (k & 1) == 0 ? 1 : -1;
            int dy = (k & 2) == 0 ? 1 : -1;
            g.fill(Math.min(sx, sx + dx * 2), sy, Math.max(sx, sx + dx * 2) + 1, sy + 1, c);
            g.fill(sx, Math.min(sy, sy + dy * 2), sx + 1, Math.max(sy, sy + dy * 2) + 1, c);
        }
    }

    static void diamond(GuiGraphics g, int cx, int cy, int color, boolean filled) {
        for (int dy = -2; dy <= 2; dy++) {
            // Row widths for dy −2..2 are 0, 1, 2, 1, 0, giving a 5-px diamond. The outline form
            // draws only the two end pixels of each row.
            int w = 2 - Math.abs(dy);
            if (filled) {
                g.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, color);
            } else {
                g.fill(cx - w, cy + dy, cx - w + 1, cy + dy + 1, color);
                g.fill(cx + w, cy + dy, cx + w + 1, cy + dy + 1, color);
            }
        }
    }
}
