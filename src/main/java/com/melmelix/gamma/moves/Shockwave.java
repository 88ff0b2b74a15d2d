package com.melmelix.gamma.moves;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.mischief.chitauri.LeviathanEntity;
import com.melmelix.power.ModRules;
import com.melmelix.storm.StormArts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The ground shockwave a slam sends out: an expanding ring (or cone) that kicks up dust,
 * cracks and breaks the ground it passes and hits and knocks back what it reaches.
 */
final class Shockwave {
  /** Share of a wave's damage dealt at its edge. */
  static final float EDGE_SHARE = 0.45f;

  /** Default and minimum number of blocks a wave may break per tick. */
  private static final int BREAK_BUDGET = 48;

  /** Of the blocks a wave breaks, every third one is flung. */
  private static final int FLING_EVERY = 3;

  /** How long a surface crack stays visible. */
  private static final int CRACK_TICKS = 24;

  /**
   * One expanding ring or cone; r grows by speed each tick until it reaches radius, after which
   * the wave is dropped.
   */
  static final class Wave {
    final ServerLevel level;
    final UUID owner;
    final Vec3 centre;
    final Vec3 dir;
    /**
     * With halfAngleDeg 180 this is -1, so every direction passes inArc; with 45 it is about
     * 0.707.
     */
    final double cos; // cosine of the cone's half angle
    final double radius;
    final double speed;
    final float damage;
    final double push;
    final double lift;
    final int tier;
    final double height;
    /** Ids of the entities this wave has already hit; may be shared with other waves. */
    Set<Integer> hit = new HashSet<>();
    /**
     * Current radius of the front; starts at 0 and is advanced in tick before sweep and strike
     * run.
     */
    double r;
    float hard = 0.8f;  // the hardest thing broken
    int budget = BREAK_BUDGET; // most blocks broken per tick
    /**
     * Counts every block sent to smash, whether or not it broke; FLING_EVERY is taken against this
     * count.
     */
    int broke;
    final float ruin; // caster's ruin factor; scales hardness above the base

    /** Raises the breakable hardness and per-tick budget; neither goes below the defaults. */
    Wave breaking(float hardness, int perTick) {
      this.hard = Math.max(0.8f, hardness);
      this.budget = Math.max(BREAK_BUDGET, perTick);
      return this;
    }

    /** The hardest block this wave may break; anything above the base is scaled by ruin. */
    float hardness() {
      // Example: hard 2.0 with ruin 0.5 gives 0.8 + 1.2 * 0.5 = 1.4; hardness at or below 0.8 is
      // never scaled.
      return hard <= 0.8f ? hard : 0.8f + (hard - 0.8f) * ruin;
    }

    /** Shares the set of already-hit entities with another wave. */
    Wave sharing(Wave other) { this.hit = other.hit; return this; }

    /** Marks an entity as already hit so this wave leaves it alone. */
    Wave spare(LivingEntity e) { if (e != null) hit.add(e.getId()); return this; }

    /**
     * Points within 0.001 blocks of the centre always count as inside, since they have no
     * direction to test.
     */
    boolean inArc(double dx, double dz) {
      if (dir == null) return true;
      double len = Math.sqrt(dx * dx + dz * dz);
      if (len < 1e-3) return true;
      return (dx * dir.x + dz * dir.z) / len >= cos;
    }

    Wave(ServerLevel level, ServerPlayer owner, Vec3 centre, Vec3 dir, double halfAngleDeg,
        double radius, double speed, float damage, double push, double lift, int tier, double height) {
      this.level = level;
      this.owner = owner.getUUID();
      this.centre = centre;
      // Flattened to the horizontal so inArc compares only x and z; normalize of a vertical dir
      // gives a zero vector.
      this.dir = dir == null ? null : new Vec3(dir.x, 0, dir.z).normalize();
      this.cos = Math.cos(Math.toRadians(halfAngleDeg));
      this.radius = radius;
      this.speed = speed;
      this.damage = damage;
      this.push = push;
      this.lift = lift;
      this.tier = tier;
      this.height = height;
      // Read once here, so later changes to the owner's ruin do not affect a running wave.
      this.ruin = GammaMoves.ruin(owner);
    }
  }

  private record Crack(ServerLevel level, BlockPos pos, int id, int start) {}

  /**
   * Static lists shared by all levels; clear empties them, and tick drops waves whose owner left
   * or changed level.
   */
  private static final List<Wave> WAVES = new ArrayList<>();
  private static final List<Crack> CRACKS = new ArrayList<>();
  private static int nextCrack;

  private Shockwave() {}

