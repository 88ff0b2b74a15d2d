/*
 * Keeps the physics of living entities in the realm level in step with the zone each one stands
 * in. After every server tick it gathers the players, and on every tenth tick the other living
 * entities too, then samples each one's zone and region. It calls apply only when the zone
 * recorded in SEEN has changed, and apply turns the zone into one amount per attribute. The same
 * pass also handles lattice-void lift, sea air, updrafts and gale wind, while onJoin scales new
 * projectiles. The static maps SEEN and NODES are shared by all events and emptied when the server
 * stops.
 */
package com.melmelix.quantum.realm;

import com.melmelix.MelmeLixMod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Applies the Quantum Realm's zone physics to living entities: local
 * gravity, fall safety and time, as transient attribute modifiers.
 */
@EventBusSubscriber(modid = "melmelix")
public final class QuantumPhysics {
  private QuantumPhysics() {}

  /**
   * Each id names exactly one modifier, so addOrUpdateTransientModifier replaces it when the zone
   * changes instead of stacking a second one, and removeModifier with the same id undoes it.
   */
  private static final ResourceLocation GRAVITY_ID = MelmeLixMod.id("quantum_gravity");
  private static final ResourceLocation FALL_ID    = MelmeLixMod.id("quantum_safe_fall");
  private static final ResourceLocation SPEED_ID   = MelmeLixMod.id("quantum_time");
  private static final ResourceLocation JUMP_ID    = MelmeLixMod.id("quantum_jump");
  private static final ResourceLocation ATTACK_ID  = MelmeLixMod.id("quantum_attack_time");
  private static final ResourceLocation MINE_ID    = MelmeLixMod.id("quantum_mine_time");
  private static final ResourceLocation SWIM_ID    = MelmeLixMod.id("quantum_swim");
  private static final ResourceLocation HURT_ID    = MelmeLixMod.id("quantum_fall_hurt");

  /**
   * A stored null kind is not the same as a missing key, which is why the code checks containsKey
   * as well as get.
   */
  private static final Map<UUID, QuantumZones.Kind> SEEN = new HashMap<>();
  /** Lattice-void nodes cached per chunk: [x, y, z, radius]. */
  private static final Map<Long, List<int[]>> NODES = new HashMap<>();
  /**
   * The key puts cx in the high 32 bits and cz, masked so a negative value cannot sign-extend over
   * cx, in the low 32 bits; for example cx=1, cz=-1 becomes 0x00000001FFFFFFFF. Entries stay
   * cached until the server stops.
   */
  private static List<int[]> nodes(int cx, int cz) {
    return NODES.computeIfAbsent(((long) cx << 32) ^ (cz & 0xffffffffL),
        k -> QuantumShape.latticeNodes(cx << 4, cz << 4, 18));
  }

