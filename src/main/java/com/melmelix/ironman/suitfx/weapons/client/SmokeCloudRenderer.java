package com.melmelix.ironman.suitfx.weapons.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.ironman.suitfx.weapons.SmokeCloudEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The smoke cloud's body: its radius is filled with overlapping smoke puffs that
 * churn slowly, sized by the cloud's current radius and faded by its density.
 */
public class SmokeCloudRenderer extends EntityRenderer<SmokeCloudEntity> {
    private static final ResourceLocation TEX = MelmeLixMod.id("textures/misc/white.png");

    public SmokeCloudRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    /** The body's frustum must follow the potential size, not the anchor point. */
    @Override
    public boolean shouldRender(SmokeCloudEntity e, Frustum f, double csx, double csy, double csz) {
        // The camera position arguments are ignored; only the culling box is tested.
        return f.isVisible(e.getBoundingBoxForCulling());
    }

    @Override
    public void render(SmokeCloudEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        // Drawn in the late glow pass.
        if (LateGlow.deferring()) {
            Vec3 at = e.getPosition(partial);
            float r = e.radiusNow(partial), dens = e.density(partial), grown = e.grown(partial);
            float time = e.tickCount + partial;
            // The id-based seed gives each cloud its own layout, and the same one every frame.
            long seed = e.getId() * 341873128712L;
            LateGlow.defer((ps, bs) ->
                    draw(ps.last().pose(), bs, at, r, dens, grown, time, seed, light));
        }
        super.render(e, yaw, partial, pose, buffer, light);
    }

    /** Puff layout is seeded per cloud, so it stays the same from frame to frame. */
    private static void draw(Matrix4f m, MultiBufferSource bs, Vec3 atW, float r, float dens,
                             float grown, float time, long seed, int light) {
        // A cloud with almost no density skips drawing, and so never ends the smoke batch.
        if (dens <= 0.002f) return;
        Vec3 cam = LateGlow.camera();
        VertexConsumer vc = bs.getBuffer(WeaponDraw.smokeType());
        RandomSource rnd = RandomSource.create(seed);
        // Every random draw happens inside the loop, so the puff count changes the layout, and low
        // performance mode uses a different set of puffs.
        int puffs = LowPerf.on() ? 9 : 20;
        for (int i = 0; i < puffs; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            // The elevation factor runs from about -0.39 to 0.72 radians, so more puffs sit above
            // the centre.
            double elev = (rnd.nextDouble() - 0.35) * 1.1;   // biased upward
            // The square root of a uniform value pushes puffs outward, and distances stay between
            // 0.15r and 0.85r.
            double d = (0.15 + 0.7 * Math.sqrt(rnd.nextDouble())) * r;  // dense at the core
            float size = r * (0.42f + 0.30f * rnd.nextFloat());
            float shade = 0.75f + 0.35f * rnd.nextFloat();
            float ph = rnd.nextFloat() * 6.28f, drift = 0.02f + 0.03f * rnd.nextFloat();
            // Slow internal churn: each puff wanders and lofts a little, so the mass
            // roils instead of sitting static.
            Vec3 off = new Vec3(Math.cos(ang) * Math.cos(elev),
                    Math.sin(elev) * 0.6, Math.sin(ang) * Math.cos(elev))
                    .scale(d).add(Math.sin(time * drift + ph) * 0.25,
                    time * 0.004 * (1 + (i % 3)), Math.cos(time * drift + ph) * 0.25);
            Vector3f p = WeaponDraw.rel(atW.add(off), cam);
            float[] col = { Math.min(1f, WeaponDraw.SMOKE_RED[0] * shade),
                    WeaponDraw.SMOKE_RED[1] * shade, WeaponDraw.SMOKE_RED[2] * shade };
            float a = 0.50f * dens * (0.6f + 0.4f * grown) * (0.85f + 0.15f * Mth.sin(time * 0.07f + ph));
            WeaponDraw.puff(vc, m, p, size, col, a, light);
        }
        // The batch can only be ended when the source is a BufferSource; otherwise the puffs are
        // left in the open buffer.
        if (bs instanceof MultiBufferSource.BufferSource src) src.endBatch(WeaponDraw.smokeType());
    }

    @Override
    public ResourceLocation getTextureLocation(SmokeCloudEntity e) { return TEX; }
}
