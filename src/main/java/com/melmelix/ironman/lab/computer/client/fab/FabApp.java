/*
 * Client-side fabrication screen drawn inside a lab computer: a suits tab to start designs or send
 * up Mk 44 pieces, a build tab for gantry builds, and a repair tab for damaged suits and the worn
 * reactor. Each frame, render clears the click regions and item cells. It registers the instance
 * as current, so the static FabNetwork handlers route list, notice and catalog packets here, and
 * it asks the server for a fresh list at most every 20 game ticks. It then draws the tab strip and
 * hands off to renderSuits, renderRepair, partsPanel or the piece grid. Buttons record Hit regions
 * and item cells record positions while drawing, so mouseClicked and tooltips only work against
 * the last rendered frame. Actions send a payload and reset the request throttle, so the next
 * frame asks for a new list.
 */
package com.melmelix.ironman.lab.computer.client.fab;

import com.melmelix.ironman.design.ArmourPiece;
import com.melmelix.ironman.design.ItemCost;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.fab.FabBuild;
import com.melmelix.ironman.fab.FabCosts;
import com.melmelix.ironman.fab.FabNetwork;
import com.melmelix.ironman.fab.FabPayloads;
import com.melmelix.ironman.fab.SuitParts;
import com.melmelix.ironman.fab.SuitRefit;
import com.melmelix.ironman.fab.SuitRepair;
import com.melmelix.ironman.fab.client.FabGantryRender;
import com.melmelix.ironman.fab.client.FabLooks;
import com.melmelix.ironman.hulkbuster.Mark44Pieces;
import com.melmelix.ironman.lab.computer.client.EnergyTheme;
import com.melmelix.ironman.lab.computer.client.MonitorStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Fabrication app: the suits that can be started, the gantries and their builds,
 * and the suits (or the worn reactor) awaiting repair or refit.
 */
public final class FabApp {
    /**
     * Position of the computer this app runs on; incoming list and catalog packets are ignored
     * unless they carry this position, and every outgoing payload names it.
     */
    private final BlockPos computer;
    /**
     * One preview renderer, shared by the build, suits and repair views.
     */
    private final FabPreview preview = new FabPreview();

