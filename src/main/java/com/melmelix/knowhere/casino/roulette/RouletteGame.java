/*
 * Runs one roulette table on the server as a phase machine that tick advances by elapsed game
 * time: open betting, spin, pay out, show the result, then reopen. Chips leave a seat's balance in
 * place and come back through take, left, abort or settle. The bets, placed and staked lists and
 * arrays are shared by all of these, so each path must keep them in step. Any change sets dirty,
 * and tick then hands the game to RouletteTable.broadcast, which reads it through the
 * package-private accessors.
 */
package com.melmelix.knowhere.casino.roulette;

import com.melmelix.ability.stone.reality.mirage.MirageMode;
import com.melmelix.cast.CastEntity;
import com.melmelix.knowhere.casino.BlackjackDealers;
import com.melmelix.knowhere.casino.CasinoSpots;
import com.melmelix.knowhere.casino.table.ChipValues;
import com.melmelix.knowhere.casino.table.TableBotEntity;
import com.melmelix.knowhere.casino.table.TableGame;
import com.melmelix.knowhere.casino.table.TableLobby;
import com.melmelix.knowhere.casino.table.TableSession;
import com.melmelix.registry.ModSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Roulette, server side: betting, spin, settlement and the table's bots.
 *
 * <p>Phases: 1 betting, 2 spinning, 3 showing the result, 0 aborted. A stake is taken from the seat when the
 * chip lands, so leaving during betting refunds it.</p>
 */
public final class RouletteGame implements TableGame {

    /**
     * 400 ticks, which is twenty seconds at the game's 20 ticks per second; the last-call notice
     * comes 100 ticks before the end.
     */
    public static final int BET_TICKS = 20 * 20;
    /**
     * Ticks that phase 3 lasts before tick calls openBets.
     */
    public static final int RESULT_TICKS = 80;
    /** Most chips one seat may have on the table in a round. */
    public static final int MAX_CHIPS = 120;

    /**
     * Phase 0 and any unknown value fall to the default branch of tick, which reopens betting.
     */
    private int phase = 1;
    /**
     * Game time when the current phase began; tick measures elapsed time from it.
     */
    private long phaseStart;
    /**
     * Raised by each openBets, so the first round after start is 1.
     */
    private int round;
    /**
     * Merged stacks: place grows an existing seat, spot and chip match instead of adding a second
     * entry.
     */
    private final List<Bet> bets = new ArrayList<>();
    /** {seat, spot, chip} in click order, so "undo" removes the last stone stacked there. */
    private final List<int[]> placed = new ArrayList<>();
    /**
     * Copy of the finished round's bets, kept for rebet (action 3).
     */
    private final List<Bet> lastRound = new ArrayList<>();
    /**
     * These per-seat arrays hold 8 slots and are indexed by seat number.
     */
    private final boolean[] ready = new boolean[8];
    private final long[] staked = new long[8];
    private final long[] won = new long[8];
    /**
     * Game time of a bot's next bet, or 0 when it has no bets left this round; botLeft counts the
     * bets still to make.
     */
    private final long[] botNext = new long[8];
    private final int[] botLeft = new int[8];
    private boolean dirty = true;
    /**
     * Stays 200 until start copies the session's table id.
     */
    private int table = 200;

    int tableId() { return table; }
    int phase() { return phase; }
    long phaseStart() { return phaseStart; }
    int round() { return round; }
    boolean ready(int seat) { return seat >= 0 && seat < ready.length && ready[seat]; }
    long staked(int seat) { return seat >= 0 && seat < staked.length ? staked[seat] : 0; }
    long won(int seat) { return seat >= 0 && seat < won.length ? won[seat] : 0; }

    /**
     * Writes four ints per bet (seat, spot, chip, count), so two bets add eight entries.
     */
    void flatBets(List<Integer> out) {
        for (Bet b : bets) {
            out.add(b.seat);
            out.add(b.spot);
            out.add(b.chip);
            out.add(b.count);
        }
    }

    @Override
    public void start(ServerLevel level, TableSession s) {
        table = s.table.id();
        openBets(level, s);
        for (ServerPlayer p : s.players(level)) RouletteNetwork.open(p);
    }

