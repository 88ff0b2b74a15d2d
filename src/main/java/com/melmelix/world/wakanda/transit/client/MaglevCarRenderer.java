package com.melmelix.world.wakanda.transit.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.world.wakanda.transit.MaglevCarEntity;
import com.melmelix.world.wakanda.transit.MaglevMesh;
import com.melmelix.world.wakanda.transit.Route;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws a maglev car. When the car is placed on its route, it is posed from the
 * route clock; the lead car also draws the motion pulses along the track.
 */
public class MaglevCarRenderer extends EntityRenderer<MaglevCarEntity> {

  public static final ResourceLocation TEX =
      MelmeLixMod.id("textures/entity/wakanda/maglev_car.png");
  public static final ResourceLocation GLOW =
      MelmeLixMod.id("textures/entity/wakanda/maglev_car_glow.png");

  public MaglevCarRenderer(EntityRendererProvider.Context ctx) {
    super(ctx);
    this.shadowRadius = 0f;
  }

  private static void emit(PoseStack.Pose pose, VertexConsumer vc, MaglevMesh.Quad q, int light) {
    for (int k = 0; k < 4; k++) {
      // Mesh positions are in sixteenths of a block, and UVs are in pixels of a 256-wide texture.
      vc.addVertex(pose, q.p()[k * 3] / 16f, q.p()[k * 3 + 1] / 16f, q.p()[k * 3 + 2] / 16f)
          .setColor(0xFFFFFFFF)
          .setUv(q.uv()[k * 2] / 256f, q.uv()[k * 2 + 1] / 256f)
          .setOverlay(OverlayTexture.NO_OVERLAY)
          .setLight(light)
          .setNormal(pose, q.nx(), q.ny(), q.nz());
    }
  }

  @Override
  public void render(MaglevCarEntity e, float entityYaw, float pt,
      PoseStack pose, MultiBufferSource buffers, int packedLight) {
    Route r = e.route();
    double yaw = Mth.rotLerp(pt, e.yRotO, e.getYRot());
    double pitch = -Mth.lerp(pt, e.xRotO, e.getXRot());
    float doorsOpen = 0f;
    Route.State state = null;

    // The pose is derived every frame from the route clock rather than from the
    // entity's interpolated physics position.
    pose.pushPose();
    if (r != null && e.placed) {
      double t = e.clock(pt);
      state = r.state(t, e.train());
      double[] p = e.placeAt(r, t);
      /* Shift to the route position only while it is within 8 blocks of the
       * interpolated entity position. */
      double lx = Mth.lerp(pt, e.xo, e.getX());
      double ly = Mth.lerp(pt, e.yo, e.getY());
      double lz = Mth.lerp(pt, e.zo, e.getZ());
      double dx = p[0] - lx, dy = p[1] - ly, dz = p[2] - lz;
      // The offset is 64 because that is 8 squared. If the route position is farther away, the car
      // is drawn at its entity position instead, but yaw and pitch still come from the route.
      if (dx * dx + dy * dy + dz * dz < 64.0) {
        pose.translate(dx, dy, dz);
      }
      yaw = p[3];
      pitch = p[4];
      doorsOpen = (float) state.doors;
      // The lead car draws the motion pulses.
      if (e.car() == 0) {
        // Pulses are drawn before the car rotation is applied, so they stay aligned to the world
        // rather than to the car body.
        pulses(e, r, state, t, p, pose, buffers);
      }
    }

    pose.mulPose(Axis.YP.rotationDegrees((float) -yaw));
    pose.mulPose(Axis.XP.rotationDegrees((float) -pitch));

    // When there is no route, the car is treated as the middle car of a 3-car train. The first
    // flag marks the lead car and the second marks the tail car.
    int cars = r == null ? 3 : r.cars;
    List<MaglevMesh.Quad> mesh = MaglevMesh.mesh(e.car() == 0, e.car() == cars - 1);
    List<MaglevMesh.Quad> doors = MaglevMesh.doors(doorsOpen);

    PoseStack.Pose last = pose.last();
    VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(TEX));
    for (MaglevMesh.Quad q : mesh) emit(last, vc, q, packedLight);
    for (MaglevMesh.Quad q : doors) emit(last, vc, q, packedLight);

