package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.portal.PortalLayers;
import com.melmelix.client.portal.PortalPixels;
import com.melmelix.client.portal.PortalSmooth;
import com.melmelix.gauntlet.GemType;
import com.melmelix.rift.RiftEntity;
import com.melmelix.world.seamless.client.SeamlessClient;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A Space-stone rift: a pixel-map portal surface with its walls, fog
 * sleeves, a translucent disc and swirl, and an additive glow and
 * crackle around the rim. Under custom stone colours the textures and
 * colours are recoloured ({@link StoneTextures} / {@link StoneColours}).
 *
 * <p>Every layer reads the same {@link PortalSmooth.Space}.</p>
 */
public class RiftRenderer extends EntityRenderer<RiftEntity> {
    private static final ResourceLocation DISC =
            MelmeLixMod.id("textures/entity/rift.png");
    private static final ResourceLocation SWIRL =
            MelmeLixMod.id("textures/entity/rift_swirl.png");
    public static final ResourceLocation FOG =
            MelmeLixMod.id("textures/entity/portal/fog_puff.png");
    /** The fog sheet textures used by the sleeve layers. */
    public static final ResourceLocation[] FOG_SHEET = {
            MelmeLixMod.id("textures/entity/portal/fog_sheet_a.png"),
            MelmeLixMod.id("textures/entity/portal/fog_sheet_b.png"),
            MelmeLixMod.id("textures/entity/portal/fog_sheet_c.png")};
    /** The texture for the fog streaks. */
    public static final ResourceLocation FOG_STREAK =
            MelmeLixMod.id("textures/entity/portal/fog_streak.png");
    private static final float[] WHITE = {1f, 1f, 1f};
    /** The fog's near/far tints. */
    public static final float[] FOG_NEAR = {0.8f, 0.9f, 1.0f};
    public static final float[] FOG_FAR = {0.55f, 0.66f, 0.92f};

    /** The opening's base radius in blocks, before the entity's scale. */
    public static final float RADIUS = 1.5F;

    /** Crackle colours; shifted by the custom stone colours when those
     *  are on ({@link StoneColours}). */
    private static final float[][] CRACKLE = {
            {0.75f, 0.9f, 1.0f}, {0.5f, 0.75f, 1.0f}, {0.25f, 0.55f, 1.0f}};

