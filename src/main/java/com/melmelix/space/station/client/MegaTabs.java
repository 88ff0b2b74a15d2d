/*
 * Draws the client-side computer tabs for the shared station and turns their clicks and keys into
 * server requests. `register` adds three tabs (overview, repairs, quarters), each built from a
 * screen context and fed by `Station::shared`. Shared helpers colour a stage by its repair state
 * and draw a cutaway schematic that also hit-tests the cursor. Each tab repaints fully in `render`
 * and records hover positions, hit boxes and click areas there, which the later `tooltips` and
 * click calls read back. Actions go out through the host screen's `send` with numeric operation
 * codes, or as `ShuttleNet.Action` packets.
 */
package com.melmelix.space.station.client;

import com.melmelix.ironman.lab.computer.LabDesktop;
import com.melmelix.space.station.MegaLayout;
import com.melmelix.space.station.Repairs;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationNames;
import com.melmelix.space.station.gen.MegaStation;
import com.melmelix.space.station.shuttle.ShuttleNet;
import com.melmelix.space.station.shuttle.TransportBeam;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Computer tabs for the shared mega station: the overview with its schematic, the repairs list and
 * the quarters.
 */
public final class MegaTabs {
    private MegaTabs() {}

    public static void register() {
        // Each tab pairs a translated label and a number with `Station::shared` as its station
        // source and a constructor that receives the screen context.
        StationComputerTabs.register("mega_station", Component.translatable("gui.melmelix.station.tab.station"), 0,
                Station::shared, Overview::new);
        StationComputerTabs.register("mega_repairs", Component.translatable("gui.melmelix.station.tab.repairs"), 5,
                Station::shared, RepairsTab::new);
        StationComputerTabs.register("mega_quarters", Component.translatable("gui.melmelix.station.tab.quarters"),
                8, Station::shared, QuartersTab::new);
    }

    private static StationComputerScreen screen(StationTab.Context ctx) {
        // The cast assumes every context handed to these tabs is a `StationComputerScreen`; any
        // other context would throw `ClassCastException`. The tabs need it for credit, stored
        // ships, stash and `send`.
        return (StationComputerScreen) ctx;
    }

    /**
     * Fill colours for list markers and bars. Open stages with no progress yet use an inline blue
     * (0x2A9FD8), and `DAMAGED` is only used by `partColour`.
     */
    static final int RESTORED = 0x5CD27A;
    static final int WORKING = 0xF2C14E;
    static final int DAMAGED = 0x8A3A34;
    static final int LOCKED = 0x3A4048;

    static int colour(Station s, int stage) {
        // Checks run repaired first, then open, then locked. For example, an open stage at
        // fraction 0 gets the blue, and at 0.4 it gets `WORKING`.
        return s.repaired(stage) ? RESTORED
                : Repairs.open(s, stage) ? (Repairs.fraction(s, stage) > 0 ? WORKING : 0x2A9FD8) : LOCKED;
    }

    static String stageName(int stage) {
        // Resolves the translation to a plain String immediately so callers can concatenate and
        // measure it.
        return Component.translatable(MegaLayout.stageLang(stage)).getString();
    }

    // ----- the cutaway schematic --------------------------------------------------------------

