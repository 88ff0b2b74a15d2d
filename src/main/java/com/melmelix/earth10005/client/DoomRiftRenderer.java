/*
 * Draws a rift as a disc turned to face the camera, built from several layers. It is skipped when
 * barely open or during the shader shadow pass. Otherwise it derives a state from the open amount,
 * age, view depth and a per-entity seed, and refreshes a cached pixel frame when stale. It then
 * draws solid pixels and walls, a soft swirl, a glow pass and a crackle pass inside one pushed
 * pose. The frame refresh must come before the glow pass reads the frame's glow runs and count.
 */
package com.melmelix.earth10005.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxCull;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.client.portal.PortalLayers;
import com.melmelix.client.portal.PortalPixels;
import com.melmelix.client.portal.PortalSmooth;
import com.melmelix.earth10005.DoomRiftEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class DoomRiftRenderer extends EntityRenderer<DoomRiftEntity> {

    private static final ResourceLocation DISC =
            MelmeLixMod.id("textures/entity/doom/doom_rift.png");

    private static final ResourceLocation SWIRL =
            MelmeLixMod.id("textures/entity/doom/doom_rift_swirl.png");

    /** Cached pixel frames, one per rift. */
    private final PortalPixels.Cache pixels = new PortalPixels.Cache();

    private static final float RADIUS = 1.3f;

    public DoomRiftRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(DoomRiftEntity rift, Frustum frustum,
                                double camX, double camY, double camZ) {
        return FxCull.visible(rift, frustum, camX, camY, camZ, 3.0, 96.0);
    }

    @Override
    public void render(DoomRiftEntity rift, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float open = rift.open(partialTick);
        // At or below 0.005 nothing is drawn, not even the base render at the end.
        if (open <= 0.005f) return;
        if (ShaderCompat.shadowPass()) return; // not drawn in the shader shadow pass

        boolean high = !LowPerf.on();
        float age = rift.tickCount + partialTick;
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Starts from the negated entity yaw and is flipped by 180 below when the view test's
        // fourth value is positive.
        float rotY = -rift.getYRot();

        // Camera offset from the interpolated rift position, raised 1.3 to match the translate
        // below, so it is measured from the disc centre.
        float[] view = PortalLayers.view(camera.x - Mth.lerp(partialTick, rift.xo, rift.getX()),
                camera.y - (Mth.lerp(partialTick, rift.yo, rift.getY()) + 1.3f), camera.z - Mth.lerp(partialTick, rift.zo, rift.getZ()), rotY, 0.0f);
        /* Turn the disc to face the camera. */
        if (view[3] > 0.0f) rotY += 180.0f;

        float viewDepth = PortalSmooth.doomDepth(RADIUS, view[0], view[1], view[2]);
        // Seed is id * 31 + 5; for example, id 2 gives 67. The last argument is true in
        // low-performance mode.
        PortalSmooth.Doom doom = PortalSmooth.doom(open, age, RADIUS, viewDepth,
                rift.getId() * 31L + 5L, !high);

        poseStack.pushPose();
        poseStack.translate(0, 1.3f, 0);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotY));

        PortalPixels.Frame frame = pixels.get(rift);
        /* In low-performance mode the pixels refresh every fourth tick. */
        if (PortalPixels.Cache.stale(frame, open, (high ? age : (float) Math.floor(age / 4.0f) * 4.0f), (high ? 0 : 1))) PortalPixels.doom(frame, doom);

        // Pixel size in blocks is the radius over 65 or 32 pixels, about 0.020 or 0.041.
        float pxlR;
        if (high) {
            pxlR = 1.3f / 65;
        } else {
            pxlR = 1.3f / 32;
        }
        // Read after any refresh, so the glow lambda draws the current runs.
        int[] runs = frame.glowRuns;
        int rn = frame.n;

        PortalSmooth.Out solidOut = PortalLayers.solid(buffer, poseStack);
        PortalPixels.draw(solidOut, frame, pxlR, doom.levels(), 0.0f);

        PortalPixels.doomWalls(solidOut, doom);

        // The swirl sits slightly behind the disc plane, and the glow slightly in front of it.
        float zArt = -0.05f;
        PortalLayers.soft(poseStack, buffer, SWIRL, out -> PortalSmooth.doomSwirl(out, doom, zArt));

        float zPix = 0.02f;
        PortalLayers.glow(poseStack, buffer, out -> {
            PortalSmooth.doomGlow(out, doom, zPix);
            PortalPixels.drawGlow(out, runs, rn, pxlR, doom.levels(), zPix);
        });

        PortalLayers.crackle(poseStack, buffer, (out, dk, mp, back) -> PortalSmooth.doomMagic(out, dk, mp, doom, 0.05f - back));

        // Popped first so the base renderer gets the stack without the disc's translate and turn.
        poseStack.popPose();
        super.render(rift, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(DoomRiftEntity entity) {
        return DISC;
    }
}
