package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemType;
import com.melmelix.power.PurpleStormEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The Power Storm — a leaning column of layered translucent shells with debris orbiting
 * around it. When the storm is a tsunami it draws a water wall instead — see {@link #wave}. */
public class PurpleStormRenderer extends EntityRenderer<PurpleStormEntity> {
    /**
     * The custom layers below bind their own textures through their render types.
     */
    private static final ResourceLocation STORM =
        MelmeLixMod.id("textures/environment/power_storm.png");
    private static final ResourceLocation GLOW =
        MelmeLixMod.id("textures/environment/power_storm_glow.png");
    private static final ResourceLocation SPARKS =
        MelmeLixMod.id("textures/environment/power_storm_sparks.png");

    private static final BlockState[] DEBRIS = {
        Blocks.DIRT.defaultBlockState(),
        Blocks.COBBLESTONE.defaultBlockState(),
        Blocks.STONE.defaultBlockState(),
        Blocks.GRAVEL.defaultBlockState(),
        Blocks.OAK_LOG.defaultBlockState(),
        Blocks.COARSE_DIRT.defaultBlockState(),
        Blocks.GRASS_BLOCK.defaultBlockState(),
    };

    private static final int SEG = 28;

    private static final ResourceLocation WATER_STILL =
        ResourceLocation.withDefaultNamespace("block/water_still");
    private static final ResourceLocation WATER_FLOW =
        ResourceLocation.withDefaultNamespace("block/water_flow");

    public PurpleStormRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow: the drawn shape is far wider and taller than anything a round ground shadow
        // could match.
        this.shadowRadius = 0.0F;
    }

    // Culled by the storm's own draw range plus half its width, then by the frustum
    @Override
    public boolean shouldRender(PurpleStormEntity entity, Frustum frustum, double camX,
        double camY, double camZ) {
        // Nothing is drawn into a shader pack's shadow pass, so the storm never casts a shadow
        // there.
        if (ShaderCompat.shadowPass()) return false;
        // Low performance mode caps the cull distance at 64 blocks even when the storm's own range
        // is larger.
        final double reach = LowPerf.on() ? Math.min(64.0, entity.drawRange()) : entity.drawRange();
        // Half the width is added so a wide storm isn't culled while its near edge is still within
        // range.
        final double far = reach + entity.getBbWidth() * 0.5;
        return entity.distanceToSqr(camX, camY, camZ) <= far * far
            && frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    @Override
    public void render(PurpleStormEntity entity, float yaw, float partial,
        PoseStack pose, MultiBufferSource buffers, int packedLight) {
        final float presence = entity.presence(partial);
        // A storm that has almost faded, below 1% presence, is skipped, along with the shadow
        // pass.
        if (presence <= 0.01F || ShaderCompat.shadowPass()) return;
        // Ticks plus the partial tick, so every scroll and sway moves smoothly between ticks.
        final float t = entity.tickCount + partial;

        if (entity.tsunami()) {
            wave(entity, presence, t, pose, buffers, packedLight);
        } else {
            funnel(entity, presence, t, pose, buffers);
        }
        super.render(entity, yaw, partial, pose, buffers, packedLight);
    }

    // Radius of one shell at height fraction u: a throat at the ground, a fast-flaring
    // mouth at the top so the storm reads as a funnel rather than a tube
    private static float funnelR(float r, float u) {
        // At u = 0 this is 0.30 r and at u = 1 it is 2.0 r, so the mouth is nearly seven times the
        // throat.
        return r * (0.30F + 1.7F * (float) Math.pow(u, 1.4));
    }

    // Each shell leans with the wind and whips harder toward the top
    private static float[] lean(float u, float t, int id, float height) {
        // Adding the entity id puts side-by-side storms out of step with each other.
        final float phase = t * 0.07F + id;
        // Sway grows with height fraction and, past 14 blocks, with total height: h = 28 gives up
        // to 1.8 blocks at the top.
        final float scale = 0.9F * Math.max(1.0F, height / 14.0F) * u;
        return new float[] {
            Mth.sin(phase + u * 2.5F) * scale,
            Mth.cos(phase * 1.3F + u * 2.0F) * scale,
        };
    }

    // The ordinary Power Storm — a smoke shell, a glow shell and a spark shell scrolling
    // at different rates so it reads as a spinning column, plus debris flung around it
    private void funnel(PurpleStormEntity entity, float presence, float t,
        PoseStack pose, MultiBufferSource buffers) {
        // Radius and height grow with presence from 40% and 50% of full, so the storm swells as it
        // appears.
        final float r = entity.radius() * (0.4F + 0.6F * presence);
        final float h = entity.height() * (0.5F + 0.5F * presence);

        // Packed full block and sky light.
        final int light = 0x00F000F0; // glowing pillar reads the same day or night

        // Wispy outer shell — light violet smoke, shifted to the stone's colour
        final float[] smokeRgba = StoneColours.shift(GemType.POWER,
            new float[] { 0.85F, 0.70F, 1.0F, 0.85F * presence });
        // Low performance mode: no scrolling on the smoke and no glow or spark shells;
        // the debris is still drawn
        final boolean lite = LowPerf.on();
        // The smoke shell is drawn before the lite check, so low performance mode keeps it.
        funnelLayer(buffers.getBuffer(RenderType.entityTranslucent(StoneTextures.of(GemType.POWER,
                STORM))), pose.last(), entity, r, h, 1.0F, lite ? 0.0F : t * 0.035F, lite ? 0.0F : t * 0.02F,
            smokeRgba, light, t);
        if (lite) {
            debris(entity, r, h, presence, t, pose, buffers);
            return;
        }
        // Slightly narrower glowing inner shell
        final float[] glowRgba = StoneColours.shift(GemType.POWER,
            new float[] { 0.75F * presence, 0.35F * presence, 1.0F * presence, 1.0F });
        // The eyes render type draws the glow and sparks without world shading.
        funnelLayer(buffers.getBuffer(RenderType.eyes(StoneTextures.of(GemType.POWER, GLOW))),
            pose.last(), entity, r, h, 0.90F, t * 0.05F, t * 0.03F, glowRgba, light, t);
        // Bright spark streaks layered on top
        final float[] sparkRgba = StoneColours.shift(GemType.POWER,
            new float[] { 1.0F * presence, 0.5F * presence, 1.0F * presence, 1.0F });
        // A scale of 1.08 puts the sparks just outside the smoke shell, and 0.90 puts the glow
        // just inside it.
        funnelLayer(buffers.getBuffer(RenderType.eyes(StoneTextures.of(GemType.POWER, SPARKS))),
            pose.last(), entity, r, h, 1.08F, t * 0.08F, t * 0.06F, sparkRgba, light, t);

        debris(entity, r, h, presence, t, pose, buffers);
    }

    private static void funnelLayer(VertexConsumer vc, PoseStack.Pose pose,
        PurpleStormEntity entity, float r, float h, float bandScale, float rotV, float scrollY,
        float[] rgba, int light, float t) {
        // One band per 2.6 blocks of height, clamped
        final boolean lite = LowPerf.on();
        // For example h = 52 gives 20 bands; short storms still get at least 14 and tall ones at
        // most 24.
        int bands = Mth.clamp(Math.round(h / 2.6F), 14, 24);
        int seg = entity.six() ? 36 : SEG;
        // Low performance mode: half the bands, half the sides
        if (lite) {
            // Minimums of 7 bands and 8 sides keep the lite shell recognisably round.
            bands = Math.max(7, bands / 2);
            seg = Math.max(8, seg / 2);
        }
        for (int j = 0; j < bands; j++) {
            final float u0 = (float) j / bands;
            final float u1 = (float) (j + 1) / bands;
            final float r0 = funnelR(r, u0) * bandScale;
            final float r1 = funnelR(r, u1) * bandScale;
            final float[] c0 = lean(u0, t, entity.getId(), h);
            final float[] c1 = lean(u1, t, entity.getId(), h);
            final float y0 = u0 * h;
            final float y1 = u1 * h;
            // The texture repeats about once per 4 blocks of circumference
            final float around = Math.max(1, Math.round(Mth.TWO_PI * r1 / 4.0F));
            // Alpha is taken per ring, so each quad blends between its lower and upper fade.
            final float a0 = rgba[3] * edge(u0);
            final float a1 = rgba[3] * edge(u1);
            for (int i = 0; i < seg; i++) {
                final float s0 = Mth.TWO_PI * i / seg;
                final float s1 = Mth.TWO_PI * (i + 1) / seg;
                final float tu0 = rotV + around * i / seg;
                final float tu1 = rotV + around * (i + 1) / seg;
                // V drops 1 per 4 blocks of height, matching the horizontal repeat so the texture
                // isn't stretched.
                final float tv0 = scrollY - y0 / 4.0F;
                final float tv1 = scrollY - y1 / 4.0F;
                emit(vc, pose, new float[][] {
                    { c0[0] + Mth.cos(s0) * r0, y0, c0[1] + Mth.sin(s0) * r0, tu0, tv0, a0 },
                    { c0[0] + Mth.cos(s1) * r0, y0, c0[1] + Mth.sin(s1) * r0, tu1, tv0, a0 },
                    { c1[0] + Mth.cos(s1) * r1, y1, c1[1] + Mth.sin(s1) * r1, tu1, tv1, a1 },
                    { c1[0] + Mth.cos(s0) * r1, y1, c1[1] + Mth.sin(s0) * r1, tu0, tv1, a1 },
                }, rgba, light);
            }
        }
    }

    // Fade the shell out near its base and its top
    private static float edge(float u) {
        // At the base alpha starts at 0.25 and is full from u ≈ 0.125. Toward the top it is full
        // up to u ≈ 0.83 and ends at 0.15.
        return Mth.clamp(Math.min(u * 6.0F + 0.25F, (1.0F - u) * 5.0F + 0.15F), 0.0F, 1.0F);
    }

    // Emits the quad in both windings so the shell shows from inside and outside
    private static void emit(VertexConsumer vc, PoseStack.Pose pose, float[][] q,
        float[] rgba, int light) {
        // The second four vertices are the same quad reversed, so it faces the other way.
        for (final int k : new int[] { 0, 1, 2, 3, 3, 2, 1, 0 }) {
            final float[] v = q[k];
            // A fully transparent layer stays transparent; otherwise use the vertex's alpha
            final float a = rgba[3] == 0.0F ? 0.0F : v[5];
            FxDraw.vertex(vc, pose, v[0], v[1], v[2], v[3], v[4], rgba[0], rgba[1], rgba[2], a, light);
        }
    }

    // Blocks whirling around the funnel; more of them with charge, and a six-stone storm
    // throws more and bigger ones
    private void debris(PurpleStormEntity entity, float r, float h, float presence,
        float t, PoseStack pose, MultiBufferSource buffers) {
        final BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        final boolean six = entity.six();
        // Low performance mode draws far fewer flying blocks
        final boolean lite = LowPerf.on();
        // At charge 1 a normal storm throws 22 blocks and a six-stone storm 36. In lite mode these
        // are 6 and 10.
        final int count = lite
            ? (six ? 5 + (int) (5.0F * entity.charge()) : 3 + (int) (3.0F * entity.charge()))
            : (six ? 18 + (int) (18.0F * entity.charge()) : 10 + (int) (12.0F * entity.charge()));
        final float big = six ? 1.8F : 1.0F;

        for (int i = 0; i < count; i++) {
            // Each block climbs at one of three speeds from its own starting height
            final float u = (i * 0.37F + t * 0.006F * (1 + (i % 3))) % 1.0F * 0.85F + 0.05F;
            // Lower blocks circle faster: angular speed falls from 0.245 to 0.16 rad per tick. The
            // i * 2.4 offset spreads blocks around the funnel.
            final float a = t * (0.25F - u * 0.10F) + i * 2.4F;
            // 12% outside the shell radius so the blocks fly around it, not inside it.
            final float rr = funnelR(r, u) * 1.12F;
            final float[] c = lean(u, t, entity.getId(), h);
            // Four size steps, 0.5 to 1.01, times presence, so debris shrinks away as the storm
            // fades.
            final float size = (0.5F + (i % 4) * 0.17F) * presence * big;

            pose.pushPose();
            pose.translate(c[0] + Mth.cos(a) * rr, u * h, c[1] + Mth.sin(a) * rr);
            pose.mulPose(Axis.YP.rotationDegrees(t * 11.0F + i * 40));
            pose.mulPose(Axis.XP.rotationDegrees(t * 7.0F + i * 25));
            pose.scale(size, size, size);
            // The block model spans 0..1, so this shift makes it spin and scale about its centre.
            pose.translate(-0.5F, -0.5F, -0.5F);
            blocks.renderSingleBlock(DEBRIS[i % DEBRIS.length], pose, buffers,
                15728880, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    // Point on the wall for s across the front (-1..1) at height fraction v.
    // Up to 1 it's the face, rising to a crest that drops off toward the ends and ripples
    // along the front. Past 1 it spills back down and forward from the crest.
    private static float[] wallPoint(float w, float h, float s, float v, float t) {
        // Crest height falls from h at the centre to 0.45 h at the ends, s = ±1. The fall is
        // mostly in the outer part.
        final float env = 1.0F - 0.55F * (float) Math.pow(Math.abs(s), 4.0);
        // The ripple amplitude grows past a 12-block height. Its frequency along the front is
        // capped for walls wider than 17 blocks.
        final float ripple = 0.25F * Math.max(1.0F, h / 12.0F)
            * Mth.sin(s * w * 0.7F / Math.max(1.0F, w / 17.0F) + t * 0.35F);
        final float crestH = h * env + ripple;
        if (v <= 1.0F) {
            final float y = crestH * Mth.sin(v * Mth.HALF_PI);
            // Forward follows a cubic: nearly upright low down, leaning over near the crest
            final float z = h * 0.45F * v * v * v - 0.40F * (1.0F - v);
            return new float[] { s * w, y, z };
        }
        final float b = v - 1.0F;
        // At v = 2 the spill reaches the ground at 0.65 h behind the front, i.e. z = 0.45 h − 1.1
        // h.
        return new float[] { s * w, crestH * (1.0F - b), h * 0.45F - b * h * 1.1F };
    }

    private static int across(float w) {
        // About one column per 1.5 blocks of width, clamped
        final int n = Mth.clamp(Math.round(w * 2.0F / 3.0F), 24, 64);
        // Low performance mode halves the columns
        return LowPerf.on() ? n / 2 : n;
    }

    // One wall layer, the whole sprite stretched over each cell. `body` also draws the
    // spill past the crest (v up to 2); the ends of the wall fade out.
    private static void wallLayer(VertexConsumer vc, PoseStack.Pose pose, float w, float h,
        float forward, TextureAtlasSprite sprite, float[] rgba, int light, float t, boolean body) {
        // For example h = 30 gives 10 rows, clamped to 8..16. In low performance mode this drops
        // to as few as 4.
        int rows = Mth.clamp(Math.round(h / 3.0F), 8, 16);
        final int across = across(w);
        // Low performance mode halves the rows
        if (LowPerf.on()) {
            rows /= 2;
        }

        final float su0 = sprite.getU0();
        final float su1 = sprite.getU1();
        final float sv0 = sprite.getV0();
        final float sv1 = sprite.getV1();
        // The body layer runs v through 0..2, covering both the face and the spill. Other layers
        // stop at the crest.
        final int rowEnd = body ? rows * 2 : rows;

        for (int i = 0; i < across; i++) {
            final float s0 = -1.0F + 2.0F * i / across;
            final float s1 = -1.0F + 2.0F * (i + 1) / across;
            // Alpha is full across the middle and fades to zero over the outer quarter of each
            // end, |s| > 0.75.
            final float edgeA0 = Mth.clamp((1.0F - Math.abs(s0)) * 4.0F, 0.0F, 1.0F);
            final float edgeA1 = Mth.clamp((1.0F - Math.abs(s1)) * 4.0F, 0.0F, 1.0F);

            for (int j = 0; j < rowEnd; j++) {
                final float v0 = (float) j / rows;
                final float v1 = (float) (j + 1) / rows;

                final float[] a = wallPoint(w, h, s0, v0, t);
                final float[] b = wallPoint(w, h, s1, v0, t);
                final float[] cc = wallPoint(w, h, s1, v1, t);
                final float[] d = wallPoint(w, h, s0, v1, t);

                // Atlas V is flipped against the face's up axis: the lower edge maps to V1
                final float tu0 = su0;
                final float tu1 = su1;
                final float tv0 = sv1;
                final float tv1 = sv0;
                emit(vc, pose, new float[][] {
                    { a[0], a[1], a[2] + forward, tu0, tv0, rgba[3] * edgeA0 },
                    { b[0], b[1], b[2] + forward, tu1, tv0, rgba[3] * edgeA1 },
                    { cc[0], cc[1], cc[2] + forward, tu1, tv1, rgba[3] * edgeA1 },
                    { d[0], d[1], d[2] + forward, tu0, tv1, rgba[3] * edgeA0 },
                }, rgba, light);
            }
        }
    }

    // A bright crest ridge riding the top of the wall
    private static void crest(VertexConsumer vc, PoseStack.Pose pose, float w, float h,
        float t, TextureAtlasSprite sprite, float[] rgba, int light, float scale) {
        final int across = across(w);
        // The lower edge is raised up and forward by 0.2; the upper edge is raised by 0.4 and not
        // pushed forward. Both scale with the entity's scale.
        final float lift = 0.2F * scale, swell = 0.4F * scale;
        for (int i = 0; i < across; i++) {
            final float s0 = -1.0F + 2.0F * i / across;
            final float s1 = -1.0F + 2.0F * (i + 1) / across;
            // The strip runs from v = 0.82 to 1.15, straddling the crest at v = 1.
            final float[] a = wallPoint(w, h, s0, 0.82F, t);
            final float[] b = wallPoint(w, h, s1, 0.82F, t);
            final float[] cc = wallPoint(w, h, s1, 1.15F, t);
            final float[] d = wallPoint(w, h, s0, 1.15F, t);

            final float u0 = sprite.getU0();
            final float u1 = sprite.getU1();
            final float v0 = sprite.getV0();
            final float v1 = sprite.getV1();
            // Ride slightly up and forward so it reads as foam sitting on the ridge
            emit(vc, pose, new float[][] {
                { a[0], a[1] + lift, a[2] + lift, u0, v0, rgba[3] },
                { b[0], b[1] + lift, b[2] + lift, u1, v0, rgba[3] },
                { cc[0], cc[1] + swell, cc[2], u1, v1, rgba[3] },
                { d[0], d[1] + swell, d[2], u0, v1, rgba[3] },
            }, rgba, light);
        }
    }

    // The tsunami: a water wall facing along the storm's heading, a second flowing layer
    // just in front of it, and a foam crest on top
    private void wave(PurpleStormEntity entity, float presence, float t,
        PoseStack pose, MultiBufferSource buffers, int worldLight) {
        final float w = entity.radius();
        // Height grows from 30% at zero presence, so the wall rises out of the ground as it
        // appears.
        final float h = entity.height() * (0.3F + 0.7F * presence);

        // Water gets minimum block and sky light so it never samples nearly black
        final int light = Math.max(worldLight & 0xFFFF, 144)
            | (Math.max(worldLight >>> 16, 96) << 16);

        final Function<ResourceLocation, TextureAtlasSprite> atlas =
            Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        final TextureAtlasSprite still = atlas.apply(WATER_STILL);
        final TextureAtlasSprite flow = atlas.apply(WATER_FLOW);

        pose.pushPose();
        // The wall is built facing +Z; this rotation turns that face toward the storm's heading.
        pose.mulPose(Axis.YP.rotation(Mth.HALF_PI - entity.heading()));

        final float[] water = { 0.25F, 0.47F, 0.90F, 0.82F * presence };
        wallLayer(buffers.getBuffer(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS)),
            pose.last(), w, h, 0.0F, still, water, light, t, true);
        if (!LowPerf.on()) {
            // Flowing teal layer slightly in front of the body, skipped in low performance mode
            final float[] froth = { 0.30F, 0.75F, 0.80F, 0.45F * presence };
            // Pushed 0.15 forward so the flow layer sits in front of the body and doesn't flicker
            // against it.
            wallLayer(buffers.getBuffer(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS)),
                pose.last(), w, h, 0.15F, flow, froth, light, t, false);
        }
        final float[] foam = { 1.0F, 1.0F, 1.0F, 0.95F * presence };
        // The crest uses the still sprite, tinted white for foam.
        crest(buffers.getBuffer(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS)),
            pose.last(), w, h, t, still, foam, light, entity.scale());

        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(PurpleStormEntity entity) {
        return STORM;
    }
}
