package com.melmelix.world.wakanda;

import com.melmelix.quest.StoryMode;
import com.melmelix.worthy.Worthiness;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Wakanda entry and protection: landing points for travellers, the first-visit welcome, the
 * {@code /wakanda} command, and the natural-spawn exclusion for hostile mobs in the Golden City
 * and reserved sites, switchable in the config.
 */
@EventBusSubscriber(modid = "melmelix")
public final class WakandaAccess {

  /**
   * The flag lives under the kept compound, not the persistent-data root; kept() moves any root
   * copy there.
   */
  private static final String VISITED = "melmelix_wakanda_visited";

  /** Client-side cache of whether this player has entered. */
  public static volatile boolean clientVisited;

  private WakandaAccess() {}

  public static boolean visited(ServerPlayer player) {
    return kept(player).getBoolean(VISITED);
  }

  /**
   * Returns the "PlayerPersisted" compound, creating it if absent, after folding in any root-level
   * VISITED flag. A false root flag is dropped rather than copied, so it never clears a true kept
   * flag.
   */
  private static CompoundTag kept(ServerPlayer player) {
    CompoundTag root = player.getPersistentData();
    String key = "PlayerPersisted";
    if (!root.contains(key, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
      root.put(key, new CompoundTag());
    }
    CompoundTag k = root.getCompound(key);
    // Fold a flag stored at the root into the kept store.
    if (root.contains(VISITED)) {
      if (root.getBoolean(VISITED)) {
        k.putBoolean(VISITED, true);
      }
      root.remove(VISITED);
    }
    return k;
  }

  /** Whether this player may enter: always. */
  public static boolean canEnter(ServerPlayer player) {
    return true;
  }

  /**
   * The arrival point in the surface level (block coords). Resolved by reflection against
   * {@code com.melmelix.world.wakanda.city.WakandaCity}, with a fallback that derives a point
   * from the south gate when that class or method is unavailable.
   */
  public static int[] arrival(ServerLevel level) {
    long seed = level.getSeed();
    try {
      Object r = Class.forName("com.melmelix.world.wakanda.city.WakandaCity")
          .getMethod("arrival", long.class).invoke(null, seed);
      // Accepts only an int array with at least three entries; anything else falls through to the
      // gate-based point. Its x and z are local and get the level's dx/dz shift.
      if (r instanceof int[] a && a.length >= 3) {
        return new int[] {a[0] + WakandaPlace.dx(level), a[1], a[2] + WakandaPlace.dz(level)};
      }
    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
      // Fall through to the data-driven derivation below.
    }
    // Fallback: a fixed step south of the south gate.
    WakandaMap m = WakandaMap.get(seed);
    CityPlan.Gate g = m.city().gate("gate_south");
    // With no south gate, the point falls back to local x 0, z 1000 before the 14-block step.
    int x = g == null ? 0 : g.x();
    int z = g == null ? 1000 : g.z();
    int arriveZ = z + 14;
    // Height is sampled at local coords, one block above base ground; only x and z get the level
    // shift.
    return new int[] {x + WakandaPlace.dx(level), m.baseHeight(x, arriveZ) + 1, arriveZ + WakandaPlace.dz(level)};
  }

  /**
   * Where a travelling player lands, as continuous block coords, or {@code null} when the surface
   * level is missing. A non-spawn position far enough inside the border lands there; anything else
   * lands at the arrival point.
   */
  public static double[] travel(ServerPlayer player, boolean spawn, double x, double z) {
    ServerLevel o = WakandaPlace.surface(player.getServer());
    if (o == null || !WakandaPlace.isSurface(o)) {
      return null; // No surface level.
    }
    WakandaMap m = WakandaMap.get(o.getSeed());
    double wx = Double.NaN;
    double wz = Double.NaN;
    // A spawn, or a NaN or infinite coord, leaves wx/wz as NaN, which sends the player to the
    // arrival point.
    if (!spawn && Double.isFinite(x) && Double.isFinite(z)) {
      // Placed coords are tried first: shifted back by the origin, they must sit at least 24
      // blocks inside the border. Only if that fails are they read as local coords.
      if (m.borderDistance(x - WakandaPlace.ox(), z - WakandaPlace.oz()) >= 24.0) {
        wx = x; // Already placed coords; keep them.
        wz = z;
      } else if (m.borderDistance(x, z) >= 24.0) {
        wx = x + WakandaPlace.ox(); // Local coords: shift onto the placement.
        wz = z + WakandaPlace.oz();
      }
    }
    double[] l = Double.isNaN(wx) ? landing(o, true, 0.0, 0.0) : landing(o, false, wx, wz);
    // Let the player through the cloaked border.
    WakandaShield.pass(player);
    return l;
  }

  /**
   * Builds one landing point from continuous block coords. A spawn, or a point near or beyond the
   * border, lands at the arrival point; otherwise the point is settled onto the surface.
   */
  public static double[] landing(ServerLevel level, boolean spawn, double x, double z) {
    WakandaMap m = WakandaMap.get(level.getSeed());
    int ddx = WakandaPlace.dx(level);
    int ddz = WakandaPlace.dz(level);
    // The 24-block margin matches travel(), so a point travel() accepts is never bounced here for
    // border distance.
    if (spawn || m.borderDistance(x - ddx, z - ddz) < 24.0) {
      int[] a = arrival(level); // Level positions already.
      return new double[] {a[0] + 0.5, a[1], a[2] + 0.5};
    }
    int bx = (int) Math.floor(x);
    int bz = (int) Math.floor(z);
    // Loads the chunk first so the heightmap read below reflects real terrain rather than an
    // unloaded column.
    level.getChunk(bx >> 4, bz >> 4);
    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
    // Never lands below one block above the map's base height, even where the live heightmap reads
    // lower.
    y = Math.max(y, m.baseHeight(bx - ddx, bz - ddz) + 1);
    return new double[] {bx + 0.5, y, bz + 0.5};
  }

  /** First presence -- the welcome message, shown once. */
  public static void arrive(ServerPlayer player) {
    CompoundTag data = kept(player);
    if (data.getBoolean(VISITED)) {
      return;
    }
    data.putBoolean(VISITED, true);
    player.displayClientMessage(Component.translatable("message.melmelix.wakanda.arrive"), false);
    Worthiness.sync(player);
  }

  @SubscribeEvent
  public static void onPlayerTick(PlayerTickEvent.Post event) {
    // Runs once every 40 ticks per player, at phase 3, and only near the placement on the surface
    // level.
    if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 40 != 3 || p.isSpectator()
        || !WakandaPlace.isSurface(p.level()) || !WakandaPlace.near(p.getX(), p.getZ())) {
      return;
    }
    if (visited(p)) {
      return; // Already welcomed.
    }
    double x = p.getX() - WakandaPlace.ox();
    double z = p.getZ() - WakandaPlace.oz();
    // Within 16 blocks of the border, no welcome is given yet; the check repeats on a later tick.
    if (WakandaMap.get(p.serverLevel().getSeed()).borderDistance(x, z) < 16.0) {
      return;
    }
    // Welcome only when story mode is off or the player is inside the shield.
    if (!StoryMode.off(p.getServer()) && !WakandaShield.inside(x, z)) {
      return;
    }
    arrive(p);
  }

