/*
 * Registers one lobby table for each CasinoSpots.POKER_TABLES entry before the server starts,
 * using ids ID0 plus the index, that entry's seats and a new PokerGame per session. While players
 * are in the Knowhere dimension, their ticks run ensure now and then. It spawns missing markers,
 * removes duplicates, moves drifted ones back and clears stale live state. Block clicks on a table
 * or a mirage copy open TableLobby, and actions from PokerNetwork arrive at act, which checks the
 * session and the seat before passing them to the game.
 */
package com.melmelix.knowhere.casino.poker;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.reality.mirage.MirageMode;
import com.melmelix.knowhere.casino.CasinoSpots;
import com.melmelix.knowhere.casino.table.GameKind;
import com.melmelix.knowhere.casino.table.TableLobby;
import com.melmelix.knowhere.casino.table.TableRegistry;
import com.melmelix.knowhere.casino.table.TableSession;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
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
 * The Knowhere casino's poker tables: registers them with the lobby, keeps their marker entities in place,
 * and routes clicks and player actions to the running games.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PokerTables {
    private PokerTables() {}

    /**
     * Table ids are ID0 plus the index and index turns them back, so index 3 is id 103.
     */
    public static final int ID0 = 100;

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        for (int t = 0; t < CasinoSpots.POKER_TABLES.length; t++) {
            // PokerGame::new is a factory, so each session can get its own game.
            TableLobby.addTable(
                    ID0 + t, GameKind.POKER,
                    CasinoSpots.POKER_TABLES[t], CasinoSpots.POKER_SEATS[t], PokerGame::new);
        }
    }

    /** The table index of a casino table id. */
    public static int index(int tableId) {
        // The range is not checked here. table returns null for results below 0, and for results
        // at or past the table count that are under 1000.
        return tableId - ID0;
    }

    private static boolean knowhere(Level level) {
        // Matches only the dimension whose id is built by MelmeLixMod.id("knowhere").
        return level.dimension().location().equals(MelmeLixMod.id("knowhere"));
    }

    public static PokerTableEntity table(ServerLevel level, int index) {
        // Indices from 1000 up belong to mirage copies of the tables.
        if (index >= 1000) {
            return MirageMode.pokerTable(level, index);
        }
        if (index < 0 || index >= CasinoSpots.POKER_TABLES.length) return null;
        double[] c = CasinoSpots.POKER_TABLES[index];
        // The search covers 2 blocks around the table point and matches the index, so another
        // table's marker nearby is not picked up.
        List<PokerTableEntity> found = level.getEntitiesOfClass(PokerTableEntity.class,
                new AABB(c[0], c[1], c[2], c[0], c[1], c[2]).inflate(2.0),
                e -> e.isAlive() && e.index() == index);
        // If several markers match, the first one found is returned; ensure discards the others.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every 100 ticks, a player in the Knowhere makes sure the table markers are in place. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Each player in the Knowhere runs ensure once every 100 of their ticks, at ticks 61, 161,
        // 261 and so on. With several players there, it runs once for each of them.
        if (p.tickCount % 100 == 61 && knowhere(p.level())) ensure(p.serverLevel());
    }

    public static void ensure(ServerLevel level) {
        for (int t = 0; t < CasinoSpots.POKER_TABLES.length; t++) {
            double[] c = CasinoSpots.POKER_TABLES[t];
            BlockPos at = BlockPos.containing(c[0], c[1], c[2]);
            // Tables whose chunk entities are not loaded or not ticking are skipped. There the
            // search could miss a marker that exists and spawn a duplicate.
            if (!level.areEntitiesLoaded(ChunkPos.asLong(at))) continue;
            if (!level.isPositionEntityTicking(at)) continue;
            final int index = t;
            // The search box is much larger than the one in table, so a marker that drifted away
            // is found and moved back rather than duplicated.
            List<PokerTableEntity> found = level.getEntitiesOfClass(PokerTableEntity.class,
                    new AABB(at).inflate(40.0, 14.0, 40.0),
                    e -> e.isAlive() && e.index() == index);
            if (found.isEmpty()) {
                PokerTableEntity e = new PokerTableEntity(TableRegistry.POKER_TABLE.get(), level);
                // The index is set before addFreshEntity, so the marker spawns with the right
                // synced index.
                e.setIndex(t);
                e.moveTo(c[0], c[1], c[2], 0.0F, 0.0F);
                level.addFreshEntity(e);
                continue;
            }
            // Only the first marker found is kept; the rest are discarded.
            for (int k = 1; k < found.size(); k++) found.get(k).discard();
            PokerTableEntity e = found.get(0);
            // The marker is moved back only when it is more than 0.1 blocks away, since the
            // squared distance limit is 0.01.
            if (e.distanceToSqr(c[0], c[1], c[2]) > 0.01) {
                e.moveTo(c[0], c[1], c[2], 0.0F, 0.0F);
            }
            // A marker still showing a live hand without a running session is cleared.
            TableSession s = TableLobby.session(ID0 + t);
            // getBoolean reads false when the key is missing, so an empty tag counts as not live
            // and is not rewritten.
            if ((s == null || !s.running) && e.state().getBoolean("live")) {
                e.setState(new CompoundTag());
            }
        }
    }

    /** The table whose felt or seats stand at the given block, one below the table's height; -1 if none. */
    public static int tableAt(BlockPos pos) {
        for (int t = 0; t < CasinoSpots.POKER_TABLES.length; t++) {
            double[] c = CasinoSpots.POKER_TABLES[t];
            // Only blocks exactly one below the floor of the table height match. A table at y 64.0
            // matches blocks at y 63.
            if (pos.getY() != (int) Math.floor(c[1]) - 1) continue;
            // The felt test measures from each block's centre to within 1.6 blocks. For a table
            // centred at x 10.5, blocks 9, 10 and 11 match.
            if (Math.abs(pos.getX() + 0.5 - c[0]) <= 1.6 && Math.abs(pos.getZ() + 0.5 - c[2]) <= 1.6) {
                return t;
            }
            for (double[] s : CasinoSpots.POKER_SEATS[t]) {
                // Seats match their own containing block exactly, with no one-below rule.
                if (BlockPos.containing(s[0], s[1], s[2]).equals(pos)) return t;
            }
        }
        return -1;
    }

    /** Right-clicking a poker table, or a mirage copy of one, opens its lobby. */
    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // The mirage lookup returns a table id, or a negative value when there is none.
        int mirageTable = MirageMode.pokerTableAt(event.getLevel(), event.getPos());
        // Off-hand clicks and players riding something are ignored.
        if (event.getHand() != InteractionHand.MAIN_HAND || event.getEntity().isPassenger()) return;
        if (!knowhere(event.getLevel()) && mirageTable < 0) return;
        // A mirage result is turned back into an index by subtracting ID0.
        int t = mirageTable >= 0 ? mirageTable - ID0 : tableAt(event.getPos());
        if (t < 0) return;
        // The event is cancelled on both sides, so the block's own use action does not run.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        if (event.getEntity() instanceof ServerPlayer p) {
            TableLobby.open(p, ID0 + t);
        }
    }

    /** Applies a seated player's action: 4 redraws by the mask, 5 leaves the table, anything else goes to the game. */
    public static void act(ServerPlayer p, int tableId, int action, long amount, int mask) {
        TableSession s = TableLobby.session(tableId);
        // Actions are dropped when there is no running session or when its game is not poker.
        if (s == null || !s.running || !(s.game instanceof PokerGame g)) return;
        if (!(p.level() instanceof ServerLevel level)) return;
        int seat = s.seatOf(p.getUUID());
        // Players without a seat at this table cannot act.
        if (seat < 0) return;
        if (action == 4) {
            g.discard(level, s, seat, mask);
            return;
        }
        if (action == 5) {
            TableLobby.leave(level, p);
            return;
        }
        // Other actions pass the amount to the game, and the mask is not used.
        g.act(level, s, seat, action, amount);
    }

}
