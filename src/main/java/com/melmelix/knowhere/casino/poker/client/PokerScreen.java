/*
 * Draws the poker table overlay and turns clicks, scrolling and keys into actions sent to the
 * server. It reads table state from PokerClient as a CompoundTag each frame and draws three
 * panels: seats, stage and pot, and actions. Each enabled button adds a Hit while it is drawn, and
 * mouseClicked checks those Hits, so clicks only work on what the last frame showed. tick watches
 * the hand and phase numbers to reset per-round client state: the draw latch and the wager stored
 * in PokerClient.raiseTo. Action codes sent are 0 fold, 1 check or call, 2 raise, 3 all-in, 4 draw
 * and 5 leave.
 */
package com.melmelix.knowhere.casino.poker.client;

import com.melmelix.knowhere.casino.poker.PokerHands;
import com.melmelix.knowhere.casino.poker.PokerNetwork;
import com.melmelix.knowhere.casino.table.ChipValues;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The poker game screen: a seat list, a stage/pot banner and an action panel. Every control is a button;
 * the keyboard offers shortcuts on top of the mouse controls.
 *
 * Drawn without a dimmed backdrop so the table behind stays visible.
 */
public class PokerScreen extends Screen {

    /**
     * Colours are ARGB; PANEL's alpha below full lets the world show through the panels.
     */
    private static final int GOLD = 0xFFE8C860;
    private static final int GOLD_DIM = 0xFF8A7238;
    private static final int LIGHT = 0xFFEDE6D0;
    private static final int DIM = 0xFF9A9080;
    private static final int RED = 0xFFE06050;
    private static final int PANEL = 0xE0141016;
    private static final int GREEN = 0xFF6FD08A;
    /**
     * Prefix shared by every translation key on this screen.
     */
    private static final String P = "gui.melmelix.poker.";

    /** A clickable rectangle with the action it performs. Rebuilt every frame, clicked globally. */
    private record Hit(int x0, int y0, int x1, int y1, Runnable run) {}

    /**
     * Cleared at the start of each live render and refilled by button and arrow, so it only holds
     * controls drawn in the latest frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Set once a draw is submitted so the discard cannot be sent twice; tick clears it when a new
     * draw phase (3) starts.
     */
    private boolean sentDraw;
    /**
     * Both start at -1 so the first tick always counts as a change and runs the reset logic.
     */
    private int lastHand = -1;
    private int lastPhase = -1;
    /**
     * Last mouse position seen by render, used to tell real pointer movement from a still mouse.
     */
    private int lastMx = -1;
    private int lastMy = -1;

