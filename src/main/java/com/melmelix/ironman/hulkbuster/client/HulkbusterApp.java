package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.ironman.hulkbuster.HulkbusterBill;
import com.melmelix.ironman.hulkbuster.HulkbusterNet;
import com.melmelix.ironman.hulkbuster.Mark44Pieces;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Hulkbuster app on the computer screen: a supply card, a suit card and a hangar card, shown side by
 * side on wide panels and switched with a tab bar on narrow ones. It talks to the server through
 * {@link HulkbusterNet} packets.
 */
public final class HulkbusterApp {
    private static final int PANEL = 0xFF20232A, CARD = 0xFF2A2E36, TEXT = 0xFFE4E7EC, MUTED = 0xFF9AA4B0;
    private static final int GOOD = 0xFF4FBF6A, BAD = 0xFFD0503C, RED = 0xFFC8302E, GOLD = 0xFFD8A040, BLUE = 0xFF2F6FB8;
    /**
     * Negative ids mark clicks handled on the client; server actions are zero or positive. Piece
     * tabs count down from PIECE_TAB, so piece i gets -10 - i, and that range stays clear of the
     * three tab ids.
     */
    private static final int TAB_GANTRY = -1, TAB_SUIT = -2, TAB_HANGAR = -3, PIECE_TAB = -10;

    private final BlockPos computer;
    /**
     * Rebuilt on every render, so a click only matches what was drawn in the last frame. An area
     * that is not drawn, or a disabled button, cannot be clicked.
     */
    private final List<Object[]> hits = new ArrayList<>();   // x, y, w, h, actionId
    private final List<Object[]> items = new ArrayList<>();  // x, y, stack (for the item grid tooltips)
    private boolean printing, powered, received;
    private int flags;
    private int hangar;          // where the suit is, as reported by the server
    private String where = "";
    private int tab, piece;
    /**
     * Starts far in the past so the first poll always sends a request.
     */
    private long asked = -1000;

    public HulkbusterApp(BlockPos computer) { this.computer = computer; }

    /** The app that polled last - server state reports go to it when they are for its computer. */
    private static HulkbusterApp current;

    /**
     * A report for some other computer, or one that comes when no app has polled, is dropped.
     * Setting received opens the app on the next frame.
     */
    public static void receive(HulkbusterNet.AppState p) {
        if (current != null && current.computer.equals(p.pos())) {
            current.flags = p.flags();
            current.printing = p.printing();
            current.powered = p.powered();
            current.hangar = p.hangar();
            current.where = p.where();
            current.received = true;
        }
    }

    private static Font font() { return Minecraft.getInstance().font; }
    private void send(int action) { PacketDistributor.sendToServer(new HulkbusterNet.AppAction(computer, action)); }

    /** Ask the server for fresh state about once a second while the app is open. */
    public void poll() {
        // Whichever app rendered last takes the reports, so an app that is no longer drawn stops
        // getting them.
        current = this;
        long now = Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime();
        // Sends at most once every 21 ticks. If the game time goes backwards, as after a world
        // change, it sends at once instead of waiting for the clock to catch up.
        if (now - asked > 20 || now < asked) { asked = now; send(0); }
    }

    /** Whether the server has reported the app's content as available; until then everything stays locked. */
    public boolean shown() { return received && (flags & 0x10) != 0; }

