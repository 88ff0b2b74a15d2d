package com.melmelix.knowhere.arcade;

import com.melmelix.network.ArcadeEventPayload;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Arcade server brain: the session contract games run under. */
@EventBusSubscriber(modid = "melmelix")
public final class ArcadeServer {
    private ArcadeServer() {
    }

    /** Interaction reach at a cabinet. */
    public static final double REACH = 6.0;

    /** Framework-level event names shared by all games. */
    public static final String START = "start";
    public static final String GAME_OVER = "game_over";

    /** Client event: the player left the cabinet. */
    public static final String CLOSE = "close";

    /** Ticks a closed session lingers before it is removed. */
    private static final long CLOSE_GRACE = 60L;

    /** Ticks between flicker toggles of cabinets in use. */
    private static final int FLICKER = 10;

    /** Most events a session may send within one 20-tick window. */
    private static final int MAX_PER_SECOND = 20;

    /** One player's live attachment to one cabinet. */
    public static final class Session {
        public final ResourceKey<Level> dimension;
        public final BlockPos cabinet;
        public final String game;
        public final long startedTick;
        /**
         * Keys already reported through once(); guarded by the session's monitor.
         */
        private final Set<String> once = new HashSet<>();
        /** Per-session values kept by the game handlers. */
        public final Map<String, Long> data = new ConcurrentHashMap<>();
        /** Start tick and event count of the current rate-limit window. */
        private long windowTick;
        private int windowCount;

        Session(ResourceKey<Level> dimension, BlockPos cabinet, String game, long startedTick) {
            this.dimension = dimension;
            this.cabinet = cabinet;
            this.game = game;
            this.startedTick = startedTick;
        }

        /** Game time at which the client reported {@link #CLOSE}, or -1 while open. */
        private volatile long closedAt = -1L;

        public boolean open() {
            return closedAt < 0L;
        }

        /** Returns true the first time a key is seen, false afterwards. */
        public synchronized boolean once(String key) {
            return once.add(key);
        }
    }

    @FunctionalInterface
    public interface Handler {
        void handle(ServerPlayer player, Session session, int value, String text);
    }

    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

    /**
     * Key is "game/event"; registering the same pair again replaces the earlier handler.
     */
    public static void on(String game, String event, Handler handler) {
        HANDLERS.put(game + "/" + event, handler);
    }

    /**
     * Types with no game never open a session; a new begin replaces any older session the player
     * had.
     */
    public static void begin(ServerPlayer player, BlockPos cabinet, CabinetType type) {
        if (type.game() == null) {
            return;
        }
        SESSIONS.put(player.getUUID(), new Session(
                player.level().dimension(), cabinet, type.game(), player.level().getGameTime()));
        ArcadeVersus.used(player, cabinet, type.game());
    }

