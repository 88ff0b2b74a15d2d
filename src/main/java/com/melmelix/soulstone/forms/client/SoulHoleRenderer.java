/*
 * Draws the hole entity as a black hole. A camera-facing group holds the black core, an optional
 * orange halo and a photon ring. Below that sit one or two tilted accretion rings that spin in
 * opposite directions, and lightning bolts reach out above and below. Every size comes from one
 * scale `s`, and `t` drives all motion. Low-effects mode drops the halo, the second disk and the
 * lightning. Each group pushes and pops its own pose, so no rotation carries into the next group.
 */
package com.melmelix.soulstone.forms.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LightningDraw;
import com.melmelix.soulstone.forms.SoulHoleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;

/** Black-hole visual: a pure-black disc with a bright photon ring and a hot halo, a glowing accretion disk, and jagged lightning discharges. */
public class SoulHoleRenderer extends EntityRenderer<SoulHoleEntity> {

    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    private static final ResourceLocation DISK = MelmeLixMod.id("textures/misc/black_hole_disk.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/black_hole_glow.png");
    private static final ResourceLocation PHOTON = MelmeLixMod.id("textures/misc/black_hole_ring.png");

    public SoulHoleRenderer(EntityRendererProvider.Context context) { super(context); this.shadowRadius = 0f; }

    @Override
    public boolean shouldRender(SoulHoleEntity e, net.minecraft.client.renderer.culling.Frustum f, double camX, double camY, double camZ) { return com.melmelix.client.FxCull.visible(e, f, camX, camY, camZ, 40, 256.0); }

    @Override
    public void render(SoulHoleEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource buf, int packedLight) {
        float s = e.size(pt) * 2.2f;
        // Returns before anything is drawn, including `super.render`, while the hole is still too
        // small to see.
        if (s <= 0.01f) return;
        // Adding the partial tick to the tick count gives smooth motion between ticks.
        float t = e.tickCount + pt;
        int L = LightTexture.FULL_BRIGHT;
        boolean low = com.melmelix.client.LowPerf.on();

        pose.pushPose();
        // This applies only to the core, halo and ring. It is popped before the disks, so they
        // keep their own tilt in entity space.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation()); // face the camera
        // Pure-black event-horizon disc.
        VertexConsumer vcCore = buf.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        FxDraw.disc(vcCore, pose.last(), 1.6f * s, 28, new float[]{0f, 0f, 0f, 1f}, L);

        // Hot orange halo behind it (skipped on low-effects).
        if (!low) {
            VertexConsumer vcg = buf.getBuffer(RenderType.eyes(GLOW));
            FxDraw.quad(vcg, pose.last(), 5.5f * s, new float[]{1f, 0.55f, 0.15f, 1f}, L);
        }
        // Bright photon ring just outside the horizon.
        VertexConsumer vcp = buf.getBuffer(RenderType.eyes(PHOTON));
        float[] hot = {1f, 0.92f, 0.8f, 1f};
        // The inner radius is just inside the black disc, so no gap shows between them. For s = 1
        // the ring spans 1.568 to 2.0.
        FxDraw.ring(vcp, pose.last(), 1.6f * s * 0.98f, 1.6f * s * 1.25f, 36, 6f, t * 0.02f, hot, hot, L);
        pose.popPose();

        // Accretion disk — two yellow→orange swirls tilted at different angles (one on low-effects).
        float[] diskIn = {1f, 0.85f, 0.55f, 1f};
        float[] diskOut = {1f, 0.42f, 0.08f, 1f};
        for (int i = 0; i < (low ? 1 : 2); i++) {
            pose.pushPose();
            // Disk 0 is tilted to 74° and disk 1 to 114°, so they cross rather than overlap.
            pose.mulPose(Axis.XP.rotationDegrees(90f - (i == 0 ? 16f : -24f)));
            pose.mulPose(Axis.YP.rotationDegrees(i * 40f));
            // The two disks turn opposite ways, at 2.8° and −1.9° per tick.
            pose.mulPose(Axis.ZP.rotationDegrees(t * (i == 0 ? 2.8f : -1.9f)));
            VertexConsumer vc = buf.getBuffer(RenderType.eyes(DISK));
            FxDraw.ring(vc, pose.last(), 1.3f * s, (i == 0 ? 4.2f : 3.0f) * s, 48, 3f, -t * 0.01f, diskIn, diskOut, L);
            pose.popPose();
        }

        // Lightning — jagged discharges arcing out from the singularity, above and below.
        // None on low-effects.
        if (low) { super.render(e, yaw, pt, pose, buf, packedLight); return; }
        pose.pushPose();
        pose.mulPose(Axis.XP.rotationDegrees(-16f));
        VertexConsumer vcl = buf.getBuffer(net.minecraft.client.renderer.RenderType.lightning());
        // The seed changes only every second tick and differs by entity id. Bolts therefore hold
        // their shape across the frames of two ticks and differ between holes. For tickCount 7 and
        // id 5 the seed is 3·31+5 = 98.
        RandomSource rs = RandomSource.create((long) (e.tickCount / 2) * 31L + e.getId());
        float[] lin = {1f, 0.85f, 0.6f, 0.75f};
        float[] lout = {1f, 0.45f, 0.1f, 0.4f};
        for (int dir : new int[]{1, -1}) {
            for (int b = 0; b < 3; b++) {
                List<Vector3f> path = new ArrayList<>();
                // Each bolt reaches 4.5s to 6.5s past the horizon.
                float reach = (4.5f + rs.nextFloat() * 2.0f) * s;
                for (int k = 0; k <= 6; k++) {
                    float seg = k / 6f;
                    // Sideways jitter grows from 0.15 at the root to 0.7 at the tip, so bolts fan
                    // out.
                    float spread = 0.15f + seg * 0.55f;
                    // Points start at the horizon edge (1.6s) and march outward along Y. `dir`
                    // mirrors them to the opposite side.
                    path.add(new Vector3f((float) rs.nextGaussian() * spread * s * 0.4f,
                            dir * (1.6f * s + seg * reach), (float) rs.nextGaussian() * spread * s * 0.4f));
                }
                // The constant 0.02 keeps bolts visible when `s` is tiny.
                LightningDraw.bolt(pose.last().pose(), vcl, path, 0.06f * s + 0.02f, 0.8f, lin, lout);
            }
        }
        pose.popPose();
        // The low-effects branch also calls `super.render` before returning, so both paths end the
        // same way.
        super.render(e, yaw, pt, pose, buf, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(SoulHoleEntity e) { return net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS; }
}
