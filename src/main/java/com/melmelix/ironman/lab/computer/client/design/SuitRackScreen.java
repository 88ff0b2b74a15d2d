/*
 * A client-side screen for a suit rack block, opened through the SuitRack.clientOpen callback that
 * Hook installs at client setup, built from a RackOpen snapshot of the stored suits, a refusal
 * code and the blueprint entries. Each frame, render clears the click registry and redraws either
 * the suits tab or the blueprint tab. The Gui widgets add their hit areas again on every frame, so
 * mouseClicked runs the callbacks from the last frame drawn. Every button action sends a packet to
 * the server, tagged with the block position, and several close the screen. The tab, suit, part
 * and page selections are static, so they carry over between openings, and they are clamped again
 * against the current lists on every frame.
 */
package com.melmelix.ironman.lab.computer.client.design;

import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.fab.BlueprintData;
import com.melmelix.ironman.fab.BlueprintLibrary;
import com.melmelix.ironman.fab.CustomSuitData;
import com.melmelix.ironman.fab.CustomSuitItem;
import com.melmelix.ironman.fab.SuitParts;
import com.melmelix.ironman.fab.SuitPartsData;
import com.melmelix.ironman.fab.SuitRack;
import com.melmelix.ironman.fab.SuitState;
import com.melmelix.ironman.lab.computer.client.EnergyTheme;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The suit rack: the stored suits on the left, the selected suit's
 * holographic preview in the middle, its condition and parts on the right.
 * A second tab lists the stored blueprints.
 */
public final class SuitRackScreen extends Screen {

    /**
     * Height in pixels of the header bar; the content area starts 4 pixels below it.
     */
    private static final int TOP = 14;
    /**
     * Reach in blocks; tick compares it squared with the squared distance, so with 8 the screen
     * closes past 64.
     */
    private static final double REACH = 8.0;

    private final BlockPos pos;
    private final List<List<ItemStack>> suits;
    /**
     * Refusal code from the server: 0 lets a custom suit be equipped, 2 and 3 show the pod and
     * exoskeleton notes, and any other nonzero value shows the armour note.
     */
    private final int refuse;
    /**
     * Copied into a mutable list in the constructor so that Forget can remove an entry locally.
     */
    private final List<BlueprintLibrary.Entry> blueprints;
    /** Static so the chosen tab is kept when the screen is opened again. */
    private static boolean libraryTab;
    /**
     * Per instance, so it starts at 0 on each opening; renderLibrary clamps it to the list.
     */
    private int pickedPrint;
    /**
     * Cleared at the start of render and refilled by every widget drawn, so it only ever holds the
     * regions of the latest frame.
     */
    private final Gui.Clicks clicks = new Gui.Clicks();
    private final SuitPreview preview = new SuitPreview();
    /**
     * Static index into suits; render clamps it, since a later opening may list fewer suits.
     */
    private static int picked;
    /** Index of the selected part of the selected suit, or -1. */
    private static int pickedPart = -1;
    /**
     * Static suit page; render clamps it to the page count, so scroll and key handlers may push it
     * past the end safely.
     */
    private static int page;
    /**
     * Rows per suit page as computed by the last render; keyPressed uses it to turn the page with
     * the selection, and it starts at 1 so that division works before the first frame.
     */
    private int perPage = 1;
    /**
     * Client ticks since opening; plus the partial tick, this drives the preview rotation.
     */
    private int ticks;

    private SuitRackScreen(SuitRack.RackOpen open) {
        super(Component.translatable("gui.melmelix.rack.title"));
        this.pos = open.pos();
        this.suits = open.suits();
        this.refuse = open.refuse();
        // A copy, so that removals made by Forget do not touch the RackOpen's own list.
        this.blueprints = new java.util.ArrayList<>(open.blueprints());
        // Open on the library when it is the only tab with entries, leave it
        // when it has none.
        if (suits.isEmpty() && !blueprints.isEmpty()) libraryTab = true;
        else if (blueprints.isEmpty()) libraryTab = false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // Counts ticks for the turning previews, then closes the screen once there is no player or
        // the player has moved out of reach of the block centre.
        ticks++;
        var player = Minecraft.getInstance().player;
        if (player == null || player.distanceToSqr(pos.getCenter()) > REACH * REACH) onClose();
    }

    /**
     * Custom suit data is read from the second stack of an entry; an entry of fewer than two
     * stacks gives null, which render treats as having no custom suit.
     */
    private static CustomSuitData data(List<ItemStack> suit) {
        return suit.size() < 2 ? null : CustomSuitItem.data(suit.get(1));
    }

    /** Whether the entry is the exoskeleton rather than a custom suit. */
    private static boolean exo(List<ItemStack> suit) {
        return com.melmelix.ironman.fab.ExoArmor.isEntry(suit);
    }

