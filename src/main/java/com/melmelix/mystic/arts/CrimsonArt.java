package com.melmelix.mystic.arts;

import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.spell.CastContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/// Crimson (Whip): throws a whip that catches a target, holds and burns it, and lets the caster reel it in.
public final class CrimsonArt
{
  // Bounds on the whip's travel time in ticks, and the padding used when resolving the target hint.
  private static final int MIN_TRAVEL = 5, MAX_TRAVEL = 40, HIT_PAD = 16;

  /// Server-side state of one thrown whip.
  private static final class Bands
  {
    final UUID caster;
    final ServerLevel level;
    final int target;
    final long catchAt;
    final int hold;
    final float strength;
    final long seed;
    boolean caught;
    long until, nextBurn;
    // Game time until which the caster's tug keeps reeling; each tug refreshes it.
    long tugUntil = -1, nextTugFx;
    // Earliest game time of the next heave roll against a strong target.
    long nextHeave;

    Bands(UUID caster, ServerLevel level, int target, long catchAt, int hold, float strength, long seed)
    {
      this.caster = caster;
      this.level = level;
      this.target = target;
      this.catchAt = catchAt;
      this.hold = hold;
      this.strength = strength;
      this.seed = seed;
    }
  }

  private static final List<Bands> BANDS = new ArrayList<>();
  /// Animation kinds of the tug effect.
  public static final int TUG_REEL = 0;
  public static final int TUG_STRAIN = 1;
  public static final int TUG_BACK = 2;

  private CrimsonArt() {}

  /// Travel time in ticks, from 5 up to 40.
  public static int travel(double dist)
  {
    // Example: 22 blocks gives 5 + 10 = 15 ticks; past about 77 blocks the cap of 40 applies. The
    // six-bit field in send holds up to 63, so 40 always fits.
    return Math.min(MAX_TRAVEL, MIN_TRAVEL + (int) Math.round(dist / 2.2));
  }

  /// Target strength in the unit interval: zero up to 20 max health, one at the configured strong health; large bodies and bosses get a floor.
  public static float strength(LivingEntity t)
  {
    double strong = ArtsConfig.d(ArtsConfig.CRIMSON_STRONG_HEALTH);
    // Example: with a strong health of 100, a target of 60 max health scores (60 - 20) / 80 = 0.5.
    // The divisor is at least 1, so a strong health of 20 or less never divides by zero.
    float s = (float) Mth.clamp((t.getMaxHealth() - 20.0) / Math.max(1.0, strong - 20.0), 0, 1);
    if (t.getBbHeight() > 2.8f || t.getBbWidth() > 1.6f) s = Math.max(s, 0.35f);
    if (ArtsTargets.boss(t)) s = Math.max(s, 0.6f);
    return s;
  }

  /// Hold time in ticks after the catch, plus the configured bonus; 0 when the base hold is non-positive.
  public static int holdTicks(LivingEntity t)
  {
    int base = baseHoldTicks(t);
    return base <= 0 ? 0 : base + Math.max(0, ArtsConfig.i(ArtsConfig.CRIMSON_BONUS_TICKS));
  }

  // Stronger targets are held for less, down to the configured minimum; bosses are scaled further.
  private static int baseHoldTicks(LivingEntity t)
  {
    if (t instanceof Player) return ArtsConfig.i(ArtsConfig.CRIMSON_PLAYER_TICKS);
    int base = ArtsConfig.i(ArtsConfig.CRIMSON_TICKS);
    int min = Math.min(base, ArtsConfig.i(ArtsConfig.CRIMSON_MIN_TICKS));
    // The square root makes even weak targets lose hold quickly: strength 0.25 already moves
    // halfway from the base toward the minimum.
    double ticks = Mth.lerp(Math.sqrt(strength(t)), base, min);
    // A boss hold is scaled by the boss factor but floored at the minimum, capped at 20 ticks.
    if (ArtsTargets.boss(t)) ticks = Math.max(Math.min(min, 20), ticks * ArtsConfig.d(ArtsConfig.CRIMSON_BOSS_FACTOR));
    // At least one tick, so only a player hold configured at zero or less makes holdTicks return
    // 0.
    return Math.max(1, (int) Math.round(ticks));
  }

  /// Throws the whip at the hinted or aimed target, replacing any whip the caster already has out; returns false when there is no target.
  static boolean cast(ServerPlayer p, CastContext ctx)
  {
    double reach = ArtsConfig.d(ArtsConfig.CRIMSON_REACH);
    LivingEntity t = ArtsTargets.hint(p, ctx.targetHint(), reach, HIT_PAD);
    if (t == null) t = ArtsTargets.ray(p, reach, 0.9);
    if (t == null) return false;
    // Any earlier whip of this caster is closed first, so one caster keeps at most one band.
    cancel(p);
    send(p, null, t, ctx.seed(), true);
    Arts.sound(p, ArtsSounds.WHIP_FORM.get(), 1, 0.6f);
    Arts.sound(p, ArtsSounds.BIND_FORM.get(), 0.9f, 0.7f);
    return true;
  }

