package com.melmelix.ability.stone.space.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.space.MiniPortalEntity;
import com.melmelix.client.FxCull;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.RiftRenderer;
import com.melmelix.client.StoneColours;
import com.melmelix.client.StoneTextures;
import com.melmelix.client.portal.PortalLayers;
import com.melmelix.client.portal.PortalPixels;
import com.melmelix.client.portal.PortalSmooth;
import com.melmelix.gauntlet.GemType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Renders a {@link MiniPortalEntity}: the space portal plus the owner's arm
 * reaching out of it.
 *
 * <p><b>Portal.</b> Uses {@link RiftRenderer}'s palettes and the shared
 * {@link PortalPixels} / {@link PortalSmooth} / {@link PortalLayers} stack: solid
 * pixel frame and walls, soft disc, swirl, fog and streak layers, an additive glow
 * pass and a crackle pass.
 *
 * <p><b>Fist.</b> A box UV-mapped like the player arm, textured with the owner's
 * skin (slim or classic), extending along +Z by the entity's stretch and reach.
 */
public class MiniPortalRenderer extends EntityRenderer<MiniPortalEntity> {

    private static final ResourceLocation DISC =
            MelmeLixMod.id("textures/entity/rift.png");
    private static final ResourceLocation SWIRL =
            MelmeLixMod.id("textures/entity/rift_swirl.png");

    /** Shared pixel-art frame, rebuilt per render through {@link PortalPixels#space}. */
    private static final PortalPixels.Frame FRAME = new PortalPixels.Frame();

    /** Mini-portal radius in blocks. */
    private static final float RADIUS = 0.5f;

    private static final float ARM = 0.25f;
    /** How much of the arm is rendered behind its tip. */
    private static final float ARM_SHOWN = 0.6f;

    public MiniPortalRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(MiniPortalEntity e, Frustum frustum,
                                double camX, double camY, double camZ) {
        return FxCull.visible(e, frustum, camX, camY, camZ, 2.0, 96.0);
    }

    @Override
    public void render(MiniPortalEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        float o = entity.open(partialTick);
        // A nearly closed portal draws nothing, not even the fist.
        if (o <= 0.01f) {
            return;
        }
        boolean cheap = LowPerf.on();
        float t = entity.tickCount + partialTick;

        pose.pushPose();
        // Yaw is negated and pitch applied after so local +Z points the way the entity faces.
        pose.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        pose.mulPose(Axis.XP.rotationDegrees(entity.getXRot()));

        // Even at the lowest drawn opening the portal is 30% of full size; scale reaches 1 when
        // fully open.
        float e = 0.3f + 0.7f * o; // open scale

        // ---- portal: solid pixels, walls, soft layers, glow, crackle ----
        {
            pose.pushPose();
            PortalSmooth.Space space = PortalSmooth.space(e, cheap ? 0f : t, RADIUS,
                    entity.getId() * 31L + 9L, true);

            // Camera position relative to the interpolated entity position, used by the sleeve,
            // streak and tube layers for view-dependent shading.
            Vec3 p = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            float[] eye = PortalLayers.eye(p.x - Mth.lerp(partialTick, entity.xo, entity.getX()),
                    p.y - Mth.lerp(partialTick, entity.yo, entity.getY()),
                    p.z - Mth.lerp(partialTick, entity.zo, entity.getZ()),
                    -entity.getYRot(), entity.getXRot());

            float[][] cr = RiftRenderer.cracklePalette();
            int[] pal = RiftRenderer.palette(StoneColours.custom(GemType.SPACE));

            PortalPixels.space(FRAME, space, pal);
            // One frame pixel is 1/60 of a block.
            float px = 1f / 60f;
            int[] glowRuns = FRAME.glowRuns;
            int glowN = FRAME.n;
            float[] fogNear = StoneColours.shift(GemType.SPACE, RiftRenderer.FOG_NEAR);
            float[] fogFar = StoneColours.shift(GemType.SPACE, RiftRenderer.FOG_FAR);

            // Opaque solid layers.
            PortalSmooth.Out rt = PortalLayers.solid(buffer, pose);
            PortalPixels.draw(rt, FRAME, px, space.levels(), 0f);
            PortalPixels.spaceWalls(rt, space, pal);
            PortalSmooth.spaceSleeve(PortalLayers.solid(buffer, pose, RiftRenderer.FOG_SHEET[0]),
                    space, 0, eye, fogNear, fogFar);

            // Soft translucent layers.
            PortalLayers.soft(pose, buffer, StoneTextures.of(GemType.SPACE, DISC),
                    rt2 -> PortalSmooth.spaceDisc(rt2, space, -0.020f));
            float[] swirlShard = FxDraw.rgba(StoneColours.shift(GemType.SPACE, 0xBFE6FF), 1f);
            PortalLayers.soft(pose, buffer, StoneTextures.of(GemType.SPACE, SWIRL),
                    rt2 -> PortalSmooth.spaceSwirl(rt2, space, -0.015f, swirlShard));
            PortalLayers.soft(pose, buffer, RiftRenderer.FOG,
                    rt2 -> PortalSmooth.spaceFog(rt2, space, -0.010f, fogNear, fogFar));
            PortalLayers.soft(pose, buffer, RiftRenderer.FOG_SHEET[1],
                    rt2 -> PortalSmooth.spaceSleeve(rt2, space, 1, eye, fogNear, fogFar));
            PortalLayers.soft(pose, buffer, RiftRenderer.FOG_STREAK,
                    rt2 -> PortalSmooth.spaceStreaks(rt2, space, eye, fogNear, fogFar));

            // Additive glow pass.
            PortalLayers.glow(pose, buffer, rt2 -> {
                PortalSmooth.spaceGlow(rt2, space, 0.010f, cr);
                PortalSmooth.spaceTear(rt2, space, 0.010f, cr);
                PortalPixels.drawGlow(rt2, glowRuns, glowN, px, space.levels(), 0.010f);
                PortalSmooth.spaceTubeGlow(rt2, space, eye, cr);
            });

            // Crackle pass.
            PortalLayers.crackle(pose, buffer, (vc, depth, m, back) -> {
                PortalSmooth.spaceMagic(vc, depth, m, space, cr, 0.030f - back);
                PortalSmooth.spaceTubeMagic(vc, depth, m, space, eye, cr, back);
            });

            pose.popPose();
        }

        // ---- the fist ----
        float stretch = entity.stretch(partialTick);
        float reach = stretch * entity.reach();
        // Skip the fist while it has barely left the portal.
        if (reach > 0.02f) {
            fist(entity, pose, buffer, reach, packedLight);
        }

        pose.popPose();
        super.render(entity, entityYaw, partialTick, pose, buffer, packedLight);
    }

