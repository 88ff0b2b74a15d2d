package com.melmelix.space.factory.client;

import com.melmelix.space.factory.FactoryNetwork;
import com.melmelix.space.factory.ShipParts;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The factory panel: the ship blueprints that can be printed, the state of
 * the conveyor and hangar bays, and the ship currently being built with its
 * stages and the cost of the next one.
 *
 * The panel is drawn into a rectangle handed to it by a host screen, through
 * the {@link Ui} callbacks the host supplies. Everything shown is read from
 * the {@link FactoryNetwork.Sync} for this station; the buttons send
 * {@link FactoryNetwork.Action} packets back to the server.
 */
public class FactoryPanel {
    static final int CARD = 0xFF142030;
    static final int CARD_EDGE = 0xFF27405C;
    static final int INK = 0xFFDCE6F0;
    static final int DIM = 0xFF7F93A8;
    static final int GOOD = 0xFF5BD68A;
    static final int WARN = 0xFFE8B030;
    static final int BAD = 0xFFE0645A;
    static final int BLUE = 0xFF2C78C8;
    static final int GREY = 0xFF46505C;

    private final int station;
    private final BlockPos computer;
    private int ticks;
    private Component tooltip;
    private int tipX;
    private int tipY;

    public FactoryPanel(int station, BlockPos computer) {
        this.station = station;
        this.computer = computer;
    }

    /** Advances the tick counter that drives the wireframe's turn and the sync poll. */
    public void tick() {
        ticks++;
        // Request a fresh Sync from the server every 40 ticks.
        if (ticks % 40 == 1) {
            send(0, 0);
        }
    }

    private void send(int verb, int ship) {
        PacketDistributor.sendToServer(
            new FactoryNetwork.Action(station, computer, verb, ship));
    }

    private static String tr(String key, Object... a) {
        return Component.translatable(key, a).getString();
    }

