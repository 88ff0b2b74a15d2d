package com.melmelix.ironman.lab.computer.client.research;

import com.melmelix.client.questbook.QuestBookClient;
import com.melmelix.ironman.design.AttachmentFit;
import com.melmelix.ironman.design.DesignActionPayload;
import com.melmelix.ironman.design.Fitting;
import com.melmelix.ironman.design.PlayerResearch;
import com.melmelix.ironman.design.Research;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.client.ClientDesigns;
import com.melmelix.ironman.lab.computer.client.MonitorStyle;
import com.melmelix.ironman.research.ResearchNodes;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.quantum.belt.BeltNetwork;
import com.melmelix.quantum.belt.BeltRegistry;
import com.melmelix.quantum.trap.TrapRegistry;
import com.melmelix.quest.StoryMode;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * The Research app — a tab-switcher between the suit's research tree and the
 * Quantum section, which stays locked until the quantum gate opens or story
 * mode is off. The rail holds a row for every fitting, mark and research node
 * of the active section plus the Quantum rows; the detail panel draws the
 * selected row's tiers, node or blueprint. It draws through
 * {@link MonitorStyle} inside whatever region its host gives it and
 * hit-tests through a per-frame hit list.
 */
public final class ResearchApp {
    // Terminal palette.
    private static final int INK = 0xFF1E2228;
    private static final int PAPER = 0xFFF7F8FA;
    private static final int GOOD = 0xFF2E9E4F;
    private static final int BAD = 0xFFC8423A;
    private static final int DIM = 0xFF6B7480;
    private static final int BLUE = 0xFF2F6FD0;
    private static final int SKY = 0xFF4FA3FF;
    private static final int MUTED = 0xFF9FB3C8;

    // Layout constants, in pixels at 1:1.
    private static final int HEAD_H = 12;   // group header row
    private static final int ROW_H = 16;    // tech row: icon + pips
    private static final int PIP = 4;
    private static final int TAB_H = 13;
    private static final float PENDING_TIMEOUT = 60f;
    private static final float FLASH = 24f;

    // Section accents — red and gold for Iron Man, red and blue for Quantum.
    private static final int IM_RED = 0xB3262B;
    private static final int IM_GOLD = 0xE0B54A;
    private static final int Q_RED = 0xC8302E;
    private static final int Q_BLUE = 0x2F6FD8;

    // The quantum rows' ids — the section owns these rather than deriving
    // them from ResearchNodes.
    private static final String Q_BRIEF = "brief";
    private static final String Q_TRAP = "trap";
    private static final String Q_DISC = "disc";
    private static final String Q_BELT = "belt";

    private final Font font = Minecraft.getInstance().font;
    private final List<ResearchEntry> actives = ResearchEntry.actives();
    private final List<ResearchEntry> passives = ResearchEntry.passives();
    private final List<ResearchEntry> marks = ResearchEntry.marks();

    private ResearchNodes.Section section = ResearchNodes.Section.IRON_MAN;
    /** Selected row key in the Iron Man section. */
    private String selected = actives.get(0).key();
    /** Selection inside the quantum section — kept separate so flipping to
     *  the suit sections and back doesn't lose your place. */
    private String selectedQuantum = "q:trap";
    /** The tree's collapsed group headers — client-only UI state. */
    private final Set<String> collapsed = new HashSet<>();
    /** Scroll offsets: the rail's rows and the selected row's detail body. */
    private int treeScroll, detailScroll;
    // Wheel capture rects, set each frame by the panes' draws.
    private int treeX0, treeY0, treeX1, treeY1, treeContentH;
    private int detX0, detY0, detX1, detY1, detContentH;

    /** The whole app box, for the modal's full-box capture. */
    private int boxX0, boxY0, boxX1, boxY1;

    /** Clickables drawn this frame. */
    private final List<Hit> hits = new ArrayList<>();

    /** Clickables for the current frame — topmost (last drawn) wins. */
    private record Hit(int x, int y, int w, int h, int[] clip, Runnable action) {
        boolean over(double mx, double my) {
            boolean in = mx >= x && mx < x + w && my >= y && my < y + h;
            // The clip rect is checked as well as the hit's own box. A row scrolled partly outside
            // the rail or panel can only be clicked where it is actually visible.
            if (in && clip != null) in = mx >= clip[0] && mx < clip[2] && my >= clip[1] && my < clip[3];
            return in;
        }
    }

    /** A drawn tech row: an iron-man tech, a research node, or a quantum one. */
    private static final int ENTRY = 0, NODE = 1, QUANT = 2;
    private record Row(String key, int kind, ResearchEntry entry, ResearchNodes.Node node, String quantum) {}
    /** A collapsible tree section. */
    private record Group(String id, String title, List<Row> rows) {}

    // The confirmation modal is driven from the detail panel — per-tier for
    // the modules, per-node for the tree's nodes.
    private Fitting confirm;
    private int confirmTier;
    private ResearchNodes.Node confirmNode;
    // Pending = the purchase was sent but the server's sync hasn't come
    // back yet. Modules pend by fitting id, tree nodes by the node id.
    private String pendingId;
    private int pendingTier;
    private float pendingSince;
    // Confirmation flash: a fading box over the detail panel. Negative
    // means no flash.
    private float flashUntil = -1;
    private String flashText = "";
    // Last render's animation clock — the click handlers stamp purchases
    // with it (hit actions can't see the frame's t).
    private float lastT;

    /** The machine this app belongs to — set through {@link #at}; the quantum
     *  section asks the server for its state and sends its actions through
     *  it. {@code null} when the app opens detached. */
    private BlockPos computer;

    // The brief's and the guide's current pages.
    private int briefPage, guidePage;
    /** Local echo for the brief's ack, so the ack button disappears the
     *  instant you press it instead of after the server's round trip. */
    private boolean acked;
    /** Whether the brief has already been opened automatically once. */
    private boolean briefOpened;

    /** Binds this app to its computer block. */
    public ResearchApp at(BlockPos pos) {
        this.computer = pos;
        return this;
    }

    static { QuantumSection.init(); }

    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    // ---- drawing helpers -----------------------------------------------

    private static int mix(int a, int b, float t) {
        // Each channel is interpolated separately and the alpha byte is dropped. Callers OR
        // 0xFF000000 back on themselves.
        int ar = a >> 16 & 0xff, ag = a >> 8 & 0xff, ab = a & 0xff;
        int br = b >> 16 & 0xff, bg = b >> 8 & 0xff, bb = b & 0xff;
        int r = (int) Mth.lerp(t, ar, br), g = (int) Mth.lerp(t, ag, bg), bl = (int) Mth.lerp(t, ab, bb);
        // For example, mixing 0x000000 and 0xFF0000 at t = 0.5 gives 0x7F0000, because the lerp
        // result is truncated.
        return r << 16 | g << 8 | bl;
    }

    /** Lerp an opaque rgb toward white. */
    private static int lighten(int c, float t) {
        return mix(c & 0xffffff, 0xffffff, t);
    }

    /** Scale an rgb toward black by k; the alpha byte of c is masked off
     *  first so it can't leak into the channel math. */
    private static int darken(int c, float k) {
        // The result is k times each channel. For example, darken(0xFF8040, 0.6f) gives 0x994C26.
        return mix(0x000000, c & 0xffffff, k);
    }

    /** Single unwrapped line, shrunk to fit maxW. */
    private void text(GuiGraphics g, String s, int x, int y, int maxW, int colour) {
        int w = font.width(s);
        if (w <= maxW) {
            g.drawString(font, s, x, y, colour, false);
            return;
        }
        // Text that is too wide is scaled down uniformly and re-centred vertically. For example,
        // with maxW 50 and a width of 100, k is 0.5, and the text shifts down by a quarter of the
        // line height so it stays centred in the line.
        float k = (float) maxW / w;
        g.pose().pushPose();
        g.pose().translate(x, y + font.lineHeight * (1 - k) / 2f, 0);
        g.pose().scale(k, k, 1);
        g.drawString(font, s, 0, 0, colour, false);
        g.pose().popPose();
    }

    /** Center {@code s} on {@code cx}. */
    private void textC(GuiGraphics g, String s, int cx, int y, int maxW, int colour) {
        // The width is capped at maxW so that centring uses the shrunk width that text() will
        // actually draw.
        int w = Math.min(maxW, font.width(s));
        text(g, s, cx - w / 2, y, maxW, colour);
    }

    /** Right-align {@code s} to rx. */
    private void textR(GuiGraphics g, String s, int rx, int y, int maxW, int colour) {
        int w = Math.min(maxW, font.width(s));
        text(g, s, rx - w, y, maxW, colour);
    }