  @SubscribeEvent
  public static void onSpawn(FinalizeSpawnEvent event) {
    if (!(event.getEntity() instanceof Enemy)
        || !WakandaPlace.isSurface(event.getLevel().getLevel())
        || !WakandaPlace.near(event.getX(), event.getZ())) {
      return;
    }
    String type = event.getSpawnType().name();
    // Only these spawn reasons are blocked; spawners, eggs, commands and other reasons still place
    // hostile mobs.
    if (!type.equals("NATURAL") && !type.equals("CHUNK_GENERATION") && !type.equals("PATROL")) {
      return;
    }
    WakandaMap m = WakandaMap.get(event.getLevel().getLevel().getSeed());
    int x = (int) Math.floor(event.getX()) - WakandaPlace.ox();
    int z = (int) Math.floor(event.getZ()) - WakandaPlace.oz();
    if (!m.insideNation(x, z)) {
      return;
    }
    boolean city = m.city().contains(x, z);
    // In the city, only the city option applies. Outside it, a mob is blocked only when the
    // settlements option is on and the column is reserved.
    boolean block = city
        ? WakandaConfig.get(WakandaConfig.PEACEFUL_CITY, true)
        : WakandaConfig.get(WakandaConfig.PEACEFUL_SETTLEMENTS, true) && m.reserved(x, z);
    if (block) {
      event.setSpawnCancelled(true);
    }
  }

  // --- /wakanda: gated, reaches from anywhere ---------------------------------------------------