    /**
     * A cutaway of the whole station, each section shaded by its repair state. Returns the stage
     * under the cursor, or -1, so the caller can tip it.
     */
    public static int schematic(GuiGraphics g, Station s, int x, int y, int w, int h, int accent, float t,
                                int mx, int my) {
        // Centre and radius of the drawing. The radius is 42% of the smaller side, e.g. a 168×156
        // area gives r = 0.42 × 156 ≈ 65.5.
        float cx = x + w / 2f;
        float cy = y + h / 2f;
        float r = Math.min(w, h) * 0.42f;
        int hover = -1;
        // Distance and offset from the centre to the cursor, reused for the ring and core hit
        // tests below.
        double dx = mx - cx;
        double dy = my - cy;
        double d = Math.sqrt(dx * dx + dy * dy);

        // Docking radials, behind everything.
        for (int k = 0; k < 8; k++) {
            // Eight spokes 45° apart, running from 26% to 93% of r. Even spokes are plotted every
            // pixel at alpha 0xA0, odd ones every 3 px at alpha 0x50, so they alternate solid and
            // dotted.
            double a = k * Math.PI / 4;
            for (float f = r * 0.26f; f < r * 0.93f; f += k % 2 == 0 ? 1 : 3) {
                int px = Math.round(cx + (float) Math.cos(a) * f);
                int py = Math.round(cy + (float) Math.sin(a) * f);
                g.fill(px, py, px + 1, py + 1, (k % 2 == 0 ? 0xA0 : 0x50) << 24
                        | StationUi.mix(0x2A3440, accent, 0.3f));
            }
        }

        // Torus rings (stages 1 and 5), drawn as arcs so the middle reads.
        int[] arcStage = {1, 5};
        // Screen y grows downward, so side 0 starts just past straight down (π/2) and sweeps
        // through the left to just short of the top. Side 1 starts just past the top and sweeps
        // through the right. The 0.09 rad trims leave gaps at top and bottom.
        for (int side = 0; side < 2; side++) {
            int st = arcStage[side];
            double a0 = (side == 0 ? Math.PI / 2 : -Math.PI / 2) + 0.09;
            double a1 = a0 + Math.PI - 0.18;
            // Wraps the cursor's angle relative to the arc start into [0, 2π). One comparison
            // against the sweep then decides whether the cursor lies on the arc, despite `atan2`
            // returning −π..π. The cursor must also be within 7 px of the ring radius.
            double ma = Mth.positiveModulo(Math.atan2(dy, dx) - a0, Math.PI * 2);
            if (d > r - 7 && d < r + 7 && ma <= a1 - a0) {
                hover = st;
            }
            // Enough steps that the 2 px dots overlap along the arc.
            int steps = Math.max(12, (int) ((a1 - a0) * r / 1.4));
            for (int k = 0; k <= steps; k++) {
                double a = a0 + (a1 - a0) * k / steps;
                // Both arcs fill with repair progress from the top down.
                float along = side == 0 ? 1.0f - (float) k / steps : (float) k / steps;
                int rgb = partColour(s, st, along, k, t);
                // Five passes 1.3 px apart give a ring about 5 px thick, with the innermost pass
                // lightened and the outermost darkened.
                for (int ring = -2; ring <= 2; ring++) {
                    float rr = r + ring * 1.3f;
                    int px = Math.round(cx + (float) Math.cos(a) * rr);
                    int py = Math.round(cy + (float) Math.sin(a) * rr);
                    int shade = ring == -2 ? StationUi.mix(rgb, 0xFFFFFF, 0.25f)
                            : ring == 2 ? StationUi.mix(rgb, 0, 0.4f) : rgb;
                    g.fill(px, py, px + 2, py + 2, 0xFF000000 | shade);
                }
            }
        }

        // Horizontal decks; stage 6 is drawn as a dome.
        int u = Math.max(2, Math.round(r * 0.09f));
        // The deck unit `u` is 9% of r, at least 2 (r ≈ 65.5 gives u = 6). Widths grow 2u, 4u, 6u,
        // 8u, all centred on cx. Stages 4 and 6 sit above the core and stages 2 and 3 below it.
        int[][] parts = { // stage, left, top, width, height
                {4, Math.round(cx) - u, Math.round(cy - r * 0.62f), 2 * u, Math.round(r * 0.30f)},
                {6, Math.round(cx) - 2 * u, Math.round(cy - r * 0.80f), 4 * u, Math.round(r * 0.15f)},
                {2, Math.round(cx) - 3 * u, Math.round(cy + r * 0.32f), 6 * u, Math.round(r * 0.17f)},
                {3, Math.round(cx) - 4 * u, Math.round(cy + r * 0.53f), 8 * u, Math.round(r * 0.20f)},
        };
        for (int[] p : parts) {
            int st = p[0];
            int px = p[1];
            int py = p[2];
            int pw = p[3];
            // Height is at least 3 so the lit top row and shadow bottom row leave a body row
            // between them.
            int ph = Math.max(3, p[4]);
            boolean dome = st == 6;
            for (int k = 0; k < pw; k++) {
                // `along` runs 0 at the left column to 1 at the right. The `max(1, …)` avoids a
                // zero divisor for a one-column part.
                float along = (float) k / Math.max(1, pw - 1);
                // Offsetting `k` by stage × 5 shifts the shimmer and scorch patterns so the decks
                // do not repeat each other.
                int rgb = partColour(s, st, along, k + st * 5, t);
                int top = py;
                if (dome) {
                    // `e` runs from about −1 to 1 across the column centres. Each column's top
                    // drops by ph × (1 − √(1 − e²)), so the middle is full height and the edges
                    // are low. With pw = 24, column 0 has e ≈ −0.96 and loses about 71% of ph.
                    float e = ((k - pw / 2f + 0.5f) / (pw / 2f));
                    top = py + Math.round(ph * (1 - (float) Math.sqrt(Math.max(0, 1 - e * e))));
                }
                g.fill(px + k, top, px + k + 1, py + ph, 0xFF000000 | rgb);
                // Lit leading edge and shadowed keel turn the plate into a volume.
                g.fill(px + k, top, px + k + 1, top + 1, 0xFF000000 | StationUi.mix(rgb, 0xFFFFFF, 0.30f));
                g.fill(px + k, py + ph - 1, px + k + 1, py + ph, 0xFF000000 | StationUi.mix(rgb, 0x000000, 0.4f));
            }
            // The hit box pads one pixel left and above and includes the right and bottom edge.
            // Decks are tested after the rings, so a deck overrides a ring hover, and the core
            // test later overrides both.
            if (mx >= px - 1 && mx <= px + pw && my >= py - 1 && my <= py + ph) {
                hover = st;
            }
        }

        // The core, pulsing once restored.
        float cr = r * 0.22f;
        boolean coreDone = s.repaired(0);
        // When the core is restored, `pulse` swings between 0 and 1 with a period of 2π / 0.12 ≈
        // 52 ticks, brightening the accent colour up to 30%.
        float pulse = coreDone ? 0.5f + 0.5f * (float) Math.sin(t * 0.12) : 0;
        int core = coreDone ? StationUi.mix(accent, 0xFFFFFF, 0.3f * pulse) : partColour(s, 0, 0, 0, t);
        for (int py = -(int) cr; py <= cr; py++) {
            // Each row `py` spans a chord of half-width √(cr² − py²), so the rows together form a
            // filled disc.
            int half = (int) Math.sqrt(Math.max(0, cr * cr - py * py));
            // While under repair the core fills from the bottom up.
            int rowCol = !coreDone && Repairs.open(s, 0) && (cr - py) / (2 * cr) <= Repairs.fraction(s, 0)
                    ? WORKING : core;
            // `(cr − py) / (2cr)` is 0 on the bottom row and 1 on the top row. At fraction 0.5,
            // every row with py ≥ 0 is drawn as `WORKING`. The top third of the disc is then
            // lightened and the bottom third darkened.
            int row = py < -cr / 3 ? StationUi.mix(rowCol, 0xFFFFFF, 0.2f)
                    : py > cr / 3 ? StationUi.mix(rowCol, 0, 0.3f) : rowCol;
            g.fill(Math.round(cx) - half, Math.round(cy) + py, Math.round(cx) + half + 1, Math.round(cy) + py + 1,
                    0xFF000000 | row);
        }
        // The core gets a 2 px margin and is tested last, so it wins over any ring or deck hover.
        if (d < cr + 2) {
            hover = 0;
        }
        return hover;
    }

