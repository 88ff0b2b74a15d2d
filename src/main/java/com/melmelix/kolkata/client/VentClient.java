package com.melmelix.kolkata.client;

import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.plan.VentPlan;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Pose;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Client-side vent crawl.
 *
 * <ul>
 *   <li><b>Crawl</b>: while the local player is inside a vent, the pose is forced to
 *       {@link net.minecraft.world.entity.Pose#SWIMMING}.
 *   <li><b>Sprint</b>: with the sprint key held and moving forward, the movement input is
 *       scaled up in {@link MovementInputUpdateEvent}, capped at 0.98.
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class VentClient {
  private VentClient() {}

  // Forward input multiplier while sprinting in a vent.
  static final float SPRINT_CRAWL = 2.2f;

  // ───────────────────────── Helpers ─────────────────────────

  /** Whether the player is inside a vent in the Kolkata level. */
  static boolean inVent(LocalPlayer p) {
    return p != null && !p.isSpectator() && VentPlan.inVent(p.getX(), p.getY(), p.getZ())
        && Kolkata.isLevel(p.level());
  }

  // ───────────────────────── Tick (pose lock) ─────────────────────────

  /** Force {@link net.minecraft.world.entity.Pose#SWIMMING} while the local player is in a vent. */
  @SubscribeEvent
  public static void onPlayerTick(PlayerTickEvent.Post event) {
    // Only the local player, and not other players ticking on the client, has its pose locked.
    if (!(event.getEntity() instanceof LocalPlayer p) || p != Minecraft.getInstance().player) return;
    if (!inVent(p)) return;
    // The pose is set each tick because vanilla pose logic would otherwise stand the player up
    // again.
    if (p.getPose() != Pose.SWIMMING) p.setPose(Pose.SWIMMING);
  }

  // ───────────────────────── Input (sprint speedup) ─────────────────────────

  /**
   * Speed up crawling while the sprint key is held: forward input is multiplied by
   * {@link #SPRINT_CRAWL} and strafe input by 1.4, both capped at ±0.98.
   */
  @SubscribeEvent
  public static void onInput(MovementInputUpdateEvent event) {
    Minecraft mc = Minecraft.getInstance();
    if (!(event.getEntity() instanceof LocalPlayer p) || p != mc.player) return;
    if (!inVent(p)) return;
    Input in = event.getInput();
    // Only with the sprint key held and forward movement.
    if (!mc.options.keySprint.isDown() || in.forwardImpulse <= 0f) return;
    // The 0.98 cap keeps the forward input within normal range. For example, 0.3 becomes 0.66,
    // while 1.0 would give 2.2 and is capped.
    in.forwardImpulse = Math.min(0.98f, in.forwardImpulse * SPRINT_CRAWL);
    // Strafe is boosted less and clamped on both sides, since it can be negative.
    in.leftImpulse = Math.max(-0.98f, Math.min(0.98f, in.leftImpulse * 1.4f));
  }
}
