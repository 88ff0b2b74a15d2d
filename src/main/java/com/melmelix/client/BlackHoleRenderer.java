package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemType;
import com.melmelix.power.BlackHoleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;

/**
 * The black hole, built from stacked primitives and emissive textures:
 *
 * <ul>
 *   <li><b>Event horizon</b> — a solid black disc that always faces the camera.</li>
 *   <li><b>Glow</b> — a soft emissive quad behind it.</li>
 *   <li><b>Photon ring</b> — an emissive ring around the disc.</li>
 *   <li><b>Accretion disc</b> — a tilted, spinning ring fading from hot white at the inner
 *       edge to copper at the outer.</li>
 *   <li><b>Polar jets</b> — lightning columns up and down the axis.</li>
 * </ul>
 */
public class BlackHoleRenderer extends EntityRenderer<BlackHoleEntity> {

    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    private static final ResourceLocation DISK = MelmeLixMod.id("textures/misc/black_hole_disk.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/black_hole_glow.png");
    private static final ResourceLocation PHOTON = MelmeLixMod.id("textures/misc/black_hole_ring.png");

    private static final float[] WHITE_RGBA = {1f, 1f, 1f, 1f};

    public BlackHoleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0;
    }

    @Override
    public boolean shouldRender(BlackHoleEntity e, Frustum f,
                                double x, double y, double z) {
        return FxCull.visible(e, f, x, y, z, 40, 48 * 4);
    }

    @Override
    public void render(BlackHoleEntity hole, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Smoothstep of the growth, times the entity's scale.
        float s = hole.growth() * hole.growth() * (3 - 2 * hole.growth()) * hole.scale();
        // Holes below 1% of full size are skipped entirely, including super.render.
        if (s <= 0.01f) return;

        float t = hole.tickCount + partial;
        int fullBright = 0xF000F0;

        boolean low = LowPerf.on();

        // --- the event horizon: black, and always turned to face the camera ---------
        pose.pushPose();
        // Billboarding: the disc, glow and photon ring all face the camera.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        VertexConsumer core = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        // A black disc on the white texture; cutout no-cull keeps it opaque and visible from
        // either side.
        FxDraw.disc(core, pose.last(), 1.15f * s, 24, new float[]{0f, 0f, 0f, 1f}, fullBright);

        if (!low) {
            VertexConsumer glow = buffers.getBuffer(RenderType.eyes(BlackHoleRenderer.GLOW));
            FxDraw.quad(glow, pose.last(), 4.4f * s, new float[]{1f, 0.75f, 0.5f, 1f}, fullBright);
        }

        // The photon ring around the horizon.
        VertexConsumer ring = buffers.getBuffer(RenderType.eyes(BlackHoleRenderer.PHOTON));
        // The ring straddles the horizon, from 0.98 to 1.22 of its radius, so no gap shows at the
        // edge.
        FxDraw.ring(
                ring, pose.last(), 1.15f * s * 0.98f, 1.15f * s * 1.22f, 32,
                6, t * 0.02f, BlackHoleRenderer.WHITE_RGBA, BlackHoleRenderer.WHITE_RGBA, fullBright
        );
        pose.popPose();

        // --- the accretion disc: tilted and spinning ---
        pose.pushPose();
        // The disc is tilted 72° from horizontal, then spun about its own normal.
        pose.mulPose(Axis.XP.rotationDegrees(72f));
        pose.mulPose(Axis.ZP.rotationDegrees(t * 2.6f));
        VertexConsumer disk = buffers.getBuffer(RenderType.eyes(BlackHoleRenderer.DISK));
        float inner = 1.3f * s;
        float outer = 3.8f * s;
        FxDraw.ring(disk, pose.last(), inner, outer, 48, 3, -t * 0.01f, BlackHoleRenderer.DISK_INNER, BlackHoleRenderer.DISK_OUTER, fullBright);
        // A second, counter-rotating inner layer.
        if (!low) FxDraw.ring(disk, pose.last(), 1.25f * s, 2.4f * s, 48, 2, t * 0.017f, BlackHoleRenderer.DISK_INNER, BlackHoleRenderer.DISK_OUTER, fullBright);
        pose.popPose();

        // --- the polar jets, along a slightly tilted axis ---
        if (!low) {
            pose.pushPose();
            pose.mulPose(Axis.XP.rotationDegrees(-18f));
            // The seed changes every two ticks, so the jets reshape every other tick.
            BlackHoleRenderer.drawJets(pose, buffers, s, hole.tickCount / 2);
            pose.popPose();
        }

        super.render(hole, yaw, partial, pose, buffers, light);
    }

    /** Three bolts per pole, reseeded every other tick so the jets flicker. */
    private static void drawJets(PoseStack pose, MultiBufferSource buffers, float scale, int phase) {
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());

        // A fixed seed per phase gives the same bolts for every frame within that phase.
        RandomSource rand = RandomSource.create(phase * 31L);
        float[] core = StoneColours.shift(GemType.SPACE, new float[]{0.85f, 0.95f, 1f, 0.7f});
        float[] halo = StoneColours.shift(GemType.SPACE, new float[]{0.3f, 0.55f, 1f, 0.35f});

        // The jets start at the edge of the horizon, not at its centre.
        float base = 1.15f * scale;
        for (int dir : new int[]{1, -1}) {
            for (int n = 0; n < 3; n++) {
                List<Vector3f> points = new ArrayList<>();
                float length = (4f + rand.nextFloat() * 1.5f) * scale;
                for (int i = 0; i <= 6; i++) {
                    float t = i / 6f;
                    // The jitter widens along the jet, from 0.15 to 0.70 times the scale factor.
                    float spread = 0.15f + t * 0.55f;
                    points.add(new Vector3f(
                            (float) rand.nextGaussian() * spread * scale * 0.4f,
                            dir * (base + t * length),
                            (float) rand.nextGaussian() * spread * scale * 0.4f
                    ));
                }
                LightningDraw.bolt(pose.last().pose(), vc, points, 0.06f * scale + 0.02f, 0.8f, core, halo);
            }
        }
    }

    /* Accretion disc: hot white at the inner edge, copper at the outer. */
    private static final float[] DISK_INNER = {1f, 0.95f, 0.85f, 1f};
    private static final float[] DISK_OUTER = {0.9f, 0.35f, 0.12f, 1f};

    @Override
    public ResourceLocation getTextureLocation(BlackHoleEntity hole) {
        // Unused for drawing, since every pass picks its own render type.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
