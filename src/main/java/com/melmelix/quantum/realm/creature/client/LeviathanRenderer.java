package com.melmelix.quantum.realm.creature.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.realm.creature.QuantumLeviathanEntity;
import com.melmelix.rider.chain.client.ChainDraw;
import com.melmelix.rider.client.FlameOnLayer;
import com.melmelix.rider.client.MuzzleFlame;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Quantum Leviathan, drawn at 4x scale in a fleshly and a hell form, with
 * burn stages, glowing eyes and chain-flames.
 */
public class LeviathanRenderer extends MobRenderer<QuantumLeviathanEntity, LeviathanModel> {

    /** Uniform size of the beast. 4 = 4x larger than life. */
    public static final float SCALE = 4.0f;

    /** Flame width and height per anchor group. */
    private static final float[][] SIZE = {{1.5f, 3.0f}, {2.4f, 2.8f}, {0.55f, 1.0f}, {1.3f, 2.4f}, {2.0f, 3.8f},
            {1.0f, 2.4f}};

    /** The fleshly form, distinct from the chain-bound {@link #hellModel}. */
    private final LeviathanModel fleshModel;
    /** The chained form, kept so the parent model can be swapped in render(). */
    private final LeviathanModel hellModel;

    /**
     * Two models are built up front so render() can swap the parent model per frame; the super
     * call's model is the fleshly one, which the Flesh layer also draws on its own.
     */
    public LeviathanRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new LeviathanModel(ctx.bakeLayer(LeviathanModel.LAYER)), 6.0f);
        // The cast is needed because the field is typed to the parent's model; it holds the flesh
        // model only until render() swaps it.
        this.fleshModel = this.model;
        this.hellModel = new LeviathanModel(ctx.bakeLayer(LeviathanModel.LAYER_HELL), true);
        // Layer order matters: eyes first, then the burn-stage overlay, then the deferred flames,
        // so the flames are queued after the body passes.
        addLayer(new Glow(this));
        addLayer(new Flesh(this, this.fleshModel));
        addLayer(new Flames(this));
    }

    @Override
    public void render(QuantumLeviathanEntity e, float entityYaw, float partial,
            PoseStack pose, MultiBufferSource buffers, int light) {
        // Before the hell-fire the beast is the fleshly form; once it catches
        // it becomes the chained hellbeast.
        this.model = e.hell(partial) <= 0f ? this.fleshModel : this.hellModel;
        // The swap must happen before the superclass draws, because getTextureLocation and every
        // layer read the active model.
        super.render(e, entityYaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(QuantumLeviathanEntity e) {
        // Follows the active (swapped) model.
        return model == fleshModel ? LeviathanModel.TEXTURE
                : ZarathosTex.curBase(LeviathanModel.HELL, LeviathanModel.HELL_GLOW);
    }

    @Override
    protected void scale(QuantumLeviathanEntity e, PoseStack pose, float partial) {
        // Multiplies every model-space distance by 4, so anchor points from the pose are in scaled
        // units too; the 6.0 shadow radius is not scaled by this.
        pose.scale(SCALE, SCALE, SCALE);
    }

    @Override
    public boolean shouldRender(QuantumLeviathanEntity e, Frustum frustum,
            double camX, double camY, double camZ) {
        // The collision box is small, so stretch the cull box over the whole
        // dragon, wider once the hell form is active.
        double r = e.hell(0f) > 0f ? 36 : 24;
        // Inflated 24 or 36 blocks sideways and 12 up and down, so the cull box is tied to the
        // drawn size, not to the hitbox.
        return frustum.isVisible(e.getBoundingBox().inflate(r, 12, r));
    }

    @Override
    protected boolean shouldShowName(QuantumLeviathanEntity e) {
        return false; // no name tag floating over the beast
    }

    @Override
    protected float getShadowRadius(QuantumLeviathanEntity e) {
        // No ground shadow once the hell form is more than half through.
        return e.hell(0f) > 0.5f ? 0f : super.getShadowRadius(e);
    }

    // --- Burn state: 0 = windup/healthy (no burn), 1-8 = partial burn stage,
    //     9 = fully chained hellbeast (the complete hellform). --------------

    static int stage(float h) {
        // Anything at or below zero, including a negative value, counts as unburnt.
        if (h <= 0f) return 0;
        // Only a full value of 1 or more reaches stage 9, so stages 1-8 never show the finished
        // hellform.
        if (h >= 1f) return 9;
        // Rounds to the nearest ninth, then clamps so tiny or near-full burn never rounds to 0 or
        // 9; for example h = 0.05 gives 0.95, truncated to 0, clamped to 1, and h = 0.97 gives
        // 9.23, clamped to 8.
        return Mth.clamp((int) (h * 9.0f + 0.5f), 1, 8);
    }

    /** Smoothstep light-up curve: 0 at k=0, 1 at k=1. */
    static float ease(float k) {
        k = Mth.clamp(k, 0f, 1f);
        // The input is clamped first, so any k gives a result in 0..1; k = 0.5 gives 0.5 and k =
        // 0.25 gives 0.156.
        return k * k * (3f - 2f * k);
    }

    /** Chain-flame billboard size against burn progress. Grows from nothing,
     * flares as the body erupts, and settles to a steady full form by full
     * hellbeast. */
    static float flameSize(float h) {
        // At full burn the flare term is dropped so the size stays at exactly 1.
        if (h >= 1f) return 1.0f;
        float flare = Mth.sin(Mth.PI
                * Mth.clamp((h - 0.25f) / 0.70f, 0f, 1f));
        // Zero until h = 0.25, then eases to full at h = 0.75, while the flare peaks near h = 0.6;
        // at h = 0.6 this gives about 0.93 × 1.8 ≈ 1.67.
        return ease((h - 0.25f) / 0.50f) * (1f + 0.8f * flare);
    }

    // ---- glow: the self-lit eyes --------------------------------------------

    static final class Glow extends RenderLayer<QuantumLeviathanEntity, LeviathanModel> {
        Glow(RenderLayerParent<QuantumLeviathanEntity, LeviathanModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                QuantumLeviathanEntity e, float limbSwing, float limbSwingAmount, float partial, float age,
                float yaw, float pitch) {
            // The glow is skipped in shader shadow passes, because a full-bright overlay there
            // would cast odd shadows.
            if (ShaderCompat.shadowPass() || e.isInvisible()) return;
            float h = e.hell(partial);
            if (h <= 0f) {
                // Windup/healthy: the plain white self-lit eyes, untouched.
                getParentModel().renderToBuffer(pose,
                        buffers.getBuffer(RenderType.eyes(LeviathanModel.GLOW)),
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
                return;
            }
            // Eyes ignite with the burn: a slow pulse plus a surge in the
            // middle of the transformation.
            float surge = h < 1f ? 0.25f * Mth.sin(3.1415927f
                    * Mth.clamp((h - 0.30f) / 0.60f, 0f, 1f)) : 0f;
            // Brightness swings around 0.84 by ±0.16, plus the surge of up to 0.25, and can go
            // past 1 before it is clamped below.
            float pulse = 0.84f + 0.16f * Mth.sin(age * 0.13f) + surge;
            // The glow fades in over the first 40% of the burn, because h × 2.5 reaches 1 at h =
            // 0.4; it is then capped at 1 so the packed channel stays in 0..255.
            float b = Math.min(1f, pulse * Math.min(1f, h * 2.5f));
            // The same grey value goes into all three colour channels, with alpha kept fully
            // opaque.
            int c = (int) (b * 255.0f);
            getParentModel().renderToBuffer(pose,
                    buffers.getBuffer(RenderType.eyes(ZarathosTex.cur(LeviathanModel.HELL_GLOW))),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    0xFF000000 | c << 16 | c << 8 | c);
        }
    }

    // ---- stages 1-8: the progressive chain-burn ----------------------------

    static final class Flesh extends RenderLayer<QuantumLeviathanEntity, LeviathanModel> {
        private final LeviathanModel flesh;

        Flesh(RenderLayerParent<QuantumLeviathanEntity, LeviathanModel> parent, LeviathanModel flesh) {
            super(parent);
            this.flesh = flesh;
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                QuantumLeviathanEntity e, float limbSwing, float limbSwingAmount, float partial, float age,
                float yaw, float pitch) {
            // BURN and BURN_GLOW are indexed by s - 1, so they must hold at least eight entries.
            int s = stage(e.hell(partial));
            // Stage 0 draws nothing extra, and stage 9 belongs to the hell model instead.
            if (s <= 0 || s > 8 || e.isInvisible()) return;
            // The fleshly model is not the active parent here, so it is
            // animated on its own before drawing the burnt texture over it.
            flesh.prepareMobModel(e, limbSwing, limbSwingAmount, partial);
            // Both calls are needed because the parent renderer only animates the active model.
            flesh.setupAnim(e, limbSwing, limbSwingAmount, age, yaw, pitch);
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(
                    ZarathosTex.curFlesh(LeviathanModel.BURN[s - 1], LeviathanModel.BURN_GLOW[s - 1])));
            // The overlay is the hurt/death tint from the renderer, so the burnt body still
            // flashes red when hit.
            flesh.renderToBuffer(pose, vc, light,
                    LivingEntityRenderer.getOverlayCoords(e, 0f), 0xFFFFFFFF);
            // Every burn stage carries a self-lit glow overlay.
            if (!ShaderCompat.shadowPass()) {
                VertexConsumer glow = buffers.getBuffer(RenderType.eyes(
                        ZarathosTex.cur(LeviathanModel.BURN_GLOW[s - 1])));
                flesh.renderToBuffer(pose, glow,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            }
        }
    }

    // ---- hellfire: chain-flames all over the dragon ------------------------

    static final class Flames extends RenderLayer<QuantumLeviathanEntity, LeviathanModel> {
        Flames(RenderLayerParent<QuantumLeviathanEntity, LeviathanModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                QuantumLeviathanEntity e, float limbSwing, float limbSwingAmount, float partial, float age,
                float yaw, float pitch) {
            float h = e.hell(partial);
            float f = flameSize(h);
            LeviathanModel m = getParentModel();
            // Flames only draw when LateGlow is deferring; otherwise they are skipped, not drawn
            // right away. Sizes below 0.03 are skipped as invisible.
            if (ShaderCompat.shadowPass() || e.isInvisible() || !LateGlow.deferring()
                    || f < 0.03f || m.anchorCount() == 0) return;

            // Anchor positions, groups and directions from the current pose.
            int n = m.anchorCount();
            int[] groups = new int[n];
            float[] dirs = new float[n * 3];
            // Fills groups and dirs in place; pts holds three floats per anchor, x, y and z.
            float[] pts = m.anchors(pose, groups, dirs);

            // Flame lean from the last tick's movement, capped.
            Vec3 vv = e.position().subtract(e.xo, e.yo, e.zo);
            double spd = vv.length();
            // The speed is capped at 0.9 blocks per tick so fast motion doesn't lay the flames
            // flat.
            if (spd > 0.9) vv = vv.scale(0.9 / spd);
            float rx = (float) -vv.x * 0.9f, ry = (float) -vv.y * 0.5f,
                  rz = (float) -vv.z * 0.9f;
            // Shared short trail for the venting jets.
            float tx = (float) -vv.x * 0.4f, ty = (float) -vv.y * 0.4f,
                  tz = (float) -vv.z * 0.4f;

            // The entity id seeds the per-blade phases, so two leviathans flicker out of step.
            int seed = e.getId();

            boolean low = LowPerf.on();
            float strength = e.flame(partial);
            // Jet strength: a slow breath plus surges when firing, during
            // action 102 and while breathing fire; shrunk with small flames.
            float alpha = (0.35f + 0.25f * MuzzleFlame.breath(age, seed)
                    + 1.7f * Anim.bump(age - e.clientFireAt, 12f)
                    + 1.5f * (e.clientAction == 102
                            ? Anim.hold(age - e.clientActionAt, 10f, 45f, 25f) : 0f)
                    + 1.2f * strength) * Math.min(1f, f);

            // The group-5 anchors vent the jets; their centre is the origin
            // of the breath stream.
            float mx = 0f, my = 0f, mz = 0f;
            int cnt = 0;
            for (int i = 0; i < groups.length; i++) {
                if (groups[i] == 5) {
                    mx += pts[i * 3];
                    my += pts[i * 3 + 1];
                    mz += pts[i * 3 + 2];
                    cnt++;
                }
            }
            Vec3 dir = null;
            // Breath direction is only resolved when the breath is visible and there is at least
            // one vent to start from.
            if (strength > 0.02f && cnt > 0) {
                // Aimed along the rider's look, else the beast's facing.
                Player rider = e.hellRider();
                dir = e.fireDir(rider != null
                        ? rider.getViewVector(partial) : e.facing());
            }
            final Vec3 aim = dir;
            final float aox = cnt > 0 ? mx / cnt : 0f;
            final float aoy = cnt > 0 ? my / cnt : 0f;
            final float aoz = cnt > 0 ? mz / cnt : 0f;
            // Stream length grows with the breath charge.
            final float reach = 18f * strength;
            // Values are copied into final locals because the deferred lambda runs later, after
            // this frame's pose and entity state may have moved on.
            final float timeF = age;

            final boolean an = ZarathosTex.scoped();
            // Captured arrays are used when the deferred drawing runs; they are not copied here.
            LateGlow.defer((ps, b) -> {
                draw(ps, b.getBuffer(ChainDraw.flames(an)), pts, groups,
                        rx, ry, rz, f, timeF, seed, low);
                jets(ps, b.getBuffer(jetType(an)), pts, dirs, groups,
                        tx, ty, tz, alpha, f, timeF, seed);
                if (aim != null) {
                    stream(ps, b.getBuffer(ChainDraw.flames(an)),
                            aox, aoy, aoz, aim, reach, timeF, seed, low);
                }
            });
        }
    }

    static RenderType jetType() { return jetType(false); }

    static RenderType jetType(boolean angelic) {
        ResourceLocation tex = ZarathosTex.of(angelic, FlameOnLayer.FLAMES);
        return LateGlow.emissive()
                ? RenderType.entityTranslucentEmissive(tex)
                : ModRenderTypes.glowDecal(tex);
    }

    /**
     * Hellfire venting from the group-5 anchors: each jet points along its
     * anchor direction and trails behind the movement. {@code alpha} scales
     * the puff strength.
     */
    static void jets(PoseStack pose, VertexConsumer vc, float[] pts, float[] dirs, int[] groups,
            float rx, float ry, float rz, float alpha, float s, float age, int seed) {
        PoseStack.Pose e = pose.last();
        // Jet size tuning.
        final float[] size = SIZE[5];
        for (int i = 0; i < groups.length; i++) {
            if (groups[i] != 5) continue;
            // Because & binds looser than + here, this equals (i * 7 + seed * 13) & 31, matching
            // the phase in draw().
            int h = i * 7 + seed * 13 & 31;
            float heart = 0.8f + 0.2f * Mth.sin(age * 0.9f + h)
                    + 0.1f * Mth.sin(age * 2.3f + h * 1.7f);
            float wk = alpha * (0.85f + 0.15f * heart);
            // The column flickers over time (frame walks the atlas).
            int fr = (int) (age * 0.75f) + h & 7;
            float fv0 = fr / 8.0f, fv1 = (fr + 1) / 8.0f;
            float bb = 0.80f + 0.20f * heart;  // corner shade, core is white
            // Jet along the anchor's direction, bent by the trail.
            MuzzleFlame.jet(vc, e, pts[i * 3], pts[i * 3 + 1], pts[i * 3 + 2],
                    dirs[i * 3], dirs[i * 3 + 1], dirs[i * 3 + 2], rx, ry, rz,
                    wk, size[0] * s, size[1] * s, 0f, 0.5f, fv0, fv1,
                    bb, bb, bb, Math.min(1f, bb));
        }
    }

    static void draw(PoseStack pose, VertexConsumer vc, float[] pts, int[] groups,
            float rx, float ry, float rz, float s, float age, int seed, boolean low) {
        PoseStack.Pose e = pose.last();
        int n = groups.length;
        for (int i = 0; i < n; i++) {
            int g = groups[i];
            // Group 5 renders through jets() instead.
            if (g == 5) continue;
            // Low-performance mode drops every odd anchor, but always keeps group 2.
            if (low && (i & 1) == 1 && g != 2) continue;
            float x = pts[i * 3], y = pts[i * 3 + 1], z = pts[i * 3 + 2];
            float[] size = SIZE[g];
            int h = (i * 7 + seed * 13) & 31;       // per-blade phase
            // Slow breathing pulse.
            float heart = 0.8f + 0.2f * Mth.sin(age * 0.9f + h)
                    + 0.1f * Mth.sin(age * 2.3f + h * 1.7f);
            float w = size[0] * heart * s;
            float hh = size[1] * heart * s;
            // Walk the flame frames down the atlas.
            int fr = (int) (age * 0.75f) + h & 7;
            float v0 = fr / 8.0f, v1 = (fr + 1) / 8.0f;
            // Horizontal flame-plane right axis (+Y cross), stable to roll.
            float cl = (float) Math.sqrt(x * x + z * z);
            // An anchor on the vertical axis has no horizontal direction to build a plane from, so
            // it is skipped.
            if (cl < 1.0e-4f) continue;
            // The horizontal unit vector perpendicular to the anchor's offset from the model
            // origin, so blades face outward around the body.
            float cx = -z / cl, cz = x / cl;
            float px = cx * w * 0.5f, pz = cz * w * 0.5f;
            // Base sunk into the body, rising aloft.
            float by0 = y - hh * 0.2f, by1 = y + hh * 0.8f;
            float lx = rx * hh, ly = ry * hh, lz = rz * hh;
            // Brightness flickers per blade.
            float b = 0.75f + 0.25f * heart;
            vertex(vc, e, x - px, by0, z - pz, 0f, v1, b);
            vertex(vc, e, x + px, by0, z + pz, 1f, v1, b);
            vertex(vc, e, x + px + lx, by1 + ly, z + pz + lz, 1f, v0, b);
            vertex(vc, e, x - px + lx, by1 + ly, z - pz + lz, 0f, v0, b);
        }
    }

    /**
     * The breath stream: segments travel out along {@code dir} up to
     * {@code reach}, spiralling off the line and growing as they go.
     */
    static void stream(PoseStack pose, VertexConsumer vc,
            float ox, float oy, float oz, Vec3 dir, float reach,
            float age, int seed, boolean low) {
        PoseStack.Pose e = pose.last();
        // Basis: primary = look ray, trans1 = look x world-up, trans2 = look x trans1.
        float px = (float) dir.x, py = (float) dir.y, pz = (float) dir.z;
        float t1x = -pz, t1y = 0f, t1z = px;
        float tl = Mth.sqrt(t1x * t1x + t1z * t1z);
        // When looking straight up or down, the cross product with world-up vanishes, so world X
        // stands in as the side axis.
        if (tl < 1.0e-4f) { t1x = 1f; t1z = 0f; tl = 1f; }
        t1x /= tl; t1z /= tl;
        // The cross of the unit look ray with the unit t1 is already unit length when dir is
        // normalised.
        float t2x = py * t1z - pz * t1y;
        float t2y = pz * t1x - px * t1z;
        float t2z = px * t1y - py * t1x;

        int n = low ? 22 : 44;
        for (int i = 0; i < n; i++) {
            int h = (i * 11 + seed * 7) & 63;       // stable per-segment offsets
            // Segments march along the ray at constant speed and wrap around.
            float k = (((i + 0.5f) / n + age * 0.045f + h * 0.37f) % 1f);
            // Spiral drift off the line, widening with distance.
            float rad = 0.25f + 2.3f * k;
            // 2.399 radians is close to the golden angle, so consecutive segments spread evenly
            // around the ray.
            float wob = i * 2.399f + age * 0.22f + h;
            float dxo = (t1x * Mth.cos(wob) + t2x * Mth.sin(wob)) * rad * 0.6f;
            float dyo = (t1y * Mth.cos(wob) + t2y * Mth.sin(wob)) * rad * 0.45f
                      + 1.2f * k * k;    // rises as it travels
            float dzo = (t1z * Mth.cos(wob) + t2z * Mth.sin(wob)) * rad * 0.6f;
            float bx = ox + px * k * reach + dxo;
            float by = oy + py * k * reach + dyo;
            float bz = oz + pz * k * reach + dzo;
            // Grows downstream and tapers slightly towards the end.
            float size = (1.1f + 3.4f * k) * (1f - 0.3f * k * k);
            float w = size * 0.55f;
            // Side axis: look ray crossed with the segment position.
            float rx = py * bz - pz * by;
            float ry = pz * bx - px * bz;
            float rz = px * by - py * bx;
            float rl = Mth.sqrt(rx * rx + ry * ry + rz * rz);
            // A segment lying on the look line through the origin has no side axis and is skipped.
            if (rl < 1.0e-4f) continue;
            rx *= w * 0.5f / rl; ry *= w * 0.5f / rl; rz *= w * 0.5f / rl;
            // Quad stretched along the ray, mostly ahead of the segment.
            float tx0 = bx - px * size * 0.3f, ty0 = by - py * size * 0.3f,
                  tz0 = bz - pz * size * 0.3f;
            float tx1 = bx + px * size * 0.7f, ty1 = by + py * size * 0.7f
                      + 0.25f * size * k, tz1 = bz + pz * size * 0.7f;
            // Each segment walks the atlas at its own phase.
            int fr = (int) (age * 1.2f) + h & 7;
            float v0 = fr / 8.0f, v1 = (fr + 1) / 8.0f;
            // Leading-edge pop (<10% travel), full body, fade at the tip.
            float b = (1f - 0.45f * k) * Math.min(1f, k * 9f)
                    * Math.min(1f, (1f - k) * 6f);
            vertex(vc, e, tx0 - rx, ty0 - ry, tz0 - rz, 0f, v1, b);
            vertex(vc, e, tx0 + rx, ty0 + ry, tz0 + rz, 1f, v1, b);
            vertex(vc, e, tx1 + rx, ty1 + ry, tz1 + rz, 1f, v0, b);
            vertex(vc, e, tx1 - rx, ty1 - ry, tz1 - rz, 0f, v0, b);
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose e, float x, float y, float z,
            float u, float v, float b) {
        // Colour, alpha and full-bright light are the same for all four corners, so each quad is
        // uniformly shaded.
        vc.addVertex(e.pose(), x, y, z)
                .setColor(b, b, b, Math.min(1f, b))
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(e, 0f, 1f, 0f);
    }
}
