/*
 * Draws city rain streaks each frame and spawns splash particles and rain sounds each tick, both
 * scaled by `OgClient.rain`. `render` builds one quad batch per frame: two crossing layers of
 * textured, leaning streaks over every column within a radius of the camera whose surface lies in
 * the camera's vertical window. `tick` samples random nearby surface columns for splashes and uses
 * the static `soundTime` counter, carried across ticks, to space out sounds. `open` is a separate
 * heightmap test on the camera column.
 */
package com.melmelix.kolkata.client;

import com.melmelix.client.LowPerf;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Rain over Fort Kolkata: camera-centred, slightly leaning streak quads over
 * every exposed column in range, plus splash particles and rain sounds.
 */
public final class MonsoonRain {
    private MonsoonRain() {
    }

    /**
     * Uses the vanilla rain texture; the V coordinates below make it repeat every four blocks of
     * height.
     */
    private static final ResourceLocation RAIN = ResourceLocation.withDefaultNamespace("textures/environment/rain.png");
    /** Lean per block of column height (0.0 = vertical). */
    private static final float LEAN = 0.18f;

    static void render(final ClientLevel level, final int ticks, final float partial, final LightTexture light,
                       final double camX, final double camY, final double camZ) {
        // Below 0.01 strength it returns before touching any render or light-layer state.
        final float strength = OgClient.rain(partial);
        if (strength <= 0.01f) return;
        // The light layer must be on for the per-vertex `setLight` values to take effect;
        // `turnOffLightLayer` at the end pairs with this call.
        light.turnOnLightLayer();
        final int cx = Mth.floor(camX);
        final int cy = Mth.floor(camY);
        final int cz = Mth.floor(camZ);
        final boolean low = LowPerf.on();
        // A radius of 10 covers 21 × 21 = 441 columns and a radius of 5 covers 121. With two
        // layers, that is at most 882 quads per frame.
        final int r = (Minecraft.useFancyGraphics() && !low) ? 10 : 5;
        final int layers = low ? 1 : 2;

        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        // Depth is written only under shader transparency.
        RenderSystem.depthMask(Minecraft.useShaderTransparency());
        RenderSystem.setShader(GameRenderer::getParticleShader);
        RenderSystem.setShaderTexture(0, RAIN);
        // The builder must be finished on every path; the `any` flag below decides between drawing
        // it and just ending it.
        final BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        final float t = ticks + partial;
        // Slow sway added to the lean over time.
        final float sway = Mth.sin(t * 0.013f) * 0.06f;
        boolean any = false;

        for (int z = cz - r; z <= cz + r; z++) {
            for (int x = cx - r; x <= cx + r; x++) {
                // The streak covers the part of the window cy ± r that lies above the column's
                // top. Example: cy 64, r 10, top 70 gives y0 70 and y1 74. A top at or above cy +
                // r makes y0 equal y1, and the column is skipped.
                final int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                final int y0 = Math.max(cy - r, top);
                final int y1 = Math.max(cy + r, top);
                if (y0 == y1) continue;
                // Light is sampled at the surface, or at camera height if that is higher, so
                // streaks under a raised camera take the camera level's light.
                final int lightY = Math.max(top, cy);
                m.set(x, lightY, z);
                final int lc = LevelRenderer.getLightColor(level, m);
                // Billboard perpendicular to the view (baked at write time).
                final double dx = x + 0.5 - camX;
                final double dz = z + 0.5 - camZ;
                final double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
                final float sx = (float) (-dz / len) * 0.5f;
                final float sz = (float) (dx / len) * 0.5f;
                final float fade = (float) (len / r);
                // Alpha is the full strength at the camera and half of it at distance r. It falls
                // to 0 in the square's far corners, where fade² reaches 2 and (1 − 2) × 0.5 + 0.5
                // = 0.
                final float alpha = ((1.0f - fade * fade) * 0.5f + 0.5f) * strength;
                // The seed is a fixed hash of the column coordinates, so each column keeps the
                // same speed and phase from frame to frame. The int arithmetic may wrap, and only
                // the seed's bits are used.
                final int seed = x * x * 3121 + x * 45238971 + z * z * 418711 + z * 13761;
                for (int layer = 0; layer < layers; layer++) {
                    final int s = seed + layer * 977;
                    // Speed ranges over 4.6–5.6 for layer 0 and 5.3–6.3 for layer 1, using four
                    // bits of the seed.
                    final float speed = 4.6f + (s >>> 7 & 15) / 15.0f + layer * 0.7f;
                    // Masking ticks to 17 bits keeps the float from losing precision over long
                    // sessions. The low seed byte offsets each column's phase, and the `% 32`
                    // keeps the scroll within (−32, 0].
                    final float v = -((ticks & 131071) + (s & 255) + partial) / 32.0f * speed % 32.0f;
                    // The second layer is shifted 0.27 in x and −0.27 in z and drawn at 70% alpha,
                    // so the two layers don't coincide.
                    final float off = layer == 0 ? 0.0f : 0.27f;
                    // The lean grows with the streak's height, and only the top vertices are
                    // shifted, by that amount in x. Example: a 20-block span with no sway leans
                    // 3.6 blocks.
                    final float lean = (LEAN + sway) * (y1 - y0);
                    // Positions are relative to the camera.
                    final float bx = (float) (x - camX + 0.5) + off;
                    final float bz = (float) (z - camZ + 0.5) - off;
                    final float a = layer == 0 ? alpha : alpha * 0.7f;
                    final float yTop = (float) (y1 - camY);
                    final float yBot = (float) (y0 - camY);
                    // Vertices go top-left, top-right, bottom-right, bottom-left. V rises by 0.25
                    // per block between top and bottom, offset by the scroll value.
                    bb.addVertex(bx - sx + lean, yTop, bz - sz).setUv(0.0f, y0 * 0.25f + v)
                            .setColor(0.86f, 0.9f, 1.0f, a).setLight(lc);
                    bb.addVertex(bx + sx + lean, yTop, bz + sz).setUv(1.0f, y0 * 0.25f + v)
                            .setColor(0.86f, 0.9f, 1.0f, a).setLight(lc);
                    bb.addVertex(bx + sx, yBot, bz + sz).setUv(1.0f, y1 * 0.25f + v)
                            .setColor(0.86f, 0.9f, 1.0f, a).setLight(lc);
                    bb.addVertex(bx - sx, yBot, bz - sz).setUv(0.0f, y1 * 0.25f + v)
                            .setColor(0.86f, 0.9f, 1.0f, a).setLight(lc);
                    any = true;
                }
            }
        }
        // `buildOrThrow` throws on an empty batch, which is why the `any` flag is tracked. `build`
        // ends an empty batch without drawing.
        if (any) {
            BufferUploader.drawWithShader(bb.buildOrThrow());
        } else {
            bb.build();
        }
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        light.turnOffLightLayer();
    }