    /** The row / title name of an entry — the exoskeleton, else its maker's. */
    private static String rowName(List<ItemStack> suit) {
        return exo(suit) ? Gui.tr("gui.melmelix.rack.exo_name") : name(data(suit));
    }

    /** Whether the local player has armour on, which blocks the exoskeleton. */
    private static boolean armourOn() {
        var p = Minecraft.getInstance().player;
        return p != null && com.melmelix.ironman.pod.PodBond.armorOn(p);
    }

    /** The exoskeleton model turning inside the given box. */
    private static void drawExo(GuiGraphics g, int x, int y, int w, int h, float yaw) {
        // Scales a 26 by 36 unit figure to fit the box; for a 100 by 180 box this is min(5, 3.85)
        // = 3.85 pixels per unit.
        float px = Math.min(h / 36f, w / 26f);
        // Clips the figure to the box so a large model cannot draw over the side panels.
        g.enableScissor(x, y, x + w, y + h);
        PoseStack p = g.pose();
        p.pushPose();
        // The finally block restores the pose stack and scissor even if drawing fails, which keeps
        // later GUI drawing unaffected.
        try {
            // Centre the figure in the box, scale it to fit and turn it.
            p.translate(x + w / 2f, y + h / 2f - 8f * px, 220);
            float s = px * 16f;
            // Scaling by 16 times the fit factor and then by 0.0625 gives a net scale of px; the
            // negative z scale flips depth for GUI drawing.
            p.scale(s, s, -s);
            p.mulPose(com.mojang.math.Axis.YP.rotationDegrees(yaw));
            p.scale(0.0625f, 0.0625f, 0.0625f);
            // Entity-in-inventory lighting is set for the figure and put back to 3D item lighting
            // after the flush.
            com.mojang.blaze3d.platform.Lighting.setupForEntityInInventory();
            com.melmelix.ironman.fab.client.ExoLook.drawFigure(
                    p, g.bufferSource(), 0xF000F0, 15);
            // Draws the buffered geometry now, while the figure lighting is still active.
            g.flush();
            com.mojang.blaze3d.platform.Lighting.setupFor3DItems();
        } finally {
            p.popPose();
            g.disableScissor();
        }
    }

    /** The translated name of a built-in mark. */
    private static String markName(int mark) {
        return Gui.tr("gui.melmelix.rack.mark", mark);
    }

    /** The suit's own name, or its mark's name when it has none. */
    private static String name(CustomSuitData d) {
        // With no data the name is "?"; an empty custom name falls back to the built-in mark's
        // name.
        if (d == null) return "?";
        return d.name().isEmpty() ? markName(d.builtinMark()) : d.name();
    }

    /** Mean remaining durability across the built pieces, 0..100. */
    private static int durability(List<ItemStack> suit) {
        // Each non-empty stack adds its remaining fraction, and stacks that cannot be damaged add
        // 1; for example, one piece at 25 of 100 damage and one undamaged piece give (0.75 + 1) /
        // 2 = 0.875, which rounds to 88, while a list with no pieces gives 0.
        float sum = 0;
        int n = 0;
        for (ItemStack s : suit) {
            if (s.isEmpty()) continue;
            n++;
            sum += s.isDamageableItem()
                    ? 1f - (float) s.getDamageValue() / Math.max(1, s.getMaxDamage()) : 1f;
        }
        return n == 0 ? 0 : Math.round(sum / n * 100f);
    }