  /// Starts the whip's flight effect and, for a real cast, registers the band that catches on arrival. A non-null [origin] throws from that point instead of the caster's eyes.
  static void send(ServerPlayer p, Vec3 origin, LivingEntity t, long seed, boolean real)
  {
    Vec3 mid = ArtsTargets.centre(t);
    Vec3 from = origin == null ? p.getEyePosition() : origin;
    int travel = travel(mid.distanceTo(from));
    float strength = strength(t);
    // A non-real send only drives the effect; 14 is the hold shown for it, and no band is
    // registered.
    int hold = real ? holdTicks(t) : 14;
    if (real) BANDS.add(new Bands(p.getUUID(), p.serverLevel(), t.getId(), p.level().getGameTime() + travel, hold, strength, seed));
    // Travel in the low six bits, hold above; bit 30 marks a custom origin.
    int arg = travel | (hold << 6);
    ArtsNet.fx(p, 12, t.getId(), origin == null ? arg : arg | 0x40000000, seed, mid, origin == null ? new Vec3(strength, ArtsTargets.boss(t) ? 1 : 0, real ? 0 : 1) : origin.subtract(mid));
  }

  /// Whether a caught whip holds this entity in its current level.
  public static boolean held(Entity e)
  {
    for (Bands b : BANDS)
      if (b.caught && b.target == e.getId() && b.level == e.level())
        return true;
    return false;
  }

  /// Closes every whip owned by [p] and returns whether anything closed.
  static boolean cancel(ServerPlayer p)
  {
    boolean any = false;
    Iterator<Bands> it = BANDS.iterator();
    while (it.hasNext())
    {
      Bands b = it.next();
      if (b.caster.equals(p.getUUID()))
      {
        // Removed through the iterator before end runs, so end never sees the band still listed.
        it.remove();
        end(p, b, 0);
        any = true;
      }
    }
    return any;
  }

  /// Releases a band; [how] selects the release effect, 1 playing a break sound and 2 marking a whip that never caught.
  private static void end(ServerPlayer p, Bands b, int how)
  {
    Entity e = b.level.getEntity(b.target);
    // Only a caught band has a hold to release.
    if (b.caught && e instanceof LivingEntity le)
    {
      BindingArt.release(le);
      le.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
      le.removeEffect(MobEffects.WEAKNESS);
    }
    Vec3 at = e != null ? ArtsTargets.centre(e) : p.position();
    ArtsNet.fx(p, 13, b.target, how, b.seed, at, null);
    if (e != null) Arts.sound(p, at, how == 1 ? ArtsSounds.SHIELD_BREAK.get() : ArtsSounds.BIND_RELEASE.get(), how == 1 ? 0.9f : 0.8f, how == 1 ? 0.7f : 0.8f);
  }

  /// Refreshes the reeling window of every caught whip [p] owns, when tugging is enabled.
  static void tug(ServerPlayer p)
  {
    if (!ArtsConfig.b(ArtsConfig.CRIMSON_TUG_ENABLED) || !p.isAlive() || p.isSpectator()) return;
    for (Bands b : BANDS)
      if (b.caught && b.caster.equals(p.getUUID()))
        b.tugUntil = b.level.getGameTime() + 6;
  }