    /* Self-lit glow pass over the body and doors at full brightness. */
    VertexConsumer g = buffers.getBuffer(RenderType.eyes(GLOW));
    for (MaglevMesh.Quad q : mesh) emit(last, g, q, LightTexture.FULL_BRIGHT);
    for (MaglevMesh.Quad q : doors) emit(last, g, q, LightTexture.FULL_BRIGHT);

    // The pose is popped before super.render so that the base renderer draws with the unrotated
    // entity pose.
    pose.popPose();

    super.render(e, entityYaw, pt, pose, buffers, packedLight);
  }

  private static final ResourceLocation PULSE =
      MelmeLixMod.id("textures/misc/soft_glow.png");

  /** Soft glow blobs sliding along the track under the consist, fading out behind
   *  it. Spaced from the route clock so every viewer sees the same pulses. */
  private void pulses(MaglevCarEntity e, Route r, Route.State st, double t,
                      double[] origin, PoseStack pose, MultiBufferSource buffers) {
    // Pulse strength is speed normalised to 1.5 and capped at 1. Below 0.04 (|v| under 0.06) no
    // pulses are drawn.
    double sp = Math.min(1.0, Math.abs(st.v) / 1.5);
    if (sp < 0.04) return;
    int dir = st.v >= 0 ? 1 : -1;
    // This is roughly the train's length. For example, 3 cars give 2 × 0.5 × 10.6 + 6 = 16.6.
    double len = (r.cars - 1) * 0.5 * 10.6 + 6.0;
    double spacing = 5.0, speed = 0.6, disperse = 60.0;
    // The phase cycles from 0 to 5 as the clock advances, so the pulses slide at 0.6 units per
    // clock unit and wrap every spacing.
    double phase = (t * speed) % spacing;

    VertexConsumer vc = buffers.getBuffer(RenderType.eyes(PULSE));
    PoseStack.Pose last = pose.last();
    /* Low-performance mode draws half as many pulses. */
    int step = LowPerf.on() ? 10 : 5;
    for (double o = -disperse; o <= len; o += step) {
      double rel = o + phase * dir;        // world-stable, rider-independent
      double s = st.s + rel * dir;
      // Pulses that would fall off either end of the route are skipped.
      if (s < 0 || s > r.length()) continue;
      // Brightness falls linearly to zero over 60 blocks once a pulse is more than half the train
      // length behind. Pulses within 4 of the front end are dimmed to 40%.
      double behind = Math.max(0, -rel - len * 0.5);   // fade out behind the car
      double a = sp * Math.max(0, 1.0 - behind / disperse) * (rel > len - 4 ? 0.4 : 1.0);
      if (a < 0.03) continue;
      double[] p = r.place(s, st.dir);
      double[] tg = r.tangent(s);
      // Positions are made relative to the car's route position, which is where the pose origin
      // sits. The 0.37 lift keeps the quad just above the track.
      float cx = (float) (p[0] - origin[0]), cy = (float) (p[1] - origin[1] + 0.35 + 0.02);
      float cz = (float) (p[2] - origin[2]);
      // tg[0] and tg[1] are treated as the x and z of the track direction. Each quad is 2.6 long
      // along the track and 1.2 wide across it.
      float ax = (float) tg[0] * 1.3f, az = (float) tg[1] * 1.3f;
      float wx = (float) -tg[1] * 0.6f, wz = (float) tg[0] * 0.6f;
      // Cyan tint scaled by the pulse intensity.
      int cr = (int) (a * 70), cg = (int) (a * 240), cb = (int) (a * 240);
      float[][] c = {
          {cx - ax - wx, cz - az - wz}, {cx - ax + wx, cz - az + wz},
          {cx + ax + wx, cz + az + wz}, {cx + ax - wx, cz + az - wz}};
      float[][] uv = {{0,0},{0,1},{1,1},{1,0}};
      for (int k = 0; k < 4; k++) {
        vc.addVertex(last, c[k][0], cy, c[k][1]).setColor(cr, cg, cb, 255)
            .setUv(uv[k][0], uv[k][1]).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT).setNormal(last, 0f, 1f, 0f);
      }
    }
  }

  @Override
  public ResourceLocation getTextureLocation(MaglevCarEntity e) {
    return TEX;
  }
}
