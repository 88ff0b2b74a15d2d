/*
 * Draws a red lightning bolt entity as a jagged column 36 blocks tall plus a few short branches,
 * all rebuilt every frame from a seeded random source. The render pass computes a fade from the
 * entity's age, then asks LateGlow to run a drawing callback that builds point paths with path and
 * hands each one to LightningDraw.bolt. Because the seed depends only on entity id and a coarse
 * age bucket, frames in the same bucket rebuild an identical shape.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.chambers.RedBoltEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;

/** Red lightning bolt: a bright core column with branching fingers that fades out after a few ticks. */
public class RedBoltRenderer extends EntityRenderer<RedBoltEntity> {

    private static final float[] CORE = {1f, 0.75f, 0.7f, 1f};
    private static final float[] HALO = {0.95f, 0.08f, 0.1f, 0.6f};

    public RedBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Skips frustum culling so the bolt is drawn wherever it stands relative to the camera.
     */
    @Override
    public boolean shouldRender(RedBoltEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        return true;
    }

    @Override
    public void render(RedBoltEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffer, int light) {
        float age = entity.tickCount + partialTick;
        // Full strength for the first two ticks, then linear decay reaching zero at age 9; at age
        // 5.5 the fade is 1 - 3.5/7 = 0.5.
        float fade = age < 2f ? 1f : Math.max(0f, 1f - (age - 2f) / 7f);
        if (fade <= 0f) return;
        boolean low = LowPerf.on();
        // Seed changes every few ticks so the bolt shape flickers; slower in low-performance mode.
        long seed = entity.getId() * 31L + (long) (age / (low ? 6 : 2));

        LateGlow.energy(pose, buffer, RenderType.lightning(), (m, vc) -> {
            // Recreated from the seed on each call so every frame in one age bucket draws the same
            // random values in the same order; branch choices depend on how much the main path
            // consumed first.
            RandomSource rand = RandomSource.create(seed);
            // Main column from the sky down to its struck point.
            List<Vector3f> main = path(rand, new Vector3f(0, 36, 0), new Vector3f(0, 0, 0), 14, 1.6f);
            LightningDraw.bolt(m, vc, main, 0.16f, fade, CORE, HALO);

            // Branching fingers.
            int branches = low ? 1 : 3;
            for (int b = 0; b < branches; b++) {
                // The main path has 15 points, so nextInt(10) plus 2 picks index 2 to 11, keeping
                // branch starts off the top two and bottom three points.
                Vector3f from = main.get(2 + rand.nextInt(main.size() - 5));
                Vector3f to = new Vector3f(from).add(
                        (rand.nextFloat() - 0.5f) * 10f, -4f - rand.nextFloat() * 6f, (rand.nextFloat() - 0.5f) * 10f);
                LightningDraw.bolt(m, vc, path(rand, from, to, 6, 1.0f), 0.08f, fade * 0.8f, CORE, HALO);
            }
        });
    }

    /**
     * Returns segs + 1 points evenly spaced from a to b; only interior points are jittered, so the
     * endpoints stay exact, and vertical jitter is a quarter of horizontal.
     */
    private static List<Vector3f> path(RandomSource rand, Vector3f a, Vector3f b, int segs, float jitter) {
        List<Vector3f> out = new ArrayList<>();
        for (int i = 0; i <= segs; i++) {
            float t = i / (float) segs;
            Vector3f p = new Vector3f(a).lerp(b, t);
            if (i > 0 && i < segs) {
                p.add((rand.nextFloat() - 0.5f) * jitter * 2f, (rand.nextFloat() - 0.5f) * jitter * 0.5f,
                        (rand.nextFloat() - 0.5f) * jitter * 2f);
            }
            out.add(p);
        }
        return out;
    }

    @Override
    public ResourceLocation getTextureLocation(RedBoltEntity entity) {
        return MelmeLixMod.id("textures/misc/white.png");
    }
}
