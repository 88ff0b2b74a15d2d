package com.melmelix.knowhere.casino.table.client;

import com.melmelix.knowhere.casino.table.ChipValues;
import com.melmelix.knowhere.casino.table.GameKind;
import com.melmelix.knowhere.casino.table.TableNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Lobby panel of a casino table. Pure client UI over a server-owned table session:
 * every change goes up as an ActionMsg and the screen only shows the state snapshots
 * the server sends back.
 * <p>
 * The seat map shows the felt at its center and each seat as a colored marker around
 * it (a ring for poker, staggered rows for roulette), with the seat's name or status
 * next to the marker.
 */
public class LobbyScreen extends Screen {

    private static final int W = 320;
    private static final int H = 236;
    private static final int GOLD = 0xFFE8C860;
    private static final int GOLD_DIM = 0xFF8A7238;
    private static final int LIGHT = 0xFFEDE6D0;
    private static final int DIM = 0xFF9A9080;
    private static final int RED = 0xFFE06050;
    private static final int GREEN = 0xFF6FD08A;
    private static final int PANEL = 0xF0141016;
    private static final int PANEL2 = 0xFF1E1820;
    private static final int FELT = 0xFF1F5E3A;
    private static final int FELT_IN = 0xFF2A7548;
    private static final int BOT = 0xFF8C6FD8;
    private static final int YOU = 0xFF5AA8F0;

    private CompoundTag state = new CompoundTag();
    private int table;
    private final int[] values = ChipValues.defaults();
    private final int[] buy = new int[6];
    private boolean buyTouched;
    private final ItemStack[] icons = new ItemStack[6];

    private int left;
    private int top;

    private record Hit(int x0, int y0, int x1, int y1, Runnable run, int row) {}
    private final List<Hit> hits = new ArrayList<>();

    public LobbyScreen(int table) {
        super(Component.translatable("gui.melmelix.table.title"));
        this.table = table;
        for (int i = 0; i < icons.length; i++) {
            icons[i] = new ItemStack(ChipValues.item(i));
        }
    }

    /** Entry point for a table state snapshot: updates this table's open screen (or the
        one waiting under its how-to-play screen), closes it once our own session is
        running, and opens a new one only when the snapshot asks to pop up and no other
        screen is open. */
    public static void receive(CompoundTag tag) {
        Minecraft mc = Minecraft.getInstance();
        int id = tag.getInt("table");
        // Only a lobby for the same table id counts as open; a lobby for another table is left
        // alone.
        LobbyScreen open = mc.screen instanceof LobbyScreen s && s.table == id ? s : null;
        // Whether we hold a seat in this session.
        boolean member = tag.getBoolean("session") && tag.getInt("mySeat") >= 0;
        if (open == null && mc.screen instanceof HowToPlayScreen h
            && h.parent() instanceof LobbyScreen s && s.table == id) {
            // Keep the lobby under the tutorial current, unless our game has started.
            if (!tag.getBoolean("running") || !member) s.apply(tag);
            // Returning here means a snapshot never opens a second lobby on top of the guide for
            // the same table.
            return;
        }
        if (tag.getBoolean("running") && member) {
            if (open != null) open.onClose(); // our game has started; leave the lobby
            return;
        }
        if (open == null) {
            if (!tag.getBoolean("pop")) return;
            // A snapshot only pops up over nothing or over another lobby, so it never replaces an
            // unrelated screen such as an inventory.
            if (mc.screen != null && !(mc.screen instanceof LobbyScreen)) return;
            open = new LobbyScreen(id);
            mc.setScreen(open);
        }
        open.apply(tag);
    }