    private static int partColour(Station s, int stage, float along, int k, float t) {
        // `k` gives the pattern position along a part, and `along` is compared with the repair
        // fraction.
        if (s.repaired(stage)) {
            // Restored: a slow shimmer.
            return StationUi.mix(RESTORED, 0xFFFFFF, 0.10f * (float) Math.sin(t * 0.08 + k * 0.2) + 0.05f);
        }
        if (Repairs.open(s, stage)) {
            float f = Repairs.fraction(s, stage);
            // An open stage shows `WORKING` up to its fraction and a dark blue for the part not
            // yet reached.
            return f > 0 && along <= f ? WORKING : 0x1E4A66;
        }
        // Damaged: scattered dark scorch pixels.
        return (k * 7 + stage * 3) % 11 < 2 ? 0x101418 : DAMAGED;
    }

    /** Tooltip card for the stage under the cursor. */
    static void schematicTip(GuiGraphics g, Station s, int stage, int mx, int my) {
        // A negative stage is the "nothing hovered" value from `schematic`.
        if (stage < 0) {
            return;
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(stageName(stage)));
        // The rounded percentage goes to whichever key is chosen. For example, fraction 0.374
        // passes 37.
        lines.add(Component.translatable(s.repaired(stage) ? "gui.melmelix.station.repair.done"
                : Repairs.open(s, stage) ? "gui.melmelix.station.repair.pct"
                : "gui.melmelix.station.repair.locked",
                Math.round(Repairs.fraction(s, stage) * 100)));
        g.renderComponentTooltip(StationUi.font(), lines, mx, my);
    }

    /** One log line: the message, then its argument (an argument containing a dot is translated). */
    static String logLine(Station.LogLine l) {
        // An argument such as "42" is shown literally, while one with a dot is looked up as a
        // translation key before being inserted into the message.
        Object sub = l.arg().contains(".") ? Component.translatable(l.arg()) : Component.literal(l.arg());
        return Component.translatable(l.key(), sub).getString();
    }

    // ----- Station ----------------------------------------------------------------------------

    static final class Overview implements StationTab {
        private final StationTab.Context ctx;
        /**
         * Hover stage and the cursor position when it was computed. `tooltips` shows the tip only
         * if the cursor has not moved since `render`.
         */
        private int hover = -1;
        private int hmx, hmy;
        /**
         * Rename editor state: while `naming` is set, the action row becomes a text field holding
         * `typed`.
         */
        private boolean naming;
        private String typed = "";

        // Hit box of the beam-unlock button, for its cost tooltip. Null while the beam is unlocked.
        private int[] unlockBox;