    /**
     * Creating the renderer also installs the covered check on RiftEntity, which is a static
     * field, so the last renderer built wins.
     */
    public RiftRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Lets rift entities ask the seamless client whether they are covered.
        RiftEntity.clientCovered = SeamlessClient::covering;
    }

    @Override
    public ResourceLocation getTextureLocation(RiftEntity entity) {
        return DISC;
    }

    private final PortalPixels.Cache pixels = new PortalPixels.Cache();

    /**
     * The Space portal map colours, shifted by the custom stone colours
     * when those are on, else untouched.
     */
    public static int[] palette(boolean custom) {
        if (!custom) return PortalPixels.SPACE;
        int[] out = new int[PortalPixels.SPACE.length];
        for (int i = 0; i < out.length; i++)
            out[i] = StoneColours.shift(GemType.SPACE, PortalPixels.SPACE[i]);
        return out;
    }

    /** The crackle colours, shifted when custom stone colours are on,
     *  else the static ones. */
    public static float[][] cracklePalette() {
        if (!StoneColours.custom(GemType.SPACE)) return CRACKLE;
        float[][] out = new float[3][];
        for (int i = 0; i < 3; i++)
            out[i] = StoneColours.shift(GemType.SPACE, CRACKLE[i]);
        return out;
    }

    @Override
    public void render(RiftEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer,
                       int packedLight) {
        // Below 0.0005 the rift counts as closed, which skips a nearly invisible draw.
        float openness = entity.openness(partialTick);
        // Nothing to draw while closed, held shut or in a shader shadow pass.
        if (openness <= 0.0005F || entity.heldShut()
                || ShaderCompat.shadowPass()) return;

        boolean low = LowPerf.on();
        // Eases openness with a cube-root curve so the rift opens fast and settles slowly: 0.5
        // open gives k = 1 - cbrt(0.5), about 0.21, and 1 gives 1. Clamping keeps cbrt off
        // negative input when openness overshoots.
        float k = 1f - (float) Math.cbrt(1f - Mth.clamp(openness, 0f, 1f));
        float radius = RADIUS * entity.scale();
        float age = entity.age + partialTick;
        // Framed rifts align to their wall's axis; free ones turn by their facing.
        float rotY = entity.framed()
                ? (entity.normalX() ? 90f : 0f) : 180f - entity.facing();
        // Per-entity seed, so two rifts never share a pattern while each keeps its own across
        // frames; entity 3 gives 100.
        long seed = entity.getId() * 31L + 7L;

        PortalSmooth.Space space =
                PortalSmooth.space(k, age, radius, seed, low);
        // Camera offset from the rift's centre, for the view-dependent layers.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera()
                .getPosition();
        // The camera offset is taken from the interpolated position and lifted by radius, matching
        // the pose translation below, so the eye is measured from the disc centre.
        float[] eye = PortalLayers.eye(
                cam.x - Mth.lerp(partialTick, entity.xo, entity.getX()),
                cam.y - (Mth.lerp(partialTick, entity.yo, entity.getY())
                        + radius),
                cam.z - Mth.lerp(partialTick, entity.zo, entity.getZ()),
                rotY, 0f);
        float[][] crackle = cracklePalette();

        poseStack.pushPose();
        poseStack.translate(0, radius, 0);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotY));

        // Rebuild the pixel frame only when it is stale; low-perf mode
        // steps the time in 4-tick increments.
        boolean custom = StoneColours.custom(GemType.SPACE);
        PortalPixels.Frame frame = pixels.get(entity);
        // The stale key packs both modes into bits (1 low-perf, 2 custom colours), so toggling
        // either forces a rebuild. In low-perf mode the time is floored to a multiple of 4, so age
        // 9.7 becomes 8 and the frame is reused for four ticks.
        if (PortalPixels.Cache.stale(frame, k,
                low ? (float) Math.floor(age / 4f) * 4f : age,
                (low ? 1 : 0) | (custom ? 2 : 0)))
            PortalPixels.space(frame, space, palette(custom));
        // palette is called again rather than shared with the rebuild above, so under custom
        // colours a fresh shifted array is built each frame.
        int[] pal = palette(custom);
        // Cell edge is the radius over 60 cells (30 in low-perf), so a radius of 1.5 gives 0.025
        // units per cell, or 0.05 in low-perf.
        float px = radius / (low ? 30 : 60); // cell size in model units
        int[] glow = frame.glowRuns;
        int n = frame.n;
        // Fog tints, shifted by the custom stone colours.
        float[] fogNear = StoneColours.shift(GemType.SPACE, FOG_NEAR);
        float[] fogFar = StoneColours.shift(GemType.SPACE, FOG_FAR);
        // Opaque surface, walls and first fog sleeve.
        PortalSmooth.Out solid = PortalLayers.solid(buffer, poseStack);
        // The solid surface is drawn first, at depth offset 0, so the translucent layers that
        // follow blend over it.
        PortalPixels.draw(solid, frame, px, space.levels(), 0);
        PortalPixels.spaceWalls(solid, space, pal);
        PortalSmooth.spaceSleeve(PortalLayers.solid(buffer, poseStack,
                FOG_SHEET[0]), space, 0, eye, fogNear, fogFar);

        // Translucent disc, swirl, fog, remaining sleeves and streaks.
        PortalLayers.soft(poseStack, buffer, StoneTextures.of(GemType.SPACE,
                        DISC), out -> PortalSmooth.spaceDisc(out, space,
                        -0.05f));
        PortalLayers.soft(poseStack, buffer, StoneTextures.of(GemType.SPACE,
                        SWIRL), out -> PortalSmooth.spaceSwirl(out, space,
                        -0.04f, WHITE));
        PortalLayers.soft(poseStack, buffer, FOG, out ->
                PortalSmooth.spaceFog(out, space, -0.03f, fogNear, fogFar));
        PortalLayers.soft(poseStack, buffer, FOG_SHEET[1],
                out -> PortalSmooth.spaceSleeve(out, space, 1, eye, fogNear,
                        fogFar));
        // Sleeve 2 reuses FOG_SHEET[1], the same sheet as sleeve 1.
        PortalLayers.soft(poseStack, buffer, FOG_SHEET[1],
                out -> PortalSmooth.spaceSleeve(out, space, 2, eye, fogNear,
                        fogFar));
        // Low-perf mode skips the outermost sleeve, the only layer it drops.
        if (!low)
            PortalLayers.soft(poseStack, buffer, FOG_SHEET[2],
                    out -> PortalSmooth.spaceSleeve(out, space, 3, eye,
                            fogNear, fogFar));
        PortalLayers.soft(poseStack, buffer, FOG_STREAK,
                out -> PortalSmooth.spaceStreaks(out, space, eye, fogNear,
                        fogFar));

        // Additive glow: rim, tears, pixel glow runs and tube glow.
        PortalLayers.glow(poseStack, buffer, out -> {
            PortalSmooth.spaceGlow(out, space, 0.02f, crackle);
            PortalSmooth.spaceTear(out, space, 0.02f, crackle);
            PortalPixels.drawGlow(out, glow, n, px, space.levels(), 0.02f);
            PortalSmooth.spaceTubeGlow(out, space, eye, crackle);
        });
        // Crackle lines over the rim and the tube.
        PortalLayers.crackle(poseStack, buffer, (out, depth, z, back) -> {
            // The rim crackle is offset by 0.05 minus back, while the tube crackle takes back as
            // it is.
            PortalSmooth.spaceMagic(out, depth, z, space, crackle,
                    0.05f - back);
            PortalSmooth.spaceTubeMagic(out, depth, z, space, eye,
                    crackle, back);
        });
        // The pose is popped before super.render so anything the base class draws is not rotated
        // or raised with the rift.
        poseStack.popPose();

        super.render(entity, entityYaw, partialTick, poseStack, buffer,
                packedLight);
    }
}