    /**
     * The bx, by, bw, bh arguments give the panel rectangle, and mx, my the mouse position. t is
     * the bob time for the floating piece; c is not read here.
     */
    public void render(GuiGraphics g, int bx, int by, int bw, int bh, int c, int mx, int my, float t) {
        poll();
        hits.clear();
        items.clear();
        g.fill(bx, by, bx + bw, by + bh, PANEL);
        Font f = font();
        g.drawString(f, net.minecraft.network.chat.Component.translatable(bw >= 260
                ? "gui.melmelix.hulkbuster_app.title" : "gui.melmelix.hulkbuster_app.title_short"),
                bx + 6, by + 5, TEXT, false);
        g.fill(bx + 6, by + 15, bx + bw - 6, by + 16, RED);

        if (!received) {   // first report may still be in flight
            g.drawString(f, net.minecraft.network.chat.Component.translatable("gui.melmelix.hulkbuster_app.connecting"), bx + 6, by + 22, MUTED, false);
            return;
        }
        // Return before any card is drawn, so the hit list stays empty and no action can be
        // clicked.
        if (!shown()) {   // locked - nothing's presented until the server says otherwise
            g.drawWordWrap(f, net.minecraft.network.chat.Component.translatable("gui.melmelix.hulkbuster_app.locked"),
                    bx + 6, by + 22, bw - 12, MUTED);
            return;
        }
        // The 260 threshold is the same one that picks the long title, so the wide layout always
        // has the full title.
        if (bw >= 260) {   // wide panel: the two cards sit side by side and both stay visible
            int cw = (bw - 18) / 2;
            // This reserves 28 px for the header and gaps, plus the 44 px hangar card and its 6 px
            // gap. For example, bh 200 gives ch 122.
            int ch = bh - 28 - 44 - 6;   // room left for the hangar card under the two cards
            supplyCard(g, bx + 6, by + 22, cw, ch);
            // Only the suit card is drawn here, with the gantry card's research bit (4) read
            // separately. The supply card takes the gantry card's slot.
            card(g, bx + 12 + cw, by + 22, cw, ch, true, mx, my, t);
            hangarCard(g, bx + 6, by + 22 + ch + 6, bw - 12, HANGAR_H, mx, my);
            return;
        }
        // Narrow panel: the tabs are right-aligned in the width left beside the title, and the selected
        // card takes the space under them.
        net.minecraft.network.chat.Component[] tabs = {
                net.minecraft.network.chat.Component.translatable("gui.melmelix.hulkbuster_app.tab_gantry"),
                net.minecraft.network.chat.Component.translatable("gui.melmelix.hulkbuster_app.tab_suit"),
                net.minecraft.network.chat.Component.translatable("gui.melmelix.hulkbuster_app.tab_hangar") };
        int[] colours = { 0xFFB08030, RED, BLUE };
        int[] ids = { TAB_GANTRY, TAB_SUIT, TAB_HANGAR };
        int tx = bx + bw - 6;
        int titleRight = bx + 6 + f.width(net.minecraft.network.chat.Component.translatable("gui.melmelix.hulkbuster_app.title_short")) + 4;
        // Tabs are laid out from right to left. Each tab gets at most its text width plus 8, and
        // at most its share of the room still free. The floor of 24 px lets them overlap the title
        // instead of going to zero.
        for (int i = tabs.length - 1; i >= 0; i--) {
            int tw = Math.min(f.width(tabs[i]) + 8, Math.max(24, (tx - titleRight) / (i + 1) - 2));   // the room left, shared between the tabs
            tx -= tw;
            boolean on = tab == i;
            boolean hover = mx >= tx && mx < tx + tw && my >= by + 2 && my < by + 14;
            g.fill(tx, by + 2, tx + tw, by + 14, on ? colours[i] : (hover ? 0xFF3A3F4A : CARD));
            g.drawString(f, f.plainSubstrByWidth(tabs[i].getString(), tw - 6), tx + 4, by + 4, on ? TEXT : MUTED, false);
            hits.add(new Object[] { tx, by + 2, tw, 12, ids[i] });
            tx -= 2;
        }
        // Any tab value other than 0 or 2 shows the suit card.
        if (tab == 2) hangarCard(g, bx + 6, by + 20, bw - 12, bh - 24, mx, my);
        else if (tab == 0) supplyCard(g, bx + 6, by + 20, bw - 12, bh - 24);
        else card(g, bx + 6, by + 20, bw - 12, bh - 24, true, mx, my, t);
    }

    // ================================================================================
    //  HANGAR
    // ================================================================================

    private static final int HANGAR_H = 44;

