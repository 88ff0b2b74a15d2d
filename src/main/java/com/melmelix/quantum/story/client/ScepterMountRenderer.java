/*
 * Draws one scepter mount block entity each frame, choosing by the block state's PART value
 * between a stand (a cradle built from boxes, plus the baked staff model lying on its side) and a
 * console (a tilted screen with an animated display and two lights). render centres the pose on
 * the block and turns it to FACING, then passes it to the part helpers, which emit geometry
 * through box, quad and vert using single-texel swatches of one atlas. One time value, game time
 * modulo 24000 plus the partial tick, drives the gem pulse, the screen frames and the blink. While
 * StoryState.scepterGone is set, the staff is hidden and the mount always draws as inactive.
 */
package com.melmelix.quantum.story.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.mischief.loki.client.LokiArtModels;
import com.melmelix.quantum.story.ScepterMountBlock;
import com.melmelix.quantum.story.ScepterMountBlockEntity;
import com.melmelix.quantum.story.StoryState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Renders the scepter mount. The stand part draws a cradle holding the model staff
 * (unless the scepter is gone); the console part draws a tilted screen with an
 * animated display and two indicator lights.
 */
public class ScepterMountRenderer implements BlockEntityRenderer<ScepterMountBlockEntity> {

    private static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/quantum/scepter_mount.png");
    /**
     * Divides texel positions into UVs, so the atlas is taken as 64 texels square; for example
     * texel 29.5 becomes u ≈ 0.461.
     */
    private static final float TEXTURE_SIZE = 64f;

    /** Top of the plate. */
    static final float TOP = 0.9375f;
    /** Height of the mounted staff's axis. */
    static final float AXIS_Y = 1.44f;
    /** Offset of the staff axis along +x. */
    static final float CRADLE_X = 0.35f;

    // Texel positions of the solid colour swatches in the atlas.
    private static final float[] STEEL = {1.5f, 1.5f}, STEEL_DK = {5.5f, 1.5f},
            GOLD = {9.5f, 1.5f}, GOLD_DK = {13.5f, 1.5f}, GOLD_HI = {17.5f, 1.5f},
            GEM = {21.5f, 1.5f}, GEM_HI = {25.5f, 1.5f}, CYAN = {29.5f, 1.5f},
            BODY = {33.5f, 1.5f}, BODY_DK = {37.5f, 1.5f}, BEZEL = {41.5f, 1.5f},
            GEM_CORE = {45.5f, 1.5f};

    /** Width and height of one screen animation frame in the atlas, in texels. */
    private static final int SW = 16, SH = 12;
    /**
     * gem is a child of staff, so it only lands in the right place once staff's own transform has
     * been applied, which lyingStaff does before drawing it.
     */
    private final ModelPart staff, gem;

    public ScepterMountRenderer(BlockEntityRendererProvider.Context ctx) {
        ModelPart root = ctx.bakeLayer(LokiArtModels.STAFF);
        staff = root.getChild("staff");
        gem = staff.getChild("gem");
    }

    @Override
    public AABB getRenderBoundingBox(ScepterMountBlockEntity be) {
        // The mount draws outside its own cube (the plate reaches x ≈ 0.81 from centre and the jaw
        // caps reach y 1.505), so culling uses the block entity's box.
        return be.renderBox();
    }