        Overview(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void render(GuiGraphics g, int x, int y, int w, int h, int mx, int my, float pt) {
            Station s = ctx.station();
            // Cleared every frame so a box from an earlier frame is never hit-tested after the
            // beam unlocks, the station is missing, or the rename editor is open.
            unlockBox = null;
            if (s == null) {
                return;
            }
            int a = ctx.accent();
            // Adding the partial tick keeps schematic animation smooth between ticks.
            float t = ctx.ticks() + pt;

            // Left panel is 176 px wide, with faint accent-coloured grid lines every 12 px at
            // alpha 0x14.
            int hw = 176;
            int hh = h - 8;
            // Schematic backdrop with a faint grid.
            g.fill(x + 4, y + 4, x + 4 + hw, y + 4 + hh, 0xFF050A10);
            for (int gx = x + 4; gx < x + 4 + hw; gx += 12) {
                g.fill(gx, y + 4, gx + 1, y + 4 + hh, 0x14 << 24 | a);
            }
            for (int gy = y + 4; gy < y + 4 + hh; gy += 12) {
                g.fill(x + 4, gy, x + 4 + hw, gy + 1, 0x14 << 24 | a);
            }

            // The schematic sits 14 px below the panel top for the tier title and is 36 px shorter
            // to leave room for the sections line and bar.
            hover = schematic(g, s, x + 8, y + 18, hw - 8, hh - 36, a, t, mx, my);
            hmx = mx;
            hmy = my;
            ctx.text(g, StationNames.tier(s).getString(), x + 8, y + 7, hw - 8, 0xFF000000 | a);

            // Overall fraction plate.
            float all = Repairs.overall(s);
            // The bar sits 10 px above the panel bottom, and the sections count line sits above
            // it.
            StationUi.bar(g, x + 8, y + hh - 10, hw - 8, 6, all, RESTORED);
            // Counts repaired stages across all `MegaLayout` stages for the "done of total" line.
            int done = 0;
            for (int i = 0; i < MegaLayout.stageCount(); i++) {
                done += s.repaired(i) ? 1 : 0;
            }
            ctx.text(g, StationUi.tr("gui.melmelix.station.mega.sections", done, MegaLayout.stageCount()),
                    x + 8, y + hh - 21, hw - 8, 0xFF8FA3B8);

            // The right column starts 12 px past the panel and takes the remaining width less 16
            // px of margins.
            int px = x + hw + 12;
            int pw = w - hw - 16;
            int ly = y + 6;
            StationComputerScreen sc = screen(ctx);
            var me = Minecraft.getInstance().player;
            // `mine` is null with no player or when the player has no contributor entry, and the
            // share line then shows 0.
            Station.Contributor mine = me == null ? null : s.contributor(me.getUUID());

            // Your share, banked credit and stored ships.
            ctx.text(g, StationUi.tr("gui.melmelix.station.mega.your_share", mine == null ? 0 : mine.points()),
                    px, ly, pw, 0xFFDDE6EE);
            ly += 11;
            // Credit and stored-ship lines appear only when positive, each pushing the following
            // lines down 11 px.
            if (sc.credit() > 0) {
                ctx.text(g, StationUi.tr("gui.melmelix.station.mega.credit", sc.credit()), px, ly, pw, 0xFFF2C14E);
                ly += 11;
            }
            if (sc.storedShips() > 0) {
                ctx.text(g, StationUi.tr("gui.melmelix.station.mega.stored_ships", sc.storedShips()), px, ly, pw,
                        0xFF8FA3B8);
                ly += 11;
            }
            ly += 3;

            // Leaderboard: the top four contributors.
            ctx.text(g, StationUi.tr("gui.melmelix.station.mega.board"), px, ly, pw, 0xFF000000 | a);
            ly += 11;
            // Sorts a copy in descending order of points, leaving the station's list untouched.
            // `List.sort` is stable, so equal scores keep their existing order.
            List<Station.Contributor> top = new ArrayList<>(s.contributors());
            top.sort((p, q) -> Integer.compare(q.points(), p.points()));
            if (top.isEmpty()) {
                ctx.text(g, StationUi.tr("gui.melmelix.station.mega.board_none"), px + 3, ly, pw - 6, 0xFF8FA3B8);
                ly += 11;
            }
            for (int i = 0; i < Math.min(4, top.size()); i++) {
                Station.Contributor c = top.get(i);
                // The first three ranks get their own colours, and the fourth uses plain text
                // colour.
                int col = i == 0 ? 0xFFF2C14E : i == 1 ? 0xFFD8DEE6 : i == 2 ? 0xFFD08A4E : 0xFFDDE6EE;
                ctx.text(g, (i + 1) + ". " + c.name(), px + 3, ly, pw - 60, col);
                String pts = Integer.toString(c.points());
                // Points are right-aligned by subtracting their measured width from the column's
                // right edge.
                ctx.text(g, pts, px + pw - 4 - StationUi.font().width(pts), ly, 56, 0xFF8FA3B8);
                ly += 10;
            }
            ly += 4;

            // Comms log, newest first, capped to what fits.
            ctx.text(g, StationUi.tr("gui.melmelix.station.console.comms"), px, ly, pw, 0xFF000000 | a);
            ly += 11;
            // The log box stretches to 22 px above the bottom, at least 24 px tall, with 10 px per
            // line. For example, a 64 px box shows (64 − 4) / 10 = 6 lines.
            int boxH = Math.max(24, y + h - 22 - ly);
            g.fill(px, ly, px + pw, ly + boxH, 0xFF070C12);
            List<Station.LogLine> log = s.log();
            int rows = Math.max(1, (boxH - 4) / 10);
            for (int i = 0; i < Math.min(rows, log.size()); i++) {
                // Reads from the end of the log so the newest entry comes first, and it is the one
                // drawn brighter.
                Station.LogLine l = log.get(log.size() - 1 - i);
                ctx.text(g, "> " + logLine(l), px + 3, ly + 3 + i * 10, pw - 6, i == 0 ? 0xFFBFE6FF : 0xFF8FA3B8);
            }

            // Actions: rename (operators only), the shuttle, then the transport beam.
            int by = y + h - 17;
            // Renaming is offered only to a player with permission level 2 or higher.
            boolean op = me != null && me.hasPermissions(2);
            if (naming) {
                // The rename editor replaces the action row. The early return skips the shuttle
                // and beam buttons, leaving `unlockBox` null.
                g.fill(px, by, px + pw / 2 - 2, by + 14, 0xFF101820);
                // The cursor underscore toggles every 6 ticks.
                ctx.text(g, typed + (ctx.ticks() / 6 % 2 == 0 ? "_" : ""), px + 3, by + 3, pw / 2 - 8, 0xFFFFFFFF);
                ctx.button(g, px + pw / 2 + 2, by, pw / 2 - 2, 14, StationUi.tr("gui.melmelix.station.rename.ok"),
                        true, 0x2E9E4F, mx, my, this::commit);
                return;
            }
            int n = op ? 3 : 2;
            // Two or three buttons share the width with 4 px gaps. For example, pw = 200 with
            // three buttons gives (200 − 8) / 3 = 64 px each.
            int bw = (pw - (n - 1) * 4) / n;
            int bx = px + (op ? bw + 4 : 0);
            if (op) {
                ctx.button(g, px, by, bw, 14, StationUi.tr("gui.melmelix.station.rename"),
                        true, 0x2F6FD0, mx, my, () -> {
                            naming = true;
                            typed = s.name();
                        });
            }
            // Shuttle state 1: it can be called up; state 2: it can be sent home.
            int shuttle = ShuttleNet.clientShuttle;
            // The button is enabled only in shuttle states 1 and 2. Any other state shows the
            // send-home label, disabled.
            String home = shuttle == 1 ? "gui.melmelix.station.transit.call_up"
                    : "gui.melmelix.station.shuttle_home";
            ctx.button(g, bx, by, bw, 14, StationUi.tr(home), shuttle == 1 || shuttle == 2, 0x2A9FD8, mx, my, () -> {
                // The lambda captures `shuttle` as read during this render, so a click acts on the
                // state that was drawn.
                beam(shuttle == 1 ? 2 : 5); // 2 calls it, 5 sends it home
                if (shuttle == 2) {
                    Minecraft.getInstance().setScreen(null); // close the console once sent home
                }
            });
            bx += bw + 4;
            // With the beam available, the button beams down and closes the console. Otherwise it
            // requests the unlock and records its box for the cost tooltip.
            if (ShuttleNet.clientBeam) {
                ctx.button(g, bx, by, bw, 14, StationUi.tr("gui.melmelix.station.transit.beam_down"), true,
                        0x2F6FD0, mx, my, () -> {
                            beam(3);
                            Minecraft.getInstance().setScreen(null);
                        });
            } else {
                ctx.button(g, bx, by, bw, 14, StationUi.tr("gui.melmelix.station.transit.beam_unlock"), true,
                        0x2E9E4F, mx, my, () -> beam(4));
                unlockBox = new int[] {bx, by, bw, 14};
            }
        }

        private void beam(int action) {
            // Every shuttle and beam request goes through this one packet type, carrying the
            // computer from the context, a fixed 1, and the action code.
            PacketDistributor.sendToServer(new ShuttleNet.Action(ctx.computer(), 1, action));
        }

        @Override
        public void tick() {
            // Poll the shuttle and beam state every 40 ticks.
            if (ctx.ticks() % 40 == 1) {
                beam(0);
            }
        }

        @Override
        public void tooltips(GuiGraphics g, int mx, int my) {
            Station s = ctx.station();
            // The tip shows only while the cursor is exactly where the schematic hit test ran, so
            // it never describes a stale hover.
            if (s != null && hover >= 0 && mx == hmx && my == hmy) {
                MegaTabs.schematicTip(g, s, hover, mx, my);
            }
            int[] b = unlockBox;
            // `clientBeam` is checked again because it can change between `render` and `tooltips`.
            // The box test is half-open, matching the button size.
            if (b != null && !ShuttleNet.clientBeam && mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) {
                var me = Minecraft.getInstance().player;
                List<Component> lines = new ArrayList<>();
                lines.add(Component.translatable("gui.melmelix.station.transit.beam_desc"));
                for (LabDesktop.Cost c : TransportBeam.COST) {
                    // Counts the matching items in the player's inventory. The count is shown
                    // capped at 9999, and the line is green only when it meets the cost.
                    int have = me == null ? 0 : LabDesktop.have(me.getInventory(), c.item().get());
                    lines.add(Component.literal(Math.min(have, 9999) + "/" + c.count() + "  ")
                            .append(new ItemStack(c.item().get()).getHoverName())
                            .withStyle(have >= c.count() ? ChatFormatting.GREEN : ChatFormatting.RED));
                }
                g.renderComponentTooltip(StationUi.font(), lines, mx, my);
            }
        }

        private void commit() {
            // Sends operation 4 with the typed text and closes the editor. `typed` is not cleared,
            // but opening the editor again resets it to the station name.
            screen(ctx).send(4, 0, typed);
            naming = false;
        }

        @Override
        public boolean keyPressed(int key, int scan, int mods) {
            // Keys reach the editor only while naming. Every key then returns true, so none is
            // reported as unhandled.
            if (!naming) {
                return false;
            }
            if (key == InputConstants.KEY_BACKSPACE && !typed.isEmpty()) {
                typed = typed.substring(0, typed.length() - 1);
            } else if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) {
                commit();
            } else if (key == InputConstants.KEY_ESCAPE) {
                naming = false;
            }
            return true;
        }

