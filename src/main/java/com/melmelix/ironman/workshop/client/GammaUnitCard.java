/*
 * Draws a lab-computer card listing the gamma unit's ingredients against what the player carries,
 * with a print button, and keeps its state in step with the server. Each render() calls poll(),
 * which makes this instance the static current card and sends a state request when more than 20
 * game ticks have passed. receive() writes a reply into current only if its position matches.
 * render() rebuilds the item hit list and the button rect every frame, and tooltips() and
 * mouseClicked() read them, so both act on the last render's layout.
 */
package com.melmelix.ironman.workshop.client;

import com.melmelix.gamma.materials.GammaMaterials;
import com.melmelix.ironman.lab.computer.LabDesktop;
import com.melmelix.ironman.workshop.GammaUnitBlueprint;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.quantum.belt.BeltBench;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Gamma containment unit card on the lab computer: shows the ingredients, what the
 * player carries, and a print button. Its state is polled from the server.
 */
public final class GammaUnitCard {
    private static final int PANEL = 0xFF20232A;
    private static final int CARD = 0xFF2A2E36;
    private static final int TEXT = 0xFFE4E7EC;
    private static final int MUTED = 0xFF9AA4B0;
    private static final int GOOD = 0xFF4FBF6A;
    private static final int BAD = 0xFFD0503C;
    private static final int GREEN = 0xFF5CC02E;
    private static final int GREEN_HI = 0xFF7EE04A;

    private final BlockPos computer;
    /**
     * Cleared and refilled by every render. Each entry holds the icon's screen x and y as Integers
     * and its stack, which tooltips() hit-tests.
     */
    private final List<Object[]> items = new ArrayList<>(); // {x, y, ItemStack}
    // The print button's rect from the last render; null while the button is disabled.
    private int[] printRect;
    /**
     * printing, powered, received and flags are written only by receive(), except that a click
     * also sets printing locally.
     */
    private boolean printing;
    private boolean powered;
    private boolean received;
    /**
     * Bit 1 gates shown(). Other bits are stored but not read here.
     */
    private int flags;
    /**
     * The start value makes the first poll fire at once: with game time 0, 0 - (-1000) = 1000,
     * which is more than 20.
     */
    private long asked = -1000L;

    /**
     * The card polled most recently. Because it is a single static field, only one card at a time
     * can take server replies.
     */
    private static GammaUnitCard current;

    public GammaUnitCard(BlockPos computer) {
        this.computer = computer;
    }

    /** Server reply; dropped unless it answers the card on screen. */
    public static void receive(GammaUnitBlueprint.AppState state) {
        // Replies are matched by computer position, so a state for another computer leaves the
        // card unchanged.
        if (current != null && current.computer.equals(state.pos())) {
            current.flags = state.flags();
            current.printing = state.printing();
            current.powered = state.powered();
            current.received = true;
        }
    }

    private void send(int action) {
        PacketDistributor.sendToServer(new GammaUnitBlueprint.AppAction(computer, action));
    }

    /** Render-time servicing: marks this card current and asks for state at most once a second. */
    public void poll() {
        current = this;
        long now = Minecraft.getInstance().level == null
                ? 0 : Minecraft.getInstance().level.getGameTime();
        // The now < asked case covers game time going backwards, such as moving to another level
        // or level being null. For example, asked 5000 and now 100 resends at once instead of
        // waiting.
        if (now - asked > 20 || now < asked) {
            asked = now;
            send(0);
        }
    }

    /** Shown only once the server has answered and flag bit 1 is set. */
    public boolean shown() {
        return received && (flags & 1) != 0;
    }

