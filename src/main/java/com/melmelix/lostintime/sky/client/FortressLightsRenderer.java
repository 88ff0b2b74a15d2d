package com.melmelix.lostintime.sky.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.sets.hydra.plan.FortressLights;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws the fortress searchlights: additive translucent cones from each tower down to a soft pool
 * on the ground, all in one mesh.
 *
 * <p>Pool centers ease toward the positions given by {@link FortressLights#spot}. In alarm (state
 * 2) every light converges on the player instead and the tint shifts to red.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class FortressLightsRenderer {

  private FortressLightsRenderer() {}

  /** Light state: 0 = off, above 0 = on, 2 = alarm. */
  private static int state;

  /** Current (eased) pool centers relative to the fortress origin. */
  private static final double[][] CUR = new double[FortressLights.count()][2];

  /** 0..1 blend toward the alarm red tint. */
  private static float red;

  /** Overall visibility envelope. */
  private static float fade;

  /** World tick of the last frame drawn; reset when not drawing so pools snap on re-entry. */
  private static long lastFrameTick = Long.MIN_VALUE;

  public static void state(int s) {
    state = s;
  }

  @SubscribeEvent
  public static void onStage(RenderLevelStageEvent event) {
    Minecraft mc = Minecraft.getInstance();
    if (event.getStage() != LateGlow.stage() || mc.level == null || mc.player == null) return;
    // Never during the shader shadow pass.
    if (ShaderCompat.shadowPass()) return;
    Vec3 cam = event.getCamera().getPosition();
    int slot = FlashbackLayout.slotAt((int) Math.floor(cam.z));
    boolean here =
        Flashback.isLevel(mc.level)
            && slot >= 0
            && FlashbackLayout.areaAt((int) Math.floor(cam.x), (int) Math.floor(cam.z))
                == FlashbackLayout.Area.FORTRESS;
    boolean on = state > 0 && here;
    // Fade goes up 0.02 per frame, taking 50 frames to reach full, and down 0.04, taking 25
    // frames. It is counted per frame, not per tick.
    fade = Mth.clamp(fade + (on ? 0.02F : -0.04F), 0F, 1F); // creeps in, slams shut
    // Leaving the fortress area stops drawing straight away, without waiting for the fade-out.
    // Resetting lastFrameTick makes the next entry snap the pools into place.
    if (fade <= 0F || !here) {
      lastFrameTick = Long.MIN_VALUE;
      return;
    }
    float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
    double time = mc.level.getGameTime() + partial;
    boolean alarm = state == 2;
    // Red moves 5% of the way to its target each frame. It only changes while drawing goes on, so
    // it holds its value while the player is out of the area.
    red += ((alarm ? 1F : 0F) - red) * 0.05F;
    double ox = FlashbackLayout.originX(FlashbackLayout.Area.FORTRESS);
    double oz = FlashbackLayout.originZ(slot);
    boolean first = lastFrameTick == Long.MIN_VALUE;
    lastFrameTick = mc.level.getGameTime();
    for (int i = 0; i < FortressLights.count(); i++) {
      double[] want = FortressLights.spot(i, time);
      if (alarm) {
        // Every light converges on the player, with a small wobble.
        want =
            new double[] {
              mc.player.getX() - ox + Math.sin(time * 0.1 + i) * 0.8,
              mc.player.getZ() - oz + Math.cos(time * 0.13 + i) * 0.8
            };
      }
      if (first) { // snap on entry: no crawl from the origin
        CUR[i][0] = want[0];
        CUR[i][1] = want[1];
      } else { // ease the rest of the time
        // Alarm easing is slow (8% per frame) so the beams sweep over to the player. Normal easing
        // is 50% per frame and closely follows the spot path.
        double k = alarm ? 0.08 : 0.5;
        CUR[i][0] += (want[0] - CUR[i][0]) * k;
        CUR[i][1] += (want[1] - CUR[i][1]) * k;
      }
    }
    Matrix4f pose = LateGlow.basePose(event).last().pose();
    float strength = 1F;
    float r = strength;
    float g = Mth.lerp(red, 0.95F, 0.22F);
    float b = Mth.lerp(red, 0.82F, 0.16F);
    RenderSystem.enableBlend();
    // SRC_ALPHA, ONE gives additive blending, so overlapping beams brighten. Depth writes are
    // turned off so translucent layers don't hide each other, and culling is off so both faces of
    // the cone show.
    RenderSystem.blendFunc(
        GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    RenderSystem.depthMask(false);
    RenderSystem.disableCull();
    RenderSystem.enableDepthTest();
    RenderSystem.setShader(GameRenderer::getPositionColorShader);
    BufferBuilder buf =
        Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    int seg = LowPerf.on() ? 8 : 14;
    for (int i = 0; i < FortressLights.count(); i++) {
      int[] t = FortressLights.TOWERS[i];
      float lx = (float) (ox + t[0] + 0.5 - cam.x); // light source at the tower
      // Every light source sits at y = 77.5, the height the heightmap check below is compared
      // against.
      float ly = (float) (77.5 - cam.y);
      float lz = (float) (oz + t[1] + 0.5 - cam.z);
      int hx = Mth.floor(ox + CUR[i][0]);
      int hz = Mth.floor(oz + CUR[i][1]);
      double ground = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, hx, hz);
      // Unloaded or implausible heightmap value: fall back to a fixed ground height.
      if (ground <= mc.level.getMinBuildHeight() + 1 || Math.abs(ground - 77.5) > 40.0) {
        ground = 63.5;
      }
      float gx = (float) (ox + CUR[i][0] - cam.x);
      // The pool is raised 0.05 over the ground to stop z-fighting. The disc adds another 0.02.
      float gy = (float) (ground + 0.05 - cam.y);
      float gz = (float) (oz + CUR[i][1] - cam.z);
      cone(buf, pose, lx, ly, lz, gx, gy, gz, 4.2F, seg, r, g, b, 0.18F * fade, 0.04F * fade);
      disc(buf, pose, gx, gy + 0.02F, gz, 4.2F, seg + 4, r, g, b, 0.30F * fade);
    }
    MeshDraw.draw(buf);
    // The state changed above is put back to vanilla defaults once the draw is done.
    RenderSystem.depthMask(true);
    RenderSystem.enableCull();
    RenderSystem.defaultBlendFunc();
    RenderSystem.disableBlend();
  }

  /** A cone from an apex ring to a ground point — faces oriented by cross products (no look()). */
  private static void cone(
      BufferBuilder buf,
      Matrix4f pose,
      float x0,
      float y0,
      float z0,
      float x1,
      float y1,
      float z1,
      float r1,
      int seg,
      float r,
      float g,
      float bl,
      float a0,
      float a1) {
    float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
    float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
    if (len < 1e-3F) return;
    dx /= len;
    dy /= len;
    dz /= len;
    // A basis perpendicular to the column: cross(axis, up), with a safe fallback for vertical.
    float ux = -dz, uy = 0F, uz = dx;
    float ul = Mth.sqrt(ux * ux + uz * uz);
    if (ul < 1e-3F) {
      ux = 1F;
      uz = 0F;
      ul = 1F;
    }
    ux /= ul;
    uz /= ul;
    // v = d × u completes the perpendicular basis, so the rings lie in the plane at right angles
    // to the beam.
    float vx = dy * uz - dz * uy;
    float vy = dz * ux - dx * uz;
    float vz = dx * uy - dy * ux;
    float r0 = 0.35F; // apex ring radius
    // One quad per segment: two vertices on the apex ring at alpha a0 and two on the ground ring
    // at alpha a1, so the beam fades as it goes down.
    for (int i = 0; i < seg; i++) {
      float a = i * (float) (Math.PI * 2) / seg;
      float c = (i + 1) * (float) (Math.PI * 2) / seg;
      float ca = Mth.cos(a), sa = Mth.sin(a), cc = Mth.cos(c), sc = Mth.sin(c);
      buf.addVertex(pose, x0 + (ux * ca + vx * sa) * r0, y0 + (uy * ca + vy * sa) * r0, z0 + (uz * ca + vz * sa) * r0)
          .setColor(r, g, bl, a0);
      buf.addVertex(pose, x0 + (ux * cc + vx * sc) * r0, y0 + (uy * cc + vy * sc) * r0, z0 + (uz * cc + vz * sc) * r0)
          .setColor(r, g, bl, a0);
      buf.addVertex(pose, x1 + (ux * cc + vx * sc) * r1, y1 + (uy * cc + vy * sc) * r1, z1 + (uz * cc + vz * sc) * r1)
          .setColor(r, g, bl, a1);
      buf.addVertex(pose, x1 + (ux * ca + vx * sa) * r1, y1 + (uy * ca + vy * sa) * r1, z1 + (uz * ca + vz * sa) * r1)
          .setColor(r, g, bl, a1);
    }
  }

  /** A soft-rimmed quad fan pool flat on the floor plane (inner core bright, rim feathered). */
  private static void disc(
      BufferBuilder buf,
      Matrix4f pose,
      float x,
      float y,
      float z,
      float rad,
      int seg,
      float r,
      float g,
      float bl,
      float a) {
    for (int i = 0; i < seg; i++) {
      float t0 = i * (float) (Math.PI * 2) / seg;
      float t1 = (i + 1) * (float) (Math.PI * 2) / seg;
      float c0 = Mth.cos(t0), s0 = Mth.sin(t0), c1 = Mth.cos(t1), s1 = Mth.sin(t1);
      // Core (to 0.65r) → rim (1.0r, alpha 0): a quad band whose alpha falls to nothing.
      float mid = rad * 0.65F;
      // The centre vertex is repeated, so the inner quad collapses into a triangle and the disc
      // can sit in the QUADS buffer along with the cones.
      buf.addVertex(pose, x, y, z).setColor(r, g, bl, a);
      buf.addVertex(pose, x, y, z).setColor(r, g, bl, a);
      buf.addVertex(pose, x + c1 * mid, y, z + s1 * mid).setColor(r, g, bl, a * 0.85F);
      buf.addVertex(pose, x + c0 * mid, y, z + s0 * mid).setColor(r, g, bl, a * 0.85F);
      // Outer band: it goes from 0.85a at 0.65 of the radius down to alpha 0 at the rim, which
      // feathers the edge.
      buf.addVertex(pose, x + c0 * mid, y, z + s0 * mid).setColor(r, g, bl, a * 0.85F);
      buf.addVertex(pose, x + c1 * mid, y, z + s1 * mid).setColor(r, g, bl, a * 0.85F);
      buf.addVertex(pose, x + c1 * rad, y, z + s1 * rad).setColor(r, g, bl, 0F);
      buf.addVertex(pose, x + c0 * rad, y, z + s0 * rad).setColor(r, g, bl, 0F);
    }
  }
}