        @Override
        public boolean charTyped(char c, int mods) {
            if (!naming) {
                return false;
            }
            // Accepts printable characters: codes below 32 and DEL (127) are dropped, and input
            // stops at 32 characters.
            if (c >= 32 && c != 127 && typed.length() < 32) { // names cap at 32 characters
                typed = typed + c;
            }
            return true;
        }
    }

    // ----- Repairs: one list of sections, budget + contribute ---------------------------------

    static final class RepairsTab implements StationTab {
        /**
         * Each list row takes 22 px: a 20 px plate plus a 2 px gap.
         */
        private static final int ROW = 22;
        private final StationTab.Context ctx;
        private final StationUi ui = new StationUi();
        /**
         * Index of the selected stage, and the first visible list row.
         */
        private int picked = -1;
        private int scroll;

        RepairsTab(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void render(GuiGraphics g, int x, int y, int w, int h, int mx, int my, float pt) {
            Station s = ctx.station();
            // `begin` runs before the null check, and the item, area and click regions used later
            // by `click` and `tooltips` are added during this render.
            ui.begin();
            if (s == null) {
                return;
            }
            int a = ctx.accent();
            int n = MegaLayout.stageCount();
            // When unset or out of range, the selection becomes the first open stage, or stage 0
            // if none is open.
            if (picked < 0 || picked >= n) {
                picked = 0;
                for (int i = 0; i < n; i++) {
                    if (Repairs.open(s, i)) {
                        picked = i;
                        break;
                    }
                }
            }

            // Left: the section list.
            int lw = 140;
            int rows = Math.max(1, (h - 8) / ROW);
            // Clamps the scroll that `mouseScrolled` changed freely. For example, 7 stages and 5
            // visible rows allow 0..2, and when every stage fits, n − rows is negative and the max
            // gives 0.
            scroll = Math.max(0, Math.min(scroll, n - rows));
            int ly = y + 4;
            for (int i = scroll; i < n && i < scroll + rows; i++) {
                boolean on = i == picked;
                boolean hov = mx >= x + 4 && mx < x + 4 + lw && my >= ly && my < ly + ROW - 2;
                g.fill(x + 4, ly, x + 4 + lw, ly + ROW - 2,
                        on ? 0xFF000000 | StationUi.mix(0x111820, a, 0.4f)
                                : hov ? 0xFF18202A : 0xFF111820);
                int col = colour(s, i);
                g.fill(x + 4, ly, x + 6, ly + ROW - 2, 0xFF000000 | col);
                ctx.text(g, stageName(i), x + 9, ly + 2, lw - 12,
                        s.repaired(i) ? 0xFF8FE0A4 : Repairs.open(s, i) ? 0xFFFFFFFF : 0xFF7A8490);
                StationUi.bar(g, x + 9, ly + 13, lw - 14, 4, Repairs.fraction(s, i), col);
                // Copies the loop index into a final local so the click lambda can capture it.
                int k = i;
                ui.area(x + 4, ly, lw, ROW - 2, () -> picked = k);
                ly += ROW;
            }

            // Right: the picked section -- what it needs, the cost plate, what it gives.
            int st = picked;
            // Detail panel to the right of the 140 px list, 12 px apart.
            int px = x + lw + 12;
            int pw = w - lw - 16;
            int py = y + 4;
            boolean done = s.repaired(st);
            boolean open = Repairs.open(s, st);
            ctx.text(g, stageName(st), px, py, pw - 74, 0xFF000000 | a);
            String status = done ? StationUi.tr("gui.melmelix.station.repair.done")
                    : open ? StationUi.tr("gui.melmelix.station.repair.pct",
                            Math.round(Repairs.fraction(s, st) * 100))
                    : StationUi.tr("gui.melmelix.station.repair.locked");
            ctx.text(g, status, px + pw - 72, py, 72, 0xFF000000 | colour(s, st));
            py += 11;

            // The description key is the stage key plus ".desc", wrapped to the panel width and
            // cut to 3 lines.
            var desc = StationUi.font().split(Component.translatable(MegaLayout.stageLang(st) + ".desc"), pw);
            for (int i = 0; i < Math.min(3, desc.size()); i++) {
                g.drawString(StationUi.font(), desc.get(i), px, py, 0xFFDDE6EE, false);
                py += 10;
            }
            py += 3;

            // Locked: list the unrepaired sections this one requires.
            if (!done && !open) {
                StringBuilder need = new StringBuilder();
                // Bit i of the mask means stage i is required, and only unrepaired ones are
                // listed. For example, mask 0b0110 with stage 1 already repaired lists only stage
                // 2.
                long req = MegaLayout.requires(st);
                for (int i = 0; i < n; i++) {
                    if ((req & (1L << i)) != 0 && !s.repaired(i)) {
                        need.append(need.length() == 0 ? "" : ", ").append(stageName(i));
                    }
                }
                ctx.text(g, StationUi.tr("gui.melmelix.station.requires", need.toString()), px, py, pw, 0xFFE0A55C);
                py += 12;
            }

            List<LabDesktop.Cost> cost = MegaLayout.cost(st);
            int[] have = s.progress(st);
            var me = Minecraft.getInstance().player;
            // Two cost columns fit when the panel is at least 220 px, with a 6 px gap. For
            // example, pw = 240 gives cw = 117.
            int cols = pw >= 220 ? 2 : 1;
            int cw = (pw - (cols - 1) * 6) / cols;
            int carryAny = 0;
            for (int i = 0; i < cost.size(); i++) {
                LabDesktop.Cost c = cost.get(i);
                int cx = px + (i % cols) * (cw + 6);
                int cy = py + (i / cols) * 19;
                // A repaired stage counts every cost as full. Otherwise a missing progress array,
                // or one shorter than the cost list, counts as 0 delivered.
                int in = done ? c.count() : (have != null && i < have.length ? have[i] : 0);
                int carry = me == null ? 0 : LabDesktop.have(me.getInventory(), c.item().get());
                // Sums carried items only for costs still short, so Contribute enables only when
                // the player holds something the stage still needs.
                if (in < c.count()) {
                    carryAny += carry;
                }
                ui.item(g, new ItemStack(c.item().get()), cx, cy);
                StationUi.bar(g, cx + 18, cy + 2, cw - 20, 5, in / (float) Math.max(1, c.count()),
                        in >= c.count() ? RESTORED : WORKING);
                ctx.text(g, in + "/" + c.count(), cx + 18, cy + 9, cw / 2, 0xFFDDE6EE);
                if (!done && in < c.count()) {
                    String you = StationUi.tr("gui.melmelix.station.repair.carry", carry);
                    ctx.text(g, you, cx + 18 + cw / 2, cy + 9, cw / 2 - 20,
                            carry > 0 ? 0xFF8FD7FF : 0xFF5A6370);
                }
            }
            // Advances past ceil(costs / cols) rows of 19 px, plus 2. For example, 5 costs in 2
            // columns is 3 rows, or 59 px.
            py += ((cost.size() + cols - 1) / cols) * 19 + 2;

            // The reward plate: xp, items, and any special unlock.
            if (py < y + h - 44) {
                ctx.text(g, StationUi.tr("gui.melmelix.station.repair.rewards", MegaLayout.rewardXp(st)), px, py, pw, 0xFF8FA3B8);
                py += 10;
                int rx = px;
                // Reward items, as many as fit on the line.
                for (LabDesktop.Cost r : MegaLayout.rewards(st)) {
                    // Stops before an icon would cross the right edge. Icons are 16 px wide on an
                    // 18 px pitch.
                    if (rx + 16 > px + pw) {
                        break;
                    }
                    ui.item(g, new ItemStack(r.item().get(), r.count()), rx, py);
                    g.renderItemDecorations(StationUi.font(), new ItemStack(r.item().get(), r.count()), rx, py);
                    rx += 18;
                }
                String special = MegaLayout.specialLang(st);
                if (special != null) {
                    // The special unlock text follows the last drawn icon and fills the rest of
                    // the line.
                    ctx.text(g, "+ " + StationUi.tr(special), rx + 2, py + 4, px + pw - rx - 2, 0xFFF2C14E);
                }
            }

            // Contribute carried items, or spend banked credit on the same section. Creative
            // players may always contribute.
            StationComputerScreen sc = screen(ctx);
            // Contribute sends operation 9 for the picked stage. It needs the stage open, plus
            // either carried items that are still short or a player with the instabuild ability.
            int by = y + h - 18;
            boolean creative = me != null && me.getAbilities().instabuild;
            ctx.button(g, px, by, Math.min(130, pw / 2 - 2), 15,
                    StationUi.tr("gui.melmelix.station.repair.contribute"),
                    open && (carryAny > 0 || creative), 0x2E9E4F, mx, my, () -> sc.send(9, st, ""));
            // The credit button shows only with positive credit, needs the stage open, and sends
            // operation 10 for the same stage.
            if (sc.credit() > 0) {
                ctx.button(g, px + Math.min(130, pw / 2 - 2) + 4, by, Math.min(140, pw / 2 - 2), 15,
                        StationUi.tr("gui.melmelix.station.repair.use_credit", sc.credit()),
                        open, 0xB08A2E, mx, my, () -> sc.send(10, st, ""));
            }
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            // Only the left button (0) is passed to the registered click areas.
            return button == 0 && ui.click(mx, my);
        }

        @Override
        public boolean mouseScrolled(double mx, double my, double scrollY) {
            if (scrollY != 0) {
                // Scrolling up moves one row toward the top, and each event moves exactly one row
                // whatever its magnitude. The bound is applied at the next `render`.
                scroll += scrollY > 0 ? -1 : 1;
                return true;
            }
            return false;
        }

        @Override
        public void tooltips(GuiGraphics g, int mx, int my) {
            ui.tooltips(g, mx, my);
        }
    }

