/*
 * Draws the station screen's shipyard tab as two pages, picked from a tab strip. One page is a
 * research list with a detail card, the other a refit view with a hangar list, slot list, module
 * picker and a stats band. Each render clears and rebuilds the clickable rectangles in hits and
 * records the list and picker bounds, so mouseClicked and mouseScrolled act on the layout of the
 * last frame drawn. Research reads client research state and sends Study packets; refit reads ship
 * entries from ShipyardClientState and sends Fit packets. While refit is open, tick re-asks the
 * server for that list.
 */
package com.melmelix.space.shipyard.client;

import com.melmelix.ironman.design.PlayerResearch;
import com.melmelix.ironman.design.client.ClientDesigns;
import com.melmelix.ironman.research.ResearchNodes;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.shipyard.ModuleInfo;
import com.melmelix.space.shipyard.ShipFit;
import com.melmelix.space.shipyard.ShipFrames;
import com.melmelix.space.shipyard.ShipLoadout;
import com.melmelix.space.shipyard.ShipModule;
import com.melmelix.space.shipyard.ShipModuleItem;
import com.melmelix.space.shipyard.ShipyardNetwork;
import com.melmelix.space.station.client.StationTab;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Shipyard screen's two pages: research of the space nodes, and refit of
 * the ships docked at this station.
 */
public class ShipyardTab implements StationTab {

    /**
     * Colours are ARGB with full alpha, passed straight to fills and text draws.
     */
    static final int CARD = 0xFF142030, EDGE = 0xFF27405C, INK = 0xFFDCE6F0,
            DIM = 0xFF7F93A8, GOOD = 0xFF5BD68A, WARN = 0xFFE8B030, BAD = 0xFFE0645A,
            BLUE = 0xFF2C78C8, ACCENT = 0xFF8FD0FF, ROW = 0xFF1B2A3E, ROW_ON = 0xFF2A4A70;
    private final Context ctx;
    /**
     * Any value other than 0 makes render draw the refit page.
     */
    private int page;                       // 0 research 1 refit
    /** research */
    private String picked;
    /**
     * First visible row of the research list; mouseScrolled can push it out of range, and the next
     * render clamps it.
     */
    private int listScroll;
    /** refit */
    private int shipIndex, slot = -1, candScroll;
    /**
     * Counts every tick on either page; it drives the refresh interval and the schematic blink.
     */
    private int ticks;
    private record Hit(int x, int y, int w, int h, Runnable run) {}
    /**
     * Rebuilt on every render in drawing order, and mouseClicked runs the first rectangle that
     * contains the click.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Bounds written by render for mouseScrolled to test against; the candidate bounds change only
     * while a slot is selected.
     */
    private int listX, listY, listW, listH, candX, candY, candW, candH;
    /** The what-if for the hovered candidate, drawn beside the live read-out. */
    private ShipFit preview;

