/*
 * Runs the client side of a blackjack match against a dealer entity. It shows a wager form until
 * the server sends a state, then a table where each payload's new cards are queued as timed slide,
 * flip and sweep animations. `receive` routes incoming payloads to `apply` or `refused`, and
 * `apply` schedules the animations by advancing a clock cursor (`queueEnd`). `render` calls
 * `reveal` once that cursor has passed, so the totals, counters, banner and sounds catch up only
 * after the cards land. Input stays blocked while `busy()` is true, and each action goes back to
 * the server through `send` or `deal`.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.casino.Blackjack;
import com.melmelix.network.BlackjackActionPayload;
import com.melmelix.network.BlackjackPayload;
import com.melmelix.registry.ModSounds;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The blackjack table. One window for a match's whole life: wager, deal,
 * play, result.
 *
 * The screen only renders what the server sent and sends the player's actions
 * back; the server decides the cards and the payouts.
 *
 * Each card is dealt, flipped, or swept away at a set moment on the clock, so
 * a hand plays out as a queue of timed animations. Results, counters and
 * sounds wait until the queue has finished. Closing in the middle of a match
 * asks for confirmation first, since leaving forfeits the stake.
 */
public class BlackjackScreen extends Screen {

    /**
     * Main GUI sheet, 256x256. The panel sits at the origin, the close icons at u=232, the button
     * strip at v=200, the small widgets at v=220 and the chip tiles at v=240, as the blit calls
     * below read it.
     */
    private static final ResourceLocation TEX = MelmeLixMod.id("textures/gui/blackjack.png");
    /**
     * Card sheet, 512x256. Faces sit in 13 columns per row, one row per code/13, and the card back
     * sits in column 13 of row 0.
     */
    private static final ResourceLocation CARDS = MelmeLixMod.id("textures/gui/blackjack_cards.png");

    /**
     * Panel size. left() and top() centre this rectangle on the screen, and every layout constant
     * below is relative to its corner.
     */
    private static final int W = 232;
    private static final int H = 200;

    /** Card cell in the sheet, and the card's size on the table. */
    private static final int CW = 27;
    private static final int CH = 35;
    /**
     * Real pixel size of the card sheet, passed to blit so cell coordinates map onto the texture.
     */
    private static final int CARDS_W = 512;
    private static final int CARDS_H = 256;

    /** The felt drawing area - the play strip. */
    private static final int FX0 = 8, FY0 = 18, FX1 = 224, FY1 = 154;

    /**
     * The shoe is copied from the same spot in the main sheet. It is redrawn, with a horizontal
     * shake, only while a shuffle runs.
     */
    private static final int SHOE_X = 194, SHOE_Y = 22;

    /**
     * Close icon. The hovered variant is the cell one CLOSE_S to the right (u=242).
     */
    private static final int CLOSE_X = 218, CLOSE_Y = 4, CLOSE_S = 10;

    /** Button strip: three 64-wide buttons. */
    private static final int[] BTN_X = { 14, 84, 154 };
    private static final int BTN_Y = 172;
    private static final int BTN_W = 64, BTN_H = 20;

    /** Row positions of the two hands. */
    private static final int DEALER_Y = 30;
    private static final int PLAYER_Y = 96;
    private static final int HAND_CX = 102;
    /**
     * Horizontal bounds the card rows may use, here 20 to 184. layout() squeezes the card spacing
     * so a long row stays between them.
     */
    private static final int HAND_L = FX0 + 12, HAND_R = FX1 - 40;

    /** Wager form and chip stack layout. */
    private static final int SLOT_Y = 36, SLOT_X0 = 46, SLOT_STEP = 24;
    /**
     * Stake picker: the minus arrow, the amount box and the plus arrow in one line. MATCH_Y is the
     * match-length button row, and CHIP_X/CHIP_BASE anchor the bottom of the chip stack.
     */
    private static final int AMT_Y = 64, LEFT_X = 76, BOX_X = 92, RIGHT_X = 144;
    private static final int MATCH_Y = 90, CHIP_X = 202, CHIP_BASE = 150;

    /**
     * ARGB text colours, all opaque.
     */
    private static final int GOLD = 0xFFE8C860;
    private static final int LIGHT = 0xFFEDE6D0;
    private static final int DIM = 0xFF9FB89F;
    private static final int RED = 0xFFE06050;

    /** Animation timings (seconds). */
    private static final double SLIDE = 0.25, GAP = 0.3, FLIP = 0.32, SWEEP = 0.3, SHUFFLE = 0.9;

    /**
     * Entity id of the dealer this table belongs to. Every outgoing action names it.
     */
    private final int dealer;
    /**
     * False while the wager form is shown. apply() sets it on the first state, and only again()
     * clears it.
     */
    private boolean table;
    /**
     * Latest payload from the server. The drawing code reads it, and it is the single source for
     * phase, stake, payout and flags.
     */
    private BlackjackPayload state;

    /**
     * material is an index into icons; -1 means none picked yet, which init() checks. type indexes
     * Blackjack.TARGET, BEST_OF and PAY_TENTHS and the minimum stake.
     */
    private int material = -1, amount = 4, type;
    /**
     * One display stack per wager material, built once in the constructor and used for icons,
     * counts and inventory lookups.
     */
    private final ItemStack[] icons = new ItemStack[6];

    /** Live cards. */
    private final List<CardView> playerCards = new ArrayList<>(), dealerCards = new ArrayList<>(),
            leaving = new ArrayList<>();
    /**
     * Hand number currently laid out. When a payload carries a different number, apply() sweeps
     * the old cards and deals fresh ones.
     */
    private int shownHand;
    /**
     * Clock time (seconds) up to which animations are scheduled. New cards queue after it, and
     * busy() stays true until it passes.
     */
    private double queueEnd;

    /** When the pending result is revealed, and when the last sweep began. */
    private double revealAt = -1, sweepStart = -1;
    /**
     * Start of the shoe shake, or -1 when there is none. drawTable resets it once SHUFFLE seconds
     * have passed.
     */
    private double shuffleAt = -1;
    /**
     * False between apply() and reveal(). While false, the banner is hidden and input is blocked.
     */
    private boolean revealed = true;

    /**
     * Counters as displayed. They lag the payload until reveal(), so the score changes when the
     * cards land, not when the packet arrives.
     */
    private int shownWins, shownLosses, shownResult;
    /**
     * Set when an action is sent and cleared by apply() or refused(). It blocks a second click
     * before the server answers.
     */
    private boolean awaiting;
    /**
     * True while the forfeit dialog is open. Clicks and keys are then handled only by the dialog.
     */
    private boolean confirm;

    private Component message = Component.empty();
    private int messageColor = LIGHT;

    /**
     * Clock time the match-end chip animation began, or -1 for none. chipsWon picks between the
     * count-up and the float-away.
     */
    private double chipsAt = -1;
    private boolean chipsWon;
    /**
     * Keeps the shuffle sound to once per shake; it is reset together with shuffleAt.
     */
    private boolean shuffleSounded;

    /**
     * Creates the table in its wager state. The dealer id is kept for every packet this screen
     * sends.
     */
    public BlackjackScreen(int dealer) {
        super(Component.translatable("gui.melmelix.blackjack.title"));
        this.dealer = dealer;
        for (int i = 0; i < icons.length; i++) icons[i] = new ItemStack(Blackjack.material(i));
    }

