/*
 * Runs the server side of roulette table 200 in the Knowhere dimension. A single visual rotor is
 * kept in static fields (angle offset, spin start, seed, result and history); it is reset when the
 * server is about to start, at the same moment the table is registered with the lobby. Player
 * ticks in Knowhere periodically run upkeep, which keeps exactly one table entity and one
 * croupier, and they send idle previews while no game runs. Block clicks and talking to the
 * croupier open the lobby, and client actions go to the RouletteGame of the player's session.
 * state builds a snapshot for one viewer, and broadcast sends it to every nearby player; Mirage
 * copies are resolved through MirageMode.
 */
package com.melmelix.knowhere.casino.roulette;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ability.stone.reality.mirage.MirageMode;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.knowhere.casino.CasinoSpots;
import com.melmelix.knowhere.casino.table.ChipValues;
import com.melmelix.knowhere.casino.table.GameKind;
import com.melmelix.knowhere.casino.table.TableLobby;
import com.melmelix.knowhere.casino.table.TableSession;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Hosting, the roulette croupier, the play screen's input handling and the
 * view pushes of the {@link GameKind#ROULETTE} table.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RouletteTable {

    private RouletteTable() {}

    /**
     * The id registered with the lobby; near and croupier pass any other id on to MirageMode as a
     * copy.
     */
    public static final int TABLE_ID = 200;
    public static final String CROUPIER = "roulette_croupier";
    public static final String READY_POSE = "bj_ready";

    /**
     * Radius in blocks; near compares it squared, so the limit is 1600.
     */
    static final double VIEW = 40.0;
    static final int HISTORY = 12; // results kept

    // ---- the visual rotor ----

    static double offset;          // rotor angle accumulated across spins
    static long spinStart = -1L;   // -1 = parked
    /**
     * seed is passed to clients unchanged; result -1 means no result yet.
     */
    static int seed, result = -1;
    /**
     * Newest first, never longer than HISTORY.
     */
    static final List<Integer> HISTORY_LIST = new ArrayList<>();

    /** The rotor's current extra angle. */
    static double rotorExtra(long now) {
        // While parked only the stored offset counts; during a spin, Roulette.boostAngle of the
        // time elapsed since spinStart is added on top.
        return offset + (spinStart < 0 ? 0.0 : Roulette.boostAngle(now - spinStart));
    }

    static void spin(long now, int newSeed, int newResult) {
        // rotorExtra must be read before spinStart is overwritten, so the new spin starts from the
        // angle the wheel actually shows; folding keeps offset small, e.g. 7.0 becomes about
        // 0.717.
        offset = rotorExtra(now) % (Math.PI * 2); // re-base into one turn
        spinStart = now;
        seed = newSeed;
        result = newResult;
    }

    static void remember(int n) {
        // Inserting at index 0 and trimming from the end drops the oldest result; a 13th entry
        // pushes out the last one.
        HISTORY_LIST.add(0, n);
        while (HISTORY_LIST.size() > HISTORY) {
            HISTORY_LIST.remove(HISTORY_LIST.size() - 1);
        }
    }

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // a restart starts a fresh wheel: the clock back to parked
        offset = 0;
        spinStart = -1L;
        seed = 0;
        result = -1;
        HISTORY_LIST.clear();
        // Registered on every start, with RouletteGame::new as the factory the lobby uses to build
        // the engine.
        TableLobby.addTable(TABLE_ID, GameKind.ROULETTE,
                CasinoSpots.ROULETTE_TABLE, CasinoSpots.ROULETTE_SEATS, RouletteGame::new);
    }

    static boolean isKnowhere(Level level) {
        return level.dimension().location().equals(MelmeLixMod.id("knowhere"));
    }

    /** The live engine, or null. */
    static RouletteGame game() {
        TableSession s = TableLobby.session(TABLE_ID);
        // Null when there is no session, when the session is not running, or when it holds another
        // game kind.
        return s != null && s.running && s.game instanceof RouletteGame g ? g : null;
    }

    // ---- scene upkeep ----

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players standing in Knowhere drive upkeep and previews.
        if (!(event.getEntity() instanceof ServerPlayer p) || !isKnowhere(p.level())) {
            return;
        }
        // Once every 100 ticks per player; with several players present it runs several times per
        // period, which upkeep tolerates.
        if (p.tickCount % 100 == 53) {
            upkeep(p.serverLevel());
        }
        // Every 40 ticks, and only while no game runs, since a running game does its own
        // broadcasting.
        if (p.tickCount % 40 == 11 && game() == null && near(p)) {
            // no running game pushes views - keep the idle preview fresh
            RouletteNetwork.send(p, state(p.serverLevel(), null, p));
        }
    }

    static boolean near(ServerPlayer p) {
        double[] c = CasinoSpots.ROULETTE_TABLE;
        return p.distanceToSqr(c[0], c[1], c[2]) < VIEW * VIEW;
    }

    /** Table 200 needs the player in Knowhere and close to it; a copy asks
     *  the Mirage mode. */
    static boolean near(ServerPlayer p, int table) {
        // Only ids other than 200 are handed to MirageMode.
        return table == TABLE_ID
                ? isKnowhere(p.level()) && near(p)
                : MirageMode.nearRoulette(p, table, VIEW);
    }

    /**
     * The one rotor and its croupier - idempotent, and no Mirage counts.
     * Duplicates are discarded, strays are moved home, and missing ones are
     * spawned.
     */
    static void upkeep(ServerLevel level) {
        double[] c = CasinoSpots.ROULETTE_TABLE;
        BlockPos at = BlockPos.containing(c[0], c[1], c[2]);
        // Prevents spawning or moving entities into a chunk that is not loaded or not ticking.
        if (!level.areEntitiesLoaded(ChunkPos.asLong(at)) || !level.isPositionEntityTicking(at)) {
            return; // not loaded - a later pass retries
        }
        // Searches 32 blocks sideways and 3 vertically; Mirage copies are filtered out, so they
        // are never counted, moved or discarded.
        AABB box = new AABB(at).inflate(32, 3, 32);
        List<RouletteTableEntity> tables = level.getEntitiesOfClass(
                RouletteTableEntity.class, box, e -> e.isAlive() && !Mirage.isMirage(e));
        if (tables.isEmpty()) {
            level.addFreshEntity(RouletteTableEntity.make(level));
        } else {
            // The first match is kept, and every later one is discarded.
            for (int i = 1; i < tables.size(); i++) {
                tables.get(i).discard();
            }
            RouletteTableEntity t = tables.get(0);
            // A tolerance of 0.01 squared, i.e. 0.1 blocks, before the entity is snapped back to
            // the exact spot.
            if (t.distanceToSqr(c[0], c[1], c[2]) > 0.01) {
                t.moveTo(c[0], c[1], c[2], 0f, 0f);
            }
        }
        double[] k = CasinoSpots.ROULETTE_CROUPIER;
        // The croupier is recognised by its scene tag anywhere within 48 blocks.
        List<CastEntity> found = level.getEntitiesOfClass(CastEntity.class, new AABB(at).inflate(48),
                e -> e.isAlive() && CROUPIER.equals(e.scene()) && !Mirage.isMirage(e));
        if (found.isEmpty()) {
            // The scene tag set here is what later passes, and croupier(), use to find this
            // dealer.
            CastEntity d = CastEntity.spawn(level, CastRole.CARD_DEALER, 1, k[0], k[1], k[2], (float) k[3]);
            d.setScene(CROUPIER);
            d.setPoseKey(READY_POSE);
            level.addFreshEntity(d);
        } else {
            for (int i = 1; i < found.size(); i++) {
                found.get(i).discard();
            }
            CastEntity d = found.get(0);
            // Drifting more than 1 block from its post resets the post; smaller drift is left
            // alone.
            if (d.distanceToSqr(k[0], k[1], k[2]) > 1.0) {
                d.setPost(k[0], k[1], k[2], (float) k[3]);
            }
            // Only an empty pose is restored, so a pose set by other code survives upkeep.
            if (d.poseKey().isEmpty()) d.setPoseKey(READY_POSE);
        }
    }

    /** The table's dealer, if found. */
    static CastEntity croupier(ServerLevel level) {
        double[] k = CasinoSpots.ROULETTE_CROUPIER;
        // A 4-block box around the post, much tighter than upkeep's 48-block search.
        List<CastEntity> found = level.getEntitiesOfClass(CastEntity.class,
                new AABB(k[0], k[1], k[2], k[0], k[1], k[2]).inflate(4),
                e -> e.isAlive() && CROUPIER.equals(e.scene()) && !Mirage.isMirage(e));
        return found.isEmpty() ? null : found.get(0);
    }

    /** {@link #croupier(ServerLevel)} for an id - a copy asks the Mirage mode. */
    static CastEntity croupier(ServerLevel level, int table) {
        return table == TABLE_ID ? croupier(level) : MirageMode.rouletteCroupier(level, table);
    }

    /** The Knowhere table's seat or centre pad blocks. */
    public static boolean isTableBlock(BlockPos pos) {
        int k = pos.getY() - 124;
        // Only one block layer counts, then a fixed x/z rectangle for the centre pad.
        if (k != 1) return false;
        int x = pos.getX(), z = pos.getZ();
        if (x >= -41 && x <= -37 && z >= 25 && z <= 26) {
            return true; // centre pad
        }
        for (double[] s : CasinoSpots.ROULETTE_SEATS) {
            // Seats match on floored x and z only; the height was already checked above.
            if ((int) Math.floor(s[0]) == x && (int) Math.floor(s[2]) == z) {
                return true;
            }
        }
        return false;
    }

    // ---- interaction ----

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // a roulette copy's blocks, or the Knowhere table's own blocks, open the lobby
        int copy = MirageMode.rouletteAt(event.getLevel(), event.getPos());
        // Main hand only, so the off-hand pass of the same click cannot open the lobby again; the
        // event is cancelled on both sides with a side-appropriate success.
        if (event.getHand() == InteractionHand.MAIN_HAND
                && (copy >= 0 || isKnowhere(event.getLevel()) && isTableBlock(event.getPos()))) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
            // Only the server opens the lobby; the client side just cancels.
            if (event.getEntity() instanceof ServerPlayer p) {
                TableLobby.open(p, copy >= 0 ? copy : TABLE_ID);
            }
        }
    }

    /** Talking to the croupier opens its table, like {@link #onUseBlock}. */
    public static void talk(ServerPlayer p, CastEntity who) {
        who.attend(p, 60);
        // A negative value sends the player to table 200.
        int copy = MirageMode.rouletteOf(who);
        TableLobby.open(p, copy >= 0 ? copy : TABLE_ID);
    }

    static void action(ServerPlayer p, int action, int spot, int chip) {
        TableSession s = TableLobby.sessionOf(p.getUUID());
        // Ignores players with no session, or whose table is neither 200 nor a roulette Mirage
        // copy.
        if (s == null || s.table.id() != TABLE_ID && !MirageMode.roulette(s.table.id())) {
            return;
        }
        // Leaving works even while no game is running; every other action needs a running
        // RouletteGame.
        if (action == RouletteNetwork.LEAVE) {
            TableLobby.leave(p.serverLevel(), p);
        } else if (s.running && s.game instanceof RouletteGame g) {
            g.action(p.serverLevel(), s, p, action, spot, chip);
        }
    }

    // ---- view ----

    static RouletteNetwork.StateMsg state(ServerLevel level, RouletteGame g, ServerPlayer viewer) {
        // Without a game, the snapshot has default chip values, no seats, no bets, the IDLE phase
        // and you set to -1.
        TableSession s = g == null ? null : TableLobby.session(g.tableId());
        List<Integer> values = new ArrayList<>();
        for (int v : s != null ? s.values : ChipValues.DEFAULTS) {
            values.add(v);
        }
        List<RouletteNetwork.SeatView> seats = new ArrayList<>();
        List<Integer> bets = new ArrayList<>();
        int you = -1, phase = RouletteNetwork.IDLE, round = 0, betTicks = 0;
        long phaseStart = 0;
        if (g != null && s != null) {
            // Every seat slot is sent, empty ones included, so the client can index seats by
            // number; kind is 0 empty, 1 player, 2 bot.
            for (int i = 0; i < s.seats.length; i++) {
                TableSession.Seat st = s.seats[i];
                if (st == null) {
                    seats.add(new RouletteNetwork.SeatView(0, "", 0, false, 0, 0));
                } else {
                    seats.add(new RouletteNetwork.SeatView(st.bot() ? 2 : 1, st.name,
                            st.chips, g.ready(i), g.staked(i), g.won(i)));
                }
            }
            // The game fills the flat bet list itself.
            g.flatBets(bets);
            you = s.seatOf(viewer.getUUID());
            phase = g.phase();
            phaseStart = g.phaseStart();
            round = g.round();
            // Always sent as 400 while a game runs.
            betTicks = 400;
        }
        // The rotor fields are static, so snapshots for table 200 and for any copy carry the same
        // rotor; history is copied so later remember calls leave the message unchanged.
        return new RouletteNetwork.StateMsg(phase, phaseStart, betTicks, round, seed, result,
                spinStart, (float) offset, new ArrayList<>(HISTORY_LIST), values, seats, bets, you);
    }

    /** View push for a game's table, or table 200 without a game. */
    static void broadcast(ServerLevel level, RouletteGame g) {
        // With no game, the push goes to table 200.
        broadcast(level, g, g == null ? TABLE_ID : g.tableId());
    }

    /** {@link #broadcast(ServerLevel, RouletteGame)} for any table - every player near it. */
    static void broadcast(ServerLevel level, RouletteGame g, int table) {
        // A separate snapshot is built for each player, because the seat index differs per viewer.
        for (ServerPlayer p : level.players()) {
            if (near(p, table)) {
                RouletteNetwork.send(p, state(level, g, p));
            }
        }
    }
}