    /**
     * Total number of enchantment entries over every stack in the entry, shown in the summary
     * line.
     */
    private static int enchantments(List<ItemStack> suit) {
        int n = 0;
        for (ItemStack s : suit) n += s.getEnchantments().size();
        return n;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Hit areas from the previous frame are dropped so that only what is drawn now can be
        // clicked.
        clicks.clear();
        int c = EnergyTheme.accent();
        int w = width, h = height;
        g.fill(0, 0, w, h, 0xFF000000 | EnergyTheme.mix(0x05080C, EnergyTheme.energy(), 0.14f));
        g.fill(0, 0, w, TOP, 0xFF000000 | EnergyTheme.mix(0x10141A, EnergyTheme.energy(), 0.30f));
        g.fill(0, TOP, w, TOP + 1, EnergyTheme.argb(c, 0.6f));
        // Header: the title, the suits and blueprints tabs, and the close button.
        String title = Gui.tr("gui.melmelix.rack.title");
        int tw0 = font.width(title) + 10;
        Gui.text(g, title, 4, 3, tw0, 0xFF000000 | EnergyTheme.bright());
        // Splits the width left over after the title and 56 pixels for the close button between
        // the two tabs, clamped to 50..90; at width 400 with a 60-pixel title this is (400 - 60 -
        // 56) / 2 = 142, which clamps to 90.
        int tabW = Mth.clamp((w - tw0 - 56) / 2, 50, 90);
        Gui.toggle(g, clicks, 4 + tw0, 1, tabW, 12,
                Gui.tr("gui.melmelix.rack.tab_suits", suits.size(), 30), !libraryTab, true, c, mx, my,
                () -> libraryTab = false);
        Gui.toggle(g, clicks, 6 + tw0 + tabW, 1, tabW, 12,
                Gui.tr("gui.melmelix.rack.tab_prints", blueprints.size()), libraryTab, true, c, mx, my,
                () -> libraryTab = true);
        Gui.button(g, clicks, w - 44, 1, 42, 12, Gui.tr("gui.melmelix.rack.close"), true, 0x5A6472, mx, my, this::onClose);

        int y = TOP + 4;
        int bh = h - y - 4;
        // Left and right columns are fractions of the width, clamped, and the preview takes the
        // rest; at width 480 they are 106, 154 and 480 - 106 - 154 - 16 = 204.
        int lw = Mth.clamp(Math.round(w * 0.22f), 90, 140);
        int rw = Mth.clamp(Math.round(w * 0.32f), 140, 230);
        int vw = w - lw - rw - 16;
        // The library tab shares the header and column sizes, then returns before the suit layout.
        if (libraryTab) { renderLibrary(g, mx, my, partial, c, y, bh, lw, rw, vw); return; }
        picked = suits.isEmpty() ? 0 : Mth.clamp(picked, 0, suits.size() - 1);
        // Game time for SuitState.charge, or 0 when there is no level.
        long now = Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime();

        // Left: the stored suits, one page at a time.
        Gui.text(g, Gui.tr("gui.melmelix.rack.stored"), 4, y, lw, 0xFF000000 | EnergyTheme.muted());
        int rowH = 14;
        // Rows of 15 pixels that fit below the 12-pixel label and above the 14-pixel pager; with
        // bh 200 this is 174 / 15 = 11.
        perPage = Math.max(1, (bh - 12 - 14) / (rowH + 1));
        // Rounds up, with at least one page even when empty; 23 suits at 11 per page give 3 pages.
        int pages = Math.max(1, (suits.size() + perPage - 1) / perPage);
        page = Mth.clamp(page, 0, pages - 1);
        for (int i = page * perPage; i < suits.size() && i < (page + 1) * perPage; i++) {
            // A per-row copy, because the click lambda cannot capture the changing loop variable.
            int pick = i;
            int ry = y + 11 + (i - page * perPage) * (rowH + 1);
            List<ItemStack> row = suits.get(i);
            // Choosing a suit clears pickedPart, since a part index only has meaning for the suit
            // it came from.
            Gui.toggle(g, clicks, 4, ry, lw, rowH, "", i == picked, true, c, mx, my, () -> { picked = pick; pickedPart = -1; });
            // The lamp reads tally[1] as the count of destroyed parts and tally[0] as the count of
            // damaged ones.
            int[] tally = SuitState.tally(row);
            // Status lamp: blue for the exoskeleton, red for a destroyed part,
            // yellow for a damaged one, green otherwise.
            int lamp = exo(row) ? 0xFF6FD3FF
                    : tally[1] > 0 ? 0xFFC8423A : tally[0] > 0 ? 0xFFE0A030 : 0xFF2E9E4F;
            g.fill(6, ry + 3, 9, ry + rowH - 3, lamp);
            Gui.text(g, rowName(row), 12, ry + 3, lw - 12 - 26,
                    0xFF000000 | (i == picked ? EnergyTheme.onAccent(c) : EnergyTheme.text()));
            if (!exo(row)) {
                // Charge bar: 18 inner pixels scaled by the charge, so 0.5 fills 9 pixels in
                // amber; red below 0.25, green from 0.999.
                float ch = SuitState.charge(row, now);
                int bx = 4 + lw - 24, bw = 20;
                g.fill(bx, ry + 4, bx + bw, ry + rowH - 4, 0xFF10141A);
                g.fill(bx + 1, ry + 5, bx + 1 + Math.round((bw - 2) * ch), ry + rowH - 5,
                        ch < 0.25f ? 0xFFC8423A : ch < 0.999f ? 0xFFE0A030 : 0xFF2E9E4F);
            }
        }
        if (suits.isEmpty())
            Gui.text(g, Gui.tr("gui.melmelix.rack.empty"), 4, y + 12, lw, 0xFF000000 | EnergyTheme.text());
        // The pager only appears with more than one page, and each arrow is disabled at its end.
        if (pages > 1) {
            int py = y + bh - 13;
            Gui.button(g, clicks, 4, py, 16, 12, "<", page > 0, 0x5A6472, mx, my, () -> page--);
            Gui.textC(g, Gui.tr("gui.melmelix.rack.page", page + 1, pages),
                    4 + lw / 2, py + 2, lw - 36, 0xFF000000 | EnergyTheme.muted());
            Gui.button(g, clicks, 4 + lw - 16, py, 16, 12, ">", page < pages - 1, 0x5A6472, mx, my, () -> page++);
        }

        // Middle: the selected suit's preview.
        int vx = 4 + lw + 6;
        HoloView.field(g, vx, y, vw, bh);
        List<ItemStack> suit = suits.isEmpty() ? null : suits.get(picked);
        CustomSuitData d = suit == null ? null : data(suit);
        boolean exo = suit != null && exo(suit);
        // A null look with data present means the design has not been fetched, which shows the
        // loading note.
        SuitDesignData look = d == null ? null : com.melmelix.ironman.fab.client.FabLooks.design(d.designId());
        if (exo)
            drawExo(g, vx, y + 12, vw, bh - 14, (ticks + partial) * 1.2f);
        else if (look != null)
            preview.draw(g, look, vx, y + 12, vw, bh - 14, (ticks + partial) * 1.2f, ticks + partial);
        else if (d != null)
            // The design's look isn't available yet.
            Gui.textC(g, Gui.tr("gui.melmelix.rack.loading"), vx + vw / 2, y + bh / 2, vw - 8,
                    0xFF000000 | EnergyTheme.muted());
        else lines(g, Gui.tr("gui.melmelix.rack.empty_hint"), vx + 8, y + bh / 2 - 15, vw - 16, 0xFF000000 | EnergyTheme.text(), 4);
        g.pose().pushPose();
        // Raising z to 350 keeps the name above the 3D preview drawn before it.
        g.pose().translate(0, 0, 350); // above the preview
        if (d != null || exo) Gui.text(g, rowName(suit), vx + 4, y + 3, vw - 8, 0xFF000000 | EnergyTheme.bright());
        g.pose().popPose();

        // Right: the selected suit's details.
        int px = w - rw - 4;
        g.fill(px, y, px + rw, y + bh, 0xFF000000 | EnergyTheme.panel());
        g.fill(px, y, px + 1, y + bh, EnergyTheme.argb(c, 0.8f));
        int ty = y + 4;
        int tw = rw - 10;
        int tx = px + 5;
        // The hovered piece is recorded here and its tooltip drawn last, so it sits above every
        // panel.
        ItemStack hovered = ItemStack.EMPTY;
        // Y of the bottom button row; the other buttons and notes on the right are placed relative
        // to it.
        int buttons = y + bh - 16;
        // The selected suit's parts.
        List<SuitState.Ref> parts = suit == null ? List.of() : SuitState.parts(suit);
        // -1 stays allowed, meaning no part is selected; with no parts it is forced to -1.
        pickedPart = parts.isEmpty() ? -1 : Mth.clamp(pickedPart, -1, parts.size() - 1);
        if (exo) {
            // The exoskeleton: its pieces, durability and an info note.
            Gui.text(g, rowName(suit), tx, ty, tw - 82, 0xFF000000 | EnergyTheme.bright());
            // Up to four piece icons, 18 pixels wide and 20 apart, aligned to the right end of the
            // title line.
            for (int i = 0; i < suit.size() && i < 4; i++) {
                int ix = tx + tw - 80 + i * 20;
                g.fill(ix, ty - 1, ix + 18, ty + 17, EnergyTheme.argb(EnergyTheme.dim(), 0.7f));
                ItemStack s = suit.get(i);
                g.renderItem(s, ix + 1, ty);
                g.renderItemDecorations(font, s, ix + 1, ty);
                if (Gui.over(mx, my, ix, ty - 1, 18, 18)) hovered = s;
            }
            ty += 10;
            Gui.text(g, Gui.tr("gui.melmelix.rack.exo_kind"), tx, ty, tw - 82, 0xFF000000 | EnergyTheme.muted());
            ty += 13;
            int dur = durability(suit);
            meter(g, tx, ty, tw, Gui.tr("gui.melmelix.rack.durability", dur), dur / 100f,
                    dur < 25 ? 0xFFC8423A : dur < 60 ? 0xFFE0A030 : 0xFF2E9E4F);
            ty += 22;
            lines(g, Gui.tr("gui.melmelix.rack.exo_info"), tx, ty, tw, 0xFF000000 | EnergyTheme.text(), 6);
        }
        if (d != null) {
            // A custom suit: name and pieces, summary, meters and parts.
            Gui.text(g, name(d), tx, ty, tw - 82, 0xFF000000 | EnergyTheme.bright());
            for (int i = 0; i < suit.size() && i < 4; i++) {
                int ix = tx + tw - 80 + i * 20;
                g.fill(ix, ty - 1, ix + 18, ty + 17, EnergyTheme.argb(EnergyTheme.dim(), 0.7f));
                ItemStack s = suit.get(i);
                g.renderItem(s, ix + 1, ty);
                g.renderItemDecorations(font, s, ix + 1, ty);
                if (Gui.over(mx, my, ix, ty - 1, 18, 18)) hovered = s;
            }
            ty += 10;
            Gui.text(g, d.builtin() ? markName(d.builtinMark()) : Gui.tr("gui.melmelix.rack.custom"),
                    tx, ty, tw - 82, 0xFF000000 | EnergyTheme.muted());
            ty += 11;
            int dur = durability(suit);
            Gui.text(g, Gui.tr("gui.melmelix.rack.summary", Gui.fmt(d.tier(), 1),
                            d.actives().size() + d.passives().size(), enchantments(suit)),
                    tx, ty, tw, 0xFF000000 | EnergyTheme.text());
            ty += 11;
            // Durability and charge meters side by side.
            float ch = SuitState.charge(suit, now);
            int half = (tw - 4) / 2;
            meter(g, tx, ty, half, Gui.tr("gui.melmelix.rack.durability", dur), dur / 100f,
                    dur < 25 ? 0xFFC8423A : dur < 60 ? 0xFFE0A030 : 0xFF2E9E4F);
            meter(g, tx + half + 4, ty, half, Gui.tr(ch >= 0.999f ? "gui.melmelix.rack.charged" : "gui.melmelix.rack.charging",
                    Math.round(ch * 100f)), ch, ch < 0.25f ? 0xFFC8423A : ch < 0.999f ? 0xFFE0A030 : 0xFF2E9E4F);
            ty += 20;
            // Its parts: the tally line, then the list you can open.
            int[] tally = SuitState.tally(suit);
            Gui.text(g, Gui.tr(tally[0] == 0 ? "gui.melmelix.rack.parts_ok" : "gui.melmelix.rack.parts",
                            parts.size(), tally[0]),
                    tx, ty, tw, tally[1] > 0 ? 0xFFC8423A : tally[0] > 0 ? 0xFFE0A030 : 0xFF000000 | EnergyTheme.muted());
            ty += 10;
            // Two columns when the parts don't fit in one.
            int listBottom = buttons - (refuse != 0 ? 62 : 44);
            int pr = 10;
            // Rows are 10 pixels high, and a second column is used when one column would overflow;
            // 12 parts in 100 pixels need 120, so two columns of 10 rows, and parts beyond perCol
            // * cols are not listed.
            int cols = parts.size() * pr > listBottom - ty ? 2 : 1;
            int colW = (tw - (cols - 1) * 3) / cols;
            int perCol = Math.max(1, (listBottom - ty) / pr);
            for (int i = 0; i < parts.size() && i < perCol * cols; i++) {
                int pick = i;
                SuitPartsData.Part part = parts.get(i).part();
                SuitParts.Type kind = part.kind();
                // Fills column by column: index i goes to column i / perCol and row i % perCol.
                int cx = tx + (i / perCol) * (colW + 3);
                int cy = ty + (i % perCol) * pr;
                boolean sel = i == pickedPart;
                boolean hot = Gui.over(mx, my, cx, cy, colW, pr - 1);
                g.fill(cx, cy, cx + colW, cy + pr - 1,
                        sel ? EnergyTheme.argb(c, 0.55f)
                                : hot ? EnergyTheme.argb(EnergyTheme.dim(), 0.9f) : EnergyTheme.argb(EnergyTheme.dim(), 0.45f));
                // Clicking the selected part again deselects it.
                clicks.add(cx, cy, colW, pr - 1, true, () -> pickedPart = pick == pickedPart ? -1 : pick);
                int pc = part.percent();
                // percent is read as damage: destroyed is red, 50 or more amber, above 0 pale
                // yellow, and 0 green.
                int col = part.destroyed() ? 0xFFC8423A : pc >= 50 ? 0xFFE0A030 : pc > 0 ? 0xFFD8C060 : 0xFF2E9E4F;
                g.fill(cx + 1, cy + 1, cx + 3, cy + pr - 2, col);
                // The part's name, and a bar filled by its remaining condition.
                String label = kind == null ? part.type() : Gui.tr(kind.nameKey());
                Gui.text(g, label, cx + 5, cy + 1, colW - 5 - 24, 0xFF000000 | EnergyTheme.text());
                int barX = cx + colW - 22, barW = 20;
                g.fill(barX, cy + 3, barX + barW, cy + pr - 3, 0xFF10141A);
                // The bar shows the remaining share; at 30 percent it fills round(20 * 70 / 100) =
                // 14 pixels.
                g.fill(barX, cy + 3, barX + Math.round(barW * (100 - pc) / 100f), cy + pr - 3, col);
            }
            // The selected part: its state and the repair and swap buttons.
            SuitState.Ref ref = (pickedPart >= 0 && pickedPart < parts.size()) ? parts.get(pickedPart) : null;
            // The selected-part line and its buttons sit just above the list bottom, shifted up by
            // the same 18 pixels when a refusal note is shown.
            int ay = buttons - (refuse != 0 ? 58 : 40);
            if (ref != null && ref.kind() != null) {
                SuitPartsData.Part part = ref.part();
                SuitParts.Type kind = ref.kind();
                String state = part.destroyed() ? Gui.tr("gui.melmelix.rack.part_destroyed")
                        : part.damage() > 0 ? Gui.tr("gui.melmelix.rack.part_damaged", part.percent())
                        : Gui.tr("gui.melmelix.rack.part_sound");
                Gui.text(g, Gui.tr("gui.melmelix.rack.part_line", Gui.tr(kind.nameKey()), part.tier(), state),
                        tx, ay, tw, part.destroyed() ? 0xFFC8423A : part.damage() > 0 ? 0xFFE0A030 : 0xFF000000 | EnergyTheme.text());
                // A swap uses a matching spare part the player carries.
                var player = Minecraft.getInstance().player;
                ItemStack spare = player == null ? ItemStack.EMPTY : SuitRack.carriedPart(player, kind, d.designId());
                com.melmelix.ironman.fab.GantryParts.Part spareData = com.melmelix.ironman.fab.GantryParts.read(spare);
                boolean canRepair = part.damage() > 0 && !part.destroyed();
                // A swap needs a carried spare and either a damaged part or a spare of higher
                // tier, and the button reads as an upgrade when the tier is higher.
                boolean canSwap = spareData != null && (part.damage() > 0 || spareData.tier() > part.tier());
                int bw2 = (tw - 4) / 2;
                // Captured at render time, so the packet names the suit and part that were shown
                // when the click happened.
                int slot = picked, index = pickedPart;
                // The repair label depends on kind.repair: 0 for hammer, 1 for weld, and any other
                // value for solder.
                Gui.button(g, clicks, tx, ay + 10, bw2, 13, Gui.tr(kind.repair == 0 ? "gui.melmelix.rack.repair_hammer"
                                : kind.repair == 1 ? "gui.melmelix.rack.repair_weld" : "gui.melmelix.rack.repair_solder"),
                        canRepair, 0xB07A20, mx, my, () -> {
                            // Action code 1 is a repair; the screen closes after it, while the
                            // swap with code 2 leaves it open.
                            PacketDistributor.sendToServer(new SuitRack.RackAction(pos, 1, slot, index));
                            onClose();
                        });
                Gui.button(g, clicks, tx + bw2 + 4, ay + 10, bw2, 13,
                        Gui.tr(spareData != null && spareData.tier() > part.tier() ? "gui.melmelix.rack.upgrade" : "gui.melmelix.rack.swap"),
                        canSwap, 0x2F6FD0, mx, my, () -> PacketDistributor.sendToServer(new SuitRack.RackAction(pos, 2, slot, index)));
            } else {
                lines(g, Gui.tr(tally[0] > 0 ? "gui.melmelix.rack.part_hint_damaged" : "gui.melmelix.rack.part_hint"),
                        tx, ay, tw, 0xFF000000 | EnergyTheme.muted(), 2);
            }
        }
        // Why the selected entry can't be put on, if it can't.
        boolean exoBlocked = exo && armourOn();
        if (exo) {
            if (exoBlocked)
                lines(g, Gui.tr("gui.melmelix.rack.refuse_exo_armour"), tx, buttons - 34, tw, 0xFFC8423A, 2);
        } else if (refuse != 0) {
            lines(g, Gui.tr(refuse == 2 ? "gui.melmelix.rack.refuse_pod"
                    : refuse == 3 ? "gui.melmelix.rack.refuse_exo"
                    : "gui.melmelix.rack.refuse_armour"), tx, buttons - 34, tw, 0xFFC8423A, 2);
        }
        // The exoskeleton can be put on unless armour is worn; a custom suit needs data and a zero
        // refusal code.
        boolean can = exo ? !exoBlocked : d != null && refuse == 0;
        int slot0 = picked;
        // Put the selected suit on the frame.
        int halfRow = (tw - 3) / 2;
        // Putting a suit on the frame sends action 3 and depends only on custom data, not on the
        // refusal code.
        Gui.button(g, clicks, tx, buttons - 15, halfRow, 13, Gui.tr("gui.melmelix.rack.on_frame"), d != null, 0x5A6472, mx, my,
                () -> PacketDistributor.sendToServer(new SuitRack.RackAction(pos, 3, slot0, 0)));
        // Put on or take off the exoskeleton.
        boolean exoOn = com.melmelix.ironman.fab.ExoWorn.worn(Minecraft.getInstance().player);
        // Always enabled; action 4 toggles the worn exoskeleton, and the label follows ExoWorn.
        Gui.button(g, clicks, tx + halfRow + 3, buttons - 15, tw - halfRow - 3, 13,
                Gui.tr(exoOn ? "gui.melmelix.rack.exo_off" : "gui.melmelix.rack.exo_on"), true, 0x2F6F8F,
                mx, my, () -> {
                    PacketDistributor.sendToServer(new SuitRack.RackAction(pos, 4, 0, 0));
                    onClose();
                });
        // Put on the selected entry.
        Gui.button(g, clicks, tx, buttons, tw, 13, Gui.tr(exo ? "gui.melmelix.rack.exo_on" : "gui.melmelix.rack.equip"), can, 0x2E9E4F, mx, my, () -> {
            // Reads the row at click time using picked, which was clamped earlier in this same
            // frame, and sends the design id of its custom data, if any, with the slot.
            List<ItemStack> row = suits.get(picked);
            CustomSuitData rd = data(row);
            PacketDistributor.sendToServer(new SuitRack.RackEquip(pos, picked,
                    rd == null ? new UUID(0, 0) : rd.designId()));
            onClose();
        });
        // Drawn last so the item tooltip covers the panels.
        if (!hovered.isEmpty()) g.renderTooltip(font, hovered, mx, my);
    }

