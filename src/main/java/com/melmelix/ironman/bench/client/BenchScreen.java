package com.melmelix.ironman.bench.client;

import com.melmelix.ironman.bench.BenchCatalog;
import com.melmelix.ironman.bench.BenchCategories;
import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.BenchSets;
import com.melmelix.ironman.bench.BenchStep;
import com.melmelix.ironman.bench.CraftSession;
import com.melmelix.ironman.lab.computer.client.MonitorStyle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/** The bench screen: catalogue, plan, and the plain-language readouts. */
public class BenchScreen extends Screen {

    // ---------------------------------------------------------------- palette

    private static final int TEXT = 0xFFE2EAF2;
    private static final int DIM = 0xFF8E9DAD;
    private static final int GOLD = 0xFFFFD27A;
    private static final int GOOD = 0xFF7FE08A;
    private static final int BAD = 0xFFFF8A78;
    private static final String K = "bench.melmelix.";

    // ---------------------------------------------------------------- clickable rectangles

    private record Hit(int x0, int y0, int x1, int y1, Runnable run) {}

    private final List<Hit> hits = new ArrayList<>();

    /** The recipe the catalogue has open for planning. */
    private String picked = "";

    /** Second-press confirmation for the scrap button. */
    private double scrapArmedAt;

    public BenchScreen() {
        super(Component.translatable(K + "title"));
    }