    /** Wrapped paragraph, capped at max lines. Returns the height used. */
    private int paragraph(GuiGraphics g, String s, int x, int y, int w, int max, int colour) {
        List<FormattedCharSequence> lines = font.split(Component.literal(s), w);
        int n = Math.min(max, lines.size());
        for (int i = 0; i < n; i++) g.drawString(font, lines.get(i), x, y + i * 10, colour, false);
        // The line height is fixed at 10 px per line, whatever the font's own line height.
        return n * 10;
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, String label,
                        boolean enabled, int face, int mx, int my, Runnable action) {
        // A disabled button still registers a hit, with a null action. This keeps it blocking
        // clicks to whatever lies beneath, while doing nothing itself.
        Hit b = new Hit(x, y, w, h, null, enabled ? action : null);
        hits.add(b);
        // Hover is only shown for enabled buttons, so a disabled face never lights up.
        boolean hover = enabled && b.over(mx, my);
        MonitorStyle.button(g, x, y, w, h, label, enabled, hover, face);
    }

    /** A thick line as a filled quad — GuiGraphics has no line primitive, so
     *  the pose matrix goes into the buffer directly. Used only by the icon's
     *  orbits. */
    private static void line(GuiGraphics g, float x0, float y0, float x1, float y1,
                             int argb, float width) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = Mth.sqrt(dx * dx + dy * dy);
        // A zero-length segment has no direction, so it is skipped to avoid dividing by zero.
        if (len < 0.001f) return;
        // The unit normal is scaled by half the width and applied on both sides, which gives a
        // quad exactly as thick as the width.
        float nx = -dy / len * width * 0.5f, ny = dx / len * width * 0.5f;
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f m = g.pose().last().pose();
        vc.addVertex(m, x0 + nx, y0 + ny, 0).setColor(argb);
        vc.addVertex(m, x1 + nx, y1 + ny, 0).setColor(argb);
        vc.addVertex(m, x1 - nx, y1 - ny, 0).setColor(argb);
        vc.addVertex(m, x0 - nx, y0 - ny, 0).setColor(argb);
    }

    /** A one-shot UI sound at the given volume. */
    private static void sound(net.minecraft.sounds.SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager()
                .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    private static void click() {
        Minecraft.getInstance().getSoundManager().play(net.minecraft
                .client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft
                        .sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    private static int xpLevel() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p == null ? 0 : p.experienceLevel;
    }

    private static boolean creative() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && p.getAbilities().instabuild;
    }

    private static int stateColour(ResearchEntry.State s) {
        return switch (s) {
            case RESEARCHED -> GOOD;
            case AVAILABLE -> SKY;
            case LOCKED -> 0xFF4A5160;
        };
    }

    // ---- the app icon --------------------------------------------------

    /**
     * The app icon: a 32x32 tile with three tilted orbit rings turning with
     * {@code ticks} around a bright nucleus. 1:1 coordinates like every
     * other icon.
     */
    public static void drawIcon(GuiGraphics g, int ix, int iy, int ticks) {
        final float s = 32f;
        g.fill(ix, iy, ix + 32, iy + 32, 0xFF3A2470);
        g.fill(ix, iy, ix + 32, iy + 1, 0xFF6A4CB0);    // top edge
        float cx = ix + 16, cy = iy + 16;
        float a = ticks * 0.05f;
        for (int ring = 0; ring < 3; ring++) {
            // The rings start 60° apart. Ring 1 turns the opposite way at 0.3 times the orbit
            // speed.
            float tilt = ring * Mth.PI / 3f + a * (ring == 1 ? -1f : 1f) * 0.3f;
            float ct = Mth.cos(tilt), st = Mth.sin(tilt);
            for (int i = 0; i < 24; i++) {
                float a0 = i * Mth.TWO_PI / 24f + a;
                float a1 = (i + 1) * Mth.TWO_PI / 24f + a;
                // Each ring is an ellipse with radii of 12 and 4.5 px on the 32 px tile. It is
                // rotated by the tilt before being offset to the centre.
                float x0 = s * 0.375f * Mth.cos(a0), y0 = s * 0.140625f * Mth.sin(a0);
                float x1 = s * 0.375f * Mth.cos(a1), y1 = s * 0.140625f * Mth.sin(a1);
                line(g, cx + x0 * ct - y0 * st, cy + x0 * st + y0 * ct,
                        cx + x1 * ct - y1 * st, cy + x1 * st + y1 * ct,
                        ring == 0 ? 0xFFBFA8FF : 0xFF8FD8FF, 1f);
            }
        }
        g.flush();  // finish the lines before the nucleus quads draw over them
        // Nucleus: a pale square with a white centre.
        g.fill(ix + 14, iy + 14, ix + 18, iy + 18, 0xFFFFF6C8);
        g.fill(ix + 15, iy + 15, ix + 17, iy + 17, 0xFFFFFFFF);
    }

    // ---- sections & rows -----------------------------------------------

    /** The quantum section opens with its gate, or whenever story mode is off. */
    private static boolean quantumOpen(PlayerResearch r) {
        // Any one of the three conditions opens the section. Story mode being off on either side
        // is enough.
        return ResearchNodes.gateOpen(r, "quantum") || QuestBookClient.storyOff() || StoryMode.clientOff;
    }

    private String sel() {
        // Each section keeps its own selection. Switching tabs shows what was last picked there.
        return section == ResearchNodes.Section.QUANTUM ? selectedQuantum : selected;
    }

    /** Select a row — resets the detail pane's scroll to the top. */
    private void select(String key) {
        if (section == ResearchNodes.Section.QUANTUM) selectedQuantum = key;
        else selected = key;
        // The detail scroll resets on every selection, including re-clicking the current row.
        detailScroll = 0;
    }

    private static Row entryRow(ResearchEntry e) {
        return new Row(e.key(), ENTRY, e, null, null);
    }

    /** The tree sections for the active tab. Every group is collapsible. */
    private List<Group> groups(PlayerResearch r) {
        List<Group> out = new ArrayList<>();
        if (section == ResearchNodes.Section.IRON_MAN) {
            out.add(group("actives", tr("gui.melmelix.lab.research.actives"), actives));
            out.add(group("passives", tr("gui.melmelix.lab.research.passives"), passives));
            out.add(group("marks", tr("gui.melmelix.lab.research.marks"), marks));
        } else {
            // The story rows — the brief shows only once the server reports it.
            List<Row> story = new ArrayList<>();
            BeltNetwork.AppState s = QuantumSection.state(computer);
            // The brief row exists only once the server reports a non-zero brief state. While the
            // state is null, there is no brief row.
            if (s != null && s.brief() != 0) story.add(new Row("q:" + Q_BRIEF, QUANT, null, null, Q_BRIEF));
            story.add(new Row("q:" + Q_TRAP, QUANT, null, null, Q_TRAP));
            out.add(new Group("q_story", tr("gui.melmelix.lab.research.group.pym"), story));
            // The quantum technologies.
            out.add(new Group("q_tech", tr("gui.melmelix.lab.research.group.quantum_tech"), List.of(
                    new Row("q:" + Q_DISC, QUANT, null, null, Q_DISC),
                    new Row("q:" + Q_BELT, QUANT, null, null, Q_BELT))));
        }
        // The section's research nodes, one group per group key.
        Map<String, List<Row>> byGroup = new LinkedHashMap<>();
        for (ResearchNodes.Node n : ResearchNodes.section(section))
            byGroup.computeIfAbsent(n.group(), k -> new ArrayList<>()).add(new Row("node:" + n.id(), NODE, null, n, null));
        byGroup.forEach((gkey, rows) -> out.add(new Group("n_" + gkey,
                tr("gui.melmelix.lab.research.group." + gkey), rows)));
        return out;
    }

    private static Group group(String id, String title, List<ResearchEntry> entries) {
        List<Row> rows = new ArrayList<>(entries.size());
        for (ResearchEntry e : entries) rows.add(entryRow(e));
        return new Group(id, title, rows);
    }

    private Row row(List<Group> groups, String key) {
        for (Group g : groups) for (Row w : g.rows()) if (w.key().equals(key)) return w;
        // An unknown selection falls back to the first row of the first group, without changing
        // the stored key. The result is null only when there are no rows at all.
        return groups.isEmpty() || groups.get(0).rows().isEmpty() ? null : groups.get(0).rows().get(0);
    }

    private static ResearchEntry.State nodeState(PlayerResearch r, ResearchNodes.Node n) {
        ResearchNodes.Block b = ResearchNodes.blocked(r, n);
        return b == ResearchNodes.Block.DONE ? ResearchEntry.State.RESEARCHED
                : b == ResearchNodes.Block.NONE ? ResearchEntry.State.AVAILABLE
                : ResearchEntry.State.LOCKED;
    }

    /** Researched pips / total across the active section — the header count. */
    private int[] progress(PlayerResearch r) {
        int done = 0, of = 0;
        if (section == ResearchNodes.Section.IRON_MAN) {
            for (List<ResearchEntry> l : List.of(actives, passives)) for (ResearchEntry e : l) {
                // A synced tier above maxTier is clamped so the count cannot pass the total.
                done += Math.min(r.tier(e.fitting), e.fitting.maxTier());
                of += e.fitting.maxTier();
            }
            for (ResearchEntry e : marks) { done += r.built(e.mark) ? 1 : 0; of++; }
        } else {
            BeltNetwork.AppState s = QuantumSection.state(computer);
            // The quantum technologies count as two pips, both set together by the unlocked flag.
            // They are left out until the state is known.
            if (s != null) { done += s.unlocked() ? 2 : 0; of += 2; }
        }
        // Tree nodes count one each in both sections.
        for (ResearchNodes.Node n : ResearchNodes.section(section)) { done += ResearchNodes.has(r, n.id()) ? 1 : 0; of++; }
        return new int[]{done, of};
    }

    // ---- the render tree -----------------------------------------------

    public void render(GuiGraphics g, int bx, int by, int bw, int bh, int c, int mx, int my, float t) {
        // The hit list and the guide's item list are rebuilt from scratch every frame. Clicks and
        // tooltips only ever see what the last render drew.
        hits.clear();
        drawnItems.clear();
        // The frame time is stored here because hit actions run outside render and need a time to
        // stamp on pending purchases.
        lastT = t;
        boxX0 = bx; boxY0 = by; boxX1 = bx + bw; boxY1 = by + bh;
        PlayerResearch r = ClientDesigns.research();
        boolean qOpen = quantumOpen(r);

        // Ask for the quantum state, and the first time the server reports
        // the brief as waiting, jump straight to it — once only, so a later
        // manual flip isn't rerouted.
        if (qOpen) {
            // The app asks for the quantum state every frame while the section is open. The state
            // stays null until a reply arrives.
            QuantumSection.ask(computer);
            BeltNetwork.AppState s = QuantumSection.state(computer);
            // A brief state of 2 means the server reports it waiting. briefOpened makes the jump
            // happen once per app instance, even if the state stays at 2.
            if (!briefOpened && s != null && s.brief() == 2) {
                briefOpened = true;
                section = ResearchNodes.Section.QUANTUM;
                selectedQuantum = "q:" + Q_BRIEF; briefPage = 0;
            }
        }

        // After a purchase, flash once the server's sync shows it (or give
        // up after PENDING_TIMEOUT).
        if (pendingId != null) {
            // Purchases count as confirmed once the synced tier reaches the pending tier. Tree
            // nodes pend with tier 1, so this relies on r.tier accepting a node id as well as a
            // fitting id.
            if (r.tier(pendingId) >= pendingTier) {
                Fitting f = Fitting.byId(pendingId);
                ResearchNodes.Node node = ResearchNodes.byId(pendingId);
                // A node id takes precedence over a fitting id. The fitting flash falls back to
                // the raw id when neither lookup resolves.
                flashText = node != null
                        ? tr("gui.melmelix.lab.research.armory.flash", tr(node.nameKey()))
                        : tr("gui.melmelix.lab.research.flash", f == null ? pendingId : tr(f.nameKey()), pendingTier);
                flashUntil = t + FLASH;
                pendingId = null;
                sound(SoundEvents.SMITHING_TABLE_USE, 1.2f, 0.7f);
                sound(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.6f, 0.6f);
            } else if (t - pendingSince > PENDING_TIMEOUT) {
                pendingId = null;
            }
        }

        // Terminal face.
        g.fill(bx, by, bx + bw, by + bh, 0xFF1A1E24);
        tabs(g, bx, by, bw, r, qOpen, mx, my, t);

        int top = by + TAB_H + 3;
        // The rail is a fixed 118 px wide. The detail panel takes the rest of the width and leaves
        // 14 px at the bottom for the footer.
        int lx = bx + 4, ly = top, lw = 118, lh = (by + bh - 4) - top;
        int px = lx + lw + 4, py = top, pw = (bx + bw - 4) - px, ph = (by + bh - 4 - 14) - top;

        // When the quantum tab is selected but locked, only the lock screen is drawn. No tree,
        // detail, footer, flash or modal is drawn, but the tab hits from tabs() remain clickable.
        if (section == ResearchNodes.Section.QUANTUM && !qOpen) {
            lockedQuantum(g, lx, ly, (bx + bw - 4) - lx, lh, t);
            return;
        }

        List<Group> groups = groups(r);
        tree(g, groups, lx, ly, lw, lh, c, r, mx, my, t);
        detail(g, groups, px, py, pw, ph, r, mx, my, t);
        footer(g, px, py + ph + 2, pw, 12);

        if (t < flashUntil) {
            float k = (flashUntil - t) / FLASH;
            // The overlay alpha fades linearly with the time left. For example, halfway through (k
            // = 0.5) the alpha is 0xAA * 0.5 = 0x55.
            int alpha = (int) (0xAA * k) << 24;
            g.fill(px, py, px + pw, py + ph, alpha | 0x3FE08A);
            // The text is hidden during the last quarter of the fade, while the box keeps fading
            // out.
            if (k > 0.25f) textC(g, flashText, px + pw / 2, py + ph / 2 - 4, pw - 8, 0xFFFFFFFF);
        }
        // Only one modal is drawn at a time. The module confirmation is checked first.
        if (confirm != null) confirmDialog(g, bx, by, bw, bh, c, mx, my);
        else if (confirmNode != null) confirmNodeDialog(g, bx, by, bw, bh, c, mx, my);
    }

    /** The section tab strip. */
    private void tabs(GuiGraphics g, int bx, int by, int bw, PlayerResearch r, boolean qOpen, int mx, int my, float t) {
        g.fill(bx, by, bx + bw, by + TAB_H, 0xFF12151A);
        int x = bx + 4;
        for (ResearchNodes.Section s : ResearchNodes.Section.values()) {
            if (s == ResearchNodes.Section.SPACE) continue;  // the space section gets no tab
            boolean on = s == section;
            boolean im = s == ResearchNodes.Section.IRON_MAN;
            String label = tr(im ? "gui.melmelix.lab.research.section.iron_man"
                    : "gui.melmelix.lab.research.section.quantum");
            boolean locked = !im && !qOpen;
            // Measure at full size: the emblem + label always fit their tab.
            int w = 22 + font.width(label) + (locked ? 8 : 0);
            // Hover is worked out by hand because the tab's Hit is only added after the tab is
            // drawn.
            boolean hover = mx >= x && mx < x + w && my >= by + 1 && my < by + TAB_H;
            int accent = im ? IM_RED : Q_RED;
            int second = im ? IM_GOLD : Q_BLUE;
            g.fill(x, by + 1, x + w, by + TAB_H,
                    0xFF000000 | (on ? mix(0x1A1E24, accent, 0.35f) : hover ? 0x262B34 : 0x1C2027));
            if (on) {
                g.fill(x, by + TAB_H - 2, x + w, by + TAB_H, 0xFF000000 | second);
                g.fill(x, by + 1, x + w, by + 2, 0xFF000000 | accent);
            }
            int ex = x + 9, ey = by + 7;
            if (im) emblemReactor(g, ex, ey, t, on);
            else emblemAtom(g, ex, ey, t, on && !locked);
            text(g, label, x + 17, by + 3, w - 18, on ? 0xFFFFFFFF : locked ? 0xFF6A7380 : MUTED);
            if (locked) padlock(g, x + w - 8, by + 3);
            ResearchNodes.Section to = s;
            hits.add(new Hit(x, by + 1, w, TAB_H - 1, null, () -> {
                // The scrolls reset only on an actual change, so clicking the current tab keeps
                // your place.
                if (section != to) { section = to; treeScroll = 0; detailScroll = 0; }
            }));
            x += w + 3;
        }
        if (section == ResearchNodes.Section.QUANTUM && !qOpen) return;
        // Right end: the active section's progress — a mini bar plus the count.
        int[] pr = progress(r);
        String p = tr("gui.melmelix.lab.research.progress", pr[0], pr[1]);
        int barW = 40;
        int rx = bx + bw - 4;
        // The bar fill is proportional to the count. For example, 3 of 10 on the 40 px bar fills
        // 12 px. A zero total fills nothing.
        int fill = pr[1] == 0 ? 0 : barW * pr[0] / pr[1];
        int accent = section == ResearchNodes.Section.IRON_MAN ? IM_GOLD : Q_BLUE;
        g.fill(rx - barW, by + 5, rx, by + 8, 0xFF2A2F38);
        g.fill(rx - barW, by + 5, rx - barW + fill, by + 8, 0xFF000000 | accent);
        // Fit the label into whatever the tabs left.
        textR(g, p, rx - barW - 4, by + 3, Math.max(10, rx - barW - 4 - x), MUTED);
    }

    /** Iron Man tab emblem: an arc-reactor core (a glowing square in an
     *  iron frame) that pulses when the tab is active. */
    private static void emblemReactor(GuiGraphics g, int cx, int cy, float t, boolean lit) {
        int ring = lit ? 0xFFB8C4D0 : 0xFF6A7380;
        g.fill(cx - 3, cy - 4, cx + 3, cy - 3, ring);       // iron frame
        g.fill(cx - 3, cy + 3, cx + 3, cy + 4, ring);
        g.fill(cx - 4, cy - 3, cx - 3, cy + 3, ring);
        g.fill(cx + 3, cy - 3, cx + 4, cy + 3, ring);
        float k = lit ? 0.75f + 0.25f * Mth.sin(t * 0.15f) : 0.35f;
        // Each channel of the core colour is scaled by the pulse. Unlit, k is 0.35.
        int core = 0xFF000000 | ((int) (0x8F * k) << 16) | ((int) (0xE8 * k) << 8) | (int) (0xFF * k);
        g.fill(cx - 2, cy - 2, cx + 2, cy + 2, core);
        g.fill(cx - 1, cy - 1, cx + 1, cy + 1, lit ? 0xFFFFFFFF : 0xFFA0A8B0);
    }

    /** Quantum tab emblem: a nucleus with two electrons on opposite sides of
     *  an ellipse, each with a trailing dot, in plain screen pixels. */
    private static void emblemAtom(GuiGraphics g, int cx, int cy, float t, boolean lit) {
        g.fill(cx - 1, cy - 1, cx + 1, cy + 1, lit ? 0xFFFF6A5A : 0xFF6A7380);
        for (int i = 0; i < 2; i++) {
            float a = t * 0.12f + i * Mth.PI;
            // The second electron's y is mirrored so the two travel around the ellipse in opposite
            // halves.
            int ox = Math.round(Mth.cos(a) * 4f), oy = Math.round(Mth.sin(a) * 2f * (i == 0 ? 1 : -1));
            g.fill(cx + ox - 1, cy + oy, cx + ox, cy + oy + 1, lit ? 0xFF8FC8FF : 0xFF5A6370);
            int px = Math.round(Mth.cos(a + 1.6f) * 4f), py = Math.round(Mth.sin(a + 1.6f) * 2f);
            g.fill(cx + px - 1, cy - py, cx + px, cy - py + 1, lit ? 0x99FFFFFF : 0x664A5160);
        }
    }

    /** A tiny padlock: shackle over a body. */
    private static void padlock(GuiGraphics g, int x, int y) {
        g.fill(x + 1, y, x + 4, y + 1, 0xFF9AA4B0);    // shackle
        g.fill(x, y + 1, x + 1, y + 4, 0xFF9AA4B0);
        g.fill(x + 4, y + 1, x + 5, y + 4, 0xFF9AA4B0);
        g.fill(x - 1, y + 3, x + 6, y + 8, 0xFFB8BEC8); // body
        g.fill(x + 2, y + 5, x + 3, y + 7, 0xFF3A4048);  // keyhole
    }

    private void lockedQuantum(GuiGraphics g, int x, int y, int w, int h, float t) {
        g.fill(x, y, x + w, y + h, 0xFF0C0E12);
        // A few drifting motes around the padlock.
        for (int i = 0; i < 6; i++) {
            float a = t * 0.01f + i * 1.7f;
            // The motes map sin and cos from [-1, 1] onto the pane, inset by 2 px, so they never
            // touch the edge.
            int px = x + (int) ((Mth.sin(a * 1.3f) * 0.5f + 0.5f) * (w - 4)) + 2;
            int py = y + (int) ((Mth.cos(a) * 0.5f + 0.5f) * (h - 4)) + 2;
            g.fill(px, py, px + 1, py + 1, i % 2 == 0 ? 0x66C8302E : 0x662F6FD8);
        }
        // The padlock itself, drawn bigger than the tab's — centered.
        int cx = x + w / 2;
        g.pose().pushPose();
        try {
            // The padlock is drawn at 2x. The x offset puts its 7 px body around cx.
            g.pose().translate(cx - 8, y + h / 2f - 30, 0);
            g.pose().scale(2f, 2f, 1f);
            padlock(g, 2, 0);
        } finally {
            g.pose().popPose();
        }
        textC(g, tr("gui.melmelix.lab.research.quantum.locked"), cx, y + h / 2 - 6, w - 16, 0xFFE4E7EC);
        paragraphC(g, tr("gui.melmelix.lab.research.quantum.locked_hint"), cx, y + h / 2 + 8, w - 40, 3, 0xFF9AA4B0);
    }

    /** A centered wrapped paragraph. */
    private void paragraphC(GuiGraphics g, String s, int cx, int y, int w, int max, int colour) {
        List<FormattedCharSequence> lines = font.split(Component.literal(s), w);
        for (int i = 0; i < Math.min(max, lines.size()); i++)
            g.drawString(font, lines.get(i), cx - font.width(lines.get(i)) / 2, y + i * 10, colour, false);
    }

    // ---- the tech tree -------------------------------------------------

    /** The left rail: collapsible groups of rows —
     *  [icon][name][tier pips]. Mouse-wheel scrolls, clipped to the pane. */
    private void tree(GuiGraphics g, List<Group> groups, int lx, int ly, int lw, int lh, int c,
                      PlayerResearch r, int mx, int my, float t) {
        g.fill(lx, ly, lx + lw, ly + lh, 0xFF242932);
        treeX0 = lx; treeY0 = ly; treeX1 = lx + lw; treeY1 = ly + lh;
        // Total content height, to clamp the scroll and size the thumb.
        int contentH = 2;
        // The content height must follow the same rules as the drawing loop below: a header per
        // group, and rows only when the group is expanded.
        for (Group gr : groups) contentH += HEAD_H + (collapsed.contains(gr.id()) ? 0 : gr.rows().size() * ROW_H);
        treeContentH = contentH;
        // The scroll is clamped each frame so that collapsing groups or a smaller pane cannot
        // leave the list scrolled past its end.
        treeScroll = Mth.clamp(treeScroll, 0, Math.max(0, contentH - lh));
        boolean bar = contentH > lh;
        // The rows give up 5 px on the right only when the scrollbar shows.
        int rowW = lw - (bar ? 5 : 0);
        // Every hit below clips to the rail's box, so a scrolled-off row can
        // never steal a click from the controls outside it.
        int[] clip = {lx, ly, lx + lw, ly + lh};
        int accent = section == ResearchNodes.Section.IRON_MAN ? IM_GOLD : Q_BLUE;
        // Clip the list: flush the geometry first so the scissor takes.
        g.flush();
        g.enableScissor(lx, ly, lx + lw, ly + lh);
        int y = ly + 1 - treeScroll;
        // The pulse flips every 8 units of t. Available pips blink in step.
        boolean pulse = ((int) (t / 8) % 2) == 0;
        String sel = sel();
        for (Group gr : groups) {
            boolean shut = collapsed.contains(gr.id());
            // Header: ▾/▸ toggle + label + researched/total count.
            boolean overHead = mx >= lx && mx < lx + rowW && my >= y && my < y + HEAD_H && my >= ly && my < ly + lh;
            if (overHead) g.fill(lx + 1, y, lx + rowW - 1, y + HEAD_H, 0xFF2C323C);
            g.fill(lx + 3, y + HEAD_H - 2, lx + rowW - 3, y + HEAD_H - 1, 0x40000000 | accent);
            text(g, shut ? "▸" : "▾", lx + 3, y + 2, 6, 0xFF000000 | accent);
            int done = 0;
            for (Row w : gr.rows()) done += rowDone(r, w) ? 1 : 0;
            String count = done + "/" + gr.rows().size();
            int cw = font.width(count);
            text(g, gr.title(), lx + 11, y + 2, rowW - 16 - cw, MUTED);
            textR(g, count, lx + rowW - 4, y + 2, cw, 0xFF5E6878);
            String gid = gr.id();
            hits.add(new Hit(lx + 1, y, rowW - 2, HEAD_H, clip, () -> {
                // remove returns false when the group was open, so the group gets added and
                // becomes collapsed. Otherwise removing it reopens the group.
                if (!collapsed.remove(gid)) collapsed.add(gid);
            }));
            y += HEAD_H;
            if (shut) continue;
            for (Row w : gr.rows()) {
                boolean on = w.key().equals(sel);
                boolean over = mx >= lx + 2 && mx < lx + rowW - 2 && my >= y && my < y + ROW_H && my >= ly && my < ly + lh;
                int fill = on ? mix(0x242932, c, 0.45f) : over ? 0x343B46 : 0x2C323C;
                g.fill(lx + 2, y, lx + rowW - 2, y + ROW_H - 1, 0xFF000000 | fill);
                if (on) g.fill(lx + 2, y, lx + 3, y + ROW_H - 1, 0xFF000000 | accent);
                Row row = w;
                hits.add(new Hit(lx + 2, y, rowW - 4, ROW_H - 1, clip, () -> clickRow(row)));
                drawRowIcon(g, w, lx + 3, y, 16);
                // Name, trimmed to the space before the pips (which are right).
                int pips = pips(w);
                // The pips are right-aligned with 1 px gaps. For example, with rowW 118 and 3
                // pips, they start at lx + 118 - 4 - 15.
                int pipX = lx + rowW - 4 - pips * (PIP + 1);
                text(g, rowLabel(w), lx + 22, y + 4, pipX - 2 - (lx + 22), 0xFFFFFFFF);
                // Tier pips at the right end.
                for (int tier = 1; tier <= pips; tier++) {
                    ResearchEntry.State s = rowState(r, w, tier);
                    int colour = stateColour(s);
                    if (s == ResearchEntry.State.AVAILABLE && pulse) colour = 0xFF000000 | lighten(colour, 0.5f);
                    int x = pipX + (tier - 1) * (PIP + 1);
                    g.fill(x, y + 6, x + PIP, y + 6 + PIP, colour);
                }
                y += ROW_H;
            }
        }
        // The rows are flushed while the scissor is still active so they are clipped. Only then is
        // the scissor turned off.
        g.flush();
        g.disableScissor();
        if (bar) scrollbar(g, lx + lw - 4, ly + 1, lh - 2, lh, contentH, treeScroll, c);
    }

    /** A row click: select it for the detail view. Selecting the Mark 2 row
     *  also sends its design action to the server. */
    private void clickRow(Row row) {
        select(row.key());
        // Selecting the Mark 2 row also sends its design action, with code 3 and no owner, every
        // time the row is clicked.
        if (row.kind() == ENTRY && "mark2".equals(row.key()))
            PacketDistributor.sendToServer(new DesignActionPayload(
                    3, SuitDesignData.NOBODY, "mark2"));
    }

    private String rowLabel(Row w) {
        return switch (w.kind()) {
            case ENTRY -> w.entry().label();
            case NODE -> tr(w.node().nameKey());
            default -> tr("gui.melmelix.lab.research.q." + w.quantum());
        };
    }

    private static int pips(Row w) {
        return w.kind() == ENTRY ? w.entry().tiers()
                : w.kind() == NODE ? 1
                : Q_TRAP.equals(w.quantum()) ? 0 : 1;   // the trap row is read, not unlocked
    }

    private ResearchEntry.State rowState(PlayerResearch r, Row w, int tier) {
        if (w.kind() == ENTRY) return w.entry().state(r, tier);
        if (w.kind() == NODE) return nodeState(r, w.node());
        BeltNetwork.AppState s = QuantumSection.state(computer);
        if (Q_BRIEF.equals(w.quantum()))
            return s != null && s.brief() == 1 ? ResearchEntry.State.RESEARCHED : ResearchEntry.State.AVAILABLE;
        return s != null && s.unlocked() ? ResearchEntry.State.RESEARCHED : ResearchEntry.State.LOCKED;
    }

    private boolean rowDone(PlayerResearch r, Row w) {
        // An entry counts as done only when its top tier is researched.
        if (w.kind() == ENTRY) { ResearchEntry e = w.entry(); return e.state(r, e.tiers()) == ResearchEntry.State.RESEARCHED; }
        if (w.kind() == QUANT && Q_TRAP.equals(w.quantum())) return true;   // a read row always counts as done
        return rowState(r, w, 1) == ResearchEntry.State.RESEARCHED;
    }

    /** Small rail icon for a row, at {@code size}×{@code size} px. */
    private void drawRowIcon(GuiGraphics g, Row w, int x, int y, int size) {
        if (w.kind() == ENTRY) { rowIcon(g, w.entry(), x, y, size); return; }
        ItemStack st = w.kind() == NODE ? w.node().iconStack() : quantumIcon(w.quantum());
        item(g, st, x, y, size);
    }

    private static ItemStack quantumIcon(String q) {
        return switch (q) {
            case Q_BRIEF -> new ItemStack(Items.WRITABLE_BOOK);
            case Q_TRAP -> new ItemStack(TrapRegistry.VACUUM_TUBING.get());
            case Q_DISC -> new ItemStack(BeltRegistry.SHRINK_DISC.get());
            default -> new ItemStack(BeltRegistry.QUANTUM_BELT.get());
        };
    }

    /** Draw an item stack at size×size px, scaling the pose when it isn't 16. */
    private static void item(GuiGraphics g, ItemStack st, int x, int y, int size) {
        if (size == 16) { g.renderItem(st, x, y); return; }
        g.pose().pushPose();
        try {
            g.pose().translate(x, y, 0);
            g.pose().scale(size / 16f, size / 16f, 1);
            g.renderItem(st, 0, 0);
        } finally {
            g.pose().popPose();
        }
    }

    /** The rail icon: the arc reactor for marks, the entry's own texture
     *  for everything else. */
    private void rowIcon(GuiGraphics g, ResearchEntry e, int x, int y, int size) {
        if (e.isMark()) {
            ItemStack logo = new ItemStack(Workshop.ARC_REACTOR.get());
            if (size == 16) { g.renderItem(logo, x, y); return; }
            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            g.pose().scale(size / 16f, size / 16f, 1);
            g.renderItem(logo, 0, 0);
            g.pose().popPose();
            return;
        }
        // Marks draw the arc-reactor item above. Every other entry blits its own 16x16 texture,
        // scaled to the requested size.
        var icon = e.icon();
        g.blit(icon, x, y, size, size, 0, 0, 16, 16, 16, 16);
    }

    private void scrollbar(GuiGraphics g, int x, int y, int trackH, int viewH, int contentH, int scroll, int c) {
        // The thumb is proportional to the visible fraction, with a minimum of 8 px. For example,
        // a 100 px track over 400 px of content gives a 25 px thumb.
        int thumbH = Math.max(8, trackH * viewH / contentH);
        // The divisor is floored at 1. The bar only draws when the content overflows, but this
        // keeps the division safe anyway.
        int thumbY = y + (trackH - thumbH) * scroll / Math.max(1, contentH - viewH);
        g.fill(x, y, x + 3, y + trackH, 0xFF1A1E24);
        g.fill(x, thumbY, x + 3, thumbY + thumbH, 0xFF000000 | c);
    }

    // ---- the detail panel ----------------------------------------------

    /**
     * The right panel: the brief and the trap guide page through their own
     * bodies; everything else is one scrolled, clipped body — a node, a
     * quantum blueprint, a mark or a module's tier list — with a scrollbar
     * when it overflows.
     */
    private void detail(GuiGraphics g, List<Group> groups, int px, int py, int pw, int ph,
                        PlayerResearch r, int mx, int my, float t) {
        g.fill(px, py, px + pw, py + ph, PAPER);
        detX0 = px; detY0 = py; detX1 = px + pw; detY1 = py + ph;
        // The detail scroll is clamped against the content height measured on the previous frame.
        // The current frame's height is only known after the body draws.
        detailScroll = Mth.clamp(detailScroll, 0, Math.max(0, detContentH - ph));
        Row row = row(groups, sel());
        if (row == null) return;
        int accent = section == ResearchNodes.Section.IRON_MAN ? IM_RED : Q_RED;
        g.fill(px, py, px + pw, py + 1, 0xFF000000 | accent);
        if (row.kind() == QUANT && (Q_BRIEF.equals(row.quantum()) || Q_TRAP.equals(row.quantum()))) {
            // The brief and the guide handle their own paging. Setting the content height to the
            // pane height keeps the scroll clamped at 0 and keeps the scrollbar from showing.
            detContentH = ph;
            pages(g, row.quantum(), px, py, pw, ph, mx, my);
            return;
        }
        // The panel fill and accent bar are flushed before the body's scissor starts, so they are
        // not clipped by it.
        g.flush();
        g.enableScissor(px, py, px + pw, py + ph);
        int[] clip = {px, py, px + pw, py + ph};
        // Width for the scrollbar is reserved using last frame's content height. When a selection
        // changes, the first frame may lay out one step behind.
        int x = px + 4, w = pw - 8 - (detContentH > ph ? 5 : 0), y = py + 4 - detailScroll, top = y;
        if (row.kind() == NODE) {
            y = nodeDetail(g, row.node(), r, x, y, w, clip, mx, my);
            detContentH = y - top + 4;
        } else if (row.kind() == QUANT) {
            y = blueprintDetail(g, row.quantum(), x, y, w, t);
            detContentH = y - top + 4;
        } else {
            ResearchEntry e = row.entry();
            rowIcon(g, e, x, y - 1, 16);
            String name = e.label();
            if (e.isMark()) {
                ResearchEntry.State s = e.state(r, 1);
                String tag = tr(s == ResearchEntry.State.RESEARCHED ? "gui.melmelix.lab.research.mark.built"
                        : s == ResearchEntry.State.AVAILABLE ? "gui.melmelix.lab.research.mark.unlocked"
                        : "gui.melmelix.lab.research.mark.locked");
                int tagW = Math.min(70, font.width(tag));
                text(g, name, x + 20, y + 3, w - 20 - tagW - 4, INK);
                textR(g, tag, x + w, y + 3, 70, stateColour(s));
            } else {
                String tiers = tr("gui.melmelix.lab.research.tiers", r.tier(e.fitting), e.fitting.maxTier());
                int tw = Math.min(50, font.width(tiers));
                text(g, name, x + 20, y + 3, w - 20 - tw - 4, INK);
                textR(g, tiers, x + w, y + 3, 50, DIM);
            }
            y += 18;
            y += paragraph(g, tr(e.descriptionKey()), x, y, w, 3, DIM) + 3;
            if (e.isMark()) y = markDetail(g, e, r, x, y, w);
            else y = tierNodes(g, e, r, x, y, w, clip, mx, my, t);
            detContentH = y - top + 4;
        }
        // The detail body must reach the buffer inside the scissor before it is disabled.
        g.flush();
        g.disableScissor();
        if (detContentH > ph) scrollbar(g, px + pw - 4, py + 1, ph - 2, ph, detContentH, detailScroll, 0x2F6FD0);
    }

    /** The research node detail: what it is, what it needs, what it costs;
     *  clicking its box opens the confirmation. */
    private int nodeDetail(GuiGraphics g, ResearchNodes.Node n, PlayerResearch r,
                           int x, int y, int w, int[] clip, int mx, int my) {
        ResearchNodes.Block block = ResearchNodes.blocked(r, n);
        boolean done = block == ResearchNodes.Block.DONE;
        boolean open = block == ResearchNodes.Block.NONE;
        boolean pending = pendingId != null && pendingId.equals(n.id());
        item(g, n.iconStack(), x, y - 1, 16);
        String tag = tr(done ? "gui.melmelix.lab.research.researched"
                : open ? "gui.melmelix.lab.research.available" : "gui.melmelix.lab.research.mark.locked");
        int tagW = Math.min(70, font.width(tag));
        text(g, tr(n.nameKey()), x + 20, y + 3, w - 20 - tagW - 4, INK);
        textR(g, tag, x + w, y + 3, 70, done ? GOOD : open ? SKY : DIM);
        y += 16;
        text(g, tr(n.groupKey()), x + 20, y - 3, w - 20, DIM);
        y += 8;
        y += paragraph(g, tr(n.descKey()), x, y, w, 5, DIM) + 4;

        // The requirement ledger: gate, a built mark, prior nodes — each a
        // green tick or a red cross.
        List<String> missing = ResearchNodes.missing(r, n);
        // The box height must match the lines drawn below. That is the title line and the status
        // line, plus one each for a gate, a mark, each requirement, and two fixed hint lines for
        // grant-only nodes.
        int lines = 2 + (n.gate() != null ? 1 : 0) + (n.mark() > 0 ? 1 : 0) + n.requires().size()
                + (n.grantOnly() ? 2 : 0);
        int h = 6 + lines * 10;
        // Hover also requires the pointer inside the clip, matching the Hit's own check.
        boolean over = open && !pending && mx >= x && mx < x + w && my >= y && my < y + h
                && my >= clip[1] && my < clip[3];
        g.fill(x, y, x + w, y + h, done ? 0xFFE3F5E8 : open ? (over ? 0xFFD3E4FF : 0xFFE6F0FF) : 0xFFEDEFF2);
        g.fill(x, y, x + 3, y + h, done ? GOOD : open ? SKY : 0xFFB8BEC8);
        // Only an open node that is not pending gets a click target. Done, locked and pending
        // nodes are inert.
        if (open && !pending) {
            ResearchNodes.Node node = n;
            hits.add(new Hit(x, y, w, h, clip, () -> confirmNode = node));
        }
        int ty = y + 3, tx = x + 7;
        text(g, tr(n.grantOnly() ? "gui.melmelix.lab.research.node.found" : "gui.melmelix.lab.research.node.research"),
                tx, ty, w - 60, INK);
        if (!n.grantOnly()) {
            boolean affordable = creative() || xpLevel() >= n.xp();
            textR(g, n.xp() == 0 ? tr("gui.melmelix.lab.research.node.free")
                            : tr("gui.melmelix.lab.research.xp", n.xp()),
                    x + w - 4, ty, 50, done ? DIM : (affordable ? GOOD : BAD));
        }
        ty += 10;
        if (n.gate() != null) {
            boolean ok = ResearchNodes.gateOpen(r, n.gate());
            text(g, (ok ? "✔ " : "✖ ") + tr("gui.melmelix.lab.research.gate." + n.gate()), tx, ty, w - 10,
                    ok ? GOOD : 0xFF8A6A1E);
            ty += 10;
        }
        if (n.mark() > 0) {
            boolean ok = r.built(n.mark());
            text(g, (ok ? "✔ " : "✖ ") + tr("gui.melmelix.lab.research.build_mark", n.mark()), tx, ty, w - 10,
                    ok ? GOOD : 0xFF8A6A1E);
            ty += 10;
        }
        for (String id : n.requires()) {
            // Requirements not named by missing() are ticked. The list comes from ResearchNodes
            // rather than being recomputed here.
            boolean ok = !missing.contains(id);
            text(g, (ok ? "✔ " : "✖ ") + tr("gui.melmelix.lab.research.node.needs", tr(ResearchNodes.nameKeyOf(id))),
                    tx, ty, w - 10, ok ? GOOD : 0xFF8A6A1E);
            ty += 10;
        }
        if (n.grantOnly()) {
            // Up to two lines of the hint; the two-line budget is always used.
            List<FormattedCharSequence> hint = font.split(Component.literal(tr(n.hintKey())), w - 10);
            for (int i = 0; i < Math.min(2, hint.size()); i++) {
                g.drawString(font, hint.get(i), tx, ty, 0xFF4A5868, false);
                ty += 10;
            }
            // Short hints are padded to two lines so that ty stays in step with the precomputed
            // height.
            for (int i = hint.size(); i < 2; i++) ty += 10;
        }

        // The one status line: pending / researched / available / locked.
        String state = pending ? tr("gui.melmelix.lab.research.pending")
                : done ? tr("gui.melmelix.lab.research.researched")
                : open ? tr("gui.melmelix.lab.research.available")
                : tr(n.grantOnly() && block == ResearchNodes.Block.GRANT_ONLY
                        ? "gui.melmelix.lab.research.node.examine" : "gui.melmelix.lab.research.mark.locked");
        text(g, state, tx, ty, w - 10, done ? GOOD : open || pending ? BLUE : DIM);
        y += h + 4;
        // A researched node with an action gets a button that sends it to
        // the server for this computer.
        ResearchNodes.Action a = ResearchNodes.actionOf(n.id());
        // The action button needs a computer binding. A detached app never shows it.
        if (done && a != null && computer != null) {
            String id = n.id();
            button(g, x, y, w, 14, tr(a.labelKey()), true, 0x2F6FD0, mx, my,
                    () -> PacketDistributor.sendToServer(new ResearchNodes.ActionPayload(computer, id)));
            Hit b = hits.get(hits.size() - 1);
            hits.set(hits.size() - 1, new Hit(b.x(), b.y(), b.w(), b.h(), clip, b.action()));
            y += 18;
        }
        // The nodes this one leads to — those requiring it and those that
        // follow after it. Green when earned.
        List<ResearchNodes.Node> next = new java.util.ArrayList<>();
        for (ResearchNodes.Node o : ResearchNodes.all())
            if (o.requires().contains(n.id()) || n.id().equals(o.after())) next.add(o);
        if (!next.isEmpty()) {
            text(g, tr("gui.melmelix.lab.research.node.leads"), x, y, w, INK);
            y += 11;
            for (ResearchNodes.Node o : next) {
                item(g, o.iconStack(), x + 2, y - 1, 10);
                text(g, tr(o.nameKey()), x + 15, y, w - 17,
                        ResearchNodes.has(r, o.id()) ? GOOD : INK);
                y += 11;
            }
        }
        return y;
    }

    /** The quantum blueprint row inside the shared panel: the schematic
     *  prose and the status. */
    private int blueprintDetail(GuiGraphics g, String q, int x, int y, int w, float t) {
        BeltNetwork.AppState s = QuantumSection.state(computer);
        // The disc row cycles shrink/grow as a pair; other rows show their
        // fixed icon.
        ItemStack st = Q_DISC.equals(q)
                ? new ItemStack(((int) (t / 30f)) % 2 == 0 ? BeltRegistry.SHRINK_DISC.get()
                        : BeltRegistry.GROW_DISC.get())
                : quantumIcon(q);
        text(g, tr("gui.melmelix.lab.research.q." + q), x, y + 1, w, INK);
        y += 12;
        g.pose().pushPose();
        try {
            g.pose().translate(x + w / 2f - 16, y + 2 + Mth.sin(t * 0.08f) * 1.5f, 0);
            g.pose().scale(2f, 2f, 1f);
            g.renderItem(st, 0, 0);
        } finally {
            g.pose().popPose();
        }
        y += 38;
        y += paragraph(g, tr("gui.melmelix.lab.research.q." + q + ".desc"), x, y, w, 4, DIM) + 4;
        if (s == null) {
            text(g, tr("gui.melmelix.quantum_app.connecting"), x, y, w, DIM);
            return y + 12;
        }
        if (s.unlocked()) {
            text(g, "\u2714 " + tr("gui.melmelix.lab.research.q.ready"), x, y, w, GOOD);
            y += 10;
            y += paragraph(g, tr("gui.melmelix.lab.research.q.print_where"), x, y, w, 3, INK);
        } else {
            y += paragraph(g, tr("gui.melmelix.quantum_app.locked"), x, y, w, 4, 0xFF8A6A1E);
        }
        return y + 4;
    }

    /** The brief's or the guide's pages inside the detail pane. On the
     *  brief's last page, while the server reports it unacknowledged
     *  ({@code brief == 2}) and it hasn't been acked locally, the ack button
     *  takes the ">" slot and sends the ack to the server. */
    private void pages(GuiGraphics g, String q, int px, int py, int pw, int ph, int mx, int my) {
        int x = px + 5, w = pw - 10;
        int btnH = 12, by = py + ph - btnH - 4;   // pin the buttons to the bottom
        boolean brief = Q_BRIEF.equals(q);
        BeltNetwork.AppState s = QuantumSection.state(computer);
        int pages = brief ? 6 : QuantumSection.PAGES.length;
        // The stored page is clamped in case the guide's page count is smaller than the page index
        // kept.
        int page = Mth.clamp(brief ? briefPage : guidePage, 0, pages - 1);
        text(g, tr(brief ? "gui.melmelix.quantum_app.brief.title" : "gui.melmelix.lab.research.q.trap"), x, py + 4, w, INK);
        // The body, in the space above the buttons.
        int avail = by - 4 - (py + 16);
        if (brief) QuantumSection.briefPage(g, page, x, py + 16, w, avail);
        else QuantumSection.guidePage(g, page, x, py + 16, w, avail, drawnItems);
        int bw = 34;
        button(g, x, by, bw, btnH, "<", page > 0, 0x2F6FD0, mx, my, () -> turn(brief, -1));
        boolean last = page == pages - 1;
        // The ack replaces ">" only while the server still reports 2 and no local ack has
        // happened. After pressing it, the normal disabled ">" returns at once.
        if (brief && last && s != null && s.brief() == 2 && !acked) {
            // The ack occupies the ">" slot, widened to fit its label.
            String ack = tr("gui.melmelix.quantum_app.brief.ack");
            // The ack button is widened to fit its label but never overlaps the "<" button.
            int aw = Math.min(w - bw - 8, font.width(ack) + 12);
            button(g, x + w - aw, by, aw, btnH, ack,
                    true, 0xC8302E, mx, my, () -> { acked = true; QuantumSection.send(computer, 3); });
        } else button(g, x + w - bw, by, bw, btnH, ">", !last, 0x2F6FD0, mx, my, () -> turn(brief, 1));
        for (int i = 0; i < pages; i++) {
            // The dots are 8 px apart, so the row spans pages * 8 px and is centred on the panel.
            int dx = x + w / 2 - pages * 4 + i * 8;
            g.fill(dx, by + 4, dx + 4, by + 8, 0xFF000000 | (i == page ? (brief ? 0xC8302E : 0x2F6FD8) : 0xB8BEC8));
        }
    }

    private void turn(boolean brief, int d) {
        // The upper bound of 5 matches the brief's fixed 6 pages in pages().
        if (brief) briefPage = Mth.clamp(briefPage + d, 0, 5);
        else guidePage = Mth.clamp(guidePage + d, 0, QuantumSection.PAGES.length - 1);
    }

    // Item icons the guide pages drew this frame, as {x, y, stack}, so
    // tooltips() can show their names outside the panel's draw pass.
    private final List<Object[]> drawnItems = new ArrayList<>();

    /** The tier list: per tier a name + XP cost line, up to two note lines,
     *  an advanced-reactor line when needed, and a state line. Each
     *  available tier's box is a clickable clipped to the panel. */
    private int tierNodes(GuiGraphics g, ResearchEntry e, PlayerResearch r,
                          int x, int y, int w, int[] clip, int mx, int my, float t) {
        Fitting f = e.fitting;
        r.tier(f);
        for (int tier = 1; tier <= f.maxTier(); tier++) {
            Research research = f.research(tier);
            ResearchEntry.State s = e.state(r, tier);
            boolean pending = pendingId != null && pendingId.equals(f.id()) && pendingTier == tier;
            // The note line only appears when a translation key for the tier exists. Otherwise the
            // note is empty and takes no lines.
            String note = net.minecraft.client.resources.language.I18n.exists(e.tierKey(tier))
                    ? tr(e.tierKey(tier)) : "";
            List<FormattedCharSequence> noteLines = note.isEmpty() ? List.of()
                    : font.split(Component.literal(note), w - 10);
            // This is the line count for the name and cost, up to two note lines, the state, and
            // the advanced-reactor line when present. It must match the drawing below.
            int lines = 1 + Math.min(2, noteLines.size()) + 1 + (research.advancedReactor() ? 1 : 0);
            int h = 6 + lines * 10;
            boolean over = s == ResearchEntry.State.AVAILABLE && !pending && mx >= x && mx < x + w && my >= y && my < y + h
                    && my >= clip[1] && my < clip[3];

            int fill = switch (s) {
                case RESEARCHED -> 0xFFE3F5E8;
                case AVAILABLE -> over ? 0xFFD3E4FF : 0xFFE6F0FF;
                case LOCKED -> 0xFFEDEFF2;
            };
            g.fill(x, y, x + w, y + h, fill);
            g.fill(x, y, x + 3, y + h, s == ResearchEntry.State.LOCKED ? 0xFFB8BEC8 : stateColour(s));

            // The whole row is the button.
            if (s == ResearchEntry.State.AVAILABLE && !pending) {
                int tierF = tier;
                // The tier is copied into a local because the loop variable cannot be captured by
                // the lambda.
                hits.add(new Hit(x, y, w, h, clip, () -> { confirm = f; confirmTier = tierF; }));
            }

            int ty = y + 3, tx = x + 7;
            String tierName = tr("gui.melmelix.lab.research.tier", tier);
            text(g, tierName, tx, ty, 40, INK);
            boolean affordable = creative() || xpLevel() >= research.xpLevels();
            String xp = tr("gui.melmelix.lab.research.xp", research.xpLevels());
            textR(g, xp, x + w - 4, ty, w - 50,
                    s == ResearchEntry.State.RESEARCHED ? DIM : (affordable ? GOOD : BAD));
            ty += 10;
            for (int i = 0; i < Math.min(2, noteLines.size()); i++) {
                g.drawString(font, noteLines.get(i), tx, ty, DIM, false);
                ty += 10;
            }
            if (research.advancedReactor()) {
                text(g, tr("gui.melmelix.lab.research.advanced"), tx, ty, w - 10, BAD);
                ty += 10;
            }
            String state;
            int colour;
            if (pending) {
                state = tr("gui.melmelix.lab.research.pending");
                colour = BLUE;
            } else if (s == ResearchEntry.State.RESEARCHED) {
                state = tr("gui.melmelix.lab.research.researched");
                colour = GOOD;
            } else if (s == ResearchEntry.State.AVAILABLE) {
                state = tr("gui.melmelix.lab.research.available");
                colour = BLUE;
            } else if (research.prerequisiteMark() != 0 && !r.built(research.prerequisiteMark())) {
                state = tr("gui.melmelix.lab.research.build_mark", research.prerequisiteMark());
                colour = 0xFF8A6A1E;
            } else {
                state = tr("gui.melmelix.lab.research.previous", tier - 1);
                colour = DIM;
            }
            text(g, state, tx, ty, w - 10, colour);
            y += h + 3;
        }
        return y;
    }

    /** A mark's detail: its build status, notes, and the fittings from its
     *  design, each with the tier it needs and a tick or a red cross. */
    private int markDetail(GuiGraphics g, ResearchEntry e, PlayerResearch r, int x, int y, int w) {
        int m = e.mark;
        SuitDesignData d = e.design();
        ResearchEntry.State s = e.state(r, 1);
        // Marks that are unlocked but not the next in sequence get the plain "ready" text.
        boolean next = ResearchEntry.nextMark(r) == m;
        String status;
        int colour;
        if (s == ResearchEntry.State.RESEARCHED) {
            status = tr("gui.melmelix.lab.research.mark.built_long");
            colour = GOOD;
        } else if (s == ResearchEntry.State.AVAILABLE) {
            status = tr(next ? "gui.melmelix.lab.research.mark.next" : "gui.melmelix.lab.research.mark.ready");
            colour = BLUE;
        } else {
            // A locked mark asks for the mark before it.
            status = tr("gui.melmelix.lab.research.build_mark", m - 1);
            colour = 0xFF8A6A1E;
        }
        y += paragraph(g, status, x, y, w, 3, colour);
        if (m == 2) y += paragraph(g, tr("gui.melmelix.lab.research.mark.free"), x, y, w, 2, DIM);
        if (d != null && d.needsAdvancedReactor()) y += paragraph(g, tr("gui.melmelix.lab.research.advanced"), x, y, w, 1, BAD);
        y += 3;
        if (d != null && !d.fits().isEmpty()) {
            text(g, tr("gui.melmelix.lab.research.mark.fitted"), x, y, w, INK);
            y += 11;
            for (AttachmentFit fit : d.fits()) {
                Fitting f = fit.fitting();
                // Fits without a resolved fitting are skipped. They take no row and no height.
                if (f == null) continue;
                ResearchEntry fe = ResearchEntry.of(f);
                rowIcon(g, fe, x + 2, y - 1, 10);
                String label = tr(f.nameKey())
                        + (f.maxTier() > 1 ? " " + tr("gui.melmelix.lab.research.t", fit.tier()) : "");
                // A fit is ticked when the player's tier is at or above the tier the design asks
                // for.
                boolean ok = r.tier(f) >= fit.tier();
                String mark = ok ? "✔" : "✖";
                int mw = font.width(mark);
                text(g, label, x + 15, y, w - 15 - mw - 4, ok ? INK : DIM);
                textR(g, mark, x + w - 2, y, mw + 2, ok ? GOOD : BAD);
                y += 11;
            }
        } else if (d != null) {
            y += paragraph(g, tr("gui.melmelix.lab.research.mark.bare"), x, y, w, 2, DIM);
        }
        return y;
    }

    /** The player's XP level (and creative tag) under the panel. */
    private void footer(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x + 2, y + 3, x + 8, y + 9, GOOD);   // xp orb
        g.fill(x + 3, y + 2, x + 7, y + 10, GOOD);
        g.fill(x + 3, y + 3, x + 5, y + 5, 0xFF9CF2B0);
        String level = tr("gui.melmelix.lab.research.level", xpLevel());
        text(g, level, x + 12, y + 2, w - 14, MUTED);
        if (creative()) textR(g, tr("gui.melmelix.lab.research.creative"),
                x + w - 2, y + 2, w - 14 - font.width(level) - 4, DIM);
    }

    // ---- confirmation --------------------------------------------------

    /** Full-box modal for a module tier; Cancel or Escape dismiss it, Buy
     *  sends the purchase. */
    private void confirmDialog(GuiGraphics g, int bx, int by, int bw, int bh, int c, int mx, int my) {
        // The empty-action hit is added before the modal's buttons. Clicks run through the hits
        // from last to first, so the Buy and Cancel buttons still win. Any other click inside the
        // box lands on this hit and is consumed, so nothing drawn under the modal can fire.
        hits.add(new Hit(bx, by, bw, bh, null, () -> {})); // full-box capture under the modal
        g.fill(bx, by, bx + bw, by + bh, 0xB0000000);

        int dw = 210, dh = 62;
        int dx = bx + (bw - dw) / 2, dy = by + (bh - dh) / 2;
        g.fill(dx - 1, dy - 1, dx + dw + 1, dy + dh + 1, 0xFF000000 | darken(c, 0.6f));
        g.fill(dx, dy, dx + dw, dy + dh, PAPER);

        Research research = confirm.research(confirmTier);
        String what = tr("gui.melmelix.lab.research.confirm", tr(confirm.nameKey()), confirmTier);
        textC(g, what, dx + dw / 2, dy + 7, dw - 12, INK);

        boolean affordable = creative() || xpLevel() >= research.xpLevels();
        // Creative players always get the free line and the Buy button. Otherwise the line shows
        // the cost, or the shortfall as current/needed.
        String cost = creative()
                ? tr("gui.melmelix.lab.research.confirm_free", research.xpLevels())
                : affordable
                ? tr("gui.melmelix.lab.research.confirm_cost", research.xpLevels(), xpLevel())
                : tr("message.melmelix.suit_design.research_xp") + " (" + xpLevel() + "/" + research.xpLevels() + ")";
        textC(g, cost, dx + dw / 2, dy + 20, dw - 12, affordable ? (creative() ? DIM : GOOD) : BAD);
        if (research.advancedReactor())
            textC(g, tr("gui.melmelix.lab.research.advanced"), dx + dw / 2, dy + 30, dw - 12, BAD);

        int byy = dy + dh - 18;
        button(g, dx + dw / 2 - 66, byy, 62, 14, tr("gui.melmelix.lab.research.buy"),
                affordable, 0x2F6FD0, mx, my, this::buy);
        button(g, dx + dw / 2 + 4, byy, 62, 14, tr("gui.melmelix.lab.research.cancel"),
                true, 0x6B7480, mx, my, () -> confirm = null);
    }

    private void buy() {
        if (confirm == null) return;
        // The pending state is recorded before the request goes out, so a quick sync is still
        // caught on the next frame.
        pendingId = confirm.id();
        pendingTier = confirmTier;
        pendingSince = lastT;
        ClientDesigns.buyResearch(confirm);
        // The modal closes right away. The tier box then shows pending until the sync or the
        // timeout.
        confirm = null;
    }

    /** The full-box modal for the tree's research nodes (one tier each). */
    private void confirmNodeDialog(GuiGraphics g, int bx, int by, int bw, int bh, int c, int mx, int my) {
        // This is the same full-box capture as the module modal. It is added before the buttons so
        // they stay on top, and every other click inside the box is swallowed.
        hits.add(new Hit(bx, by, bw, bh, null, () -> {})); // full-box capture under the modal
        g.fill(bx, by, bx + bw, by + bh, 0xB0000000);
        int dw = 210, dh = 54;
        int dx = bx + (bw - dw) / 2, dy = by + (bh - dh) / 2;
        g.fill(dx - 1, dy - 1, dx + dw + 1, dy + dh + 1, 0xFF000000 | darken(c, 0.6f));
        g.fill(dx, dy, dx + dw, dy + dh, PAPER);
        int levels = confirmNode.xp();
        textC(g, tr("gui.melmelix.lab.research.armory.confirm", tr(confirmNode.nameKey())), dx + dw / 2, dy + 7, dw - 12, INK);
        boolean affordable = creative() || xpLevel() >= levels;
        String cost = creative()
                ? tr("gui.melmelix.lab.research.confirm_free", levels)
                : affordable
                ? tr("gui.melmelix.lab.research.confirm_cost", levels, xpLevel())
                : tr("message.melmelix.suit_design.research_xp") + " (" + xpLevel() + "/" + levels + ")";
        textC(g, cost, dx + dw / 2, dy + 20, dw - 12, affordable ? (creative() ? DIM : GOOD) : BAD);
        int byy = dy + dh - 18;
        button(g, dx + dw / 2 - 66, byy, 62, 14, tr("gui.melmelix.lab.research.buy"),
                affordable, 0x2F6FD0, mx, my, this::buyNode);
        button(g, dx + dw / 2 + 4, byy, 62, 14, tr("gui.melmelix.lab.research.cancel"),
                true, 0x6B7480, mx, my, () -> confirmNode = null);
    }

    private void buyNode() {
        if (confirmNode == null) return;
        pendingId = confirmNode.id();
        pendingTier = 1;
        pendingSince = lastT;
        // Node purchases go out as design action 3 with the node id and no owner. They use the
        // same channel as the Mark 2 row click.
        PacketDistributor.sendToServer(new DesignActionPayload(
                3, SuitDesignData.NOBODY, pendingId));
        confirmNode = null;
    }

    // ---- input ---------------------------------------------------------

    /** Left clicks inside the app box go to the topmost hit under the point
     *  and are always consumed; anything else is passed on. */
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button (0) inside the box recorded by the last render is handled. If
        // render has not run yet, the box is all zeros and nothing matches.
        if (button != 0 || mx < boxX0 || mx >= boxX1 || my < boxY0 || my >= boxY1) return false;
        // The hits are walked from last to first because later draws sit on top. Modal buttons
        // therefore beat the modal capture, and the capture beats the rail and panel underneath.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.over(mx, my)) {
                // A disabled button's hit carries a null action. Clicking it still consumes the
                // click but plays no sound and does nothing.
                if (h.action() != null) { click(); h.action().run(); }
                return true;
            }
        }
        // A left click anywhere in the app box is consumed even when no hit is under it, so the
        // host never sees clicks on empty terminal space.
        return true;
    }

    /** Scroll routing: each pane wheels its OWN content — the rail's rows or
     *  the detail body — while a modal is up nothing scrolls. */
    public boolean mouseScrolled(double mx, double my, double scrollY) {
        // While a modal is up the wheel is not consumed, so the host may still use it.
        if (scrollY == 0 || confirm != null || confirmNode != null) return false;
        // One notch moves one row height, 16 px. Scrolling up reduces the offset. The next render
        // clamps the value.
        int step = scrollY > 0 ? -16 : 16;
        if (mx >= treeX0 && mx < treeX1 && my >= treeY0 && my < treeY1) { treeScroll += step; return true; }
        if (mx >= detX0 && mx < detX1 && my >= detY0 && my < detY1) { detailScroll += step; return true; }
        return false;
    }

    public boolean keyPressed(int key) {
        // Only Escape (GLFW key 256) is handled. It closes the open modal and is passed on when no
        // modal is up.
        if (key != 256) return false;
        if (confirm != null) { confirm = null; return true; }
        if (confirmNode != null) { confirmNode = null; return true; }
        return false;
    }

    /** Item tooltips for the icons recorded in {@code drawnItems}. */
    public void tooltips(GuiGraphics g, int mx, int my) {
        for (Object[] it : drawnItems) {
            // The recorded icons are treated as 16x16. The first one hit shows its tooltip.
            int x = (int) it[0], y = (int) it[1];
            if (mx >= x && mx < x + 16 && my >= y && my < y + 16) {
                g.renderTooltip(font, ((ItemStack) it[2]).getHoverName(), mx, my);
                return;
            }
        }
    }
}
