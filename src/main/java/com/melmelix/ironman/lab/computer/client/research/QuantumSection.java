package com.melmelix.ironman.lab.computer.client.research;

import com.melmelix.quantum.QuantumRegistry;
import com.melmelix.quantum.belt.BeltNetwork;
import com.melmelix.quantum.trap.TrapRegistry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client's view of the Lab's quantum app, shown as a tab of the Research section: the computer's state
 * is cached here from the server's answers, actions are sent to the computer, and the brief and guide pages
 * are painted from translation keys.
 */
public final class QuantumSection {
    private static final String G = "gui.melmelix.quantum_app.guide.";
    private static final String B = "gui.melmelix.quantum_app.brief.";

    private QuantumSection() {
    }

    /* --- The guide's page ids, in step order. --- */
    static final String[] PAGES =
        {"build", "head", "tanks", "accelerator", "hose", "run"};
    private static final int TEXT = 0xFF1E2228;
    private static final int MUTED = 0xFF6B7480;
    private static final int RED = 0xFFC8302E;
    private static final int BLUE = 0xFF2F6FD8;
    private static BeltNetwork.AppState last;
    /**
     * Starting at -1000 lets the very first ask go through at once.
     */
    private static long asked = -1000; // game time of the last ask (anti-spam: at most one per second)
    static boolean briefPendingSeen; // set once a state with the brief still pending arrives

    static {
        // Cache every state the server answers with.
        BeltNetwork.clientState = state -> {
            last = state;
            // A brief value of 2 means the brief is still pending; once seen, the flag is never
            // cleared here.
            if (state.brief() == 2) {
                briefPendingSeen = true;
            }
        };
    }

    /** Loads the class so the static block installs the state handler before any packet can land. */
    public static void init() {
    }

    /** Ask {@code computer} for its state (throttled to one ask per second). */
    public static void ask(BlockPos computer) {
        if (computer == null || Minecraft.getInstance().level == null) {
            return;
        }
        long now = Minecraft.getInstance().level.getGameTime();
        // The gap must be over 20 ticks, about one second. The "now < asked" test resends when the
        // game time goes backwards, such as after a world change.
        if (now - asked > 20 || now < asked) {
            asked = now;
            PacketDistributor.sendToServer(new BeltNetwork.AppAction(computer, 0));
        }
    }

    /** The cached state for {@code computer}, or null if it has not answered yet (or for another machine). */
    public static BeltNetwork.AppState state(BlockPos computer) {
        // Only one state is cached, so asking about a different computer returns null until that
        // one answers.
        return last != null && computer != null && last.pos().equals(computer) ? last : null;
    }

    /** Send an action to {@code computer}. */
    public static void send(BlockPos computer, int action) {
        if (computer == null) {
            return;
        }
        PacketDistributor.sendToServer(new BeltNetwork.AppAction(computer, action));
    }

    /** Marks the cached state as printing right away, before the server's answer arrives. */
    public static void printingNow() {
        if (last != null) {
            // A local optimistic copy; the next server answer overwrites it.
            last = new BeltNetwork.AppState(last.pos(), last.unlocked(), true, last.powered(), last.brief());
        }
    }

    /* --- Painting, shared across the tab so every step reads the same way. --- */
    private static Font font() {
        return Minecraft.getInstance().font;
    }

    /** Wrapped body text constrained to {@code avail} pixels tall — shrinking down to a minimum scale before
     * any line is cut. */
    static void fitText(GuiGraphics g, Component text, int x, int y, int w, int avail, int colour) {
        Font font = font();
        float sc = 1F;
        List<FormattedCharSequence> lines = font.split(text, w);
        // Shrinks in 0.05 steps down to about 0.55 while the wrapped lines at 10 px each overflow.
        // Each step re-wraps to the wider unscaled width w/sc, so fewer lines are needed.
        while (lines.size() * 10 * sc > avail && sc > 0.55F) {
            sc -= 0.05F;
            lines = font.split(text, (int) (w / sc));
        }
        g.pose().pushPose();
        try {
            g.pose().translate(x, y, 0);
            g.pose().scale(sc, sc, 1);
            int ly = 0;
            for (FormattedCharSequence line : lines) {
                // Stops at the first line whose scaled bottom would pass avail by more than 4 px,
                // allowing a small overhang.
                if ((ly + 9) * sc > avail + 4) {
                    break;
                }
                g.drawString(font, line, 0, ly, colour, false);
                ly += 10;
            }
        } finally {
            g.pose().popPose();
        }
    }

