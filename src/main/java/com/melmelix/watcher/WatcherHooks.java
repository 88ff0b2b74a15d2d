package com.melmelix.watcher;

import com.melmelix.world.wakanda.depths.DepthsQuest;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Seams between the Watcher's story and other modules.
 *
 * <p>Outside modules register their parts here; calls into them are guarded, so a failing
 * module is logged instead of crashing the story.
 */
public final class WatcherHooks {
    private WatcherHooks() {}

    private static final Logger LOG = LogUtils.getLogger();

    // ---- the Ascended phase ----------------------------------------------------
    private static BiConsumer<ServerLevel, List<ServerPlayer>> ascendedStart;
    private static Predicate<ServerLevel> ascendedActive;

    /** Registers how the Ascended phase starts and how to tell whether one is running. */
    public static void registerAscended(BiConsumer<ServerLevel, List<ServerPlayer>> start,
                                        Predicate<ServerLevel> active) {
        // A later registration replaces the earlier one; both fields are set together, so the
        // active check may be null.
        ascendedStart = start;
        ascendedActive = active;
    }

    /** Start the Ascended phase for the given players. True when it started or was already
     * running; false when nothing is registered, no players are given, or the start failed. */
    public static boolean restartAscended(ServerLevel depths, List<ServerPlayer> witness) {
        // The witness list must not be null; an empty list is refused before anything registered
        // is called.
        if (ascendedStart == null || witness.isEmpty()) return false;
        try {
            // An Ascended phase that is already running counts as success and is not started a
            // second time. Without a registered active check, start is always called.
            if (ascendedActive != null && ascendedActive.test(depths)) return true;
            ascendedStart.accept(depths, witness);
            return true;
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Infinity Bound: the Ascended phase couldn't (re)start", e);
            return false;
        }
    }

    public static boolean ascendedRegistered() {
        return ascendedStart != null;
    }

    // ---- the Watcher's intervention --------------------------------------------

    /** Starts the Watcher's intervention against {@code ultron}; false if it failed to start. */
    public static boolean beginIntervention(ServerLevel level, List<ServerPlayer> players, Entity ultron) {
        try {
            // This catches only failures that are thrown; a false returned by the story is passed
            // through as it is.
            return WatcherStory.intervene(level, players, ultron);
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Infinity Bound: the Watcher's intervention failed to start", e);
            return false;
        }
    }

    public static boolean interventionTaken(ServerLevel level) {
        return WatcherStory.intervening(level);
    }

    // ---- the finale arena ------------------------------------------------------

    /** The arena a finale is played in. */
    public record Arena(ServerLevel level, int slot, Vec3 center, double radius, int floorY, Vec3 ultronSpawn,
                        List<Vec3> playerSpawns) {}

    /** The finale fight, supplied by another module. */
    public interface Finale {
        void start(Arena arena, List<ServerPlayer> party);
        void abort(Arena arena);
        boolean active(Arena arena);
    }

    private static Finale finale;

    /** Registers the finale implementation. */
    public static void registerFinale(Finale f) {
        // Only one finale is held, and registering again replaces it. finale() returns null until
        // a finale is registered.
        finale = f;
    }

    static Finale finale() {
        return finale;
    }

    /** Called when the finale in {@code a} is won. */
    public static void finaleWon(Arena a, List<ServerPlayer> players) {
        WatcherStory.finaleWon(a, players);
    }

    /** Called when the party in the finale of {@code a} is wiped. */
    public static void finaleWiped(Arena a) {
        WatcherStory.finaleWiped(a);
    }

    // ---- the Ultron actor ------------------------------------------------------

    /** A scripted Ultron, as the Watcher's story drives it. */
    public interface UltronActor {
        Entity entity();
        void pose(String action);
        void moveTo(Vec3 to, double blocksPerTick);
        void face(Vec3 at);
        void beam(boolean on, Vec3 at);
        void fire(Vec3 at);
        void remove();
    }

    private static BiFunction<ServerLevel, Vec3, UltronActor> actorSpawn;
    private static Function<Entity, UltronActor> actorOf;

    /** Registers how an Ultron actor is spawned. */
    public static void registerActor(BiFunction<ServerLevel, Vec3, UltronActor> spawn) {
        // Registering an actor spawner and registering an actor lookup are separate; either one
        // can be set without the other.
        actorSpawn = spawn;
    }

    /** Registers how an existing entity is wrapped as an Ultron actor. */
    public static void registerActorOf(Function<Entity, UltronActor> of) {
        actorOf = of;
    }

    public static UltronActor spawnActor(ServerLevel depths, Vec3 at) {
        // Returns null both when nothing is registered and when spawning throws, so callers must
        // handle null.
        if (actorSpawn == null) return null;
        try {
            return actorSpawn.apply(depths, at);
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Infinity Bound: UA's Ultron actor couldn't be spawned", e);
            return null;
        }
    }

    /** Resolve an entity to an Ultron actor, or null when nothing is registered, the entity
     * is null, or the lookup fails. */
    public static UltronActor actorOf(Entity e) {
        if (actorOf == null || e == null) return null;
        try {
            return actorOf.apply(e);
        } catch (RuntimeException | LinkageError ex) {
            // Unlike the other guards, this one does not log, so a failed lookup looks the same as
            // an entity that is not an Ultron.
            return null;
        }
    }

    // ---- player state ----------------------------------------------------------

    /** Whether the player holds the Watcher's blessing. */
    public static boolean blessed(Player p) {
        return Blessing.has(p);
    }

    /** Hands a player's death in the fight to the story and returns its answer. */
    public static boolean diesHere(ServerPlayer p) {
        return WatcherStory.fightDeath(p);
    }

    /** Whether the player has the {@code vd.home} quest flag. */
    public static boolean home(ServerPlayer p) {
        return DepthsQuest.has(p, "vd.home");
    }

    /** Whether the player has the {@code vd.epilogue} quest flag. */
    public static boolean finished(ServerPlayer p) {
        return DepthsQuest.has(p, "vd.epilogue");
    }
}