    /**
     * Draw the panel into the rectangle the host offers. Two columns: the
     * blueprints and the line status on the left, and the ship being built
     * on the right with its stages, the next stage's cost and the order
     * buttons underneath.
     */
    public void render(GuiGraphics g, Ui ui, int x, int y, int w, int h,
                       int mx, int my, float partial) {
        // Cleared every frame so a hover tooltip disappears once the mouse leaves an icon. Only
        // costRow and moduleRow set it again.
        tooltip = null;

        FactoryNetwork.Sync sync = FactoryClientState.get(station);
        int gap = 4;
        // The left column takes 32% of the width but never less than 96 px. For example, with w =
        // 400, lw = 128, rx = x + 132 and rw = 264. The right column gets the rest.
        int lw  = Math.max(96, (int)(w * 0.32f));
        int rx  = x + lw + gap;
        int rw  = w - lw - gap;

        // Left: every blueprint, each with a print button.
        card(g, x, y, lw, h - 58 - gap);
        ui.text(g, tr("gui.melmelix.factory.blueprints"), x + 5, y + 5, lw - 10, 0xFF8FD0FF);
        int cy    = y + 18;
        var all   = com.melmelix.space.factory.ShipBlueprint.values();
        // The blueprint card's height minus 20 px for its title. The line-status card takes the
        // bottom 58 px.
        int avail = h - 58 - gap - 20;
        // Row height is the space shared evenly between blueprints, clamped to 18..42 px. For
        // example, 200 px over 8 blueprints gives 25, which is below 34, so the rows use the
        // compact layout.
        int bh    = Math.max(18, Math.min(42, avail / Math.max(1, all.length)));
        boolean compact = bh < 34;
        for (com.melmelix.space.factory.ShipBlueprint b : all) {
            // Blueprints whose row would spill past the card are left out rather than overlapping
            // the line-status card.
            if (cy + bh - 2 > y + h - 58 - gap) break;
            com.melmelix.space.ship.ShipTier tier = b.tier();
            g.fill(x + 4, cy, x + lw - 4, cy + bh - 2, 0xFF1B2A3E);
            String where = tr(tier == com.melmelix.space.ship.ShipTier.T1
                ? "gui.melmelix.factory.at_pad"
                : "gui.melmelix.factory.at_shipyard");
            String info = tr("gui.melmelix.factory.tier_info",
                tier.level(), b.stageCount(), b.totalTicks() / 20, where);
            if (compact) {
                // Short rows: the print button sits beside the name.
                int bw = 30;
                ui.text(g, tr(b.langKey()), x + 7, cy + 2, lw - 18 - bw, INK);
                ui.text(g, info, x + 7, cy + 11, lw - 14,
                    tier.level() == 1 ? GOOD : 0xFF8FD0FF);
                ui.button(g, x + lw - 6 - bw, cy + 1, bw, 9, tr("gui.melmelix.factory.print"),
                    known(tier), BLUE, mx, my, () -> send(1, b.ordinal()));
            } else {
                ui.text(g, tr(b.langKey()), x + 8, cy + 4, lw - 16, INK);
                ui.text(g, info, x + 8, cy + 14, lw - 16,
                    tier.level() == 1 ? GOOD : 0xFF8FD0FF);
                // Print sits under the text and spans the full column.
                ui.button(g, x + 8, cy + 24, lw - 16, 12, tr("gui.melmelix.factory.print"),
                    known(tier), BLUE, mx, my, () -> send(1, b.ordinal()));
            }
            cy += bh;
        }
        // Placed under the last row but held at least 10 px above the card's bottom edge, even
        // when rows were cut off.
        ui.text(g, tr("gui.melmelix.factory.unlock_hint"), x + 6, Math.min(cy + 1, y + h - 58 - gap - 10), lw - 12, DIM);
        int sy = y + h - 58;
        card(g, x, sy, lw, 58);
        ui.text(g, tr("gui.melmelix.factory.line"), x + 5, sy + 4, lw - 10, 0xFF8FD0FF);

        // Conveyor status: idle, waiting, or moving with its progress along the path.
        String conv; int convC;
        // A negative convey value stands for an empty conveyor. A missing Sync shows the same way.
        if (sync == null || sync.convey() < 0) {
            conv = tr("gui.melmelix.factory.conveyor_idle");
            convC = DIM;
        } else if (sync.waiting()) {
            conv  = tr("gui.melmelix.factory.conveyor_waiting");
            convC = WARN;
        } else {
            com.melmelix.space.station.Station site =
                com.melmelix.space.station.Stations.atPos(
                    com.melmelix.space.station.Stations.client(),
                    computer.getX() + 0.5, computer.getZ() + 0.5);
            int pct = 0;
            if (site != null) {
                java.util.List<int[]> path = com.melmelix.space.factory.Factories.path(site);
                double L = com.melmelix.space.factory.ConveyorPath.total(path);
                // Progress is the distance travelled over the path's total length. Negative
                // positions count as 0, and the divisor is at least 1 so an empty path cannot
                // divide by zero. For example, 30 along a 120-long path gives 25%.
                pct = (int) Math.round(100.0
                    * Math.max(0, com.melmelix.space.factory.client.FactoryClientState.conveyT(station, path, partial))
                    / Math.max(1.0, L));
            }
            conv  = tr("gui.melmelix.factory.conveyor_moving", pct);
            convC = 0xFF8FD0FF;
        }
        ui.text(g, conv, x + 8, sy + 17, lw - 16, convC);
        String hang; int hangC;
        if (sync == null) { hang = "..."; hangC = DIM; }
        else {
            int bays = sync.bays();
            int filled = 0, moving = 0;
            for (int i = 0; i < bays; i++) {
                // A bay with a launch or beam in progress counts as moving even if it is also
                // docked. Moving ships are included in the occupied total on the moving line.
                if (sync.launching(i) >= 0 || sync.beam(i) >= 0) moving++;
                else if (sync.docked(i) >= 0) filled++;
            }
            if (bays == 0) { hang = tr("gui.melmelix.factory.hangar_none"); hangC = DIM; }
            else if (moving > 0) {
                hang  = tr("gui.melmelix.factory.hangar_bays_moving", filled + moving, bays, moving);
                hangC = 0xFF8FD0FF;
            } else {
                hang  = tr("gui.melmelix.factory.hangar_bays", filled, bays);
                // Every bay full shows as a warning, since no further ship has a free bay.
                hangC = filled >= bays ? WARN : GOOD;
            }
        }
        ui.text(g, hang, x + 8, sy + 29, lw - 16, hangC);
        ui.text(g, tr("gui.melmelix.factory.hangar_hint"), x + 8, sy + 41, lw - 16, DIM);

        // Right: the ship being built, with a wireframe preview.
        card(g, rx, y, rw, h);
        var ship = sync == null ? null
            : com.melmelix.space.factory.ShipBlueprint.byOrdinal(sync.blueprint());
        ui.text(g, tr("gui.melmelix.factory.station"), rx + 5, y + 5, rw - 10, 0xFF8FD0FF);

        // Blueprints with more than 4 stages shrink the preview from 36% to 24% of the height,
        // leaving room for the extra stage rows.
        boolean many = ship != null && ship.stageCount() > 4;
        int ph = Math.max(34, (int)(h * (many ? 0.24f : 0.36f)));
        int px0 = rx + 4, py0 = y + 16, px1 = rx + rw - 4, py1 = py0 + ph;
        g.fill(px0, py0, px1, py1, 0xFF0A2340);
        for (int gx = px0 + 8; gx < px1; gx += 10)
            g.fill(gx, py0, gx + 1, py1, 0x2266AAFF);
        for (int gy = py0 + 6; gy < py1; gy += 10)
            g.fill(px0, gy, px1, gy + 1, 0x2266AAFF);

        if (ship == null) {
            ui.textCentred(g, tr("gui.melmelix.factory.no_sheet"), (px0 + px1) / 2, (py0 + py1) / 2 - 8, px1 - px0 - 10, INK);
            ui.textCentred(g, tr("gui.melmelix.factory.no_sheet_hint"), (px0 + px1) / 2, (py0 + py1) / 2 + 4, px1 - px0 - 10, DIM);
        } else {
            // Map the blueprint's stage progress onto the drawn wireframe stages
            // when the blueprint has a different number of stages.
            float p = com.melmelix.space.factory.client.FactoryClientState
                .stageProgress(station, partial);
            int wd = sync.done();
            // -1 tells wireframe that no box is currently being built.
            float wp = sync.running() >= 0 ? p : -1f;
            if (ship.stageCount() != ShipStages.STAGES) {
                // Rescales the blueprint's progress onto the fixed number of drawn stages. For
                // example, with 6 blueprint stages, 3 done, p = 0.5 and 4 drawn stages: f = 3.5 /
                // 6 * 4 ≈ 2.33, so wd = 2 and wp ≈ 0.33.
                float f = (sync.done() + Math.max(0f, p))
                    / ship.stageCount() * ShipStages.STAGES;
                // Capped so a finished ship (f equal to the stage count) does not index past the
                // last drawn stage.
                wd = Math.min(ShipStages.STAGES, (int) f);
                wp = sync.running() >= 0 && wd < ShipStages.STAGES
                    ? f - wd : -1f;
            }
            wireframe(g, (px0 + px1) / 2f,
                (py0 + py1) / 2f + 2,
                Math.min((px1 - px0) / 105f, ph / 50f),
                (ticks + partial) * 0.02f,
                wd, wp);
            ui.text(g, tr(ship.langKey()), px0 + 4, py0 + 3, px1 - px0 - 8, INK);
            if (ship.tier() != com.melmelix.space.ship.ShipTier.T1) {
                // Ships above T1 are built in a cradle: show which one, or that one is needed.
                ui.text(g, sync.site() >= 0 ? tr("gui.melmelix.factory.in_cradle", sync.site() + 1) : tr("gui.melmelix.factory.needs_cradle"),
                    px0 + 4, py1 - 11, px1 - px0 - 8, WARN);
            }
        }

        // One line per stage: built, building, queued (paid) or still to do.
        int ry = py1 + 4;
        int rowH = many ? 10 : 11;
        if (ship != null) for (int i = 0; i < ship.stageCount(); i++) {
            var stage = ship.stage(i);
            String state; int colour;
            // The checks run in this order, so a stage already built never shows as building or
            // queued. Only the stage at index done can be building.
            if (i < sync.done()) {
                state  = tr("gui.melmelix.factory.built");
                colour = GOOD;
            } else if (i == sync.done() && sync.running() >= 0) {
                state  = tr("gui.melmelix.factory.building",
                    Math.round(com.melmelix.space.factory.client
                        .FactoryClientState.stageProgress(station, partial) * 100f));
                colour = 0xFF8FD0FF;
            } else if (i < sync.paid()) {
                state  = tr("gui.melmelix.factory.queued");
                colour = WARN;
            } else {
                state  = tr("gui.melmelix.factory.todo", stage.ticks() / 20);
                colour = DIM;
            }
            g.fill(rx + 4, ry, rx + 6, ry + 8, colour);
            ui.text(g, (i + 1) + ". " + tr(stage.langKey()), rx + 10, ry, (rw - 20) / 2, INK);
            ui.text(g, state, rx + 10 + (rw - 20) / 2 + 4, ry, (rw - 20) / 2 - 4, colour);
            ry += rowH;
        }

        // The cost of the next unpaid stage, items and modules, checked against
        // the player's inventory.
        if (ship != null) {
            // paid is both the count of paid stages and the index of the first unpaid one.
            int next = sync.paid();
            if (next < ship.stageCount()) {
                ui.text(g, tr("gui.melmelix.factory.next_cost",
                    tr(ship.stage(next).langKey())),
                    rx + 5, ry + 1, rw - 10, DIM);
                ry += 11;
                costRow(g, ui, ship.stage(next).cost(), rx + 5, ry, rw - 10, mx, my);
                if (!ship.stage(next).modules().isEmpty())
                    moduleRow(g, ui, ship.stage(next).modules(), rx + 5, ry + 27, rw - 10, mx, my);
            } else if (sync.done() < ship.stageCount()) {
                ui.text(g, tr("gui.melmelix.factory.all_paid_note"), rx + 5, ry + 1, rw - 10, GOOD);
            }
        }

        // Order buttons: build the next stage, build all, cancel, eject.
        int by = y + h - 17;
        // Four equal buttons with three 3 px gaps and 4 px margins, rounded down. For example, rw
        // = 264 gives bw = 61.
        int bw = (rw - 8 - 9) / 4;
        boolean loaded   = ship != null;
        boolean orderable = loaded && sync.paid() < ship.stageCount();
        // Cancel and eject are mutually exclusive. Once anything is paid or built, the sheet can
        // only be cancelled.
        boolean cancellable = loaded && (sync.paid() > 0 || sync.done() > 0);
        ui.button(g, rx + 4, by, bw, 13, tr("gui.melmelix.factory.build"), orderable, 0xFF2E9E4F, mx, my,
            () -> send(2, 0));
        ui.button(g, rx + 4 + (bw + 3), by, bw, 13, tr("gui.melmelix.factory.build_all"), orderable, 0xFF2E9E4F, mx, my,
            () -> send(3, 0));
        ui.button(g, rx + 4 + 2 * (bw + 3), by, bw, 13, tr("gui.melmelix.factory.cancel"), cancellable, 0xFFB0463C, mx, my,
            () -> send(4, 0));
        // Eject is only offered while nothing has been paid or built yet.
        ui.button(g, rx + 4 + 3 * (bw + 3), by, bw, 13, tr("gui.melmelix.factory.eject"),
            loaded && !cancellable, GREY, mx, my, () -> send(5, 0));
    }

