/*
 * Draws a two-page book screen: spells grouped by chapter on the left page, and the chosen spell's
 * tier tabs, glyph combo, description, cost, cooldown and status on the right page, with three ink
 * buttons below. init flattens the registry into a row list and creates the buttons.
 * refreshButtons clamps tierTab and recomputes the button labels and states. It runs after init,
 * at the start of every render and after each click action, so the buttons follow state that
 * changes elsewhere. Clicks pick a spell or a tier tab, and the wheel moves a ten-row window over
 * the contents. The static lastSpell lets a new screen reopen on the last spell picked.
 */
package com.melmelix.mystic.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.mystic.BookOfSpellsItem;
import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.net.MysticPayloads;
import com.melmelix.mystic.spell.Gesture;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellRegistry;
import com.melmelix.mystic.spell.SpellTiers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/** A real book page: chapters on the left, the chosen spell on the right. */
public class GrimoireScreen extends Screen {
    /**
     * Blitted whole at W by H, with the texture size passed as W and H too.
     */
    private static final ResourceLocation BOOK = MelmeLixMod
            .id("textures/gui/mystic/grimoire.png");
    /**
     * Size of the book in screen pixels; left() and top() centre it on the window.
     */
    private static final int W = 320, H = 200;
    /**
     * LX and RX are the left and right pages' offsets from the book's left edge; TOP is where page
     * text starts below its top edge.
     */
    private static final int LX = 26, RX = 172, TOP = 22;
    /** Inner usable text width of a page. */
    private static final int PAGE_W = 122;
    /** Height of the writable area of a page. */
    private static final int PAGE_H = 150;

    // Ink tones for text drawn onto the parchment.
    private static final int INK = 0xFF2A1A0E;
    private static final int INK_SOFT = 0xFF6B5134;
    private static final int GILT = 0xFFB0731C;
    private static final int GILT_HI = 0xFFD99A2E;
    /**
     * SEAL greys out sealed names, unknown tier numerals and idle glyph arrows.
     */
    private static final int SEAL = 0xFF8C7A64;

    /**
     * Row height of the contents list; render and the click hit test both step by it, so they stay
     * aligned only while both use this value.
     */
    private static final int ROW = 11;

    /**
     * A null spell marks a chapter heading row; render draws it as a title and clicks on it are
     * ignored.
     */
    private record Row(SpellRegistry.Chapter chapter, SpellDef spell) {}

    private final List<Row> rows = new ArrayList<>();
    /**
     * Static, so it outlives the screen and a new grimoire opens on the last spell clicked.
     */
    private static String lastSpell = "eldritch_sword";
    private String selected = lastSpell;
    /**
     * Index of the first visible contents row, kept between 0 and rows.size() minus visibleRows().
     */
    private int scroll;

    /**
     * Created in init; refreshButtons dereferences all three, so it must not run before init.
     */
    private InkButton practice, pin, castTier;
    /** The tier the reader's turned to — defaults to the one they cast. */
    private int tierTab = 1;
    /**
     * Tabs sit TAB_W + 1 apart, leaving a one-pixel gap.
     */
    private static final int TAB_W = 15, TAB_H = 10;

    public GrimoireScreen() {
        super(Component.translatable("item.melmelix.book_of_spells"));
    }

    /**
     * For example, a window 480 wide gives (480 - 320) / 2 = 80.
     */
    private int left() { return (width - W) / 2; }
    private int top() { return (height - H) / 2; }

    @Override
    protected void init() {
        // init can run more than once on one screen (for example on resize), so the list is
        // rebuilt, not appended to.
        rows.clear();
        for (var ch : SpellRegistry.chapters()) {
            rows.add(new Row(ch, null));
            for (String id : ch.spells()) {
                SpellDef d = SpellRegistry.get(id);
                // Ids with no definition are skipped, but the chapter heading row is still added
                // even if all its spells are skipped.
                if (d != null) rows.add(new Row(ch, d));
            }
        }
        // Falls back when the remembered spell no longer resolves, so the right page always has a
        // definition to show.
        if (SpellRegistry.get(selected) == null) selected = "eldritch_sword";

        int x = left() + RX;
        // The button row sits 14 pixels above the foot of the writable page; the cast-tier button
        // goes 17 pixels above that.
        int y = top() + TOP + PAGE_H - 14;
        practice = addRenderableWidget(new InkButton(x, y, 58, 14,
                Component.translatable("gui.melmelix.grimoire.practice"), this::startPractice));
        pin = addRenderableWidget(new InkButton(x + 64, y, 58, 14,
                Component.empty(), this::togglePin));
        // Only shown when the tab's tier can be chosen for casting.
        castTier = addRenderableWidget(new InkButton(x, y - 17, 78, 12,
                Component.empty(), this::toggleCastTier));
        // Every init reopens on the default tab of the selected spell.
        tierTab = defaultTab(selected);
        refreshButtons();
    }