    public ShipyardTab(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Resolves a translation key with arguments into display text at once.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    @Override
    public void tick() {
        ticks++;
        // With ticks just incremented, ticks % 40 == 1 fires on the first tick and every 40 ticks
        // after. The count runs on both pages, so the page button sends its own Ask at once
        // instead of waiting up to 39 ticks.
        if (page == 1 && ticks % 40 == 1) {
            PacketDistributor.sendToServer(new ShipyardNetwork.Ask(ctx.computer()), new CustomPacketPayload[0]);
        }
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int w, int h, int mx, int my, float partialTick) {
        // Clearing before drawing keeps rectangles from an earlier layout or page from catching
        // clicks.
        hits.clear();
        preview = null;
        String[] pages = {tr("gui.melmelix.shipyard.page.research"),
                tr("gui.melmelix.shipyard.page.refit")};
        int px = x;
        for (int i = 0; i < pages.length; i++) {
            // Copies the loop index into a final local so the lambda sees this button's page.
            int to = i;
            // Each tab is its text width plus 14. A 40-pixel label gives a 54-wide button, and the
            // next one starts 57 further right.
            int pw = Minecraft.getInstance().font.width(pages[i]) + 14;
            ctx.button(g, px, y, pw, 12, pages[i], true,
                    page == i ? BLUE : 0xFF46505C, mx, my, () -> {
                        page = to;
                        if (to == 1) {
                            PacketDistributor.sendToServer(new ShipyardNetwork.Ask(ctx.computer()),
                                    new CustomPacketPayload[0]);
                        }
                    });
            px += pw + 3;
        }
        // Content starts below the 12-pixel tab strip plus a 4-pixel gap.
        int top = y + 16;
        if (page == 0) research(g, x, top, w, h - 16, mx, my);
        else refit(g, x, top, w, h - 16, mx, my);
    }

    private static List<ResearchNodes.Node> nodes() {
        return ResearchNodes.section(ResearchNodes.Section.SPACE);
    }

    // ---- research --------------------------------------------------

    private void research(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        PlayerResearch r = ClientDesigns.research();
        // In creative mode the experience cost is not checked when deciding whether Study can be
        // pressed.
        boolean creative = Minecraft.getInstance().player != null
                && Minecraft.getInstance().player.getAbilities().instabuild;
        // The list card takes 46% of the width, but never less than 150: w = 400 gives 184.
        int lw = Math.max(150, w * 46 / 100);
        card(g, x, y, lw, h);
        listX = x + 3;
        listY = y + 3;
        listW = lw - 6;
        listH = h - 6;
        List<ResearchNodes.Node> all = nodes();
        // Rows mix String headers and Node entries. A header is added each time the group differs
        // from the previous node's, so a group that reappears later in the order gets a second
        // header.
        List<Object> rows = new ArrayList<>();
        String group = null;
        for (ResearchNodes.Node n : all) {
            if (!n.group().equals(group)) {
                group = n.group();
                rows.add(n.groupKey()); // string == section header
            }
            rows.add(n);
        }
        // At 11 pixels a row, a listH of 194 shows 17 rows. The clamp keeps the last page full and
        // pins the scroll at 0 when every row fits.
        int rowH = 11, visible = listH / rowH;
        listScroll = Mth.clamp(listScroll, 0, Math.max(0, rows.size() - visible));
        g.enableScissor(listX, listY, listX + listW, listY + listH);
        int done = 0;
        // Progress counts finished nodes across the whole section, not just the visible slice.
        for (ResearchNodes.Node n : all) done += ResearchNodes.has(r, n.id()) ? 1 : 0;
        for (int i = listScroll; i < rows.size() && i - listScroll < visible; i++) {
            int ry = listY + (i - listScroll) * rowH;
            Object o = rows.get(i);
            if (o instanceof String key) {
                ctx.text(g, tr(key).toUpperCase(Locale.ROOT), listX + 2, ry + 2, listW - 4, ACCENT);
                continue;
            }
            ResearchNodes.Node n = (ResearchNodes.Node) o;
            ResearchNodes.Block b = ResearchNodes.blocked(r, n);
            boolean on = n.id().equals(picked);
            // The bottom pixel of each row is a gap and does not count as hover.
            boolean hover = mx >= listX && mx < listX + listW && my >= ry && my < ry + rowH - 1;
            g.fill(listX, ry, listX + listW, ry + rowH - 1, on ? ROW_ON : hover ? 0xFF22344C : ROW);
            // Green marks finished nodes, amber nodes with nothing blocking them, and grey
            // anything else.
            int dot = b == ResearchNodes.Block.DONE ? GOOD
                    : b == ResearchNodes.Block.NONE ? WARN : 0xFF4A5868;
            g.fill(listX + 2, ry + 3, listX + 6, ry + 7, dot);
            ctx.text(g, tr(n.nameKey()), listX + 9, ry + 2, listW - 34,
                    b == ResearchNodes.Block.DONE ? INK : b == ResearchNodes.Block.NONE ? INK : DIM);
            // The level cost label is hidden once a node is done or when it costs nothing.
            if (b != ResearchNodes.Block.DONE && n.xp() > 0) {
                ctx.text(g, n.xp() + "L", listX + listW - 22, ry + 2, 20, DIM);
            }
            // Only node rows get a rectangle, so clicking a header does nothing.
            hits.add(new Hit(listX, ry, listW, rowH - 1, () -> picked = n.id()));
        }
        g.disableScissor();

        // detail card
        int dx = x + lw + 4, dw = w - lw - 4;
        card(g, dx, y, dw, h);
        ctx.text(g, tr("gui.melmelix.shipyard.research_progress", done, all.size()),
                dx + 6, y + 5, dw - 12, DIM);
        // An id that byId cannot resolve is drawn as if nothing were picked.
        ResearchNodes.Node n = picked == null ? null : ResearchNodes.byId(picked);
        if (n == null) {
            wrap(g, tr("gui.melmelix.shipyard.research_intro"), dx + 6, y + 20, dw - 12, INK, 12);
            return;
        }
        ResearchNodes.Block b = ResearchNodes.blocked(r, n);
        int ty = y + 18;
        g.renderItem(n.iconStack(), dx + 6, ty);
        ctx.text(g, tr(n.nameKey()), dx + 26, ty + 1, dw - 32, 0xFFFFFFFF);
        ctx.text(g, tr(n.groupKey()), dx + 26, ty + 10, dw - 32, ACCENT);
        ty += 22;
        // wrap returns the y below its last drawn line, which lets the requirement lines stack
        // beneath a description of up to 6 lines.
        ty = wrap(g, tr(n.descKey()), dx + 6, ty, dw - 12, INK, 6);
        ty += 4;
        for (String need : n.requires()) {
            // A requirement counts as met once the required node's tier is at least 1.
            boolean ok = r.tier(need) >= 1;
            ctx.text(g, (ok ? "+ " : "- ") + tr("gui.melmelix.shipyard.needs",
                            tr(ResearchNodes.nameKeyOf(need))),
                    dx + 6, ty, dw - 12, ok ? GOOD : BAD);
            ty += 10;
        }
        if (n.gate() != null) {
            boolean ok = ResearchNodes.gateOpen(r, n.gate());
            ctx.text(g, (ok ? "+ " : "- ") + tr("gui.melmelix.shipyard.gate." + n.gate()),
                    dx + 6, ty, dw - 12, ok ? GOOD : BAD);
            ty += 10;
        }
        int lvl = Minecraft.getInstance().player == null
                ? 0 : Minecraft.getInstance().player.experienceLevel;
        boolean canPay = creative || lvl >= n.xp();
        // A node that is open but not affordable shows its cost against the player's level, for
        // example cost 10 with level 4.
        String state = switch (b) {
            case DONE -> tr("gui.melmelix.shipyard.state.done");
            case NONE -> canPay ? tr("gui.melmelix.shipyard.state.open", n.xp())
                    : tr("gui.melmelix.shipyard.state.xp", n.xp(), lvl);
            default -> tr("gui.melmelix.shipyard.state.locked");
        };
        ctx.text(g, state, dx + 6, y + h - 30, dw - 12,
                b == ResearchNodes.Block.DONE ? GOOD
                        : b == ResearchNodes.Block.NONE && canPay ? WARN : BAD);
        String id = n.id();
        // The button is active only for an open, affordable node. It just sends Study for the id,
        // and the server carries it out.
        ctx.button(g, dx + 6, y + h - 18, dw - 12, 13,
                tr("gui.melmelix.shipyard.study", n.xp()),
                b == ResearchNodes.Block.NONE && canPay, 0xFF2E9E4F, mx, my,
                () -> PacketDistributor.sendToServer(new ShipyardNetwork.Study(ctx.computer(), id),
                        new CustomPacketPayload[0]));
    }

    // ---- refit -----------------------------------------------------

    private void refit(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // Ship entries for this computer, as cached from the server's replies to Ask.
        List<ShipyardNetwork.Entry> ships = ShipyardClientState.ships(ctx.computer());
        // The hangar column is a fifth of the width, but never less than 92.
        int lw = Math.max(92, w / 5);
        card(g, x, y, lw, h);
        ctx.text(g, tr("gui.melmelix.shipyard.hangar"), x + 5, y + 4, lw - 10, ACCENT);
        // With no ships, the page shows hints and returns before any slot or picker rectangles are
        // added.
        if (ships.isEmpty()) {
            wrap(g, tr("gui.melmelix.shipyard.no_ships"), x + 5, y + 18, lw - 10, DIM, 8);
            card(g, x + lw + 4, y, w - lw - 4, h);
            wrap(g, tr("gui.melmelix.shipyard.refit_intro"), x + lw + 10, y + 8, w - lw - 16, INK, 12);
            return;
        }
        // Clamps the index in case the list shrank since the last frame; the list has at least one
        // entry here.
        shipIndex = Mth.clamp(shipIndex, 0, ships.size() - 1);
        int ry = y + 16;
        // Rows sit 22 apart, and drawing stops when the next 20-pixel row would overrun the card.
        // Ships past that point get no row and no rectangle.
        for (int i = 0; i < ships.size() && ry + 20 < y + h; i++, ry += 22) {
            ShipyardNetwork.Entry e = ships.get(i);
            ShipTier frame = ShipTier.byOrdinal(e.frame());
            ShipLoadout l = ShipLoadout.load(frame, e.loadout());
            // When load returns null, an empty loadout for the frame stands in, so the rating
            // still shows.
            ShipFit f = ShipFit.of(l == null ? ShipLoadout.empty(frame) : l);
            boolean on = i == shipIndex;
            g.fill(x + 3, ry, x + lw - 3, ry + 20, on ? ROW_ON : ROW);
            String name = e.name().isEmpty() ? tr(frame.langKey()) : e.name();
            ctx.text(g, name, x + 6, ry + 2, lw - 12, INK);
            ctx.text(g, tr("gui.melmelix.shipyard.ship_line", f.rating(),
                            Math.round(e.hull() * 100.0F)),
                    x + 6, ry + 11, lw - 12, e.docked() ? GOOD : DIM);
            int idx = i;
            // Clicking the ship already selected keeps the chosen slot; clicking another clears
            // it.
            hits.add(new Hit(x + 3, ry, lw - 6, 20, () -> {
                if (shipIndex != idx) {
                    shipIndex = idx;
                    slot = -1;
                }
            }));
        }
        ShipyardNetwork.Entry e = ships.get(shipIndex);
        ShipTier frame = ShipTier.byOrdinal(e.frame());
        ShipLoadout l0 = ShipLoadout.load(frame, e.loadout());
        // The same empty-loadout fallback as the hangar rows, so live, l and the schematic are
        // never built from null.
        ShipLoadout l = l0 == null ? ShipLoadout.empty(frame) : l0;
        ShipFit live = ShipFit.of(l);
        List<ShipFrames.Slot> slots = ShipFrames.slots(frame);

        // schematic + slate
        int mxL = x + lw + 4, mw = (w - lw - 8) / 2;
        card(g, mxL, y, mw, h - 40);
        // The schematic gets at most 70 pixels, or a third of the area above the stats band.
        int schH = Math.min(70, (h - 40) / 3);
        schematic(g, frame, l, mxL + 4, y + 4, mw - 8, schH);
        int sy = y + schH + 8, rowH = 11;
        for (ShipFrames.Slot s : slots) {
            // Slots that would reach into the stats band are not drawn and cannot be clicked.
            if (sy + rowH > y + h - 42) break;
            ShipModule m = l.get(s.index());
            boolean on = s.index() == slot;
            g.fill(mxL + 3, sy, mxL + mw - 3, sy + rowH - 1, on ? ROW_ON : ROW);
            ctx.text(g, tr(s.mount().langKey()), mxL + 6, sy + 2, mw / 2 - 8, DIM);
            ctx.text(g, m == null ? tr("gui.melmelix.shipyard.empty") : m.name().getString(),
                    mxL + mw / 2, sy + 2, mw / 2 - 6, m == null ? 0xFF5A6878 : tierInk(m.tier()));
            int si = s.index();
            hits.add(new Hit(mxL + 3, sy, mw - 6, rowH - 1, () -> slot = si));
            sy += rowH;
        }

        // module picker
        int cx = mxL + mw + 4, cw = w - (cx - x);
        card(g, cx, y, cw, h - 40);
        // The picker appears only when slot is a valid position in this frame's slot list, and it
        // indexes both slots and the loadout by that position.
        if (slot >= 0 && slot < slots.size()) {
            ShipFrames.Slot s = slots.get(slot);
            ShipModule cur = l.get(slot);
            ctx.text(g, tr(s.mount().langKey()), cx + 5, y + 4, cw - 10, ACCENT);
            int si = slot;
            // Remove sends Fit with inventory index -1 and is enabled only when the slot holds a
            // module.
            ctx.button(g, cx + cw - 50, y + 2, 46, 11, tr("gui.melmelix.shipyard.remove"),
                    cur != null, 0xFFB0463C, mx, my, () -> PacketDistributor.sendToServer(
                            new ShipyardNetwork.Fit(ctx.computer(), e.entityId(), si, -1),
                            new CustomPacketPayload[0]));
            Inventory inv = Minecraft.getInstance().player.getInventory();
            int cy = y + 17;
            candX = cx;
            candY = cy;
            candW = cw;
            candH = h - 40 - 20;
            List<Integer> cands = new ArrayList<>();
            // Candidates are inventory positions whose stack reads as a module that fits the
            // mount. The position, not the stack, is what Install sends.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ShipModule m = ShipModule.of(inv.getItem(i));
                if (m != null && m.fits(s.mount())) cands.add(i);
            }
            if (cands.isEmpty()) wrap(g, tr("gui.melmelix.shipyard.no_modules"),
                    cx + 5, cy, cw - 10, DIM, 8);
            int ch = 20;
            // At least one row is treated as visible, so the scroll clamp stays valid when candH
            // is small: 130 pixels give 6 rows of 20.
            int vis = Math.max(1, candH / ch);
            candScroll = Mth.clamp(candScroll, 0, Math.max(0, cands.size() - vis));
            for (int k = candScroll; k < cands.size() && k - candScroll < vis; k++) {
                int inv0 = cands.get(k);
                ItemStack st = inv.getItem(inv0);
                ShipModule m = ShipModule.of(st);
                int yy = cy + (k - candScroll) * ch;
                // refuse returns null when the module can go in this slot, otherwise a translation
                // key. The key is shown with the frame's cap as its argument.
                String why = l.refuse(slot, m);
                boolean hover = mx >= cx + 3 && mx < cx + cw - 3 && my >= yy && my < yy + ch - 2;
                g.fill(cx + 3, yy, cx + cw - 3, yy + ch - 2, hover ? 0xFF22344C : ROW);
                g.renderItem(st, cx + 5, yy + 1);
                ctx.text(g, m.name().getString(), cx + 24, yy + 2, cw - 80,
                        why == null ? tierInk(m.tier()) : BAD);
                ctx.text(g, why == null ? ModuleInfo.lines(m).get(0).getString()
                                : tr(why, ShipFrames.cap(frame)),
                        cx + 24, yy + 10, cw - 80, DIM);
                // Install is enabled only when refuse returned null. The change shows up once the
                // server's next reply updates ShipyardClientState.
                ctx.button(g, cx + cw - 52, yy + 3, 48, 12,
                        tr("gui.melmelix.shipyard.install"), why == null, 0xFF2E9E4F,
                        mx, my, () -> PacketDistributor.sendToServer(
                                new ShipyardNetwork.Fit(ctx.computer(), e.entityId(), si, inv0),
                                new CustomPacketPayload[0]));
                // The what-if fit is the current loadout with this module in the selected slot.
                // The stats band shows it as a preview row.
                if (hover && why == null) preview = ShipFit.of(l.with(slot, m));
            }
        } else {
            wrap(g, tr("gui.melmelix.shipyard.pick_slot"), cx + 5, y + 6, cw - 10, DIM, 8);
        }

        // stats - live values with the hovered candidate's preview beside them
        stats(g, live, preview, mxL, y + h - 37, w - lw - 4, 37);
    }