    /** Where your suit is, and the buttons that move it: recall an onsite one home, send a stored one out. */
    private void hangarCard(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        Font f = font();
        g.fill(x, y, x + w, y + h, CARD);
        g.fill(x, y, x + w, y + 1, BLUE);
        g.drawString(f, net.minecraft.network.chat.Component.translatable("gui.melmelix.hulkbuster_app.hangar"), x + 4, y + 4, TEXT, false);
        String s = switch (hangar) {
            case 1 -> "parked"; case 2 -> "parked_offline"; case 3 -> "stored";
            case 4 -> "piloting"; case 5 -> "transit"; case 6 -> "pod"; default -> "none";
        };
        // Codes 1, 2 and 4 offer recall, and code 3 offers deploy. Transit (5), pod (6) and
        // unknown codes get only a disabled button.
        boolean recall = hangar == 1 || hangar == 4 || hangar == 2;   // a piloted suit can be recalled too
        boolean deploy = hangar == 3;
        // Wide panel: status on the left, the button on the right. Narrow: status and hint over the full
        // width, the button below the hint.
        int bw = Math.min(w - 8, 110);
        int bh = 14;
        // Only the 44 px wide-panel card fits the side-by-side layout. Taller cards put the button
        // along the bottom.
        boolean side = h < 60;
        int bx = side ? x + w - 4 - bw : x + 4;
        int by = side ? y + h - 4 - bh : y + h - 18;
        int textW = side ? w - bw - 14 : w - 8;
        // Offline wears the warning colour.
        g.drawWordWrap(f, net.minecraft.network.chat.Component.translatable("gui.melmelix.hulkbuster_app.hangar." + s, where),
                x + 4, y + 15, textW, hangar == 2 ? BAD : MUTED);
        // The hint is placed above the button by its wrapped height, so it grows upward as it
        // wraps.
        if (!side) g.drawWordWrap(f, net.minecraft.network.chat.Component.translatable("gui.melmelix.hulkbuster_app.hangar.hint"),
                x + 4, by - 4 - f.wordWrapHeight(net.minecraft.network.chat.Component.translatable("gui.melmelix.hulkbuster_app.hangar.hint"), w - 8), w - 8, 0xFF707A86);
        // Without power the button is disabled even when a move is possible. The label then says
        // no power, whatever the state.
        boolean enabled = (recall || deploy) && powered;
        boolean hover = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
        g.fill(bx, by, bx + bw, by + bh, !enabled ? 0xFF3A3D44 : (hover ? 0xFF4F8FD8 : BLUE));
        net.minecraft.network.chat.Component label = net.minecraft.network.chat.Component.translatable(
                !powered ? "gui.melmelix.hulkbuster_app.no_power"
                        : deploy ? "gui.melmelix.hulkbuster_app.hangar.deploy"
                        : "gui.melmelix.hulkbuster_app.hangar.recall");
        String ls = f.plainSubstrByWidth(label.getString(), bw - 4);
        g.drawString(f, ls, bx + bw / 2 - f.width(ls) / 2, by + 3, enabled ? TEXT : MUTED, false);
        // Action 6 means deploy and 5 means recall. Both are only sent while the button is
        // enabled.
        if (enabled) hits.add(new Object[] { bx, by, bw, bh, deploy ? 6 : 5 });
    }

    // ================================================================================
    //  SUPPLY - which suit pieces are stored, being forged or missing
    // ================================================================================