    /**
     * Draw the arm in local space along +Z, from {@code max(0, reach - ARM_SHOWN)} to
     * {@code reach}, UV-mapped on the player skin's arm region so classic and slim
     * {@link PlayerSkin}s both wrap.
     */
    private static void fist(MiniPortalEntity entity, PoseStack pose,
                             MultiBufferSource buffer, float reach, int packedLight) {
        // Falls back to the default skin when the owner is not a loaded client player.
        Entity owner = entity.level().getEntity(entity.ownerId());
        ResourceLocation skin = DefaultPlayerSkin.getDefaultTexture();
        boolean slim = false;
        if (owner instanceof AbstractClientPlayer player) {
            PlayerSkin s = player.getSkin();
            skin = s.texture();
            slim = s.model() == PlayerSkin.Model.SLIM;
        }

        float w = slim ? 3f / 16f : 4f / 16f; // arm width in blocks
        float hw = w / 2f;
        float hh = 2f / 16f;                  // half arm thickness
        float zFar = reach;
        // Only the last ARM_SHOWN blocks behind the tip are drawn; shorter reaches draw from the
        // portal plane.
        float zNear = Math.max(0f, reach - ARM_SHOWN);
        float shown = zFar - zNear;

        float p = 1f / 64f;                  // one skin pixel in UV
        float u = slim ? 3f : 4f;            // width in UV px
        float v = 32f * p;                   // UV row of the hand end
        // UVs scale with the shown length, 12 skin pixels per 0.75 blocks: showing 0.6 blocks
        // starts 9.6 pixels up from row 32.
        float f0 = (32f - 12f * shown / 0.75f) * p; // UV row of the visible arm's start
        float uF = 44f * p, uR = 40f * p, uL = (44f + u) * p, uB = (48f + u) * p, uBot = (44f + u) * p;

        // Cutout with no culling so the skin's transparent pixels drop out and faces show from
        // either side.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(skin));
        PoseStack.Pose path = pose.last();

        face(vc, path, -hw, hh, zNear, hw, hh, zNear, hw, hh, zFar, -hw, hh, zFar,
                uF, f0, uF + u * p, v, packedLight);            // +Y side
        face(vc, path, hw, -hh, zNear, -hw, -hh, zNear, -hw, -hh, zFar, hw, -hh, zFar,
                uB, f0, uB + u * p, v, packedLight);            // -Y side
        face(vc, path, -hw, -hh, zNear, -hw, hh, zNear, -hw, hh, zFar, -hw, -hh, zFar,
                uR, f0, uR + 4f * p, v, packedLight);           // -X side
        face(vc, path, hw, hh, zNear, hw, -hh, zNear, hw, -hh, zFar, hw, hh, zFar,
                uL, f0, uL + 4f * p, v, packedLight);           // +X side
        face(vc, path, -hw, hh, zFar, hw, hh, zFar, hw, -hh, zFar, -hw, -hh, zFar,
                uBot, 16f * p, uBot + u * p, 20f * p, packedLight); // end cap at the tip
    }

    /** Emit one quad from four corners and their UVs. */
    private static void face(VertexConsumer vc, PoseStack.Pose path,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float u0, float v0, float u1, float v1, int packedLight) {
        FxDraw.vertex(vc, path, x0, y0, z0, u0, v0, 1f, 1f, 1f, 1f, packedLight);
        FxDraw.vertex(vc, path, x1, y1, z1, u1, v0, 1f, 1f, 1f, 1f, packedLight);
        FxDraw.vertex(vc, path, x2, y2, z2, u1, v1, 1f, 1f, 1f, 1f, packedLight);
        FxDraw.vertex(vc, path, x3, y3, z3, u0, v1, 1f, 1f, 1f, 1f, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(MiniPortalEntity entity) {
        return DISC;
    }
}