    private void stats(GuiGraphics g, ShipFit f, ShipFit p, int x, int y, int w, int h) {
        card(g, x, y, w, h);
        // Each cell holds a label, the live value, and the preview value or null when nothing is
        // hovered.
        String[][] cells = {
                {tr("gui.melmelix.shipyard.stat.rating"), "T" + f.rating(),
                        p == null ? null : "T" + p.rating()},
                {tr("gui.melmelix.shipyard.stat.power"),
                        ModuleInfo.num(f.powerDraw()) + "/" + ModuleInfo.num(f.powerOut()),
                        p == null ? null : ModuleInfo.num(p.powerDraw()) + "/" + ModuleInfo.num(p.powerOut())},
                {tr("gui.melmelix.shipyard.stat.speed"), ModuleInfo.num(f.flight().spaceMax() * 20.0),
                        p == null ? null : ModuleInfo.num(p.flight().spaceMax() * 20.0)},
                {tr("gui.melmelix.shipyard.stat.hull"), ModuleInfo.num(f.defence().hull()),
                        p == null ? null : ModuleInfo.num(p.defence().hull())},
                {tr("gui.melmelix.shipyard.stat.shield"), ModuleInfo.num(f.defence().shield()),
                        p == null ? null : ModuleInfo.num(p.defence().shield())},
                {tr("gui.melmelix.shipyard.stat.void"), voidText(f),
                        p == null ? null : voidText(p)},
                {tr("gui.melmelix.shipyard.stat.hold"), Integer.toString(f.cargoSlots()),
                        p == null ? null : Integer.toString(p.cargoSlots())},
                {tr("gui.melmelix.shipyard.stat.jump"),
                        tr(f.jumpCapable() ? "gui.melmelix.shipyard.yes" : "gui.melmelix.shipyard.no"),
                        p == null ? null : tr(p.jumpCapable() ? "gui.melmelix.shipyard.yes" : "gui.melmelix.shipyard.no")},
        };
        // Eight equal columns share the width: w = 304 gives 37 pixels each.
        int cw = (w - 8) / cells.length;
        for (int i = 0; i < cells.length; i++) {
            int cx = x + 4 + i * cw;
            ctx.text(g, cells[i][0], cx, y + 4, cw - 2, DIM);
            // The indexes tie warnings to rows: power (1) turns amber when derate is below 1, and
            // jump (7) when the ship cannot jump.
            boolean bad = (i == 1 && f.derate() < 1f) || (i == 7 && !f.jumpCapable());
            ctx.text(g, cells[i][1], cx, y + 14, cw - 2, bad ? WARN : INK);
            // A preview value is drawn only when it differs from the live one, so unchanged stats
            // stay quiet.
            if (cells[i][2] != null && !cells[i][2].equals(cells[i][1])) {
                ctx.text(g, "> " + cells[i][2], cx, y + 24, cw - 2, ACCENT);
            }
        }
        // the sim's own words for whatever would keep this ship on the ground
        if (p == null && f.jumpBlock() != null && f.jumpTier() > 0) {
            ctx.text(g, tr(f.jumpBlock()), x + 4, y + 24, w - 8, WARN);
        } else if (p == null && !f.flightworthy()) {
            ctx.text(g, tr("gui.melmelix.shipyard.grounded"), x + 4, y + 24, w - 8, BAD);
        }
    }