    @Override
    public void render(ScepterMountBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState s = be.getBlockState();
        // Reading the mount's properties from a different block would fail, so nothing is drawn
        // once the block has been replaced.
        if (!(s.getBlock() instanceof ScepterMountBlock)) return;
        // Wrapping to one day keeps t small so the sine arguments keep float precision; 24000 is a
        // multiple of the 16-tick frame and blink cycles, so those cycles carry on without a jump.
        long worldTime = be.getLevel() == null ? 0 : be.getLevel().getGameTime() % 24000L;
        float t = worldTime + partialTick;
        boolean repossessed = StoryState.scepterGone;
        boolean active = s.getValue(ScepterMountBlock.ACTIVE) && !repossessed;
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        // Negating FACING's yaw: SOUTH (yaw 0) applies no turn, and the other facings turn the
        // local x and z axes with it.
        pose.mulPose(Axis.YP.rotationDegrees(-s.getValue(ScepterMountBlock.FACING).toYRot()));
        ScepterMountBlock.Part part = s.getValue(ScepterMountBlock.PART);
        if (part == ScepterMountBlock.Part.STAND) {
            VertexConsumer vc = buffers.getBuffer(
                    RenderType.entityCutoutNoCull(TEXTURE));
            cradle(vc, pose.last(), light, t, active);
            // Only the staff is dropped when the scepter is gone; the cradle stays.
            if (!repossessed) lyingStaff(pose, buffers, light, t, active);
        } else if (part == ScepterMountBlock.Part.CONSOLE) {
            console(buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)),
                    pose.last(), light, t, active);
        }
        // Balances the push above; the early return happens before that push, so the stack stays
        // balanced.
        pose.popPose();
    }

    /** Model-space y positions of the two holders along the staff. */
    static final float[] HOLD = {4f, -5.5f};
    /**
     * Midpoint of HOLD: (4 + -5.5) / 2 = -0.75.
     */
    static final float HOLD_MID = -0.75f;
    /** Converts a model y position on the staff into a block-space x position. */
    static float along(float modelY) { return CRADLE_X + (modelY - HOLD_MID) / 16f; }

    private static void cradle(VertexConsumer vc, PoseStack.Pose p, int light, float t, boolean active) {
        int glow = LightTexture.FULL_BRIGHT;
        // along(-5.5) = 0.053 and along(4) = 0.647, so with 0.16 of margin the plate spans about
        // -0.107 to 0.807 along x.
        float z0 = along(HOLD[1]) - 0.16f, z1 = along(HOLD[0]) + 0.16f;
        // plate, gold lip and glowing cyan inlay on the +z face
        box(vc, p, z0, TOP, -0.17f, z1, 0.9925f, 0.17f, BEZEL, light);
        box(vc, p, z0 + 0.02f, 0.9925f, -0.15f, z1 - 0.02f, 1.0075f, 0.15f, GOLD_DK, light);
        // Full-bright light lets the inlay glow in the dark; it sits 0.006 proud of the plate's +z
        // face.
        box(vc, p, z0 + 0.05f, 0.9575f, 0.17f, z1 - 0.05f, 0.9775f, 0.176f, CYAN, glow);
        // one post with a collar and a saddle with two jaws per holder
        float r = 2 / 32f, gap = 0.012f;
        for (float holdY : HOLD) {
            float x = along(holdY);
            // neck = 1.44 - 0.0625 - 0.012 = 1.3655, the top of the saddle each staff rests above.
            float neck = AXIS_Y - r - gap;
            box(vc, p, x - 0.040f, 1.0075f, -0.05f, x + 0.040f, neck - 0.03f, 0.05f, BEZEL, light);
            box(vc, p, x - 0.050f, 1.1375f, -0.06f, x + 0.050f, 1.1775f, 0.06f, GOLD, light);
            box(vc, p, x - 0.045f, neck - 0.03f, -r - gap - 0.05f, x + 0.045f, neck, r + gap + 0.05f, GOLD, light);
            // side -1 and +1 mirror the jaw pair; min and max keep the low coordinate first, for
            // example side -1 gives ja = -0.0745 and jb = -0.1195.
            for (int side = -1; side <= 1; side += 2) {
                float ja = side * (r + gap), jb = side * (r + gap + 0.045f);
                box(vc, p, x - 0.035f, neck - 0.03f, Math.min(ja, jb), x + 0.035f, AXIS_Y + 0.045f, Math.max(ja, jb), BEZEL, light);
                box(vc, p, x - 0.040f, AXIS_Y + 0.045f, Math.min(ja, jb) - 0.004f, x + 0.040f, 1.5050001f, Math.max(ja, jb) + 0.004f, GOLD_HI, light);
            }
        }
    }

    /** Staff lying on its side in the cradle, with a pulsing emissive gem. */
    private void lyingStaff(PoseStack pose, MultiBufferSource buffers, int light, float t, boolean active) {
        pose.pushPose();
        // Rolling -90° about z turns model +y into block +x, so the staff lies along the same axis
        // that along() measures.
        pose.translate(CRADLE_X, AXIS_Y, 0);
        pose.mulPose(Axis.ZP.rotationDegrees(-90f));
        // Part positions are in sixteenths, so y 0.75 cancels HOLD_MID: model y maps to CRADLE_X +
        // (y + 0.75) / 16, the same as along(y), which puts each holder under the matching staff
        // point. The part is one shared instance, so its position and rotations are reset before
        // every draw.
        staff.setPos(0, 0.75f, 0);
        staff.xRot = staff.yRot = staff.zRot = 0f;
        staff.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(LokiArtModels.STAFF_TEXTURE)),
                light, OverlayTexture.NO_OVERLAY);
        if (!ShaderCompat.shadowPass()) {
            // breath ranges from 0.1 to 1.0; it pulses about every 29 ticks when active and about
            // every 105 ticks when idle.
            float breath = 0.55f + 0.45f * Mth.sin(t * (active ? 0.22f : 0.06f));
            // The product of two sines tops 0.85 only near their shared peaks, which gives brief
            // flashes to full brightness.
            if (active && Mth.sin(t * 1.7f) * Mth.sin(t * 0.43f) > 0.85f) breath = 1f;
            int c = (int) (255 * breath);
            staff.translateAndRotate(pose);
            // The colour packs breath as opaque grey, for example breath 0.55 gives c = 140 and
            // 0xff8c8c8c.
            gem.render(pose, buffers.getBuffer(RenderType.eyes(LokiArtModels.STAFF_TEXTURE)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xff000000 | c << 16 | c << 8 | c);
        }
        pose.popPose();
    }

    /** Console: support post, tilted screen with an animated display, and two indicator lights. */
    private static void console(VertexConsumer vc, PoseStack.Pose base, int light, float t, boolean active) {
        int glow = LightTexture.FULL_BRIGHT;
        // The caller's matrices are copied into a private stack, so the pushes and pops here leave
        // render's stack untouched.
        PoseStack ps = new PoseStack();
        ps.last().pose().set(base.pose());
        ps.last().normal().set(base.normal());
        PoseStack.Pose p = ps.last();
        box(vc, p, -0.06f, 0.69f, -0.30f, 0.06f, 0.8f, -0.20f, BODY_DK, light);
        // the screen, tilted back 14 degrees
        ps.pushPose();
        // The pivot is the top centre of the support post (y 0.8, z -0.25), so the screen tilts
        // about where it meets the post.
        ps.translate(0, 0.8f, -0.25f);
        ps.mulPose(Axis.XP.rotationDegrees(-14f));
        p = ps.last();
        box(vc, p, -0.4f, 0, -0.06f, 0.4f, 0.52f, 0.04f, BODY, light);
        box(vc, p, -0.4f, 0, -0.09f, 0.4f, 0.52f, -0.06f, BODY_DK, light);
        box(vc, p, -0.37f, 0.03f, 0.04f, 0.37f, 0.06f, 0.055f, BEZEL, light);
        box(vc, p, -0.37f, 0.46f, 0.04f, 0.37f, 0.49f, 0.055f, BEZEL, light);
        box(vc, p, -0.37f, 0.06f, 0.04f, -0.34f, 0.46f, 0.055f, BEZEL, light);
        box(vc, p, 0.34f, 0.06f, 0.04f, 0.37f, 0.46f, 0.055f, BEZEL, light);
        // display: 4-frame animation row at v=16 when active, static frame at v=32 otherwise
        int frame = active ? (int) (t / 4) % 4 : -1;
        float u0 = frame < 0 ? 0 : frame * SW, v0 = frame < 0 ? 32 : 16;
        // z 0.046 sits in front of the body face (0.04) and behind the bezel front (0.055), inside
        // the frame.
        float x0 = -0.34f, x1 = 0.34f, y0 = 0.06f, y1 = 0.46f, z = 0.046f;
        // Corners go top-left, bottom-left, bottom-right, top-right, so the frame's top row v0
        // maps to the top edge y1.
        vert(vc, p, x0, y1, z, u0 / TEXTURE_SIZE, v0 / TEXTURE_SIZE, glow);
        vert(vc, p, x0, y0, z, u0 / TEXTURE_SIZE, (v0 + SH) / TEXTURE_SIZE, glow);
        vert(vc, p, x1, y0, z, (u0 + SW) / TEXTURE_SIZE, (v0 + SH) / TEXTURE_SIZE, glow);
        vert(vc, p, x1, y1, z, (u0 + SW) / TEXTURE_SIZE, v0 / TEXTURE_SIZE, glow);
        ps.popPose();
        // After the pop, the lights are placed in the untilted post space.
        p = ps.last();
        // indicator lights: one blinks while active, the cyan one always glows
        boolean blink = active && (int) (t / 8) % 2 == 0;
        box(vc, p, 0.24f, 0.52f, 0.441f, 0.30f, 0.56f, 0.452f, blink ? GEM_HI : BEZEL, blink ? glow : light);
        box(vc, p, 0.34f, 0.52f, 0.441f, 0.40f, 0.56f, 0.452f, CYAN, glow);
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                             float u, float v, int light) {
        // White vertex colour leaves the texture unchanged; the +z normal is turned by p along
        // with the quad.
        vc.addVertex(p.pose(), x, y, z).setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(p, 0, 0, 1);
    }

    private static void box(VertexConsumer vc, PoseStack.Pose p,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            float[] texel, int light) {
        // Every vertex samples the centre of one texel, so the whole box shows one flat colour.
        float u = texel[0] / TEXTURE_SIZE, v = texel[1] / TEXTURE_SIZE; // single texel, solid colour
        // The six faces are bottom, top, -z, +z, -x and +x, each given its outward normal.
        quad(vc, p, u, v, light, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        quad(vc, p, u, v, light, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        quad(vc, p, u, v, light, 0, 0, -1, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        quad(vc, p, u, v, light, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        quad(vc, p, u, v, light, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        quad(vc, p, u, v, light, 1, 0, 0, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p, float u, float v, int light, float nx, float ny, float nz,
                             float... c) {
        // c must hold twelve floats, xyz for each of the four corners.
        for (int i = 0; i < 4; i++)
            vc.addVertex(p.pose(), c[i * 3], c[i * 3 + 1], c[i * 3 + 2]).setColor(255, 255, 255, 255)
                    .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(p, nx, ny, nz);
    }
}
