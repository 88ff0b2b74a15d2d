package com.melmelix.client;

import com.melmelix.storm.BifrostBeamEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the Bifrost beam: layered rainbow tubes that grow from a far point
 * down to the entity, and an expanding ring once it strikes.
 */
public class BifrostBeamRenderer extends EntityRenderer<BifrostBeamEntity> {

    private static final int SIDES = 28;     // ring resolution (smooth tube)
    private static final int SEGMENTS = 28;  // length resolution along the beam

    public BifrostBeamRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * The beam can extend far beyond its entity box, so box-based culling would hide it wrongly.
     */
    @Override
    public boolean shouldRender(BifrostBeamEntity entity, Frustum frustum,
                                double x, double y, double z) {
        // Never frustum-culled; skipped only during the shader shadow pass.
        return !ShaderCompat.shadowPass();
    }

    @Override
    public void render(BifrostBeamEntity entity, float yaw, float partial, PoseStack poseStack,
                       MultiBufferSource buffer, int light) {
        // Drawn later in the glow pass when that pass is active.
        if (LateGlow.deferring()) {
            // The current pose is handed to the deferred call so the beam keeps its
            // entity-relative placement.
            LateGlow.defer(poseStack.last(),
                    (ps, b) -> drawGlow(entity, yaw, partial, ps, LateGlow.energyBuffers(b), light));
            return;
        }
        drawGlow(entity, yaw, partial, poseStack, buffer, light);
    }

    private void drawGlow(BifrostBeamEntity entity, float yaw, float partial, PoseStack poseStack,
                          MultiBufferSource buffer, int light) {
        // Partial-tick progress is scaled by the world rate, capped at 1, so a slowed world slows
        // the animation but a faster one never overshoots within a tick.
        float t = entity.age + partial * Math.min(1f, ClientFx.worldRate());

        // Growth: quadratic easing up to the strike, full length after it.
        final float strikeAt = 14f;
        // Eased quadratically: at t = 7 of 14 the beam is at 25% length.
        float growth = t >= strikeAt ? 1f : (t / strikeAt) * (t / strikeAt);
        // ...then fading gently instead of popping out.
        float fadeIn = entity.fadeStart();
        float envelope = t < fadeIn ? 1f
                : Mth.clamp(1f - (t - fadeIn) / (entity.lifetime() - fadeIn), 0f, 1f);
        // Returning early skips both the tubes and the ring once faded out, and also at t = 0,
        // when growth is zero.
        if (envelope <= 0f || growth <= 0f) {
            return;
        }

        Vector3f top = entity.origin();            // far end of the beam, relative to the entity
        // Scaling toward the origin leaves the far end fixed while the leading end descends; at
        // growth 1 it reaches the entity's origin.
        Vector3f bottom = new Vector3f(top).mul(1f - growth); // leading end, reaching the entity at full growth

        VertexConsumer vc = buffer.getBuffer(ModRenderTypes.BEAM);
        Matrix4f m = poseStack.last().pose();

        // Layered tube: wide saturated halo, a paler middle layer, and a
        // near-white core.
        float swell = 0.65f + 0.35f * envelope;    // narrows as it fades
        if (LowPerf.on()) {
            tubeLow(m, vc, top, bottom, 3.6f * swell, 0.40f * envelope);
            if (t >= strikeAt) ring(m, vc, t - strikeAt, envelope);
            return;
        }
        // Lower saturation on inner layers whitens them; the hue offsets of 0, 1/3 and 2/3 stagger
        // the rainbow between layers.
        tube(m, vc, top, bottom, 3.6f * swell, 0.29f * envelope, 0.45f, t, 0.00f);
        tube(m, vc, top, bottom, 2.1f * swell, 0.38f * envelope, 0.30f, t, 0.33f);
        tube(m, vc, top, bottom, 0.8f * swell, 0.62f * envelope, 0.08f, t, 0.66f);

        // After the strike, a ring blooms at the entity and expands.
        if (t >= strikeAt) {
            ring(m, vc, t - strikeAt, envelope);
        }
    }

    /** Draws the shaft from `from` to `to` as an open cylinder, multi-hued along its length. */
    private static void tube(Matrix4f m, VertexConsumer vc, Vector3f from, Vector3f to,
                             float radius, float alpha, float sat, float t, float layerHue) {
        Vector3f axis = new Vector3f(to).sub(from);
        float length = axis.length();
        // At zero length the axis can't be normalised, so nothing is drawn.
        if (length < 0.001f) {
            return;
        }
        axis.normalize();
        // Build a stable frame perpendicular to the axis.
        Vector3f u = new Vector3f(axis).cross(Math.abs(axis.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0)).normalize();
        Vector3f v = new Vector3f(axis).cross(u).normalize();

        // Hues vary around the ring and slowly along it, drift over time, and
        // shimmer in alpha.
        for (int i = 0; i < SEGMENTS; i++) {
            float y0 = length * (i / (float) SEGMENTS);
            float y1 = length * ((i + 1) / (float) SEGMENTS);
            float v0 = i / (float) SEGMENTS;
            for (int j = 0; j < SIDES; j++) {
                float a0 = (float) (Math.PI * 2.0 * j / SIDES);
                float a1 = (float) (Math.PI * 2.0 * (j + 1) / SIDES);
                // frac wraps the hue into [0,1) since the sum grows without bound over time.
                float hue = Mth.frac(j / (float) SIDES + layerHue + t * 0.02f + v0 * 0.35f);
                int rgb = Mth.hsvToRgb(hue, sat, 1f);
                // Shimmer keeps alpha between 30% and 100% of the layer value.
                float shimmer = 0.65f + 0.35f * Mth.sin(v0 * 26f - t * 0.7f + j * 1.7f);
                float a = alpha * shimmer;

                Vector3f p00 = point(from, axis, u, v, y0, radius, a0);
                Vector3f p01 = point(from, axis, u, v, y0, radius, a1);
                Vector3f p10 = point(from, axis, u, v, y1, radius, a0);
                Vector3f p11 = point(from, axis, u, v, y1, radius, a1);
                quad(m, vc, p00, p01, p11, p10, rgb, a);
            }
        }
    }