    /**
     * Without a local player nothing is taught, and spells read as sealed unless known.
     */
    private boolean teaches(SpellDef d) {
        var p = Minecraft.getInstance().player;
        return p != null && BookOfSpellsItem.teaches(p, d.chapter());
    }

    /** The tab to open on: the tier you cast, at least tier I. */
    private static int defaultTab(String spell) {
        // The max(1, ...) means any result below 1 still opens tab I.
        return Math.max(1, Mystic.tier(Minecraft.getInstance().player, spell));
    }

    /** The tab you're reading, as a tier key. */
    private String tabKey() {
        // Compared against MysticClient.practicing to tell whether this exact tab is being
        // practised.
        return SpellTiers.key(selected, tierTab);
    }

    private void toggleCastTier() {
        // Refreshing afterwards lets the button show the casting label as soon as the new tier
        // reads back as cast.
        SpellbookClient.selectTier(Minecraft.getInstance().player, selected, tierTab);
        refreshButtons();
    }

    private void refreshButtons() {
        SpellDef d = SpellRegistry.get(selected);
        var lp = Minecraft.getInstance().player;
        // Clamps into 1..max: a three-tier spell with tierTab 5 gives 3, and tierTab 0 gives 1.
        // Since max is applied last, the result is 1 even if the spell reports fewer than one
        // tier.
        tierTab = Math.max(1, Math.min(SpellTiers.max(selected), tierTab));
        boolean practising = d != null && tabKey().equals(MysticClient.practicing);
        // Enabled when the book teaches the chapter and this tier is unlocked, or when this tab is
        // already being practised, so a running practice can always be stopped.
        practice.active = d != null && ((teaches(d)
                && Mystic.tierUnlocked(lp, selected, tierTab)) || practising);

        // Offered only for a tier you know, where the cast tier is shown at all.
        boolean choice = d != null && SpellbookPages.castTierShown(lp, selected)
                && Mystic.knowsTier(lp, selected, tierTab);
        // Hidden buttons neither draw nor take clicks; drawSpell also reads this flag to lay out
        // its text.
        castTier.visible = choice;
        if (choice) {
            boolean now = Mystic.tier(lp, selected) == tierTab;
            // Greyed out when the open tab is already the cast tier, with the label switched to
            // say so.
            castTier.active = !now;
            castTier.setMessage(Component.translatable(now
                    ? "gui.melmelix.grimoire.casting_tier"
                    : "gui.melmelix.grimoire.cast_tier"));
        }
        practice.setMessage(Component.translatable(practising
                ? "gui.melmelix.grimoire.stop_practice"
                : "gui.melmelix.grimoire.practice"));
        // The label follows whether this spell is the pinned one.
        pin.setMessage(Component.translatable(selected.equals(MysticClient.pinned)
                ? "gui.melmelix.grimoire.unpin"
                : "gui.melmelix.grimoire.pin"));
        // Pin has no use without a definition.
        pin.active = d != null;
    }

    private void startPractice() {
        SpellDef d = SpellRegistry.get(selected);
        if (d == null) return;
        // Already practising this tab: mode 1 stops it, the local flag is cleared at once and the
        // screen stays open.
        if (tabKey().equals(MysticClient.practicing)) {
            PacketDistributor.sendToServer(new MysticPayloads.Practice(1, tabKey()));
            MysticClient.practicing = "";
            refreshButtons();
            return;
        }
        // Practice the tab you're reading.
        PacketDistributor.sendToServer(new MysticPayloads.Practice(0, tabKey()));
        // Starting a practice (mode 0) closes the book.
        onClose();
    }