    /** Entry from the client: open for a game, or feed the table the outcome. */
    public static void receive(BlackjackPayload p) {
        // Looks up the open blackjack screen, if any. Payloads for a screen that is not open are
        // handled by action below.
        Minecraft mc = Minecraft.getInstance();
        BlackjackScreen open = mc.screen instanceof BlackjackScreen s ? s : null;
        // Action 0 opens a fresh table, 1 carries game state, 2 is a refusal and 3 closes the
        // table. Other values are ignored.
        switch (p.action()) {
            case 0 -> {
                // A fresh instance replaces any open screen, so stale cards and counters are never
                // carried over.
                BlackjackScreen screen = new BlackjackScreen(p.entityId());
                mc.setScreen(screen);
            }
            case 1 -> {
                // A state for a round in progress opens the table if it is not open yet.
                if (open == null && p.has(16)) {
                    open = new BlackjackScreen(p.entityId());
                    mc.setScreen(open);
                }
                // Without flag 16 and with no open table, a state payload is dropped.
                if (open != null) open.apply(p);
            }
            // A refusal shows in the open table's message line, or as a red action-bar message
            // when no table is open.
            case 2 -> {
                if (open != null) {
                    open.refused(p.message());
                } else if (mc.player != null) {
                    mc.player.displayClientMessage(p.message().copy().withStyle(ChatFormatting.RED), true);
                }
            }
            case 3 -> {
                // The server closes the table.
                if (open != null) mc.setScreen(null);
            }
            // Unknown actions do nothing.
            default -> { }
        }
    }

    /**
     * Wall clock in seconds. All animation times (start, flipStart, queueEnd, revealAt) are on
     * this scale, so they keep running while other screens pause the game.
     */
    private static double now() {
        return Util.getMillis() / 1000.0;
    }