    /** Counts rain ticks between rain sounds. */
    private static int soundTime;

    /** Splash particles around the camera and the occasional rain sound. */
    static void tick(final ClientLevel level, final int ticks, final Camera camera) {
        final Minecraft mc = Minecraft.getInstance();
        final float strength = OgClient.rain(1.0f);
        if (strength <= 0.01f) return;
        // Seeding from the tick count makes each tick's sample positions the same for that tick
        // value.
        final RandomSource rnd = RandomSource.create((long) ticks * 312987231L);
        final BlockPos at = BlockPos.containing(camera.getPosition());
        final ParticleStatus ps = mc.options.particles().get();
        // n is 160 × strength², halved for decreased particles and halved again without fancy
        // graphics, with integer truncation. Example: strength 0.5 gives 40, then 20, then 10.
        int n = (int) (160.0f * strength * strength) / (ps == ParticleStatus.DECREASED ? 2 : 1);
        if (!Minecraft.useFancyGraphics()) n /= 2;
        BlockPos last = null;
        for (int i = 0; i < n; i++) {
            // Samples the surface of a random column within ±10 blocks of the camera on x and z.
            final BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
                    at.offset(rnd.nextInt(21) - 10, 0, rnd.nextInt(21) - 10));
            // Skips columns at the world's minimum height or whose surface is more than 10 blocks
            // above or below the camera.
            if (top.getY() <= level.getMinBuildHeight() || top.getY() > at.getY() + 10 || top.getY() < at.getY() - 10) continue;
            // The splash lands on the block just under the heightmap position.
            last = top.below();
            // With minimal particles it stops at the first accepted column without spawning
            // anything, but `last` is already set, so a sound can still play.
            if (ps == ParticleStatus.MINIMAL) break;
            final double fx = rnd.nextDouble();
            final double fz = rnd.nextDouble();
            final BlockState s = level.getBlockState(last);
            // Takes the higher of the collision top at (fx, fz) and the fluid height, so splashes
            // sit on slabs and on water.
            final double h = Math.max(s.getCollisionShape(level, last).max(Direction.Axis.Y, fx, fz),
                    level.getFluidState(last).getHeight(level, last));
            level.addParticle(ParticleTypes.RAIN, last.getX() + fx, last.getY() + h, last.getZ() + fz, 0.0, 0.0, 0.0);
        }
        // The check runs only when some column was accepted, and `soundTime` advances only then.
        // From 0, the first call fails; the second passes half the time; a third always passes,
        // because nextInt(2) < 2. So a sound plays every two or three qualifying ticks.
        if (last != null && rnd.nextInt(2) < soundTime++) {
            soundTime = 0;
            // When the sampled surface is above the camera and the camera's own column is covered,
            // the muffled overhead sound plays at lower volume and half pitch.
            final boolean under = last.getY() > at.getY() + 1 && level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, at).getY() > at.getY();
            if (under) {
                level.playLocalSound(last, SoundEvents.WEATHER_RAIN_ABOVE, SoundSource.WEATHER, 0.18f * strength, 0.5f, false);
            } else {
                level.playLocalSound(last, SoundEvents.WEATHER_RAIN, SoundSource.WEATHER, 0.32f * strength, 1.0f, false);
            }
        }
    }

    /** True when the camera column is open to the sky. */
    static boolean open(final ClientLevel level, final Camera camera) {
        final BlockPos at = BlockPos.containing(camera.getPosition());
        // Example: with the camera in block y 64, a heightmap height of 65 or less counts as open.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, at.getX(), at.getZ()) <= at.getY() + 1;
    }
}