  private static void modifier(net.minecraft.world.entity.LivingEntity e,
      net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
      ResourceLocation id, double amount,
      net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation op) {
    net.minecraft.world.entity.ai.attributes.AttributeInstance instance =
        e.getAttribute(attribute);
    // Entity types without this attribute are skipped.
    if (instance == null) return;
    // An amount of zero means the zone does not touch this attribute, so any earlier modifier is
    // removed rather than left behind at full value.
    if (amount == 0.0) instance.removeModifier(id);
    else instance.addOrUpdateTransientModifier(
        new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, amount, op));
  }

  static void apply(net.minecraft.world.entity.LivingEntity e, QuantumZones.Kind kind) {
    boolean player = e instanceof Player;
    // A null kind takes every default branch, so all eight amounts are zero and every modifier is
    // removed; the pruning step relies on this.
    QuantumZones.Kind k = kind == null ? QuantumZones.Kind.NONE : kind;
    // ADD_MULTIPLIED_TOTAL multiplies the final value by 1 + amount: LATTICE's -0.4 gives 0.6x
    // gravity, GRAVE gives 1.55x, and UPFALL's -1.6 gives a multiplier of -0.6.
    double gravity = switch (k) {
      case LATTICE -> -0.4;   // light, floaty
      case DRIFT -> -0.55;    // faint zero-grav
      case GRAVE -> 0.55;     // heavy
      case SEA -> -0.2;
      case CANYON -> -0.65;
      case UPFALL -> -1.6;
      default -> 0.0;
    };
    // These amounts are added, in blocks, to the safe fall distance; GRAVE's -1 lowers it by one
    // block.
    double fall = switch (k) {
      case LATTICE -> 7;
      case DRIFT -> 24;
      case CANYON -> 14;
      case UPFALL -> 40;
      case UPFALL_EDGE -> 30;
      case GALE -> 4;
      case GRAVE -> -1;
      default -> 0;
    };
    double speed = switch (k) {
      // Players and other entities get different amounts: QUICK makes a player 1.3x and a mob
      // 1.45x as fast, and STILL leaves a mob at 0.3x.
      case QUICK -> player ? 0.30 : 0.45;
      case STILL -> player ? -0.40 : -0.70;
      case GRAVE -> -0.15;
      default -> 0.0;
    };
    double jump = (k == QuantumZones.Kind.DRIFT || k == QuantumZones.Kind.GRAVE) ? 0.2 : 0.0;
    // This one amount drives both attack speed and block break speed: 1.5x in QUICK and 0.7x in
    // STILL.
    double quick = k == QuantumZones.Kind.QUICK ? 0.5
        : k == QuantumZones.Kind.STILL ? -0.3 : 0.0;

    modifier(e, net.minecraft.world.entity.ai.attributes.Attributes.GRAVITY,
        GRAVITY_ID, gravity, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    modifier(e, net.minecraft.world.entity.ai.attributes.Attributes.SAFE_FALL_DISTANCE,
        FALL_ID, fall, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
    modifier(e, net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED,
        SPEED_ID, speed, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    modifier(e, net.minecraft.world.entity.ai.attributes.Attributes.JUMP_STRENGTH,
        JUMP_ID, jump, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    modifier(e, net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED,
        ATTACK_ID, quick, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    modifier(e, net.minecraft.world.entity.ai.attributes.Attributes.BLOCK_BREAK_SPEED,
        MINE_ID, quick, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    modifier(e, net.minecraft.world.entity.ai.attributes.Attributes.WATER_MOVEMENT_EFFICIENCY,
        SWIM_ID, k == QuantumZones.Kind.SEA ? 0.8 : 0.0,
        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
    // Adding 0.5 here gives GRAVE 1.5x fall damage, on top of its one-block loss of safe fall
    // distance.
    modifier(e, net.minecraft.world.entity.ai.attributes.Attributes.FALL_DAMAGE_MULTIPLIER,
        HURT_ID, k == QuantumZones.Kind.GRAVE ? 0.5 : 0.0,
        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
  }

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    ServerLevel level = QuantumRealm.level(event.getServer());
    // When no realm level is returned, SEEN is emptied so every entity starts unrecorded the next
    // time the level is found.
    if (level == null) { if (!SEEN.isEmpty()) SEEN.clear(); return; }
    // Players every tick; other living entities every 10 ticks.
    int now = event.getServer().getTickCount();
    java.util.List<net.minecraft.world.entity.LivingEntity> living = new java.util.ArrayList<>();
    for (ServerPlayer p : level.players()) living.add(p);
    // getAllEntities also returns players, so they are filtered out here to avoid adding them
    // twice.
    if (now % 10 == 0) for (net.minecraft.world.entity.Entity e : level.getAllEntities()) {
      if (e instanceof net.minecraft.world.entity.LivingEntity le && !(e instanceof Player)) living.add(le);
    }
    long time = level.getGameTime();
    for (net.minecraft.world.entity.LivingEntity e : living) {
      if (e.isRemoved()) continue;
      if (e instanceof Player p && p.isSpectator()) continue;
      boolean player = e instanceof Player;
      // The zone is sampled at the body's vertical midpoint, while the region depends only on the
      // column.
      QuantumZones.Kind kind = QuantumZones.at(
          e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ());
      QuantumRegion region = QuantumRegions.at(e.getX(), e.getZ());
      // Players are re-checked every tick and other entities every 10 ticks; an entity with no
      // entry in SEEN is handled at once. apply runs only when the zone differs from the recorded
      // one or when no zone is recorded, so modifiers are not rebuilt every tick.
      if (player || now % 10 == 0 || !SEEN.containsKey(e.getUUID())) {
        QuantumZones.Kind last = SEEN.get(e.getUUID());
        // Kinds are compared by reference, so a recorded null counts as unchanged when the new
        // kind is also null.
        if (last != kind || !SEEN.containsKey(e.getUUID())) {
          apply(e, kind);
          SEEN.put(e.getUUID(), kind);
        }
      }
      // Non-player entities are only in the list on every tenth tick, so lift and the steps below
      // reach them only then.
      if (region == QuantumRegion.LATTICE_VOID && !(e instanceof Player p && p.getAbilities().flying)) {
        lift(e);
      }
      if (kind == QuantumZones.Kind.UPFALL) e.resetFallDistance();
      // Air refills while submerged in the sea zone.
      if (kind == QuantumZones.Kind.SEA && e.isEyeInFluid(net.minecraft.tags.FluidTags.WATER)
          && e.getAirSupply() < e.getMaxAirSupply()) {
        // A player at 290 of 300 air goes to 294, and the result is capped at the maximum; a mob's
        // 40 per visit matches a player's 4 per tick, since mobs are visited one tick in ten.
        e.setAirSupply(Math.min(e.getMaxAirSupply(), e.getAirSupply() + (player ? 4 : 40)));
      }
      // Wind and updrafts only push non-player entities.
      if (!player && now % 10 == 0) {
        double up = QuantumZones.updraft(e.getX(), e.getY(), e.getZ());
        double[] wind = kind == QuantumZones.Kind.GALE
            ? QuantumZones.wind(e.getX(), e.getZ(), time) : null;
        // When there is an updraft, wind is applied even on the ground, using the weaker factor of
        // 4.
        if (up > 0 || (wind != null && !e.onGround())) {
          var v = e.getDeltaMovement();
          double k = e.onGround() ? 4.0 : 8.0;   // airborne entities are pushed harder
          // Vertical speed rises by half the updraft, capped at 0.6; for example v.y=0.1 and
          // up=0.4 give 0.3.
          e.setDeltaMovement(v.x + (wind == null ? 0 : wind[0] * k),
              up > 0 ? Math.min(0.6, v.y + 0.5 * up) : v.y,
              v.z + (wind == null ? 0 : wind[1] * k));
          e.resetFallDistance();
        }
      }
    }
    // Prune attribute state for players who left the realm or went offline.
    if (now % 20 == 0 && !SEEN.isEmpty()) {
      java.util.List<UUID> gone = new java.util.ArrayList<>();
      for (UUID id : SEEN.keySet()) {
        ServerPlayer p = event.getServer().getPlayerList().getPlayer(id);
        // An online player outside the realm has all modifiers removed through apply(p, null) and
        // is dropped from SEEN.
        if (p != null && !QuantumRealm.isLevel(p.level())) {
          apply(p, null);
          gone.add(id);
        } else if (p == null && now % 200 == 0) {
          gone.add(id);
        }
      }
      // Removal waits until the loop ends because removing keys while iterating keySet would
      // throw.
      gone.forEach(SEEN::remove);
    }
  }

  /** Pull living entities up and hold them aloft near lattice-void nodes. */
  private static void lift(net.minecraft.world.entity.LivingEntity e) {
    // Only the nodes cached for the entity's own chunk are tested.
    int cx = e.getBlockX() >> 4, cz = e.getBlockZ() >> 4;
    for (int[] n : nodes(cx, cz)) {
      double dx = e.getX() - (n[0] + 0.5);
      double dy = e.getY() + e.getBbHeight() * 0.5 - (n[1] + 0.5);
      double dz = e.getZ() - (n[2] + 0.5);
      double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
      // n[3] is the node radius, and the first node found in range is the only one applied.
      if (d < n[3]) {
        // k falls linearly from 1 at the node centre to 0 at the edge; with d=3 and radius 6, k is
        // 0.5, so vertical speed gains 0.035 + 0.035 = 0.07.
        double k = 1.0 - d / n[3];
        var v = e.getDeltaMovement();
        // Lift upward and swirl slowly around the node.
        double up = Math.min(0.55, v.y + 0.035 + 0.07 * k);
        double ang = 0.02 * k;
        // Rotating the horizontal offset (dx, dz) by ang around the node and subtracting the old
        // offset gives the swirl step as a velocity.
        double sx = dx * Math.cos(ang) - dz * Math.sin(ang) - dx;
        double sz = dx * Math.sin(ang) + dz * Math.cos(ang) - dz;
        // The 0.97 factor damps existing horizontal motion so the swirl does not build up without
        // limit.
        e.setDeltaMovement(v.x * 0.97 + sx, up, v.z * 0.97 + sz);
        e.resetFallDistance();
        // Marking the entity makes the server send the new velocity to the client.
        e.hurtMarked = true;
        return;
      }
    }
  }

  /** Scales projectile velocity once at spawn: slowed in the Still Hour,
   *  sped up on the Quickstep Flats. */
  @SubscribeEvent
  public static void onJoin(EntityJoinLevelEvent event) {
    if (event.getLevel().isClientSide()) return;
    // A newly joined player entity carries no zone modifiers yet, so its recorded zone is dropped.
    if (event.getEntity() instanceof Player) SEEN.remove(event.getEntity().getUUID());
    // Projectiles loaded from disk are skipped so their velocity is scaled only once, when first
    // spawned.
    if (event.loadedFromDisk()) return;
    if (!(event.getEntity() instanceof net.minecraft.world.entity.projectile.Projectile projectile)) return;
    if (!QuantumRealm.isLevel(event.getLevel())) return;
    QuantumRegion region = QuantumRegions.at(projectile.getX(), projectile.getZ());
    if (region == QuantumRegion.STILL_HOUR) projectile.setDeltaMovement(projectile.getDeltaMovement().scale(0.35));
    else if (region == QuantumRegion.QUICKSTEP_FLATS) projectile.setDeltaMovement(projectile.getDeltaMovement().scale(1.6));
  }

  /** Clears cached state so a later server in the same JVM starts clean. */
  @SubscribeEvent
  public static void onServerStopped(ServerStoppedEvent event) {
    SEEN.clear();
    NODES.clear();
  }
}
