/*
 * Maps the Ascended Ultron's numeric animation ids to clip names and playback times, and draws
 * glow halos. The same id is fed to clip and clipTime, so an id's clip and its timing rule must be
 * kept in step. Halos are drawn straight into the given buffer, or handed to the late glow pass as
 * a pose snapshot plus a draw callback.
 */
package com.melmelix.ultron.ascended.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LateGlow;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class AscBody {

  private AscBody() {}

  static final ResourceLocation HALO =
      MelmeLixMod.id("textures/misc/soft_glow.png");

  /** The animation clip name for an animation id; anything unlisted hovers. */
  static String clip(int anim) {
    return switch (anim) {
      // Ids 2 and 26 share this case: 26 gives asc_dive and 2 gives asc_glide.
      case 2, 26 -> anim == 26 ? "asc_dive" : "asc_glide";
      case 3 -> "asc_drift_l";
      case 4 -> "asc_drift_r";
      case 5 -> "asc_stagger";
      case 6 -> "asc_flinch";
      case 7 -> "asc_behold";
      case 10 -> "asc_lance_wind";
      case 11 -> "asc_lance";
      case 12 -> "asc_tk_raise";
      case 13 -> "asc_tk_hold";
      case 14 -> "asc_tk_throw";
      case 15 -> "asc_split";
      case 16 -> "asc_vision";
      case 17 -> "asc_phase";
      case 18 -> "asc_strike_wind";
      case 19 -> "asc_strike_a";
      case 20 -> "asc_strike_b";
      case 21 -> "asc_strike_c";
      case 22 -> "asc_well";
      // Several clips are shared by two ids, here and below: 23/52, 24/53, 30/36 and 51/54.
      case 23, 52 -> "asc_pulse_wind";
      case 24, 53 -> "asc_pulse";
      case 25 -> "asc_dive_wind";
      case 27 -> "asc_land";
      case 30, 36 -> "asc_drain";
      case 31 -> "asc_compress";
      case 32 -> "asc_release";
      case 33 -> "asc_awakened";
      case 34 -> "asc_aware";
      case 35 -> "asc_seized";
      case 40 -> "asc_crown";
      case 41 -> "asc_rings";
      case 42 -> "asc_omega_wind";
      case 43 -> "asc_omega";
      case 44 -> "asc_meteor_lift";
      case 45 -> "asc_meteor_throw";
      case 46 -> "asc_blade_wind";
      case 47 -> "asc_blade_1";
      case 48 -> "asc_blade_2";
      case 49 -> "asc_blade_3";
      case 50 -> "asc_kneel";
      case 51, 54 -> "asc_fall";
      case 60 -> "asc_clash_wind";
      case 61 -> "asc_clash_lock";
      case 62 -> "asc_clash_beam";
      case 63 -> "asc_clash_rush";
      case 64 -> "asc_clash_win";
      case 65 -> "asc_clash_reel";
      case 66 -> "asc_clash_surge";
      case 67 -> "asc_clash_slip";
      default -> "asc_hover";
    };
  }

  /** The clip's playback time: some animations are clamped, slowed or held far past their end. */
  static float clipTime(int anim, float t) {
    return switch (anim) {
      // Id 54 shares asc_fall with 51 but is always sampled at 10,000, so it shows the clip's end
      // pose, while 51 plays normally.
      case 54 -> 10_000f;
      case 18 -> 1.0f * t;
      // For id 10 at t = 30 this returns 24, so the wind-up stops advancing at 24.
      case 10 -> Math.min(t, 24f);
      // For id 36 at t = 40 this returns 20, so it plays asc_drain at half the speed that id 30
      // does.
      case 36 -> 0.5f * t;
      default -> t;
    };
  }

  /**
   * A full-bright, camera-facing glow quad at a point; drawn in the late glow pass when that is deferring.
   */
  static void halo(PoseStack ps, MultiBufferSource buf, Quaternionf cam, Vec3 at, float s, float r, float g, float b, float a) {
    // Nearly invisible or nearly zero-size halos return before the pose stack is touched.
    if (a <= 0.01f || s <= 0.01f) return;
    // Alpha is capped at 1 and multiplied into the colour: a = 0.5 with r = 1 gives rgba {0.5, …,
    // 0.5}.
    float k = Math.min(1.0f, a);
    float[] rgba = {r * k, g * k, b * k, k};
    ps.pushPose();
    ps.translate(at.x, at.y, at.z);
    // Rotating by the camera quaternion after the translate makes the quad face the viewer at that
    // point.
    ps.mulPose(cam);
    if (LateGlow.deferring()) {
      LateGlow.defer(
          ps.last(),
          (pose, out) ->
              FxDraw.quad(out.getBuffer(RenderType.eyes(HALO)), pose.last(), s, rgba, 15728880));
    } else {
      FxDraw.quad(buf.getBuffer(RenderType.eyes(HALO)), ps.last(), s, rgba, 15728880);
    }
    // Runs on both branches, so the stack is balanced whether the quad was drawn now or deferred.
    ps.popPose();
  }
}
