package com.melmelix.kolkata.client;

import com.melmelix.asgard.trial.fx.client.FxPass;
import com.melmelix.client.ShaderCompat;
import com.melmelix.gamma.client.BruteBone;
import com.melmelix.gamma.client.GammaBruteModel;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.PerilNetwork;
import com.melmelix.kolkata.WallArm;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;

/**
 * Client renderer for the wall arm: the brute model's right arm, reaching out of
 * a hole along its aim, posed from the synced arm state and its age in ticks.
 * The extension, the hand's closing and the retract tick come from {@link WallArm},
 * so every client shows the same motion. Drawn in its own FX pass after entities.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class WallArmClient {
  private WallArmClient() {}

  private static final int FULL_BRIGHT = 0x00F000F0;
  private static final Map<Integer, PerilNetwork.Arm> ARMS = new HashMap<>();
  private static GammaBruteModel model;

  /**
   * Arms are keyed by id, so each update replaces the previous state. A gone arm is removed.
   */
  public static void set(PerilNetwork.Arm arm) {
    if (arm.gone()) ARMS.remove(arm.id());
    else ARMS.put(arm.id(), arm);
  }

  @SubscribeEvent
  public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
    // Clearing the map on logout keeps arms from a past session out of the next world.
    ARMS.clear();
  }

  @SubscribeEvent
  public static void onStage(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ARMS.isEmpty()) return;
    if (ShaderCompat.shadowPass()) return; // skip the shader shadow pass
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null || !Kolkata.isLevel(mc.level)) {
      ARMS.clear();
      return;
    }
    float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
    float now = mc.level.getGameTime() + pt;
    // drop arms older than 600 ticks
    ARMS.values().removeIf(a -> now - a.start() > 600f);
    // The model is baked once, lazily, on first use at render time.
    if (model == null) model = GammaBruteModel.bake();
    Vec3 cam = event.getCamera().getPosition();
    PoseStack pose = FxPass.begin(event);
    MultiBufferSource.BufferSource buffers = FxPass.buffers();
    try {
      for (PerilNetwork.Arm a : ARMS.values()) draw(mc, pose, buffers, a, mc.level.getGameTime() - a.start() + pt, cam);
    } finally {
      FxPass.end();
      model.resetPose(); // leave the shared model at rest
    }
  }

  private static void draw(
      Minecraft mc, PoseStack pose, MultiBufferSource buffers, PerilNetwork.Arm a, float t, Vec3 cam) {
    boolean caught = a.victim() >= 0 && a.caughtT() >= 0;
    float e = WallArm.extension(t, caught, a.caughtT());
    // An arm that has not extended yet, or has fully retracted, draws nothing.
    if (e <= 1e-3f) return;
    float grip = WallArm.closing(t, caught, a.caughtT());
    Vec3 dir = new Vec3(a.ax(), a.ay(), a.az());
    // A zero aim falls back to +Z so normalize does not produce NaN.
    dir = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
    // A side/up basis around the aim, for the sway below.
    Vec3 side =
        dir.cross(Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0))
            .normalize();
    Vec3 up = side.cross(dir).normalize();
    // From tick 36 until the retract the aim sways, fading in over 4 ticks.
    int retractStart = WallArm.retractAt(caught, a.caughtT());
    if (t >= 36f && t < retractStart) {
      // Ramps from 0 at tick 36 to 1 at tick 40.
      float live = Mth.clamp((t - 36f) / 4f, 0f, 1f);
      if (caught) {
        // holding a victim: a small, fast tremor at two rates
        float phase = (Mth.sin(t * 2.6f) * 0.05f + Mth.sin(t * 4.1f) * 0.03f) * live;
        dir = dir.add(side.scale(phase)).add(up.scale(phase * 0.7)).normalize();
      } else {
        // searching: a slower, wider sweep on both axes
        dir = dir.add(side.scale(0.09 * Mth.sin(t * 0.45f) * live))
              .add(up.scale(0.06 * Mth.cos(t * 0.33f) * live))
              .normalize();
      }
    }
    Vec3 hole = new Vec3(a.x(), a.y(), a.z());
    // The pivot slides along the aim from -3.446 (retracted) to -3.446 + 2.9 (fully out).
    double along = -3.446f + e * 2.9;
    Vec3 piv = hole.add(dir.scale(along));
    // The arm is lit by the block 0.8 along the aim from the hole, so it takes light from in front
    // of the hole rather than from inside the wall.
    int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(hole.add(dir.scale(0.8))));
    // Bones are reset before the += offsets so the bend does not build up across arms and frames.
    model.resetPose();
    // Only the shoulder bone and its children are drawn, placed by the pose stack.
    ModelPart shoulder = model.bone(BruteBone.RIGHT_SHOULDER);
    // The shoulder is zeroed so that only the pose stack places it.
    shoulder.x = 0;
    shoulder.y = 0;
    shoulder.z = 0;
    shoulder.xRot = 0;
    shoulder.yRot = 0;
    shoulder.zRot = 0;
    model.bone(BruteBone.RIGHT_FOREARM).xRot += 0.35f; // slight elbow bend
    float fingerX = Mth.lerp(grip, -0.55f, 1.45f);// fingers from spread to closed
    float thumbX = Mth.lerp(grip, -0.5f, 0.7f);// thumb from open to closed
    model.bone(BruteBone.RIGHT_FINGERS).xRot += fingerX;
    model.bone(BruteBone.RIGHT_THUMB).xRot += thumbX;
    // Turn the arm's rest direction onto the aim.
    pose.pushPose();
    pose.translate(piv.x - cam.x, piv.y - cam.y, piv.z - cam.z);
    // The constant vector is the arm's rest direction in model space. It is turned onto the aim.
    pose.mulPose(new Quaternionf().rotationTo(0.216f, -0.9667f, -0.1373f, (float) dir.x, (float) dir.y, (float) dir.z));
    // model space is flipped on X and Y
    pose.scale(-1f, -1f, 1f);
    shoulder.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(GammaBruteModel.TEXTURE)), light, OverlayTexture.NO_OVERLAY, -1);
    // glow layer, full bright
    shoulder.render(pose, buffers.getBuffer(RenderType.eyes(GammaBruteModel.GLOW)), FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFB0B0B0);
    pose.popPose();
  }
}