    public PokerScreen() {
        super(Component.translatable(P + "title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // No dim - the table behind must stay visible.
    }

    @Override
    public void removed() {
        // Hands the cursor and card hover back once the screen closes, since render keeps setting
        // showCursor to true.
        PokerClient.showCursor = false;
        PokerClient.hover = -1;
        super.removed();
    }

    // ---- commands ----------------------------------------------------------------------------------

    private void send(int action, long amount, int mask) {
        // Each command goes to the table this client is seated at; amount is used by raise and
        // all-in, mask only by draw.
        PacketDistributor.sendToServer(new PokerNetwork.ToServer(PokerClient.table, action, amount, mask));
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
                .forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    private static CompoundTag me(CompoundTag st) {
        // Picks this client's own seat entry out of the state tag.
        return PokerClient.seatTag(st, PokerClient.seat);
    }

    /**
     * Wager increment: the smallest chip value when the table sends exactly six values, otherwise
     * 1, and never below 1 so the stepper always moves.
     */
    private static long step(CompoundTag st) {
        int[] v = st.getIntArray("values");
        return Math.max(1, v.length == 6 ? ChipValues.smallest(v) : 1);
    }

    // ---- tick --------------------------------------------------------------------------------------

    @Override
    public void tick() {
        // Closes the screen once the client is neither playing nor linked to a table.
        if (!PokerClient.playing() && PokerClient.table < 0) {
            onClose();
            return;
        }
        CompoundTag st = PokerClient.state();
        int hand = st.getInt("hand");
        int phase = st.getInt("phase");
        if (hand != lastHand || phase != lastPhase) {
            // New hand or new phase: re-arm the draw, and reset the wager when a betting round opens.
            if (phase == 3) {
                sentDraw = false;
            }
            // Phases 2 and 5 are the two betting rounds; a zero wager falls below the minimum, so
            // controls resets it to the minimum raise on this seat's turn.
            if (phase == 2 || phase == 5) {
                PokerClient.raiseTo = 0;
            }
            lastHand = hand;
            lastPhase = phase;
        }
    }

    // ---- render ------------------------------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Calls the overridden empty renderBackground, so nothing dims the world.
        super.render(g, mouseX, mouseY, partial);
        PokerClient.showCursor = true;
        hits.clear();
        CompoundTag st = PokerClient.state();
        // Before the table is live only a waiting line is drawn, and hits stays empty, so no
        // button can be clicked.
        if (!st.getBoolean("live")) {
            g.drawCenteredString(font, Component.translatable(P + "waiting_table"), width / 2, 12, DIM);
            return;
        }
        // now is passed to scoreboard and banner but not read by either.
        double now = PokerClient.now(partial);

        // Re-pick the hovered card when the mouse moves; otherwise only drop it once the pointer leaves it.
        if (mouseX != lastMx || mouseY != lastMy) {
            lastMx = mouseX;
            lastMy = mouseY;
            // When the pointer moves, the card under it becomes the hover target, or -1 over no
            // card.
            PokerClient.hover = PokerHands1P.cardAt(mouseX, mouseY);
        } else if (PokerClient.hover >= 0 && PokerHands1P.cardAt(mouseX, mouseY) != PokerClient.hover) {
            PokerClient.hover = -1;
        }

        scoreboard(g, st, now);
        banner(g, st, now);
        controls(g, st, mouseX, mouseY);
    }

    /** Seat list, top-left: who is in, how stacked, who is out, whose turn, who is dealing. */
    private void scoreboard(GuiGraphics g, CompoundTag st, double now) {
        int x = 6, y = 6, w = 128;
        // Type 10 is the NBT compound tag id, so each entry is read as a seat compound.
        ListTag seats = st.getList("seats", 10);
        // Seated rows are counted first so the panel can be sized before any row is drawn: 12
        // pixels of header plus 11 per seat.
        int rows = 0;
        for (int i = 0; i < seats.size(); i++) {
            if (seats.getCompound(i).getBoolean("on")) {
                rows++;
            }
        }
        g.fill(x - 2, y - 2, x + w + 2, y + 12 + rows * 11 + 2, PANEL);
        frame(g, x - 2, y - 2, x + w + 2, y + 12 + rows * 11 + 2, GOLD_DIM);
        g.drawString(font, Component.translatable(P + "players"), x + 2, y + 1, GOLD, false);
        int ry = y + 13;
        int turn = st.getInt("turn");
        int button = st.getInt("button");
        for (int i = 0; i < seats.size(); i++) {
            CompoundTag s = seats.getCompound(i);
            if (!s.getBoolean("on")) {
                continue;
            }
            boolean mine = i == PokerClient.seat;
            // Folded or busted seats are greyed; otherwise this client's own seat is tinted blue.
            int col = (s.getBoolean("folded") || s.getBoolean("out")) ? 0xFF6A6266 : (mine ? 0xFF8CC8FF : LIGHT);
            if (i == turn) {
                g.fill(x, ry - 1, x + w, ry + 9, 0x40E8C860); // row highlight: it is their move
                g.drawString(font, "\u25B6", x + 1, ry, GOLD, false);
            }
            String name = s.getString("name");
            // Names wider than 62 pixels are cut to 58 pixels plus two dots so they stay clear of
            // the chip count on the right.
            if (font.width(name) > 62) {
                name = font.plainSubstrByWidth(name, 58) + "..";
            }
            // The circled letter after a name marks the seat that holds the dealer button.
            g.drawString(font, name + (i == button ? " \u24B9" : ""), x + 10, ry, col, false);
            String chips = String.valueOf(s.getLong("chips"));
            // Chip counts are right-aligned to the panel edge and turn red when the seat is
            // all-in.
            g.drawString(font, chips, x + w - 2 - font.width(chips), ry,
                    s.getBoolean("allIn") ? RED : GOLD, false);
            ry += 11;
        }
    }

    /** Stage and pot, top-centre. */
    private void banner(GuiGraphics g, CompoundTag st, double now) {
        // Maps the phase number to its stage label; any phase outside 0 to 6 shows the generic
        // next-hand text.
        String key = switch (st.getInt("phase")) {
            case 0 -> "stage.shuffle";
            case 1 -> "stage.deal";
            case 2 -> "stage.bet1";
            case 3 -> "stage.draw";
            case 4 -> "stage.redeal";
            case 5 -> "stage.bet2";
            case 6 -> "stage.showdown";
            default -> "stage.next";
        };
        long pot = st.getLong("pot");
        Component title = Component.translatable(P + key);
        Component potLine = Component.translatable(P + "pot", pot);
        // The banner is as wide as its wider line plus 24 pixels of padding, centred on the
        // screen.
        int w = Math.max(font.width(title), font.width(potLine)) + 24;
        int x = width / 2 - w / 2;
        int y = 6;
        g.fill(x, y, x + w, y + 24, PANEL);
        frame(g, x, y, x + w, y + 24, GOLD_DIM);
        g.drawCenteredString(font, title, width / 2, y + 3, GOLD);
        g.drawCenteredString(font, potLine, width / 2, y + 13, LIGHT);
    }

    /** The action panel, bottom-right. */
    private void controls(GuiGraphics g, CompoundTag st, int mx, int my) {
        // A fixed 218 by 78 panel anchored 8 pixels in from the bottom-right corner.
        int w = 218, h = 78;
        int x = width - w - 8;
        int y = height - h - 8;
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000);
        g.fill(x, y, x + w, y + h, PANEL);
        frame(g, x, y, x + w, y + h, GOLD);
        frame(g, x + 2, y + 2, x + w - 2, y + h - 2, GOLD_DIM);

        CompoundTag me = me(st);
        int phase = st.getInt("phase");

        // Corner button: leave the table.
        button(g, x + w - 52, y + 5, 46, 12, Component.translatable(P + "leave"), true, false, mx, my,
                () -> send(5, 0, 0));

        // Header line: your made hand once you hold five, your stack before then.
        int[] cards = PokerClient.cards;
        // The made hand is named only when a full five-card hand is held and it is not showdown;
        // otherwise the stack is shown.
        boolean holding = cards != null && PokerClient.held(st, PokerClient.seat, PokerClient.now(0)) >= 5;
        if (holding && phase != 6) {
            long sc = PokerHands.score(cards);
            g.drawString(font, Component.translatable(P + "you_have",
                    Component.translatable(P + "hand." + PokerHands.IDS[PokerHands.category(sc)])),
                    x + 6, y + 7, GOLD, false);
        } else {
            g.drawString(font, Component.translatable(P + "your_stack", me.getLong("chips")),
                    x + 6, y + 7, GOLD, false);
        }

        int by = y + 22;
        // A busted seat gets only the message; Leave, drawn above, is still clickable.
        if (me.getBoolean("out")) {
            g.drawString(font, Component.translatable(P + "busted"), x + 6, by + 4, RED, false);
            return;
        }

        if (PokerClient.myTurn()) {
            long cur = st.getLong("currentBet");
            long mine = me.getLong("bet");
            long chips = me.getLong("chips");
            // Example: currentBet 20, own bet 5 and 100 chips give toCall 15, min 20 + minRaise,
            // and max 105.
            long toCall = Math.max(0, cur - mine);
            long min = cur + Math.max(1, st.getLong("minRaise"));
            long max = mine + chips; // the most this seat can stake in this betting round
            // Keeps the wager inside [min(min, max), max]; when the stack cannot reach the minimum
            // raise the lower bound falls to max, so the wager becomes all-in.
            if (PokerClient.raiseTo < Math.min(min, max) || PokerClient.raiseTo > max) {
                PokerClient.raiseTo = Math.min(min, max); // fresh action window, or the stack shrank
            }

            g.drawString(font, Component.translatable(P + "to_call", toCall), x + 6, by, LIGHT, false);

            int bw = 66;
            int bx = x + 6;
            button(g, bx, by + 12, bw, 16, Component.translatable(P + "fold"), true, false, mx, my,
                    () -> send(0, 0, 0));
            // The middle button checks when nothing is owed, shows an all-in call when the debt
            // meets or exceeds the stack, and otherwise shows the amount; all three send action 1.
            button(g, bx + bw + 4, by + 12, bw, 16,
                    toCall == 0 ? Component.translatable(P + "check")
                            : toCall >= chips ? Component.translatable(P + "call_all", chips)
                                    : Component.translatable(P + "call", toCall),
                    true, true, mx, my, () -> send(1, 0, 0));
            // Raising to the whole stack is sent as all-in.
            boolean canRaise = st.getInt("raises") < 4 && max > cur;
            // Captured now so the click sends the value shown this frame, even if the stepper
            // changes it later.
            long to = PokerClient.raiseTo;
            // Called a bet only when nothing has been wagered yet this round; otherwise it is a
            // raise to the amount.
            Component rz = Component.translatable(toCall == 0 && cur == 0 ? P + "bet" : P + "raise_to", to);
            button(g, bx + 2 * (bw + 4), by + 12, bw, 16, rz, canRaise, true, mx, my,
                    () -> send(to >= max ? 3 : 2, to, 0));

            // Wager stepper.
            int ay = by + 34;
            arrow(g, x + 6, ay, "-", canRaise, mx, my, () -> nudge(st, -1));
            g.fill(x + 20, ay, x + 90, ay + 12, 0xFF0C0A0C);
            g.drawCenteredString(font, String.valueOf(to), x + 55, ay + 2, canRaise ? LIGHT : DIM);
            arrow(g, x + 92, ay, "+", canRaise, mx, my, () -> nudge(st, 1));
            button(g, x + 110, ay, 50, 12, Component.translatable(P + "all_in"),
                    max > cur || toCall > 0, false, mx, my, () -> send(3, max, 0));
            g.drawString(font, Component.translatable(P + "keys_bet"), x + 164, ay + 2, 0xFF6A6266, false);
            return;
        }

        // The draw panel hides once the discard is sent, so the player falls through to the
        // waiting text.
        if (PokerClient.myDraw() && !sentDraw) {
            // Each set bit in marks is a card picked for discard, so the count is the number of
            // cards drawn.
            int n = Integer.bitCount(PokerClient.marks);
            g.drawString(font, Component.translatable(P + "pick"), x + 6, by, LIGHT, false);
            // Submitting is blocked while the marked set is not a legal discard for these cards,
            // and the warning replaces the key hint.
            boolean legal = cards != null && PokerHands.legalDiscard(cards, PokerClient.marks);
            Component label = n == 0 ? Component.translatable(P + "stand_pat")
                    : Component.translatable(P + "draw", n);
            button(g, x + 6, by + 12, 100, 16, label, legal, true, mx, my, this::submitDraw);
            button(g, x + 110, by + 12, 70, 16, Component.translatable(P + "clear"), n > 0, false, mx, my,
                    () -> PokerClient.marks = 0);
            if (!legal) {
                g.drawString(font, Component.translatable(P + "too_many"), x + 6, by + 34, RED, false);
            } else {
                g.drawString(font, Component.translatable(P + "keys_draw"), x + 6, by + 34, 0xFF6A6266, false);
            }
            return;
        }

        // Waiting on someone else (or out of hand): say who, and offer nothing.
        int turn = st.getInt("turn");
        Component wait;
        // A non-negative turn that is another seat names who is awaited; failing that, the text
        // says whether this seat folded or is just watching.
        if (turn >= 0 && turn != PokerClient.seat) {
            wait = Component.translatable(P + "waiting_for", PokerClient.seatTag(st, turn).getString("name"));
        } else if (me.getBoolean("folded")) {
            wait = Component.translatable(P + "folded_wait");
        } else {
            wait = Component.translatable(P + "watch");
        }
        g.drawString(font, wait, x + 6, by + 4, DIM, false);
        g.drawString(font, Component.translatable(P + "keys_look"), x + 6, by + 34, 0xFF6A6266, false);
    }

    /** Move the wager by one increment (hold Shift for ten), clamped to what this seat can stake. */
    private void nudge(CompoundTag st, int dir) {
        CompoundTag me = me(st);
        long cur = st.getLong("currentBet");
        long mine = me.getLong("bet");
        long chips = me.getLong("chips");
        // Uses the same bounds as controls, so stepping cannot leave the range controls enforces.
        long min = Math.min(cur + Math.max(1, st.getLong("minRaise")), mine + chips);
        long max = mine + chips;
        // Example: a step of 5 with Shift held moves 50, so 30 rises to 80, still within a max of
        // 105.
        long stepBy = step(st) * (hasShiftDown() ? 10 : 1);
        PokerClient.raiseTo = Mth.clamp(PokerClient.raiseTo + dir * stepBy, min, max);
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
                .forUI(SoundEvents.UI_BUTTON_CLICK, 1.4F));
    }

