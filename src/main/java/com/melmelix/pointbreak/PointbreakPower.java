package com.melmelix.pointbreak;

import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Derived full-power state per player: on near the live crater, or when any registered grant applies.
 * Only reads flags2 and positions; mirrored to the client through the flags payload.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PointbreakPower {

    private PointbreakPower() {}

    /** Client copy of this player's full-power state, set from the flags sync. */
    public static volatile boolean clientFull;

    /**
     * Distance is compared squared, so 160 blocks becomes 25600 and no square root is needed.
     */
    private static final double REACH = 160.0;

    /**
     * Copy-on-write lets grants be added while a tick is iterating them without a
     * concurrent-modification error.
     */
    private static final List<Predicate<ServerPlayer>> GRANTS = new CopyOnWriteArrayList<>();
    /**
     * Last full-power bit sent per player, so the tick only re-sends when the derived state
     * actually changes.
     */
    private static final Map<UUID, Boolean> SENT = new ConcurrentHashMap<>();

    /** Grant full power to anyone matching {@code source}. */
    public static void grant(Predicate<ServerPlayer> source) { GRANTS.add(source); }

    /** Derived full-power state. Server: recompute from the source of truth. Client: read the synced bit. */
    public static boolean full(Player p) {
        if (p == null) return false;
        // The client cannot see the server's crater or grants, so it trusts the last synced bit.
        if (p.level().isClientSide) return clientFull;
        return p instanceof ServerPlayer sp && fullServer(sp);
    }

    private static boolean fullServer(ServerPlayer p) {
        if (p.server == null || StoryMode.off(p.server)) return false; // no story, no power
        long f = ChapterProgress.flags2(p);
        // Flag 0x800 set and 0x1000 clear: full power within reach of the crater centre in the overworld.
        if ((f & 0x800L) != 0 && (f & 0x1000L) == 0
                && p.level().dimension() == Level.OVERWORLD) {
            BlockPos c = CraterHammer.centre(p.server);
            if (c != null && p.position().distanceToSqr(Vec3.atCenterOf(c)) < REACH * REACH) return true;
        }
        for (Predicate<ServerPlayer> g : GRANTS) {
            // A throwing grant is treated as not granting, so one bad predicate cannot stop the
            // others or the sync.
            try { if (g.test(p)) return true; } catch (RuntimeException ignored) {}
        }
        return false;
    }

    /** Push this player's flags2 + derived bit to their client. */
    public static void sync(ServerPlayer p) {
        if (p == null || p.server == null) return;
        boolean full = fullServer(p);
        // Recorded before sending so the next tick's comparison sees this value even if the send
        // is skipped for a missing connection.
        SENT.put(p.getUUID(), full);
        PointbreakNetwork.sendFlags(p, ChapterProgress.flags2(p), full);
    }

    /** Every 10 ticks, re-sync any player whose derived bit changed since their last sync. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs on ticks 4, 14, 24 and so on, every tenth tick offset from other work aligned on
        // multiples of ten.
        if (event.getServer().getTickCount() % 10 != 4) return;
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            boolean full = fullServer(p);
            Boolean was = SENT.get(p.getUUID());
            // A player with no entry has never been synced and is always sent once.
            if (was == null || was != full) sync(p);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this, a returning player's stale entry could suppress their first sync.
        SENT.remove(event.getEntity().getUUID());
    }
}