    @Override
    public boolean tick(ServerLevel level, TableSession s) {
        // Returns false once no human is seated; otherwise the table keeps ticking and returns
        // true.
        if (s.humans() == 0) return false;
        long now = level.getGameTime();
        long t = now - phaseStart;
        switch (phase) {
            case 1 -> {
                bots(level, s, now);
                boolean all = true;
                boolean any = false;
                for (int i = 0; i < s.seats.length; i++) {
                    if (s.seats[i] == null || s.seats[i].bot()) continue;
                    any = true;
                    all &= ready[i];
                }
                // Uses ==, so the notice fires only on the tick where exactly 300 ticks have
                // passed.
                if (t == BET_TICKS - 100) {
                    for (ServerPlayer p : s.players(level)) p.displayClientMessage(
                            Component.translatable("gui.melmelix.roulette.last_call"), true);
                }
                // Spins early once at least 20 ticks have passed, at least one human is seated and
                // every human is ready. Bots never hold up the spin.
                if (t >= BET_TICKS || (any && all && t >= 20)) spin(level, s, now);
            }
            case 2 -> {
                // The drop sound plays 118 ticks into the spin, and settlement follows at 176.
                if (t == 118) {
                    sound(level, RouletteRegistry.DROP.get(), 0.9F, 1.0F);
                }
                if (t >= 176) settle(level, s);
            }
            case 3 -> {
                if (t >= RESULT_TICKS) openBets(level, s);
            }
            default -> openBets(level, s);
        }
        // Sends state on any change, and every 40 ticks regardless, so clients that missed an
        // update catch up.
        if (dirty || now % 40 == 0) {
            dirty = false;
            RouletteTable.broadcast(level, this);
        }
        return true;
    }

    @Override
    public void left(ServerLevel level, TableSession s, int seat) {
        TableSession.Seat st = seat >= 0 && seat < s.seats.length ? s.seats[seat] : null;
        if (st == null) return;
        // During the spin the result is already drawn, so the leaver gets back only what their
        // winning bets return and loses the rest. During betting, every stake is refunded, for
        // example three 10-value chips give back 30. In phase 3 nothing is refunded.
        if (phase == 2) {
            for (Bet b : bets) {
                if (b.seat == seat && Roulette.wins(b.spot, RouletteTable.result)) {
                    st.chips += (long) Roulette.returned(b.spot, b.count) * s.values[b.chip];
                }
            }
        } else if (phase == 1) {
            for (Bet b : bets) if (b.seat == seat) st.chips += (long) b.count * s.values[b.chip];
        }
        // phase 3: winnings are already back, stakes are gone with the landing
        bets.removeIf(b -> b.seat == seat);
        placed.removeIf(p -> p[0] == seat);
        lastRound.removeIf(b -> b.seat == seat);
        ready[seat] = false;
        staked[seat] = 0;
        won[seat] = 0;
        dirty = true;
    }

    @Override
    public void abort(ServerLevel level, TableSession s) {
        // Unlike left, an abort during the spin refunds full stakes whatever the drawn number.
        // lastRound is not cleared.
        if (phase == 1 || phase == 2) {
            for (Bet b : bets) {
                TableSession.Seat st = s.seats[b.seat];
                if (st != null) st.chips += (long) b.count * s.values[b.chip];
            }
        }
        bets.clear();
        placed.clear();
        phase = 0;
        RouletteTable.broadcast(level, null, table);
    }

    @Override
    public void reopen(ServerPlayer p, TableSession s) {
        RouletteNetwork.open(p);
        RouletteNetwork.send(p, RouletteTable.state(p.serverLevel(), this, p));
    }

    private void openBets(ServerLevel level, TableSession s) {
        // Copies the bets only when reopening after a spin or result. After abort, bets are
        // already empty and phase is 0, so the previous lastRound survives.
        if (phase == 3 || phase == 2) {
            lastRound.clear();
            for (Bet b : bets) lastRound.add(new Bet(b.seat, b.spot, b.chip, b.count));
        }
        bets.clear();
        placed.clear();
        Arrays.fill(ready, false);
        // won is not cleared here, so the last payouts stay visible through the next betting round
        // until settle resets them.
        Arrays.fill(staked, 0);
        phase = 1;
        phaseStart = level.getGameTime();
        round++;
        RandomSource rnd = level.getRandom();
        for (int i = 0; i < s.seats.length && i < botNext.length; i++) {
            TableSession.Seat st = s.seats[i];
            if (st == null || !st.bot()) continue;
            // A bot that cannot afford even the cheapest chip says a line and is removed from the
            // table.
            if (st.chips < ChipValues.smallest(s.values)) {
                TableBotEntity b = s.bot(level, i);
                if (b != null) b.say("gui.melmelix.roulette.bot.broke");
                TableLobby.removeBot(level, s, i);
                continue;
            }
            // Each bot gets 1 to 4 bets, the first one 30 to 149 ticks after betting opens.
            botLeft[i] = 1 + rnd.nextInt(4);
            botNext[i] = phaseStart + 30 + rnd.nextInt(120);
            pose(level, s, i, "think");
        }
        CastEntity c = RouletteTable.croupier(level, table);
        if (c != null) c.setPoseKey("bj_ready");
        dirty = true;
    }

