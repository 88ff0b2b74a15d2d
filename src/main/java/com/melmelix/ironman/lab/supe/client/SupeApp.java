package com.melmelix.ironman.lab.supe.client;

import com.melmelix.ironman.design.client.ClientDesigns;
import com.melmelix.ironman.lab.computer.LabDesktop;
import com.melmelix.ironman.lab.computer.client.MonitorStyle;
import com.melmelix.ironman.lab.computer.client.research.QuantumSection;
import com.melmelix.ironman.lab.supe.SupeMachine;
import com.melmelix.ironman.lab.supe.SupeMachines;
import com.melmelix.ironman.lab.supe.SupeNetwork;
import com.melmelix.ironman.lab.supe.SupePayloads;
import com.melmelix.ironman.research.ResearchNodes;
import com.melmelix.quantum.belt.BeltBench;
import com.melmelix.quantum.belt.BeltNetwork;
import com.melmelix.quantum.belt.BeltRegistry;
import com.melmelix.quest.StoryMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The SUPE app. Left: the computer's program list.
 * Middle: the view port with the picked machine drawn.
 * Right: what it takes, the print button, activate.
 *
 * <p>Server state comes to the screen two ways: a request at most every
 * 20 ticks while the app renders, and state pushed through
 * {@link SupeNetwork#clientState}.
 */
public final class SupeApp {
    // The palette.
    private static final int INK = 0xFF1E2228;        // dark text on paper
    private static final int PAPER = 0xFFF7F8FA;      // materials panel
    private static final int GOOD = 0xFF2E9E4F;       // "have enough"
    private static final int BAD = 0xFFC8423A;        // not enough
    private static final int PANEL = 0xFF242932;
    private static final int PANEL_DARK = 0xFF1A1E24;
    private static final int HOVER = 0xFF343B46;      // hovered row
    private static final int TEXT = 0xFFDDE6EE;
    private static final int MUTED = 0xFF9FB3C8;
    private static final int BLUE = 0x2F6FD0;         // "print" button
    private static final int PURPLE = 0x7A4FD0;       // "activate" button
    private static final int SEL = 0xFF3C3A72;        // selected row
    private static final int VIEW = 0xFF101830;       // view port background

    /** Background of locked program rows and views. */
    private static final int LOCKED = 0xFF07080B;

    /** A clickable area drawn this frame. */
    private record Hit(int x, int y, int w, int h, boolean enabled, Runnable action) {
        boolean over(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private final BlockPos computer;
    private final List<Hit> hits = new ArrayList<>();

    /** Latest per-program facts from the server. */
    private final Map<String, SupePayloads.Program> programs = new LinkedHashMap<>();
    private boolean printing;
    private String picked;
    private boolean received;
    private long asked = -1000;
    /** Item icons drawn this frame, so tooltips can be shown for them. */
    private final List<Object[]> drawnItems = new ArrayList<>();

    public SupeApp(BlockPos computer) {
        this.computer = computer;
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** Draw text, scaled down to fit maxW when it is too wide. */
    private static void text(GuiGraphics g, String s, int x, int y, int maxW, int colour) {
        Font font = font();
        int w = font.width(s);
        if (w <= maxW) {
            g.drawString(font, s, x, y, colour, false);
            return;
        }
        float k = Math.max(0.1f, (float) maxW / w);
        g.pose().pushPose();
        g.pose().translate(x, y + font.lineHeight * (1 - k) / 2f, 0);
        g.pose().scale(k, k, 1f);
        g.drawString(font, s, 0, 0, colour, false);
        g.pose().popPose();
    }

    private static void textC(GuiGraphics g, String s, int cx, int y, int maxW, int colour) {
        int w = Math.min(maxW, font().width(s));
        text(g, s, cx - w / 2, y, maxW, colour);
    }

    private static int mix(int a, int b, float t) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return ((int) (ar + (br - ar) * t) << 16)
                | ((int) (ag + (bg - ag) * t) << 8)
                | (int) (ab + (bb - ab) * t);
    }

    /** A button that answers the click it was drawn for. */
    private void button(GuiGraphics g, int x, int y, int w, int h, String label,
                        boolean enabled, int face, int mx, int my, Runnable action) {
        boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + h;
        MonitorStyle.button(g, x, y, w, h, label, enabled, hover, face);
        hits.add(new Hit(x, y, w, h, enabled, action));
    }

    private void send(String id, int action) {
        PacketDistributor.sendToServer(new SupePayloads.Action(computer, id, action));
    }

    private void request(ClientLevel level) {
        long now = level.getGameTime();
        // Skips the request while fewer than 20 ticks have passed; the now >= asked test lets a
        // game time that jumps backwards ask at once instead of waiting out the gap. The starting
        // value of -1000 makes the first render always ask.
        if (now - asked < 20 && now >= asked) {
            return;
        }
        asked = now;
        // An empty id with action 0 is the state request; 1 is print and 2 is activate, as the
        // buttons below send.
        send("", 0);
    }

    /** The server answered (or pushed): take its numbers to the screen. */
    private void receive(SupePayloads.State p) {
        printing = p.printing();
        received = true;
        // The map is replaced, not merged, so a program the server stops listing drops out of the
        // list on the next render.
        programs.clear();
        for (SupePayloads.Program e : p.programs()) {
            programs.put(e.id(), e);
        }
    }

    /** Item -> count over the machine's solid parts. */
    private static Map<Item, Integer> materials(SupeMachine m) {
        Map<Item, Integer> out = new LinkedHashMap<>();
        for (SupeMachine.Part p : m.solidParts()) {
            Item item = p.ghost().getBlock().asItem();
            if (item != Items.AIR) {
                out.merge(item, 1, Integer::sum);
            }
        }
        return out;
    }

    public void render(GuiGraphics g, int bx, int by, int bw, int bh, int c, int mx, int my, float t) {
        // Set before the level check, so pushed state reaches the app last rendered for this
        // computer even on frames that draw nothing.
        current = this;
        // Hits and drawn items are rebuilt every frame; a click or tooltip only ever sees what the
        // latest frame drew.
        hits.clear();
        drawnItems.clear();
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        g.fill(bx, by, bx + bw, by + bh, PANEL_DARK);
        if (level == null || player == null) {
            return;
        }

        request(level);

        List<SupeMachine> all = new ArrayList<>();
        for (SupeMachine s : SupeMachines.all()) {
            // Until the first answer arrives the list stays empty, so no machine shows before the
            // server has said which programs exist.
            if (received && programs.containsKey(s.id())) {
                all.add(s);
            }
        }

        // The blueprint entries show only while the quantum gate is open
        // (or story mode is off).
        boolean blueprints = blueprintsShown();
        if (blueprints) {
            QuantumSection.ask(computer);
        }
        // A blueprint pick only counts while the blueprints are shown.
        boolean bp = picked != null && picked.startsWith(BP) && blueprints;

        // Keep the pick valid: a blueprint entry, a machine still listed,
        // or else the first machine.
        if (!bp && (picked == null || SupeMachines.get(picked) == null || !all.contains(SupeMachines.get(picked)))) {
            picked = all.isEmpty() ? null : all.get(0).id();
            // Prefer one that is not locked.
            for (SupeMachine s : all) {
                SupePayloads.Program e = programs.get(s.id());
                if (e != null && !e.locked()) {
                    picked = s.id();
                    break;
                }
            }
        }

        /* ---- left: the computer's program list -------------------- */
        int lx = bx + 4;
        int ly = by + 4;
        int lw = 84;
        int lh = bh - 8;
        g.fill(lx, ly, lx + lw, ly + lh, PANEL);
        text(g, tr("gui.melmelix.supe.programs"), lx + 4, ly + 3, lw - 8, MUTED);

        int ry = ly + 14;
        // Rows step shorter when the blueprint rows need room too.
        int step = blueprints ? 22 : 24;
        int rowH = step - 2;
        for (SupeMachine m : all) {
            boolean sel = m.id().equals(picked);
            boolean hover = mx >= lx + 2 && mx < lx + lw - 2 && my >= ry && my < ry + rowH;
            SupePayloads.Program e = programs.get(m.id());
            boolean locked = e != null && e.locked();
            if (locked) {
                // Locked programs: a dark row, a "?" and the name withheld.
                g.fill(lx + 2, ry, lx + lw - 2, ry + rowH,
                        sel ? 0xFF2A2840 : hover ? 0xFF15181D : LOCKED);
                g.fill(lx + 2, ry, lx + lw - 2, ry + 1, 0xFF2A2F38);
                g.fill(lx + 6, ry + 8, lx + 11, ry + 13, 0xFF2A2F38);
                text(g, "?", lx + 14, ry + 3, lw - 18, 0xFF5A6370);
                text(g, "???", lx + 14, ry + 12, lw - 18, 0xFF3E4550);
                String lid = m.id();
                hits.add(new Hit(lx + 2, ry, lw - 4, rowH, true, () -> picked = lid));
                ry += step;
                // Stops once the next row would cross the panel's bottom edge, so a long list is
                // cut rather than drawn past the panel.
                if (ry > ly + lh - rowH) {
                    break;
                }
                continue;
            }

            g.fill(lx + 2, ry, lx + lw - 2, ry + rowH,
                    sel ? SEL : (hover ? HOVER : PANEL));
            // Status dot: not found / found but unpowered / ready.
            int dot = e == null || !e.found()
                    ? 0xFF6A7380
                    : (m.needsPower() && !e.powered()) ? 0xFFE04A3A : 0xFF3FD07A;
            g.fill(lx + 6, ry + 8, lx + 11, ry + 13, dot);
            text(g, m.title().getString(), lx + 14, ry + 3, lw - 18, TEXT);
            text(g, m.name().getString(), lx + 14, ry + 12, lw - 18, MUTED);
            String id = m.id();
            hits.add(new Hit(lx + 2, ry, lw - 4, rowH, true, () -> picked = id));
            ry += step;
            if (ry > ly + lh - rowH) {
                break;
            }
        }

        // The blueprint entries, below the machines.
        if (blueprints) {
            // Drawn after the machine rows, which may have stopped early, so the blueprint rows
            // can still run off a full panel.
            ry = blueprintRows(g, lx, ry, lw, mx, my);
        }

        // A blueprint pick takes over the middle and right panels and ends the frame here, so none
        // of the machine drawing below runs.
        if (bp) {
            blueprint(g, player, picked.substring(BP.length()), lx + lw + 4, by + 4,
                    bx + bw - 4, bh - 8, c, mx, my, t);
            return;
        }

        // Null while the pick is a blueprint id whose rows are hidden, so a blueprint pick left
        // over from an open gate shows the "none" text.
        SupeMachine m = picked == null || picked.startsWith(BP) ? null : SupeMachines.get(picked);

        /* ---- middle: the view port -------------------------------- */
        int vx = lx + lw + 4;
        int vy = by + 4;
        int vw = 112;
        int vh = bh - 8;
        g.fill(vx, vy, vx + vw, vy + vh, VIEW);
        for (int gx = vx; gx < vx + vw; gx += 8) {
            // Every fourth line, 32 pixels apart, is drawn stronger; the alpha is set over the
            // tint c, so c is taken to carry no alpha of its own.
            g.fill(gx, vy, gx + 1, vy + vh, ((gx - vx) % 32 == 0) ? 0x40000000 | c : 0x18000000 | c);
        }
        for (int gy = vy; gy < vy + vh; gy += 8) {
            g.fill(vx, gy, vx + vw, gy + 1, ((gy - vy) % 32 == 0) ? 0x40000000 | c : 0x18000000 | c);
        }

        /* ---- right: what it takes --------------------------------- */
        int px = vx + vw + 4;
        int pw = bx + bw - 4 - px;

        if (m == null) {
            textC(g, tr("gui.melmelix.supe.none"), vx + vw / 2, vy + vh / 2 - 4, vw - 8, MUTED);
            return;
        }
        SupePayloads.Program e = programs.get(m.id());

        // A locked program shows nothing of the machine.
        if (e != null && e.locked()) {
            locked(g, vx, vy, vw, vh, px, pw);
            return;
        }

        /* ---- middle: the view port (cont.) ------------------------ */
        g.flush();
        SupeViews.draw(g, m, e, vx, vy + 10, vw, vh - 22, t);
        // The program name, small, at the head of the port.
        text(g, m.title().getString(), vx + 3, vy + 3, vw - 6, 0xFFBFE6FF);
        textC(g,
                e == null ? tr("gui.melmelix.supe.asking")
                        : e.found() ? tr("gui.melmelix.supe.view_built", e.distance())
                        : tr("gui.melmelix.supe.view_blueprint"),
                vx + vw / 2, vy + vh - 10, vw - 6, 0xFF9FC8E8);

        /* ---- right: what it takes (cont.) ------------------------- */
        // The blocks the machine is built from, against what the player carries.
        g.fill(px, vy, px + pw, vy + vh, PAPER);
        text(g, tr("gui.melmelix.supe.build"), px + 4, vy + 3, pw - 8, INK);
        Map<Item, Integer> mats = materials(m);
        int ix = px + 3;
        int iy = vy + 12;
        for (Map.Entry<Item, Integer> me : mats.entrySet()) {
            // Wraps to a new row of icons when the next 18-pixel slot would pass the panel's right
            // edge; each row is 26 pixels tall, room for the icon and its count.
            if (ix + 18 > px + pw) {
                ix = px + 3;
                iy += 26;
            }
            int have = LabDesktop.have(player.getInventory(), me.getKey());
            g.renderItem(new ItemStack(me.getKey()), ix + 1, iy);
            drawnItems.add(new Object[] {ix + 1, iy, me.getKey()});
            // The held count is capped at 99 so the label fits its 20-pixel slot, e.g. 140 held of
            // 12 needed reads "99/12".
            String num = Math.min(have, 99) + "/" + me.getValue();
            textC(g, num, ix + 9, iy + 17, 20,
                    have < me.getValue() && (e == null || !e.found()) ? BAD : GOOD);
            ix += 21;
        }

        // The status readout, in small type so a longer explanation fits.
        int sy = iy + 28;
        g.fill(px + 3, sy - 2, px + pw - 3, sy - 1, 0xFFC9CED6);
        int b1 = vy + vh - 34;
        float k = 0.75f;
        // The wrap width is measured in unscaled pixels, so at 0.75 scale a 100-pixel column wraps
        // at 133.
        int wrap = (int) ((pw - 8) / k);
        if (e != null) {
            g.pose().pushPose();
            g.pose().translate(px + 4, sy + 1, 0);
            g.pose().scale(k, k, 1f);
            int ly2 = 0;
            lines:
            for (Component line : e.status()) {
                // Each wrapped piece keeps its line's colour.
                for (FormattedCharSequence seq : font().split(line, wrap)) {
                    // Stops at the first wrapped piece whose 9-pixel line, scaled to 6.75, would
                    // reach within 2 pixels of the print button.
                    if (sy + 1 + (ly2 + 9) * k > b1 - 2) {
                        break lines;
                    }
                    g.drawString(font(), seq, 0, ly2, colourOf(line), false);
                    ly2 += 9;
                }
            }
            g.pose().popPose();
        }

        // Printing needs paper, unless in creative.
        boolean paper = player.getAbilities().instabuild
                || LabDesktop.have(player.getInventory(), Items.PAPER) > 0;
        String printLabel = printing ? tr("gui.melmelix.lab.model.printing") : tr("gui.melmelix.supe.print");
        String id = m.id();
        // Printing is set at once so the button greys out before the server answers; the next
        // state from the server puts the real value back.
        button(g, px + 4, b1, pw - 8, 14, printLabel, !printing && paper, BLUE, mx, my, () -> {
            send(id, 1);
            printing = true;
        });
        boolean can = e != null && e.canActivate();
        button(g, px + 4, b1 + 17, pw - 8, 14, tr("gui.melmelix.supe.activate"), can, PURPLE, mx, my,
                () -> send(id, 2));

        // A disabled print button for want of paper is marked with a -1 entry, which tooltips
        // shows as the paper hint wherever the mouse is.
        if (!paper && !printing && mx >= px + 4 && mx < px + pw - 4 && my >= b1 && my < b1 + 14) {
            drawnItems.add(new Object[] {-1, -1, Items.PAPER});
        }
    }

    /* ------------------------------------------------------------------
     * Blueprints: two entries at the foot of the program list, shown
     * only while the quantum research gate is open.
     * ------------------------------------------------------
     */

    private static final String BP = "bp:";
    private static final String DISC = "disc";
    private static final String BELT = "belt";

    /** Blueprints show once the quantum gate is open, or always with story mode off. */
    private static boolean blueprintsShown() {
        return ResearchNodes.gateOpen(ClientDesigns.research(), "quantum")
                || StoryMode.clientOff;
    }

    /** The two blueprint rows under the machines. */
    private int blueprintRows(GuiGraphics g, int lx, int ry, int lw, int mx, int my) {
        text(g, tr("gui.melmelix.supe.blueprints"), lx + 4, ry + 1, lw - 8, MUTED);
        ry += 11;
        BeltNetwork.AppState s = QuantumSection.state(computer);
        // The row id is BP plus the key, e.g. "bp:disc"; render strips BP again to pick the
        // blueprint.
        for (String k : new String[] {DISC, BELT}) {
            String id = BP + k;
            boolean sel = id.equals(picked);
            boolean hover = mx >= lx + 2 && mx < lx + lw - 2 && my >= ry && my < ry + 16;
            g.fill(lx + 2, ry, lx + lw - 2, ry + 16, sel ? SEL : (hover ? HOVER : PANEL));
            // The item the entry prints.
            g.renderItem(new ItemStack(k.equals(DISC)
                    ? BeltRegistry.SHRINK_DISC.get()
                    : BeltRegistry.QUANTUM_BELT.get()),
                    lx + 3, ry);
            boolean open = s != null && s.unlocked();
            text(g, tr("gui.melmelix.quantum_app." + k), lx + 21, ry + 4, lw - 25,
                    open ? TEXT : 0xFF6A7380);
            hits.add(new Hit(lx + 2, ry, lw - 4, 16, true, () -> picked = id));
            ry += 17;
        }
        return ry;
    }

    /** A blueprint on screen: the item in the view port and, once unlocked,
     * what the bench takes to print it. */
    private void blueprint(GuiGraphics g, LocalPlayer player, String k, int vx, int vy,
            int right, int vh, int c, int mx, int my, float t) {
        boolean disc = DISC.equals(k);
        BeltNetwork.AppState s = QuantumSection.state(computer);

        int vw = 112;
        g.fill(vx, vy, vx + vw, vy + vh, VIEW);
        for (int gx = vx; gx < vx + vw; gx += 8) {
            g.fill(gx, vy, gx + 1, vy + vh, ((gx - vx) % 32 == 0) ? 0x40000000 | c : 0x18000000 | c);
        }
        ItemStack piece = new ItemStack(
                disc ? ((int) (t / 30f) % 2 == 0
                        ? BeltRegistry.SHRINK_DISC.get()
                        : BeltRegistry.GROW_DISC.get())
                        : BeltRegistry.QUANTUM_BELT.get());
        g.pose().pushPose();
        // The try and finally keep push and pop paired even if item rendering throws.
        try {
            g.pose().translate(vx + vw / 2f - 24, vy + vh / 2f - 26
                    + Mth.sin(t * 0.08f) * 2f, 0);
            g.pose().scale(3f, 3f, 1f);
            g.renderItem(piece, 0, 0);
        } finally {
            g.pose().popPose();
        }
        text(g, tr(disc ? "gui.melmelix.quantum_app.disc"
                : "gui.melmelix.quantum_app.belt"), vx + 3, vy + 3, vw - 6, 0xFFBFE6FF);
        if (disc) {
            textC(g, tr("gui.melmelix.quantum_app.makes", 4), vx + vw / 2,
                    vy + vh - 10, vw - 6, 0xFF9FC8E8);
        }

        // The right panel.
        int px = vx + vw + 4;
        int pw = right - px;
        g.fill(px, vy, px + pw, vy + vh, PAPER);
        if (s == null || !s.unlocked()) {
            text(g, tr("gui.melmelix.supe.locked"), px + 4, vy + 4, pw - 8, INK);
            g.pose().pushPose();
            try {
                g.pose().translate(px + 4, vy + 18, 0);
                g.pose().scale(0.75f, 0.75f, 1f);
                int ly = 0;
                for (FormattedCharSequence seq : font().split(s == null
                        ? Component.translatable("gui.melmelix.quantum_app.connecting")
                        : Component.translatable("gui.melmelix.quantum_app.locked"),
                        (int) ((pw - 8) / 0.75f))) {
                    g.drawString(font(), seq, 0, ly, 0xFF5A6370, false);
                    ly += 9;
                }
            } finally {
                g.pose().popPose();
            }
            return;
        }
        text(g, tr("gui.melmelix.supe.bench_takes"), px + 4, vy + 3, pw - 8, INK);
        BeltBench.Kind bk = disc ? BeltBench.Kind.DISC : BeltBench.Kind.BELT;
        Item[] need = bk.need();
        int[] cnt = bk.counts();
        int ix = px + 3;
        int iy = vy + 12;
        // Stops at the shorter of the two arrays, so a kind with fewer counts than items never
        // reads past the counts.
        for (int i = 0; i < need.length && i < cnt.length; i++) {
            if (ix + 18 > px + pw) {
                ix = px + 3;
                iy += 26;
            }
            int have = LabDesktop.have(player.getInventory(), need[i]);
            g.renderItem(new ItemStack(need[i]), ix + 1, iy);
            drawnItems.add(new Object[] {ix + 1, iy, need[i]});
            textC(g, Math.min(have, 99) + "/" + cnt[i], ix + 9, iy + 17, 20,
                    have >= cnt[i] ? GOOD : BAD);
            ix += 21;
        }
        // The print button needs power and paper.
        int b1 = vy + vh - 17;
        boolean paper = player.getAbilities().instabuild
                || LabDesktop.have(player.getInventory(), Items.PAPER) > 0;
        // The bench print needs the server's state to be unlocked, powered and not printing, plus
        // paper unless in creative.
        boolean enabled = !s.printing() && s.powered() && paper;
        String lab = s.printing() ? tr("gui.melmelix.quantum_app.printing")
                : s.powered() ? tr("gui.melmelix.quantum_app.print")
                : tr("gui.melmelix.quantum_app.no_power");
        button(g, px + 4, b1, pw - 8, 14, lab, enabled, BLUE, mx, my,
                () -> {
                    QuantumSection.send(computer, disc ? 1 : 2);
                    QuantumSection.printingNow();
                });
        if (!paper && !s.printing() && mx >= px + 4 && mx < px + pw - 4
                && my >= b1 && my < b1 + 14) {
            drawnItems.add(new Object[] {-1, -1, Items.PAPER});
        }
    }

    /** A locked program: a large "?" in the view and a hint on the side,
     * the machine itself withheld. */
    private void locked(GuiGraphics g, int vx, int vy, int vw, int vh, int px, int pw) {
        g.fill(vx, vy, vx + vw, vy + vh, LOCKED);
        g.fill(vx + 1, vy + 1, vx + vw - 1, vy + 2, 0xFF1C2028);
        g.pose().pushPose();
        g.pose().translate(vx + vw / 2f, vy + vh / 2f - 14, 0);
        g.pose().scale(4f, 4f, 1f);
        g.drawString(font(), "?", -font().width("?") / 2, 0, 0xFF3A4250, false);
        g.pose().popPose();
        textC(g, "???", vx + vw / 2, vy + 3, vw - 6, 0xFF4A5260);
        g.fill(px, vy, px + pw, vy + vh, 0xFF2A2E36);
        text(g, tr("gui.melmelix.supe.locked"), px + 4, vy + 4, pw - 8, 0xFFE4E7EC);
        g.pose().pushPose();
        g.pose().translate(px + 4, vy + 18, 0);
        g.pose().scale(0.75f, 0.75f, 1f);
        int ly = 0;
        for (FormattedCharSequence seq : font().split(
                Component.translatable("gui.melmelix.supe.locked_hint"),
                (int) ((pw - 8) / 0.75f))) {
            g.drawString(font(), seq, 0, ly, 0xFF9AA4B0, false);
            ly += 9;
        }
        g.pose().popPose();
    }

    /** The colour of a status line on the paper: ink when it has none,
     * otherwise its own colour, darkened when too light to read. */
    private static int colourOf(Component line) {
        TextColor col = line.getStyle().getColor();
        if (col == null) {
            return INK;
        }
        int rgb = col.getValue();
        // Luma from the standard 0.299, 0.587 and 0.114 weights; above 0.6 the colour is pulled
        // 45% toward black so it reads on the paper, e.g. pure white becomes 140, 140, 140.
        float luma = (0.299f * ((rgb >> 16) & 0xFF) + 0.587f * ((rgb >> 8) & 0xFF)
                + 0.114f * (rgb & 0xFF)) / 255f;
        // mix and getValue work on RGB alone, so full alpha is added back here.
        return 0xFF000000 | (luma > 0.6f ? mix(rgb, 0, 0.45f) : rgb);
    }

    public void tooltips(GuiGraphics g, int mx, int my) {
        // The first matching entry wins; a paper-hint entry shows its tooltip straight away,
        // wherever the mouse is.
        for (Object[] d : drawnItems) {
            int x = (Integer) d[0];
            int y = (Integer) d[1];
            if (x < 0) {
                g.renderTooltip(font(), Component.translatable("gui.melmelix.supe.needs_paper"), mx, my);
                return;
            }
            if (mx >= x && mx < x + 16 && my >= y && my < y + 16) {
                g.renderTooltip(font(), new ItemStack((Item) d[2]), mx, my);
                return;
            }
        }
    }

    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0) {
            return false;
        }
        // Walks hits in reverse so the one drawn last, on top, takes the click.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.over(mx, my)) {
                if (h.enabled()) {
                    Minecraft.getInstance().getSoundManager()
                            .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    h.action().run();
                }
                // A disabled hit still takes the click, so nothing below it reacts, but it plays
                // no sound and runs nothing.
                return true;
            }
        }
        return false;
    }

    /** The 32x32 desktop icon: a small printer with a glowing head. */
    public static void drawIcon(GuiGraphics g, int ix, int iy, int ticks) {
        // Background and its top highlight.
        g.fill(ix, iy, ix + 32, iy + 32, 0xFF241A3C);
        g.fill(ix, iy, ix + 32, iy + 1, 0xFF7A4FD0);
        // Two side frame rails.
        g.fill(ix + 5, iy + 9, ix + 8, iy + 29, 0xFFD4D6D8);
        g.fill(ix + 24, iy + 9, ix + 27, iy + 29, 0xFFD4D6D8);
        g.fill(ix + 4, iy + 7, ix + 28, iy + 9, 0xFF9AA4AE);     // top crossbeam
        g.fill(ix + 4, iy + 29, ix + 28, iy + 31, 0xFF67717B);   // base rail
        // The body between the rails.
        g.fill(ix + 10, iy + 11, ix + 22, iy + 29, 0xFF86A58C);
        g.fill(ix + 11, iy + 10, ix + 21, iy + 11, 0xFF5F7A66);
        g.fill(ix + 15, iy + 11, ix + 17, iy + 29, 0xFF5F7A66);
        // The head, its centre glowing between two colours.
        g.fill(ix + 12, iy + 15, ix + 20, iy + 20, 0xFFB89A5A);
        // The sine swings the mix from 0 to 1, so the head glow moves between orange and light
        // blue.
        int glow = 0xFF000000 | mix(0xFF9A3C, 0x7CC8FF, 0.5f + 0.5f * Mth.sin(ticks * 0.2f));
        g.fill(ix + 13, iy + 16, ix + 19, iy + 19, glow);
        // Short marks along the top.
        for (int x = 6; x <= 26; x += 5) {
            g.fill(ix + x, iy + 3, ix + x + 1, iy + 7, 0xFFC87A4A);
        }
        // A spark that flashes now and then.
        if ((ticks / 6) % 5 == 0) {
            g.fill(ix + 15, iy + 1, ix + 17, iy + 4, 0xFFFFF4C0);
            g.fill(ix + 14, iy + 4, ix + 16, iy + 6, 0xFFFFF4C0);
        }
    }

    /** The app rendered last, so the static packet callback has somewhere to
     * deliver. */
    private static SupeApp current;

    static {
        // Pushed state is used only when it is for this app's computer; state for any other
        // position is dropped.
        SupeNetwork.clientState = p -> {
            if (current != null && current.computer.equals(p.pos())) {
                current.receive(p);
            }
        };
    }
}
