/*
 * Casting picks living entities within the radius that count as enemies, nearest first, up to MAX,
 * and gives each confusion and weakness. Each one that is not limited, a vanilla dragon or
 * puppeted is also entered in the static LOST map, where a recast extends its expiry. The
 * server-tick pass ends expired, removed, dead, untouchable or puppeted entries, shoves lost
 * players at random and resends their mark, and gives lost mobs new phantom points. The
 * entity-tick hook then walks each lost mob toward its current phantom. Turn reads the same map
 * through lost(), and a server stop clears it.
 */
package com.melmelix.ability.stone.mind;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.StoneLimits;
import com.melmelix.gauntlet.GemAbility;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Visions Mind — deciding what is real for those around the caster.
 *
 * <p>Hostiles, angry mobs and players in the radius are struck with <em>confusion</em> and
 * <em>weakness</em>. Affected mobs drop their attack target and wander to phantom points beside
 * their real position, swinging at the empty air. Affected players are marked and the server keeps
 * shoving them off their footing.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Visions {

  public static final double RADIUS = 10.0, RADIUS_SIX = 14.0;
  /**
   * Duration is BASE_TICKS plus MASTERY_TICKS scaled by mastery and rounded; with mastery 0.5 that
   * is 160 + 40 = 200 ticks, shown to the caster as 10 s.
   */
  public static final int BASE_TICKS = 160; // 8 s
  public static final int MASTERY_TICKS = 80; // → 12 s
  public static final int MAX = 24;
  /**
   * Horizontal push per shove; the gap between shoves is SHOVE_EVERY plus a random 0 to 17, so 18
   * to 35 ticks.
   */
  public static final double SHOVE = 0.28;
  public static final int SHOVE_EVERY = 18;

  /**
   * casterId is kept next to the UUID because marks and payloads take the numeric entity id;
   * nextShift times the next phantom pick or mark refresh, and nextShove applies only to players.
   */
  private static final class Lost {
    final LivingEntity entity;
    final java.util.UUID caster;
    final int casterId;
    long until;
    Vec3 phantom; // the point a lost mob wanders toward
    long nextShift, nextShove;

    Lost(LivingEntity entity, java.util.UUID caster, int casterId) {
      this.entity = entity;
      this.caster = caster;
      this.casterId = casterId;
    }
  }

  /**
   * Keyed by entity UUID, so a recast on the same entity updates its entry instead of adding a
   * second one.
   */
  private static final java.util.Map<java.util.UUID, Lost> LOST = new java.util.HashMap<>();

  private Visions() {}

  public static void register() {
    ServerAbilities.register(
        GemAbility.VISIONS,
        new AbilityHandler() {
          @Override
          public boolean press(ServerPlayer player) {
            return Visions.cast(player);
          }
        });
  }

  public static boolean lost(LivingEntity e) {
    return !LOST.isEmpty() && LOST.containsKey(e.getUUID());
  }

  /**
   * Players count unless untouchable; other entities count only if hostile by type, already
   * holding a target, or angry neutrals, so idle passive animals are skipped.
   */
  private static boolean enemy(LivingEntity e, ServerPlayer caster) {
    if (e == caster || !e.isAlive() || e instanceof net.minecraft.world.entity.decoration.ArmorStand
        || MindCommon.spared(e, caster)) return false;
    if (e instanceof Player p) return !MindCommon.untouchable(p);
    return e instanceof net.minecraft.world.entity.monster.Enemy
        || (e instanceof Mob m && m.getTarget() != null)
        || (e instanceof NeutralMob n && n.isAngry());
  }

  private static boolean cast(ServerPlayer player) {
    ServerLevel level = player.serverLevel();
    double r = MindCommon.allSix(player) ? RADIUS_SIX : RADIUS;
    var found =
        level.getEntitiesOfClass(
            LivingEntity.class,
            player.getBoundingBox().inflate(r),
            e -> e.distanceTo(player) <= r && enemy(e, player));
    if (found.isEmpty()) {
      player.displayClientMessage(Component.translatable("message.melmelix.visions.none"), true);
      return false;
    }
    // Sorting by distance makes the MAX cap keep the closest entities.
    found.sort((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player)));
    int ticks = BASE_TICKS + Math.round(MASTERY_TICKS * MindCommon.mastery(player));
    long now = level.getGameTime();
    int n = 0;
    for (LivingEntity e : found) {
      // n counts every entity that got the effects, including limited ones that are never tracked,
      // so the message number includes them.
      if (n >= MAX) break;
      n++;
      // Confusion outlasts weakness by 60 ticks; weakness uses amplifier 1, which is level II.
      e.addEffect(new MobEffectInstance(MobEffects.CONFUSION, ticks + 60, 0, false, true, true), player);
      e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 1, false, true, true), player);
      if (StoneLimits.limited(e) || StoneLimits.vanillaDragon(e) || Puppet.puppeted(e)) continue;
      Lost lost = LOST.get(e.getUUID());
      if (lost == null) {
        lost = new Lost(e, player.getUUID(), player.getId());
        LOST.put(e.getUUID(), lost);
      }
      // Math.max keeps a weaker recast from shortening a longer spell already running.
      lost.until = Math.max(lost.until, now + ticks);
      // Setting nextShift to now makes the next server tick pick a phantom or send the mark at
      // once, while the first shove waits 10 ticks.
      lost.nextShift = now;
      lost.nextShove = now + 10;
      if (e instanceof ServerPlayer victim) {
        PacketDistributor.sendToPlayer(victim,
            new MindMarkPayload(victim.getId(), (byte) 4, ticks, player.getId(),
                Double.NaN, Double.NaN, Double.NaN));
        victim.displayClientMessage(
            Component.translatable("message.melmelix.visions.victim", player.getDisplayName())
                .withColor(MindCommon.YELLOW),
            true);
      }
      if (e instanceof Mob mob) {
        // This clears the target only once; onEntityTickPre clears it again every tick while the
        // mob is lost.
        mob.setTarget(null);
      }
    }
    level.playSound(null, player.getX(), player.getY(), player.getZ(),
        SoundEvents.ILLUSIONER_PREPARE_BLINDNESS, SoundSource.PLAYERS, 1.2f, 0.7f);
    level.playSound(null, player.getX(), player.getY(), player.getZ(),
        SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0f, 0.6f);
    player.displayClientMessage(
        Component.translatable("message.melmelix.visions.on", n, ticks / 20), true);
    return true;
  }

  /** A phantom point a few blocks out, ground-clamped, for a lost mob to chase. */
  private static Vec3 phantomFor(LivingEntity e, net.minecraft.util.RandomSource r) {
    // The angle is uniform over a full turn and the distance runs from 3 to 7 blocks; angle 0 with
    // d = 5 puts the point 5 blocks along +x.
    double a = r.nextDouble() * Math.PI * 2;
    double d = 3.0 + r.nextDouble() * 4.0;
    double x = e.getX() + Math.cos(a) * d;
    double z = e.getZ() + Math.sin(a) * d;
    double y = e.getY();
    int top = e.level().getHeight(
        net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
        Mth.floor(x), Mth.floor(z));
    // The point moves to the heightmap top only if that top is within 4 blocks; at y 64 a top of
    // 66 gives 66, but a top of 80 leaves 64, which keeps mobs in caves from aiming at the
    // surface.
    if (Math.abs(top - y) <= 4) y = top;
    return new Vec3(x, y, z);
  }

  private static void end(Lost lost) {
    LivingEntity e = lost.entity;
    if (e instanceof Mob mob) {
      MindCommon.release(mob);
    }
    // Release runs even for removed mobs, while the mark is cleared only from entities still in
    // the world.
    if (!e.isRemoved()) {
      MindCommon.unmark(e);
    }
  }

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    if (LOST.isEmpty()) return;
    // Iterating over a copy lets entries be removed inside the loop without a
    // ConcurrentModificationException.
    for (Lost lost : new java.util.ArrayList<>(LOST.values())) {
      LivingEntity e = lost.entity;
      long now = e.level().getGameTime();
      if (e.isRemoved() || !e.isAlive() || now >= lost.until
          || (e instanceof Player p && MindCommon.untouchable(p)) || Puppet.puppeted(e)) {
        LOST.remove(e.getUUID());
        end(lost);
        continue;
      }
      net.minecraft.util.RandomSource r = e.getRandom();
      if (e instanceof ServerPlayer victim) {
        // Shoves land only on the ground at a random heading with a slight lift; hurtMarked makes
        // the server send the new velocity to the player's client.
        if (now >= lost.nextShove && victim.onGround()) {
          double a = r.nextDouble() * Math.PI * 2;
          victim.push(Math.cos(a) * SHOVE, 0.05, Math.sin(a) * SHOVE);
          victim.hurtMarked = true;
          lost.nextShove = now + SHOVE_EVERY + r.nextInt(18);
        }
        if (now >= lost.nextShift) { // refresh the mark and the victim's client effect
          lost.nextShift = now + 40;
          MindCommon.mark(victim, 3, (int) (lost.until - now),
              lost.casterId, null);
          PacketDistributor.sendToPlayer(victim,
              new MindMarkPayload(victim.getId(), (byte) 4,
                  (int) (lost.until - now), lost.casterId, Double.NaN, Double.NaN, Double.NaN));
        }
      } else {
        // A new phantom is chosen when none exists, when the timer runs out, or when the mob is
        // within 1.6 blocks of the old one.
        if (lost.phantom == null || now >= lost.nextShift
            || e.position().distanceToSqr(lost.phantom) < 1.6 * 1.6) {
          // Swing at the phantom if close to it, then pick another.
          if (lost.phantom != null && e.position().distanceToSqr(lost.phantom) < 2.2 * 2.2) {
            e.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
          }
          lost.phantom = phantomFor(e, r);
          lost.nextShift = now + 30 + r.nextInt(30);
          MindCommon.mark(e, 3, (int) (lost.until - now), lost.casterId, lost.phantom);
        }
      }
    }
  }

  /** Lost mobs walk to their phantom point instead of following their own thoughts. */
  @SubscribeEvent
  public static void onEntityTickPre(EntityTickEvent.Pre event) {
    if (LOST.isEmpty()
        || !(event.getEntity() instanceof Mob mob)
        || mob.level().isClientSide) return;
    Lost lost = LOST.get(mob.getUUID());
    // Until the first server tick gives a mob a phantom, it is not driven at all.
    if (lost == null || lost.entity != mob || lost.phantom == null || Puppet.puppeted(mob)) return;
    MindCommon.hold(mob);
    mob.setTarget(null);
    Vec3 to = lost.phantom.subtract(mob.position());
    // Adding id times 7 shifts the phase per mob so crowds do not weave in step, and t advances
    // 0.15 per tick.
    double t = (mob.tickCount + mob.getId() * 7) * 0.15;
    double side = Math.sin(t) * 0.6; // wandering, not marching
    // The heading is tilted by the perpendicular vector scaled by side times 0.3, at most 0.18;
    // with to = (4, 0) and side 0.6 this gives wx = 4 and wz = 0.72.
    double wx = to.x - to.z * side * 0.3;
    double wz = to.z + to.x * side * 0.3;
    MindCommon.drive(mob, wx, wz, MindCommon.pace(mob) * 0.75, Mth.clamp(to.y * 0.5, -0.5, 0.5), false);
    float[] look = MindCommon.look(mob.getEyePosition(), lost.phantom.add(0, 1.5, 0));
    // The yaw wobbles up to 12 degrees either way at 1.7 times the weave rate, so the mob glances
    // around as it wanders.
    MindCommon.face(mob, look[0] + (float) Math.sin(t * 1.7) * 12.0f, look[1]);
  }

  @SubscribeEvent
  public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent e) {
    // Clearing on stop drops the entity references so they do not carry into a later server run.
    LOST.clear();
  }
}