    private void togglePin() {
        // Pinning the pinned spell clears it; any other spell replaces the previous pin.
        MysticClient.pinned = selected.equals(MysticClient.pinned) ? "" : selected;
        refreshButtons();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Chapter rows: the contents list on the left page.
        int x = left() + LX, y0 = top() + TOP + 16;
        // y0 matches the start y of the contents list in render, and the box covers exactly
        // visibleRows() rows.
        if (mx >= x && mx < x + PAGE_W && my >= y0
                && my < y0 + visibleRows() * ROW) {
            // For example, a click 25 pixels below y0 with scroll 3 gives 25 / 11 = 2, then 2 + 3
            // = row 5.
            int i = (int) ((my - y0) / ROW) + scroll;
            // Heading rows and rows past the end fall through to the tab check and then to the
            // widgets.
            if (i >= 0 && i < rows.size() && rows.get(i).spell() != null) {
                selected = rows.get(i).spell().id();
                lastSpell = selected;
                // A newly picked spell opens on its own default tab, not the previous spell's.
                tierTab = defaultTab(selected);
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
                        .forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
                refreshButtons();
                return true;
            }
        }
        // The tier tabs along the top of the page. Clicks only move the tab —
        // picking what you *cast* happens through the button.
        int tiers = SpellTiers.max(selected);
        // Mirrors the tier count test in drawSpell's tab drawing.
        if (tiers > 1 && SpellRegistry.get(selected) != null) {
            // Same height as the tabs drawn by drawSpell (its y is top() + TOP, plus 12).
            int ty = top() + TOP + 12;
            for (int t = 1; t <= tiers; t++) {
                int tx = tabX(t, tiers);
                if (mx >= tx && mx < tx + TAB_W && my >= ty && my < ty + TAB_H) {
                    tierTab = t;
                    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
                            .forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
                    refreshButtons();
                    return true;
                }
            }
        }
        // Unhandled clicks go to the buttons through the base screen.
        return super.mouseClicked(mx, my, button);
    }

    private int tabX(int tier, int tiers) {
        // Right-aligns the tabs so the last one ends at the page's right edge. With three tiers,
        // tier 1 starts 48 pixels left of the edge and tier 3 starts 16 pixels left of it.
        return left() + RX + PAGE_W - (tiers - tier + 1) * (TAB_W + 1);
    }

