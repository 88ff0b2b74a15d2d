/*
 * Keeps every table and its live session in static maps, and moves each session from lobby actions
 * to a running game and back. Client actions arrive through action and open, which seat players,
 * record buy-ins and host settings, and then call broadcast, which sends each viewer and seated
 * human a snapshot built by stateFor. On each server level tick, players who left or dismounted
 * are stood up, running games are ticked and finished when they stop, and waiting sessions try to
 * start every 10 ticks. Chips are paid back through cashOut on leave, logout, finish and server
 * stop, and a session with no human left is removed.
 */
package com.melmelix.knowhere.casino.table;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.reality.mirage.MirageMode;
import com.melmelix.registry.ModSounds;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Server-side lobby for the table games. Players open a table, create or join its session, set a
 * buy-in and ready up; the host tunes autofill, opponent count and chip values. When every seated
 * player is ready (and there are at least two, or autofill is on) bots are spawned, buy-ins are
 * turned into chips and the game runs. Chips are cashed out on leaving or when the game ends.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TableLobby {

    /* Lobby action ids. */
    public static final int CREATE = 0;
    public static final int JOIN = 1;
    public static final int LEAVE = 2;
    public static final int READY = 3;
    public static final int UNREADY = 4;
    public static final int AUTOFILL = 5;
    public static final int OPPONENTS = 6;
    public static final int VALUES = 7;
    /**
     * CLOSE and OPEN are handled in action before its distance check, so CLOSE works from any
     * distance; OPEN then applies the check inside open.
     */
    public static final int CLOSE = 8;
    public static final int OPEN = 9;

    /**
     * Compared squared against distanceToSqr, so a player must be strictly closer than 8.0 to the
     * table center (squared distance below 64).
     */
    public static final double REACH = 8.0;
    /** Smallest buy-in begins at or above this many of the cheapest chip. */
    public static final int MIN_BUY_IN = 10;

    /**
     * Prefix for every lobby translation key; for example "full" becomes
     * "gui.melmelix.table.full".
     */
    private static final String P = "gui.melmelix.table.";

    private TableLobby() {
    }

    /** Static description of one table. */
    public record Table(int id, GameKind kind, double[] center, double[][] seats,
            Supplier<TableGame> factory) {
    }

    /**
     * Insertion order is kept, so tables() lists tables in the order they were added; writes go
     * through the synchronized addTable and removeTable.
     */
    private static final Map<Integer, Table> TABLES = new LinkedHashMap<>();
    /**
     * One session per table id; removing a session always uses remove(key, value) or clear, so a
     * newer session for the same table is not dropped.
     */
    private static final Map<Integer, TableSession> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Maps a player to the table whose lobby screen they have open; put replaces any older entry,
     * so each player views at most one table.
     */
    private static final Map<UUID, Integer> VIEWERS = new ConcurrentHashMap<>();

    /**
     * Re-adding an existing id replaces the description but leaves any session for that id in
     * place.
     */
    public static synchronized void addTable(int id, GameKind kind, double[] center,
            double[][] seats, Supplier<TableGame> factory) {
        // The center is cloned, so later changes to the caller's array do not move the table; the
        // seats array is kept as passed.
        TABLES.put(id, new Table(id, kind, center.clone(), seats, factory));
    }

    public static Table table(int id) {
        return TABLES.get(id);
    }

    public static List<Table> tables() {
        return new ArrayList<>(TABLES.values());
    }

    public static TableSession session(int table) {
        return SESSIONS.get(table);
    }

    /** Forgets a table together with its session and viewers. */
    public static synchronized void removeTable(int id) {
        TABLES.remove(id);
        SESSIONS.remove(id);
        // Drops every viewer entry that points at this table; the Integer value is unboxed for the
        // comparison with id.
        VIEWERS.values().removeIf(v -> v == id);
    }

    /** The session this player is seated in, if any. */
    public static TableSession sessionOf(UUID player) {
        // Returns the first match; CREATE and JOIN refuse a player who already sits somewhere, so
        // a player is seated in at most one session.
        for (TableSession s : SESSIONS.values()) {
            if (s.seatOf(player) >= 0) return s;
        }
        return null;
    }

    /** True for any bot a live session has spawned. */
    public static boolean ownsBot(TableBotEntity e) {
        // Bots are matched by the entity id stored in their seat when tryStart spawned them.
        for (TableSession s : SESSIONS.values()) {
            for (TableSession.Seat seat : s.seats) {
                if (seat != null && seat.bot() && seat.botId == e.getId()) return true;
            }
        }
        return false;
    }

    private static Component translate(String key, Object... args) {
        return Component.translatable(P + key, args);
    }

    private static boolean near(ServerPlayer p, Table t) {
        // Squared distance avoids a square root; a player 7 away gives 49, which passes, while one
        // 8 away gives 64, which fails.
        return p.distanceToSqr(t.center[0], t.center[1], t.center[2]) < REACH * REACH;
    }

    /** Opens a table for a player, gated by distance. */
    public static void open(ServerPlayer p, int tableId) {
        Table t = TABLES.get(tableId);
        if (t == null || !near(p, t)) return;

        /* A seated player reopening the screen gets their live game back, not the lobby. */
        TableSession s = SESSIONS.get(tableId);
        if (s != null && s.running && s.seatOf(p.getUUID()) >= 0 && s.game != null) {
            s.game.reopen(p, s);
            return;
        }
        // Anyone else (no session, game not running, or not seated) becomes a viewer and gets a
        // lobby snapshot.
        VIEWERS.put(p.getUUID(), tableId);
        CompoundTag tag = stateFor(p, t, s);
        // Set only here and in finish; it sets these snapshots apart from the plain updates that
        // broadcast sends.
        tag.putBoolean("pop", true);
        TableNetwork.state(p, tag);
    }

    /**
     * Handles every lobby action. Creating or joining is refused while the player sits at another
     * table. The host's controls (autofill, opponents, values) are ignored for everyone else.
     */
    public static void action(ServerPlayer p, int tableId, int action, List<Integer> args) {
        Table t = TABLES.get(tableId);
        if (t == null) return;

        if (action == CLOSE) {
            // The two-argument remove drops the entry only if it still points at this table, so
            // closing a stale screen keeps a newer view of another table.
            VIEWERS.remove(p.getUUID(), tableId);
            return;
        }
        if (action == OPEN) {
            open(p, tableId);
            return;
        }
        // All actions below need a server level and the player within reach; the bound level is
        // used for seating and broadcasting.
        if (!(p.level() instanceof ServerLevel level) || !near(p, t)) return;

        TableSession s = SESSIONS.get(tableId);
        // mine is -1 when there is no session or the player is not seated; host is false without a
        // session, which keeps the host-only cases from touching a null session.
        int mine = s == null ? -1 : s.seatOf(p.getUUID());
        boolean host = s != null && p.getUUID().equals(s.host);

        switch (action) {
            case CREATE -> {
                // A table holds one session; a second CREATE changes nothing but still reaches the
                // viewer registration and broadcast below.
                if (s != null) break;
                TableSession other = sessionOf(p.getUUID());
                if (other != null) {
                    p.displayClientMessage(translate("elsewhere"), true);
                    break;
                }
                // The creator becomes host and takes seat 0.
                s = new TableSession(t, p.getUUID());
                SESSIONS.put(tableId, s);
                sit(level, s, p, 0);
            }
            case JOIN -> {
                if (s == null || s.running || mine >= 0) break;
                if (sessionOf(p.getUUID()) != null) {
                    p.displayClientMessage(translate("elsewhere"), true);
                    break;
                }
                // Humans are capped at opponents + 1; for example, with 3 opponents a fourth human
                // may join but a fifth is refused.
                if (s.humans() >= s.opponents + 1 || s.bestFreeSeat() < 0) {
                    p.displayClientMessage(translate("full"), true);
                    break;
                }
                sit(level, s, p, s.bestFreeSeat());
            }
            case LEAVE -> {
                if (mine >= 0) leave(level, p);
            }
            case READY -> {
                if (s == null || s.running || mine < 0) break;
                // Six chip denominations; each count is clamped to 0..2304 and missing args stay
                // 0, so args [5, -3, 3000] give [5, 0, 2304, 0, 0, 0].
                int[] counts = new int[6];
                for (int i = 0; i < 6 && i < args.size(); i++) {
                    counts[i] = Math.max(0, Math.min(2304, args.get(i)));
                }
                long worth = ChipValues.worth(counts, s.values);
                // The minimum is MIN_BUY_IN times the smallest chip value; if that value were 5,
                // the stake would have to be worth at least 50.
                long min = (long) MIN_BUY_IN * ChipValues.smallest(s.values);
                if (worth < min) {
                    p.displayClientMessage(translate("buy_more", min), true);
                    break;
                }
                // Only checked here; no items are taken until tryStart converts the buy-in, which
                // is why tryStart checks ownership again.
                if (!ChipValues.has(p, counts)) {
                    p.displayClientMessage(translate("missing"), true);
                    break;
                }
                // A repeated READY replaces the earlier stake with the new counts.
                s.seats[mine].buyIn = counts;
                s.seats[mine].ready = true;
                p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(),
                        ModSounds.BLACKJACK_CHIPS.get(),
                        SoundSource.PLAYERS, 0.6F, 1.1F);
            }
            case UNREADY -> {
                // Unreadying keeps the recorded buy-in.
                if (s != null && !s.running && mine >= 0) s.seats[mine].ready = false;
            }
            case AUTOFILL -> {
                if (host && !s.running && !args.isEmpty()) s.autoFill = args.get(0) != 0;
            }
            case OPPONENTS -> {
                if (host && !s.running && !args.isEmpty()) {
                    // The requested count is clamped to the game kind's range before the
                    // seated-humans check.
                    int n = Math.max(t.kind().minOpponents(),
                            Math.min(t.kind().maxOpponents(), args.get(0)));
                    // The new count must still fit everyone already seated; with 3 humans, n must
                    // be at least 2.
                    if (n + 1 < s.humans()) {
                        p.displayClientMessage(translate("too_few"), true);
                        break;
                    }
                    s.opponents = n;
                }
            }
            case VALUES -> {
                // Fewer than six values are ignored without a message.
                if (host && !s.running && args.size() >= 6) {
                    int[] v = new int[6];
                    for (int i = 0; i < 6; i++) v[i] = args.get(i);
                    if (!ChipValues.valid(v)) {
                        p.displayClientMessage(translate("uru_over"), true);
                        break;
                    }
                    // The stake's worth and the minimum depend on the values, so a real change
                    // unreadies every human; resending the same values keeps ready states.
                    if (!Arrays.equals(v, s.values)) {
                        s.values = v;
                        for (TableSession.Seat seat : s.seats) {
                            if (seat != null && !seat.bot()) seat.ready = false;
                        }
                    }
                }
            }
            default -> {
            }
        }
        // Reached by every action past the distance check, refused ones included, so the acting
        // player always receives the current state.
        VIEWERS.put(p.getUUID(), tableId);
        broadcast(level, tableId);
    }

    /** Puts a player into the given seat and mounts them there. */
    private static void sit(ServerLevel level, TableSession s, ServerPlayer p, int seat) {
        // The new seat replaces whatever the slot held; callers pass 0 on create and bestFreeSeat
        // on join.
        TableSession.Seat st = new TableSession.Seat();
        st.player = p.getUUID();
        st.name = p.getGameProfile().getName();
        s.seats[seat] = st;
        mount(level, s, p, seat);
    }

    /** Spawns the seat entity at the seat's spot and makes the player ride it, facing the table. */
    static void mount(ServerLevel level, TableSession s, ServerPlayer p, int seat) {
        // A seat entry holds x, y and z at indexes 0 to 2 and a yaw at index 3.
        double[] sp = s.table.seats()[seat];
        double[] c = s.table.center();
        // The seat entity sits 0.3 below the seat point.
        Vec3 pos = new Vec3(sp[0], sp[1] - 0.3, sp[2]);
        // out is the horizontal direction from the center to the seat; a seat within 0.01 of the
        // center gets a zero vector instead of normalizing a near-zero length.
        Vec3 out = new Vec3(sp[0] - c[0], 0, sp[2] - c[2]);
        out = out.lengthSqr() < 1.0E-4 ? Vec3.ZERO : out.normalize();
        // Standing spot is 0.9 outward at the floored seat height; a seat at (10.5, 65.2, 3)
        // around center (8.5, 65, 3) gives out (1, 0, 0) and stand (11.4, 65, 3).
        Vec3 stand = new Vec3(sp[0] + out.x * 0.9, Math.floor(sp[1]), sp[2] + out.z * 0.9);
        Vec3 look = new Vec3(c[0], c[1], c[2]);
        // A player already riding something is dismounted before being put on the new seat entity.
        if (p.isPassenger()) p.stopRiding();
        TableSeatEntity e = TableSeatEntity.at(level, s.table.id(), seat,
                pos, (float) sp[3], look, stand);
        level.addFreshEntity(e);
        p.startRiding(e, true);
        // Body and head yaw are set to the seat's yaw.
        p.setYRot((float) sp[3]);
        p.setYHeadRot((float) sp[3]);
    }

    /** Stands a player up: the game is told, chips are cashed out, the seat is freed. */
    public static void leave(ServerLevel level, ServerPlayer p) {
        TableSession s = sessionOf(p.getUUID());
        if (s == null) return;
        int i = s.seatOf(p.getUUID());
        // The game is notified while the seat still holds its chips; only then are the chips paid
        // and the slot emptied.
        if (s.running && s.game != null) s.game.left(level, s, i);
        cashOut(p, s, i);
        s.seats[i] = null;
        // Only a table seat is left; any other vehicle is kept.
        if (p.getVehicle() instanceof TableSeatEntity) p.stopRiding();
        afterLeave(level, s);
    }

    /** Post-departure housekeeping; a session nobody sits at dissolves. */
    private static void afterLeave(ServerLevel level, TableSession s) {
        // With no human left, the game is aborted, bots are despawned and the session is dropped.
        if (s.humans() == 0) {
            if (s.running && s.game != null) s.game.abort(level, s);
            clearBots(level, s);
            SESSIONS.remove(s.table.id(), s);
        } else if (s.seatOf(s.host) < 0) {
            /* The host left; promote the next seated player. */
            for (TableSession.Seat seat : s.seats) {
                // The first human seat in index order becomes the new host.
                if (seat != null && !seat.bot()) {
                    s.host = seat.player;
                    break;
                }
            }
        }
        // Runs even after dissolving, so viewers see the table with no session.
        broadcast(level, s.table.id());
    }

    /** Pays a seat's chips back out to the player and reports what was paid. */
    private static void cashOut(ServerPlayer p, TableSession s, int seat) {
        TableSession.Seat st = s.seats[seat];
        // Chips are zeroed before paying, so a second call for the same seat pays nothing.
        if (st == null || st.chips <= 0) return;
        long chips = st.chips;
        st.chips = 0;
        /* Mirage tables only split the sum into chip counts; real tables pay out the chips. */
        int[] got = MirageMode.table(s.table.id())
                ? ChipValues.split(chips, s.values)
                : ChipValues.cashOut(p, chips, s.values);
        StringBuilder b = new StringBuilder();
        // Lists only nonzero counts, in denomination order, separated by commas, such as "3 <chip
        // name>, 1 <chip name>".
        for (int i = 0; i < got.length; i++) {
            if (got[i] <= 0) continue;
            if (b.length() > 0) b.append(", ");
            b.append(got[i]).append(' ').append(ChipValues.item(i).getDescription().getString());
        }
        p.sendSystemMessage(translate("cashed_out", chips, b.toString()));
    }

    /** Despawns one seat's bot, if it has one, and frees the seat. */
    public static void removeBot(ServerLevel level, TableSession s, int seat) {
        TableBotEntity b = s.bot(level, seat);
        if (b != null) b.discard();
        // The seat is freed even when no bot entity is found.
        s.seats[seat] = null;
    }

    private static void clearBots(ServerLevel level, TableSession s) {
        for (int i = 0; i < s.seats.length; i++) {
            if (s.seats[i] != null && s.seats[i].bot()) removeBot(level, s, i);
        }
    }

    /** Starts a game when the table is ready and affordable, spawning any bots. */
    private static void tryStart(ServerLevel level, TableSession s) {
        int humans = s.humans();
        if (humans == 0) return;
        for (TableSession.Seat seat : s.seats) {
            if (seat != null && !seat.bot() && !seat.ready) return;
        }
        // Without autofill, a game needs at least two humans; with autofill, one is enough.
        if (!s.autoFill && humans < 2) return;

        // Number of seats to fill; with autofill, 2 humans and 3 opponents give 4, so two bots,
        // capped at the table's seat count.
        int total = s.autoFill ? Math.max(humans, s.opponents + 1) : humans;
        total = Math.min(total, s.seats.length);

        /* Verify every human still owns their stake. */
        for (int i = 0; i < s.seats.length; i++) {
            TableSession.Seat seat = s.seats[i];
            if (seat == null || seat.bot()) continue;
            ServerPlayer p = s.player(level, i);
            // One missing player or stake unreadies that seat and stops the whole start; the
            // session waits until that player readies again.
            if (p == null || !ChipValues.has(p, seat.buyIn)) {
                seat.ready = false;
                if (p != null) p.displayClientMessage(translate("missing"), true);
                broadcast(level, s.table.id());
                return;
            }
        }

        /* Bots start with the largest human stake. */
        long biggest = 0;
        for (int i = 0; i < s.seats.length; i++) {
            TableSession.Seat seat = s.seats[i];
            if (seat == null || seat.bot()) continue;
            /* Mirage tables take no items; the stake is only valued. */
            long chips = MirageMode.table(s.table.id())
                    ? ChipValues.worth(seat.buyIn, s.values)
                    : ChipValues.buyIn(s.player(level, i), seat.buyIn, s.values);
            // A negative result from the conversion is stored as 0.
            seat.chips = Math.max(0, chips);
            biggest = Math.max(biggest, seat.chips);
        }

        RandomSource rnd = level.getRandom();
        Set<Integer> looks = new HashSet<>();
        for (int n = humans; n < total; n++) {
            int at = s.bestFreeSeat();
            if (at < 0) break;
            int look;
            // Draws looks not yet used in this start; once every look is taken the set cannot grow
            // and the loop accepts a repeat.
            do {
                look = rnd.nextInt(TableBotEntity.LOOKS.length);
            } while (!looks.add(look) && looks.size() < TableBotEntity.LOOKS.length);
            TableBotEntity b = TableBotEntity.make(level, s.table.seats()[at], rnd, look);
            level.addFreshEntity(b);
            TableSession.Seat seat = new TableSession.Seat();
            seat.name = b.name();
            seat.look = look;
            seat.botId = b.getId();
            // Each bot starts with the largest human stake, so bots never begin with less than any
            // human.
            seat.chips = biggest;
            seat.ready = true;
            s.seats[at] = seat;
        }

        /* Nobody starts the new game marked out. */
        for (TableSession.Seat seat : s.seats) {
            if (seat != null) seat.out = false;
        }
        s.running = true;
        // Stored in game ticks from the level clock.
        s.startedAt = level.getGameTime();
        s.status = "";
        // The factory supplies a fresh game object for each start.
        s.game = s.table.factory().get();
        s.game.start(level, s);
        broadcast(level, s.table.id());
    }

    /** Ends a game: aborts it if asked, cashes out, despawns bots, resets seats. */
    public static void finish(ServerLevel level, TableSession s, boolean abort) {
        // Only explicit aborts notify the game; a normal end comes from tick returning false.
        if (abort && s.game != null) s.game.abort(level, s);
        for (int i = 0; i < s.seats.length; i++) {
            TableSession.Seat seat = s.seats[i];
            if (seat == null || seat.bot()) continue;
            ServerPlayer p = s.player(level, i);
            if (p != null) cashOut(p, s, i);
            seat.chips = 0;
            seat.ready = false;
            seat.out = false;
        }
        clearBots(level, s);
        s.running = false;
        s.game = null;
        // The lobby shows this status until the next start clears it.
        s.status = "game_over";

        // Dropped only if no human is still seated; otherwise the session stays open for another
        // round.
        if (s.humans() == 0) {
            SESSIONS.remove(s.table.id(), s);
        }
        /* Seated players are sent back to the lobby screen. */
        for (ServerPlayer p : s.players(level)) {
            VIEWERS.put(p.getUUID(), s.table.id());
            CompoundTag tag = stateFor(p, s.table, s);
            tag.putBoolean("pop", true);
            TableNetwork.state(p, tag);
        }
        broadcast(level, s.table.id());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels are skipped.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (SESSIONS.isEmpty()) return;
        /* Tables live in Knowhere or in a mirage. */
        boolean knowhere = level.dimension().location()
                .equals(MelmeLixMod.id("knowhere"));
        if (!knowhere && !MirageMode.hasTables(level)) return;

        // Iterates over a copy because leave, afterLeave and finish may remove sessions during the
        // loop.
        for (TableSession s : new ArrayList<>(SESSIONS.values())) {
            // Only sessions whose table belongs to this level are handled on this level's tick.
            if (!MirageMode.tableIn(s.table.id(), level)) continue;

            /* A vanished or unmounted player stands up automatically. */
            for (int i = 0; i < s.seats.length; i++) {
                TableSession.Seat seat = s.seats[i];
                if (seat == null || seat.bot()) continue;
                ServerPlayer p = s.player(level, i);
                // A player not found in the level is not paid; the game is told, the seat freed
                // and the session tidied up.
                if (p == null) {
                    if (s.running && s.game != null) s.game.left(level, s, i);
                    s.seats[i] = null;
                    afterLeave(level, s);
                    continue;
                }
                // Seated means riding a seat entity that belongs to this session's table.
                boolean seated = p.getVehicle() instanceof TableSeatEntity e && e.table() == s.table.id();
                if (!seated || !p.isAlive() || p.level() != level) {
                    leave(level, p);
                    p.displayClientMessage(translate("left"), true);
                }
            }
            if (SESSIONS.get(s.table.id()) != s) continue; // dissolved above

            if (s.running) {
                boolean on;
                try {
                    // tick returning false ends the game; an exception is logged and the game
                    // aborted here, so finish is then called without a second abort.
                    on = s.game != null && s.game.tick(level, s);
                } catch (RuntimeException ex) {
                    LogUtils.getLogger().error("Infinity Bound: table game failed", ex);
                    on = false;
                    if (s.game != null) s.game.abort(level, s);
                }
                if (!on) finish(level, s, false);
            } else if (level.getGameTime() % 10 == 0) {
                tryStart(level, s);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The viewer entry is dropped even for a player who is not seated.
        VIEWERS.remove(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer p && p.level() instanceof ServerLevel level) {
            // leave does nothing for a player who is not seated anywhere.
            leave(level, p); /* cash out, free the seat */
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        /* Every session pays out before the server goes away. */
        for (TableSession s : new ArrayList<>(SESSIONS.values())) {
            // Every session is settled with the Knowhere level; if that level is not available,
            // the session is dropped without payouts.
            ServerLevel level = event.getServer().getLevel(ResourceKey
                    .create(Registries.DIMENSION,
                            MelmeLixMod.id("knowhere")));
            if (level != null && s.running) {
                // A running game is aborted, and its humans are cashed out and its bots despawned.
                finish(level, s, true);
            } else if (level != null) {
                // Idle sessions only pay out; cashOut skips empty seats and seats without chips.
                for (int i = 0; i < s.seats.length; i++) {
                    ServerPlayer p = s.player(level, i);
                    if (p != null) cashOut(p, s, i);
                }
            }
        }
        // Cleared only after every payout above.
        SESSIONS.clear();
        VIEWERS.clear();
    }

    /** Pushes fresh state to every viewer and seated player of a table. */
    public static void broadcast(ServerLevel level, int tableId) {
        Table t = TABLES.get(tableId);
        if (t == null) return;
        TableSession s = SESSIONS.get(tableId);
        // A set, so a player who is both viewer and seated gets one update.
        Set<UUID> to = new HashSet<>();
        for (Map.Entry<UUID, Integer> v : VIEWERS.entrySet()) {
            if (v.getValue() == tableId) to.add(v.getKey());
        }
        if (s != null) {
            for (TableSession.Seat seat : s.seats) {
                if (seat != null && !seat.bot()) to.add(seat.player);
            }
        }
        for (UUID u : to) {
            // Players are looked up across the whole server, not only in this level.
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(u);
            if (p != null) TableNetwork.state(p, stateFor(p, t, s));
        }
    }

    /** Builds one player's view of a table for the client GUI. */
    static CompoundTag stateFor(ServerPlayer p, Table t, TableSession s) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("table", t.id());
        tag.putInt("kind", t.kind().ordinal());
        tag.putInt("seatCount", t.seats().length);
        /* Smallest legal buy-in. */
        tag.putLong("minBuy", (long) MIN_BUY_IN
                * ChipValues.smallest(s == null ? ChipValues.DEFAULTS : s.values));
        tag.putBoolean("session", s != null);

        if (s == null) {
            // A table without a session sends only this basic part.
            tag.putIntArray("values", ChipValues.defaults());
            return tag;
        }

        int mine = s.seatOf(p.getUUID());
        tag.putBoolean("running", s.running);
        tag.putBoolean("isHost", p.getUUID().equals(s.host));
        int hostSeat = s.seatOf(s.host);
        // Empty when the host is not seated.
        tag.putString("host", hostSeat >= 0 ? s.name(hostSeat) : "");
        tag.putInt("mySeat", mine);
        tag.putBoolean("autoFill", s.autoFill);
        tag.putInt("opponents", s.opponents);
        tag.putIntArray("values", s.values);
        tag.putString("status", s.status);
        // Only a seated player receives their own stake.
        if (mine >= 0) tag.putIntArray("myBuyIn", s.seats[mine].buyIn);

        /* With autofill on, mark the seats bots would take, without spawning them; the seats
         * are restored afterwards. */
        Set<Integer> coming = new HashSet<>();
        if (!s.running && s.autoFill) {
            // bestFreeSeat reads s.seats, so each placeholder makes the next pick land on a
            // different seat; the shallow copy puts the original slots back afterwards.
            TableSession.Seat[] saved = s.seats.clone();
            // For example, 6 seats, 3 opponents and 1 human give need = 3 marked seats.
            int need = Math.max(0, Math.min(s.seats.length, s.opponents + 1) - s.humans());
            for (int n = 0; n < need; n++) {
                int at = s.bestFreeSeat();
                if (at < 0) break;
                coming.add(at);
                s.seats[at] = new TableSession.Seat(); /* placeholder so the seat counts as taken */
            }
            System.arraycopy(saved, 0, s.seats, 0, saved.length);
        }

        ListTag seats = new ListTag();
        for (int i = 0; i < s.seats.length; i++) {
            CompoundTag st = new CompoundTag();
            TableSession.Seat seat = s.seats[i];
            if (seat == null) {
                // Seat states: 0 empty, 1 human, 2 bot, 3 empty but marked for an autofill bot.
                st.putInt("state", coming.contains(i) ? 3 : 0);
            } else {
                st.putInt("state", seat.bot() ? 2 : 1);
                st.putString("name", seat.name);
                st.putBoolean("ready", seat.ready);
                // Live chips while a game runs; otherwise the worth of the seat's recorded buy-in.
                st.putLong("chips", s.running ? seat.chips
                        : ChipValues.worth(seat.buyIn, s.values));
                st.putBoolean("me", i == mine);
                st.putBoolean("host", seat.player != null && seat.player.equals(s.host));
            }
            seats.add(st);
        }
        tag.put("seats", seats);
        return tag;
    }
}