    /** A thin labelled bar — the fab's condition meters in one line. */
    private static void meter(GuiGraphics g, int x, int y, int w, String label, float k, int colour) {
        // The label takes the top 10 pixels, then a 5-pixel track with a 1-pixel inset fill whose
        // fraction is clamped to 0..1.
        Gui.text(g, label, x, y, w, 0xFF000000 | EnergyTheme.text());
        g.fill(x, y + 10, x + w, y + 15, 0xFF10141A);
        g.fill(x + 1, y + 11, x + 1 + Math.round((w - 2) * Mth.clamp(k, 0f, 1f)), y + 14, colour);
    }

    /** The blueprint tab: the list on the left, the preview in the middle,
     *  the cost and state on the right. */
    private void renderLibrary(GuiGraphics g, int mx, int my, float partial, int c, int y, int bh,
                               int lw, int rw, int vw) {
        int w = width;
        // Clamped every frame, which also repairs the index after Forget removes an entry.
        pickedPrint = blueprints.isEmpty() ? 0 : Mth.clamp(pickedPrint, 0, blueprints.size() - 1);
        Gui.text(g, Gui.tr("gui.melmelix.rack.library"), 4, y, lw, 0xFF000000 | EnergyTheme.muted());
        int rowH = 13;
        int rows = Math.max(1, (bh - 12) / (rowH + 1));
        // Scrolls only once the selection passes the last visible row; with 10 rows, 20 prints and
        // the 15th picked, rows 5 to 14 are shown.
        int first = Mth.clamp(pickedPrint - rows + 1, 0, Math.max(0, blueprints.size() - rows));
        for (int i = first; i < blueprints.size() && i < first + rows; i++) {
            int pick = i;
            BlueprintLibrary.Entry e = blueprints.get(i);
            int ry = y + 11 + (i - first) * (rowH + 1);
            Gui.toggle(g, clicks, 4, ry, lw, rowH, printName(e.sheet()), i == pickedPrint, true, c, mx, my,
                    () -> pickedPrint = pick);
        }
        if (blueprints.isEmpty())
            Gui.text(g, Gui.tr("gui.melmelix.rack.library_empty"), 4, y + 12, lw, 0xFF000000 | EnergyTheme.text());
        // The selected blueprint's design, or a note while it is missing.
        int vx = 4 + lw + 6;
        HoloView.field(g, vx, y, vw, bh);
        BlueprintLibrary.Entry e = blueprints.isEmpty() ? null : blueprints.get(pickedPrint);
        // State 1 shows the gone note and skips fetching a look; other states try to load the
        // design.
        SuitDesignData look = e == null || e.state() == 1 ? null
                : com.melmelix.ironman.fab.client.FabLooks.design(e.sheet().designId());
        if (look != null)
            preview.draw(g, look, vx, y + 12, vw, bh - 14, (ticks + partial) * 1.2f, ticks + partial);
        else if (e != null)
            Gui.textC(g, Gui.tr(e.state() == 1 ? "gui.melmelix.rack.print_gone"
                    : "gui.melmelix.rack.loading"), vx + vw / 2, y + bh / 2, vw - 8, 0xFF000000 | EnergyTheme.muted());
        else
            lines(g, Gui.tr("gui.melmelix.rack.library_hint"), vx + 8, y + bh / 2 - 15, vw - 16, 0xFF000000 | EnergyTheme.text(), 4);
        g.pose().pushPose();
        g.pose().translate(0, 0, 350);
        if (e != null) Gui.text(g, printName(e.sheet()), vx + 4, y + 3, vw - 8, 0xFF000000 | EnergyTheme.bright());
        g.pose().popPose();
        // Right: the name, the cost and whether it can be loaded.
        int px = w - rw - 4;
        g.fill(px, y, px + rw, y + bh, 0xFF000000 | EnergyTheme.panel());
        g.fill(px, y, px + 1, y + bh, EnergyTheme.argb(c, 0.8f));
        int ty = y + 4;
        int tw = rw - 10;
        int tx = px + 5;
        int buttons = y + bh - 16;
        if (e != null) {
            Gui.text(g, printName(e.sheet()), tx, ty, tw, 0xFF000000 | EnergyTheme.bright());
            ty += 11;
            Gui.text(g, e.sheet().builtin() ? markName(e.sheet().builtinMark())
                    : Gui.tr("gui.melmelix.rack.custom"), tx, ty, tw, 0xFF000000 | EnergyTheme.muted());
            ty += 14;
            Gui.text(g, Gui.tr("gui.melmelix.rack.cost"), tx, ty, tw, 0xFF000000 | EnergyTheme.muted());
            ty += 11;
            int cx = tx;
            java.util.List<Item> items = e.items();
            // items and cost are read as parallel lists by index; air or a count of 0 or less is
            // skipped, and the row wraps when the next entry would pass the right edge.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == Items.AIR || e.cost().get(i).count() <= 0) continue;
                String n = Integer.toString(e.cost().get(i).count());
                int iw = 9 + font.width(n) + 3;
                if (cx + iw > tx + tw) {
                    cx = tx;
                    ty += 10;
                    // Stop before the cost list reaches the buttons.
                    if (ty > buttons - 36) break;
                }
                cx += Gui.itemHalf(g, items.get(i), e.cost().get(i).count(), cx, ty, 0xFF000000 | EnergyTheme.text());
            }
            if (e.state() != 0)
                lines(g, Gui.tr(e.state() == 1 ? "gui.melmelix.rack.print_gone"
                        : "gui.melmelix.rack.print_cant"), tx, buttons - 38, tw, 0xFFC8423A, 2);
        }
        // Captured for the lambdas; Forget and Load are only enabled when an entry exists, so
        // sheet is not null when they run.
        BlueprintData sheet = e == null ? null : e.sheet();
        Gui.button(g, clicks, tx, buttons - 16, tw, 13, Gui.tr("gui.melmelix.rack.forget"), e != null, 0x5A6472, mx, my, () -> {
            PacketDistributor.sendToServer(new BlueprintLibrary.LibraryAction(pos, sheet.designId(), true));
            // Removed locally so the list updates without reopening; the next render clamps
            // pickedPrint to the shorter list.
            blueprints.remove(pickedPrint);
        });
        // Load needs state 0 and closes the screen after sending.
        Gui.button(g, clicks, tx, buttons, tw, 13, Gui.tr("gui.melmelix.rack.load"), e != null && e.state() == 0, 0x2E9E4F, mx, my, () -> {
            PacketDistributor.sendToServer(new BlueprintLibrary.LibraryAction(pos, sheet.designId(), false));
            onClose();
        });
    }

    private static String printName(BlueprintData b) {
        // An empty name falls back to the built-in mark's name, or to "?" for a custom print.
        return b.name().isEmpty() ? (b.builtin() ? markName(b.builtinMark()) : "?") : b.name();
    }

    /**
     * Wraps the text to width w and draws at most max lines, 10 pixels apart; it returns the y
     * just below the last line drawn.
     */
    private int lines(GuiGraphics g, String s, int x, int y, int w, int colour, int max) {
        List<FormattedCharSequence> ls = font.split(Component.literal(s), w);
        for (int i = 0; i < Math.min(max, ls.size()); i++) {
            g.drawString(font, ls.get(i), x, y, colour, false);
            y += 10;
        }
        return y;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only left clicks go to the registered hit areas; anything else, or a miss, goes to the
        // base screen.
        if (button == 0 && clicks.click(mx, my)) return true;
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (!libraryTab && dy != 0) {
            // Scrolling down (dy below 0) moves to the next suit page; the upper bound is clamped
            // by the next render.
            page = Math.max(0, page + (dy < 0 ? 1 : -1));
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    /** Tab switches tabs, up and down move the selection, page up and page
     *  down turn the suit pages. */
    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // These are GLFW key codes: 258 Tab, 265 Up, 264 Down, 266 Page Up, 267 Page Down.
        if (key == 258) {
            libraryTab = !libraryTab;
            return true;
        }
        if (libraryTab && !blueprints.isEmpty() && (key == 265 || key == 264)) {
            pickedPrint = Mth.clamp(pickedPrint + (key == 265 ? -1 : 1), 0, blueprints.size() - 1);
            return true;
        }
        if (!libraryTab && !suits.isEmpty() && (key == 265 || key == 264)) {
            picked = Mth.clamp(picked + (key == 265 ? -1 : 1), 0, suits.size() - 1);
            pickedPart = -1;
            // The page follows the selection; with 11 per page, suit 23 is on page 2.
            page = picked / Math.max(1, perPage);
            return true;
        }
        if (!libraryTab && (key == 266 || key == 267)) {
            page = Math.max(0, page + (key == 266 ? -1 : 1));
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    /**
     * Registered on the mod event bus for the client only; at client setup it sets
     * SuitRack.clientOpen so that each RackOpen it receives opens a new SuitRackScreen.
     */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Hook {
        private Hook() {}

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            SuitRack.clientOpen = open -> Minecraft.getInstance().setScreen(new SuitRackScreen(open));
        }
    }
}
