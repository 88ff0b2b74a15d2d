/*
 * HUD layer that draws a white full-screen flash fading over 14 ticks after FlightClient.boomAge
 * resets. While the player is flying fast, it also draws radial streaks. The number of streaks and
 * their opacity grow with the speed factor, and boosting adds 40 streaks and raises opacity.
 * Low-performance mode halves the streaks and skips the flash. Each streak's random values come
 * from a generator seeded by its index and a 4-tick time bucket, so the pattern holds within a
 * bucket and jumps between buckets. Every streak goes into one quad mesh drawn in a single call.
 */
package com.melmelix.client.flight;

import com.melmelix.client.ClientCinematic;
import com.melmelix.client.LowPerf;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;

public class FlightOverlay implements LayeredDraw.Layer {
    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || ClientCinematic.active()) return;
        float partial = delta.getGameTimeDeltaPartialTick(false);
        int w = g.guiWidth(), h = g.guiHeight();
        boolean low = LowPerf.on();

        float boom = FlightClient.boomAge + partial;
        if (boom < 14.0F && !low) {
            // Quadratic fade: at boom=7, a=0.5, and alpha is 0.25*220=55.
            float a = 1.0F - boom / 14.0F;
            // Alpha goes in the top byte over white RGB.
            g.fill(0, 0, w, h, (int) (a * a * 220.0F) << 24 | 0xFFFFFF);
        }

        if (!FlightClient.flying(mc.player)) return;
        float s = Mth.clamp(FlightClient.speedFactor(mc.player, partial), 0.0F, 2.2F);
        if (s < 0.45F) return;
        boolean boost = FlightClient.boosting(mc.player);
        // Example: s=1.45 gives 40 lines, 80 if boosting, and in low mode half of that. At s=0.45
        // without boost there are none.
        int lines = (int) ((s - 0.45F) * 40.0F) + (boost ? 40 : 0);
        if (low) lines /= 2;
        float time = mc.player.tickCount + partial;
        float cx = w / 2.0F, cy = h / 2.0F;
        // Half the screen diagonal, so streak radii scale to the distance from centre to corner.
        float reach = (float) Math.hypot(cx, cy);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder bb = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f m = g.pose().last().pose();
        for (int i = 0; i < lines; i++) {
            // The seed changes only when time/4 crosses a whole number, so each streak keeps its
            // angle and size for 4 ticks.
            RandomSource r = RandomSource.create(i * 7919L + (long) (time / 4.0F) * 104729L);
            // Life runs 0 to just under 1 and pushes a streak's start outward by up to 0.3 of
            // reach.
            float life = (time % 4.0F + r.nextFloat() * 4.0F) / 8.0F;
            float ang = r.nextFloat() * Mth.TWO_PI;
            float r0 = reach * (0.25F + 0.5F * r.nextFloat() + life * 0.3F);
            float len = reach * (0.06F + 0.18F * r.nextFloat()) * (0.6F + 0.4F * s);
            float wd = 0.35F + r.nextFloat() * 0.6F;
            // Opacity fades in as s rises from 0.45 to 0.95. Boost multiplies it by 1.3, and the
            // result is clamped to 1 below.
            float alpha = (0.18F + 0.30F * r.nextFloat()) * Math.min(1.0F, (s - 0.45F) * 2.0F)
                    * (boost ? 1.3F : 1.0F);
            float c = Mth.cos(ang), sn = Mth.sin(ang);
            float x0 = cx + c * r0, y0 = cy + sn * r0;
            float x1 = cx + c * (r0 + len), y1 = cy + sn * (r0 + len);
            // Perpendicular to the streak direction, scaled to its half-width wd.
            float px = -sn * wd, py = c * wd;
            int a0 = (int) (Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F);
            // inner end fully transparent, outer end fades in
            bb.addVertex(m, x0 - px, y0 - py, 0).setColor(255, 255, 255, 0);
            bb.addVertex(m, x0 + px, y0 + py, 0).setColor(255, 255, 255, 0);
            bb.addVertex(m, x1 + px, y1 + py, 0).setColor(255, 255, 255, a0);
            bb.addVertex(m, x1 - px, y1 - py, 0).setColor(255, 255, 255, a0);
        }
        MeshData mesh = bb.build();
        // build returns null when no quads were added, which happens when lines is 0.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
        RenderSystem.disableBlend();
    }
}