    // ----- Quarters ---------------------------------------------------------------------------

    static final class QuartersTab implements StationTab {
        private final StationTab.Context ctx;
        private final StationUi ui = new StationUi();
        private boolean typing;
        // Release needs two presses: the first arms it, the second sends it.
        private boolean confirmRelease;
        private String typed = "";
        /**
         * `hoverSlot` holds a quarters index, not a list position, and `hmx` and `hmy` hold the
         * cursor at render time for the tooltip check.
         */
        private int hoverSlot = -1;
        private int hmx, hmy;

        QuartersTab(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void render(GuiGraphics g, int x, int y, int w, int h, int mx, int my, float pt) {
            Station s = ctx.station();
            ui.begin();
            var me = Minecraft.getInstance().player;
            // `render` needs both a station and a player, since ownership is looked up by the
            // player's UUID.
            if (s == null || me == null) {
                return;
            }
            int a = ctx.accent();
            StationComputerScreen sc = screen(ctx);
            List<MegaStation.Quarters> all = MegaLayout.quarters();
            // `mine` is the index of the player's quarters, and the code treats any negative value
            // as "none held".
            int mine = s.quartersOf(me.getUUID());

            // Left: your deck, or the chooser.
            int lw = w / 2 - 8;
            int lx = x + 6;
            int ly = y + 6;
            if (mine >= 0) {
                Station.Claim c = s.quarters().get(mine);
                // Linear search for the layout entry with that index, without a break, so the last
                // match wins. If none matches, the title falls back to "#" plus the 1-based index.
                MegaStation.Quarters q = null;
                for (MegaStation.Quarters x2 : all) {
                    if (x2.index() == mine) {
                        q = x2;
                    }
                }
                ctx.text(g, StationUi.tr("gui.melmelix.station.quarters.yours",
                        q == null ? "#" + (mine + 1) : MegaLayout.quartersName(q).getString()), lx, ly, lw, 0xFF000000 | a);
                ly += 12;
                // Guests are shown against a limit of 8, and the invite button disables at 8.
                ctx.text(g, StationUi.tr("gui.melmelix.station.quarters.guests", c.guests().size(), 8), lx, ly, lw, 0xFFDDE6EE);
                ly += 12;
                for (Station.Member m : c.guests()) {
                    // Guest rows stop 76 px above the bottom so they stay clear of the buttons
                    // starting at y + h − 70.
                    if (ly > y + h - 76) {
                        break;
                    }
                    g.fill(lx - 2, ly - 1, lx + lw, ly + 11, 0xFF111820);
                    ctx.text(g, m.name(), lx + 2, ly + 1, lw - 56, 0xFFDDE6EE);
                    // The guest's UUID string is captured for operation 14, which removes that
                    // guest.
                    String id = m.id().toString();
                    ctx.button(g, lx + lw - 50, ly, 48, 10, StationUi.tr("gui.melmelix.station.crew.remove"),
                            true, 0x5A6370, mx, my, () -> sc.send(14, 0, id));
                    ly += 13;
                }
                int by = y + h - 70;
                // While typing, the invite button becomes a text box with Add (enabled only for
                // non-blank text) and Cancel.
                if (typing) {
                    g.fill(lx, by, lx + lw, by + 14, 0xFF000000);
                    g.fill(lx + 1, by + 1, lx + lw - 1, by + 13, 0xFF101820);
                    ctx.text(g, typed + (ctx.ticks() / 6 % 2 == 0 ? "_" : ""), lx + 4, by + 3, lw - 8, 0xFFFFFFFF);
                    ctx.button(g, lx, by + 16, lw / 2 - 2, 14, StationUi.tr("gui.melmelix.station.crew.add"),
                            !typed.isBlank(), 0x2E9E4F, mx, my, this::commit);
                    ctx.button(g, lx + lw / 2 + 2, by + 16, lw / 2 - 2, 14, StationUi.tr("gui.cancel"),
                            true, 0x5A6370, mx, my, () -> typing = false);
                } else {
                    ctx.button(g, lx, by + 16, lw, 14, StationUi.tr("gui.melmelix.station.quarters.invite"),
                            c.guests().size() < 8, 0x2F6FD0, mx, my, () -> {
                                typing = true;
                                typed = "";
                            });
                }
                // The first press arms the button, turning it red with the confirm label. The
                // second press sends operation 12 and disarms it.
                ctx.button(g, lx, by + 33, lw, 14,
                        StationUi.tr(confirmRelease ? "gui.melmelix.station.quarters.release_sure"
                                : "gui.melmelix.station.quarters.release"),
                        true, confirmRelease ? 0xA8423A : 0x5A6370, mx, my, () -> {
                            if (confirmRelease) {
                                sc.send(12, 0, "");
                            }
                            confirmRelease = !confirmRelease;
                        });
            } else {
                ctx.text(g, StationUi.tr("gui.melmelix.station.quarters.none"), lx, ly, lw, 0xFF000000 | a);
                ly += 12;
                var desc = StationUi.font().split(Component.translatable("gui.melmelix.station.quarters.desc"), lw);
                for (int i = 0; i < Math.min(6, desc.size()); i++) {
                    g.drawString(StationUi.font(), desc.get(i), lx, ly, 0xFF8FA3B8, false);
                    ly += 10;
                }
                // Counts quarters that are open at the current repair state and not claimed, and
                // the claim button needs at least one.
                int free = 0;
                for (MegaStation.Quarters q : all) {
                    free += MegaLayout.quartersOpen(s.repaired(), q) && !s.quarters().containsKey(q.index()) ? 1 : 0;
                }
                ly += 4;
                ctx.text(g, StationUi.tr("gui.melmelix.station.quarters.free", free), lx, ly, lw,
                        free > 0 ? 0xFF5CD27A : 0xFFE0A55C);
                ly += 14;
                // The chooser button claims with slot −1, while grid cells send their own index.
                ctx.button(g, lx, ly, lw, 15, StationUi.tr("gui.melmelix.station.quarters.claim"),
                        free > 0, 0x2E9E4F, mx, my, () -> sc.send(11, -1, ""));
            }

            // Withdraw the stash to inventory.
            int sy = y + h - 18;
            // Withdraw shows only with a positive stash and sends operation 15.
            if (sc.stash() > 0) {
                ctx.button(g, lx, sy, lw, 14,
                        StationUi.tr("gui.melmelix.station.quarters.withdraw", sc.stash()),
                        true, 0xB08A2E, mx, my, () -> sc.send(15, 0, ""));
            }

            // Right: the block, every deck marked.
            int gx = x + w / 2 + 4;
            // Right half of the tab. The heading reads claimed quarters out of all quarters.
            int gw = w / 2 - 10;
            int gy = y + 6;
            ctx.text(g, StationUi.tr("gui.melmelix.station.quarters.decks", s.quarters().size(), all.size()),
                    gx, gy, gw, 0xFF000000 | a);
            gy += 12;
            // Cells are 11 px apart and drawn 9 px square. For example, gw = 150 gives 13 cells
            // per row.
            int cell = 11;
            int perRow = Math.max(1, gw / cell);
            hoverSlot = -1;
            hmx = mx;
            hmy = my;
            for (int i = 0; i < all.size(); i++) {
                MegaStation.Quarters q = all.get(i);
                int cx = gx + (i % perRow) * cell;
                int cy = gy + (i / perRow) * cell;
                // Stops when a row would cross the bottom margin, so quarters beyond it are not
                // drawn or clickable.
                if (cy + cell > y + h - 4) {
                    break;
                }
                boolean openQ = MegaLayout.quartersOpen(s.repaired(), q);
                Station.Claim c = s.quarters().get(q.index());
                // Colours: the player's own claim is light blue, another owner's is grey, open and
                // free is green, and locked is dark.
                int col = c != null ? c.owner().equals(me.getUUID()) ? 0x8FD7FF : 0x5A6370
                        : openQ ? 0x2E9E4F : 0x22272E;
                g.fill(cx, cy, cx + cell - 2, cy + cell - 2, 0xFF000000 | col);
                g.fill(cx, cy, cx + cell - 2, cy + 1, 0xFF000000 | StationUi.mix(col, 0xFFFFFF, 0.3f));
                if (mx >= cx && mx < cx + cell - 2 && my >= cy && my < cy + cell - 2) {
                    hoverSlot = q.index();
                }
                // A cell is clickable only when it is free and open and the player holds no
                // quarters.
                if (c == null && openQ && mine < 0) {
                    final int slot = q.index();
                    ui.area(cx, cy, cell - 2, cell - 2, () -> sc.send(11, slot, ""));
                }
            }
        }

        private void commit() {
            // Blank input sends nothing, and the stripped text goes out as operation 13. Either
            // way the box closes.
            if (!typed.isBlank()) {
                screen(ctx).send(13, 0, typed.strip());
            }
            typing = false;
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            return button == 0 && ui.click(mx, my);
        }

        @Override
        public boolean keyPressed(int key, int scan, int mods) {
            if (!typing) {
                return false;
            }
            if (key == InputConstants.KEY_BACKSPACE && !typed.isEmpty()) {
                typed = typed.substring(0, typed.length() - 1);
            } else if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) {
                commit();
            } else if (key == InputConstants.KEY_ESCAPE) {
                typing = false;
            }
            return true;
        }