    /** An infinite pressure rating is shown as a word instead of a number. */
    private static String voidText(ShipFit f) {
        return Float.isInfinite(f.pressureRating())
                ? tr("gui.melmelix.shipyard.void_any") : ModuleInfo.num(f.pressureRating());
    }

    private void schematic(GuiGraphics g, ShipTier frame, ShipLoadout l,
                           int x, int y, int w, int h) {
        // Draws a top-down outline of the frame sized to fit the box, with the nose on the right
        // and a dot for each slot.
        g.fill(x, y, x + w, y + h, 0xFF0C1622);
        for (int gx = x; gx < x + w; gx += 8) g.fill(gx, y, gx + 1, y + h, 0xFF122030);
        var z = frame.size();
        // The smaller of the two ratios lets both the length and the span fit inside the margins.
        double scale = Math.min((w - 10) / z.length(), (h - 8) / z.span());
        int cx = x + w / 2, cy = y + h / 2;
        int hl = (int) (z.length() * scale / 2), hs = (int) (z.span() * scale / 2);
        int hb = (int) (z.hitWidth() * scale / 2);
        g.fill(cx - hl, cy - hb, cx + hl, cy + hb, 0xFF23405E);
        // Each column left of centre gets a one-pixel line whose half-height falls linearly from
        // 0.9 of hs to 0. At i = hl / 2 it is 0.45 of hs.
        for (int i = 0; i < hl; i++) {
            int span = (int) (hs * (1 - (double) i / hl) * 0.9);
            g.fill(cx - i, cy - span, cx - i + 1, cy + span, 0x6623405E);
        }
        g.fill(cx + hl - 2, cy - 1, cx + hl + 2, cy + 1, 0xFF6FB8FF);
        // pulse steps 0 to 19 every 4 ticks, so the selected dot is white for 40 ticks out of
        // every 80.
        int pulse = (ticks / 4) % 20; // slow blueprint sweep
        for (ShipFrames.Slot s : ShipFrames.slots(frame)) {
            // A slot's z offset maps to screen x along the hull, and its x offset to screen y.
            int sx = cx + (int) (s.offset().z * scale);
            int syy = cy + (int) (s.offset().x * scale);
            ShipModule m = l.get(s.index());
            int col = m == null ? 0xFF4A5868
                    : (0xFF000000 | ShipModuleItem.tierColour(m.tier()).getColor());
            boolean on = s.index() == slot;
            int r = on ? 3 : 2;
            g.fill(sx - r, syy - r, sx + r, syy + r,
                    on && pulse < 10 ? 0xFFFFFFFF : col);
        }
    }