    /** One line per suit piece, with its state as reported in the server's flags. */
    private void supplyCard(GuiGraphics g, int x, int y, int w, int h) {
        net.minecraft.client.gui.Font f = font();
        g.fill(x, y, x + w, y + h, CARD);
        g.fill(x, y, x + w, y + 1, GOLD);
        g.drawString(f, net.minecraft.network.chat.Component.translatable("gui.melmelix.r247eb.hb_app.supply"), x + 4, y + 4, TEXT, false);
        g.drawString(f, f.plainSubstrByWidth(net.minecraft.network.chat.Component.translatable("gui.melmelix.r247eb.hb_app.supply_sub").getString(), w - 8), x + 4, y + 13, MUTED, false);
        // Flag bits 8 to 11 mark the four stored pieces. Bits 12 to 14 hold the piece being forged
        // plus one, so 0 gives -1 and no piece matches.
        int bits = (flags >> 8) & 0xF;
        int forging = ((flags >> 12) & 0x7) - 1;
        int ry = y + 26;
        for (int i = 0; i < 4; i++) {   // one line per piece
            boolean have = (bits & (1 << i)) != 0;
            String state = have ? "stored" : (forging == i ? "forging" : "missing");
            int colour = have ? GOOD : (forging == i ? GOLD : MUTED);
            g.fill(x + 4, ry + 1, x + 10, ry + 7, have ? GOOD : (forging == i ? GOLD : 0xFF3A3D44));
            g.drawString(f, net.minecraft.network.chat.Component.translatable(
                            "message.melmelix.r247eb.mark44.piece." + Mark44Pieces.NAMES[i]), x + 14, ry, TEXT, false);
            net.minecraft.network.chat.Component st = net.minecraft.network.chat.Component.translatable(
                    "gui.melmelix.r247eb.hb_app." + state);
            g.drawString(f, st, x + w - 4 - f.width(st), ry, colour, false);
            ry += 12;
        }
        net.minecraft.network.chat.Component hint = net.minecraft.network.chat.Component.translatable("gui.melmelix.r247eb.hb_app.supply_hint");
        // The hint is left out rather than clipped when it would overrun the card's bottom 2 px.
        if (ry + 4 + f.wordWrapHeight(hint, w - 8) <= y + h - 2)
            g.drawWordWrap(f, hint, x + 4, ry + 4, w - 8, 0xFF707A86);
    }

    // ================================================================================
    //  ONE CARD (gantry or suit) - same layout either way: the piece, the bill, the button
    // ================================================================================

    private void card(GuiGraphics g, int x, int y, int w, int h, boolean suit, int mx, int my, float t) {
        Font f = font();
        g.fill(x, y, x + w, y + h, CARD);
        g.fill(x, y, x + w, y + 1, suit ? RED : GOLD);
        g.drawString(f, net.minecraft.network.chat.Component.translatable(suit ? "gui.melmelix.hulkbuster_app.suit" : "gui.melmelix.hulkbuster_app.gantry"), x + 4, y + 4, TEXT, false);
        g.drawString(f, net.minecraft.network.chat.Component.translatable(suit ? "gui.melmelix.hulkbuster_app.suit_sub" : "gui.melmelix.hulkbuster_app.gantry_sub"), x + 4, y + 13, MUTED, false);

        // The piece itself, floating on the card.
        ItemStack sheet = Mark44Pieces.sheet(piece);
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x + w - 22, y + 3 + Mth.sin(t * 0.08f) * 1.0f, 0);
        g.renderItem(sheet, 0, 0);
        pose.popPose();

        // Piece selector tabs.
        int names = 4;
        // Four equal tabs with 2 px gaps. For example, w 120 gives (112 - 6) / 4 = 26 px each.
        int tw = (w - 8 - (names - 1) * 2) / names;
        for (int i = 0; i < names; i++) {
            int tx = x + 4 + i * (tw + 2), ty = y + 23;
            boolean on = piece == i;
            boolean hv = mx >= tx && mx < tx + tw && my >= ty && my < ty + 11;
            g.fill(tx, ty, tx + tw, ty + 11, on ? RED : (hv ? 0xFF3A3F4A : PANEL));
            String label = f.plainSubstrByWidth(net.minecraft.network.chat.Component.translatable(
                    "message.melmelix.r247eb.mark44.piece." + Mark44Pieces.NAMES[i]).getString(), tw - 4);
            g.drawString(f, label, tx + tw / 2 - f.width(label) / 2, ty + 2, on ? TEXT : MUTED, false);
            hits.add(new Object[] { tx, ty, tw, 11, PIECE_TAB - i });
        }

