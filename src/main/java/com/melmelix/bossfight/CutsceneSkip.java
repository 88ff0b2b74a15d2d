package com.melmelix.bossfight;

import com.melmelix.cinema.SceneSkips;
import com.melmelix.flashback.Sessions;
import com.melmelix.ironman.fab.ExoSuitUp;
import com.melmelix.ironman.fab.SuitUp;
import com.melmelix.network.CutsceneSkipStatePayload;
import com.melmelix.westview.VisionQuest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Cutscene skip and fast-forward, server half.
 *
 * <p>Every tick the running scenes are gathered: scene actors that are
 * {@link Skippable}, the scenes on offer in {@link SceneSkips}, the suit-ups,
 * the flashback sessions and Vision's quest. A scene with one viewer is
 * fast-forwarded while that viewer holds sneak; a scene with several is
 * skipped once more than half of them vote. Either way the scene's own step
 * is run ahead, so its beats and endings still happen in order, and
 * {@link #fastForwarding} is true while it runs. The viewers' clients are
 * kept told ({@link CutsceneSkipStatePayload}).</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class CutsceneSkip {

    private CutsceneSkip() {}

    /** Steps run each tick on top of the scene's own while a solo viewer holds sneak. */
    private static final int FAST = 4;
    /** Ticks sneak must be held before a solo fast-forward starts. */
    private static final int HOLD = 10;
    /** How far from a scene actor players count as its viewers. */
    private static final double WATCH_RANGE = 48.0;
    /** The step cap of a scene that names none. */
    private static final int DEFAULT_MAX = 1200;

    /** A scene actor that can offer its running cutscene for skipping. */
    public interface Skippable {
        /** The scene now running, or null when nothing can be skipped. */
        Scene skippableScene();
    }

    /**
     * One skippable scene: who owns it (what votes are counted against), where
     * it plays, whether it still runs, one tick of it, how many ticks a skip
     * may run at most, and who watches it.
     */
    public static final class Scene {
        final Object owner;
        final ServerLevel level;
        final Vec3 pos;
        final BooleanSupplier valid;
        final Runnable step;
        final int max;
        Supplier<List<ServerPlayer>> watchers;

        public Scene(Object owner, ServerLevel level, Vec3 pos, BooleanSupplier valid, Runnable step,
                int max, Supplier<List<ServerPlayer>> watchers) {
            this.owner = owner;
            this.level = level;
            this.pos = pos;
            this.valid = valid;
            this.step = step;
            this.max = max;
            this.watchers = watchers;
        }

        /** A scene played by {@code actor}, watched by the players near it. */
        public static Scene of(Entity actor, BooleanSupplier valid, Runnable step) {
            ServerLevel level = (ServerLevel) actor.level();
            return new Scene(actor, level, actor.position(), valid, step, DEFAULT_MAX, () -> {
                List<ServerPlayer> near = new ArrayList<>();
                for (ServerPlayer p : level.players()) {
                    if (p.distanceToSqr(actor) <= WATCH_RANGE * WATCH_RANGE) near.add(p);
                }
                return near;
            });
        }

        /** The same scene, watched by {@code who} instead. */
        public Scene watchedBy(Supplier<List<ServerPlayer>> who) {
            this.watchers = who;
            return this;
        }

        /** Whether the scene still runs; a throwing check counts as over. */
        public boolean valid() {
            try {
                return valid.getAsBoolean();
            } catch (RuntimeException e) {
                return false;
            }
        }

        List<ServerPlayer> viewers() {
            try {
                List<ServerPlayer> who = watchers.get();
                return who == null ? List.of() : who;
            } catch (RuntimeException e) {
                return List.of();
            }
        }
    }

    /** Held sneak per player, as their client last reported it. */
    private static final Set<UUID> SNEAK = ConcurrentHashMap.newKeySet();
    /** Ticks each player has held sneak through a scene. */
    private static final Map<UUID, Integer> HELD = new ConcurrentHashMap<>();
    /** Votes to skip, per scene owner. */
    private static final Map<Object, Set<UUID>> VOTES = new HashMap<>();
    /** Players who watched a scene last tick. */
    private static final Set<UUID> WATCHING = ConcurrentHashMap.newKeySet();
    /** True while a scene's step runs ahead of time. */
    private static boolean fast;

    /** Whether a scene is being fast-forwarded or skipped right now (its step is running ahead). */
    public static boolean fastForwarding() {
        return fast;
    }

    /** Whether the player's client reports sneak held during a scene. */
    public static boolean sneakHeld(ServerPlayer p) {
        return p != null && SNEAK.contains(p.getUUID());
    }

    /** Whether the player watched a skippable scene on the last tick. */
    public static boolean watching(ServerPlayer p) {
        return p != null && WATCHING.contains(p.getUUID());
    }

    /** Input from a client: sneak held or released, and a vote press. */
    public static void input(ServerPlayer p, boolean sneak, boolean vote) {
        if (sneak) SNEAK.add(p.getUUID());
        else {
            SNEAK.remove(p.getUUID());
            HELD.remove(p.getUUID());
        }
        if (!vote) return;
        for (Scene s : scenes(p.server)) {
            if (s.viewers().contains(p)) VOTES.computeIfAbsent(s.owner, k -> new HashSet<>()).add(p.getUUID());
        }
    }

    /** Every scene running on the server that can be skipped now. */
    private static List<Scene> scenes(MinecraftServer server) {
        List<Scene> out = new ArrayList<>(SceneSkips.offered());
        out.addAll(ExoSuitUp.skippableScenes(server));
        out.addAll(SuitUp.skippableScenes(server));
        Sessions.skippableScenes(server, out);
        Scene vision = VisionQuest.skippableScene(server);
        if (vision != null) out.add(vision);
        // Scene actors are looked for around the players, so empty areas cost nothing.
        Set<Entity> seen = new HashSet<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            for (Entity e : p.serverLevel().getEntities(p, p.getBoundingBox().inflate(WATCH_RANGE),
                    e -> e instanceof Skippable)) {
                if (!seen.add(e)) continue;
                Scene s = ((Skippable) e).skippableScene();
                if (s != null) out.add(s);
            }
        }
        out.removeIf(s -> !s.valid());
        return out;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        Set<UUID> now = new HashSet<>();
        Set<Object> live = new HashSet<>();
        for (Scene s : scenes(server)) {
            live.add(s.owner);
            List<ServerPlayer> who = s.viewers();
            if (who.isEmpty()) continue;
            for (ServerPlayer p : who) now.add(p.getUUID());
            if (who.size() == 1) solo(s, who.get(0));
            else vote(s, who);
        }
        VOTES.keySet().retainAll(live);
        // Players whose scene ended are told once, so their panel goes at once.
        for (UUID id : WATCHING) {
            if (now.contains(id)) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            HELD.remove(id);
            if (p != null) send(p, CutsceneSkipStatePayload.NONE, 0, 0, false, false);
        }
        WATCHING.clear();
        WATCHING.addAll(now);
    }

    /** One viewer: holding sneak fast-forwards. */
    private static void solo(Scene s, ServerPlayer p) {
        int held = sneakHeld(p) ? HELD.merge(p.getUUID(), 1, Integer::sum) : 0;
        boolean ff = held >= HOLD;
        if (ff) run(s, FAST);
        send(p, CutsceneSkipStatePayload.SOLO, 0, 0, false, ff);
    }

    /** Several viewers: more than half must vote, then the scene is skipped. */
    private static void vote(Scene s, List<ServerPlayer> who) {
        Set<UUID> votes = VOTES.getOrDefault(s.owner, Set.of());
        int needed = who.size() / 2 + 1;
        int count = 0;
        for (ServerPlayer p : who) if (votes.contains(p.getUUID())) count++;
        if (count >= needed) {
            run(s, s.max);
            VOTES.remove(s.owner);
        }
        for (ServerPlayer p : who) {
            send(p, CutsceneSkipStatePayload.VOTE, count, needed, votes.contains(p.getUUID()), false);
        }
    }

    /** Runs up to {@code steps} ticks of the scene ahead, stopping once it is over. */
    public static void run(Scene s, int steps) {
        fast = true;
        try {
            for (int i = 0; i < steps && s.valid(); i++) s.step.run();
        } catch (RuntimeException ignored) {
            // A failing step ends this skip; the scene keeps its own tick.
        } finally {
            fast = false;
        }
    }

    private static void send(ServerPlayer p, int mode, int votes, int needed, boolean voted, boolean ff) {
        if (p.connection == null || p.hasDisconnected()) return;
        PacketDistributor.sendToPlayer(p, new CutsceneSkipStatePayload(mode, votes, needed, voted, ff));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        SNEAK.remove(id);
        HELD.remove(id);
        WATCHING.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SNEAK.clear();
        HELD.clear();
        VOTES.clear();
        WATCHING.clear();
        SceneSkips.clear();
    }
}
