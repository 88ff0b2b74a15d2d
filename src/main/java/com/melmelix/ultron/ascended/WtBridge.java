package com.melmelix.ultron.ascended;

import com.melmelix.ultron.finale.FinaleArena;
import com.melmelix.ultron.finale.FinaleBoss;
import com.melmelix.watcher.WatcherHooks;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Every call into the Watcher's hooks runs through here. Each registration and call is guarded so a failure on the
 * Watcher's side is logged instead of propagating.
 */
public final class WtBridge {

  private WtBridge() {}

  private static final Logger LOG = LogUtils.getLogger();

  private static boolean hooked;
  private static boolean warned;

  /** Registers the Ascended phase, Ultron's actor and the final fight with the Watcher, once. */
  static void hook() {
    // The flag is set before any registration, so a failed registration is not retried on a later
    // call; each of the three blocks fails on its own without stopping the others.
    if (hooked) return;
    hooked = true;

    try {
      // LinkageError is caught too, so a Watcher build lacking these hooks is logged rather than
      // crashing the caller.
      WatcherHooks.registerAscended(AscendedBoss::start, AscendedBoss::active);
    } catch (RuntimeException | LinkageError e) {
      LOG.error("Infinity Bound: couldn't register the Ascended phase with the Watcher's hooks", e);
    }

    try {
      WatcherHooks.registerActor(
          (level, at) -> {
            // A null entity becomes a null actor, so the Watcher sees no actor instead of a
            // wrapper around nothing.
            AscendedUltronEntity u = AscendedUltronEntity.actor(level, at);
            return u == null ? null : new Actor(u);
          });
      // Anything that isn't an Ascended Ultron maps to null, letting the Watcher ask about any
      // entity.
      WatcherHooks.registerActorOf(
          e -> e instanceof AscendedUltronEntity u ? new Actor(u) : null);
    } catch (RuntimeException | LinkageError e) {
      LOG.error("Infinity Bound: couldn't register Ultron's actor with the Watcher's hooks", e);
    }

    try {
      WatcherHooks.registerFinale(new WatcherHooks.Finale() {
        @Override
        public void start(WatcherHooks.Arena arena, List<ServerPlayer> players) {
          // The arena is stored before the fight starts, so it is already in the map if the fight
          // ends at once.
          ARENAS.put(arena.slot(), arena);
          FinaleBoss.start(WtBridge.arena(arena), players);
        }
        @Override
        public void abort(WatcherHooks.Arena arena) {
          FinaleBoss.abort(arena.level(), arena.slot());
          // The arena is removed only after the boss abort returns; if that abort throws, the
          // entry stays.
          ARENAS.remove(arena.slot());
        }
        @Override
        public boolean active(WatcherHooks.Arena arena) {
          return FinaleBoss.active(arena.level(), arena.slot());
        }
      });
    } catch (RuntimeException | LinkageError e) {
      LOG.error("Infinity Bound: couldn't register the final fight with the Watcher's hooks", e);
    }
  }

  /** The Watcher's arenas of running final fights, by slot. */
  private static final Map<Integer, WatcherHooks.Arena> ARENAS = new ConcurrentHashMap<>();

  /** Builds the fight's arena from the Watcher's, with the win and wipe callbacks routed back to the Watcher. */
  private static FinaleArena arena(WatcherHooks.Arena arena) {
    return new FinaleArena(
        arena.level(),
        arena.slot(),
        arena.center(),
        arena.radius(),
        arena.floorY(),
        arena.ultronSpawn(),
        arena.playerSpawns(),
        players -> {
          try {
            WatcherHooks.finaleWon(arena, players);
          } catch (RuntimeException | LinkageError e) {
            LOG.error("Infinity Bound: the Watcher's epilogue hook failed", e);
          }
          // Runs even when the epilogue hook throws, so a won fight always frees its slot; the
          // wipe path leaves the entry in place.
          ARENAS.remove(arena.slot());
        },
        () -> {
          try {
            WatcherHooks.finaleWiped(arena);
          } catch (RuntimeException | LinkageError e) {
            LOG.error("Infinity Bound: the Watcher's wipe hook failed", e);
          }
        });
  }

  /** Lets the Watcher drive an Ascended Ultron entity. */
  private record Actor(AscendedUltronEntity ultron) implements WatcherHooks.UltronActor {
    @Override public Entity entity() { return ultron; }
    @Override public void pose(String anim) { ultron.actorPose(anim); }
    @Override public void moveTo(Vec3 to, double speed) { ultron.actorMove(to, speed); }
    @Override public void face(Vec3 at) { ultron.actorFace(at); }
    @Override public void beam(boolean on, Vec3 at) { ultron.actorBeam(on, at); }
    @Override public void fire(Vec3 at) { ultron.actorFire(at); }
    @Override public void remove() { ultron.discard(); }
  }

  /** Asks the Watcher to begin its intervention; false if it didn't (the first failure is logged). */
  static boolean beginIntervention(
      ServerLevel level, List<ServerPlayer> players, @Nullable Entity ultron) {
    try {
      return WatcherHooks.beginIntervention(level, players, ultron);
    } catch (RuntimeException | LinkageError e) {
      // Only the first failure is logged, so a caller retrying each tick doesn't flood the log;
      // later failures just return false.
      if (!warned) {
        warned = true;
        LOG.error("Infinity Bound: the Watcher's intervention couldn't begin", e);
      }
      return false;
    }
  }

  /**
   * Any failure in the Watcher's check counts as not blessed, and nothing is logged.
   */
  public static boolean blessed(Player p) {
    try {
      return WatcherHooks.blessed(p);
    } catch (RuntimeException | LinkageError e) {
      return false;
    }
  }
}
