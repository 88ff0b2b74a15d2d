/*
 * Runs five-card draw poker for one casino table on the server. start sizes the per-seat arrays,
 * rolls bot personalities and deals the first hand; tick then moves a phase machine (shuffle,
 * deal, first betting, draw, redeal, second betting, showdown, pause) using the ticks elapsed
 * since phaseAt. Player input arrives through act and discard, which change the same per-seat
 * state that bots drive through botAct and drawTick. Chips leave TableSession seats through pay
 * into bet and contrib and come back through endByFolds or the side-pot split in showdown. Each
 * change sets dirty, and sync then writes a full snapshot tag onto the table entity.
 */
package com.melmelix.knowhere.casino.poker;

import com.melmelix.knowhere.casino.table.ChipValues;
import com.melmelix.knowhere.casino.table.TableBotEntity;
import com.melmelix.knowhere.casino.table.TableGame;
import com.melmelix.knowhere.casino.table.TableLobby;
import com.melmelix.knowhere.casino.table.TableSession;
import com.melmelix.registry.ModSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * One five-card draw game per table. Bot actions and dealing run on the
 * server tick; turn timeouts auto-check/fold, draw timeouts stand pat.
 */
public final class PokerGame implements TableGame
{
  // --- phases ----------------------------------------------------------

  public static final int SHUFFLE = 0;
  public static final int DEAL = 1;
  public static final int BET1 = 2;
  public static final int DRAW = 3;
  public static final int REDEAL = 4;
  public static final int BET2 = 5;
  /**
   * abort refunds only while phase < SHOWDOWN, so SHOWDOWN and BETWEEN must stay numerically above
   * every phase in which chips are still in the pot.
   */
  public static final int SHOWDOWN = 6;
  public static final int BETWEEN = 7;

  public static final int T_SHUFFLE = 70;
  /**
   * Ticks between successive dealt cards; with three players the 15-card deal spans 60 ticks
   * before the landing delay is added.
   */
  public static final int DEAL_STEP = 4;
  public static final int T_TURN = 600;       // 30 s to act
  public static final int T_DRAW = 600;       // 30 s to discard
  public static final int T_SHOWDOWN = 110;   // 5.5 s to read the hands
  public static final int T_BETWEEN = 50;
  /**
   * Ticks from a card's deal step until landed() counts it as held, which delays both the bot card
   * poses and the end of DEAL and REDEAL.
   */
  public static final int T_LAND = 12;

  /**
   * When raises reaches this count, act turns a RAISE into a CALL and botAct stops choosing to
   * raise.
   */
  public static final int CAP = 4; // raises per betting round

  // --- actions ---------------------------------------------------------

  public static final int FOLD = 0;
  public static final int CALL = 1;
  /**
   * For RAISE the amount is the seat's total bet target for the street, not the increment over the
   * current bet.
   */
  public static final int RAISE = 2;    // to `amount`
  public static final int ALL_IN = 3;
  public static final int DISCARD = 4;
  public static final int STAND = 5;

  /**
   * Prefix for translation keys used in chat messages and bot speech.
   */
  private static final String P = "gui.melmelix.poker.";

  // --- state -----------------------------------------------------------

  private int tableId = -1;
  private int entityId = -1;
  private int seatsN;
  private int phase = SHUFFLE;
  /**
   * Game time at which the current phase began; every timed step compares against now - phaseAt,
   * and endByFolds moves it back to shorten the showdown.
   */
  private long phaseAt;
  private int handNo;
  /**
   * dealer only chooses which bot plays the shuffle and deal poses; button moves each hand and
   * sets the deal order, the first seat to act and the odd-chip order.
   */
  private int dealer = -1;
  private int button = -1;

  /**
   * Card ids 0..51, shuffled in newHand; cards are always taken from the end of the list.
   */
  private final List<Integer> deck = new ArrayList<>();

  // Per seat.
  private int[][] hands;            // 5 cards
  private boolean[] in;             // playing this hand
  private boolean[] folded;
  private boolean[] allIn;
  private boolean[] acted;
  private boolean[] drew;
  private long[] bet;               // this street
  private long[] contrib;           // whole hand
  private long[] won;
  /**
   * Bit c of masks marks card c of the hand as discarded; drawn holds that mask's bit count.
   */
  private int[] masks, drawn;
  /**
   * Set only in showdown, for seats whose hands are revealed and scored.
   */
  private boolean[] shown;

  /**
   * Highest total bet on this street; act and botAct compute each seat's amount to call as
   * currentBet - bet[seat].
   */
  private long currentBet;
  /**
   * Smallest legal raise increment; it starts at unit (doubled in BET2) and grows to the size of
   * the last full raise.
   */
  private long minRaise;
  private long unit;
  private int raises;
  private int turn = -1;
  private long turnAt;
  /**
   * Ticks the bot on turn waits before acting, rerolled by nextTurn.
   */
  private int botDelay;

  /**
   * Seat for each dealt card in dealing order; the card at index k lands at tick k*DEAL_STEP +
   * T_LAND, which poseBots uses to animate cards arriving.
   */
  private int[] dealOrder = new int[0];
  private int[] redealOrder = new int[0];