    private void submitDraw() {
        // Checked again here because Enter reaches this path without the button's legality check.
        if (!PokerClient.myDraw() || sentDraw || PokerClient.cards == null
                || !PokerHands.legalDiscard(PokerClient.cards, PokerClient.marks)) {
            return;
        }
        sentDraw = true;
        send(4, 0, PokerClient.marks);
    }

    private void toggle(int card) {
        // Only indices 0 to 4 are cards; anything else, including -1 for no card, is ignored.
        if (card < 0 || card > 4) {
            return;
        }
        // The keyboard cursor follows the clicked card even outside the draw phase.
        PokerClient.cursor = card;
        if (PokerClient.myDraw() && !sentDraw) {
            // XOR flips one mark: with marks 0b00101, toggling card 2 gives 0b00001.
            PokerClient.marks ^= 1 << card;
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
                    .forUI(SoundEvents.BOOK_PAGE_TURN, 1.3F));
        }
    }

    // ---- widgets ------------------------------------------------------------------------------------

    /** A bevelled button; registers its action for the global click. {@code lit} strengthens the face. */
    private void button(GuiGraphics g, int x, int y, int w, int h, Component label, boolean enabled, boolean lit,
            int mx, int my, Runnable run) {
        // Disabled buttons never show hover and never register a Hit, so they cannot be clicked.
        boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + h;
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000);
        g.fill(x, y, x + w, y + h, !enabled ? 0xFF3A3436 : hover ? 0xFFFFE9A0 : GOLD);
        int top = !enabled ? 0xFF241E22 : lit ? (hover ? 0xFF7A2030 : 0xFF5E1824) : (hover ? 0xFF3A3036 : 0xFF2A2226);
        g.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1, top,
                !enabled ? 0xFF1A1618 : lit ? 0xFF3A0E16 : 0xFF1A1418);
        Component l = label;
        // A label too wide for the face is cut to a plain string and loses any styling.
        if (font.width(l) > w - 4) {
            l = Component.literal(font.plainSubstrByWidth(l.getString(), w - 6));
        }
        g.drawCenteredString(font, l, x + w / 2, y + (h - 8) / 2, enabled ? (hover ? 0xFFFFFFFF : LIGHT) : DIM);
        if (enabled) {
            hits.add(new Hit(x, y, x + w, y + h, run));
        }
    }

    /** A small +/- button. */
    private void arrow(GuiGraphics g, int x, int y, String text, boolean enabled, int mx, int my, Runnable run) {
        boolean hover = enabled && mx >= x && mx < x + 12 && my >= y && my < y + 12;
        g.fill(x, y, x + 12, y + 12, enabled ? (hover ? 0xFF5E1824 : 0xFF2A2226) : 0xFF1A1618);
        frame(g, x, y, x + 12, y + 12, enabled ? GOLD : 0xFF3A3436);
        g.drawCenteredString(font, text, x + 6, y + 2, enabled ? LIGHT : DIM);
        if (enabled) {
            hits.add(new Hit(x, y, x + 12, y + 12, run));
        }
    }

    /**
     * Draws a one-pixel outline inside the rectangle; x1 and y1 are exclusive, matching fill.
     */
    private static void frame(GuiGraphics g, int x0, int y0, int x1, int y1, int c) {
        g.fill(x0, y0, x1, y0 + 1, c);
        g.fill(x0, y1 - 1, x1, y1, c);
        g.fill(x0, y0, x0 + 1, y1, c);
        g.fill(x1 - 1, y0, x1, y1, c);
    }

    // ---- input --------------------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only left clicks reach buttons or cards; other buttons go to the default handling.
        if (button == 0) {
            // Loops over a copy so an action that changes hits cannot disturb the loop; the first
            // Hit containing the point wins.
            for (Hit h : new ArrayList<>(hits)) {
                if (mx >= h.x0 && mx < h.x1 && my >= h.y0 && my < h.y1) {
                    h.run.run();
                    return true;
                }
            }
            // Clicking a card toggles its discard mark.
            int card = PokerHands1P.cardAt(mx, my);
            if (card >= 0) {
                toggle(card);
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    /** Scroll wheel steps the wager while it is this seat's turn. */
    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each wheel notch moves the wager one step, or ten with Shift; off turn the wheel passes
        // through.
        if (PokerClient.myTurn() && dy != 0) {
            nudge(PokerClient.state(), dy > 0 ? 1 : -1);
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    /** Keyboard shortcuts. */
    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        CompoundTag st = PokerClient.state();
        // Arrow-form cases do not fall through, so a case whose condition fails ends the switch
        // and the key goes to the default handling.
        switch (key) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A -> {
                // The cursor is clamped to cards 0 to 4 and does not wrap.
                PokerClient.cursor = Math.max(0, PokerClient.cursor - 1);
                cursorTick();
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D -> {
                PokerClient.cursor = Math.min(4, PokerClient.cursor + 1);
                cursorTick();
                return true;
            }
            case GLFW.GLFW_KEY_SPACE -> {
                toggle(PokerClient.cursor);
                return true;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Enter runs submitDraw, which still refuses a second or illegal discard, but the
                // key counts as handled either way.
                if (PokerClient.myDraw()) {
                    submitDraw();
                    return true;
                }
            }
            case GLFW.GLFW_KEY_DOWN -> {
                if (PokerClient.myTurn()) {
                    nudge(st, -1);
                    return true;
                }
            }
            case GLFW.GLFW_KEY_UP -> {
                if (PokerClient.myTurn()) {
                    nudge(st, 1);
                    return true;
                }
            }
            case GLFW.GLFW_KEY_F -> {
                if (PokerClient.myTurn()) {
                    send(0, 0, 0);
                    return true;
                }
            }
            case GLFW.GLFW_KEY_C -> {
                if (PokerClient.myTurn()) {
                    send(1, 0, 0);
                    return true;
                }
            }
            case GLFW.GLFW_KEY_R -> {
                // R needs a set wager; a wager at or above the seat's full stake is sent as
                // all-in, as the raise button does.
                if (PokerClient.myTurn() && PokerClient.raiseTo > 0) {
                    CompoundTag me = me(st);
                    long max = me.getLong("bet") + me.getLong("chips");
                    send(PokerClient.raiseTo >= max ? 3 : 2, PokerClient.raiseTo, 0);
                    return true;
                }
            }
            default -> {
            }
        }
        return super.keyPressed(key, scan, mods);
    }

    private static void cursorTick() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
                .forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.8F, 0.25F));
        PokerClient.hover = -1; // hand control to the keyboard; the mouse will reclaim it by moving
    }
}