    private void apply(CompoundTag tag) {
        // Membership must be read from the old snapshot before state is replaced, or the prefill
        // below could never tell a fresh seating apart.
        boolean wasMember = state.getBoolean("session") && state.getInt("mySeat") >= 0;
        state = tag;
        int[] v = tag.getIntArray("values");
        // Only a full six-value array replaces the local values; a missing or short array keeps
        // the previous ones, starting from ChipValues.defaults().
        if (v.length == 6) System.arraycopy(v, 0, values, 0, v.length);
        int[] mine = tag.getIntArray("myBuyIn");
        boolean member = tag.getBoolean("session") && tag.getInt("mySeat") >= 0;
        // On taking a seat, prefill the buy-in once: the server's last known buy-in if it
        // is worth anything, otherwise a suggestion. Never after the player changed it.
        if (member && !wasMember && !buyTouched) {
            // The server's last buy-in is copied only if it has all six counts and is worth
            // something under the current chip values.
            if (mine.length == 6 && ChipValues.worth(mine, values) > 0) {
                System.arraycopy(mine, 0, buy, 0, buy.length);
            } else {
                suggestBuyIn();
            }
        }
    }

    /** Suggests twice the minimum buy-in, paid in the lowest-valued chip the player
        carries enough of. Leaves the buy-in empty if no single chip kind suffices. */
    private void suggestBuyIn() {
        long min = state.getLong("minBuy");
        Arrays.fill(buy, 0);
        Integer[] order = {0, 1, 2, 3, 4, 5};
        // Sort indices by chip value so the first kind the player carries enough of is also the
        // cheapest to pay in; equal values keep their index order.
        Arrays.sort(order, (a, b) -> Integer.compare(values[a], values[b]));
        for (int i : order) {
            // Ceiling division, at least one chip: with minBuy 250 and value 100, need = (500 +
            // 99) / 100 = 5. The long math keeps twice the minimum from overflowing int.
            int need = (int) Math.max(1, (min * 2 + values[i] - 1) / values[i]);
            if (carried(i) >= need) {
                buy[i] = need;
                return;
            }
        }
    }