    /**
     * The live session for the player, or {@code null} (and the session dropped) when
     * there is none, the player is dead, in another dimension, out of range, or the
     * cabinet is unloaded or no longer runs the session's game.
     */
    public static Session session(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            return null;
        }
        // 64.0 is 8 blocks squared, more than REACH, so a small step back from the cabinet does
        // not end the session.
        if (!player.isAlive()
                || player.level().dimension() != s.dimension
                || player.distanceToSqr(Vec3.atCenterOf(s.cabinet)) > 64.0
                || !player.level().isLoaded(s.cabinet)) {
            SESSIONS.remove(player.getUUID());
            return null;
        }
        BlockState state = player.level().getBlockState(s.cabinet);
        // The block is re-checked each call, so breaking or swapping the cabinet ends the session
        // on the next lookup.
        if (!(state.getBlock() instanceof ArcadeCabinetBlock cab)
                || cab.type().game() == null || !cab.type().game().equals(s.game)) {
            SESSIONS.remove(player.getUUID());
            return null;
        }
        return s;
    }

    /** Another player with an open session at the given cabinet, or {@code null}. */
    public static ServerPlayer playerAt(MinecraftServer server, ResourceKey<Level> dimension, BlockPos cabinet,
            UUID except) {
        for (UUID id : SESSIONS.keySet()) {
            if (id.equals(except)) {
                continue;
            }
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // session() also prunes stale entries as a side effect while this loop scans.
            Session s = p == null ? null : session(p);
            if (s != null && s.open() && s.dimension == dimension && s.cabinet.equals(cabinet)) {
                return p;
            }
        }
        return null;
    }

    public static void handle(ServerPlayer player, ArcadeEventPayload payload) {
        Session s = session(player);
        // Events tagged with another game are ignored, so a stale client screen cannot drive the
        // current game.
        if (s == null || !s.game.equals(payload.game())) {
            return;
        }
        if (CLOSE.equals(payload.event())) {
            // Only the first CLOSE counts, so repeats cannot extend the grace period.
            if (s.closedAt < 0L) {
                s.closedAt = player.level().getGameTime();
            }
            return;
        }
        // Rate limit: at most MAX_PER_SECOND events per 20-tick window.
        long now = player.level().getGameTime();
        synchronized (s) {
            // The window resets after 20 ticks or when game time moves backwards, e.g. window at
            // 100: events at 100..119 share it, 120 starts a new one.
            if (now - s.windowTick >= 20L || now < s.windowTick) {
                s.windowTick = now;
                s.windowCount = 0;
            }
            // The count still grows past the cap, but the window resets by time anyway; the 21st
            // event in a window and later ones are dropped.
            if (++s.windowCount > MAX_PER_SECOND) {
                return;
            }
        }
        Handler h = HANDLERS.get(payload.game() + "/" + payload.event());
        if (h != null) {
            h.handle(player, s, payload.value(), payload.text());
        }
    }

    private record Cab(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * Touched only from the server tick, so it needs no synchronisation.
     */
    private static final Set<Cab> FLICKERING = new HashSet<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Everything below runs every 10th tick: cleanup, grace expiry and the flicker.
        if (server.getTickCount() % FLICKER != 0) {
            return;
        }
        Set<Cab> now = new HashSet<>();
        for (UUID id : SESSIONS.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p == null) {
                SESSIONS.remove(id);
                continue;
            }
            Session s = session(p);
            // Drop closed sessions once their grace has run out.
            if (s != null && s.closedAt >= 0L
                    && p.level().getGameTime() - s.closedAt > CLOSE_GRACE) {
                // Two-argument remove leaves a session alone if begin replaced it meanwhile.
                SESSIONS.remove(id, s);
                continue;
            }
            if (s != null && s.open()) {
                now.add(new Cab(s.dimension, s.cabinet));
            }
        }
        // Toggle the DIM flag on the upper half of each cabinet in use.
        boolean dim = (server.getTickCount() / FLICKER) % 2 == 1;
        for (Cab c : now) {
            setDim(server, c, dim);
        }
        for (Cab c : FLICKERING) {
            if (!now.contains(c)) {
                // Cabinets in use last pass but not now are reset once, then forgotten.
                setDim(server, c, null); // session over: return to the cabinet's own idle state
            }
        }
        FLICKERING.clear();
        FLICKERING.addAll(now);
    }

    /** Set one cabinet's DIM flag. {@code dim == null} restores the per-block idle value. */
    private static void setDim(MinecraftServer server, Cab c, Boolean dim) {
        ServerLevel level = server.getLevel(c.dimension());
        BlockPos up = c.pos().above();
        if (level == null || !level.isLoaded(up)) {
            return;
        }
        BlockState st = level.getBlockState(up);
        if (!(st.getBlock() instanceof ArcadeCabinetBlock cab)
                || !st.hasProperty(ArcadeCabinetBlock.DIM)) {
            return;
        }
        boolean want = dim != null ? dim : cab.idleDim();
        if (st.getValue(ArcadeCabinetBlock.DIM) != want) {
            // Flag 2 sends the change to clients; 16 skips neighbour shape updates.
            level.setBlock(up, st.setValue(ArcadeCabinetBlock.DIM, want), 2 | 16);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SESSIONS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        SESSIONS.remove(event.getEntity().getUUID());
    }
}