    private void spin(ServerLevel level, TableSession s, long now) {
        RandomSource rnd = level.getRandom();
        // Passes the start time, a random 20-bit value and a pocket index below Roulette.POCKETS.
        // settle and left later read the drawn number back from RouletteTable.result.
        RouletteTable.spin(now, rnd.nextInt(1 << 20), rnd.nextInt(Roulette.POCKETS));
        phase = 2;
        phaseStart = now;
        sound(level, RouletteRegistry.BELL.get(), 0.7F, 1.0F);
        sound(level, RouletteRegistry.SPIN.get(), 0.9F, 1.0F);
        sound(level, RouletteRegistry.ROLL.get(), 0.8F, 1.0F);
        CastEntity c = RouletteTable.croupier(level, table);
        if (c != null) BlackjackDealers.gesture(c, "bj_deal", 24);
        for (int i = 0; i < s.seats.length; i++) if (s.seats[i] != null && s.seats[i].bot()) pose(level, s, i, "watch");
        for (ServerPlayer p : s.players(level)) p.displayClientMessage(
                Component.translatable("gui.melmelix.roulette.no_more"), true);
        dirty = true;
    }

    private void settle(ServerLevel level, TableSession s) {
        // Pays each winning stack Roulette.returned units times its chip value. If returned gives
        // r for the stack and the chip is worth 25, the seat gets r × 25, added to both won and
        // its balance.
        int n = RouletteTable.result;
        RouletteTable.remember(n);
        Arrays.fill(won, 0L);
        for (Bet b : bets) {
            if (!Roulette.wins(b.spot, n)) continue;
            long back = (long) Roulette.returned(b.spot, b.count) * s.values[b.chip];
            won[b.seat] += back;
            TableSession.Seat st = s.seats[b.seat];
            if (st != null) st.chips += back;
        }
        boolean anyWin = false;
        Component number = Component.translatable("gui.melmelix.roulette.number." + colour(n), n);
        for (int i = 0; i < s.seats.length; i++) {
            TableSession.Seat st = s.seats[i];
            if (st == null) continue;
            // A seat counts as a winner only if settle paid it something; staked then separates
            // losers from seats that bet nothing.
            boolean win = won[i] > 0;
            anyWin |= win;
            if (st.bot()) {
                if (staked[i] > 0) {
                    pose(level, s, i, win ? "cheer" : "sulk");
                    TableBotEntity b = s.bot(level, i);
                    if (b != null && level.getRandom().nextInt(3) == 0) {
                        b.say("gui.melmelix.roulette.bot." + (win ? "win." : "lose.") + level.getRandom().nextInt(4));
                    }
                } else pose(level, s, i, "idle");
                continue;
            }
            ServerPlayer p = s.player(level, i);
            if (p == null) continue;
            if (win) {
                p.displayClientMessage(Component.translatable(
                        "gui.melmelix.roulette.won", number, won[i]), true);
                level.playSound(null, p.getX(), p.getY(), p.getZ(),
                        ModSounds.BLACKJACK_WIN.get(), SoundSource.PLAYERS, 0.7F, 1.0F);
            } else if (staked[i] > 0) {
                p.displayClientMessage(Component.translatable(
                        "gui.melmelix.roulette.lost", number), true);
            } else {
                p.displayClientMessage(number, true);
            }
        }
        if (anyWin) sound(level, ModSounds.CASINO_CHEER.get(), 0.6F, 1.0F);
        sound(level, ModSounds.CASINO_CHIPS.get(), 0.8F, 1.0F);
        CastEntity c = RouletteTable.croupier(level, table);
        if (c != null) BlackjackDealers.gesture(c, "bj_pay", 40);
        phase = 3;
        phaseStart = level.getGameTime();
        dirty = true;
    }

