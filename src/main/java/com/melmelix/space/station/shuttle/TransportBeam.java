/*
 * Moves a player between a body level and the station level after a short charged countdown.
 * unlock spends the material cost once and grants access; up, down and the shift-use handler pick
 * a destination and pass it to start, which records a Charge in the shared CHARGING map keyed by
 * player UUID. onServerTick advances every entry each server tick and draws the column; once
 * CHARGE ticks pass, it removes the entry, calls SpaceTransfer.move and plays effects at the
 * arrival point. The logout and server-stop handlers drop pending entries, so a stale charge
 * cannot fire later.
 */
package com.melmelix.space.station.shuttle;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.lab.computer.LabDesktop;
import com.melmelix.ironman.lab.computer.LabSeatEntity;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationNetwork;
import com.melmelix.space.station.Stations;
import com.melmelix.space.transfer.SpaceTransfer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.joml.Vector3f;

/**
 * The transport beam between a body and the space station: once unlocked with
 * materials, it charges a particle column around the player for a moment and
 * then moves them to the destination.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TransportBeam {
  private TransportBeam() {}

  /**
   * unlock checks this list with StationNetwork.afford and removes it with StationNetwork.take;
   * each item is given through a supplier, so registry items are looked up only when the cost is
   * used.
   */
  public static final List<LabDesktop.Cost> COST = List.of(
      new LabDesktop.Cost(LabComputerRegistry.TITANIUM_INGOT::get, 16),
      new LabDesktop.Cost(LabComputerRegistry.ELECTRONIC_CHIP::get, 12),
      new LabDesktop.Cost(Workshop.COPPER_WIRING::get, 8),
      new LabDesktop.Cost(() -> Items.ENDER_EYE, 4),
      new LabDesktop.Cost(() -> Items.DIAMOND, 4));

  /**
   * Also the shake length in start and the divisor for the column's progress u; because
   * onServerTick increments before comparing, the jump happens on the 24th tick after start.
   */
  private static final int CHARGE = 24;     // ticks the column builds before the jump
  private static final DustParticleOptions BLUE =
      new DustParticleOptions(new Vector3f(0.45f, 0.85f, 1.0f), 1.2f);

  /** A beam mid-charge: destination, facing, and the column's own tick. */
  private record Charge(ServerLevel to, Vec3 at, float yaw, int[] t) {}
  /**
   * The record is immutable, so its one-element int array lets onServerTick bump the tick in place
   * without putting the entry again; ready refuses a second beam while an entry exists, so each
   * player has at most one.
   */
  private static final Map<UUID, Charge> CHARGING = new HashMap<>();

  // ----- unlock / use -----

  static void unlock(ServerPlayer p) {
    // Already unlocked: nothing is taken and no message is sent.
    if (StationAccess.beam(p)) return;
    // Affordability is checked before take, so a player who is short loses nothing.
    if (!StationNetwork.afford(p, COST)) {
      ShuttleFlights.say(p, "message.melmelix.station.materials", ChatFormatting.RED);
      return;
    }
    StationNetwork.take(p, COST);
    StationAccess.grantBeam(p);
    p.sendSystemMessage(Component.translatable("message.melmelix.beam.unlocked")
        .withStyle(ChatFormatting.AQUA));
    p.playNotifySound(
        net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
        net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.3f);
  }

  /** Beams the player up to the station's spawn point. */
  static void up(ServerPlayer p) {
    Station st = ShuttleFlights.station(p.server);
    // ready runs first and sends its own message, so a player who is not ready while no station
    // exists gets both that message and the still-building one.
    if (!ready(p) || st == null) {
      if (st == null) ShuttleFlights.say(p, "message.melmelix.station.still_building",
          ChatFormatting.RED);
      return;
    }
    ServerLevel to = p.server.getLevel(Stations.LEVEL);
    if (to == null) return;
    // The layout's spawn goes through st.abs to get the position in the station level; the player
    // arrives facing yaw 180.
    BlockPos spawn = st.abs(st.layout().spawn());
    start(p, to, Vec3.atBottomCenterOf(spawn), 180f);
  }

  /**
   * The way home — the respawn point on a body, else the last shuttle computer
   * used, else the Overworld respawn point or world spawn.
   */
  static void down(ServerPlayer p) {
    if (!ready(p)) return;
    MinecraftServer server = p.server;
    ServerLevel to = null;
    BlockPos at = null;
    net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> rd =
        p.getRespawnDimension();
    // First choice: a respawn point on a non-Overworld level that SpaceSystem.bodyOf knows and
    // that the server has loaded.
    if (p.getRespawnPosition() != null && rd != null
        && rd != net.minecraft.world.level.Level.OVERWORLD
        && com.melmelix.space.SpaceSystem.bodyOf(rd) != null
        && server.getLevel(rd) != null) {
      to = server.getLevel(rd);
      at = p.getRespawnPosition();
    }
    // Second choice: the shuttle computer recorded for this player, if its level is loaded.
    if (to == null) {
      com.melmelix.space.station.shuttle.ShuttleHangar.Spot c =
          com.melmelix.space.station.shuttle.ShuttleHangar.computer(server, p.getUUID());
      if (c != null && c.key() != null && server.getLevel(c.key()) != null) {
        to = server.getLevel(c.key());
        at = BlockPos.containing(c.pos());
      }
    }
    if (to == null) {
      to = server.overworld();
      // Only an Overworld respawn point counts here; otherwise the world spawn.
      at = (p.getRespawnPosition() != null
          && net.minecraft.world.level.Level.OVERWORLD.equals(rd))
          ? p.getRespawnPosition() : to.getSharedSpawnPos();
    }
    // Loads the chunk so that safeSpot reads the real blocks around the target.
    to.getChunk(at);
    Vec3 spot = safeSpot(to, at);
    // Unlike up, the player keeps their current facing.
    start(p, to, spot, p.getYRot());
  }

  /**
   * Checks run in this order, and the first failure sends its message and returns false.
   */
  private static boolean ready(ServerPlayer p) {
    if (!StationAccess.beam(p)) {
      ShuttleFlights.say(p, "message.melmelix.beam.locked", ChatFormatting.RED);
      return false;
    }
    if (CHARGING.containsKey(p.getUUID())) {
      ShuttleFlights.say(p, "message.melmelix.beam.charging", ChatFormatting.GRAY);
      return false;
    }
    if (p.isPassenger() && !seat(p.getVehicle())) {
      ShuttleFlights.say(p, "message.melmelix.beam.riding", ChatFormatting.RED);
      return false;
    }
    if (com.melmelix.bossfight.Cutscenes.isHeld(p)) {
      ShuttleFlights.say(p, "message.melmelix.beam.held", ChatFormatting.RED);
      return false;
    }
    return true;
  }

  /**
   * Whether the player may beam while riding {@code v}: ships, shuttles and
   * living mounts are refused; lab seats are allowed; any other vehicle only
   * while it is (nearly) still.
   */
  private static boolean seat(Entity v) {
    // Ships and shuttles are tested before anything else, and lab seats before the LivingEntity
    // test.
    if (v == null) return true;
    if (v instanceof com.melmelix.space.ship.SpaceshipEntity
        || v instanceof com.melmelix.space.station.shuttle.LaunchShuttleEntity) return false;
    Vec3 m = v.getDeltaMovement();
    if (v instanceof LabSeatEntity) return true;
    if (v instanceof LivingEntity) return false;
    // A squared horizontal speed under 1.0E-4 means less than 0.01 blocks per tick sideways.
    return m.horizontalDistanceSqr() < 1.0E-4;
  }

  /**
   * The closest free two-block-high spot with a sturdy floor around {@code near},
   * or the block above {@code near} when none is found.
   */
  static Vec3 safeSpot(ServerLevel level, BlockPos near) {
    // Scans a 7 by 7 box from two below to three above near. The cost counts height at half
    // weight, so dy 2 straight up costs 2.0, the same as one step diagonally.
    Vec3 best = null;
    double bd = Double.MAX_VALUE;
    for (int dx = -3; dx <= 3; dx++) {
      for (int dz = -3; dz <= 3; dz++) {
        for (int dy = -2; dy <= 3; dy++) {
          BlockPos f = near.offset(dx, dy, dz);
          double d = dx * dx + dz * dz + dy * dy * 0.5;
          // Only strictly cheaper candidates are tested, so ties keep the first one found. The
          // column at and below near is skipped, so the cheapest possible pick is near.above() at
          // cost 0.5.
          if (d >= bd || (dx == 0 && dz == 0 && dy <= 0)) continue;
          BlockPos below = f.below();
          // Feet and head blocks must have no collision shape, the feet block no fluid, and the
          // floor a sturdy top face.
          if (level.getBlockState(f).getCollisionShape(level, f).isEmpty()
              && level.getBlockState(f.above()).getCollisionShape(level, f.above()).isEmpty()
              && level.getFluidState(f).isEmpty()
              && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            best = Vec3.atBottomCenterOf(f);
            bd = d;
          }
        }
      }
    }
    return best != null ? best : Vec3.atBottomCenterOf(near.above());
  }

  // ----- the charge -----

  private static void start(ServerPlayer p, ServerLevel to, Vec3 at, float yaw) {
    // The player is dismounted before the charge begins.
    if (p.isPassenger()) p.stopRiding();
    CHARGING.put(p.getUUID(), new Charge(to, at, yaw, new int[]{0}));
    // Cutscenes.hold is given 28 ticks, and the release after a successful jump comes from
    // onServerTick.
    Cutscenes.hold(p, 28);
    ServerLevel here = p.serverLevel();
    here.playSound(null, p.getX(), p.getY(), p.getZ(),
        com.melmelix.registry.ModSounds.SUIT_BEAM_CHARGE.get(),
        SoundSource.PLAYERS, 1.0f, 1.3f);
    // The shake runs for the same CHARGE ticks as the countdown.
    ScreenFx.shake(p, CHARGE, 0.08f);
    ShuttleFlights.say(p, "message.melmelix.beam.energising", ChatFormatting.AQUA);
  }

  /** Advances each charge; when it completes, moves the player and flashes at both ends. */
  @SubscribeEvent
  public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
    if (CHARGING.isEmpty()) return;
    net.minecraft.server.MinecraftServer server = event.getServer();
    java.util.Iterator<java.util.Map.Entry<UUID, Charge>> it = CHARGING.entrySet().iterator();
    while (it.hasNext()) {
      var en = it.next();
      ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
      Charge c = en.getValue();
      // A player who is offline or dead loses their charge without being moved.
      if (p == null || !p.isAlive()) { it.remove(); continue; }

      // With CHARGE 24, t runs from 1 to 24, so the progress passed to column goes from about 0.04
      // up to 1.0.
      int t = ++c.t()[0];
      ServerLevel here = p.serverLevel();
      column(here, p.position(), t / (float) CHARGE, t);

      if (t >= CHARGE) {
        // The entry is removed before the move, so a failed transfer does not retry on later
        // ticks.
        it.remove();
        flash(here, p.position());
        ScreenFx.flash(p, 0x9FE8FF, 14);
        p.resetFallDistance();
        boolean ok = SpaceTransfer.move(p, c.to(), c.at(), c.yaw(), 0f, Vec3.ZERO, 0);
        // The transfer may replace the player instance: look it up again.
        ServerPlayer moved = server.getPlayerList().getPlayer(en.getKey());
        // Arrival effects, Cutscenes.release and ShuttleNet.send happen only when the move
        // succeeded and the player is found.
        if (ok && moved != null) {
          flash(moved.serverLevel(), moved.position());
          // Four bursts with u at 1, 0.75, 0.5 and 0.25 and t at 0, 3, 6 and 9; every t is a
          // multiple of three, so each one also draws the glow column.
          for (int k = 0; k < 4; k++) {
            column(moved.serverLevel(), moved.position(), 1f - k * 0.25f, k * 3);
          }
          moved.serverLevel().playSound(null, moved.getX(), moved.getY(), moved.getZ(),
              SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2f, 1.4f);
          com.melmelix.bossfight.Cutscenes.release(moved);
          ShuttleNet.send(moved);
        }
      }
    }
  }

  /** The charge column: three orbiting nodes + charging sparks. {@code u} 0→1. */
  private static void column(ServerLevel level, Vec3 at, float u, int t) {
    // The radius shrinks from 0.9 to 0.6 as u goes from 0 to 1.
    double r = 0.9 - u * 0.3;
    for (int k = 0; k < 3; k++) {
      // Three nodes 120 degrees apart turn 0.55 radians per tick while their height cycles from 0
      // up to 2.2 blocks.
      double a = t * 0.55 + k * (Math.PI * 2 / 3);
      double y = (t * 0.17 + k * 0.6) % 2.2;
      level.sendParticles(ParticleTypes.END_ROD,
          at.x + Math.cos(a) * r, at.y + y, at.z + Math.sin(a) * r,
          1, 0, 0, 0, 0);
    }
    // The spark count is truncated, so u of 0.5 gives 9 sparks and u of 1 gives 14.
    level.sendParticles(BLUE, at.x, at.y + 1.0, at.z,
        (int) (4 + 10 * u), 0.25, 1.0, 0.25, 0);
    // The column: rising glow every third tick.
    if (t % 3 == 0) {
      // Eight glow particles spaced 1.4 apart reach from 2.4 to 12.2 blocks above the player.
      for (int h = 0; h < 8; h++) {
        level.sendParticles(ParticleTypes.GLOW,
            at.x, at.y + 2.4 + h * 1.4, at.z, 1, 0.12, 0.6, 0.12, 0);
      }
    }
  }

  /**
   * The same burst of particles and two sounds, played at the departure point and again at the
   * arrival point.
   */
  private static void flash(ServerLevel level, Vec3 at) {
    level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 1.0, at.z, 1, 0, 0, 0, 0);
    level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 1.0, at.z,
        40, 0.3, 1.0, 0.3, 0.12);
    level.sendParticles(BLUE, at.x, at.y + 1.0, at.z, 40, 0.5, 1.2, 0.5, 0);
    level.playSound(null, at.x, at.y, at.z,
        com.melmelix.registry.ModSounds.SUIT_BEAM_START.get(),
        SoundSource.PLAYERS, 1.0f, 1.6f);
    level.playSound(null, at.x, at.y, at.z, SoundEvents.ENDERMAN_TELEPORT,
        SoundSource.PLAYERS, 0.7f, 1.5f);
  }

  // ----- entry: empty-handed shift-use at your respawn point on a body = beam up -----

  @SubscribeEvent
  public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
    if (!(event.getEntity() instanceof ServerPlayer p)) return;
    // Only the main-hand event is handled, so the action fires once per click, and only for an
    // empty hand while sneaking.
    if (event.getHand() != InteractionHand.MAIN_HAND || !p.isShiftKeyDown()
        || !p.getMainHandItem().isEmpty() || !StationAccess.beam(p)) return;
    // Only on a non-Overworld body level, within two blocks of the respawn point there.
    Level level = p.level();
    BlockPos spawn = p.getRespawnPosition();
    // The click must be within two blocks, by Manhattan distance, of the respawn point on the
    // level the player is standing in.
    if (spawn == null || level.dimension() == net.minecraft.world.level.Level.OVERWORLD
        || !level.dimension().equals(p.getRespawnDimension())
        || com.melmelix.space.SpaceSystem.bodyOf(level.dimension()) == null
        || spawn.distManhattan(event.getPos()) > 2) {
      return;
    }
    // Cancelling stops the clicked block's normal use.
    event.setCanceled(true);
    up(p);
  }

  @SubscribeEvent
  public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    // Without this, the tick loop would still drop the entry once the player lookup returns null.
    CHARGING.remove(event.getEntity().getUUID());
  }

  @SubscribeEvent
  public static void onStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
    // CHARGING is static, so it is emptied here to keep charges from one server run out of the
    // next.
    CHARGING.clear();
  }
}
