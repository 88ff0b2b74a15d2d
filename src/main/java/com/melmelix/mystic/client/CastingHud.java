package com.melmelix.mystic.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.client.AbilityBarLayer;
import com.melmelix.client.ClientState;
import com.melmelix.client.GauntletWheel;
import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.MysticConfig;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellRegistry;
import com.melmelix.mystic.spell.SpellTiers;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Everything the Mystic adds to the screen, as one overlay. Elements:
 * <ul>
 *   <li>sequence strip with the misfire flash</li>
 *   <li>energy line while the ring is up</li>
 *   <li>spell guide above the strip — recognition against the exact combo,
 *       also under practice</li>
 *   <li>cooldown boxes for everything cooling (mirrored from the server's
 *       readyAt map), drawn below the energy line.</li>
 * </ul>
 */
public class CastingHud implements LayeredDraw.Layer {

    static final ResourceLocation SHEET = MelmeLixMod.id("textures/gui/mystic/hud.png");
    static final int SHEET_W = 64, SHEET_H = 64;

    private static final int GOLD = 0xFFFFB13C;
    private static final int AMBER = 0xFFC9782A;
    private static final int PALE = 0xFFFFE9C4;

    static final int ENERGY_UP = 63, ENERGY_W = 60, ENERGY_H = 3;
    static final int SLOT = 16, SLOT_GAP = 4, SLOTS_ABOVE_ENERGY = 27;
    static final ResourceLocation CD_ICONS = MelmeLixMod.id("textures/gui/mystic/cooldown_icons.png");
    static final int CD_W = 18, CD_H = 19, CD_GAP = 2, CD_ROW = 6;
    /** Ticks an expiring box flashes before dismissing. */
    static final int CD_FLASH = 6;

    /** One tracked spell's cooldown box. The spell stays tracked while it is
     *  cooling and for {@link #CD_FLASH} ticks after — then it is gone, never
     *  returning until it is used again. */
    private static final class Cd {
        int total;        // longest remaining seen — 100% of the drain
        int tier;         // shown as a roman numeral
        int slot;         // precomputed icon cell
        long goneAt = -1; // tick it finished cooling; -1 while still cooling
    }