    private static String colour(int n) {
        // 0 is green, and any other number is red or black by Roulette.red.
        return n == 0 ? "green" : Roulette.red(n) ? "red" : "black";
    }

    /** One player action: 0 place, 1 undo, 2 clear, 3 rebet, 4 ready. */
    void action(ServerLevel level, TableSession s, ServerPlayer p, int action, int spot, int chip) {
        int seat = s.seatOf(p.getUUID());
        // The phase check comes after the seat lookup, so actions outside betting are silently
        // dropped.
        if (seat < 0 || seat >= ready.length) return;
        TableSession.Seat st = s.seats[seat];
        if (phase != 1) return;
        switch (action) {
            case 0 -> {
                // Spot must be 0 to 48 and chip 0 to 5, the indexes of the six chip values.
                if (spot < 0 || spot >= 49 || chip < 0 || chip >= 6) return;
                if (!place(s, seat, spot, chip)) {
                    // A refusal with enough balance means a limit was hit: 120 chips per seat or
                    // 64 in one stack.
                    p.displayClientMessage(Component.translatable(st.chips < s.values[chip]
                            ? "gui.melmelix.roulette.short" : "gui.melmelix.roulette.limit"), true);
                    return;
                }
                ready[seat] = false;
                level.playSound(null, p.getX(), p.getY(), p.getZ(),
                        ModSounds.CASINO_CHIPS.get(), SoundSource.PLAYERS, 0.5F, 1.1F + level.getRandom().nextFloat() * 0.2F);
            }
            case 1 -> {
                // Undo the last stone (or the last one on that spot).
                for (int i = placed.size() - 1; i >= 0; i--) {
                    int[] pl = placed.get(i);
                    if (pl[0] == seat && (spot < 0 || pl[1] == spot)) {
                        placed.remove(i);
                        take(s, seat, pl[1], pl[2], 1);
                        break;
                    }
                }
                ready[seat] = false;
            }
            case 2 -> {
                // Iterates a copy, because take removes emptied bets from the live list.
                for (Bet b : new ArrayList<>(bets)) if (b.seat == seat) take(s, seat, b.spot, b.chip, b.count);
                placed.removeIf(pl -> pl[0] == seat);
                ready[seat] = false;
            }
            case 3 -> {
                boolean any = false;
                // Places the old stacks one chip at a time, so balance and limits apply to each
                // chip and a rebet can stop partway; any is true if at least one chip landed.
                for (Bet b : lastRound) if (b.seat == seat) for (int k = 0; k < b.count; k++) any |= place(s, seat, b.spot, b.chip);
                if (!any) {
                    p.displayClientMessage(Component.translatable("gui.melmelix.roulette.no_rebet"), true);
                    return;
                }
                level.playSound(null, p.getX(), p.getY(), p.getZ(),
                        ModSounds.CASINO_CHIPS.get(), SoundSource.PLAYERS, 0.6F, 1.0F);
            }
            // A nonzero spot marks the seat ready, and zero clears it.
            case 4 -> ready[seat] = spot != 0;
            default -> { return; }
        }
        dirty = true;
    }

    /**
     * Refuses if the seat is empty, cannot afford the chip, already has MAX_CHIPS chips this
     * round, or the matching stack holds 64. On success it deducts the value, adds to staked and
     * records the chip in placed for undo.
     */
    private boolean place(TableSession s, int seat, int spot, int chip) {
        TableSession.Seat st = s.seats[seat];
        long v = s.values[chip];
        int chips = 0;
        for (Bet b : bets) if (b.seat == seat) chips += b.count;
        if (st == null || st.chips < v || chips >= MAX_CHIPS) return false;
        Bet found = null;
        for (Bet b : bets) if (b.seat == seat && b.spot == spot && b.chip == chip) { found = b; break; }
        if (found != null && found.count >= 64) return false;
        st.chips -= v;
        staked[seat] += v;
        if (found == null) bets.add(new Bet(seat, spot, chip, 1));
        else found.count++;
        placed.add(new int[] {seat, spot, chip});
        return true;
    }

    /**
     * Returns up to count chips from the matching stack and drops the stack once it is empty. It
     * does not touch placed, so callers trim that themselves. staked is kept at zero or above.
     */
    private void take(TableSession s, int seat, int spot, int chip, int count) {
        Iterator<Bet> it = bets.iterator();
        while (it.hasNext()) {
            Bet b = it.next();
            if (b.seat != seat || b.spot != spot || b.chip != chip) continue;
            int n = Math.min(count, b.count);
            b.count -= n;
            long back = (long) n * s.values[chip];
            TableSession.Seat st = s.seats[seat];
            if (st != null) st.chips += back;
            staked[seat] = Math.max(0, staked[seat] - back);
            if (b.count <= 0) it.remove();
            return;
        }
    }

