/*
 * Keeps a per-pilot overdrive meter on the server and mirrors it to clients. build() fills
 * pressure from combat amounts, capped per tick. Once pressure reaches 0.6, press() starts a timed
 * overdrive that drains pressure to zero and offers one finisher through consumeFinisher(). tick()
 * either advances that countdown or slowly bleeds idle pressure. sync() throttles packets carrying
 * pressure, status flags and remaining ticks, while client code reads the received copy from
 * CLIENT.
 */
package com.melmelix.ironman.hulkbuster;

import com.melmelix.ironman.hulkbuster.moves.HbFeel;
import com.melmelix.ironman.hulkbuster.moves.HbGrapple;
import com.melmelix.ironman.hulkbuster.moves.HbGuard;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterCombat;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterMoveFx;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class HbOverdrive {
   public static final float HIT_LIGHT = 0.03F;
   public static final float HIT_HEAVY = 0.06F;
   public static final float HIT_FINISHER = 0.1F;
   public static final float TAKEN = 0.02F;
   public static final float GUARDED = 0.05F;
   public static final float THRESHOLD = 0.6F;
   public static final int MIN_TICKS = 160;
   public static final int MAX_TICKS = 300;
   public static final int BLEED_AFTER = 240;
   public static final float BLEED = 0.0025F;
   public static final float KNOCK = 1.4F;
   /**
    * Server state keyed by player UUID; entries are created only through state(), so the read-only
    * queries and tick() never add one, and only clear() removes them.
    */
   private static final Map<UUID, HbOverdrive.State> STATES = new HashMap<>();
   // Client-side copy keyed by entity id: [0] = pressure, [1] = flag bits
   public static final Map<Integer, float[]> CLIENT = new ConcurrentHashMap<>();

   private HbOverdrive() {
   }

   private static HbOverdrive.State state(ServerPlayer p) {
      return STATES.computeIfAbsent(p.getUUID(), k -> new HbOverdrive.State());
   }

   /**
    * Client side reads the synced copy by entity id, server side reads STATES; a missing entry
    * yields 0.
    */
   public static float pressure(Player p) {
      if (p == null) {
         return 0.0F;
      } else if (p.level().isClientSide) {
         float[] c = CLIENT.get(p.getId());
         return c == null ? 0.0F : c[0];
      } else {
         HbOverdrive.State s = STATES.get(p.getUUID());
         return s == null ? 0.0F : s.pressure;
      }
   }

   /**
    * On the client, the active flag is bit 1 of the synced flags; on the server it is a running
    * countdown.
    */
   public static boolean active(Player p) {
      if (p == null) {
         return false;
      } else if (p.level().isClientSide) {
         float[] c = CLIENT.get(p.getId());
         return c != null && ((int)c[1] & 1) != 0;
      } else {
         HbOverdrive.State s = STATES.get(p.getUUID());
         return s != null && s.left > 0;
      }
   }

   public static float knock(Player p) {
      return active(p) ? 1.4F : 1.0F;
   }

   /**
    * Ignores non-positive amounts and non-pilots. lastBuild is stamped even while overdrive runs,
    * which delays idle bleed, but pressure only grows while overdrive is off.
    */
   public static void build(ServerPlayer p, float amount) {
      if (!(amount <= 0.0F) && HulkbusterPilot.piloting(p)) {
         HbOverdrive.State s = state(p);
         s.lastBuild = p.tickCount;
         if (s.left <= 0) {
            if (s.buildTick != p.tickCount) {
               s.buildTick = p.tickCount;
               s.buildSum = 0.0F;
            }

            // At most 0.1 pressure can be gained within a single tick
            amount = Math.min(amount, Math.max(0.0F, 0.1F - s.buildSum));
            s.buildSum += amount;
            // The ready cue plays only on the call that first lifts pressure across the threshold,
            // not on later gains above it.
            boolean was = s.pressure >= 0.6F;
            s.pressure = Math.min(1.0F, s.pressure + amount);
            if (!was && s.pressure >= 0.6F) {
               ServerLevel level = p.serverLevel();
               HulkbusterMoveFx.sound(
                  level, p.position().add(0.0, 3.6, 0.0), HulkbusterSounds.Cue.LEAP_READY, 0.8F
               );
               HbFeel.cue(level, p.position().add(0.0, 3.4, 0.0), 15, 0.9F, 1.0F);
               HulkbusterMoveFx.fx(level, 28, p.position().add(0.0, 4.0, 0.0), new Vec3(0.0, 1.0, 0.0), 0.7F);
            }
         }
      }
   }

   public static void addPressure(ServerPlayer p, float amount) {
      build(p, amount);
   }

   /**
    * The finisher is offered only during overdrive and only until it is consumed.
    */
   public static boolean finisherReady(ServerPlayer p) {
      HbOverdrive.State s = STATES.get(p.getUUID());
      return s != null && s.left > 0 && s.finisher;
   }

   /**
    * Spends the one finisher per overdrive, plays its effects and forces a sync so flag bit 2
    * clears at once.
    */
   public static boolean consumeFinisher(ServerPlayer p) {
      HbOverdrive.State s = STATES.get(p.getUUID());
      if (s != null && s.left > 0 && s.finisher) {
         s.finisher = false;
         ServerLevel level = p.serverLevel();
         Vec3 at = p.position().add(0.0, 3.2, 0.0);
         HbFeel.cue(level, at, 16, 1.2F, 1.0F);
         HbFeel.hitStop(p, at, 6, 1.0F);
         HulkbusterMoveFx.fx(level, 23, at, HulkbusterMoveFx.ORANGE, 5.0F);
         HulkbusterMoveFx.fx(level, 65, p.position(), new Vec3((double)p.getYRot(), 1.0, 0.0), 1.6F);
         sync(p, true);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns true when overdrive starts or is vented. A press during the first 20 ticks of a run
    * is ignored.
    */
   public static boolean press(ServerPlayer p) {
      HbOverdrive.State s = state(p);
      ServerLevel level = p.serverLevel();
      Vec3 chest = p.position().add(0.0, 3.3, 0.0);
      if (s.left > 0) {
         if (s.total - s.left < 20) {
            return false;
         } else {
            // Capping at 0.55 keeps the leftover below the 0.6 threshold, so an immediate
            // re-engage is impossible.
            s.pressure = Math.min(0.55F, s.pressure * 0.2F);
            end(p, s, true);
            return true;
         }
      } else if (s.pressure < 0.6F) {
         // Shows current pressure and the threshold as whole percentages, e.g. 0.42 gives 42 and
         // 60.
         p.displayClientMessage(
            Component.translatable(
                  "message.melmelix.hulkbuster.overdrive_low",
                  new Object[]{Math.round(s.pressure * 100.0F), Math.round(60.000004F)}
               )
               .withStyle(ChatFormatting.GRAY),
            true
         );
         HulkbusterMoveFx.sound(level, chest, HulkbusterSounds.Cue.DECOMPRESS, 0.3F);
         return false;
      } else {
         // Duration scales from MIN_TICKS at the threshold to MAX_TICKS at full pressure
         float k = (s.pressure - THRESHOLD) / 0.39999998F;
         s.total = s.left = Math.round(MIN_TICKS + 140.0F * k);
         // start is the pressure at engage; tick() drains start/total per tick so the meter
         // empties as the timer runs out.
         s.start = s.pressure;
         s.finisher = true;
         // The engage animation is skipped while another move, a hold or a guard is in progress;
         // the timer and effects start regardless.
         if (!HulkbusterCombat.busy(p)
            && !HbGrapple.holding(p)
            && !HbGuard.guarding(p)) {
            HulkbusterMoves.action(p, HulkbusterAction.OVERDRIVE_ENGAGE, 1.0F);
         }

         HbFeel.cue(level, chest, 13, 1.3F, 1.0F);
         HulkbusterMoveFx.sound(level, chest, HulkbusterSounds.Cue.ACTUATOR_CHARGE, 1.0F);
         HulkbusterMoveFx.fx(level, 65, p.position(), new Vec3((double)p.getYRot(), 1.0, 0.0), 2.0F);
         HulkbusterMoveFx.fx(level, 23, chest, HulkbusterMoveFx.ORANGE, 4.0F);
         HulkbusterMoveFx.fx(level, 29, chest, new Vec3(20.0, 12.0, 0.0), 0.5F);
         HbFeel.hitStop(p, chest, 3, 0.6F);
         sync(p, true);
         return true;
      }
   }

   /**
    * Leaves pressure untouched, so each caller sets it beforehand: press() to the vented
    * remainder, tick() to zero.
    */
   private static void end(ServerPlayer p, HbOverdrive.State s, boolean vented) {
      s.left = 0;
      s.total = 0;
      s.finisher = false;
      ServerLevel level = p.serverLevel();
      Vec3 chest = p.position().add(0.0, 3.3, 0.0);
      HbFeel.cue(level, chest, 14, 1.0F, vented ? 1.1F : 1.0F);
      HulkbusterMoveFx.fx(level, 65, p.position(), new Vec3((double)p.getYRot(), 0.0, 0.0), 1.2F);
      sync(p, true);
   }

   static void tick(ServerPlayer p) {
      HbOverdrive.State s = STATES.get(p.getUUID());
      if (s != null) {
         if (s.left > 0) {
            s.left--;
            // Example: start 0.8 over 230 ticks drains about 0.0035 per tick. Math.max guards
            // against a zero total.
            s.pressure = Math.max(0.0F, s.pressure - s.start / Math.max(1, s.total));
            // A warning cue plays 40 ticks before the run ends.
            if (s.left == 40) {
               HbFeel.cue(p.serverLevel(), p.position().add(0.0, 3.3, 0.0), 15, 0.7F, 0.7F);
            }

            if (s.left <= 0) {
               // Forcing zero removes any float residue left by the per-tick subtraction.
               s.pressure = 0.0F;
               end(p, s, false);
            }
         } else if (s.pressure > 0.0F && p.tickCount - s.lastBuild > 240) {
            // Idle bleed starts 240 ticks after the last build; at 0.0025 per tick, a full meter
            // takes 400 ticks to empty.
            s.pressure = Math.max(0.0F, s.pressure - 0.0025F);
         }

         sync(p, false);
      }
   }

   /**
    * Uses state(), so syncing creates an entry when none exists. Unforced sends happen on a flag
    * change, a pressure move of at least 0.015, 20 ticks of silence, or any tick during a clash.
    */
   public static void sync(ServerPlayer p, boolean force) {
      HbOverdrive.State s = state(p);
      int flags = flags(p, s);
      if (force
         || flags != s.sentFlags
         || Math.abs(s.pressure - s.sent) >= 0.015F
         || p.tickCount - s.lastSync >= 20
         || HbGrapple.clashing(p)) {
         // Unforced sends are limited to one every 2 ticks, even during a clash.
         if (force || p.tickCount - s.lastSync >= 2) {
            s.sent = s.pressure;
            s.sentFlags = flags;
            s.lastSync = p.tickCount;
            HbControlNet.sendPressure(p, s.pressure, flags, s.left, HbGrapple.clashProgress(p));
         }
      }
   }

   // Bits: 1 active, 2 finisher ready, 4 guarding, 8 clashing, 16 holding, 32 parry open
   private static int flags(ServerPlayer p, HbOverdrive.State s) {
      // The finisher bit is masked by the active check, so a stale finisher value never reaches
      // the client.
      return (s.left > 0 ? 1 : 0)
         | (s.left > 0 && s.finisher ? 2 : 0)
         | (HbGuard.guarding(p) ? 4 : 0)
         | (HbGrapple.clashing(p) ? 8 : 0)
         | (HbGrapple.holding(p) ? 16 : 0)
         | (HbGuard.parryOpen(p) ? 32 : 0);
   }

   /**
    * A zeroing packet goes out only if the removed state had something for the client to reset.
    */
   static void clear(ServerPlayer p) {
      HbOverdrive.State s = STATES.remove(p.getUUID());
      if (s != null && (s.left > 0 || s.pressure > 0.0F)) {
         HbControlNet.sendPressure(p, 0.0F, 0, 0, 0.5F);
      }
   }

   /**
    * Sends a one-off snapshot to another player without touching the pilot's sent values, so the
    * pilot's own throttling is unaffected.
    */
   static void sendTo(ServerPlayer watcher, ServerPlayer pilot) {
      HbOverdrive.State s = STATES.get(pilot.getUUID());
      if (s != null) {
         PacketDistributor.sendToPlayer(
            watcher, new HbControlNet.PressurePayload(pilot.getId(), s.pressure, flags(pilot, s), s.left, 0.5F), new CustomPacketPayload[0]
         );
      }
   }

   private static final class State {
      /**
       * Ranges from 0 to 1.
       */
      float pressure;
      float start;
      /**
       * Ticks remaining in overdrive and the run's full length; both are zero when inactive.
       */
      int left;
      int total;
      /**
       * buildSum accumulates gains made on tick buildTick, to enforce the per-tick cap.
       */
      int buildTick;
      float buildSum;
      boolean finisher;
      int lastBuild;
      /**
       * These initial values can never match real data, so the first unforced sync always sends.
       */
      int lastSync = -100;
      float sent = -1.0F;
      int sentFlags = -1;
   }
}