  @SubscribeEvent
  public static void onRegisterCommands(RegisterCommandsEvent event) {
    event.getDispatcher().register(Commands.literal("wakanda")
        .requires(s -> s.hasPermission(2))
        .executes(c -> go(c, null))
        .then(Commands.literal("goto")
            .then(Commands.argument("x", IntegerArgumentType.integer(-4400, 4400))
                .then(Commands.argument("z", IntegerArgumentType.integer(-4400, 4400))
                    .executes(c -> go(c, new int[] {
                      IntegerArgumentType.getInteger(c, "x"), IntegerArgumentType.getInteger(c, "z")})))))
        .then(Commands.literal("site")
            .then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(siteIds(), b))
                .executes(WakandaAccess::site)))
        .then(Commands.literal("info").executes(WakandaAccess::info))
        .then(Commands.literal("leave").executes(WakandaAccess::leave)));
  }

  private static List<String> siteIds() {
    List<String> ids = new ArrayList<>();
    // The first column of each PLAN row is taken as a site id; "golden_city" is appended after
    // them.
    for (Object[] r : WakandaMap.PLAN) {
      ids.add((String) r[0]);
    }
    ids.add("golden_city");
    return ids;
  }

  private static ServerLevel level(CommandSourceStack s) {
    ServerLevel o = WakandaPlace.surface(s.getServer());
    return o != null && WakandaPlace.isSurface(o) ? o : null;
  }

  /** Teleports to a local x,z of the nation, or to the arrival point when none is given. */
  private static int go(CommandContext<CommandSourceStack> c, int[] at) throws CommandSyntaxException {
    ServerPlayer p = c.getSource().getPlayerOrException();
    ServerLevel w = level(c.getSource());
    if (w == null) {
      c.getSource().sendFailure(Component.translatable("command.melmelix.wakanda.missing"));
      return 0;
    }
    double[] l = at == null
        ? landing(w, true, 0.0, 0.0)
        : landing(w, false, at[0] + 0.5 + WakandaPlace.ox(), at[1] + 0.5 + WakandaPlace.oz());
    // Passes the shield before the teleport, so the player is not stopped by the cloaked border on
    // arrival.
    WakandaShield.pass(p); // a known route: cross the cloak
    p.teleportTo(w, l[0], l[1], l[2], p.getYRot(), p.getXRot());
    c.getSource().sendSuccess(() -> Component.translatable("command.melmelix.wakanda.went",
        (int) l[0], (int) l[1], (int) l[2]), true);
    return 1;
  }

  private static int site(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
    ServerLevel w = level(c.getSource());
    if (w == null) {
      c.getSource().sendFailure(Component.translatable("command.melmelix.wakanda.missing"));
      return 0;
    }
    Site s = WakandaMap.get(w.getSeed()).site(StringArgumentType.getString(c, "id"));
    if (s == null) {
      c.getSource().sendFailure(Component.translatable("command.melmelix.wakanda.no_site"));
      return 0;
    }
    return go(c, new int[] {s.cx(), s.cz()});
  }

  private static int info(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
    ServerPlayer p = c.getSource().getPlayerOrException();
    if (!WakandaPlace.ready()) {
      c.getSource().sendFailure(Component.translatable("command.melmelix.wakanda.missing"));
      return 0;
    }
    int ox = WakandaPlace.ox();
    int oz = WakandaPlace.oz();
    // Always show the overworld placement.
    c.getSource().sendSuccess(() -> Component.literal("Wakanda: overworld " + ox + ", " + oz
        + " (the Golden City's centre; the nation reaches 4300 blocks from it)"), false);
    if (!WakandaPlace.isSurface(p.level()) || !WakandaPlace.near(p.getX(), p.getZ())) {
      return 1;
    }
    WakandaMap m = WakandaMap.get(p.serverLevel().getSeed());
    int x = p.getBlockX() - ox;
    int z = p.getBlockZ() - oz;
    String site = "-";
    for (Site s : m.sites()) {
      // No break: when sites overlap, the last match in sites() order is shown.
      if (s.contains(x, z)) {
        site = s.id();
      }
    }
    RoadHit road = m.road(x, z);
    RiverHit river = m.river(x, z);
    String line = "local " + x + ", " + z + " | " + m.region(x, z).name().toLowerCase(Locale.ROOT)
        + " | ground " + m.baseHeight(x, z) + (m.isWater(x, z) ? " water " + m.waterLevel(x, z) : "")
        + " | site " + site + (m.city().contains(x, z) ? " (Golden City)" : "")
        + " | road " + (road == null ? "-" : road.road().id())
        + " | river " + (river == null ? "-" : river.id() + " " + (int) river.dist())
        + " | border " + (int) m.borderDistance(x, z);
    c.getSource().sendSuccess(() -> Component.literal(line), false);
    return 1;
  }

  private static int leave(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
    ServerPlayer p = c.getSource().getPlayerOrException();
    ServerLevel o = c.getSource().getServer().getLevel(Level.OVERWORLD);
    if (o == null) {
      return 0;
    }
    BlockPos s = o.getSharedSpawnPos();
    // Height is read from the heightmap at the shared spawn column, without loading its chunk
    // first as landing() does.
    int y = o.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, s.getX(), s.getZ());
    p.teleportTo(o, s.getX() + 0.5, y, s.getZ() + 0.5, p.getYRot(), p.getXRot());
    return 1;
  }
}
