package com.melmelix.soulstone.forms.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.soulstone.forms.SoulNukeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** A soul bomb. Before detonation a target marker and the warhead above it with its fire trail; after detonation a mushroom cloud of camera-facing glows that cools from orange to dark brown, topped by dark smoke, and fades out.*/
public class SoulNukeRenderer extends EntityRenderer<SoulNukeEntity> {

    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    private static final ResourceLocation SHELL = MelmeLixMod.id("textures/entity/soul_stone/body.png");
    private static final ResourceLocation FIRE = MelmeLixMod.id("textures/misc/fire_glow.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");
    private static final ResourceLocation CLOUD = MelmeLixMod.id("textures/misc/smoke_puff.png");

    public SoulNukeRenderer(EntityRendererProvider.Context context) { super(context); this.shadowRadius = 0f; }

    @Override
    public boolean shouldRender(SoulNukeEntity e, net.minecraft.client.renderer.culling.Frustum f, double camX, double camY, double camZ) {
        // Plain 320-block distance check with no frustum test, so the tall cloud stays drawn even
        // when the entity position itself is off-screen.
        return e.distanceToSqr(camX, camY, camZ) < 320.0 * 320.0;
    }

    @Override
    public void render(SoulNukeEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource buf, int light) {
        float t = e.tickCount + pt;
        Vec3 ent = e.getPosition(pt);
        // Offset from the entity's interpolated position to the target; all geometry is drawn
        // relative to the entity, so the marker and cloud stay fixed on the target wherever the
        // entity is.
        Vec3 off = e.target().subtract(ent);
        // Negative before detonation and counting up from zero after it; the sign alone chooses
        // between the falling-bomb and mushroom phases.
        float since = e.since(pt);

        if (since < 0f) {
            marker(off, t, pose, buf);
            // The warhead sits height(pt) above the target, so it falls onto the marker as the
            // height drops.
            warhead(off.add(0, e.height(pt), 0), t, pose, buf);   // warhead with its fire tail
        } else {
            mushroom(off, since, t, pose, buf);
        }
        super.render(e, yaw, pt, pose, buf, light);
    }

    /** A camera-facing glow. */
    private void glow(Vec3 pos, float size, ResourceLocation tex, float[] rgba, PoseStack pose, MultiBufferSource buf) {
        pose.pushPose();
        pose.translate(pos.x, pos.y, pos.z);
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        // Full-bright light (0x00F000F0) so the glow ignores world lighting.
        FxDraw.quad(buf.getBuffer(RenderType.eyes(tex)), pose.last(), size, rgba, 0x00F000F0);
        pose.popPose();
    }

