/*
 * Runs one client-side crash sequence at a time in static state. impact() resets that state from a
 * CrashImpact's position and direction, fills the chunk list with ice blocks flung outward, and
 * spawns cloud rings, a cloud column and two sounds. onTick then advances age on each unpaused
 * tick, steps each chunk under scaled gravity and drag, and spawns trail, splash, geyser and
 * debris particles during set age windows until RUN ends the sequence. The camera-angle and FOV
 * handlers read age plus the partial tick, and onStage draws the chunks as interpolated spinning
 * blocks. An age of -1 means idle, and a new impact replaces any running sequence.
 */
package com.melmelix.lostintime.sky.client;

import com.melmelix.client.FovGuard;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.lostintime.sky.SkyNetwork;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side crash effect: ice chunks thrown up from the impact point, cloud rings, geysers and
 * falling debris particles, plus camera shake and a brief FOV widening.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class CrashFx {

  private CrashFx() {}

  /** Peak amplitude of the camera shake. */
  static final float SHAKE = 9F;

  /** Ticks of slowed time right after the impact. */
  static final int SLOW = 10;

  /** Length of the whole sequence in ticks. */
  static final int RUN = 120;

  private static final RandomSource RND = RandomSource.create();
  /**
   * Live ice chunks: impact() fills this list, onTick moves and removes them, and onStage reads
   * them; it is emptied when the sequence ends or on logout.
   */
  private static final List<Chunk> CHUNKS = new ArrayList<>();
  private static Vec3 at;
  private static double sea;
  /**
   * Ticks since impact, or -1 when idle; every handler returns early on a negative value.
   */
  private static int age = -1;

  /** Slow-time clock, advanced each tick by the current time scale. */
  private static float clock;

  private static float clockO;

  /**
   * pos/posO and spin/spinO hold this tick's and last tick's values so onStage can interpolate
   * between them; splashed limits each chunk to one splash burst.
   */
  private static final class Chunk {
    BlockState state;
    Vec3 pos, posO, vel;
    float size, spin, spinO, spinRate;
    Vector3f axis;
    boolean splashed;
  }

  public static void impact(SkyNetwork.CrashImpact crash) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) return;
    at = new Vec3(crash.x(), crash.y(), crash.z());
    // The impact height doubles as the water surface used for splashes, geysers and sinking.
    sea = crash.y();
    age = 0;
    clockO = 0;
    clock = 0;
    // Clearing here lets a new impact replace a running sequence rather than add to it.
    CHUNKS.clear();
    boolean low = LowPerf.on();
    BlockState[] kinds =
        new BlockState[] {
          Blocks.ICE.defaultBlockState(),
          Blocks.PACKED_ICE.defaultBlockState(),
          Blocks.BLUE_ICE.defaultBlockState(),
          Blocks.SNOW_BLOCK.defaultBlockState()
        };
    int n = low ? 22 : 56;
    for (int i = 0; i < n; i++) {
      Chunk c = new Chunk();
      // Cycling by i % 4 spreads the four block kinds evenly; 56 chunks give 14 of each.
      c.state = kinds[i % kinds.length];
      double a = RND.nextDouble() * Math.PI * 2;
      double r = RND.nextDouble() * 4.0;
      // Random outward speed of 0.35 to 1.45 plus half the crash direction, so debris leans along
      // the direction of travel.
      double out = 0.35 + RND.nextDouble() * 1.1;
      double fx = Math.cos(a) * out + crash.dirX() * 0.5;
      double fz = Math.sin(a) * out + crash.dirZ() * 0.5;
      // Starts within 4 blocks of the impact, 0.5 to 1.5 blocks up, with upward speed 1.0 to 2.4
      // per tick.
      c.pos = c.posO = at.add(Math.cos(a) * r, 0.5 + RND.nextDouble(), Math.sin(a) * r);
      c.vel = new Vec3(fx, 1.0 + RND.nextDouble() * 1.4, fz);
      // Every fifth chunk (i = 0, 5, 10...) can grow to 2.05 in size; the rest stay between 0.45
      // and 1.25.
      c.size = 0.45F + RND.nextFloat() * (i % 5 == 0 ? 1.6F : 0.8F);
      c.axis =
          new Vector3f(RND.nextFloat() - 0.5F, RND.nextFloat() - 0.5F, RND.nextFloat() - 0.5F)
              .normalize();
      // Degrees per tick, since onStage feeds spin to rotationDegrees.
      c.spinRate = 10 + RND.nextFloat() * 30;
      CHUNKS.add(c);
    }
    // Each step adds two rings: an outer one at radius 3 pushed out at 1.3, and an inner one at
    // radius 2, slower and with more lift.
    int ring = low ? 40 : 90;
    for (int i = 0; i < ring; i++) {
      double a = 2 * Math.PI * i / ring;
      double cx = Math.cos(a), cz = Math.sin(a);
      add(ParticleTypes.CLOUD, at.x + cx * 3.0, sea + 0.3, at.z + cz * 3.0, cx * 1.3, 0.02, cz * 1.3);
      add(ParticleTypes.CLOUD, at.x + cx * 2.0, sea + 0.6, at.z + cz * 2.0, cx * 0.8, 0.08, cz * 0.8);
    }
    // A central column of cloud thrown up at 1.2 to 2.6 per tick.
    for (int i = 0; i < (low ? 40 : 100); i++) {
      add(
          ParticleTypes.CLOUD,
          at.x + RND.nextGaussian() * 2.0,
          sea + 0.5,
          at.z + RND.nextGaussian() * 2.0,
          RND.nextGaussian() * 0.25,
          1.2 + RND.nextDouble() * 1.4,
          RND.nextGaussian() * 0.25);
    }
    mc.getSoundManager()
        .play(
            SimpleSoundInstance.forUI(
                SoundEvents.GENERIC_EXPLODE.value(), 0.3F, 1.0F)); // impact body
    mc.getSoundManager()
        .play(SimpleSoundInstance.forUI(SoundEvents.LIGHTNING_BOLT_IMPACT, 0.4F, 0.9F)); // the smite
  }

  private static void add(
      ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level != null) mc.level.addAlwaysVisibleParticle(p, true, x, y, z, dx, dy, dz);
  }

  /** Time scale: a third speed for the first SLOW ticks, then ramping back to full speed. */
  private static float timeScale() {
    // Worked ramp: age 14 gives 0.33 + 4/8 × 0.67 = 0.665, and age 18 reaches 1.0, where the clamp
    // holds it.
    if (age < SLOW) return 0.33F;
    return Mth.clamp(0.33F + (age - SLOW) / 8.0F * 0.67F, 0.33F, 1F);
  }

  @SubscribeEvent
  public static void onTick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    // Returning while paused freezes the whole sequence with the game.
    if (age < 0 || mc.level == null || mc.isPaused()) return;
    age++;
    // The sequence ends once age passes RUN, on the 121st tick.
    if (age > RUN) {
      age = -1;
      CHUNKS.clear();
      return;
    }
    boolean low = LowPerf.on();
    // Chunk motion and geyser strength are scaled by the slow-time factor.
    float k = timeScale();
    clockO = clock;
    clock += k;
    BlockParticleOption shard =
        new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState());
    BlockParticleOption ice =
        new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ICE.defaultBlockState());
    Iterator<Chunk> it = CHUNKS.iterator();
    while (it.hasNext()) {
      Chunk c = it.next();
      c.posO = c.pos;
      c.spinO = c.spin;
      // Gravity, drag and the position step all scale by k, so at k = 0.33 a chunk moves at a
      // third of full speed.
      c.vel = c.vel.add(0, -0.07 * k, 0).scale(1.0 - 0.01 * k);
      c.pos = c.pos.add(c.vel.scale(k));
      c.spin += c.spinRate * k;
      // In low-performance mode, trails spawn only on even ages, which halves the shard particles.
      if (!low || (age & 1) == 0) add(shard, c.pos.x, c.pos.y, c.pos.z, 0, 0, 0);
      // Only descending chunks count, so chunks that are still rising near the surface never
      // splash early.
      if (c.vel.y < 0 && c.pos.y <= sea + 0.3) {
        if (!c.splashed) {
          c.splashed = true;
          for (int i = 0; i < (low ? 4 : 10); i++)
            add(
                ParticleTypes.SPLASH,
                c.pos.x + RND.nextGaussian() * 0.4,
                sea + 0.4,
                c.pos.z + RND.nextGaussian() * 0.4,
                RND.nextGaussian() * 0.1,
                0.3,
                RND.nextGaussian() * 0.1);
          add(ParticleTypes.CLOUD, c.pos.x, sea + 0.4, c.pos.z, 0, 0.25, 0);
        }
        // A chunk stays listed until 2 blocks under the surface, so it is drawn sinking before
        // removal.
        if (c.pos.y < sea - 2) it.remove();
      }
    }
    // Geysers: six columns of cloud and splash around the impact point for the first 30 ticks.
    if (age <= 30) {
      int cols = 6;
      for (int i = 0; i < cols; i++) {
        double a = 2 * Math.PI * i / cols + 0.4;
        // Radius alternates between 4 and 7 per column, with the ring turned by 0.4 radians.
        double r = 4 + (i % 2) * 3.0;
        double x = at.x + Math.cos(a) * r, z = at.z + Math.sin(a) * r;
        // Example: at age 0, k = 0.33 gives (1.8) × 0.33 × 1.5 ≈ 0.89; at age 20, k = 1 gives 1.0
        // × 1.5 = 1.5; the max below floors the lift at 0.3.
        double up = (1.8 - age * 0.04) * k * 1.5;
        for (int j = 0; j < (low ? 1 : 3); j++)
          add(
              ParticleTypes.CLOUD,
              x + RND.nextGaussian() * 0.6,
              sea + 0.5,
              z + RND.nextGaussian() * 0.6,
              RND.nextGaussian() * 0.05,
              Math.max(0.3, up + RND.nextDouble() * 0.4),
              RND.nextGaussian() * 0.05);
        add(ParticleTypes.SPLASH, x, sea + 0.5, z, 0, 0, 0);
      }
    }
    // Falling debris: ice fragments and water raining down around the impact point.
    if (age >= 14 && age <= 60) {
      for (int i = 0; i < (low ? 3 : 8); i++) {
        double x = at.x + RND.nextGaussian() * 10, z = at.z + RND.nextGaussian() * 10;
        double y = sea + 14 + RND.nextDouble() * 10;
        add((i % 2 == 0) ? shard : ice, x, y, z, 0, -0.6, 0);
        add(ParticleTypes.FALLING_WATER, x + 1.0, y - 2.0, z, 0, 0, 0);
      }
    }
  }

  /** Shake envelope: a strong fast decay over a weaker slow one. */
  private static float shake(float t) {
    // Example: shake(0) = 9 + 1.6 = 10.6; shake(9) ≈ 3.31 + 1.31 = 4.62; after that, the slow term
    // dominates.
    return SHAKE * (float) Math.exp(-t / 9.0) + 1.6F * (float) Math.exp(-t / 45.0);
  }

  @SubscribeEvent
  public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
    if (age < 0) return;
    float t = age + (float) event.getPartialTick();
    // Low-performance mode keeps 70% of the amplitude.
    float amp = shake(t) * (LowPerf.on() ? 0.7F : 1F);
    float p = t * 1f;
    // Two sines at unrelated frequencies make the motion irregular; the extra term tilts the view
    // 5 degrees at t = 0 and decays to about 1.8 by t = 3.
    event.setPitch(
        event.getPitch()
            + (Mth.sin(p * 3.1F) * 0.6F + Mth.sin(p * 5.3F + 1.1F) * 0.4F) * amp
            + 5F * (float) Math.exp(-t / 3.0)); // the lurch DOWN at impact
    event.setYaw(event.getYaw() + (Mth.sin(p * 3.7F + 0.4F) * 0.55F + Mth.sin(p * 6.1F) * 0.3F) * amp);
    event.setRoll(event.getRoll() + Mth.sin(p * 2.3F + 2.2F) * 0.6F * amp);
  }

  /** A brief FOV widening at the hit that decays away. */
  @SubscribeEvent
  public static void onFov(ViewportEvent.ComputeFov event) {
    if (age < 0) return;
    float t = age + (float) event.getPartialTick();
    // The widening factor is 1.12 at the hit and about 1.044 six ticks later.
    event.setFOV(FovGuard.widen(event.getFOV(), 1.0 + 0.12 * Math.exp(-t / 6.0)));
  }

  /**
   * Draws the live chunks as spinning blocks in one batch after particles. Skipped during the
   * shader shadow pass.
   */
  @SubscribeEvent
  public static void onStage(RenderLevelStageEvent event) {
    Minecraft mc = Minecraft.getInstance();
    if (age < 0
        || CHUNKS.isEmpty()
        || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
        || mc.level == null
        || ShaderCompat.shadowPass()) return;
    float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
    Vec3 cam = event.getCamera().getPosition();
    PoseStack pose = new PoseStack();
    // The pose already carries the event's model-view matrix, so chunk offsets only need to be
    // relative to the camera.
    pose.mulPose(new Matrix4f(event.getModelViewMatrix()));
    // Packed light: full sky light, no block light.
    final int bright = 15 << 20;
    // The global model-view stack is set to identity while drawing, since the pose holds the view;
    // the finally block restores it even if drawing throws.
    RenderSystem.getModelViewStack().pushMatrix();
    RenderSystem.getModelViewStack().identity();
    RenderSystem.applyModelViewMatrix();
    MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
    try {
      for (Chunk c : CHUNKS) {
        Vec3 p = c.posO.lerp(c.pos, partial);
        float spin = Mth.lerp(partial, c.spinO, c.spin);
        pose.pushPose();
        // Order matters: move to the position, rotate, scale, then shift by half a block so each
        // block spins and scales about its center instead of a corner.
        pose.translate(p.x - cam.x, p.y - cam.y, p.z - cam.z);
        pose.mulPose(Axis.of(c.axis).rotationDegrees(spin));
        pose.scale(c.size, c.size, c.size);
        pose.translate(-0.5F, -0.5F, -0.5F);
        mc.getBlockRenderer()
            .renderSingleBlock(
                c.state, pose, buffer, bright, OverlayTexture.NO_OVERLAY);
        pose.popPose();
      }
      // Flushing here draws the batch before the model-view stack is restored.
      buffer.endBatch();
    } finally {
      RenderSystem.getModelViewStack().popMatrix();
      RenderSystem.applyModelViewMatrix();
    }
  }

  /** Never carry a live sequence into the next world. */
  @SubscribeEvent
  public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
    age = -1;
    CHUNKS.clear();
  }
}