  /**
   * Last visible action label per seat ("fold", "call", "wins" and so on), with its chip amount
   * and game time in the two arrays below.
   */
  private String[] act;
  private long[] actAmount;
  private long[] actAt;
  /**
   * Hand category for shown hands, -1 otherwise.
   */
  private int[] category;
  /**
   * Set by any state change; tick calls sync while it is set, and sync clears it.
   */
  private boolean dirty = true;

  // Per-bot personality: boldness lowers the bar to raise or call; bluff is
  // how often a bot bluffs.
  private double[] bold, bluff;
  private boolean[] bluffing;

  private final RandomSource rnd = RandomSource.create();

  @Override
  public void start(ServerLevel level, TableSession s)
  {
    // Every per-seat array below is sized once here, so the seat count must not change for the
    // life of this game.
    this.tableId = s.table.id();
    this.seatsN = s.seats.length;
    this.hands = new int[seatsN][];
    this.in = new boolean[seatsN]; this.folded = new boolean[seatsN]; this.allIn = new boolean[seatsN];
    this.acted = new boolean[seatsN]; this.drew = new boolean[seatsN]; this.bet = new long[seatsN];
    this.contrib = new long[seatsN]; this.won = new long[seatsN]; this.masks = new int[seatsN];
    this.drawn = new int[seatsN]; this.shown = new boolean[seatsN];
    this.act = new String[seatsN]; this.actAmount = new long[seatsN]; this.actAt = new long[seatsN];
    this.category = new int[seatsN]; this.bold = new double[seatsN]; this.bluff = new double[seatsN];
    this.bluffing = new boolean[seatsN];
    for (int i = 0; i < seatsN; i++)
    {
      act[i] = "";
      // Boldness is drawn from [0.25, 0.85) and bluff chance from [0.03, 0.12); both stay fixed
      // for the whole game.
      bold[i] = 0.25 + rnd.nextDouble() * 0.60;
      bluff[i] = 0.03 + rnd.nextDouble() * 0.09;
      category[i] = -1;
    }
    // Base bet unit is twice the smallest chip value, with a floor of 1 before doubling; a
    // smallest chip of 5 gives unit 10, so minimum raises are 10 in BET1 and 20 in BET2.
    this.unit = Math.max(1, ChipValues.smallest(s.values)) * 2L;

    PokerTableEntity table = PokerTables.table(level, PokerTables.index(tableId));
    this.entityId = table == null ? -1 : table.getId();

    // Random starting button; it moves to the next seat in play each hand.
    this.button = s.taken().isEmpty() ? 0 : s.taken().get(rnd.nextInt(s.taken().size()));
    newHand(level, s);
    for (ServerPlayer p : s.players(level))
      PokerNetwork.open(p, tableId, entityId, s.seatOf(p.getUUID()));
  }

  @Override
  public boolean tick(ServerLevel level, TableSession s)
  {
    long now = level.getGameTime();
    long t = now - phaseAt;
    switch (phase)
    {
      case SHUFFLE -> {
        if (t == 1) sound(level, ModSounds.BLACKJACK_SHUFFLE.get(), 0.9f, 1.0f);
        else if (t == 34) sound(level, ModSounds.BLACKJACK_SHUFFLE.get(), 0.8f, 1.1f);
        // The hands were already drawn in newHand; each human's private hand is sent only when the
        // shuffle animation ends.
        if (t >= T_SHUFFLE)
        {
          setPhase(level, s, DEAL);
          for (int i = 0; i < seatsN; i++)
            if (in[i])
            {
              ServerPlayer p = s.player(level, i);
              if (p != null) PokerNetwork.hand(p, tableId, hands[i], handNo);
            }
        }
      }
      case DEAL -> {
        int cards = dealOrder.length;
        if (t % DEAL_STEP == 0 && t / DEAL_STEP < cards)
          sound(level, ModSounds.BLACKJACK_DEAL.get(), 0.6f, 0.9f + rnd.nextFloat() * 0.2f);
        // With two players the 10 cards span 40 ticks, so BET1 opens at t = 40 + 12 + 8 = 60.
        if (t >= cards * DEAL_STEP + T_LAND + 8) startBetting(level, s, BET1);
      }
      case BET1, BET2 -> betTick(level, s, now);
      case DRAW -> drawTick(level, s, now);
      case REDEAL -> {
        int cards = redealOrder.length;
        // The first 14 ticks of REDEAL are a pause, matching the delay of 14 that poseBots passes
        // to landed for redealt cards.
        if (t % DEAL_STEP == 0 && t / DEAL_STEP < cards && t > 10)
          sound(level, ModSounds.BLACKJACK_DEAL.get(), 0.6f, 0.9f + rnd.nextFloat() * 0.2f);
        // For example, 3 replaced cards move the game to BET2 at t = 14 + 12 + 12 + 6 = 44.
        if (t >= 14 + cards * DEAL_STEP + T_LAND + 6) startBetting(level, s, BET2);
      }
      case SHOWDOWN -> {
        if (t == 45) sound(level, ModSounds.BLACKJACK_CHIPS.get(), 0.9f, 1.0f);
        if (t >= T_SHOWDOWN)
        {
          setPhase(level, s, BETWEEN);
          // Busts are settled after the showdown pause, so losing bots vanish only once the result
          // has been shown.
          settleBusts(level, s);
        }
      }
      case BETWEEN -> {
        // Returning false tells the caller the game is over, because newHand found fewer than two
        // playable seats or no human.
        if (t >= T_BETWEEN && !newHand(level, s)) return false;
      }
      default -> {}
    }
    poseBots(level, s, now);
    // A forced resync every 100 ticks keeps clients current even when nothing has changed.
    if (now % 100 == 0) dirty = true;
    if (dirty) sync(level, s);
    return true;
  }

