package com.melmelix.cinema;

import com.melmelix.bossfight.Cutscenes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Server side of scene cameras. {@link #play} sends a {@link Path} to the
 * viewers' clients (see {@link CinemaNetwork.CamMsg}), which take over the
 * view and fly it through the keys on their own playhead; the server keeps
 * only the plan id and when it started, so it knows whether a path is still
 * playing, how far it is, and can push the playhead ahead when a scene is
 * fast-forwarded.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SceneCam {

    private SceneCam() {}

    /**
     * One keyframe. With no follow entity {@code pos} is absolute and the
     * camera takes {@code yaw}/{@code pitch}; with one, {@code pos} is an
     * offset from it and the camera aims at it. {@code ticks} is the time to
     * travel here from the previous key (0 = a cut).
     */
    public record Key(Vec3 pos, float yaw, float pitch, int ticks) {}

    /**
     * A camera path: its keys, the entity the keys follow (-1 for none),
     * whether the letterbox bars show, and whether the viewers are held in
     * the cutscene for the whole path.
     */
    public record Path(List<Key> keys, int followId, boolean letterbox, boolean hold) {
        /** Ticks from the first key to the last. */
        public int length() {
            int t = 0;
            for (Key k : keys) t += Math.max(0, k.ticks());
            return t;
        }
    }

    /** What is playing for one player: the plan id, its start tick and length. */
    private record Playing(int id, int start, int length) {}

    private static final Map<UUID, Playing> PLAYING = new ConcurrentHashMap<>();
    /** Who must not be shown scene cameras (or dialogue captions) right now. */
    private static final List<Predicate<ServerPlayer>> MUTES = new ArrayList<>();
    private static int nextId;

    /** Add a rule under which a player's scenes stay quiet. */
    public static void addMute(Predicate<ServerPlayer> mute) {
        MUTES.add(mute);
    }

    /** Whether any mute rule holds for the player. */
    public static boolean muted(ServerPlayer p) {
        if (p == null) return false;
        for (Predicate<ServerPlayer> m : MUTES) {
            if (m.test(p)) return true;
        }
        return false;
    }

    /** Play {@code path} for every given player that is online and not muted. */
    public static void play(Collection<ServerPlayer> players, Path path) {
        if (path == null || path.keys().isEmpty()) return;
        int id = ++nextId;
        int length = path.length();
        for (ServerPlayer p : players) {
            if (p == null || p.hasDisconnected() || muted(p)) continue;
            PLAYING.put(p.getUUID(), new Playing(id, p.server.getTickCount(), length));
            CinemaNetwork.send(p, new CinemaNetwork.CamMsg(id, path.keys(), path.followId(), path.letterbox()));
            if (path.hold()) Cutscenes.hold(p, length + 1);
        }
    }

    /** Give the player their own view back. */
    public static void stop(ServerPlayer p) {
        if (p == null) return;
        Playing was = PLAYING.remove(p.getUUID());
        if (was != null) CinemaNetwork.send(p, new CinemaNetwork.CamMsg(was.id(), List.of(), -1, false));
    }

    /** Whether a path is still running for the player. */
    public static boolean playing(ServerPlayer p) {
        if (p == null) return false;
        Playing now = PLAYING.get(p.getUUID());
        // One tick of slack, as the client holds the last key one tick past the end.
        if (now == null || p.server.getTickCount() - now.start() > now.length() + 1) return false;
        return true;
    }

    /** Ticks since the player's path started, 0 when none is playing. */
    public static int elapsed(ServerPlayer p) {
        if (!playing(p)) return 0;
        return p.server.getTickCount() - PLAYING.get(p.getUUID()).start();
    }

    /** Move the player's playhead one tick ahead, for a scene being fast-forwarded. */
    public static void advance(ServerPlayer p) {
        if (!playing(p)) return;
        Playing now = PLAYING.get(p.getUUID());
        Playing ahead = new Playing(now.id(), now.start() - 1, now.length());
        PLAYING.put(p.getUUID(), ahead);
        CinemaNetwork.send(p, new CinemaNetwork.CamSeekMsg(ahead.id(), p.server.getTickCount() - ahead.start()));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PLAYING.remove(event.getEntity().getUUID());
    }
}