    /**
     * A clickable rectangle recorded while drawing. Disabled hits are still kept so they can
     * swallow a click without running their action.
     */
    private record Hit(int x, int y, int w, int h, boolean enabled, Runnable action) {
        /**
         * Half-open bounds: with x=10 and w=5 the hit covers 10 up to but not including 15.
         */
        boolean over(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Rebuilt on every render; list order is draw order, which mouseClicked relies on.
     */
    private final List<Hit> hits = new ArrayList<>();

    /** One gantry: where it is, and what it is working on. */
    private record Entry(BlockPos pos, FabBuild build) {
    }

    /**
     * Replaced wholesale by each FabList packet.
     */
    private final List<Entry> gantries = new ArrayList<>();

    /**
     * Follows the tab strip: only the third tab sets it, and any other tab click clears it.
     */
    private boolean repairMode;
    /**
     * Repair selection is kept as gantry position plus slot rather than an entry reference, so it
     * survives each list rebuilding the entries.
     */
    private final List<SuitRepair.Entry> repairs = new ArrayList<>();
    private BlockPos repairGantry;
    /**
     * -1 matches no entry, so renderRepair falls back to the first repair until one is clicked.
     */
    private int repairSlot = -1;
    /** Set when the worn reactor is the selected repair rather than a suit on a gantry. */
    private boolean repairReactor;

    /**
     * Colours with 0xFF alpha are used directly as text or fill colours.
     */
    private static final int INK = 0xFFE2EAF2;
    private static final int GOOD = 0xFF7FE08A;
    private static final int BAD = 0xFFFF8A78;
    private static final int PANEL_LIGHT = 0xFF1A222C;
    private static final int HOVER = 0xFF243040;
    private static final int TEXT = 0xFFDDE6EE;
    private static final int MUTED = 0xFF9FB3C8;
    /**
     * These three carry no alpha byte; they are used as button faces or fed to mix, like the other
     * RGB face values in this class.
     */
    private static final int BLUE = 0x2F6FD0;
    private static final int RED = 0xB83A34;
    private static final int GREEN = 0x2E9E4F;
    private static final int SEL = 0xFF3C62A8;
    private boolean refitMode;
    /**
     * Can run past either end through the arrow buttons; every read wraps it with Math.floorMod.
     */
    private int refitPick;
    /**
     * Game time of the last list request. -1000 makes the next request pass the throttle, which is
     * why every action resets it.
     */
    private long asked = -1000L;

    /**
     * The instance rendered most recently; the static packet handlers deliver only to it.
     */
    private static FabApp current;

    static {
        // Lists for a different computer are dropped so two open screens do not overwrite each
        // other.
        FabNetwork.clientList = p -> {
            if (current != null && current.computer.equals(p.pos())) {
                current.receive(p);
            }
        };
        // Notices carry no position check and reach whichever app rendered last.
        FabNetwork.clientNotice = p -> {
            if (current != null) {
                current.status(p.text().getString(), p.bad() ? BAD : GOOD);
            }
        };
        FabNetwork.clientCatalog = p -> {
            if (current != null && current.computer.equals(p.pos())) {
                current.receiveCatalog(p);
            }
        };
    }

    /** Which tab is in front: suits, builds or repairs. */
    private int tab;
    /** Cleared on the first list; that list opens the build tab if the player has a build. */
    private boolean tabAuto = true;
    /** The designs the operator can start. */
    private final List<FabPayloads.DesignRow> designs = new ArrayList<>();
    /**
     * Idle gantries from the catalog; only the first is ever offered as a target.
     */
    private final List<BlockPos> freeGantries = new ArrayList<>();
    /** State of each Mk 44 piece, as sent in the catalog. */
    private int[] mk44 = {};
    /**
     * Either a design UUID string or "mk44:" plus a piece index; empty until renderSuits picks the
     * first row.
     */
    private String suitPick = "";
    /** Whether the Mk 44 group in the suit list is expanded. */
    private boolean mk44Open = true;
    /** Scroll offset of the suit list. */
    private int suitScroll;
    /**
     * Bounds of the suit list from the last renderSuits, used by mouseScrolled to test the wheel
     * position.
     */
    private int listX0, listY0, listX1, listY1;
    /** Sent as the design when a Mk 44 piece is started instead of a design. */
    private static final UUID NONE = new UUID(0L, 0L);
    /**
     * Position of the selected gantry; pickedGantry replaces it with the first gantry when it
     * matches none.
     */
    private BlockPos picked;
    /**
     * Piece index in the build grid as produced by FabBuild.index; it starts at 0 until a cell is
     * clicked.
     */
    private int piece;
    /**
     * Indexed by grid row and paired with ArmourPiece.values()[row], so the order must follow the
     * first four ArmourPiece constants.
     */
    private static final String[] SHORT = {
        "gui.melmelix.lab.fab.piece.helmet",
        "gui.melmelix.lab.fab.piece.chest",
        "gui.melmelix.lab.fab.piece.legs",
        "gui.melmelix.lab.fab.piece.boots"
    };
    /**
     * Status text with its colour, shown until statusUntil.
     */
    private String status = "";
    private int statusColour = TEXT;
    private long statusUntil;
    /** Item cells drawn this frame, with where they were drawn, so a hover can
     *  name what is under the cursor rather than just its count. */
    private final List<Object[]> drawnItems = new ArrayList<>();
    /** Cost list cached for the last design and piece. */
    private SuitDesignData costDesign;
    /**
     * -1 and the null costDesign force the first lookup to compute the cost list.
     */
    private int costPiece = -1;
    private List<ItemCost> costList = List.of();

    public FabApp(BlockPos computer) {
        this.computer = computer;
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    /** Translates a key with arguments to a plain string. */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * Example: maxW 40 and a 80px string give k=0.5. With a 9px line height the text is shifted
     * down 2.25px, so the half-size text sits on the middle of the line. The scale never drops
     * below 0.1.
     */
    private static void text(GuiGraphics g, String s, int x, int y, int maxW, int colour) {
        Font f = font();
        /* Text wider than maxW is scaled down to fit instead of overflowing. */
        int w = f.width(s);
        if (w <= maxW) {
            g.drawString(f, s, x, y, colour, false);
            return;
        }
        float k = Math.max(0.1f, (float) maxW / w);
        g.pose().pushPose();
        g.pose().translate(x, y + f.lineHeight * (1 - k) / 2f, 0);
        g.pose().scale(k, k, 1);
        g.drawString(f, s, 0, 0, colour, false);
        g.pose().popPose();
    }

    private static void textC(GuiGraphics g, String s, int cx, int y, int maxW, int colour) {
        // Centring uses the clamped width, so text that text() shrinks to maxW still centres: a
        // 200px string with maxW 60 starts at cx-30.
        int w = Math.min(maxW, font().width(s));
        text(g, s, cx - w / 2, y, maxW, colour);
    }

    /**
     * Linear blend of each RGB channel; alpha is dropped from both inputs and the result. Example:
     * 0x000000 and 0xFFFFFF at t=0.5 give 0x7F7F7F, since 127.5 truncates to 127.
     */
    private static int mix(int a, int b, float t) {
        a &= 0xFFFFFF;
        b &= 0xFFFFFF;
        int r = (int) (((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t);
        int gr = (int) (((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t);
        int bl = (int) ((a & 255) + ((b & 255) - (a & 255)) * t);
        return (r << 16) | (gr << 8) | bl;
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, String label, boolean enabled,
            int face, int mx, int my, Runnable action) {
        // Hover is only shown on enabled buttons, but the hit is added either way so a disabled
        // button still blocks clicks beneath it.
        boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + h;
        MonitorStyle.button(g, x, y, w, h, label, enabled, hover, face);
        hits.add(new Hit(x, y, w, h, enabled, action));
    }

    /** A panel in the shared monitor style. */
    private static void panel(GuiGraphics g, int x0, int y0, int x1, int y1) {
        MonitorStyle.panel(g, x0, y0, x1, y1, MonitorStyle.accent());
    }

    /** The preview viewport: a gridded field with scanlines. */
    private static void field(GuiGraphics g, int vx, int vy, int vw, int vh) {
        // Grid lines start 16px in and repeat every 32px: a 96px field gets vertical lines at +16,
        // +48 and +80.
        MonitorStyle.box(g, vx, vy, vx + vw, vy + vh, 0xFF000000 | EnergyTheme.field(),
                MonitorStyle.border(MonitorStyle.accent()));
        for (int gx = vx + 16; gx < vx + vw - 1; gx += 32) {
            g.fill(gx, vy + 1, gx + 1, vy + vh - 1, EnergyTheme.grid());
        }
        for (int gy = vy + 16; gy < vy + vh - 1; gy += 32) {
            g.fill(vx + 1, gy, vx + vw - 1, gy + 1, EnergyTheme.grid());
        }
        MonitorStyle.scan(g, vx + 1, vy + 1, vx + vw - 1, vy + vh - 1, 0.6f);
    }

    /** Selection fill: the accent mixed into a dark base, darkened a few steps
     *  while it is still too light. */
    private int sel(int accent) {
        // Starts 55% of the way from the dark base to the accent, then moves 15% toward 0 at most
        // six times while luma stays above 0.42, so light accents still give a dark enough fill
        // for white text.
        int c = EnergyTheme.mix(0x242932, accent, 0.55f);
        for (int i = 0; i < 6 && EnergyTheme.luma(c) > 0.42f; i++) {
            c = EnergyTheme.mix(c, 0, 0.15f);
        }
        return c;
    }

    private void status(String s, int colour) {
        status = s;
        statusColour = colour;
        // Wall-clock time, not game time, so messages fade after three seconds even when the game
        // is paused.
        statusUntil = System.currentTimeMillis() + 3000L;
    }

    private void request(ClientLevel level) {
        long now = level.getGameTime();
        // Skips when the last request is under 20 ticks old. With asked=100, now=110 is skipped
        // and now=120 sends. The now >= asked test lets a request through when game time has gone
        // backwards, for example after a world change.
        if (now - asked < 20 && now >= asked) {
            return;
        }
        asked = now;
        PacketDistributor.sendToServer(new FabPayloads.FabListRequest(computer));
    }

    /**
     * Rebuilds the repair and gantry lists from one server list; the previous selections remain as
     * positions and are resolved again during render.
     */
    private void receive(FabPayloads.FabList p) {
        /* On the first list only: open the build tab if the player has a build. */
        if (tabAuto) {
            tabAuto = false;
            // With no local player, me stays null and no entry can match it.
            UUID me = Minecraft.getInstance().player == null ? null
                    : Minecraft.getInstance().player.getUUID();
            // Runs only on the first list after the app is created; any build owned by this player
            // moves the view to the build tab.
            for (FabPayloads.GantryEntry e : p.gantries()) {
                if (e.player().equals(me)) {
                    tab = 1;
                }
            }
        }
        repairs.clear();
        repairs.addAll(p.repairs());

        gantries.clear();
        for (FabPayloads.GantryEntry e : p.gantries()) {
            // A FabBuild is built client-side from each entry so the preview and the FabBuild
            // helpers can work on it.
            FabBuild b = new FabBuild();
            b.design = e.design();
            b.player = e.player();
            b.name = e.name();
            b.builtinMark = e.mark();
            b.done = e.done();
            b.suitUp = e.suitUp();
            /* Part data is only taken when the entry carries slots. */
            if (e.slots().length > 0) {
                // Entries without slots leave these fields at the FabBuild defaults.
                b.slots = e.slots();
                b.mounted = e.mounted();
                b.calAt = e.calAt();
            }
            // Paid amounts arrive as a map of maps and are replayed through addPaid one outer key
            // and item at a time.
            for (var pe : e.paid().entrySet()) {
                for (var ie : pe.getValue().entrySet()) {
                    b.addPaid(pe.getKey(), ie.getKey(), ie.getValue());
                }
            }
            gantries.add(new Entry(e.pos(), b));
        }
    }

    /**
     * Returns the entry at picked, or falls back to the first gantry and stores its position, or
     * clears picked and returns null when there are none.
     */
    private Entry pickedGantry() {
        for (Entry g : gantries) {
            if (g.pos().equals(picked)) {
                return g;
            }
        }
        if (!gantries.isEmpty()) {
            picked = gantries.get(0).pos();
            return gantries.get(0);
        }
        picked = null;
        return null;
    }

    private static String ownerName(ClientLevel level, UUID id) {
        // Falls back to a generic name when the owner is not loaded in the client level.
        Player p = id == null ? null : level.getPlayerByUUID(id);
        return p == null ? tr("gui.melmelix.lab.fab.someone") : p.getName().getString();
    }

    public void render(GuiGraphics g, int bx, int by, int bw, int bh, int c,
            int mx, int my, float t) {
        // Cleared before any drawing so clicks and tooltips never act on the previous frame's
        // layout.
        hits.clear();
        drawnItems.clear();
        int accent = EnergyTheme.accent();
        int bright = 0xFF000000 | EnergyTheme.bright();
        MonitorStyle.display(g, bx, by, bx + bw, by + bh, MonitorStyle.accent(), 1f);
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        // Without a world or player the frame draws only the backdrop, with no hits, so every
        // click falls through.
        if (level == null || player == null) {
            return;
        }
        // Set before the request so the reply finds this instance.
        current = this;
        request(level);

        // Tabs are 56px wide with 2px gaps: x offsets 4, 62 and 120 from the left edge.
        int tw = 56;
        String[] tabs = {
            tr("gui.melmelix.r269.fab.tab_suits"),
            tr("gui.melmelix.lab.fab.tab_build"),
            tr("gui.melmelix.lab.fab.tab_repair")
        };
        for (int i = 0; i < 3; i++) {
            final int k = i;
            int x = bx + 4 + i * (tw + 2);
            boolean on = tab == i;
            boolean hover = mx >= x && mx < x + tw && my >= by + 3 && my < by + 14;
            MonitorStyle.tab(g, x, by + 3, tw, 11, tabs[i], on, true, hover, sel(accent));
            hits.add(new Hit(x, by + 3, tw, 11, true, () -> {
                tab = k;
                repairMode = k == 2;
            }));
        }
        by += 14;
        bh -= 14;
        if (tab == 0) {
            renderSuits(g, bx, by, bw, bh, accent, bright, mx, my, t, player);
            return;
        }
        // Resolved before the list draws so the fallback selection is highlighted in the same
        // frame.
        Entry gantry = pickedGantry();

        /* Left: the suits being built. */
        int lx = bx + 4, ly = by + 4, lw = 70, lh = bh - 8;
        panel(g, lx, ly, lx + lw, ly + lh);
        if (repairMode) {
            renderRepair(g, bx, by, bw, bh, lx, ly, lw, lh, accent, bright, mx, my, t, player);
            return;
        }
        int ey = ly + 4;
        if (gantries.isEmpty()) {
            for (var line : font().split(Component.translatable("gui.melmelix.lab.fab.none"), lw - 8)) {
                g.drawString(font(), line, lx + 4, ey, MUTED, false);
                ey += 10;
            }
        }
        // Each row is 24px on a 26px step; rows that would pass the panel bottom are not drawn,
        // and there is no scrolling here.
        for (Entry gt : gantries) {
            if (ey + 24 > ly + lh) {
                break;
            }
            FabBuild b = gt.build();
            boolean sel = gt == gantry;
            boolean over = mx >= lx + 2 && mx < lx + lw - 2 && my >= ey && my < ey + 24;
            g.fill(lx + 2, ey, lx + lw - 2, ey + 24,
                    sel ? 0xFF000000 | sel(accent) : over ? HOVER : PANEL_LIGHT);
            if (sel) {
                g.fill(lx + 2, ey, lx + 4, ey + 24, 0xFF000000 | accent);
            }
            BlockPos at = gt.pos();
            hits.add(new Hit(lx + 2, ey, lw - 4, 24, true, () -> picked = at));
            text(g, b.name.isEmpty() ? tr("gui.melmelix.lab.fab.unnamed") : b.name, lx + 5, ey + 3, lw - 10, 0xFFFFFFFF);
            boolean mine = player.getUUID().equals(b.player);
            // Suiting up takes priority. The owner sees progress as mounted parts out of all parts
            // for part builds, or finished cells out of the eight grid cells. Anyone else sees the
            // owner's name in orange.
            String sub = b.suitingUp() ? tr("gui.melmelix.lab.fab.suiting_up")
                    : mine ? tr("gui.melmelix.lab.fab.progress",
                            b.asParts() ? b.mountedCount() : b.doneCount(),
                            b.asParts() ? b.partCount() : 8)
                    : tr("gui.melmelix.lab.fab.by", ownerName(level, b.player));
            text(g, sub, lx + 5, ey + 13, lw - 10,
                    mine ? MUTED : 0xFFE0A030);
            ey += 26;
        }

        /* Middle: preview of the picked build. */
        int vx = lx + lw + 4, vy = by + 4, vw = 96, vh = bh - 8;
        field(g, vx, vy, vw, vh);
        // The right panel takes whatever width is left after the list and preview.
        int px = vx + vw + 4, pw = bx + bw - 4 - px;
        if (gantry == null) {
            textC(g, tr("gui.melmelix.lab.fab.pick"), vx + vw / 2, vy + vh / 2 - 4, vw - 8, bright);
            panel(g, px, vy, px + pw, vy + vh);
            return;
        }
        FabBuild build = gantry.build();
        // May be null while the design has not loaded; the right panel then shows a loading line
        // instead of costs.
        SuitDesignData design = FabLooks.design(build.design);
        /* What is mounted shows in the preview. */
        preview.draw(g, design, build, vx, vy + 10, vw, vh - 10, t * 1.2f, t);
        text(g, build.name, vx + 3, vy + 3, vw / 2, bright);
        /* The build stage, right-aligned. */
        String stageLabel = tr(FabGantryRender.stageKey(build));
        // Right-aligned by subtracting the label width, capped at half the field so long labels
        // shrink instead of overlapping the name.
        text(g, stageLabel, vx + vw - 3 - Math.min(vw / 2 - 2, font().width(stageLabel)), vy + 3, vw / 2 - 2, 0xFF000000 | accent);

        /* Right: the piece to print. */
        panel(g, px, vy, px + pw, vy + vh);
        boolean mine = player.getUUID().equals(build.player);

        if (design == null) {
            textC(g, tr("gui.melmelix.lab.fab.loading"), px + pw / 2, vy + vh / 2 - 4, pw - 8, INK);
            return;
        }
        // Builds made of parts use the parts panel instead of the piece grid.
        if (build.asParts()) {
            partsPanel(g, gantry, build, level, player, px, vy, pw, vh, mine, mx, my);
            return;
        }
        int y = vy + 3;
        /* Two columns per piece: exoskeleton and plating. */
        int colW = (pw - 10) / 2;
        text(g, tr("gui.melmelix.lab.fab.exo"), px + 4, y, colW, INK);
        text(g, tr("gui.melmelix.lab.fab.plating"), px + 6 + colW, y, colW, INK);
        y += 10;
        for (int row = 0; row < 4; row++) {
            ArmourPiece ap = ArmourPiece.values()[row];
            for (int stage = 0; stage < 2; stage++) {
                // Exoskeleton cells use offset 0 and plating cells offset 4 for the same
                // ArmourPiece.
                int index = FabBuild.index(stage == 0 ? 0 : 4, ap);
                int x = px + 4 + stage * (colW + 2);
                boolean done = build.isDone(index);
                /* Open when it is done, craftable, or the plating once the
                 * exoskeleton is complete. */
                boolean open = done || build.craftable(index)
                        || (stage == 1 && build.exoComplete());
                boolean sel = piece == index;
                String label = (done ? "✔ " : "") + tr(SHORT[row]);
                // Face colour priority: selected, then done, then open, then locked.
                int face = sel ? sel(accent) : done ? 0x3E8E55 : open ? 0x4A5566 : 0x9AA0A8;
                int idx = index;
                button(g, x, y + row * 12, colW, 11, label, true,
                        face, mx, my, () -> piece = idx);
            }
        }
        // Four 12px grid rows plus a 2px gap.
        y += 50;

        /* What it costs, cached per design and piece. */
        if (costDesign != design || costPiece != piece) {
            costDesign = design;
            costPiece = piece;
            costList = FabCosts.of(design, piece);
        }
        List<ItemCost> cost = costList;
        boolean done = build.isDone(piece);
        /* Only what is still owed is asked for. */
        List<ItemCost> left = done ? List.of() : build.remaining(piece, cost);
        // Owed amounts are summed per item id, since the cost list may name one item on several
        // rows.
        java.util.Map<String, Integer> leftOf = new java.util.HashMap<>();
        for (ItemCost lc : left) {
            leftOf.merge(lc.itemId(), lc.count(), Integer::sum);
        }
        boolean all = FabCosts.canPay(player.getInventory(), left);
        int ix = px + 4, iy = y;
        // Icon cells are 18px wide and 22px tall, and 40px at the bottom are kept for the summary
        // and buttons. A 120px panel gives 6 cells per row.
        int perRow = Math.max(1, (pw - 8) / 18);
        int rows = Math.max(1, (vy + vh - 40 - iy) / 22);
        // Air rows and rows with no count take no cell.
        int shown = 0;
        for (ItemCost ic : cost) {
            if (ic.item() != Items.AIR && ic.count() > 0) {
                shown++;
            }
        }
        /* When the items do not fit, the last cell becomes a "+n" cell whose
         * tooltip lists the hidden items with their counts. */
        int room = shown > perRow * rows ? perRow * rows - 1 : shown;
        List<net.minecraft.network.chat.Component> hidden = new ArrayList<>();
        boolean hiddenOk = true;
        boolean anyHave = false;
        int shortCount = 0;
        int entries = 0;
        int n = 0;
        // A working copy that each row takes from in list order. If item X is listed twice at 8
        // and 10 are still owed, the first row needs 8 and the second 2.
        java.util.Map<String, Integer> leftUse = new java.util.HashMap<>(leftOf);
        for (ItemCost ic : cost) {
            net.minecraft.world.item.Item item = ic.item();
            if (ic.count() <= 0) {
                continue;
            }
            entries++;
            /* The amount still owed for an item is handed to its rows in order. */
            int need = Math.min(ic.count(), leftUse.getOrDefault(ic.itemId(), 0));
            leftUse.merge(ic.itemId(), -need, Integer::sum);
            int have = FabCosts.have(player.getInventory(), item);
            // A row with nothing owed counts as covered; an owed air row can never be covered.
            boolean ok = need <= 0 || (item != net.minecraft.world.item.Items.AIR && have >= need);
            // Air rows are counted in entries and shortCount before they are skipped, so they
            // affect the summary without ever taking a cell.
            if (!done && !ok) {
                shortCount++;
            }
            anyHave |= !done && need > 0 && have > 0;
            if (item == net.minecraft.world.item.Items.AIR) {
                continue;
            }
            // Shows held/needed, with held capped at 999, or a check with the full count when
            // nothing is owed.
            String hn = !done && need > 0 ? Math.min(have, 999) + "/" + need
                    : "✔" + ic.count();
            if (n >= room) {
                // Hidden rows still feed the colour of the "+n" cell and get a tooltip line.
                hiddenOk &= done || ok;
                hidden.add(net.minecraft.network.chat.Component.literal(hn + " ")
                        .withStyle(!done && !ok
                                ? net.minecraft.ChatFormatting.RED
                                : net.minecraft.ChatFormatting.GREEN)
                        .append(new net.minecraft.world.item.ItemStack(item).getHoverName().copy()
                                .withStyle(net.minecraft.ChatFormatting.WHITE)));
                continue;
            }
            int cx = ix + (n % perRow) * 18, cy = iy + (n / perRow) * 22;
            g.renderItem(new net.minecraft.world.item.ItemStack(item), cx, cy);
            g.pose().pushPose();
            // Counts are drawn at half scale under the icon; maxW 34 at that scale is about 17
            // screen pixels.
            g.pose().translate(cx, cy + 16, 0);
            g.pose().scale(0.5f, 0.5f, 1f);
            text(g, hn, 0, 0, 34, !done && !ok ? BAD : GOOD);
            g.pose().popPose();
            // Cells are recorded as {x, y, item} for tooltips; the "+n" cell stores a list of
            // lines in place of an item.
            drawnItems.add(new Object[]{cx, cy, item});
            n++;
        }
        if (!hidden.isEmpty()) {
            int cx = ix + (n % perRow) * 18, cy = iy + (n / perRow) * 22;
            /* Green when everything it hides is covered. */
            g.fill(cx, cy, cx + 16, cy + 16, hiddenOk ? 0xFF3E8E55 : 0xFFB03A3A);
            textC(g, "+" + hidden.size(), cx + 8, cy + 4, 16, 0xFFFFFFFF);
            // The hidden lines are copied so the tooltip keeps this frame's contents.
            drawnItems.add(new Object[]{cx, cy, List.copyOf(hidden)});
        }
        if (cost.isEmpty()) {
            text(g, tr("gui.melmelix.lab.fab.free"), ix, iy + 2, pw - 8, MUTED);
        }

        // Two button rows sit 28px and 14px above the bottom of the panel.
        int b1 = vy + vh - 28;
        int b2 = vy + vh - 14;
        boolean creative = player.getAbilities().instabuild;
        if (!done && !cost.isEmpty()) {
            // Summary: all present or how many rows are short, with the amount already paid in
            // appended.
            int paidIn = build.paidTotal(piece);
            String sum = all ? tr("gui.melmelix.lab.fab.all_present")
                    : tr("gui.melmelix.lab.fab.missing_n", shortCount, entries);
            if (paidIn > 0) {
                sum += " · " + tr("gui.melmelix.lab.fab.paid_in", paidIn);
            }
            text(g, sum, px + 4, b1 - 10, pw - 8,
                    all || creative ? GOOD : BAD);
        }
        /* Deposit is offered when something is missing but some of it is at hand. */
        boolean deposit = !all && !creative && anyHave;
        // Requires ownership, a craftable piece, payment that is complete or partial or unneeded
        // (creative), and no suiting up in progress.
        boolean can = mine && build.craftable(piece)
                && (all || creative || deposit) && !build.suitingUp();
        // Label precedence: done, then exoskeleton first for plating before the exoskeleton is
        // complete, then deposit, then craft.
        String label = done ? tr("gui.melmelix.lab.fab.done")
                : !FabBuild.exo(piece) && !build.exoComplete()
                ? tr("gui.melmelix.lab.fab.exo_first")
                : deposit && build.craftable(piece)
                ? tr("gui.melmelix.lab.fab.deposit")
                : tr("gui.melmelix.lab.fab.craft");
        // Captured now so a later change of selection does not change what this click sends.
        BlockPos at = gantry.pos();
        int idx = piece;
        button(g, px + 4, b1, pw - 8, 12, label, can, sel(accent), mx, my, () -> {
            // Sends action code 1 with the selected piece index.
            PacketDistributor.sendToServer(new FabPayloads.FabAction(computer, at, 1, idx));
            status(tr("gui.melmelix.lab.fab.crafting"), GOOD);
            asked = -1000L;
        });

        // Owners and players with permission level 2 may cancel, except while suiting up.
        boolean canCancel = (mine || player.hasPermissions(2)) && !build.suitingUp();
        // Bottom-row message priority: ready to step in, not yours, a live status, then missing
        // items.
        if (build.allDone()) {
            textC(g, tr("gui.melmelix.lab.fab.step_in"), px + pw / 2, b2 + 2, pw - 8, GOOD);
        } else if (!mine) {
            textC(g, tr("gui.melmelix.lab.fab.not_yours"), px + pw / 2, b2 + 2, pw - 8, BAD);
        } else if (System.currentTimeMillis() < statusUntil && !status.isEmpty()) {
            textC(g, status, px + pw / 2, b2 + 2, pw - 8, statusColour);
        } else if (!all && !done && !creative) {
            textC(g, tr("gui.melmelix.lab.fab.missing"), px + pw / 2, b2 + 2, pw - 8, BAD);
        }

        if (canCancel) {
            button(g, px + pw - 44, b2, 40, 12, tr("gui.melmelix.lab.fab.cancel"), true,
                    RED, mx, my, () -> {
                // Sends action code 2 with a zero argument.
                PacketDistributor.sendToServer(new FabPayloads.FabAction(computer, at, 2, 0));
                status(tr("gui.melmelix.lab.fab.cancelled"), MUTED);
                asked = -1000L;
            });
        }
    }

    private void receiveCatalog(FabPayloads.FabCatalog p) {
        designs.clear();
        designs.addAll(p.designs());
        freeGantries.clear();
        freeGantries.addAll(p.free());
        // The Mk 44 state array is replaced as a whole, so its length can change between catalogs.
        mk44 = p.mk44();
    }

    /** True when any Mk 44 piece has a non-zero state. */
    private boolean mk44Shown() {
        // An empty array also counts as hidden.
        for (int v : mk44) if (v != 0) return true;
        return false;
    }

    private static String pieceName(int i) {
        // The index must be within Mark44Pieces.NAMES; callers pass loop indices or a clamped
        // pick.
        return tr("message.melmelix.r247eb.mark44.piece." + Mark44Pieces.NAMES[i]);
    }

    /** Translation key for a Mk 44 piece state. */
    private static String stateKey(int state) {
        return "gui.melmelix.r269.fab.mk44_state." + state;
    }

    /**
     * States 2, 3 and 4 get their own colours; any other state is muted.
     */
    private static int stateColour(int state) {
        return switch (state) {
            case 4 -> GOOD;
            case 2 -> 0xFFFFD27A;
            case 3 -> 0xFF000000 | EnergyTheme.bright();
            default -> MUTED;
        };
    }

    private void renderSuits(GuiGraphics g, int bx, int by, int bw, int bh,
            int accent, int bright, int mx, int my, float t, Player player) {
        int lx = bx + 4, ly = by + 4, lw = 92, lh = bh - 8;
        panel(g, lx, ly, lx + lw, ly + lh);
        // Stored for mouseScrolled, which has no other access to the layout.
        listX0 = lx; listY0 = ly; listX1 = lx + lw; listY1 = ly + lh;

        /* The Mk 44 group is placed before the first design above mark 44,
         * or at the end; it is left out while no piece has a state. */
        List<Object> rows = new ArrayList<>();
        boolean mk = mk44Shown();
        boolean placed = !mk;
        for (FabPayloads.DesignRow d : designs) {
            // A design with no mark is treated as mark 100000, so it counts as above 44. Marks 3,
            // 42, 46 and an unmarked design give rows 3, 42, Mk 44 group, 46, unmarked. With the
            // group hidden, placed starts true and it is never inserted.
            int m = d.mark() > 0 ? d.mark() : 100000;
            if (!placed && m > 44) {
                // The plain string marks the group's place in the mixed row list.
                rows.add("mk44");
                placed = true;
            }
            rows.add(d);
        }
        if (!placed) {
            rows.add("mk44");
        }

        int total = 0;
        for (Object r : rows) {
            // The group takes a 14px header plus 80px when open; each design row takes 21px.
            total += r instanceof String ? 14 + (mk44Open ? 80 : 0) : 21;
        }
        // Scroll is clamped each frame: 300px of rows in a 204px panel (200 usable) allows 0 to
        // 100.
        suitScroll = Mth.clamp(suitScroll, 0, Math.max(0, total - (lh - 4)));

        if (rows.isEmpty()) {
            int ey = ly + 4;
            for (var line : font().split(Component.translatable("gui.melmelix.r269.fab.none"), lw - 8)) {
                g.drawString(font(), line, lx + 4, ey, MUTED, false);
                ey += 10;
            }
        }

        // With no pick yet, the first row is chosen: its design id, or the first Mk 44 piece when
        // the group comes first.
        if (suitPick.isEmpty() && !rows.isEmpty()) {
            Object first = rows.get(0);
            suitPick = first instanceof FabPayloads.DesignRow d
                    ? d.design().toString() : "mk44:0";
        }

        // Rows that scroll past the panel edges are cut off by the scissor, and row() also clips
        // their hit areas.
        g.enableScissor(lx + 1, ly + 1, lx + lw - 1, ly + lh - 1);
        int y = ly + 2 - suitScroll;
        final int top = ly + 1, foot = ly + lh - 1;
        for (Object r : rows) {
            if (r instanceof FabPayloads.DesignRow d) {
                String id = d.design().toString();
                row(g, lx + 2, y, lw - 4, 20, top, foot, id.equals(suitPick),
                        d.name().isEmpty() ? tr("gui.melmelix.lab.fab.unnamed") : d.name(),
                        d.needsUpdate() ? tr("gui.melmelix.r269.fab.needs_update")
                                : d.mark() > 0 ? tr("gui.melmelix.r269.fab.builtin")
                                        : tr("gui.melmelix.r269.fab.design"),
                        d.needsUpdate() ? BAD : MUTED,
                        accent, mx, my, () -> suitPick = id);
                y += 21;
                continue;
            }

            /* The Mk 44 group header, with how many pieces are in state 4. */
            int up = 0;
            for (int v : mk44) {
                up += v == 4 ? 1 : 0;
            }
            boolean hover = mx >= lx + 2 && mx < lx + lw - 2
                    && my >= Math.max(y, top) && my < Math.min(y + 13, foot);
            MonitorStyle.dropdown(g, lx + 2, y, lw - 4, 13, tr("gui.melmelix.r269.fab.mk44"),
                    up + "/" + mk44.length, mk44Open, hover, suitPick.startsWith("mk44:"),
                    0, MonitorStyle.accent());
            // The header hit is added only while visible, trimmed to the part between top and
            // foot.
            if (y + 13 > top && y < foot) {
                hits.add(new Hit(lx + 2, Math.max(y, top), lw - 4,
                        Math.min(y + 13, foot) - Math.max(y, top), true, () -> mk44Open = !mk44Open));
            }
            y += 14;

            if (mk44Open) {
                for (int i = 0; i < mk44.length; i++) {
                    String id = "mk44:" + i;
                    row(g, lx + 8, y, lw - 10, 20, top, foot, id.equals(suitPick), pieceName(i),
                            tr(stateKey(mk44[i])), stateColour(mk44[i]), accent, mx, my,
                            () -> suitPick = id);
                    y += 20;
                }
            }
        }
        g.disableScissor();

        int vx = lx + lw + 4, vy = by + 4, vw = 84, vh = bh - 8;
        field(g, vx, vy, vw, vh);

        int px = vx + vw + 4, pw = bx + bw - 4 - px;
        panel(g, px, vy, px + pw, vy + vh);

        // The pick is matched against design ids as strings, the same form stored in suitPick.
        FabPayloads.DesignRow pickD = null;
        for (FabPayloads.DesignRow d : designs) {
            if (d.design().toString().equals(suitPick)) {
                pickD = d;
            }
        }
        // A Mk 44 pick is parsed back to an index and clamped into the current array; with an
        // empty array it clamps to 0 and the next check returns early.
        int piece = suitPick.startsWith("mk44:")
                ? Mth.clamp(Integer.parseInt(suitPick.substring(5)), 0, Math.max(0, mk44.length - 1))
                : -1;

        if (pickD == null && (piece < 0 || mk44.length == 0)) {
            textC(g, tr("gui.melmelix.lab.fab.pick"), vx + vw / 2, vy + vh / 2 - 4, vw - 8, bright);
            return;
        }

        int b1 = vy + vh - 28;
        int b2 = vy + vh - 14;
        int ty = vy + 4;
        /* The first free gantry, with its distance from this computer. */
        BlockPos at = freeGantries.isEmpty() ? null : freeGantries.get(0);
        String where = at == null ? tr("gui.melmelix.r269.fab.no_gantry", 12)
                : tr("gui.melmelix.r269.fab.gantry", (int) Math.round(Math.sqrt(at.distSqr(computer))));

        if (pickD != null) {
            // A throwaway FabBuild with done set to 0xFF feeds the preview for a design that is
            // not on any gantry.
            FabBuild b = new FabBuild();
            b.design = pickD.design();
            b.name = pickD.name();
            b.builtinMark = pickD.mark();
            b.done = 0xFF;
            preview.draw(g, FabLooks.design(pickD.design()), b, vx, vy + 10, vw, vh - 10, t * 1.2f, t);
            text(g, pickD.name(), vx + 3, vy + 3, vw - 6, bright);

            text(g, pickD.name().isEmpty() ? tr("gui.melmelix.lab.fab.unnamed") : pickD.name(),
                    px + 4, ty, pw - 8, INK);
            ty += 11;
            ty = para(g, tr("gui.melmelix.r269.fab.design_hint"), px + 4, ty, pw - 8, MUTED, b1 - 22);

            text(g, where, px + 4, b1 - 11, pw - 8,
                    at == null ? BAD : MUTED);
            // Starting needs a free gantry and a design that does not need an update.
            boolean can = at != null && !pickD.needsUpdate();
            UUID id = pickD.design();
            button(g, px + 4, b1, pw - 8, 12, tr("gui.melmelix.r269.fab.start"), can, sel(accent), mx, my, () -> {
                // Begins the design on the first free gantry, with -1 for the piece.
                PacketDistributor.sendToServer(new FabPayloads.FabBegin(computer, at, id, -1));
                status(tr("gui.melmelix.r269.fab.starting"), GOOD);
                asked = -1000L;
            });
            if (status.length() > 0 && System.currentTimeMillis() < statusUntil) {
                textC(g, status, px + pw / 2, b2 + 2, pw - 8, statusColour);
            }
            return;
        }

        int state = mk44[piece];
        /* The blueprint item, scaled up. */
        g.pose().pushPose();
        g.pose().translate(vx + vw / 2f - 24f, vy + vh / 2f - 24f, 0f);
        g.pose().scale(3f, 3f, 1f);
        g.renderItem(new net.minecraft.world.item.ItemStack(
                com.melmelix.ironman.hulkbuster.HulkbusterRegistry.MARK44_BLUEPRINT.get()), 0, 0);
        g.pose().popPose();
        text(g, pieceName(piece), vx + 3, vy + 3, vw - 6, bright);

        text(g, tr("gui.melmelix.r269.fab.mk44_piece", pieceName(piece)),
                px + 4, ty, pw - 8, INK);
        ty += 11;
        text(g, tr(stateKey(state)), px + 4, ty, pw - 8, stateColour(state));
        ty += 11;
        para(g, tr("gui.melmelix.r269.fab.mk44_hint." + state), px + 4, ty, pw - 8,
                MUTED, b1 - 22);

        // Only state 2 shows the gantry line and enables sending the piece up, and only when a
        // free gantry exists.
        boolean forged = state == 2;
        if (forged) {
            text(g, where, px + 4, b1 - 11, pw - 8,
                    at == null ? BAD : MUTED);
        }
        int p = piece;
        button(g, px + 4, b1, pw - 8, 12, tr("gui.melmelix.r269.fab.send_up"),
                forged && at != null, sel(accent), mx, my, () -> {
            // Sends NONE as the design together with the piece index.
            PacketDistributor.sendToServer(new FabPayloads.FabBegin(computer, at, NONE, p));
            status(tr("gui.melmelix.r269.fab.sending"), GOOD);
            asked = -1000L;
        });
        if (status.length() > 0 && System.currentTimeMillis() < statusUntil) {
            textC(g, status, px + pw / 2, b2 + 2, pw - 8, statusColour);
        }
    }

    /** One selectable list row, clipped to the list between top and foot. */
    private void row(GuiGraphics g, int x, int y, int w, int h, int top, int foot,
            boolean sel, String name, String sub, int subColour, int accent, int mx, int my,
            Runnable pick) {
        // Rows wholly above top or below foot draw nothing and register no hit.
        if (y + h <= top || y >= foot) {
            return;
        }
        boolean over = mx >= x && mx < x + w && my >= Math.max(y, top) && my < Math.min(y + h, foot);
        if (sel || over) {
            MonitorStyle.box(g, x, y, x + w, y + h,
                    sel ? 0xFF000000 | sel(accent) : HOVER,
                    sel ? 0xFF000000 | accent : MonitorStyle.border(MonitorStyle.accent()));
        }
        text(g, name, x + 4, y + 2, w - 8, 0xFFFFFFFF);
        text(g, sub, x + 4, y + 11, w - 8, sel ? TEXT : subColour);
        // The hit is trimmed to the visible part so a half-scrolled row cannot be clicked outside
        // the list.
        hits.add(new Hit(x, Math.max(y, top), w, Math.min(y + h, foot) - Math.max(y, top), true, pick));
    }

    /** Wrapped lines, stopping before the limit. @return the y it stopped at. */
    private static int para(GuiGraphics g, String s, int x, int y, int w, int colour, int limit) {
        // Lines are 9px apart, wrapped to at least 20px; drawing stops before a line would cross
        // limit.
        var lines = font().split(net.minecraft.network.chat.Component.literal(s), Math.max(20, w));
        for (var line : lines) {
            if (y + 9 > limit) {
                break;
            }
            g.drawString(font(), line, x, y, colour, false);
            y += 9;
        }
        return y;
    }

    /** Scrolls the suit list when the wheel is over it on the suits tab. */
    public boolean mouseScrolled(double mx, double my, double scrollY) {
        if (tab != 0 || mx < listX0 || mx >= listX1 || my < listY0 || my >= listY1) {
            return false;
        }
        // One 20px step per wheel notch in either direction; the next renderSuits clamps the
        // result.
        suitScroll -= (int) Math.signum(scrollY) * 20;
        return true;
    }

    private void partsPanel(GuiGraphics g, Entry gantry, FabBuild build, ClientLevel level,
            Player player, int px, int vy, int pw, int vh, boolean mine, int mx, int my) {
        List<SuitParts.Slot> slots = build.partList();
        int y = vy + 3;
        text(g, tr("gui.melmelix.lab.fab.parts", build.mountedCount(), build.partCount()),
                px + 4, y, pw - 8, INK);
        y += 11;

        int b1 = vy + vh - 28;
        int b2 = vy + vh - 14;

        /* Parts grouped by type, with mounted and total counts. */
        java.util.Map<SuitParts.Type, int[]> rows = new java.util.LinkedHashMap<>();
        for (int i = 0; i < slots.size(); i++) {
            int[] c = rows.computeIfAbsent(slots.get(i).type(), k -> new int[2]);
            c[0] += build.partMounted(i) ? 1 : 0;
            c[1]++;
        }
        // Row height stays between 8 and 11px: 60px free for 4 types gives 15, capped to 11.
        int rowH = Math.max(8, Math.min(11, (b1 - 22 - y) / Math.max(1, rows.size())));
        for (var e : rows.entrySet()) {
            int[] c = e.getValue();
            boolean on = c[0] >= c[1];
            // A type other than exoskeleton is open only once the frame is on.
            boolean open = e.getKey() == SuitParts.Type.EXOSKELETON || build.frameOn();
            int face = on ? 0x3E8E55 : open ? 0x4A5566 : 0x2A2E34;
            MonitorStyle.box(g, px + 4, y, px + pw - 4, y + rowH - 1, 0xFF000000 | MonitorStyle.mix(0x0D1218, face, 0.5f), 0xFF000000 | MonitorStyle.mix(0x30363E, face, 0.9f));
            String label = (on ? "✔ " : "") + tr(e.getKey().nameKey());
            text(g, label, px + 7, y + (rowH - 9) / 2, pw - 40, 0xFFFFFFFF);
            String n = c[0] + "/" + c[1];
            text(g, n, px + pw - 7 - font().width(n), y + (rowH - 9) / 2, 30, 0xFFFFFFFF);
            y += rowH;
        }

        /* The next step, as a line of text. */
        long now = level.getGameTime();
        // Next step: mount the exoskeleton, mount the rest, calibrate, or step in. Once 220 ticks
        // have passed since calAt while still not ready, the line reads stowing instead of
        // calibrating.
        String next = !build.frameOn() ? tr("gui.melmelix.lab.fab.parts_exo")
                : !build.allMounted() ? tr("gui.melmelix.lab.fab.parts_hint")
                : !build.ready(now)
                ? tr(build.calAt >= 0L && now >= build.calAt + 220L
                ? "gui.melmelix.lab.fab.parts_stowing"
                : "gui.melmelix.lab.fab.parts_calibrating")
                : tr("gui.melmelix.lab.fab.step_in");
        // Starts just under the rows but no lower than 20px above the button row, and stops once a
        // line would reach it.
        int ny = Math.min(y + 2, b1 - 20);
        for (var line : font().split(Component.literal(next), pw - 8)) {
            if (ny > b1 - 2) {
                break;
            }
            g.drawString(font(), line, px + 4, ny, build.allMounted() ? GOOD : INK, false);
            ny += 9;
        }

        BlockPos at = gantry.pos();

        // Bottom row priority: not yours, a live status, then the creative fill button while parts
        // are missing.
        if (!mine) {
            textC(g, tr("gui.melmelix.lab.fab.not_yours"), px + pw / 2, b2 + 2, pw - 8, BAD);
        } else if (System.currentTimeMillis() < statusUntil && !status.isEmpty()) {
            text(g, status, px + 4, b2 + 2, pw - 52, statusColour);
        } else if (player.getAbilities().instabuild && !build.allMounted()) {
            button(g, px + 4, b2, pw - 52, 12, tr("gui.melmelix.lab.fab.parts_fill"),
                    true, GREEN, mx, my, () -> {
                // The fill button reuses action code 1 with a zero argument.
                PacketDistributor.sendToServer(new FabPayloads.FabAction(computer, at, 1, 0));
                asked = -1000L;
            });
        }
        if ((mine || player.hasPermissions(2)) && !build.suitingUp()) {
            button(g, px + pw - 44, b2, 40, 12, tr("gui.melmelix.lab.fab.cancel"), true,
                    RED, mx, my, () -> {
                PacketDistributor.sendToServer(new FabPayloads.FabAction(computer, at, 2, 0));
                status(tr("gui.melmelix.lab.fab.cancelled"), MUTED);
                asked = -1000L;
            });
        }
    }

    /**
     * Returns null when the selected gantry and slot are no longer in the list.
     */
    private SuitRepair.Entry pickedRepair() {
        for (SuitRepair.Entry e : repairs) {
            if (e.gantry().equals(repairGantry) && e.slot() == repairSlot) {
                return e;
            }
        }
        return null;
    }

    private void renderRepair(GuiGraphics g, int bx, int by, int bw, int bh,
            int lx, int ly, int lw, int lh, int accent, int bright, int mx, int my, float t,
            LocalPlayer player) {
        ItemStack reactor = SuitRepair.reactor(player);
        SuitRepair.Entry pick = pickedRepair();
        // A reactor selection is dropped once the player no longer wears one.
        if (repairReactor && reactor.isEmpty()) {
            repairReactor = false;
        }
        // With nothing valid selected, the first suit awaiting repair is chosen, or the reactor
        // when there are no suits.
        if (pick == null && !repairReactor) {
            if (!repairs.isEmpty()) {
                pick = repairs.get(0);
                repairGantry = pick.gantry();
                repairSlot = pick.slot();
            } else if (!reactor.isEmpty()) {
                repairReactor = true;
            }
        }
        // The reactor selection overrides any suit match.
        if (repairReactor) {
            pick = null;
        }

        int ey = ly + 4;
        if (repairs.isEmpty() && reactor.isEmpty()) {
            for (var line : font().split(Component.translatable("gui.melmelix.lab.fab.repair_none"), lw - 8)) {
                g.drawString(font(), line, lx + 4, ey, MUTED, false);
                ey += 10;
            }
        }
        /* The worn reactor is listed first. */
        if (!reactor.isEmpty() && ey + 24 <= ly + lh) {
            boolean sel = repairReactor;
            boolean over = mx >= lx + 2 && mx < lx + lw - 2 && my >= ey && my < ey + 24;
            g.fill(lx + 2, ey, lx + lw - 2, ey + 24,
                    sel ? 0xFF000000 | sel(accent) : over ? HOVER : PANEL_LIGHT);
            hits.add(new Hit(lx + 2, ey, lw - 4, 24, true, () -> repairReactor = true));
            text(g, tr("gui.melmelix.lab.fab.reactor"), lx + 5, ey + 3, lw - 10, 0xFFFFFFFF);
            // Charge is the remaining durability in percent: 25 damage out of 100 shows 75.
            // Math.max keeps an item with no max damage from dividing by zero.
            int charge = 100 - Math.round(100f * reactor.getDamageValue()
                    / Math.max(1, reactor.getMaxDamage()));
            text(g, tr("gui.melmelix.lab.fab.charge", charge), lx + 5, ey + 13, lw - 10, MUTED);
            ey += 26;
        }
        for (SuitRepair.Entry e : repairs) {
            if (ey + 24 > ly + lh) {
                break;
            }
            boolean sel = !repairReactor && e == pick;
            boolean over = mx >= lx + 2 && mx < lx + lw - 2 && my >= ey && my < ey + 24;
            g.fill(lx + 2, ey, lx + lw - 2, ey + 24,
                    sel ? 0xFF000000 | sel(accent) : over ? HOVER : PANEL_LIGHT);
            if (sel) {
                g.fill(lx + 2, ey, lx + 4, ey + 24, 0xFF000000 | accent);
            }
            BlockPos at = e.gantry();
            int slot = e.slot();
            // Picking a different suit resets the refit choice; re-clicking the same suit keeps
            // it.
            hits.add(new Hit(lx + 2, ey, lw - 4, 24, true, () -> {
                repairReactor = false;
                /* Picking a different suit resets the refit choice. */
                if (!at.equals(repairGantry) || slot != repairSlot) {
                    refitPick = 0;
                    refitMode = false;
                }
                repairGantry = at;
                repairSlot = slot;
            }));
            text(g, e.name().isEmpty() ? tr("gui.melmelix.lab.fab.unnamed") : e.name(),
                    lx + 5, ey + 3, lw - 10, 0xFFFFFFFF);
            text(g, e.broken() ? tr("gui.melmelix.lab.fab.broken")
                            : e.needsRepair() ? tr("gui.melmelix.lab.fab.worn", e.wear())
                                    : tr("gui.melmelix.lab.fab.refit_ready"),
                    lx + 5, ey + 13, lw - 10,
                    e.broken() ? 0xFFE05A4A : e.needsRepair() ? MUTED : GOOD);
            ey += 26;
        }

        int vx = lx + lw + 4, vy = by + 4, vw = 96, vh = bh - 8;
        field(g, vx, vy, vw, vh);
        int px = vx + vw + 4, pw = bx + bw - 4 - px;
        panel(g, px, vy, px + pw, vy + vh);

        String title, sub;
        List<ItemCost> cost;
        String action;
        Runnable send;
        boolean has;

        if (repairReactor) {
            g.pose().pushPose();
            /* The reactor item, scaled up. */
            g.pose().translate(vx + vw / 2f - 24f, vy + vh / 2f - 24f, 0f);
            g.pose().scale(3f, 3f, 1f);
            g.renderItem(reactor, 0, 0);
            g.pose().popPose();
            title = tr("gui.melmelix.lab.fab.reactor");
            sub = tr("gui.melmelix.lab.fab.charge",
                    100 - Math.round(100f * reactor.getDamageValue() / Math.max(1, reactor.getMaxDamage())));
            // Recharging costs palladium pieces, in the amount SuitRepair.reactorCost gives for
            // this reactor.
            cost = List.of(ItemCost.of("melmelix:palladium_piece",
                    SuitRepair.reactorCost(reactor)));
            action = tr("gui.melmelix.lab.fab.recharge");
            // Sends action code 4 with the computer position in both position fields.
            send = () -> PacketDistributor.sendToServer(
                    new FabPayloads.FabAction(computer, computer, 4, 0));
            has = true;
        } else {
            if (pick == null) {
                textC(g, tr("gui.melmelix.lab.fab.repair_pick"), vx + vw / 2, vy + vh / 2 - 4, vw - 8, bright);
                return;
            }
            // A throwaway FabBuild so the preview can draw the suit, or the refit it would become.
            FabBuild b = new FabBuild();
            b.design = pick.design();
            b.name = pick.name();
            b.builtinMark = pick.mark();
            b.done = 0xFF;

            /* Refit only when options exist; a suit that needs no repair opens on refit. */
            boolean canRefit = !pick.refits().isEmpty();
            if (!canRefit) {
                refitMode = false;
            } else if (!pick.needsRepair()) {
                refitMode = true;
            }

            /* In refit mode the preview shows the chosen refit design. */
            UUID shown = refitMode
                    ? pick.refits().get(Math.floorMod(refitPick, pick.refits().size())).design()
                    : pick.design();
            b.design = shown;
            preview.draw(g, FabLooks.design(shown), b, vx, vy + 10, vw, vh - 10, t * 1.2f, t);
            text(g, pick.name(), vx + 3, vy + 3, vw - 6, bright);

            title = pick.name().isEmpty() ? tr("gui.melmelix.lab.fab.unnamed") : pick.name();
            sub = pick.broken() ? tr("gui.melmelix.lab.fab.broken")
                    : tr("gui.melmelix.lab.fab.worn", pick.wear());
            BlockPos at = pick.gantry();
            int slot = pick.slot();
            if (refitMode) {
                // Stores the wrapped value so the arrows keep counting from a valid index.
                refitPick = Math.floorMod(refitPick, pick.refits().size());
                SuitRefit.Option o = pick.refits().get(refitPick);
                sub = tr("gui.melmelix.lab.fab.refit_to", o.name());
                cost = o.cost();
                action = tr("gui.melmelix.lab.fab.refit");
                // The chosen option is captured so the click sends the design that was shown.
                send = () -> PacketDistributor.sendToServer(
                        new FabPayloads.RefitAction(computer, at, slot, o.design()));
            } else {
                cost = pick.cost();
                action = tr("gui.melmelix.lab.fab.repair");
                send = () -> PacketDistributor.sendToServer(
                        new FabPayloads.FabAction(computer, at, 3, slot));
            }
            has = true;
        }

        int y = vy + 3;
        // True only for a suit in refit mode, never for the reactor.
        boolean refitView = !repairReactor && pick != null && refitMode;
        /* Repair/refit switch, only when refit options exist. */
        if (!repairReactor && pick != null && !pick.refits().isEmpty()) {
            int bw2 = 34;
            SuitRepair.Entry p0 = pick;
            // The repair toggle is enabled only when the suit needs repair.
            button(g, px + pw - 4 - 2 * bw2 - 2, y, bw2, 10, tr("gui.melmelix.lab.fab.repair"),
                    pick.needsRepair(), refitView ? 0x5A6472 : sel(accent), mx, my,
                    () -> refitMode = false);
            button(g, px + pw - 4 - bw2, y, bw2, 10, tr("gui.melmelix.lab.fab.refit"),
                    true, refitView ? sel(accent) : 0x5A6472, mx, my, () -> refitMode = true);
            text(g, title, px + 4, y + 1, pw - 12 - 2 * bw2 - 2, INK);
            if (refitView && p0.refits().size() > 1) {
                // The arrows change refitPick without bounds; the next frame wraps it.
                button(g, px + 4, y + 11, 10, 10, "<", true, 0x5A6472, mx, my, () -> refitPick--);
                button(g, px + pw - 14, y + 11, 10, 10, ">", true, 0x5A6472, mx, my, () -> refitPick++);
            }
        } else {
            text(g, title, px + 4, y, pw - 8, INK);
        }
        y += 12;
        // With arrows, the subtitle is inset 12px on each side so it sits between them.
        boolean arrows = refitView && pick.refits().size() > 1;
        text(g, sub, px + 4 + (arrows ? 12 : 0), y, pw - 8 - (arrows ? 24 : 0),
                repairReactor ? MUTED
                : refitView ? 0xFF000000 | bright
                : pick.broken() ? BAD : MUTED);
        y += 12;

        if (refitView) {
            // Number of upgrades for the chosen option, shown as the refit cost line.
            int ups = pick.refits().get(Math.floorMod(refitPick, pick.refits().size())).upgrades();
            text(g, tr("gui.melmelix.lab.fab.refit_cost", ups), px + 4, y, pw - 8, MUTED);
        } else {
            text(g, tr("gui.melmelix.lab.fab.repair_cost"), px + 4, y, pw - 8, MUTED);
        }
        y += 10;
        boolean all = true;
        int perRow = Math.max(1, (pw - 8) / 18);
        int n = 0;
        for (ItemCost ic : cost) {
            net.minecraft.world.item.Item item = ic.item();
            if (item == net.minecraft.world.item.Items.AIR) {
                continue;
            }
            int cx = px + 4 + (n % perRow) * 18, cy = y + (n / perRow) * 22;
            int have = FabCosts.have(player.getInventory(), item);
            // Repair compares the full count against the inventory, with no paid-in amounts as in
            // the build view.
            boolean ok = have >= ic.count();
            all &= ok;
            // Cells that would run into the buttons are still counted and still affect all.
            if (cy + 22 > vy + vh - 30) {
                /* Cells that would run into the buttons are counted but not drawn. */
                n++;
                continue;
            }
            g.renderItem(new net.minecraft.world.item.ItemStack(item), cx, cy);
            g.pose().pushPose();
            g.pose().translate(cx, cy + 16, 0);
            g.pose().scale(0.5f, 0.5f, 1f);
            text(g, Math.min(have, 999) + "/" + ic.count(), 0, 0, 34, ok ? GOOD : BAD);
            g.pose().popPose();
            drawnItems.add(new Object[]{cx, cy, item});
            n++;
        }

        int b1 = vy + vh - 28;
        int b2 = vy + vh - 14;
        boolean creative = player.getAbilities().instabuild;
        // Acting needs every item at hand, or creative mode.
        boolean can = has && (all || creative);
        // The selected send runs first, then a status line, then the throttle reset so the next
        // frame requests a new list.
        button(g, px + 4, b1, pw - 8, 12, action, can, sel(accent), mx, my, () -> {
            send.run();
            status(tr(refitView ? "gui.melmelix.lab.fab.refitting"
                    : "gui.melmelix.lab.fab.repairing"), GOOD);
            asked = -1000L;
        });
        if (System.currentTimeMillis() < statusUntil && !status.isEmpty()) {
            textC(g, status, px + pw / 2, b2 + 2, pw - 8, statusColour);
        } else if (!all && !creative) {
            textC(g, tr("gui.melmelix.lab.fab.missing"), px + pw / 2, b2 + 2, pw - 8, BAD);
        }
    }

    /** Tooltips for the item cells drawn this frame. */
    public void tooltips(GuiGraphics g, int mx, int my) {
        for (Object[] d : drawnItems) {
            int x = (int) d[0], y = (int) d[1];
            if (mx < x || mx >= x + 16 || my < y || my >= y + 16) {
                continue;
            }
            if (d[2] instanceof List<?> lines) {
                List<net.minecraft.network.chat.Component> list = new ArrayList<>();
                for (Object o : lines) {
                    list.add((net.minecraft.network.chat.Component) o);
                }
                g.renderComponentTooltip(font(), list, mx, my);
            } else {
                g.renderTooltip(font(), new net.minecraft.world.item.ItemStack((net.minecraft.world.item.Item) d[2]), mx, my);
            }
            return;
        }
    }

    /**
     * Only the left button acts. Hits are searched from last to first so later-drawn regions on
     * top win; a disabled hit still returns true, blocking what lies under it, but plays no sound
     * and runs nothing.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0) {
            return false;
        }
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.over(mx, my)) {
                if (h.enabled()) {
                    Minecraft.getInstance().getSoundManager().play(
                            net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                                    net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f));
                    h.action().run();
                }
                return true;
            }
        }
        return false;
    }

    /** 32px app icon: a suit on a rail under a gantry arm. */
    public static void drawIcon(GuiGraphics g, int ix, int iy, int ticks) {
        g.fill(ix, iy, ix + 32, iy + 32, 0xFF1F3550);
        g.fill(ix, iy, ix + 32, iy + 1, SEL);
        /* The rail. */
        g.fill(ix + 6, iy + 27, ix + 26, iy + 30, 0xFF3A3F46);
        g.fill(ix + 6, iy + 27, ix + 26, iy + 28, 0xFFE3B21C);
        /* The suit standing on it: head, body, legs, arms. */
        int s = 0xFFC8D4E0;
        g.fill(ix + 13, iy + 7, ix + 19, iy + 13, s);
        g.fill(ix + 12, iy + 13, ix + 20, iy + 21, s);
        g.fill(ix + 13, iy + 21, ix + 15, iy + 27, s);
        g.fill(ix + 17, iy + 21, ix + 19, iy + 27, s);
        g.fill(ix + 9, iy + 13, ix + 12, iy + 20, s);
        g.fill(ix + 20, iy + 13, ix + 23, iy + 20, s);
        /* Pulsing chest light. */
        float k = 0.5f + 0.5f * Mth.sin(ticks * 0.15f);
        g.fill(ix + 15, iy + 15, ix + 17, iy + 17, 0xFF000000 | mix(BLUE, 0xBFE6FF, k));
        /* The gantry arm, with a part sliding out of it. */
        int slide = (ticks / 2) % 12;
        g.fill(ix + 27, iy + 3, ix + 30, iy + 14, 0xFFE3B21C);
        g.fill(ix + 22, iy + 3, ix + 30, iy + 6, 0xFFE3B21C);
        g.fill(ix + 20 + Math.max(0, 6 - slide / 2), iy + 6,
                ix + 23 + Math.max(0, 6 - slide / 2), iy + 9, 0xFF3A3F46);
        g.fill(ix + 20 + Math.max(0, 6 - slide / 2), iy + 9,
                ix + 22 + Math.max(0, 6 - slide / 2), iy + 13 + slide / 3, 0xFFC8423A);
    }
}