        @Override
        public boolean charTyped(char c, int mods) {
            if (!typing) {
                return false;
            }
            // Input is limited to letters, digits and underscore, at most 16 characters. Other
            // characters are still consumed.
            if (Character.isLetterOrDigit(c) || c == '_') {
                if (typed.length() < 16) {
                    typed = typed + c;
                }
            }
            return true;
        }

        @Override
        public void tooltips(GuiGraphics g, int mx, int my) {
            Station s = ctx.station();
            // Skips the tip if the cursor has moved since `render` computed `hoverSlot`.
            if (s == null || hoverSlot < 0 || mx != hmx || my != hmy) {
                return;
            }
            MegaStation.Quarters q = null;
            for (MegaStation.Quarters x : MegaLayout.quarters()) {
                if (x.index() == hoverSlot) {
                    q = x;
                }
            }
            if (q == null) {
                return;
            }
            List<Component> lines = new ArrayList<>();
            lines.add(MegaLayout.quartersName(q));
            Station.Claim c = s.quarters().get(q.index());
            // A held slot names its owner. A free slot says so, and a locked one names the stage
            // given by `q.stage()`.
            lines.add(c != null ? Component.translatable("gui.melmelix.station.quarters.held", c.ownerName())
                    : MegaLayout.quartersOpen(s.repaired(), q)
                    ? Component.translatable("gui.melmelix.station.quarters.slot_free")
                    : Component.translatable("gui.melmelix.station.quarters.slot_locked",
                            Component.translatable(MegaLayout.stageLang(q.stage()))));
            g.renderComponentTooltip(StationUi.font(), lines, mx, my);
        }
    }
}