    /**
     * Unlocks input, since no state will follow, and shows the server's reason in red with a low
     * bass note.
     */
    private void refused(Component why) {
        awaiting = false;
        message = why;
        messageColor = RED;
        play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.7f);
    }

    /**
     * The server's state lands here. The payload is the whole hand; cards not
     * shown yet are queued as animations after whatever is still playing.
     */
    private void apply(BlackjackPayload p) {
        // t is the arrival time. Every animation below is scheduled from it or from queueEnd,
        // whichever is later.
        double t = now();
        awaiting = false;
        // First state since the table opened or since again(). The counters are taken directly,
        // with no reveal lag.
        boolean first = !table || state == null;
        table = true;
        material = p.material();
        type = p.tableType();

        if (first) {
            shownWins = p.wins();
            shownLosses = p.losses();
            // Joining mid-match, or on any hand after the first: there is nothing to animate from,
            // so the current cards are laid out at once.
            if (p.has(16) || p.hand() > 1) {
                // A match already in progress: lay the cards down without deal animations.
                shownHand = p.hand();
                playerCards.clear();
                dealerCards.clear();
                for (int i = 0; i < p.player().length; i++)
                    playerCards.add(new CardView(p.player()[i], t - 1, i, p.player().length));
                for (int i = 0; i < p.dealer().length; i++)
                    dealerCards.add(new CardView(p.dealer()[i], t - 1, i, p.dealer().length));
                // Nothing is queued, and revealAt equal to t lets the next frame reveal the
                // message and counters at once.
                queueEnd = t;
                state = p;
                revealAt = t;
                revealed = false;
                message = p.message();
                messageColor = GOLD;
                return;
            }
            // Chip sound for the first deal of a fresh match; the normal deal path follows.
            play(ModSounds.BLACKJACK_CHIPS.get(), 1.0f, 0.8f);
        }

        // Cursor for scheduling. Starting at queueEnd makes a second payload wait for the previous
        // one's animations instead of overlapping them.
        double q = Math.max(t, queueEnd);

        if (p.hand() != shownHand) {
            // A new hand: sweep the old cards away, shuffle if the server says so,
            // then deal two cards each with the dealer's second card face down.
            if (!playerCards.isEmpty() || !dealerCards.isEmpty()) {
                // The old cards move to the leaving list, which drawTable slides off. The next
                // step starts 0.35 s later, just after the 0.3 s sweep ends.
                sweepStart = q;
                leaving.clear();
                leaving.addAll(playerCards);
                leaving.addAll(dealerCards);
                // Example of a new hand with old cards and a shuffle: sweep at t, shuffle at
                // t+0.35, deals at t+1.25, 1.55, 1.85 and 2.15, queueEnd t+2.45, reveal at t+2.55.
                q += 0.35;
            }
            playerCards.clear();
            dealerCards.clear();
            // The shuffle shake takes SHUFFLE seconds before the first new card leaves the shoe.
            if (p.has(8)) {
                shuffleAt = q;
                q += SHUFFLE;
            }
            shownHand = p.hand();
            int[] pc = p.player(), dc = p.dealer();
            // Alternates player card, dealer card, player card, dealer card, each GAP seconds
            // apart. Length checks allow a payload with fewer than two cards on a side.
            for (int i = 0; i < 2; i++) {
                if (i < pc.length) {
                    playerCards.add(new CardView(pc[i], q, 0, 0));
                    q += GAP;
                }
                if (i < dc.length) {
                    // The hole card is a back card (52) until it turns.
                    dealerCards.add(new CardView(i == 1 ? 52 : dc[i], q, 0, 0));
                    q += GAP;
                }
            }
        }

        // New player cards.
        for (int i = playerCards.size(); i < p.player().length; i++) {
            // Indices below the current list size are already on the table. Only the extra cards
            // in the payload are queued, one GAP apart after the cursor.
            playerCards.add(new CardView(p.player()[i], q, 0, 0));
            q += GAP;
        }
        // The hole card turns over once the server sends its face.
        if (dealerCards.size() >= 2 && p.dealer().length >= 2
                && dealerCards.get(1).code == 52 && p.dealer()[1] != 52) {
            // The existing hole card is flipped in place rather than replaced, so it keeps its
            // position and landed state. The face turns at the cursor time.
            CardView hole = dealerCards.get(1);
            hole.flipTo = p.dealer()[1];
            hole.flipStart = q;
            // The flip takes FLIP (0.32 s), so the next dealer card waits 0.4 s and appears after
            // the face is up.
            q += 0.4;
        }
        // Dealer draws are queued after the flip, so the hole card reveals before any extra cards
        // arrive.
        for (int i = dealerCards.size(); i < p.dealer().length; i++) {
            dealerCards.add(new CardView(p.dealer()[i], q, 0, 0));
            q += GAP;
        }

        // The state is stored at once, but counters and banner wait for revealAt, 0.1 s after the
        // last scheduled card start.
        queueEnd = q;
        state = p;
        revealAt = q + 0.1;
        revealed = false;
        // Any earlier message is cleared. reveal() sets the new one if the payload has text.
        message = Component.empty();
    }

    /** The banner, counters and sounds wait until the cards have landed. */
    private void reveal(double t) {
        // Copies the payload's score and result into the shown fields. render() calls this once
        // per apply, the first frame after revealAt.
        revealed = true;
        BlackjackPayload p = state;
        shownWins = p.wins();
        shownLosses = p.losses();
        shownResult = p.result();
        // An empty message leaves the current one in place. At match end (phase 2), reaching the
        // type's win target makes the message gold; every other message is red.
        if (!p.message().getString().isEmpty()) {
            message = p.message();
            messageColor = p.phase() == 2 && p.wins() >= Blackjack.TARGET[type]
                    ? GOLD : RED;
        }
        // Phase 2 starts the chip animation in drawTable, from this frame's time, and plays the
        // match win or loss sting.
        if (p.phase() == 2) {
            chipsWon = p.wins() >= Blackjack.TARGET[type];
            chipsAt = t;
            play(chipsWon ? ModSounds.BLACKJACK_WIN.get() : ModSounds.BLACKJACK_LOSE.get(), 1.0f, 0.9f);
            play(ModSounds.BLACKJACK_CHIPS.get(), 1.0f, 0.7f);
        } else if (p.phase() == 1) {
            // Result 3 (push) gets a hat note, wins get chips plus a bell, and other results get a
            // bass note.
            boolean won = isWin(p.result());
            if (won) play(ModSounds.BLACKJACK_CHIPS.get(), 1.1f, 0.6f);
            play(won ? SoundEvents.NOTE_BLOCK_BELL.value()
                    : (p.result() == 3 ? SoundEvents.NOTE_BLOCK_HAT.value()
                    : SoundEvents.NOTE_BLOCK_BASS.value()), won ? 1.2f : 0.8f, 0.5f);
        }
    }

    /**
     * Result codes counted as a player win. The same set picks the gold banner and the win sound.
     */
    private static boolean isWin(int r) {
        return r == 1 || r == 4 || r == 7;
    }

    /** Nothing may change under a moving table: actions wait on the animation. */
    private boolean busy() {
        // Input is refused while a reply is pending, a result is unrevealed, or cards are still
        // scheduled to leave the shoe.
        return awaiting || !revealed || now() < queueEnd;
    }

    /** Mid-match: closing forfeits the stake, so the close asks first. */
    private boolean midMatch() {
        // Any phase before 2 counts as mid-match, so closing then needs confirmation.
        return table && state != null && state.phase() != 2;
    }

    /**
     * How many of material m the local player carries. It returns 0 for the -1 sentinel or when
     * there is no player.
     */
    private int owned(int m) {
        Minecraft mc = Minecraft.getInstance();
        return m < 0 || mc.player == null ? 0 : mc.player.getInventory().countItem(icons[m].getItem());
    }

    /**
     * Deal is possible only on the wager form, with no reply pending, a picked material and a
     * stake from the minimum up to 64 that the inventory covers.
     */
    private boolean canDeal() {
        return !table && !awaiting && material >= 0 && amount >= Blackjack.minStake(type)
                && amount <= 64 && owned(material) >= amount;
    }

    // ---- Outgoing ----------------------------------------------------------

    private void send(int action) {
        // Sends a bare action code for the current phase (1 hit, 2 stand, 3 double, 4 next, 5
        // forfeit). Input then waits for the server's reply.
        PacketDistributor.sendToServer(BlackjackActionPayload.of(dealer, action));
        awaiting = true;
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.4f);
    }

    private void deal() {
        if (!canDeal()) return;
        // Action 0 carries the full wager: material index, amount and match type.
        PacketDistributor.sendToServer(new BlackjackActionPayload(
                dealer, 0, material, amount, type));
        awaiting = true;
        message = Component.empty();
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.4f);
    }

    /** Post-match: clear the table back to the wager form, keeping the stake where possible. */
    private void again() {
        // Resets the screen to the wager form. The server is not contacted, so it relies on the
        // server having ended the match (phase 2).
        table = false;
        state = null;
        playerCards.clear();
        dealerCards.clear();
        leaving.clear();
        shownHand = 0;
        shownLosses = 0;
        shownWins = 0;
        shownResult = 0;
        chipsAt = -1;
        revealed = true;
        message = Component.empty();
        // Keeps the stake within the minimum and the player's holdings. If the player holds less
        // than the minimum, the amount is pulled to the minimum.
        amount = Mth.clamp(amount, Blackjack.minStake(type),
                Math.max(Blackjack.minStake(type), owned(material)));
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.4f);
    }

    /** Step the stake, clamped between the minimum and what the player holds (at most 64). */
    private void nudge(int by) {
        // Example: minimum 4, 30 held. The cap is 30, so nudge(10) from 25 gives 30. With 2 held
        // the cap rises to the minimum, so the amount stays at 4.
        int max = Math.max(Blackjack.minStake(type), Math.min(64, owned(material)));
        int was = amount;
        amount = Mth.clamp(amount + by, Blackjack.minStake(type), max);
        if (amount != was) play(ModSounds.BLACKJACK_CHIPS.get(), 1.3f, 0.25f);
    }

    // ---- Layout ------------------------------------------------------------

    private int left() {
        // Left edge of the centred panel; width comes from Screen.
        return (width - W) / 2;
    }

    private int top() {
        return (height - H) / 2;
    }

    /**
     * Hit test in panel-relative coordinates, so callers pass layout constants directly. The range
     * is half-open on the right and bottom edges.
     */
    private boolean over(double mx, double my, int x, int y, int w, int h) {
        int l = left() + x, t = top() + y;
        return mx >= l && mx < l + w && my >= t && my < t + h;
    }

    /**
     * Screen calls init again on resize, and the early return keeps the player's choice from being
     * reset then.
     */
    @Override
    protected void init() {
        super.init();
        // A picked material means the defaults were already chosen.
        if (material >= 0) return;
        // Default to the first material the player holds enough of for the minimum stake.
        for (int i = 0; i < icons.length; i++) {
            if (owned(i) >= Blackjack.minStake(type)) {
                material = i;
                break;
            }
        }
        if (material < 0) material = 0;
        // The default stake is 10, or less if the player holds less, but never below the type's
        // minimum.
        amount = Mth.clamp(Math.min(10, owned(material)), Blackjack.minStake(type), 64);
    }

    // ---- Input -------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled; other buttons go to the base screen.
        if (button != 0) return super.mouseClicked(mx, my, button);
        // While the dialog is open, every left click is consumed. Only the forfeit and stay
        // buttons react.
        if (confirm) {
            if (over(mx, my, confirmX(0), confirmY(), BTN_W, BTN_H)) {
                PacketDistributor.sendToServer(BlackjackActionPayload.of(dealer, 5));
                play(ModSounds.BLACKJACK_CHIPS.get(), 0.8f, 0.6f);
                minecraft.setScreen(null);
            } else if (over(mx, my, confirmX(1), confirmY(), BTN_W, BTN_H)) {
                confirm = false;
                play(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.4f);
            }
            return true;
        }
        // The close box goes through onClose, so mid-match it opens the dialog instead of closing.
        if (over(mx, my, CLOSE_X, CLOSE_Y, CLOSE_S, CLOSE_S)) {
            onClose();
            return true;
        }
        // Shift makes the stake arrows step by 10 instead of 1.
        boolean shift = hasShiftDown();
        if (!table) {
            // Six material slots, SLOT_STEP apart.
            for (int i = 0; i < 6; i++) {
                if (over(mx, my, SLOT_X0 + i * SLOT_STEP, SLOT_Y, 20, 20)) {
                    if (material != i) {
                        material = i;
                        // Switching material shrinks the stake to what is held of the new one,
                        // bounded to the minimum and 64.
                        amount = Mth.clamp(Math.min(amount, owned(i)), Blackjack.minStake(type), 64);
                        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.4f);
                    }
                    return true;
                }
            }
            if (over(mx, my, LEFT_X, AMT_Y + 2, 12, 12)) {
                nudge(shift ? -10 : -1);
                return true;
            }
            if (over(mx, my, RIGHT_X, AMT_Y + 2, 12, 12)) {
                nudge(shift ? 10 : 1);
                return true;
            }
            for (int i = 0; i < 3; i++) {
                if (over(mx, my, BTN_X[i], MATCH_Y, BTN_W, BTN_H)) {
                    if (type != i) {
                        type = i;
                        // A longer match type can have a higher minimum, so the stake is raised to
                        // it if needed. It is never lowered.
                        amount = Math.max(amount, Blackjack.minStake(type));
                        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.1f, 0.4f);
                    }
                    return true;
                }
            }
            if (over(mx, my, BTN_X[1], BTN_Y, BTN_W, BTN_H)) {
                deal();
                return true;
            }
            return super.mouseClicked(mx, my, button);
        }

        // Table mode: clicks act only when a state exists and nothing is animating. Otherwise they
        // fall through to the base screen.
        BlackjackPayload p = state;
        // Hit and stand are always offered in phase 0; double needs flag 2 on the payload.
        if (p != null && !busy()) {
            switch (p.phase()) {
                case 0 -> {
                    if (over(mx, my, BTN_X[0], BTN_Y, BTN_W, BTN_H)) send(1);
                    else if (over(mx, my, BTN_X[1], BTN_Y, BTN_W, BTN_H)) send(2);
                    else if (over(mx, my, BTN_X[2], BTN_Y, BTN_W, BTN_H) && p.has(2))
                        send(3);
                }
                case 1 -> {
                    if (over(mx, my, BTN_X[1], BTN_Y, BTN_W, BTN_H)) send(4);
                }
                // Phase 2 and above: left button plays again, right button leaves.
                default -> {
                    if (over(mx, my, BTN_X[0], BTN_Y, BTN_W, BTN_H)) again();
                    else if (over(mx, my, BTN_X[2], BTN_Y, BTN_W, BTN_H)) onClose();
                }
            }
            // Every click on an idle table is consumed, even one that misses all buttons.
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Scrolling over the stake row steps the amount: up adds, down subtracts, and shift
        // multiplies by 10.
        if (!table && !confirm && scrollY != 0
                && over(mx, my, LEFT_X, AMT_Y - 4, RIGHT_X + 12 - LEFT_X, 24)) {
            nudge((scrollY > 0 ? 1 : -1) * (hasShiftDown() ? 10 : 1));
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The dialog swallows all keys; Escape (GLFW key 256) dismisses it.
        if (confirm) {
            if (key == 256) {
                confirm = false;
                return true;
            }
            return true;
        }
        // The inventory key closes the table through onClose, so mid-match it asks first.
        if (minecraft != null && minecraft.options.keyInventory.matches(key, scan)) {
            onClose();
            return true;
        }
        // Space and both Enter keys (GLFW 32, 257, 335) trigger the main action for the current
        // mode.
        boolean go = key == 32 || key == 257 || key == 335;
        if (!table) {
            if (go) {
                deal();
                return true;
            }
            // GLFW 263 is the left arrow and 262 the right arrow; shift steps by 10.
            if (key == 263 || key == 262) {  // left / right arrows
                nudge((key == 262 ? 1 : -1) * (hasShiftDown() ? 10 : 1));
                return true;
            }
        } else if (state != null && !busy()) {
            int phase = state.phase();
            if (phase == 0) {
                // H, S and D (GLFW 72, 83, 68) hit, stand and double, with double gated by flag 2
                // as on the button.
                if (key == 72) {
                    send(1);
                    return true;
                }
                if (key == 83) {
                    send(2);
                    return true;
                }
                if (key == 68 && state.has(2)) {
                    send(3);
                    return true;
                }
            } else if (go && phase == 1) {
                // Phase 1 waits for the player to go on to the next hand.
                send(4);
                return true;
            } else if (go) {
                // At match end the go keys return to the wager form.
                again();
                return true;
            }
        }
        return super.keyPressed(key, scan, mods);
    }

    /** A mid-match table asks before the stake is forfeited. */
    @Override
    public void onClose() {
        // Mid-match, closing only raises the dialog; the screen closes after the forfeit button
        // sends action 5.
        if (midMatch()) {
            confirm = true;
            play(SoundEvents.UI_BUTTON_CLICK.value(), 0.8f, 0.4f);
            return;
        }
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.4f);
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so the world keeps ticking behind the table.
        return false;
    }

    // ---- Render ------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Draws the background first, then the panel and the table on top.
        super.render(g, mouseX, mouseY, partial);
        double t = now();
        // The reveal is driven by rendering. A payload's result shows on the first frame after its
        // last card is scheduled.
        if (!revealed && revealAt >= 0 && t >= revealAt) reveal(t);

        int l = left(), tp = top();
        // Panel body from the top-left of the main sheet.
        g.blit(TEX, l, tp, 0, 0, W, H, 256, 256);
        g.drawString(font, title, l + 10, tp + 6, GOLD, false);

        // No hover highlight while the dialog covers the panel.
        boolean overClose = !confirm && over(mouseX, mouseY, CLOSE_X, CLOSE_Y, CLOSE_S, CLOSE_S);
        g.blit(TEX, l + CLOSE_X, tp + CLOSE_Y,
                232 + (overClose ? CLOSE_S : 0), 0, CLOSE_S, CLOSE_S, 256, 256);

        // While the confirm dialog is up, the table beneath ignores the mouse.
        int mx = confirm ? -1000 : mouseX, my = confirm ? -1000 : mouseY;
        // Each mode draws itself and returns the tooltip for whatever is hovered, or null.
        Component tip = table ? drawTable(g, l, tp, mx, my, t) : drawWager(g, l, tp, mx, my);

        if (!message.getString().isEmpty())
            centered(g, message, l + W / 2, tp + 159, W - 20, messageColor, true);

        // The dialog is drawn last and suppresses all tooltips.
        if (confirm) {
            drawConfirm(g, l, tp, mouseX, mouseY);
        } else if (tip != null) {
            g.renderTooltip(font, tip, mouseX, mouseY);
        } else if (overClose) {
            g.renderTooltip(font, Component.translatable("gui.melmelix.close"), mouseX, mouseY);
        }
    }

    /** Idle table: the wager form. */
    private Component drawWager(GuiGraphics g, int l, int tp, int mx, int my) {
        // Later hovers overwrite earlier ones, so the last matching widget wins the tooltip.
        Component tip = null;
        centered(g, Component.translatable("gui.melmelix.blackjack.wager"), l + W / 2, tp + 24, W - 32, GOLD, false);

        for (int i = 0; i < 6; i++) {
            int x = l + SLOT_X0 + i * SLOT_STEP, y = tp + SLOT_Y;
            // The selected slot uses the frame 20 pixels to the right in the sheet.
            g.blit(TEX, x, y, material == i ? 72 + 20 : 72, 220, 20, 20, 256, 256);
            g.renderItem(icons[i], x + 2, y + 2);
            int have = owned(i);
            // Every slot shows its count, 0 included.
            g.renderItemDecorations(font, icons[i], x + 2, y + 2, have > 0 ? String.valueOf(have) : "0");
            if (over(mx, my, SLOT_X0 + i * SLOT_STEP, SLOT_Y, 20, 20))
                tip = Blackjack.hard(i)
                        ? Component.translatable("gui.melmelix.blackjack.material_hard", icons[i].getHoverName(), have)
                        : Component.translatable("gui.melmelix.blackjack.material", icons[i].getHoverName(), have);
        }

        // Arrow states: disabled at the limits, highlighted on hover. The up limit matches nudge's
        // cap unless holdings are below the minimum.
        boolean canDown = amount > Blackjack.minStake(type);
        boolean canUp = amount < Math.min(64, owned(material));
        boolean overLeft = over(mx, my, LEFT_X, AMT_Y + 2, 12, 12);
        boolean overRight = over(mx, my, RIGHT_X, AMT_Y + 2, 12, 12);
        // Minus arrow cells at u=0, 12 and 24 (normal, hover, disabled); plus arrow cells at u=36,
        // 48 and 60.
        g.blit(TEX, l + LEFT_X, tp + AMT_Y + 2, !canDown ? 24 : (overLeft ? 12 : 0), 220, 12, 12, 256, 256);
        g.blit(TEX, l + RIGHT_X, tp + AMT_Y + 2, !canUp ? 60 : (overRight ? 48 : 36), 220, 12, 12, 256, 256);
        g.blit(TEX, l + BOX_X, tp + AMT_Y, 112, 220, 48, 16, 256, 256);
        g.renderItem(icons[material], l + BOX_X + 2, tp + AMT_Y);
        // Multiplication sign and amount, centred in the 26 pixels right of the icon. The text
        // turns red when the player holds fewer than the stake.
        String n = "\u00d7" + amount;
        g.drawString(font, n, l + BOX_X + 20 + (26 - font.width(n)) / 2, tp + AMT_Y + 4,
                owned(material) >= amount ? LIGHT : RED, false);
        if (overLeft || overRight || over(mx, my, BOX_X, AMT_Y, 48, 16))
            tip = Component.translatable("gui.melmelix.blackjack.amount_tip",
                    Blackjack.minStake(type), 64);

        // The stake as a chip stack on the table.
        drawChips(g, l, tp, amount, 0, -1);

        // Match-length buttons. The selected type uses state 3, and each shows its win target and
        // payout multiplier beneath.
        for (int i = 0; i < 3; i++) {
            boolean hover = over(mx, my, BTN_X[i], MATCH_Y, BTN_W, BTN_H);
            button(g, l + BTN_X[i], tp + MATCH_Y, type == i ? 3 : (hover ? 1 : 0),
                    Component.translatable("gui.melmelix.blackjack.best_of", Blackjack.BEST_OF[i]));
            Component sub = Component.translatable("gui.melmelix.blackjack.match_sub",
                    Blackjack.TARGET[i], tenths(Blackjack.PAY_TENTHS[i]));
            small(g, sub, l + BTN_X[i] + BTN_W / 2, tp + MATCH_Y + 23,
                    type == i ? GOLD : DIM);
            if (hover)
                tip = Component.translatable("gui.melmelix.blackjack.match_tip",
                        Blackjack.BEST_OF[i], Blackjack.TARGET[i], tenths(Blackjack.PAY_TENTHS[i]));
        }

        // Expected return for the current stake and type, named with the picked item.
        Component item = icons[material].getHoverName();
        centered(g, Component.translatable("gui.melmelix.blackjack.pays",
                Blackjack.payout(amount, type), item),
                l + W / 2, tp + MATCH_Y + 36, W - 32, GOLD, false);
        small(g, Blackjack.hard(material)
                        ? Component.translatable("gui.melmelix.blackjack.hard_note")
                        : Component.translatable("gui.melmelix.blackjack.rules_note"),
                l + W / 2, tp + MATCH_Y + 50, Blackjack.hard(material) ? RED : DIM);

        // The Deal button greys out whenever canDeal fails. Its tooltip explains only the shortage
        // case; other reasons give no tooltip.
        boolean overDeal = over(mx, my, BTN_X[1], BTN_Y, BTN_W, BTN_H);
        button(g, l + BTN_X[1], tp + BTN_Y, !canDeal() ? 2 : (overDeal ? 1 : 0),
                Component.translatable("gui.melmelix.blackjack.deal"));
        // A greyed Deal button explains itself when the player holds too few.
        if (overDeal && !canDeal() && !awaiting)
            tip = owned(material) < amount
                    ? Component.translatable("gui.melmelix.blackjack.short", amount, item) : null;
        return tip;
    }

    /** A match: the table, cards in motion, the hand. */
    private Component drawTable(GuiGraphics g, int l, int tp, int mx, int my, double t) {
        // The state may be null before the first payload. Every use of p below is guarded.
        BlackjackPayload p = state;
        Component tip = null;

        if (p != null) {
            // The header frames the whole match: best-of and wins to get.
            Component head = Component.translatable("gui.melmelix.blackjack.header",
                    Blackjack.BEST_OF[type], shownWins, Blackjack.TARGET[type]);
            // Right-aligned so the header ends 6 pixels left of the close box.
            g.drawString(font, head, l + CLOSE_X - 6 - font.width(head), tp + 6, LIGHT, false);
        }

        // The shoe shakes while the deck is shuffled.
        if (shuffleAt >= 0 && t >= shuffleAt && t < shuffleAt + SHUFFLE) {
            // The sound fires on the first frame inside the shake window.
            if (shuffleAt + 0.0 <= t && !shuffleSounded) {
                shuffleSounded = true;
                play(ModSounds.BLACKJACK_SHUFFLE.get(), 1.0f, 0.8f);
            }
            // About a 1.5-pixel shake driven by the clock, rounded to whole pixels.
            int dx = (int) Math.round(Math.sin(t * 60) * 1.5);
            g.blit(TEX, l + SHOE_X + dx, tp + SHOE_Y, 194, 22, 24, 30, 256, 256);
        } else if (shuffleAt >= 0 && t >= shuffleAt + SHUFFLE) {
            // The window has passed: clear it so the next shuffle can sound again.
            shuffleAt = -1;
            shuffleSounded = false;
        }

        // The felt: cards are clipped to the play strip so they never cross the buttons.
        g.enableScissor(l + FX0, tp + FY0, l + FX1, tp + FY1);

        if (sweepStart >= 0) {
            // The sweep: the old cards slide off to the left.
            double u = (t - sweepStart) / SWEEP;
            // u runs from 0 to 1 over SWEEP. At 1 the leaving cards are dropped and the sweep
            // ends.
            if (u >= 1) {
                leaving.clear();
                sweepStart = -1;
            } else if (u >= 0) {
                for (CardView v : leaving) {
                    // Ease-in slide: at u=0.5 the cards have moved 50 of 200 pixels left, then the
                    // scissor clips them.
                    double dx = -u * u * 200;
                    drawCard(g, l + (int) Math.round(v.x + dx), tp + (int) Math.round(v.y), v.code, 1);
                }
            } else {
                // Before the sweep starts, the old hand stays where it is.
                for (CardView v : leaving)
                    drawCard(g, l + (int) Math.round(v.x), tp + (int) Math.round(v.y), v.code, 1);
            }
        }

        // Layout: cards of a row share the play strip width, overlapping if they must.
        layout(dealerCards, DEALER_Y, t, l, tp, g);
        // Drawn after the sweep so new cards appear over departing ones, and before the scissor
        // ends so both rows stay clipped.
        layout(playerCards, PLAYER_Y, t, l, tp, g);
        g.disableScissor();

        // Totals count only cards that have landed; the face-down hole card is left out.
        int dt = landedTotal(dealerCards, t), pt = landedTotal(playerCards, t);
        // Card code 52 in second place means the hole card is still face down, so the dealer label
        // shows a partial count.
        boolean hole = dealerCards.size() >= 2 && dealerCards.get(1).code == 52;
        if (!dealerCards.isEmpty()) {
            Component d = Component.translatable(hole
                    ? "gui.melmelix.blackjack.dealer_showing" : "gui.melmelix.blackjack.dealer_total", dt);
            g.drawString(font, d, l + FX0 + 6, tp + FY0 + 3, dt > 21 ? RED : LIGHT, false);
        }
        if (!playerCards.isEmpty()) {
            // The soft label is used only below 21. A total of 21 shows gold, over 21 red.
            Component y = Component.translatable(softLanded(playerCards, t) && pt < 21
                            ? "gui.melmelix.blackjack.you_soft" : "gui.melmelix.blackjack.you_total", pt);
            // Centred under the player row, at the row's top plus card height plus 3.
            centered(g, y, l + HAND_CX, tp + PLAYER_Y + CH + 3, 160, pt > 21 ? RED : (pt == 21 ? GOLD : LIGHT), false);
        }

        // The rule line printed on the felt.
        small(g, Component.translatable(p != null && p.has(4)
                        ? "gui.melmelix.blackjack.felt_hard" : "gui.melmelix.blackjack.felt"),
                l + HAND_CX, tp + DEALER_Y + 46,
                p != null && p.has(4) ? 0xFFC08070 : 0xFF8FA070);

        // The score: wins of the needed, with pips for wins and for losses beside them.
        int target = Blackjack.TARGET[type];
        // Score line sits 12 pixels above the bottom of the felt.
        int px = l + FX0 + 6, py = tp + FY1 - 12;
        g.drawString(font, Component.translatable("gui.melmelix.blackjack.wins_of",
                shownWins, target), px, py - 1, GOLD, false);
        // Pips start 4 pixels after the measured width of the translated text, so they follow any
        // language's length.
        int ox = px + font.width(Component.translatable("gui.melmelix.blackjack.wins_of",
                shownWins, target)) + 4;
        for (int i = 0; i < target; i++)
            pip(g, ox + i * 6, py, i < shownWins ? 0xFFF0C040 : 0xFF2A4A30);
        // Loss pips follow after a 6-pixel gap. Both groups have TARGET pips, filled by the shown
        // counters.
        ox += target * 6 + 6;
        for (int i = 0; i < target; i++)
            pip(g, ox + i * 6, py, i < shownLosses ? 0xFFD03030 : 0xFF2A4A30);
        // The tooltip area spans from the first win pip to the last loss pip.
        if (mx >= ox - 6 - target * 6 && mx < ox + target * 6 && my >= py - 2 && my < py + 8)
            tip = Component.translatable("gui.melmelix.blackjack.score_tip", shownWins, shownLosses, target);

        // The stake: the chips count up to the payout on a win and float away on a loss.
        if (p != null) {
            // During play the stack shows the stake. After a won match it counts up to the payout
            // over 0.6 s.
            int chips = p.stake();
            if (chipsAt >= 0 && chipsWon) {
                // Example: stake 10, payout 25, halfway through gives round(17.5) = 18 items.
                double u = Mth.clamp((t - chipsAt) / 0.6, 0, 1);
                chips = (int) Math.round(p.stake() + (p.payout() - p.stake()) * u);
            }
            // On a loss the stack rises and fades over 0.8 s (see drawChips); otherwise it stays
            // put.
            drawChips(g, l, tp, chips, chipsAt >= 0 && !chipsWon ? t - chipsAt : 0,
                    chipsAt >= 0 && !chipsWon ? 1 : 0);
            if (over(mx, my, CHIP_X - 2, 90, 20, 62))
                tip = Component.translatable("gui.melmelix.blackjack.stake_tip",
                        p.stake(), icons[material].getHoverName(),
                        Blackjack.payout(p.stake(), type));
        }

        // The banner: the server's result, revealed with the cards, on a plate sized to the words.
        if (p != null && revealed && p.phase() != 0 && shownResult != 0)
            banner(g, l, tp, p);

        // The buttons for the current phase.
        boolean busy = busy();
        // The button set follows the phase: three play buttons, one next button, or again and
        // leave.
        if (p != null) switch (p.phase()) {
            case 0 -> {
                boolean canDouble = p.has(2);
                String[] keys = { "hit", "stand", "double" };
                for (int i = 0; i < 3; i++) {
                    // Buttons show disabled while busy, and double also when flag 2 is off,
                    // matching the input checks.
                    boolean enabled = !busy && (i < 2 || canDouble);
                    boolean hover = over(mx, my, BTN_X[i], BTN_Y, BTN_W, BTN_H);
                    button(g, l + BTN_X[i], tp + BTN_Y, !enabled ? 2 : (hover ? 1 : 0),
                            Component.translatable("gui.melmelix.blackjack." + keys[i]));
                    if (hover) tip = Component.translatable("gui.melmelix.blackjack." + keys[i] + "_tip");
                }
            }
            case 1 -> {
                boolean hover = over(mx, my, BTN_X[1], BTN_Y, BTN_W, BTN_H);
                // Phase 1 has no tooltip; only the next button is shown.
                button(g, l + BTN_X[1], tp + BTN_Y, busy ? 2 : (hover ? 1 : 0),
                        Component.translatable("gui.melmelix.blackjack.next"));
            }
            default -> {
                boolean overAgain = over(mx, my, BTN_X[0], BTN_Y, BTN_W, BTN_H);
                boolean overLeave = over(mx, my, BTN_X[2], BTN_Y, BTN_W, BTN_H);
                button(g, l + BTN_X[0], tp + BTN_Y, busy ? 2 : (overAgain ? 1 : 0),
                        Component.translatable("gui.melmelix.blackjack.again"));
                button(g, l + BTN_X[2], tp + BTN_Y, busy ? 2 : (overLeave ? 1 : 0),
                        Component.translatable("gui.melmelix.blackjack.leave"));
            }
        }
        return tip;
    }

    /**
     * Position and animate one row of cards. Cards sit at most 30 pixels apart,
     * overlapping when the row is long; the row centers on HAND_CX.
     */
    private void layout(List<CardView> row, int y, double t, int l, int tp, GuiGraphics g) {
        // Recomputed every frame, so rows respace as cards are added.
        int n = row.size();
        // Example: two cards give step min(30, 137) = 30. Seven cards give 137/6 = 22.8, so the
        // row fills HAND_L to HAND_R exactly.
        double step = n <= 1 ? 0 : Math.min(30.0, (double) (HAND_R - HAND_L - CW) / (n - 1));
        // Left edge so the row, from the first card's edge to the last card's far edge, centres on
        // HAND_CX: for two cards 102 - 57/2 = 73.5.
        double x0 = HAND_CX - (CW + step * (n - 1)) / 2.0;
        for (int i = 0; i < n; i++) {
            CardView v = row.get(i);
            double tx = x0 + step * i;
            double ty = y;
            // A card not yet dealt is drawn nowhere. Its position tracks the target so it is ready
            // when its start time comes.
            if (t < v.start) {
                v.x = tx;
                v.y = ty;
                continue;
            }
            // The deal sound plays once, when the card first leaves the shoe, with a slight random
            // pitch.
            if (!v.dealtSound) {
                v.dealtSound = true;
                play(ModSounds.BLACKJACK_DEAL.get(), 0.95f + (float) Math.random() * 0.1f, 0.6f);
            }
            // Slide progress over SLIDE seconds. landedTotal uses the same end time to count the
            // card.
            double u = Mth.clamp((t - v.start) / SLIDE, 0, 1);
            // Ease-out cubic: at u=0.5 the card is 87.5% of the way there.
            double e = 1 - (1 - u) * (1 - u) * (1 - u);
            if (u < 1) {
                // Start point near the shoe's top-left.
                double sx = 195, sy = 26;  // the cards slide out of the shoe
                v.x = sx + (tx - sx) * e;
                v.y = sy + (ty - sy) * e;
            } else if (v.x < -500) {
                // A card that never slid on screen still holds the -1000 sentinel from the
                // constructor, so it snaps to its target instead of gliding.
                v.x = tx;
                v.y = ty;
            } else {
                // settled: compact glides to make room
                v.x += (tx - v.x) * 0.25;
                // Each frame closes a quarter of the gap and snaps within 0.3 px, so landed cards
                // settle when a new card shrinks the spacing.
                if (Math.abs(tx - v.x) < 0.3) v.x = tx;
                v.y = ty;
            }

            int code = v.code;
            float sx = 1;
            // Flip: width follows |cos(πf)| over FLIP seconds, so f=0.25 gives 0.71 and f=0.5
            // gives zero width, where the face swaps to flipTo.
            if (v.flipStart >= 0 && t >= v.flipStart) {
                double f = (t - v.flipStart) / FLIP;
                if (!v.flipSound) {
                    v.flipSound = true;
                    play(ModSounds.BLACKJACK_FLIP.get(), 1.0f, 0.7f);
                }
                // When the flip ends, the new face becomes permanent and flipStart returns to -1,
                // which stops the animation and makes the hole check false.
                if (f >= 1) {
                    v.code = v.flipTo;
                    v.flipStart = -1;
                    code = v.code;
                } else {
                    // The face swaps at the halfway point, when the card is edge-on.
                    sx = (float) Math.abs(Math.cos(Math.PI * f));
                    code = f < 0.5 ? v.code : v.flipTo;
                }
            }
            drawCard(g, l + (int) Math.round(v.x), tp + (int) Math.round(v.y), code, sx);
        }
    }

    /** One card cell from the sheet, drawn wide open or squeezed edge-on mid-flip. */
    private void drawCard(GuiGraphics g, int x, int y, int code, float scaleX) {
        int u, v;
        // Codes 0 to 51 index the sheet as column code%13 and row code/13; anything else draws the
        // back.
        if (code >= 0 && code < 52) {
            u = (code % 13) * CW;
            v = (code / 13) * CH;
        } else {
            // Card back cell: column 13, row 0.
            u = 13 * CW;
            v = 0;
        }
        // The pose scales around the card's horizontal centre, so a flipping card narrows toward
        // its middle. The 0.02 floor keeps the scale from reaching zero.
        g.pose().pushPose();
        g.pose().translate(x + CW / 2f, 0, 0);
        g.pose().scale(Math.max(0.02f, scaleX), 1, 1);
        g.pose().translate(-CW / 2f, 0, 0);
        // Soft drop shadow one pixel right and down, squeezed with the card.
        g.fill(1, y + 2, 1 + CW, y + CH + 1, 0x50000000);
        g.blit(CARDS, 0, y, u, v, CW, CH, CARDS_W, CARDS_H);
        g.pose().popPose();
    }

    /** The total of what has landed on the felt - keeps the count in step with the eye. */
    private static int landedTotal(List<CardView> row, double t) {
        java.util.List<Integer> hand = new java.util.ArrayList<>();
        // Only cards whose slide has finished, excluding backs, are passed to Blackjack.total.
        for (CardView v : row) if (t >= v.start + SLIDE && v.code != 52) hand.add(v.code);
        return Blackjack.total(hand);
    }

    /** Softness only from cards that have landed. */
    private static boolean softLanded(List<CardView> row, double t) {
        java.util.List<Integer> hand = new java.util.ArrayList<>();
        for (CardView v : row) if (t >= v.start + SLIDE && v.code != 52) hand.add(v.code);
        return Blackjack.isSoft(hand);
    }

    /**
     * The stake as a stack of chips: 14x4 sheet tiles, one per four items, with
     * the item on top. {@code lostFor}/{@code lost}: the stack rising and fading
     * away when the stake is lost.
     */
    private void drawChips(GuiGraphics g, int l, int tp, int count, double lostFor, int lost) {
        // The -1 sentinel is mapped to material 0 so the icon and tile lookups stay in range.
        int m = Math.max(0, material);
        // One chip per four items, rounded up, with 1 to 14 chips. Ten items give 3 chips, and 64
        // would give 16, clamped to 14.
        int chips = Mth.clamp((count + 3) / 4, 1, 14);
        int dy = 0;
        float alpha = 1;
        if (lost > 0) {
            // The loss animation lasts 0.8 s: the stack rises up to 70 pixels while alpha drops to
            // zero, and drawing stops once it is nearly invisible.
            double u = Mth.clamp(lostFor / 0.8, 0, 1);
            dy = (int) Math.round(-u * 70);
            alpha = (float) (1 - u);
            if (alpha <= 0.02f) return;
        }
        // The tint and blending apply the fade to the chip tiles. Colour is reset to opaque before
        // the item is drawn.
        g.setColor(1, 1, 1, alpha);
        RenderSystem.enableBlend();
        for (int i = 0; i < chips; i++) {
            // (i*7)%3 - 1 jitters chips by -1, 0 or +1 pixel, giving a hand-stacked look. Each
            // chip sits 3 pixels above the last.
            int x = l + CHIP_X + (i * 7) % 3 - 1;
            int y = tp + CHIP_BASE - 5 - i * 3 + dy;
            g.blit(TEX, x, y, 14 * m, 240, 14, 4, 256, 256);
        }
        g.setColor(1, 1, 1, 1);
        // The item icon rests 18 pixels above the top chip, so it moves up with taller stacks and
        // with the loss rise.
        int iy = tp + CHIP_BASE - 5 - chips * 3 - 18 + dy;
        g.renderItem(icons[m], l + CHIP_X - 1, iy);
        // The amount reads on the item itself.
        g.renderItemDecorations(font, icons[m], l + CHIP_X - 1, iy, String.valueOf(count));
    }

    /**
     * Two overlapping fills make a small rounded 5x6 marker.
     */
    private void pip(GuiGraphics g, int x, int y, int color) {
        g.fill(x, y + 1, x + 5, y + 5, color);
        g.fill(x + 1, y, x + 4, y + 6, color);
    }

    private void banner(GuiGraphics g, int l, int tp, BlackjackPayload p) {
        // Result code to banner key. Codes without a case, including 3, read as a push.
        String key = switch (shownResult) {
            case 1 -> "r_win";
            case 2 -> "r_lose";
            case 4 -> "r_blackjack";
            case 5 -> "r_dealer_bj";
            case 6 -> "r_bust";
            case 7 -> "r_dealer_bust";
            default -> "r_push";
        };
        Component text = Component.translatable("gui.melmelix.blackjack." + key);
        // With flag 1, any non-push result is wrapped in the "twice" message.
        if (p.has(1) && shownResult != 3)
            text = Component.translatable("gui.melmelix.blackjack.twice", text);
        if (p.phase() == 2)
            text = Component.translatable(p.wins() >= Blackjack.TARGET[type]
                    ? "gui.melmelix.blackjack.match_win" : "gui.melmelix.blackjack.match_loss", text);

        // The plate is 8 pixels wider than the text on each side, capped at the panel's inner
        // width; centered() shrinks longer text to fit.
        int w = Math.min(W - 32, font.width(text) + 16);
        int x = l + HAND_CX - w / 2, y = tp + DEALER_Y + 40;
        // Gold for wins, light for a push, red otherwise. The same colour is used for the text and
        // the top and bottom rules.
        int color = isWin(shownResult) ? GOLD : (shownResult == 3 ? LIGHT : RED);
        g.pose().pushPose();
        g.pose().translate(0, 0, 200);  // over the felt, under the confirm dialog
        g.fill(x, y, x + w, y + 15, 0xD0101010);
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + 14, x + w, y + 15, color);
        centered(g, text, l + HAND_CX, y + 4, w - 8, color, false);
        g.pose().popPose();
    }

    // ---- Confirm -----------------------------------------------------------

    private int confirmX(int i) {
        // Panel-relative x of the forfeit (0) and stay (1) buttons. The click code and the dialog
        // drawing both use these values.
        return i == 0 ? 48 : 120;
    }

    private int confirmY() {
        return 104;
    }

    private void drawConfirm(GuiGraphics g, int l, int tp, int mouseX, int mouseY) {
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);
        // Dims the whole panel and draws the dialog at z 400, above the banner at 200.
        g.fill(l + 4, tp + 4, l + W - 4, tp + H - 4, 0xA0000000);
        int x0 = l + 24, y0 = tp + 58, x1 = l + W - 24, y1 = tp + 132;
        g.fill(x0, y0, x1, y1, 0xF0181014);
        g.fill(x0, y0, x1, y0 + 1, GOLD);
        g.fill(x0, y1 - 1, x1, y1, GOLD);
        g.fill(x0, y0, x0 + 1, y1, GOLD);
        g.fill(x1 - 1, y0, x1, y1, GOLD);
        centered(g, Component.translatable("gui.melmelix.blackjack.confirm_title"),
                l + W / 2, y0 + 8, x1 - x0 - 10, GOLD, false);
        // Shows the stake at risk, or 0 if no state exists.
        int stake = state == null ? 0 : state.stake();
        centered(g, Component.translatable("gui.melmelix.blackjack.confirm_body",
                        stake, icons[Math.max(0, material)].getHoverName()),
                l + W / 2, y0 + 22, x1 - x0 - 10, LIGHT, false);
        boolean o0 = over(mouseX, mouseY, confirmX(0), confirmY(), BTN_W, BTN_H);
        button(g, l + confirmX(0), tp + confirmY(), o0 ? 1 : 0,
                Component.translatable("gui.melmelix.blackjack.forfeit_btn"));
        // The stay button is always drawn in the selected style, with no hover change.
        button(g, l + confirmX(1), tp + confirmY(), 3,
                Component.translatable("gui.melmelix.blackjack.stay"));
        g.pose().popPose();
    }

    private void button(GuiGraphics g, int x, int y, int state, Component label) {
        // Button cells sit side by side at v=200: 0 normal, 1 hover, 2 disabled, 3 selected.
        // Disabled labels are greyed and drawn without shadow.
        g.blit(TEX, x, y, 64 * state, 200, BTN_W, BTN_H, 256, 256);
        int color = state == 2 ? 0xFF8A8480 : (state == 3 ? 0xFFFFF0B0 : 0xFFF4E6C0);
        centered(g, label, x + BTN_W / 2, y + 6, BTN_W - 6, color, state != 2);
    }

    /**
     * Formats a tenths count as a decimal: 15 gives "1.5", 20 gives "2.0".
     */
    private static String tenths(int t) {
        return (t / 10) + "." + (t % 10);
    }

    private void centered(GuiGraphics g, Component text, int x, int y, int maxW, int color, boolean shadow) {
        int w = font.width(text);
        if (w <= maxW) {
            g.drawString(font, text, x - w / 2, y, color, shadow);
            return;
        }
        // Text wider than maxW is scaled down, but never below half. Example: 200 px in 100 px
        // gives s=0.5, shifted 2 px down to stay on the line's centre.
        float s = Math.max(0.5f, (float) maxW / w);
        g.pose().pushPose();
        g.pose().translate(x - w * s / 2f, y + (1 - s) * 4f, 0);
        g.pose().scale(s, s, 1);
        g.drawString(font, text, 0, 0, color, shadow);
        g.pose().popPose();
    }

    private void small(GuiGraphics g, Component text, int x, int y, int color) {
        // Fixed 75% text, centred on x using the scaled width.
        float s = 0.75f;
        int w = font.width(text);
        g.pose().pushPose();
        g.pose().translate(x - w * s / 2f, y, 0);
        g.pose().scale(s, s, 1);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    /**
     * UI sounds play at the listener without a world position. Arguments are pitch then volume.
     */
    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    // ---- One card on the table --------------------------------------------

    private static final class CardView {
        /**
         * Sheet code shown: 0 to 51 faces, 52 the back. It changes once, when a flip finishes.
         */
        int code;
        /**
         * Clock time the card leaves the shoe; before it the card is not drawn.
         */
        final double start;
        /**
         * Face the card turns to, and when the turn begins; -1 means no flip pending.
         */
        int flipTo = -1;
        double flipStart = -1;
        /**
         * Position relative to the panel, updated each frame by layout().
         */
        double x, y;
        boolean dealtSound, flipSound;

        CardView(int code, double start, int index, int count) {
            this.code = code;
            this.start = start;
            // Off-screen sentinel that layout() checks to snap a card that never animated.
            this.x = -1000;
            if (start < BlackjackScreen.now() - 0.5) dealtSound = true;  // seeded hands make no deal sound
        }
    }
}
