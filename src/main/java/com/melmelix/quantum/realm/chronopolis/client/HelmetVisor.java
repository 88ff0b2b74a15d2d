package com.melmelix.quantum.realm.chronopolis.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.realm.chronopolis.RuinedHelmet;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Emissive visor of the ruined helmet, drawn over the player's head as a grid of
 * {@link #NX}x{@link #NY} cells.
 *
 * ONE texture covers the whole grid and every cell reads it over its own slice of u/v 0-1, so
 * there is nothing to atlas and no sub-rect UV math. On top of the grid sits the helmet glow and,
 * outside low-performance mode, a moving sheen pass.
 */
public final class HelmetVisor extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** The single emissive plate the grid samples. */
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/ruined_helmet_visor.png");

    /** Plain texture for the sheen pass; the colour comes entirely from the vertices. */
    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");

    /** The helmet's glow. See {@link HelmetModel#glow}. */
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/ruined_helmet_glow.png");

    /**
     * Packed light with block and sky both at their maximum of 240 (0xF0), so the visor ignores
     * world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /** The visor's grid size. */
    private static final int NX = 6;
    private static final int NY = 3;

    public HelmetVisor(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partial, float age, float headYaw, float headPitch) {
        if (!RuinedHelmet.worn(player) || player.isInvisible()) return;
        // Nothing is drawn during a shader shadow pass.
        if (ShaderCompat.shadowPass()) return;

        pose.pushPose();
        getParentModel().head.translateAndRotate(pose);
        // Offsetting time by the entity id, seven ticks apart, keeps two players' visors from
        // pulsing in step.
        draw(pose, buffers, age + player.getId() * 7f);
        pose.popPose();
    }

    /**
     * Draw the visor in whatever space the caller has put it.
     */
    public static void draw(PoseStack pose, MultiBufferSource buffers, float t) {
        // In low-performance mode the grid collapses to a single cell and the sheen pass is skipped.
        boolean low = LowPerf.on();
        PoseStack.Pose p = pose.last();
        // With one cell the whole plate maps to u/v 0-1 on a single quad, so the texture still
        // reads whole.
        int nx = low ? 1 : NX;
        int ny = low ? 1 : NY;

        // Just in front of the head's face.
        float z = -0.29375f;

        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE));
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) cell(vc, p, i, j, nx, ny, z, t, false);
        }

        // The glow, pulsing slowly over the plate.
        HelmetModel.glow(pose, buffers.getBuffer(RenderType.eyes(GLOW)), 0.82f + 0.1f * Mth.sin(t * 0.08f));

        // Low mode stops after the glow; the sheen needs the full grid, because its colour is
        // sampled only at cell corners.
        if (low) return;

        // A sheen shell laid just in front of the grid: the same cells, visible only where the
        // moving band of light passes.
        VertexConsumer sh = buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
        for (int i = 0; i < nx; i++) {
            // The sheen sits 0.0025 closer to the viewer than the grid so the two coplanar layers
            // do not z-fight.
            for (int j = 0; j < ny; j++) cell(sh, p, i, j, nx, ny, z - 0.0025f, t, true);
        }
    }

    private static void cell(VertexConsumer vc, PoseStack.Pose p, int i, int j,
                             int nx, int ny, float z, float t, boolean sheen) {
        // The cell's slice of the plate, and the slice of the visor area it covers.
        float u0 = i / (float) nx, u1 = (i + 1) / (float) nx;
        float v0 = j / (float) ny, v1 = (j + 1) / (float) ny;
        // The visor spans -3.3 to 3.3 pixels across and -6.2 to -3.4 up, divided by 16 to get
        // block units; cell 0 of 6 covers x from -3.3/16 to -2.2/16.
        float x0 = Mth.lerp(u0,  -3.3f, 3.3f) / 16f, x1 = Mth.lerp(u1,  -3.3f, 3.3f) / 16f;
        float y0 = Mth.lerp(v0, -6.2f, -3.4f) / 16f, y1 = Mth.lerp(v1, -6.2f, -3.4f) / 16f;

        // Corners go counter-clockwise as seen from the front, matching the -Z normal of the face.
        vertex(vc, p, x1, y0, z, u1, v0, t, sheen);
        vertex(vc, p, x0, y0, z, u0, v0, t, sheen);
        vertex(vc, p, x0, y1, z, u0, v1, t, sheen);
        vertex(vc, p, x1, y1, z, u1, v1, t, sheen);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p,
                               float x, float y, float z, float u, float v, float t, boolean sheen) {
        int r, g, b, a;
        if (sheen) {
            // A diagonal band of pale light sweeping across the visor; transparent outside the band.
            float phase = (t * 0.012f) % 1f * 2.6f - 0.8f;
            float d = (u * 0.8f + v * 0.5f) / 1.3f - phase;
            // The band is 1/6 of the diagonal on either side of its centre; at d = 0.1 it is 0.4,
            // and squared alpha gives round(150 * 0.16) = 24.
            float band = Math.max(0f, 1f - Math.abs(d) * 6.0f);
            r = 200;
            g = 235;
            b = 255;
            a = Math.round(150f * band * band);
        } else {
            float wave = 0.5f + 0.5f * Mth.sin(u * 4.1f + v * 2.7f - t * 0.11f);
            float flick = 0.94f + 0.06f * Mth.sin(t * 0.73f + u * 9f);
            float k = (0.78f + 0.22f * wave) * flick;
            r = Math.round(170f * k);
            g = Math.round(215f * k);
            b = 255;
            // Alpha stays between 0.82 and 1.0 of 255, so the plate never fades out entirely, only
            // shimmers.
            a = Math.round(255f * (0.82f + 0.18f * wave));
        }
        vc.addVertex(p.pose(), x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(p, 0, 0, -1);
    }
}
