/*
 * Draws a player's energy beam from a start point to where the view ray first meets a block or
 * living entity. The end can be cut short by BeamCut, and the draw ends in a halt cap, a clash
 * burst or scattered stubs. The beam(...) overloads work out the start. They then either draw at
 * once into the lightning buffer or queue a closure with LateGlow that later draws into the energy
 * buffer through Moved. draw converts world points with toRenderSpace and builds ribbons from
 * side, quad and rgb, with flare discs at the ends. Palettes give the colour for a time and a
 * position t from 0 at the start to 1 at the end.
 */
package com.melmelix.client;

import com.melmelix.gauntlet.GemType;
import com.melmelix.power.BeamCut;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shared beam rendering: start point in render space, an end that stops at
 * blocks and entities, and a layered ribbon + flare draw coloured by a palette.
 */
public final class BeamDraw {

    private BeamDraw() {}

    // Beam start in the hand layer's local space.
    private static final Vector3f MUZZLE = new Vector3f(0.5F, 0.2875F, -0.05F);

    /**
     * Every vertex is emitted through this matrix, so positions must already be in final render
     * space. The shown code never modifies it, and a change here would move every beam vertex.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();

    /** End point: nearest block or entity along the view, else far down the ray. */
    public static Vec3 end(Player player, float partial, double range) {
        Vec3 eye = player.getEyePosition(partial);
        Vec3 dir = player.getViewVector(partial);
        Vec3 farEnd = eye.add(dir.scale(range));

        BlockHitResult block = player.level().clip(new ClipContext(eye, farEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Distances are kept squared so they compare directly with distanceToSqr. On a block miss,
        // range squared (30 gives 900) lets any entity hit up to farEnd win.
        double bestDist = block.getType() == HitResult.Type.MISS
                ? range * range : block.getLocation().distanceToSqr(eye);
        Vec3 visibleEnd = block.getType() == HitResult.Type.MISS ? farEnd : block.getLocation();

        // This is a broad pass only: the player's box is stretched along the ray and padded by
        // 1.5. The exact test is the box clip below.
        AABB sweep = player.getBoundingBox().expandTowards(dir.scale(range)).inflate(1.5);
        for (Entity entity : player.level().getEntities(player, sweep,
                e -> e instanceof LivingEntity && e.isAlive() && e.isPickable() && !e.isSpectator())) {
            // Each box is padded by 0.2 plus the entity's pick radius. clip returns the point
            // where the eye-to-farEnd segment enters the box, or empty.
            Optional<Vec3> hit = entity.getBoundingBox().inflate(0.2 + entity.getPickRadius()).clip(eye, farEnd);
            // The comparison is strict, so an entity exactly as far as the block hit does not
            // replace it.
            if (hit.isPresent() && hit.get().distanceToSqr(eye) < bestDist) {
                bestDist = hit.get().distanceToSqr(eye);
                visibleEnd = hit.get();
            }
        }
        return visibleEnd;
    }

    /**
     * World point -> render space: take the point relative to the camera, undo
     * the camera rotation, then undo the model-view the layer is drawn under.
     */
    public static Vector3f toRenderSpace(Vec3 worldPoint, ItemDisplayContext context) {
        // The model-view is read at call time, so the result only matches vertices drawn under
        // that same RenderSystem state.
        return toRenderSpace(worldPoint, new Matrix4f(RenderSystem.getModelViewMatrix()).invert());
    }

    private static Vector3f toRenderSpace(Vec3 worldPoint, Matrix4f invModelView) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition();
        Vector3f p = new Vector3f(
                (float) (worldPoint.x - eye.x),
                (float) (worldPoint.y - eye.y),
                (float) (worldPoint.z - eye.z));
        // The conjugate of the unit camera rotation is its inverse. It turns the camera-relative
        // offset into view orientation before the model-view is undone.
        p.rotate(new Quaternionf(camera.rotation()).conjugate());
        return new Matrix4f(invModelView).transformPosition(p);
    }

    /** Start point through the hand layer's current pose. */
    public static Vector3f muzzle(PoseStack poseStack) {
        // The transform writes into the vector it is given, so a copy keeps MUZZLE unchanged.
        return poseStack.last().pose().transformPosition(new Vector3f(MUZZLE));
    }

    public static void beam(PoseStack poseStack, MultiBufferSource buffer, Player player,
            ItemDisplayContext context, float partial, double range, float time, Palette palette,
            float[] widths, float[] layerAlpha) {
        beam(muzzle(poseStack), buffer, player, context, partial, range, time, palette, widths, layerAlpha);
    }

    public static void beam(Vector3f start, MultiBufferSource buffer, Player player,
            ItemDisplayContext context, float partial, double range, float time,
            Palette palette, float[] widths, float[] layerAlpha) {
        // Both matrices are taken now. In the deferred path, invMV is captured and still used by
        // toRenderSpace when the closure finally runs.
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f invMV = new Matrix4f(modelView).invert();

        if (LateGlow.deferring()) {
            // The start is copied so the closure keeps this frame's value even if the caller later
            // changes its vector.
            Vector3f s = new Vector3f(start);
            // Camera rotation times the current model-view maps render-space points back to
            // camera-relative world orientation. In the closure this is premultiplied by the later
            // pose, so geometry built under this frame's invMV lands correctly in the glow pass.
            Matrix4f toWorld = new Matrix4f()
                    .rotation(new Quaternionf(Minecraft.getInstance().gameRenderer.getMainCamera().rotation()))
                    .mul(modelView);
            // The end point and cut are recomputed when the closure runs, using the captured
            // player and partial tick.
            LateGlow.defer((ps, b) -> draw(s,
                    new Moved(b.getBuffer(ModRenderTypes.ENERGY), new Matrix4f(ps.last().pose()).mul(toWorld)),
                    invMV, player, partial, range, time, palette, widths, layerAlpha));
            return;
        }
        draw(start, buffer.getBuffer(RenderType.lightning()), invMV, player, partial, range, time, palette, widths, layerAlpha);
    }

    private static void draw(Vector3f start, VertexConsumer vc, Matrix4f invMV,
            Player player, float partial,
            double range, float time,
            Palette palette, float[] widths, float[] layerAlpha) {
        Vec3 eye = player.getEyePosition(partial);
        Vec3 worldEnd = end(player, partial, range);
        // Low-performance mode changes the segment count, the layers drawn, the taper pulse and
        // the alpha floor.
        boolean low = LowPerf.on();

        // When the beam meets a counter, the ribbon cuts short at the cut point.
        BeamCut.Cut cut = BeamCut.intercept(player.level(), eye, worldEnd, player);
        // A null cut means nothing intercepted the beam, so the end stays at the block or entity
        // hit.
        if (cut != null) {
            worldEnd = cut.point();
        }
        Vector3f end = toRenderSpace(worldEnd, invMV);

        // The width pulses by up to 12 percent: 1.0 at time 0, peaking at 1.12.
        float taper = low ? 1.0F : 1.0F + 0.12F * Mth.sin(time * 1.3F);
        int segments = low ? 4 : 16;
        // Low mode draws a single layer: layer 1 when there are at least two widths, otherwise
        // layer 0. With three widths only index 1 is drawn.
        int layerStart = low ? Math.min(1, widths.length - 1) : 0;
        for (int layer = layerStart; layer < (low ? layerStart + 1 : widths.length); layer++) {
            boolean core = layer == 0;
            float w = widths[layer] * taper;
            for (int i = 0; i < segments; i++) {
                float t0 = i / (float) segments;
                float t1 = (i + 1) / (float) segments;
                Vector3f p0 = new Vector3f(start).lerp(end, t0);
                Vector3f p1 = new Vector3f(start).lerp(end, t1);
                // Outer layers narrow linearly to 75 percent at the end, so t0 = 0.5 gives 0.875w.
                // The core keeps full width.
                float width0 = w * (core ? 1.0F : 1.0F - 0.25F * t0);
                float width1 = w * (core ? 1.0F : 1.0F - 0.25F * t1);
                Vector3f s0 = side(p0, p1, width0);
                Vector3f s1 = side(p0, p1, width1);
                float[] c0 = rgb(palette, layer, time, t0);
                float[] c1 = rgb(palette, layer, time, t1);
                // In low mode the single drawn layer is kept at least half opaque.
                quad(vc, p0, p1, s0, s1, c0, c1, low ? Math.max(layerAlpha[layer], 0.5F) : layerAlpha[layer]);
            }
        }

        // The start flare samples palette layer 1, so it is not washed toward white like the core.
        flare(vc, start, 0.35F * taper, rgb(palette, 1, time, 0.0F), 0.8F);
        // A halt returns before the end flares and scatter stubs are drawn.
        if (cut != null && cut.kind() == BeamCut.Kind.HALT) {
            // Halted: the beam stops dead under a time-tinted cap.
            float[] frost = StoneColours.shift(GemType.TIME, new float[] {0.6F, 1.0F, 0.7F});
            flare(vc, end, 0.6F, frost, 0.6F);
            return;
        }
        // A clash replaces the normal end flares with the corona and forks drawn by clash.
        if (cut != null && cut.kind() == BeamCut.Kind.CLASH) {
            clash(vc, end, worldEnd, eye, invMV, player, time, low);
            return;
        }
        // A tinted flare is drawn first and a smaller, more opaque white flare over it gives a
        // bright centre.
        flare(vc, end, 0.9F * taper, rgb(palette, 1, time, 1.0F), 0.7F);
        flare(vc, end, 0.4F * taper, new float[] {1.0F, 1.0F, 1.0F}, 0.9F);

        // Any remaining cut kind scatters short stubs from the cut point.
        if (cut != null) {
            Vec3 dir = worldEnd.subtract(eye);
            // Seeding from the player id keeps each player's scatter pattern consistent. Four
            // directions are requested.
            Vec3[] scatter = BeamCut.scatter(dir, player.getId() * 37L, 4, time);
            for (int k = 0; k < scatter.length; k++) {
                // Stub lengths alternate between 2.5 and 3.7 blocks by index parity.
                float len = 2.5F + (k % 2) * 1.2F;
                Vec3 stub = worldEnd.add(scatter[k].scale(len));
                Vector3f e = toRenderSpace(stub, invMV);
                // In low mode only layer 1 is drawn, and only when widths has at least two
                // entries. The core layer 0 is always skipped.
                for (int layer = 1; layer < (low ? Math.min(2, widths.length) : widths.length); layer++) {
                    float w = widths[layer] * 0.45F * taper;
                    Vector3f s0 = side(end, e, w);
                    // Each stub tapers from 0.45 of the layer width at the cut to a fifth of that
                    // at its tip.
                    Vector3f s1 = side(end, e, w * 0.2F);
                    float[] c0 = rgb(palette, layer, time, k / (float) scatter.length);
                    quad(vc, end, e, s0, s1, c0, c0, layerAlpha[layer] * 0.8F);
                }
                flare(vc, e, 0.12F, rgb(palette, 1, time, 1.0F), 0.6F);
            }
            // A wide, faint white halo covers the cut point after the stubs.
            flare(vc, end, 1.1F * taper, new float[] {1.0F, 1.0F, 1.0F}, 0.4F);
        }
    }

    /**
     * Two beams meet: a dense corona at the collision and bent white forks
     * flung out in random directions.
     */
    private static void clash(VertexConsumer vc, Vector3f end, Vec3 worldEnd, Vec3 eye,
            Matrix4f invMV, Player player, float time, boolean low) {
        float[] white = new float[] {1.0F, 1.0F, 1.0F};
        // Two sine terms give an irregular swell of up to 26 percent. Low mode keeps it at a
        // constant 1.
        float throb = low ? 1.0F : 1.0F + 0.18F * Mth.sin(time * 2.1F) + 0.08F * Mth.sin(time * 5.3F);
        // Three stacked discs run from a wide, faint bluish glow to a small, fully opaque white
        // centre.
        flare(vc, end, 1.9F * throb, new float[] {0.85F, 0.9F, 1.0F}, 0.35F);
        flare(vc, end, 1.15F * throb, white, 0.7F);
        flare(vc, end, 0.6F * throb, white, 1.0F);
        if (low) {
            return;
        }

        // (long)(time / 2) stays fixed for two time units, so the forks hold their shape and then
        // re-roll. For example, any time from 0 up to 2 gives the same seed.
        RandomSource r = RandomSource.create(player.getId() * 31L + (long) (time / 2.0F));
        int forks = 6;
        for (int k = 0; k < forks; k++) {
            // each fork gets a random direction, length and kink
            Vec3 jitter = new Vec3(r.nextDouble() - 0.5, r.nextDouble() - 0.5, r.nextDouble() - 0.5);
            // A near-zero jitter cannot be normalised and is skipped, so fewer than six forks may
            // appear.
            if (jitter.lengthSqr() < 1.0E-4) {
                continue;
            }
            Vec3 dir = jitter.normalize();
            // Reach falls between 1.2 and 2.8 blocks. The kink sits halfway out, nudged up to 0.25
            // on each axis.
            double reach = 1.2 + r.nextDouble() * 1.6;
            Vec3 bend = worldEnd.add(dir.scale(reach * 0.5)).add(
                    r.nextDouble() * 0.5 - 0.25, r.nextDouble() * 0.5 - 0.25, r.nextDouble() * 0.5 - 0.25);
            Vector3f a = end;
            Vector3f b = toRenderSpace(bend, invMV);
            Vector3f c = toRenderSpace(worldEnd.add(dir.scale(reach)), invMV);
            // Each fork is two segments whose half-width narrows 0.05, then 0.035, then 0.01
            // toward the tip.
            quad(vc, a, b, side(a, b, 0.05F), side(a, b, 0.035F), white, white, 0.9F);
            quad(vc, b, c, side(b, c, 0.035F), side(b, c, 0.01F), white, white, 0.8F);
        }
    }

    /** Palette colour at a point; the core layer (0) is washed toward white. */
    private static float[] rgb(Palette palette, int layer, float time, float t) {
        float[] c = palette.at(time, t);
        if (layer == 0) {
            // Each core channel is mapped into 0.75 to 1, so 0.32 becomes 0.83.
            return new float[] {0.75F + c[0] * 0.25F, 0.75F + c[1] * 0.25F, 0.75F + c[2] * 0.25F};
        }
        return c;
    }

    /**
     * Returns a half-width offset perpendicular to both the segment and the vector from the
     * render-space origin to the segment's midpoint. Points in line with that vector fall back to
     * +Y.
     */
    private static Vector3f side(Vector3f p0, Vector3f p1, float halfWidth) {
        Vector3f axis = new Vector3f(p1).sub(p0);
        Vector3f toward = new Vector3f(p0).add(p1).mul(0.5f);
        Vector3f side = axis.cross(toward, new Vector3f());
        if (side.lengthSquared() < 1.0E-8f) {
            side.set(0.0f, 1.0f, 0.0f);
        }
        return side.normalize().mul(halfWidth);
    }

    private static void quad(VertexConsumer vc, Vector3f p0, Vector3f p1,
            Vector3f s0, Vector3f s1, float[] c0, float[] c1, float alpha) {
        // Eight vertices form the same quad twice, once in each winding order, so the ribbon shows
        // from both sides.
        vertex(vc, p0.x - s0.x, p0.y - s0.y, p0.z - s0.z, c0, alpha);
        vertex(vc, p1.x - s1.x, p1.y - s1.y, p1.z - s1.z, c1, alpha);
        vertex(vc, p1.x + s1.x, p1.y + s1.y, p1.z + s1.z, c1, alpha);
        vertex(vc, p0.x + s0.x, p0.y + s0.y, p0.z + s0.z, c0, alpha);
        vertex(vc, p0.x + s0.x, p0.y + s0.y, p0.z + s0.z, c0, alpha);
        vertex(vc, p1.x + s1.x, p1.y + s1.y, p1.z + s1.z, c1, alpha);
        vertex(vc, p1.x - s1.x, p1.y - s1.y, p1.z - s1.z, c1, alpha);
        vertex(vc, p0.x - s0.x, p0.y - s0.y, p0.z - s0.z, c0, alpha);
    }

    /** A camera-facing disc: solid centre fading to a transparent rim. */
    public static void flare(VertexConsumer vc, Vector3f center, float reach, float[] rgb, float alpha) {
        // The flare faces the render-space origin. A centre at the origin has no facing direction,
        // so nothing is drawn.
        Vector3f toward = new Vector3f(center).negate();
        if (toward.lengthSquared() < 1.0E-6f) {
            return;
        }
        toward.normalize();
        // A helper axis nearly parallel to the facing would make the cross product degenerate, so
        // X replaces Y when the facing is close to vertical.
        Vector3f up = Math.abs(toward.y) > 0.95f ? new Vector3f(1.0f, 0.0f, 0.0f) : new Vector3f(0.0f, 1.0f, 0.0f);
        Vector3f right = up.cross(toward, new Vector3f()).normalize();
        Vector3f upward = toward.cross(right, new Vector3f()).normalize();
        int facets = LowPerf.on() ? 8 : 14;
        for (int i = 0; i < facets; i++) {
            float a0 = Mth.TWO_PI * i / facets;
            float a1 = Mth.TWO_PI * (i + 1) / facets;
            Vector3f e0 = new Vector3f(right).mul(Mth.cos(a0) * reach).add(new Vector3f(upward).mul(Mth.sin(a0) * reach)).add(center);
            Vector3f e1 = new Vector3f(right).mul(Mth.cos(a1) * reach).add(new Vector3f(upward).mul(Mth.sin(a1) * reach)).add(center);
            // Each facet is a centre–rim–rim–centre quad collapsing to a triangle, then the same
            // in reverse for the back. Rim alpha is 0, so the disc fades outward.
            vertex(vc, center.x, center.y, center.z, rgb, alpha);
            vertex(vc, e0.x, e0.y, e0.z, rgb, 0.0f);
            vertex(vc, e1.x, e1.y, e1.z, rgb, 0.0f);
            vertex(vc, center.x, center.y, center.z, rgb, alpha);
            vertex(vc, center.x, center.y, center.z, rgb, alpha);
            vertex(vc, e1.x, e1.y, e1.z, rgb, 0.0f);
            vertex(vc, e0.x, e0.y, e0.z, rgb, 0.0f);
            vertex(vc, center.x, center.y, center.z, rgb, alpha);
        }
    }

    private static void vertex(VertexConsumer vc, float x, float y, float z, float[] rgb, float alpha) {
        // In the deferred path vc is a Moved wrapper, which applies the captured transform in its
        // own addVertex.
        vc.addVertex(IDENTITY, x, y, z).setColor(rgb[0], rgb[1], rgb[2], alpha);
    }

    /**
     * Emits into a buffer after moving every position through the captured
     * transform. Colours, UVs and normals pass through untouched.
     */
    private record Moved(VertexConsumer inner, Matrix4f m) implements VertexConsumer {
        /**
         * The result goes into a new vector, so the caller's coordinates and the captured matrix
         * are left unchanged.
         */
        @Override public VertexConsumer addVertex(float x, float y, float z) {
            Vector3f t = m.transformPosition(x, y, z, new Vector3f());
            inner.addVertex(t.x, t.y, t.z);
            return this;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { inner.setColor(r, g, b, a); return this; }
        @Override public VertexConsumer setUv(float u, float v) { inner.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { inner.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { inner.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { inner.setNormal(x, y, z); return this; }
    }

    /**
     * Returns three colour channels from 0 to 1 for a time and a position t along the beam. The
     * shown calls pass t from 0 to 1.
     */
    public interface Palette {
        float[] at(float time, float t);
    }

    /** Plain violet, never shifted. */
    public static final Palette PURPLE = (time, t) -> new float[] {0.72F, 0.32F, 1.0F};

    /** The same purple, shifted through the power stone's colour. */
    private static final float[] POWER_PURPLE = new float[] {0.72F, 0.32F, 1.0F};
    /**
     * A fresh copy is passed on each call, so POWER_PURPLE is not exposed to whatever shift does
     * with its argument.
     */
    public static final Palette POWER = (time, t) -> StoneColours.shift(GemType.POWER, POWER_PURPLE.clone());

    /** Pale bands that scroll along the beam over time. */
    public static final Palette BUBBLE = (time, t) -> {
        // The phase falls with t, so bands lie along the beam and move as time advances. band runs
        // from 0 to 1.
        float band = 0.5F + 0.5F * Mth.sin(time * 0.4F - t * 12.0F);
        return new float[] {0.7F + 0.3F * band, 0.75F, 1.0F - 0.2F * band};
    };

    /** Saturated rainbow bands flowing along the beam over time. */
    public static final Palette COSMIC = (time, t) -> {
        // The double modulo wraps negative hues into 0 to 1. At time 0 and t 0.5, -0.4 becomes
        // 0.6.
        int c = Mth.hsvToRgb(((time * 0.025F - t * 0.8F) % 1.0F + 1.0F) % 1.0F, 0.65F, 1.0F);
        // The packed colour is unpacked from 0xRRGGBB into separate channels.
        return new float[] {((c >> 16) & 0xff) / 255.0F, ((c >> 8) & 0xff) / 255.0F, (c & 0xff) / 255.0F};
    };
}