  static Wave start(Wave w, int rgb) {
    WAVES.add(w);
    MovesNet.ring(w.level, w.centre, w.radius, w.speed, w.dir, w.cos, rgb);
    return w;
  }

  static void clear() {
    WAVES.clear();
    CRACKS.clear();
  }

  static void tick(MinecraftServer server) {
    int now = server.getTickCount();

    // Cracks fade step by step and are cleared once they are old enough.
    if (!CRACKS.isEmpty()) {
      Iterator<Crack> it = CRACKS.iterator();
      while (it.hasNext()) {
        Crack c = it.next();
        int age = now - c.start;
        // Progress -1 removes the crack overlay before the entry is forgotten.
        if (age >= CRACK_TICKS) {
          c.level.destroyBlockProgress(c.id, c.pos, -1);
          it.remove();
        } else if (age % 6 == 0 && age > 0) {
          // Steps down every 6 ticks: age 6 shows stage 5, 12 shows 3, 18 shows 0.
          c.level.destroyBlockProgress(c.id, c.pos, Math.max(0, 9 - age * 9 / CRACK_TICKS - 2));
        }
      }
    }

    if (WAVES.isEmpty()) return;
    Iterator<Wave> it = WAVES.iterator();
    while (it.hasNext()) {
      Wave w = it.next();
      ServerPlayer owner = server.getPlayerList().getPlayer(w.owner);
      // A wave without its owner in the same level cannot be attributed, so it ends at once.
      if (owner == null || owner.level() != w.level) {
        it.remove();
        continue;
      }
      double r0 = w.r;
      // Clamped so the last step lands exactly on radius, which is what removes the wave below.
      double r1 = Math.min(w.radius, w.r + w.speed);
      w.r = r1;
      sweep(w, owner, r0, r1, now);
      strike(w, owner, r0, r1);
      if (r1 >= w.radius) it.remove();
    }
  }