    /** Strike marker — a pulsing ring flat on the ground plus a wider, fainter outer ring. */
    private void marker(Vec3 at, float t, PoseStack pose, MultiBufferSource buf) {
        pose.pushPose();
        pose.translate(at.x, at.y + 0.08, at.z);
        pose.mulPose(Axis.XP.rotationDegrees(90f));
        // Alpha swings between 0.1 and 1.0 with a period of about 12.6 ticks.
        float pulse = 0.55f + 0.45f * Mth.sin(t * 0.5f);
        VertexConsumer vc = buf.getBuffer(RenderType.eyes(GLOW));
        float r = 4.5f;
        FxDraw.ring(vc, pose.last(), r * 0.92f, r, 40, 1f, 0f, new float[]{1f, 0.54f, 0.12f, pulse}, new float[]{1f, 0.54f, 0.12f, pulse}, LightTexture.FULL_BRIGHT);
        float b = 11.0f;
        // The outer ring uses 40% of the inner ring's pulse so it reads as a faint boundary.
        FxDraw.ring(vc, pose.last(), b * 0.97f, b, 64, 1f, 0f, new float[]{1f, 0.54f, 0.12f, pulse * 0.4f}, new float[]{1f, 0.54f, 0.12f, pulse * 0.4f}, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    /** The warhead: a box-built bomb with orange bands, cross fins, and a fire trail streaming off its tail. */
    private void warhead(Vec3 at, float t, PoseStack pose, MultiBufferSource buf) {
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        // Only the body spins; the glows and ribbon are drawn after the pop and so never turn with
        // it.
        pose.mulPose(Axis.YP.rotationDegrees(t * 9f));                       // spinning warhead
        VertexConsumer shell = buf.getBuffer(RenderType.entityCutoutNoCull(SHELL));
        float[] w = {1f, 1f, 1f, 1f};
        int lm = LightTexture.FULL_BRIGHT, ov = OverlayTexture.NO_OVERLAY;
        FxDraw.box(shell, pose.last(), -0.45f, 0.5f, -0.45f, 0.45f, 2.6f, 0.45f, w, lm, ov);          // hull
        FxDraw.box(shell, pose.last(), -0.3f, 0.0f, -0.3f, 0.3f, 0.5f, 0.3f, w, lm, ov);              // nose cone
        FxDraw.box(shell, pose.last(), -0.85f, 2.2f, -0.08f, 0.85f, 3.0f, 0.08f, w, lm, ov);          // tail fins
        FxDraw.box(shell, pose.last(), -0.08f, 2.2f, -0.85f, 0.08f, 3.0f, 0.85f, w, lm, ov);
        // Hazard bands (orange) ringing the hull.
        VertexConsumer band = buf.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        float[] o = {1f, 0.54f, 0.12f, 1f};
        FxDraw.box(band, pose.last(), -0.47f, 1.0f, -0.47f, 0.47f, 1.15f, 0.47f, o, lm, ov);
        FxDraw.box(band, pose.last(), -0.47f, 1.9f, -0.47f, 0.47f, 2.05f, 0.47f, o, lm, ov);
        pose.popPose();

        // Fire trail streaming above the tail, plus an orange glow around the hull.
        boolean low = com.melmelix.client.LowPerf.on();
        float flick = low ? 1f : 0.85f + 0.15f * Mth.sin(t * 2.3f);
        // Low-effects keeps only i = 0, 3 and 6 of the seven trail glows.
        for (int i = 0; i < 7; i += (low ? 3 : 1)) {
            float k = i / 7f;
            // Glows stack 1.3 blocks apart from 3.2 above the nose, shrinking and fading toward
            // the top; at i = 6 the size is about 0.54 and alpha about 0.12.
            glow(at.add(0, 3.2 + i * 1.3, 0), (1.4f - k) * flick, FIRE, new float[]{1f, 1f, 1f, 0.85f * (1f - k)}, pose, buf);
        }
        glow(at.add(0, 1.4, 0), 1.8f * flick, GLOW, new float[]{1f, 0.54f, 0.12f, 0.6f}, pose, buf);

        // Glowing ribbon along the wake. None on low-effects.
        if (low) return;
        VertexConsumer vc = buf.getBuffer(net.minecraft.client.renderer.RenderType.lightning());
        com.melmelix.client.RibbonDraw.ribbon(vc, pose.last().pose(), at.add(0, 3.0, 0), at.add(0, 16.0, 0),
                0.35f, 1f, 0.6f, 0.2f, 0.4f);
    }

    /** The aftermath — a mushroom cloud driven by the time since detonation: a bright flash at first, a stem of fireballs rising, a widening cap of fireballs that cools from orange to dark brown, and dark smoke above it, all fading out at the end.*/
    private void mushroom(Vec3 at, float since, float t, PoseStack pose, MultiBufferSource buf) {
        float life = 80f;
        // k reaches 1 at 80 ticks and then holds, so the cap stops growing.
        float k = Mth.clamp(since / life, 0f, 1f);                                                 // 0 detonation → 1 full bloom
        // fade is 1 until tick 48 and falls linearly to 0 at tick 80; for example, at tick 64 it
        // is 0.5.
        float fade = 1f - Mth.clamp((since - life * 0.6f) / (life * 0.4f), 0f, 1f);                // clears for the last 40% of the aftermath
        // heat reaches 0 at tick 56, before the fade ends, so the cloud is already brown by the
        // time it clears.
        float heat = 1f - Mth.clamp(since / (life * 0.7f), 0f, 1f);                                // 1 blinding → 0 cool and dark
        // The flash lasts only the first 16 ticks; for example, at tick 8 its alpha is 0.5.
        float flash = Mth.clamp(1f - since / 16f, 0f, 1f);                                        // the detonation flash
        boolean low = com.melmelix.client.LowPerf.on();

        // ── The detonation flash — a fast expanding bloom; the outer glow is skipped on low-effects.
        if (flash > 0f) {
            glow(at.add(0, 2.0, 0), 6f + since * 0.9f, FIRE, new float[]{1f, 1f, 1f, flash}, pose, buf);
        }
        if (flash > 0f && !low) glow(at.add(0, 2.0, 0), 9f + since * 0.5f, GLOW, new float[]{1f, 0.9f, 0.7f, flash}, pose, buf);

        // ── The cloud stem — vertical fireball sprites marching up as it rises.
        float rise = (float) Math.min(18.0, 3.0 + since * 0.45);                                   // stem height
        // Stem colour: orange-yellow when hot → dark brown when cool.
        float r = Mth.lerp(heat, 0.55f, 1.0f), g = Mth.lerp(heat, 0.30f, 0.60f), b = Mth.lerp(heat, 0.22f, 0.18f);
        int steps = 7;
        for (int i = 0; i < steps; i += (low ? 3 : 1)) {
            float y = rise * (i / (float) steps);
            // The bottom sprite gets 2 extra width to form the base of the stem.
            float w = (low ? 1.9f : 1.6f + 0.6f * Mth.sin(t * 0.2f + i)) + (i == 0 ? 2f : 0f);   // fewer/fixed on low-effects
            glow(at.add(0, 1.0 + y, 0), w, FIRE, new float[]{r, g, b, 0.80f * fade}, pose, buf);
        }

        // ── The cap — a slowly turning ring of bobbing fireballs atop the stem that widens as the bloom expands.
        float capR = 3.0f + 6.0f * (float) Math.sqrt(k);
        for (int i = 0; i < 12; i += (low ? 2 : 1)) {
            float ang = i * (Mth.TWO_PI / 12f) + t * 0.01f;
            float rr = capR * 0.6f;
            Vec3 p = at.add(Mth.cos(ang) * rr, rise + 1.0 + Mth.sin(ang * 2f + t * 0.1f) * 0.6, Mth.sin(ang) * rr);
            glow(p, 2.6f + 1.5f * k, FIRE, new float[]{r, g, b, 0.85f * fade}, pose, buf);
        }
        // A big central fireball on the cap.
        glow(at.add(0, rise + 1.5, 0), capR, FIRE, new float[]{r, g, b, 0.90f * fade}, pose, buf);

        // ── The dark smoke cloud above the cap as it cools.
        float smoke = (1f - heat) * fade;
        // Skips the smoke quad while it would be nearly invisible, both while the cloud is still
        // hot and once it has fully faded.
        if (smoke > 0.02f) {
            pose.pushPose();
            pose.translate(at.x, at.y + rise + 2.5, at.z);
            pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
            // Translucent rather than additive, so the smoke can darken what lies behind it, which
            // an eyes render type cannot do.
            FxDraw.quad(buf.getBuffer(RenderType.entityTranslucent(CLOUD)), pose.last(), capR * 1.3f, new float[]{0.30f, 0.22f, 0.20f, 0.7f * smoke}, LightTexture.FULL_BRIGHT);
            pose.popPose();
        }
    }

    @Override
    public ResourceLocation getTextureLocation(SoulNukeEntity e) { return net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS; }
}