        // The bill, as an item grid (hover a slot for the item's name, like an inventory).
        List<HulkbusterBill.Line> bill = HulkbusterBill.piece(piece);
        // Assumes a local player exists. This only runs while the screen is open in a world.
        Inventory inv = Minecraft.getInstance().player.getInventory();
        // The grid fills column by column: i / rows gives the column and i % rows the row. At
        // least two columns are used, with one more for every 62 px.
        int cols = Math.max(2, (w - 8) / 62), rows = (bill.size() + cols - 1) / cols, colW = (w - 8) / cols;
        for (int i = 0; i < bill.size(); i++) {
            HulkbusterBill.Line l = bill.get(i);
            int cx = x + 4 + (i / rows) * colW, cy = y + 37 + (i % rows) * 16;
            // Lines that would reach into the 47 px kept for the button and the requirement line
            // are skipped. Every line after the first such one is skipped too.
            if (cy > y + h - 47) break;
            int have = HulkbusterBill.have(inv, l.item());
            ItemStack s = new ItemStack(l.item());
            g.renderFakeItem(s, cx, cy);
            items.add(new Object[] { cx, cy, s });
            String txt = have + "/" + l.count();
            g.drawString(f, txt, cx + 18, cy + 4, have >= l.count() ? GOOD : BAD, false);
        }

        // Flag 8 is the suit research bit and flag 4 the gantry bit. Flag 4 also picks the level
        // cost below.
        boolean researched = (flags & (suit ? 8 : 4)) != 0;
        int bw = w - 8, bh = 14, bx = x + 4, by = y + h - 18;
        boolean hover = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
        if (!researched) {
            // Name the first unmet requirement, then offer the research button.
            int levels = HulkbusterBill.suitLevels((flags & 4) != 0);
            boolean mark = (flags & 2) != 0;
            // Kept so the gantry requirement branch stays in place. While this is true that
            // message is never shown.
            boolean order = true;   // always met here
            net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
            // In creative mode the level check is skipped on the client side.
            boolean xp = player != null && (player.getAbilities().instabuild || player.experienceLevel >= levels);
            int ly = by - 11;
            net.minecraft.network.chat.Component need = !mark
                    ? net.minecraft.network.chat.Component.translatable("gui.melmelix.hulkbuster_app.need_mark", 7)
                    : (!order ? net.minecraft.network.chat.Component.translatable("gui.melmelix.hulkbuster_app.need_gantry")
                    : net.minecraft.network.chat.Component.translatable("gui.melmelix.hulkbuster_app.need_xp", levels));
            g.drawString(f, f.plainSubstrByWidth(need.getString(), w - 8), x + 4, ly, mark && order && xp ? GOOD : BAD, false);
            boolean enabled = mark && order && xp;
            g.fill(bx, by, bx + bw, by + bh, !enabled ? 0xFF3A3D44 : (hover ? 0xFF4F8FD8 : BLUE));
            net.minecraft.network.chat.Component label = net.minecraft.network.chat.Component.translatable(
                    "gui.melmelix.hulkbuster_app.research", levels);
            g.drawString(f, label, bx + bw / 2 - f.width(label) / 2, by + 3, enabled ? TEXT : MUTED, false);
            // Research actions are 3 for the gantry and 4 for the suit.
            if (enabled) hits.add(new Object[] { bx, by, bw, bh, suit ? 4 : 3 });
            return;
        }