  /**
   * Walks the ring between r0 and r1: dust and cloud particles on the ground under it,
   * surface cracks, and, where the level allows it, breaking of the blocks standing on it.
   */
  private static void sweep(Wave w, ServerPlayer owner, double r0, double r1, int now) {
    ServerLevel level = w.level;
    // Samples the middle of this tick's band, so a fast wave may skip ground between r0 and r1.
    double r = 0.5 * (r0 + r1);
    // ~0.9 blocks of arc between sample points, however wide the ring has grown.
    int points = Math.max(8, (int) (Mth.TWO_PI * r / 0.9));
    // Local copy: the budget limits breaks per tick and is refilled from w.budget each call.
    int budget = w.budget;
    boolean breaking = w.tier > 0 && ModRules.destructive(level);
    // Shared by cracks and breaking, so a position already cracked this tick is not also broken,
    // and vice versa.
    Set<BlockPos> seen = new HashSet<>();
    for (int i = 0; i < points; i++) {
      double a = i * Mth.TWO_PI / points + level.random.nextDouble() * 0.05;
      double dx = Math.cos(a) * r;
      double dz = Math.sin(a) * r;
      if (!w.inArc(dx, dz)) continue;
      double x = w.centre.x + dx;
      double z = w.centre.z + dz;
      BlockPos ground = ground(level, x, w.centre.y, z);
      if (ground == null) continue;
      BlockState gs = level.getBlockState(ground);
      double gy = ground.getY() + 1.0;

      if (i % 2 == 0 || r < 4.0) {
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, gs);
        double ox = dx / Math.max(0.1, r);
        double oz = dz / Math.max(0.1, r);
        level.sendParticles(dust, x, gy + 0.1, z, 0, ox * 0.25, 0.35 + level.random.nextDouble() * 0.3, oz * 0.25, 1.0);
        level.sendParticles(dust, x, gy + 0.1, z, 2, 0.3, 0.1, 0.3, 0.12);
      }
      if (i % 3 == 0) {
        level.sendParticles(ParticleTypes.CLOUD, x, gy + 0.15, z, 0,
            dx / Math.max(0.1, r) * 0.3, 0.02, dz / Math.max(0.1, r) * 0.3, 1.0);
      }
      if (i % 9 == 0 && r > 2.0) {
        level.sendParticles(ParticleTypes.GUST, x, gy + 0.6, z, 1, 0, 0, 0, 0);
      }

      // The surface cracks where the ring passes; each crack gets its own progress id.
      if (seen.add(ground) && !gs.isAir() && level.random.nextFloat() < 0.8f) {
        // High, fixed prefix keeps these ids apart from other progress ids; the low 20 bits wrap
        // around.
        int id = 0x7A000000 + (nextCrack++ & 0xFFFFF);
        level.destroyBlockProgress(id, ground, 5 + level.random.nextInt(5));
        CRACKS.add(new Crack(level, ground.immutable(), id, now));
      }

      // Break the blocks standing on the ground, up to the wave's height, within the budget.
      if (breaking && budget > 0) {
        int top = (int) Math.ceil(w.height);
        for (int h = 0; h <= top && budget > 0; h++) {
          BlockPos p = BlockPos.containing(x, gy + h, z);
          if (!seen.add(p)) continue;
          BlockState s = level.getBlockState(p);
          if (s.isAir()) continue;
          boolean go = GammaMoves.weak(s, level, p)
              // From tier 2 on, anything up to the wave's hardness goes as well.
              || (w.tier >= 2 && s.getDestroySpeed(level, p) <= w.hardness());
          if (go && GammaMoves.mayBreak(level, owner, p)) {
            double ox = dx / Math.max(0.1, r);
            double oz = dz / Math.max(0.1, r);
            double sp = 0.5 + 0.5 * w.push * 0.25;
            Vec3 fling = (++w.broke % FLING_EVERY == 0)
                ? new Vec3(ox * sp, 0.35 + 0.3 * level.random.nextDouble() + 0.15 * w.lift, oz * sp)
                : null;
            // The budget drops only when smash reports a break.
            if (Ruin.smash(level, owner, p.immutable(), fling)) budget--;
          }
        }
      }
    }
  }

  /**
   * Hits every entity the ring front passed over this tick: damage and knockback that
   * fall off with distance from the centre.
   */
  private static void strike(Wave w, ServerPlayer owner, double r0, double r1) {
    // Two blocks of slack because entities are measured to the near side of their body below.
    double reach = r1 + 2.0;
    AABB box = new AABB(w.centre, w.centre)
        .inflate(reach, Math.max(3.0, w.height), reach)
        .move(0, Math.max(1.0, w.height * 0.5) - 1.0, 0);
    for (LivingEntity e : w.level.getEntitiesOfClass(LivingEntity.class, box)) {
      if (w.hit.contains(e.getId()) || !GammaMoves.hittable(owner, e)) continue;
      // Entities held in a grip are left alone.
      if (Grip.held(e)) continue;
      Vec3 ef = GammaMoves.feet(e, w.centre);
      double dx = ef.x - w.centre.x, dz = ef.z - w.centre.z;
      // Distance to the near side of the body, not its centre.
      double d = Math.sqrt(dx * dx + dz * dz) - GammaMoves.girth(e, w.centre);
      double dy = ef.y - w.centre.y;
      // Entities more than 1.5 blocks behind the previous front are skipped; on the first tick r0
      // is 0 so none are.
      if (d > r1 || (d <= r0 - 1.5 && r0 > 0) || dy < -2.0
          // Leviathans get more vertical slack for their size.
          || dy > w.height + (e instanceof LeviathanEntity ? 5.0 : 1.5)
          || !w.inArc(dx, dz)) continue;
      // Recorded before damage so a shared set stops sibling waves from hitting the same entity
      // again.
      w.hit.add(e.getId());
      // Falls off to 45% at the edge of the wave.
      float f = (float) (1.0 - 0.55f * Mth.clamp(d / w.radius, 0, 1));
      if (w.damage > 0) GammaMoves.hit(owner, e, w.damage * f);
      Vec3 away = new Vec3(dx, 0, dz);
      // An entity right at the centre has no away direction, so it is pushed along the owner's
      // facing instead.
      StormArts.knock(e, away.lengthSqr() < 1e-4 ? GammaMoves.facing(owner) : away,
          w.push * f, w.lift * f);
      if (e instanceof ServerPlayer sp) ScreenFx.shake(sp, 12, 0.9f * f);
      Vec3 em = GammaMoves.middle(e, w.centre);
      w.level.sendParticles(ParticleTypes.EXPLOSION, em.x, em.y, em.z, 1, 0, 0, 0, 0);
    }
  }

  /** The solid ground under a point, searched from three blocks above it down nine blocks. */
  static BlockPos ground(ServerLevel level, double x, double y, double z) {
    // Starts three blocks up so a slope above the centre height is still found; returns null if
    // nothing within nine.
    BlockPos.MutableBlockPos p = BlockPos.containing(x, y + 3, z).mutable();
    for (int i = 0; i < 9; i++) {
      BlockState s = level.getBlockState(p);
      if (!s.isAir() && s.isSolidRender(level, p)) return p.immutable();
      // Non-full blocks count only if they have a sturdy top face.
      if (!s.getCollisionShape(level, p).isEmpty() && s.isFaceSturdy(level, p, Direction.UP))
        return p.immutable();
      p.move(0, -1, 0);
    }
    return null;
  }
}
