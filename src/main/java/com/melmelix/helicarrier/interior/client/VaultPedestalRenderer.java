package com.melmelix.helicarrier.interior.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.helicarrier.interior.HubFixtureBlockEntity;
import com.melmelix.helicarrier.interior.VaultTesseract;
import com.melmelix.mischief.MischiefClientState;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * Renders the Vault pedestal: a cradle with a steel-framed glass case on top, a glowing
 * floor ring with rotating dashes around it, and inside the case either the tesseract
 * (a layered glowing core around the textured cube) or, when it is gone, a small amber
 * marker on the empty cradle.
 */
public class VaultPedestalRenderer implements BlockEntityRenderer<HubFixtureBlockEntity> {

    private static final int STEEL = 0x9AA4AE;
    private static final int DARK = 0x22262C;
    private static final int CYAN = 0x38D8FF;
    private static final int BLUE = 0x4FA8FF;
    private static final int AMBER = 0xFFB347;
    private static final int GLASS = 0xD8F0FF;
    /** Pedestal geometry, in blocks above the fixture's base. */
    private static final float CRADLE = 2.0F, CASE_TOP = 3.15F, CASE_R = 0.42F;
    private static final float TESS_H = 0.25F;

    private static final ResourceLocation TESSERACT_TEX = MelmeLixMod.id("textures/misc/tesseract.png");

    public VaultPedestalRenderer(BlockEntityRendererProvider.Context context) {
    }

    public int getViewDistance() {
        return 96;
    }

    @Override
    public boolean shouldRenderOffScreen(HubFixtureBlockEntity be) {
        return true; // never cull the pedestal off-screen
    }

    @Override
    public AABB getRenderBoundingBox(HubFixtureBlockEntity be) {
        BlockPos pos = be.getBlockPos();
        // The box spans one block past the fixture on each side and reaches the case top plus the
        // cube height, so the raised case is not culled while its base block is off-screen.
        return new AABB(pos.getX() - 0.5, pos.getY(), pos.getZ() - 0.5,
                pos.getX() + 1.5, pos.getY() + CASE_TOP + TESS_H, pos.getZ() + 1.5);
    }