    /** Insertion-ordered, so boxes do not rearrange as cooldowns come and go. */
    private static final Map<String, Cd> CDS = new LinkedHashMap<>();

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.options.hideGui || mc.screen != null) return;

        boolean stance = Mystic.stance(p);
        boolean ring = Mystic.ring(p);
        int t = GestureInputHandler.ticks;
        // A gesture change within the last 30 ticks keeps the strip visible briefly after leaving
        // stance.
        boolean recent = t - GestureInputHandler.lastChange < 30;

        // Mirror the live readyAt map first: the drain denominator is the max
        // cooldown seen since it popped on, so the drain always starts full
        // and empties at the very instant the readyAt entry expires.
        int boxes = MysticConfig.get(MysticConfig.HUD_COOLDOWNS) ? trackCooldowns(p) : 0;

        // Stay hidden unless there are cooldowns, a stance, a recent gesture,
        // or a ring with energy below full.
        if (boxes == 0 && !stance && !recent && !(ring && Mystic.ClientView.energy >= 0
                && Mystic.ClientView.energy < Mystic.ClientView.max - 0.01f)) return;

        int sw = g.guiWidth(), sh = g.guiHeight();
        int cx = sw / 2;

        // The cooldown boxes take the bottom rows and push the energy line up
        // above them. Everything shares the configurable vertical nudge.
        int energyY = sh - 63 - MysticConfig.get(MysticConfig.HUD_Y_OFFSET);
        Font font = mc.font;

        if (boxes > 0) {
            // Ceiling division: 7 boxes with 6 per row gives 2 rows.
            int rows = (boxes + CD_ROW - 1) / CD_ROW;
            // Lifts the energy line by the full height of all rows minus the trailing gap, plus 3
            // pixels of spacing; the boxes then draw from just below the line.
            energyY -= rows * (CD_H + CD_GAP) - CD_GAP + 3;
            drawCooldowns(g, font, p, cx, energyY + ENERGY_H + 3,
                    delta.getGameTimeDeltaPartialTick(false));
        }

        // Energy line while the ring is up.
        if (ring && Mystic.ClientView.energy >= 0) {
            drawEnergy(g, font, cx, energyY);
        }

        // Sequence strip + spell guide only in stance or right after the
        // gesture moved.
        if (!stance && !recent) return;

        int[] seq = GestureInputHandler.sequence();
        boolean resolved = GestureInputHandler.phase == GestureInputHandler.Phase.RESOLVED;
        int since = t - GestureInputHandler.outcomeAt;

        // Misfire shake: a sine wobble of at most two pixels for 8 ticks after a failed outcome.
        int shake = (GestureInputHandler.outcome < 0 && since < 8)
                ? (int) (Math.sin(since * 2.6) * 2) : 0;

        int slotsY = energyY - SLOTS_ABOVE_ENERGY;
        // At least three slots are always drawn so the strip keeps a stable width before any signs
        // are entered.
        int slots = Math.max(3, seq.length);
        int reserved = slots * SLOT + (slots - 1) * SLOT_GAP;
        // Labels sit above the sign row; the guide stacks above the topmost one.
        int top = slotsY;
        if (MysticConfig.get(MysticConfig.HUD_SEQUENCE)) {
            int x0 = cx - reserved / 2 + shake;
            for (int i = 0; i < slots; i++) {
                int x = x0 + i * (SLOT + SLOT_GAP);
                g.blit(SHEET, x, slotsY, 0, 0, SLOT, SLOT, SHEET_W, SHEET_H);
                if (i < seq.length) {
                    // Resolved sequences use the lower icon row of the sheet, live input the upper
                    // one.
                    int row = resolved ? 40 : 16;
                    g.blit(SHEET, x + 2, slotsY + 2, seq[i] * 12, row, 12, 12, SHEET_W, SHEET_H);
                }
                if (GestureInputHandler.outcome < 0 && since < 10) {
                    g.fill(x, slotsY, x + SLOT, slotsY + SLOT,
                            ((int) ((1f - since / 10f) * 90) << 24) | 0x3A1004);
                }
            }
            // While the hand moves, WHICH spell — the tier title, lifted to
            // clear the marks. Silent until a second tier is known.
            Component casts = seq.length > 0 && MysticClient.practicing.isEmpty()
                    ? castsName(p, seq) : null;
            if (casts != null) {
                g.pose().pushPose();
                g.pose().translate(cx, slotsY - 8, 0);
                g.pose().scale(0.75f, 0.75f, 1f);
                g.drawString(font, casts, -font.width(casts) / 2, 0, resolved ? PALE : GOLD, true);
                g.pose().popPose();
                top = slotsY - 8;
            }
            if (stance && seq.length == 0 && !mysticBarShown(p)) {
                // Stance with no signs yet: a faintly pulsing hint, unless the
                // Mystic ability bar is on screen.
                Component label = Component.translatable("hud.melmelix.mystic.stance");
                g.pose().pushPose();
                g.pose().translate(cx, slotsY - 8, 0);
                g.pose().scale(0.75f, 0.75f, 1f);
                g.drawString(font, label, -font.width(label) / 2, 0, (pulse(t) << 24) | 0xFFC060, true);
                g.pose().popPose();
                top = slotsY - 8;
            }
        }

        // With the sequence strip disabled, top stays at slotsY so the guide still sits above
        // where the strip would be.
        drawGuide(g, font, cx, top - 18, seq);
    }

    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI"};

    /**
     * Mirror the live readyAt map into the tracker: adopt entries while they
     * run, grow the fill denominator, and retire them {@link #CD_FLASH} ticks
     * after the server clears them. Returns how many boxes should draw.
     */
    private static int trackCooldowns(LocalPlayer p) {
        long now = p.level().getGameTime();
        Map<String, Long> ready = Mystic.ClientView.readyAt;
        for (Map.Entry<String, Long> en : ready.entrySet()) {
            long left = en.getValue() - now;
            String spell = SpellTiers.baseId(en.getKey());
            // Only registered spells get a box; other entries have no icon.
            if (left <= 0 || SpellRegistry.get(spell) == null) continue;
            Cd cd = CDS.get(en.getKey());
            // An entry already marked gone is replaced rather than revived, so a recast starts
            // with total zero and a fresh tier and icon instead of inheriting the old denominator.
            if (cd == null || cd.goneAt >= 0) {
                cd = new Cd();
                // Clamp to the spell's real ladder so an out-of-range tier
                // never prints an out-of-range roman numeral on its box.
                cd.tier = Math.max(1, Math.min(SpellTiers.max(spell), SpellTiers.tierOf(en.getKey())));
                cd.slot = SpellbookPages.artSlot(
                        SpellTiers.def(spell, cd.tier).nameKey(), spell);
                CDS.put(en.getKey(), cd);
            }
            // The denominator only grows, so the first frame of a new cooldown draws a full drain
            // and it shrinks to zero as readyAt is reached. Capping at 72000 ticks keeps a huge
            // remaining time from overflowing the int cast and flattening the drain of a normal
            // cooldown.
            cd.total = (int) Math.max(cd.total, Math.min(left, 72000));
        }
        Iterator<Map.Entry<String, Cd>> it = CDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Cd> en = it.next();
            Cd cd = en.getValue();
            Long at = ready.get(en.getKey());
            // A missing entry or one at or before now counts as finished, so a server that drops
            // the key and one that leaves a stale timestamp behave the same.
            if (at != null && at > now) continue; // still cooling
            if (cd.goneAt < 0) cd.goneAt = now;   // just finished cooling
            // Keep the fully-lit box for a beat, then dismiss — a box whose
            // timer hit 0 is DONE. Reusing it would make the drain sweep
            // backwards over the next cooldown. It never revives; it
            // re-tracks fresh only when cast again.
            if (now - cd.goneAt >= CD_FLASH || now < cd.goneAt) it.remove();
        }
        return CDS.size();
    }

    /** Boxes in centered rows of up to {@link #CD_ROW}, below the energy line. */
    private static void drawCooldowns(GuiGraphics g, Font font, LocalPlayer p,
                                      int cx, int y, float partial) {
        long now = p.level().getGameTime();
        int n = CDS.size();
        int i = 0;
        for (var en : CDS.entrySet()) {
            int row = i / CD_ROW;
            int inRow = Math.min(CD_ROW, n - row * CD_ROW);
            int rowW = inRow * CD_W + (inRow - 1) * CD_GAP;
            int x = cx - rowW / 2 + (i % CD_ROW) * (CD_W + CD_GAP);
            int by = y + row * (CD_H + CD_GAP);
            Cd cd = en.getValue();
            Long at = Mystic.ClientView.readyAt.get(en.getKey());
            // Gone boxes read as zero left even if a new readyAt appears this frame, because the
            // fresh box only replaces them on the next trackCooldowns pass.
            float left = cd.goneAt < 0 && at != null ? Math.max(0f, at - now - partial) : 0f;
            boolean justGone = cd.goneAt >= 0;

            // Frame: amber while cooling, gold in the last second, pale once done.
            g.fill(x + 1, by + 1, x + CD_W - 1, by + CD_H - 1, 0xD0140A04);
            int frame = justGone ? PALE : left < 20 ? GOLD : AMBER;
            g.fill(x + 1, by, x + CD_W - 1, by + 1, frame);
            g.fill(x + 1, by + CD_H - 1, x + CD_W - 1, by + CD_H, frame);
            g.fill(x, by + 1, x + 1, by + CD_H - 1, frame);
            g.fill(x + CD_W - 1, by + 1, x + CD_W, by + CD_H - 1, frame);
            g.blit(CD_ICONS, x + 1, by + 1, (cd.slot % 4) * 16f, (cd.slot / 4) * 12f,
                    16, 12, SHEET_W, SHEET_H);

            // Drain: shade the top of the icon with the time still left.
            if (!justGone) {
                // Dividing by at least 1 avoids a zero denominator; example: 30 ticks left of a
                // 120 tick total gives round(12 * 0.25) = 3 shaded rows.
                int dark = Math.round(12f * Mth.clamp(left / Math.max(1, cd.total), 0, 1));
                if (dark > 0) {
                    g.fill(x + 1, by + 1, x + CD_W - 1, by + 1 + dark, 0x98080402);
                    // The highlight line is skipped at 12 so the edge does not draw over the full
                    // shade at the very start.
                    if (dark < 12) g.fill(x + 1, by + dark, x + CD_W - 1, by + 1 + dark, 0xC0FFB13C);
                }
            }

            // Timer + tier: minutes when long, whole seconds when short.
            int secs = Mth.ceil(left / 20f);
            // Example: 99 seconds prints "99", while 100 seconds rounds up to "2m" so the label
            // stays short enough for the half-scale box.
            String time = secs >= 100 ? (secs + 59) / 60 + "m" : Integer.toString(secs);
            // The index is clamped so a tier outside 1..6 still picks a numeral instead of
            // throwing.
            String tier = ROMAN[Math.max(0, Math.min(ROMAN.length - 1, cd.tier - 1))];
            g.pose().pushPose();
            g.pose().translate(x + 2, by + CD_H - 5, 0);
            g.pose().scale(0.5f, 0.5f, 1f);
            g.drawString(font, tier, 0, 0, GOLD, false);
            if (!justGone) {
                g.drawString(font, time, 30 - font.width(time), 0, PALE, false);
            }
            g.pose().popPose();

            // Completion flash — a pale pop as the spell comes back.
            if (justGone) {
                float u = Mth.clamp((now - cd.goneAt + partial) / (float) CD_FLASH, 0, 1);
                g.fill(x, by, x + CD_W, by + CD_H, ((int) ((1f - u) * 200) << 24) | 0xFFE9C4);
            }
            i++;
        }
    }

    /** The tier's display name plus its roman numeral. */
    static Component tierName(String spell, int tier) {
        return Component.translatable("hud.melmelix.mystic.tier_name",
                SpellTiers.def(spell, tier).displayName(),
                ROMAN[Math.max(0, Math.min(ROMAN.length - 1, tier - 1))]);
    }

    private static Component castsName(LocalPlayer p, int[] seq) {
        var in = Mystic.incantation(p, seq, seq.length);
        // Returns null when the input matches nothing or only tier 1 is known, so the title stays
        // hidden until there are tiers to tell apart.
        if (in == null || Mystic.highestTier(p, in.spell()) < 2) return null;
        return tierName(in.spell(), in.tier());
    }

    /**
     * True when the ability bar is shown and its selected bar is the Mystic
     * one, so the stance hint does not draw into it.
     */
    private static boolean mysticBarShown(LocalPlayer p) {
        // Any runtime failure while reading the bar state is treated as no bar shown, so the hint
        // draws rather than the overlay failing.
        try {
            if (!AbilityBarLayer.shownNow()) return false;
            List<HeldAbilities.Bar> bars = GauntletWheel.bars(p);
            if (bars.isEmpty()) return false;
            // floorMod keeps a stale or negative selected index within the current list size.
            return bars.get(Math.floorMod(ClientState.bar(), bars.size())).kind()
                    == HeldAbilities.Kind.MYSTIC;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean starts(int[] combo, int[] seq) {
        // A sequence longer than the combo can never be a prefix of it.
        if (seq.length > combo.length) return false;
        for (int i = 0; i < seq.length; i++) if (combo[i] != seq[i]) return false;
        return true;
    }

    private static int pulse(int t) {
        // Alpha oscillates between 90 and 210 with the tick counter.
        return 150 + (int) (Math.sin(t * 0.15) * 60);
    }

    /** The charge line: a thin gradient bar with the live numbers to its right. */
    private static void drawEnergy(GuiGraphics g, Font font, int cx, int y) {
        // A max of at least 1 prevents dividing by zero when the maximum is unset.
        float max = Math.max(1, Mystic.ClientView.max);
        float e = Mth.clamp(Mystic.ClientView.energy, 0, max);
        int x = cx - ENERGY_W / 2;
        g.fill(x - 1, y - 1, x + ENERGY_W + 1, y + ENERGY_H + 1, 0xB0140A04);
        g.fill(x, y, x + ENERGY_W, y + ENERGY_H, 0xFF3A1606);
        int fill = Math.round(ENERGY_W * e / max);
        if (fill > 0) {
            g.fillGradient(x, y, x + fill, y + ENERGY_H, 0xFFFF9A2A, 0xFFD8460C);
            // A one pixel bright cap marks the current fill edge.
            g.fill(x + fill - 1, y, x + fill, y + ENERGY_H, 0xFFFFE6A0);
        }
        String s = (int) Math.floor(e) + "/" + (int) max;
        g.pose().pushPose();
        g.pose().translate(x + ENERGY_W + 4, y + ENERGY_H / 2f - 3, 0);
        g.pose().scale(0.75f, 0.75f, 1f);
        // The readout turns amber below 10 energy.
        g.drawString(font, s, 0, 0, e < 10 ? AMBER : PALE, true);
        g.pose().popPose();
    }

    /** Spell-book recognition: name + tiny icons, matched prefix kept lit. */
    private static void drawGuide(GuiGraphics g, Font font, int cx, int y, int[] seq) {
        String practice = MysticClient.practicing;
        SpellDef def = null;
        boolean practising = !practice.isEmpty();
        if (practising) {
            def = SpellRegistry.get(SpellTiers.baseId(practice));
        } else if (!MysticClient.pinned.isEmpty() && MysticConfig.get(MysticConfig.PRACTICE_GUIDE)) {
            def = SpellRegistry.get(MysticClient.pinned);
        }
        if (def == null) return;

        int[] combo;
        Component spellName;
        if (practising) {
            combo = SpellTiers.studyOf(practice);
            spellName = SpellTiers.def(def.id(), SpellTiers.tierOf(practice)).displayName();
        } else {
            combo = def.combo();
            spellName = def.displayName();
            // Show the armed tier's full combo; switch to the short combo once
            // the input follows it and not the full one.
            var lp = Minecraft.getInstance().player;
            if (lp != null) {
                int armed = Math.max(1, Mystic.armedTier(lp, def.id()));
                combo = SpellTiers.fullCombo(def.id(), armed);
                int[] quick = Mystic.shortUnlocked(lp, def.id(), armed)
                        ? SpellTiers.shortCombo(def.id(), armed) : null;
                // The short combo replaces the full one only when the input fits the short one but
                // has already left the full one.
                if (quick != null && seq.length > 0 && starts(quick, seq)
                        && !starts(combo, seq)) {
                    combo = quick;
                }
                // Name the earned rung only once there are two to distinguish.
                if (SpellTiers.max(def.id()) > 1 && Mystic.highestTier(lp, def.id()) >= 2) {
                    spellName = tierName(def.id(), armed);
                }
            }
        }

        int matched = 0;
        if (seq.length <= combo.length) {
            while (matched < seq.length && seq[matched] == combo[matched]) matched++;
            // Any mismatch dims every icon rather than lighting a partial prefix; input longer
            // than the combo also leaves everything dim.
            if (matched < seq.length) matched = 0; // wrong start: show all dim
        }

        // The name stays at full size; the backdrop spans its measured width
        // plus the combo icons.
        Component title = practising
                ? Component.translatable("hud.melmelix.mystic.practice", spellName)
                : spellName;
        int tw = font.width(title);
        // Each combo icon takes 12 pixels plus a 1 pixel gap, after a 6 pixel space following the
        // title.
        int w = tw + 6 + combo.length * 13;
        int x = cx - w / 2;
        g.fill(x - 4, y - 3, x + w + 4, y + 13, 0x90100804);
        g.fill(x - 4, y - 3, x + w + 4, y - 2, 0xC0A8641C);
        g.drawString(font, title, x, y + 2, practising ? GOLD : 0xFFE0B070, true);

        int gx = x + tw + 6;
        for (int i = 0; i < combo.length; i++) {
            int row = i < matched ? 16 : 28; // lit prefix / dim remainder
            g.blit(SHEET, gx + i * 13, y, combo[i] * 12, row, 12, 12, SHEET_W, SHEET_H);
        }
    }
}