  /// One reeling tick: drains mana, pulls the target toward the caster, and lets strong targets heave back.
  private static void reel(ServerPlayer p, Bands b, LivingEntity t, long now)
  {
    // Running out of mana stops the reel until the next tug.
    if (!Mystic.spend(p, (float) (ArtsConfig.d(ArtsConfig.CRIMSON_TUG_DRAIN) / 20d)))
    {
      b.tugUntil = -1;
      return;
    }
    // Horizontal direction from the target toward the caster.
    Vec3 to = new Vec3(p.getX() - t.getX(), 0, p.getZ() - t.getZ());
    double d = to.length();
    // A target almost directly under or over the caster has no usable direction, so no pull
    // happens; the mana is already spent.
    if (d < 1.0E-3) return;
    Vec3 dir = to.scale(1 / d);
    // Strong targets get a periodic roll to heave back instead of being reeled.
    float s = b.strength;
    if (s >= ArtsConfig.d(ArtsConfig.CRIMSON_TUG_STRUGGLE_AT) && now >= b.nextHeave)
    {
      // The next roll comes 14 to 29 ticks later, whether or not this one heaves.
      b.nextHeave = now + 14 + p.getRandom().nextInt(16);
      // The heave chance is (s - 0.2) * 0.6, so a target of strength 0.2 or less never heaves, and
      // one of strength 1 heaves 48 percent of the time.
      if (p.getRandom().nextFloat() < (s - 0.2f) * 0.6f)
      {
        BindingArt.drag(t, dir.scale(-(0.25 + 0.5 * s)));
        // The heave also pulls the caster toward the target, unless riding or flying.
        double k = (0.18 + 0.3 * s) * ArtsConfig.d(ArtsConfig.CRIMSON_TUG_DRAG);
        if (k > 0 && !p.isPassenger() && !p.getAbilities().flying)
        {
          p.setDeltaMovement(p.getDeltaMovement().add(-dir.x * k, p.onGround() ? 0.05 : 0, -dir.z * k));
          // Marks the velocity change so it is sent to the client.
          p.hurtMarked = true;
        }
        Arts.sound(t, ArtsSounds.WHIP_CRACK.get(), 0.6f, 0.55f);
        b.nextTugFx = now + 7;
        ArtsNet.fx(p, 70, b.target, 2, b.seed, ArtsTargets.centre(t), null);
        return;
      }
    }
    // Stop short of the caster by the configured length plus the two half-widths.
    double least = ArtsConfig.d(ArtsConfig.CRIMSON_TUG_MIN_LENGTH) + (t.getBbWidth() + p.getBbWidth()) * 0.5;
    if (d <= least) return;
    // Stronger targets reel more slowly, down to the configured minimum speed, never past the stop distance.
    double speed = Math.max(ArtsConfig.d(ArtsConfig.CRIMSON_TUG_MIN_SPEED), ArtsConfig.d(ArtsConfig.CRIMSON_TUG_SPEED) * Math.pow(1 - Mth.clamp(s, 0, 1), 1.3));
    // Capping at the remaining gap keeps the target from being pulled inside the stop distance.
    speed = Math.min(speed, d - least);
    // A pull under 0.05 blocks per tick is shown as straining rather than reeling.
    int kind = speed < 0.05 ? TUG_STRAIN : TUG_REEL;
    BindingArt.drag(t, dir.scale(speed));
    // Sound and effect are throttled to every seven ticks.
    if (now >= b.nextTugFx)
    {
      b.nextTugFx = now + 7;
      Arts.sound(p, ArtsSounds.WHIP_FORM.get(), 0.45f, kind == TUG_REEL ? 0.8f : 0.6f);
      ArtsNet.fx(p, 70, b.target, kind, b.seed, ArtsTargets.centre(t), null);
    }
  }

  /// Advances every band: drops those whose caster left the level, ends invalid or expired ones, catches on arrival, burns once a second and reels while tugged.
  static void tick(MinecraftServer server)
  {
    if (BANDS.isEmpty()) return;
    double reach = ArtsConfig.d(ArtsConfig.CRIMSON_REACH);
    Iterator<Bands> it = BANDS.iterator();
    while (it.hasNext())
    {
      Bands b = it.next();
      ServerPlayer p = server.getPlayerList().getPlayer(b.caster);
      // A caster who is gone or in another level loses the band silently, with no release effect.
      if (p == null || p.level() != b.level) { it.remove(); continue; }
      long now = b.level.getGameTime();
      Entity e = b.level.getEntity(b.target);
      // When e is null, canHit must be false for e.distanceTo not to throw; later steps cast e to
      // LivingEntity on the same basis.
      boolean ok = p.isAlive()
          && Mystic.ring(p)
          && ArtsTargets.canHit(p, e)
          && e.distanceTo(p) <= reach + 8.0;
      if (!ok)
      {
        it.remove();
        // A caught target still alive breaks free; a whip that never caught misses.
        end(p, b, b.caught ? (e != null && e.isAlive() ? 1 : 0) : 2);
      }
      else if (!b.caught)
      {
        // The band waits in flight until the travel time computed at send has passed.
        if (now < b.catchAt) continue;
        b.caught = true;
        b.until = now + b.hold;
        // The first burn comes a full second after the catch, since the catch already dealt its
        // own damage.
        b.nextBurn = now + 20;
        LivingEntity t = (LivingEntity) e;
        t.hurt(ArtsTargets.magic(p), (float) ArtsConfig.d(ArtsConfig.CRIMSON_DAMAGE));
        // A target killed by the catch hit is released at once without applying a hold.
        if (!t.isAlive()) { it.remove(); end(p, b, 0); continue; }
        BindingArt.hold(p, t, b.hold, false);
        // Weakens the target for the length of the hold.
        t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, b.hold, 1, false, false, false), p);
        Arts.sound(t, ArtsSounds.BIND_LOCK.get(), 1, 0.7f);
        Arts.sound(t, ArtsSounds.WHIP_HIT.get(), 1, 0.7f);
      }
      else if (now >= b.until)
      {
        it.remove();
        // Only targets with strength above 0.05 show the break effect when the hold runs out.
        end(p, b, b.strength > 0.05f ? 1 : 0);
      }
      else
      {
        LivingEntity t = (LivingEntity) e;
        if (now >= b.nextBurn)
        {
          b.nextBurn = now + 20;
          float burn = (float) ArtsConfig.d(ArtsConfig.CRIMSON_BURN);
          if (burn > 0) t.hurt(ArtsTargets.magic(p), burn);
        }
        // Reeling only happens while the last tug is within its window; reel itself can end that
        // window early.
        if (now <= b.tugUntil && t.isAlive()) reel(p, b, t, now);
      }
    }
  }
}
