package com.melmelix.rider.steed.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.rider.chain.client.ChainDraw;
import com.melmelix.rider.client.FlameOnLayer;
import com.melmelix.rider.client.MuzzleFlame;
import com.melmelix.rider.steed.HellfireSteedEntity;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Draws the hellfire steed: a plain horse model until the hell transformation starts, then the
 *  hell model with its glow layer, burn overlays on the horse model during the transformation,
 *  and deferred flames at the model's anchor points. The body tips up during the wall run
 *  ({@link HellfireSteedEntity#wall}) and squashes vertically while leaving. */
public class HellfireSteedRenderer extends MobRenderer<HellfireSteedEntity, HellfireSteedModel> {

    /**
     * Alias for the model super installs; render() swaps `model` between this and `horse` each
     * frame, so these two fields let the layers and texture lookup tell which one is current.
     */
    private final HellfireSteedModel hell = model;
    private final HellfireSteedModel horse;

    public HellfireSteedRenderer(EntityRendererProvider.Context ctx) {
        // Hell model takes the shadow radius of 0.8; the boolean passed here and below is the only
        // difference between the two model instances besides the baked layer.
        super(ctx, new HellfireSteedModel(ctx.bakeLayer(HellfireSteedModel.LAYER), true), 0.8F);
        horse = new HellfireSteedModel(ctx.bakeLayer(HellfireSteedModel.LAYER_HORSE), false);
        addLayer(new Glow(this));
        // Flesh receives the horse model directly because getParentModel() returns the hell model
        // once the transformation runs past stage 0, yet the burn overlays must stay on the horse.
        addLayer(new Flesh(this, horse));
        addLayer(new Flames(this));
    }

    @Override
    public void render(HellfireSteedEntity s, float yaw, float pt, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        // Pick the model before super draws: the horse stands in until the hell transformation begins.
        model = s.hell(pt) <= 0f ? horse : hell;
        // getTextureLocation and the layers read `model` during this call, so the assignment above
        // must come first.
        super.render(s, yaw, pt, pose, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(HellfireSteedEntity s) {
        // Relies on render() having set `model` for this entity first; called from elsewhere it
        // reports the last entity drawn.
        return model == horse
                ? HellfireSteedModel.HORSE
                // Base paint matching the model drawn this frame.
                : ZarathosTex.curBase(HellfireSteedModel.TEXTURE, HellfireSteedModel.GLOW);
    }

    // --- shape ---
    // Wall-run offsets: how far the body is lifted and pushed back as it tips upright.
    static final float WALL_LIFT = 0.6F;
    static final float WALL_PUSH = 0.7F;

    // --- burn ---
    // Burn stage: 0 = plain horse, 1..8 select the burn overlay layers, 9 = fully transformed.
    static int stage(float hell) {
        if (hell <= 0f) return 0;
        if (hell >= 1f) return 9;
        // Rounds to nearest, then clamps so any value strictly inside (0, 1) stays on an overlay
        // stage. Example: hell 0.05 gives 0.95, truncated to 0, clamped to 1; hell 0.5 gives 5.
        return Mth.clamp((int) (hell * 9f + 0.5f), 1, 8);
    }

    /**
     * Flame size over the transformation: grows in from a quarter of the way through, swells
     * past full size in the middle, and settles at full size once fully transformed.
     */
    static float flameSize(float hell) {
        if (hell >= 1f) {
            return 1f;
        }
        // Swell is a half sine over hell 0.25..0.95, peaking at hell 0.6.
        float swell = Mth.sin((float) Math.PI * Mth.clamp((hell - 0.25f) / 0.7f, 0f, 1f));
        // Before hell 0.25 the ease term is 0, so no flame. Example: hell 0.6 gives ease(0.7) =
        // 0.784, swell sin(pi/2) = 1, size 0.784 * 1.8 = 1.41. Just below 1 the swell has ended
        // and the size is 1, so the jump to the branch above is smooth.
        return ease((hell - 0.25f) / 0.5f) * (1f + 0.8f * swell);
    }

    /** Burn overlay on the horse model during the transformation: stages 1..8 draw the charred
     *  flesh texture and its glow. */
    static final class Flesh extends RenderLayer<HellfireSteedEntity, HellfireSteedModel> {
        private final HellfireSteedModel horse;

        Flesh(RenderLayerParent<HellfireSteedEntity, HellfireSteedModel> parent,
              HellfireSteedModel horse) {
            super(parent);
            this.horse = horse;
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light,
                           HellfireSteedEntity entity, float limbSwing, float limbSwingAmount,
                           float pt, float age, float yaw, float pitch) {
            int stage = stage(entity.hell(pt));
            // stage() never returns above 9, so the upper test only drops stage 9, once fully
            // transformed.
            if (stage <= 0 || stage > 8 || entity.isInvisible()) return;
            // The horse model isn't the parent model, so super never animated it; it has to be
            // posed here or it would draw unposed.
            horse.prepareMobModel(entity, limbSwing, limbSwingAmount, pt);
            horse.setupAnim(entity, limbSwing, limbSwingAmount, age, yaw, pitch);
            VertexConsumer vc = buffer.getBuffer(
                    RenderType.entityCutoutNoCull(ZarathosTex.curFlesh(
                            HellfireSteedModel.BURN[stage - 1], HellfireSteedModel.BURN_GLOW[stage - 1])));
            // Overlay uses 0 as the white-flash argument, so the hurt tint comes only from the
            // entity's hurt state.
            horse.renderToBuffer(pose, vc, light, LivingEntityRenderer.getOverlayCoords(entity, 0f), -1);
            // Glowing parts of the burn, drawn full-bright; skipped in the shadow pass.
            if (!ShaderCompat.shadowPass()) {
                VertexConsumer glow = buffer.getBuffer(RenderType.eyes(
                        ZarathosTex.cur(HellfireSteedModel.BURN_GLOW[stage - 1])));
                // 0xF000F0 is full block and sky light, so the glow ignores world lighting.
                horse.renderToBuffer(pose, glow, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            }
        }
    }

    @Override
    protected void setupRotations(HellfireSteedEntity entity, PoseStack pose, float bob,
                                  float yBodyRot, float partial, float scale) {
        super.setupRotations(entity, pose, bob, yBodyRot, partial, scale);
        // Wall run: lift the body, push it back and tip it up by up to 90 degrees.
        float wRun = entity.wall(partial);
        // The threshold skips the pose change when the wall run is effectively off.
        if (wRun > 0.001F) {
            float k = ease(wRun);
            pose.translate(0f, WALL_LIFT * k, -WALL_PUSH * k);
            // At k = 1 the body is lifted 0.6, pushed back 0.7 and tipped a full quarter turn.
            pose.mulPose(Axis.XP.rotation(Mth.HALF_PI * k));
        }
        // Leaving: squash the body vertically (render only) down to 15% over the last 40%.
        float leave = entity.leaving(partial);
        if (leave > 0.6F) {
            // Example: leave 0.8 gives 1 - 0.5 * 0.85 = 0.575; at leave 1 it gives 0.15, the same
            // as the floor in the next line.
            float flick = 1f - (leave - 0.6F) / 0.4F * 0.85F;
            pose.scale(1f, Math.max(0.15F, flick), 1f);
        }
    }

    static float ease(float k) {
        k = Mth.clamp(k, 0f, 1f);
        // Smoothstep: 0 and 1 at the ends with zero slope, e.g. ease(0.5) = 0.5, ease(0.25) =
        // 0.156.
        return k * k * (3f - 2f * k);
    }

    @Override
    protected float getShadowRadius(HellfireSteedEntity entity) {
        // Fade the shadow out as the body turns upright on the wall.
        return super.getShadowRadius(entity) * (1f - entity.wall(0f));
    }

    /**
     * Full-bright glow texture over the hell model, fading in with the transformation and
     * pulsing slowly; brightened while leaving.
     */
    static final class Glow extends RenderLayer<HellfireSteedEntity, HellfireSteedModel> {
        Glow(RenderLayerParent<HellfireSteedEntity, HellfireSteedModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light,
                           HellfireSteedEntity entity, float limbSwing, float limbSwingAmount,
                           float pt, float age, float yaw, float pitch) {
            float hell = entity.hell(pt);
            // Nothing in the shadow pass, while invisible, or before the transformation starts.
            if (ShaderCompat.shadowPass() || entity.isInvisible() || hell <= 0f) {
                return;
            }
            // Slow pulse, capped at full brightness and faded in over the first third.
            float charge = 0.86F + 0.14F * Mth.sin(age * 0.17F) + entity.leaving(pt);
            float bright = Math.min(1.0F, charge) * Math.min(1f, hell * 3f);
            // Example: bright 0.5 gives b = 127, so v = 0xFF7F7F7F, an opaque grey tint.
            int b = (int) (bright * 255f);
            int v = 0xFF000000 | b << 16 | b << 8 | b;
            VertexConsumer out = buffer.getBuffer(RenderType.eyes(ZarathosTex.cur(HellfireSteedModel.GLOW)));
            getParentModel().renderToBuffer(pose, out, 0xF000F0, OverlayTexture.NO_OVERLAY, v);
        }
    }

    /**
     * Flame billboards and muzzle jets at the model's anchor points, sized by
     * {@link #flameSize}. Drawn deferred through {@link LateGlow}; skipped in the shadow pass,
     * while invisible, or when nothing is being deferred.
     */
    static final class Flames extends RenderLayer<HellfireSteedEntity, HellfireSteedModel> {
        Flames(RenderLayerParent<HellfireSteedEntity, HellfireSteedModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light,
                           HellfireSteedEntity entity, float limbSwing, float limbSwingAmount,
                           float pt, float age, float yaw, float pitch) {
            float fs = flameSize(entity.hell(pt));
            // Checked before any allocation so hidden or tiny flames cost nothing; fs < 0.03 also
            // covers hell below 0.25, where flameSize is 0.
            if (ShaderCompat.shadowPass() || entity.isInvisible() || !LateGlow.deferring() || fs < 0.03F) {
                return;
            }
            HellfireSteedModel fm = getParentModel();
            int n = fm.anchorCount();
            int[] groups = new int[n];
            float[] dirs = new float[n * 3];
            // Anchor positions come out already transformed by the current pose, so the deferred
            // lambda can draw them later, after this pose has been popped.
            float[] pts = fm.anchors(pose, groups, dirs);
            // Trail the flames opposite to this tick's movement, capped at 0.7 blocks.
            Vec3 mv = entity.position().subtract(entity.xo, entity.yo, entity.zo);
            double len = mv.length();
            if (len > 0.7) {
                // Scaling only when the length exceeds 0.7 keeps the direction and caps the trail,
                // which avoids long streaks after a teleport.
                mv = mv.scale(0.7 / len);
            }
            float wx = (float) -mv.x * 1.1F, wy = (float) -mv.y * 0.6F, wz = (float) -mv.z * 1.1F;
            float mx = (float) -mv.x, my = (float) -mv.y, mz = (float) -mv.z;
            // Flames grow up to three times while leaving.
            float big = (1f + 2f * entity.leaving(pt)) * fs;
            float time = age;
            int seed = entity.getId();
            boolean lowPerf = LowPerf.on();
            // Muzzle jet strength is sampled here, where the entity and motion values are at hand.
            float pf = puff(entity, limbSwing, limbSwingAmount, pt, age);
            // Read now, while the frame state is current, and captured by the lambda; the same
            // holds for the other locals captured below.
            boolean angel = ZarathosTex.scoped();
            LateGlow.defer((ps, b) -> {
                draw(ps, b.getBuffer(ChainDraw.flames(angel)), pts, groups,
                        wx, wy, wz, big, time, seed, lowPerf);
                muzzle(ps, b.getBuffer(muzzleType(angel)), pts, dirs, groups, mx, my, mz, pf,
                        big, time, seed, lowPerf);
            });
        }
    }

    /**
     * Muzzle jet strength: an idle breath that fades as the run picks up, a stride-timed roar
     * while running, plus boosts from whinny/snort, rearing and being hurt.
     */
    static float puff(HellfireSteedEntity e, float limbSwing, float limbSwingAmount,
                           float pt, float age) {
        float amt = Mth.clamp(limbSwingAmount * 1.4F, 0f, 1f);
        float gallop = Math.max(0f, Mth.sin(limbSwing * 0.8F + 2f));
        float snort = Math.max(e.whinny(pt), e.snort(pt));
        // The idle breath is at most 0.45 + 0.65 = 1.1 standing still and falls to 0.45 at full
        // run, where amt = 1.
        float furnace = 0.45f + 0.65f * MuzzleFlame.breath(age, e.getId()) * (1f - amt);
        float rear = HellfireSteedModel.rear(e.stomp(pt));
        // hurtTime counts down; (hurtTime - pt) / 10 assumes a starting value of 10 and runs 1
        // down to 0.
        float hurt = e.hurtTime > 0 ? Math.max(0f, (e.hurtTime - pt) / 10f) : 0f;
        return furnace + amt * (0.45f + 0.6f * gallop) + 1.5f * snort + 0.8f * rear + 0.6f * hurt;
    }

    /** Render type for the muzzle jets with the default flame texture. */
    static RenderType muzzleType() {
        return muzzleType(false);
    }

    /** Render type for the muzzle jets: translucent emissive when available, otherwise the glow decal. */
    static RenderType muzzleType(boolean scoped) {
        ResourceLocation tex = ZarathosTex.of(scoped, FlameOnLayer.FLAMES);
        return LateGlow.emissive()
                ? RenderType.entityTranslucentEmissive(tex) : ModRenderTypes.glowDecal(tex);
    }

    /** Muzzle jets for anchor groups 5 and 6, pointing along each anchor's direction and bent
     *  by the trailing wind. */
    static void muzzle(PoseStack pose, VertexConsumer vc, float[] pts, float[] dirs,
                       int[] groups, float wx, float wy, float wz, float puff, float big,
                       float time, int seed, boolean lowPerf) {
        PoseStack.Pose pose2 = pose.last();
        // groups, pts (x,y,z per anchor) and dirs must have matching lengths, as set up in
        // Flames.render.
        for (int i = 0; i < groups.length; i++) {
            int kind = groups[i];
            if (kind != 5 && kind != 6) {
                continue;
            }
            // Low perf drops group 6.
            if (lowPerf && kind == 6) {
                continue;
            }
            // Per-anchor hash desyncs the flicker and the animation frame.
            int h0 = i * 7 + seed * 13 & 31;
            float flick = (0.8f + 0.2f * Mth.sin(time * 0.9f + h0)
                    + 0.1f * Mth.sin(time * 2.3f + h0 * 1.7f));
            float erupt = puff * (0.85f + 0.15f * flick) * (kind == 6 ? 0.8f : 1f);
            // The mask keeps frame in 0..7 for the eight rows of the texture; the jets use the
            // left half of it (u 0..0.5).
            int frame = (int) (time * 0.75f) + (h0) & 7;
            float v0 = frame / 8f, v1 = (frame + 1) / 8f;
            float u0 = 0f, u1 = 0.5f;
            // SIZE is indexed by group, so any group above 6 would overflow the table; kinds here
            // are only 5 or 6.
            float[] d = SIZE[kind];
            float bright = 0.8f + 0.2f * flick;
            MuzzleFlame.jet(vc, pose2, pts[i * 3], pts[i * 3 + 1], pts[i * 3 + 2],
                    dirs[i * 3], dirs[i * 3 + 1], dirs[i * 3 + 2], wx, wy, wz,
                    erupt, d[0] * big, d[1] * big, u0, u1, v0, v1,
                    bright, bright, bright, Math.min(1f, bright));
        }
    }

    /** Flame size per anchor group, {width, height}: groups 0..4 are the body flames, 5 and 6
     *  the muzzle jets. */
    private static final float[][] SIZE = {
            {0.34F, 0.60F},
            {0.30F, 0.55F},
            {0.30F, 0.42F},
            {0.12F, 0.22F},
            {0.34F, 0.50F},
            {0.13F, 0.30F},
            {0.11F, 0.20F}
    };

    static void draw(PoseStack pose, VertexConsumer vc, float[] pts, int[] groups,
                     float wx, float wy, float wz, float scale, float time, int seed, boolean lowPerf) {
        PoseStack.Pose pose2 = pose.last();
        int n = groups.length;
        for (int i = 0; i < n; i++) {
            int g = groups[i];
            if (g >= 5) {
                continue; // muzzle flames belong to `muzzle()`
            }
            // Odd indices are dropped, so about half the body flames remain in low-perf mode.
            if (lowPerf && (i & 1) == 1 && g != 2) {
                continue; // Low perf: skip every other anchor, except those in group 2
            }
            float cx = pts[i * 3], cy = pts[i * 3 + 1], cz = pts[i * 3 + 2];
            float[] d = SIZE[g];
            // Per-anchor hash desyncs the flicker and the animation frame.
            int h0 = i * 7 + seed * 13 & 31;
            // Pulse spans roughly 0.5..1.1, so sizes and brightness vary per anchor around their
            // base.
            float pulse = 0.8f + 0.2f * Mth.sin(time * 0.9f + (h0)) + 0.1f * Mth.sin(time * 2.3f + (h0) * 1.7f);
            float halfW = d[0] * pulse * scale;
            float rise = d[1] * pulse * scale;
            int frame = (int) (time * 0.75f) + (h0) & 7; // this anchor's own frame, looping
            float v0 = frame / 8f, v1 = (frame + 1) / 8f;
            // Billboard about the vertical axis, facing the view: tangent perpendicular to the anchor in xz.
            float gx = -cz, gz = cx;
            float gl = (float) Math.sqrt(gx * gx + gz * gz);
            // Anchors directly above or below the origin have no defined tangent and are skipped.
            if (gl < 0.0001f) {
                continue;
            }
            gx = gx / gl * halfW * 0.5F;
            gz = gz / gl * halfW * 0.5F;
            // The quad sits 20% below the anchor and 80% above; only the top edge is sheared by
            // the wind.
            float bot = cy - rise * 0.2f;
            float top = cy + rise * 0.8f;
            float lt = wy * rise;
            float bright = 0.75F + 0.25F * pulse;
            vertex(vc, pose2, cx - gx, bot, cz - gz, 0f, v1, bright);
            vertex(vc, pose2, cx + gx, bot, cz + gz, 1f, v1, bright);
            vertex(vc, pose2, cx + gx + wx * rise, top + lt, cz + gz + wz * rise, 1f, v0, bright);
            vertex(vc, pose2, cx - gx + wx * rise, top + lt, cz - gz + wz * rise, 0f, v0, bright);
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v, float b) {
        vc.addVertex(pose.pose(), x, y, z)
                .setColor(b, b, b, Math.min(1f, b))
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0f, 1f, 0f);
    }
}