  @Override
  public void left(ServerLevel level, TableSession s, int seat)
  {
    if (seat < 0 || seat >= seatsN) return;
    // A live seat that leaves counts as folding, so its chips stay in the pot.
    if (in[seat] && !folded[seat])
    {
      folded[seat] = true;
      setAct(level, seat, "fold", 0);
    }
    in[seat] = false;
    // Marking the seat as drawn keeps drawTick's all-drawn check from waiting on an empty seat.
    drew[seat] = true;
    hands[seat] = null;
    if (seat == dealer) dealer = -1;
    // If the leaver held the turn, play moves on; otherwise the hand ends early once at most one
    // contender is left.
    if ((phase == BET1 || phase == BET2) && turn == seat) advance(level, s);
    else if ((phase == BET1 || phase == BET2 || phase == DRAW) && contenders() <= 1) endByFolds(level, s);
    dirty = true;
  }

  @Override
  public void abort(ServerLevel level, TableSession s)
  {
    for (int i = 0; i < seatsN; i++)
    {
      // Before showdown each seat gets its whole contribution back; after showdown the pot has
      // already been paid out and contrib zeroed.
      if (s.seats[i] != null && contrib[i] > 0 && phase < SHOWDOWN) s.seats[i].chips += contrib[i];
      contrib[i] = 0;
      bet[i] = 0;
    }
    PokerTableEntity e = entity(level);
    // An empty tag clears the table entity's displayed state.
    if (e != null) e.setState(new CompoundTag());
    for (ServerPlayer p : s.players(level)) PokerNetwork.close(p, tableId);
  }

  @Override
  public void reopen(ServerPlayer p, TableSession s)
  {
    int seat = s.seatOf(p.getUUID());
    PokerNetwork.open(p, tableId, entityId, seat);
    // During SHUFFLE the hand is not sent yet; the SHUFFLE step sends it when the shuffle
    // animation ends.
    if (seat >= 0 && hands[seat] != null && phase != SHUFFLE) PokerNetwork.hand(p, tableId, hands[seat], handNo);
  }

  // --- hand lifecycle ----------------------------------------------------

  private boolean newHand(ServerLevel level, TableSession s)
  {
    List<Integer> players = new ArrayList<>();
    boolean human = false;
    for (int i = 0; i < seatsN; i++)
    {
      TableSession.Seat st = s.seats[i];
      // A seat is dealt in only if it is occupied, not out, and has chips.
      if (st == null || st.out || st.chips <= 0) continue;
      players.add(i);
      human |= !st.bot();
    }
    // The game ends if fewer than two seats can play or only bots remain; each viewer still
    // holding a seat in play sees "game_won", everyone else "game_over".
    if (players.size() < 2 || !human)
    {
      for (ServerPlayer p : s.players(level))
      {
        int me = s.seatOf(p.getUUID());
        p.displayClientMessage(Component.translatable(P + (me >= 0 && players.contains(me) ? "game_won" : "game_over")), true);
        PokerNetwork.close(p, tableId);
      }
      PokerTableEntity e = entity(level);
      if (e != null) e.setState(new CompoundTag());
      return false;
    }

    handNo++;
    for (int i = 0; i < seatsN; i++)
    {
      in[i] = players.contains(i);
      folded[i] = allIn[i] = acted[i] = drew[i] = false;
      bet[i] = contrib[i] = won[i] = masks[i] = drawn[i] = 0;
      shown[i] = false;
      hands[i] = null;
      act[i] = "";
      category[i] = -1;
      bluffing[i] = false;
    }
    button = nextIn(button);
    int hostSeat = s.seatOf(s.host);
    // The host deals when playing; otherwise the first bot in play, and failing that the first
    // seat in play.
    dealer = hostSeat >= 0 && in[hostSeat] ? hostSeat : -1;
    if (dealer < 0)
      for (int i : players) if (s.seats[i].bot()) { dealer = i; break; }
    if (dealer < 0) dealer = players.get(0);

    deck.clear();
    for (int c = 0; c < 52; c++) deck.add(c);
    // Fisher–Yates shuffle: each position i swaps with a random index in 0..i.
    for (int i = deck.size() - 1; i > 0; i--)
    {
      int j = rnd.nextInt(i + 1);
      int x = deck.get(i);
      deck.set(i, deck.get(j));
      deck.set(j, x);
    }

    // Antes.
    long ante = ChipValues.smallest(s.values);
    // Antes go into contrib and so into the pot, but bet is reset because antes don't count toward
    // the first street's bet; an ante equal to a seat's chips leaves it all-in.
    for (int i : players) { pay(s, i, Math.min(ante, s.seats[i].chips)); bet[i] = 0; }

    // Deal order starting after the button.
    List<Integer> order = new ArrayList<>();
    // Rotation starts after the button: players [0, 2, 5] with button 2 give the order 5, 0, 2.
    for (int k = 0; k < players.size(); k++)
      order.add(players.get((players.indexOf(button) + 1 + k) % players.size()));
    dealOrder = new int[order.size() * 5];
    // Five passes round the order, one card per seat per pass, as in a real deal.
    for (int r = 0; r < 5; r++)
      for (int k = 0; k < order.size(); k++) dealOrder[r * order.size() + k] = order.get(k);
    for (int i : players) hands[i] = new int[5];
    int[] got = new int[seatsN];
    // got tracks how many cards each seat has received so far, filling hand slots 0..4 in order.
    for (int seat : dealOrder) hands[seat][got[seat]++] = deck.remove(deck.size() - 1);
    redealOrder = new int[0];

    setPhase(level, s, SHUFFLE);
    TableBotEntity dealerBot = s.bot(level, dealer);
    if (dealerBot != null) dealerBot.setPoseKey("shuffle");
    return true;
  }

