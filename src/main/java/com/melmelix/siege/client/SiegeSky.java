/*
 * Draws one of two sky backdrops and separately tints lightmap colours to match. sky chooses the
 * night or day layers. The glowing layers are drawn with additive SRC_ALPHA/ONE blending, and the
 * solid discs are drawn after defaultBlendFunc restores normal blending. Each helper fills one
 * position-colour mesh from the Tesselator, transforms every vertex by the given matrix, and hands
 * the mesh to MeshDraw.draw. lightmap rewrites its colour argument in place.
 */
package com.melmelix.siege.client;

import com.melmelix.client.MeshDraw;
import com.melmelix.client.SkyDraw;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SiegeSky {
  private SiegeSky() {}

  /**
   * Night draws full stars, a violet band, two aurora ribbons, a haloed moon and a small companion
   * disc. Day dims the stars to 0.22 and draws an orange band, a sun with a glow, and a second
   * glow on the opposite side. The additive layers must come before defaultBlendFunc, so the discs
   * drawn after it are not brightened.
   */
  public static void sky(Matrix4f mv, float[][] stars, boolean night, float t) {
    if (night) {
      SkyDraw.stars(mv, stars, 1.0F);
      RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
          GlStateManager.DestFactor.ONE);
      band(mv, 0.00F, 0.09F, new float[] {0.42F, 0.36F, 0.72F}, 0.28F);
      aurora(mv, t, 0F, 0.42F, new float[] {0.80F, 0.84F, 1.00F}, 0.30F);
      aurora(mv, t * 0.8F, 2.1F, 0.62F, new float[] {0.58F, 0.42F, 0.95F}, 0.16F);
      Vector3f moon = SkyDraw.dir(Mth.PI, 0.30F).mul(96F);
      glow(mv, moon, 24F, new float[] {0.62F, 0.60F, 0.92F}, 0.26F);
      RenderSystem.defaultBlendFunc();
      SkyDraw.disc(mv, moon, 7.5F, new float[] {0.93F, 0.91F, 1.00F});
      // 3.2015927 is π plus about 0.06, so this smaller disc sits just beside the moon's angle, at
      // radius 95.5 instead of 96.
      SkyDraw.disc(mv, SkyDraw.dir(3.2015927F, 0.33F).mul(95.5F), 2.0F,
          new float[] {0.80F, 0.78F, 0.95F});
    } else {
      SkyDraw.stars(mv, stars, 0.22F);
      RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
          GlStateManager.DestFactor.ONE);
      band(mv, 0.00F, 0.16F, new float[] {0.95F, 0.38F, 0.12F}, 0.55F);
      Vector3f sun = SkyDraw.dir(-Mth.HALF_PI, 0.06F).mul(96F);
      glow(mv, sun, 30F, new float[] {1.00F, 0.42F, 0.12F}, 0.50F);
      // The alpha pulses between 0.17 and 0.27, repeating about every 126 units of t.
      glow(mv, SkyDraw.dir(Mth.HALF_PI, 0.02F).mul(95F), 40F,
          new float[] {0.90F, 0.30F, 0.08F}, 0.22F + 0.05F * Mth.sin(t * 0.05F));
      RenderSystem.defaultBlendFunc();
      SkyDraw.disc(mv, sun, 6.5F, new float[] {1.00F, 0.62F, 0.30F});
    }
  }

  /**
   * Light levels are scaled from 0..15 to 0..1. k grows with sky light and falls with block light,
   * so block-lit spots keep more of their colour. At night with sky 15 and block 0, k is 0.30: red
   * becomes 0.70·r+0.05, green 0.67·g+0.03, and blue 0.88·b+0.09, capped at 1.
   */
  public static void lightmap(boolean night, int block, int sky, Vector3f c) {
    float s = sky / 15F;
    float b = block / 15F;
    if (night) {
      float k = 0.30F * s * (1F - b);
      c.set(c.x * (1F - k) + 0.05F * s, c.y * (1F - k * 1.1F) + 0.03F * s,
          Math.min(1F, c.z * (1F - k * 0.40F) + 0.09F * s));
    } else {
      // With sky 15 and block 0 during the day, k is 0.45: red becomes 0.73·r+0.06 capped at 1,
      // green 0.55·g, and blue 0.46·b+0.01. Only the channels wrapped in Math.min are capped.
      float k = 0.45F * s * (1F - b);
      c.set(Math.min(1F, c.x * (1F - k * 0.6F) + 0.06F * s), c.y * (1F - k),
          c.z * (1F - k * 1.2F) + 0.01F);
    }
  }

  /**
   * Builds 48 quads over a full turn at radius 98. Edges at lo carry alpha a and edges at hi carry
   * alpha 0, so the band fades out toward hi.
   */
  private static void band(Matrix4f m, float lo, float hi, float[] rgb, float a) {
    RenderSystem.setShader(GameRenderer::getPositionColorShader);
    BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
        DefaultVertexFormat.POSITION_COLOR);
    int seg = 48;
    float r = 98F;
    for (int i = 0; i < seg; i++) {
      float a0 = (float) Math.PI * 2 * i / seg;
      float a1 = (float) Math.PI * 2 * (i + 1) / seg;
      Vector3f p0 = SkyDraw.dir(a0, lo).mul(r);
      Vector3f p1 = SkyDraw.dir(a1, lo).mul(r);
      Vector3f q1 = SkyDraw.dir(a1, hi).mul(r);
      Vector3f q0 = SkyDraw.dir(a0, hi).mul(r);
      b.addVertex(m, p0.x, p0.y, p0.z).setColor(rgb[0], rgb[1], rgb[2], a);
      b.addVertex(m, p1.x, p1.y, p1.z).setColor(rgb[0], rgb[1], rgb[2], a);
      b.addVertex(m, q1.x, q1.y, q1.z).setColor(rgb[0], rgb[1], rgb[2], 0F);
      b.addVertex(m, q0.x, q0.y, q0.z).setColor(rgb[0], rgb[1], rgb[2], 0F);
    }
    MeshDraw.draw(b);
  }

  /**
   * The ribbon spans 2.6 radians centred on az0, split into 64 quads. Its lower edge wobbles by
   * two sines driven by t·0.01. Its upper edge sits a fixed 0.22 beyond the lower edge and has
   * alpha 0.
   */
  private static void aurora(Matrix4f m, float t, float az0, float el, float[] rgb, float a) {
    RenderSystem.setShader(GameRenderer::getPositionColorShader);
    BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
        DefaultVertexFormat.POSITION_COLOR);
    int seg = 64;
    float r = 97F;
    float th = 0.22F;
    float tt = t * 0.01F;
    for (int i = 0; i < seg; i++) {
      float u0 = i / (float) seg;
      float u1 = (i + 1) / (float) seg;
      float a0 = az0 + u0 * 2.6F - 1.3F;
      float a1 = az0 + u1 * 2.6F - 1.3F;
      float e0 = el + 0.10F * Mth.sin(u0 * 9F + tt * 3F) + 0.04F * Mth.sin(u0 * 23F - tt * 5F);
      float e1 = el + 0.10F * Mth.sin(u1 * 9F + tt * 3F) + 0.04F * Mth.sin(u1 * 23F - tt * 5F);
      // sin(u·π) is 0 at both ends and 1 at u = 0.5, so the ribbon fades in and out along its
      // length. The second factor flickers between 0.2 and 1.0.
      float k0 = Mth.sin(u0 * Mth.PI) * (0.6F + 0.4F * Mth.sin(u0 * 13F + tt * 7F));
      float k1 = Mth.sin(u1 * Mth.PI) * (0.6F + 0.4F * Mth.sin(u1 * 13F + tt * 7F));
      Vector3f p0 = SkyDraw.dir(a0, e0).mul(r);
      Vector3f p1 = SkyDraw.dir(a1, e1).mul(r);
      Vector3f q1 = SkyDraw.dir(a1, e1 + th).mul(r);
      Vector3f q0 = SkyDraw.dir(a0, e0 + th).mul(r);
      b.addVertex(m, p0.x, p0.y, p0.z).setColor(rgb[0], rgb[1], rgb[2], a * k0);
      b.addVertex(m, p1.x, p1.y, p1.z).setColor(rgb[0], rgb[1], rgb[2], a * k1);
      b.addVertex(m, q1.x, q1.y, q1.z).setColor(rgb[0], rgb[1], rgb[2], 0F);
      b.addVertex(m, q0.x, q0.y, q0.z).setColor(rgb[0], rgb[1], rgb[2], 0F);
    }
    MeshDraw.draw(b);
  }

  /**
   * ang is used as a length: rim points lie ang units from c, in the plane perpendicular to c.
   * Alpha is a at the centre and 0 at the rim.
   */
  private static void glow(Matrix4f m, Vector3f c, float ang, float[] rgb, float a) {
    RenderSystem.setShader(GameRenderer::getPositionColorShader);
    BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN,
        DefaultVertexFormat.POSITION_COLOR);
    Vector3f n = new Vector3f(c).normalize();
    // If the reference axis were nearly parallel to n, the cross product would shrink toward zero.
    // So x replaces y when n is almost vertical.
    Vector3f up = Math.abs(n.y) > 0.95F ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
    Vector3f right = up.cross(n, new Vector3f()).normalize();
    Vector3f upv = n.cross(right, new Vector3f()).normalize();
    b.addVertex(m, c.x, c.y, c.z).setColor(rgb[0], rgb[1], rgb[2], a);
    // The loop runs to 32 inclusive, giving 33 rim points. The last point repeats the first, which
    // closes the fan.
    for (int i = 0; i <= 32; i++) {
      float s = (float) Math.PI * 2 * i / 32F;
      Vector3f p = new Vector3f(c).add(new Vector3f(right).mul(Mth.cos(s) * ang))
          .add(new Vector3f(upv).mul(Mth.sin(s) * ang));
      b.addVertex(m, p.x, p.y, p.z).setColor(rgb[0], rgb[1], rgb[2], 0F);
    }
    MeshDraw.draw(b);
  }
}
