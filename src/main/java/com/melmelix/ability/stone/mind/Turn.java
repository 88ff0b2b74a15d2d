package com.melmelix.ability.stone.mind;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Turn Mind — pointing a crowd of mobs at a fight.
 *
 * <p>Every mob inside the caster's turning radius is taken over for a while. A taken mob stops
 * hunting and instead fights whatever is near — hostiles and other turned mobs. Passive mobs are
 * turned too and may also go after players; if they cannot be given a goal, their body is steered
 * at their foe.
 *
 * <p>State is server-side only; the caster is never picked as a foe and whatever the caster spares
 * is left alone.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Turn {

  /** Cast radius, cast radius with all six stones, and the extra reach when seeking a foe. */
  public static final double RADIUS = 12.0, RADIUS_SIX = 16.0, SEEK = 8.0;
  /**
   * Cast length before mastery; mastery adds up to MASTERY_TICKS on top, so full mastery gives 300
   * + 200 = 500 ticks.
   */
  public static final int BASE_TICKS = 300; // 15 s
  public static final int MASTERY_TICKS = 200; // → 25 s
  /**
   * Only the nearest MAX_MOBS of those found are turned; the rest are left untouched.
   */
  public static final int MAX_MOBS = 24;
  /**
   * Ticks between blows, shared by the steered path and the Strike goal through Turned.nextBlow.
   */
  public static final int BLOW_EVERY = 20;

  /** A Turned mob: who it fights, for whom, and its goal (brainless mobs march and bite). */
  static final class Turned {
    final Mob mob;
    java.util.UUID caster;
    final boolean passive;
    long until;
    Strike goal;
    boolean steered;
    LivingEntity target;
    long nextPick, nextBlow;

    Turned(Mob mob, java.util.UUID caster, boolean passive) {
      this.mob = mob;
      this.caster = caster;
      this.passive = passive;
    }
  }

  /**
   * Keyed by mob UUID, so recasting on a mob already turned extends its entry instead of adding a
   * second one.
   */
  private static final java.util.Map<java.util.UUID, Turned> TURNED = new java.util.HashMap<>();

  private Turn() {}

  public static void register() {
    ServerAbilities.register(
        GemAbility.TURN,
        new AbilityHandler() {
          @Override
          public boolean press(ServerPlayer player) {
            return Turn.cast(player);
          }
        });
  }

  /** Whether the entity is currently turned. */
  public static boolean turned(net.minecraft.world.entity.Entity e) {
    // The isEmpty check skips the hash lookup in the common case where nothing is turned.
    return !TURNED.isEmpty() && TURNED.containsKey(e.getUUID());
  }

  private static boolean cast(ServerPlayer player) {
    ServerLevel level = player.serverLevel();
    double r = MindCommon.allSix(player) ? RADIUS_SIX : RADIUS;
    var found =
        level.getEntitiesOfClass(
            Mob.class,
            player.getBoundingBox().inflate(r),
            m ->
                m.isAlive()
                    && !(m instanceof EnderDragon)
                    && !MindCommon.spared(m, player)
                    && !Puppet.puppeted(m)
                    && m.distanceTo(player) <= r);
    if (found.isEmpty()) {
      player.displayClientMessage(
          Component.translatable("message.melmelix.turn.none"), true);
      return false;
    }
    // Sorting by distance makes the MAX_MOBS cap keep the closest mobs.
    found.sort((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player)));
    long now = level.getGameTime();
    // Mastery scales the bonus; for example, mastery 0.5 gives 300 + round(200 * 0.5) = 400 ticks.
    int ticks = BASE_TICKS + Math.round(MASTERY_TICKS * MindCommon.mastery(player));

    int n = 0;
    for (Mob m : found) {
      // The counter still rises on the breaking pass, so n can reach MAX_MOBS + 1, which is why
      // the message clamps it.
      if (n++ >= MAX_MOBS) break;
      Turned t = TURNED.get(m.getUUID());
      if (t == null) {
        // Anything that is not an Enemy counts as passive, and only passive turned mobs may pick
        // players as foes.
        t = new Turned(m, player.getUUID(), !(m instanceof net.minecraft.world.entity.monster.Enemy));
        begin(t);
        TURNED.put(m.getUUID(), t);
      }
      t.caster = player.getUUID();
      // Recasting never shortens a turn already running; it only extends it.
      t.until = Math.max(t.until, now + ticks);
      // Forces a fresh foe pick on the next server tick so the new caster's context takes effect
      // at once.
      t.nextPick = now; // pick on the next tick
      MindCommon.mark(m, 2, (int) (t.until - now), player.getId(), null);
    }

    level.playSound(null, player.getX(), player.getY(), player.getZ(),
        SoundEvents.EVOKER_PREPARE_WOLOLO, SoundSource.PLAYERS, 1.2f, 0.8f);
    level.playSound(null, player.getX(), player.getY(), player.getZ(),
        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0f, 0.5f);
    player.displayClientMessage(
        Component.translatable("message.melmelix.turn.on", Math.min(n, MAX_MOBS), ticks / 20),
        true);
    return true;
  }

  private static boolean brainy(Mob m) {
    // A mob counts as brained when its brain holds any memories; goal-only mobs have none.
    return !m.getBrain().getMemories().isEmpty();
  }

  /** Passive mobs get the foe-seeking goal if they can path without a brain; others are steered. */
  private static void begin(Turned t) {
    Mob m = t.mob;
    // With the TARGET flag disabled, the mob's own target goals cannot override the foe chosen
    // here.
    m.targetSelector.disableControlFlag(net.minecraft.world.entity.ai.goal.Goal.Flag.TARGET);
    if (t.passive) {
      // Brained or non-pathfinding passives cannot reliably run a goal, so they are driven
      // directly in onEntityTickPre instead.
      if (m instanceof PathfinderMob pm && !brainy(m)) {
        t.goal = new Strike(pm, t);
        // Priority -1 ranks above the usual non-negative goal priorities, so Strike wins the MOVE
        // and LOOK flags.
        m.goalSelector.addGoal(-1, t.goal);
      } else {
        t.steered = true; // driven at the foe each entity tick
      }
    }
  }

  private static void restore(Turned t) {
    Mob m = t.mob;
    if (t.goal != null) {
      m.goalSelector.removeGoal(t.goal);
    }
    MindCommon.release(m);
    // Targets and memories are cleared only on live bodies, so the mob does not keep fighting its
    // foe once the turn ends.
    if (!m.isRemoved()) {
      m.setTarget(null);
      m.setLastHurtByMob(null);
      if (m instanceof NeutralMob nm) {
        nm.stopBeingAngry();
      }
      m.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET);
      m.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ANGRY_AT);
      m.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.HURT_BY);
      m.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.HURT_BY_ENTITY);
      MindCommon.unmark(m);
    }
  }

  /** Valid foe: alive, in the same world, not the turned mob, not the caster, not spared. */
  private static boolean valid(Turned t, LivingEntity e, ServerPlayer caster) {
    // Null is accepted here so callers can pass an unset target directly.
    if (e == null || !e.isAlive() || e.isRemoved() || e == t.mob) return false;
    if (e.level() != t.mob.level() || e.getUUID().equals(t.caster)) return false;
    if (caster != null && MindCommon.spared(e, caster)) return false;
    if (e instanceof Player p) {
      // Hostile turned mobs never target players; passive ones skip untouchable or invisible
      // players.
      return t.passive && !MindCommon.untouchable(p) && !p.isInvisible();
    }
    // Otherwise only other turned mobs and natural hostiles.
    return turned(e) || e instanceof net.minecraft.world.entity.monster.Enemy;
  }

  /** The nearest valid foe, preferring turned mobs and players. */
  private static LivingEntity pickFoe(Turned t, ServerPlayer caster) {
    Mob m = t.mob;
    // Seek reach is the cast radius plus SEEK, for example 12 + 8 = 20 blocks, or 24 with all six
    // stones.
    double r = (caster != null && MindCommon.allSix(caster) ? RADIUS_SIX : RADIUS) + SEEK;
    LivingEntity best = null;
    double bestD = Double.MAX_VALUE;
    var box = m.getBoundingBox().inflate(r);
    for (LivingEntity e :
        m.level().getEntitiesOfClass(
            LivingEntity.class, box, x -> x != m && x.isAlive())) {
      if (!valid(t, e, caster)) continue;
      double d = e.distanceToSqr(m);
      // A 16 penalty on squared distance means a plain hostile wins only when it is clearly nearer
      // than a turned mob or player.
      if (!turned(e) && !(e instanceof Player)) d += 16.0; // prefer turned mobs and players
      // Compares the unpenalised range against r squared using the penalised d, so plain hostiles
      // near the edge drop out slightly early.
      if (d < bestD && d <= r * r) {
        bestD = d;
        best = e;
      }
    }
    return best;
  }

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post e) {
    if (TURNED.isEmpty()) return;
    // Iterates over a copy because entries are removed during the loop.
    for (Turned t : new java.util.ArrayList<>(TURNED.values())) {
      Mob mob = t.mob;
      // Entries are removed before restore, so turned() already reports false while the mob is
      // being restored.
      if (mob.isRemoved() || !mob.isAlive() || mob.level().getGameTime() >= t.until) {
        TURNED.remove(mob.getUUID());
        restore(t);
        continue;
      }
      // The turn keeps counting down while Puppet holds the body; only the steering is skipped.
      if (Puppet.puppeted(mob)) continue; // Puppet owns this body this tick
      long now = mob.level().getGameTime();
      ServerPlayer caster =
          mob.level().getServer().getPlayerList().getPlayer(t.caster);
      // A foe is re-picked every 40 ticks, or at once when the current one becomes invalid; a
      // failed pick keeps the old foe only if it is still valid.
      if (!valid(t, t.target, caster) || now >= t.nextPick) {
        LivingEntity pick = pickFoe(t, caster);
        if (pick != null) t.target = pick;
        if (!valid(t, t.target, caster)) t.target = null;
        t.nextPick = now + 40;
      }
      // Keep the target goals disabled, point the mob at its foe and, for brained hostiles,
      // keep the attack-target memory on that foe.
      mob.targetSelector.disableControlFlag(net.minecraft.world.entity.ai.goal.Goal.Flag.TARGET);
      if (t.target != null && mob.getTarget() != t.target) {
        mob.setTarget(t.target);
      }
      if (t.target != null && brainy(mob) && !t.passive) {
        mob.getBrain()
            .setMemory(
                net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET, t.target);
      }
      // Refresh the mark every 40 ticks.
      if ((now - t.until) % 40L == 0L) {
        MindCommon.mark(mob, 2, (int) (t.until - now),
            caster == null ? -1 : caster.getId(), null);
      }
    }
  }

  /** Steered passives (brained or not pathfinders): drive the body at the foe and strike. */
  @SubscribeEvent
  public static void onEntityTickPre(EntityTickEvent.Pre event) {
    if (TURNED.isEmpty()
        || !(event.getEntity() instanceof Mob mob)
        || mob.level().isClientSide) return;
    Turned t = TURNED.get(mob.getUUID());
    // t.mob != mob rejects a different entity object that shares the UUID; a Visions phantom takes
    // priority over steering.
    if (t == null || !t.steered || t.mob != mob || Puppet.puppeted(mob) || Visions.lost(mob)) {
      return;
    }
    LivingEntity foe = t.target;
    if (foe == null || !foe.isAlive()) return;
    MindCommon.hold(mob);
    Vec3 to = foe.position().subtract(mob.position());
    double reach = MindCommon.reach(mob, foe);
    // The mob stops advancing within about 77% of its reach (the square root of 0.6), so it stands
    // in range instead of pushing into the foe.
    boolean close = to.horizontalDistanceSqr() <= reach * reach * 0.6;
    MindCommon.drive(mob, close ? 0 : to.x, close ? 0 : to.z, MindCommon.pace(mob) * 1.15,
        Mth.clamp(to.y, -1, 1), false);
    float[] look = MindCommon.look(mob.getEyePosition(), foe.getEyePosition());
    MindCommon.face(mob, look[0], look[1]);
    long now = mob.level().getGameTime();
    if (now >= t.nextBlow && mob.distanceToSqr(foe) <= reach * reach) {
      MindCommon.strike(mob, foe);
      t.nextBlow = now + BLOW_EVERY;
    }
  }

  @SubscribeEvent
  public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent e) {
    TURNED.clear();
  }

  /** Fights whatever the turned list names as its foe. */
  static final class Strike extends net.minecraft.world.entity.ai.goal.Goal {
    private final PathfinderMob mob;
    private final Turned turned;
    private int repath;

    Strike(PathfinderMob mob, Turned turned) {
      this.mob = mob;
      this.turned = turned;
      setFlags(java.util.EnumSet.of(
          net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE,
          net.minecraft.world.entity.ai.goal.Goal.Flag.LOOK));
    }

    private LivingEntity foe() {
      LivingEntity f = turned.target;
      return f != null && f.isAlive() && !f.isRemoved() && f.level() == mob.level() ? f : null;
    }

    @Override
    public boolean canUse() {
      // The identity check ends the goal once this Turned entry is replaced or removed from the
      // map.
      return TURNED.get(mob.getUUID()) == turned && foe() != null;
    }

    @Override
    public boolean canContinueToUse() {
      return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
      return true;
    }

    @Override
    public void start() {
      repath = 0;
    }

    @Override
    public void stop() {
      mob.getNavigation().stop();
    }

    @Override
    public void tick() {
      LivingEntity foe = foe();
      if (foe == null) return;
      mob.getLookControl().setLookAt(foe, 30.0f, 30.0f);
      // The path is rebuilt every 10 ticks rather than every tick, which keeps pathfinding cost
      // down while the foe moves.
      if (--repath <= 0) {
        repath = 10;
        mob.getNavigation().moveTo(foe, 1.25);
      }
      double reach = MindCommon.reach(mob, foe);
      long now = mob.level().getGameTime();
      if (now >= turned.nextBlow
          && mob.distanceToSqr(foe) <= reach * reach
          && mob.hasLineOfSight(foe)) {
        MindCommon.strike(mob, foe);
        turned.nextBlow = now + BLOW_EVERY;
      }
    }
  }
}