  private int nextIn(int from)
  {
    // Searches clockwise from the seat after from, checking from itself last; if no seat is in
    // play, from is returned.
    for (int k = 1; k <= seatsN; k++)
    {
      int i = Math.floorMod(from + k, seatsN);
      if (in[i]) return i;
    }
    return from;
  }

  private void setPhase(ServerLevel level, TableSession s, int p)
  {
    phase = p;
    phaseAt = level.getGameTime();
    dirty = true;
  }

  private void pay(TableSession s, int seat, long amount)
  {
    TableSession.Seat st = s.seats[seat];
    if (st == null) return;
    // The payment is clamped to 0..chips, so a short stack pays what it has and a negative amount
    // pays nothing.
    long a = Math.max(0, Math.min(amount, st.chips));
    st.chips -= a;
    bet[seat] += a;
    contrib[seat] += a;
    // Only a seat dealt into the hand can be flagged all-in.
    if (st.chips == 0 && in[seat]) allIn[seat] = true;
    dirty = true;
  }

  private long pot()
  {
    long sum = 0;
    // The pot is the sum of every seat's contributions for the whole hand, antes included.
    for (long c : contrib) sum += c;
    return sum;
  }

  private int contenders()
  {
    int n = 0;
    for (int i = 0; i < seatsN; i++) if (in[i] && !folded[i]) n++;
    return n;
  }

  private int actors()
  {
    int n = 0;
    for (int i = 0; i < seatsN; i++) if (in[i] && !folded[i] && !allIn[i]) n++;
    return n;
  }

  private void startBetting(ServerLevel level, TableSession s, int which)
  {
    setPhase(level, s, which);
    for (int i = 0; i < seatsN; i++) { bet[i] = 0; acted[i] = false; }
    currentBet = 0;
    // BET2 uses a doubled minimum raise, the usual fixed-limit style step-up for the later round.
    minRaise = which == BET2 ? unit * 2 : unit;
    raises = 0;
    turn = -1;
    // The round is skipped when at most one contender remains, or when at most one can still act
    // because the rest are all-in.
    if (contenders() <= 1) { endByFolds(level, s); return; }
    if (actors() <= 1) { afterRound(level, s); return; }
    // Starting from the button makes the seat after the button act first.
    nextTurn(level, s, button);
  }

