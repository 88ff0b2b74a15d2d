package com.melmelix.quantum.story;

import com.melmelix.story.ChapterProgress;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Per-player queue of story calls: one call plays at a time, the rest wait their turn, and a
 * quiet hold drops new calls until it ends.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Comms {

  private Comms() {}

  /** Speaker used when a call names none. */
  public static final String BANNER = "banner";

  /** A call's noise band — heavier bands get more static. */
  public static final int CLEAR = 0;

  public static final int CRACKLE = 1;
  public static final int HEAVY = 2;

  /** Time budget per line, in ticks, before the server advances the queue on its own. */
  private static final int LINE_MAX = 260;

  private static final int MARGIN = 60;

  /** One queued call; {@code after} runs once the call ends. */
  private record Call(int id, String speaker, int noise, List<String> lines, Runnable after) {}

  private static final Map<UUID, Deque<Call>> QUEUE = new HashMap<>();
  private static final Map<UUID, Call> ACTIVE = new HashMap<>();
  private static final Map<UUID, Integer> DEADLINE = new HashMap<>();
  private static final Map<UUID, Integer> QUIET = new HashMap<>();

  private static int nextId = 1;

  /**
   * Hold the player's calls for {@code ticks}. Extending a live hold keeps the current call;
   * opening a fresh hold hangs up whatever is playing or queued.
   */
  public static void quiet(ServerPlayer player, int ticks) {
    if (player == null || player.server == null) return;
    int now = player.server.getTickCount();
    Integer until = QUIET.get(player.getUUID());
    // A hang-up happens only when no hold is live, whether there is none or it has lapsed.
    // Extending a live hold keeps the current call.
    if (until == null || until <= now) hangUp(player);
    // A hold never shortens. If one runs until tick 500, calling at tick 400 with 50 ticks keeps
    // 500, because 450 is smaller. A lapsed hold is replaced with now plus ticks.
    QUIET.put(player.getUUID(), Math.max(until == null ? 0 : until, now + ticks));
  }

  /** End a player's quiet hold. */
  public static void unquiet(ServerPlayer player) {
    if (player != null) QUIET.remove(player.getUUID());
  }

  /** Whether the player is currently in a quiet hold. */
  public static boolean quiet(ServerPlayer player) {
    Integer until = player == null || player.server == null ? null : QUIET.get(player.getUUID());
    // Expiry is checked against the tick count, and a lapsed entry stays in QUIET until quiet(),
    // unquiet, logout or stop overwrites or removes it.
    return until != null && until > player.server.getTickCount();
  }

  /**
   * Start (or queue) a call from {@code speaker} with the given lang keys. Empty key lists and
   * calls during a quiet hold are dropped.
   */
  public static void call(ServerPlayer player, String speaker, int noise, String... langKeys) {
    call(player, speaker, noise, null, langKeys);
  }

  /** As above with a server-side {@code after} that runs when the call ends. */
  public static void call(
      ServerPlayer player, String speaker, int noise, Runnable after, String... langKeys) {
    if (player == null || player.server == null) return;
    if (langKeys == null || langKeys.length == 0) return;
    if (quiet(player)) return;
    Call c =
        new Call(
            nextId++,
            speaker == null ? BANNER : speaker,
            Math.max(CLEAR, Math.min(HEAVY, noise)),
            List.of(langKeys),
            after);
    QUEUE.computeIfAbsent(player.getUUID(), u -> new ArrayDeque<>()).add(c);
    // Only a player with no live call starts playing at once. Otherwise the call waits for
    // clientDone or the deadline.
    if (!ACTIVE.containsKey(player.getUUID())) next(player);
  }

  /**
   * Place a call only once per player, keyed by a {@code comms.<onceId>} mark. Returns whether
   * the call was placed; a quiet hold defers it without setting the mark.
   */
  public static boolean callOnce(
      ServerPlayer player, String onceId, String speaker, int noise, String... langKeys) {
    if (player == null || onceId == null || quiet(player)) return false;
    // The mark is set before the call is queued, and setMark returning false means the mark was
    // already present. If call() then drops the call, for example because langKeys is empty, the
    // mark still stays set.
    if (!ChapterProgress.setMark(player, "comms." + onceId)) return false;
    call(player, speaker, noise, langKeys);
    return true;
  }

  /** A player is on a call, or has one queued. */
  public static boolean busy(ServerPlayer player) {
    if (player == null) return false;
    Deque<Call> q = QUEUE.get(player.getUUID());
    return ACTIVE.containsKey(player.getUUID()) || (q != null && !q.isEmpty());
  }

  /** Drop the player's queue and end the live call, telling the client if one was playing. */
  public static void hangUp(ServerPlayer player) {
    if (player == null) return;
    QUEUE.remove(player.getUUID());
    DEADLINE.remove(player.getUUID());
    if (ACTIVE.remove(player.getUUID()) != null) {
      // An id of 0 with no lines tells the client to stop. Real ids start at 1, so 0 never matches
      // a live call.
      StoryNet.send(player, new StoryNet.Call(0, "", CLEAR, List.of()));
    }
  }

  private static void next(ServerPlayer player) {
    Deque<Call> q = QUEUE.get(player.getUUID());
    Call c = q == null ? null : q.poll();
    if (c == null) {
      ACTIVE.remove(player.getUUID());
      DEADLINE.remove(player.getUUID());
      return;
    }
    ACTIVE.put(player.getUUID(), c);
    // For a three-line call: 3 * 260 + 60 = 840 ticks, after which the server ends the call itself
    // even if the client never reports done.
    DEADLINE.put(player.getUUID(), player.server.getTickCount() + c.lines().size() * LINE_MAX + MARGIN);
    StoryNet.send(player, new StoryNet.Call(c.id(), c.speaker(), c.noise(), c.lines()));
  }

  private static void finish(ServerPlayer player, Call c) {
    ACTIVE.remove(player.getUUID());
    DEADLINE.remove(player.getUUID());
    if (c.after() != null) {
      // A failing follow-up must not strand the queue behind it.
      try {
        c.after().run();
      } catch (RuntimeException ex) {
        LogUtils.getLogger().error("Infinity Bound: a comms call's follow-up failed", ex);
      }
    }
    // Queued calls for a disconnected player are not started. Logout clears them.
    if (!player.hasDisconnected() && !ACTIVE.containsKey(player.getUUID())) next(player);
  }

  /** The client finished call {@code id} — if it's the live one, advance the queue. */
  static void clientDone(ServerPlayer player, int id) {
    Call active = ACTIVE.get(player.getUUID());
    if (active != null && active.id() == id) finish(player, active);
  }

  // ---------- lifecycle ----------

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post e) {
    if (DEADLINE.isEmpty()) return;
    MinecraftServer server = e.getServer();
    int now = server.getTickCount();
    // The loop iterates over a copy because finish() removes entries from DEADLINE and may add a
    // new one through next().
    for (var entry : new HashMap<>(DEADLINE).entrySet()) {
      if (now < entry.getValue()) continue;
      ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
      Call c = ACTIVE.get(entry.getKey());
      // A player who is offline, or a deadline left without a live call, is cleared without
      // running that call's after.
      if (player == null || c == null) {
        DEADLINE.remove(entry.getKey());
        ACTIVE.remove(entry.getKey());
        continue;
      }
      finish(player, c);
    }
  }

  @SubscribeEvent
  public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
    UUID id = e.getEntity().getUUID();
    QUEUE.remove(id);
    ACTIVE.remove(id);
    DEADLINE.remove(id);
    QUIET.remove(id);
  }

  @SubscribeEvent
  public static void onStopped(ServerStoppedEvent e) {
    QUEUE.clear();
    ACTIVE.clear();
    DEADLINE.clear();
    QUIET.clear();
  }
}