    static int briefPage(GuiGraphics g, int page, int x, int y, int w, int avail) {
        Font font = font();
        // Fixed at six pages, independent of PAGES, so the brief's length must match its
        // translation keys.
        int pages = 6;
        page = Mth.clamp(page, 0, pages - 1);
        g.drawString(font, Component.translatable(B + "page", page + 1, pages), x, y, MUTED, false);
        g.fill(x, y + 10, x + w, y + 11, RED);
        fitText(g, Component.translatable(B + (page + 1)), x, y + 14, w, avail - 14, TEXT);
        // Always returns y + avail, whatever the text took, so the layout below does not move.
        return y + avail;
    }

    /** The item icons shown on a guide page. */
    static ItemStack[] icons(int page) {
        // The case order must follow PAGES; any index past 4 gets the RUN icons.
        return switch (page) {
            case 0 -> new ItemStack[] // BUILD
            {
                    new ItemStack(Items.IRON_BLOCK), new ItemStack(Items.GLASS), new ItemStack(Items.COPPER_BLOCK),
                    new ItemStack(Items.PACKED_ICE), new ItemStack(Items.IRON_BARS) };
            case 1 -> new ItemStack[] // HEAD
            { new ItemStack(Items.PACKED_ICE), new ItemStack(Items.IRON_BLOCK), new ItemStack(Items.COPPER_INGOT, 32),
                    new ItemStack(Items.REDSTONE, 16) };
            case 2 -> new ItemStack[] // TANKS
            { new ItemStack(Items.GLASS), new ItemStack(Items.IRON_BLOCK),
                    new ItemStack(QuantumRegistry.EMPTY_VIAL.get()) };
            case 3 -> new ItemStack[] // ACCELERATOR
            { new ItemStack(Items.COPPER_INGOT, 64), new ItemStack(Items.AMETHYST_SHARD) };
            case 4 -> new ItemStack[] // HOSE
            {
                    new ItemStack(TrapRegistry.VACUUM_TUBING.get()) };
            default -> new ItemStack[] // RUN
            { new ItemStack(QuantumRegistry.MOLECULAR_MATRIX.get()), new ItemStack(QuantumRegistry.EMPTY_VIAL.get()) };
        };
    }

    /**
     * Paint one step ({@code avail} px tall) and report every icon tile {@code {x, y, stack}} for hover
     * tooltips. Returns the y past it.
     */
    static int guidePage(GuiGraphics g, int page, int x, int y, int w, int avail, List<Object[]> items) {
        Font font = font();
        page = Mth.clamp(page, 0, PAGES.length - 1);
        String key = G + PAGES[page];
        g.drawString(font, Component.translatable(G + "step", page + 1, PAGES.length), x, y, MUTED, false);
        // The third step, "tanks", gets a red rule and the other steps blue.
        g.fill(x, y + 10, x + w, y + 11, page == 2 ? RED : BLUE);
        g.drawString(font, Component.translatable(key), x, y + 14, TEXT, false);
        int ix = x;
        int iy = y + 25;
        for (ItemStack st : icons(page)) {
            // Icons that would pass the right edge are skipped and get no tooltip entry.
            if (ix + 16 > x + w) {
                break;
            }
            g.renderFakeItem(st, ix, iy);
            g.renderItemDecorations(font, st, ix, iy);
            // The tile position and the actual stack, so the mouse pass can draw the hover tooltip.
            items.add(new Object[] { ix, iy, st });
            ix += 18;
        }
        // The body starts 19 px below the icon row, and the space those rows used is taken off
        // avail.
        fitText(g, Component.translatable(key + ".text"), x, iy + 19, w, avail - (iy + 19 - y), 0xFF3A424C);
        return y + avail;
    }
}