    /** Low-detail tube: one quad per side over the full length, no shimmer. */
    private static void tubeLow(Matrix4f m, VertexConsumer vc, Vector3f from, Vector3f to,
                                float radius, float alpha) {
        Vector3f axis = new Vector3f(to).sub(from);
        float length = axis.length();
        if (length < 0.001f) {
            return;
        }
        axis.normalize();
        Vector3f u = new Vector3f(axis).cross(Math.abs(axis.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0)).normalize();
        Vector3f v = new Vector3f(axis).cross(u).normalize();
        // Half the full-detail side count, with one segment over the whole length.
        int sides = 14;
        for (int j = 0; j < sides; j++) {
            float a0 = (float) (Math.PI * 2.0 * j / sides);
            float a1 = (float) (Math.PI * 2.0 * (j + 1) / sides);
            int rgb = Mth.hsvToRgb(j / (float) sides, 0.35f, 1f);
            quad(m, vc, point(from, axis, u, v, 0f, radius, a0), point(from, axis, u, v, 0f, radius, a1),
                    point(from, axis, u, v, length, radius, a1), point(from, axis, u, v, length, radius, a0), rgb, alpha);
        }
    }

    private static Vector3f point(Vector3f origin, Vector3f axis, Vector3f u, Vector3f v,
                                  float along, float r, float angle) {
        float cx = Mth.cos(angle) * r;
        float cy = Mth.sin(angle) * r;
        return new Vector3f(origin).add(new Vector3f(axis).mul(along))
                .add(new Vector3f(u).mul(cx)).add(new Vector3f(v).mul(cy));
    }

    /**
     * A flat annulus just above the entity that expands outward while fading.
     * {@code since} is the time since the strike; {@code fade} tracks the
     * beam's envelope.
     */
    private static void ring(Matrix4f m, VertexConsumer vc, float since, float fade) {
        float outer = 3.6f + since * 0.35f;        // grows from the outer tube's radius
        // Inner radius never drops below 0.2, so the band keeps a hole once the outer radius is
        // under 1.8.
        float inner = Math.max(0.2f, outer - 1.6f); // a band, not a filled disc
        // Ring alpha reaches zero 40 time units after the strike, independent of the beam's own
        // fade.
        float base = 0.5f * fade * Mth.clamp(1f - since / 40f, 0f, 1f);
        int n = 36;
        for (int j = 0; j < n; j++) {
            float a0 = (float) (Math.PI * 2.0 * j / n);
            float a1 = (float) (Math.PI * 2.0 * (j + 1) / n);
            int rgb = Mth.hsvToRgb(j / (float) n, 0.4f, 1f); // whitened rainbow
            // Lifted 0.05 above the entity plane, presumably to avoid z-fighting with the ground.
            Vector3f i0 = new Vector3f(Mth.cos(a0) * inner, 0.05f, Mth.sin(a0) * inner);
            Vector3f i1 = new Vector3f(Mth.cos(a1) * inner, 0.05f, Mth.sin(a1) * inner);
            Vector3f o0 = new Vector3f(Mth.cos(a0) * outer, 0.05f, Mth.sin(a0) * outer);
            Vector3f o1 = new Vector3f(Mth.cos(a1) * outer, 0.05f, Mth.sin(a1) * outer);
            quad(m, vc, i0, i1, o1, o0, rgb, base);
        }
    }

    private static void quad(Matrix4f m, VertexConsumer vc, Vector3f a, Vector3f b,
                             Vector3f c, Vector3f d, int rgb, float alpha) {
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float gC = ((rgb >> 8) & 0xFF) / 255f;
        float bl = (rgb & 0xFF) / 255f;
        Vector3f[] quad = {a, b, c, d, d, c, b, a}; // front face + reversed back face
        for (Vector3f pt : quad) {
            vc.addVertex(m, pt.x, pt.y, pt.z).setColor(r, gC, bl, alpha);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(BifrostBeamEntity entity) {
        // The block atlas is returned only to satisfy the renderer contract; the beam draws
        // untextured colour through its own buffer.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