    public void render(GuiGraphics g, int bx, int by, int bw, int bh, int mx, int my, float t) {
        poll();
        // Items and the button rect are reset here so that tooltips and clicks never act on a
        // layout this frame did not draw. printRect is set again only if the button ends up
        // enabled.
        items.clear();
        printRect = null;
        Font f = Minecraft.getInstance().font;

        g.fill(bx, by, bx + bw, by + bh, PANEL);
        g.drawString(f, f.plainSubstrByWidth(
                Component.translatable("gui.melmelix.gamma_app.title").getString(), bw - 12),
                bx + 6, by + 5, TEXT, false);
        g.fill(bx + 6, by + 15, bx + bw - 6, by + 16, GREEN);

        int x = bx + 6, y = by + 20, w = bw - 12, h = bh - 24;
        g.fill(x, y, x + w, y + h, CARD);
        g.fill(x, y, x + w, y + 1, GREEN);

        PoseStack pose = g.pose();
        pose.pushPose();
        // The icon bobs by up to one pixel, following sin(t * 0.08).
        pose.translate(x + w - 22, y + 4 + Mth.sin(t * 0.08F), 0);
        g.renderItem(new ItemStack(GammaMaterials.GAMMA_CONTAINMENT_UNIT_EMPTY.get()), 0, 0);
        pose.popPose();

        int textW = w - 30;
        g.drawString(f, f.plainSubstrByWidth(Component.translatable(
                "item.melmelix.gamma_containment_unit_empty").getString(), textW),
                x + 4, y + 4, TEXT, false);
        int ly = y + 14;
        for (var line : f.split(Component.translatable("gui.melmelix.gamma_app.sub"), textW)) {
            // This allows at most three subtitle lines: they are drawn at y+14, y+23 and y+32, and
            // the next line at y+41 breaks the loop.
            if (ly > y + 32) break;
            g.drawString(f, line, x + 4, ly, MUTED, false);
            ly += 9;
        }

        // The ingredient grid starts below the subtitle, but never higher than y+26.
        int top = Math.max(ly + 3, y + 26);
        Item[] need0 = BeltBench.Kind.GAMMA.need();
        int[] counts0 = BeltBench.Kind.GAMMA.counts();
        // The belt bench's gamma ingredients plus four copper wiring.
        Item[] need = Arrays.copyOf(need0, need0.length + 1);
        // Arrays.copyOf returns new arrays, so the extra slot never touches the arrays returned by
        // BeltBench.
        int[] counts = Arrays.copyOf(counts0, counts0.length + 1);
        need[need0.length] = Workshop.COPPER_WIRING.get();
        counts[counts0.length] = 4;

        LocalPlayer player = Minecraft.getInstance().player;
        // The layout uses two columns when each can be at least 52 px wide, and otherwise one. For
        // example, w = 120 gives 112 / 52 = 2 columns, and w = 90 gives 1.
        int cols = Math.max(1, Math.min(2, (w - 8) / 52));
        // The row count is the ceiling of entries divided by columns, and entries fill column by
        // column. For example, 5 entries in 2 columns give 3 rows, and entry 3 lands in column 1,
        // row 0.
        int rows = (need.length + cols - 1) / cols;
        int colW = (w - 8) / cols;
        for (int i = 0; i < need.length; i++) {
            int cx = x + 4 + (i / rows) * colW;
            int cy = top + (i % rows) * 17;
            // Rows that would reach the hint and button area in the bottom 46 px are skipped.
            // Skipped entries also get no tooltip entry.
            if (cy > y + h - 46) continue;
            int have = player == null ? 0 : LabDesktop.have(player.getInventory(), need[i]);
            ItemStack s = new ItemStack(need[i]);
            g.renderFakeItem(s, cx, cy);
            items.add(new Object[]{cx, cy, s});
            // The carried count is capped at 999 for display. The text is green once the player
            // has at least the required count.
            g.drawString(f, Math.min(have, 999) + "/" + counts[i], cx + 18, cy + 4,
                    have >= counts[i] ? GOOD : BAD, false);
        }

        // Location hint above the print button.
        int pbw = w - 8, pbh = 14;
        int pbx = x + 4, pby = y + h - 18;
        Component where = Component.translatable("gui.melmelix.gamma_app.where");
        // The hint is placed so that it ends 2 px above the button, but it never starts above the
        // grid top.
        int wy = pby - 2 - f.wordWrapHeight(where, w - 8);
        g.drawWordWrap(f, where, x + 4, Math.max(wy, top), w - 8, 0xFF707A86);

        // The button works only with power and when no print is running.
        boolean enabled = !printing && powered;
        boolean hover = mx >= pbx && mx < pbx + pbw && my >= pby && my < pby + pbh;
        g.fill(pbx, pby, pbx + pbw, pby + pbh,
                !enabled ? 0xFF3A3D44 : (hover ? GREEN_HI : GREEN));
        // The printing label takes priority over the no-power label.
        Component label = Component.translatable(printing
                ? "gui.melmelix.gamma_app.printing"
                : (powered ? "gui.melmelix.gamma_app.print"
                        : "gui.melmelix.gamma_app.no_power"));
        String ls = f.plainSubstrByWidth(label.getString(), pbw - 4);
        // The label is centred horizontally after being cut to fit the button width.
        g.drawString(f, ls, pbx + pbw / 2 - f.width(ls) / 2, pby + 3,
                enabled ? 0xFF10200A : MUTED, false);
        if (enabled) {
            printRect = new int[]{pbx, pby, pbw, pbh};
        }
    }

    public void tooltips(GuiGraphics g, int mx, int my) {
        for (Object[] it : items) {
            int x = (int) it[0], y = (int) it[1];
            // Each icon is hit-tested as a 16 by 16 square from its recorded corner.
            if (mx < x || mx >= x + 16 || my < y || my >= y + 16) continue;
            g.renderTooltip(Minecraft.getInstance().font, ((ItemStack) it[2]).getHoverName(), mx, my);
        }
    }

    /** The click, in the coordinate space render() laid out. */
    public boolean mouseClicked(double mx, double my) {
        int[] r = printRect;
        // A null rect, either before any render or while the button is disabled, makes the click
        // fall through with false.
        if (r == null || mx < r[0] || mx >= r[0] + r[2] || my < r[1] || my >= r[1] + r[3]) {
            return false;
        }
        // Shown as printing until the next server state says otherwise.
        send(1);
        printing = true;
        return true;
    }

    /** The blueprint sheet as an item. */
    public static ItemStack sheet() {
        return new ItemStack(Workshop.GAMMA_UNIT_BLUEPRINT.get());
    }
}
