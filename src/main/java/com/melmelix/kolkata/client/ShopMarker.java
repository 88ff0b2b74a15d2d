package com.melmelix.kolkata.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.cinema.client.SceneCamClient;
import com.melmelix.client.ClientCinematic;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.KolkataTrip;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * The shopkeeper marker: a compass strip on the HUD with the distance to the
 * shopkeeper at (13.5, 64, -11.5), and a light pillar, a ring and a floating
 * diamond over that spot in the world.
 *
 * <p>Shown only in the Kolkata level, outside the facility, without the
 * blacklight, with the GUI visible and no cinematic playing. {@link #SHOWN}
 * is off, so {@link #set} keeps the marker hidden.
 */
public final class ShopMarker implements LayeredDraw.Layer {

  private static boolean on;
  private static final boolean SHOWN = false;

  /** Marker colour; RGB 12088319 as an int. */
  private static final float R = 0.72f, G = 0.45f, B = 1f;
  private static final int RGB = 12088319;

  private static final float SPAN = 70f;              // ° either side = full strip
  private static final int HALF_W = 60;               // strip half-width, px
  private static final int Y = 4;

  /**
   * With SHOWN false, on always ends up false, whatever value is passed, so showing() returns
   * false and nothing is drawn.
   */
  public static void set(boolean value) { on = SHOWN && value; }

  static boolean showing(Minecraft mc) {
    if (!on || mc.level == null || mc.player == null) return false;
    // Leaving the level clears the flag, so coming back does not bring the marker back without a
    // new set(true).
    if (!Kolkata.isLevel(mc.level)) { on = false; return false; } // left the level
    return !Kolkata.facility(mc.player.getX())
        && !KolkataTrip.hasBlacklight(mc.player)
        && !mc.options.hideGui
        && !ClientCinematic.active()
        && !SceneCamClient.playing();
  }

  @Override
  public void render(GuiGraphics g, DeltaTracker delta) {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer p = mc.player;
    if (!showing(mc) || p == null) return;
    float pt = delta.getGameTimeDeltaPartialTick(false);

    // Position is lerped with the partial tick so the needle and distance move smoothly between
    // ticks.
    double px = net.minecraft.util.Mth.lerp(pt, p.xo, p.getX());
    double pz = net.minecraft.util.Mth.lerp(pt, p.zo, p.getZ());
    double dx = 13.5 - px, dz = -11.5 - pz;
    double dist = Math.sqrt(dx * dx + dz * dz);

    // atan2 angle turned into Minecraft yaw
    float bearing = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
    // Relative yaw in [-180, 180). Negative means the shopkeeper is to the left. Beyond ±SPAN the
    // needle gives way to a chevron.
    float rel = Mth.wrapDegrees(bearing - p.getViewYRot(pt)); // <0 = left

    // Compass strip: faint line and ticks, bright needle and label.
    int faint = 0x70B874FF, line = 0xE8B874FF;
    int cx = g.guiWidth() / 2;
    Font f = mc.font;

    RenderSystem.enableBlend();

    g.fill(cx - HALF_W, Y + 3, cx + HALF_W + 1, Y + 4, faint);
    for (int i = -2; i <= 2; i++) {                    // five ticks across the strip
      // i * 60 / 2.5 puts the ticks at 0, ±24 and ±48 px, inside the ±60 px line.
      int x = cx + Math.round(i * HALF_W / 2.5f);
      g.fill(x, Y + 1, x + 1, Y + 3, faint);
    }

    int mx; // where the needle sits, for the label
    if (Math.abs(rel) <= SPAN) {
      // Maps ±SPAN degrees onto ±HALF_W px. For example, rel 35° gives cx + 30.
      mx = cx + Math.round(rel / SPAN * HALF_W);
      // Stacks rows 7, 5, 3 and 1 px wide above and below the line, making a small diamond needle.
      for (int i = 0; i <= 3; i++) {
        g.fill(mx - (3 - i), Y + 3 - i, mx + (3 - i) + 1, Y + 4 - i, line);
        g.fill(mx - (3 - i), Y + 3 + i, mx + (3 - i) + 1, Y + 4 + i, line);
      }
    } else {
      // Off the strip: a chevron past its edge points the way to turn.
      boolean right = rel > 0;
      // Placed 5 px beyond the strip's end, on the side toward the turn.
      mx = cx + (right ? HALF_W + 5 : -(HALF_W + 5));
      for (int i = 0; i <= 3; i++) {
        // Each row steps one pixel, so the two fills form a 3-px chevron that opens toward the
        // centre.
        int ax = right ? mx + i - 3 : mx - i + 3;
        g.fill(ax, Y + i, ax + 1, Y + 1 + i, line);
        g.fill(ax, Y + 6 - i, ax + 1, Y + 7 - i, line);
      }
    }

    Component label = Component.translatable(
        "hud.melmelix.kolkata.shopkeeper", Math.round(dist));
    int lw = f.width(label);
    // The label is centred on the needle but clamped to 8 px past either end of the strip, so when
    // the chevron sits 65 px out the text still stays near the strip.
    int lx = Mth.clamp(mx - lw / 2, cx - HALF_W - 8, cx + HALF_W + 8 - lw);
    g.drawString(f, label, lx, Y + 9, line, true);

    RenderSystem.disableBlend();
  }

  /** The world part: pillar, ring and diamond over the shopkeeper. */
  @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
  public static final class World {
    private World() {}

    /** Draws the marker in the world at the LateGlow stage, skipping the shadow pass. */
    @SubscribeEvent
    public static void onStage(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
      Minecraft mc = Minecraft.getInstance();
      // Runs only at the LateGlow stage, so the marker is drawn once per frame. Shader shadow
      // passes are skipped so the marker casts no shadow.
      if (event.getStage() != LateGlow.stage() || !showing(mc) || ShaderCompat.shadowPass()) return;

      Vec3 cam = event.getCamera().getPosition();
      float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
      // The game time is wrapped at 24000 so the float keeps enough precision for the sin and cos
      // animation over long sessions.
      float time = (mc.level.getGameTime() % 24000) + pt; // wrapped at one day
      Matrix4f pose = LateGlow.basePose(event).last().pose();

      // Coordinates are relative to the camera, so the float vertices keep their precision far
      // from the origin.
      float bx = (float) (13.5 - cam.x), by = (float) (64.0 - cam.y), bz = (float) (-11.5 - cam.z);
      float flicker = 0.8f + 0.2f * Mth.sin(time * 0.12f);

      RenderSystem.enableBlend();
      // Additive blending with no depth writes lets the glow brighten what lies behind it without
      // hiding later translucent geometry.
      RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); // additive
      RenderSystem.depthMask(false);
      // Cull is off so the single-sided quads show from both sides.
      RenderSystem.disableCull();
      RenderSystem.setShader(GameRenderer::getPositionColorShader);
      // World depth on: the pillar and ring are hidden behind whatever stands in front.
      RenderSystem.enableDepthTest();

      // The pillar: two crossed quads fading out with height.
      BufferBuilder vb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
      float HW = 0.22f, H = 3f;
      column(vb, pose, bx - HW, bz, bx + HW, bz, by, H, 0.28f * flicker);
      column(vb, pose, bx, bz - HW, bx, bz + HW, by, H, 0.28f * flicker);
      // A dashed ring round the base, spinning slowly; fewer segments on low performance.
      int segs = LowPerf.on() ? 16 : 32;
      float ri = 0.8f, ro = 0.98f, spin = time * 0.03f;
      for (int i = 0; i < segs; i++) {
        // Skipping i % 4 == 3 leaves 24 of 32 segments, or 12 of 16, as dashes.
        if (i % 4 == 3) continue; // every fourth segment left out
        float a0 = spin + i * Mth.TWO_PI / segs, a1 = spin + (i + 1) * Mth.TWO_PI / segs;
        float yq = by + 0.04f, aa = 0.5f * flicker;
        vb.addVertex(pose, bx + Mth.cos(a0) * ri, yq, bz + Mth.sin(a0) * ri).setColor(R, G, B, aa);
        vb.addVertex(pose, bx + Mth.cos(a1) * ri, yq, bz + Mth.sin(a1) * ri).setColor(R, G, B, aa);
        vb.addVertex(pose, bx + Mth.cos(a1) * ro, yq, bz + Mth.sin(a1) * ro).setColor(R, G, B, aa);
        vb.addVertex(pose, bx + Mth.cos(a0) * ro, yq, bz + Mth.sin(a0) * ro).setColor(R, G, B, aa);
      }
      MeshDraw.draw(vb);

      // The diamond, drawn with depth off so it shows through walls. Its size
      // grows with horizontal distance (up to 3x) so it stays visible from afar.
      RenderSystem.disableDepthTest();
      vb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
      float dist = (float) Math.sqrt(bx * bx + bz * bz);
      // Scales from 0.28 at 12 blocks or less, up to 0.84 at 36 blocks or more. For example, at 24
      // blocks the size is 0.56.
      float diamond = 0.28f * Mth.clamp(dist / 12f, 1f, 3f);
      diamond(vb, pose, bx, by + 2.7f, bz, time, diamond);
      MeshDraw.draw(vb);
      RenderSystem.enableDepthTest();

      RenderSystem.depthMask(true);
      RenderSystem.enableCull();
      RenderSystem.defaultBlendFunc();
      RenderSystem.disableBlend();
    }

    /** One quad of the pillar: solid at its base, gone at its height. */
    private static void column(
        BufferBuilder vb, Matrix4f pose, float ax, float az, float bx, float bz, float y, float h, float a) {
      vb.addVertex(pose, ax, y, az).setColor(R, G, B, a);
      vb.addVertex(pose, bx, y, bz).setColor(R, G, B, a);
      vb.addVertex(pose, bx, y + h, bz).setColor(R, G, B, 0f);
      vb.addVertex(pose, ax, y + h, az).setColor(R, G, B, 0f);
    }

    /** The marker's glyph: a bobbing, turning diamond above the pillar. */
    private static void diamond(
        BufferBuilder vb, Matrix4f pose, float x, float y, float z, float time, float s) {
      float bob = 0.12f * Mth.sin(time * 0.1f), turn = time * 0.05f;
      float ex = Mth.cos(turn) * s, ez = Mth.sin(turn) * s;
      float cy = y + bob;
      for (int side = 0; side < 2; side++) { // two crossed faces, so it reads from any yaw
        // The second face is the first rotated 90° about Y.
        float ox = side == 0 ? ex : -ez, oz = side == 0 ? ez : ex;
        vb.addVertex(pose, x, cy - s * 1.4f, z).setColor(R, G, B, 0.9f);
        vb.addVertex(pose, x + ox, cy, z + oz).setColor(R, G, B, 0.9f);
        vb.addVertex(pose, x, cy + s * 1.4f, z).setColor(R, G, B, 0.9f);
        vb.addVertex(pose, x - ox, cy, z - oz).setColor(R, G, B, 0.9f);
      }
    }
  }

  @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
  public static final class Setup {
    private Setup() {}

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent event) {
      event.registerAboveAll(MelmeLixMod.id("kolkata_shop_marker"), new ShopMarker());
    }
  }
}