    @Override
    public void render(HubFixtureBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        if (be.getLevel() == null) return;
        // The cube shows when chapter flag 0x4000000000 is set or story mode is off, and only
        // while this client has not taken it itself.
        boolean taken = (ChapterProgress.clientFlags & 0x4000000000L) != 0L || StoryMode.clientOff;
        taken = taken && !VaultTesseract.clientTaken;
        long flags2 = ChapterProgress.clientFlags2;
        // Either the mischief state or flag2 bit 0x100000000 (ignored when story mode is off)
        // overrides everything above and shows the cradle empty.
        if (MischiefClientState.vaultEmpty || (!StoryMode.clientOff && (flags2 & 0x100000000L) != 0L)) {
            taken = false; // gone — the housing shows empty
        }
        boolean lowPerf = LowPerf.on();
        // Time stands still in low-performance mode, so the dashes hold still; otherwise the game
        // time wraps every 24000 ticks, which keeps the float small enough for smooth sub-tick
        // steps.
        float t = lowPerf ? 0.0F : be.getLevel().getGameTime() % 24000L + partial;
        // Light is sampled two blocks up, at the case level, because the pedestal base block can
        // sit in its own shadow.
        int lit = LevelRenderer.getLightColor(be.getLevel(), be.getBlockPos().above(2));
        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        PoseStack.Pose p = pose.last();
        VertexConsumer solid = buffers.getBuffer(HoloDraw.solid());
        // Cradle — the pad the case sits on.
        HoloDraw.box(solid, p, -0.30F, CRADLE, -0.30F, 0.30F, CRADLE + 0.06F, 0.30F, DARK, 1.0F, lit);
        for (int i = 0; i < 4; i++) {
            // Bits 0 and 1 of i pick the four corners, giving feet at -0.22 and 0.18 on each axis,
            // each 0.04 wide.
            float ox = (i & 1) == 0 ? -0.22F : 0.18F, oz = (i & 2) == 0 ? -0.22F : 0.18F;
            HoloDraw.box(solid, p, ox, CRADLE + 0.06F, oz, ox + 0.04F, CRADLE + 0.24F, oz + 0.04F, STEEL, 1.0F, lit);
        }
        // Case housing — four corner posts and the top rim.
        float cr = CASE_R, y0 = CRADLE + 0.06F, y1 = CASE_TOP, fw = 0.025F;
        for (int i = 0; i < 4; i++) {
            // The posts sit flush inside the case edge at plus or minus CASE_R, each fw wide.
            float ox = (i & 1) == 0 ? -cr : cr - fw, oz = (i & 2) == 0 ? -cr : cr - fw;
            HoloDraw.box(solid, p, ox, y0, oz, ox + fw, y1, oz + fw, STEEL, 1.0F, lit);
        }
        // The four rim bars run the full case width along the north, south, west and east edges.
        HoloDraw.box(solid, p, -cr, y1 - fw, -cr, cr, y1, -cr + fw, STEEL, 1.0F, lit);
        HoloDraw.box(solid, p, -cr, y1 - fw, cr - fw, cr, y1, cr, STEEL, 1.0F, lit);
        HoloDraw.box(solid, p, -cr, y1 - fw, -cr, -cr + fw, y1, cr, STEEL, 1.0F, lit);
        HoloDraw.box(solid, p, cr - fw, y1 - fw, -cr, cr, y1, cr, STEEL, 1.0F, lit);

        // The return must come after the solid parts and pop the pose, or the stack pushed above
        // stays unbalanced.
        if (ShaderCompat.shadowPass()) {
            // Shadow pass: only the solid parts are drawn.
            pose.popPose();
            return;
        }

        VertexConsumer glow = buffers.getBuffer(HoloDraw.glow());
        // Floor ring around the pedestal — it does not turn.
        HoloDraw.ringFlat(glow, p, 0.0F, 0.0F, 0.62F, 0.66F, 32, 1.006F, CYAN, 0.6F, LightTexture.FULL_BRIGHT);
        // Twelve dashes just outside the ring, rotating over time.
        float ang = lowPerf ? 0.0F : (float) ((be.getLevel().getGameTime() + (double) partial) * 0.02D % (Mth.TWO_PI / 12.0D));
        for (int i = 0; i < 12; i++) {
            float a = ang + i * Mth.TWO_PI / 12.0F;
            pose.pushPose();
            // Rotating the pose and drawing each dash at a fixed x of 0.74 to 0.9 puts it on the
            // circle at angle a.
            pose.mulPose(Axis.YP.rotation(-a));
            HoloDraw.flat(glow, pose.last(), 0.74F, -0.03F, 0.9F, 0.03F, 1.006F, CYAN, 0.45F, LightTexture.FULL_BRIGHT);
            pose.popPose();
        }
        if (taken) {
            // The tesseract in its case: a small base disc, a layered glowing core and the
            // textured cube.
            HoloDraw.ringFlat(glow, p, 0.0F, 0.0F, 0.0F, 0.18F, 16, CRADLE + 0.07F, BLUE, 0.6F, LightTexture.FULL_BRIGHT);
            pose.pushPose();
            // The core centre sits 0.49 above the cradle top; the three nested boxes of half-width
            // 0.07, 0.13 and 0.19 get more transparent outward.
            pose.translate(0.0F, CRADLE + 0.49F, 0.0F);
            PoseStack.Pose q = pose.last();
            VertexConsumer fxb = buffers.getBuffer(HoloDraw.glow());
            HoloDraw.box(fxb, q, -0.07F, -0.07F, -0.07F, 0.07F, 0.07F, 0.07F, 0xEAF6FF, 1.0F, LightTexture.FULL_BRIGHT);
            HoloDraw.box(fxb, q, -0.13F, -0.13F, -0.13F, 0.13F, 0.13F, 0.13F, BLUE, 0.55F, LightTexture.FULL_BRIGHT);
            HoloDraw.box(fxb, q, -0.19F, -0.19F, -0.19F, 0.19F, 0.19F, 0.19F, CYAN, 0.22F, LightTexture.FULL_BRIGHT);
            // The cube itself, static — no rotation.
            VertexConsumer cube = buffers.getBuffer(RenderType.entityTranslucent(TESSERACT_TEX));
            FxDraw.cube(cube, q, TESS_H, new float[]{1, 1, 1, 1}, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        } else {
            // Empty cradle: a small amber marker.
            HoloDraw.box(glow, p, -0.03F, CRADLE + 0.065F, 0.24F, 0.03F, CRADLE + 0.09F, 0.28F,
                    AMBER, 0.9F, LightTexture.FULL_BRIGHT);
        }
        // The glass case — translucent glass over the case well, tinted by actual light.
        float br = Math.max(LightTexture.block(lit), LightTexture.sky(lit)) / 15.0F;
        VertexConsumer glass = buffers.getBuffer(HoloDraw.glow());
        // The glass is drawn last so the contents under it are already in the buffers.
        HoloDraw.box(glass, p, -cr, y0, -cr, cr, y1, cr, dim(GLASS, 0.35F + 0.65F * br), 0.12F, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    /**
     * Scales each RGB channel by k and drops any alpha bits; k is expected in 0..1, so for
     * 0xD8F0FF at k 0.5 this gives 0x6C787F.
     */
    private static int dim(int rgb, float k) {
        int r = (int) (((rgb >> 16) & 0xFF) * k);
        int g = (int) (((rgb >> 8) & 0xFF) * k);
        int b = (int) ((rgb & 0xFF) * k);
        return (r << 16) | (g << 8) | b;
    }
}