    private static int tierInk(int tier) {
        Integer c = ShipModuleItem.tierColour(tier).getColor();
        // When the tier colour carries no RGB value, the fallback is the RGB part of INK.
        return 0xFF000000 | (c == null ? 0xDCE6F0 : c);
    }

    private int wrap(GuiGraphics g, String s, int x, int y, int w, int colour, int maxLines) {
        Font font = Minecraft.getInstance().font;
        int n = 0;
        for (FormattedCharSequence line : font.split(Component.literal(s), w)) {
            if (n++ >= maxLines) break;
            g.drawString(font, line, x, y, colour, false);
            y += 10;
        }
        return y;
    }

    private static void card(GuiGraphics g, int x, int y, int w, int h) {
        // A one-pixel EDGE border around a CARD fill.
        g.fill(x, y, x + w, y + h, EDGE);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, CARD);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        for (Hit hit : hits) {
            // The mouse button is not checked, so any button runs the first matching rectangle and
            // plays the click sound.
            if (mx >= hit.x && mx < hit.x + hit.w && my >= hit.y && my < hit.y + hit.h) {
                hit.run.run();
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.4f, 0.25f));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollY) {
        if (page == 0 && mx >= listX && mx < listX + listW && my >= listY && my < listY + listH) {
            // Only the sign of the wheel is used. The list moves three rows per notch and the
            // picker one, and scrolling up lowers the offset; the next render clamps both.
            listScroll -= (int) Math.signum(scrollY) * 3;
            return true;
        }
        if (page == 1 && mx >= candX && mx < candX + candW
                && my >= candY && my < candY + candH) {
            candScroll -= (int) Math.signum(scrollY);
            return true;
        }
        return false;
    }
}