        boolean enabled = !printing && powered;
        g.fill(bx, by, bx + bw, by + bh, !enabled ? 0xFF3A3D44 : (hover ? 0xFFE0503C : 0xFFC8402E));
        net.minecraft.network.chat.Component label = printing
                ? net.minecraft.network.chat.Component.translatable("gui.melmelix.hulkbuster_app.printing")
                : (powered ? net.minecraft.network.chat.Component.translatable(
                "gui.melmelix.r247eb.hb_app.print_piece",
                net.minecraft.network.chat.Component.translatable("message.melmelix.r247eb.mark44.piece." + Mark44Pieces.NAMES[piece])) : net.minecraft.network.chat.Component.translatable("gui.melmelix.hulkbuster_app.no_power"));
        String ls = f.plainSubstrByWidth(label.getString(), bw - 4);
        g.drawString(f, ls, bx + bw / 2 - f.width(ls) / 2, by + 3, enabled ? TEXT : MUTED, false);
        // Print actions are 10 plus the piece index, 10 to 13. The click handler counts any action
        // of 10 or more as a print.
        if (enabled) hits.add(new Object[] { bx, by, bw, bh, 10 + piece });
    }

    /** Draw the name of the hovered item in the bill grid. */
    public void tooltips(GuiGraphics g, int mx, int my) {
        // Slots are 16x16, matching renderFakeItem's size.
        for (Object[] it : items)
            if (mx >= (Integer) it[0] && mx < (Integer) it[0] + 16 && my >= (Integer) it[1] && my < (Integer) it[1] + 16)
                g.renderTooltip(font(), ((ItemStack) it[2]).getHoverName(), mx, my);
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled. Returns false for any other button so the caller can
        // pass the click on.
        if (button != 0) return false;
        for (Object[] h : hits) {
            int x = (Integer) h[0], y = (Integer) h[1], w = (Integer) h[2], hh = (Integer) h[3];
            if (mx >= x && mx < x + w && my >= y && my < y + hh) {
                int action = (Integer) h[4];
                // These tab ids map to tab 0, 1 and 2.
                if (action == TAB_GANTRY || action == TAB_SUIT || action == TAB_HANGAR) tab = action == TAB_HANGAR ? 2 : (action == TAB_SUIT ? 1 : 0);
                else if (action <= PIECE_TAB && action > PIECE_TAB - 4) piece = PIECE_TAB - action;
                else {
                    send(action);
                    // Lets the button disable itself right away, so a second click before the
                    // server answers cannot send a second print. The next report overwrites this.
                    if (action >= 10) printing = true;   // optimistic until the next report
                    // Shows the suit as in transit until the server reports its real state.
                    if (action == 5 || action == 6) hangar = 5;
                }
                return true;
            }
        }
        return false;
    }

    // ================================================================================
    //  THE LAUNCHER ICON
    // ================================================================================

    /** The red-and-gold faceplate, 32x32 at (ix, iy). The eyes pulse with the tick count. */
    public static void drawIcon(GuiGraphics g, int ix, int iy, int ticks) {
        g.fill(ix, iy, ix + 32, iy + 32, 0xFF1C1E26);   // dark background
        g.fill(ix, iy, ix + 32, iy + 1, RED);           // ...under a red rim
        // The helmet in red, with a gold faceplate on it.
        g.fill(ix + 8, iy + 5, ix + 24, iy + 8, 0xFFB42A24);
        g.fill(ix + 6, iy + 8, ix + 26, iy + 24, 0xFFB42A24);
        g.fill(ix + 7, iy + 24, ix + 25, iy + 27, 0xFF8A1E1A);
        g.fill(ix + 6, iy + 8, ix + 7, iy + 24, 0xFFD24A3C);      // rim light
        g.fill(ix + 8, iy + 5, ix + 24, iy + 6, 0xFFD24A3C);
        g.fill(ix + 10, iy + 10, ix + 22, iy + 24, GOLD);
        g.fill(ix + 10, iy + 10, ix + 22, iy + 11, 0xFFF0C860);   // highlight
        g.fill(ix + 10, iy + 23, ix + 22, iy + 24, 0xFFA87820);
        g.fill(ix + 12, iy + 17, ix + 20, iy + 18, 0xFF5A3C10);   // the nose plate
        g.fill(ix + 14, iy + 20, ix + 18, iy + 21, 0xFF3A2A12);
        // Two pale blue eyes whose brightness pulses.
        float k = 0.7f + 0.3f * Mth.sin(ticks * 0.12f);
        // k runs from 0.4 to 1.0, so red goes from about 0xCF to 0xFF and green from about 0xE7 to
        // 0xFF, with blue fixed at 0xFF.
        int eye = 0xFF000000 | ((int) (0xB0 + 0x4F * k) << 16) | ((int) (0xD8 + 0x27 * k) << 8) | 0xFF;
        g.fill(ix + 11, iy + 13, ix + 15, iy + 15, eye);
        g.fill(ix + 17, iy + 13, ix + 21, iy + 15, eye);
    }
}