    /** The next stage's item cost as icons, each labelled with how many the
     *  player carries against how many are needed. */
    private void costRow(GuiGraphics g, Ui ui, java.util.List<com.melmelix.ironman.design.ItemCost> cost,
                         int x, int y, int w, int mx, int my) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        var inv = mc.player == null ? null : mc.player.getInventory();
        boolean creative = mc.player != null && mc.player.getAbilities().instabuild;
        // Cells are 30..46 px wide. Items that would pass the right edge by more than 2 px are not
        // drawn.
        int cell = Math.max(30, Math.min(46, w / Math.max(1, cost.size())));
        for (int i = 0; i < cost.size(); i++) {
            var c = cost.get(i);
            net.minecraft.world.item.Item it = c.item();
            int cx = x + i * cell;
            if (cx + cell > x + w + 2) break;
            net.minecraft.world.item.ItemStack st =
                new net.minecraft.world.item.ItemStack(it == net.minecraft.world.item.Items.AIR
                    ? net.minecraft.world.item.Items.BARRIER : it);
            g.renderItem(st, cx, y);
            int have = inv == null ? 0 : com.melmelix.ironman.fab.FabCosts.have(inv, it);
            // Creative players never show as short.
            boolean short_ = !creative && have < c.count();
            // Held count (capped at 999 for display) over the needed count,
            // drawn above the item icon.
            g.pose().pushPose();
            // Lifts the label in front of the item icon, which renders at a higher z than flat GUI
            // text.
            g.pose().translate(0, 0, 200);
            ui.text(g, Math.min(have, 999) + "/" + c.count(), cx, y + 17, cell - 2, short_ ? BAD : GOOD);
            g.pose().popPose();
            // The hover area is the 16x16 icon only, not the whole cell.
            if (mx >= cx && mx < cx + 16 && my >= y && my < y + 16) {
                tooltip = st.getHoverName();
                tipX = mx;
                tipY = my;
            }
        }
    }

    /** Whether the player may print ships of this tier: always in creative,
     *  otherwise only once the tier's design is researched. */
    private static boolean known(com.melmelix.space.ship.ShipTier tier) {
        net.minecraft.client.Minecraft mc =
            net.minecraft.client.Minecraft.getInstance();
        return mc.player != null && (mc.player.getAbilities().instabuild
            || com.melmelix.space.shipyard.ShipyardResearch.designKnown(
                com.melmelix.ironman.design.client.ClientDesigns.research(),
                tier));
    }

    /** The next stage's required ship modules as icons, labelled with their
     *  tier and coloured by whether the player carries enough matching modules
     *  of at least that tier. */
    private void moduleRow(GuiGraphics g, Ui ui, java.util.List<com.melmelix.space.shipyard.ShipModule> mods,
                           int x, int y, int w, int mx, int my) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        var inv = mc.player == null ? null : mc.player.getInventory();
        boolean creative = mc.player != null && mc.player.getAbilities().instabuild;
        int cell = Math.max(30, Math.min(46, w / Math.max(1, mods.size())));
        for (int i = 0; i < mods.size(); i++) {
            var need = mods.get(i);
            int cx = x + i * cell;
            if (cx + cell > x + w + 2) break;
            net.minecraft.world.item.ItemStack st = need.stack();
            g.renderItem(st, cx, y);
            int have = 0;
            // Any carried module of the same type and kind counts if its tier is at least the
            // required one, whatever else differs.
            if (inv != null) for (int s = 0; s < inv.getContainerSize(); s++) {
                com.melmelix.space.shipyard.ShipModule m =
                    com.melmelix.space.shipyard.ShipModule.of(inv.getItem(s));
                if (m != null && m.type() == need.type() && m.tier() >= need.tier()
                    && m.kind() == need.kind()) have += inv.getItem(s).getCount();
            }
            // The needed amount is how many equal entries the list holds, so a module listed twice
            // needs two. Each duplicate entry draws its own icon with the same result.
            long want = mods.stream().filter(o -> o.equals(need)).count();
            boolean short_ = !creative && have < want;
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            ui.text(g, "Mk " + com.melmelix.space.shipyard.ShipModule.roman(need.tier()),
                cx, y + 17, cell - 2, short_ ? BAD : GOOD);
            g.pose().popPose();
            if (mx >= cx && mx < cx + 16 && my >= y && my < y + 16) {
                tooltip = need.name();
                tipX = mx;
                tipY = my;
            }
        }
    }

    /**
     * Meant to be called by the host after everything else is drawn, so the tooltip sits on top.
     * It shows what the last render found under the mouse.
     */
    public void tooltips(GuiGraphics g) {
        if (tooltip == null) return;
        g.renderTooltip(net.minecraft.client.Minecraft.getInstance().font, tooltip, tipX, tipY);
    }

    // ---------------------------------------------------------------- pieces

    private static void card(GuiGraphics g, int x, int y, int w, int h) {
        // The edge colour fills the whole rectangle and the body is inset 1 px over it, leaving a
        // 1 px border.
        g.fill(x, y, x + w, y + h, CARD_EDGE);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, CARD);
    }

    /**
     * A turning wireframe of the ship's boxes, coloured by build state:
     * boxes of finished stages and the already built boxes of the current
     * stage are drawn in the built colour, the box currently being built
     * (from {@link ShipParts#current}) in white, and the rest as faint ghosts.
     * Boxes flagged as mirrored are drawn a second time on the other side.
     */
    private static void wireframe(GuiGraphics g, float cx, float cy, float k, float angle,
                                  int done, float p) {
        float ca = net.minecraft.util.Mth.cos(angle);
        float sa = net.minecraft.util.Mth.sin(angle);
        float tilt = 0.45f, ct = net.minecraft.util.Mth.cos(tilt), st = net.minecraft.util.Mth.sin(tilt);
        // Two passes: ghosts first, finished metal over them.
        for (int pass = 0; pass < 2; pass++) for (int s = 0; s < ShipStages.STAGES; s++) {
            int n = ShipStages.BOXES[s].length;
            // Only the stage at index done has a partly built box. Earlier stages are fully built
            // and later ones are ghosts.
            int cur = s == done ? ShipParts.current(s, p) : -1;
            for (int b = 0; b < n; b++) {
                boolean built = s < done || (s == done && b < cur);
                boolean now = s == done && b == cur;
                int colour = built ? 0xFF9FE0FF
                           : now ? 0xFFFFFFFF
                           : 0x804A88C8;
                // Pass 0 draws only ghosts and pass 1 only built or current boxes.
                if (pass == 1 ? !(built || now) : (built || now)) continue;
                // Entries 2..4 are the box origin, 5..7 its size, and a non-zero entry 8 marks it
                // as mirrored.
                float[] a = ShipStages.BOXES[s][b];
                drawBox(g, a[2], a[3], a[4], a[5], a[6], a[7], cx, cy, k, ca, sa, ct, st, colour);
                // Mirrored across x = 0: the far edge x + w lands at -x - w, so the copy spans -x
                // - w .. -x.
                if (a[8] != 0) drawBox(g, -a[2] - a[5], a[3], a[4], a[5], a[6], a[7],
                    cx, cy, k, ca, sa, ct, st, colour);
            }
        }
    }

    private static void drawBox(GuiGraphics g, float x, float y, float z, float w, float h, float d,
                                float cx, float cy, float k, float ca, float sa, float ct, float st, int colour) {
        float[][] v = new float[8][];
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick the far side on x, y and z, giving all 8 corners. The
            // model is shifted 12 units in y before projection.
            float px = x + ((i & 1) != 0 ? w : 0), py = y + ((i & 2) != 0 ? h : 0) - 12, pz = z + ((i & 4) != 0 ? d : 0);
            float rx = px * ca - pz * sa, rz = px * sa + pz * ca;     // yaw about vertical
            float sy = py * ct + rz * st;                              // tilt down toward us
            v[i] = new float[]{ cx + rx * k, cy + sy * k };
        }
        // Each pair is two corners whose index differs in exactly one bit, which gives the 12
        // edges of the box.
        int[][] e = {{0,1},{2,3},{4,5},{6,7},{0,2},{1,3},{4,6},{5,7},{0,4},{1,5},{2,6},{3,7}};
        for (int[] l : e) line(g, v[l[0]][0], v[l[0]][1], v[l[1]][0], v[l[1]][1], colour, 0.8f);
    }

    /** Draws a line as a thin quad into the GUI buffer. */
    private static void line(GuiGraphics g, float x0, float y0, float x1, float y1, int argb, float width) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = net.minecraft.util.Mth.sqrt(dx * dx + dy * dy);
        // Zero-length lines are skipped to avoid dividing by len.
        if (len < 0.001f) return;
        // A unit normal scaled to half the width, so the quad is width px thick centred on the
        // line.
        float nx = -dy / len * width * 0.5f, ny = dx / len * width * 0.5f;
        var vc = g.bufferSource().getBuffer(RenderType.gui());
        org.joml.Matrix4f m = g.pose().last().pose();
        // Vertices go in order around the quad, matching the GUI render type's quad layout.
        vc.addVertex(m, x0 + nx, y0 + ny, 0).setColor(argb);
        vc.addVertex(m, x1 + nx, y1 + ny, 0).setColor(argb);
        vc.addVertex(m, x1 - nx, y1 - ny, 0).setColor(argb);
        vc.addVertex(m, x0 - nx, y0 - ny, 0).setColor(argb);
    }

    /** Drawing callbacks supplied by the host screen. */
    public interface Ui {
        void button(GuiGraphics g, int x, int y, int w, int h, String label, boolean enabled, int colour, int mx, int my, Runnable action);
        void text(GuiGraphics g, String text, int x, int y, int w, int colour);
        void textCentred(GuiGraphics g, String text, int x, int y, int w, int colour);
    }
}