    // ---- bots ----------------------------------------------------------------------------------------------------

    private void bots(ServerLevel level, TableSession s, long now) {
        RandomSource rnd = level.getRandom();
        for (int i = 0; i < s.seats.length && i < botNext.length; i++) {
            TableSession.Seat st = s.seats[i];
            if (st != null && st.bot()) {
                TableBotEntity e = s.bot(level, i);
                if (e != null && "bet".equals(e.poseKey()) && e.poseAge(0) > 18) {
                    e.setPoseKey(rnd.nextBoolean() ? "idle" : "watch");
                }
            }
            if (st == null || !st.bot() || botLeft[i] <= 0 || botNext[i] <= 0 || now < botNext[i]) continue;
            botLeft[i]--;
            // The next bet comes 20 to 79 ticks later, or never after the last one.
            botNext[i] = botLeft[i] > 0 ? now + 20 + rnd.nextInt(60) : 0;

            int chip = -1;
            for (int tries = 0; tries < 8; tries++) {
                // Seven times in ten the bot tries the cheapest or second-cheapest chip, otherwise
                // any of the six. A chip is taken only if it is at most an eighth of the balance:
                // with 400 chips, a 50-value chip passes and a 100-value chip fails.
                int c = rnd.nextInt(10) < 7 ? cheapest(s.values, rnd.nextInt(2)) : rnd.nextInt(6);
                if (st.chips >= s.values[c] && s.values[c] * 8L <= Math.max(st.chips, s.values[c])) { chip = c; break; }
            }
            // After eight failed draws the bot falls back to the cheapest chip, and skips this bet
            // if even that is unaffordable.
            if (chip < 0) {
                chip = cheapest(s.values, 0);
                if (st.chips < s.values[chip]) continue;
            }
            // The split is 45 in 100 for spots 37–42, 25 for 43–48 and 30 for numbers 0–36.
            int r = rnd.nextInt(100);
            int spot;
            // Mostly spots 37-42, then 43-48, otherwise a single number.
            if (r < 45) spot = 37 + rnd.nextInt(6);
            else if (r < 70) spot = 43 + rnd.nextInt(6);
            else spot = rnd.nextInt(37);
            // Usually one chip; one time in four it is 1 to 3, so two or three chips each come up
            // 1 time in 12.
            int count = 1 + (rnd.nextInt(4) == 0 ? rnd.nextInt(3) : 0);
            // Ignores place's refusals, so a bot at a limit or short of chips just bets fewer
            // chips.
            for (int k = 0; k < count; k++) place(s, i, spot, chip);
            pose(level, s, i, "bet");
            sound(level, ModSounds.CASINO_CHIPS.get(), 0.35F, 1.2F);
            dirty = true;
        }
    }

    /**
     * Returns the index of the n-th cheapest chip, with n clamped to 0–5. With values {5, 1, 10,
     * …}, n = 0 gives index 1.
     */
    private static int cheapest(int[] values, int n) {
        Integer[] order = {0, 1, 2, 3, 4, 5};
        Arrays.sort(order, (a, b) -> Integer.compare(values[a], values[b]));
        return order[Math.max(0, Math.min(order.length - 1, n))];
    }

    private static void pose(ServerLevel level, TableSession s, int seat, String pose) {
        TableBotEntity b = s.bot(level, seat);
        if (b != null) b.setPoseKey(pose);
    }

    private void sound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        // Plays at the table's wheel position, raised 0.2 blocks, so every player near the wheel
        // hears it.
        Vec3 w = MirageMode.rouletteSpot(table, CasinoSpots.ROULETTE_WHEEL);
        level.playSound(null, w.x, w.y + 0.2, w.z, sound, SoundSource.BLOCKS, volume, pitch);
    }

    /** One stake: a stack of same-valued chips one seat has on one spot. */
    static final class Bet {
        final int seat;
        final int spot;
        final int chip;
        int count;

        Bet(int seat, int spot, int chip, int count) {
            this.seat = seat;
            this.spot = spot;
            this.chip = chip;
            this.count = count;
        }
    }
}