    /** The bench never pauses the world. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Escape is handled in keyPressed instead. */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // No background: the screen sits over a visible world.
    }

    private static void click() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.4f));
    }

    // ---------------------------------------------------------------- frame

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        // Click areas are rebuilt from scratch every frame, so only what was drawn this frame can
        // be clicked; a stale rectangle from a previous view would otherwise fire its old action.
        hits.clear();

        // Step play reads the mouse and shift state from these statics during frame(), so they are
        // set before it advances.
        StepPlay.mouseX = mouseX;
        StepPlay.mouseY = mouseY;
        StepPlay.shift = hasShiftDown();

        // The camera leans toward the mouse even when no bench session is running.
        BenchCam.lean(mouseX / (float) Math.max(1, width) * 2 - 1,
                mouseY / (float) Math.max(1, height) * 2 - 1);

        // Step play advances every frame, even when nothing below gets drawn.
        StepPlay.frame();

        CraftSession s = BenchClient.session();
        if (s == null) {
            return;
        }

        // A dark wash and letterbox bands fade in with the visor.
        if (StepPlay.visor > 0.01f) {
            // Alpha scales with the visor, so a visor of 0.5 gives a wash alpha of 60 out of 255,
            // shifted into the top byte of the colour.
            int a = (int) (120 * StepPlay.visor);
            g.fill(0, 0, width, height, (a << 24) | 0x06180E);
            // Each letterbox band grows to 9% of the height at full visor; on a 480-pixel screen
            // that is 43 pixels top and bottom.
            int band = (int) (StepPlay.visor * height * 0.09f);
            g.fill(0, 0, width, band, 0xE0000000);
            g.fill(0, height - band, width, height, 0xE0000000);
        }

        // Nothing is drawn until the camera has mostly blended into the bench view.
        float in = BenchCam.blend();
        // Below 0.6 blend nothing is drawn and no click areas are registered, so clicks fall
        // through to the session handling in mouseClicked.
        if (in < 0.6f) {
            return;
        }

        if (s.idle()) {
            catalogue(g, mouseX, mouseY);
        } else if (s.finished()) {
            finished(g, s, mouseX, mouseY);
        } else {
            work(g, s, mouseX, mouseY);
        }
        // Popups are drawn after the view so they sit on top of it.
        popups(g);

        // The latest notice shows for a moment, held as a key and translated on the client.
        double now = BenchClient.now();
        // A notice is held for 2600 time units after sayAt; an empty key means there is nothing to
        // show.
        if (!BenchClient.sayKey.isEmpty() && now - BenchClient.sayAt < 2600) {
            List<net.minecraft.util.FormattedCharSequence> lines =
                    font.split(Component.translatable(BenchClient.sayKey), Math.max(60, width - 40));
            int w = 16;
            for (var l : lines) {
                w = Math.max(w, font.width(l) + 16);
            }
            int sh = lines.size() * 10 + 6;
            g.pose().pushPose();
            // Pushes the notice forward in z so it draws over item icons and other layers already
            // on the screen.
            g.pose().translate(0, 0, 300);
            MonitorStyle.box(g, width / 2 - w / 2, height / 2 - 40, width / 2 + w / 2,
                    height / 2 - 40 + sh, 0xE0301818, BAD);
            for (int i = 0; i < lines.size(); i++) {
                g.drawCenteredString(font, lines.get(i), width / 2, height / 2 - 36 + i * 10, BAD);
            }
            g.pose().popPose();
        }
    }

    /** Draws a button, registers its click area when enabled, and returns whether it is hovered. */
    private boolean button(GuiGraphics g, int x, int y, int w, int h, Component label,
                           boolean enabled, int mx, int my, Runnable run) {
        // The hover test is half-open: the pixel at x + w is outside the button, which matches the
        // Hit test in mouseClicked.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        MonitorStyle.button(g, x, y, w, h, label.getString(), enabled, enabled && hover,
                MonitorStyle.accent());
        // Disabled buttons are drawn but never added to the click list, so they cannot fire.
        if (enabled) {
            hits.add(new Hit(x, y, x + w, y + h, run));
        }
        return hover;
    }

    private String fit(String s, int w) {
        // Truncates to the width minus the ellipsis, so the result with "..." still fits within w.
        return font.width(s) <= w ? s : font.plainSubstrByWidth(s, w - font.width("...")) + "...";
    }

    /** The group's heading, or its translated fallback. */
    private static String groupTitle(BenchCatalog.Entry e) {
        // A non-empty group title from the entry wins; only an empty one falls back to the
        // translation key.
        return !e.groupTitle().isEmpty() ? e.groupTitle()
                : I18n.get(K + "group." + e.group());
    }

    /** The entry's translated title, with its argument when one is given. */
    private static String title(BenchCatalog.Entry e) {
        return e.titleArg().isEmpty() ? I18n.get(e.titleKey())
                : I18n.get(e.titleKey(), e.titleArg());
    }

    /** How many of the needed item the player carries, across the whole inventory. */
    private static int have(ItemStack need) {
        // Counts every slot, not just the hotbar, and compares by item only, so stacks with
        // different data all count toward the same need.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) {
            return 0;
        }
        net.minecraft.world.entity.player.Inventory inv = mc.player.getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.is(need.getItem())) {
                n += st.getCount();
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- catalogue

    /** The catalogue as a tree of folding categories, with the plan card beside it. */
    private static final Set<String> OPEN = new HashSet<>(List.of("c:ironman"));
    private int treeScroll;
    private int treeX0, treeY0, treeX1, treeY1;
    /**
     * Header rows are 13 pixels plus a one-pixel gap; entry rows are 18. The layout, clipping and
     * scroll limits all rely on these two heights.
     */
    private static final int HEAD_H = 13, ROW_H = 18;

    /** The plan card scrolls on its own. */
    private int cardScroll;
    private int cardX0, cardY0, cardX1, cardY1;

    /**
     * A row with a null entry is a folder header; a row with an entry is a pickable recipe.
     * Drawing and scrolling both branch on this.
     */
    private record Row(int depth, String id, String label, String count, BenchCatalog.Entry entry,
                       boolean open, boolean holdsPicked) {}

    /** The category an entry files under, falling back to a derived one when none is set. */
    private static String category(BenchCatalog.Entry e) {
        return e.category().isEmpty()
                ? BenchCategories.category(e.setId(), e.group()) : e.category();
    }

    /** A translated title where the tab asks for one, the group's own title otherwise. */
    private static String catTitle(String cat, BenchCatalog.Entry first) {
        String key = BenchCategories.titleKey(cat);
        // The category's own translation wins; otherwise the first entry's group title is used,
        // and the raw category id only when there is no entry at all.
        return I18n.exists(key) ? I18n.get(key) : (first == null ? cat : groupTitle(first));
    }

    private static String count(List<BenchCatalog.Entry> list) {
        int open = 0;
        for (BenchCatalog.Entry e : list) {
            open += e.locked() ? 0 : 1;
        }
        // Shows just the total when every entry is unlocked, and "unlocked/total" otherwise; three
        // of five open gives "3/5".
        return open == list.size() ? String.valueOf(list.size()) : open + "/" + list.size();
    }

    private boolean holds(List<BenchCatalog.Entry> list) {
        for (BenchCatalog.Entry e : list) {
            if (e.key().equals(picked)) {
                return true;
            }
        }
        return false;
    }

    /** The whole catalogue as rows, folded per the open set. */
    private List<Row> rows(List<BenchCatalog.Entry> all) {
        // Insertion order is kept so that categories with equal sort order stay in catalogue
        // order.
        Map<String, List<BenchCatalog.Entry>> byCat = new LinkedHashMap<>();
        for (BenchCatalog.Entry e : all) {
            byCat.computeIfAbsent(category(e), k -> new ArrayList<>()).add(e);
        }
        // Root tabs are the first path segment of each category.
        List<String> roots = new ArrayList<>();
        for (String c : byCat.keySet()) {
            // A category "a/b" files under the root tab "a"; a category with no slash is its own
            // root.
            String r = c.contains("/") ? c.substring(0, c.indexOf('/')) : c;
            if (!roots.contains(r)) {
                roots.add(r);
            }
        }
        // Roots are ordered by rootOrder; the sort is stable, so ties keep their first-seen order.
        roots.sort(Comparator.comparingInt(BenchCategories::rootOrder));

        List<Row> out = new ArrayList<>();
        for (String root : roots) {
            // Everything under the tab, its own page and its sub-tabs alike.
            List<BenchCatalog.Entry> under = new ArrayList<>();
            List<String> subs = new ArrayList<>();
            for (Map.Entry<String, List<BenchCatalog.Entry>> m : byCat.entrySet()) {
                // Matches on "root/" rather than just the prefix, so a root "a" does not take in a
                // category "ab".
                if (m.getKey().equals(root) || m.getKey().startsWith(root + "/")) {
                    under.addAll(m.getValue());
                    if (!m.getKey().equals(root)) {
                        subs.add(m.getKey());
                    }
                }
            }
            String id = "c:" + root;
            boolean open = OPEN.contains(id);
            // Every root collected here has at least one entry, so under.get(0) always has an
            // element to read.
            out.add(new Row(0, id, catTitle(root, under.get(0)), count(under), null, open,
                    holds(under)));
            // A closed tab shows only its header row; nothing beneath it is listed.
            if (!open) {
                continue;
            }

            // The page's own entries come first, then its sub-tabs.
            if (byCat.containsKey(root)) {
                // Entries filed directly under the root are listed before any sub-tab.
                body(out, byCat.get(root), 1, root);
            }
            subs.sort(Comparator.comparingInt(BenchCategories::subOrder));
            for (String sub : subs) {
                List<BenchCatalog.Entry> list = byCat.get(sub);
                String sid = "c:" + sub;
                boolean so = OPEN.contains(sid);
                out.add(new Row(1, sid, catTitle(sub, list.get(0)), count(list), null, so,
                        holds(list)));
                if (so) {
                    body(out, list, 2, sub);
                }
            }
        }
        return out;
    }

    private void body(List<Row> out, List<BenchCatalog.Entry> list, int depth, String cat) {
        List<BenchCatalog.Entry> sorted = new ArrayList<>(list);
        // Entries are sorted by order first, so both flat lists and grouped lists come out in that
        // order.
        sorted.sort(Comparator.comparingInt(BenchCatalog.Entry::order));

        // Ungrouped tabs list their entries directly; grouped ones fold them into sub-dropdowns.
        if (!BenchCategories.grouped(cat)) {
            for (BenchCatalog.Entry e : sorted) {
                out.add(new Row(depth, e.key(), title(e), null, e, false, e.key().equals(picked)));
            }
            return;
        }

        // Groups appear in the order their first sorted entry appears, because of the linked map.
        Map<String, List<BenchCatalog.Entry>> groups = new LinkedHashMap<>();
        for (BenchCatalog.Entry e : sorted) {
            groups.computeIfAbsent(e.group(), k -> new ArrayList<>()).add(e);
        }
        for (Map.Entry<String, List<BenchCatalog.Entry>> gr : groups.entrySet()) {
            List<BenchCatalog.Entry> in = gr.getValue();
            // Group ids include the category, so groups with the same name under different tabs
            // fold separately in OPEN.
            String gid = "g:" + cat + ":" + gr.getKey();
            boolean go = OPEN.contains(gid);
            out.add(new Row(depth, gid, groupTitle(in.get(0)), count(in), null, go,
                    holds(in)));
            if (go) {
                for (BenchCatalog.Entry e : in) {
                    out.add(new Row(depth + 1, e.key(), title(e), null, e, false,
                            e.key().equals(picked)));
                }
            }
        }
    }

    /** The catalogue: a tree of title-bar dropdowns with the plan beside it. */
    private void catalogue(GuiGraphics g, int mx, int my) {
        List<BenchCatalog.Entry> all = BenchClient.catalog;
        int accent = MonitorStyle.accent();

        // The monitor stops above the leave button and its hint.
        int bottom = Math.max(70, leaveButton(g, mx, my) - 4);
        // The tree and the plan card share one monitor, split at a seam.
        int x0 = 6, y0 = 6;
        // The tree takes 34% of the width, clamped to 124..190; the card takes 30%, clamped to
        // 112..180.
        int treeW = net.minecraft.util.Mth.clamp((int) (width * 0.34f), 124, 190);
        int cardW = net.minecraft.util.Mth.clamp((int) (width * 0.30f), 112, 180);
        // The monitor never spans more than the screen width minus the 6-pixel margins on each
        // side.
        int monW = Math.min(width - 12, treeW + cardW + 10 + 10);

        MonitorStyle.monitor(g, x0, y0, x0 + monW, bottom, accent, 0.92f);
        int dx0 = x0 + 5, dy0 = y0 + 5, dx1 = x0 + monW - 5, dy1 = bottom - 5;
        MonitorStyle.titleBar(g, dx0, dy0, dx1, 12, benchName(), accent);

        int top = dy0 + 15;
        int foot = dy1 - 3;
        int inner = (dx1 - dx0) - 9;
        // The inner width is split between tree and card in proportion to their target widths,
        // with at least 80 pixels for the tree.
        int tw = Math.max(80, Math.round(inner * treeW / (float) (treeW + cardW)));
        treeX0 = dx0 + 3; treeY0 = top; treeX1 = treeX0 + tw; treeY1 = foot;
        g.fill(treeX1 + 2, top, treeX1 + 3, foot, MonitorStyle.border(accent));
        int cx0 = treeX1 + 5, cx1 = dx1 - 3;

        if (all.isEmpty()) {
            MonitorStyle.text(g, Component.translatable(K + "catalogue.empty").getString(),
                    treeX0 + 2, top + 4, tw - 4, DIM);
            return;
        }

        // ---- the tree, with a scroll of its own and a clip so rows never leave their dropdown
        List<Row> rows = rows(all);
        int total = 0;
        for (Row r : rows) {
            // Total content height uses the same per-row advance as the draw loop below; if the
            // two differ, the scroll limit will not match what is drawn.
            total += r.entry() == null ? HEAD_H + 1 : ROW_H;
        }
        // Scroll is clamped every frame, so a tree that shrinks after a fold snaps back into
        // range.
        treeScroll = net.minecraft.util.Mth.clamp(treeScroll, 0, Math.max(0, total - (foot - top)));

        // A pick that no longer matches any entry shows no card.
        BenchCatalog.Entry sel = null;
        // If more than one entry has the picked key, the last one wins.
        for (BenchCatalog.Entry e : all) {
            if (e.key().equals(picked)) {
                sel = e;
            }
        }

        g.enableScissor(treeX0, top, treeX1, foot);
        int y = top - treeScroll;
        for (Row r : rows) {
            int h = r.entry() == null ? HEAD_H : ROW_H;
            // Headers leave a one-pixel gap below them.
            int advance = r.entry() == null ? HEAD_H + 1 : ROW_H;
            // Rows fully outside the clip still advance y, so the rows that are shown keep their
            // place.
            if (y + h < top || y >= foot) {
                y += advance;
                continue;
            }
            // Indent is 7 pixels per depth level, capped at a third of the tree width so deep rows
            // keep room.
            int ind = Math.min(r.depth() * 7, tw / 3);
            int rx = treeX0 + ind, rw = tw - ind;
            boolean hover = mx >= rx && mx < treeX1 && my >= Math.max(y, top)
                    && my < Math.min(y + h, foot);
            if (r.entry() == null) {
                MonitorStyle.dropdown(g, rx, y, rw, h, r.label(), r.count(), r.open(), hover,
                        r.holdsPicked(), r.depth(), accent);
                String id = r.id();
                // The click area is trimmed to the visible clip, so a row half scrolled out cannot
                // be clicked outside the tree.
                hits.add(new Hit(rx, Math.max(y, top), treeX1, Math.min(y + h, foot), () -> {
                    // Toggles the folder: if the id was not open to remove, it gets added.
                    if (!OPEN.remove(id)) {
                        OPEN.add(id);
                    }
                    click();
                }));
            } else {
                // The selection test compares by reference to the entry found above, not by key.
                entryRow(g, r.entry(), rx, y, rw, h, r.entry() == sel, hover, accent);
                String key = r.entry().key();
                hits.add(new Hit(rx, Math.max(y, top), treeX1, Math.min(y + h, foot), () -> {
                    picked = key;
                    click();
                }));
            }
            y += advance;
        }
        g.disableScissor();

        if (total > foot - top) {
            int track = foot - top;
            // The thumb length is the visible fraction of the track, at least 10 pixels; a
            // 100-pixel track over 400 of content gives a 25-pixel thumb.
            int bar = Math.max(10, track * track / total);
            // Scroll 0 puts the thumb at the top and maximum scroll puts it at the bottom; the
            // max(1, ...) avoids dividing by zero.
            int by = top + (int) ((track - bar) * (treeScroll / (float) Math.max(1, total - track)));
            g.fill(treeX1 - 2, top, treeX1, foot, 0x40000000);
            g.fill(treeX1 - 2, by, treeX1, by + bar, MonitorStyle.border(accent));
        }

        // ---- the plan card
        if (sel != null) {
            card(g, sel, mx, my, cx0, top, cx1 - cx0, foot);
        } else {
            // With no card drawn, its rectangle is zeroed so the wheel never scrolls a card that
            // isn't there.
            cardY0 = cardY1 = cardX0 = cardX1 = 0;
            int ly = top + 6;
            for (var line : font.split(Component.translatable(K + "r269.pick"),
                    Math.max(40, cx1 - cx0 - 8))) {
                g.drawString(font, line, cx0 + 4, ly, DIM, false);
                ly += 10;
            }
        }
    }

    private static String benchName() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // The bench block's name prefixes the title only when the level is loaded and the block at
        // pos is not air.
        if (mc.level != null && BenchClient.pos != null) {
            var st = mc.level.getBlockState(BenchClient.pos);
            if (!st.isAir()) {
                return st.getBlock().getName().getString() + "  ·  "
                        + Component.translatable(K + "catalogue").getString();
            }
        }
        return Component.translatable(K + "catalogue").getString();
    }

    private void entryRow(GuiGraphics g, BenchCatalog.Entry e, int x, int y, int w, int h,
                          boolean sel, boolean hover, int accent) {
        // Selected and hovered rows get a tinted box; the selection is the stronger one.
        if (sel || hover) {
            MonitorStyle.box(g, x, y, x + w - 3, y + h - 1,
                    sel ? 0xE0000000 | MonitorStyle.mix(0x0E141B, accent, 0.32f)
                        : 0x90000000 | MonitorStyle.mix(0x0E141B, accent, 0.18f),
                    sel ? 0xFF000000 | MonitorStyle.mix(accent, 0xFFFFFF, 0.30f)
                        : MonitorStyle.border(accent));
        }
        g.renderItem(e.icon(), x + 2, y + 1);
        if (e.locked()) {
            // Locked entries stay visible, darkened and marked with a padlock.
            g.fill(x + 2, y + 1, x + 18, y + 17, 0x90101418);
        }

        // The right edge holds a readiness lamp (or a padlock) and the wanted count.
        int right = x + w - 6;
        if (e.locked()) {
            MonitorStyle.padlock(g, right - 7, y + 5, 0xFFF0B050);
            right -= 10;
        } else {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // In creative, every cost counts as met whatever the inventory holds.
            boolean creative = mc.player != null && mc.player.getAbilities().instabuild;
            int ready = 0;
            for (ItemStack need : e.cost()) {
                ready += creative || have(need) >= need.getCount() ? 1 : 0;
            }
            // The lamp is green when all costs are met, red when none are, and amber when some
            // are.
            int lamp = ready == e.cost().size() ? GOOD : (ready == 0 ? BAD : 0xFFF0B050);
            g.fill(right - 4, y + 7, right, y + 11, lamp);
            right -= 7;
        }
        // The "xN" count is shown only when more than one is wanted.
        if (e.need() > 1) {
            String n = "x" + e.need();
            g.drawString(font, n, right - font.width(n), y + 5, DIM, false);
            right -= font.width(n) + 3;
        }
        // Locked names are dimmed.
        MonitorStyle.text(g, title(e), x + 21, y + 5, right - x - 22,
                e.locked() ? 0xFF5C6A7A : (sel ? 0xFFFFFFFF : TEXT));
    }

    // ---------------------------------------------------------------- the plan card

    private String cardKey = "";
    private static final int PAD = 6, ROW = 16;

    /** Whether the step list in the work view is unfolded. */
    private boolean listOpen;

    /** The selected entry's plan: its steps, what it asks for, and the button to begin. */
    private void card(GuiGraphics g, BenchCatalog.Entry e, int mx, int my, int x, int top,
                      int cw, int bottom) {
        int accent = MonitorStyle.accent();
        // A fresh plan opens at the top.
        if (!e.key().equals(cardKey)) {
            cardKey = e.key();
            cardScroll = 0;
        }

        BenchSet set = BenchSets.get(e.setId());
        // A locked entry shows its hint text, up to four lines.
        var hint = e.locked() ? font.split(Component.translatable(e.sub()),
                Math.max(40, cw - PAD * 2 - 2)) : java.util.List.<net.minecraft.util.FormattedCharSequence>of();
        // Header height: title, steps line, hint or subtitle, and the materials heading.
        int head = 30 + (e.locked() ? 12 + Math.min(4, hint.size()) * 9 + 2
                : (e.sub().isEmpty() ? 0 : 10)) + 13;
        int foot = 24;

        // Costs that don't fit in one column go into two when the card is wide enough.
        int lines = e.cost().size();
        // Room for cost rows is never less than one row, even on a cramped card.
        int room = Math.max(ROW_H, bottom - top - head - foot);
        // Two columns are used only when one column would overflow and the card is at least 120
        // pixels wide.
        int cols = lines * ROW_H > room && cw >= 120 ? 2 : 1;
        // Item names are shown only when a single column fits entirely.
        boolean names = cols == 1 && lines * ROW_H <= room;
        // Rounds up: 5 costs in 2 columns need 3 rows.
        int rowsAll = (lines + cols - 1) / cols;
        int rowsFit = Math.max(1, room / ROW_H);
        int rows = Math.min(rowsAll, rowsFit);
        // Keeps the scroll within 0..rowsAll - rows, so the last page of costs is never scrolled
        // past.
        cardScroll = net.minecraft.util.Mth.clamp(cardScroll, 0, Math.max(0, rowsAll - rows));

        // The card sizes to its price instead of claiming the whole face and padding the gap.
        int h = Math.min(bottom - top, head + rows * ROW_H + foot);
        cardX0 = x; cardY0 = top; cardX1 = x + cw; cardY1 = top + h;
        MonitorStyle.panel(g, x, top, x + cw, top + h, accent);
        // Accent line along the top; amber when locked.
        g.fill(x + 1, top + 1, x + cw - 1, top + 2, 0xFF000000 | (e.locked() ? 0xF0B050 : accent));

        g.renderItem(e.icon(), x + PAD, top + 6);
        MonitorStyle.text(g, title(e), x + PAD + 21, top + 6, cw - 32, 0xFFFFFFFF);
        int y = top + 17;
        if (set != null) {
            MonitorStyle.text(g, Component.translatable(K + "steps", set.steps.size()).getString(),
                    x + PAD + 21, y, cw - 32, DIM);
        }
        y += 11;
        if (e.locked()) {
            MonitorStyle.padlock(g, x + PAD, y + 1, 0xFFF0B050);
            MonitorStyle.text(g, Component.translatable(K + "r269.locked").getString(),
                    x + PAD + 11, y + 1, cw - PAD * 2 - 10, 0xFFF0B050);
            y += 12;
            for (int i = 0; i < hint.size() && i < 4; i++) {
                g.drawString(font, hint.get(i), x + PAD, y + i * 9, DIM, false);
            }
            y += Math.min(4, hint.size()) * 9 + 2;
        } else if (!e.sub().isEmpty()) {
            MonitorStyle.text(g, e.sub(), x + PAD, y, cw - PAD * 2, DIM);
            y += 10;
        }
        MonitorStyle.text(g, Component.translatable(K + "materials").getString(), x + PAD, y + 2, cw - PAD * 4,
                0xFF000000 | MonitorStyle.mix(accent, 0xFFFFFF, 0.35f));
        // Scroll arrows when the costs don't all fit.
        if (rowsAll > rows) {
            g.drawString(font, "▴", x + cw - PAD - 14, y + 2,
                    cardScroll > 0 ? 0xFFFFFFFF : 0xFF5C6A7A, false);
            g.drawString(font, "▾", x + cw - PAD - 5, y + 2,
                    cardScroll < rowsAll - rows ? 0xFFFFFFFF : 0xFF5C6A7A, false);
        }
        y += 13;

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        boolean creative = mc.player != null && mc.player.getAbilities().instabuild;
        boolean all = true;
        ItemStack tip = ItemStack.EMPTY;
        int colW = (cw - PAD * 2) / cols;
        for (int i = 0; i < lines; i++) {
            ItemStack need = e.cost().get(i);
            int have = have(need);
            boolean ok = creative || have >= need.getCount();
            all &= ok;
            // Costs fill row by row: with 2 columns, i = 3 lands on row 1, column 1, before scroll
            // is applied.
            int row = i / cols - cardScroll;
            int col = i % cols;
            // All costs are still checked for "all" above, even the ones skipped here because they
            // are scrolled out of view.
            if (row < 0 || row >= rows || y + row * ROW_H + 16 > top + h - foot) {
                continue;
            }
            int cx = x + PAD + col * colW;
            int cy = y + row * ROW_H;
            g.renderItem(need, cx, cy);
            // Carried against needed, in a shorter form when the column is narrow.
            String n = (creative ? need.getCount() : Math.min(have, 999)) + " / " + need.getCount();
            if (names) {
                MonitorStyle.text(g, need.getHoverName().getString(), cx + 20, cy + 4,
                        colW - 24 - font.width(n), TEXT);
                g.drawString(font, n, cx + colW - font.width(n), cy + 4, ok ? GOOD : BAD, false);
            } else {
                String shortN = font.width(n) <= colW - 20 ? n
                        : (creative ? need.getCount() : Math.min(have, 999)) + "/" + need.getCount();
                g.drawString(font, fit(shortN, colW - 19), cx + 19, cy + 4,
                        ok ? GOOD : BAD, false);
            }
            if (mx >= cx && mx < cx + colW && my >= cy && my < cy + ROW_H) {
                tip = need;
            }
        }

        String key = e.key();
        // A locked entry gets a locked label and a disabled button.
        net.minecraft.network.chat.Component label = net.minecraft.network.chat.Component.translatable(
                e.locked() ? K + "r269.locked_button"
                : (all ? K + "begin" : K + "begin.short"));
        // The begin button is active only when every cost is met and the entry is unlocked.
        button(g, x + PAD, top + h - foot + 4, cw - PAD * 2, 16, label, all && !e.locked(),
                mx, my, () -> {
            // The recipe key is captured before the lambda, so the click sends the entry that was
            // shown, not whatever is picked later.
            BenchClient.send(1, 0, 0, 0, 0, key);
            click();
        });
        // A tooltip shows the item name only when names are not already printed beside the icons.
        if (!tip.isEmpty() && !names) {
            g.renderTooltip(font, tip.getHoverName(), mx, my);
        }
    }

    /** The leave button and the catalogue hint; returns the y above which the catalogue may draw. */
    private int leaveButton(GuiGraphics g, int mx, int my) {
        int left = bottomButtons(g, mx, my, java.util.List.of(new Btn(Component.translatable(K + "leave"),
                () -> {
                    click();
                    BenchClient.leave(true);
                })));
        // The result is capped at the top of the button row, so the catalogue never draws over the
        // buttons.
        return Math.min(hint(g, Component.translatable(K + "hint.catalogue"), left), height - 6 - 16);
    }

    private record Btn(Component label, Runnable run) {}

    /** A right-anchored row of buttons along the bottom; returns the x left of them. */
    private int bottomButtons(GuiGraphics g, int mx, int my, java.util.List<Btn> buttons) {
        int x = width - 6;
        int y = height - 6 - 16;
        for (Btn b : buttons) {
            // Each button is at least 34 pixels wide; buttons are laid out right to left, in list
            // order.
            int w = Math.max(34, font.width(b.label()) + 12);
            x -= w;
            button(g, x, y, w, 16, b.label(), true, mx, my, b.run());
            x -= 4;
        }
        return x;
    }

    // ---------------------------------------------------------------- the plain-language hint

    /** A centred hint box along the bottom edge; returns its top. */
    private int hint(GuiGraphics g, Component c, int right) {
        int x0 = 6;
        // The hint stays left of the buttons when there is room.
        int x1 = right - 2;
        int bottom = height - 6;
        // Otherwise it spans the width above the button row.
        if (x1 - x0 < 150) {
            x1 = width - 6;
            bottom = height - 6 - 16 - 3;
        }
        int room = Math.max(40, x1 - x0 - 12);
        List<net.minecraft.util.FormattedCharSequence> lines = font.split(c, room);
        int w = 12;
        for (var line : lines) {
            w = Math.max(w, font.width(line) + 12);
        }
        int h = Math.max(16, lines.size() * 10 + 6);
        // Centres on the screen where it can, but is pushed inside x0..x1; the inner max keeps the
        // clamp bounds in order when the box is wider than the span.
        int cx = net.minecraft.util.Mth.clamp(width / 2, x0 + w / 2, Math.max(x0 + w / 2, x1 - w / 2));
        int top = bottom - h;
        MonitorStyle.box(g, cx - w / 2, top, cx + w / 2, bottom, 0xD0080C10,
                MonitorStyle.border(MonitorStyle.accent()));
        for (int i = 0; i < lines.size(); i++) {
            g.drawCenteredString(font, lines.get(i), cx, top + (h - lines.size() * 10) / 2 + 1 + i * 10, TEXT);
        }
        return top;
    }

    // ---------------------------------------------------------------- the plan being worked

    private static Component stepName(BenchSet set, int i) {
        String key = set.stepKey(i);
        BenchStep st = set.step(i);
        // An untranslated step key falls back to a name for its step type, and to "place" when the
        // step is missing.
        return I18n.exists(key) ? Component.translatable(key)
                : Component.translatable(K + "steptype." + (st == null ? "place" : st.type.id()));
    }

    /** The session in progress: step list, current-step banner, buttons and gauges. */
    private void work(GuiGraphics g, CraftSession s, int mx, int my) {
        BenchSet set = s.set();
        if (set == null) {
            g.drawCenteredString(font, Component.translatable(K + "say.gone"), width / 2, 20, BAD);
            leaveButton(g, mx, my);
            return;
        }
        // The guide overlay for the current step.
        BenchGuide.draw(g, font, BenchClient.host(), s, width, height);

        int n = set.steps.size();
        // The step list sits at the top and folds to three rows around the current step.
        int x = 6, y = 6;
        int w = net.minecraft.util.Mth.clamp(width / 3, 96, 150);
        int first = 0;
        int rows = n;
        // Folded, the list shows three rows starting one before the current step, clamped so the
        // window stays inside 0..n - 3.
        if (!listOpen && n > 3) {
            rows = 3;
            first = net.minecraft.util.Mth.clamp(s.step() - 1, 0, n - 3);
        }
        int ph = 21 + rows * 11;
        boolean overPanel = mx >= x && mx < x + w && my >= y && my < y + ph;
        int accent = MonitorStyle.accent();
        MonitorStyle.panel(g, x, y, x + w, y + ph,
                overPanel ? MonitorStyle.mix(accent, 0xFFFFFF, 0.20f) : accent);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFF000000 | accent);

        // The recipe's title, with the custom name if one is set.
        String name = s.ctx().contains("name") && !s.ctx().getString("name").isEmpty()
                ? I18n.get("item.melmelix.suit_part.named", s.ctx().getString("name"),
                set.title().getString())
                : set.title().getString();
        String fold = n > 3 ? (listOpen ? "▴" : "▾") : "";
        g.drawString(font, fit(name, w - 10 - (fold.isEmpty() ? 0 : 9)), x + 5, y + 4, 0xFFFFFFFF, false);
        if (!fold.isEmpty()) {
            g.drawString(font, fold, x + w - 11, y + 4, overPanel ? 0xFFFFFFFF : DIM, false);
            // The whole panel toggles the fold, but only when there are more than three steps.
            hits.add(new Hit(x, y, x + w, y + ph, () -> { listOpen = !listOpen; click(); }));
        }
        // Progress is assumed to lie in 0..1; at 0.5 the bar fills half of the w - 10 track.
        int bar = (int) ((w - 10) * s.progress());
        g.fill(x + 5, y + 14, x + w - 5, y + 16, 0xFF26303A);
        g.fill(x + 5, y + 14, x + 5 + bar, y + 16, GOOD);
        for (int r = 0; r < rows; r++) {
            int i = first + r;
            int ly = y + 20 + r * 11;
            boolean done = i < s.step();
            boolean cur = i == s.step();
            if (cur) {
                g.fill(x + 1, ly - 1, x + w - 1, ly + 9, 0xE0234058);
            }
            g.drawString(font, done ? "✔" : (cur ? "▶" : "·"), x + 5, ly,
                    done ? GOOD : (cur ? GOLD : DIM), false);
            g.drawString(font, fit(stepName(set, i).getString(), w - 22), x + 16, ly,
                    done ? DIM : (cur ? 0xFFFFFFFF : TEXT), false);
        }
        // Finesse is shown only once step play has recorded a quality; 0.85 or above turns it
        // gold.
        if (StepPlay.lastQuality >= 0) {
            Component q = Component.translatable(K + "finesse", Math.round(s.quality() * 100));
            g.drawString(font, q, x + 5, y + ph + 3, s.quality() >= 0.85f ? GOLD : DIM, true);
        }

        BenchStep st = s.currentStep();
        if (st != null) {
            // Banner naming the current step.
            Component line = Component.translatable(K + "step_of", s.step() + 1, n,
                    stepName(set, s.step()));
            int x0 = x + w + 4;
            int x1 = width - 6;
            int room = Math.max(60, x1 - x0 - 16);
            List<net.minecraft.util.FormattedCharSequence> lines = font.split(line, room);
            int lw = 16;
            for (var l : lines) {
                lw = Math.max(lw, font.width(l) + 16);
            }
            int cx = net.minecraft.util.Mth.clamp(width / 2, x0 + lw / 2, Math.max(x0 + lw / 2, x1 - lw / 2));
            int lh = lines.size() * 10 + 6;
            MonitorStyle.panel(g, cx - lw / 2, 6, cx + lw / 2, 6 + lh, MonitorStyle.accent());
            for (int i = 0; i < lines.size(); i++) {
                g.drawCenteredString(font, lines.get(i), cx, 10 + i * 10, GOLD);
            }
            // One pip per required target, lit as they are done.
            int total = java.lang.Long.bitCount(st.requiredMask());
            int have = java.lang.Long.bitCount(s.doneMask(s.step()) & st.requiredMask());
            int pw = Math.min(Math.min(120, x1 - x0), total * 12);
            for (int i = 0; i < total; i++) {
                // Pips share pw evenly; with a pw of 60 and 5 pips each is 12 pixels wide, less a
                // pixel of gap on each side.
                int px = cx - pw / 2 + i * pw / total;
                g.fill(px + 1, 6 + lh + 2, px + pw / total - 1, 6 + lh + 5,
                        i < have ? GOOD : 0xFF26303A);
            }
        }

        // Bottom row: leave, scrap (press twice to confirm), and the arms toggle.
        double now = BenchClient.now();
        boolean armed = now - scrapArmedAt < 2500;
        java.util.List<Btn> rowBtns = new java.util.ArrayList<>();
        rowBtns.add(new Btn(Component.translatable(K + "leave"), () -> { click(); BenchClient.leave(true); }));
        rowBtns.add(new Btn(Component.translatable(armed ? K + "scrap.sure" : K + "scrap"), () -> {
            click();
            // The time is checked again at click time, so a confirm that arrives after the window
            // expires only re-arms the button.
            if (BenchClient.now() - scrapArmedAt < 2500) {
                scrapArmedAt = 0;
                BenchClient.send(5, 0, 0, 0, 0, "");
            } else {
                scrapArmedAt = BenchClient.now();
            }
        }));
        // The arms toggle only shows when arms are available or already running.
        if (BenchClient.arms || s.auto()) {
            boolean auto = s.auto();
            rowBtns.add(new Btn(Component.translatable(auto ? K + "arms.stop" : K + "arms.start"), () -> {
                click();
                // The captured auto state decides the request: running sends 0 to stop and idle
                // sends 1 to start.
                BenchClient.send(7, auto ? 0 : 1, 0, 0, 0, "");
            }));
        }
        int left = bottomButtons(g, mx, my, rowBtns);
        int hintTop = height - 6 - 16;
        // An automatic run shows no hint.
        if (!s.auto() && st != null) {
            hintTop = hint(g, Component.translatable(StepPlay.canContinue(s) ? K + "hint.continue"
                    : K + "hint." + st.type.id()), left);
        }

        // Between steps a continue button appears; space and enter do the same.
        int gaugeBottom = Math.min(hintTop, height - 6 - 16) - 4;
        if (StepPlay.canContinue(s)) {
            // The step number is captured when the button is drawn, so the continue request names
            // the step that was on screen.
            int step = s.step();
            Component label = Component.translatable(K + "continue");
            int bw = Math.max(80, font.width(label) + 16);
            button(g, width / 2 - bw / 2, Math.min(hintTop, height - 6 - 16) - 16 - 4, bw, 16,
                    label, true, mx, my, () -> {
                click();
                BenchClient.send(3, step, 0, 0, 0, "");
            });
            gaugeBottom -= 20;
        }

        // Gauges fill the space left beside and below the panel.
        BenchGuide.gauges(g, font, s, width, height, gaugeBottom, x + w, y + ph + 14);
    }
    // ---------------------------------------------------------------- the thing coming out

    private void finished(GuiGraphics g, CraftSession s, int mx, int my) {
        ItemStack out = s.result();
        String line = fit(Component.translatable(K + "finished", out.getHoverName()).getString(),
                width - 12 - 40);
        int lw = font.width(line) + 40;
        MonitorStyle.panel(g, width / 2 - lw / 2, 10, width / 2 + lw / 2, 32, MonitorStyle.accent());
        g.fill(width / 2 - lw / 2 + 1, 11, width / 2 + lw / 2 - 1, 12, GOLD);
        g.renderItem(out, width / 2 - lw / 2 + 4, 13);
        g.drawString(font, line, width / 2 - lw / 2 + 26, 17, GOLD, false);
        button(g, width / 2 - 40, 36, 80, 16, Component.translatable(K + "take"), true, mx, my,
                () -> {
                    click();
                    BenchClient.send(6, 0, 0, 0, 0, "");
                });
        int left = bottomButtons(g, mx, my,
                List.of(new Btn(Component.translatable(K + "leave"),
                        () -> { click(); BenchClient.leave(true); })));
        hint(g, Component.translatable(K + "hint.finished"), left);
    }

    // ---------------------------------------------------------------- +N popups, in the world

    private void popups(GuiGraphics g) {
        double now = BenchClient.now();
        for (StepPlay.Popup p : StepPlay.POPUPS) {
            // t runs from 0 to 1 over 900 time units of a popup's life.
            float t = (float) ((now - p.at()) / 900.0);
            // Popups rise from where they happened and are skipped when off screen.
            float[] at = BenchCam.project(p.x(), p.y() + 0.06f * BenchGeo.easeOut(t), p.z());
            if (at == null) {
                continue;
            }
            // Fully opaque until t = 0.7, then fades linearly to 0 at t = 1; below an alpha of 12
            // the popup is skipped.
            int a = (int) (255 * (t < 0.7f ? 1f : (1 - t) / 0.3f));
            if (a < 12) {
                continue;
            }
            // Starts at 1.5 times size and eases down to 1 within the first fifth of its life.
            float sc = 1f + 0.5f * (1 - BenchGeo.easeOut(Math.min(1f, t * 5)));
            Component c = Component.translatable(p.key());
            g.pose().pushPose();
            g.pose().translate(at[0], at[1], 0);
            g.pose().scale(sc, sc, 1);
            g.drawString(font, c, -font.width(c) / 2, -4, (a << 24) | (p.colour() & 0xFFFFFF), true);
            g.pose().popPose();
        }
    }

    // ---------------------------------------------------------------- input

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            // Last registered first, so areas drawn later win.
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit h = hits.get(i);
                if (mx >= h.x0 && mx < h.x1 && my >= h.y0 && my < h.y1) {
                    h.run.run();
                    return true;
                }
            }
        }
        CraftSession s = BenchClient.session();
        // A left click anywhere on a finished session takes the result.
        if (s != null && s.finished() && button == 0) {
            BenchClient.send(6, 0, 0, 0, 0, "");
            return true;
        }
        // Any button on an active session goes to step play and is consumed here.
        if (s != null && s.active()) {
            StepPlay.press(button);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Releases always reach step play, even when the press was taken by a button, so a held
        // state cannot get stuck.
        StepPlay.release(button);
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        CraftSession s = BenchClient.session();
        if (s != null && s.idle()) {
            // Over the card the costs scroll; over the tree the tree scrolls.
            if (mx >= cardX0 && mx < cardX1 && my >= cardY0 && my < cardY1) {
                // The card scrolls one cost row per notch; the tree scrolls one entry row's height
                // per notch. Both are clamped at the next frame.
                cardScroll -= (int) Math.signum(scrollY);
            } else if (mx >= treeX0 && mx < treeX1 && my >= treeY0 && my < treeY1) {
                treeScroll -= (int) Math.signum(scrollY) * ROW_H;
            }
            return true;
        }
        // Otherwise the wheel goes to step play.
        StepPlay.wheel(scrollY);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        CraftSession s = BenchClient.session();
        // The perspective key still works while the bench is open.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Toggles only between first person and third person from behind.
        if (mc.options.keyTogglePerspective.matches(key, scan)) {
            mc.options.setCameraType(mc.options.getCameraType().isFirstPerson()
                    ? net.minecraft.client.CameraType.THIRD_PERSON_BACK
                    : net.minecraft.client.CameraType.FIRST_PERSON);
            return true;
        }
        switch (key) {
            // Space, enter and keypad enter.
            case 32, 257, 335 -> {
                if (s != null && StepPlay.canContinue(s)) {
                    BenchClient.send(3, s.step(), 0, 0, 0, "");
                    click();
                    return true;
                }
                if (s != null && s.finished()) {
                    BenchClient.send(6, 0, 0, 0, 0, "");
                    return true;
                }
            }
            // Escape goes to step play first, and leaves the bench otherwise.
            case 256 -> {
                // Escape is taken by step play first; the bench is left only when step play does
                // not use it.
                if (!StepPlay.escape()) {
                    BenchClient.leave(true);
                }
                return true;
            }
            default -> { }
        }
        return super.keyPressed(key, scan, mods);
    }
}