    /**
     * Lookups clamp to the last entry, so tiers above six all read VI.
     */
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI"};

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // For example, 14 rows with 10 visible allow scroll values 0 to 4.
        int max = Math.max(0, rows.size() - visibleRows());
        // Only the sign of dy counts, so each wheel event moves one row. Positive dy (wheel up)
        // lowers scroll. The event is always consumed.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(dy)));
        return true;
    }

    /**
     * Ten rows of 11 pixels fill 110 pixels of the left page.
     */
    private int visibleRows() { return 10; }

    /**
     * The game keeps running while the book is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        super.renderBackground(g, mx, my, pt);
        // Drawn after the base background, so the book sits above the dimmed world.
        g.blit(BOOK, left(), top(), 0, 0, W, H, W, H);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Refreshed every frame before the widgets draw, so labels reflect practice or pin changes
        // made outside this screen.
        refreshButtons();
        // The base render draws the background and widgets first; everything below is drawn on top
        // of them.
        super.render(g, mx, my, pt);
        Font font = this.font;
        var p = Minecraft.getInstance().player;

        int bx = left(), by = top();

        // Left page heading.
        Component head = Component.translatable("gui.melmelix.grimoire.title");
        // Centred on the left page, with a faint gilt rule under it.
        g.drawString(font, head, bx + LX + (PAGE_W - font.width(head)) / 2,
                by + TOP, GILT, false);
        g.fill(bx + LX + 8, by + TOP + 10, bx + LX + PAGE_W - 8, by + TOP + 11, 0x60B0731C);

        // Contents list.
        int y = by + TOP + 16;
        // Exclusive end; shorter than ten rows when few remain.
        int end = Math.min(rows.size(), scroll + visibleRows());
        for (int i = scroll; i < end; i++, y += ROW) {
            Row r = rows.get(i);
            if (r.spell() == null) {
                g.drawString(font, r.chapter().title(), bx + LX, y + 1, GILT, false);
                continue;
            }
            SpellDef d = r.spell();
            // Sealed means neither taught by the held book nor already known; the name is then
            // replaced by a placeholder.
            boolean sealed = !teaches(d) && !Mystic.knows(p, d.id());
            boolean sel = d.id().equals(selected);
            boolean hover = mx >= bx + LX && mx < bx + LX + PAGE_W
                    && my >= y && my < y + ROW;
            // A translucent gilt band marks the selected row.
            if (sel) g.fill(bx + LX + 2, y - 1, bx + LX + PAGE_W, y + ROW - 1, 0x30B0731C);
            // An ink diamond, filled once the spell is known.
            int sx = bx + LX + 6, sy = y + 4;
            boolean known = Mystic.knows(p, d.id());
            // A filled gilt diamond marks a known spell; an ink outline marks an unknown one.
            diamond(g, sx, sy, known ? GILT_HI : INK_SOFT, known);
            Component name = sealed ? Component.translatable("gui.melmelix.grimoire.sealed")
                    : d.displayName();
            g.drawString(font, name, bx + LX + 13, y + 1,
                    sealed ? SEAL : (hover || sel ? GILT : INK), false);
            // How deep you go, beside the name — only once you hold more than
            // the first tier, so a single-tier spell stays quiet.
            int cast = known && Mystic.highestTier(p, d.id()) >= 2
                    ? Mystic.tier(p, d.id()) : 1;
            if (cast > 1) {
                String rn = ROMAN[Math.min(ROMAN.length - 1, cast - 1)];
                g.drawString(font, rn, bx + LX + PAGE_W - 8 - font.width(rn), y + 1, 0xFFC84E10, false);
            }
        }
        // Arrows appear only when the list overflows; a blank takes their place at either end of
        // the scroll range.
        if (rows.size() > visibleRows()) {
            g.drawString(font, scroll > 0 ? "▲" : " ", bx + LX + PAGE_W - 6, by + TOP + 14, INK_SOFT, false);
            g.drawString(font, end < rows.size() ? "▼" : " ", bx + LX + PAGE_W - 6,
                    by + TOP + PAGE_H - 10, INK_SOFT, false);
        }

        // Disperse note pinned to the foot of the page.
        g.pose().pushPose();
        g.pose().translate(bx + LX + 2, by + TOP + PAGE_H - 13, 0);
        // Wrapping at PAGE_W + 38 = 160 scaled units gives about 112 screen pixels at 0.7 scale.
        g.pose().scale(0.7F, 0.7F, 1.0F);
        int ny = 0;
        for (var line : font.split(Component.translatable("gui.melmelix.grimoire.disperse_note"), PAGE_W + 38)) {
            g.drawString(font, line, 0, ny, INK_SOFT, false);
            // Nine scaled units per line, the font's usual line step.
            ny += 9;
        }
        g.pose().popPose();

        // Right page: spell detail.
        SpellDef d = SpellRegistry.get(selected);
        // The right page stays blank when the selected id has no definition.
        if (d != null) drawSpell(g, font, p, d, bx + RX, by + TOP);
    }

    private void drawSpell(GuiGraphics g, Font font, LocalPlayer p, SpellDef d, int x, int y) {
        boolean sealed = !teaches(d) && !Mystic.knows(p, d.id());
        // The tier you're reading, clamped to the spell's tiers.
        int tiers = SpellTiers.max(d.id());
        // Reads the tab clamped to this spell's tier range.
        int tier = Math.max(1, Math.min(tiers, tierTab));
        var td = SpellTiers.def(d.id(), tier);
        // Knowing a tier and having unlocked it are different things.
        boolean known = Mystic.knowsTier(p, d.id(), tier);
        boolean unlocked = Mystic.tierUnlocked(p, d.id(), tier);
        boolean locked = !sealed && tier > 1 && !unlocked;

        // Title — scaled down so long names never crowd the margin.
        g.pose().pushPose();
        g.pose().translate(x + PAGE_W / 2F, y, 0);
        Component name = sealed ? Component.translatable("gui.melmelix.grimoire.sealed")
                : td.displayName();
        // Fits the name into 120 pixels, capped at 1.25. A 150-pixel name scales to 0.8; a
        // 60-pixel name would reach 2.0 but is capped.
        float ns = Math.min(1.25F, 120.0F / Math.max(1, font.width(name)));
        g.pose().scale(ns, ns, 1.0F);
        // Centred on the translated mid-page point.
        g.drawString(font, name, -font.width(name) / 2, 0, INK, false);
        g.pose().popPose();

        Component kind = d.kindName();
        // Tier tabs beside the spell's kind.
        if (tiers > 1 && !sealed) {
            g.drawString(font, kind, x, y + 13, INK_SOFT, false);
            // The cast tier gets a small gilt dot under its tab.
            int cast = Mystic.tier(p, d.id());
            // Each tier is a slot you can choose: a little frame, your cast
            // picked out, the rest waiting.
            for (int t = 1; t <= tiers; t++) {
                int tx = tabX(t, tiers), ty = y + 12;
                boolean open = t == tier;
                boolean has = Mystic.knowsTier(p, d.id(), t);
                boolean can = Mystic.tierUnlocked(p, d.id(), t);
                // The open tab is edged bright gilt, unlocked tabs plain gilt, and locked ones
                // grey.
                int edge = open ? GILT_HI : can ? GILT : SEAL;
                // A translucent fill, then four one-pixel edges drawn as thin fills.
                g.fill(tx, ty, tx + TAB_W, ty + TAB_H, open ? 0x50D99A2E : 0x18B0731C);
                g.fill(tx, ty, tx + TAB_W, ty + 1, edge);
                g.fill(tx, ty + TAB_H - 1, tx + TAB_W, ty + TAB_H, edge);
                g.fill(tx, ty, tx + 1, ty + TAB_H, edge);
                g.fill(tx + TAB_W - 1, ty, tx + TAB_W, ty + TAB_H, edge);
                String r = ROMAN[Math.min(ROMAN.length - 1, t - 1)];
                g.drawString(font, r, tx + (TAB_W - font.width(r)) / 2 + 1, ty + 1,
                        has ? INK : SEAL, false);
                if (t == cast) // you cast this one
                    g.fill(tx + TAB_W / 2 - 1, ty + TAB_H + 1,
                            tx + TAB_W / 2 + 2, ty + TAB_H + 2, GILT_HI);
            }
        } else {
            // Without tabs, the kind is centred instead of left-aligned.
            g.drawString(font, kind, x + (PAGE_W - font.width(kind)) / 2, y + 13, INK_SOFT, false);
        }

        // The glyphs a tier calls for in full.
        boolean study = tier > 1 && !known;
        // Each entry indexes a glyph column on the sheet.
        int[] combo = SpellTiers.fullCombo(d.id(), tier);
        boolean hide = sealed || locked;
        // A known tier that is not the armed one is drawn greyed, and its text says it is
        // inactive.
        boolean idle = known && tiers > 1 && Mystic.armedTier(p, d.id()) != tier;
        // Long combos wrap onto more rows of smaller glyphs.
        int rows = SpellbookPages.glyphRows(combo.length);
        // Ceiling division: 7 glyphs over 2 rows gives 4 per row, leaving 3 on the last.
        int perRow = (combo.length + rows - 1) / rows;
        // Wrapped combos use 12-pixel glyphs; a single row uses 18-pixel glyphs.
        int gw = rows > 1 ? 12 : 18, gap = rows > 1 ? 9 : 9;
        int rowGap = 2;
        // Extra height pushed onto the text below when glyphs wrap: (12 + 2) - 4 = 10.
        int extra = rows > 1 ? (gw + rowGap) - 4 : 0;
        // The sheet's glyphs are 12 pixels, so 18-pixel glyphs draw at 1.5 scale.
        float gs = gw / 12F;
        for (int i = 0; i < combo.length; i++) {
            int row = i / perRow, col = i % perRow;
            // The last row centres whatever's left on it.
            int inRow = Math.min(perRow, combo.length - row * perRow);
            int total = inRow * gw + (inRow - 1) * gap;
            int gx = x + (PAGE_W - total) / 2;
            // A single 18-pixel row sits at y + 26; wrapped rows step 14 pixels, starting 2 pixels
            // higher.
            int gy = y + 26 + (rows > 1 ? row * (gw + rowGap) - 2 : (18 - gw) / 2);
            int cx = gx + col * (gw + gap);
            // A leading arrow shows the sequence carrying on from the row above.
            if (row > 0 && col == 0) // the sequence turns back down the page
                g.drawString(font, "→", cx - gap + (gap - 6) / 2,
                        gy + gw / 2 - 4, idle ? SEAL : GILT, false);
            g.fill(cx - 1, gy - 1, cx + gw + 1, gy + gw + 1, 0x40B0731C);
            g.pose().pushPose();
            g.pose().translate(cx, gy, 0);
            g.pose().scale(gs, gs, 1.0F);
            // Source u is the glyph index times 12, or 0 when hidden. Row v 28 holds the hidden or
            // idle look and row 16 the plain one, on a 64 by 64 sheet.
            g.blit(CastingHud.SHEET, 0, 0, hide ? 0 : combo[i] * 12,
                    hide || idle ? 28 : 16, 12, 12, 64, 64);
            g.pose().popPose();
            // Arrows go only between glyphs, never after the last.
            if (i < combo.length - 1)
                g.drawString(font, "→", cx + gw + (gap - 6) / 2,
                        gy + gw / 2 - 4, idle ? SEAL : GILT, false);
        }

        // The written sequence — what the symbols say, set under them. Shrinks
        // to fit one line, or wraps at a smaller size when that would be too small.
        int gy = y + 26 + extra;
        // Priority runs hidden, then study (an unknown higher tier), then idle, then the plain
        // glyph sequence.
        Component seq = hide ? Component.literal("? ? ?")
                : study ? Component.translatable("gui.melmelix.grimoire.study", Gesture.sequence(combo))
                : idle ? Component.translatable("gui.melmelix.grimoire.tier_inactive")
                : Component.literal(Gesture.sequence(combo));
        // A 150-pixel line fits one line at about 0.81 scale. A 200-pixel line would need 0.61,
        // below the 0.67 floor, so it wraps at 0.75 scale across 122 / 0.75 = 162 units.
        float fitSeq = Math.min(1.0F, (float) PAGE_W / Math.max(1, font.width(seq)));
        boolean oneLine = fitSeq >= 0.67F;
        float ss = oneLine ? fitSeq : 0.75F;
        List<FormattedCharSequence> seqLines = oneLine ? List.of(seq.getVisualOrderText())
                : font.split(seq, (int) (PAGE_W / ss));
        for (int li = 0; li < seqLines.size(); li++) {
            var line = seqLines.get(li);
            g.pose().pushPose();
            g.pose().translate(x + PAGE_W / 2F, gy + 22 + li * 8, 0);
            g.pose().scale(ss, ss, 1.0F);
            g.drawString(font, line, -font.width(line) / 2, 0, idle ? SEAL : INK_SOFT, false);
            g.pose().popPose();
        }
        // Each extra sequence line pushes the description down 8 pixels.
        gy += (seqLines.size() - 1) * 8;
        int ty = gy + 18 + 15;
        // What stands between here and this tier.
        int need = tier > 1 ? td.needed() : 0;
        int have = tier > 1 ? Mystic.mastery(p, d.id(), tier - 1) : 0;
        // A locked tier whose previous tier is known shows how much mastery remains, at least 1;
        // otherwise it only names the previous tier.
        Component text = sealed ? Component.translatable("gui.melmelix.grimoire.sealed_desc")
                : locked ? (Mystic.knowsTier(p, d.id(), tier - 1)
                        ? Component.translatable("gui.melmelix.grimoire.tier_locked",
                                SpellTiers.def(d.id(), tier - 1).displayName(),
                                Math.max(1, need - have))
                        : Component.translatable("gui.melmelix.grimoire.tier_locked_far",
                                SpellTiers.def(d.id(), tier - 1).displayName()))
                : td.description();
        // Reads the visibility that refreshButtons set at the start of this frame.
        boolean choice = castTier != null && castTier.visible;
        // The text stops 3 pixels higher when the cast-tier button takes the status row.
        int textEnd = y + PAGE_H - (choice ? 45 : 42);
        // Wraps at 152 scaled units, about 122 pixels at 0.8 scale.
        List<FormattedCharSequence> lines = font.split(text, PAGE_W + 30);
        g.pose().pushPose();
        g.pose().translate(x, ty, 0);
        g.pose().scale(0.8F, 0.8F, 1.0F);
        int ly = 0;
        for (var line : lines) {
            // Stops before a line's scaled bottom would pass textEnd, so long descriptions are cut
            // off rather than overlapping the stats.
            if (ty + (ly + 9) * 0.8F > textEnd) break;
            g.drawString(font, line, 0, ly, INK, false);
            ly += 9;
        }
        g.pose().popPose();

        // --- stats + status ---
        int sy = y + PAGE_H - 40;
        // A faint gilt rule above the stats row.
        g.fill(x + 4, sy - 3, x + PAGE_W - 4, sy - 2, 0x50B0731C);
        g.drawString(font, Component.translatable("gui.melmelix.grimoire.cost",
                Math.round(td.energyCost())), x, sy, INK_SOFT, false);
        float cd = (float) td.cooldownSeconds().getAsDouble();
        // Whole numbers drop the decimal: 3.0 shows 3, 2.5 shows 2.5.
        g.drawString(font, Component.translatable("gui.melmelix.grimoire.cooldown",
                cd == Math.round(cd) ? String.valueOf(Math.round(cd)) : String.format("%.1f", cd)),
                x + 64, sy, INK_SOFT, false);

        // The status line gives way to the cast-tier button when it's shown.
        if (!choice) {
            // Priority runs known, then sealed, then locked with progress (have capped at need),
            // then unlearned.
            Component status = known
                    ? Component.translatable("gui.melmelix.grimoire.learned")
                    : sealed ? Component.translatable("gui.melmelix.grimoire.needs_book")
                    : locked ? Component.translatable("gui.melmelix.grimoire.tier_progress",
                            Math.min(have, need), need)
                    : Component.translatable("gui.melmelix.grimoire.unlearned");
            g.drawString(font, status, x, sy + 11, known ? GILT : INK_SOFT, false);
        }
        // Only a positive value is shown, divided by 20 and rounded up: 21 shows 2 and 20 shows 1.
        int left = Mystic.cooldownLeft(p, d.id(), tier);
        if (left > 0) {
            Component c = Component.translatable("gui.melmelix.grimoire.cooling",
                    (left + 19) / 20);
            g.drawString(font, c, x + PAGE_W - font.width(c), sy + 11, 0xFF8A3A1A, false);
        }
    }

    /**
     * Five rows with half-width 2 - |dy|, that is 0, 1, 2, 1, 0. Filled rows span 2w + 1 pixels;
     * an outline draws only each row's two end pixels, which coincide at the tips.
     */
    private static void diamond(GuiGraphics g, int cx, int cy, int color, boolean filled) {
        for (int dy = -2; dy <= 2; dy++) {
            int w = 2 - Math.abs(dy);
            if (filled) {
                g.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, color);
            } else {
                g.fill(cx - w, cy + dy, cx - w + 1, cy + dy + 1, color);
                g.fill(cx + w, cy + dy, cx + w + 1, cy + dy + 1, color);
            }
        }
    }

    /** A button painted in old brown ink instead of the vanilla slate. */
    static class InkButton extends AbstractButton {
        /**
         * Run by onPress when the button is clicked or activated by key.
         */
        private final Runnable action;

        InkButton(int x, int y, int w, int h, Component label, Runnable action) {
            super(x, y, w, h, label);
            this.action = action;
        }

        @Override
        public void onPress() { action.run(); }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            int x = getX(), y = getY(), w = width, h = height;
            // An inactive button never shows the hover look.
            boolean hot = active && isHoveredOrFocused();
            int edge = !active ? 0xFF9C8A70 : hot ? 0xFFD99A2E : GILT;
            g.fill(x, y, x + w, y + h, !active ? 0x20000000 : hot ? 0x40D99A2E : 0x20B0731C);
            // The edges stop one pixel short of each corner, leaving the corners open.
            g.fill(x + 1, y, x + w - 1, y + 1, edge);
            g.fill(x + 1, y + h - 1, x + w - 1, y + h, edge);
            g.fill(x, y + 1, x + 1, y + h - 1, edge);
            g.fill(x + w - 1, y + 1, x + w, y + h - 1, edge);
            Font f = Minecraft.getInstance().font;
            int c = !active ? 0xFF9C8A70 : hot ? 0xFF4A2A08 : INK;
            // Centres the label; (h - 8) / 2 assumes 8-pixel glyphs, so a 14-pixel button puts
            // text 3 pixels down.
            g.drawString(f, getMessage(), x + (w - f.width(getMessage())) / 2,
                    y + (h - 8) / 2, c, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
            // Uses the standard button narration, read from the current message.
            defaultButtonNarrationText(out);
        }
    }
}