  private void nextTurn(ServerLevel level, TableSession s, int from)
  {
    for (int k = 1; k <= seatsN; k++)
    {
      int i = Math.floorMod(from + k, seatsN);
      if (!in[i] || folded[i] || allIn[i]) continue;
      // A seat that has acted and matched currentBet is skipped; a raise clears acted, and an
      // undercalled bet still owes, so either gives the seat another turn.
      if (acted[i] && bet[i] >= currentBet) continue;
      turn = i;
      turnAt = level.getGameTime();
      // Bots wait 22 to 57 ticks so their actions don't appear instant.
      botDelay = 22 + rnd.nextInt(36);
      dirty = true;
      ServerPlayer p = s.player(level, i);
      if (p != null)
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 0.4f, 1.6f);
      return;
    }
    // No seat needs to act, so the betting round is over.
    turn = -1;
    afterRound(level, s);
  }

  private void advance(ServerLevel level, TableSession s)
  {
    if (contenders() <= 1) { endByFolds(level, s); return; }
    // The search continues clockwise from the seat that just acted, or from the button if no turn
    // is set.
    nextTurn(level, s, turn < 0 ? button : turn);
  }

  private void afterRound(ServerLevel level, TableSession s)
  {
    turn = -1;
    if (contenders() <= 1) endByFolds(level, s);
    else if (phase == BET1)
    {
      setPhase(level, s, DRAW);
      // Folded and non-playing seats count as already drawn, so only live hands hold up the draw.
      for (int i = 0; i < seatsN; i++) { drew[i] = !in[i] || folded[i]; masks[i] = 0; }
      botDelay = 20;
    }
    else showdown(level, s);
  }

  private void betTick(ServerLevel level, TableSession s, long now)
  {
    if (turn < 0) return;
    TableSession.Seat st = s.seats[turn];
    // A turn held by a vanished, out or folded seat is passed on.
    if (st == null || !in[turn] || folded[turn]) { advance(level, s); return; }
    if (st.bot())
    {
      if (now - turnAt >= botDelay) botAct(level, s, turn);
    }
    else if (now - turnAt >= T_TURN)
      act(level, s, turn, bet[turn] >= currentBet ? CALL : FOLD, 0);
  }

  public void act(ServerLevel level, TableSession s, int seat, int action, long amount)
  {
    // Input is ignored outside betting rounds or when it is not this seat's turn.
    if ((phase != BET1 && phase != BET2) || seat != turn || s.seats[seat] == null) return;
    TableSession.Seat st = s.seats[seat];
    long toCall = Math.max(0, currentBet - bet[seat]);
    switch (action)
    {
      case FOLD -> {
        folded[seat] = true;
        setAct(level, seat, "fold", 0);
        sound(level, ModSounds.BLACKJACK_FLIP.get(), 0.5f, 0.8f);
      }
      case CALL -> {
        if (toCall == 0) { setAct(level, seat, "check", 0); sound(level, SoundEvents.WOOD_HIT, 0.5f, 1.4f); }
        else
        {
          // A call is capped at the seat's chips, so a short call puts the seat all-in.
          long paid = Math.min(toCall, st.chips);
          pay(s, seat, paid);
          setAct(level, seat, allIn[seat] ? "all_in" : "call", paid);
          sound(level, ModSounds.BLACKJACK_CHIPS.get(), 0.7f, 1.0f);
        }
      }
      case RAISE, ALL_IN -> {
        // most is the largest total street bet the seat can reach.
        long most = bet[seat] + st.chips;
        long to = action == ALL_IN ? most : Math.min(most, amount);
        if (raises >= CAP && action == RAISE) { act(level, s, seat, CALL, 0); return; } // cap: downgrade
        // A target that doesn't exceed the current bet becomes a check or call.
        if (to <= currentBet)
        {
          long paid = Math.min(toCall, st.chips); // no raise: just call
          pay(s, seat, paid);
          setAct(level, seat, allIn[seat] ? "all_in" : (toCall == 0 ? "check" : "call"), paid);
        }
        else
        {
          // An undersized raise is raised to the minimum unless the seat cannot reach it; with
          // currentBet 10, minRaise 10 and a target of 15 from a 100-chip reach, the target
          // becomes 20.
          if (to < currentBet + minRaise && to < most) to = Math.min(most, currentBet + minRaise);
          long raiseBy = to - currentBet;
          pay(s, seat, to - bet[seat]);
          // Only a full-size raise counts toward CAP, sets the new minimum and reopens action for
          // the others; a short all-in still raises currentBet, so seats that owe more get a turn
          // through nextTurn's bet check.
          if (raiseBy >= minRaise)
          {
            minRaise = raiseBy;
            raises++;
            for (int i = 0; i < seatsN; i++) if (i != seat) acted[i] = false;
          }
          currentBet = Math.max(currentBet, bet[seat]);
          // The label is "bet" when this wager opened the street, because then currentBet equals
          // the raise size.
          setAct(level, seat, allIn[seat] ? "all_in" : (currentBet == raiseBy ? "bet" : "raise"), bet[seat]);
          sound(level, ModSounds.BLACKJACK_CHIPS.get(), 0.9f, 0.9f);
          TableBotEntity b = s.bot(level, seat);
          if (b != null) b.setPoseKey("chips");
        }
      }
      default -> { return; }
    }
    acted[seat] = true;
    dirty = true;
    advance(level, s);
  }

  private void drawTick(ServerLevel level, TableSession s, long now)
  {
    long t = now - phaseAt;
    for (int i = 0; i < seatsN; i++)
    {
      if (drew[i] || s.seats[i] == null) continue;
      if (s.seats[i].bot())
      {
        // Bots discard in a staggered order, 9 extra ticks per seat index after the shared delay.
        if (t >= botDelay + i * 9) discard(level, s, i, PokerHands.discards(hands[i]));
      }
      else if (t >= T_DRAW) discard(level, s, i, 0);
    }
    boolean all = true;
    for (int i = 0; i < seatsN; i++) all &= drew[i];
    if (all)
    {
      // Redeal plan: deal order around the button, standing cards kept.
      List<Integer> order = new ArrayList<>();
      // Redeal order gives one entry per replaced card, seat by seat clockwise from the button.
      for (int k = 1; k <= seatsN; k++)
      {
        int i = Math.floorMod(button + k, seatsN);
        if (!in[i] || folded[i]) continue;
        for (int n = 0; n < drawn[i]; n++) order.add(i);
      }
      redealOrder = order.stream().mapToInt(Integer::intValue).toArray();
      for (int i = 0; i < seatsN; i++)
      {
        if (!in[i] || folded[i] || masks[i] == 0) continue;
        for (int c = 0; c < 5; c++)
          if ((masks[i] & (1 << c)) != 0) if (!deck.isEmpty()) hands[i][c] = deck.remove(deck.size() - 1);
      }
      setPhase(level, s, REDEAL);
      for (int i = 0; i < seatsN; i++)
      {
        ServerPlayer p = s.player(level, i);
        if (p != null && in[i] && !folded[i]) PokerNetwork.hand(p, tableId, hands[i], handNo);
      }
    }
  }

  public void discard(ServerLevel level, TableSession s, int seat, int mask)
  {
    if (phase != DRAW || seat < 0 || seat >= seatsN || drew[seat] || hands[seat] == null) return;
    // Only the five low bits are kept, one per card slot.
    mask &= 31;
    // A rejected mask leaves drew false, so the player can resubmit before the timeout.
    if (!PokerHands.legalDiscard(hands[seat], mask))
    {
      ServerPlayer p = s.player(level, seat);
      if (p != null) p.displayClientMessage(Component.translatable(P + "too_many"), true);
      return;
    }
    masks[seat] = mask;
    drawn[seat] = Integer.bitCount(mask);
    drew[seat] = true;
    setAct(level, seat, drawn[seat] == 0 ? "pat" : "draw", drawn[seat]);
    dirty = true;
  }

  private void endByFolds(ServerLevel level, TableSession s)
  {
    int winner = -1;
    // When this is called only one seat should still be live, and the loop picks the last live
    // seat it finds.
    for (int i = 0; i < seatsN; i++) if (in[i] && !folded[i]) winner = i;
    long pot = pot();
    if (winner >= 0 && s.seats[winner] != null)
    {
      s.seats[winner].chips += pot;
      won[winner] = pot;
      setAct(level, winner, "wins", pot);
      cheer(level, s, winner);
    }
    for (int i = 0; i < seatsN; i++) contrib[i] = bet[i] = 0;
    turn = -1;
    setPhase(level, s, SHOWDOWN);
    // Moving phaseAt back 40 ticks cuts the SHOWDOWN pause from 110 to 70 ticks.
    phaseAt -= 40; // shorter showdown pause when nobody shows
  }

  private void showdown(ServerLevel level, TableSession s)
  {
    long[] score = new long[seatsN];
    for (int i = 0; i < seatsN; i++)
      if (in[i] && !folded[i] && hands[i] != null)
      {
        score[i] = PokerHands.score(hands[i]);
        shown[i] = true;
        category[i] = PokerHands.category(score[i]);
      }
    // Side pots by tiers of contribution.
    long[] levels = Arrays.stream(contrib).filter(c -> c > 0).distinct().sorted().toArray();
    long prev = 0;
    for (long lv : levels)
    {
      long part = 0;
      List<Integer> eligible = new ArrayList<>();
      for (int i = 0; i < seatsN; i++)
      {
        // Each seat adds what it put in between the previous level and this one.
        part += Math.max(0, Math.min(contrib[i], lv) - prev);
        if (shown[i] && contrib[i] >= lv) eligible.add(i);
      }
      prev = lv;
      if (part <= 0) continue;
      // If no shown hand reached this tier, for example when only folded seats paid that much, the
      // tier is split among all shown hands.
      if (eligible.isEmpty()) for (int i = 0; i < seatsN; i++) if (shown[i]) eligible.add(i);
      long best = Long.MIN_VALUE;
      for (int i : eligible) best = Math.max(best, score[i]);
      // Seat order after the button decides who gets the odd chip on ties.
      List<Integer> winners = new ArrayList<>();
      for (int k = 1; k <= seatsN; k++)
      {
        int i = Math.floorMod(button + k, seatsN);
        if (eligible.contains(i) && score[i] == best) winners.add(i);
      }
      // A tie splits the tier evenly, and the remainder goes to the first winner after the button:
      // 25 chips for two winners pays 13 and 12.
      long share = part / winners.size();
      long odd = part - share * winners.size();
      for (int w = 0; w < winners.size(); w++)
      {
        int i = winners.get(w);
        long amt = share + (w == 0 ? odd : 0);
        if (s.seats[i] != null) s.seats[i].chips += amt;
        won[i] += amt;
      }
    }
    for (int i = 0; i < seatsN; i++)
    {
      contrib[i] = bet[i] = 0;
      if (won[i] > 0)
      {
        setAct(level, i, "wins", won[i]);
        cheer(level, s, i);
      }
      else if (shown[i])
      {
        setAct(level, i, "shows", 0);
        TableBotEntity b = s.bot(level, i);
        if (b != null) b.setPoseKey("sulk");
      }
    }
    sound(level, ModSounds.BLACKJACK_FLIP.get(), 0.9f, 1.0f);
    turn = -1;
    setPhase(level, s, SHOWDOWN);
  }

  private void cheer(ServerLevel level, TableSession s, int seat)
  {
    TableBotEntity b = s.bot(level, seat);
    if (b != null)
    {
      b.setPoseKey("cheer");
      b.say(P + "bot.win." + (1 + rnd.nextInt(4)));
    }
    ServerPlayer p = s.player(level, seat);
    if (p != null)
      level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.BLACKJACK_WIN.get(), SoundSource.PLAYERS, 0.8f, 1.0f);
  }

  /**
   * Bots with no chips are removed from the table; humans with no chips are marked out but keep
   * their seat.
   */
  private void settleBusts(ServerLevel level, TableSession s)
  {
    for (int i = 0; i < seatsN; i++)
    {
      TableSession.Seat st = s.seats[i];
      if (st == null || st.out || st.chips > 0) continue;
      if (st.bot())
      {
        TableBotEntity b = s.bot(level, i);
        if (b != null)
          level.sendParticles(ParticleTypes.POOF, b.getX(), b.getY() + 0.8, b.getZ(), 8, 0.2, 0.3, 0.2, 0.01);
        TableLobby.removeBot(level, s, i);
        in[i] = false;
      }
      else
      {
        st.out = true;
        ServerPlayer p = s.player(level, i);
        if (p != null) p.displayClientMessage(Component.translatable(P + "busted"), true);
      }
    }
    dirty = true;
  }

  // --- bots ----------------------------------------------------------------

  private void botAct(ServerLevel level, TableSession s, int seat)
  {
    int[] hand = hands[seat];
    double str = PokerHands.strength(hand);
    if (phase == BET1)
    {
      // Potential-based nudge so bots in one-card draws play better.
      int mask = PokerHands.discards(hand);
      // In the first round, a hand in category 0 whose suggested discard is a single card gets
      // 0.20 added to its strength, so bots value one-card draws.
      if (Integer.bitCount(mask) == 1 && PokerHands.category(PokerHands.score(hand)) == 0) str += 0.20;
    }
    TableSession.Seat st = s.seats[seat];
    long toCall = Math.max(0, currentBet - bet[seat]);
    long pot = pot();
    // Pot odds: owing 10 into a pot of 30 gives 10 / 40 = 0.25.
    double odds = toCall == 0 ? 0 : (double) toCall / (pot + toCall);
    // Noise in [-0.08, 0.08) keeps bots from playing the same hand identically.
    double noise = (rnd.nextDouble() - 0.5) * 0.16;
    double v = str + noise;
    boolean bluffNow = rnd.nextDouble() < bluff[seat];
    TableBotEntity b = s.bot(level, seat);

    if (toCall == 0)
    {
      // With nothing owed, the bot opens when v beats 0.62 - 0.2 * bold (0.52 at boldness 0.5) or
      // it rolls a bluff.
      if (v > 0.62 - bold[seat] * 0.2 || bluffNow)
      {
        if (raises < CAP && st.chips > 0)
        {
          // The bluffing flag only shapes the bot's idle "scratch" pose.
          bluffing[seat] = v < 0.40;
          act(level, s, seat, RAISE, currentBet + raiseSize(st.chips, str, pot));
          say(b, "raise");
          return;
        }
      }
      act(level, s, seat, CALL, 0);
      say(b, rnd.nextInt(3) == 0 ? "check" : "");
    }
    else
    {
      // Facing a bet, the bot raises only with v above 0.78 - 0.1 * bold.
      if (v > 0.78 - bold[seat] * 0.10 && raises < CAP)
      {
        act(level, s, seat, RAISE, currentBet + raiseSize(st.chips, str, pot));
        say(b, "raise");
      }
      else if (v > odds + 0.12 - bold[seat] * 0.08 || (bluffNow && toCall < st.chips / 4) || toCall <= unit / 2)
      {
        act(level, s, seat, CALL, 0);
        say(b, rnd.nextInt(3) == 0 ? "call" : "");
      }
      else
      {
        act(level, s, seat, FOLD, 0);
        if (b != null) b.setPoseKey("fold");
        say(b, "fold");
      }
    }
  }

  private long raiseSize(long chips, double str, long pot)
  {
    // The size grows with strength: str 0.5, unit 10 and a roll of 1 give (long)(1.5 + 1) = 2, so
    // r = 10 * 3 = 30.
    long r = unit * (1 + (long) (str * 3 + rnd.nextInt(2)));
    if (str > 0.85) r = Math.max(r, pot / 2); // value bet
    // The result is capped at the bot's chips and floored at minRaise; callers add it to
    // currentBet to form the target.
    return Math.max(minRaise, Math.min(chips, r));
  }

  private void say(TableBotEntity b, String what)
  {
    // Bots speak half the time, choosing one of three line variants for the action.
    if (b != null && !what.isEmpty() && rnd.nextInt(2) == 0)
      b.say(P + "bot." + what + "." + (1 + rnd.nextInt(3)));
  }

  private void poseBots(ServerLevel level, TableSession s, long now)
  {
    long t = now - phaseAt;
    for (int i = 0; i < seatsN; i++)
    {
      TableBotEntity b = s.bot(level, i);
      if (b == null) continue;
      int held = 0;
      if (hands[i] != null && in[i] && !folded[i])
      {
        // held counts the cards visible in the bot's hand; during deal and redeal it grows as each
        // card lands.
        if (phase == DEAL) held = landed(dealOrder, i, t, 0);
        else if (phase == REDEAL) held = 5 - drawn[i] + landed(redealOrder, i, t, 14);
        else if (phase == DRAW && drew[i]) held = 5 - drawn[i];
        else if (phase != SHUFFLE && phase != SHOWDOWN && phase != BETWEEN) held = 5;
      }
      b.setCards(held);

      String k = b.poseKey();
      boolean busy = (k.equals("chips") || k.equals("fold") || k.equals("cheer") || k.equals("sulk"))
        && b.poseAge(0) < (k.equals("cheer") || k.equals("sulk") ? 60 : 16);
      if (busy) continue;
      String want;
      if (i == dealer && phase == SHUFFLE) want = "shuffle";
      else if (i == dealer && (phase == DEAL || phase == REDEAL)) want = "deal";
      else if (held > 0)
      {
        if (phase != BET1 && phase != BET2) want = "cards";
        else if (turn == i) want = "think";
        else
        {
          double str = PokerHands.strength(hands[i]);
          // beat cycles 0..5 every 40 ticks, offset by seat, so fidget poses don't sync across
          // bots.
          long beat = (now / 40 + i * 7) % 6;
          want = str > 0.7 && beat == 0 ? "tap" : (bluffing[i] && beat == 3 ? "scratch" : (beat == 5 ? "peek" : "cards"));
        }
      }
      else if (phase == SHOWDOWN && won[i] > 0) want = "cheer";
      else want = folded[i] && in[i] ? "watch" : "idle";
      b.setPoseKey(want);
    }
  }

  /** How many of a seat's cards in the order have landed by tick t of the phase. */
  static int landed(int[] order, int seat, long t, int delay)
  {
    int n = 0;
    // For example, a seat at index 1 of dealOrder lands its first card at t = 0 + 4 + 12 = 16.
    for (int k = 0; k < order.length; k++) if (order[k] == seat && t >= delay + k * DEAL_STEP + T_LAND) n++;
    return n;
  }

  private void setAct(ServerLevel level, int seat, String what, long amount)
  {
    act[seat] = what;
    actAmount[seat] = amount;
    actAt[seat] = level.getGameTime();
    dirty = true;
  }

  // --- sync -----------------------------------------------------------------

  private PokerTableEntity entity(ServerLevel level)
  {
    // The cached entity id is reused while the entity is alive; otherwise the table is looked up
    // again and the id refreshed.
    if (entityId >= 0 && level.getEntity(entityId) instanceof PokerTableEntity e && e.isAlive()) return e;
    PokerTableEntity e = PokerTables.table(level, PokerTables.index(tableId));
    entityId = e == null ? -1 : e.getId();
    return e;
  }

  private void sync(ServerLevel level, TableSession s)
  {
    dirty = false;
    PokerTableEntity e = entity(level);
    if (e == null) return;
    CompoundTag tag = new CompoundTag();
    tag.putBoolean("live", true);
    tag.putInt("phase", phase);
    tag.putLong("phaseAt", phaseAt);
    tag.putInt("hand", handNo);
    tag.putInt("dealer", dealer);
    tag.putInt("button", button);
    tag.putInt("turn", turn);
    tag.putLong("turnAt", turnAt);
    tag.putLong("pot", pot());
    tag.putLong("currentBet", currentBet);
    tag.putLong("minRaise", minRaise);
    tag.putInt("raises", raises);
    tag.putIntArray("values", s.values);
    tag.putIntArray("dealOrder", dealOrder);
    tag.putIntArray("redealOrder", redealOrder);

    ListTag seats = new ListTag();
    for (int i = 0; i < seatsN; i++)
    {
      CompoundTag st = new CompoundTag();
      TableSession.Seat seat = s.seats[i];
      st.putBoolean("on", seat != null);
      if (seat != null)
      {
        st.putString("name", seat.name);
        st.putBoolean("bot", seat.bot());
        st.putBoolean("out", seat.out);
        st.putLong("chips", seat.chips);
      }
      st.putBoolean("in", in[i]);
      st.putBoolean("folded", folded[i]);
      st.putBoolean("allIn", allIn[i]);
      st.putBoolean("drew", drew[i]);
      st.putInt("drawn", drawn[i]);
      // Discard masks are sent only in REDEAL and BET2, after every seat has finished drawing.
      st.putInt("mask", phase == REDEAL || phase == BET2 ? masks[i] : 0);
      st.putLong("bet", bet[i]);
      st.putLong("won", won[i]);
      st.putString("act", act[i]);
      st.putLong("actAmount", actAmount[i]);
      st.putLong("actAt", actAt[i]);
      st.putInt("cat", category[i]);
      // Cards are sent only for hands shown at showdown.
      if (shown[i] && hands[i] != null) st.putIntArray("shown", hands[i]);
      seats.add(st);
    }
    tag.put("seats", seats);
    e.setState(tag);
  }

  private void sound(ServerLevel level, SoundEvent sound, float vol, float pitch)
  {
    PokerTableEntity e = entity(level);
    if (e != null)
      level.playSound(null, e.getX(), e.getY() + 0.2, e.getZ(), sound, SoundSource.BLOCKS, vol, pitch);
  }

  public int phase() { return phase; }
}
