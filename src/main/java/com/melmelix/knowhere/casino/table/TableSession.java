/*
 * Holds the mutable server-side state of one table: its host, lobby options, a seat array and the
 * running game. Each slot in seats matches a position in the table's seat list. A null slot is
 * empty, and a Seat with no player UUID is a bot whose entity is found by id in the level. The
 * query methods scan the array and resolve UUIDs to online players through the server's player
 * list. They return null or -1 when nothing matches.
 */
package com.melmelix.knowhere.casino.table;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side state for one table.
 */
public final class TableSession {

    public final TableLobby.Table table;
    public UUID host;
    public boolean autoFill = true;
    /** The number of bot opponents the host wants dealt in. */
    public int opponents;
    /** Chip denominations. */
    public int[] values = ChipValues.defaults();

    public static final class Seat {
        public UUID player;
        public String name = "";
        public boolean ready;
        public int[] buyIn = new int[6];
        public long chips;
        /** The seated bot entity id for this seat, or -1 if none. */
        public int botId = -1;
        public int look;
        public boolean out;

        public boolean bot() {
            return player == null;
        }
    }

    public final Seat[] seats;

    // in progress
    public boolean running;
    public TableGame game;
    public long startedAt;
    public String status = "";

    TableSession(TableLobby.Table table, UUID host) {
        this.table = table;
        this.host = host;
        // The starting count is defaultOpponents clamped into the kind's min..max range, so with a
        // min of 1 and a max of 2, the default of 3 becomes 2.
        this.opponents = Math.min(table.kind().maxOpponents(),
                Math.max(table.kind().minOpponents(), defaultOpponents(table.kind())));
        // Every seat starts empty (null).
        this.seats = new Seat[table.seats().length];
    }

    private static int defaultOpponents(GameKind kind) {
        return kind == GameKind.POKER ? 3 : 3;
    }

    public GameKind kind() {
        return table.kind();
    }

    public List<Integer> taken() {
        // Returns the indices of occupied seats, humans and bots alike, in ascending order.
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < seats.length; i++)
            if (seats[i] != null) out.add(i);
        return out;
    }

    public int humans() {
        int n = 0;
        for (Seat s : seats) if (s != null && !s.bot()) n++;
        return n;
    }

    public int seatOf(UUID player) {
        for (int i = 0; i < seats.length; i++)
            if (seats[i] != null && player.equals(seats[i].player)) return i;
        return -1;
    }

    public ServerPlayer player(ServerLevel level, int seat) {
        // Out-of-range indices yield null instead of throwing.
        Seat s = seat >= 0 && seat < seats.length ? seats[seat] : null;
        if (s == null || s.player == null) return null;
        // Also returns null when the seated player is offline.
        return level.getServer().getPlayerList().getPlayer(s.player);
    }

    /** The bot entity at a bot seat, looked up by id; null if it is not found. */
    public TableBotEntity bot(ServerLevel level, int seat) {
        Seat s = seat >= 0 && seat < seats.length ? seats[seat] : null;
        if (s == null || !s.bot() || s.botId < 0) return null;
        return level.getEntity(s.botId) instanceof TableBotEntity b ? b : null;
    }

    public List<ServerPlayer> players(ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        for (int i = 0; i < seats.length; i++) {
            ServerPlayer p = player(level, i);
            if (p != null) out.add(p);
        }
        return out;
    }

    public String name(int seat) {
        // Unlike player() and bot(), this needs a valid index, or the array access throws.
        Seat s = seats[seat];
        return s == null ? "" : s.name;
    }

    /** The free seat farthest from every taken seat, measured around the table. */
    public int bestFreeSeat() {
        int n = seats.length;
        int best = -1;
        int bestD = -1;
        for (int i = 0; i < n; i++) {
            if (seats[i] != null) continue;
            // d starts at n, so when no seat is taken every free seat scores the same and seat 0
            // wins.
            int d = n;
            for (int j = 0; j < n; j++) {
                if (seats[j] == null) continue;
                int k = Math.abs(i - j);
                // Distance is measured around the circle, so with 6 seats, seats 0 and 5 are 1
                // apart. If only seat 0 is taken, seat 3 scores 3, the highest, and is chosen.
                d = Math.min(d, Math.min(k, n - k));
            }
            // The strict comparison keeps the lowest index among ties, and if every seat is taken,
            // best stays -1.
            if (d > bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }
}