    private int carried(int i) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return 0;
        // In creative mode the count is shown as 9999, which the Have column renders as infinity
        // and the buy-in clamp then caps at 2304.
        return p.getAbilities().instabuild ? 9999 : p.getInventory().countItem(ChipValues.item(i));
    }

    private void send(int action, List<Integer> args) {
        PacketDistributor.sendToServer(new TableNetwork.ActionMsg(table, action, args));
        click();
    }

    private void click() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Tell the server we stepped away from the lobby (action 8).
        PacketDistributor.sendToServer(new TableNetwork.ActionMsg(table, 8, List.of()));
        // The leave notice is sent before closing, and every close path goes through here,
        // including the [x] hit and the closing on game start.
        super.onClose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Dim the world behind the panel.
        g.fill(0, 0, width, height, 0x60000000);
    }

    // --- state accessors -----------------------------------------------------

    private GameKind kind() {
        return GameKind.byOrdinal(state.getInt("kind"));
    }

    private boolean session() {
        return state.getBoolean("session");
    }

    private boolean member() {
        return session() && state.getInt("mySeat") >= 0;
    }

    private boolean host() {
        return session() && state.getBoolean("isHost");
    }

    private boolean running() {
        return state.getBoolean("running");
    }

    private boolean ready() {
        if (!member()) return false;
        ListTag seats = state.getList("seats", 10);
        int me = state.getInt("mySeat");
        return me < seats.size() && seats.getCompound(me).getBoolean("ready");
    }

    // --- rendering -----------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        // Hit areas are rebuilt on every frame, so clicks only act on the widgets drawn in the
        // last frame and on their current state.
        hits.clear();
        int l = left;
        int t = top;
        // Book: shadow, panel, double frame, corner studs.
        g.fill(l - 2, t - 2, l + W + 2, t + H + 2, 0xFF000000);
        g.fill(l, t, l + W, t + H, PANEL);
        g.fillGradient(l, t, l + W, t + 26, 0xFF2A1E22, 0xFF161014);
        frame(g, l, t, l + W, t + H, GOLD);
        frame(g, l + 3, t + 3, l + W - 3, t + H - 3, GOLD_DIM);
        for (int[] c : new int[][]{{l + 1, t + 1}, {l + W - 5, t + 1}, {l + 1, t + H - 5}, {l + W - 5, t + H - 5}}) {
            g.fill(c[0], c[1], c[0] + 4, c[1] + 4, GOLD);
        }

        // Header
        Component title = Component.translatable("gui.melmelix.table.kind." + kind().id());
        g.drawCenteredString(font, title, l + W / 2, t + 7, GOLD);
        g.drawCenteredString(font, subtitle(), l + W / 2, t + 17, DIM);

        // Close [x], same as closing the screen (action 8).
        boolean xh = in(mouseX, mouseY, l + W - 14, t + 5, 9, 9);
        g.drawString(font, "x", l + W - 12, t + 5, xh ? RED : DIM, false);
        hits.add(new Hit(l + W - 14, t + 5, l + W - 5, t + 14, this::onClose, -1));

        // How to Play button; the guide gets this screen as its parent.
        button(g, l + 8, t + 6, 66, 14, Component.translatable("gui.melmelix.howto.button"),
            true, false, mouseX, mouseY, this::howTo);

        // LEFT PANEL — the seat map
        drawTable(g, l + 8, t + 32, 140, 150, mouseX, mouseY);

        // RIGHT PANEL — auto fill, opponents, chip values and buy-in
        drawRight(g, l + 156, t + 32, mouseX, mouseY);

        // BOTTOM BAR — buy-in and actions
        drawBottom(g, l, t + H - 30, mouseX, mouseY);
    }

    /** Opens the how-to-play guide for this table's game, with this screen as parent. */
    private void howTo() {
        click();
        Minecraft.getInstance().setScreen(new HowToPlayScreen(
            kind() == GameKind.ROULETTE
                ? HowToPlayScreen.Game.ROULETTE : HowToPlayScreen.Game.POKER, this));
    }

    private Component subtitle() {
        if (!session()) {
            return Component.translatable("gui.melmelix.table.free");
        }
        if (running()) {
            return Component.translatable("gui.melmelix.table.in_progress",
                state.getString("host"));
        }
        String st = state.getString("status");
        if (!st.isEmpty() && member()) {
            return Component.translatable("gui.melmelix.table.status." + st);
        }
        return Component.translatable("gui.melmelix.table.hosted", state.getString("host"));
    }

    /** The seat map: a felt oval in the middle, seats placed by the kind's layout. */
    private void drawTable(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        g.fill(x, y, x + w, y + h, PANEL2);
        frame(g, x, y, x + w, y + h, GOLD_DIM);

        int cx = x + w / 2;
        int cy = y + h / 2 - 6;
        int n = state.getInt("seatCount");
        boolean round = kind() == GameKind.POKER;
        int rx = round ? 34 : 48;
        int ry = round ? 34 : 22;
        // Felt oval: a rim first, then the felt with a lighter inner field.
        for (int dy = -ry - 4; dy <= ry + 4; dy++) {
            // Half-width of each row comes from the ellipse equation x = rx * sqrt(1 - dy^2 /
            // ry^2); rows where f would be negative are skipped.
            double f = 1.0D - (double) (dy * dy) / ((ry + 4) * (ry + 4));
            if (f < 0.0D) continue;
            int hw = (int) Math.round((rx + 4) * Math.sqrt(f));
            g.fill(cx - hw, cy + dy, cx + hw, cy + dy + 1, 0xFF2A1A12);
        }
        for (int dy = -ry; dy <= ry; dy++) {
            double f = 1.0D - (double) (dy * dy) / (ry * ry);
            // Negative f is clamped to zero so the top and bottom rows get zero width instead of
            // the square root of a negative number.
            int hw = (int) Math.round(rx * Math.sqrt(Math.max(0D, f)));
            g.fill(cx - hw, cy + dy, cx + hw, cy + dy + 1,
                Math.abs(dy) < ry - 6 && hw > 6 ? FELT_IN : FELT);
        }
        g.drawCenteredString(font, round ? "\u2660 \u2665 \u2666 \u2663" : "0  \u25CF  36",
            cx, cy - 4, 0xC0E8C860);

        ListTag seats = state.getList("seats", 10);
        for (int i = 0; i < n; i++) {
            // Poker seats start at pi/2, which is straight below the felt because screen y grows
            // downward, and are spread evenly; with 6 seats they are 60 degrees apart.
            double a = round
                ? (Math.PI / 2.0D) + i * Math.PI * 2.0D / n
                : Math.PI * (0.85D + 0.30D * i / Math.max(1, n - 1));
            int sx;
            int sy;
            if (round) {
                sx = cx + (int) Math.round(Math.cos(a) * (rx + 16));
                sy = cy + (int) Math.round(Math.sin(a) * (ry + 16));
            } else {
                // Max(1, n - 1) keeps a single seat from dividing by zero; it then sits at the
                // left edge.
                sx = x + 12 + (int) Math.round((double) (w - 24) * i / Math.max(1, n - 1));
                sy = cy + ry + 20 + (i % 2) * 10;  // staggered rows under the wheel
            }
            // A seat index past the list end reads as an empty tag, which is state 0, drawn as an
            // open seat.
            CompoundTag st = i < seats.size() ? seats.getCompound(i) : new CompoundTag();
            int s = st.getInt("state");
            // Colour by seat state: 0 empty, 3 bot coming, 2 bot, otherwise our own seat in blue
            // or another player in gold.
            int col = s == 0 ? 0xFF3A3436 : s == 3 ? 0xFF4A3A60 : s == 2 ? BOT
                : st.getBoolean("me") ? YOU : GOLD;
            // Marker: black outline, colored square, translucent center.
            g.fill(sx - 7, sy - 7, sx + 7, sy + 7, 0xFF000000);
            g.fill(sx - 6, sy - 6, sx + 6, sy + 6, col);
            // Keep the colour's RGB and replace its alpha with half opacity for the inner square.
            g.fill(sx - 4, sy - 4, sx + 4, sy + 4, col & 0x00FFFFFF | 0x80000000);

            // Seat label: the occupant's name, a bot placeholder or an open seat.
            String label = switch (s) {
                case 1, 2 -> st.getString("name");
                case 3 -> Component.translatable("gui.melmelix.table.bot_coming").getString();
                default -> session() ? Component.translatable("gui.melmelix.table.open_seat").getString() : "";
            };
            if (!label.isEmpty()) {
                int most = round ? 50 : 30;
                if (font.width(label) > most) label = font.plainSubstrByWidth(label, most - 4) + "..";
                // Poker labels above the felt centre go above the marker so they do not cover the
                // felt; everything else goes below.
                int ly = round && sy < cy ? sy - 17 : sy + 9;
                if (!round) ly = sy + 9;
                g.drawCenteredString(font, label, sx, ly, s == 0 ? 0xFF6A6266 : LIGHT);
            }
            if (s == 1 || s == 2) {
                if (st.getBoolean("ready")) g.drawString(font, "\u2714", sx - 3, sy - 4, GREEN, true);
            }
            if (st.getBoolean("host")) g.drawString(font, "\u265B", sx + 4, sy - 12, GOLD, true);
        }

        // Legend under the field.
        int ly = y + h - 11;
        legend(g, x + 6, ly, YOU, "gui.melmelix.table.legend_you");
        legend(g, x + 50, ly, GOLD, "gui.melmelix.table.legend_player");
        legend(g, x + 100, ly, BOT, "gui.melmelix.table.legend_bot");
    }

    private void legend(GuiGraphics g, int x, int y, int col, String key) {
        g.fill(x, y + 1, x + 6, y + 7, col);
        g.drawString(font, Component.translatable(key), x + 9, y, DIM, false);
    }

    /** The host settings (auto fill, opponents, chip values), the chips carried and
     *  the buy-in per chip kind. */
    private void drawRight(GuiGraphics g, int x, int y, int mx, int my) {
        int w = 156;
        boolean host = host() && !running();

        // Auto fill toggle, host only.
        g.drawString(font, Component.translatable("gui.melmelix.table.auto_fill"), x, y + 4, LIGHT, false);
        // Without a session the toggle shows on, and the opponent count below shows the kind's
        // maximum.
        boolean auto = session() ? state.getBoolean("autoFill") : true;
        Component onOff = Component.translatable(auto ? "gui.melmelix.table.on" : "gui.melmelix.table.off");
        int bx = x + w - 44;
        button(g, bx, y, 44, 14, onOff, host, auto, mx, my,
            () -> send(5, List.of(auto ? 0 : 1)));

        // Opponent count, host only, clamped to the game kind's range.
        int opp = session() ? state.getInt("opponents") : kind().maxOpponents();
        g.drawString(font, Component.translatable("gui.melmelix.table.opponents"), x, y + 22, LIGHT, false);
        arrows(g, x + w - 44, y + 18, String.valueOf(opp), host, mx, my,
            d -> {
                // The new count is sent only if the clamp changed it, so pressing an arrow at
                // either limit sends nothing.
                int n = Mth.clamp(opp + d, kind().minOpponents(), kind().maxOpponents());
                if (n != opp) send(6, List.of(n));
            }, -1);
        if (session() && !auto) {
            g.drawString(font, Component.translatable("gui.melmelix.table.needs_players"), x, y + 34, DIM, false);
        }
        int gy = y + 46;
        g.fill(x, gy - 2, x + w, gy - 1, GOLD_DIM);
        g.drawString(font, Component.translatable("gui.melmelix.table.col_value"), x + 40, gy + 1, GOLD, false);
        g.drawString(font, Component.translatable("gui.melmelix.table.col_have"), x + 80, gy + 1, GOLD, false);
        g.drawString(font, Component.translatable("gui.melmelix.table.col_buy"), x + 118, gy + 1, GOLD, false);

        // The six value rows + buy-in columns.
        boolean canBuy = member() && !running() && !ready();
        for (int i = 0; i < 6; i++) {
            int ry = gy + 12 + i * 17;
            boolean hover = in(mx, my, x, ry - 1, w, 17);
            if (hover) g.fill(x - 2, ry - 1, x + w + 2, ry + 16, 0x30FFFFFF); // row highlight
            chip(g, x, ry + 1, i);
            g.renderItem(icons[i], x + 16, ry);
            // Value cell, host only: steps of 1, of 10 with Shift; the wheel works over the cell.
            int idx = i;
            arrows(g, x + 34, ry + 1, String.valueOf(values[i]), host, mx, my,
                d -> {
                    int step = Screen.hasShiftDown() ? 10 : 1;
                    // The edit is made on a copy and sent only if ChipValues.valid accepts the
                    // whole set; the local values change only through a later snapshot.
                    int[] v = values.clone();
                    // Each value stays within 1 to 10000, so a value never reaches zero and the
                    // ceiling division in suggestBuyIn never divides by zero.
                    v[idx] = Mth.clamp(v[idx] + d * step, 1, 10000);
                    if (ChipValues.valid(v)) {
                        send(7, toList(v));
                    } else if (Minecraft.getInstance().player != null) {
                        Minecraft.getInstance().player.displayClientMessage(
                            Component.translatable("gui.melmelix.table.uru_over"), true);
                    }
                }, i);
            // Have / buy-in.
            int have = carried(i);
            g.drawString(font, have >= 9999 ? "\u221E" : String.valueOf(have), x + 84, ry + 4,
                have > 0 ? LIGHT : 0xFF5A5256, false);
            arrows(g, x + 110, ry + 1, String.valueOf(buy[i]), canBuy, mx, my,
                d -> {
                    int step = Screen.hasShiftDown() ? 10 : 1;
                    // The buy-in stays local until the ready action sends it, and is capped by
                    // what the player carries and by 2304 per chip kind.
                    buy[idx] = Mth.clamp(buy[idx] + d * step, 0, Math.min(carried(idx), 2304));
                    buyTouched = true;  // player choice wins over the prefill from now on
                    click();
                }, 10 + i);
        }
        if (host) {
            g.drawString(font, Component.translatable("gui.melmelix.table.uru_rule"),
                x, gy + 12 + 6 * 17 + 1, 0xFF7A7064, false);
        }
    }

    /** Boxes an int array into the argument list of an ActionMsg. */
    private static List<Integer> toList(int[] v) {
        List<Integer> out = new ArrayList<>();
        for (int x : v) out.add(x);
        return out;
    }

    private void drawBottom(GuiGraphics g, int l, int y, int mx, int my) {
        g.fill(l + 6, y - 3, l + W - 6, y - 2, GOLD_DIM);
        long worth = ChipValues.worth(buy, values);
        long min = state.getLong("minBuy");
        if (member() && !running()) {
            Component c = Component.translatable("gui.melmelix.table.buy_in", worth);
            g.drawString(font, c, l + 12, y + 8, worth >= min ? GOLD : RED, false);
            if (worth < min) {
                g.drawString(font, Component.translatable("gui.melmelix.table.min", min),
                    l + 12, y + 18, DIM, false);
            }
        }
        int bx = l + W - 12;
        if (!session()) {
            bx -= 110;
            button(g, bx, y + 4, 110, 18, Component.translatable("gui.melmelix.table.create"),
                true, true, mx, my, () -> send(0, List.of()));
        } else if (running()) {
            g.drawCenteredString(font, Component.translatable("gui.melmelix.table.watching"),
                l + W / 2, y + 9, DIM);
        } else if (!member()) {
            bx -= 90;
            button(g, bx, y + 4, 90, 18, Component.translatable("gui.melmelix.table.join"),
                true, true, mx, my, () -> send(1, List.of()));
        } else {
            // Seated: leave + ready toggle.
            bx -= 64;
            button(g, bx, y + 4, 64, 18, Component.translatable("gui.melmelix.table.leave"),
                true, false, mx, my, () -> send(2, List.of()));
            bx -= 94;
            boolean ready = ready();
            // Readying needs a buy-in at least worth the minimum; unreadying is always allowed.
            boolean can = ready || worth >= min;
            button(g, bx, y + 4, 90, 18,
                Component.translatable(ready ? "gui.melmelix.table.unready" : "gui.melmelix.table.ready"),
                can, !ready, mx, my, () -> {
                    if (ready) send(4, List.of());
                    else send(3, toList(buy));
                });
        }
    }

    // --- widgets -------------------------------------------------------------

    private void button(GuiGraphics g, int x, int y, int w, int h, Component label,
                        boolean enabled, boolean lit, int mx, int my, Runnable run) {
        boolean hover = enabled && in(mx, my, x, y, w, h);
        int edge = !enabled ? 0xFF3A3436 : hover ? 0xFFFFE9A0 : GOLD;
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000);
        g.fill(x, y, x + w, y + h, edge);
        int top = !enabled ? 0xFF241E22 : lit ? (hover ? 0xFF7A2030 : 0xFF5E1824)
            : (hover ? 0xFF3A3036 : 0xFF2A2226);
        int bot = !enabled ? 0xFF1A1618 : lit ? 0xFF3A0E16 : 0xFF1A1418;
        g.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1, top, bot);
        g.drawCenteredString(font, label, x + w / 2, y + (h - 8) / 2,
            enabled ? (hover ? 0xFFFFFFFF : LIGHT) : DIM);
        // Disabled buttons add no hit area, so clicks on them fall through.
        if (enabled) hits.add(new Hit(x, y, x + w, y + h, run, -1));
    }

    /** Value cell with arrows either side: `<` / `>` step it. `row >= 0` also registers
     *  the cell as a mouse wheel target (i for chip value rows, 10+i for buy-in rows);
     *  -1 registers none. */
    private void arrows(GuiGraphics g, int x, int y, String value, boolean enabled,
                        int mx, int my, java.util.function.IntConsumer step, int row) {
        int w = 44;
        g.fill(x + 9, y, x + w - 9, y + 13, 0xFF0C0A0C);
        g.drawCenteredString(font, value, x + w / 2, y + 3, enabled ? LIGHT : DIM);
        if (!enabled) return;
        boolean lh = in(mx, my, x, y, 9, 13);
        boolean rh = in(mx, my, x + w - 9, y, 9, 13);
        g.drawString(font, "<", x + 2, y + 3, lh ? 0xFFFFFFFF : GOLD, false);
        g.drawString(font, ">", x + w - 7, y + 3, rh ? 0xFFFFFFFF : GOLD, false);
        hits.add(new Hit(x, y, x + 9, y + 13, () -> step.accept(-1), -1));
        hits.add(new Hit(x + w - 9, y, x + w, y + 13, () -> step.accept(1), -1));
        if (row >= 0) {
            // This area has no action, so clicks skip it; it is a bit taller than the arrows so
            // the wheel works over the whole cell.
            hits.add(new Hit(x, y - 2, x + w, y + 15, null, row));
            // The wheel callback is stored by row and replaced each frame, so the latest captured
            // values are used.
            wheel.put(row, step);
        }
    }

    private final Map<Integer, java.util.function.IntConsumer> wheel = new HashMap<>();

    /** Small chip glyph: a rounded face with four edge stripes. */
    private void chip(GuiGraphics g, int x, int y, int i) {
        int face = ChipValues.FACE[i];
        int stripe = ChipValues.STRIPE[i];
        g.fill(x + 2, y, x + 12, y + 14, 0xFF000000);
        g.fill(x, y + 2, x + 14, y + 12, 0xFF000000);
        g.fill(x + 2, y + 1, x + 12, y + 13, face);
        g.fill(x + 1, y + 2, x + 13, y + 12, face);
        g.fill(x + 6, y + 1, x + 8, y + 3, stripe);
        g.fill(x + 6, y + 11, x + 8, y + 13, stripe);
        g.fill(x + 1, y + 6, x + 3, y + 8, stripe);
        g.fill(x + 11, y + 6, x + 13, y + 8, stripe);
    }

    private static void frame(GuiGraphics g, int x0, int y0, int x1, int y1, int c) {
        g.fill(x0, y0, x1, y0 + 1, c);
        g.fill(x0, y1 - 1, x1, y1, c);
        g.fill(x0, y0, x0 + 1, y1, c);
        g.fill(x1 - 1, y0, x1, y1, c);
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            // The list is copied because an action may close the screen or reopen it, which could
            // change hits during the loop.
            for (Hit h : new ArrayList<>(hits)) {
                if (h.run != null && mx >= h.x0 && mx < h.x1 && my >= h.y0 && my < h.y1) {
                    h.run.run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        for (Hit h : hits) {
            if (h.row >= 0 && mx >= h.x0 && mx < h.x1 && my >= h.y0 && my < h.y1) {
                IntConsumer step = wheel.get(h.row);
                if (step != null && dy != 0) {
                    // Scrolling up raises by one step and down lowers by one, whatever the scroll
                    // amount.
                    step.accept(dy > 0 ? 1 : -1);
                    return true;
                }
            }
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }
}
